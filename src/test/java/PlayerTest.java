/*
 * Checks Player's static rules without the emulator. These cover the save record round trip, the
 * attribute codes that the script reads and sets by unit id, base stats by id, job and rank, and
 * promotion by action count. Each test starts from an empty players list and six zeroed action
 * counts. unit() builds a unit that is not in the list and fills its stats with initStats.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The rules of Player that the save, the script and promotion rest on. */
public class PlayerTest {

    @Before
    public void reset() {
        Player.players = new Vector();
        Player.actionCounts = new byte[] {0, 0, 0, 0, 0, 0};
    }

    private static Player unit(int id, int rank) {
        Player p = new Player((byte) 0);
        p.id = (byte) id;
        p.rank = (byte) rank;
        Player.initStats(p);
        return p;
    }

    @Test
    public void saveRecordReadsBackWithItsTimedEffects() throws Exception {
        Player p = unit(2, 2);
        p.hp = 40;
        p.mp = 7;
        p.movePoints = 4;
        p.gridX = 5;
        p.gridY = 6;
        p.facing = 3;
        // courage (+5 攻), the move buff (+2 move points) and poison running
        p.courageTurns = 3;
        p.attack += 5;
        p.moveBuffTurns = 2;
        p.maxMovePoints += 2;
        p.poisonTurns = 2;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // writeTo and readFrom must round-trip every field. attack and maxMovePoints must come
        // back with the courage and move-buff bonuses still included.
        Player.writeTo(new DataOutputStream(buffer), p);

        Player q = Player.readFrom(new DataInputStream(new ByteArrayInputStream(buffer.toByteArray())));

        assertEquals(40, q.hp);
        assertEquals(7, q.mp);
        assertEquals(4, q.movePoints);
        assertEquals(5, q.gridX);
        assertEquals(6, q.gridY);
        assertEquals(3, q.facing);
        assertEquals(2, q.rank);
        assertEquals(0, q.job);
        assertEquals(3, q.courageTurns);
        assertEquals(2, q.moveBuffTurns);
        assertEquals(2, q.poisonTurns);
        assertEquals(p.attack, q.attack);
        assertEquals(p.maxMovePoints, q.maxMovePoints);
        // Unit 2 at rank 2 reads back with sprite index 5.
        assertEquals(5, q.spriteIndex);
    }

    @Test
    public void attributeCodesReadAndWriteTheirFields() {
        Player p = unit(7, 0);
        p.hp = 30;
        Player.players.addElement(p);

        // Code 1 adds to hp, so 30 - 10 = 20.
        assertTrue(Player.setAttribute(7, 1, -10));
        assertEquals(20, Player.getAttribute(7, 1));
        assertTrue(Player.setAttribute(7, 6, 5));
        assertEquals(20, Player.getAttribute(7, 6));
        // Code 13 sets the cell to 4, and with it pixelX to 4*16 = 64.
        assertTrue(Player.setAttribute(7, 13, 4));
        assertEquals(4, Player.getAttribute(7, 13));
        assertEquals(64, p.pixelX);
        assertTrue(Player.setAttribute(7, 8, 1));
        assertFalse(p.alive);
        assertEquals(1, Player.getAttribute(7, 8));
        // An unknown code (17) or an absent unit (9) makes setAttribute return false and
        // getAttribute return 999.
        assertFalse(Player.setAttribute(7, 17, 1));
        assertEquals(999, Player.getAttribute(7, 17));
        assertFalse(Player.setAttribute(9, 1, 1));
        assertEquals(999, Player.getAttribute(9, 1));
    }

    @Test
    public void initStatsFollowsIdJobAndRank() {
        Player arthur = unit(1, 0);
        assertEquals(0, arthur.job);
        assertEquals(15, arthur.attack);
        assertEquals(6, arthur.maxMovePoints);
        assertEquals(10, arthur.maxMp);
        assertEquals(70, arthur.maxHp);

        Player merlin = unit(4, 2);
        assertEquals(2, merlin.job);
        assertEquals(15, merlin.attack);
        assertEquals(8, merlin.maxMovePoints);
        assertEquals(40, merlin.maxMp);
        assertEquals(75, merlin.maxHp);
        // under courage and the move buff, both bonuses stay on top of the base
        merlin.courageTurns = 2;
        merlin.moveBuffTurns = 1;
        Player.initStats(merlin);
        assertEquals(20, merlin.attack);
        assertEquals(10, merlin.maxMovePoints);

        // initStats makes unit 24 category 1, job 1 and rank 1, whatever category it had before.
        Player hunter = unit(24, 0);
        hunter.category = 0;
        Player.initStats(hunter);
        assertEquals(1, hunter.category);
        assertEquals(1, hunter.job);
        assertEquals(1, hunter.rank);
        assertEquals(70, hunter.maxHp);
    }

    @Test
    public void promotionThresholdsAreTenAndThirty() {
        Player arthur = unit(1, 0);
        // Nine actions leave unit 1 at rank 0, ten promote it to rank 1, and thirty to rank 2.
        // Unit 8 stays at rank 0.
        Player.actionCounts[0] = 9;
        Player.applyTrainingBonus(arthur);
        assertEquals(0, arthur.rank);
        Player.actionCounts[0] = 10;
        Player.applyTrainingBonus(arthur);
        assertEquals(1, arthur.rank);
        Player.actionCounts[0] = 30;
        Player.applyTrainingBonus(arthur);
        assertEquals(2, arthur.rank);

        Player enemy = unit(8, 0);
        Player.applyTrainingBonus(enemy);
        assertEquals(0, enemy.rank);
    }
}
