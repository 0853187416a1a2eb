import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * WB_s60 - boxing game MIDlet for Nokia S60.
 * Main application class handling menus, settings, player data,
 * and screen navigation.
 */
public class WB_s60 extends MIDlet {

    // --- Singleton and screen references ---
    static WB_s60 instance;
    private BattleCanvas battleCanvas;
    private NameEntryCanvas nameCanvas;
    public ResourceLoader loader;

    // --- Settings (stored in RMS) ---
    public byte[] settings = new byte[4]; //0 -sound , 1-difficulty,  2 - rounds, 3-time
    /**
     * Setting values are option indexes, not the values themselves.
     */
    private static final int SETTING_SOUND = 0;
    private static final int SETTING_DIFFICULTY = 1;
    private static final int SETTING_ROUNDS = 2;
    private static final int SETTING_TIME = 3;

    private static final String[] settingLabels = {
        "Sound", "Difficulty", "Rounds", "Time"
    };
    private static final String[][] settingOptions = {
        {"Off", "On"},
        {"Easy", "Hard"},
        {"3", "8", "12"},
        {"1", "2", "3"}
    };
    /**
     * Turns the rounds index into a count: index 1 gives 8.
     */
    public static final int[] roundOptions = {3, 8, 12};

    // --- Audio players ---
    public static Player introPlayer;
    public static Player soundPlayer;
    public static Player musicPlayer;

    // --- Player data (up to 5 saved players) ---
    private static final int PLAYER_COUNT = 5;
    private String[] playerNames = new String[PLAYER_COUNT];
    private int[] playerScores = new int[PLAYER_COUNT];
    private byte[] playerRanks = new byte[PLAYER_COUNT];
    private byte[] playerDamage = new byte[PLAYER_COUNT];
    private int selectedPlayer;

    // --- Main menu items ---
    private static final String[] menuItems = {
        "Single Fight", "Championship", "Help Mode"
    };
    public static final int MODE_SINGLE = 0;
    public static final int MODE_CHAMPIONSHIP = 1;
    public static final int MODE_HELP = 2;
    public int menuIndex = 0;

    // --- Canvas instances ---
    private MenuCanvas menuCanvas;
    private SplashCanvas splash;

    /**
     * Constructor - loads settings, player data, name entry screen,
     * and creates the intro sound player.
     */
    public WB_s60() {
        // instance is set first, because the inner canvases and the loader thread reach the MIDlet
        // through this static.
        instance = this;
        loadSettings();
        loadPlayers();
        // Players must be loaded before this, because the NameEntryCanvas constructor picks LOAD
        // or CREATE from playerNames[0].
        nameCanvas = new NameEntryCanvas(this);
        System.gc();
        try {
            // If creation fails, the exception is swallowed and introPlayer stays null; playIntro
            // and stopIntro catch the resulting exceptions.
            introPlayer = Manager.createPlayer(getClass().getResourceAsStream("/sounds/intro.amr"), "audio/amr");
            introPlayer.setLoopCount(1);
            introPlayer.prefetch();
        } catch (Exception ex) {
            System.out.println("Sound Error");
        }
        System.gc();
    }

    /**
     * Reads game settings from the RMS (Record Management System).
     * Uses defaults if no saved settings exist.
     */
    public void loadSettings() {
        // If the store cannot be opened, settings keeps its initial zeros, which means sound off.
        try {
            RecordStore rs = RecordStore.openRecordStore("box_setup", true);
            try {
                // Record 1 holds the four setting bytes in SETTING_* order.
                byte[] data = rs.getRecord(1);
                for (int i = 0; i < settings.length; i++) {
                    settings[i] = data[i];
                }
            } catch (InvalidRecordIDException e) {
                // A new store has no record 1. The defaults are sound on and the first option of
                // every other setting.
                settings = new byte[] {1, 0, 0, 0};
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        System.gc();
    }

    /**
     * Loads player records from RMS into the in-memory arrays.
     * Initializes empty players if no saved data exists.
     */
    public void loadPlayers() {
        // Slots are blanked first, so any slot without a readable record ends up empty.
        for (int i = 0; i < playerNames.length; i++) {
            playerNames[i] = "";
            playerScores[i] = 0;
            playerRanks[i] = 0;
            playerDamage[i] = 0;
        }
        try {
            // The store is opened without create: on the first run this throws, and the catch
            // below leaves all names empty.
            RecordStore rs = RecordStore.openRecordStore("box_player", false);
            try {
                byte[] raw = null;
                ByteArrayInputStream bis = null;
                DataInputStream dis = null;
                // Record IDs 1..n map to slots 0..n-1. This holds only because savePlayers
                // rebuilds the store each time, so IDs restart at 1 with no gaps.
                for (int i = 1; i <= rs.getNumRecords(); i++) {
                    raw = rs.getRecord(i);
                    try {
                        bis = new ByteArrayInputStream(raw);
                        dis = new DataInputStream(bis);
                        // Field order must match savePlayers: UTF name, int score, byte rank, byte
                        // damage.
                        playerNames[i - 1] = dis.readUTF();
                        playerScores[i - 1] = dis.readInt();
                        playerRanks[i - 1] = dis.readByte();
                        playerDamage[i - 1] = dis.readByte();
                        dis.close();
                        bis.close();
                    } catch (Exception e) {
                        // A record that fails to parse leaves that slot empty; later records still
                        // load.
                        playerNames[i - 1] = "";
                        playerScores[i - 1] = 0;
                        playerRanks[i - 1] = 0;
                        playerDamage[i - 1] = 0;
                    }
                }
            } catch (Exception e) {
            }
            rs.closeRecordStore();
            rs = null;
            System.gc();
        } catch (RecordStoreException e) {
            for (int i = 0; i < playerNames.length; i++) {
                playerNames[i] = "";
            }
        }
    }

    /**
     * Saves all player records to RMS, replacing any existing data.
     */
    public void savePlayers() {
        try {
            // The store is deleted and rebuilt so record IDs restart at 1, which loadPlayers
            // relies on. On the first save there is nothing to delete, and the exception is only
            // logged.
            RecordStore.deleteRecordStore("box_player");
        } catch (RecordStoreException ex) {
            System.out.println("RS exception: " + ex);
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("box_player", true);
            try {
                byte[] raw = null;
                ByteArrayOutputStream bos = null;
                DataOutputStream dos = null;
                for (int i = 0; i < playerNames.length; i++) {
                    // Empty slots are skipped, so saved players are compacted and a gap in the
                    // array closes up on the next load. NameEntryCanvas depends on filled slots
                    // starting at index 0.
                    if (playerNames[i].length() > 0) {
                        try {
                            bos = new ByteArrayOutputStream();
                            dos = new DataOutputStream(bos);
                            // Must mirror the read order in loadPlayers.
                            dos.writeUTF(playerNames[i]);
                            dos.writeInt(playerScores[i]);
                            dos.writeByte(playerRanks[i]);
                            dos.writeByte(playerDamage[i]);
                            raw = bos.toByteArray();
                            rs.addRecord(raw, 0, raw.length);
                            dos.close();
                            bos.close();
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
            }
            rs.closeRecordStore();
            rs = null;
            System.gc();
        } catch (RecordStoreException ex) {
            System.out.println("RS exception: " + ex);
        }
    }

    /**
     * Writes the current settings bytes to the RMS,
     * updating existing record or creating a new one.
     */
    public void saveSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("box_setup", true);
            byte[] data = new byte[settings.length];
            for (int i = 0; i < settings.length; i++) {
                data[i] = settings[i];
            }
            try {
                // Record 1 is overwritten. On a store with no records, addRecord creates it, and
                // the first record of a new store gets ID 1, the one loadSettings reads.
                rs.setRecord(1, data, 0, settings.length);
            } catch (InvalidRecordIDException e) {
                rs.addRecord(data, 0, settings.length);
            }
            rs.closeRecordStore();
            rs = null;
        } catch (RecordStoreException ex) {
            System.out.println("RS exception: " + ex);
        }
        System.gc();
    }

    /** Toggles sound between on and off. */
    public void toggleSound() {
        // 1 - x flips between 0 and 1 and relies on the byte holding only those values.
        settings[SETTING_SOUND] = (byte) (1 - settings[SETTING_SOUND]);
    }

    /** Returns true if sound is enabled in settings. */
    public boolean isSoundOn() {
        return settings[SETTING_SOUND] == 1;
    }

    /** Returns current difficulty level (0=easy, 1=hard). */
    public byte getDifficulty() {
        return settings[SETTING_DIFFICULTY];
    }

    /** Returns the selected round count index. */
    public byte getRounds() {
        return settings[SETTING_ROUNDS];
    }

    /** Returns the selected round time index. */
    public byte getTime() {
        return settings[SETTING_TIME];
    }

    /** Plays the intro/menu music if sound is enabled. */
    public void playIntro() {
        if (isSoundOn()) {
            try {
                // A started player is stopped before start. Any exception, including one from a
                // null player, is ignored.
                if (introPlayer.getState() == Player.STARTED) {
                    introPlayer.stop();
                }
                introPlayer.start();
            } catch (Exception ex) {
            }
        }
    }

    /** Plays a specific sound player if sound is enabled. */
    public void playSound(Player player) {
        if (isSoundOn()) {
            try {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                player.start();
            } catch (Exception ex) {
            }
        }
    }

    /** Stops the intro music player. */
    public void stopIntro() {
        // Does nothing while sound is off.
        if (isSoundOn()) {
            try {
                introPlayer.stop();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Called when the MIDlet starts - shows the splash screen.
     */
    public void startApp() {
        showSplash();
    }

    /**
     * Called when the MIDlet is paused.
     */
    public void pauseApp() {
    }

    /**
     * Called when the MIDlet is destroyed.
     * @param conditional whether the destroy is conditional
     */
    public void destroyApp(boolean conditional) {
    }

    /**
     * Shuts down and exits the MIDlet.
     */
    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // instance is cleared after notifyDestroyed, so nothing may use it afterwards.
        instance = null;
    }

    /**
     * Shows the fight canvas, set up for the given opponent index.
     * @param opponentIndex index of the chosen opponent
     */
    public void showFight(int opponentIndex) {
        // BattleCanvas is created once and reused; resetRound runs before the shared MainCanvas is
        // made current.
        if (battleCanvas == null) {
            battleCanvas = new BattleCanvas(instance);
        }
        battleCanvas.resetRound(opponentIndex);
        // Every screen makes the shared MainCanvas current rather than itself.
        Display.getDisplay(this).setCurrent(MainCanvas.getInstance());
    }

    /** Shows the player name entry canvas. */
    public void showPlayerEntry() {
        if (nameCanvas == null) {
            nameCanvas = new NameEntryCanvas(this);
        }
        Display.getDisplay(this).setCurrent(MainCanvas.getInstance());
        // The entry thread is restarted on every visit, in LOAD state too, because leaving for a
        // menu calls stopThread.
        nameCanvas.startThread();
        playIntro();
    }

    /** Shows the splash/loading canvas. */
    public void showSplash() {
        splash = new SplashCanvas(this);
        Display.getDisplay(this).setCurrent(MainCanvas.getInstance());
        splash.start();
        System.gc();
    }

    /** Shows the opponent selection menu screen. */
    public void showOpponentSelect() {
        if (menuCanvas == null) {
            menuCanvas = new MenuCanvas(this);
        }
        Display.getDisplay(this).setCurrent(MainCanvas.getInstance());
        menuCanvas.setScreen(MenuCanvas.SCREEN_OPPONENT);
        System.gc();
    }

    /** Shows the game type selection menu screen. */
    public void showGameType() {
        if (menuCanvas == null) {
            menuCanvas = new MenuCanvas(this);
        }
        Display.getDisplay(this).setCurrent(MainCanvas.getInstance());
        menuCanvas.setScreen(MenuCanvas.SCREEN_GAME_TYPE);
        System.gc();
    }

    /** Shows the settings menu screen. */
    public void showSettings() {
        if (menuCanvas == null) {
            menuCanvas = new MenuCanvas(this);
        }
        Display.getDisplay(this).setCurrent(MainCanvas.getInstance());
        menuCanvas.setScreen(MenuCanvas.SCREEN_SETTINGS);
        System.gc();
    }

    /** Shows the instructions/help menu screen. */
    public void showInstructions() {
        if (menuCanvas == null) {
            menuCanvas = new MenuCanvas(this);
        }
        Display.getDisplay(this).setCurrent(MainCanvas.getInstance());
        menuCanvas.setScreen(MenuCanvas.SCREEN_HELP);
        System.gc();
    }

    /** Shows the about menu screen. */
    public void showAbout() {
        if (menuCanvas == null) {
            menuCanvas = new MenuCanvas(this);
        }
        Display.getDisplay(this).setCurrent(MainCanvas.getInstance());
        menuCanvas.setScreen(MenuCanvas.SCREEN_ABOUT);
        System.gc();
    }

    /** Returns the currently selected player's name. */
    public String getSelectedName() {
        return playerNames[selectedPlayer];
    }

    /** Returns the max number of opponents the player can choose. */
    public int getMaxChoices() {
        // This is 10 minus damage, floored at 0: damage 10 gives 0 and damage 3 gives 7.
        int result = 9 - playerDamage[selectedPlayer] + 1;
        if (result < 0) {
            result = 0;
        }
        return result;
    }

    /** Returns the currently selected player's rank. */
    public int getSelectedRank() {
        return playerRanks[selectedPlayer];
    }

    /** Updates the selected player's rank and score after a fight. */
    public void updateScore(int newRank, int newScore) {
        // Rank is replaced and score is added. Damage is then lowered to the new rank if it is
        // above it, so rank 6 with damage 10 leaves damage 6. The result is saved to RMS at once.
        playerRanks[selectedPlayer] = (byte) newRank;
        playerScores[selectedPlayer] += newScore;
        if (playerDamage[selectedPlayer] > playerRanks[selectedPlayer]) {
            playerDamage[selectedPlayer] = playerRanks[selectedPlayer];
        }
        savePlayers();
    }

    /** Finishes and releases the splash canvas. */
    public void releaseSplash() {
        splash.finish();
        splash = null;
        System.gc();
    }

    /**
     * Splash screen/loading canvas that cycles through loading images
     * and shows a progress bar while loading resources.
     */
    public static class SplashCanvas extends FullCanvas implements Runnable {

        private int frame;
        private String[] imageNames;
        private long lastKeyTime;
        private boolean finished;
        private Thread thread;
        private Image image;
        final WB_s60 midlet;

        /**
         * Constructor - initializes the splash with image names.
         * @param midlet the parent MIDlet reference
         */
        public SplashCanvas(WB_s60 midlet) {
            this.midlet = midlet;
            imageNames = new String[]{
                "/logo.png",
                "/splash.png"
            };
            // Starts at -1 so that the first advance() in run() shows image 0.
            frame = -1;
        }

        /**
         * Handles key press to advance to the next splash frame.
         * @param keyCode the key that was pressed
         */
        protected void keyPressed(int keyCode) {
            lastKeyTime = System.currentTimeMillis();
            advance();
        }

        /**
         * Advances to the next splash frame and loads the image.
         * Starts background resource loading when the second frame
         * is shown.
         */
        private void advance() {
            frame++;
            // Finishing needs both conditions: every image shown and the loader done. The loader
            // only exists from frame 1 on, so until then the null check keeps the splash running.
            if (frame >= imageNames.length
                    && (midlet.loader != null && midlet.loader.loadedCount >= midlet.loader.totalAssets)) {
                finish();
            } else {
                if (frame < imageNames.length) {
                    try {
                        image = Image.createImage(imageNames[frame]);
                    } catch (Exception ex) {
                    }
                    MainCanvas.getInstance().setScreen(1, this);
                }
                // frame only increases, so the loader thread starts once per SplashCanvas. The
                // loader is assigned inside the thread, so midlet.loader stays null until the
                // ResourceLoader constructor returns.
                if (frame == 1) {
                    new Thread() {
                        public void run() {
                            midlet.loader = new ResourceLoader(instance);
                            midlet.loader.loadAssets();
                        }
                    }.start();
                }
            }
        }

        /**
         * Required canvas paint method (drawing is done in drawSplash).
         * @param g graphics context
         */
        public void paint(Graphics g) {
        }

        /**
         * Draws the splash image and loading progress bar.
         * @param g graphics context
         */
        public void drawSplash(Graphics g) {
            if (image != null) {
                // Draw centered splash image
                g.drawImage(image, getWidth() / 2, getHeight() / 2,
                        Graphics.VCENTER | Graphics.HCENTER);

                // Draw progress bar while loading
                if (midlet.loader != null
                        && midlet.loader.loadedCount < midlet.loader.totalAssets) {
                    // The bar width scales 80 px by progress, multiplying before dividing so
                    // integer division does not drop to 0: 3 of 12 assets gives 20 px. The
                    // enclosing check means totalAssets exceeds loadedCount, so the divisor is
                    // non-zero whenever loadedCount is non-negative.
                    g.setColor(0xff0000);
                    g.fillRoundRect(getWidth() / 2 - 40, getHeight() - 34,
                            80 * midlet.loader.loadedCount / midlet.loader.totalAssets,
                            10, 6, 6);
                }
            }
        }

        /**
         * Starts the splash animation thread.
         */
        public void start() {
            // A running thread is flagged to stop before a new one is started.
            if (thread != null) {
                finish();
                thread = null;
            }
            MainCanvas.getInstance().setScreen(1, this);
            thread = new Thread(this);
            thread.start();
        }

        /**
         * Signals the splash thread to stop.
         */
        public void finish() {
            finished = true;
        }

        /**
         * Thread loop that auto-advances frames every 3 seconds
         * until finished. Then shows the player name entry screen.
         */
        public void run() {
            finished = false;
            lastKeyTime = System.currentTimeMillis();
            advance();

            while (!finished) {
                // Frames auto-advance every 3 s only while no loader exists. Once loading has
                // begun, later frames come from key presses. The loop otherwise ends only when
                // finish() is called, for example through releaseSplash.
                if (System.currentTimeMillis() - lastKeyTime > 3000 && midlet.loader == null) {
                    lastKeyTime = System.currentTimeMillis();
                    advance();
                }
                MainCanvas.getInstance().setScreen(1, this);
                try {
                    Thread.sleep(50);
                } catch (Exception ex) {
                }
            }
            // The image is dropped before moving on, and the next screen is opened from this
            // splash thread.
            image = null;
            System.gc();

            // Transition to player name entry
            midlet.showPlayerEntry();
        }
    }

    /**
     * Generic menu canvas used for settings, help, about,
     * opponent selection, and game type selection screens.
     */
    public static class MenuCanvas extends FullCanvas {

        // Screen type constants
        public static final int SCREEN_SETTINGS = 0;
        public static final int SCREEN_HELP = 1;
        public static final int SCREEN_ABOUT = 2;
        public static final int SCREEN_OPPONENT = 3;
        public static final int SCREEN_GAME_TYPE = 4;

        private int screen;
        private String[] titles;
        private Image background;
        private Image cursor;
        private int cursorIndex;
        private Image statImage;
        private String[] aboutLines;
        private String[] helpLines;
        private final WB_s60 midlet;

        /**
         * Constructor - initializes screen titles, about/help text,
         * and loads UI images.
         * @param midlet the parent MIDlet reference
         */
        public MenuCanvas(WB_s60 midlet) {
            this.midlet = midlet;
            titles = new String[]{
                "SETTINGS",
                "HELP",
                "ABOUT",
                "SELECT OPPONENT",
                "GAME TYPE"
            };
            aboutLines = new String[]{
                "(c) Developer:",
                "devstudio.example",
                "",
                "(c) Publisher:",
                "publisher.example"
            };
            helpLines = new String[]{
                "Controls:",
                "Press [1][3][4][6][7][9]",
                "once or twice to hit,",
                "Press [2] to block face,",
                "Press [*][#] to move,",
                "Press Right Soft Key",
                "to end fight."
            };
            try {
                background = Image.createImage("/images/background.png");
                cursor = Image.createImage("/images/cursor.png");
                statImage = Image.createImage("/images/stat.png");
            } catch (Exception ex) {
            }
        }

        /**
         * Displays the specified menu screen.
         * @param screenIndex the screen type to show
         */
        public void setScreen(int screenIndex) {
            System.out.println("init");
            screen = screenIndex;
            // Switching screens always resets the cursor to the first row.
            cursorIndex = 0;
            MainCanvas.getInstance().setScreen(2, this);
        }

        /**
         * Ignores direct key presses; keys are delivered through handleKey.
         * @param keyCode the key that was pressed
         */
        protected void keyPressed(int keyCode) {
        }

        /**
         * Processes a key action based on the current screen.
         * Handles cursor movement, selection, and back navigation.
         * Settings screen cycles options; game type/opponent select navigates.
         * @param keyCode the key that was pressed
         */
        protected void handleKey(int keyCode) {
            // Soft right (back) key - return to menu
            if (keyCode == -7) {
                // Settings reach RMS only when leaving this screen with back.
                if (screen == SCREEN_SETTINGS) {
                    instance.saveSettings();
                }
                if (screen == SCREEN_OPPONENT) {
                    // Go back to game type selection
                    screen = SCREEN_GAME_TYPE;
                    MainCanvas.getInstance().setScreen(2, this);
                } else {
                    midlet.showPlayerEntry();
                }
            }

            // Opponent selection screen
            if (screen == SCREEN_OPPONENT) {
                // This block comes before the game-type block, so the fire press that switches
                // game type to opponent select below is not also read as an opponent pick.
                // maxChoices is 11 minus rank, capped at 9: rank 10 gives 1 entry, rank 5 gives 6,
                // and rank 2 or lower gives 9.
                int maxChoices = 9 - midlet.playerRanks[midlet.selectedPlayer] + 2;
                if (maxChoices > 9) {
                    maxChoices = 9;
                }
                // Cursor up
                if (keyCode == '2' || keyCode == -1) {
                    // Up wraps to the last entry, while down (below) stops at the last entry.
                    cursorIndex = cursorIndex > 0 ? cursorIndex - 1 : maxChoices - 1;
                    MainCanvas.getInstance().setScreen(2, this);
                } else // Cursor down
                if (keyCode == '8' || keyCode == -2) {
                    cursorIndex = cursorIndex < maxChoices - 1 ? cursorIndex + 1 : cursorIndex;
                    MainCanvas.getInstance().setScreen(2, this);
                } else // Select opponent
                if (keyCode == '5' || getGameAction(keyCode) == FIRE || keyCode == -6) {
                    // cursorIndex is passed on as the opponent index.
                    instance.showFight(cursorIndex);
                }
            }

            // Game type selection screen
            if (screen == SCREEN_GAME_TYPE) {
                // Number keys report their character codes, so '2' and '8' compare directly with
                // keyCode; -1 and -2 are the up and down codes.
                if (keyCode == '2' || keyCode == -1) {
                    midlet.menuIndex = midlet.menuIndex > 0 ? midlet.menuIndex - 1 : menuItems.length - 1;
                    MainCanvas.getInstance().setScreen(2, this);
                } else if (keyCode == '8' || keyCode == -2) {
                    midlet.menuIndex = midlet.menuIndex < menuItems.length - 1 ? midlet.menuIndex + 1 : midlet.menuIndex;
                    MainCanvas.getInstance().setScreen(2, this);
                } else if (keyCode == '5' || getGameAction(keyCode) == FIRE || keyCode == -6) {
                    // Help mode skips the opponent list and starts against opponent 0.
                    if (midlet.menuIndex == MODE_HELP) {
                        instance.showFight(0);
                    } else {
                        screen = SCREEN_OPPONENT;
                        cursorIndex = 0;
                        MainCanvas.getInstance().setScreen(2, this);
                    }
                }
            }

            // Settings screen - cursor movement and option cycling
            if (screen == SCREEN_SETTINGS) {
                // Up and down both wrap over the four labels. Fire steps the stored option index
                // through its settingOptions row and back to 0 (rounds: 0, 1, 2, 0), keeping
                // settings[i] a valid column for drawScreen. Changes stay in memory until back
                // saves them.
                if (keyCode == '2' || keyCode == -1) {
                    cursorIndex = cursorIndex > 0 ? cursorIndex - 1 : settingLabels.length - 1;
                    MainCanvas.getInstance().setScreen(2, this);
                } else if (keyCode == '8' || keyCode == -2) {
                    cursorIndex = cursorIndex < settingLabels.length - 1 ? cursorIndex + 1 : 0;
                    MainCanvas.getInstance().setScreen(2, this);
                } else if (keyCode == '5' || getGameAction(keyCode) == FIRE || keyCode == -6) {
                    // Cycle through options for the selected setting
                    midlet.settings[cursorIndex] = (byte) (midlet.settings[cursorIndex] < settingOptions[cursorIndex].length - 1
                            ? midlet.settings[cursorIndex] + 1 : 0);
                    MainCanvas.getInstance().setScreen(2, this);
                }
            }
        }

        /**
         * Required canvas paint method.
         * @param g graphics context
         */
        public void paint(Graphics g) {
        }

        /**
         * Renders the active menu screen including background,
         * title, content, and softkey labels.
         * @param g graphics context
         */
        public void drawScreen(Graphics g) {
            // Draw background
            if (background != null) {
                g.drawImage(background, getWidth() / 2, getHeight() / 2,
                        Graphics.VCENTER | Graphics.HCENTER);
            }

            // Draw title with shadow
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(0xffff00);
            g.drawString(titles[screen], getWidth() / 2 + 1, 11,
                    Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xff0000);
            g.drawString(titles[screen], getWidth() / 2 + 0, 10,
                    Graphics.TOP | Graphics.HCENTER);

            // Draw content items
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(0xffffff);

            // Opponent selection list
            if (screen == SCREEN_OPPONENT) {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                int maxChoices = 9 - midlet.playerRanks[midlet.selectedPlayer] + 2;
                if (maxChoices > 9) {
                    maxChoices = 9;
                }
                // The list shows a window of three rows. Once the cursor passes row 2, the window
                // scrolls so the cursor stays on the bottom row. Example: cursorIndex 5 shows rows
                // 3 to 5 and draws the frame at y 130.
                int startIndex = 0;
                if (cursorIndex > 2) {
                    startIndex = cursorIndex - 2;
                }
                for (int i = startIndex; i < maxChoices; i++) {
                    if (i > 2 + startIndex) {
                        break; // Only show 3 items at a time
                    }
                    int y = (i - startIndex) * 45 + 30;
                    // Labels count down from 9 and skip the player's own rank: with playerRanks 5,
                    // rows 3, 4 and 5 read 7, 6 and 4.
                    int rankNum = 9 - i;
                    if (rankNum >= midlet.playerRanks[midlet.selectedPlayer]) {
                        rankNum++;
                    }
                    // Head portraits repeat every six opponents (the six head sets). Names and stat
                    // arrays are indexed by i directly, so they need at least nine entries.
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.clipRect(0, 0, getWidth(), getHeight());
                    // Draw fighter head portrait
                    g.drawImage(midlet.loader.headImages[i % GameData.HEAD_SLOTS][0], getWidth() / 2 - 50,
                            y + 10 + 5, Graphics.TOP | Graphics.LEFT);
                    // Draw rank number
                    g.setColor(0xffffff);
                    g.drawString(rankNum + ".", getWidth() / 2 - 50 - 10, y + 10 + 2,
                            Graphics.TOP | Graphics.RIGHT);
                    // Draw fighter name
                    g.drawString(GameData.OPPONENT_NAMES[i], 70 + 72, y + 10 + 2,
                            Graphics.TOP | Graphics.HCENTER);
                    // Draw stat bars (power, speed, health)
                    g.drawImage(statImage, getWidth() / 2 - 60 + 45, y + 10 + 11,
                            Graphics.TOP | Graphics.LEFT);
                    // Stat values are percentages drawn on a 45 px bar: 80 gives 36 px.
                    g.setColor(0xff0000);
                    g.fillRect(getWidth() / 2 - 60 + 91, y + 10 + 15,
                            45 * GameData.powerLevels[i] / 100, 3);
                    g.setColor(0xff);
                    g.fillRect(getWidth() / 2 - 60 + 91, y + 10 + 25,
                            45 * GameData.speedLevels[i] / 100, 3);
                    g.setColor(0xff00);
                    g.fillRect(getWidth() / 2 - 60 + 91, y + 10 + 35,
                            45 * GameData.healthLevels[i] / 100, 3);
                }
                // Draw selection cursor
                g.setColor(0xffffff);
                g.drawRect(getWidth() / 2 - 80, 10 + (cursorIndex - startIndex) * 45 + 30, 160, 40);
            }
            // Settings screen - show label/value pairs
            if (screen == SCREEN_SETTINGS) {
                for (int i = 0; i < settingLabels.length; i++) {
                    g.drawString(settingLabels[i], 40, 55 + i * 25, Graphics.TOP | Graphics.LEFT);
                    // settings[i] is used as a column index, so stored values must stay inside
                    // each row of settingOptions.
                    g.drawString(settingOptions[i][midlet.settings[i]], 140, 55 + i * 25, Graphics.TOP | Graphics.HCENTER);
                }
                g.drawImage(cursor, 20, 53 + cursorIndex * 25,
                        Graphics.TOP | Graphics.HCENTER);
            }
            // Game type selection - cursor and selection
            if (screen == SCREEN_GAME_TYPE) {
                for (int i = 0; i < menuItems.length; i++) {
                    g.drawString(menuItems[i], 50, 55 + i * 25, Graphics.TOP | Graphics.LEFT);
                }
                g.drawImage(cursor, 20, 53 + midlet.menuIndex * 25,
                        Graphics.TOP | Graphics.HCENTER);
            }
            // Help screen - show controls text
            if (screen == SCREEN_HELP) {
                for (int i = 0; i < helpLines.length; i++) {
                    g.drawString(helpLines[i], getWidth() / 2 + 1, 40 + g.getFont().getHeight() * i + 1, Graphics.TOP | Graphics.HCENTER);
                }
            }
            // About screen - show developer/publisher info
            if (screen == SCREEN_ABOUT) {
                for (int i = 0; i < aboutLines.length; i++) {
                    g.drawString(aboutLines[i], getWidth() / 2 + 1, 60 + g.getFont().getHeight() * i + 1, Graphics.TOP | Graphics.HCENTER);
                }
            }

            // Draw right softkey bar (Back label)
            int[] polyX = new int[4];
            int[] polyY = new int[4];
            polyX[0] = getWidth();
            polyX[1] = getWidth() - 50;
            polyX[2] = getWidth() - 60;
            polyX[3] = getWidth();
            polyY[0] = getHeight() - 14;
            polyY[1] = getHeight() - 14;
            polyY[2] = getHeight();
            polyY[3] = getHeight();
            // fillPolygon takes an ARGB colour; alpha 0x99 makes the soft key bar translucent
            // white.
            DirectUtils.getDirectGraphics(g).fillPolygon(polyX, 0, polyY, 0, 4, 0x99ffffff);

            // Draw left softkey bar (Select label) unless About/Help
            if (screen != SCREEN_HELP && screen != SCREEN_ABOUT) {
                polyX[0] = 0;
                polyX[1] = 50;
                polyX[2] = 60;
                polyX[3] = 0;
                polyY[0] = getHeight() - 14;
                polyY[1] = getHeight() - 14;
                polyY[2] = getHeight();
                polyY[3] = getHeight();
                DirectUtils.getDirectGraphics(g).fillPolygon(polyX, 0, polyY, 0, 4, 0x99ffffff);
            }

            g.setColor(0x0);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            if (screen != SCREEN_HELP && screen != SCREEN_ABOUT) {
                g.drawString("Select", 8, getHeight() - 0,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
            g.drawString("Back", getWidth() - 8, getHeight() - 0,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Canvas for the main screen with three states:
     * OPTIONS (main menu), LOAD (saved player list) and CREATE (name entry).
     */
    public static class NameEntryCanvas extends FullCanvas implements Runnable {

        private int nextIndex;
        private int prevIndex;
        public int optionIndex;
        private int optionCount;
        private Image menuItemsImage;
        private Image splashImage;

        // Screen states
        private int STATE_OPTIONS;
        private int STATE_LOAD;
        private int STATE_CREATE;
        private int state;

        // Name editing fields
        private static final int MAX_NAME_INDEX = 7;
        private static final int SHORT_NAME_LENGTH = 4;
        private int scratchIndex;
        private int pendingIndex;
        private int cursorPos;
        private static final int MAX_NAME_LENGTH = 8;
        private byte[] nameChars = new byte[MAX_NAME_LENGTH];
        private int frameCounter;

        // Key repeat timing
        private long lastKeyTime = 0;
        private int letterCycle;
        private int lastKey;
        private char[][] keypadLetters = new char[][]{
            {'A', 'B', 'C'},
            {'D', 'E', 'F'},
            {'G', 'H', 'I'},
            {'J', 'K', 'L'},
            {'M', 'N', 'O'},
            {'P', 'Q', 'R', 'S'},
            {'T', 'U', 'V'},
            {'W', 'X', 'Y', 'Z'}
        };

        private Thread thread;
        public boolean stopRequested;
        private final WB_s60 midlet;

        /**
         * Constructor - loads image resources and sets initial screen
         * state based on whether any player is saved.
         * @param midlet the parent MIDlet reference
         */
        public NameEntryCanvas(WB_s60 midlet) {
            this.midlet = midlet;
            // nextIndex and prevIndex serve only as direction tokens for changeOption.
            nextIndex = 1;
            prevIndex = 2;
            optionIndex = 0;
            // Five options, matching cases 0 to 4 in keyPressed and the five equal bands of
            // menu_items.png.
            optionCount = 5;
            STATE_OPTIONS = 0;
            STATE_LOAD = 1;
            STATE_CREATE = 2;

            try {
                menuItemsImage = Image.createImage("/images/menu_items.png");
                splashImage = Image.createImage("/splash.png");
            } catch (Exception ex) {
            }

            // After a load, filled slots always start at 0, so an empty slot 0 means no saved
            // players and the name editor opens directly.
            state = STATE_OPTIONS;

            // Set initial screen state based on existing saves
            if (midlet.playerNames[0].length() == 0) {
                state = STATE_CREATE;
            } else {
                state = STATE_LOAD;
            }
        }

        /**
         * Sets the name from a string, padding with zeros.
         * @param name the name string to load
         */
        public void setName(String name) {
            // Cells past the name are zeroed; 0 marks an empty cell throughout the editor. The
            // name must fit in eight bytes.
            for (int i = 0; i < nameChars.length; i++) {
                if (i < name.length()) {
                    nameChars[i] = name.getBytes()[i];
                } else {
                    nameChars[i] = 0;
                }
            }
            cursorPos = name.length();
            // A full eight-letter name leaves the cursor on index 7, so nameChars[cursorPos] stays
            // in bounds.
            if (cursorPos == MAX_NAME_LENGTH) {
                cursorPos--;
            }
        }

        /**
         * Returns the current name up to the cursor position.
         * @return the player name
         */
        public String getName() {
            // Only cells before cursorPos count, so a letter still under the cursor is left out.
            return new String(nameChars, 0, cursorPos);
        }

        /**
         * Called when the canvas is shown - starts the thread if
         * in CREATE state.
         */
        protected void showNotify() {
            if (state == STATE_CREATE) {
                startThread();
            }
        }

        /**
         * Called when the canvas is hidden.
         */
        protected void hideNotify() {
        }

        /**
         * Starts the name entry thread for cursor blinking and
         * auto-advance.
         */
        public void startThread() {
            // Any earlier thread is flagged to stop before the new one starts.
            if (thread != null) {
                stopThread();
                thread = null;
            }
            thread = new Thread(this);
            thread.start();
        }

        /**
         * Signals the name entry thread to stop.
         */
        public void stopThread() {
            stopRequested = true;
        }

        /**
         * Thread loop for cursor blinking and key auto-advance.
         * Advances cursor position after 1 second of no key input.
         */
        public void run() {
            stopRequested = false;
            // A newer thread clears the flag as it starts, so an older one also ends once it is no
            // longer the canvas's thread.
            while (!stopRequested && thread == Thread.currentThread()) {
                frameCounter++;
                // After 1 s without a key, the current letter is committed: the next tap starts a
                // fresh cycle, and the cursor moves past a filled cell but never beyond index 7.
                // This runs on every idle tick but moves only once per letter, since the new cell
                // is empty.
                if (System.currentTimeMillis() - lastKeyTime > 1000) {
                    letterCycle = -1;
                    if (nameChars[cursorPos] != 0 && cursorPos < MAX_NAME_INDEX) {
                        cursorPos++;
                    }
                }
                MainCanvas.getInstance().setScreen(3, this);
                Thread.yield();
                try {
                    // Ticks are 200 ms apart; the parity of frameCounter toggles the cursor
                    // underline, so it blinks at that rate.
                    Thread.sleep(200);
                } catch (Exception ex) {
                }
            }
        }

        /**
         * Required canvas paint method.
         * @param g graphics context
         */
        protected void paint(Graphics g) {
        }

        /**
         * Renders the name entry screen including splash image
         * and either the options menu or player load/create UI.
         * @param g graphics context
         */
        public void drawScreen(Graphics g) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.clipRect(0, 0, getWidth(), getHeight());
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0x0, 0x0, 0x0);

            if (splashImage != null) {
                g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            // Draw menu items image (only visible portion)
            if (menuItemsImage != null) {
                // menu_items.png is a vertical strip of optionCount equal bands. The clip shows
                // one band at y 175, and the image is shifted up by the band height times
                // optionIndex. With a 100 px image, option 2 is drawn at y 135.
                g.setClip(0, 175, getWidth(), menuItemsImage.getHeight() / optionCount);
                g.clipRect(0, 175, getWidth(), menuItemsImage.getHeight() / optionCount);
                g.drawImage(menuItemsImage, getWidth() / 2,
                        175 - menuItemsImage.getHeight() / optionCount * optionIndex,
                        Graphics.TOP | Graphics.HCENTER);
            }

            g.setClip(0, 0, getWidth(), getHeight());
            g.clipRect(0, 0, getWidth(), getHeight());

            // --- LOAD PLAYER screen ---
            if (state == STATE_LOAD) {
                // Draw semi-transparent panel
                int[] polyX = new int[4];
                int[] polyY = new int[4];
                polyX[0] = 10;
                polyX[1] = getWidth() - 10;
                polyX[2] = getWidth() - 10;
                polyX[3] = 10;
                polyY[0] = 70;
                polyY[1] = 70;
                polyY[2] = getHeight() - 20;
                polyY[3] = getHeight() - 20;
                DirectUtils.getDirectGraphics(g).fillPolygon(polyX, 0, polyY, 0, 4, 0x99ffffff);

                // Softkey bars
                polyX[0] = getWidth();
                polyX[1] = getWidth() - 50;
                polyX[2] = getWidth() - 60;
                polyX[3] = getWidth();
                polyY[0] = getHeight() - 14;
                polyY[1] = getHeight() - 14;
                polyY[2] = getHeight();
                polyY[3] = getHeight();
                DirectUtils.getDirectGraphics(g).fillPolygon(polyX, 0, polyY, 0, 4, 0x99ffffff);

                polyX[0] = 0;
                polyX[1] = 50;
                polyX[2] = 60;
                polyX[3] = 0;
                polyY[0] = getHeight() - 14;
                polyY[1] = getHeight() - 14;
                polyY[2] = getHeight();
                polyY[3] = getHeight();
                DirectUtils.getDirectGraphics(g).fillPolygon(polyX, 0, polyY, 0, 4, 0x99ffffff);

                g.setColor(0x0);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString("LOAD PLAYER", getWidth() / 2, 75,
                        Graphics.TOP | Graphics.HCENTER);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

                // Table headers
                g.drawString("NAME", 20, 95, Graphics.TOP | Graphics.LEFT);
                g.drawString("SCORE", 105, 95, Graphics.TOP | Graphics.HCENTER);
                g.drawString("RANK", 145, 95,
                        Graphics.TOP | Graphics.HCENTER);

                // List all saved players
                for (int i = 0; i < midlet.playerNames.length; i++) {
                    // Rows are 15 px apart from y 110; the selected slot gets a white bar.
                    int y = 95 + (i + 1) * 15;
                    g.setColor(0xffffff);
                    if (i == midlet.selectedPlayer) {
                        g.fillRect(10, y - 1, getWidth() - 20, 13);
                    }
                    g.setColor(0x0);
                    if (midlet.playerNames[i].length() > 0) {
                        g.drawString(midlet.playerNames[i], 20, y,
                                Graphics.TOP | Graphics.LEFT);
                        g.drawString("" + midlet.playerScores[i], 105, y,
                                Graphics.TOP | Graphics.HCENTER);
                        g.drawString("" + midlet.playerRanks[i], 145, y,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                }

                // Softkeys - Select (greyed if empty) and Create
                if (midlet.playerNames[0].length() > 0) {
                    // Select is grey when slot 0 is empty, meaning no saved players.
                    g.setColor(0x0);
                } else {
                    g.setColor(0x999999);
                }
                g.drawString("Select", 8, getHeight() - 0,
                        Graphics.BOTTOM | Graphics.LEFT);
                // Create is grey once the last slot is taken, the same test keyPressed uses before
                // switching to CREATE.
                if (midlet.playerNames[midlet.playerNames.length - 1].length() == 0) {
                    g.setColor(0x0);
                } else {
                    g.setColor(0x999999);
                }
                g.drawString("Create", getWidth() - 8, getHeight() - 0,
                        Graphics.BOTTOM | Graphics.RIGHT);
            }

            // --- CREATE PLAYER screen ---
            if (state == STATE_CREATE) {
                // Draw semi-transparent panel
                int[] polyX = new int[4];
                int[] polyY = new int[4];
                polyX[0] = 10;
                polyX[1] = getWidth() - 10;
                polyX[2] = getWidth() - 10;
                polyX[3] = 10;
                polyY[0] = 70;
                polyY[1] = 70;
                polyY[2] = getHeight() - 40;
                polyY[3] = getHeight() - 40;
                DirectUtils.getDirectGraphics(g).fillPolygon(polyX, 0, polyY, 0, 4, 0x99ffffff);

                // Softkey bars
                polyX[0] = getWidth();
                polyX[1] = getWidth() - 50;
                polyX[2] = getWidth() - 60;
                polyX[3] = getWidth();
                polyY[0] = getHeight() - 14;
                polyY[1] = getHeight() - 14;
                polyY[2] = getHeight();
                polyY[3] = getHeight();
                DirectUtils.getDirectGraphics(g).fillPolygon(polyX, 0, polyY, 0, 4, 0x99ffffff);

                polyX[0] = 0;
                polyX[1] = 50;
                polyX[2] = 60;
                polyX[3] = 0;
                polyY[0] = getHeight() - 14;
                polyY[1] = getHeight() - 14;
                polyY[2] = getHeight();
                polyY[3] = getHeight();
                DirectUtils.getDirectGraphics(g).fillPolygon(polyX, 0, polyY, 0, 4, 0x99ffffff);

                g.setColor(0x0);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString("CREATE PLAYER", getWidth() / 2, 75,
                        Graphics.TOP | Graphics.HCENTER);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

                int nameBoxY = 110;
                // Draw name entry box
                g.drawRoundRect(40, nameBoxY, getWidth() - 80, g.getFont().getHeight() + 5, 4, 4);
                g.drawRoundRect(40 + 1, nameBoxY + 1, getWidth() - 80 - 2, g.getFont().getHeight() + 3, 4, 4);

                // Draw each character with shadow
                for (int i = 0; i < nameChars.length; i++) {
                    // Letters sit 11 px apart starting at x 50; zero cells are skipped.
                    if (nameChars[i] > 0) {
                        g.setColor(0xffffff);
                        g.drawString("" + (char) nameChars[i], 51 + 11 * i, nameBoxY + 16 + 2, Graphics.BOTTOM | Graphics.HCENTER);
                        g.setColor(0x0);
                        g.drawString("" + (char) nameChars[i], 50 + 11 * i, nameBoxY + 16 + 1, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }

                // Draw blinking underline cursor
                if (cursorPos < MAX_NAME_LENGTH) {
                    // Odd frameCounter values draw the underline, which gives the blink paced by
                    // run().
                    if (frameCounter % 2 == 1) {
                        for (int i = 0; i < 2; i++) {
                            g.setColor(0xffffff);
                            g.drawLine(46 + 11 * cursorPos, 16 + nameBoxY + i, 55 + 11 * cursorPos, 16 + nameBoxY + i);
                            g.setColor(0x0);
                            g.drawLine(46 - 1 + 11 * cursorPos, 15 + nameBoxY + i, 55 - 1 + 11 * cursorPos, 15 + nameBoxY + i);
                        }
                    }
                }

                // Select is grey until a letter has been committed, matching the cursorPos > 0
                // test on confirm.
                if (cursorPos > 0) {
                    g.setColor(0x0);
                } else {
                    g.setColor(0x999999);
                }
                g.drawString("Select", 8, getHeight() - 0,
                        Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("Clear", getWidth() - 8, getHeight() - 0,
                        Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

        /**
         * Processes key input for the OPTIONS, LOAD and CREATE states.
         * In OPTIONS: up/down navigates, select enters menu.
         * In LOAD: up/down selects player, select loads, right-soft creates.
         * In CREATE: number keys enter letters with multi-tap cycling,
         *            the clear key or right softkey deletes, left softkey confirms.
         * @param keyCode the key that was pressed
         */
        protected void keyPressed(int keyCode) {
            // OPTIONS state - menu navigation for main game modes
            if (state == STATE_OPTIONS) {
                // This block runs before the LOAD check, so the press that moves LOAD to OPTIONS
                // further down is not also taken as an option choice. Either soft key or fire
                // picks the highlighted option, and any handled key here stops the intro music.
                if (keyCode == -6 || keyCode == -7 || keyCode == '5'
                        || getGameAction(keyCode) == FIRE) {
                    if (optionIndex == 0) {
                        stopThread();
                        instance.showGameType();
                    } else if (optionIndex == 1) {
                        stopThread();
                        instance.showSettings();
                    } else if (optionIndex == 2) {
                        stopThread();
                        instance.showInstructions();
                    } else if (optionIndex == 3) {
                        stopThread();
                        instance.showAbout();
                    } else if (optionIndex == 4) {
                        stopThread();
                        exitApp();
                    }
                    midlet.stopIntro();
                } else if (keyCode == '4' || keyCode == -3 || keyCode == '2' || keyCode == -1) {
                    changeOption(prevIndex);
                    midlet.stopIntro();
                } else if (keyCode == '6' || keyCode == -4 || keyCode == '8' || keyCode == -2) {
                    changeOption(nextIndex);
                    midlet.stopIntro();
                }
            }

            // LOAD state - select or create player
            if (state == STATE_LOAD) {
                // CREATE is the else-branch of this LOAD check, so the right soft key that
                // switches LOAD to CREATE is not also handled as a delete in the same press.
                if (keyCode == '2' || keyCode == -1) {
                    // Move selection up
                    midlet.selectedPlayer = midlet.selectedPlayer > 0 ? midlet.selectedPlayer - 1 : 0;
                    MainCanvas.getInstance().setScreen(3, this);
                } else if (keyCode == '8' || keyCode == -2) {
                    // Move selection down
                    midlet.selectedPlayer = midlet.selectedPlayer < midlet.playerNames.length - 1
                            ? midlet.selectedPlayer + 1 : midlet.selectedPlayer;
                    // Limit selection to existing players
                    if (midlet.playerNames[midlet.selectedPlayer].length() == 0) {
                        // Stepping back works because filled slots are contiguous from 0. With no
                        // players, the selection returns to 0.
                        midlet.selectedPlayer--;
                    }
                    MainCanvas.getInstance().setScreen(3, this);
                } else if (keyCode == '5' || getGameAction(keyCode) == FIRE || keyCode == -6) {
                    // Select existing player
                    if (midlet.playerNames[midlet.selectedPlayer].length() > 0) {
                        state = STATE_OPTIONS;
                    }
                    MainCanvas.getInstance().setScreen(3, this);
                } else if (keyCode == -7) {
                    // Right softkey - create new player
                    if (midlet.playerNames[midlet.playerNames.length - 1].length() == 0) {
                        // A player can be created only while the last slot is empty.
                        setName("");
                        state = STATE_CREATE;
                        startThread();
                    }
                    MainCanvas.getInstance().setScreen(3, this);
                }
            } else // CREATE state - text entry with multi-tap
            if (state == STATE_CREATE) {
                // Handle key repeat for multi-tap letter entry
                if (lastKey != keyCode && keyCode != -8) {
                    // A different key, other than clear (-8), ends the letter under the cursor.
                    // The next tap starts a new cycle, and the cursor moves past a filled cell.
                    // Pressing the same key again keeps cycling the same cell.
                    letterCycle = -1;
                    if (nameChars[cursorPos] != 0 && cursorPos < MAX_NAME_INDEX) {
                        // Key changed, advance cursor
                        cursorPos++;
                    }
                }
                lastKeyTime = System.currentTimeMillis();
                lastKey = keyCode;

                // Backspace/delete
                if (keyCode == -8 || keyCode == -7) {
                    // If the cursor cell holds a letter, it is cleared and the cursor steps back.
                    // Otherwise the cursor steps back and clears the previous cell. Example: "AB"
                    // with the cursor on empty cell 2 clears B and leaves the cursor at 1. At cell
                    // 0 the cell is just cleared.
                    if (cursorPos > 0) {
                        if (nameChars[cursorPos] != 0) {
                            nameChars[cursorPos--] = 0;
                        } else {
                            nameChars[--cursorPos] = 0;
                        }
                    } else {
                        nameChars[cursorPos] = 0;
                    }
                }

                // Number key letter entry with multi-tap cycling
                if (cursorPos < MAX_NAME_LENGTH) {
                    // Keys 2 to 9 pick rows 0 to 7 of keypadLetters. Other keys leave keyNum at -1
                    // and type nothing. Repeated taps cycle through a row: 7 pressed five times
                    // gives P, Q, R, S, P.
                    int keyNum = -1;
                    switch (keyCode) {
                        case '2':
                            keyNum = 0;
                            break;
                        case '3':
                            keyNum = 1;
                            break;
                        case '4':
                            keyNum = 2;
                            break;
                        case '5':
                            keyNum = 3;
                            break;
                        case '6':
                            keyNum = 4;
                            break;
                        case '7':
                            keyNum = 5;
                            break;
                        case '8':
                            keyNum = 6;
                            break;
                        case '9':
                            keyNum = 7;
                            break;
                    }
                    if (keyNum >= 0) {
                        letterCycle++;
                        if (letterCycle >= keypadLetters[keyNum].length) {
                            letterCycle = 0;
                        }
                        nameChars[cursorPos] = (byte) keypadLetters[keyNum][letterCycle];
                    }
                }

                // Confirm name with the left softkey
                if (keyCode == -6 && cursorPos > 0) {
                    // Confirm needs cursorPos > 0, so a single letter still cycling at cell 0 is
                    // accepted only after the idle tick commits it.
                    stopThread();
                    // Step past a letter under the cursor so that getName includes it.
                    if (nameChars[cursorPos] != 0) {
                        cursorPos++;
                    }
                    state = STATE_LOAD;
                    addPlayer(getName());
                    // Reloading from RMS puts the slots in the compacted order savePlayers stored
                    // them in.
                    midlet.loadPlayers();
                    MainCanvas.getInstance().setScreen(3, this);
                }
            }
        }

        /**
         * Changes the highlighted menu option up or down.
         * @param direction nextIndex or prevIndex
         */
        private void changeOption(int direction) {
            System.gc();
            // Both directions wrap over 0 to optionCount - 1.
            if (direction == nextIndex) {
                optionIndex++;
                if (optionIndex >= optionCount) {
                    optionIndex = 0;
                }
            } else if (direction == prevIndex) {
                optionIndex--;
                if (optionIndex < 0) {
                    optionIndex = optionCount - 1;
                }
            }
            MainCanvas.getInstance().setScreen(3, this);
        }

        /**
         * Adds a new player to the list. Uses the first empty slot
         * (or the last slot if all are full).
         * @param name the player name to add
         */
        private void addPlayer(String name) {
            int index = midlet.playerNames.length - 1;
            // Scanning downward keeps the lowest empty index. With every slot full, the last slot
            // is overwritten.
            for (int i = midlet.playerNames.length - 1; i >= 0; i--) {
                if (midlet.playerNames[i].length() == 0) {
                    index = i;
                }
            }
            midlet.playerNames[index] = name;
            midlet.playerScores[index] = 0;
            // New players start at rank 10 and damage 10, so getMaxChoices gives 0 and the
            // opponent list shows one entry.
            midlet.playerRanks[index] = 10;
            midlet.playerDamage[index] = 10;
            midlet.selectedPlayer = index;
            midlet.savePlayers();
        }
    }
}
