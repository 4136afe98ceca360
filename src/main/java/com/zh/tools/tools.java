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
        float scale = 1f;
        if (sw > 0 && sh > 0 && (w > sw || h > sh)) {
            scale = Math.min(sw * 1f / w, sh * 1f / h);
        }
        if (scale >= 1f) {
            return image.copy(Bitmap.Config.ARGB_8888, true);
        }
        int nw = Math.max(1, Math.round(w * scale));
        int nh = Math.max(1, Math.round(h * scale));
        // Never larger than the screen after rounding.
        nw = Math.min(nw, sw);
        nh = Math.min(nh, sh);
        Bitmap scaled = Bitmap.createScaledBitmap(image, nw, nh, true);
        if (scaled.getConfig() != Bitmap.Config.ARGB_8888 || scaled == image) {
            scaled = scaled.copy(Bitmap.Config.ARGB_8888, true);
        }
        return scaled;
    }
}
