/*
 * Builds a settings screen whose state lives in MyApplication, reading back a percentage, a
 * wheel-selected time index, and a type plus an on/off flag for two option groups (the xf and jh
 * groups). User taps on the option rows, the on/off labels, the cyclic wheel and a reset dialog
 * write changes back through MyApplication. The application can trigger redraws by posting
 * messages 0 to 3 to the handler registered as xfHandler. The overlay panels (wheel, selection
 * boxes and the dimming view v_xfWheelView) are opened by row taps and closed together by any
 * choice. On Android M and later, two frame animations play one after the other, with a runnable
 * polling for the end of the first. init must run before setListener, getTime, getXF and getJH,
 * because those use the views and adapter data it sets up.
 */
package com.zh.blelight;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qc.xq.R;
import com.zh.ui.MyDialog;
import com.zh.widget.adapters.WheelViewAdapter;
import com.zh.widget.views.OnWheelScrollListener;
import com.zh.widget.views.WheelView;

import java.util.HashMap;

public class XFActivity2 extends Activity {
	public MyApplication mMyApplication;
	public Context mContext;
	public Resources mResources;
	public ImageView img_top, img_back, img_xf_bg, img_jh_bg, iv, img_2;
	public XFModWheelViewAdapter mModWheelViewAdapter;
	public RelativeLayout rel_xf_qd, rel_jh_qd, rel_xfWheelView,
			rel_xf_qd_select, rel_jh_qd_select, rel_0909, rel_tx_xf_on,
			rel_pro;
	public TextView tx_xf_on, tx_jh_on, tx_jh_work, tx_xf_work, tx_mod_t,
			tv_xf1, tv_xf2, tv_xf3, tv_jh1, tv_jh2, tv_jh3, tv_xs, tv_res;
	public WheelView xfWheelView;
	public View v_xfWheelView;
	private LayoutInflater mInflator;
	/**
	 * The application posts here through xfHandler. Message 0 redraws the percentage label, 1
	 * reloads the time index, and 2 and 3 reload the two option groups. Returning false passes the
	 * message on to Handler's own handleMessage, which does nothing for a plain Handler.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(@NonNull Message msg) {
			switch (msg.what) {
			case 0:
				int i = mMyApplication.getXSRJ();
				tv_xs.setText(getResources().getString(R.string.xs_t) + i + "%");
				break;
			case 1:
				getTime();
				break;
			case 2:
				getXF();
				break;
			case 3:
				getJH();
				break;

			default:
				break;
			}
			return false;
		}
	});
	private SharedPreferences setting;

    /**
     * Kept apart from mHandler and used only for the animation runnables, so onDestroy can clear
     * it wholesale without touching the application's message handler.
     */
    private Handler handler = new Handler();
    // Polls until the first loading animation reaches its last frame, then switches to the second one
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            if(mAnimationDrawable!=null) {
                // Compares the current frame with the last frame by identity and checks again
                // every 30 ms. Once the last frame is reached it hands over to the second
                // animation and stops reposting itself. A null drawable ends the polling silently.
                if (mAnimationDrawable.getFrame(mAnimationDrawable.getNumberOfFrames() - 1) != mAnimationDrawable.getCurrent()) {
                    handler.postDelayed(this, 30);
                } else {
                    unRunning();
                    handler.removeCallbacks(this);
                }
            }
        }
    };
    /**
     * Holds the first animation while it is polled, then is replaced by img_2's animation inside
     * unRunning.
     */
    public AnimationDrawable mAnimationDrawable;
    /**
     * img_2 is made visible before its drawable is checked. If it does not hold an
     * AnimationDrawable, iv is never hidden and both images stay on screen.
     */
    public void unRunning() {
        Log.e("unRunning", "unRunning");
        img_2.setVisibility(View.VISIBLE);
        Drawable drawable = img_2.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            mAnimationDrawable=  (AnimationDrawable) drawable;
            mAnimationDrawable.run();
            iv.setVisibility(View.GONE);
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xf2);
		// Fullscreen is requested after setContentView, on the window of the view tree just set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mMyApplication = (MyApplication) getApplication();
		// Lets the application push refresh messages to this screen; onDestroy clears the
		// reference only if it still points at this handler.
		mMyApplication.xfHandler = mHandler;
		setting = getSharedPreferences("qx2", Context.MODE_PRIVATE);
		mContext = this;
		mResources = getResources();
		mInflator = getLayoutInflater();

		// init has to come first, since setListener attaches to the views it finds and getTime
		// reads the adapter data it fills.
		init();

		setListener();
		// Exact match on the lang string resource picks the cn header image; any other value gets
		// the en image.
		if ("cn".equals(getResources().getString(R.string.lang))) {
			img_top.setImageResource(R.mipmap.ic_top_cn);
		} else {
			img_top.setImageResource(R.mipmap.ic_top_en);
		}
        // Both images must be assigned before the posted runnable fires, because unRunning1 and
        // unRunning dereference them.
        iv = (ImageView) findViewById(R.id.img_1);
        img_2 = (ImageView) findViewById(R.id.img_2);
        img_2.setVisibility(View.GONE);
        // Posting to the main looper means unRunning1 runs after onCreate has returned, and no
        // sooner than 10 ms later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                unRunning1();
            }
        }, 10);
		// Loads the saved state into the UI once at start; later reloads arrive as messages 1, 2
		// and 3.
		getTime();
		getXF();
		getJH();
	}

	public void init() {

        img_top = (ImageView) findViewById(R.id.img_top);
		rel_pro = (RelativeLayout) findViewById(R.id.rel_pro);
		img_back = (ImageView) findViewById(R.id.img_back);
		tv_xs = (TextView) findViewById(R.id.tv_xs);
		tv_xs.setText(getResources().getString(R.string.xs_t)
				+ mMyApplication.getXSRJ() + "%");
		tx_xf_work = (TextView) findViewById(R.id.tx_xf_work);
		tx_xf_work.setText(mResources.getString(R.string.xf1));
		tx_jh_work = (TextView) findViewById(R.id.tx_jh_work);
		tx_jh_work.setText(mResources.getString(R.string.jh1));
		tv_res = (TextView) findViewById(R.id.tv_res);

		img_xf_bg = (ImageView) findViewById(R.id.img_xf_bg);
		img_jh_bg = (ImageView) findViewById(R.id.img_jh_bg);

		tx_xf_on = (TextView) findViewById(R.id.tx_xf_on);
		tx_jh_on = (TextView) findViewById(R.id.tx_jh_on);
		tx_jh_work = (TextView) findViewById(R.id.tx_jh_work);

		tv_xf1 = (TextView) findViewById(R.id.tv_xf1);
		tv_xf2 = (TextView) findViewById(R.id.tv_xf2);
		tv_xf3 = (TextView) findViewById(R.id.tv_xf3);
		tv_jh1 = (TextView) findViewById(R.id.tv_jh1);
		tv_jh2 = (TextView) findViewById(R.id.tv_jh2);
		tv_jh3 = (TextView) findViewById(R.id.tv_jh3);

		rel_xf_qd = (RelativeLayout) findViewById(R.id.rel_xf_qd);
		rel_jh_qd = (RelativeLayout) findViewById(R.id.rel_jh_qd);
		rel_jh_qd_select = (RelativeLayout) findViewById(R.id.rel_jh_qd_select);
		rel_xf_qd_select = (RelativeLayout) findViewById(R.id.rel_xf_qd_select);
		rel_0909 = (RelativeLayout) findViewById(R.id.rel_0909);
		rel_tx_xf_on = (RelativeLayout) findViewById(R.id.rel_tx_xf_on);

		tx_mod_t = (TextView) findViewById(R.id.tx_mod_t);
		rel_xfWheelView = (RelativeLayout) findViewById(R.id.rel_xfWheelView);
		v_xfWheelView = findViewById(R.id.v_xfWheelView);
		xfWheelView = (WheelView) findViewById(R.id.xfWheelView);
		// The xf_mod array must be non-empty: setData ignores an empty array, and later code
		// indexes adapter data directly.
		String[] mods = getResources().getStringArray(R.array.xf_mod);
		mModWheelViewAdapter = new XFModWheelViewAdapter();
		mModWheelViewAdapter.setData(mods);
		// Shows five rows and wraps past the last entry back to the first. The wheel starts at
		// entry 0, and getTime then moves it without animation to the saved index when that index
		// is in range.
		xfWheelView.setVisibleItems(5);
		xfWheelView.setCyclic(true);
		xfWheelView.setViewAdapter(mModWheelViewAdapter);
		xfWheelView.setCurrentItem(0, true);
	}

	public void setListener() {
		tv_xf1.setOnClickListener(myOnClickListener);
		tv_xf2.setOnClickListener(myOnClickListener);
		tv_xf3.setOnClickListener(myOnClickListener);
		tv_jh1.setOnClickListener(myOnClickListener);
		tv_jh2.setOnClickListener(myOnClickListener);
		tv_jh3.setOnClickListener(myOnClickListener);
		tx_xf_on.setOnClickListener(myOnClickListener);
		tx_jh_on.setOnClickListener(myOnClickListener);
		tv_res.setOnClickListener(myOnClickListener);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// rel_0909 opens the wheel together with the dim view. The two rows below open only their
		// selection box and the dim view, not the wheel.
		rel_0909.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isshowmod = true;
				rel_xfWheelView.setVisibility(View.VISIBLE);
				v_xfWheelView.setVisibility(View.VISIBLE);
			}
		});
		rel_xf_qd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isshowmod = true;
				v_xfWheelView.setVisibility(View.VISIBLE);
				rel_xf_qd_select.setVisibility(View.VISIBLE);
			}
		});
		// Tapping the dim view closes every overlay and clears isshowmod, the same reset that
		// setJHui and setXFui perform.
		v_xfWheelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isshowmod = false;
				rel_xfWheelView.setVisibility(View.GONE);
				v_xfWheelView.setVisibility(View.GONE);
				rel_jh_qd_select.setVisibility(View.GONE);
				rel_xf_qd_select.setVisibility(View.GONE);
			}
		});
		rel_jh_qd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isshowmod = true;
				rel_jh_qd_select.setVisibility(View.VISIBLE);
				v_xfWheelView.setVisibility(View.VISIBLE);
			}
		});
		// Consumes clicks so they do not reach the views below
		rel_tx_xf_on.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		xfWheelView.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// Recolors every label built so far by comparing its text with the selected entry,
				// then shows and saves the index. Example: the wheel stops on index 3, so the
				// label reading data[3] gets xf_n, the rest get mtx_text, tx_mod_t shows data[3]
				// and setXFtime(3) is called. Because matching is by text, duplicate entries would
				// all be highlighted.
				for (Integer pos : mTextViews.keySet()) {
					TextView textView = mTextViews.get(pos);
					String item = mModWheelViewAdapter.data[wheel
							.getCurrentItem()];
					if (textView != null) {
						if (item.equals(textView.getText().toString())) {
							textView.setTextColor(mResources
									.getColor(R.color.xf_n));
						} else {
							textView.setTextColor(mResources
									.getColor(R.color.mtx_text));
						}
					}
				}
				tx_mod_t.setText(mModWheelViewAdapter.data[wheel
						.getCurrentItem()]);
				mMyApplication.setXFtime(wheel.getCurrentItem());
			}
		});
	}

	@Override
	protected void onResume() {
		// Runs readTime each time the screen comes back to the foreground, before the framework's
		// own resume.
		if (mMyApplication != null) {
			mMyApplication.readTime();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// A detached loading animation stops advancing, so its polling is removed here, and the
		// application lets go of this screen's handler unless a newer screen has taken its place.
		handler.removeCallbacksAndMessages(null);
		if (mMyApplication.xfHandler == mHandler)
			mMyApplication.xfHandler = null;
		super.onDestroy();
	}

	/**
	 * Set true by the row taps that open overlays and false wherever they are closed.
	 */
	public boolean isshowmod = false;
	/**
	 * Maps each wheel position to its label view. The adapter fills it as rows are built, and both
	 * the adapter and the scroll listener walk it to recolor.
	 */
	private HashMap<Integer, TextView> mTextViews = new HashMap<Integer, TextView>();
	/**
	 * These defaults only last until getXF and getJH overwrite them from the application in
	 * onCreate.
	 */
	public boolean isxfopen = true;
	public boolean isjhopen = true;
	public int jhtype = 0;
	public int xftype = 0;
	/**
	 * Every tap first closes the wheel and the dim view, then dispatches by id. Option rows set
	 * the type and apply it with saving. The on and off labels flip a local flag, swap the
	 * background and text, and send the new flag to the application.
	 */
	public View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.e("onClick", "v.getId()2131231081");
			isshowmod = false;
			rel_xfWheelView.setVisibility(View.GONE);
			v_xfWheelView.setVisibility(View.GONE);
			switch (v.getId()) {
			case R.id.tv_jh1:
				jhtype = 0;
				setJHui(true);
				break;
			case R.id.tv_jh2:
				jhtype = 1;
				setJHui(true);
				break;
			case R.id.tv_jh3:
				jhtype = 2;
				setJHui(true);
				break;
			case R.id.tv_res:
				reset();
				break;
			case R.id.tv_xf1:
				xftype = 0;
				setXFui(true);
				break;
			case R.id.tv_xf2:
				xftype = 1;
				setXFui(true);
				break;
			case R.id.tv_xf3:
				xftype = 2;
				setXFui(true);
				break;
			case R.id.tx_jh_on:
				// The flag flips and the UI updates before openJH is called, so the screen shows
				// the new state whatever the application does with it.
				isjhopen = !isjhopen;
				if (isjhopen) {
					img_jh_bg.setImageResource(R.mipmap.ic_jh_no2);
					tx_jh_on.setText(mResources.getString(R.string.jh_on));
				} else {
					img_jh_bg.setImageResource(R.mipmap.ic_jh_off2);
					tx_jh_on.setText(mResources.getString(R.string.jh_off));
				}
				mMyApplication.openJH(isjhopen);
				break;
			case R.id.tx_xf_on:
				isxfopen = !isxfopen;
				if (isxfopen) {
					img_xf_bg.setImageResource(R.mipmap.ic_xf_no2);
					tx_xf_on.setText(mResources.getString(R.string.xf_on));
				} else {
					img_xf_bg.setImageResource(R.mipmap.ic_xf_off2);
					tx_xf_on.setText(mResources.getString(R.string.xf_off));
				}
				mMyApplication.openXF(isxfopen);
				break;
			}
		}
	};

	/**
	 * jhtype 0, 1 and 2 highlight tv_jh1, tv_jh2 and tv_jh3. Any other value leaves the colors
	 * alone but still closes the panels. Pass issave as true only when the choice comes from the
	 * user.
	 */
	public void setJHui(boolean issave) {
		Log.e("222", "setJHui");
		switch (jhtype) {
		case 0:
			tv_jh1.setTextColor(mResources.getColor(R.color.jh_n_2));
			tv_jh2.setTextColor(mResources.getColor(R.color.mtx_text));
			tv_jh3.setTextColor(mResources.getColor(R.color.mtx_text));
			tx_jh_work.setText(mResources.getString(R.string.jh1));
			Log.e("222", jhtype + "");
			break;
		case 1:
			tv_jh2.setTextColor(mResources.getColor(R.color.jh_n_2));
			tv_jh1.setTextColor(mResources.getColor(R.color.mtx_text));
			tv_jh3.setTextColor(mResources.getColor(R.color.mtx_text));
			tx_jh_work.setText(mResources.getString(R.string.jh2));
			Log.e("222", jhtype + "");
			break;
		case 2:
			tv_jh3.setTextColor(mResources.getColor(R.color.jh_n_2));
			tv_jh2.setTextColor(mResources.getColor(R.color.mtx_text));
			tv_jh1.setTextColor(mResources.getColor(R.color.mtx_text));
			tx_jh_work.setText(mResources.getString(R.string.jh3));
			break;
		}
		isshowmod = false;
		rel_xfWheelView.setVisibility(View.GONE);
		v_xfWheelView.setVisibility(View.GONE);
		rel_jh_qd_select.setVisibility(View.GONE);
		rel_xf_qd_select.setVisibility(View.GONE);
		if (issave) {
			mMyApplication.setJH(jhtype);
		}
	}

	/**
	 * Mirrors setJHui for the xf group. xftype 0 to 2 highlights tv_xf1 to tv_xf3 with xf_n and
	 * sets tx_xf_work; any other value skips the colors. Overlays close either way. issave is true
	 * from taps and false from getXF, so reloading never writes the value back.
	 */
	public void setXFui(boolean issave) {
		switch (xftype) {
		case 0:
			tv_xf1.setTextColor(mResources.getColor(R.color.xf_n));
			tv_xf2.setTextColor(mResources.getColor(R.color.mtx_text));
			tv_xf3.setTextColor(mResources.getColor(R.color.mtx_text));
			tx_xf_work.setText(mResources.getString(R.string.xf1));
			break;
		case 1:
			tv_xf2.setTextColor(mResources.getColor(R.color.xf_n));
			tv_xf1.setTextColor(mResources.getColor(R.color.mtx_text));
			tv_xf3.setTextColor(mResources.getColor(R.color.mtx_text));
			tx_xf_work.setText(mResources.getString(R.string.xf2));
			break;
		case 2:
			tv_xf3.setTextColor(mResources.getColor(R.color.xf_n));
			tv_xf2.setTextColor(mResources.getColor(R.color.mtx_text));
			tv_xf1.setTextColor(mResources.getColor(R.color.mtx_text));
			tx_xf_work.setText(mResources.getString(R.string.xf3));
			break;
		default:
			break;
		}
		isshowmod = false;
		rel_xfWheelView.setVisibility(View.GONE);
		v_xfWheelView.setVisibility(View.GONE);
		rel_jh_qd_select.setVisibility(View.GONE);
		rel_xf_qd_select.setVisibility(View.GONE);
		if (issave) {
			mMyApplication.setXF(xftype);
		}
	}

	public MyDialog resetDialog;

	/**
	 * Builds a new dialog on each call and stores it in resetDialog so both button listeners can
	 * close it. The ok button asks the application to resetXF before closing, while the cancel
	 * button only closes.
	 */
	public void reset() {
		View v = getLayoutInflater().inflate(R.layout.resetdialog_layout2, null);
		TextView tv_c = (TextView) v.findViewById(R.id.tv_c);
		TextView tv_ok = (TextView) v.findViewById(R.id.tv_ok);
		TextView tv_name = (TextView) v.findViewById(R.id.tv_name);
		tv_name.setText(R.string.isreset);
		resetDialog = new MyDialog(this, 0, 0, v, R.style.DialogTheme);
		resetDialog.setCancelable(true);
		resetDialog.show();
		tv_c.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetDialog.cancel();
			}
		});
		tv_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMyApplication.resetXF();
				resetDialog.cancel();
			}
		});
	}

	/**
	 * Keeps one inflated row per position in convertViews and ignores the recycled view the wheel
	 * passes in, so each entry is inflated at most once. Every getItem call records the row's
	 * label in mTextViews and recolors all recorded labels against the wheel's current entry.
	 */
	public class XFModWheelViewAdapter implements WheelViewAdapter {

		private String[] data;
		public HashMap<Integer, View> convertViews = new HashMap<Integer, View>();

		public void setData(String[] data) {
			// A null or empty array is ignored and any earlier data kept. Otherwise the elements
			// are copied, so later changes to the caller's array do not reach the wheel.
			if (data == null || data.length <= 0)
				return;
			this.data = new String[data.length];
			for (int i = 0; i < data.length; i++) {
				this.data[i] = data[i];
			}
		}

		@Override
		public int getItemsCount() {
			// Requires setData to have received a non-empty array first.
			return data.length;
		}

		@Override
		public View getItem(int position, View convertView, ViewGroup parent) {
			if (convertViews.containsKey(position))
				convertView = convertViews.get(position);
			else
				convertView = mInflator.inflate(R.layout.wheel_item3, null);
			TextView tx_lable = (TextView) convertView
					.findViewById(R.id.tx_lable);
			tx_lable.setText(data[position] + "");
			mTextViews.put(position, tx_lable);
			convertViews.put(position, convertView);
			// Highlight the label matching the currently selected item
			for (Integer pos : mTextViews.keySet()) {
				TextView textView = mTextViews.get(pos);
				String item = mModWheelViewAdapter.data[xfWheelView
						.getCurrentItem()];
				if (textView != null) {
					if (item.equals(textView.getText().toString())) {
						textView.setTextColor(mResources
								.getColor(R.color.xf_n));
					} else {
						textView.setTextColor(mResources
								.getColor(R.color.mtx_text));
					}
				}
			}
			return convertView;
		}

		@Override
		public View getEmptyItem(View convertView, ViewGroup parent) {
			return convertView;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

	}

	/**
	 * Out-of-range indexes show the selectTime prompt and leave the wheel where it is, for example
	 * -1, or 5 with five entries. An in-range index such as 2 shows data[2] and moves the wheel
	 * there without animation, which does not save the index again.
	 */
	public void getTime() {
		int i = mMyApplication.getTime();
		if (i < 0 || i >= mModWheelViewAdapter.data.length) {
			tx_mod_t.setText(mResources.getString(R.string.selectTime));
		} else {
			tx_mod_t.setText(mModWheelViewAdapter.data[i]);
			xfWheelView.setCurrentItem(i, false);
		}
	}

	/**
	 * Applies the stored flag to the background and label, then calls setXFui(false) to recolor
	 * from the stored type without saving it.
	 */
	public void getXF() {
		xftype = mMyApplication.getXFType();
		isxfopen = mMyApplication.getxf();
		if (isxfopen) {
			img_xf_bg.setImageResource(R.mipmap.ic_xf_no2);
			tx_xf_on.setText(mResources.getString(R.string.xf_on));
		} else {
			img_xf_bg.setImageResource(R.mipmap.ic_xf_off2);
			tx_xf_on.setText(mResources.getString(R.string.xf_off));
		}
		setXFui(false);
	}

	/**
	 * Same as getXF for the jh group, ending in setJHui(false) so nothing is written back.
	 */
	public void getJH() {
		jhtype = mMyApplication.getJHType();
		isjhopen = mMyApplication.getjh();
		if (isjhopen) {
			img_jh_bg.setImageResource(R.mipmap.ic_jh_no2);
			tx_jh_on.setText(mResources.getString(R.string.jh_on));
		} else {
			img_jh_bg.setImageResource(R.mipmap.ic_jh_off2);
			tx_jh_on.setText(mResources.getString(R.string.jh_off));
		}
		setJHui(false);
	}

    /**
     * Runs only on API 23 (M) and up; on older versions both images keep whatever the layout gave
     * them. The second animation is loaded now but stays hidden until unRunning. Any exception is
     * swallowed, so polling never starts and the screen keeps the first image.
     */
    public void unRunning1() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            try {
                iv.setImageResource(R.drawable.loading);
                img_2.setImageResource(R.drawable.loading2);
                Drawable drawable = iv.getDrawable();
                if (drawable instanceof AnimationDrawable) {
                    mAnimationDrawable = (AnimationDrawable) drawable;
                    // Starts the first animation, and polling begins 10 ms later to detect its
                    // last frame.
                    mAnimationDrawable.run();
                    handler.postDelayed(runnable, 10);
                }
            } catch (Exception e) {
            }
        }
    }

}
