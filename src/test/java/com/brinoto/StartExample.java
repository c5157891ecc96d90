/*
 * Drives one whole session and prints the results. It scans and connects a WatchStub, sends one
 * packet of each main kind stamped with the current local time, runs the firmware service that the
 * info packet started, and then queries a city and a forecast through the ServerStub. Unlike the
 * tests, it leaves the default time zone alone and never clears http.server; at the end it closes
 * the link and stops the server.
 */
package com.brinoto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brinoto.ble.MyBluetoothConnectManager;
import com.brinoto.ble.MyBluetoothManager;
import com.brinoto.jyou.watch.db.DBHelper;
import com.brinoto.jyou.watch.service.FirmwareUpdateService;
import com.brinoto.stubs.ServerStub;
import com.brinoto.stubs.WatchStub;
import com.brinoto.weather.City;
import com.brinoto.weather.CityManager;
import com.brinoto.weather.Forecast;
import com.brinoto.weather.ForecastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.List;
import java.util.TimeZone;

/**
 * The start: the host's part and no more. Robolectric creates the app from the manifest; this
 * starts the server stand-in, lets the app find and connect to the watch stand-in, feeds a few
 * packets, runs the service the app started as Android would, searches a city and gets its
 * forecast, and prints what the app stored, broadcast and returned. Run by name (README); it
 * asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServerStub server = new ServerStub("stubs/server-data.json");
        System.setProperty("http.server", server.start());

        WatchStub watch = new WatchStub("F0:01:02:A0:B0:C1");
        watch.advertise();
        MyBluetoothManager.startScan();
        MyBluetoothConnectManager manager = new MyBluetoothConnectManager(app, MyBluetoothManager.getBluetoothAdapter());
        System.out.println("connect: " + manager.connect("F0:01:02:A0:B0:C1"));
        // The scan is stopped once connect has taken the address; the tests leave their scans
        // running.
        MyBluetoothManager.stopScan();
        watch.acceptConnection();
        System.out.println("connected: " + MyBluetoothConnectManager.isConnected());

        // The watch counts local seconds, so the zone's current offset is added to UTC
        // milliseconds before dividing; in Asia/Shanghai that adds 28800 seconds.
        long seconds = (System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 1000;
        // Splits the seconds big-endian into four bytes, the same layout that
        // MyBluetoothConnectManagerTest.packet builds.
        int[] time = {(int) (seconds >> 24) & 0xFF, (int) (seconds >> 16) & 0xFF, (int) (seconds >> 8) & 0xFF, (int) seconds & 0xFF};
        watch.send(0xEC, 0xF0, 0x01, 0x02, 0xA0, 0xB0, 0xC1);
        // Info packet: flags 0x05, firmware version 3 in byte 4 and model code 3 in byte 6; it
        // also starts the firmware service.
        watch.send(0xF6, 0x05, 0, 0, 3, 0, 3, 0, 1);
        watch.send(0xF7, 0, 0, 0, 0, 0, 0, 0, 64);
        // 0x0B 0xB8 is 3000 steps.
        watch.send(0xF9, time[0], time[1], time[2], time[3], 0, 0, 0x0B, 0xB8);
        watch.send(0xFE, time[0], time[1], time[2], time[3], 0, 0, 0, 2);
        // A heart packet with twelve readings; the 0xE9 after it lets the pending heart record be
        // saved, as in sleepAndHeartRecordsAreSaved.
        watch.send(0xEA, time[0], time[1], time[2], time[3], 0, 1, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81);
        watch.send(0xE9);

        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(FirmwareUpdateService.class, started).create().startCommand(0, 1);
        // The firmware check and the save threads run in the background; the fixed one-second
        // pause gives them time but does not guarantee they have finished.
        Thread.sleep(1000);

        for (City city : CityManager.queryByName(app, "京")) {
            System.out.println("city: " + city.getId() + " " + city.getCityEn() + " " + city.getCityZh() + " " + city.getCountry());
        }
        List<Forecast> forecasts = ForecastManager.parseWeather(app, "CN101010100");
        for (Forecast forecast : forecasts) {
            System.out.println("forecast: " + forecast);
        }

        System.out.println("prefs: " + app.getSharedPreferences("jyou_watch", 0).getAll());
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            System.out.println("broadcast: " + intent.getAction() + " " + intent.getExtras());
        }
        SQLiteDatabase db = new DBHelper(app).getReadableDatabase();
        for (String table : new String[] {DBHelper.TABLE_STEP, DBHelper.TABLE_SLEEP, DBHelper.TABLE_HEART}) {
            Cursor cursor = db.rawQuery("SELECT * FROM " + table, null);
            // Column 0 is _id, so columns 1 and 2 are the date and the stored value.
            while (cursor.moveToNext()) {
                System.out.println(table + ": " + cursor.getString(1) + " " + cursor.getString(2));
            }
            cursor.close();
        }
        db.close();
        System.out.println("server kept steps: " + server.uploadedStep("F00102A0B0C1", LocalDate.now().toString()));

        manager.close();
        server.stop();
    }
}
