/*
 * Robolectric tests drive the recording screen through its capture button. They check, through the
 * shadow camera, the shadow MediaRecorder and private fields read by reflection, that one click
 * starts recording into the Movies archive folder and a second click stops it. The @Before step
 * registers a back camera with a 1280x720 preview size and a QUALITY_HIGH camcorder profile for
 * camera 0. The two static helpers are shared with MediaCodecActivityTest, so both screens see the
 * same device. The second test checks that pausing while recording resets the button, so a later
 * click records again.
 */
package com.brilavo.thirdeyedashcam.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.widget.Button;
import android.widget.FrameLayout;

import com.brilavo.thirdeyedashcam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Before
    public void registerBackCamera() {
        addBackCameraWith720p();
        // The profile is registered under camera id 0, the same id as the back camera, at 1280x720
        // and 30 fps, so a QUALITY_HIGH lookup for that camera matches the 720p preview size.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH,
                        MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                        6000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
    }

    /** A back camera that lists 1280x720 among its preview sizes; both recording screens use it. */
    static void addBackCameraWith720p() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Camera.open() with no id opens the first back-facing camera, so the camera info must be
        // registered before this call.
        shadowOf(Camera.open().getParameters()).addSupportedPreviewSize(1280, 720);
    }

    /**
     * NV21 is the layout the YUV code in this package reads, so the screen must have set both the
     * size and the format.
     */
    static void assertPreviewIs720pNv21(Camera camera) {
        assertEquals(1280, camera.getParameters().getPreviewSize().width);
        assertEquals(720, camera.getParameters().getPreviewSize().height);
        assertEquals(ImageFormat.NV21, camera.getParameters().getPreviewFormat());
    }

    @Test
    public void captureRecordsIntoTheArchiveAndStopEndsIt() {
        // setupActivity runs create, start and resume, so the preview and camera exist before any
        // click.
        CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
        FrameLayout previewFrame = activity.findViewById(R.id.camera_preview);
        CameraPreview preview = (CameraPreview) previewFrame.getChildAt(0);
        // mCamera is private; it is read here so it can be compared with the camera handed to the
        // recorder.
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        assertPreviewIs720pNv21(camera);

        Button capture = activity.findViewById(R.id.button_capture);
        capture.performClick();

        assertEquals("Stop", capture.getText().toString());
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "mMediaRecorder");
        ShadowMediaRecorder shadowRecorder = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
        // The recorder must be given the activity's own camera rather than opening another one.
        assertEquals(camera, shadowRecorder.getCamera());
        File output = new File(shadowRecorder.getOutputPath());
        File archive = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "dash_cam_archive");
        assertEquals(archive, output.getParentFile());
        // The pattern takes a four-digit field and then five two-digit fields, so only the shape
        // of the timestamp is checked, not its value.
        assertTrue(output.getName().matches("archived_video_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.mp4"));

        capture.performClick();

        assertEquals("Capture", capture.getText().toString());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowRecorder.getState());
        // Stopping must also leave the preview's encoder without a MediaCodec.
        assertNull(ReflectionHelpers.getField(preview.mAvcEncoder, "mMediaCodec"));
    }

    @Test
    public void captureAfterAPauseWhileRecordingStartsANewRecording() {
        // The controller is kept so the test can drive pause and resume itself.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        Button capture = controller.get().findViewById(R.id.button_capture);
        capture.performClick();
        controller.pause().resume();
        // After the pause the button reads Capture again, so pausing ended the running recording.
        assertEquals("Capture", capture.getText().toString());

        capture.performClick();

        assertEquals("Stop", capture.getText().toString());
        // The field is read again after the new click; it must now hold a recorder in the
        // recording state.
        MediaRecorder recorder = ReflectionHelpers.getField(controller.get(), "mMediaRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
    }
}
