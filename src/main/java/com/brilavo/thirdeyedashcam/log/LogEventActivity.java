/*
 * Shows the application's log as a list. refreshListAdaptor copies every entry from
 * MainApplication's log into a new ArrayList and binds a new LogEventListAdaptor to the ListView.
 * The floating button clears the shared application log and then refreshes, because the adaptor
 * holds a separate copy that would keep the old rows. Tapping a row only shows a toast with its
 * position.
 */
package com.brilavo.thirdeyedashcam.log;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.brilavo.thirdeyedashcam.BaseAppCompatActivity;
import com.brilavo.thirdeyedashcam.MainApplication;
import com.brilavo.thirdeyedashcam.R;

import java.util.ArrayList;
import java.util.Iterator;

public class LogEventActivity extends BaseAppCompatActivity {
    private static String TAG = LogEventActivity.class.getSimpleName();

    private ListView mListView;
    private LogEventListAdaptor mLogListAdaptor;
    private ArrayList<LogEvent> mLogEventList;

    private MainApplication mMainApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_log_event);

        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position is zero-based, the same number the row's index column shows.
                Toast.makeText(getApplicationContext(), "Position:" + String.valueOf(position), Toast.LENGTH_SHORT).show();
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabClearLog);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMainApplication.getApplicationLog().clear();
                refreshListAdaptor();
            }
        });

        // Valid only after setSupportActionBar above has installed the toolbar as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Must be set before refreshListAdaptor on the next line, which reads the log through it;
        // the clear button's listener uses it only when clicked, after onCreate.
        mMainApplication = (MainApplication) getApplication();

        refreshListAdaptor();
    }

    public void refreshListAdaptor() {
        try {
            // A fresh copy on every call, so later changes to the application log show only after
            // another refresh.
            mLogEventList = new ArrayList<>();
            Iterator<LogEvent> iter = mMainApplication.getApplicationLog().iterator();

            while (iter.hasNext()) {
                mLogEventList.add(iter.next());
            }

            if (mLogEventList != null) {
                mLogListAdaptor = new LogEventListAdaptor(this, mLogEventList);
                mListView.setAdapter(mLogListAdaptor);
                mLogListAdaptor.notifyDataSetChanged();
            }
        } catch (Exception ex) {

        }
    }
}
