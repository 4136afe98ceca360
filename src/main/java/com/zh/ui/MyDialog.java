package com.zh.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * A dialog showing the given view. Width and height are in pixels; 0 keeps the default size.
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context, int width, int height, View layout, int style) {
		super(context, style);
		setContentView(layout);
		if (width > 0 && height > 0) {
			Window window = getWindow();
			if (window != null) {
				WindowManager.LayoutParams params = window.getAttributes();
				params.width = width;
				params.height = height;
				window.setAttributes(params);
			}
		}
	}
}
