/*
 * MIDlet entry point that builds the canvas and game loop once. startApp shows the canvas and
 * starts the loop thread; on destroy it saves the record and pauses the loop before notifying.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class FartBox extends MIDlet {

	private GameLoop gameLoop;
	public Display display;
	private GameCanvas canvas;
	
	public FartBox () {
		display = Display.getDisplay(this);
		canvas = new GameCanvas();
		gameLoop = new GameLoop(this, canvas);
	}
	
	static {
		System.gc();
	}
	
	public void startApp() {
		display.setCurrent(canvas);
		gameLoop.startThread();
	}

	public void pauseApp() {}
	
	public void destroyApp(boolean isUnconditional) {
		GameLoop.saveRecord();
		gameLoop.pause();
		notifyDestroyed();
	}

}
