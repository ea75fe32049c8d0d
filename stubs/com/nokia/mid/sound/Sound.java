/*
 * Plain stand-in for the phone's speaker, com.nokia.mid.sound.Sound: it keeps the state that
 * SoundPlayer reads (0 while playing) and makes no sound. Phone side (stubs/), not in the MIDlet.
 */
package com.nokia.mid.sound;

public class Sound {

	private static final int PLAYING = 0;
	private static final int STOPPED = 1;

	private int state = STOPPED;

	public Sound(byte[] data, int type) {
	}

	public void init(byte[] data, int type) {
		state = STOPPED;
	}

	public void play(int loop) {
		state = PLAYING;
	}

	public void stop() {
		state = STOPPED;
	}

	public int getState() {
		return state;
	}

}
