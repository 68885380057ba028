/*
 * Crash screen that ExceptionHandler opens after an uncaught exception. It shows the report text
 * from the "error" intent extra together with a fixed apology message, and puts the app name into
 * a toolbar title. Failures during setup are caught so that showing the report cannot raise a
 * second crash.
 */
package com.brilavo.thirdeyedashcam;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.Locale;

public class ExceptionAnotherActivity extends AppCompatActivity {
	public static final String TAG = ExceptionAnotherActivity.class.getSimpleName();

	private TextView mtvDisplayError;
	private TextView mtvTitleError;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			// Any exception during setup is swallowed, which can leave the screen partly filled
			// in.
			try {

				setContentView(R.layout.activity_error_handler);
				mtvDisplayError = (TextView) findViewById(R.id.error);
				mtvTitleError =  (TextView) findViewById(R.id.error_title);

				Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
				if (toolbar != null) {
					setSupportActionBar(toolbar);
					// The Up and home buttons are disabled, because this screen has no parent to
					// return to.
					getSupportActionBar().setDisplayHomeAsUpEnabled(false);
					getSupportActionBar().setHomeButtonEnabled(false);
				}

				//Get the error from the intent
				mtvDisplayError.setText(getIntent().getStringExtra("error"));
				mtvTitleError.setText("Sorry about this bug. We will try to" +
						" fix this bug in our next release. Thank you.");

				// The title is formatted with the device's default Locale.
				String title = String.format(Locale.getDefault(), "%s: Opps! something went wrong.", getString(R.string.app_name));

				getSupportActionBar().setTitle(title);

			} catch (Exception e) {
			}
		}

		@Override
		public boolean onPrepareOptionsMenu(Menu menu) {
			try {
				super.onPrepareOptionsMenu(menu);
			}
			catch (Exception e) {
			}
			return super.onPrepareOptionsMenu(menu);
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			try {

				getMenuInflater();

			} catch (Exception e) {
			}
			return super.onCreateOptionsMenu(menu);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Home/Up button is consumed without navigating
			try {
				int id = item.getItemId();

				// Presses of the home button are consumed without navigating. Any other item goes
				// to the default handling.
				if (id == android.R.id.home) {
					return true;
				}

			} catch (Exception e) {

			}
			return super.onOptionsItemSelected(item);
		}

}
