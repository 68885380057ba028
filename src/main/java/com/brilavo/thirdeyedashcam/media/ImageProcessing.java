/*
 * Converts NV21 frames to opaque ARGB pixels and back, using fixed-point arithmetic: each
 * coefficient is scaled by 256, 128 is added for rounding, and the sum is shifted right by 8. Both
 * methods are static and keep no state; the caller supplies arrays of width*height ints and, for
 * even dimensions, width*height*3/2 bytes.
 */
package com.brilavo.thirdeyedashcam.media;

/**
 * Converts between NV21 frames (a Y plane, then one V,U pair for each 2x2 block of pixels) and
 * ARGB pixels, with the BT.601 video-range integer formulas.
 */
public class ImageProcessing {

    public static void decodeYUV420SP(int[] rgb, byte[] yuv420sp, int width, int height) {
        int frameSize = width * height;
        for (int row = 0; row < height; row++) {
            // Two rows share one chroma row, so row 5 reads its pairs from frameSize + 2*width
            // onward.
            int uvIndex = frameSize + (row >> 1) * width;
            int u = 0;
            int v = 0;
            for (int column = 0; column < width; column++) {
                int index = row * width + column;
                // A new V,U pair is read at each even column, and the odd column after it reuses
                // the same pair.
                if ((column & 1) == 0) {
                    v = (yuv420sp[uvIndex++] & 0xff) - 128;
                    u = (yuv420sp[uvIndex++] & 0xff) - 128;
                }
                // Luma below 16 is raised to 0 before scaling, which stops black from going
                // negative.
                int y = 298 * Math.max((yuv420sp[index] & 0xff) - 16, 0);
                int r = clamp((y + 409 * v + 128) >> 8);
                int g = clamp((y - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((y + 516 * u + 128) >> 8);
                // Alpha is always set to 0xff, so whatever alpha the caller expects is
                // overwritten.
                rgb[index] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    public static void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) {
        int frameSize = width * height;
        int uvIndex = frameSize;
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int index = row * width + column;
                int r = (argb[index] >> 16) & 0xff;
                int g = (argb[index] >> 8) & 0xff;
                int b = argb[index] & 0xff;
                // This is not clamped, but with channels in 0..255 the result stays within
                // 16..235; white gives (220*255+128)>>8 = 219, plus 16.
                yuv420sp[index] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // One V,U pair is written at the top-left pixel of each 2x2 block, so uvIndex
                // advances in order across the even rows only.
                if ((row & 1) == 0 && (column & 1) == 0) {
                    yuv420sp[uvIndex++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    yuv420sp[uvIndex++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    private static int clamp(int value) {
        return Math.min(Math.max(value, 0), 255);
    }
}
