/*
 * Builds a 4-by-3 white bitmap with a few marked pixels, fills red from the top-left corner at
 * tolerance 10, and checks which pixels the returned bitmap changed and that the source bitmap
 * stayed as it was.
 */
package com.obnenia.kidcoloring;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The fill's rules: tolerance per channel, 4-connected only, the image itself left alone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloodFillTest {

	@Test
	public void fillsWithinToleranceAndLeavesTheImageAlone() {
		Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.WHITE);
		image.setPixel(1, 0, Color.rgb(245, 255, 255)); // 10 off: inside
		image.setPixel(2, 0, Color.rgb(244, 255, 255)); // 11 off: a wall
		// Together with (2,0), these black pixels make a wall down column 2. From the filled side,
		// (3,0) and (3,2) then touch the region only diagonally.
		image.setPixel(2, 1, Color.BLACK);
		image.setPixel(2, 2, Color.BLACK);
		image.setPixel(3, 1, Color.argb(0, 255, 255, 255)); // white but transparent
		FloodFill fill = new FloodFill(image, Color.WHITE, Color.RED);
		fill.setTolerance(10);
		Bitmap filled = fill.floodFill(0, 0);

		assertEquals(Color.RED, filled.getPixel(0, 2));
		assertEquals(Color.RED, filled.getPixel(1, 0));
		assertEquals(Color.rgb(244, 255, 255), filled.getPixel(2, 0));
		assertEquals("only diagonal to the region", Color.WHITE, filled.getPixel(3, 0));
		assertEquals(Color.WHITE, filled.getPixel(3, 2));
		// The transparent pixel stays out of the fill even though its RGB matches white.
		assertEquals(0, Color.alpha(filled.getPixel(3, 1)));
		assertEquals("the source stays as it was", Color.WHITE, image.getPixel(0, 2));
	}
}
