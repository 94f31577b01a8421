/*
 * Drives the main screen and the noise-measuring service together under Robolectric, with FakeMic
 * supplying microphone input of a chosen amplitude. Each test opens MainActivity, takes the
 * service start that the screen recorded, and builds the service from that same intent. It then
 * waits on FakeMic.runUntil for bar levels, preferences or started activities to change. The tests
 * share the "settings" preferences and the static flags of the service and alert screens, so setup
 * clears the alert flags and teardown stops the service loop and pauses the main screen. Alert
 * screens are never launched by Robolectric itself; a test reads the recorded intent and builds
 * them by hand.
 */
package com.velvitec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvitec.activities.MainActivity;
import com.velvitec.activities.NotLightActivity;
import com.velvitec.activities.PulseActivity;
import com.velvitec.activities.SettingsActivity;
import com.velvitec.constans.ConstantsClass;
import com.velvitec.constans.PrefsKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("settings", 0);
    private final FakeMic mic = new FakeMic();
    private ActivityController<MainActivity> main;
    private ServiceController<NoiseMeasureService> service;

    @Before
    public void noAlertScreenOpen() {
        // Both alert screens' static running flags are cleared, so no test starts with one marked
        // open.
        PulseActivity.pulseRun = NotLightActivity.notLightRun = false;
    }

    @After
    public void stop() throws InterruptedException {
        // The service is only torn down if a test got it started. Teardown first waits until the
        // mic has fed bytes, so the destroy reaches a measuring loop that is already running.
        if (NoiseMeasureService.serviceStarted) {
            FakeMic.runUntil(10000, () -> mic.fed.size() > 0); // its measuring loop has begun
            service.destroy();
        }
        if (main != null)
            main.pause();
        FakeMic.runUntil(500, () -> false); // and has seen that it is to end
    }

    private void openMainScreen() {
        // setup() takes the activity through create, start and resume; the service it starts is
        // only recorded by Robolectric, not run.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        runStartedService();
    }

    private void runStartedService() {
        // Checks that the recorded start is for NoiseMeasureService, then builds the service from
        // that very intent so onStartCommand gets what the screen sent.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(NoiseMeasureService.class.getName(), intent.getComponent().getClassName());
        service = Robolectric.buildService(NoiseMeasureService.class, intent).create().startCommand(0, 1);
    }

    private Intent waitForAlert() throws InterruptedException {
        // A one-slot array holds the result because the lambda can't assign a local. Each poll
        // consumes a recorded start, so null comes back if none arrived within ten seconds.
        Intent[] alert = new Intent[1];
        FakeMic.runUntil(10000, () -> (alert[0] = shadowOf(app).getNextStartedActivity()) != null);
        return alert[0];
    }

    /** A window, in minutes of the day, around the time now; from > to, so it wraps past midnight. */
    private int windowAroundNow() {
        // Example: at 10:00, now is 600, so time_from is 595 and time_to 594; the window runs from
        // 9:55 across midnight to 9:54, taking in the present minute.
        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        prefs.edit().putInt("time_from", (now + 1435) % 1440).putInt("time_to", (now + 1434) % 1440).commit();
        return now;
    }

    @Test
    public void barShowsServiceLevelAndTouchSetsThresholdServiceUses() throws Exception {
        openMainScreen();
        mic.amplitude = 10; // 68.2 dB: the bar's top edge at 300 - 0.682 * 300 px
        DrawingSeekBar bar = (DrawingSeekBar) ((ViewGroup) main.get().findViewById(R.id.flBar)).getChildAt(0);
        // Polls until the bar's progress field reaches the expected edge, then asserts it so a
        // timeout fails showing the actual value.
        FakeMic.runUntil(10000, () -> bar.progress == 95);
        assertEquals(95, (int) bar.progress);

        long t = SystemClock.uptimeMillis();
        // A tap at y 150 on the 300 px bar sets the threshold: (300 - 150) / 300 · 100 = 50. That
        // value must reach both the preferences and the running service's soundLevel field.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 150, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 150, 0));
        // Idling the main looper runs whatever the touch posted before the stored value is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50f, prefs.getFloat("sound_level", 0), 0);
        assertEquals(50f, (float) ReflectionHelpers.getField(service.get(), "soundLevel"), 0);
    }

    @Test
    public void controlsStoreAlertSettingsShownAgainAndSettingsOpen() {
        openMainScreen();
        MainActivity screen = main.get();
        // One click each must leave all three alert kinds on.
        screen.findViewById(R.id.cbSound).performClick();
        screen.findViewById(R.id.cbLight).performClick();
        screen.findViewById(R.id.cbVibro).performClick();
        ((Spinner) screen.findViewById(R.id.sMinutes)).setSelection(2);
        ((Spinner) screen.findViewById(R.id.sFrequency)).setSelection(3);
        ((SeekBar) screen.findViewById(R.id.sbTimeFrom)).setProgress(1320);
        ((SeekBar) screen.findViewById(R.id.sbTimeTo)).setProgress(ConstantsClass.MAX_TIME_IN_MIN);
        // Spinner selections are stored as position plus one: position 2 becomes minutes 3, and
        // position 3 becomes frequency 4. The time bars store their progress as minutes of the
        // day.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.bSettings).performClick();

        assertTrue(prefs.getBoolean("sound", false) && prefs.getBoolean("light", false) && prefs.getBoolean("vibro", false));
        assertEquals(3, prefs.getInt("minutes", 0));
        assertEquals(4, prefs.getInt("frequency", 0));
        assertEquals(1320, prefs.getInt("time_from", 0));
        // The time bar's maximum is stored unchanged as 1439, the last minute of the day.
        assertEquals(1439, prefs.getInt("time_to", 0));
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A second main screen reads the stored values back: frequency 4 shows as spinner position
        // 3, and 1320 minutes (1320 / 60 = 22) as 22:00.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.cbVibro)).isChecked());
        assertEquals(3, ((Spinner) again.findViewById(R.id.sFrequency)).getSelectedItemPosition());
        assertEquals("From 22:00", ((TextView) again.findViewById(R.id.tvTimeFrom)).getText().toString());
        assertNull(shadowOf(app).getNextStartedService()); // the running service is not started again
        // getIndex gives 0 for a value that is not in the array.
        assertEquals(0, MainActivity.getIndex(-1, new Integer[]{1, 2}));
    }

    @Test
    public void alertOpensScreenAndMainScreenHasServiceActiveAgainWhenItCloses() throws Exception {
        // With light on, the alert expected is PulseActivity.
        prefs.edit().putBoolean("light", true).commit();
        windowAroundNow();
        // Every media source reports a 1000 ms length and no preparation delay, so any player the
        // screens create can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        mic.amplitude = 10; // over the default threshold of 45
        openMainScreen();
        DrawingSeekBar bar = (DrawingSeekBar) ((ViewGroup) main.get().findViewById(R.id.flBar)).getChildAt(0);
        // After tbActive is tapped, the loud input must lead to a PulseActivity start and to the
        // service stopping itself; destroy then plays the system's part.
        main.get().findViewById(R.id.tbActive).performClick();
        Intent alert = waitForAlert();
        assertEquals(PulseActivity.class.getName(), alert.getComponent().getClassName());
        FakeMic.runUntil(10000, () -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        // Android's part: the alert screen opens over the main screen, and closes
        main.pause();
        // These steps follow Android's order when one activity opens over another and then
        // finishes. The lower screen pauses, the upper one is created and the lower stops; on
        // return, the lower restarts and resumes before the upper is stopped and destroyed.
        ActivityController<PulseActivity> pulse = Robolectric.buildActivity(PulseActivity.class, alert).setup();
        main.stop();
        pulse.get().finish();
        pulse.pause();
        main.restart().resume();
        pulse.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Returning to the main screen must start the service again.
        runStartedService();
        // Raising the threshold to 60 keeps the 48.2 dB input under it.
        prefs.edit().putFloat("sound_level", 60).commit();
        mic.amplitude = 1; // 48.2 dB, under the threshold: the bar's top edge at 155 px
        FakeMic.runUntil(10000, () -> bar.progress == 155 && NoiseMeasureService.isActive);
        assertEquals(155, (int) bar.progress);
        assertTrue(NoiseMeasureService.isActive);
    }

    @Test
    public void serviceAlertsOnlyWhenLoudInWindowAndNotJustAfterAnAlert() throws Exception {
        int now = windowAroundNow();
        // Built without a main screen; MSG_TO_SERVICE is posted straight to the service's static
        // handler.
        service = Robolectric.buildService(NoiseMeasureService.class).create().startCommand(0, 1);
        NoiseMeasureService.mhandle.sendEmptyMessage(PrefsKey.MSG_TO_SERVICE);
        // Four cases run in turn: silence, loud input just after an alert ended, loud input with
        // the window ten minutes ahead, and loud input inside the window. Only the last must
        // alert.
        assertNoAlertForASecond(); // silence
        prefs.edit().putLong("last_finish", System.currentTimeMillis()).commit();
        mic.amplitude = 10;
        assertNoAlertForASecond();
        prefs.edit().putInt("time_from", (now + 10) % 1440).putInt("time_to", (now + 20) % 1440).commit();
        prefs.edit().remove("last_finish").commit();
        assertNoAlertForASecond();
        windowAroundNow(); // and the light is off
        assertEquals(NotLightActivity.class.getName(), waitForAlert().getComponent().getClassName());
    }

    private void assertNoAlertForASecond() throws InterruptedException {
        FakeMic.runUntil(1000, () -> false);
        // getNextStartedActivity gives null when no activity was started since the last read.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
