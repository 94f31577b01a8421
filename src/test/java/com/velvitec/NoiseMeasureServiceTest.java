/*
 * Checks the noise-measuring service on its own. Setup stands in for the main screen by marking it
 * running and putting a handler on MainActivity's static field that records every level the
 * service sends. Each test starts the service with FakeMic at a set amplitude. It then waits
 * through FakeMic.runUntil for the recorded levels, the WAV file under external storage, or the
 * service stopping itself.
 */
package com.velvitec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velvitec.activities.MainActivity;
import com.velvitec.activities.NotLightActivity;
import com.velvitec.activities.PulseActivity;
import com.velvitec.constans.PrefsKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

@RunWith(RobolectricTestRunner.class)
public class NoiseMeasureServiceTest {
    private final FakeMic mic = new FakeMic();
    /**
     * Levels in dB, in the order the service sent them.
     */
    private final List<Float> levels = new ArrayList<>();
    private final File record = new File(Environment.getExternalStorageDirectory(), "record.wav");
    private ServiceController<NoiseMeasureService> service;

    @Before
    public void standInForMainScreen() {
        MainActivity.isMainRun = true;
        PulseActivity.pulseRun = NotLightActivity.notLightRun = false;
        MainActivity.mhandle = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == PrefsKey.MSG_FROM_SERVICE)
                    levels.add((Float) msg.obj);
            }
        };
        // Created but not started; each test sets the mic and calls startCommand itself.
        service = Robolectric.buildService(NoiseMeasureService.class).create();
    }

    @After
    public void stop() throws InterruptedException {
        if (NoiseMeasureService.serviceStarted)
            service.destroy();
        MainActivity.isMainRun = false;
        FakeMic.runUntil(500, () -> false); // the measuring loop sees that it is to end
    }

    private float lastLevel() {
        // Gives 0 while nothing has arrived, so a wait for a level above 80 keeps polling.
        return levels.isEmpty() ? 0 : levels.get(levels.size() - 1);
    }

    @Test
    public void sendsLoudThenQuietLevelsAndRecordsWav() throws Exception {
        mic.amplitude = 100; // 20·log10(100·256) = 88.2 dB
        service.startCommand(0, 1);
        FakeMic.runUntil(10000, () -> lastLevel() > 80);
        assertEquals(88.2, lastLevel(), 0.1);
        mic.amplitude = 1; // 48.2 dB
        FakeMic.runUntil(10000, () -> lastLevel() < 80);
        service.destroy();

        assertEquals(48.2, lastLevel(), 0.1);
        // javax.sound parses the WAV header. The recording must be 8 kHz, 8-bit mono, and hold
        // exactly the bytes FakeMic fed, in order.
        AudioInputStream wav = AudioSystem.getAudioInputStream(record);
        assertEquals(8000, wav.getFormat().getSampleRate(), 0);
        assertEquals(8, wav.getFormat().getSampleSizeInBits());
        assertEquals(1, wav.getFormat().getChannels());
        assertArrayEquals(mic.fed.toByteArray(), wav.readAllBytes());
    }

    @Test
    public void recorderThatCantBeSetUpLeavesServiceRunningWithLevelZero() throws Exception {
        // A directory at the file's path makes opening record.wav as a file fail.
        record.mkdirs(); // the recording can't be written
        mic.amplitude = 100;
        service.startCommand(0, 1);
        FakeMic.runUntil(10000, () -> levels.size() >= 3);

        // Levels keep coming all the same: the third reading is 0, and the service has not stopped
        // itself.
        assertEquals(0f, levels.get(2), 0);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void startedOutsideWindowWithoutMainScreenAlertsOnceWindowOpens() throws Exception {
        MainActivity.isMainRun = false;
        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        // runUntil below allows 130 s, past the next minute boundary, for the service to alert and
        // stop itself.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putInt("time_from", now).putInt("time_to", (now + 5) % 1440).commit(); // opens next minute
        mic.amplitude = 10;
        service.startCommand(0, 1);
        NoiseMeasureService.mhandle.sendEmptyMessage(PrefsKey.MSG_TO_SERVICE);
        FakeMic.runUntil(130000, () -> shadowOf(service.get()).isStoppedBySelf());

        // The light preference is unset here, and the alert started is NotLightActivity.
        Intent alert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NotLightActivity.class.getName(), alert.getComponent().getClassName());
    }
}
