/*
 * Draws an ARGB array with drawRGB, first shifting x and y by the anchor because drawRGB takes no
 * anchor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a type-4 resource: raw ARGB pixels.
 */
public final class TiledRenderer {
	private TiledRenderer() {
	}

	public static final void draw(final Graphics g, final int[] argb, int x, int y, final int width, final int height, final int scan, final boolean alpha, final int anchor) {
		// HCENTER takes priority over RIGHT, and VCENTER over BOTTOM; for example, a 40 px wide
		// image centred at x=100 starts at x=80.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}
		g.drawRGB(argb, 0, scan, x, y, width, height, alpha);
	}
}
