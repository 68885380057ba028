/*
 * Robolectric tests for Common's static helpers: file naming and folder creation, byte copying,
 * path splitting, number formatting, recursive file listing, share intents, storage state, and the
 * tone, media scanner and alert sound calls. Platform services are replaced by Robolectric
 * shadows, and each test checks what those shadows recorded. The alert-sound test polls players
 * that are created outside the test thread, so it waits under a deadline rather than assuming
 * playback has finished when the call returns.
 */
package com.brilavo.thirdeyedashcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Matches a timestamp of four digits followed by two-digit fields, in the form
     * yyyy-MM-dd_HH-mm-ss.
     */
    private static final String TIME = "\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d";

    /**
     * Builds the expected folder the same way the app's public storage folders are laid out: a
     * named child of a public directory.
     */
    private static File publicFolder(String type, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(type), name);
    }

    @Test
    public void nextUniqueFileNamesEachTypeInItsCreatedFolder() {
        // The type constant picks both the folder and the name prefix, and a nonzero count is put
        // in front of the name, as the assertions below show.
        File picture = Common.getNextUniqueFile(mContext, Common.FILE_TYPE_IMAGE_JPG, 0);
        File archive = Common.getNextUniqueFile(mContext, Common.FILE_TYPE_VIDEO_MP4_ARCHIVE, 0);
        File cache = Common.getNextUniqueFile(mContext, Common.FILE_TYPE_VIDEO_MP4_CACHE, 0);
        File counted = Common.getNextUniqueFile(mContext, Common.FILE_TYPE_VIDEO_MP4_ARCHIVE, 3);
        File unknown = Common.getNextUniqueFile(mContext, 99, 0);

        File pictures = publicFolder(Environment.DIRECTORY_PICTURES, "dash_cam_pictures");
        File archives = publicFolder(Environment.DIRECTORY_MOVIES, "dash_cam_archive");
        File caches = publicFolder(Environment.DIRECTORY_MOVIES, "dash_cam_cache");
        assertEquals(pictures, picture.getParentFile());
        assertTrue(picture.getName().matches("picture_" + TIME + "\\.jpg"));
        assertEquals(archives, archive.getParentFile());
        assertTrue(archive.getName().matches("archived_video_" + TIME + "\\.mp4"));
        assertEquals(caches, cache.getParentFile());
        assertTrue(cache.getName().matches("video_" + TIME + "\\.mp4"));
        assertTrue(counted.getName().matches("3_archived_video_" + TIME + "\\.mp4"));
        // An unknown type such as 99 returns the pictures folder itself rather than a file inside
        // it.
        assertEquals(pictures, unknown);
        // The folders are created as a side effect of naming a file.
        assertTrue(pictures.isDirectory() && archives.isDirectory() && caches.isDirectory());
        // The file is only named, never created.
        assertFalse(picture.exists());
    }

    @Test
    public void copyFileCopiesTheBytesAndFailsOnAMissingSource() throws IOException {
        File folder = Files.createTempDirectory("copy").toFile();
        File source = new File(folder, "source.bin");
        // The bytes follow a pattern that wraps every 256 values, so a dropped or reordered block
        // fails the array comparison.
        byte[] bytes = new byte[5000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7);
        }
        Files.write(source.toPath(), bytes);
        File copy = new File(folder, "copy.bin");

        assertTrue(Common.copyFile(source, copy));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        // A missing source makes copyFile return false rather than throw.
        assertFalse(Common.copyFile(new File(folder, "missing.bin"), new File(folder, "other.bin")));
    }

    @Test
    public void pathAndNameSplitAtTheLastSlashAfterTheFirstCharacter() {
        // Splitting happens at the last slash; a slash at index 0 counts as no slash, so "/a.jpg"
        // gives an empty path and an empty name, and so does null.
        assertEquals("/mnt/sdcard/Pictures", Common.getFilePath("/mnt/sdcard/Pictures/example.jpg"));
        assertEquals("dir", Common.getFilePath("dir/a.jpg"));
        assertEquals("", Common.getFilePath("/a.jpg"));
        assertEquals("", Common.getFilePath("a.jpg"));
        assertEquals("", Common.getFilePath(null));
        assertEquals("image.jpg", Common.getFileName("/mnt/sdcard/Pictures/image.jpg"));
        assertEquals("", Common.getFileName("/img.jpg"));
        assertEquals("", Common.getFileName("img.jpg"));
        assertEquals("", Common.getFileName(null));
    }

    @Test
    public void numberHelpersFollowTheirComments() {
        // 3725999 ms is truncated to 3725 s, which is 1 h, 2 min and 5 s; 999 ms truncates to all
        // zeros.
        assertEquals("1 hrs : 2 mins : 5 secs", Common.milliSecondsToTime(3725999));
        assertEquals("0 hrs : 0 mins : 0 secs", Common.milliSecondsToTime(999));
        // 10 m/s is 36 km/h, a factor of 3.6.
        assertEquals(36.0, Common.convertSpeed(10), 1e-9);
        // The expected values are exact (delta 0): 2.675 is stored as a double slightly below
        // 2.675, so it yields 2.67, while 2.5 rounded to 0 places yields 3.
        assertEquals(2.67, Common.roundDecimal(2.675, 2), 0);
        assertEquals(3.0, Common.roundDecimal(2.5, 0), 0);
        assertEquals(10.0, Common.kilometersToMiles(16.093), 1e-5);
    }

    @Test
    public void listFilesRecursesAndMatchesTheSuffixCaseSensitively() throws IOException {
        // The temporary tree has a nested file and an upper-case suffix, which tests both
        // recursion and case sensitivity.
        File root = Files.createTempDirectory("list").toFile();
        File sub = new File(root, "sub");
        sub.mkdirs();
        File top = new File(root, "a.mp4");
        File nested = new File(sub, "b.mp4");
        File upper = new File(root, "C.MP4");
        for (File file : new File[]{top, nested, upper}) {
            file.createNewFile();
        }

        // The result is copied and sorted because the listing order is not fixed.
        List<File> found = new ArrayList<>(Common.getListFiles(root, ".mp4"));
        Collections.sort(found);
        // C.MP4 is left out because the suffix match is case-sensitive.
        assertEquals(List.of(top, nested), found);
        // An empty suffix matches all three files but not the sub folder itself.
        assertEquals(3, Common.getListFiles(root, "").size());
        // A folder that does not exist gives an empty list, not an exception.
        assertTrue(Common.getListFiles(new File(root, "missing"), ".mp4").isEmpty());
    }

    @Test
    public void shareIntentsCarryTheirTypeAndContent() {
        // The file does not need to exist, because the intents only wrap its file Uri.
        File file = new File("/sdcard/x.mp4");
        Intent video = Common.createShareVideoIntent(file);
        assertEquals(Intent.ACTION_SEND, video.getAction());
        assertEquals("video/*", video.getType());
        assertEquals(Uri.fromFile(file), video.getParcelableExtra(Intent.EXTRA_STREAM));
        Intent image = Common.createShareImageIntent(file);
        assertEquals("image/*", image.getType());
        assertEquals(Uri.fromFile(file), image.getParcelableExtra(Intent.EXTRA_STREAM));
        Intent text = Common.createShareTextIntent("hello");
        assertEquals("text/plain", text.getType());
        assertEquals("hello", text.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void externalStorageCountsWhenMountedOrReadOnly() {
        // Both a mounted state and a read-only state count as available; a removed card does not.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(Common.hasExternalStorageAvailable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertTrue(Common.hasExternalStorageAvailable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(Common.hasExternalStorageAvailable());
    }

    @Test
    public void soundsAndScannerReachThePlatform() throws InterruptedException {
        // The shadow records one tone, with type 93 and the second argument as its duration in
        // milliseconds.
        Common.doBeep(80, 150);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(93, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(150, ShadowToneGenerator.getPlayedTones().get(0).duration().toMillis());

        File file = new File(mContext.getFilesDir(), "scan.jpg");
        Common.notifyMediaScanner(mContext, file);
        // The media scanner shadow keeps the paths it was asked to scan.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.toString()));

        // The device's alarm sound, 200 ms long.
        Uri alarm = Settings.System.DEFAULT_ALARM_ALERT_URI;
        // Registering a 200 ms duration for the alarm Uri lets the shadow players prepare, start
        // and complete.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mContext, alarm), new ShadowMediaPlayer.MediaInfo(200, 0));
        List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
        // Players may be created off the test thread, so the list is synchronized and the loop
        // below holds its lock while it iterates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Set<ShadowMediaPlayer> played = new HashSet<>();
        new Common().playAlertTone(mContext);
        // The loop polls for up to 5 s, until two players exist and the second one has reached
        // END.
        long deadline = System.currentTimeMillis() + 5000;
        while (!(players.size() == 2 && players.get(1).getState() == ShadowMediaPlayer.State.END)
                && System.currentTimeMillis() < deadline) {
            synchronized (players) {
                for (ShadowMediaPlayer player : players) {
                    // Any player seen in STARTED is recorded, which proves that each one actually
                    // played rather than only being created.
                    if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                        played.add(player);
                    }
                }
            }
            Thread.sleep(10);
        }
        // Exactly two players are expected; both must have started, both must use the alarm Uri,
        // and both must end in the END state.
        assertEquals(2, players.size());
        assertEquals(new HashSet<>(players), played);
        for (ShadowMediaPlayer player : players) {
            assertEquals(alarm, player.getSourceUri());
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
    }
}
