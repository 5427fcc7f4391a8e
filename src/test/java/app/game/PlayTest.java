/*
 * Plays level 0 inside the running MIDlet and checks movement, pickups, chasers, the door, level
 * ends and saved progress by reading and writing GameWorld, GameScreen and sprite fields through
 * the Emu helpers. The class setup reaches the menu once; most tests then call newGame, which
 * clears the saved level, starts play from menu item 1 and pushes lastSpawnTime an hour ahead so
 * no pickup falls unless landedPickup asks for one. skipBanner backdates stateTime so the level
 * banner ends and world state 1 begins. Positions are fixed point with 10 fraction bits over
 * 16-pixel cells, so a cell centre is written as (cell * 16 + 8) << 10.
 */
package app.game;

import static app.game.Emu.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Level 0 played in the running MIDlet: the slime starts on cell (1, 9) beside an opening in the
 * left wall, the switch is cell (1, 7), the door (object slot 4) closes cell (3, 9), and the two
 * chasers (slots 1 and 2) start in the right-hand corners.
 */
public class PlayTest {
    /**
     * All tests share the MIDlet brought to the menu here, so those that turn the sound on or
     * remove a tune set them back before returning.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        startToMenu();
    }

    /** New game from the menu with no saved level; the pickup clock is held back. */
    static Object newGame() throws Exception {
        freeze();
        // Stored slot 0 is the saved level; with 0 there, fire on item 1 starts level 0 at once
        // instead of the confirmation screen shown over a saved level.
        call("GameUtil", "setValue", 0, 0);
        call(screen, "enterMenu", 1, 1);
        key(FIRE);
        awaitScreen(GameScreen.SCREEN_PLAYING, 20000);
        set("GameWorld", "lastSpawnTime", System.currentTimeMillis() + 3600000L);
        return get("GameWorld", "player");
    }

    /** Ends the 6 s level banner at once. */
    static void skipBanner() throws Exception {
        set("GameWorld", "stateTime", System.currentTimeMillis() - 6000L);
        // Backdating stateTime by the banner's 6 s lets the next world update end the banner and
        // enter state 1.
        await("play", 3000, () -> num("GameWorld", "state") == 1);
    }

    static Object object(int slot) throws Exception {
        return ((Object[]) get("GameWorld", "objects"))[slot];
    }

    /**
     * Drops the 10 fraction bits, then divides by the 16-pixel cell size: posX (1 * 16 + 8) << 10
     * = 24576 gives 24576 >> 10 = 24 and 24 / 16 = 1.
     */
    static int cell(Object sprite, String axis) throws Exception {
        return (num(sprite, axis) >> 10) / 16;
    }

    static Object board() throws Exception {
        return get(get(screen, "world"), "board");
    }

    static int cellAt(int col, int row) throws Exception {
        // Asks for the pixel at the cell's centre, so cell (3, 9) reads getCell(56, 152).
        return (Integer) call(board(), "getCell", col * 16 + 8, row * 16 + 8);
    }

    /**
     * Scans the five ranking entries kept under stored slot 6.
     */
    static boolean ranked(int score) throws Exception {
        for (int i = 0; i < 5; i++) {
            if ((Integer) call("GameUtil", "getValue", 6, i) == score) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the fixed-point centre of target onto sprite, so the two overlap at once; tests use
     * this to force a catch, a pickup or a knock without steering.
     */
    static void moveOnto(Object sprite, Object target) throws Exception {
        set(sprite, "posX", num(target, "posX"));
        set(sprite, "posY", num(target, "posY"));
    }

    static void awaitStill(final Object sprite) throws Exception {
        await("the sprite to stop", 5000, () -> num(sprite, "vx") == 0 && num(sprite, "vy") == 0);
    }

    @Test
    public void arrowsWalkFromCellToCellEatingApplesAndTheCameraFollows() throws Exception {
        // A sound setting of 4 turns sound on, so after the banner currentSound must be 1, the
        // level tune; the setting goes back to 0 at the end.
        call("GameUtil", "setByteSetting", 0, (byte) 4);
        Object player = newGame();
        assertEquals(0, num("GameWorld", "state"));
        skipBanner();
        assertEquals(1, num("GameUtil", "currentSound"));
        int score = num("GameWorld", "score");
        int viewY = num(screen, "viewY");
        // One down key carries the slime from row 9 all the way to row 17, where its vertical
        // speed drops to 0.
        key(DOWN);
        await("the walk down column 1", 5000, () -> cell(player, "posY") == 17 && num(player, "vy") == 0);
        // + binds tighter than <<, so this is (17 * 16 + 8) << 10, the centre of row 17.
        assertEquals(17 * 16 + 8 << 10, num(player, "posY"));
        assertEquals(1 * 16 + 8 << 10, num(player, "posX"));
        // Eight apples were eaten on the way, each worth 2 points, so the score rises by 16, and
        // an eaten cell such as (1, 12) now reads 3.
        assertEquals(8, num("GameWorld", "progress"));
        assertEquals(score + 16, num("GameWorld", "score"));
        assertEquals(3, cellAt(1, 12));
        assertTrue(num(screen, "viewY") > viewY);
        call("GameUtil", "setByteSetting", 0, (byte) 0);
    }

    @Test
    public void moreThanTwentyObjectsInALevelStillUpdate() throws Exception {
        Object player = newGame();
        skipBanner();
        Object[] objects = (Object[]) get("GameWorld", "objects");
        // every free slot holds an idle pickup, so all of them are live objects
        Object idle = call("GameWorld", "getObject", 3, 0);
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null) {
                objects[i] = idle;
            }
        }
        // Every slot now holds the same idle pickup and the array is longer than 20, so the slime
        // still walking shows that an array filled past 20 entries keeps the world updating.
        assertTrue(objects.length > 20);
        key(DOWN);
        await("the walk", 3000, () -> cell(player, "posY") > 9);
    }

    @Test
    public void anAnimationPastTheLastGroupKeepsTheHitBox() throws Exception {
        Object player = newGame();
        freeze();
        // groups is one past the last animation index, so setAnimation(groups) must store the
        // index but leave hitRight as it was; animation 0 is set back afterwards.
        int groups = (Short) call(get(player, "sheet"), "getGroupCount");
        int right = num(player, "hitRight");
        call(player, "setAnimation", groups);
        assertEquals(groups, num(player, "animIndex"));
        assertEquals(right, num(player, "hitRight"));
        call(player, "setAnimation", 0);
    }

    @Test
    public void aTuneThatFailedToLoadIsSkippedAndPlayGoesOn() throws Exception {
        // The tune is stopped first so currentSound is -1 before the level tune's slot 1 is
        // emptied; the finally block puts the tune and the sound setting back even if the walk
        // fails.
        call("GameUtil", "stopSound");
        await("no tune", 2000, () -> num("GameUtil", "currentSound") == -1);
        call("GameUtil", "setByteSetting", 0, (byte) 4);
        Object[] tunes = (Object[]) get("GameUtil", "players");
        Object levelTune = tunes[1];
        tunes[1] = null;
        try {
            Object player = newGame();
            skipBanner();
            key(DOWN);
            await("the walk", 3000, () -> cell(player, "posY") > 9);
            // With the level tune missing the walk still happens and currentSound stays -1.
            assertEquals(-1, num("GameUtil", "currentSound"));
        } finally {
            tunes[1] = levelTune;
            call("GameUtil", "setByteSetting", 0, (byte) 0);
        }
    }

    @Test
    public void chasersWaitForTheFirstTurnThenACatchCostsALife() throws Exception {
        Object player = newGame();
        skipBanner();
        Object chaser = object(1);
        int x = num(chaser, "posX");
        // For 600 ms after the banner the chaser keeps its x, and its moveMode equals its
        // imageIndex; it only moves once the slime makes its first move.
        Thread.sleep(600);
        assertEquals(x, num(chaser, "posX"));
        assertEquals(num(chaser, "imageIndex"), num(chaser, "moveMode"));
        key(RIGHT);
        await("the chaser to move", 3000, () -> num(chaser, "posX") != x || num(chaser, "vy") != 0);
        awaitStill(player);
        // bonus is the life count; moving the chaser onto the still slime must take exactly one.
        int lives = num("GameWorld", "bonus");
        moveOnto(chaser, player);
        await("the catch", 2000, () -> num("GameWorld", "bonus") == lives - 1);
        assertEquals(12, num(player, "animIndex"));
        // After the catch the slime respawns blinking on its start cell (1, 9), and while it
        // blinks the second chaser on top of it costs no life.
        await("the respawn", 5000, () -> (Boolean) get(player, "blinking"));
        assertEquals(1, cell(player, "posX"));
        assertEquals(9, cell(player, "posY"));
        moveOnto(object(2), player);
        Thread.sleep(600);
        assertEquals(lives - 1, num("GameWorld", "bonus"));
    }

    /** Lets the next pickup fall at once, gives it the kind asked for and waits until it lands. */
    static Object landedPickup(int kind) throws Exception {
        set("GameWorld", "lastSpawnTime", System.currentTimeMillis() - 11000L);
        // Backdating lastSpawnTime by 11 s lets the next pickup fall at once; the one-element
        // array lets the lambda hand back the pickup it finds.
        final Object[] found = new Object[1];
        await("a landed pickup", 5000, () -> {
            for (Object o : (Object[]) get("GameWorld", "objects")) {
                // A landed pickup is an object of type 3 whose falling flag is false.
                if (o != null && num(o, "type") == 3 && !(Boolean) get(o, "falling")) {
                    found[0] = o;
                    return true;
                }
            }
            return false;
        });
        set("GameWorld", "lastSpawnTime", System.currentTimeMillis() + 3600000L);
        // The spawn clock goes an hour ahead again so no second pickup falls, and the landed
        // pickup's quadrant cooldown must read 1; its kind is then chosen by setting its animation
        // index.
        int[] cooldowns = (int[]) get("GameWorld", "cooldowns");
        assertEquals(1, cooldowns[num(found[0], "quadrant")]);
        call(found[0], "setAnimation", kind);
        return found[0];
    }

    static void eat(final Object pickup, Object player) throws Exception {
        // Eating clears the pickup's active flag and sets its quadrant's cooldown back to 0.
        moveOnto(pickup, player);
        await("the pickup to go", 2000, () -> !(Boolean) get(pickup, "active"));
        assertEquals(0, ((int[]) get("GameWorld", "cooldowns"))[num(pickup, "quadrant")]);
    }

    @Test
    public void pickupsFreezeSpeedUpGiveALifeOrPointsAndVanishUnderAChaser() throws Exception {
        Object player = newGame();
        skipBanner();
        // Kind 0 pauses the chasers; backdating pauseStart by 8 s must wake chaser 1.
        eat(landedPickup(0), player);
        Object chaser = object(1);
        assertTrue((Boolean) get(chaser, "paused"));
        set(chaser, "pauseStart", System.currentTimeMillis() - 8000L);
        await("the chaser to wake", 2000, () -> !(Boolean) get(chaser, "paused"));

        set("GameWorld", "bonus", 10);
        // Kind 2 with bonus already at 10 leaves it at 10, and kind 3 adds 50 points.
        eat(landedPickup(2), player);
        assertEquals(10, num("GameWorld", "bonus"));
        int score = num("GameWorld", "score");
        eat(landedPickup(3), player);
        assertEquals(score + 50, num("GameWorld", "score"));

        Object pickup = landedPickup(1);
        // A chaser moved onto a landed pickup removes it, leaving the pickup on animation 4.
        moveOnto(object(2), pickup);
        await("the pickup to vanish", 3000, () -> !(Boolean) get(pickup, "active"));
        assertEquals(4, num(pickup, "animIndex"));

        // Kind 1 sets the slime's powered flag.
        eat(landedPickup(1), player);
        assertTrue((Boolean) get(player, "powered"));
        // a moving powered slime knocks a chaser away for 100 points
        int before = num("GameWorld", "score");
        key(UP);
        // The chaser is moved onto the slime again on each poll while the slime walks up, until
        // the knock adds 100 points.
        await("the knock", 3000, () -> {
            moveOnto(chaser, player);
            return num("GameWorld", "score") == before + 100;
        });
        await("the knocked chaser to leave", 5000, () -> object(1) == null);
        set("GameWorld", "lastTimerTick", System.currentTimeMillis() - 6000L);
        // Once lastTimerTick is 6 s old the knocked chaser returns to slot 1 at cell (19, 1).
        await("the chaser to come back", 3000, () -> object(1) != null);
        assertEquals(19, cell(object(1), "posX"));
        assertEquals(1, cell(object(1), "posY"));
        set(player, "powerStartTime", System.currentTimeMillis() - 6000L);
        // A power 6 s old starts blinking, and one 8 s old ends.
        await("the blink", 2000, () -> num(player, "blinkCounter") > 0);
        set(player, "powerStartTime", System.currentTimeMillis() - 8000L);
        await("the end of the power", 2000, () -> !(Boolean) get(player, "powered"));
    }

    @Test
    public void eatingTheLastAppleSavesAndLoadsTheNextLevel() throws Exception {
        newGame();
        skipBanner();
        set("GameWorld", "score", 1000);
        set("GameWorld", "progress", num("GameWorld", "goal") - 1);
        key(UP);
        // Progress one short of the goal means the first apple on the way up finishes the level:
        // state 2, score 1000 + 2 = 1002 stored in slot 2, the lives in slot 1 and the score
        // ranked.
        await("the level end", 3000, () -> num("GameWorld", "state") == 2);
        assertEquals(1002, call("GameUtil", "getValue", 2, 0));
        assertEquals(num("GameWorld", "bonus"), call("GameUtil", "getValue", 1, 0));
        assertTrue(ranked(1002));
        set("GameWorld", "stateTime", System.currentTimeMillis() - 6000L);
        // After the level-end banner, level index 1 loads, and stored slot 0 then holds 1.
        await("level 2", 20000, () -> num("GameWorld", "currentLevel") == 1
            && num(screen, "screenState") == GameScreen.SCREEN_PLAYING);
        assertEquals(1, call("GameUtil", "getValue", 0, 0));
    }

    @Test
    public void theLastLevelAddsAThousandPerLifeAndReturnsToTheMenu() throws Exception {
        newGame();
        skipBanner();
        set(screen, "currentLevel", 19);
        set("GameWorld", "score", 5000);
        set("GameWorld", "bonus", 2);
        set("GameWorld", "progress", num("GameWorld", "goal") - 1);
        key(UP);
        await("the end of the game", 3000, () -> num("GameWorld", "state") == 5);
        assertEquals(7002, num("GameWorld", "score"));
        assertTrue(ranked(7002));
        set("GameWorld", "stateTime", System.currentTimeMillis() - 6000L);
        awaitScreen(GameScreen.SCREEN_MAIN_MENU, 3000);
    }

    @Test
    public void noLifeLeftEndsTheGameAndResetsTheProgress() throws Exception {
        Object player = newGame();
        skipBanner();
        set("GameWorld", "score", 4321);
        set("GameWorld", "bonus", 0);
        key(RIGHT);
        awaitStill(player);
        moveOnto(object(1), player);
        // With no life left the catch ends in state 3; slot 0 is set to 7 during the game-over
        // screen so the later read of 0 shows the reset happens on the way to the menu, with slot
        // 1 back at 4 lives and the score ranked.
        await("the game over", 5000, () -> num("GameWorld", "state") == 3);
        call("GameUtil", "setValue", 0, 7);
        set("GameWorld", "stateTime", System.currentTimeMillis() - 6000L);
        awaitScreen(GameScreen.SCREEN_MAIN_MENU, 3000);
        assertEquals(0, call("GameUtil", "getValue", 0, 0));
        assertEquals(4, call("GameUtil", "getValue", 1, 0));
        assertTrue(ranked(4321));
    }

    @Test
    public void leftSoftKeyOrBeingHiddenPausesIntoTheMenu() throws Exception {
        newGame();
        // Both the left soft key and hideNotify leave play for the menu with the top and the
        // highlight on the first item, and fire resumes play.
        key(SOFT_LEFT);
        awaitScreen(GameScreen.SCREEN_MAIN_MENU, 2000);
        assertEquals(0, num(screen, "menuTop"));
        assertEquals(0, num(screen, "cursor"));
        key(FIRE);
        awaitScreen(GameScreen.SCREEN_PLAYING, 2000);
        call(screen, "hideNotify");
        awaitScreen(GameScreen.SCREEN_MAIN_MENU, 2000);
        key(FIRE);
        awaitScreen(GameScreen.SCREEN_PLAYING, 2000);
    }

    @Test
    public void theSwitchOpensTheDoorAndTheOpeningLeadsBackToTheCheckpoint() throws Exception {
        Object player = newGame();
        skipBanner();
        // Cell (3, 9) reads 1 while the door in object slot 4 closes it, and the switch tile at
        // pixel (16, 112), cell (1, 7), reads 3.
        assertEquals(1, cellAt(3, 9));
        assertNotNull(object(4));
        assertEquals(3, call(board(), "getTile", 16, 7 * 16));
        key(UP);
        // Walking up onto the switch removes the door object, turns the switch tile to 2 and makes
        // cell (3, 9) read 3.
        await("the switch", 3000, () -> object(4) == null);
        assertEquals(2, call(board(), "getTile", 16, 7 * 16));
        assertEquals(3, cellAt(3, 9));
        awaitStill(player);
        set(player, "posX", 8 << 10);
        set(player, "posY", 9 * 16 + 8 << 10);
        // The slime is put at pixel x 8, the centre of column 0 on row 9; one left key must leave
        // it at x 24, the centre of column 1, on the same row.
        key(LEFT);
        await("the way back", 3000, () -> num(player, "posX") == 24 << 10);
        assertEquals(9, cell(player, "posY"));
    }

    @Test
    public void cellsOffTheGridReadMinusOneAndTakeNoWrites() throws Exception {
        newGame();
        freeze();
        Object board = board();
        int width = (Integer) call(board, "getMapPixelWidth");
        int height = (Integer) call(board, "getMapPixelHeight");
        // The top-left cell reads 1, coordinates a cell or more outside the grid on each side read
        // -1, and setCell returns false outside the grid but true inside, where the write can be
        // read back.
        assertEquals(1, call(board, "getCell", 0, 0));
        assertEquals(-1, call(board, "getCell", -17, 8));
        assertEquals(-1, call(board, "getCell", width, 8));
        assertEquals(-1, call(board, "getCell", 8, -17));
        assertEquals(-1, call(board, "getCell", 8, height));
        assertFalse((Boolean) call(board, "setCell", width, 8, 3));
        assertTrue((Boolean) call(board, "setCell", 8, 8, 3));
        assertEquals(3, call(board, "getCell", 8, 8));
    }

    @Test
    public void chasersFindARouteGiveUpOnAWallTurnBackOnMeetingAndStartOnAnOpenWay() throws Exception {
        newGame();
        skipBanner();
        freeze();
        Object chaser = object(1);
        // from (19, 1) the route to the slime on (1, 9) starts to the left
        call(chaser, "updateBlocked");
        call(chaser, "seekTo", 1, 9);
        assertTrue((Boolean) get(chaser, "hasTarget"));
        assertEquals(2, num(chaser, "direction"));
        call(chaser, "updateBlocked");
        call(chaser, "seekTo", 18, 2);
        assertFalse((Boolean) get(chaser, "hasTarget"));
        // two chasers meeting head on both turn back
        Object other = object(2);
        set(chaser, "state", 1);
        set(other, "state", 1);
        set(chaser, "posX", 5 * 16 + 8 << 10);
        set(chaser, "posY", 1 * 16 + 8 << 10);
        set(other, "posX", 5 * 16 + 18 << 10);
        set(other, "posY", 1 * 16 + 8 << 10);
        call(chaser, "setDirection", 3);
        call(other, "setDirection", 2);
        call(chaser, "checkCollisions");
        assertEquals(2, num(chaser, "direction"));
        assertEquals(3, num(other, "direction"));
        // a chaser starting to move picks one of its open ways
        set(chaser, "posX", 19 * 16 + 8 << 10);
        set(chaser, "posY", 17 * 16 + 8 << 10);
        // At cell (19, 17) twenty calls to enterMoving may only pick direction 0 or 2.
        for (int i = 0; i < 20; i++) {
            call(chaser, "enterMoving");
            int direction = num(chaser, "direction");
            assertTrue("direction " + direction, direction == 0 || direction == 2);
        }
    }

    @Test
    public void newGameOverASavedLevelAsksBeforeClearingTheProgress() throws Exception {
        freeze();
        // With saved level 3, fire on item 1 asks first: the right soft key keeps slot 0 at 3, the
        // left one starts level 0, clears slot 0 and leaves the ranking entry of 999.
        call("GameUtil", "setValue", 0, 3);
        call("GameUtil", "setValue", 6, 999);
        call(screen, "enterMenu", 1, 1);
        key(FIRE);
        awaitScreen(GameScreen.SCREEN_NEW_GAME, 2000);
        key(SOFT_RIGHT);
        awaitScreen(GameScreen.SCREEN_MAIN_MENU, 2000);
        assertEquals(3, call("GameUtil", "getValue", 0, 0));
        key(FIRE);
        awaitScreen(GameScreen.SCREEN_NEW_GAME, 2000);
        key(SOFT_LEFT);
        awaitScreen(GameScreen.SCREEN_PLAYING, 20000);
        assertEquals(0, num("GameWorld", "currentLevel"));
        assertEquals(0, call("GameUtil", "getValue", 0, 0));
        assertTrue(ranked(999));
    }

    @Test
    public void continueLoadsTheSavedLevelWithItsScoreAndLives() throws Exception {
        freeze();
        // Stored slots 0, 2 and 1 hold the saved level, score and lives, and Continue on item 2
        // must load all three.
        call("GameUtil", "setValue", 0, 2);
        call("GameUtil", "setValue", 2, 300);
        call("GameUtil", "setValue", 1, 2);
        call(screen, "enterMenu", 1, 2);
        key(FIRE);
        awaitScreen(GameScreen.SCREEN_PLAYING, 20000);
        assertEquals(2, num("GameWorld", "currentLevel"));
        assertEquals(300, num("GameWorld", "score"));
        assertEquals(2, num("GameWorld", "bonus"));
    }
}
