/*
 * Drives a settings screen whose state lives in the shared MyApplication: two groups of three
 * options (xf and jh), an on/off toggle for each group, a cyclic wheel for choosing one entry of
 * the R.array.xf_mod list, a percentage readout and a reset confirmation dialog. onCreate
 * registers mHandler as the application's xfHandler, so the application can post message 0 to
 * refresh the percentage or 1 to reload the chosen entry. Taps on option images set xftype or
 * jhtype, and setXFui or setJHui repaint the group and save the index. Stopping the wheel saves
 * its index through setXFtime, and getTime reads it back to restore the wheel.
 */
package com.zh.blelight;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

public class XFActivity extends Activity {

	public Context mContext;

	public MyApplication mMyApplication;

	public ImageView img_back, img_xf1, img_xf2, img_xf3, img_jh1, img_jh2, img_jh3, img_reset, img_xf_bg,
			img_jh_bg;

	public TextView tx_mod_t, tx_xf_on, tx_jh_on, tx_jh_work, tv_xf1, tv_xf2, tv_xf3, tv_jh1, tv_jh2, tv_jh3, tv_xs;

	public RelativeLayout rel_xfWheelView;

	public View v_xfWheelView;

	public WheelView xfWheelView;

	public XFModWheelViewAdapter mModWheelViewAdapter;

	private LayoutInflater mInflator;

	public MyDialog resetDialog;

	public Resources mResources;

	// 0: refresh the displayed percentage, 1: reload the selected time
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(@NonNull Message message) {
			switch (message.what) {
			case 0:
				// The percentage is read from the application on every message, so this text
				// follows the stored value and does not cache it.
				int xsrj = mMyApplication.getXSRJ();
				tv_xs.setText(getResources().getString(R.string.xs_t) + xsrj + "%");
				break;
			case 1:
				getTime();
				break;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * Set true when the wheel panel is shown and false whenever it is hidden by the overlay or by
	 * any option tap.
	 */
	public boolean isshowmod = false;

	/**
	 * Maps each wheel index to the label built for it in getItem; the scroll listener and getItem
	 * walk this map to recolor labels.
	 */
	private HashMap<Integer, TextView> mTextViews = new HashMap<Integer, TextView>();

	/**
	 * Both toggle flags start true and are flipped on each tap of their label, and the new value
	 * is passed to the application.
	 */
	public boolean isxfopen = true;

	public boolean isjhopen = true;

	private SharedPreferences setting;
	
	/**
	 * Valid values are 0, 1 and 2; any other value leaves the views unchanged in setJHui and
	 * setXFui, though it is still saved when issave is true.
	 */
	public int jhtype=0;
	public int xftype=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xf);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mMyApplication = (MyApplication) getApplication();
		// The application keeps this handler until onDestroy clears it.
		mMyApplication.xfHandler = mHandler;
		setting = getSharedPreferences("qx2", Context.MODE_PRIVATE);
		mContext = this;
		mInflator = getLayoutInflater();
		mResources = this.getResources();
		// init must run first: setListener attaches to the views it looks up, and getTime needs
		// the adapter data it loads.
		init();
		setListener();
		getTime();
	}

	public void init() {
		img_back = (ImageView) findViewById(R.id.img_back);
		xfWheelView = (WheelView) findViewById(R.id.xfWheelView);
		// If this array were empty, setData would leave the adapter's data null, and getItemsCount
		// and getTime would then throw a NullPointerException.
		String[] s = getResources().getStringArray(R.array.xf_mod);
		mModWheelViewAdapter = new XFModWheelViewAdapter();
		mModWheelViewAdapter.setData(s);
		xfWheelView.setVisibleItems(5);
		xfWheelView.setCyclic(true);
		xfWheelView.setViewAdapter(mModWheelViewAdapter);
		// Starts on item 0 with animation; getTime, called later from onCreate, jumps straight to
		// the stored index if it is in range.
		xfWheelView.setCurrentItem(0, true);

		tx_mod_t = (TextView) findViewById(R.id.tx_mod_t);

		rel_xfWheelView = (RelativeLayout) findViewById(R.id.rel_xfWheelView);
		v_xfWheelView = findViewById(R.id.v_xfWheelView);

		img_xf1 = (ImageView) findViewById(R.id.img_xf1);
		img_xf2 = (ImageView) findViewById(R.id.img_xf2);
		img_xf3 = (ImageView) findViewById(R.id.img_xf3);

		img_jh1 = (ImageView) findViewById(R.id.img_jh1);
		img_jh2 = (ImageView) findViewById(R.id.img_jh2);
		img_jh3 = (ImageView) findViewById(R.id.img_jh3);

		tv_xf1 = (TextView) findViewById(R.id.tv_xf1);
		tv_xf2 = (TextView) findViewById(R.id.tv_xf2);
		tv_xf3 = (TextView) findViewById(R.id.tv_xf3);
		tv_jh1 = (TextView) findViewById(R.id.tv_jh1);
		tv_jh2 = (TextView) findViewById(R.id.tv_jh2);
		tv_jh3 = (TextView) findViewById(R.id.tv_jh3);

		tx_xf_on = (TextView) findViewById(R.id.tx_xf_on);
		tx_jh_on = (TextView) findViewById(R.id.tx_jh_on);
		tx_jh_work = (TextView) findViewById(R.id.tx_jh_work);

		img_jh_bg = (ImageView) findViewById(R.id.img_jh_bg);
		img_xf_bg = (ImageView) findViewById(R.id.img_xf_bg);
		img_reset = (ImageView) findViewById(R.id.img_reset);

		tv_xs = (TextView) findViewById(R.id.tv_xs);
		tv_xs.setText(getResources().getString(R.string.xs_t) + mMyApplication.getXSRJ() + "%");
	}

	public void setListener() {
		img_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		xfWheelView.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {

				// Labels are matched by text, not index, so any repeated string in the list lights
				// up every copy; e.g. with data {"A","B","C"} and item 1 current, the label "B"
				// gets xf_n and the others mtx_text.
				for (Integer key : mTextViews.keySet()) {
					TextView mg = mTextViews.get(key);
					String m = mModWheelViewAdapter.data[wheel.getCurrentItem()];
					if (mg != null) {
						if (m.equals(mg.getText().toString())) {
							mg.setTextColor(mResources.getColor(R.color.xf_n));
						} else {
							mg.setTextColor(mResources.getColor(R.color.mtx_text));
						}
					}

				}
				tx_mod_t.setText(mModWheelViewAdapter.data[wheel.getCurrentItem()]);
				// The wheel index, not the label text, is what the application stores.
				mMyApplication.setXFtime(wheel.getCurrentItem());
			}

		});
		tx_mod_t.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isshowmod = true;
				// The panel and its overlay are shown together; tapping the overlay hides both
				// again.
				rel_xfWheelView.setVisibility(View.VISIBLE);
				v_xfWheelView.setVisibility(View.VISIBLE);
			}
		});
		v_xfWheelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isshowmod = false;
				rel_xfWheelView.setVisibility(View.GONE);
				v_xfWheelView.setVisibility(View.GONE);
			}
		});
		img_xf1.setOnClickListener(myOnClickListener);
		img_xf2.setOnClickListener(myOnClickListener);
		img_xf3.setOnClickListener(myOnClickListener);
		img_jh1.setOnClickListener(myOnClickListener);
		img_jh2.setOnClickListener(myOnClickListener);
		img_jh3.setOnClickListener(myOnClickListener);
		img_reset.setOnClickListener(myOnClickListener);
		tx_xf_on.setOnClickListener(myOnClickListener);
		tx_jh_on.setOnClickListener(myOnClickListener);
	}
	/**
	 * Marks jhtype's image with ic_jh_n and its label with jh_n, resets the other two to ic_xf_u
	 * and mtx_text, and shows the matching jh1, jh2 or jh3 text in tx_jh_work. With issave false,
	 * only the views change and nothing is written to the application.
	 */
	public void setJHui(boolean issave){
		switch (jhtype) {
		case 0:
			img_jh1.setImageResource(R.mipmap.ic_jh_n);
			tv_jh1.setTextColor(mResources.getColor(R.color.jh_n));
			img_jh2.setImageResource(R.mipmap.ic_xf_u);
			tv_jh2.setTextColor(mResources.getColor(R.color.mtx_text));
			img_jh3.setImageResource(R.mipmap.ic_xf_u);
			tv_jh3.setTextColor(mResources.getColor(R.color.mtx_text));
			tx_jh_work.setText(mResources.getString(R.string.jh1));
			break;
		case 1:
			img_jh2.setImageResource(R.mipmap.ic_jh_n);
			tv_jh2.setTextColor(mResources.getColor(R.color.jh_n));
			img_jh1.setImageResource(R.mipmap.ic_xf_u);
			tv_jh1.setTextColor(mResources.getColor(R.color.mtx_text));
			img_jh3.setImageResource(R.mipmap.ic_xf_u);
			tv_jh3.setTextColor(mResources.getColor(R.color.mtx_text));
			tx_jh_work.setText(mResources.getString(R.string.jh2));
			break;
		case 2:
			img_jh3.setImageResource(R.mipmap.ic_jh_n);
			tv_jh3.setTextColor(mResources.getColor(R.color.jh_n));
			img_jh2.setImageResource(R.mipmap.ic_xf_u);
			tv_jh2.setTextColor(mResources.getColor(R.color.mtx_text));
			img_jh1.setImageResource(R.mipmap.ic_xf_u);
			tv_jh1.setTextColor(mResources.getColor(R.color.mtx_text));
			tx_jh_work.setText(mResources.getString(R.string.jh3));
			break;
		default:
			break;
		}
		if(issave)mMyApplication.setJH(jhtype);
	}
	/**
	 * Same pattern as setJHui for the xf group, with ic_xf_n and xf_n marking the chosen index;
	 * there is no status text for this group.
	 */
	public void setXFui(boolean issave){
		switch (xftype) {
		case 0:
			img_xf1.setImageResource(R.mipmap.ic_xf_n);
			tv_xf1.setTextColor(mResources.getColor(R.color.xf_n));
			img_xf2.setImageResource(R.mipmap.ic_xf_u);
			tv_xf2.setTextColor(mResources.getColor(R.color.mtx_text));
			img_xf3.setImageResource(R.mipmap.ic_xf_u);
			tv_xf3.setTextColor(mResources.getColor(R.color.mtx_text));
			break;
		case 1:
			img_xf2.setImageResource(R.mipmap.ic_xf_n);
			tv_xf2.setTextColor(mResources.getColor(R.color.xf_n));
			img_xf1.setImageResource(R.mipmap.ic_xf_u);
			tv_xf1.setTextColor(mResources.getColor(R.color.mtx_text));
			img_xf3.setImageResource(R.mipmap.ic_xf_u);
			tv_xf3.setTextColor(mResources.getColor(R.color.mtx_text));
			break;
		case 2:
			img_xf3.setImageResource(R.mipmap.ic_xf_n);
			tv_xf3.setTextColor(mResources.getColor(R.color.xf_n));
			img_xf2.setImageResource(R.mipmap.ic_xf_u);
			tv_xf2.setTextColor(mResources.getColor(R.color.mtx_text));
			img_xf1.setImageResource(R.mipmap.ic_xf_u);
			tv_xf1.setTextColor(mResources.getColor(R.color.mtx_text));
			break;
		default:
			break;
		}
		if(issave)mMyApplication.setXF(xftype);
	}
	/**
	 * Every tap handled here first hides the wheel panel, then branches on the view id; taps on
	 * ids not listed only close the panel.
	 */
	public OnClickListener myOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.e("onClick", "v.getId()2131231081");
			isshowmod = false;
			rel_xfWheelView.setVisibility(View.GONE);
			v_xfWheelView.setVisibility(View.GONE);
			switch (v.getId()) {
			case R.id.img_xf1:
				xftype=0;
				setXFui(true);
				break;
			case R.id.img_xf2:
				xftype=1;
				setXFui(true);
				break;
			case R.id.img_xf3:
				xftype=2;
				setXFui(true);
				break;
			case R.id.img_jh1:
				jhtype=0;
				setJHui(true);
				break;
			case R.id.img_jh2:
				jhtype=1;
				setJHui(true);
				break;
			case R.id.img_jh3:
				jhtype=2;
				setJHui(true);
				break;
			case R.id.img_reset:
				reset();
				break;
			case R.id.tx_xf_on:
				// Flips the flag, swaps the background image and label to match, then sends the
				// new state to the application.
				isxfopen = !isxfopen;
				if (isxfopen) {
					img_xf_bg.setBackgroundResource(R.mipmap.ic_xf_open);
					tx_xf_on.setText(mResources.getString(R.string.xf_on));
				} else {
					img_xf_bg.setBackgroundResource(R.mipmap.ic_xf_close);
					tx_xf_on.setText(mResources.getString(R.string.xf_off));
				}
				mMyApplication.openXF(isxfopen);
				break;
			case R.id.tx_jh_on:
				isjhopen = !isjhopen;
				if (isjhopen) {
					img_jh_bg.setBackgroundResource(R.mipmap.ic_jh_open);
					tx_jh_on.setText(mResources.getString(R.string.jh_on));
				} else {
					img_jh_bg.setBackgroundResource(R.mipmap.ic_jh_close);
					tx_jh_on.setText(mResources.getString(R.string.jh_off));
				}
				mMyApplication.openJH(isjhopen);
				break;
			}
		}

	};

	/**
	 * Keeps one inflated row per index in convertViews and ignores the recycled view that the
	 * wheel passes in, so each index is inflated once and later reused.
	 */
	public class XFModWheelViewAdapter implements WheelViewAdapter {

		private String[] data;
		public HashMap<Integer, View> convertViews = new HashMap<Integer, View>();

		/**
		 * Copies the items into a fresh array so later changes to the caller's array do not reach
		 * the wheel; null or empty input leaves the previous data in place.
		 */
		public void setData(String data[]) {
			if (data != null && data.length > 0) {
				this.data = new String[data.length];
				for (int i = 0; i < data.length; i++) {
					this.data[i] = data[i];
				}
			}
		}

		@Override
		public int getItemsCount() {
			return data.length;
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			View convertView2;
			if (convertViews.containsKey(index)) {
				convertView2 = convertViews.get(index);
			} else {
				convertView2 = mInflator.inflate(R.layout.wheel_item3, null);
			}
			TextView label = (TextView) convertView2.findViewById(R.id.tx_lable);
			label.setText("" + data[index]);
			mTextViews.put(index, label);
			convertViews.put(index, convertView2);

			// highlight the label of the currently selected item
			for (Integer key : mTextViews.keySet()) {
				TextView mg = mTextViews.get(key);
				String m = mModWheelViewAdapter.data[xfWheelView.getCurrentItem()];
				if (mg != null) {
					if (m.equals(mg.getText().toString())) {
						mg.setTextColor(mResources.getColor(R.color.xf_n));
					} else {
						mg.setTextColor(mResources.getColor(R.color.mtx_text));
					}
				}

			}

			return convertView2;
		}

		@Override
		public View getEmptyItem(View convertView, ViewGroup parent) {
			// Returns the view it is given unchanged, which may be null.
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
	 * Inflates a new dialog on each call and stores it in resetDialog; Cancel only closes it,
	 * while OK asks the application to reset and then closes it.
	 */
	public void reset() {

		View v = this.getLayoutInflater().inflate(R.layout.resetdialog_layout, null);
		TextView tv_c = (TextView) v.findViewById(R.id.tv_c);
		TextView tv_ok = (TextView) v.findViewById(R.id.tv_ok);
		TextView tv_name = (TextView) v.findViewById(R.id.tv_name);
		tv_name.setText(R.string.isreset);
		resetDialog = new MyDialog(this, 0, 0, v, R.style.DialogTheme);
		resetDialog.setCancelable(true);
		resetDialog.show();
		tv_c.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetDialog.cancel();
			}
		});

		tv_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mMyApplication.resetXF();
				resetDialog.cancel();
			}
		});

	}

	/**
	 * Accepts only an index from 0 to length-1: with five entries, m = 3 shows data[3] and moves
	 * the wheel there without animation, while m = -1 or m = 5 shows the selectTime prompt and
	 * leaves the wheel where it is.
	 */
	public void getTime() {
		int m = mMyApplication.getTime();
		if (m >= 0 && m < mModWheelViewAdapter.data.length) {
			tx_mod_t.setText(mModWheelViewAdapter.data[m]);
			xfWheelView.setCurrentItem(m, false);
		} else {
			tx_mod_t.setText(mResources.getString(R.string.selectTime));
		}
	}
	@Override
	protected void onResume() {
		// Asks the application to read the time again before the activity resumes; the null check
		// skips this if the application reference is not yet set.
		if(mMyApplication!=null)mMyApplication.readTime();
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		// The application lets go of this screen's handler unless a newer screen has taken its place.
		if(mMyApplication.xfHandler==mHandler)mMyApplication.xfHandler=null;
		super.onDestroy();
	}
}
