/*
 * Tests program classes directly: GameLoop's song encoding, PointList, TextPager, BitmapFont and
 * Lang. One Phone runs for the whole class because images need the emulator's device. list and
 * blocks convert between {x, y, tag} triples and a PointList.
 */
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules the jobs rest on: the song encoding, the lists, paging, wrapping, formatting. */
public class RulesTest {

	private static Phone phone;
	private static BitmapFont font;

	/** Images need the emulator's device: the phone runs while these tests do. */
	@BeforeClass
	public static void startPhone() throws Exception {
		phone = Phone.start();
		// The font loads from the resource after the phone starts, because it needs images.
		font = new BitmapFont("/a.font");
	}

	@AfterClass
	public static void exitPhone() {
		phone.exit();
	}

	private static PointList list(int[][] blocks) {
		PointList list = new PointList(0);
		for (int i = 0; i < blocks.length; i++) {
			Point p = new Point(blocks[i][0], blocks[i][1]);
			p.tag = blocks[i][2];
			list.add(p);
		}
		return list;
	}

	private static int[][] blocks(PointList list) {
		int[][] blocks = new int[list.size][];
		for (int i = 0; i < list.size; i++) {
			Point p = list.get(i);
			blocks[i] = new int[] { p.x, p.y, p.tag };
		}
		return blocks;
	}

	@Test
	public void songEncodingUsesEveryDigitBandBothWays() throws Exception {
		// low digits 0, 14, 23, 46, 35, 50, 38, 57, 17, 55; high digits 0, 3, 4, 5, 18, 27, 37, 55
		int[][] song = { { 0, 0, 1 }, { 3, 1, 1 }, { 1, 2, 18 }, { 3, 20, 4 }, { 7, 24, 7 },
				{ 4, 31, 69 }, { 0, 100, 50 }, { 0, 150, 50 }, { 0, 200, 100 }, { 0, 300, 43 } };
		GameLoop.schedule = list(song);
		// encodeSchedule is private and reads GameLoop.schedule, so the test sets that static
		// first and calls the method by reflection. Bytes are read as ISO-8859-1, one character a
		// byte.
		Method encode = GameLoop.class.getDeclaredMethod("encodeSchedule");
		encode.setAccessible(true);
		String encoded = new String((byte[]) encode.invoke(null), "ISO-8859-1");
		assertEquals("11F1P1m4b5r6eJyTIdwwj", encoded);
		// Decoding the encoded text must give back the same triples.
		assertArrayEquals(song, blocks(GameLoop.decodeSchedule(encoded.toCharArray())));

		// Tags 8 and 9 must encode to different last characters.
		GameLoop.schedule = list(new int[][] { { 5, 0, 8 } });
		assertEquals("619", new String((byte[]) encode.invoke(null), "ISO-8859-1"));
		GameLoop.schedule = list(new int[][] { { 5, 0, 9 } });
		assertEquals("61A", new String((byte[]) encode.invoke(null), "ISO-8859-1"));
	}

	@Test
	public void decodingKeepsTheFirstBlockAtATime() {
		assertArrayEquals(new int[][] { { 3, 0, 2 }, { 1, 2, 4 } },
				blocks(GameLoop.decodeSchedule("4131P15".toCharArray())));
	}

	@Test
	public void pointListInsertsAndRemovesInPlace() {
		PointList list = list(new int[][] { { 1, 0, 0 }, { 2, 0, 0 } });
		// Inserts go at the front, at the end (index 3 equals size), and in the middle. After
		// remove(2) drops 9, the list is 0, 1, 2, 3, so remove(3) drops 3.
		list.insert(new Point(0, 0), 0);
		list.insert(new Point(3, 0), 3);
		list.insert(new Point(9, 0), 2);
		assertArrayEquals(new int[][] { { 0, 0, 0 }, { 1, 0, 0 }, { 9, 0, 0 }, { 2, 0, 0 }, { 3, 0, 0 } },
				blocks(list));
		list.remove(2);
		list.remove(3);
		assertArrayEquals(new int[][] { { 0, 0, 0 }, { 1, 0, 0 }, { 2, 0, 0 } }, blocks(list));
	}

	@Test
	public void textPagerBreaksPagesWhereAskedAndWhenFull() {
		// "\\n" and "\\p" are the program's two-character escapes, not Java newlines. The page
		// break is kept as a line of its own, and breaks fall at 2 and 4.
		TextPager pager = new TextPager("a\\nb\\pc", null, 100, 100, font);
		assertArrayEquals(new String[] { "a", "b", "\\p", "c" }, pager.lines);
		assertEquals(1, pager.pageCount);
		assertEquals(2, pager.pageBreaks[0]);
		assertEquals(4, pager.pageBreaks[1]);

		// With room for two lines, five lines break at 2, 4 and 5.
		pager = new TextPager("a\\nb\\nc\\nd\\ne", null, 100, 2 * font.height, font);
		assertEquals(2, pager.pageCount);
		assertArrayEquals(new int[] { 2, 4, 5 }, new int[] { pager.pageBreaks[0], pager.pageBreaks[1],
				pager.pageBreaks[2] });
	}

	@Test
	public void bitmapFontWrapsAtSpacesAndEscapes() {
		int word = font.stringWidth("Help");
		// Widths add one pixel between characters: 4 characters and 3 gaps.
		assertEquals(4 * font.charWidth('e') + 3, font.stringWidth("eeee"));
		// word + 2 cannot hold both words, but 2 × word + spaceWidth + 2 can. Two "\\n" in a row
		// give an empty line, and the \c and \i01 escapes stay as lines of their own.
		assertArrayEquals(new String[] { "Help", "Help" }, font.wrapText("Help Help", word + 2));
		assertArrayEquals(new String[] { "Help Help" }, font.wrapText("Help Help", 2 * word + font.spaceWidth + 2));
		assertArrayEquals(new String[] { "He", "", "lp" }, font.wrapText("He\\n\\nlp", 100));
		assertArrayEquals(new String[] { "\\c", "No", "\\i01", "Yes" }, font.wrapText("\\cNo\\i01Yes", 100));
	}

	@Test
	public void langFillsEachNamedValueOnce() {
		// %n% has no pair and stays as it is. The pair for x matches nothing.
		assertEquals("2 of 66, %n%", Lang.format("%segs% of %notes%, %n%", new String[] { "segs", "2",
				"notes", "66", "x", "1" }));
		assertEquals("%a%", Lang.replace("%a%", "", "1"));
		assertNull(Lang.replace(null, "%a%", "1"));
	}

}
