/*
 * Holds the position, size, drawing offsets, frame count, text, color and optional icon of one
 * drawable object as public fields that other code reads and writes directly. Three constructors
 * fill these fields. The first two take state and visibility as arguments, and the third starts
 * hidden with state 0 and takes its two parameter values from arguments.
 */
import javax.microedition.lcdui.Image;

public final class Sprite {
    public int x, y;
    public String name;
    public short width, height, offsetX, offsetY;
    public short frameCount;
    public int color;
    /**
     * Every constructor replaces this null with a new two-element array, so an object built by any
     * of them always has exactly two entries.
     */
    public short[] parameters = null;
    public int state;
    public boolean visible;
    public byte kind;
    public String text;
    public Image icon;
    public int timer;

    public Sprite(int x, int state, int y, String name, short width, short height, short offsetX, short offsetY, short frameCount, byte kind, short param1, boolean visible, String text, int color) {
        this.x = x;
        this.y = y;
        this.name = name;
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.frameCount = frameCount;
        this.kind = kind;
        // Both slots start at zero; only the third constructor fills them from arguments.
        this.parameters = new short[]{0, 0};
        this.state = state;
        this.visible = visible;
        this.text = text;
        this.icon = null;
        this.color = color;
        // Every constructor starts timer at 0.
        this.timer = 0;
    }

    /**
     * Same as the first constructor, except that it keeps the given icon instead of null.
     */
    public Sprite(int x, int state, int y, String name, short width, short height, short offsetX, short offsetY, short frameCount, byte kind, short param1, boolean visible, String text, Image icon, int color) {
        this.x = x;
        this.y = y;
        this.name = name;
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.frameCount = frameCount;
        this.kind = kind;
        this.parameters = new short[]{0, 0};
        this.state = state;
        this.visible = visible;
        this.text = text;
        this.icon = icon;
        this.color = color;
        this.timer = 0;
    }

    /**
     * Unlike the others, this takes x and y first with no state argument. Here param2 and param3
     * become parameters[0] and parameters[1], so 5 and 7 give {5, 7}.
     */
    public Sprite(int x, int y, String name, short width, short height, short offsetX, short offsetY, short frameCount, short param, short param2, short param3, byte kind, String text, int color) {
        this.x = x;
        this.y = y;
        this.name = name;
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.frameCount = frameCount;
        this.parameters = new short[]{param2, param3};
        this.kind = kind;
        // Objects built here start at state 0 and stay hidden until code sets visible.
        this.state = 0;
        this.visible = false;
        this.text = text;
        this.icon = null;
        this.color = color;
        this.timer = 0;
    }
}
