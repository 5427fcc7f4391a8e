/*
 * Starts the game on platform "se" at 240 x 320 and checks that the help text names that
 * platform's soft keys, that the level uses 16-pixel cells, and that during play the left soft key
 * leaves play running while the right soft key opens the menu with menuTop at 0.
 */
package app.game;

import static app.game.Emu.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Platform "se" on build 2 (240 x 320, the level1 art). */
public class PlatformTest {
    @Test
    public void onSeTheRightSoftKeyPausesAndHelpNamesItsSoftKeys() throws Exception {
        start("se", 2, 240, 320);
        awaitScreen(GameScreen.SCREEN_SOUND_PROMPT, 30000);
        String[] help = (String[]) get("GameScreen", "helpLines");
        assertEquals("左软键：确定", help[17] + help[18]);
        assertEquals("右软键：返回/弹出菜单", help[19] + help[20]);
        key(SOFT_RIGHT);
        awaitScreen(GameScreen.SCREEN_MAIN_MENU, 10000);
        key(FIRE);
        awaitScreen(GameScreen.SCREEN_PLAYING, 20000);
        assertEquals(16, num("TileMap2", "cellWidth"));
        key(SOFT_LEFT);
        Thread.sleep(400);
        assertEquals(GameScreen.SCREEN_PLAYING, num(screen, "screenState"));
        key(SOFT_RIGHT);
        awaitScreen(GameScreen.SCREEN_MAIN_MENU, 2000);
        assertEquals(0, num(screen, "menuTop"));
    }
}
