/*
 * Keeps pending events in an in-memory list, one JSON text each, and mirrors them to a file in the
 * app's files directory. The constructor loads the file line by line, push appends at the tail,
 * peekAll hands out a copy, remove drops sent events from the head, and flushToFile rewrites the
 * whole file from memory. All list access is synchronized on the instance, so a sender can copy
 * and later remove while other threads keep pushing.
 */
package com.obdenix.dc;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Events waiting to be sent, kept in a file of the app so that they outlive a restart.
 */
public class DataQueue {
    private static final String FILE_NAME = "dc_queue";
    private static DataQueue instance = null;
    private final LinkedList<String> queue = new LinkedList<String>();
    private final File file;

    /**
     * Created lazily on the first call, so the first caller's context fixes the file; contexts
     * passed later are ignored.
     */
    public static synchronized DataQueue getInstance(Context context) {
        if (instance == null) {
            instance = new DataQueue(context);
        }
        return instance;
    }

    /**
     * Package-private, so tests can build separate queues over the same file; each starts with
     * whatever was last flushed there.
     */
    DataQueue(Context context) {
        file = new File(context.getFilesDir(), FILE_NAME);
        if (!file.exists()) {
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            // Every line becomes one event, so an event must not contain a line break or it comes
            // back as two.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                queue.add(line);
            }
            reader.close();
        } catch (IOException ex) {
            Log.e("DataQueue", "读取持久化数据失败:" + ex.toString());
        }
    }

    public synchronized void push(String data) {
        queue.add(data);
    }

    /**
     * @return the events not yet sent, oldest first; they stay queued until remove()
     */
    public synchronized List<String> peekAll() {
        return new ArrayList<String>(queue);
    }

    /**
     * Drops the oldest count events, once they are sent.
     */
    public synchronized void remove(int count) {
        // Removes from the head, matching peekAll's oldest-first order; a count above the queue's
        // size makes removeFirst throw NoSuchElementException.
        for (int i = 0; i < count; i++) {
            queue.removeFirst();
        }
    }

    public synchronized void flushToFile() throws IOException {
        // FileWriter truncates the file first, so afterwards the file holds exactly the current
        // queue; anything pushed since the last flush exists only in memory until then.
        Writer writer = new FileWriter(file);
        try {
            for (String data : queue) {
                writer.write(data + "\n");
            }
        } finally {
            writer.close();
        }
    }
}
