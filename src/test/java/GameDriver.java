import java.lang.reflect.Field;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts I_Fighters the way MicroEmulator's headless device does and drives its canvas. */
final class GameDriver {
    final I_Fighters midlet;
    final GameCanvas canvas;

    private GameDriver(I_Fighters midlet) {
        this.midlet = midlet;
        this.canvas = midlet.canvas;
    }

    /** The port the client reads from text/server.txt. */
    static int port() throws Exception {
        return Integer.parseInt(new String(java.nio.file.Files.readAllBytes(
            java.nio.file.Paths.get("src/main/resources/text/server.txt")), "US-ASCII").split("\r\n")[1]);
    }

    /** Starts the stand-in server on the port the client reads from text/server.txt. */
    static server.GameServer startServer() throws Exception {
        server.GameServer server = new server.GameServer(port(), null, null);
        server.start();
        return server;
    }

    static GameDriver start() throws Exception {
        return start("memory");
    }

    /** rms is "memory" (a fresh store each start) or "file" (kept under user.home). */
    static GameDriver start(String rms) throws Exception {
        Headless.main(new String[] {"--rms", rms, "--propertiesjad", "src/main/resources/I_Fighters.jad",
            "--appclassloader", "system", "I_Fighters"});
        I_Fighters midlet = (I_Fighters) MIDletBridge.getCurrentMIDlet();
        return new GameDriver(midlet);
    }

    Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    int intField(String name) throws Exception {
        return ((Integer) field(name)).intValue();
    }

    int state() throws Exception {
        return intField("nextState");
    }

    void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(150);
        canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }

    void press(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Presses the key until the canvas reaches the state, for at most the given time. */
    boolean pressUntil(int keyCode, int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (state() == state) {
                return true;
            }
            press(keyCode);
        }
        return state() == state;
    }

    /** Starts the MIDlet, passes the start screens and registers; returns at the main menu. */
    static GameDriver registered(String name, String password, int type) throws Exception {
        return registered("memory", name, password, type);
    }

    static GameDriver registered(String rms, String name, String password, int type) throws Exception {
        GameDriver game = start(rms);
        if (!game.pressUntil(48, 5, 60000)) {
            throw new AssertionError("the registration screen did not come");
        }
        game.register(name, password, type);
        if (!waitFor(() -> game.state() == 7, 10000)) {
            throw new AssertionError("registration did not reach the main menu");
        }
        return game;
    }

    /** Starts again on the stored records and logs in with the remembered name and this password. */
    static GameDriver loggedInAgain(String password) throws Exception {
        GameDriver game = start("file");
        if (!game.pressUntil(48, 4, 60000)) {
            throw new AssertionError("the login screen did not come");
        }
        game.typePassword(password);
        game.press(FIRE);
        return game;
    }

    /** On the login screen: types the password into its field and moves to "connect". */
    void typePassword(String password) throws Exception {
        press(UP);
        press(FIRE);
        answer(password);
        press(DOWN);
    }

    /** From the first-run registration screen: name, password, character type, connect. */
    void register(String name, String password, int type) throws Exception {
        press(FIRE);
        answer(name);
        press(DOWN);
        press(FIRE);
        answer(password);
        press(DOWN);
        press(FIRE);
        for (int i = 0; i < type; i++) {
            press(RIGHT);
        }
        press(DOWN);
        press(FIRE);
    }

    /** Keys as the phone's keypad sends them. */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, OK = 35, BACK = 42;

    /** Waits until a form is shown, types the text into it and presses its OK command. */
    void answer(String text) throws Exception {
        waitFor(() -> midlet.form != null && current() == midlet.form, 5000);
        midlet.input.setString(text);
        midlet.commandAction(new Command("OK", Command.OK, 0), midlet.form);
        midlet.form = null;
    }

    /** Waits until a form is shown and presses its cancel command. */
    void cancel() throws Exception {
        waitFor(() -> midlet.form != null && current() == midlet.form, 5000);
        midlet.commandAction(new Command("Cancel", Command.CANCEL, 0), midlet.form);
        midlet.form = null;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static boolean waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return c.holds();
    }

    /** From now on, what is printed (the stand-ins' lines) is also kept in the returned buffer. */
    static java.io.ByteArrayOutputStream printed() throws Exception {
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        java.io.PrintStream out = System.out;
        System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                printed.write(b);
                out.write(b);
            }
        }, true, "UTF-8"));
        return printed;
    }

    Object current() {
        return Display.getDisplay(midlet).getCurrent();
    }
}
