/*
 * Tests CameraPreview and AvcEncoder on a 640x480 NV21 back camera. The registered AVC encoder
 * copies each input buffer to its output, so whatever the encoder writes can be compared byte for
 * byte with the frames it was fed. Each test gets a fresh camera and preview from @Before, and
 * output files are found by listing the single file in a public Pictures or Movies subfolder. The
 * tests cover saving pictures, preview frames going through the encoder and ImageProcessing back
 * into the camera's callback buffer, raw byte writes, going on after failed writes, and face
 * detection gated on the camera's reported face limit.
 */
package com.brilavo.thirdeyedashcam.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {

    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    /**
     * NV21 has a full-size luma plane and a quarter-size interleaved V/U plane, so 640*480*3/2 =
     * 460800 bytes.
     */
    private static final int FRAME_SIZE = WIDTH * HEIGHT * 3 / 2;

    private Camera mCamera;
    private CameraPreview mPreview;

    @Before
    public void openPreview() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // The device's encoder here hands each input frame out unchanged.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(FRAME_SIZE, FRAME_SIZE, (in, out) -> out.put(in)));
        mCamera = Camera.open();
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);
        parameters.setPreviewSize(WIDTH, HEIGHT);
        mCamera.setParameters(parameters);
        // The preview gets a camera that is already configured; the encoder-size check below
        // depends on these parameters.
        mPreview = new CameraPreview(RuntimeEnvironment.getApplication(), mCamera);
    }

    /**
     * Exactly one file must be present, so an extra or missing write fails the test here.
     */
    private static File onlyFileIn(String type, String folder) {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(type), folder).listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void pictureTakenIsWrittenToThePicturesFolder() throws Exception {
        // JPEG start and end markers around three filler bytes; the file is compared byte for
        // byte, so the data must be written unchanged.
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        mPreview.onPictureTaken(jpeg, mCamera);

        File picture = onlyFileIn(Environment.DIRECTORY_PICTURES, "dash_cam_pictures");
        assertTrue(picture.getName().matches("picture_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpg"));
        assertArrayEquals(jpeg, Files.readAllBytes(picture.toPath()));
    }

    @Test
    public void previewFrameFeedsTheEncoderAndComesBackThroughImageProcessing() throws Exception {
        // Luma 0 lies below the video range: the round trip through ARGB brings it up to 16.
        byte[] frame = new byte[FRAME_SIZE];
        // Every chroma byte is set to the neutral 128, so only luma changes in the round trip.
        Arrays.fill(frame, WIDTH * HEIGHT, FRAME_SIZE, (byte) 128);
        // sent keeps the original bytes, because frame is changed in place and checked afterwards.
        byte[] sent = frame.clone();

        // The encoder hands out a frame's output on a later call, as a device's does.
        mPreview.onPreviewFrame(sent.clone(), mCamera);
        // The first call's output only comes out on this second call, so the archive then holds at
        // least the first frame.
        mPreview.onPreviewFrame(frame, mCamera);
        // The encoder works at the preview's size, the size of the frames it is fed.
        MediaFormat format = ReflectionHelpers.<MediaCodec>getField(mPreview.mAvcEncoder, "mMediaCodec").getInputFormat();
        assertEquals(WIDTH, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(HEIGHT, format.getInteger(MediaFormat.KEY_HEIGHT));
        // Closing the encoder finishes the file before it is read.
        mPreview.mAvcEncoder.close();

        byte[] written = Files.readAllBytes(onlyFileIn(Environment.DIRECTORY_MOVIES, "dash_cam_archive").toPath());
        // Only the first FRAME_SIZE bytes are compared: the copy of the first frame, still at luma
        // 0.
        assertArrayEquals(sent, Arrays.copyOf(written, FRAME_SIZE));
        for (int i = 0; i < WIDTH * HEIGHT; i++) {
            assertEquals(16, frame[i]);
        }
        assertEquals((byte) 128, frame[FRAME_SIZE - 1]);
        byte[] returned = shadowOf(mCamera).getAddedCallbackBuffers().get(0);
        // The buffer handed back to the camera must be the preview's own mBuffer object, not a
        // copy of it.
        assertSame(ReflectionHelpers.getField(mPreview, "mBuffer"), returned);
    }

    @Test
    public void byteWriteTestWritesTheBytesToTheEncoderFile() throws Exception {
        byte[] bytes = {1, 2, 3, 4};
        mPreview.mAvcEncoder.byteWriteTest(bytes);
        mPreview.mAvcEncoder.close();

        assertArrayEquals(bytes, Files.readAllBytes(onlyFileIn(Environment.DIRECTORY_MOVIES, "dash_cam_archive").toPath()));
    }

    /**
     * The timeout fails the test if encode hangs or keeps retrying after a write fails.
     */
    @Test(timeout = 20000)
    public void encodeGoesOnPastAWriteThatFails() {
        // /dev/full refuses every write, as full storage does.
        AvcEncoder encoder = new AvcEncoder(new File("/dev/full"), WIDTH, HEIGHT);
        byte[] frame = new byte[FRAME_SIZE];
        // Three calls in a row: the test passes only if no exception escapes and each call
        // returns.
        for (int i = 0; i < 3; i++) {
            encoder.encode(frame);
        }
    }

    @Test
    public void faceDetectionStartsOnlyWhereTheCameraSupportsIt() {
        // Without the max-num-detected-faces-hw parameter the camera reports no face support, so
        // nothing may start.
        mPreview.startFaceDetection();
        assertFalse(ReflectionHelpers.<Boolean>getField(mCamera, "mFaceDetectionRunning"));

        Camera.Parameters parameters = mCamera.getParameters();
        parameters.set("max-num-detected-faces-hw", 2);
        mCamera.setParameters(parameters);
        mPreview.startFaceDetection();
        assertTrue(ReflectionHelpers.<Boolean>getField(mCamera, "mFaceDetectionRunning"));
        // A second start is refused by the camera and only logged.
        mPreview.startFaceDetection();
        assertTrue(ReflectionHelpers.<Boolean>getField(mCamera, "mFaceDetectionRunning"));
    }
}
