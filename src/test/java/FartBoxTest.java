import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** One test a job, each through the program as MicroEmulator runs it. */
public class FartBoxTest {

	/**
	 * Phone's arrow, fire, soft and clear codes are negative, while STAR and the digits use Canvas
	 * key codes, so key(5) is Canvas.KEY_NUM0 + 5.
	 */
	private static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT,
			RIGHT = Phone.RIGHT, FIRE = Phone.FIRE, SOFT1 = Phone.SOFT1, SOFT2 = Phone.SOFT2,
			CLEAR = Phone.CLEAR, STAR = Canvas.KEY_STAR;

	private Phone phone;

	@After
	public void exit() {
		// phone is still null when Phone.start threw before returning.
		if (phone != null) {
			phone.exit();
		}
	}

	/** First start: the splash, then the main menu's help, then the menu. */
	private void startToMenu() throws Exception {
		phone = Phone.start();
		phone.press(FIRE);
		// Awaiting state 9 before the second FIRE ensures that press reaches the help screen and
		// not the splash.
		phone.awaitState(9);
		phone.press(FIRE);
		phone.awaitState(0);
	}

	/** From the menu's first item, opens item index. */
	private void open(int index) throws Exception {
		// This assumes item 0 is selected, as it is after startToMenu, because each RIGHT moves
		// the selection one item.
		for (int i = 0; i < index; i++) {
			phone.press(RIGHT);
		}
		phone.press(FIRE);
	}

	private static int key(int digit) {
		return Canvas.KEY_NUM0 + digit;
	}

	@Test
	public void firstStartShowsTheMenusHelpThenTheMenu() throws Exception {
		phone = Phone.start();
		assertEquals(24, phone.state());
		phone.press(FIRE);
		phone.awaitState(9);
		assertEquals(6, phone.getInt("returnState"));
		phone.press(FIRE);
		phone.awaitState(0);
		assertEquals(7, ((String[]) phone.get("menuItems")).length);
	}

	@Test
	public void withTheSmsPortTakenTheMenuHasNoSend() throws Exception {
		// Binding port 6536 first makes the program's own SMS connection fail, so smsSupported is
		// false and the menu has 6 items, not 7. The finally block frees the port even when
		// startup fails.
		DatagramSocket taken = new DatagramSocket(6536, InetAddress.getByName("127.0.0.1"));
		try {
			startToMenu();
		} finally {
			taken.close();
		}
		assertEquals(Boolean.FALSE, phone.get("smsSupported"));
		assertEquals(6, ((String[]) phone.get("menuItems")).length);
	}

	@Test
	public void mainMenuMovesWrapsAndOpensAScreen() throws Exception {
		startToMenu();
		// Traced from item 0: LEFT wraps to 6 and RIGHT wraps back to 0. DOWN steps three items, 0
		// to 3 to 6, and wraps from 6 to 0. UP from 0 gives 6, then UP gives 3 and RIGHT gives 4.
		phone.press(LEFT);
		assertEquals(6, phone.getInt("selected"));
		phone.press(RIGHT);
		assertEquals(0, phone.getInt("selected"));
		phone.press(DOWN, DOWN);
		assertEquals(6, phone.getInt("selected"));
		phone.press(DOWN);
		assertEquals(0, phone.getInt("selected"));
		phone.press(UP);
		assertEquals(6, phone.getInt("selected"));
		phone.press(UP, RIGHT);
		assertEquals(4, phone.getInt("selected"));
		// With item 4 selected, digit 5 reaches state 5, the same state that open(4) reaches in
		// holdGameHasThreeOutcomes.
		phone.press(key(5));
		phone.awaitState(5);
	}

	@Test
	public void timerKeepsItsRangeAndPlaysAfterTheWait() throws Exception {
		startToMenu();
		open(0);
		phone.awaitState(1);
		// The array is fetched before the hold, so the later asserts show that the program updates
		// this same array in place.
		int[] range = (int[]) phone.get("timeRange");
		phone.hold(RIGHT);
		Thread.sleep(1500);
		phone.release(RIGHT);
		assertArrayEquals(new int[] { 19, 20 }, range);
		// DOWN followed by LEFT leaves the range at {19, 20}.
		phone.press(DOWN, LEFT);
		assertArrayEquals(new int[] { 19, 20 }, range);
		int wait = phone.getInt("tickLimit");
		// The wait drawn from the range lies in [1140, 1200).
		assertTrue(wait >= 19 * 60 && wait < 20 * 60);

		// Zeroing tickLimit ends the wait at once. The condition then needs a sound playing and
		// tickLimit back at 1140 or more.
		phone.set("tickLimit", Integer.valueOf(0));
		phone.await("a sound after the wait", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return phone.sounding() >= 0 && phone.getInt("tickLimit") >= 19 * 60;
			}
		});
	}

	@Test
	public void keypadPlaysAndAnimates() throws Exception {
		startToMenu();
		open(1);
		phone.awaitState(2);
		phone.hold(key(7));
		// While key 7 is held, both the selection and the playing sound are 7. Release clears the
		// selection to -1.
		assertEquals(7, phone.getInt("selected"));
		assertEquals(7, phone.sounding());
		phone.release(key(7));
		assertEquals(-1, phone.getInt("selected"));
		phone.await("the slot's animation", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ((int[]) phone.get("slotTimers"))[7] == 8 && phone.getInt("blink") == -1;
			}
		});
		phone.press(STAR);
		assertEquals(10, phone.sounding());
	}

	@Test
	public void composerEditsAndPlaysTheSong() throws Exception {
		startToMenu();
		open(2);
		phone.awaitState(3);
		// Each key appends a block of tag 4 that starts where the previous one ends: {1,0,4},
		// {2,4,4}, then STAR as sound 10 at 8. The cursor reaches 3 and tick reaches 3 × 4 = 12.
		phone.press(key(1), key(2), STAR);
		assertArrayEquals(new int[][] { { 1, 0, 4 }, { 2, 4, 4 }, { 10, 8, 4 } }, phone.blocks("schedule"));
		assertEquals(3, phone.getInt("cursor"));
		assertEquals(12, phone.getInt("tick"));

		// LEFT moves the cursor to 2 and UP lengthens block 1, so edits act on the block just
		// before the cursor. The block after it is shifted to start at 4 + the new length.
		phone.press(LEFT);
		phone.press(UP);
		int[][] song = phone.blocks("schedule");
		assertTrue(song[1][2] > 4);
		assertEquals(4 + song[1][2], song[2][1]);

		phone.press(RIGHT);
		// Holding DOWN for a second shrinks block 2's tag and stops at 1.
		phone.hold(DOWN);
		Thread.sleep(1000);
		phone.release(DOWN);
		assertEquals(1, phone.blocks("schedule")[2][2]);

		// CLEAR at cursor 2 removes block 1, and the STAR block moves up to start at 4, right
		// after block 0. The cursor and tick follow to 1 and 4.
		phone.press(LEFT, CLEAR);
		assertArrayEquals(new int[][] { { 1, 0, 4 }, { 10, 4, 1 } }, phone.blocks("schedule"));
		assertEquals(1, phone.getInt("cursor"));
		assertEquals(4, phone.getInt("tick"));

		phone.press(FIRE);
		// FIRE passes through state 11 and comes back to 3 on its own.
		assertEquals(11, phone.state());
		phone.awaitState(3);
	}

	@Test
	public void composerOptionsAskBeforeDiscarding() throws Exception {
		startToMenu();
		open(2);
		phone.awaitState(3);
		phone.press(key(1), SOFT2);
		// SOFT2 opens state 10 with option 1 selected. DOWN then FIRE passes through 11 and
		// returns to 3.
		assertEquals(10, phone.state());
		assertEquals(1, phone.getInt("selected"));
		phone.press(DOWN, FIRE);
		assertEquals(11, phone.state());
		phone.awaitState(3);

		phone.press(SOFT2, UP, FIRE);
		assertEquals(15, phone.state());
		// The first FIRE in state 15 returns to 10 and keeps the one block, so nothing is
		// discarded without the second path.
		phone.press(FIRE);
		assertEquals(10, phone.state());
		assertEquals(1, phone.blocks("schedule").length);

		// This path does reach 3 with an empty schedule.
		phone.press(UP, FIRE, DOWN, FIRE);
		assertEquals(3, phone.state());
		assertEquals(0, phone.blocks("schedule").length);

		phone.press(SOFT2, UP, FIRE);
		assertEquals(0, phone.state());
		// Back in the menu, the selection is 2, the composer's own item.
		assertEquals(2, phone.getInt("selected"));
	}

	@Test
	public void loopMixerAddsDeletesMovesTheEndAndLoops() throws Exception {
		startToMenu();
		open(3);
		phone.awaitState(4);
		// Key 3 then DOWN, DOWN, FIRE leaves three blocks, with x of 3 at index 1 and 2 at index
		// 2. CLEAR then removes the last one.
		phone.press(key(3), DOWN, DOWN, FIRE);
		int[][] blocks = phone.blocks("trackBlocks");
		assertEquals(3, blocks.length);
		assertEquals(3, blocks[1][0]);
		assertEquals(2, blocks[2][0]);

		phone.press(CLEAR);
		blocks = phone.blocks("trackBlocks");
		assertEquals(2, blocks.length);
		assertEquals(3, blocks[1][0]);

		// Holding LEFT pulls block 0's y, read as the loop's end, below 39.
		phone.hold(LEFT);
		Thread.sleep(500);
		phone.release(LEFT);
		final int end = phone.blocks("trackBlocks")[0][1];
		assertTrue(end < 39);
		// Both awaits are needed: tick must first near the end, so that the later tick < 3 shows a
		// wrap back to the start and not the tick of the first pass.
		phone.await("the loop to start again", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return phone.getInt("tick") > end - 3;
			}
		});
		phone.await("the loop to start again", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return phone.getInt("tick") < 3;
			}
		});
	}

	@Test
	public void loopMixerClearKeepsTheCursorOnItsBlock() throws Exception {
		startToMenu();
		open(3);
		phone.awaitState(4);
		phone.press(key(3), DOWN, DOWN, FIRE, DOWN);
		phone.await("the cursor on the last block", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return phone.getInt("cursor") == 2;
			}
		});
		// Playback is stopped first so that the cursor does not move between CLEAR and the read.
		phone.set("playing", Boolean.FALSE);
		phone.press(CLEAR);
		assertArrayEquals(new int[] { 2, 1 }, new int[] { phone.blocks("trackBlocks").length, phone.getInt("cursor") });
	}

	@Test
	public void holdGameHasThreeOutcomes() throws Exception {
		startToMenu();
		open(4);
		phone.awaitState(5);
		// recording is true while FIRE is held. Releasing after 750 ms gives state 22, and the 700
		// ms floor allows for timer coarseness.
		phone.hold(FIRE);
		assertEquals(Boolean.TRUE, phone.get("recording"));
		Thread.sleep(750);
		phone.release(FIRE);
		assertEquals(22, phone.state());
		long best = ((Long) phone.get("bestTime")).longValue();
		assertTrue(best >= 700);

		phone.press(FIRE);
		assertEquals(5, phone.state());
		// A plain press holds for only 250 ms: it gives state 19 and leaves bestTime as it was.
		phone.press(FIRE);
		assertEquals(19, phone.state());
		assertEquals(best, ((Long) phone.get("bestTime")).longValue());

		phone.press(FIRE);
		phone.hold(FIRE);
		// Lowering timeLimit to 300 while FIRE is held makes the hold overrun it, giving 18, which
		// the release does not change.
		phone.set("timeLimit", Long.valueOf(300));
		phone.awaitState(18);
		phone.release(FIRE);
		assertEquals(18, phone.state());
	}

	@Test
	public void helpPagesForwardAndBack() throws Exception {
		startToMenu();
		phone.press(SOFT1);
		assertEquals(9, phone.state());
		Class<?> screen = phone.canvas.getClass();
		// pager, redraw and dirty are static fields of the current canvas's class.
		Object pager = screen.getField("pager").get(null);
		assertTrue(pager.getClass().getField("pageCount").getInt(pager) > 0);

		phone.press(DOWN);
		assertSame(pager, screen.getField("pager").get(null));
		assertEquals(1, pager.getClass().getField("currentPage").getInt(pager));
		// After DOWN and the 250 ms pause, the same pager is on page 1 with both flags false.
		assertEquals(Boolean.FALSE, screen.getField("redraw").get(null));
		assertEquals(Boolean.FALSE, screen.getField("dirty").get(null));

		phone.press(UP);
		assertEquals(0, pager.getClass().getField("currentPage").getInt(pager));
		phone.press(FIRE);
		assertEquals(0, phone.state());
		// Help opened again after RIGHT and FIRE from the menu gets a different pager object.
		phone.press(RIGHT, FIRE, SOFT1);
		assertNotSame(pager, screen.getField("pager").get(null));
	}

	@Test
	public void exitSavesAndTheNextStartReadsItBack() throws Exception {
		startToMenu();
		open(0);
		// Holding RIGHT for 1.5 s sets the range to {19, 20}. In state 6, keys 5, STAR and 1 type
		// "5+1", and composer key 4 gives {4,0,4}. All three must survive the restart.
		phone.hold(RIGHT);
		Thread.sleep(1500);
		phone.release(RIGHT);
		phone.press(SOFT2, LEFT, LEFT, FIRE);
		phone.awaitState(6);
		phone.press(key(5), STAR, key(1), SOFT2, LEFT, LEFT, LEFT, FIRE);
		phone.awaitState(3);
		phone.press(key(4), SOFT2, UP, UP, FIRE);
		phone.awaitState(0);
		phone.press(LEFT, LEFT, LEFT, FIRE);
		phone.awaitState(25);
		phone.press(DOWN, FIRE);
		phone.await("the exit", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The exit is complete once the emulator's current MIDlet is no longer this one.
				return org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet;
			}
		});

		phone = Phone.restart();
		// On a later start the splash leads straight to the menu (state 0), not to the help that
		// startToMenu passes through.
		phone.press(FIRE);
		phone.awaitState(0);
		assertArrayEquals(new int[] { 19, 20 }, (int[]) phone.get("timeRange"));
		assertEquals("5+1", phone.get("playerName"));
		assertArrayEquals(new int[][] { { 4, 0, 4 } }, phone.blocks("schedule"));
	}

	/** From the menu, opens Send and types the number. */
	private void sendTo(int... number) throws Exception {
		open(5);
		phone.awaitState(6);
		phone.press(number);
		phone.press(FIRE);
		phone.awaitState(17);
	}

	@Test
	public void sendsASoundThatComesBack() throws Exception {
		startToMenu();
		sendTo(key(5), key(5), key(5));
		// Whatever the number, the stub delivers the message back to this phone, which shows state
		// 20 with sampleBlocks decoded from the song.
		phone.press(RIGHT, FIRE);
		phone.awaitState(20);
		assertArrayEquals(new int[][] { { 2, 0, 4 } }, phone.blocks("sampleBlocks"));
	}

	@Test
	public void sendingToNoNumberFails() throws Exception {
		startToMenu();
		// With no digits typed, sending ends in state 13, and FIRE there returns to the menu.
		sendTo();
		phone.press(FIRE);
		phone.awaitState(13);
		phone.press(FIRE);
		assertEquals(0, phone.state());
	}

	@Test
	public void aLongSongAsksBeforeSendingSeveralMessages() throws Exception {
		startToMenu();
		// Point and PointList come through the MIDlet's class loader, so that schedule accepts the
		// list. Classes from the test's own class path need not be the same classes.
		ClassLoader program = phone.midlet.getClass().getClassLoader();
		Class<?> point = program.loadClass("Point");
		Object song = program.loadClass("PointList").getConstructor(int.class).newInstance(0);
		for (int i = 0; i < 70; i++) {
			// There are 70 blocks with x = i % 10, y = 4i and tag 4.
			Object block = point.getConstructor(int.class, int.class).newInstance(i % 10, 4 * i);
			point.getField("tag").setInt(block, 4);
			song.getClass().getMethod("add", point).invoke(song, block);
		}
		phone.set("schedule", song);
		sendTo(key(1));
		phone.press(STAR, FIRE);
		// STAR and FIRE give state 26 with selected 2 and cursor 66 before anything is sent. FIRE
		// then sends, and SOFT2 reaches 20.
		assertEquals(26, phone.state());
		assertEquals(2, phone.getInt("selected"));
		assertEquals(66, phone.getInt("cursor"));
		phone.press(FIRE);
		phone.awaitState(11);
		phone.press(SOFT2);
		assertEquals(20, phone.state());
		// The blocks received back match the schedule that was sent.
		assertArrayEquals(phone.blocks("schedule"), phone.blocks("sampleBlocks"));
	}

	@Test
	public void aReceivedSongPlaysAndIsKept() throws Exception {
		startToMenu();
		// The payload is the program's own header and footer around the song, sent as one UDP
		// datagram to the SMS port.
		byte[] header = (byte[]) phone.get("headerBytes");
		byte[] footer = (byte[]) phone.get("footerBytes");
		byte[] song = "41P15".getBytes("ISO-8859-1");
		byte[] payload = new byte[header.length + song.length + footer.length];
		System.arraycopy(header, 0, payload, 0, header.length);
		System.arraycopy(song, 0, payload, header.length, song.length);
		System.arraycopy(footer, 0, payload, header.length + song.length, footer.length);
		DatagramSocket socket = new DatagramSocket();
		socket.send(new DatagramPacket(payload, payload.length, InetAddress.getByName("127.0.0.1"), 6536));
		socket.close();

		phone.awaitState(11);
		assertEquals(Boolean.TRUE, phone.get("usingSample"));
		phone.awaitState(20);
		phone.press(DOWN, FIRE);
		assertEquals(3, phone.state());
		// The received song is kept as the schedule. It matches what RulesTest decodes from
		// "4131P15".
		assertArrayEquals(new int[][] { { 3, 0, 2 }, { 1, 2, 4 } }, phone.blocks("schedule"));
	}

}
