package app.game;

import static app.game.Emu.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit and the record store: what is saved is what the next start reads. */
public class RecordsTest {
    @Test
    public void exitSavesTheSoundSettingAndTheStoreKeepsProgressAndRanking() throws Exception {
        startToMenu();
        // progress and a score, saved the way a level end saves them
        call("GameUtil", "setValue", 0, 5);
        call("GameUtil", "setValue", 2, 1234);
        call("GameUtil", "setValue", 1, 3);
        call("GameUtil", "setValue", 6, 4321);
        call("GameUtil", "saveRecords", 2);
        call(screen, "enterMenu", 1, 3);
        key(FIRE);
        awaitScreen(GameScreen.SCREEN_VOLUME, 2000);
        key(RIGHT);
        Thread.sleep(200);
        key(RIGHT);
        Thread.sleep(200);
        key(SOFT_RIGHT);
        awaitScreen(GameScreen.SCREEN_MAIN_MENU, 2000);
        call(screen, "enterMenu", 1, 7);
        key(FIRE);
        await("the MIDlet to end", 3000,
            () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("app.game.GameMIDlet"));
        // the next start's reads
        call("GameUtil", "initRecords");
        call("GameUtil", "loadRecords", 15);
        assertEquals(2, call("GameUtil", "getSetting", 0));
        assertEquals(5, call("GameUtil", "getValue", 0, 0));
        assertEquals(1234, call("GameUtil", "getValue", 2, 0));
        assertEquals(3, call("GameUtil", "getValue", 1, 0));
        assertEquals(4321, call("GameUtil", "getValue", 6, 0));
    }
}
