/*
 * Runs a MIDP game's main loop on its own thread and holds the screen, input and drawing state it
 * shares with the rest of the game. run() calls tick() repeatedly: it applies any deferred resize,
 * switches to or back from a landscape screen, updates the game once per painted frame, asks for a
 * repaint and sleeps to hold the frame rate. Key events arrive at keyPressed and keyReleased,
 * which turn key codes into action bits that the update reads through the consume methods.
 * setGraphics takes a Graphics and paints the game, the soft key labels, a frame rate readout and
 * short messages. Also supplies clip stack, sprite, text, gradient, 10-bit fixed point and random
 * helpers, all as static state that needs initDisplay to create the canvas first.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameRandom implements Runnable {
	public static final int MBOOSTER_MAX_INSTANCES = 0;

	public static volatile boolean running;

	/**
	 * 1 when the screen is wider than tall, otherwise 0; selects the key table and where the soft
	 * key labels go.
	 */
	private static int landscape;

	private static int keyLayout;

	private static int keysSwapped;

	private static int frameCount;

	private static long totalTime;

	public static int screenWidth;

	public static int screenHeight;

	private static boolean sizeLocked;

	/**
	 * Action bits released since the last frame; they stay in heldKeys until releaseKeys runs, so
	 * a press and release inside one frame is still seen once.
	 */
	private static int releasedKeys;

	/**
	 * Action bits currently down, set by keyPressed and cleared by releases or the consume
	 * methods.
	 */
	private static int heldKeys;

	/**
	 * Snapshot of heldKeys taken at the start of each update; every query method reads this, so
	 * all checks within one update agree.
	 */
	private static int prevKeys;

	private static Canvas canvas;

	private static Graphics graphics;

	public static final Font largeFont;

	public static final Font boldFont;

	public static final Font defaultFont;

	/**
	 * Soft key events (0x20000 and 0x40000) gathered by keyPressed until takeEventFlags reads and
	 * clears them.
	 */
	private static int eventFlags;

	/**
	 * Frame count of the last accepted 0x20000 event, used to ignore repeats within three frames.
	 */
	public static int lastKeyFrame;

	/**
	 * Soft key records: byte 2 is an image id when non-negative, otherwise a text id is read as a
	 * short from offset 0.
	 */
	public static byte[][] menuData;

	/**
	 * Rows of menuData drawn on the left and right soft key, or -1 for none.
	 */
	private static int leftMenuIndex;

	private static int rightMenuIndex;

	private static Font menuFont;

	public static boolean menuHidden;

	public static boolean swapSoftKeys;

	// Stack of saved clip rectangles as {left, top, right, bottom}
	private static final int[][] clipStack;

	/**
	 * Index of the top clip stack entry; -1 means empty, and every frame starts there.
	 */
	private static int clipDepth;

	public static long frameTime;

	/**
	 * Start of the current 16-frame window used to measure the frame rate.
	 */
	private static long fpsWindowStart;

	private static long lastPaintTime;

	private static int fpsCountdown;

	private static String fpsText;

	private static StringBuffer fpsBuffer;

	private static String messageText;

	private static int messageTimer;

	/**
	 * Option bits switched by toggleOption and read by hasFlag; bit 1 turns on the frame rate
	 * readout.
	 */
	private static int toggledBits;

	/**
	 * Action codes that must be pressed in this order before the next key toggles an option.
	 */
	private static final int[] cheatSequence;

	/**
	 * Number of cheatSequence entries matched so far.
	 */
	private static int cheatIndex;

	private static long currentTime;

	private static long lastTickTime;

	private static long sleepTime;

	/**
	 * True once the game has updated for a frame and until renderFrame paints it, so each paint
	 * gets at most one update.
	 */
	private static boolean frameDone;

	public static volatile boolean paused;

	private static int pendingFlags;

	/**
	 * Set when a resize is handed to the game thread; tick then applies pendingWidth and
	 * pendingHeight.
	 */
	private static boolean resizePending;

	private static int pendingWidth;

	private static int pendingHeight;

	/**
	 * Two slots of screen, state and soft key rows saved by syncState so the landscape screen can
	 * return to where it came from; tick uses slot 0.
	 */
	private static int[] savedKeys;

	private static int[] savedModes;

	private static int[] savedLeft;

	private static int[] savedRight;

	public static Thread gameThread;

	private static Random random;

	/**
	 * Does nothing when the size is unchanged.
	 */
	public static final void setSize(int width, int height) {
		if (width != screenWidth || height != screenHeight) {
			applySize(width, height);
		}
	}

	public static final void applySize(int width, int height) {
		setSizeOrDefer(width, height, false);
	}

	/**
	 * Polls the canvas and applies its size only when it differs from the cached one.
	 */
	public static final void checkSize() {
		if (canvas.getWidth() != screenWidth || canvas.getHeight() != screenHeight) {
			applySize(canvas.getWidth(), canvas.getHeight());
		}
	}

	/**
	 * With defer set, only records the size for the next tick; otherwise stores it unless
	 * sizeLocked, recomputes landscape and relayouts the game if it is already initialized.
	 */
	public static final void setSizeOrDefer(int width, int height, boolean defer) {
		resizePending = defer;
		if (resizePending) {
			pendingWidth = width;
			pendingHeight = height;
			return;
		}
		if (!sizeLocked) {
			screenWidth = width;
			screenHeight = height;
			landscape = screenWidth > screenHeight ? 1 : 0;
			if (Game.isInitialized()) {
				Game.relayout();
			}
		}
	}

	/**
	 * Updates landscape from the canvas without touching the cached size or the layout.
	 */
	public static final void updateOrientation() {
		landscape = canvas.getWidth() > canvas.getHeight() ? 1 : 0;
	}

	public static final void initDisplay(MIDlet dlet) {
		canvas = new MainCanvas();
		Display.getDisplay(dlet).setCurrent(canvas);
	}

	public static final void flushInput() {
		TextRenderer.reset();
	}

	/**
	 * Runs once per update before Game.update: the snapshot comes first and released bits are
	 * dropped after, so a key released this frame is still seen in this update.
	 */
	private static final void releaseKeys() {
		prevKeys = heldKeys;
		heldKeys &= (~releasedKeys);
		releasedKeys = 0;
	}

	public static final void resetInput() {
		eventFlags = heldKeys = prevKeys = releasedKeys = 0;
	}

	public static final int takeEventFlags() {
		final int val = eventFlags;
		eventFlags = 0;
		return val;
	}

	public static final int getMenuBarY() {
		return screenHeight - getFontHeight(menuFont);
	}

	public static final void setGraphics(Graphics g) {
		// Locks on the given Graphics while the whole frame is painted.
		synchronized (graphics = g) {
			renderFrame();
		}
	}

	private static void renderFrame() {
		// Empties the clip stack and resets clip and translation, so state left by earlier paints
		// cannot leak into this frame.
		clipDepth = -1;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		// Errors from the game's paint are swallowed so the overlays and frame counters still run.
		try {
			Game.paint(graphics);
		} catch (Throwable e) {
		}
		if (!menuHidden) {
			drawSoftKeys();
		}
		final long now = System.currentTimeMillis();
		if (hasFlag(1)) {
			// Frame rate is recomputed every 16 frames
			if (--fpsCountdown == 0) {
				fpsCountdown = 16;
				// elapsedMs >> 4 is the average frame time over 16 frames; 1024000 divided by it
				// is frames per second in 10-bit fixed point, and 512 is added before the split
				// into whole and tenths. For 800 ms: 50 ms per frame, 20480 + 512 = 20992, whole
				// 20, tenths 10 * 512 >> 10 = 5, text "20.5".
				final int elapsedMs = (int) (now - fpsWindowStart);
				fpsWindowStart = now;
				final int framesInWindow;
				// A window shorter than 16 ms gives 0 and keeps the old text, which avoids a
				// division by zero.
				if ((framesInWindow = elapsedMs >> 4) > 0) {
					final int fixedFps;
					final int whole = (fixedFps = 1024000 / framesInWindow + 512) >> 10;
					final int frac = 10 * (fixedFps - (whole << 10)) >> 10;
					if (fpsBuffer == null) {
						fpsBuffer = new StringBuffer();
					}
					fpsBuffer.setLength(0);
					fpsBuffer.append(whole);
					fpsBuffer.append('.');
					fpsBuffer.append(frac);
					fpsText = fpsBuffer.toString();
				}
			}
			if (fpsText != null) {
				graphics.setColor(-16777216);
				graphics.fillRect(0, 18, measureString(fpsText, defaultFont) + 4, getFontHeight(defaultFont) + 6);
				graphics.setColor(-1);
				graphics.setFont(defaultFont);
				graphics.drawString(fpsText, 2, 20, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Play time advances on every paint.
		updateElapsed(now);
		// A message stays for messageTimer paints, five after showMessage.
		if (messageTimer > 0) {
			graphics.setColor(-16777216);
			graphics.fillRect(0, (screenHeight >> 1) - 2, screenWidth, defaultFont.getHeight() + 4);
			graphics.setColor(-1);
			graphics.setFont(defaultFont);
			graphics.drawString(messageText, screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
			--messageTimer;
		}
		++frameCount;
		// Lets the next tick run another update.
		frameDone = false;
	}

	private static final void updateElapsed(final long now) {
		if (canvas.isShown()) {
			final long abs;
			// Gaps of 672 ms or more are dropped, so time while the loop stalls does not count;
			// only the timestamp moves on. Paints while the canvas is hidden add nothing.
			if ((abs = Math.abs(now - lastPaintTime)) < 672L) {
				totalTime += abs;
			}
			lastPaintTime = now;
		}
	}

	private static void drawSoftKeys() {
		if (leftMenuIndex != -1) {
			final byte softKeyType = menuData[leftMenuIndex][2];
			int x = 0;
			int y = screenHeight;
			int anchor = Graphics.BOTTOM | Graphics.LEFT;
			// In landscape the left soft key label moves to the top right corner.
			if (landscape == 1) {
				x = screenWidth;
				y = 0;
				anchor = Graphics.TOP | Graphics.RIGHT;
			}
			// A negative type byte marks a text label.
			if (softKeyType < 0) {
				final int id = ResourceManager.readShortAt(menuData[leftMenuIndex], 0);
				final String text = ResourceManager.getText(id);
				drawFontString(graphics, menuFont, -16777216, text, x, y, anchor);
			} else {
				drawImageInternal(softKeyType, x, y, true, anchor);
			}
		}
		if (rightMenuIndex != -1) {
			final byte softKeyType = menuData[rightMenuIndex][2];
			int x = screenWidth;
			int y = screenHeight;
			if (softKeyType < 0) {
				final int id = ResourceManager.readShortAt(menuData[rightMenuIndex], 0);
				final String text = ResourceManager.getText(id);
				drawFontString(graphics, menuFont, -16777216, text, x, y, Graphics.BOTTOM | Graphics.RIGHT);
				return;
			}
			drawImageInternal(softKeyType, x, y, true, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	public static final boolean hasFlag(final int bit) {
		if ((toggledBits & 1 << bit) != 0x0) {
			return true;
		}
		return false;
	}

	private static void showMessage(final String text) {
		// A new message is ignored while one is still showing; the immediate repaint and yield get
		// it on screen.
		if (messageTimer <= 0) {
			messageText = text;
			messageTimer = 5;
			repaintNow();
			Thread.yield();
		}
	}

	/**
	 * Starts at the system time taken in run and grows only through updateElapsed.
	 */
	public static final long getElapsedTime() {
		return totalTime;
	}

	private static boolean checkLandscape() {
		if (getOrientation() == 1) {
			return true;
		}
		return false;
	}

	private static void tick() {
		// Resizes deferred from other threads are applied here, between frames.
		if (resizePending) {
			setSizeOrDefer(pendingWidth, pendingHeight, false);
		}
		// In landscape the game switches to screen 26, and back when portrait returns; see
		// syncState.
		syncState(checkLandscape(), 26, 0);
		finishFrame();
		// Repaints only after an update ran, so each update gets one paint.
		if (frameDone) {
			repaintNow();
		}
		currentTime = System.currentTimeMillis();
		frameTime = Math.abs(currentTime - lastTickTime);
		// The sleep tops the frame up to the target delay: the view's delay in mode 2, otherwise
		// 42 ms. It never drops below 2 ms, so other threads still get time. Math.abs covers a
		// clock that steps backwards.
		sleepTime = Math.max(2L, ((Game.getMode() == 2) ? Game.view.getDelay() : 42L) - frameTime);
		sleepMillis(sleepTime);
		lastTickTime = System.currentTimeMillis();
	}

	/**
	 * Acts only in state 1, in state 2, or in state 0 once progress reaches 7. When pressed and
	 * the game is not already showing screen key in state 1, it cancels loading in state 2,
	 * suspends screen 17, saves screen, state and soft keys in the slot and shows key. When not
	 * pressed and screen key shows in state 1, it restores the saved state, reshows the saved
	 * screen when that state was 1 (resuming 17), and restores the soft keys.
	 */
	private static boolean syncState(boolean pressed, final int key, final int slot) {
		if (Game.state == 1 || (Game.state == 0 && Game.getProgress() >= 7) || Game.state == 2) {
			if (pressed && (Game.state != 1 || Game.getScreen() != key)) {
				if (Game.state == 2) {
					Game.cancelLoading();
					Game.resetLoading();
				}
				if (Game.state == 1 && Game.getScreen() == 17) {
					Game.suspendScreen();
				}
				savedKeys[slot] = Game.getScreen();
				savedModes[slot] = Game.state;
				savedLeft[slot] = leftMenuIndex;
				savedRight[slot] = rightMenuIndex;
				Game.setScreen(key, false);
			}
			if (!pressed && Game.state == 1 && Game.getScreen() == key) {
				Game.state = savedModes[slot];
				if (savedModes[slot] == 1) {
					if (savedKeys[slot] == 17) {
						Game.resumeScreen();
					}
					Game.setScreen(savedKeys[slot], false);
				}
				setMenuIndices(savedLeft[slot], savedRight[slot]);
				// Returns true after a restore even though the input was false.
				pressed = true;
			}
		}
		return pressed;
	}

	/**
	 * Skips the update while the previous frame is still unpainted; exceptions from the update are
	 * swallowed, and frameDone is set either way.
	 */
	private static void finishFrame() {
		if (frameDone) {
			return;
		}
		try {
			releaseKeys();
			Game.update();
		} catch (Throwable t) {}
		frameDone = true;
	}

	public static final void repaintNow() {
		canvas.repaint();
		// serviceRepaints waits for the pending paint, so the frame is drawn before the caller
		// goes on.
		canvas.serviceRepaints();
	}

	public static final void touchTime() {
		updateElapsed(System.currentTimeMillis());
	}

	private static void sleepMillis(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {}
	}

	public static final void keyPressed(final int info) {
		// Key code -10 is ignored for both press and release.
		if (-10 != info) {
			final int action = translateKey(info);
			// Cheat input is tracked only when the game mode is not 0. Once the whole sequence has
			// matched, this key is compared with column 0 of rows 0 to 2 of table 14, masked to 16
			// bits, the matching option is toggled and matching restarts.
			if (Game.getMode() != 0) {
				if (cheatIndex == cheatSequence.length) {
					int i = 0;
					while (i < 3) {
						if (action == (ResourceManager.getPixel(14, i, 0) & 0xFFFF)) {
							toggleOption(i);
							break;
						}
						++i;
					}
					cheatIndex = 0;
				}
				// After a toggle the same key is checked against the first entry; a mismatch
				// resets the count without retrying that key against the first entry.
				cheatIndex = ((cheatSequence[cheatIndex] == action) ? (cheatIndex + 1) : 0);
			}
			// Mapped action keys are held; only unmapped codes reach the soft key handling below.
			if (action != 0) {
				heldKeys |= action;
				return;
			}
			int i = info;
			// Key code 0 on a screen of type 3 counts as -7.
			if (info == 0 && Game.getScreenType(Game.getScreen()) == 3) {
				i = -7;
			}
			// swapSoftKeys exchanges which of -6 and -7 raises 0x20000; that event needs more than
			// three frames since the last one, while 0x40000 has no such limit.
			if ((i == -6 && !swapSoftKeys) || (i == -7 && swapSoftKeys)) {
				if (frameCount - lastKeyFrame > 3) {
					eventFlags |= 0x20000;
					lastKeyFrame = frameCount;
				}
			} else if ((i == -6 && swapSoftKeys) || (i == -7 && !swapSoftKeys)) {
				eventFlags |= 0x40000;
			}
		}
	}

	public static final boolean isLandscape() {
		if (landscape == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Turning a set bit off shows text 66. Turning it on applies column 2 of the option's row in
	 * table 14 if non-zero, then leaves the bit clear and shows nothing; otherwise applies column
	 * 3 if non-zero, sets the bit and shows text 69. The message puts the text from column 1
	 * first, is shown only when column 1 is not -1, and only then is onOptionChanged called.
	 */
	private static void toggleOption(final int option) {
		int id = -1;
		final int bit = 1 << option;
		int alt;
		if ((toggledBits & bit) != 0x0) {
			toggledBits &= ~bit;
			id = 66;
		} else {
			int param;
			if ((param = ResourceManager.getPixel(14, option, 2)) != 0) {
				Game.applyOption(param, option);
			} else {
				if ((alt = ResourceManager.getPixel(14, option, 3)) != 0) {
					Game.applyOption(alt, option);
				}
				toggledBits |= bit;
				id = 69;
			}
		}
		if ((alt = ResourceManager.getPixel(14, option, 1)) != -1 && id != -1) {
			showMessage(new StringBuffer().append(ResourceManager.getText(alt)).append(" ").append(ResourceManager.getText(id)).toString());
			Game.onOptionChanged();
		}
	}

	public static final void keyReleased(final int info) {
		if (-10 != info) {
			// Releases are only recorded here; heldKeys changes at the next releaseKeys.
			releasedKeys |= translateKey(info);
		}
	}

	private static boolean wasKeyPressed(final int mask) {
		// Reads the per-update snapshot, not the live heldKeys.
		if ((prevKeys & mask) != 0x0) {
			return true;
		}
		return false;
	}

	private static boolean isUpPressed() {
		// Each direction or fire test accepts either of two bits: 0x81 up, 0x802 right, 0x2004
		// down, 0x208 left and 0x410 fire; the low bit of each pair is the value getGameActionCode
		// returns.
		if ((0x81 & prevKeys) != 0x0) {
			return true;
		}
		return false;
	}

	public static final boolean isRightPressed() {
		if ((prevKeys & 0x802) != 0x0) {
			return true;
		}
		return false;
	}

	private static boolean isDownPressed() {
		if ((0x2004 & prevKeys) != 0x0) {
			return true;
		}
		return false;
	}

	public static final boolean isLeftPressed() {
		if ((prevKeys & 0x208) != 0x0) {
			return true;
		}
		return false;
	}

	private static boolean isFirePressed() {
		if ((prevKeys & 0x410) != 0x0) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the bits from heldKeys so they are missing from the next snapshot, while the current
	 * snapshot still reports them to later checks in this update.
	 */
	public static final boolean consumeKey(final int mask) {
		if (wasKeyPressed(mask)) {
			heldKeys &= ~mask;
			return true;
		}
		return false;
	}

	public static final boolean consumeUp() {
		if (isUpPressed()) {
			// -130 is ~0x81; the other consume methods use ~0x2004, ~0x208, ~0x802 and ~0x410 the
			// same way.
			heldKeys &= -130;
			return true;
		}
		return false;
	}

	public static final boolean consumeDown() {
		if (isDownPressed()) {
			heldKeys &= -8197;
			return true;
		}
		return false;
	}

	public static final boolean consumeLeft() {
		if (isLeftPressed()) {
			heldKeys &= -521;
			return true;
		}
		return false;
	}

	public static final boolean consumeRight() {
		if (isRightPressed()) {
			heldKeys &= -2051;
			return true;
		}
		return false;
	}

	public static final boolean consumeFire() {
		if (isFirePressed()) {
			heldKeys &= -1041;
			return true;
		}
		return false;
	}

	/**
	 * Looks up the key code in key table 1 in landscape or table 0 in portrait; a missing table
	 * gives 0, and a code that is not found falls back to the canvas game action.
	 */
	private static final int mapKeyCode(final int keyCode) {
		if (landscape == 1) {
			if (!ResourceManager.hasResource(1)) {
				return 0;
			}
			final int val;
			if ((val = ResourceManager.findValue(1, 0, keyCode, 1)) != -1) {
				return val;
			}
			return mapActionKey(keyCode, 1, 0, 1);
		} else {
			if (!ResourceManager.hasResource(0)) {
				return 0;
			}
			final int val;
			if ((val = ResourceManager.findValue(0, 0, keyCode, 1)) != -1) {
				return val;
			}
			return mapActionKey(keyCode, 0, 0, 1);
		}
	}

	/**
	 * Turns the canvas game action into the low action bits; an exception or any other action
	 * gives 0.
	 */
	private static final int getGameActionCode(final int keyCode) {
		int action = 0;
		try {
			action = canvas.getGameAction(keyCode);
		} catch (Exception ex) {}
		switch (action) {
			case Canvas.FIRE: {
				return 16;
			}
			case Canvas.UP: {
				return 1;
			}
			case Canvas.LEFT: {
				return 8;
			}
			case Canvas.DOWN: {
				return 4;
			}
			case Canvas.RIGHT: {
				return 2;
			}
			default: {
				return 0;
			}
		}
	}

	/**
	 * Looks up a fixed value for the canvas game action in the same table; no game action or no
	 * match gives 0.
	 */
	private static final int mapActionKey(final int keyCode, final int table, final int row, final int col) {
		int gameAction = 0;
		try {
			gameAction = canvas.getGameAction(keyCode);
		} catch (Exception ex) {}
		int gameMask = 0;
		switch (gameAction) {
			case Canvas.FIRE: {
				gameMask = 250539758;
				break;
			}
			case Canvas.UP: {
				gameMask = 232644061;
				break;
			}
			case Canvas.LEFT: {
				gameMask = 178956970;
				break;
			}
			case Canvas.DOWN: {
				gameMask = 196852667;
				break;
			}
			case Canvas.RIGHT: {
				gameMask = 214748364;
				break;
			}
		}
		int n;
		if (gameMask != 0) {
			if ((n = ResourceManager.findValue(table, row, gameMask, col)) != -1) {
				// Direction bits are remapped for the active key layout
				if (keysSwapped == 1) {
					// Layouts 3 and 0 rotate 8 to 1, 1 to 2, 2 to 4 and 4 to 8; layout 1 swaps 8
					// with 1 and 4 with 2; other values and layouts pass through.
					switch (keyLayout) {
						case 3: {
							switch (n) {
								case 8: {
									return 1;
								}
								case 1: {
									return 2;
								}
								case 2: {
									return 4;
								}
								case 4: {
									return 8;
								}
								default: {
									return n;
								}
							}
						}
						case 0: {
							switch (n) {
								case 8: {
									return 1;
								}
								case 1: {
									return 2;
								}
								case 2: {
									return 4;
								}
								case 4: {
									return 8;
								}
								default: {
									return n;
								}
							}
						}
						case 1: {
							switch (n) {
								case 8: {
									return 1;
								}
								case 1: {
									return 8;
								}
								case 4: {
									return 2;
								}
								case 2: {
									return 4;
								}
								default: {
									return n;
								}
							}
						}
						default: {
							return n;
						}
					}
				} else {
					return n;
				}
			}
		}
		return 0;
	}

	/**
	 * Table or game action mapping comes first; soft key codes -6 and -7 otherwise give 0, so
	 * keyPressed treats them as soft keys.
	 */
	private static final int translateKey(final int keyCode) {
		int mapped;
		if ((mapped = mapKeyCode(keyCode)) != 0) {
			return mapped;
		}
		if (keyCode == -6 || keyCode == -7) {
			return 0;
		}
		if (landscape == 0) {
			return 0;
		}
		if (landscape == 1) {
			return 0;
		}
		return getGameActionCode(keyCode);
	}

	/**
	 * Exceptions from the game's pause handler are ignored, and paused is cleared afterwards.
	 */
	public static final void pauseGame() {
		try {
			Game.handlePause();
		} catch (Exception ex) {}
		paused = false;
	}

	public static final void resumeGame() {
		if (!paused) {
			paused = true;
		}
	}

	public final void run() {
		// The loop reads the volatile running flag, so clearing it from another thread ends the
		// loop after the current tick and destroys the MIDlet.
		running = true;
		final long now = System.currentTimeMillis();
		// totalTime starts at the current time, so getElapsedTime grows from that base.
		totalTime = now;
		lastPaintTime = now;
		lastTickTime = now;
		while (running) {
			tick();
		}
		if (!running) {
			GameMidlet.instance.notifyDestroyed();
		}
	}

	// Color channels are stepped as fixed point values with 10 fraction bits
	public static final void fillGradientRect(final Graphics graphics, final int x1, final int y1, final int x2, final int y2, final int startColor, final int endColor) {
		// Each channel is shifted to value << 10, and the per-row step is the difference divided
		// by the row count, so y1 equal to y2 throws ArithmeticException. Red from 0 to 255 over
		// 256 rows steps by 1020, so the last row is 255 * 1020 >> 10 = 254.
		final int height = y2 - y1;
		final int startR = (startColor & 0xFF0000) >> 6;
		final int startG = (startColor & 0xFF00) << 2;
		final int startB = (startColor & 0xFF) << 10;
		final int endR = (endColor & 0xFF0000) >> 6;
		final int endG = (endColor & 0xFF00) << 2;
		final int endB = (endColor & 0xFF) << 10;
		final int stepR = (endR - startR) / height;
		final int stepG = (endG - startG) / height;
		final int stepB = (endB - startB) / height;
		int curR = startR;
		int curG = startG;
		int curB = startB;
		for (int y = y1; y < y2; ++y) {
			graphics.setColor(curR >> 10, curG >> 10, curB >> 10);
			graphics.drawLine(x1, y, x2, y);
			curR += stepR;
			curG += stepG;
			curB += stepB;
		}
	}

	public static final int getFontHeight(final Font font) {
		return TextRenderer.getFontHeight(font);
	}

	public static final int measureText(final String text, final int x, final int y, final Font font) {
		return TextRenderer.measureText(font, text, x, y);
	}

	public static final int charWidthDefault(final char c) {
		return charWidth(c, defaultFont);
	}

	public static final int charWidth(final char c, final Font font) {
		return TextRenderer.charWidth(font, c);
	}

	public static final int stringWidth(final String s) {
		return measureString(s, defaultFont);
	}

	public static final int measureString(final String s, final Font font) {
		return TextRenderer.stringWidth(font, s);
	}

	public static final int measureTextById(final int id, final Font font) {
		return measureString(ResourceManager.getText(id), font);
	}

	public static final void setMenuIndices(final int first, final int second) {
		// With swapSoftKeys the two rows trade sides.
		leftMenuIndex = (swapSoftKeys ? second : first);
		rightMenuIndex = (swapSoftKeys ? first : second);
	}

	public static final void drawImageAt(final int imageId, final int x, final int y) {
		drawImageAnchored(imageId, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static final void drawImageAnchored(final int imageId, final int x, final int y, final int anchor) {
		drawSprite(graphics, imageId, x, y, true, anchor);
	}

	private static void drawImageInternal(final int imageId, final int x, final int y, final boolean visible, final int anchor) {
		drawSprite(graphics, imageId, x, y, visible, anchor);
	}

	/**
	 * Type 1 draws the image; type 4 draws an int array through TiledRenderer with the width as
	 * the row stride; every other type draws nothing.
	 */
	public static final void drawSprite(final Graphics targetGraphics, final int id, final int x, final int y, final boolean visible, final int anchor) {
		final int type;
		if ((type = ResourceManager.getResourceType(id)) == 1) {
			targetGraphics.drawImage(ResourceManager.getImage(id), x, y, anchor);
			return;
		}
		if (type == 4) {
			final int width = ResourceManager.getWidth(id);
			TiledRenderer.draw(targetGraphics, ResourceManager.getIntArray(id), x, y, width, ResourceManager.getHeight(id), width, visible, anchor);
			return;
		}
		if (type == 5) {}
	}

	public static final void drawFontString(final Graphics g, final Font font, final int color, final String text, final int x, final int y, final int anchor) {
		TextRenderer.drawString(g, font, color, text, x, y, anchor);
	}

	public static final void drawFrameAt(final int frame, final int x, final int y, final int index) {
		drawSpriteFrame(graphics, frame, x, y, index);
	}

	/**
	 * Row frame of table 148 gives the image, the reference point in columns 2 and 3 and the frame
	 * height in column 4. Frames are stacked vertically, so the image is drawn index * step higher
	 * and clipped to one cell: with step 16 and index 2 it starts 32 above drawY and its rows 32
	 * to 47 show.
	 */
	public static final void drawSpriteFrame(final Graphics g, final int frame, final int x, final int y, final int index) {
		final int image = ResourceManager.getPixel(148, frame, 0);
		final int refX = ResourceManager.getPixel(148, frame, 2);
		final int refY = ResourceManager.getPixel(148, frame, 3);
		final int step = ResourceManager.getPixel(148, frame, 4);
		final int width = ResourceManager.getWidth(image);
		final int drawX = x - refX;
		final int drawY = y - refY;
		// Both branches push one clip entry, clip to the cell and pop it again; the screen
		// Graphics goes through the same stack by way of the helper methods.
		if (g != graphics) {
			saveClip(g);
			if (clipToRect(g, drawX, drawY, width, step)) {
				drawSprite(g, image, drawX, drawY - index * step, true, Graphics.TOP | Graphics.LEFT);
			}
			restoreClip(g);
		} else {
			saveClipState();
			if (clipIntersects(drawX, drawY, width, step)) {
				drawImageAnchored(image, drawX, drawY - index * step, Graphics.TOP | Graphics.LEFT);
			}
			restoreClipState();
		}
	}

	public static final int getSpriteWidth(final int frame) {
		return ResourceManager.getWidth(ResourceManager.getPixel(148, frame, 0));
	}

	public static final int getSpriteHeight(final int frame) {
		return ResourceManager.getPixel(148, frame, 4);
	}

	/**
	 * Column 1 of the frame's row.
	 */
	public static final int getFrameCount(final int frame) {
		return ResourceManager.getPixel(148, frame, 1);
	}

	/**
	 * Both use 10 fraction bits with a long intermediate: fixedMul(1536, 2048) is 3072, that is
	 * 1.5 times 2; fixedDiv with b equal to 0 throws.
	 */
	public static final int fixedMul(final int a, final int b) {
		return (int) ((long) a * b >> 10);
	}

	public static final int fixedDiv(final int a, final int b) {
		return (int) (((long) a << 10) / b);
	}

	/**
	 * Creates the generator on first use, so seeding before any randomRange call makes the
	 * sequence repeatable.
	 */
	public static final void seedRandom(final long seed) {
		if (random == null) {
			random = new Random();
		}
		random.setSeed(seed);
	}

	public static final int randomRange(final int min, final int max) {
		int nextInt;
		if (random == null) {
			random = new Random();
		}
		if (max == min) {
			return min;
		}
		// The result runs from min to max - 1; with min 2 and max 5, a draw of -7 gives 2 + 7 % 3
		// = 3.
		return min + ((nextInt = random.nextInt()) < 0 ? (-nextInt) : nextInt) % (max - min);
	}

	/**
	 * Squares in long so large inputs do not overflow before the shift; in 10-bit fixed point, x =
	 * y = 1024 (1.0) gives 2048 (2.0).
	 */
	public static final int lengthSquared(final int x, final int y) {
		final long x2 = x;
		final long y2 = y;
		return (int) (x2 * x2 + y2 * y2 >> 10);
	}

	// Approximates sqrt(a * a + b * b) using shifts only
	public static final int approximateDistance(int a, int b) {
		if (a < 0) {
			a = -a;
		}
		if (b < 0) {
			b = -b;
		}
		int small;
		int big;
		if (a < b) {
			small = a;
			big = b;
		} else {
			small = b;
			big = a;
		}
		// The shifts give 246/256 of the larger value plus 102/256 of the smaller: for 3 and 4,
		// 984 + 306 = 1290, and >> 8 gives 5.
		return (big << 8) + (big << 3) - (big << 4) - (big << 1) + (small << 7) - (small << 5) + (small << 3) - (small << 1) >> 8;
	}

	public static final int clamp(final int value, final int lo, final int hi) {
		if (value < lo) {
			return lo;
		}
		if (value > hi) {
			return hi;
		}
		return value;
	}

	/**
	 * Seconds within the current minute: 125000 ms gives 5.
	 */
	public static final int getSeconds(final int ms) {
		return ms % 60000 / 1000;
	}

	public static final Canvas getCanvas() {
		return canvas;
	}

	public static final int getOrientation() {
		return landscape;
	}

	public static final int getFrameCount() {
		return frameCount;
	}

	public static final int getScreenWidth() {
		return screenWidth;
	}

	public static final int getScreenHeight() {
		return screenHeight;
	}

	public static final void saveClipState() {
		saveClip(graphics);
	}

	public static final void saveClip(final Graphics g) {
		// Pushes the current clip as left, top, right and bottom edges; the stack holds 8 entries,
		// so deeper nesting throws.
		final int[] clip = clipStack[++clipDepth];
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		clip[0] = clipX;
		clip[2] = clipX + g.getClipWidth();
		clip[1] = clipY;
		clip[3] = clipY + g.getClipHeight();
	}

	private static boolean clipIntersects(final int x, final int y, final int width, final int height) {
		return clipToRect(graphics, x, y, width, height);
	}

	/**
	 * Intersects the top saved clip with the rectangle and applies it; an empty intersection
	 * leaves the clip unchanged and returns false so the caller can skip drawing. restoreClip must
	 * still follow to pop the entry.
	 */
	public static final boolean clipToRect(final Graphics g, final int x, final int y, final int width, final int height) {
		final int[] clip = clipStack[clipDepth];
		int left = clip[0];
		int top = clip[1];
		int right = clip[2];
		int bottom = clip[3];
		final int x2 = x + width;
		final int y2 = y + height;
		if (left < x) {
			left = x;
		}
		if (top < y) {
			top = y;
		}
		if (right > x2) {
			right = x2;
		}
		if (bottom > y2) {
			bottom = y2;
		}
		if (right > left && bottom > top) {
			g.setClip(left, top, right - left, bottom - top);
			return true;
		}
		return false;
	}

	public static final void restoreClipState() {
		restoreClip(graphics);
	}

	public static final void restoreClip(final Graphics g) {
		// Pops the entry and sets it back as the clip.
		restoreClipFrom(g, clipStack[clipDepth--]);
	}

	private static void restoreClipFrom(final Graphics g, final int[] clip) {
		final int left = clip[0];
		final int top = clip[1];
		g.setClip(left, top, clip[2] - left, clip[3] - top);
	}

	public static final void updateFlags(final int mask) {
		// Bit 2 set clears every pending flag; otherwise the mask bits are cleared except bit 0,
		// so pendingFlags 0x3 with mask 0x3 gives 0x1.
		pendingFlags = ((pendingFlags & 0x4) != 0x0) ? 0 : (pendingFlags & ~(mask & 0xFFFFFFFE));
	}

	static {
		largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lastKeyFrame = 0;
		// Rows of -1 draw no soft keys until setMenuIndices is called.
		leftMenuIndex = -1;
		rightMenuIndex = -1;
		menuFont = defaultFont;
		swapSoftKeys = false;
		clipStack = new int[8][4];
		clipDepth = -1;
		fpsCountdown = 16;
		cheatSequence = new int[] { 65536, 128, 32, 32 };
		( new StringBuffer() ).append( " " ).append( String.valueOf( '(' ) ).append( String.valueOf( ' ' ) ).append( String.valueOf( ')' ) ).toString();
		( new StringBuffer() ).append( " " ).append( String.valueOf( '(' ) ).append( String.valueOf( ' ' ) ).append( String.valueOf( ')' ) ).toString();
		// -1 marks slots with nothing saved.
		savedKeys = new int[] { -1, -1 };
		savedModes = new int[] { -1, -1 };
		savedLeft = new int[] { -1, -1 };
		savedRight = new int[] { -1, -1 };
	}

}
