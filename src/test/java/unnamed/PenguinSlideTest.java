package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Penguin Slide (mode 3) as the shell runs it: five launches to the result panel, the aim (angle
 * then power), and what the terrain does to the penguin. PenguinSlide keeps its whole state in
 * private fields, and its HUD counters and result panel live in GameView's private fields, so the
 * test reads them by reflection; it never writes them. Positions are in pixels, speeds in 22.10
 * fixed point (1024 is one pixel a tick).
 */
public class PenguinSlideTest extends EmulatorTest {
	/* Seed 26 lays a pole at x 404 (the start tile), springs at 844 and 1426 and a seal at 1792. */
	private static final long SEED = 26;

	private static final Condition AIMING = new Condition() {
		public boolean holds() {
			// Aiming is phase 0 with subState 1, the angle still swinging.
			return get("phase") == 0 && get("subState") == 1;
		}
	};

	private static int get(final String name) {
		final Object value = read(PenguinSlide.class, name);
		// Booleans read as 1 or 0, so waitWhile serves both kinds of field.
		return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Integer) value).intValue();
	}

	private static PhysicsBody body(final String name) {
		return (PhysicsBody) read(PenguinSlide.class, name);
	}

	/* The value a HUD counter shows: 5 score, 6 launches left, 7 the minimap's camera x. */
	private static int counter(final int item) {
		return ((int[]) read(GameView.class, "imageState"))[item];
	}

	private static void waitWhile(final String name, final int value) {
		waitUntil(new Condition() {
			public boolean holds() {
				return get(name) != value;
			}
		}, 20000);
	}

	private static void startGame() {
		// Seeded before the mode starts, since the terrain is laid as the game begins.
		GameRandom.seedRandom(SEED);
		playMode(2);
		assertEquals(3, GameView.getMode());
		waitUntil(AIMING, 3000);
	}

	@Test
	public void fiveLaunchesEndInTheResultPanelAndFirePlaysAgain() {
		// Mode 3 keeps its scores in table 1.
		final int table = 1;
		final int[] before = new int[HighScoreTable.PLACES];
		for (int place = 0; place < before.length; ++place) {
			before[place] = HighScoreTable.getScore(table, place);
		}
		startGame();
		assertEquals(table, GameView.getModeCode());
		for (int launch = 1; launch <= 5; ++launch) {
			waitUntil(AIMING, 5000);
			press(FIRE, FIRE);
			waitWhile("phase", 0);
			// A launch takes a life at once, and HUD counter 6 shows the same count.
			assertEquals(5 - launch, get("lives"));
			assertEquals(5 - launch, counter(6));
			waitWhile("phase", 1);
			// Phase 0 means the next aim; after the fifth launch it is 2, the result panel.
			assertEquals(launch < 5 ? 0 : 2, get("phase"));
		}
		// The game ends with the fifth penguin at rest; the camera, minimap and score follow it.
		final PhysicsBody penguin = body("penguin");
		assertEquals(0, body("velocity").x);
		final int x = penguin.x >> 10;
		// The camera keeps the penguin 120 px from the left edge, never below 0: x 500 gives 380,
		// x 80 gives 0.
		assertEquals(Math.max(0, x - 120), get("cameraX"));
		assertEquals(get("cameraX"), counter(7));
		final int score = get("bestScore");
		assertEquals(score, counter(5));
		// Measured from startX to the penguin's front edge, as sprite 13 is wide. The score is
		// distance * 100 / tileSpan, give or take one.
		final int distance = x + GameRandom.getSpriteWidth(13) - get("startX");
		assertTrue("score " + score + " for " + distance + " px", score > 0 && Math.abs(score - distance * 100 / get("tileSpan")) <= 1);

		int place = -1;
		// Scanning from the last place up leaves the first place the score strictly beats. An
		// equal score ranks below, and -1 means no place.
		for (int i = before.length - 1; i >= 0; --i) {
			if (score > before[i]) {
				place = i;
			}
		}
		assertEquals(place, get("rankSlot"));
		if (place >= 0) {
			assertEquals(score, HighScoreTable.getScore(table, place));
		}
		final String[] panel = (String[]) read(GameView.class, "menuItems");
		assertEquals(ResourceManager.getText(92) + score, panel[0]);
		assertEquals(ResourceManager.getText(GameView.getRankTextId(place)), panel[1]);

		// Fire is pressed only once the panel has stopped moving.
		waitUntil(new Condition() {
			public boolean holds() {
				return !((Boolean) read(GameView.class, "menuActive")).booleanValue();
			}
		}, 5000);
		press(FIRE);
		assertEquals(0, get("phase"));
		assertEquals(5, get("lives"));
		assertEquals(5, counter(6));
		// Playing again puts the penguin back at the start.
		assertTrue(penguin.x >> 10 < x);

		// Leaving and choosing mode 3 again starts a new game.
		press(SOFT_LEFT, DOWN, DOWN, FIRE);
		assertEquals(Game.MAIN_MENU, Game.getScreen());
		startGame();
		assertEquals(5, counter(6));
	}

	@Test
	public void theFirstFireFixesTheAngleTheSecondThePowerAndTheLaunchFollowsBoth() {
		startGame();
		final int swinging = get("tiltAngle");
		frames(2);
		assertTrue("the angle swings", get("tiltAngle") != swinging);
		// While the angle swings, the power stays at its low value 15.
		assertEquals("the power waits for the angle", 15, get("tiltX"));
		waitUntil(new Condition() {
			public boolean holds() {
				return get("tiltAngle") >= 40;
			}
		}, 3000);
		press(FIRE);
		final int angle = get("tiltAngle");
		final int rising = get("tiltX");
		frames(2);
		assertEquals("the first fire fixes the angle", angle, get("tiltAngle"));
		assertTrue("then the power swings", get("tiltX") != rising);
		// The second fire comes while the power bar falls, shown at 50 or below.
		waitUntil(new Condition() {
			public boolean holds() {
				// A negative powerStep means the bar is falling.
				return get("powerStep") < 0 && get("tiltX") <= 50;
			}
		}, 3000);
		final int shown = get("tiltX");
		press(FIRE);
		final int power = get("tiltX");
		frames(2);
		assertEquals("the second fire fixes the power", power, get("tiltX"));
		assertEquals(angle, get("tiltAngle"));
		assertEquals(5, get("lives"));

		// The penguin leaves the launcher at the fixed angle (degrees) and at power / 70 of the
		// full speed 30480. In flight every tick takes 356 off the upward speed and 48 off the
		// forward one, so the ticks flown so far (k) are found from the height reached.
		waitWhile("phase", 0);
		final PhysicsBody penguin = body("penguin");
		final PhysicsBody velocity = body("velocity");
		int k = 0;
		// Position moves by the speed before each tick's deduction. Launch speed 10000 gives y
		// 19644 after 2 ticks, and the speed is then 9288: 2 * 9288 + 356 * 3 = 19644.
		while (k < 20 && penguin.y != k * velocity.y + 356 * k * (k + 1) / 2) {
			++k;
		}
		assertTrue("in flight", k < 20);
		final double vx = velocity.x + 48 * k;
		final double vy = velocity.y + 356 * k;
		assertEquals(angle, Math.toDegrees(Math.atan2(vy, vx)), 0.6);
		// Allows one hundredth of the full speed, about 305.
		assertEquals(power * 30480 / 70.0, Math.sqrt(vx * vx + vy * vy), 30480 / 100.0);
		assertEquals(4, get("lives"));
		assertEquals(4, counter(6));
		// Fixed on a falling bar, the power lands within half a step (5 / 2) of the bar's next
		// value, shown - 5 (this seed draws the top of the jitter's range).
		assertTrue("power " + power + " fixed on a falling bar shown at " + shown, power <= shown - 3);
	}

	@Test
	public void aPoleCatchesTheSlidingPenguinASpringThrowsItUpAndASealThrowsItBack() {
		startGame();
		// A low angle and a middle power: the penguin slides along the ground into the pole.
		press(FIRE);
		waitUntil(new Condition() {
			public boolean holds() {
				return get("tiltX") >= 45;
			}
		}, 3000);
		press(FIRE);
		waitWhile("phase", 0);
		final PhysicsBody penguin = body("penguin");
		int past = -1;
		int top = 0;
		int front = 0;
		int back = 0;
		final long end = System.currentTimeMillis() + 20000;
		while (get("phase") == 1 && System.currentTimeMillis() < end) {
			final int x = penguin.x >> 10;
			final int y = penguin.y >> 10;
			// past is the height on the first frame the penguin is right of the pole at x 404.
			if (past < 0 && x > 404) {
				past = y;
			}
			top = Math.max(top, y);
			front = Math.max(front, x);
			// Counts frames moving left near the seal, at 1792.
			if (x > 1700 && body("velocity").x < 0) {
				++back;
			}
			frames(1);
		}
		assertEquals(0, get("phase"));
		// The pole (40 wide, 96 high) catches a penguin running into its side and flings it on
		// from its top (112 high): the penguin passes it high up.
		assertTrue("past the pole at height " + past, past >= 90);
		// Only the spring throws it above the pole's top: at least 3 * 3584 upward, over 150 px.
		assertTrue("highest " + top, top > 150);
		// The seal's box starts at 1792 + 4: the 32 px penguin runs into it and is thrown back.
		assertTrue("furthest " + front, front + 32 <= 1796);
		assertTrue("thrown back", back > 0);
		assertTrue(penguin.x >> 10 < 1700);
	}
}
