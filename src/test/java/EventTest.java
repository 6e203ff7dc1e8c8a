/*
 * Exercises the round script engine directly, without the emulator. Each test clears the static
 * lists and flags in Player and Event, builds units by hand, and either parses 10-byte records
 * with Event.fromBytes or constructs Events directly. frame() stands in for one tick of the game
 * loop: it dispatches each event whose delay is below 10000, then removes whatever dispatch put on
 * Event.finished. An event with a delay of 10000 or more stays parked in a block of 100 until a
 * check, a choice or a wait releases that block. For example, a check carrying 10200 frees 10205
 * and leaves 10305 parked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The rules of the round script engine, run through Event's own loader and handlers. */
public class EventTest {
    /**
     * Units 1 and 7 are rebuilt before every test, and the records below refer to them by id.
     */
    private Player arthur;
    private Player enemy;

    @Before
    public void reset() {
        // All of this state is static, so every test has to start again from empty lists, a closed
        // prompt and turn 1.
        Player.players = new Vector();
        Event.events.removeAllElements();
        Event.finished.removeAllElements();
        Player.confirmed = false;
        Player.promptOpen = false;
        Player.choices = null;
        Player.choiceCount = 0;
        Player.choiceCursor = 0;
        Player.turnNumber = 1;
        arthur = unit(1, 3, 4);
        enemy = unit(7, 6, 4);
    }

    /**
     * The pixel position is the cell times 16 (x << 4), so cell 3 gives 48, which the move test
     * builds on.
     */
    private static Player unit(int id, int x, int y) {
        Player p = new Player((byte) 0);
        p.id = (byte) id;
        p.gridX = (byte) x;
        p.gridY = (byte) y;
        p.pixelX = x << 4;
        p.pixelY = y << 4;
        p.hp = 50;
        Player.players.addElement(p);
        return p;
    }

    /** One script record as file.pac and the save hold it. */
    private static byte[] record(int type, int delay, int value, int tileId, int arg, int count, int packed)
            throws Exception {
        // Writes type as a byte, delay and value as big-endian shorts, then tileId, arg, count and
        // packed as bytes, and ends with a zero byte: 10 bytes in all.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeByte(type);
        out.writeShort(delay);
        out.writeShort(value);
        out.writeByte(tileId);
        out.writeByte(arg);
        out.writeByte(count);
        out.writeByte(packed);
        out.writeByte(0);
        return buffer.toByteArray();
    }

    private static Event load(int type, int delay, int value, int tileId, int arg, int count, int packed)
            throws Exception {
        // The parsed event goes straight into the live list and is returned, so the test can watch
        // its fields change.
        Event e = Event.fromBytes(record(type, delay, value, tileId, arg, count, packed));
        Event.events.addElement(e);
        return e;
    }

    /** One frame of the script, as BattleCanvas.processEvents runs it. */
    private static void frame() {
        // Parked events (delay 10000 and up) are skipped untouched. Finished events are removed
        // only in the second loop, so dispatch can finish events while the first loop is still
        // walking the list.
        for (int i = 0; i < Event.events.size(); i++) {
            Event e = (Event) Event.events.elementAt(i);
            if (e.delay < 10000) {
                Event.dispatch(e);
            }
        }
        for (int i = 0; i < Event.finished.size(); i++) {
            Event.events.removeElement(Event.finished.elementAt(i));
        }
        Event.finished.removeAllElements();
    }

    @Test
    public void loadAllReadsTenByteRecordsAndDropsAPartialOne() throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(record(Event.OP_BLOCK, 3, 20, 1, 7, 0, 0));
        data.write(record(Event.OP_SET_WAIT, 10100, 2, 0, 0, 0, 0));
        data.write(new byte[] {Event.OP_SENTENCE, 0, 0, 0});

        Event.loadAll(new ByteArrayInputStream(data.toByteArray()));

        // The block record resolves tileId 1 to unit 1 as its target and arg 7 to unit 7 as its
        // actor. Its value 20 becomes the duration.
        assertEquals(2, Event.events.size());
        Event block = (Event) Event.events.elementAt(0);
        assertEquals(Event.OP_BLOCK, block.type);
        assertEquals(3, block.delay);
        assertEquals(20, block.duration);
        assertSame(arthur, block.target);
        assertSame(enemy, block.actor);
        Event wait = (Event) Event.events.elementAt(1);
        assertEquals(10100, wait.delay);
        assertEquals(12, wait.duration);
    }

    /** A check releases the records parked in its own block of 100 and only those. */
    private void assertReleases(Event check) throws Exception {
        // The check has to come before mine in the list for mine to be released and then counted
        // down in the same frame.
        Event mine = load(Event.OP_SET_WAIT, 10205, 0, 0, 0, 0, 0);
        Event other = load(Event.OP_SET_WAIT, 10305, 0, 0, 0, 0, 0);
        frame();
        // moved down to 5 and, standing later in the list, counted once in the same frame
        assertEquals(4, mine.delay);
        assertEquals(10305, other.delay);
        assertFalse(Event.events.contains(check));
        // Clears the list so the next check in the caller starts on its own.
        Event.events.removeAllElements();
    }

    @Test
    public void eachCheckWaitsForItsConditionThenReleasesItsBlock() throws Exception {
        // The check reads unit 7 with attribute code 1, which is 体 (hp), and compares it against
        // packed 40. At 体 50 the check stays in the list, and at 39 it releases its block.
        Event value = load(Event.OP_CHECK_VALUE, 0, 10200, 7, 1, 5, 40);
        frame();
        assertTrue("体 50 is not below 40", Event.events.contains(value));
        enemy.hp = 39;
        assertReleases(value);

        // Unit 1 at x 3 fails this tile check, and once it is moved to x 6 the check releases.
        Event area = load(Event.OP_CHECK_TILE_IN, 0, 10200, 1, 5, 3, 22);
        frame();
        assertTrue(Event.events.contains(area));
        arthur.gridX = 6;
        assertReleases(area);

        // At x 4, unit 1 is two cells from unit 7 at x 6, and at x 5 it is next to unit 7.
        Event adjacent = load(Event.OP_ADJACENT, 0, 10200, 1, 7, 0, 0);
        arthur.gridX = 4;
        frame();
        assertTrue(Event.events.contains(adjacent));
        arthur.gridX = 5;
        assertReleases(adjacent);

        // The turn check stays in the list while turnNumber is 1 and releases once turnNumber is
        // 2.
        Event turn = load(Event.OP_CHECK_TURN, 0, 10200, 1, 0, 0, 0);
        frame();
        assertTrue(Event.events.contains(turn));
        Player.turnNumber = 2;
        assertReleases(turn);
    }

    @Test
    public void aCheckOnAMissingUnitEndsWithoutReleasing() throws Exception {
        // Unit 9 does not exist, so the check is removed in the first frame and the block at 10205
        // stays parked.
        Event check = load(Event.OP_CHECK_VALUE, 0, 10200, 9, 1, 5, 40);
        Event parked = load(Event.OP_SET_WAIT, 10205, 0, 0, 0, 0, 0);
        frame();
        assertFalse(Event.events.contains(check));
        assertEquals(10205, parked.delay);
    }

    @Test
    public void theChosenOptionReleasesItsOwnBlock() throws Exception {
        // The two options are kind-1 units with ids 52 and 53, which the choice record reaches
        // through tileId 2 and arg 52.
        Player option0 = new Player((byte) 1);
        option0.id = 52;
        Player option1 = new Player((byte) 1);
        option1.id = 53;
        Player.players.addElement(option0);
        Player.players.addElement(option1);
        Event choice = load(Event.OP_CHOICE, 0, 10000, 2, 52, 0, 0);
        Event first = load(Event.OP_SET_WAIT, 10000, 0, 0, 0, 0, 0);
        Event second = load(Event.OP_SET_WAIT, 10103, 0, 0, 0, 0, 0);
        Event later = load(Event.OP_SET_WAIT, 2, 0, 0, 0, 0, 0);

        // While the list is open the whole script is held, so even the unparked delay of 2 does
        // not count down.
        frame();
        assertTrue(Player.promptOpen);
        assertEquals(2, Player.choiceCount);
        assertSame(option1, Player.choices[1]);
        assertEquals("held while the list is open", 2, later.delay);

        // Simulates the player moving the cursor to the second option and confirming it.
        Player.choiceCursor = 1;
        Player.confirmed = true;
        frame();
        assertFalse(Event.events.contains(choice));
        assertNull(Player.choices);
        assertFalse(Player.promptOpen);
        assertEquals(10000, first.delay);
        // Option 1 of a choice based at 10000 releases the 101xx block: 10103 becomes 3 and counts
        // down to 2 in the same frame, while 10000 stays parked.
        assertEquals(2, second.delay);
    }

    @Test
    public void aMoveSplitsItsTilesOverItsFrames() {
        // 2 tiles over 9 frames: trimmed to 8, 4 px a frame, the cell changes on each tile's
        // third frame
        Event walk = new Event(Event.OP_TURN, 0, arthur, (byte) 1, 2, 9);
        Event.events.addElement(walk);
        frame();
        frame();
        // After two frames at 4 px each, pixelX goes from 48 to 56 while the cell is still 3. The
        // third frame brings pixelX to 60 and the cell to 4.
        assertEquals(3, arthur.gridX);
        assertEquals(56, arthur.pixelX);
        frame();
        assertEquals(4, arthur.gridX);
        for (int i = 0; i < 5; i++) {
            frame();
        }
        // Eight frames in total give 48 + 32 = 80 and cell 5, and the finished move leaves the
        // list.
        assertEquals(5, arthur.gridX);
        assertEquals(80, arthur.pixelX);
        assertTrue(Event.events.isEmpty());

        // more tiles than frames: 6 tiles over 3 frames moves 2 tiles and 32 px a frame
        Event dash = new Event(Event.OP_TURN, 0, enemy, (byte) 2, 6, 3);
        Event.events.addElement(dash);
        frame();
        assertEquals(6, enemy.gridY);
        assertEquals(96, enemy.pixelY);
        frame();
        frame();
        assertEquals(10, enemy.gridY);
        assertTrue(Event.events.isEmpty());
    }

    @Test
    public void setTileAppliesItsCodeOnlyWithArgZero() throws Exception {
        // Code 6 with arg 0 applies value 5 to attack. Code 13 with arg 1 is skipped, so gridX
        // stays at 6. Code 8 with value 1 clears alive.
        load(Event.OP_SET_ATTRIBUTE, 0, 5, 7, 0, 6, 0);
        load(Event.OP_SET_ATTRIBUTE, 0, 9, 7, 1, 13, 0);
        load(Event.OP_SET_ATTRIBUTE, 0, 1, 7, 0, 8, 0);
        frame();
        assertEquals(5, enemy.attack);
        assertEquals(6, enemy.gridX);
        assertFalse(enemy.alive);
        assertTrue(Event.events.isEmpty());
    }

    /**
     * category is set again after initStats because initStats can overwrite it, as unit 24 shows
     * in PlayerTest. Setting 体 50 and 法 40 afterwards keeps every cost easy to trace.
     */
    private static Player fighter(int id, int category, int x, int y) {
        Player p = unit(id, x, y);
        p.category = (byte) category;
        p.rank = 2;
        Player.initStats(p);
        p.category = (byte) category;
        p.hp = 50;
        p.mp = 40;
        return p;
    }

    /** Casts skill sid from caster on target and runs the script until it is done. */
    private static void cast(int sid, Player caster, Player target, int areaX, int areaY) {
        // The event's type is the skill id. caster.parent carries the target, and tileX and tileY
        // carry the aimed cell for area skills. If the script is still running after 200 frames,
        // the assertion below fails.
        Event e = new Event((byte) sid, 0, 0);
        e.actor = caster;
        e.tileX = areaX;
        e.tileY = areaY;
        caster.parent = target;
        Event.events.addElement(e);
        for (int i = 0; i < 200 && !Event.events.isEmpty(); i++) {
            frame();
        }
        assertTrue(Event.events.isEmpty());
    }

    @Test
    public void eachSkillDoesWhatItsDescriptionSays() {
        Player.players.removeAllElements();
        // A damageRoll of 0 makes each hit equal to the attacker's 攻.
        Player.damageRoll = 0;
        // The knight is at (5,5), the archer below it at (5,6) and the priest to its left at
        // (4,5). The three enemies stand in a row at x 6, 7 and 8 on row 5.
        Player knight = fighter(2, 0, 5, 5);
        Player archer = fighter(5, 0, 5, 6);
        Player priest = fighter(4, 0, 4, 5);
        Player foe = fighter(31, 1, 6, 5);
        Player other = fighter(32, 1, 7, 5);
        Player far = fighter(33, 1, 8, 5);

        // 勇气 takes the knight's 攻 from 25 to 30 and its 法 from 40 to 30. Like the poison and move
        // buff below, "three turns" is stored as 4.
        cast(Event.ACT_100, knight, knight, 0, 0);
        assertEquals("勇气: 攻 +5 for three turns, 10 法", 30, knight.attack);
        assertEquals(4, knight.courageTurns);
        assertEquals(30, knight.mp);
        cast(Event.ACT_100, knight, knight, 0, 0);
        assertEquals("a recast does not stack", 30, knight.attack);

        knight.attack = 20;
        // The knight's 攻 is set to 20, so two hits of 20 take foe from 50 to 10, and the knight's
        // 法 drops from 20 to 5.
        cast(Event.ACT_101, knight, foe, 0, 0);
        assertEquals("连击: two attacks, 15 法", 10, foe.hp);
        assertEquals(5, knight.mp);

        cast(Event.ACT_102, knight, other, 0, 0);
        assertEquals("烈火: 15 damage", 35, other.hp);

        // 敏锐 raises the knight's maxMovePoints from 11 to 12 and takes the archer's 法 from 40 to
        // 35.
        cast(Event.ACT_103, archer, knight, 0, 0);
        assertEquals("敏锐: move +1 for three turns", 12, knight.maxMovePoints);
        assertEquals(4, knight.moveBuffTurns);
        assertEquals(35, archer.mp);

        cast(Event.ACT_104, archer, other, 0, 0);
        assertEquals("毒刺: a hit and three turns of poison", 35 - archer.attack, other.hp);
        assertEquals(4, other.poisonTurns);

        foe.hp = 50;
        other.hp = 50;
        // The line starts from the cell set here, (6,5), with facing 1. Foe, other and far, at x
        // 6, 7 and 8, each drop from 50 to 25, and the archer's 法 falls from 35 to 20.
        Player.setCurrentPosition((byte) 6, (byte) 5);
        archer.facing = 1;
        cast(Event.ACT_105, archer, foe, 0, 0);
        assertEquals("穿透: 25 to each enemy on the line of 3", 25, foe.hp);
        assertEquals(25, other.hp);
        assertEquals(25, far.hp);
        assertEquals(20, archer.mp);

        knight.hp = 10;
        cast(Event.ACT_106, priest, knight, 0, 0);
        assertEquals("祈祷: +30", 40, knight.hp);
        knight.hp = (byte) (knight.maxHp - 5);
        // The knight is first at 10 and ends at 40. The second cast starts 5 below maxHp and stops
        // at maxHp. Each cast costs the priest 5 法.
        cast(Event.ACT_106, priest, knight, 0, 0);
        assertEquals("never past the maximum", knight.maxHp, knight.hp);
        assertEquals(30, priest.mp);

        priest.gridX = 5;
        priest.gridY = 7;
        // Aimed at (5,4), the area hits foe at (6,5) and other at (7,5), each going from 25 to 15.
        // Far at (8,5) and the knight are left alone.
        cast(Event.ACT_107, priest, foe, 5, 4);
        assertEquals("圣火: 10 to each enemy in the 3 by 3 area", 15, foe.hp);
        assertEquals(15, other.hp);
        assertEquals(25, far.hp);
        assertEquals(20, priest.mp);

        knight.movePoints = 0;
        // 急行 refills the knight's move points and costs the priest 10 法 (20 to 10).
        cast(Event.ACT_108, priest, knight, 0, 0);
        assertEquals("急行: move full", knight.maxMovePoints, knight.movePoints);
        assertEquals(10, priest.mp);

        priest.gridX = 4;
        priest.gridY = 5;
        priest.mp = 40;
        knight.hp = 10;
        archer.hp = 10;
        Player corner = fighter(6, 0, 4, 6);
        corner.hp = 10;
        // Aimed at (4,4), the knight at (5,5) goes from 10 to 50, while corner at (4,6) stays at
        // 10. The priest's 法 drops from 40 to 20.
        cast(Event.ACT_109, priest, knight, 4, 4);
        assertEquals("圣祷: +40 on the cross of cells", 50, knight.hp);
        assertEquals(10, corner.hp);
        assertEquals(20, priest.mp);
    }
}
