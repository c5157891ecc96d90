package com.brinoto.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.brinoto.ble.MyBluetoothManager;
import com.brinoto.jyou.watch.Constants;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the watch, a device that can't be had here, on Robolectric's Bluetooth shadows. It
 * shows up in a scan, offers the service and characteristics of Constants with the notification
 * descriptor, answers the app's GATT client, and sends packets given as bytes.
 */
public class WatchStub {

    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic receive;
    private int descriptorRefusals = 0;
    private boolean answerWrites = true;

    public WatchStub(String address) {
        device = MyBluetoothManager.getBluetoothAdapter().getRemoteDevice(address);
        service = new BluetoothGattService(Constants.SAMPLE128_UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        receive = new BluetoothGattCharacteristic(Constants.SAMPLE128_UUID_CHARACTERISTIC_RECIVE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        receive.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(Constants.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(receive);
        service.addCharacteristic(new BluetoothGattCharacteristic(Constants.SAMPLE128_UUID_CHARACTERISTIC_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    /** Turns the phone's Bluetooth on and advertises, so that a scan finds the watch. */
    public void advertise() {
        BluetoothAdapter adapter = MyBluetoothManager.getBluetoothAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos()));
    }

    /** The next count descriptor writes are refused by the watch. */
    public void refuseDescriptorWrites(int count) {
        descriptorRefusals = count;
    }

    /** Whether the watch answers the app's characteristic writes; an unanswered one gets no callback. */
    public void answerWrites(boolean answer) {
        answerWrites = answer;
    }

    /** Answers the app's newest GATT client: the link comes up and the service can be discovered. */
    public void acceptConnection() {
        BluetoothGatt gatt = gatt();
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        final BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, int status) {
                final int answer = descriptorRefusals > 0 ? BluetoothGatt.GATT_FAILURE : status;
                if (descriptorRefusals > 0) {
                    descriptorRefusals--;
                }
                // a real watch answers later, not inside the write call
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        app.onDescriptorWrite(g, descriptor, answer);
                    }
                });
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                if (answerWrites) {
                    app.onCharacteristicWrite(g, characteristic, status);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
                app.onCharacteristicChanged(g, characteristic);
            }
        });
        shadow.addDiscoverableService(service);
        shadow.notifyConnection(device.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The watch drops the link. */
    public void disconnect() {
        shadowOf(gatt()).notifyDisconnection(device.getAddress());
    }

    /** Notifies one packet on the receive characteristic, padded to the 20 bytes the watch sends. */
    public void send(int... bytes) {
        byte[] packet = new byte[Math.max(20, bytes.length)];
        for (int i = 0; i < bytes.length; i++) {
            packet[i] = (byte) bytes[i];
        }
        receive.setValue(packet);
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), receive);
    }

    /** The newest GATT client that the app opened to the watch, or null. */
    public BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    public int clientCount() {
        return shadowOf(device).getBluetoothGatts().size();
    }

    public byte[] lastWritten() {
        return shadowOf(gatt()).getLatestWrittenBytes();
    }

    public boolean notificationsEnabled() {
        return Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                receive.getDescriptor(UUID.fromString(Constants.CLIENT_CHARACTERISTIC_CONFIG)).getValue());
    }
}
