package com.brilavo.thirdeyedashcam.media;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.brilavo.thirdeyedashcam.BaseAppCompatActivity;
import com.brilavo.thirdeyedashcam.Common;
import com.brilavo.thirdeyedashcam.R;

import java.io.IOException;

/**
 * Shows a camera preview and toggles MediaRecorder recording with one button. Recording also
 * closes the preview's encoder on stop.
 */
public class CameraActivity extends BaseAppCompatActivity {
    private static String TAG = CameraActivity.class.getSimpleName();
    private Camera mCamera;
    private CameraPreview mCameraPreview;
    private Button mCaptureButton;
    private FrameLayout mainLayout;

    private boolean isRecording=false;

    private int PreviewSizeWidth=640;
    private int PreviewSizeHeight=480;

    private MediaRecorder mMediaRecorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        toolbar.setVisibility(View.GONE);

        // Create an instance of Camera
        mCamera = getCameraInstance();

        // Without a camera the screen still opens; Capture tries to open it again.
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewFormat(ImageFormat.NV21);
            // Sets the preview to 1280x720 NV21 where the device lists that size as supported.
            if (parameters.getSupportedPreviewSizes().contains(mCamera.new Size(AvcEncoder.WIDTH_720P, AvcEncoder.HEIGHT_720P))) {
                parameters.setPreviewSize(AvcEncoder.WIDTH_720P, AvcEncoder.HEIGHT_720P);
            }
            mCamera.setParameters(parameters);
        }

        // Create our Preview view and set it as the content of our activity.
        mCameraPreview = new CameraPreview(getApplicationContext(), mCamera);
        FrameLayout previewFrameLayout = (FrameLayout) findViewById(R.id.camera_preview);
        previewFrameLayout.addView(mCameraPreview);

        mCaptureButton = (Button) findViewById(R.id.button_capture);
        mCaptureButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isRecording) {
                        // The preview's encoder, where it was made, is closed before the recorder
                        // is stopped.
                        if (mCameraPreview.mAvcEncoder != null) {
                            mCameraPreview.mAvcEncoder.close();
                        }
                        // stop recording and release camera
                        mMediaRecorder.stop();  // stop the recording
                        releaseMediaRecorder(); // release the MediaRecorder object
                        // releaseMediaRecorder() has already locked the camera, so this is a
                        // second lock on the same camera.
                        mCamera.lock();         // take camera access back from MediaRecorder

                        // inform the user that recording has stopped
                        setCaptureButtonText("Capture");
                        isRecording = false;
                        writeDebugMessage(TAG, "Stop Recording");
                    } else {
                        // initialize video camera
                            if (prepareVideoRecorder()) {
                            // Camera is available and unlocked, MediaRecorder is prepared,
                            // now you can start recording
                            mMediaRecorder.start();

                            // inform the user that recording has started
                            setCaptureButtonText("Stop");
                            isRecording = true;
                            writeDebugMessage(TAG, "Start Recording");
                        } else {
                            // prepare didn't work, release the camera
                            releaseMediaRecorder();
                        }
                    }
                }
            }
        );
    }

    private void setCaptureButtonText(String caption) {
        mCaptureButton.setText(caption);
    }

    /** A safe way to get an instance of the Camera object. */
    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            // Camera.open() with no argument opens the first back-facing camera. It fails if
            // another client holds it.
            c = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e){
            Log.e(TAG, "Camera is not available (in use or does not exist)" + e.getMessage());
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * MediaRecorder setup must follow this order: unlock and attach the camera, set sources, set
     * the profile (which fixes output format and encoders), set the output file and preview, then
     * prepare. Returns false after releasing the recorder when a step throws, also when no camera
     * can be opened.
     */
    private boolean prepareVideoRecorder(){
        boolean success = true;

        try {
            if (mCamera == null) {
                mCamera = getCameraInstance();
            }

            mMediaRecorder = new MediaRecorder();

            // Step 1: Unlock and set camera to MediaRecorder
            mCamera.unlock();
            mMediaRecorder.setCamera(mCamera);

            // Step 2: Set sources
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            // Always false, so only the QUALITY_HIGH profile is used.
            boolean isTimeLapseVideo = false;
            if(isTimeLapseVideo) {
                mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_TIME_LAPSE_HIGH));
                // A capture rate of 0.1 fps is one frame every 10 seconds.
                mMediaRecorder.setCaptureRate(.1);
            } else {
                mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
            }

            // Step 4: Set output file
            String filePath = Common.getNextUniqueFile(getApplicationContext(), Common.FILE_TYPE_VIDEO_MP4_ARCHIVE, 0).getAbsolutePath();
            writeDebugMessage(TAG, filePath);
            mMediaRecorder.setOutputFile(filePath);

            // Step 5: Set the preview output
            mMediaRecorder.setPreviewDisplay(mCameraPreview.getHolder().getSurface());

            // Step 6: Prepare configured MediaRecorder
            mMediaRecorder.prepare();
        } catch (RuntimeException e) {
            writeErrorMessage(TAG, e, "RuntimeException preparing MediaRecorder: " + e.getMessage());
            e.printStackTrace();
            releaseMediaRecorder();
            success=false;
        } catch (IOException e) {
            writeErrorMessage(TAG, e, "IOException preparing MediaRecorder: " + e.getMessage());
            e.printStackTrace();
            releaseMediaRecorder();
            success=false;
        }

        return success;
    }

    @Override
    protected void onPause() {
        try {
            // The recorder is released before the camera because releaseMediaRecorder() calls
            // mCamera.lock(). With mCamera already null that would throw, and the error would only
            // be logged.
            super.onPause();
            releaseMediaRecorder();     // if you are using MediaRecorder, release it first
            releaseCamera();              // release the camera immediately on pause event
            // Releasing the recorder ended any recording, so the next tap starts a new one.
            isRecording = false;
            setCaptureButtonText("Capture");
        } catch (Exception ex) {
            writeErrorMessage(TAG, ex, "onPause:" + ex.getMessage());
        }
    }

    private void releaseMediaRecorder(){
        try {
            if (mMediaRecorder != null) {
                // reset() clears the configuration before release() frees the native recorder.
                // Nulling the field makes repeat calls do nothing.
                mMediaRecorder.reset();   // clear recorder configuration
                mMediaRecorder.release(); // release the recorder object
                mMediaRecorder = null;
                mCamera.lock();           // lock camera for later use
            }
        } catch (Exception ex) {
            writeErrorMessage(TAG, ex, "releaseMediaRecorder:" + ex.getMessage());
        }
    }

    private void releaseCamera(){
        try {
            if (mCamera != null) {
                // Releasing here frees the camera for other apps. mCamera is then null, and
                // prepareVideoRecorder reopens it.
                mCamera.release();        // release the camera for other applications
                mCamera = null;
            }
        } catch (Exception ex) {
            writeErrorMessage(TAG, ex, "releaseCamera:" + ex.getMessage());
        }
    }
}
