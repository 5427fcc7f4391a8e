package app.game;

import static app.game.Emu.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** build 1 (128 x 160) draws from the level3 folder: half-size art and 8-pixel cells. */
public class LowDensityTest {
    @Test
    public void smallScreenLoadsLevelOneFromLevel3() throws Exception {
        start("emu", 1, 128, 160);
        awaitScreen(GameScreen.SCREEN_SOUND_PROMPT, 30000);
        assertEquals(3, num("GameScreen", "densityLevel"));
        key(SOFT_RIGHT);
        awaitScreen(GameScreen.SCREEN_MAIN_MENU, 10000);
        key(FIRE);
        awaitScreen(GameScreen.SCREEN_PLAYING, 20000);
        assertEquals(8, num("TileMap2", "cellWidth"));
        assertEquals(246, num("GameWorld", "goal"));
        // the player's hit box comes from level3/a.bin: 6 pixels wide
        Object player = get("GameWorld", "player");
        assertEquals(6, num(player, "hitRight") - num(player, "hitLeft"));
        assertEquals(132, num("GameScreen", "mapViewHeight"));
    }
}
