/*
 * Drains the persistent DataQueue by posting every queued event in one HTTP request to the URL in
 * Config. sendDataToServer snapshots the queue, post sends the snapshot, and only on success is
 * the same number of events removed from the head; on any failure the queue is left untouched for
 * a later call.
 */
package com.obdenix.dc;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Posts the queued events to the server at Config's URL, one JSON object a line.
 */
public class DataSender {

    public static void sendDataToServer(Context context) {
        DataQueue queue = DataQueue.getInstance(context);
        List<String> events = queue.peekAll();
        // The snapshot is removed by count rather than by content: push only appends at the tail,
        // so events queued during the post stay behind the sent ones and are kept. An empty queue
        // makes no request.
        if (!events.isEmpty() && post(events)) {
            queue.remove(events.size());
        }
    }

    private static boolean post(List<String> events) {
        StringBuilder body = new StringBuilder();
        for (String event : events) {
            body.append(event).append('\n');
        }
        try {
            // A URL that cannot be parsed throws MalformedURLException, an IOException, so it ends
            // in the catch below and keeps the events like any network error.
            HttpURLConnection conn = (HttpURLConnection) new URL(Config.getURL()).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Connecting and reading each give up after 10 seconds.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int status = conn.getResponseCode();
            conn.disconnect();
            // Only 200 counts as delivered; any other status, other 2xx codes included, keeps all
            // events for the next try.
            if (status == HttpURLConnection.HTTP_OK) {
                return true;
            }
            Log.e("DataSender", "server answered " + status + ", " + events.size() + " events kept");
        } catch (IOException ex) {
            Log.e("DataSender", "send failed, " + events.size() + " events kept: " + ex.toString());
        }
        return false;
    }
}
