/*
 * Keeps a fixed number of Sound clips loaded from WAV resources by slot and plays one at a time.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;

public class SoundPlayer {
	
	private Sound[] sounds;
	
	public SoundPlayer(int soundCount) {
		sounds = new Sound[soundCount];
	}
	
	public void loadSound(int index, String path, int length) {
		InputStream in = null;
		try {
			in = getClass().getResourceAsStream("/"+path+".wav");
	        byte[] rawData = new byte[length];
	        // Exactly length bytes are read from "/path.wav"; a shorter or missing resource
	        // throws, is printed, and leaves the slot null.
	        new DataInputStream(in).readFully(rawData, 0, rawData.length);
	        sounds[index] = new Sound(rawData, Sound.FORMAT_WAV);
	        sounds[index].init(rawData, Sound.FORMAT_WAV);
	        rawData = null;
	        in.close();
	        in = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public void playSound(int index) {
		int i = sounds.length;
		while (--i >= 0) {
			// stop any sound that is still playing
			if (sounds[i] != null && sounds[i].getState() == Sound.SOUND_PLAYING) {
				sounds[i].stop();
			}
		}
		// After the stop pass, an index past the array or never loaded is ignored.
		if (index < sounds.length && sounds[index] != null) {
			sounds[index].play(1);
		}
	}
	
}
