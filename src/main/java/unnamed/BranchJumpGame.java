/*
 * Runs a vertical jumping game in which the player waits on a branch while an aim direction
 * rotates, a fire press launches a gravity-driven flight, and coming within a hit radius of
 * another branch lands there while the view scrolls to follow. The `state` field drives
 * everything: 0 aims, 1 flies, 3 plays the win animation, 4 waits after it, and 5 shows the result
 * message until fire restarts the round. loadResources must run before start: it sizes the arrays
 * and scales the layout values that start, update and paint then share through static fields.
 * update advances one frame and paint draws it from the same fields. Each jump wears down the
 * branch left behind, a branch that breaks restores up to two broken ones higher up, and the
 * branch states feed the final score and the progress bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds every field and method as static, so only one round exists at a time and the lifecycle
 * calls must come in the order loadResources, start, then update and paint each frame.
 */
public final class BranchJumpGame {

	/**
	 * Length of one eased scroll in frames; SCROLL_ACCEL and SCROLL_STEPS are derived from this
	 * starting value when the class initialises.
	 */
	private static int SCROLL_FRAMES = 20;
	/**
	 * Evaluates to 400 / 20 / 2 = 10 and scales the ease-in and ease-out terms in updateScroll.
	 */
	private static int SCROLL_ACCEL = 400 / BranchJumpGame.SCROLL_FRAMES / 2;
	/**
	 * Jump length threshold in checkLanding; together with MIN_DIST_Y it decides whether a landing
	 * starts an eased scroll.
	 */
	private static int MIN_BRANCH_DIST = 12;
	private static int MIN_DIST_Y = 70;
	/**
	 * Jumps longer than this, or with a vertical gap under STEEP_GAP_Y, get half the eased scroll
	 * step.
	 */
	private static int MAX_DIST = 50;
	private static int STEEP_GAP_Y = 80;
	/**
	 * Follow-scroll speed is the distance from mid-screen divided by this, then clamped to the
	 * range SCROLL_MIN_STEP to SCROLL_MAX_STEP pixels per frame.
	 */
	private static int SCROLL_DIVISOR = 10;
	private static int SCROLL_MIN_STEP = 1;
	private static int SCROLL_MAX_STEP = 30;
	/**
	 * Initial upward speed of a jump in 22.10 fixed point (4096 is 4 px per frame); GRAVITY takes
	 * 1 px per frame off it each frame.
	 */
	private static int JUMP_SPEED = 4096;
	private static int GRAVITY = 1024;
	/**
	 * Divides the direction table entries before the shift into fixed point, so a table value of
	 * 60 becomes 12 px per frame.
	 */
	private static int MOVE_SCALE = 5;
	/**
	 * A flying player lands on a branch when approximateDistance to it is below this many pixels.
	 */
	private static int HIT_RADIUS = 30;
	// horizontal offset of the 240 px wide play field on wider screens
	private static int xOffset;
	private static boolean DEBUG = false;
	// true: branches are generated at random, false: loaded from resource data
	private static boolean FULL_LAYOUT = true;
	/**
	 * 39 branches when the layout is generated, 25 when it is read from resource data; progress,
	 * scoring and the win check all count against this.
	 */
	private static final int BRANCHES = BranchJumpGame.FULL_LAYOUT ? 39 : 25;
	/**
	 * Branches from this index up start broken (state 3) and only become usable when
	 * regenerateBranches restores them.
	 */
	private static final int BASE_BRANCHES = BranchJumpGame.FULL_LAYOUT ? 25 : 15;
	// 1: falling pixel particles, 0: falling branch sprites
	private static int PARTICLE_MODE = 1;
	/**
	 * The five values below are set in loadResources from the screen height; for a 320 px screen
	 * they are 160, 214, 160, 150 and -320.
	 */
	private static int halfScreenH;
	private static int finishAreaH;
	private static int debrisLife;
	private static int debrisFallStart;
	private static int fallLimit;
	/**
	 * Half of SCROLL_FRAMES: eased scroll speeds up while scrollTimer is below this and slows down
	 * after it.
	 */
	private static int SCROLL_STEPS = BranchJumpGame.SCROLL_FRAMES / 2;
	private static int state = 0;
	/**
	 * Aim sprite frame in 22.10 fixed point; paintAim takes the integer part modulo the sprite's
	 * frame count.
	 */
	private static int aimFrame = 0;
	private static int aimFrameSpeed;
	/**
	 * Frames spent in state 4 after the win animation before gameOver shows the results.
	 */
	private static int endDelay = 25;
	/**
	 * Branch generator limits in 240x320 units; scaleToScreen converts the vertical ones to the
	 * actual screen height.
	 */
	private static int branchesGen_xBorder = 45;
	private static int branchesGen_pairGap = 100;
	private static int branchesGen_stepMin = 80;
	private static int branchesGen_stepMax = 100;
	private static int branchesGen_firstY = 80;
	/**
	 * Stops scaleToScreen from scaling the tuning values a second time, because it overwrites them
	 * in place and loadResources may run again.
	 */
	private static boolean scaledToScreen = false;
	private static Image finishGradient;
	/**
	 * Number of particle slots filled so far, at most 50; slots beyond it are never read.
	 */
	private static int particleCount = 0;
	public static int targetX = 0;
	public static int targetY = 0;
	/**
	 * Index 0..23 into dirX and dirY, stepped every aiming frame and reset to 0 by launch.
	 */
	public static int aimIndex = 0;
	private static int flyFrame = 0;
	/**
	 * idleFrame advances once every 8 frames (counted by idleClock) and animates the branch the
	 * player stands on.
	 */
	private static int idleFrame = 0;
	private static int idleClock = 0;
	/**
	 * endFrame advances every 4 frames during the end states and selects the win animation frame.
	 */
	private static int endFrame = 0;
	private static int endClock = 0;
	// 0: aim rotates forward, 1: aim rotates backward
	private static int spinDirection = 0;
	public static boolean hardMode = false;
	/**
	 * Set from outside through setJumpRequested; update consumes it while aiming or flying and
	 * starts a new jump from the current position.
	 */
	private static boolean jumpRequested;
	private static int frameCounter;
	/**
	 * Background tile size and the number of tiles needed to cover the 240 px field width and,
	 * rounded up, the screen height.
	 */
	private static int tileW;
	private static int tileH;
	private static int tilesPerRow;
	private static int tileRows;
	/**
	 * Side border tiles fill the xOffset margins on screens wider than 240 px; counts are rounded
	 * up so a partial tile still covers the edge.
	 */
	private static int sideBorderW;
	private static int sideBorderH;
	private static int sideBorderCols;
	private static int sideBorderRows;
	private static int wallTileW;
	private static int wallTilesNeeded;
	private static int pillarTileW;
	private static int pillarTilesNeeded;
	/**
	 * Branch height at or below which a landing starts no eased scroll; set by
	 * computeSafeBottomScroll.
	 */
	private static int safeBottomScrollY = 0;
	/**
	 * Signed distance between the player and mid-screen, recomputed each frame: positive when the
	 * player sits below the middle, negative above it.
	 */
	private static int scrollError = 0;
	/**
	 * Sub-tile scroll offset of the tile buffer; updateScroll keeps it strictly between -tileH and
	 * tileH by rotating tile rows.
	 */
	private static int bufOffsetY = 0;
	/**
	 * Net pixels scrolled since the last resetScroll; compared against scrollAtJump to detect a
	 * fall of more than a screen.
	 */
	private static int scrollTotal = 0;
	private static int scrollAtJump = 0;
	/**
	 * Eased-scroll state: scrollStepY is the base step planned by checkLanding, scrollTimer counts
	 * frames into the ease, and the two accumulators detect when it no longer moves a whole pixel.
	 */
	private static int scrollStep = 0;
	private static int scrollStepY = 0;
	private static int scrollTimer = BranchJumpGame.SCROLL_FRAMES;
	private static int scrollEaseAccum = 0;
	private static int scrollPrevAccum = 0;
	/**
	 * False until the player first lands above mid-screen; until then the view stays at the
	 * ground.
	 */
	private static boolean scrollActive = false;
	private static int currBranchX = 0;
	private static int currBranchY = 0;
	// player position in 22.10 fixed point
	private static int playerX;
	/**
	 * Landing flags reset by launch; canLand only becomes true after the flight has both risen and
	 * fallen, and it governs landing back on the branch jumped from.
	 */
	private static boolean hasDescended;
	private static boolean hasAscended;
	private static boolean canLand;
	private static int playerY;
	private static int prevPlayerY;
	private static int currBranch = 0;
	/**
	 * Flight velocity in 22.10 fixed point: flyDX and flyDY stay constant from the aim direction,
	 * and only flyVelY is reduced by gravity.
	 */
	private static int flyDX = 0;
	private static int flyDY = 0;
	private static int flyVelY = 0;
	/**
	 * World Y at the top edge of the screen; world Y grows upward, so a world point is drawn at
	 * screen y = currViewY - worldY, and the screen bottom is at currViewY minus screen height.
	 */
	private static int currViewY = 0;
	private static int activeBranches;
	/**
	 * Index of the branch the player is within reach of this frame, or -1 when none is.
	 */
	private static int targetBranch;
	/**
	 * Branch the player stood on before the current jump; jump wears this one down.
	 */
	private static int lastBranch;
	/**
	 * Set by jump when a branch breaks and consumed in update, which calls regenerateBranches
	 * after the climbers move.
	 */
	private static boolean doBranchesRegen;
	/**
	 * Off-screen image holding tileRows + 2 rows of background, redrawn only when the scroll
	 * crosses a whole tile.
	 */
	private static Image tileBuffer;
	private static int bufferH;
	private static int bufferW;
	private static Graphics bufferGraphics;
	/**
	 * Progress bar layout computed once per round in initProgressBar; markerY moves one pixel per
	 * frame toward markerTargetY.
	 */
	private static int barX;
	private static int barY;
	private static int markerY;
	private static int markerTargetY;
	private static int barTopH;
	private static int barW;
	private static int barMidH;
	private static int barBottomH;
	private static int markerW;
	private static int markerH;
	private static int barTotalH;
	private static int barStepH;
	private static int barIconW;
	private static int barMidTotalH;
	private static int barMidCount;
	// 4 ints per entry: type, life, x, y
	private static int[] particleData;
	/**
	 * Same 4-int layout as particleData but with 5 fixed slots; used when PARTICLE_MODE is 0.
	 */
	private static int[] debrisData;
	/**
	 * Indices 0 to 2 count green, yellow and red branches reached, 3 is the highest branch index
	 * reached, 4 to 6 are their points, 7 the level points and 8 the total.
	 */
	private static int[] scores = new int[9];
	private static final String[] scoreParams = new String[2];
	/**
	 * Index 0 is the percentage of branches reached, index 1 the points shown on the on-screen
	 * counter.
	 */
	private static int[] hudValues = new int[2];
	/**
	 * Two climbers in normal mode and three in hard mode, one per allocated slot.
	 */
	private static Climber[] climbers;
	/**
	 * Branch centres in world pixels; x lies within the 240 px play field and is shifted by
	 * xOffset only when drawn.
	 */
	private static int[] branchesX;
	private static int[] branchesY;
	// 0 green, 1 yellow, 2 red, 3 broken
	private static int[] branchState;
	/**
	 * 24 direction entries, one per aimIndex; index 0 is (0, 60), index 6 is (60, 0), and indices
	 * 0 to 11 have x of zero or more while 12 to 23 have x of zero or less.
	 */
	private static final int[] DIR_X_TABLE = {0, 15, 29, 42, 51, 57, 60, 57, 51, 42, 29, 15, 0, -15, -30, -42, -51, -57,
			-60, -57, -51, -42, -30, -15};
	private static final int[] DIR_Y_TABLE = {60, 57, 51, 42, 30, 15, 0, -15, -29, -42, -51, -57, -60, -57, -51, -42,
			-30, -15, 0, 15, 30, 42, 51, 57};
	/**
	 * Direction table scaled into 22.10 fixed point per-frame velocities by loadResources and
	 * scaleToScreen.
	 */
	private static int[] dirX;
	private static int[] dirY;
	/**
	 * Per-frame anchor offsets of the aim sprite, read from resource data so each frame is drawn
	 * around the player's position.
	 */
	private static short[] frameOffsetX;
	private static short[] frameOffsetY;
	/**
	 * Background tile ids taken two at a time, one pair per row; tileRow is a working copy rotated
	 * by pairs as the view scrolls.
	 */
	private static final int[] TILE_IDS = {58, 59, 60, 61, 62, 63, 64, 65};
	private static final int[] BORDER_FILL_TILES = {-1, -1, -1, -1};
	private static final int[] BORDER_LEFT_TILES = {-1, -1, -1, -1};
	private static final int[] BORDER_RIGHT_TILES = {-1, -1, -1, -1};
	private static final int[] GROUND_BORDER_TILES = {-1, -1, -1};
	private static final int[] TOP_BORDER_TILES = {-1, -1, -1};
	/**
	 * Working copies of the tile tables; scrolling rotates them in place so row 0 of the buffer
	 * always matches the view.
	 */
	private static int[] tileRow;
	private static int[] borderFill;
	private static int[] borderLeft;
	private static int[] borderRight;

	/**
	 * Resets all per-round state for a new game in the chosen mode; it relies on the arrays and
	 * scaled values from loadResources.
	 */
	public static void start(boolean hard) {
		BranchJumpGame.hardMode = hard;
		climbers = new Climber[hard ? 3 : 2];
		if (FULL_LAYOUT) {
			// New random layout every round; computeSafeBottomScroll must follow because it reads
			// the new branch heights.
			generateBranches(BRANCHES);
		}
		computeSafeBottomScroll();
		// Puts the screen bottom at world Y 0, so the ground is in view and the player starts on
		// branch 0.
		currViewY = GameRandom.getScreenHeight();
		bufOffsetY = 0;
		currBranchX = branchesX[0];
		currBranchY = branchesY[0];
		// Player coordinates are kept in 22.10 fixed point, hence the shift by 10.
		playerX = currBranchX << 10;
		playerY = currBranchY << 10;
		currBranch = 0;
		state = 0;
		endDelay = 25;
		resetScroll();
		for (int i = 0; i < TILE_IDS.length; i++) {
			tileRow[i] = TILE_IDS[i];
		}
		if (xOffset > 0) {
			for (int i = 0; i < BORDER_LEFT_TILES.length; i++) {
				borderFill[i] = BORDER_FILL_TILES[i];
				borderLeft[i] = BORDER_LEFT_TILES[i];
				borderRight[i] = BORDER_RIGHT_TILES[i];
			}
		}
		resetTiles();
		redrawTileBuffer();
		// The first activeBranches branches start intact (state 0) and all later ones start broken
		// (state 3), waiting for regenerateBranches.
		for (int i = 0; i < BranchJumpGame.activeBranches; i++) {
			branchState[i] = 0;
		}
		for (int i = BranchJumpGame.activeBranches; i < branchState.length; i++) {
			branchState[i] = 3;
		}
		lastBranch = 0;
		endFrame = 0;
		doBranchesRegen = false;
		// All climbers are created with cellIndex -1 before any of them picks a cell in the next
		// loop.
		for (int i = 0; i < climbers.length; i++) {
			climbers[i] = new Climber();
			climbers[i].cellIndex = -1;
		}
		for (int i = 0; i < climbers.length; i++) {
			// Each climber is placed on the branch it picked, in pixels and in 22.10 fixed point.
			climbers[i].pickRandomCell();
			climbers[i].pixelX = branchesX[climbers[i].cellIndex];
			climbers[i].pixelY = branchesY[climbers[i].cellIndex];
			climbers[i].fixedX = climbers[i].pixelX << 10;
			climbers[i].fixedY = climbers[i].pixelY << 10;
		}
		for (int i = 0; i < scores.length; i++) {
			scores[i] = 0;
		}
		for (int i = 0; i < hudValues.length; i++) {
			hudValues[i] = 0;
		}
		hasDescended = false;
		hasAscended = false;
		GameView.setCounter(1, hudValues[1]);
		// Needs BRANCHES and the bar image sizes; it also sets the marker to branch 0.
		initProgressBar();
		GameView.layoutColumns();
	}

	/**
	 * Allocates and measures everything a round needs; must run before start, and releaseResources
	 * undoes it.
	 */
	public static void loadResources() {
		halfScreenH = GameRandom.getScreenHeight() / 2;
		finishAreaH = GameRandom.getScreenHeight() - GameRandom.getScreenHeight() / 3;
		debrisLife = GameRandom.getScreenHeight() >> 1;
		debrisFallStart = debrisLife - 10;
		fallLimit = -GameRandom.getScreenHeight();
		GameRandom.seedRandom(System.currentTimeMillis());
		dirX = new int[DIR_X_TABLE.length];
		dirY = new int[DIR_Y_TABLE.length];
		for (int i = 0; i < dirX.length; i++) {
			// Integer division happens before the shift: a value of -29 becomes -29 / 5 = -5, then
			// -5 << 10 = -5120.
			dirX[i] = DIR_X_TABLE[i] / MOVE_SCALE << 10;
			dirY[i] = DIR_Y_TABLE[i] / MOVE_SCALE << 10;
		}
		frameOffsetX = new short[16];
		frameOffsetY = new short[16];
		for (int i = 0; i < 16; i++) {
			frameOffsetX[i] = (short) ResourceManager.getPixel(81, i, 0);
			frameOffsetY[i] = (short) ResourceManager.getPixel(81, i, 1);
		}
		// Starts the aim animation on the middle frame of sprite 7, in fixed point.
		aimFrame = GameRandom.getFrameCount(7) / 2 << 10;
		aimFrameSpeed = GameRandom.fixedDiv(16384, 24576);
		int count;
		branchesX = new int[count = FULL_LAYOUT ? BRANCHES : 25];
		branchesY = new int[count];
		if (!FULL_LAYOUT) {
			for (int i = 0; i < count; i++) {
				branchesX[i] = ResourceManager.getPixel(80, 0, i);
				branchesY[i] = ResourceManager.getPixel(80, 1, i);
			}
		}
		// Must run after dirX, dirY and the branch arrays are filled, since it rescales them, and
		// before the code below, which reads the xOffset it sets.
		scaleToScreen();
		tileRow = new int[TILE_IDS.length];
		if (xOffset > 0) {
			borderFill = new int[BORDER_FILL_TILES.length];
			borderLeft = new int[BORDER_LEFT_TILES.length];
			borderRight = new int[BORDER_RIGHT_TILES.length];
		}
		tileW = ResourceManager.getImage(58).getWidth();
		tileH = ResourceManager.getImage(58).getHeight();
		// Tiles cover only the 240 px play field; the margins on wider screens get side border
		// tiles.
		tilesPerRow = 240 / tileW;
		tileRows = GameRandom.getScreenHeight() / tileH;
		// Rounds the row count up so a partial row at the bottom is still covered.
		if (GameRandom.getScreenHeight() % tileH != 0) {
			tileRows++;
		}
		if (xOffset > 0) {
			sideBorderW = ResourceManager.getImage(-1).getWidth();
			sideBorderH = ResourceManager.getImage(-1).getHeight();
			sideBorderCols = xOffset / sideBorderW;
			sideBorderRows = GameRandom.getScreenHeight() / sideBorderH;
			if (GameRandom.getScreenHeight() % sideBorderH != 0) {
				sideBorderRows++;
			}
			if (xOffset % sideBorderW != 0) {
				sideBorderCols++;
			}
			wallTileW = ResourceManager.getImage(-1).getWidth();
			wallTilesNeeded = xOffset / wallTileW;
			if (xOffset % wallTileW != 0) {
				wallTilesNeeded++;
			}
			pillarTileW = ResourceManager.getImage(-1).getWidth();
			pillarTilesNeeded = xOffset / pillarTileW;
			if (xOffset % pillarTileW != 0) {
				pillarTilesNeeded++;
			}
		}
		bufferW = GameRandom.getScreenWidth();
		// Two extra rows let the buffer scroll by up to a full tile in either direction before
		// rows have to be rotated.
		bufferH = (tileRows + 2) * tileH;
		tileBuffer = Image.createImage(bufferW, bufferH);
		bufferGraphics = tileBuffer.getGraphics();
		activeBranches = BASE_BRANCHES;
		branchState = new int[branchesX.length];
		// Sized with the current hardMode; start allocates it again for the chosen mode.
		climbers = new Climber[hardMode ? 3 : 2];
		GameView.createCounter(1, 0);
		// Only the array for the active PARTICLE_MODE is allocated: 200 ints for 50 particles, or
		// 20 ints for 5 debris entries.
		if (PARTICLE_MODE == 1) {
			particleData = new int[200];
		}
		if (PARTICLE_MODE == 0) {
			debrisData = new int[20];
		}
		GameView.setColumns(0);
		// Pre-renders the gradient behind the finish area once, so paint only blits it.
		finishGradient = Image.createImage(GameRandom.getScreenWidth() >> 0, finishAreaH);
		GameView.fillGradient(finishGradient.getGraphics(), 2122178, 6399978, 0, 0, finishGradient.getWidth(),
				finishGradient.getHeight());
	}

	/**
	 * Drops the round's images and arrays; loadResources has to run again before the next start.
	 */
	public static void releaseResources() {
		GameView.releaseCounter(1);
		GameView.releaseMessage();
		GameView.clearColumns();
		finishGradient = null;
		branchesX = null;
		branchesY = null;
		tileRow = null;
		tileBuffer = null;
		bufferGraphics = null;
		branchState = null;
		climbers = null;
		particleData = null;
		debrisData = null;
		particleData = null;
		debrisData = null;
		branchesX = null;
		branchesY = null;
		branchState = null;
		dirX = null;
		dirY = null;
		frameOffsetX = null;
		frameOffsetY = null;
	}

	/**
	 * Puts the tile tables back in their initial order so a redraw of the buffer matches the view
	 * at the ground.
	 */
	private static void resetTiles() {
		for (int i = 0; i < TILE_IDS.length; i++) {
			tileRow[i] = TILE_IDS[i];
		}
		if (xOffset > 0) {
			for (int i = 0; i < BORDER_LEFT_TILES.length; i++) {
				borderFill[i] = BORDER_FILL_TILES[i];
				borderLeft[i] = BORDER_LEFT_TILES[i];
				borderRight[i] = BORDER_RIGHT_TILES[i];
			}
		}
	}

	// scales layout values designed for 240x320 to the actual screen
	private static void scaleToScreen() {
		// orgGeo and targetGeo are width-to-height ratios in fixed point for the 240x320 design
		// and for the real screen.
		int orgGeo = GameRandom.fixedDiv(240 << 10, 320 << 10);
		int screenH = GameRandom.getScreenHeight();
		int targetGeo = GameRandom.fixedDiv(240 << 10, screenH << 10);
		if (DEBUG) {
			new StringBuffer().append("orgXsize = ").append(240).toString();
			new StringBuffer().append("orgYsize = ").append(320).toString();
			new StringBuffer().append("targetXsize = ").append(240).toString();
			new StringBuffer().append("targetYsize = ").append(screenH).toString();
			new StringBuffer().append("orgGeo = ").append(orgGeo).toString();
			new StringBuffer().append("targetGeo = ").append(targetGeo).toString();
		}
		// Half of the width difference from 240 px: a 320 px wide screen gives 40 px on each side.
		xOffset = Math.abs(GameRandom.getScreenWidth() - 240) >> 1;
		if (DEBUG) {
			new StringBuffer().append("xTranslate = ").append(xOffset).toString();
		}
		// At a height of 320 the design values already fit; xOffset has been set before this
		// return.
		if (320 == screenH) {
			return;
		}
		if (!FULL_LAYOUT) {
			for (int i = 0; i < BRANCHES; i++) {
				// X stays unchanged because the play field keeps its 240 px width; Y scales by
				// height / 320, so 160 on a 400 px screen becomes 200.
				branchesX[i] = 240 * branchesX[i] / 240;
				branchesY[i] = screenH * branchesY[i] / 320;
			}
		}
		for (int i = 0; i < dirX.length; i++) {
			// Directions get the same height-to-320 factor as the branch heights, through
			// GameRandom's fixed-point helpers.
			dirX[i] = GameRandom.fixedDiv(GameRandom.fixedMul(240, dirX[i]), 240);
			dirY[i] = GameRandom.fixedDiv(GameRandom.fixedMul(screenH, dirY[i]), 320);
		}
		if (!scaledToScreen) {
			// The two distance thresholds scale by targetGeo / orgGeo, while the vertical values
			// scale by screen height / 320, so 70 becomes 87 on a 400 px screen.
			MIN_BRANCH_DIST = targetGeo * MIN_BRANCH_DIST / orgGeo;
			MIN_DIST_Y = screenH * MIN_DIST_Y / 320;
			MAX_DIST = targetGeo * MAX_DIST / orgGeo;
			STEEP_GAP_Y = screenH * STEEP_GAP_Y / 320;
			SCROLL_DIVISOR = screenH * SCROLL_DIVISOR / 320;
			SCROLL_MAX_STEP = screenH * SCROLL_MAX_STEP / 320;
			branchesGen_xBorder = 240 * branchesGen_xBorder / 240;
			branchesGen_pairGap = 240 * branchesGen_pairGap / 240;
			branchesGen_stepMin = screenH * branchesGen_stepMin / 320;
			branchesGen_stepMax = screenH * branchesGen_stepMax / 320;
			branchesGen_firstY = screenH * branchesGen_firstY / 320;
		}
		scaledToScreen = true;
	}

	/**
	 * Scans every branch except the last for the largest height and stops once it reaches the
	 * screen height; with heights 80, 170, 260, 345 on a 320 px screen the result is 345.
	 */
	private static void computeSafeBottomScroll() {
		safeBottomScrollY = 0;
		for (int i = 0; i < BRANCHES - 1; i++) {
			if (branchesY[i] > safeBottomScrollY) {
				safeBottomScrollY = branchesY[i];
			}
			if (safeBottomScrollY >= GameRandom.getScreenHeight()) {
				break;
			}
		}
		if (DEBUG) {
			new StringBuffer().append("safeBottomScrollY = ").append(safeBottomScrollY).toString();
		}
	}

	/**
	 * Fire is read only while aiming, so a press during flight, or in the end states, does not
	 * start a jump here.
	 */
	private static void handleInput() {
		if (state == 0 && GameRandom.consumeFire()) {
			jump();
		}
	}

	/**
	 * Advances one frame; input comes first so a jump launched this frame already moves in the
	 * scroll and flight steps.
	 */
	public static void update(int frame) {
		frameCounter = frame;
		handleInput();
		// Scrolling stops once the win or result states begin.
		if (state < 3) {
			updateScroll();
		}
		if (state == 0) {
			updateAim();
		}
		if (state == 1) {
			updateFlight();
		}
		// Climbers, queued jumps and branch restoring run only while aiming or flying.
		if (state == 1 || state == 0) {
			for (int i = 0; i < climbers.length; i++) {
				climbers[i].update();
			}
			if (jumpRequested) {
				GameView.playSound(25, false);
				jumpRequested = false;
				jump();
			}
			if (doBranchesRegen) {
				doBranchesRegen = false;
				// Done here, not in jump, so branches are restored after the climbers have moved
				// this frame.
				regenerateBranches();
			}
		}
		// Standing on the last branch while still playing switches to the win animation.
		if (currBranch == BRANCHES - 1 && state < 3) {
			enterWinState();
		}
		// Falling below world Y 0 ends the round; if the view is within one and a half screens of
		// the ground (480 px on a 320 px screen) it snaps back to the ground and rebuilds the
		// background.
		if (playerY < 0 && state != 5) {
			gameOver();
			new StringBuffer().append("currViewY = ").append(currViewY).toString();
			if (currViewY < GameRandom.getScreenHeight() + (GameRandom.getScreenHeight() >> 1)) {
				bufOffsetY = 0;
				currViewY = GameRandom.getScreenHeight();
				resetTiles();
				redrawTileBuffer();
			}
		}
		// scores[3] keeps the best branch index reached: at branch 19 of 39 the bar shows 19 * 100
		// / 39 = 48 percent and the counter 190 points, or 380 in hard mode.
		if (state != 5 && currBranch < BRANCHES) {
			scores[3] = currBranch > scores[3] ? currBranch : scores[3];
			hudValues[0] = scores[3] * 100 / BRANCHES;
			hudValues[1] = scores[3] * (hardMode ? 20 : 10);
			GameView.setCounter(1, hudValues[1]);
		}
		updateEndStates(frame);
		if (PARTICLE_MODE == 1) {
			updateParticles();
		}
		if (PARTICLE_MODE == 0) {
			updateDebris();
		}
		updateProgressMarker();
		GameView.updateColumns();
	}

	/**
	 * In state 5 fire is read only after GameView.updateMessage returns false, because the &&
	 * skips consumeFire until then.
	 */
	private static void updateEndStates(int frame) {
		if (state == 5) {
			endClock++;
			if (endClock >= 4) {
				endFrame++;
				endClock = 0;
			}
			if (!GameView.updateMessage() && GameRandom.consumeFire()) {
				start(hardMode);
			}
		}
		if (state == 3) {
			// The win animation shows one frame per 4 update frames and moves to state 4 once
			// endFrame reaches the frame count of sprite 9.
			if (frame % 4 == 0) {
				endFrame++;
			}
			if (endFrame == GameRandom.getFrameCount(9)) {
				state = 4;
			}
			if (DEBUG) {
				new StringBuffer().append("endAnimFrame = ").append(endFrame).append(" state = ").append(state)
						.toString();
			}
		}
		// After endDelay frames in state 4, gameOver shows the results.
		if (state == 4) {
			endDelay--;
			if (endDelay == 0) {
				gameOver();
			}
		}
	}

	/**
	 * Combines two scrolls: an eased scroll planned by checkLanding after a long jump, and a
	 * follow scroll toward the player that runs every frame once scrollActive is set.
	 */
	private static void updateScroll() {
		scrollError = currViewY - (playerY >> 10) - (GameRandom.getScreenHeight() >> 1);
		// eased scroll: accelerate for the first half of the frames, then slow down
		if (scrollActive && scrollTimer < SCROLL_FRAMES) {
			scrollStep = 0;
			// Below SCROLL_STEPS the step grows with scrollTimer; after it the step shrinks by the
			// mirrored amount, giving a speed-up then slow-down over SCROLL_FRAMES frames.
			scrollStep = scrollTimer < SCROLL_STEPS
					? scrollStepY + (GameRandom.fixedDiv(SCROLL_ACCEL * scrollTimer * scrollStepY, 100) >> 10)
					: scrollStepY - (GameRandom.fixedDiv(
							SCROLL_ACCEL * ((SCROLL_FRAMES >> 1) - (SCROLL_FRAMES - scrollTimer)) * scrollStepY,
							100) >> 10);
			scrollEaseAccum += scrollStep;
			// When the accumulated whole-pixel distance stops changing, the ease ends early by
			// jumping scrollTimer to SCROLL_FRAMES.
			if (scrollEaseAccum >> 10 == scrollPrevAccum >> 10) {
				scrollTimer = SCROLL_FRAMES;
			}
			scrollPrevAccum = scrollEaseAccum;
			scrollTimer++;
			// The eased step is applied only while the resulting view top stays above the screen
			// height.
			if (currViewY + (scrollStep >> 10) > GameRandom.getScreenHeight()) {
				bufOffsetY += scrollStep >> 10;
				currViewY += scrollStep >> 10;
				scrollTotal += scrollStep >> 10;
			}
		}
		if (scrollActive) {
			int step;
			// Example: with scrollError 180 and a divisor of 10 the step is 18 px; any error gives
			// at least 1 px and at most SCROLL_MAX_STEP.
			if ((step = Math.abs(scrollError / SCROLL_DIVISOR)) < SCROLL_MIN_STEP) {
				step = SCROLL_MIN_STEP;
			}
			if (step > SCROLL_MAX_STEP) {
				step = SCROLL_MAX_STEP;
			}
			// Scrolling down toward the player stops before the view top would reach the screen
			// height, so the ground never goes above the screen bottom.
			if (scrollError > 0 && currViewY - step > GameRandom.getScreenHeight()) {
				bufOffsetY -= step;
				currViewY -= step;
				scrollTotal -= step;
			}
			if (scrollError < 0) {
				bufOffsetY += step;
				currViewY += step;
				scrollTotal += step;
			}
		}
		// Crossing a whole tile rotates the tile rows and redraws, and bufOffsetY wraps back into
		// the one-tile range.
		if (bufOffsetY >= tileH) {
			bufOffsetY -= tileH;
			scrollTilesUp();
			redrawTileBuffer();
		}
		if (bufOffsetY <= -tileH) {
			bufOffsetY += tileH;
			scrollTilesDown();
			redrawTileBuffer();
		}
	}

	/**
	 * Steps the aim one of 24 directions per frame in spinDirection's sense, wrapping at both
	 * ends.
	 */
	private static void updateAim() {
		if (spinDirection == 0) {
			aimIndex++;
			if (aimIndex > 23) {
				aimIndex = 0;
			}
		}
		if (spinDirection == 1) {
			aimIndex--;
			if (aimIndex < 0) {
				aimIndex = 23;
			}
		}
		// Backward spin wraps aimFrame at 16384, which is 16 frames in fixed point; forward spin
		// is not wrapped here because paintAim takes the frame modulo the frame count.
		if (spinDirection == 0) {
			aimFrame += aimFrameSpeed;
		}
		if (spinDirection == 1) {
			aimFrame -= aimFrameSpeed;
			if (aimFrame < 0) {
				aimFrame += 16384;
			}
		}
		idleClock++;
		if (idleClock >= 8) {
			idleFrame++;
			idleClock = 0;
		}
	}

	/**
	 * Moves the player one frame: the aim velocity is constant and only flyVelY decays, so with
	 * flyDY of 12 px and flyVelY of 4 px the player keeps rising for 16 frames.
	 */
	private static void updateFlight() {
		prevPlayerY = playerY;
		playerX += flyDX;
		playerY += flyDY;
		playerY += flyVelY;
		flyVelY -= GRAVITY;
		// Ascent counts only for aims with flyDY of zero or more, so a downward aim never sets
		// canLand and cannot land back on the branch it left.
		if (!hasAscended && playerY > prevPlayerY && flyDY >= 0) {
			if (DEBUG) {
				new StringBuffer().append("oldY = ").append(prevPlayerY).append(" new = ").append(playerY).toString();
			}
			hasAscended = true;
		}
		if (!hasDescended && playerY < prevPlayerY) {
			hasDescended = true;
		}
		if (!canLand && hasDescended && hasAscended) {
			canLand = true;
		}
		// bounce off the side edges of the 240 px play field
		if (playerX >> 10 < 0) {
			flyDX = -flyDX;
			if (playerX < 0) {
				playerX = 0;
			}
		}
		if (playerX > 245760) {
			flyDX = -flyDX;
			if (playerX > 245760) {
				playerX = 245760;
			}
		}
		// Target search must come before checkLanding, which reads targetBranch.
		findTargetBranch();
		checkLanding();
		if (spinDirection == 0) {
			flyFrame++;
		}
		if (spinDirection == 1) {
			flyFrame--;
		}
		// After a backward count wraps below zero, flyFrame becomes a large positive value so the
		// modulo in paintFlyingPlayer stays non-negative.
		if (flyFrame < 0) {
			flyFrame = 1073741823;
		}
		// Ends the round once the view has scrolled down more than a screen height since the jump,
		// 320 px on a 320 px screen.
		if (scrollTotal - scrollAtJump < fallLimit) {
			gameOver();
		}
	}

	/**
	 * computeScores must run before the message is built, because it fills text ids 10 to 14 with
	 * the numbers; a total of zero is not submitted and the rank stays -1.
	 */
	private static void gameOver() {
		state = 5;
		computeScores();
		int rank = -1;
		if (scores[8] > 0 && HighScoreTable.submitScore(GameView.getModeCode(), scores[8], null, 1)) {
			rank = HighScoreTable.getRank();
		}
		int rankMessage = GameView.getRankTextId(rank);
		String message = new StringBuffer().append(ResourceManager.getText(10)).append("\n")
				.append(ResourceManager.getText(13)).append("\n").append(ResourceManager.getText(12)).append("\n")
				.append(ResourceManager.getText(11)).append("\n").append(ResourceManager.getText(14)).append("\n")
				.append(ResourceManager.getText(rankMessage)).toString();
		GameView.showMessage(message);
		resetScroll();
		GameView.playSound(26, true);
	}

	private static void enterWinState() {
		state = 3;
	}

	/**
	 * Setting scrollTimer to SCROLL_FRAMES switches the eased scroll off, and scrollActive stays
	 * false until the player lands above mid-screen again.
	 */
	private static final void resetScroll() {
		bufOffsetY = 0;
		scrollTotal = 0;
		scrollStepY = 0;
		scrollTimer = SCROLL_FRAMES;
		scrollEaseAccum = 0;
		scrollPrevAccum = 0;
		scrollActive = false;
		scrollStep = 0;
	}

	/**
	 * Counts branches 0 to scores[3] inclusive by colour and skips broken ones. Example in normal
	 * mode: highest branch 10, 4 green, 3 yellow and 2 red give 100 + 200 + 90 + 20 = 410 points.
	 * The counts add to the current values, which start zeroes.
	 */
	private static void computeScores() {
		int levels = scores[3];
		for (int i = 0; i <= levels; i++) {
			if (branchState[i] == 0) {
				scores[0]++;
			}
			if (branchState[i] == 1) {
				scores[1]++;
			}
			if (branchState[i] == 2) {
				scores[2]++;
			}
		}
		scores[7] = scores[3] * (hardMode ? 20 : 10);
		scores[4] = scores[0] * (hardMode ? 70 : 50);
		scores[5] = scores[1] * (hardMode ? 50 : 30);
		scores[6] = scores[2] * (hardMode ? 30 : 10);
		scores[8] = scores[7] + scores[4] + scores[5] + scores[6];
		scoreParams[0] = Integer.toString(scores[0]);
		scoreParams[1] = Integer.toString(hardMode ? 70 : 50);
		ResourceManager.formatText(13, scoreParams);
		scoreParams[0] = Integer.toString(scores[1]);
		scoreParams[1] = Integer.toString(hardMode ? 50 : 30);
		ResourceManager.formatText(12, scoreParams);
		scoreParams[0] = Integer.toString(scores[2]);
		scoreParams[1] = Integer.toString(hardMode ? 30 : 10);
		ResourceManager.formatText(11, scoreParams);
		scoreParams[0] = Integer.toString(scores[3]);
		scoreParams[1] = Integer.toString(hardMode ? 20 : 10);
		ResourceManager.formatText(10, scoreParams);
		ResourceManager.formatText(14, Integer.toString(scores[8]));
		if (DEBUG) {
			new StringBuffer().append(" scores[SCR_LEVELS]         = ").append(scores[3]).toString();
			new StringBuffer().append(" scores[SCR_GREENS]         = ").append(scores[0]).toString();
			new StringBuffer().append(" scores[SCR_YELLOWS]        = ").append(scores[1]).toString();
			new StringBuffer().append(" scores[SCR_REDS]           = ").append(scores[2]).toString();
			new StringBuffer().append(" scores[SCR_LEVELS_TOTAL]   = ").append(scores[7]).toString();
			new StringBuffer().append(" scores[SCR_GREENS_TOTAL]   = ").append(scores[4]).toString();
			new StringBuffer().append(" scores[SCR_YELLOWS_TOTAL]  = ").append(scores[5]).toString();
			new StringBuffer().append(" scores[SCR_REDS_TOTAL]     = ").append(scores[6]).toString();
			new StringBuffer().append(" scores[SCR_TOTAL]          = ").append(scores[8]).toString();
		}
	}

	/**
	 * Called when the view scrolls down: the second row's pair becomes row 0 and the first pair
	 * moves to the end.
	 */
	private static void scrollTilesDown() {
		tileRow = rotatePairsLeft(tileRow);
		if (xOffset > 0) {
			borderFill = rotateLeft(borderFill);
			borderLeft = rotateLeft(borderLeft);
			borderRight = rotateLeft(borderRight);
		}
	}

	/**
	 * Called when the view scrolls up: the last pair becomes row 0, as a new row appears at the
	 * top.
	 */
	private static void scrollTilesUp() {
		tileRow = rotatePairsRight(tileRow);
		if (xOffset > 0) {
			borderFill = rotateRight(borderFill);
			borderLeft = rotateRight(borderLeft);
			borderRight = rotateRight(borderRight);
		}
	}

	/**
	 * Moves every pair two slots right and the last pair to the front: [a,b,c,d,e,f,g,h] becomes
	 * [g,h,a,b,c,d,e,f].
	 */
	private static int[] rotatePairsRight(int[] values) {
		int first = values[values.length - 2];
		int second = values[values.length - 1];
		for (int i = values.length - 1; i >= 2; i--) {
			values[i] = values[i - 2];
		}
		tileRow[0] = first;
		tileRow[1] = second;
		return values;
	}

	/**
	 * Moves every entry one slot right and the last to the front: [p,q,r,s] becomes [s,p,q,r].
	 */
	private static int[] rotateRight(int[] values) {
		int last = values[values.length - 1];
		for (int i = values.length - 1; i >= 1; i--) {
			values[i] = values[i - 1];
		}
		values[0] = last;
		return values;
	}

	/**
	 * Moves every pair two slots left and the first pair to the end: [a,b,c,d,e,f,g,h] becomes
	 * [c,d,e,f,g,h,a,b].
	 */
	private static int[] rotatePairsLeft(int[] values) {
		int first = values[0];
		int second = values[1];
		for (int i = 0; i <= values.length - 3; i++) {
			values[i] = values[i + 2];
		}
		values[values.length - 2] = first;
		values[values.length - 1] = second;
		return values;
	}

	/**
	 * Moves every entry one slot left and the first to the end: [p,q,r,s] becomes [q,r,s,p].
	 */
	private static int[] rotateLeft(int[] values) {
		int first = values[0];
		for (int i = 0; i <= values.length - 2; i++) {
			values[i] = values[i + 1];
		}
		values[values.length - 1] = first;
		return values;
	}

	// restores up to two broken branches above the current one
	private static void regenerateBranches() {
		// Scans upward from the branch above the current one and turns broken branches green,
		// stopping after two; if fewer are broken, it restores all of them.
		int regenerated = 0;
		if (currBranch + 1 < BRANCHES) {
			for (int i = currBranch + 1; i < BRANCHES; i++) {
				if (branchState[i] == 3) {
					branchState[i] = 0;
					regenerated++;
					if (DEBUG) {
						new StringBuffer().append("Branch regenerated = ").append(i).toString();
					}
				}
				if (regenerated == 2) {
					if (DEBUG) {
						return;
					}
					return;
				}
			}
			return;
		}
	}

	/**
	 * Landing needs a target that is not broken; it snaps the player onto the branch centre and
	 * returns to aiming.
	 */
	private static void checkLanding() {
		if (targetBranch != -1 && branchState[targetBranch] < 3) {
			state = 0;
			playerX = branchesX[targetBranch] << 10;
			playerY = branchesY[targetBranch] << 10;
			currBranch = targetBranch;
			currBranchX = branchesX[targetBranch];
			currBranchY = branchesY[targetBranch];
			// The view stays at the ground until the first landing above mid-screen.
			if (!scrollActive && playerY >> 10 > GameRandom.getScreenHeight() >> 1) {
				scrollActive = true;
			}
			if (scrollActive) {
				// An eased scroll is planned only when the jump is long overall and its vertical
				// gap exceeds MIN_DIST_Y; at 240x320, a rise of 100 px passes the 70 px test and,
				// being at least 80, is halved only if the distance exceeds 50.
				int distanceY = Math.abs(branchesY[targetBranch] - branchesY[lastBranch]);
				int distance;
				if ((distance = GameRandom.approximateDistance(branchesX[targetBranch] - branchesX[lastBranch],
						branchesY[targetBranch] - branchesY[lastBranch])) > MIN_BRANCH_DIST && distanceY > MIN_DIST_Y) {
					// The step is signed from the height change, so a downward jump plans a
					// downward ease even though distanceY is absolute.
					scrollStepY = GameRandom.fixedDiv((branchesY[targetBranch] << 10) - (branchesY[lastBranch] << 10),
							BranchJumpGame.SCROLL_FRAMES) >> 10;
					if (distance > MAX_DIST || distanceY < BranchJumpGame.STEEP_GAP_Y) {
						scrollStepY >>= 1;
					}
					scrollTimer = 0;
					scrollEaseAccum = 0;
					scrollPrevAccum = -1;
				}
				if (DEBUG) {
					new StringBuffer().append("distanceG = ").append(distance).toString();
					new StringBuffer().append("distanceY = ").append(distanceY).toString();
					new StringBuffer().append("scrollStepY = ").append(scrollStepY).toString();
				}
				// Near the bottom of the layout the ease restarts with a zero step and ends at
				// once, leaving only the follow scroll.
				if (branchesY[targetBranch] <= safeBottomScrollY) {
					scrollTimer = 0;
					scrollEaseAccum = 0;
					scrollPrevAccum = -1;
					scrollStepY = 0;
				}
			}
			// Landing on a climber's branch starts that climber.
			for (int i = 0; i < climbers.length; i++) {
				if (climbers[i].isOnCell(targetBranch)) {
					climbers[i].start();
				}
			}
			// Remembered so the next jump wears down this branch.
			lastBranch = targetBranch;
		}
	}

	// leaves the current branch, which wears down by one state
	private static void jump() {
		// A green branch (0) becomes yellow, red, then broken on the third jump from it; breaking
		// flags regenerateBranches and spawns the falling effect.
		if (DEBUG) {
			new StringBuffer().append("type = ").append(branchState[lastBranch]).toString();
		}
		if (branchState[lastBranch] < 3) {
			branchState[lastBranch]++;
			if (branchState[lastBranch] == 3) {
				doBranchesRegen = true;
			}
		}
		state = 1;
		launch();
		// Baseline for the fall check in updateFlight.
		scrollAtJump = scrollTotal;
		if (PARTICLE_MODE == 1 && branchState[lastBranch] == 3) {
			spawnParticles(lastBranch, branchState[lastBranch]);
		}
		if (PARTICLE_MODE == 0 && branchState[lastBranch] == 3) {
			spawnDebris(lastBranch, branchState[lastBranch]);
		}
		GameView.playSound(24, false);
	}

	/**
	 * Takes the lowest-indexed branch within HIT_RADIUS; the branch just left is skipped until
	 * canLand is set, and the result is -1 when none is in reach.
	 */
	private static void findTargetBranch() {
		targetBranch = -1;
		int i = 0;
		while (i < BRANCHES) {
			int dx = (playerX >> 10) - branchesX[i];
			int dy = (playerY >> 10) - branchesY[i];
			boolean allowed = canLand || currBranch != i;
			if (!allowed || GameRandom.approximateDistance(dx, dy) >= HIT_RADIUS) {
				i++;
				continue;
			}
			targetBranch = i;
			if (DEBUG) {
				new StringBuffer().append("targetBranch = ").append(targetBranch).toString();
				return;
			}
			break;
		}
	}

	/**
	 * Turns the current aim direction into the flight velocity and picks the spin sense from which
	 * half of the table the aim is in: indices 0 to 11 spin forward and 12 to 23 backward.
	 */
	private static void launch() {
		int x1 = playerX << 10;
		int y1 = -playerY << 10;
		int x2 = BranchJumpGame.targetX;
		int y2 = -targetY;
		int dx = dirX[aimIndex];
		int dy = dirY[aimIndex];
		if (DEBUG) {
			new StringBuffer().append("x1 = ").append(x1).toString();
			new StringBuffer().append("y1 = ").append(y1).toString();
			new StringBuffer().append("x2 = ").append(x2).toString();
			new StringBuffer().append("y2 = ").append(y2).toString();
		}
		flyDX = dx;
		flyDY = dy;
		if (DEBUG) {
			new StringBuffer().append("flyDX = ").append(flyDX).toString();
			new StringBuffer().append("flyDY = ").append(flyDY).toString();
		}
		flyVelY = JUMP_SPEED;
		// The aim animation restarts near the middle frame, one frame further for a backward spin,
		// so the next aim phase starts from a fixed pose.
		int halfFrames = GameRandom.getFrameCount(7) / 2;
		int frame;
		if (aimIndex < dirX.length / 2) {
			spinDirection = 0;
			frame = halfFrames;
		} else {
			spinDirection = 1;
			frame = GameRandom.getFrameCount(7) - halfFrames + 1;
		}
		aimFrame = frame;
		aimFrame <<= 10;
		aimIndex = 0;
		flyFrame = 0;
		hasDescended = false;
		hasAscended = false;
		canLand = false;
	}

	private static void paintBranches(Graphics graphics) {
		for (int i = 0; i < BRANCHES; i++) {
			// Only the branch being stood on while aiming animates; the others show frame 0.
			int frame = state == 0 && currBranch == i ? idleFrame % GameRandom.getFrameCount(4) : 0;
			int sprite = 0;
			// Sprites 4, 5 and 6 show green, yellow and red branches, and sprite 3 a broken one.
			if (branchState[i] == 0) {
				sprite = 4;
			}
			if (branchState[i] == 1) {
				sprite = 5;
			}
			if (branchState[i] == 2) {
				sprite = 6;
			}
			if (branchState[i] == 3) {
				sprite = 3;
				frame = 0;
			}
			int width = GameRandom.getSpriteWidth(sprite);
			int height = GameRandom.getSpriteHeight(sprite);
			GameRandom.drawSpriteFrame(graphics, sprite, branchesX[i] - (width >> 1),
					-branchesY[i] + currViewY - (height >> 1), frame);
		}
	}

	private static void paintAim(Graphics graphics) {
		// The per-frame offsets align each aim frame with the player's point.
		int x = playerX >> 10;
		int y = -(playerY >> 10) + currViewY;
		int frame = (aimFrame >> 10) % GameRandom.getFrameCount(7);
		GameRandom.drawSpriteFrame(graphics, 7, x - frameOffsetX[frame], y - frameOffsetY[frame], frame);
	}

	private static void paintFlyingPlayer(Graphics graphics) {
		int width = GameRandom.getSpriteWidth(8);
		int height = GameRandom.getSpriteHeight(8);
		GameRandom.drawSpriteFrame(graphics, 8, (playerX >> 10) - (width >> 1), -(playerY >> 10) + currViewY - (height >> 1),
				flyFrame % GameRandom.getFrameCount(8));
	}

	private static void setQuad(int[] data, int offset, int v0, int v1, int v2, int v3) {
		data[offset + 0] = v0;
		data[offset + 1] = v1;
		data[offset + 2] = v2;
		data[offset + 3] = v3;
	}

	/**
	 * Fills the first 50 slots in order, then reuses the first slot whose life is zero or less;
	 * when all 50 are alive, the particle is dropped.
	 */
	private static void addParticle(int life, int x, int y, int type) {
		if (particleCount < 50) {
			int offset = particleCount * 4;
			setQuad(particleData, offset, type, life, x, y);
			particleCount++;
			return;
		}
		// all slots used: reuse the first dead one
		for (int i = 0; i < 50; i++) {
			int offset = i * 4;
			if (particleData[offset + 1] <= 0) {
				setQuad(particleData, offset, type, life, x, y);
				return;
			}
		}
	}

	/**
	 * Spawns one particle per pixel column across the width of sprite 4, each with its own life
	 * from GameRandom.randomRange(0, 30), so they fall apart unevenly.
	 */
	private static void spawnParticles(int branch, int type) {
		if (DEBUG) {
			new StringBuffer().append("generating particles for branch = ").append(branch).toString();
		}
		int width = GameRandom.getSpriteWidth(4);
		int y = branchesY[branch];
		int left = branchesX[branch] - (width >> 1);
		for (int i = 0; i < width; i++) {
			addParticle(GameRandom.randomRange(0, 30), left + i, y, type);
		}
	}

	/**
	 * Takes the first of the 5 slots that has no life left; when all are busy, nothing is spawned.
	 */
	private static void spawnDebris(int branch, int type) {
		for (int i = 0; i < 5; i++) {
			int offset = i * 4;
			if (debrisData[offset + 1] <= 0) {
				setQuad(debrisData, offset, type, debrisLife, branchesX[branch], branchesY[branch]);
				return;
			}
		}
	}

	/**
	 * Once life drops below 20 a particle falls faster each frame: 1 px at life 19 up to 10 px at
	 * life 0.
	 */
	private static void updateParticles() {
		for (int i = 0; i < particleCount; i++) {
			if (particleData[i * 4 + 1] > 0) {
				int life = --particleData[i * 4 + 1];
				if (life < 20) {
					particleData[i * 4 + 3] -= 10 - (life >> 1);
				}
			}
		}
	}

	/**
	 * Debris starts falling below debrisFallStart and speeds up: on a 320 px screen it drops 1 px
	 * at life 149 and 75 px at life 0.
	 */
	private static void updateDebris() {
		for (int i = 0; i < 5; i++) {
			if (debrisData[i * 4 + 1] > 0) {
				int life = --debrisData[i * 4 + 1];
				if (life < debrisFallStart) {
					debrisData[i * 4 + 3] -= (debrisFallStart >> 1) - (life >> 1);
				}
			}
		}
	}

	/**
	 * Particles brighten as their life runs out: level is 255 - life * 8, so life 20 gives 95 and
	 * a red particle gets 190.
	 */
	private static void paintParticles(Graphics graphics) {
		for (int i = 0; i < particleCount; i++) {
			int offset = i * 4;
			int life;
			if ((life = particleData[offset + 1]) > 0) {
				int x = particleData[offset + 2];
				int y = particleData[offset + 3];
				// Stored types are branch states and the 1 is removed here, so a broken branch (3)
				// gives type 2, which is red.
				int type = particleData[offset + 0] - 1;
				// Skips particles below the bottom edge of the view.
				if (y > currViewY - GameRandom.getScreenHeight()) {
					int level;
					if ((level = 255 - life * 8) > 255) {
						level = 255;
					}
					int red = type == 2 ? level * 2 : 0;
					int green = type == 0 ? level : 0;
					if (type == 1) {
						green = level;
						red = level;
					}
					if (green > 255) {
						green = 255;
					}
					if (red > 255) {
						red = 255;
					}
					graphics.setColor(red, green, 0);
					graphics.fillRect(x - 1, -(y - 1) + currViewY, 2, 2);
				}
			}
		}
	}

	private static void paintDebris(Graphics graphics) {
		for (int i = 0; i < 5; i++) {
			int offset = i * 4;
			int life;
			if ((life = debrisData[offset + 1]) > 0) {
				int x = debrisData[offset + 2];
				int y = debrisData[offset + 3];
				// The same type shift picks the green, yellow or red branch sprite for the falling
				// piece.
				int type = debrisData[offset + 0] - 1;
				if (y > currViewY - GameRandom.getScreenHeight()) {
					int sprite = 0;
					if (type == 0) {
						sprite = 4;
					}
					if (type == 1) {
						sprite = 5;
					}
					if (type == 2) {
						sprite = 6;
					}
					int width = GameRandom.getSpriteWidth(sprite);
					int height = GameRandom.getSpriteHeight(sprite);
					GameRandom.drawSpriteFrame(graphics, sprite, x - (width >> 1), -y + currViewY - (height >> 1), 0);
				}
			}
		}
	}

	private static void paintTileBuffer(Graphics graphics) {
		// The buffer starts one tile above the screen, so a positive offset still has a drawn row
		// covering the top edge.
		graphics.drawImage(tileBuffer, 0, -tileH + bufOffsetY, 0);
	}

	/**
	 * Row r uses the pair at index 2r, wrapping, so 8 tile ids repeat every 4 rows; border tiles
	 * also repeat every 4 rows.
	 */
	private static void redrawTileBuffer() {
		int tileIndex = 0;
		int borderIndex = 0;
		for (int row = 0; row < tileRows + 2; row++) {
			drawTileRow(tileRow[tileIndex], tileRow[tileIndex + 1], row);
			if (xOffset > 0) {
				drawBorderRow(borderLeft[borderIndex], borderFill[borderIndex], borderRight[borderIndex], row);
			}
			tileIndex += 2;
			borderIndex++;
			if (tileIndex >= tileRow.length) {
				tileIndex = 0;
			}
			if (borderIndex >= BORDER_LEFT_TILES.length) {
				borderIndex = 0;
			}
		}
	}

	/**
	 * Starts at xOffset and alternates the two tiles across the row.
	 */
	private static void drawTileRow(int evenTile, int oddTile, int row) {
		int x = BranchJumpGame.xOffset;
		int y = row * tileH;
		for (int i = 0; i < tilesPerRow; i++) {
			int tile = i % 2 == 0 ? evenTile : oddTile;
			bufferGraphics.drawImage(ResourceManager.getImage(tile), x, y, 0);
			x += tileW;
		}
	}

	/**
	 * Draws leftward from the left edge of the play field and rightward from its right edge, with
	 * the edge tile nearest the field.
	 */
	private static void drawBorderRow(int leftEdge, int fill, int rightEdge, int row) {
		int x = xOffset - sideBorderW;
		int y = row * sideBorderH;
		for (int i = 0; i < sideBorderCols; i++) {
			int tile = i == 0 ? leftEdge : fill;
			bufferGraphics.drawImage(ResourceManager.getImage(tile), x, y, 0);
			x -= sideBorderW;
		}
		int rightX = GameRandom.getScreenWidth() - xOffset;
		int rightY = row * sideBorderH;
		for (int i = 0; i < sideBorderCols; i++) {
			int tile = i == 0 ? rightEdge : fill;
			bufferGraphics.drawImage(ResourceManager.getImage(tile), rightX, rightY, 0);
			rightX += sideBorderW;
		}
	}

	/**
	 * Entry 0 is the left edge piece, 1 the fill and 2 the right edge piece.
	 */
	private static void paintBorderRow(Graphics graphics, int[] tiles, int y) {
		int x = xOffset - wallTileW;
		for (int i = 0; i < sideBorderCols; i++) {
			GameRandom.drawSprite(graphics, tiles[i == 0 ? 0 : 1], x, y, true, 0);
			x -= sideBorderW;
		}
		int rightX = GameRandom.getScreenWidth() - xOffset;
		for (int i = 0; i < sideBorderCols; i++) {
			GameRandom.drawSprite(graphics, tiles[i == 0 ? 2 : 1], rightX, y, true, 0);
			rightX += sideBorderW;
		}
	}

	// paints the finish area above the last branch and the ground at the start
	private static void paintFinishAndGround(Graphics graphics) {
		int finishH = ResourceManager.getImage(66).getHeight();
		int viewY;
		int viewBottom = (viewY = BranchJumpGame.currViewY) - GameRandom.getScreenHeight();
		int finishY;
		int finishTextY = (finishY = branchesY[BRANCHES - 1]) + (halfScreenH >> 1) - finishH;
		int gradientTop = finishY + finishAreaH - finishH / 2;
		int groundH = ResourceManager.getImage(67).getHeight();
		// The gradient is drawn while any part of the area from the finish image up to finishAreaH
		// above the last branch is in view.
		if (viewY > finishY - finishH && viewBottom < finishY + finishAreaH) {
			int count = GameRandom.getScreenWidth() / finishGradient.getWidth() + 1;
			for (int i = 0; i < count; i++) {
				int x = i * finishGradient.getWidth();
				if (xOffset + x < GameRandom.getScreenWidth()) {
					graphics.drawImage(finishGradient, x, -gradientTop + BranchJumpGame.currViewY, 0);
				}
			}
			GameView.drawColumns(-finishTextY + BranchJumpGame.currViewY);
		}
		if (viewY > finishY - finishH && viewBottom < finishY) {
			graphics.drawImage(ResourceManager.getImage(66), xOffset, -finishY + BranchJumpGame.currViewY, 0);
			if (xOffset > 0) {
				paintBorderRow(graphics, TOP_BORDER_TILES, -finishY + BranchJumpGame.currViewY);
			}
		}
		// The ground image is drawn while the view bottom is below its height; at the start the
		// view bottom is 0, so it sits at the screen bottom.
		if (viewBottom < groundH) {
			graphics.drawImage(ResourceManager.getImage(67), xOffset, -groundH + BranchJumpGame.currViewY, 0);
			if (xOffset > 0) {
				paintBorderRow(graphics, GROUND_BORDER_TILES, -groundH + BranchJumpGame.currViewY);
			}
		}
	}

	/**
	 * Background and finish art use screen coordinates; the translation shifts everything in the
	 * 240 px field by xOffset, and it is undone before the progress bar, which sits at the right
	 * screen edge.
	 */
	public static void paint(Graphics graphics) {
		paintTileBuffer(graphics);
		paintFinishAndGround(graphics);
		if (xOffset > 0) {
			graphics.translate(xOffset, 0);
		}
		if (state == 0 || state == 1) {
			for (int i = 0; i < climbers.length; i++) {
				climbers[i].draw(graphics);
			}
		}
		if (state == 0) {
			paintAim(graphics);
		}
		paintBranches(graphics);
		if (state == 1) {
			paintFlyingPlayer(graphics);
		}
		if (PARTICLE_MODE == 1) {
			paintParticles(graphics);
		}
		if (PARTICLE_MODE == 0) {
			paintDebris(graphics);
		}
		GameView.refreshCounter(1);
		Image image = GameView.getCounterImage(1);
		// Centres the counter over the 240 px field, as the shift applies after the subtraction:
		// (240 - width) >> 1.
		graphics.drawImage(image, 240 - image.getWidth() >> 1, GameRandom.getScreenHeight() - image.getHeight(), 0);
		if (state == 3) {
			paintWinAnimation(graphics, endFrame % GameRandom.getFrameCount(9), 0);
		}
		if (state == 4) {
			paintWinAnimation(graphics, GameRandom.getFrameCount(9) - 1, 0);
		}
		if (xOffset > 0) {
			graphics.translate(-xOffset, 0);
		}
		paintProgressBar(graphics);
		if (state == 5) {
			// The win pose passes xOffset explicitly because the translation has already been
			// undone.
			if (currBranch == BRANCHES - 1) {
				paintWinAnimation(graphics, GameRandom.getFrameCount(9) - 1, xOffset);
			}
			GameView.drawMessage(graphics);
		}
	}

	/**
	 * Draws one icon per branch from the last branch at the top down to branch 0; the icon frame
	 * is 3 minus the branch state, so green shows frame 3 and broken frame 0.
	 */
	private static void paintProgressBar(Graphics graphics) {
		int x = BranchJumpGame.barX;
		int y = BranchJumpGame.barY;
		graphics.drawImage(ResourceManager.getImage(73), x, y, 0);
		int midY = y + barTopH;
		for (int i = 0; i < barMidCount; i++) {
			graphics.drawImage(ResourceManager.getImage(75), x, midY, 0);
			midY += barMidH;
		}
		graphics.drawImage(ResourceManager.getImage(74), x, midY, 0);
		int last = BRANCHES - 1;
		int iconX = GameRandom.getScreenWidth() - (barW + barIconW >> 1);
		int iconY = BranchJumpGame.barY + barTopH + (barMidTotalH - barStepH * last >> 1);
		for (int i = 0; i <= last; i++) {
			int frame = 0;
			int branch;
			if ((branch = last - i) < branchState.length) {
				frame = 3 - branchState[branch];
			}
			GameRandom.drawSpriteFrame(graphics, 2, iconX, iconY, frame);
			iconY += barStepH;
		}
		int markerX = GameRandom.getScreenWidth() - (barW + markerW >> 1);
		graphics.drawImage(ResourceManager.getImage(56), markerX, markerY, 0);
	}

	private static void updateProgressMarker() {
		// Each branch reached moves the target up by one barStepH; the marker then moves toward it
		// 1 px per frame.
		markerTargetY = barY + barTopH + (barMidTotalH - barStepH * BRANCHES >> 1) - (markerH >> 1);
		markerTargetY += barStepH * (BRANCHES - currBranch);
		if (markerY < markerTargetY) {
			markerY++;
		}
		if (markerY > markerTargetY) {
			markerY--;
		}
	}

	/**
	 * Rounds the middle section up to whole images: with 39 branches and an 8 px step, 312 px of
	 * icons need 16 images of 20 px, which is 320 px, and the whole bar is centred vertically.
	 */
	private static void initProgressBar() {
		barTopH = ResourceManager.getImage(73).getHeight();
		barW = ResourceManager.getImage(73).getWidth();
		barMidH = ResourceManager.getImage(75).getHeight();
		barBottomH = ResourceManager.getImage(74).getHeight();
		markerW = ResourceManager.getImage(56).getWidth();
		markerH = ResourceManager.getImage(56).getHeight();
		barTotalH = 0;
		barStepH = GameRandom.getSpriteHeight(2) + 1;
		barIconW = GameRandom.getSpriteWidth(2);
		barMidTotalH = barStepH * BRANCHES;
		barMidCount = barMidTotalH / barMidH;
		if (barMidTotalH % barMidH != 0) {
			barMidCount++;
		}
		barMidTotalH = barMidCount * barMidH;
		barTotalH = barMidTotalH + barTopH + barBottomH;
		barX = GameRandom.getScreenWidth() - barW;
		barY = GameRandom.getScreenHeight() - barTotalH >> 1;
		markerTargetY = barY + barTopH + (barMidTotalH - barStepH * BRANCHES >> 1) - (markerH >> 1);
		// The marker starts at the bottom of the icon column, matching branch 0.
		markerTargetY += barStepH * BRANCHES;
		markerY = markerTargetY;
	}

	private static void paintWinAnimation(Graphics graphics, int frame, int shiftX) {
		// Anchored by its bottom edge at the player's position, centred horizontally.
		int width = GameRandom.getSpriteWidth(9);
		int height = GameRandom.getSpriteHeight(9);
		GameRandom.drawSpriteFrame(graphics, 9, (playerX >> 10) - (width >> 1) + shiftX,
				-(playerY >> 10) + currViewY - height, frame);
	}

	// level pattern: 0 left branch, 1 right branch, 2 a left/right pair
	private static void generateBranches(int count) {
		// First picks a pattern for each level until count branches are covered, redrawing any
		// pair that follows another pair; near the end it draws from a smaller range.
		int generated = 0;
		int levelCount = 0;
		int[] levels = new int[count];
		while (generated < count) {
			if (generated < count - 3) {
				levels[levelCount] = GameRandom.randomRange(0, 3);
			} else {
				levels[levelCount] = GameRandom.randomRange(0, 2);
			}
			if (levelCount > 0 && levels[levelCount - 1] == levels[levelCount] && levels[levelCount] == 2) {
				levels[levelCount] = GameRandom.randomRange(0, 2);
				if (DEBUG) {
					new StringBuffer().append("Fixing level ").append(levelCount).append(" | new val = ")
							.append(levels[levelCount]).toString();
				}
			}
			if (levels[levelCount] == 2) {
				generated += 2;
			} else {
				generated++;
			}
			if (DEBUG) {
				new StringBuffer().append("lev = ").append(levelCount).append(" | val = ").append(levels[levelCount])
						.toString();
			}
			levelCount++;
		}
		if (DEBUG) {
			new StringBuffer().append("levels generated = ").append(levelCount).toString();
			new StringBuffer().append("cnt = ").append(generated).toString();
		}
		// Branch 0 sits at the centre of the field, and each later branch is stepMin to stepMax
		// above the previous one.
		branchesX[0] = 120;
		branchesY[0] = branchesGen_firstY;
		int branch = 1;
		int lastY = branchesY[0];
		for (int i = 0; i < levelCount; i++) {
			if (levels[i] == 0) {
				// At 240x320, left branches land between x 45 and 120 and right branches between
				// 120 and 195.
				branchesX[branch] = GameRandom.randomRange(branchesGen_xBorder, 120);
				branchesY[branch] = GameRandom.randomRange(lastY + branchesGen_stepMin, lastY + branchesGen_stepMax);
				lastY = branchesY[branch];
				branch++;
			}
			if (levels[i] == 1) {
				branchesX[branch] = GameRandom.randomRange(120, 240 - branchesGen_xBorder);
				branchesY[branch] = GameRandom.randomRange(lastY + branchesGen_stepMin, lastY + branchesGen_stepMax);
				lastY = branchesY[branch];
				branch++;
			}
			if (levels[i] == 2) {
				branchesX[branch] = GameRandom.randomRange(branchesGen_xBorder, 120);
				branchesY[branch] = GameRandom.randomRange(lastY + branchesGen_stepMin, lastY + branchesGen_stepMax);
				int minRightX;
				// The right branch of a pair keeps at least pairGap from the left one within the
				// right half: a left branch at 60 gives a right branch from 160 to 195.
				if ((minRightX = branchesX[branch] + branchesGen_pairGap) < 120) {
					minRightX = 120;
				}
				if (minRightX > 240 - branchesGen_xBorder) {
					minRightX = 240 - branchesGen_xBorder;
				}
				new StringBuffer().append("SCREEN_W - branchesGen_xBorder = ").append(240 - branchesGen_xBorder)
						.toString();
				branchesX[branch + 1] = GameRandom.randomRange(minRightX, 240 - branchesGen_xBorder);
				branchesY[branch + 1] = GameRandom.randomRange(lastY + branchesGen_stepMin,
						lastY + branchesGen_stepMax);
				lastY = branchesY[branch + 1];
				branch += 2;
			}
			// Stops when the array is full, as the patterns may cover more than count branches.
			if (branch > count - 1) {
				break;
			}
		}
		// The last branch is always centred, under the finish area.
		branchesX[BRANCHES - 1] = 120;
		if (DEBUG) {
			new StringBuffer().append("branches  = ").append(branch).toString();
		}
	}

	public static int getCurrViewY() {
		return currViewY;
	}

	public static int getFrameCounter() {
		return frameCounter;
	}

	public static int getCurrBranch() {
		return currBranch;
	}

	public static int getState() {
		return state;
	}

	/**
	 * Returns its argument, so a caller can use the call inside an expression.
	 */
	public static boolean setJumpRequested(boolean requested) {
		BranchJumpGame.jumpRequested = requested;
		return requested;
	}

	/**
	 * Returns the live array, so callers see and can change the same branch states.
	 */
	public static int[] getBranchState() {
		return branchState;
	}

	public static boolean isDebug() {
		return DEBUG;
	}

	public static Climber[] getClimbers() {
		return climbers;
	}

	public static int getBranchCount() {
		return BRANCHES;
	}

	public static int[] getBranchesX() {
		return branchesX;
	}

	public static int[] getBranchesY() {
		return branchesY;
	}

	public static int getScrollFrames() {
		return SCROLL_FRAMES;
	}
}
