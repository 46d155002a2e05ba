/*
 * Runs one of four mini-game modes and the screens around them. The active mode is chosen by key
 * events 9 to 12, and it decides which scene class is loaded, started, updated and painted, and
 * which sound keys may play. Most state is static and shared by every instance. Callers pair setup
 * and use: setMode or handleKey before leave or clearState, preloadData before the level menu is
 * painted or scrolled, setColumns before layoutColumns, buildBanner before drawBanner,
 * createCounter before setCounter and refreshCounter, and showMessage before drawMessage or
 * updateMessage. Smoothly moving positions are fixed-point ints with 10 fractional bits, so 1024
 * equals one pixel.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances carry only frameCount and the dirty and drawn flags; everything else, including the
 * mode, the sound lock and every cache, is static, so two instances would share and overwrite each
 * other's screen state.
 */
public final class GameView {

  // ---------- State ----------
  private static int mode;
  /**
   * Incremented once per tick, after the mode's update, so BranchJumpGame.update sees 0 on the
   * first tick after clearState resets it.
   */
  public int frameCount;

  /**
   * Returns the raw mode, which is 0 until setMode runs; values 1 to 4 select the four scenes.
   */
  public static int getMode() {
    return mode;
  }

  // Level Selector Variables
  private static int offsetX = 0;
  /**
   * Together with offsetX above, this holds the avatar position of the level menu in fixed-point;
   * it is recomputed whenever the selected icon changes and only read after a shift by 10.
   */
  private static int offsetY = 0;
  private static int selectedIndex = 0;
  private static int lastSelected = -1;
  /**
   * Length of the level-menu slide in paints; each paintLevelMenu call advances one step, so a
   * change of selection takes four paints to settle.
   */
  private static int animSteps = 4;
  /**
   * Starting at animSteps marks the slide as finished, so selectLevel accepts input and
   * isAnimationDone reports true before the first paint.
   */
  private static int animStep = animSteps;
  private static int halfSteps = animSteps / 2;
  /**
   * With four steps this is 400 / 4 / 2 = 50, the weight used to speed up and then slow down the
   * slide in paintLevelMenu.
   */
  private static int stepSpeed = 400 / animSteps / 2;
  private static int startX = 0;
  private static int startY = 0;
  private static int startPixelX = 0;
  private static int startPixelY = 0;
  private static int endPixelY = 0;
  private static int curPixelX = 0;
  private static int curPixelY = 0;
  private static String label = "";
  private static int labelWidth = 0;
  private static int titleWidth = 0;
  /**
   * Scroll record handed to HighScoreTable.scrollTitle. Slot 0 is the on/off flag, slots 2 and 3
   * are fixed-point extents, slot 1 starts equal to slot 3, and slots 4 and 5 are set to 20 and 1
   * by updateScroll. preloadData allocates it, so updateScroll or paintLevelMenu before that
   * throws NullPointerException.
   */
  private static int[] scrollState;

  // ---------- Column Variables ----------
  private static int[] columnPositions;
  /**
   * Extra lift subtracted from every column top in drawColumns; it is set by setColumns.
   */
  private static int columnOffset;

  /**
   * When dirty and drawn are both true, update clears dirty and resets the menu indices.
   * paintScreen sets drawn and clearState clears it, so that reset waits for the first painted
   * frame after a restart. playHint does nothing while dirty is true.
   */
  private boolean dirty;
  private boolean drawn;

  // ---------- Key Codes ----------
  private static final int[][] bitCodes = {
    { 1, 16 },
    { 2, 17 },
    { 4, 18 },
    { 8, 19 },
    { 16, 20 },
    { 32, 21 },
    { 64, 22 },
    { 128, 23 },
    { 256, 24 },
    { 512, 25 },
    { 1024, 26 },
    { 2048, 27 },
    { 4096, 28 },
    { 8192, 29 },
    { 16384, 30 },
  };

  /**
   * Wall-clock time in milliseconds when playSound took the lock; together with lockDuration it
   * decides when checkLockTimeout lets the lock go.
   */
  private static long lockTime;
  private static int lockDuration;
  /**
   * -1 means no sound key holds the lock; any other value is the event code that played last.
   */
  private static int lockedKey = -1;

  /**
   * Pairs each sound key code with the lock length in milliseconds that getKeyDuration looks up;
   * the codes are the same as the second column of bitCodes.
   */
  private static final int[][] keyDurations = {
    { 16, 219 },
    { 17, 645 },
    { 18, 3000 },
    { 19, 607 },
    { 20, 1501 },
    { 21, 6000 },
    { 22, 42 },
    { 23, 5000 },
    { 24, 536 },
    { 25, 497 },
    { 26, 2019 },
    { 27, 714 },
    { 28, 435 },
    { 29, 372 },
    { 30, 619 },
  };

  // ---------- Caches ----------
  private static Image[] images = new Image[8];
  /**
   * Slots 0 to 7 index images, imageDirty and imageState in parallel; a slot's image exists only
   * between createCounter and releaseCounter.
   */
  private static boolean[] imageDirty = new boolean[8];
  private static int[] imageState = new int[8];

  /**
   * Frame image of the drop-in message box, built by showMessage; it must exist before drawMessage
   * runs.
   */
  private static Image menuBackground;
  /**
   * Top of the message box in fixed-point; drawMessage shifts it right by 10 to get pixels.
   */
  private static int scrollY;
  /**
   * Fixed-point amount added to scrollY on each updateMessage call; negative values mean the box
   * is rising after a bounce.
   */
  private static int scrollSpeed;
  /**
   * True while updateMessage is still moving the box.
   */
  private static boolean menuActive;
  /**
   * Pixel y that centres the box vertically; the box bounces when it reaches it.
   */
  private static int menuTargetY;
  /**
   * Wrapped lines of the current message, drawn one per font line.
   */
  private static String[] menuItems;
  /**
   * Cached frame that paintSelection draws for every item other than 1; ensureFrame builds it.
   */
  private static Image panel;
  private static Image banner;
  /**
   * Height of the solid band drawn above the banner image; bannerGap is the height of the band
   * below it.
   */
  private static int bannerTop;
  private static int bannerGap;

  public final boolean canPause() {
    return true;
  }

  public final boolean isFinished() {
    return false;
  }

  /**
   * Ignored while the slide animation runs. All four consume calls always execute, so every
   * pending direction is taken; when several are pending, the last true test wins: down over up
   * over left over right.
   */
  public static void selectLevel() {
    if (animStep != animSteps) {
      return;
    }

    int levelId = -1;

    if (GameRandom.consumeRight()) {
      levelId = 0;
    }
    if (GameRandom.consumeLeft()) {
      levelId = 1;
    }
    if (GameRandom.consumeUp()) {
      levelId = 2;
    }
    if (GameRandom.consumeDown()) {
      levelId = 3;
    }

    if (levelId != -1) {
      // The direction (0 to 3) and the current index pick the level value from table 43.
      int levelValue = ResourceManager.getPixel(43, HighScoreTable.getCurrentIndex(), levelId);

      // Search for the level in levels
      int levelIndex = findLevelIndex(levelValue);

      // Check if the level index is valid and update the item index accordingly
      if (levelIndex != -1) {
        // Select the found item on the current page
        int page = Game.getScreen();
        HighScoreTable.setItemIndex(page, levelIndex);

        // Get the item text at the selected index
        byte[][] tab = HighScoreTable.getLevelTable(page);
        String selectedItemText = ResourceManager.getText(HighScoreTable.getTextId(tab[levelIndex]));

        // Calculate the width available for the item text
        int availableWidth =
            GameRandom.getScreenWidth()
                - ResourceManager.getWidth(12)
                - ResourceManager.getWidth(55)
                - (ResourceManager.getWidth(12) + ResourceManager.getWidth(53));

        // Measure the width of the item text using the bold font
        int itemTextWidth = GameRandom.measureString(selectedItemText, GameRandom.boldFont);

        // Update the scrolling text
        updateScroll(itemTextWidth, availableWidth);
      }
    }
  }

  /**
   * Maps a level value to the code stored in column 1 of a row in page 1's table: 0 to 12, 1 to
   * 11, 2 to 10 and 3 to 9. It returns the first matching row, or -1 when no row matches or the
   * value is outside 0 to 3. For example, value 2 over rows whose column 1 holds 9, 10, 10 gives
   * 1.
   */
  private static final int findLevelIndex(int levelValue) {
    int foundIndex = -1;
    byte[][] tab = HighScoreTable.getLevelTable(1);
    for (int j = 0; j < tab.length; ++j) {
      if (levelValue == 3 && 9 == tab[j][1]) {
        foundIndex = j;
        break;
      }
      if (levelValue == 1 && 11 == tab[j][1]) {
        foundIndex = j;
        break;
      }
      if (levelValue == 2 && 10 == tab[j][1]) {
        foundIndex = j;
        break;
      }
      if (levelValue == 0 && 12 == tab[j][1]) {
        foundIndex = j;
        break;
      }
    }
    return foundIndex;
  }

  /**
   * Preloads both table 42 images of each of the four icons, column 1 and column 0; paintLevelMenu
   * draws these for unselected and selected icons. scrollState is allocated only on the first
   * call, so a repeat call keeps any scroll in progress.
   */
  public static void preloadData() {
    for (int i = 0; i < 4; i++) {
      ResourceManager.preloadResource(ResourceManager.getPixel(42, i, 1));
      ResourceManager.preloadResource(ResourceManager.getPixel(42, i, 0));
    }
    if (scrollState == null) {
      scrollState = new int[6];
    }
  }

  /**
   * Releases images 39 and 40, which paintLevelMenu draws, and both table 42 images of the four
   * icons, skipping entries of -1; it then asks the VM to collect.
   */
  public static final void unloadResources() {
    ResourceManager.releaseResource(39);
    ResourceManager.releaseResource(40);

    // Release the resources associated with each index
    for (int i = 0; i < 4; ++i) {
      for (int k = 0; k < 2; ++k) {
        int preloadIndex = ResourceManager.getPixel(42, i, k);
        if (preloadIndex != -1) {
          ResourceManager.releaseResource(preloadIndex);
        }
      }
    }
    System.gc(); // Trigger garbage collection
  }

  public static boolean isAnimationDone() {
    if (animStep == animSteps) {
      return true;
    } else {
      return false;
    }
  }

  // ---------- GameView callbacks ----------
  public final void leave(boolean instant) {
    // When instant is true, the whole switch runs between holdMessage(59) and releaseHold;
    // clearState gets false, so it takes no second hold.
    if (instant) {
      HighScoreTable.holdMessage(59);
    }
    HighScoreTable.flushEvents();
    // The scene is loaded here before clearState starts it through persistState. Both act on the
    // mode set earlier by setMode, and both do nothing while mode is outside 1 to 4.
    enterMode();

    clearState(false);

    if (instant) {
      HighScoreTable.releaseHold();
    }
  }

  /**
   * Resets frameCount and restarts the current mode's scene with the hard-mode flag. It also
   * clears drawn, so update leaves dirty alone until paintScreen has run again.
   */
  public final void clearState(boolean instant) {
    if (instant) {
      HighScoreTable.holdMessage(59);
    }

    // reset runtime state
    frameCount = 0;

    // start the game of the active mode
    persistState();

    drawn = false;

    if (instant) {
      HighScoreTable.releaseHold();
    }
  }

  /**
   * Resets the menu indices only when enabled is true and dirty is false; with enabled false it
   * does nothing.
   */
  public final void playHint(boolean enabled) {
    if (enabled) {
      if (dirty) {
        return;
      }
      GameRandom.setMenuIndices(8, -1);
      return;
    }
  }

  /**
   * Clears dirty only after a frame has been painted since the last clearState, then runs the mode
   * update.
   */
  public final void update() {
    if (dirty && drawn) {
      dirty = false;
      GameRandom.setMenuIndices(8, -1);
    }

    tick();
  }

  /**
   * The mode update reads frameCount before it is incremented.
   */
  private void tick() {
    // Step active mode, then increment frameCount

    updateMode();
    frameCount++;
  }

  public final void onShow() {
    preloadData();
  }

  // Frees every sound of the bank
  public final void releaseSounds(KeyState keyState) {
    // A null keyState is skipped; otherwise each of the fifteen codes from 16 to 30 is released.
    if (keyState != null) {
      for (int i = 0; i < bitCodes.length; i++) {
        keyState.release(bitCodes[i][1]);
      }
    }
  }

  // Lock/unlock helpers
  public static final void playSound(int keyCode, boolean force) {
    // Plays only when no key holds the lock or force is set, and only for a code the current mode
    // allows. The lock then blocks other unforced calls until resetSound or checkLockTimeout
    // clears it. A code missing from both tables maps to mask 0, which passes isKeyAllowed, and
    // gets duration 0, so its lock lasts about 100 ms.
    if (lockedKey == -1 || force) {
      // Only keys allowed in the current mode
      if (isKeyAllowed(keyCode)) {
        lockedKey = keyCode;
        HighScoreTable.playSound(lockedKey);

        // Set the timer for the locked key
        lockTime = System.currentTimeMillis();
        lockDuration = getKeyDuration(lockedKey);
      }
    }
  }

  /**
   * Drops the lock at once, so the next playSound plays without force.
   */
  public static final void resetSound() {
    lockedKey = -1;
    lockDuration = 0;
    lockTime = 0;
  }

  /**
   * Called on every tick from updateMode. The lock survives its duration plus 100 ms; code 22 has
   * 42 ms, so its lock clears on the first tick more than 142 ms after it played.
   */
  private static void checkLockTimeout() {
    long currentTime = System.currentTimeMillis();
    if (lockedKey != -1 && currentTime > lockTime + lockDuration + 100) {
      // If the locked key is not released within the allowed duration, automatically unlock it
      lockedKey = -1;
    }
  }

  /**
   * Linear search of keyDurations; unknown codes give 0.
   */
  private static final int getKeyDuration(int key) {
    for (int i = 0; i < keyDurations.length; i++) {
      if (keyDurations[i][0] == key) {
        return keyDurations[i][1];
      }
    }
    // Key not found in the key durations table, return 0 as a default value
    return 0;
  }

  /**
   * True only for codes 18, 21, 23 and 26.
   */
  public static boolean isSpecialKey(int nEventCode) {
    boolean special;
    if (nEventCode == 18
        || nEventCode == 21
        || nEventCode == 23
        || nEventCode == 26) {
      special = true;
    } else {
      special = false;
    }
    return special;
  }

  /**
   * Finds the bit paired with the code in bitCodes and requires that bit in the mode's mask. In
   * mode 1 the mask 12295 holds bits 1, 2, 4, 4096 and 8192, so codes 16, 17, 18, 28 and 29 pass
   * and 19 does not. Outside modes 1 to 4 the mask is -1, and every code passes.
   */
  private static boolean isKeyAllowed(int key) {
    int allowedKeys = currentKeyMask();

    int bitmask = 0;
    int bitCodesLength = bitCodes.length;
    for (int i = 0; i < bitCodesLength; ++i) {
      if (key == bitCodes[i][1]) {
        bitmask = bitCodes[i][0];
        break;
      }
    }
    return (allowedKeys & bitmask) == bitmask;
  }

  // Readies the sounds of the current mode
  public final void loadSounds(KeyState keyState) {
    // Does nothing while flag 1 is 0. Otherwise it releases all fifteen codes first, then sets,
    // with false, each code whose bit is in the mode's mask; outside modes 1 to 4 all codes stay
    // released.
    if (HighScoreTable.getFlag(1) == 0) {
      return;
    }

    // Free the sounds first
    releaseSounds(keyState);

    int allowedKeys = currentKeyMask();

    if (allowedKeys == -1) {
      return;
    }

    // Apply the bits for each key that's available in the current action
    for (int i = 0; i < bitCodes.length; ++i) {
      if ((allowedKeys & bitCodes[i][0]) == bitCodes[i][0]) {
        // The setKey method sets the KeyState with the specified key code and boolean value
        keyState.setKey(bitCodes[i][1], false);
      }
    }
  }

  /**
   * Masks over the first column of bitCodes. Mode 2 allows codes 19, 20, 21, 28 and 30; mode 3
   * allows 22, 23, 27, 28 and 29; mode 4 allows 24, 25 and 26. Any other mode returns -1, which
   * isKeyAllowed treats as all bits and loadSounds as none.
   */
  private static final int currentKeyMask() {
    int allowedKeys;
    switch (mode) {
      case 1:
        allowedKeys = 12295;
        break;
      case 2:
        allowedKeys = 20536;
        break;
      case 3:
        allowedKeys = 14528;
        break;
      case 4:
        allowedKeys = 1792;
        break;
      default:
        allowedKeys = -1;
        break;
    }

    return allowedKeys;
  }

  // Reset the mode flags
  public final void resetHelp() {
    // Clears flags 8 to 11, the flags tryEnableMode sets for modes 1 to 4, so each mode can be
    // enabled once more.
    HighScoreTable.setFlag(8, 0);
    HighScoreTable.setFlag(9, 0);
    HighScoreTable.setFlag(10, 0);
    HighScoreTable.setFlag(11, 0);
  }

  // Key event
  public final boolean handleKey(int nEvtCode) {
    // Enable flag
    if (HighScoreTable.getFlag(7) == 0) {
      // Flag 7 is raised on the first key event handled and is never cleared here.
      HighScoreTable.setFlag(7, 1);
    }

    // Codes 9, 10, 11 and 12 select modes 1, 3, 2 and 4, and code 17 resets and re-enables the
    // mode; true means the code was handled here.
    switch (nEvtCode) {
      case 9:
        setMode(1);
        return true;
      case 10:
        setMode(3);
        return true;
      case 11:
        setMode(2);
        return true;
      case 12:
        setMode(4);
        return true;
      case 17:
        {
          // Queue event and reset state
          HighScoreTable.holdMessage(81);
          HighScoreTable.resetState();
          HighScoreTable.commitState();

          // Enable current mode or request panel 8
          if (!tryEnableMode()) {
            // Reached when the mode's flag was already set, as after a second reset without
            // resetHelp in between.
            HighScoreTable.requestPanel(8);
          }
          return true;
        }
      default:
        return false;
    }
  }

  /**
   * For mode m it tests flag 7 + m. If that flag is 0, it clears flag 8 + m, sets flag 7 + m and
   * returns true; otherwise it returns false. For mode 2 it tests flag 9, then clears 10 and sets
   * 9, so a second call returns false. Outside modes 1 to 4 both indexes stay 0, and flag 0 is
   * tested.
   */
  private static boolean tryEnableMode() {
    // Enable the delayed current mode if has one.
    int modeA = 0;
    int modeB = 0;
    switch (mode) {
      case 1:
        modeA = 8;
        modeB = 9;
        break;
      case 2:
        modeA = 9;
        modeB = 10;
        break;
      case 3:
        modeA = 10;
        modeB = 11;
        break;
      case 4:
        modeA = 11;
        modeB = 12;
        break;
      default:
        break;
    }
    if (HighScoreTable.getFlag(modeA) == 0) {
      HighScoreTable.setFlag(modeB, false);
      HighScoreTable.setFlag(modeA, 1);
      return true;
    }

    return false;
  }

  /**
   * The mode changes before either branch runs. With a task pending, flag 24 is raised and the
   * mode is not enabled; otherwise an already enabled mode requests panel 8.
   */
  private void setMode(int nMode) {
    mode = nMode;

    if (HighScoreTable.hasPending()) {
      // active pending task
      HighScoreTable.setFlag(24, true);
    } else if (!tryEnableMode()) {
      HighScoreTable.requestPanel(8);
    }
  }

  public final long getDelay() {
    return 42l;
  }

  public final int getScreenX() {
    return 0;
  }

  public final int getInitialOffset() {
    return 0;
  }

  public final int getItemHeight() {
    return 28;
  }

  /**
   * Builds a nine-part frame from sprite 0: frames 0, 1 and 2 run along the top; 3, 4 and 5 form
   * the left edge, fill and right edge of each middle row; 6, 7 and 8 run along the bottom. Height
   * is first rounded down to whole sprite rows, and the image is made at that size; for sprite
   * height 10, height 57 gives 50. A height below one sprite row becomes 0, which
   * Image.createImage rejects with IllegalArgumentException.
   */
  private static Image createFrame(int width, int height) {
    // Image 57 is preloaded before the size of sprite 0 is read.
    ResourceManager.preloadResource(57);
    int itemWidth = GameRandom.getSpriteWidth(0);
    int itemHeight = GameRandom.getSpriteHeight(0);

    int numberOfLines = height / itemHeight;
    height = numberOfLines * itemHeight;

    Image image = Image.createImage(width, height);
    Graphics g = image.getGraphics();

    // fix bg if smaller than the sprite
    width = width < itemWidth * 3 ? itemWidth * 3 : width;
    height = height < itemHeight * 3 ? itemHeight * 3 : height;

    // Columns round up so the fill reaches the right edge, and the right column is drawn at width
    // - itemWidth, overlapping the one before. For width 95 and sprite width 10, nCntX is 10, the
    // fill ends at 90 and the right tiles start at 85.
    int nCntX = width % itemWidth != 0 ? width / itemWidth + 1 : width / itemWidth;

    int nCntY = height / itemHeight;

    GameRandom.drawSpriteFrame(g, 0, 0, 0, 0);
    for (int x = 1; x < nCntX - 1; x++) {
      GameRandom.drawSpriteFrame(g, 0, itemWidth * x, 0, 1);
    }
    GameRandom.drawSpriteFrame(g, 0, width - itemWidth, 0, 2);

    for (int y = 1; y < nCntY - 1; y++) {
      GameRandom.drawSpriteFrame(g, 0, 0, itemHeight * y, 3);

      for (int x = 1; x < nCntX - 1; x++) {
        GameRandom.drawSpriteFrame(g, 0, itemWidth * x, itemHeight * y, 4);
      }
      GameRandom.drawSpriteFrame(g, 0, width - itemWidth, itemHeight * y, 5);
    }
    GameRandom.drawSpriteFrame(g, 0, 0, height - itemHeight, 6);
    for (int x = 1; x < nCntX - 1; x++) {
      GameRandom.drawSpriteFrame(g, 0, itemWidth * x, height - itemHeight, 7);
    }
    GameRandom.drawSpriteFrame(g, 0, width - itemWidth, height - itemHeight, 8);
    return image;
  }

  /**
   * Ensure the cached frame matches the requested size.
   *
   * @param backWidth target width
   * @param backHeight target height
   */
  public static void ensureFrame(int backWidth, int backHeight) {
    // Rebuilds only when no frame is cached or the cached image's size differs from the request.
    if (panel == null || panel.getWidth() != backWidth || panel.getHeight() != backHeight) {
      panel = createFrame(backWidth, backHeight);
    }
  }

  /** Drop the cached frame and allow GC to reclaim it. */
  public static void clearFrame() {
    panel = null;
    System.gc();
  }

  public static int getFrameHeight() {
    return panel != null ? panel.getHeight() : 0;
  }

  /**
   * Acts only while flag 2 is set. It fills a black box as wide as the text plus 2 and one font
   * line tall, then writes the text in white at x 1.
   */
  private static final void drawDebugLabel(Graphics g) {
    if (GameRandom.hasFlag(2)) {
      g.setFont(GameRandom.defaultFont);
      g.setColor(0);
      g.fillRect(0, 0, GameRandom.stringWidth("Game-Designer") + 2, GameRandom.defaultFont.getHeight());
      g.setColor(-1);
      g.drawString("Game-Designer", 1, 0, 0);
    }
  }

  public final void paintLayer(Graphics g, int layerId) {
    // Layer 1 paints nothing at all.
    if (layerId == 1) {
      return;
    }

    // The gradient is used for layer -1, for layer 26, or before Game is initialized. Otherwise, a
    // loaded level with layer 2, or with screen 3, screen 4 or this layer set to OVERLAY, gets the
    // mode picture with scanlines. Any other case draws image 8 at the origin.
    boolean drawBackground = false;
    boolean drawTable = false;

    // Background drawing condition
    if (layerId != -1 && Game.isInitialized() && layerId != 26 && layerId != -1) {
      if (Game.isLevelLoaded()
          && (layerId == 2
              || Game.getScreenType(3) == Game.OVERLAY
              || Game.getScreenType(4) == Game.OVERLAY
              || Game.getScreenType(layerId) == Game.OVERLAY)) {
        drawTable = true;
      } else {
        GameRandom.drawImageAt(8, 0, 0);
      }
    } else {
      drawBackground = true;
    }

    // --- Background gradient ---
    if (drawBackground) {
      GameRandom.fillGradientRect(
          g,
          0,
          0,
          GameRandom.getScreenWidth(),
          GameRandom.getScreenHeight(),
          -2910905,
          -9055); // 0xFFD39547 -> 0xFFFFDCA1
    }

    // --- High-score table overlay ---
    if (drawTable) {
      paintScreen(g);
      paintScanlines(g); // retro scanline effect
    }
  }

  /**
   * Black bars 3 pixels tall every 4 pixels leave one row in four visible. For height 10, bars
   * start at 0, 4 and 8, and the last one runs past the screen edge.
   */
  private static void paintScanlines(Graphics g) {
    g.setColor(0); // Black

    // Draw horizontal lines to create the scanline effect
    int screenWidth = GameRandom.getScreenWidth();
    int screenHeight = GameRandom.getScreenHeight();

    // Create a 3 pixel line every 4 pixels
    for (int y = 0; y < screenHeight; y += 4) {
      g.fillRect(0, y, screenWidth, 3);
    }
  }

  // Paint Panel
  public final void paintScreen(Graphics g) {
    // The current mode is drawn first, so later parts sit on top. While no level is loaded, image
    // 13 goes in the bottom-left corner, one pixel in. Setting drawn then lets update clear dirty.
    drawMode(g);

    if (!Game.isLevelLoaded()) {
      GameRandom.drawImageAt(13, 1, GameRandom.getScreenHeight() - ResourceManager.getHeight(13) - 1);
    }
    drawn = true;
    drawDebugLabel(g);
  }

  /**
   * Item 1 paints the level menu and returns 3. Any other item draws the cached panel centred at y
   * and returns 0 for PAGE screens and 2 otherwise; ensureFrame must have built panel first.
   */
  public final int paintSelection(Graphics g, int itemIndex, int y) {
    int adj; // result
    if (itemIndex == 1) {
      paintLevelMenu(g, itemIndex);
      adj = 3;
    } else {
      // Display the score item on the screen
      g.drawImage(panel, GameRandom.getScreenWidth() - panel.getWidth() >> 1, y, 0);
      if (Game.getScreenType(itemIndex) != Game.PAGE) {
        adj = 2;
      } else {
        adj = 0;
      }
    }
    return adj;
  }

  /**
   * Paints the level selector: background, four icons, an avatar bobbing over the selected one,
   * and a track holding the selected name. A change of selection since the last paint restarts a
   * four-step slide. In it, the new name rises from the bottom of the screen to the track, while
   * the old name, kept in label, moves the same distance up and out of the clipped track area.
   */
  private static void paintLevelMenu(Graphics g, int i) {
    byte[][] tab = HighScoreTable.getLevelTable(i);
    // A page without a level table paints nothing.
    if (tab == null) {
      return;
    }

    GameRandom.drawImageAt(39, 0, 0);

    // Cache the height for the repeated font height lookup
    int fontHeight = GameRandom.getFontHeight(GameRandom.boldFont);

    int currentIndex = HighScoreTable.getCurrentIndex();
    String txt = ResourceManager.getText(HighScoreTable.getTextId(tab[currentIndex]));

    titleWidth = GameRandom.measureString(txt, GameRandom.boldFont);
    int sliderHeight = ResourceManager.getImage(53).getHeight();
    int leftCapWidth = ResourceManager.getImage(53).getWidth();
    int rightCapWidth = ResourceManager.getImage(55).getWidth();
    int trackX = ResourceManager.getImage(12).getWidth();
    int trackRight = GameRandom.getScreenWidth() - ResourceManager.getImage(12).getWidth() - rightCapWidth;
    int sliderY = GameRandom.getScreenHeight();
    sliderY -= sliderHeight;

    // Avatar Slider
    selectedIndex = currentIndex;
    // lastSelected starts at -1, so the first paint always starts a slide. startPixelX, the new
    // name's start y, is the screen height. endPixelY and startPixelY are both the y that centres
    // the font in the track. startX and startY are the same per-step move: the gap split over
    // animSteps.
    if (selectedIndex != lastSelected) {
      startPixelX = GameRandom.getScreenHeight() << 10;
      endPixelY = ((sliderHeight - fontHeight) >> 1) + sliderY << 10;
      startX = GameRandom.fixedDiv(endPixelY - startPixelX, animSteps) >> 10;
      startPixelY = ((sliderHeight - fontHeight) >> 1) + sliderY << 10;
      startY = GameRandom.fixedDiv(endPixelY - startPixelX, animSteps) >> 10;
      lastSelected = selectedIndex;
      animStep = 0;
      curPixelX = startPixelX;
      curPixelY = startPixelY;
      offsetX = (ResourceManager.getPixel(41, selectedIndex, 0) << 10) - getCenterX();
      offsetY = (ResourceManager.getPixel(41, selectedIndex, 1) - 11 << 10) - getCenterY(selectedIndex);
    }

    // Steps 0 and 2 move by the base step, step 1 adds a stepSpeed share of it and step 3 takes
    // one away, so the names speed up and then slow down.
    if (animStep < animSteps) {
      int diffX = 0;
      int diffY = 0;
      if (animStep < halfSteps) {
        diffX = startX + (GameRandom.fixedDiv(stepSpeed * animStep * startX, 100) >> 10);
        diffY = startY + (GameRandom.fixedDiv(stepSpeed * animStep * startY, 100) >> 10);
      } else {
        diffX = startX - (GameRandom.fixedDiv(stepSpeed * ((animSteps >> 1) - (animSteps - animStep)) * startX, 100) >> 10);
        diffY = startY - (GameRandom.fixedDiv(stepSpeed * ((animSteps >> 1) - (animSteps - animStep)) * startY, 100) >> 10);
      }
      curPixelX += diffX;
      curPixelY += diffY;
      ++animStep;
    }

    // Until the slide ends, label keeps the previous name, which is drawn at curPixelY as it
    // leaves.
    if (animStep == animSteps) {
      label = txt;
      labelWidth = titleWidth;
    }

    for (int icon = 0; icon < 4; icon++) {
      // The selected icon uses its column 0 image and the rest use column 1; preloadData loads
      // both.
      int column = icon == selectedIndex ? 0 : 1;
      int x = ResourceManager.getPixel(41, icon, 0);
      // The same 11-pixel lift is applied to offsetY, so the avatar is placed relative to the icon
      // positions actually drawn.
      int y = ResourceManager.getPixel(41, icon, 1) - 11;
      GameRandom.drawImageAnchored(ResourceManager.getPixel(42, icon, column), x, y, 0);
    }

    int selectedImage = ResourceManager.getPixel(42, selectedIndex, 0);
    int imgAvatarOffsetX = offsetX >> 10;
    int nImgWidth = ResourceManager.getWidth(selectedImage) >> 1;
    int imgAvatarOffsetY = offsetY >> 10;
    int nImgHeight = ResourceManager.getHeight(selectedImage) >> 1;
    // The count times 64 is an angle where 1024 is one turn, so the avatar bobs once every 16
    // counts of GameRandom.getFrameCount. sinScaled scales the wave by 5, and the result lifts the
    // avatar.
    int nmoveY = GameRandom.getFrameCount();
    nmoveY <<= 6;
    int nMoveUpDown = sinScaled(nmoveY, 5);
    GameRandom.drawImageAt(
        40, imgAvatarOffsetX + nImgWidth, imgAvatarOffsetY + nImgHeight - (5 + nMoveUpDown));
    drawTrack(g, trackX, sliderY, GameRandom.getScreenWidth() - ResourceManager.getImage(12).getWidth() - ResourceManager.getImage(12).getWidth());

    // Ensure Text Displayed in the middle of the screen
    int scrollX = GameRandom.getScreenWidth() - titleWidth >> 1;
    int labelWidth1 = GameRandom.getScreenWidth() - labelWidth >> 1;

    GameRandom.saveClipState();
    // Clips to the inside of the track: past its left cap, 3 pixels below its top and 4 pixels
    // shorter, so names outside it stay hidden during the slide and while scrolling.
    g.clipRect(trackX + leftCapWidth, sliderY + 3, trackRight - trackX - leftCapWidth, sliderHeight - 4);
    // While scrolling is on, the name's x comes from HighScoreTable.scrollTitle instead of
    // centring.
    if (scrollState[0] != 0) {
      scrollX = GameRandom.getScreenWidth() - HighScoreTable.scrollTitle(scrollState);
    }

    // The new name is drawn at the pixel y of curPixelX; the old label is drawn only while the
    // slide runs.
    HighScoreTable.drawText(g, GameRandom.boldFont, -16443260, txt, scrollX, curPixelX >> 10, 20);
    if (animStep < animSteps) {
      HighScoreTable.drawText(g, GameRandom.boldFont, -16443260, label, labelWidth1, curPixelY >> 10, 20);
    }

    GameRandom.restoreClipState();
  }

  /**
   * Turns scrolling off, then back on only for a name wider than the space. The shift applies
   * after the additions, so slot 2 is (textWidth + margin + width of W) << 10. For a 200-pixel
   * name in 150 pixels of space, it holds the name, the margin and one W, all in fixed-point.
   */
  private static void updateScroll(int textWidth, int availableWidth) {
    scrollState[0] = 0;
    // Text wider than the available space scrolls
    if (textWidth > availableWidth) {
      scrollState[0] = 1;
      int width = GameRandom.charWidthDefault('W');
      scrollState[2] = textWidth + HighScoreTable.getMarginWidth() + width << 10;
      scrollState[3] = GameRandom.getScreenWidth() - HighScoreTable.getMarginWidth() - width << 10;
      scrollState[4] = 20;
      scrollState[1] = scrollState[3];
      scrollState[5] = 1;
    }
  }

  // Avatar Slider
  private static int getCenterX() {
    // Half the width of image 40, in fixed-point; it is subtracted from the icon x in offsetX.
    int imgCenterX = ResourceManager.getImage(40).getWidth() >> 1;
    return imgCenterX <<= 10;
  }

  /**
   * Half the selected icon's height, plus the full height of image 40, plus 1, in fixed-point; it
   * is subtracted from the icon y in offsetY.
   */
  private static int getCenterY(int mSelectedIndex) {
    int n = ResourceManager.getPixel(42, mSelectedIndex, 0);
    int imgCenterY = ResourceManager.getHeight(n) >> 1;
    imgCenterY += ResourceManager.getImage(40).getHeight() + 1;
    return imgCenterY <<= 10;
  }

  // ---------- Column Functions ----------
  public static final void setColumns(int nColumnHeightOffset) {
    // Allocates a new array, discarding old positions; layoutColumns must run before updateColumns
    // or drawColumns.
    columnPositions = new int[5]; // column x positions, fixed-point (<<10)
    columnOffset = nColumnHeightOffset;
  }

  /**
   * Column 0 starts at a random x in the first quarter of the screen; each later column starts
   * after the previous image's width plus a quarter screen. For a 240-pixel screen, column 0 at 10
   * and a 40-pixel image, column 1 starts at 110. Positions become fixed-point only after the
   * loop, because the loop adds pixel widths.
   */
  public static final void layoutColumns() {
    int i;
    for (i = 0; i < 5; ++i)
      if (i == 0) {
        columnPositions[i] = GameRandom.randomRange(0, GameRandom.getScreenWidth() >> 2);
      } else {
        columnPositions[i] = columnPositions[i - 1]
            + ResourceManager.getWidth(ResourceManager.getPixel(52, i - 1, 0))
            + (GameRandom.getScreenWidth() >> 2);
      }

    for (i = 0; i < 5; ++i) {
      columnPositions[i] <<= 10;
    }
  }

  public static final void clearColumns() {
    // The released images are the table 52 column 0 images of all five columns.
    columnPositions = null;

    for (int i = 0; i < 5; ++i) {
      ResourceManager.releaseResource(ResourceManager.getPixel(52, i, 0));
    }
    System.gc();
  }

  /**
   * Each call moves every column left by its own speed, from column 2 of table 52, in fixed-point.
   * A column whose right edge has passed x 0 moves behind the farthest column sharing that speed,
   * plus a random gap of up to half the screen.
   */
  public static final void updateColumns() {
    int nScreenWidth = GameRandom.getScreenWidth() << 10;

    for (int i = 0; i < 5; ++i) {
      columnPositions[i] -= ResourceManager.getPixel(52, i, 2);

      if (columnPositions[i] + (ResourceManager.getWidth(ResourceManager.getPixel(52, i, 0)) << 10) < 0) {
        int lastColumn = findFreeColumn(i);

		int newX = columnPositions[lastColumn] + (ResourceManager.getWidth(ResourceManager.getPixel(52, lastColumn, 0)) << 10);
		newX = newX + GameRandom.randomRange(0, nScreenWidth >> 1);
		// This sets newX to exactly the screen width, so a recycled column never reappears on
		// screen.
		if (newX <= nScreenWidth) {
			newX += nScreenWidth - newX;
		}
        columnPositions[i] = newX;
      }
    }
  }

  /**
   * Among columns with the same speed value, picks the one with the largest x, the later index on
   * ties. The column itself matches its own speed, so the result is never -1.
   */
  private static int findFreeColumn(int columnIndex) {
    int nType = ResourceManager.getPixel(52, columnIndex, 2);

    int nMaxX = -2147483648;
    int bestColumn = -1;

    for (int i = 0; i < 5; ++i) {
      if (nType != ResourceManager.getPixel(52, i, 2)) {
        continue;
      }

      if (columnPositions[i] >= nMaxX) {
        nMaxX = columnPositions[i];
        bestColumn = i;
      }
    }

    return bestColumn;
  }

  /**
   * Adding 512 rounds the fixed-point x to the nearest pixel. The top is the base offset minus the
   * image height, the column's lift from table 52 and columnOffset; for offset 300, height 80,
   * lift 20 and columnOffset 10, the top is 190. Columns fully left of, right of or above the
   * screen are skipped.
   */
  public static final void drawColumns(int nColumnHeightOffset) {
    for (int i = 0; i < 5; ++i) {
      int nImgID = ResourceManager.getPixel(52, i, 0);
      int nHeight = ResourceManager.getHeight(nImgID);
      int nRight = columnPositions[i] + 512 >> 10;

      int nTop = nColumnHeightOffset;
      nTop -= nHeight;
      nTop -= ResourceManager.getPixel(52, i, 1) + columnOffset;

      if (nRight + ResourceManager.getWidth(nImgID) <= 0 || nRight >= GameRandom.getScreenWidth()
          || nTop + nHeight <= 0) {
        continue;
      }

      GameRandom.drawImageAt(nImgID, nRight, nTop);
    }
  }

  /**
   * The banner is as wide as the screen. Below 68 pixels, one gradient runs from the first color
   * to the last. Otherwise the top 68 pixels blend into a middle color and the remaining rows
   * blend from it to the last; in both branches rest ends up equal to that remaining height.
   */
  public static final void buildBanner(int top, int height, int gap) {
    bannerTop = top;
    bannerGap = gap;
    banner = Image.createImage(GameRandom.getScreenWidth() >> 0, height);
    Graphics g = banner.getGraphics();
    if (height < 68) {
      fillGradient(g, 2122178, 6399978, 0, 0, banner.getWidth(), height);
    } else {
      fillGradient(g, 2122178, 3836636, 0, 0, banner.getWidth(), 68);

      height -= 68;
      int rest = 28;
      if (height != rest) {
        rest = height;
      }

      fillGradient(g, 3836636, 6399978, 0, 68, banner.getWidth(), rest);
    }
  }

  public static final void clearBanner() {
    banner = null;
  }

  /**
   * The band above the banner is cut at the top of the screen: offset -30 with bannerTop 50 fills
   * 20 rows from y 0. The band and the gap use the banner's top and bottom gradient colors, so the
   * parts join. buildBanner must run first.
   */
  public static final void drawBanner(Graphics g, int m_HeightOffset) {
    int i;
    int y;
    if (bannerTop > 0 && m_HeightOffset + bannerTop > 0) {
      g.setColor(2122178);
      y = m_HeightOffset;
      i = bannerTop;
      if (y < 0) {
        i += y;
        y = 0;
      }

      g.fillRect(0, y, GameRandom.getScreenWidth(), i);
    }

    // With a banner as wide as the screen, copies is 2, and the second copy, at x equal to the
    // screen width, is skipped.
    int copies = GameRandom.getScreenWidth() / banner.getWidth() + 1;
    for (i = 0; i < copies; ++i) {
      int nImageX = i * banner.getWidth();

      if (nImageX >= GameRandom.getScreenWidth()) {
        continue;
      }

      g.drawImage(banner, nImageX, m_HeightOffset + bannerTop, 0);
    }

    if (bannerGap > 0) {
      g.setColor(6399978);
      g.fillRect(0, m_HeightOffset + bannerTop + banner.getHeight(), GameRandom.getScreenWidth(),
          bannerGap);
    }
  }

  public static final int getBannerHeight() {
    return bannerTop + banner.getHeight() + bannerGap;
  }

  // ---------- Item Image State ----------
  public static final void createCounter(int nItem, int nColor) {
    // Built once per slot (0..7) until releaseCounter. State -1 with dirty false means nothing is
    // drawn on it yet.
    if (images[nItem] != null) {
      return;
    }

    // The width is the left cap, segmentCount middles and the right cap; with 7-pixel caps and a
    // 10-pixel middle, 3 segments give 34. A type 1 item with no segments uses the width stored in
    // column 2 of table 44 instead. The image is filled with nColor before the frame goes on it.
    int leftEdgeWidth = ResourceManager.getWidth(53);
    int middleSegmentWidth = ResourceManager.getWidth(54);
    int rightEdgeWidth = ResourceManager.getWidth(55);
    int segmentCount = ResourceManager.getPixel(44, nItem, 0);

    int imageWidth;
    if (ResourceManager.getPixel(44, nItem, 1) == 1 && segmentCount == 0) {
      imageWidth = ResourceManager.getPixel(44, nItem, 2);
    } else {
      imageWidth = leftEdgeWidth + middleSegmentWidth * segmentCount + rightEdgeWidth;
    }
    int imageHeight = ResourceManager.getHeight(53);

    Image image = Image.createImage(imageWidth, imageHeight);
    Graphics g = image.getGraphics();
    g.setColor(nColor);
    g.fillRect(0, 0, imageWidth, imageHeight);

    drawItemFrame(g, nItem);

    images[nItem] = image;
    imageDirty[nItem] = false;
    imageState[nItem] = -1;
  }

  /**
   * Only the image is dropped; createCounter resets the state and dirty flag when it rebuilds the
   * slot.
   */
  public static final void releaseCounter(int nItem) {
    images[nItem] = null;
  }

  /**
   * A freshly built image is at state -1, so any other state marks it dirty; nothing is drawn
   * until refreshCounter.
   */
  public static final void setCounter(int nItem, int nState) {
    // Redraw is requested only when the state changes; refreshCounter clears it after drawing.
    if (imageState[nItem] != nState) {
      imageState[nItem] = nState;
      imageDirty[nItem] = true;
    }
  }

  /**
   * The left cap goes at nX and the right cap ends at nX + nTotalLength, with middles tiled
   * between them under a clip. One tile more than fits is drawn and the clip trims it: a total of
   * 100 with 7-pixel caps and a 10-pixel middle leaves an 86-pixel gap and draws 9 tiles.
   */
  public static void drawTrack(Graphics g, int nX, int nY, int nTotalLength) {
    int trackEndX = nX;
    int middleStartX = nX + ResourceManager.getWidth(53);
    int rightStartX = nX + nTotalLength - ResourceManager.getWidth(55);

    GameRandom.drawSprite(g, 53, trackEndX, nY, false, 0);
    GameRandom.drawSprite(g, 55, rightStartX, nY, false, 0);

    int middleWidth = ResourceManager.getWidth(54);
    int middleSegmentCount = (rightStartX - middleStartX) / middleWidth + 1;
    GameRandom.saveClip(g);
    GameRandom.clipToRect(g, middleStartX, nY, rightStartX - middleStartX, ResourceManager.getHeight(54));

    int currentX = middleStartX;
    for (int i = 0; i < middleSegmentCount; ++i) {
      GameRandom.drawSprite(g, 54, currentX, nY, false, 0);
      currentX += middleWidth;
    }

    GameRandom.restoreClip(g);
  }

  /**
   * The segment count comes from column 0 of table 44, the same count createCounter sized the
   * image with.
   */
  private static final void drawItemFrame(Graphics g, int nItem) {
    int nLen = ResourceManager.getPixel(44, nItem, 0);
    drawFrameRow(g, 0, 0, nLen);
  }

  /**
   * Draws the left cap, nLen middles and the right cap in one row from (nX, nY), so its width
   * matches the sum in createCounter.
   */
  private static void drawFrameRow(Graphics g, int nX, int nY, int nLen) {
    int nLeft = ResourceManager.getWidth(53);
    int nMid = ResourceManager.getWidth(54);
    GameRandom.drawSprite(g, 53, nX, nY, false, 0);

    nX += nLeft;
    for (int i = 0; i < nLen; i++) {
      GameRandom.drawSprite(g, 54, nX, nY, false, 0);
      nX += nMid;
    }

    GameRandom.drawSprite(g, 55, nX, nY, false, 0);
  }

  /**
   * Column 1 of table 44 picks the look: 0 a number, 1 a bar, 2 progress, 3 the frame only, 4
   * stars with the slot count from column 2. Other values leave the image as it is.
   */
  private static final void drawItemState(int nItem, int nState) {
    switch (ResourceManager.getPixel(44, nItem, 1)) {
      case 0:
        drawNumber(nItem, nState);
        break;
      case 1:
        drawBar(nItem, nState);
        break;
      case 2:
        drawProgress(nItem, nState);
        break;
      case 3:
        Graphics g = images[nItem].getGraphics();
        drawItemFrame(g, nItem);
        break;
      case 4:
        drawStars(nItem, nState, ResourceManager.getPixel(44, nItem, 2));
        break;
      default:
        break;
    }
  }

  private static final void drawProgress(int nItem, int nState) {
    // 102400 is 100 << 10, so the state is read as a share of 100: a state of 50 with a 60-pixel
    // image 89 shows 30 pixels. The frame is redrawn before the clipped bar goes on top.
    int nMark = 102400;
    nState <<= 10;
    nState = GameRandom.fixedDiv(nState, nMark);
    nMark = ResourceManager.getImage(89).getWidth() << 10;
    nMark = GameRandom.fixedMul(nMark, nState) >> 10;

    Graphics g = images[nItem].getGraphics();
    drawItemFrame(g, nItem);

    GameRandom.saveClip(g);
    g.setClip(7, 4, nMark, ResourceManager.getImage(89).getHeight());
    GameRandom.drawSprite(g, 89, 7, 4, true, 0);
    GameRandom.restoreClip(g);
  }

  // draw bar state
  private static final void drawBar(int identifier, int id) {
    int nMark = 102400;
    id <<= 10;
    id = GameRandom.fixedDiv(id, nMark);
    nMark = ResourceManager.getImage(89).getWidth() << 10;
    nMark = GameRandom.fixedMul(nMark, id) + 512 >> 10;
    int nLeft = ResourceManager.getWidth(53);

    Graphics g = images[identifier].getGraphics();
    int nLen = ResourceManager.getPixel(44, identifier, 0);
    if (nLen != 0) {
      drawFrameRow(g, 0, 0, nLen);
    } else {
      drawTrack(g, 0, 0, ResourceManager.getPixel(44, identifier, 2));
    }

    GameRandom.saveClip(g);
    if (nLeft + nMark
        < nLeft + 29
            + ResourceManager.getWidth(90)) {
      GameRandom.drawSprite(g, 90, 36, 6, true, 0);
    }
    g.setClip(7, 4, nMark, ResourceManager.getImage(89).getHeight());
    GameRandom.drawSprite(g, 89, 7, 4, true, 0);
    GameRandom.restoreClip(g);
  }

  // draw number state
  private static final void drawNumber(int identifier, int id) {
    // Non-negative values are printed as digits and negative ones as the fixed text. The text is
    // centred in white across the image and within the height of the middle segment.
    Graphics g = images[identifier].getGraphics();
    drawItemFrame(g, identifier);
    String text = null;
    if (id >= 0) {
      text = String.valueOf(id);
    } else {
      text = "TEE";
    }
    int tNTextWidth = GameRandom.measureString(text, GameRandom.boldFont);

    int left = (images[identifier].getWidth() - tNTextWidth) >> 1;
    int top = 0;
    top += (ResourceManager.getHeight(54) - GameRandom.getFontHeight(GameRandom.boldFont)) >> 1;
    GameRandom.drawFontString(g, GameRandom.boldFont, 16777215, text, left, top, 20);
  }

  // draw star state
  private static final void drawStars(int identifier, int i, int size) {
    Graphics g = images[identifier].getGraphics();
    drawItemFrame(g, identifier);
    int width = ResourceManager.getWidth(56);
    int startX = images[identifier].getWidth();
    int totalWidth = width * size;
    startX -= startX - totalWidth >> 1;
    for (int z = 0; z < i; z++) {
      GameRandom.drawSprite(g, 56, startX - width * (z + 1), 4, true, 0);
    }
  }

  // Current Cache Items Value
  public static final void refreshCounter(int nItem) {
    // Draws only slots marked dirty by setCounter, so repeating a state costs nothing; the slot's
    // image must exist.
    if (imageDirty[nItem]) {
      drawItemState(nItem, imageState[nItem]);
      imageDirty[nItem] = false;
    }
  }

  public static final Image getCounterImage(int identifier) {
    // Returns null for a slot that was never created or has been released.
    return images[identifier];
  }

  // ---------- Gradient and mode dispatch ----------
  public static void fillGradient(
      Graphics g, int topColor, int bottomColor, int x, int y, int width, int height) {
    // Simple vertical gradient using line drawing
    for (int row = 0; row < height; row++) {
      // Row 0 gets weight height and the last row gets 0, so the top color fades into the bottom
      // one; for height 5 the weights are 5, 3, 2, 1 and 0. A height of 1 makes the divisor zero
      // and throws ArithmeticException, and a height of 0 draws nothing.
      int col = blendColor(topColor, bottomColor, height * (height - 1 - row) / (height - 1), height);
      g.setColor(col);
      g.drawLine(x, y + row, x + width - 1, y + row);
    }
  }

  private static int blendColor(int c1, int c2, int a, int b) {
    // a/b blend between c1 (a part) and c2 (b-a part)
    int r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
    int r2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = c2 & 0xFF;
    int r = (r1 * a + r2 * (b - a)) / b;
    int gg = (g1 * a + g2 * (b - a)) / b;
    int bb = (b1 * a + b2 * (b - a)) / b;
    return (r << 16) | (gg << 8) | bb;
  }

  private static int getCurrentMode() {
    return mode;
  }

  /**
   * Maps modes 1, 2, 3 and 4 to codes 0, 3, 1 and 2, and anything else to -1.
   */
  public static final int getModeCode() {
    return mapModeCode(getCurrentMode());
  }

  private static final int mapModeCode(int nMode) {
    int modeCode;
    switch (nMode) {
      case 1:
        modeCode = 0;
        break;
      case 2:
        modeCode = 3;
        break;
      case 3:
        modeCode = 1;
        break;
      case 4:
        modeCode = 2;
        break;
      default:
        modeCode = -1;
        break;
    }

    return modeCode;
  }

  /**
   * 0 gives 89, values 1 to 4 give 90, and negatives and values from 5 up give 91.
   */
  public static final int getRankTextId(int levelValue) {
    int imgId;
    if (levelValue == 0) {
      imgId = 89;
    } else if (levelValue > 0 && levelValue < 5) {
      imgId = 90;
    } else {
      imgId = 91;
    }

    return imgId;
  }

  /**
   * Starts the current mode's scene with the hard-mode flag; mode 0, or any value outside 1 to 4,
   * starts nothing.
   */
  private static void persistState() {
    switch (mode) {
      case 1:
        RunnerScene.start(HighScoreTable.isHardMode());
        break;

      case 2:
        SceneTwo.start(HighScoreTable.isHardMode());
        break;

      case 3:
        PenguinSlide.start(HighScoreTable.isHardMode());
        break;

      case 4:
        BranchJumpGame.start(HighScoreTable.isHardMode());
        break;

      default:
        break;
    }
  }

  /**
   * Releases the resources of the scene for the current mode, then asks the VM to collect.
   */
  public final void leaveLevel() {
    switch (mode) {
      case 1:
        RunnerScene.releaseResources();
        break;

      case 2:
        SceneTwo.release();
        break;

      case 3:
        PenguinSlide.unload();
        break;

      case 4:
        BranchJumpGame.releaseResources();
        break;

      default:
        break;
    }

    System.gc();
  }

  /**
   * Loads the scene chosen by the current mode; values outside 1 to 4 load nothing.
   */
  private static void enterMode() {
    switch (mode) {
      case 1:
        RunnerScene.loadResources();
        break;

      case 2:
        SceneTwo.init();
        break;

      case 3:
        PenguinSlide.load();
        break;

      case 4:
        BranchJumpGame.loadResources();
        break;

      default:
        break;
    }
  }

  /**
   * Only mode 4 receives frameCount. The sound lock timeout is checked on every tick, in any mode.
   */
  private void updateMode() {
    switch (mode) {
      case 1:
        RunnerScene.update();
        break;

      case 2:
        SceneTwo.update();
        break;

      case 3:
        PenguinSlide.update();
        break;

      case 4:
        BranchJumpGame.update(frameCount);
        break;

      default:
        break;
    }

    checkLockTimeout();
  }

  private static void drawMode(Graphics g) {
    switch (mode) {
      case 1:
        RunnerScene.paint(g);
        break;

      case 2:
        SceneTwo.render(g);
        break;

      case 3:
        PenguinSlide.paint(g);
        break;

      case 4:
        BranchJumpGame.paint(g);
        break;

      default:
        break;
    }
  }

  // Menu functions
  public static final void drawMessage(Graphics g) {
    // The box is centred horizontally and drawn at the pixel y of scrollY. The text block is
    // centred in the box height minus 32 and starts 16 pixels lower; each line is centred across
    // the box in white.
    int baseX = GameRandom.getScreenWidth() - menuBackground.getWidth() >> 1;
    int baseY = scrollY;
    baseY = baseY >> 10;
    g.drawImage(menuBackground, baseX, baseY, 0);
    int lineStartY = menuBackground.getHeight() - 32;
    lineStartY -= GameRandom.getFontHeight(GameRandom.boldFont) * menuItems.length;
    lineStartY = lineStartY >> 1;

    for (int i = 0; i < menuItems.length; i++) {
      int lineWidth = GameRandom.measureString(menuItems[i], GameRandom.boldFont);
      int lineX = menuBackground.getWidth() - lineWidth;
      lineX = lineX >> 1;

      GameRandom.drawFontString(g, GameRandom.boldFont, 16777215, menuItems[i], baseX + lineX, baseY + 16 + lineStartY, 20);

      lineStartY += GameRandom.getFontHeight(GameRandom.boldFont);
    }
  }

  public static final void releaseMessage() {
    menuBackground = null;
  }

  public static final void showMessage(String text) {
    // The box is 230 pixels wide, or the screen width if that is smaller, and the text wraps to 32
    // pixels less than the box width.
    int n = 230;
    if (n > GameRandom.getScreenWidth()) {
      n = GameRandom.getScreenWidth();
    }

    Vector lines = new Vector();
    HighScoreTable.wrapText(lines, GameRandom.boldFont, text, n - 32, false);

    menuItems = new String[lines.size()];
    for (int i = 0; i < menuItems.length; i++) {
      menuItems[i] = (String)lines.elementAt(i);
    }

    // The height leaves 32 pixels of padding plus one sprite row; createFrame then rounds it down
    // to whole sprite rows.
    int backgroundHeight = lines.size() * GameRandom.getFontHeight(GameRandom.boldFont) + 32 + GameRandom.getSpriteHeight(0);
    menuBackground = createFrame(n, backgroundHeight);

    scrollY = -menuBackground.getHeight();
    scrollSpeed = 20000;
    menuActive = true;
    menuTargetY = GameRandom.getScreenHeight() - menuBackground.getHeight() >> 1;
  }

  /**
   * Each call moves the box by a constant 5000 plus the speed, and a negative speed gains back
   * 1000. On reaching the target while not rising, the speed flips to minus half its value; once
   * that half is under 1024, one pixel per call, the box stops. A speed of 1500 at the target
   * becomes -750 and ends the motion. True is returned while moving, including on the final call.
   */
  public static final boolean updateMessage() {
    if (!menuActive) {
      return false;
    }
    scrollY += 5000;
    scrollY += scrollSpeed;

    if (scrollSpeed < 0) {
      scrollSpeed += 1000;
    }

    if (scrollY >> 10 >= menuTargetY && scrollSpeed >= 0) {
      scrollSpeed = -(scrollSpeed >> 1);
      if (MathUtil.abs(scrollSpeed) >> 10 == 0) {
        menuActive = false;
      }
    }
    return true;
  }

  /**
   * Ranges are half-open: [0, 10) and [10, 20) do not overlap, while [0, 11) and [10, 20) do.
   */
  public static final boolean overlapsRange(
      int start1, int end1, int start2, int end2) {
    return end1 > start2 && start1 < end2;
  }

  /**
   * Rectangles intersect only when both their x and y ranges overlap; touching edges do not count.
   */
  public static final boolean intersects(
      int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
    return overlapsRange(x1, x1 + w1, x2, x2 + w2) && overlapsRange(y1, y1 + h1, y2, y2 + h2);
  }

  /**
   * Angles use 1024 units per turn. Table 160 holds a quarter wave read at indexes 0 to 256, and
   * the other quarters mirror or negate it; for 300, segment 1 reads index 212. An angle of
   * exactly 1024 is not reduced, falls in no segment and returns 0, the same as a full turn. A
   * scale of 1024 skips the multiplication.
   */
  public static final int sinScaled(int n, int s) {
    if (n > 1024) {
      n %= 1024;
    }

    if (n < 0) {
      n += 1024;
    }

    int val = 0;
    int seg = n >> 8;

    if (seg == 0) {
      val = ResourceManager.getElement(160, n);
    } else if (seg == 1) {
      val = ResourceManager.getElement(160, 512 - n);
    } else if (seg == 2) {
      val = -ResourceManager.getElement(160, n - 512);
    } else if (seg == 3) {
      val = -ResourceManager.getElement(160, 1024 - n);
    }

    if (s != 1024) {
      val = GameRandom.fixedMul(val, s);
    }

    return val;
  }

  public static final int cosScaled(int n, int s) {
    // Cosine is taken as the sine a quarter turn, 256 units, ahead.
    return sinScaled(n + 256, s);
  }

}
