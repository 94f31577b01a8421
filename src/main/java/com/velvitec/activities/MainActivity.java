/*
 * Shows the alert settings, loads them from shared preferences into the views, and saves each
 * change back at once. It also turns the noise service's alerting on or off, talking to
 * NoiseMeasureService through static members on both sides. The service's levels and status arrive
 * at mhandle. Activation starts the service if needed and, one second later, sends MSG_TO_SERVICE
 * to the service's handler, while turning off clears the service's isActive flag. isMainRun is
 * true between onResume and onPause.
 */
package com.velvitec.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velvitec.DrawingSeekBar;
import com.velvitec.NoiseMeasureService;
import com.velvitec.R;
import com.velvitec.constans.ConstantsClass;
import com.velvitec.constans.PrefsKey;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * The service records at once and sends its levels here while this is true.
     */
    public static boolean isMainRun = false;
    /**
     * Static and reassigned by each onCreate, so other classes post to whichever screen created it
     * last.
     */
    public static Handler mhandle;

    private DrawingSeekBar drawingSeekBar;
    private CheckBox cbSound;
    private CheckBox cbLight;
    private CheckBox cbVibro;
    private Spinner sMinutes;
    private Spinner sFrequency;
    private TextView tvTimeFrom;
    private TextView tvTimeTo;
    private SeekBar sbTimeFrom;
    private SeekBar sbTimeTo;
    private ToggleButton tbActive;

    /**
     * These are the spinner choices. Preferences store the chosen value, not its position, and
     * getIndex maps a stored value back.
     */
    private Integer[] numberMinutes = {1, 2, 3, 5, 10, 15};
    private Integer[] numberFrequencies = {1, 2, 3, 4, 6, 12};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Built without a looper, so it takes the thread running onCreate, the main one, and
        // handleMessage runs on the UI thread.
        mhandle = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // msg.obj must be a Float; a level of 52.37 becomes progress 5237, with the
                    // cast dropping any further fraction.
                    case PrefsKey.MSG_FROM_SERVICE:
                        // The bar works in hundredths of a level.
                        drawingSeekBar.setProgress((int) ((Float) msg.obj * 100));
                        break;
                    case PrefsKey.MSG_CHECK_ACTIVE:
                        // The service stopped itself when it opened the alert screen.
                        if (tbActive.isChecked())
                            activate();
                        break;
                    // Arrives one second after activate. NoiseMeasureService.mhandle is read only
                    // here, after the service has had that second to be created.
                    case PrefsKey.MSG_DELAY_ACTIVATE:
                        NoiseMeasureService.mhandle.sendEmptyMessage(PrefsKey.MSG_TO_SERVICE);
                        break;
                }
            }
        };
        // initViews must come first because loadSettings sets the views it finds. The listeners it
        // attaches fire during loading and save the same values back.
        initViews();
        loadSettings();
        if (!NoiseMeasureService.serviceStarted)
            startService(new Intent(this, NoiseMeasureService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        isMainRun = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isMainRun = false;
    }

    private void initViews() {
        SharedPreferences prefs = getSharedPreferences(PrefsKey.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // max 10000 is level 100; the bar's outline is 300 px tall.
        drawingSeekBar = new DrawingSeekBar(this, prefs.getFloat(PrefsKey.SOUND_LEVEL, 45f), 10000f, 300);
        ((FrameLayout) findViewById(R.id.flBar)).addView(drawingSeekBar);
        cbSound = (CheckBox) findViewById(R.id.cbSound);
        cbLight = (CheckBox) findViewById(R.id.cbLight);
        cbVibro = (CheckBox) findViewById(R.id.cbVibro);
        sMinutes = (Spinner) findViewById(R.id.sMinutes);
        sFrequency = (Spinner) findViewById(R.id.sFrequency);
        tvTimeFrom = (TextView) findViewById(R.id.tvTimeFrom);
        tvTimeTo = (TextView) findViewById(R.id.tvTimeTo);
        sbTimeFrom = (SeekBar) findViewById(R.id.sbTimeFrom);
        sbTimeTo = (SeekBar) findViewById(R.id.sbTimeTo);
        tbActive = (ToggleButton) findViewById(R.id.tbActive);
        // Both bars count minutes from 0 to MAX_TIME_IN_MIN, and showTimes splits them into hours
        // and minutes.
        sbTimeFrom.setMax(ConstantsClass.MAX_TIME_IN_MIN);
        sbTimeTo.setMax(ConstantsClass.MAX_TIME_IN_MIN);
        sMinutes.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, numberMinutes));
        sFrequency.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, numberFrequencies));

        cbSound.setOnCheckedChangeListener(this);
        cbLight.setOnCheckedChangeListener(this);
        cbVibro.setOnCheckedChangeListener(this);
        // tbActive is not loaded from preferences; only its changes act on the service.
        tbActive.setOnCheckedChangeListener(this);
        sMinutes.setOnItemSelectedListener(this);
        sFrequency.setOnItemSelectedListener(this);
        sbTimeFrom.setOnSeekBarChangeListener(this);
        sbTimeTo.setOnSeekBarChangeListener(this);
        findViewById(R.id.bSettings).setOnClickListener(this);
    }

    /**
     * Shows the saved settings, with the service's defaults for those never saved.
     */
    private void loadSettings() {
        SharedPreferences prefs = getSharedPreferences(PrefsKey.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        cbSound.setChecked(prefs.getBoolean(PrefsKey.SOUND, false));
        cbLight.setChecked(prefs.getBoolean(PrefsKey.LIGHT, false));
        cbVibro.setChecked(prefs.getBoolean(PrefsKey.VIBRO, false));
        // Stored values are mapped back to spinner positions, and an unknown value selects the
        // first entry.
        sMinutes.setSelection(getIndex(prefs.getInt(PrefsKey.MINUTES, 1), numberMinutes));
        sFrequency.setSelection(getIndex(prefs.getInt(PrefsKey.FREQUENCY, 1), numberFrequencies));
        sbTimeFrom.setProgress(prefs.getInt(PrefsKey.TIME_FROM, 0));
        // The default of 60 * 6 is 360 minutes, that is 6 hours and 0 minutes.
        sbTimeTo.setProgress(prefs.getInt(PrefsKey.TIME_TO, 60 * 6));
        showTimes();
    }

    private void showTimes() {
        int from = sbTimeFrom.getProgress();
        int to = sbTimeTo.getProgress();
        // For example, 375 minutes is passed to the string's format as 6 and 15.
        tvTimeFrom.setText(getString(R.string.time_from, from / 60, from % 60));
        tvTimeTo.setText(getString(R.string.time_to, to / 60, to % 60));
    }

    /**
     * Starts the service if it is not running and turns its alerting on once it exists.
     */
    private void activate() {
        if (!NoiseMeasureService.serviceStarted)
            startService(new Intent(this, NoiseMeasureService.class));
        // Posted to this screen's own handler, which sends MSG_TO_SERVICE when the message
        // arrives.
        mhandle.sendEmptyMessageDelayed(PrefsKey.MSG_DELAY_ACTIVATE, 1000);
    }

    /**
     * array[i] is unboxed, so values are compared rather than objects. A value of 5 in
     * numberMinutes gives 2, and a value not present gives 0.
     */
    public static int getIndex(int value, Integer[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value)
                return i;
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
        // bSettings is the only view given this listener, so any click opens the settings.
        startActivity(new Intent(this, SettingsActivity.class));
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (button.getId()) {
            case R.id.cbSound:
                saveSharedPreferences(PrefsKey.SOUND, isChecked);
                break;
            case R.id.cbLight:
                saveSharedPreferences(PrefsKey.LIGHT, isChecked);
                break;
            case R.id.cbVibro:
                saveSharedPreferences(PrefsKey.VIBRO, isChecked);
                break;
            case R.id.tbActive:
                // Turning off only clears the service's static flag; the service itself keeps
                // running.
                if (isChecked)
                    activate();
                else
                    NoiseMeasureService.isActive = false;
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.sMinutes:
                // Saves the value, not the position: position 3 of numberMinutes saves 5.
                saveSharedPreferences(PrefsKey.MINUTES, numberMinutes[position]);
                break;
            case R.id.sFrequency:
                saveSharedPreferences(PrefsKey.FREQUENCY, numberFrequencies[position]);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Any bar other than sbTimeFrom saves under TIME_TO. This also runs when loadSettings sets
        // the bars, since fromUser is not checked.
        saveSharedPreferences(seekBar.getId() == R.id.sbTimeFrom ? PrefsKey.TIME_FROM : PrefsKey.TIME_TO, progress);
        showTimes();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void saveSharedPreferences(String key, Integer value) {
        SharedPreferences prefs = getSharedPreferences(PrefsKey.PREFS_FILE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        // commit writes before returning, on the calling UI thread, and its success result is not
        // looked at.
        editor.putInt(key, value);
        editor.commit();
    }

    private void saveSharedPreferences(String key, boolean value) {
        SharedPreferences prefs = getSharedPreferences(PrefsKey.PREFS_FILE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
}
