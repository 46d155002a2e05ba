/*
 * Starts the application. The first start sets up the display and launches GameRandom's loop
 * thread; any later start only shows the canvas again. Pausing is passed to GameRandom, and
 * destroy stops the loop.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the canvas and runs GameRandom's loop on its own thread.
 */
public final class GameMidlet extends MIDlet {
	public static GameMidlet instance;

	public GameMidlet() {
		instance = this;
	}

	protected final void startApp() {
		if (GameRandom.gameThread == null) {
			GameRandom.initDisplay(this);
			GameRandom.gameThread = new Thread(new GameRandom());
			GameRandom.gameThread.start();
		} else {
			Display.getDisplay(this).setCurrent(GameRandom.getCanvas());
		}
	}

	protected final void pauseApp() {
		GameRandom.pauseGame();
	}

	protected final void destroyApp(final boolean unconditional) {
		GameRandom.running = false;
	}
}
