/*
 * Checks the two fragrance screens, XFActivity2 and XFActivity, against the lights in ShadowLight.
 * Light fields set before launch shape the 22 answer the screen shows, and each control is
 * expected to write one frame to every controlled light. both() from ModActivityTest checks the
 * frames held for both lights. after() moves the main looper's clock forward so that delayed
 * tasks, such as the end of the loading animation, run.
 */
package com.zh.blelight;

import static com.zh.blelight.ModActivityTest.both;
import static com.zh.blelight.ModActivityTest.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;

import com.qc.xq.R;
import com.zh.blelight.stub.ShadowLight;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class XFActivityTest extends LightTestBase {

    private static void after(int ms) {
        // Runs every main-looper task that falls due within the next ms milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void fragranceScreenShowsTheLightAndSendsItsFrames() {
        // Both lights carry the same state, so the screen shows the same answer whichever light it
        // reads.
        for (String mac : new String[] {DREAM, CAR}) {
            ShadowLight.Light l = ShadowLight.of(mac);
            l.timeIndex = 3;
            l.xfType = 1;
            l.jhType = 2;
            l.xfOn = true;
            l.jhOn = false;
            l.xfLevel = 55;
        }
        XFActivity2 a = Robolectric.buildActivity(XFActivity2.class).setup().get();
        idle();
        Resources r = a.getResources();
        // The answer's time 3 picks entry 3 of R.array.xf_mod, and its level 55 ends the level
        // text.
        assertEquals(r.getStringArray(R.array.xf_mod)[3], a.tx_mod_t.getText().toString());
        assertTrue(a.tv_xs.getText().toString().endsWith("55%"));
        assertEquals(r.getString(R.string.xf_on), a.tx_xf_on.getText().toString());
        assertEquals(r.getString(R.string.jh_off), a.tx_jh_on.getText().toString());
        after(10);
        assertTrue(a.iv.getDrawable() instanceof AnimationDrawable);
        // 10 ms after launch, the image must be the R.drawable.loading animation.
        assertEquals(R.drawable.loading, shadowOf(a.iv.getDrawable()).getCreatedFromResId());
        clearFrames();
        // Here the light's time index is 3, and the same drag of 60 that gives 01 on XFActivity
        // ends on 04. tv_xf2 sends type 01, tv_jh3 type 02, and the on text sends 0C 00 and
        // changes to xf_off.
        a.rel_0909.performClick();
        drag(a.xfWheelView, 60);
        a.rel_xf_qd.performClick();
        a.tv_xf2.performClick();
        a.rel_jh_qd.performClick();
        a.tv_jh3.performClick();
        a.tx_xf_on.performClick();
        assertEquals(r.getString(R.string.xf_off), a.tx_xf_on.getText().toString());
        // Cancelling the reset dialog closes it without a frame; confirming it on the second try
        // sends 11.
        a.tv_res.performClick();
        a.resetDialog.findViewById(R.id.tv_c).performClick();
        assertFalse(a.resetDialog.isShowing());
        a.tv_res.performClick();
        a.resetDialog.findViewById(R.id.tv_ok).performClick();
        app.readTime();
        idle();
        both("7E 10 04 00 00 00 00 EF", "7E 0E 01 00 00 00 00 EF", "7E 0F 02 00 00 00 00 EF",
                "7E 0C 00 00 00 00 00 EF", "7E 11 00 00 00 00 00 EF", "7E 22 00 00 00 00 00 EF");
        // ShadowLight sets the level to 100 on 11, so the 22 answer read after the reset ends the
        // text with 100%.
        assertTrue(a.tv_xs.getText().toString().endsWith("100%"));
        // After 1 s, the loading image is gone and img_2 is shown.
        after(1000);
        assertEquals(View.VISIBLE, a.img_2.getVisibility());
        assertEquals(View.GONE, a.iv.getVisibility());
    }

    @Test
    public void leavingBeforeTheLoadingAnimationEndsStopsItsPollingAndLetsGoOfTheScreen() {
        ActivityController<XFActivity2> c = Robolectric.buildActivity(XFActivity2.class).setup();
        XFActivity2 a = c.get();
        after(50);
        // as on a device, the animation stops as its view leaves the window
        a.mAnimationDrawable.setVisible(false, false);
        // After destroy and a further second, no task may be left on the main looper, and the
        // screen's handler must no longer be held in app.xfHandler.
        c.pause().stop().destroy();
        after(1000);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        assertEquals(null, app.xfHandler);
    }

    @Test
    public void withoutAControlledLightTheScreenAsksForATimeAndSendsNothing() {
        // With no controlled light, the screen shows the selectTime prompt and 100%, and choosing
        // a type sends nothing to either light.
        MainActivity.ControlMACs.clear();
        XFActivity2 a = Robolectric.buildActivity(XFActivity2.class).setup().get();
        idle();
        assertEquals(a.getString(R.string.selectTime), a.tx_mod_t.getText().toString());
        assertTrue(a.tv_xs.getText().toString().endsWith("100%"));
        a.tv_xf2.performClick();
        idle();
        both();
    }

    @Test
    public void firstFragranceScreenSendsItsFrames() {
        XFActivity a = Robolectric.buildActivity(XFActivity.class).setup().get();
        idle();
        clearFrames();
        a.tx_mod_t.performClick();
        // Each control here writes the same commands as on XFActivity2, except that the second
        // switch is turned off (0D 00) and the time comes out as 01.
        drag(a.xfWheelView, 60);
        a.img_xf2.performClick();
        a.img_jh3.performClick();
        a.tx_jh_on.performClick();
        a.img_reset.performClick();
        a.resetDialog.findViewById(R.id.tv_ok).performClick();
        idle();
        both("7E 10 01 00 00 00 00 EF", "7E 0E 01 00 00 00 00 EF", "7E 0F 02 00 00 00 00 EF",
                "7E 0D 00 00 00 00 00 EF", "7E 11 00 00 00 00 00 EF");
    }
}
