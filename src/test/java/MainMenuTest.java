import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void everyItemReachesItsScreenAndExitAsksFirst() throws Exception {
        GameDriver.startServer();
        GameDriver game = GameDriver.registered("walker", "pw", 0);
        // items 5..11: character, chat, battle hall, shop, guide, hall of fame, settings
        int[] screens = {8, 23, 22, 24, 11, 19, 21};
        for (int item = 5; item <= 11; item++) {
            while (game.intField("menuIndex") != item) {
                game.press(GameDriver.DOWN);
            }
            game.press(GameDriver.FIRE);
            final int screen = screens[item - 5];
            assertTrue("item " + item, GameDriver.waitFor(() -> game.state() == screen, 5000));
            // the new character's free points open on the character screen; Back leaves them first
            assertTrue(game.pressUntil(GameDriver.BACK, 7, 5000));
        }

        game.press(GameDriver.BACK);
        assertTrue(((Boolean) game.field("finished")).booleanValue());
        game.press(GameDriver.BACK);
        assertFalse(((Boolean) game.field("finished")).booleanValue());
        assertTrue(game.canvas.running);
        game.press(GameDriver.BACK);
        game.press(GameDriver.OK);
        assertTrue(GameDriver.waitFor(() -> !game.canvas.running, 5000));

        // Back on the login screen quits at once
        GameDriver again = GameDriver.start();
        assertTrue(again.pressUntil(48, 5, 60000));
        again.press(GameDriver.BACK);
        assertEquals(4, again.state());
        again.press(GameDriver.BACK);
        assertTrue(GameDriver.waitFor(() -> !again.canvas.running, 5000));
    }
}
