/*
 * Drives one running game through key presses and checks its state over a fixed sequence: a new
 * game, the opening story, a dialogue, a two-way choice, then the round's end by a win and by a
 * loss. NAME_ASCENDING makes the tests run in name order, and each one picks up where the one
 * before it stopped, so renaming a method breaks the chain. Game.boot runs once for the class. All
 * state is shared through Player's static fields and values read by name with Game.get.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 6 to 9 and 23: new game, the story, the dialogue, the choice and the round's end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundsTest {

    @BeforeClass
    public static void boot() throws Exception {
        Game.boot();
    }

    private static int round() throws Exception {
        // Game.get hands back a boxed Byte, so a value of any other type fails the cast with a
        // ClassCastException.
        return ((Byte) Game.get("round")).byteValue();
    }

    @Test
    public void job06NewGameResetsAndRunsRoundOne() throws Exception {
        // Seeds a nonzero count so that the zero asserted below proves the new game reset it.
        Player.actionCounts[0] = 7;
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.state() == 7, 10000);
        assertEquals(1, round());
        assertEquals(1, Player.turnNumber);
        assertEquals(0, Player.actionCounts[0]);
        assertEquals(1, ((Player) Player.players.firstElement()).id);
        // Ends with the story showing, which job07 needs as its starting point.
        Game.waitFor(() -> Player.storyShowing, 5000);
    }

    @Test
    public void job07StoryScrollsChangesSpeedAndSkips() throws Exception {
        assertEquals(50, Player.messagePlayer.id);
        Game.waitFor(() -> Game.get("storyImage") != null, 5000);
        Game.press(Game.DOWN);
        assertEquals(1, Player.storySpeed);
        // Records the frame at speed 1; 600 ms later it must be at least 10 lower, so the story
        // frame counts down while scrolling.
        int fast = Player.storyFrame;
        Thread.sleep(600);
        assertTrue(fast - Player.storyFrame >= 10);
        Game.press(Game.UP, Game.UP);
        // Speed alternates between 2 and 3 here, so only a lower bound can be asserted.
        assertTrue("half speed: 2 and 3 take turns", Player.storySpeed >= 2);
        Game.press(Game.FIRE);
        // Fire skips the rest of the story; the round moves on to 2.
        Game.waitFor(() -> round() == 2 && Game.state() == 7, 10000);
    }

    @Test
    public void job08DialogueShowsTwoLinesAndCloses() throws Exception {
        Game.waitFor(() -> Player.promptOpen && Player.messagePlayer != null && Player.dialogueLineCount > 0, 5000);
        assertEquals(50, Player.messagePlayer.id);
        assertEquals("Arthur speaks and bobs", 1, Player.bobbingId);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Player.choices != null, 5000);
        assertNull(Player.messagePlayer);
        // Closing the dialogue clears the speaker and rewinds the line index to 0.
        assertEquals(0, Player.dialogueLine);
    }

    @Test
    public void job09ChoiceRunsTheChosenOption() throws Exception {
        assertEquals(2, Player.choiceCount);
        assertEquals("正面进攻", Player.choices[0].name);
        Game.press(Game.DOWN, Game.DOWN);
        // From 0 the first DOWN reaches 1 and the second leaves it there; with wrapping it would
        // be back at 0, so the cursor is clamped to the two options.
        assertEquals(1, Player.choiceCursor);
        Game.press(Game.UP, Game.DOWN);
        assertEquals(1, Player.choiceCursor);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Player.messagePlayer != null && Player.promptOpen, 5000);
        assertEquals("the second option's answer", 55, Player.messagePlayer.id);
        assertEquals(4, Player.current.id);
        Game.press(Game.FIRE);
        Game.idle();
        assertEquals(0, Player.outcome);
    }

    /** Wins round 2; the closing story of round 3 runs out, or 5 skips it, and round 4 ends in 你赢了!. */
    private static void winAndEnd(boolean skip) throws Exception {
        // Setting hp to 0 on every unit of kind 0 and category 1 forces the win of round 2.
        for (int i = 0; i < Player.players.size(); i++) {
            Player unit = (Player) Player.players.elementAt(i);
            if (unit.kind == 0 && unit.category == 1) {
                unit.hp = 0;
            }
        }
        Game.waitFor(() -> round() == 3 && Player.storyShowing, 10000);
        if (skip) {
            Game.press(Game.FIRE);
        }
        // Allows 20 seconds because, without a skip, the closing story has to run out by itself.
        Game.waitFor(() -> Game.state() == 11, 20000);
        assertEquals(4, round());
        assertEquals(5, ((Byte) Game.get("endState")).byteValue());
        Game.waitFor(() -> Game.state() == 2, 5000);
        assertEquals(3, ((Byte) Game.get("menuCursor")).byteValue());
    }

    @Test
    public void job23RoundEnds() throws Exception {
        winAndEnd(false);
        Game.newGameToBattle();
        winAndEnd(true);

        // A third new game checks the loss path: Arthur, id 1, at 0 hp ends it with endState 4
        // rather than the 5 of a win.
        Game.newGameToBattle();
        assertEquals(2, round());
        Player arthur = Player.getById(1);
        assertNotNull(arthur);
        arthur.hp = 0;
        Game.waitFor(() -> Game.state() == 11, 5000);
        assertEquals(4, ((Byte) Game.get("endState")).byteValue());
        Game.waitFor(() -> Game.state() == 2, 5000);
    }
}
