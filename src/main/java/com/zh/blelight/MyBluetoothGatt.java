/*
 * Wraps one light's BluetoothGatt. connect() opens it. The callback chain connected →
 * discoverServices → enable notifications → CMD_STATUS query brings it to the point where writes
 * go out. onFrame decodes the light's notified answers into public fields and handler messages for
 * the screens. Each command method goes through send(), which builds an 8-byte frame, and write(),
 * which stores it in lastCMD and drops it unless connected with a write characteristic. Every GATT
 * callback is posted to the main looper and checked against the current mBluetoothGatt, so a
 * closed connection's late events are dropped. After a disconnect the user did not ask for, the
 * callback asks the service to reconnect.
 */
package com.zh.blelight;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zh.data.MyColor;

import java.util.UUID;

/**
 * One light: its GATT connection, the frames of shared/protocol.md sent to it, and the state
 * read back from its answers. GATT callbacks are moved to the main thread.
 */
public class MyBluetoothGatt {
    private static final String TAG = "MyBluetoothGatt";

    // The light's GATT service, write and notify characteristics, notify switch
    static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Frame: 7E cmd a1 a2 a3 a4 a5 EF
    private static final int FRAME_LEN = 8;
    private static final byte HEAD = (byte) 0x7E;
    private static final byte TAIL = (byte) 0xEF;

    /**
     * The command goes in frame[1]. The answers to queries 0x20 to 0x22 come back with the same
     * byte and are decoded in onFrame.
     */
    private static final int CMD_OPEN = 0x01;
    private static final int CMD_COLOR = 0x02;
    private static final int CMD_MUSIC_COLOR = 0x03;
    private static final int CMD_PROPORTION = 0x04;
    private static final int CMD_MOD = 0x05;
    private static final int CMD_BR = 0x06;
    private static final int CMD_SPEED = 0x07;
    private static final int CMD_MIC = 0x08;
    private static final int CMD_NEWMOD = 0x09;
    private static final int CMD_MTX = 0x0A;
    private static final int CMD_WMPRO = 0x0B;
    private static final int CMD_OPEN_XF = 0x0C;
    private static final int CMD_OPEN_JH = 0x0D;
    private static final int CMD_XF = 0x0E;
    private static final int CMD_JH = 0x0F;
    private static final int CMD_XF_TIME = 0x10;
    private static final int CMD_RESET_XF = 0x11;
    private static final int CMD_CAR_DATA = 0x12;
    private static final int CMD_READ_CAR = 0x13;
    private static final int CMD_STATUS = 0x20;
    private static final int CMD_NEWMOD_QUERY = 0x21;
    private static final int CMD_TIME_QUERY = 0x22;

    // Messages to the screens
    private static final int MSG_CONNECTION = 4;    // AdjustHandler, mainHandler
    private static final int MSG_NEWMOD = 5;        // AdjustHandler
    private static final int MSG_MOD_NEWMOD = 0;    // ModHandler
    /**
     * A count, not a message: xfHandler receives what = 0, 1, 2, 3 one after another.
     */
    private static final int MSG_XF_COUNT = 4;      // xfHandler 0 level, 1 time, 2 fragrance, 3 purifier

    /**
     * Set by onConnectionStateChange and stopLEService. write() sends only while this is
     * STATE_CONNECTED.
     */
    public int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    public BluetoothDevice mLEdevice;
    /**
     * The last CMD_STATUS answer, replaced as a whole array.
     */
    public byte[] datas = new byte[FRAME_LEN];
    public boolean isopen = false;
    public boolean isnewmod = false;
    public int timeID = -1;
    public int xfType;
    public int jhType;
    public boolean isopenXF;
    public boolean isopenJH;
    public int XSRJ = 100;

    private final BluetoothLeService mService;
    /**
     * Every GATT callback is moved onto this handler, so fields they change are written on the
     * main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    /**
     * A copy of the last setting frame, replayed by reSetCMD.
     */
    private byte[] lastCMD;

    public MyBluetoothGatt(BluetoothLeService service, BluetoothDevice device) {
        mService = service;
        mLEdevice = device;
    }

    /** Connects unless an attempt or a connection is already there. */
    void connect() {
        // A non-null mBluetoothGatt means an attempt or a link exists. release() sets it to null
        // on disconnect, and that is what lets the reconnect from onConnectionStateChange get
        // through.
        if (mBluetoothGatt != null) {
            return;
        }
        Log.e(TAG, "connect " + mLEdevice.getAddress());
        try {
            // autoConnect is false: this is one direct connection attempt.
            mBluetoothGatt = mLEdevice.connectGatt(mService, false, mGattCallback);
        } catch (SecurityException e) {
            Log.e(TAG, "connect refused: " + e.getMessage());
        }
    }

    public void stopLEService() {
        Log.e(TAG, "stopLEService " + mLEdevice.getAddress());
        if (mBluetoothGatt != null) {
            // disconnect is asked for before close, and both happen before the state is changed
            // below.
            mBluetoothGatt.disconnect();
        }
        // After close() no callback comes: the state is set here
        release();
        // Only a real change is announced, so stopping a light that is already disconnected sends
        // no message. The closed gatt gets no callback, so no reconnect follows either.
        if (mConnectionState != BluetoothProfile.STATE_DISCONNECTED) {
            mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
            sendConnectionMessage();
        }
    }

    public void setColor(MyColor c) {
        // Example: color 0xFF8000, white 0 and proportion 50 give 7E 02 FF 80 00 00 32 EF.
        send(CMD_COLOR, Color.red(c.color), Color.green(c.color), Color.blue(c.color), c.white, c.proportion);
    }

    public void setColorProportion(int proportion) {
        send(CMD_PROPORTION, proportion);
    }

    public void setMusicColor(int color) {
        send(CMD_MUSIC_COLOR, Color.red(color), Color.green(color), Color.blue(color));
    }

    public void setBr(int br) {
        send(CMD_BR, br);
    }

    public void setMod(int position, int speed, int br) {
        send(CMD_MOD, position, speed, br);
    }

    public void setSpeed(int speed) {
        send(CMD_SPEED, speed);
    }

    public void openLight(boolean b) {
        send(CMD_OPEN, b ? 1 : 0);
    }

    public void setValues(byte[] bytes) {
        // Raw bytes go out unframed. They still become lastCMD when longer than one byte and
        // frame[1] is not a music or query command.
        write(bytes);
    }

    /** Writes again the last frame that was not a music colour or a query. */
    public void reSetCMD() {
        // A null lastCMD means no setting has been sent yet, and nothing is written.
        if (lastCMD != null) {
            write(lastCMD);
        }
    }

    public void sendMicMod(boolean on, int type) {
        send(CMD_MIC, on ? 1 : 0, type);
    }

    public void setnewmod(int mode) {
        send(CMD_NEWMOD, mode);
    }

    public void readisnewmod() {
        send(CMD_NEWMOD_QUERY);
    }

    public void setMTX(int v) {
        send(CMD_MTX, v);
    }

    public void setwmPro(int v) {
        send(CMD_WMPRO, v);
    }

    public void openXF(boolean b) {
        send(CMD_OPEN_XF, b ? 1 : 0);
    }

    public void openJH(boolean b) {
        send(CMD_OPEN_JH, b ? 1 : 0);
    }

    public void setXF(int type) {
        send(CMD_XF, type);
    }

    public void setJH(int type) {
        send(CMD_JH, type);
    }

    public void setXFtime(int index) {
        send(CMD_XF_TIME, index);
    }

    public void resetXF() {
        send(CMD_RESET_XF);
    }

    public void readTime() {
        send(CMD_TIME_QUERY);
    }

    public void setcardata(int max, int start, int step) {
        send(CMD_CAR_DATA, max, start, step);
    }

    public void readcar() {
        send(CMD_READ_CAR);
    }

    // Builds 7E cmd a1..a5 EF (missing arguments are 0) and writes it
    private void send(int cmd, int... args) {
        byte[] frame = new byte[FRAME_LEN];
        frame[0] = HEAD;
        frame[1] = (byte) cmd;
        // Arguments beyond five are dropped. Each one is cut to its low 8 bits, so 300 (0x12C)
        // goes out as 0x2C. Missing ones stay 0 from the new array.
        for (int i = 0; i < args.length && i < FRAME_LEN - 3; i++) {
            frame[2 + i] = (byte) args[i];
        }
        frame[FRAME_LEN - 1] = TAIL;
        write(frame);
    }

    private void write(byte[] frame) {
        if (frame == null) {
            return;
        }
        // Music colours and queries never replace the setting that reSetCMD replays. The copy is
        // taken before the connection check, so a frame dropped while disconnected can still be
        // replayed later. Cloning keeps a caller's later change to its array out of lastCMD.
        if (frame.length > 1 && !isMusicOrQuery(frame[1] & 0xFF)) {
            lastCMD = frame.clone();
        }
        if (mBluetoothGatt == null || mWriteCharacteristic == null
                || mConnectionState != BluetoothProfile.STATE_CONNECTED) {
            Log.e(TAG, "not connected, frame dropped");
            return;
        }
        mWriteCharacteristic.setValue(frame);
        // A false return is only logged; the frame is not retried.
        if (!mBluetoothGatt.writeCharacteristic(mWriteCharacteristic)) {
            Log.e(TAG, "write failed " + mLEdevice.getAddress());
        }
    }

    private static boolean isMusicOrQuery(int cmd) {
        return cmd == CMD_MUSIC_COLOR || cmd == CMD_READ_CAR || cmd == CMD_STATUS
                || cmd == CMD_NEWMOD_QUERY || cmd == CMD_TIME_QUERY;
    }

    // Closes the current BluetoothGatt; its late callbacks are then ignored
    private void release() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mBluetoothGatt = null;
        mWriteCharacteristic = null;
    }

    private MyApplication app() {
        // Null when the application is not MyApplication; every caller checks for this.
        Application a = mService.getApplication();
        return a instanceof MyApplication ? (MyApplication) a : null;
    }

    private static void sendMessage(Handler handler, int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    private void sendConnectionMessage() {
        MyApplication app = app();
        if (app != null) {
            sendMessage(app.AdjustHandler, MSG_CONNECTION);
            sendMessage(app.mainHandler, MSG_CONNECTION);
        }
    }

    // Main thread: one answer of the light
    private void onFrame(byte[] f) {
        // Anything other than an 8-byte 7E…EF frame is dropped before the command byte is read.
        if (f == null || f.length != FRAME_LEN || f[0] != HEAD || f[FRAME_LEN - 1] != TAIL) {
            Log.e(TAG, "bad frame ignored");
            return;
        }
        MyApplication app = app();
        switch (f[1] & 0xFF) {
            case CMD_STATUS:
                datas = f;
                // Only an argument byte of 1 counts as on; any other value means off.
                isopen = f[2] == 1;
                break;
            case CMD_NEWMOD_QUERY:
                isnewmod = f[2] == 1;
                if (app != null) {
                    sendMessage(app.AdjustHandler, MSG_NEWMOD);
                    sendMessage(app.ModHandler, MSG_MOD_NEWMOD);
                }
                break;
            case CMD_TIME_QUERY:
                // & 0xFF reads each byte as 0-255, so 0xC8 gives 200, not -56.
                timeID = f[2] & 0xFF;
                xfType = f[3] & 0xFF;
                jhType = f[4] & 0xFF;
                // Two flags share one byte: f[5] = 3 sets both, 2 sets only isopenJH.
                isopenXF = (f[5] & 1) != 0;
                isopenJH = (f[5] & 2) != 0;
                XSRJ = f[6] & 0xFF;
                if (app != null) {
                    for (int i = 0; i < MSG_XF_COUNT; i++) {
                        sendMessage(app.xfHandler, i);
                    }
                }
                break;
            default:
                break;
        }
    }

    // Called on binder threads on a phone: everything is posted to the main thread
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            Log.e(TAG, "state " + newState + " status " + status);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A callback from a BluetoothGatt that release() has closed, or that a newer
                    // one has replaced, is ignored.
                    if (gatt != mBluetoothGatt) {
                        return;
                    }
                    mConnectionState = newState;
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Service discovery follows on every connect; writes stay dropped until it
                        // finds the write characteristic.
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Nulling mBluetoothGatt here lets the connBLE below create a new
                        // connection through connect().
                        release();
                    }
                    sendConnectionMessage();
                    String mac = mLEdevice.getAddress();
                    // A light in unlinkBleDevices stays down; any other disconnect reconnects at
                    // once.
                    if (newState == BluetoothProfile.STATE_DISCONNECTED
                            && !mService.unlinkBleDevices.containsKey(mac)) {
                        mService.connBLE(mac);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mBluetoothGatt) {
                        return;
                    }
                    BluetoothGattService service = gatt.getService(SERVICE_UUID);
                    // Without the service, mWriteCharacteristic stays null and write() drops every
                    // frame while the link stays up.
                    if (service == null) {
                        Log.e(TAG, "no light service");
                        return;
                    }
                    BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
                    mWriteCharacteristic = service.getCharacteristic(WRITE_UUID);
                    if (notify == null || mWriteCharacteristic == null) {
                        Log.e(TAG, "no light characteristics");
                        return;
                    }
                    // This only turns on delivery inside the phone. The light starts notifying
                    // once the descriptor below is written.
                    gatt.setCharacteristicNotification(notify, true);
                    BluetoothGattDescriptor ccc = notify.getDescriptor(CCC_UUID);
                    if (ccc == null) {
                        // Without the descriptor, the status query is sent straight away.
                        send(CMD_STATUS);
                        return;
                    }
                    // the status query follows in onDescriptorWrite
                    ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // The status query is sent once this write completes, from onDescriptorWrite.
                    gatt.writeDescriptor(ccc);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the notify descriptor's write triggers the query. Its answer comes back
                    // through onCharacteristicChanged into onFrame.
                    if (gatt == mBluetoothGatt && CCC_UUID.equals(descriptor.getUuid())) {
                        send(CMD_STATUS);
                    }
                }
            });
        }

        // Before API 33 only this one is called
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            changed(gatt, characteristic.getValue());
        }

        // From API 33 the framework calls only this one (it is overridden, so the old one is not)
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(gatt, value);
        }

        private void changed(final BluetoothGatt gatt, byte[] value) {
            // The value is copied before posting, because the next notification can change the
            // array before the main thread runs.
            final byte[] frame = value == null ? null : value.clone();
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mBluetoothGatt) {
                        onFrame(frame);
                    }
                }
            });
        }
    };
}
