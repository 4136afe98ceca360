/*
 * Drives AdjustActivity under Robolectric with the two stubbed lights from LightTestBase. It
 * checks, frame by frame in hex, what each light receives for wheel touches, brightness releases,
 * colour slots, the RGB editor, the mic and new-mode controls, picked pictures, handler messages
 * and the back key. start builds and shows the screen, runs pending work and clears the frames its
 * start-up sent, so each assertion sees only what the test caused. Delayed sends are reached by
 * advancing the main looper clock with later. both asserts the same frames on both lights, then
 * clears them for the next step.
 */
package com.zh.blelight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.qc.xq.R;
import com.zh.blelight.stub.ShadowLight;
import com.zh.ui.MyDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AdjustActivityTest extends LightTestBase {
    /**
     * Expected value for a light that got no frames.
     */
    private static final List<String> NONE = Collections.emptyList();

    /**
     * Kept so a test can pause, resume or destroy the screen and start it again.
     */
    private ActivityController<AdjustActivity> controller;

    private AdjustActivity start() {
        controller = Robolectric.buildActivity(AdjustActivity.class).setup();
        idle();
        clearFrames();
        return controller.get();
    }

    private static void later(long ms) {
        // Advances the paused main looper's clock, running every task posted with a delay of up to
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time, event time and meta state are 0; only the action and the point matter to the
        // views.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    // A touch at angle 180 of the ring picks 0xFF00FFFF
    private static void wheel(AdjustActivity a, int action) {
        touch(a.mColorWheelView, action, a.mColorWheelView.getWidth() / 2f - 100, a.mColorWheelView.getHeight() / 2f);
    }

    private static void drag(AdjustActivity a, int steps) {
        // The whole wheel height, not one row; positive steps move the finger up, towards later
        // items.
        int row = a.mWheelView.getHeight();
        touch(a.mWheelView, MotionEvent.ACTION_DOWN, 0, 100);
        touch(a.mWheelView, MotionEvent.ACTION_MOVE, 0, 100 - steps * row);
        // The lift is at the last move point, so the wheel settles where the move left it.
        touch(a.mWheelView, MotionEvent.ACTION_UP, 0, 100 - steps * row);
    }

    private static void click(MyDialog d, int id) {
        // The dialog must be open before the click and closed by it.
        assertTrue(d.isShowing());
        d.findViewById(id).performClick();
        idle();
        assertFalse(d.isShowing());
    }

    private static void both(String... expected) {
        assertEquals(Arrays.asList(expected), frames(DREAM));
        // Both lights must have received exactly these frames in order; no arguments means neither
        // got anything.
        assertEquals(Arrays.asList(expected), frames(CAR));
        clearFrames();
    }

    @Test
    public void wheelDragGoesToCarAndDreamGetsTheColourOnLiftOnly() {
        AdjustActivity a = start();
        a.mSeekBar.setProgress(40);
        // Lets frames delayed by the brightness change land before they are cleared.
        later(500);
        clearFrames();
        wheel(a, MotionEvent.ACTION_MOVE);
        // A wheel drag reaches CAR at once; 28 is progress 40 in hex.
        assertEquals(Arrays.asList("7E 02 00 FF FF 00 28 EF"), frames(CAR));
        assertEquals(NONE, frames(DREAM));
        clearFrames();
        wheel(a, MotionEvent.ACTION_UP);
        assertEquals(Arrays.asList("7E 02 00 FF FF 00 28 EF"), frames(CAR));
        assertEquals(NONE, frames(DREAM));
        // DREAM gets the colour only after the delay that follows the lift.
        later(300);
        assertEquals(Arrays.asList("7E 02 00 FF FF 00 28 EF"), frames(DREAM));
    }

    @Test
    public void brightnessDragGoesToCarAndReleaseToBoth() {
        AdjustActivity a = start();
        SeekBar.OnSeekBarChangeListener l = shadowOf(a.mSeekBar).getOnSeekBarChangeListener();
        a.mSeekBar.setProgress(40);
        idle();
        // A progress change on its own reaches CAR only.
        assertEquals(Arrays.asList("7E 04 28 00 00 00 00 EF"), frames(CAR));
        assertEquals(NONE, frames(DREAM));
        clearFrames();
        l.onStopTrackingTouch(a.mSeekBar);
        idle();
        // The release sends nothing at once; both lights get the brightness 200 ms later.
        assertEquals(NONE, frames(CAR));
        later(200);
        both("7E 04 28 00 00 00 00 EF");
        app.setMusicHop(true);
        // Releasing the bar also turns music hop off.
        l.onStopTrackingTouch(a.mSeekBar);
        assertFalse(app.isOpenMusicHop());
    }

    @Test
    public void brightnessReleaseTurnsTheMicModeOffSoTheNextTapTurnsItOn() {
        AdjustActivity a = start();
        a.img_sk.performClick();
        // Releasing the bar after one tap turns the mic mode off, so the next tap sends the third
        // frame of the mic cycle, not the second.
        shadowOf(a.mSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(a.mSeekBar);
        later(200);
        clearFrames();
        a.img_sk.performClick();
        idle();
        both("7E 08 01 02 00 00 00 EF");
    }

    @Test
    public void emptySlotTakesTheWheelColourAndIsFoundAgainAfterARestart() {
        AdjustActivity a = start();
        // Slot 2 starts empty, shown as 0.
        assertEquals(0, a.commonColor[1]);
        wheel(a, MotionEvent.ACTION_UP);
        // A lift at angle 180 picks 0xFF00FFFF, and the wait lets its delayed frames land before
        // they are cleared.
        later(1000);
        clearFrames();
        // Tapping an empty slot stores the wheel colour in it and sends that colour to both
        // lights.
        a.rel_color2.performClick();
        idle();
        both("7E 02 00 FF FF 00 64 EF");
        // The stored colour must survive a full restart and be read back into commonColor[1].
        controller.pause().stop().destroy();
        a = start();
        assertEquals(0xFF00FFFF, a.commonColor[1]);
        a.rel_color2.performClick();
        idle();
        both("7E 02 00 FF FF 00 64 EF");
        // Slots 7 and 12 send their own fixed colours, not the wheel colour.
        a.rel_color7.performClick();
        idle();
        both("7E 02 FF 00 00 FF 64 EF");
        a.rel_color12.performClick();
        idle();
        both("7E 02 FF 00 FF 00 64 EF");
    }

    @Test
    public void rgbEditorOkSendsTheBarsAndCancelSendsNothing() {
        AdjustActivity a = start();
        // Opens the RGB editor panel.
        a.img_car.performClick();
        assertEquals(View.VISIBLE, a.rel_car.getVisibility());
        a.seekbar_speed_r.setProgress(10);
        a.seekbar_speed_g.setProgress(20);
        a.seekbar_speed_b.setProgress(30);
        a.tv_ok.performClick();
        idle();
        assertEquals(View.GONE, a.rel_car.getVisibility());
        // The bars 10, 20 and 30 appear in the frame as 0A, 14 and 1E.
        both("7E 02 0A 14 1E 00 64 EF");
        a.img_car.performClick();
        a.seekbar_speed_r.setProgress(99);
        // Cancel hides the panel and drops the new bar value.
        a.tv_cancel.performClick();
        idle();
        assertEquals(View.GONE, a.rel_car.getVisibility());
        both();
    }

    @Test
    public void micModeCyclesTypesAndHidesWhenNoLightIsConnected() {
        AdjustActivity a = start();
        assertEquals(View.VISIBLE, a.img_sk.getVisibility());
        // Seven taps must give the seven frames below, in order.
        for (int i = 0; i < 7; i++) {
            a.img_sk.performClick();
            idle();
        }
        both("7E 08 01 01 00 00 00 EF", "7E 08 00 01 00 00 00 EF", "7E 08 01 02 00 00 00 EF",
                "7E 08 00 02 00 00 00 EF", "7E 08 01 03 00 00 00 EF", "7E 08 00 03 00 00 00 EF",
                "7E 08 01 00 00 00 00 EF");
        // The icon stays while one light is connected and becomes invisible only after both
        // disconnect.
        app.disconn(DREAM);
        idle();
        assertEquals(View.VISIBLE, a.img_sk.getVisibility());
        app.disconn(CAR);
        idle();
        assertEquals(View.INVISIBLE, a.img_sk.getVisibility());
    }

    @Test
    public void newModesShowWhenALightHasThemAndTheWheelSendsOrAsks() {
        AdjustActivity a = start();
        assertEquals(View.GONE, a.rel_newmod.getVisibility());
        // CAR's stub now reports the new modes, and the screen rechecks them on resume.
        ShadowLight.of(CAR).newModes = true;
        controller.pause().resume();
        idle();
        assertEquals(View.VISIBLE, a.rel_newmod.getVisibility());
        clearFrames();
        drag(a, 1);
        // A drag forward sends mode 01 at once.
        both("7E 09 01 00 00 00 00 EF");
        drag(a, -1);
        // Going back to the starting item opens NewModDialog instead of sending, and its cancel
        // sends nothing.
        click(a.NewModDialog, R.id.tv_c);
        both();
        drag(a, -1);
        // Another step back wraps round to item 6, which is sent without asking.
        assertEquals(6, a.mWheelView.getCurrentItem());
        both("7E 09 06 00 00 00 00 EF");
        drag(a, 1);
        // A step forward opens NewModDialog again, and its OK sends 00 to both lights.
        click(a.NewModDialog, R.id.tv_ok);
        both("7E 09 00 00 00 00 00 EF");
        drag(a, -2);
        // Two steps back open NewModDialog2, whose cancel still sends 05.
        click(a.NewModDialog2, R.id.tv_c);
        both("7E 09 05 00 00 00 00 EF");
        drag(a, 1);
        drag(a, -1);
        // Its OK sends 06 and then 07.
        click(a.NewModDialog2, R.id.tv_ok);
        both("7E 09 06 00 00 00 00 EF", "7E 09 07 00 00 00 00 EF");
    }

    @Test
    public void mtxLabelsSendOneAndZero() {
        AdjustActivity a = start();
        // tv_mtx2 sends 01 and tv_mtx1 sends 00.
        a.tv_mtx2.performClick();
        idle();
        both("7E 0A 01 00 00 00 00 EF");
        a.tv_mtx1.performClick();
        idle();
        both("7E 0A 00 00 00 00 00 EF");
    }

    // The picture saved as a file and handed to the screen as the picker's answer to openPictrue
    private static void pick(AdjustActivity a, Bitmap bmp) throws Exception {
        // Written to the cache dir so the screen can read it back through a file URI.
        File png = new File(a.getCacheDir(), "p.png");
        FileOutputStream out = new FileOutputStream(png);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        a.openPictrue();
        ShadowActivity sa = shadowOf(a);
        // Answers the chooser that openPictrue started with RESULT_OK and the file's URI.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedPictureDrivesTheWheelAndAMissingFileShowsError() throws Exception {
        // Runs under native graphics, so bitmaps keep their real pixels through PNG encoding and
        // decoding.
        AdjustActivity a = start();
        ShadowActivity sa = shadowOf(a);
        a.openPictrue();
        ShadowActivity.IntentForResult asked = sa.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        assertEquals("image/*", asked.intent.getType());
        // The picker is asked for any image, with request code 200.
        assertEquals(200, asked.requestCode);
        File dir = a.getCacheDir();
        // A URI to a file that does not exist.
        sa.receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(dir, "none.png"))));
        idle();
        assertEquals("error!", ShadowToast.getTextOfLatestToast());
        // The failed pick leaves the ring in place.
        assertTrue(a.mColorWheelView.getRing());
        Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF123456);
        // A 4 by 4 picture of a single colour.
        pick(a, bmp);
        assertFalse(a.mColorWheelView.getRing());
        // Picture mode hides the brightness row.
        assertEquals(View.GONE, a.rel_brightness.getVisibility());
        // The touch 100 px left of centre lands about 98 px left of the centred picture and is
        // clamped to its edge column, which holds 0xFF123456 like every other pixel.
        wheel(a, MotionEvent.ACTION_MOVE);
        assertEquals(0xFF123456, a.mColorWheelView.bigColor);
        assertEquals(Arrays.asList("7E 02 12 34 56 00 64 EF"), frames(CAR));
        // a photo four screens wide, red on its left quarter, is shrunk to fit the screen
        int sw = a.getResources().getDisplayMetrics().widthPixels;
        int sh = a.getResources().getDisplayMetrics().heightPixels;
        bmp = Bitmap.createBitmap(4 * sw, sh, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF0000FF);
        Canvas c = new Canvas(bmp);
        // The clip limits the red to the left quarter; the rest stays blue.
        c.clipRect(0, 0, sw, sh);
        c.drawColor(0xFFFF0000);
        pick(a, bmp);
        // Shrunk to a quarter to fit, the picture is sw wide and centred, so a touch 3/8 sw left
        // of the view centre lands sw/2 - 3sw/8 = sw/8 from its left edge, inside the red quarter.
        touch(a.mColorWheelView, MotionEvent.ACTION_MOVE, a.mColorWheelView.getWidth() / 2f - sw * 3 / 8f, a.mColorWheelView.getHeight() / 2f);
        assertEquals(0xFFFF0000, a.mColorWheelView.bigColor);
    }

    @Test
    public void handlerSendsARandomColourToBothAndTintsTheCar() {
        AdjustActivity a = start();
        // Message 0 sends one random colour to CAR.
        app.AdjustHandler.sendEmptyMessage(0);
        idle();
        assertEquals(1, frames(CAR).size());
        assertTrue(last(CAR).matches("7E 02 .. .. .. 00 64 EF"));
        // DREAM must get the same frame.
        both(last(CAR));
        app.AdjustHandler.sendEmptyMessage(1);
        idle();
        // Message 1 tints the car image with the wheel colour.
        assertEquals(new PorterDuffColorFilter(a.mColorWheelView.bigColor, PorterDuff.Mode.SRC_ATOP), a.img_car.getColorFilter());
    }

    @Test
    public void backKeyGoesHomeAndKeepsTheScreen() {
        AdjustActivity a = start();
        // Back is consumed and sends the user to the home screen without finishing the activity.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(a.isFinishing());
    }
}
