package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The shell's menus, settings and scores: menu pages and their selection, the persisted flags
 * (flag 1 sound on, flag 2 hard mode), the message shown while a level switches, the sound that
 * plays an id, and four score tables of five places, kept in record stores.
 */
public final class HighScoreTable {
	public static final int TABLES = 4;

	public static final int PLACES = 5;

	// Record stores: 0 the flags, 1 the score tables.
	private static final String[] STORES = { "settings", "scores" };

	/**
	 * Indexed by flag number. Flag 1 is sound, 2 is hard mode, and 24 is a deferred choice.
	 */
	private static int[] flags = new int[32];

	private static int[] scores = new int[TABLES * PLACES];

	private static int rank = -1;

	/**
	 * One remembered item per screen, so screen ids must stay below 64.
	 */
	private static final int[] itemIndex = new int[64];

	private static int message = -1;

	private static int panel = -1;

	private HighScoreTable() {
	}

	/**
	 * Names the record stores and reads the saved flags and scores; sound is on at first start.
	 */
	public static final void load() {
		ResourceManager.setRecordStoreNames(STORES);
		final int[] savedFlags = ResourceManager.getIntRecord(0);
		// A record of the wrong length is ignored, and the next commitState overwrites it with
		// these defaults.
		if (savedFlags != null && savedFlags.length == flags.length) {
			flags = savedFlags;
		} else {
			flags[1] = 1;
		}
		final int[] savedScores = ResourceManager.getIntRecord(1);
		if (savedScores != null && savedScores.length == scores.length) {
			scores = savedScores;
		}
	}

	// ---------- Flags and settings ----------
	public static final int getFlag(final int flag) {
		return flags[flag];
	}

	public static final void setFlag(final int flag, final int value) {
		flags[flag] = value;
	}

	public static final void setFlag(final int flag, final boolean value) {
		setFlag(flag, value ? 1 : 0);
	}

	/**
	 * The hard variant of every game.
	 */
	public static final boolean isHardMode() {
		return getFlag(2) != 0;
	}

	/**
	 * Drops the choice deferred while a message was pending (flag 24).
	 */
	public static final void resetState() {
		setFlag(24, 0);
	}

	public static final void commitState() {
		ResourceManager.setIntRecord(0, flags);
		ResourceManager.saveRecord(0);
	}

	// ---------- Menu pages ----------
	public static final byte[][] getLevelTable(final int page) {
		return Game.transitionTable[page];
	}

	public static final int getTextId(final byte[] item) {
		// Masked so that ids 128 to 255 do not turn negative.
		return item[0] & 0xFF;
	}

	public static final int getCurrentIndex() {
		// Valid only once a screen is up; screen -1 would be out of range.
		return itemIndex[Game.getScreen()];
	}

	public static final void setItemIndex(final int page, final int index) {
		itemIndex[page] = index;
	}

	// ---------- Messages and panels ----------
	/**
	 * Holds a message text on screen until releaseHold.
	 */
	public static final void holdMessage(final int textId) {
		message = textId;
	}

	public static final void flushEvents() {
		GameRandom.repaintNow();
	}

	public static final void releaseHold() {
		message = -1;
	}

	public static final boolean hasPending() {
		return message != -1;
	}

	public static final int getMessage() {
		return message;
	}

	public static final void requestPanel(final int screen) {
		panel = screen;
	}

	/**
	 * The screen asked for since the last call, or -1.
	 */
	public static final int takePanel() {
		final int requested = panel;
		panel = -1;
		return requested;
	}

	// ---------- Text ----------
	public static final void drawText(final Graphics g, final Font font, final int color, final String text, final int x, final int y, final int anchor) {
		GameRandom.drawFontString(g, font, color, text, x, y, anchor);
	}

	/**
	 * Breaks text into lines no wider than width, at spaces and at '\n'; the lines are appended
	 * to those already in lines when append is set.
	 */
	public static final void wrapText(final Vector lines, final Font font, final String text, final int width, final boolean append) {
		if (!append) {
			lines.removeAllElements();
		}
		int start = 0;
		// Using <= yields a final empty line after a trailing '\n': "a\n" gives "a" and "". Empty
		// text gives one empty line.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			int lineEnd = end;
			// Breaks at the last space after start, or failing that cuts one character at a time.
			while (font.substringWidth(text, start, lineEnd - start) > width) {
				final int space = text.lastIndexOf(' ', lineEnd - 1);
				lineEnd = space > start ? space : lineEnd - 1;
			}
			lines.addElement(text.substring(start, lineEnd));
			// A space at the break is dropped. After a '\n', the next line starts just past it.
			start = lineEnd < end ? lineEnd + (text.charAt(lineEnd) == ' ' ? 1 : 0) : end + 1;
		}
	}

	public static final int getMarginWidth() {
		return 8;
	}

	/**
	 * Advances a sliding title (GameView's scrollState) and returns how far its x lies left of
	 * the right screen edge; the text restarts once it has slid its whole width.
	 */
	public static final int scrollTitle(final int[] state) {
		// state[1] is x in 22.10 fixed point. Each call moves it left by state[4] * state[5]
		// sixteenths of a pixel, e.g. a product of 4 is 256, a quarter pixel.
		state[1] -= state[4] * state[5] << 6;
		if (state[1] < state[3] - state[2]) {
			state[1] = state[3];
		}
		return GameRandom.getScreenWidth() - (state[1] >> 10);
	}

	// ---------- Sound ----------
	/**
	 * Plays the readied sound of an id, while sound is on.
	 */
	public static final void playSound(final int id) {
		if (getFlag(1) != 0) {
			Game.sounds.play(id);
		}
	}

	// ---------- Scores ----------
	/**
	 * Puts a score into its table, below the equal and better ones; true when it takes a place,
	 * which getRank then gives (0-based).
	 */
	public static final boolean submitScore(final int table, final int score, final String name, final int count) {
		// Reset first, so getRank gives -1 after a score that takes no place.
		rank = -1;
		final int base = table * PLACES;
		for (int place = 0; place < PLACES; ++place) {
			// Strict >, so a score equal to a kept one goes below it.
			if (score > scores[base + place]) {
				// Shifts the lower places down one and drops the last: 50,40,30,20,10 with 35
				// becomes 50,40,35,30,20, with rank 2.
				System.arraycopy(scores, base + place, scores, base + place + 1, PLACES - 1 - place);
				scores[base + place] = score;
				rank = place;
				ResourceManager.setIntRecord(1, scores);
				ResourceManager.saveRecord(1);
				return true;
			}
		}
		return false;
	}

	public static final int getRank() {
		return rank;
	}

	public static final int getScore(final int table, final int place) {
		return scores[table * PLACES + place];
	}
}
