package com.brilavo.thirdeyedashcam.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavo.thirdeyedashcam.R;
import com.brilavo.thirdeyedashcam.files.RecordingListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Produces log entries by opening the recordings screen, including one error from playing a row
 * that does not exist. It then checks that the log screen lists those entries in order, with their
 * index, numeric date, tag and text, colours rows by position and level, shows a toast on click,
 * and clears through its button.
 */
@RunWith(RobolectricTestRunner.class)
public class LogEventActivityTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The cast requires each row's background to be a plain colour drawable.
     */
    private static int background(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void logScreenListsTheScreensEntriesAndClears() {
        RecordingListActivity screen = Robolectric.setupActivity(RecordingListActivity.class);
        // Playing a row that is not there logs the failure at ERROR level.
        screen.playVideoWithIntent(7);

        LogEventActivity activity = Robolectric.setupActivity(LogEventActivity.class);
        ListView list = activity.findViewById(R.id.list);
        int count = list.getAdapter().getCount();
        // The recordings screen's lifecycle logs several entries, and the failed play adds one
        // more.
        assertTrue(count > 3);

        View first = list.getAdapter().getView(0, null, list);
        assertEquals("0", text(first, R.id.tvLogIndex));
        assertTrue(text(first, R.id.tvLogDate).matches("\\d+"));
        assertEquals("RecordingListActivity", text(first, R.id.tvLogTag));
        assertEquals("onCreate()", text(first, R.id.tvLogDescription));
        // Row 0 is white and row 1 is light grey.
        assertEquals(Color.WHITE, background(first));
        assertEquals(Color.parseColor("lightgrey"), background(list.getAdapter().getView(1, null, list)));

        // The error is the last entry; its text continues the exception message on a new line, and
        // its yellow background replaces the position colour.
        View error = list.getAdapter().getView(count - 1, null, list);
        String description = text(error, R.id.tvLogDescription);
        assertTrue(description, description.startsWith("Exception: playVideoWithIntent: "));
        assertTrue(description, description.contains("\nIndex 7 out of bounds"));
        assertEquals(Color.YELLOW, background(error));

        // The toast shows the position argument, 2, not the row of the view that was passed in.
        list.performItemClick(first, 2, 0);
        assertEquals("Position:2", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.fabClearLog).performClick();
        // The clear only shows once posted work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
    }
}
