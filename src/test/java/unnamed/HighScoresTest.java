/*
 * Checks HighScoreTable's ranking and persistence against the MIDlet started by EmulatorTest,
 * whose static state every test shares. One test fills table 3 from empty and reads each submit's
 * rank. The other commits a score and a flag, then boots a second MIDlet in a separate class
 * loader and reads them back by reflection, so the values can only have come from the file record
 * store.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;

import org.junit.Test;

/**
 * The score tables: the submit and rank rules, and the round trip through the record store into
 * a second run of the MIDlet.
 */
public class HighScoresTest extends EmulatorTest {
	/**
	 * Copies one table's PLACES scores, best first, for a whole-array comparison.
	 */
	private static int[] table(final int table) {
		final int[] places = new int[HighScoreTable.PLACES];
		for (int i = 0; i < places.length; ++i) {
			places[i] = HighScoreTable.getScore(table, i);
		}
		return places;
	}

	/**
	 * Traced: 50 takes place 0 and 70 goes above it. A second 50 lands below the first at place 2,
	 * and 40 at place 3 pushes 30 down to the fifth and last place.
	 */
	@Test
	public void aScoreTakesItsPlaceBelowEqualOnesUntilTheTableIsFull() {
		assertTrue(HighScoreTable.submitScore(3, 50, null, 1));
		assertEquals(0, HighScoreTable.getRank());
		assertTrue(HighScoreTable.submitScore(3, 70, null, 1));
		assertEquals(0, HighScoreTable.getRank());
		assertTrue(HighScoreTable.submitScore(3, 50, null, 1));
		assertEquals(2, HighScoreTable.getRank());
		assertTrue(HighScoreTable.submitScore(3, 30, null, 1));
		assertTrue(HighScoreTable.submitScore(3, 40, null, 1));
		assertEquals(3, HighScoreTable.getRank());
		assertArrayEquals(new int[] { 70, 50, 50, 40, 30 }, table(3));

		// With all five places full, a score equal to the last is refused with rank -1, while 35
		// beats 30 and drops it off.
		assertFalse(HighScoreTable.submitScore(3, 30, null, 1));
		assertEquals(-1, HighScoreTable.getRank());
		assertEquals(91, GameView.getRankTextId(HighScoreTable.getRank()));
		assertTrue(HighScoreTable.submitScore(3, 35, null, 1));
		assertEquals(4, HighScoreTable.getRank());
		assertEquals(90, GameView.getRankTextId(HighScoreTable.getRank()));
		assertArrayEquals(new int[] { 70, 50, 50, 40, 35 }, table(3));
		assertArrayEquals(new int[5], table(2));
	}

	@Test
	public void scoresAndSettingsAreReadBackByTheNextRun() throws Exception {
		HighScoreTable.submitScore(1, 123, null, 1);
		HighScoreTable.setFlag(2, 1);
		HighScoreTable.commitState();

		final StringTokenizer path = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);
		final URL[] urls = new URL[path.countTokens()];
		for (int i = 0; i < urls.length; ++i) {
			urls[i] = new File(path.nextToken()).toURI().toURL();
		}
		// The parent skips the class path, so this loader defines the game and emulator classes
		// anew, with statics apart from the first run's.
		final ClassLoader run = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
		final Thread thread = Thread.currentThread();
		thread.setContextClassLoader(run);
		run.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null, (Object) new String[] { "--usesystemclassloader", "--rms", "file", "unnamed.GameMidlet" });
		final Class game = run.loadClass("unnamed.Game");
		final long end = System.currentTimeMillis() + 20000;
		// Game here is a different class from the test's own, so its state is polled by
		// reflection.
		while (game.getField("state").getInt(null) != 1) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			frames(1);
		}
		final Class scores = run.loadClass("unnamed.HighScoreTable");
		assertEquals(123, scores.getMethod("getScore", int.class, int.class).invoke(null, 1, 0));
		assertEquals(Boolean.TRUE, scores.getMethod("isHardMode").invoke(null));
		// Read once at start-up, the scores record is read again from the store (table 1 starts at 5).
		final int[] saved = (int[]) run.loadClass("unnamed.ResourceManager").getMethod("getIntRecord", int.class).invoke(null, 1);
		assertEquals(123, saved[5]);
	}
}
