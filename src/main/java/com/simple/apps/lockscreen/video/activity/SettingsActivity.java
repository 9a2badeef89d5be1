/*
 * Groups the string keys under which lock-screen settings are stored: media backgrounds for video,
 * image and audio, video playback options, background colour, image effect, camera options, a user
 * position, and lock-screen options. The class holds only constants and has no behaviour. Each
 * key's value is its constant name without the KEY_ prefix.
 */
package com.simple.apps.lockscreen.video.activity;

public class SettingsActivity {
	
	/**
	 * Preference Key
	 */
	public static final String KEY_VIDEO_BG_URI         = "VIDEO_BG_URI";
    /**
     * Each media type has a URI key and a file-path key.
     */
    public static final String KEY_VIDEO_BG_PATH        = "VIDEO_BG_PATH";
    public static final String KEY_IMAGE_BG_URI         = "IMAGE_BG_URI";
    public static final String KEY_IMAGE_BG_PATH        = "IMAGE_BG_PATH";
    public static final String KEY_AUDIO_BG_URI         = "AUDIO_BG_URI";
    public static final String KEY_AUDIO_BG_PATH        = "AUDIO_BG_PATH";

	/**
	 * Each TEMP key mirrors one of the six keys above with its own distinct string, so values
	 * under both can be stored side by side.
	 */
	public static final String KEY_VIDEO_BG_TEMP_URI    = "VIDEO_BG_TEMP_URI";
    public static final String KEY_VIDEO_BG_TEMP_PATH   = "VIDEO_BG_TEMP_PATH";
    public static final String KEY_IMAGE_BG_TEMP_URI    = "IMAGE_BG_TEMP_URI";
    public static final String KEY_IMAGE_BG_TEMP_PATH   = "IMAGE_BG_TEMP_PATH";
    public static final String KEY_AUDIO_BG_TEMP_URI    = "AUDIO_BG_TEMP_URI";
    public static final String KEY_AUDIO_BG_TEMP_PATH   = "AUDIO_BG_TEMP_PATH";

	/**
	 * Video playback keys for start and end points, zoom, scale, rotation, fullscreen, size,
	 * volume and lock-screen use.
	 */
	public static final String KEY_VIDEO_START          = "VIDEO_START";
	public static final String KEY_VIDEO_ENDED          = "VIDEO_ENDED";
	public static final String KEY_VIDEO_ZOOM           = "VIDEO_ZOOM";
    public static final String KEY_VIDEO_SCALE          = "VIDEO_SCALE";
    public static final String KEY_VIDEO_ROTATE         = "VIDEO_ROTATE";
    public static final String KEY_VIDEO_FULLSCREEN     = "VIDEO_FULLSCREEN";
    public static final String KEY_VIDEO_SIZE_X         = "VIDEO_SIZE_X";
    public static final String KEY_VIDEO_SIZE_Y         = "VIDEO_SIZE_Y";
    public static final String KEY_VIDEO_VOLUME         = "VIDEO_VOLUME";
	public static final String KEY_VIDEO_LOCKSCREEN     = "VIDEO_LOCKSCREEN";

    public static final String KEY_COLOR_BG             = "COLOR_BG";
	
	public static final String KEY_IMAGE_EFFECT         = "IMAGE_EFFECT";

    /**
     * Camera option keys, along with an audio path and URI kept apart from the background audio
     * keys.
     */
    public static final String KEY_CAMERA_FACING        = "CAMERA_FACING";
    public static final String KEY_CAMERA_FUNCT         = "CAMERA_FUNCT";
    public static final String KEY_CAMERA_FLASH         = "CAMERA_FLASH";
    public static final String KEY_CAMERA_WHITE         = "CAMERA_WHITE";
    public static final String KEY_CAMERA_ZOOM          = "CAMERA_ZOOM";
	public static final String KEY_CAMERA_AUDIO_PATH    = "CAMERA_AUDIO_PATH";
	public static final String KEY_CAMERA_AUDIO_URI     = "CAMERA_AUDIO_URI";

    /**
     * The stored X and Y position pair.
     */
    public static final String KEY_USER_XPOS             = "USER_XPOS";
    public static final String KEY_USER_YPOS             = "USER_YPOS";

    /**
     * Lock-screen keys for the clock, the pattern, pattern visibility, the status bar and a
     * developer mode switch.
     */
    public static final String KEY_LOCKSCREEN_CLOCK      = "LOCKSCREEN_CLOCK";
	public static final String KEY_LOCKSCREEN_PATTERN = "LOCKSCREEN_PATTERN";
    public static final String KEY_LOCKSCREEN_PATTERN_SHOW = "LOCKSCREEN_PATTERN_SHOW";
    public static final String KEY_LOCKSCREEN_STATUS_BAR = "LOCKSCREEN_STATUS_BAR";
	public static final String KEY_DEV_MODE             = "DEV_MODE";
}
