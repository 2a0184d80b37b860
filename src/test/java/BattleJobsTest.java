import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Job 12: a solo battle against map monsters, started by the hunter's script (event 67). */
class BattleJobsTest {
    @Test
    void aWonBattleGivesExperienceAndMoneyAndTheScriptGoesOn() throws Exception {
        Phone.enterWorld("gus", "pw", "Gus");
        GameCanvas c = Phone.canvas;
        // Sword in hand, to the fields by the post station, to the hunter.
        Phone.menu(0, 0);
        Phone.awaitMode(10);
        Phone.press(-6, -7);
        Phone.awaitMode(5);
        Phone.hold(-4, () -> c.actors[0][1] > 40 * 16 - 24);
        Phone.talk();
        Phone.await(() -> "\u57ce\u5916".equals(new String(c.nameBuffer)));
        Phone.awaitMode(5);
        Phone.hold(-4, () -> c.actors[0][1] > 6 * 16 - 24);
        Phone.hold(-1, () -> c.actors[0][2] < 28 * 16 + 24);
        Phone.talk();
        Phone.awaitMode(8);
        // Two wolves in slots 5 and 6, the hero in 0.
        assertEquals(2, c.cooldowns[5]);
        assertEquals(2, c.cooldowns[6]);
        // The first turn drinks a potion (icon 1, the bag: cloth, potions, iron).
        Phone.press(-4, -6);
        Phone.awaitMode(10);
        Phone.press(-4, -6);
        Phone.awaitMode(8);
        assertEquals(2, c.bagSlots[1][10]);
        Phone.fight();
        // 30 experience and 15 money for each wolf, then the hunter's 50 money.
        assertEquals(60, c.counters[0]);
        assertEquals(580, c.counters[1]);
    }
}
