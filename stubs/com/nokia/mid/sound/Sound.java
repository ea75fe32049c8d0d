/*
 * Plain stand-in for the phone's speaker, com.nokia.mid.sound.Sound: it keeps the state that
 * SoundPlayer reads (SOUND_PLAYING while playing) and makes no sound. Phone side (stubs/), not in
 * the MIDlet.
 */
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_WAV = 5;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {
	}

	public void init(byte[] data, int type) {
		state = SOUND_STOPPED;
	}

	public void play(int loop) {
		// This stays SOUND_PLAYING until stop or init, whereas Nokia's Sound stops itself when
		// playback ends.
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public int getState() {
		return state;
	}

}
