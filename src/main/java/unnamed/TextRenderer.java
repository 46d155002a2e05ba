package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text through MIDP fonts: heights, widths and drawing.
 */
public final class TextRenderer {
	private TextRenderer() {
	}

	/**
	 * MIDP fonts keep no state of their own between frames, so there is nothing to drop.
	 */
	public static final void reset() {
	}

	/**
	 * The shipped texts are indexed directly, with no remapping table.
	 */
	public static final boolean useTextTable() {
		return false;
	}

	public static final int getFontHeight(final Font font) {
		return font.getHeight();
	}

	public static final int charWidth(final Font font, final char c) {
		return font.charWidth(c);
	}

	public static final int stringWidth(final Font font, final String s) {
		return font.stringWidth(s);
	}

	/**
	 * The font comes last here, unlike in Font.substringWidth and in measureText.
	 */
	public static final int substringWidth(final String text, final int offset, final int length, final Font font) {
		return font.substringWidth(text, offset, length);
	}

	public static final int measureText(final Font font, final String text, final int offset, final int length) {
		return substringWidth(text, offset, length, font);
	}

	public static final void drawString(final Graphics g, final Font font, final int color, final String text, final int x, final int y, final int anchor) {
		// Leaves this font and colour set on g for whatever is drawn next.
		g.setFont(font);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
}
