/*
 * Draws the skinned interface pieces of a 128 by 160 screen: tiled window borders, segmented bars,
 * bottom soft-key panels, labeled fields with optional side arrows, icon buttons and framed card
 * images. Each piece is built from frames of SpriteSet sheets plus stretches tiled by
 * drawHorizontalTiles or drawVerticalTiles, and the bar inside panels and fields comes from
 * drawSegmentedBar. The sheets, bar images, panel and frame images and the bar piece arrays are
 * shared state that must be loaded before any drawing method runs. Methods that narrow the clip
 * save it on entry and restore it before returning; clearScreen instead sets it to the full
 * screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends Canvas implements Runnable {
    public I_Fighters midlet = null;
    private String[] screenLabels = new String[53];
    public long sleepTime = 0L;
    private long previousTime = 0L;
    /**
     * Width in pixels of the soft-key panel drawn by drawSoftKeyLabel, measured from whichever
     * screen edge the panel is anchored to.
     */
    private int headerPanelWidth = 60;
    /**
     * Tile images for drawIconButton: entries 0 and 2 fill the upper area, entries 1 and 3 the
     * strip below it.
     */
    private Image panelImages[] = new Image[4];
    /**
     * Soft-key panel sheet for drawSoftKeyLabel, which reads frames 0 to 17: even frames for the
     * left panel, odd frames for the right one, and 16 and 17 as shared tiled strips.
     */
    private SpriteSet bottomBar = null;
    /**
     * Field box sheet for drawLabeledField, which reads frames 0 to 12.
     */
    private SpriteSet boxSheet = null;
    /**
     * Arrow sheet read at frames 0 to 3: 0 and 1 form the left arrow, 2 and 3 the right one.
     */
    private SpriteSet arrowSheet = null;
    /**
     * Window border sheet for drawFrameBorder, which reads frames 0 to 16.
     */
    private SpriteSet cardSet = null;
    /**
     * Inner strip sheet for drawFrameBorder, which reads frames 0 to 8.
     */
    private SpriteSet buttonPanel = null;
    /**
     * Card frame sheet read at frames 0 to 6; frameWidth[0] also serves as the full frame width
     * for arrow placement.
     */
    private SpriteSet frameSet = null;
    /**
     * Bar image for soft-key panels and selected fields; barImage is used for unselected fields.
     */
    private Image barFillImage = null;
    private Image barImage = null;
    public short[] barPieceX = null;
    public short[] barPieceY = null;
    public short[] barPieceWidth = null;
    /**
     * Besides the piece heights, barSizes[0] sets how far the bar sits above the bottom edge in
     * soft-key panels, and barSizes[1] is the clip and centering height for label text.
     */
    public short[] barSizes = null;
    /**
     * Used only by drawLabeledField when largeText is true, so it must be set before that path
     * runs.
     */
    public Font largeFont;
    /**
     * Indexed by the icon argument of drawIconButton, so icon must be 0 to 5.
     */
    public Image[] frameImages = new Image[6];

    /**
     * Draws a button in two stacked areas, the upper one width by height and a strip extra pixels
     * tall below it, then centers an icon over both. Each area is filled under its own clip, so
     * neither fill can spill into the other.
     */
    private void drawIconButton(Graphics graphics, int icon, int x, int y, int width, int height, int extra, int variant) {
        int clipXOld = graphics.getClipX();
        int clipYOld = graphics.getClipY();
        int clipWidthOld = graphics.getClipWidth();
        int clipHeightOld = graphics.getClipHeight();

        graphics.setClip(x, y, width, height);

        // Variant 0 uses images 0 and 1. Any other value uses 2 and 3, so panelImages must hold
        // four entries.
        Image topImage = panelImages[variant == 0 ? 0 : 2];
        // The clip set just above confines whatever tileImageClipped draws to the upper area.
        tileImageClipped(graphics, topImage, x, y, width, height);

        // With extra of 0 this clip is empty, so the strip below draws nothing.
        graphics.setClip(x, y + height, width, extra);

        Image bottomImage = panelImages[variant == 0 ? 1 : 3];
        int bottomY = y + height;
        // Wrap mode starts the pattern at the phase of x within the image width, so the strip
        // lines up with the image grid whatever x is.
        drawHorizontalTiles(graphics, x, bottomY, x + width, bottomImage,
                0, 0, bottomImage.getWidth(), bottomImage.getHeight(), true);

        graphics.setClip(x, y, width, extra + height);
        // Anchor VCENTER|HCENTER centers the icon on the combined area; with x 10, y 20, width 30,
        // height 12 and extra 8 the center is at (25, 30).
        graphics.drawImage(frameImages[icon], x + width / 2, y + (extra + height) / 2, Graphics.VCENTER | Graphics.HCENTER);

        graphics.setClip(clipXOld, clipYOld, clipWidthOld, clipHeightOld);
    }

    /**
     * Repeats the source region tileW by tileH from x toward endX at row y and crops the last copy
     * to fit. Anchor 20 is TOP|LEFT. Without wrap, x 10, endX 50 and tileW 16 draw full tiles at
     * 10 and 26 and an 8 pixel piece at 42; if endX is not greater than x nothing is drawn.
     */
    private static void drawHorizontalTiles(Graphics graphics, int x, int y, int endX, Image tileImage,
            int srcX, int srcY, int tileW, int tileH, boolean wrap) {
        if (!wrap) {
            for (; x + tileW < endX; x += tileW) {
                graphics.drawRegion(tileImage, srcX, srcY, tileW, tileH, 0, x, y, 20);
            }

            if (endX - x > 0) {
                graphics.drawRegion(tileImage, srcX, srcY, endX - x, tileH, 0, x, y, 20);
            }
        } else {
            // Start the first tile at the offset the x position has within the image width
            int imgWidth = tileImage.getWidth();
            // Integer division truncates, so for x 70 and image width 32 this gives 6; for
            // negative x the result is negative or zero.
            int modOffset = x - x / imgWidth * imgWidth;

            // With x 70, tileW 32, modOffset 6 and endX 130, the first piece reads 26 pixels from
            // srcX + 6 at 70, the next full tile lands at 96, and the loop stops at 128 because
            // 160 is not less than 130.
            while (x + tileW - modOffset < endX) {
                graphics.drawRegion(tileImage, srcX + modOffset, srcY, tileW - modOffset, tileH, 0, x, y, 20);
                x += tileW - modOffset;
                // Only the first piece is shifted; every later one starts at srcX.
                modOffset = 0;
            }

            // This piece covers exactly the remaining endX - x pixels, read from srcX + modOffset
            // when the loop has not run. If the span is empty or negative, nothing is drawn.
            if (endX - x > 0) {
                graphics.drawRegion(tileImage, srcX + modOffset, srcY, endX - x, tileH, 0, x, y, 20);
            }
        }
    }

    /**
     * Vertical counterpart of the non-wrapping horizontal case, cropping the last tile's height.
     * With y 0, endY 40 and tileH 16 it draws full tiles at 0 and 16 and an 8 pixel piece at 32.
     */
    private static void drawVerticalTiles(Graphics graphics, int x, int y, int endY, Image tileImage,
            int srcX, int srcY, int tileW, int tileH) {
        for (; y + tileH < endY; y += tileH) {
            graphics.drawRegion(tileImage, srcX, srcY, tileW, tileH, 0, x, y, 20);
        }

        if (endY - y > 0) {
            graphics.drawRegion(tileImage, srcX, srcY, tileW, endY - y, 0, x, y, 20);
        }
    }

    /**
     * Sets the color to 0, black, and the clip to the whole 128 by 160 screen, so drawing after it
     * is no longer limited by an earlier clip.
     */
    private static void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 128, 160);
    }

    /**
     * Piece i's source x, y, width and height are barPieceX[i], barPieceY[i], barPieceWidth[i] and
     * barSizes[i]. Piece 0 is the left end, piece 2 the right end, and piece 1 is tiled between
     * them. All four arrays need at least three entries.
     */
    private void drawSegmentedBar(Graphics graphics, Image barImg, int startX, int y, int endX) {
        // The left end is drawn at startX and the right end so that its right edge lands exactly
        // on endX.
        graphics.drawRegion(barImg, barPieceX[0], barPieceY[0], barPieceWidth[0], barSizes[0], 0, startX, y, 20);
        graphics.drawRegion(barImg, barPieceX[2], barPieceY[2], barPieceWidth[2], barSizes[2], 0,
                endX - barPieceWidth[2], y, 20);
        // When endX - startX is smaller than the two end widths combined, the ends overlap and the
        // middle tiling draws nothing, because its span is empty or negative.
        int rightEdge = endX - barPieceWidth[2];
        drawHorizontalTiles(graphics, startX + barPieceWidth[0], y, rightEdge, barImg,
                barPieceX[1], barPieceY[1], barPieceWidth[1], barSizes[1], false);
    }

    /**
     * Draws a soft-key panel on the bottom edge of the screen, against the left edge when mirrored
     * is true and the right edge otherwise, with a bar inside holding the centered text. Both
     * branches only compute barTop, barLeft and barRight differently; the bar and text steps after
     * them are shared.
     */
    private void drawSoftKeyLabel(Graphics graphics, String text, boolean mirrored) {
        // The panel width comes from headerPanelWidth, which is 60 by default. Changing headerPanelWidth also
        // resizes this panel.
        int panelWidth = headerPanelWidth;
        int barTop, barLeft, barRight;
        int startOffsetX = 0;
        int startOffsetY = 0;
        int clipXOld = graphics.getClipX();
        int clipYOld = graphics.getClipY();
        int clipWidthOld = graphics.getClipWidth();
        int clipHeightOld = graphics.getClipHeight();

        // Left panel: x positions grow from startOffsetX, which is 0, and the even frames are
        // used.
        if (mirrored) {
            bottomBar.drawFrame(graphics, 0, startOffsetX, 160 - bottomBar.frameHeight[0]);
            bottomBar.drawFrame(graphics, 2, startOffsetX + bottomBar.frameWidth[0], 160 - bottomBar.frameHeight[2]);
            bottomBar.drawFrame(graphics, 4, startOffsetX + bottomBar.frameWidth[0], 160 - bottomBar.frameHeight[2] - bottomBar.frameHeight[4] - barSizes[0]);
            bottomBar.drawFrame(graphics, 6, startOffsetX + bottomBar.frameWidth[0], 160 - bottomBar.frameHeight[2] - barSizes[0]);
            bottomBar.drawFrame(graphics, 8, startOffsetX + bottomBar.frameWidth[0], 160 - bottomBar.frameHeight[2] - bottomBar.frameHeight[8]);
            bottomBar.drawFrame(graphics, 10, startOffsetX + panelWidth - bottomBar.frameWidth[10], 160 - bottomBar.frameHeight[2] + bottomBar.frameHeight[16] - bottomBar.frameHeight[10]);
            bottomBar.drawFrame(graphics, 14, startOffsetX + panelWidth - bottomBar.frameWidth[10] - bottomBar.frameWidth[14], 160 - bottomBar.frameHeight[2] + bottomBar.frameHeight[16] - bottomBar.frameHeight[14]);
            bottomBar.drawFrame(graphics, 12, startOffsetX + panelWidth - bottomBar.frameWidth[10] - bottomBar.frameWidth[12], 160 - bottomBar.frameHeight[2] + bottomBar.frameHeight[16] - bottomBar.frameHeight[10]);

            // Strip 16 fills the bottom row between the left end pieces and the right corner
            // pieces; strip 17 below fills the row just above the bar.
            drawHorizontalTiles(graphics, startOffsetX + bottomBar.frameWidth[0] + bottomBar.frameWidth[2], 160 - bottomBar.frameHeight[2],
                    startOffsetX + panelWidth - bottomBar.frameWidth[10] - bottomBar.frameWidth[14], bottomBar.image,
                    bottomBar.frameX[16], bottomBar.frameY[16], bottomBar.frameWidth[16], bottomBar.frameHeight[16], false);

            drawHorizontalTiles(graphics, startOffsetX + bottomBar.frameWidth[0] + bottomBar.frameWidth[4],
                    160 - bottomBar.frameHeight[2] - barSizes[0] - bottomBar.frameHeight[17],
                    startOffsetX + panelWidth - bottomBar.frameWidth[10] - bottomBar.frameWidth[12], bottomBar.image,
                    bottomBar.frameX[17], bottomBar.frameY[17], bottomBar.frameWidth[17], bottomBar.frameHeight[17], false);

            // The bar sits barSizes[0] above the panel's bottom piece and spans from the left edge
            // piece to the right corner piece.
            barTop = 160 - bottomBar.frameHeight[2] - barSizes[0];
            barLeft = startOffsetX + bottomBar.frameWidth[0];
            barRight = startOffsetX + panelWidth - bottomBar.frameWidth[10];
        } else {
            // Right panel: x positions are measured back from 128, the screen width, and the odd
            // frames are used.
            bottomBar.drawFrame(graphics, 1, 128 - bottomBar.frameWidth[1], 160 - bottomBar.frameHeight[1]);
            bottomBar.drawFrame(graphics, 3, 128 - bottomBar.frameWidth[1] - bottomBar.frameWidth[3], 160 - bottomBar.frameHeight[3]);
            bottomBar.drawFrame(graphics, 5, 128 - bottomBar.frameWidth[1] - bottomBar.frameWidth[5], 160 - bottomBar.frameHeight[3] - bottomBar.frameHeight[5] - barSizes[0]);
            bottomBar.drawFrame(graphics, 7, 128 - bottomBar.frameWidth[1] - bottomBar.frameWidth[7], 160 - bottomBar.frameHeight[3] - barSizes[0]);
            bottomBar.drawFrame(graphics, 9, 128 - bottomBar.frameWidth[1] - bottomBar.frameWidth[9], 160 - bottomBar.frameHeight[3] - bottomBar.frameHeight[9]);
            bottomBar.drawFrame(graphics, 11, 128 - panelWidth, 160 - bottomBar.frameHeight[3] + bottomBar.frameHeight[16] - bottomBar.frameHeight[11]);
            bottomBar.drawFrame(graphics, 15, 128 - panelWidth + bottomBar.frameWidth[11], 160 - bottomBar.frameHeight[3] + bottomBar.frameHeight[16] - bottomBar.frameHeight[15]);
            bottomBar.drawFrame(graphics, 13, 128 - panelWidth + bottomBar.frameWidth[11], 160 - bottomBar.frameHeight[3] + bottomBar.frameHeight[16] - bottomBar.frameHeight[11]);

            drawHorizontalTiles(graphics, 128 - panelWidth + bottomBar.frameWidth[11] + bottomBar.frameWidth[15],
                    160 - bottomBar.frameHeight[3], 128 - bottomBar.frameWidth[1] - bottomBar.frameWidth[3], bottomBar.image,
                    bottomBar.frameX[16], bottomBar.frameY[16], bottomBar.frameWidth[16], bottomBar.frameHeight[16], false);

            drawHorizontalTiles(graphics, 128 - panelWidth + bottomBar.frameWidth[11] + bottomBar.frameWidth[13],
                    160 - bottomBar.frameHeight[3] - barSizes[0] - bottomBar.frameHeight[17],
                    128 - bottomBar.frameWidth[1] - bottomBar.frameWidth[5], bottomBar.image,
                    bottomBar.frameX[17], bottomBar.frameY[17], bottomBar.frameWidth[17], bottomBar.frameHeight[17], false);

            barTop = 160 - bottomBar.frameHeight[3] - barSizes[0];
            barLeft = 128 - panelWidth + bottomBar.frameWidth[11];
            barRight = 128 - bottomBar.frameWidth[1];
        }

        int barWidth = barRight - barLeft;
        // Soft-key panels always use barFillImage, the same image as a selected field.
        drawSegmentedBar(graphics, barFillImage, barLeft, barTop, barRight);

        // The font settings are shared state of BitmapFont, so they are set again on each call in
        // case another caller changed them.
        BitmapFont.setFont(1);
        BitmapFont.setSpacing(2);
        BitmapFont.setLineGap(2);
        graphics.setClip(barLeft, barTop, barWidth, barSizes[1]);
        // Anchor 17 is TOP|HCENTER in Graphics; the y value centers the text in the bar, so a bar
        // 14 pixels high and a font 8 pixels high put the text top 3 pixels below barTop.
        BitmapFont.drawString(text, barLeft + barWidth / 2, barTop + barSizes[1] / 2 - BitmapFont.getHeight() / 2, 17);
        graphics.setClip(clipXOld, clipYOld, clipWidthOld, clipHeightOld);
    }

    /**
     * Draws a window border from cardSet corners and edges, adds inner strips from buttonPanel
     * along the top and bottom, and fills the interior with a solid color. No clip is set, so the
     * caller's clip applies throughout.
     */
    private void drawFrameBorder(Graphics graphics, int x, int y, int width, int height) {
        cardSet.drawFrame(graphics, 0, x, y);
        cardSet.drawFrame(graphics, 1, x + cardSet.frameWidth[0], y);
        cardSet.drawFrame(graphics, 2, x, y + cardSet.frameHeight[0]);
        cardSet.drawFrame(graphics, 9, x + cardSet.frameWidth[2], y + cardSet.frameHeight[0]);
        cardSet.drawFrame(graphics, 3, x + width - cardSet.frameWidth[4] - cardSet.frameWidth[10], y + cardSet.frameHeight[0] - cardSet.frameHeight[3]);

        drawHorizontalTiles(graphics, x + cardSet.frameWidth[0] + cardSet.frameWidth[1], y + cardSet.frameHeight[0] - cardSet.frameHeight[13],
                x + width - cardSet.frameWidth[4] - cardSet.frameWidth[10], cardSet.image,
                cardSet.frameX[13], cardSet.frameY[13], cardSet.frameWidth[13], cardSet.frameHeight[13], false);

        cardSet.drawFrame(graphics, 4, x + width - cardSet.frameWidth[4], y + cardSet.frameHeight[0]);
        cardSet.drawFrame(graphics, 10, x + width - cardSet.frameWidth[4] - cardSet.frameWidth[10], y + cardSet.frameHeight[0]);
        cardSet.drawFrame(graphics, 5, x, y + height - cardSet.frameHeight[5]);
        cardSet.drawFrame(graphics, 6, x + cardSet.frameWidth[5], y + height - cardSet.frameHeight[6]);

        drawHorizontalTiles(graphics, x + cardSet.frameWidth[5] + cardSet.frameWidth[6], y + height - cardSet.frameHeight[6],
                x + width - cardSet.frameWidth[8] - cardSet.frameWidth[7], cardSet.image,
                cardSet.frameX[16], cardSet.frameY[16], cardSet.frameWidth[16], cardSet.frameHeight[16], false);

        cardSet.drawFrame(graphics, 8, x + width - cardSet.frameWidth[8], y + height - cardSet.frameHeight[8]);
        cardSet.drawFrame(graphics, 7, x + width - cardSet.frameWidth[8] - cardSet.frameWidth[7], y + height - cardSet.frameHeight[7]);
        cardSet.drawFrame(graphics, 11, x + cardSet.frameWidth[5], y + height - cardSet.frameHeight[6] - cardSet.frameHeight[11]);
        cardSet.drawFrame(graphics, 12, x + width - cardSet.frameWidth[8] - cardSet.frameWidth[12], y + height - cardSet.frameHeight[7] - cardSet.frameHeight[12]);

        // The left edge is tiled down from below the top-left pieces to the top of bottom-left
        // piece 5; the right edge does the same between frames 4 and 8.
        drawVerticalTiles(graphics, x + cardSet.frameWidth[2] - cardSet.frameWidth[14], y + cardSet.frameHeight[0] + cardSet.frameHeight[2],
                y + height - cardSet.frameHeight[5], cardSet.image,
                cardSet.frameX[14], cardSet.frameY[14], cardSet.frameWidth[14], cardSet.frameHeight[14]);

        drawVerticalTiles(graphics, x + width - cardSet.frameWidth[4], y + cardSet.frameHeight[0] + cardSet.frameHeight[4],
                y + height - cardSet.frameHeight[8], cardSet.image,
                cardSet.frameX[15], cardSet.frameY[15], cardSet.frameWidth[15], cardSet.frameHeight[15]);

        // The top strip sits just inside the top border, with end frames 0 and 1 and tiled piece 2
        // between them.
        buttonPanel.drawFrame(graphics, 0, x + cardSet.frameWidth[2], y + cardSet.frameHeight[0]);
        buttonPanel.drawFrame(graphics, 1, x + width - cardSet.frameWidth[4] - buttonPanel.frameWidth[1], y + cardSet.frameHeight[0]);

        drawHorizontalTiles(graphics, x + cardSet.frameWidth[2] + buttonPanel.frameWidth[0], y + cardSet.frameHeight[0],
                x + width - cardSet.frameWidth[4] - buttonPanel.frameWidth[1], buttonPanel.image,
                buttonPanel.frameX[2], buttonPanel.frameY[2], buttonPanel.frameWidth[2], buttonPanel.frameHeight[2], false);

        // Two strip rows are stacked above the bottom border: frames 3, 4 and tile 5 lowest, then
        // frames 6, 7 and tile 8 above them.
        buttonPanel.drawFrame(graphics, 3, x + cardSet.frameWidth[2], y + height - cardSet.frameHeight[6] - buttonPanel.frameHeight[3]);
        buttonPanel.drawFrame(graphics, 4, x + width - cardSet.frameWidth[4] - buttonPanel.frameWidth[4], y + height - cardSet.frameHeight[6] - buttonPanel.frameHeight[4]);

        drawHorizontalTiles(graphics, x + cardSet.frameWidth[2] + buttonPanel.frameWidth[3], y + height - cardSet.frameHeight[6] - buttonPanel.frameHeight[5],
                x + width - cardSet.frameWidth[4] - buttonPanel.frameWidth[4], buttonPanel.image,
                buttonPanel.frameX[5], buttonPanel.frameY[5], buttonPanel.frameWidth[5], buttonPanel.frameHeight[5], false);

        buttonPanel.drawFrame(graphics, 6, x + cardSet.frameWidth[2], y + height - cardSet.frameHeight[6] - buttonPanel.frameHeight[3] - buttonPanel.frameHeight[6]);
        buttonPanel.drawFrame(graphics, 7, x + width - cardSet.frameWidth[4] - buttonPanel.frameWidth[7], y + height - cardSet.frameHeight[6] - buttonPanel.frameHeight[3] - buttonPanel.frameHeight[7]);

        drawHorizontalTiles(graphics, x + cardSet.frameWidth[2] + buttonPanel.frameWidth[3], y + height - cardSet.frameHeight[6] - buttonPanel.frameHeight[5] - buttonPanel.frameHeight[8],
                x + width - cardSet.frameWidth[4] - buttonPanel.frameWidth[7], buttonPanel.image,
                buttonPanel.frameX[8], buttonPanel.frameY[8], buttonPanel.frameWidth[8], buttonPanel.frameHeight[8], false);

        // The fill is drawn last with RGB 9242119; its rectangle subtracts the side border widths
        // and the top and bottom strip heights from the box, so the strips remain visible.
        graphics.setColor(9242119);
        graphics.fillRect(x + cardSet.frameWidth[2], y + cardSet.frameHeight[0] + buttonPanel.frameHeight[0],
                width - cardSet.frameWidth[2] - cardSet.frameWidth[4],
                height - buttonPanel.frameHeight[0] - buttonPanel.frameHeight[3] - buttonPanel.frameHeight[8] - cardSet.frameHeight[0] - cardSet.frameHeight[6]);
    }

    private void drawMainFrame(Graphics graphics) {
        // A fixed window 87 by 115 at (20, 15) ends at x 107 and y 130, leaving 20 pixels on the
        // left and 21 on the right of the 128 pixel screen.
        drawFrameBorder(graphics, 20, 15, 87, 115);
    }

    /**
     * Draws a boxed field of the given width at (x, y) from boxSheet frames, a bar inside it and
     * the centered text. selected picks the bar image, showArrows adds arrows 2 pixels outside
     * each side, and largeText switches from BitmapFont to largeFont.
     */
    private void drawLabeledField(Graphics graphics, String text, int width, int x, int y, boolean selected, boolean largeText, boolean showArrows) {
        int pieceX = 0;
        int pieceY = 0;
        int clipXOld = graphics.getClipX();
        int clipYOld = graphics.getClipY();
        int clipWidthOld = graphics.getClipWidth();
        int clipHeightOld = graphics.getClipHeight();

        int startOffsetX = 0;
        int startOffsetY = 0;

        // Frames 1, 3 and 4 make the top-left corner, and rowY is the top of the row below frame
        // 1, where the side pieces are anchored.
        boxSheet.drawFrame(graphics, 1, x, y);
        boxSheet.drawFrame(graphics, 3, x + boxSheet.frameWidth[1], y);
        boxSheet.drawFrame(graphics, 4, x + boxSheet.frameWidth[1], y + boxSheet.frameHeight[3]);

        int rowY = y + boxSheet.frameHeight[1];
        boxSheet.drawFrame(graphics, 0, x, rowY);
        boxSheet.drawFrame(graphics, 2, x + boxSheet.frameWidth[0], rowY + boxSheet.frameHeight[0] - boxSheet.frameHeight[2]);
        boxSheet.drawFrame(graphics, 5, x + boxSheet.frameWidth[0], rowY + boxSheet.frameHeight[0] - boxSheet.frameHeight[2] - boxSheet.frameHeight[5]);
        boxSheet.drawFrame(graphics, 7, x + width - boxSheet.frameWidth[7], rowY - boxSheet.frameHeight[7]);
        boxSheet.drawFrame(graphics, 6, x + width - boxSheet.frameWidth[6], rowY);

        // pieceX and pieceY are reused as scratch positions for each corner piece. Only
        // their latest values matter.
        pieceX = x + width - boxSheet.frameWidth[7] - boxSheet.frameWidth[10];
        pieceY = rowY - boxSheet.frameHeight[7];
        boxSheet.drawFrame(graphics, 10, pieceX, pieceY);

        pieceX = x + width - boxSheet.frameWidth[6] - boxSheet.frameWidth[8];
        pieceY = rowY + boxSheet.frameHeight[6] - boxSheet.frameHeight[8];
        boxSheet.drawFrame(graphics, 8, pieceX, pieceY);

        pieceY = y + boxSheet.frameHeight[0] + boxSheet.frameHeight[1] - boxSheet.frameHeight[2];
        pieceX = x + width - boxSheet.frameWidth[6] - boxSheet.frameWidth[8] - boxSheet.frameWidth[9];
        boxSheet.drawFrame(graphics, 9, pieceX, pieceY);

        pieceX = x + width - boxSheet.frameWidth[6] - boxSheet.frameWidth[8] - boxSheet.frameWidth[9];
        drawHorizontalTiles(graphics, x + boxSheet.frameWidth[0] + boxSheet.frameWidth[2], pieceY, pieceX, boxSheet.image,
                boxSheet.frameX[11], boxSheet.frameY[11], boxSheet.frameWidth[11], boxSheet.frameHeight[11], false);

        pieceY = y + boxSheet.frameHeight[3];
        pieceX = x + width - boxSheet.frameWidth[7] - boxSheet.frameWidth[10];
        drawHorizontalTiles(graphics, x + boxSheet.frameWidth[1] + boxSheet.frameWidth[3], pieceY - boxSheet.frameHeight[12], pieceX, boxSheet.image,
                boxSheet.frameX[12], boxSheet.frameY[12], boxSheet.frameWidth[12], boxSheet.frameHeight[12], false);

        // The bar spans from the inner edge of frame 1 to the inner edge of frame 7 and starts
        // below frame 3.
        int barTop = y + boxSheet.frameHeight[3];
        int barLeft = x + boxSheet.frameWidth[1];
        int barRight = x + width - boxSheet.frameWidth[7];
        int barWidth = barRight - barLeft;

        // A selected field uses barFillImage and an unselected one uses barImage. Both must share
        // the piece layout described by the bar piece arrays.
        drawSegmentedBar(graphics, selected ? barFillImage : barImage, barLeft, barTop, barRight);

        // Left arrow frames 1 and 0 end 2 pixels left of x, stacked so frame 0's bottom meets
        // frame 1's top at arrowY; frames 3 and 2 start 2 pixels past the right edge.
        if (showArrows) {
            int arrowY = y + boxSheet.frameHeight[1];
            arrowSheet.drawFrame(graphics, 1, x - 2 - arrowSheet.frameWidth[1], arrowY);
            arrowSheet.drawFrame(graphics, 0, x - 2 - arrowSheet.frameWidth[0], arrowY - arrowSheet.frameHeight[0]);
            arrowSheet.drawFrame(graphics, 3, x + width + 2, arrowY);
            arrowSheet.drawFrame(graphics, 2, x + width + 2, arrowY - arrowSheet.frameHeight[2]);
        }

        BitmapFont.setFont(1);
        BitmapFont.setSpacing(2);
        BitmapFont.setLineGap(2);
        graphics.setClip(barLeft, barTop, barWidth, barSizes[1]);

        // The bitmap path leaves the Graphics color untouched, while the large font path sets it
        // to white, 0xFFFFFF, and leaves it set after return.
        if (!largeText) {
            BitmapFont.drawString(text, barLeft + barWidth / 2, barTop + barSizes[1] / 2 - BitmapFont.getHeight() / 2, 17);
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.setFont(largeFont);
            // Anchor 33 is BOTTOM|HCENTER, so adding half the font height centers the text: a bar
            // 14 high and a font 10 high put the bottom at barTop + 12 and the top at barTop + 2.
            graphics.drawString(text, barLeft + barWidth / 2, barTop + barSizes[1] / 2 + largeFont.getHeight() / 2, 33);
        }

        graphics.setClip(clipXOld, clipYOld, clipWidthOld, clipHeightOld);
    }

    /**
     * Draws a card image inside a frame built from frameSet pieces and adds arrows from flags. The
     * frame's full width is taken from frameSet.frameWidth[0].
     */
    private void drawCardFrame(Graphics graphics, int x, int y, byte flags, Image card) {
        int clipXOld = graphics.getClipX();
        int clipYOld = graphics.getClipY();
        int clipWidthOld = graphics.getClipWidth();
        int clipHeightOld = graphics.getClipHeight();

        // The card is drawn first so the frame pieces drawn after it overlap its edges; it sits
        // right of the left piece 4 and below the top piece 0. A null card draws the frame only.
        if (card != null) {
            graphics.drawImage(card, x + frameSet.frameWidth[4], y + frameSet.frameHeight[0], 20);
        }

        int panelWidth = 0, panelHeight = 0;

        frameSet.drawFrame(graphics, 0, x, y);
        frameSet.drawFrame(graphics, 1, x, y + frameSet.frameHeight[0]);
        frameSet.drawFrame(graphics, 2, x + frameSet.frameWidth[0] - frameSet.frameWidth[2], y + frameSet.frameHeight[0]);
        frameSet.drawFrame(graphics, 4, x, y + frameSet.frameHeight[0] + frameSet.frameHeight[1]);
        frameSet.drawFrame(graphics, 3, x + frameSet.frameWidth[0] - frameSet.frameWidth[3], y + frameSet.frameHeight[0] + frameSet.frameHeight[2]);
        frameSet.drawFrame(graphics, 6, x + frameSet.frameWidth[0] - frameSet.frameWidth[6], y + frameSet.frameHeight[0] + frameSet.frameHeight[2] + frameSet.frameHeight[3]);
        frameSet.drawFrame(graphics, 5, x + frameSet.frameWidth[0] - frameSet.frameWidth[6] - frameSet.frameWidth[5], y + frameSet.frameHeight[0] + frameSet.frameHeight[2] + frameSet.frameHeight[3] + frameSet.frameHeight[6] - frameSet.frameHeight[5]);

        // Bit 0: left arrow, bit 1: right arrow
        if ((flags & 1) != 0) {
            int arrowY = y + frameSet.frameHeight[0] + frameSet.frameHeight[1];
            arrowSheet.drawFrame(graphics, 1, x - 2 - arrowSheet.frameWidth[1], arrowY);
            arrowSheet.drawFrame(graphics, 0, x - 2 - arrowSheet.frameWidth[0], arrowY - arrowSheet.frameHeight[0]);
        }

        // Any combination of the two bits is allowed; other bits are ignored. Both arrows use the
        // same row, below frames 0 and 1.
        if ((flags & 2) != 0) {
            int arrowY = y + frameSet.frameHeight[0] + frameSet.frameHeight[1];
            arrowSheet.drawFrame(graphics, 3, x + frameSet.frameWidth[0] + 2, arrowY);
            arrowSheet.drawFrame(graphics, 2, x + frameSet.frameWidth[0] + 2, arrowY - arrowSheet.frameHeight[2]);
        }

        graphics.setClip(clipXOld, clipYOld, clipWidthOld, clipHeightOld);
    }

    /**
     * Same layout and flags as drawCardFrame, but first paints the card's rectangle in tintColor
     * so it shows through any transparent pixels of the card.
     */
    private void drawCardFrameTinted(Graphics graphics, int x, int y, byte flags, Image card, int tintColor) {
        int clipXOld = graphics.getClipX();
        int clipYOld = graphics.getClipY();
        int clipWidthOld = graphics.getClipWidth();
        int clipHeightOld = graphics.getClipHeight();

        if (card != null) {
            // The fill matches the card's own width and height at the card's position, and the
            // Graphics color stays tintColor after return.
            graphics.setColor(tintColor);
            graphics.fillRect(x + frameSet.frameWidth[4], y + frameSet.frameHeight[0], card.getWidth(), card.getHeight());
            graphics.drawImage(card, x + frameSet.frameWidth[4], y + frameSet.frameHeight[0], 20);
        }

        int panelWidth = 0, panelHeight = 0;

        frameSet.drawFrame(graphics, 0, x, y);
        frameSet.drawFrame(graphics, 1, x, y + frameSet.frameHeight[0]);
        frameSet.drawFrame(graphics, 2, x + frameSet.frameWidth[0] - frameSet.frameWidth[2], y + frameSet.frameHeight[0]);
        frameSet.drawFrame(graphics, 4, x, y + frameSet.frameHeight[0] + frameSet.frameHeight[1]);
        frameSet.drawFrame(graphics, 3, x + frameSet.frameWidth[0] - frameSet.frameWidth[3], y + frameSet.frameHeight[0] + frameSet.frameHeight[2]);
        frameSet.drawFrame(graphics, 6, x + frameSet.frameWidth[0] - frameSet.frameWidth[6], y + frameSet.frameHeight[0] + frameSet.frameHeight[2] + frameSet.frameHeight[3]);
        frameSet.drawFrame(graphics, 5, x + frameSet.frameWidth[0] - frameSet.frameWidth[6] - frameSet.frameWidth[5], y + frameSet.frameHeight[0] + frameSet.frameHeight[2] + frameSet.frameHeight[3] + frameSet.frameHeight[6] - frameSet.frameHeight[5]);

        // Bit 0 draws the left arrow and bit 1 the right one, placed as in drawCardFrame.
        if ((flags & 1) != 0) {
            int arrowY = y + frameSet.frameHeight[0] + frameSet.frameHeight[1];
            arrowSheet.drawFrame(graphics, 1, x - 2 - arrowSheet.frameWidth[1], arrowY);
            arrowSheet.drawFrame(graphics, 0, x - 2 - arrowSheet.frameWidth[0], arrowY - arrowSheet.frameHeight[0]);
        }

        if ((flags & 2) != 0) {
            int arrowY = y + frameSet.frameHeight[0] + frameSet.frameHeight[1];
            arrowSheet.drawFrame(graphics, 3, x + frameSet.frameWidth[0] + 2, arrowY);
            arrowSheet.drawFrame(graphics, 2, x + frameSet.frameWidth[0] + 2, arrowY - arrowSheet.frameHeight[2]);
        }

        graphics.setClip(clipXOld, clipYOld, clipWidthOld, clipHeightOld);
    }
}
