/*
 * Logs a new player in and walks from the main menu into the guide list, state 11, then opens a
 * page short enough to fit its panel and one longer than it. On the short page DOWN leaves
 * panelScrollY at 0, while the long one scrolls down to a negative floor and back up to 0; Back or
 * FIRE return to the list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GuideTest {
    @Test
    public void pagesOpenFromTheGuideAndALongOneScrolls() throws Exception {
        GameDriver.startServer();
        GameDriver game = GameDriver.registered("reader", "pw", 0);
        game.press(GameDriver.DOWN, 4);
        game.press(GameDriver.FIRE);
        assertEquals(11, game.state());

        game.press(GameDriver.DOWN); // "about the fighters": fits the page
        game.press(GameDriver.FIRE);
        assertEquals(13, game.state());
        assertEquals(game.field("guidePage2"), game.field("bodyText"));
        game.press(GameDriver.DOWN);
        assertEquals(0, game.intField("panelScrollY"));
        game.press(GameDriver.BACK);
        assertEquals(11, game.state());

        game.press(GameDriver.DOWN); // "about battles": longer than the page
        game.press(GameDriver.FIRE);
        assertEquals(14, game.state());
        assertEquals(game.field("guidePage3"), game.field("bodyText"));
        // The lowest scroll offset, negative when the text is taller than the panel: a panel of
        // 200 and content of 260 give -60.
        int hidden = game.intField("panelHeight") - game.intField("contentHeight");
        assertTrue(hidden < 0);
        game.press(GameDriver.DOWN);
        assertTrue(game.intField("panelScrollY") < 0);
        // The loop is capped at 40 presses, so a page that never reaches its floor fails the
        // assert below instead of hanging the test.
        for (int i = 0; i < 40 && game.intField("panelScrollY") > hidden; i++) {
            game.press(GameDriver.DOWN);
        }
        game.press(GameDriver.DOWN);
        assertEquals(hidden, game.intField("panelScrollY")); // stops at the end
        for (int i = 0; i < 40 && game.intField("panelScrollY") < 0; i++) {
            game.press(GameDriver.UP);
        }
        assertEquals(0, game.intField("panelScrollY"));
        game.press(GameDriver.FIRE);
        assertEquals(11, game.state());
        game.press(GameDriver.BACK);
        assertEquals(7, game.state());
    }
}
