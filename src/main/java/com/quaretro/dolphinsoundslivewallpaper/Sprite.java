/*
 * Animates and moves one sprite, cut from a horizontal strip of frames, across an Android Canvas.
 * The constructor reads per-layer settings from string-array resources indexed by layerID: speeds,
 * directions, frame delay, frame count and whether the sprite rotates or swings. Each render call
 * advances the frame by wall-clock time and moves the position by speed times direction. It then
 * updates the spin angle and draws the current frame inside a saved and restored canvas state.
 * Callers may change position, directions, speeds and a temporary-direction countdown between
 * renders, and the stored Point is the caller's startPoint object itself.
 */
package com.quaretro.dolphinsoundslivewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.Random;

public class Sprite {
	private int id;
	private int layerID;
	private int spriteWidth = 0;
	private int spriteHeight = 0;
	private Point position;
	private Bitmap spriteBitmap;
	private Rect drawRect;
	private long timer = 0;
	private long frameLifeTime = 0;
	private int frameCount = 1;
	private int frameCurrent = 0;
	private int yDelta;
	private int xDelta;
	private int tempYDirection = 0;
	private int tempXDirection = 0;
	private int tempCounter = 0;
	private int xDirection;
	private int yDirection;
	private Random randomGenerator = new Random();
	private boolean pendulum;
	private boolean rotate;
	private float angleCurrent;
	private float angleRatio;
	private boolean trajectoryRandom = false;
	private int[] signs = {-1, 1};
	private float scaleRatio;
	private int displayHeight;

	public Sprite(Context context, int id, int layerID, Bitmap spriteBitmap, Point startPoint, float offset, int displayWidth, int displayHeight) {
    	this.id = id;
    	this.layerID = layerID;
    	this.displayHeight = displayHeight;
    	this.scaleRatio = 1.0f;
    	
    	// A non-empty spritePosition entry selects fixed motion. Unparsable speeds fall back to 0,
    	// and an unparsable frame delay leaves 0, which advances the frame on every render in a
    	// later millisecond.
    	if (context.getResources().getStringArray(R.array.spritePosition)[layerID].length() > 0) {
    		try {
    			this.yDelta = Integer.valueOf(context.getResources().getStringArray(R.array.gravityPower)[layerID]);
    		} catch (Exception e) {
    			this.yDelta = 0;
    		}
    		try {
    			this.xDelta = Integer.valueOf(context.getResources().getStringArray(R.array.windPower)[layerID]);
    		} catch (Exception e) {
    			this.xDelta = 0;
    		}
    		try {
        		this.frameLifeTime = Integer.valueOf(context.getResources().getStringArray(R.array.frameDelay)[layerID]);
        	} catch (Exception e) {
        	}
    	} else if (Boolean.valueOf(context.getResources().getStringArray(R.array.trajectoryRandom)[layerID])) {
    		this.trajectoryRandom = true;
    		// nextInt(6)+5 gives 5..10, so the scale is 0.5 to 1.0.
    		this.scaleRatio = (float) (randomGenerator.nextInt(6) + 5) / 10.0f;
    		try {
        		this.yDelta = Integer.valueOf(context.getResources().getStringArray(R.array.gravityPower)[layerID]);
        	} catch (Exception e) {
        		this.yDelta = 0;
        	}
        	try {
        		this.xDelta = Integer.valueOf(context.getResources().getStringArray(R.array.windPower)[layerID]);
        	} catch (Exception e) {
        		this.xDelta = 0;
        	}
        	// Moving sprites get 0 or 1 extra speed so that sprites in one layer drift apart. A
        	// speed of 0 stays 0.
        	if (this.yDelta != 0) this.yDelta += randomGenerator.nextInt(2);
        	if (this.xDelta != 0) this.xDelta += randomGenerator.nextInt(2);
        	try {
        		// Adds 0..99 ms so that frame flips in one layer fall out of step.
        		this.frameLifeTime = Integer.valueOf(context.getResources().getStringArray(R.array.frameDelay)[layerID]) + randomGenerator.nextInt(100);
        	} catch (Exception e) {
        	}
    	} 
    	// Degrees added per render: -1 plus [0,1) gives [-1,0), and 1 plus [0,1) gives [1,2).
    	this.angleRatio = signs[randomGenerator.nextInt(2)] + randomGenerator.nextFloat();
    	
    	if (context.getResources().getStringArray(R.array.spriteType)[layerID].equals("rotate")) {
    		this.rotate = true;
    	} else if (context.getResources().getStringArray(R.array.spriteType)[layerID].equals("pendulum")) {
    		this.pendulum = true;
    	}
    	
    	try {
    		this.xDirection = Integer.valueOf(context.getResources().getStringArray(R.array.windDirection)[layerID]);
    	} catch (Exception e) {
    		this.xDirection = 0;
    	}
    	try {
    		this.yDirection = Integer.valueOf(context.getResources().getStringArray(R.array.gravityDirection)[layerID]);
    	} catch (Exception e) {
    		this.yDirection = 0;
    	}
    	try {
    		// frameCount keeps its default of 1 if the entry is unparsable.
    		this.frameCount = Integer.valueOf(context.getResources().getStringArray(R.array.spriteFrames)[layerID]);
    	} catch (Exception e) {
    	}
    	
    	this.drawRect = new Rect(0, 0, 0, 0);

		this.position = startPoint;
		this.spriteBitmap = spriteBitmap;
		this.spriteHeight = this.spriteBitmap.getHeight();
    	// Frame width is the strip width over the frame count, for example 300 px over 4 frames
    	// gives 75 px.
    	this.spriteWidth = round((double)this.spriteBitmap.getWidth() / (double)frameCount);
    	this.drawRect = new Rect(0, 0, this.spriteWidth, this.spriteHeight);
    	
    	// Layer 0 adds 180 to its heading at draw time. A random scale below 0.5 is raised by 0.5,
    	// so 0.3 becomes 0.8.
    	if (layerID == 0) {
    		angleRatio = 180;
    		scaleRatio = randomGenerator.nextFloat();
    		scaleRatio = scaleRatio < 0.5 ? scaleRatio + 0.5f : scaleRatio;
    	}

    	// Shifts left by a third of the width and down by one height, and flips frames 30 ms
    	// sooner.
    	if (this.id == 7) {
    		this.position.x -= (this.spriteWidth / 3);
    		this.position.y += this.spriteHeight;
    		this.frameLifeTime -= 30;
    		this.scaleRatio = 0.88f;
    	}
	}
	
	/**
	 * Converts the velocity vector to degrees in 0..359, using the temporary directions while the
	 * countdown runs, as render does. For example, xDelta 2 and xDirection -1 with no y motion
	 * give atan2(0,-2), which is 180.
	 */
	private int getHeadingAngle() {
		int angle;
		if (this.tempCounter > 0 ) {
			angle = (int) Math.toDegrees(Math.atan2(this.yDelta*this.tempYDirection, this.xDelta*this.tempXDirection));
		} else {
			angle = (int) Math.toDegrees(Math.atan2(this.yDelta*this.yDirection, this.xDelta*this.xDirection));
		}		                                       
		if (angle < 0) {
			angle += 360;
		}
		return angle;
	}
	
	/**
	 * Rounds half up for non-negative input, for example 75.5 to 76 and 75.4 to 75.
	 */
	private int round(double d){
	    int i = (int)d;
	    return (d-i) < 0.5 ? i : (i+1);
	}

	public void render(Canvas c, int xPixelOffset) {
		long now = System.currentTimeMillis();
	   	// timer starts at 0, so the first render always advances past frame 0. frameCurrent then
	   	// wraps to 0 after the last frame.
	   	if (now > this.timer + this.frameLifeTime) {
	   		this.timer = now;
	   		frameCurrent++;
	   		if (frameCurrent >= frameCount) {
	   			frameCurrent = 0;
	   		}
	   	}

	    // Selects the current frame's column in the strip as the source rectangle.
	    this.drawRect.left = this.frameCurrent * this.spriteWidth;
	    this.drawRect.right = this.drawRect.left + this.spriteWidth;

		// While the countdown is positive, the sprite moves at double speed along the temporary
		// directions. Each render uses one count, and normal motion resumes at 0.
		if (this.tempCounter > 0) {
			this.position.x += (this.xDelta * this.tempXDirection) * 2; 
			this.position.y += (this.yDelta * this.tempYDirection) * 2;
			--this.tempCounter;
		} else {
			this.position.x += (this.xDelta * this.xDirection); 
			this.position.y += (this.yDelta * this.yDirection);
		}
		
		// A pendulum reverses at ±90 degrees with a fresh step in [0,1). A rotating sprite resets
		// after a full turn either way.
		if (this.pendulum) {
			if (this.angleCurrent >= 90) {
				this.angleRatio = -randomGenerator.nextFloat();
			} else if (this.angleCurrent <= -90) {
				this.angleRatio = randomGenerator.nextFloat();
			}
		} else if (this.rotate) {
			if (this.angleCurrent >= 360 || this.angleCurrent <= -360) {
				this.angleCurrent = 0;
			}
		}
		
		trajectoryRandom();

	    // The destination uses the unscaled frame size. Scaling and rotation are applied around
	    // its centre through the canvas.
	    Rect dest = new Rect(this.position.x + xPixelOffset, this.position.y, this.position.x + xPixelOffset + this.spriteWidth, this.position.y + this.spriteHeight);
	    // Saving and restoring keeps these transforms from reaching later draws on the same
	    // canvas.
	    c.save();
	    
	    if (this.trajectoryRandom) {
	    	c.scale(scaleRatio, scaleRatio, this.position.x + xPixelOffset + this.spriteWidth/2, this.position.y + spriteHeight/2);
	    }
	    
	    if (this.pendulum || this.rotate) {
	    	// The angle is advanced here, after the limits above were checked against the previous
	    	// value.
	    	this.angleCurrent += this.angleRatio;
	    	c.rotate(this.angleCurrent, this.position.x + xPixelOffset + this.spriteWidth/2, this.position.y + spriteHeight/2);
		}
	    
	    // Layer 0 is scaled and turned to face its heading plus angleRatio.
	    if (this.layerID == 0) {
	    	c.scale(scaleRatio, scaleRatio, this.position.x + xPixelOffset + this.spriteWidth/2, this.position.y + spriteHeight/2);
		    c.rotate(getHeadingAngle() + this.angleRatio, this.position.x + xPixelOffset + this.spriteWidth/2, this.position.y + spriteHeight/2);
		}
	    

	    c.drawBitmap(this.spriteBitmap, this.drawRect, dest, null);
	    c.restore();
	}

	
	/**
	 * On each render there is a 1 in 50 chance, only for layerID 0..49, that xDirection is reset
	 * to a random -1 or 1.
	 */
	private void trajectoryRandom() {
		if (!this.trajectoryRandom) {
			return;
		}
		if (randomGenerator.nextInt(50) == layerID) {
			this.xDirection = signs[randomGenerator.nextInt(2)];
		} 
	}
	
	@SuppressWarnings("unused")
	private void trajectoryButterfly() {
		if (randomGenerator.nextInt(20) == layerID) {
			this.xDirection = randomGenerator.nextInt(3) - 1;
			if (this.xDirection == 0) {
				this.yDirection = signs[randomGenerator.nextInt(2)];
			} else {
				this.yDirection = randomGenerator.nextInt(3) - 1;
			}
		}
	}

	public int getLayerID() {
		return layerID;
	}

	/**
	 * Returns the live Point, so changing it moves the sprite.
	 */
	public Point getPosition() {
		return position;
	}

	public void setPosition(Point position) {
		this.position = position;
	}
	
	public int getYPosition() {
		return this.position.y;
	}

	public int getXPosition() {
		return this.position.x;
	}

	/**
	 * For id 7 the given y is lowered by half the sprite height.
	 */
	public void setYPosition(int p) {
		if (this.id == 7) {
			this.position.y = (this.spriteHeight/2) + p;
		} else {
			this.position.y = p;
		}
	}

	public void setXPosition(int p) {
		this.position.x = p;
	}

	public int getWidth() {
		return spriteWidth;
	}
	
	public int getHeight() {
		return spriteHeight;
	}
	
	/**
	 * Takes effect only while the countdown set by setTempCounter is positive.
	 */
	public void setTempYDirection(int value) {
		this.tempYDirection = value;
	}

	public int getYDirection() {
		return yDirection;
	}

	public void setYDirection(int yDirection) {
		this.yDirection = yDirection;
	}

	public void setTempXDirection(int value) {
		this.tempXDirection = value;
	}

	/**
	 * Number of renders that use the doubled temporary directions.
	 */
	public void setTempCounter(int value) {
		this.tempCounter = value;
	}

	public boolean isTrajectoryRandom() {
		return trajectoryRandom;
	}

	public int getXDirection() {
		return xDirection;
	}

	public void setXDirection(int xDirection) {
		this.xDirection = xDirection;
	}

	public int getYDelta() {
		return yDelta;
	}

	public void setYDelta(int yDelta) {
		this.yDelta = yDelta;
	}

	public void setXDelta(int xDelta) {
		this.xDelta = xDelta;
	}
}
