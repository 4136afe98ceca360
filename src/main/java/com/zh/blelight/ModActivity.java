/*
 * Lets the user pick a lighting mode on a cyclic wheel and set brightness and speed with two
 * seekbars, then writes each choice to every device in MainActivity.ControlMACs that has a
 * connected entry in the application's Bluetooth service gatt map. onCreate fills the two label
 * arrays and registers this screen's handler on the shared application. It then calls init before
 * setListener, because setListener attaches listeners to the views that init looks up. setModType
 * swaps the wheel between the standard labels and the numbered custom labels. Other screens learn
 * of changes through handlers held by the application.
 */
package com.zh.blelight;

import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qc.xq.R;
import com.zh.widget.adapters.WheelViewAdapter;
import com.zh.widget.views.OnWheelScrollListener;
import com.zh.widget.views.WheelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ModActivity extends Activity {
	private Context mContext;
	private LayoutInflater mInflator;
	public Resources mResources;
	public MyApplication mMyApplication;
	public WheelView mWheelView;
	public ModWheelViewAdapter mModWheelViewAdapter;
	public String[] data = new String[] { "", "" };
	public String[] data2 = new String[256];
	public SeekBar seekbar_b, seekbar_speed;
	public TextView tv_mod1, tv_mod2;
	public LinearLayout  lin_mod, lin_newmod;
	public RelativeLayout rel_newmod1,rel_newmod2,rel_newmod3,rel_newmod4,rel_newmod5,rel_newmod6;
	public ImageView img_diy;
	public TextView tv_new_mod1,tv_new_mod2,tv_new_mod3,tv_new_mod4,tv_new_mod5,tv_new_mod6;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mod);
		mContext = getApplicationContext();
		mResources = getResources();
		mInflator = getLayoutInflater();
		mMyApplication = (MyApplication) getApplication();
		// The application keeps this handler so other code can post message 0 here; onDestroy
		// clears it again.
		mMyApplication.ModHandler = modHandler;
		data = mResources.getStringArray(R.array.mods);
		String zg = mResources.getString(R.string.mod2);
		// Builds 256 numbered labels; for example index 0 becomes the mod2 string followed by
		// "001" and index 255 the same string followed by "256", since %03d pads i + 1 to three
		// digits.
		for (int i = 0; i < data2.length; i++) {
			data2[i] = zg + String.format("%03d", i + 1);
		}
		init();
		setListener();
	}

	public Handler modHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(@NonNull Message msg) {
			if (msg.what == 0) {
				if (mMyApplication.ishaveNewMOD()) {
					lin_newmod.setVisibility(View.GONE);
				} else {
					lin_newmod.setVisibility(View.GONE);
				}
			}
			return false;
		}
	});
	/**
	 * 新的模式0-5即有6种新的模式。
	 */
	public int newmodtype = -1;
	public View.OnClickListener mynewOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			tv_new_mod1.setBackgroundResource(R.drawable.btn_newmod_unselect);
			tv_new_mod2.setBackgroundResource(R.drawable.btn_newmod_unselect);
			tv_new_mod3.setBackgroundResource(R.drawable.btn_newmod_unselect);
			tv_new_mod4.setBackgroundResource(R.drawable.btn_newmod_unselect);
			tv_new_mod5.setBackgroundResource(R.drawable.btn_newmod_unselect);
			tv_new_mod6.setBackgroundResource(R.drawable.btn_newmod_unselect);
			switch (v.getId()) {
			case R.id.rel_newmod1:
				newmodtype = 0;
				tv_new_mod1.setBackgroundResource(R.drawable.btn_newmod_select);
				break;
			case R.id.rel_newmod2:
				newmodtype = 1;
				tv_new_mod2.setBackgroundResource(R.drawable.btn_newmod_select);
				break;
			case R.id.rel_newmod3:
				newmodtype = 2;
				tv_new_mod3.setBackgroundResource(R.drawable.btn_newmod_select);
				break;
			case R.id.rel_newmod4:
				newmodtype = 3;
				tv_new_mod4.setBackgroundResource(R.drawable.btn_newmod_select);
				break;
			case R.id.rel_newmod5:
				newmodtype = 4;
				tv_new_mod5.setBackgroundResource(R.drawable.btn_newmod_select);
				break;
			case R.id.rel_newmod6:
				newmodtype = 5;
				tv_new_mod6.setBackgroundResource(R.drawable.btn_newmod_select);
				break;
			// An unknown id leaves newmodtype unchanged, so the previous value, initially -1, is
			// still forwarded to the application below.
			default:
				break;
			}
			mMyApplication.setnewmod(newmodtype);
		}
	} ;
	/**
	 * Finds the views, gives the wheel its adapter with the standard labels, and hides lin_mod and
	 * the new-mode row.
	 */
	private void init() {
		lin_newmod =(LinearLayout)findViewById(R.id.lin_newmod);
		lin_newmod.setVisibility(View.GONE);
		rel_newmod1 = (RelativeLayout) findViewById(R.id.rel_newmod1);
		rel_newmod2 = (RelativeLayout) findViewById(R.id.rel_newmod2);
		rel_newmod3 = (RelativeLayout) findViewById(R.id.rel_newmod3);
		rel_newmod4 = (RelativeLayout) findViewById(R.id.rel_newmod4);
		rel_newmod5 = (RelativeLayout) findViewById(R.id.rel_newmod5);
		rel_newmod6 = (RelativeLayout) findViewById(R.id.rel_newmod6);
		tv_new_mod1 = (TextView)findViewById(R.id.tv_new_mod1);
		tv_new_mod2 = (TextView)findViewById(R.id.tv_new_mod2);
		tv_new_mod3 = (TextView)findViewById(R.id.tv_new_mod3);
		tv_new_mod4 = (TextView)findViewById(R.id.tv_new_mod4);
		tv_new_mod5 = (TextView)findViewById(R.id.tv_new_mod5);
		tv_new_mod6 = (TextView)findViewById(R.id.tv_new_mod6);

		mWheelView = (WheelView) findViewById(R.id.myWheelView);
		mModWheelViewAdapter = new ModWheelViewAdapter();
		mModWheelViewAdapter.setData(data);
		// The wheel shows three rows and wraps around, so scrolling past the last label returns to
		// the first.
		mWheelView.setVisibleItems(3);
		mWheelView.setCyclic(true);
		mWheelView.setViewAdapter(mModWheelViewAdapter);

		seekbar_b = (SeekBar) findViewById(R.id.seekbar_br);
		seekbar_speed = (SeekBar) findViewById(R.id.seekbar_speed);
		tv_mod1 = (TextView) findViewById(R.id.tv_mod1);
		tv_mod2 = (TextView) findViewById(R.id.tv_mod2);
		img_diy = (ImageView) findViewById(R.id.img_diy);
		lin_mod = (LinearLayout)findViewById(R.id.lin_mod);
		lin_mod.setVisibility(View.INVISIBLE);

		// isClick is false here so the early return in setModType cannot skip the first setup,
		// even though mModType already starts at 0.
		setModType(0,false);
	}

	private void setListener() {
		rel_newmod1.setOnClickListener(mynewOnClickListener);
		rel_newmod2.setOnClickListener(mynewOnClickListener);
		rel_newmod3.setOnClickListener(mynewOnClickListener);
		rel_newmod4.setOnClickListener(mynewOnClickListener);
		rel_newmod5.setOnClickListener(mynewOnClickListener);
		rel_newmod6.setOnClickListener(mynewOnClickListener);
		img_diy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ModActivity.this, ModSetActivity.class);
				startActivity(intent);
			}
		});
		seekbar_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// In standard mode only the speed is sent; in custom mode the whole mode is resent
				// with both seekbars shifted to start at 1.
				if(mModType == 0){
					// Progress starts at 0, so adding 1 keeps the speed at least 1; progress 0 is
					// sent as speed 1.
					int speed = seekBar.getProgress() + 1;
					setSpeed(speed);
				}else{
					setMod(mWheelView.getCurrentItem(),  seekbar_speed.getProgress()+1, mModType,  seekbar_b.getProgress()+1);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		seekbar_b.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Same shift as for speed: progress 0 is sent as brightness 1.
				int br = seekBar.getProgress() + 1;
				setBr(br);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		mWheelView.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// The label map holds the last label inflated for each index, so the lookup can
				// miss if that row has not been built yet.
				if (mTextViews.containsKey(wheel.getCurrentItem())) {
					TextView tx = mTextViews.get(wheel.getCurrentItem());
					// The selected label gets the tab_text color and the previously highlighted
					// one goes back to white; cacheTextView remembers which label to restore next
					// time.
					tx.setTextColor(getResources().getColor(R.color.tab_text));
					if (cacheTextView != null)
						cacheTextView.setTextColor(Color.WHITE);
					cacheTextView = tx;
				}
				// In custom mode both seekbar values are shifted by one; in standard mode the raw
				// progress values are passed.
				if(mModType == 1){
					setMod(mWheelView.getCurrentItem(),  seekbar_speed.getProgress()+1, mModType,  seekbar_b.getProgress()+1);
				}else{
					setMod(wheel.getCurrentItem(), seekbar_speed.getProgress(), mModType, seekbar_b.getProgress());
				}
				if(mMyApplication.mainHandler != null){
					// The main screen is told of the new mode through message 60001, but only
					// while its handler is registered.
					mMyApplication.mainHandler.sendEmptyMessage(60001);
				}
			}
		});

		tv_mod1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setModType(0,true);
			}
		});
		tv_mod2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setModType(1,true);
			}
		});
	}

	public int mModType = 0;// 0 是标准 1是自定义

	/**
	 * A click on the tab that is already active returns at once, so the wheel is not reset to its
	 * first item. Otherwise the adapter receives the matching label array and is set on the wheel
	 * again, the wheel goes back to item 0, the two tab styles swap, and the DIY button is shown
	 * only in custom mode.
	 */
	public void setModType(int modtype,boolean isClick) {
		if(mModType == modtype&&isClick)return;
		mModType = modtype;
		if (mModType == 0) {
			mModWheelViewAdapter.setData(data);
			// Setting the adapter again is what makes the wheel pick up the new labels, because
			// the adapter never notifies observers.
			mWheelView.setViewAdapter(mModWheelViewAdapter);
			mWheelView.setCurrentItem(0);
			tv_mod1.setBackgroundResource(R.drawable.btn_mic_mod1);
			tv_mod1.setTextColor(mResources.getColor(R.color.mic_type1));
			tv_mod2.setBackgroundResource(R.drawable.btn_mic_mod2);
			tv_mod2.setTextColor(mResources.getColor(R.color.mic_type2));
			img_diy.setVisibility(View.GONE);
		} else {
			mModWheelViewAdapter.setData(data2);
			mWheelView.setViewAdapter(mModWheelViewAdapter);
			mWheelView.setCurrentItem(0);
			tv_mod2.setBackgroundResource(R.drawable.btn_mic_mod1);
			tv_mod2.setTextColor(mResources.getColor(R.color.mic_type1));
			tv_mod1.setBackgroundResource(R.drawable.btn_mic_mod2);
			tv_mod1.setTextColor(mResources.getColor(R.color.mic_type2));
			img_diy.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Supplies wheel rows from a private copy of a label array and records each row's label and
	 * image in the activity's maps.
	 */
	public class ModWheelViewAdapter implements WheelViewAdapter {
		private String[] data;

		public void setData(String[] data) {
			// A null or empty array is ignored and the previous labels stay in place; otherwise
			// the elements are copied, so later changes to the caller's array do not reach the
			// wheel.
			if (data != null && data.length > 0) {
				this.data = new String[data.length];
				for (int i = 0; i < data.length; i++) {
					this.data[i] = data[i];
				}
			}
		}

		@Override
		public View getEmptyItem(View convertView, ViewGroup parent) {
			return convertView;
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is ignored.
			View view = mInflator.inflate(R.layout.wheel_item, null);
			TextView lable = (TextView) view.findViewById(R.id.tx_lable);
			lable.setText("" + data[index]);
			// Overwrites any earlier entry for this index, so the scroll listener always finds the
			// most recently built label.
			mTextViews.put(index, lable);
			ImageView img = (ImageView) view.findViewById(R.id.img_conn);
			imgs.put(index, img);
			return view;
		}

		@Override
		public int getItemsCount() {
			// The wheel's item count follows the current array: the number of standard mode
			// strings, or 256 in custom mode.
			return data.length;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}
	}

	/**
	 * Label currently drawn in the highlight color, or null before the first scroll ends.
	 */
	private TextView cacheTextView;
	/**
	 * Both maps are keyed by wheel index and are filled as the adapter builds rows.
	 */
	private HashMap<Integer, TextView> mTextViews = new HashMap<Integer, TextView>();
	private HashMap<Integer, ImageView> imgs = new HashMap<Integer, ImageView>();
	public Handler sendHandler = new Handler();

	@Override
	protected void onResume() {
		// The application is asked to read the new-mode state each time this screen returns to the
		// foreground, before super.onResume runs.
		if (mMyApplication != null)
			mMyApplication.readisnewmod();
		Log.e("onResume", "onResume");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The application lets go of this screen's handler unless a newer screen has taken its place.
		if (mMyApplication.ModHandler == modHandler)
			mMyApplication.ModHandler = null;
		super.onDestroy();
	}

	public void sendMod(ArrayList<Integer> bleMACs, int speed, int br) {
	}

	/**
	 * Music hop is switched off and the music screen notified before any brightness is sent. Only
	 * controlled devices that have a connected gatt entry receive it.
	 */
	private void setBr(int br) {
		if (mMyApplication.isOpenMusicHop())
			mMyApplication.setMusicHop(false, true);
		if (mMyApplication.MusicHandler != null) {
			mMyApplication.MusicHandler.sendEmptyMessage(2);
		}
		Iterator<String> it = MainActivity.ControlMACs.keySet().iterator();
		while (it.hasNext()) {
			String bleMAC = it.next();
			if (mMyApplication.mBluetoothLeService.MyBluetoothGatts.containsKey(bleMAC)) {
				MyBluetoothGatt mMyBluetoothGatt = mMyApplication.mBluetoothLeService.MyBluetoothGatts.get(bleMAC);
				// Devices that are listed but not connected are skipped without retry.
				if (mMyBluetoothGatt != null && mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
					mMyBluetoothGatt.setBr(br);
				}
			}
		}
	}

	private void setMod(int position, int speed, int type, int br) {
		// Like setBr, music hop is turned off and the music screen sent message 2 before any
		// device is written.
		if (mMyApplication.isOpenMusicHop())
			mMyApplication.setMusicHop(false, true);
		if (mMyApplication.MusicHandler != null) {
			mMyApplication.MusicHandler.sendEmptyMessage(2);
		}
		Iterator<String> it = MainActivity.ControlMACs.keySet().iterator();
		while (it.hasNext()) {
			String bleMAC = it.next();
			if (mMyApplication.mBluetoothLeService.MyBluetoothGatts.containsKey(bleMAC)) {
				MyBluetoothGatt mMyBluetoothGatt = mMyApplication.mBluetoothLeService.MyBluetoothGatts.get(bleMAC);
				if (mMyBluetoothGatt != null && mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
					// Only type 0 results in a write; for any other type the loop checks each
					// connection but sends nothing.
					if (type == 0) {
						mMyBluetoothGatt.setMod(position, speed, br);
					}
				}

			}
		}
	}

	/**
	 * Clears the microphone flag, turns off music hop, and notifies the adjust screen with message
	 * 5 and the music screen with message 2. It then sends the speed to each controlled device
	 * that is connected.
	 */
	private void setSpeed(int speed) {
		mMyApplication.isopenmic = false;
		if (mMyApplication.isOpenMusicHop())
			mMyApplication.setMusicHop(false, true);
		mMyApplication.isopenmic = false;
		if (mMyApplication.AdjustHandler != null) {
			mMyApplication.AdjustHandler.sendEmptyMessage(5);
		}
		if (mMyApplication.MusicHandler != null) {
			mMyApplication.MusicHandler.sendEmptyMessage(2);
		}
		Iterator<String> it = MainActivity.ControlMACs.keySet().iterator();
		while (it.hasNext()) {
			String bleMAC = it.next();
			if (mMyApplication.mBluetoothLeService.MyBluetoothGatts.containsKey(bleMAC)) {
				MyBluetoothGatt mMyBluetoothGatt = mMyApplication.mBluetoothLeService.MyBluetoothGatts.get(bleMAC);
				if (mMyBluetoothGatt != null && mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
					mMyBluetoothGatt.setSpeed(speed);
				}
			}

		}
	}
}
