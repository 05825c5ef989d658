import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import org.junit.Test;

public class SettingsTest {
    private static int value(GameDriver game, String name) throws Exception {
        return ((Integer) game.field(name)).intValue();
    }

    /** From the main menu: settings, the given rows toggled, Back (saves), exit. */
    private static void toggleAndQuit(GameDriver game, int... rows) throws Exception {
        while (value(game, "menuIndex") != 11) {
            game.press(GameDriver.UP);
        }
        game.press(GameDriver.FIRE);
        assertEquals(21, game.state());
        for (int row : rows) {
            while (value(game, "menuIndex") != row) {
                game.press(GameDriver.DOWN);
            }
            game.press(GameDriver.FIRE);
        }
        game.press(GameDriver.BACK);
        assertEquals(7, game.state());
        game.press(GameDriver.BACK);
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
        assertTrue(second.pressUntil(48, 4, 60000));
        assertEquals(1, value(second, "flags"));
        assertEquals(0, value(second, "optionBit1"));
        assertEquals(0, value(second, "hintsFlag"));
        assertEquals(1, value(second, "extraFlag"));
        assertEquals("pw", second.field("infoTextC"));
        second.press(GameDriver.FIRE); // the cursor is on "connect": no password to type
        assertTrue(GameDriver.waitFor(() -> second.state() == 7, 10000));
        // music off, the second option on, remember password off
        toggleAndQuit(second, 28, 29, 31);

        GameDriver third = GameDriver.start("file");
        assertTrue(third.pressUntil(48, 4, 60000));
        assertEquals(0, value(third, "flags"));
        assertEquals(1, value(third, "optionBit1"));
        assertEquals(0, value(third, "extraFlag"));
        assertEquals("tuner", third.field("enemyName"));
        assertEquals("", third.field("infoTextC"));
    }
}
