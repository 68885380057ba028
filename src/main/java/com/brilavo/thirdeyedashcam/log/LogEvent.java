/*
 * Holds one application log entry: a priority mode, tag, description, optional exception and a
 * creation time in milliseconds. init resets it to empty values, and the log list adaptor shows
 * each entry as one row.
 */
package com.brilavo.thirdeyedashcam.log;

import android.util.Log;

public class LogEvent {
    public static final String TAG = LogEvent.class.getSimpleName();
    /**
     * Uses android.util.Log priority constants; the list adaptor stripes INFO rows and paints
     * ERROR rows yellow.
     */
    private int mMode = Log.INFO;
    private String mLogTag;

    private String mDescription;
    private Exception mException;
    private long mTimeMilliseconds;

    public LogEvent() {
        // init() sets tag and description to "", clears the exception and stamps the time.
        init();
    }

    public void init(){
        mLogTag = "";
        mDescription = "";
        mException = null;
        mTimeMilliseconds = System.currentTimeMillis();
    }

    public void setMode(int value) {
        mMode = value;
    }
    public int getMode() {
        return mMode;
    }

    public void setLogTag(String value) {
        mLogTag = value;
    }
    public String getLogTag() {
        return mLogTag;
    }

    public void setDescription(String value) {
        mDescription = value;
    }
    public String getDescription() {
        return mDescription;
    }

    public void setException(Exception value) {
        mException = value;
    }
    public Exception getException() {
        return mException;
    }

    public String toString(){
        return getDescription();
    }

    /**
     * Returns the stamp as plain decimal milliseconds, not a calendar date; a stamp of 1500 gives
     * "1500".
     */
    public String getDateString(){
        String dateAndTimeString = "";
        try {
            dateAndTimeString = String.format("%d", mTimeMilliseconds);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

        return dateAndTimeString;
    }

}
