/*
 * Each DoPost call builds the form body, writes it, reads the reply and posts one Message back.
 * The Handler receives it on its own looper's thread, so the caller's reply code runs there rather
 * than on the worker. A status outside 200 to 299 also leaves what=2, as does any Exception.
 */
package com.calrerix.logviewvt;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

// POSTs form values to a page of the tracking server on a background thread and hands the reply
// to the caller's handler: what=1 with the text, what=2 when the server can't be reached.
public class MyHttpPost {

    private final String url;

    public MyHttpPost(String url) {
        this.url = url;
    }

    public void DoPost(final List<NameValuePair> values, final Handler handler) {
        new Thread(new Runnable() {
            public void run() {
                // Obtained before the try so that every path ends in the single sendMessage below,
                // including a caught exception or a non-2xx status.
                Message msg = handler.obtainMessage(2);
                try {
                    StringBuilder form = new StringBuilder();
                    for (NameValuePair pair : values) {
                        if (form.length() > 0) form.append('&');
                        // Names and values are encoded as UTF-8 with spaces as '+', and a null
                        // value becomes empty. For example, pairs (user, "a b") and (pwd, null)
                        // give user=a+b&pwd=.
                        form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
                    }
                    byte[] body = form.toString().getBytes("UTF-8");

                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body);
                    }
                    int code = conn.getResponseCode();
                    if (code >= 200 && code < 300) {
                        ByteArrayOutputStream reply = new ByteArrayOutputStream();
                        try (InputStream in = conn.getInputStream()) {
                            byte[] buf = new byte[8192];
                            // read returns -1 at the end of the stream, which ends the loop. The
                            // bytes are decoded as UTF-8 once, after the last chunk, so a
                            // character split across two chunks stays whole.
                            for (int n; (n = in.read(buf)) > 0; ) reply.write(buf, 0, n);
                        }
                        msg = handler.obtainMessage(1, reply.toString("UTF-8"));
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    // the server can't be reached: the message stays what=2
                }
                handler.sendMessage(msg);
            }
        }).start();
    }
}
