/*
 * Exercises the settings screen through its widgets and checks what it writes to the "settings"
 * preferences, the music volume and its preview MediaPlayer. Own-file selection is traced through
 * FileDialog: the test launches it from the recorded intent and hands its result back by hand. The
 * chosen file is then followed into the alert screens, which must play it, or keep vibrating when
 * it can't be opened. Setup gives every media source a length so ShadowMediaPlayer can prepare
 * players.
 */
package com.velvitec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.velvitec.activities.FileDialog;
import com.velvitec.activities.NotLightActivity;
import com.velvitec.activities.PulseActivity;
import com.velvitec.activities.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("settings", 0);
    private SettingsActivity settings;

    @Before
    public void openSettings() {
        // MediaInfo takes a 1000 ms duration and a 0 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void storesColourLightSoundAndLoudnessAndPreviewsSound() {
        Spinner colors = settings.findViewById(R.id.sColors);
        // Spinner positions are stored one higher: colour position 1 becomes 2, and sound position
        // 3 becomes number_sound 4 with the raw resource sound4.
        colors.setSelection(1);
        ((Spinner) settings.findViewById(R.id.bChoose)).setSelection(3);
        // Turning strob on stores which_light 101 and disables the colour spinner.
        settings.findViewById(R.id.strob).performClick();
        ((SeekBar) settings.findViewById(R.id.sbLoudness)).setProgress(5);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, prefs.getInt("color", 0));
        assertEquals(101, prefs.getInt("which_light", 0));
        assertFalse(colors.isEnabled());
        assertEquals(4, prefs.getInt("number_sound", 0));
        assertEquals("android.resource://com.velvitec/raw/sound4", prefs.getString("play_file_path", null));
        assertEquals(5, prefs.getInt("loudness", 0));
        assertEquals(5, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

        // The player is taken from the field before the clicks.
        MediaPlayer preview = ReflectionHelpers.getField(settings, "mp");
        settings.findViewById(R.id.ibPlay).performClick();
        // A second click during preparation must not stop the start. After the looper idles, the
        // player is playing, and a third click stops it.
        settings.findViewById(R.id.ibPlay).performClick(); // again while it prepares
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preview.isPlaying());
        settings.findViewById(R.id.ibPlay).performClick();
        assertFalse(preview.isPlaying());
    }

    /** Opens the file dialog from the settings screen, lets it run and hands its result back. */
    private void pickFile(String... entries) {
        // bOwn only records a start request; the dialog is built from that intent so the result
        // can be matched to it.
        settings.findViewById(R.id.bOwn).performClick();
        Intent request = shadowOf(app).getNextStartedActivity();
        ActivityController<FileDialog> dialog = Robolectric.buildActivity(FileDialog.class, request).setup();
        // The dialog's list is the first child of its content view.
        ListView list = (ListView) ((ViewGroup) dialog.get().findViewById(android.R.id.content)).getChildAt(0);
        // Entries are clicked in order by their text, so a folder name opens that folder before
        // the file in it is chosen; a name not in the list is skipped.
        for (String entry : entries) {
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getItemAtPosition(i).equals(entry)) {
                    list.performItemClick(null, i, i);
                    break;
                }
            }
        }
        // With no entries, the dialog is left with the back key.
        if (entries.length == 0)
            dialog.get().onBackPressed();
        assertTrue(dialog.get().isFinishing());
        // Robolectric does not pass results between activities, so the dialog's result code and
        // intent are handed to the settings screen by hand.
        shadowOf(settings).receiveResult(request, shadowOf(dialog.get()).getResultCode(), shadowOf(dialog.get()).getResultIntent());
    }

    @Test
    public void ownFilePickedInSubfolderIsPlayedByAlertAndBackKeepsIt() throws Exception {
        File sound = new File(Environment.getExternalStorageDirectory(), "sounds/alarm.wav");
        // The folder and an empty file are created under external storage so the dialog has them
        // to show.
        sound.getParentFile().mkdirs();
        sound.createNewFile();
        pickFile("sounds", "alarm.wav");
        assertEquals(sound.getAbsolutePath(), prefs.getString("play_file_path", null));
        // Backing out of the dialog and reopening the screen must both leave the stored path as it
        // was.
        pickFile();
        assertEquals(sound.getAbsolutePath(), prefs.getString("play_file_path", null));
        Robolectric.buildActivity(SettingsActivity.class).setup(); // opened again
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sound.getAbsolutePath(), prefs.getString("play_file_path", null));

        prefs.edit().putBoolean("sound", true).commit();
        // With sound on, the alert screen's playSound player must have the picked path as its
        // source and be playing.
        Activity alert = Robolectric.buildActivity(NotLightActivity.class).setup().get();
        MediaPlayer player = ReflectionHelpers.getField(alert, "playSound");
        assertEquals(DataSource.toDataSource(sound.getAbsolutePath()), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }

    @Test
    public void ownFileThatCantBeOpenedIsNotPreviewedAndAlertsGoOnWithoutIt() {
        String gone = new File(Environment.getExternalStorageDirectory(), "gone.wav").getAbsolutePath();
        // Setting this source on any player throws IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(gone), new IOException("no such file"));
        // A stored own path with number_sound 1; the preview of it must not play.
        prefs.edit().putString("play_file_path", gone).putInt("number_sound", 1)
                .putBoolean("sound", true).putBoolean("vibro", true).commit();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.ibPlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((MediaPlayer) ReflectionHelpers.getField(settings, "mp")).isPlaying());

        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Both alert screens must still vibrate after the first tick even though the sound can't
        // load. Six more seconds of looper time pass before the next screen is built.
        for (Class<? extends Activity> alert : Arrays.asList(PulseActivity.class, NotLightActivity.class)) {
            Robolectric.buildActivity(alert).setup();
            shadowOf(Looper.getMainLooper()).idle(); // the first tick
            assertTrue(shadowOf(vibrator).isVibrating());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        }
    }
}
