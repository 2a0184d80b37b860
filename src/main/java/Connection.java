import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The socket link to the game servers. The first packet goes to the login server named by the
 * system property login.server ("host:port"); once the server list has put the chosen game server's
 * "a.b.c.d:port" into serverAddress, the next packet opens a link to that one instead. Each packet
 * goes out behind a short holding the length of the whole frame. A thread of its own reads the
 * server's records, [short length][short type][payload] with the length counting the whole record,
 * and hands each one to the canvas by itself on the display's event thread, starting at its
 * length, since packet 25 reads offsets from the start of its buffer. A link that breaks ends the
 * game like the server's -8 notice does.
 */
public final class Connection implements Runnable {
    /**
     * The third option of the settings screen, shown on the field map; sent as the last byte of
     * packet 19.
     */
    public static boolean panoramaOn;
    private static Connection current;
    public GameCanvas canvas;
    public String serverAddress;
    private String address;
    private StreamConnection link;
    private DataInputStream in;
    private DataOutputStream out;

    public synchronized void send(byte[] packet) {
        String target = serverAddress != null ? serverAddress : System.getProperty("login.server", "localhost:7001");
        try {
            if (!target.equals(address)) {
                close();
                link = (StreamConnection) Connector.open("socket://" + target);
                in = link.openDataInputStream();
                out = link.openDataOutputStream();
                address = target;
                current = this;
                new Thread(this).start();
            }
            out.writeShort(packet.length + 2);
            out.write(packet);
            out.flush();
        } catch (IOException e) {
            lost();
        }
    }

    public void run() {
        DataInputStream stream = in;
        try {
            while (true) {
                int length = stream.readUnsignedShort();
                final byte[] record = new byte[length];
                record[0] = (byte) (length >> 8);
                record[1] = (byte) length;
                stream.readFully(record, 2, length - 2);
                // Handled on the display's event thread, between two paints, so a record never
                // changes the battle that paint is settling.
                MainProg.display.callSerially(new Runnable() {
                    public void run() {
                        canvas.handlePacket(record);
                    }
                });
            }
        } catch (IOException e) {
            // A link closed on purpose (a new server, or halt) is no longer the one in use.
            if (stream == in) {
                lost();
            }
        }
    }

    // Tells the canvas as the server's -8 notice would: "the connection to the server was lost".
    private void lost() {
        char[] message = "\u4e0e\u670d\u52a1\u5668\u7684\u8fde\u63a5\u5df2\u65ad\u5f00".toCharArray();
        byte[] record = new byte[5 + message.length * 2];
        record[1] = (byte) record.length;
        record[2] = -1;
        record[3] = -8;
        record[4] = (byte) message.length;
        for (int i = 0; i < message.length; i++) {
            record[5 + 2 * i] = (byte) (message[i] >> 8);
            record[6 + 2 * i] = (byte) message[i];
        }
        canvas.handlePacket(record);
        MainProg.display.setCurrent(canvas);
    }

    private synchronized void close() {
        if (link != null) {
            DataInputStream stream = in;
            in = null;
            try {
                stream.close();
                out.close();
                link.close();
            } catch (IOException e) {}
            link = null;
            address = null;
        }
    }

    /** The server ends the session (reply -8): the link and its reading thread stop. */
    public static void halt() {
        if (current != null) {
            current.close();
        }
    }

    /**
     * Called once when the first map is built. The link is opened by the first packet sent and
     * needs nothing more here.
     */
    public static void init() {}
}
