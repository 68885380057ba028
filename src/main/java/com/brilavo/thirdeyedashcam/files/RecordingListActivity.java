/*
 * Shows the video archive or the picture directory as a sorted list. The mode comes from the
 * launching intent's extras or, after recreation, from saved state. onCreate reads the directory
 * into mList, then refreshListAdaptor sorts that same list in place, hands it to a new
 * FileListAdaptor and rewrites the header with free storage and the directory path. The adapter
 * calls back through IFileManagement with row positions that index mList directly, so mList must
 * stay in the order shown. Deleting a file removes it from mList and rebuilds the adapter, which
 * also resets that adapter's cached thumbnails and durations.
 */
package com.brilavo.thirdeyedashcam.files;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavo.thirdeyedashcam.BaseAppCompatActivity;
import com.brilavo.thirdeyedashcam.Common;
import com.brilavo.thirdeyedashcam.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * An activity listing either the archived video recordings or the pictures
 * taken, depending on the mode it was started with.
 */
public class RecordingListActivity extends BaseAppCompatActivity
                                    implements IFileManagement, Comparator<File> {

    private static String TAG = RecordingListActivity.class.getSimpleName();

    // data
    private int mMode = Common.MODE_VIDEO_RECORDING;
    /**
     * The same object the current FileListAdaptor holds, so its order and size are what row
     * positions refer to.
     */
    private ArrayList<File> mList;

    // handlers
    private ListView mListView;
    private TextView mtvRecordingFilesHeader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        writeDebugMessage(TAG,"onCreate()");

        setContentView(R.layout.activity_recordings_list);

        mListView = (ListView) findViewById(R.id.list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupActionBar();

        mtvRecordingFilesHeader = (TextView) findViewById(R.id.tvRecordingFilesHeader);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        // A null bundle means a fresh launch, so the mode comes from the intent, and video mode
        // stays the default when no mode extra is present. Otherwise the saved mode is used, so
        // the mode survives recreation such as rotation.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if ( extras != null && extras.containsKey(Common.PARAMETER_MODE_KEY) )
            {
                mMode = extras.getInt(Common.PARAMETER_MODE_KEY);
            }
        }
        else {
            mMode = savedInstanceState.getInt(Common.PARAMETER_MODE_KEY);
        }

        // A mode matching neither constant leaves the title unchanged.
        if(mMode == Common.MODE_VIDEO_RECORDING ){
            setTitle(getResources().getString(R.string.action_recordings));
        }
        else if ( mMode == Common.MODE_PICTURES_TAKEN){
            setTitle(getResources().getString(R.string.action_photos));
        }

        // The order matters: getFileList fills mList from disk, then refreshListAdaptor sorts it
        // and builds the adapter from that sorted list.
        getFileList();

        refreshListAdaptor(mList);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

    }

    /**
     * Builds a header like "512 MB Storage Available", then the external storage path, then the
     * current mode's directory label and path, each on its own line. Both directory paths are
     * computed whatever the mode.
     */
    private void updateHeader(){

        String archiveDirPath = Common.getVideoArchiveDirectoryFile(this).getAbsolutePath();
        String pictureDirPath = Common.getPictureDirectoryFile(this).getAbsolutePath();

        if (Common.hasExternalStorageAvailable()) {
        }

        long megAvailable = AvailableSpaceHandler.getExternalAvailableSpaceInMB();

        String path = Environment.getExternalStorageDirectory().getPath();

        String outputMessage = String.format(Locale.getDefault(),"%d MB Storage Available\n%s",megAvailable,path);

        if(mMode == Common.MODE_VIDEO_RECORDING ){
            outputMessage = String.format(Locale.getDefault(),"%s\nArchive Video Directory:\n%s",outputMessage,archiveDirPath);
        }
        else if ( mMode == Common.MODE_PICTURES_TAKEN){
            outputMessage = String.format(Locale.getDefault(),"%s\nPicture Directory:\n%s",outputMessage,pictureDirPath);
        }

        mtvRecordingFilesHeader.setText(outputMessage);

    }

    /**
     * Set up the action bar, if one is available.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }


    /**
     * mList is replaced with a new list before reading. An exception therefore leaves it holding
     * only the files added before the throw, and a mode matching neither constant leaves it empty.
     */
    private void getFileList() {

        try {
            writeDebugMessage(TAG, "getFileList()");

            mList = new ArrayList<File>();

            if(mMode == Common.MODE_VIDEO_RECORDING ) {
                writeDebugMessage(TAG, "getFileList() Video Recordings");
                ArrayList<File> tempList;
                tempList = Common.getListFiles(Common.getVideoArchiveDirectoryFile(this), ".mp4");
                for (int i = 0; i < tempList.size(); i++) {
                    mList.add(tempList.get(i));
                }
            }
            else if ( mMode == Common.MODE_PICTURES_TAKEN){
                writeDebugMessage(TAG, "getFileList() Photos Taken");
                ArrayList<File> tempList;
                tempList = Common.getListFiles(Common.getPictureDirectoryFile(this), ".jpg");
                for(int i = 0; i < tempList.size(); i++){
                    mList.add(tempList.get(i));
                }
            }

            }
        catch ( Exception e)
        {
            writeErrorMessage(TAG, e, "getFileList:"+e.getMessage());
        }
    }

    /**
     * Sorts the given list in place with compare, so mList and the adapter share one ordering,
     * then builds a fresh adapter instead of updating the old one. A null list changes nothing on
     * screen, and any exception is swallowed without a log.
     */
    public void refreshListAdaptor( ArrayList<File> list) {
        try {

            writeDebugMessage(TAG, "refreshListAdaptor()");

            mList = list;
            if ( mList != null ) {

                Collections.sort(mList, this);
                FileListAdaptor fd = new FileListAdaptor(this, mList, mMode);
                mListView.setAdapter(fd);
                fd.notifyDataSetChanged();

                updateHeader();
            }
        }
        catch ( Exception e ){

        }

    }



    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.i(TAG,"onSaveInstanceState");
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // ArrayList and File are both Serializable, so the whole list fits in the bundle. The
        // saved mode is what onCreate reads back on recreation.
        savedInstanceState.putSerializable(Common.PARAMETER_LIST_KEY, mList);
        savedInstanceState.putInt(Common.PARAMETER_MODE_KEY, mMode);
    }

    @Override
    protected void onResume(){
        super.onResume();

        String methodName ="onResume";

        try {

            writeDebugMessage(TAG, methodName + "()");



        } catch (Exception e) {
            writeErrorMessage(TAG, e, methodName + ":" + e.getMessage());
        }

    }

    @Override
    public int compare(File f1, File f2)
    {
        // Sorts by name in descending order, compared as text. For example, clip_2.mp4 sorts
        // before clip_10.mp4 because '2' follows '1', so numbers inside names order by digits, not
        // by value.
        return f2.getName().compareTo(f1.getName());
    }

    @Override
    public void playVideoWithIntent(int position) {
        writeDebugMessage( TAG, "playVideoWithIntent: " + position);

        try {

            File file = mList.get(position);

            String filePath = String.format(Locale.getDefault(),"file://%s",file.getAbsolutePath());
            writeDebugMessage( TAG, "playVideoWithIntent::filePath: " + filePath);

            Uri fileURI = Uri.parse(filePath);

            final Intent intent = new Intent(Intent.ACTION_VIEW, fileURI);
            // setDataAndType sets the data together with the MIME type, because setting the type
            // alone would clear the data.
            intent.setDataAndType(fileURI, "video/mp4");
            RecordingListActivity.this.startActivity(intent);

        } catch (Exception e) {
            // Any failure, including no app able to handle the intent, is only logged.
            writeErrorMessage(TAG, e, "playVideoWithIntent: " + e.getMessage());
        }
    }

    @Override
    public void viewPictureWithIntent(int position) {
        writeDebugMessage( TAG, "viewPictureWithIntent: " + position);

        try {

            File file = mList.get(position);
            Intent intent;

            String filePath = String.format(Locale.getDefault(), "file://%s", file.getAbsolutePath());
            Uri fileURI = Uri.parse(filePath);
            intent = new Intent(Intent.ACTION_VIEW, fileURI);
            intent.setDataAndType(fileURI, "image/*");
            startActivity(intent);


        } catch (Exception e) {
            writeErrorMessage( TAG, e, "viewPictureWithIntent: " + e.getMessage());
        }
    }

    @Override
    public void deleteAppFile(final int position) {
        writeDebugMessage( TAG, "deleteAppFile: " + position);

        try {
            // The file and position are captured when the dialog is built, and the OK handler uses
            // both later, so mList must not change while the dialog is open.
            final File file = mList.get(position);

            String videoFilePath = file.getAbsolutePath();

            Resources resources = getApplicationContext().getResources();
            String titleMessage = String.format(Locale.getDefault(),"%s\n\n%s",resources.getString(R.string.delete_recording_file),videoFilePath);

            AlertDialog.Builder dialog = new AlertDialog.Builder(RecordingListActivity.this);
            dialog.setMessage(titleMessage);
            dialog.setPositiveButton(getApplicationContext().getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    //Delete the file here
                    boolean deleted = file.delete();
                    // The entry is removed only when the file was really deleted, so a failed
                    // delete leaves the row in place with no message.
                    if (deleted) {
                        mList.remove(position);
                        // Rebuilds the adapter so rows and positions match the shortened list, and
                        // recomputes the header's free space.
                        refreshListAdaptor(mList);
                    }
                }
            });
            dialog.setNegativeButton(getApplicationContext().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
// Cancel should do nothing
                }
            });
            dialog.show();
        }
        catch ( Exception e )
        {
            writeErrorMessage( TAG, e, "deleteAppFile: " + e.getMessage());
        }
    }

    @Override
    public void lockFile(int position, boolean isLocked) {
        writeDebugMessage( TAG, "lockFile: " + position + " isLocked" + isLocked);

        try {
            File file = mList.get(position);
            // A locked file is read-only; unlocking makes it writable again.
            file.setWritable(!isLocked);
        }
        catch ( Exception e )
        {
            writeErrorMessage( TAG, e, "lockFile: " + e.getMessage());
        }
    }

    @Override
    public void shareVideoFile(int position) {
        writeDebugMessage( TAG, "shareVideoFile: " + position);

        try {

            File file = mList.get(position);
            // Building the share intent is left to Common. Any exception from it or from
            // startActivity is only logged.
            Intent shareIntent = Common.createShareVideoIntent(file);
            startActivity(shareIntent);

        }
        catch ( Exception e )
        {
            writeErrorMessage( TAG, e, "shareVideoFile: " + e.getMessage());
        }
    }

    @Override
    public void shareImageFile(int position) {

        writeDebugMessage( TAG, "shareImageFile: " + position);


        try {

            File file = mList.get(position);
            // Same as shareVideoFile, with the image share intent.
            Intent shareIntent = Common.createShareImageIntent(file);
            startActivity(shareIntent);

        }
        catch ( Exception e )
        {
            writeErrorMessage( TAG, e, "shareImageFile: " + e.getMessage());
        }
    }
}
