package com.zh.tools;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

public class Tool {

    /**
     * Whether the system shows a navigation bar, from the framework's "config_showNavigationBar".
     * False when the resource does not exist.
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id <= 0) {
            return false;
        }
        try {
            return rs.getBoolean(id);
        } catch (Resources.NotFoundException e) {
            Log.e("Tool", "config_showNavigationBar: " + e);
            return false;
        }
    }
}
