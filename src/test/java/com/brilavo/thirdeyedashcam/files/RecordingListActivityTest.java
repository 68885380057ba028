package com.brilavo.thirdeyedashcam.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavo.thirdeyedashcam.Common;
import com.brilavo.thirdeyedashcam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;

/**
 * Robolectric tests for the recordings and photos list. Real files are written into the public
 * archive and pictures folders, and video durations and frames are registered with
 * ShadowMediaMetadataRetriever. StatFs is registered so that free space reads as 512 MB. The tests
 * then check the rows, the header text, and the play, share, delete and lock actions.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingListActivityTest {

    /**
     * These are the folders the screen reads; they are rebuilt before each test.
     */
    private File mArchive;
    private File mPictures;

    @Before
    public void registerStorage() {
        mArchive = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "dash_cam_archive");
        mPictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "dash_cam_pictures");
        // 131072 free blocks of 4 KB: 512 MB available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 131072, 131072);
    }

    /**
     * Creates the folder if needed and writes the given number of zero bytes, since only the size
     * matters for the "Size:" text.
     */
    private static File file(File folder, String name, int bytes) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    /**
     * A null mode leaves the extra out, which matches the recordings button.
     */
    private static RecordingListActivity open(Integer mode) {
        Intent intent = new Intent();
        if (mode != null) {
            intent.putExtra(Common.PARAMETER_MODE_KEY, mode);
        }
        return Robolectric.buildActivity(RecordingListActivity.class, intent).setup().get();
    }

    private static ListView list(RecordingListActivity activity) {
        return activity.findViewById(R.id.list);
    }

    /**
     * The row is built fresh through the adapter with no view to reuse, so it reflects the
     * adapter's data at that moment.
     */
    private static View row(RecordingListActivity activity, int position) {
        ListView list = list(activity);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String header(RecordingListActivity activity) {
        return text(activity.getWindow().getDecorView(), R.id.tvRecordingFilesHeader);
    }

    @Test
    public void recordingsAreListedInReverseNameOrderWithSizeDurationAndThumbnail() throws IOException {
        // The sizes show as 2.0 MB here, 1.0 MB for 1024000 bytes and 0.5 MB for 512000 bytes.
        File older = file(mArchive, "archived_video_2026-01-01_10-00-00.mp4", 2048000);
        // The file sits in a subfolder, so the listing must recurse to find it.
        File newer = file(new File(mArchive, "sub"), "archived_video_2026-01-02_10-00-00.mp4", 1024000);
        // The text file is not a recording and must not be listed.
        file(mArchive, "notes.txt", 10);
        // 125000 ms shows as 2 mins 5 secs, and 59999 ms truncates to 0 mins 59 secs.
        ShadowMediaMetadataRetriever.addMetadata(older.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        ShadowMediaMetadataRetriever.addMetadata(newer.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "59999");
        Bitmap frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // Only the older file has a frame at time 0; it is compared by pixels through sameAs.
        ShadowMediaMetadataRetriever.addFrame(older.getAbsolutePath(), 0, frame);

        RecordingListActivity activity = open(null);

        assertEquals(activity.getString(R.string.action_recordings), activity.getTitle().toString());
        assertEquals(2, list(activity).getAdapter().getCount());
        // Rows are in reverse name order, so the later timestamp comes first even though that file
        // is in the subfolder.
        View first = row(activity, 0);
        assertEquals(newer.getName(), text(first, R.id.tvFile));
        assertEquals("Size: 1.0 MB duration: 0 mins 59 secs", text(first, R.id.tvFileMetrics));
        View second = row(activity, 1);
        assertEquals(older.getName(), text(second, R.id.tvFile));
        assertEquals("Size: 2.0 MB duration: 2 mins 5 secs", text(second, R.id.tvFileMetrics));
        ImageView thumbnail = second.findViewById(R.id.ivFileThumbnail);
        assertTrue(frame.sameAs(((BitmapDrawable) thumbnail.getDrawable()).getBitmap()));
        // The header gives the free megabytes, the storage root, and the folder being listed.
        assertEquals("512 MB Storage Available\n" + Environment.getExternalStorageDirectory().getPath()
                + "\nArchive Video Directory:\n" + mArchive.getAbsolutePath(), header(activity));
    }

    @Test
    public void photosModeListsPicturesWithTheirSize() throws IOException {
        File picture = file(mPictures, "picture_2026-01-01_10-00-00.jpg", 512000);
        // Picture mode ignores the archive folder completely.
        file(mArchive, "archived_video_2026-01-01_10-00-00.mp4", 10);

        RecordingListActivity activity = open(Common.MODE_PICTURES_TAKEN);

        assertEquals(activity.getString(R.string.action_photos), activity.getTitle().toString());
        assertEquals(1, list(activity).getAdapter().getCount());
        View row = row(activity, 0);
        assertEquals(picture.getName(), text(row, R.id.tvFile));
        // Picture rows show only the size, with no duration.
        assertEquals("Size: 0.5 MB", text(row, R.id.tvFileMetrics));
        assertTrue(header(activity).endsWith("\nPicture Directory:\n" + mPictures.getAbsolutePath()));
    }

    @Test
    public void rowButtonsPlayAndShareRecordingsAndPhotos() throws IOException {
        File video = file(mArchive, "archived_video_2026-01-01_10-00-00.mp4", 10);
        File picture = file(mPictures, "picture_2026-01-01_10-00-00.jpg", 10);

        assertRowActions(open(null), video, "video/mp4", "video/*");
        assertRowActions(open(Common.MODE_PICTURES_TAKEN), picture, "image/*", "image/*");
    }

    /**
     * Each step reads the next started intent, so the order is fixed: the play button, then a
     * click on the row itself, which also opens the file, then share.
     */
    private static void assertRowActions(RecordingListActivity activity, File file, String viewType, String shareType) {
        View row = row(activity, 0);
        row.findViewById(R.id.btnImageButtonPlay).performClick();
        assertView(activity, file, viewType);
        row.performClick();
        assertView(activity, file, viewType);
        row.findViewById(R.id.btnImageButtonShare).performClick();
        assertShare(activity, file, shareType);
    }

    private static void assertView(RecordingListActivity activity, File file, String type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("file://" + file.getAbsolutePath(), intent.getDataString());
        assertEquals(type, intent.getType());
    }

    private static void assertShare(RecordingListActivity activity, File file, String type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(Uri.fromFile(file), intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(type, intent.getType());
    }

    @Test
    public void deleteAsksFirstAndOnlyOkRemovesTheFile() throws IOException {
        File kept = file(mArchive, "archived_video_2026-01-01_10-00-00.mp4", 10);
        File deleted = file(mArchive, "archived_video_2026-01-02_10-00-00.mp4", 10);
        RecordingListActivity activity = open(null);

        // Row 0 is the file with the later timestamp, which is the one expected to be deleted.
        row(activity, 0).findViewById(R.id.btnImageButtonDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog message is the prompt string, a blank line, and then the full path.
        assertEquals(activity.getString(R.string.delete_recording_file) + "\n\n" + deleted.getAbsolutePath(),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Posted work is run before checking, so a refresh would have happened if the cancel had
        // deleted anything.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(deleted.exists());
        assertEquals(2, list(activity).getAdapter().getCount());

        row(activity, 0).findViewById(R.id.btnImageButtonDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After OK, the file is gone and the list has refreshed down to one row, the kept file.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(deleted.exists());
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals(kept.getName(), text(row(activity, 0), R.id.tvFile));
    }

    @Test
    public void lockFileMakesTheFileReadOnlyUntilUnlocked() throws IOException {
        File video = file(mArchive, "archived_video_2026-01-01_10-00-00.mp4", 10);
        RecordingListActivity activity = open(null);

        // Locking removes the owner's write permission and keeps read; unlocking restores both, as
        // checked through host POSIX permissions.
        activity.lockFile(0, true);
        assertFalse(Files.getPosixFilePermissions(video.toPath()).contains(PosixFilePermission.OWNER_WRITE));
        assertTrue(Files.getPosixFilePermissions(video.toPath()).contains(PosixFilePermission.OWNER_READ));
        activity.lockFile(0, false);
        assertTrue(Files.getPosixFilePermissions(video.toPath()).containsAll(
                Arrays.asList(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)));
    }

    @Test
    public void missingOrEmptyFolderGivesAnEmptyList() {
        // With no folders at all, the list is empty but the header still shows the free space.
        RecordingListActivity missing = open(null);
        assertEquals(0, list(missing).getAdapter().getCount());
        assertTrue(header(missing).startsWith("512 MB Storage Available"));

        // An existing but empty pictures folder also gives no rows.
        mPictures.mkdirs();
        assertEquals(0, list(open(Common.MODE_PICTURES_TAKEN)).getAdapter().getCount());
    }
}
