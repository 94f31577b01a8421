/*
 * Shows a full-screen alert over the lock screen that repeats a sound, a vibration and, in strobe
 * mode with light on, a flash of the Strob view, once per stored interval for a stored duration.
 * onCreate reads the "settings" preferences and creates the player. onStart registers a finish
 * receiver, then builds and starts the countdown; each tick fires the alerts and the end of the
 * countdown closes the activity. onStop cancels the countdown, releases the player and camera,
 * stores the stop time and sends a message to the static handlers of NoiseMeasureService and
 * MainActivity. notLightRun and mainTimerTask are public static fields, so they are shared by
 * every instance.
 */
package com.velvitec.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.velvitec.NoiseMeasureService;
import com.velvitec.R;
import com.velvitec.constans.ConstantsClass;
import com.velvitec.constans.PrefsKey;
import com.velvitec.Strob;

public class NotLightActivity extends AppCompatActivity {

    private boolean sound;
    /**
     * Set true in onCreate and onStart and false in onStop, so it holds true only while an
     * instance is between creation or start and its stop.
     */
    public static boolean notLightRun = false;
    private boolean vibro;
    private boolean light;
    private boolean led;
    /**
     * Tick interval in ms: 60000 divided by the stored per-minute count.
     */
    private Long frequency;
    private Window wind;
    /**
     * Alert duration in ms: stored minutes times MILISEC_IN_MIN.
     */
    private Integer timer;
    /**
     * Rebuilt on every onStart and nulled in onStop, so it is null whenever no instance is
     * started.
     */
    public static CountDownTimer mainTimerTask;
    private CountDownTimer ledTimerTask;
    private MediaPlayer playSound;
    private Strob svCustom;

    private Uri playFilePathUri;
    private Camera cam;
    /**
     * Closes the activity when a broadcast with action "xyz" arrives. It is registered in onStart
     * and unregistered in onStop, so it only listens while started.
     */
    private final BroadcastReceiver finishReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            NotLightActivity.this.finish();
        }
    };

    /**
     * The window flags are set before super.onCreate and setContentView so the layout is built
     * full-screen. loadSettings must run before MediaPlayer.create because it fills
     * playFilePathUri.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
//          Remove notification bar
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
//        Let the window extend beyond the screen
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        super.onCreate(savedInstanceState);
        loadSettings();


        setContentView(R.layout.activity_notlight);

        svCustom = (Strob) findViewById(R.id.svCustom);

        playSound = MediaPlayer.create(getApplicationContext(), playFilePathUri);


        notLightRun = true;
    }

    private void initMainTimerTask() {

        // The extra 2000 ms lengthens the countdown past the stored duration. Example: with timer
        // 60000 and a stored frequency of 4, the interval is 15000 and the countdown is 62000, so
        // ticks near 62000, 47000, 32000 and 17000 alert, and the tick near 2000 ends it.
        mainTimerTask = new CountDownTimer(timer + 2000, frequency) {
            public void onTick(long millisUntilFinished) {
                // A tick within one interval of the end closes the activity instead of firing
                // alerts.
                if (millisUntilFinished <= frequency) {
                    finish();
                } else {
                    if (sound) {
                        if (playSound == null)
                            playSound = MediaPlayer.create(getApplicationContext(), playFilePathUri);
                        // Method to start music; create gives null for a sound that can't be opened
                        if (playSound != null)
                            playSound.start();
                    }
                    if (vibro) {
                        Vibrator vi = (Vibrator) getSystemService(
                                Context.VIBRATOR_SERVICE);
                        // Each tick vibrates for 5000 ms.
                        vi.vibrate(5000);
                    }
                    // Flashing needs both light on and strobe mode (led true) chosen in settings.
                    if (led && light)
                        ledTask();
                }
            }

            public void onFinish() {
                            finish();
            }
        };

        // One-shot 5000 ms timer: its onFinish turns the Strob flash off five seconds after
        // ledTask starts it.
        ledTimerTask = new CountDownTimer(5000, 1000) {

            public void onTick(long millisUntilFinished) {}

            public void onFinish() {
                svCustom.unflash();
            }
        };

    }

    /**
     * ledTimerTask exists here because initMainTimerTask creates it before the main timer starts
     * ticking.
     */
    private void ledTask() {
        svCustom.flash();
        ledTimerTask.start();
    }

    void ledon() {
        cam = Camera.open();
        Camera.Parameters p = cam.getParameters();
        p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
        cam.setParameters(p);
        cam.startPreview();
        cam.autoFocus(new Camera.AutoFocusCallback() {
            public void onAutoFocus(boolean success, Camera camera) {
            }
        });
    }

    void ledoff() {
        cam.stopPreview();
        cam.release();
        cam = null;
    }


    public void loadSettings() {
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        vibro = prefs.getBoolean("vibro", false);
        sound = prefs.getBoolean("sound", false);
        light = prefs.getBoolean("light", false);
        timer = prefs.getInt("minutes", 1) * ConstantsClass.MILISEC_IN_MIN;
        // Example: a stored 4 gives 15000 ms. A stored 0 makes the long division throw
        // ArithmeticException.
        frequency = 60000L / prefs.getInt("frequency", 1);
        // Without a stored path, the default is the URI of the first raw resource.
        playFilePathUri = Uri.parse(prefs.getString("play_file_path", SettingsActivity.chooseRaw(this, 0)));
        // SCREEN means screen mode (led false); any other value, such as STROB from SettingsActivity,
        // selects the strobe.
        Integer which = prefs.getInt("which_light", ConstantsClass.SCREEN);
        if (which.equals(ConstantsClass.SCREEN))
            led = false;
        else led = true;

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on each start to pair with unregisterReceiver in onStop. Unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        registerReceiver(finishReciever, new IntentFilter("xyz"));
        // A fresh timer is needed because onStop cancels the old one and sets it to null.
        initMainTimerTask();
        mainTimerTask.start();
        notLightRun = true;


    }

    @Override
    protected void onStop() {
        super.onStop();

        // пометим, что заснул последний раз сейчас
        saveSharedPreferences("last_finish", System.currentTimeMillis());

        // Both handlers get their message code with the Integer 1 as the message object.
        Message msg = NoiseMeasureService.mhandle.obtainMessage(PrefsKey.MSG_FALSE_ANTISNORE, 1);
        NoiseMeasureService.mhandle.sendMessage(msg);

        Message msg1 = MainActivity.mhandle.obtainMessage(PrefsKey.MSG_CHECK_ACTIVE, 1);
        MainActivity.mhandle.sendMessage(msg1);

       // Cancelling stops ticks that would otherwise keep playing, vibrating or calling finish
       // after the activity stops.
       if(mainTimerTask!=null) {
           mainTimerTask.cancel();
           mainTimerTask = null;
       }

        // The player is released and dropped in both branches so onTick creates a fresh one after a
        // restart.
        if (playSound != null && playSound.isPlaying()) {
            playSound.stop();
            playSound.release();
            playSound = null;
        } else if(playSound!=null) {
            playSound.release();
            playSound = null;
        }
        // Releases a camera opened by ledon so it is free again.
        if(cam!=null)
        {
            cam.stopPreview();
            cam.release();
            cam=null;
        }
        unregisterReceiver(finishReciever);
        notLightRun = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        wind = this.getWindow();
        // The keyguard is dismissed alongside show-when-locked and turn-screen-on so the alert
        // appears over the lock screen.
        wind.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        wind.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        wind.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON );
    }

    /**
     * commit writes synchronously, so last_finish is stored before onStop goes on to send its
     * messages.
     */
    private void saveSharedPreferences(String key, Long value) {
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }
}
