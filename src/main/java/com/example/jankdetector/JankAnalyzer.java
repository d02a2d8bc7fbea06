/*
 * Decides whether two frames in a row show jank, meaning a frame that barely changed, for a scene.
 * analyze picks the siamese or template detector from the scene's detectMethod. It falls back to a
 * sampled grayscale SSIM comparison when that detector reports itself inactive or when no known
 * method is named, and the detector's note is carried into the SSIM result. prepare crops a frame
 * to the scene's detect region and blacks out its mask regions. The static helpers score
 * similarity and map it onto a 0 to 1 confidence.
 */
package com.example.jankdetector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * One detector of each kind is built with the analyzer and reused for every frame pair.
 */
final class JankAnalyzer {
    private final SiameseDetector siameseDetector;
    private final TemplateDetector templateDetector;

    JankAnalyzer(Context context) {
        this.siameseDetector = new SiameseDetector(context);
        this.templateDetector = new TemplateDetector(context);
    }

    /**
     * Method names match regardless of case; any other value, null included, goes straight to SSIM
     * with an empty note.
     */
    JankResult analyze(SceneConfig scene, Bitmap previous, Bitmap current) {
        if ("siamese".equalsIgnoreCase(scene.detectMethod)) {
            JankResult result = this.siameseDetector.analyze(scene, previous, current);
            if (result.active) {
                return result;
            }
            return analyzeSsim(scene, previous, current, result.note);
        }
        if ("template".equalsIgnoreCase(scene.detectMethod)) {
            // The template detector looks only at the current frame, so previous matters only if
            // SSIM takes over.
            JankResult result = this.templateDetector.analyze(scene, current);
            if (result.active) {
                return result;
            }
            return analyzeSsim(scene, previous, current, result.note);
        }
        return analyzeSsim(scene, previous, current, "");
    }

    Bitmap prepare(Bitmap frame, SceneConfig scene) {
        // Region specs are converted against the full frame size, and the masks below are
        // converted the same way before being shifted by the crop's origin into crop coordinates.
        Rect crop = scene.detectRegion.toPixels(frame.getWidth(), frame.getHeight());
        Bitmap cropped = Bitmap.createBitmap(frame, crop.left, crop.top, crop.width(), crop.height());
        if (scene.maskRegions.isEmpty()) {
            return cropped;
        }
        // The crop is copied into a mutable bitmap so the Canvas can draw on it, and the crop is
        // then recycled because only the copy is returned.
        Bitmap masked = cropped.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(masked);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        for (RectFSpec maskSpec : scene.maskRegions) {
            Rect maskRect = maskSpec.toPixels(frame.getWidth(), frame.getHeight());
            maskRect = new Rect(maskRect.left - crop.left, maskRect.top - crop.top, maskRect.right - crop.left, maskRect.bottom - crop.top);
            // intersect clips the mask to the crop and returns false when they do not overlap, so
            // masks outside the detect region are skipped.
            if (maskRect.intersect(0, 0, cropped.getWidth(), cropped.getHeight())) {
                canvas.drawRect(maskRect, black);
            }
        }
        cropped.recycle();
        return masked;
    }

    private JankResult analyzeSsim(SceneConfig scene, Bitmap previous, Bitmap current, String note) {
        double similarity = ssim(previous, current);
        // A similarity above the threshold means the frame barely changed, and that counts as
        // jank.
        boolean jank = similarity > scene.ssimThreshold;
        double confidence = confidence(similarity, scene.ssimThreshold);
        return new JankResult(true, jank, confidence, similarity, "ssim", note);
    }

    /**
     * 0 at the threshold, rising to 1 for frames that are the same.
     */
    static double confidence(double similarity, double threshold) {
        // The 1e-6 floor avoids dividing by zero when the threshold is 1. With threshold 0.9 and
        // similarity 0.95 the result is 0.05 / 0.1 = 0.5, and any similarity below the threshold
        // gives a negative value that clamps to 0.
        return clamp((similarity - threshold) / Math.max(1.0 - threshold, 1.0E-6));
    }

    static double similarity(Bitmap previous, Bitmap current) {
        return ssim(previous, current);
    }

    /**
     * A single global SSIM window over grayscale samples; when the sizes differ, only the shared
     * top-left area is compared.
     */
    private static double ssim(Bitmap a, Bitmap b) {
        int width = Math.min(a.getWidth(), b.getWidth());
        int height = Math.min(a.getHeight(), b.getHeight());
        // Sampling keeps about 160 points per axis. A 1080-pixel-wide frame gives stepX 6 and 180
        // sampled columns, while anything narrower than 320 pixels is read at every pixel.
        int stepX = Math.max(1, width / 160);
        int stepY = Math.max(1, height / 160);
        double meanA = 0.0;
        double meanB = 0.0;
        double meanA2 = 0.0;
        double meanB2 = 0.0;
        double meanAB = 0.0;
        int count = 0;
        for (int y = 0; y < height; y += stepY) {
            for (int x = 0; x < width; x += stepX) {
                double ga = gray(a.getPixel(x, y));
                double gb = gray(b.getPixel(x, y));
                meanA += ga;
                meanB += gb;
                meanA2 += ga * ga;
                meanB2 += gb * gb;
                meanAB += ga * gb;
                count++;
            }
        }
        if (count == 0) {
            return 0.0;
        }
        double ma = meanA / count;
        double mb = meanB / count;
        // Variance and covariance come from the running sums as the mean of the squares minus the
        // square of the mean, which is why squares and products were accumulated.
        double variA = (meanA2 / count) - (ma * ma);
        double variB = (meanB2 / count) - (mb * mb);
        double covariance = (meanAB / count) - (ma * mb);
        // These constants keep the ratio stable when the means or variances are near zero.
        double c1 = 6.5025;
        double c2 = 58.5225;
        double numerator = ((2.0 * ma * mb) + c1) * ((2.0 * covariance) + c2);
        double denominator = ((ma * ma) + (mb * mb) + c1) * (variA + variB + c2);
        // For identical frames the numerator equals the denominator, giving 1. Negative
        // correlation can make the ratio negative, and clamp turns that into 0.
        return denominator == 0.0 ? 0.0 : clamp(numerator / denominator);
    }

    static double gray(int color) {
        // Weighted luma of 8-bit channels, ranging from 0 to 255.
        return (Color.red(color) * 0.299) + (Color.green(color) * 0.587) + (Color.blue(color) * 0.114);
    }

    static double clamp(double value) {
        // NaN needs its own check because Math.max and Math.min would pass it through.
        if (Double.isNaN(value)) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, value));
    }
}
