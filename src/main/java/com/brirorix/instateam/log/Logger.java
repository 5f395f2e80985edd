package com.brirorix.instateam.log;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * The app's one logger. Every call goes to android.util.Log under the caller's tag; the message
 * carries the app version tag when one is set (MainApplication, LauncherActivity and HomeActivity
 * set it).
 */
public class Logger {

    /** App version tag, put in front of every message. */
    public static String tag;

    private static String text(String msg) {
        String value = String.valueOf(msg);
        return tag == null ? value : "[" + tag + "] " + value;
    }

    private static String name(String logTag) {
        return logTag == null ? "Logger" : logTag;
    }

    public static void logMessage(String logTag, String msg) {
        Log.d(name(logTag), text(msg));
    }

    public static void logLine(String logTag, String msg) {
        Log.d(name(logTag), text(msg));
    }

    public static void d(String logTag, String msg) {
        Log.d(name(logTag), text(msg));
    }

    public static void debug(String logTag, String msg) {
        Log.d(name(logTag), text(msg));
    }

    public static void logDebug(String logTag, String msg) {
        Log.d(name(logTag), text(msg));
    }

    public static void trace(String logTag, String msg) {
        Log.v(name(logTag), text(msg));
    }

    /** Marks a step of a long-running screen (lifecycle and loading steps). */
    public static void logBusy(String logTag, String msg) {
        Log.v(name(logTag), text(msg));
    }

    public static void info(String logTag, String msg) {
        Log.i(name(logTag), text(msg));
    }

    /** A message worth keeping: a failure the caller handled. */
    public static void recordMessage(String logTag, String msg) {
        Log.w(name(logTag), text(msg));
    }

    public static void recordThrowable(String logTag, String msg, Throwable throwable) {
        Log.e(name(logTag), text(msg), throwable);
    }

    public static void logError(String logTag, String msg) {
        Log.e(name(logTag), text(msg));
    }

    public static void error(String logTag, String msg) {
        Log.e(name(logTag), text(msg));
    }

    /** Logs an intent's action, data, flags and every extra. */
    public static void dumpIntent(String logTag, Intent intent) {
        if (intent == null) {
            Log.d(name(logTag), text("intent: null"));
            return;
        }
        Log.d(name(logTag), text("intent: action = " + intent.getAction() + ", data = " + intent.getData()
                + ", flags = 0x" + Integer.toHexString(intent.getFlags())));
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        for (String key : extras.keySet()) {
            Log.d(name(logTag), text("extra: " + key + " = " + extras.get(key)));
        }
    }
}
