/*
 * Collects the name of a settings file and the string keys for its entries, grouped by timing,
 * sound, light, vibration, playback and LED, followed by integer message codes.
 */
package com.velvitec.constans;

public class PrefsKey {
	public final static String PREFS_FILE_NAME = "settings";

	public final static String MINUTES = "minutes";
	public final static String TIME_FROM = "time_from";
	public final static String TIME_TO = "time_to";
	public final static String ALWAYS = "always";
	
	public final static String SOUND = "sound";
	public final static String LOUDNESS = "loudness";
	public final static String SOUND_LEVEL = "sound_level";
	public final static String NUMBER_SOUND = "number_sound";
	public final static String SKIP_MESSAGE = "skip_message";
	
	public final static String LIGHT = "light";
	public final static String FREQUENCY = "frequency";
	public final static String WHICH_LIGHT = "which_light";
	public final static String COLOR = "color";
	
	public final static String VIBRO = "vibro";
	public final static String LAST_FINISH = "last_finish";
	
	public final static String PLAY_FILE_PATH= "play_file_path";
	public final static String PLAY_FILE_ID = "play_file_id";
	
	public final static String LED = "led";
	
	/**
	 * The four message codes are consecutive, from 100500 through 100503, so each one is distinct.
	 */
	public final static int MSG_FROM_SERVICE = 100500;
	public final static int MSG_TO_SERVICE = 100501;
	public final static int MSG_FALSE_ANTISNORE = 100502;
	public final static int MSG_CHECK_ACTIVE = 100503;
	

	/**
	 * Sits apart from the 1005xx block at 100600, so it never equals any of the four codes above.
	 */
	public final static int MSG_DELAY_ACTIVATE = 100600;

}
