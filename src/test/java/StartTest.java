import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void loadsEveryAssetThenShowsCreatePlayer() throws Exception {
        WB_s60 midlet = Harness.start();
        assertTrue(MainCanvas.getInstance().currentScreen instanceof WB_s60.NameEntryCanvas);
        assertEquals("CREATE", Harness.entryState());
        // The last image loaded: one missing image would skip it.
        assertNotNull(midlet.loader.bodyImages[2][9]);
    }
}
