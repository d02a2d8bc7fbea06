package com.example.jankdetector;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Passes both frames through one fixed encoder, a 16 x 16 grid of mean gray values centred and
 * scaled to unit length, and compares the two codes by cosine similarity. Codes that are too alike
 * mean the screen did not move.
 */
final class SiameseDetector {
    private static final String METHOD = "siamese";
    private static final int GRID = 16;

    SiameseDetector(Context context) {
    }

    JankResult analyze(SceneConfig scene, Bitmap previous, Bitmap current) {
        if (previous.getWidth() < GRID || previous.getHeight() < GRID
                || current.getWidth() < GRID || current.getHeight() < GRID) {
            return JankResult.inactive(METHOD, "siamese 未判定：画面小于 16x16");
        }
        double[] previousCode = encode(previous);
        double[] currentCode = encode(current);
        if (previousCode == null || currentCode == null) {
            return JankResult.inactive(METHOD, "siamese 未判定：画面无纹理");
        }
        double similarity = 0.0;
        for (int i = 0; i < previousCode.length; i++) {
            similarity += previousCode[i] * currentCode[i];
        }
        boolean jank = similarity > scene.siameseThreshold;
        double confidence = JankAnalyzer.confidence(similarity, scene.siameseThreshold);
        return new JankResult(true, jank, confidence, similarity, METHOD, "");
    }

    /**
     * Returns null for a flat frame, whose centred code has no length.
     */
    private static double[] encode(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        double[] code = new double[GRID * GRID];
        int[] counts = new int[GRID * GRID];
        for (int y = 0; y < height; y++) {
            int row = y * GRID / height * GRID;
            for (int x = 0; x < width; x++) {
                int cell = row + x * GRID / width;
                code[cell] += JankAnalyzer.gray(pixels[y * width + x]);
                counts[cell]++;
            }
        }
        double mean = 0.0;
        for (int i = 0; i < code.length; i++) {
            code[i] /= counts[i];
            mean += code[i];
        }
        mean /= code.length;
        double length = 0.0;
        for (int i = 0; i < code.length; i++) {
            code[i] -= mean;
            length += code[i] * code[i];
        }
        length = Math.sqrt(length);
        if (length < 1.0E-9) {
            return null;
        }
        for (int i = 0; i < code.length; i++) {
            code[i] /= length;
        }
        return code;
    }
}
