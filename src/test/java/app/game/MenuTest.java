/*
 * Drives the running game through the Emu helpers to check the main menu and the screens it opens
 * on build 3, a 128 x 128 display where not every item fits. The class setup starts the emulator
 * once and answers the sound prompt, so all tests share one MIDlet and its GameScreen state and
 * begin from the main menu. Most tests call menuAt to clear pageOffset and reopen the menu on a
 * chosen item, then send keys or pointer events and wait on GameScreen fields or screen states.
 * The key-queue and key-mapping tests call GameScreen methods directly, and keyCodesMapPerPlatform
 * puts the platform back to "emu" so later tests still get the emulator's key codes.
 */
package app.game;

import static app.game.Emu.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menu and its screens on build 3, a 128 x 128 screen where the menu pages. */
public class MenuTest {
    /**
     * Runs once for the class: the 30 s wait covers start-up before the sound prompt, and the
     * right soft key there must lead to the main menu.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        start("emu", 3, 128, 128);
        awaitScreen(GameScreen.SCREEN_SOUND_PROMPT, 30000);
        key(SOFT_RIGHT);
        awaitScreen(GameScreen.SCREEN_MAIN_MENU, 10000);
    }

    /** Opens the menu with the highlight on item cursor. */
    static void menuAt(int cursor) throws Exception {
        // pageOffset is cleared before enterMenu so a page left over from an earlier test cannot
        // shift the list; enterMenu gets 1 as its first argument in every call here.
        freeze();
        set("GameScreen", "pageOffset", 0);
        call(screen, "enterMenu", 1, cursor);
    }

    /**
     * Sends one key and then waits, for at most 2000 ms, until the named field of the screen
     * object holds the expected value, so each step is settled before the next key goes out.
     */
    static void press(int code, final String field, final int value) throws Exception {
        key(code);
        await(field + " " + value, 2000, () -> num(screen, field) == value);
    }

    @Test
    public void upAndDownMoveTheHighlightAndPageTheListAndTouchActsAsKeys() throws Exception {
        menuAt(1);
        Object bar = get(screen, "rightMenuBar");
        // The bar's position is read after a pause and again after one down key, and it must grow,
        // so moving the highlight moves the bar too.
        Thread.sleep(300);
        int barY = num(bar, "posY");
        // Fewer than seven visible rows means the list of seven items has to page.
        int visible = num("GameScreen", "visibleItems");
        assertTrue(visible < 7);
        press(DOWN, "cursor", 2);
        Thread.sleep(300);
        assertTrue(num(bar, "posY") > barY);
        for (int i = 3; i <= 7; i++) {
            press(DOWN, "cursor", i);
        }
        // A down key on item 7 leaves the cursor at 7, so the list stops at its end instead of
        // wrapping.
        press(DOWN, "cursor", 7);
        // The last item sits on the bottom row: with 5 visible rows, for example, pageOffset would
        // be 7 - 5 = 2.
        assertEquals(7 - visible, num("GameScreen", "pageOffset"));
        for (int i = 6; i >= 1; i--) {
            press(UP, "cursor", i);
        }
        assertEquals(0, num("GameScreen", "pageOffset"));
        // a swipe down is one down key; a tap on the bottom centre is fire
        call(screen, "pointerPressed", 60, 40);
        call(screen, "pointerDragged", 62, 70);
        call(screen, "pointerDragged", 62, 100);
        await("cursor 2", 2000, () -> num(screen, "cursor") == 2);
        Thread.sleep(300);
        assertEquals(2, num(screen, "cursor"));
        menuAt(3);
        // With the highlight on item 3 a tap near the bottom centre acts as fire and opens the
        // volume screen, as the fire key does in the volume test.
        call(screen, "pointerPressed", 64, 110);
        awaitScreen(GameScreen.SCREEN_VOLUME, 2000);
        // a tap in the right soft-key corner is the right soft key
        call(screen, "pointerPressed", 126, 126);
        awaitScreen(GameScreen.SCREEN_MAIN_MENU, 2000);
    }

    @Test
    public void leftAndRightSetTheVolumeFromZeroToFive() throws Exception {
        menuAt(3);
        key(FIRE);
        awaitScreen(GameScreen.SCREEN_VOLUME, 2000);
        // Each key gets a 200 ms pause instead of a field wait; six right keys reach the top of
        // the 0 to 5 range from any start, so the setting must stop at 5, and six left keys must
        // stop at 0.
        for (int i = 0; i < 6; i++) {
            key(RIGHT);
            Thread.sleep(200);
        }
        assertEquals(5, call("GameUtil", "getSetting", 0));
        for (int i = 0; i < 6; i++) {
            key(LEFT);
            Thread.sleep(200);
        }
        assertEquals(0, call("GameUtil", "getSetting", 0));
        key(RIGHT);
        Thread.sleep(200);
        // Leaving with the right soft key keeps the last value, here 1 after one right key from 0.
        key(SOFT_RIGHT);
        awaitScreen(GameScreen.SCREEN_MAIN_MENU, 2000);
        assertEquals(1, call("GameUtil", "getSetting", 0));
    }

    @Test
    public void theRankingPagesOnASmallScreenAndWrapsToTheFirstPage() throws Exception {
        set("GameScreen", "rankingPage", 0);
        // rankingPage is read as a row index: with rowsPerPage rows per page the first left soft
        // key moves it from 0 to rowsPerPage and the second wraps it back to 0 on this two-page
        // table.
        menuAt(4);
        key(FIRE);
        awaitScreen(GameScreen.SCREEN_RANKING, 2000);
        Thread.sleep(300);
        int rows = num("GameScreen", "rowsPerPage");
        assertEquals(2, num("GameScreen", "pageCount"));
        press(SOFT_LEFT, "rankingPage", rows);
        press(SOFT_LEFT, "rankingPage", 0);
        key(SOFT_RIGHT);
        awaitScreen(GameScreen.SCREEN_MAIN_MENU, 2000);
    }

    /** Pages through a text with the left soft key until it wraps; returns the page count. */
    static int pages(int cursor, int state) throws Exception {
        menuAt(cursor);
        key(FIRE);
        awaitScreen(state, 2000);
        Thread.sleep(300);
        int count = 1;
        int page = 1;
        // Help pages are counted from 1; each left soft key must change helpPage, a return to page
        // 1 means the text has wrapped, and any other page must be higher than the last, so the
        // count is the number of distinct pages. A text with one page skips the loop and returns
        // 1.
        while (num("GameScreen", "pageCount") > 1) {
            key(SOFT_LEFT);
            final int before = page;
            await("the next page", 2000, () -> num("GameScreen", "helpPage") != before);
            page = num("GameScreen", "helpPage");
            if (page == 1) {
                break;
            }
            assertTrue(page > before);
            count++;
        }
        key(SOFT_RIGHT);
        awaitScreen(GameScreen.SCREEN_MAIN_MENU, 2000);
        return count;
    }

    @Test
    public void helpAndAboutPageThroughTheirTextAndWrap() throws Exception {
        // each page draws only the rows that fit above the soft-key labels
        assertEquals(4, pages(5, GameScreen.SCREEN_HELP));
        // About's ten lines join into five rows, which fit on one page
        assertEquals(1, pages(6, GameScreen.SCREEN_ABOUT));
    }

    @Test
    public void continueWithNoSavedLevelSaysSoAndReturns() throws Exception {
        menuAt(2);
        // Slot 0 of the stored values is the saved level; with 0 stored, fire on item 2 shows the
        // no-record screen.
        call("GameUtil", "setValue", 0, 0);
        key(FIRE);
        awaitScreen(GameScreen.SCREEN_NO_RECORD, 2000);
        // No key is sent after the no-record screen appears, so the return to the menu must happen
        // on its own, and only after more than a second.
        long shown = System.currentTimeMillis();
        awaitScreen(GameScreen.SCREEN_MAIN_MENU, 5000);
        assertTrue(System.currentTimeMillis() - shown > 1000);
    }

    @Test
    public void theKeyQueueKeepsTheTwoNewestKeys() throws Exception {
        menuAt(1);
        freeze();
        call(screen, "clearKeys");
        // Trace: after pushing 1 and 2, poll gives 1 and leaves 2; pushing 3, 4 and 5 keeps only
        // the two newest, so polls give 4, then 5, then 0 for an empty queue.
        call(screen, "pushKey", 1);
        call(screen, "pushKey", 2);
        assertEquals(1, call(screen, "pollKey"));
        call(screen, "pushKey", 3);
        call(screen, "pushKey", 4);
        call(screen, "pushKey", 5);
        assertEquals(4, call(screen, "pollKey"));
        assertEquals(5, call(screen, "pollKey"));
        assertEquals(0, call(screen, "pollKey"));
        menuAt(1);
    }

    /**
     * Sets the platform field and checks each code through mapKey; the message names the platform
     * and code so a failing pair is easy to find.
     */
    static void keys(String platform, int[] codes, int[] actions) throws Exception {
        set("GameScreen", "platform", platform);
        for (int i = 0; i < codes.length; i++) {
            assertEquals(platform + " " + codes[i], actions[i], call(screen, "mapKey", codes[i]));
        }
    }

    @Test
    public void keyCodesMapPerPlatform() throws Exception {
        int up = GameScreen.KEY_UP, down = GameScreen.KEY_DOWN, left = GameScreen.KEY_LEFT;
        int right = GameScreen.KEY_RIGHT, fire = GameScreen.KEY_FIRE;
        int softLeft = GameScreen.KEY_SOFT_LEFT, softRight = GameScreen.KEY_SOFT_RIGHT;
        try {
            // On "emu" codes -1 to -7 cover the arrows, fire and both soft keys, 53 is a second
            // fire, and an unmapped code such as 99 gives 0.
            keys("emu", new int[] {-1, -2, -3, -4, -5, -6, -7, 53, 99},
                new int[] {up, down, left, right, fire, softLeft, softRight, fire, 0});
            // The same code can mean different keys per platform: -6 is down on "K1" but the left
            // soft key on "se", and -7 maps to nothing on "K1".
            keys("K1", new int[] {-1, -6, -2, -5, -20, -21, -22, -7},
                new int[] {up, down, left, right, fire, softLeft, softRight, 0});
            keys("moto", new int[] {-21, -22, 21}, new int[] {softRight, softLeft, softRight});
            keys("se", new int[] {-6, -7, -21}, new int[] {softLeft, softRight, softLeft});
        } finally {
            set("GameScreen", "platform", "emu");
        }
    }
}
