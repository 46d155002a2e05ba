/*
 * Runs a side-scrolling launch game: the player locks an angle and then a power on oscillating
 * gauges, the launcher fires the penguin body, and the penguin flies, bounces and slides over a
 * ring of randomly generated terrain tiles while the camera follows it. All state is static and
 * shared, so load must run before start and paint, and unload drops the images and terrain again.
 * Each update advances one tick of a phase machine (0 aiming, 1 flight, 2 result message),
 * animates tiles, appends at most one tile, and recomputes camera and score; paint then draws that
 * state. Penguin, flyer and ghost positions and velocities are in 1/1024 pixel units with y
 * growing upward, and become screen rows as groundY minus height plus cameraY. Hit boxes read from
 * resource tables choose a reaction by box type, and a flyer can catch the penguin at a predicted
 * apex and carry it before releasing it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PenguinSlide {
	/**
	 * Screen row of world height 0; load sets it to screen height minus horizonY, and every draw
	 * turns an upward world height h into the row groundY - h.
	 */
	private static int groundY;
	private static int horizonY;
	/**
	 * Physics tuning in the same 1/1024 units as velocities, each produced by GameRandom.fixedMul
	 * with 1024; maxSlideSpeed is the speed below which applyMinSpeed replaces horizontal speed
	 * and under which the left-edge check pushes the penguin right.
	 */
	private static int maxSlideSpeed = GameRandom.fixedMul(1024, 1500);
	private static int slopeBaseX = GameRandom.fixedMul(1024, 30480);
	private static int friction = GameRandom.fixedMul(1024, 356);
	private static int airDrag = GameRandom.fixedMul(1024, 48);
	private static int brakeForce = GameRandom.fixedMul(1024, 356);
	private static int slopeMinStep = GameRandom.fixedMul(1024, 7500);
	/**
	 * Vertical step of the flyer while it carries the penguin before trailing begins; updateFlyer
	 * negates it in mode 3 so the empty flyer moves the opposite way and leaves.
	 */
	private static int steepSlope = GameRandom.fixedMul(1024, -1568);
	private static int gentleSlope = GameRandom.fixedMul(1024, 5000);
	/**
	 * gentleSlope and jumpBoost are the velocity given to the penguin when the flyer releases it;
	 * poleX and poleY are the velocity given by a type-3 tile's pole launch.
	 */
	private static int jumpBoost = GameRandom.fixedMul(1024, -128);
	private static int poleX = GameRandom.fixedMul(1024, 15320);
	private static int poleY = GameRandom.fixedMul(1024, 0);
	/**
	 * Gap and distance bounds below are shifted right by 10 in the static block, so unlike the
	 * physics constants they are whole pixels.
	 */
	private static int plainGapMinAfterClass1;
	private static int gapMin;
	private static int gapMax;
	private static int plainGapMin;
	private static int class1GapMin;
	private static int class1GapMax;
	private static int startOffset;
	private static int flipSpeed;
	private static int tileSpan;
	private static int bonusDistance;
	/**
	 * Launch angle in degrees, swept by stepTiltX between 0 and 85 and clamped to 0..90 after the
	 * jitter applied on fire.
	 */
	private static int tiltAngle;
	private static int tiltStep;
	/**
	 * Set once the angle is locked; standing is set once the power is locked, and both together
	 * move the launcher to its firing animation.
	 */
	private static boolean launched;
	/**
	 * Launch power, swept by stepTiltZ between 15 and 70; 70 gives the full slopeBaseX speed.
	 */
	private static int tiltX;
	private static boolean standing;
	/**
	 * 0 aiming, 1 penguin in flight, 2 result message shown until fire restarts the game.
	 */
	private static int phase;
	private static Image skyImage;
	private static Image midImage;
	private static Image iceImage;
	private static Image waterImage;
	/**
	 * Launcher states: 0 raising animation, 1 aiming, 2 firing animation, 3 waiting to scroll off
	 * screen, 4 gone and no longer drawn.
	 */
	private static int subState;
	/**
	 * Launcher frame index; it runs 0..4 in state 0 and keeps counting from there in state 2,
	 * where frame 8 fires.
	 */
	private static int subTimer;
	/**
	 * Launcher position in whole pixels, not 1/1024 units, placed 65 px left of the penguin.
	 */
	private static PhysicsBody player;
	private static int subStart;
	private static PhysicsBody penguin;
	/**
	 * Penguin position before the last velocity step, used by checkCollisions to tell which side
	 * of a box was entered.
	 */
	private static PhysicsBody prevPenguin;
	/**
	 * Position the penguin is snapped to after a solid hit, just outside the box side it came
	 * through.
	 */
	private static PhysicsBody bounceTarget;
	private static PhysicsBody velocity;
	/**
	 * Last non-zero horizontal velocity; it chooses facing and the direction of nudges and minimum
	 * speeds when velocity.x is zero or reversed.
	 */
	private static int lastSpeed;
	/**
	 * Set when a type-3 tile catches the penguin; it hides the penguin and stops its physics until
	 * updateTiles pole-launches it.
	 */
	private static boolean landed;
	/**
	 * Set while the flyer carries the penguin, which stops updatePenguin and drawPenguin;
	 * drawFlyer draws the penguin instead.
	 */
	private static boolean paused;
	/**
	 * Flyer mode: 0 none, 1 flying toward the predicted apex, 2 carrying the penguin, 3 flying
	 * away empty.
	 */
	private static int animMode;
	/**
	 * Reference captured on entering slide state 1 (entry vertical speed) or 2 (entry height),
	 * used to interpolate the penguin frame.
	 */
	private static int targetFrame;
	private static int frameIndex;
	private static int frameSet;
	/**
	 * Penguin pose: 0 rest, 1 rising, 2 falling, 3 looping sprite 41.
	 */
	private static int slideState;
	private static PhysicsBody flyer;
	/**
	 * Flyer animation frame, bounced between 0 and the last frame of sprite 40 with wobbleDir as
	 * the step.
	 */
	private static int wobble;
	private static int wobbleDir;
	private static int stateStartTick;
	/**
	 * Flyer x when trailing began; the distance from it drives the sine path and the bonusDistance
	 * release.
	 */
	private static int slopeStartX;
	private static boolean trailing;
	/**
	 * Predicted apex position of the penguin shifted to where the flyer must be; ghostVel is the
	 * per-tick flyer step that reaches it in the predicted number of ticks.
	 */
	private static PhysicsBody ghost;
	/**
	 * Set once predictLanding succeeds; the next flight tick turns it into flyer mode 1.
	 */
	private static boolean slideDone;
	private static PhysicsBody ghostVel;

	static {
		// Computed in 1/1024 units and shifted right by 10 to whole pixels, because terrain x
		// values and gaps are stored in pixels.
		plainGapMinAfterClass1 = GameRandom.fixedMul(1024, 10240) >> 10;
		gapMin = GameRandom.fixedMul(1024, 10240) >> 10;
		gapMax = GameRandom.fixedMul(1024, 655360) >> 10;
		plainGapMin = GameRandom.fixedMul(1024, 409600) >> 10;
		class1GapMin = GameRandom.fixedMul(1024, 819200) >> 10;
		class1GapMax = GameRandom.fixedMul(1024, 921600) >> 10;
		startOffset = GameRandom.fixedMul(1024, 348160) >> 10;
		flipSpeed = GameRandom.fixedMul(1024, 4000);
		tileSpan = GameRandom.fixedMul(1024, 1536000) >> 10;
		bonusDistance = GameRandom.fixedMul(1024, 358400) >> 10;
		// Bodies are allocated once here and only mutated afterwards, so the fields never need
		// null checks.
		player = new PhysicsBody();
		penguin = new PhysicsBody();
		prevPenguin = new PhysicsBody();
		bounceTarget = new PhysicsBody();
		velocity = new PhysicsBody();
		flyer = new PhysicsBody();
		ghost = new PhysicsBody();
		ghostVel = new PhysicsBody();
	}

	/**
	 * Score derived from distance; it can be negative before the penguin passes the start tile,
	 * which setPhase clamps to 0 for display.
	 */
	private static int bestScore;
	/**
	 * High-score rank for the result message, or -1 when no rank was obtained.
	 */
	private static int rankSlot;
	/**
	 * Minimap background strip made of iconCount copies of sprite 143, built once in load.
	 */
	private static Image hudBar;
	/**
	 * Signed per-tick change of tiltX; its sign flips at the 15 and 70 limits.
	 */
	private static int powerStep;

	/* Picks the penguin sprite from the current or, when standing still, the last horizontal direction. */
	private static final int penguinFrameSet() {
		// Stays 13 when both the current and the last horizontal speed are zero.
		int spriteId = 13;
		if (velocity.x > 0 || (velocity.x >= 0 && lastSpeed > 0)) {
			spriteId = 13;
		} else if (velocity.x < 0 || (velocity.x >= 0 && lastSpeed < 0)) {
			spriteId = 14;
		}
		return spriteId;
	}

	/**
	 * Chooses the penguin frame from slideState, interpolating over quarters of sprite 13's
	 * frames: falling uses the first quarter and a bit, rising uses the last quarter.
	 */
	private static final void updatePenguinFrame() {
		int frame = 0;
		int frameCount = GameRandom.getFrameCount(13);
		int quarter = frameCount >> 2;
		int spriteId = penguinFrameSet();
		switch (slideState) {
			case 0:
				frame = 0;
				break;
			case 2:
				// Falling: frame = 1.25 quarters times the fraction of the entry height already
				// lost; e.g. 16 frames (quarter 4) and half the height gone gives 5 * 0.5 = 2;
				// reaching a full quarter ends the fall pose.
				frame = (GameRandom.fixedMul(
					quarter + (quarter >> 2) << 10,
					GameRandom.fixedDiv(targetFrame - penguin.y, targetFrame)) >> 10);
				if (frame >= quarter) {
					setSlideState(0);
				}
				break;
			case 1:
				// Rising: entry speed gives quarter - quarter - 1 = -1, and as velocity.y drops to
				// 0 it grows to quarter - 1; with quarter 4 that is -1..3, shifted below by 3
				// quarters to frames 11..15.
				frame = (quarter
					- (GameRandom.fixedMul(quarter << 10,
							GameRandom.fixedDiv(velocity.y, targetFrame)) >> 10)
					- 1);
				// A value above quarter means velocity.y has gone well below zero, so the pose
				// switches to falling.
				if (frame > quarter) {
					setSlideState(2);
				}
				frame += quarter * 3;
				break;
			case 3:
				spriteId = 41;
				// Advances sprite 41 one frame every second tick, wrapping at its frame count.
				frame = (tick >> 1) % GameRandom.getFrameCount(41);
				break;
		}
		if (frameIndex < 0 || frameIndex >= GameRandom.getFrameCount(13))
			new StringBuffer().append("penguin frame : ").append(frameIndex).toString();
		frameIndex = frame;
		frameSet = spriteId;
	}

	private static final void drawPenguin() {
		if (frameIndex < 0 || frameIndex >= GameRandom.getFrameCount(13))
			new StringBuffer().append("penguin frame : ").append(frameIndex).toString();
		// Screen x subtracts cameraX; screen y puts the sprite's bottom at the penguin height
		// using sprite 13's height for every frame set.
		GameRandom.drawFrameAt(frameSet, (penguin.x >> 10) - cameraX,
			(groundY - (penguin.y >> 10)
				- GameRandom.getSpriteHeight(13) + cameraY),
			frameIndex);
	}

	/**
	 * Horizontal scroll in pixels, from computeCameraX.
	 */
	private static int cameraX;
	/**
	 * Downward draw offset used on screens shorter than 320 to keep a high penguin visible; capped
	 * at 320 minus screen height.
	 */
	private static int cameraY;
	/**
	 * How many pixels shorter than 320 the screen is; layouts built for 320 rows are drawn that
	 * much higher.
	 */
	private static int cameraShift;
	/**
	 * Update counter; most cadences are MathUtil.isEvery checks against differences from it.
	 */
	private static int tick;
	private static boolean easyMode;

	/**
	 * Resets a whole game; update also calls it from the result phase when fire is pressed.
	 */
	public static final void start(boolean easy) {
		easyMode = easy;
		tick = 0;
		generateTerrain();
		GameView.resetSound();
		// The penguin must be placed before placeLauncher and computeCameraX, which both read
		// penguin.x.
		resetPenguin();
		placeLauncher();
		resetAnim();
		resetCounters();
		cameraX = computeCameraX();
		cameraY = 0;
		GameView.layoutColumns();
		// Phase 0 resets the aim and launcher sub state and places the launcher again.
		setPhase(0);
	}

	private static final void resetPenguin() {
		// Starts three quarters of startOffset right of the origin, converted to 1/1024 units;
		// e.g. startOffset 340 gives x 255 px.
		penguin.set((startOffset - (startOffset >> 2)) << 10, 0);
		velocity.set(0, 0);
		lastSpeed = 0;
		landed = false;
		paused = false;
		setSlideState(0);
	}

	private static final void resetAnim() {
		animMode = 0;
		wobble = 0;
		wobbleDir = 1;
		trailing = false;
		slideDone = false;
	}

	private static final void resetCounters() {
		// Counter 5 shows the score, 6 the lives (starting at 5 like the lives field), and 7 is
		// fed cameraX each update.
		GameView.setCounter(5, 0);
		GameView.setCounter(6, 5);
		GameView.setCounter(7, -1);
		bestScore = 0;
		lives = 5;
	}

	/* The score grows with the distance covered since the start tile. */
	private static final void updateScore() {
		// 102400 is 100 in 1/1024 units, so the score rises 100 per tileSpan, matching the marker
		// labels; distance runs from startX to the penguin's right edge, e.g. 2.5 tileSpans gives
		// 250.
		int width = GameRandom.getSpriteWidth(13) << 10;
		bestScore = GameRandom.fixedMul(GameRandom.fixedDiv(102400, tileSpan << 10),
			penguin.x - (startX << 10) + width) >> 10;
		GameView.setCounter(5, bestScore);
	}

	private static final void placeLauncher() {
		// Launcher sits 65 px behind the penguin and 7 px above ground.
		player.x = (penguin.x >> 10) - 65;
		player.y = 7;
	}

	public static final void load() {
		// Base bottom margin is 43 rows; screens taller than 320 add 60 percent of the excess,
		// e.g. 400 rows gives 43 + 48 = 91 and groundY 309, while shorter screens record the
		// shortfall in cameraShift.
		horizonY = 43;
		if (GameRandom.getScreenHeight() > 320)
			horizonY += ((GameRandom.getScreenHeight() - 320) * 60) / 100;
		else if (GameRandom.getScreenHeight() < 320)
			cameraShift = 320 - GameRandom.getScreenHeight();
		groundY = GameRandom.getScreenHeight() - horizonY;
		GameView.createCounter(5, 15317359);
		GameView.createCounter(6, 15317359);
		GameView.createCounter(7, 15317359);
		int iconCount = ResourceManager.getPixel(44, 7, 2);
		int barWidth = iconCount * ResourceManager.getWidth(143);
		// The minimap strip is built only when absent, so repeated loads reuse it until unload
		// clears it.
		if (hudBar == null) {
			hudBar = Image.createImage(barWidth,
				ResourceManager.getHeight(143));
			Graphics gr = hudBar.getGraphics();
			for (int icon = 0; icon < iconCount; icon++)
				GameRandom.drawSprite(gr, 143,
					icon * ResourceManager.getWidth(143), 0,
					false, 0);
		}
		createBackground();
		int shoreHeight = ResourceManager.getHeight(128);
		GameView.setColumns(shoreHeight);
	}

	/**
	 * After this, load must run again before start or paint, because terrain and the layer images
	 * are null.
	 */
	public static final void unload() {
		GameView.releaseCounter(5);
		GameView.releaseCounter(6);
		GameView.releaseCounter(7);
		iceImage = null;
		skyImage = null;
		midImage = null;
		terrain = null;
		hudBar = null;
		GameView.clearBanner();
		GameView.releaseMessage();
		GameView.clearColumns();
	}

	/**
	 * Regenerates ring slot index as the next tile after slot index - 1; tileClass, tileOffsetX
	 * and tileKind all read that previous slot through tileIndexAt.
	 */
	private static final void generateTile(int index) {
		int minGap = 0;
		int maxGap = 0;
		int kind = 0;
		// After a class-1 tile, a random draw picks either a randomTileKind tile with class-1 gap
		// bounds or a kind 1 tile with the wider plain bounds.
		if (tileClass(index) == 1) {
			if (GameRandom.randomRange(0, 2) == 0) {
				minGap = class1GapMin;
				maxGap = class1GapMax;
				kind = randomTileKind();
			} else {
				minGap = plainGapMinAfterClass1;
				maxGap = gapMax;
				kind = 1;
			}
		} else {
			// Count of consecutive non-class-1 tiles just before this slot; a run of 2 forces a
			// randomTileKind tile, shorter runs let a random draw decide.
			int count = countTilesBack(index);
			if (count == 2) {
				minGap = gapMin;
				maxGap = gapMax;
				kind = randomTileKind();
			} else if (GameRandom.randomRange(0, 3) > count) {
				minGap = plainGapMin;
				maxGap = gapMax;
				kind = 1;
			} else {
				minGap = gapMin;
				maxGap = gapMax;
				kind = randomTileKind();
			}
		}
		int gap = GameRandom.randomRange(minGap, maxGap);
		// A class-1 kind must have at least class1GapMin of free gap summed back to the previous
		// class-1 tile; the shortfall is added to this gap.
		if (ResourceManager.getPixel(154, kind, 3) == 1) {
			int gapBack = sumGapBack(tileIndexAt(index));
			if (gapBack < class1GapMin)
				gap += class1GapMin - gapBack;
		}
		// New x = gap + previous x + previous span, e.g. previous tile at 500 spanning 120 with
		// gap 80 lands at 700.
		setTile(index * 7,
			gap + tileOffsetX(index) + tileSpanMax(tileKind(index)), kind, 0);
	}

	/**
	 * Walks backwards round the ring from index, adding each empty span between a tile's right end
	 * and the next tile's x, until the slot before the current one is class 1; e.g. tiles at 100
	 * (span 50), 200 (span 60) and 300 give 50 + 40 = 90.
	 */
	private static final int sumGapBack(int index) {
		int x = terrain[index * 7 + 0];
		int total = 0;
		do {
			if (--index < 0)
				index += 20;
			int offset = index * 7;
			int gap = x - (terrain[offset + 0] + tileSpanMax(terrain[offset + 1]));
			total += gap;
			x = terrain[index * 7 + 0];
		} while (tileClass(index) != 1);
		return total;
	}

	/**
	 * Steps backwards round the ring, wrapping 0 to 19, counting until the slot before the current
	 * one is class 1.
	 */
	private static final int countTilesBack(int index) {
		int count = 0;
		do {
			if (--index < 0)
				index += 20;
			count++;
		} while (tileClass(index) != 1);
		return count;
	}

	/**
	 * Builds all 20 slots: slot 0 sits left of the origin as kind 0, slot 1 is the first random
	 * tile at startOffset past it, and later slots alternate plain runs of kind 1 with single
	 * randomTileKind tiles.
	 */
	private static final void generateTerrain() {
		int index = 20;
		terrain = new int[index * 7];
		index = 0;
		// Kind 0 gets animation step 1 so its ping-pong animation runs from the start.
		setTile(index * 7, -tileSpanMax(0) >> 2, 0, 1);
		index++;
		setTile(index * 7, startOffset + tileSpanMax(0),
			randomTileKind(), 0);
		// The start tile's x is the origin of score and distance markers.
		startX = terrain[index * 7 + 0];
		boolean plainRun = true;
		int runStarted = 0;
		int runLeft = 0;
		int kind = 0;
		for (/**/; ++index < 20; /**/) {
			int gap = 0;
			if (plainRun) {
				if (runStarted == 0) {
					// Run length is runLeft + 1 kind-1 tiles, since the run ends only when runLeft
					// drops below 0; e.g. a draw of 1 yields two.
					runLeft = GameRandom.randomRange(0, 2);
					runStarted = 1;
				}
				int minGap;
				if (tileClass(index) == 1)
					minGap = plainGapMinAfterClass1;
				else
					minGap = plainGapMin;
				gap = GameRandom.randomRange(minGap, gapMax);
				kind = 1;
				runLeft--;
				if (runLeft < 0) {
					plainRun = false;
					runStarted = 0;
				}
			} else {
				kind = randomTileKind();
				int minGap;
				int maxGap;
				if (tileClass(index) == 1) {
					minGap = class1GapMin;
					maxGap = class1GapMax;
				} else {
					minGap = gapMin;
					maxGap = gapMax;
				}
				gap = GameRandom.randomRange(minGap, maxGap);
				plainRun = true;
			}
			if (index > 1 && ResourceManager.getPixel(154, kind, 3) == 1) {
				int gapBack = sumGapBack(tileIndexAt(index));
				if (gapBack < class1GapMin)
					gap += class1GapMin - gapBack;
			}
			setTile(index * 7,
				gap + tileOffsetX(index) + tileSpanMax(tileKind(index)),
				kind, 0);
		}
		// Slot 0 is the oldest tile, so the newest is slot 19 and scrollTerrain overwrites slot 0
		// first.
		terrainStart = 0;
		// Cached because predictLanding compares against it every flight tick.
		maxTerrainY = computeMaxTerrainY();
	}

	/**
	 * Slot layout is described at the terrain field; the last-animation tick at offset + 2 is left
	 * as it was.
	 */
	private static final void setTile(int offset, int x, int kind, int animStep) {
		terrain[offset + 0] = x;
		terrain[offset + 1] = kind;
		terrain[offset + 3] = 0;
		// Only kind 0 starts animating; other kinds keep step 0 until handleCollision starts them.
		terrain[offset + 4] = kind == 0 ? 1 : animStep;
		terrain[offset + 5] = 0;
		terrain[offset + 6] = 0;
	}

	private static final int tileOffsetX(int index) {
		return terrain[tileIndexAt(index) * 7 + 0];
	}

	private static final int tileKind(int index) {
		return terrain[tileIndexAt(index) * 7 + 1];
	}

	private static final int tileClass(int index) {
		// Class comes from column 3 of resource table 154 for the previous slot's kind, not this
		// slot's.
		return (ResourceManager.getPixel(154, terrain[tileIndexAt(index) * 7 + 1], 3));
	}

	/**
	 * Returns the slot before index in the ring, so 0 maps to 19.
	 */
	private static final int tileIndexAt(int index) {
		if (--index < 0) return index + 20;
		return index;
	}

	/**
	 * Starts at a random kind and scans forward modulo 4 until it reaches one whose class is 1, so
	 * every result is class 1.
	 */
	private static final int randomTileKind() {
		int kind = GameRandom.randomRange(0, 4);
		while (true) {
			int group = ResourceManager.getPixel(154, kind, 3);
			if (group != 1) {
				kind++;
				kind %= 4;
			}
			if (group == 1) {
				break;
			}
		}
		return kind;
	}

	/**
	 * Stacks layers 122, 123 and 124 so they end at row 320; taller screens split the extra 40
	 * percent above and 60 percent below, matching horizonY in load.
	 */
	private static final void createBackground() {
		int topExtra = 0;
		int bottomExtra = 0;
		int layersHeight = ResourceManager.getHeight(124) + ResourceManager.getHeight(123) + ResourceManager.getHeight(122);
		int top = 320 - layersHeight;
		if (GameRandom.getScreenHeight() > 320) {
			int extra = GameRandom.getScreenHeight() - 320;
			topExtra = (extra * 40) / 100;
			bottomExtra += (extra * 60) / 100;
			// Integer rounding can leave rows uncovered; they go to the top, e.g. 401 rows gives
			// 32 + 48 = 80 of 81 and one more row on top.
			if (top + topExtra + layersHeight + bottomExtra < GameRandom.getScreenHeight())
				topExtra += (GameRandom.getScreenHeight() - (top + topExtra + layersHeight + bottomExtra));
		}
		int shoreHeight = ResourceManager.getHeight(128);
		GameView.buildBanner(topExtra, top - shoreHeight, shoreHeight);
		int tileWidth = ResourceManager.getWidth(124);
		// Two spare tiles let the layer shift by up to one tile width, via the modulo in
		// drawBackground, without showing an edge.
		int tileCount = (GameRandom.getScreenWidth() / tileWidth) + 2;
		skyImage = Image.createImage(tileCount * tileWidth,
			ResourceManager.getHeight(122));
		Graphics gr = skyImage.getGraphics();
		drawTileRow(gr, 122, tileCount, 0, 0);
		midImage = Image.createImage(tileCount * tileWidth,
			ResourceManager.getHeight(123));
		gr = midImage.getGraphics();
		drawTileRow(gr, 123, tileCount, 0, 0);
		iceImage = Image.createImage(tileCount * tileWidth,
			ResourceManager.getHeight(124));
		gr = iceImage.getGraphics();
		drawTileRow(gr, 124, tileCount, 0, 0);
		if (bottomExtra > 0) {
			waterImage = Image.createImage(tileCount * tileWidth, bottomExtra);
			gr = waterImage.getGraphics();
			// Fills the bottom band with 16-row strips, each showing the bottom 16 rows of layer
			// 124; e.g. a 40-row tile drawn at -24 covers rows 24..39 inside the first strip's
			// clip.
			int strips = bottomExtra / 16 + 1;
			for (int strip = 0; strip < strips; strip++) {
				GameRandom.saveClip(gr);
				gr.setClip(0, strip * 16, tileCount * tileWidth, 16);
				drawTileRow(gr, 124, tileCount, 0, (-ResourceManager.getHeight(124) + (strip + 1) * 16));
				GameRandom.restoreClip(gr);
			}
		}
	}

	private static final void drawTileRow(Graphics g, int imageId, int count, int x, int y) {
		int width = ResourceManager.getWidth(imageId);
		for (int tile = 0; tile < count; tile++)
			GameRandom.drawSprite(g, imageId, x + tile * width, y,
				true, 0);
	}

	/**
	 * Layer images scroll at a third, a half and the full cameraX, each wrapped by the tile width;
	 * all rows shift by cameraY - cameraShift so 320-row layouts fit short screens.
	 */
	private static final void drawBackground(Graphics g) {
		GameView.drawBanner(g, -cameraShift
			+ cameraY);
		int baseY = GameView.getBannerHeight();
		int y = baseY - cameraShift
			+ cameraY;
		drawTileRow(g, 121, (GameRandom.getScreenWidth()
			/ ResourceManager.getWidth(121) + 1),
			0, baseY - ResourceManager.getHeight(121) - cameraShift
				+ cameraY);
		int tileWidth = ResourceManager.getWidth(124);
		g.drawImage(skyImage, -((cameraX / 3) % tileWidth), y, 0);
		y += skyImage.getHeight();
		g.drawImage(midImage, -(cameraX / 2 % tileWidth), y, 0);
		y += midImage.getHeight();
		g.drawImage(iceImage, -(cameraX % tileWidth), y, 0);
		if (waterImage != null) {
			y += iceImage.getHeight();
			g.drawImage(waterImage, -(cameraX % tileWidth), y, 0);
		}
		GameView.drawColumns(baseY - cameraShift
			+ cameraY);
		GameRandom.drawSprite(g, 128, (GameRandom.getScreenWidth()
			- ResourceManager.getWidth(128)) >> 1, (baseY
				- ResourceManager.getHeight(128) - cameraShift
				+ cameraY),
			true, 0);
		drawParallax(g, 126, 88, 11 - cameraShift + cameraY, 4);
		drawParallax(g, 127, 20, 19 - cameraShift + cameraY, 3);
		drawParallax(g, 125, 163, 18 - cameraShift + cameraY, 2);
	}

	/**
	 * Moves the sprite left by cameraX/divisor wrapped over screen width plus sprite width, then
	 * wraps a fully hidden sprite to the right; e.g. width 40, screen 240, x 88, divisor 4,
	 * cameraX 1200 gives 88 - 20 = 68.
	 */
	private static final void drawParallax(Graphics g, int imageId, int x, int yOffset, int divisor) {
		int width = ResourceManager.getWidth(imageId);
		x -= ((cameraX / divisor) % (GameRandom.getScreenWidth() + width));
		if (x + width <= 0) x += GameRandom.getScreenWidth() + width;
		GameRandom.drawSprite(g, imageId, x, GameView.getBannerHeight() + yOffset, true, 0);
	}

	/* Power bar filled from the bottom, and the angle dial beside it. */
	private static final void drawAimGauge(Graphics gr) {
		int width = ResourceManager.getWidth(142);
		int height = ResourceManager.getHeight(142);
		int cx = player.x + 34 - cameraX;
		int cy = groundY - player.y - GameRandom.getSpriteHeight(39) + 42 + cameraY;
		// Filled height is the share of tiltX over its 15..70 range, e.g. tiltX 42 fills 27/55 of
		// the bar; the clip reveals it from the bottom up.
		int offset = (tiltX - 15) * height / 55;
		GameRandom.saveClip(gr);
		gr.setClip(cx, cy + height - offset, width, offset);
		GameRandom.drawImageAnchored(142, cx, cy, 20);
		GameRandom.restoreClip(gr);
		gr.setColor(8947712);
		gr.drawRect(cx, cy, width, height);
		cx = player.x + 68 - cameraX;
		cy = (groundY - player.y
			- GameRandom.getSpriteHeight(39) + 42 + cameraY);
		// Anchor 20 is Graphics.TOP | LEFT.
		GameRandom.drawImageAnchored(141, cx, cy, 20);

		width = ResourceManager.getWidth(141);
		height = ResourceManager.getHeight(141);
		gr.setColor(0);
		// The arc box is centred on the image's bottom-left corner, so a 5-degree wedge at
		// tiltAngle marks the angle on a quarter ellipse the size of image 141.
		gr.fillArc((cx - width), cy, width << 1, height << 1, tiltAngle, 5);
	}

	private static final void drawDistanceMarkers(Graphics g) {
		// Starts at the marker just left of the screen and steps right by tileSpan until a marker
		// passes the right edge; marker 0 at the start tile is never drawn.
		int distance = cameraX - startX;
		int marker = distance / tileSpan;
		int markerWidth = ResourceManager.getWidth(46);
		int x;
		do {
			int markerX = marker * tileSpan;
			x = markerX - distance;
			if (x > -markerWidth
				&& x <= GameRandom.getScreenWidth()
				&& marker > 0) {
				GameRandom.drawImageAt(46, x, (groundY - 75
					+ cameraY));
				drawMarkerLabel(g, x, groundY - 75 + cameraY, (marker * 100));
			}
			marker++;
		} while (x <= GameRandom.getScreenWidth());
	}

	private static final void drawMarkerLabel(Graphics gr, int x, int y, int distance) {
		String string = String.valueOf(distance);
		// Centres the label across marker sprite 46 and in a 24-row band pushed down 6 rows.
		int dx = (ResourceManager.getWidth(46) - GameRandom.stringWidth(string) >> 1);
		int dy = (24 - GameRandom.getFontHeight(GameRandom.defaultFont) >> 1);
		dy += 6;
		GameRandom.drawFontString(gr, GameRandom.defaultFont, 16777215, string, x + dx,
			y + dy, 20);
	}

	/**
	 * Keeps the penguin at mid-screen once it has passed half the screen width; before that the
	 * camera stays at 0, so cameraX is never negative.
	 */
	private static final int computeCameraX() {
		if (penguin.x >> 10 > GameRandom.getScreenWidth() >> 1)
			return ((penguin.x >> 10) - (GameRandom.getScreenWidth() >> 1));
		return 0;
	}

	private static final void setPhase(int newPhase) {
		phase = newPhase;
		switch (phase) {
			case 1:
				setSlideState(3);
				break;
			case 0:
				resetAim();
				setSubState(0);
				setSlideState(0);
				placeLauncher();
				break;
			case 2:
				// Only a positive score is submitted; otherwise the rank stays -1.
				rankSlot = -1;
				if (bestScore > 0) {
					if (HighScoreTable.submitScore(GameView.getModeCode(), bestScore,
							null, 1)) {
						rankSlot = HighScoreTable.getRank();
					}
				}
				int shownScore = bestScore;
				if (bestScore < 0) shownScore = 0;
				int rankText = GameView.getRankTextId(rankSlot);
				GameView.showMessage(ResourceManager.getText(92) + shownScore
					+ "\n" + ResourceManager.getText(rankText));
				GameView.playSound(23, true);
				break;
		}
	}

	/**
	 * Entering states 1 and 2 captures the reference updatePenguinFrame interpolates against:
	 * entry vertical speed when rising, entry height when falling.
	 */
	private static final void setSlideState(int state) {
		slideState = state;
		switch (slideState) {
			case 0:
				frameIndex = 0;
				frameSet = penguinFrameSet();
				break;
			case 1:
				targetFrame = velocity.y;
				break;
			case 2:
				targetFrame = penguin.y;
				break;
			case 3:
				frameSet = 41;
				break;
		}
	}

	/**
	 * Mode 2 coming from any mode but 1 is a direct grab, so the flyer is placed 24576 (24 px)
	 * behind and offset above the penguin; coming from mode 1 the flyer is already there from
	 * predictLanding.
	 */
	private static final void setAnimMode(int mode) {
		switch (mode) {
			case 2:
				if (animMode != 1) {
					stateStartTick = tick;
					wobble = 0;
					wobbleDir = 1;
					flyer.x = penguin.x - 24576;
					flyer.y = penguin.y
						+ ((GameRandom.getSpriteHeight(13) - (GameRandom.getSpriteHeight(40) - 20))
							<< 10);
				} else
					slideDone = false;
				// Stops penguin physics and drawing while carried; mode 3 clears it to release.
				paused = true;
				break;
			case 3:
				paused = false;
				trailing = false;
				break;
			case 0:
				trailing = false;
				break;
			case 1:
				stateStartTick = tick;
				wobble = 0;
				wobbleDir = 1;
				break;
		}
		animMode = mode;
	}

	/**
	 * Order matters: tile animation may pole-launch the penguin before the camera and score are
	 * recomputed, and tick advances last.
	 */
	public static final void update() {
		GameView.updateColumns();
		switch (phase) {
			case 0:
				updateLauncher();
				break;
			case 1:
				// The launcher keeps updating in flight so its firing animation finishes and it
				// can scroll off.
				updateLauncher();
				updateFlyer();
				if (!landed && !paused) updatePenguin();
				break;
			case 2:
				// Restarts only after the message animation reports done and fire is pressed.
				if (!GameView.updateMessage() && GameRandom.consumeFire()) start(easyMode);
		}
		updateTiles();
		scrollTerrain();
		cameraX = computeCameraX();
		updateScore();
		GameView.setCounter(7, cameraX);
		tick++;
	}

	private static final void updateFlyer() {
		switch (animMode) {
			case 1:
				flyer.add(ghostVel);
				// Mode 1 ends only when the flyer's pixel position equals the ghost's, which
				// predictLanding times to the predicted apex tick.
				if (flyer.x >> 10 == ghost.x >> 10
					&& flyer.y >> 10 == ghost.y >> 10) setAnimMode(2);
				break;
			case 2: {
				boolean done = false;
				int slope = 0;
				// Trailing starts once the flyer is at or below world height 180 and then stays
				// on, giving a vertical step of sinScaled(distance * 6, 512).
				if (trailing
					|| flyer.y >> 10 <= 180) {
					if (!trailing) {
						trailing = true;
						slopeStartX = flyer.x;
					}
					int distance = flyer.x - slopeStartX >> 10;
					int angle = distance * 6;
					slope = GameView.sinScaled(angle, 512);
				} else
					slope = steepSlope;
				flyer.move(slopeMinStep, slope);
				penguin.move(slopeMinStep, slope);
				// Fire releases only while the flyer is no higher than the top row minus a quarter
				// of its height; travelling bonusDistance pixels while trailing also releases.
				if (groundY - (flyer.y >> 10)
						- (GameRandom.getSpriteHeight(40) >> 2) >= 0
					&& GameRandom.consumeFire())
					done = true;
				if (trailing
					&& flyer.x - slopeStartX >> 10 > bonusDistance)
					done = true;
				if (done) {
					setAnimMode(3);
					velocity.x = gentleSlope;
					velocity.y = jumpBoost;
					setSlideState(2);
				}
				// On screens shorter than 320 the camera shifts down to keep the carried penguin's
				// centre above mid-screen, capped at 320 minus screen height.
				if (320 > GameRandom.getScreenHeight()) {
					int penguinY = (groundY - (penguin.y >> 10)
						+ (GameRandom.getSpriteHeight(13) >> 1));
					if (penguinY < (GameRandom.getScreenHeight() >> 1)) {
						cameraY = ((GameRandom.getScreenHeight() >> 1) - penguinY);
						if (cameraY > 320 - GameRandom.getScreenHeight())
							cameraY = 320 - GameRandom.getScreenHeight();
					}
				}
			}
				break;
			case 3:
				// Returns to mode 0 once the flyer is entirely above the top of the screen.
				if (groundY - (flyer.y >> 10)
						+ GameRandom.getSpriteHeight(40) < 0)
					setAnimMode(0);
				flyer.move(slopeMinStep, -steepSlope);
				break;
			case 0:
				return;
		}
		// Every third tick since the mode began, steps the flyer frame and reverses at the first
		// and last frames.
		if (MathUtil.isEvery(tick - stateStartTick, 3)) {
			wobble += wobbleDir;
			if (wobble == GameRandom.getFrameCount(40) - 1) wobbleDir = -1;
			if (wobble == 0) wobbleDir = 1;
		}
	}

	/**
	 * The slot before terrainStart holds the newest tile; while it is within the screen, or a
	 * tenth of its distance fits the minimap bar, the oldest slot is rebuilt past it, at most once
	 * per tick.
	 */
	private static final void scrollTerrain() {
		int screenX = (terrain[tileIndexAt(terrainStart) * 7 + 0]
			- (cameraX));
		int iconCount = ResourceManager.getPixel(44, 7, 2);
		int barWidth = iconCount * ResourceManager.getWidth(143);
		if (screenX <= GameRandom.getScreenWidth() || screenX / 10 <= barWidth) {
			generateTile(terrainStart);
			if (++terrainStart >= 20) terrainStart -= 20;
		}
	}

	/**
	 * Kind 0 ping-pongs forever, kind 1 plays forward and back once, kind 3 plays once and wraps;
	 * kinds 1 and 3 clear their hit flag when back at frame 0 so they can trigger again.
	 */
	private static final void updateTiles() {
		for (int tile = 0; tile < 20; tile++) {
			int offset = tile * 7;
			int kind = terrain[offset + 1];
			if (kind == 0)
				updateTileAnim(offset, kind, false, true);
			else if (kind == 1) {
				updateTileAnim(offset, kind, false, false);
				if (terrain[offset + 3] == 0)
					terrain[offset + 5] = 0;
			} else if (kind == 3) {
				updateTileAnim(offset, kind, true, false);
				if (terrain[offset + 3] == 0)
					terrain[offset + 5] = 0;
				// A caught penguin is launched when the tile reaches frame 2, from 107 px into the
				// tile and 17 px below its top, with the fixed pole velocity.
				if (terrain[offset + 6] == 1 && terrain[offset + 3] == 2) {
					terrain[offset + 6] = 0;
					penguin.x = ((terrain[offset + 0] + 107) << 10);
					penguin.y = ((tileSpanY(kind) - 17) << 10);
					velocity.x = poleX;
					velocity.y = poleY;
					landed = false;
					setSlideState(2);
					updatePenguinFrame();
					GameView.playSound(28, false);
				}
			}
		}
	}

	private static final void updateLauncher() {
		int next = 0;
		switch (subState) {
			case 0:
				// Every third tick raises the launcher one frame up to 4, then moves to aiming.
				if (MathUtil.isEvery(tick - subStart, 3)) {
					if (subTimer < 4)
						subTimer++;
					else
						next = 1;
				}
				break;
			case 1:
				if (!launched || !standing) {
					if (!launched) {
						stepTiltX();
						if (GameRandom.consumeFire()) {
							// Locking the angle adds a small random jitter and clamps it to 0..90.
							tiltAngle += GameRandom.randomRange(-3, 2);
							tiltAngle = GameRandom.clamp(tiltAngle, 0, 90);
							launched = true;
						}
					} else if (!standing) {
						stepTiltZ();
						if (GameRandom.consumeFire()) {
							// Locking power adds jitter up to half a power step either way and
							// clamps it to 15..70.
							tiltX += (GameRandom.randomRange(-MathUtil.abs(powerStep) >> 1, MathUtil.abs(powerStep) >> 1));
							tiltX = GameRandom.clamp(tiltX, 15, 70);
							standing = true;
						}
					}
					if (launched && standing) next = 2;
				}
				break;
			case 2:
				if (MathUtil.isEvery(tick - subStart, 3)) {
					if (subTimer < GameRandom.getFrameCount(39) - 1) {
						subTimer++;
						// Frame 8 of the firing animation releases the penguin: 90 degrees maps to
						// 256 for GameView's trig, and power scales slopeBaseX by tiltX/70, e.g.
						// 45 degrees and tiltX 35 give angle 128 at half speed.
						if (subTimer == 8) {
							int angle = 256 * tiltAngle / 90;
							int power = tiltX * slopeBaseX / 70;
							velocity.x = (GameView.cosScaled(angle,
								power));
							velocity.y = (GameView.sinScaled(angle,
								power));
							// Each launch costs a life.
							lives--;
							GameView.setCounter(6, lives);
							setPhase(1);
							GameView.playSound(27, false);
						}
					} else
						next = 3;
				}
				break;
			case 3:
				// Once the launcher is fully off either side of the screen it is no longer drawn.
				int screenX = player.x - cameraX;
				if (screenX + GameRandom.getSpriteWidth(39) < 0
					|| screenX > GameRandom.getScreenWidth()) next = 4;
				break;
		}
		if (next != 0) setSubState(next);
	}

	/**
	 * Steps one shared frame counter per tile for each multi-frame part in the kind's part mask,
	 * at that part's period; e.g. 4 frames, step 1: 3 then reverses without loop, or wraps to 0
	 * with loop, and at 0 it stops or, with bounce, starts again.
	 */
	private static final void updateTileAnim(int offset, int kind, boolean loop, boolean bounce) {
		int parts = ResourceManager.getPixel(154, kind, 4);
		int part = -1;
		do {
			part = MathUtil.nextBit(part, parts);
			if (part != -1) {
				int sprite = ResourceManager.getPixel(153, part, 0);
				int frameCount = GameRandom.getFrameCount(sprite);
				if (frameCount > 1) {
					int period = ResourceManager.getPixel(153, part, 1);
					int step = terrain[offset + 4];
					if (step != 0
						&& MathUtil.isEvery(tick - terrain[offset + 2], period)) {
						terrain[offset + 2] = tick;
						int frame = terrain[offset + 3];
						int nextFrame = frame + step;
						if (nextFrame > frameCount - 1) {
							if (loop) {
								nextFrame = 0;
							} else {
								nextFrame = frameCount - 1;
								step = -1;
							}
						}
						if (nextFrame <= 0) {
							nextFrame = 0;
							if (bounce)
								step = 1;
							else
								step = 0;
						}
						terrain[offset + 4] = step;
						terrain[offset + 3] = nextFrame;
					}
				}
			}
		} while (part != -1);
	}

	private static final void resetAim() {
		tiltAngle = 0;
		tiltX = 15;
		// Easy mode doubles the sweep speed of both gauges, 10 instead of 5 per tick.
		tiltStep = easyMode ? 10 : 5;
		powerStep = easyMode ? 10 : 5;
		launched = false;
		standing = false;
	}

	private static final void setSubState(int state) {
		subState = state;
		switch (subState) {
			// State 2 resets only the timer start, so subTimer continues from 4 into the firing
			// frames.
			case 0:
				subTimer = 0;
				subStart = tick;
				break;
			case 1:
				GameView.playSound(29, false);
				break;
			case 2:
				subStart = tick;
				break;
		}
	}

	/**
	 * Bounces tiltAngle between 0 and 85; e.g. step 10 from 80 reaches 90, is clamped to 85 and
	 * reverses.
	 */
	private static final void stepTiltX() {
		tiltAngle += tiltStep;
		if (tiltStep < 0 && tiltAngle < 0) {
			tiltAngle = 0;
			tiltStep = -tiltStep;
		}
		if (tiltStep > 0 && tiltAngle > 85) {
			tiltAngle = 85;
			tiltStep = -tiltStep;
		}
	}

	private static final void stepTiltZ() {
		tiltX += powerStep;
		if (powerStep > 0 && tiltX > 70) {
			tiltX = 70;
			powerStep = -powerStep;
		}
		if (powerStep < 0 && tiltX < 15) {
			tiltX = 15;
			powerStep = -powerStep;
		}
	}

	/**
	 * A fully stopped penguin ends the launch: with lives left it is nudged back into motion if
	 * near a tile, else aiming restarts; with none the result phase starts.
	 */
	private static final void updatePenguin() {
		if (velocity.x == 0 && velocity.y == 0) {
			int nextPhase = 2;
			if (lives > 0) {
				nextPhase = 0;
				if (!tryRelaunch()) setPhase(nextPhase);
			} else
				setPhase(nextPhase);
		}
		// At or left of the origin, a slow penguin is pushed right at maxSlideSpeed and a faster
		// one has its horizontal speed zeroed.
		if (penguin.x <= 0) {
			if (MathUtil.abs(velocity.x) <= maxSlideSpeed)
				velocity.x = maxSlideSpeed;
			else
				velocity.x -= velocity.x;
		}
		updatePenguinFrame();
		// Must be saved before the velocity step, or collision side detection would compare a
		// position with itself.
		prevPenguin.copyFrom(penguin);
		penguin.add(velocity);
		if (velocity.x != 0) lastSpeed = velocity.x;
		// In the air, friction acts as gravity on velocity.y and airDrag pulls velocity.x toward
		// zero without crossing it; the apex switches the pose to falling.
		if (penguin.y > 0) {
			if (velocity.y > 0 && velocity.y - friction <= 0)
				setSlideState(2);
			velocity.y -= friction;
			if (velocity.x > 0 && velocity.x - airDrag < 0)
				velocity.x = 0;
			if (velocity.x < 0 && velocity.x + airDrag > 0)
				velocity.x = 0;
			if (velocity.x > 0)
				velocity.x -= airDrag;
			else if (velocity.x < 0)
				velocity.x += airDrag;
		} else {
			// Landing clamps height to 0 and bounces with a quarter of the impact speed, e.g.
			// -4096 becomes 1024; bounces no faster than friction are dropped.
			if (penguin.y <= 0) {
				penguin.y = 0;
				velocity.y = -velocity.y >> 2;
				if (velocity.y <= friction) velocity.y = 0;
				setSlideState(velocity.y > 0 ? 3 : 0);
			}
			if (velocity.x > 0 && velocity.x - brakeForce < 0)
				velocity.x = 0;
			if (velocity.x < 0 && velocity.x + brakeForce > 0)
				velocity.x = 0;
			if (velocity.x > 0)
				velocity.x -= brakeForce;
			else if (velocity.x < 0)
				velocity.x += brakeForce;
		}
		checkCollisions();
		// Outside easy mode the flyer engages when the penguin goes high: on screens showing world
		// height 360, by prediction while visible or a direct grab once above the top; otherwise
		// once its top passes height 360.
		if (!easyMode && animMode == 0) {
			if (360 + horizonY < GameRandom.getScreenHeight()) {
				if (groundY - (penguin.y >> 10) >= 0) {
					if (!slideDone)
						slideDone = predictLanding();
					else
						setAnimMode(1);
				} else
					setAnimMode(2);
			} else if ((penguin.y >> 10)
					+ GameRandom.getSpriteHeight(13) > 360)
				setAnimMode(2);
		}
		if (320 > GameRandom.getScreenHeight()) {
			int penguinY = (groundY - (penguin.y >> 10)
				+ (GameRandom.getSpriteHeight(13) >> 1));
			if (penguinY < (GameRandom.getScreenHeight() >> 1)) {
				cameraY = ((GameRandom.getScreenHeight() >> 1) - penguinY);
				if (cameraY > 320 - GameRandom.getScreenHeight())
					cameraY = 320 - GameRandom.getScreenHeight();
			}
		}
	}

	/**
	 * Near a tile, gives a stopped penguin flipSpeed in its last direction so it slides on instead
	 * of ending the launch.
	 */
	private static final boolean tryRelaunch() {
		if (velocity.x == 0 && velocity.y == 0 && isNearTile()) {
			if (lastSpeed < 0)
				velocity.x = -flipSpeed;
			else
				velocity.x = flipSpeed;
			setSlideState(0);
			return true;
		}
		return false;
	}

	private static final boolean isNearTile() {
		int px = penguin.x >> 10;
		int width = GameRandom.getSpriteWidth(13);
		for (int tile = 0; tile < 20; tile++) {
			int index = tileIndexAtOffset(tile);
			int offset = index * 7;
			int tileX = terrain[offset + 0];
			int tileWidth = tileSpanMax(terrain[offset + 1]);
			int reach = ResourceManager.getPixel(154, terrain[offset + 1],
				7);
			// Near means within the kind's reach (column 7 of table 154) of either edge; e.g.
			// reach 10, tile 100..150, 30 px penguin at 65: 100 - 95 = 5 is under 10.
			if (tileX - (px + width) < reach
				&& px - (tileX + tileWidth) < reach)
				return true;
		}
		return false;
	}

	/* Simulates the rest of the jump; when it ends high enough, sets up the flyer to meet the penguin there. */
	private static final boolean predictLanding() {
		// Runs only while rising above every tile's top, so terrain cannot interrupt the simulated
		// arc.
		if ((penguin.y >> 10) > maxTerrainY && velocity.y > 0) {
			PhysicsBody step = new PhysicsBody(velocity);
			ghost.copyFrom(penguin);
			int frames = 0;
			// Repeats updatePenguin's airborne velocity steps until vertical speed stops being
			// positive, counting the ticks to the apex.
			do {
				ghost.add(step);
				step.y -= friction;
				if (step.x > 0) {
					step.x -= airDrag;
					if (step.x <= 0) step.x = 0;
				}
				frames++;
			} while (step.y > 0);
			// Apexes whose top stays below height 360 are not met by the flyer.
			if ((ghost.y >> 10)
					+ GameRandom.getSpriteHeight(13) < 360)
				return false;
			ghost.x -= 24576;
			ghost.y += ((GameRandom.getSpriteHeight(13) - (GameRandom.getSpriteHeight(40) - 20)) << 10);
			// The flyer starts at world height groundY, the top screen row, and screenWidth/16 px
			// behind the ghost (dx is in 1/1024 units); both gaps are divided by frames so it
			// arrives on the apex tick, e.g. width 240 and 30 ticks give 512 per tick.
			int dy = GameRandom.getScreenHeight() - horizonY
				- (ghost.y >> 10);
			int dx = GameRandom.getScreenWidth() << 6;
			ghostVel.y = -GameRandom.fixedDiv(dy << 10, frames << 10);
			ghostVel.x = GameRandom.fixedDiv(dx, frames << 10);
			flyer.x = ghost.x - dx;
			flyer.y = GameRandom.getScreenHeight() - horizonY << 10;
			return true;
		}
		return false;
	}

	/* Side codes: 1 left, 2 right, 4 top, 8 bottom. */
	private static final void checkCollisions() {
		int px = penguin.x >> 10;
		int py = penguin.y >> 10;
		int prevX = prevPenguin.x >> 10;
		int prevY = prevPenguin.y >> 10;
		int width = GameRandom.getSpriteWidth(13);
		int height = GameRandom.getSpriteHeight(13);
		for (int tile = 0; tile < 20; tile++) {
			int index = tileIndexAtOffset(tile);
			int offset = index * 7;
			int kind = terrain[offset + 1];
			int tileX = terrain[offset + 0];
			int tileBaseY = ResourceManager.getPixel(154, kind, 1);
			// Only tiles on screen are tested; each box comes from table 152 with x and y offsets,
			// width, height and reaction type, placed on the tile's base height.
			if (inRange(-tileSpanMax(kind), GameRandom.getScreenWidth(), tileX - cameraX)) {
				int boxes = ResourceManager.getPixel(154, kind, 2);
				int box = -1;
				do {
					box = MathUtil.nextBit(box, boxes);
					if (box != -1) {
						int boxX = tileX
							+ ResourceManager.getPixel(152, box, 0);
						int boxY = tileBaseY
							+ ResourceManager.getPixel(152, box, 1);
						int boxW = ResourceManager.getPixel(152, box, 2);
						int boxH = ResourceManager.getPixel(152, box, 3);
						if (GameView.intersects(px, py, width, height, boxX,
								boxY, boxW, boxH)) {
							int side = 0;
							bounceTarget.copyFrom(penguin);
							// The previous position decides the side: fully left before and
							// overlapping or jumped past now means side 1; later tests overwrite,
							// so vertical sides win over horizontal.
							if ((prevX + width <= boxX && px + width > boxX)
								|| (prevX + width <= boxX
									&& px >= (boxX + boxW))) {
								bounceTarget.x = ((boxX
									- width - 1) << 10);
								side = 1;
							}
							if ((prevX >= (boxX + boxW)
								    && px < boxX + boxW)
								|| (prevX >= (boxX + boxW)
									&& px + width <= boxX)) {
								bounceTarget.x = ((boxX + boxW + 1) << 10);
								side = 2;
							}
							// World y grows upward, so having been above the box's top means
							// landing on it (4), and having been below its bottom means hitting
							// its underside (8).
							if ((prevY >= (boxY + boxH)
								    && py < boxY + boxH)
								|| (prevY >= (boxY + boxH)
									&& py + height <= boxY)) {
								bounceTarget.y = ((boxY + boxH + 1) << 10);
								side = 4;
							}
							if ((prevY + height <= boxY
							     && py + height > boxY)
								|| (prevY + height <= boxY
									&& py >= boxY + boxH)) {
								bounceTarget.y = ((boxY
									- height - 1) << 10);
								side = 8;
							}
							handleCollision(index,
								ResourceManager.getPixel(152, box, 4),
								side);
							// Only the first intersecting box is handled per tick; an overlap
							// already present before the step gives side 0.
							return;
						}
					}
				} while (box != -1);
			}
		}
	}

	private static final void handleCollision(int index, int type, int side) {
		int offset = 7 * index;
		int kind = terrain[offset + 1];
		// Type 0 is solid: speed is raised to the kind's minimum or boosted, then reflected
		// vertically or halved and reversed horizontally, and the penguin is snapped outside.
		if (type == 0) {
			if (!applyMinSpeed(kind)) {
				int boost = (ResourceManager.getPixel(154, kind, 5));
				int speedGain = GameRandom.fixedMul(1024, boost);
				if (velocity.x > 0)
					velocity.x += speedGain;
				else if (velocity.x < 0)
					velocity.x -= speedGain;
			}
			if (side == 4 || side == 8)
				velocity.y = -velocity.y;
			if (side == 1 || side == 2)
				velocity.x = -velocity.x >> 1;
			penguin.copyFrom(bounceTarget);
			GameView.playSound(22, false);
		} else if (type == 1) {
			if (terrain[offset + 5] == 0) {
				terrain[offset + 5] = 1;
				terrain[offset + 2] = tick;
				terrain[offset + 3] = 0;
				terrain[offset + 4] = 1;
				if (!applyMinSpeed(kind)) {
					int boost = ResourceManager.getPixel(154, kind, 5);
					int speedGain = GameRandom.fixedMul(1024, boost >> 1);
					if (velocity.x > 0)
						velocity.x += speedGain;
					else if (velocity.x < 0)
						velocity.x -= speedGain;
				}
				int lift = GameRandom.fixedMul(ResourceManager.getPixel(154, kind, 6), 1024);
				if (velocity.y < 2 * lift)
					velocity.y = 2 * lift;
				velocity.y += lift;
				GameView.playSound(28, false);
			}
		} else if (type == 2) {
			if (side == 4) {
				applyMinSpeed(kind);
				velocity.y = GameRandom.fixedMul(ResourceManager.getPixel(154, kind, 6), 1024);
				GameView.playSound(22, false);
			}
		} else if (type == 3) {
			if (terrain[offset + 5] == 0) {
				// Type 3 catches a penguin arriving from the left or from below, starting the
				// animation at frame 1 with the pole-launch flag; other sides bounce.
				if (side == 1 || side == 8) {
					terrain[offset + 5] = 1;
					terrain[offset + 2] = tick;
					terrain[offset + 3] = 1;
					terrain[offset + 4] = 1;
					terrain[offset + 6] = 1;
					landed = true;
				} else {
					if (side == 4) velocity.y = -velocity.y;
					if (!applyMinSpeed(kind) && side == 2)
						velocity.x = -velocity.x >> 1;
					penguin.copyFrom(bounceTarget);
				}
			}
		} else if (type == 4 && side == 2)
			velocity.x = -velocity.x >> 1;
		// The pose follows the resulting vertical speed; zero leaves it unchanged.
		if (velocity.y > 0)
			setSlideState(1);
		else if (velocity.y < 0) setSlideState(2);
	}

	/**
	 * Below maxSlideSpeed, horizontal speed becomes the kind's boost in lastSpeed's direction,
	 * left unchanged when lastSpeed is 0; true tells the caller not to add the boost again.
	 */
	private static final boolean applyMinSpeed(int kind) {
		boolean applied = false;
		if (MathUtil.abs(velocity.x) <= maxSlideSpeed) {
			int boost = ResourceManager.getPixel(154, kind, 5);
			int speed = GameRandom.fixedMul(boost, 1024);
			if (lastSpeed < 0)
				velocity.x = -speed;
			else if (lastSpeed > 0)
				velocity.x = speed;
			applied = true;
		}
		return applied;
	}

	/**
	 * Tile layer 0 is drawn behind the launcher and penguin and layer 1 over them; the HUD is
	 * drawn last.
	 */
	public static final void paint(Graphics gr) {
		drawBackground(gr);
		drawDistanceMarkers(gr);
		drawTiles(0);
		if (subState != 4) drawLauncher();
		if (!landed && !paused) drawPenguin();
		if (phase == 0 && subState == 1) drawAimGauge(gr);
		drawTiles(1);
		if (animMode != 0) drawFlyer(gr);
		if (phase == 2) drawMessage(gr);
		gr.setColor(16776960);
		drawHud(gr);
	}

	private static final void drawMessage(Graphics g) {
		GameView.drawMessage(g);
	}

	private static final void drawFlyer(Graphics g) {
		switch (animMode) {
			// Falls through on purpose: the carried penguin is drawn at frame 0 and then the flyer
			// over it.
			case 2:
				GameRandom.drawFrameAt(13, ((penguin.x >> 10)
					- (cameraX)),
					(groundY - (penguin.y >> 10)
						- GameRandom.getSpriteHeight(13) + cameraY),
					0);
			case 1:
				GameRandom.drawSpriteFrame(g, 40, (flyer.x >> 10)
					- (cameraX),
					(groundY - (flyer.y >> 10)
						- GameRandom.getSpriteHeight(40) + cameraY),
					wobble);
				break;
			case 3:
				GameRandom.drawSpriteFrame(g, 40, (flyer.x >> 10)
					- (cameraX),
					(groundY - (flyer.y >> 10)
						- GameRandom.getSpriteHeight(40) + cameraY),
					wobble);
				break;
		}
	}

	private static final void drawHud(Graphics g) {
		GameView.refreshCounter(5);
		GameView.refreshCounter(6);
		GameView.refreshCounter(7);
		// The panel is centred at the bottom; the minimap inside it is clipped to the width of the
		// icon strip.
		Image panel = GameView.getCounterImage(7);
		int x = GameRandom.getScreenWidth() - panel.getWidth();
		x >>= 1;
		int y = GameRandom.getScreenHeight() - panel.getHeight();
		g.drawImage(panel, x, y, 0);
		g.drawImage(hudBar, x + 8, y + 4, 0);
		int iconCount = ResourceManager.getPixel(44, 7, 2);
		int barWidth = iconCount * ResourceManager.getWidth(143);
		GameRandom.saveClip(g);
		g.setClip(x + 8, y + 4, barWidth,
			ResourceManager.getHeight(143));
		// Minimap: tiles drawn at a tenth of their distance from the camera.
		for (int tile = 0; tile < 20; tile++) {
			int index = tileIndexAtOffset(tile);
			int offset = index * 7;
			int tileX = terrain[offset];
			int mapX = (tileX - (cameraX));
			// Minimap positions are a tenth of the distance from the camera, so the outlined box
			// of screenWidth/10 marks the visible area.
			mapX /= 10;
			int icon = flyerSprite(terrain[offset + 1]);
			int iconWidth = ResourceManager.getWidth(icon);
			if (inRange(-iconWidth, barWidth, mapX))
				GameRandom.drawSprite(g, icon, x + 8 + mapX,
					(y + (4
						+ (ResourceManager.getHeight(143)
						- ResourceManager.getHeight(icon)))),
					true, 0);
		}
		GameRandom.restoreClip(g);
		g.setColor(16777215);
		g.drawRect(x + 8, y + 4, GameRandom.getScreenWidth() / 10,
			ResourceManager.getHeight(143));

		Image scoreImage = GameView.getCounterImage(5);
		Image livesImage = GameView.getCounterImage(6);
		// Splits the panel's spare width into three equal gaps around the two counters, e.g. panel
		// 200 with counters 40 and 50 gives gaps of 36.
		int gap = (panel.getWidth() - (scoreImage.getWidth() + livesImage.getWidth())) / 3;
		int left = x + gap;
		int top = y - panel.getHeight();
		g.drawImage(livesImage, left, top + 1, 0);
		g.drawImage(scoreImage, left + (livesImage.getWidth() + gap),
			top + 1, 0);
	}

	/**
	 * Ring slot counted from the oldest tile, e.g. terrainStart 15 and offset 7 give slot 2.
	 */
	private static final int tileIndexAtOffset(int offset) {
		int index = terrainStart + offset;
		if (index >= 20) index -= 20;
		return index;
	}

	/**
	 * Minimap icon for each of kinds 0..3; any other kind gives -1.
	 */
	private static final int flyerSprite(int kind) {
		int spriteId = -1;
		if (kind == 0)
			spriteId = 144;
		else if (kind == 3)
			spriteId = 145;
		else if (kind == 1)
			spriteId = 146;
		else if (kind == 2) spriteId = 147;
		return spriteId;
	}

	private static final void drawTiles(int layer) {
		for (int tile = 0; tile < 20; tile++) {
			int index = tileIndexAtOffset(tile);
			int offset = index * 7;
			int kind = terrain[offset + 1];
			int screenX = terrain[offset + 0]
				- (cameraX);
			// Parts are placed upward from the kind's base height; multi-frame parts all use the
			// tile's shared frame.
			int baseY = groundY - ResourceManager.getPixel(154, kind, 1);
			if (inRange(-tileSpanMax(kind), GameRandom.getScreenWidth(), screenX)) {
				int parts = ResourceManager.getPixel(154, kind, 4);
				int part = -1;
				do {
					part = MathUtil.nextBit(part, parts);
					if (part != -1) {
						int partLayer = ResourceManager.getPixel(153, part, 4);
						if (partLayer == layer) {
							int partX = ResourceManager.getPixel(153, part, 2);
							int partY = ResourceManager.getPixel(153, part, 3);
							int sprite = ResourceManager.getPixel(153, part, 0);
							int frame = 0;
							if (GameRandom.getFrameCount(sprite) > 1)
								frame = terrain[offset + 3];
							GameRandom.getFrameCount(sprite);
							GameRandom.drawFrameAt(sprite, screenX + partX,
								(baseY - partY
									- GameRandom.getSpriteHeight(sprite)
									+ cameraY),
								frame);
						}
					}
				} while (part != -1);
			}
		}
	}

	/**
	 * Rightmost extent of the kind's parts, part x plus sprite width, or 0 for a kind with no
	 * parts.
	 */
	private static final int tileSpanMax(int kind) {
		int maxRight = 0;
		int parts = ResourceManager.getPixel(154, kind, 4);
		int part = -1;
		do {
			part = MathUtil.nextBit(part, parts);
			if (part != -1) {
				int partX = ResourceManager.getPixel(153, part, 2);
				int sprite = ResourceManager.getPixel(153, part, 0);
				int width = GameRandom.getSpriteWidth(sprite);
				if (partX + width > maxRight) maxRight = partX + width;
			}
		} while (part != -1);
		return maxRight;
	}

	/**
	 * Highest top of the kind's parts, plus its base height from table 154 column 1.
	 */
	private static final int tileSpanY(int kind) {
		int maxTop = 0;
		int parts = ResourceManager.getPixel(154, kind, 4);
		int part = -1;
		do {
			part = MathUtil.nextBit(part, parts);
			if (part != -1) {
				int partY = ResourceManager.getPixel(153, part, 3);
				int sprite = ResourceManager.getPixel(153, part, 0);
				int height = GameRandom.getSpriteHeight(sprite);
				if (partY + height > maxTop) maxTop = partY + height;
			}
		} while (part != -1);
		return maxTop + ResourceManager.getPixel(154, kind, 1);
	}

	private static final int computeMaxTerrainY() {
		int maxY = 0;
		for (int kind = 0; kind < 4; kind++) {
			int top = tileSpanY(kind);
			if (top > maxY) maxY = top;
		}
		return maxY;
	}

	/**
	 * Both bounds are inclusive.
	 */
	private static final boolean inRange(int min, int max, int value) {
		if (min <= value && value <= max) return true;
		return false;
	}

	/**
	 * x of slot 1 as generated at start; score and distance markers measure from it.
	 */
	private static int startX;
	private static int maxTerrainY;
	/* Ring of 20 tiles, 7 ints each: x, kind, last animation tick, frame, frame step, hit flag, pole-launch flag. */
	private static int[] terrain;
	private static int lives;
	/**
	 * Ring slot of the oldest tile; the slot before it holds the newest.
	 */
	private static int terrainStart;

	private static final void drawLauncher() {
		// Launcher frame is subTimer, so the raising and firing animations share one frame
		// counter.
		GameRandom.drawFrameAt(39, player.x - (cameraX),
			(groundY - player.y - GameRandom.getSpriteHeight(39)
				+ cameraY),
			subTimer);
	}
}
