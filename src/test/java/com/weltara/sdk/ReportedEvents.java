/*
 * Reads the event log file named by the MUFSDK_EVENT_LOG environment variable, where each reported
 * event is one tab-separated line. Tests call mark before acting and then pass that byte offset to
 * since, find or await, so only lines written afterwards are seen.
 */
package com.weltara.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the events that the native MufSDK stand-in appended to its file after a mark.
 */
public final class ReportedEvents {

    /**
     * Resolved once, at class load. If the variable is unset, new File receives null and throws,
     * so the class fails to load.
     */
    private static final File LOG = new File(System.getenv("MUFSDK_EVENT_LOG"));

    public static long mark() {
        return LOG.length();
    }

    /** "method\tname\tjson" lines appended since the mark. */
    public static String[] since(long mark) throws Exception {
        // When nothing was appended, or the file shrank, the result is an empty array.
        if (LOG.length() <= mark) {
            return new String[0];
        }
        byte[] all = Files.readAllBytes(LOG.toPath());
        return new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8).split("\n");
    }

    /** The JSON of the first event of that method and name, holding the text, since the mark. */
    public static JSONObject find(long mark, String method, String name, String text) throws Exception {
        for (String line : since(mark)) {
            // A limit of 3 keeps any tabs inside the JSON in the third piece.
            String[] parts = line.split("\t", 3);
            if (parts[0].equals(method) && parts[1].equals(name) && parts[2].contains(text)) {
                return new JSONObject(parts[2]);
            }
        }
        return null;
    }

    /**
     * Idles the main looper, as the app's UI thread would, until find answers; null after 15
     * seconds.
     */
    public static JSONObject await(long mark, String method, String name, String text) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        do {
            // Idling runs the tasks the SDK posted to the main looper; one of them may be what
            // writes the event.
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject event = find(mark, method, name, text);
            if (event != null) {
                return event;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }
}
