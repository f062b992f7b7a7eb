/*
 * Tracks every audio player passed to add in one static pool and applies pause, resume and close
 * to all of them; close also deletes the temporary sound folder. Pause and resume are paired
 * through each player's isPause flag.
 */
package com.sylelin.dorbezo.util;

import android.media.MediaPlayer;

import com.sylelin.dorbezo.impl.AudioPlayerImpl;

import java.util.Vector;

import javax.microedition.media.Player;

/**
 * 声音控制，当程序退出的时候关闭声音
 */
public class SoundControl {

	/**
	 * Players are only ever added; close neither removes them nor empties the pool.
	 */
	private static Vector<AudioPlayerImpl> pool = new Vector<AudioPlayerImpl>();
	
	public void pause(){
		int size=pool.size();
		for (int i=0;i<size;i++) {
			AudioPlayerImpl player=pool.elementAt(i);
			pauseAudioPlayer(player);
		}
	}
	
	private void pauseAudioPlayer(AudioPlayerImpl player){
		try {
			MediaPlayer mp = player.getMediaPlayer();
			if (mp != null) {
				// Only playing players are flagged and stopped, so restart resumes these and
				// leaves alone players the game had stopped itself.
				if(player.getState()==Player.STARTED){
					player.isPause=true;
					player.stop();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void restart(){
		int size=pool.size();
		for (int i=0;i<size;i++) {
			AudioPlayerImpl player=pool.elementAt(i);
			restartAudioPlayer(player);
		}
	}
	
	private void restartAudioPlayer(AudioPlayerImpl player){
		try {
			// After stop a JSR-135 player is PREFETCHED; a flagged player in any other state is
			// neither started nor unflagged.
			if (player.getState() == Player.PREFETCHED) {
				if(player.isPause){
					player.start();
					player.isPause=false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void close(){
		int size=pool.size();
		for (int i=0;i<size;i++) {
			AudioPlayerImpl player=pool.elementAt(i);
			closeAudioPlayer(player);
		}
		//删除临时文件
		Util.delFolder(Const.sound_Tmp_Path);
	}

	private void closeAudioPlayer(AudioPlayerImpl player) {
		try {
			MediaPlayer mp = player.getMediaPlayer();
			if (mp != null) {
				player.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void add(AudioPlayerImpl player){
		pool.addElement(player);
		System.out.println("size:"+pool.size());
	}
	
}
