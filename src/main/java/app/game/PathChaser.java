/*
 * Drives a maze enemy on a tile grid. It waits until the player turns, then at each tile centre it
 * replays a route, searches for one, turns at random or reverses. When it collides with a type 0
 * sprite it flies off, and it is released with a respawn queued. postUpdate runs collisions and
 * the state machine in updateState, while update moves the sprite, and updateBlocked must refresh
 * canMove before any decide method reads it. seekTo runs a depth-first search in pathStack through
 * buildPath, pushBranch and nextPathDirection, and followWaypoint later walks the same rows
 * through pathIndex.
 */
package app.game;

public class PathChaser extends MovingEntity {
   /**
    * Lifecycle: 0 waits for the player to turn, 1 steers through the maze, 2 flies off under
    * super.move after start or a bump, and 3 queues a respawn and releases the sprite on the next
    * postUpdate.
    */
   private int state;
   /**
    * While set, postUpdate skips the state machine; pause sets it and postUpdate clears it once 8
    * whole seconds have passed since pauseStart.
    */
   private boolean paused;
   private long pauseStart;
   /**
    * True while a route found by seekTo is being replayed; targetX/targetY is its goal tile and
    * pathIndex the pathStack row whose branch point was last reached.
    */
   private boolean hasTarget;
   private int targetX;
   private int targetY;
   private int pathIndex;
   /**
    * Heading as setDirection applies it: 0 up, 1 down, 2 left, 3 right; it also indexes the
    * DIR_MAP tables and doubles as the animation index.
    */
   private int direction;
   /**
    * Index of the top pathStack row during a search; it is -1 after a search that used up row 0,
    * until buildPath resets it.
    */
   int pathDepth = 0;
   // Each row: candidate directions in [0..3], candidate count in [4], cursor in [6], tile column/row in [7]/[8].
   private int[][] pathStack;
   private static final int[] stepTable = new int[]{4, 4, 8, 8};
   /**
    * Selects what runs at each tile centre: 0 decideSeekPlayer, 1 decideChase, 2 decideRoam, 3
    * decideDefault.
    */
   private int moveMode;
   private static final int[] modeTable = new int[]{0, 1, 2, 3};

   public PathChaser(int type, LevelData data) {
      super(type, data);
      this.setFlags(7);
      // seekTo restarts the search once pathDepth passes 20, so depth never exceeds 21 of these 60
      // rows.
      this.pathStack = new int[60][10];
   }

   protected boolean readHeader(byte[] data) {
      super.readHeader(data);
      this.setSpeeds();
      // imageIndex must be 0..3, and modeTable maps it unchanged to the move mode.
      this.moveMode = modeTable[this.imageIndex];
      // Clears pause and route state so the sprite starts with no target, snapped to the grid and
      // waiting in state 0.
      this.paused = false;
      this.hasTarget = false;
      this.snapToTile();
      this.state = 0;
      this.pathDepth = 0;
      return true;
   }

   /**
    * Launches the sprite horizontally from pixel (x, y) in state 2: side 0 moves right with
    * animation 3, any other side moves left with animation 2. Low density halves the speed, so 8 /
    * 2 gives 4 pixels, shifted to 4096 in fixed point; otherwise the speed is 8, or 8192.
    */
   public void start(int x, int y, int side) {
      label45: {
         int speedDivisor;
         // Positions are fixed point with 10 fractional bits.
         this.posX = x << 10;
         this.posY = y << 10;
         this.setImage(GameUtil.randomInt(4));
         if (GameScreen.densityLevel == GameScreen.DENSITY_LOW) {
            speedDivisor = 2;
            if (side == 0) {
               this.setAnimation(3);
               this.vx = 8 / speedDivisor;
               break label45;
            }

            this.setAnimation(2);
            this.vx = -8 / speedDivisor;
         } else {
            speedDivisor = 1;
         }

         if (side == 0) {
            this.setAnimation(3);
            this.vx = 8 / speedDivisor;
         } else {
            this.setAnimation(2);
            this.vx = -8 / speedDivisor;
         }
      }

      // State 2 keeps update on super.move and stops postUpdate from checking collisions until the
      // sprite leaves view.
      this.state = 2;
      this.vx <<= 10;
      this.vy = 0;
      this.dy = 0;
      this.dx = 0;
      this.accelY = 0;
      this.accelX = 0;
      this.maxVx = Sprite.limitX;
      this.maxVy = Sprite.limitY;
      this.blinkCounter = 0;
      this.looping = true;
      this.speed = Sprite.defaultSpeed;
      this.phase = 0;
   }

   /**
    * State 2 only moves by velocity; other states run the full update, and a blocked side on any
    * edge snaps the sprite back onto the tile grid.
    */
   public void update() {
      if (this.state == 2) {
         super.move();
      } else {
         super.update();
         if (this.blockedLeft || this.blockedRight || this.blockedUp || this.blockedDown) {
            this.snapToTile();
         }
      }

   }

   public void postUpdate() {
      // Collisions are checked only while waiting or steering, so a flying or released sprite is
      // not bumped again.
      if (this.state == 0 || this.state == 1) {
         this.checkCollisions();
      }

      if (this.paused) {
         this.frame = 0;
         // Integer seconds, so the sprite resumes only after at least 8000 ms; setDirection then
         // restores the velocity that pause zeroed.
         if ((System.currentTimeMillis() - this.pauseStart) / 1000L >= 8L) {
            this.paused = false;
            this.setDirection(this.direction);
         }
      } else {
         this.updateState();
      }

   }

   private void updateState() {
      if (this.state == 0) {
         // Waiting ends only while play is running and the player has turned; enterMoving then
         // picks a random open exit.
         if (GameWorld.player.turned && GameWorld.state == GameWorld.STATE_PLAYING) {
            this.enterMoving();
         }
      } else if (this.state == 1) {
         // Any world state other than playing halts the sprite and returns it to waiting with no
         // route.
         if (GameWorld.state != GameWorld.STATE_PLAYING) {
            this.vy = 0;
            this.vx = 0;
            this.hasTarget = false;
            this.state = 0;
            return;
         }

         // Decisions are made only at tile centres; between them the heading is kept, and a sprite
         // stalled at zero velocity picks a new random open exit.
         if (!this.isAtTileCenter()) {
            if (this.vx == 0 && this.vy == 0) {
               this.enterMoving();
            }

            return;
         }

         // A powered, moving player cancels any route being replayed, so the decide methods choose
         // afresh.
         if (GameWorld.player.isPoweredAndMoving()) {
            this.hasTarget = false;
         }

         // canMove is refreshed here because the decide methods read it through isLeftOpen,
         // isRightOpen and isForwardOpen.
         this.updateBlocked();
         if (this.moveMode == 0) {
            this.decideSeekPlayer();
         } else if (this.moveMode == 1) {
            this.decideChase();
         } else if (this.moveMode == 2) {
            this.decideRoam();
         } else if (this.moveMode == 3) {
            this.decideDefault();
         }
      } else if (this.state == 2) {
         // A flying sprite moves to state 3, and so to release, only once it is no longer visible.
         if (!this.visible) {
            this.state = 3;
         }
      } else if (this.state == 3) {
         this.handleDeath();
      }

   }

   private void enterMoving() {
      this.updateBlocked();
      this.chooseRandomOpenDirection();
      this.hasTarget = false;
      this.state = 1;
   }

   /**
    * Returns row 0's current candidate, the first move of the route just searched. If row 0 was
    * used up, its cursor equals its count and candidate 0 is returned, the exit ranked first
    * against the player's tile.
    */
   private int nextPathStep() {
      int cursor = this.pathStack[0][6];
      return cursor >= this.pathStack[0][4] ? this.pathStack[0][0] : this.pathStack[0][cursor];
   }

   /**
    * Seeds row 0 with the open exits from (col, row), ranked by the player's tile. On the axis
    * with the larger gap the move toward the player comes first, then the other axis (down before
    * up, or right before left), then the move away; equal gaps use the vertical order. From (3, 5)
    * with the player at (9, 6), the column gap of 6 wins, giving 3, 1, 0, 2 for those that are
    * open. The cursor starts at -1, so the first nextPathDirection yields candidate 0.
    */
   private void buildPath(int col, int row) {
      this.pathDepth = 0;
      int pixel = GameWorld.player.posX >> 10;
      int playerCol = pixel / TileMap2.cellWidth;
      pixel = GameWorld.player.posY >> 10;
      int playerRow = pixel / TileMap2.cellHeight;
      int count = 0;
      if (Math.abs(playerCol - col) > Math.abs(playerRow - row)) {
         if (col < playerCol) {
            if (this.canMove[3]) {
               this.pathStack[this.pathDepth][count++] = 3;
            }
         } else if (this.canMove[2]) {
            this.pathStack[this.pathDepth][count++] = 2;
         }

         if (this.canMove[1]) {
            this.pathStack[this.pathDepth][count++] = 1;
         }

         if (this.canMove[0]) {
            this.pathStack[this.pathDepth][count++] = 0;
         }

         if (col < playerCol) {
            if (this.canMove[2]) {
               this.pathStack[this.pathDepth][count++] = 2;
            }
         } else if (this.canMove[3]) {
            this.pathStack[this.pathDepth][count++] = 3;
         }
      } else {
         if (row < playerRow) {
            if (this.canMove[1]) {
               this.pathStack[this.pathDepth][count++] = 1;
            }
         } else if (this.canMove[0]) {
            this.pathStack[this.pathDepth][count++] = 0;
         }

         if (this.canMove[3]) {
            this.pathStack[this.pathDepth][count++] = 3;
         }

         if (this.canMove[2]) {
            this.pathStack[this.pathDepth][count++] = 2;
         }

         if (row < playerRow) {
            if (this.canMove[0]) {
               this.pathStack[this.pathDepth][count++] = 0;
            }
         } else if (this.canMove[1]) {
            this.pathStack[this.pathDepth][count++] = 1;
         }
      }

      if (count > 0) {
         this.pathStack[this.pathDepth][4] = count;
         this.pathStack[this.pathDepth][5] = 0;
         this.pathStack[this.pathDepth][6] = -1;
         this.pathStack[this.pathDepth][7] = col;
         this.pathStack[this.pathDepth][8] = row;
      }

   }

   /**
    * Pushes a row for the junction at (col, row), ranked as in buildPath and leaving out the
    * reverse of fromDir. If no exit remains, the increment is undone and pathDepth is unchanged.
    */
   private void pushBranch(int col, int row, int fromDir) {
      int pixel = GameWorld.player.posX >> 10;
      int playerCol = pixel / TileMap2.cellWidth;
      pixel = GameWorld.player.posY >> 10;
      int playerRow = pixel / TileMap2.cellHeight;
      int count = 0;
      ++this.pathDepth;
      int colDistance = Math.abs(playerCol - col);
      int rowDistance = Math.abs(playerRow - row);
      // Never branch back the way we came.
      int backDir = DIR_MAP_OPPOSITE[fromDir];
      if (colDistance > rowDistance) {
         if (col < playerCol) {
            if (this.canMove[3] && 3 != backDir) {
               this.pathStack[this.pathDepth][count++] = 3;
            }
         } else if (this.canMove[2] && 2 != backDir) {
            this.pathStack[this.pathDepth][count++] = 2;
         }

         if (this.canMove[1] && 1 != backDir) {
            this.pathStack[this.pathDepth][count++] = 1;
         }

         if (this.canMove[0] && 0 != backDir) {
            this.pathStack[this.pathDepth][count++] = 0;
         }

         if (col < playerCol) {
            if (this.canMove[2] && 2 != backDir) {
               this.pathStack[this.pathDepth][count++] = 2;
            }
         } else if (this.canMove[3] && 3 != backDir) {
            this.pathStack[this.pathDepth][count++] = 3;
         }
      } else {
         if (row < playerRow) {
            if (this.canMove[1] && 1 != backDir) {
               this.pathStack[this.pathDepth][count++] = 1;
            }
         } else if (this.canMove[0] && 0 != backDir) {
            this.pathStack[this.pathDepth][count++] = 0;
         }

         if (this.canMove[3] && 3 != backDir) {
            this.pathStack[this.pathDepth][count++] = 3;
         }

         if (this.canMove[2] && 2 != backDir) {
            this.pathStack[this.pathDepth][count++] = 2;
         }

         if (row < playerRow) {
            if (this.canMove[0] && 0 != backDir) {
               this.pathStack[this.pathDepth][count++] = 0;
            }
         } else if (this.canMove[1] && 1 != backDir) {
            this.pathStack[this.pathDepth][count++] = 1;
         }
      }

      if (count > 0) {
         this.pathStack[this.pathDepth][4] = count;
         this.pathStack[this.pathDepth][5] = 0;
         this.pathStack[this.pathDepth][6] = -1;
         this.pathStack[this.pathDepth][7] = col;
         this.pathStack[this.pathDepth][8] = row;
      } else {
         --this.pathDepth;
      }

   }

   /**
    * Advances the top row's cursor and returns that candidate. A used-up row is popped and the
    * parent row's current candidate is returned again without advancing its cursor; popping row 0
    * leaves pathDepth at -1 and returns -1. A row with count 2 and cursor 1 moves to cursor 2 and
    * is popped.
    */
   private int nextPathDirection() {
      int cursor = this.pathStack[this.pathDepth][6] + 1;
      this.pathStack[this.pathDepth][6] = cursor;
      int count = this.pathStack[this.pathDepth][4];
      cursor = this.pathStack[this.pathDepth][6];
      if (cursor >= count) {
         --this.pathDepth;
         if (this.pathDepth < 0) {
            return -1;
         } else {
            cursor = this.pathStack[this.pathDepth][6];
            return this.pathStack[this.pathDepth][cursor];
         }
      } else {
         return this.pathStack[this.pathDepth][cursor];
      }
   }

   /**
    * Branch point of the top row, where seekTo resumes walking after a dead end or a restart.
    */
   private int pathX() {
      return this.pathStack[this.pathDepth][7];
   }

   private int pathY() {
      return this.pathStack[this.pathDepth][8];
   }

   /**
    * Drops every pushed row but keeps row 0 and its cursor, so the next nextPathDirection tries
    * row 0's next candidate.
    */
   private void clearPath() {
      this.pathDepth = 0;
   }

   /**
    * Draws random cells in a 10 by 10 tile window that starts 5 tiles up and left of the player's
    * tile, until one holds tile value 2 or 3, so it always returns true. A window cut by the top
    * or left edge is widened rather than moved: player column 3 gives left -2 and width 12, so
    * columns -2 to 9. At the right or bottom edge it is shifted in: with 20 columns and player
    * column 18, left 13 becomes 20 - 10 - 1 = 9.
    */
   private boolean pickWanderTarget(int[] result) {
      int left = GameWorld.player.posX >> 10;
      left /= TileMap2.cellWidth;
      int top = GameWorld.player.posY >> 10;
      top /= TileMap2.cellHeight;
      left -= 5;
      top -= 5;
      int width = 10;
      int height = 10;
      if (left < 0) {
         width = 10 - left;
      }

      if (top < 0) {
         height = 10 - top;
      }

      if (left + width >= this.board.mapCols) {
         left = this.board.mapCols - width - 1;
      }

      if (top + height >= this.board.mapRows) {
         top = this.board.mapRows - height - 1;
      }

      while(true) {
         int col = left + GameUtil.randomInt(width);
         int row = top + GameUtil.randomInt(height);
         int tile = this.board.getCell(col * TileMap2.cellWidth, row * TileMap2.cellHeight);
         if (tile == 2 || tile == 3) {
            result[0] = col;
            result[1] = row;
            return true;
         }
      }
   }

   /**
    * Searches corridors depth first from the sprite's tile toward (targetCol, targetRow), then
    * heads off on the route's first move. It does nothing if the sprite is already on that tile or
    * the player is not visible. On success the target is set, and rows 0 to pathDepth hold the
    * branch points with each cursor on the direction taken. If every candidate fails, the target
    * is cleared and the sprite still takes row 0's first candidate.
    */
   private void seekTo(int targetCol, int targetRow) {
      int pixel = this.posX >> 10;
      int col = pixel / TileMap2.cellWidth;
      pixel = this.posY >> 10;
      int row = pixel / TileMap2.cellHeight;
      if (col == targetCol && row == targetRow || !GameWorld.player.visible) {
         return;
      }

      int[] step = new int[]{0, 0};
      this.buildPath(col, row);
      boolean found = false;
      int dir;
      do {
         dir = this.nextPathDirection();
         if (dir < 0) {
            break;
         }

         boolean stop = false;
         // step becomes the unit tile offset for dir; dir 2, for example, gives (-1, 0).
         this.computeStep(dir, step);
         // Walk along the corridor until a junction, a dead end or the target.
         do {
            col += step[0];
            row += step[1];
            if (col == targetCol && row == targetRow) {
               found = true;
               break;
            }

            // A search deeper than 20 restarts from the sprite's own tile with row 0's next
            // candidate, keeping the stack inside its 60 rows.
            if (this.pathDepth > 20) {
               this.clearPath();
               col = this.pathX();
               row = this.pathY();
               break;
            }

            // Wall flags are refreshed for the walked tile before the side and forward tests that
            // follow.
            this.updateWallFlags(col * TileMap2.cellWidth, row * TileMap2.cellHeight);
            // An open side makes this tile a branch point and ends the walk; the next outer pass
            // takes the new row's first candidate.
            if (this.isLeftOpenToward(step[0], step[1]) || this.isRightOpenToward(step[0], step[1])) {
               this.pushBranch(col, row, dir);
               stop = true;
            } else if (!this.isForwardOpenToward(step[0], step[1])) {
               col = this.pathX();
               row = this.pathY();
               stop = true;
            }
         } while(!stop);
      } while(!found);

      // setTarget only resets pathIndex, so the search rows stay in place for followWaypoint.
      int firstStep = this.nextPathStep();
      if (dir < 0) {
         this.clearTarget();
      } else {
         this.setTarget(targetCol, targetRow);
      }

      this.setDirection(firstStep);
   }

   /**
    * Replay starts at row 0, whose branch point is the sprite's own tile.
    */
   private void setTarget(int col, int row) {
      this.hasTarget = true;
      this.pathIndex = 0;
      this.targetX = col;
      this.targetY = row;
   }

   private void clearTarget() {
      this.hasTarget = false;
   }

   private int currentWaypointDirection() {
      int cursor = this.pathStack[this.pathIndex][6];
      return this.pathStack[this.pathIndex][cursor];
   }

   private int nextWaypointX() {
      // Returns -1 past the last row, so followWaypoint's comparison reads no row beyond the
      // array.
      return this.pathIndex < this.pathStack.length - 1 ? this.pathStack[this.pathIndex + 1][7] : -1;
   }

   private int nextWaypointY() {
      return this.pathIndex < this.pathStack.length - 1 ? this.pathStack[this.pathIndex + 1][8] : -1;
   }

   private void advanceWaypoint() {
      ++this.pathIndex;
   }

   /**
    * Replays the route one branch point at a time. Reaching the goal tile ends it; reaching the
    * branch point of row pathIndex + 1 advances to that row and turns onto its recorded direction.
    * Between branch points the heading is left alone, and the result is always false.
    */
   private boolean followWaypoint() {
      int pixel = this.posX >> 10;
      int col = pixel / TileMap2.cellWidth;
      pixel = this.posY >> 10;
      int row = pixel / TileMap2.cellHeight;
      int waypointX = this.nextWaypointX();
      int waypointY = this.nextWaypointY();
      if (col == this.targetX && row == this.targetY) {
         this.hasTarget = false;
      } else if (col == waypointX && row == waypointY) {
         this.advanceWaypoint();
         this.setDirection(this.currentWaypointDirection());
      }

      return false;
   }

   /**
    * With no route, only a tile with an open side is a decision point. There, half the time and
    * only if the player is not powered and moving, it searches toward the player's tile; otherwise
    * it makes a fallback turn. In a corridor it reverses only when forward is blocked.
    */
   private void decideSeekPlayer() {
      if (!this.hasTarget) {
         boolean sideOpen;
         if (!this.isLeftOpen() && !this.isRightOpen()) {
            sideOpen = false;
         } else {
            sideOpen = true;
         }

         if (sideOpen) {
            if (!GameWorld.player.isPoweredAndMoving() && GameUtil.randomInt(2) != 0) {
               int playerCol = GameWorld.player.posX >> 10;
               playerCol /= TileMap2.cellWidth;
               int playerRow = GameWorld.player.posY >> 10;
               playerRow /= TileMap2.cellHeight;
               this.seekTo(playerCol, playerRow);
            } else {
               this.chooseFallbackDirection();
            }
         } else if (!this.isForwardOpen()) {
            this.setDirection(DIR_MAP_OPPOSITE[this.direction]);
         }
      } else {
         this.followWaypoint();
      }

   }

   /**
    * Like decideSeekPlayer, except that at a junction it always searches toward a random cell near
    * the player, turning at random instead while the player is powered and moving.
    */
   private void decideChase() {
      if (!this.hasTarget) {
         boolean sideOpen;
         if (!this.isLeftOpen() && !this.isRightOpen()) {
            sideOpen = false;
         } else {
            sideOpen = true;
         }

         if (sideOpen) {
            if (GameWorld.player.isPoweredAndMoving()) {
               this.chooseFallbackDirection();
            } else {
               int[] target = new int[]{0, 0};
               this.pickWanderTarget(target);
               this.seekTo(target[0], target[1]);
            }
         } else if (!this.isForwardOpen()) {
            this.setDirection(DIR_MAP_OPPOSITE[this.direction]);
         }
      } else {
         this.followWaypoint();
      }

   }

   /**
    * Like decideSeekPlayer, except that the half-time search aims at a random cell near the player
    * rather than at the player's tile.
    */
   private void decideRoam() {
      if (!this.hasTarget) {
         boolean sideOpen;
         if (!this.isLeftOpen() && !this.isRightOpen()) {
            sideOpen = false;
         } else {
            sideOpen = true;
         }

         if (sideOpen) {
            if (!GameWorld.player.isPoweredAndMoving() && GameUtil.randomInt(2) != 0) {
               int[] target = new int[]{0, 0};
               this.pickWanderTarget(target);
               this.seekTo(target[0], target[1]);
            } else {
               this.chooseFallbackDirection();
            }
         } else if (!this.isForwardOpen()) {
            this.setDirection(DIR_MAP_OPPOSITE[this.direction]);
         }
      } else {
         this.followWaypoint();
      }

   }

   /**
    * Mode 3 never searches and only makes random turns.
    */
   private void decideDefault() {
      this.chooseFallbackDirection();
   }

   /**
    * Turns at random from canMove. With left, right and forward open, keeping the heading, turning
    * left and turning right each have chance 1/3; with only both sides open it is 50/50 left or
    * right. With one side open it turns there half the time and otherwise keeps its heading, and
    * with no side open it reverses only if forward is blocked.
    */
   private void chooseFallbackDirection() {
      if (this.isLeftOpen() && this.isRightOpen() && this.isForwardOpen()) {
         int choice = GameUtil.randomInt(3);
         if (choice == 0) {
            return;
         }

         if (choice == 1) {
            this.setDirection(DIR_MAP_LEFT[this.direction]);
         } else if (choice == 2) {
            this.setDirection(DIR_MAP_RIGHT[this.direction]);
         }
      } else if (this.isLeftOpen() && this.isRightOpen()) {
         int choice = GameUtil.randomInt(2);
         if (choice == 0) {
            this.setDirection(DIR_MAP_LEFT[this.direction]);
            return;
         }

         if (choice == 1) {
            this.setDirection(DIR_MAP_RIGHT[this.direction]);
         }
      } else if (this.isLeftOpen()) {
         if (GameUtil.randomInt(2) == 1) {
            this.setDirection(DIR_MAP_LEFT[this.direction]);
            return;
         }
      } else if (this.isRightOpen()) {
         if (GameUtil.randomInt(2) == 1) {
            this.setDirection(DIR_MAP_RIGHT[this.direction]);
         }
      } else if (!this.isForwardOpen()) {
         this.setDirection(DIR_MAP_OPPOSITE[this.direction]);
      }

   }

   /**
    * Knocks the sprite away from the player. A popup is added 8 pixels above the sprite's pixel
    * position, the velocity becomes twice the player's direction vector, the sprite steps once by
    * it, and state 2 makes it fly off until it leaves view.
    */
   private void bump(PlayerActor player) {
      int x = this.posX >> 10;
      int y = this.posY >> 10;
      this.manager.addPopup(100, x, y - 8, 1);
      int[] push = new int[]{0, 0};
      player.getDirectionVector(push);
      this.vx = push[0] * 2;
      this.vy = push[1] * 2;
      this.posX += this.vx;
      this.posY += this.vy;
      this.hasTarget = false;
      this.state = 2;
   }

   /**
    * Runs from state 3: it queues a respawn for this slot, then releases the sprite.
    */
   private void handleDeath() {
      this.manager.queueRespawn(this.slot);
      this.release();
   }

   /**
    * Ignored while flying or released; otherwise it stops the sprite and drops its route for the
    * 8-second freeze that postUpdate handles.
    */
   public void pause() {
      if (this.state != 2 && this.state != 3) {
         this.hasTarget = false;
         this.paused = true;
         this.vy = 0;
         this.vx = 0;
         this.pauseStart = System.currentTimeMillis();
      }

   }

   /**
    * Probes the cell one tile away from the sprite's pixel position in each direction: canMove[0]
    * up, [1] down, [2] left, [3] right, each open unless isWall says so.
    */
   private void updateBlocked() {
      int x = this.posX >> 10;
      int y = this.posY >> 10;
      int tileWidth = this.board.getCellWidth();
      int tileHeight = this.board.getCellHeight();
      this.canMove[0] = !this.isWall(this.board.getCell(x, y - tileHeight));
      this.canMove[1] = !this.isWall(this.board.getCell(x, y + tileHeight));
      this.canMove[2] = !this.isWall(this.board.getCell(x - tileWidth, y));
      this.canMove[3] = !this.isWall(this.board.getCell(x + tileWidth, y));
   }

   private int countOpenExits() {
      int count = 0;
      if (this.canMove[0]) {
         ++count;
      }

      if (this.canMove[1]) {
         ++count;
      }

      if (this.canMove[2]) {
         ++count;
      }

      if (this.canMove[3]) {
         ++count;
      }

      return count;
   }

   /**
    * Picks uniformly among open exits by taking the choice-th open one in index order. canMove
    * {false, true, false, true} gives a count of 2, and choice 1 skips 1 and stops at 3.
    */
   private void chooseRandomOpenDirection() {
      int choice = GameUtil.randomInt(this.countOpenExits());
      int openSeen = 0;
      int dir = 0;

      while(dir < 4) {
         if (this.canMove[dir]) {
            if (openSeen == choice) {
               break;
            }

            ++openSeen;
         }

         ++dir;
      }

      this.setDirection(dir);
   }

   private boolean isForwardOpen() {
      int dir = DIR_MAP_IDENTITY[this.direction];
      return this.canMove[dir];
   }

   private boolean isLeftOpen() {
      int dir = DIR_MAP_LEFT[this.direction];
      return this.canMove[dir];
   }

   private boolean isRightOpen() {
      int dir = DIR_MAP_RIGHT[this.direction];
      return this.canMove[dir];
   }

   /**
    * Maps a unit step back to a heading, checking horizontal first; a zero step keeps the current
    * heading.
    */
   private int directionToward(int dx, int dy) {
      if (dx < 0) {
         return 2;
      } else if (dx > 0) {
         return 3;
      } else if (dy < 0) {
         return 0;
      } else {
         return dy > 0 ? 1 : this.direction;
      }
   }

   private boolean isForwardOpenToward(int dx, int dy) {
      int dir = DIR_MAP_IDENTITY[this.directionToward(dx, dy)];
      return this.canMove[dir];
   }

   private boolean isLeftOpenToward(int dx, int dy) {
      int dir = DIR_MAP_LEFT[this.directionToward(dx, dy)];
      return this.canMove[dir];
   }

   private boolean isRightOpenToward(int dx, int dy) {
      int dir = DIR_MAP_RIGHT[this.directionToward(dx, dy)];
      return this.canMove[dir];
   }

   /**
    * The animation is switched only when its index differs from the new heading. Velocity becomes
    * normalSpeed along the heading's axis and zero on the other; a value outside 0 to 3 records
    * the heading but leaves velocity unchanged.
    */
   private void setDirection(int dir) {
      if (this.animIndex != dir) {
         this.setAnimation(dir);
      }

      this.direction = dir;
      switch(dir) {
         case 0:
            this.vy = -this.normalSpeed;
            this.vx = 0;
            return;
         case 1:
            this.vy = this.normalSpeed;
            this.vx = 0;
            return;
         case 2:
            this.vx = -this.normalSpeed;
            this.vy = 0;
            return;
         case 3:
            this.vx = this.normalSpeed;
            this.vy = 0;
            return;
         default:
      }
   }

   private void computeStep(int dir, int[] step) {
      switch(dir) {
         case 0:
            step[1] = -1;
            step[0] = 0;
            return;
         case 1:
            step[1] = 1;
            step[0] = 0;
            return;
         case 2:
            step[0] = -1;
            step[1] = 0;
            return;
         case 3:
            step[0] = 1;
            step[1] = 0;
            return;
         default:
      }
   }

   /**
    * Type 0 is treated as the player and bumps this sprite away; type 1 makes it drop its route
    * and reverse. The result is always false.
    */
   protected boolean onCollision(Sprite other) {
      switch(other.type) {
         case 0:
            this.bump((PlayerActor)other);
            break;
         case 1:
            this.hasTarget = false;
            this.setDirection(DIR_MAP_OPPOSITE[this.direction]);
            break;
         default:
            break;
      }

      return false;
   }

   /**
    * Tile values 1 and -1 block movement; every other value is open.
    */
   protected boolean isWall(int tile) {
      return tile == 1 || tile == -1;
   }

   /**
    * Acts only while waiting or steering, and only against another type 1 sprite carrying flag 2;
    * every other case returns false. The query can reverse this sprite and drop its route as a
    * side effect.
    */
   protected boolean isSolidTo(Sprite other) {
      if (this.state != 2 && this.state != 3) {
         if (other.hasFlag(2)) {
            switch(other.type) {
               case 1:
                  // "Ahead" means further along this sprite's heading. A perpendicular mover ahead
                  // or level makes it reverse, returning false. A same-heading mover strictly
                  // ahead makes it reverse, returning false, while one behind or level returns
                  // true. A head-on mover strictly ahead makes it reverse and returns true;
                  // otherwise false. This at posX 100 heading 3 against other at 120 heading 2
                  // reverses and returns true.
                  switch(((PathChaser)other).direction) {
                     case 0:
                        if (this.direction == 3) {
                           if (this.posX > other.posX) {
                              return false;
                           }

                           this.hasTarget = false;
                           this.setDirection(DIR_MAP_OPPOSITE[this.direction]);
                           return false;
                        }

                        if (this.direction == 2) {
                           if (this.posX < other.posX) {
                              return false;
                           }

                           this.hasTarget = false;
                           this.setDirection(DIR_MAP_OPPOSITE[this.direction]);
                           return false;
                        }

                        if (this.direction == 0) {
                           if (this.posY > other.posY) {
                              this.hasTarget = false;
                              this.setDirection(DIR_MAP_OPPOSITE[this.direction]);
                              return false;
                           }

                           return true;
                        }

                        if (this.direction == 1) {
                           if (this.posY < other.posY) {
                              this.hasTarget = false;
                              this.setDirection(DIR_MAP_OPPOSITE[this.direction]);
                              return true;
                           }

                           return false;
                        }
                        break;
                     case 1:
                        if (this.direction == 3) {
                           if (this.posX > other.posX) {
                              return false;
                           }

                           this.hasTarget = false;
                           this.setDirection(DIR_MAP_OPPOSITE[this.direction]);
                           return false;
                        }

                        if (this.direction == 2) {
                           if (this.posX < other.posX) {
                              return false;
                           }

                           this.hasTarget = false;
                           this.setDirection(DIR_MAP_OPPOSITE[this.direction]);
                           return false;
                        }

                        if (this.direction == 0) {
                           if (this.posY > other.posY) {
                              this.hasTarget = false;
                              this.setDirection(DIR_MAP_OPPOSITE[this.direction]);
                              return true;
                           }

                           return false;
                        }

                        if (this.direction == 1) {
                           if (this.posY < other.posY) {
                              this.hasTarget = false;
                              this.setDirection(DIR_MAP_OPPOSITE[this.direction]);
                              return false;
                           }

                           return true;
                        }
                        break;
                     case 2:
                        if (this.direction == 3) {
                           if (this.posX < other.posX) {
                              this.hasTarget = false;
                              this.setDirection(DIR_MAP_OPPOSITE[this.direction]);
                              return true;
                           }

                           return false;
                        }

                        if (this.direction == 2) {
                           if (this.posX > other.posX) {
                              this.hasTarget = false;
                              this.setDirection(DIR_MAP_OPPOSITE[this.direction]);
                              return false;
                           }

                           return true;
                        }

                        if (this.direction == 0) {
                           if (this.posY < other.posY) {
                              return false;
                           }

                           this.hasTarget = false;
                           this.setDirection(DIR_MAP_OPPOSITE[this.direction]);
                           return false;
                        }

                        if (this.direction == 1) {
                           if (this.posY > other.posY) {
                              return false;
                           }

                           this.hasTarget = false;
                           this.setDirection(DIR_MAP_OPPOSITE[this.direction]);
                           return false;
                        }
                        break;
                     case 3:
                        if (this.direction == 3) {
                           if (this.posX < other.posX) {
                              this.hasTarget = false;
                              this.setDirection(DIR_MAP_OPPOSITE[this.direction]);
                              return false;
                           }

                           return true;
                        }

                        if (this.direction == 2) {
                           if (this.posX > other.posX) {
                              this.hasTarget = false;
                              this.setDirection(DIR_MAP_OPPOSITE[this.direction]);
                              return true;
                           }

                           return false;
                        }

                        if (this.direction == 0) {
                           if (this.posY < other.posY) {
                              return false;
                           }

                           this.hasTarget = false;
                           this.setDirection(DIR_MAP_OPPOSITE[this.direction]);
                           return false;
                        }

                        if (this.direction == 1) {
                           if (this.posY > other.posY) {
                              return false;
                           }

                           this.hasTarget = false;
                           this.setDirection(DIR_MAP_OPPOSITE[this.direction]);
                           return false;
                        }
                     default:
                        break;
                  }
               default:
            }
         }

         return false;
      } else {
         return false;
      }
   }
}
