package javax.microedition.media;

import android.media.MediaPlayer;

import com.sylelin.dorbezo.impl.AudioPlayerImpl;
import com.sylelin.dorbezo.util.Const;
import com.sylelin.dorbezo.util.Device;
import com.sylelin.dorbezo.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Manager {

	/**
	 * Copies the stream to a temporary file, which exit deletes, and plays it with a prepared
	 * Android MediaPlayer that Device.soundControl pauses, restarts and closes with the app.
	 */
	public static Player createPlayer(InputStream stream, String type)
			throws IOException, MediaException {
		// type is not used. A null stream fails here, before any file is made.
		if (stream == null) {
			throw new MediaException("no stream");
		}
		File dir = new File(Const.sound_Tmp_Path);
		dir.mkdirs();
		// A new file for each player, so no two players share a file.
		File file = File.createTempFile("sound", null, dir);
		// The caller's stream is closed here as well, whether the copy succeeds or not.
		try (InputStream in = stream; OutputStream out = new FileOutputStream(file)) {
			out.write(Util.inputStreamToBytes(in));
		}
		String path = file.getPath();
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
		} catch (IOException | RuntimeException e) {
			// soundControl never hears of a player that failed, so the player and its file are
			// released here.
			mediaPlayer.release();
			file.delete();
			throw new MediaException(e.toString());
		}
		AudioPlayerImpl player = new AudioPlayerImpl(mediaPlayer, path);
		// Registered only once prepare has succeeded.
		Device.soundControl.add(player);
		return player;
	}
}
