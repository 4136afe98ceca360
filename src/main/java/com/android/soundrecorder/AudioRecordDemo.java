/*
 * Measures microphone loudness on a background thread. start() opens an AudioRecord at 8 kHz,
 * mono, 16-bit and launches a loop that reads a buffer, turns it into a dB level, posts a Bundle
 * to mShowHandler and sleeps 100 ms. stop() clears the volatile run flag, interrupts the sleep and
 * joins the thread, so the loop has already stopped and released the recorder when stop() returns.
 * Both methods are synchronized, so a start() cannot launch a second loop while one is running.
 */
package com.android.soundrecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Reads the phone's microphone on its own thread while started and sends mShowHandler the level
 * about ten times a second: "db" is 10·log10 of the mean square of the 16-bit samples, "-db" this
 * level less the previous one. A silent buffer (mean square 0) counts as 0 dB, so both stay finite.
 */
public class AudioRecordDemo {
    private static final int SAMPLE_RATE_IN_HZ = 8000;
    private static final int INTERVAL_MS = 100;

    public Handler mShowHandler;
    /**
     * Volatile so the recording thread sees stop()'s write at its next loop check without taking
     * the lock.
     */
    private volatile boolean isGetVoiceRun = false;
    private Thread mThread;

    public synchronized void start() {
        if (isGetVoiceRun) {
            return;
        }
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // The flag is set before the thread starts, so the loop's first check passes. Until stop()
        // clears it, another start() returns early.
        isGetVoiceRun = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // After construction the recorder is used only on this worker thread, which also
                // stops and releases it at the end.
                audioRecord.startRecording();
                short[] buffer = new short[bufferSize];
                double lastDb = 0;
                while (isGetVoiceRun) {
                    int r = audioRecord.read(buffer, 0, bufferSize);
                    // A zero or negative read result sends nothing; that pass only sleeps.
                    if (r > 0) {
                        long v = 0;
                        for (int i = 0; i < r; i++) {
                            // Each square fits in int, at most 32768² = 1,073,741,824, and the
                            // squares are summed in a long.
                            v += buffer[i] * buffer[i];
                        }
                        // Example: 160 samples all at ±100 give v = 1,600,000 and a mean of
                        // 10,000, so db = 40. A zero sum is replaced by 1, which gives 0 dB.
                        double db = 10 * Math.log10(v == 0 ? 1 : v / (double) r);
                        Bundle b = new Bundle();
                        b.putDouble("db", db);
                        // The first message's difference is taken against the starting lastDb of
                        // 0.
                        b.putDouble("-db", db - lastDb);
                        lastDb = db;
                        if (mShowHandler != null) {
                            Message msg = mShowHandler.obtainMessage();
                            msg.setData(b);
                            mShowHandler.sendMessage(msg);
                        }
                    }
                    try {
                        // The sleep sets the roughly 100 ms message rate. An interrupt from stop()
                        // leaves the loop at once instead of waiting.
                        Thread.sleep(INTERVAL_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                audioRecord.stop();
                audioRecord.release();
                Log.e("AudioRecordDemo", "stopped");
            }
        });
        mThread.start();
    }

    public synchronized void stop() {
        // The flag is cleared first, so the loop also ends when the interrupt lands outside the
        // sleep.
        isGetVoiceRun = false;
        if (mThread != null) {
            mThread.interrupt();
            try {
                // Waits until the worker has stopped and released its recorder, so a following
                // start() opens a fresh one.
                mThread.join();
            } catch (InterruptedException e) {
            }
            mThread = null;
        }
    }
}
