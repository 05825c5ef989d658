/*
 * Toggles settings rows, leaves settings with Back and exits, then starts a new client with the
 * same name and reads the flags back, twice over. It checks that music, the second option,
 * vibration and remember-password persist, and that the password comes back only while
 * remember-password is on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import org.junit.Test;

public class SettingsTest {
    /** From the main menu: settings, the given rows toggled, Back (saves), exit. */
    private static void toggleAndQuit(GameDriver game, int... rows) throws Exception {
        while (game.intField("menuIndex") != 11) {
            game.press(GameDriver.UP);
        }
        game.press(GameDriver.FIRE);
        assertEquals(21, game.state());
        for (int row : rows) {
            // Rows 28 to 31 are reached with DOWN; listing 30 twice turns vibration on and then
            // off again.
            while (game.intField("menuIndex") != row) {
                game.press(GameDriver.DOWN);
            }
            game.press(GameDriver.FIRE);
        }
        game.press(GameDriver.BACK);
        assertEquals(7, game.state());
        game.press(GameDriver.BACK);
        // Back from the main menu, then OK, ends the client's run loop.
        game.press(GameDriver.OK);
        assertTrue(GameDriver.waitFor(() -> !game.canvas.running, 5000));
    }

    @Test
    public void optionsAndTheRememberedPasswordComeBackAtTheNextStart() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        GameDriver.startServer();
        GameDriver game = GameDriver.registered("file", "tuner", "pw", 0);
        // music on, vibration on then off again, remember password on
        toggleAndQuit(game, 28, 30, 30, 31);

        GameDriver second = GameDriver.start("file");
        // State 4 here, where the first runs in the other tests wait for state 5.
        assertTrue(second.pressUntil(48, 4, 60000));
        assertEquals(1, second.intField("musicFlag"));
        assertEquals(0, second.intField("optionBit1"));
        assertEquals(0, second.intField("vibrationFlag"));
        assertEquals(1, second.intField("rememberPasswordFlag"));
        assertEquals("pw", second.field("password"));
        second.press(GameDriver.FIRE); // the cursor is on "connect": no password to type
        assertTrue(GameDriver.waitFor(() -> second.state() == 7, 10000));
        // music off, the second option on, remember password off
        toggleAndQuit(second, 28, 29, 31);

        GameDriver third = GameDriver.start("file");
        assertTrue(third.pressUntil(48, 4, 60000));
        assertEquals(0, third.intField("musicFlag"));
        assertEquals(1, third.intField("optionBit1"));
        assertEquals(0, third.intField("rememberPasswordFlag"));
        assertEquals("tuner", third.field("loginName"));
        // With remember-password off the login name is kept but the password comes back empty.
        assertEquals("", third.field("password"));
    }
}
