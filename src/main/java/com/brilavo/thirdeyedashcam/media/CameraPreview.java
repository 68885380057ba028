/*
 * Shows a camera preview in a SurfaceView and passes each preview frame to an AvcEncoder that
 * writes a new MP4 archive file. The constructor creates the encoder at the camera's current
 * preview size and registers the view for its own surface callbacks. surfaceCreated binds the
 * camera to the surface, installs a frame callback that hands frames to the encoder and starts the
 * preview; surfaceChanged restarts it, and surfaceDestroyed stops and releases the camera. The
 * camera must be configured before this view is built, since the encoder size is read only in the
 * constructor. Still pictures delivered to it are written to a new JPG file.
 */
package com.brilavo.thirdeyedashcam.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.text.TextPaint;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brilavo.thirdeyedashcam.Common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PictureCallback, Camera.PreviewCallback {
    /**
     * Public so the owning activity can close it when recording stops; it stays null if the
     * constructor fails before creating it, and frames are then logged instead of encoded.
     */
    public AvcEncoder mAvcEncoder;
    private static String TAG = CameraPreview.class.getSimpleName();
    private Bitmap mBitmap;
    private int mImageFormat;
    /**
     * These start at the AvcEncoder QVGA constants and are overwritten with the camera's reported
     * preview size in surfaceCreated and onPreviewFrame.
     */
    private int mImageWidth = AvcEncoder.WIDTH_QVGA;
    private int mImageHeight = AvcEncoder.HEIGHT_QVGA;
    private int frameRate = AvcEncoder.FPS_30;
    private byte[] previewBuffer;
    private Paint mPaint;
    private long videoTimestamp = 0;
    private Context mContext;
    private Camera mCamera;
    private SurfaceHolder mSurfaceHolder;
    private TextPaint mTextPaint;
    private Rect mSurfaceSize;
    private float mTextWidth;
    private float mTextHeight;
    private Canvas canvas;
    private SurfaceView mSurfaceView;
    /**
     * Sized to hold one frame in the camera's preview format; it is handed back to the camera in
     * onPreviewFrame.
     */
    private byte[] mBuffer;
    private Camera.Parameters mParameters;

    /**
     * Deprecation warnings are suppressed because the constructor calls SurfaceHolder.setType, a
     * deprecated method.
     */
    @SuppressWarnings("deprecation")
    public CameraPreview(Context context, Camera camera) {
        super(context);
        // Any exception is only logged, so fields after the failing step stay unset; if it happens
        // before addCallback, the surface callbacks never arrive and no preview starts.
        try {
            File outputFile = Common.getNextUniqueFile(context, Common.FILE_TYPE_VIDEO_MP4_ARCHIVE, 0);
            writeDebugMessage(outputFile.getAbsolutePath());
            // The encoder is created at the preview size set on the camera, the size of the frames
            // it is fed.
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            mAvcEncoder = new AvcEncoder(outputFile, previewSize.width, previewSize.height);
            mContext = context;
            mCamera = camera;
            mSurfaceHolder = super.getHolder();

            // Registering here makes surfaceCreated, surfaceChanged and surfaceDestroyed run as
            // the view is attached to or removed from a window.
            mSurfaceHolder.addCallback(this);
            mSurfaceView = new SurfaceView(context);
            mSurfaceView.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT));

            mParameters = mCamera.getParameters();
            // Bytes per frame are width times height times bits per pixel, divided by 8; a 640x480
            // NV21 preview at 12 bits per pixel needs 640*480*12/8 = 460,800 bytes. Multiplying
            // before dividing keeps the result exact.
            int bufferSize = mParameters.getPreviewSize().width
                    * mParameters.getPreviewSize().height
                    * ImageFormat.getBitsPerPixel(mParameters.getPreviewFormat())
                    / 8;
            mBuffer = new byte[bufferSize];
            // On newer Android versions this setting is ignored and the type is set automatically.
            mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            mPaint = new Paint();
            mPaint.setColor(Color.GREEN);
            mPaint.setDither(true);
            mPaint.setFlags(Paint.SUBPIXEL_TEXT_FLAG);
            mPaint.setTextSize(48);
            mPaint.setTypeface(Typeface.SANS_SERIF);

        } catch (Exception e) {
            writeErrorMessage("CameraPreview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        writeDebugMessage("surfaceCreated");
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            // The preview needs a display before startPreview, so this comes first; if it throws,
            // nothing below runs and no preview starts.
            mCamera.setPreviewDisplay(holder);
            mParameters = mCamera.getParameters();
            writeDebugMessage("Preview1 Framerate: " + mParameters.getPreviewFrameRate());
            writeDebugMessage("Preview1 imageWidth: " + mParameters.getPreviewSize().width
                    + " imageHeight: " + mParameters.getPreviewSize().height);
            // Records the size, rate and format the camera reports now, which include any settings
            // applied before this view was built.
            mImageWidth = mParameters.getPreviewSize().width;
            mImageHeight = mParameters.getPreviewSize().height;
            frameRate = mParameters.getPreviewFrameRate();
            mImageFormat = mParameters.getPreviewFormat();

            // ALPHA_8 keeps one byte per pixel, so this bitmap takes width times height bytes.
            mBitmap = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ALPHA_8);
            mParameters = mCamera.getParameters();
            int bufferSize = mParameters.getPreviewSize().width
                    * mParameters.getPreviewSize().height
                    * ImageFormat.getBitsPerPixel(mParameters.getPreviewFormat())
                    / 8;
            mBuffer = new byte[bufferSize];
            // mBuffer is not given to the camera here; each frame goes to AvcEncoder.encode, and
            // errors are caught per frame so a failed frame is logged instead of propagating out
            // of the camera callback.
            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    writeDebugMessage("onPreviewFrame: " + String.valueOf(data.length));
                    try {
                        if (mAvcEncoder != null) {
                            mAvcEncoder.encode(data);
                        } else {
                            writeDebugMessage("onPreviewFrame: mAvcEncoder is null");
                        }
                    } catch (Exception e) {
                        writeErrorMessage("onPreviewFrame error" + e.getMessage());
                    }
                }
            });
            mCamera.startPreview();
        } catch (Exception e) {
            writeErrorMessage("surfaceCreated::: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            // The frame callback is cleared before stopping and releasing, so no frame reaches the
            // encoder during teardown; after release the activity can open the camera again on its
            // next start.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        } catch (RuntimeException e) {
            writeErrorMessage(e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // The new size is recorded even when the method returns early below.
        mSurfaceSize = new Rect(0, 0, w, h);
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.

        if (mSurfaceHolder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            // A failure here, such as when no preview is running, is logged, and the restart below
            // is still attempted.
            mCamera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
            writeErrorMessage("surfaceChanged::stopPreview()" + e.getMessage());
        }

        // start preview with new settings
        try {
            // Rebinding the holder and starting again picks up any change in surface size or
            // format.
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
        } catch (Exception e) {
            writeErrorMessage("Error starting camera preview: " + e.getMessage());
        }
    }

    /**
     * Call only after startPreview. Face detection starts only when the camera reports it can
     * detect at least one face, and a failure is logged rather than thrown.
     */
    public void startFaceDetection() {
        // Try starting Face Detection
        try {
            Camera.Parameters params = mCamera.getParameters();
            // start face detection only *after* preview has started
            if (params.getMaxNumDetectedFaces() > 0) {
                // camera supports face detection, so can start it:
                mCamera.startFaceDetection();
            }
        } catch (RuntimeException e) {
            writeErrorMessage("startFaceDetection:" + e.getMessage());
            e.printStackTrace();
        }

    }

/**
 * Logs how many faces were seen and the centre of the first; the rectangle is in the camera's
 * -1000 to 1000 space, so a face in the middle reports about X 0, Y 0.
 */
class MyFaceDetectionListener implements Camera.FaceDetectionListener {

    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        try {
            // With an empty array nothing is logged, which also keeps faces[0] from being read out
            // of range.
            if (faces.length > 0) {
                String msg = "face detected: " + faces.length +
                        " Face 1 Location X: " + faces[0].rect.centerX() +
                        "Y: " + faces[0].rect.centerY();
                writeDebugMessage(msg);
            }
        } catch (RuntimeException e) {
            writeErrorMessage("onFaceDetection:" + e.getMessage());
            e.printStackTrace();
        }
    }
}

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // A null file means no destination could be created; the picture data is dropped after a
        // log entry.
        File pictureFile = Common.getNextUniqueFile(mContext, Common.FILE_TYPE_IMAGE_JPG, 0);
        if (pictureFile == null) {
            {
                Log.d(TAG, "Error creating media file, check storage permissions: ");
            }
            return;
        } else {
            // The stream is closed also when the write fails.
            try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
                fos.write(data);
            } catch (FileNotFoundException e) {
                {
                    Log.d(TAG, "File not found: " + e.getMessage());
                }
            } catch (IOException e) {
                {
                    Log.d(TAG, "Error accessing file: " + e.getMessage());
                }
            }
        }

    }

    /**
     * The size is read from the camera on every frame, and an int is allocated per pixel on each
     * call, so 640x480 gives 307,200 ints.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            if (previewSize != null) {
                mImageWidth = previewSize.width;
                mImageHeight = previewSize.height;
                if (mAvcEncoder != null) {
                    mAvcEncoder.offerEncoder(data);
                }

                int[] rgbBuffer = new int[mImageWidth * mImageHeight];
                // Decodes the YUV420SP frame into RGB and writes it back into data in the same
                // layout, overwriting data in place after offerEncoder has received it.
                ImageProcessing.decodeYUV420SP(rgbBuffer, data, mImageWidth, mImageHeight);
                ImageProcessing.encodeYUV420SP(data, rgbBuffer, mImageWidth, mImageHeight);
                try {
                    // Returns mBuffer to the camera's queue of callback buffers so a later frame
                    // can fill it; a failure here only skips this handoff.
                    camera.addCallbackBuffer(mBuffer);
                } catch (Exception e) {
                    writeErrorMessage("addCallbackBuffer error");
                }
            }
        } catch (Exception e) {
            writeErrorMessage("onPreviewFrame:" + e.getMessage());
        }
    }

    /**
     * Autofocus is chosen only when the device lists it, because an unsupported mode makes
     * setParameters fail. NV21 is the YUV420SP layout the frame helpers work on.
     */
    private void applyCameraParameters() {
        writeDebugMessage("applyCameraParameters");
        try {
            if (mCamera != null) {
                Camera.Parameters p = mCamera.getParameters();

                // set autofocus
                List<String> focusModes = p.getSupportedFocusModes();
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
                p.setPreviewFormat(ImageFormat.NV21);
                mCamera.setParameters(p);
            }
        } catch (RuntimeException e) {
            writeErrorMessage("applyCameraParameters:" + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Both areas use Camera.Area coordinates from -1000 to 1000 on each axis: a 200x200 square at
     * the centre with weight 600 and one at the top right corner with weight 400. When metering
     * areas are unsupported, unchanged parameters are written back.
     */
    private void applyCameraMetering() {
        writeDebugMessage("applyCameraMetering");
        List<Camera.Area> meteringAreas;
        try {
            if (mCamera != null) {
                Camera.Parameters params = mCamera.getParameters();
                if (params.getMaxNumMeteringAreas() > 0) { // check that metering areas are supported
                    meteringAreas = new ArrayList<Camera.Area>();
                    Rect areaRect1 = new Rect(-100, -100, 100, 100);    // specify an area in center of image
                    meteringAreas.add(new Camera.Area(areaRect1, 600)); // set weight to 60%
                    Rect areaRect2 = new Rect(800, -1000, 1000, -800);  // specify an area in upper right of image
                    meteringAreas.add(new Camera.Area(areaRect2, 400)); // set weight to 40%
                    params.setMeteringAreas(meteringAreas);
                }
                mCamera.setParameters(params);

            }
        } catch (RuntimeException e) {
            writeErrorMessage("applyCameraMetering:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Both logging helpers have empty bodies, so every message passed to them is dropped.
     */
    private void writeDebugMessage(String message) {
    }

    private void writeErrorMessage(String message) {
    }

}
