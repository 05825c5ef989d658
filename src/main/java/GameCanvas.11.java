import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws skinned frames, panels, title bars and text on a 176x220 screen from Layout
 * part sheets.
 */
public final class GameCanvas extends Canvas
    implements Runnable
{

    private void drawFramedImage(Graphics g, int x, int y, byte ctrlIdx, Image labelImage, int fillColor)
    {
        int tempClip[] = {
            g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()
        };
        // The label is filled and drawn before the frame parts so the frame overlaps its edges.
        // The fill covers only the image's own size.
        if(labelImage != null)
        {
            g.setColor(fillColor);
            g.fillRect(x + buttonPanel.widths[4], y + buttonPanel.heights[0], labelImage.getWidth(), labelImage.getHeight());
            g.drawImage(labelImage, x + buttonPanel.widths[4], y + buttonPanel.heights[0], 20);
        }
        buttonPanel.drawPart(g, 0, x, y);
        buttonPanel.drawPart(g, 1, x, y + buttonPanel.heights[0]);
        buttonPanel.drawPart(g, 2, x + buttonPanel.widths[0] - buttonPanel.widths[2], y + buttonPanel.heights[0]);
        buttonPanel.drawPart(g, 4, x, y + buttonPanel.heights[0] + buttonPanel.heights[1]);
        buttonPanel.drawPart(g, 3, x + buttonPanel.widths[0] - buttonPanel.widths[3], (y + buttonPanel.heights[0] + buttonPanel.heights[2]));
        buttonPanel.drawPart(g, 6, x + buttonPanel.widths[0] - buttonPanel.widths[6], (y + buttonPanel.heights[0] + buttonPanel.heights[2] + buttonPanel.heights[3]));
        buttonPanel.drawPart(g, 5, x + buttonPanel.widths[0] - buttonPanel.widths[6] - buttonPanel.widths[5], (y + buttonPanel.heights[0] + buttonPanel.heights[2] + buttonPanel.heights[3] + buttonPanel.heights[6]) - buttonPanel.heights[5]);
        // Bit 1 of ctrlIdx adds the arrow pair left of the frame and bit 2 the pair right of it;
        // both may be set. Each pair sits 2 pixels off the frame, split at rowH.
        if((ctrlIdx & 1) != 0)
        {
            int rowH = y + buttonPanel.heights[0] + buttonPanel.heights[1];
            layout.drawPart(g, 1, (x - 2) - layout.widths[1], rowH);
            layout.drawPart(g, 0, (x - 2) - layout.widths[0], rowH - layout.heights[0]);
        }
        if((ctrlIdx & 2) != 0)
        {
            int rowH = y + buttonPanel.heights[0] + buttonPanel.heights[1];
            layout.drawPart(g, 3, x + buttonPanel.widths[0] + 2, rowH);
            layout.drawPart(g, 2, x + buttonPanel.widths[0] + 2, rowH - layout.heights[2]);
        }
        // Restore the caller's clip, since the parts may change it.
        g.setClip(tempClip[0], tempClip[1], tempClip[2], tempClip[3]);
    }

    private void drawPanel(Graphics g, int x, int y, int w, int h, int usedH, int drawnH, int ctrlIdx, boolean isButtonStyle)
    {
        int tempClip[] = {
            g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()
        };
        buttonPanel.drawPart(g, 7, x, y);
        buttonPanel.drawPart(g, 8, x, y + buttonPanel.heights[7]);
        buttonPanel.drawPart(g, 9, x, (y + h) - buttonPanel.heights[9]);
        buttonPanel.drawPart(g, 10, (x + w) - buttonPanel.widths[10], y + buttonPanel.heights[7] - buttonPanel.heights[12]);
        buttonPanel.drawPart(g, 11, (x + w) - buttonPanel.widths[11], y + h - buttonPanel.heights[11]);
        if(isButtonStyle)
        {
            int btnH = 0;
            btnH = y + h / 2;
            layout.drawPart(g, 1, (x - 2) - layout.widths[1], btnH);
            layout.drawPart(g, 0, (x - 2) - layout.widths[0], btnH - layout.heights[0]);
            layout.drawPart(g, 3, x + w + 2, btnH);
            layout.drawPart(g, 2, x + w + 2, btnH - layout.heights[2]);
        }
        drawTiledWrap(g, x + buttonPanel.widths[7], y + buttonPanel.heights[7] - buttonPanel.heights[12], (x + w) - buttonPanel.widths[10], buttonPanel.sheet, buttonPanel.srcY[12], buttonPanel.srcX[12], buttonPanel.widths[12], buttonPanel.heights[12], false);
        drawTiledWrap(g, x + buttonPanel.widths[9], (y + h) - buttonPanel.heights[9], (x + w) - buttonPanel.widths[11], buttonPanel.sheet, buttonPanel.srcY[15], buttonPanel.srcX[15], buttonPanel.widths[15], buttonPanel.heights[15], false);
        drawTiledY(g, x, y + buttonPanel.heights[7] + buttonPanel.heights[8], (y + h) - buttonPanel.heights[9], buttonPanel.sheet, buttonPanel.srcY[13], buttonPanel.srcX[13], buttonPanel.widths[13], buttonPanel.heights[13]);
        drawTiledY(g, (x + w) - buttonPanel.widths[14], (y + buttonPanel.heights[7] + buttonPanel.heights[10]) - buttonPanel.heights[12], (y + h) - buttonPanel.heights[11], buttonPanel.sheet, buttonPanel.srcY[14], buttonPanel.srcX[14], buttonPanel.widths[14], buttonPanel.heights[14]);
        int contentX = x + buttonPanel.widths[8];
        int contentY = y + buttonPanel.heights[7];
        int contentWidth = (w - buttonPanel.widths[8]) - buttonPanel.widths[10];
        g.setClip(contentX, contentY, contentWidth, usedH);
        // The content is split vertically: usedH pixels of the first bar image, then drawnH pixels
        // of the second just below it. A nonzero ctrlIdx picks images 2 and 3 instead of 0 and 1.
        fillTiledImage(g, barImages[ctrlIdx != 0 ? 2 : 0], contentX, contentY, contentWidth, usedH);
        // A zero or negative drawnH leaves only the first band.
        if(drawnH > 0)
        {
            contentY += usedH;
            g.setClip(contentX, contentY, contentWidth, drawnH);
            tileImageRow(g, barImages[ctrlIdx != 0 ? 3 : 1], contentX, contentY, contentWidth, drawnH);
        }
        // Restore the clip captured on entry; the content bands changed it.
        g.setClip(tempClip[0], tempClip[1], tempClip[2], tempClip[3]);
    }

    private void drawDialogPanel(Graphics g, String title, String choice, int w, int x, int y, boolean hasRight, boolean hasLeft, boolean hasHighlight)
    {
        int tempClip[] = {
            g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()
        };
        int baseY = (y + panelSprites.heights[5]) - panelSprites.heights[4] + panelSprites.heights[3] - panelSprites.heights[2];
        int leftEdge = x + panelSprites.widths[2] + panelSprites.widths[3];
        panelSprites.drawPart(g, 1, leftEdge, baseY);
        panelSprites.drawPart(g, 0, leftEdge, baseY + panelSprites.heights[1]);
        panelSprites.drawPart(g, 2, leftEdge - panelSprites.widths[2], baseY);
        panelSprites.drawPart(g, 3, (leftEdge - panelSprites.widths[2]) - panelSprites.widths[3], (baseY + panelSprites.heights[2]) - panelSprites.heights[3]);
        panelSprites.drawPart(g, 4, leftEdge - panelSprites.widths[2], (baseY + panelSprites.heights[2]) - panelSprites.heights[3]);
        panelSprites.drawPart(g, 5, (leftEdge - panelSprites.widths[2]) + panelSprites.widths[4], (baseY + panelSprites.heights[2]) - panelSprites.heights[3] + panelSprites.heights[4] - panelSprites.heights[5]);
        panelSprites.drawPart(g, 6, (leftEdge - panelSprites.widths[2]) + panelSprites.widths[4] + panelSprites.widths[5], baseY + panelSprites.heights[7] - panelSprites.heights[6]);
        panelSprites.drawPart(g, 8, leftEdge + panelSprites.widths[1], baseY);
        panelSprites.drawPart(g, 7, (leftEdge + panelSprites.widths[1]) + panelSprites.widths[8], baseY);
        panelSprites.drawPart(g, 9, leftEdge + panelSprites.widths[1], (baseY + panelSprites.heights[0] + panelSprites.heights[1]) - panelSprites.heights[9]);
        panelSprites.drawPart(g, 10, leftEdge + panelSprites.widths[1], ((baseY + panelSprites.heights[0] + panelSprites.heights[1]) - panelSprites.heights[9]) - panelSprites.heights[10]);
        panelSprites.drawPart(g, 12, (x + w) - panelSprites.widths[12], baseY);
        panelSprites.drawPart(g, 11, (x + w) - panelSprites.widths[11], baseY + panelSprites.heights[12]);
        panelSprites.drawPart(g, 13, ((x + w) - panelSprites.widths[11]) - panelSprites.widths[13], ((baseY + panelSprites.heights[11]) + panelSprites.heights[12]) - panelSprites.heights[13]);
        panelSprites.drawPart(g, 14, (((x + w) - panelSprites.widths[11]) - panelSprites.widths[13]) - panelSprites.widths[14], (baseY + panelSprites.heights[0] + panelSprites.heights[1]) - panelSprites.heights[9]);
        panelSprites.drawPart(g, 15, ((x + w) - panelSprites.widths[12]) - panelSprites.widths[15], baseY);
        drawTiledWrap(g, leftEdge + panelSprites.widths[1] + panelSprites.widths[8] + panelSprites.widths[7] + panelSprites.widths[6], baseY, ((x + w) - panelSprites.widths[12]) - panelSprites.widths[15], panelSprites.sheet, panelSprites.srcY[7], panelSprites.srcX[7], panelSprites.widths[7], panelSprites.heights[7], false);
        int bottomY = baseY + ((panelSprites.heights[0] + panelSprites.heights[1]) - panelSprites.heights[9]);
        drawTiledWrap(g, leftEdge + panelSprites.widths[0] + panelSprites.widths[9], bottomY, (x + w) - panelSprites.widths[11] - panelSprites.widths[13] - panelSprites.widths[14], panelSprites.sheet, panelSprites.srcY[16], panelSprites.srcX[16], panelSprites.widths[16], panelSprites.heights[16], false);
        if(hasHighlight)
        {
            // At this point this equals baseY + heights[1], before baseY is reassigned below.
            int arrowY = (y + panelSprites.heights[5]) - panelSprites.heights[4] + panelSprites.heights[3] - panelSprites.heights[2] + panelSprites.heights[1];
            layout.drawPart(g, 1, leftEdge - layout.widths[1] - 2, arrowY);
            layout.drawPart(g, 0, leftEdge - layout.widths[0] - 2, arrowY - layout.heights[0]);
            layout.drawPart(g, 3, x + w + 2, arrowY);
            layout.drawPart(g, 2, x + w + 2, arrowY - layout.heights[2]);
        }
        // From here baseY means the top of the filled choice box.
        baseY = y + panelSprites.heights[5];
        int rheight = (panelSprites.heights[3] - panelSprites.heights[2]) - panelSprites.heights[4];
        int rwidth = panelSprites.widths[4] + panelSprites.widths[5];
        int rheightX = x + panelSprites.widths[3];
        g.setColor(7303279);
        g.fillRect(rheightX, baseY, rwidth, rheight);
        // barSizes[0] is the bar's rise above the bottom edge, and barSizes[1] is the height of
        // its text area.
        int barY = bottomY - barSizes[0];
        int barX = leftEdge + panelSprites.widths[0];
        int barRight = (x + w) - panelSprites.widths[11];
        int barWidth = barRight - barX;
        // hasRight picks the cursor image as bar background, otherwise the plain bar back. hasLeft
        // switches the title from FontRenderer to white bodyFont text.
        drawBar(g, hasRight ? cursorImage : barBack, barX, barY, barRight);
        FontRenderer.setStyle(1);
        FontRenderer.setSize(2);
        FontRenderer.setAlign(2);
        g.setClip(barX, barY, barWidth, barSizes[1]);
        if(!hasLeft)
        {
            FontRenderer.drawText(title, barX + barWidth / 2, barY + barSizes[1] / 2 - FontRenderer.getHeight() / 2, 17);
        } else
        {
            g.setColor(0xffffff);
            g.setFont(bodyFont);
            // Anchor 33 is BOTTOM|HCENTER, so the bar centre plus half the font height centres the
            // system-font text vertically.
            g.drawString(title, barX + barWidth / 2, barY + barSizes[1] / 2 + bodyFont.getHeight() / 2, 33);
        }
        g.setClip(rheightX, baseY, rwidth, rheight);
        FontRenderer.setAlign(2);
        FontRenderer.drawText(choice, rheightX + rwidth / 2, (baseY + rheight / 2) - FontRenderer.getHeight() / 2, 17);
        // Restore the clip captured on entry; the title and choice clips changed it.
        g.setClip(tempClip[0], tempClip[1], tempClip[2], tempClip[3]);
    }

    private void drawTitleBar(Graphics g, String title)
    {
        int tempClip[] = {
            g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()
        };
        int y2 = 0;
        mainLayout.drawPart(g, 19, 0, 0);
        mainLayout.drawPart(g, 20, 0 + mainLayout.widths[19], y2);
        // 176 is the screen width used throughout, as in clipScreen.
        mainLayout.drawPart(g, 21, 176 - mainLayout.widths[21], y2);
        mainLayout.drawPart(g, 22, (176 - mainLayout.widths[21]) - mainLayout.widths[22], y2);
        drawTiledWrap(g, 0 + mainLayout.widths[19] + mainLayout.widths[20], y2, (176 - mainLayout.widths[21]) - mainLayout.widths[22], mainLayout.sheet, mainLayout.srcY[23], mainLayout.srcX[23], mainLayout.widths[23], mainLayout.heights[23], false);
        // A null or empty title draws only the bar.
        if(title != null && !title.equals(""))
        {
            int xStart = mainLayout.widths[19] + mainLayout.widths[20];
            int textWidth = (176 - mainLayout.widths[21] - mainLayout.widths[22]) - xStart;
            FontRenderer.setStyle(0);
            FontRenderer.setSize(0);
            FontRenderer.setAlign(2);
            g.setClip(0 + xStart, 3, textWidth, FontRenderer.getHeight() + 2);
            FontRenderer.drawText(title, 0 + xStart + textWidth / 2, 3, 17);
        }
        g.setClip(tempClip[0], tempClip[1], tempClip[2], tempClip[3]);
    }

    private static void drawLabelBox(Graphics g, int width, int height, int x, int y, int color, String text, int textStyle, boolean drawBorder)
    {
        // The clip is left set to the box on return, so callers reset it. drawBorder fills the
        // whole box with color, not only an edge.
        g.setClip(x, y, width, height);
        if(drawBorder)
        {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }
        if(text != null && text.length() > 0)
        {
            FontRenderer.setStyle(textStyle);
            FontRenderer.setSize(2);
            FontRenderer.drawText(text, x + width / 2, y + height / 2 - FontRenderer.getHeight() / 2, 17);
        }
    }

    private void drawColoredLines(Graphics g, int x, int y, int width, int height, int dy, Font font, Font font2, int color)
    {
        g.setClip(x, y, width, height);
        g.setFont(font);
        g.setColor(color);
        int ht = font.getHeight();
        int y2 = y + dy;
        for(int i = 0; i < chatCount; i++)
        {
            // Kind 0 uses the caller's color, kind 1 red, and any other value green (65280 is
            // 0x00FF00).
            if(chatKinds[i] == 0)
                g.setColor(color);
            else
            if(chatKinds[i] == 1)
                g.setColor(0xff0000);
            else
                g.setColor(65280);
            // Only lines overlapping the clip box are drawn, but hidden lines still advance y2 so
            // the dy scroll offset holds.
            if(y2 <= y + height && y2 + ht >= y)
            {
                g.setFont(font);
                g.drawString(chatLines[i], x, y2, 4 | 0x10);
            }
            g.setFont(font2);
            for(int j = 0; j < lineBreaks[i].length; j++)
            {
                if(lineBreaks[i][j] != -1)
                    if(j < lineBreaks[i].length - 1)
                    {
                        if(y2 <= y + height && y2 + ht >= y)
                            try
                            {
                                // The first segment continues the prefix line, so it is shifted
                                // right by the prefix width in the first font; later segments
                                // start at x. A break pair that substring rejects is skipped
                                // silently.
                                g.drawString(chatNames[i].substring(lineBreaks[i][j], lineBreaks[i][j + 1]), x + (j == 0 ? font.stringWidth(chatLines[i]) : 0), y2, 4 | 0x10);
                            }
                            catch(Exception ex) { }
                    } else
                    if(y2 <= y + height && y2 + ht >= y)
                        try
                        {
                            g.drawString(chatNames[i].substring(lineBreaks[i][j]), x + (j == 0 ? font.stringWidth(chatLines[i]) : 0), y2, 4 | 0x10);
                        }
                        catch(Exception ex) { }
                // The step uses the first font's height even though segments are drawn in font2.
                // It also advances for -1 entries, so a -1 break still takes up a line. An entry
                // whose break array is empty draws its prefix without moving down, so the next
                // entry overlaps it.
                y2 += font.getHeight() + lineSpacing;
            }

        }

    }

    private void drawWrappedText(Graphics g, int x, int y, int width, int height, int dy, int dx)
    {
        g.setClip(x, y, width, height);
        FontRenderer.setStyle(1);
        FontRenderer.setSize(2);
        FontRenderer.setAlign(0);
        int fh = FontRenderer.measureLine(1);
        // dy scrolls the text up. A positive dx pushes it down; zero or negative dx is ignored.
        int y2 = y - dy;
        if(dx > 0)
            y2 += dx;
        for(int i = 0; i < dialogPos; i++)
        {
            for(int j = 0; j < dialogData[i].length; j++)
            {
                if(dialogData[i][j] != -1)
                    if(j < dialogData[i].length - 1)
                    {
                        if(y2 <= y + height && y2 + fh >= y)
                            FontRenderer.drawText(dialogLines[i].substring(dialogData[i][j], dialogData[i][j + 1]), x + 0, y2, 4 | 0x10);
                    } else
                    if(y2 <= y + height && y2 + fh >= y)
                        FontRenderer.drawText(dialogLines[i].substring(dialogData[i][j]), x + 0, y2, 4 | 0x10);
                // This uses the same break layout as the chat lines. Each entry of dialogData[i]
                // is a start offset into dialogLines[i], the next entry ends the segment, the last
                // runs to the end, and -1 still takes a line. Unlike the chat drawing, a bad
                // offset here throws.
                y2 += fh + lineSpacing;
            }

        }

    }

    private static void tileImage(Graphics g, Image src, int x, int y, int width, int height)
    {
        if(src != null)
        {
            int sw = src.getWidth();
            int sh = src.getHeight();
            // One extra column and row cover a partial remainder. Cells whose cropped size is zero
            // or less are skipped.
            int mx = width / sw + 1;
            int my = height / sh + 1;
            for(int j = 0; j < my; j++)
            {
                for(int i = 0; i < mx; i++)
                {
                    int w = i * sw + sw > x + width ? (x + width) - i * sw : sw;
                    int h = j * sh + sh > y + height ? (y + height) - j * sh : sh;
                    if(h <= 0 || w <= 0)
                        continue;
                    g.drawRegion(src, 0, 0, w, h, 0, x + i * sw, y + j * sh, 20);
                }

            }

        }
    }

    private static void drawImageRegion(Graphics g, Image src, int x, int y, int sx, int sy, int sw, int sh)
    {
        g.drawRegion(src, sx, sy, sw, sh, 0, x, y, 20);
    }

    private static void fillTiledImage(Graphics g, Image src, int x, int y, int width, int height)
    {
        if(src != null)
        {
            int sw = src.getWidth();
            int sh = src.getHeight();
            // Tiles are aligned to a grid anchored at the screen origin, not at x, so neighbouring
            // fills line up. For x=37, width=40 and 16-pixel tiles, offsetX is 32 and three
            // columns are drawn at 32, 48 and 64. The first is cropped by left=5 and the last to
            // 77-64=13 pixels.
            int offsetX = x / sw * sw;
            int offsetY = y / sh * sh;
            int mx = (x - offsetX + width) / sw + 1;
            int my = (y - offsetY + height) / sh + 1;
            for(int j = 0; j < my; j++)
            {
                for(int i = 0; i < mx; i++)
                {
                    int left = 0;
                    int up = 0;
                    if(offsetX + i * sw < x)
                        left = x - offsetX - i * sw;
                    if(offsetY + j * sh < y)
                        up = y - offsetY - j * sh;
                    int w = offsetX + (i + 1) * sw > x + width ? (x + width) - (offsetX + i * sw) : sw;
                    int h = offsetY + (j + 1) * sh > y + height ? (y + height) - (offsetY + j * sh) : sh;
                    g.drawRegion(src, left, up, w - left, h - up, 0, offsetX + i * sw + left, offsetY + j * sh + up, 20);
                }

            }

        }
    }

    private static void tileImageRow(Graphics g, Image src, int x, int y, int width, int height)
    {
        if(src != null)
        {
            int sw = src.getWidth();
            int sh = src.getHeight();
            int offsetX = x / sw * sw;
            int mx = (x - offsetX + width) / sw + 1;
            // Only one row of whole images is drawn at y and height is not used, so the caller's
            // clip must crop the overhang, as drawPanel sets it before calling.
            for(int j = 0; j < 1; j++)
            {
                for(int i = 0; i < mx; i++)
                    g.drawImage(src, offsetX + i * sw, y + j * sh, 20);

            }

        }
    }

    private void drawFrameCorners(Graphics g, int x, int y, int height, int margin)
    {
        layout.drawPart(g, 4, (x - layout.widths[8]) - layout.widths[9], y);
        layout.drawPart(g, 5, ((x - layout.widths[8]) - layout.widths[9]) + layout.widths[4], y);
        layout.drawPart(g, 6, (x - layout.widths[8]) - layout.widths[9], (y + height) - layout.heights[6]);
        layout.drawPart(g, 7, ((x - layout.widths[8]) - layout.widths[9]) + layout.widths[6], (y + height) - layout.heights[7]);
        // margin moves the two lower parts down below part 4.
        layout.drawPart(g, 8, (x - layout.widths[8]) - layout.widths[9], y + layout.heights[4] + margin);
        layout.drawPart(g, 9, x - layout.widths[9], y + layout.heights[4] + margin);
    }

    /**
     * index selects a part triple: index is the left cap, index+1 the right cap, and index+2 the
     * tile repeated between them.
     */
    private void drawRibbon(Graphics g, int x, int y, int width, int index)
    {
        choiceLayout.drawPart(g, index, x, y);
        choiceLayout.drawPart(g, index + 1, (x + width) - choiceLayout.widths[1], y);
        drawTiledWrap(g, x + choiceLayout.widths[index], y, (x + width) - choiceLayout.widths[index + 1], choiceLayout.sheet, choiceLayout.srcY[index + 2], choiceLayout.srcX[index + 2], choiceLayout.widths[index + 2], choiceLayout.heights[index + 2], false);
    }

    private static void clipScreen(Graphics g)
    {
        g.setClip(0, 0, 176, 220);
    }

    private void drawSplash(Graphics g)
    {
        g.setClip(0, 0, 176, 220);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 220);
        if(!animated)
        {
            // Anchor 3 centres the image on 88,110, the middle of the 176x220 screen.
            g.drawImage(background, 88, 110, 3);
            return;
        }
        // every other row is shifted the opposite way, by an amount taken from the countdown
        int offsets[] = new int[2];
        // A countdown of 20 gives no shift, and each step toward 0 moves rows 10 pixels further;
        // countdown 10 gives ±100.
        offsets[0] = (20 - countdown) * 10;
        offsets[1] = -offsets[0];
        background.getWidth();
        int height = background.getHeight();
        for(int row = 0; row < height; row++)
        {
            int shift = offsets[(row + 1) % 2];
            // Each row is drawn through a one-pixel-high clip so it can carry its own shift.
            g.setClip(0, 110 - height / 2 + row, 176, 1);
            g.drawImage(background, 88 - shift, 110 - height / 2, 17);
        }
    }

    public I_Fighters fighters = null;
    public boolean paused = false;
    private int countdown = 20;
    private boolean animated = false;
    private String labels2[] = new String[55];
    private long frameTime2 = 0L;
    private Image background;
    private Image frameImage;
    private Image background2 = null;
    /**
     * Slots 0 and 1 are the normal content images, and 2 and 3 are the alternate pair chosen by
     * drawPanel's ctrlIdx.
     */
    private Image barImages[] = new Image[4];
    private Layout mainLayout = null;
    private Layout panelSprites = null;
    private Layout layout = null;
    private Layout buttonPanel = null;
    private Image cursorImage = null;
    private Image barBack = null;
    public short barSizes[] = null;
    public Font bodyFont;
    /**
     * Extra pixels between wrapped lines.
     */
    private int lineSpacing = 2;
    private String chatLines[] = new String[50];
    private String chatNames[] = new String[50];
    private byte chatKinds[] = new byte[50];
    /**
     * Per chat entry, start offsets into chatNames; -1 marks a slot that draws nothing.
     */
    private int lineBreaks[][] = new int[50][];
    /**
     * Number of valid entries in the chat arrays; at most 50 fit.
     */
    private int chatCount = 0;
    private Layout choiceLayout = null;
    private String dialogLines[] = null;
    private int dialogData[][] = (int[][])null;
    private int dialogPos = 0;
}
