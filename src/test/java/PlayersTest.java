/*
 * Drives one MIDlet client through GameDriver while Peer objects log in as other players over bare
 * sockets and speak the client's protocol directly. Each test makes the peers act first, or react,
 * and then checks both the client's fields and the packets the peers receive. A peer frames every
 * packet as a type byte, a 16-bit length and a body followed by a zero byte and a little-endian
 * CRC32. Its daemon thread queues each incoming packet, and take() picks packets out of that queue
 * by type and by a text they contain, leaving the rest for later calls.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.zip.CRC32;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs between players: find and profile, friends and enemies, mail, chat, hall of fame. */
public class PlayersTest {
    /**
     * Kept so each Peer can connect to the server's port.
     */
    private static server.GameServer server;

    @BeforeClass
    public static void server() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        server = GameDriver.startServer();
    }

    @Test
    public void findsAPlayerByNameSeesHisGearFilesHimAndWritesToHim() throws Exception {
        // Each buy returns the id of the new item from reply 148; packet 142 then puts it on with
        // the byte 1 or 2, and the client later shows these items in slots 0 and 1.
        Peer bob = new Peer("bob");
        int sword = bob.buy(1), helmet = bob.buy(11);
        bob.send(142, out -> { out.writeInt(sword); out.write(1); });
        bob.send(142, out -> { out.writeInt(helmet); out.write(2); });
        GameDriver game = player("finder", "memory");
        characterMenu(game, 2);
        // The search for an unknown name ends back on the character screen with no profile card.
        answerAfterEmpty(game, "nobody");
        assertTrue(GameDriver.waitFor(() -> !busy(game), 10000));
        assertEquals(8, game.state());
        assertNull(game.field("currentCard"));

        characterMenu(game, 2);
        game.answer("bob");
        assertTrue(GameDriver.waitFor(() -> game.state() == 34, 10000));
        assertEquals("bob", ((Unit) game.field("currentCard")).name);
        GameItem[] slots = (GameItem[]) game.field("slots");
        assertEquals("Меч ур.1", slots[0].name);
        assertEquals("Шлем ур.1", slots[1].name);
        int[] bobs = {1, 0, 1, 0, 0}; // the sword's strength and the helmet's stamina
        assertArrayEquals(bobs, (int[]) game.field("stats"));
        submenu(game, 0);
        assertEquals(bob.id, entry(game, "friendList", 0).id);
        submenu(game, 1);
        assertEquals(0, list(game, "friendList").size());
        assertEquals(bob.id, entry(game, "enemyList", 0).id);
        submenu(game, 2);
        game.answer("hello bob");
        assertTrue(bob.hasLetter("hello bob"));
        game.press(GameDriver.BACK);
        assertEquals(8, game.state());
        assertArrayEquals(new int[5], (int[]) game.field("stats")); // the finder wears nothing

        // found again, his items count once
        characterMenu(game, 2);
        game.answer("bob");
        // Waiting for the client to go idle as well as for state 34 lets the whole profile arrive
        // before the stats are compared, so a second count of the items would show as doubled
        // values.
        assertTrue(GameDriver.waitFor(() -> game.state() == 34 && !busy(game), 10000));
        assertArrayEquals(bobs, (int[]) game.field("stats"));
        game.midlet.quit();
    }

    @Test
    public void friendsAndEnemiesComeBackFromTheRecordStoreAndMoveDeleteAndWrite() throws Exception {
        Peer ann = new Peer("ann"), ben = new Peer("ben");
        // The file-based store lets the second login below find the friend and enemy saved here.
        GameDriver first = player("keeper", "file");
        file(first, "ann", 0);
        file(first, "ben", 1);
        first.midlet.quit();

        GameDriver game = GameDriver.loggedInAgain("pw");
        assertTrue(GameDriver.waitFor(() -> game.state() == 7 && !busy(game), 10000));
        characterMenu(game, 3);
        assertEquals(36, game.state());
        assertEquals(ann.id, entry(game, "friendList", 0).id);
        assertEquals(ben.id, entry(game, "enemyList", 0).id);
        submenu(game, 1); // ann to the enemies
        assertEquals(0, list(game, "friendList").size());
        // The moved friend is appended after ben, so it is the second enemy.
        assertEquals(ann.id, entry(game, "enemyList", 1).id);
        game.press(GameDriver.RIGHT);
        // After RIGHT the submenu acts on the enemy list, whose first entry is ben.
        submenu(game, 2); // delete ben, the first enemy
        assertEquals(1, list(game, "enemyList").size());
        submenu(game, 3);
        answerAfterEmpty(game, "from my list");
        assertTrue(ann.hasLetter("from my list"));
        RecordStore store = (RecordStore) game.field("clubStore");
        assertEquals(1, store.getNumRecords());
        byte[] record = store.enumerateRecords(null, null, false).nextRecord();
        // The record starts with the player's id as a big-endian int, and after the move to the
        // enemies byte 8 holds 2.
        assertEquals(ann.id, i32(record));
        assertEquals(2, record[8]);
        game.midlet.quit();
    }

    @Test
    public void lettersArriveNewestFirstAndAreReadAnsweredAndDeleted() throws Exception {
        Peer mia = new Peer("mia");
        GameDriver game = player("reader", "memory");
        // connectResult is used here as this player's own id, the recipient of the letters.
        int me = game.intField("connectResult");
        mia.send(14, out -> { out.writeInt(me); wstr(out, "first"); });
        // Spacing the two letters lets the second be the newer one, which the newest-first order
        // check below relies on.
        Thread.sleep(20);
        mia.send(14, out -> { out.writeInt(me); wstr(out, "second"); });
        assertTrue(GameDriver.waitFor(() -> game.intField("unreadMailCount") == 2, 5000));
        characterMenu(game, 4);
        Vector mail = (Vector) game.field("mailList");
        assertTrue(GameDriver.waitFor(() -> mail.size() == 2 && !busy(game), 10000));
        assertEquals("second", ((GameCanvas.IncomingMail) mail.elementAt(0)).text);
        assertEquals("first", ((GameCanvas.IncomingMail) mail.elementAt(1)).text);
        game.press(GameDriver.DOWN);
        submenu(game, 2); // delete "first"
        assertEquals(1, mail.size());
        submenu(game, 0); // read "second"
        game.cancel();
        // Reading one letter and closing it lowers the unread count from 2 to 1.
        assertEquals(1, game.intField("unreadMailCount"));
        submenu(game, 1);
        answerAfterEmpty(game, "thanks");
        assertTrue(mia.hasLetter("thanks"));

        game.press(GameDriver.BACK);
        characterMenu(game, 4);
        // Reopening the mailbox loads it again; the kept letter comes back marked read and the
        // unread count is 0.
        assertTrue(GameDriver.waitFor(() -> mail.size() == 1 && !busy(game), 10000));
        GameCanvas.IncomingMail kept = (GameCanvas.IncomingMail) mail.elementAt(0);
        assertEquals("second", kept.text);
        assertTrue(kept.read);
        assertEquals(0, game.intField("unreadMailCount"));
        game.midlet.quit();
    }

    @Test
    public void chatShowsWhoIsInCarriesPublicAndPrivateLinesAndThePlayerList() throws Exception {
        Peer amy = new Peer("amy"), zed = new Peer("zed");
        // Packet 100 with an empty body puts amy and zed in the chat before the client joins, so
        // the list holds three names once it does.
        amy.send(100, out -> { });
        zed.send(100, out -> { });
        GameDriver game = player("talker", "memory");
        int me = game.intField("connectResult");
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        Vector in = (Vector) game.field("entries");
        assertTrue(GameDriver.waitFor(() -> in.size() == 3, 5000));
        assertEquals("amy", ((Unit) in.elementAt(0)).name);
        amy.send(101, out -> wstr(out, "hi"));
        // The newest chat line arrives at index 0 of chatNames.
        assertTrue(GameDriver.waitFor(() -> "hi".equals(((String[]) game.field("chatNames"))[0]), 5000));
        game.press(GameDriver.OK);
        game.press(GameDriver.FIRE);
        answerAfterEmpty(game, "hello all");
        assertTrue(zed.got(109, "hello all"));

        game.press(GameDriver.OK);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertEquals(27, game.state());
        game.press(GameDriver.FIRE); // amy, the first
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(() -> game.state() == 34, 10000));
        assertEquals("amy", ((Unit) game.field("currentCard")).name);
        game.press(GameDriver.BACK);
        assertEquals(27, game.state());
        // Entries 2, 3 and 4 of the player list's submenu file amy as a friend, as an enemy and
        // write her a letter.
        listMenu(game, 2);
        assertEquals(amy.id, entry(game, "friendList", 0).id);
        listMenu(game, 3);
        assertEquals(amy.id, entry(game, "enemyList", 0).id);
        listMenu(game, 4);
        game.answer("a letter");
        assertTrue(amy.hasLetter("a letter"));
        listMenu(game, 0);
        game.answer("psst");
        assertTrue(amy.got(109, "psst"));
        amy.send(101, out -> wstr(out, "after"));
        // Waiting for the later public line first gives any broadcast copy of the private line
        // time to reach zed before its absence is checked.
        assertTrue(zed.got(109, "after"));
        assertFalse(zed.got(109, "psst"));
        // The mailbox total is 1, the letter sent from the list alone.
        assertEquals(1, amy.mailbox()[0]); // the private line sent no letter

        // Packet 120 takes zed out of the chat, and the client's list drops to two names.
        zed.send(120, out -> { });
        assertTrue(GameDriver.waitFor(() -> in.size() == 2, 5000));
        game.press(GameDriver.BACK);
        game.press(GameDriver.BACK);
        assertEquals(7, game.state());
        // amy is told by packet 106 first that zed left and then, after the client's two Backs,
        // that this player left.
        assertEquals(zed.id, i32(amy.await(106)));
        assertEquals(me, i32(amy.await(106)));
        game.midlet.quit();
    }

    @Test
    public void hallOfFameListsTheServersRatingsAndOpensProfiles() throws Exception {
        Peer victor = new Peer("victor"), loser = new Peer("loser");
        // victor opens a battle with packet 31 and reply 41 carries its id; loser joins it with
        // 35, then ends it with 32, after which the server's ratings list victor.
        victor.send(31, out -> { out.write(new byte[] {1, 0, 1, 1, 2, 2}); out.write(utf("")); out.write(utf("")); });
        int battle = i32(victor.await(41));
        loser.send(35, out -> { out.writeInt(battle); out.write(2); out.write(2); out.write(utf("")); });
        loser.await(47);
        loser.send(32, out -> { out.writeInt(battle); out.write(0); });
        victor.await(50);
        GameDriver game = player("fan", "memory");
        // Five DOWNs move the cursor from the first main menu entry to the hall of fame.
        for (int i = 0; i < 5; i++) {
            game.press(GameDriver.DOWN);
        }
        game.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(() -> game.state() == 19 && !busy(game), 10000));
        assertEquals("victor", ((Unit) list(game, "topRatingList").elementAt(0)).name);
        assertEquals(1, list(game, "recentRatingList").size());
        assertEquals("victor", ((Unit) list(game, "recentRatingList").elementAt(0)).name);
        // One pass for each rating list, states 19 and 20; RIGHT moves to the next list after the
        // profile is closed.
        for (int state = 19; state <= 20; state++) {
            game.press(GameDriver.OK);
            assertTrue(GameDriver.waitFor(() -> game.state() == 34, 10000));
            assertEquals("victor", ((Unit) game.field("currentCard")).name);
            game.press(GameDriver.BACK);
            assertEquals(state, game.state());
            game.press(GameDriver.RIGHT);
        }
        game.midlet.quit();
    }

    // ------------------------------------------------------------------ the MIDlet's side

    private static GameDriver player(String name, String rms) throws Exception {
        GameDriver game = GameDriver.start(rms);
        // Key 48 is pressed until the registration screen, state 5, shows, which a store without a
        // saved name reaches.
        assertTrue(game.pressUntil(48, 5, 60000));
        game.register(name, "pw", 0);
        assertTrue(GameDriver.waitFor(() -> game.state() == 7 && !busy(game), 10000));
        return game;
    }

    /** An empty entry keeps the form open (the MIDlet checks for it); then the text goes in. */
    private static void answerAfterEmpty(GameDriver game, String text) throws Exception {
        game.answer("");
        assertTrue(game.current() instanceof Form);
        game.midlet.form = (Form) game.current();
        game.answer(text);
    }

    private static boolean busy(GameDriver game) throws Exception {
        return ((Boolean) game.field("waitingForServer")).booleanValue();
    }

    /** From the main menu or the character screen: runs entry n of the character submenu. */
    private static void characterMenu(GameDriver game, int n) throws Exception {
        // Only the main menu needs FIRE first; on the character screen the submenu opens at once.
        if (game.state() == 7) {
            game.press(GameDriver.FIRE);
            if (((Boolean) game.field("finished")).booleanValue()) {
                game.press(GameDriver.BACK); // leaves the free points for later
            }
        }
        submenu(game, n);
    }

    /** OK opens the screen's submenu at its first entry; DOWN n times, then FIRE runs it. */
    private static void submenu(GameDriver game, int n) throws Exception {
        game.press(GameDriver.OK);
        for (int i = 0; i < n; i++) {
            game.press(GameDriver.DOWN);
        }
        game.press(GameDriver.FIRE);
    }

    /** The chat player list opens its submenu with FIRE as well. */
    private static void listMenu(GameDriver game, int n) throws Exception {
        game.press(GameDriver.FIRE);
        for (int i = 0; i < n; i++) {
            game.press(GameDriver.DOWN);
        }
        game.press(GameDriver.FIRE);
    }

    /** Finds the player by name and files him as a friend (0) or an enemy (1). */
    private static void file(GameDriver game, String name, int kind) throws Exception {
        characterMenu(game, 2);
        game.answer(name);
        assertTrue(GameDriver.waitFor(() -> game.state() == 34, 10000));
        // kind doubles as the profile submenu's entry: 0 files as a friend, 1 as an enemy.
        submenu(game, kind);
        game.press(GameDriver.BACK);
    }

    private static Vector list(GameDriver game, String name) throws Exception {
        return (Vector) game.field(name);
    }

    private static ListEntry entry(GameDriver game, String name, int i) throws Exception {
        return (ListEntry) list(game, name).elementAt(i);
    }

    // ------------------------------------------------------------------ the other players

    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * The writeUTF record is a 2-byte big-endian length followed by the modified UTF-8 bytes, so
     * "hi" becomes 00 02 68 69.
     */
    static byte[] utf(String s) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        new DataOutputStream(bo).writeUTF(s);
        return bo.toByteArray();
    }

    /**
     * Reads the first four bytes as a big-endian int: {0, 0, 1, 2} gives 258.
     */
    static int i32(byte[] p) {
        return (p[0] & 255) << 24 | (p[1] & 255) << 16 | (p[2] & 255) << 8 | p[3] & 255;
    }

    /** A string as the client writes it: its record's length, then the writeUTF record. */
    static void wstr(DataOutputStream out, String s) throws IOException {
        byte[] u = utf(s);
        // The short counts the whole record, length included, so "hi" is written as 00 04 00 02 68
        // 69.
        out.writeShort(u.length);
        out.write(u);
    }

    /** Another player: a bare socket that speaks the client's side of the protocol. */
    private static final class Peer {
        private final Socket socket;
        private final List<byte[]> packets = new ArrayList<>();
        /**
         * The player id taken from the first four bytes of the server's reply 3 to the login.
         */
        final int id;

        Peer(String name) throws Exception {
            socket = new Socket("127.0.0.1", server.getPort());
            // The reader runs before the login is sent, so reply 3 is already being queued when
            // await polls for it.
            Thread reader = new Thread(this::read);
            reader.setDaemon(true);
            reader.start();
            // The login body: the lengths of the name and password records and a zero byte, then
            // those records, three length-prefixed records of x and six ints.
            send(1, out -> {
                byte[] n = utf(name), p = utf("pw"), x = utf("x");
                out.write(n.length);
                out.write(p.length);
                out.write(0);
                out.write(n);
                out.write(p);
                for (int k = 0; k < 3; k++) {
                    out.write(x.length);
                    out.write(x);
                }
                for (int v : new int[] {0, 176, 220, 1, 0, 0}) {
                    out.writeInt(v);
                }
            });
            id = i32(await(3));
        }

        void send(int type, Body body) throws IOException {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            body.write(new DataOutputStream(bo));
            // The zero byte is part of the checksummed body, and the CRC covers everything written
            // before it.
            bo.write(0);
            CRC32 crc = new CRC32();
            crc.update(bo.toByteArray());
            // The CRC goes out low byte first: 0x12345678 is written as 78 56 34 12.
            for (int k = 0; k < 4; k++) {
                bo.write((int) (crc.getValue() >> 8 * k));
            }
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.write(type);
            // The length counts the body, the zero byte and the four CRC bytes, but not the type
            // byte or the length itself.
            out.writeShort(bo.size());
            bo.writeTo(out);
            out.flush();
        }

        private void read() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                for (int type; (type = in.read()) >= 0; ) {
                    // One byte more than the length holds the type at p[0], so take() can match
                    // the type and then strip it off.
                    byte[] p = new byte[in.readUnsignedShort() + 1];
                    p[0] = (byte) type;
                    in.readFully(p, 1, p.length - 1);
                    synchronized (packets) {
                        packets.add(p);
                    }
                }
            } catch (IOException e) {
                // the test is over
            }
        }

        /** Takes the first packet of the type whose payload holds the text; null after the time. */
        byte[] take(int type, String text, long millis) throws Exception {
            byte[] u = utf(text);
            long end = System.currentTimeMillis() + millis;
            do {
                synchronized (packets) {
                    for (byte[] p : packets) {
                        // Packets of other types, or without the text, stay queued for later
                        // calls.
                        if ((p[0] & 255) == type && indexOf(p, u) >= 0) {
                            packets.remove(p);
                            return Arrays.copyOfRange(p, 1, p.length);
                        }
                    }
                }
                // The queue is polled every 50 ms; with a wait of 0 the loop body runs once, so
                // take() becomes a single check.
                Thread.sleep(50);
            } while (System.currentTimeMillis() < end);
            return null;
        }

        byte[] await(int type) throws Exception {
            // The empty text matches any packet, so this takes the oldest packet of the type.
            byte[] p = take(type, "", 5000);
            assertTrue("packet " + type, p != null);
            return p;
        }

        boolean got(int type, String text) throws Exception {
            return take(type, text, 5000) != null;
        }

        int buy(int typeId) throws Exception {
            send(141, out -> out.writeInt(typeId));
            return i32(await(148));
        }

        /** Opens the mailbox as the client does; returns {total, unread}. */
        int[] mailbox() throws Exception {
            // Counts pushed earlier are drained with a zero wait, so the reply read next answers
            // this request.
            while (take(15, "", 0) != null) {
                // counts pushed earlier
            }
            send(16, out -> out.write(0));
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(await(15)));
            int[] count = {in.readInt(), in.readInt()};
            send(16, out -> out.write(2));
            return count;
        }

        /** Asks for the mailbox until the letter is in it (a letter may still be on its way). */
        boolean hasLetter(String text) throws Exception {
            // Up to ten tries, each waiting half a second for a letter packet of type 17 that
            // contains the text.
            for (int i = 0; i < 10; i++) {
                mailbox();
                if (take(17, text, 500) != null) {
                    return true;
                }
            }
            return false;
        }

        private static int indexOf(byte[] p, byte[] u) {
            // the writeUTF record without its length, so "" matches any packet
            outer:
            for (int i = 1; i + u.length - 2 <= p.length; i++) {
                for (int k = 2; k < u.length; k++) {
                    if (p[i + k - 2] != u[k]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
