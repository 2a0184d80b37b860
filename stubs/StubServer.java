/*
 * Stand-in, not the game's server. A plain server for this machine that speaks the client's
 * packets well enough for every job of the game to run: accounts and characters, the world's
 * maps, tilesets and scripts (StubWorld, from stubs/world), saves, and passing to other clients
 * what one client sends for them (movement, chat, teams, battles, stalls). It keeps its state in
 * memory while it runs.
 *
 * Settings (system properties): server.port (7001), server.host, the address it tells clients to
 * connect to (localhost), world, the folder of the world files (stubs/world).
 *
 * Frames: the client sends [u16 length of the whole frame][packet], where the packet's type is one
 * byte for logins (1, 2, 101) and a short otherwise; the server sends records
 * [s16 length][s16 type][payload], one per frame, the length counting the whole record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class StubServer {

    /** A record being built: type, then the payload. */
    static final class Out {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(bytes);
        final int type;

        Out(int type) {
            this.type = type;
        }

        Out b(int v) throws IOException {
            d.writeByte(v);
            return this;
        }

        Out s(int v) throws IOException {
            d.writeShort(v);
            return this;
        }

        Out i(int v) throws IOException {
            d.writeInt(v);
            return this;
        }

        Out raw(byte[] v) throws IOException {
            d.write(v);
            return this;
        }

        /** Exactly n chars, padded with pad. */
        Out chars(String v, int n, char pad) throws IOException {
            for (int k = 0; k < n; k++) {
                d.writeChar(k < v.length() ? v.charAt(k) : pad);
            }
            return this;
        }

        /** A char count, then the chars. */
        Out text(String v) throws IOException {
            d.writeByte(v.length());
            d.writeChars(v);
            return this;
        }

        Out row(short[] w, int n) throws IOException {
            for (int k = 0; k < n; k++) {
                d.writeShort(k < w.length ? w[k] : 0);
            }
            return this;
        }

        byte[] record() {
            byte[] p = bytes.toByteArray();
            byte[] r = new byte[4 + p.length];
            r[0] = (byte) (r.length >> 8);
            r[1] = (byte) r.length;
            r[2] = (byte) (type >> 8);
            r[3] = (byte) type;
            System.arraycopy(p, 0, r, 4, p.length);
            return r;
        }
    }

    static final class Item {
        short[] w;
        String name;

        Item(short[] w, String name) {
            this.w = w;
            this.name = name;
        }
    }

    /** A character as the client's -55 reply and its -6 saves describe it. */
    static final class Hero {
        String name;
        byte[] data = new byte[7];
        int[] counters = new int[3];
        short[] stats = new short[10];
        byte[] bitmap = new byte[256];
        Item[] equipped = new Item[6];
        List<Item> bag = new ArrayList<Item>();
        List<Item> skills = new ArrayList<Item>();
        List<String> friends = new ArrayList<String>();
        List<Object[]> notes = new ArrayList<Object[]>();
        int map;
        int title;
        long created = System.currentTimeMillis();

        int appearance() {
            return (data[5] << 8) | (data[6] & 0xff);
        }
    }

    static final class Account {
        String name;
        String password;
        int id;
        List<Hero> heroes = new ArrayList<Hero>();
    }

    /** A fight that several clients share: a team against monsters, or two players. */
    static final class Battle {
        int id;
        boolean online;
        int monsters;
        List<Session> players = new ArrayList<Session>();
        Map<Session, short[][]> rows = new HashMap<Session, short[][]>();
        List<Session> dead = new ArrayList<Session>();
    }

    /** With -Dtrace=true the server prints each packet it gets. */
    static final boolean TRACE = Boolean.getBoolean("trace");
    final StubWorld world;
    final Map<String, Account> accounts = new HashMap<String, Account>();
    final List<Session> sessions = new ArrayList<Session>();
    final byte[] address;
    final int port;
    int nextAccount = 1;
    int nextBattle = 1;
    final Random random = new Random();

    StubServer(StubWorld world, byte[] address, int port) {
        this.world = world;
        this.address = address;
        this.port = port;
        for (String[] a : world.accounts) {
            account(a[0], a[1]);
        }
        for (String[] c : world.characters) {
            // character account name class level money points
            Hero h = newHero(c[2], 0);
            h.data[1] = (byte) StubWorld.num(c[3]);
            h.data[2] = (byte) StubWorld.num(c[4]);
            h.counters[0] = levelStart(h.data[2]);
            h.counters[1] = StubWorld.num(c[5]);
            h.counters[2] = StubWorld.num(c[6]);
            accounts.get(c[1]).heroes.add(h);
        }
    }

    Account account(String name, String password) {
        Account a = new Account();
        a.name = name;
        a.password = password;
        a.id = nextAccount++;
        accounts.put(name, a);
        return a;
    }

    Hero newHero(String name, int look) {
        Hero h = new Hero();
        h.name = name;
        String[] start = world.settings.get("start").split(",");
        h.map = StubWorld.num(start[0]);
        h.data[2] = 1;
        h.data[3] = (byte) StubWorld.num(start[1]);
        h.data[4] = (byte) StubWorld.num(start[2]);
        h.data[5] = (byte) (look == 1 ? 0x80 : 0);
        h.counters[1] = StubWorld.num(world.settings.get("money"));
        h.counters[2] = StubWorld.num(world.settings.get("points"));
        System.arraycopy(world.startStats, 0, h.stats, 0, 10);
        for (Short id : world.starterSkills) {
            h.skills.add(skill(id, 1));
        }
        for (String entry : world.settings.get("bag").split(",")) {
            String[] e = entry.split(":");
            h.bag.add(item((short) StubWorld.num(e[0]), StubWorld.num(e[1])));
        }
        return h;
    }

    Item skill(short id, int level) {
        StubWorld.Row r = world.skills.get(id).copy(10);
        r.w[9] = (short) level;
        return new Item(r.w, r.name);
    }

    /** A catalogue item with word 10 (count or upgrade bits) set. */
    Item item(short id, int word10) {
        StubWorld.Row r = world.items.get(id);
        if (r == null) {
            return null;
        }
        Item i = new Item(r.copy(11).w, r.name);
        i.w[10] = (short) word10;
        return i;
    }

    String message(String key) {
        return world.messages.get(key);
    }

    // ---------------------------------------------------------------- sessions

    /** One client connection. */
    final class Session extends Thread {
        final Socket socket;
        final DataOutputStream out;
        Account account;
        Hero hero;
        int actorId;
        int x;
        int y;
        String invitedBy;
        Session leader;
        List<Session> members = new ArrayList<Session>();
        Battle battle;
        List<short[]> stall;
        List<String> stallNames;
        int[] sold;
        long trainingSince;
        List<Item> loot;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int length = in.readUnsignedShort();
                    byte[] packet = new byte[length - 2];
                    in.readFully(packet);
                    synchronized (StubServer.this) {
                        try {
                            handle(this, packet);
                        } catch (Exception e) {
                            // a packet the server could not take; the connection stays
                            e.printStackTrace();
                        }
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                synchronized (StubServer.this) {
                    leave(this);
                }
                try {
                    socket.close();
                } catch (IOException e) {}
            }
        }

        void send(Out o) {
            try {
                out.write(o.record());
                out.flush();
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException e2) {}
            }
        }

        boolean inWorld() {
            return hero != null && actorId > 0;
        }
    }

    List<Session> onMap(int map, Session except) {
        List<Session> list = new ArrayList<Session>();
        for (Session s : sessions) {
            if (s != except && s.inWorld() && s.hero.map == map) {
                list.add(s);
            }
        }
        return list;
    }

    Session byName(String name) {
        for (Session s : sessions) {
            if (s.inWorld() && s.hero.name.equals(name)) {
                return s;
            }
        }
        return null;
    }

    int appearance(Session s) {
        int a = s.hero.appearance();
        if (s.stall != null) {
            a |= 0x4000;
        }
        if (s.trainingSince != 0) {
            a |= 0x2000;
        }
        return (short) a;
    }

    /** 17: others on the map appear (add) or leave (remove). */
    Out appear(List<Session> add, List<Session> remove) throws IOException {
        Out o = new Out(17).b(add.size()).b(remove.size());
        for (Session s : add) {
            o.b(s.actorId).chars(s.hero.name, 4, '\0').text(title(s.hero)).s(appearance(s)).b(s.x).b(s.y).b(255).b(255).b(255);
        }
        for (Session s : remove) {
            o.b(s.actorId);
        }
        return o;
    }

    /** 18: a player on the map moved (or changed signs). */
    void moved(Session s) throws IOException {
        Out o = new Out(18).b(1).b(s.actorId).b(s.x).b(s.y).s(appearance(s)).b(0);
        for (Session other : onMap(s.hero.map, s)) {
            other.send(o);
        }
    }

    void leaveMap(Session s) throws IOException {
        if (!s.inWorld()) {
            return;
        }
        List<Session> none = new ArrayList<Session>();
        List<Session> me = new ArrayList<Session>();
        me.add(s);
        for (Session other : onMap(s.hero.map, s)) {
            other.send(appear(none, me));
        }
    }

    void leave(Session s) {
        sessions.remove(s);
        try {
            if (s.inWorld()) {
                leaveMap(s);
                leaveTeam(s);
            }
        } catch (IOException e) {}
    }

    // ---------------------------------------------------------------- packets

    static String readFixed(DataInputStream in, int n) throws IOException {
        StringBuilder s = new StringBuilder();
        for (int k = 0; k < n; k++) {
            char c = in.readChar();
            if (c != 0) {
                s.append(c);
            }
        }
        return s.toString();
    }

    static String readText(DataInputStream in) throws IOException {
        int n = in.readUnsignedByte();
        StringBuilder s = new StringBuilder();
        for (int k = 0; k < n; k++) {
            s.append(in.readChar());
        }
        return s.toString();
    }

    void handle(Session s, byte[] packet) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
        int type;
        if (packet[0] == 0 || packet[0] == -1) {
            type = in.readShort();
        } else {
            type = in.readByte();
        }
        if (TRACE) {
            System.out.println((s.hero != null ? s.hero.name : "-") + " sent " + type + " (" + packet.length + " bytes)");
        }
        switch (type) {
            case 1:
            case 2:
            case 101:
                login(s, readFixed(in, 10), readFixed(in, 10));
                return;
            case 16: {
                in.readInt();
                int id = in.readInt();
                Account a = accounts.get(readFixed(in, 10));
                if (a != null && a.id == id) {
                    s.account = a;
                    sessions.add(s);
                    s.send(characterList(a));
                }
                return;
            }
            case -55:
                in.readInt();
                in.readByte();
                in.readByte();
                readText(in);
                enter(s, readText(in));
                return;
            case -2:
                create(s, in.readByte(), readText(in), readText(in));
                return;
            case -4:
                readText(in);
                delete(s, readText(in));
                return;
            default:
                break;
        }
        if (s.hero == null) {
            return;
        }
        in.skipBytes(5);
        // Position reports, map requests and chat on channels carry no name; the rest do.
        if (type != 19 && type != 24 && (type < 249 || type == 254)) {
            readText(in);
        }
        switch (type) {
            case 25:
                tileset(s, world.maps.get(s.hero.map).tileset);
                return;
            case 24: {
                // the old map's players see the character go
                leaveMap(s);
                in.readByte();
                int target = in.readByte();
                int tx = in.readUnsignedByte();
                int ty = in.readUnsignedByte();
                if (target != -1) {
                    s.hero.map = target;
                    s.hero.data[3] = (byte) tx;
                    s.hero.data[4] = (byte) ty;
                }
                map(s);
                return;
            }
            case 19:
                s.x = in.readUnsignedByte();
                s.y = in.readUnsignedByte();
                s.hero.data[3] = (byte) s.x;
                s.hero.data[4] = (byte) s.y;
                moved(s);
                for (Session m : s.members) {
                    m.send(new Out(131).b(s.x).b(s.y));
                }
                return;
            case -6:
                save(s, in, 0);
                return;
            case 218:
                save(s, in, in.readByte());
                return;
            case 80: {
                int level = in.readByte();
                s.hero.data[2] = (byte) level;
                s.send(new Out(80).i(levelStart(level)).i(levelStart(level + 1)));
                return;
            }
            case 81: {
                s.hero.notes.clear();
                int n = in.readByte();
                for (int k = 0; k < n; k++) {
                    s.hero.notes.add(new Object[] {in.readShort(), readText(in)});
                }
                return;
            }
            case -10: {
                s.hero.friends.clear();
                int n = in.readByte();
                for (int k = 0; k < n; k++) {
                    s.hero.friends.add(readText(in));
                }
                return;
            }
            case 210: {
                Out o = new Out(210).b(world.skillShop.size());
                for (Short id : world.skillShop) {
                    StubWorld.Row r = world.skills.get(id);
                    o.row(r.w, 9).text(r.name);
                }
                s.send(o);
                return;
            }
            case 211: {
                int tiles = in.readByte();
                leaveMap(s);
                s.hero.map = in.readByte();
                s.hero.data[3] = in.readByte();
                s.hero.data[4] = in.readByte();
                tileset(s, tiles);
                return;
            }
            case 212:
                s.hero.title = in.readByte();
                // the others take a title only from 17: the character leaves and comes back
                leaveMap(s);
                arrive(s, onMap(s.hero.map, s));
                return;
            case 51:
                openStall(s, in);
                return;
            case 50:
                showStall(s, readText(in));
                return;
            case 54:
                buy(s, in);
                return;
            case 53:
                closeStall(s);
                return;
            case 55:
                s.trainingSince = System.currentTimeMillis();
                moved(s);
                return;
            case 56:
                endTraining(s);
                return;
            case 20:
                invite(s, readText(in));
                return;
            case 129:
                join(s, readText(in));
                return;
            case 130: {
                Session from = byName(readText(in));
                if (from != null) {
                    from.send(chatLine(0xffffff, 0, s.hero.name + message("declined")));
                }
                s.invitedBy = null;
                return;
            }
            case 132:
                leaveTeam(s);
                return;
            case 196:
                teamBattle(s, in.readByte());
                return;
            case 106:
                challenge(s, readText(in));
                return;
            case 197:
                battleTurn(s, in);
                return;
            case 198:
                in.readInt();
                if (s.battle != null) {
                    s.battle.dead.add(s);
                    resolveTurn(s.battle);
                }
                return;
            case 199:
                battleEnd(s, in);
                return;
            case 249:
            case 250:
            case 251:
            case 252:
            case 253:
            case 255:
                chat(s, type, readText(in), type == 251 ? 0 : in.readByte());
                return;
            case 254: {
                String to = readText(in);
                String text = readText(in);
                int icon = in.readByte();
                Session target = byName(to);
                Out line = chatLine(0xffff00, icon, s.hero.name + "\uff1a" + text);
                if (target != null) {
                    target.send(line);
                }
                s.send(line);
                return;
            }
            case 214:
                // request 214 carries only the session and the name
                System.out.println(s.hero.name + " sent 214");
                return;
            case 217:
                // the SMS invite would go out here, to the phone number typed
                System.out.println(s.hero.name + " invites by SMS: " + readText(in) + " (channel " + in.readByte() + ")");
                return;
            default:
                // 75 (battle start acknowledged) and 213 need no answer here.
                return;
        }
    }

    // ---------------------------------------------------------------- accounts

    void login(Session s, String name, String password) throws IOException {
        Account a = accounts.get(name);
        if (a == null && name.length() > 0) {
            a = account(name, password);
        }
        if (a == null || !a.password.equals(password)) {
            s.send(new Out(-1).b(0).b(0).i(0).b(0).text(message("loginFailed")));
            return;
        }
        Out o = new Out(-1).b(2).b(0).i(a.id).b(1).b(world.regions.size());
        for (String[] r : world.regions) {
            // the region's name, then its servers, all of them this stand-in, in 10 places
            o.chars(r[1], 4, ' ').b(r.length - 2);
            for (int k = 2; k < r.length; k++) {
                o.chars(r[k], 6, ' ').raw(address).s(port).b(0);
            }
            o.raw(new byte[(12 - r.length) * 19]);
        }
        s.send(o);
    }

    Out characterList(Account a) throws IOException {
        Out o = new Out(-3).b(0).b(a.heroes.size());
        for (Hero h : a.heroes) {
            o.chars(h.name, 4, '\0').b(0).s(h.appearance());
        }
        return o;
    }

    boolean nameTaken(String name) {
        for (Account a : accounts.values()) {
            for (Hero h : a.heroes) {
                if (h.name.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    void create(Session s, int look, String login, String name) throws IOException {
        String refused = null;
        if (name.trim().length() == 0) {
            refused = "nameEmpty";
        } else if (nameTaken(name)) {
            refused = "nameTaken";
        } else if (s.account.heroes.size() >= 3) {
            refused = "slotsFull";
        }
        if (refused != null) {
            s.send(new Out(-2).b(0).text(message(refused)));
            return;
        }
        s.account.heroes.add(newHero(name, look));
        s.send(new Out(-2).b(1).text(message("created")));
    }

    void delete(Session s, String name) throws IOException {
        for (Hero h : s.account.heroes) {
            if (h.name.equals(name)) {
                s.account.heroes.remove(h);
                s.send(new Out(-4).b(1).text(message("deleted")));
                return;
            }
        }
        s.send(new Out(-4).b(0).text(message("notFound")));
    }

    int levelStart(int level) {
        int[] l = world.levels;
        return l[Math.max(0, Math.min(level - 1, l.length - 1))];
    }

    void enter(Session s, String name) throws IOException {
        Hero h = null;
        for (Hero each : s.account.heroes) {
            if (each.name.equals(name)) {
                h = each;
            }
        }
        if (h == null) {
            // deleted meanwhile from another phone: the list as it is now
            s.send(characterList(s.account));
            return;
        }
        // The account plays in one place only: an earlier session of it is told so and closed.
        for (Session other : new ArrayList<Session>(sessions)) {
            if (other != s && other.account == s.account && other.hero != null) {
                other.send(new Out(-8).text(message("kicked")));
                try {
                    other.socket.close();
                } catch (IOException e) {}
            }
        }
        s.hero = h;
        String greeting = message("greeting");
        Out o = new Out(-55).b(greeting.length() * 2).chars(greeting, greeting.length(), ' ');
        o.text(title(h)).b(0).i(s.account.id).b(255).b(255).b(255);
        o.raw(h.data);
        for (int c : h.counters) {
            o.i(c);
        }
        o.row(h.stats, 10).raw(h.bitmap);
        int equipped = 0;
        for (Item i : h.equipped) {
            equipped += i != null ? 1 : 0;
        }
        o.b(equipped);
        for (Item i : h.equipped) {
            if (i != null) {
                o.row(i.w, 11).chars(i.name, 5, '\0');
            }
        }
        o.b(h.bag.size());
        for (Item i : h.bag) {
            o.row(i.w, 11).chars(i.name, 5, '\0');
        }
        o.b(h.skills.size());
        for (Item i : h.skills) {
            o.row(i.w, 10).chars(i.name, 10, '\0');
        }
        o.b(h.friends.size());
        for (String f : h.friends) {
            o.chars(f, 4, '\0');
        }
        o.b(h.notes.size());
        for (Object[] n : h.notes) {
            o.s((Short) n[0]).text((String) n[1]);
        }
        o.i(levelStart(h.data[2])).i(levelStart(h.data[2] + 1)).b(world.maps.get(h.map).tileset);
        s.send(o);
        // Profile numbers: age in days, the title, and the numbers of the info screen.
        int days = (int) ((System.currentTimeMillis() - h.created) / 86400000L);
        s.send(new Out(-11).i(days).b(h.title).b(0).i(0).i(0).i(0).s(h.stats[5]));
    }

    void tileset(Session s, int id) throws IOException {
        byte[][] parts = world.tileset(id);
        byte[] shop = world.itemDatabase();
        Out o = new Out(25).raw(world.minimapColours()).s(shop.length).raw(shop);
        for (byte[] p : parts) {
            o.s(p.length).raw(p);
        }
        s.send(o);
    }

    /** 24: the map the character is on, then who else is there. */
    void map(Session s) throws IOException {
        if (s.actorId == 0) {
            for (int id = 1; id < 100; id++) {
                boolean used = false;
                for (Session other : sessions) {
                    used |= other.actorId == id;
                }
                if (!used) {
                    s.actorId = id;
                    break;
                }
            }
        }
        StubWorld.MapInfo m = world.maps.get(s.hero.map);
        s.x = s.hero.data[3] & 0xff;
        s.y = s.hero.data[4] & 0xff;
        byte[] ft = StubWorld.battleMap(m);
        Out o = new Out(24).b(s.x).b(s.y).s(ft.length).raw(ft);
        if (m.monsters.isEmpty()) {
            o.b(0);
        } else {
            StubWorld.Monster look = world.monsters.get(m.monsters.get(0));
            o.b(1).s(0);
            for (int k = 0; k < 3; k++) {
                byte[] ac = StubWorld.shape(253, look.colour, 14, 12);
                o.s(ac.length).raw(ac);
            }
            byte[] ac = StubWorld.shape(253, look.colour, 24, 20);
            o.s(ac.length).raw(ac);
            // RMS a0, the effect of a monster's turn: no tones, no events.
            o.b(1).s(2).raw(new byte[] {0, 0});
            o.b(0);
        }
        o.b(m.exits.size());
        for (int[] e : m.exits) {
            o.b(e[2]).b(e[0]).b(e[1]).b(e[3]).b(e[4]);
        }
        o.b(m.monsters.size());
        for (Integer id : m.monsters) {
            StubWorld.Monster mon = world.monsters.get(id);
            o.row(mon.w, 24).text(mon.name);
            for (String line : mon.lines) {
                o.text(line);
            }
        }
        byte[] picture = world.file(world.settings.get("npcimage"));
        o.b(1).s(picture.length).raw(picture);
        o.b(m.objects.size());
        for (int k = 0; k < m.objects.size(); k++) {
            o.text(m.objectNames.get(k)).raw(m.objects.get(k));
        }
        o.text(m.name).b(m.stage).raw(StubWorld.lzss(m.cells));
        s.send(o);
        List<Session> others = onMap(s.hero.map, s);
        s.send(appear(others, new ArrayList<Session>()));
        arrive(s, others);
    }

    void arrive(Session s, List<Session> others) throws IOException {
        List<Session> me = new ArrayList<Session>();
        me.add(s);
        for (Session other : others) {
            other.send(appear(me, new ArrayList<Session>()));
        }
    }

    /** -6 and 218: the blocks the mask names. Items and skills are rebuilt from the catalogue. */
    void save(Session s, DataInputStream in, int targetSlot) throws IOException {
        Hero h = s.hero;
        int mask = in.readByte();
        if ((mask & 1) != 0) {
            // The position is the server's: reports (19) and map changes keep it.
            byte x = h.data[3];
            byte y = h.data[4];
            in.readFully(h.data);
            h.data[3] = x;
            h.data[4] = y;
            for (int k = 0; k < 3; k++) {
                h.counters[k] = in.readInt();
            }
            for (int k = 0; k < 10; k++) {
                h.stats[k] = in.readShort();
            }
            int cell = in.readShort();
            int value = in.readByte();
            if (cell > 0) {
                h.bitmap[cell - 1] = (byte) value;
            }
        }
        if ((mask & 2) != 0) {
            h.equipped = new Item[6];
            for (Item i : readItems(in)) {
                int slot = ((i.w[0] & 0x380) >> 7) - 1;
                h.equipped[slot > 1 ? slot - 1 : slot] = i;
            }
        }
        if ((mask & 4) != 0) {
            h.bag = readItems(in);
            // A solo battle's loot: the client sends this save right after its 199, without it.
            if (s.loot != null) {
                for (Item i : s.loot) {
                    addToBag(h, item(i.w[0], 0));
                }
                Out o = new Out(200);
                entries(o, s, s.loot);
                s.loot = null;
                s.send(o);
            }
        }
        if ((mask & 8) != 0) {
            int n = in.readByte();
            h.skills.clear();
            for (int k = 0; k < n; k++) {
                short id = in.readShort();
                int level = in.readUnsignedByte();
                in.readShort();
                if (world.skills.containsKey(id)) {
                    h.skills.add(skill(id, level));
                }
            }
        }
    }

    List<Item> readItems(DataInputStream in) throws IOException {
        List<Item> list = new ArrayList<Item>();
        int n = in.readByte();
        for (int k = 0; k < n; k++) {
            Item i = item(in.readShort(), in.readUnsignedByte());
            if (i != null) {
                list.add(i);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- chat

    Out chatLine(int rgb, int icon, String text) throws IOException {
        return new Out(255).b(text.length()).b(rgb >> 16).b(rgb >> 8).b(rgb).b(icon).chars(text, text.length(), ' ');
    }

    /** A line on a channel goes to everyone in the world, in the channel's colour. */
    void chat(Session s, int type, String text, int icon) throws IOException {
        int colour = StubWorld.num(world.settings.get("channel" + type));
        Out line = chatLine(colour, icon, s.hero.name + "\uff1a" + text);
        for (Session other : sessions) {
            if (other.inWorld()) {
                other.send(line);
            }
        }
    }

    // ---------------------------------------------------------------- stalls and training

    void openStall(Session s, DataInputStream in) throws IOException {
        int n = in.readByte();
        s.stall = new ArrayList<short[]>();
        s.stallNames = new ArrayList<String>();
        for (int k = 0; k < n; k++) {
            short[] w = new short[14];
            for (int j = 0; j < 14; j++) {
                w[j] = in.readShort();
            }
            s.stall.add(w);
            s.stallNames.add(readText(in));
        }
        s.sold = new int[n];
        moved(s);
    }

    void showStall(Session s, String owner) throws IOException {
        Session seller = byName(owner);
        if (seller == null || seller.stall == null) {
            s.send(new Out(51).b(0));
            return;
        }
        Out o = new Out(51).text(owner).i(seller.actorId).b(seller.stall.size());
        for (int k = 0; k < seller.stall.size(); k++) {
            o.row(seller.stall.get(k), 14).text(seller.stallNames.get(k));
        }
        s.send(o);
    }

    /** 54: the buyer pays; the seller's stock and money change; 52 answers the buyer. */
    void buy(Session s, DataInputStream in) throws IOException {
        Session seller = byName(readText(in));
        in.readInt();
        int n = in.readByte();
        int[][] bought = new int[n][2];
        for (int k = 0; k < n; k++) {
            bought[k][0] = (short) in.readInt();
            bought[k][1] = in.readInt();
        }
        int total = in.readInt();
        // one entry per stall row, in the stall's order
        boolean ok = seller != null && seller.stall != null && n == seller.stall.size()
                && total <= s.hero.counters[1];
        for (int k = 0; ok && k < n; k++) {
            ok = seller.stall.get(k)[0] == bought[k][0] && seller.stall.get(k)[11] >= bought[k][1];
        }
        if (ok) {
            for (int k = 0; k < n; k++) {
                seller.stall.get(k)[11] -= bought[k][1];
                seller.sold[k] += bought[k][1];
            }
            s.hero.counters[1] -= total;
            seller.hero.counters[1] += total;
        }
        s.send(new Out(52).b(ok ? 1 : 0).i(s.hero.counters[1]));
    }

    /** 53: the stall closes; the report gives what is left of each offer and the money. */
    void closeStall(Session s) throws IOException {
        if (s.stall == null) {
            s.send(new Out(53).b(0).i(s.hero.counters[1]));
            return;
        }
        Out o = new Out(53).b(s.stall.size());
        for (int k = 0; k < s.stall.size(); k++) {
            short[] w = s.stall.get(k);
            o.i(w[0]).i(w[11]);
            // the stored bag loses what was sold, as the client's does on this report
            if (s.sold[k] > 0) {
                takeFromBag(s.hero, w[0], s.sold[k]);
            }
        }
        o.i(s.hero.counters[1]);
        s.stall = null;
        s.send(o);
        moved(s);
    }

    /** 56: training ends; one reward item for each full period trained, as bag entries. */
    void endTraining(Session s) throws IOException {
        String[] t = world.settings.get("training").split(",");
        long periods = (System.currentTimeMillis() - s.trainingSince) / (1000L * StubWorld.num(t[1]));
        s.trainingSince = 0;
        Item reward = item((short) StubWorld.num(t[0]), 0);
        Out o = new Out(56);
        if (periods > 0) {
            o.b(1).row(reward.w, 10).text(reward.name).s((int) Math.min(periods, 99));
            for (int k = 0; k < Math.min(periods, 99); k++) {
                addToBag(s.hero, item(reward.w[0], 0));
            }
        } else {
            o.b(0);
        }
        s.send(o);
        moved(s);
    }

    // ---------------------------------------------------------------- teams and battles

    void invite(Session s, String name) throws IOException {
        Session target = byName(name);
        if (target != null && target != s) {
            target.invitedBy = s.hero.name;
            target.send(new Out(128).text(s.hero.name));
        }
    }

    void join(Session s, String name) throws IOException {
        Session leader = byName(name);
        if (leader == null || !name.equals(s.invitedBy) || leader.leader != null) {
            return;
        }
        s.invitedBy = null;
        s.leader = leader;
        leader.members.add(s);
        leader.send(new Out(129).b(0));
        s.send(new Out(129).b(1));
    }

    void leaveTeam(Session s) throws IOException {
        if (s.leader != null) {
            s.leader.members.remove(s);
            if (s.leader.members.isEmpty()) {
                s.leader.send(new Out(132));
            }
            s.leader = null;
            s.send(new Out(132));
        } else if (!s.members.isEmpty()) {
            for (Session m : s.members) {
                m.leader = null;
                m.send(new Out(132));
            }
            s.members.clear();
            s.send(new Out(132));
        }
    }

    /** 196 to each fighter: slots 0-4 the players, 5-9 the monsters or the other player. */
    void startBattle(Battle b, int monsters) throws IOException {
        for (Session p : b.players) {
            p.battle = b;
            Out o = new Out(196).i(b.id).b(b.online ? 0 : 1).b(b.online ? 1 : monsters);
            for (int slot = 0; slot < 10; slot++) {
                Session unit = null;
                if (b.online) {
                    unit = slot == 0 ? p : slot == 5 ? other(b, p) : null;
                } else if (slot < b.players.size()) {
                    unit = b.players.get(slot);
                }
                if (unit == p) {
                    o.b(1).s(0);
                } else if (unit != null) {
                    o.b(2).s(appearance(unit));
                } else if (!b.online && slot >= 5 && slot < 5 + monsters) {
                    o.b(2).s(2);
                } else {
                    o.b(0).s(0);
                }
            }
            p.send(o);
        }
    }

    Session other(Battle b, Session p) {
        return b.players.get(0) == p ? b.players.get(1) : b.players.get(0);
    }

    void teamBattle(Session s, int monsters) throws IOException {
        Battle b = new Battle();
        b.id = nextBattle++;
        b.players.add(s);
        b.players.addAll(s.members);
        b.monsters = monsters;
        startBattle(b, monsters);
    }

    void challenge(Session s, String name) throws IOException {
        Session target = byName(name);
        if (target == null || target == s || target.battle != null || s.battle != null) {
            return;
        }
        Battle b = new Battle();
        b.id = nextBattle++;
        b.online = true;
        b.players.add(s);
        b.players.add(target);
        startBattle(b, 0);
    }

    /**
     * 197: a fighter's chosen action. When every living fighter has sent one, each gets all the
     * rows of the round: in a team battle the players' rows and the leader's monster rows; in an
     * online battle both rows, with slots 0 and 5 swapped for the other side.
     */
    void battleTurn(Session s, DataInputStream in) throws IOException {
        in.readInt();
        in.readShort();
        int n = in.readByte();
        short[][] rows = new short[1 + n][12];
        for (int k = 0; k < rows.length; k++) {
            for (int j = 0; j < 12; j++) {
                rows[k][j] = in.readShort();
            }
        }
        if (s.battle != null) {
            s.battle.rows.put(s, rows);
            resolveTurn(s.battle);
        }
    }

    void resolveTurn(Battle b) throws IOException {
        for (Session p : b.players) {
            if (!b.dead.contains(p) && !b.rows.containsKey(p)) {
                return;
            }
        }
        for (Session p : b.players) {
            List<short[]> all = new ArrayList<short[]>();
            for (Session q : b.players) {
                short[][] rows = b.rows.get(q);
                if (rows == null) {
                    continue;
                }
                short[] own = rows[0].clone();
                if (b.online && q != p) {
                    own[0] = swap(own[0]);
                    own[1] = swap(own[1]);
                }
                all.add(own);
            }
            short[][] leaderRows = b.rows.get(b.players.get(0));
            if (!b.online && leaderRows != null) {
                for (int k = 1; k < leaderRows.length; k++) {
                    all.add(leaderRows[k]);
                }
            }
            Out o = new Out(197).b(all.size());
            for (short[] row : all) {
                o.row(row, 12);
            }
            p.send(o);
        }
        b.rows.clear();
    }

    static short swap(short slot) {
        return (short) (slot == 0 ? 5 : slot == 5 ? 0 : slot);
    }

    /** 199: the end of a shared battle; the rewards of a won team battle come back to each. */
    void battleEnd(Session s, DataInputStream in) throws IOException {
        in.readInt();
        in.readShort();
        int outcome = in.readByte();
        int state = in.readByte();
        int result = in.readByte();
        Battle b = s.battle;
        s.battle = null;
        if (outcome == 2) {
            // a won solo battle's drops: they come back after the save that follows (see save)
            if (state == 0) {
                s.loot = new ArrayList<Item>();
                for (int n = in.readByte(); n > 0; n--) {
                    Item i = item(in.readShort(), 0);
                    if (i != null) {
                        s.loot.add(i);
                    }
                }
            }
            return;
        }
        if (outcome == 1) {
            // A flight (result 2 or 3) ends the battle for the other player too, who waits for
            // the fled player's turn.
            if (b != null && result != 1) {
                for (Session q : b.players) {
                    if (q != s && q.battle == b) {
                        q.battle = null;
                        q.send(new Out(199).b(1).b(0));
                    }
                }
            }
            boolean lost = b != null && b.dead.contains(s);
            s.send(new Out(199).b(1).b(lost ? 1 : 0));
            return;
        }
        Out o = new Out(199).b(0).b(state);
        if (state == 0) {
            o.i(in.readInt()).i(in.readInt()).i(in.readInt());
            // each member rolls the drops of the map's first monster kind, once for each monster
            StubWorld.MapInfo m = world.maps.get(s.hero.map);
            List<Item> loot = new ArrayList<Item>();
            for (int k = 0; b != null && !m.monsters.isEmpty() && k < b.monsters; k++) {
                short[] w = world.monsters.get(m.monsters.get(0)).w;
                for (int d = 18; d < 24; d += 2) {
                    Item i = item(w[d], 0);
                    if (i != null && random.nextInt(65535) < (w[d + 1] & 0xffff)) {
                        loot.add(i);
                        addToBag(s.hero, item(w[d], 0));
                    }
                }
            }
            entries(o, s, loot);
        }
        s.send(o);
    }

    /** Bag entries of 56, 199 and 200; while the hero trains the client reads a repeat count. */
    void entries(Out o, Session s, List<Item> items) throws IOException {
        o.b(items.size());
        for (Item i : items) {
            o.row(i.w, 10).text(i.name);
            if (s.trainingSince != 0) {
                o.s(1);
            }
        }
    }

    /** Into the stored bag as the client's addItem puts it: onto its stack, or in a new row. */
    static void addToBag(Hero h, Item item) {
        boolean stacks = (item.w[0] >> 13 & 7) >= 3;
        for (Item i : h.bag) {
            if (stacks && i.w[0] == item.w[0]) {
                i.w[10] = (short) Math.min(i.w[10] + 1, 100);
                return;
            }
        }
        if (h.bag.size() < 30) {
            item.w[10] = (short) (stacks ? 1 : 0);
            h.bag.add(item);
        }
    }

    /** Out of the stored bag: a stack loses count, another item its row. */
    static void takeFromBag(Hero h, int id, int count) {
        for (Item i : h.bag) {
            if (i.w[0] == id) {
                if ((id >> 13 & 7) >= 3 && (i.w[10] -= count) > 0) {
                    return;
                }
                h.bag.remove(i);
                return;
            }
        }
    }

    String title(Hero h) {
        String t = message("title" + h.title);
        return t != null ? t : "";
    }

    // ---------------------------------------------------------------- start

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("server.port", 7001);
        String host = System.getProperty("server.host", "localhost");
        StubWorld world = new StubWorld(new File(System.getProperty("world", "stubs/world")));
        StubServer server = new StubServer(world, InetAddress.getByName(host).getAddress(), port);
        ServerSocket listener = new ServerSocket(port);
        System.out.println("stand-in server on port " + listener.getLocalPort());
        server.serve(listener);
    }

    /** Accepts clients until the socket closes. */
    public void serve(ServerSocket listener) {
        try {
            while (true) {
                Socket socket = listener.accept();
                socket.setTcpNoDelay(true);
                new Session(socket).start();
            }
        } catch (IOException e) {
            // closed
        }
    }
}
