/*
 * Tests BlurUtil.applyBlur on a 12×3 bitmap whose left six columns are black and right six white.
 * At radius 3, the middle row must rise steadily from 0 to 255 with at least four grays. Radius 0
 * gives null, and radius 1 gives a mutable copy with identical pixels. The input bitmap must stay
 * unchanged in each case.
 */
package com.obvetro.mythcall.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Screen blurs: the native box blur behind BlurUtil.applyBlur. */
@RunWith(RobolectricTestRunner.class)
public class BlurUtilTest {

	/**
	 * W is even, so W / 2 = 6 splits the bitmap into equal black and white halves.
	 */
	private static final int W = 12, H = 3;

	/** Black left half, white right half. */
	private static Bitmap sharpEdge() {
		Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				b.setPixel(x, y, x < W / 2 ? Color.BLACK : Color.WHITE);
			}
		}
		return b;
	}

	private static int[] row(Bitmap b) {
		int[] px = new int[W];
		// Offset 0, stride W, from x 0 at y 1, one row high: this reads the middle of the three
		// rows.
		b.getPixels(px, 0, W, 0, 1, W, 1);
		return px;
	}

	@Test
	public void sharpEdgeBecomesAGradient() {
		Bitmap original = sharpEdge();
		Bitmap blurred = BlurUtil.applyBlur(original, 3, false);

		int[] px = row(blurred);
		assertEquals(0, Color.red(px[0]));
		assertEquals(255, Color.red(px[W - 1]));
		int grays = 0;
		// Only red is read: every pixel starts black or white, so all channels start equal. Each
		// pixel must be at least as bright as its left neighbour.
		for (int x = 1; x < W; x++) {
			assertTrue("not rising at " + x, Color.red(px[x]) >= Color.red(px[x - 1]));
			if (Color.red(px[x]) > 0 && Color.red(px[x]) < 255) {
				grays++;
			}
		}
		// A radius of 3 must spread the edge over at least 4 of the 11 columns compared.
		assertTrue("grays: " + grays, grays >= 4);
		// Not in place: the caller's bitmap keeps its edge.
		assertEquals(Color.BLACK, original.getPixel(W / 2 - 1, 1));
		assertEquals(Color.WHITE, original.getPixel(W / 2, 1));
	}

	@Test
	public void radiusBelowOneGivesNullAndOneGivesAnUnchangedCopy() {
		Bitmap original = sharpEdge();
		// Radius 0 is below the accepted range, so no bitmap is returned.
		assertNull(BlurUtil.applyBlur(original, 0, false));

		Bitmap copy = BlurUtil.applyBlur(original, 1, false);
		assertNotSame(original, copy);
		assertTrue(copy.isMutable());
		assertArrayEquals(row(original), row(copy));
	}
}
