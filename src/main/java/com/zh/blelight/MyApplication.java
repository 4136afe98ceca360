/*
 * Holds app-wide state for a set of BLE lights and relays commands to their MyBluetoothGatt
 * objects. Sound levels from an AudioRecordDemo arrive at mShowHandler. setcolor turns each level
 * into an output colour from a shared base colour, setMusicColor sends it to connected, controlled
 * lights, and addColor then moves the base colour on. Most other methods look up gatts in
 * mBluetoothLeService.MyBluetoothGatts, either by a given MAC or by walking
 * MainActivity.ControlMACs, and forward only to connected ones. Other code must assign
 * mBluetoothLeService and the UI handlers; openAll, disconn, conn and getXSRJ dereference the
 * service without a null check.
 */
package com.zh.blelight;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.soundrecorder.AudioRecordDemo;
import com.qc.xq.R;

import java.util.HashMap;
import java.util.Iterator;

public class MyApplication extends Application {
    /**
     * When true, ishaveNewMOD reports true without looking at any device.
     */
    public boolean isdebug = false;
    public boolean isshow = false;

    /**
     * While true, setMusicColor sends no colour to any light.
     */
    public boolean isopenmic = false;
    public int mictype=0;
    /**
     * Built during Application construction on the main thread, so it binds to the main looper;
     * its only use is the delayed reSetCMD post in setMusicHop.
     */
    private Handler myHandler = new Handler();

    /**
     * Picked afresh at random on every addColor call, so the next-step value a branch writes back
     * is replaced on the following call.
     */
    private int colorStep = 0;
    /**
     * Amount one addColor step moves a base channel, e.g. green 50 becomes 55 in branch 0.
     */
    public static int changenum = 5;
    public AudioRecordDemo mMediaRecorderDemo;
    /**
     * Base colour shared by setcolor (reader) and addColor (writer); it starts at red 150, green
     * 50 and blue 0, since an unset static int is 0.
     */
    public static int blue, red = 150, green = 50;
    /**
     * Output colour of the last setcolor call, which setCircleShow packs into the colour sent to
     * the lights; calpha is only ever reset to 0.
     */
    public static int cred = 150, cgreen = 50, cblue, calpha = 0;
    /**
     * Ceiling for the base channels in addColor; the output channels are clamped to 255 in
     * setcolor instead.
     */
    public static final int MAXCOLOR = 254;
    /**
     * dred, dgreen and dblue keep the last clamped output colour for setcolor's small-change
     * branch.
     */
    private int num = 0, dred = 0, dgreen = 0, dblue = 0;
    /**
     * While true, setcolor always takes the branch that scales the base colour.
     */
    private boolean isfrst = true;
    /**
     * Running averages updated in setcolor only when the level is above 30; each update halves the
     * old value and adds half the new one, e.g. cachedb 5 with amplitude 1 gives 3.
     */
    private double cachesrcdb = 80;
    private int cachenum = 0;
    private double cachedb = 5;
    private double min = 1.0;

    private long showtime = 0;

    public HashMap<String, BluetoothDevice> errorDevices = new HashMap<String, BluetoothDevice>();

    public int[] bgsrc = new int[]{R.drawable.ic_bg,
            R.drawable.background_1, R.drawable.background_2,
            R.drawable.background_3, R.drawable.background_4,
            R.drawable.background_5, R.drawable.background_6,
            R.drawable.background_7,
            R.drawable.background_8};
    public boolean ishaveDream = false;
    public boolean ishaveT = false;
    public boolean ishaveqicai = false;
    public boolean ishaveColor = false;

    public int selectmodtype = 0;

    /**
     * Re-sends the stored command to every controlled, connected light; posted with a delay from
     * setMusicHop(b, true).
     */
    private Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            reSetCMD();
        }
    };

    /**
     * Cleared in onCreate when the device model is listed in mBadPhone.
     */
    public boolean isOpenVisualizer = true;
    /**
     * Gates mShowHandler: while false, incoming sound levels are ignored and no music colour is
     * sent.
     */
    private boolean isOpenMusicHop = true;

    /**
     * Only flips the flag; nothing is sent to the lights.
     */
    public void setMusicHop(boolean b) {
        isOpenMusicHop = b;
    }

    /**
     * With ishand set, any pending reSetCMD is cancelled and a new one posted 500 ms out, so
     * several calls within 500 ms lead to a single re-send after the last; this happens whether b
     * is true or false.
     */
    public void setMusicHop(boolean b, boolean ishand) {
        isOpenMusicHop = b;
        if (ishand) {
            myHandler.removeCallbacks(myRunnable);
            myHandler.postDelayed(myRunnable, 500);
        }
    }

    public boolean isOpenMusicHop() {
        return isOpenMusicHop;
    }


    /**
     * Opened in onCreate; setBG writes through it, so it must not run before onCreate.
     */
    public SharedPreferences settings;
    /**
     * Sound threshold: a level at or below 80 minus limitdb turns the output black, e.g. the
     * default 30 makes any level up to 50 black.
     */
    public int limitdb = 30;

    public int typebg = 0;

    /**
     * Keys are exact Build.MODEL strings; only the key lookup matters, the values are not read.
     */
    public HashMap<String, String> mBadPhone = new HashMap<String, String>();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("", "-----myApplication-----");

        // The recorder is handed mShowHandler so its messages can reach setCircleShow here.
        mMediaRecorderDemo = new AudioRecordDemo();
        mMediaRecorderDemo.mShowHandler = mShowHandler;

        mBadPhone.put("HUAWEI P7-L091", "HUAWEI P7-L091");

        // Exact, case-sensitive match against the model string.
        if (mBadPhone.containsKey(Build.MODEL)) {
            isOpenVisualizer = false;
        }

        // Private preferences file "qx2"; missing keys fall back to 30 and 0.
        settings = getSharedPreferences("qx2", Context.MODE_PRIVATE);
        limitdb = settings.getInt("limitdb", 30);
        typebg = settings.getInt("typebg", 0);
    }

    public BluetoothLeService mBluetoothLeService;
    /**
     * All of these start null and are assigned by other code; SMG skips null ones.
     */
    public Handler mainHandler, xfHandler, ModHandler, AdjustHandler, TimingHandler, RecordingHandler, MusicHandler, dHandler,errorHandler,soundControlHandler;


    /**
     * Forwards the same Message object to each non-null handler among AdjustHandler, ModHandler,
     * MusicHandler, RecordingHandler and TimingHandler, in that order; the other handlers are not
     * included.
     */
    public void SMG(Message msg) {
        if (AdjustHandler != null) {
            AdjustHandler.sendMessage(msg);
        }
        if (ModHandler != null) {
            ModHandler.sendMessage(msg);
        }
        if (MusicHandler != null) {
            MusicHandler.sendMessage(msg);
        }
        if (RecordingHandler != null) {
            RecordingHandler.sendMessage(msg);
        }
        if (TimingHandler != null) {
            TimingHandler.sendMessage(msg);
        }
    }

    /**
     * Created with no looper argument during Application construction, so messages are handled on
     * the main thread; returning false leaves the message to the handler's own handleMessage as
     * well.
     */
    public Handler mShowHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            Bundle b = msg.getData();
            // Levels count only while music hop is on; a picked colour, mode or brightness, or
            // the start's music switch, turns it off.
            if (b != null && isOpenMusicHop) {
                // Bundle.getDouble returns 0.0 for an absent key; "-db" is passed on as the level
                // change and "db" as the absolute level.
                double db = b.getDouble("-db");
                double db2 = b.getDouble("db");

                setCircleShow(db,db2);
            }
            return false;
        }
    });




    /**
     * Order matters: the colour sent is built from the current base colour, and only afterwards
     * does addColor move the base one step, so each message uses the base left by the previous
     * one.
     */
    private void setCircleShow(double db,double srcdb) {
        setcolor(db, srcdb);
        setMusicColor(Color.argb(255, cred, cgreen, cblue));
        addColor();
    }

    /**
     * Adds the two values and clamps to 0..255; setcolor passes 0 as ret, making it a plain clamp,
     * e.g. 264 gives 255 and -12 gives 0.
     */
    private int addcolor(int demo, int ret) {
        ret = demo + ret;
        if (ret > 255) {
            ret = 255;
        }
        if (ret < 0) {
            ret = 0;
        }
        return ret;
    }

    // Moves the base color one step along a randomly chosen color transition
    private void addColor() {
        // Math.random is in [0, 1), so this yields 0 to 5, each equally likely.
        colorStep = (int) Math.floor(Math.random() * 6);
        colorStep = colorStep < 0 ? 0 : colorStep;
        colorStep = colorStep > 5 ? 5 : colorStep;
        // Each branch pins two channels to 0 or MAXCOLOR and moves the third by changenum,
        // clamping at the end of its range, e.g. branch 0 with green 252 gives 257, stored as 254.
        if (colorStep == 0) {
            red = MAXCOLOR;
            blue = 0;
            green += changenum;
            if (green >= MAXCOLOR) {
                green = MAXCOLOR;
                colorStep = 1;
            }
        } else if (colorStep == 1) {
            green = MAXCOLOR;
            red -= changenum;
            blue = 0;
            if (red <= 0) {
                red = 0;
                colorStep = 2;
            }
        } else if (colorStep == 2) {
            green = MAXCOLOR;
            blue += changenum;
            red = 0;
            if (blue >= MAXCOLOR) {
                blue = MAXCOLOR;
                colorStep = 3;
            }
        } else if (colorStep == 3) {
            blue = MAXCOLOR;
            green -= changenum;
            red = 0;
            if (green <= 0) {
                green = 0;
                colorStep = 4;
            }
        } else if (colorStep == 4) {
            blue = MAXCOLOR;
            red += changenum;
            green = 0;
            if (red >= MAXCOLOR) {
                red = MAXCOLOR;
                colorStep = 5;
            }
        } else if (colorStep == 5) {
            red = MAXCOLOR;
            blue -= changenum;
            green = 0;
            if (blue <= 0) {
                blue = 0;
                colorStep = 0;
            }
        } else if (colorStep == 6) {
            red = 100 - changenum;
            blue = 100 - changenum;
            green = 100 - changenum;
        }
    }

    // Derives the output color from the base color, scaled by the change in sound level
    private void setcolor(double amplitude,double srcdb) {
        // Held across the whole computation so the c* and d* fields are written as one update.
        synchronized (this) {
            // Cleared first so that the early return below leaves black, which setCircleShow still
            // sends to the lights.
            cred = cgreen = cblue = calpha = 0;
            // Example with limitdb 30: a level of 50 returns here and a level of 51 goes on.
            if (srcdb <= (80 - limitdb)) {
                return;
            }

            // The first branch builds on the last output colour; the second adds a fifth of each
            // base channel per unit of amplitude (integer fifth), e.g. red 150 with amplitude 2
            // gives 150 + 30 * 2 = 210 and with -2 gives 90.
            if (Math.abs(amplitude) < 3 && !isfrst) {
                cred = (int) (red + (dred / 12) * amplitude);
                cgreen = (int) (green + (dgreen / 12) * amplitude);
                cblue = (int) (blue + (dblue / 12) * amplitude);
            } else {
                cred = (int) (red + (red / 5) * amplitude);
                cgreen = (int) (green + (green / 5) * amplitude);
                cblue = (int) (blue + (blue / 5) * amplitude);
            }


            // Above level 30 the amplitude used for the bands below becomes the smoothed cachedb,
            // although the product above already used the raw value; e.g. cachedb 5 and amplitude
            // 0 give 2.5, which falls in the 1.2 band.
            if (srcdb > 30) {
                cachesrcdb = (cachesrcdb + srcdb) / 2.0;
                cachedb = (cachedb + amplitude) / 2.0;
                amplitude = cachedb;
                min = (min + Math.abs(amplitude)) / 2.0;
            }

            // Positive changes brighten by up to 1.5 times and negative ones dim down to black at
            // -5 or below; amplitudes from 0 to 1.5, and from -1 up to 0, leave the colour as
            // computed above.
            if (amplitude >= 0) {
                if (amplitude > 1.5 && amplitude <= 2.0) {
                    cred = (int) (cred * 1.1);
                    cgreen = (int) (cgreen * 1.1);
                    cblue = (int) (cblue * 1.1);
                } else if (amplitude > 2 && amplitude < 3) {
                    cred = (int) (cred * 1.2);
                    cgreen = (int) (cgreen * 1.2);
                    cblue = (int) (cblue * 1.2);
                } else if (amplitude > 3 && amplitude < 5) {
                    cred = (int) (cred * 1.4);
                    cgreen = (int) (cgreen * 1.4);
                    cblue = (int) (cblue * 1.4);
                } else if (amplitude >= 5) {
                    cred = (int) (cred * 1.5);
                    cgreen = (int) (cgreen * 1.5);
                    cblue = (int) (cblue * 1.5);
                }
            } else {
                if (amplitude < -1 && amplitude > -1.5) {
                    cred = (int) (cred * 0.7);
                    cgreen = (int) (cgreen * 0.7);
                    cblue = (int) (cblue * 0.7);
                } else if (amplitude <= -1.5 && amplitude > -2) {
                    cred = (int) (cred * 0.6);
                    cgreen = (int) (cgreen * 0.6);
                    cblue = (int) (cblue * 0.6);
                } else if (amplitude <= -2 && amplitude > -3) {
                    cred = (int) (cred * 0.5);
                    cgreen = (int) (cgreen * 0.5);
                    cblue = (int) (cblue * 0.5);
                } else if (amplitude <= -3 && amplitude > -5) {
                    cred = (int) (cred * 0.4);
                    cgreen = (int) (cgreen * 0.4);
                    cblue = (int) (cblue * 0.4);
                } else if (amplitude <= -5) {
                    cred = 0;
                    cgreen = 0;
                    cblue = 0;
                }
            }
            // Scaling can push a channel past 255 or below 0, e.g. 220 * 1.2 = 264, so each is
            // clamped before it is stored or sent.
            cred = addcolor(cred, 0);
            cgreen = addcolor(cgreen, 0);
            cblue = addcolor(cblue, 0);
            // Kept for the next call's small-change branch.
            dred = cred;
            dgreen = cgreen;
            dblue = cblue;

        }
    }


    /**
     * Walks every known gatt rather than ControlMACs, and sends only to one that is connected,
     * whose MAC is in ControlMACs, and only while isopenmic is false.
     */
    private void setMusicColor(int color) {
        if (mBluetoothLeService == null) {
            return;
        }
        Iterator<String> iterator = mBluetoothLeService.MyBluetoothGatts.keySet().iterator();
        String mac;
        while (iterator.hasNext()) {
            mac = iterator.next();
            // Rebuilt with alpha forced to 255, whatever alpha the argument carried.
            int c = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));

            if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
                MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
                if (mMyBluetoothGatt != null) {
                    if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED
                            && MainActivity.ControlMACs.containsKey(mac) && !isopenmic) {
                        mMyBluetoothGatt.setMusicColor(c);
                    }

                }
            }
        }
    }

    /**
     * Walks ControlMACs, so only lights chosen for control that have a gatt and are connected are
     * re-sent their command.
     */
    public void reSetCMD() {
        if (mBluetoothLeService == null) {
            return;
        }
        String mac;
        Iterator<String> macs = MainActivity.ControlMACs.keySet().iterator();
        while (macs.hasNext()) {
            mac = macs.next();
            if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
                MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts
                        .get(mac);
                if (mMyBluetoothGatt != null) {
                    // Throughout this class, commands are handed only to connected gatts.
                    if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        mMyBluetoothGatt.reSetCMD();
                    }
                }
            }
        }
    }

    /**
     * Last value passed to openAll.
     */
    public boolean isallopen = true;

    /**
     * Reaches the same lights as setData but walks the gatt map and filters by ControlMACs; unlike
     * setData it needs mBluetoothLeService already set.
     */
    public void openAll(boolean b) {
        Log.e("--", "mac = " + b);
        isallopen = b;
        Log.e("-", "isallopen = " + isallopen);
        String mac;
        Iterator<String> iterator = mBluetoothLeService.MyBluetoothGatts.keySet().iterator();
        while (iterator.hasNext()) {
            mac = iterator.next();
            if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)
                    && MainActivity.ControlMACs.containsKey(mac)) {
                MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
                if (mMyBluetoothGatt != null) {
                    if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        mMyBluetoothGatt.openLight(b);
                    }
                }
            }
        }
    }

    public void openmic(boolean b) {
    }

    /**
     * The same bytes go to every gatt whose MAC is in MainActivity.ControlMACs and that is
     * connected; MACs with no gatt, or in another state, are skipped silently. The other broadcast methods
     * below follow the same pattern.
     */
    public void setData(byte[] data) {
        if (mBluetoothLeService == null) {
            return;
        }
        String mac;
        Iterator<String> iterator = MainActivity.ControlMACs.keySet().iterator();
        while (iterator.hasNext()) {
            mac = iterator.next();
            if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
                MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
                if (mMyBluetoothGatt != null) {
                    if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        mMyBluetoothGatt.setValues(data);
                    }
                }
            }
        }
    }

    /**
     * Targets one MAC whether or not it is in ControlMACs; the write is dropped unless that gatt
     * is connected.
     */
    public void setData(String mac, byte[] data) {
        if (mBluetoothLeService == null) {
            return;
        }
        if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
            MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
            if (mMyBluetoothGatt != null) {
                if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                    mMyBluetoothGatt.setValues(data);
                }
            }
        }
    }

    /**
     * commit writes synchronously; its boolean result is not checked. Requires settings from
     * onCreate.
     */
    public void setBG(int typebg) {
        this.typebg = typebg;
        SharedPreferences.Editor edit = settings.edit();
        edit.putInt("typebg", typebg);
        edit.commit();
    }

    /**
     * The MAC is recorded in unlinkBleDevices even when no gatt exists for it; conn removes it
     * again.
     */
    public void disconn(String mac) {
        mBluetoothLeService.unlinkBleDevices.put(mac, mac);
        if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
            MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
            if (mMyBluetoothGatt != null) {
                mMyBluetoothGatt.stopLEService();
            }
        }
    }

    /**
     * Clears the MAC from unlinkBleDevices before asking the service to connect.
     */
    public void conn(String mac) {
        mBluetoothLeService.unlinkBleDevices.remove(mac);
        mBluetoothLeService.connBLE(mac);
    }

    public void checkpwd(String mac, String pwd) {
        if (mBluetoothLeService == null) {
            return;
        }

        if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
            MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
        }
    }

    /**
     * Returns true only when the values were handed to a connected gatt; false when the service is
     * unset, the MAC is unknown, its gatt is null or not connected.
     */
    public boolean setcardata(String mac, int maxspeed, int startspeed, int stepspeed) {
        if (mBluetoothLeService == null) {
            return false;
        }
        if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
            MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
            if (mMyBluetoothGatt != null) {
                if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                    mMyBluetoothGatt.setcardata(maxspeed, startspeed, stepspeed);
                    return true;
                }
            }
        }
        return false;
    }

    public void resetpwd(String mac, String pwd) {
        if (mBluetoothLeService == null) {
            return;
        }

        if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
            MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
            if (mMyBluetoothGatt != null) {
                int state = mMyBluetoothGatt.mConnectionState;
            }
        }
    }

    /**
     * True when any known gatt is connected, whether or not its MAC is in ControlMACs.
     */
    public boolean ishavedevices() {
        if (mBluetoothLeService == null) {
            return false;
        }
        String mac;
        Iterator<String> iterator = mBluetoothLeService.MyBluetoothGatts.keySet().iterator();
        while (iterator.hasNext()) {
            mac = iterator.next();
            if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
                MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
                if (mMyBluetoothGatt != null) {
                    if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Shares its name with the isopenmic field but answers a different question: whether any
     * connected gatt's device name contains one of two name markers.
     */
    public boolean isopenmic() {
        if (mBluetoothLeService == null) {
            return false;
        }
        String mac;
        Iterator<String> iterator = mBluetoothLeService.MyBluetoothGatts.keySet().iterator();
        while (iterator.hasNext()) {
            mac = iterator.next();
            if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
                MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
                if (mMyBluetoothGatt != null) {
                    if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED
                            && (mMyBluetoothGatt.mLEdevice.getName().contains("Triones^")
                            || mMyBluetoothGatt.mLEdevice.getName().contains("Color+"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Single-device form of openAll; the MAC need not be in ControlMACs.
     */
    public void open(String mac, boolean b) {
        if (mBluetoothLeService == null) {
            return;
        }
        if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
            MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
            if (mMyBluetoothGatt != null) {
                if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                    mMyBluetoothGatt.openLight(b);
                }
            }
        }
    }

    /**
     * Returns 0, which equals BluetoothProfile.STATE_DISCONNECTED, when the service is unset or
     * the MAC has no gatt.
     */
    public int getConnectionState(String mac) {
        if (mBluetoothLeService == null) {
            return 0;
        }
        if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
            MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
            if (mMyBluetoothGatt != null) {
                return mMyBluetoothGatt.mConnectionState;
            }
        }
        return 0;
    }

    /**
     * True only for a connected gatt whose isopen flag is set.
     */
    public boolean isOpen(String mac) {
        if (mBluetoothLeService == null) {
            return false;
        }
        if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
            MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
            if (mMyBluetoothGatt != null) {
                if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED
                        && mMyBluetoothGatt.isopen) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks one connected gatt to read its data; the boolean argument is not consulted.
     */
    public void readCar(boolean b, String mac) {
        if (mBluetoothLeService == null) {
            return;
        }

        if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
            MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
            if (mMyBluetoothGatt != null) {
                if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                    mMyBluetoothGatt.readcar();
                }
            }
        }
    }

    /**
     * Broadcast to controlled, connected lights in the manner of setData.
     */
    public void sendMicMod(boolean iswMic, int type) {
        if (mBluetoothLeService == null) {
            return;
        }
        String mac;
        Iterator<String> iterator = MainActivity.ControlMACs.keySet().iterator();
        Log.e("--", "--iswMic= " + iswMic + " type=" + type);
        while (iterator.hasNext()) {
            mac = iterator.next();

            if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
                MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
                if (mMyBluetoothGatt != null) {
                    if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        mMyBluetoothGatt.sendMicMod(iswMic, type);
                    }
                }
            }
        }
    }

    /**
     * Broadcast to controlled, connected lights in the manner of setData.
     */
    public void setWMPRO(int s) {
        if (mBluetoothLeService == null) {
            return;
        }
        String mac;
        Iterator<String> iterator = MainActivity.ControlMACs.keySet().iterator();
        while (iterator.hasNext()) {
            mac = iterator.next();
            if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
                MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
                if (mMyBluetoothGatt != null) {
                    if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        mMyBluetoothGatt.setwmPro(s);
                    }
                }
            }
        }
    }


    /**
     * Broadcast to controlled, connected lights in the manner of setData.
     */
    public void setnewmod(int mode) {
        Log.e("setnewmod", "setnewmod = " + mode);
        if (mBluetoothLeService == null) {
            return;
        }
        String mac;
        Iterator<String> iterator = MainActivity.ControlMACs.keySet().iterator();
        while (iterator.hasNext()) {
            mac = iterator.next();
            if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
                MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
                if (mMyBluetoothGatt != null) {
                    if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        mMyBluetoothGatt.setnewmod(mode);
                    }
                }
            }
        }
    }

    /**
     * Walks every known gatt, not only ControlMACs, and reports true on the first connected one
     * with isnewmod set.
     */
    public boolean ishaveNewMOD() {
        if (isdebug) {
            return true;
        }

        if (mBluetoothLeService == null) {
            return false;
        }
        String mac;
        Iterator<String> iterator = mBluetoothLeService.MyBluetoothGatts.keySet().iterator();
        while (iterator.hasNext()) {
            mac = iterator.next();
            MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
            if (mMyBluetoothGatt != null) {
                if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED &&
                        mMyBluetoothGatt.isnewmod) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Unlike most broadcasts here, every connected gatt is asked, including ones whose MAC is not
     * in ControlMACs.
     */
    public void readisnewmod() {
        if (mBluetoothLeService == null) {
            return;
        }
        String mac;
        Iterator<String> iterator = mBluetoothLeService.MyBluetoothGatts.keySet().iterator();
        while (iterator.hasNext()) {
            mac = iterator.next();
            MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
            if (mMyBluetoothGatt != null) {
                if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                    mMyBluetoothGatt.readisnewmod();
                }
            }
        }
    }

    /**
     * Broadcast to controlled, connected lights in the manner of setData.
     */
    public void setMTX(int mode) {
        if (mBluetoothLeService == null) {
            return;
        }
        String mac;
        Iterator<String> iterator = MainActivity.ControlMACs.keySet().iterator();
        while (iterator.hasNext()) {
            mac = iterator.next();
            if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
                MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
                if (mMyBluetoothGatt != null) {
                    if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        mMyBluetoothGatt.setMTX(mode);
                    }
                }
            }
        }
    }

    /**
     * Broadcast to controlled, connected lights in the manner of setData.
     */
    public void openXF(boolean b) {
        Log.e("isopen", "isopen=" + b);
        if (mBluetoothLeService == null) {
            return;
        }
        String mac;
        Iterator<String> iterator = MainActivity.ControlMACs.keySet().iterator();
        while (iterator.hasNext()) {
            mac = iterator.next();
            if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
                MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
                if (mMyBluetoothGatt != null) {
                    if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        mMyBluetoothGatt.openXF(b);
                    }
                }
            }
        }
    }

    /**
     * Broadcast to controlled, connected lights in the manner of setData.
     */
    public void openJH(boolean b) {
        Log.e("isopen", "isopen=" + b);
        if (mBluetoothLeService == null) {
            return;
        }
        String mac;

        Iterator<String> iterator = MainActivity.ControlMACs.keySet().iterator();
        while (iterator.hasNext()) {
            mac = iterator.next();
            if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
                MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
                if (mMyBluetoothGatt != null) {
                    if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        mMyBluetoothGatt.openJH(b);
                    }
                }
            }
        }
    }

    /**
     * Broadcast to controlled, connected lights in the manner of setData.
     */
    public void setXF(int type) {
        if (mBluetoothLeService == null) {
            return;
        }
        String mac;
        Iterator<String> iterator = MainActivity.ControlMACs.keySet().iterator();
        while (iterator.hasNext()) {
            mac = iterator.next();
            if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
                MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
                if (mMyBluetoothGatt != null) {
                    if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        mMyBluetoothGatt.setXF(type);
                    }
                }
            }
        }
    }

    /**
     * Broadcast to controlled, connected lights in the manner of setData.
     */
    public void setJH(int type) {
        if (mBluetoothLeService == null) {
            return;
        }
        String mac;

        Iterator<String> iterator = MainActivity.ControlMACs.keySet().iterator();
        while (iterator.hasNext()) {
            mac = iterator.next();
            if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
                MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
                if (mMyBluetoothGatt != null) {
                    if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        mMyBluetoothGatt.setJH(type);
                    }
                }
            }
        }
    }

    /**
     * Broadcast to controlled, connected lights in the manner of setData.
     */
    public void setXFtime(int time) {
        if (mBluetoothLeService == null) {
            return;
        }
        String mac;
        Iterator<String> iterator = MainActivity.ControlMACs.keySet().iterator();
        while (iterator.hasNext()) {
            mac = iterator.next();
            if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
                MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
                if (mMyBluetoothGatt != null) {
                    if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        mMyBluetoothGatt.setXFtime(time);
                    }
                }
            }
        }
    }

    /**
     * Broadcast to controlled, connected lights in the manner of setData.
     */
    public void resetXF() {
        Log.e("resetXF", "resetXF");
        if (mBluetoothLeService == null) {
            return;
        }
        String mac;
        Iterator<String> iterator = MainActivity.ControlMACs.keySet().iterator();
        while (iterator.hasNext()) {
            mac = iterator.next();
            if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
                MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
                if (mMyBluetoothGatt != null) {
                    if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        mMyBluetoothGatt.resetXF();
                    }
                }
            }
        }
    }

    /**
     * Returns timeID of the first controlled, connected gatt the ControlMACs iteration reaches, or
     * -1 when there is none or the service is unset.
     */
    public int getTime() {
        Log.e("getTime", "getTime");
        if (mBluetoothLeService == null) {
            return -1;
        }
        String mac;
        Iterator<String> iterator = MainActivity.ControlMACs.keySet().iterator();
        while (iterator.hasNext()) {
            mac = iterator.next();
            if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
                MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
                if (mMyBluetoothGatt != null) {
                    if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        return mMyBluetoothGatt.timeID;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Same lookup as getTime, returning xfType or -1.
     */
    public int getXFType() {
        if (mBluetoothLeService == null) {
            return -1;
        }
        String mac;
        Iterator<String> iterator = MainActivity.ControlMACs.keySet().iterator();
        while (iterator.hasNext()) {
            mac = iterator.next();
            if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
                MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
                if (mMyBluetoothGatt != null) {
                    if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        return mMyBluetoothGatt.xfType;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Same lookup as getTime, returning jhType or -1.
     */
    public int getJHType() {
        if (mBluetoothLeService == null) {
            return -1;
        }
        String mac;
        Iterator<String> iterator = MainActivity.ControlMACs.keySet().iterator();
        while (iterator.hasNext()) {
            mac = iterator.next();
            if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
                MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
                if (mMyBluetoothGatt != null) {
                    if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        return mMyBluetoothGatt.jhType;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Same lookup as getTime, returning isopenXF or false.
     */
    public boolean getxf() {
        if (mBluetoothLeService == null) {
            return false;
        }
        String mac;
        Iterator<String> iterator = MainActivity.ControlMACs.keySet().iterator();
        while (iterator.hasNext()) {
            mac = iterator.next();
            if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
                MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
                if (mMyBluetoothGatt != null) {
                    if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        return mMyBluetoothGatt.isopenXF;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same lookup as getTime, returning isopenJH or false.
     */
    public boolean getjh() {
        if (mBluetoothLeService == null) {
            return false;
        }
        String mac;
        Iterator<String> iterator = MainActivity.ControlMACs.keySet().iterator();
        while (iterator.hasNext()) {
            mac = iterator.next();
            if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
                MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
                if (mMyBluetoothGatt != null) {
                    if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        return mMyBluetoothGatt.isopenJH;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Asks every controlled, connected gatt to read its time; getTime then reports the first one's
     * timeID.
     */
    public void readTime() {
        Log.e("getTime", "getTime");
        if (mBluetoothLeService == null) {
            return;
        }
        String mac;
        Iterator<String> iterator = MainActivity.ControlMACs.keySet().iterator();
        while (iterator.hasNext()) {
            mac = iterator.next();
            if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
                MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
                if (mMyBluetoothGatt != null) {
                    if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        mMyBluetoothGatt.readTime();
                    }
                }
            }
        }
    }

    /**
     * Same lookup as getTime but returns 100 when no controlled light is connected, and it needs
     * mBluetoothLeService already set.
     */
    public int getXSRJ() {
        String mac;
        Iterator<String> iterator = MainActivity.ControlMACs.keySet().iterator();
        while (iterator.hasNext()) {
            mac = iterator.next();
            if (mBluetoothLeService.MyBluetoothGatts.containsKey(mac)) {
                MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mac);
                if (mMyBluetoothGatt != null) {
                    if (mMyBluetoothGatt.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        return mMyBluetoothGatt.XSRJ;
                    }
                }
            }
        }
        return 100;
    }
}
