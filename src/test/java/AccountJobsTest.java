/*
 * Drives one phone from the title through login, the region and server lists and the character
 * slots into the world, checking canvas fields after each screen. The tests run in Order on the
 * one shared canvas, so each starts on the screen the one before it left.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 2-7 on one phone, in the order a player meets them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountJobsTest {
    /**
     * Read again in each lambda, since Phone.canvas is only set once the first login has started
     * the phone.
     */
    static final GameCanvas c() {
        return Phone.canvas;
    }

    @Test
    @Order(1)
    void aWrongPasswordIsRefusedWithTheFailurePages() throws Exception {
        Phone.login("test", "wrong");
        Phone.await(() -> c().dialogs != null);
        // The refusal shows its pages while mode stays 0, the title, and turnPages closes them so
        // the next login starts from there.
        assertEquals(0, c().mode);
        Phone.turnPages();
    }

    @Test
    @Order(2)
    void loginShowsTheRegionsAndTheChosenRegionsServerConnects() throws Exception {
        Phone.login("alice", "secret");
        Phone.awaitMode(1);
        assertEquals("\u4e2d\u539f", new String(c().menuItems2[0]).trim());
        // Down then OK picks the second region; the server list that follows names its server in
        // the chosen row.
        Phone.press(-2, -6);
        Phone.awaitMode(2);
        assertEquals("\u4e8c\u53f7\u670d\u52a1\u5668", new String(c().textTable[c().chosenRow][0]).trim());
        Phone.press(-6);
        Phone.awaitMode(41);
        assertEquals(new String(c().menuItems[1][0]), c().connection.serverAddress);
        // The game server's port is the stub's own, so the link reopened for serverAddress reaches
        // the same local server.
        assertEquals("localhost:" + Phone.port, "localhost:" + c().connection.serverAddress.split(":")[1]);
        assertNull(c().textTable[0][0]);
    }

    @Test
    @Order(3)
    void anEmptyNicknameIsRefusedAndANewOneTakesTheFirstSlot() throws Exception {
        Phone.press(-6);
        Phone.awaitMode(42);
        Phone.press(-4, -6);
        Phone.type("");
        Phone.await(() -> c().mode == 41 && c().dialogs != null);
        // InputBox puts the typed text into slot 0 before sending -2, so null here shows that the
        // refusal emptied the slot again.
        assertNull(c().textTable[0][0]);
        Phone.turnPages();
        Phone.press(-6);
        Phone.awaitMode(42);
        Phone.press(-6);
        Phone.type("Ann");
        Phone.await(() -> c().mode == 41 && c().dialogs != null);
        assertEquals("Ann", new String(c().textTable[0][0]));
        Phone.turnPages();
    }

    @Test
    @Order(4)
    void aTakenNicknameIsRefused() throws Exception {
        Phone.press(-2, -6);
        Phone.awaitMode(42);
        Phone.press(-6);
        Phone.type("Ann");
        Phone.await(() -> c().mode == 41 && c().dialogs != null);
        assertNull(c().textTable[0][1]);
        Phone.turnPages();
    }

    @Test
    @Order(5)
    void deletingACharacterTakesTwoConfirms() throws Exception {
        Phone.press(-2, -6);
        Phone.awaitMode(42);
        Phone.press(-6);
        Phone.type("Bob");
        Phone.await(() -> c().mode == 41 && c().textTable[0][1] != null);
        Phone.turnPages();
        // The cross beside the first name, then OK twice.
        Phone.press(-1, -1, -4, -6);
        // The first OK only asks again, and the name stays until the second.
        assertNotNull(c().textTable[0][0]);
        Phone.press(-6);
        Phone.await(() -> c().dialogs != null);
        // Deleting the first character moves Bob up to slot 0 and leaves slot 1 empty.
        assertEquals("Bob", new String(c().textTable[0][0]));
        assertNull(c().textTable[0][1]);
        Phone.turnPages();
    }

    @Test
    @Order(6)
    void choosingTheSlotEntersTheWorldOnTheStartTile() throws Exception {
        Phone.awaitMode(41);
        Phone.press(-3, -6);
        Phone.awaitMode(5);
        // Tile 32 shifted by 4 is the actor coordinate at 16 per tile, which the walking tests
        // read back with >> 4.
        assertEquals(32 << 4, c().actors[0][1]);
        assertEquals(32 << 4, c().actors[0][2]);
        assertEquals("\u957f\u5b89\u57ce", new String(c().mapName));
    }
}
