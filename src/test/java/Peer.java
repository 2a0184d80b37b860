import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A second player for the jobs that need two: it speaks the client's packets on a socket of its
 * own, logs in, enters the world on the start map, and reads the records the server sends it.
 */
final class Peer implements AutoCloseable {
    final String hero;
    final Socket socket;
    final DataInputStream in;
    final DataOutputStream out;
    final byte[] session = new byte[5];

    Peer(String account, String hero) throws IOException {
        this.hero = hero;
        socket = new Socket("localhost", Phone.port);
        socket.setSoTimeout(15000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        Packet login = new Packet(1);
        login.fixed(account).fixed(account).d.writeByte(1);
        login.d.writeShort(164);
        send(login);
        DataInputStream r = await(-1);
        r.readShort();
        int id = r.readInt();
        Packet server = new Packet(16);
        server.d.writeInt(-1);
        server.d.writeInt(id);
        send(server.fixed(account));
        r = await(-3);
        r.readByte();
        if (r.readByte() == 0) {
            Packet create = new Packet(-2);
            create.d.writeByte(0);
            send(create.text(account).text(hero));
            await(-2);
        }
        Packet enter = new Packet(-55);
        enter.d.writeInt(id);
        enter.d.writeByte(9);
        enter.d.writeByte(0);
        send(enter.text(account).text(hero));
        r = await(-55);
        r.skipBytes(r.readUnsignedByte());
        r.skipBytes(2 * r.readUnsignedByte());
        r.readFully(session);
        Packet map = session(24);
        map.d.writeByte(-1);
        map.d.writeByte(-1);
        map.d.writeShort(0);
        send(map);
        await(24);
    }

    /** A packet being built: its type, then what follows. */
    static final class Packet {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(bytes);

        Packet(int type) throws IOException {
            if (type == 1) {
                d.writeByte(type);
            } else {
                d.writeShort(type);
            }
        }

        Packet fixed(String s) throws IOException {
            for (int i = 0; i < 10; i++) {
                d.writeChar(i < s.length() ? s.charAt(i) : 0);
            }
            return this;
        }

        Packet text(String s) throws IOException {
            d.writeByte(s.length());
            d.writeChars(s);
            return this;
        }
    }

    /** A packet of the game: type, then the session bytes. */
    Packet session(int type) throws IOException {
        Packet p = new Packet(type);
        p.d.write(session);
        return p;
    }

    /** A packet of the game that names this hero too. */
    Packet named(int type) throws IOException {
        return session(type).text(hero);
    }

    void send(Packet p) throws IOException {
        byte[] b = p.bytes.toByteArray();
        out.writeShort(b.length + 2);
        out.write(b);
        out.flush();
    }

    /** Reads records until one of the type comes, and returns its payload. */
    DataInputStream await(int type) throws IOException {
        while (true) {
            int length = in.readUnsignedShort();
            byte[] record = new byte[length - 2];
            in.readFully(record);
            DataInputStream r = new DataInputStream(new java.io.ByteArrayInputStream(record));
            if (r.readShort() == type) {
                return r;
            }
        }
    }

    static String text(DataInputStream r) throws IOException {
        StringBuilder s = new StringBuilder();
        for (int n = r.readUnsignedByte(); n > 0; n--) {
            s.append(r.readChar());
        }
        return s.toString();
    }

    public void close() throws IOException {
        socket.close();
    }
}
