/*
 * Stand-in for the game's server, which cannot be had. This is a plain server written for this
 * project from the client's own code (GameCanvas buildPacket / handlePacket, SocketReader) and
 * ../shared/notes/protocol.md. It listens on 127.0.0.1, keeps accounts, characters, items, mail,
 * chat, ratings and battles in memory, and answers each request from what clients sent.
 *
 * Start: java -cp target/classes server.GameServer [port] [--version a.b.c] [--notice TEXT]
 *
 * Wire format (both ways): u8 type, u16 big-endian payload length, payload. A client payload is
 * body + 0x00 + CRC-32 (little-endian) of body+0x00. Strings sent to the client are "WSTR":
 * i16 (n+2) followed by a DataOutputStream.writeUTF record (i16 n + modified UTF-8).
 *
 * Rules this stand-in uses where the real server would decide:
 *   maxHp = 40 + 10 * stamina; a hit on an unblocked zone deals 10 + 2 * strength, a blocked hit 0
 *   (stats are base + equipped items + a set bonus when all four slots hold one set);
 *   a win gives 20 xp and 10 money (balance 1) per average loser level, and 1 rating point;
 *   each exchange, scroll and result is told in the battle log (51) as well;
 *   level L spans xp 50*L*(L-1) .. 50*L*(L+1), max level 15, 3 free stat points per level;
 *   a new character: level 1, stats 3/3/3/3/3, 3 free points, balance 100 / 0;
 *   shop: per slot 1..4 three items of levels 1/3/5 (price 30 * level), scrolls heal in battle,
 *   and per slot a level-2 item (price 40, set 4) whose picture only the server has: its type id
 *   is above 66, so the client asks for the picture (60/62) and keeps it in its image store;
 *   a bought item joins the other items of its slot, the order the client keeps them in.
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

public class GameServer {

    // ---------------------------------------------------------------- rules

    static final int MAX_LEVEL = 15;
    static final int POINTS_PER_LEVEL = 3;
    static final long TURN_WAIT_MS = 40000; // the client sends an empty turn itself after 30 s

    static int xpStart(int level) { return 50 * level * (level - 1); }
    static int xpNext(int level) { return 50 * level * (level + 1); }

    static final String[] SLOT_NAMES = {"Меч", "Шлем", "Доспех", "Сапоги"};
    static final String[] STAT_NAMES = {"Сила", "Ловкость", "Стойкость", "Удача", "Мудрость"};
    static final int[] SLOT_STAT = {0, 2, 1, 3}; // the stat each gear slot raises
    static final int[] TIER_LEVEL = {1, 3, 5};
    static final int[] SCROLL_TYPE = {41, 44, 47}; // goods5 groups 0..2 (shop/inventory mapping)
    static final int[] SCROLL_LEVEL = {3, 5, 7};
    static final int SCROLL_SLOT = 11;
    static final int SERVER_ART_TYPE = 70; // + slot: type ids the client has no picture for

    /** One kind of goods on sale. */
    static final class Goods {
        int typeId, slot, level, price1, price2, setId, heal;
        String name, desc;
        int[] stats = new int[5];
    }

    final Map<Integer, Goods> catalogue = new LinkedHashMap<>();
    /** Set bonus rows: set id -> five stat bonuses (all four gear slots of one set equipped). */
    final Map<Integer, int[]> setBonus = new LinkedHashMap<>();

    void buildCatalogue() {
        for (int s = 1; s <= 4; s++) {
            for (int t = 0; t < 3; t++) {
                Goods g = new Goods();
                g.typeId = (s - 1) * 10 + 1 + t;
                g.slot = s;
                g.level = TIER_LEVEL[t];
                g.name = SLOT_NAMES[s - 1] + " ур." + g.level;
                g.stats[SLOT_STAT[s - 1]] = 1 + 2 * t;
                g.price1 = 30 * g.level;
                g.setId = t + 1;
                g.desc = STAT_NAMES[SLOT_STAT[s - 1]] + " +" + (1 + 2 * t) + ". Комплект " + g.setId + ".";
                catalogue.put(g.typeId, g);
            }
        }
        for (int s = 1; s <= 4; s++) {
            Goods g = new Goods();
            g.typeId = SERVER_ART_TYPE + s;
            g.slot = s;
            g.level = 2;
            g.name = SLOT_NAMES[s - 1] + " ур.2";
            g.stats[SLOT_STAT[s - 1]] = 2;
            g.price1 = 40;
            g.setId = 4;
            g.desc = STAT_NAMES[SLOT_STAT[s - 1]] + " +2. Комплект 4.";
            catalogue.put(g.typeId, g);
        }
        setBonus.put(4, new int[] {2, 0, 2, 0, 0});
        for (int t = 0; t < 3; t++) {
            setBonus.put(t + 1, new int[] {t + 1, 0, t + 1, 0, 0});
            Goods g = new Goods();
            g.typeId = SCROLL_TYPE[t];
            g.slot = SCROLL_SLOT;
            g.level = SCROLL_LEVEL[t];
            g.heal = 20 * (t + 1);
            g.name = "Свиток +" + g.heal;
            g.price1 = g.heal;
            g.desc = "Лечит " + g.heal + " ед. жизни в бою.";
            catalogue.put(g.typeId, g);
        }
    }

    // ---------------------------------------------------------------- state

    static final class Item {
        final int id;
        final Goods g;
        boolean equipped;
        Item(int id, Goods g) { this.id = id; this.g = g; }
    }

    static final class Player {
        int id, avatar, level = 1, free = POINTS_PER_LEVEL, bal1 = 100, bal2 = 0, rating, xp;
        int winDay, winsToday;
        String name, pass;
        int[] stats = {3, 3, 3, 3, 3};
        final List<Item> items = new ArrayList<>();
        Session session;
        Battle battle;
    }

    static final class Mail {
        int id, to, from;
        String fromName, text;
        long time;
        boolean read;
    }

    static final class Turn {
        int atk = -1, target, useItem;
        int[] blocks = new int[0];
    }

    static final class Fighter {
        final Player p;
        final int side;
        int hp, maxHp;
        boolean in = true, scrollUsed;
        Fighter(Player p, int side) { this.p = p; this.side = side; }
        boolean alive() { return in && hp > 0; }
    }

    static final class Battle {
        int id, size, map, minLevel, maxLevel;
        String name, pass;
        boolean started;
        long deadline;
        final List<Fighter> fs = new ArrayList<>();
        final List<Fighter> order = new ArrayList<>();
        final Map<Fighter, Turn> turns = new LinkedHashMap<>();
        Fighter of(Player p) {
            for (Fighter f : fs) if (f.p == p) return f;
            return null;
        }
        int count(int side) {
            int n = 0;
            for (Fighter f : fs) if (f.side == side) n++;
            return n;
        }
    }

    final Map<Integer, Player> players = new LinkedHashMap<>();
    final Map<String, Player> byName = new LinkedHashMap<>();
    final Map<Integer, Item> allItems = new LinkedHashMap<>();
    final List<Mail> mails = new ArrayList<>();
    final Map<Integer, Battle> battles = new LinkedHashMap<>();
    final List<Session> sessions = new ArrayList<>();
    int nextPlayer = 1, nextItem = 100001, nextMail = 1, nextBattle = 1, nextConn = 1;

    // ---------------------------------------------------------------- server

    private final int port;
    private final int[] version;
    private final String notice;
    private ServerSocket server;
    private Thread accept;
    private volatile boolean running;
    private byte[] png;

    public GameServer(int port, String version, String notice) {
        this.port = port;
        this.version = version == null ? null : parseVersion(version);
        this.notice = notice;
        buildCatalogue();
    }

    public static void main(String[] args) throws Exception {
        int port = defaultPort();
        String version = null, notice = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--version") && i + 1 < args.length) version = args[++i];
            else if (args[i].equals("--notice") && i + 1 < args.length) notice = args[++i];
            else port = Integer.parseInt(args[i]);
        }
        GameServer gs = new GameServer(port, version, notice);
        gs.start();
        System.out.println("GameServer listening on 127.0.0.1:" + gs.getPort()
                + (version != null ? ", client version " + version : "")
                + (notice != null ? ", notice \"" + notice + "\"" : ""));
    }

    /** The port in text/server.txt's second line (file, then class path), else 20002. */
    static int defaultPort() {
        try {
            byte[] b = null;
            File f = new File("src/main/resources/text/server.txt");
            if (f.isFile()) {
                b = Files.readAllBytes(f.toPath());
            } else {
                InputStream in = GameServer.class.getResourceAsStream("/text/server.txt");
                if (in != null) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    for (int c; (c = in.read()) != -1; ) bo.write(c);
                    in.close();
                    b = bo.toByteArray();
                }
            }
            if (b != null) {
                String[] lines = new String(b, StandardCharsets.ISO_8859_1).split("\r?\n");
                if (lines.length > 1) return Integer.parseInt(lines[1].trim());
            }
        } catch (Exception e) {
            // fall through to the literal default
        }
        return 20002;
    }

    /** Binds 127.0.0.1 and starts the accept and turn-timer threads; returns once listening. */
    public void start() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        running = true;
        accept = new Thread(this::acceptLoop, "accept");
        accept.setDaemon(false);
        accept.start();
        Thread ticker = new Thread(this::tickLoop, "turn-timer");
        ticker.setDaemon(true);
        ticker.start();
    }

    public int getPort() { return server != null ? server.getLocalPort() : port; }

    public void stop() {
        running = false;
        try { server.close(); } catch (Exception e) { /* closing anyway */ }
        List<Session> all;
        synchronized (this) { all = new ArrayList<>(sessions); }
        for (Session s : all) s.close();
        // the port is free once the accept thread has left accept()
        try { accept.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket sock = server.accept();
                Session s;
                synchronized (this) {
                    s = new Session(sock, nextConn++);
                    sessions.add(s);
                }
                System.out.println("[conn " + s.conn + "] connected from " + sock.getRemoteSocketAddress());
                s.startThreads();
            } catch (IOException e) {
                if (running) System.out.println("accept failed: " + e);
            }
        }
    }

    private void tickLoop() {
        while (running) {
            try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
            synchronized (this) {
                long now = System.currentTimeMillis();
                for (Battle b : new ArrayList<>(battles.values())) {
                    if (b.started && now > b.deadline) {
                        System.out.println("battle " + b.id + ": turn time is up");
                        resolve(b);
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- connection

    final class Session {
        final Socket sock;
        final int conn;
        final BlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
        Player player;
        boolean inChat, closed;
        final Set<Integer> mailShown = new HashSet<>();

        Session(Socket sock, int conn) { this.sock = sock; this.conn = conn; }

        void startThreads() {
            new Thread(this::readLoop, "read-" + conn).start();
            Thread w = new Thread(this::writeLoop, "write-" + conn);
            w.setDaemon(true);
            w.start();
        }

        void send(Pk p) { if (!closed) out.add(p.frame()); }

        /** Ends the writer after what is queued, then closes the socket. */
        void closeAfterFlush() { out.add(new byte[0]); }

        void close() {
            closed = true;
            try { sock.close(); } catch (IOException e) { /* already closed */ }
            out.add(new byte[0]);
        }

        String who() { return player != null ? "#" + player.id + " " + player.name : "conn " + conn; }

        private void writeLoop() {
            try {
                OutputStream os = sock.getOutputStream();
                while (true) {
                    byte[] f = out.take();
                    if (f.length == 0) break;
                    os.write(f);
                    os.flush();
                }
            } catch (Exception e) {
                // the reader notices the closed socket
            }
            try { sock.close(); } catch (IOException e) { /* done */ }
        }

        private void readLoop() {
            try {
                DataInputStream in = new DataInputStream(sock.getInputStream());
                while (true) {
                    int type = in.read();
                    if (type < 0) break;
                    int len = in.readUnsignedShort();
                    byte[] payload = new byte[len];
                    in.readFully(payload);
                    packet(this, type, payload);
                }
            } catch (IOException e) {
                // connection ended
            }
            synchronized (GameServer.this) {
                System.out.println("[" + who() + "] disconnected");
                drop(this);
                sessions.remove(this);
            }
            close();
        }
    }

    void packet(Session s, int type, byte[] payload) {
        int len = payload.length;
        boolean crcOk = false;
        byte[] body = new byte[0];
        if (len >= 4) {
            CRC32 crc = new CRC32();
            crc.update(payload, 0, len - 4);
            long got = (payload[len - 4] & 255L) | (payload[len - 3] & 255L) << 8
                    | (payload[len - 2] & 255L) << 16 | (payload[len - 1] & 255L) << 24;
            crcOk = crc.getValue() == got;
            if (len >= 5) body = java.util.Arrays.copyOf(payload, len - 5);
        }
        if (type == 151) body = new byte[0]; // one stale byte, no meaning
        String summary;
        String who;
        synchronized (this) {
            who = s.who();
            try {
                summary = dispatch(s, type, new Rd(body));
            } catch (Exception e) {
                summary = "malformed (" + e + ")";
            }
        }
        System.out.println("[" + who + "] " + type + " len " + len + (crcOk ? "" : " (bad crc)") + ": " + summary);
    }

    // ---------------------------------------------------------------- requests

    String dispatch(Session s, int type, Rd r) {
        if (type == 1) return register(s, r);
        if (type == 2) return login(s, r);
        Player p = s.player;
        if (p == null) return "ignored, not logged in";
        switch (type) {
            case 5: { int id = r.i32(); return "player info id " + id + profile(s, players.get(id)); }
            case 10: { String n = r.wstr(); return "find player " + q(n) + profile(s, byName.get(key(n))); }
            case 7: return itemInfo(s, r.i32());
            case 9: return allocate(s, p, r);
            case 14: return sendMail(s, p, r);
            case 16: return mailRequest(s, p, r.u8());
            case 18: case 19: return mailMark(p, r.i32(), type == 19);
            case 31: return createBattle(s, p, r);
            case 32: return leave(p, r.i32());
            case 33: return findBattles(s, p, r);
            case 34: return viewBattle(s, r.i32());
            case 35: return joinBattle(s, p, r);
            case 36: return turn(p, r);
            case 60: case 62: {
                int typeId = r.i32(), width = r.i16(), height = r.i16();
                s.send(new Pk(type + 1).i(typeId).s(png().length).raw(png()));
                return (type == 60 ? "own item" : "card") + " image typeId " + typeId + " for " + width + "x" + height + " -> " + (type + 1) + " blank png";
            }
            case 100: return chatEnter(s, p);
            case 101: return chatSay(s, p, r.wstr());
            case 102: return chatPrivate(s, p, r.i32(), r.wstr());
            case 120: return chatLeave(s, p);
            case 140: return shopList(s, p, r.u8());
            case 141: return buy(s, p, r.i32());
            case 142: return equip(p, r.i32(), r.u8());
            case 143: return discard(p, r.i32());
            case 151:
                s.send(new Pk(152).i(p.bal1).i(p.bal2));
                return "balances -> 152 " + p.bal1 + "/" + p.bal2;
            case 160: return ratings(s);
            default: return "unknown type, no reply";
        }
    }

    String register(Session s, Rd r) {
        int ln = r.u8(), lp = r.u8(), avatar = r.u8();
        String name = r.utfIn(ln), pass = r.utfIn(lp);
        String platform = r.utfIn(r.u8()), conf = r.utfIn(r.u8()), prof = r.utfIn(r.u8());
        r.i32(); // Runtime.totalMemory
        int w = r.i32(), h = r.i32();
        int[] ver = {r.i32(), r.i32(), r.i32()};
        String sum = "register " + q(name) + " avatar " + avatar + " version " + ver[0] + "." + ver[1] + "." + ver[2]
                + " screen " + w + "x" + h + " (" + platform + ", " + conf + ", " + prof + ")";
        if (tooOld(ver)) return sum + updateRequired(s);
        if (name.trim().isEmpty() || pass.isEmpty() || avatar > 5 || byName.containsKey(key(name))) {
            s.send(new Pk(3).i(0));
            return sum + " -> 3 refused (" + (name.trim().isEmpty() ? "empty name" : pass.isEmpty() ? "empty password"
                    : avatar > 5 ? "bad avatar" : "name taken") + ")";
        }
        Player p = new Player();
        p.id = nextPlayer++;
        p.name = name;
        p.pass = pass;
        p.avatar = avatar;
        players.put(p.id, p);
        byName.put(key(name), p);
        attach(s, p);
        return sum + " -> created #" + p.id + ", 3 ok";
    }

    String login(Session s, Rd r) {
        int ln = r.u8(), lp = r.u8();
        r.u8(); // the avatar byte left over from registration
        String name = r.utfIn(ln), pass = r.utfIn(lp);
        int[] ver = {r.i32(), r.i32(), r.i32()};
        String sum = "login " + q(name) + " version " + ver[0] + "." + ver[1] + "." + ver[2];
        if (tooOld(ver)) return sum + updateRequired(s);
        Player p = byName.get(key(name));
        if (name.trim().isEmpty() || p == null || !p.pass.equals(pass)) {
            s.send(new Pk(3).i(0));
            return sum + " -> 3 refused (" + (name.trim().isEmpty() ? "empty name" : p == null ? "unknown name" : "wrong password") + ")";
        }
        String kicked = "";
        if (p.session != null && p.session != s) {
            Session old = p.session;
            old.send(new Pk(12).i(0));
            drop(old);
            old.closeAfterFlush();
            kicked = ", earlier conn " + old.conn + " kicked with 12";
        }
        attach(s, p);
        return sum + " -> 3 ok #" + p.id + ", " + p.items.size() + " items" + kicked;
    }

    String updateRequired(Session s) {
        String text = "Требуется новая версия клиента: " + version[0] + "." + version[1] + "." + version[2];
        s.send(new Pk(21).w(site() + "I_Fighters.jad").w(text));
        s.send(new Pk(72).i(0).i(0)); // ends the client's waiting spinner
        return " -> 21 update required";
    }

    void attach(Session s, Player p) {
        if (s.player != null && s.player != p) drop(s);
        s.player = p;
        p.session = s;
        int[] e = effective(p);
        s.send(new Pk(3).i(p.id).b(p.avatar).b(p.level).s(p.stats[0]).s(p.stats[1]).s(p.stats[2]).s(p.stats[3])
                .s(p.stats[4]).i(p.items.size()).i(p.bal1).i(p.bal2).i(p.rating).i(p.xp).i(xpStart(p.level))
                .i(xpNext(p.level)).s(maxHp(e)).s(maxHp(e)).b(p.free));
        Pk sets = new Pk(150).b(setBonus.size());
        for (Map.Entry<Integer, int[]> en : setBonus.entrySet()) {
            sets.b(en.getKey());
            for (int v : en.getValue()) sets.s(v);
        }
        s.send(sets);
        for (Item it : p.items) {
            Goods g = it.g;
            s.send(goodsFields(new Pk(147).i(g.typeId).i(it.id).b(g.slot).b(g.level).w(g.name), g)
                    .s(g.slot >= 10 ? 1 : 0).b(it.equipped ? 1 : 0).i(g.setId).w(g.desc));
        }
        broadcastOnline();
        int[] mc = mailCount(p);
        s.send(new Pk(15).i(mc[0]).i(mc[1]));
        if (notice != null) s.send(new Pk(20).w(site()).w(notice));
    }

    /** Takes the session's player out of chat and battle and frees the session. */
    void drop(Session s) {
        Player p = s.player;
        if (p == null) return;
        if (s.inChat) chatLeave(s, p);
        if (p.battle != null) leave(p, p.battle.id);
        if (p.session == s) p.session = null;
        s.player = null;
        broadcastOnline();
    }

    void broadcastOnline() {
        int n = 0;
        for (Session o : sessions) if (o.player != null) n++;
        for (Session o : sessions) if (o.player != null) o.send(new Pk(13).i(n));
    }

    // ---------------------------------------------------------------- character, items, shop

    int[] effective(Player p) {
        int[] e = p.stats.clone();
        int set = -2, n = 0;
        for (Item it : p.items) {
            if (!it.equipped || it.g.slot > 4) continue;
            for (int k = 0; k < 5; k++) e[k] += it.g.stats[k];
            set = (set == -2 || set == it.g.setId) ? it.g.setId : -1;
            n++;
        }
        int[] bonus = n == 4 ? setBonus.get(set) : null;
        if (bonus != null) for (int k = 0; k < 5; k++) e[k] += bonus[k];
        return e;
    }

    static int maxHp(int[] e) { return 40 + 10 * e[2]; }
    static int damage(int[] e) { return 10 + 2 * e[0]; }

    String profile(Session s, Player o) {
        if (o == null) {
            s.send(new Pk(6).i(0));
            return " -> 6 not found";
        }
        int hp = maxHp(effective(o));
        Pk pk = new Pk(6).i(o.id).w(o.name).b(o.avatar).b(o.level);
        for (int v : o.stats) pk.s(v);
        pk.i(o.rating).i(o.xp).i(xpStart(o.level)).i(xpNext(o.level)).s(hp).s(hp);
        int[] eq = new int[4];
        for (Item it : o.items) if (it.equipped && it.g.slot <= 4) eq[it.g.slot - 1] = it.id;
        for (int id : eq) pk.i(id);
        s.send(pk);
        return " -> 6 #" + o.id + " " + o.name + " level " + o.level;
    }

    String itemInfo(Session s, int id) {
        Item it = allItems.get(id);
        if (it == null) {
            s.send(new Pk(72).i(s.player.bal1).i(s.player.bal2));
            return "item info " + id + " -> unknown item, 72";
        }
        Goods g = it.g;
        s.send(goodsFields(new Pk(8).i(g.typeId).b(g.slot).b(g.level).w(g.name), g).i(g.setId));
        return "item info " + id + " -> 8 " + g.name;
    }

    static Pk goodsFields(Pk pk, Goods g) {
        for (int v : g.stats) pk.s(v);
        return pk;
    }

    String allocate(Session s, Player p, Rd r) {
        int[] add = new int[5];
        int sum = 0;
        for (int k = 0; k < 5; k++) sum += (add[k] = r.u8());
        if (sum > p.free) return "stat points " + java.util.Arrays.toString(add) + " refused, only " + p.free + " free";
        for (int k = 0; k < 5; k++) p.stats[k] += add[k];
        p.free -= sum;
        return "stat points " + java.util.Arrays.toString(add) + " -> stats " + java.util.Arrays.toString(p.stats);
    }

    String shopList(Session s, Player p, int cat) {
        List<Goods> list = new ArrayList<>();
        for (Goods g : catalogue.values()) if (cat == 10 ? g.slot >= 10 : g.slot == cat) list.add(g);
        s.send(new Pk(145).i(list.size()));
        for (Goods g : list) {
            s.send(goodsFields(new Pk(146).i(g.typeId).b(g.slot).b(g.level).w(g.name), g)
                    .s(0).s(g.price1).s(g.price2).i(g.setId).w(g.desc));
        }
        return "shop category " + cat + " -> 145 " + list.size() + " + 146 each";
    }

    String buy(Session s, Player p, int typeId) {
        Goods g = catalogue.get(typeId);
        if (g == null || p.bal1 < g.price1 || p.bal2 < g.price2) {
            s.send(new Pk(148).i(0).i(p.bal1).i(p.bal2));
            return "buy " + typeId + " -> 148 refused (" + (g == null ? "not on sale" : "balance too low") + ")";
        }
        p.bal1 -= g.price1;
        p.bal2 -= g.price2;
        Item it = new Item(nextItem++, g);
        int at = p.items.size();
        for (int k = p.items.size() - 1; k >= 0; k--) if (Math.min(p.items.get(k).g.slot, 10) == Math.min(g.slot, 10)) at = k;
        p.items.add(at, it);
        allItems.put(it.id, it);
        s.send(new Pk(148).i(it.id).i(p.bal1).i(p.bal2));
        return "buy " + g.name + " -> 148 item " + it.id + ", balance " + p.bal1 + "/" + p.bal2;
    }

    Item owned(Player p, int id) {
        for (Item it : p.items) if (it.id == id) return it;
        for (Item it : p.items) if (it.g.typeId == id) return it; // a type id instead of an item id
        return null;
    }

    String equip(Player p, int id, int slot) {
        Item it = id == 0 ? null : owned(p, id);
        if (id != 0 && (it == null || it.g.slot != slot || it.g.level > p.level)) {
            return "equip " + id + " in slot " + slot + " ignored (not owned, other slot or level too low)";
        }
        for (Item o : p.items) if (o.g.slot == slot) o.equipped = false;
        if (it != null) it.equipped = true;
        return "equip slot " + slot + ": " + (it == null ? "emptied" : it.g.name);
    }

    String discard(Player p, int id) {
        Item it = owned(p, id);
        if (it == null) return "drop " + id + " ignored, not owned";
        p.items.remove(it);
        allItems.remove(it.id);
        return "drop item " + it.id + " " + it.g.name;
    }

    // ---------------------------------------------------------------- mail

    int[] mailCount(Player p) {
        int total = 0, unread = 0;
        for (Mail m : mails) {
            if (m.to != p.id) continue;
            total++;
            if (!m.read) unread++;
        }
        return new int[] {total, unread};
    }

    String sendMail(Session s, Player p, Rd r) {
        int to = r.i32();
        String text = r.wstr();
        String sum = "mail to #" + to + " " + q(text);
        Player o = players.get(to);
        if (o == null || text.isEmpty()) return sum + " dropped (no such player or empty text)";
        Mail m = new Mail();
        m.id = nextMail++;
        m.to = to;
        m.from = p.id;
        m.fromName = p.name;
        m.text = text;
        m.time = System.currentTimeMillis();
        mails.add(m);
        if (o.session != null) {
            int[] mc = mailCount(o);
            o.session.send(new Pk(15).i(mc[0]).i(mc[1]));
            sum += ", 15 to the online recipient";
        }
        return sum + " -> stored as " + m.id;
    }

    String mailRequest(Session s, Player p, int code) {
        if (code == 0) {
            s.mailShown.clear();
            int[] mc = mailCount(p);
            s.send(new Pk(15).i(mc[0]).i(mc[1]));
            // with no unread mail the client asks for no list, so the read letters go at once
            if (mc[1] == 0 && mc[0] > 0) return "mailbox -> 15 " + mc[0] + "/0" + mailList(s, p);
            return "mailbox -> 15 " + mc[0] + "/" + mc[1];
        }
        return "mail list" + mailList(s, p);
    }

    String mailList(Session s, Player p) {
        List<Mail> list = new ArrayList<>();
        for (Mail m : mails) if (m.to == p.id && !s.mailShown.contains(m.id)) list.add(m);
        if (list.isEmpty()) {
            s.send(new Pk(72).i(p.bal1).i(p.bal2));
            return " -> nothing new, 72";
        }
        for (int k = 0; k < list.size(); k++) {
            Mail m = list.get(k);
            s.mailShown.add(m.id);
            s.send(new Pk(17).i(m.id).i(m.from).w(m.fromName).w(m.text).l(m.time).b(m.read ? 1 : 0)
                    .b(k == list.size() - 1 ? 1 : 0));
        }
        return " -> 17 x " + list.size();
    }

    String mailMark(Player p, int id, boolean delete) {
        for (Mail m : mails) {
            if (m.id == id && m.to == p.id) {
                if (delete) mails.remove(m);
                else m.read = true;
                return (delete ? "delete" : "read") + " mail " + id;
            }
        }
        return (delete ? "delete" : "read") + " mail " + id + " ignored, not in this mailbox";
    }

    // ---------------------------------------------------------------- chat

    static Pk chatJoin(Player p) { return new Pk(105).i(p.id).w(p.name).b(p.level); }

    String chatEnter(Session s, Player p) {
        s.inChat = true;
        int n = 0;
        for (Session o : sessions) {
            if (!o.inChat || o.player == null) continue;
            s.send(chatJoin(o.player));
            if (o != s) o.send(chatJoin(p));
            n++;
        }
        return "enter chat -> 105 x " + n;
    }

    String chatSay(Session s, Player p, String text) {
        int n = 0;
        for (Session o : sessions) {
            if (o.inChat && o.player != null) {
                o.send(new Pk(109).i(p.id).i(0).b(0).w(text));
                n++;
            }
        }
        return "chat " + q(text) + " -> 109 to " + n;
    }

    String chatPrivate(Session s, Player p, int to, String text) {
        Player o = players.get(to);
        Pk pk = new Pk(109).i(p.id).i(to).b(1).w(text);
        s.send(pk);
        if (o != null && o.session != null && o.session != s) o.session.send(pk);
        return "private to #" + to + " " + q(text) + " -> 109 to sender" + (o != null && o.session != null ? " and addressee" : "");
    }

    String chatLeave(Session s, Player p) {
        s.inChat = false;
        for (Session o : sessions) if (o.inChat && o.player != null) o.send(new Pk(106).i(p.id));
        return "leave chat -> 106 to the others";
    }

    // ---------------------------------------------------------------- ratings

    String ratings(Session s) {
        int today = (int) LocalDate.now().toEpochDay();
        List<Player> best = new ArrayList<>(players.values());
        best.sort((a, b) -> a.rating != b.rating ? b.rating - a.rating : b.xp - a.xp);
        if (best.size() > 10) best = best.subList(0, 10);
        List<Player> day = new ArrayList<>();
        for (Player p : players.values()) if (p.winDay == today && p.winsToday > 0) day.add(p);
        day.sort((a, b) -> b.winsToday - a.winsToday);
        if (day.size() > 10) day = day.subList(0, 10);
        s.send(new Pk(162).s(best.size()).s(day.size()));
        for (Player p : best) s.send(new Pk(163).i(p.id).b(1).w(p.name).b(p.level).b(p.avatar).i(p.rating));
        for (Player p : day) s.send(new Pk(163).i(p.id).b(2).w(p.name).b(p.level).b(p.avatar).i(p.winsToday));
        return "ratings -> 162 " + best.size() + "/" + day.size() + " + 163 rows";
    }

    // ---------------------------------------------------------------- battle rooms

    int usable(Player p) {
        for (Item it : p.items) if (it.g.slot >= 10) return 1; // one scroll per battle
        return 0;
    }

    static Pk member(Fighter f, int usable) {
        return new Pk(44).i(f.p.id).b(f.p.avatar).b(f.p.level).b(f.side).w(f.p.name).b(usable);
    }

    String createBattle(Session s, Player p, Rd r) {
        int size = r.u8(), map = r.u8(), min = r.u8(), max = r.u8(), ln = r.u8(), lp = r.u8();
        String name = r.utfIn(ln), pass = r.utfIn(lp);
        String sum = "create battle " + q(name) + " " + size + ":" + size + " map " + map + " levels " + min + "-" + max
                + (pass.isEmpty() ? "" : " with password");
        if (p.battle != null) leave(p, p.battle.id);
        if (size < 1 || size > 3 || min > p.level || max < p.level) {
            s.send(new Pk(41).i(0));
            return sum + " -> 41 refused";
        }
        Battle b = new Battle();
        b.id = nextBattle++;
        b.size = size;
        b.map = map;
        b.minLevel = min;
        b.maxLevel = max;
        b.name = name.isEmpty() ? p.name : name;
        b.pass = pass;
        Fighter f = new Fighter(p, 0);
        b.fs.add(f);
        battles.put(b.id, b);
        p.battle = b;
        s.send(new Pk(41).i(b.id));
        s.send(member(f, usable(p)));
        return sum + " -> 41 battle " + b.id + ", 44";
    }

    String findBattles(Session s, Player p, Rd r) {
        int limit = r.i16(), size = r.u8(), map = r.i8(), min = r.u8(), max = r.u8();
        String name = r.utfIn(r.u8());
        int n = 0;
        for (Battle b : battles.values()) {
            if (n >= limit) break;
            if (b.started || b.fs.size() >= 2 * b.size || (size != 0 && b.size != size) || (map >= 0 && b.map != map)
                    || (min != 0 && b.maxLevel < min) || (max != 0 && b.minLevel > max)
                    || (!name.isEmpty() && !b.name.toLowerCase().contains(name.toLowerCase()))) continue;
            s.send(new Pk(42).i(b.id).b(b.size).b(b.map).b(b.minLevel).b(b.maxLevel).b(b.pass.isEmpty() ? 0 : 1).w(b.name));
            n++;
        }
        s.send(new Pk(43).b(n));
        return "find battles (limit " + limit + ", size " + size + ", map " + map + ", levels " + min + "-" + max
                + ", name " + q(name) + ") -> 42 x " + n + ", 43";
    }

    String viewBattle(Session s, int id) {
        Battle b = battles.get(id);
        if (b == null || b.started) {
            s.send(new Pk(45).i(b == null ? 3 : 6).b(0));
            return "view battle " + id + " -> 45 " + (b == null ? "not found" : "already started");
        }
        for (Fighter f : b.fs) s.send(member(f, 0));
        return "view battle " + id + " -> 44 x " + b.fs.size();
    }

    String joinBattle(Session s, Player p, Rd r) {
        int id = r.i32(), side = r.u8();
        String pass = r.utfIn(r.u8());
        String sum = "join battle " + id + " side " + side;
        Battle b = battles.get(id);
        int result;
        if (b == null) result = 3;
        else if (b.started) result = 6;
        else if (b.of(p) != null) result = b.of(p).side;
        else if (!b.pass.isEmpty() && !b.pass.equals(pass)) result = 2;
        else if (p.level < b.minLevel || p.level > b.maxLevel) result = 4;
        else {
            if (side > 1) side = b.count(1) < b.size ? 1 : 0;
            result = b.count(side) < b.size ? side : 5;
        }
        if (result > 1 || b.of(p) != null) {
            s.send(new Pk(45).i(result).b(usable(p)));
            return sum + " -> 45 " + result;
        }
        if (p.battle != null) leave(p, p.battle.id);
        Fighter f = new Fighter(p, result);
        b.fs.add(f);
        p.battle = b;
        s.send(new Pk(45).i(result).b(usable(p)));
        for (Fighter o : b.fs) {
            s.send(member(o, o == f ? usable(p) : 0));
            if (o != f && o.p.session != null) o.p.session.send(member(f, 0));
        }
        if (b.fs.size() == 2 * b.size) startBattle(b);
        return sum + " -> 45 side " + result + ", 44 x " + b.fs.size() + (b.started ? ", 47 start" : "");
    }

    /** 32: leaving a room, cancelling one's own room, or giving up a running battle. */
    String leave(Player p, int id) {
        Battle b = p.battle;
        if (b == null || b.id != id) return "leave battle " + id + " ignored, not in it";
        Fighter f = b.of(p);
        p.battle = null;
        if (!b.started) {
            if (f == b.fs.get(0)) {
                battles.remove(b.id);
                for (Fighter o : b.fs) {
                    if (o == f) continue;
                    o.p.battle = null;
                    if (o.p.session != null) {
                        o.p.session.send(new Pk(46).i(p.id));
                        o.p.session.send(new Pk(45).i(3).b(0));
                    }
                }
                return "cancel own battle " + id + " -> 46, 45 to the others";
            }
            b.fs.remove(f);
            for (Fighter o : b.fs) if (o.p.session != null) o.p.session.send(new Pk(46).i(p.id));
            return "leave battle room " + id + " -> 46 to the others";
        }
        f.in = false;
        b.order.remove(f);
        b.turns.remove(f);
        if (!sideAlive(b, f.side)) {
            endBattle(b, 1 - f.side);
            return "surrender battle " + id + " -> 50 to the others";
        }
        if (allTurnsIn(b)) resolve(b);
        return "surrender battle " + id + ", the others fight on";
    }

    // ---------------------------------------------------------------- battle turns

    void startBattle(Battle b) {
        b.started = true;
        // turn order alternates the sides, the creator's side first
        List<Fighter> a = new ArrayList<>(), c = new ArrayList<>();
        for (Fighter f : b.fs) (f.side == 0 ? a : c).add(f);
        for (int k = 0; k < b.size; k++) { b.order.add(a.get(k)); b.order.add(c.get(k)); }
        Pk pk = new Pk(47).i(b.id).b(b.order.size());
        for (Fighter f : b.order) {
            f.maxHp = f.hp = maxHp(effective(f.p));
            pk.i(f.p.id).s(f.hp).s(f.maxHp);
        }
        toAll(b, pk);
        b.deadline = System.currentTimeMillis() + TURN_WAIT_MS + 10000; // loading time
        System.out.println("battle " + b.id + " starts: " + names(b.order));
    }

    String turn(Player p, Rd r) {
        int id = r.i32(), na = r.u8(), nb = r.u8();
        Turn t = new Turn();
        if (na > 0) t.atk = r.u8();
        if (nb > 0) {
            int b1 = r.u8(), b2 = r.u8();
            t.blocks = nb > 1 ? new int[] {b1, b2} : new int[] {b1};
        }
        t.useItem = r.i32();
        r.i32(); // the scroll's target: scrolls here heal their user
        boolean used = r.u8() == 1;
        t.target = r.i32();
        if (!used) t.useItem = 0;
        String sum = "turn battle " + id + " attack " + (t.atk < 0 ? "-" : String.valueOf(t.atk)) + " blocks "
                + java.util.Arrays.toString(t.blocks) + " target #" + t.target + (used ? " scroll " + t.useItem : "");
        Battle b = p.battle;
        if (b == null || b.id != id || !b.started) return sum + " ignored, not in that battle";
        Fighter f = b.of(p);
        if (!f.alive()) return sum + " ignored, out of the fight";
        b.turns.put(f, t);
        if (allTurnsIn(b)) {
            resolve(b);
            return sum + ", round resolved";
        }
        return sum + ", waiting for the others";
    }

    boolean allTurnsIn(Battle b) {
        for (Fighter f : b.fs) if (f.alive() && !b.turns.containsKey(f)) return false;
        return true;
    }

    boolean sideAlive(Battle b, int side) {
        for (Fighter f : b.fs) if (f.side == side && f.alive()) return true;
        return false;
    }

    void toAll(Battle b, Pk pk) {
        for (Fighter f : b.fs) if (f.in && f.p.session != null) f.p.session.send(pk);
    }

    void resolve(Battle b) {
        // scrolls first: their heal shows as effect 17 before the exchange
        for (Map.Entry<Fighter, Turn> en : b.turns.entrySet()) {
            Fighter f = en.getKey();
            Item it = en.getValue().useItem != 0 ? owned(f.p, en.getValue().useItem) : null;
            if (it == null || it.g.heal == 0 || f.scrollUsed || it.g.level > f.p.level) continue;
            int heal = Math.min(it.g.heal, f.maxHp - f.hp);
            f.hp += heal;
            f.scrollUsed = true;
            f.p.items.remove(it);
            allItems.remove(it.id);
            toAll(b, new Pk(53).i(b.id).i(f.p.id).i(f.p.id).i(17).i(heal));
            toAll(b, log(b, f.p.name + " читает " + it.g.name + ": +" + heal));
            if (f.p.session != null) f.p.session.send(new Pk(149).i(it.id).s(0));
            System.out.println("battle " + b.id + ": " + f.p.name + " reads " + it.g.name + ", +" + heal);
        }
        Fighter x = null;
        for (Fighter f : b.order) if (f.alive()) { x = f; break; }
        if (x == null) return;
        Turn tx = b.turns.get(x);
        Fighter y = null;
        for (Fighter f : b.fs) if (tx != null && f.p.id == tx.target && f.side != x.side && f.alive()) y = f;
        for (int k = 0; y == null && k < b.order.size(); k++) {
            Fighter f = b.order.get(k);
            if (f.side != x.side && f.alive()) y = f;
        }
        if (y == null) return;
        Turn ty = b.turns.get(y);
        int atk = tx != null && tx.atk >= 0 && tx.atk <= 3 ? tx.atk : -1;
        int[] blocks = ty != null ? ty.blocks : new int[0];
        boolean blocked = false;
        for (int z : blocks) blocked |= z == atk;
        int dmg = atk < 0 || blocked ? 0 : damage(effective(x.p));
        int yBefore = y.hp;
        y.hp = Math.max(0, y.hp - dmg);
        Pk pk = new Pk(49).i(b.id).i(x.p.id).i(y.p.id).b(atk < 0 ? 0 : 1).b(blocks.length);
        if (atk >= 0) pk.b(atk);
        for (int z : blocks) pk.b(z);
        pk.i(0).b(0).s(x.hp).s(x.hp).s(yBefore).s(y.hp).b(0);
        toAll(b, pk);
        toAll(b, log(b, atk < 0 ? x.p.name + " не бьет" : blocked ? y.p.name + " блокирует удар " + x.p.name
                : x.p.name + " бьет " + y.p.name + ": -" + dmg));
        System.out.println("battle " + b.id + ": " + x.p.name + " attacks " + y.p.name + " zone " + atk + " blocks "
                + java.util.Arrays.toString(blocks) + " -> " + dmg + " damage, hp " + y.hp + "/" + y.maxHp);
        b.turns.clear();
        if (!sideAlive(b, y.side)) {
            endBattle(b, x.side);
            return;
        }
        b.order.remove(x);
        b.order.add(x);
        b.order.removeIf(f -> !f.alive());
        Pk next = new Pk(48).i(b.id).b(b.order.size());
        for (Fighter f : b.order) next.i(f.p.id).s(f.hp);
        toAll(b, next);
        b.deadline = System.currentTimeMillis() + TURN_WAIT_MS;
    }

    void endBattle(Battle b, int win) {
        battles.remove(b.id);
        int lost = 0;
        for (Fighter f : b.fs) if (f.side != win) lost += f.p.level;
        int avg = Math.max(1, lost / b.size);
        int today = (int) LocalDate.now().toEpochDay();
        List<String> winners = new ArrayList<>();
        for (Fighter f : b.fs) {
            Player p = f.p;
            if (!f.in) continue;
            p.battle = null;
            int gained = 0;
            if (f.side == win) {
                gained = 20 * avg;
                p.xp += gained;
                p.bal1 += 10 * avg;
                p.rating++;
                if (p.winDay != today) { p.winDay = today; p.winsToday = 0; }
                p.winsToday++;
                while (p.level < MAX_LEVEL && p.xp >= xpNext(p.level)) {
                    p.level++;
                    p.free += POINTS_PER_LEVEL;
                }
                winners.add(p.name);
            }
            Session s = p.session;
            if (s == null) continue;
            s.send(log(b, f.side == win ? "Победа: опыт +" + gained + ", деньги +" + 10 * avg : "Поражение"));
            s.send(new Pk(50).i(b.id).b(win).i(p.rating).i(gained));
            s.send(new Pk(52).b(p.level).i(p.rating).i(p.xp).i(xpStart(p.level)).i(xpNext(p.level))
                    .s(maxHp(effective(p))).b(p.free));
            s.send(new Pk(72).i(p.bal1).i(p.bal2));
        }
        System.out.println("battle " + b.id + " over, side " + win + " wins: " + winners);
    }

    /** 51: a line of the battle log. */
    static Pk log(Battle b, String text) { return new Pk(51).i(b.id).w(text); }

    static String names(List<Fighter> fs) {
        List<String> n = new ArrayList<>();
        for (Fighter f : fs) n.add(f.p.name + "(side " + f.side + ", hp " + f.hp + ")");
        return n.toString();
    }

    // ---------------------------------------------------------------- helpers

    static String key(String name) { return name.trim().toLowerCase(); }

    static String q(String s) { return "\"" + s + "\""; }

    static int[] parseVersion(String v) {
        int[] r = new int[3];
        String[] parts = v.split("\\.");
        for (int k = 0; k < 3 && k < parts.length; k++) r[k] = Integer.parseInt(parts[k].trim());
        return r;
    }

    /** The address that 20 and 21 give the client to open: this server's own, where the real one names its site. */
    String site() { return "http://127.0.0.1:" + getPort() + "/"; }

    boolean tooOld(int[] v) {
        if (version == null) return false;
        for (int k = 0; k < 3; k++) if (v[k] != version[k]) return v[k] < version[k];
        return false;
    }

    /** A blank one-colour PNG, 24x20, for items whose art the client lacks. */
    synchronized byte[] png() {
        if (png == null) {
            try {
                BufferedImage img = new BufferedImage(24, 20, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(new Color(0x808080));
                g.fillRect(0, 0, 24, 20);
                g.dispose();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                ImageIO.write(img, "png", bo);
                png = bo.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return png;
    }

    /** Builds one server packet; the payload must not be empty (the client's reader desyncs). */
    static final class Pk {
        final int type;
        final ByteArrayOutputStream bo = new ByteArrayOutputStream();
        Pk(int type) { this.type = type; }
        Pk b(int v) { bo.write(v); return this; }
        Pk s(int v) { bo.write(v >> 8); bo.write(v); return this; }
        Pk i(int v) { s(v >> 16); return s(v); }
        Pk l(long v) { i((int) (v >> 32)); return i((int) v); }
        Pk raw(byte[] d) { bo.write(d, 0, d.length); return this; }
        Pk w(String str) {
            byte[] u = utf(str);
            s(u.length);
            return raw(u);
        }
        byte[] frame() {
            byte[] body = bo.toByteArray();
            if (body.length == 0 || body.length > 65535) throw new IllegalStateException("payload size " + body.length);
            byte[] f = new byte[body.length + 3];
            f[0] = (byte) type;
            f[1] = (byte) (body.length >> 8);
            f[2] = (byte) body.length;
            System.arraycopy(body, 0, f, 3, body.length);
            return f;
        }
        static byte[] utf(String str) {
            try {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                new DataOutputStream(o).writeUTF(str);
                return o.toByteArray();
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** Reads a client packet body (big-endian; strings as the client's writeUtf writes them). */
    static final class Rd {
        final byte[] b;
        int p;
        Rd(byte[] b) { this.b = b; }
        private void need(int n) {
            if (p + n > b.length) throw new IndexOutOfBoundsException("body ends at " + b.length);
        }
        int u8() { need(1); return b[p++] & 255; }
        int i8() { need(1); return b[p++]; }
        int i16() { need(2); int v = (short) ((b[p] & 255) << 8 | b[p + 1] & 255); p += 2; return v; }
        int i32() { need(4); int v = 0; for (int k = 0; k < 4; k++) v = v << 8 | b[p++] & 255; return v; }
        /** n bytes that hold one writeUTF record (its own 2-byte length included). */
        String utfIn(int n) {
            need(n);
            String s;
            try {
                s = n < 2 ? "" : new DataInputStream(new ByteArrayInputStream(b, p, n)).readUTF();
            } catch (IOException e) {
                throw new IllegalArgumentException("bad string", e);
            }
            p += n;
            return s;
        }
        /** i16 n, then n bytes holding a writeUTF record. */
        String wstr() { return utfIn(i16()); }
    }
}
