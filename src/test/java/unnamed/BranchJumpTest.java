package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * Mode 4, Branch Jump, played through the shell: the aim turns, fire jumps along it, branches
 * wear and break, climbers push the player off, the result panel scores the branches left.
 * The rule tests restart from the pause menu with seed 1, so that start() lays out branch 0
 * (120,80), 1 (49,176), 2 (46,263), 3 (151,257), climbers on 2, 24 (and 15 in the hard variant);
 * branches 25 and above start broken.
 */
public class BranchJumpTest extends EmulatorTest {
	/**
	 * The score table of this mode, as GameView.getModeCode reports it.
	 */
	private static final int TABLE = 2;
	// Points for each branch of height, and for each green, yellow and red branch.
	private static final int[] EASY = { 10, 50, 30, 10 }, HARD = { 20, 70, 50, 30 };

	@After
	public void easyAgain() {
		// Undone in memory so that later tests start in the easy variant.
		HighScoreTable.setFlag(2, 0);
	}

	/* Pause, then "play again" with the generator seeded. */
	private static void restart(final long seed) {
		// The left soft key in play pushes the pause screen, 2.
		press(SOFT_LEFT);
		assertEquals(2, Game.getScreen());
		// Seeded before "play again", so start() builds the fixed layout checked just below.
		GameRandom.seedRandom(seed);
		press(DOWN, FIRE);
		waitUntil(PLAYING, 5000);
		assertEquals(0, BranchJumpGame.getState());
		assertEquals(176, BranchJumpGame.getBranchesY()[1]);
	}

	private static void waitWhile(final int state, final int ms) {
		waitUntil(new Condition() {
			public boolean holds() {
				return BranchJumpGame.getState() != state;
			}
		}, ms);
	}

	/* Fires when the aim points in direction aim (0 up, 15 degrees a step clockwise); waits out the flight. */
	private static void jump(final int aim) {
		waitUntil(new Condition() {
			public boolean holds() {
				return BranchJumpGame.getState() == 0 && BranchJumpGame.aimIndex == aim;
			}
		}, 3000);
		// Held for two frames so the press is seen. The flight is state 1, and the wait ends when
		// it leaves that state.
		GameRandom.keyPressed(FIRE);
		frames(2);
		GameRandom.keyReleased(FIRE);
		waitWhile(1, 8000);
	}

	private static void assertLanded(final int branch, final int wear) {
		assertEquals(0, BranchJumpGame.getState());
		assertEquals(branch, BranchJumpGame.getCurrBranch());
		assertEquals(wear, BranchJumpGame.getBranchState()[branch]);
	}

	/**
	 * Mirrors submitScore's strict > rule. It is called before the game, since a placed score
	 * changes the table.
	 */
	private static int placeFor(final int score) {
		for (int place = 0; place < HighScoreTable.PLACES; ++place) {
			if (score > HighScoreTable.getScore(TABLE, place)) {
				return place;
			}
		}
		return -1;
	}

	/**
	 * %1 takes the count and %2 the points.
	 */
	private static String line(final int text, final int count, final int points) {
		return ResourceManager.getCommonText(text).replace("%1", "" + count).replace("%2", "" + points) + "\n";
	}

	/* The panel's lines as the game paints them: height, green, yellow, red, total, rank (place -1: none). */
	private static void assertPanel(final int height, final int green, final int yellow, final int red, final int[] points, final int total, final int place) {
		assertEquals(5, BranchJumpGame.getState());
		final StringBuffer panel = new StringBuffer();
		// A Graphics that only records strings, so each drawString becomes one panel line.
		GameView.drawMessage(new Graphics() {
			public void drawImage(final Image image, final int x, final int y, final int anchor) {
			}

			public void setFont(final Font font) {
			}

			public void setColor(final int color) {
			}

			public void drawString(final String text, final int x, final int y, final int anchor) {
				panel.append(text).append('\n');
			}
		});
		assertEquals(line(10, height, points[0]) + line(13, green, points[1]) + line(12, yellow, points[2]) + line(11, red, points[3])
				+ line(14, total, 0) + ResourceManager.getText(place == 0 ? 89 : place > 0 ? 90 : 91) + "\n", panel.toString());
		if (place >= 0) {
			assertEquals(place, HighScoreTable.getRank());
			assertEquals(total, HighScoreTable.getScore(TABLE, place));
		}
	}

	@Test
	public void playedFromTheModeSelectToItsResultPanelAndAgain() {
		playMode(3);
		assertEquals(4, GameView.getMode());
		assertEquals(TABLE, GameView.getModeCode());
		final int place = placeFor(30);
		// Straight down never lands: the branch left turned yellow, nothing was climbed.
		jump(12);
		// One yellow branch at 30 points is the whole score.
		assertPanel(0, 0, 1, 0, EASY, 30, place);
		// Presses while the panel still slides in are dropped; a later one starts a new game.
		for (int i = 0; i < 50 && BranchJumpGame.getState() == 5; ++i) {
			press(FIRE);
		}
		assertEquals(0, BranchJumpGame.getState());
		assertEquals(0, BranchJumpGame.getCurrBranch());
		for (int i = 0; i < BranchJumpGame.getBranchCount(); ++i) {
			// Wear 0 is green, 1 yellow, 2 red and 3 broken. A new game renews the first 25
			// branches and leaves the rest broken.
			assertEquals(i < 25 ? 0 : 3, BranchJumpGame.getBranchState()[i]);
		}
	}

	@Test
	public void eachJumpWearsTheBranchLeftAndABrokenOneBringsBackTwoAbove() {
		playMode(3);
		restart(1);
		// Straight up comes down on the branch it left (branch 1 is out of reach).
		jump(0);
		assertLanded(0, 1);
		jump(0);
		assertLanded(0, 2);
		// This is the live array, so the checks below see the wear after the next jump.
		final int[] wear = BranchJumpGame.getBranchState();
		assertEquals(3, wear[25]);
		final int best = HighScoreTable.getScore(TABLE, 0);
		jump(0);
		// Broken: the player falls through it, and the first two broken branches above are back.
		assertEquals(3, wear[0]);
		assertEquals(0, wear[25]);
		assertEquals(0, wear[26]);
		assertEquals(3, wear[27]);
		// A broken branch pays nothing, and a score of 0 takes no place.
		assertPanel(0, 0, 0, 0, EASY, 0, -1);
		assertEquals(best, HighScoreTable.getScore(TABLE, 0));
	}

	@Test
	public void landingsReachBranchesAndTheScoreCountsEveryBranchUpToTheHighest() {
		playMode(3);
		restart(1);
		final int place = placeFor(150);
		jump(22);
		assertLanded(1, 0);
		assertEquals(1, BranchJumpGame.getBranchState()[0]);
		// Past branch 2 to branch 3, high enough to scroll the view up.
		jump(2);
		assertLanded(3, 0);
		waitUntil(new Condition() {
			public boolean holds() {
				return BranchJumpGame.getCurrViewY() > 340;
			}
		}, 3000);
		jump(13);
		assertLanded(0, 1);
		// 3 heights times 10, plus one green at 50, two yellow at 30 and one red at 10, make 150.
		jump(12);
		// Height 3 although the last branch was 0; 2 untouched (green), 1 and 3 yellow, 0 red.
		assertPanel(3, 1, 2, 1, EASY, 150, place);
	}

	@Test
	public void inTheHardVariantThreeClimbersStepAsideAndPushThePlayerOff() {
		// Options, the hard variant's switch, back.
		press(DOWN, FIRE, DOWN, FIRE, SOFT_RIGHT);
		assertTrue(HighScoreTable.isHardMode());
		playMode(3);
		// The first hard game after an easy one (loadResources ran with the easy variant).
		assertEquals(3, BranchJumpGame.getClimbers().length);
		restart(1);
		final int place = placeFor(190);
		jump(22);
		jump(0);
		assertLanded(2, 0);
		final Climber climber = BranchJumpGame.getClimbers()[0];
		assertEquals(2, climber.cellIndex);
		final int x = BranchJumpGame.getBranchesX()[2];
		waitUntil(new Condition() {
			public boolean holds() {
				// The climber has stepped more than 20 px aside.
				return climber.pixelX > x + 20;
			}
		}, 3000);
		// Back on the branch, it pushes the player off, which wears the branch like a jump.
		waitWhile(0, 5000);
		assertEquals(1, BranchJumpGame.getState());
		assertFalse(climber.moving);
		assertEquals(x, climber.pixelX);
		assertEquals(1, BranchJumpGame.getBranchState()[2]);
		// Pushed along the aim of that moment (89 frames after landing), down and left: a fall.
		waitWhile(1, 8000);
		// 2 heights times 20, plus three yellow branches at 50, make 190.
		assertPanel(2, 0, 3, 0, HARD, 190, place);
		assertEquals(3, BranchJumpGame.getClimbers().length);
	}
}
