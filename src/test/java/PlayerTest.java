/*
 * Checks creating, typing and storing players: names are typed by multi-tap into eight slots, a
 * saved player is listed and selected, at most five are kept and emptied slots close up on save.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class PlayerTest {

    /**
     * The MIDlet's own name array, so changes made to it here are what savePlayers writes.
     */
    private String[] names;

    @Before
    public void toCreatePlayer() throws Exception {
        Harness.start();
        names = (String[]) Harness.get(Harness.midlet, "playerNames");
        if (Harness.entryState().equals("LOAD")) {
            Harness.keys(Harness.RIGHT_SOFT);
        }
    }

    private String typed() throws Exception {
        return new String((byte[]) Harness.get(Harness.entry(), "nameChars")).replace('\0', '_');
    }

    @Test
    public void createdPlayerIsSavedAndListed() throws Exception {
        // Two taps of 2 give B and one of 3 gives D.
        Harness.keys('2', '2', '3', Harness.LEFT_SOFT);
        assertEquals("LOAD", Harness.entryState());
        assertTrue(Harness.savedPlayers().endsWith("BD 0 10 10;"));
        assertEquals("BD", Harness.midlet.getSelectedName());
        int selected = Harness.getInt(Harness.midlet, "selectedPlayer");
        // The entry thread has stopped, and the key itself redraws the list.
        Thread.sleep(400);
        int paints = Harness.paints;
        // The slot below the newest player is empty: down stays, up moves.
        Harness.keys(Harness.DOWN);
        Harness.waitUntil(() -> Harness.paints > paints, 1000);
        assertEquals(selected, Harness.getInt(Harness.midlet, "selectedPlayer"));
        Harness.keys(Harness.UP);
        assertEquals(Math.max(0, selected - 1), Harness.getInt(Harness.midlet, "selectedPlayer"));
    }

    @Test
    public void multiTapCyclesCommitsAfterASecondAndClears() throws Exception {
        // Five taps of 7 go round its four letters and back to P.
        Harness.keys('7', '7', '7', '7', '7');
        assertEquals("P_______", typed());
        // A second without a key commits the letter, so the same key starts the next one.
        Thread.sleep(1300);
        Harness.keys('7', '8', '8');
        // The pause made 7 start a new letter, P, and two taps of 8 give U.
        assertEquals("PPU_____", typed());
        Harness.keys(Harness.CLEAR);
        assertEquals("PP______", typed());
        Harness.keys(Harness.RIGHT_SOFT, Harness.CLEAR);
        assertEquals("________", typed());
        String saved = Harness.savedPlayers();
        Harness.keys(Harness.LEFT_SOFT);
        assertEquals("CREATE", Harness.entryState());
        // An empty name is not saved and the screen stays on player creation.
        assertEquals(saved, Harness.savedPlayers());
    }

    @Test
    public void fivePlayersAtMostAndGapsCloseOnSave() throws Exception {
        // Creates players with two-letter names until slot 4 is taken, trying keys 4 up to 9 at
        // most.
        for (char key = '4'; names[4].length() == 0 && key <= '9'; key++) {
            if (!Harness.entryState().equals("CREATE")) {
                Harness.keys(Harness.RIGHT_SOFT);
            }
            Harness.keys(key, '2', Harness.LEFT_SOFT);
        }
        assertEquals(5, Harness.savedPlayers().split(";").length);
        // With five saved players RIGHT_SOFT gives the load list, not name entry.
        Harness.keys(Harness.RIGHT_SOFT);
        assertEquals("LOAD", Harness.entryState());

        // Blanking slots 1 and 3 and saving moves players 0, 2 and 4 up, leaving the last two
        // slots empty.
        String[] kept = {names[0], names[2], names[4], "", ""};
        names[1] = "";
        names[3] = "";
        Harness.midlet.savePlayers();
        Harness.midlet.loadPlayers();
        assertArrayEquals(kept, names);
        assertEquals(3, Harness.savedPlayers().split(";").length);
    }
}
