/*
 * Shows a full-screen alert over the lock screen that repeats a colour pulse, a sound and a
 * vibration, once per stored interval for a stored duration. onCreate loads the "settings"
 * preferences and two chained animations: a fade-in whose end starts a fade-out, which ends by
 * painting the view black. onStart registers a finish receiver and builds a new player and the
 * countdown. When sound is on, the countdown starts only after the player reports it is prepared;
 * otherwise it starts at once. onStop cancels the countdown, releases the player, stores the stop
 * time and messages the static handlers of NoiseMeasureService and MainActivity. pulseRun is a
 * public static flag set true in onCreate and false in onStop.
 */
package com.velvitec.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.velvitec.NoiseMeasureService;
import com.velvitec.R;
import com.velvitec.constans.ConstantsClass;
import com.velvitec.constans.PrefsKey;

import java.io.IOException;

public class PulseActivity extends AppCompatActivity {

    protected static final String TAG = "PulseActivity";
    private boolean sound;
    public static boolean pulseRun = false;
    private boolean vibro;
    private boolean light;
    private Long frequency;
    private Window wind;
    private Integer timer;
    /**
     * Static, rebuilt on every onStart and set to null in onStop.
     */
    public static CountDownTimer mainTimerTask;
    private ImageView view;
    private MediaPlayer playSound;
    private Integer colors;
    private Animation anim = null;
    private Animation animDown = null;
    private String responcePath;

    private Uri playFilePathUri;
    /**
     * Last step of a pulse: once the fade-out ends, the background goes back to black until the
     * next tick paints a colour.
     */
    Animation.AnimationListener animationFadeOutListener =
            new Animation.AnimationListener() {

                public void onAnimationEnd(Animation a) {
                    view.setBackgroundColor(Color.BLACK);
                }

                @Override
                public void onAnimationRepeat(Animation a) {
                }

                @Override
                public void onAnimationStart(Animation a) {
                }
            };
    /**
     * Chains the two animations: when the fade-in ends, the fade-out starts on the same view.
     */
    Animation.AnimationListener animationFadeInListener =
            new Animation.AnimationListener() {

                public void onAnimationEnd(Animation a) {
                    view.startAnimation(animDown);
                }

                @Override
                public void onAnimationRepeat(Animation a) {
                }

                @Override
                public void onAnimationStart(Animation a) {
                }
            };
    /**
     * Finishes the activity on a broadcast with action "xyz". It is registered in onStart and
     * unregistered in onStop.
     */
    private final BroadcastReceiver finishReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            PulseActivity.this.finish();
        }
    };

    /**
     * Window flags are set before super.onCreate and setContentView so the layout is built
     * full-screen. loadSettings runs before the timer is built, because the timer reads timer,
     * frequency and the alert switches.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
//        Remove notification bar
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
//        Let the window extend beyond the screen
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        super.onCreate(savedInstanceState);
        loadSettings();
        pulseRun = true;


        setContentView(R.layout.activity_pulse);
        view = (ImageView) findViewById(R.id.view);

        // The listeners are attached here once. Every tick then reuses the same two Animation
        // objects.
        anim = AnimationUtils.loadAnimation(this, R.anim.myalpha);
        animDown = AnimationUtils.loadAnimation(this, R.anim.myalpha_down);
        anim.setAnimationListener(animationFadeInListener);
        animDown.setAnimationListener(animationFadeOutListener);

    }

    @Override
    protected void onResume() {
        super.onResume();
        wind = this.getWindow();
        wind.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        wind.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        wind.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON );
    }

    private void initMainTimerTask() {

        // Example: with timer 60000 and a stored frequency of 4, the interval is 15000 and the
        // countdown is 62000. Ticks near 62000, 47000, 32000 and 17000 pulse, and the tick near
        // 2000 finishes.
        mainTimerTask = new CountDownTimer(timer + 2000, frequency) {
            public void onTick(long millisUntilFinished) {
                // A tick within one interval of the end closes the activity instead of firing
                // alerts.
                if (millisUntilFinished <= frequency) {
                    finish();
                } else {
                    if (light) {
                        // The colour is painted first, then faded in. The fade-out listener
                        // returns the view to black afterwards.
                        switchColors(colors);
                        view.startAnimation(anim);
                    }
                    if (sound) {
                        // Relies on playSound being prepared; with sound on, the timer is only
                        // started from onPrepared in onStart.
                        playSound.start();
                    }
                    if (vibro) {
                        Vibrator vi = (Vibrator) getSystemService(
                                Context.VIBRATOR_SERVICE);
                        // Vibrates for 5000 ms on each tick.
                        vi.vibrate(5000);
                    }
                }
            }

            public void onFinish() {
                finish();


            }
        };


    }


    public void loadSettings() {
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        vibro = prefs.getBoolean("vibro", false);
        light = prefs.getBoolean("light", false);
        sound = prefs.getBoolean("sound", false);
        // Colour code 1 to 5 chosen in settings. It defaults to 1, which switchColors paints
        // white.
        colors = prefs.getInt("color", 1);
        //turn minutes to ms
        timer = prefs.getInt("minutes", 1) * ConstantsClass.MILISEC_IN_MIN;
        // Example: a stored 4 gives 15000 ms between ticks. A stored 0 throws ArithmeticException.
        frequency = 60000L / prefs.getInt("frequency", 1);
        // Without a stored path, the default is the URI of the first raw resource.
        playFilePathUri = Uri.parse(prefs.getString("play_file_path", SettingsActivity.chooseRaw(this, 0)));
    }

    /**
     * Maps 1 white, 2 red, 3 green, 4 blue, 5 yellow. Any other code leaves the background as it
     * was, so that pulse fades in black.
     */
    private void switchColors(Integer colors) {

        switch (colors) {
            case 1:
                view.setBackgroundColor(Color.WHITE);
                break;
            case 2:
                view.setBackgroundColor(Color.RED);
                break;
            case 3:
                view.setBackgroundColor(Color.GREEN);
                break;
            case 4:
                view.setBackgroundColor(Color.BLUE);
                break;
            case 5:
                view.setBackgroundColor(Color.YELLOW);
                break;

        }

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregisterReceiver in onStop. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        registerReceiver(finishReciever, new IntentFilter("xyz"));

        // A new player is built on each start because onStop releases and nulls it.
        playSound = new MediaPlayer();
        try {
            // If the source cannot be set, the error is printed and the alert goes on without sound.
            playSound.setDataSource(this, playFilePathUri);
        } catch (IOException e) {
            // After this, sound stays false for this instance, because loadSettings runs only in
            // onCreate.
            e.printStackTrace();
            sound = false;
        }
        // Start the timer once the music is prepared
        playSound.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mediaplayer) {
                // With sound on, this is the only place the countdown starts, so the first tick's
                // playSound.start() finds a prepared player.
                mainTimerTask.start();

            }
        });
        // Must come before prepareAsync, since onPrepared calls mainTimerTask.start() and would
        // find null or a cancelled timer otherwise.
        initMainTimerTask();
        // With sound off, the player is never prepared and the timer starts at once.
        if (sound)
            playSound.prepareAsync();
        else
            mainTimerTask.start();


    }

    @Override
    protected void onStop() {

        super.onStop();

        // Cancelling stops ticks that would otherwise play, vibrate or finish after the stop.
        if (mainTimerTask != null) {
            mainTimerTask.cancel();
            mainTimerTask = null;
        }

        // Both branches release and null the player, because onStart builds a fresh one.
        if (playSound != null && playSound.isPlaying()) {
            playSound.stop();
            playSound.release();
            playSound = null;
        } else if (playSound != null) {
            playSound.release();
            playSound = null;
        }

        // пометим, что заснул последний раз сейчас
        saveSharedPreferences("last_finish", System.currentTimeMillis());

        // Each handler gets its message code with the Integer 1 as the message object.
        Message msg = NoiseMeasureService.mhandle.obtainMessage(PrefsKey.MSG_FALSE_ANTISNORE, 1);
        NoiseMeasureService.mhandle.sendMessage(msg);

        Message msg1 = MainActivity.mhandle.obtainMessage(PrefsKey.MSG_CHECK_ACTIVE, 1);
        MainActivity.mhandle.sendMessage(msg1);
        pulseRun = false;
        // Matches the registration in onStart.
        unregisterReceiver(finishReciever);

    }

    /**
     * commit writes synchronously, so last_finish is stored before the handler messages are sent.
     */
    private void saveSharedPreferences(String key, Long value) {
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

}
