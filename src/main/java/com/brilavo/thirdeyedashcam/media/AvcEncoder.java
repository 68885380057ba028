/*
 * Encodes raw frames to H.264 with MediaCodec and appends the encoded output to a file. The
 * constructor configures and starts the codec, then opens a buffered stream on the file; a failure
 * in either step is caught and leaves that part null. Callers then push one frame at a time
 * through offerEncoder or encode, each synchronized on the encoder. Both queue the frame and write
 * whatever output is ready without waiting. close queues end of stream, closes the file and
 * releases the codec.
 */
package com.brilavo.thirdeyedashcam.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Wraps a MediaCodec H.264 encoder and writes each encoded output buffer straight to a file.
 * It encodes at the size it is given, 6,000,000 bit/s, 30 fps and a key frame every 10 s.
 */
public class AvcEncoder {
    private static String TAG = AvcEncoder.class.getSimpleName();
    /**
     * Bit rates are in bits per second, the unit KEY_BIT_RATE takes; 6,000,000 bit/s at 30 fps
     * averages 200,000 bits, or 25,000 bytes, per frame.
     */
    public static final int BITRATE_QCIF = 1000000;
    public static final int BITRATE_QVGA = 2000000;
    public static final int BITRATE_720P = 6000000;
    public static final int IFRAME_INTERVAL_5 = 5;
    public static final int IFRAME_INTERVAL_10 = 10;
    public static final int FPS_30 = 30;
    public static final int FPS_15 = 15;
    public static final int HEIGHT_QCIF = 144;
    public static final int WIDTH_QCIF = 176;
    public static final int HEIGHT_QVGA = 240;
    public static final int WIDTH_QVGA = 320;
    public static final int HEIGHT_720P = 720;
    public static final int WIDTH_720P = 1280;

    /**
     * Width and height are replaced by the constructor's arguments; bit rate, frame rate and key
     * frame interval keep these values.
     */
    private int mWidth = WIDTH_720P;
    private int mHeight = HEIGHT_720P;
    private int mBitRate = BITRATE_720P;
    private int mFrameRate = FPS_30;
    private int mIFrameInterval = IFRAME_INTERVAL_10;

    private BufferedOutputStream mOutputStream;
    private BufferedOutputStream mInputStream;

    private MediaCodec mMediaCodec;
    /**
     * Refetched from the codec at the start of each offerEncoder and encode call, so indexes from
     * the dequeue calls match the current arrays.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    public AvcEncoder(File file, int width, int height){
        try {
            // initAvcEncoder catches its own failures, so the file is still opened even when the
            // codec could not be created.
            initAvcEncoder(width,height);
            writeDebugMessage("Thread Id: " + Thread.currentThread().getId());
            try {
                mOutputStream = new BufferedOutputStream(new FileOutputStream(file));
                writeDebugMessage("AvcEncoder::outputStream initialized:" + file.getAbsolutePath());
            } catch (Exception ex) {
                writeErrorMessage("AvcEncoder::outputStream initialized" + ex.getMessage());
                ex.printStackTrace();
            }
        } catch (Exception e) {
            writeDebugMessage("AvcEncoder:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The format is built from the width and height arguments, which replace mWidth and mHeight,
     * and the mBitRate, mFrameRate and mIFrameInterval fields.
     */
    private void initAvcEncoder(int width,int height){
        try {
            mWidth = width;
            mHeight = height;

            // With COLOR_FormatYUV420Flexible each input frame is YUV 4:2:0, width times height
            // times 1.5 bytes; 1280x720 needs 1,382,400 bytes.
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mIFrameInterval);

            // The codec must be configured with the format before start, and started before any
            // buffer can be dequeued.
            mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mMediaCodec.start();
        } catch (Exception e) {
            writeDebugMessage("initAvcEncoder:" + e.getMessage());
            e.printStackTrace();
        }
    }

    public void close() {
        try {
            writeDebugMessage("close()");
            // Input comes through ByteBuffers, so the end of input is an empty buffer with the
            // end-of-stream flag; signalEndOfInputStream is only for an input surface.
            int inputBufferIndex = mMediaCodec.dequeueInputBuffer(0);
            // A timeout of 0 does not wait, so when no input buffer is free the end-of-stream
            // marker is not queued.
            if (inputBufferIndex >= 0) {
                mMediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            if(mOutputStream != null) {
                mOutputStream.flush();
                mOutputStream.close();
            }
            // The stream is flushed and closed before the codec is stopped and released; a
            // released codec cannot be used again, hence the null.
            if(mMediaCodec !=null) {
                mMediaCodec.stop();
                mMediaCodec.release();
                mMediaCodec = null;
            }
        } catch (Exception ex) {
            writeErrorMessage("AvcEncoder::close():"+ ex.getMessage());
            ex.printStackTrace();
        }
    }

    public synchronized void offerEncoder(byte[] input) {
        try {
            writeDebugMessage("offerEncoder");

            inputBuffers = mMediaCodec.getInputBuffers();
            outputBuffers = mMediaCodec.getOutputBuffers();

            // A timeout of -1 blocks until the codec frees an input buffer, so a busy encoder
            // stalls the caller here.
            int inputBufferIndex = mMediaCodec.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                // put throws BufferOverflowException if the frame is larger than the buffer; the
                // outer catch takes it and the frame is dropped.
                inputBuffer.put(input);
                // Each frame is queued at offset 0 with presentation time 0 and no flags.
                mMediaCodec.queueInputBuffer(inputBufferIndex, 0, input.length, 0, 0);
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Output is polled with a zero timeout, so only buffers already finished are written
            // here; the rest are written by a later call.
            int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);

            // Any negative result, including try-again-later and the buffers-changed and
            // format-changed notices, ends the loop; the arrays are refreshed on the next call.
            while (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                byte[] outData = new byte[bufferInfo.size];
                outputBuffer.get(outData);
                try {
                    // outData already starts at bufferInfo.offset, where the codec put the buffer's
                    // position.
                    mOutputStream.write(outData, 0, outData.length);

                    mOutputStream.flush();
                    writeDebugMessage(outData.length + " bytes written");
                } catch (Exception ex) {
                    writeErrorMessage("Outputstream write failed");
                    ex.printStackTrace();
                }

                // Returns the buffer to the codec; without this the codec runs out of output
                // buffers.
                mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            }
        } catch (Exception ex) {
            writeErrorMessage("offerEncoder:" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Same flow as offerEncoder but without an outer catch, so codec and buffer errors reach the
     * caller, and it returns without draining output when no input buffer is given.
     */
    public synchronized void encode(byte[] data) {
        inputBuffers = mMediaCodec.getInputBuffers();
        outputBuffers = mMediaCodec.getOutputBuffers();
        int inputBufferIndex = mMediaCodec.dequeueInputBuffer(-1);
        writeDebugMessage("inputBufferIndex-->"+inputBufferIndex);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(data);
            mMediaCodec.queueInputBuffer(inputBufferIndex, 0, data.length, 0, 0);
        } else {
            return;
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo,0);
        writeDebugMessage("outputBufferIndex-->" + outputBufferIndex);

        // The loop runs while buffers keep coming; a negative code is handled once and then ends
        // it.
        do {
            if (outputBufferIndex >= 0) {
                ByteBuffer outBuffer = outputBuffers[outputBufferIndex];
                System.out.println("buffer info-->" + bufferInfo.offset + "--"
                        + bufferInfo.size + "--" + bufferInfo.flags + "--"
                        + bufferInfo.presentationTimeUs);
                byte[] outData = new byte[bufferInfo.size];
                outBuffer.get(outData);

                    try {
                        // outData already starts at bufferInfo.offset.
                        mOutputStream.write(outData, 0, outData.length);
                        mOutputStream.flush();

                        writeDebugMessage("out data -- > " + outData.length);
                    } catch (IOException e) {
                        writeErrorMessage(e.getMessage());
                        e.printStackTrace();
                    }
                    // Handed back and the next one taken also after a failed write, or the loop
                    // would spin on this buffer.
                    mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                    outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                writeDebugMessage("INFO_TRY_AGAIN_LATER");
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    writeDebugMessage("INFO_OUTPUT_BUFFERS_CHANGED");
                    // The new arrays are kept in the field, but the loop ends here, so output
                    // waiting now is written on the next call.
                    outputBuffers = mMediaCodec.getOutputBuffers();
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    writeDebugMessage("INFO_OUTPUT_FORMAT_CHANGED");
                    mMediaCodec.getOutputFormat();
                }

        } while (outputBufferIndex >= 0);
        }

    /**
     * Writes bytes straight to the file, skipping the codec, and does not flush, so they stay in
     * the buffered stream until a later flush or close.
     */
    public void byteWriteTest(byte[] input) {
        try {
            mOutputStream.write(input, 0, input.length);
        } catch (Exception ex) {
            Log.d(TAG, "Outputstream write failed");
            ex.printStackTrace();
        }

        writeDebugMessage(input.length + " bytes written");
    }

    // Debug logging is disabled
    private void writeDebugMessage(String message) {
    }

    // Error logging is disabled
    private void writeErrorMessage(String message) {
    }
}
