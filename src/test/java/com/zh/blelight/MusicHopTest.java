/*
 * Tests music mode, in which sound levels drive "7E 03" colour frames. Two tests feed mic samples
 * through Robolectric's ShadowAudioRecord source after the music switch is clicked. The others
 * skip the mic and post a single level message to app.mShowHandler through hop(). hop() resets the
 * static base colour MyApplication.red/green/blue to 150,50,0 before each message, and the @After
 * method stops the recorder and restores that base. This keeps one test's colour from leaking into
 * the next.
 */
package com.zh.blelight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.widget.SeekBar;

import com.qc.xq.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;

public class MusicHopTest extends LightTestBase {
    /**
     * The frame that colour 8 on AdjustActivity is expected to send is command 02 with r 00, g FF,
     * b 00 and white 00. Its last argument byte is filled from that screen's seek bar progress as
     * two hex digits.
     */
    private static final String GREEN = "7E 02 00 FF 00 00 %02X EF";
    /**
     * Counts the calls the app makes into the ShadowAudioRecord source, so a test can tell whether
     * the mic is still being read and not only whether frames arrive.
     */
    private final AtomicInteger reads = new AtomicInteger();

    @After
    public void stopRecorder() {
        // Stopping the recorder and clearing the source keeps a later test from reading this
        // test's samples; the colour fields are static, so they outlive the test.
        app.mMediaRecorderDemo.stop();
        ShadowAudioRecord.clearSource();
        MyApplication.red = 150;
        MyApplication.green = 50;
        MyApplication.blue = 0;
    }

    @Test
    public void micDrivesLightsUntilAModeOrColourIsPicked() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                reads.incrementAndGet();
                for (int i = 0; i < size; i++) {
                    // A square wave at ±10000 on every other sample, loud enough that music frames
                    // are expected on both lights.
                    buf[offset + i] = (short) (i % 2 == 0 ? 10000 : -10000);
                }
                return size;
            }
        });
        main.sw_music.performClick();
        // Each musicFrames call waits up to about 2 s (100 rounds of 20 ms) for a music frame on
        // that light.
        assertTrue(musicFrames(DREAM) && musicFrames(CAR));

        ModActivity mod = Robolectric.buildActivity(ModActivity.class).setup().get();
        SeekBar br = (SeekBar) mod.findViewById(R.id.seekbar_br);
        // Calls the brightness bar's listener directly, as at the end of a drag; afterwards the
        // music switch is expected to be off.
        shadowOf(br).getOnSeekBarChangeListener().onStopTrackingTouch(br);
        idle();
        assertFalse(main.sw_music.isChecked());
        // The read count taken here must not grow while musicFrames(CAR) waits its full 2 s
        // without a 03 frame, which shows that mic reading stopped and not just the frames.
        int n = reads.get();
        clearFrames();
        assertFalse(musicFrames(CAR));
        assertEquals(n, reads.get());

        main.sw_music.performClick();
        assertTrue(musicFrames(CAR));
        AdjustActivity adjust = Robolectric.buildActivity(AdjustActivity.class).setup().get();
        idle();
        clearFrames();
        // Colour 8 is expected to send one green frame to CAR at once with no music frame, and 500
        // ms later the same frame again, to both lights.
        adjust.rel_color8.performClick();
        idle();
        String green = String.format(GREEN, adjust.mSeekBar.getProgress());
        assertFalse(musicFrames(CAR));
        assertEquals(Arrays.asList(green), frames(CAR));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList(green, green), frames(CAR));
        assertEquals(Arrays.asList(green, green), frames(DREAM));
    }

    @Test
    public void silenceBeforeAToneLeavesTheColoursOnTheBase() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                // The first four reads return zeros; later reads return a 440 Hz sine with peak
                // 10000, sampled as if at 8000 samples per second.
                boolean silent = reads.incrementAndGet() <= 4;
                for (int i = 0; i < size; i++) {
                    buf[offset + i] = silent ? 0 : (short) (10000 * Math.sin(2 * Math.PI * 440 * i / 8000));
                }
                return size;
            }
        });
        main.sw_music.performClick();
        // Waits at most 500 × 20 ms = 10 s for 30 reads before stopping the recorder.
        for (int i = 0; i < 500 && reads.get() < 30; i++) {
            Thread.sleep(20);
        }
        app.mMediaRecorderDemo.stop();
        idle();
        // For "7E 03 RR GG BB 00 00 EF", characters 3 to 13 are "03 RR GG BB". The check wants a
        // channel at FE, as in the base colours of eachLevelMovesTheBaseOneStep, and none at FF,
        // which appears when scaling runs past 255.
        String colour = last(CAR).substring(3, 14);
        assertTrue(colour, colour.startsWith("03") && colour.contains("FE") && !colour.contains("FF"));
    }

    @Test
    public void levelGateAndSwitches() {
        // With the limit the test starts with, 50 is dark, and 51 gives 1.2 × base = 180,60 (B4
        // 3C). With limitdb at 40, 40 is dark and 45 gives the base itself, 150,50 (96 32).
        assertEquals("7E 03 00 00 00 00 00 EF", hop(50, 0));
        assertEquals("7E 03 B4 3C 00 00 00 EF", hop(51, 0));
        app.limitdb = 40;
        assertEquals("7E 03 00 00 00 00 00 EF", hop(40, 0));
        assertEquals("7E 03 96 32 00 00 00 EF", hop(45, 0));
        // With isopenmic set, or with music hop switched off, a level message sends no frame at
        // all.
        app.isopenmic = true;
        assertNull(hop(60, 0));
        app.isopenmic = false;
        app.setMusicHop(false);
        assertNull(hop(60, 0));
    }

    @Test
    public void brightnessBands() {
        app.limitdb = 60;
        // Each expected pair is the base 150,50 times a band factor, truncated and capped at FF.
        // For example, 2.5 gives 270 shown as FF, with green 90 (5A), and -1.2 gives about 0.53 ×
        // base = 79,26 (4F 1A).
        double[] amp = {2, 2.5, 4, 6, 1, -1.2, -1.5, -2, -3, -6};
        String[] rg = {"E7 4D", "FF 5A", "FF 7D", "FF A5", "B4 3C", "4F 1A", "3F 15", "2D 0F", "18 08", "00 00"};
        for (int i = 0; i < amp.length; i++) {
            assertEquals("amplitude " + amp[i], "7E 03 " + rg[i] + " 00 00 00 EF", hop(25, amp[i]));
        }
        app.limitdb = 30;
        // above 30 the band follows the running average (5 + 2) / 2, then (3.5 - 2) / 2
        assertEquals("7E 03 FF 62 00 00 00 EF", hop(60, 2));
        assertEquals("7E 03 5A 1E 00 00 00 EF", hop(60, -2));
    }

    @Test
    public void eachLevelMovesTheBaseOneStep() {
        // Because hop() resets the base before every message, each recorded triple is what one
        // message makes of 150,50,0. Across 300 messages, exactly these six triples must appear.
        Set<String> seen = new HashSet<String>();
        for (int i = 0; i < 300; i++) {
            hop(60, 0);
            seen.add(MyApplication.red + "," + MyApplication.green + "," + MyApplication.blue);
        }
        assertEquals(new HashSet<String>(Arrays.asList("254,55,0", "145,254,0", "0,254,5",
                "0,45,254", "155,0,254", "254,0,0")), seen);
    }

    /**
     * Returns true as soon as any frame held for the light starts with "7E 03", including frames
     * from before the call. Otherwise it gives false after 100 rounds of a 20 ms sleep and a
     * main-looper idle.
     */
    private boolean musicFrames(String mac) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            idle();
            for (String f : frames(mac)) {
                if (f.startsWith("7E 03")) {
                    return true;
                }
            }
        }
        return false;
    }

    private String hop(double db, double amplitude) {
        MyApplication.red = 150;
        MyApplication.green = 50;
        MyApplication.blue = 0;
        clearFrames();
        Bundle b = new Bundle();
        // The level goes under key "db" and the amplitude under "-db"; the message has no what
        // code.
        b.putDouble("db", db);
        b.putDouble("-db", amplitude);
        Message msg = Message.obtain();
        msg.setData(b);
        app.mShowHandler.sendMessage(msg);
        idle();
        // Both lights must get identical frames, so the returned frame stands for both; null means
        // no frame was sent.
        assertEquals(frames(DREAM), frames(CAR));
        return frames(CAR).isEmpty() ? null : frames(CAR).get(0);
    }
}
