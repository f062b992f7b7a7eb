/*
 * Adapts an Android MediaPlayer to the MIDP Player interface. The state field changes only through
 * these methods. realize and prefetch just record a state; start plays from the beginning unless
 * DorbeZo.isHomePause is set; stop pauses and returns to PREFETCHED; and close releases the
 * MediaPlayer. Listeners, duration and media time are not tracked, and the only control offered is
 * a volume control over the same MediaPlayer.
 */
package com.sylelin.dorbezo.impl;

import android.media.MediaPlayer;

import com.dorbezo.dorbezo.DorbeZo;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class AudioPlayerImpl implements Player {
	private MediaPlayer mediaPlayer;
	private int state;
    /**
     * Kept only for getPath; playback uses the MediaPlayer passed in.
     */
    private String path;
    public boolean isPause;
	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	public AudioPlayerImpl(MediaPlayer mp) {
		this.mediaPlayer = mp;
		state = UNREALIZED;
	}
	public String getPath() {
		return path;
	}
	
	public AudioPlayerImpl(MediaPlayer mediaPlayer, String path) {
		this(mediaPlayer);
		this.path=path;
	}

	public void addPlayerListener(PlayerListener playerListener) {

	}

	/**
	 * Marked CLOSED before releasing, so getState reports it even if stop or release throws; a
	 * released MediaPlayer can't be used again.
	 */
	public void close() {
		state = CLOSED;
		try {
			mediaPlayer.stop();
			mediaPlayer.release();
		} catch (Exception e) {
		}

	}

	public void deallocate() {
	
	}

	public String getContentType() {
		
		// Reports MIDI whatever was loaded.
		return "audio/midi";
	}

	public long getDuration() {

		return 0;
	}

	public long getMediaTime() {
		
		return 0;
	}

	public int getState() {

		return state;
	}

	public void prefetch() throws MediaException {
		
		state = PREFETCHED;
	}

	public void realize() throws MediaException {
		state = REALIZED;
	}

	public void removePlayerListener(PlayerListener playerListener) {
		
	}

	public void setLoopCount(final int count) {
		// MIDP -1 means loop forever; a count of n plays n times in all, the MediaPlayer starting
		// again after each pass but the last.
		if (count == -1) {
			mediaPlayer.setLooping(true);
		}else{
			mediaPlayer.setLooping(false);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				// With count 3, the completions leave passes at 2 and then 1, each restarting the
				// player, and then at 0, which stops it, so it plays three times; 0 or 1 plays
				// once. Each call replaces any earlier completion listener.
				int passes = count;
				public void onCompletion(MediaPlayer mp) {
					if (--passes > 0) mp.start();
				}
			});
		}
		

	}

	public long setMediaTime(long now) throws MediaException {
		

		return 0;
	}

	public void start() throws MediaException {
		// While the activity is paused for home, start does nothing and the state stays as it was.
		if(!DorbeZo.isHomePause){
			state = STARTED;
			try {

				// Seeking to 0 means a start after stop plays from the beginning, not from where
				// it paused.
				mediaPlayer.seekTo(0);
				mediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void stop() throws MediaException {
		System.out.println("stopstopstopstop");
		state = PREFETCHED;
		try {
			mediaPlayer.pause();
		} catch (Exception e) {
			e.printStackTrace();
		}
		

	}

	@Override
	public Control getControl(String controlType) {
		if (controlType.equals("VolumeControl")) {
			// Each call wraps the same MediaPlayer in a new control; any other type gets null.
			return new VolumeControlImpl(mediaPlayer);
		}
		return null;
	}

	@Override
	public Control[] getControls() {

		return null;
	}

}
