import org.junit.Test;

public class ExploreTest {
    static void dump() throws Exception {
        System.out.println("STATE " + Game.state() + " team=" + Player.selectedTeam + " active=" + (Player.activeUnit == null ? "-" : "" + Player.activeUnit.id) + " cursor=" + Player.cursor.gridX + "," + Player.cursor.gridY + " phase=" + Game.get("turnPhase") + " turn=" + Player.cursorIndex);
        for (Object o : Player.players) { Player p = (Player) o; if (p.kind == 0) System.out.println("  u" + p.id + " c" + p.category + " j" + p.job + " r" + p.rank + " @" + p.gridX + "," + p.gridY + " hp" + p.attack + "/" + p.hitRate + " mp" + p.speed + "/" + p.skillPower + " atk" + p.energyCost + " rng" + p.range + "/" + p.cooldown + " buf" + p.equipSlot + "," + p.speedBuff + "," + p.star); }
        StringBuilder sb = new StringBuilder("  events:");
        for (Object o : Event.events) { Event e = (Event) o; sb.append(" " + e.type + "/" + e.delay); }
        System.out.println(sb);
    }
    @Test
    public void explore() throws Exception {
        Game.boot();
        Game.newGameToBattle();
        dump();
        Game.press(Game.FIRE); Thread.sleep(200); System.out.println("menuCursor " + Game.get("menuCursor"));
        Game.press(Game.FIRE); Thread.sleep(200); dump();
        Game.press(Game.UP, Game.UP, Game.FIRE); Thread.sleep(200); dump();
        Game.waitFor(() -> Game.state() == 52, 10000); System.out.println("menuCursor " + Game.get("menuCursor")); dump();
        Game.press(Game.FIRE); Thread.sleep(200); dump(); System.out.println("current " + Player.current.id);
        Game.press(Game.FIRE); Thread.sleep(1500); dump();
        Game.idle(); dump();
    }
}
