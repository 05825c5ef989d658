import java.io.ByteArrayInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// Game canvas: draws the info, update, friends/enemies and mail screens and drives MIDI playback
public final class GameCanvas extends Canvas implements Runnable {
    public I_Fighters fighters = null;
    public Thread gameThread = null;
    public boolean paused = false;
    private String statusText = "";
    private String[] labels = new String[53];
    private long timer;
    private boolean key1 = false;
    private boolean key2 = false;
    private boolean key3 = false;
    private boolean key4 = false;
    public RecordStore recordStore = null;
    public byte[] recordData = null;
    private int menuIndex;
    private int menuIndex2;
    private String[] labels3 = new String[55];
    private long frameTime2 = 0L;
    private long waitTime = 2000L;
    private long lastUpdate = 0L;
    private Image background;
    private Image background2 = null;
    private Image[] barImages = new Image[4];
    private Layout mainLayout = null;
    private Layout layout = null;
    private Layout menuLayout = null;
    private Layout bottomMenu = null;
    private Layout buttonPanel = null;
    private Image cursorImage = null;
    private Image barBack = null;
    public short[] barSizes = null;
    public Font font;
    private int scrollOffset2 = 0;
    private int scrollOffset3 = 0;
    private String confirmText = null;
    private int highlightColor = 11428709;
    public boolean finished = false;
    public boolean inSubMenu = false;
    /**
     * Vertical offset shared by the list screens; the list drawing methods rewrite it to keep the
     * selection visible.
     */
    public int chatScroll = 0;
    public Fighter currentCard = null;
    public int cardX = 0;
    public int cardY = 0;
    public Item[] slots = new Item[5];
    private int slotIndex = 0;
    private Layout bossSprite = null;
    public int[] stats = new int[5];
    private int transition = 0;
    public boolean busy2 = false;
    private Vector draftsList = new Vector(0);
    private Vector enemyList = new Vector(0);
    /**
     * 1-based selection in the list screens; 0 highlights no row.
     */
    public int dialogIndex = 0;
    public Image blinkImage = null;
    public Image creditsImage = null;
    public Vector dialogs = new Vector(0);
    
    
    private void drawInfoScreen(Graphics graphics) {
        clearScreen(graphics);
        clipScreen(graphics);
        tileImage(graphics, background2, 0, 0, 176, 220);
        drawTitleBar(graphics, "\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f");
        TextRenderer.drawString(currentCard.name, 43, 18, 20);
        drawImageRegion(graphics, currentCard.iconIndex, 5, 25, 36, 25, 18, 0);
        TextRenderer.setFont(1);
        TextRenderer.setStyle(2);
        TextRenderer.setSpacing(-3);
        int i = 0;
        TextRenderer.drawString(labels[9], 46, 32, 20);
        TextRenderer.drawString(new StringBuffer().append("").append(currentCard.level).toString(), 171, 32, 24);
        int i2 = 32 + TextRenderer.getLineHeight();
        TextRenderer.drawString(labels[10], 46, i2, 20);
        // Shows the total (base plus bonus) followed by the bonus in brackets; base 10 with
        // stats[0] 3 prints "13[3]".
        TextRenderer.drawString(new StringBuffer().append("").append(currentCard.baseStat0 + stats[0]).append("[").append(stats[0]).append("]").toString(), 171, i2, 24);
        int i3 = i2 + TextRenderer.getLineHeight();
        TextRenderer.drawString(labels[11], 46, i3, 20);
        TextRenderer.drawString(new StringBuffer().append("").append(currentCard.baseStat1 + stats[1]).append("[").append(stats[1]).append("]").toString(), 171, i3, 24);
        int i4 = i3 + TextRenderer.getLineHeight();
        TextRenderer.drawString(labels[14], 46, i4, 20);
        TextRenderer.drawString(new StringBuffer().append("").append(currentCard.baseStat2 + stats[2]).append("[").append(stats[2]).append("]").toString(), 171, i4, 24);
        int i5 = i4 + TextRenderer.getLineHeight();
        TextRenderer.drawString(labels[12], 46, i5, 20);
        TextRenderer.drawString(new StringBuffer().append("").append(currentCard.baseStat3 + stats[3]).append("[").append(stats[3]).append("]").toString(), 171, i5, 24);
        int i6 = i5 + TextRenderer.getLineHeight();
        TextRenderer.drawString(labels[13], 46, i6, 20);
        TextRenderer.drawString(new StringBuffer().append("").append(currentCard.baseStat4 + stats[4]).append("[").append(stats[4]).append("]").toString(), 171, i6, 24);
        clipScreen(graphics);
        int barY = i6 + TextRenderer.getLineHeight() + 3;
        // Bars start 10 px after the widest-label position (labels[17] width from x 5) and end at
        // x 171. The same start is recomputed before each use.
        drawBar(graphics, barBack, 5 + TextRenderer.stringWidth(labels[17]) + 10, barY, 171);
        int i7 = 5 + TextRenderer.stringWidth(labels[17]) + 10;
        int i8 = 0;
        // A maxPoints of zero leaves the fill at zero width instead of dividing by zero. A 111 px
        // bar with 30 of 60 points fills 55 px.
        if (currentCard.maxPoints != 0) {
            i8 = ((171 - i7) * currentCard.points) / currentCard.maxPoints;
        }
        // The fill image is drawn at full length, and this clip cuts it to the filled part.
        graphics.setClip(i7, barY, i8, barSizes[1]);
        drawBar(graphics, cursorImage, i7, barY, 171);
        int i9 = 5 + TextRenderer.stringWidth(labels[17]) + 10;
        // Clip to the whole bar so the centered "points / max" text stays inside it.
        graphics.setClip(i9, barY, 171 - i9, barSizes[1]);
        // Centers the text line vertically on the bar; the -2 lifts it slightly.
        int i10 = barY + (barSizes[1] / 2) - (TextRenderer.getLineHeight() / 2) - 2;
        TextRenderer.drawString(new StringBuffer().append("").append(currentCard.points).append(" / ").append(currentCard.maxPoints).toString(), i9 + ((171 - i9) / 2), i10, 17);
        clipScreen(graphics);
        TextRenderer.drawString(labels[45], 5, i10, 20);
        int ratingY = i10 + TextRenderer.getLineHeight() + 5;
        TextRenderer.drawString(new StringBuffer().append(labels[15]).append(" ").append(labels[16]).toString(), 5, ratingY, 20);
        TextRenderer.drawString(new StringBuffer().append("").append(currentCard.rating).toString(), 171, ratingY, 24);
        int progressY = ratingY + TextRenderer.getLineHeight() + 5;
        TextRenderer.drawString(labels[17], 5, (progressY + (barSizes[0] / 2)) - (TextRenderer.getLineHeight() / 2) - 2, 20);
        drawBar(graphics, barBack, 5 + TextRenderer.stringWidth(labels[17]) + 10, progressY, 171);
        int i11 = 5 + TextRenderer.stringWidth(labels[17]) + 10;
        int i12 = 0;
        // Experience is shown within the current level span cardX..cardY. With cardX 100, cardY
        // 200, experience 150 and a 111 px bar, 55 px are filled. An empty span gives no fill.
        if (cardY - cardX != 0) {
            i12 = ((171 - i11) * (currentCard.experience - cardX)) / (cardY - cardX);
        }
        graphics.setClip(i11, progressY, i12, barSizes[1]);
        drawBar(graphics, cursorImage, i11, progressY, 171);
        int i13 = 5 + TextRenderer.stringWidth(labels[17]) + 10;
        graphics.setClip(i13, progressY, 171 - i13, barSizes[1]);
        TextRenderer.drawString(new StringBuffer().append("").append(currentCard.experience).append(" / ").append(cardY).toString(), i13 + ((171 - i13) / 2), progressY + (barSizes[1] / 2) - (TextRenderer.getLineHeight() / 2) - 2, 17);
        Image image = null;
        if (slots[0] != null) {
            image = slots[0].image;
        }
        // Four slot frames sit 38 px apart at x 20, 58, 96, 134. The clips confine the tiled
        // backing to the frame's inner width, in an 11 px band and a 9 px band below it.
        graphics.setClip(20 + buttonPanel.widths[4], 144 + buttonPanel.heights[0], buttonPanel.widths[0] - buttonPanel.widths[4] - buttonPanel.widths[3], 11);
        fillTiledImage(graphics, barImages[2], 20 + buttonPanel.widths[4], 144 + buttonPanel.heights[0], buttonPanel.widths[0] - buttonPanel.widths[4] - buttonPanel.widths[3], 11);
        graphics.setClip(20 + buttonPanel.widths[4], 144 + buttonPanel.heights[0] + 11, buttonPanel.widths[0] - buttonPanel.widths[4] - buttonPanel.widths[3], 9);
        tileImageRow(graphics, barImages[3], 20 + buttonPanel.widths[4], 144 + buttonPanel.heights[0] + 11, buttonPanel.widths[0] - buttonPanel.widths[4] - buttonPanel.widths[3], 9);
        clipScreen(graphics);
        // An empty slot passes a null image, so only the frame and backing are drawn.
        drawFrame(graphics, 20, 144, (byte) 0, image);
        Image image2 = null;
        if (slots[1] != null) {
            image2 = slots[1].image;
        }
        graphics.setClip(58 + buttonPanel.widths[4], 144 + buttonPanel.heights[0], buttonPanel.widths[0] - buttonPanel.widths[4] - buttonPanel.widths[3], 11);
        fillTiledImage(graphics, barImages[2], 58 + buttonPanel.widths[4], 144 + buttonPanel.heights[0], buttonPanel.widths[0] - buttonPanel.widths[4] - buttonPanel.widths[3], 11);
        graphics.setClip(58 + buttonPanel.widths[4], 144 + buttonPanel.heights[0] + 11, buttonPanel.widths[0] - buttonPanel.widths[4] - buttonPanel.widths[3], 9);
        tileImageRow(graphics, barImages[3], 58 + buttonPanel.widths[4], 144 + buttonPanel.heights[0] + 11, buttonPanel.widths[0] - buttonPanel.widths[4] - buttonPanel.widths[3], 9);
        clipScreen(graphics);
        drawFrame(graphics, 58, 144, (byte) 0, image2);
        Image image3 = null;
        if (slots[2] != null) {
            image3 = slots[2].image;
        }
        graphics.setClip(96 + buttonPanel.widths[4], 144 + buttonPanel.heights[0], buttonPanel.widths[0] - buttonPanel.widths[4] - buttonPanel.widths[3], 11);
        fillTiledImage(graphics, barImages[2], 96 + buttonPanel.widths[4], 144 + buttonPanel.heights[0], buttonPanel.widths[0] - buttonPanel.widths[4] - buttonPanel.widths[3], 11);
        graphics.setClip(96 + buttonPanel.widths[4], 144 + buttonPanel.heights[0] + 11, buttonPanel.widths[0] - buttonPanel.widths[4] - buttonPanel.widths[3], 9);
        tileImageRow(graphics, barImages[3], 96 + buttonPanel.widths[4], 144 + buttonPanel.heights[0] + 11, buttonPanel.widths[0] - buttonPanel.widths[4] - buttonPanel.widths[3], 9);
        clipScreen(graphics);
        drawFrame(graphics, 96, 144, (byte) 0, image3);
        Image image4 = null;
        if (slots[3] != null) {
            image4 = slots[3].image;
        }
        graphics.setClip(134 + buttonPanel.widths[4], 144 + buttonPanel.heights[0], buttonPanel.widths[0] - buttonPanel.widths[4] - buttonPanel.widths[3], 11);
        fillTiledImage(graphics, barImages[2], 134 + buttonPanel.widths[4], 144 + buttonPanel.heights[0], buttonPanel.widths[0] - buttonPanel.widths[4] - buttonPanel.widths[3], 11);
        graphics.setClip(134 + buttonPanel.widths[4], 144 + buttonPanel.heights[0] + 11, buttonPanel.widths[0] - buttonPanel.widths[4] - buttonPanel.widths[3], 9);
        tileImageRow(graphics, barImages[3], 134 + buttonPanel.widths[4], 144 + buttonPanel.heights[0] + 11, buttonPanel.widths[0] - buttonPanel.widths[4] - buttonPanel.widths[3], 9);
        clipScreen(graphics);
        drawFrame(graphics, 134, 144, (byte) 0, image4);
        clipScreen(graphics);
        // Overlays are drawn in this order so the submenu, then the busy frame, cover the content
        // beneath.
        if (inSubMenu) {
            drawWindow(graphics, 27, 57, 118, 93);
            int menuWidth = (118 - menuLayout.widths[2]) - menuLayout.widths[4] - 4;
            int menuY = 57 + menuLayout.heights[0] + bottomMenu.heights[0];
            TextRenderer.setFont(1);
            int lineHeight = TextRenderer.getLineHeight();
            int menuX = 27 + menuLayout.widths[2] + 2;
            drawLabelBox(graphics, menuWidth, lineHeight, menuX, menuY, highlightColor, labels3[18], 1, menuIndex2 == 0);
            drawLabelBox(graphics, menuWidth, lineHeight, menuX, menuY + lineHeight, highlightColor, labels3[19], 1, menuIndex2 == 1);
            drawLabelBox(graphics, menuWidth, lineHeight, menuX, menuY + (lineHeight * 2), highlightColor, labels3[38], 1, menuIndex2 == 2);
        }        
        if (busy2) {
            drawPortraitFrame(graphics);
        }
        // The bottom bar and soft-key labels appear only when transition is 0.
        if (transition == 0) {
            clipScreen(graphics);
            // The bottom strip is placed from mainLayout heights so that frame 18 ends aligned
            // with the bottom edge of the 220 px screen.
            drawTiledWrap(graphics, 0, (220 - mainLayout.heights[2]) + mainLayout.heights[16] - mainLayout.heights[18], 176, (this.mainLayout).image, (this.mainLayout).frameX[18], (this.mainLayout).frameY[18], (this.mainLayout).widths[18], (this.mainLayout).heights[18], false);
            drawMenuWithLabel(graphics, labels3[1], true);
            drawMenuWithLabel(graphics, labels3[50], false);
        }
    }

    private void drawUpdateScreen(Graphics graphics) {
        clearScreen(graphics);
        clipScreen(graphics);
        tileImage(graphics, background2, 0, 0, 176, 220);
        drawTitleBar(graphics, "\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435");        
        // scrollOffset3 is used as the scrollbar thumb position.
        drawFrameCorners(graphics, 176, 40, 135, scrollOffset3);
        TextRenderer.setFont(0);
        TextRenderer.setBounds(5, 40, 162, 135);
        // scrollOffset2 is the vertical offset of the wrapped text inside the 5,40,162,135 box.
        TextRenderer.drawWrapped(statusText, scrollOffset2, 20, false);
        if (busy2) {
            drawPortraitFrame(graphics);
        }
        if (transition == 0) {
            clipScreen(graphics);
            drawTiledWrap(graphics, 0, (220 - mainLayout.heights[2]) + mainLayout.heights[16] - mainLayout.heights[18], 176, (this.mainLayout).image, (this.mainLayout).frameX[18], (this.mainLayout).frameY[18], (this.mainLayout).widths[18], (this.mainLayout).heights[18], false);
            drawMenuWithLabel(graphics, labels3[53], true);
            drawMenuWithLabel(graphics, labels3[52], false);
        }
    }

    // Scrolling list: type 2 rows are Fighter, type 1 rows are ListEntry; selected is 1-based
    private void drawItemList(Graphics graphics, int type, int y, int x, int height, int right, Vector vector, int selected) {
        TextRenderer.setFont(1);
        TextRenderer.setStyle(2);
        int size = vector.size();
        int rowHeight = TextRenderer.getLineHeight() + 4;
        // Keeps the selected row inside the view; chatScroll is zero or negative. With rowHeight
        // 14 and height 115, selecting row 9 gives 126 + chatScroll > 115, so chatScroll becomes
        // -11 and row 9's bottom meets the view's bottom.
        if (selected * rowHeight + chatScroll > height) {
            chatScroll = height - (selected * rowHeight);
        } else if (selected > 0 && (selected - 1) * rowHeight + chatScroll < 0) {
            chatScroll = -((selected - 1) * rowHeight);
        }
        for (int i = 0; i < size; i++) {
            if (i + 1 == selected) {
                graphics.setColor(1526346);
                graphics.fillRect(x, y + chatScroll, right - x, rowHeight);
            }
            if (type == 2) {
                Fighter fighter = (Fighter) vector.elementAt(i);
                bossSprite.drawFrame(graphics, fighter.iconIndex, (x + 10) - (bossSprite.widths[fighter.iconIndex] / 2), (y + (rowHeight / 2)) - (bossSprite.heights[fighter.iconIndex] / 2) + chatScroll);
                TextRenderer.drawString(new StringBuffer().append(fighter.name).append("[").append(fighter.level).append("]").toString(), x + 20, y + 2 + chatScroll, 20);
                TextRenderer.drawString(new StringBuffer().append("").append(fighter.rating).toString(), right, y + 2 + chatScroll, 24);
            } else if (type == 1) {
                ListEntry entry;
                // Rows with an icon index outside 0..5 show text only.
                if ((entry = (ListEntry) vector.elementAt(i)).iconIndex >= 0 && entry.iconIndex < 6) {
                    bossSprite.drawFrame(graphics, entry.iconIndex, (x + 10) - (bossSprite.widths[entry.iconIndex] / 2), (y + (rowHeight / 2)) - (bossSprite.heights[entry.iconIndex] / 2) + chatScroll);
                }
                TextRenderer.drawString(entry.text, x + 20, y + 2 + chatScroll, 20);
            }
            y += rowHeight;
        }
        // Scrollbar thumb position: the scrolled distance over the total overflow, scaled to the
        // track (height minus layout parts 4, 6 and 8). Ten rows of 14 in a 115 view overflow by
        // 25; at chatScroll -11 with an 85 track the thumb sits at 11*85/25 = 37.
        scrollOffset3 = ((-chatScroll) * (height - layout.heights[4] - layout.heights[6] - layout.heights[8])) / ((rowHeight * size) - height);
    }

    // Scrolling list of IncomingMail rows with a two-line layout; selected is 1-based
    private void drawImageList(Graphics graphics, int type, int y, int x, int height, int right, Vector vector, int selected, int itemHeight) {
        IncomingMail mail;
        int size = vector.size();
        int rowHeight = itemHeight;
        // Same keep-selection-visible rule as drawItemList, using the caller's row height.
        if (selected * rowHeight + chatScroll > height) {
            chatScroll = height - (selected * rowHeight);
        } else if (selected > 0 && (selected - 1) * rowHeight + chatScroll < 0) {
            chatScroll = -((selected - 1) * rowHeight);
        }
        graphics.setColor(16777215);
        Font currentFont = graphics.getFont();
        for (int i = 0; i < size; i++) {
            if (i + 1 == selected) {
                graphics.setColor(1526346);
                graphics.fillRect(x, y + chatScroll, right - x, rowHeight);
                graphics.setColor(16777215);
            }
            if (type == 1) {
                // Flagged mail gets creditsImage, otherwise blinkImage.
                Image image = (mail = (IncomingMail) vector.elementAt(i)).flagged ? creditsImage : blinkImage;
                // The icon is centered on the title line, the part of the row above the caption.
                graphics.drawImage(image, x, y + chatScroll + ((rowHeight - currentFont.getHeight() - 4) / 2) - image.getHeight() / 2, 20);
                TextRenderer.drawString(mail.title, x + image.getWidth() + 2, y + 2 + chatScroll, 20);
                // The caption uses the platform font and sits at the bottom of the row, below the
                // TextRenderer title.
                graphics.drawString(mail.caption, x, (y + 2 + chatScroll + itemHeight) - currentFont.getHeight() - 4, 20);
            }
            y += rowHeight;
        }
        // Same thumb mapping as the plain list, but rows use the caller's itemHeight.
        scrollOffset3 = ((-chatScroll) * (height - layout.heights[4] - layout.heights[6] - layout.heights[8])) / ((rowHeight * size) - height);
    }

    private void drawFriendsScreen(Graphics graphics) {
        clearScreen(graphics);
        clipScreen(graphics);
        tileImage(graphics, background2, 0, 0, 176, 220);
        drawTitleBar(graphics, "\u0414\u0440\u0443\u0437\u044c\u044f-\u0412\u0440\u0430\u0433\u0438");
        // menuIndex 60 selects the friends list; any other value shows the enemy list. The list
        // below uses the same test.
        drawMessageBox(graphics, menuIndex == 60 ? "\u0414\u0440\u0443\u0437\u044c\u044f" : "\u0412\u0440\u0430\u0433\u0438", 145, 15, 19, true, false, true);
        int i = 0;
        graphics.setClip(0, 55, 176, 115);
        drawItemList(graphics, 1, 55, 10, 115, (166 - (this.layout).widths[8]) - (this.layout).widths[9], menuIndex == 60 ? draftsList : enemyList, dialogIndex);
        clipScreen(graphics);
        drawFrameCorners(graphics, 176, 55, 115, scrollOffset3);
        if (inSubMenu) {
            drawWindow(graphics, 27, 57, 118, 106);
            int menuWidth = (118 - menuLayout.widths[2]) - menuLayout.widths[4] - 4;
            int menuY = 57 + menuLayout.heights[0] + bottomMenu.heights[0];
            TextRenderer.setFont(1);
            int lineHeight = TextRenderer.getLineHeight();
            int menuX = 27 + menuLayout.widths[2] + 2;
            drawLabelBox(graphics, menuWidth, lineHeight, menuX, menuY, highlightColor, labels3[18], 1, menuIndex2 == 0);
            drawLabelBox(graphics, menuWidth, lineHeight, menuX, menuY + lineHeight, highlightColor, labels3[19], 1, menuIndex2 == 1);
            drawLabelBox(graphics, menuWidth, lineHeight, menuX, menuY + (lineHeight * 2), highlightColor, labels3[54], 1, menuIndex2 == 2);
            drawLabelBox(graphics, menuWidth, lineHeight, menuX, menuY + (lineHeight * 3), highlightColor, labels3[38], 1, menuIndex2 == 3);
        }        
        if (finished) {
            drawInfoPanel(graphics, 1, 2);
        }        
        if (busy2) {
            drawPortraitFrame(graphics);
        }
        if (transition == 0) {
            clipScreen(graphics);
            drawTiledWrap(graphics, 0, (220 - mainLayout.heights[2]) + mainLayout.heights[16] - mainLayout.heights[18], 176, (this.mainLayout).image, (this.mainLayout).frameX[18], (this.mainLayout).frameY[18], (this.mainLayout).widths[18], (this.mainLayout).heights[18], false);
            // While a submenu or info panel is open, the soft keys switch to labels 6 and 20.
            if (inSubMenu || finished) {
                drawMenuWithLabel(graphics, labels3[6], true);
                drawMenuWithLabel(graphics, labels3[20], false);
                return;
            }
            drawMenuWithLabel(graphics, labels3[1], true);
            drawMenuWithLabel(graphics, labels3[50], false);
        }
    }

    private void drawMailScreen(Graphics graphics) {
        clearScreen(graphics);
        clipScreen(graphics);
        tileImage(graphics, background2, 0, 0, 176, 220);
        drawTitleBar(graphics, "\u041f\u0438\u0441\u044c\u043c\u0430");
        int i = 0;
        TextRenderer.setFont(1);
        TextRenderer.setStyle(2);
        graphics.setFont(font);
        // Row height = title line + 4 + caption font height + 4, so each mail takes two lines.
        int rowHeight = 0 + TextRenderer.getLineHeight() + 4 + font.getHeight() + 4;
        graphics.setClip(5, 22, 162, 162);
        drawImageList(graphics, 1, 22, 5, 162, 162, dialogs, dialogIndex, rowHeight);
        clipScreen(graphics);
        drawFrameCorners(graphics, 176, 22, 162, scrollOffset3);
        if (inSubMenu) {
            drawWindow(graphics, 27, 57, 118, 93);
            int menuWidth = (118 - menuLayout.widths[2]) - menuLayout.widths[4] - 4;
            int menuY = 57 + menuLayout.heights[0] + bottomMenu.heights[0];
            TextRenderer.setFont(1);
            int lineHeight = TextRenderer.getLineHeight();
            int menuX = 27 + menuLayout.widths[2] + 2;
            drawLabelBox(graphics, menuWidth, lineHeight, menuX, menuY, highlightColor, labels3[42], 1, menuIndex2 == 0);
            drawLabelBox(graphics, menuWidth, lineHeight, menuX, menuY + lineHeight, highlightColor, labels3[43], 1, menuIndex2 == 1);
            drawLabelBox(graphics, menuWidth, lineHeight, menuX, menuY + (lineHeight * 2), highlightColor, labels3[54], 1, menuIndex2 == 2);
        }
        
        if (finished) {
            drawInfoPanel(graphics, 1, 2);
        }
        if (busy2) {
            drawPortraitFrame(graphics);
        }
        if (transition == 0) {
            clipScreen(graphics);
            drawTiledWrap(graphics, 0, (220 - mainLayout.heights[2]) + mainLayout.heights[16] - mainLayout.heights[18], 176, (this.mainLayout).image, (this.mainLayout).frameX[18], (this.mainLayout).frameY[18], (this.mainLayout).widths[18], (this.mainLayout).heights[18], false);
            if (inSubMenu || finished) {
                drawMenuWithLabel(graphics, labels3[6], true);
                drawMenuWithLabel(graphics, labels3[20], false);
                return;
            }
            drawMenuWithLabel(graphics, labels3[1], true);
            drawMenuWithLabel(graphics, labels3[50], false);
        }
    }    
    
    // A loop count of zero or less means endless looping
    private static void playSound(int index, int loops, Player[] players) {
        try {
            // A count of -1 makes the Player loop indefinitely.
            if (loops <= 0) {
                loops = -1;
            }
            if (players[index] != null) {
                players[index].setLoopCount(loops);
                players[index].start();
                return;
            }
        } catch (Exception e) {
        }
    }
    
    private static void stopSound(int index, Player[] players) {
        try {
            if (players[index] != null) {
                players[index].stop();
            }
        } catch (Exception e) {
        }
    }
    
    private void resetSound(int index, Player[] players) {
        try {
            // State 0 is Player.CLOSED, so closed players are skipped. The player is stopped
            // before deallocating, then rewound so the next start plays from the beginning.
            if (players[index] != null && players[index].getState() != 0) {
                players[index].stop();
                players[index].deallocate();
                rewindSound(index, players);
            }
        } catch (Exception e) {
        }
    }
    
    private static void closeSound(int index, Player[] players) {
        try {
            if (players[index] != null) {
                players[index].close();
            }
        } catch (Exception e) {
        }
    }
    
    private static void rewindSound(int index, Player[] players) {
        try {
            if (players[index] != null) {
                players[index].setMediaTime(0L);
            }
        } catch (Exception e) {
        }
    }

    private static void setVolume(boolean mute, int level, VolumeControl[] controls) {
        for (int i = 0; i < controls.length; i++) {
            if (controls[i] != null) {
                try {
                    controls[i].setMute(mute);
                    // Muting also forces the level to 0. A failing control does not stop the
                    // others from being set.
                    if (mute) {
                        controls[i].setLevel(0);
                    } else {
                        controls[i].setLevel(level);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    private void releaseSounds(Player[] players) {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                // Each player is stopped and rewound before being closed.
                resetSound(i, players);
                closeSound(i, players);
            }
        }
    }

    private static void loadSound(byte[] data, int index, Player[] players, VolumeControl[] controls, int level) {
        try {
            players[index] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            // The player is realized first because MMAPI controls are only available once a player
            // is realized.
            players[index].realize();
            controls[index] = (VolumeControl) players[index].getControl("javax.microedition.media.control.VolumeControl");
            if (controls[index] != null) {
                controls[index].setLevel(level);
            }
        } catch (Exception e) {
        }
    }
    
    public static int getTab(GameCanvas instance) {
        return instance.menuIndex;
    }

    public static String setMessage(GameCanvas instance, String string) {
        instance.confirmText = string;
        // Returns its argument so the call can be used inline.
        return string;
    }

    public static String[] getStrings(GameCanvas instance) {
        // Returns the canvas's own array, so a caller's changes affect what is drawn.
        return instance.labels;
    }

}
