/*
 * Checks the two alert screens under Robolectric, advancing the paused main looper's clock by
 * hand. For PulseActivity it covers colour flashing, sound, vibration and the timed close; for
 * NotLightActivity it covers the torch strobe through its Strob view and the camera release when
 * the surface goes away. Before each test both static handlers are swapped for plain main-looper
 * handlers, which leave what is posted to them queued for hasMessages, and the preferences switch
 * on light, sound and vibration. Private fields are read by name with ReflectionHelpers.
 */
package com.velvitec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.ImageView;

import com.velvitec.activities.MainActivity;
import com.velvitec.activities.NotLightActivity;
import com.velvitec.activities.PulseActivity;
import com.velvitec.constans.PrefsKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AlertScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE; the tests set raw keys in this file.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("settings", 0);

    @Before
    public void standInForServiceAndMainScreen() {
        NoiseMeasureService.mhandle = new Handler(Looper.getMainLooper());
        MainActivity.mhandle = new Handler(Looper.getMainLooper());
        // Every MediaPlayer source reports 1000 ms of length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        prefs.edit().putBoolean("light", true).putBoolean("sound", true).putBoolean("vibro", true)
                .putInt("frequency", 2).commit();
    }

    @Test
    public void screenAlertFlashesColourPlaysVibratesAndClosesAfterMinutes() {
        // Colour 3 is expected to show as green.
        prefs.edit().putInt("color", 3).commit();
        long opened = SystemClock.uptimeMillis();
        ActivityController<PulseActivity> pulse = Robolectric.buildActivity(PulseActivity.class).setup();
        MediaPlayer player = ReflectionHelpers.getField(pulse.get(), "playSound");
        // Runs queued tasks one at a time, at most 20, until the player has started.
        for (int i = 0; i < 20 && !player.isPlaying(); i++)
            shadowOf(Looper.getMainLooper()).runOneTask(); // up to a tick

        ImageView view = pulse.get().findViewById(R.id.view);
        assertEquals(Color.GREEN, ((ColorDrawable) view.getBackground()).getColor());
        assertTrue(player.isPlaying());
        assertEquals(5000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // Two seconds later the view is expected to be back to black.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // fade in, fade out
        assertEquals(Color.BLACK, ((ColorDrawable) view.getBackground()).getColor());
        // Idles until 57 s after opening, however long the earlier steps took. The screen is still
        // open then and finishing by 62 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(opened + 57000 - SystemClock.uptimeMillis()));
        assertFalse(pulse.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(pulse.get().isFinishing());

        // Stopping the screen is expected to leave a finish time saved and a message queued on
        // each handler.
        pulse.pause().stop();
        assertTrue(prefs.getLong("last_finish", -1) > 0);
        assertTrue(NoiseMeasureService.mhandle.hasMessages(PrefsKey.MSG_FALSE_ANTISNORE));
        assertTrue(MainActivity.mhandle.hasMessages(PrefsKey.MSG_CHECK_ACTIVE));
    }

    @Test
    public void strobeAlertLightsTorchForFiveSecondsAndPlays() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // With which_light 101 the screen is expected to light the torch, which needs the flash
        // feature set above.
        prefs.edit().putInt("which_light", 101).commit();
        NotLightActivity screen = Robolectric.buildActivity(NotLightActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the first tick

        Strob strob = screen.findViewById(R.id.svCustom);
        Camera camera = ReflectionHelpers.getField(strob, "m_Camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(screen, "playSound")).isPlaying());
        // After 5 s the camera is expected to be released and the field cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(camera).isReleased());
        assertNull(ReflectionHelpers.getField(strob, "m_Camera"));
    }

    @Test
    public void torchLitWhenScreenStopsIsReleasedThenAndNotAgain() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        prefs.edit().putInt("which_light", 101).commit();
        Strob strob = Robolectric.buildActivity(NotLightActivity.class).setup().get().findViewById(R.id.svCustom);
        shadowOf(Looper.getMainLooper()).idle(); // the first tick lights the torch
        Camera camera = ReflectionHelpers.getField(strob, "m_Camera");
        // Called by hand, as Android would when the screen stops, and the camera must be released
        // at once.
        strob.surfaceDestroyed(strob.getHolder()); // Android's part when the screen stops
        assertTrue(shadowOf(camera).isReleased());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the torch's 5 s are over
        // A second surfaceDestroyed, after the torch time has ended, must leave run false.
        strob.surfaceDestroyed(strob.getHolder()); // and when it stops again
        assertFalse((boolean) ReflectionHelpers.getField(strob, "run"));
    }
}
