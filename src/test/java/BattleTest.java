/*
 * One MIDlet session, logged in once as alice, is shared by every test. The other fighters are
 * Peer socket clients of a local server.GameServer; they register on connect and speak the binary
 * packets built by Body. Tests drive the canvas with keypad presses and read GameCanvas fields by
 * reflection, while peers send packets and wait for typed replies with expect. The After hook
 * presses Back until the main menu, state 7, so each test starts there whatever screen it ended
 * on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Vector;
import java.util.zip.CRC32;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The battle jobs: the MIDlet plays "alice" (level 3, with a healing scroll); the other fighters are
 * plain socket clients (Peer) of the stand-in server.
 */
public class BattleTest {
    /**
     * Never restarted between tests, so each test must leave the canvas where repeated Back
     * reaches state 7.
     */
    static GameDriver game;
    /**
     * Alice's player id, read from connectResult after login and compared with the ids that peers
     * receive.
     */
    static int alice;

    @BeforeClass
    public static void start() throws Exception {
        server.GameServer server = GameDriver.startServer();
        Peer p = new Peer("alice");
        p.send(141, new Body().i(41)); // the first scroll on sale, usable from level 3
        // Waits for reply 148 before closing, so the purchase is on the server before alice logs
        // in.
        p.expect(148);
        p.sock.close();
        // raise the account to level 3 through the server's own state; no request of the game does
        Object player = ((Map<?, ?>) get(server, "byName")).get("alice");
        set(player, "level", 3);
        set(player, "xp", 300);
        game = GameDriver.start();
        assertTrue(game.pressUntil(48, 5, 60000));
        // Back, three Ups and Fire open the name field; then Down and Fire open the password
        // field, and Down and Fire connect with the account made above.
        game.press(GameDriver.BACK);
        game.press(GameDriver.UP);
        game.press(GameDriver.UP);
        game.press(GameDriver.UP);
        game.press(GameDriver.FIRE);
        game.answer("alice");
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        game.answer("pw");
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(() -> game.state() == 7, 10000));
        alice = (Integer) game.field("connectResult");
    }

    @After
    public void mainMenu() throws Exception {
        assertTrue(game.pressUntil(GameDriver.BACK, 7, 10000));
    }

    @Test
    public void hallLeadsToCreateAndFindAndBack() throws Exception {
        hall();
        // The hall opens on menuIndex 32, whose Fire leads to the create form, state 28, preset to
        // one fighter per side and alice's level 3 as the lowest level.
        assertEquals(32, game.field("menuIndex"));
        game.press(GameDriver.FIRE);
        assertEquals(28, game.state());
        assertEquals(1, game.field("fightersPerSide"));
        assertEquals(3, game.field("levelFrom"));
        game.press(GameDriver.BACK);
        assertEquals(22, game.state());
        // Up reaches the search entry; the search form, state 29, opens with size 0 and map -1 as
        // its filters.
        game.press(GameDriver.UP);
        game.press(GameDriver.FIRE);
        assertEquals(29, game.state());
        assertEquals(0, game.field("fightersPerSide"));
        assertEquals(-1, game.field("battleMap"));
        game.press(GameDriver.BACK);
        assertEquals(22, game.state());
        game.press(GameDriver.BACK);
        assertEquals(7, game.state());
    }

    @Test
    public void createdBattleShowsWhoJoinsAndLeavesUntilCancelled() throws Exception {
        create(2, "hall", "key");
        Peer bob = new Peer("bob18");
        // Packet 33 with the text "hal" brings reply 42, the row of the battle titled "hall", so
        // the shorter text still finds it.
        bob.send(33, new Body().s(10).b(0).b(-1).b(0).b(0).utf("hal"));
        byte[] row = bob.expect(42);
        int id = Peer.i32(row, 0);
        assertEquals(id, game.field("currentBattleId"));
        // Row byte 4 is the size, printed on both sides of the colon; byte 5 is the arena counted
        // from 0, so 1 reads as arena 2; bytes 6 and 7 are the level bounds and byte 8 the lock
        // flag.
        assertEquals("2:2, arena 2, levels 1-3, locked", row[4] + ":" + row[4] + ", arena " + (row[5] + 1)
            + ", levels " + row[6] + "-" + row[7] + (row[8] != 0 ? ", locked" : ""));
        // Packet 35 joins side 1 of the battle with a password; reply 45 gives 2 for the wrong
        // one, and for the right one it gives 1, the side joined.
        bob.send(35, new Body().i(id).b(1).utf("kye"));
        assertEquals(2, Peer.i32(bob.expect(45), 0));
        bob.send(35, new Body().i(id).b(1).utf("key"));
        assertEquals(1, Peer.i32(bob.expect(45), 0));
        assertTrue(GameDriver.waitFor(() -> choices().size() == 2, 5000));
        // Packet 32 with side 1 takes bob out again, so the room's list drops back to alice alone.
        bob.send(32, new Body().i(id).b(1));
        assertTrue(GameDriver.waitFor(() -> choices().size() == 1, 5000));
        bob.send(35, new Body().i(id).b(1).utf("key"));
        assertTrue(GameDriver.waitFor(() -> choices().size() == 2, 5000));
        // Back leaves the room, state 30, for the hall; bob is told with a 46 packet carrying
        // alice's id.
        game.press(GameDriver.BACK);
        assertEquals(22, game.state());
        assertEquals(alice, Peer.i32(bob.expect(46), 0));
        assertEquals(3, Peer.i32(bob.expect(45), 0)); // the battle is gone
        bob.sock.close();
    }

    @Test
    public void foundBattleShowsItsSidesAndTakesThePlayerOnlyWithItsPassword() throws Exception {
        Peer bob = new Peer("bob19");
        // Bob creates the battle himself with packet 31, size 2 in arena 0, and reply 41 carries
        // its id.
        bob.send(31, create(2, 0, "duel19", "key"));
        int id = Peer.i32(bob.expect(41), 0);
        bob.expect(44); // its own place
        find("duel19");
        Vector<?> battles = (Vector<?>) game.field("battles");
        assertEquals(1, battles.size());
        TileRecord b = (TileRecord) battles.elementAt(0);
        assertEquals(id, b.battleId);
        // The list record counts size and arena from 0: battleType 1 reads as 2:2 and arena 0 as
        // arena 1.
        assertEquals("2:2, arena 1, levels 1-3, locked, duel19", (b.battleType + 1) + ":" + (b.battleType + 1) + ", arena "
            + (b.arena + 1) + ", levels " + b.minLevel + "-" + b.maxLevel + (b.locked ? ", locked, " : ", ") + b.title);
        game.press(GameDriver.RIGHT);
        assertTrue(GameDriver.waitFor(() -> game.state() == 32 && choices().size() == 1, 5000));
        // The wrong password is refused with transition 5; OK dismisses that message before the
        // second try.
        chooseSide(1, "kye");
        assertTrue(GameDriver.waitFor(() -> ((Integer) game.field("transition")) == 5, 5000));
        game.press(GameDriver.OK);
        chooseSide(1, "key");
        assertTrue(GameDriver.waitFor(() -> Boolean.TRUE.equals(game.field("ready")) && choices().size() == 2, 5000));
        // battleState is 1 here, the side she picked; in the half-full test she picks side 0 and
        // it is 0.
        assertEquals(1, game.field("battleState"));
        assertEquals(alice, Peer.i32(bob.expect(44), 0));
        // Back from the sides view returns to the battle list, state 31, and bob receives 46 with
        // alice's id.
        game.press(GameDriver.BACK);
        assertEquals(31, game.state());
        assertEquals(alice, Peer.i32(bob.expect(46), 0));
        bob.sock.close();
    }

    @Test
    public void fullSideRefusesTheJoin() throws Exception {
        Peer bob = new Peer("bob20"), dan = new Peer("dan20"), eve = new Peer("eve20");
        // An empty password makes an open battle, so chooseSide gets null and answers no form.
        bob.send(31, create(2, 0, "full20", ""));
        int id = Peer.i32(bob.expect(41), 0);
        find("full20");
        // The sides view is loaded before dan and eve fill side 1, so it still shows a free place
        // there; transition 8 below is the refusal.
        game.press(GameDriver.RIGHT);
        assertTrue(GameDriver.waitFor(() -> game.state() == 32 && choices().size() == 1, 5000));
        for (Peer p : new Peer[] {dan, eve}) {
            p.send(35, new Body().i(id).b(1).utf(""));
            assertEquals(1, Peer.i32(p.expect(45), 0));
        }
        chooseSide(1, null); // the view still shows the side free
        assertTrue(GameDriver.waitFor(() -> ((Integer) game.field("transition")) == 8, 5000));
        assertFalse((Boolean) game.field("ready"));
        game.press(GameDriver.OK);
        for (Peer p : new Peer[] {bob, dan, eve}) p.sock.close();
    }

    @Test
    public void aFullSecondSideLeavesTheFirstOneToJoin() throws Exception {
        Peer bob = new Peer("bob30"), dan = new Peer("dan30"), eve = new Peer("eve30"), fay = new Peer("fay30");
        bob.send(31, create(3, 0, "half30", ""));
        int id = Peer.i32(bob.expect(41), 0);
        // Dan, eve and fay fill all three places of side 1, leaving only side 0 for alice.
        for (Peer p : new Peer[] {dan, eve, fay}) join(p, id, 1);
        find("half30");
        game.press(GameDriver.RIGHT);
        assertTrue(GameDriver.waitFor(() -> game.state() == 32 && choices().size() == 4, 5000));
        chooseSide(0, null);
        assertTrue(GameDriver.waitFor(() -> Boolean.TRUE.equals(game.field("ready")) && choices().size() == 5, 5000));
        assertEquals(0, game.field("battleState"));
        game.press(GameDriver.BACK);
        assertEquals(31, game.state());
        for (Peer p : new Peer[] {bob, dan, eve, fay}) p.sock.close();
    }

    @Test
    public void fightWithZonesTargetScrollAndTimeoutEndsWithTheRewardOnTheCharacterScreen() throws Exception {
        create(2, "", "");
        int id = (Integer) game.field("currentBattleId");
        Peer bob = new Peer("bob21"), dan = new Peer("dan21"), eve = new Peer("eve21");
        join(bob, id, 1);
        join(dan, id, 0);
        join(eve, id, 1); // full: the turn order is alice, bob, dan, eve
        // Once the fourth fighter joins, the battle starts and the canvas moves to the battle
        // screen, state 25.
        assertTrue(GameDriver.waitFor(() -> game.state() == 25, 10000));
        assertTrue(game.field("bannerImage") != null && game.field("fighterAnimation") != null);
        assertEquals(bob.id, game.field("targetPlayerId")); // the first opponent after alice
        assertEquals("70/70", hp(bob.id));

        // round 1: alice turns to eve and strikes zone 0; eve blocks 1 and 2
        game.press(GameDriver.BACK);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        game.press(GameDriver.DOWN);
        assertEquals(eve.id, game.field("targetPlayerId"));
        game.press(GameDriver.OK);
        game.press(GameDriver.FIRE);
        game.press(GameDriver.OK);
        // The round resolves once the other three have sent their turns; eve blocks only zones 1
        // and 2, so the strike on zone 0 takes 16: 70 - 16 = 54.
        blocks(id, bob, dan, eve);
        assertTrue(GameDriver.waitFor(() -> hp(eve.id).equals("54/70"), 10000));

        // round 2: bob strikes alice, who touches no key; her turn goes by itself after 30 s
        bob.send(36, new Body().i(id).b(1).b(0).b(0).i(0).i(0).b(0).i(alice));
        blocks(id, dan, eve);
        // 45 s leaves room for the 30 s turn timer plus the exchange; alice blocks nothing and
        // loses 16, as eve did.
        assertTrue(GameDriver.waitFor(() -> hp(alice).equals("54/70"), 45000));

        // round 3: dan strikes eve; alice reads her scroll and blocks (one block alone is not a turn)
        assertTrue(GameDriver.waitFor(() -> !(Boolean) game.field("turnSent") && !(Boolean) game.field("exchangePlaying"), 10000));
        // The second battle-menu entry opens the item panel, battlePanel 2; OK there picks the
        // scroll.
        game.press(GameDriver.BACK);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertEquals(2, game.field("battlePanel"));
        game.press(GameDriver.OK);
        assertTrue((Boolean) game.field("itemPicked"));
        // One block followed by OK leaves turnSent false; Down and Fire mark a second block, and
        // OK then sends the turn.
        game.press(GameDriver.FIRE);
        game.press(GameDriver.OK);
        assertFalse((Boolean) game.field("turnSent"));
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        game.press(GameDriver.OK);
        assertTrue((Boolean) game.field("turnSent"));
        dan.send(36, new Body().i(id).b(1).b(0).b(0).i(0).i(0).b(0).i(eve.id));
        blocks(id, bob, eve);
        // The scroll brings alice from 54 back to 70, while dan's strike takes eve from 54 to 38.
        assertTrue(GameDriver.waitFor(() -> hp(alice).equals("70/70") && hp(eve.id).equals("38/70"), 10000));
        assertEquals(0, ((Vector<?>) game.field("items")).size());

        // bob and eve give up: alice's side wins
        bob.send(32, new Body().i(id).b(0));
        eve.send(32, new Body().i(id).b(0));
        assertTrue(GameDriver.waitFor(() -> (Boolean) game.field("battleOver"), 10000));
        assertTrue((Boolean) game.field("battleWon"));
        String[] log = (String[]) game.field("battleLogLines");
        assertTrue(log[(Integer) game.field("battleLogCount") - 1].endsWith("]: Победа: опыт +20, деньги +10"));
        game.press(GameDriver.OK);
        assertTrue(GameDriver.waitFor(() -> game.state() == 8, 5000));
        // 320 is the 300 xp set in start() plus the reward's 20.
        assertEquals(320, game.field("currentXp"));
        assertEquals(1, game.field("coins"));
        assertEquals(90, ((int[]) game.field("accountValues"))[0]);
        for (Peer p : new Peer[] {bob, dan, eve}) p.sock.close();
    }

    @Test
    public void surrenderEndsTheBattleForTheOtherSide() throws Exception {
        Peer bob = new Peer("bob22");
        // Alice gives up the battle; bob's reply 50 then names the battle at offset 0 and the
        // winning side at byte 4.
        int id = surrenderTo(bob);
        byte[] end = bob.expect(50);
        assertEquals(id, Peer.i32(end, 0));
        assertEquals(1, end[4]); // bob's side
        bob.sock.close();
    }

    @Test
    public void battleListDrawsInFullAfterAFight() throws Exception {
        Peer bob = new Peer("bob23");
        surrenderTo(bob);
        bob.send(31, create(1, 1, "list23", ""));
        bob.expect(41);
        assertTrue(game.pressUntil(GameDriver.BACK, 7, 10000));
        find("list23");
        assertEquals(1, ((Vector<?>) game.field("battles")).size());
        Method draw = GameCanvas.class.getDeclaredMethod("drawBattleListScreen", Graphics.class);
        draw.setAccessible(true);
        // Calls the private list painter on a 176 by 220 image, the screen size the peers register
        // with; the test passes if drawing after a fight throws nothing.
        draw.invoke(game.canvas, Image.createImage(176, 220).getGraphics());
        bob.sock.close();
    }

    /** Creates a 1:1 battle, which the peer joins, then gives it up; returns at the character screen. */
    private static int surrenderTo(Peer bob) throws Exception {
        create(1, "", "");
        int id = (Integer) game.field("currentBattleId");
        join(bob, id, 1);
        assertTrue(GameDriver.waitFor(() -> game.state() == 25, 10000));
        game.press(GameDriver.BACK);
        game.press(GameDriver.UP); // 1:1 has no target to change; up from the first item wraps to the last
        game.press(GameDriver.FIRE);
        // Fire on that last entry and OK give up the battle; the canvas then moves to the
        // character screen, state 8.
        game.press(GameDriver.OK);
        assertTrue(GameDriver.waitFor(() -> game.state() == 8, 5000));
        return id;
    }

    /** Main menu -> battle hall. */
    private static void hall() throws Exception {
        // Presses Down at most seven times, until menuIndex is 7, the hall entry; if it is already
        // 7, no key is pressed.
        for (int k = 0; k < 7 && !Integer.valueOf(7).equals(game.field("menuIndex")); k++) game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertEquals(22, game.state());
    }

    /** Creates a battle of the size in arena 2 for levels 1 to 3 and waits in its room. */
    private static void create(int size, String title, String password) throws Exception {
        hall();
        game.press(GameDriver.FIRE);
        // Each Right raises the size by one from the preset 1, so size 2 takes one press.
        for (int k = 1; k < size; k++) game.press(GameDriver.RIGHT);
        // Down and Right move the arena to 2; Down and two Lefts lower the lowest level from 3 to
        // 1, while the highest stays 3.
        game.press(GameDriver.DOWN);
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.LEFT);
        game.press(GameDriver.LEFT);
        // Two Downs reach the title field, and one more Down reaches the password field; the final
        // OK sends the form and opens the room, state 30.
        game.press(GameDriver.DOWN);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        game.answer(title);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        game.answer(password);
        game.press(GameDriver.OK);
        assertTrue(GameDriver.waitFor(() -> game.state() == 30, 5000));
    }

    /** Searches battles by title, with no other filter, and waits for the list. */
    private static void find(String title) throws Exception {
        hall();
        // Down and Fire open the search form; Up reaches its title field, and the other filters
        // keep their presets.
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        game.press(GameDriver.UP);
        game.press(GameDriver.FIRE);
        game.answer(title);
        game.press(GameDriver.OK);
        assertTrue(GameDriver.waitFor(() -> game.state() == 31, 5000));
    }

    /** In the sides view: opens the choice, picks the side, answers the password form if given. */
    private static void chooseSide(int side, String password) throws Exception {
        // OK opens the choice of side; side 0 is its first entry, and Down reaches side 1.
        game.press(GameDriver.OK);
        if (side == 1) game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        if (password != null) game.answer(password);
    }

    /** A peer's packet 31: battle of the size in the arena for levels 1 to 3. */
    private static Body create(int size, int arena, String title, String password) throws IOException {
        // Each record starts with writeUTF's two-byte length, which the length bytes count: "key"
        // is 5 bytes, so the body holds size, arena, levels 1 and 3, the lengths 5 and 5, then
        // both records.
        byte[] t = Body.rec(title), p = Body.rec(password);
        return new Body().b(size).b(arena).b(1).b(3).b(t.length).b(p.length).raw(t).raw(p);
    }

    private static void join(Peer p, int id, int side) throws Exception {
        p.send(35, new Body().i(id).b(side).utf(""));
        // Reply 45 carries the side joined, as a big-endian int at offset 0.
        assertEquals(side, Peer.i32(p.expect(45), 0));
    }

    /** Each peer's turn: no strike, blocks on zones 1 and 2. */
    private static void blocks(int id, Peer... peers) throws Exception {
        // Same layout as the strike in the fight test: strike count 0, block count 2, zones 1 and
        // 2, target alice.
        for (Peer p : peers) p.send(36, new Body().i(id).b(0).b(2).b(1).b(2).i(0).i(0).b(0).i(alice));
    }

    private static Vector<?> choices() throws Exception {
        return (Vector<?>) game.field("battleFighters");
    }

    /** A fighter's health as the MIDlet shows it. */
    private static String hp(int id) throws Exception {
        for (Object o : choices()) {
            Unit u = (Unit) o;
            if (u.id == id) return u.hp + "/" + u.maxHp;
        }
        // "none" matches no health string, so waitFor conditions that compare it simply stay
        // false.
        return "none";
    }

    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Object o, String name, int v) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, v);
    }

    /** A client packet body. */
    static final class Body {
        final ByteArrayOutputStream bo = new ByteArrayOutputStream();

        /**
         * b keeps only the low 8 bits; s and i write big-endian, so i(0x01020304) writes 01 02 03
         * 04 through s(0x0102) and then s(0x0304).
         */
        Body b(int v) { bo.write(v); return this; }
        Body s(int v) { b(v >> 8); return b(v); }
        Body i(int v) { s(v >> 16); return s(v); }
        Body raw(byte[] d) { bo.write(d, 0, d.length); return this; }
        /** A length byte, then the writeUTF record. */
        Body utf(String str) throws IOException { return b(rec(str).length).raw(rec(str)); }

        static byte[] rec(String str) throws IOException {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            new DataOutputStream(o).writeUTF(str);
            return o.toByteArray();
        }
    }

    /** Another player: a plain socket client of the stand-in server, registered on creation. */
    static final class Peer {
        final Socket sock;
        final DataInputStream in;
        final int id;

        Peer(String name) throws Exception {
            String[] lines = new String(Files.readAllBytes(Paths.get("src/main/resources/text/server.txt")),
                "US-ASCII").split("\r\n");
            sock = new Socket("127.0.0.1", Integer.parseInt(lines[1]));
            // A 20 s read timeout makes expect throw, rather than block forever, when a packet
            // never comes.
            sock.setSoTimeout(20000);
            in = new DataInputStream(sock.getInputStream());
            byte[] n = Body.rec(name), p = Body.rec("pw");
            // Registration body: the two record lengths, a zero byte, the name and password
            // records, three short strings, then six ints including 176 and 220; reply 3 carries
            // the new id.
            send(1, new Body().b(n.length).b(p.length).b(0).raw(n).raw(p).utf("x").utf("y").utf("z").i(0).i(176).i(220)
                .i(1).i(0).i(0));
            id = i32(expect(3), 0);
        }

        /** Sends body + 0 + CRC-32, as the game does. */
        void send(int type, Body body) throws IOException {
            // The CRC covers the body plus this zero byte, and the length field counts both plus
            // the 4 CRC bytes.
            body.b(0);
            byte[] b = body.bo.toByteArray();
            CRC32 crc = new CRC32();
            crc.update(b);
            DataOutputStream out = new DataOutputStream(sock.getOutputStream());
            out.write(type);
            out.writeShort(b.length + 4);
            out.write(b);
            // reverseBytes turns writeInt's big-endian order around, so the CRC-32 goes out
            // little-endian.
            out.writeInt(Integer.reverseBytes((int) crc.getValue()));
            out.flush();
        }

        /** Reads packets until one of the type comes; returns its payload. */
        byte[] expect(int type) throws IOException {
            while (true) {
                // Each packet is a type byte, an unsigned 16-bit length and that many payload
                // bytes; packets of other types are read and dropped.
                int t = in.read();
                byte[] p = new byte[in.readUnsignedShort()];
                in.readFully(p);
                if (t == type) return p;
            }
        }

        static int i32(byte[] b, int o) {
            // Big-endian signed int: the first byte is left unmasked so its sign carries through,
            // e.g. FF FF FF FE gives -2.
            return b[o] << 24 | (b[o + 1] & 255) << 16 | (b[o + 2] & 255) << 8 | b[o + 3] & 255;
        }
    }
}
