/*
 * Draws a colour ring with the picked colour as a centre disc, or, once setPicture supplies a
 * bitmap, that bitmap centred in the view, and turns touches into a picked colour. onTouchEvent
 * works out the finger's angle from the view centre. In ring mode interpColor maps that angle onto
 * the same COLORS table the SweepGradient in onDraw paints, so the colour picked matches the one
 * drawn under the finger. In picture mode it reads the bitmap pixel under the finger instead. Each
 * down, move and up stores the colour in bigColor, redraws, and reports it with the angle to the
 * registered ColorChangeInterface.
 */
package com.zh.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A colour ring with the picked colour as a disc in the middle, or, in picture mode, a picture
 * whose pixels are picked. Touch picks the colour under the finger into bigColor.
 */
public class ColorWheelView extends View {

	public interface ColorChangeInterface {
		/**
		 * isFinish is true only for the lift; angle is in degrees from 0 to 360 and is sent in
		 * picture mode too.
		 */
		void colorChange(int color, float angle, boolean isFinish);
	}

	// hue table of the ring, clockwise from 3 o'clock
	private static final int[] COLORS = new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };

	// the picked colour
	public int bigColor = 0xffff0000;

	private ColorChangeInterface mColorChangeInterface;
	private boolean isPicture = false;
	private Bitmap mBitmap;

	private Paint ringPaint;
	private Paint centerPaint;
	private Paint bitmapPaint;
	private SweepGradient shader;
	/**
	 * Centre the cached shader was built for; -1 forces a build on the first draw.
	 */
	private float shaderCx = -1, shaderCy = -1;

	public ColorWheelView(Context context) {
		super(context);
		init();
	}

	public ColorWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ColorWheelView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringPaint.setStyle(Paint.Style.STROKE);
		centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		centerPaint.setStyle(Paint.Style.FILL);
		bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	}

	public void setOnColorChangeInterface(ColorChangeInterface colorChangeInterface) {
		mColorChangeInterface = colorChangeInterface;
	}

	// True while the ring (not a picture) is shown.
	public boolean getRing() {
		// Picture mode set with a null bitmap still shows the ring.
		return !(isPicture && mBitmap != null);
	}

	public void setPicture(boolean isPicture, Bitmap bitmap) {
		this.isPicture = isPicture;
		if (isPicture) {
			mBitmap = bitmap;
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		float cx = w / 2f;
		float cy = h / 2f;
		if (!getRing()) {
			canvas.drawBitmap(mBitmap, bitmapLeft(), bitmapTop(), bitmapPaint);
			return;
		}
		float radius = Math.min(w, h) / 2f;
		if (radius <= 0) {
			return;
		}
		// The band is a quarter of the radius: a 400 by 300 view gives radius 150, stroke 37.5,
		// band centred at 131.25 so its outer edge meets the view edge, and a disc of radius 45.
		float stroke = radius * 0.25f;
		// The gradient depends only on the centre, so it is rebuilt only when the view's size
		// moves the centre.
		if (shader == null || shaderCx != cx || shaderCy != cy) {
			shader = new SweepGradient(cx, cy, COLORS, null);
			shaderCx = cx;
			shaderCy = cy;
		}
		ringPaint.setShader(shader);
		ringPaint.setStrokeWidth(stroke);
		canvas.drawCircle(cx, cy, radius - stroke / 2f, ringPaint);
		centerPaint.setColor(bigColor);
		canvas.drawCircle(cx, cy, (radius - stroke) * 0.4f, centerPaint);
	}

	private int bitmapLeft() {
		// Negative when the picture is wider than the view, which then clips it equally on both
		// sides.
		return (getWidth() - mBitmap.getWidth()) / 2;
	}

	private int bitmapTop() {
		return (getHeight() - mBitmap.getHeight()) / 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		boolean isFinish;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			isFinish = false;
			break;
		case MotionEvent.ACTION_MOVE:
			isFinish = false;
			break;
		case MotionEvent.ACTION_UP:
			isFinish = true;
			break;
		default:
			// Other actions, cancel included, go to View and send no callback.
			return super.onTouchEvent(event);
		}
		float x = event.getX();
		float y = event.getY();
		float dx = x - getWidth() / 2f;
		float dy = y - getHeight() / 2f;
		// angle in degrees, 0..360, clockwise from 3 o'clock
		float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
		// atan2 gives -180 to 180, and the y axis points down, so angles grow clockwise like the
		// sweep gradient; a touch 100 px left of centre gives atan2(0, -100) = 180.
		if (angle < 0) {
			angle += 360f;
		}
		if (getRing()) {
			bigColor = interpColor(angle / 360f);
		} else {
			// A touch outside the picture is clamped to its nearest edge pixel.
			int bx = clamp((int) (x - bitmapLeft()), mBitmap.getWidth() - 1);
			int by = clamp((int) (y - bitmapTop()), mBitmap.getHeight() - 1);
			// Alpha is forced to opaque, so bigColor is always fully opaque even on a transparent
			// pixel.
			bigColor = mBitmap.getPixel(bx, by) | 0xff000000;
		}
		invalidate();
		if (mColorChangeInterface != null) {
			mColorChangeInterface.colorChange(bigColor, angle, isFinish);
		}
		return true;
	}

	private static int clamp(int v, int max) {
		if (v < 0) {
			return 0;
		}
		return v > max ? max : v;
	}

	// Colour of the table at unit (0..1, wrapped), blended linearly between neighbours.
	private static int interpColor(float unit) {
		// Wraps unit into 0..1, so red at both ends of the table meets. Angle 180 gives unit 0.5,
		// p 3.0, i 3 and fraction 0, so the result is COLORS[3], 0xFF00FFFF.
		unit = unit - (float) Math.floor(unit);
		float p = unit * (COLORS.length - 1);
		int i = (int) p;
		// Catches p reaching the last index through float rounding, where there is no next entry
		// to blend with.
		if (i >= COLORS.length - 1) {
			return COLORS[COLORS.length - 1];
		}
		p -= i;
		int c0 = COLORS[i];
		int c1 = COLORS[i + 1];
		int a = ave(Color.alpha(c0), Color.alpha(c1), p);
		int r = ave(Color.red(c0), Color.red(c1), p);
		int g = ave(Color.green(c0), Color.green(c1), p);
		int b = ave(Color.blue(c0), Color.blue(c1), p);
		return Color.argb(a, r, g, b);
	}

	private static int ave(int s, int d, float p) {
		// Rounded linear blend: s 0, d 255, p 0.5 gives 0 + round(127.5) = 128.
		return s + Math.round(p * (d - s));
	}
}
