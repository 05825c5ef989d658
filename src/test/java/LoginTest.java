import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoginTest {
    @BeforeClass
    public static void server() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        GameDriver.startServer();
    }

    private static void connect(GameDriver game) throws Exception {
        game.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(() -> !((Boolean) game.field("waitingForServer")).booleanValue(), 10000));
    }

    @Test
    public void rememberedNameLogsInAfterARestartOnlyWithItsPassword() throws Exception {
        GameDriver first = GameDriver.registered("file", "walker", "pw1", 1);
        first.press(GameDriver.BACK);
        first.press(GameDriver.OK);
        assertTrue(GameDriver.waitFor(() -> !first.canvas.running, 5000));

        GameDriver game = GameDriver.start("file");
        assertTrue(game.pressUntil(48, 4, 60000));
        assertEquals("walker", game.field("loginName"));
        game.typePassword("wrong");
        connect(game);
        assertEquals(4, game.state());
        assertEquals(2, game.intField("transition"));
        game.press(GameDriver.OK);
        game.typePassword("pw1");
        connect(game);
        assertEquals(7, game.state());
    }

    @Test
    public void emptyNameIsRefused() throws Exception {
        GameDriver game = GameDriver.start("memory");
        assertTrue(game.pressUntil(48, 5, 60000));
        game.press(GameDriver.BACK);
        assertEquals(4, game.state());
        // back from registration the cursor stands on its entry, the last; connect is above it
        game.press(GameDriver.UP);
        connect(game);
        assertEquals(4, game.state());
        assertEquals(2, game.intField("transition"));
    }
}
