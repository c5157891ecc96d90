/*
 * Holds the fixed identifiers the app shares: the watch's GATT service and characteristic UUIDs,
 * the descriptor UUID as text, and the server base that request URLs are built on. HttpManager
 * replaces this base's scheme, host and port whenever http.server is set.
 */
package com.brinoto.jyou.watch;

import java.util.UUID;

public class Constants {

    /** The watch's GATT service, the characteristic it notifies on and the one it is written on. */
    public static final UUID SAMPLE128_UUID_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID SAMPLE128_UUID_CHARACTERISTIC_RECIVE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID SAMPLE128_UUID_CHARACTERISTIC_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    /** The standard client characteristic configuration descriptor. */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /** The app's own server. The real host is not known; set the system property http.server. */
    public static final String SERVER_URL = "https://YOUR_SERVER";
}
