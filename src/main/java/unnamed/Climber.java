/*
 * Models a climber that sits on one branch cell, steps sideways and back after start(), and slides
 * to another cell once its own cell's state reaches 3. update() runs each frame: the step phase
 * moves pixelX out and back and can request a jump, and the idle phase handles moving to a new
 * cell. pickRandomCell() picks a starting cell that no climber holds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Climber {
	public int pixelX;
	public int pixelY;
	public int cellIndex;
	public boolean moving;
	public int stepFrames;
	public int stepCounter;
	public boolean movingForward;
	public boolean turning;
	public int stepDx;
	public int stepDy;
	public int fixedX;
	public int fixedY;
	public int stepIndex;

	Climber() {
	}

	/**
	 * pixelY counts upward, so the sprite's bottom edge sits at the view's y minus pixelY, with x
	 * centred on pixelX; frame 3 is the still pose.
	 */
	public final void draw(Graphics g) {
		int w = GameRandom.getSpriteWidth(10);
		int h = GameRandom.getSpriteHeight(10);
		int sx = pixelX - (w >> 1);
		int sy = -pixelY + BranchJumpGame.getCurrViewY() - h;
		int cycleFrame = BranchJumpGame.getFrameCounter() % GameRandom.getFrameCount(10);
		int frame;
	
		if(!moving && !turning) {
			frame = 3;
		} else {
			frame = cycleFrame;
		}

		GameRandom.drawSpriteFrame(g, 10, sx, sy, frame);
	}

	public final void start() {
		if(!moving) {
			moving = true;
			// Calls made mid-step are ignored. With a 320-pixel-high screen, stepFrames is 45, so
			// a step lasts 45 frames out and 45 back.
			stepFrames = GameRandom.getScreenHeight() / 7;
			stepCounter = 0;
			movingForward = true;
		}
	}

	public final void update() {
		if(moving) {
			if(movingForward) {
				pixelX++;
				stepCounter++;
	
				if(stepCounter >= stepFrames) {
					movingForward = false;
				}
			} else {
				pixelX--;
				stepCounter--;
	
				if(stepCounter <= 0) {
					moving = false;
					
					// A jump is requested only when the climber is on the player's current branch
					// and the game state is 0.
					if(BranchJumpGame.getCurrBranch() == cellIndex && BranchJumpGame.getState() == 0) {
						BranchJumpGame.setJumpRequested(true);
					}
				}
			}
		}

		if(!moving) {
			// Leave a used-up cell: take the nearest free cell below, else above,
			// and slide there in 10-bit fixed point over the scroll frames.
			if(BranchJumpGame.getBranchState()[cellIndex] == 3) {
				int oldCell = cellIndex;
				boolean found = false;
	
				// A cell qualifies if its state is below 3 and no climber, this one included,
				// holds it; oldCell fails the state test.
				for(int k = cellIndex - 1; k >= 0; k--) {					
					if((BranchJumpGame.getBranchState()[k] < 3)) {
						found = true;
	
						for(int l = 0; l < BranchJumpGame.getClimbers().length; l++) {
							if(BranchJumpGame.getClimbers()[l].cellIndex == k) {
								found = false;
							}
						}
	
						if(found) {
							cellIndex = k;
	
							break;
						}
					}
				}
				
				if(found) {
					if(BranchJumpGame.isDebug()) {
					}
				} else {
					for(int k = cellIndex + 1; k < BranchJumpGame.getBranchCount(); k++) {
						if((BranchJumpGame.getBranchState()[k] < 3)) {
							found = true;
	
							for(int l = 0; l < BranchJumpGame.getClimbers().length; l++) {
								if(BranchJumpGame.getClimbers()[l].cellIndex == k) {
									found = false;
								}
							}
	
							if(found) {
								cellIndex = k;
	
								break;
							}
						}
					}
				}
				
				// If no cell qualifies, cellIndex stays at oldCell, so both deltas come out zero.
				turning = true;
				stepIndex = 0;
				stepDx = GameRandom
						.fixedDiv((BranchJumpGame.getBranchesX()[cellIndex] << 10) - (BranchJumpGame.getBranchesX()[oldCell] << 10), BranchJumpGame.getScrollFrames()) >> 10;
				stepDy = GameRandom
						.fixedDiv((BranchJumpGame.getBranchesY()[cellIndex] << 10) - (BranchJumpGame.getBranchesY()[oldCell] << 10), BranchJumpGame.getScrollFrames()) >> 10;
			}
	
			if(turning) {
				fixedX += stepDx;
				fixedY += stepDy;
				pixelX = fixedX >> 10;
				pixelY = fixedY >> 10;
				stepIndex++;
	
				if(stepIndex >= BranchJumpGame.getScrollFrames()) {
					turning = false;
				}
			}
		}
	}
	
	public final void pickRandomCell() {
		boolean free = false;
		int candidate = -1;
		
		// Draws candidates until one is held by no climber.
		while(!free) {
			candidate = GameRandom.randomRange(1, BranchJumpGame.getBranchCount());
			free = true;

			for(int q = 0; q < BranchJumpGame.getClimbers().length; q++) {
				if(BranchJumpGame.getClimbers()[q].cellIndex == candidate) {
					free = false;
				}
			}

		}
		
		cellIndex = candidate;
	}
	
	public final boolean isOnCell(int index) {
		return cellIndex == index;
	}
}
