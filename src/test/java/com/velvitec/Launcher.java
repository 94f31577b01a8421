/*
 * Drives the app in 50 ms steps. Each step sleeps that long in real time, advances the main
 * looper's clock by the same amount and calls host, so audio read at real-time pace on the
 * recording thread stays level with the app's timers. host turns what the app asked Android for
 * into Robolectric controller calls. It keeps the screens as a stack whose last entry is in front,
 * and at most one service controller. Taps are worked through one entry per 20 steps. Microphone
 * opens the WAV stream once and serves it to every AudioRecord the app creates.
 */
package com.velvitec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvitec.activities.MainActivity;
import com.velvitec.constans.PrefsKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.sound.sampled.AudioSystem;

/**
 * The app's start under Robolectric, its host; not a test (surefire's default names skip it), run
 * by the README's start command. It launches MainActivity as Android does and then does the host's
 * part: it runs the services and screens that the app starts, delivers results, stops what stopped
 * itself, plays the WAV file -Dwav into the microphone at the pace of a real one, accepts the app's
 * sounds, gives the device a camera flash and taps the views named in -Dtaps, one a second, on the
 * screen in front, for -Dseconds. A tap is an id ("bSettings"), an id with a value for a list or a
 * bar ("sMinutes=2"), an id with a touch height in px ("flBar@100"), an entry's text in a list, or
 * "back". Each screen is printed when it opens and saved as a PNG under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * 20 steps make a second, so with the default 10 seconds the loop runs at most 200 steps.
     */
    private static final int STEP_MS = 50;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ArrayList<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Screens started for a result; close passes each one's result to the screen below.
     */
    private final HashSet<Activity> owingResult = new HashSet<>();
    /**
     * Null while no service runs; every start intent goes to the same instance.
     */
    private ServiceController<NoiseMeasureService> service;
    /**
     * The wrapper last installed in MainActivity.mhandle. A different value there means a new
     * MainActivity replaced it.
     */
    private Handler spied;
    /**
     * Numbers the saved pictures in order.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        // Relative paths are made absolute against the working directory.
        File storage = new File(System.getProperty("storage", "target/storage")).getAbsoluteFile();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // The provider is asked once per AudioRecord.
        ShadowAudioRecord.setSourceProvider(new Microphone(System.getProperty("wav", ""))::source);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // With no -Dtaps this gives one empty entry, which the loop treats as the end of the taps.
        String[] taps = System.getProperty("taps", "").split(",");
        int seconds = Integer.parseInt(System.getProperty("seconds", "10"));

        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        int tap = 0;
        // Ends early once the last screen has closed.
        for (int step = 1; step <= seconds * 1000 / STEP_MS && !screens.isEmpty(); step++) {
            Thread.sleep(STEP_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            host();
            // Step 20 taps the first entry and step 40 the second. An empty entry stops all later
            // ones, so "a,,b" never taps b.
            if (step % (1000 / STEP_MS) == 0 && tap < taps.length && !taps[tap].isEmpty())
                tap(taps[tap++]);
        }
        if (!screens.isEmpty())
            snap(front().get());
        if (service != null)
            service.destroy();
    }

    private ActivityController<? extends Activity> front() {
        return screens.get(screens.size() - 1);
    }

    /** Does what Android does with what the app asked for since the last step. */
    private void host() throws Exception {
        Intent intent;
        // Drains every start request: the first creates the service, and each startCommand reuses
        // it with start id 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null)
                service = Robolectric.buildService(NoiseMeasureService.class, intent).create();
            service.startCommand(0, 1);
            System.out.println("service started: " + intent.getComponent().getShortClassName());
        }
        // Destroyed here, as Android would after stopSelf, so a later start builds a new instance.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
            System.out.println("service stopped itself");
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null)
            open(intent);
        // Closes from the top down while screens are finishing, so a screen below that also
        // finished goes too.
        while (!screens.isEmpty() && front().get().isFinishing())
            close();
        if (MainActivity.mhandle != null && MainActivity.mhandle != spied)
            spyLevels();
    }

    /**
     * The intent must name its component, as the launch intent does.
     */
    private void open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> below = screens.isEmpty() ? null : front();
        // Follows Android's order: the screen below is pictured and paused, the new one created
        // and resumed, and then the one below stopped.
        if (below != null) {
            snap(below.get());
            below.pause();
        }
        screens.add(Robolectric.buildActivity(screen, intent).setup());
        // The lower screen's shadow records a startActivityForResult. If there was one, the new
        // screen owes it a result.
        if (below != null && shadowOf(below.get()).getNextStartedActivityForResult() != null)
            owingResult.add(front().get());
        System.out.println("screen opened: " + screen.getSimpleName());
        if (below != null)
            below.stop();
    }

    private void close() throws IOException {
        // Pops the front screen, pauses it and hands its result down. It then restarts and resumes
        // the screen now in front, and only then stops and destroys the popped one.
        ActivityController<? extends Activity> top = screens.remove(screens.size() - 1);
        snap(top.get());
        top.pause();
        if (!screens.isEmpty()) {
            Activity below = front().get();
            if (owingResult.remove(top.get()))
                shadowOf(below).receiveResult(top.getIntent(), shadowOf(top.get()).getResultCode(),
                        shadowOf(top.get()).getResultIntent());
            front().restart().resume();
        }
        top.stop().destroy();
        System.out.println("screen closed: " + top.get().getClass().getSimpleName());
    }

    /** Prints each level that reaches the main screen, then lets the screen handle it. */
    private void spyLevels() {
        // Kept so the wrapper forwards every message, after printing levels, to the screen's own
        // handler.
        final Handler screen = MainActivity.mhandle;
        spied = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == PrefsKey.MSG_FROM_SERVICE)
                    System.out.printf("level %.1f dB%n", (Float) msg.obj);
                screen.handleMessage(msg);
            }
        };
        MainActivity.mhandle = spied;
    }

    private void tap(String name) {
        Activity activity = front().get();
        System.out.println("tap " + name + " on " + activity.getClass().getSimpleName());
        if (name.equals("back")) {
            activity.onBackPressed();
            return;
        }
        // "sMinutes=2" splits into sMinutes and 2, and "flBar@100" into flBar and 100; a plain
        // name stays whole.
        String[] parts = name.split("[=@]");
        // getIdentifier returns 0 for an unknown id name.
        int id = activity.getResources().getIdentifier(parts[0], "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null) {
            // Falls back to the whole tap text as an entry's text. The match must sit directly in
            // an AdapterView, or the cast fails.
            view = withText(activity.getWindow().getDecorView(), name);
            if (view == null)
                throw new IllegalArgumentException("No view " + name + " on " + activity.getClass().getSimpleName());
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
        } else if (name.contains("@")) {
            // A down and an up at x 10 and the given y, at the same moment, make one tap.
            long now = SystemClock.uptimeMillis();
            float y = Float.parseFloat(parts[1]);
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y, 0));
        } else if (view instanceof AdapterView && parts.length > 1) {
            ((AdapterView<?>) view).setSelection(Integer.parseInt(parts[1]));
        } else if (view instanceof ProgressBar && parts.length > 1) {
            ((ProgressBar) view).setProgress(Integer.parseInt(parts[1]));
        } else {
            // An id with no value, or a view that takes none, is clicked.
            view.performClick();
        }
    }

    /**
     * Searches depth first, children in order, and the first match wins.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private void snap(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out has width 0 and is not saved.
        if (root.getWidth() == 0)
            return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, the third picture, of MainActivity, is target/screens/03-MainActivity.png;
        // shots grows only for pictures actually saved.
        File file = new File("target/screens", String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    /** The microphone: the WAV file in the recording's format, at its pace, then silence. */
    static class Microphone {
        private final String wav;
        private InputStream samples;
        private int silence;
        private int bytesPerSecond;

        Microphone(String wav) {
            this.wav = wav;
        }

        /**
         * Synchronized, and the stream is opened only for the first AudioRecord and shared by all
         * later ones. A new recording therefore goes on where the last one stopped, in the first
         * recording's format.
         */
        synchronized ShadowAudioRecord.AudioRecordSource source(AudioRecord record) {
            if (samples == null) {
                // For 8000 Hz mono 16-bit this is signed little-endian PCM with 2-byte frames and
                // 16000 bytes a second.
                boolean eight = record.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT;
                javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(
                        eight ? javax.sound.sampled.AudioFormat.Encoding.PCM_UNSIGNED
                                : javax.sound.sampled.AudioFormat.Encoding.PCM_SIGNED,
                        record.getSampleRate(), eight ? 8 : 16, record.getChannelCount(),
                        record.getChannelCount() * (eight ? 1 : 2), record.getSampleRate(), false);
                // 128 is the midpoint of unsigned 8-bit; for 16-bit, zero bytes give zero samples.
                silence = eight ? 128 : 0;
                bytesPerSecond = format.getFrameSize() * record.getSampleRate();
                try {
                    // AudioSystem converts the file to this format; with no -Dwav there is only
                    // silence.
                    samples = wav.isEmpty() ? InputStream.nullInputStream() : AudioSystem.getAudioInputStream(format,
                            AudioSystem.getAudioInputStream(new BufferedInputStream(new FileInputStream(wav))));
                } catch (Exception e) {
                    throw new IllegalArgumentException("Can't play " + wav + " into the microphone", e);
                }
            }
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    try {
                        // Short reads near the end are padded with silence, so every successful
                        // call returns the full size.
                        int read = samples.readNBytes(data, offset, size);
                        Arrays.fill(data, offset + read, offset + size, (byte) silence);
                        // Each read takes as long as its audio: 3200 bytes at 16000 bytes a second
                        // sleep 200 ms.
                        Thread.sleep(1000L * size / bytesPerSecond);
                    } catch (IOException | InterruptedException e) {
                        // AudioRecord.ERROR is negative, and RawRecorder's loop skips such reads.
                        return AudioRecord.ERROR;
                    }
                    return size;
                }
            };
        }
    }
}
