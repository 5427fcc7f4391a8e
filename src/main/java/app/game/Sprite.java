/*
 * Base game object: keeps a fixed-point position and velocity, an animation group from a LevelData
 * sheet with its hit box, and draws itself with screen culling and blinking. create builds the
 * subclass for a type code, readHeader loads position, image and animation from a level record,
 * and activate binds the sprite to a slot of the GameWorld singleton. Each tick, move or update
 * advances the animation. checkCollisions runs the onCollision and isSolidTo hooks that subclasses
 * override.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public class Sprite {
	/**
	 * Positions and speeds are fixed point with 10 fraction bits (0x400 is one pixel), so
	 * defaultSpeed is 5 pixels and each limit 15 pixels per tick.
	 */
	public static int defaultSpeed = 5*0x400;
	public static int limitY = 15*0x400;
	public static int limitX = 15*0x400;
	
	public boolean active;
	public boolean visible;
	
	protected int type;
	protected int blinkCounter;
	protected int stateCount;
	protected int animIndex;
	protected boolean animDone;
	protected boolean looping;
	protected int frame;
	protected short frameTotal;
	protected int hitLeft;
	protected int hitRight;
	protected int hitTop;
	protected int hitBottom;
	
	public int slot;
	public int posX;
	public int posY;
	public int dx;
	public int dy;
	public int vx;
	public int vy;
	public int accelX;
	public int accelY;
	public int maxVx;
	public int maxVy;
	protected int flags;
	protected int speed;
	protected int phase;
	protected int imageIndex;
	protected LevelData sheet;
	protected GameWorld manager;
	protected GameScreen game;
	protected TileMap2 board;

	public Sprite(int type, LevelData sheet) {
		this.type = type;
		this.sheet = sheet;
		this.stateCount = sheet.getGroupCount();
		this.speed = defaultSpeed;
		active = false;
		
	}

	/**
	 * Type 0 yields PlayerActor, 1 PathChaser, 2 to 4 PowerUp, and any other type a plain Sprite.
	 */
	public static final Sprite create(int type, LevelData sheet) {
		switch(type)
		{
		case 0:
			return new PlayerActor(type, sheet);
		case 1:
			return new PathChaser(type, sheet);
		case 2:
		case 3:
		case 4:
			return new PowerUp(type, sheet);
		default:
			return new Sprite(type, sheet);	
		}
	}

	/**
	 * Header bytes 1-2 and 3-4 are the little-endian x and y in pixels, the low 6 bits of byte 5
	 * are the animation group, and byte 6 is the image. Motion, limits and speed are reset, and
	 * the method always returns true.
	 */
	protected boolean readHeader(byte[] header) {
		posX = GameUtil.bytesToInt(header, 1, 2) << 10;
		posY = GameUtil.bytesToInt(header, 3, 2) << 10;

		// Low-density levels use half-size coordinates.
		if( GameScreen.densityLevel == GameScreen.DENSITY_LOW )
		{
			posX /= 2;
			posY /= 2;
		}
		
		byte animIndex = (byte)(header[5] & 0x3f);
		
		int image = header[6];
		
		setImage(image);
		setAnimation(animIndex);

		dy = 0;
		dx = 0;
		vy = 0;
		vx = 0;
		accelY = 0;
		accelX = 0;

		maxVx = limitX;
		maxVy = limitY;

		blinkCounter = 0;
		looping = true;
		speed = defaultSpeed;
		phase = 0;

		return true;
	}

	public final Sprite activate(int index) {
		active = true;
		slot = index;
		manager = GameWorld.getInstance();
		game = manager.game;
		board = manager.board;
		
		return this;
	}

	public void release() {
		manager.releaseObject(slot);
	}

	/**
	 * An out-of-range index is still stored but keeps the previous hit box and frame count.
	 */
	public void setAnimation(int index) {
		animIndex = index;

		if( index < 0 || index >= sheet.getGroupCount() )
			return;
		
		hitLeft = sheet.groupRectX[index];
		hitRight = sheet.groupRectX[index] + sheet.groupRectWidth[index];
		hitTop = sheet.groupRectY[index];
		hitBottom = sheet.groupRectY[index] + sheet.groupRectHeight[index];

		frameTotal = sheet.getGroupSize(index);
		frame = 0;
		animDone = false;
	}

	/**
	 * A looping animation wraps to frame 0; otherwise it holds its last frame. animDone is set in
	 * both cases and is cleared only by setAnimation.
	 */
	public final void advanceFrame() {
		frame++;

		if (frame >= frameTotal) {
			if (looping)
				frame = 0;
			else
				frame--;

			animDone = true;
		}
	}

	public final boolean isAnimDone() {
		return animDone;
	}

	protected final boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	protected final void setFlags(int flag) {
		flags = flag;
	}

	public void update() {
		advanceFrame();
	}

	public void move() {
		advanceFrame();

		// The position moves by the velocity from before this tick's acceleration. The cap applies
		// only in the direction being accelerated, so an excess velocity is kept while accelX is
		// zero.
		dx = vx;
		dy = vy;

		vx += accelX;

		if (accelX > 0 && vx > maxVx)
			vx = maxVx;
		if (accelX < 0 && vx < -maxVx)
			vx = -maxVx;

		vy += accelY;

		if (accelY > 0 && vy > maxVy)
			vy = maxVy;
		if (accelY < 0 && vy < -maxVy)
			vy = -maxVy;

		posX += dx;
		posY += dy;
	}

	public void postUpdate() {
	}
	
	public void draw(Graphics g, int left, int top) {
		// While blinkCounter is non-zero, each call decrements it and draws only when the
		// remainder is odd, so the sprite flickers every other frame until the counter reaches 0.
		if( blinkCounter == 0 || (--blinkCounter > 0 && (blinkCounter & 1) != 0 ) )
		{
			int x = (posX >> 10) - left;
			int y = (posY >> 10) - top;

			short right = sheet.boundsRight;
			
			// The sprite is hidden unless its whole sheet bounds fit on screen, so partly visible
			// sprites are culled.
			if( x + sheet.boundsLeft < 0 || x + right > GameScreen.screenWidth )
			{
				visible = false;
				return;
			}
			
			short bottom = sheet.boundsBottom;

			if( y + sheet.boundsTop < 0 || y + bottom > GameScreen.screenHeight )
			{
				visible = false;
				return;
			}
					
			visible = true;
			
			sheet.draw(g, x, y, animIndex, frame, imageIndex);
		}
	}

	public final boolean collidesWith(int left, int top, int right, int bottom) {
		// Edges are inclusive, and an empty box on either side never collides.
		if( hitLeft == hitRight || hitTop == hitBottom || left == right || top == bottom )
			return false;
		
		int hitl = (posX >> 10) + hitLeft;
		int hitr = (posX >> 10) + hitRight;
		int hitt = (posY >> 10) + hitTop;
		int hitb = (posY >> 10) + hitBottom;
		
		return hitr >= left && hitl <= right && hitb >= top && hitt <= bottom;
	}

	protected final boolean overlaps(Sprite other) {
		int hitl = hitLeft + (posX >> 10);
		int hitr = hitRight + (posX >> 10);
		int hitt = hitTop + (posY >> 10);
		int hitb = hitBottom + (posY >> 10);
		
		return other.collidesWith(hitl, hitt, hitr, hitb);
	}

	protected final void checkCollisions() {
		for (int i = 0; i < GameWorld.activeCount; i++) {
			Sprite other = GameWorld.activeObjects[i];

			// Scans every active object. A hit counts only when the other object reports itself
			// solid to this sprite, and a false return from onCollision, which is the default,
			// stops the scan.
			if (other.active && other != this && overlaps(other)
					&& other.isSolidTo(this)) {
				if (!onCollision(other))
					break;
			}
		}
	}

	protected boolean onCollision(Sprite other) {		
		return false;
	}

	protected boolean isSolidTo(Sprite other) {
		return false;
	}

	
	public boolean setImage(int image) {
		if (image < 0 || image >= sheet.getImageCount())
			return false;

		imageIndex = image;

		return true;
	}
}
