import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts the real WB_s60 in MicroEmulator's Headless mode (one MIDlet per JVM: surefire forks one
 * a test class) and drives it as a phone does, keys through MainCanvas; results are read back from
 * the record stores, the screen MainCanvas shows and the game's fields.
 */
public class Harness {

    public static final int UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static WB_s60 midlet;

    /** How many frames the emulator's screen has shown. */
    public static volatile int paints;

    /** Starts the MIDlet once and waits for the name-entry screen. */
    public static synchronized WB_s60 start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "WB_s60"});
            EmulatorContext context = (EmulatorContext) get(DeviceFactory.getDevice().getDeviceDisplay(), "context");
            context.getDisplayComponent().addDisplayRepaintListener(image -> paints++);
            waitUntil(() -> MainCanvas.currentScreenId == 3, 20000);
            midlet = WB_s60.instance;
        }
        return midlet;
    }

    public static void press(int keyCode) {
        MainCanvas.getInstance().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        MainCanvas.getInstance().keyReleased(keyCode);
    }

    /** Presses and releases each key in turn. */
    public static void keys(int... keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            press(keyCodes[i]);
            release(keyCodes[i]);
        }
    }

    public static void waitUntil(Condition condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms");
            }
            Thread.sleep(10);
        }
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    public static int getInt(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static WB_s60.NameEntryCanvas entry() throws Exception {
        return (WB_s60.NameEntryCanvas) get(midlet, "nameCanvas");
    }

    public static WB_s60.MenuCanvas menu() throws Exception {
        return (WB_s60.MenuCanvas) get(midlet, "menuCanvas");
    }

    public static BattleCanvas battle() throws Exception {
        return (BattleCanvas) get(midlet, "battleCanvas");
    }

    /** The name-entry state: "OPTIONS", "LOAD" or "CREATE". */
    public static String entryState() throws Exception {
        int state = getInt(entry(), "state");
        return state == getInt(entry(), "STATE_OPTIONS") ? "OPTIONS" : state == getInt(entry(), "STATE_LOAD") ? "LOAD" : "CREATE";
    }

    /** The saved players as "name score rank damage;" a record, in record order. */
    public static String savedPlayers() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("box_player", true);
        StringBuffer out = new StringBuffer();
        for (int i = 1; i <= rs.getNumRecords(); i++) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(i)));
            out.append(in.readUTF() + " " + in.readInt() + " " + in.readByte() + " " + in.readByte() + ";");
        }
        rs.closeRecordStore();
        return out.toString();
    }

    /** From the name-entry or game type screen, creates a player if none is saved and opens the options menu. */
    public static void toOptions() throws Exception {
        start();
        if (MainCanvas.currentScreenId == 2) {
            keys(RIGHT_SOFT);
        }
        // The entry thread shows the name-entry screen on its first tick.
        waitUntil(() -> MainCanvas.currentScreenId == 3, 2000);
        if (entryState().equals("CREATE")) {
            keys('2', '3', LEFT_SOFT);
        }
        if (entryState().equals("LOAD")) {
            keys(LEFT_SOFT);
        }
        while (entry().optionIndex != 0) {
            keys(UP);
        }
    }

    /**
     * From the options menu or the game type screen, starts a fight in the given mode (a
     * WB_s60.MODE_*) against the opponent that many rows down, and waits until the fighting starts.
     */
    public static BattleCanvas fight(int mode, int opponentRow) throws Exception {
        if (MainCanvas.currentScreenId != 2 || getInt(menu(), "screen") != WB_s60.MenuCanvas.SCREEN_GAME_TYPE) {
            toOptions();
            keys(LEFT_SOFT);
        }
        while (midlet.menuIndex != mode) {
            keys(midlet.menuIndex < mode ? DOWN : UP);
        }
        keys(LEFT_SOFT);
        for (int i = 0; i < opponentRow; i++) {
            keys(DOWN);
        }
        if (mode != WB_s60.MODE_HELP) {
            keys(LEFT_SOFT);
        }
        waitUntil(() -> battle() != null && battle().state == BattleCanvas.STATE_FIGHT, 15000);
        return battle();
    }

    public static void waitForGameType() throws Exception {
        waitUntil(() -> MainCanvas.currentScreenId == 2
                && getInt(menu(), "screen") == WB_s60.MenuCanvas.SCREEN_GAME_TYPE, 20000);
        // At the end of a match the fight's thread stops its loop again just after it opens this
        // screen: a fight started in between would be stopped with it.
        Thread.sleep(100);
    }

    /** Opens the pause menu if it is not open and picks item 0 (Continue Game) or 1 (End Game). */
    public static void pauseMenu(int item) throws Exception {
        if (battle().state != BattleCanvas.STATE_MENU) {
            keys(RIGHT_SOFT);
        }
        // The menu keeps the item last picked.
        if (getInt(battle(), "menuSelection") != item) {
            keys(DOWN);
        }
        keys(LEFT_SOFT);
    }

    public static void endGame() throws Exception {
        pauseMenu(1);
        waitForGameType();
    }
}
