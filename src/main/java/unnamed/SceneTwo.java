package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Mode 2: a one-button timing game. A marker swings to and fro along a bar; fire stops it. A stop
 * inside the green zone scores 1..10 points, more the nearer the centre; a stop outside it is a
 * miss, and the third miss ends the game. Each hit speeds the marker up. The hard variant starts
 * faster and has a narrower zone.
 */
public final class SceneTwo {
	private static final int BAR_WIDTH = 200;
	private static final int BAR_HEIGHT = 16;
	private static final int MAX_MISSES = 3;
	private static final int PAUSE_FRAMES = 24;
	/**
	 * 12 pixels per frame in 22.10 fixed point.
	 */
	private static final int MAX_SPEED = 12 << 10;
	/* The HUD counters: table 44 row 0 is the score (number), row 4 the lives left (stars). */
	private static final int ITEM_SCORE = 0;
	private static final int ITEM_LIVES = 4;

	static final int STATE_SWING = 0;
	static final int STATE_STOPPED = 1;
	static final int STATE_END = 2;

	private static boolean hardMode;
	static int state;
	private static int timer;
	static int score;
	static int misses;
	static int rank;
	/* Marker position along the bar and its signed speed, both in 22.10 fixed point. */
	static int markerX;
	static int speed;
	private static int lastPoints;

	public static final void init() {
		GameView.createCounter(ITEM_SCORE, 15317359);
		GameView.createCounter(ITEM_LIVES, 15317359);
	}

	public static final void release() {
		GameView.releaseCounter(ITEM_SCORE);
		GameView.releaseCounter(ITEM_LIVES);
		GameView.releaseMessage();
	}

	public static final void start(final boolean hard) {
		hardMode = hard;
		score = 0;
		misses = 0;
		// 4 or 6 pixels a frame. A new game resets the speed; hits keep their gain across swings.
		speed = (hardMode ? 6 : 4) << 10;
		GameView.resetSound();
		GameView.setCounter(ITEM_SCORE, 0);
		GameView.setCounter(ITEM_LIVES, MAX_MISSES);
		setState(STATE_SWING);
	}

	/* Half the width of the scoring zone, in pixels. */
	private static final int zoneHalfWidth() {
		// 40 px in the easy variant and 25 px in the hard one, either side of the centre.
		return hardMode ? BAR_WIDTH / 8 : BAR_WIDTH / 5;
	}

	private static final void setState(final int newState) {
		state = newState;
		timer = 0;
		switch (state) {
			case STATE_SWING:
				// Each swing starts at a random end of the bar, heading inwards.
				if (GameRandom.randomRange(0, 2) == 0) {
					markerX = 0;
					speed = Math.abs(speed);
				} else {
					markerX = BAR_WIDTH << 10;
					speed = -Math.abs(speed);
				}
				GameView.playSound(30, false);
				break;
			case STATE_END:
				rank = -1;
				// A score of 0 is never submitted, and the score table is the mode's code. The
				// rank stays -1 when no place is taken.
				if (score > 0 && HighScoreTable.submitScore(GameView.getModeCode(), score, null, 1))
					rank = HighScoreTable.getRank();
				// StringBuffer, not "+": javac 8 compiles "+" to StringBuilder, which CLDC 1.1 lacks.
				GameView.showMessage(new StringBuffer().append(ResourceManager.getText(92)).append(score)
					.append('\n').append(ResourceManager.getText(GameView.getRankTextId(rank))).toString());
				GameView.playSound(21, true);
				break;
		}
	}

	/* Scores the stop: 10 within 2 px of the centre, 9 down to 1 towards the zone's edge, 0 (a
	 * miss) outside it. */
	private static final void stopMarker() {
		int zone = zoneHalfWidth();
		// Whole pixels from the bar's centre at 100.
		int distance = Math.abs((markerX >> 10) - (BAR_WIDTH >> 1));
		if (distance >= zone) {
			lastPoints = 0;
			// The lives counter shows 3 minus the misses, so the third miss shows 0.
			misses++;
			GameView.setCounter(ITEM_LIVES, MAX_MISSES - misses);
			GameView.playSound(28, false);
		} else {
			// Integer division. With the easy zone of 40, a distance of 3 gives 9, 20 gives 5, and
			// 39 gives 1.
			lastPoints = distance <= 2 ? 10 : 1 + 9 * (zone - distance) / zone;
			score += lastPoints;
			GameView.setCounter(ITEM_SCORE, score);
			GameView.playSound(lastPoints == 10 ? 20 : 19, false);
			// A hit speeds the marker up by a quarter pixel a frame, up to MAX_SPEED.
			speed = Math.min(Math.abs(speed) + 256, MAX_SPEED);
		}
		setState(STATE_STOPPED);
	}

	public static final void update() {
		switch (state) {
			case STATE_SWING:
				markerX += speed;
				// Clamped to the end and reversed, so the marker never leaves the bar.
				if (markerX < 0 || markerX > BAR_WIDTH << 10) {
					markerX = GameRandom.clamp(markerX, 0, BAR_WIDTH << 10);
					speed = -speed;
				}
				// Fire is checked after the move, so the stop scores this frame's position.
				if (GameRandom.consumeFire()) stopMarker();
				break;
			case STATE_STOPPED:
				// The result stays up for 24 frames before the next swing or the end.
				if (++timer >= PAUSE_FRAMES) setState(misses >= MAX_MISSES ? STATE_END : STATE_SWING);
				break;
			case STATE_END:
				// A press while the panel still moves is dropped, so only a fresh one restarts.
				if (GameView.updateMessage())
					GameRandom.consumeFire();
				else if (GameRandom.consumeFire())
					start(hardMode);
				break;
		}
	}

	public static final void render(final Graphics g) {
		int width = GameRandom.getScreenWidth();
		int height = GameRandom.getScreenHeight();
		g.setColor(0x203050);
		g.fillRect(0, 0, width, height);
		// Centred; on a screen narrower than 200 px, barX is negative and the bar runs off both
		// sides.
		int barX = (width - BAR_WIDTH) >> 1;
		int barY = (height - BAR_HEIGHT) >> 1;
		int centreX = barX + (BAR_WIDTH >> 1);
		int zone = zoneHalfWidth();
		g.setColor(0x808080);
		g.fillRect(barX, barY, BAR_WIDTH, BAR_HEIGHT);
		g.setColor(0x30a030);
		g.fillRect(centreX - zone, barY, zone << 1, BAR_HEIGHT);
		g.setColor(0xffffff);
		g.drawLine(centreX, barY, centreX, barY + BAR_HEIGHT - 1);
		// The marker: yellow while it swings, green or red once stopped.
		int color = 0xffff00;
		if (state != STATE_SWING) color = lastPoints > 0 ? 0x00ff00 : 0xff0000;
		g.setColor(color);
		// 4 px wide, centred on the marker, reaching 6 px above and below the bar.
		g.fillRect(barX + (markerX >> 10) - 2, barY - 6, 4, BAR_HEIGHT + 12);
		if (state == STATE_STOPPED)
			GameRandom.drawFontString(g, GameRandom.boldFont, color,
				new StringBuffer().append('+').append(lastPoints).toString(), centreX, barY - 12,
				Graphics.BOTTOM | Graphics.HCENTER);
		drawHud(g, width, height);
		if (state == STATE_END) GameView.drawMessage(g);
	}

	/* Score and lives side by side, centred at the bottom, as RunnerScene places its two. */
	private static final void drawHud(final Graphics g, final int width, final int height) {
		GameView.refreshCounter(ITEM_SCORE);
		GameView.refreshCounter(ITEM_LIVES);
		Image scoreImage = GameView.getCounterImage(ITEM_SCORE);
		Image livesImage = GameView.getCounterImage(ITEM_LIVES);
		// The two images are centred together with a 4 px gap between them.
		int x = (width - (scoreImage.getWidth() + livesImage.getWidth() + 4)) >> 1;
		g.drawImage(scoreImage, x, height - scoreImage.getHeight(), 0);
		g.drawImage(livesImage, x + scoreImage.getWidth() + 4, height - livesImage.getHeight(), 0);
	}
}
