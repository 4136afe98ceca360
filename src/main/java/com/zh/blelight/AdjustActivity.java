/*
 * Runs the light-adjust screen: a colour wheel, a brightness bar, twelve colour swatches, an RGB
 * entry panel and a cyclic mode picker, each sending colour, brightness or mode changes to the
 * connected lights. Taps and drags pass through setColors or the brightness listener, which loop
 * over MainActivity.ControlMACs and write to each connected MyBluetoothGatt from
 * mMyApplication.mBluetoothLeService. setColors turns off music-hop and mic mode first, so a
 * manual colour replaces them. cachecolor holds the last colour sent and seeds the RGB panel. The
 * six user swatches live in commonColor and are saved in the "BleLight" preferences; the six
 * classic swatches are fixed. Other code can post refresh messages to mAdjustHandler, which
 * onCreate stores in mMyApplication.AdjustHandler.
 */
package com.zh.blelight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qc.xq.R;
import com.zh.data.MyColor;
import com.zh.tools.Tool;
import com.zh.tools.tools;
import com.zh.ui.ColorWheelView;
import com.zh.ui.ColorWheelView.ColorChangeInterface;
import com.zh.ui.MyDialog;
import com.zh.widget.adapters.WheelViewAdapter;
import com.zh.widget.views.OnWheelScrollListener;
import com.zh.widget.views.WheelView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Activity whose views, listeners and shared MyApplication state make up the colour-adjust screen;
 * onCreate must set the layout, mMyApplication and settings before initView and initColor touch
 * them.
 */
@SuppressLint({ "ResourceAsColor", "HandlerLeak", "NewApi", "ClickableViewAccessibility" })
public class AdjustActivity extends Activity {

	public  static boolean is720p = true;

	private int len = 5;
	private float mRotate = 0;

	public ImageView img_car;

	public ColorWheelView mColorWheelView;
	public SeekBar mSeekBar;

	public RelativeLayout lin_colors1;
	public RelativeLayout lin_colors2;
	public TextView tv_sk;
	public ImageView img_sk;
	private ImageView img_list;
	public ImageView mic_open;
	public RelativeLayout rel_newmod;
	private RelativeLayout lRelativeLayout;
	private DrawerLayout mDrawerLayout;
	private DrawerLayout mDrawerLayout2;
	private ExpandableListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	public static int mainW;
	private Button btn_r;
	private Button btn_o;
	private Button btn_nn;
	public ImageView img_setr;
	public ImageView img_setg;
	public ImageView img_setb;

	public SeekBar seekbar_speed_r;
	public SeekBar seekbar_speed_g;
	public SeekBar seekbar_speed_b;

	public ImageView hookView;

	public TextView tv_setb_num, tv_setr_num, tv_setg_num;
	public ImageView img_bg_1, img_bg_2, img_bg_3, img_bg_4, img_bg_5, img_bg_6, img_bg_7, img_bg_8, img_bg_9, img_bg_10, img_bg_11, img_bg_12;
	public ImageView img_select_1, img_select_2, img_select_3, img_select_4, img_select_5, img_select_6, img_select_7, img_select_8, img_select_9, img_select_10, img_select_11, img_select_12;
	public ImageView ic_hook1, ic_hook2, ic_hook3, ic_hook4, ic_hook5, ic_hook6, ic_hook7, ic_hook8, ic_hook9, ic_hook10, ic_hook11, ic_hook12;

	public ImageView img_img_rgb;

	public RelativeLayout rel_color1, rel_color2, rel_color3, rel_color4, rel_color5, rel_color6, rel_color7, rel_color8, rel_color9, rel_color10, rel_color11, rel_color12;
	public TextView tv_ok, tv_cancel;
	public RelativeLayout rel_car;

	public SharedPreferences settings;

	public MyApplication mMyApplication;

	private LayoutInflater mInflator;
	public WheelView mWheelView;
	public NewModWheelViewAdapter mModWheelViewAdapter;

	public TextView tv_mtx1, tv_mtx2;
	public RelativeLayout rel_xf;
	
	public Context context;

	// Wheel adapter for the mode picker that shows one string per item from a private copy of the
	// array it is given.
	private class NewModWheelViewAdapter implements WheelViewAdapter {
		private String[] data;

		/**
		 * Copies items element by element. Null or empty input is ignored and leaves any earlier
		 * array in place, so getItemsCount needs a non-empty setData call first.
		 */
		public void setData(String[] items) {
			if (items == null || items.length <= 0)
				return;
			data = new String[items.length];
			for (int i = 0; i < items.length; i++) {
				data[i] = items[i];
			}
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public int getItemsCount() {
			// Item count for the wheel; initView supplies seven mode strings, so this returns 7
			// there.
			return data.length;
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			// Inflates a new wheel_item2 row on every call and ignores convertView, then writes
			// data[index] into its tx_lable text view; index must be within 0..data.length-1.
			convertView = mInflator.inflate(R.layout.wheel_item2, null);
			((TextView) convertView.findViewById(R.id.tx_lable)).setText("" + data[index]);
			return convertView;
		}

		@Override
		public View getEmptyItem(View convertView, ViewGroup parent) {
			// Returns convertView unchanged, so the wheel gets no separate filler view.
			return convertView;
		}
	}

	// Loads the six user slots from settings and overwrites the initializer values of commonColor.
	// The first slot defaults to opaque 0xffff7200 and the others to 0, which means empty.
	// saveCommonColor writes under "" + clickNum, the tapped slot's view id.
	public void getCommonColors() {
		commonColor[0] = settings.getInt("" + R.id.rel_color1, 0xffff7200);
		commonColor[1] = settings.getInt("" + R.id.rel_color2, 0x00000000);
		commonColor[2] = settings.getInt("" + R.id.rel_color3, 0x00000000);
		commonColor[3] = settings.getInt("" + R.id.rel_color4, 0x00000000);
		commonColor[4] = settings.getInt("" + R.id.rel_color5, 0x00000000);
		commonColor[5] = settings.getInt("" + R.id.rel_color6, 0x00000000);
	}

	// Starting values for the six user swatches; getCommonColors replaces every entry in onCreate
	// before initColor draws them. A value of 0 marks an empty slot.
	public int[] commonColor = { -10305169, -1179403, -11228943, -8894211, -1777408, -9508922 };

	// Fixed colours for classic swatches 7 to 12, indexed 0 to 5, all fully opaque.
	public int[] classicColor = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00, 0xff00ffff, 0xffff00ff };

	// 定义颜色表
	private int mCircleColors[] = new int[] { 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, };

	private Matrix matrix = new Matrix();
	private float angle = 0;

	// Linear interpolation between two channel values, rounded to the nearest int: ave(0, 255,
	// 0.5f) = 0 + round(127.5) = 128.
	private int ave(int s, int d, float p) {
		return s + Math.round(p * (d - s));
	}

	// Runs on the thread that built the activity, so each branch can change views directly.
	// Messages 4 and 5 repeat the visibility checks in onCreate, so other code can refresh them
	// later through mMyApplication.AdjustHandler.
	public Handler mAdjustHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Message 0 picks a random point along mCircleColors and sends it as a final colour
			// with value 100.
			if (msg.what == 0) {
				// pick a random color interpolated along the color table
				Random mrand = new Random();
				mrand.nextInt(3);
				// p lies in [0, 6) because the table has 7 entries; the whole part picks a segment
				// and the fraction is the position inside it, so i + 1 never passes index 6.
				float p = mrand.nextFloat() * (mCircleColors.length - 1);
				int i = (int) p;
				p -= i;

				// Example: p = 2.25 gives i = 2 and p = 0.25, so c0 is 0xFF0000FF and c1 is
				// 0xFFFF00FF; that gives r = 0 + round(63.75) = 64, g = 0, b = 255.
				int c0 = mCircleColors[i];
				int c1 = mCircleColors[i + 1];
				int r = ave(Color.red(c0), Color.red(c1), p);
				int g = ave(Color.green(c0), Color.green(c1), p);
				int b = ave(Color.blue(c0), Color.blue(c1), p);
				int cc = Color.argb(255, r, g, b);
				MyColor mycolor = new MyColor(cc, (byte) 0x00, 100);
				setColors(mycolor, true);
			}

			// Message 1 tints the car preview with the wheel's current bigColor; the wheel
			// listener sends it when getRing() is true.
			if (msg.what == 1) {
				setBG(img_car, mColorWheelView.bigColor);
			}
			if (msg.what == 4) {
				if (mMyApplication.ishavedevices()) {
					img_sk.setVisibility(View.VISIBLE);
					tv_sk.setVisibility(View.VISIBLE);
				} else {
					img_sk.setVisibility(View.INVISIBLE);
					tv_sk.setVisibility(View.INVISIBLE);
				}
			}
			if (msg.what == 5) {
				if (mMyApplication.ishaveNewMOD()) {
					rel_newmod.setVisibility(View.VISIBLE);
				} else {
					rel_newmod.setVisibility(View.GONE);
				}
			}
			// Returning false lets the Handler's own handleMessage run after this callback.
			return false;
		}
	});

	public MyDialog NewModDialog;
	public MyDialog NewModDialog2;

	public boolean isPicture = false;

	// Startup order matters: the layout is set before any findViewById; mMyApplication is set
	// before initView because uimic reads isopenmic; settings and getCommonColors run before
	// initColor draws the user swatches.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		boolean isIn = Tool.checkDeviceHasNavigationBar(context);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Width over height picks the layout. Example: 1080x1920 gives 0.5625 and loads
		// activity_adjust0, while 1080x2340 gives about 0.46 and loads activity_adjust.
		float wh = dm.widthPixels * 1F / dm.heightPixels;
		Log.e("--", "1920=0.5625" + isIn);
		Log.e("--", "1280=0.5625" + isIn);
		Log.e("--", "1280-=0.6081081" + isIn);
		Log.e("--", "wh=" + wh + isIn);
		if (wh >= 0.5625f) {
			setContentView(R.layout.activity_adjust0);
		} else {
			setContentView(R.layout.activity_adjust);
		}
		mMyApplication = (MyApplication) getApplication();
		// Shares this activity's handler with the rest of the app, so outside code can post
		// messages 0, 1, 4 and 5.
		mMyApplication.AdjustHandler = mAdjustHandler;
		settings = getSharedPreferences("BleLight", Context.MODE_PRIVATE);
		getCommonColors();
		initView();
		initColor();

		// The wheel and brightness bar are looked up only here, after initView, so code in
		// initView and initColor must not use them.
		mColorWheelView = (ColorWheelView) findViewById(R.id.my_wheel);
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		mColorWheelView.invalidate();
		// Tints the preview with the wheel's starting colour and gives the three RGB labels their
		// red, green and blue.
		setBG(img_car, mColorWheelView.bigColor);
		setBG(img_setr, 0xffff0000);
		setBG(img_setg, 0xff00ff00);
		setBG(img_setb, 0xff0000ff);

		// Called while the wheel is dragged and again when it stops (isFinish). Each call sends
		// the colour as not final, using the brightness bar's progress, raised to 1 when it is 0.
		mColorWheelView.setOnColorChangeInterface(new ColorChangeInterface() {

			@Override
			public void colorChange(int color, float angle, boolean isFinish) {
				MyColor mycolor = new MyColor(color, (byte) 0x00, mSeekBar.getProgress() > 0 ? mSeekBar.getProgress() : 1);
				setColors(mycolor, false);
				// clickNum is 0 until a swatch is tapped; after that, wheel changes are written
				// into that swatch and saved to settings only on the final call.
				if (clickNum != 0) {
					saveCommonColor(color, isFinish);
				}
				// On release the same colour is sent again as final 300 ms later, so "Dream"
				// devices, which ignore non-final colours, get it too, and 60001 is posted to the
				// main handler.
				if (isFinish) {
					mAdjustHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							setColors(mycolor, true);
						}
					}, 300);
					if (mMyApplication.mainHandler != null) {
						mMyApplication.mainHandler.sendEmptyMessage(60001);
					}
				}

				// In ring mode the angle is stored in mRotate and message 1 repaints the preview
				// from bigColor.
				if (mColorWheelView.getRing()) {
					mRotate = angle;
					mAdjustHandler.sendEmptyMessage(1);
				}
			}
		});

		mSeekBar.setOnSeekBarChangeListener(myOnSeekBarChangeListener);

		// Returns false, so the touch is not consumed here and the panel's normal touch handling
		// goes ahead.
		rel_car.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		// Opens the RGB panel with its bars and labels taken from cachecolor; its starting value
		// -1 is 0xFFFFFFFF, so before any colour is sent all three show 255.
		img_car.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rel_car.setVisibility(View.VISIBLE);
				seekbar_speed_r.setProgress(Color.red(cachecolor));
				seekbar_speed_g.setProgress(Color.green(cachecolor));
				seekbar_speed_b.setProgress(Color.blue(cachecolor));
				tv_setr_num.setText(Color.red(cachecolor) + "");
				tv_setg_num.setText(Color.green(cachecolor) + "");
				tv_setb_num.setText(Color.blue(cachecolor) + "");
			}
		});

		tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		tv_ok = (TextView) findViewById(R.id.tv_ok);

		// Cancel only hides the panel; cachecolor and the lights stay as they were.
		tv_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rel_car.setVisibility(View.GONE);
			}
		});

		tv_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rel_car.setVisibility(View.GONE);
				// Alpha is forced to 0xff. It is sent as final (isUp true), so "Dream" devices get
				// it too and 60001 is posted.
				int color = Color.argb(0xff, seekbar_speed_r.getProgress(), seekbar_speed_g.getProgress(), seekbar_speed_b.getProgress());
				cachecolor = color;
				MyColor mMyColor = new MyColor(cachecolor, (byte) 0x00, 100);
				setColors(mMyColor, true);
			}
		});

		// Each tap toggles mic mode. Each time it is switched on, mictype moves to the next value
		// in 0..3, wrapping 3 to 0, and is sent with the on flag; switching it off sends the
		// current mictype with the off flag.
		img_sk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMyApplication.isopenmic = !mMyApplication.isopenmic;
				uimic();
				if (mMyApplication.isopenmic) {
					mMyApplication.mictype += 1;
					if (mMyApplication.mictype >= 4)
						mMyApplication.mictype = 0;
					mMyApplication.sendMicMod(true, mMyApplication.mictype);
				} else {
					mMyApplication.sendMicMod(false, mMyApplication.mictype);
				}
			}
		});

		// The mic button and its label are shown only when mMyApplication reports devices;
		// INVISIBLE keeps their layout space.
		if (mMyApplication.ishavedevices()) {
			img_sk.setVisibility(View.VISIBLE);
			tv_sk.setVisibility(View.VISIBLE);
		} else {
			img_sk.setVisibility(View.INVISIBLE);
			tv_sk.setVisibility(View.INVISIBLE);
		}
		// GONE removes the new-mode panel from layout entirely when mMyApplication reports no
		// support for it.
		if (mMyApplication.ishaveNewMOD()) {
			rel_newmod.setVisibility(View.VISIBLE);
		} else {
			rel_newmod.setVisibility(View.GONE);
		}

		rel_xf.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(AdjustActivity.this, XFActivity2.class);
				startActivity(mIntent);
			}
		});

	}

	// Rereads the new-mode flag and redraws the mic icon, because other screens can change
	// isopenmic while this one is paused.
	@Override
	protected void onResume() {
		if (mMyApplication != null) {
			mMyApplication.readisnewmod();
		}
		uimic();
		super.onResume();
	}

	// Chooses the mic icon from mMyApplication.isopenmic: ic_mic_n when on, ic_mic_u when off.
	public void uimic() {
		if (mMyApplication.isopenmic) {
			img_sk.setImageResource(R.mipmap.ic_mic_n);
		} else {
			img_sk.setImageResource(R.mipmap.ic_mic_u);
		}
	}

	// The back key sends the app to the home screen instead of finishing the activity.
	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// Handles only request 200 with RESULT_OK. The image comes from the returned Uri if there is
	// one, otherwise from the "data" bitmap extra. It is scaled, handed to the wheel as its
	// picture, and the brightness bar and swatch rows are hidden.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 200:
				if (data != null) {
					// With a Uri, the stream is decoded in full and closed before scaling.
					Uri uri = data.getData();
					if (uri != null) {
						ContentResolver resolver = getContentResolver();
						try {
							InputStream in = resolver.openInputStream(uri);
							Bitmap temp = BitmapFactory.decodeStream(in);
							in.close();

							Bitmap resizeBmp;

							// On 720p a bitmap 200 px wide or less is scaled 3.5x (160 px becomes
							// 560 px), and a larger one is scaled 2x at most, so that it still fits
							// the screen.
							if (is720p) {
								if (temp.getWidth() <= 200) {
									float scaleWidth = 3.5F;
									float scaleHeight = scaleWidth;
									Matrix ma = new Matrix();
									ma.postScale(scaleWidth, scaleHeight);
									resizeBmp = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), ma, true);
								} else {
									DisplayMetrics dm = getResources().getDisplayMetrics();
									// The scale is the smaller of the width and height fits to the
									// screen, capped at 2. On a 720x1280 screen a 400x600 image
									// gets min(1.8, 2.13) = 1.8, and a 300x300 image gets min(2.4,
									// 4.27), capped to 2.
									float scaleWidth = Math.min(2F, Math.min(dm.widthPixels * 1F / temp.getWidth(), dm.heightPixels * 1F / temp.getHeight()));
									float scaleHeight = scaleWidth;
									Matrix ma = new Matrix();
									ma.postScale(scaleWidth, scaleHeight);
									resizeBmp = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), ma, true);
								}
							} else {
								resizeBmp = tools.comp(temp);
							}

							// isPicture records that the wheel now shows a picture;
							// showColors(false) hides the brightness bar and both swatch rows.
							mColorWheelView.setPicture(true, resizeBmp);
							isPicture = true;
							showColors(false);

						} catch (FileNotFoundException e) {
							// A missing file shows a short "error!" toast; any other IOException
							// is only logged.
							e.printStackTrace();
							Toast.makeText(context, "error!", Toast.LENGTH_SHORT).show();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						// Without a Uri, the bitmap comes from the "data" extra. Here a wide image
						// is always scaled by 2 with no check against the screen size.
						Bundle extras = data.getExtras();
						if (extras != null) {
							Bitmap temp = (Bitmap) extras.get("data");
							Bitmap resizeBmp;
							if (is720p) {
								if (temp.getWidth() <= 200) {
									float scaleWidth = 3.5F;
									float scaleHeight = scaleWidth;
									Matrix ma = new Matrix();
									ma.postScale(scaleWidth, scaleHeight);
									resizeBmp = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), ma, true);
								} else {
									// Fixed 2x scale for images wider than 200 px in this branch,
									// unlike the screen-fitted scale used in the Uri branch.
									float scaleWidth = 2F;
									float scaleHeight = scaleWidth;
									Matrix ma = new Matrix();
									ma.postScale(scaleWidth, scaleHeight);
									resizeBmp = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), ma, true);
								}
							} else {
								resizeBmp = tools.comp(temp);
							}

							mColorWheelView.setPicture(true, resizeBmp);
							isPicture = true;
							showColors(false);
						}
					}
				}
				break;
			}
		}
	}

	// Starts an image picker for any image type; the result comes back through onActivityResult.
	public void openPictrue() {
		// The request code must stay 200 to match onActivityResult.
		int requestCode = 200;

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// Asks the picker to crop and return the bitmap in the result, which the extras branch of
		// onActivityResult reads as "data".
		intent.putExtra("crop", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, requestCode);
	}

	// Brightness bar listener. Live changes reach every connected non-"Dream" device, and the
	// value on release reaches every connected device. Progress 0 is always sent as 1.
	private SeekBar.OnSeekBarChangeListener myOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			// Stops early if the Bluetooth service is not yet bound, since the per-device lookups
			// need it.
			if (mMyApplication.mBluetoothLeService == null) {
				return;
			}

			for (String mac : MainActivity.ControlMACs.keySet()) {
				MyBluetoothGatt mMyBluetoothGatt = mMyApplication.mBluetoothLeService.MyBluetoothGatts.get(mac);
				// Only connected entries receive data.
				if (mMyBluetoothGatt == null || mMyBluetoothGatt.mConnectionState != BluetoothProfile.STATE_CONNECTED)
					continue;
				// Music-hop is turned off before the first connected device gets a brightness
				// change; after that isOpenMusicHop is false and this is skipped.
				if (mMyApplication.isOpenMusicHop())
					mMyApplication.setMusicHop(false, true);
				// "Dream" devices get no live brightness updates; they get only the value sent on
				// release.
				if (mMyBluetoothGatt.mLEdevice.getName().contains("Dream"))
					continue;
				// progress 0 becomes 1, so dragging to the far left never sends zero brightness.
				mMyBluetoothGatt.setColorProportion(progress > 0 ? progress : 1);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		// On release, posts 60001 to the main handler, turns off music-hop, turns off mic mode
		// (the icon always ends as ic_mic_u), then sends the final brightness to each connected
		// device.
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (mMyApplication.mainHandler != null) {
				mMyApplication.mainHandler.sendEmptyMessage(60001);
			}
			if (mMyApplication.isOpenMusicHop()) {
				mMyApplication.setMusicHop(false, true);
			}
			if (mMyApplication.isopenmic) {
				mMyApplication.isopenmic = false;
				mMyApplication.sendMicMod(false, mMyApplication.mictype);
				if (mMyApplication.isopenmic) {
					img_sk.setImageResource(R.mipmap.ic_mic_n);
				} else {
					img_sk.setImageResource(R.mipmap.ic_mic_u);
				}
			}
			// The progress is read once before the loop, so every device gets the same value even
			// if the bar moves before the delayed sends run.
			final int pp = seekBar.getProgress();
			if (mMyApplication.mBluetoothLeService == null) {
				return;
			}
			for (String mac : MainActivity.ControlMACs.keySet()) {
				MyBluetoothGatt mMyBluetoothGatt = mMyApplication.mBluetoothLeService.MyBluetoothGatts.get(mac);
				if (mMyBluetoothGatt == null || mMyBluetoothGatt.mConnectionState != BluetoothProfile.STATE_CONNECTED)
					continue;
				// If music-hop is still on, it is turned off and the value is sent right away;
				// otherwise each device gets the value 200 ms later through mAdjustHandler.
				if (mMyApplication.isOpenMusicHop()) {
					mMyApplication.setMusicHop(false, true);
					mMyBluetoothGatt.setColorProportion(pp > 0 ? pp : 1);
				} else
					mAdjustHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mMyBluetoothGatt.setColorProportion(pp > 0 ? pp : 1);
						}
					}, 200);
			}
		}

	};

	// Shows or hides the brightness bar and both swatch rows together; a picture on the wheel
	// hides them.
	private void showColors(boolean isShow) {
		if (isShow) {
			rel_brightness.setVisibility(View.VISIBLE);
			lin_colors1.setVisibility(View.VISIBLE);
			lin_colors2.setVisibility(View.VISIBLE);
		} else {
			rel_brightness.setVisibility(View.GONE);
			lin_colors1.setVisibility(View.GONE);
			lin_colors2.setVisibility(View.GONE);
		}
	}

	// Main path for sending a colour. isUp marks a final colour: only then is 60001 posted and
	// "Dream" devices updated, while other connected devices get every call. mBluetoothLeService
	// is read here without a null check, so the service must be bound first.
	private void setColors(MyColor color, boolean isUp) {
		if (mMyApplication.isOpenMusicHop())
			mMyApplication.setMusicHop(false, true);
		if (color == null)
			return;
		// cachecolor and the preview are updated before the device loop, so they change even when
		// no device is connected.
		cachecolor = color.color;
		setBG(img_car, cachecolor);
		// Any colour change switches mic mode off and sends the off command with the current
		// mictype; the icon always ends as ic_mic_u.
		if (mMyApplication.isopenmic) {
			mMyApplication.isopenmic = false;
			mMyApplication.sendMicMod(false, mMyApplication.mictype);
			if (mMyApplication.isopenmic) {
				img_sk.setImageResource(R.mipmap.ic_mic_n);
			} else {
				img_sk.setImageResource(R.mipmap.ic_mic_u);
			}
		}
		if (isUp) {
			if (mMyApplication.mainHandler != null) {
				mMyApplication.mainHandler.sendEmptyMessage(60001);
			}
		}

		// Only MACs in ControlMACs that the service also tracks and that are connected get the
		// colour.
		for (String mac : MainActivity.ControlMACs.keySet()) {
			if (mMyApplication.mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
				MyBluetoothGatt mMyBluetoothGatt = mMyApplication.mBluetoothLeService.MyBluetoothGatts.get(mac);
				if (mMyBluetoothGatt == null || mMyBluetoothGatt.mConnectionState != BluetoothProfile.STATE_CONNECTED)
					continue;
				// "Dream" devices only take the color once it is final
				if (mMyBluetoothGatt.mLEdevice.getName().contains("Dream")) {
					if (isUp)
						mMyBluetoothGatt.setColor(color);
					continue;
				}
				// Non-"Dream" devices get every colour, final or not, so dragging the wheel
				// updates them live.
				mMyBluetoothGatt.setColor(color);
			}
		}
	}

	// Last colour passed to setColors or confirmed in the RGB panel; -1 is opaque white, which the
	// RGB panel shows as 255, 255, 255.
	public int cachecolor = -1;

	// View id of the last tapped swatch, also used as the preference key in saveCommonColor; 0
	// means no swatch has been tapped yet.
	private int clickNum = 0;
	// Image of the tapped user swatch that live wheel changes tint; null after a tap on a classic
	// swatch.
	public ImageView shouImg;

	// Stores a wheel colour into the user slot chosen by clickNum, tints shouImg with it, and
	// saves it when final. Ids other than the six user slots change no array entry.
	private void saveCommonColor(int color, boolean isUp) {
		switch (clickNum) {
		case R.id.rel_color1:
			commonColor[0] = color;
			break;
		case R.id.rel_color2:
			commonColor[1] = color;
			break;
		case R.id.rel_color3:
			commonColor[2] = color;
			break;
		case R.id.rel_color4:
			commonColor[3] = color;
			break;
		case R.id.rel_color5:
			commonColor[4] = color;
			break;
		case R.id.rel_color6:
			commonColor[5] = color;
			break;
		}
		if (shouImg != null) {
			setBG(shouImg, color);
		}
		// Only final colours are saved, under the key "" + clickNum, so dragging does not write
		// preferences on every move; commit writes synchronously before returning.
		if (isUp) {
			Editor mEditor = settings.edit();
			mEditor.putInt("" + clickNum, color);
			mEditor.commit();
		}
	}

	public RelativeLayout rel_brightness;

	// Tints the image with color through setColorFilter; a null view is skipped.
	public void setBG(ImageView img, int color) {
		if (img != null)
			img.setColorFilter(color);
	}
	
	public void setPadding(ImageView img) {
	}

	// padding is ignored and the view's padding is always cleared to 0.
	public void setPadding(ImageView img, int padding) {
		if (img != null) {
			img.setPadding(0, 0, 0, 0);
		}
	}

	// Resets all twelve swatches to unselected and hides every check mark. Empty user slots (value
	// 0) show the add icon; the others and all six classic slots show a circle tinted with their
	// colour. Each tap calls this first, so only the tapped swatch ends up marked.
	public void initColor() {

		// An empty user slot shows the add icon and no tint; the same rule repeats for slots 2 to
		// 6.
		if (commonColor[0] == 0) {
			img_bg_1.setImageResource(R.mipmap.ic_unselected_bg);
			img_select_1.setImageResource(R.mipmap.ic_add);
			ic_hook1.setVisibility(View.GONE);
		} else {
			img_bg_1.setImageResource(R.mipmap.ic_unselected_bg);
			img_select_1.setImageResource(R.drawable.yuan_r);
			setPadding(img_select_1);
			setBG(img_select_1, commonColor[0]);
			ic_hook1.setVisibility(View.GONE);
		}

		if (commonColor[1] == 0) {
			img_bg_2.setImageResource(R.mipmap.ic_unselected_bg);
			img_select_2.setImageResource(R.mipmap.ic_add);
			ic_hook2.setVisibility(View.GONE);
		} else {
			img_bg_2.setImageResource(R.mipmap.ic_unselected_bg);
			img_select_2.setImageResource(R.drawable.yuan_r);
			setPadding(img_select_2);
			setBG(img_select_2, commonColor[1]);
			ic_hook2.setVisibility(View.GONE);
		}

		if (commonColor[2] == 0) {
			img_bg_3.setImageResource(R.mipmap.ic_unselected_bg);
			img_select_3.setImageResource(R.mipmap.ic_add);
			ic_hook3.setVisibility(View.GONE);
		} else {
			img_bg_3.setImageResource(R.mipmap.ic_unselected_bg);
			img_select_3.setImageResource(R.drawable.yuan_r);
			setPadding(img_select_3);
			setBG(img_select_3, commonColor[2]);
			ic_hook3.setVisibility(View.GONE);
		}

		if (commonColor[3] == 0) {
			img_bg_4.setImageResource(R.mipmap.ic_unselected_bg);
			img_select_4.setImageResource(R.mipmap.ic_add);
			ic_hook4.setVisibility(View.GONE);
		} else {
			img_bg_4.setImageResource(R.mipmap.ic_unselected_bg);
			img_select_4.setImageResource(R.drawable.yuan_r);
			setPadding(img_select_4);
			setBG(img_select_4, commonColor[3]);
			ic_hook4.setVisibility(View.GONE);
		}

		if (commonColor[4] == 0) {
			img_bg_5.setImageResource(R.mipmap.ic_unselected_bg);
			img_select_5.setImageResource(R.mipmap.ic_add);
			ic_hook5.setVisibility(View.GONE);
		} else {
			img_bg_5.setImageResource(R.mipmap.ic_unselected_bg);
			img_select_5.setImageResource(R.drawable.yuan_r);
			setPadding(img_select_5);
			setBG(img_select_5, commonColor[4]);
			ic_hook5.setVisibility(View.GONE);
		}
		if (commonColor[5] == 0) {
			img_bg_6.setImageResource(R.mipmap.ic_unselected_bg);
			img_select_6.setImageResource(R.mipmap.ic_add);
			ic_hook6.setVisibility(View.GONE);
		} else {
			img_bg_6.setImageResource(R.mipmap.ic_unselected_bg);
			img_select_6.setImageResource(R.drawable.yuan_r);
			setPadding(img_select_6);
			setBG(img_select_6, commonColor[5]);
			ic_hook6.setVisibility(View.GONE);
		}

		// Classic swatches have no empty state and are always drawn as tinted circles.
		img_bg_7.setImageResource(R.mipmap.ic_unselected_bg);
		img_select_7.setImageResource(R.drawable.yuan_r);
		setPadding(img_select_7);
		setBG(img_select_7, classicColor[0]);
		ic_hook7.setVisibility(View.GONE);

		img_bg_8.setImageResource(R.mipmap.ic_unselected_bg);
		img_select_8.setImageResource(R.drawable.yuan_r);
		setPadding(img_select_8);
		setBG(img_select_8, classicColor[1]);
		ic_hook8.setVisibility(View.GONE);

		img_bg_9.setImageResource(R.mipmap.ic_unselected_bg);
		img_select_9.setImageResource(R.drawable.yuan_r);
		setPadding(img_select_9);
		setBG(img_select_9, classicColor[2]);
		ic_hook9.setVisibility(View.GONE);

		img_bg_10.setImageResource(R.mipmap.ic_unselected_bg);
		img_select_10.setImageResource(R.drawable.yuan_r);
		setPadding(img_select_10);
		setBG(img_select_10, classicColor[3]);
		ic_hook10.setVisibility(View.GONE);

		img_bg_11.setImageResource(R.mipmap.ic_unselected_bg);
		img_select_11.setImageResource(R.drawable.yuan_r);
		setPadding(img_select_11);
		setBG(img_select_11, classicColor[4]);
		ic_hook11.setVisibility(View.GONE);

		img_bg_12.setImageResource(R.mipmap.ic_unselected_bg);
		img_select_12.setImageResource(R.drawable.yuan_r);
		setPadding(img_select_12);
		setBG(img_select_12, classicColor[5]);
		ic_hook12.setVisibility(View.GONE);

	}

	// Swatch tap handler: records which swatch was tapped, redraws all swatches, marks the tapped
	// one and sends its colour as final using the brightness bar's current value, raised to 1 when
	// it is 0.
	private OnClickListener myOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			// clickNum is set first so that saveCommonColor, called below for an empty slot, saves
			// under this swatch's id.
			clickNum = view.getId();
			// shouImg is cleared here and set again only for user slots, so wheel drags after a
			// classic tap change no swatch image.
			shouImg = null;
			switch (view.getId()) {
			case R.id.rel_color1:
				hookView = ic_hook1;
				initColor();
				shouImg = img_select_1;
				// An empty slot takes the wheel's current bigColor and saves it right away.
				// Example: tapping empty slot 1 while the wheel shows X makes commonColor[0] = X,
				// stored under "" + R.id.rel_color1.
				if (commonColor[0] == 0) {
					commonColor[0] = mColorWheelView.bigColor;
					img_bg_1.setImageResource(R.mipmap.ic_selected_bg);
					img_select_1.setImageResource(R.drawable.yuan_r);
					setPadding(img_select_1, 0);
					setBG(img_select_1, commonColor[0]);
					ic_hook1.setVisibility(View.VISIBLE);
					saveCommonColor(commonColor[0], true);
				} else {
					setPadding(img_select_1, 0);
					setBG(img_select_1, commonColor[0]);
					ic_hook1.setVisibility(View.VISIBLE);
				}
				img_bg_1.setImageResource(R.mipmap.ic_selected_bg);
				// Sends the slot's colour with mode byte 0x00 and isUp true, so "Dream" devices
				// update too and 60001 is posted.
				MyColor mtmp = new MyColor(commonColor[0], (byte) 0x00, mSeekBar.getProgress() > 0 ? mSeekBar.getProgress() : 1);
				setColors(mtmp, true);
				break;
			case R.id.rel_color2:
				hookView = ic_hook2;
				initColor();
				shouImg = img_select_2;
				if (commonColor[1] == 0) {
					commonColor[1] = mColorWheelView.bigColor;
					img_bg_2.setImageResource(R.mipmap.ic_selected_bg);
					img_select_2.setImageResource(R.drawable.yuan_r);
					setPadding(img_select_2, 0);
					setBG(img_select_2, commonColor[1]);
					ic_hook2.setVisibility(View.VISIBLE);
					saveCommonColor(commonColor[1], true);
				} else {
					setPadding(img_select_2, 0);
					setBG(img_select_2, commonColor[1]);
					ic_hook2.setVisibility(View.VISIBLE);
				}
				img_bg_2.setImageResource(R.mipmap.ic_selected_bg);
				MyColor mtmp2 = new MyColor(commonColor[1], (byte) 0x00, mSeekBar.getProgress() > 0 ? mSeekBar.getProgress() : 1);
				setColors(mtmp2, true);
				break;

			case R.id.rel_color3:
				hookView = ic_hook3;
				initColor();
				shouImg = img_select_3;
				if (commonColor[2] == 0) {
					commonColor[2] = mColorWheelView.bigColor;
					img_bg_3.setImageResource(R.mipmap.ic_selected_bg);
					img_select_3.setImageResource(R.drawable.yuan_r);
					setPadding(img_select_3, 0);
					setBG(img_select_3, commonColor[2]);
					ic_hook3.setVisibility(View.VISIBLE);
					saveCommonColor(commonColor[2], true);
				} else {
					setPadding(img_select_3, 0);
					setBG(img_select_3, commonColor[2]);
					ic_hook3.setVisibility(View.VISIBLE);
				}
				img_bg_3.setImageResource(R.mipmap.ic_selected_bg);
				MyColor mtmp3 = new MyColor(commonColor[2], (byte) 0x00, mSeekBar.getProgress() > 0 ? mSeekBar.getProgress() : 1);
				setColors(mtmp3, true);
				break;
			case R.id.rel_color4:
				hookView = ic_hook4;
				initColor();
				shouImg = img_select_4;
				if (commonColor[3] == 0) {
					commonColor[3] = mColorWheelView.bigColor;
					img_bg_4.setImageResource(R.mipmap.ic_selected_bg);
					img_select_4.setImageResource(R.drawable.yuan_r);
					setPadding(img_select_4, 0);
					setBG(img_select_4, commonColor[3]);
					ic_hook4.setVisibility(View.VISIBLE);
					saveCommonColor(commonColor[3], true);
				} else {
					setPadding(img_select_4, 0);
					setBG(img_select_4, commonColor[3]);
					ic_hook4.setVisibility(View.VISIBLE);
				}
				img_bg_4.setImageResource(R.mipmap.ic_selected_bg);
				MyColor mtmp4 = new MyColor(commonColor[3], (byte) 0x00, mSeekBar.getProgress() > 0 ? mSeekBar.getProgress() : 1);
				setColors(mtmp4, true);
				break;
			case R.id.rel_color5:
				hookView = ic_hook5;
				initColor();
				shouImg = img_select_5;
				if (commonColor[4] == 0) {
					commonColor[4] = mColorWheelView.bigColor;
					img_bg_5.setImageResource(R.mipmap.ic_selected_bg);
					img_select_5.setImageResource(R.drawable.yuan_r);
					setPadding(img_select_5, 0);
					setBG(img_select_5, commonColor[4]);
					ic_hook5.setVisibility(View.VISIBLE);
					saveCommonColor(commonColor[4], true);
				} else {
					setPadding(img_select_5, 0);
					setBG(img_select_5, commonColor[4]);
					ic_hook5.setVisibility(View.VISIBLE);
				}
				img_bg_5.setImageResource(R.mipmap.ic_selected_bg);
				MyColor mtmp5 = new MyColor(commonColor[4], (byte) 0x00, mSeekBar.getProgress() > 0 ? mSeekBar.getProgress() : 1);
				setColors(mtmp5, true);
				break;

			case R.id.rel_color6:
				hookView = ic_hook6;
				initColor();
				shouImg = img_select_6;
				if (commonColor[5] == 0) {
					commonColor[5] = mColorWheelView.bigColor;
					img_bg_6.setImageResource(R.mipmap.ic_selected_bg);
					img_select_6.setImageResource(R.drawable.yuan_r);
					setPadding(img_select_6, 0);
					setBG(img_select_6, commonColor[5]);
					ic_hook6.setVisibility(View.VISIBLE);
					saveCommonColor(commonColor[5], true);
				} else {
					setPadding(img_select_6, 0);
					setBG(img_select_6, commonColor[5]);
					ic_hook6.setVisibility(View.VISIBLE);
				}
				img_bg_6.setImageResource(R.mipmap.ic_selected_bg);
				MyColor mtmp6 = new MyColor(commonColor[5], (byte) 0x00, mSeekBar.getProgress() > 0 ? mSeekBar.getProgress() : 1);
				setColors(mtmp6, true);
				break;

			// Classic swatches take their colour from classicColor and never write settings.
			case R.id.rel_color7:
				hookView = ic_hook7;
				initColor();
				img_bg_7.setImageResource(R.mipmap.ic_selected_bg);
				setPadding(img_select_7, 0);
				setBG(img_select_7, classicColor[0]);
				ic_hook7.setVisibility(View.VISIBLE);
				// Swatch 7 is sent with mode byte 0xFF; swatches 1 to 6 and 8 to 12 use 0x00.
				MyColor mtmp7 = new MyColor(classicColor[0], (byte) 0xFF, mSeekBar.getProgress() > 0 ? mSeekBar.getProgress() : 1);
				setColors(mtmp7, true);
				break;
			case R.id.rel_color8:
				hookView = ic_hook8;
				initColor();
				img_bg_8.setImageResource(R.mipmap.ic_selected_bg);
				setPadding(img_select_8, 0);
				setBG(img_select_8, classicColor[1]);
				ic_hook8.setVisibility(View.VISIBLE);
				MyColor mtmp8 = new MyColor(classicColor[1], (byte) 0x00, mSeekBar.getProgress() > 0 ? mSeekBar.getProgress() : 1);
				setColors(mtmp8, true);
				break;
			case R.id.rel_color9:
				hookView = ic_hook9;
				initColor();
				img_bg_9.setImageResource(R.mipmap.ic_selected_bg);
				setPadding(img_select_9, 0);
				setBG(img_select_9, classicColor[2]);
				ic_hook9.setVisibility(View.VISIBLE);
				MyColor mtmp9 = new MyColor(classicColor[2], (byte) 0x00, mSeekBar.getProgress() > 0 ? mSeekBar.getProgress() : 1);
				setColors(mtmp9, true);
				break;
			case R.id.rel_color10:
				hookView = ic_hook10;
				initColor();
				img_bg_10.setImageResource(R.mipmap.ic_selected_bg);
				setPadding(img_select_10, 0);
				setBG(img_select_10, classicColor[3]);
				ic_hook10.setVisibility(View.VISIBLE);
				MyColor mtmp10 = new MyColor(classicColor[3], (byte) 0x00, mSeekBar.getProgress() > 0 ? mSeekBar.getProgress() : 1);
				setColors(mtmp10, true);
				break;
			case R.id.rel_color11:
				hookView = ic_hook11;
				initColor();
				img_bg_11.setImageResource(R.mipmap.ic_selected_bg);
				setPadding(img_select_11, 0);
				setBG(img_select_11, classicColor[4]);
				ic_hook11.setVisibility(View.VISIBLE);
				MyColor mtmp11 = new MyColor(classicColor[4], (byte) 0x00, mSeekBar.getProgress() > 0 ? mSeekBar.getProgress() : 1);
				setColors(mtmp11, true);
				break;
			case R.id.rel_color12:
				hookView = ic_hook12;
				initColor();
				img_bg_12.setImageResource(R.mipmap.ic_selected_bg);
				setPadding(img_select_12, 0);
				setBG(img_select_12, classicColor[5]);
				ic_hook12.setVisibility(View.VISIBLE);
				MyColor mtmp12 = new MyColor(classicColor[5], (byte) 0x00, mSeekBar.getProgress() > 0 ? mSeekBar.getProgress() : 1);
				setColors(mtmp12, true);
				break;
			}
			// hookView is set by the matching case above; an id with no case leaves the previous
			// hook, which starts as ic_hook1 from initView.
			hookView.setVisibility(View.VISIBLE);
		}
	};

	// Listener shared by the three RGB bars: any change refreshes the number labels and the
	// panel's swatch, but does not send anything or tint the car preview.
	public SeekBar.OnSeekBarChangeListener mysetrOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			setRGBtv(false);
		}
	};

	// Shows the R, G and B bar values and tints img_img_rgb with the colour they make at full
	// alpha; isone true also tints img_car.
	public void setRGBtv(boolean isone) {
		tv_setb_num.setText(seekbar_speed_b.getProgress() + "");
		tv_setr_num.setText(seekbar_speed_r.getProgress() + "");
		tv_setg_num.setText(seekbar_speed_g.getProgress() + "");
		if (isone)
			setBG(img_car, Color.argb(0xff, seekbar_speed_r.getProgress(), seekbar_speed_g.getProgress(), seekbar_speed_b.getProgress()));
		setBG(img_img_rgb, Color.argb(0xff, seekbar_speed_r.getProgress(), seekbar_speed_g.getProgress(), seekbar_speed_b.getProgress()));
	}

	// Two-way toggle: the tapped label gets the selected text colour and background, the other is
	// cleared, and mMyApplication.setMTX gets 1 for tv_mtx2 or 0 for tv_mtx1.
	public OnClickListener MTXOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.tv_mtx2:
				tv_mtx2.setTextColor(getResources().getColor(R.color.mtx_text));
				tv_mtx2.setBackgroundResource(R.drawable.mtx_select);
				tv_mtx1.setTextColor(getResources().getColor(R.color.mtx_text_un));
				tv_mtx1.setBackgroundColor(Color.TRANSPARENT);
				mMyApplication.setMTX(1);
				break;
			case R.id.tv_mtx1:
				tv_mtx1.setTextColor(getResources().getColor(R.color.mtx_text));
				tv_mtx1.setBackgroundResource(R.drawable.mtx_select);
				tv_mtx2.setTextColor(getResources().getColor(R.color.mtx_text_un));
				tv_mtx2.setBackgroundColor(Color.TRANSPARENT);
				mMyApplication.setMTX(0);
				break;
			}
		}
	};

	// Finds and wires the views of the loaded layout. It must run after setContentView and after
	// mMyApplication is set, because uimic reads its mic state.
	public void initView() {
		// Set before the adapter is attached, because the adapter's getItem inflates rows with
		// mInflator.
		mInflator = this.getLayoutInflater();
		rel_newmod = (RelativeLayout) findViewById(R.id.rel_newmod);
		// Hidden until onCreate checks ishaveNewMOD and sets it to VISIBLE or GONE.
		rel_newmod.setVisibility(View.INVISIBLE);
		rel_xf = (RelativeLayout) findViewById(R.id.rel_xf);
		// Seven mode labels; a label's position in the wheel is the index passed to
		// onScrollingFinished.
		String[] newModdata = {
				getResources().getString(R.string.new_mod1),
				getResources().getString(R.string.new_mod2),
				getResources().getString(R.string.new_mod3),
				getResources().getString(R.string.new_mod4),
				getResources().getString(R.string.new_mod5),
				getResources().getString(R.string.new_mod6),
				getResources().getString(R.string.new_mod7)
		};
		mWheelView = (WheelView) findViewById(R.id.myWheelView);
		mModWheelViewAdapter = new NewModWheelViewAdapter();
		mModWheelViewAdapter.setData(newModdata);
		// One visible item at a time; cyclic scrolling wraps from the last label back to the
		// first.
		mWheelView.setVisibleItems(1);
		mWheelView.setCyclic(true);
		mWheelView.setViewAdapter(mModWheelViewAdapter);

		img_sk = (ImageView) findViewById(R.id.img_sk);
		tv_sk = (TextView) findViewById(R.id.tv_sk);
		uimic();
		img_car = (ImageView) findViewById(R.id.img_car);
		rel_car = (RelativeLayout) findViewById(R.id.rel_car);
		seekbar_speed_r = (SeekBar) findViewById(R.id.seekbar_speed_r);
		seekbar_speed_g = (SeekBar) findViewById(R.id.seekbar_speed_g);
		seekbar_speed_b = (SeekBar) findViewById(R.id.seekbar_speed_b);
		img_img_rgb = (ImageView) findViewById(R.id.img_img_rgb);
		tv_setr_num = (TextView) findViewById(R.id.tv_setr_num);
		tv_setg_num = (TextView) findViewById(R.id.tv_setg_num);
		tv_setb_num = (TextView) findViewById(R.id.tv_setb_num);

		seekbar_speed_r.setOnSeekBarChangeListener(mysetrOnSeekBarChangeListener);
		seekbar_speed_g.setOnSeekBarChangeListener(mysetrOnSeekBarChangeListener);
		seekbar_speed_b.setOnSeekBarChangeListener(mysetrOnSeekBarChangeListener);

		img_setr = (ImageView) findViewById(R.id.img_setr);
		img_setg = (ImageView) findViewById(R.id.img_setg);
		img_setb = (ImageView) findViewById(R.id.img_setb);

		rel_color1 = (RelativeLayout) findViewById(R.id.rel_color1);
		rel_color2 = (RelativeLayout) findViewById(R.id.rel_color2);
		rel_color3 = (RelativeLayout) findViewById(R.id.rel_color3);
		rel_color4 = (RelativeLayout) findViewById(R.id.rel_color4);
		rel_color5 = (RelativeLayout) findViewById(R.id.rel_color5);
		rel_color6 = (RelativeLayout) findViewById(R.id.rel_color6);
		rel_color7 = (RelativeLayout) findViewById(R.id.rel_color7);
		rel_color8 = (RelativeLayout) findViewById(R.id.rel_color8);
		rel_color9 = (RelativeLayout) findViewById(R.id.rel_color9);
		rel_color10 = (RelativeLayout) findViewById(R.id.rel_color10);
		rel_color11 = (RelativeLayout) findViewById(R.id.rel_color11);
		rel_color12 = (RelativeLayout) findViewById(R.id.rel_color12);

		img_bg_1 = (ImageView) findViewById(R.id.img_bg_1);
		img_bg_2 = (ImageView) findViewById(R.id.img_bg_2);
		img_bg_3 = (ImageView) findViewById(R.id.img_bg_3);
		img_bg_4 = (ImageView) findViewById(R.id.img_bg_4);
		img_bg_5 = (ImageView) findViewById(R.id.img_bg_5);
		img_bg_6 = (ImageView) findViewById(R.id.img_bg_6);
		img_bg_7 = (ImageView) findViewById(R.id.img_bg_7);
		img_bg_8 = (ImageView) findViewById(R.id.img_bg_8);
		img_bg_9 = (ImageView) findViewById(R.id.img_bg_9);
		img_bg_10 = (ImageView) findViewById(R.id.img_bg_10);
		img_bg_11 = (ImageView) findViewById(R.id.img_bg_11);
		img_bg_12 = (ImageView) findViewById(R.id.img_bg_12);

		img_select_1 = (ImageView) findViewById(R.id.img_select_1);
		img_select_2 = (ImageView) findViewById(R.id.img_select_2);
		img_select_3 = (ImageView) findViewById(R.id.img_select_3);
		img_select_4 = (ImageView) findViewById(R.id.img_select_4);
		img_select_5 = (ImageView) findViewById(R.id.img_select_5);
		img_select_6 = (ImageView) findViewById(R.id.img_select_6);
		img_select_7 = (ImageView) findViewById(R.id.img_select_7);
		img_select_8 = (ImageView) findViewById(R.id.img_select_8);
		img_select_9 = (ImageView) findViewById(R.id.img_select_9);
		img_select_10 = (ImageView) findViewById(R.id.img_select_10);
		img_select_11 = (ImageView) findViewById(R.id.img_select_11);
		img_select_12 = (ImageView) findViewById(R.id.img_select_12);

		ic_hook1 = (ImageView) findViewById(R.id.img_hook1);
		ic_hook2 = (ImageView) findViewById(R.id.img_hook2);
		ic_hook3 = (ImageView) findViewById(R.id.img_hook3);
		ic_hook4 = (ImageView) findViewById(R.id.img_hook4);
		ic_hook5 = (ImageView) findViewById(R.id.img_hook5);
		ic_hook6 = (ImageView) findViewById(R.id.img_hook6);
		ic_hook7 = (ImageView) findViewById(R.id.img_hook7);
		ic_hook8 = (ImageView) findViewById(R.id.img_hook8);
		ic_hook9 = (ImageView) findViewById(R.id.img_hook9);
		ic_hook10 = (ImageView) findViewById(R.id.img_hook10);
		ic_hook11 = (ImageView) findViewById(R.id.img_hook11);
		ic_hook12 = (ImageView) findViewById(R.id.img_hook12);
		// Default check mark, so the tap handler's final setVisibility call always has a view to
		// act on.
		hookView = ic_hook1;

		rel_color1.setOnClickListener(myOnClickListener);
		rel_color2.setOnClickListener(myOnClickListener);
		rel_color3.setOnClickListener(myOnClickListener);
		rel_color4.setOnClickListener(myOnClickListener);
		rel_color5.setOnClickListener(myOnClickListener);
		rel_color6.setOnClickListener(myOnClickListener);
		rel_color7.setOnClickListener(myOnClickListener);
		rel_color8.setOnClickListener(myOnClickListener);
		rel_color9.setOnClickListener(myOnClickListener);
		rel_color10.setOnClickListener(myOnClickListener);
		rel_color11.setOnClickListener(myOnClickListener);
		rel_color12.setOnClickListener(myOnClickListener);

		rel_brightness = (RelativeLayout) findViewById(R.id.rel_brightness);
		lin_colors1 = (RelativeLayout) findViewById(R.id.lin_colors1);
		lin_colors2 = (RelativeLayout) findViewById(R.id.lin_colors2);
		// When the wheel stops, the centred index picks the mode. Index 0 asks for confirmation,
		// index 5 asks which variant to use, and the others (1 to 4 and 6) go straight to
		// setnewmod.
		mWheelView.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				int curType = wheel.getCurrentItem();
				Log.e("newype", "newmodtype=" + curType);
				if (curType == 0) {
					showNewModDig();
					return;
				}
				if (curType == 5) {
					showNewModDig2();
					return;
				}
				mMyApplication.setnewmod(curType);
			}
		});

		tv_mtx1 = (TextView) findViewById(R.id.tv_mtx1);
		tv_mtx2 = (TextView) findViewById(R.id.tv_mtx2);

		tv_mtx1.setOnClickListener(MTXOnClickListener);
		tv_mtx2.setOnClickListener(MTXOnClickListener);
	}

	// Confirmation dialog for mode 0: OK sends setnewmod(0) and closes; cancel, back or an outside
	// tap closes it without sending.
	public void showNewModDig() {
		View dialogView = this.getLayoutInflater().inflate(R.layout.resetdialog_layout2, null);
		TextView tv_c = (TextView) dialogView.findViewById(R.id.tv_c);
		TextView tv_ok = (TextView) dialogView.findViewById(R.id.tv_ok);
		TextView tv_name = (TextView) dialogView.findViewById(R.id.tv_name);
		tv_name.setText(R.string.isAll);
		// The new dialog is stored in NewModDialog, so the button listeners close the one just
		// shown.
		NewModDialog = new MyDialog(this, 0, 0, dialogView, R.style.DialogTheme);
		NewModDialog.setCancelable(true);
		NewModDialog.show();

		tv_c.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				NewModDialog.cancel();
			}
		});

		tv_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mMyApplication.setnewmod(0);
				NewModDialog.cancel();
			}
		});
	}

	// Choice dialog reached from index 5: the first button sends mode 5 and the second sends mode
	// 7; dismissing it any other way sends nothing.
	public void showNewModDig2() {
		View dialogView = this.getLayoutInflater().inflate(R.layout.resetdialog_layout2, null);
		TextView tv_c = (TextView) dialogView.findViewById(R.id.tv_c);
		TextView tv_ok = (TextView) dialogView.findViewById(R.id.tv_ok);
		TextView tv_name = (TextView) dialogView.findViewById(R.id.tv_name);
		tv_name.setText(R.string.selectcolor);
		// The same dialog layout is reused with both buttons relabelled, so the cancel-side view
		// here chooses a mode.
		tv_c.setText(R.string.new_mod8);
		tv_ok.setText(R.string.new_mod9);
		NewModDialog2 = new MyDialog(this, 0, 0, dialogView, R.style.DialogTheme);
		NewModDialog2.setCancelable(true);
		NewModDialog2.show();

		tv_c.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mMyApplication.setnewmod(5);
				NewModDialog2.cancel();
			}
		});

		tv_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mMyApplication.setnewmod(7);
				NewModDialog2.cancel();
			}
		});
	}

}
