package com.example.jankdetector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.hardware.HardwareBuffer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeBitmap;

/**
 * Stand-in for the phone's screen under Robolectric. takeScreenshot there hands over a 1x1
 * buffer that Bitmap.wrapHardwareBuffer cannot read, so this shadow replaces that one method and
 * answers each screenshot with the next PNG of a folder, in name order, then the last one again.
 * The service's own screenshot-to-bitmap code stays as it is. Needs native graphics.
 */
@Implements(value = Bitmap.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ScreenFramesShadow extends ShadowNativeBitmap {
    private static final List<File> frames = new ArrayList<>();
    private static int next;

    /**
     * The PNG files of folder become the screen's frames, starting from the first.
     */
    public static synchronized void useFolder(File folder) {
        frames.clear();
        next = 0;
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".png"));
        if (files == null) {
            throw new IllegalArgumentException("not a folder: " + folder);
        }
        Arrays.sort(files);
        frames.addAll(Arrays.asList(files));
    }

    /**
     * Null, as for an unreadable buffer, when no folder was given.
     */
    @Implementation
    protected static synchronized Bitmap wrapHardwareBuffer(HardwareBuffer buffer,
            ColorSpace colorSpace) throws IOException {
        if (frames.isEmpty()) {
            return null;
        }
        File frame = frames.get(Math.min(next, frames.size() - 1));
        next++;
        // Read here: libcore's FileInputStream, which decodeFile uses, cannot close under JDK 17.
        byte[] png = Files.readAllBytes(frame.toPath());
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }
}
