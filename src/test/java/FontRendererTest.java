/*
 * Starts the game only to get its fonts loaded, stops the canvas loop, then draws into fresh 120
 * by 80 images and compares their pixels. Each check draws text one way with drawMultiLine, and
 * another way with separate drawString calls or a differently written escape, and expects
 * identical pixel arrays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** Multi-line labels (the battle screens' captions) draw as their lines drawn one by one. */
public class FontRendererTest {
    @BeforeClass
    public static void fonts() throws Exception {
        GameDriver game = GameDriver.start();
        assertTrue(game.pressUntil(48, 5, 60000)); // the fonts are loaded by the registration screen
        game.canvas.running = false; // the game loop stops drawing through the shared renderer
        // Gives the loop time to finish any frame already under way before the renderer is pointed
        // elsewhere.
        Thread.sleep(500);
        FontRenderer.setFont(1);
    }

    interface Drawing {
        void draw();
    }

    private static int[] picture(Drawing drawing) {
        Image image = Image.createImage(120, 80);
        // The renderer's graphics are shared static state, so each picture points it at its own
        // image.
        FontRenderer.setGraphics(image.getGraphics());
        drawing.draw();
        int[] rgb = new int[120 * 80];
        image.getRGB(rgb, 0, 120, 0, 0, 120, 80);
        return rgb;
    }

    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    @Test
    public void everyLineBreakStartsTheNextLineAtItsFirstCharacter() {
        int row = FontRenderer.getBaseLineHeight(1);
        int[] lines = picture(() -> {
            FontRenderer.drawString("AB", 0, 10, TOP_LEFT);
            FontRenderer.drawString("CD", 0, 10 + row, TOP_LEFT);
        });
        // A blank picture would make every equality below pass, so the two lines must mark pixels.
        assertFalse(Arrays.equals(picture(() -> { }), lines));
        assertArrayEquals(lines, picture(() -> FontRenderer.drawMultiLine("AB\nCD", 0, 10, TOP_LEFT)));
        assertArrayEquals(lines, picture(() -> FontRenderer.drawMultiLine("AB\\NCD", 0, 10, TOP_LEFT)));
        assertArrayEquals(picture(() -> FontRenderer.drawMultiLine("A\\tB", 0, 10, TOP_LEFT)),
            picture(() -> FontRenderer.drawMultiLine("A\\TB", 0, 10, TOP_LEFT)));
    }

    @Test
    public void aBottomAnchoredBlockEndsAtItsAnchor() {
        // Two lines span one line height plus one base-line step, so anchoring the bottom at 70
        // must match a top-left drawing at 70 minus that.
        int height = FontRenderer.getLineHeight() + FontRenderer.getBaseLineHeight(1);
        assertArrayEquals(picture(() -> FontRenderer.drawMultiLine("AB\\nCD", 0, 70 - height, TOP_LEFT)),
            picture(() -> FontRenderer.drawMultiLine("AB\\nCD", 0, 70, Graphics.BOTTOM | Graphics.LEFT)));
    }
}
