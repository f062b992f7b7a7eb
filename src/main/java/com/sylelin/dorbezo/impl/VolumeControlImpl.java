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
		// The level is passed unscaled as the float gain for both channels, so a level of 100
		// becomes 100.0f; the return value is always 0.
		mediaPlayer.setVolume(level, level);
		return 0;
	}

	@Override
	public void setMute(boolean mute) {

	}
}
