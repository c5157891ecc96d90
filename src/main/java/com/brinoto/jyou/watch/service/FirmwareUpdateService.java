/*
 * Checks for newer watch firmware each time the service is started. A worker thread reads the
 * stored model, fetches that model's firmware JSON through HttpManager, compares its version with
 * the stored version, and broadcasts the version when it is newer; then it stops the service.
 * Binding is not supported.
 */
package com.brinoto.jyou.watch.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.brinoto.jyou.watch.Constants;
import com.brinoto.jyou.watch.utils.Log;
import com.brinoto.jyou.watch.utils.PreferenceManager;
import com.brinoto.weather.HttpManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the app's server for the newest firmware of the watch's model and announces it when it is
 * newer than the watch's version.
 */
public class FirmwareUpdateService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The HTTP call blocks, and Android forbids network access on the main thread, so the
        // check runs on its own thread.
        new Thread() {
            @Override
            public void run() {
                checkFirmware();
                // Stops the service only if this was the latest start, so an older thread that
                // finishes early does not end a newer check.
                stopSelf(startId);
            }
        }.start();
        return START_NOT_STICKY;
    }

    private void checkFirmware() {
        String model = PreferenceManager.getString("save_de_model", "");
        if (TextUtils.isEmpty(model)) {
            return;
        }
        String json = HttpManager.getRequest(Constants.SERVER_URL + "/firmware?model=" + Uri.encode(model));
        if (json == null) {
            return;
        }
        try {
            JSONObject firmware = new JSONObject(json);
            if (firmware.has("version")) {
                int version = firmware.getInt("version");
                Log.d("---> Firmware of " + model + " on the server :" + version);
                // The comparison is strictly greater: with the watch at 3 and the server at 7 the
                // broadcast carries 7; with both at 7 nothing is sent.
                if (version > PreferenceManager.getInt("save_de_version", 0)) {
                    Intent update = new Intent("com.brinoto.jyou.ACTION_FIRMWARE_UPDATE");
                    update.putExtra("firmware_version", version);
                    sendBroadcast(update);
                }
            }
        } catch (JSONException e) {
            Log.e(e.getMessage());
        }
    }
}
