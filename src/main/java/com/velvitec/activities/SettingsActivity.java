/*
 * Settings screen that writes each choice straight to the "settings" preferences read by the alert
 * screens. The choices are light colour, built-in sound, own sound file, screen or strobe mode,
 * and loudness. onCreate creates the preview player and audio manager, then builds the views and
 * attaches this activity as the listener for every widget, then loads the stored values into the
 * widgets. The view callbacks store each change. The play button previews the current sound path
 * with a single player that is reset between uses. The static chooseRaw turns a raw-resource index
 * into a URI string, and the alert activities also use it for their default sound.
 */
package com.velvitec.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.velvitec.R;
import com.velvitec.constans.ConstantsClass;

import java.io.IOException;
import java.lang.reflect.Field;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Request code for the file-picker activity; onActivityResult checks it before accepting a
     * path.
     */
    private static final int REQUEST_SAVE = 100500;
    private Spinner sColors;
    private MediaPlayer mp;
    private String responcePath;
    private ImageButton ibPlay;
    private Spinner sChoose;
    private Button bOwn;
    private RadioGroup rgWhichLight;

    private SeekBar sbLoudness;
    private AudioManager aManager;

    /**
     * Spinner position to stored value: position 0 stores 1, position 4 stores 5. These codes are
     * what PulseActivity's switchColors expects.
     */
    private Integer[] numberColors = {1, 2, 3, 4, 5};
    private Integer[] numberSounds = {1, 2, 3, 4, 5};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // mp and aManager are created before initViews, which sets a listener on mp and reads the
        // stream maximum from aManager.
        mp = new MediaPlayer();
        aManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        initViews();
        // Runs after initViews because it fills the widgets. The listeners are already attached,
        // so these values also reach onItemSelected and onProgressChanged.
        loadSettings();
    }

    /**
     * Загрузка текущих сохраненных настроек
     */
    private void loadSettings() {
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A missing key reads as -1 before MainActivity.getIndex turns the stored value into a
        // spinner position.
        int res = MainActivity.getIndex(prefs.getInt("color", -1), numberColors);
        sColors.setSelection(res);
        res = MainActivity.getIndex(prefs.getInt("number_sound", -1), numberSounds);
        sChoose.setSelection(res);
        Integer which = prefs.getInt("which_light", ConstantsClass.SCREEN);
        // SCREEN selects screen mode; otherwise the strobe is checked and colour choice disabled,
        // since colours only apply to the screen.
        if (which.equals(ConstantsClass.SCREEN))
            rgWhichLight.check(R.id.screen);
        else {
            rgWhichLight.check(R.id.strob);
            // The colour spinner is disabled in strobe mode, matching onCheckedChanged.
            sColors.setEnabled(false);
        }
        sbLoudness.setKeyProgressIncrement(1);
        // When the stored value differs from the current progress, setProgress triggers
        // onProgressChanged, which saves it again and applies it to the music stream volume.
        sbLoudness.setProgress(prefs.getInt("loudness", aManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
        // Falls back to the URI of the first raw resource, the same default the alert screens use.
        responcePath = prefs.getString("play_file_path", chooseRaw(this, 0));

    }

    private void initViews() {
        sColors = (Spinner) findViewById(R.id.sColors);
        sbLoudness = (SeekBar) findViewById(R.id.sbLoudness);
        // The bar's maximum is the music stream's maximum, so each progress step is one volume
        // step.
        sbLoudness.setMax(aManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        bOwn = (Button) findViewById(R.id.bOwn);
        sChoose = (Spinner) findViewById(R.id.bChoose);
        ibPlay = (ImageButton) findViewById(R.id.ibPlay);
        rgWhichLight = (RadioGroup) findViewById(R.id.rgWhichLight);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.colors));

        /* Specify the layout to use when the list of choices appears. */
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sColors.setAdapter(arrayAdapter);

        // Entries come from listRaw in the same field order chooseRaw uses, so a spinner position
        // indexes the matching resource.
        ArrayAdapter<String> adapterTo = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,
                android.R.id.text1, listRaw());
        adapterTo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sChoose.setAdapter(adapterTo);
        attachListeners();

        // Stopping and resetting on completion returns the player to idle, so the next
        // startPlaying takes the else branch and can set a new source.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.stop();
                mediaPlayer.reset();

                ibPlay.setImageResource(R.drawable.play);
            }
        });

    }

    private void attachListeners() {
        sColors.setOnItemSelectedListener(this);
        bOwn.setOnClickListener(this);
        sChoose.setOnItemSelectedListener(this);
        ibPlay.setOnClickListener(this);
        rgWhichLight.setOnCheckedChangeListener(this);
        sbLoudness.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.sColors:
                // Stores the colour code for the selected position, not the position itself.
                saveSharedPreferences("color", numberColors[position]);
                break;
            case R.id.bChoose:
                // The spinner also reports the stored sound when the screen opens; that keeps an own
                // file the user picked.
                if (numberSounds[position].equals(getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("number_sound", -1)))
                    break;
                // The built-in sound's URI replaces any stored own-file path.
                responcePath = chooseRaw(this, position);
                saveSharedPreferences("number_sound", numberSounds[position]);
                saveSharedPreferences("play_file_path", responcePath);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bOwn:
                // FileDialog's answer comes back through onActivityResult with REQUEST_SAVE.
                startActivityForResult(new Intent(this, FileDialog.class), REQUEST_SAVE);
                break;
            case R.id.ibPlay:
                startPlaying();
                break;
        }
    }

    private Dialog createListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.get_raw));
        ListView modeList = new ListView(this);

        String[] stringArray =listRaw();

        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, stringArray);
        modeList.setAdapter(modeAdapter);

        builder.setView(modeList);
        final Dialog dialog = builder.create();

        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                responcePath = chooseRaw(SettingsActivity.this, position);
                saveSharedPreferences("play_file_path", responcePath);
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Returns the names of all R.raw fields, in the order getFields gives them. This is the same
     * order chooseRaw indexes, so the spinner labels and URIs line up.
     */
    private String[] listRaw() {
        Field[] raws = R.raw.class.getFields();
        String[] stringArray = new String[raws.length];
        int i=0;

        for(Field f: raws) {
            stringArray[i] = f.getName();
            i++;
        }
        return stringArray;
    }

    public static String chooseRaw(Context context, int index) {
        Field[] raws = R.raw.class.getFields();
        String uriPath = (ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + context.getPackageName() + "/raw/" +
                raws[index].getName());
        Log.v("URI",uriPath);
        return uriPath;
    }

    private void startPlaying() {

        // Acts as a toggle. A playing preview is stopped and reset; otherwise a preview of
        // responcePath starts.
        if (mp != null && mp.isPlaying()) {
            mp.stop();
            mp.reset();

            ibPlay.setImageResource(R.drawable.play_selector);

        } else {
            // The stop icon is shown at once, before preparation finishes.
            ibPlay.setImageResource(R.drawable.stop);
            try {
                // setDataSource needs an idle player; reset brings it back, also from preparing.
                mp.reset();
                mp.setDataSource(this, Uri.parse(responcePath));
            } catch (IOException e) {
                // If the source cannot be set, the play icon returns and nothing is prepared.
                e.printStackTrace();
                ibPlay.setImageResource(R.drawable.play_selector);
                return;
            }
            // Playback starts only once asynchronous preparation finishes.
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mediaplayer) {
                    mediaplayer.start();

                }
            });
            mp.prepareAsync();


        }
    }


    /**
     * Both overloads use commit, which writes synchronously to the same "settings" file.
     */
    private void saveSharedPreferences(String key, Integer value) {
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private void saveSharedPreferences(String key, String value) {
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.strob:
                // STROB marks strobe mode and SCREEN screen mode; the alert screens read this key.
                saveSharedPreferences("which_light", ConstantsClass.STROB);
                // Colours apply only in screen mode, so the spinner is disabled for the strobe.
                sColors.setEnabled(false);
                break;
            case R.id.screen:
                // Storing SCREEN sets led false in NotLightActivity.
                saveSharedPreferences("which_light", ConstantsClass.SCREEN);
                sColors.setEnabled(true);
                break;
        }
    }

    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
    }

    @Override
    public synchronized void onActivityResult(final int requestCode,
                                              int resultCode, final Intent data) {

        // Only a successful pick from this screen's own file request changes the path. A cancel
        // keeps the old one.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SAVE) {
            responcePath = data.getStringExtra("RESULT_PATH");
            saveSharedPreferences("play_file_path", responcePath);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        int id = seekBar.getId();
        if (id == sbLoudness.getId()) {
            saveSharedPreferences("loudness", progress);
            // Flags 0 set the music volume without showing the system volume UI. The progress
            // value ranges from 0 to the maximum set in initViews.
            aManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            Log.v("sound", "" + progress);

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The preview player is released on both branches; a playing one is stopped first.
        if (mp != null && mp.isPlaying()) {
            mp.stop();
            mp.release();
            mp = null;
        } else {
            mp.release();
            mp = null;
        }
    }



}
