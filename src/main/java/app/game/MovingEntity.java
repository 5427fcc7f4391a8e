/*
 * Moves a sprite over a grid of cells using fixed-point positions and velocities. Each update
 * takes the velocity from the start of the tick as this tick's step (dx, dy), then applies
 * acceleration with clamping. It then checks for a wall only along the axis of travel. On a hit it
 * zeroes the velocity and shortens the step so the sprite ends on the centre of the last free
 * cell. snapToTile and isAtTileCenter align positions with cell centres, and updateWallFlags fills
 * canMove for subclasses choosing turns.
 */
package app.game;

public class MovingEntity extends Sprite {
  /**
   * Cleared at each update; at most one is set per tick, for the axis being travelled.
   */
  protected boolean blockedLeft;
  protected boolean blockedRight;
  protected boolean blockedUp;
  protected boolean blockedDown;
  /**
   * Per-tick speeds in fixed point, set by setSpeeds: normalSpeed is half a cell and fastSpeed a
   * full cell per tick.
   */
  protected int normalSpeed;
  protected int fastSpeed;
  /**
   * Maps each direction (0 up, 1 down, 2 left, 3 right) to the one a left turn faces;
   * DIR_MAP_RIGHT does the same for a right turn.
   */
  protected static final int[] DIR_MAP_LEFT = { 2, 3, 1, 0 };

  protected static final int[] DIR_MAP_RIGHT = { 3, 2, 0, 1 };

  protected static final int[] DIR_MAP_IDENTITY = { 0, 1, 2, 3 };

  /**
   * Maps each direction to its reverse, e.g. 2 to 3.
   */
  protected static final int[] DIR_MAP_OPPOSITE = { 1, 0, 3, 2 };

  /**
   * Indexed like the direction maps; updateWallFlags sets one entry per neighbouring cell.
   */
  protected boolean[] canMove = new boolean[4];

  public MovingEntity(int type, LevelData data) {
    super(type, data);
  }

  protected boolean readHeader(byte[] header) {
    super.readHeader(header);
    snapToTile();
    return true;
  }

  protected void setSpeeds() {
    normalSpeed = (TileMap2.cellWidth / 2 << 10);
    fastSpeed = (TileMap2.cellWidth << 10);
    // Type 1 movers on levels below 8 run at half speed; with 16-pixel cells normalSpeed drops
    // from 8 to 4 pixels per tick.
    if ((type == 1) && (game.currentLevel < 8)) {
      normalSpeed /= 2;
      fastSpeed /= 2;
    }
  }

  // Positions are fixed-point values with 10 fractional bits.
  protected void snapToTile() {
    // Keeps only the whole pixel and moves it to the cell centre; with 16-pixel cells x=37 has
    // remainder 5 and becomes 40. A position already on the centre pixel keeps its fraction.
    int cx = posX >> 10;
    int cy = posY >> 10;
    int rx = cx % TileMap2.cellWidth;
    int ry = cy % TileMap2.cellHeight;
    if (rx > TileMap2.cellWidth / 2) {
      posX = cx - (rx - TileMap2.cellWidth / 2) << 10;
    } else if (rx < TileMap2.cellWidth / 2) {
      posX = cx + (TileMap2.cellWidth / 2 - rx) << 10;
    }
    if (ry > TileMap2.cellHeight / 2) {
      posY = cy - (ry - TileMap2.cellHeight / 2) << 10;
    } else if (ry < TileMap2.cellHeight / 2) {
      posY = cy + (TileMap2.cellHeight / 2 - ry) << 10;
    }
  }

  public void update() {
    super.update();
    // The step uses the velocity before acceleration, so a change shows only next tick; the wall
    // checks below may shorten the step.
    dx = vx;
    dy = vy;
    vx += accelX;
    if ((accelX > 0) && (vx > maxVx)) {
      vx = maxVx;
    }
    if ((accelX < 0) && (vx < -maxVx)) {
      vx = -maxVx;
    }
    vy += accelY;
    if ((accelY > 0) && (vy > maxVy)) {
      vy = maxVy;
    }
    if ((accelY < 0) && (vy < -maxVy)) {
      vy = -maxVy;
    }
    blockedRight = false;
    blockedLeft = false;
    blockedUp = false;
    blockedDown = false;
    // Only one axis is checked, x before y, so a sprite is expected to move along one axis at a
    // time.
    if (vx > 0) {
      blockedRight = checkWallRight();
    } else if (vx < 0) {
      blockedLeft = checkWallLeft();
    } else if (vy > 0) {
      blockedDown = checkWallDown();
    } else if (vy < 0) {
      blockedUp = checkWallUp();
    }
    posX += dx;
    posY += dy;
  }

  protected boolean isAtTileCenter() {
    // Offsetting by half a cell makes the centre a multiple of the cell size, so the test accepts
    // the centre and up to 2 pixels past it; with 16-pixel cells x=40 and 42 pass but 38 does not.
    int shiftedX = (posX >> 10) + TileMap2.cellWidth / 2;
    int shiftedY = (posY >> 10) + TileMap2.cellHeight / 2;
    return (shiftedX % TileMap2.cellWidth < 3) && (shiftedY % TileMap2.cellHeight < 3);
  }

  protected void updateWallFlags(int pixelX, int pixelY) {
    int tw = board.getCellWidth();
    int th = board.getCellHeight();
    // Each probe is one full cell away from the given pixel.
    canMove[0] = (!isWall(board.getCell(pixelX, pixelY - th)));
    canMove[1] = (!isWall(board.getCell(pixelX, pixelY + th)));
    canMove[2] = (!isWall(board.getCell(pixelX - tw, pixelY)));
    canMove[3] = (!isWall(board.getCell(pixelX + tw, pixelY)));
  }

  protected final boolean checkWallLeft() {
    if (dx >= 0) {
      return false;
    }
    int tw = board.getCellWidth();
    // Probes a third of a cell beyond the next position; on a wall, dx becomes the distance to the
    // centre of the cell just right of the wall. With 16-pixel cells, x=40 and a step of -4 pixels
    // probe 31 in cell 1, so the target is 40 and dx becomes 0.
    int colLeft = (posX + dx >> 10) - tw / 3;
    int row = posY >> 10;
    if (isWall(board.getCell(colLeft, row))) {
      vx = 0;
      dx = ((colLeft / tw * tw + tw + tw / 2 << 10) - posX);
      return true;
    }
    return false;
  }

  protected final boolean checkWallRight() {
    if (dx <= 0) {
      return false;
    }
    int tw = board.getCellWidth();
    int colRight = (posX + dx >> 10) + tw / 3;
    int row = posY >> 10;
    if (isWall(board.getCell(colRight, row))) {
      vx = 0;
      // Target is the centre of the cell just left of the wall.
      dx = ((colRight / tw * tw - tw / 2 << 10) - posX);
      return true;
    }
    return false;
  }

  protected boolean checkWallDown() {
    if (dy <= 0) {
      return false;
    }
    int th = board.getCellHeight();
    int col = posX >> 10;
    int rowBelow = (posY + dy >> 10) + th / 3;
    if (isWall(board.getCell(col, rowBelow))) {
      vy = 0;
      // Target is the centre of the cell just above the wall.
      dy = ((rowBelow / th * th - th / 2 << 10) - posY);
      return true;
    }
    return false;
  }

  protected final boolean checkWallUp() {
    if (dy >= 0) {
      return false;
    }
    int th = board.getCellHeight();
    int col = posX >> 10;
    int rowAbove = (posY + dy >> 10) - th / 3;
    if (isWall(board.getCell(col, rowAbove))) {
      vy = 0;
      // Target is the centre of the cell just below the wall.
      dy = ((rowAbove / th * th + th + th / 2 << 10) - posY);
      return true;
    }
    return false;
  }

  /**
   * Only cell value 1 blocks movement.
   */
  protected boolean isWall(int cellValue) {
    return cellValue == 1;
  }
}
