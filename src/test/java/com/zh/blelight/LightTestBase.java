/*
 * Base for the screen tests. Each test starts MainActivity through Host with two stubbed lights,
 * DREAM and CAR, both connected and controlled, and reads back the frames each light's ShadowLight
 * stub recorded. Frames build up per light until clearFrames empties them, so tests clear after
 * any start-up traffic.
 */
package com.zh.blelight;

import com.zh.blelight.stub.Host;
import com.zh.blelight.stub.ShadowLight;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The app started as a user would, with a "Dream" light and another one connected and controlled. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLight.class)
public abstract class LightTestBase {
    protected static final String DREAM = Host.DREAM_MAC;
    protected static final String CAR = Host.CAR_MAC;

    protected MyApplication app;
    protected MainActivity main;

    @Before
    public void startWithTwoLights() {
        // The stub and the control list are static and would carry over between tests, so both are
        // emptied first.
        ShadowLight.reset();
        MainActivity.ControlMACs.clear();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        main = Host.start().get();
        Host.light(DREAM, "Dream Car");
        Host.light(CAR, "Car Light");
        // Drops the frames sent while the lights connected.
        clearFrames();
    }

    /** The frames a light got since the last clearFrames, as hex ("7E 02 FF 00 00 00 64 EF"). */
    protected static List<String> frames(String mac) {
        List<String> list = new ArrayList<String>();
        for (byte[] f : ShadowLight.of(mac).frames()) {
            list.add(ShadowLight.hex(f));
        }
        return list;
    }

    protected static String last(String mac) {
        List<String> list = frames(mac);
        // null when the light got no frames.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    protected static void clearFrames() {
        for (ShadowLight.Light light : ShadowLight.lights().values()) {
            light.frames().clear();
        }
    }

    protected static void idle() {
        Host.idle();
    }
}
