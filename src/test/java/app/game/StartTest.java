package app.game;

import static app.game.Emu.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The start and New game on MicroEmulator's default device (build 8, 176 x 220). */
public class StartTest {
    @Test
    public void startReachesTheSoundPromptThenNewGameReachesPlay() throws Exception {
        start("emu", 8, 176, 220);
        awaitScreen(GameScreen.SCREEN_SOUND_PROMPT, 30000);
        key(SOFT_LEFT);
        awaitScreen(GameScreen.SCREEN_MAIN_MENU, 10000);
        key(FIRE);
        awaitScreen(GameScreen.SCREEN_PLAYING, 20000);
        assertEquals(0, num("GameWorld", "currentLevel"));
        // level 0's map holds 246 apples
        assertEquals(246, num("GameWorld", "goal"));
    }
}
