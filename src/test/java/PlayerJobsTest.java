import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 14, 20, 21 and 23's adding: the players nearby, another's stall, automatic training. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayerJobsTest {
    static GameCanvas c;
    static Peer joe;

    @BeforeAll
    static void enter() throws Exception {
        Phone.enterWorld("kim", "pw", "Kim");
        c = Phone.canvas;
        joe = new Peer("joe", "Joe");
    }

    /** Key 9 lists the players on screen; OK on the first opens the player menu on that name. */
    static void pickJoe() throws Exception {
        Phone.press(57);
        assertEquals("Joe", new String(c.textTable[14][0]));
        Phone.press(-6);
        assertEquals("Joe", new String(c.targetPlayerName));
    }

    /** Joe opens his stall; his own look at it tells that the server has it. */
    static void openJoesStall(Peer.Packet stall) throws Exception {
        joe.send(stall);
        joe.send(joe.named(50).text("Joe"));
        joe.await(51);
    }

    /** Row 1 of the player menu shows Joe's stall. */
    static void visitJoesStall() throws Exception {
        pickJoe();
        Phone.press(-2, -6);
        Phone.awaitMode(21);
    }

    /** Back leaves the stall and pays for what was taken. */
    static void leaveTheStall() throws Exception {
        Phone.press(-7);
        Phone.awaitMode(5);
        Phone.await(() -> !c.awaitingStallReply);
    }

    /** Joe closes his stall: the report of what is left and his money. */
    static DataInputStream closeJoesStall() throws Exception {
        joe.send(joe.named(53));
        return joe.await(53);
    }

    @Test
    @Order(1)
    void aNearbyPlayerCanBeAddedAsAFriend() throws Exception {
        Phone.await(() -> c.actors[1][0] != -100);
        pickJoe();
        Phone.press(-2, -2, -2, -2, -6);
        assertEquals("Joe", new String(c.textTable[2][0]));
        Phone.menu(2, 4);
        Phone.awaitMode(13);
        Phone.press(-7);
        Phone.awaitMode(5);
    }

    @Test
    @Order(2)
    void buyingFromAStallTakesItsPriceAndTheStallKeepsTheRest() throws Exception {
        // Joe offers 2 of his potions (word 11) at 10 each (words 12-13).
        Peer.Packet stall = joe.named(51);
        stall.d.writeByte(1);
        short[] potions = {0x6401, 0, 50, 0, 0, 0, 0, 0, 0, 20, 3, 2, 0, 10};
        for (short w : potions) {
            stall.d.writeShort(w);
        }
        openJoesStall(stall.text("\u91d1\u521b\u836f"));
        visitJoesStall();
        Phone.press(-6);
        assertEquals(4, c.bagSlots[2][10]);
        leaveTheStall();
        assertEquals(490, c.counters[1]);
        // A second visit pays for its own goods only.
        visitJoesStall();
        Phone.press(-6);
        leaveTheStall();
        assertEquals(480, c.counters[1]);
        DataInputStream report = closeJoesStall();
        assertEquals(1, report.readByte());
        assertEquals(0x6401, report.readInt());
        assertEquals(0, report.readInt());
        assertEquals(520, report.readInt());
    }

    @Test
    @Order(3)
    void oneOfTwoLikeGoodsBoughtLeavesTheOtherOnSale() throws Exception {
        // Joe offers two spears, which don't stack, at 100 each.
        Peer.Packet stall = joe.named(51);
        stall.d.writeByte(2);
        for (int k = 0; k < 2; k++) {
            for (short w : new short[] {0x4d03, 14, 0, 0, 0, 0, 8, 1, 0, 600, 0, 1, 0, 100}) {
                stall.d.writeShort(w);
            }
            stall.text("\u957f\u67aa");
        }
        openJoesStall(stall);
        visitJoesStall();
        Phone.press(-6);
        leaveTheStall();
        assertEquals(380, c.counters[1]);
        visitJoesStall();
        assertEquals(0, c.shopList[0][11]);
        assertEquals(1, c.shopList[1][11]);
        leaveTheStall();
        DataInputStream report = closeJoesStall();
        assertEquals(2, report.readByte());
        report.skipBytes(8);
        assertEquals(0x4d03, report.readInt());
        assertEquals(1, report.readInt());
        assertEquals(620, report.readInt());
    }

    @Test
    @Order(4)
    void trainingNeedsMonstersAndBringsItsRewardsWhenStopped() throws Exception {
        // Joe walks out to the next map: this one no longer lists him.
        Peer.Packet exit = joe.session(24);
        exit.d.writeByte(-1);
        exit.d.writeByte(2);
        exit.d.writeByte(3);
        exit.d.writeByte(32);
        joe.send(exit);
        Phone.await(() -> c.actors[1][0] == -100);
        Phone.menu(0, 4);
        assertEquals(13, c.activeLabel);
        Phone.press(-7);
        Phone.hold(-2, () -> c.actors[0][2] > 38 * 16 - 24);
        Phone.hold(-4, () -> c.actors[0][1] > 40 * 16 - 24);
        Phone.talk();
        Phone.await(() -> "\u6f14\u6b66\u573a".equals(new String(c.mapName)));
        Phone.awaitMode(5);
        Phone.menu(0, 4);
        assertTrue(c.trainingActive);
        assertEquals(0x2000, c.actors[0][5] & 0x2000);
        Thread.sleep(5500);
        Phone.press(-7);
        Phone.await(() -> !c.trainingActive);
        assertEquals(6, c.bagSlots[2][10]);
        assertEquals(0, c.actors[0][5] & 0x2000);
    }
}
