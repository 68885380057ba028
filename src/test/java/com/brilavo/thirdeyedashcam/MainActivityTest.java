/*
 * Clicks each launcher button and checks which activity class it starts and, for the two list
 * buttons, whether the mode extra is present.
 */
package com.brilavo.thirdeyedashcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brilavo.thirdeyedashcam.files.RecordingListActivity;
import com.brilavo.thirdeyedashcam.log.LogEventActivity;
import com.brilavo.thirdeyedashcam.media.CameraActivity;
import com.brilavo.thirdeyedashcam.media.MediaCodecActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachButtonOpensItsScreen() {
        // The manifest's application class must be the one that Robolectric instantiates.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertOpens(activity, R.id.btnCamera, CameraActivity.class);
        assertOpens(activity, R.id.btnMediaCodec, MediaCodecActivity.class);
        assertOpens(activity, R.id.btnLog, LogEventActivity.class);
        Intent recordings = assertOpens(activity, R.id.btnRecordings, RecordingListActivity.class);
        // The recordings intent carries no mode extra, so the list falls back to its default mode.
        assertTrue(!recordings.hasExtra(Common.PARAMETER_MODE_KEY));
        Intent photos = assertOpens(activity, R.id.btnPhotos, RecordingListActivity.class);
        // The default value 0 would fail this check if the extra were missing.
        assertEquals(Common.MODE_PICTURES_TAKEN, photos.getIntExtra(Common.PARAMETER_MODE_KEY, 0));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each click has to be checked
     * straight after it; the intent is returned so callers can inspect its extras.
     */
    private static Intent assertOpens(MainActivity activity, int buttonId, Class<?> screen) {
        activity.findViewById(buttonId).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
