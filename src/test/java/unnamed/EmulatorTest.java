package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host at the design size, and
 * plays it through the keys a player presses.
 */
public abstract class EmulatorTest {
	static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	interface Condition {
		boolean holds();
	}

	static final Condition PLAYING = new Condition() {
		public boolean holds() {
			return Game.getMode() == 2;
		}
	};

	@BeforeClass
	public static void startEmulator() {
		// GameMidlet.instance stays set for the whole JVM, so only the first test class starts the
		// emulator and clears the stores. Later classes just wait for the menu.
		if (GameMidlet.instance == null) {
			forgetRecordStores();
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320", "unnamed.GameMidlet" });
		}
		waitUntil(new Condition() {
			public boolean holds() {
				// Start-up is over once state is 1 and a screen is chosen. This can take up to 20
				// s.
				return Game.state == 1 && Game.getScreen() >= 0;
			}
		}, 20000);
	}

	/**
	 * Each test JVM starts as a first run: no saved settings or scores.
	 */
	static void forgetRecordStores() {
		final File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
		// listFiles returns null for a missing directory, as on a machine that has never run the
		// emulator.
		for (int i = 0; suites != null && i < suites.length; ++i) {
			final File[] stores = suites[i].listFiles();
			for (int j = 0; stores != null && j < stores.length; ++j) {
				stores[j].delete();
			}
		}
	}

	/**
	 * Every test begins on the main menu, whatever the one before it left open.
	 */
	@Before
	public void toMainMenu() {
		// A game is left through its pause screen. The pause screen's third item goes back to the
		// menu, and up to four soft-right presses back out of any other screen.
		if (Game.getScreenType(Game.getScreen()) == Game.PLAY) {
			press(SOFT_LEFT);
		}
		if (Game.getScreen() == 2) {
			press(DOWN, DOWN, FIRE);
		}
		for (int i = 0; i < 4 && Game.getScreen() != Game.MAIN_MENU; ++i) {
			press(SOFT_RIGHT);
		}
		assertEquals("state " + Game.state, Game.MAIN_MENU, Game.getScreen());
		// Tests count key presses from the menu's first item, so the cursor is reset even when
		// already on the main menu.
		HighScoreTable.setItemIndex(Game.MAIN_MENU, 0);
	}

	/**
	 * Reads a static field the game keeps private.
	 */
	static Object read(final Class type, final String name) {
		try {
			final Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (Exception e) {
			throw new AssertionError(name + ": " + e);
		}
	}

	static void waitUntil(final Condition condition, final long ms) {
		final long end = System.currentTimeMillis() + ms;
		while (!condition.holds()) {
			// The condition is checked before the deadline, so a condition that already holds
			// never times out.
			assertTrue("timed out", System.currentTimeMillis() < end);
			frames(1);
		}
	}

	static void frames(final int n) {
		// Gives up after 5 s plus 100 ms a frame (5200 ms for n = 2) without failing, so callers
		// assert what they waited for.
		final int target = GameRandom.getFrameCount() + n;
		final long end = System.currentTimeMillis() + 5000 + n * 100L;
		while (GameRandom.getFrameCount() < target && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	static void press(final int key) {
		GameRandom.keyPressed(key);
		// Two frames after each event let a game tick see the key down before it sees it up.
		frames(2);
		GameRandom.keyReleased(key);
		frames(2);
	}

	/**
	 * From the main menu through the mode select (items 0-3 are modes 1-4 in a 2x2 grid) straight
	 * into the mode's game, its instructions taken as seen.
	 */
	static void playMode(final int item) {
		// Flag 8 + item marks the mode's instructions as seen, so fire goes straight into the
		// game.
		HighScoreTable.setFlag(8 + item, 1);
		HighScoreTable.setItemIndex(Game.MAIN_MENU, 0);
		press(FIRE);
		// Bit 0 is the column and bit 1 the row: item 3 is RIGHT then DOWN.
		if ((item & 1) != 0) {
			press(RIGHT);
		}
		if ((item & 2) != 0) {
			press(DOWN);
		}
		// Lets the grid cursor finish moving before fire picks the mode.
		frames(6);
		press(FIRE);
		waitUntil(PLAYING, 5000);
	}

	static void press(final int... keys) {
		for (int i = 0; i < keys.length; ++i) {
			press(keys[i]);
		}
	}
}
