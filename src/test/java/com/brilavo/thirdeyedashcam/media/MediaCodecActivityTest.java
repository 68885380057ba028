/*
 * A Robolectric test of MediaCodecActivity. Pressing play places a CameraPreview in the frame,
 * preview callbacks feed NV21 frames to the AVC encoder, and stop removes the preview and closes
 * the encoder, leaving one archive file. The registered encoder inverts every byte, so the file's
 * content shows each byte went through the codec rather than being written raw. It reuses
 * CameraActivityTest's helpers for the 1280x720 back camera.
 */
package com.brilavo.thirdeyedashcam.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Environment;
import android.widget.FrameLayout;

import com.brilavo.thirdeyedashcam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaCodecActivityTest {

    /**
     * 1280*720*3/2 = 1382400 bytes, one NV21 frame at 720p.
     */
    private static final int FRAME_SIZE = 1280 * 720 * 3 / 2;

    @Before
    public void registerDevice() {
        CameraActivityTest.addBackCameraWith720p();
        // The device's encoder: buffers that fit a frame; its output here is the inverted input.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(
                FRAME_SIZE, FRAME_SIZE, (in, out) -> {
                    // Each input byte is written inverted; for example, 0x01 comes out as 0xfe.
                    while (in.hasRemaining()) {
                        out.put((byte) ~in.get());
                    }
                }));
    }

    @Test
    public void playEncodesPreviewFramesIntoTheArchiveUntilStop() throws Exception {
        MediaCodecActivity activity = Robolectric.setupActivity(MediaCodecActivity.class);
        activity.findViewById(R.id.fabPlay).performClick();

        FrameLayout previewFrame = activity.findViewById(R.id.camera_preview);
        CameraPreview preview = (CameraPreview) previewFrame.getChildAt(0);
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        CameraActivityTest.assertPreviewIs720pNv21(camera);

        // The surface callback is called by hand here so the preview starts on the camera.
        preview.surfaceCreated(preview.getHolder());
        assertTrue(shadowOf(camera).isPreviewing());
        byte[] frame = new byte[FRAME_SIZE];
        for (int i = 0; i < frame.length; i++) {
            // (byte) i wraps every 256 bytes, giving a pattern in which misplaced bytes show up.
            frame[i] = (byte) i;
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // Two callbacks; the length check below needs both frames in the file by the time stop has
        // run.
        shadowOf(camera).invokePreviewCallback(frame);
        activity.findViewById(R.id.fabStop).performClick();
        // Removing the preview destroys its surface, which releases the camera for the next play.
        assertEquals(0, previewFrame.getChildCount());

        File archive = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "dash_cam_archive");
        File[] files = archive.listFiles();
        assertEquals(1, files.length);
        byte[] written = Files.readAllBytes(files[0].toPath());
        // The file holds exactly two frames' worth of output, with nothing extra written.
        assertEquals(2 * FRAME_SIZE, written.length);
        for (int i = 0; i < 2 * FRAME_SIZE; i++) {
            // i % FRAME_SIZE maps each written byte to its offset in the frame, since both frames
            // sent were identical.
            assertEquals((byte) ~frame[i % FRAME_SIZE], written[i]);
        }
        // Stop must also leave the preview's encoder without a MediaCodec.
        assertNull(ReflectionHelpers.getField(preview.mAvcEncoder, "mMediaCodec"));
    }
}
