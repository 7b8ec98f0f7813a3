/*
 * Sends a form-encoded POST and returns the reply as text, so callers branch on a single String:
 * the body on a 2xx status, null on any other status, and "Disconnet" when an IOException occurs
 * during connect, write or read. The parameters are URL-encoded in the map's iteration order and
 * written as the body before the status is read. Once opened, the connection is disconnected in
 * the finally block on each of these paths. Method lists only POST.
 */
package com.rensara.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class EGHttpUtil {

    public enum Method {
        POST
    }

    /**
     * Posts params as a form. Returns the body, "Disconnet" when the server cannot be reached, and
     * null when it answers with an error status.
     */
    public static String doPost(String url, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // The separator goes only between pairs, so {a=1, b=2} becomes "a=1&b=2" with no
                // trailing '&'.
                if (form.length() > 0) {
                    form.append('&');
                }
                // A null value is sent as an empty field, "key=", rather than the text "null".
                String value = entry.getValue() == null ? "" : entry.getValue();
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
            byte[] body = form.toString().getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Each timeout is 10 s; expiry throws a SocketTimeoutException, an IOException, which
            // ends as "Disconnet".
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // Integer division keeps only the status class: 200 or 204 give 2 and go on to read
            // the body, while 404 gives 4 and returns null without reading it.
            if (connection.getResponseCode() / 100 != 2) {
                EGUtil.log("EGHttpUtil", url + " status " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until -1 in 4 KB chunks, so the whole body is collected whatever
            // Content-Length says.
            for (int n; (n = in.read(buffer)) != -1; ) {
                result.write(buffer, 0, n);
            }
            in.close();
            return result.toString("UTF-8");
        } catch (IOException e) {
            EGUtil.log("EGHttpUtil", url + " " + e);
            return "Disconnet";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
