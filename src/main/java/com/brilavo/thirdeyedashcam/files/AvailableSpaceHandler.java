/*
 * Reports the free space on the external storage root in whole megabytes, read through StatFs.
 */
package com.brilavo.thirdeyedashcam.files;

import android.os.Environment;
import android.os.StatFs;

/**
 * Free space on the external storage.
 */
public class AvailableSpaceHandler {

    private static final long BYTES_PER_MB = 1024 * 1024;

    public static long getExternalAvailableSpaceInMB() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Integer division rounds down: 536870912 free bytes give 512, and anything under 1048576
        // bytes gives 0.
        return statFs.getAvailableBytes() / BYTES_PER_MB;
    }
}
