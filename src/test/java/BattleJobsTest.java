import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Job 12: solo battles against a map's monsters, started by the drill master's script (event
 *  67) on the training ground, where nothing roams. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BattleJobsTest {
    static GameCanvas c;

    @Test
    @Order(1)
    void aWonBattleGivesExperienceAndMoneyAndTheScriptGoesOn() throws Exception {
        Phone.enterWorld("gus", "pw", "Gus");
        c = Phone.canvas;
        // Sword in hand, to the training ground by the dojo, to the drill master.
        Phone.menu(0, 0);
        Phone.awaitMode(10);
        Phone.press(-6, -7);
        Phone.awaitMode(5);
        Phone.hold(-2, () -> c.actors[0][2] > 38 * 16 - 24);
        Phone.hold(-4, () -> c.actors[0][1] > 40 * 16 - 24);
        Phone.talk();
        Phone.await(() -> "\u6f14\u6b66\u573a".equals(new String(c.mapName)));
        Phone.awaitMode(5);
        Phone.talk();
        Phone.awaitMode(8);
        // One dummy in slot 5, the hero in 0.
        assertEquals(2, c.slotAppearances[5]);
        assertEquals(-2, c.slotAppearances[6]);
        // The first turn drinks a potion (icon 1, the bag: cloth, potions, iron).
        Phone.press(-4, -6);
        Phone.awaitMode(10);
        Phone.press(-4, -6);
        Phone.awaitMode(8);
        assertEquals(2, c.bagSlots[1][10]);
        Phone.fight();
        // 60 experience and 15 money for the dummy, then the master's 20 money.
        assertEquals(60, c.counters[0]);
        assertEquals(535, c.counters[1]);
        // The dummy always drops an iron: the server sends it back after the save.
        Phone.await(() -> c.bagSlots[2][10] == 2);
    }

    @Test
    @Order(2)
    void passingTheGoalRaisesTheLevelAndTheServerSendsTheNextGoal() throws Exception {
        assertEquals(100, c.nextLevelExp);
        Phone.talk();
        Phone.awaitMode(8);
        // Icon 2, the skills: the last cell of the last row lies past the table and picks nothing.
        Phone.press(-4, -4, -6);
        Phone.awaitMode(18);
        Phone.press(-2, -2, -2, -2, -2, -3, -6);
        assertEquals(18, c.mode);
        // Back keeps icon 2 chosen; the fight goes on from the attack.
        Phone.press(-7);
        Phone.awaitMode(8);
        Phone.press(-3, -3);
        Phone.fight();
        assertEquals(120, c.counters[0]);
        assertEquals(2, c.heroInfo[2]);
        Phone.await(() -> c.nextLevelExp == 250);
        assertEquals(100, c.levelStartExp);
    }
}
