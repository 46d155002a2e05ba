/*
 * A full-screen canvas that forwards paint, key, size and visibility events to GameRandom. Paint
 * only hands over the Graphics; hiding the canvas pauses the game and showing it resumes.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: hands painting, keys and size changes to GameRandom.
 */
public final class MainCanvas extends Canvas {
	public MainCanvas() {
		setFullScreenMode(true);
		// The size is recorded when the canvas is built, not only on sizeChanged.
		GameRandom.setSize(getWidth(), getHeight());
	}

	protected final void paint(final Graphics g) {
		GameRandom.setGraphics(g);
	}

	protected final void keyPressed(final int keyCode) {
		GameRandom.keyPressed(keyCode);
	}

	protected final void keyReleased(final int keyCode) {
		GameRandom.keyReleased(keyCode);
	}

	protected final void sizeChanged(final int width, final int height) {
		GameRandom.setSize(width, height);
	}

	protected final void showNotify() {
		GameRandom.resumeGame();
	}

	protected final void hideNotify() {
		GameRandom.pauseGame();
	}
}
