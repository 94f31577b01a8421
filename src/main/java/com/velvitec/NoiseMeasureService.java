/*
 * Runs a background loop that records from the microphone and reads an RMS dB level about every
 * 200 ms. While MainActivity runs, it forwards each level to MainActivity's handler. When alerting
 * is active and a level exceeds the stored threshold inside the daily time window, it launches
 * PulseActivity or NotLightActivity and stops itself. Settings come from the "settings"
 * preferences and are reloaded on a "loadSettings" broadcast, on MSG_TO_SERVICE and before each
 * trigger. The static flags are shared with other classes, and onDestroy clears isMeter, which
 * ends the loop.
 */
package com.velvitec;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.velvitec.activities.MainActivity;
import com.velvitec.activities.NotLightActivity;
import com.velvitec.activities.PulseActivity;
import com.velvitec.activities.SettingsActivity;
import com.velvitec.constans.ConstantsClass;
import com.velvitec.constans.PrefsKey;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NoiseMeasureService extends Service {
	private static final String TAG = NoiseMeasureService.class.getSimpleName();
	private RawRecorder mRecorder;
	private int mResolution = 3;
	private int mSampleRate = 8000;
	private String SD_CARD_PATH = Environment.getExternalStorageDirectory()
			.getPath();

	/**
	 * Static and replaced on every onCreate; other classes post MSG_TO_SERVICE here to switch
	 * alerting on.
	 */
	public static Handler mhandle;
	private float soundLevel;
	private boolean vibro;
	private boolean light;
	private boolean sound;
	private boolean timeTrue;
	private Integer frequency;
	private Integer timeFrom;
	private Integer timeTo;
	private boolean ledTask;
	private Integer timer;
	private int whichLights;
	private String playFilePath;
	NoiseMeasureService mMeasureService;
	/**
	 * True from onCreate until onDestroy.
	 */
	public static boolean serviceStarted = false;
	/**
	 * Enables threshold checks in the measuring loop; set by MSG_TO_SERVICE, cleared in onDestroy.
	 */
	public static boolean isActive = false;
	/**
	 * Keeps the measuring loop running; set in onStartCommand, cleared in onDestroy.
	 */
	public static boolean isMeter = false;
	private Integer color;
	File tempFile;
	/**
	 * True when "last_finish" is under 10,000 ms old; while set, no alert is triggered.
	 */
	private boolean isWait;
	private long lastFinish;

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered here and unregistered in onDestroy, so the pair must stay balanced.
		registerReceiver(loadSettingsReciever, new IntentFilter("loadSettings"));
		tempFile = new File(SD_CARD_PATH + "/record.wav");
		serviceStarted = true;
		loadSettings();
		// The handler is bound to the thread running onCreate, so handleMessage runs there rather
		// than on the measuring thread.
		mhandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// MSG_TO_SERVICE reloads the settings and turns on alerting; MSG_FALSE_ANTISNORE does
				// nothing.
				case PrefsKey.MSG_TO_SERVICE: {
					Log.i(TAG, " " + msg.obj);
					loadSettings();
					isActive = true;
				}
					break;
				case PrefsKey.MSG_FALSE_ANTISNORE: {

				}
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			}
		};
	}

	@Override
	public void onDestroy() {
		isActive = false;
		timeTrue = false;
		isMeter = false;
		serviceStarted = false;
		// Stopping before release keeps the recorder's state order; release also nulls mRecorder,
		// so getRmsdb then returns 0.
		stopRec();
		releaseResources();
		unregisterReceiver(loadSettingsReciever);
		Log.v(TAG, "NoiseMeasureServiceLog destroy");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		isMeter = true;
		runThread();
		Log.v(TAG, "NoiseMeasureServiceLog start");
		return super.onStartCommand(intent, flags, startId);
	}

	private void runThread() {
		// Each start command builds its own single-thread pool; shutdown() refuses further tasks
		// but lets the submitted loop run to its end.
		ExecutorService pool = Executors.newFixedThreadPool(1);
		pool.execute(new MeasureNoise());
		pool.shutdown();
	}

	class MeasureNoise extends Thread {
		@Override
		public void run() {
			loadSettings();
			// Repeats until inside the time window or until metering stops; each pass outside the
			// window sleeps a minute.
			do {
				beginRecordingInTime();
			} while (!timeTrue && isMeter);
			// Each pass reads one level; the 200 ms sleep in sendMessage sets the pace.
			while (isMeter) {
				Float level = getRmsdb();
				Log.i(TAG, level.toString());
				sendMessage(level);
				if (isActive) {
					doForTime();
					// A trigger needs all of these: the level above the threshold, the time
					// window, neither alert activity running, and no finish in the last 10 s.
					if (level > soundLevel && timeTrue && !PulseActivity.pulseRun && !NotLightActivity.notLightRun && !isWait){
						loadSettings();
						// With light on and LED mode off, PulseActivity gets the color. Otherwise,
						// in LED mode or with light off, NotLightActivity is used.
						if (!ledTask && light) {
							if (!ledTask && light) {
								Intent intent = new Intent(
										NoiseMeasureService.this,
										PulseActivity.class);
								intent.putExtra("color", color);
								intent.putExtra("frequency",
										frequency.longValue());
								intent.putExtra("minutes", timer);
								intent.putExtra("light", light);
								intent.putExtra("sound", sound);
								intent.putExtra("vibro", vibro);
								intent.putExtra("led", ledTask);
								intent.putExtra("play_file_path", playFilePath);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						} else {
							Intent intent = new Intent(
									NoiseMeasureService.this,
									NotLightActivity.class);
							intent.putExtra("frequency", frequency.longValue());
							intent.putExtra("minutes", timer);
							intent.putExtra("sound", sound);
							intent.putExtra("vibro", vibro);
							intent.putExtra("led", ledTask);
							intent.putExtra("play_file_path", playFilePath);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
						// onDestroy then clears isMeter, so the while condition ends the loop.
						stopSelf();
					}
				}

			}
			stopSelf();
		}

		private void beginRecordingInTime() {
			// While MainActivity runs, the time window is ignored and recording starts at once.
			if (MainActivity.isMainRun) {
				timeTrue = true;
				isMeter = true;
			} else {
				doForTime();
			}
			if (timeTrue) {
				startRecording(mSampleRate, mResolution, tempFile);
				isMeter = true;
			} else {
				try {
					// Outside the time window nothing is recorded; after the minute the window is
					// checked again.
					Thread.sleep(ConstantsClass.MILISEC_IN_MIN);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		private void sendMessage(Float level) {
			try {
				Thread.sleep(200);
				// The message object is the Float level; nothing is sent when MainActivity isn't
				// running.
				if (MainActivity.isMainRun) {
					Message message = MainActivity.mhandle.obtainMessage(
							PrefsKey.MSG_FROM_SERVICE, level);
					MainActivity.mhandle.sendMessage(message);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

	public void loadSettings() {
		SharedPreferences pref = getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		vibro = pref.getBoolean("vibro", false);
		light = pref.getBoolean("light", false);
		sound = pref.getBoolean("sound", false);
		soundLevel = pref.getFloat("sound_level", 45f);
		color = pref.getInt("color", 1);
		lastFinish = pref.getLong("last_finish", -1);
		// Example: a finish 4,000 ms ago gives isWait true; 12,000 ms ago gives false; no stored
		// value (-1) gives false.
		if (lastFinish != -1){
			if (System.currentTimeMillis() - lastFinish < 10000){
				isWait = true;
			}else{
				isWait = false;
			}
		}else{
			isWait = false;
		}
		soundLevel = pref.getFloat("sound_level", 45f);
		color = pref.getInt("color", 1);
		// "minutes" is scaled by MILISEC_IN_MIN. "frequency" is integer-divided into it, so a
		// stored 4 gives a quarter of MILISEC_IN_MIN, and a stored 0 throws ArithmeticException.
		timer = pref.getInt("minutes", 1) * ConstantsClass.MILISEC_IN_MIN;
		frequency = ConstantsClass.MILISEC_IN_MIN / (pref.getInt("frequency", 1));
		timeFrom = pref.getInt("time_from", 1);
		timeTo = pref.getInt("time_to", 1);
		playFilePath = pref.getString("play_file_path",
				SettingsActivity.chooseRaw(this, 0));
		whichLights = pref.getInt("which_light", ConstantsClass.SCREEN);
		// SCREEN is the only value that turns LED mode off; any other stored value turns it on.
		if (whichLights == ConstantsClass.SCREEN) {
			ledTask = false;
		} else {
			ledTask = true;
		}
	}

	/**
	 * Three state checks follow: after construction, after prepare and after start. A failure is
	 * only logged, never thrown, so the caller carries on and getRmsdb may read 0.
	 */
	public void startRecording(int samplingRate, int resolution, File recFile) {

		try {
			mRecorder = new RawRecorder(MediaRecorder.AudioSource.MIC,
					samplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					resolution);
			/* Ensure the RawRecorder is initialized properly */
			if (mRecorder.getState() == RawRecorder.State.ERROR) {
				mRecorder = null;
				throw new IOException(getString(R.string.error_cant_create_recorder));
			}
			mRecorder.setOutputFile(recFile);
			mRecorder.prepare();
			/* Ensure the RawRecorder is initialized properly */
			if (mRecorder.getState() != RawRecorder.State.READY) {
				releaseResources();
				throw new IOException(getString(R.string.error_cant_create_recorder));
			}
			mRecorder.start();

			/* Ensure the RawRecorder has started properly */
			if (mRecorder.getState() != RawRecorder.State.RECORDING) {
				releaseResources();
				throw new IOException(getString(R.string.error_cant_create_recorder));
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void stopRec() {
		if (mRecorder != null && mRecorder.isRecording()) {
			mRecorder.stop();
		}
	}

	/**
	 * Returns 0 when no recorder exists, for example after a failed start.
	 */
	public float getRmsdb() {
		if (mRecorder == null)
			return 0;
		return mRecorder.getRmsdb();
	}

	protected void releaseResources() {

		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
	}

	/**
	 * Fired when DrawingSeekBar's thumb is released, so a new threshold and window take effect at
	 * once.
	 */
	private final BroadcastReceiver loadSettingsReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadSettings();
			doForTime();
		}
	};

	/**
	 * Compares the current minute of the day with the stored window, bounds exclusive; the
	 * defaults here are 0 and 360. For 60 to 360 at 02:00 (120), timeTrue is true. For 1320 to 360
	 * at 01:00: 60 + 1439 = 1499 and 360 + 1439 = 1799, and 1320 < 1499 < 1799 gives true. At
	 * 12:00 (720) it gives false. Equal bounds also take the wrapping branch.
	 */
	private void doForTime() {
		SharedPreferences pref = getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		timeFrom = pref.getInt("time_from", 0);
		timeTo = pref.getInt("time_to", 60 * 6);

		Calendar c = Calendar.getInstance();

		Integer hours = c.get(Calendar.HOUR_OF_DAY);
		Integer minute = c.get(Calendar.MINUTE);
		Integer timeInMinutes = hours * 60 + minute;

		if (timeFrom < timeTo) {
			timeTrue = false;
			if (timeFrom < timeInMinutes && timeTo > timeInMinutes)
				timeTrue = true;
		} else {
			// the interval wraps past midnight
			if (timeInMinutes < timeTo) {
				timeInMinutes += 24 * 60 - 1;
			}
			timeTo += 24 * 60 - 1;

			Log.i("timeFrom", timeFrom.toString());
			Log.i("timeInMinutes", timeInMinutes.toString());
			Log.i("timeTo", timeTo.toString());
			timeTrue = false;
			if (timeFrom < timeInMinutes && timeTo > timeInMinutes) {
				timeTrue = true;
			}
		}
		// The 10-second wait is refreshed here too, since this runs on every loop pass while
		// active.
		lastFinish = pref.getLong("last_finish", -1);
		if (lastFinish != -1){
			if (System.currentTimeMillis() - lastFinish < 10000){
				isWait = true;
			}else{
				isWait = false;
			}
		}else{
			isWait = false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound, so binding yields null.
		return null;
	}

}
