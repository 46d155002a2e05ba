package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Mode 1, the runner (RunnerScene), played through the shell: the intro along table 155, fire
 * launches the chaser onto a moving obstacle, fire presses keep it up against the power gauge,
 * the score follows the distance, and the result panel ends it.
 */
public class RunnerTest extends EmulatorTest {
	// RunnerScene's private MODE_ constants.
	private static final int MAIN = 0, READY = 1, OVER = 4, RIDE = 5, RESULT = 6;

	/**
	 * The difficulty flag goes to the record store that other test classes share, so it is put
	 * back after each test.
	 */
	private int hard;

	/* RunnerScene and GameView keep this state private: the test reads it, never writes it. */
	private static int runner(final String name) {
		return ((Integer) read(RunnerScene.class, name)).intValue();
	}

	private static PhysicsBody chaser() {
		return (PhysicsBody) read(RunnerScene.class, "chaser");
	}

	/* Height of the ridden obstacle above the ground line, in pixels. */
	private static int height() {
		return ((PhysicsBody) read(RunnerScene.class, "ground")).y >> 10;
	}

	private static int[] table() {
		final int[] places = new int[HighScoreTable.PLACES];
		for (int i = 0; i < places.length; ++i) {
			places[i] = HighScoreTable.getScore(0, i);
		}
		return places;
	}

	/* Waits for either of two RunnerScene modes; returns the one reached. */
	private static int waitFor(final int mode, final int or) {
		waitUntil(new Condition() {
			public boolean holds() {
				return runner("mode") == mode || runner("mode") == or;
			}
		}, 10000);
		return runner("mode");
	}

	private static void waitForGauge(final int value) {
		waitUntil(new Condition() {
			public boolean holds() {
				// Also stops when the ride ends, so a crash fails on "still riding" instead of a
				// timeout.
				return runner("powerGauge") == value || runner("mode") != RIDE;
			}
		}, 5000);
		assertEquals("still riding", RIDE, runner("mode"));
	}

	/*
	 * From the main menu to the end of mode 1's intro, seeded. A new game spawns its obstacles
	 * against the last game's camera (see the last test): a game left in its intro resets it.
	 */
	private static void startRun(final long seed) {
		if (runner("cameraX") != 0) {
			playMode(0);
			waitFor(MAIN, MAIN);
			press(SOFT_LEFT, DOWN, DOWN, FIRE);
		}
		// Seeded just before the mode starts, so the obstacles come from this seed.
		GameRandom.seedRandom(seed);
		playMode(0);
		waitFor(READY, READY);
	}

	/* The result panel's lines, once it has come to rest. */
	private static String[] panel() {
		waitFor(RESULT, RESULT);
		waitUntil(new Condition() {
			public boolean holds() {
				return !((Boolean) read(GameView.class, "menuActive")).booleanValue();
			}
		}, 5000);
		return (String[]) read(GameView.class, "menuItems");
	}

	@Before
	public void easyVariant() {
		// Screen 1 is the mode select. Its cursor must start on item 0 for playMode's moves.
		HighScoreTable.setItemIndex(1, 0);
		hard = HighScoreTable.getFlag(2);
		HighScoreTable.setFlag(2, 0);
	}

	@After
	public void restoreDifficulty() {
		HighScoreTable.setFlag(2, hard);
	}

	@Test
	public void playedFromTheModeSelectThroughARideToTheResultPanelAgainAndAfterLeaving() {
		final int[] before = table();
		startRun(8);
		assertEquals(1, GameView.getMode());
		// The chaser starts where row 3 of table 155 places it.
		assertEquals(GameRandom.getScreenWidth() / 2 - ResourceManager.getPixel(155, 3, 1), chaser().x >> 10);
		assertEquals(ResourceManager.getPixel(155, 3, 2), chaser().y >> 10);
		// The intro lasts at least table 155's given frame count.
		assertTrue(Game.view.frameCount >= ResourceManager.getPixel(155, 2, 3));

		press(FIRE);
		assertEquals("landed on an obstacle", RIDE, waitFor(RIDE, OVER));
		press(FIRE);
		assertTrue(runner("powerGauge") < 100);
		final String[] lines = panel();
		final int score = runner("score");
		assertTrue("score " + score, score > 0);
		int rank = 0;
		// First place the score strictly beats. With {70, 50, 50, 40, 30}, score 50 takes rank 3;
		// a score beating none gives -1.
		while (rank < before.length && score <= before[rank]) {
			++rank;
		}
		rank = rank < before.length ? rank : -1;
		assertEquals(rank, HighScoreTable.getRank());
		assertEquals(0, GameView.getModeCode());
		assertTrue("kept in table 0", rank < 0 || HighScoreTable.getScore(0, rank) == score);
		// Text 89 is for first place, 90 for any other place, and 91 for none.
		final int rankLine = rank == 0 ? 89 : rank > 0 ? 90 : 91;
		assertArrayEquals(new String[] { ResourceManager.getText(92) + score, ResourceManager.getText(rankLine) }, lines);

		press(FIRE);
		assertEquals("a new game", MAIN, runner("mode"));
		assertEquals(0, runner("score"));
		// A new game starts with score 0 and a full gauge of 100.
		assertEquals(100, runner("powerGauge"));

		press(SOFT_LEFT, DOWN, DOWN, FIRE);
		assertEquals(Game.MAIN_MENU, Game.getScreen());
		playMode(0);
		assertEquals(1, GameView.getMode());
		final int start = chaser().x;
		frames(10);
		assertEquals(MAIN, runner("mode"));
		assertTrue("the intro runs", chaser().x > start);
	}

	@Test
	public void firePressesLiftTheObstacleAndCostGaugeThatRechargesSoonerAfterACombo() {
		startRun(8);
		press(FIRE);
		assertEquals(RIDE, waitFor(RIDE, OVER));
		waitUntil(new Condition() {
			public boolean holds() {
				// The obstacle must be low enough for a press to show a lift.
				return height() < 150;
			}
		}, 5000);
		final int low = height();
		press(FIRE);
		// Each press costs 4 points: 100, 96, 92.
		waitForGauge(96);
		press(FIRE);
		waitForGauge(92);
		final int comboSettled = Game.view.frameCount;
		assertTrue("lifted", height() > low);
		waitForGauge(93);
		// A point comes back 30 frames (a combo) or 39 (a lone press) after the frame that
		// follows the one the gauge settled on.
		assertEquals("combo", 31, Game.view.frameCount - comboSettled, 1);

		press(FIRE);
		// 93 - 4 = 89.
		waitForGauge(89);
		final int loneSettled = Game.view.frameCount;
		waitForGauge(90);
		assertEquals("lone press", 40, Game.view.frameCount - loneSettled, 1);
	}

	@Test
	public void theScoreIsTheDistancePastTheStartMarkerAHundredPer1500Pixels() {
		startRun(2);
		press(FIRE);
		assertEquals(RIDE, waitFor(RIDE, OVER));
		// The start marker's left edge as RunnerScene draws it; the next markers stand 1500 px apart.
		final int marker = GameRandom.getScreenWidth() / 2 - 93 + GameRandom.getSpriteWidth(17) / 2
				- ResourceManager.getWidth(46) / 2;
		final StringBuffer wrong = new StringBuffer();
		long farthest = 0;
		while (runner("mode") != RESULT) {
			// Presses fire only when low with gauge to spare, to keep the ride going.
			if (runner("mode") == RIDE && height() < 150 && runner("powerGauge") > 96) {
				press(FIRE);
			}
			final int frame = Game.view.frameCount;
			// In 22.10, from the marker's left edge to the chaser's front edge, sprite 20 being
			// its width.
			final long distance = chaser().x + (GameRandom.getSpriteWidth(20) << 10) - (marker << 10);
			final int score = runner("score");
			// 3000 px past the marker is 200 points.
			final long expected = Math.max(0, distance * 100 / (1500 << 10));
			// The 22.10 ratio 100 / 1500 truncates to 68 / 1024, so the score may run a point low.
			if (frame == Game.view.frameCount && (score > expected || score < expected - 1) && wrong.length() < 60) {
				wrong.append(" " + (distance >> 10) + " px scores " + score + ";");
			}
			farthest = Math.max(farthest, distance >> 10);
			frames(1);
		}
		assertTrue("reached " + farthest, farthest > 500);
		assertEquals("", wrong.toString());
	}

	@Test
	public void aMissedJumpEndsTheGameWithoutScoreAndFirePlaysAgainFromTheLeftEdge() {
		final int[] before = table();
		// Hard mode has one obstacle. The flag is put back by restoreDifficulty.
		HighScoreTable.setFlag(2, 1);
		startRun(5);
		assertEquals("hard: one obstacle", 1, runner("obstacleCount"));
		press(FIRE);
		assertEquals("missed", OVER, waitFor(RIDE, OVER));
		assertEquals(0, runner("score"));
		assertArrayEquals(new String[] { ResourceManager.getText(92) + 0, ResourceManager.getText(91) }, panel());
		assertArrayEquals(before, table());

		press(FIRE);
		assertEquals("a new game", MAIN, runner("mode"));
		final int[] obstacles = (int[]) read(RunnerScene.class, "obstacles");
		// The next game's obstacle starts left of x 0.
		assertTrue("the obstacle enters from the left, not at " + (obstacles[0] >> 10), obstacles[0] < 0);
	}
}
