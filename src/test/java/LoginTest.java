/*
 * Checks the login screen against a live server: a name kept in the file store comes back after a
 * restart and is accepted only with its password, and an empty name is refused. It also checks
 * that a client dropped by a second login of its account can register another one whose worn items
 * and stats all start at zero.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoginTest {
    @BeforeClass
    public static void server() throws Exception {
        // The temporary home directory is set before the server starts, so each run of this class
        // begins with an empty one.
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
        // With a name remembered from the first run, the start stops on the login screen, state 4,
        // instead of the registration screen, state 5, that a fresh store reaches in the other
        // tests.
        assertTrue(game.pressUntil(48, 4, 60000));
        assertEquals("walker", game.field("loginName"));
        game.typePassword("wrong");
        connect(game);
        assertEquals(4, game.state());
        // A refused login stays on state 4 with transition 2 shown; OK dismisses it before the
        // second try.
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

    @Test
    public void anotherAccountLoggedInAfterALostConnectionWearsNothingOfTheFirst() throws Exception {
        GameDriver game = GameDriver.registered("zed", "pw", 0);
        game.press(GameDriver.DOWN, 3);
        game.press(GameDriver.FIRE);
        InventoryTest.buy(game, 0, 1); // a sword, worn at once
        game.press(GameDriver.BACK);
        // slotIds holds 1-based positions in the item list, so 1 means the first item, the sword,
        // is worn in slot 0.
        assertEquals(1, ((int[]) game.field("slotIds"))[0]);

        // zed logs in on another client; here, OK, then registration from the login menu
        try (Socket other = new Socket("127.0.0.1", GameDriver.port())) {
            SessionTest.send(other, 2, SessionTest.account(2, "zed", "pw"));
            assertTrue(GameDriver.waitFor(() -> game.state() == 4, 5000));
        }
        game.press(GameDriver.OK);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertEquals(5, game.state());
        game.register("yan", "pw", 1);
        assertTrue(GameDriver.waitFor(() -> game.state() == 7, 10000));
        game.press(GameDriver.FIRE);
        assertEquals(8, game.state());
        assertArrayEquals(new int[5], (int[]) game.field("slotIds"));
        assertArrayEquals(new int[5], (int[]) game.field("equipSlots"));
        assertArrayEquals(new int[5], (int[]) game.field("stats"));
    }
}
