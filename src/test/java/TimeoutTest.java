/*
 * Puts a bare ServerSocket on GameDriver.port() in place of the game server. It checks the
 * client's reaction to a closed connection, to an empty packet followed by packet 12, and to no
 * answer at all; each case must end at state 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class TimeoutTest {
    /** Registers against the socket server; returns the connection once the registration is read. */
    private static Socket registered(GameDriver game, ServerSocket server, String name) throws Exception {
        assertTrue(game.pressUntil(48, 5, 60000));
        game.register(name, "pw", 0);
        Socket client = server.accept();
        DataInputStream in = new DataInputStream(client.getInputStream());
        // Consumes the registration frame: a type byte, a two-byte length and that many bytes, the
        // framing GameServer reads too.
        in.readByte();
        in.readFully(new byte[in.readUnsignedShort()]);
        return client;
    }

    @Test
    public void playerWhoseServerClosesTheConnectionIsBackAtLoginAtOnce() throws Exception {
        try (ServerSocket server = new ServerSocket(GameDriver.port(), 50, InetAddress.getByName("127.0.0.1"))) {
            GameDriver game = GameDriver.start();
            // Closed without any answer, right after the registration is read.
            registered(game, server, "dropped").close();
            assertTrue(GameDriver.waitFor(() -> game.state() == 4, 10000));
            assertEquals(1, game.field("transition"));
        }
    }

    @Test
    public void anEmptyPacketIsHandedOverWithoutTakingTheNextOnesType() throws Exception {
        GameDriver game = GameDriver.start();
        try (ServerSocket server = new ServerSocket(GameDriver.port(), 50, InetAddress.getByName("127.0.0.1"));
             Socket client = registered(game, server, "kicked")) {
            OutputStream out = client.getOutputStream();
            // Type 107 with length 0: no payload byte may be read, or the 12 that follows would be
            // taken as payload and its frame lost.
            out.write(new byte[] {107, 0, 0}); // an empty packet, then 12: logged in elsewhere
            // Packet 12 with four zero bytes, the body login sends to a session it kicks.
            out.write(new byte[] {12, 0, 4, 0, 0, 0, 0});
            out.flush();
            assertTrue(GameDriver.waitFor(() -> game.state() == 4, 10000));
        }
    }

    @Test
    public void playerWaitingAMinuteWithoutAnAnswerIsBackAtLoginWithTheMessage() throws Exception {
        int port = GameDriver.port();
        // a server that takes the connection and never answers
        try (ServerSocket silent = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            GameDriver game = GameDriver.start();
            assertTrue(game.pressUntil(48, 5, 60000));
            game.register("patient", "pw", 0);
            // At 55 s the client must still be waiting in state 6; within the next 10 s it gives
            // up.
            Thread.sleep(55000);
            assertEquals(6, game.state());
            assertTrue(GameDriver.waitFor(() -> game.state() == 4, 10000));
            assertEquals(1, game.field("transition"));
        }
    }
}
