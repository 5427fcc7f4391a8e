/*
 * Drives pickup sprites whose behaviour depends on type: type 3 drops to a target row and then
 * waits to be collected, type 2 sets the player's spawn point on contact, and type 4 calls the
 * player's onTick on contact. readHeader reads the data for each type, activate starts a type 3
 * drop, and postUpdate runs the per-type check after update has moved the sprite.
 */
package app.game;

public class PowerUp extends Sprite {
    public static final String[] labels = new String[]{"\u51b0\u51bb", "\u52a0\u901f",
            "\u751f\u547d\u52a0\uff11"};
    private int spawnX;
    private int spawnY;
    private boolean falling;
    private int targetCol;
    private int targetRow;
    private int quadrant;

    public PowerUp(int type, LevelData data) {
        super(type, data);
    }

    /**
     * Type 2 takes its spawn coordinates from header bytes 7 and 8; type 3 starts with falling
     * cleared.
     */
    protected boolean readHeader(byte[] data) {
        super.readHeader(data);
        switch (type) {
            case 2:
                spawnX = data[7];
                spawnY = data[8];
                break;
            case 3:
                falling = false;
                break;
        }

        return true;
    }

    /**
     * Only type 3 reacts: it is placed at the given world position with all motion zeroed, then
     * accelY is set to defaultSpeed and falling is set, so fall() runs each tick until targetRow
     * is reached. kind picks the animation, whose index later picks the effect on pickup.
     */
    protected boolean activate(int worldX, int worldY, int targetCol, int targetRow, int kind, int quadrant) {
        if (type == 3) {
            posX = worldX;
            posY = worldY;
            this.targetCol = targetCol;
            this.targetRow = targetRow;
            this.quadrant = quadrant;
            setAnimation(kind);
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
            accelY = defaultSpeed;
            phase = 0;
            falling = true;
        }

        return true;
    }

    public void update() {
        super.move();
    }

    public void postUpdate() {
        if (type == 3) {
            if (falling) {
                fall();
            } else {
                collectOrVanish();
            }
        } else if (type == 2) {
            applyCheckpoint();
        } else if (type == 4) {
            applyTarget();
        }

    }

    // falls until it reaches the target row, then stops centred in that row
    private void fall() {
        // posY is fixed point with 10 fractional bits, so >> 10 gives pixels; posY 40960 is pixel
        // 40, which is row 2 with 16-pixel cells.
        int row = (posY >> 10) / TileMap2.cellHeight;
        frame = 0;
        if (row == targetRow) {
            falling = false;
            accelY = 0;
            vy = 0;
            // Snaps to the row's centre in fixed point: row 3 with 16-pixel cells gives (48 + 8)
            // << 10 = 57344.
            posY = (targetRow * TileMap2.cellHeight + TileMap2.cellHeight / 2) << 10;
        }

    }

    private void collectOrVanish() {
        // Animation 4 is the vanish animation; once it ends, the quadrant's cooldown is cleared
        // and the sprite is released without any effect.
        if (animIndex == 4) {
            if (isAnimDone()) {
                manager.clearCooldown(quadrant);
                release();
            }
        } else if (overlaps(GameWorld.player)) {
            PlayerActor player = GameWorld.player;
            switch (animIndex) {
                case 0:
                    player.freezeChasers();
                    break;
                case 1:
                    player.powerUp();
                    break;
                case 2:
                    player.gainLife();
                    break;
                case 3:
                    player.addPoints();
                    break;
            }

            manager.clearCooldown(quadrant);
            // Animation 3 shows a popup of 50 with last argument 1, while the others show their
            // animation index with 0; each popup appears 8 pixels above the sprite.
            if (animIndex == 3) {
                manager.addPopup(50, posX >> 10, (posY >> 10) - 8, 1);
            } else {
                manager.addPopup(animIndex, posX >> 10, (posY >> 10) - 8, 0);
            }

            release();
        }

    }

    private void applyTarget() {
        if (overlaps(GameWorld.player)) {
            GameWorld.player.onTick();
        }

    }

    private void applyCheckpoint() {
        if (overlaps(GameWorld.player)) {
            GameWorld.player.setSpawn(spawnX, spawnY);
        }

    }

    protected boolean onCollision(Sprite another) {
        return false;
    }

    protected boolean isSolidTo(Sprite other) {
        // When a sprite with flag 4 and type 1 meets a landed type 3 that is not yet vanishing,
        // the vanish animation starts; the result is false in every case, so this sprite never
        // blocks.
        if (other.hasFlag(4) && type == 3 && animIndex < 4 && !falling) {
            if (other.type == 1) {
                setAnimation(4);
            }

            return false;
        } else {
            return false;
        }
    }
}
