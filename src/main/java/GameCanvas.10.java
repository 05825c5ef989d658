import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All drawing below assumes a fixed 176x220 screen.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public I_Fighters fighters = null;
    public boolean paused = false;
    private String[] labels = new String[53];
    private String[] labels2 = new String[55];
    private long frameTime = 0L;
    /**
     * This is the width of the side panel drawn by drawMenuWithLabel.
     */
    private int splitX = 80;
    private Image background;
    private Image[] barImages = new Image[4];
    private Layout mainLayout = null;
    private Layout boxPanel = null;
    private Layout layout = null;
    private Layout menuLayout = null;
    private Layout bottomMenu = null;
    private Layout buttonPanel = null;
    private Image cursorImage = null;
    private Image barBack = null;
    /**
     * These hold the three bar pieces used by drawBar: index 0 is the left cap, 1 the middle and 2
     * the right cap. barSizes holds their heights.
     */
    public short[] srcX = null;
    public short[] srcY = null;
    public short[] srcWidth = null;
    public short[] barSizes = null;
    private Image fontImage = null;
    /**
     * These give the source rectangle of the portrait tile, one entry for each animFrame value
     * 0..4.
     */
    public byte[] offsetX = new byte[5];
    public byte[] offsetY = new byte[5];
    public byte[] tileW = new byte[5];
    public byte[] heights = new byte[5];
    private int animFrame = 0;
    public Font bodyFont;
    private String confirmText = null;
    private Image[] buttonImages = new Image[3];
    public Image[] digitImages = new Image[6];

    /**
     * animFrame indexes the five-entry tile arrays, so it must stay in 0..4.
     */
    private void drawPortraitFrame(Graphics g) {
        clipScreen(g);
        g.setColor(0xFFFFFF);
        // The tile is centred on (88,110), the middle of the 176x220 screen, with a 5-pixel
        // margin. For example, a 40x30 tile gives a box at (63,90) sized 50x40. drawRect then
        // outlines it, reaching one pixel further right and down.
        g.fillRect(88 - this.tileW[this.animFrame] / 2 - 5, 110 - this.heights[this.animFrame] / 2 - 5, this.tileW[this.animFrame] + 10, this.heights[this.animFrame] + 10);
        g.setColor(0);
        g.drawRect(88 - this.tileW[this.animFrame] / 2 - 5, 110 - this.heights[this.animFrame] / 2 - 5, this.tileW[this.animFrame] + 10, this.heights[this.animFrame] + 10);
        drawImageRegion(g, this.fontImage, 88 - this.tileW[this.animFrame] / 2, 110 - this.heights[this.animFrame] / 2, this.offsetX[this.animFrame], this.offsetY[this.animFrame], this.tileW[this.animFrame], this.heights[this.animFrame]);
    }

    /**
     * imageIndex picks one of the three buttonImages. The text area starts 5 pixels right of the
     * image and always ends at x=166, whatever the image width. The caller's clip is saved and
     * restored.
     */
    private void drawInfoPanel(Graphics g, int width, int imageIndex) {
        int osx = g.getClipX();
        int osy = g.getClipY();
        int osw = g.getClipWidth();
        int osh = g.getClipHeight();
        TextRenderer.setFont(0x01);
        TextRenderer.setColor(2);
        TextRenderer.setSpacing(2);
        drawFramedPanel(g, 5, 70, 166, 60, 52, 0, width, false);
        // Anchor 20 is TOP|LEFT, so the image's top-left corner lands at (13,80).
        g.drawImage(this.buttonImages[imageIndex], 13, 80, 20);
        g.setClip(18 + this.buttonImages[imageIndex].getWidth(), 77, 148 - this.buttonImages[imageIndex].getWidth(), 60);
        TextRenderer.setBounds(18 + this.buttonImages[imageIndex].getWidth(), 77, 148 - this.buttonImages[imageIndex].getWidth(), 60);
        TextRenderer.drawWrapped(this.confirmText, 0, 17, true);
        g.setClip(osx, osy, osw, osh);
    }

    /**
     * The top band is filled from barImages 0 or 2 and the bottom band from 1 or 3. Style 0 picks
     * the first of each pair and any other value picks the second. Each band is clipped so its
     * tiles cannot spill into the other.
     */
    private void drawPanel(Graphics g, int digitIndex, int x, int y, int width, int topHeight, int bottomHeight, int style) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        g.setClip(x, y, width, topHeight);
        fillTiledImage(g, this.barImages[style == 0 ? 0 : 2], x, y, width, topHeight);
        g.setClip(x, y + topHeight, width, bottomHeight);
        Image current;
        // The third argument is the end x, x + width, not a width.
        drawTiledWrap(g, x, y + topHeight, x + width, current = this.barImages[style == 0 ? 1 : 3], 0, 0, current.getWidth(), current.getHeight(), true);
        // The clip is widened to the whole panel so the digit, centred with anchor 3
        // (HCENTER|VCENTER), can cross both bands. digitIndex must be 0..5.
        g.setClip(x, y, width, bottomHeight + topHeight);
        g.drawImage(this.digitImages[digitIndex], x + width / 2, y + (bottomHeight + topHeight) / 2, 3);
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    /**
     * Draws one row of tiles from x up to, but not including, the end x passed as width. width2
     * and height give the source tile size. Whole tiles are drawn while one more still ends
     * strictly before the end, then the rest is drawn as a narrower tile. Nothing is drawn when
     * the end is at or left of x.
     */
    private static void drawTiledWrap(Graphics g, int x, int y, int width, Image currentImage, int srcX, int srcY, int width2, int height, boolean stretchToWidth) {
        if (!stretchToWidth) {
            while (x + width2 < width) {
                g.drawRegion(currentImage, srcX, srcY, width2, height, 0, x, y, 20);
                x += width2;
            }
            if (width - x > 0) {
                g.drawRegion(currentImage, srcX, srcY, width - x, height, 0, x, y, 20);
            }
        } else {
            // start inside the tile so the pattern lines up with the image grid
            int localSrcX = x - (x / currentImage.getWidth() * currentImage.getWidth());
            while (x + width2 < width) {
                g.drawRegion(currentImage, srcX + localSrcX, srcY, width2 - localSrcX, height, 0, x, y, 20);
                x += width2 - localSrcX;
                // Only the first tile is offset; every later tile is drawn from srcX.
                localSrcX = 0;
            }
            if (width - x > 0) {
                g.drawRegion(currentImage, srcX + localSrcX, srcY, width - x - localSrcX, height, 0, x, y, 20);
            }
        }
    }

    /**
     * This is the vertical form of drawTiledWrap. The third argument is the end y, not a width; r
     * is the tile width and height the tile height. The last row is cut to end minus y, and
     * nothing is drawn if the end is at or above y.
     */
    private static void drawTiledY(Graphics g, int x, int y, int width, Image currentImage, int srcX, int srcY, int r, int height) {
        while (y + height < width) {
            g.drawRegion(currentImage, srcX, srcY, r, height, 0, x, y, 20);
            y += height;
        }
        if (width - y > 0) {
            g.drawRegion(currentImage, srcX, srcY, r, width - y, 0, x, y, 20);
        }
    }

    /**
     * Fills nothing. It only selects black and resets the clip to the full 176x220 screen.
     */
    private static void clearScreen(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Builds a bar from three source pieces in srcX/srcY/srcWidth/barSizes: index 0 is the left
     * cap at x, index 2 is the right cap ending at endX, and index 1 is tiled between them. For
     * example, x=10 and endX=100 with 8-pixel caps and a 16-pixel middle fill 18..92 with whole
     * tiles at 18, 34, 50 and 66, then a 10-pixel remainder. If endX - x is less than both caps
     * together, the caps overlap and no middle is drawn.
     */
    private void drawBar(Graphics g, Image currentImage, int x, int y, int endX) {
        g.drawRegion(currentImage, this.srcX[0], this.srcY[0], this.srcWidth[0], this.barSizes[0], 0, x, y, 20);
        g.drawRegion(currentImage, this.srcX[2], this.srcY[2], this.srcWidth[2], this.barSizes[2], 0, endX - this.srcWidth[2], y, 20);
        drawTiledWrap(g, x + this.srcWidth[0], y, endX - this.srcWidth[2], currentImage, this.srcX[1], this.srcY[1], this.srcWidth[1], this.barSizes[1], false);
    }

    /**
     * splitX is the panel width. The left variant covers x 0..splitX with the even mainLayout
     * parts, and the right variant mirrors it over 176-splitX..176 with the odd parts. Parts 16
     * and 17 are tiled along the bottom and just above the bar.
     */
    private void drawMenuWithLabel(Graphics g, String str, boolean isLeftAligned) {
        int screenWidth = this.splitX;
        int osx = g.getClipX();
        int osy = g.getClipY();
        int ow = g.getClipWidth();
        int oh = g.getClipHeight();
        int startX;
        int endX;
        int y;
        if (isLeftAligned) {
            // left side panel
            this.mainLayout.drawPart(g, 0, 0, 220 - this.mainLayout.partHeight[0]);
            this.mainLayout.drawPart(g, 2, this.mainLayout.partWidth[0], 220 - this.mainLayout.partHeight[2]);
            this.mainLayout.drawPart(g, 4, this.mainLayout.partWidth[0], 220 - this.mainLayout.partHeight[2] - this.mainLayout.partHeight[4] - barSizes[0]);
            this.mainLayout.drawPart(g, 6, this.mainLayout.partWidth[0], 220 - this.mainLayout.partHeight[2] - barSizes[0]);
            this.mainLayout.drawPart(g, 8, this.mainLayout.partWidth[0], 220 - this.mainLayout.partHeight[2] - this.mainLayout.partHeight[8]);
            this.mainLayout.drawPart(g, 10, screenWidth - this.mainLayout.partWidth[10], 220 - this.mainLayout.partHeight[2] + this.mainLayout.partHeight[16] - this.mainLayout.partHeight[10]);
            this.mainLayout.drawPart(g, 14, screenWidth - this.mainLayout.partWidth[10] - this.mainLayout.partWidth[14], 220 - this.mainLayout.partHeight[2] + this.mainLayout.partHeight[16] - this.mainLayout.partHeight[14]);
            this.mainLayout.drawPart(g, 12, screenWidth - this.mainLayout.partWidth[10] - this.mainLayout.partWidth[12], 220 - this.mainLayout.partHeight[2] + this.mainLayout.partHeight[16] - this.mainLayout.partHeight[10]);
            drawTiledWrap(g, this.mainLayout.partWidth[0] + this.mainLayout.partWidth[2], 220 - this.mainLayout.partHeight[2], screenWidth - this.mainLayout.partWidth[10] - this.mainLayout.partWidth[14], this.mainLayout.image, this.mainLayout.partX[16], this.mainLayout.partY[16], this.mainLayout.partWidth[16], this.mainLayout.partHeight[16], false);
            drawTiledWrap(g, this.mainLayout.partWidth[0] + this.mainLayout.partWidth[4], 220 - this.mainLayout.partHeight[2] - barSizes[0] - this.mainLayout.partHeight[17], screenWidth - this.mainLayout.partWidth[10] - this.mainLayout.partWidth[12], this.mainLayout.image, this.mainLayout.partX[17], this.mainLayout.partY[17], this.mainLayout.partWidth[17], this.mainLayout.partHeight[17], false);
            // The bar sits barSizes[0] above the bottom part, while the label below is clipped to
            // barSizes[1].
            y = 220 - this.mainLayout.partHeight[2] - barSizes[0];
            startX = this.mainLayout.partWidth[0];
            endX = screenWidth - this.mainLayout.partWidth[10];
        } else {
            // right side panel
            this.mainLayout.drawPart(g, 1, 176 - this.mainLayout.partWidth[1], 220 - this.mainLayout.partHeight[1]);
            this.mainLayout.drawPart(g, 3, 176 - this.mainLayout.partWidth[1] - this.mainLayout.partWidth[3], 220 - this.mainLayout.partHeight[3]);
            this.mainLayout.drawPart(g, 5, 176 - this.mainLayout.partWidth[1] - this.mainLayout.partWidth[5], 220 - this.mainLayout.partHeight[3] - this.mainLayout.partHeight[5] - barSizes[0]);
            this.mainLayout.drawPart(g, 7, 176 - this.mainLayout.partWidth[1] - this.mainLayout.partWidth[7], 220 - this.mainLayout.partHeight[3] - barSizes[0]);
            this.mainLayout.drawPart(g, 9, 176 - this.mainLayout.partWidth[1] - this.mainLayout.partWidth[9], 220 - this.mainLayout.partHeight[3] - this.mainLayout.partHeight[9]);
            this.mainLayout.drawPart(g, 11, 176 - screenWidth, 220 - this.mainLayout.partHeight[3] + this.mainLayout.partHeight[16] - this.mainLayout.partHeight[11]);
            this.mainLayout.drawPart(g, 15, 176 - screenWidth + this.mainLayout.partWidth[11], 220 - this.mainLayout.partHeight[3] + this.mainLayout.partHeight[16] - this.mainLayout.partHeight[15]);
            this.mainLayout.drawPart(g, 13, 176 - screenWidth + this.mainLayout.partWidth[11], 220 - this.mainLayout.partHeight[3] + this.mainLayout.partHeight[16] - this.mainLayout.partHeight[11]);
            drawTiledWrap(g, 176 - screenWidth + this.mainLayout.partWidth[11] + this.mainLayout.partWidth[15], 220 - this.mainLayout.partHeight[3], 176 - this.mainLayout.partWidth[1] - this.mainLayout.partWidth[3], this.mainLayout.image, this.mainLayout.partX[16], this.mainLayout.partY[16], this.mainLayout.partWidth[16], this.mainLayout.partHeight[16], false);
            drawTiledWrap(g, 176 - screenWidth + this.mainLayout.partWidth[11] + this.mainLayout.partWidth[13], 220 - this.mainLayout.partHeight[3] - barSizes[0] - this.mainLayout.partHeight[17], 176 - this.mainLayout.partWidth[1] - this.mainLayout.partWidth[5], this.mainLayout.image, this.mainLayout.partX[17], this.mainLayout.partY[17], this.mainLayout.partWidth[17], this.mainLayout.partHeight[17], false);
            y = 220 - this.mainLayout.partHeight[3] - barSizes[0];
            startX = 176 - screenWidth + this.mainLayout.partWidth[11];
            endX = 176 - this.mainLayout.partWidth[1];
        }
        int labelX = startX;
        int labelWidth = endX - startX;
        drawBar(g, this.cursorImage, startX, y, endX);
        TextRenderer.setFont(0x01);
        TextRenderer.setColor(2);
        TextRenderer.setSpacing(2);
        g.setClip(labelX, y, labelWidth, barSizes[1]);
        TextRenderer.drawString(str, labelX + labelWidth / 2, y + barSizes[1] / 2 - TextRenderer.getLineHeight() / 2, 0x11);
        g.setClip(osx, osy, ow, oh);
    }

    /**
     * x,y is the top-left corner and width,height the full outer size. The frame is built from
     * menuLayout parts 0-15 plus bottomMenu trims. The interior is filled last with a solid colour
     * over a rectangle that leaves out the top and bottom borders and the widths of parts 2 and 4.
     */
    private void drawWindow(Graphics g, int x, int y, int width, int height) {
        this.menuLayout.drawPart(g, 0, x, y);
        this.menuLayout.drawPart(g, 1, x + this.menuLayout.partWidth[0], y);
        this.menuLayout.drawPart(g, 2, x, y + this.menuLayout.partHeight[0]);
        this.menuLayout.drawPart(g, 9, x + this.menuLayout.partWidth[2], y + this.menuLayout.partHeight[0]);
        this.menuLayout.drawPart(g, 3, x + width - this.menuLayout.partWidth[4] - this.menuLayout.partWidth[10], y + this.menuLayout.partHeight[0] - this.menuLayout.partHeight[3]);
        drawTiledWrap(g, x + this.menuLayout.partWidth[0] + this.menuLayout.partWidth[1], y + this.menuLayout.partHeight[0] - this.menuLayout.partHeight[13], x + width - this.menuLayout.partWidth[4] - this.menuLayout.partWidth[10], this.menuLayout.image, this.menuLayout.partX[13], this.menuLayout.partY[13], this.menuLayout.partWidth[13], this.menuLayout.partHeight[13], false);
        this.menuLayout.drawPart(g, 4, x + width - this.menuLayout.partWidth[4], y + this.menuLayout.partHeight[0]);
        this.menuLayout.drawPart(g, 10, x + width - this.menuLayout.partWidth[4] - this.menuLayout.partWidth[10], y + this.menuLayout.partHeight[0]);
        this.menuLayout.drawPart(g, 5, x, y + height - this.menuLayout.partHeight[5]);
        this.menuLayout.drawPart(g, 6, x + this.menuLayout.partWidth[5], y + height - this.menuLayout.partHeight[6]);
        drawTiledWrap(g, x + this.menuLayout.partWidth[5] + this.menuLayout.partWidth[6], y + height - this.menuLayout.partHeight[6], x + width - this.menuLayout.partWidth[8] - this.menuLayout.partWidth[7], this.menuLayout.image, this.menuLayout.partX[16], this.menuLayout.partY[16], this.menuLayout.partWidth[16], this.menuLayout.partHeight[16], false);
        this.menuLayout.drawPart(g, 8, x + width - this.menuLayout.partWidth[8], y + height - this.menuLayout.partHeight[8]);
        this.menuLayout.drawPart(g, 7, x + width - this.menuLayout.partWidth[8] - this.menuLayout.partWidth[7], y + height - this.menuLayout.partHeight[7]);
        this.menuLayout.drawPart(g, 11, x + this.menuLayout.partWidth[5], y + height - this.menuLayout.partHeight[6] - this.menuLayout.partHeight[11]);
        this.menuLayout.drawPart(g, 12, x + width - this.menuLayout.partWidth[8] - this.menuLayout.partWidth[12], y + height - this.menuLayout.partHeight[7] - this.menuLayout.partHeight[12]);
        // Both side edges are tiled down to the top of the bottom corners, parts 5 and 8.
        drawTiledY(g, x + this.menuLayout.partWidth[2] - this.menuLayout.partWidth[14], y + this.menuLayout.partHeight[0] + this.menuLayout.partHeight[2], y + height - this.menuLayout.partHeight[5], this.menuLayout.image, this.menuLayout.partX[14], this.menuLayout.partY[14], this.menuLayout.partWidth[14], this.menuLayout.partHeight[14]);
        drawTiledY(g, x + width - this.menuLayout.partWidth[4], y + this.menuLayout.partHeight[0] + this.menuLayout.partHeight[4], y + height - this.menuLayout.partHeight[8], this.menuLayout.image, this.menuLayout.partX[15], this.menuLayout.partY[15], this.menuLayout.partWidth[15], this.menuLayout.partHeight[15]);
        this.bottomMenu.drawPart(g, 0, x + this.menuLayout.partWidth[2], y + this.menuLayout.partHeight[0]);
        this.bottomMenu.drawPart(g, 1, x + width - this.menuLayout.partWidth[4] - this.bottomMenu.partWidth[1], y + this.menuLayout.partHeight[0]);
        drawTiledWrap(g, x + this.menuLayout.partWidth[2] + this.bottomMenu.partWidth[0], y + this.menuLayout.partHeight[0], x + width - this.menuLayout.partWidth[4] - this.bottomMenu.partWidth[1], this.bottomMenu.image, this.bottomMenu.partX[2], this.bottomMenu.partY[2], this.bottomMenu.partWidth[2], this.bottomMenu.partHeight[2], false);
        this.bottomMenu.drawPart(g, 3, x + this.menuLayout.partWidth[2], y + height - this.menuLayout.partHeight[6] - this.bottomMenu.partHeight[3]);
        this.bottomMenu.drawPart(g, 4, x + width - this.menuLayout.partWidth[4] - this.bottomMenu.partWidth[4], y + height - this.menuLayout.partHeight[6] - this.bottomMenu.partHeight[4]);
        drawTiledWrap(g, x + this.menuLayout.partWidth[2] + this.bottomMenu.partWidth[3], y + height - this.menuLayout.partHeight[6] - this.bottomMenu.partHeight[5], x + width - this.menuLayout.partWidth[4] - this.bottomMenu.partWidth[4], this.bottomMenu.image, this.bottomMenu.partX[5], this.bottomMenu.partY[5], this.bottomMenu.partWidth[5], this.bottomMenu.partHeight[5], false);
        this.bottomMenu.drawPart(g, 6, x + this.menuLayout.partWidth[2], y + height - this.menuLayout.partHeight[6] - this.bottomMenu.partHeight[3] - this.bottomMenu.partHeight[6]);
        this.bottomMenu.drawPart(g, 7, x + width - this.menuLayout.partWidth[4] - this.bottomMenu.partWidth[7], y + height - this.menuLayout.partHeight[6] - this.bottomMenu.partHeight[3] - this.bottomMenu.partHeight[7]);
        drawTiledWrap(g, x + this.menuLayout.partWidth[2] + this.bottomMenu.partWidth[3], y + height - this.menuLayout.partHeight[6] - this.bottomMenu.partHeight[5] - this.bottomMenu.partHeight[8], x + width - this.menuLayout.partWidth[4] - this.bottomMenu.partWidth[7], this.bottomMenu.image, this.bottomMenu.partX[8], this.bottomMenu.partY[8], this.bottomMenu.partWidth[8], this.bottomMenu.partHeight[8], false);
        g.setColor(9242119);
        g.fillRect(x + this.menuLayout.partWidth[2], y + this.menuLayout.partHeight[0] + this.bottomMenu.partHeight[0], width - this.menuLayout.partWidth[2] - this.menuLayout.partWidth[4], height - this.bottomMenu.partHeight[0] - this.bottomMenu.partHeight[3] - this.bottomMenu.partHeight[8] - this.menuLayout.partHeight[0] - this.menuLayout.partHeight[6]);
    }

    private void drawDialog(Graphics g) {
        // This window is fixed to span x 27..145 and y 25..163.
        drawWindow(g, 27, 25, 118, 138);
    }

    private void drawMessageBox(Graphics g, String str, int width, int x, int y, boolean isLabeled, boolean usePlainLayout, boolean overrideLayout) {
        int osx = g.getClipX();
        int osy = g.getClipY();
        int ow = g.getClipWidth();
        int oh = g.getClipHeight();
        int barX = x;
        int barY = y;
        this.boxPanel.drawPart(g, 1, barX, barY);
        this.boxPanel.drawPart(g, 3, barX + this.boxPanel.partWidth[1], barY);
        this.boxPanel.drawPart(g, 4, barX + this.boxPanel.partWidth[1], barY + this.boxPanel.partHeight[3]);
        // The += inside the argument moves barY down by part 1's height before part 0 is drawn.
        // The calls for parts 2, 5, 7, 6, 10 and 8 are placed from this shifted value, so moving
        // this call moves them too.
        this.boxPanel.drawPart(g, 0, barX, barY += this.boxPanel.partHeight[1]);
        this.boxPanel.drawPart(g, 2, barX + this.boxPanel.partWidth[0], barY + this.boxPanel.partHeight[0] - this.boxPanel.partHeight[2]);
        this.boxPanel.drawPart(g, 5, barX + this.boxPanel.partWidth[0], barY + this.boxPanel.partHeight[0] - this.boxPanel.partHeight[2] - this.boxPanel.partHeight[5]);
        this.boxPanel.drawPart(g, 7, barX + width - this.boxPanel.partWidth[7], barY - this.boxPanel.partHeight[7]);
        this.boxPanel.drawPart(g, 6, barX + width - this.boxPanel.partWidth[6], barY);
        this.boxPanel.drawPart(g, 10, barX + width - this.boxPanel.partWidth[7] - this.boxPanel.partWidth[10], barY - this.boxPanel.partHeight[7]);
        this.boxPanel.drawPart(g, 8, barX + width - this.boxPanel.partWidth[6] - this.boxPanel.partWidth[8], barY + this.boxPanel.partHeight[6] - this.boxPanel.partHeight[8]);
        this.boxPanel.drawPart(g, 9, barX + width - this.boxPanel.partWidth[6] - this.boxPanel.partWidth[8] - this.boxPanel.partWidth[9], y + this.boxPanel.partHeight[0] + this.boxPanel.partHeight[1] - this.boxPanel.partHeight[2]);
        drawTiledWrap(g, x + this.boxPanel.partWidth[0] + this.boxPanel.partWidth[2], y + this.boxPanel.partHeight[0] + this.boxPanel.partHeight[1] - this.boxPanel.partHeight[2], x + width - this.boxPanel.partWidth[6] - this.boxPanel.partWidth[8] - this.boxPanel.partWidth[9], this.boxPanel.image, this.boxPanel.partX[11], this.boxPanel.partY[11], this.boxPanel.partWidth[11], this.boxPanel.partHeight[11], false);
        drawTiledWrap(g, x + this.boxPanel.partWidth[1] + this.boxPanel.partWidth[3], y + this.boxPanel.partHeight[3] - this.boxPanel.partHeight[12], x + width - this.boxPanel.partWidth[7] - this.boxPanel.partWidth[10], this.boxPanel.image, this.boxPanel.partX[12], this.boxPanel.partY[12], this.boxPanel.partWidth[12], this.boxPanel.partHeight[12], false);
        // barX and barY are reused as the bar origin: just below part 3, between parts 1 and 7.
        barY = y + this.boxPanel.partHeight[3];
        int barStart = x + this.boxPanel.partWidth[1];
        int barEnd = x + width - this.boxPanel.partWidth[7];
        barX = barStart;
        int barWidth = barEnd - barStart;
        drawBar(g, isLabeled ? this.cursorImage : this.barBack, barX, barY, barEnd);
        // Layout parts are drawn 2 pixels outside the box on both sides. Parts 1 and 3 start at
        // ty, and parts 0 and 2 end at it.
        if (overrideLayout) {
            int ty = y + this.boxPanel.partHeight[1];
            this.layout.drawPart(g, 1, x - 2 - this.layout.partWidth[1], ty);
            this.layout.drawPart(g, 0, x - 2 - this.layout.partWidth[0], ty - this.layout.partHeight[0]);
            this.layout.drawPart(g, 3, x + width + 2, ty);
            this.layout.drawPart(g, 2, x + width + 2, ty - this.layout.partHeight[2]);
        }
        TextRenderer.setFont(0x01);
        TextRenderer.setColor(2);
        TextRenderer.setSpacing(2);
        // The label is clipped to the height of the bar's middle piece. The caller's clip is put
        // back at the end.
        g.setClip(barX, barY, barWidth, barSizes[1]);
        if (!usePlainLayout) {
            TextRenderer.drawString(str, barX + barWidth / 2, barY + barSizes[1] / 2 - TextRenderer.getLineHeight() / 2, 0x11);
        } else {
            g.setColor(0xFFFFFF);
            g.setFont(this.bodyFont);
            // Anchor 0x21 is HCENTER|BOTTOM, so a bottom half a font height below the bar centre
            // centres the line vertically.
            g.drawString(str, barX + barWidth / 2, barY + barSizes[1] / 2 + this.bodyFont.getHeight() / 2, 0x21);
        }
        g.setClip(osx, osy, ow, oh);
    }

    /**
     * portraitImg may be null. When it is given it is drawn first, so the buttonPanel parts paint
     * over its edges. Bit 0 of frameFlags adds layout parts 0 and 1 on the left, and bit 1 adds
     * parts 2 and 3 on the right; both bits may be set.
     */
    private void drawFrame(Graphics g, int x, int y, byte frameFlags, Image portraitImg) {
        int osx = g.getClipX();
        int osy = g.getClipY();
        int ow = g.getClipWidth();
        int oh = g.getClipHeight();
        if (portraitImg != null) {
            g.drawImage(portraitImg, x + this.buttonPanel.partWidth[4], y + this.buttonPanel.partHeight[0], 20);
        }
        int osx2 = x;
        int osy2 = y;
        this.buttonPanel.drawPart(g, 0, osx2, osy2);
        this.buttonPanel.drawPart(g, 1, osx2, osy2 + this.buttonPanel.partHeight[0]);
        this.buttonPanel.drawPart(g, 2, osx2 + this.buttonPanel.partWidth[0] - this.buttonPanel.partWidth[2], osy2 + this.buttonPanel.partHeight[0]);
        this.buttonPanel.drawPart(g, 4, osx2, osy2 + this.buttonPanel.partHeight[0] + this.buttonPanel.partHeight[1]);
        this.buttonPanel.drawPart(g, 3, osx2 + this.buttonPanel.partWidth[0] - this.buttonPanel.partWidth[3], osy2 + this.buttonPanel.partHeight[0] + this.buttonPanel.partHeight[2]);
        this.buttonPanel.drawPart(g, 6, osx2 + this.buttonPanel.partWidth[0] - this.buttonPanel.partWidth[6], osy2 + this.buttonPanel.partHeight[0] + this.buttonPanel.partHeight[2] + this.buttonPanel.partHeight[3]);
        this.buttonPanel.drawPart(g, 5, osx2 + this.buttonPanel.partWidth[0] - this.buttonPanel.partWidth[6] - this.buttonPanel.partWidth[5], osy2 + this.buttonPanel.partHeight[0] + this.buttonPanel.partHeight[2] + this.buttonPanel.partHeight[3] + this.buttonPanel.partHeight[6] - this.buttonPanel.partHeight[5]);
        if ((frameFlags & 1) != 0) {
            // osx2 is reused here to hold a y coordinate: the bottom of buttonPanel parts 0 and 1.
            osx2 = y + this.buttonPanel.partHeight[0] + this.buttonPanel.partHeight[1];
            this.layout.drawPart(g, 1, x - 2 - this.layout.partWidth[1], osx2);
            this.layout.drawPart(g, 0, x - 2 - this.layout.partWidth[0], osx2 - this.layout.partHeight[0]);
        }
        if ((frameFlags & 2) != 0) {
            osx2 = y + this.buttonPanel.partHeight[0] + this.buttonPanel.partHeight[1];
            this.layout.drawPart(g, 3, x + this.buttonPanel.partWidth[0] + 2, osx2);
            this.layout.drawPart(g, 2, x + this.buttonPanel.partWidth[0] + 2, osx2 - this.layout.partHeight[2]);
        }
        g.setClip(osx, osy, ow, oh);
    }
}
