/*
 * Manages one Bluetooth LE GATT connection to a watch, sends commands to it and turns its
 * notifications into stored settings, database rows and broadcasts. connect() or tryConnect()
 * opens a client with the shared mGattCallback. That callback then discovers services, enables
 * notifications on the receive characteristic by writing its client config descriptor, and sets
 * the static connectedFlag once the descriptor write succeeds. Outgoing bytes go through
 * writeCharacteristicByte() and writeCharacteristic(), which let one write run at a time through a
 * one-permit semaphore that onCharacteristicWrite releases. Each incoming notification is
 * dispatched on its first byte; heart history segments build up in sb across several notifications
 * and are saved when the record number changes or an 0xE9 packet arrives.
 */
package com.brinoto.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.brinoto.jyou.watch.Constants;
import com.brinoto.jyou.watch.db.StepDBManager;
import com.brinoto.jyou.watch.service.FirmwareUpdateService;
import com.brinoto.jyou.watch.thread.bleThread.HeartDateSaveThread;
import com.brinoto.jyou.watch.thread.netThread.UploadStepOfToday;
import com.brinoto.jyou.watch.utils.Log;
import com.brinoto.jyou.watch.utils.PreferenceManager;
import com.brinoto.jyou.watch.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Holds at most one GATT client at a time; connect, tryConnect and close lock on the instance so
 * that opening and closing a client never overlap.
 */
public class MyBluetoothConnectManager {

    /**
     * Static, so its value is shared by every instance and isConnected() can read it without one;
     * only onDescriptorWrite success sets it, and close() or a disconnect clears it.
     */
    private static boolean connectedFlag = false;
    private BluetoothAdapter  bluetoothAdapter;
    private BluetoothGatt     bluetoothGatt;
    private BluetoothGattService bluetoothGattService;
    /**
     * Fair single permit: writeCharacteristic takes it, and onCharacteristicWrite or a failed
     * write gives it back; close() swaps in a fresh one.
     */
    private Semaphore             semaphore = new Semaphore(1,true);
    private BluetoothDevice   bluetoothDevice;
    /**
     * Collects the values of the heart record being received as "v-v-...-" with a trailing dash,
     * which is cut off before saving.
     */
    private StringBuffer          sb = new StringBuffer();
    /**
     * -1 means no heart record is buffered; otherwise it holds the number of the record whose
     * segments are in sb.
     */
    private int preHeartNumber = -1;

    private Context context;
    private String currentDeviceMac;
    /**
     * Counts failed descriptor writes for the current connection. Failures seen at values 0 to 3
     * trigger a retry, and the fifth failure (value 4) closes the client; connect and tryConnect
     * reset it.
     */
    private int                   openNotificationTime = 0; //打开通知尝试的次数
    /**
     * Time string handed to HeartDateSaveThread together with the buffered heart record.
     */
    private String dateString;


    /**
     * Leaves context and adapter unset; initialize() can fill the adapter, but context, which
     * every broadcast and connectGatt use, is set only by the other constructor.
     */
    public MyBluetoothConnectManager() {

    }

    /**
     * Stores the context used for connectGatt, broadcasts and the firmware service start, and the
     * adapter that writeCharacteristic requires to be non-null.
     */
    public MyBluetoothConnectManager( Context context,BluetoothAdapter mBluetoothAdapter) {
       super();
        this.context = context;
        this.bluetoothAdapter = mBluetoothAdapter;
    }

    /**
     * Address last passed to a connect call that reached the connect step; close() does not clear
     * it.
     */
    public String getCurrentDeviceMac() {
        return currentDeviceMac;
    }

    /**
     * Service found by the last onServicesDiscovered; null until discovery finds it, and
     * writeCharacteristicByte refuses to write while it is null.
     */
    public BluetoothGattService getmBluetoothGattService() {
        return bluetoothGattService;
    }

    /**
     * Replaces the adapter with the one from MyBluetoothManager and reports whether one exists.
     */
    public boolean initialize() {
        bluetoothAdapter = MyBluetoothManager.getBluetoothAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * Reconnects to the device remembered by the last successful connect() instead of looking the
     * address up; the address only has to be non-null and is recorded as the current one. Returns
     * true for any non-null address.
     */
    public boolean tryConnect(String address){
        // Previously connected device.  Try to reconnect.
        boolean returnOk = false;
        // Resetting the retry count gives the new connection a full set of notification retries.
        openNotificationTime = 0;
        synchronized (this){
            if (address == null) {
                return returnOk;
            }
            // Only one client is kept; close() also clears connectedFlag and replaces the
            // semaphore before the new client opens.
            if (bluetoothGatt != null) {
                //如果已经连接
                close();
            }
            if(bluetoothDevice != null){
                // autoConnect is false, so this is a direct connect attempt; its outcome arrives
                // in mGattCallback.onConnectionStateChange.
                bluetoothGatt = bluetoothDevice.connectGatt(context,false, mGattCallback);
                currentDeviceMac = address;
                Log.d("---> Try connect to gatt :"+bluetoothGatt);
            }
            returnOk = true;
        }
        return returnOk;
    }

    /**
     * Finds the address among the devices MyBluetoothManager has collected, remembers the match
     * for tryConnect and opens a client. Returns false for a null or unknown address. True only
     * means the attempt started; the connection is confirmed later by the ACTION_STATE_CONNECTED
     * broadcast.
     */
    public boolean connect(String address) {


        boolean returnOk = false;
        openNotificationTime = 0;
        synchronized (this){
            if (address == null) {
                return returnOk;
            }
            if (bluetoothGatt != null) {
                //如果已经连接
                close();
            }
            BluetoothDevice device = null;
            // Iterating a CopyOnWriteArrayList walks a snapshot, so devices added by another
            // thread during the scan do not disturb it.
            CopyOnWriteArrayList<BluetoothDevice> devices = MyBluetoothManager.getBluetoothDevicelist();
            for (BluetoothDevice bdevice : devices) {
                // String.equals is exact, so the address must match the device's in letter case
                // too.
                if (bdevice.getAddress().equals(address)) {
                    device = bdevice;
                    break;
                }
            }
            // With no match, any earlier client has already been closed above and none is opened,
            // so the manager ends up disconnected.
            if (device != null) {
                bluetoothDevice = device;
                bluetoothGatt = device.connectGatt(context,false, mGattCallback);
                currentDeviceMac = address;
                Log.d("---> Connect to gatt :"+bluetoothGatt);
                returnOk = true;
            }
        }
        return returnOk;
    }

    /**
     * Clears connectedFlag and closes the client. An exception from close is logged and swallowed
     * so the reference is still cleared. No disconnect broadcast is sent from here.
     */
    public void close() {
        synchronized (this){
            connectedFlag = false;
            Log.d("----> Close gatt :"+bluetoothGatt);
            if (bluetoothGatt != null) {
                try {
                    bluetoothGatt.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(e.getMessage());
                }
                // With the client null, writeCharacteristic and getSupportedGattServices treat the
                // manager as unconnected.
                bluetoothGatt = null;
            }
            // A closed client sends no more write callbacks, so a permit still held is freed.
            semaphore = new Semaphore(1,true);
        }
    }


    /**
     * Needs both adapter and client. Waits up to one second for the permit, then queues the write,
     * retrying every 100 ms while the stack rejects it. After a queued write the permit stays
     * taken until onCharacteristicWrite returns it, so the next caller waits for that callback.
     * Returns true only if the write was queued.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic){
        boolean isWrite = false;
        // close() replaces the semaphore, so a permit goes back to the one it was taken from.
        Semaphore semaphore = this.semaphore;
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.e( "BluetoothAdapter not initialized");
        } else {
            try {
                // The wait is capped at one second. Without the permit nothing is written and
                // false is returned.
                if (!semaphore.tryAcquire(1000,TimeUnit.MILLISECONDS)) { //等待上次写操作完成
                    return isWrite;
                }
                // Counts rejected attempts; the fifth rejection (num reaches 5, about 500 ms of
                // sleeps) returns the permit and leaves the loop with false.
                int num = 0;
                do {
                    // Another thread may close the client between attempts; the permit goes back
                    // to the semaphore it was taken from.
                    if(bluetoothGatt == null) {
                        semaphore.release();
                        return isWrite;
                    }
                    isWrite = bluetoothGatt.writeCharacteristic(characteristic);
                    if (isWrite == false) {
                        Log.d( "----> Write characteristic init failed !");
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {}
                        num = num + 1;
                        if (num >= 5) {
                            semaphore.release();
                            Log.d("----> Write characteristic init failed over !");
                            break;
                        }
                    }
                } while (!isWrite);
            } catch (Exception e) {
                // Any exception ends the call with the last result, after releasing the permit.
                e.printStackTrace();
                semaphore.release();
            }
        }
        return isWrite;
    }

    /**
     * Null when no client is open; otherwise the services the client has discovered.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }


    /**
     * Shared by every client the manager opens and drives the connection sequence: connected state
     * starts discovery, discovery enables notifications, and the descriptor write result marks the
     * link connected or retries.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Only newState is checked, not status. Connecting and disconnecting states are ignored. A
        // disconnect clears the flag and broadcasts, but the client stays open until the next
        // close(), connect or tryConnect.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,int newState) {
            Log.d("---> onConnectionStateChange newState:"+newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                boolean flag = gatt.discoverServices();
                Log.d("---> Start discover Service ! flag :"+flag);
                if (flag == false) {
                    context.sendBroadcast(new Intent("com.brinoto.jyou.ACTION_CONNECTE_FAILED"));
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectedFlag = false;
                context.sendBroadcast(new Intent("com.brinoto.jyou.ACTION_STATE_DISCONNECTED"));
            }
        }

        // Also runs again after a failed descriptor write triggers rediscovery, so each retry
        // repeats the notification setup from here. The status is not checked; a missing service
        // or characteristic is what reports failure.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.d("service","---> onServicesDiscovered  status: "+status);
            // Without this service and its receive characteristic, as after a failed discovery,
            // the connection is reported as failed.
            bluetoothGattService = gatt.getService(Constants.SAMPLE128_UUID_SERVICE);
            Log.d("service","---> onServicesDiscovered  bluetoothGattService : "+bluetoothGattService);
            BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService == null ? null : bluetoothGattService.getCharacteristic(Constants.SAMPLE128_UUID_CHARACTERISTIC_RECIVE);
            if (bluetoothGattCharacteristic == null) {
                context.sendBroadcast(new Intent("com.brinoto.jyou.ACTION_CONNECTE_FAILED"));
                return;
            }
            // This call only turns on local delivery; the watch starts sending once
            // ENABLE_NOTIFICATION_VALUE is written to the client characteristic configuration
            // descriptor below. Its result is only logged.
            boolean isSetNotification = gatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);
            Log.d("setCharacteristicNotification result:"+isSetNotification);
            //开启通知
            if (Constants.SAMPLE128_UUID_CHARACTERISTIC_RECIVE.equals(bluetoothGattCharacteristic.getUuid())) {
                BluetoothGattDescriptor clientConfig = bluetoothGattCharacteristic.getDescriptor(UUID.fromString(Constants.CLIENT_CHARACTERISTIC_CONFIG));
                // Without the descriptor nothing is written, so onDescriptorWrite never runs and
                // neither a connected nor a failed broadcast follows.
                if (clientConfig != null) {
                    clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // False means the write was not queued and is reported as a connect failure; a
                    // queued write reports its outcome in onDescriptorWrite.
                    boolean isWriteDescriptor = gatt.writeDescriptor(clientConfig);
                    if(isWriteDescriptor == false){
                        context.sendBroadcast(new Intent("com.brinoto.jyou.ACTION_CONNECTE_FAILED"));
                    }
                    Log.d("writeDescriptor notification result : "+ isWriteDescriptor);
                }
            }
        }

        // Returns the write permit whatever the status, so a failed write still lets the next one
        // proceed.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            //写操作完成，释放信号量
           semaphore.release();
        }


        // Reads bytes 0 to 18 as unsigned values and dispatches on b0; each packet type takes its
        // fields from fixed offsets, and multi-byte numbers are big-endian.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // FORMAT_UINT8 yields 0 to 255, so the shifts below build values from the bytes
            // without sign extension.
            int b0 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int b1 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
            int b2 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
            int b3 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
            int b4 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
            int b5 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
            int b6 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
            int b7 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
            int b8 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8);
            int b9 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 9);
            int b10 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 10);
            int b11 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 11);
            int b12 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 12);
            int b13 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 13);
            int b14 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 14);
            int b15 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 15);
            int b16 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 16);
            int b17 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 17);
            int b18 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 18);

                // Timestamped sleep record: b1 to b4 give seconds, b5 to b8 the sleep value; a
                // nonzero value goes to DataReceive.parseSleepData with the converted time string.
                if (b0 == 0XFE) {
                    // Example: b1..b4 = 0x00, 0x01, 0x51, 0x80 gives 65536 + 20736 + 128 = 86400
                    // seconds.
                    int times = b1 << 24;
                    times = times + (b2 << 16);
                    times = times + (b3 << 8);
                    times = times + b4;

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(Utils.convertToDate("1970-01-01 00:00:00"));
                    int delta = 0;
                    // The watch counts in local wall-clock time, so the local offset is subtracted
                    // to get UTC. For example, UTC+8 without DST subtracts 28800000 ms. DST
                    // savings are added when the record falls in the zone's daylight time.
                    if (TimeZone.getDefault().inDaylightTime(new Date((long) times * 1000 - TimeZone.getDefault().getRawOffset()))) {
                        delta = TimeZone.getDefault().getRawOffset() + TimeZone.getDefault().getDSTSavings();
                    } else {
                        delta = TimeZone.getDefault().getRawOffset();
                    }
                    // Example: 86400 s in UTC+8 with no DST gives 86400000 - 28800000 = 57600000
                    // ms, which is 16:00 UTC on 1970-01-01 and 00:00 local time on 1970-01-02.
                    calendar.setTimeInMillis((long) times * 1000 - delta);
                    String date = Utils.convertToDateString(calendar.getTime());

                    int sleep = b5 << 24;
                    sleep = sleep + (b6 << 16);
                    sleep = sleep + (b7 << 8);
                    sleep = sleep + b8;
                    Log.d("--->蓝牙接收到手环的睡眠纪录: sleepTime:" + date + " , sleepData:" + sleep);
                    // A zero sleep value is only logged and not parsed.
                    if(sleep != 0){
                        DataReceive.parseSleepData(context, date, sleep);
                    }
                } else if (b0 == 0XFD) {
                    // Stores b8 under heart_remind before broadcasting, so receivers of
                    // ACTION_UPDATE_MAX_HEART can read the new value.
                    int max_h = b8;
                    PreferenceManager.saveInt("heart_remind", max_h);
                    context.sendBroadcast(new Intent("com.brinoto.jyou.ACTION_UPDATE_MAX_HEART"));
                } else if (b0 == 0XFC) {
                    // The current heart value b8 travels only in the intent extra and is not
                    // stored.
                    int heart_now = b8;
                    Intent intent = new Intent();
                    intent.setAction("com.brinoto.jyou.ACTION_UPDATE_CURRENT_HEART");
                    intent.putExtra("extra_current_heart", heart_now);
                    context.sendBroadcast(intent);
                } else if (b0 == 0XF9) {
                    // Step record: same timestamp layout and local-time conversion as the sleep
                    // record, with b5 to b8 holding the step count.
                    int times = b1 << 24;
                    times = times + (b2 << 16);
                    times = times + (b3 << 8);
                    times = times + b4;
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(Utils.convertToDate("1970-01-01 00:00:00"));
                    int delta = 0;
                    if (TimeZone.getDefault().inDaylightTime(new Date((long) times * 1000 - TimeZone.getDefault().getRawOffset()))) {
                        delta = TimeZone.getDefault().getRawOffset() + TimeZone.getDefault().getDSTSavings();
                    } else {
                        delta = TimeZone.getDefault().getRawOffset();
                    }
                    calendar.setTimeInMillis((long) times * 1000 - delta);
                    String date = Utils.convertToDateString(calendar.getTime());


                    int step = b5 << 24;
                    step = step + (b6 << 16);
                    step = step + (b7 << 8);
                    step = step + b8;
                    Log.d("---> The step time :" + date + " stepData:" + step);

                    // Both sides are formatted by the same Utils.formatDateYmd call, so the check
                    // compares the record's calendar day with today's.
                    String dateValue = Utils.formatDateYmd(calendar.getTime());
                    String nowDate = Utils.formatDateYmd(new Date());
                    //保存当前步数   保存历史步数
                    if (dateValue.equals(nowDate)) {
                        // Only a record from today updates current_step and the live step
                        // broadcast; older records go only to the database.
                        Intent stepIntent = new Intent("com.brinoto.jyou.ACTION_UPDATE_STEP_DATA");
                        stepIntent.putExtra("data_value", step);
                        PreferenceManager.saveInt("current_step", step);
                        context.sendBroadcast(stepIntent);
                        // An upload starts whenever today's count is a multiple of 100: 2300
                        // triggers one, 2301 does not, and 0 also triggers.
                        if( step % 100 ==0 ){
                            UploadStepOfToday uploadStepOfToday = new UploadStepOfToday();
                            uploadStepOfToday.start();
                        }
                    }
                    //步数为0时不保存
                    if(step != 0){
                        // The step count is stored under the converted time string.
                        StepDBManager.saveOrUpdateStep( step, date );
                    }
                } else if (b0 == 0XF8) {
                    //不处理
                } else if (b0 == 0XF7) {
                    // Maps a percentage in b8 to a level: 1-20 gives 1, 21-40 gives 2, 41-60 gives
                    // 3, 61-80 gives 4 and 81-100 gives 5; 0 stays 0 and values above 100 are
                    // stored unchanged. Example: 55 becomes 3. The results 1 to 5 all fall in the
                    // first range, so no later check changes them again.
                    int power = b8;
                    if (power == 0) {
                        power = 0;
                    }
                    if (power > 0 && power <= 20) {
                        power = 1;
                    }
                    if (power > 20 && power <= 40) {
                        power = 2;
                    }
                    if (power > 40 && power <= 60) {
                        power = 3;
                    }
                    if (power > 60 && power <= 80) {
                        power = 4;
                    }
                    if (power > 80 && power <= 100) {
                        power = 5;
                    }
                    PreferenceManager.saveInt("watch_power", power);
                    context.sendBroadcast(new Intent("com.brinoto.jyou.ACTION_WATCH_POEWR_CHANGE"));
                } else if (b0 == 0XF6) {

                    // Device information packet: b1 holds feature bits, b2 the heart flag, b4 the
                    // version, b6 the model code and b8 the support value; b3, b5 and b7 are not
                    // read. Every preference is written before the info broadcast and the
                    // FirmwareUpdateService start that end this branch.
                    int functionFlag = b1;
                    int heartRateFlag = b2;

                    int watchVersion = b4;


                    int model = b6;

                    int supportType = b8;

                    // Each bit drives one boolean setting, and both branches write it, so a bit
                    // cleared since the last packet turns its setting off. Example: 0x05 sets the
                    // 0x01 and 0x04 settings true (the latter also requests weather) and the other
                    // four false.
                    if ((functionFlag & 0x01) == 0x01) {
                        PreferenceManager.saveBoolean("save_de_have_wechat", true);
                    } else {
                        PreferenceManager.saveBoolean("save_de_have_wechat", false);
                    }
                    if ((functionFlag & 0x02) == 0x02) {
                        PreferenceManager.saveBoolean("show_english_unit_switch_setting", true);
                    } else {
                        PreferenceManager.saveBoolean("show_english_unit_switch_setting", false);
                    }
                    if ((functionFlag & 0x04) == 0x04) {
                        PreferenceManager.saveBoolean("show_weather_setting", true);
                        //发送广播获取天气状况
                        context.sendBroadcast(new Intent("com.brinoto.jyou.action.ACTION_REQUEST_WEATHER"));
                    } else {
                        PreferenceManager.saveBoolean("show_weather_setting", false);
                    }
                    if ((functionFlag & 0x08) == 0x08) {
                        PreferenceManager.saveBoolean("show_12hour_switch", true);
                    } else {
                        PreferenceManager.saveBoolean("show_12hour_switch", false);
                    }

                    if ((functionFlag & 0x10) == 0x10) {
                        PreferenceManager.saveBoolean("show_anti_lost", true);
                    } else {
                        PreferenceManager.saveBoolean("show_anti_lost", false);
                    }

                    if ((functionFlag & 0x20) == 0x20) {
                        PreferenceManager.saveBoolean("show_blood_pressure", true);
                    } else {
                        PreferenceManager.saveBoolean("show_blood_pressure", false);
                    }

                    // 0 stores true and 1 stores false; any other value leaves the earlier setting
                    // as it was.
                    if (heartRateFlag == 0) {
                        PreferenceManager.saveBoolean("save_de_have_heart", true);
                    } else if (heartRateFlag == 1) {
                        PreferenceManager.saveBoolean("save_de_have_heart", false);
                    }
                    // Maps the model code to the name string stored under save_de_model; codes 1
                    // to 7 and 9 to 62 have names.
                    if (model == 1) {
                        PreferenceManager.saveString("save_de_model", "TECLAST_H30");
                        Log.d("--->SAVE_DE_MODEL TECLAST_H30");
                    } else if (model == 2) {
                        PreferenceManager.saveString("save_de_model", "TECLAST_H10");
                        Log.d("--->SAVE_DE_MODEL TECLAST_H10");
                    } else if (model == 3) {
                        PreferenceManager.saveString("save_de_model", "JYou-W-X3");
                        Log.d("--->SAVE_DE_MODEL JYou-W-X3");
                    } else if (model == 4) {
                        PreferenceManager.saveString("save_de_model", "JYou-W-X4");
                        Log.d("--->SAVE_DE_MODEL JYou-W-X4");
                    } else if (model == 5) {
                        PreferenceManager.saveString("save_de_model", "JYou-W-X9");
                        Log.d("--->SAVE_DE_MODEL JYou-W-X9");
                    } else if (model == 6) {
                        PreferenceManager.saveString("save_de_model", "JYou-W-X7");
                        Log.d("--->SAVE_DE_MODEL JYou-W-X7");
                    } else if (model == 7) {
                        PreferenceManager.saveString("save_de_model", "HQ-X1");
                        Log.d("--->SAVE_DE_MODEL HQ-X1");
                    } else if (model == 9) {
                        PreferenceManager.saveString("save_de_model", "GD");
                        Log.d("--->SAVE_DE_MODEL GD");
                    } else if (model == 10) {
                        PreferenceManager.saveString("save_de_model", "Lafaviere");
                        Log.d("--->SAVE_DE_MODEL Lafaviere");
                    } else if (model == 11) {
                        PreferenceManager.saveString("save_de_model", "CW64");
                        Log.d("--->SAVE_DE_MODEL CW64");
                    } else if (model == 12) {
                        PreferenceManager.saveString("save_de_model", "HQ-X2");
                        Log.d("--->SAVE_DE_MODEL HQ-X2");
                    } else if (model == 13) {
                        PreferenceManager.saveString("save_de_model", "ZH-XM01");
                        Log.d("--->SAVE_DE_MODEL ZH-XM01");
                    }else if (model == 14) {
                        PreferenceManager.saveString("save_de_model", "TEC592");
                        Log.d("--->SAVE_DE_MODEL TEC592");
                    }else if (model == 15) {
                        PreferenceManager.saveString("save_de_model", "JC66");
                        Log.d("--->SAVE_DE_MODEL JC66");
                    }else if (model == 16) {
                        PreferenceManager.saveString("save_de_model", "JC86");
                        Log.d("--->SAVE_DE_MODEL JC86");
                    }else if (model == 17) {
                        PreferenceManager.saveString("save_de_model", "H20");
                        Log.d("--->SAVE_DE_MODEL H20");
                    }else if (model == 18) {
                        PreferenceManager.saveString("save_de_model", "JYou-W-X10");
                        Log.d("--->SAVE_DE_MODEL JYou-W-X10");
                    }else if (model == 19) {
                        PreferenceManager.saveString("save_de_model", "H2");
                        Log.d("--->SAVE_DE_MODEL H2");
                    }else if (model == 20) {
                        PreferenceManager.saveString("save_de_model", "B25");
                        Log.d("--->SAVE_DE_MODEL B25");
                    }else if (model == 21) {
                        PreferenceManager.saveString("save_de_model", "JCQQ");
                        Log.d("--->SAVE_DE_MODEL JCQQ");
                    }else if (model == 22) {
                        PreferenceManager.saveString("save_de_model", "JYou-W-X11");
                        Log.d("--->SAVE_DE_MODEL JYou-W-X11");
                    }else if (model == 23) {
                        PreferenceManager.saveString("save_de_model", "JYou-W-X12");
                        Log.d("--->SAVE_DE_MODEL JYou-W-X12");
                    }else if (model == 24) {
                        PreferenceManager.saveString("save_de_model", "ZHKJ");
                        Log.d("--->SAVE_DE_MODEL ZHKJ");
                    }else if (model == 25) {
                        PreferenceManager.saveString("save_de_model", "JYou-W-X13");
                        Log.d("--->SAVE_DE_MODEL JYou-W-X13");
                    }else if (model == 26) {
                        PreferenceManager.saveString("save_de_model", "H33");
                        Log.d("--->SAVE_DE_MODEL H33");
                    }else if (model == 27) {
                        PreferenceManager.saveString("save_de_model", "POLAM400");
                        Log.d("--->SAVE_DE_MODEL POLAM400");
                    }else if (model == 28) {
                        PreferenceManager.saveString("save_de_model", "ZH-X2");
                        Log.d("--->SAVE_DE_MODEL ZH-X2");
                    }else if (model == 29) {
                        PreferenceManager.saveString("save_de_model", "C5");
                        Log.d("--->SAVE_DE_MODEL C5");
                    }else if (model == 30) {
                        PreferenceManager.saveString("save_de_model", "JF66");
                        Log.d("--->SAVE_DE_MODEL JF66");
                    }else if (model == 31) {
                        PreferenceManager.saveString("save_de_model", "JF86");
                        Log.d("--->SAVE_DE_MODEL JF86");
                    }else if (model == 32) {
                        PreferenceManager.saveString("save_de_model", "L8");
                        Log.d("--->SAVE_DE_MODEL L8");
                    }else if (model == 33) {
                        PreferenceManager.saveString("save_de_model", "JYou-W-X14");
                        Log.d("--->SAVE_DE_MODEL JYou-W-X14");
                    }else if (model == 34) {
                        PreferenceManager.saveString("save_de_model", "WL86-X1");
                        Log.d("--->SAVE_DE_MODEL WL86-X1");
                    }else if (model == 35) {
                        PreferenceManager.saveString("save_de_model", "JFQQ");
                        Log.d("--->SAVE_DE_MODEL JFQQ");
                    }else if (model == 36) {
                        PreferenceManager.saveString("save_de_model", "JYou-W-X15");
                        Log.d("--->SAVE_DE_MODEL JYou-W-X15");
                    }else if (model == 37) {
                        PreferenceManager.saveString("save_de_model", "JYou-W-X16");
                        Log.d("--->SAVE_DE_MODEL JYou-W-X16");
                    }else if (model == 38) {
                        PreferenceManager.saveString("save_de_model", "JC01");
                        Log.d("--->SAVE_DE_MODEL JC01");
                    }else if (model == 39) {
                        PreferenceManager.saveString("save_de_model", "JY01");
                        Log.d("--->SAVE_DE_MODEL JY01");
                    }else if (model == 40) {
                        PreferenceManager.saveString("save_de_model", "MJ42");
                        Log.d("--->SAVE_DE_MODEL MJ42");
                    }else if (model == 41) {
                        PreferenceManager.saveString("save_de_model", "MJ91");
                        Log.d("--->SAVE_DE_MODEL MJ91");
                    }else if (model == 42) {
                        PreferenceManager.saveString("save_de_model", "S1");
                        Log.d("--->SAVE_DE_MODEL S1");
                    }else if (model == 43) {
                        PreferenceManager.saveString("save_de_model", "H30S");
                        Log.d("--->SAVE_DE_MODEL H30S");
                    }else if (model == 44) {
                        PreferenceManager.saveString("save_de_model", "MJ91N");
                        Log.d("--->SAVE_DE_MODEL MJ91N");
                    }else if (model == 45) {
                        PreferenceManager.saveString("save_de_model", "JYou-W-X17");
                        Log.d("--->SAVE_DE_MODEL JYou-W-X17");
                    }else if (model == 46) {
                        PreferenceManager.saveString("save_de_model", "JC01S");
                        Log.d("--->SAVE_DE_MODEL JC01S");
                    }else if (model == 47) {
                        PreferenceManager.saveString("save_de_model", "JYou-W-X18");
                        Log.d("--->SAVE_DE_MODEL JYou-W-X18");
                    }else if (model == 48) {
                        PreferenceManager.saveString("save_de_model", "JYou-W-X19");
                        Log.d("--->SAVE_DE_MODEL JYou-W-X19");
                    }else if (model == 49) {
                        PreferenceManager.saveString("save_de_model", "JYou-X20");
                        Log.d("--->SAVE_DE_MODEL JYou-X20");
                    }else if (model == 50) {
                        PreferenceManager.saveString("save_de_model", "JYou-X21");
                        Log.d("--->SAVE_DE_MODEL JYou-X21");
                    }else if (model == 51) {
                        PreferenceManager.saveString("save_de_model", "B51");
                        Log.d("--->SAVE_DE_MODEL B51");
                    }else if (model == 52) {
                        PreferenceManager.saveString("save_de_model", "JYou-X22");
                        Log.d("--->SAVE_DE_MODEL JYou-X22");
                    }else if (model == 53) {
                        PreferenceManager.saveString("save_de_model", "JYou-X23");
                        Log.d("--->SAVE_DE_MODEL JYou-X23");
                    }else if (model == 54) {
                        PreferenceManager.saveString("save_de_model", "B17");
                        Log.d("--->SAVE_DE_MODEL B17");
                    }else if (model == 55) {
                        PreferenceManager.saveString("save_de_model", "W2");
                        Log.d("--->SAVE_DE_MODEL W2");
                    }else if (model == 56) {
                        PreferenceManager.saveString("save_de_model", "JC01H");
                        Log.d("--->SAVE_DE_MODEL JC01H");
                    }else if (model == 57) {
                        PreferenceManager.saveString("save_de_model", "Fitfun2O");
                        Log.d("--->SAVE_DE_MODEL Fitfun2O");
                    }else if (model == 58) {
                        PreferenceManager.saveString("save_de_model", "JYou-X24");
                        Log.d("--->SAVE_DE_MODEL JYou-X24");
                    }else if (model == 59) {
                        PreferenceManager.saveString("save_de_model", "WHR-G1D");
                        Log.d("--->SAVE_DE_MODEL WHR-G1D");
                    }else if (model == 60) {
                        PreferenceManager.saveString("save_de_model", "WHR-T10D");
                        Log.d("--->SAVE_DE_MODEL WHR-T10D");
                    }else if (model == 61) {
                        PreferenceManager.saveString("save_de_model", "SF64");
                        Log.d("--->SAVE_DE_MODEL SF64");
                    }else if(model == 62) {
                        PreferenceManager.saveString("save_de_model", "t1sport");
                        Log.d("--->SAVE_DE_MODEL t1sport");
                    }else{
                        PreferenceManager.saveString("save_de_model", "");
                        Log.d("--->清除MODEl");
                    }
                    //watch  支持功能
                    PreferenceManager.saveInt("save_de_info", supportType);
                    //watch 版本号
                    PreferenceManager.saveInt("save_de_version", watchVersion);
                    //通知手表信息已更新
                    context.sendBroadcast(new Intent("com.brinoto.jyou.ACTION_UPDATE_WATCH_INFO"));
                    //检查手环固件升级
                    context.startService(new Intent(context, FirmwareUpdateService.class));
                } else if (b0 == 0XF5) {
                    // When the alarm is reported off, only the switch is saved, and the previously
                    // stored hour and minute stay as they were.
                    int hour = b4;
                    int min = b8;
                    if (hour == 25) { //25 表示闹钟关闭
                        PreferenceManager.saveBoolean( "watch_alarm_switch_1",false);
                    } else {
                        PreferenceManager.saveBoolean( "watch_alarm_switch_1",true);
                        PreferenceManager.saveInt( "watch_alarm_hour_1", hour);
                        PreferenceManager.saveInt( "watch_alarm_minute_1", min);
                    }

                    context.sendBroadcast(new Intent("com.brinoto.jyou.ACTION_UPDATE_ALARM"));
                } else if (b0 == 0XF3) {
                    // Values of b8 other than 1 and 2 send nothing.
                    int flag = b8;
                    if (flag == 1) { //手环寻找手机
                        context.sendBroadcast(new Intent("com.brinoto.jyou.ACTION_FIND_PHONE"));
                    }
                    if (flag == 2) {//控制拍照
                        context.sendBroadcast(new Intent("com.brinoto.jyou.ACTION_TACKPICTURE"));
                    }

                } else if (b0 == 0XF2) {

                    // Big-endian count of stored step history records from b5 to b8, sent as the
                    // count extra and not stored.
                    int count = b5 << 24;
                    count = count + (b6 << 16);
                    count = count + (b7 << 8);
                    count = count + b8;

                    Intent intent = new Intent("com.brinoto.jyou.ACTION_READ_HISTORY_STEP");
                    intent.putExtra("count", count);
                    Log.d("---> The step history count is :" + count);
                    context.sendBroadcast(intent);
                } else if (b0 == 0XED) {

                    // Same layout as the step count, sent under the sleep history action.
                    int count = b5 << 24;
                    count = count + (b6 << 16);
                    count = count + (b7 << 8);
                    count = count + b8;

                    Intent intent = new Intent("com.brinoto.jyou.ACTION_READ_HISTORY_SLEEP");
                    intent.putExtra("count", count);
                    Log.d("---> The sleep history count is :" + count);
                    context.sendBroadcast(intent);
                } else if (b0 == 0XEC) {

                    //接收手环的 mac 地址
                    byte[] myByte = characteristic.getValue();
                    // getValue gives signed bytes, so adding 0x100 to a negative one restores its
                    // unsigned value: -86 becomes 170 (0xAA). Bytes 1 to 6 form the address, first
                    // byte most significant.
                    long mac1 = myByte[1];
                    if (mac1 < 0) mac1 = mac1 + 0x100;
                    long mac2 = myByte[2];
                    if (mac2 < 0) mac2 = mac2 + 0x100;
                    long mac3 = myByte[3];
                    if (mac3 < 0) mac3 = mac3 + 0x100;
                    long mac4 = myByte[4];
                    if (mac4 < 0) mac4 = mac4 + 0x100;
                    long mac5 = myByte[5];
                    if (mac5 < 0) mac5 = mac5 + 0x100;
                    long mac6 = myByte[6];
                    if (mac6 < 0) mac6 = mac6 + 0x100;
                    // The parts are longs so that shifting by 40 and 32 bits keeps the full 48-bit
                    // value.
                    long mac = mac1 << 40 | mac2 << 32 | mac3 << 24 | mac4 << 16 | mac5 << 8 | mac6 << 0;
                    PreferenceManager.saveLong("wechat_watch_mac", mac);
                    char macC[] = new char[12];
                    // Character i takes the nibble at shift (11 - i) * 4, most significant first;
                    // 0-9 plus 0x30 gives '0' to '9' and 10-15 plus 0x37 gives 'A' to 'F'.
                    // Example: nibble 0xA gives 0x41, 'A'. The result is 12 uppercase hex digits
                    // without separators.
                    for (int i = 0; i < 12; i++) {
                        macC[i] = (char) ((mac >> ((11 - i) << 2)) & 0xf);
                        macC[i] += macC[i] < 0xa ? 0x30 : 0x37;
                    }
                    String deviceMac = new String(macC);
                    PreferenceManager.saveString("wechat_watch_mac_hex", deviceMac);
                    Log.d("The connected device mac:" + mac + " , device mac_hex:" + deviceMac);
                    context.sendBroadcast(new Intent("com.sunwaylife.jyou.ACTION_RECEIVE_MAC"));
                } else if (b0 == 0XEA) {
                    // Heart history segment: b1 to b4 give the timestamp, converted as for sleep;
                    // b5 and b6 the record number; b7 to b18 twelve values.
                    int times = b1 << 24;
                    times = times + (b2 << 16);
                    times = times + (b3 << 8);
                    times = times + b4;

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(Utils.convertToDate("1970-01-01 00:00:00"));

                    int delta = 0;
                    if (TimeZone.getDefault().inDaylightTime(new Date((long) times * 1000 - TimeZone.getDefault().getRawOffset()))) {
                        delta = TimeZone.getDefault().getRawOffset() + TimeZone.getDefault().getDSTSavings();
                    } else {
                        delta = TimeZone.getDefault().getRawOffset();
                    }
                    calendar.setTimeInMillis((long) times * 1000 - delta);

                    // Example: b5 = 1 and b6 = 2 give 256 + 2 = 258.
                    int number = (b5 << 8) + b6;// 合并number
                    // The first segment starts the buffer. A segment with the same number appends
                    // its twelve values, and dateString moves to that segment's time, so a saved
                    // record carries the time of its last segment.
                    if (preHeartNumber == -1) {
                        preHeartNumber = number;
                        dateString = Utils.convertToDateString(calendar.getTime());
                        Log.d("---> The heart record time:" +dateString);
                        sb.append(b7).append("-").append(b8).append("-").append(b9).append("-").append(b10).append("-").append(b11).append("-").append(b12).append("-").append(b13).append("-").append(b14).append("-").append(b15).append("-").append(b16).append("-").append(b17).append("-").append(b18).append("-");
                        Log.d("--->number:" + number + ", first record:" + sb.toString());
                    } else if(preHeartNumber == number){
                        preHeartNumber = number;
                        dateString = Utils.convertToDateString(calendar.getTime());
                        Log.d("---> The heart record time:" +dateString);
                        sb.append(b7).append("-").append(b8).append("-").append(b9).append("-").append(b10).append("-").append(b11).append("-").append(b12).append("-").append(b13).append("-").append(b14).append("-").append(b15).append("-").append(b16).append("-").append(b17).append("-").append(b18).append("-");
                        Log.d("--->number:" + number + ", append record after:" + sb.toString());
                    } else if(preHeartNumber != number){
                        String recordBefore = sb.toString();
                        // Drops the trailing dash, so "60-61-" becomes "60-61"; the buffer is
                        // never empty here, because a number other than -1 means a segment was
                        // appended.
                        recordBefore = recordBefore.substring(0,recordBefore.length() -1);
                        HeartDateSaveThread heartDateSaveThread = new HeartDateSaveThread(recordBefore,dateString);
                        heartDateSaveThread.start(); // 执行

                        sb.setLength(0);
                        preHeartNumber = number;
                        Log.d("--->number:" + number + ", save record:" + sb.toString());
                        dateString = Utils.convertToDateString(calendar.getTime());
                        Log.d("---> The heart record time:" +dateString);
                        sb.append(b7).append("-").append(b8).append("-").append(b9).append("-").append(b10).append("-").append(b11).append("-").append(b12).append("-").append(b13).append("-").append(b14).append("-").append(b15).append("-").append(b16).append("-").append(b17).append("-").append(b18).append("-");

                    }


                } else if (b0 == 0XE9) {//发现没有number了  保存历史心率
                    // The last record has no later number change to flush it, so this packet saves
                    // it; resetting preHeartNumber to -1 makes the next segment start a new
                    // record. An empty buffer is ignored.
                    if(sb.length() > 0){
                        Log.d("--->no number save record:" + sb.toString());
                        String recordBefore = sb.toString();
                        recordBefore = recordBefore.substring(0,recordBefore.length() -1);
                        HeartDateSaveThread heartDateSaveThread = new HeartDateSaveThread(recordBefore,dateString);
                        heartDateSaveThread.start(); // 执行
                        preHeartNumber = -1;
                        sb.setLength(0);
                    }
                } else if (b0 == 0XE8) {

                    // b1 to b5 are forwarded as extras and not stored.
                    Intent intent = new Intent("com.brinoto.jyou.ACTION_UPDATE_BLOOD_PRESSURE");
                    intent.putExtra("heart_rate", b1);
                    intent.putExtra("blood_pressure_high", b2);
                    intent.putExtra("blood_pressure_low", b3);
                    intent.putExtra("blood_oxygen", b4);
                    intent.putExtra("fatigue", b5);
                    context.sendBroadcast(intent);
                }
        }

        // RSSI readings are ignored.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }

        // Success sets connectedFlag and broadcasts the connection. A failure starts discovery
        // again, which rewrites the descriptor through onServicesDiscovered; after the fifth
        // failure the client is closed without a broadcast.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d("---> onDescriptorWrite status :" +status);
            if(status != BluetoothGatt.GATT_SUCCESS){
                if(openNotificationTime >= 4){ //5次
                    Log.d("---> 5次没有打开通知，:" +  status);
                    close();
                }else {//重新发现服务并重试
                    Log.d("---> 打开通知失败，重新扫描服务并尝试打开通知，当前重试次数:" +  openNotificationTime);
                    gatt.discoverServices();
                    openNotificationTime++;
                }
            }else {//成功
                connectedFlag = true;
                context.sendBroadcast(new Intent("com.brinoto.jyou.ACTION_STATE_CONNECTED"));
            }
        }
    };


    /**
     * Repeats the notification setup on the current client and needs both the discovered service
     * and an open client. Its descriptor result also arrives in onDescriptorWrite, so success
     * marks the link connected; a rejected write here is only logged.
     */
    public void enableNotification(){
        BluetoothGattCharacteristic mCharacteristic = bluetoothGattService.getCharacteristic(Constants.SAMPLE128_UUID_CHARACTERISTIC_RECIVE);
        if (mCharacteristic != null) {
                boolean isSetNotification = bluetoothGatt.setCharacteristicNotification(mCharacteristic,true);
                Log.d("setCharacteristicNotification result:"+isSetNotification);
            BluetoothGattDescriptor clientConfig = mCharacteristic.getDescriptor(UUID.fromString(Constants.CLIENT_CHARACTERISTIC_CONFIG));
            if (clientConfig != null) {
                    clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    boolean iswrite = bluetoothGatt.writeDescriptor(clientConfig);
                    Log.d("writeDescriptor notification result : " +iswrite);
            }else{
                Log.d("descriptor is null");
            }
        } else {
            Log.d("characteristic is null");
        }
    }

    /**
     * Puts the bytes into the write characteristic of the discovered service and sends them
     * through writeCharacteristic. Returns false before discovery, when the characteristic is
     * missing, or when the write is not queued.
     */
    public  boolean writeCharacteristicByte(byte[] myByte){
            boolean result = false;
            if(getmBluetoothGattService() != null){
                BluetoothGattCharacteristic mCharacteristic = getmBluetoothGattService().getCharacteristic(Constants.SAMPLE128_UUID_CHARACTERISTIC_WRITE);
                if (mCharacteristic != null ) {
                    mCharacteristic.setValue(myByte);
                    result = writeCharacteristic(mCharacteristic);
                }
            }
            return result;
    }

    /**
     * True only from a successful descriptor write until the next close() or disconnect.
     */
    public static boolean isConnected(){
      return connectedFlag;
    }
}
