/*
 * Checks ModActivity against the two stubbed lights. It covers the frames sent by a wheel drag,
 * speed and brightness releases and the new-mode button. It checks that the custom tab's
 * 256-pattern wheel sends nothing and opens ModSetActivity, and that lights missing from
 * ControlMACs get no frames. Each test opens the screen with music hop off and frames cleared, so
 * only its own actions appear.
 */
package com.zh.blelight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qc.xq.R;
import com.zh.widget.views.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class ModActivityTest extends LightTestBase {

    static void drag(WheelView w, float to) {
        // The finger goes down at y 100, then moves and lifts at to; a smaller to means an upward
        // drag, towards later items.
        w.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
        w.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, to, 0));
        w.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, to, 0));
        idle();
    }

    static void both(String... sent) {
        assertEquals(Arrays.asList(sent), frames(DREAM));
        assertEquals(Arrays.asList(sent), frames(CAR));
    }

    private static void lift(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
    }

    private ModActivity open() {
        // music hop off: no reSetCMD follows the mode frames
        app.setMusicHop(false);
        ModActivity a = Robolectric.buildActivity(ModActivity.class).setup().get();
        idle();
        clearFrames();
        return a;
    }

    private static String label(ModActivity a) {
        // Label of the wheel's second row.
        return ((TextView) a.mWheelView.getChildAt(1).findViewById(R.id.tx_lable)).getText().toString();
    }

    @Test
    public void standardModeSpeedBrightnessAndNewModeGoToBothLights() {
        ModActivity a = open();
        a.seekbar_speed.setProgress(30);
        // 40 px up moves to the next mode, and its frame carries the speed 30 as 1E.
        drag(a.mWheelView, 60);
        // Speed progress 9 and brightness 49 go out as 0A and 32, one more than the bar.
        lift(a.seekbar_speed, 9);
        lift(a.seekbar_b, 49);
        a.rel_newmod3.performClick();
        idle();
        both("7E 05 01 1E 64 00 00 EF", "7E 07 0A 00 00 00 00 EF", "7E 06 32 00 00 00 00 EF",
                "7E 09 02 00 00 00 00 EF");
    }

    @Test
    public void customTabHolds256PatternsSendsNoModeAndOpensDiy() {
        ModActivity a = open();
        a.tv_mod2.performClick();
        assertEquals(View.VISIBLE, a.img_diy.getVisibility());
        assertTrue(label(a).endsWith("001"));
        // 40 px down from the first pattern wraps round to pattern 256.
        drag(a.mWheelView, 140);
        assertTrue(label(a).endsWith("256"));
        a.tv_mod2.performClick();
        // Tapping the current tab again keeps the wheel on the last pattern, index 255.
        assertEquals(255, a.mWheelView.getCurrentItem());
        lift(a.seekbar_speed, 9);
        // A speed release on the custom tab sends nothing.
        both();
        a.img_diy.performClick();
        assertEquals(ModSetActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.tv_mod1.performClick();
        assertEquals(View.GONE, a.img_diy.getVisibility());
        assertEquals(a.getResources().getStringArray(R.array.mods)[0], label(a));
    }

    @Test
    public void onlyControlledLightsGetModeFrames() {
        ModActivity a = open();
        // Only DREAM stays controlled.
        MainActivity.ControlMACs.remove(CAR);
        lift(a.seekbar_b, 19);
        assertEquals(Arrays.asList("7E 06 14 00 00 00 00 EF"), frames(DREAM));
        assertTrue(frames(CAR).isEmpty());
    }
}
