/*
 * Runs the app's network jobs end to end under Robolectric against a local ServerStub that serves
 * stubs/server-data.json: city search, two-day forecasts, today's step upload after watch packets,
 * and the firmware check service. Each test points HttpManager at the stub through the http.server
 * property and sets the default zone to Asia/Shanghai; tearDown undoes both. Tests that need the
 * watch connect a WatchStub the same way the app does: advertise, scan, then connect.
 */
package com.brinoto;

import static com.brinoto.ble.MyBluetoothConnectManagerTest.ADDRESS;
import static com.brinoto.ble.MyBluetoothConnectManagerTest.broadcast;
import static com.brinoto.ble.MyBluetoothConnectManagerTest.packet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.brinoto.ble.MyBluetoothConnectManager;
import com.brinoto.ble.MyBluetoothManager;
import com.brinoto.jyou.watch.service.FirmwareUpdateService;
import com.brinoto.stubs.ServerStub;
import com.brinoto.stubs.WatchStub;
import com.brinoto.weather.City;
import com.brinoto.weather.CityManager;
import com.brinoto.weather.Forecast;
import com.brinoto.weather.ForecastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** City search, forecasts, step upload and the firmware check, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

    Application app;
    ServerStub server;
    MyBluetoothConnectManager manager;
    WatchStub watch;
    TimeZone zone;

    @Before
    public void setUp() throws Exception {
        // The old zone is saved so tearDown can restore it; Asia/Shanghai matches the eight-hour
        // OFFSET used by the packet helper.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        app = RuntimeEnvironment.getApplication();
        server = new ServerStub("stubs/server-data.json");
        // start returns the stub's base URL, which HttpManager then uses in place of the scheme,
        // host and port of every request.
        System.setProperty("http.server", server.start());
    }

    @After
    public void tearDown() {
        if (manager != null) {
            manager.close();
        }
        server.stop();
        System.clearProperty("http.server");
        TimeZone.setDefault(zone);
    }

    void connectWatch() {
        // The scanned list is static and keeps devices from earlier tests, so it is emptied before
        // the watch advertises and is scanned again.
        MyBluetoothManager.getBluetoothDevicelist().clear();
        watch = new WatchStub(ADDRESS);
        watch.advertise();
        MyBluetoothManager.startScan();
        manager = new MyBluetoothConnectManager(app, MyBluetoothManager.getBluetoothAdapter());
        assertTrue(manager.connect(ADDRESS));
        // connect only opens the link; acceptConnection on the watch side completes it.
        watch.acceptConnection();
    }

    static List<String> names(List<City> cities) {
        List<String> names = new ArrayList<String>();
        for (City city : cities) {
            names.add(city.getCityEn() + "/" + city.getCountry());
        }
        return names;
    }

    @Test
    public void cityQueryMatchesEnglishAndChineseNamesChinaFirst() {
        assertEquals(List.of("London/United Kingdom"), names(CityManager.queryByName(app, "LONDON")));
        // Matching ignores case and covers Chinese names; for 京 the Chinese city is listed before
        // the Japanese one.
        assertEquals(List.of("beijing/中国", "Tokyo/Japan"), names(CityManager.queryByName(app, "京")));
        assertEquals("CN101010100", CityManager.queryByName(app, "Beij").get(0).getId());
        assertTrue(CityManager.queryByName(app, "atlantis").isEmpty());
    }

    @Test
    public void forecastGivesTodayAndTomorrowFromTheServer() throws Exception {
        List<Forecast> beijing = ForecastManager.parseWeather(app, "CN101010100");
        assertEquals(2, beijing.size());
        Forecast today = beijing.get(0);
        // The date is in seconds at UTC midnight of the local day: today's epoch day times 86400.
        assertEquals(LocalDate.now().toEpochDay() * 86400, today.getDate());
        assertEquals(100, today.getCode_d());
        assertEquals(101, today.getCode_n());
        assertEquals(12, today.getMax());
        assertEquals(-2, today.getMin());
        assertEquals(3, today.getUv());
        assertEquals(54, today.getPm25());
        assertEquals(74, today.getAqi());
        assertEquals(2, today.getQlty());
        Forecast tomorrow = beijing.get(1);
        assertEquals(1, tomorrow.getDay());
        assertEquals(LocalDate.now().plusDays(1).toEpochDay() * 86400, tomorrow.getDate());
        assertEquals(305, tomorrow.getCode_n());
        assertEquals(54, tomorrow.getPm25());

        Forecast tokyo = ForecastManager.parseWeather(app, "JP1850147").get(0);
        assertEquals(14, tokyo.getMax());
        assertEquals(0, tokyo.getPm25());
        assertEquals(0, tokyo.getAqi());
        assertEquals(0, tokyo.getQlty());

        // An id the server does not know gives an empty list, not an exception.
        assertTrue(ForecastManager.parseWeather(app, "CN000000000").isEmpty());
        int closed;
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there.
        // The request is refused, HttpManager returns null, and the forecast list is empty.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("http.server", "http://127.0.0.1:" + closed);
        assertTrue(ForecastManager.parseWeather(app, "CN101010100").isEmpty());
    }

    @Test
    public void todaysStepsAtAHundredAreUploadedWithTheWatchMac() throws Exception {
        connectWatch();
        // The MAC packet goes first, so the upload has the watch's hex MAC to send.
        watch.send(0xEC, 0xF0, 0x01, 0x02, 0xA0, 0xB0, 0xC1);
        // 0x09 0x60 is 2400 steps, stamped with the current time so it counts as today.
        watch.send(packet(0xF9, System.currentTimeMillis() / 1000, 0, 0, 0x09, 0x60));
        String today = LocalDate.now().toString();
        // The upload runs on its own thread, so the stub is checked every 100 ms for up to five
        // seconds.
        for (int tries = 0; tries < 50 && server.uploadedStep("F00102A0B0C1", today) == null; tries++) {
            Thread.sleep(100);
        }
        assertEquals(Integer.valueOf(2400), server.uploadedStep("F00102A0B0C1", today));
    }

    Intent firmwareCheck(int version) throws Exception {
        // An info packet with the firmware version in byte 4 and model code 3 in byte 6; the
        // packet makes the app start FirmwareUpdateService.
        watch.send(0xF6, 0, 0, 0, version, 0, 3, 0, 0);
        Intent started = shadowOf(app).getNextStartedService();
        // Clearing old broadcasts leaves only this check's announcement to be found.
        shadowOf(app).clearBroadcastIntents();
        ServiceController<FirmwareUpdateService> controller = Robolectric.buildService(FirmwareUpdateService.class, started);
        controller.create().startCommand(0, 1);
        // The check runs on the service's worker thread, and stopSelf marks its end, so this waits
        // for that.
        for (int tries = 0; tries < 50 && !shadowOf(controller.get()).isStoppedBySelf(); tries++) {
            Thread.sleep(100);
        }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        return broadcast(app, "com.brinoto.jyou.ACTION_FIRMWARE_UPDATE");
    }

    @Test
    public void firmwareCheckAnnouncesANewerVersionOnly() throws Exception {
        connectWatch();
        // The server offers 7: a watch at 3 gets an announcement of 7, and a watch already at 7
        // gets none.
        assertEquals(7, firmwareCheck(3).getIntExtra("firmware_version", 0));
        assertNull(firmwareCheck(7));
    }
}
