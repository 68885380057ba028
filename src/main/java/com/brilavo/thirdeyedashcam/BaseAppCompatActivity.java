package com.brilavo.thirdeyedashcam;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.brilavo.thirdeyedashcam.log.LogEvent;

public class BaseAppCompatActivity extends AppCompatActivity {

    private static String TAG = BaseAppCompatActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each onCreate installs a handler for this screen in place of the last screen's; the
        // handler that was there before any screen's is kept and still called after the crash
        // screen is started.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this,Thread.getDefaultUncaughtExceptionHandler()));
    }
    /**
     * Queues an INFO entry in the application log. Any failure is swallowed, including the cast
     * when the Application is not a MainApplication.
     */
    protected void writeDebugMessage(String tag, String message) {
        try {
            LogEvent logEvent = new LogEvent();
            logEvent.setLogTag(tag);
            logEvent.setMode(Log.INFO);
            logEvent.setDescription(message);
            logEvent.setException(null);

            MainApplication mainApplication = (MainApplication) getApplication();
            if (mainApplication != null) {
                mainApplication.addLogEvent(logEvent);
            }
        } catch (Exception e) {

        }
    }
    /**
     * Same as writeDebugMessage, but at ERROR level, with the exception attached and "Exception: "
     * put before the message.
     */
    protected void writeErrorMessage(String tag, Exception ex,String message) {
        try {

            LogEvent logEvent = new LogEvent();
            logEvent.setLogTag(tag);
            logEvent.setMode(Log.ERROR);  // Error exception
            logEvent.setDescription("Exception: " + message);
            logEvent.setException(ex);

            MainApplication mainApplication = (MainApplication) getApplication();
            if (mainApplication != null) {
                mainApplication.addLogEvent(logEvent);
            }

       } catch (Exception e) {

        }
    }
}
