import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;

import org.junit.jupiter.api.Test;

/** Job 9 by script: a region change (event 66, 211, a new tileset, then the map) and a warp
 *  (event 69, 24). */
class ScriptEventsTest {
    @Test
    void theMessengersTakeTheHeroToOtherMapsAndTilesets() throws Exception {
        Phone.enterWorld("cat", "pw", "Cat");
        GameCanvas c = Phone.canvas;
        Phone.hold(-1, () -> c.actors[0][2] < 26 * 16 + 24);
        Phone.menu(1, 0);
        Phone.readDialog();
        Phone.await(() -> "\u6d1e\u5e9c".equals(new String(c.mapName)));
        Phone.awaitMode(5);
        assertEquals(1, c.tilesetIds[0]);
        assertEquals(40, c.actors[0][2] >> 4);
        // The guard there sends the hero back to town, to the tileset of the town.
        Phone.hold(-1, () -> c.actors[0][2] < 36 * 16 + 24);
        Phone.menu(1, 0);
        Phone.readDialog();
        Phone.await(() -> "\u957f\u5b89\u57ce".equals(new String(c.mapName)));
        Phone.awaitMode(5);
        assertEquals(0, c.tilesetIds[0]);
        // The post station's warp to the fields. Wolves roam there from spots the dice pick; this
        // seed puts them all far from the way in, so none starts a fight here.
        Phone.hold(-1, () -> c.actors[0][2] <= 32 * 16);
        Phone.hold(-4, () -> c.actors[0][1] > 40 * 16 - 24);
        c.random = new Random(1);
        Phone.menu(1, 0);
        Phone.readDialog();
        Phone.await(() -> "\u57ce\u5916".equals(new String(c.mapName)));
        Phone.awaitMode(5);
        assertEquals(3, c.actors[0][1] >> 4);
        // There Cat asks Dan into a team and goes back to the messenger. Dan says yes while the
        // messenger talks, so his region change comes to a team's leader: she keeps her map, and
        // the script still runs to its end.
        Peer dan = new Peer("dan", "Dan");
        Peer.Packet warp = dan.session(24);
        warp.d.write(new byte[] {0, 2, 4, 32});
        dan.send(warp);
        dan.await(24);
        Phone.await(() -> c.actors[1][0] != -100);
        Phone.press(57, -6, -2, -2, -6);
        dan.await(128);
        Phone.hold(-3, () -> c.nearExit);
        Phone.press(-6);
        Phone.await(() -> "\u957f\u5b89\u57ce".equals(new String(c.mapName)));
        Phone.awaitMode(5);
        Phone.hold(-1, () -> c.actors[0][2] <= 29 * 16);
        Phone.hold(-3, () -> c.actors[0][1] <= 32 * 16);
        Phone.hold(-1, () -> c.actors[0][2] < 26 * 16 + 24);
        Phone.menu(1, 0);
        dan.send(dan.named(129).text("Cat"));
        Phone.await(() -> c.teamRole == 0);
        Phone.readDialog();
        Phone.await(() -> c.dataStream == null);
        assertEquals("\u957f\u5b89\u57ce", new String(c.mapName));
    }
}
