/*
 * Wraps the options cursor up onto the last entry and selects it, then checks that the MIDlet has
 * ended and cleared its instance.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitOptionEndsTheMidlet() throws Exception {
        Harness.toOptions();
        Harness.keys(Harness.UP, Harness.LEFT_SOFT);
        assertNull(WB_s60.instance);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof WB_s60);
    }
}
