/*
 * Runs one game level. createLevel reads the level's entry into object records and sprite pools,
 * and resetLevel spawns the initial objects and enters the level-start state. After that, update
 * and render are called each frame. update rebuilds activeObjects from the non-null objects slots,
 * runs every active sprite's update and then its postUpdate, fires the respawn and pickup timers,
 * and moves state on after five-second pauses. render sorts that same list for depth and draws the
 * board, sprites, popups, HUD and overlay. Pools, slots, score and state are static and are shared
 * by whichever world createLevel made last.
 */
package app.game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class GameWorld {

    private int screenWidth;
    private int screenHeight;
    private int recordCount;
    private int initialSpawnCount;
    private static byte[][] objectData;
    private static byte[] initialSpawns;
    private int poolCount = 0;

    /**
     * One row per pool read by createLevel: [0] is the sprite type and [1] the pool size, which is
     * the sum of the two bytes after the type. Only the first poolCount rows are meaningful.
     */
    private static int[][] slotInfo = new int[20][2];


    /**
     * Reusable sprites per type, null for types not loaded; spawnObject takes the first inactive
     * one, so a type never has more sprites alive than its pool length.
     */
    private static Sprite[][] spritePool = new Sprite[20][];


    /**
     * Number of objectData records; objects slots below it belong to those records, and spawns
     * without a record go at typeCount or above.
     */
    public static int typeCount;


    /**
     * Draw order per Sprite.type: sortByPriority puts lower values first, so they are painted
     * first and end up behind. For example, a type-11 sprite (0) is drawn before a type-1 sprite
     * (5), which is drawn before type 0 (20).
     */
    private static final int[] priorities = {20, 5, 5, 5, 5, 5, 5, 5, 5, 18, 25, 0, 0, 0, 0, 0, 0};


    /**
     * Each nonzero entry is an objectData slot waiting to be respawned, and 0 marks a free entry.
     */
    private static int[] respawnQueue = {0, 0, 0, 0};
    /**
     * Count of nonzero respawnQueue entries; respawnNext returns at once when it is 0.
     */
    private static int respawnCount = 0;
    private static long lastTimerTick;

    /**
     * In seconds. tickTimers compares whole elapsed seconds with a strict greater-than, so a
     * respawn needs 6000 ms: 5999 ms gives 5 and keeps waiting.
     */
    private static final int TIMER_INTERVAL = 5;

    /**
     * One entry per map quadrant: 0 lets a pickup spawn there, and 1 blocks it until
     * clearCooldown.
     */
    private static int[] cooldowns = {0, 0, 0, 0};
    private static long lastSpawnTime;
    /**
     * Seconds between pickup attempts, judged the same way, so an attempt comes after 11 whole
     * seconds.
     */
    private static final int SPAWN_INTERVAL = 10;


    /**
     * Cells counted by the board when the level starts; once progress reaches it, onTargetProgress
     * ends the level.
     */
    public static int goal;
    public static int progress;
    /**
     * Carried between levels through settings key 1; on the last level each point adds 1000 to
     * score.
     */
    public static int bonus = 4;

    public static int score = 0;


    public static final int STATE_LEVEL_START   = 0;
    public static final int STATE_PLAYING    = 1;
    public static final int STATE_LEVEL_COMPLETE = 2;
    public static final int STATE_GAME_OVER   = 3;
    public static final int STATE_ALL_COMPLETE = 5;
    /**
     * One of the STATE_ constants. update leaves STATE_PLAYING alone, and onTargetProgress moves
     * it to a completion state.
     */
    public static int state;
    /**
     * System.currentTimeMillis() when state last changed; update waits more than 5 whole seconds
     * after it before leaving each timed state.
     */
    public static long stateTime;



    /**
     * Five popup entries of [ticks left, value, world x, world y, kind]; a negative tick count
     * marks a free entry, so these zeros count as in use until clearPopups sets -1.
     */
    private int[][] popups = {
        {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}
    };


    public void clearPopups() {
        for (int i = 0; i < popups.length; i++) popups[i][0] = -1;
    }


    /**
     * Takes the first free entry with 5 ticks left, and drops the popup when all five are in use.
     * Kind 0 shows PowerUp.labels[dataA]; any other kind shows dataA as a number.
     */
    public void addPopup(int dataA, int posX, int posY, int type) {
        int slot;
        for (slot = 0; slot < popups.length && popups[slot][0] >= 0; slot++) ;
        if (slot < popups.length) {
            popups[slot][0] = 5;
            popups[slot][1] = dataA;
            popups[slot][2] = posX;
            popups[slot][3] = posY;
            popups[slot][4] = type;
        }
    }


    /**
     * Popups age only here: each draw shows an entry, lowers its tick count and lifts it 3 pixels.
     * One added with 5 ticks is drawn at 5, 4, 3, 2, 1 and 0, which is six frames and 18 pixels of
     * rise, and then reads -1 and is free.
     */
    public void drawPopups(Graphics g, int scrollX, int scrollY) {
        // Resets the clip that SpriteSheet.drawFrame leaves narrowed to its last frame, so the
        // text is not cut off.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        for (int i = 0; i < popups.length; i++) {
            if (popups[i][0] < 0) continue;
            int dataA = popups[i][1];
            int sx = popups[i][2] - scrollX;
            int sy = popups[i][3] - scrollY;
            if (popups[i][4] == 0)
                GameUtil.drawOutlinedString(g, PowerUp.labels[dataA], sx, sy, Graphics.HCENTER | Graphics.BOTTOM, 0x0837ff, 0x90fffb);
            else
                GameUtil.drawOutlinedString(g, String.valueOf(dataA), sx, sy, Graphics.HCENTER | Graphics.BOTTOM, 0x0837ff, 0x90fffb);
            popups[i][0]--;
            popups[i][3] -= 3;
        }
    }


    /**
     * Indexed by slot: records occupy 0..typeCount-1 and free spawns use the 20 slots above; null
     * is an empty slot.
     */
    public static Sprite[]  objects;
    /**
     * Compact per-frame copy of the non-null objects, rebuilt by update and reordered by render;
     * only the first activeCount entries are valid.
     */
    public static Sprite[]  activeObjects = new Sprite[20];
    public static int       activeCount;
    public static PlayerActor player;


    static SpriteSheet tileSheet;
    static SpriteSheet panelSheet;

    GameScreen   game;
    TileMap2     board;

    /**
     * Index passed to the last successful createLevel, -1 before any.
     */
    public static int currentLevel = -1;

    private static GameWorld instance;

    private GameWorld() {}

    /**
     * Returns the world from the last createLevel call, or null before the first.
     */
    public static GameWorld getInstance() { return instance; }



    /**
     * With an empty respawn queue lastTimerTick is not reset, so respawnNext runs every frame once
     * the interval has passed, and an entry queued later spawns on the next frame.
     */
    private final void tickTimers() {
        if ((System.currentTimeMillis() - lastTimerTick) / 1000L > TIMER_INTERVAL)
            respawnNext();
        if ((System.currentTimeMillis() - lastSpawnTime) / 1000L > SPAWN_INTERVAL)
            spawnPickup();
    }

    public final void update() {
        // Cleared and refilled each frame so that sprites released since the last frame drop out.
        activeCount = 0;
        tickTimers();
        for (int i = 0; i < objects.length; i++)
            if (objects[i] != null) activeObjects[activeCount++] = objects[i];

        // Every active sprite updates before any sprite runs postUpdate, so postUpdate sees all of
        // this frame's moves.
        for (int i = 0; i < activeCount; i++)
            if (activeObjects[i].active) activeObjects[i].update();
        for (int i = 0; i < activeCount; i++)
            if (activeObjects[i].active) activeObjects[i].postUpdate();

        // Moves the view after the sprites have moved, so render draws them at the new scroll.
        game.updateView();

        switch (state) {
            case STATE_LEVEL_START:
                if ((System.currentTimeMillis() - stateTime) / 1000L > 5L) {
                    clearPopups();
                    state = STATE_PLAYING;
                    game.clearKeys();
                    GameUtil.playSound(1, -1);
                }
                break;

            case STATE_LEVEL_COMPLETE:
                if ((System.currentTimeMillis() - stateTime) / 1000L > 5L)
                    game.nextLevel();
                break;

            case STATE_GAME_OVER:
                if ((System.currentTimeMillis() - stateTime) / 1000L > 5L)
                    game.restartGame();
                break;

            case STATE_ALL_COMPLETE:
                if ((System.currentTimeMillis() - stateTime) / 1000L > 5L)
                    game.resetToMenu();
                break;
        }
    }


    public final void render(Graphics g) {
        // Only the play screen shows the level.
        if (game.screenState != GameScreen.SCREEN_PLAYING) return;
        // Blacks out a 500x500 area larger than the screen first; the board and sprites then draw
        // over it.
        GameUtil.fillRectClipped(g, 0, 0, 500, 500, 0x000000);
        board.draw(g);
        drawObjects(g);
        // Blacks out everything below screenHeight, hiding sprite pixels drawn past the play area.
        GameUtil.fillRectClipped(g, 0, GameScreen.screenHeight, 500, 500 - GameScreen.screenHeight, 0x000000);
        // Top and bottom 14-pixel bars; createLevel makes the board screenHeight minus 28 tall to
        // leave room for both.
        GameUtil.drawFrame(g, 0, 0, GameScreen.screenWidth, 14);
        GameUtil.drawFrame(g, 0, GameScreen.screenHeight - 14, GameScreen.screenWidth, 14);
        drawHud(g);
        drawLevelOverlay(g);
    }

    private final void drawObjects(Graphics g) {
        // Must run before drawing so that depth order holds; reordering in place does no harm
        // because update rebuilds the list next frame.
        sortByPriority(activeObjects, activeCount);
        // View coordinates carry 10 fraction bits, so >> 10 turns them into pixels, e.g. 51200
        // becomes 50. Subtracting 14 from scrollY moves sprites down below the top bar.
        int scrollX  = game.getViewX() >> 10;
        int scrollY = (game.getViewY() >> 10) - 14;
        for (int i = 0; i < activeCount; i++)
            activeObjects[i].draw(g, scrollX, scrollY);
        drawPopups(g, scrollX, scrollY);
    }

    /**
     * Top bar: frame 34 and score are drawn from the left edge. From the right edge come the
     * constant 10, frame 14, bonus and frame 0, each placed at the x returned by the previous
     * right-anchored drawNumber, minus the next frame's width and a gap.
     */
    private final void drawHud(Graphics g) {
        int padding = 2;

        int px = padding, py = padding;
        panelSheet.drawFrame(g, px, py, 34, 0);
        px += panelSheet.getRegionWidth(34) + padding;
        GameUtil.drawNumber(g, panelSheet, 4, px, py + padding, score, false, Graphics.TOP | Graphics.LEFT);
        px = GameScreen.screenWidth - padding;
        px = GameUtil.drawNumber(g, panelSheet, 4, px, py + padding, 10, true, Graphics.TOP | Graphics.RIGHT) - (panelSheet.getRegionWidth(14) + padding);
        panelSheet.drawFrame(g, px, py + padding, 14, 0);
        px -= 2;
        px = GameUtil.drawNumber(g, panelSheet, 4, px, py + padding, bonus, true, Graphics.TOP | Graphics.RIGHT) - (panelSheet.getRegionWidth(0) + 4);
        panelSheet.drawFrame(g, px, py, 0, 0);

        // Platforms "se" and "sum" put progress, frame 14 and goal at the bottom left and frame 3
        // at the bottom right; every other platform mirrors both.
        if (GameScreen.platform.equals("se") || GameScreen.platform.equals("sum")) {
            px = padding;
            py = GameScreen.screenHeight - padding - panelSheet.getRegionHeight(4);
            px = GameUtil.drawNumber(g, panelSheet, 4, px, py, progress, false, Graphics.TOP | Graphics.LEFT);
            px += padding;
            panelSheet.drawFrame(g, px, py, 14, 0);
            px += panelSheet.getRegionWidth(14) + padding;
            GameUtil.drawNumber(g, panelSheet, 4, px, py, goal, false, Graphics.TOP | Graphics.LEFT);
        } else {
            px = GameScreen.screenWidth - padding;
            py = GameScreen.screenHeight - padding - panelSheet.getRegionHeight(4);
            px = GameUtil.drawNumber(g, panelSheet, 4, px, py, goal, false, Graphics.TOP | Graphics.RIGHT) - (panelSheet.getRegionWidth(14) + padding);
            panelSheet.drawFrame(g, px, py, 14, 0);
            px -= padding;
            GameUtil.drawNumber(g, panelSheet, 4, px, py, progress, false, Graphics.TOP | Graphics.RIGHT);
        }

        if (GameScreen.platform.equals("se") || GameScreen.platform.equals("sum")) {
            px = GameScreen.screenWidth - padding - panelSheet.getRegionWidth(3);
            py = GameScreen.screenHeight - padding - panelSheet.getRegionHeight(3);
            panelSheet.drawFrame(g, px, py, 3, 0);
        } else {
            px = padding;
            py = GameScreen.screenHeight - padding - panelSheet.getRegionHeight(3);
            panelSheet.drawFrame(g, px, py, 3, 0);
        }
    }

    private final void drawLevelOverlay(Graphics g) {
        // Overlay box of two-thirds width and three-quarters height, centered; a 240x320 screen
        // gives a 160x240 box at (40, 40).
        int overlayW = GameScreen.screenWidth * 2 / 3;
        int overlayH = GameScreen.screenHeight * 6 / 8;
        int overlayX = (GameScreen.screenWidth - overlayW) / 2;
        int overlayY = (GameScreen.screenHeight - overlayH) / 2;

        switch (state) {
            case STATE_LEVEL_START:
                GameUtil.drawCorners(g, panelSheet, overlayX, overlayY, overlayW, overlayH);
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                // The baseline sits at the box center plus half a font height, so the single line
                // is vertically centered.
                GameUtil.drawOutlinedString(g, "第 " + (game.currentLevel + 1) + " 关", GameScreen.screenWidth / 2, overlayY + overlayH / 2 + GameScreen.fontHeight / 2, Graphics.HCENTER | Graphics.BOTTOM, 0x0837ff, 0x90fffb);
                break;

            case STATE_LEVEL_COMPLETE:
                GameUtil.drawCorners(g, panelSheet, overlayX, overlayY, overlayW, overlayH);
                GameUtil.drawOutlinedString(g, "本关完成", overlayX + overlayW / 2, overlayY + overlayH / 2 + GameScreen.fontHeight / 2, Graphics.HCENTER | Graphics.BOTTOM, 0x0837ff, 0x90fffb);
                break;

            case STATE_GAME_OVER:
                GameUtil.drawCorners(g, panelSheet, overlayX, overlayY, overlayW, overlayH);
                // Two lines: the first ends at the center line and the second starts 2 pixels
                // below it.
                GameUtil.drawOutlinedString(g, "游戏失败", overlayX + overlayW / 2, overlayY + overlayH / 2, Graphics.HCENTER | Graphics.BOTTOM, 0x0837ff, 0x90fffb);
                GameUtil.drawOutlinedString(g, "得分 " + String.valueOf(score), overlayX + overlayW / 2, overlayY + overlayH / 2 + 2, Graphics.HCENTER | Graphics.TOP, 0x0837ff, 0x90fffb);
                break;

            case STATE_ALL_COMPLETE:
                GameUtil.drawCorners(g, panelSheet, overlayX, overlayY, overlayW, overlayH);
                GameUtil.drawOutlinedString(g, "恭喜您通关", overlayX + overlayW / 2, overlayY + overlayH / 2, Graphics.HCENTER | Graphics.BOTTOM, 0x0837ff, 0x90fffb);
                GameUtil.drawOutlinedString(g, "得分 " + String.valueOf(score), overlayX + overlayW / 2, overlayY + overlayH / 2 + 2, Graphics.HCENTER | Graphics.TOP, 0x0837ff, 0x90fffb);
                break;
        }
    }



    public final void resetLevel() {
        // Deactivates every pooled sprite so that spawnObject can reuse any of them; types without
        // a pool are null and skipped.
        for (int t = 0; t < spritePool.length; t++)
            for (int s = 0; spritePool[t] != null && s < spritePool[t].length; s++)
                spritePool[t][s].active = false;

        for (int i = 0; i < objects.length; i++) objects[i] = null;
        for (int i = 0; i < activeObjects.length; i++) activeObjects[i] = null;

        // Each byte is an objectData slot; spawnObject reads the type from that record and fills
        // exactly that slot.
        for (int i = 0; i < initialSpawns.length; i++)
            spawnObject(-1, initialSpawns[i]);

        // Requires a spawn for slot 0 whose sprite is a PlayerActor; otherwise the cast throws or
        // player is null.
        player = (PlayerActor) objects[0];

        game.centerView();
        // Pixel position of the freshly centered view, given to the board so its cached tiles
        // start there.
        int sx = game.getViewX() >> 10;
        int sy = game.getViewY() >> 10;

        board.resetCache();
        board.setRenderer(tileSheet);
        board.setOffset(sx, sy);

        // Runs last because it counts the board's cells and restarts the timers.
        startLevel();
    }


    /**
     * Key 1 is bonus and key 2 is score, the same keys onTargetProgress saves; a missing value
     * reads as 0 and replaces bonus's default of 4.
     */
    public static final void loadSettings() {
        bonus  = GameUtil.getValue(1, 0);
        score = GameUtil.getValue(2, 0);
    }


    private final void startLevel() {
        goal = board.countCells();
        progress = 0;
        state = STATE_LEVEL_START;
        stateTime = System.currentTimeMillis();
        // Restarting both timers here makes the first respawn and the first pickup wait their full
        // intervals after the level starts.
        resetTimers();
        resetCooldowns();
        game.clearKeyAction();
    }


    /**
     * Each call adds 2 to score, and the level ends when progress reaches goal. Keys 1 and 2 are
     * saved before the final 1000-per-bonus award, while key 6 gets the score after it. For
     * example, score 300 with bonus 4 on the last level saves 300 to key 2 and 4300 to key 6.
     */
    public final void onTargetProgress() {
        progress++;
        score += 2;
        if (progress >= goal) {
            stateTime = System.currentTimeMillis();
            GameUtil.setValue(2, score);
            GameUtil.setValue(1, bonus);
            // While currentLevel + 1 is below 20 the next level follows; finishing level 19 wins
            // the game.
            if (game.currentLevel + 1 < 20) {
                state = STATE_LEVEL_COMPLETE;
            } else {
                score += bonus * 1000;
                state = STATE_ALL_COMPLETE;
                GameUtil.stopSound();
                GameUtil.playSound(3, 1);
            }
            GameUtil.setValue(6, score);
            GameUtil.saveRecords(2);
        }
    }


    public final void setViewport(int sx, int sy) {
        board.setOffset(sx, sy);
    }



    private final void resetTimers() {
        lastTimerTick = System.currentTimeMillis();
        for (int i = 0; i < respawnQueue.length; i++) respawnQueue[i] = 0;
        respawnCount = 0;
    }

    /**
     * Stores slot in the first zero entry and drops the request when all four entries are busy.
     * The loop stops at a zero entry or after the last entry, so [7, 0, 0, 0] gives entry 1.
     */
    public final void queueRespawn(int slot) {
        int entry = 0;
        while (respawnQueue[entry] > 0 && ++entry < respawnQueue.length);
        if (entry < respawnQueue.length) {
            respawnQueue[entry] = slot;
            respawnCount++;
        }
    }

    /**
     * Spawns only the first queued slot per call, so several queued slots come back one per
     * interval; the timer is reset only when the queue was not empty.
     */
    private final boolean respawnNext() {
        if (respawnCount <= 0) return false;
        int t = 0;
        do {
            if (respawnQueue[t] > 0) {
                spawnObject(-1, respawnQueue[t]);
                respawnQueue[t] = 0;
                respawnCount--;
                break;
            }
            t++;
        } while (t < respawnQueue.length);
        lastTimerTick = System.currentTimeMillis();
        return true;
    }



    private void resetCooldowns() {
        lastSpawnTime = System.currentTimeMillis();
        int i = 0;
        do { cooldowns[i] = 0; i++; } while (i < cooldowns.length);
    }

    /**
     * Frees the quadrant for new pickups; index is the quadrant value that spawnPickup passes to
     * PowerUp.activate.
     */
    public void clearCooldown(int index) {
        cooldowns[index] = 0;
    }

    /**
     * Picks a random quadrant with no cooldown, finds a cell in it, marks the quadrant and spawns
     * a type-3 pickup whose kind depends on the level. The spawn timer restarts even when no
     * quadrant was free, so the next attempt waits a full interval.
     */
    private final boolean spawnPickup() {
        int[] freeCells = new int[4];
        int freeCount = 0;
        int totalSpawned = 0;

        int i = 0;
        do {
            if (cooldowns[i] <= 0)
                freeCells[freeCount++] = i;
            i++;
        } while (i < cooldowns.length);

        if (freeCount > 0) {
            // freeCells doubles as the output buffer of findFreeCell, so the quadrant is read from
            // it before that call overwrites it.
            int quadrant = freeCells[GameUtil.randomInt(freeCount)];
            // freeCells[0] and freeCells[1] now hold the chosen column and row
            if (findFreeCell(quadrant, freeCells)) {
                cooldowns[quadrant] = 1;

                int pickupKind;
                // Level 0 always gives kind 1 and level 1 kind 0; level 12 picks 0 or 1 at random,
                // and other levels use randomInt(4).
                switch (game.currentLevel) {
                    case 0:
                        pickupKind = 1;
                        break;
                    case 1:
                        pickupKind = 0;
                        break;
                    case 12:
                        pickupKind = GameUtil.randomInt(2) > 0 ? 1 : 0;
                        break;
                    default:
                        pickupKind = GameUtil.randomInt(4);
                        break;
                }

                PowerUp pickup = (PowerUp) spawnObject(3, -1);
                if (pickup != null)
                    pickup.activate(freeCells[0] * TileMap2.cellWidth + TileMap2.cellWidth / 2 << 10, -51200,
                            freeCells[0], freeCells[1], pickupKind, quadrant);
            }
        }

        lastSpawnTime = System.currentTimeMillis();
        return true;
    }

    /**
     * quadrant % 2 picks the left or right half and quadrant / 2 the top or bottom half. It then
     * draws random cells starting 2 cells inside that half until one holds value 2 or 3; with 20
     * columns, quadrant 3 uses col = 12 + randomInt(8). The quadrant must contain such a cell for
     * the loop to end, and the method returns true whenever it ends.
     */
    private boolean findFreeCell(int quadrant, int[] result) {
        int halfCols = board.mapCols / 2;
        int halfRows = board.mapRows / 2;
        int baseX    = quadrant % 2 * halfCols + 2;
        int baseY    = quadrant / 2 * halfRows + 2;
        int availCols = halfCols - 2;
        int availRows = halfRows - 2;

        int col, row, cell;
        do {
            col = baseX + GameUtil.randomInt(availCols);
            row = baseY + GameUtil.randomInt(availRows);
            cell = board.getCell(col * TileMap2.cellWidth, row * TileMap2.cellHeight);
        } while (cell != 2 && cell != 3);

        result[0] = col;
        result[1] = row;
        return true;
    }



    /**
     * Takes the first inactive pooled sprite of the type, reading the type from
     * objectData[slot][0] when type is negative. With slot >= 0 it fills that slot and loads the
     * record's header; with slot -1 it uses the first empty slot from typeCount up. Returns null
     * when the pool is used up or no slot is empty.
     */
    public static Sprite spawnObject(int type, int slot) {
        Sprite sprite = null;
        if (type < 0) type = objectData[slot][0];
        int s = 0;
        for (; s < spritePool[type].length; s++) {
            sprite = spritePool[type][s];
            if (!sprite.active) break;
        }
        // After the loop, sprite still holds the last pooled entry even when all are active, so
        // this index check, not sprite, tells whether one was found.
        if (s < spritePool[type].length) {
            if (slot >= 0) {
                objects[slot] = sprite.activate(slot);
                sprite.readHeader(objectData[slot]);
                return sprite;
            }
            for (int i = typeCount; i < objects.length; i++) {
                if (objects[i] == null) {
                    objects[i] = sprite.activate(i);
                    return sprite;
                }
            }
        }
        return null;
    }


    /**
     * Returns null for a type without a pool or an index past the pool's end.
     */
    public static Sprite getObject(int type, int index) {
        if (spritePool[type] == null || index >= spritePool[type].length) return null;
        return spritePool[type][index];
    }

    /**
     * Deactivating hands the sprite back to its pool, and emptying the slot drops it from next
     * frame's list.
     */
    public final void removeObject(int slot) {
        if (objects[slot] == null) return;
        objects[slot].active = false;
        objects[slot] = null;
    }

    /**
     * Does the same as removeObject.
     */
    public final void releaseObject(int slot) {
        if (objects[slot] == null) return;
        objects[slot].active = false;
        objects[slot] = null;
    }



    /**
     * Selection sort over the first count entries; it is not stable, and hasHigherPriority decides
     * which entry goes first.
     */
    private final void sortByPriority(Sprite[] arr, int count) {
        for (int i = 0; i < count - 1; i++) {
            int best = i;
            for (int j = i + 1; j < count; j++)
                if (hasHigherPriority(arr[j], arr[best])) best = j;
            if (i != best) {
                Sprite tmp = arr[i]; arr[i] = arr[best]; arr[best] = tmp;
            }
        }
    }

    /**
     * True when a should be drawn before b: a has a lower priority value, or the values are equal
     * and a has a smaller posY, so sprites higher up are painted behind lower ones. A null on
     * either side is never moved ahead.
     */
    private boolean hasHigherPriority(Sprite a, Sprite b) {
        if (a == null || b == null) return false;
        if (priorities[a.type] < priorities[b.type]) return true;
        if (priorities[a.type] > priorities[b.type]) return false;
        return a.posY < b.posY;
    }

    public final byte[] getObjectData(int slot) { return objectData[slot]; }
    public final Sprite getObjectAt(int slot) { return objects[slot]; }

    /**
     * Drops the board, slots, objectData and initialSpawns, plus the pools of types 1 and up
     * unless LevelData.isLoaded reports them; the type 0 pool always survives. Needs a world from
     * createLevel.
     */
    public static void unload() {
        instance.board.release();
        instance.board = null;
        for (int i = 0; i < objects.length; i++) objects[i] = null;
        objects = null;
        for (int i = 0; i < activeObjects.length; i++) activeObjects[i] = null;
        for (int t = 1; t < spritePool.length; t++) {
            if (spritePool[t] == null || LevelData.isLoaded(t)) continue;
            for (int s = 0; s < spritePool[t].length; s++) spritePool[t][s] = null;
            spritePool[t] = null;
        }
        for (int i = 0; i < objectData.length; i++) objectData[i] = null;
        objectData = null;
        initialSpawns = null;
        System.gc();
    }

    /**
     * Does nothing when the type already has a pool, so pools from loadAssets or earlier levels
     * keep their size and count is then ignored.
     */
    private static void loadType(int type, int count) {
        if (spritePool[type] != null) return;
        spritePool[type] = new Sprite[count];
        for (int s = 0; s < count; s++)
            spritePool[type][s] = Sprite.create(type, LevelData.get(type));
    }

    /**
     * Pools types 0 (1 sprite), 1 (6), 3 (4) and 5 (2), loading each type's data first because
     * Sprite.create takes it from LevelData.get. Both sheets get cache mark 1, so releaseUnused
     * never frees them.
     */
    public static void loadAssets() {
        loadType(0, 1);
        LevelData.load(1, 1);
        loadType(1, 6);
        LevelData.load(3, 1);
        loadType(3, 4);
        LevelData.load(5, 1);
        loadType(5, 2);
        tileSheet  = SpriteSheet.loadSheet(3, 1);
        panelSheet = SpriteSheet.loadSheet(4, 1);
    }

    /**
     * Reads the level's entry from s.bin field by field, in stream order, and returns null on any
     * read error. By then the new world is already stored in instance and game.world.
     */
    public static GameWorld createLevel(GameScreen game, int levelIdx) {
        try {
            instance = new GameWorld();
            instance.board = new TileMap2(GameScreen.screenWidth, GameScreen.screenHeight - 28);
            instance.game  = game;
            game.world     = instance;
            int cellW = 0, cellH = 0;
            InputStream in = GameUtil.openResourceAt("/res/common/s.bin", levelIdx);
            cellW = GameUtil.readShort(in);
            cellH = GameUtil.readShort(in);
            instance.screenWidth  = GameScreen.screenWidth;
            instance.screenHeight = GameScreen.screenHeight;
            // Skips one raw byte and discards a signed one before the map index.
            in.read();
            GameUtil.readByte(in);
            byte mapIdx = GameUtil.readByte(in);
            instance.board.load(mapIdx);
            instance.poolCount = in.read();
            for (int i = 0; i < instance.poolCount; i++) {
                slotInfo[i][0] = GameUtil.readByte(in);
                byte b0 = GameUtil.readByte(in);
                // Each pool row takes three bytes: the type, then two bytes whose sum is the pool
                // size.
                slotInfo[i][1] = GameUtil.readByte(in) + b0;
            }
            byte count = GameUtil.readByte(in);
            for (int i = 0; i < count; i++) {
                int len = GameUtil.readByte(in);
                // Each skipped record is its length byte's value plus 18 bytes.
                len += 18;
                in.skip(len);
            }
            typeCount = in.read();
            // Twenty extra slots past the records hold the free spawns of spawnObject(type, -1).
            objects     = new Sprite[typeCount + 20];
            activeObjects = new Sprite[objects.length];
            objectData    = new byte[typeCount][];
            for (int i = 0; i < typeCount; i++) {
                int len = GameUtil.readByte(in);
                // Record length is the byte plus 7; byte 0 of a record is the sprite type that
                // spawnObject reads.
                len += 7;
                objectData[i] = new byte[len];
                in.read(objectData[i]);
            }
            // One record per map cell of cellW x cellH pixels, taken from the map's pixel size
            // before setCellSize8 runs: a 320x480 map of 16x16 cells gives 20 * 30 = 600. Two
            // blocks of that many length-prefixed records are skipped.
            instance.recordCount = instance.board.getMapPixelHeight() / cellH * (instance.board.getMapPixelWidth() / cellW);
            instance.board.setCellSize8();
            for (int i = 0; i < instance.recordCount; i++) {
                byte len = GameUtil.readByte(in);
                if (len > 0) in.skip(len);
            }
            instance.initialSpawnCount = GameUtil.readByte(in);
            initialSpawns = new byte[instance.initialSpawnCount];
            in.read(initialSpawns);
            for (int i = 0; i < instance.recordCount; i++) {
                int len = in.read();
                if (len > 0) in.skip(len);
            }
            in.close();
            // Pools are built after the stream is closed; types that already have a pool keep it.
            for (int i = 0; i < instance.poolCount; i++) {
                LevelData.load(slotInfo[i][0], 2);
                loadType(slotInfo[i][0], slotInfo[i][1]);
            }
            currentLevel = levelIdx;
            return instance;
        } catch (Exception e) {
            return null;
        }
    }
}
