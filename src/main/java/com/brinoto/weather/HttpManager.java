/*
 * Makes blocking HTTP GETs for the app and turns every failure into null, so callers need only a
 * null check.
 */
package com.brinoto.weather;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpManager {

    /**
     * GETs the URL and returns the body as UTF-8 text, or null when the request fails. When the
     * system property http.server (scheme, host and port) is set, the request goes there instead,
     * with the URL's path and query.
     */
    public static String getRequest(String url) {
        HttpURLConnection connection = null;
        try {
            URL target = new URL(url);
            String server = System.getProperty("http.server");
            if (server != null && server.length() > 0) {
                target = new URL(server + target.getFile());
            }
            connection = (HttpURLConnection) target.openConnection();
            // Ten-second limits for connecting and for reading; a timeout throws and the method
            // returns null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200, including other 2xx codes, returns null without reading
            // the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            // Malformed URLs, refused connections, timeouts and I/O errors all end here and return
            // null.
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
