/*
 * Takes one new hero through the bag screens, the equipment screen, the draper's shop and the
 * master's skills, checking bag slots, equipped items, stats and counters after each key sequence.
 * The tests run in Order on the shared canvas, and each one goes back to the map with Back, so the
 * next starts from the main menu; the key counts rely on the bag's order of sword, cloth, potions
 * and iron.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Jobs 15-18 on one phone. A new hero carries an upgradable sword (0x4501), cloth (0x2201), three
 * potions (0x6401) and an iron (0xa001), with 500 money and 150 points.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ItemJobsTest {
    static GameCanvas c;

    @BeforeAll
    static void enter() throws Exception {
        Phone.enterWorld("eve", "pw", "Eve");
        c = Phone.canvas;
    }

    @Test
    @Order(1)
    void theIronUpgradesTheSwordAndIsUsedUp() throws Exception {
        Phone.menu(0, 2);
        Phone.awaitMode(12);
        // OK on the sword, three steps right to the iron in slot 3, then OK twice; the sword's
        // column 10 then reads 129 and the iron's slot is empty.
        Phone.press(-6, -4, -4, -4, -6, -6);
        assertEquals(129, c.bagSlots[0][10]);
        assertEquals(0, c.bagSlots[3][0]);
        Phone.press(-7);
        Phone.awaitMode(5);
    }

    @Test
    @Order(2)
    void equippingMovesItemsOutOfTheBagAndRaisesTheStatsAndAPotionIsUsed() throws Exception {
        Phone.menu(0, 0);
        Phone.awaitMode(10);
        // Each OK acts on bag slot 0: the sword and then the cloth are equipped and leave the bag,
        // so the third OK uses a potion and leaves 2.
        Phone.press(-6, -6, -6);
        assertEquals(0x4501, c.heroStats[1][0]);
        assertEquals(0x2201, c.heroStats[2][0]);
        // attack 6 + sword 10 + upgrade 5; defence 6 + cloth 5
        assertEquals(21, c.stats[10]);
        assertEquals(11, c.stats[11]);
        assertEquals(0x6401, c.bagSlots[0][0]);
        assertEquals(2, c.bagSlots[0][10]);
        Phone.press(-7);
        Phone.awaitMode(5);
    }

    @Test
    @Order(3)
    void takingOffTheClothPutsItBack() throws Exception {
        Phone.menu(2, 1);
        Phone.awaitMode(45);
        // Two steps right reach the cloth, and its defence of 5 goes with it.
        Phone.press(-4, -4, -6);
        assertEquals(0, c.heroStats[2][0]);
        assertEquals(0x2201, c.bagSlots[1][0]);
        assertEquals(6, c.stats[11]);
        Phone.press(-7);
        Phone.awaitMode(5);
    }

    @Test
    @Order(4)
    void discardingDropsTheItem() throws Exception {
        Phone.menu(0, 1);
        Phone.awaitMode(11);
        // OK discards the first slot, the potions, which brings the cloth back to the front.
        Phone.press(-6);
        assertEquals(0x2201, c.bagSlots[0][0]);
        Phone.press(-7);
        Phone.awaitMode(5);
    }

    @Test
    @Order(5)
    void theDraperSellsForMoneyAndBuysBackForAQuarter() throws Exception {
        Phone.hold(-3, () -> c.actors[0][1] < 28 * 16 + 24);
        Phone.hold(-1, () -> c.actors[0][2] < 29 * 16 + 24);
        Phone.menu(1, 1);
        Phone.awaitMode(7);
        // boots cost 150, the helmet 80
        Phone.press(-4, -4, -6, -6, -6);
        // Three boots at 150 each leave 50 of the 500; the fourth OK is refused with label 4 and
        // spends nothing.
        assertEquals(50, c.counters[1]);
        Phone.press(-6);
        assertEquals(4, c.activeLabel);
        assertEquals(50, c.counters[1]);
        Phone.press(-7);
        Phone.awaitMode(5);
        Phone.menu(1, 2);
        Phone.awaitMode(9);
        // Selling the first item, the cloth, brings in 25 and leaves 0x2302 in front.
        Phone.press(-6);
        assertEquals(75, c.counters[1]);
        assertEquals(0x2302, c.bagSlots[0][0]);
        Phone.press(-7);
        Phone.awaitMode(5);
        // The draper teaches nothing: label 9, and the hero can still walk.
        Phone.menu(1, 3);
        assertEquals(10, c.activeLabel);
        // The starting y lets the hold show that the hero walks again after the draper's talk.
        short y = c.actors[0][2];
        Phone.hold(-2, () -> c.actors[0][2] > y);
    }

    @Test
    @Order(6)
    void theMasterTeachesASkillForPointsThatTheSkillScreenLists() throws Exception {
        Phone.hold(-4, () -> c.actors[0][1] > 36 * 16 - 24);
        Phone.hold(-2, () -> c.actors[0][2] > 35 * 16 - 24);
        Phone.menu(1, 3);
        Phone.awaitMode(19);
        // The second skill needs level 2: drawn red, and refused.
        Phone.press(-4, -6);
        // The refused skill spends no points.
        assertEquals(150, c.counters[2]);
        // Left to the first skill, then OK: it is learnt at level 1 in skill slot 5 for 100 of the
        // 150 points.
        Phone.press(-3, -6);
        assertEquals(266, c.skillSlots[5][1]);
        assertEquals(1, c.skillSlots[5][9]);
        assertEquals(50, c.counters[2]);
        // Level 2 costs 120 points, more than is left.
        Phone.press(-6);
        assertEquals(1, c.skillSlots[5][9]);
        Phone.press(-7);
        Phone.awaitMode(5);
        // Leaving the master clears the shop's list.
        assertNull(c.skillShopItems);
        Phone.menu(2, 5);
        Phone.awaitMode(18);
        Phone.press(-7);
        Phone.awaitMode(5);
    }
}
