/*
 * Plain JUnit tests of the NV21 colour conversion in ImageProcessing on a 4x2 frame. They decode
 * known video-range YUV values for white, black, red and blue to ARGB, then encode those colours
 * back, allowing one unit of error per channel. The second test encodes a half-white, half-red
 * image and decodes it, to show each 2x2 block keeps its own chroma.
 */
package com.brilavo.thirdeyedashcam.media;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ImageProcessingTest {

    private static final int WIDTH = 4;
    /**
     * A 4x2 frame holds two 2x2 blocks, so the chroma plane is four bytes (two V,U pairs) and the
     * whole frame is 12 bytes.
     */
    private static final int HEIGHT = 2;

    /** A WIDTH x HEIGHT NV21 frame of one colour. */
    private static byte[] frame(int y, int v, int u) {
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int i = 0; i < WIDTH * HEIGHT; i++) {
            nv21[i] = (byte) y;
        }
        // Each pair stores V before U, the NV21 order.
        for (int i = WIDTH * HEIGHT; i < nv21.length; i += 2) {
            nv21[i] = (byte) v;
            nv21[i + 1] = (byte) u;
        }
        return nv21;
    }

    private static void assertColour(int expected, int actual) {
        // Alpha must be exactly 0xff; only the colour channels get a tolerance.
        assertEquals(0xff, actual >>> 24);
        for (int shift = 0; shift <= 16; shift += 8) {
            // Blue, green and red are checked at shifts 0, 8 and 16 within 1, and the message
            // shows the actual pixel in hex.
            assertEquals(Integer.toHexString(actual), (expected >> shift) & 0xff, (actual >> shift) & 0xff, 1);
        }
    }

    @Test
    public void knownColoursConvertBothWays() {
        // For example, white is Y 235 with neutral chroma 128, and black is Y 16 with the same
        // chroma.
        int[][] cases = {
                // argb, Y, V, U
                {0xffffffff, 235, 128, 128},
                {0xff000000, 16, 128, 128},
                {0xffff0000, 82, 240, 90},
                {0xff0000ff, 41, 110, 240},
        };
        for (int[] c : cases) {
            int[] argb = new int[WIDTH * HEIGHT];
            ImageProcessing.decodeYUV420SP(argb, frame(c[1], c[2], c[3]), WIDTH, HEIGHT);
            for (int pixel : argb) {
                assertColour(c[0], pixel);
            }

            java.util.Arrays.fill(argb, c[0]);
            byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
            ImageProcessing.encodeYUV420SP(nv21, argb, WIDTH, HEIGHT);
            byte[] expected = frame(c[1], c[2], c[3]);
            for (int i = 0; i < nv21.length; i++) {
                // Bytes are compared as unsigned values because Java bytes above 127 are negative;
                // for example, V 240 is stored as -16.
                assertEquals("byte " + i, expected[i] & 0xff, nv21[i] & 0xff, 1);
            }
        }
    }

    @Test
    public void eachTwoByTwoBlockKeepsItsOwnChroma() {
        // Left half white, right half red: the two blocks get their own V,U pair.
        int[] argb = {
                0xffffffff, 0xffffffff, 0xffff0000, 0xffff0000,
                0xffffffff, 0xffffffff, 0xffff0000, 0xffff0000,
        };
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        // The left block should encode to V,U 128,128 at bytes 8 and 9, and the red block to about
        // 240,90 at bytes 10 and 11.
        ImageProcessing.encodeYUV420SP(nv21, argb, WIDTH, HEIGHT);
        int[] decoded = new int[WIDTH * HEIGHT];
        ImageProcessing.decodeYUV420SP(decoded, nv21, WIDTH, HEIGHT);
        for (int i = 0; i < argb.length; i++) {
            assertColour(argb[i], decoded[i]);
        }
    }
}
