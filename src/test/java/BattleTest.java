/*
 * Plays the booted game with simulated key presses through the first battle turns. The tests run
 * in name order, and each one starts from whatever state the previous test left, so skipping or
 * reordering a test breaks the ones after it. The checks cover the cursor and camera, the info
 * panel, the battle menu, moving, attacking, skills, the AI sides' turns, turn effects, resting
 * and ending the turn, and promotion. boot runs once and brings the game into battle. While
 * playUntilTurn waits for the AI sides, it records every message and popup in the static seen
 * list, and t07 and t08 check that list afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 10 to 19, played in order through the first turns of round 2: the cursor, the panel, the
 * battle menu, a move, an attack, skills, the AI sides, turn effects, rest and end, promotion.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /** Texts shown and popups raised while the AI sides play. */
    static Vector seen = new Vector();

    /**
     * Runs once for the whole class, so one emulator session and one battle carry over from test
     * to test.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Game.boot();
        Game.newGameToBattle();
    }

    /**
     * Reads the canvas field cameraX or cameraY through Game.get, which returns an Integer in
     * pixels.
     */
    private static int camera(String axis) throws Exception {
        return ((Integer) Game.get("camera" + axis)).intValue();
    }

    /**
     * Checks the cursor's grid cell, not its pixel position.
     */
    private static void cursorAt(int x, int y) {
        assertEquals(x, Player.cursor.gridX);
        assertEquals(y, Player.cursor.gridY);
    }

    /** Waits for the player's side to get turn n, noting the texts and popups on the way. */
    private static void playUntilTurn(int n) throws Exception {
        // This is the message shown when the player's side gets turn n back, for example
        // "轮到我方\n第2回合" for n = 2. The loop ends once messagePlayer has shown it and its name has
        // been added to seen.
        String back = "轮到我方\n第" + n + "回合";
        // All AI turns together get one minute of wall time, and the assertion below fails the
        // test once that minute is used up.
        long end = System.currentTimeMillis() + 60000;
        while (!seen.contains(back)) {
            assertTrue("the AI sides never gave the turn back", System.currentTimeMillis() < end);
            // Popups seen while turnPhase is 0 are recorded with a "turn N: " prefix, which is how
            // t08 finds "turn 2: 攻 +5". Popups seen in any other phase are recorded without the
            // prefix.
            String when = ((Byte) Game.get("turnPhase")).byteValue() == 0 ? "turn " + Player.turnNumber + ": " : "";
            // Each distinct text is added only once, and the Vector keeps them in the order they
            // were first seen.
            if (Player.messagePlayer != null && !seen.contains(Player.messagePlayer.name)) {
                seen.addElement(Player.messagePlayer.name);
            }
            for (int i = 0; i < Player.players.size(); i++) {
                Player p = (Player) Player.players.elementAt(i);
                // A unit of kind 3 showing sprite 2 is recorded as "corpse", which t07 expects
                // after the hunter falls. Units of kind 4 are popups and are recorded by name.
                if (p.kind == 3 && p.spriteIndex == 2 && !seen.contains("corpse")) {
                    seen.addElement("corpse");
                } else if (p.kind == 4 && !seen.contains(when + p.name)) {
                    seen.addElement(when + p.name);
                }
            }
            // Polls every 10 ms while the game plays on without input.
            Thread.sleep(10);
        }
        // Waits until the battle takes input again, so the next test's key presses are not lost.
        Game.idle();
    }

    @Test
    public void t01Job10CursorMovesTheViewFollowsAndPoundPasses() throws Exception {
        // The test starts with unit 1 active and the cursor on its cell at (3,14), and the view
        // pushed against the map's left and bottom edges.
        assertEquals(1, Player.activeUnit.id);
        cursorAt(3, 14);
        assertEquals("clamped at the left edge", 0, camera("X"));
        // The expected camera Y is 18*16 - 220 = 68 px.
        assertEquals("clamped at the bottom edge", 18 * 16 - 220, camera("Y"));
        // After three steps right the cursor is at (6,14), no unit is active any more, and the
        // camera has moved by one 16 px cell.
        Game.walk(Game.RIGHT, 3);
        cursorAt(6, 14);
        assertNull(Player.activeUnit);
        assertEquals("follows", 16, camera("X"));
        Game.walk(Game.RIGHT, 6);
        // The expected camera X at the far right is 16*16 - 176 = 80 px.
        assertEquals("clamped at the right edge", 16 * 16 - 176, camera("X"));
        Game.walk(Game.UP, 4);
        cursorAt(12, 10);
        // At cursor (12,10) the camera Y is 10*16 - 110 + 8 = 58 px.
        assertEquals(10 * 16 - 110 + 8, camera("Y"));
        // POUND brings the cursor back to unit 1 and makes it active. A second POUND moves on to
        // unit 2 at (2,15).
        Game.press(Game.POUND);
        Game.idle();
        assertEquals(1, Player.activeUnit.id);
        cursorAt(3, 14);
        Game.press(Game.POUND);
        Game.idle();
        assertEquals(2, Player.activeUnit.id);
        cursorAt(2, 15);
    }

    @Test
    public void t02Job11PanelShowsTheUnitUnderTheCursor() throws Exception {
        // The panel starts on unit 2, which t01 left active. One step up lands on a cell the panel
        // reports as 0.
        assertEquals(2, ((Byte) Game.get("infoUnitId")).byteValue());
        Game.walk(Game.UP, 1);
        assertEquals(0, ((Byte) Game.get("infoUnitId")).byteValue());
        Game.walk(Game.RIGHT, 1);
        Game.walk(Game.UP, 3);
        cursorAt(3, 11);
        assertEquals("an enemy's panel", 11, ((Byte) Game.get("infoUnitId")).byteValue());
        // Walking back down to (3,14) puts the cursor on unit 1 again, and that also makes unit 1
        // active.
        Game.walk(Game.DOWN, 3);
        assertEquals(1, Player.activeUnit.id);
        assertEquals(1, ((Byte) Game.get("infoUnitId")).byteValue());
    }

    @Test
    public void t03Job12BattleMenuSkipsWhatIsUnavailable() throws Exception {
        Game.battleMenu();
        assertEquals("opens on move with no target in reach", 2, Game.cursor());
        // UP moves from entry 2 to entry 1. A second UP wraps past entry 0 to entry 5 because 攻击
        // is unavailable, and DOWN then wraps from 5 back to 1.
        Game.press(Game.UP);
        assertEquals(1, Game.cursor());
        Game.press(Game.UP);
        assertEquals("攻击 is skipped", 5, Game.cursor());
        Game.press(Game.DOWN);
        assertEquals(1, Game.cursor());
        // The right soft key closes the menu without acting: state 4 is the battle map and
        // battleStep 0 means no pending step.
        Game.press(Game.RIGHT_SOFT);
        assertEquals(4, Game.state());
        assertEquals(0, Player.battleStep);
    }

    @Test
    public void t04Job13MoveRefusesOutOfReachWalksAndGoesBack() throws Exception {
        Player arthur = Player.getById(1);
        Game.battleMenu();
        // FIRE on entry 2 starts a move, and battleStep 2 means a destination is being chosen.
        Game.press(Game.FIRE);
        assertEquals(2, Player.battleStep);
        // Four cells up is beyond unit 1's reach, so FIRE only brings up the refusal text.
        Game.walk(Game.UP, 4);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Player.messagePlayer != null, 2000);
        assertEquals("无法移动到该处", Player.messagePlayer.name);
        Game.idle();
        // Two cells back down, at (3,12), is within reach. The move leaves 1 move point, and state
        // 52 is the menu shown after moving.
        Game.walk(Game.DOWN, 2);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.state() == 52, 5000);
        assertEquals(3, arthur.gridX);
        assertEquals(12, arthur.gridY);
        assertEquals(1, arthur.movePoints);
        // In state 52 the right soft key undoes the move: unit 1 goes back to row 14 and gets all
        // 6 move points back.
        Game.press(Game.RIGHT_SOFT);
        assertEquals(14, arthur.gridY);
        assertEquals(6, arthur.movePoints);
        // The unit moves up two cells again and stays in the post-move menu, which t05 picks up
        // from.
        Game.moveUp(2);
        assertEquals(12, arthur.gridY);
    }

    @Test
    public void t05Job14AttackHitsTheTarget() throws Exception {
        Player hunter = Player.getById(11);
        // The post-move menu left by t04 opens on entry 0 because hunter 11 is now within reach.
        assertEquals("opens on attack with a target in reach", 0, Game.cursor());
        // FIRE starts targeting (battleStep 3) with the hunter already selected, and DOWN leaves
        // it selected.
        Game.press(Game.FIRE);
        assertEquals(3, Player.battleStep);
        assertEquals(hunter, Player.current);
        Game.press(Game.DOWN);
        assertEquals(hunter, Player.current);
        Game.press(Game.FIRE);
        Game.idle();
        // The hunter's 60 drops by 15 minus damageRoll. With a roll of 0 it ends at 45.
        assertEquals(60 - (15 - Player.damageRoll), hunter.hp);
        // The attack uses up the remaining move points, adds one to actionCounts[0] for unit 1,
        // and passes control to unit 2.
        assertEquals(0, Player.getById(1).movePoints);
        assertEquals("a counted action", 1, Player.actionCounts[0]);
        assertEquals("the next unit", 2, Player.activeUnit.id);
    }

    @Test
    public void t06Job15SkillsFollowJobAndRank() throws Exception {
        Player hunter = Player.getById(11);
        // POUND passes over unit 2, so unit 4 (merlin) becomes the active unit.
        Game.press(Game.POUND);
        Game.idle();
        Player merlin = Player.activeUnit;
        assertEquals(4, merlin.id);
        // Merlin moves up two cells, then entry 1 of the post-move menu opens the skill list
        // (state 53), which has four entries.
        Game.moveUp(2);
        Game.choose(1);
        assertEquals(53, Game.state());
        assertEquals(4, ((String[]) Game.get("currentMenu")).length);
        // DOWN and FIRE pick 圣火. The cursor then moves up two cells and left one to aim at the
        // hunter.
        Game.press(Game.DOWN, Game.FIRE);
        int before = hunter.hp;
        Game.walk(Game.UP, 2);
        Game.walk(Game.LEFT, 1);
        Game.press(Game.FIRE);
        Game.idle();
        // 圣火 takes 10 from the hunter's 体 and leaves merlin with 30 法.
        assertEquals("圣火", before - 10, hunter.hp);
        assertEquals(30, merlin.mp);

        Player archer = Player.activeUnit;
        assertEquals(5, archer.id);
        Game.moveUp(3);
        Game.choose(1);
        String[] menu = (String[]) Game.get("currentMenu");
        // The third entry shows 穿透 with its cost of 10.
        assertEquals("穿透 10", menu[2]);
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        before = hunter.hp;
        // aimed at the far end of the line: it still starts next to the archer
        Game.walk(Game.UP, 3);
        cursorAt(3, 10);
        Game.press(Game.FIRE);
        Game.idle();
        // 穿透 deals 25 and leaves the archer only 5 法, which is why t09 finds 穿透 greyed out.
        assertEquals("穿透", before - 25, hunter.hp);
        assertEquals(5, archer.mp);

        Player knight = Player.activeUnit;
        assertEquals(2, knight.id);
        // Without moving first, entry 1 of the battle menu is also the skill list, and for the
        // knight its first entry is 勇气.
        Game.battleMenu();
        Game.choose(1);
        assertEquals("勇气 10", ((String[]) Game.get("currentMenu"))[0]);
        // The two FIRE presses choose 勇气 and confirm it. The wait ends when the effect has set
        // courageTurns to 4.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitFor(() -> knight.courageTurns == 4, 5000);
        assertEquals("勇气", 30, knight.attack);
        assertEquals(10, knight.mp);
    }

    @Test
    public void t07Job17AiSidesPlayAndGiveTheTurnBack() throws Exception {
        // Once turn 1 ends, the AI sides play, and playUntilTurn records what they show until turn
        // 2 is handed back.
        Player ally = Player.getById(3);
        playUntilTurn(2);
        assertTrue(seen.toString(), seen.contains("轮到敌方"));
        assertTrue(seen.toString(), seen.contains("轮到我方\n第2回合"));
        // getById returns null once the hunter has fallen.
        assertNull("the ally finished the hunter", Player.getById(11));
        assertTrue(seen.contains("corpse"));
        // Ally unit 3 and enemy unit 7 must both have moved off (6,11) and (8,7) respectively.
        assertTrue(ally.gridX != 6 || ally.gridY != 11);
        Player warrior = Player.getById(7);
        assertTrue(warrior.gridX != 8 || warrior.gridY != 7);
    }

    @Test
    public void t08Job18TurnEffectsCountDown() throws Exception {
        // 勇气 started with 4 turns. The change to turn 2 counted it down to 3 and raised a 攻 +5
        // popup, which was recorded under the turn-2 prefix.
        assertEquals(3, Player.getById(2).courageTurns);
        assertTrue(seen.toString(), seen.contains("turn 2: 攻 +5"));
    }

    @Test
    public void t09Job16RestAndEndTurn() throws Exception {
        // Turn 2 opens on unit 1 again, and two POUND presses skip ahead to merlin.
        assertEquals(1, Player.activeUnit.id);
        Game.press(Game.POUND);
        Game.idle();
        Game.press(Game.POUND);
        Game.idle();
        Player merlin = Player.activeUnit;
        assertEquals(4, merlin.id);
        Game.battleMenu();
        // Entry 3 of the battle menu is rest: merlin gains 4 法 (30 to 34) and loses all remaining
        // move points.
        Game.choose(3);
        Game.waitFor(() -> Player.messagePlayer != null, 2000);
        assertEquals("墨林 技+4", Player.messagePlayer.name);
        assertEquals(34, merlin.mp);
        assertEquals(0, merlin.movePoints);
        Game.idle();

        Player archer = Player.activeUnit;
        assertEquals(5, archer.id);
        Game.battleMenu();
        Game.choose(1);
        assertEquals(53, Game.state());
        // With only 5 法, the archer cannot use 穿透 (cost 10). DOWN goes from entry 0 to 1, and the
        // next DOWN wraps back to 0, skipping 穿透.
        Game.press(Game.DOWN);
        assertEquals(1, Game.cursor());
        Game.press(Game.DOWN);
        assertEquals("穿透 is grey with 5 法", 0, Game.cursor());
        // The right soft key backs out of the skill list to the battle menu (state 5), where entry
        // 4 ends the turn.
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> Game.state() == 5, 5000);
        Game.choose(4);
        // The wait ends once turnPhase leaves 0. By that point every unit of kind 0 and category 0
        // must have 0 move points.
        Game.waitFor(() -> ((Byte) Game.get("turnPhase")).byteValue() != 0, 5000);
        for (int i = 0; i < Player.players.size(); i++) {
            Player p = (Player) Player.players.elementAt(i);
            if (p.kind == 0 && p.category == 0) {
                assertEquals(0, p.movePoints);
            }
        }
    }

    @Test
    public void t10Job19PromotionAtTenCountedActions() throws Exception {
        // Once turn 3 comes back, unit 1's count is set to 9 so that its next counted action is
        // the tenth.
        playUntilTurn(3);
        Player arthur = Player.getById(1);
        assertEquals(arthur, Player.activeUnit);
        Player.actionCounts[0] = 9;
        Game.battleMenu();
        Game.choose(1);
        // Entry 1 opens the skill list, and the two FIRE presses cast unit 1's first skill, 勇气,
        // which counts as an action.
        Game.press(Game.FIRE, Game.FIRE);
        // The promotion message is the one with id 99.
        Game.waitFor(() -> Player.messagePlayer != null && Player.messagePlayer.id == 99, 5000);
        assertEquals("亚瑟升为骑士长", Player.messagePlayer.name);
        assertEquals(10, Player.actionCounts[0]);
        // Promotion to rank 1 raises the maximum 体 to 85 and fills 体 to that maximum, and it sets
        // 法 to 15.
        assertEquals(1, arthur.rank);
        assertEquals(85, arthur.maxHp);
        assertEquals("rank 1 攻 20 and courage's 5", 25, arthur.attack);
        assertEquals(85, arthur.hp);
        assertEquals(15, arthur.mp);
        // The sprite switches to index 1 some time after the promotion message appears.
        Game.waitFor(() -> arthur.spriteIndex == 1, 5000);
    }
}
