import java.lang.reflect.Field;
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

    static GameDriver start() throws Exception {
        Headless.main(new String[] {"--propertiesjad", "src/main/resources/I_Fighters.jad",
            "--appclassloader", "system", "I_Fighters"});
        I_Fighters midlet = (I_Fighters) MIDletBridge.getCurrentMIDlet();
        return new GameDriver(midlet);
    }

    Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    int state() throws Exception {
        return ((Integer) field("nextState")).intValue();
    }

    void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(150);
        canvas.keyReleased(keyCode);
        Thread.sleep(150);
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

    Object current() {
        return Display.getDisplay(midlet).getCurrent();
    }
}
