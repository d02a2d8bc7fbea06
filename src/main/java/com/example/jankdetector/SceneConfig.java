package com.example.jankdetector;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One test scene from assets/scenes.json: the app under test, its business type and how its
 * frames are judged. Regions are fractions of the full screenshot.
 */
final class SceneConfig {
    private static final String SCENES_ASSET = "scenes.json";

    private final String name;
    final String packageName;
    /**
     * "browse", "live" or "other".
     */
    final String businessType;
    /**
     * "ssim", "siamese" or "template"; JankAnalyzer sends anything else to SSIM.
     */
    final String detectMethod;
    final RectFSpec detectRegion;
    final List<RectFSpec> maskRegions;
    final double ssimThreshold;
    final double siameseThreshold;
    /**
     * Asset name of the image whose presence in a frame means the app is stalling; "" for none.
     */
    final String templateAsset;
    final double templateThreshold;

    private SceneConfig(JSONObject json) throws Exception {
        name = json.getString("name");
        packageName = json.getString("package");
        businessType = json.getString("business_type");
        detectMethod = json.getString("detect_method");
        detectRegion = rect(json.getJSONArray("detect_region"));
        List<RectFSpec> masks = new ArrayList<>();
        JSONArray maskArray = json.optJSONArray("mask_regions");
        for (int i = 0; maskArray != null && i < maskArray.length(); i++) {
            masks.add(rect(maskArray.getJSONArray(i)));
        }
        maskRegions = Collections.unmodifiableList(masks);
        ssimThreshold = json.getDouble("ssim_threshold");
        siameseThreshold = json.getDouble("siamese_threshold");
        templateAsset = json.optString("template", "");
        templateThreshold = json.getDouble("template_threshold");
    }

    String sceneName() {
        return name;
    }

    boolean isBrowseBusiness() {
        return "browse".equals(businessType);
    }

    boolean isLiveBusiness() {
        return "live".equals(businessType);
    }

    /**
     * Every scene of the scenes file by name, in file order.
     */
    static Map<String, SceneConfig> load(Context context) throws Exception {
        String text;
        try (InputStream input = context.getAssets().open(SCENES_ASSET)) {
            text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONArray array = new JSONArray(text);
        Map<String, SceneConfig> scenes = new LinkedHashMap<>();
        for (int i = 0; i < array.length(); i++) {
            SceneConfig scene = new SceneConfig(array.getJSONObject(i));
            scenes.put(scene.sceneName(), scene);
        }
        return scenes;
    }

    private static RectFSpec rect(JSONArray values) throws Exception {
        return new RectFSpec((float) values.getDouble(0), (float) values.getDouble(1),
                (float) values.getDouble(2), (float) values.getDouble(3));
    }
}
