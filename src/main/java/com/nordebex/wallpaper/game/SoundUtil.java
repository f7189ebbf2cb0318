/*
 * Wraps a SoundPool holding five clips, looked up by the MUSIC_* keys through a SparseIntArray of
 * pool sound ids. When built with on set to false, nothing is loaded and playSound and release do
 * nothing. The constructor casts the context to an Activity, so it must be given one. It sends the
 * volume keys to the music stream and raises a muted system stream before loading the clips.
 * playSound scales each clip by the current music volume, and release frees the pool.
 */
package com.nordebex.wallpaper.game;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.nordebex.wallpaper.R;

public class SoundUtil {
	
	private SoundPool soundPool;
	private SparseIntArray map;
	private AudioManager audioManager;

    /**
     * System stream volume at construction, which release() compares with 0.
     */
    private int current;

	/**
	 * Arbitrary keys used only to look up loaded clips in map.
	 */
	public static final int MUSIC_HUA = 65537;
	public static final int MUSIC_BEGIN = 65538;
	public static final int MUSIC_WIN = 65539;
	public static final int MUSIC_CD = 65540;
	public static final int MUSIC_GO = 65541;

    private boolean mOn = true;
	
	@SuppressWarnings("deprecation")
	public SoundUtil(Context context, boolean on) {
        mOn = on;
        if (mOn) {
            ((Activity) context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
            audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            int audioMaxVolume = audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
            // A reported maximum of 0 is replaced by 7, so the third below is never 0.
            if (audioMaxVolume == 0)
                audioMaxVolume = 7;
            current = audioManager
                    .getStreamVolume(AudioManager.STREAM_SYSTEM);
            // muted system stream is raised to a third; restored in release()
            if (current <= 0) {
                audioManager
                        .setStreamVolume(AudioManager.STREAM_SYSTEM,
                                audioMaxVolume / 3, 0);
            }
            // The pool's stream limit is the larger of the current volume and a third of the
            // maximum; with maximum 7 and current 0 that is 2.
            soundPool = new SoundPool(Math.max(current, audioMaxVolume / 3),
                    AudioManager.STREAM_MUSIC, 0);
            map = new SparseIntArray();
            // SoundPool.load returns a sound id and loads asynchronously; map keeps those ids
            // under the MUSIC_* keys.
            map.put(MUSIC_HUA,
                    soundPool.load(context, R.raw.musichua, 1));
            map.put(MUSIC_WIN, soundPool.load(context, R.raw.win, 1));
            map.put(MUSIC_BEGIN,
                    soundPool.load(context, R.raw.musicbegin, 1));
            map.put(MUSIC_CD, soundPool.load(context, R.raw.cd, 1));
            map.put(MUSIC_GO, soundPool.load(context, R.raw.go, 1));
        }
    }

	public void playSound(int sound) {
        if (mOn) {
            float audioMaxVolume = audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float audioCurrentVolume = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
            // Example: music volume 5 of a maximum 15 gives 0.333 for both channels; priority 1,
            // no loop, normal rate.
            float volumeRatio = audioCurrentVolume / audioMaxVolume;
            soundPool.play(map.get(sound), volumeRatio, volumeRatio, 1, 0, 1f);
        }
	}

    public void release() {
        if (mOn) {
            // Setting the system stream back to 0 undoes the constructor's raise.
            if (current == 0)
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, current, 0);
            soundPool.release();
        }
    }
}
