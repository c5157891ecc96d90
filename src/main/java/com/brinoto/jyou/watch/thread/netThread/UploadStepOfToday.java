/*
 * A thread that sends today's stored step count and the watch's hex MAC to the server's step
 * upload endpoint as a GET query, then logs the response body, which is null if the request
 * failed.
 */
package com.brinoto.jyou.watch.thread.netThread;

import com.brinoto.jyou.watch.Constants;
import com.brinoto.jyou.watch.utils.Log;
import com.brinoto.jyou.watch.utils.PreferenceManager;
import com.brinoto.jyou.watch.utils.Utils;
import com.brinoto.weather.HttpManager;

import java.util.Date;

/**
 * Uploads today's step count with the watch's MAC to the app's server.
 */
public class UploadStepOfToday extends Thread {

    @Override
    public void run() {
        int step = PreferenceManager.getInt("current_step", 0);
        String mac = PreferenceManager.getString("wechat_watch_mac_hex", "");
        // The date is today in the default time zone, formatted yyyy-MM-dd.
        String url = Constants.SERVER_URL + "/step/upload?mac=" + mac
                + "&date=" + Utils.formatDateYmd(new Date()) + "&step=" + step;
        Log.d("---> Upload step of today :" + HttpManager.getRequest(url));
    }
}
