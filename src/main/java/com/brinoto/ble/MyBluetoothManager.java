/*
 * Runs Bluetooth LE scans through the system BluetoothManager and gathers the devices found into
 * one static list that the whole process shares. startScan and stopScan fetch the scanner afresh
 * each time and pass the same callback; the platform needs that same callback to stop the scan it
 * started. Nothing here clears the list, so devices from earlier scans stay until a caller empties
 * it.
 */
package com.brinoto.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.brinoto.jyou.watch.MyApplication;
import com.brinoto.jyou.watch.utils.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the phone's Bluetooth adapter and the devices that a scan found, each once.
 */
public class MyBluetoothManager {

    /**
     * Copy-on-write, so the scan callback can add devices while other threads iterate the list
     * without locking.
     */
    private static final CopyOnWriteArrayList<BluetoothDevice> bluetoothDevicelist = new CopyOnWriteArrayList<BluetoothDevice>();

    private static final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // addIfAbsent uses BluetoothDevice equality, which compares addresses, so a watch that
            // advertises many times is added and logged once.
            if (bluetoothDevicelist.addIfAbsent(result.getDevice())) {
                Log.d("---> Scan found :" + result.getDevice().getAddress());
            }
        }
    };

    /** Null when the phone has no Bluetooth. */
    public static BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager manager = (BluetoothManager) MyApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public static CopyOnWriteArrayList<BluetoothDevice> getBluetoothDevicelist() {
        return bluetoothDevicelist;
    }

    /** Null when Bluetooth is missing or off. */
    private static BluetoothLeScanner getScanner() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }

    /** Returns false when Bluetooth is missing or off. */
    public static boolean startScan() {
        BluetoothLeScanner scanner = getScanner();
        if (scanner == null) {
            return false;
        }
        scanner.startScan(scanCallback);
        return true;
    }

    public static void stopScan() {
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }
}
