/*
 * Loads a proportional bitmap font from a resource that holds a glyph sheet image, a character
 * list and per-glyph widths, then measures, wraps and draws text with it. The constructor builds a
 * 16-bucket hash from character to glyph index. findCharIndex uses that hash for every width
 * lookup and every drawn glyph. wrapText breaks lines using the same widths as charWidth, and
 * drawChars copies each glyph out of the sheet by clipping to its cell. The static charYOffsets is
 * shared by all fonts and is read on every draw.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {

	/** Character cell height in pixels, not counting overflow caused by charYOffsets[] */
	public final int height;
	/** Space width, half of the character cell width. */
	public final int spaceWidth;
	
	private byte[] charWidths;
	private short[] xOffsets, yOffsets;
	private Image image;
	/**
	 * Hash table keyed by the low 4 bits of a character; each bucket holds flat (character, glyph
	 * index) pairs, so a bucket of length 2k holds k glyphs.
	 */
	private int[][] charBuckets = new int[16][];
	/**
	 * Only the bits that move the anchor; LEFT and TOP are absent because they leave x and y
	 * unchanged.
	 */
	private static int alignFlags = Graphics.BOTTOM | Graphics.RIGHT | Graphics.VCENTER | Graphics.HCENTER;
	
	/** Null by default. When set, gives a vertical offset for each position in a drawn string. */
	public static int[] charYOffsets = null;
	
	public BitmapFont(String path) {
		try {
			// Resource layout: one skipped byte, then column count, cell width and cell height as
			// signed bytes (so each must stay below 128), a modified-UTF-8 character string, one
			// width byte per character, and finally an int length followed by that many image
			// bytes.
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
			
			// skip the first header byte
			in.readByte();
			int columns = in.readByte();
			int cellWidth = in.readByte();
			int cellHeight = in.readByte();
			
			height = cellHeight;
			spaceWidth = cellWidth >> 1;
			
			char[] chars = in.readUTF().toCharArray();
			int charCount = chars.length;
			charWidths = new byte[chars.length];
			xOffsets = new short[chars.length];
			yOffsets = new short[chars.length];		
			
			// group characters into 16 buckets by their low 4 bits
			int[] bucketSizes = new int[16];
			for (int i = 0; i < charCount; i++) {
				bucketSizes[chars[i] & 15]++;
			}
			for (int i = 16; --i >= 0; ) {
				charBuckets[i] = new int[bucketSizes[i] << 1];
			}
			int[] putIndices = new int[16];
			for (int i = 0; i < charCount; i++) {
				char c = chars[i];
				// Glyph i sits at column i % columns and row i / columns of the sheet; with 10
				// columns and 8x12 cells, glyph 23 is at (24, 24).
				xOffsets[i] = (short)((i % columns) * cellWidth);
				yOffsets[i] = (short)((i / columns) * cellHeight);
				int k = c & 15;
				int[] bucket = charBuckets[k];
				int putIndex = putIndices[k];
				bucket[putIndex] = c;
				bucket[putIndex+1] = i;
				putIndices[k] += 2;			
			}
			
			// Width bytes come in the same order as the character string, so charWidths[i] belongs
			// to glyph i.
			in.readFully(charWidths);
			
			byte[] buffer = new byte[in.readInt()];
			in.readFully(buffer);
			image = Image.createImage(buffer, 0, buffer.length);
			
			in.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			// Any read or image failure ends up here, including a missing resource; the cause is
			// only printed and is not attached to the thrown exception.
			throw new IllegalArgumentException();
		}
		
	}
	
	/**
	 * Takes a String and wraps it into an array of Strings, such that each line is no wider than <i>width</i>.
	 * A newline character or a "\n" escape breaks the line. Any other backslash escape is put on a line of its own;
	 * "\i" and "\g" escapes take a two-character index after the letter.
	 */
	public String[] wrapText(String plainText, int width) {
		// Each space counts spaceWidth and every other character counts its width plus one. With
		// spaceWidth 3, width 20 and 4-pixel glyphs, "ab cd" reaches 23 at 'd', so the line breaks
		// at the space into "ab" and "cd", and "cd" starts with its 10 pixels carried over.
		String[] strings = new String[10];
		int stringCount = 0;
		int capacity = 10;
		char[] chars = plainText.toCharArray();		
		int wordStartIndex = 0, lineStartIndex = 0;
		int thisLineWidth = 0;
		int thisWordWidth = 0;
		boolean done = false, drawLine = false, escapeFlag = false, escapeNbFlag = false;
		int l = 0;
		while (!done) {
			
			if (l == chars.length) {
				wordStartIndex = l;
				drawLine = true;
				done = true;
				// When lineStartIndex equals the length, doubleBreak still emits an empty final
				// line, so empty input returns one empty string.
				if (lineStartIndex > wordStartIndex) {
					break;
				}
			} else {
				
				char c = chars[l];
				
				if (escapeFlag) {
					if (c != 'n') {
						drawLine = true;
						escapeNbFlag = true;
						if (c == 'i' || c == 'g') {
							// Image escape: the line holds the backslash, the letter and a two-character index
							wordStartIndex = l + 3;
							lineStartIndex = l - 1;
							// the index characters are not glyphs of the next line
							l += 2;
						} else {
							// Other escape: the line holds the backslash and the letter
							wordStartIndex = l + 1;
							lineStartIndex = l - 1;
						}
						thisWordWidth = 0;
					} else {
						// "\n" escape: the line was already broken, so skip the sequence
						lineStartIndex = l + 1;
					}
					escapeFlag = false;
				}
				else if (c == '\n') {
					// Break the line at this point
					drawLine = true;
					wordStartIndex = l;
					thisWordWidth = 0;
				}
				else if (c == '\\') {
					// Start of an escape sequence.
					escapeFlag = true;
					// A backslash ends the current line unless it starts one, so every escape
					// other than "\n" gets a line of its own; a "\n" breaks even an empty line.
					if (lineStartIndex < l || chars[l+1] == 'n') {
						// Break the line at this (current) position
						drawLine = true;
						wordStartIndex = l;
						thisWordWidth = 0;
					}
				}
				else if (c == ' ') {
					// This case handles a space character
					thisLineWidth += spaceWidth;
					wordStartIndex = l;
					thisWordWidth = 0;
				}
				else {
					// This case handles everything else (a character)
					int w = charWidth(c) + 1;
					thisWordWidth += w;
					thisLineWidth += w;
					
					// Wrap the line if necessary
					if (thisLineWidth > width) {
						drawLine = true;
					}
				}
				
			}
			
			if (drawLine) {
				if (stringCount >= capacity) {
					capacity += 5;
					String[] newStrings = new String[capacity];
					// Grows five slots at a time; the trimmed copy at the end returns exactly
					// stringCount lines.
					for (int k = strings.length; --k >= 0;) {
						newStrings[k] = strings[k];
					}
					strings = newStrings; 
				}
				// a newline on an empty line still ends that line, and the next starts after it
				boolean doubleBreak = (wordStartIndex <= lineStartIndex) && (l == chars.length || chars[l] != '\n');
				if (doubleBreak) {
					// No break point on this line: cut it at the current position
					wordStartIndex = l;
				}
				strings[stringCount] = new String(chars, lineStartIndex, wordStartIndex - lineStartIndex);
				if (doubleBreak || escapeNbFlag) {
					// The next line starts right at the cut
					lineStartIndex = wordStartIndex;
					thisLineWidth = 0;
				} else {
					// Broke at a space: start at the first char of the new word,
					// carrying over the width of the word read so far.
					lineStartIndex = wordStartIndex + 1;
					thisLineWidth = thisWordWidth;
				}
				drawLine = false;
				escapeNbFlag = false;				
				stringCount++;
			}
			l++;
		}
		
		String[] newStrings = new String[stringCount];
		for (int k = stringCount; --k >= 0;) {
			newStrings[k] = strings[k];
		}
		strings = newStrings;		
		
		return strings;
	}
	
	public int stringWidth(String str) {
		return charsWidth(str.toCharArray(), 0, str.length()); 
	}
	
	public int charsWidth(char[] chars, int offset, int length) {
		int width = 0;
		for (int i = length; --i >= 0;) {
			char c = chars[offset];
			width += charWidth(c);
			// A one-pixel gap follows every non-space character except the last (i counts down to
			// 0 there), so widths 4 and 5 for "ab" give 10.
			if (c != ' ' && i != 0) width++;
			offset++;			
		}
		return width;
	}
	
	public int charWidth(char c) {
		if (c == ' ') return spaceWidth;
		int index = findCharIndex(c);
		if (index == -1) return 0;
		return charWidths[index];
	}
	
	private int findCharIndex(int c) {
		int index = -1;
		int[] bucket = charBuckets[c & 15];
		// Scans from the end, so if a character appears twice in the font string its later glyph
		// wins; absent characters give -1.
		for (int j = bucket.length-2; j >= 0; j -= 2) {
			if (bucket[j] == c) {
				index = bucket[j+1];
				break;
			}
		}
		return index;
	}
	
	public void draw(Graphics g, String s, int x, int y, int alignment) {
		drawAligned(g, s.toCharArray(), x, y, alignment);
	}
	
	public void drawAligned(Graphics g, char[] chars, int x, int y, int alignment) {
		if ((alignment & alignFlags) > 0) {
			int width = charsWidth(chars, 0, chars.length);
			if ((alignment & Graphics.RIGHT) > 0) {
				x -= width;
			} else if ((alignment & Graphics.HCENTER) > 0) {
				x -= width/2;
			}
			if ((alignment & Graphics.BOTTOM) > 0) {
				y -= height;
			} else if ((alignment & Graphics.VCENTER) > 0) {
				y -= height/2;
			}
		}
		drawChars(g, chars, x, y);
	}
	
	private void drawChars(Graphics g, char[] chars, int x, int y) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int length = chars.length;
		
		int thisCharYOffset = 0;
		
		g.setClip(clipX, clipY, clipW, clipH);
		for (int i = 0; i < length; i++) {
			char c = chars[i];
			if (charYOffsets != null) {
				thisCharYOffset = charYOffsets[i];
			}

			if (c == ' ') {
				x += spaceWidth;
			} else {
				int index = findCharIndex(c);
				if (index != -1) {
					int w = charWidths[index];
					int newY = y + thisCharYOffset;
					// Clips to the glyph's cell and shifts the whole sheet so that only this glyph
					// lands at x. The caller's clip is restored after each glyph so the next one
					// starts from it. Unknown characters draw nothing and do not advance x.
					g.clipRect(x, newY, w, height);
					g.drawImage(image, x - xOffsets[index], newY - yOffsets[index], Graphics.TOP | Graphics.LEFT);
					g.setClip(clipX, clipY, clipW, clipH);
					x += w + 1;
				}				
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
}
