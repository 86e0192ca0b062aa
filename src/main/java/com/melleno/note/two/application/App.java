/*
 * Starts the crash reporting library once per process, before any activity is created.
 */
package com.melleno.note.two.application;

import android.app.Application;

import com.tencent.bugly.crashreport.CrashReport;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }
}
