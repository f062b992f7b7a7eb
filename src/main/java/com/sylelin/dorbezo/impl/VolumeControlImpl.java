package com.sylelin.dorbezo.impl;

import android.media.MediaPlayer;

import javax.microedition.media.control.VolumeControl;

/**
 * Only setLevel acts; getLevel reports 0, isMuted false, and setMute does nothing.
 */
public class VolumeControlImpl implements VolumeControl {

	MediaPlayer mediaPlayer;

	public VolumeControlImpl(MediaPlayer mediaplayer) {
		mediaPlayer = mediaplayer;
	}

	@Override
	public int getLevel() {
		return 0;
	}

	@Override
	public boolean isMuted() {
		return false;
	}

	@Override
	public int setLevel(int level) {
		// The level, 0 to 100, becomes the gain of 0.0 to 1.0 for both channels; the return value
		// is always 0.
		mediaPlayer.setVolume(level / 100f, level / 100f);
		return 0;
	}

	@Override
	public void setMute(boolean mute) {

	}
}
