/*
 * Runs one boxing match on a Nokia full-screen canvas. A thread started by startLoop calls
 * advanceFrame about every 25 ms, stepping a state machine through INTRO, SLIDE_IN, FIGHT, KO and
 * SLIDE_OUT, whose end calls endRound to start the next round or settle the match; paintScene
 * draws whatever those fields hold. During FIGHT number keys become Fighter actions, and the right
 * soft key opens a two-item pause menu that saves and restores the state. Round time is
 * wall-clock, with paused spans added to roundStartMillis so they do not count. resetRound starts
 * each match by clearing round and state and starting the loop.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Implements Runnable so the canvas itself is the body of its game thread; paint is empty and
 * drawing goes through paintScene.
 */
public class BattleCanvas extends FullCanvas implements Runnable {

    public WB_s60 midlet;

    /**
     * The running loop thread, or null when none; startLoop only creates a new one while this is
     * null.
     */
    private Thread thread;
    /**
     * Static, so it is shared by every instance: setting it ends whichever run loop is active at
     * its next check. startLoop clears it only when it creates a new thread.
     */
    public static boolean stopRequested;
    /**
     * While true, run keeps looping but skips advanceFrame; set by suspendGame and cleared by
     * startLoop.
     */
    private boolean suspended;

    /**
     * Wall-clock start of the current round, moved forward by resumeTimer so paused spans are
     * excluded.
     */
    private long roundStartMillis;
    /**
     * When the round timer was last paused; resumeTimer measures the pause from it.
     */
    private long pauseStartMillis;
    /**
     * Whole seconds of fighting in this round, recomputed from roundStartMillis each FIGHT frame;
     * zero also tells the timer methods that no time has been counted yet.
     */
    private int elapsedSeconds;

    /**
     * Sleep between loop passes; the real frame period is this plus the work of one pass.
     */
    private static final int FRAME_DELAY_MS = 25;
    /**
     * Round length in seconds, indexed by midlet.getTime().
     */
    private static final int[] ROUND_LIMITS = {60, 120, 180};

    /**
     * Counts advanced frames; paintScene uses its parity to blink the player's health bar while
     * blocking.
     */
    public long frameCount;
    public Random random;

    private Image barTop;
    private Image ring;
    private Image background;
    private Image rope;
    private Image bottomOrnament;
    private Image playerFaces;
    private Image meterBackground;
    private Image meterFill;
    private Image powerBar;
    private Image digitsImage;
    private Image roundDigits;
    private Image roundPanel;

    public Fighter player;
    public Fighter opponent;

    public static final int STATE_INTRO = 0;
    public static final int STATE_SLIDE_IN = 1;
    public static final int STATE_FIGHT = 2;
    public static final int STATE_KO = 3;
    public static final int STATE_SLIDE_OUT = 4;
    public static final int STATE_MENU = 5;
    /**
     * Current phase, one of the STATE_ values; advanceFrame moves it forward and the key handlers
     * switch to and from STATE_MENU.
     */
    public int state;
    /**
     * The state to return to when the menu is left; paintScene also reads it to keep drawing the
     * round panel behind the menu.
     */
    public int savedState;
    /**
     * Left x of the visible half of the round panel during INTRO and SLIDE_OUT, moved 4 px per
     * frame.
     */
    private int slideX = 0;
    /**
     * Fighter offset during SLIDE_IN, counted down from 100 to 0 in steps of 4; the player gets
     * its negative, the opponent its positive.
     */
    private int slideDistance = 0;

    public static final int POSE_GUARD = 4;
    public static final int POSE_HEAD = 4;
    public static final int POSE_LEFT = 1;
    public static final int POSE_RIGHT = 5;
    public static final int POSE_BODY = 5;
    public static final int POSE_HIGH = 3;
    public static final int STRIKE_SINGLE = 3;
    public static final int STRIKE_DOUBLE = 6;
    public static final int STRIKE_COMBO = 6;
    public static final int KEY_BLOCK = 2;

    public static final int KEY_HEAD = 2;

    public static final int KEY_BODY = 2;

    public static final int KEY_HIGH = 2;


    public static final int KEY_SPECIAL = 2;

    public static final int MENU_CONTINUE = 0;

    public static final int MENU_END = 1;

    /**
     * Round number now playing, 1 for the first round after resetRound calls endRound and 0 in
     * help mode; also drawn at the top.
     */
    private int round;
    private static final String[] MENU_ITEMS = {"Continue Game", "End Game"};
    /**
     * Index into MENU_ITEMS, flipped between 0 and 1 by the menu keys.
     */
    private int menuSelection = 0;
    /**
     * Set by endRound once the match is settled; makes paintScene draw the result box.
     */
    private boolean matchOver;

    /**
     * Tutorial page index into HELP_PAGES, advanced by advanceFrame.
     */
    private int helpPage;
    private static final String[][] HELP_PAGES = {
            {"Press [*] and [#]", "to move left and right"},
            {"Press [2] to block face,"},
            {"Press [1] and [3]", "to hit to head", "(single or double press)"},
            {"Press [4] and [6]", "to hit to body", "(single or double press)"},
            {"Press [7] and [9]", "for upperkot", "(single or double press)"},
            {"Press [Right Soft Key]", "to end Help Mode"}
    };

    /**
     * Tutorial flags, each set by keyPressed in help mode when that move is made, and cleared by
     * resetRound.
     */
    private boolean movedLeft;
    private boolean movedRight;
    private boolean blockedFace;
    private boolean punchedLeftHead;
    private boolean punchedRightHead;
    private boolean punchedLeftBody;
    private boolean punchedRightBody;
    private boolean punchedLeftUppercut;
    private boolean punchedRightUppercut;
    /**
     * Frames left before the help page turns; zero means no turn is pending.
     */
    private int pageTurnTimer = 0;
    private static final int PAGE_TURN_FRAMES = 20;

    /**
     * Set by markFinished; ends the FIGHT phase at the next frame, and endRound and paintScene
     * then judge the outcome by health rather than score.
     */
    private boolean finished;

    /**
     * Copies the shared images from the midlet's loader and creates both fighters. If reading the
     * loader throws, the trace is printed and the image fields not yet assigned stay null.
     */
    public BattleCanvas(WB_s60 midlet) {
        this.midlet = midlet;
        try {
            barTop = midlet.loader.menuTop;
            ring = midlet.loader.ring;
            background = midlet.loader.background;
            rope = midlet.loader.rope;
            bottomOrnament = midlet.loader.menuBottom;
            playerFaces = midlet.loader.faces;
            meterBackground = midlet.loader.healthBar;
            meterFill = midlet.loader.healthProgress;
            powerBar = midlet.loader.powerProgress;
            digitsImage = midlet.loader.digits;
            roundDigits = midlet.loader.roundIcon;
            roundPanel = midlet.loader.girl;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.random = new Random();
        this.player = new Fighter(this, Fighter.TYPE_PLAYER);
        this.opponent = new Fighter(this, Fighter.TYPE_OPPONENT);
    }

    /**
     * Draws nothing; the scene is drawn by paintScene with the Graphics it is given.
     */
    protected void paint(Graphics g) {
    }

    /**
     * Draws one full frame in layers: top bar with score, clock and round number, the ring and
     * faces, health bars, then the round panel or the fighters, the power bar, and last any help
     * text, pause menu or result box. Most parts are cut out of image strips by clipping to one
     * frame and shifting the image so that frame lands in the clip, which is why the clip is reset
     * to the whole screen after each part.
     */
    protected void paintScene(Graphics g) {
        // DirectGraphics is needed for the flipped panel image and the translucent menu fill.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        g.setClip(0, 0, getWidth(), getHeight());
        g.clipRect(0, 0, getWidth(), getHeight());
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Player score in five digits; higher digits are cut off by drawDigits.
        drawDigits(g, digitsImage, player.getScore(), 45, 1, 5);

        // Clamped because the FIGHT phase only ends once remainingSeconds goes below zero, and
        // help mode shows no clock.
        int remaining = remainingSeconds();
        if (remaining < 0) {
            remaining = 0;
        }
        if (midlet.menuIndex == WB_s60.MODE_HELP) {
            remaining = 0;
        }

        // Minutes and seconds, two digits each; for 125 seconds remaining this gives 02 and 05.
        drawDigits(g, digitsImage, remaining / 60, 124, 1, 2);
        drawDigits(g, digitsImage, remaining % 60, 136, 1, 2);

        // Draws glyph 10, the eleventh in the strip, at x 133 between the minute and second
        // fields.
        g.setClip(133, 1, digitsImage.getWidth(), digitsImage.getHeight() / 11);
        g.clipRect(133, 1, digitsImage.getWidth(), digitsImage.getHeight() / 11);
        g.drawImage(digitsImage, 133, 1 - digitsImage.getHeight() / 11 * 10, Graphics.TOP | Graphics.LEFT);


        // One digit is centred; two digits start one glyph width left of centre so the pair
        // straddles it.
        if (round < 10) {
            drawDigits(g, roundDigits, round, (getWidth() - roundDigits.getWidth()) / 2, 2, 1);
        } else {
            drawDigits(g, roundDigits, round, getWidth() / 2 - roundDigits.getWidth(), 2, 2);
        }

        g.setClip(0, 0, getWidth(), getHeight());
        g.clipRect(0, 0, getWidth(), getHeight());
        

        // Bar, ring and rope are stacked below the background image.
        g.drawImage(barTop, 0, background.getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawImage(ring, 0, background.getHeight() + barTop.getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawImage(rope, 0, background.getHeight() + 40, Graphics.TOP | Graphics.LEFT);
        
        
        
        g.setClip(3, 4, playerFaces.getWidth(), playerFaces.getHeight() / 5);
        g.clipRect(3, 4, playerFaces.getWidth(), playerFaces.getHeight() / 5);
        // Only the first of the five equal-height face frames is shown (frame 0).
        g.drawImage(playerFaces, 3, 4 - playerFaces.getHeight() / 5 * 0, Graphics.TOP | Graphics.LEFT);
        
        g.setClip(0, 0, getWidth(), getHeight());
        g.clipRect(0, 0, getWidth(), getHeight());

        // The opponent's head and health bar are left out in help mode, where the opponent is
        // neither updated nor drawn.
        if (midlet.menuIndex != WB_s60.MODE_HELP) {
            g.drawImage(opponent.headImages[0], getWidth() - opponent.headImages[0].getWidth() - 3, 4, Graphics.TOP | Graphics.LEFT);
        }
        if (midlet.menuIndex != WB_s60.MODE_HELP) {
            g.drawImage(meterBackground, getWidth() - meterBackground.getWidth(), background.getHeight(), Graphics.TOP | Graphics.LEFT);
            // While the player blocks, the left bar is drawn only on odd frames, so it blinks.
            if (!player.isBlocking() || frameCount % 2 == 1) {
                g.drawImage(meterBackground, 0, background.getHeight(), Graphics.TOP | Graphics.LEFT);
                if (player.getHealth() < player.getMaxHealth()) {
                    // The fill image is drawn only over the lost part, from healthWidth to the end
                    // of the bar. Example: a 40 px fill with health 75 of 100 gives healthWidth
                    // 30, so x 34 to 44 get the fill.
                    int healthWidth = meterFill.getWidth() * player.getHealth() / player.getMaxHealth();
                    g.setClip(4 + healthWidth, background.getHeight() + 3, meterFill.getWidth() - healthWidth, meterFill.getHeight());
                    g.clipRect(4 + healthWidth, background.getHeight() + 3, meterFill.getWidth() - healthWidth, meterFill.getHeight());
                    g.drawImage(meterFill, 4, background.getHeight() + 3, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // For the opponent the lost part starts at the bar's left end, so on both sides damage
        // grows from the edge nearest the screen centre.
        if (midlet.menuIndex != WB_s60.MODE_HELP && opponent.getHealth() < opponent.getMaxHealth()) {
            int healthWidth = meterFill.getWidth() * opponent.getHealth() / opponent.getMaxHealth();
            g.setClip(getWidth() - meterBackground.getWidth() + 4, background.getHeight() + 3, meterFill.getWidth() - healthWidth, meterFill.getHeight());
            g.clipRect(getWidth() - meterBackground.getWidth() + 4, background.getHeight() + 3, meterFill.getWidth() - healthWidth, meterFill.getHeight());
            g.drawImage(meterFill, getWidth() - meterBackground.getWidth() + 4, background.getHeight() + 3, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, getWidth(), getHeight());
        g.clipRect(0, 0, getWidth(), getHeight());

        // This brown is the colour of the round panel text.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(0x9A6734);
        // The panel keeps showing while the menu covers the intro, by checking savedState.
        if (state == STATE_INTRO || (savedState == STATE_INTRO && state == STATE_MENU)) {
            // The panel image holds two frames side by side; the clip shows half its width at
            // slideX.
            g.setClip(slideX, getHeight() - roundPanel.getHeight(), roundPanel.getWidth() / 2, roundPanel.getHeight());
            g.clipRect(slideX, getHeight() - roundPanel.getHeight(), roundPanel.getWidth() / 2, roundPanel.getHeight());
            // Picks the frame from slideX: slideX/8 modulo 2, made absolute so negative x works,
            // alternates every 8 px, that is every two frames. Example: slideX 12 gives 1, so the
            // image shifts left by half its width and the right frame shows.
            g.drawImage(roundPanel, slideX - Math.abs(slideX / 4 / 2 % 2) * roundPanel.getWidth() / 2, getHeight() - roundPanel.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, getWidth(), getHeight());
            g.clipRect(0, 0, getWidth(), getHeight());
            // Middle of the visible half, used to centre the text.
            int centerX = slideX + roundPanel.getWidth() / 4;

            g.drawString("ROUND", centerX, getHeight() - roundPanel.getHeight() + 4, Graphics.TOP | Graphics.HCENTER);


            if (round < 10) {
                drawDigits(g, roundDigits, round, centerX - roundDigits.getWidth() / 2, getHeight() - roundPanel.getHeight() + 26, 1);
            } else {
                drawDigits(g, roundDigits, round, centerX - roundDigits.getWidth(), getHeight() - roundPanel.getHeight() + 26, 2);
            }
            
            g.setClip(0, 0, getWidth(), getHeight());
            g.clipRect(0, 0, getWidth(), getHeight());

            
        } else if (state == STATE_SLIDE_OUT || (savedState == STATE_SLIDE_OUT && state == STATE_MENU)) {
            g.setClip(slideX, getHeight() - roundPanel.getHeight(), roundPanel.getWidth() / 2, roundPanel.getHeight());
            g.clipRect(slideX, getHeight() - roundPanel.getHeight(), roundPanel.getWidth() / 2, roundPanel.getHeight());
            // Same two-frame animation, mirrored with FLIP_HORIZONTAL for the panel's way back.
            dg.drawImage(roundPanel, slideX - Math.abs(slideX / 4 / 2 % 2) * roundPanel.getWidth() / 2, getHeight() - roundPanel.getHeight(), Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            g.setClip(0, 0, getWidth(), getHeight());
            g.clipRect(0, 0, getWidth(), getHeight());
            int centerX = slideX + roundPanel.getWidth() / 4;

            // After a round that ran on time the panel lists both names and round scores in four
            // rows; after a finish it states the result.
            if (!finished) {

                // Row i sits 2 px plus i times (font height minus 2) below the panel top.
                g.drawString(midlet.getSelectedName(), centerX, getHeight() - roundPanel.getHeight() + 2 + 0 * g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
                g.drawString("" + player.getRoundScore(), centerX, getHeight() - roundPanel.getHeight() + 2 + 1 * (g.getFont().getHeight() - 2), Graphics.TOP | Graphics.HCENTER);

                g.drawString(GameData.OPPONENT_NAMES[opponent.getOpponentIndex()], centerX, getHeight() - roundPanel.getHeight() + 2 + 2 * (g.getFont().getHeight() - 2), Graphics.TOP | Graphics.HCENTER);
                g.drawString("" + opponent.getRoundScore(), centerX, getHeight() - roundPanel.getHeight() + 2 + 3 * (g.getFont().getHeight() - 2), Graphics.TOP | Graphics.HCENTER);

            } else {
                String outcome = "Won";
                // A player at zero health has lost; any other finish counts as won.
                if (player.getHealth() == 0) {
                    outcome = "Lost";
                }
                g.drawString("You've", centerX, getHeight() - roundPanel.getHeight() + 2 + 1 * (g.getFont().getHeight() - 2), Graphics.TOP | Graphics.HCENTER);
                g.drawString(outcome, centerX, getHeight() - roundPanel.getHeight() + 2 + 2 * (g.getFont().getHeight() - 2), Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            if (midlet.menuIndex != WB_s60.MODE_HELP) {
                opponent.draw(g);
            }
            player.draw(g);
        }

        g.setClip(0, 0, getWidth(), getHeight());
        g.clipRect(0, 0, getWidth(), getHeight());

        g.drawImage(bottomOrnament, getWidth() / 2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        // The power bar is clipped to a width in proportion to power; a 60 px bar at power 30 of
        // 60 shows 30 px. Nothing is drawn at zero power.
        if (player.getPower() > 0) {
            g.setClip(50, getHeight() - 8, powerBar.getWidth() * player.getPower() / player.getMaxPower(), 8);
            g.clipRect(50, getHeight() - 8, powerBar.getWidth() * player.getPower() / player.getMaxPower(), 8);
            g.drawImage(powerBar, 50, getHeight() - 8, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, getWidth(), getHeight());
            g.clipRect(0, 0, getWidth(), getHeight());
        }
        // Help text sits above the ring, one line every 12 px.
        if (midlet.menuIndex == WB_s60.MODE_HELP) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            for (int i = 0; i < HELP_PAGES[helpPage].length; i++) {
                drawOutlinedText(g, HELP_PAGES[helpPage][i], getWidth() / 2, 35 + i * 12, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // The pause menu is a translucent white box; 0x99 in the top byte of the ARGB colour sets
        // its alpha.
        if (state == STATE_MENU) {
            int[] x = new int[4];
            int[] y = new int[4];

            x[0] = 20;
            x[1] = getWidth() - 20;
            x[2] = getWidth() - 20;
            x[3] = 20;
            y[0] = 80;
            y[1] = 80;
            y[2] = 130;
            y[3] = 130;

            dg.fillPolygon(x, 0, y, 0, 4, 0x99FFFFFF);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            for (int i = 0; i < MENU_ITEMS.length; i++) {
                // The selected item is outlined, the other drawn in grey.
                if (i == menuSelection) {
                    drawOutlinedText(g, MENU_ITEMS[i], getWidth() / 2, 88 + i * 25, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.setColor(0x444444);
                    g.drawString(MENU_ITEMS[i], getWidth() / 2, 88 + i * 25, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
        // Same box for the final result, shown once endRound sets matchOver.
        if (matchOver) {
            int[] x = new int[4];
            int[] y = new int[4];

            x[0] = 20;
            x[1] = getWidth() - 20;
            x[2] = getWidth() - 20;
            x[3] = 20;
            y[0] = 80;
            y[1] = 80;
            y[2] = 130;
            y[3] = 130;

            dg.fillPolygon(x, 0, y, 0, 4, 0x99FFFFFF);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            String outcome = "You've Won";
            // As in endRound, a knockout is judged by health and a match on points by score.
            if (finished ? player.getHealth() == 0 : player.getScore() < opponent.getScore()) {
                outcome = "You've Lost";
            }
            // Championship matches also show the rank the midlet reports after endRound passed the
            // result to it.
            if (midlet.menuIndex == WB_s60.MODE_CHAMPIONSHIP) {
                drawOutlinedText(g, outcome, getWidth() / 2, 88, Graphics.HCENTER | Graphics.TOP);
                drawOutlinedText(g, "Your Rank is " + midlet.getSelectedRank(), getWidth() / 2, 113, Graphics.HCENTER | Graphics.TOP);
            } else {
                drawOutlinedText(g, outcome, getWidth() / 2, 100, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Draws black text with a one-pixel white halo by stamping it in white at the four diagonal
     * offsets first; leaves the colour set to black.
     */
    private void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
        g.setColor(0xFFFFFF);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(0x000000);
        g.drawString(text, x, y, anchor);
    }

    // The digit image is a vertical strip of 11 glyphs; each digit is clipped out of it.
    private void drawDigits(Graphics g, Image digits, int value, int x, int y, int digitCount) {
        // Writes value as digitCount digits, most significant first, 1 px apart. For digit i,
        // power is 10 raised to digitCount-i-1 and the digit is value/power%10. Example: 7 with
        // two digits gives 0 then 7; 123 with two digits gives 2 then 3, so higher digits are
        // dropped.
        for (int i = 0; i < digitCount; i++) {
            int power = 1;
            for (int j = 0; j < digitCount - i - 1; j++) {
                power *= 10;
            }
            int digit = value / power % 10;
            // Each glyph is height/11 tall; shifting the image up by digit glyph heights puts that
            // glyph inside the clip.
            g.setClip(x + (digits.getWidth() + 1) * i, y, digits.getWidth(), digits.getHeight() / 11);
            g.clipRect(x + (digits.getWidth() + 1) * i, y, digits.getWidth(), digits.getHeight() / 11);
            g.drawImage(digits, x + (digits.getWidth() + 1) * i, y - digits.getHeight() / 11 * digit, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Does nothing while the menu is open, so savedState is never overwritten with STATE_MENU,
     * which would leave Continue returning to the menu.
     */
    public void pauseGame() {
        if (state != STATE_MENU) {
            suspendGame();
            savedState = state;
            state = STATE_MENU;
        }
    }

    /**
     * Outside the menu, keys act only in FIGHT; in the menu they move or pick the selection. Codes
     * 48 to 57, 42 and 35 are the MIDP codes for keys 0 to 9, * and #.
     */
    protected void keyPressed(int keyCode) {
        if (state != STATE_MENU) {
            // -7 is the right soft key on Nokia's FullCanvas; it pauses the same way pauseGame
            // does.
            if (keyCode == -7) {
                suspendGame();
                savedState = state;
                state = STATE_MENU;
            }
            // Checked after the soft key, so the key that opens the menu never also acts in the
            // fight.
            if (state == STATE_FIGHT) {

                // Pressing a punch key only starts a charge action; the punch itself is set in
                // keyReleased.
                if (midlet.menuIndex != WB_s60.MODE_HELP) {
                    if (keyCode == 49) {
                        player.setAction(Fighter.ACTION_LEFT_HEAD_CHARGE);
                    } else if (keyCode == 51) {
                        player.setAction(Fighter.ACTION_RIGHT_HEAD_CHARGE);
                    } else if (keyCode == 52) {
                        player.setAction(Fighter.ACTION_LEFT_BODY_CHARGE);
                    } else if (keyCode == 54) {
                        player.setAction(Fighter.ACTION_RIGHT_BODY_CHARGE);
                    } else if (keyCode == 55) {
                        player.setAction(Fighter.ACTION_LEFT_UPPERCUT_CHARGE);
                    } else if (keyCode == 57) {
                        player.setAction(Fighter.ACTION_RIGHT_UPPERCUT_CHARGE);
                    } else if (keyCode == 50) {
                        player.setAction(Fighter.ACTION_BLOCK_FACE);
                    } else if (keyCode == 42) {
                        player.moveLeft();
                    } else if (keyCode == 35) {
                        player.moveRight();
                    } else if (keyCode == 48) {
                        player.toggleBlocking();
                    }
                } else if (keyCode == 49 && helpPage > 1) {
                    player.setAction(Fighter.ACTION_LEFT_HEAD_CHARGE);
                    punchedLeftHead = true;
                } else if (keyCode == 51 && helpPage > 1) {
                    player.setAction(Fighter.ACTION_RIGHT_HEAD_CHARGE);
                    punchedRightHead = true;
                } else if (keyCode == 52 && helpPage > 2) {
                    player.setAction(Fighter.ACTION_LEFT_BODY_CHARGE);
                    punchedLeftBody = true;
                } else if (keyCode == 54 && helpPage > 2) {
                    player.setAction(Fighter.ACTION_RIGHT_BODY_CHARGE);
                    punchedRightBody = true;
                } else if (keyCode == 55 && helpPage > 3) {
                    player.setAction(Fighter.ACTION_LEFT_UPPERCUT_CHARGE);
                    punchedLeftUppercut = true;
                } else if (keyCode == 57 && helpPage > 3) {
                    player.setAction(Fighter.ACTION_RIGHT_UPPERCUT_CHARGE);
                    punchedRightUppercut = true;
                } else if (keyCode == 50 && helpPage > 0) {
                    player.setAction(Fighter.ACTION_BLOCK_FACE);
                    blockedFace = true;
                } else if (keyCode == 42) {
                    player.moveLeft();
                    movedLeft = true;
                } else if (keyCode == 35) {
                    player.moveRight();
                    movedRight = true;
                } else if (keyCode == 48) {
                    player.toggleBlocking();
                }

            }
            return;
        }

        // Up and down keys alike just flip the selection, which works because the menu has exactly
        // two items.
        if (keyCode == -1 || keyCode == -2 || keyCode == 50 || keyCode == 56 || keyCode == getKeyCode(Canvas.UP) || keyCode == getKeyCode(Canvas.DOWN)) {
            menuSelection = 1 - menuSelection;
        }
        // Select with the left soft key (-6), key 5 or FIRE.
        if (keyCode == -6 || keyCode == 53 || getGameAction(keyCode) == Canvas.FIRE) {
            if (menuSelection == MENU_CONTINUE) {
                // Continue restores the saved state; startLoop clears suspended (creating a thread
                // only if none is recorded), then the clock is restarted or shifted past the
                // pause.
                state = savedState;
                startLoop();
                resumeTimer();
            } else {
                // End Game stops the loop and all sound, then hands back to the midlet through
                // showGameType.
                stopLoop();
                // an invalid index only stops the sounds that are playing
                playSound(-1);
                midlet.showGameType();
            }
        }

    }

    /**
     * Releasing a punch key turns its charge into the punch. With no power left, any release in
     * FIGHT starts the player's recovery instead and sets no punch.
     */
    protected void keyReleased(int keyCode) {
        if (state == STATE_FIGHT) {

            if (player.getPower() <= 0) {
                player.startRecovery();
                return;
            }
            if (keyCode == 49) {
                player.setAction(Fighter.ACTION_LEFT_HEAD);
            }
            if (keyCode == 51) {
                player.setAction(Fighter.ACTION_RIGHT_HEAD);
            }
            if (keyCode == 52) {
                player.setAction(Fighter.ACTION_LEFT_BODY);
            }
            if (keyCode == 54) {
                player.setAction(Fighter.ACTION_RIGHT_BODY);
            }
            if (keyCode == 55) {
                player.setAction(Fighter.ACTION_LEFT_UPPERCUT);
            }
            if (keyCode == 57) {
                player.setAction(Fighter.ACTION_RIGHT_UPPERCUT);
            }

        }
    }

    /**
     * Starts a match against the given opponent. Any running loop is stopped, both fighters reset
     * and the loop started again; help mode then jumps straight to FIGHT on tutorial page 0 with
     * all flags cleared, while a normal match calls endRound, which raises round from 0 to 1 and
     * sets up the intro.
     */
    public void resetRound(int opponentIndex) {
        if (thread != null) {
            stopLoop();
        }

        player.initRound();
        opponent.setOpponent(opponentIndex);
        opponent.initRound();
        round = 0;
        matchOver = false;
        finished = false;
        state = STATE_INTRO;
        startLoop();

        if (midlet.menuIndex == WB_s60.MODE_HELP) {
            player.resetState();
            player.setOffset(0);
            state = STATE_FIGHT;
            helpPage = 0;
            movedLeft = false;
            movedRight = false;
            blockedFace = false;
            punchedLeftHead = false;
            punchedRightHead = false;
            punchedLeftBody = false;
            punchedRightBody = false;
            punchedLeftUppercut = false;
            punchedRightUppercut = false;
            pageTurnTimer = 0;
        } else {
            endRound();
        }
    }

    /**
     * Called at the end of each round's SLIDE_OUT and by resetRound. If another round is allowed
     * and no finish happened, it resets fighters and clock and restarts the intro. Otherwise it
     * settles the match, sets matchOver, and blocks the calling thread for five seconds before
     * showGameType; when called from the loop, stopRequested is already set so run exits
     * afterwards.
     */
    public void endRound() {
        round++;
        // roundOptions indexed by getRounds() gives the number of rounds; a finish always ends the
        // match here.
        if (round <= WB_s60.roundOptions[midlet.getRounds()] && !finished) {
            player.resetState();
            opponent.resetState();
            elapsedSeconds = 0;
            state = STATE_INTRO;
            // The panel starts with its visible half just off the left edge; slideDistance 100
            // sets the fighters' starting offsets for SLIDE_IN.
            slideX = -roundPanel.getWidth() / 2;
            slideDistance = 100;
            playSound(4);
            return;
        }
        // Undo the increment so the last round played stays on display.
        round--;

        if (!finished) {
            // Match on points, where a tie counts as a win. Sound 5 follows a win and 3 a loss,
            // here and in the finish branch.
            if (player.getScore() >= opponent.getScore()) {
                playSound(5);
            } else {
                playSound(3);
            }
            // The rank slot for an opponent is 9 minus its index. A winner whose current rank
            // number is above that slot is passed the slot with the score; a loser is passed the
            // slot after it with 0. Example: opponent index 3 gives slot 6, so a winner ranked 8
            // is passed 6 and a loser 7.
            if (midlet.menuIndex == WB_s60.MODE_CHAMPIONSHIP) {
                if (player.getScore() >= opponent.getScore() && midlet.getSelectedRank() > 9 - opponent.getOpponentIndex()) {
                    midlet.updateScore(9 - opponent.getOpponentIndex(), player.getScore());
                } else if (player.getScore() < opponent.getScore()) {
                    midlet.updateScore(9 - opponent.getOpponentIndex() + 1, 0);
                }
            }
        } else {
            // After a finish, the outcome depends only on whether the player still has health.
            if (player.getHealth() > 0) {
                playSound(5);
            } else {
                playSound(3);
            }
            if (midlet.menuIndex == WB_s60.MODE_CHAMPIONSHIP) {
                if (player.getHealth() > 0 && midlet.getSelectedRank() > 9 - opponent.getOpponentIndex()) {
                    midlet.updateScore(9 - opponent.getOpponentIndex(), player.getScore());
                } else if (player.getHealth() == 0) {
                    midlet.updateScore(9 - opponent.getOpponentIndex() + 1, 0);
                }
            }
        }
        // The loop is stopped before the five-second wait, and setScreen is called once with
        // matchOver now set.
        matchOver = true;
        stopLoop();
        thread = null;
        System.gc();
        MainCanvas.getInstance().setScreen(0, this);
        try {
            Thread.sleep(5000);
        } catch (Exception e) {
        }
        releaseLoop();
        midlet.showGameType();
        stopLoop();
    }

    /**
     * Clears suspended in every case but creates a thread only if none is recorded, so a call
     * while running just resumes frame advancing.
     */
    public void startLoop() {
        suspended = false;
        if (thread != null) {
            return;
        }
        stopRequested = false;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * The old thread is not joined; it ends at its next check of stopRequested.
     */
    public void stopLoop() {
        stopRequested = true;
        thread = null;
    }

    public void releaseLoop() {
        stopRequested = true;
        thread = null;
    }

    /**
     * Stops frame advancing and marks the pause start for the clock; the thread keeps running.
     */
    public void suspendGame() {
        suspended = true;
        pauseTimer();
    }

    /**
     * Visibility changes are not handled here; run polls isShown on each pass instead.
     */
    protected void hideNotify() {
    }

    protected void showNotify() {
    }

    /**
     * Acts only in FIGHT and never in help mode. With no time counted yet it restarts the clock
     * from now; otherwise it moves roundStartMillis forward by the pause length. Example: start
     * 10000, pause at 40000 (30 s counted), resume at 50000 gives start 20000, so 30 s are still
     * counted.
     */
    public void resumeTimer() {
        if (state != STATE_FIGHT) {
            return;
        }
        if (midlet.menuIndex == WB_s60.MODE_HELP) {
            return;
        }
        if (elapsedSeconds == 0) {
            roundStartMillis = System.currentTimeMillis();
        } else {
            roundStartMillis += System.currentTimeMillis() - pauseStartMillis;
            pauseStartMillis = System.currentTimeMillis();
        }
    }

    /**
     * Records the pause start only once some time has been counted; with elapsedSeconds 0,
     * resumeTimer restarts the clock instead.
     */
    public void pauseTimer() {
        if (state != STATE_FIGHT) {
            return;
        }
        if (elapsedSeconds != 0) {
            pauseStartMillis = System.currentTimeMillis();
        }
    }

    /**
     * Stops every started player and the intro player, then rewinds and starts the one at index.
     * Does nothing with sound off; any exception, such as from an index out of range, is swallowed
     * after the stops have run.
     */
    public void playSound(int index) {
        if (midlet.isSoundOn()) {
            try {
                for (int i = 0; i < midlet.loader.players.length; i++) {
                    if (midlet.loader.players[i].getState() == Player.STARTED) {
                        midlet.loader.players[i].stop();
                    }
                }
                WB_s60.introPlayer.stop();
                midlet.loader.players[index].prefetch();
                midlet.loader.players[index].setMediaTime(0);
                midlet.loader.players[index].start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Goes negative once the limit is passed; with a 60 s limit it is -1 when elapsedSeconds
     * reaches 61, which is when FIGHT ends.
     */
    public int remainingSeconds() {
        return ROUND_LIMITS[midlet.getTime()] - elapsedSeconds;
    }

    public void markFinished() {
        finished = true;
    }

    /**
     * One game step: help page turning first, then the current state's action. Called only from
     * run, when not suspended and not in the menu.
     */
    private void advanceFrame() {
        frameCount++;
        // Each help page completes when its own flags are set. It then waits PAGE_TURN_FRAMES
        // frames before advancing. The last page has no condition, so it stays.
        if (midlet.menuIndex == WB_s60.MODE_HELP && pageTurnTimer == 0) {
            if (helpPage == 0 && movedLeft && movedRight) {
                pageTurnTimer = PAGE_TURN_FRAMES;
            }
            if (helpPage == 1 && blockedFace) {
                pageTurnTimer = PAGE_TURN_FRAMES;
            }
            if (helpPage == 2 && punchedLeftHead && punchedRightHead) {
                pageTurnTimer = PAGE_TURN_FRAMES;
            }
            if (helpPage == 3 && punchedLeftBody && punchedRightBody) {
                pageTurnTimer = PAGE_TURN_FRAMES;
            }
            if (helpPage == 4 && punchedLeftUppercut && punchedRightUppercut) {
                pageTurnTimer = PAGE_TURN_FRAMES;
            }
        }
        // Counts the pending turn down; the page advances on the frame it reaches 0.
        if (midlet.menuIndex == WB_s60.MODE_HELP && pageTurnTimer > 0) {
            pageTurnTimer--;
            if (pageTurnTimer == 0) {
                helpPage++;
            }
        }
        // INTRO: the panel moves right 4 px a frame until it leaves the screen, then the fighters
        // are placed at their starting offsets.
        if (state == STATE_INTRO) {
            slideX += 4;
            if (slideX > getWidth()) {
                state = STATE_SLIDE_IN;
                player.setOffset(-slideDistance);
                opponent.setOffset(slideDistance);
            }
        } else if (state == STATE_SLIDE_IN) {
            slideDistance -= 4;
            player.setOffset(-slideDistance);
            opponent.setOffset(slideDistance);
            // slideDistance falls from 100 in steps of 4, so it reaches exactly 16 once.
            if (slideDistance == 16) {
                playSound(1);
            }
            // After 25 frames slideDistance is 0 and the fight begins with the clock started.
            if (slideDistance <= 0) {
                state = STATE_FIGHT;
                resumeTimer();
            }
        } else if (state == STATE_FIGHT) {
            if (midlet.menuIndex != WB_s60.MODE_HELP) {
                // The difference is cast to int before dividing, giving whole seconds since
                // roundStartMillis.
                elapsedSeconds = (int) (System.currentTimeMillis() - roundStartMillis) / 1000;
            }
            player.update();
            if (midlet.menuIndex != WB_s60.MODE_HELP) {
                opponent.update();
            }
            // The round ends when time runs past the limit or a finish was marked; in help mode it
            // never ends this way.
            if ((remainingSeconds() < 0 || finished) && midlet.menuIndex != WB_s60.MODE_HELP) {
                pauseTimer();
                playSound(1);
                state = STATE_KO;
                // Fighters still standing go back to frame 0; a fighter at zero health keeps its
                // current frame.
                if (player.getHealth() > 0) {
                    player.setCurrentFrame(0);
                }
                if (opponent.getHealth() > 0) {
                    opponent.setCurrentFrame(0);
                }
            }
        } else if (state == STATE_KO) {
            // KO: fighters move apart 4 px a frame until both are more than 100 px out, then the
            // panel slides back with the round's sound, 5 if the player's round score is at least
            // the opponent's, else 3.
            player.setOffset(player.getOffset() - 4);
            opponent.setOffset(opponent.getOffset() + 4);
            if (player.getOffset() < -100 && opponent.getOffset() > 100) {
                state = STATE_SLIDE_OUT;
                if (player.getRoundScore() >= opponent.getRoundScore()) {
                    playSound(5);
                } else {
                    playSound(3);
                }
            }
        } else if (state == STATE_SLIDE_OUT) {
            // SLIDE_OUT: the panel moves left until its visible half is off-screen, then endRound
            // runs.
            slideX -= 4;
            if (slideX < -roundPanel.getWidth() / 2) {
                endRound();
            }
        }
    }


    /**
     * Game thread body. Each pass reacts to visibility changes, advances a frame when allowed,
     * calls setScreen, then yields and sleeps 25 ms, until stopRequested is set.
     */
    public void run() {
        // The clock starts with the thread; resumeTimer resets it again when FIGHT begins with
        // nothing counted.
        roundStartMillis = System.currentTimeMillis();
        boolean wasShown = false;
        while (!stopRequested) {
            // wasShown starts false, so a canvas already visible on the first pass goes through
            // the resume path. Becoming visible clears suspended through startLoop; becoming
            // hidden suspends and pauses the clock.
            if (wasShown != isShown()) {
                if (isShown()) {
                    resumeTimer();
                    startLoop();
                } else {
                    suspendGame();
                }
            }
            wasShown = isShown();
            if (!suspended && state != STATE_MENU) {
                advanceFrame();
            }
            // Skipped once a stop was requested during this pass, as when endRound has already
            // called showGameType.
            if (!stopRequested) {
                MainCanvas.getInstance().setScreen(0, this);
            }
            Thread.yield();
            try {
                Thread.sleep(FRAME_DELAY_MS);
            } catch (Exception e) {
            }
        }
    }
}
