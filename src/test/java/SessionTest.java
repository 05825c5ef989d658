/*
 * Drives the game client and a raw socket client against one local server: the raw client
 * registers, logs in as the game's account so the server kicks the game with packet 12, and buys a
 * scroll; the game then logs in again and gets the scroll, and its zeroed hit points are watched
 * regenerating.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.CRC32;
import org.junit.BeforeClass;
import org.junit.Test;

public class SessionTest {
    private static int port;

    @BeforeClass
    public static void server() throws Exception {
        port = GameDriver.startServer().getPort();
    }

    /** Sends one packet from another client: the body, a 0 byte, and their CRC-32 little-endian. */
    static void send(Socket socket, int type, byte[] body) throws IOException {
        byte[] payload = Arrays.copyOf(body, body.length + 5);
        CRC32 crc = new CRC32();
        // The CRC runs over body and terminator, the len - 4 bytes GameServer.packet checks; a
        // 10-byte body makes a 15-byte payload with the CRC taken over 11.
        crc.update(payload, 0, body.length + 1);
        for (int k = 0; k < 4; k++) {
            payload[body.length + 1 + k] = (byte) (crc.getValue() >> 8 * k);
        }
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeByte(type);
        out.writeShort(payload.length);
        out.write(payload);
        out.flush();
    }

    /** The body of a registration (1) or a login (2) of version 1.0.0, for Latin names. */
    static byte[] account(int type, String name, String password) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each length byte counts writeUTF's own 2-byte prefix, as Rd.utfIn expects, and matches
        // the encoded size only for one-byte chars, hence Latin names; the third byte is the
        // avatar.
        out.write(new byte[] {(byte) (name.length() + 2), (byte) (password.length() + 2), 0});
        out.writeUTF(name);
        out.writeUTF(password);
        for (String property : type == 1 ? new String[] {"raw", "CLDC-1.1", "MIDP-2.0"} : new String[0]) {
            out.writeByte(property.length() + 2);
            out.writeUTF(property);
        }
        // Registration ends with memory 0, screen 176x220 and version 1, 0, 0, the order register
        // reads them in; login sends just the version.
        for (int value : type == 1 ? new int[] {0, 176, 220, 1, 0, 0} : new int[] {1, 0, 0}) {
            out.writeInt(value);
        }
        return bytes.toByteArray();
    }

    private static void set(GameDriver game, String name, int value) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(game.canvas, value);
    }

    @Test
    public void kickedPlayerLogsInAgainToWhatTheServerPushesAndHealsEachSecond() throws Exception {
        GameDriver game = GameDriver.registered("keeper", "pw", 0);
        Socket other = new Socket("127.0.0.1", port);
        other.setSoTimeout(10000);
        send(other, 1, account(1, "other", "pw"));
        assertTrue(GameDriver.waitFor(() -> game.field("onlineCount").equals(2), 5000));

        // the same account logs in from the other client, which buys a scroll with it
        send(other, 2, account(2, "keeper", "pw"));
        assertTrue(GameDriver.waitFor(() -> game.state() == 4, 5000));
        assertEquals(1, game.field("transition"));
        // Type 41 is the cheapest scroll in the server's catalogue, healing 20 for a price of 20.
        send(other, 141, new byte[] {0, 0, 0, 41});
        DataInputStream in = new DataInputStream(other.getInputStream());
        int type;
        // Reads whole frames until 148, the buy answer, so the scroll exists before the game logs
        // in again.
        do {
            type = in.read();
            in.readFully(new byte[in.readUnsignedShort()]);
        } while (type != 148);

        // OK takes the message away; the cursor stands on connect
        game.press(GameDriver.OK);
        game.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(() -> game.state() == 7 && ((Vector) game.field("items")).size() == 1, 10000));
        // The raw socket is kicked in turn by the game's new login, and its first account was
        // dropped when it logged in as keeper, leaving one player online.
        assertTrue(GameDriver.waitFor(() -> game.field("onlineCount").equals(1), 5000));

        // hurt to 0, the character heals a 120th of its health a second, once a second
        int step = (Integer) game.field("maxHitPoints") * 1000 / 120;
        set(game, "hpThousandths", 0);
        set(game, "currentHp", 0);
        Thread.sleep(3000);
        // With the new character's 70 hit points (40 + 10 x stamina 3) a step is 583 thousandths,
        // so three seconds should give about three steps.
        int ticks = (Integer) game.field("hpThousandths") / step;
        assertTrue("ticks in 3 s: " + ticks, ticks >= 2 && ticks <= 4);
    }
}
