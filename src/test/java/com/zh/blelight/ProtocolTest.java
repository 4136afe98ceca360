/*
 * Checks the 8-byte frames the app writes for each command (7E, command, five argument bytes, EF)
 * and how it reads the answers that ShadowLight notifies. Tests shape those answers by setting
 * fields on ShadowLight.Light before a query. Removing CAR from MainActivity.ControlMACs shows
 * that broadcast commands reach only the lights in that map. recorder() stands in for the app's
 * handlers and collects each msg.what they are sent, in order.
 */
package com.zh.blelight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zh.blelight.stub.Host;
import com.zh.blelight.stub.ShadowLight;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ProtocolTest extends LightTestBase {
    /**
     * A MAC this class never brings into range, used for the unknown-light cases.
     */
    private static final String NONE = "AA:BB:CC:00:00:09";

    @Test
    public void commandsGoOnlyToControlledLights() {
        // Once CAR is removed from ControlMACs, every broadcast call below must reach DREAM only.
        MainActivity.ControlMACs.remove(CAR);
        app.openAll(true);
        app.setnewmod(3);
        app.setMTX(1);
        app.setWMPRO(2);
        app.sendMicMod(true, 2);
        app.openXF(true);
        app.openJH(false);
        app.setXF(4);
        app.setJH(5);
        app.setXFtime(6);
        app.resetXF();
        app.setData(new byte[] {0x7E, 0x05, 7, 8, 9, 0, 0, (byte) 0xEF});
        // One frame per call, in call order. For example, sendMicMod(true, 2) gives 08 01 02 and
        // setXFtime(6) gives 10 06, while setData passes its bytes through unchanged.
        assertEquals(Arrays.asList("7E 01 01 00 00 00 00 EF", "7E 09 03 00 00 00 00 EF",
                "7E 0A 01 00 00 00 00 EF", "7E 0B 02 00 00 00 00 EF", "7E 08 01 02 00 00 00 EF",
                "7E 0C 01 00 00 00 00 EF", "7E 0D 00 00 00 00 00 EF", "7E 0E 04 00 00 00 00 EF",
                "7E 0F 05 00 00 00 00 EF", "7E 10 06 00 00 00 00 EF", "7E 11 00 00 00 00 00 EF",
                "7E 05 07 08 09 00 00 EF"), frames(DREAM));
        assertEquals(Collections.emptyList(), frames(CAR));
    }

    @Test
    public void readTimeBringsTheFragranceState() {
        MainActivity.ControlMACs.remove(CAR);
        ShadowLight.Light light = ShadowLight.of(DREAM);
        light.timeIndex = 3;
        light.xfType = 2;
        light.jhType = 1;
        light.xfOn = true;
        light.xfLevel = 42;
        List<Integer> xf = new ArrayList<Integer>();
        app.xfHandler = recorder(xf);
        // Before any 22 answer has been read, the time is -1.
        assertEquals(-1, app.getTime());
        app.readTime();
        idle();
        // DREAM answers 22 with 03 02 01 01 2A: time 3, types 2 and 1, flags 1 (bit 0 for
        // fragrance, bit 1 for the second switch), and level 42. The getters below read back those
        // fields.
        assertEquals(Arrays.asList("7E 22 00 00 00 00 00 EF"), frames(DREAM));
        assertEquals(Collections.emptyList(), frames(CAR));
        assertEquals(3, app.getTime());
        assertEquals(2, app.getXFType());
        assertEquals(1, app.getJHType());
        assertTrue(app.getxf());
        assertFalse(app.getjh());
        assertEquals(42, app.getXSRJ());
        // Reading the answer posts what codes 0, 1, 2 and 3 to xfHandler, in that order.
        assertEquals(Arrays.asList(0, 1, 2, 3), xf);
        // With the flags now at 2, the two switch getters must swap.
        light.xfOn = false;
        light.jhOn = true;
        app.readTime();
        idle();
        assertFalse(app.getxf());
        assertTrue(app.getjh());
    }

    @Test
    public void newModeAnswerAndMalformedAnswers() {
        List<Integer> adjust = new ArrayList<Integer>();
        List<Integer> mod = new ArrayList<Integer>();
        app.AdjustHandler = recorder(adjust);
        app.ModHandler = recorder(mod);
        ShadowLight.Light light = ShadowLight.of(DREAM);
        // These six notifications are 7 or 9 bytes long, start with 7F, or end with EE, and none
        // may change any state or post to AdjustHandler.
        light.notify(new byte[] {0x7E, 0x21, 1, 0, 0, 0, (byte) 0xEF});
        light.notify(new byte[] {0x7E, 0x21, 1, 0, 0, 0, 0, 0, (byte) 0xEF});
        light.notify(new byte[] {0x7F, 0x21, 1, 0, 0, 0, 0, (byte) 0xEF});
        light.notify(new byte[] {0x7E, 0x21, 1, 0, 0, 0, 0, (byte) 0xEE});
        light.notify(new byte[] {0x7E, 0x20, 1, 0, 0, 0, 0, (byte) 0xEE});
        light.notify(new byte[] {0x7E, 0x22, 3, 0, 0, 0, 0, (byte) 0xEE});
        idle();
        assertFalse(app.ishaveNewMOD());
        assertFalse(app.isOpen(DREAM));
        assertEquals(-1, app.getTime());
        assertEquals(Collections.emptyList(), adjust);
        light.newModes = true;
        app.readisnewmod();
        idle();
        // readisnewmod queries both lights, and each answers 21 01. That is why AdjustHandler gets
        // 5 and ModHandler gets 0 once per light.
        assertEquals(Arrays.asList("7E 21 00 00 00 00 00 EF"), frames(DREAM));
        assertEquals(Arrays.asList("7E 21 00 00 00 00 00 EF"), frames(CAR));
        assertTrue(app.ishaveNewMOD());
        assertEquals(Arrays.asList(5, 5), adjust);
        assertEquals(Arrays.asList(0, 0), mod);
    }

    @Test
    public void reSetCMDResendsTheLastCommandOnly() {
        // With nothing sent yet, reSetCMD writes nothing.
        app.reSetCMD();
        assertEquals(Collections.emptyList(), frames(DREAM));
        app.openAll(false);
        app.readTime();
        app.readCar(true, DREAM);
        app.setData(new byte[] {0x7E, 0x03, 1, 2, 3, 0, 0, (byte) 0xEF});
        idle();
        clearFrames();
        app.reSetCMD();
        // Only the power frame from openAll(false) is repeated, and to both lights; the later
        // query, car read and setData frames are not.
        assertEquals(Arrays.asList("7E 01 00 00 00 00 00 EF"), frames(DREAM));
        assertEquals(Arrays.asList("7E 01 00 00 00 00 00 EF"), frames(CAR));
    }

    @Test
    public void carData() {
        assertTrue(app.setcardata(CAR, 120, 20, 5));
        assertFalse(app.setcardata(NONE, 120, 20, 5));
        app.readCar(true, CAR);
        // Between them, the two calls write 120, 20, 5 as 78 14 05 and then the 13 query, to CAR
        // alone.
        assertEquals(Arrays.asList("7E 12 78 14 05 00 00 EF", "7E 13 00 00 00 00 00 EF"), frames(CAR));
        assertEquals(Collections.emptyList(), frames(DREAM));
    }

    @Test
    public void perLightCalls() {
        app.setData(CAR, new byte[] {0x7E, 0x06, 50, 0, 0, 0, 0, (byte) 0xEF});
        app.open(DREAM, false);
        // 50 in setData's bytes shows as 32 in hex.
        assertEquals(Arrays.asList("7E 06 32 00 00 00 00 EF"), frames(CAR));
        assertEquals(Arrays.asList("7E 01 00 00 00 00 00 EF"), frames(DREAM));
        assertFalse(app.isOpen(DREAM));
        // isOpen turns true only after DREAM answers 20 with first argument 1. open(DREAM, false)
        // alone leaves it false.
        ShadowLight.of(DREAM).notify(new byte[] {0x7E, 0x20, 1, 100, 0, 0, 0, (byte) 0xEF});
        idle();
        assertTrue(app.isOpen(DREAM));
        assertFalse(app.isOpen(CAR));
        // 2 and 0 are the values of BluetoothProfile's STATE_CONNECTED and STATE_DISCONNECTED.
        assertEquals(2, app.getConnectionState(DREAM));
        assertEquals(0, app.getConnectionState(NONE));
    }

    @Test
    public void haveDevicesAndMicLights() {
        assertTrue(app.ishavedevices());
        assertFalse(app.isopenmic());
        app.disconn(DREAM);
        app.disconn(CAR);
        idle();
        assertFalse(app.ishavedevices());
        // After both lights have disconnected, a newly found light named "Triones^1" must make
        // both ishavedevices and isopenmic true.
        Host.light("AA:BB:CC:00:00:03", "Triones^1");
        assertTrue(app.ishavedevices());
        assertTrue(app.isopenmic());
    }

    /**
     * Runs on the main looper, so its messages are only recorded after idle(). It returns true so
     * no other handling follows.
     */
    private static Handler recorder(final List<Integer> got) {
        return new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                got.add(msg.what);
                return true;
            }
        });
    }
}
