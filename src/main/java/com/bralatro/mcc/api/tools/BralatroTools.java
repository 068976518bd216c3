/*
 * Wraps android.util.Log with one method per level, splits long text so none of it is cut off, and
 * formats epoch times as UTC text.
 */
package com.bralatro.mcc.api.tools;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Logging for the SDK over android.util.Log, and time formatting.
 */
public final class BralatroTools {
    /** android.util.Log cuts a message at about 4000 characters. */
    private static final int LOG_LINE_LENGTH = 4000;

    private BralatroTools() {}

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logException(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }

    /** Logs text longer than one log line as several lines. */
    public static void logLonger(String tag, String message) {
        // A 9000-character message logs as characters 0-4000, 4000-8000 and 8000-9000; an empty
        // one logs nothing.
        for (int start = 0; start < message.length(); start += LOG_LINE_LENGTH) {
            Log.d(tag, message.substring(start, Math.min(message.length(), start + LOG_LINE_LENGTH)));
        }
    }

    /** Formats UTC milliseconds as an ISO 8601 timestamp. */
    public static String utcToTimestamp(long millis) {
        // A new format per call, as SimpleDateFormat is not thread-safe. An input of 0 gives
        // 1970-01-01T00:00:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
