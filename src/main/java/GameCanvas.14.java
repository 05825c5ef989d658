import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable {
    public I_Fighters fighters = null;
    public boolean paused = false;
    private String[] labels = new String[53];
    private long startTime2;
    private int menuIndex;
    private String[] labels2 = new String[55];
    private long frameTime2 = 0L;
    private Image background;
    private Image background2 = null;
    private Image[] barImages = new Image[4];
    private Layout mainLayout = null;
    private Layout menuLayout = null;
    private Layout bottomMenu = null;
    private Layout buttonPanel = null;
    private Image cursorImage = null;
    public Font smallFont;
    public Font font;
    private int scrollOffset2 = 0;
    private int scrollOffset3 = 0;
    private boolean checked1 = false;
    private boolean checked2 = false;
    private boolean checked3 = false;
    private boolean checked4 = false;
    public Vector entries = new Vector();
    private int highlightColor = 0xAE6365;
    public boolean inSubMenu = false;
    public int mode = 0;
    public int gridX;
    public int canvasWidth;
    public int canvasHeight;
    private int transition = 0;
    public boolean busy2 = false;
    /**
     * Draws the settings screen on a fixed 176x220 canvas as four checkbox rows at y = 20, 56, 92
     * and 128, each 36 px apart. menuIndex 28..31 selects which row is highlighted.
     */
    private void drawSettings(Graphics g) {
        GameCanvas.clearScreen(g);
        this.clipScreen(g);
        GameCanvas.tileImage(g, this.background2, 0, 0, 176, 220);
        this.drawTitleBar(g, "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438");
        TextRenderer.setFont(1);
        TextRenderer.setPalette(2);
        TextRenderer.setStyle(2);
        // A selected row uses barImages 0 and 1, any other row uses 2 and 3. barImages must
        // therefore hold all four images before this runs.
        int n = this.menuIndex == 28 ? 0 : 2;
        int n2 = this.menuIndex == 28 ? 1 : 3;
        // The bar fill is inset by widths[4] on the left and widths[3] on the right of the
        // buttonPanel box. It is split into an 11 px top strip and a 9 px strip below it. Each
        // strip gets its own clip so the tiling cannot spill past its strip.
        g.setClip(18 + this.buttonPanel.widths[4], 20 + this.buttonPanel.heights[0], this.buttonPanel.widths[0] - this.buttonPanel.widths[4] - this.buttonPanel.widths[3], 11);
        GameCanvas.fillTiledImage(g, this.barImages[n], 18 + this.buttonPanel.widths[4], 20 + this.buttonPanel.heights[0], this.buttonPanel.widths[0] - this.buttonPanel.widths[4] - this.buttonPanel.widths[3], 11);
        g.setClip(18 + this.buttonPanel.widths[4], 20 + this.buttonPanel.heights[0] + 11, this.buttonPanel.widths[0] - this.buttonPanel.widths[4] - this.buttonPanel.widths[3], 9);
        GameCanvas.tileImageRow(g, this.barImages[n2], 18 + this.buttonPanel.widths[4], 20 + this.buttonPanel.heights[0] + 11, this.buttonPanel.widths[0] - this.buttonPanel.widths[4] - this.buttonPanel.widths[3], 9);
        // The full-screen clip must be restored before the frame is drawn, or the frame would be
        // cut to the last strip's 9 px clip.
        this.clipScreen(g);
        this.drawFrame(g, 18, 20, (byte)0, null);
        // The label sits 10 px right of the box. It is centred vertically on half the sum of
        // heights 0, 1, 3 and 5. The "V" mark below uses the same y but the box's horizontal
        // centre.
        TextRenderer.drawString(this.labels2[32], 18 + this.buttonPanel.widths[0] + 10, 20 + (this.buttonPanel.heights[0] + this.buttonPanel.heights[1] + this.buttonPanel.heights[3] + this.buttonPanel.heights[5]) / 2, 6);
        if (this.checked1) {
            TextRenderer.drawString("V", 18 + this.buttonPanel.widths[0] / 2, 20 + (this.buttonPanel.heights[0] + this.buttonPanel.heights[1] + this.buttonPanel.heights[3] + this.buttonPanel.heights[5]) / 2, 3);
        }
        // The next rows repeat the first with only the y offset, menuIndex value, label index and
        // checked flag changed. Keep all four in step when editing one.
        n = this.menuIndex == 29 ? 0 : 2;
        n2 = this.menuIndex == 29 ? 1 : 3;
        g.setClip(18 + this.buttonPanel.widths[4], 56 + this.buttonPanel.heights[0], this.buttonPanel.widths[0] - this.buttonPanel.widths[4] - this.buttonPanel.widths[3], 11);
        GameCanvas.fillTiledImage(g, this.barImages[n], 18 + this.buttonPanel.widths[4], 56 + this.buttonPanel.heights[0], this.buttonPanel.widths[0] - this.buttonPanel.widths[4] - this.buttonPanel.widths[3], 11);
        g.setClip(18 + this.buttonPanel.widths[4], 56 + this.buttonPanel.heights[0] + 11, this.buttonPanel.widths[0] - this.buttonPanel.widths[4] - this.buttonPanel.widths[3], 9);
        GameCanvas.tileImageRow(g, this.barImages[n2], 18 + this.buttonPanel.widths[4], 56 + this.buttonPanel.heights[0] + 11, this.buttonPanel.widths[0] - this.buttonPanel.widths[4] - this.buttonPanel.widths[3], 9);
        this.clipScreen(g);
        this.drawFrame(g, 18, 56, (byte)0, null);
        TextRenderer.drawString(this.labels2[33], 18 + this.buttonPanel.widths[0] + 10, 56 + (this.buttonPanel.heights[0] + this.buttonPanel.heights[1] + this.buttonPanel.heights[3] + this.buttonPanel.heights[5]) / 2, 6);
        if (this.checked2) {
            TextRenderer.drawString("V", 18 + this.buttonPanel.widths[0] / 2, 56 + (this.buttonPanel.heights[0] + this.buttonPanel.heights[1] + this.buttonPanel.heights[3] + this.buttonPanel.heights[5]) / 2, 3);
        }
        n = this.menuIndex == 30 ? 0 : 2;
        n2 = this.menuIndex == 30 ? 1 : 3;
        g.setClip(18 + this.buttonPanel.widths[4], 92 + this.buttonPanel.heights[0], this.buttonPanel.widths[0] - this.buttonPanel.widths[4] - this.buttonPanel.widths[3], 11);
        GameCanvas.fillTiledImage(g, this.barImages[n], 18 + this.buttonPanel.widths[4], 92 + this.buttonPanel.heights[0], this.buttonPanel.widths[0] - this.buttonPanel.widths[4] - this.buttonPanel.widths[3], 11);
        g.setClip(18 + this.buttonPanel.widths[4], 92 + this.buttonPanel.heights[0] + 11, this.buttonPanel.widths[0] - this.buttonPanel.widths[4] - this.buttonPanel.widths[3], 9);
        GameCanvas.tileImageRow(g, this.barImages[n2], 18 + this.buttonPanel.widths[4], 92 + this.buttonPanel.heights[0] + 11, this.buttonPanel.widths[0] - this.buttonPanel.widths[4] - this.buttonPanel.widths[3], 9);
        this.clipScreen(g);
        this.drawFrame(g, 18, 92, (byte)0, null);
        TextRenderer.drawString(this.labels2[34], 18 + this.buttonPanel.widths[0] + 10, 92 + (this.buttonPanel.heights[0] + this.buttonPanel.heights[1] + this.buttonPanel.heights[3] + this.buttonPanel.heights[5]) / 2, 6);
        if (this.checked3) {
            TextRenderer.drawString("V", 18 + this.buttonPanel.widths[0] / 2, 92 + (this.buttonPanel.heights[0] + this.buttonPanel.heights[1] + this.buttonPanel.heights[3] + this.buttonPanel.heights[5]) / 2, 3);
        }
        n = this.menuIndex == 31 ? 0 : 2;
        n2 = this.menuIndex == 31 ? 1 : 3;
        g.setClip(18 + this.buttonPanel.widths[4], 128 + this.buttonPanel.heights[0], this.buttonPanel.widths[0] - this.buttonPanel.widths[4] - this.buttonPanel.widths[3], 11);
        GameCanvas.fillTiledImage(g, this.barImages[n], 18 + this.buttonPanel.widths[4], 128 + this.buttonPanel.heights[0], this.buttonPanel.widths[0] - this.buttonPanel.widths[4] - this.buttonPanel.widths[3], 11);
        g.setClip(18 + this.buttonPanel.widths[4], 128 + this.buttonPanel.heights[0] + 11, this.buttonPanel.widths[0] - this.buttonPanel.widths[4] - this.buttonPanel.widths[3], 9);
        GameCanvas.tileImageRow(g, this.barImages[n2], 18 + this.buttonPanel.widths[4], 128 + this.buttonPanel.heights[0] + 11, this.buttonPanel.widths[0] - this.buttonPanel.widths[4] - this.buttonPanel.widths[3], 9);
        this.clipScreen(g);
        this.drawFrame(g, 18, 128, (byte)0, null);
        TextRenderer.drawString(this.labels2[35], 18 + this.buttonPanel.widths[0] + 10, 128 + (this.buttonPanel.heights[0] + this.buttonPanel.heights[1] + this.buttonPanel.heights[3] + this.buttonPanel.heights[5]) / 2, 6);
        if (this.checked4) {
            TextRenderer.drawString("V", 18 + this.buttonPanel.widths[0] / 2, 128 + (this.buttonPanel.heights[0] + this.buttonPanel.heights[1] + this.buttonPanel.heights[3] + this.buttonPanel.heights[5]) / 2, 3);
        }
        // The soft-key bar is drawn only while no transition runs. It tiles layout piece 18 across
        // the full 176 px width. Its top is 220 - heights[2] + heights[16] - heights[18], so the
        // piece's bottom edge lands at 220 - heights[2] + heights[16].
        if (this.transition == 0) {
            this.clipScreen(g);
            GameCanvas.drawTiledWrap(g, 0, 220 - this.mainLayout.heights[2] + this.mainLayout.heights[16] - this.mainLayout.heights[18], 176, this.mainLayout.image, this.mainLayout.srcX[18], this.mainLayout.srcY[18], this.mainLayout.widths[18], this.mainLayout.heights[18], false);
            this.drawMenuWithLabel(g, this.labels2[1], true);
            this.drawMenuWithLabel(g, this.labels2[20], false);
        }
    }

    /**
     * Battle menu with two entries, selected by menuIndex 32 and 33.
     */
    private void drawBattle(Graphics g) {
        GameCanvas.clearScreen(g);
        this.clipScreen(g);
        GameCanvas.tileImage(g, this.background2, 0, 0, 176, 220);
        this.drawTitleBar(g, "\u0417\u0430\u043b \u0431\u043e\u0435\u0432");
        // Label width is the 118 px window width minus both side borders and a 4 px margin. The x
        // value below is the window's left edge at 27, plus its left border, plus 2.
        int n = 118 - this.menuLayout.widths[2] - this.menuLayout.widths[4] - 4;
        int n2 = 25 + this.menuLayout.heights[0] + this.bottomMenu.heights[0];
        TextRenderer.setFont(1);
        // setFont(1) must come before getLineHeight, because the row spacing is taken from the
        // active font.
        int n3 = TextRenderer.getLineHeight();
        int n4 = 27 + this.menuLayout.widths[2] + 2;
        this.drawDialog(g);
        // Rows stack at n2 + n3 * k, so adding an entry means taking the next multiple of the line
        // height.
        this.drawLabelBox(g, n, n3, n4, n2, this.highlightColor, this.labels2[36], 1, this.menuIndex == 32);
        this.drawLabelBox(g, n, n3, n4, n2 + n3, this.highlightColor, this.labels2[37], 1, this.menuIndex == 33);
        // The portrait frame is drawn after the list so it lies on top of it.
        if (this.busy2) {
            this.drawPortraitFrame(g);
        }
        if (this.transition == 0) {
            this.clipScreen(g);
            GameCanvas.drawTiledWrap(g, 0, 220 - this.mainLayout.heights[2] + this.mainLayout.heights[16] - this.mainLayout.heights[18], 176, this.mainLayout.image, this.mainLayout.srcX[18], this.mainLayout.srcY[18], this.mainLayout.widths[18], this.mainLayout.heights[18], false);
            this.drawMenuWithLabel(g, this.labels2[1], true);
            this.drawMenuWithLabel(g, this.labels2[20], false);
        }
    }

    /**
     * Chat screen. The header shows the current number of entries. The scroll offsets decide which
     * part of the frame and the text is visible.
     */
    private void drawChat(Graphics g) {
        GameCanvas.clearScreen(g);
        this.clipScreen(g);
        GameCanvas.tileImage(g, this.background2, 0, 0, 176, 220);
        this.drawTitleBar(g, "\u0427\u0430\u0442");
        TextRenderer.drawString(new StringBuffer().append("\u0410\u0439\u043c\u043e\u043d\u044b: ").append(this.entries.size()).toString(), 88, 18, 17);
        this.drawFrameCorners(g, 176, 36, 132, this.scrollOffset3);
        GameCanvas.drawColoredLines(g, 5, 36, 162, 132, this.scrollOffset2, this.smallFont, this.font, 0xFFFFFF);
        if (this.inSubMenu) {
            // The submenu window is drawn over the chat text at (27, 70), 118x80. Its two entries
            // are selected by menuIndex 34 and 35.
            this.drawWindow(g, 27, 70, 118, 80);
            int n = 118 - this.menuLayout.widths[2] - this.menuLayout.widths[4] - 4;
            int n2 = 70 + this.menuLayout.heights[0] + this.bottomMenu.heights[0];
            TextRenderer.setFont(1);
            int n3 = TextRenderer.getLineHeight();
            int n4 = 27 + this.menuLayout.widths[2] + 2;
            this.drawLabelBox(g, n, n3, n4, n2, this.highlightColor, this.labels2[38], 1, this.menuIndex == 34);
            this.drawLabelBox(g, n, n3, n4, n2 + n3, this.highlightColor, this.labels2[39], 1, this.menuIndex == 35);
        }
        if (this.transition == 0) {
            this.clipScreen(g);
            GameCanvas.drawTiledWrap(g, 0, 220 - this.mainLayout.heights[2] + this.mainLayout.heights[16] - this.mainLayout.heights[18], 176, this.mainLayout.image, this.mainLayout.srcX[18], this.mainLayout.srcY[18], this.mainLayout.widths[18], this.mainLayout.heights[18], false);
            // Soft-key labels change with the submenu: 6 and 20 while it is open, 1 and 50
            // otherwise.
            this.drawMenuWithLabel(g, this.labels2[this.inSubMenu ? 6 : 1], true);
            this.drawMenuWithLabel(g, this.labels2[this.inSubMenu ? 20 : 50], false);
        }
    }

    /**
     * Shop menu with five entries. menuIndex 36..40 map in order to labels2 44..48.
     */
    private void drawShop(Graphics g) {
        GameCanvas.clearScreen(g);
        this.clipScreen(g);
        GameCanvas.tileImage(g, this.background2, 0, 0, 176, 220);
        this.drawTitleBar(g, "\u041c\u0430\u0433\u0430\u0437\u0438\u043d");
        int n = 118 - this.menuLayout.widths[2] - this.menuLayout.widths[4] - 4;
        int n2 = 25 + this.menuLayout.heights[0] + this.bottomMenu.heights[0];
        TextRenderer.setFont(1);
        int n3 = TextRenderer.getLineHeight();
        int n4 = 27 + this.menuLayout.widths[2] + 2;
        this.drawDialog(g);
        this.drawLabelBox(g, n, n3, n4, n2, this.highlightColor, this.labels2[44], 1, this.menuIndex == 36);
        this.drawLabelBox(g, n, n3, n4, n2 + n3, this.highlightColor, this.labels2[45], 1, this.menuIndex == 37);
        // Each further row is offset by one more line height from n2.
        this.drawLabelBox(g, n, n3, n4, n2 + n3 * 2, this.highlightColor, this.labels2[46], 1, this.menuIndex == 38);
        this.drawLabelBox(g, n, n3, n4, n2 + n3 * 3, this.highlightColor, this.labels2[47], 1, this.menuIndex == 39);
        this.drawLabelBox(g, n, n3, n4, n2 + n3 * 4, this.highlightColor, this.labels2[48], 1, this.menuIndex == 40);
        if (this.busy2) {
            this.drawPortraitFrame(g);
        }
        if (this.transition == 0) {
            this.clipScreen(g);
            GameCanvas.drawTiledWrap(g, 0, 220 - this.mainLayout.heights[2] + this.mainLayout.heights[16] - this.mainLayout.heights[18], 176, this.mainLayout.image, this.mainLayout.srcX[18], this.mainLayout.srcY[18], this.mainLayout.widths[18], this.mainLayout.heights[18], false);
            this.drawMenuWithLabel(g, this.labels2[1], true);
            this.drawMenuWithLabel(g, this.labels2[20], false);
        }
    }

}
