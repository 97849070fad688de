package com.obnenia.kidcoloring;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Fills the 4-connected region around a point whose pixels lie within the tolerance of the target
 * colour, channel by channel (alpha included, so a transparent ground is never taken for white).
 */
public class FloodFill {
    private final Bitmap image;
    private final int targetColor;
    private final int replacementColor;
    private int tolerance = 0;

    public FloodFill(Bitmap image, int targetColor, int replacementColor) {
        this.image = image;
        this.targetColor = targetColor;
        this.replacementColor = replacementColor;
    }

    public void setTolerance(int tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * @return a mutable copy of the image with the region filled; the image itself is left as it is
     */
    public Bitmap floodFill(int x, int y) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        boolean[] seen = new boolean[pixels.length];
        int[] queue = new int[pixels.length];
        int head = 0, tail = 0;
        queue[tail++] = y * width + x;
        seen[y * width + x] = true;
        while (head < tail) {
            int p = queue[head++];
            if (!matches(pixels[p])) {
                continue;
            }
            pixels[p] = replacementColor;
            int px = p % width;
            int[] next = { px > 0 ? p - 1 : -1, px < width - 1 ? p + 1 : -1, p - width, p + width };
            for (int n : next) {
                if (n >= 0 && n < pixels.length && !seen[n]) {
                    seen[n] = true;
                    queue[tail++] = n;
                }
            }
        }
        Bitmap result = image.copy(Bitmap.Config.ARGB_8888, true);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    private boolean matches(int color) {
        return Math.abs(Color.alpha(color) - Color.alpha(targetColor)) <= tolerance
                && Math.abs(Color.red(color) - Color.red(targetColor)) <= tolerance
                && Math.abs(Color.green(color) - Color.green(targetColor)) <= tolerance
                && Math.abs(Color.blue(color) - Color.blue(targetColor)) <= tolerance;
    }
}
