// Stand-in for the light device, not a rebuilt device: a Robolectric shadow of BluetoothGatt that
// offers the light's GATT service, keeps every frame written to it and the state those frames set,
// and answers the queries 20, 21, 22 of shared/protocol.md from that state. Callbacks are posted on
// the main looper. Register it with @Config(shadows = ShadowLight.class).
package com.zh.blelight.stub;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Implements(BluetoothGatt.class)
public class ShadowLight extends ShadowBluetoothGatt {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final Map<String, Light> LIGHTS = new LinkedHashMap<String, Light>();

    /** One light by MAC: its state and every frame written to it, across connections. */
    public static class Light {
        public final String mac;
        private final List<byte[]> frames = new ArrayList<byte[]>();
        private ShadowLight gatt; // the current connection
        public boolean newModes; // answer to 21; set by a test
        public boolean on, mic, xfOn, jhOn;
        public int r, g, b, white, br = 100, mode, speed, micType, newMode, mtx, wmPro;
        public int timeIndex, xfType, jhType, xfLevel = 80, carMax, carStart, carStep;

        Light(String mac) {
            this.mac = mac;
        }

        /** Every frame written, in order (copies). */
        public List<byte[]> frames() {
            return frames;
        }

        public boolean isConnected() {
            return gatt != null && gatt.isConnected();
        }

        /** Sends a raw notification on fff2 (any bytes). */
        public void notify(byte[] frame) {
            if (gatt != null) {
                gatt.deliver(frame.clone());
            }
        }

        /** The link drops without the phone asking. */
        public void linkLost() {
            final ShadowLight g = gatt;
            if (g != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        g.notifyDisconnection(mac);
                    }
                });
            }
        }

        void receive(byte[] f) {
            frames.add(f);
            if (f.length != 8 || (f[0] & 0xFF) != 0x7E || (f[7] & 0xFF) != 0xEF) {
                return;
            }
            int a1 = f[2] & 0xFF, a2 = f[3] & 0xFF, a3 = f[4] & 0xFF, a4 = f[5] & 0xFF, a5 = f[6] & 0xFF;
            switch (f[1] & 0xFF) {
                case 0x01: on = a1 == 1; break;
                case 0x02: r = a1; g = a2; b = a3; white = a4; br = a5; break;
                case 0x03: r = a1; g = a2; b = a3; break;
                case 0x04: br = a1; break;
                case 0x05: mode = a1; speed = a2; br = a3; break;
                case 0x06: br = a1; break;
                case 0x07: speed = a1; break;
                case 0x08: mic = a1 == 1; micType = a2; break;
                case 0x09: newMode = a1; break;
                case 0x0A: mtx = a1; break;
                case 0x0B: wmPro = a1; break;
                case 0x0C: xfOn = a1 == 1; break;
                case 0x0D: jhOn = a1 == 1; break;
                case 0x0E: xfType = a1; break;
                case 0x0F: jhType = a1; break;
                case 0x10: timeIndex = a1; break;
                case 0x11: xfLevel = 100; break;
                case 0x12: carMax = a1; carStart = a2; carStep = a3; break;
                case 0x20: notify(frame(0x20, on ? 1 : 0, br, mode, speed, 0)); break;
                case 0x21: notify(frame(0x21, newModes ? 1 : 0, 0, 0, 0, 0)); break;
                case 0x22: notify(frame(0x22, timeIndex, xfType, jhType, (xfOn ? 1 : 0) | (jhOn ? 2 : 0), xfLevel)); break;
                default: break;
            }
        }
    }

    /** The light with this MAC (made on first use, so a test can set it up before the scan). */
    public static synchronized Light of(String mac) {
        Light light = LIGHTS.get(mac);
        if (light == null) {
            light = new Light(mac);
            LIGHTS.put(mac, light);
        }
        return light;
    }

    public static synchronized Map<String, Light> lights() {
        return LIGHTS;
    }

    @Resetter
    public static synchronized void reset() {
        LIGHTS.clear();
    }

    public static String hex(byte[] f) {
        StringBuilder sb = new StringBuilder();
        for (byte x : f) {
            sb.append(String.format("%02X ", x & 0xFF));
        }
        return sb.toString().trim();
    }

    static byte[] frame(int cmd, int a1, int a2, int a3, int a4, int a5) {
        return new byte[] {0x7E, (byte) cmd, (byte) a1, (byte) a2, (byte) a3, (byte) a4, (byte) a5, (byte) 0xEF};
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    @RealObject private BluetoothGatt realGatt;
    private BluetoothGattService service;
    private BluetoothGattCharacteristic notifyChar;
    private boolean notifying;

    private Light light() {
        return of(realGatt.getDevice().getAddress());
    }

    // connectGatt hands the callback here: the light accepts the connection
    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        if (callback != null) {
            connect();
        }
    }

    @Implementation
    @Override
    protected boolean connect() {
        if (getGattCallback() == null) {
            return false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (!isClosed() && !isConnected()) {
                    light().gatt = ShadowLight.this;
                    ShadowLight.super.connect();
                }
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        post(new Runnable() {
            @Override
            public void run() {
                // a closed client hears nothing, as on a phone
                if (!isClosed()) {
                    ShadowLight.super.disconnect();
                }
            }
        });
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        if (light().gatt == this) {
            light().gatt = null;
        }
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (service == null) {
            service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            notifyChar = new BluetoothGattCharacteristic(NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notifyChar.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notifyChar);
            addDiscoverableService(service);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (isConnected()) {
                    ShadowLight.super.discoverServices();
                }
            }
        });
        return isConnected();
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
        // Unlike BluetoothGatt, whose call registers whatever characteristic it is given, this
        // returns false for any characteristic other than the fff2 one built in discoverServices,
        // and for null.
        if (c == null || c != notifyChar) {
            return false;
        }
        notifying = enable;
        return true;
    }

    // Both writeCharacteristic overloads end here
    @Override
    public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic c) {
        if (!isConnected() || !WRITE.equals(c.getUuid())) {
            return false;
        }
        final byte[] f = c.getValue() == null ? new byte[0] : c.getValue().clone();
        boolean ok = super.writeIncomingCharacteristic(c);
        if (ok) {
            light().receive(f);
        }
        return ok;
    }

    // Notification on fff2, when the phone enabled it (flag and 0x2902 descriptor)
    void deliver(final byte[] f) {
        post(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCallback cb = getGattCallback();
                if (cb == null || !isConnected() || !notifying
                        || !Arrays.equals(notifyChar.getDescriptor(CCC).getValue(),
                                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    return;
                }
                notifyChar.setValue(f);
                if (Build.VERSION.SDK_INT >= 33) {
                    cb.onCharacteristicChanged(realGatt, notifyChar, f.clone());
                } else {
                    cb.onCharacteristicChanged(realGatt, notifyChar);
                }
            }
        });
    }
}
