/*
 * Builds the launcher screen by tying each of five buttons to an explicit Intent for another
 * activity. Each Intent is built once in onCreate and captured by its listener, so every click on
 * a button starts that same Intent object. The photos button opens the recordings list again and
 * picks picture mode through an extra.
 */
package com.brilavo.thirdeyedashcam;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.brilavo.thirdeyedashcam.files.RecordingListActivity;
import com.brilavo.thirdeyedashcam.log.LogEventActivity;
import com.brilavo.thirdeyedashcam.media.CameraActivity;
import com.brilavo.thirdeyedashcam.media.MediaCodecActivity;

/**
 * Launcher: one button for each screen of the app.
 */
public class MainActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set first, since findViewById below and in openOnClick returns null
        // for ids that are not in the current view hierarchy.
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        openOnClick(R.id.btnCamera, new Intent(this, CameraActivity.class));
        openOnClick(R.id.btnMediaCodec, new Intent(this, MediaCodecActivity.class));
        openOnClick(R.id.btnRecordings, new Intent(this, RecordingListActivity.class));
        // Only the PARAMETER_MODE_KEY extra sets this apart from btnRecordings; the recordings
        // Intent carries no mode extra at all, and MainActivityTest checks both cases.
        openOnClick(R.id.btnPhotos, new Intent(this, RecordingListActivity.class)
                .putExtra(Common.PARAMETER_MODE_KEY, Common.MODE_PICTURES_TAKEN));
        openOnClick(R.id.btnLog, new Intent(this, LogEventActivity.class));
    }

    /**
     * The intent is final because the anonymous listener captures it; a buttonId missing from
     * activity_main gives a NullPointerException here.
     */
    private void openOnClick(int buttonId, final Intent intent) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(intent);
            }
        });
    }
}
