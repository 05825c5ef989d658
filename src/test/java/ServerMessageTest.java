/*
 * Runs two local servers in turn on the port from server.txt: one sends each login a notice
 * (packet 20), the other demands version 1.0.1 and answers with packet 21 instead of an account.
 * Back from the notice returns to state 7; on the update screen Back ends the client, and OK ends
 * it after one message naming the .jad address.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.microemu.app.ui.Message;
import server.GameServer;

public class ServerMessageTest {
    /** Registers on a fresh start and waits for the screen the server's packet 20 or 21 opens. */
    private static GameDriver serverScreen(String name) throws Exception {
        GameDriver game = GameDriver.start();
        assertTrue(game.pressUntil(48, 5, 60000));
        game.register(name, "pw", 0);
        assertTrue(GameDriver.waitFor(() -> game.state() == 35, 10000));
        return game;
    }

    @Test
    public void noticeReturnsToTheGameAndRequiredUpdateQuitsOrOpensItsAddress() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, cause) -> messages.add(text));
        // The second CRLF-separated line of server.txt, the same port GameServer.defaultPort reads
        // from that file.
        int port = Integer.parseInt(new String(Files.readAllBytes(
            Paths.get("src/main/resources/text/server.txt")), "US-ASCII").split("\r\n")[1]);

        GameServer server = new GameServer(port, null, "Ночью сервер закрыт");
        server.start();
        GameDriver noticed = serverScreen("reader");
        assertEquals("Ночью сервер закрыт", noticed.field("statusText"));
        noticed.press(GameDriver.BACK);
        assertEquals(7, noticed.state());
        // stop joins the accept thread, so the same port can be bound again below.
        server.stop();

        new GameServer(port, "1.0.1", null).start();
        GameDriver declined = serverScreen("late");
        declined.press(GameDriver.BACK);
        assertTrue(GameDriver.waitFor(() -> !declined.canvas.running, 5000));
        GameDriver updating = serverScreen("later");
        updating.press(GameDriver.OK);
        assertTrue(GameDriver.waitFor(() -> !updating.canvas.running, 5000));
        // Only OK produced a message, so exactly one is expected, ending with site() plus
        // I_Fighters.jad.
        assertTrue(GameDriver.waitFor(() -> messages.size() == 1
            && messages.get(0).endsWith(" http://127.0.0.1:" + port + "/I_Fighters.jad"), 5000));
    }
}
