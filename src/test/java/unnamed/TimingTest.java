package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Mode 2, the timing game (SceneTwo), played through the shell: fire stops the swinging marker,
 * a stop near the centre scores, the third miss ends the game with the result panel.
 */
public class TimingTest extends EmulatorTest {
	private static final int SWING = SceneTwo.STATE_SWING, STOPPED = SceneTwo.STATE_STOPPED, END = SceneTwo.STATE_END;
	private static final int CENTRE = 100;

	/* Where the marker stops if fire is pressed now: one more frame of swing, in pixels. */
	private static int nextX() {
		// The shift binds after the sum, so this is (markerX + speed) >> 10, in whole pixels. For
		// example, markerX 96 << 10 plus speed 4 << 10 gives 100.
		return SceneTwo.markerX + SceneTwo.speed >> 10;
	}

	@Before
	public void enterTheTimingGame() {
		GameRandom.seedRandom(2);
		playMode(1);
		assertEquals(2, GameView.getMode());
		assertEquals(SWING, SceneTwo.state);
		assertEquals(0, SceneTwo.score);
	}

	/* Fires once the marker's next position is between near and far pixels from the centre. */
	private static int stopBetween(final int near, final int far) {
		final int before = SceneTwo.score;
		waitUntil(new Condition() {
			public boolean holds() {
				final int distance = Math.abs(nextX() - CENTRE);
				return SceneTwo.state == SWING && distance >= near && distance <= far;
			}
		}, 8000);
		press(FIRE);
		assertEquals(STOPPED, SceneTwo.state);
		return SceneTwo.score - before;
	}

	/* Fires as a swing starts, at an end of the bar, and returns the state after the pause. */
	private static int miss() {
		final int score = SceneTwo.score;
		final int misses = SceneTwo.misses;
		// A distance of 84 to 100 pixels from the centre lies at an end of the bar, which scores
		// nothing.
		stopBetween(CENTRE - 16, CENTRE);
		assertEquals(score, SceneTwo.score);
		assertEquals(misses + 1, SceneTwo.misses);
		waitUntil(new Condition() {
			public boolean holds() {
				return SceneTwo.state != STOPPED;
			}
		}, 3000);
		return SceneTwo.state;
	}

	@Test
	public void playedFromTheModeSelectToItsResultPanelAndAgain() {
		final int points = stopBetween(0, 10);
		assertTrue("points " + points, points >= 7 && points <= 10);
		// Rank is the first place whose stored score is below the new points, capped at the last
		// place. It must be read before the game ends and the table changes.
		int rank = 0;
		while (rank < HighScoreTable.PLACES - 1 && HighScoreTable.getScore(3, rank) >= points) {
			++rank;
		}
		miss();
		miss();
		assertEquals(END, miss());
		assertEquals(3, GameView.getModeCode());
		assertEquals(points, HighScoreTable.getScore(3, rank));
		assertEquals(rank, SceneTwo.rank);

		// Presses while the panel still slides in are dropped; a later one starts a new game.
		for (int i = 0; i < 50 && SceneTwo.state == END; ++i) {
			press(FIRE);
		}
		assertEquals(SWING, SceneTwo.state);
		assertEquals(0, SceneTwo.score);
		assertEquals(0, SceneTwo.misses);
		miss();
		miss();
		assertEquals(END, miss());
		// A game that scored nothing takes no place and leaves the table as it was.
		assertEquals(-1, SceneTwo.rank);
		assertEquals(points, HighScoreTable.getScore(3, rank));
	}

	@Test
	public void pointsFallWithDistanceFromTheCentreAndOnlyTheThirdMissEndsTheGame() {
		// The first swing moves exactly 4 px a frame from 0 or 200, so it can stop on the centre.
		assertEquals(10, stopBetween(0, 0));
		// markerX holds 1/1024 pixels.
		assertEquals(CENTRE << 10, SceneTwo.markerX);
		final int edge = stopBetween(30, 37);
		assertTrue("points " + edge, edge >= 1 && edge <= 3);
		assertEquals(SWING, miss());
		assertEquals(SWING, miss());
		assertEquals(END, miss());
		assertEquals(10 + edge, SceneTwo.score);
	}
}
