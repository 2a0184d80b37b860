import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;

import org.junit.jupiter.api.Test;

/** Job 19: a level 12 trader prices two potions, opens the stall, sells one and closes it. */
class StallTest {
    @Test
    void anOpenStallSellsToOthersAndClosingItSettlesTheBagAndMoney() throws Exception {
        Phone.enterWorld("trader", "trader", "\u5546\u4eba");
        GameCanvas c = Phone.canvas;
        Phone.menu(0, 3);
        Phone.awaitMode(40);
        // The potions (slot 2): count 2, price 15; the digits are not remapped here.
        Phone.press(-4, -4, -6, 50, -6, 49, 53, -6);
        assertTrue(c.stallOpen);
        assertEquals(2, c.bagSlots[2][11]);
        assertEquals(15, c.bagSlots[2][13]);
        Phone.press(-7);
        Phone.awaitMode(5);
        assertEquals(0x4000, c.actors[0][5] & 0x4000);
        try (Peer lea = new Peer("lea", "Lea")) {
            lea.send(lea.named(50).text("\u5546\u4eba"));
            DataInputStream offer = lea.await(51);
            assertEquals("\u5546\u4eba", Peer.text(offer));
            int amount = offer.readInt();
            assertEquals(1, offer.readByte());
            Peer.Packet buy = lea.named(54).text("\u5546\u4eba");
            buy.d.writeInt(amount);
            buy.d.writeByte(1);
            buy.d.writeInt(0x6401);
            buy.d.writeInt(1);
            buy.d.writeInt(15);
            lea.send(buy);
            DataInputStream result = lea.await(52);
            assertTrue(result.readBoolean());
        }
        // Back closes the stall: one potion was sold.
        Phone.press(-7);
        Phone.await(() -> !c.stallOpen);
        assertEquals(2, c.bagSlots[2][10]);
        assertEquals(5015, c.counters[1]);
        assertEquals(0, c.actors[0][5] & 0x4000);
    }
}
