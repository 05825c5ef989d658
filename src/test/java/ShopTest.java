/*
 * Buys goods through the client's shop screens from the local server and checks the balance and
 * the item list. The server lists four helmets priced 30, 90, 150 and 40. From a balance of 100,
 * the 150 one is refused, the 30 one is bought and worn, and then a 20 scroll is bought and kept
 * unworn. A second test drops the first of two worn items.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

public class ShopTest {
    @BeforeClass
    public static void server() throws Exception {
        GameDriver.startServer();
    }

    private static int balance(GameDriver game) throws Exception {
        return ((int[]) game.field("accountValues"))[0];
    }

    /** From the category list: opens the category and waits for its goods. */
    private static Vector<?> open(GameDriver game, int goods) throws Exception {
        game.press(GameDriver.FIRE);
        // Waits for screen 33 to hold the expected number of cards with no request still pending.
        assertTrue(GameDriver.waitFor(() -> game.state() == 33 && game.canvas.cards.size() == goods
            && !((Boolean) game.field("waitingForServer")).booleanValue(), 5000));
        return game.canvas.cards;
    }

    private static void buy(GameDriver game) throws Exception {
        game.press(GameDriver.OK);
        assertTrue(GameDriver.waitFor(() -> !((Boolean) game.field("waitingForServer")).booleanValue(), 5000));
    }

    @Test
    public void goodsAreBoughtWhileTheBalanceLastsAndWornAtOnce() throws Exception {
        java.io.ByteArrayOutputStream printed = GameDriver.printed();
        GameDriver game = GameDriver.registered("buyer", "pw", 1);
        game.press(GameDriver.DOWN, 3);
        game.press(GameDriver.FIRE);
        assertEquals(24, game.state());

        game.press(GameDriver.DOWN); // slot 2: helmets
        Vector<?> cards = open(game, 4);
        // A new character starts with balance 100 on the server.
        assertEquals(100, balance(game));
        GameItem dear = (GameItem) cards.elementAt(2);
        assertEquals(150, dear.prices[0]);
        assertNotNull(dear.img);
        // the picture of the goods only the server has is asked for with the screen's size
        assertTrue(GameDriver.waitFor(() -> printed.toString("UTF-8").contains("card image typeId 72 for 176x220"), 5000));
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.RIGHT);
        buy(game); // 150 of 100: refused
        assertTrue(((Boolean) game.field("finished")).booleanValue());
        assertEquals(0, game.canvas.items.size());
        assertEquals(100, balance(game));
        // OK clears the refusal before the cursor moves back two cards to the 30 helmet.
        game.press(GameDriver.OK);
        game.press(GameDriver.LEFT);
        game.press(GameDriver.LEFT);
        buy(game); // 30
        assertEquals(70, balance(game));
        GameItem helmet = (GameItem) game.canvas.items.elementAt(0);
        assertEquals(((GameItem) cards.elementAt(0)).id, helmet.id);
        assertTrue(helmet.equip);
        // The first helmet raises stat 2 by 1 in the catalogue, and it is worn at once, so
        // stats[2] reads 1.
        assertEquals(1, ((int[]) game.field("stats"))[2]);
        game.press(GameDriver.OK);

        game.press(GameDriver.BACK);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.DOWN); // scrolls
        open(game, 3);
        buy(game); // 20, kept for the fight, not worn
        assertEquals(50, balance(game));
        // buy inserts a new item before the first owned item of its slot, or at the end; no scroll
        // was owned, so it lands at index 1.
        assertEquals(2, game.canvas.items.size());
        assertFalse(((GameItem) game.canvas.items.elementAt(1)).equip);
        assertFalse(((Boolean) game.field("finished")).booleanValue());
    }

    @Test
    public void droppingTheOnlyItemOfASlotKeepsTheWornItemsAfterIt() throws Exception {
        GameDriver game = GameDriver.registered("seller", "pw", 0);
        game.press(GameDriver.DOWN, 3);
        game.press(GameDriver.FIRE);
        // Each pass buys the category's first goods for 30 and returns the cursor to the first
        // row.
        for (int slot = 0; slot < 2; slot++) { // a sword, then a helmet, both worn
            game.press(GameDriver.DOWN, slot);
            open(game, 4);
            buy(game);
            if (((Boolean) game.field("finished")).booleanValue()) {
                game.press(GameDriver.OK);
            }
            game.press(GameDriver.BACK);
            game.press(GameDriver.UP, slot);
        }
        // The sword sits at index 0 and the helmet after it, since each buy went to the end.
        GameItem helmet = (GameItem) game.canvas.items.elementAt(1);
        open(game, 4);
        game.press(GameDriver.UP); // the player's own swords
        game.press(GameDriver.OK);
        game.press(GameDriver.OK); // dropped
        assertEquals(1, game.canvas.items.size());
        // Removing the sword moves the helmet to index 0, which slotIds[1] - 1 must now point at.
        assertEquals(helmet, game.canvas.items.elementAt(((int[]) game.field("slotIds"))[1] - 1));
    }
}
