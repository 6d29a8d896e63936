/*
 * Draws text either with an LCDUI Font, when font is set, or from a bitmap glyph sheet found
 * through the owner's packed dataWords table. setGlyph loads the data tree at an index, and
 * chooseGlyph picks the colour variant nearest the current RGB; setColor repeats that pick.
 * drawText anchors the text box, marks it dirty, then uses the Font calls or drawGlyphs.
 * measureWidth and fontHeight size both paths.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer {
	
	public Font font;
	public int index;
	public int bestGlyph;

	public int red;
	public int green;
	public int blue;

	public boolean hasShadow;

	public int shadowColor;
	private final Game owner;
	
	TextRenderer(Game o) {
		owner = o;
	}

	public void reset() {
		font = null;
		index = -1;
		bestGlyph = -1;
		red = 0;
		green = 0;
		blue = 0;
		hasShadow = false;
		shadowColor = 0;
	}

	public void setGlyph(int glyph) throws Exception {
		// The tree loaded for the previous index is released before the new index is loaded.
		if (index >= 0) {
			Game.releaseTreeOf(owner,index);
		}
		font = null;
		
		index = glyph;
		Game.loadTreeOf(owner,index);
		chooseGlyph();
	}

	public void clearGlyph() {
		if (index >= 0) {
			Game.releaseTreeOf(owner,index);
		}
		index = -1;
		font = null;
	}

	public void setColor(int r, int g, int b) {
		red = r;
		green = g;
		blue = b;
		if (index >= 0) {
			chooseGlyph();
		}
	}

	public void setShadow(int color) {
		hasShadow = true;
		shadowColor = color;
	}

	public void chooseGlyph() {
		// Picks the variant with the smallest squared RGB distance. For red (255,0,0), variant
		// (250,10,0) at 125 beats (0,0,255) at 130050. A variant whose red exceeds 255 is never
		// distance-matched; it is kept only if no other variant is found. With no variants,
		// bestGlyph becomes -1.
		int best = -1;
		int bestDiff = Integer.MAX_VALUE;
		short variants		=(short) ((owner.dataWords[this.index + 1] & 0x0000FFFF) >> 0);
		short variantsCount	=(short) ((owner.dataWords[variants + 0] & 0xFFFF0000) >> 16);
		
		for (int v = 0; v < variantsCount; v++) {
			int glyph = owner.readDataWord(variants,v);
			short r		=(short) ((owner.dataWords[glyph + 0] & 0xFFFF0000) >> 16);
			short g		=(short) ((owner.dataWords[glyph + 0] & 0x0000FFFF) >> 0);
			short b		=(short) ((owner.dataWords[glyph + 1] & 0xFFFF0000) >> 16);
			
			if (r > 255) {
				if (best == -1) {
					best = glyph;
				}
				continue;
			}
			
			int diff = (r - red) * (r - red) + (g - green) * (g - green) + (b - blue) * (b - blue);
			
			if (diff < bestDiff) {
				bestDiff = diff;
				best = glyph;
			}
		}
		
		bestGlyph = best;
	}

	public int fontHeight() {
		if (font != null) {
			return font.getHeight();
		}
		else {
			// Without a Font, bitmap cells are 8 pixels high.
			return 8;
		}
	}

	public void drawGlyphs(int fontRef, int glyph, String text, int position, int len, int x, int y) {
		int charWidth = (short) ((owner.dataWords[fontRef + 0] & 0xFFFF0000) >> 16);
		int charHeight = fontHeight();
		boolean upper = true;
		
		// Extract glyph information
		short imageSheet	=(short) ((owner.dataWords[glyph + 1] & 0x0000FFFF) >> 0);
		// Follows three links: the low half of the glyph's second word names the image sheet, the
		// high half of that sheet's third word names a reference, and that reference's high half
		// names the sheet drawn from.
		int layout			=owner.dataWords[imageSheet + 2];
		short sheetRef		=(short) ((layout & 0xFFFF0000) >> 16);
		short clipSheet		=(short) ((owner.dataWords[sheetRef + 0] & 0xFFFF0000) >> 16);
		
		int m = position + len;
		
		for (int p = position; p < m; p++) {
			char chr = text.charAt(p);
			int ox = 0;
			int oy = 0;
			
			// upper is always true, so lower-case letters use the capital cells.
			if (upper) {
				chr = Character.toUpperCase(chr);
			}
			
			if (chr < 0) {
				continue;
			}
			
			// Accented capitals and ß, ¡, ¿ are moved to codes 0x80 to 0x96, after the ASCII rows;
			// 'À' then gives code 0x60, which is row 6, column 0.
			switch (chr) {
				case 'À': chr = 0x80; break;
				case 'Á': chr = 0x81; break;
				case 'Â': chr = 0x82; break;
				case 'Ä': chr = 0x83; break;
				case 'Ç': chr = 0x84; break;
				case 'È': chr = 0x85; break;
				case 'É': chr = 0x86; break;
				case 'Ê': chr = 0x87; break;
				case 'Ì': chr = 0x88; break;
				case 'Í': chr = 0x89; break;
				case 'Î': chr = 0x8A; break;
				case 'Ñ': chr = 0x8B; break;
				case 'Ò': chr = 0x8C; break;
				case 'Ó': chr = 0x8D; break;
				case 'Ô': chr = 0x8E; break;
				case 'Ö': chr = 0x8F; break;
				case 'Ù': chr = 0x90; break;
				case 'Ú': chr = 0x91; break;
				case 'Û': chr = 0x92; break;
				case 'Ü': chr = 0x93; break;
				case 'ß': chr = 0x94; break;
				case '¡': chr = 0x95; break;
				case '¿': chr = 0x96; break;
			}
			
			// The sheet has 16 cells per row, starting at space. 'A' (0x41) gives code 33, which
			// is column 1, row 2. With 6-pixel cells the sheet shifts by (-6, -16), bringing that
			// cell under the charWidth by charHeight rectangle at x, y.
			int code = chr - 0x20;
			
			ox -= (code & 0xF) * charWidth;
			oy -= (code >> 4) * charHeight;
			
			owner.drawSpriteRect(clipSheet,	x + ox,	y + oy,	x,	y,	charWidth,	charHeight,	false);
			
			x += charWidth;
		}
	}

	public int measureWidth(String text, int position, int len) {
		if (font != null) {
			return font.substringWidth(text, position, len);
		}
		else {
			// The bitmap path is fixed width, read from the same word drawGlyphs uses: five
			// characters in 6-pixel cells measure 30.
			int charWidth =(short) ((owner.dataWords[index + 0] & 0xFFFF0000) >> 16);
			
			return charWidth * len;
		}
	}
	/**
	 * The anchor is applied before addDirtyRect, so the dirty area matches where the text is drawn.
	 */
	public void drawText(String text, int position, int len, int x, int y, int anchor) {
		int w = measureWidth(text, position, len);
		int h = fontHeight();
		
		// Anchor bits: 1 = horizontal center, 2 = right, 4 = vertical center, 8 = bottom
		if ((anchor & 1) != 0) {
			x -= w >> 1;
		}
		else if ((anchor & 2) != 0) {
			x -= w;
		}
		
		if ((anchor & 4) != 0) {
			y -= h >> 1;
		}
		else if ((anchor & 8) != 0) {
			y -= h;
		}
		
		owner.addDirtyRect(x, y, w, h);
		
		if (font != null) {
			owner.currentGraphics.setFont(font);
			owner.currentGraphics.setClip(owner.clipX,owner.clipY,owner.clipWidth,owner.clipHeight);
			
			// The shadow is drawn first, one pixel down and right, so the main colour overlaps it;
			// its shifted box is marked dirty too.
			if (hasShadow) {
				owner.currentGraphics.setColor(shadowColor);
				owner.addDirtyRect(x + 1, y + 1, w, h);
				
				owner.currentGraphics.drawSubstring(text, position, len, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
			}
			
			owner.currentGraphics.setColor(red, green, blue);
			
			owner.currentGraphics.drawSubstring(text, position, len, x, y, Graphics.LEFT | Graphics.TOP);
		}
		else {
			// dirtyEnabled is switched off only for the glyph drawing and restored afterwards.
			final boolean wasEnabled = owner.dirtyEnabled;
			owner.dirtyEnabled = false;
			// The whole text box was already marked dirty above, before the glyphs are drawn.
			drawGlyphs(index, bestGlyph, text, position, len, x, y);
			owner.dirtyEnabled = wasEnabled;
		}
	}
	
}
