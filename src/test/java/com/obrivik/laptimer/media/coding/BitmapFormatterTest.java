/*
 * Writes a 4×4 ARGB bitmap into a luma buffer and one shared chroma buffer with BitmapFormatter,
 * converts those buffers back into a second bitmap, and checks every pixel's red, green and blue
 * against the source within 4 levels.
 */
package com.obrivik.laptimer.media.coding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Video frames: a bitmap written into YUV 4:2:0 planes (interleaved chroma) and read back keeps its colours. */
@RunWith(RobolectricTestRunner.class)
public class BitmapFormatterTest {

    @Test
    public void bitmapRoundTripsThroughYUVPlanes() {
        // The top two rows get one colour and the bottom two another, so each 2×2 chroma block
        // covers a single colour and subsampling adds nothing beyond rounding.
        Bitmap source = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 4; x++)
                source.setPixel(x, y, y < 2 ? Color.rgb(200, 40, 40) : Color.rgb(30, 60, 220));
        // semi-planar layout: U and V share one buffer, V one byte behind U
        ByteBuffer luma = ByteBuffer.allocateDirect(4 * 4);
        // Two chroma rows of 4 bytes each: a 4-pixel-wide image has 2 chroma samples per row, and
        // each sample is a U/V byte pair.
        ByteBuffer chroma = ByteBuffer.allocateDirect(2 * 4);
        // slice() makes index 0 of v the second byte of chroma, so writes through either view land
        // in the same memory.
        ByteBuffer v = chroma.duplicate().position(1).slice();
        assertTrue(BitmapFormatter.convertBitmapToFlexibleImage(source, luma, 4, chroma, v, 4, 2, 0));

        Bitmap target = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The converter fills and returns the bitmap it is given, not a new one.
        assertSame(target, BitmapFormatter.convertFlexibleToBitmap(luma, 4, chroma, v, 4, 2, target, false));
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 4; x++) {
                int expected = source.getPixel(x, y), got = target.getPixel(x, y);
                // A tolerance of 4 per channel absorbs the rounding in the RGB-to-YUV-and-back
                // arithmetic.
                assertEquals(Color.red(expected), Color.red(got), 4);
                assertEquals(Color.green(expected), Color.green(got), 4);
                assertEquals(Color.blue(expected), Color.blue(got), 4);
            }
    }
}
