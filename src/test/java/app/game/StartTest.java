package app.game;

import static app.game.Emu.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start and New game on MicroEmulator's default device (build 8, 176 x 220). */
public class StartTest {
    @Test
    public void startReachesTheSoundPromptThenTheMenuAndNewGameReachesPlay() throws Exception {
        start("emu", 8, 176, 220);
        awaitScreen(GameScreen.SCREEN_SOUND_PROMPT, 30000);
        // "yes" turns a sound setting of 0 on at 4 and plays the intro
        call("GameUtil", "setByteSetting", 0, (byte) 0);
        key(SOFT_LEFT);
        awaitScreen(GameScreen.SCREEN_TITLE_SLIDE, 2000);
        assertEquals(4, call("GameUtil", "getSetting", 0));
        assertEquals(0, num("GameUtil", "currentSound"));
        awaitScreen(GameScreen.SCREEN_TITLE_SHAKE, 5000);
        awaitScreen(GameScreen.SCREEN_MAIN_MENU, 5000);
        // the slime and the three chasers walk across the menu
        Object slime = get(screen, "loadingSprite");
        Object chaser = ((Object[]) get(screen, "menuChasers"))[2];
        int slimeX = num(slime, "posX");
        int chaserX = num(chaser, "posX");
        Thread.sleep(500);
        assertTrue(num(slime, "posX") > slimeX);
        assertTrue(num(chaser, "posX") > chaserX);
        key(FIRE);
        awaitScreen(GameScreen.SCREEN_PLAYING, 20000);
        assertEquals(0, num("GameWorld", "currentLevel"));
        // level 0's map holds 246 apples
        assertEquals(246, num("GameWorld", "goal"));
    }
}
