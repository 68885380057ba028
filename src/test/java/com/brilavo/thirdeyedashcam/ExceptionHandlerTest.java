/*
 * Tests the crash handler that the app's activities install. When an exception is uncaught, the
 * handler starts ExceptionAnotherActivity with a text report and then passes the throwable on to
 * the handler that was the default before it. A recording handler is installed first, because with
 * no earlier handler the crash handler exits the JVM, and the original default is put back after
 * each test.
 */
package com.brilavo.thirdeyedashcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {

    /**
     * The default handler is captured when the test object is built, so restoreHandler can undo
     * both the recording handler and the crash handler.
     */
    private final Thread.UncaughtExceptionHandler mDefault = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        // If this were not restored, later tests would run with a crash handler that points at a
        // finished activity.
        Thread.setDefaultUncaughtExceptionHandler(mDefault);
    }

    @Test
    public void uncaughtExceptionOpensTheCrashScreenThenTheEarlierHandler() {
        // Without an earlier handler the crash handler exits the JVM: install one that records.
        List<Throwable> handedOn = new ArrayList<>();
        // This must be installed before any activity starts, so that the crash handler keeps it as
        // the earlier handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        MainActivity screen = Robolectric.setupActivity(MainActivity.class);
        // A second screen, as after a rotation, replaces the first screen's handler.
        Robolectric.setupActivity(MainActivity.class);
        // The handler read here is the one installed by the second screen.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        RuntimeException crash = new RuntimeException("boom", new IllegalStateException("root"));
        // The handler is called directly on this thread instead of throwing, so the test keeps
        // control.
        handler.uncaughtException(Thread.currentThread(), crash);

        // The throwable is passed on exactly once, as the same object.
        assertEquals(1, handedOn.size());
        assertSame(crash, handedOn.get(0));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Only one activity is started per crash.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(ExceptionAnotherActivity.class.getName(), intent.getComponent().getClassName());
        String report = intent.getStringExtra("error");
        // The report begins with a header, then the message, then the stack trace; the cause gets
        // its own section, and a firmware section follows with the SDK level that the shadow
        // reports.
        assertTrue(report.startsWith("************ CAUSE OF ERROR ************\n\nboom\n\njava.lang.RuntimeException: boom"));
        assertTrue(report.contains("--------- Cause ---------\n\njava.lang.IllegalStateException: root\n\n    "));
        assertTrue(report.contains("\n************ Android Version: FIRMWARE ************\nSDK: 35\nRelease: "));
        assertTrue(report.contains("\nIncremental: "));

        handler.uncaughtException(Thread.currentThread(), new RuntimeException("plain"));
        // An exception without a cause has no cause section, and each further crash is passed on
        // once more.
        assertFalse(shadowOf(screen).getNextStartedActivity().getStringExtra("error").contains("--------- Cause"));
        assertEquals(2, handedOn.size());

        // Building the crash screen from the captured intent must show the report unchanged, with
        // a fixed apology title and an action bar title made from the app name.
        ExceptionAnotherActivity crashScreen = Robolectric.buildActivity(ExceptionAnotherActivity.class, intent).setup().get();
        assertEquals(report, ((TextView) crashScreen.findViewById(R.id.error)).getText().toString());
        assertTrue(((TextView) crashScreen.findViewById(R.id.error_title)).getText().toString().startsWith("Sorry about this bug."));
        assertEquals(crashScreen.getString(R.string.app_name) + ": Opps! something went wrong.",
                crashScreen.getSupportActionBar().getTitle().toString());
    }
}
