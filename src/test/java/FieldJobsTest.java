import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 8-11 and 24 on one phone: overlays, an NPC's quest, the quest log, walking, map changes. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FieldJobsTest {
    static GameCanvas c;

    @BeforeAll
    static void enter() throws Exception {
        Phone.enterWorld("amy", "pw", "Amy");
        c = Phone.canvas;
    }

    @Test
    @Order(1)
    void key1CyclesTheNamesAndPositionAndKey3TheMinimap() throws Exception {
        Phone.press(49);
        assertEquals(0, c.overlayMode);
        Phone.press(49);
        assertEquals(1, c.overlayMode);
        Phone.press(49);
        assertEquals(-1, c.overlayMode);
        Phone.press(51);
        assertTrue(c.minimapShown);
        Phone.press(51);
        assertTrue(!c.minimapShown);
    }

    @Test
    @Order(2)
    void theEldersScriptSetsItsFlagAndAddsAQuestThatTheLogShows() throws Exception {
        Phone.hold(-3, () -> c.actors[0][1] < 24 * 16 + 24);
        Phone.menu(1, 0);
        Phone.await(() -> c.menuItems != null);
        assertEquals("\u5e74\u8f7b\u4eba", new String(c.menuItems[0][0], 0, 3));
        // OK through the offer takes the quest.
        Phone.readDialog();
        Phone.await(() -> c.questTexts[0] != null);
        assertEquals("\u957f\u8001\uff1a\u4e09\u5f20\u72fc\u76ae", new String(c.questTexts[0]));
        assertEquals(1, c.scriptFlags[1] & 3);
        Phone.menu(2, 3);
        Phone.awaitMode(23);
        Phone.press(-7);
        Phone.awaitMode(5);
    }

    @Test
    @Order(3)
    void walkingStopsAtTheWallAndThePlayersThereSeeIt() throws Exception {
        try (Peer bob = new Peer("bob", "Bob")) {
            Phone.hold(-4, () -> c.actors[0][1] >= 32 * 16);
            Phone.hold(-1, () -> c.actors[0][2] < 2 * 16);
            Thread.sleep(500);
            assertEquals(1, c.actors[0][2] >> 4);
            while (true) {
                DataInputStream moved = bob.await(18);
                moved.readByte();
                moved.readByte();
                moved.readByte();
                if (moved.readByte() == 1) {
                    break;
                }
            }
        }
    }

    @Test
    @Order(4)
    void anExitLeadsToTheMapItNamesWhereMonstersRoam() throws Exception {
        Phone.hold(-2, () -> c.actors[0][2] >= 32 * 16);
        // The signpost on the way speaks by itself.
        Phone.hold(-4, () -> c.actors[0][1] >= 62 * 16);
        Phone.readDialog();
        Phone.await(() -> c.nearExit);
        // Wolves roam there from spots the dice pick; this seed puts them all far from the way in.
        c.random = new Random(1);
        Phone.press(-6);
        Phone.await(() -> "\u57ce\u5916".equals(new String(c.mapName)));
        Phone.awaitMode(5);
        // A step beyond the way back's reach.
        assertEquals(3, c.actors[0][1] >> 4);
        // The wolves take 40% of the 20 roaming places.
        assertEquals(0, c.roamingMonsters[7][0]);
        assertEquals(-1, c.roamingMonsters[8][0]);
    }
}
