package com.example.jankdetector;

import android.graphics.Rect;

/**
 * A rectangle in fractions of the frame, 0 to 1 on each axis, so that one scene fits every screen
 * size.
 */
final class RectFSpec {
    final float left;
    final float top;
    final float right;
    final float bottom;

    RectFSpec(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * The result lies inside a width x height frame and is at least one pixel wide and high, so a
     * crop with it never fails.
     */
    Rect toPixels(int width, int height) {
        int pixelLeft = clamp(Math.round(left * width), 0, width - 1);
        int pixelTop = clamp(Math.round(top * height), 0, height - 1);
        int pixelRight = clamp(Math.round(right * width), pixelLeft + 1, width);
        int pixelBottom = clamp(Math.round(bottom * height), pixelTop + 1, height);
        return new Rect(pixelLeft, pixelTop, pixelRight, pixelBottom);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
