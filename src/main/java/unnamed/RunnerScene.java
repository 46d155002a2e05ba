/*
 * Runs a one-screen side-scrolling mini-game held entirely in static state. loadResources sizes
 * the layout and builds the background images. start resets obstacles, shelves, gauge and score
 * and enters the main mode, and then update and paint run once per frame. update drives a mode
 * machine, which drives a chaser stage machine and a dialog animation state; both of those call
 * back into setMode. Obstacles, chaser, ground and hookedBody use fixed point with 10 fractional
 * bits, drawn at (x >> 10) - cameraX and groundY - (y >> 10) + shakeY. After tryHook lands the
 * chaser on an obstacle, updateHookedObstacle spends the power gauge on fire presses until the
 * obstacle sinks and the result is shown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RunnerScene {

 /**
  * Pixel distance of the ground line above the screen bottom. loadResources resets it to 40 and
  * adds half of any height beyond 320, and drawShadow treats horizonY + 140 as the highest point
  * that still casts a shadow.
  */
 private static int horizonY	=  40;

 /**
  * Screen y of height zero. Heights grow upwards, so every draw uses groundY minus the height.
  */
 private static int groundY;

 private static int spawnVelMin	= GameRandom.fixedMul(1 << 10, 5 << 10); // The minimum x-velocity of the spawned obstacles.
 private static int spawnVelMax	= GameRandom.fixedMul(1 << 10, 10<< 10); // The maximum x-velocity of the spawned obstacles.

 /**
  * Also the release threshold: hookObstacle and updateHookedObstacle clear hooked once the hooked
  * x-velocity reaches this value.
  */
 private static int cameraMinX			= GameRandom.fixedMul(1 << 10, 13 << 10); // The minimum x-velocity of the hooked obstacle.
 private static int cameraMaxX			= GameRandom.fixedMul(1 << 10, 30480); // The maximum x-velocity of the hooked obstacle.

 private static int hangTime 	= GameRandom.fixedMul(1 << 10, 2884); // The initial x-velocity of the chaser's jump.
 private static int fastFallTime	= GameRandom.fixedMul(1 << 10, 12240); // The initial y-velocity of the chaser's jump.
 /**
  * Subtracted from chaserMotion.y on every stage 2 frame, so the jump's vertical speed falls from
  * fastFallTime through zero to negative.
  */
 private static int gravity			= GameRandom.fixedMul(1 << 10, 328);

 private static int hookXReduction	= GameRandom.fixedMul(1 << 10, 2048); // The amount the chaser's x-velocity is reduced by each frame in stage 4.
 private static int hookVelOffset	= GameRandom.fixedMul(1 << 10, 18500); // The initial x-velocity of the chaser in stage 4.
 private static int yVelReduction	= GameRandom.fixedMul(1 << 10, 230);  // The velocity that the y-velocity reduces by each frame.
 private static int bounceVelUp	= GameRandom.fixedMul(1 << 10, 368);  // The change of the hooked obstacle's x-velocity each frame.
 private static int forwardVelUp	= GameRandom.fixedMul(1 << 10, 4016); // The velocity that the x-velocity increases by when the player jumps.
 private static int jumpVelUp		= GameRandom.fixedMul(1 << 10, 7400); // The velocity that the y-velocity increases by when the player jumps.
 private static int jumpVelUpFX		= GameRandom.fixedMul(1 << 10, 1416);  // The extra y-velocity that is added when the jump effect is enabled.

 /**
  * Compared with tick - jumpTime, so two presses fewer than 25 ticks apart count as a combo.
  */
 private static int jumpCombo			= 25;  // The delay for the combos when the player presses jump.

 private static int highJumpDamage	= 4;  // The power that is deducted from the power gauge with a combo jump.
 private static int mediumJumpDamage	= 4;  // The power that is deducted from the power gauge with a normal jump.
 private static int lowJumpThreshold	= 10; // The power threshold below which a combo jump gets the first recharge delay.

 private static int rechargeTime1	= 30; // The delay for the first recharge.
 private static int rechargeTime2	= 30; // The delay for the second recharge.
 private static int rechargeTime3	= 39; // The delay for the third recharge.

 /**
  * When true, the lift of a press depends on the obstacle's height (see updateHookedObstacle);
  * when false every press adds plain jumpVelUp.
  */
 private static boolean jumpFX	= true;

 /**
  * The value 6 (MODE_HIT + 1) is used without a name as the result-screen mode, so no new constant
  * may take it.
  */
 private static final int MODE_NONE   = -1;
 private static final int MODE_MAIN   = 0;
 private static final int MODE_READY  = 1;
 private static final int MODE_RUN    = 2;
 private static final int MODE_CHASER = 3;
 private static final int MODE_GAME_OVER = 4;
 private static final int MODE_HIT = 5;
 private static final int MODE_ENDING = 7;

 /**
  * Until start calls setMode(MODE_MAIN), update only runs the animation and the empty obstacle
  * loop.
  */
 private static int mode    = MODE_NONE;

 private static int[] obstacles; // An array of sextets containing the x, y, frame, frame direction, x-velocity and state of each obstacle.

 /**
  * The value kept at offset 5 of each sextet. setHookedState stores these as the plain numbers 0,
  * 1 and 2, and drawObstacles switches on the same numbers.
  */
 private static final int    OBSTACLE_NORMAL   	= 0;
 private static final int    OBSTACLE_MOVING   	= 1;
 private static final int    OBSTACLE_DAMAGE   	= 2;

 /**
  * 1 in wide mode, otherwise 4. It fixes the length of obstacles at 6 * obstacleCount, and every
  * loop over obstacles uses it as its bound.
  */
 private static int obstacleCount;

 /**
  * chaser holds the jumper's position and chaserMotion its per-frame velocity. x grows rightwards
  * and y grows upwards from the ground line.
  */
 private static PhysicsBody 	chaser 		  	= new PhysicsBody();
 private static PhysicsBody 	chaserMotion	= new PhysicsBody();

 /**
  * 0 follows the intro path, 1 waits, 2 is the jump, 3 is the missed landing and 4 is the glide
  * after the ending. It stays -1 until the first setMode(MODE_MAIN).
  */
 private static int stage				= -1;
 private static int stageTime				= 0;
 /**
  * Reused as the frame counter of the stage 3 and stage 4 chaser animations in getChaserFrame.
  */
 private static int shakeStage				= 0;

 /**
  * In state 0, comboCount counts up to 2 and the state then becomes 1. In state 2 it counts on to
  * the last frame of sprite 16 and the state then becomes 3. comboCount is the frame that
  * drawDialog draws.
  */
 private static int dialogState			= -1;
 private static int dialogStateTime		= 0;
 private static int comboCount			= 0;
 /**
  * Frame of sprite 17 drawn by drawJumpIcon. It becomes 1 at the step that launches the jump.
  */
 private static int jumpIconState			= 0;
 /**
  * Slot number of the hooked obstacle, not its array offset. It is -1 until the first
  * hookObstacle, and start does not reset it.
  */
 private static int hookedLayer			= -1;

 /**
  * Frame counter. Every timer here (stageTime, dialogStateTime, jumpTime, rechargeDT) stores a
  * tick snapshot and is compared by subtraction.
  */
 private static int tick				= 0;
 private static int animSpeed1;
 private static Image bgTile;
 private static int score			= 0;
 private static int rank				= -1;

 /**
  * powerGauge is the value shown, in 0..100. powerTarget is the value it steps towards.
  */
 private static int powerGauge				= 100;
 private static int powerTarget;
 private static int jumpTime				= 0;
 /**
  * rechargeAt is the number of ticks between recharge steps, and rechargeDT is the tick of the
  * last step.
  */
 private static int rechargeAt				 = 0;
 private static int rechargeDT				 = 0;
 /**
  * Set by the last fire press; it picks rechargeTime1, 2 or 3 for the next recharge.
  */
 private static int powerLevel				= 0;
 private static boolean bounce = false;
 private static int bounceTime = 0;

 /**
  * Frame and direction of the hooked obstacle's ping-pong animation while bounce is true.
  */
 private static int bounceFrame			= 0;
 private static int bounceDir			= -1;

 /**
  * hookedBody is the hooked obstacle's velocity, copied from chaserMotion at the hook. ground is
  * that obstacle's position, moved by hookedBody on every frame.
  */
 private static PhysicsBody hookedBody =new PhysicsBody();
 private static PhysicsBody ground = new PhysicsBody();

 /**
  * True while the hooked obstacle is still slower than cameraMinX. In that phase its x-velocity
  * can only grow.
  */
 public static boolean  hooked = false;

 /**
  * Height above the screen bottom of the filled band drawn by drawBackground, set in
  * createBackground.
  */
 private static int hudTop;
 /**
  * Increased on every update; together with cameraX it scrolls bgTile.
  */
 private static int scroll;
 /**
  * World x of the 12 decorations whose image id and height offset come from rows 0..11 of resource
  * 156.
  */
 private static int[] shelfX;

 /**
  * Kept so that a restart from the result screen calls start with the same value.
  */
 private static boolean wide;

 /** 배경 페럴랙스 X위치. */
 private static int cameraX		= 0;

 /** 화면 세로 스크롤 위치. */
 private static int shakeY		= 0;

 /** 카메라 Y위치*/
 private static int cameraY		= 0;

 /**
  * Characters of text 100 with their drawn widths and the total width, cached by measureStartLabel
  * for drawStartLabel.
  */
 private static char[] labelChars;
 private static int[] labelCharWidths;
 private static int labelWidth;

 /**
  * 리소스를 준비한다.
  */
 public static final void loadResources()
 {
		// 기본값.
	 horizonY = 40;

		// 화면 높이가 320보다 크면,
		if ( GameRandom.getScreenHeight() > 320 )
		{
				// 지평선 Y 위치를 계산한다.
			horizonY += ( GameRandom.getScreenHeight() - 320 ) * 50 /100;
		}

		// 화면 높이가 320보다 작으면,
		else if ( GameRandom.getScreenHeight() < 320 )
		{
				// 카메라 Y위치를 계산한다.
			cameraY = 320 - GameRandom.getScreenHeight();
		}

		// 그라운드의 Y위치를 계산한다.
		groundY = GameRandom.getScreenHeight() - horizonY;

		// Layout example: on a 400-pixel screen horizonY becomes 40 + 80 * 50 / 100 = 80 and
		// groundY 320. On a 240-pixel screen cameraY becomes 80 and groundY 200.
		GameView.createCounter( 3, 0x00e9b96f );
		// Counter 3 shows the score and counter 2 the power gauge. paint draws both, and
		// releaseResources frees them.
		GameView.createCounter( 2, 0x00e9b96f );

		// Must come after groundY and horizonY are set, because it applies the same rule for
		// screens taller than 320.
		createBackground();

		measureStartLabel();
 }

 /**
  * 리소스를 해제한다.
  */
 public static final void releaseResources()
 {
		// 이미지 제거.
	GameView.releaseCounter(3);
	GameView.releaseCounter(2);
		// After this, update and paint would index null arrays, so loadResources and then start
		// must run again before the next frame.
		obstacles = null;
		shelfX = null;

		labelChars = null;
		labelCharWidths = null;

		bgTile = null;
		GameView.clearColumns();
		GameView.releaseMessage();
		GameView.clearBanner();
		System.gc();
 }

 /**
  * 초기화.
  */
 public static final void start(boolean w)
 {
	 // Also the restart path from the result screen, so every field a run changes must be reset
	 // here.
	 tick =0;
	 cameraX = 0;
	 wide = w;
	 // One obstacle in wide mode, four otherwise. The array is reallocated here, so a restart may
	 // change the count.
	 obstacleCount = wide ? 1 : 4;
	 obstacles = new int[6 * obstacleCount]; // Six values per obstacle.

		for (int i = 0; i < obstacleCount; i++)
		{
			// leftToRight is true, so every obstacle starts just off the left edge and scrolls
			// rightwards into view.
			respawnObstacle(i, true);
		}

		// Reuses the existing shelfX array and only re-rolls its positions.
		generateShelves();

		jumpIconState = 0;
		score = 0;
		powerGauge = 100;
		powerTarget = powerGauge;
		// jumpTime equals tick (0), so a press within the first jumpCombo ticks after a hook
		// counts as a combo.
		jumpTime = tick;
		rechargeAt = 0;
		shakeY = 0;
		GameView.resetSound();
		GameView.setCounter(2, powerGauge);
		GameView.setCounter(3, score);

		// MODE_MAIN puts the chaser at the start of its intro path, restarts the dialog and
		// recomputes cameraX, which is 0 in that mode.
		setMode(MODE_MAIN);

 };

 /**
  * Respawns obstacle `i` at a random position off the left or the right edge of the screen.
  */
 private static final void respawnObstacle(int i, boolean leftToRight)
 {
		// Offset of the obstacle's sextet inside obstacles.
		int j = i * 6;

		// With leftToRight the obstacle is placed one sprite 11 width plus 5 to 20 pixels left of
		// the view; otherwise 5 to 20 pixels past its right edge. Example: cameraX 0, width 30,
		// roll 10 gives x = -40.
		obstacles[j + 0] = leftToRight ? cameraX - (GameRandom.getSpriteWidth( 11 ) + GameRandom.randomRange( 5, 20 )) : cameraX + GameRandom.getScreenWidth() + GameRandom.randomRange( 5, 20 );
		obstacles[j + 0] <<= 10;
		// Height between 190 and 290 pixels, stored in fixed point.
		obstacles[j + 1] = GameRandom.randomRange( 190, 290 ) <<10;
		obstacles[j + 2] = GameRandom.randomRange( 0, GameRandom.getFrameCount( 11 ) - 1 );
		obstacles[j + 3] = 1;
		obstacles[j + 5] = OBSTACLE_NORMAL;
		// Drawn between two fixed-point values, so the speed can have a fractional part.
		obstacles[j + 4] = GameRandom.randomRange( spawnVelMin, spawnVelMax );
 };

 /**
  * Updates the obstacle.
  */
 private static final void updateObstacle(int i)
 {
		// Only the slot named by hookedLayer ever leaves NORMAL, so the hooked-obstacle update
		// runs at most once per frame. A DAMAGE slot is neither moved nor animated.
		switch (obstacles[(i * 6) + 5])
		{
		case OBSTACLE_NORMAL:
			moveObstacle(i, (i * 6));
			break;
		case OBSTACLE_MOVING:
			updateHookedObstacle();
			break;
		case OBSTACLE_DAMAGE:
			break;
		}


 }

 private static final void moveObstacle(int index, int pos)
 {
	 //평소
		int x = obstacles[pos + 0] >> 10;

		// An obstacle that has scrolled past the right edge of the view comes back on the left, so
		// the stream keeps flowing rightwards.
		if (x - cameraX > GameRandom.getScreenWidth())
		{
			respawnObstacle(index, true);
			return;
		}
		else if (mode == MODE_HIT  && x - cameraX < - (GameRandom.getSpriteWidth( 11 ) + 20))
		{
			// Only in MODE_HIT, where the camera follows the hooked obstacle and can outrun the
			// others, do obstacles more than a sprite width plus 20 pixels behind respawn ahead on
			// the right.
			respawnObstacle(index, false);
			return;
		}
		// 이동좌표를 계산한다.
		obstacles[pos + 0] += obstacles[pos + 4];

		// Ping-pongs through every frame of sprite 11, one step per tick.
		animateObstacle(pos, 1, 0, GameRandom.getFrameCount( 11 ) - 1 );
 }

 /**
  * Starts the frame ping-pong at frame 2 going down. The argument only seeds bounceTime, which is
  * then increased once per bouncing frame.
  */
 private static final void startBounce(int yVel)
 {
		bounce = true;
		bounceFrame = 2;
		bounceTime = yVel;
		bounceDir = -1;
 }

 /**
  * Updates the hooked obstacle and the power gauge.
  */
 private static final void updateHookedObstacle()
 {
		// hookedLayer must be a valid slot here, so this path is only reached after hookObstacle
		// has hooked an obstacle.
		int i = hookedLayer * 6;

		// When the target is lower, the gauge drops by one every frame. When it is higher, it
		// rises by one each time rechargeAt ticks have passed since rechargeDT. Either way counter
		// 2 is refreshed.
		if (powerTarget != powerGauge)
		{
			if (powerTarget < powerGauge)
			{
				powerGauge--;
			}
			else if (tick - rechargeDT >= rechargeAt)
			{
				powerGauge++;
				rechargeDT = tick;
			}
			GameView.setCounter(2, powerGauge);
		}
		else if (powerGauge < 100 && powerGauge > 0)
		{
			// Runs once the gauge has settled strictly between 0 and 100: a recharge to 100 starts
			// with the delay chosen by the last press. At 0 nothing recharges, so an emptied gauge
			// stays empty. Example: gauge 50 after a plain press rises one step every 39 ticks.
			switch (powerLevel)
			{
			case 0:
				powerTarget = 100;
				rechargeAt = rechargeTime1;
				rechargeDT = tick;
				break;
			case 1:
				powerTarget = 100;
				rechargeAt = rechargeTime2;
				rechargeDT = tick;
				break;
			case 2:
				powerTarget = 100;
				rechargeAt = rechargeTime3;
				rechargeDT = tick;
				break;
			}
		}

		if (GameRandom.consumeFire())
		{
			// Example: a press at tick 120 after one at tick 100 is a combo, so the target drops
			// by 4 and the level is 0 if the gauge is under 10, else 1. A press at tick 130
			// instead gives level 2.
			if (tick - jumpTime < jumpCombo)
			{
				powerLevel = (powerGauge < lowJumpThreshold ? 0 : 1);
				powerTarget = powerGauge - highJumpDamage;
			}
			else
			{
				powerTarget = powerGauge - mediumJumpDamage;
				powerLevel = 2;
			}
			// Keeps the target inside the 0..100 range of the gauge.
			powerTarget = GameRandom.clamp( powerTarget, 0, 100 );
			jumpTime = tick;
			// Tests the shown gauge, which lags its target. A press on an empty gauge still lowers
			// the target and updates jumpTime, but gives no lift.
			if (powerGauge > 0)
			{
				GameView.playSound( 16, false );
				if (jumpFX)
				{
					// The landing height in fixed point, the same height at which the ending check
					// below fires.
					int baseY = (-5 + GameRandom.getSpriteHeight(12)) << 10;
					// 1024 minus the fixedDiv quotient of (ground.y - baseY) by (640 << 10 -
					// baseY). Because of this, the extra lift from jumpVelUp shrinks as the
					// obstacle climbs towards 640 pixels.
					int lift = 1024 - GameRandom.fixedDiv( (ground.y - baseY), (655360 - baseY));
					hookedBody.y += GameRandom.fixedMul( lift, jumpVelUp ) + jumpVelUpFX;
				}
				else
				{
					hookedBody.y += jumpVelUp;
				}
				hookedBody.x += forwardVelUp;

				// Every successful press restarts the frame ping-pong from frame 2.
				startBounce(0);
			}
		}

		if (bounce)
		{
			if ((bounceTime & 0) == 0)
			{
				// The frame moves one step per frame. Below 0 it turns at frame 1; on reaching the
				// frame count it turns back at count - 2. The bounce ends when, moving down, it
				// reaches frame 2 again.
				bounceFrame += bounceDir;
				if (bounceFrame < 0)
				{
					bounceFrame = 1;
					bounceDir = 1;
				}
				if (bounceFrame == GameRandom.getFrameCount( 12 ))
				{
					bounceFrame = GameRandom.getFrameCount( 12 ) - 2;
					bounceDir = -1;
				}

				if (bounceDir == -1 && bounceFrame == 2)
				{
					bounce = false;
				}
			}
			bounceTime++;
			obstacles[i + 2] = bounceFrame;
		}
		else
		{
			// Without a bounce the hooked obstacle shows frame 2.
			obstacles[i + 2] = 2;
		}

		// Direction 0, because this slot's frame is written directly and not by animateObstacle.
		obstacles[i + 3] = 0;

		// Acts as gravity on the hooked obstacle's vertical velocity.
		hookedBody.y -= yVelReduction;

		if (hooked == false)
		{
			// Free phase: the x-velocity drops by bounceVelUp while rising or level and gains half
			// of it while falling. It is then clamped to cameraMinX..cameraMaxX.
			hookedBody.x = (hookedBody.y >= 0 ? hookedBody.x - bounceVelUp : hookedBody.x + (bounceVelUp >> 1));

			hookedBody.x = GameRandom.clamp( hookedBody.x, cameraMinX, cameraMaxX );
		}
		else
		{
			// Hooked phase: the x-velocity grows by half of bounceVelUp on falling frames only,
			// until it reaches cameraMinX and the free phase takes over.
			if (hookedBody.y < 0)
			{
				hookedBody.x += (bounceVelUp >> 1);
			}
			if (hookedBody.x >= cameraMinX)
			{
				hooked = false;
			}
		}

		ground.translateBy(hookedBody);

		// A soft ceiling: above 280 pixels the vertical velocity is pulled down by a sixteenth of
		// the excess plus one more yVelReduction. Example: a height of 296 pixels subtracts 1024 +
		// yVelReduction.
		int yConstraints = 280 << 10;
		if (ground.y >= yConstraints)
		{
			hookedBody.y -= ((ground.y - yConstraints) >> 4) + yVelReduction;
		}
		// Reaching the lowest height snaps the obstacle to a landing position and switches to the
		// ending. Here setMode(MODE_ENDING) calls setHookedState(2) and setStage(4).
		if(ground.y >> 10 <= (-5 + GameRandom.getSpriteHeight(12)))
		{
			int rand = GameRandom.getSpriteHeight(12)- GameRandom.getSpriteHeight(11);
			// Landing y in pixels is twice sprite 12's height minus sprite 11's height minus 5.
			// The next line then subtracts a quarter of sprite 11's height, since << 8 is height /
			// 4 in fixed point.
			ground.y = ((-5 + GameRandom.getSpriteHeight(12)) + rand) << 10;
			ground.y -= (GameRandom.getSpriteHeight(11) << 8);

			setMode(MODE_ENDING);
		}

		// Still runs on the ending frame, so the snapped landing position is what the now-frozen
		// DAMAGE slot keeps and draws.
		obstacles[i + 0] = ground.x;
		obstacles[i + 1] = ground.y;

		// Keeps the chaser level with the obstacle, which computeCameraX follows in the ending.
		chaser.x = ground.x;

		// On screens shorter than 320, sjd is the obstacle's unscrolled screen y plus 26 and half
		// of sprite 13. Above mid-screen, shakeY scrolls down by the difference, capped at 320 -
		// height. Example: height 240, sjd 100 gives shakeY 20. Otherwise shakeY keeps its last
		// value.
		int sjd = 0;
		if (320 > GameRandom.getScreenHeight())
		{
			sjd = groundY - (ground.y >> 10) + 26 + (GameRandom.getSpriteHeight(13)>> 1);
			if (sjd < (GameRandom.getScreenHeight() >> 1))
			{
				shakeY = (GameRandom.getScreenHeight() >> 1) - sjd;
				if (shakeY > 320 - GameRandom.getScreenHeight())
				{
					shakeY = 320 - GameRandom.getScreenHeight();
				}
			}
		}
 }


 /**
  * Advances the animation frame of the obstacle at `i`, reversing direction at either end.
  */
 private static final int animateObstacle(int i, int interval, int first, int last)
 {
		// Always called with interval 1, so a step happens on every tick.
		if (MathUtil.isMultiple( tick, interval ))
		{
			// Steps by the stored direction and turns at either end. It returns -1 on reaching
			// first and 1 on reaching last. Example: frames 0..3, frame 2 going up becomes 3, the
			// direction turns to -1 and the call returns 1.
			int frame = obstacles[i + 2] + obstacles[i + 3];
			obstacles[i + 2] = frame;

			if (frame == first)
			{
				obstacles[i + 3] = 1;
				return -1;
			}

			if (frame == last)
			{
				obstacles[i + 3] = -1;
				return 1;
			}
		}

		return 0;
 };

 private static final void updateChaser()
 {
		switch (stage)
		{
		case 0:
			followIntroPath();
			break;
		// Once descending, when the chaser's height minus sprite 13's height reaches zero, it is
		// set to that sprite height minus 7 pixels and stage 3 starts the missed landing.
		case 2:
			// Moves the chaser by its velocity.
			chaser.translate(chaserMotion.x ,chaserMotion.y);

			chaserMotion.y -= gravity;

			if (chaserMotion.y < 0)
			{

				if((chaser.y >> 10) - GameRandom.getSpriteHeight(13) <= 0)
				{
					chaser.y = ((GameRandom.getSpriteHeight(13) - 7) << 10);
					setStage(3);
				}
			}

			break;
		case 4:
			// In stage 4 the chaser glides while x velocity decays by hookXReduction each frame.
			// When it stops, showResult() submits the score once, because it leaves the mode at
			// MODE_HIT+1.
			if (chaserMotion.x >  0)
			{

				chaser.translate(chaserMotion.x, 0);

				chaserMotion.x -= hookXReduction;
			}
			else
			{
				showResult();
			}
			break;
		}


		// Same vertical scrolling as in updateHookedObstacle, but measured from the chaser without
		// the 26-pixel offset.
		int sjd = 0;
		if (320 > GameRandom.getScreenHeight())
		{
			sjd = groundY - (chaser.y >> 10) + (GameRandom.getSpriteHeight(13)>> 1);
			if (sjd < (GameRandom.getScreenHeight() >> 1))
			{
				shakeY = (GameRandom.getScreenHeight() >> 1) - sjd;
				if (shakeY > 320 - GameRandom.getScreenHeight())
				{
					shakeY = 320 - GameRandom.getScreenHeight();
				}
			}
		}
 }

 /**
  * Moves the chaser along its intro path.
  */
 private static final void followIntroPath()
 {
		int i;

		// Rows 0..3 of resource 155 give, in columns 1, 2 and 3, an x offset left of screen
		// centre, a height and a start tick. While elapsed time lies between the start ticks of
		// rows k and k+1, the chaser is placed on the line between them. From row 2's tick on, it
		// snaps to row 3 and stage 1 begins.
		for (int k = 0; k < 3; k++)
		{
			int time = ResourceManager.getPixel( 155, k, 3 );

			if ((i = tick - stageTime) >= time)
			{
				int x1 = (ResourceManager.getPixel( 155, k, 1 ) << 10);
				int y1 = (ResourceManager.getPixel( 155, k, 2 ) << 10);

				if (k < 2)
				{
					int nextTime = ResourceManager.getPixel( 155, k + 1, 3 );
					if (i < nextTime)
					{
						int x2 = (ResourceManager.getPixel( 155, k + 1, 1 ) << 10);
						int y2 = (ResourceManager.getPixel( 155, k + 1, 2 ) << 10);

						if (i == 0)
						{
							// With no time elapsed, the chaser is put exactly on row k.
							chaser.x = ((GameRandom.getScreenWidth() >> 1) - ResourceManager.getPixel( 155, k, 1 )) << 10;

							chaser.y = (ResourceManager.getPixel( 155, k, 2 )) << 10;
						}
						else
						{
							// x is measured leftwards from screen centre, so the interpolated
							// offset is subtracted.
							chaser.x = (GameRandom.getScreenWidth() >> 1) << 10;
							// interpolate(start,end,t0,t1,t) is linear. For example start 0, end
							// 100, t0 10, t1 20 and t 15 gives 50.
							chaser.x -= interpolate( x1, x2, time << 10, nextTime << 10, i << 10 );
							chaser.y = interpolate( y1, y2, time << 10, nextTime << 10, i << 10 );
						}
						return;
					}
				}
				else if (k == 2)
				{
					chaser.x = ((GameRandom.getScreenWidth() >> 1) - ResourceManager.getPixel( 155, 3, 1 )) << 10;

					chaser.y = (ResourceManager.getPixel( 155, 3, 2 )) << 10;
					setStage(1);
					return;
				}
			}
		}
 }

 /**
  * Changes the stage ID.
  */
 private static final void setStage(int stage)
 {
		RunnerScene.stage = stage;

		switch (RunnerScene.stage)
		{
		 case 0:
				// Starts the intro at row 0 with no velocity, and restarts the stage timer used by
				// followIntroPath and getChaserFrame.
				chaser.x = ((GameRandom.getScreenWidth() >> 1) - ResourceManager.getPixel( 155, 0, 1 )) << 10;
				chaser.y = (ResourceManager.getPixel( 155, 0, 2 )) << 10;
				chaserMotion.set(0, 0);
				shakeStage = 0;
				stageTime = tick;
				break;
		 case 1:
				// Mode READY needs both the intro path (stage 1) and the dialog (state 1) to be
				// finished. Whichever finishes second triggers it, and setDialogState carries
				// the matching check.
				if (dialogState == 1)
				{
					setMode(MODE_READY);
				}
				break;
		 case 2:
				// Launch: hangTime is the rightward speed and fastFallTime the upward speed;
				// gravity then bends the path.
				chaserMotion.set(hangTime, fastFallTime);
				GameView.playSound( 28, false );
				break;
		 case 3:
				// stageTime is read afterwards by the stage 3 frame counter in getChaserFrame, and
				// MODE_GAME_OVER waits for that counter to finish.
				setMode(MODE_GAME_OVER);
				stageTime = tick;
				break;
		 case 4:
				// Glide start: the chaser leaves the obstacle at hookVelOffset speed, 26 pixels
				// below the obstacle's height.
				stageTime = tick;
				shakeStage = 0;
				chaser.x = ground.x;
				chaserMotion.x = hookVelOffset;
				chaser.x += chaserMotion.x;
				chaser.y = ground.y - (26 << 10);
				break;
		}

 }

 /**
  * Changes the dialog state ID.
  */
 private static final void setDialogState(int dialogState)
 {
		switch ((RunnerScene.dialogState = dialogState))
		{
		 case 0:
				// Restarts the three-step timer in updateDialog and the dialog frame.
				dialogStateTime = tick;
				comboCount = 0;
				break;
		 case 1:
				if (stage == 1)
				{
					setMode(MODE_READY);
				}
				break;
		 case 2:
				// comboCount is not reset here, so it continues from the 2 left by state 0.
				dialogStateTime = tick;
				break;
		}
 }

 private static final void updateDialog()
 {
		switch (dialogState)
		{
		 case 0:
				// The frame advances on every third tick since the state began. State 0 shows
				// frames 0..2 and then moves to state 1.
				if (MathUtil.isMultiple(tick - dialogStateTime, 3))
				{
					if (comboCount < 2)
					{
						comboCount++;
					}
					else setDialogState(1);
				}
				break;
		 case 2:
				if (MathUtil.isMultiple(tick - dialogStateTime, 3))
				{
					// Starting from 2, the first step reaches frame 3 and launches the jump
					// through MODE_CHASER. Later steps run on to the last frame of sprite 16 and
					// then enter state 3, which is never advanced.
					if (comboCount < (GameRandom.getFrameCount( 16 ) - 1))
					{
						comboCount++;
						if (comboCount == 3)
						{
							jumpIconState = 1;
							setMode(MODE_CHASER);
							break;

						}
					}
					else setDialogState(3);

				}
				break;
		}
 }

 /**
  * Changes the mode ID.
  */
 private static final void setMode(int mode)
 {
		switch ((RunnerScene.mode = mode))
		{
		case MODE_NONE:
			break;
		case MODE_MAIN:
				// Placing the chaser before restarting the dialog matters: MODE_READY needs both
				// to finish, and setStage(1) checks dialogState.
				setStage(0);
				setDialogState(0);
				cameraX = computeCameraX();
				break;
		case MODE_READY:
				GameView.playSound( 29, false );
				break;
		case MODE_RUN:
				// setDialogState(2) stores the same tick again.
				dialogStateTime = tick;
				setDialogState(2);
				break;
		case MODE_CHASER:
			setStage(2	 );
				break;
		case MODE_GAME_OVER:
				break;
		case MODE_ENDING:

			// setHookedState(2) relies on hookedLayer still pointing at the hooked obstacle.
			setHookedState(2);
			setStage(4);

				break;

		case MODE_HIT:
				break;
		case MODE_HIT+1:
		 GameView.playSound( 18, true );
		 break;
		}
 }

 private static final void showResult()
 {
		// Only a positive score is submitted. Otherwise rank stays -1 and getRankTextId chooses
		// the text for that.
		rank = -1;

		if (score > 0 && HighScoreTable.submitScore(GameView.getModeCode(), score, null, 1))
		{
			rank = HighScoreTable.getRank();
		}

		// The shown score is never negative.
		int s = score;
		if (score < 0)
		{
			s = 0;
		}

		int textId = GameView.getRankTextId( rank );
		// Text 92, then the score, then on a new line the rank text.
		String message = ResourceManager.getText(92) + s + "\n" + ResourceManager.getText( textId );

		GameView.showMessage( message );

		// Mode 6 stops score updates and waits in update for the message to finish and for a fire
		// press, which restarts the run.
		setMode(MODE_HIT+1);
 }

 private static final void setHookedState(int action)
 {
		// Setting the state here also changes how updateObstacle and drawObstacles treat this slot.
		int i = hookedLayer * 6;

		// The action becomes the slot's state, which also changes how updateObstacle and
		// drawObstacles treat it. A 0 changes nothing else.
		obstacles[i + 5] = action;
		switch (obstacles[i + 5])
		{
		case 0:
			return;
		case 1:
			// Continues the bounce frame and direction that hookObstacle set up.
			obstacles[i + 2] = bounceFrame;
			obstacles[i + 3] = bounceDir;
			break;
		case 2:
			// The frozen ending frame.
			obstacles[i + 2] = 3;
			obstacles[i + 3] = 0;
			break;
		}
 }

 /**
  * Returns the chaser's animation frame for the current stage.
  */
 private static final int getChaserFrame()
 {
		int index = 0;

		int gapX;
		int interval;

		switch (stage)
		{
		 case 0:
				// Column 0 of the latest row among 0..3 whose start tick has passed is the frame.
				for (int i = 0; i < 4; i++)
				{
					if (tick - stageTime >= ResourceManager.getPixel( 155, i, 3 ))
					{
						index = ResourceManager.getPixel( 155, i, 0 );
					}
				}

				break;
		 case 1:

				// Waiting shows the last frame of sprite 15.
				index = GameRandom.getFrameCount( 15 ) - 1;
				break;
		 case 2:

				// Maps the fall of the vertical speed to a frame. step is fastFallTime per quarter
				// of the frame count, and counting starts three quarters in, wrapping once.
				// Example with 8 frames: at launch the frame is 6, at zero speed it is 0, and at
				// -fastFallTime it is 2.
				interval = GameRandom.getFrameCount( 13 );
				gapX = interval >> 2;

				int step = GameRandom.fixedDiv( fastFallTime, gapX << 10);
				int progress = GameRandom.fixedDiv( fastFallTime - chaserMotion.y, step) >> 10;

				if ((index = progress + gapX *(3)) >= interval)
				{
					index -= interval;
				}
				break;
		 case 3:
				// This stage's counter advances here, during paint, every third tick and then
				// holds on the last frame of sprite 19. MODE_GAME_OVER in update waits for that
				// last frame.
				if (MathUtil.isMultiple(tick - stageTime, 3))
				{
					if (shakeStage < (GameRandom.getFrameCount( 19 ) - 1))
					{
						shakeStage++;
					}
				}

				index = shakeStage;
				break;

		 case 4:
				// Loops through sprite 20's frames while the glide is moving and holds the current
				// frame once it stops.
				if (MathUtil.isMultiple(tick - stageTime, 3))
				{
					if (chaserMotion.x > 0)
					{
						if (++shakeStage >= GameRandom.getFrameCount( 20 ))
						{
							shakeStage = 0;
						}
					}
				}

				index = shakeStage;
				break;
		}

		return index;
 }

 /**
  * Returns `true` if the chaser lands on an obstacle, hooking it.
  */
 private static final boolean tryHook()
 {
		// A 10 by 10 box at the chaser sprite's centre is tested against a 28 by 6 box 16 pixels
		// right of and 40 pixels below each obstacle's screen position. The first slot that hits
		// is hooked.
		int xOffset = (chaser.x >> 10) + (GameRandom.getSpriteWidth( 13 ) >> 1) - 5;
		int yOffset = (groundY - (chaser.y >> 10) + (GameRandom.getSpriteHeight(13)  >> 1) - 5);

		for (int i = 0, j = 0; i < obstacleCount; i++, j = (i * 6))
		{
			if (GameView.intersects( xOffset, yOffset, 10, 10, (obstacles[j + 0] >> 10) + 16,
				 (groundY - (obstacles[j + 1] >> 10) + 40),
				28, 6 ))
			{
				hookObstacle(j);
				return true;
			}
		}

		return false;
 }

 /**
  * Hooks the obstacle at `i`.
  */
 private static final void hookObstacle(int i)
 {
		// Takes the array offset, not the slot number.
		hooked = true;
		hookedLayer = (i / 6);

		ground.set(obstacles[i + 0], obstacles[i + 1]);

		// The chaser's jump velocity becomes the obstacle's velocity, so a fast jump carries the
		// obstacle faster.
		hookedBody.x = chaserMotion.x;
		hookedBody.y = chaserMotion.y;

		// When the landing speed is already at least cameraMinX, the obstacle is released straight
		// away into the free-moving branch of updateHookedObstacle().
		if (hookedBody.x >= cameraMinX)
		{
			hooked = false;
		}

		startBounce(0);

		// The bounce continues from the obstacle's current frame, heading down unless that frame
		// is 0.
		bounceFrame = obstacles[i + 2];
		bounceDir = bounceFrame > 0 ? -1 : 1;

		setHookedState(1);
 }

 public static final void update()
 {
		// Animation and columns advance in every mode, including before start.
		updateAnimation();
		GameView.updateColumns();

		switch (mode)
		{
		case MODE_NONE:
			break;
		case MODE_MAIN:
				updateChaser();
				updateDialog();
				break;
		case MODE_READY:
				if (GameRandom.consumeFire())
				{
					setMode(MODE_RUN);
				}
				break;
		case MODE_RUN:
				updateDialog();
				break;
		case MODE_CHASER:
				updateDialog();
				updateChaser();
				// Runs after updateChaser, so it tests the position reached on this frame.
				if (tryHook())
				{
					GameView.playSound( 17, false );
					setMode(MODE_HIT);
				}
				break;
		case MODE_GAME_OVER:
			if (shakeStage >= (GameRandom.getFrameCount( 19 ) - 1))
			{
				showResult();
			}
				break;
		// Nothing mode-specific happens here; the hooked obstacle is moved by the obstacle loop
		// below.
		case MODE_HIT:
			break;
		case MODE_ENDING:
			updateChaser();
			break;
		case MODE_HIT+1:
			// A fire press only restarts the run after GameView.updateMessage returns false.
			if (!GameView.updateMessage())
				{
			if (GameRandom.consumeFire())
			{
				start(wide);
			}
		 }
			break;
		}

		// Runs after the mode step, so a slot hooked on this frame already takes the MOVING
		// branch.
		for (int i = 0; i < obstacleCount; i++)
		{
			updateObstacle(i);
		}

		if (mode != MODE_HIT+1)
		{
			updateScore();
		}

		// Recomputed after everything has moved, so paint draws with this frame's camera.
		cameraX = computeCameraX();

		tick++;
 }

 private static final void updateScore()
 {
		int s = 0;

		// Only MODE_HIT and MODE_ENDING score, because the caller skips mode 6. Earlier modes set
		// the score to 0.
		if (mode > MODE_GAME_OVER)
		{
			// World x of the start label, the same formula drawDistanceMarkers uses.
			int dx = ((GameRandom.getScreenWidth() >> 1) - 93 + (GameRandom.getSpriteWidth( 17 ) >> 1) - (ResourceManager.getWidth(46) >> 1));

			// Distance in fixed point from the start label to the right edge of sprite 20 at the
			// chaser's position, floored at 0.
			if ((s = (chaser.x + ((GameRandom.getSpriteWidth( 20 )) << 10) - (dx << 10))) < 0)
			{
				s = 0;
			}

			// 100 points per 1500 pixels, matching the markers drawn every 1500 pixels and
			// labelled j * 100. Example: 3000 pixels scores 200.
			s = GameRandom.fixedMul( GameRandom.fixedDiv( 100 << 10, 1500 << 10 ), s ) >> 10;
		}

		if (score != s)
		{
			score = s;
			GameView.setCounter( 3, score );
		}
 }

 public static final void paint(Graphics g)
 {
		// Drawn back to front: background, markers, icon, dialog, obstacles, chaser, foreground
		// shelves, then counters.
		drawBackground(g);
		drawDistanceMarkers(g);
		drawJumpIcon();

		drawDialog();

		drawObstacles(g);
		// The chaser is not drawn in MODE_HIT.
		if (mode != MODE_HIT)
		{
			drawChaser(g);
		}

		// 앞쪽 장식을 그린다.
		drawShelves( true );
		GameView.refreshCounter( 3 );
		GameView.refreshCounter( 2 );
		Image scoreImage = GameView.getCounterImage( 3 );
		Image gaugeImage = GameView.getCounterImage( 2 );
		// Centres the score and gauge counters at the bottom with a 4-pixel gap. Example: widths
		// 40 and 30 on a 240-pixel screen give x = 83.
		int x = (GameRandom.getScreenWidth() - (scoreImage.getWidth() + gaugeImage.getWidth() + 4)) >> 1;
		int y = (GameRandom.getScreenHeight() - scoreImage.getHeight());
		g.drawImage(scoreImage, x, y, 0);
		g.drawImage( gaugeImage, x + scoreImage.getWidth() + 4, y, 0);
		if (mode == MODE_HIT + 1)
		{
			GameView.drawMessage( g );
		}
 }

 /**
  * Generates the background tile image and the layout heights.
  */
 private static final void createBackground()
 {
	int tileHeight = ResourceManager.getHeight(91);
	int ht=  GameRandom.getSpriteHeight(18);
		// On a 320-pixel screen the height splits into 96 for the banner, the tile row, one sprite
		// 18 row and hudLeft for the band.
		int hudLeft = (320 - (96 + tileHeight + ht));
		int skyY = 0;

		// Extra height is split half to the sky and half to the band, and any rounding remainder
		// goes to the sky. Example: 401 pixels gives 40 each plus 1 more sky.
		if (GameRandom.getScreenHeight() > 320)
		{
			int extra = GameRandom.getScreenHeight() - 320;
			skyY = extra * 50 / 100;

			hudLeft += extra * 50 / 100;
			if (96 + skyY + tileHeight + ht + hudLeft < GameRandom.getScreenHeight())
			{
				skyY += GameRandom.getScreenHeight() - (96 + skyY + tileHeight + ht + hudLeft);
			}
		}

		int j = ResourceManager.getWidth(91);
		// Two tiles more than fill the width, so the strip still covers the screen when it is
		// shifted left by up to one tile.
		int k = (GameRandom.getScreenWidth() / j) + 2;

		bgTile = Image.createImage(k * j, ResourceManager.getHeight(91));

		Graphics g = bgTile.getGraphics();

		for (int i = 0; i < k; i++)
		{
			GameRandom.drawSprite( g, 91, i * j, 0, false, 0 );
		}

		hudTop = hudLeft;

		GameView.buildBanner(skyY, 96, 0 );
		GameView.setColumns( 0 );
 }

 /**
  * Generates the shelves.
  */
 private static final void generateShelves()
 {
		if(shelfX ==null)
			 shelfX = new int[12];
		for (int i = 0; i < 12; i++)
		{
			// Each shelf gets a random x. Every earlier shelf it overlaps, checked in order,
			// pushes it to that shelf's right end.
			shelfX[i] = GameRandom.randomRange( 0, GameRandom.getScreenWidth());
			int w = ResourceManager.getWidth( ResourceManager.getPixel( 156, i, 0 ));

			for (int j = 0; j < i; j++)
			{
				int jX = shelfX[j];
				int jW = ResourceManager.getWidth( ResourceManager.getPixel( 156, j, 0 ));

				if (GameView.overlapsRange( shelfX[i], shelfX[i] + w, jX, (jX + jW) ))
				{
					shelfX[i] = jX + jW;
				}
			}
		}
		GameView.layoutColumns();
 }

 /**
  * Draws the background.
  */
 private static final void drawBackground(Graphics g)
 {

		// The banner scrolls with shakeY and starts cameraY pixels above the screen top.
		GameView.drawBanner( g, -cameraY + shakeY );

		int bgY;

		GameView.drawColumns( bgY = GameView.getBannerHeight() - cameraY + shakeY );
		// bgTile scrolls at one eighth of scroll plus cameraX, wrapped by the tile width. Example:
		// 100 shifts it 12 pixels.
		g.drawImage( bgTile, -(((scroll + cameraX) >> 3) %
			 ResourceManager.getWidth( 91 )), bgY, 0 );

		// Sprite 18 is repeated below the tile row, scrolling at one eighth of cameraX and
		// animated by animSpeed1.
		int cloudGap  = (GameRandom.getSpriteWidth( 18 ));
		int cloudCount = (GameRandom.getScreenWidth() / cloudGap) + 2;
		int cloudCamX   = (cameraX >> 3) % cloudGap;

		for (int i = 0, drawX = 0; i < cloudCount; i++, drawX += cloudGap)
		{
		 GameRandom.drawFrameAt( 18, drawX - cloudCamX, bgY + ResourceManager.getHeight(91), animSpeed1 );
		}

		g.setColor( 0x00e9b96f );
		// Fills the band from hudTop above the bottom, moved by shakeY, down to the screen bottom.
		int top = GameRandom.getScreenHeight() - hudTop + shakeY;
		g.fillRect( 0, top, GameRandom.getScreenWidth(), GameRandom.getScreenHeight() - top );

		drawShelves( false );
 }

 /**
  * Draws the shelves.
  */
 private static final void drawShelves(boolean foreground)
 {
		for (int i = 0; i < 12; i++)
		{
			int id   = ResourceManager.getPixel( 156, i, 0 );
			int x = (shelfX[i] - cameraX);
			int width   = ResourceManager.getWidth( id );
			int height  = ResourceManager.getHeight( id );

			// A shelf that has left the view on the left moves one to two screen widths ahead,
			// past the first shelf it overlaps, and is not drawn on this frame.
			if (x + width < 0)
			{
				shelfX[i] = cameraX + GameRandom.getScreenWidth() + GameRandom.randomRange( 0, GameRandom.getScreenWidth());
				for (int j = 0; j < 12; j++)
				{
					if (i != j)
					{
						int jX = shelfX[j];
						int jWidth = ResourceManager.getWidth( ResourceManager.getPixel( 156, j, 0 ));
						if (GameView.overlapsRange( shelfX[i], shelfX[i] + width, jX, jX + jWidth ))
						{
							shelfX[i] = (jX + jWidth);
							break;
						}
					}
				}
			}
			else
			{
				// A positive height offset is drawn only in the back pass, a negative one only in
				// the front pass, and 0 in both.
				int y = ResourceManager.getPixel( 156, i, 1 );

				if ((y >= 0) || foreground)
				{
					if ((y <= 0) || !foreground)
					{
						GameRandom.drawImageAt( id, x, groundY - y - height + shakeY );
					}
				}
			}
		}
 }

 /**
  * Counts updates between steps of animSpeed1.
  */
 private static int refreshDiv = 0;

 /**
  * Updates animation values.
  */
 private static final void updateAnimation()
 {
		scroll++;

		// Counting runs 0, 1, 2, 3 and then resets, so animSpeed1 steps once every four updates,
		// wrapping at sprite 18's frame count.
		if (refreshDiv > 2)
		{
		refreshDiv = 0;
			animSpeed1++;

			if (animSpeed1 >= GameRandom.getFrameCount( 18 ))
			{
				animSpeed1 = 0;
			}
		}
		else refreshDiv++;
 }

 /**
  * Draws the barriers.
  */
 private static final void drawObstacles(Graphics g)
 {
		int imgId = 0;
		int shadowRadius = 0;

		for (int i = 0, obj = 0; i < obstacleCount; i++, obj = (i * 6))
		{
			// NORMAL draws sprite 11 without a shadow, MOVING draws sprite 12 with one, DAMAGE
			// draws sprite 11 with one. Any other state is skipped.
			boolean obsHit = true;
			switch (obstacles[obj + 5])
			{
			case 0:
				imgId = 11;
				shadowRadius = 0;
				break;
			case 1:
				imgId = 12;
				shadowRadius = 1;
				break;
			case 2:
				imgId = 11;
				shadowRadius = 1;
				break;
			default:
				obsHit = false;
				break;
			}

			if (obsHit)
			{
				if (shadowRadius != 0)
				{
					int radiusX = GameRandom.getSpriteWidth( 12 ) - (GameRandom.getSpriteWidth( 12 ) >> 4);
					int radiusY = (GameRandom.getSpriteHeight( 12 ) / 7);

					// The shadow x is the obstacle's screen x, and its height sets the colour.
					drawShadow(g, (obstacles[obj + 0] >> 10) - cameraX, obstacles[obj + 1] >> 10, -5, radiusX, radiusY );
				}
				GameRandom.drawFrameAt( imgId, (obstacles[obj + 0] >> 10) - cameraX, groundY - (obstacles[obj + 1] >> 10) + shakeY, obstacles[obj + 2] );
			}
		}
 }

 /**
  * Draws a ground shadow whose colour depends on the height `y`.
  */
 private static final void drawShadow(Graphics g, int x, int y, int minY, int roundnessX, int roundnessY)
 {
		// Heights above horizonY + 140 cast no shadow, and heights below minY are clamped to it.
		if (y > (horizonY + 140))
		{
			return;
		}
		else if (y < minY)
		{
			y = minY;
		}

		// The colour blends by the height's fraction between minY and horizonY + 140. Example:
		// minY 0 and horizonY 40 put a height of 90 at 512, halfway.
		g.setColor( MathUtil.blendColor( 0x00a38350, 0x00ddaf67, GameRandom.fixedDiv((y - minY) << 10, ((horizonY + 140) - minY) << 10) ));

		// Always drawn on the ground line whatever the height, with x as its left edge.
		g.fillArc( x, (groundY - (roundnessY >> 1) + shakeY), roundnessX, roundnessY, 0, 360 );

 }

 private static final void drawChaser(Graphics g)
 {
		int image;

		switch (stage)
		{
		 case 0:
		 case 1:
				image = 15;
				break;
		 case 2:
				image = 13;
				break;
		 case 3:
				image = 19;
				break;
		 case 4:
				image = 20;
				break;
		 default:
				return;
		}

		// The chaser casts a shadow only while falling in stage 2.
		if (stage == 2 && chaserMotion.y < 0)
		{
				drawShadow(g, (chaser.x >> 10) - cameraX, chaser.y >> 10, horizonY - GameRandom.getSpriteHeight(image), GameRandom.getSpriteWidth(image), GameRandom.getSpriteHeight(image) / 7 );
		}

		GameRandom.drawFrameAt( image, (chaser.x >> 10) - cameraX, groundY - (chaser.y >> 10) + shakeY, getChaserFrame() );
 }

 private static final void drawDialog()
 {
	 // The dialog and the jump icon sit at fixed world x near screen centre, so they scroll off as
	 // cameraX grows.
	 GameRandom.drawFrameAt( 16, (GameRandom.getScreenWidth() >> 1) - 35 - cameraX, groundY - 88 + shakeY, comboCount );
 }

 private static final void drawJumpIcon()
 {
		GameRandom.drawFrameAt( 17, (GameRandom.getScreenWidth() >> 1) - 93 - cameraX, groundY - 31 + shakeY, jumpIconState );
 }

 private static final int computeCameraX()
 {
		int offset = 0;
		int chaserX = 0;

		// The camera follows the chaser in the listed modes and the hooked obstacle in MODE_HIT.
		// In other modes both terms are 0.
		switch (mode)
		{
		 case MODE_CHASER:
		 case MODE_GAME_OVER:
		 case MODE_ENDING:
		 case MODE_HIT+1:
				offset = getChaserCenterX();

				chaserX = chaser.x >> 10;
				break;
		 case MODE_HIT:
				offset = getChaserCenterX();

				chaserX = (obstacles[hookedLayer * 6 + 0]) >> 10;
				break;
		}

		// Keeps the target centre at mid-screen and never scrolls left of 0. Example: width 240,
		// target 300 gives 180.
		return (chaserX + offset) > (GameRandom.getScreenWidth() >> 1) ? ((chaserX + offset) - (GameRandom.getScreenWidth() >> 1)) : 0;
 }

 private static final int getChaserCenterX()
 {
		// Half the width of the sprite drawn in each stage; 0 for stages 0 and 1.
		switch (stage)
		{
		 case 2:
				return GameRandom.getSpriteWidth( 13 ) >> 1;
		 case 3:
				return GameRandom.getSpriteWidth( 19 ) >> 1;
		 case 4:
				return GameRandom.getSpriteWidth( 20 ) >> 1;
		}

		return 0;
 }

 private static final int interpolate(int start, int end, int duration, int t1, int t2)
 {
		// Here duration is the start time and t1 the end time. followIntroPath only calls it when
		// time <= i < nextTime, so t1 - duration is positive.
		return start + GameRandom.fixedMul( (end - start), GameRandom.fixedDiv( (t2 - duration), (t1 - duration) ));
 }

 private static final void drawDistanceMarkers(Graphics g)
 {
		// World x of the start label, the same formula updateScore measures from.
		int i = (GameRandom.getScreenWidth() >> 1) - 93 + (GameRandom.getSpriteWidth( 17 ) >> 1) - (ResourceManager.getWidth( 46 ) >> 1);

		drawStartLabel(g, i - cameraX, groundY - 100 + shakeY);

		// Markers stand every 1500 pixels from the label. The loop starts at the one at or left of
		// cameraX and skips j = 0, where the start label stands.
		int j = cameraX / 1500;

		int x;

		// Runs at least once and stops after the first marker past the right edge.
		do
		{
			if ((x = i + (j * 1500) - cameraX) > -ResourceManager.getWidth( 46 ) && x <= GameRandom.getScreenWidth() && j > 0)
			{
				drawMarker(g, x, groundY - 100 + shakeY, "" + (j * 100) );
			}
			j++;
		}
		while (x <= GameRandom.getScreenWidth());
 }

 private static final void measureStartLabel()
 {
		labelChars = ResourceManager.getText(100).toCharArray();
		labelCharWidths = new int[labelChars.length];

		labelWidth = 0;

		for (int i = 0; i < labelChars.length; i++)
		{
			// Each character counts one pixel narrower than the font width, so the label is drawn
			// tighter, and the sum is kept for centring.
			labelWidth += labelCharWidths[i] = GameRandom.charWidth( labelChars[i], GameRandom.defaultFont ) - 1;
		}
 }

 private static final void drawStartLabel(Graphics g, int xi1, int yi1)
 {
		GameRandom.drawImageAt( 46, xi1, yi1 );

		// Centred horizontally on image 46; vertically at 6 plus half of whatever 24 exceeds the
		// font height by.
		int extraWidth	= (ResourceManager.getWidth( 46 ) - labelWidth) >> 1;
		int extraHeight= 6 + ((24 - GameRandom.getFontHeight( GameRandom.defaultFont )) >> 1);
		int spacing   	= 0;

		for (int i = 0; i < labelChars.length; i++)
		{
			// Drawn one character at a time so that the tightened widths apply.
			GameRandom.drawFontString( g, GameRandom.defaultFont, 0x00ffffff, "" + labelChars[i], xi1 + extraWidth + spacing, yi1 + extraHeight, 0x14 );

			spacing += labelCharWidths[i];
		}
 }


 private static final void drawMarker(Graphics g, int xi1, int yi1, String s)
 {
		GameRandom.drawImageAt( 46, xi1, yi1 );
		// Centred with the string's normal width, unlike the tightened start label.
		int shiftX =(ResourceManager.getWidth( 46 ) - GameRandom.stringWidth(s)) >> 1;
		int shiftY = 6 + ((24 - GameRandom.getFontHeight( GameRandom.defaultFont )) >> 1);


		GameRandom.drawFontString( g, GameRandom.defaultFont, 0x00ffffff, s, xi1 + shiftX, yi1 + shiftY, 0x14 );
 }

}
