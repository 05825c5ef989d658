import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstRunPassesTheLogosAndLoadingAndShowsRegistration() throws Exception {
        GameDriver game = GameDriver.start();
        // any key ends each logo and the loading splash; a fresh record store means registration
        assertTrue(game.pressUntil(48, 5, 60000));
        assertTrue(game.canvas.running);
        assertSame(game.canvas, game.current());
    }
}
