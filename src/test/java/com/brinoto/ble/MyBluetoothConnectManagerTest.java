/*
 * Tests MyBluetoothConnectManager against a WatchStub under Robolectric: link setup and failure,
 * reconnect and close, characteristic writes, and the decoding of each packet type into
 * preferences, broadcasts and database rows. Each test starts in the Asia/Shanghai zone with the
 * watch advertising and a scan running. packet builds timestamped packets, rows polls tables that
 * background threads fill, and broadcast finds the newest intent for an action; NetworkJobsTest
 * reuses these public helpers.
 */
package com.brinoto.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brinoto.jyou.watch.db.DBHelper;
import com.brinoto.jyou.watch.service.FirmwareUpdateService;
import com.brinoto.stubs.WatchStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** The watch link's jobs, through MyBluetoothConnectManager as the app joins it, with the watch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyBluetoothConnectManagerTest {

    /**
     * The watch's address; its hex form F00102A0B0C1 is what the MAC packet stores and what the
     * server receives.
     */
    public static final String ADDRESS = "F0:01:02:A0:B0:C1";
    /** The watch counts seconds in local time; the tests run in a zone without daylight time. */
    static final long OFFSET = 8 * 3600;

    Application app;
    WatchStub watch;
    MyBluetoothConnectManager manager;
    TimeZone zone;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        // Set so that OFFSET matches the zone the app converts with; tearDown restores the old
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        app = RuntimeEnvironment.getApplication();
        // The device list is static and survives from test to test, so it is cleared before this
        // watch advertises.
        MyBluetoothManager.getBluetoothDevicelist().clear();
        watch = new WatchStub(ADDRESS);
        watch.advertise();
        assertTrue(MyBluetoothManager.startScan());
        manager = new MyBluetoothConnectManager(app, MyBluetoothManager.getBluetoothAdapter());
    }

    @After
    public void tearDown() {
        manager.close();
        TimeZone.setDefault(zone);
    }

    void connect() {
        assertTrue(manager.connect(ADDRESS));
        watch.acceptConnection();
        assertTrue(MyBluetoothConnectManager.isConnected());
    }

    Intent broadcast(String action) {
        return broadcast(app, action);
    }

    /** The newest broadcast of the action that the app sent, or null. */
    public static Intent broadcast(Application app, String action) {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        // Walks from the end, so the newest matching broadcast is returned when an action was sent
        // more than once.
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (action.equals(intents.get(i).getAction())) {
                return intents.get(i);
            }
        }
        return null;
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("jyou_watch", 0);
    }

    /** The rows of a table as "date=value", waiting a little for rows that a thread saves. */
    List<String> rows(String table, String column, int expected) throws InterruptedException {
        List<String> rows = new ArrayList<String>();
        // Up to 50 tries 100 ms apart, about five seconds; each try reopens the database to see
        // rows written since the last one.
        for (int tries = 0; tries < 50; tries++) {
            rows.clear();
            SQLiteDatabase db = new DBHelper(app).getReadableDatabase();
            // ORDER BY _id gives insertion order; a replaced step row gets a new _id and moves to
            // the end.
            Cursor cursor = db.rawQuery("SELECT date, " + column + " FROM " + table + " ORDER BY _id", null);
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + "=" + cursor.getString(1));
            }
            cursor.close();
            db.close();
            if (rows.size() >= expected) {
                break;
            }
            Thread.sleep(100);
        }
        return rows;
    }

    /** A timestamp packet: type, the watch's local seconds big-endian, then the given bytes. */
    public static int[] packet(int type, long utcSeconds, int... rest) {
        // Example: packet(0xFE, 1704067200, 0, 0, 1, 2) adds 28800 to get 1704096000, which is
        // 0x65927100, and returns {0xFE, 0x65, 0x92, 0x71, 0x00, 0, 0, 1, 2}.
        long local = utcSeconds + OFFSET;
        int[] bytes = new int[5 + rest.length];
        bytes[0] = type;
        bytes[1] = (int) (local >> 24) & 0xFF;
        bytes[2] = (int) (local >> 16) & 0xFF;
        bytes[3] = (int) (local >> 8) & 0xFF;
        bytes[4] = (int) local & 0xFF;
        System.arraycopy(rest, 0, bytes, 5, rest.length);
        return bytes;
    }

    @Test
    public void connectFindsTheScannedWatchAndReportsTheLink() {
        // An address the scan never saw is refused and opens no GATT client on the watch.
        assertFalse(manager.connect("00:11:22:33:44:55"));
        assertEquals(0, watch.clientCount());

        connect();
        assertNotNull(broadcast("com.brinoto.jyou.ACTION_STATE_CONNECTED"));
        assertEquals(ADDRESS, manager.getCurrentDeviceMac());

        // A disconnect from the watch side clears the link state and is broadcast.
        watch.disconnect();
        assertFalse(MyBluetoothConnectManager.isConnected());
        assertNotNull(broadcast("com.brinoto.jyou.ACTION_STATE_DISCONNECTED"));
    }

    @Test
    public void aFailedDiscoveryOrFiveRefusedDescriptorWritesFailTheLink() {
        // a discovery that failed, so the watch's service is missing
        assertTrue(manager.connect(ADDRESS));
        // Calling the GATT callback with GATT_FAILURE acts as a failed service discovery on the
        // pending link.
        shadowOf(watch.gatt()).getGattCallback().onServicesDiscovered(watch.gatt(), BluetoothGatt.GATT_FAILURE);
        assertNotNull(broadcast("com.brinoto.jyou.ACTION_CONNECTE_FAILED"));
        assertFalse(MyBluetoothConnectManager.isConnected());

        // Four refused descriptor writes still end in a working link; a fifth refusal fails the
        // link, closes the GATT handle and refuses later writes.
        watch.refuseDescriptorWrites(4);
        connect();

        watch.refuseDescriptorWrites(5);
        assertTrue(manager.connect(ADDRESS));
        watch.acceptConnection();
        assertFalse(MyBluetoothConnectManager.isConnected());
        assertTrue(shadowOf(watch.gatt()).isClosed());
        assertFalse(manager.writeCharacteristicByte(new byte[] {1}));
    }

    @Test
    public void tryConnectReconnectsTheLastWatchAndCloseEndsIt() {
        connect();
        assertTrue(manager.tryConnect(ADDRESS));
        // tryConnect opens a new GATT client to the watch, so the watch's client count reaches
        // two.
        assertEquals(2, watch.clientCount());
        watch.acceptConnection();
        assertTrue(MyBluetoothConnectManager.isConnected());

        manager.close();
        // close shuts the GATT handle and clears the shared connected flag.
        assertTrue(shadowOf(watch.gatt()).isClosed());
        assertFalse(MyBluetoothConnectManager.isConnected());
    }

    @Test
    public void writesGoToTheWriteCharacteristicOnceServicesAreFound() {
        // Before any link exists, the write fails.
        assertFalse(manager.writeCharacteristicByte(new byte[] {1, 2}));
        connect();
        assertTrue(manager.writeCharacteristicByte(new byte[] {(byte) 0xBE, 1, 2}));
        assertArrayEquals(new byte[] {(byte) 0xBE, 1, 2}, watch.lastWritten());
        // the first write's callback gave the permit back, so the next one is not held up
        long start = System.currentTimeMillis();
        assertTrue(manager.writeCharacteristicByte(new byte[] {3}));
        // Finishing in under 900 ms shows that the second write did not wait for a permit.
        assertTrue(System.currentTimeMillis() - start < 900);
        assertArrayEquals(new byte[] {3}, watch.lastWritten());

        // the stack refuses the write five times: nothing reached the watch
        shadowOf(watch.gatt()).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        assertFalse(manager.writeCharacteristicByte(new byte[] {4}));
        // an unanswered write holds back the next one until a new link
        shadowOf(watch.gatt()).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        watch.answerWrites(false);
        assertTrue(manager.writeCharacteristicByte(new byte[] {5}));
        // With write 5 unanswered, the permit is still out, so write 6 fails and never reaches the
        // watch.
        assertFalse(manager.writeCharacteristicByte(new byte[] {6}));
        assertArrayEquals(new byte[] {5}, watch.lastWritten());
        connect();
        assertTrue(manager.writeCharacteristicByte(new byte[] {7}));
    }

    @Test
    public void enableNotificationWritesTheEnableValue() {
        connect();
        manager.enableNotification();
        // The watch records that the descriptor received the enable value.
        assertTrue(watch.notificationsEnabled());
    }

    @Test
    public void stepRecordsUpdateTodayAndFillTheStepsTable() throws Exception {
        connect();
        long now = System.currentTimeMillis() / 1000;
        // 0x09 0x29 is 2345 steps stamped with the current time, so today's count in preferences
        // and the broadcast both take it.
        watch.send(packet(0xF9, now, 0, 0, 0x09, 0x29));
        assertEquals(2345, prefs().getInt("current_step", 0));
        assertEquals(2345, broadcast("com.brinoto.jyou.ACTION_UPDATE_STEP_DATA").getIntExtra("data_value", 0));

        shadowOf(app).clearBroadcastIntents();
        long yesterday = now - 86400;
        // Yesterday's 0x012C (300) is replaced by 0x012D (301) for the same date; neither changes
        // today's count or sends a step broadcast.
        watch.send(packet(0xF9, yesterday, 0, 0, 0x01, 0x2C));
        watch.send(packet(0xF9, yesterday, 0, 0, 0x01, 0x2D));
        // A zero count an hour earlier adds no row and does not overwrite 301, as the two-row
        // result below shows.
        watch.send(packet(0xF9, yesterday - 3600, 0, 0, 0, 0));
        assertEquals(2345, prefs().getInt("current_step", 0));
        assertNull(broadcast("com.brinoto.jyou.ACTION_UPDATE_STEP_DATA"));

        List<String> rows = rows(DBHelper.TABLE_STEP, "step", 2);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).endsWith("=2345"));
        assertTrue(rows.get(1), rows.get(1).endsWith("=301"));
    }

    @Test
    public void sleepAndHeartRecordsAreSaved() throws Exception {
        connect();
        // 2024-01-01 08:00:00 in the watch's zone
        long time = 1704067200L;
        // 0x01 0x02 is a sleep value of 258.
        watch.send(packet(0xFE, time, 0, 0, 0x01, 0x02));
        // The watch's local seconds, 1704096000, come back as 08:00:00 in Asia/Shanghai, so the
        // stored text matches the watch's own clock.
        assertEquals(List.of("2024-01-01 08:00:00=258"), rows(DBHelper.TABLE_SLEEP, "sleep", 1));

        int[] values = {60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71};
        // In each heart packet the two bytes after the time are 0 and 5 for the first two packets
        // and 0 and 6 for the third, followed by the twelve readings.
        watch.send(join(packet(0xEA, time, 0, 5), values));
        watch.send(join(packet(0xEA, time + 60, 0, 5), values));
        watch.send(join(packet(0xEA, time + 120, 0, 6), values));
        // The 0xE9 packet makes the pending readings be saved; a second one right after adds no
        // row.
        watch.send(0xE9);
        watch.send(0xE9);

        String twelve = "60-61-62-63-64-65-66-67-68-69-70-71";
        List<String> rows = rows(DBHelper.TABLE_HEART, "record", 2);
        // The two packets that share 5 become one row of 24 readings, dated with the later
        // packet's 08:01; the packet with 6 becomes its own row at 08:02. containsAll does not
        // require the background saves to arrive in any order.
        assertTrue(rows.containsAll(List.of("2024-01-01 08:01:00=" + twelve + "-" + twelve,
                "2024-01-01 08:02:00=" + twelve)));
        assertEquals(2, rows.size());
    }

    @Test
    public void recordTimesTakeDaylightTimeOnlyWhereItHolds() throws Exception {
        // New York replaces setUp's zone before connecting; packet still adds the fixed eight
        // hours, which the times below subtract first.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        connect();
        // 2024-01-01 and 2024-07-01 08:00:00 as the watch counts them, in local time
        watch.send(packet(0xFE, 1704096000L - OFFSET, 0, 0, 0, 1));
        watch.send(packet(0xFE, 1719820800L - OFFSET, 0, 0, 0, 2));
        // Both come out at 08:00 even though New York is five hours behind UTC in January and four
        // in July, so each record was converted with the offset in force at its own time.
        assertEquals(List.of("2024-01-01 08:00:00=1", "2024-07-01 08:00:00=2"), rows(DBHelper.TABLE_SLEEP, "sleep", 2));
    }

    static int[] join(int[] head, int[] tail) {
        int[] all = new int[head.length + tail.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }

    @Test
    public void watchInfoLandsInPrefsAndStartsTheFirmwareCheck() {
        connect();
        // 0x25 sets bits 0, 2 and 5, and of the six flag assertions that follow exactly the first,
        // third and sixth expect true; byte 2 of 0 gives the heart setting, byte 4 is the version,
        // byte 6 the model code and byte 8 the info value.
        watch.send(0xF6, 0x25, 0, 0, 3, 0, 3, 0, 9);
        assertTrue(prefs().getBoolean("save_de_have_wechat", false));
        assertFalse(prefs().getBoolean("show_english_unit_switch_setting", true));
        assertTrue(prefs().getBoolean("show_weather_setting", false));
        assertFalse(prefs().getBoolean("show_12hour_switch", true));
        assertFalse(prefs().getBoolean("show_anti_lost", true));
        assertTrue(prefs().getBoolean("show_blood_pressure", false));
        assertTrue(prefs().getBoolean("save_de_have_heart", false));
        assertEquals("JYou-W-X3", prefs().getString("save_de_model", null));
        assertEquals(3, prefs().getInt("save_de_version", 0));
        assertEquals(9, prefs().getInt("save_de_info", 0));
        // The info packet also triggers a weather request and starts FirmwareUpdateService.
        assertNotNull(broadcast("com.brinoto.jyou.action.ACTION_REQUEST_WEATHER"));
        assertNotNull(broadcast("com.brinoto.jyou.ACTION_UPDATE_WATCH_INFO"));
        assertEquals(FirmwareUpdateService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // heart flag 2 keeps the stored setting; an unknown model clears it
        watch.send(0xF6, 0, 2, 0, 4, 0, 8, 0, 0);
        assertTrue(prefs().getBoolean("save_de_have_heart", false));
        assertEquals("", prefs().getString("save_de_model", null));
        // Heart flag 1 turns the stored setting off, and model code 62 is stored as t1sport.
        watch.send(0xF6, 0, 1, 0, 4, 0, 62, 0, 0);
        assertFalse(prefs().getBoolean("save_de_have_heart", true));
        assertEquals("t1sport", prefs().getString("save_de_model", null));
    }

    @Test
    public void liveReadingsAreDecoded() {
        connect();
        // These single-value packets carry their value in byte 8: 150 is stored as heart_remind
        // and broadcast.
        watch.send(0xFD, 0, 0, 0, 0, 0, 0, 0, 150);
        assertEquals(150, prefs().getInt("heart_remind", 0));
        assertNotNull(broadcast("com.brinoto.jyou.ACTION_UPDATE_MAX_HEART"));

        watch.send(0xFC, 0, 0, 0, 0, 0, 0, 0, 72);
        assertEquals(72, broadcast("com.brinoto.jyou.ACTION_UPDATE_CURRENT_HEART").getIntExtra("extra_current_heart", 0));

        // Byte 8 of 0xF3 selects the action: 1 only finds the phone, and 2 takes a picture.
        watch.send(0xF3, 0, 0, 0, 0, 0, 0, 0, 1);
        assertNotNull(broadcast("com.brinoto.jyou.ACTION_FIND_PHONE"));
        assertNull(broadcast("com.brinoto.jyou.ACTION_TACKPICTURE"));
        watch.send(0xF3, 0, 0, 0, 0, 0, 0, 0, 2);
        assertNotNull(broadcast("com.brinoto.jyou.ACTION_TACKPICTURE"));

        // History counts: 0xF2 reads bytes 7 and 8 big-endian, so 0x0102 is 258; 0xED here uses
        // only byte 8.
        watch.send(0xF2, 0, 0, 0, 0, 0, 0, 0x01, 0x02);
        assertEquals(258, broadcast("com.brinoto.jyou.ACTION_READ_HISTORY_STEP").getIntExtra("count", 0));
        watch.send(0xED, 0, 0, 0, 0, 0, 0, 0, 7);
        assertEquals(7, broadcast("com.brinoto.jyou.ACTION_READ_HISTORY_SLEEP").getIntExtra("count", 0));

        // The six MAC bytes are stored both as a long and as twelve upper-case hex digits.
        watch.send(0xEC, 0xF0, 0x01, 0x02, 0xA0, 0xB0, 0xC1);
        assertEquals(0xF00102A0B0C1L, prefs().getLong("wechat_watch_mac", 0));
        assertEquals("F00102A0B0C1", prefs().getString("wechat_watch_mac_hex", null));
        assertNotNull(broadcast("com.sunwaylife.jyou.ACTION_RECEIVE_MAC"));

        // The five bytes after 0xE8 map in order to heart rate, high and low pressure, oxygen and
        // fatigue.
        watch.send(0xE8, 80, 120, 79, 98, 30);
        Intent pressure = broadcast("com.brinoto.jyou.ACTION_UPDATE_BLOOD_PRESSURE");
        assertEquals(80, pressure.getIntExtra("heart_rate", 0));
        assertEquals(120, pressure.getIntExtra("blood_pressure_high", 0));
        assertEquals(79, pressure.getIntExtra("blood_pressure_low", 0));
        assertEquals(98, pressure.getIntExtra("blood_oxygen", 0));
        assertEquals(30, pressure.getIntExtra("fatigue", 0));
    }

    @Test
    public void batteryLevelsBecomeFiveBars() {
        connect();
        // Pairs of level and expected bars. From 1 to 100 they fit level/20 rounded up (55/20 =
        // 2.75 gives 3, 81/20 = 4.05 gives 5); 0 stays 0, and 120 is stored unchanged.
        int[][] levels = {{0, 0}, {1, 1}, {20, 1}, {21, 2}, {55, 3}, {80, 4}, {81, 5}, {100, 5}, {120, 120}};
        for (int[] level : levels) {
            watch.send(0xF7, 0, 0, 0, 0, 0, 0, 0, level[0]);
            assertEquals("level " + level[0], level[1], prefs().getInt("watch_power", -1));
        }
        assertNotNull(broadcast("com.brinoto.jyou.ACTION_WATCH_POEWR_CHANGE"));
    }

    @Test
    public void alarmHour25SwitchesTheAlarmOffAndKeepsItsTime() {
        connect();
        // Alarm 1 at hour 7 (byte 4) and minute 30 (byte 8) switches the alarm on.
        watch.send(0xF5, 0, 0, 0, 7, 0, 0, 0, 30);
        assertTrue(prefs().getBoolean("watch_alarm_switch_1", false));
        assertEquals(7, prefs().getInt("watch_alarm_hour_1", 0));
        assertEquals(30, prefs().getInt("watch_alarm_minute_1", 0));

        watch.send(0xF5, 0, 0, 0, 25, 0, 0, 0, 0);
        assertFalse(prefs().getBoolean("watch_alarm_switch_1", true));
        assertEquals(7, prefs().getInt("watch_alarm_hour_1", 0));
        assertEquals(30, prefs().getInt("watch_alarm_minute_1", 0));
        assertNotNull(broadcast("com.brinoto.jyou.ACTION_UPDATE_ALARM"));
    }
}
