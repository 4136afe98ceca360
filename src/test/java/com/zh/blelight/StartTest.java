/*
 * Checks how MainActivity and BluetoothLeService connect to the lights that a scan finds, and how
 * the device list drives them. The tests expect DREAM and CAR connected and ticked in ControlMACs
 * once the test starts. Host.light brings further lights into every running scan. row() and tap()
 * act on the list rows as a user would.
 */
package com.zh.blelight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qc.xq.R;
import com.zh.blelight.stub.Host;
import com.zh.blelight.stub.ShadowLight;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class StartTest extends LightTestBase {
    private static final String THIRD = "AA:BB:CC:00:00:03";

    @Test
    public void startConnectsAndTicksTheLightsItFinds() {
        // Reads the state straight from the service's GATT map; 2 is the same connected value that
        // getConnectionState returns.
        assertEquals(2, app.mBluetoothLeService.MyBluetoothGatts.get(DREAM).mConnectionState);
        assertEquals(2, app.getConnectionState(CAR));
        assertTrue(MainActivity.ControlMACs.containsKey(DREAM));
        assertEquals("Car Light", MainActivity.ControlMACs.get(CAR).deviceName);
        assertEquals(2, main.lv_devices.getAdapter().getCount());
    }

    @Test
    public void aLightInUnlinkIsNotConnectedWhenFound() {
        // Putting a MAC into unlinkBleDevices before its advertisement keeps the light unconnected
        // and out of ControlMACs.
        app.mBluetoothLeService.unlinkBleDevices.put(THIRD, THIRD);
        Host.light(THIRD, "Third Light");
        assertEquals(0, app.getConnectionState(THIRD));
        assertFalse(ShadowLight.of(THIRD).isConnected());
        assertFalse(MainActivity.ControlMACs.containsKey(THIRD));
    }

    @Test
    public void untickAndTapARowToDisconnectAndConnect() {
        // Clicking the box removes the light from ControlMACs but keeps it connected; the tap
        // below is what disconnects it.
        row(CAR).findViewById(R.id.cb_control).performClick();
        idle();
        assertFalse(MainActivity.ControlMACs.containsKey(CAR));
        assertTrue(MainActivity.ControlMACs.containsKey(DREAM));
        tap(CAR);
        assertEquals(0, app.getConnectionState(CAR));
        // While CAR is in unlinkBleDevices, a fresh advertisement must not reconnect it. The
        // second tap reconnects it and takes it out of that map.
        Host.light(CAR, "Car Light");
        assertEquals(0, app.getConnectionState(CAR));
        assertFalse(ShadowLight.of(CAR).isConnected());
        assertTrue(app.mBluetoothLeService.unlinkBleDevices.containsKey(CAR));
        tap(CAR);
        assertEquals(2, app.getConnectionState(CAR));
        assertFalse(app.mBluetoothLeService.unlinkBleDevices.containsKey(CAR));
    }

    @Test
    public void aLightThatDropsByItselfIsConnectedAgain() {
        // A drop the app did not ask for must end with CAR connected again and queried once with
        // 20.
        ShadowLight.of(CAR).linkLost();
        idle();
        assertEquals(2, app.getConnectionState(CAR));
        assertEquals(Arrays.asList("7E 20 00 00 00 00 00 EF"), frames(CAR));
    }

    @Test
    public void powerSwitchReachesOnlyTickedLights() {
        Host.light(THIRD, "Third Light");
        // After this click, THIRD must get nothing from the power switch, while both start lights
        // get the 01 frame.
        row(THIRD).findViewById(R.id.cb_control).performClick();
        clearFrames();
        main.sw_open.performClick();
        idle();
        assertEquals(Arrays.asList("7E 01 00 00 00 00 00 EF"), frames(DREAM));
        assertEquals(Arrays.asList("7E 01 00 00 00 00 00 EF"), frames(CAR));
        assertEquals(Collections.emptyList(), frames(THIRD));
    }

    private View row(String mac) {
        View root = main.getWindow().getDecorView();
        // The window must be measured and laid out, because the ListView creates its row views
        // only during layout; only rows that fit in 480×800 can be found.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        ListView list = main.lv_devices;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (mac.equals(((TextView) row.findViewById(R.id.tv_mac)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + mac);
    }

    private void tap(String mac) {
        View row = row(mac);
        // Uses the row's position as its id as well.
        int position = main.lv_devices.getPositionForView(row);
        main.lv_devices.performItemClick(row, position, position);
        idle();
    }
}
