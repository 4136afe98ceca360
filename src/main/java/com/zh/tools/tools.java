package com.zh.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

public class tools {

    /**
     * A copy of image scaled down, keeping its aspect ratio, to fit inside the screen. A picture
     * that already fits is copied unscaled.
     */
    public static Bitmap comp(Bitmap image) {
        if (image == null) {
            return null;
        }
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int sw = dm.widthPixels;
        int sh = dm.heightPixels;
        int w = image.getWidth();
        int h = image.getHeight();
        if (w <= sw && h <= sh) {
            return image.copy(Bitmap.Config.ARGB_8888, true);
        }
        float scale = Math.min(sw * 1f / w, sh * 1f / h);
        return Bitmap.createScaledBitmap(image, Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)), true);
    }
}
