import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

public class InventoryTest {
    @BeforeClass
    public static void server() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        GameDriver.startServer();
    }

    private static boolean idle(GameDriver game) throws Exception {
        return !((Boolean) game.field("waitingForServer")).booleanValue();
    }

    /** Shop category (0-based, from the top) and the 1-based goods to buy there, then back to the menu. */
    static void buy(GameDriver game, int category, int... goods) throws Exception {
        game.press(GameDriver.DOWN, category);
        game.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(() -> game.state() == 33 && game.canvas.cards.size() == 4 && idle(game), 5000));
        int at = 1;
        for (int g : goods) {
            game.press(GameDriver.RIGHT, g - at);
            at = g;
            game.press(GameDriver.OK);
            assertTrue(GameDriver.waitFor(() -> idle(game), 5000));
            if (((Boolean) game.field("finished")).booleanValue()) {
                game.press(GameDriver.OK);
            }
        }
        game.press(GameDriver.BACK);
        game.press(GameDriver.UP, category);
    }

    private static GameItem item(GameDriver game, int i) {
        return (GameItem) game.canvas.items.elementAt(i);
    }

    /** From the main menu: the character screen (free points left alone), then the inventory. */
    private static void inventory(GameDriver game) throws Exception {
        while (game.intField("menuIndex") != 5) {
            game.press(GameDriver.DOWN);
        }
        game.press(GameDriver.FIRE);
        game.press(GameDriver.BACK);
        game.press(GameDriver.OK);
        game.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(() -> game.state() == 9, 5000));
    }

    @Test
    public void itemsAreTakenOffPutOnAndDroppedAndTheServerAndImageStoreKeepThem() throws Exception {
        GameDriver game = GameDriver.registered("file", "keeper", "pw", 0);
        game.press(GameDriver.DOWN, 3);
        game.press(GameDriver.FIRE);
        buy(game, 0, 1, 4); // sword level 1 (worn at once) and level 2 (its picture from the server)
        buy(game, 1, 1); // helmet level 1 (worn)
        assertEquals(3, game.canvas.items.size());
        // the shop sorts a new item in with its slot: sword 2, sword 1, helmet
        assertEquals(71, item(game, 0).id);
        assertTrue(item(game, 1).equip && item(game, 2).equip);
        game.press(GameDriver.BACK);

        inventory(game);
        assertEquals(2, game.intField("firstIndex")); // the worn sword
        game.press(GameDriver.UP); // sword 2, level 2: too high to wear
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.UP); // helmet off
        game.press(GameDriver.UP);
        game.press(GameDriver.BACK);
        game.press(GameDriver.OK); // apply
        assertEquals(8, game.state());
        assertFalse(item(game, 0).equip || item(game, 1).equip || item(game, 2).equip);

        game.press(GameDriver.BACK);
        inventory(game);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.DOWN); // sword 1
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.DOWN); // the helmet
        game.press(GameDriver.OK);
        game.press(GameDriver.OK); // dropped
        assertEquals(2, game.canvas.items.size());
        game.press(GameDriver.BACK);
        game.press(GameDriver.OK);
        assertTrue(item(game, 1).equip);
        assertEquals(1, ((int[]) game.field("stats"))[0]);

        // the server's pictures of the goods seen (types 71 and 72) are kept under their type ids
        RecordStore images = (RecordStore) game.field("imageStore");
        assertEquals(2, images.getNumRecords());
        assertEquals(71, images.getRecord(1)[3]);
        assertEquals(72, images.getRecord(2)[3]);
        game.press(GameDriver.BACK);
        game.press(GameDriver.BACK);
        game.press(GameDriver.OK);
        assertTrue(GameDriver.waitFor(() -> !game.canvas.running, 5000));

        // next start: the server sends what it kept; the picture comes from the store, not the server
        GameDriver again = GameDriver.loggedInAgain("pw");
        assertTrue(GameDriver.waitFor(() -> again.state() == 7 && again.canvas.items.size() == 2 && idle(again), 10000));
        assertEquals(0, again.intField("expectedGoods"));
        assertEquals(71, item(again, 0).id);
        assertNotNull(item(again, 0).img);
        assertFalse(item(again, 0).equip);
        assertTrue(item(again, 1).equip);
    }

    @Test
    public void droppingAnItemKeepsTheWornItemsAfterItInPlace() throws Exception {
        GameDriver game = GameDriver.registered("dropper", "pw", 0);
        game.press(GameDriver.DOWN, 3);
        game.press(GameDriver.FIRE);
        buy(game, 0, 1, 4); // sword 2, sword 1 (worn)
        buy(game, 1, 1); // helmet (worn)
        game.press(GameDriver.BACK);
        GameItem sword = item(game, 1), helmet = item(game, 2);

        inventory(game);
        game.press(GameDriver.UP); // sword 2, before the worn sword
        game.press(GameDriver.OK);
        game.press(GameDriver.OK); // dropped
        int[] worn = (int[]) game.field("slotIds");
        assertEquals(sword, item(game, worn[0] - 1));
        game.press(GameDriver.BACK); // nothing changed, so no question
        assertEquals(8, game.state());

        game.press(GameDriver.BACK);
        inventory(game);
        game.press(GameDriver.OK);
        game.press(GameDriver.OK); // the only sword dropped
        assertEquals(1, game.canvas.items.size());
        assertEquals(helmet, item(game, worn[1] - 1));
        game.press(GameDriver.BACK);
        assertEquals(8, game.state());
    }
}
