/*
 * Opens the help mode and checks its pages: keys of a later page leave page 0 in place, then each
 * page's asked keys turn to the next, five pages in all.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpModeTest {

    @Test
    public void helpPagesAdvanceAsThePlayerDoesWhatTheyAsk() throws Exception {
        Harness.start();
        BattleCanvas battle = Harness.fight(WB_s60.MODE_HELP, 0);
        assertEquals(0, Harness.getInt(battle, "helpPage"));
        // A later page's keys do not turn this one.
        Harness.keys('1', '3');
        Thread.sleep(700);
        assertEquals(0, Harness.getInt(battle, "helpPage"));
        // Row i lists the keys that page i asks for.
        int[][] asked = {{'*', '#'}, {'2'}, {'1', '3'}, {'4', '6'}, {'7', '9'}};
        for (int i = 0; i < asked.length; i++) {
            Harness.keys(asked[i]);
            final int page = i + 1;
            Harness.waitUntil(() -> Harness.getInt(battle, "helpPage") == page, 3000);
        }
        Harness.endGame();
    }
}
