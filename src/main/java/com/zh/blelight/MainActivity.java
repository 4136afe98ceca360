/*
 * Main screen that links the UI to BluetoothLeService through MyApplication. onCreate puts
 * mainHandler and musicHandler into MyApplication and wires the list and switches. It binds the
 * service once the runtime permissions are held or have been asked for. When the binder arrives,
 * onServiceConnected stores the service in MyApplication and refresh() copies the service's MACs
 * into macs, which DeviceAdapter draws. Every mainHandler message and every onResume also calls
 * refresh. ControlMACs is static and holds the ticked lights. refresh ticks a light only the first
 * time it is seen connected (recorded in tickedMACs), so a user's untick survives reconnects.
 */
package com.zh.blelight;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.qc.xq.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The start: binds BluetoothLeService, lists the lights it finds, and holds the power and music
 * switches. A light that connects for the first time starts ticked, that is, controlled.
 */
public class MainActivity extends Activity {

	// The lights being controlled, by MAC; every screen and MyApplication send only to these.
	public static HashMap<String, MyBluetoothDevice> ControlMACs = new HashMap<String, MyBluetoothDevice>();

	public MyApplication mMyApplication;
	public ListView lv_devices;
	public Switch sw_open, sw_music;
	public Button btn_adjust, btn_mod;
	public DeviceAdapter mDeviceAdapter = new DeviceAdapter();
	// MACs in the order they were found, and those already ticked once on connecting.
	private ArrayList<String> macs = new ArrayList<String>();
	private HashMap<String, String> tickedMACs = new HashMap<String, String>();
	/**
	 * Records whether bindService succeeded, so onDestroy only unbinds a binding that exists.
	 */
	private boolean isBound = false;

	// Any message (connection changes, new colours or modes) refreshes the list.
	public Handler mainHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Returning false leaves the message to the Handler's own handleMessage, which does
			// nothing here.
			refresh();
			return false;
		}
	});

	// Message 2 comes from the mode screen when a mode or brightness is picked: the music stops.
	public Handler musicHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Any other what value is ignored.
			if (msg.what == 2) {
				sw_music.setChecked(false);
			}
			return false;
		}
	});

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast holds because the service runs in this process and onBind returns its
			// LocalBinder.
			mMyApplication.mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			refresh();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// While this is null, refresh() returns without touching the list.
			mMyApplication.mBluetoothLeService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mMyApplication = (MyApplication) getApplication();
		mMyApplication.mainHandler = mainHandler;
		mMyApplication.MusicHandler = musicHandler;

		lv_devices = (ListView) findViewById(R.id.lv_devices);
		sw_open = (Switch) findViewById(R.id.sw_open);
		sw_music = (Switch) findViewById(R.id.sw_music);
		btn_adjust = (Button) findViewById(R.id.btn_adjust);
		btn_mod = (Button) findViewById(R.id.btn_mod);
		lv_devices.setAdapter(mDeviceAdapter);

		// Tapping a light disconnects it, or connects it again.
		lv_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes macs, the same list and order that DeviceAdapter draws.
				String mac = macs.get(position);
				// Any state other than connected, including connecting, counts as not connected
				// and leads to conn.
				if (mMyApplication.getConnectionState(mac) == BluetoothProfile.STATE_CONNECTED) {
					mMyApplication.disconn(mac);
				} else {
					mMyApplication.conn(mac);
				}
				refresh();
			}
		});
		// The saved state is set before the listener is attached, so restoring it does not call
		// openAll.
		sw_open.setChecked(mMyApplication.isallopen);
		sw_open.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mMyApplication.openAll(isChecked);
			}
		});
		sw_music.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Music hop is switched on before the microphone loop starts. It is switched off
				// only after stop() has joined that loop, so the loop runs only while the flag is
				// on.
				if (isChecked) {
					mMyApplication.setMusicHop(true);
					mMyApplication.mMediaRecorderDemo.start();
				} else {
					mMyApplication.mMediaRecorderDemo.stop();
					mMyApplication.setMusicHop(false);
				}
			}
		});
		btn_adjust.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, AdjustActivity.class));
			}
		});
		btn_mod.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, ModActivity.class));
			}
		});

		// From API 31 (VERSION_CODES.S) scanning and connecting need BLUETOOTH_SCAN and
		// BLUETOOTH_CONNECT. Earlier versions need fine location for BLE scans. RECORD_AUDIO is
		// needed by the music switch's microphone loop.
		String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				? new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO }
				: new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO };
		ArrayList<String> missing = new ArrayList<String>();
		for (String p : permissions) {
			if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
				missing.add(p);
			}
		}
		if (missing.isEmpty()) {
			bindLeService();
		} else {
			// Only the missing ones are asked for; the answer arrives in
			// onRequestPermissionsResult.
			requestPermissions(missing.toArray(new String[0]), 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Binds whatever the answer. The service catches SecurityException on scan and connect, so
		// a refused permission only leads to log lines.
		bindLeService();
	}

	private void bindLeService() {
		// BIND_AUTO_CREATE creates the service if needed, and its onCreate starts scanning.
		isBound = bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		Log.e("MainActivity", "bindService " + isBound);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A colour picked on another screen turns music hop off; the switch follows it.
		if (!mMyApplication.isOpenMusicHop()) {
			sw_music.setChecked(false);
		}
		refresh();
	}

	@Override
	protected void onDestroy() {
		// Unchecking fires the music listener, which stops the recorder thread before the activity
		// goes away. A switch that is already off fires nothing.
		sw_music.setChecked(false);
		if (isBound) {
			unbindService(mServiceConnection);
		}
		super.onDestroy();
	}

	// Lists every light the service knows; one that is connected for the first time is ticked.
	public void refresh() {
		BluetoothLeService service = mMyApplication.mBluetoothLeService;
		if (service == null) {
			return;
		}
		// macs only grows and keeps its order, so list positions stay stable for onItemClick.
		for (String mac : service.MyBluetoothGatts.keySet()) {
			if (!macs.contains(mac)) {
				macs.add(mac);
			}
			MyBluetoothGatt gatt = service.MyBluetoothGatts.get(mac);
			// tickedMACs makes this a one-time tick per MAC for the life of the activity.
			if (gatt.mConnectionState == BluetoothProfile.STATE_CONNECTED && !tickedMACs.containsKey(mac)) {
				tickedMACs.put(mac, mac);
				setControl(mac, true);
			}
		}
		mDeviceAdapter.notifyDataSetChanged();
	}

	public void setControl(String mac, boolean control) {
		if (control) {
			MyBluetoothDevice device = new MyBluetoothDevice();
			device.addr = mac;
			// Both callers pass a MAC taken from this map, so the lookup finds an entry.
			device.deviceName = mMyApplication.mBluetoothLeService.MyBluetoothGatts.get(mac).mLEdevice.getName();
			ControlMACs.put(mac, device);
		} else {
			ControlMACs.remove(mac);
		}
	}

	public class DeviceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return macs.size();
		}

		@Override
		public Object getItem(int position) {
			return macs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_device, parent, false);
			}
			final String mac = macs.get(position);
			// Every MAC in macs was copied from this map by refresh().
			MyBluetoothGatt gatt = mMyApplication.mBluetoothLeService.MyBluetoothGatts.get(mac);
			((TextView) convertView.findViewById(R.id.tv_name)).setText(gatt.mLEdevice.getName());
			((TextView) convertView.findViewById(R.id.tv_mac)).setText(mac);
			((TextView) convertView.findViewById(R.id.tv_state)).setText(
					gatt.mConnectionState == BluetoothProfile.STATE_CONNECTED ? R.string.connected : R.string.disconnected);
			CheckBox cb_control = (CheckBox) convertView.findViewById(R.id.cb_control);
			// The old listener is removed before setChecked. Otherwise a recycled row would call
			// setControl for the MAC it showed before.
			cb_control.setOnCheckedChangeListener(null);
			cb_control.setChecked(ControlMACs.containsKey(mac));
			cb_control.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// mac is final and captured per call, so each row's listener acts on the MAC
					// bound in this getView.
					setControl(mac, isChecked);
				}
			});
			return convertView;
		}
	}
}
