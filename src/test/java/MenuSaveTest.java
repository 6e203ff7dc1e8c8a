/*
 * Boots the game into its first battle once, then runs its tests in name order. The first test
 * opens the in-game menu, shows the goal text and resumes the battle. The second acts twice,
 * saves, and checks the records written to the "yuanzhuo" store. The third changes the battle,
 * loads the save, and checks that units, timed effects, counters, turn number and the event script
 * all come back as saved. savedEvents carries the script's fingerprint from the save test to the
 * load test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 20 to 22: the in-game menu, 保存进度 and 读取进度. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuSaveTest {
    static String savedEvents;

    @BeforeClass
    public static void boot() throws Exception {
        Game.boot();
        Game.newGameToBattle();
    }

    /**
     * The left soft key opens the in-game menu, which runs in state 2 with menuOpen set.
     */
    private static void openMenu() throws Exception {
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(() -> Game.state() == 2, 5000);
        assertTrue(((Boolean) Game.get("menuOpen")).booleanValue());
    }

    /**
     * Builds a fingerprint of the live script. For example, an event of type 3 with delay 10205
     * adds "3/10205 ".
     */
    private static String events() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < Event.events.size(); i++) {
            Event e = (Event) Event.events.elementAt(i);
            text.append(e.type).append('/').append(e.delay).append(' ');
        }
        return text.toString();
    }

    @Test
    public void job20GoalAndResume() throws Exception {
        openMenu();
        assertEquals(0, Game.cursor());
        // Entry 0 shows goal text 51, FIRE closes it, and entry 1 resumes the battle.
        Game.press(Game.FIRE);
        assertTrue(Player.showingGoal);
        assertEquals(51, Player.goalTextId);
        Game.press(Game.FIRE);
        assertFalse(Player.showingGoal);
        Game.idle();
        openMenu();
        Game.choose(1);
        Game.idle();
    }

    @Test
    public void job21SaveWritesRecordsTwoToSeven() throws Exception {
        // Arthur walks up two cells and hits the hunter; unit 2 takes courage
        Game.moveUp(2);
        Game.press(Game.FIRE, Game.FIRE);
        Game.idle();
        Game.battleMenu();
        Game.choose(1);
        Game.press(Game.FIRE, Game.FIRE);
        Game.idle();
        assertEquals(4, Player.getById(2).courageTurns);
        // Takes the script's fingerprint at the moment of saving, for job22 to compare against.
        savedEvents = events();

        openMenu();
        Game.choose(2);
        Game.waitFor(() -> Game.state() == 8, 5000);
        Game.idle();
        // Record 5 holds the script as 10-byte records, one more than the number of live events.
        // Record 7 holds six bytes in the layout of actionCounts, with unit 1's single action.
        RecordStore store = RecordStore.openRecordStore("yuanzhuo", false);
        try {
            assertArrayEquals(new byte[] {4, 2, 1}, store.getRecord(2));
            assertEquals(9, store.getRecord(3)[0]);
            assertArrayEquals(new byte[] {1}, store.getRecord(4));
            assertEquals(10 * (Event.events.size() + 1), store.getRecord(5).length);
            assertArrayEquals(new byte[] {51}, store.getRecord(6));
            assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0}, store.getRecord(7));
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void job22LoadBringsTheSaveBack() throws Exception {
        Player hunter = Player.getById(11);
        int hunterLife = hunter.hp;
        Player merlin = Player.activeUnit;
        assertEquals(4, merlin.id);
        // Merlin moves and acts, and the counters are changed. The load must undo every one of
        // these changes.
        Game.moveUp(2);
        Game.choose(2);
        Game.idle();
        Player.actionCounts[0] = 5;
        // turn 4 releases the script's turn check: unit 8 walks out of its pen
        Player.turnNumber = 4;
        // The script's turn check releases after the turn number change, and unit 8 walks to row
        // 3.
        Game.waitFor(() -> Player.getById(8).gridY == 3, 10000);
        Game.idle();

        openMenu();
        Game.choose(4);
        Game.waitFor(() -> Game.state() == 9, 5000);
        Game.idle();
        // After the load, merlin is back at (4,15) with pixelX 4*16 = 64 and all 8 move points.
        // The knight's 勇气 and its 法, unit 1's spent moves, the counts, turn 1 and the script all
        // match the save.
        assertEquals(2, ((Byte) Game.get("round")).byteValue());
        Player loaded = Player.getById(4);
        assertEquals(4, loaded.gridX);
        assertEquals(15, loaded.gridY);
        assertEquals(64, loaded.pixelX);
        assertEquals(8, loaded.movePoints);
        assertEquals(hunterLife, Player.getById(11).hp);
        Player knight = Player.getById(2);
        assertEquals(4, knight.courageTurns);
        assertEquals(30, knight.attack);
        assertEquals(10, knight.mp);
        assertEquals(0, Player.getById(1).movePoints);
        assertEquals(1, Player.actionCounts[0]);
        assertEquals(1, Player.turnNumber);
        assertEquals(savedEvents, events());
        assertEquals(1, Player.getById(8).gridY);

        // the battle goes on: Arthur has acted, the next unit takes the turn
        Game.press(Game.FIRE);
        Game.idle();
        assertEquals(4, Player.activeUnit.id);
    }
}
