import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;

public class TimeoutTest {
    @Test
    public void playerWaitingAMinuteWithoutAnAnswerIsBackAtLoginWithTheMessage() throws Exception {
        int port = Integer.parseInt(new String(Files.readAllBytes(
            Paths.get("src/main/resources/text/server.txt")), "US-ASCII").split("\r\n")[1]);
        // a server that takes the connection and never answers
        try (ServerSocket silent = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            GameDriver game = GameDriver.start();
            assertTrue(game.pressUntil(48, 5, 60000));
            game.register("patient", "pw", 0);
            Thread.sleep(55000);
            assertEquals(6, game.state());
            assertTrue(GameDriver.waitFor(() -> game.state() == 4, 10000));
            assertEquals(1, game.field("transition"));
        }
    }
}
