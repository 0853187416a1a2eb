/*
 * Checks the options menu and the screens it opens, starting each test from the options menu of a
 * saved player. Options wrap both ways, settings are saved on leaving their screen, and the
 * opponent list lengthens as the rank number falls.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    private WB_s60 midlet;

    @Before
    public void toOptions() throws Exception {
        midlet = Harness.start();
        Harness.toOptions();
        assertEquals("OPTIONS", Harness.entryState());
    }

    /**
     * Fails unless the menu canvas is on show, then reads which of its screens it draws.
     */
    private int menuScreen() throws Exception {
        assertEquals(2, MainCanvas.currentScreenId);
        return Harness.getInt(Harness.menu(), "screen");
    }

    private int cursor() throws Exception {
        return Harness.getInt(Harness.menu(), "cursorIndex");
    }

    @Test
    public void optionsWrapAndOpenTheirScreens() throws Exception {
        Harness.keys(Harness.UP);
        // Up from the first option wraps to the last, index 4, and down wraps back to 0.
        assertEquals(4, Harness.entry().optionIndex);
        Harness.keys(Harness.DOWN);
        assertEquals(0, Harness.entry().optionIndex);
        int[] screens = {WB_s60.MenuCanvas.SCREEN_GAME_TYPE, WB_s60.MenuCanvas.SCREEN_SETTINGS,
            WB_s60.MenuCanvas.SCREEN_HELP, WB_s60.MenuCanvas.SCREEN_ABOUT};
        for (int i = 0; i < screens.length; i++) {
            while (Harness.entry().optionIndex != i) {
                // Key code -4 moves the option cursor forward until it reaches option i.
                Harness.keys(-4);
            }
            Harness.keys(Harness.LEFT_SOFT);
            assertEquals(screens[i], menuScreen());
            Harness.keys(Harness.RIGHT_SOFT);
            // Leaving a screen returns to name entry on the entry thread's first tick, hence the
            // wait.
            Harness.waitUntil(() -> MainCanvas.currentScreenId == 3, 2000);
            assertEquals("OPTIONS", Harness.entryState());
        }
    }

    @Test
    public void settingsCycleAndBackSavesThem() throws Exception {
        // A new store gives sound on and the first option of the others.
        assertArrayEquals(new byte[] {1, 0, 0, 0}, midlet.settings);
        Harness.keys(Harness.DOWN, Harness.LEFT_SOFT);
        assertEquals(WB_s60.MenuCanvas.SCREEN_SETTINGS, menuScreen());
        Harness.keys('5', Harness.DOWN, Harness.DOWN, '5', '5', '5', Harness.LEFT_SOFT);
        Harness.keys(Harness.UP, Harness.UP, Harness.UP, '5');
        // Sound is now off and settings 2 and 3 hold 1.
        assertArrayEquals(new byte[] {0, 0, 1, 1}, midlet.settings);
        Harness.keys(Harness.RIGHT_SOFT);
        // The settings are blanked and reloaded, so matching values prove that RIGHT_SOFT stored
        // them.
        midlet.settings = new byte[4];
        midlet.loadSettings();
        assertArrayEquals(new byte[] {0, 0, 1, 1}, midlet.settings);
    }

    @Test
    public void gameTypeLeadsToTheOpponentsTheRankAllows() throws Exception {
        Harness.keys(Harness.LEFT_SOFT);
        assertEquals(WB_s60.MenuCanvas.SCREEN_GAME_TYPE, menuScreen());
        Harness.keys(Harness.UP);
        assertEquals(WB_s60.MODE_HELP, midlet.menuIndex);
        Harness.keys(Harness.DOWN, Harness.UP, Harness.UP);
        assertEquals(WB_s60.MODE_SINGLE, midlet.menuIndex);

        // Rank 10 allows one opponent (last row 0), rank 5 six and rank 1 nine.
        int[] ranks = {10, 5, 1};
        int[] lastRows = {0, 5, 8};
        for (int i = 0; i < ranks.length; i++) {
            midlet.updateScore(ranks[i], 0);
            Harness.keys(Harness.LEFT_SOFT);
            assertEquals(WB_s60.MenuCanvas.SCREEN_OPPONENT, menuScreen());
            // Up from row 0 wraps to the last row; down from the last row stays there.
            Harness.keys(Harness.UP);
            assertEquals(lastRows[i], cursor());
            Harness.keys(Harness.DOWN);
            assertEquals(lastRows[i], cursor());
            Harness.keys(Harness.RIGHT_SOFT);
            assertEquals(WB_s60.MenuCanvas.SCREEN_GAME_TYPE, menuScreen());
        }
        Harness.keys(Harness.RIGHT_SOFT);
        Harness.waitUntil(() -> MainCanvas.currentScreenId == 3, 2000);
    }
}
