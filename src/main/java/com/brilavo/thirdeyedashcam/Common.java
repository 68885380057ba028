/*
 * Static helpers for a camera recording app that saves videos and pictures. They cover speed and
 * distance conversion, decimal rounding and duration text, share intents, three public storage
 * folders, and timestamped file names made inside those folders. They also cover media scanner
 * notification, file copying with a fallback, path string splitting, recursive file listing, and
 * alert sounds. The class keeps no mutable state beyond its public static fields.
 * getNextUniqueFile ties several parts together: its FILE_TYPE code picks a name prefix, an
 * extension and one of the folder getters, and it creates that folder if needed.
 */
package com.brilavo.thirdeyedashcam;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.brilavo.thirdeyedashcam.log.LogEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.opencv.core.Scalar;

public class Common {

    public final static String TAG = Common.class.getSimpleName();

    /**
     * The key is the fixed text followed by the main screen's simple class name, giving
     * "PREF_KEY_SHORTCUT_ADDEDMainActivity".
     */
    public static final String PREF_KEY_IS_SHORTCUT_ICON_ADDED = "PREF_KEY_SHORTCUT_ADDED" + MainActivity.class.getSimpleName();

    /**
     * These names become subfolders of the public Movies directory (cache and archive) or the
     * Pictures directory in the folder getters below.
     */
    public static final String FOLDER_NAME_VIDEO_CACHE = "dash_cam_cache";
    public static final String FOLDER_NAME_VIDEO_ARCHIVE = "dash_cam_archive";
    public static final String FOLDER_NAME_PICTURES = "dash_cam_pictures";

    /**
     * getNextUniqueFile switches on these codes to choose a name prefix, an extension and a target
     * folder.
     */
    public static final int FILE_TYPE_VIDEO_MP4_CACHE = 11;
    public static final int FILE_TYPE_VIDEO_MP4_ARCHIVE = 12;
    public static final int FILE_TYPE_IMAGE_JPG = 10;

    /**
     * Used together with HOUR_MULTIPLIER in convertSpeed, which gives an overall factor of 3600 *
     * 0.001 = 3.6.
     */
    public static final double UNIT_MULTIPLIERS = .001;

    /**
     * Each Scalar is built from three channel values, and OpenCV sets the fourth entry to 0.
     */
    public static final Scalar COLOR_RED_SCALAR = new Scalar(255, 0, 0);
    public static final Scalar COLOR_GREEN_SCALAR = new Scalar(0, 255, 0);
    public static final Scalar COLOR_BLUE_SCALAR = new Scalar(0, 0, 255);
    public static final Scalar COLOR_WHITE_SCALAR = new Scalar(255, 255, 255);
    public static final Scalar COLOR_YELLOW_SCALAR = new Scalar(255, 255, 0);

    public static final int COLOR_RED_PREFERENCE_VALUE = 1;
    public static final int COLOR_GREEN_PREFERENCE_VALUE = 2;
    public static final int COLOR_BLUE_PREFERENCE_VALUE = 3;
    public static final int COLOR_WHITE_PREFERENCE_VALUE = 4;
    public static final int COLOR_YELLOW_PREFERENCE_VALUE = 5;

    public static final int TOUCH_SCREEN_ACTION_DO_NOTHING = 1;
    public static final int TOUCH_SCREEN_ACTION_ARCHIVE_VIDEO = 2;
    public static final int TOUCH_SCREEN_ACTION_TAKE_PHOTO = 3;


    /**
     * These are preference key strings, so renaming one stops the app from reading values already
     * saved under the old key.
     */
    public static final String PREFERENCE_KEY_LOOP_RECORDING_MINUTES = "key_loop_recording_minutes";
    public static final String PREFERENCE_KEY_BEEP_ON_CAR_BUMP = "key_beep_on_car_bump_event";

    public static final String PREFERENCE_KEY_BEEP_ON_BUTTON_PRESS = "key_beep_on_button_press";
    public static final String PREFERENCE_KEY_ACCELERATION = "key_acceleration";
    public static final String PREFERENCE_KEY_GPS = "key_gps";
    public static final String PREFERENCE_KEY_FONT_COLOR = "key_font_color";

    public static final String PREFERENCE_KEY_AUTO_TAKE_PICTURE = "key_auto_take_picture";
    public static final String PREFERENCE_KEY_AUTO_SAVE_VIDEO_RECORDING = "key_auto_save_video_recording";

    public static final String PREFERENCE_KEY_LOOKUP_ADDRESS = "key_lookup_address";
    public static final String PREFERENCE_KEY_ON_TOUCH_SCREEN_ACTION = "key_on_touch_screen_action";

    public static final int HOUR_MULTIPLIER = 3600;
    public static final int TEXT_SIZE_LARGE = 80;
    public static final int TEXT_SIZE_SMALL = 15;
    public static final int DEFAULT_SPEED_LIMIT = 80;  // 80Km

    public static String PARAMETER_LIST_KEY = "LIST_KEY";
    public static String PARAMETER_MODE_KEY = "mode.key";
    public static int MODE_VIDEO_RECORDING = 10;
    public static int MODE_PICTURES_TAKEN = 20;

    /**
     * The input is multiplied by 3.6, so 10 becomes 10 * 3600 * 0.001 = 36.
     */
    public static double convertSpeed(double speed) {
        return ((speed * Common.HOUR_MULTIPLIER) * Common.UNIT_MULTIPLIERS);
    }


    /**
     * new BigDecimal(double) keeps the exact binary value of the input. 1.25 rounds to 1.3 at one
     * place, but 2.675 is stored slightly below itself and so rounds to 2.67 at two places.
     */
    public static double roundDecimal(double value, final int decimalPlace) {
        BigDecimal bd = new BigDecimal(value);

        bd = bd.setScale(decimalPlace, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    public static Intent createShareVideoIntent(File file) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        Uri uri = Uri.fromFile(file);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        return shareIntent;
    }

    public static Intent createShareTextIntent(String textToShare) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
        return shareIntent;
    }

    /**
     * Works like createShareVideoIntent but with an image MIME type.
     */
    public static Intent createShareImageIntent(File file) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        Uri uri = Uri.fromFile(file);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        return shareIntent;
    }

    /**
     * Get video archive directory stored in Public directory
     *
     * @param context context
     * @return File directory (dash_cam_archive)
     */
    public static File getVideoArchiveDirectoryFile(Context context) {
        // Only builds the path. The folder is created later by getNextUniqueFile when it is
        // missing.
        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                Common.FOLDER_NAME_VIDEO_ARCHIVE);

        return mediaStorageDir;
    }

    /**
     * Get video cache directory stored in Public directory
     *
     * @param context context
     * @return File directory (dash_cam_cache)
     */
    public static File getVideoCacheDirectoryFile(Context context) {
        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                Common.FOLDER_NAME_VIDEO_CACHE);

        return mediaStorageDir;
    }

    /**
     * Get image directory stored in Public directory
     *
     * @param context context
     * @return File directory (dash_cam_pictures)
     */
    public static File getPictureDirectoryFile(Context context) {
        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                Common.FOLDER_NAME_PICTURES);

        return mediaStorageDir;
    }

    /**
     * Notify media scanner about newly added file
     *
     * @param context context
     * @param newFile New file
     */
    public static void notifyMediaScanner(Context context, File newFile) {
        try {

            // The null MIME type lets the scanner infer the type from the file extension. The
            // callback only logs the scanned path and the Uri it was given.
            MediaScannerConnection.scanFile(context,
                    new String[]{newFile.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });

        } catch (Exception e) {
            // A null file or a failure to connect is caught here and reported, not thrown.
            writeErrorMessage(TAG,e,"notifyMediaScanner" + e.getMessage());
        }
    }

    /**
     * Checks if external storage is available for reading and
     * return true or false according to the availability of memory card
     */
    public static boolean hasExternalStorageAvailable() {
        boolean externalStorageAvailable = false;
        boolean externalStorageWriteable = false;

        String state = Environment.getExternalStorageState();

        // Any state other than mounted or mounted read-only is treated as unavailable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageAvailable = externalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalStorageAvailable = true;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know now is we can't read
            externalStorageAvailable = externalStorageWriteable = false;
        }
        if (externalStorageAvailable) {
            writeDebugMessage(TAG, "Has external mounted storage available");
        } else {
            writeDebugMessage(TAG, "NO external mounted storage");
        }
        // Returns true for read-only media as well as writable media.
        return externalStorageAvailable;
    }


    /**
     * Generate next unique file with current date and time appended to its name
     *
     * @param fileType File type, eg image, video etc
     * @return File, eg picture_2015-02-13_15-45-50.jpg
     */
    public static File getNextUniqueFile(Context context, int fileType, int optionalFileCounter) {

        File mediaFile = null;
        String fileName = "";
        try {

            // The name is built from the second-level timestamp and an optional counter prefix.
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd_HH-mm-ss");

            String currentDateAndTime = sdf.format(new Date());

            File mediaStorageDir = Common.getPictureDirectoryFile(context);
            switch (fileType) {

                default:
                    break;
                case Common.FILE_TYPE_IMAGE_JPG:

                    // fileName starts out empty, so a counter of 3 gives
                    // "3_picture_<yyyy-MM-dd_HH-mm-ss>.jpg". A counter of 0 or less adds no
                    // prefix.
                    if (optionalFileCounter > 0) {
                        fileName = optionalFileCounter + "_" + fileName;
                    }
                    fileName = fileName + "picture_" +
                            currentDateAndTime + ".jpg";

                    mediaStorageDir = Common.getPictureDirectoryFile(context);
                    break;
                // Archive videos share the timestamp format of cache videos but use the
                // "archived_video_" prefix and the archive folder.
                case Common.FILE_TYPE_VIDEO_MP4_ARCHIVE:

                    if (optionalFileCounter > 0) {
                        fileName = optionalFileCounter + "_" + fileName;
                    }
                    fileName = fileName + "archived_video_" +
                            currentDateAndTime + ".mp4";

                    mediaStorageDir = Common
                            .getVideoArchiveDirectoryFile(context);
                    break;

                case Common.FILE_TYPE_VIDEO_MP4_CACHE:

                    if (optionalFileCounter > 0) {
                        fileName = optionalFileCounter + "_" + fileName;
                    }
                    fileName = fileName + "video_" +
                            currentDateAndTime + ".mp4";

                    mediaStorageDir = Common
                            .getVideoCacheDirectoryFile(context);
                    break;
            }
            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists()) {
                // When the folder cannot be created the method returns null. Callers must also
                // expect null from the exception path below.
                if (!mediaStorageDir.mkdirs()) {
                    Log.d("MyCameraApp", "failed to create directory");
                    return null;
                }
            }

            // Only a path is produced here. The file itself is not created, so the name can clash
            // with another file from the same second unless the caller passes a counter.
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + fileName);
            Log.i(TAG, "getNextUniqueFileName:" + mediaFile.getAbsolutePath());
            writeDebugMessage(TAG, "getNextUniqueFileName::fileName: " +
                    fileName);
        } catch (Exception e) {
            writeErrorMessage(TAG, e, "getNextUniqueFileName:" + "Exception:"
                    + e.getMessage());
            e.printStackTrace();
        }

        return mediaFile;

    }
    private static void writeDebugMessage (String tag, String message) {
        try {
            LogEvent logEvent = new LogEvent();
            logEvent.setLogTag(tag);
            logEvent.setMode(Log.INFO);
            logEvent.setDescription(message);
            logEvent.setException(null);
        } catch (Exception e) {

        }
    }
    private static void writeErrorMessage (String tag, Exception ex, String message) {
        try {

            LogEvent logEvent = new LogEvent();
            logEvent.setLogTag(tag);
            logEvent.setMode(Log.ERROR);  // Error exception
            logEvent.setDescription(message);
            logEvent.setException(ex);

        } catch (Exception e) {

        }
    }

    /**
     * A fast channel copy is tried first. If it throws anything, the copy is repeated with a plain
     * byte loop. The method returns true as soon as either attempt finishes without an exception,
     * and errors are reported but never thrown.
     */
    public static boolean copyFile(File sourceFile, File destFile) {

        boolean isError = false;
        boolean isSuccess = false;
        // Both attempts close their streams, also when the copy fails partway.
        try (FileInputStream inStream = new FileInputStream(sourceFile);
             FileOutputStream outStream = new FileOutputStream(destFile)) {

            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            // The whole source is copied in one transfer, from position 0 up to its current size.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            isSuccess = true;
        } catch (FileNotFoundException ioex) {

            writeErrorMessage(TAG, ioex, "1 copyFile:" + ioex.getMessage());
            isError = true;
        } catch (Exception e) {

            writeErrorMessage(TAG, e, "2 copyFile:" + e.getMessage());
            isError = true;
        }
        // The fallback runs only when the channel copy threw, and it retries with the same source
        // and destination.
        if (isError) {
            // Opening the destination again truncates it, so a partial result from the first
            // attempt is overwritten.
            try (InputStream in = new FileInputStream(sourceFile);
                 OutputStream out = new FileOutputStream(destFile)) {

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at the end of the stream, which stops the loop. Each chunk holds
                // at most 1024 bytes.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                isSuccess = true;
            } catch (IOException ioex) {

                writeErrorMessage(TAG, ioex, "3 copyFile:" + ioex.getMessage());
            } catch (Exception e) {
                writeErrorMessage(TAG, e, "4 copyFile:" + e.getMessage());
            }
        }

        return isSuccess;
    }


    /**
     * Return a path from the full file path. For example if file name is
     * /mnt/sdcard/Pictures/example.jpg then method returns
     * /mnt/sdcard/Pictures as output
     *
     * @param fileName Full file name
     * @return Path/Folder where file was located
     */
    public static String getFilePath(String fileName) {
        String filePath = "";
        try {

            // A slash at index 0 (as in "/a.jpg"), no slash at all, or a null argument all give an
            // empty string.
            int pos = fileName.lastIndexOf("/");
            if (pos > 0) {
                filePath = fileName.substring(0, pos);

            }
        } catch (Exception e) {

        }
        return filePath;
    }

    /**
     * Returns a file name from the path string. for e.g. if path = /mnt
     * /sdcard/Pictures/image.jpg then function returns image.jpg
     *
     * @param filePathAndName Full file path + name string
     * @return File name (without folder/path)
     */
    public static String getFileName(String filePathAndName) {
        String fileName = "";
        try {

            // The name after the last slash is returned only when that slash is past index 0. So
            // "image.jpg" and "/image.jpg" both give an empty string.
            int pos = filePathAndName.lastIndexOf("/");
            if (pos > 0) {
                fileName = filePathAndName.substring(pos + 1,
                        filePathAndName.length());
            }
        } catch (Exception e) {

        }
        return fileName;
    }


    public static double kilometersToMiles(double kilometer) {
        // The float constant is widened to double before the division, so 16.093 km gives about 10
        // miles.
        double miles = kilometer / 1.6093f;
        return miles;
    }


    public static String milliSecondsToTime(
            long durationTimeMilliseconds) {
        String time = "";
        // 3,725,000 ms becomes 3725 s, then 62 min and 1 h. After the remainders this gives "1 hrs
        // : 2 mins : 5 secs". Hours are not wrapped past 24.
        long seconds = durationTimeMilliseconds / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        seconds = seconds % 60;
        minutes = minutes % 60;
        time = String.valueOf(hours) + " hrs : "
                + String.valueOf(minutes) + " mins : "
                + String.valueOf(seconds) + " secs";
        return time;
    }

    public static ArrayList<File> getListFiles(File parentDir,
                                               String desiredFileExtension) {
        ArrayList<File> inFiles = new ArrayList<File>();
        // Hidden entries are included. The result order follows listFiles and is not sorted.
        File[] files = parentDir.listFiles();
        // listFiles returns null for a missing or unreadable directory
        if (files == null) {
            return inFiles;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Each subdirectory is searched recursively, and its matches are added in place of
                // the directory itself.
                inFiles.addAll(getListFiles(file, desiredFileExtension));
            } else {
                // The match is a case-sensitive suffix test, so passing ".mp4" or "mp4" finds the
                // same files but ".MP4" does not.
                if (file.getName().endsWith(desiredFileExtension)) {
                    inFiles.add(file);
                }
            }
        }
        return inFiles;
    }

    public static void doBeep(final int volume, final int durationMilliSeconds ) {
        try {
            // The tone plays on the alarm stream. The constructor throws if no generator can be
            // created, and that failure is caught and logged below.
            final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, volume);
            tg.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, durationMilliSeconds);
            // Released once the tone has played, so repeated beeps do not use up the generators.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Posted to the main looper, so the release runs after the tone's duration
                    // even when doBeep was called from another thread.
                    tg.release();
                }
            }, durationMilliSeconds);
        } catch (Exception e) {
            Log.e(TAG,"doBeep:" + e.getMessage());
        }
    }

    /**
     * This is an instance method, unlike the rest of the class, so it needs a Common object.
     */
    public void playAlertTone(final Context context) {
        // A background thread plays the default alarm sound twice in a row so that the caller is
        // not blocked.
        Thread t = new Thread() {
            public void run() {
                MediaPlayer player = null;
                int countBeep = 0;
                while (countBeep < 2) {
                    player = MediaPlayer.create(context, Settings.System.DEFAULT_ALARM_ALERT_URI);
                    player.start();
                    countBeep++;
                    try {
                        // Sleeping for the sound's length plus 100 ms lets it finish before the
                        // player is released and the next one is created.
                        Thread.sleep(player.getDuration() + 100);
                        player.release();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();

    }

}
