import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Assert;

/**
 * Runs the real GameMidlet in MicroEmulator's window (under Xvfb where there is no screen, so the
 * canvas is painted as on a phone) and drives it with key presses, one JVM per test class.
 */
public class Game {
    static final int UP = Canvas.KEY_NUM2, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6,
            DOWN = Canvas.KEY_NUM8, FIRE = Canvas.KEY_NUM5, POUND = Canvas.KEY_POUND,
            LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the emulator with the record store in memory and waits for the title menu. */
    static void boot() throws Exception {
        org.microemu.app.Main.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
        waitFor(() -> GameMidlet.canvas != null && state() == 2, 30000);
    }

    static int state() throws Exception {
        return ((Integer) get("gameState")).intValue();
    }

    /** Reads a private field of the game's canvas. */
    static Object get(String name) throws Exception {
        Field f = BattleCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(GameMidlet.canvas);
    }

    /** Presses each key and waits for the game loop to take it. */
    static void press(int... codes) throws Exception {
        for (int code : codes) {
            GameMidlet.canvas.keyPressed(code);
            GameMidlet.canvas.keyReleased(code);
            waitFor(() -> ((java.util.Vector) get("keyQueue")).isEmpty(), 5000);
            Thread.sleep(250);
        }
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting in state " + state() + ", round " + get("round"));
            }
            Thread.sleep(20);
        }
    }

    /** From the title menu: new game, the story skipped, the dialogue and the choice answered. */
    static void newGameToBattle() throws Exception {
        press(FIRE);
        waitFor(() -> Player.storyShowing, 10000);
        press(FIRE);
        waitFor(() -> Player.messagePlayer != null && state() == 7 && Player.promptOpen, 10000);
        press(FIRE);
        waitFor(() -> Player.choices != null, 5000);
        press(FIRE);
        waitFor(() -> Player.messagePlayer != null && Player.promptOpen, 5000);
        press(FIRE);
        idle();
    }

    /** Waits until the battle takes input again: no blocking event nor pending hand-over, for 300 ms. */
    static void idle() throws Exception {
        Condition ready = () -> state() == 4 && ((Integer) get("battleState")).intValue() < 3
                && !((Boolean) get("actionPending")).booleanValue();
        long since = System.currentTimeMillis();
        long end = since + 30000;
        while (System.currentTimeMillis() - since < 300) {
            if (!ready.holds()) {
                since = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for the battle in state " + state());
            }
            Thread.sleep(20);
        }
    }

    static byte cursor() throws Exception {
        return ((Byte) get("menuCursor")).byteValue();
    }

    /** Moves a menu's cursor down to the entry and chooses it. */
    static void choose(int entry) throws Exception {
        for (int i = 0; i < 8 && cursor() != entry; i++) {
            press(DOWN);
        }
        Assert.assertEquals(entry, cursor());
        press(FIRE);
    }

    /** Presses a key n times, waiting for the cursor's walk after each. */
    static void walk(int key, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            press(key);
            idle();
        }
    }

    /** Opens the battle menu of the active unit. */
    static void battleMenu() throws Exception {
        press(FIRE);
        waitFor(() -> state() == 5, 5000);
    }

    /** Moves the active unit n cells up through the battle menu and waits for the post-move menu. */
    static void moveUp(int n) throws Exception {
        battleMenu();
        press(FIRE);
        walk(UP, n);
        press(FIRE);
        waitFor(() -> state() == 52, 5000);
    }
}
