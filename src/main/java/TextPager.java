/*
 * Wraps text with a BitmapFont, splits the lines into pages that fit the given height, and paints
 * one page at a time. Lines starting with a backslash are tags: "\p" forces a page break, "\iNN"
 * places images[NN], and "\l", "\c" and "\r" set alignment. layout fills pageBreaks with the first
 * line index of each later page, followed by the line count. paint walks those entries up to
 * currentPage.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextPager {
	
	public BitmapFont font;
	
	public int width;
	public int height;
	/** Height of the tallest page */
	public int contentHeight;
	public boolean drawing;
	public int align;
	public int currentPage;
	public int pageCount;
	public int[] pageBreaks;
	public String[] lines;
	public Image[] images;
	
	public TextPager (String text, Image[] images, int width, int height, BitmapFont font) {
		this.images = images;
		this.width = width;
		this.height = height;
		this.font = font;
		lines = font.wrapText(text, width);
		layout();
	}

	/**
	 * Only changes height; pageBreaks keep the old layout until layout runs again.
	 */
	public int fitHeight () {
		height = contentHeight;
		return height;
	}
	
	public void paint (Graphics g, int x, int y) {
		drawing = true;
		align = 0;
		int page = 0;
		for (int i = 0; true; i++) {
			// This determines if we're done
			if (i == pageBreaks[page]) {
				page++;
				if (page > currentPage) {
					break;
				}
			}
			String s = lines[i];
			char c = 0;
			
			// this determines if there is a special tag at the beginning of this line
			if (s.length() > 0 && s.charAt(0) == '\\') {
				c = s.charAt(1);
			}
			if (c == 'l') {
				// turn left alignment on
				align = 0;
			} else if (c == 'i') {
				if (page == currentPage) {
					// if this is an image
					int index = Integer.parseInt(s.substring(2,4));
					Image image = images[index];
					// draw it
					g.drawImage(image, x + (width>>1), y, Graphics.TOP|Graphics.HCENTER);
					// advance the render y-coord
					y += image.getHeight();
				}
			} else if (c == 'c') {
				// turn center alignment on
				align = 1;
			} else if (c == 'r') {
				// turn right alignment on
				align = 2;
			}
			// if this isn't an image or a spacing tag
			else if (c == 0 && page == currentPage) {
				// then we assume it's just normal text
				// so render it with font.draw()
				switch (align) {
				case 1:
					font.draw(g, s, x + (width>>1), y, Graphics.HCENTER);
					break;
				case 2:
					font.draw(g, s, x + width, y, Graphics.RIGHT);
					break;
				default:
					font.draw(g, s, x, y, Graphics.LEFT);
					break;
				}
				// advance the render y-coord
				y += font.height;
			}
		}		
	}
	
	public void layout() {
		int n = lines.length;
		contentHeight = 0;
		pageBreaks = new int[n + 1]; // page break line indices followed by the line count
		int pageCount = 0;
		boolean newPage = false;
		int y = 0;
		int itemHeight = 0;
		for (int i = 0; i < n; i++) {
			String s = lines[i];
			char c = 0;
			
			// This determines if there is a special tag at the beginning of this line
			if (s.length() > 0 && s.charAt(0) == '\\') {
				c = s.charAt(1);
			}
			
			itemHeight = 0;
			
			if (c == 'p') {
				// if this is a page definition
				// then mark it as a new page
				if (y > 0) {
					// A "\p" at the top of a page is ignored; since it adds no height, the page it
					// opens starts at y 0.
					newPage = true;
				}
			} else if (c == 'i') {
				// image line: "\i" followed by a two-digit image index
				int index = Integer.parseInt(s.substring(2,4));
				itemHeight = images[index].getHeight();
				if (itemHeight + y > height) {
					// doesn't fit on this page. use a new page
					newPage = true;
				}
				// The item that overflows is still added here, then becomes the first item of the
				// new page, whose y restarts at its height.
				y += itemHeight;
			} else if (c == 0) {
				itemHeight = font.height;
				if (itemHeight + y > height) {
					// this is a line of text
					// doesn't fit on this page. use a new page
					newPage = true;
				}
				y += itemHeight;
			}
			// at a page break or on the last line
			if (newPage || i == n-1) {
				// keep the height of the tallest page
				if (y > contentHeight) {
					contentHeight = y;
				}
			}
			// if a new page is needed
			if (newPage) {
				// then record the current line index in pageBreaks
				pageBreaks[pageCount++] = i;
				
				// and start the next page with the current item
				y = itemHeight;
				
				// and turn the newPage flag off again
				newPage = false;
			}
		}
		// pageCount holds the number of breaks, so currentPage may run from 0 to pageCount; the
		// line count written after them is the sentinel that stops paint on the last page.
		this.pageCount = pageCount;
		pageBreaks[pageCount++] = n;
	}

}
