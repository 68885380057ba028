package com.brilavo.thirdeyedashcam.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

/**
 * Reads a video file's duration and frames through the platform's MediaMetadataRetriever. The
 * Uri is a bare file path.
 */
public class MediaHelper {

    /**
     * Duration in milliseconds.
     */
    public static int GetDuration(Uri uri) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri.getPath());
            return Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } finally {
            retriever.release();
        }
    }

    /**
     * The frame nearest to timeMs milliseconds into the video.
     */
    public static Bitmap GetThumbnailFromVideo(Uri uri, long timeMs) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri.getPath());
            return retriever.getFrameAtTime(timeMs * 1000);
        } finally {
            retriever.release();
        }
    }
}
