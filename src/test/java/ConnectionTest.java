import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/** The link: a packet goes out behind its frame length, a record comes back to the canvas, and a
 *  broken link ends the game as the server's -8 notice does. */
class ConnectionTest {
    @Test
    void aPacketGoesOutFramedARecordComesBackAndABrokenLinkIsTold() throws Exception {
        Phone.start();
        GameCanvas c = Phone.canvas;
        try (ServerSocket server = new ServerSocket(0)) {
            Connection link = new Connection();
            link.canvas = c;
            link.serverAddress = "localhost:" + server.getLocalPort();
            link.send(new byte[] {0, (byte) 214, 1, 2});
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                assertEquals(6, in.readUnsignedShort());
                byte[] packet = new byte[4];
                in.readFully(packet);
                assertArrayEquals(new byte[] {0, (byte) 214, 1, 2}, packet);
                // Record 253, a text for the dialog box.
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeShort(4 + 1 + 4);
                out.writeShort(253);
                out.writeByte(2);
                out.writeChars("ok");
                out.flush();
                Phone.await(() -> c.menuItems != null);
                assertEquals('o', c.menuItems[0][0][0]);
                assertEquals('k', c.menuItems[0][0][1]);
            }
            Phone.await(() -> c.dialogs != null);
            assertTrue(c.exitAfterDialog);
        }
    }
}
