/*
 * Checks the title screen from launch through its menu. It confirms that loading finishes, that up
 * and down skip unavailable entries, that help and about show forms and come back, and that exit
 * stops the game thread. Tests run in name order and the cursor carries over between them. job2
 * leaves it at 3, so DOWN reaches help at 5 in job3, about at 6 in job4 and exit at 7 in job5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 to 5: launch, the title menu, help, about and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

    @BeforeClass
    public static void boot() throws Exception {
        Game.boot();
    }

    private static byte cursor() throws Exception {
        return ((Byte) Game.get("menuCursor")).byteValue();
    }

    private static Displayable shown() throws Exception {
        // Returns whatever the midlet's Display currently shows, canvas or form.
        return Display.getDisplay((GameMidlet) Game.get("midlet")).getCurrent();
    }

    /** Chooses the entry at the cursor and checks the form it shows, then goes back by its command. */
    private static void formAndBack(String title) throws Exception {
        // Remembers the entry so the check at the end proves that returning keeps the cursor where
        // it was.
        byte entry = cursor();
        Game.press(Game.FIRE);
        Game.waitFor(() -> shown() instanceof Form, 5000);
        Form form = (Form) shown();
        assertEquals(title, form.getTitle());
        assertTrue(form.size() > 0);
        // Calls the canvas's commandAction with the stored menu command and the form, as if the
        // user chose that command on the form.
        GameMidlet.canvas.commandAction((Command) Game.get("menuCommand"), form);
        Game.waitFor(() -> shown() == GameMidlet.canvas, 5000);
        assertEquals(2, Game.state());
        assertEquals(entry, cursor());
    }

    @Test
    public void job1LaunchEndsOnTheTitleMenuAtNewGame() throws Exception {
        // Asserts that loading reached its final splash and process steps and that map and shadow
        // images exist.
        assertEquals(3, ((Byte) Game.get("splashStep")).byteValue());
        assertEquals(16, ((Byte) Game.get("processStep")).byteValue());
        Image[] maps = (Image[]) Game.get("mapImages");
        assertEquals(16, maps[37].getWidth());
        assertNotNull(((Image[]) Game.get("shadowImages"))[6]);
        assertEquals(2, Game.state());
        assertEquals(3, cursor());
        assertFalse(((Boolean) Game.get("menuOpen")).booleanValue());
        assertSame(GameMidlet.canvas, shown());
    }

    @Test
    public void job2UpAndDownSkipWhatIsUnavailable() throws Exception {
        Game.press(Game.DOWN);
        assertEquals("读取进度 is skipped without a save", 5, cursor());
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN);
        // From 5, the three DOWNs pass 6 and 7 and then wrap past 0, 1 and 2 to land on 3.
        assertEquals("胜利条件, 恢复 and 保存进度 are skipped outside a game", 3, cursor());
        Game.press(Game.UP);
        assertEquals(7, cursor());
        Game.press(Game.UP, Game.UP, Game.UP);
        assertEquals(3, cursor());
    }

    @Test
    public void job3HelpShowsItsTextAndGoesBack() throws Exception {
        Game.press(Game.DOWN);
        formAndBack("帮助");
    }

    @Test
    public void job4AboutShowsItsTextAndGoesBack() throws Exception {
        Game.press(Game.DOWN);
        formAndBack("关于");
    }

    @Test
    public void job5ExitEndsTheLoop() throws Exception {
        Game.press(Game.DOWN);
        assertEquals(7, cursor());
        Thread loop = (Thread) Game.get("gameThread");
        // Calls keyPressed directly, then joins the game thread for up to 5 seconds; it must have
        // ended and set the exit flag.
        GameMidlet.canvas.keyPressed(Game.FIRE);
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertTrue(BattleCanvas.exitRequested);
    }
}
