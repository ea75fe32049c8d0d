/*
 * Stand-in for the phone's Nokia UI class com.nokia.mid.ui.FullCanvas: a MIDP Canvas that
 * covers the whole screen. Phone side (stubs/): on the emulator's class path, not in the MIDlet.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}

}
