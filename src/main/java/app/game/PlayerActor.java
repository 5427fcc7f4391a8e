/*
 * Runs the player piece: it reads its start, switch and door settings from the level header, turns
 * on keypresses at cell centres, and eats tiles it passes over. postUpdate steps a small state
 * machine once per tick, covering controlled play, scripted moves, dying, camera waits and
 * post-respawn blinking. update moves the piece with move in the scripted and camera states and
 * with wall checks otherwise. A timed power-up raises speed and lets the player beat type-1
 * chasers on contact. Score, the bonus count and game state live in shared GameWorld statics.
 */
package app.game;

public final class PlayerActor extends MovingEntity {
  /**
   * 0 start, 1 controlled, 2 scripted move, 3 begin blink, 4 dying, 5 and 6 wait for the camera;
   * see postUpdate.
   */
  private int state;
  /**
   * Low two bits of the animation index; by handleInput and getDirectionVector, 0 moves down
   * (positive y), 1 up, 2 left and 3 right. directionBase holds the rest: 0 standing, 4 moving, 8
   * powered.
   */
  public int direction;
  public int directionBase;
  public boolean turned;
  public boolean dying;

  private int spawnX;
  private int spawnY;

  private long powerStartTime;
  public boolean powered;

  /**
   * Cleared when caught and set again in state 3, so canBeHit stays false from a catch until the
   * blink starts.
   */
  private boolean ready;
  private int homeTileX;
  private int homeTileY;
  private long blinkStartTime;
  private boolean blinking;

  /**
   * Switch position is in cells; doorSlot is the manager slot of the object the switch removes.
   */
  private int switchTileX;
  private int switchTileY;
  private int doorSlot;

  public PlayerActor(int type, LevelData data) {
    super(type, data);
    setAnimation(6);
    direction = -1;
    directionBase = -1;
  }

  protected boolean readHeader(byte[] header) {
    super.readHeader(header);
    // A switch cell of (0,0) means none, so cell (0,0) can never hold a switch.
    switchTileX = header[7];
    switchTileY = header[8];
    doorSlot = header[9];
    setAnimation(0);
    setSpeeds();
    // Home cell in cell units, used by respawn.
    homeTileX = (posX >> 10) / TileMap2.cellWidth;
    homeTileY = (posY >> 10) / TileMap2.cellHeight;
    state = 0;
    blinking = false;
    ready = true;

    powered = false;
    dying = false;
    turned = false;
    return true;
  }

  protected void initAt(int x, int y, int anim) {
    posX = x << 10;
    posY = y << 10;
    accelY = 0;
    setAnimation(anim);
    // Moves at 8 pixels per tick, or 4 at low density; direction comes from anim through
    // setAnimation above, and vx is shifted into fixed point only after the choice.
    int divider = GameScreen.densityLevel == GameScreen.DENSITY_LOW ? 2 : 1;
    if (direction == 3) {
      vx = (8 / divider);
    } else if (direction == 2) {
      vx = -(8 / divider);
    }
    // In state 2 update calls move and postUpdate does nothing, until other code changes the
    // state.
    state = 2;
    vx <<= 10;
    vy = 0;
    dy = 0;
    dx = 0;
    accelY = 0;
    accelX = 0;
    maxVx = limitX;
    maxVy = limitY;
    blinkCounter = 0;
    looping = true;
    speed = defaultSpeed;
    phase = 0;
  }

  public void setAnimation(int index) {
    // E.g. index 9 gives direction 1 and base 8.
    direction = index % 4;
    directionBase = index - direction;
    super.setAnimation(index);
  }

  public void postUpdate() {
    // State 0 lasts one postUpdate, so input is first read on the next one.
    switch (state) {
      case 0:
        state = 1;
        break;
      case 1:
        handleInput();
        updatePowerTimer();
        break;
      case 2:
        break;
      case 3:
        blinking = true;
        ready = true;
        blinkCounter = 30;
        blinkStartTime = System.currentTimeMillis();
        state = 1;
        break;
      case 4:
        // Waits for the dying animation to finish; a bonus count of 0 or more respawns, below 0
        // ends the game.
        if (animIndex == 12 && isAnimDone()) {
          if (GameWorld.bonus >= 0) {
            respawn();
          } else {
            gameOver();
          }
        }
        break;
      case 5:
        if (!game.isCameraMoved()) {
          state = 1;
        }
        break;
      case 6:
        if (!game.isCameraMoved()) {
          state = 3;
        }
        break;
    }
  }

  public void update() {
    // Scripted and camera-wait states move through move and skip wall checks and tile eating.
    if ((state == 2) || (state == 6)) {
      super.move();
      return;
    }
    super.update();
    if ((blockedLeft) || (blockedRight) || (blockedUp) || (blockedDown)) {
      // Re-centres after a wall hit so handleInput sees a tile centre.
      snapToTile();
    }
    if ((dx != 0) || (dy != 0)) {
      // Tiles are eaten only on ticks that moved.
      consumeTile();
    }
  }

  private void updatePowerTimer() {
    if (powered) {
      long elapsedMillis = System.currentTimeMillis() - powerStartTime;
      // Power lasts 8 seconds; from second 6 the blink counter is set to 100 whenever it is 0 or
      // below, and at the end the speed drops back.
      if (elapsedMillis / 1000L >= 8L) {
        powered = false;
        blinkCounter = 0;
        resumeNormalSpeed();
      } else if ((elapsedMillis / 1000L >= 6L) && (blinkCounter <= 0)) {
        blinkCounter = 100;
      }
    } else if (blinking) {
      long elapsedMillis = System.currentTimeMillis() - blinkStartTime;
      // The post-respawn blink lasts 3 seconds, and while it lasts isSolidTo ignores chasers.
      if (elapsedMillis / 1000L >= 3L) {
        blinking = false;
        blinkCounter = 0;
      }
    }
    // Outside play the player is stopped on every controlled tick.
    if (GameWorld.state != GameWorld.STATE_PLAYING) {
      vy = 0;
      vx = 0;
    }
  }

  private void consumeTile() {
    int currentX = posX >> 10;
    int currentY = posY >> 10;
    int tile = board.getCell(currentX, currentY);
    // Cell -1 sends the player to the spawn point; cell 2 becomes 3 and counts toward the target.
    if (tile == -1) {
      resetToSpawn();
    } else if (tile == 2) {
      board.setCell(currentX, currentY, 3);
      board.updateBuffer(currentX, currentY, false, false);
      manager.onTargetProgress();
    }
    // The switch cell is cleared before the door is removed, so this runs at most once.
    if ((switchTileX != 0) || (switchTileY != 0)) {
      // Switch coordinates are in cells, so the pixel position is divided by the cell size.
      int checkTileX = currentX / TileMap2.cellWidth;
      int checkTileY = currentY / TileMap2.cellHeight;
      if ((checkTileX == switchTileX) && (checkTileY == switchTileY)) {
        switchTileY = 0;
        switchTileX = 0;
        int bufferX = checkTileX * TileMap2.cellWidth;
        int bufferY = checkTileY * TileMap2.cellHeight;
        board.updateBuffer(bufferX, bufferY, false, true);
        // The door's cell is set to 3 before the door object is removed from its slot.
        Sprite other = manager.getObjectAt(doorSlot);
        int otherTileX = other.posX >> 10;
        int otherTileY = other.posY >> 10;
        board.setCell(otherTileX, otherTileY, 3);
        manager.removeObject(doorSlot);
      }
    }
  }

  public void respawn() {
    posX = homeTileX * TileMap2.cellWidth + TileMap2.cellWidth / 2 << 10;
    posY = homeTileY * TileMap2.cellHeight + TileMap2.cellHeight / 2 << 10;
    vx = 0;
    vy = 0;
    // The low six bits of byte 5 of this object's data give the starting animation.
    setAnimation(manager.getObjectData(slot)[5] & 0x3F);
    blinkCounter = 0;
    powered = false;
    dying = false;
    // Goes through state 6, then state 3 once the camera has reached the player, which starts
    // the blink.
    state = 6;
  }

  private void gameOver() {
    GameUtil.stopSound();
    release();
    GameWorld.stateTime = System.currentTimeMillis();
    GameWorld.state = GameWorld.STATE_GAME_OVER;
    GameUtil.playSound(2, 1);
  }

  private boolean canControl() {
    // Input is taken only while playing, in state 1, and on a tile centre, so turns happen only at
    // cell centres.
    if ((GameWorld.state == GameWorld.STATE_PLAYING) && (state == 1)) {
      return isAtTileCenter();
    }
    return false;
  }

  private void handleInput() {
    if (!canControl()) {
      return;
    }
    // canMove is refreshed at the current pixel before the key is examined.
    updateWallFlags(posX >> 10, posY >> 10);
    // A blocked direction returns without clearing the key, so it is retried at the next tile
    // centre.
    switch (game.getKeyAction()) {
      case GameScreen.KEY_UP:
        if (!canMove[0]) {
          return;
        }
        // Turns or starts when standing or facing another way; otherwise the key is only cleared.
        // The step can be OR-ed in because direction uses the low two bits: up gives 4|1=5, or 9
        // when powered.
        if ((directionBase == 0) || (direction != 1)) {
          setAnimation(0x1 | getTurnStep());
          vy = -getSpeed();
          vx = 0;
          turned = true;
        }
        game.clearKeyAction();
        break;
      case GameScreen.KEY_DOWN:
        if (!canMove[1]) {
          return;
        }
        if ((directionBase == 0) || (direction != 0)) {
          setAnimation(0x0 | getTurnStep());
          vy = getSpeed();
          vx = 0;
          turned = true;
        }
        game.clearKeyAction();
        break;
      case GameScreen.KEY_LEFT:
        if (!canMove[2]) {
          return;
        }
        if ((directionBase == 0) || (direction != 2)) {
          setAnimation(0x2 | getTurnStep());
          vx = -getSpeed();
          vy = 0;
          turned = true;
        }
        game.clearKeyAction();
        break;
      case GameScreen.KEY_RIGHT:
        if (!canMove[3]) {
          return;
        }
        if ((directionBase == 0) || (direction != 3)) {
          setAnimation(0x3 | getTurnStep());
          vx = getSpeed();
          vy = 0;
          turned = true;
        }
        game.clearKeyAction();
        break;
      // Fire is ignored and the key is left pending.
      case GameScreen.KEY_FIRE:
        break;
      default:
        // With no key, a moving animation switches to the standing one once vx equals vy, as when
        // both are zero.
        if ((directionBase != 0) && (vx == vy)) {
          setAnimation(0 + direction);
        }
        break;
    }
  }

  public int getSpeed() {
    return powered ? fastSpeed : normalSpeed;
  }

  public int getTurnStep() {
    // Animation base while moving: 4 normal, 8 powered.
    return powered ? 8 : 4;
  }

  public void setSpawn(int tileX, int tileY) {
    // Centre of the given cell; e.g. tile 2 with 16-pixel cells gives pixel 40, stored in fixed
    // point.
    int baseX = tileX * TileMap2.cellWidth + TileMap2.cellWidth / 2;
    int baseY = tileY * TileMap2.cellHeight + TileMap2.cellHeight / 2;
    spawnX = baseX << 10;
    spawnY = baseY << 10;
  }

  public void resetToSpawn() {
    posX = spawnX;
    posY = spawnY;
    vy = 0;
    vx = 0;
    // State 5 holds input until the camera stops moving. If setSpawn was never called, the spawn
    // is 0 and snapToTile moves the player to the centre of cell (0,0).
    state = 5;
    snapToTile();
  }

  public void onTick() {}

  public void powerUp() {
    powered = true;
    powerStartTime = System.currentTimeMillis();
    if (vx != 0) {
      // Dividing by the absolute value gives the sign, so the current direction is kept at
      // fastSpeed; a stopped player keeps zero velocity.
      vx = fastSpeed * (vx / Math.abs(vx));
    } else if (vy != 0) {
      vy = fastSpeed * (vy / Math.abs(vy));
    }
    setAnimation(8 + direction);
    snapToTile();
  }

  public void gainLife() {
    GameWorld.bonus += 1;
    if (GameWorld.bonus > 10) {
      GameWorld.bonus = 10;
    }
  }

  public void freezeChasers() {
    for (int index = 0; index < GameWorld.activeCount; index++) {
      Sprite entity = GameWorld.activeObjects[index];
      // Every other active type-1 sprite is paused, and each is cast to PathChaser.
      if (entity.active && entity != this && entity.type == 1) {
        ((PathChaser) entity).pause();
      }
    }
  }

  public void addPoints() {
    GameWorld.score += 50;
  }

  public void onCaught() {
    // A catch is ignored once the level or the game is complete.
    if ((GameWorld.state == GameWorld.STATE_ALL_COMPLETE)
        || (GameWorld.state == GameWorld.STATE_LEVEL_COMPLETE)) {
      return;
    }
    if (canBeHit()) {
      vy = 0;
      vx = 0;
      // Can drop bonus to -1, and then the dying state ends the game instead of respawning.
      GameWorld.bonus -= 1;
      ready = false;
      state = 4;
      // The parent's setAnimation is called, so direction and directionBase keep their values
      // while dying.
      super.setAnimation(12);
    }
  }

  private void resumeNormalSpeed() {
    // Mirrors powerUp, back to normalSpeed and base 4; a stopped player keeps its animation.
    if (vx != 0) {
      vx = normalSpeed * (vx / Math.abs(vx));
      setAnimation(4 + direction);
    } else if (vy != 0) {
      vy = normalSpeed * (vy / Math.abs(vy));
      setAnimation(4 + direction);
    }
  }

  public boolean canBeHit() {
    return (ready) && (state == 1);
  }

  public void getDirectionVector(int[] outVector) {
    // Writes fastSpeed along the facing; the array needs at least two entries and is left
    // untouched for any other direction, such as -1.
    switch (direction) {
      case 0:
        outVector[1] = fastSpeed;
        outVector[0] = 0;
        break;
      case 1:
        outVector[1] = -fastSpeed;
        outVector[0] = 0;
        break;
      case 2:
        outVector[0] = -fastSpeed;
        outVector[1] = 0;
        break;
      case 3:
        outVector[0] = fastSpeed;
        outVector[1] = 0;
        break;
    }
  }

  public boolean isPoweredAndMoving() {
    return (powered) && ((vx != 0) || (vy != 0));
  }

  protected boolean onCollision(Sprite other) {
    return false;
  }

  protected boolean isSolidTo(Sprite other) {
    // A type-1 sprite with flag 1 is handled: a powered, moving player scores 100 and reports
    // true, a blinking one is ignored, and otherwise the player is caught. Every other sprite
    // gives false.
    if ((other.hasFlag(1)) && (other.type == 1)) {
      if (isPoweredAndMoving()) {
        GameWorld.score += 100;
        return true;
      }
      if (blinking) {
        return false;
      }
      onCaught();
    }
    return false;
  }
}
