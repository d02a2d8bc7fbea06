package com.example.jankdetector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks for the scene's template image, such as a loading indicator, in the current frame by
 * normalised cross-correlation of gray values. Where it shows, the app is stalling.
 */
final class TemplateDetector {
    private static final String TAG = "TemplateDetector";
    private static final String METHOD = "template";
    /**
     * Frames are searched with their longer side near this size, unless that would shrink the
     * template's shorter side below MIN_TEMPLATE_SIDE.
     */
    private static final int SEARCH_SIZE = 160;
    private static final int MIN_TEMPLATE_SIDE = 12;

    private final Context context;
    /**
     * Decoded templates by asset name; a null value remembers an asset that is missing.
     */
    private final Map<String, Bitmap> templates = new HashMap<>();

    TemplateDetector(Context context) {
        this.context = context.getApplicationContext();
    }

    JankResult analyze(SceneConfig scene, Bitmap current) {
        if (scene.templateAsset.isEmpty()) {
            return JankResult.inactive(METHOD, "template 未判定：场景未配置模板");
        }
        Bitmap template = template(scene.templateAsset);
        if (template == null) {
            return JankResult.inactive(METHOD, "template 未判定：缺少模板 " + scene.templateAsset);
        }
        if (template.getWidth() > current.getWidth() || template.getHeight() > current.getHeight()) {
            return JankResult.inactive(METHOD, "template 未判定：模板大于画面");
        }
        double scale = Math.min(1.0, Math.max(
                (double) SEARCH_SIZE / Math.max(current.getWidth(), current.getHeight()),
                (double) MIN_TEMPLATE_SIDE / Math.min(template.getWidth(), template.getHeight())));
        double score = bestScore(gray(current, scale), gray(template, scale));
        boolean jank = score >= scene.templateThreshold;
        return new JankResult(true, jank, JankAnalyzer.clamp(score), score, METHOD, "");
    }

    private synchronized Bitmap template(String name) {
        if (templates.containsKey(name)) {
            return templates.get(name);
        }
        Bitmap bitmap = null;
        try (InputStream input = context.getAssets().open(name)) {
            bitmap = BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            Log.w(TAG, "template asset missing: " + name, e);
        }
        templates.put(name, bitmap);
        return bitmap;
    }

    /**
     * Gray values of the bitmap scaled by scale, as [row][column].
     */
    private static double[][] gray(Bitmap bitmap, double scale) {
        int width = Math.max(1, (int) Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        // createScaledBitmap hands back the bitmap itself when the size already matches.
        if (scaled != bitmap) {
            scaled.recycle();
        }
        double[][] gray = new double[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                gray[y][x] = JankAnalyzer.gray(pixels[y * width + x]);
            }
        }
        return gray;
    }

    /**
     * Highest zero-mean normalised cross-correlation over every placement of the template; a flat
     * window or template scores 0.
     */
    private static double bestScore(double[][] frame, double[][] template) {
        int templateHeight = template.length;
        int templateWidth = template[0].length;
        int count = templateWidth * templateHeight;
        double templateMean = 0.0;
        for (double[] row : template) {
            for (double value : row) {
                templateMean += value;
            }
        }
        templateMean /= count;
        double templateEnergy = 0.0;
        for (double[] row : template) {
            for (double value : row) {
                templateEnergy += (value - templateMean) * (value - templateMean);
            }
        }
        double best = 0.0;
        for (int top = 0; top + templateHeight <= frame.length; top++) {
            for (int left = 0; left + templateWidth <= frame[0].length; left++) {
                double sum = 0.0;
                double sumSquares = 0.0;
                double cross = 0.0;
                for (int y = 0; y < templateHeight; y++) {
                    for (int x = 0; x < templateWidth; x++) {
                        double value = frame[top + y][left + x];
                        sum += value;
                        sumSquares += value * value;
                        cross += value * (template[y][x] - templateMean);
                    }
                }
                double windowEnergy = sumSquares - sum * sum / count;
                double denominator = Math.sqrt(windowEnergy * templateEnergy);
                if (denominator > 1.0E-9) {
                    best = Math.max(best, cross / denominator);
                }
            }
        }
        return best;
    }
}
