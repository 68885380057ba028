/*
 * Activity with play and stop buttons that records camera video through CameraPreview. Play opens
 * the camera, asks for NV21 frames and for 720p when the device offers it, and applies those
 * settings before building the preview, so its encoder is sized from the final preview size.
 * Adding the view to the layout creates its surface, which starts the preview and encoding. Stop
 * closes the encoder and removes the view, and the surface teardown then releases the camera.
 */
package com.brilavo.thirdeyedashcam.media;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.brilavo.thirdeyedashcam.R;

public class MediaCodecActivity extends AppCompatActivity {

    private static String TAG = MediaCodecActivity.class.getSimpleName();
    private CameraPreview mCameraPreview;
    private Camera mCamera;
    private FloatingActionButton mFabPlay;
    private FloatingActionButton mFabStop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_codec);
        mFabPlay = (FloatingActionButton) findViewById(R.id.fabPlay);
        mFabPlay.setVisibility(View.VISIBLE);
        mFabPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRecording();
            }
        });
        mFabStop = (FloatingActionButton) findViewById(R.id.fabStop);
        mFabStop.setVisibility(View.VISIBLE);
        mFabStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopRecording();
            }
        });
    }

    private void startRecording() {
        // If the camera is still held, for example after pressing play twice without stop,
        // Camera.open throws, getCameraInstance returns null and this press does nothing.
        mCamera = getCameraInstance();
        if (mCamera == null) {
            return;
        }

        Camera.Parameters p = mCamera.getParameters();

        p.setPreviewFormat(ImageFormat.NV21);
        // 1280x720 only where the device lists it, since setParameters refuses other sizes.
        if (p.getSupportedPreviewSizes().contains(mCamera.new Size(AvcEncoder.WIDTH_720P, AvcEncoder.HEIGHT_720P))) {
            p.setPreviewSize(AvcEncoder.WIDTH_720P, AvcEncoder.HEIGHT_720P);
        }
        // This has to happen before the CameraPreview is constructed, because the preview reads
        // the preview size once to size its encoder.
        mCamera.setParameters(p);
        mCameraPreview = new CameraPreview(this, mCamera);
        FrameLayout previewFrameLayout = (FrameLayout) findViewById(R.id.camera_preview);
        previewFrameLayout.addView(mCameraPreview);
        Toast.makeText(this, "Start Recording", Toast.LENGTH_LONG).show();
    }

    private void stopRecording() {
        // The encoder is closed, then the preview is removed: that destroys its surface, which
        // releases the camera, so the next play can open it again.
        if (mCameraPreview != null && mCameraPreview.mAvcEncoder != null) {
            mCameraPreview.mAvcEncoder.close();
        }
        ((FrameLayout) findViewById(R.id.camera_preview)).removeView(mCameraPreview);
        Toast.makeText(this, "Stop Recording", Toast.LENGTH_LONG).show();

    }

    /**
     * Opens the first back-facing camera. It returns null both when opening throws and when
     * Camera.open returns null because the device has no back-facing camera.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
            Log.e(TAG, "Camera is not available (in use or does not exist)" + e.getMessage());
        }
        return c; // returns null if camera is unavailable
    }


    /**
     * Both logging helpers have empty bodies, so their messages are discarded.
     */
    private void writeDebugMessage(String message) {
    }

    private void writeErrorMessage(String message) {
    }
}
