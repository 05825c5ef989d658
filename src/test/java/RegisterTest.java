import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegisterTest {
    @Test
    public void newAccountLandsInTheMainMenuWithTheCharacterTheServerMade() throws Exception {
        GameDriver.startServer();
        GameDriver game = GameDriver.registered("hero", "secret", 2);
        assertTrue(((Integer) game.field("connectResult")).intValue() > 0);
        assertEquals(2, ((Integer) game.field("defaultLevel")).intValue());
        assertEquals(1, ((Integer) game.field("startLevel")).intValue());
    }
}
