/*
 * Runs the program in MicroEmulator's headless phone inside this JVM and exposes its keys and
 * GameLoop's public statics to the tests. start wipes the saved record store and calls restart.
 * restart launches the MIDlet, polls until a new MIDlet shows a screen, then waits for state 24.
 * Key events go through the MIDlet's display access, each followed by a 250 ms sleep. Reads use
 * reflection on classes from the MIDlet's class loader, which need not be the test's own copies.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * FartBox in MicroEmulator's headless phone, in the test's JVM: its MIDlet class loader loads the
 * program, the phone's keys go through the emulator's display, and the outcome is read from the
 * program's own fields.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7,
			CLEAR = -8;

	/** The emulator keeps its file record store (the phone's memory) under user.home. */
	private static final File HOME = new File("target/phone").getAbsoluteFile();

	static {
		// This is set in the static initializer, before any emulator class reads user.home, so
		// saved data lands under target/phone, where start can delete it.
		System.setProperty("user.home", HOME.getPath());
	}

	final MIDlet midlet;
	final Canvas canvas;
	private final Class<?> loop;

	private Phone(MIDlet midlet) throws Exception {
		this.midlet = midlet;
		canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
		// Loading GameLoop through the MIDlet's class loader makes get and set see the running
		// program's statics.
		loop = midlet.getClass().getClassLoader().loadClass("GameLoop");
	}

	/** A first start: the phone's memory is wiped, then the splash waits for a key. */
	static Phone start() throws Exception {
		delete(new File(HOME, ".microemulator"));
		return restart();
	}

	/** Starts the program again, keeping what it saved, and waits for the splash. */
	static Phone restart() throws Exception {
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", "file", "FartBox" });
		long end = System.currentTimeMillis() + 10000;
		MIDlet midlet;
		// Comparing with the MIDlet that was current before makes a restart wait for the new
		// instance. It fails after 10 s, polling every 20 ms.
		while ((midlet = MIDletBridge.getCurrentMIDlet()) == before || midlet == null
				|| Display.getDisplay(midlet).getCurrent() == null) {
			if (System.currentTimeMillis() > end) {
				fail("the MIDlet did not start");
			}
			Thread.sleep(20);
		}
		final Phone phone = new Phone(midlet);
		phone.await("the splash", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return phone.state() == 24;
			}
		});
		return phone;
	}

	/** Ends the program as the phone does, unless it has ended itself. */
	void exit() {
		if (MIDletBridge.getCurrentMIDlet() == midlet) {
			try {
				midlet.getClass().getMethod("destroyApp", boolean.class).invoke(midlet, Boolean.TRUE);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Presses and releases each key, holding it for two frames. */
	void press(int... keys) throws Exception {
		for (int key : keys) {
			hold(key);
			release(key);
		}
	}

	void hold(int key) throws Exception {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
		// Each event is followed by 250 ms, so press takes 500 ms for each key.
		Thread.sleep(250);
	}

	void release(int key) throws Exception {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
		Thread.sleep(250);
	}

	/** Waits up to five seconds for the condition. */
	void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				// The failure message includes the current state to show where the program
				// stopped.
				fail("timed out waiting for " + what + " (state " + state() + ")");
			}
			Thread.sleep(20);
		}
	}

	void awaitState(final int state) throws Exception {
		await("state " + state, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return state() == state;
			}
		});
	}

	int state() throws Exception {
		return ((Integer) get("state")).intValue();
	}

	int getInt(String name) throws Exception {
		// Casting to Number lets Integer, Long and other numeric fields be read.
		return ((Number) get(name)).intValue();
	}

	/** A static field of GameLoop. */
	Object get(String name) throws Exception {
		return loop.getField(name).get(null);
	}

	void set(String name, Object value) throws Exception {
		loop.getField(name).set(null, value);
	}

	/** The blocks of a PointList field of GameLoop, each as {x, y, tag}. */
	int[][] blocks(String name) throws Exception {
		Object list = get(name);
		// Only the first size entries are read, through the list's public size field and get(int).
		int size = list.getClass().getField("size").getInt(list);
		Method at = list.getClass().getMethod("get", int.class);
		int[][] blocks = new int[size][];
		for (int i = 0; i < size; i++) {
			Object p = at.invoke(list, Integer.valueOf(i));
			Class<?> c = p.getClass();
			blocks[i] = new int[] { c.getField("x").getInt(p), c.getField("y").getInt(p),
					c.getField("tag").getInt(p) };
		}
		return blocks;
	}

	/** The sound that is playing, or -1. */
	int sounding() throws Exception {
		Object player = get("soundPlayer");
		// sounds is private, so it is opened with setAccessible. The lowest index whose getState
		// is 0, SOUND_PLAYING in the stub, is returned.
		Field field = player.getClass().getDeclaredField("sounds");
		field.setAccessible(true);
		Object[] sounds = (Object[]) field.get(player);
		for (int i = 0; i < sounds.length; i++) {
			if (((Integer) sounds[i].getClass().getMethod("getState").invoke(sounds[i])).intValue() == 0) {
				return i;
			}
		}
		return -1;
	}

	private static void delete(File file) {
		// listFiles gives null for a plain file or a missing path, so recursion stops there. A
		// missing HOME directory is not an error.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

}
