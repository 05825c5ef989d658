/*
 * Starts the local game server, registers an account with 2 as the last argument, and checks three
 * client fields afterwards: connectResult above zero, defaultLevel 2 and startLevel 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegisterTest {
    @Test
    public void newAccountLandsInTheMainMenuWithTheCharacterTheServerMade() throws Exception {
        GameDriver.startServer();
        GameDriver game = GameDriver.registered("hero", "secret", 2);
        assertTrue(game.intField("connectResult") > 0);
        assertEquals(2, game.intField("defaultLevel"));
        assertEquals(1, game.intField("startLevel"));
    }
}
