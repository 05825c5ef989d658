/*
 * Spends a new character's three free points on the client. It checks that OK sends nothing while
 * a point is unplaced, then puts one point on strength and two on stamina. It then checks the
 * client's totals and the stats the server stored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;
import org.junit.Test;

public class StatPointsTest {
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void freePointsAreSentOnlyWhenAllArePlacedAndTheServerKeepsThem() throws Exception {
        server.GameServer server = GameDriver.startServer();
        GameDriver game = GameDriver.registered("grower", "pw", 0);
        game.press(GameDriver.FIRE);
        assertTrue(((Boolean) game.field("finished")).booleanValue());
        assertEquals(51, game.intField("menuIndex"));

        game.press(GameDriver.RIGHT); // strength
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.OK); // one point left unplaced: nothing is sent
        assertTrue(((Boolean) game.field("finished")).booleanValue());
        assertEquals(3, game.intField("freePoints"));
        game.press(GameDriver.LEFT); // back to one on strength
        game.press(GameDriver.DOWN);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.RIGHT); // stamina
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.RIGHT); // all three are placed: no more
        assertEquals(2, game.intField("addedStamina"));
        game.press(GameDriver.OK);
        assertFalse(((Boolean) game.field("finished")).booleanValue());
        assertEquals(0, game.intField("freePoints"));
        // Base 3 plus the added points: strength 3 + 1, stamina 3 + 2.
        assertEquals(4, game.intField("baseStrength"));
        assertEquals(5, game.intField("baseStamina"));

        // byName is keyed by key(name), the trimmed lower-case name; reflection yields the
        // server's Player object.
        Object player = ((Map<?, ?>) field(server, "byName")).get("grower");
        // allocate runs on the server's read thread, so free is polled; it falls from 3 by the sum
        // of [1, 0, 2, 0, 0], leaving stats 4/3/5/3/3.
        assertTrue(GameDriver.waitFor(() -> ((Integer) field(player, "free")).intValue() == 0, 5000));
        assertArrayEquals(new int[] {4, 3, 5, 3, 3}, (int[]) field(player, "stats"));
    }
}
