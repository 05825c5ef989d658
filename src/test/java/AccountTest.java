/*
 * Drives one registered player through the account screen against a local server.GameServer, with
 * System.out copied into a buffer so the printed SMS line can be checked. The test clears the
 * first balance before each call to the account helper, so the helper's wait only passes on a
 * fresh server reply of 100, both before and after paying.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class AccountTest {
    /** From the character screen: the submenu's account entry, waiting for the balances. */
    private static void account(GameDriver game) throws Exception {
        game.press(GameDriver.OK);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        // State 10 is set by the key press itself, before the server's reply arrives.
        assertEquals(10, game.state());
        assertTrue(GameDriver.waitFor(() -> ((int[]) game.field("accountValues"))[0] == 100, 5000));
    }

    @Test
    public void tariffPagesShowAndPayingSendsTheTextBillingLeavesUnpaid() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = GameDriver.printed();
        GameDriver.startServer();
        GameDriver game = GameDriver.registered("payer", "pw", 0);
        game.press(GameDriver.FIRE);
        game.press(GameDriver.BACK);
        ((int[]) game.field("accountValues"))[0] = 0; // the account screen asks the server again
        account(game);

        int id = game.intField("connectResult");
        String[] pages = (String[]) game.field("helpTexts2");
        // The first page quotes the text with the player's own id, taken from connectResult.
        assertTrue(pages[0], pages[0].contains("\"FIGHT " + id + "\"") && pages[0].contains("1111"));
        assertTrue(pages[3], pages[3].contains("4444") && pages[3].contains("1000"));
        assertEquals(56, game.intField("menuIndex"));
        game.press(GameDriver.DOWN);
        game.press(GameDriver.OK); // asks first
        assertTrue(((Boolean) game.field("inSubMenu")).booleanValue());
        game.press(GameDriver.BACK); // not now
        assertFalse(((Boolean) game.field("inSubMenu")).booleanValue());
        // Backing out of the confirmation must print nothing.
        assertFalse(printed.toString("UTF-8").contains("SMS to"));
        // Reopens the confirmation and confirms it, which prints the SMS line.
        game.press(GameDriver.OK);
        game.press(GameDriver.OK);
        assertTrue(GameDriver.waitFor(() -> printed.toString("UTF-8").contains("SMS to 2222: FIGHT " + id), 5000));
        assertFalse(((Boolean) game.field("finished")).booleanValue()); // no "could not send"

        // nothing credits the account: the server still says 100
        game.press(GameDriver.BACK);
        // Back from the account screen returns to the character screen, state 8.
        assertEquals(8, game.state());
        ((int[]) game.field("accountValues"))[0] = 0;
        account(game);
        System.setOut(out);
    }
}
