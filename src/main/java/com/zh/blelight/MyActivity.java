package com.zh.blelight;

import android.app.Activity;

/**
 * Base activity of ModSetActivity.
 */
public class MyActivity extends Activity {
}
