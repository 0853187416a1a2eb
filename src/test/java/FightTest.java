/*
 * Plays fights through Harness and checks how a match ends, how rank and the saved players change,
 * how the round clock runs and when a hit lands. Tests set BattleCanvas and Fighter fields by
 * reflection to reach states that play would take long to reach, such as a round at its time limit
 * or a chosen score. Fights still running at a test's end are closed with Harness.endGame, so the
 * next test starts from the game type screen.
 */
import static org.junit.Assert.*;

import java.awt.Graphics2D;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class FightTest {

    /**
     * The single MIDlet that Harness starts; all tests in the class share it, so ranks and saved
     * players left by one test are what the next one finds.
     */
    private WB_s60 midlet;

    @Before
    public void startGame() throws Exception {
        midlet = Harness.start();
    }

    /**
     * A damage of 100000 takes health straight to 0 once a hit lands, as the takeHit test checks;
     * the wait fails after 5 s if none lands.
     */
    private void knockOut(Fighter fighter) throws Exception {
        // takeHit refuses while the fighter strikes or reels, so it is tried until it lands.
        Harness.waitUntil(() -> {
            fighter.takeHit(2, 100000);
            return fighter.getHealth() == 0;
        }, 5000);
    }

    @Test
    public void singleFightEndsOnKnockoutWithoutChangingRank() throws Exception {
        Harness.toOptions();
        midlet.updateScore(5, 0);
        // settings[1] at 1 is the difficulty that the two checks below rely on; it is put back to
        // 0 at the end.
        midlet.settings[1] = 1;
        String saved = Harness.savedPlayers();
        BattleCanvas battle = Harness.fight(WB_s60.MODE_SINGLE, 3);
        Fighter opponent = battle.opponent;
        // At rank 5 the opponent list has six rows, as MenuTest shows, so row 3 is opponent index
        // 3.
        assertEquals(3, opponent.getOpponentIndex());
        // The chosen opponent's own stats, and Hard makes it act twice as often.
        assertEquals(2 * 1000 * GameData.healthLevels[3] / 100, opponent.getMaxHealth());
        assertEquals(3, Harness.getInt(opponent, "agility"));
        Harness.keys('0');
        assertTrue(battle.player.isBlocking());

        knockOut(opponent);
        Harness.waitUntil(() -> (Boolean) Harness.get(battle, "matchOver"), 15000);
        Harness.waitForGameType();
        // Rank stays 5 and the record store is unchanged: a single fight counts for neither.
        assertEquals(5, midlet.getSelectedRank());
        assertEquals(saved, Harness.savedPlayers());
        midlet.settings[1] = 0;
    }

    @Test
    public void championshipWinRaisesRankAndLossLowersIt() throws Exception {
        Harness.toOptions();
        midlet.updateScore(10, 0);
        // The stored score before the fight, read from the player arrays at the selected index, so
        // the total after the win can be predicted.
        int[] scores = (int[]) Harness.get(midlet, "playerScores");
        int score = scores[Harness.getInt(midlet, "selectedPlayer")];
        BattleCanvas battle = Harness.fight(WB_s60.MODE_CHAMPIONSHIP, 0);
        knockOut(battle.opponent);
        Harness.waitForGameType();
        // A win adds the fight's score to the stored total, e.g. 120 stored and 35 earned gives
        // 155 in the record.
        score += battle.player.getScore();
        assertEquals(9, midlet.getSelectedRank());
        // Records read as "name score rank damage;", and the spaces around the rank stop 9 from
        // matching part of a longer number.
        assertTrue(Harness.savedPlayers().contains(midlet.getSelectedName() + " " + score + " 9 "));
        // The opponent list widens to two.
        Harness.keys(Harness.LEFT_SOFT, Harness.UP);
        // UP from row 0 wraps to the last row, so cursor 1 means exactly two opponents at rank 9.
        assertEquals(1, Harness.getInt(Harness.menu(), "cursorIndex"));
        Harness.keys(Harness.RIGHT_SOFT);

        // Knocked out with the higher score: the knockout decides, here and on the overlay.
        BattleCanvas lost = Harness.fight(WB_s60.MODE_CHAMPIONSHIP, 0);
        knockOut(lost.player);
        // The score is raised only once the fighters slide out after the knockout, so play cannot
        // change it again before the result is read.
        Harness.waitUntil(() -> lost.state == BattleCanvas.STATE_SLIDE_OUT, 5000);
        Harness.set(lost.player, "score", lost.opponent.getScore() + 1);
        Harness.waitForGameType();
        assertEquals(10, midlet.getSelectedRank());
        // The loss puts the rank back to 10 and adds nothing to the stored score.
        assertTrue(Harness.savedPlayers().contains(midlet.getSelectedName() + " " + score + " 10 "));
        String text = overlayText(lost);
        assertTrue(text, text.indexOf("You've Lost;") >= 0);
    }

    /** The text that the battle screen draws, as it stands now, each string followed by ';'. */
    private String overlayText(BattleCanvas battle) {
        J2SEMutableImage screen = new J2SEMutableImage(battle.getWidth(), battle.getHeight());
        StringBuffer text = new StringBuffer();
        Graphics2D awt = (Graphics2D) screen.getImage().getGraphics();
        awt.setClip(0, 0, battle.getWidth(), battle.getHeight());
        // The subclass records each string before drawing it as usual, so the scene is painted in
        // full.
        battle.paintScene(new J2SEDisplayGraphics(awt, screen) {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append(';');
                super.drawString(s, x, y, anchor);
            }
        });
        return text.toString();
    }

    @Test
    public void championshipLevelOnPointsIsShownAsWon() throws Exception {
        Harness.toOptions();
        midlet.updateScore(10, 0);
        BattleCanvas battle = Harness.fight(WB_s60.MODE_CHAMPIONSHIP, 0);
        // The round is set to the match's last, the count the rounds setting picks, so running out
        // the clock ends the match.
        Harness.set(battle, "round", WB_s60.roundOptions[midlet.getRounds()]);
        long start = ((Long) Harness.get(battle, "roundStartMillis")).longValue();
        // The start is moved back by the remaining time plus a second, e.g. 60 s left moves it 61
        // 000 ms earlier, so the next tick finds the time up.
        Harness.set(battle, "roundStartMillis", start - 1000L * (battle.remainingSeconds() + 1));
        // Nobody strikes once the fighters slide out, so the scores stay level.
        Harness.waitUntil(() -> battle.state == BattleCanvas.STATE_SLIDE_OUT, 5000);
        Harness.set(battle.player, "score", battle.opponent.getScore());
        Harness.waitForGameType();
        // Level on points counts as a win: rank 10 becomes 9.
        assertEquals(9, midlet.getSelectedRank());
        String text = overlayText(battle);
        assertTrue(text, text.indexOf("You've Won;") >= 0);
    }

    @Test
    public void pauseMenuStopsTheClockAndEndsTheGame() throws Exception {
        BattleCanvas battle = Harness.fight(WB_s60.MODE_SINGLE, 0);
        // Waits until the clock has counted a second, so the pause is tried on a running clock.
        Harness.waitUntil(() -> Harness.getInt(battle, "elapsedSeconds") >= 1, 5000);
        Harness.keys(Harness.RIGHT_SOFT);
        assertEquals(BattleCanvas.STATE_MENU, battle.state);
        int elapsed = Harness.getInt(battle, "elapsedSeconds");
        Thread.sleep(1500);
        assertEquals(elapsed, Harness.getInt(battle, "elapsedSeconds"));
        Harness.pauseMenu(0);
        assertEquals(BattleCanvas.STATE_FIGHT, battle.state);
        Thread.sleep(200);
        // The 1.5 s in the menu are left out of the clock.
        assertTrue(Harness.getInt(battle, "elapsedSeconds") <= elapsed + 1);
        Harness.endGame();
    }

    @Test
    public void roundEndsOnTheClockAndRoundTenIsDrawn() throws Exception {
        midlet.settings[2] = 2;
        BattleCanvas battle = Harness.fight(WB_s60.MODE_SINGLE, 0);
        Harness.set(battle, "round", 9);
        long start = ((Long) Harness.get(battle, "roundStartMillis")).longValue();
        Harness.set(battle, "roundStartMillis", start - 1000L * (battle.remainingSeconds() + 1));
        Harness.waitUntil(() -> battle.state == BattleCanvas.STATE_SLIDE_OUT, 5000);
        Harness.waitUntil(() -> battle.state == BattleCanvas.STATE_INTRO && Harness.getInt(battle, "slideX") > 0, 10000);
        Harness.keys(Harness.RIGHT_SOFT);
        assertEquals(10, Harness.getInt(battle, "round"));
        assertEquals(60, battle.remainingSeconds());

        Image screen = Image.createImage(battle.getWidth(), battle.getHeight());
        battle.paintScene(screen.getGraphics());
        Image panel = midlet.loader.girl;
        Image digits = midlet.loader.roundIcon;
        // Where the round digits are drawn: a quarter of the panel's width past slideX, less one
        // digit width, and 26 px below the panel's top; e.g. slideX 10, a panel 80 wide and digits
        // 7 wide give x 23.
        int x = Harness.getInt(battle, "slideX") + panel.getWidth() / 4 - digits.getWidth();
        int y = battle.getHeight() - panel.getHeight() + 26;
        int[] digit = new int[1];
        int[] glyph = new int[1];
        digits.getRGB(glyph, 0, 1, 0, 0, 1, 1);
        for (int i = 0; i < 2; i++) {
            // Both digits of 10 must show the strip's top-left colour at their own top-left, the
            // second one digit width plus 1 px to the right.
            screen.getRGB(digit, 0, 1, x + i * (digits.getWidth() + 1), y, 1, 1);
            assertEquals(glyph[0], digit[0]);
        }
        Harness.endGame();
        midlet.settings[2] = 0;
    }

    @Test
    public void takeHitLandsOnlyOnAnIdleOrWindingUpFighter() throws Exception {
        BattleCanvas battle = Harness.fight(WB_s60.MODE_SINGLE, 0);
        // Opens the pause menu, which holds the clock, while the test drives the opponent
        // directly.
        Harness.keys(Harness.RIGHT_SOFT);
        Fighter target = battle.opponent;
        int health = target.getHealth();
        target.resetState();
        Harness.set(target, "pauseTicks", 0);
        assertTrue(target.takeHit(2, 5));
        assertEquals(health - 15, target.getHealth());
        // Reeling from that hit, then striking, then in ACTION_BLOCK_FACE: no hit lands.
        assertFalse(target.takeHit(2, 5));
        int[] refused = {Fighter.ACTION_LEFT_BODY, Fighter.ACTION_BLOCK_FACE};
        for (int i = 0; i < refused.length; i++) {
            // pauseTicks is cleared before each action, so only the action itself can refuse the
            // hit.
            Harness.set(target, "pauseTicks", 0);
            target.setAction(refused[i]);
            assertFalse(target.takeHit(2, 5));
        }
        Harness.set(target, "pauseTicks", 0);
        // A wind-up accepts hits except while blocking is toggled on; the second toggle turns
        // blocking off again.
        target.setAction(Fighter.ACTION_LEFT_BODY_CHARGE);
        target.toggleBlocking();
        assertFalse(target.takeHit(2, 5));
        target.toggleBlocking();
        assertTrue(target.takeHit(2, 5));
        assertEquals(health - 30, target.getHealth());
        assertFalse(((Boolean) Harness.get(battle, "finished")).booleanValue());

        target.resetState();
        // From idle, damage 100000 takes health to exactly 0 and marks the battle finished.
        assertTrue(target.takeHit(2, 100000));
        assertEquals(0, target.getHealth());
        assertTrue(((Boolean) Harness.get(battle, "finished")).booleanValue());
        Harness.endGame();
    }

    @Test
    public void repeatedWindUpBoostsTheStrike() throws Exception {
        BattleCanvas battle = Harness.fight(WB_s60.MODE_SINGLE, 0);
        // From here the test moves the player by calling update itself.
        battle.suspendGame();
        Fighter player = battle.player;
        Fighter opponent = battle.opponent;
        Harness.set(player, "pauseTicks", 0);
        player.resetState();
        opponent.resetState();
        opponent.setOffset(player.getOffset());

        // A plain strike: wind up on press until there is power, strike on release.
        Harness.press('1');
        // Each update while key 1 is held builds the wind-up; the loop stops at the first power
        // above 0.
        while (player.getPower() <= 0) {
            player.update();
        }
        int power = player.getPower();
        Harness.release('1');
        assertEquals(Fighter.ACTION_LEFT_HEAD, player.getAction());
        int score = player.getScore();
        int health = opponent.getHealth();
        player.update();
        // A strike of power p adds 2p to the score and takes 2p health, e.g. power 3 gives 6 each.
        assertEquals(2 * power, player.getScore() - score);
        assertEquals(health - 2 * power, opponent.getHealth());

        // Released with no power, then pressed again at once: power 1, score doubled.
        Harness.set(player, "pauseTicks", 0);
        player.resetState();
        opponent.resetState();
        Harness.keys('1');
        assertEquals(Fighter.ACTION_STAND, player.getAction());
        Harness.keys('1');
        assertEquals(Fighter.ACTION_LEFT_HEAD, player.getAction());
        score = player.getScore();
        health = opponent.getHealth();
        player.update();
        // Power 1 with the score doubled: 2 × 2 × 1 = 4 points, while health drops by only 2.
        assertEquals(2 * 2 * 1, player.getScore() - score);
        assertEquals(health - 2, opponent.getHealth());
        Harness.endGame();
    }
}
