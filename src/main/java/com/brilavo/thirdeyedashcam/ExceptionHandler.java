/*
 * Uncaught-exception handler that turns a crash into a readable report and opens the crash screen
 * with it. The report holds the exception message, the full stack trace, the direct cause with its
 * frames indented, and the OS build values. After starting ExceptionAnotherActivity it hands the
 * exception to the handler that was in place before any screen installed one, or ends the process
 * with status 2. BaseAppCompatActivity installs a new instance in each onCreate.
 */
package com.brilavo.thirdeyedashcam;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	public static final String TAG = ExceptionHandler.class.getSimpleName();

	/**
	 * This field holds the screen that was current when the handler was installed, and that screen
	 * is used to start the crash screen.
	 */
	private final Activity myContext;
	private final String LINE_SEPARATOR = "\n";
	private final String DOUBLE_LINE_SEPARATOR = "\n\n";
	/**
	 * This is never another ExceptionHandler, because the constructor unwraps one.
	 */
	private final Thread.UncaughtExceptionHandler mOldHandler;

	public ExceptionHandler(Activity context, Thread.UncaughtExceptionHandler oldHandler) {
		myContext = context;
		// A handler from an earlier screen is replaced, not wrapped: only the handler it kept is
		// kept here, so one crash starts one crash screen and no closed screen is held.
		mOldHandler = oldHandler instanceof ExceptionHandler ? ((ExceptionHandler) oldHandler).mOldHandler : oldHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {

		// String.valueOf turns a null message into "null".
		Log.e("Report Exception::" , String.valueOf(exception.getMessage()));

		exception.getStackTrace();
		StringWriter stackTrace = new StringWriter();
		// printStackTrace also writes the "Caused by" chain, so the cause section below repeats
		// frames already in this text.
		exception.printStackTrace(new PrintWriter(stackTrace));

		StringBuilder errorReport = new StringBuilder();
		errorReport.append("************ CAUSE OF ERROR ************\n\n");
		errorReport.append(exception.getMessage())
				.append(DOUBLE_LINE_SEPARATOR);
		errorReport.append(stackTrace.toString());

		Throwable cause = exception.getCause();
		// Only the direct cause gets its own section. Deeper causes appear only in the full trace
		// above.
		if (cause != null) {
			errorReport.append("--------- Cause ---------\n\n");
			errorReport.append(cause.toString()).append(
					DOUBLE_LINE_SEPARATOR);
			StackTraceElement[] causeStackTrace = cause.getStackTrace();
			for (int i = 0; i < causeStackTrace.length; i++) {
				errorReport.append("    ");
				errorReport.append(causeStackTrace[i].toString()).append(
						LINE_SEPARATOR);
			}
		}

		errorReport
				.append("\n************ Android Version: FIRMWARE ************\n");
		errorReport.append("SDK: ");
		// Build.VERSION.SDK is the API level as a string.
		errorReport.append(Build.VERSION.SDK).append(LINE_SEPARATOR);
		errorReport.append("Release: ");
		errorReport.append(Build.VERSION.RELEASE)
				.append(LINE_SEPARATOR);
		errorReport.append("Incremental: ");
		errorReport.append(Build.VERSION.INCREMENTAL).append(LINE_SEPARATOR);

		Intent crashedIntent=new Intent(myContext, ExceptionAnotherActivity.class);
		crashedIntent.putExtra("error", errorReport.toString());
		// CLEAR_TOP finishes any screens above an existing crash screen in the task instead of
		// stacking another copy on top.
		crashedIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The crash screen is requested before delegating, because the old handler or System.exit
		// can end the process.
		myContext.startActivity(crashedIntent);
		if (mOldHandler != null)
			mOldHandler.uncaughtException(thread, exception);
		else  {
			System.exit(2);
		}
	}
}
