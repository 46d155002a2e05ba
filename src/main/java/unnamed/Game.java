/*
 * Runs the shell as a per-frame state machine. While state is 0, update runs one start-up step per
 * call; while it is 2, it loads a level; otherwise it drives either a running game on a PLAY
 * screen or a menu built from the table rows, and paint draws whichever applies. setScreen is the
 * one place screens change: it pushes onto a 16-deep back stack, frees mode-select resources on
 * leaving that screen type, and applies the soft-key rows. All state is static, and screen ids
 * index stateTable and transitionTable, so both must be set before state leaves 0.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The shell's state machine. Screens and their items come from the type-7 table resource that
 * ResourceManager.readTables installs:
 * stateTable[screen] = { type, left soft key, right soft key, back screen } (soft keys are rows of
 * GameRandom.menuData, -1 none; back -1 none) and transitionTable[screen] = its items
 * { text, code, target screen, status, param }. Item codes 9 and above go to GameView.handleKey.
 */
public final class Game {
	// Screen types.
	public static final int LIST = 0;
	public static final int MODE_SELECT = 1;
	public static final int OVERLAY = 2;
	public static final int NOTICE = 3;
	public static final int PLAY = 4;
	public static final int PAGE = 5;
	/**
	 * Showing a screen of this type sets state to 2, so the next update calls loadLevel.
	 */
	public static final int LOAD_LEVEL = 6;

	// Item codes the shell handles itself.
	public static final int OPEN = 0;
	public static final int BACK = 1;
	public static final int SCORES = 2;
	public static final int TOGGLE = 3;
	/**
	 * Handled exactly like BACK in select.
	 */
	public static final int RESUME = 5;
	public static final int QUIT_LEVEL = 6;
	public static final int EXIT = 7;
	public static final int RESET_HELP = 8;

	/**
	 * The first screen after start-up, and the screen quitLevel returns to with the back stack
	 * cleared.
	 */
	public static final int MAIN_MENU = 0;

	// 0 start-up loading, 1 a screen is up, 2 a level is loading.
	public static int state;

	public static byte[][] stateTable;

	public static byte[][][] transitionTable;

	public static GameView view;

	/**
	 * Filled by view.loadSounds when a new mode loads and emptied by leaveLevel.
	 */
	public static final KeyState sounds = new KeyState();

	/**
	 * Counts start-up steps; when it reaches 7 the first screen is shown.
	 */
	private static int progress;

	/**
	 * Used with loadingDone only to size the loading bar; while it is 0 the bar stays empty.
	 */
	private static int loadingTotal;

	private static int loadingDone;

	/**
	 * Set by onLoadingFinished; until then paint keeps drawing the loading bar even after state
	 * has left 0.
	 */
	private static boolean initialized;

	/**
	 * -1 until the first screen; stepStartUp keeps any screen set before start-up ends.
	 */
	private static int screen = -1;

	/**
	 * Back stack of screen ids; a push is skipped when all 16 slots are full.
	 */
	private static final int[] stack = new int[16];

	private static int depth;

	/**
	 * Mode whose level is loaded, 0 for none; loadLevel compares it with GameView.getMode to
	 * decide whether it can reuse the level.
	 */
	private static int loadedMode;

	/**
	 * While set, a PLAY screen skips view.update but still checks for the finished and pause
	 * cases.
	 */
	private static boolean suspended;

	/**
	 * Reused each frame for the wrapped text of NOTICE and PAGE screens.
	 */
	private static final Vector lines = new Vector();

	private Game() {
	}

	public static final boolean isInitialized() {
		return initialized;
	}

	public static final boolean isLevelLoaded() {
		return loadedMode != 0;
	}

	/**
	 * Gives 0 during start-up, 2 while a PLAY screen is up, and 1 otherwise, including while a
	 * level loads.
	 */
	public static final int getMode() {
		if (state == 0) {
			return 0;
		}
		return state == 1 && getScreenType(screen) == PLAY ? 2 : 1;
	}

	public static final int getProgress() {
		return progress;
	}

	public static final int getScreen() {
		return screen;
	}

	public static final int getScreenType(final int id) {
		// A negative id gives -1, so type checks made before the first screen match no type.
		return id < 0 ? -1 : stateTable[id][0];
	}

	// ---------- Start-up ----------
	public static final void setLoadingTotal(final int total) {
		loadingTotal = total;
	}

	public static final void setLoadingProgress(final int done) {
		loadingDone = done;
	}

	public static final void onLoadingFinished() {
		initialized = true;
	}

	/**
	 * Does one step per update so the loading bar can repaint between steps; only steps 0 to 2 do
	 * work, and 3 to 6 are idle frames.
	 */
	private static void stepStartUp() {
		switch (progress) {
			case 0:
				view = new GameView();
				HighScoreTable.load();
				break;
			case 1:
				ResourceManager.loadLanguage(ResourceManager.languageCodes[0]);
				break;
			case 2:
				ResourceManager.loadIndex();
				break;
			default:
				break;
		}
		// The seventh call raises progress from 6 to 7, which ends start-up.
		if (++progress >= 7) {
			state = 1;
			setScreen(screen < 0 ? MAIN_MENU : screen, false);
		}
	}

	public static final void cancelLoading() {
		if (isLevelLoaded()) {
			leaveLevel();
		}
	}

	public static final void resetLoading() {
		HighScoreTable.releaseHold();
	}

	// ---------- Screens ----------
	public static final void setScreen(final int id, final boolean push) {
		// A push happens only once a screen is up and the stack has room, and only a push resets
		// the new screen's selection to its first item.
		if (push && screen >= 0 && depth < stack.length) {
			stack[depth++] = screen;
			HighScoreTable.setItemIndex(id, 0);
		}
		final int previous = screen;
		screen = id;
		state = 1;
		// Mode-select resources are freed only when leaving that type for a different one.
		if (getScreenType(previous) == MODE_SELECT && getScreenType(id) != MODE_SELECT) {
			GameView.unloadResources();
		}
		switch (getScreenType(id)) {
			case MODE_SELECT:
				view.onShow();
				break;
			case PLAY:
				GameView.clearFrame();
				view.playHint(true);
				// Returns before GameRandom.setMenuIndices, so the soft-key rows are not applied
				// for PLAY screens.
				return;
			case LOAD_LEVEL:
				state = 2;
				break;
			default:
				break;
		}
		GameRandom.setMenuIndices(stateTable[id][1], stateTable[id][2]);
	}

	private static void back() {
		// Pops the stack, or else uses the table's back screen; a target of -1 leaves the current
		// screen up.
		final int target = depth > 0 ? stack[--depth] : stateTable[screen][3];
		if (target >= 0) {
			setScreen(target, false);
		}
	}

	public static final void suspendScreen() {
		suspended = true;
	}

	public static final void resumeScreen() {
		suspended = false;
	}

	public static final void handlePause() {
		// Screen 2 is pushed, so back returns to the game; the flags are saved whether or not the
		// screen opens.
		if (state == 1 && getScreenType(screen) == PLAY && view.canPause()) {
			setScreen(2, true);
		}
		HighScoreTable.commitState();
	}

	public static final void relayout() {
		GameView.clearFrame();
	}

	/**
	 * A row of table 14 that carries a screen id opens that screen.
	 */
	public static final void applyOption(final int code, final int option) {
		// The option argument is unused; code opens a screen only while one is already up and code
		// is a valid screen id.
		if (state == 1 && code < stateTable.length) {
			setScreen(code, true);
		}
	}

	public static final void onOptionChanged() {
		GameRandom.repaintNow();
	}

	// ---------- Levels ----------
	private static void loadLevel() {
		// Reloading the same mode only clears its state; a different mode first leaves the loaded
		// one, then readies its sounds. Either way the stack is cleared and screen 17 is shown.
		if (loadedMode == GameView.getMode()) {
			view.clearState(true);
		} else {
			if (isLevelLoaded()) {
				leaveLevel();
			}
			view.loadSounds(sounds);
			view.leave(true);
			loadedMode = GameView.getMode();
		}
		depth = 0;
		setScreen(17, false);
	}

	/**
	 * Setting loadedMode to 0 makes the next loadLevel do a full load.
	 */
	private static void leaveLevel() {
		view.releaseSounds(sounds);
		view.leaveLevel();
		loadedMode = 0;
	}

	// ---------- Update ----------
	public static final void update() {
		if (state == 0) {
			stepStartUp();
			return;
		}
		if (state == 2) {
			loadLevel();
			return;
		}
		final int events = GameRandom.takeEventFlags();
		final int type = getScreenType(screen);
		if (type == PLAY) {
			// Bit 0x20000 on a PLAY screen opens screen 2 only when the view allows a pause.
			if ((events & 0x20000) != 0 && view.canPause()) {
				setScreen(2, true);
				return;
			}
			if (!suspended) {
				view.update();
			}
			// Runs even while suspended, so a finished game still returns to the main menu.
			if (view.isFinished()) {
				quitLevel();
			}
			return;
		}
		final byte[][] items = transitionTable[screen];
		int index = HighScoreTable.getCurrentIndex();
		if (type == MODE_SELECT) {
			GameView.selectLevel();
		} else if (items.length > 0) {
			if (GameRandom.consumeUp()) {
				// Selection wraps around: with 4 items, up from 0 gives (0+4-1)%4=3, and down from
				// 3 gives 0.
				index = (index + items.length - 1) % items.length;
			}
			if (GameRandom.consumeDown()) {
				index = (index + 1) % items.length;
			}
			HighScoreTable.setItemIndex(screen, index);
		}
		// Bit 0x40000 goes back only on screens that have a right soft-key row.
		if ((events & 0x40000) != 0 && stateTable[screen][2] != -1) {
			back();
		} else if (GameRandom.consumeFire() || (events & 0x20000) != 0 && stateTable[screen][1] != -1) {
			// On mode select, fire is consumed but ignored until the animation is done.
			if (type == MODE_SELECT && !GameView.isAnimationDone()) {
				return;
			}
			// An index with no item, for example 0 on a screen with no items, acts as back.
			if (index < items.length) {
				select(items[index]);
			} else {
				back();
			}
		}
	}

	/**
	 * Codes 9 and up go to the view, which may request a panel through HighScoreTable; a requested
	 * panel takes priority over the item's target. OPEN, SCORES and the other low codes fall to
	 * the default case and open the target.
	 */
	private static void select(final byte[] item) {
		final int code = item[1];
		final int target = item[2];
		if (code >= 9) {
			view.handleKey(code);
			final int panel = HighScoreTable.takePanel();
			if (panel >= 0) {
				setScreen(panel, true);
			} else if (target >= 0) {
				setScreen(target, true);
			}
			return;
		}
		switch (code) {
			case BACK:
				back();
				return;
			case TOGGLE:
				// Inverts flag item[4] and saves the flags at once.
				HighScoreTable.setFlag(item[4], HighScoreTable.getFlag(item[4]) == 0);
				HighScoreTable.commitState();
				return;
			case RESUME:
				back();
				return;
			case QUIT_LEVEL:
				quitLevel();
				return;
			case EXIT:
				HighScoreTable.commitState();
				// Clearing running ends GameRandom's loop.
				GameRandom.running = false;
				return;
			case RESET_HELP:
				view.resetHelp();
				HighScoreTable.commitState();
				return;
			default:
				if (target >= 0) {
					setScreen(target, true);
				}
				return;
		}
	}

	/**
	 * Clears the back stack so the main menu cannot go back into the finished level.
	 */
	private static void quitLevel() {
		leaveLevel();
		depth = 0;
		setScreen(MAIN_MENU, false);
	}

	// ---------- Paint ----------
	public static final void paint(final Graphics g) {
		// Loading bar: for a 240 px wide screen the bar is 180 px at x=30, and 3 of 6 steps done
		// fills 90 px.
		if (state == 0 || !initialized) {
			view.paintLayer(g, -1);
			final int width = GameRandom.getScreenWidth() * 3 / 4;
			final int x = GameRandom.getScreenWidth() - width >> 1;
			final int y = GameRandom.getScreenHeight() >> 1;
			g.setColor(0x603010);
			g.drawRect(x, y, width, 8);
			g.fillRect(x, y, loadingTotal > 0 ? width * loadingDone / loadingTotal : 0, 8);
			return;
		}
		// A held message takes priority; otherwise a loading level shows text 59.
		if (state == 2 || HighScoreTable.hasPending()) {
			paintMessage(g, HighScoreTable.hasPending() ? HighScoreTable.getMessage() : 59);
			return;
		}
		final int type = getScreenType(screen);
		if (type == PLAY) {
			view.paintScreen(g);
			return;
		}
		view.paintLayer(g, screen);
		if (type == MODE_SELECT) {
			view.paintSelection(g, screen, 0);
			return;
		}
		final byte[][] items = transitionTable[screen];
		final int itemHeight = view.getItemHeight();
		final int width = Math.min(230, GameRandom.getScreenWidth());
		// NOTICE and PAGE screens wrap their item texts into lines; the other types draw one row
		// per item.
		final boolean list = type != NOTICE && type != PAGE;
		lines.removeAllElements();
		if (!list) {
			for (int i = 0; i < items.length; ++i) {
				HighScoreTable.wrapText(lines, GameRandom.boldFont, itemText(items[i]), width - 32, true);
			}
		}
		// Adds 16 px of padding above and below, so 5 list rows of 20 px give 132.
		final int height = (list ? items.length * itemHeight : lines.size() * GameRandom.getFontHeight(GameRandom.boldFont)) + 32;
		view.ensureFrame(width, height);
		final int top = (GameRandom.getScreenHeight() - GameView.getFrameHeight() >> 1) + view.getInitialOffset();
		final int centre = (GameRandom.getScreenWidth() >> 1) + view.getScreenX();
		// Rows are drawn only when paintSelection returns 2 on a list screen; otherwise the lines
		// are drawn, and for list types that buffer is empty.
		if (view.paintSelection(g, screen, top) == 2 && list) {
			final int selected = HighScoreTable.getCurrentIndex();
			for (int i = 0; i < items.length; ++i) {
				final int y = top + 16 + i * itemHeight;
				if (i == selected) {
					g.setColor(0xFFD060);
					// The highlight is inset 12 px on each side, and the selected text is drawn
					// black on it.
					g.fillRect(centre - (width >> 1) + 12, y, width - 24, itemHeight - 2);
				}
				HighScoreTable.drawText(g, GameRandom.boldFont, i == selected ? 0 : 0xFFFFFF, itemText(items[i]), centre, y + (itemHeight - GameRandom.getFontHeight(GameRandom.boldFont) >> 1), Graphics.TOP | Graphics.HCENTER);
			}
		} else {
			for (int i = 0; i < lines.size(); ++i) {
				HighScoreTable.drawText(g, GameRandom.boldFont, 0xFFFFFF, (String) lines.elementAt(i), centre, top + 16 + i * GameRandom.getFontHeight(GameRandom.boldFont), Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * A toggle item appends text 69 or 66 depending on its flag; a scores item appends a newline
	 * and then five scores separated by two spaces, for example "…\n500  300  0  0  0".
	 */
	private static String itemText(final byte[] item) {
		final String text = ResourceManager.getText(HighScoreTable.getTextId(item));
		if (item[1] == TOGGLE) {
			return text + " " + ResourceManager.getText(HighScoreTable.getFlag(item[4]) != 0 ? 69 : 66);
		}
		if (item[1] == SCORES) {
			final StringBuffer buffer = new StringBuffer(text).append('\n');
			for (int place = 0; place < HighScoreTable.PLACES; ++place) {
				buffer.append(place == 0 ? "" : "  ").append(HighScoreTable.getScore(item[4], place));
			}
			return buffer.toString();
		}
		return text;
	}

	/**
	 * Clears the screen to black and draws the text top-anchored at the screen centre.
	 */
	private static void paintMessage(final Graphics g, final int textId) {
		g.setColor(0);
		g.fillRect(0, 0, GameRandom.getScreenWidth(), GameRandom.getScreenHeight());
		HighScoreTable.drawText(g, GameRandom.boldFont, 0xFFFFFF, ResourceManager.getText(textId), GameRandom.getScreenWidth() >> 1, GameRandom.getScreenHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
	}
}
