import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

public class CharacterTest {
    @Test
    public void ownCharacterShowsTheServersFiguresAndHealthRefillsEachSecond() throws Exception {
        GameDriver.startServer();
        GameDriver game = GameDriver.registered("hero", "pw", 3);
        game.press(GameDriver.FIRE);
        assertEquals(8, game.state());
        game.press(GameDriver.BACK); // leaves the free points for later
        assertEquals(8, game.state());

        // a new character: level 1, stats 3, 40 + 10 * stamina health, money 100, xp 0 of 100
        assertEquals(1, game.intField("startLevel"));
        assertEquals(3, game.intField("baseStrength"));
        assertEquals(3, game.intField("baseWisdom"));
        assertEquals(70, game.intField("maxHitPoints"));
        assertEquals(70, game.intField("currentHp"));
        assertEquals(100, ((int[]) game.field("accountValues"))[0]);
        assertEquals(0, game.intField("currentXp"));
        assertEquals(100, game.intField("maxXp"));

        // wounded (as after a fight), health comes back a little each second, up to the maximum
        Field hp = GameCanvas.class.getDeclaredField("currentHp");
        Field thousandths = GameCanvas.class.getDeclaredField("hpThousandths");
        thousandths.setInt(game.canvas, 35000);
        hp.setInt(game.canvas, 35);
        Thread.sleep(2500);
        int now = game.intField("currentHp");
        assertTrue("health " + now, now == 36 || now == 37);

        // the submenu: OK opens it, Up wraps to its last entry, Back closes it, then leaves
        game.press(GameDriver.OK);
        assertTrue(((Boolean) game.field("inSubMenu")).booleanValue());
        game.press(GameDriver.UP);
        assertEquals(4, game.intField("subMenuIndex"));
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE); // entry 0: inventory
        assertTrue(GameDriver.waitFor(() -> game.state() == 9, 5000));
        game.press(GameDriver.BACK);
        assertEquals(8, game.state());
        game.press(GameDriver.OK);
        game.press(GameDriver.BACK);
        assertFalse(((Boolean) game.field("inSubMenu")).booleanValue());
        assertEquals(8, game.state());
        game.press(GameDriver.BACK);
        assertEquals(7, game.state());
    }
}
