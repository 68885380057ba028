/*
 * Keeps the app-wide in-memory list of LogEvent records for the life of the process. The list is
 * created in onCreate, appended to through addLogEvent by the screens, and emptied when the system
 * reports low memory.
 */
package com.brilavo.thirdeyedashcam;

import android.app.Application;

import com.brilavo.thirdeyedashcam.log.LogEvent;

import java.util.ArrayList;

public class MainApplication extends Application {

    private ArrayList<LogEvent> mApplicationLog;

    public void onCreate()
    {
        super.onCreate();
        mApplicationLog = new ArrayList<LogEvent>();
    }

    public void onTerminate() {
        super.onTerminate();
    }

    public void onLowMemory()
    {
        super.onLowMemory();
        // Logged events are dropped to free memory. Nothing is written out first.
        mApplicationLog.clear();
    }
    /**
     * Returns the live list rather than a copy, so reads are not synchronized with addLogEvent.
     */
    public ArrayList<LogEvent> getApplicationLog() {
        return mApplicationLog;
    }
    public synchronized void addLogEvent(LogEvent logEvent) {
        mApplicationLog.add(logEvent);
    }
}
