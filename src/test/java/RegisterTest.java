import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegisterTest {
    @Test
    public void newAccountLandsInTheMainMenuWithTheCharacterTheServerMade() throws Exception {
        GameDriver.startServer();
        GameDriver game = GameDriver.start();
        assertTrue(game.pressUntil(48, 5, 60000));
        game.register("hero", "secret", 2);
        assertTrue(GameDriver.waitFor(() -> game.state() == 7, 10000));
        assertTrue(((Integer) game.field("connectResult")).intValue() > 0);
        assertEquals(2, ((Integer) game.field("defaultLevel")).intValue());
        assertEquals(1, ((Integer) game.field("startLevel")).intValue());
    }
}
