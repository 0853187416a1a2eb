/*
 * Replaces the intro and effect players with recorders, then checks that with sound on the intro
 * and the round's effects start, and with it off none do.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * MicroEmulator has no AMR player, so the game's players are replaced by ones that record the
 * calls that reach them.
 */
public class SoundTest {

    /**
     * Synchronized, since the game may start sounds from its own threads.
     */
    private final List<String> started = new Vector<String>();

    private Player recorder(final String name) {
        return (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Player.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("start")) {
                            started.add(name);
                        }
                        Class type = method.getReturnType();
                        // Every other call does nothing; int and long methods return 0 so that
                        // unboxing their results cannot fail.
                        return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                    }
                });
    }

    @Test
    public void soundOnPlaysIntroAndEffectsSoundOffNone() throws Exception {
        WB_s60 midlet = Harness.start();
        WB_s60.introPlayer = recorder("intro");
        for (int i = 0; i < midlet.loader.players.length; i++) {
            // Installed after start-up, so only sounds started from here on are recorded.
            midlet.loader.players[i] = recorder("effect" + i);
        }
        assertTrue(midlet.isSoundOn());
        Harness.toOptions();
        // Back from the help screen to name entry.
        Harness.keys(Harness.DOWN, Harness.DOWN, Harness.LEFT_SOFT);
        Harness.toOptions();
        assertTrue(started.contains("intro"));
        BattleCanvas battle = Harness.fight(WB_s60.MODE_SINGLE, 0);
        // The round and the gong.
        assertTrue(started.contains("effect4"));
        assertTrue(started.contains("effect1"));
        Harness.endGame();

        // Sound off: the fight, its gong and key '*' below must start no player.
        midlet.toggleSound();
        started.clear();
        battle = Harness.fight(WB_s60.MODE_SINGLE, 0);
        battle.suspendGame();
        // No pause left, so key '*' acts at once.
        Harness.set(battle.player, "pauseTicks", 0);
        Harness.keys('*');
        Harness.endGame();
        Harness.toOptions();
        assertEquals(0, started.size());
    }
}
