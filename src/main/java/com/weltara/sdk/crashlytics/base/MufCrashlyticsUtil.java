/*
 * Turns a Throwable into the text that printStackTrace prints, and stores such text as UTF-8 in
 * named files under the context's cache directory. Writers append and readers take the whole file,
 * so reports pile up in one file until a reader drains it.
 */
package com.weltara.sdk.crashlytics.base;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stack traces as text, and the report files kept in the context's cache folder.
 */
public class MufCrashlyticsUtil {

    public static String getStackTrace(Throwable e) {
        StringWriter writer = new StringWriter();
        // The PrintWriter writes into the StringWriter's buffer, so the returned string holds the
        // message line, every frame and any causes.
        e.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }

    /**
     * Appends info to the file, so reports saved before an upload are all kept.
     */
    public static void writeToCacheFile(Context context, String fileName, String info) throws Exception {
        // The true argument opens the file in append mode, and try-with-resources closes the
        // stream even when write throws.
        try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), fileName), true)) {
            out.write(info.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A missing file gives "". With delete true the file is removed after reading, so a saved
     * report is uploaded once.
     */
    public static String readFromCacheFile(Context context, String fileName, boolean delete) throws Exception {
        File file = new File(context.getCacheDir(), fileName);
        if (!file.exists()) {
            return "";
        }
        String info = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        if (delete) {
            file.delete();
        }
        return info;
    }
}
