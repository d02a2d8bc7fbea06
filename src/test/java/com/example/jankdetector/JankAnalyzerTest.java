/*
 * Robolectric tests of JankAnalyzer. One test checks that prepare crops a frame to the scene's
 * detect region and paints masked areas black. One runs each configured detector on identical and
 * on shifted frames, and the template scene on frames with and without its template. The last
 * covers the cases where a detector gives no verdict, the result's method becomes "ssim" and its
 * note names the reason. Frames come from blocks, so an unchanged frame and a moved one differ
 * only by a known block shift.
 */
package com.example.jankdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.InputStream;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JankAnalyzerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final JankAnalyzer analyzer = new JankAnalyzer(context);

    /**
     * Gray 8 x 8 pixel blocks of one fixed random pattern, scrolled down by shift pixels.
     */
    static Bitmap blocks(int width, int height, int shift) {
        // A fixed seed gives the same 64-entry level table on every call, so two calls with equal
        // arguments give bitmaps with equal pixels.
        Random random = new Random(7);
        int[] levels = new int[64];
        for (int i = 0; i < levels.length; i++) levels[i] = random.nextInt(256);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row block (y + shift) / 8 and column block x / 8, both wrapped mod 8, index an 8
                // x 8 table. For example, x = 20, y = 3, shift = 8 gives 11 / 8 = 1, then 1 * 8 +
                // 2 = levels[10]. So pixel y shows what pixel y + shift showed at shift 0.
                int level = levels[(y + shift) / 8 % 8 * 8 + x / 8 % 8];
                pixels[y * width + x] = Color.rgb(level, level, level);
            }
        }
        // The pixels array is row-major, index y * width + x, which matches the stride
        // createBitmap expects for this width.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void prepareCropsToTheDetectRegionAndBlacksOutMasks() throws Exception {
        SceneConfig feed = SceneConfig.load(context).get("aweme_feed");
        Bitmap prepared = analyzer.prepare(solid(100, 200, Color.WHITE), feed);
        // Region 0.1..0.85 of the height; the mask covers x >= 82 from y 70 to the region's end.
        assertEquals(100, prepared.getWidth());
        // 0.1 * 200 = 20 and 0.85 * 200 = 170, so 150 rows remain; the width stays 100, so the
        // region spans the full width.
        assertEquals(150, prepared.getHeight());
        assertEquals(Color.BLACK, prepared.getPixel(90, 100));
        // The last pixel of the crop is still masked, so the mask runs to the bottom edge of the
        // prepared frame.
        assertEquals(Color.BLACK, prepared.getPixel(99, 149));
        // Column 81 is one pixel left of the mask's start at 82, so it keeps the source white.
        assertEquals(Color.WHITE, prepared.getPixel(81, 100));
        // Row 49 lies above row 70 both in crop and in source coordinates (49 + 20 = 69), so the
        // mask does not reach it.
        assertEquals(Color.WHITE, prepared.getPixel(90, 49));
        // Out-of-frame and empty regions still give a pixel inside the frame.
        assertEquals(new Rect(99, 0, 100, 1), new RectFSpec(1.2f, -0.5f, 1.5f, 0f).toPixels(100, 50));
    }

    @Test
    public void eachDetectorJudgesStillAndMovingFrames() throws Exception {
        Map<String, SceneConfig> scenes = SceneConfig.load(context);
        Bitmap frame = blocks(96, 128, 0);
        Bitmap moved = blocks(96, 128, 8);
        for (String name : new String[]{"aweme_live", "aweme_feed"}) {
            SceneConfig scene = scenes.get(name);
            // A freshly built bitmap is passed, not frame itself, so metric 1 comes from equal
            // pixels rather than from one shared object.
            JankResult still = analyzer.analyze(scene, frame, blocks(96, 128, 0));
            assertTrue(still.active && still.jank);
            assertEquals(scene.detectMethod, still.method);
            assertEquals(1.0, still.confidence, 1e-9);
            assertEquals(1.0, still.metric, 1e-9);
            // Shifting by 8 moves the content by exactly one block row, so every pixel can change
            // level.
            JankResult moving = analyzer.analyze(scene, frame, moved);
            assertFalse(moving.jank);
            assertEquals(0.0, moving.confidence, 1e-9);
            assertTrue(moving.metric < 0.9);
        }

        SceneConfig video = scenes.get("bilibili_video");
        // A light gray field with the scene's template asset drawn at (50, 60) stands for the
        // loading screen.
        Bitmap loading = solid(200, 200, Color.rgb(200, 200, 200));
        try (InputStream input = context.getAssets().open(video.templateAsset)) {
            new Canvas(loading).drawBitmap(BitmapFactory.decodeStream(input), 50f, 60f, null);
        }
        JankResult stalled = analyzer.analyze(video, blocks(200, 200, 0), loading);
        assertTrue(stalled.jank);
        assertEquals("template", stalled.method);
        assertTrue(stalled.metric >= video.templateThreshold);
        // Only the argument order differs from the call at 90, so the template verdict depends on
        // which frame carries the template.
        JankResult playing = analyzer.analyze(video, loading, blocks(200, 200, 0));
        assertFalse(playing.jank);
        assertEquals("template", playing.method);
    }

    @Test
    public void detectorsWithoutVerdictFallBackToSsimWithTheirNote() throws Exception {
        Map<String, SceneConfig> scenes = SceneConfig.load(context);
        // Two solid white frames carry no texture for the siamese detector. The SSIM fallback sees
        // identical frames and reports jank.
        JankResult flat = analyzer.analyze(scenes.get("aweme_feed"), solid(64, 64, Color.WHITE),
                solid(64, 64, Color.WHITE));
        assertEquals("ssim", flat.method);
        assertTrue(flat.jank);
        assertEquals("siamese 未判定：画面无纹理", flat.note);

        // A width of 12 is below the 16 pixel minimum. The SSIM fallback then compares frames one
        // block row apart and finds no jank.
        JankResult small = analyzer.analyze(scenes.get("aweme_feed"), blocks(12, 40, 0),
                blocks(12, 40, 8));
        assertEquals("siamese 未判定：画面小于 16x16", small.note);
        assertFalse(small.jank);

        // At 20 x 20 the frame is smaller than the scene's template, so template matching cannot
        // run.
        JankResult tooSmall = analyzer.analyze(scenes.get("bilibili_video"), blocks(20, 20, 0),
                blocks(20, 20, 0));
        assertEquals("ssim", tooSmall.method);
        assertEquals("template 未判定：模板大于画面", tooSmall.note);

        // TemplateDetector is called directly with a scene that has no template asset, so the
        // result is inactive and only carries the note.
        JankResult noTemplate = new TemplateDetector(context)
                .analyze(scenes.get("aweme_feed"), blocks(64, 64, 0));
        assertFalse(noTemplate.active);
        assertEquals("template 未判定：场景未配置模板", noTemplate.note);
    }
}
