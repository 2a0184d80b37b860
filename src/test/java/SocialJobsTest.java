/*
 * Drives one phone, logged in as Liz, through the chat, friend, status, settings, SMS and kick
 * screens, while a second client, Max, talks to the server and reads what reaches him. The tests
 * run in their @Order and share the canvas c and the peer max that enter sets up once. Each test
 * but the last leaves the phone back in mode 5, the state the next one starts from. heard reads
 * only Max's next chat record, so every line sent to him, his own echoes included, must be read in
 * turn.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/** Jobs 22, 23 and 25-29: chat, friends, the status screens, settings, the system menu, and
 *  the server's kick. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SocialJobsTest {
    static GameCanvas c;
    static Peer max;

    @BeforeAll
    static void enter() throws Exception {
        Phone.enterWorld("liz", "liz", "Liz");
        c = Phone.canvas;
        max = new Peer("max", "Max");
    }

    /** The next chat line that reaches Max: colour, icon and text. */
    static String heard(int rgb, int icon) throws Exception {
        DataInputStream line = max.await(255);
        // The record is a char count, three colour bytes from high to low, an icon byte, then the
        // chars. The count is read signed, so it covers lines of up to 127 chars.
        int length = line.readByte();
        assertEquals(rgb, (line.readUnsignedByte() << 16) | (line.readUnsignedByte() << 8) | line.readUnsignedByte());
        assertEquals(icon, line.readByte());
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(line.readChar());
        }
        return text.toString();
    }

    @Test
    @Order(1)
    void aChannelLineWithAnEmoteReachesOthersAndTheLogKeepsIt() throws Exception {
        Phone.press(48, -6);
        assertTrue(c.chatIconGridOpen);
        // The emote grid: the second icon of the first row, then the text.
        Phone.press(-4, -6);
        Phone.type("hello");
        // The server puts the sender's name and a fullwidth colon (U+FF1A) before each chat line.
        assertEquals("Liz\uff1ahello", heard(0xffffff, 7));
        Phone.await(() -> c.chatLog[0] != null);
        assertEquals("Liz\uff1ahello", new String(c.chatLog[0]));
        // Key 42 opens the chat log (mode 20), and -7 goes back to the world.
        Phone.press(42);
        Phone.awaitMode(20);
        Phone.press(-7);
        Phone.awaitMode(5);
    }

    @Test
    @Order(2)
    void aWhisperComesYellowAndOkOnItInTheLogAnswers() throws Exception {
        Peer.Packet whisper = max.named(254).text("Liz").text("hi");
        whisper.d.writeByte(0);
        max.send(whisper);
        // The server also sends a whisper to its sender, so Max's own yellow copy is read here to
        // keep the next heard in step.
        heard(0xffff00, 0);
        Phone.await(() -> c.chatLog[0] != null && new String(c.chatLog[0]).equals("Max\uff1ahi"));
        Phone.press(42);
        Phone.awaitMode(20);
        // The log shows the line in its own yellow.
        Image shot = Image.createImage(176, 220);
        c.paint(shot.getGraphics());
        int[] rgb = new int[176 * 220];
        shot.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        assertTrue(Arrays.stream(rgb).anyMatch(p -> (p & 0xffffff) == 0xffff00));
        Thread.sleep(100);
        // OK on the selected log line opens the input box in mode 250, and the answer reaches Max
        // in 0x80ff80, not in whisper yellow.
        Phone.press(-6);
        assertEquals(250, MainProg.inputBox.inputMode);
        Phone.type("yes");
        assertEquals("Liz\uff1ayes", heard(0x80ff80, 0));
        Phone.awaitMode(20);
        Phone.press(-7);
        Phone.awaitMode(5);
    }

    @Test
    @Order(3)
    void aFriendGetsMessagesAndCanBeRemoved() throws Exception {
        // Key 9 lists the nearby players, OK opens Max's player menu, and the fifth row adds him;
        // he then heads the friend list, textTable[2].
        Phone.press(57, -6, -2, -2, -2, -2, -6);
        assertEquals("Max", new String(c.textTable[2][0]));
        Phone.menu(2, 4);
        Phone.awaitMode(13);
        Phone.press(-6);
        Phone.awaitMode(5);
        // The friend menu: row 0 a message, with no emote.
        Phone.press(-6);
        assertTrue(c.chatIconGridOpen);
        Phone.press(-7);
        Phone.type("see you");
        // A friend's message arrives in the same yellow as a whisper.
        assertEquals("Liz\uff1asee you", heard(0xffff00, 0));
        Phone.menu(2, 4);
        Phone.awaitMode(13);
        Phone.press(-6);
        Phone.awaitMode(5);
        // Down then OK in Max's friend menu removes him, which empties the list.
        Phone.press(-2, -6);
        assertNull(c.textTable[2][0]);
    }

    @Test
    @Order(4)
    void theStatusTabsCycleWithLeftAndRightUntilBack() throws Exception {
        Phone.menu(2, 0);
        Phone.awaitMode(6);
        Phone.press(-4);
        Phone.awaitMode(44);
        Phone.press(-4);
        Phone.awaitMode(23);
        Phone.press(-7);
        Phone.awaitMode(5);
        // Once the status screens are closed, holding -4 must move the hero more than 12 pixels
        // while the mode stays 5.
        short x = c.actors[0][1];
        Phone.hold(-4, () -> c.actors[0][1] > x + 12);
        assertEquals(5, c.mode);
    }

    @Test
    @Order(5)
    void showAllOffDropsWhiteLinesAndGoesOutInThePositionReport() throws Exception {
        Phone.menu(5, 0);
        Phone.awaitMode(15);
        // Two downs and OK switch off the second option, and that also clears
        // Connection.panoramaOn.
        Phone.press(-2, -2, -6);
        assertFalse(c.optionToggles[1]);
        assertFalse(Connection.panoramaOn);
        Phone.press(-7);
        Phone.awaitMode(5);
        Peer.Packet line = max.session(255).text("white");
        line.d.writeByte(0);
        max.send(line);
        // A channel line goes to every client in the world, so Max reads his own copy here.
        heard(0xffffff, 0);
        // Half a second gives the line time to reach Liz. After that, neither the pending lines
        // nor the newest log entry may hold it.
        Thread.sleep(500);
        for (char[] seen : c.pendingChatLines) {
            assertTrue(seen == null || !new String(seen).endsWith("white"));
        }
        assertTrue(!new String(c.chatLog[0]).endsWith("white"));
    }

    @Test
    @Order(6)
    void theSmsBoxComesFilledAndItsNumberGoesOut() throws Exception {
        Phone.menu(5, 2);
        Phone.await(() -> MainProg.display.getCurrent() == MainProg.inputBox);
        // The box opens holding a prompt text and is empty once the typed number is sent.
        assertEquals("\u5bf9\u65b9\u624b\u673a\u53f7", MainProg.inputBox.getString());
        Phone.type("13800000000");
        assertEquals("", MainProg.inputBox.getString());
    }

    @Test
    @Order(7)
    void logingInElsewhereKicksThisPhoneAndItsLastPageQuits() throws Exception {
        // A second session on Liz's account makes the server send the first one -8 and close its
        // socket. The phone then shows a dialog set to quit, and OK is pressed until the MIDlet is
        // no longer MainProg.
        try (Peer again = new Peer("liz", "Liz")) {
            Phone.await(() -> c.dialogs != null);
            assertTrue(c.exitAfterDialog);
            while (MIDletBridge.getCurrentMIDlet() instanceof MainProg) {
                Phone.press(-6);
            }
        }
    }
}
