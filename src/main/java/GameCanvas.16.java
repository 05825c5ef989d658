import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Canvas that draws the game's screens: a loading screen, the player list, battle creation,
// battle search, the battle slots and the battle list.
public final class GameCanvas extends Canvas implements Runnable {

    // --- Fields ---
    public I_Fighters fighters = null;
    public Thread gameThread = null;
    public boolean running = false;
    public boolean paused = false;
    private Timer timer;
    private String statusText = "";
    private String[] labels = new String[53];
    private boolean keyLeft = false;
    private boolean downHeld = false;
    private boolean keyUp = false;
    private boolean downKey = false;
    private boolean fireHeld = false;
    private int menuIndex;
    private int menuIndex2;
    private String[] labels2 = new String[55];
    private int scrollX = 0;
    private long frameTime2 = 0;
    private Image background;
    private Image background2 = null;
    private Image[] barImages = new Image[4];
    private Layout mainLayout = null;
    private Layout boxPanel = null;
    private Layout layout = null;
    private Layout menuLayout = null;
    private Layout bottomMenu = null;
    private Layout buttonPanel = null;
    private Image cursorImage = null;
    public Font font;
    private int scrollOffset2 = 0;
    private int scrollOffset3 = 0;
    private int scrollMax = 0;
    public Vector entries = new Vector();
    /**
     * On the player screen this is 1-based: row r is highlighted when r+1 equals it.
     */
    public int selectedIndex = 0;
    private Image iconImage = null;
    private int displayStep = 0;
    private int choiceMode = 0;
    private int flagB = 0;
    private int count1 = 1;
    private int count2 = 1;
    private int selectedIndex2 = 0;
    private int highlightColor = 11428709;
    private Image iconImage2 = null;
    /**
     * Icon regions in iconImage2: entry 0 is the lock icon and entries 1..4 are chosen by a
     * battle's type+1, so type must stay within -1..3.
     */
    public int[] coordX = new int[5];
    public int[] coordY = new int[5];
    public int[] coordW = new int[5];
    public int[] coordH = new int[5];
    public int bonusB2 = 0;
    public Vector choices = new Vector();
    public boolean inSubMenu = false;
    public int chatScroll = 0;
    public Vector battles = new Vector();
    /**
     * Indexed by selectedIndex2 on the find-battle screen, so that index must stay within 0..3.
     */
    public byte[] prices = new byte[] {10, 20, 50, 100};
    private Layout bossSprite = null;
    public String alias = "";
    public String inputExtra = "";
    private int transition = 0;
    public boolean busy2 = false;

    // --- Methods ---

    private void drawLoadingScreen(Graphics graphics) {
        // Draws the loading bar: a frame centred on 88,110 (the middle of the 176x220 screen) and
        // the bar image revealed from the left as displayStep grows.
        GameCanvas.clearScreen(graphics);
        GameCanvas.clipScreen(graphics);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(0);
        // The outline uses width-1 and height-1 so it covers exactly the image's own pixels rather
        // than one pixel beyond them.
        graphics.drawRect(88 - iconImage.getWidth() / 2, 110 - iconImage.getHeight() / 2, iconImage.getWidth() - 1, iconImage.getHeight() - 1);
        // only the loaded percentage of the bar image is shown
        graphics.setClip(88 - iconImage.getWidth() / 2, 110 - iconImage.getHeight() / 2, iconImage.getWidth() * this.displayStep / 100, iconImage.getHeight());
        // The whole image is drawn; the clip above shows only part of it. For example, a
        // 120-pixel-wide image at displayStep 25 shows 30 pixels, so displayStep is expected in
        // 0..100.
        graphics.drawImage(iconImage, 88 - iconImage.getWidth() / 2, 110 - iconImage.getHeight() / 2, 20);
    }

    /**
     * Draws the player list with a highlighted selection, a scroll indicator, an optional
     * five-entry submenu and the soft-key bar.
     */
    private void drawPlayersScreen(Graphics graphics) {
        int index = 0;
        GameCanvas.clearScreen(graphics);
        GameCanvas.clipScreen(graphics);
        tileImage(graphics, this.background2, 0, 0, 176, 220);
        drawTitleBar(graphics, "Игроки");
        bzprint.drawString(new StringBuffer().append("Аймоны: ").append(this.entries.size()).toString(), 88, 18, 17);
        // The list is clipped to the 132-pixel band below the title and stops short of the right
        // frame column, so rows never draw over the scroll indicator.
        graphics.setClip(0, 36, 176 - this.layout.frameWidths[9], 132);
        int size = this.entries.size();
        int lineHeight = this.font.getHeight() + 4;
        graphics.setColor(16777215);
        graphics.setFont(this.font);
        int y = 36;
        int stride = 0;
        int listWidth = 166 - this.layout.frameWidths[8] - this.layout.frameWidths[9];
        // keep the selected row inside the visible list area
        if (((this.selectedIndex * lineHeight) + this.chatScroll) > 132) {
            // Aligns the selected row's bottom edge with the bottom of the list. For example, with
            // lineHeight 16 and selectedIndex 10, 160 > 132, so chatScroll becomes -28.
            this.chatScroll = 132 - (this.selectedIndex * lineHeight);
        } else if ((((this.selectedIndex - 1) * lineHeight) + this.chatScroll) < 0) {
            // Aligns the selected row's top edge with the top of the list; that row starts at
            // (selectedIndex-1)*lineHeight.
            this.chatScroll = -((this.selectedIndex - 1) * lineHeight);
        }

        for (int row = 0; row < size; row++) {
            // Rows are 0-based and selectedIndex is 1-based, so selectedIndex 0 highlights
            // nothing.
            if ((row + 1) == this.selectedIndex) {
                graphics.setColor(1526346);
                graphics.fillRect(10, y + this.chatScroll, listWidth - 10, lineHeight);
                graphics.setColor(16777215);
            }
            Fighter fighter = (Fighter)this.entries.elementAt(row);
            graphics.drawString(new StringBuffer().append(fighter.name).append(" [").append(fighter.level).append("]").toString(), 10, y + 2 + this.chatScroll, 20);
            y += lineHeight;
        }

        int listHeight = 132 - this.layout.frameHeights[4] - this.layout.frameHeights[6] - this.layout.frameHeights[8];
        // Maps the scroll range 0..-(content-132) onto 0..listHeight. For example, 12 rows of 16
        // px give 192 px of content; at chatScroll -30 with listHeight 100 this gives 30*100/60 =
        // 50.
        this.scrollMax = -this.chatScroll * listHeight / (lineHeight * size - 132);
        GameCanvas.clipScreen(graphics);
        drawFrameCorners(graphics, 176, 36, 132, this.scrollMax);
        // The submenu has five entries, and menuIndex2 0..4 picks the highlighted one.
        if (this.inSubMenu) {
            drawWindow(graphics, 27, 44, 118, 119);
            int boxWidth = 118 - this.menuLayout.frameWidths[2] - this.menuLayout.frameWidths[4] - 4;
            int boxTop = 44 + this.menuLayout.frameHeights[0] + this.bottomMenu.frameHeights[0];
            bzprint.setFont(1);
            int height = bzprint.getLineHeight();
            int left = 27 + this.menuLayout.frameWidths[2] + 2;
            drawLabelBox(graphics, boxWidth, height, left, boxTop, this.highlightColor, this.labels2[38], 1, this.menuIndex2 == 0);
            drawLabelBox(graphics, boxWidth, height, left, boxTop + height, this.highlightColor, this.labels2[51], 1, this.menuIndex2 == 1);
            drawLabelBox(graphics, boxWidth, height, left, boxTop + (height * 2), this.highlightColor, this.labels2[18], 1, this.menuIndex2 == 2);
            drawLabelBox(graphics, boxWidth, height, left, boxTop + (height * 3), this.highlightColor, this.labels2[19], 1, this.menuIndex2 == 3);
            drawLabelBox(graphics, boxWidth, height, left, boxTop + (height * 4), this.highlightColor, this.labels2[41], 1, this.menuIndex2 == 4);
        }
        if (this.busy2) {
            drawPortraitFrame(graphics);
        }

        // The soft-key bar is drawn only while no transition is running; the same rule holds on
        // every screen below.
        if (this.transition == 0) {
            GameCanvas.clipScreen(graphics);
            drawTiledWrap(graphics, 0, 220 - this.mainLayout.frameHeights[2] + this.mainLayout.frameHeights[16] - this.mainLayout.frameHeights[18], 176, this.mainLayout.image, this.mainLayout.frameX[18], this.mainLayout.frameY[18], this.mainLayout.frameWidths[18], this.mainLayout.frameHeights[18], false);
            // While the submenu is open, both soft keys show different labels.
            drawMenuWithLabel(graphics, this.labels2[this.inSubMenu ? 6 : 1], true);
            drawMenuWithLabel(graphics, this.labels2[this.inSubMenu ? 20 : 50], false);
        }
    }

    /**
     * Draws the create-battle form. menuIndex 42..47 marks the focused field: 42 and 43 are choice
     * boxes, 44 and 45 the two counters, 46 and 47 the text fields.
     */
    private void drawCreateBattleScreen(Graphics graphics) {
        GameCanvas.clearScreen(graphics);
        GameCanvas.clipScreen(graphics);
        tileImage(graphics, this.background2, 0, 0, 176, 220);
        drawTitleBar(graphics, "Создать бой");
        bzprint.setFont(1);
        bzprint.setColor(2);
        bzprint.setOutline(2);
        bzprint.drawString(this.labels[18], 2, 19 + this.boxPanel.frameHeights[1], 6);
        // choiceMode is 1-based here, so mode 2 shows labels[22]. Unlike the find screen, there is
        // no "-" for mode 0, which would read labels[20].
        drawMessageBox(graphics, this.labels[21 + this.choiceMode - 1], 110, 56, 19, this.menuIndex == 42, false, true);
        bzprint.drawString(this.labels[19], 2, 51 + this.boxPanel.frameHeights[1], 6);
        // flagB indexes from labels[24] and is assumed to be 0 or more on this screen.
        drawMessageBox(graphics, this.labels[24 + this.flagB], 110, 56, 51, this.menuIndex == 43, false, true);
        bzprint.drawSmallString(this.labels[32], 2, 82 + ((this.buttonPanel.frameHeights[0] + this.buttonPanel.frameHeights[1] + this.buttonPanel.frameHeights[3] + this.buttonPanel.frameHeights[5]) / 2) + 2, 36);
        bzprint.drawSmallString(this.labels[33], 2, 82 + ((this.buttonPanel.frameHeights[0] + this.buttonPanel.frameHeights[1] + this.buttonPanel.frameHeights[3] + this.buttonPanel.frameHeights[5]) / 2) - 2, 20);
        bzprint.drawString(this.labels[41], 77 - this.layout.frameWidths[1] - 4, 82 + this.layout.frameHeights[0] + this.layout.frameHeights[1], 10);
        bzprint.drawString(this.labels[42], 142 - this.layout.frameWidths[1] - 4, 82 + this.layout.frameHeights[0] + this.layout.frameHeights[1], 10);
        // The focused counter uses bar images 0 and 1, an unfocused one uses 2 and 3.
        int leftA = this.menuIndex == 44 ? 0 : 2;
        int leftB = this.menuIndex == 44 ? 1 : 3;
        // Each counter background is two tiled bands, 11 px on top and 9 px below. Both are
        // clipped to the inner width between the frame's left and right borders so the tiles do
        // not spill over the frame drawn afterwards.
        graphics.setClip(77 + this.buttonPanel.frameWidths[4], 82 + this.buttonPanel.frameHeights[0], this.buttonPanel.frameWidths[0] - this.buttonPanel.frameWidths[4] - this.buttonPanel.frameWidths[3], 11);
        GameCanvas.fillTiledImage(graphics, this.barImages[leftA], 77 + this.buttonPanel.frameWidths[4], 82 + this.buttonPanel.frameHeights[0], this.buttonPanel.frameWidths[0] - this.buttonPanel.frameWidths[4] - this.buttonPanel.frameWidths[3], 11);
        graphics.setClip(77 + this.buttonPanel.frameWidths[4], 82 + this.buttonPanel.frameHeights[0] + 11, this.buttonPanel.frameWidths[0] - this.buttonPanel.frameWidths[4] - this.buttonPanel.frameWidths[3], 9);
        GameCanvas.tileImageRow(graphics, this.barImages[leftB], 77 + this.buttonPanel.frameWidths[4], 82 + this.buttonPanel.frameHeights[0] + 11, this.buttonPanel.frameWidths[0] - this.buttonPanel.frameWidths[4] - this.buttonPanel.frameWidths[3], 9);
        GameCanvas.clipScreen(graphics);
        drawFrame(graphics, 77, 82, (byte)3, null);
        bzprint.drawString(new StringBuffer().append("").append(this.count1).toString(), 77 + (this.buttonPanel.frameWidths[0] / 2), 82 + ((this.buttonPanel.frameHeights[0] + this.buttonPanel.frameHeights[1] + this.buttonPanel.frameHeights[3] + this.buttonPanel.frameHeights[5]) / 2), 3);
        int rightA = this.menuIndex == 45 ? 0 : 2;
        int rightB = this.menuIndex == 45 ? 1 : 3;
        graphics.setClip(142 + this.buttonPanel.frameWidths[4], 82 + this.buttonPanel.frameHeights[0], this.buttonPanel.frameWidths[0] - this.buttonPanel.frameWidths[4] - this.buttonPanel.frameWidths[3], 11);
        GameCanvas.fillTiledImage(graphics, this.barImages[rightA], 142 + this.buttonPanel.frameWidths[4], 82 + this.buttonPanel.frameHeights[0], this.buttonPanel.frameWidths[0] - this.buttonPanel.frameWidths[4] - this.buttonPanel.frameWidths[3], 11);
        graphics.setClip(142 + this.buttonPanel.frameWidths[4], 82 + this.buttonPanel.frameHeights[0] + 11, this.buttonPanel.frameWidths[0] - this.buttonPanel.frameWidths[4] - this.buttonPanel.frameWidths[3], 9);
        GameCanvas.tileImageRow(graphics, this.barImages[rightB], 142 + this.buttonPanel.frameWidths[4], 82 + this.buttonPanel.frameHeights[0] + 11, this.buttonPanel.frameWidths[0] - this.buttonPanel.frameWidths[4] - this.buttonPanel.frameWidths[3], 9);
        GameCanvas.clipScreen(graphics);
        drawFrame(graphics, 142, 82, (byte)3, null);
        bzprint.drawString(new StringBuffer().append("").append(this.count2).toString(), 142 + (this.buttonPanel.frameWidths[0] / 2), 82 + ((this.buttonPanel.frameHeights[0] + this.buttonPanel.frameHeights[1] + this.buttonPanel.frameHeights[3] + this.buttonPanel.frameHeights[5]) / 2), 3);
        bzprint.drawSmallString(this.labels[34], 2, 109 + this.boxPanel.frameHeights[1] + 2, 36);
        bzprint.drawSmallString(this.labels[35], 2, 109 + this.boxPanel.frameHeights[1] - 2, 20);
        drawMessageBox(graphics, this.alias, 110, 56, 109, this.menuIndex == 46, false, false);
        bzprint.drawSmallString(this.labels[36], 2, 141 + this.boxPanel.frameHeights[1] + 2, 36);
        bzprint.drawSmallString(this.labels[37], 2, 141 + this.boxPanel.frameHeights[1] - 2, 20);
        drawMessageBox(graphics, this.inputExtra, 110, 56, 141, this.menuIndex == 47, false, false);
        if (this.busy2) {
            drawPortraitFrame(graphics);
        }

        if (this.transition == 0) {
            GameCanvas.clipScreen(graphics);
            drawTiledWrap(graphics, 0, 220 - this.mainLayout.frameHeights[2] + this.mainLayout.frameHeights[16] - this.mainLayout.frameHeights[18], 176, this.mainLayout.image, this.mainLayout.frameX[18], this.mainLayout.frameY[18], this.mainLayout.frameWidths[18], this.mainLayout.frameHeights[18], false);
            drawMenuWithLabel(graphics, this.labels2[1], true);
            drawMenuWithLabel(graphics, this.labels2[20], false);
        }
    }

    /**
     * Draws the find-battle form. It has the same counters as the create form, plus a price field
     * (menuIndex 41), and no second text field.
     */
    private void drawFindBattleScreen(Graphics graphics) {
        GameCanvas.clearScreen(graphics);
        GameCanvas.clipScreen(graphics);
        tileImage(graphics, this.background2, 0, 0, 176, 220);
        drawTitleBar(graphics, "Найти бой");
        bzprint.setFont(1);
        bzprint.setColor(2);
        bzprint.setOutline(2);
        bzprint.drawSmallString(this.labels[39], 2, 19 + this.boxPanel.frameHeights[1] + 2, 36);
        bzprint.drawSmallString(this.labels[40], 2, 19 + this.boxPanel.frameHeights[1] - 2, 20);
        // The price comes from the prices table, not from a label, so selectedIndex2 must be a
        // valid index there.
        drawMessageBox(graphics, new StringBuffer().append("").append(this.prices[this.selectedIndex2]).toString(), 110, 56, 19, this.menuIndex == 41, false, true);
        bzprint.drawString(this.labels[18], 2, 51 + this.boxPanel.frameHeights[1], 6);
        // Here choiceMode 0 and flagB -1 mean "any" and show "-" instead of indexing labels.
        drawMessageBox(graphics, this.choiceMode > 0 ? this.labels[21 + this.choiceMode - 1] : "-", 110, 56, 51, this.menuIndex == 42, false, true);
        bzprint.drawString(this.labels[19], 2, 83 + this.boxPanel.frameHeights[1], 6);
        drawMessageBox(graphics, this.flagB > -1 ? this.labels[24 + this.flagB] : "-", 110, 56, 83, this.menuIndex == 43, false, true);
        bzprint.drawSmallString(this.labels[32], 2, 114 + ((this.buttonPanel.frameHeights[0] + this.buttonPanel.frameHeights[1] + this.buttonPanel.frameHeights[3] + this.buttonPanel.frameHeights[5]) / 2) + 2, 36);
        bzprint.drawSmallString(this.labels[33], 2, 114 + ((this.buttonPanel.frameHeights[0] + this.buttonPanel.frameHeights[1] + this.buttonPanel.frameHeights[3] + this.buttonPanel.frameHeights[5]) / 2) - 2, 20);
        bzprint.drawString(this.labels[41], 77 - this.layout.frameWidths[1] - 4, 114 + this.layout.frameHeights[0] + this.layout.frameHeights[1], 10);
        bzprint.drawString(this.labels[42], 142 - this.layout.frameWidths[1] - 4, 114 + this.layout.frameHeights[0] + this.layout.frameHeights[1], 10);
        int leftA = this.menuIndex == 44 ? 0 : 2;
        int leftB = this.menuIndex == 44 ? 1 : 3;
        graphics.setClip(77 + this.buttonPanel.frameWidths[4], 114 + this.buttonPanel.frameHeights[0], this.buttonPanel.frameWidths[0] - this.buttonPanel.frameWidths[4] - this.buttonPanel.frameWidths[3], 11);
        GameCanvas.fillTiledImage(graphics, this.barImages[leftA], 77 + this.buttonPanel.frameWidths[4], 114 + this.buttonPanel.frameHeights[0], this.buttonPanel.frameWidths[0] - this.buttonPanel.frameWidths[4] - this.buttonPanel.frameWidths[3], 11);
        graphics.setClip(77 + this.buttonPanel.frameWidths[4], 114 + this.buttonPanel.frameHeights[0] + 11, this.buttonPanel.frameWidths[0] - this.buttonPanel.frameWidths[4] - this.buttonPanel.frameWidths[3], 9);
        GameCanvas.tileImageRow(graphics, this.barImages[leftB], 77 + this.buttonPanel.frameWidths[4], 114 + this.buttonPanel.frameHeights[0] + 11, this.buttonPanel.frameWidths[0] - this.buttonPanel.frameWidths[4] - this.buttonPanel.frameWidths[3], 9);
        GameCanvas.clipScreen(graphics);
        drawFrame(graphics, 77, 114, (byte)3, null);
        bzprint.drawString(new StringBuffer().append("").append(this.count1).toString(), 77 + (this.buttonPanel.frameWidths[0] / 2), 114 + ((this.buttonPanel.frameHeights[0] + this.buttonPanel.frameHeights[1] + this.buttonPanel.frameHeights[3] + this.buttonPanel.frameHeights[5]) / 2), 3);
        int rightA = this.menuIndex == 45 ? 0 : 2;
        int rightB = this.menuIndex == 45 ? 1 : 3;
        graphics.setClip(142 + this.buttonPanel.frameWidths[4], 114 + this.buttonPanel.frameHeights[0], this.buttonPanel.frameWidths[0] - this.buttonPanel.frameWidths[4] - this.buttonPanel.frameWidths[3], 11);
        GameCanvas.fillTiledImage(graphics, this.barImages[rightA], 142 + this.buttonPanel.frameWidths[4], 114 + this.buttonPanel.frameHeights[0], this.buttonPanel.frameWidths[0] - this.buttonPanel.frameWidths[4] - this.buttonPanel.frameWidths[3], 11);
        graphics.setClip(142 + this.buttonPanel.frameWidths[4], 114 + this.buttonPanel.frameHeights[0] + 11, this.buttonPanel.frameWidths[0] - this.buttonPanel.frameWidths[4] - this.buttonPanel.frameWidths[3], 9);
        GameCanvas.tileImageRow(graphics, this.barImages[rightB], 142 + this.buttonPanel.frameWidths[4], 114 + this.buttonPanel.frameHeights[0] + 11, this.buttonPanel.frameWidths[0] - this.buttonPanel.frameWidths[4] - this.buttonPanel.frameWidths[3], 9);
        GameCanvas.clipScreen(graphics);
        drawFrame(graphics, 142, 114, (byte)3, null);
        bzprint.drawString(new StringBuffer().append("").append(this.count2).toString(), 142 + (this.buttonPanel.frameWidths[0] / 2), 114 + ((this.buttonPanel.frameHeights[0] + this.buttonPanel.frameHeights[1] + this.buttonPanel.frameHeights[3] + this.buttonPanel.frameHeights[5]) / 2), 3);
        bzprint.drawSmallString(this.labels[34], 2, 141 + this.boxPanel.frameHeights[1] + 2, 36);
        bzprint.drawSmallString(this.labels[35], 2, 141 + this.boxPanel.frameHeights[1] - 2, 20);
        drawMessageBox(graphics, this.alias, 110, 56, 141, this.menuIndex == 46, false, false);
        if (this.busy2) {
            drawPortraitFrame(graphics);
        }

        if (this.transition == 0) {
            GameCanvas.clipScreen(graphics);
            drawTiledWrap(graphics, 0, 220 - this.mainLayout.frameHeights[2] + this.mainLayout.frameHeights[16] - this.mainLayout.frameHeights[18], 176, this.mainLayout.image, this.mainLayout.frameX[18], this.mainLayout.frameY[18], this.mainLayout.frameWidths[18], this.mainLayout.frameHeights[18], false);
            drawMenuWithLabel(graphics, this.labels2[1], true);
            drawMenuWithLabel(graphics, this.labels2[20], false);
        }
    }

    /**
     * Draws the battle slots: one team per panel, then "free" rows up to half of the slot total.
     */
    private void drawBattleSlotsScreen(Graphics graphics) {
        int index = 0;
        GameCanvas.clearScreen(graphics);
        GameCanvas.clipScreen(graphics);
        tileImage(graphics, this.background2, 0, 0, 176, 220);
        int size = this.choices.size();
        // Each mode unit gives two slots, one per team. For example, choiceMode 3 means 6 slots, 3
        // per panel, and the title reads size/6.
        int slotCount = this.choiceMode * 2;
        drawTitleBar(graphics, new StringBuffer().append(this.labels[27]).append(": ").append(size).append("/").append(slotCount).toString());
        drawPanel(graphics, 5, 18, 165, 75, 40, 25, 1, false);
        drawPanel(graphics, 5, 96, 165, 75, 40, 25, 1, false);
        bzprint.setFont(1);
        bzprint.setColor(2);
        bzprint.setOutline(2);
        int filledLeft = 0;
        int filledRight = 0;

        // one team goes into the upper panel, the other into the lower one
        for (int slot = 0; slot < size; slot++) {
            Fighter fighter;
            // Fighters without secondTeam fill the upper panel, the others the lower one, each in
            // arrival order.
            if (!(fighter = (Fighter)this.choices.elementAt(slot)).secondTeam) {
                // Each row is 20 px high, starting at y 23 (upper) or 101 (lower). The sprite is
                // centred at x 20 on the row's middle line.
                this.bossSprite.drawFrame(graphics, fighter.spriteFrame, 20 - this.bossSprite.frameWidths[fighter.spriteFrame] / 2, 23 + (20 * filledLeft) + 10 - this.bossSprite.frameHeights[fighter.spriteFrame] / 2);
                bzprint.drawString(new StringBuffer().append(fighter.name).append("[").append(fighter.level).append("]").toString(), 30, (23 + (20 * filledLeft) + 10) - (bzprint.getLineHeight() / 2), 20);
                filledLeft++;
            } else {
                this.bossSprite.drawFrame(graphics, fighter.spriteFrame, 20 - this.bossSprite.frameWidths[fighter.spriteFrame] / 2, 101 + (20 * filledRight) + 10 - this.bossSprite.frameHeights[fighter.spriteFrame] / 2);
                bzprint.drawString(new StringBuffer().append(fighter.name).append("[").append(fighter.level).append("]").toString(), 30, (101 + (20 * filledRight) + 10) - (bzprint.getLineHeight() / 2), 20);
                filledRight++;
            }
        }

        // Pads the rest of each half with free rows. If a team already fills its half or more, the
        // loop runs zero times.
        for (int slot = 0; slot < (slotCount / 2) - filledLeft; slot++) {
            bzprint.drawString("- свободно -", 30, (23 + (20 * (filledLeft + slot)) + 10) - (bzprint.getLineHeight() / 2), 20);
        }

        for (int slot = 0; slot < (slotCount / 2) - filledRight; slot++) {
            bzprint.drawString("- свободно -", 30, (101 + (20 * (filledRight + slot)) + 10) - (bzprint.getLineHeight() / 2), 20);
        }

        if (this.transition == 0) {
            GameCanvas.clipScreen(graphics);
            drawTiledWrap(graphics, 0, 220 - this.mainLayout.frameHeights[2] + this.mainLayout.frameHeights[16] - this.mainLayout.frameHeights[18], 176, this.mainLayout.image, this.mainLayout.frameX[18], this.mainLayout.frameY[18], this.mainLayout.frameWidths[18], this.mainLayout.frameHeights[18], false);
            drawMenuWithLabel(graphics, this.labels2[6], true);
        }
    }

    /**
     * Draws the battle list in 20-pixel rows from y 22, shifted by scrollOffset2, and highlights
     * the row at bonusB2.
     */
    private void drawBattleListScreen(Graphics graphics) {
        int index = 0;
        GameCanvas.clearScreen(graphics);
        GameCanvas.clipScreen(graphics);
        tileImage(graphics, this.background2, 0, 0, 176, 220);
        drawTitleBar(graphics, "Список боев");
        // Uses font 1's height before setFont(1), so the offset does not depend on the previously
        // selected font.
        int textOffset = 10 + bzprint.getFontHeight(1) / 2;
        bzprint.setFont(1);
        bzprint.setColor(2);

        for (int row = 0; row < this.battles.size(); row++) {
            if (this.bonusB2 == row) {
                graphics.setColor(1526346);
                // The highlight is painted before the row's clip is set, so it uses whatever clip
                // is active at that moment.
                graphics.fillRect(5, 22 + (20 * row) + this.scrollOffset2, 162, 20);
            }
            BattleSlot slot = (BattleSlot)this.battles.elementAt(row);
            // The 162-pixel clip keeps scrolled rows out of the title and the soft-key bar.
            graphics.setClip(5, 22, 162, 162);
            bzprint.drawString(new StringBuffer().append("").append(row + 1).toString(), 5, 22 + (20 * row) + textOffset + this.scrollOffset2, 36);
            // The name column is clipped to 50 px from x 25, which cuts off long names. Only the
            // selected row is shifted by scrollX so it can show the rest.
            graphics.setClip(25, 22, 50, 162);
            int nameShift = 0;
            // the selected row scrolls its name when it does not fit
            if (this.bonusB2 == row) {
                updateScrollX(slot.name, 50);
                nameShift = this.scrollX;
            }
            bzprint.drawString(slot.name, 25 + nameShift, 22 + (20 * row) + textOffset + this.scrollOffset2, 36);
            graphics.setClip(5, 22, 162, 162);
            // The team size is stored one lower than shown. For example, teamSize 1 prints "2:2".
            bzprint.drawString(new StringBuffer().append("").append(slot.teamSize + 1).append(":").append(slot.teamSize + 1).toString(), 75, 22 + (20 * row) + textOffset + this.scrollOffset2, 36);
            // The type icon is centred vertically in the 20-pixel row by (20 - height)/2.
            drawImageRegion(graphics, this.iconImage2, 95, 22 + (20 * row) + ((20 - this.coordH[slot.type + 1]) / 2) + this.scrollOffset2, this.coordX[slot.type + 1], this.coordY[slot.type + 1], this.coordW[slot.type + 1], this.coordH[slot.type + 1]);
            bzprint.drawString(new StringBuffer().append("").append(slot.minLevel).toString(), 115, 22 + (20 * row) + textOffset + this.scrollOffset2, 36);
            bzprint.drawString(new StringBuffer().append("").append(slot.maxLevel).toString(), 129, 22 + (20 * row) + textOffset + this.scrollOffset2, 36);
            if (slot.locked) {
                drawImageRegion(graphics, this.iconImage2, 143, 22 + (20 * row) + ((20 - this.coordH[0]) / 2) + this.scrollOffset2, this.coordX[0], this.coordY[0], this.coordW[0], this.coordH[0]);
            }
            if (this.bonusB2 == row) {
                // Frame 2 ends and frame 3 starts on the selected row's middle line, right-aligned
                // 2 px inside x 167.
                this.layout.drawFrame(graphics, 2, 167 - this.layout.frameWidths[2] - 2, 22 + (20 * row) + 10 - this.layout.frameHeights[2] + this.scrollOffset2);
                this.layout.drawFrame(graphics, 3, 167 - this.layout.frameWidths[3] - 2, (22 + (20 * row) + 10) + this.scrollOffset2);
            }
        }

        GameCanvas.clipScreen(graphics);
        drawFrameCorners(graphics, 176, 22, 162, this.scrollOffset3);
        if (this.busy2) {
            drawPortraitFrame(graphics);
        }

        if (this.transition == 0) {
            GameCanvas.clipScreen(graphics);
            drawTiledWrap(graphics, 0, 220 - this.mainLayout.frameHeights[2] + this.mainLayout.frameHeights[16] - this.mainLayout.frameHeights[18], 176, this.mainLayout.image, this.mainLayout.frameX[18], this.mainLayout.frameY[18], this.mainLayout.frameWidths[18], this.mainLayout.frameHeights[18], false);
            drawMenuWithLabel(graphics, this.labels2[1], true);
            drawMenuWithLabel(graphics, this.labels2[20], false);
        }
    }
}
