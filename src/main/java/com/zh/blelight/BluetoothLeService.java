/*
 * Bound service that finds and connects the lights. scan() starts a low-latency BLE scan filtered
 * on MyBluetoothGatt.SERVICE_UUID. Each result goes through onScanResult to connBLE, which creates
 * or reuses the MyBluetoothGatt for that MAC and asks it to connect. MyBluetoothGatts is the
 * registry that MainActivity and MyBluetoothGatt read. unlinkBleDevices is checked both here and
 * by MyBluetoothGatt before any reconnect. mScanning keeps scan() from calling startScan twice and
 * is cleared on scan failure or Bluetooth off, so the next STATE_ON scans again. onDestroy undoes
 * onCreate: first the receiver, then the scan, then every connection.
 */
package com.zh.blelight;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Scans for the lights (those advertising the light's service), connects each one found, and
 * keeps one MyBluetoothGatt per MAC. Scanning starts in onCreate when Bluetooth is on, or when it
 * is turned on later.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = "BluetoothLeService";

    /**
     * Keyed by the MAC string from BluetoothDevice.getAddress(). connBLE adds entries and this
     * class never removes them, so a light once found stays listed while disconnected.
     */
    public HashMap<String, MyBluetoothGatt> MyBluetoothGatts = new HashMap<String, MyBluetoothGatt>();
    // MACs the user disconnected: neither the scan nor a lost link connects them again
    public HashMap<String, String> unlinkBleDevices = new HashMap<String, String>();

    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning = false;
    private final IBinder mBinder = new LocalBinder();

    /**
     * Gives a client in the same process the service object itself; MainActivity stores it in
     * MyApplication.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    public ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (device == null) {
                return;
            }
            String mac = device.getAddress();
            // Scan results for a MAC the user disconnected keep arriving, and they are skipped
            // here.
            if (unlinkBleDevices.containsKey(mac)) {
                return;
            }
            MyBluetoothGatt gatt = MyBluetoothGatts.get(mac);
            // The same light is reported again and again while the scan runs; a connected light is
            // left alone.
            if (gatt == null || gatt.mConnectionState != BluetoothProfile.STATE_CONNECTED) {
                // connect() does nothing while an attempt is already under way
                connBLE(mac);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "scan failed " + errorCode);
            // With the flag cleared, a later scan(), for example on the next STATE_ON broadcast,
            // can try again.
            mScanning = false;
        }
    };

    // Bluetooth turned on after the start: scan then
    private BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as ERROR, which matches neither branch.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                scan();
            } else if (state == BluetoothAdapter.STATE_OFF) {
                // The scan ends when the adapter turns off. Clearing the flag lets the STATE_ON
                // branch start it again.
                mScanning = false;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            mBluetoothAdapter = manager.getAdapter();
        }
        // Registered before the first scan(), so a switch-on after this point is not missed.
        registerReceiver(mStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Returns without scanning when Bluetooth is absent or off; the receiver then scans on
        // STATE_ON.
        scan();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void scan() {
        if (mScanning || mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return;
        }
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        // Only advertisements that carry the light's service UUID reach mScanCallback.
        filters.add(new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(MyBluetoothGatt.SERVICE_UUID)).build());
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // Without scan permission startScan throws SecurityException. mScanning then stays false,
        // so a later scan() can retry.
        try {
            scanner.startScan(filters, settings, mScanCallback);
            mScanning = true;
            Log.e(TAG, "scan started");
        } catch (SecurityException e) {
            Log.e(TAG, "scan refused: " + e.getMessage());
        }
    }

    public void connBLE(String mac) {
        // checkBluetoothAddress accepts only the upper-case "AA:BB:CC:DD:EE:FF" form. Other
        // strings return here instead of reaching getRemoteDevice, which rejects them with an
        // exception.
        if (mBluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return;
        }
        MyBluetoothGatt gatt = MyBluetoothGatts.get(mac);
        if (gatt == null) {
            // Created on first use and reused on every later call, so repeated scan hits and
            // reconnects share one object and its state.
            gatt = new MyBluetoothGatt(this, mBluetoothAdapter.getRemoteDevice(mac));
            MyBluetoothGatts.put(mac, gatt);
        }
        Log.e(TAG, "connBLE " + mac);
        // Returns at once while this object already holds a BluetoothGatt.
        gatt.connect();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        unregisterReceiver(mStateReceiver);
        // stopScan is called only when scan() actually started one. The RuntimeException catch
        // keeps an adapter turned off meanwhile from stopping the teardown.
        if (mScanning && mBluetoothAdapter != null) {
            try {
                BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.stopScan(mScanCallback);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "stopScan: " + e.getMessage());
            }
            mScanning = false;
        }
        for (MyBluetoothGatt gatt : MyBluetoothGatts.values()) {
            // Each stopLEService disconnects and closes the link and marks the light disconnected.
            gatt.stopLEService();
        }
        super.onDestroy();
    }
}
