package com.tencent.bugly.crashreport;

import android.content.Context;

/**
 * Stand-in for the crash-report client. The real client contacts outside servers, starts
 * threads and exits the JVM on background exceptions; this one keeps the call and does nothing.
 */
public class CrashReport {

    /** Accepts the app's init call and does nothing: no threads, no handler, no network. */
    public static void initCrashReport(Context context, String appId, boolean debug) {
    }
}
