/*
 * Draws four menu screens of a 128 by 160 game canvas: registration, main menu, player statistics
 * and inventory. Each paint method clears the screen, tiles the background, draws a title, then
 * draws its widgets from the canvas fields. The shared field screenId marks which item is
 * highlighted, and each screen reads its own range of ids. Overlays are drawn last so they cover
 * the widgets: the point-allocation panel, popups, the portrait dialog while waitingForServer is
 * set, and the soft-key strip while menuState is 0. TextRenderer font, style and line spacing are
 * global settings, so each method sets the ones it needs before drawing text.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The paint methods are private and only read fields, so other code switches or updates a screen
 * by changing screenId and the public fields and then repainting.
 */
public final class BattleCanvas extends Canvas implements Runnable
{

    public I_Fighters midlet = null;

    public Thread gameThread = null;

    public boolean running=false;

    private FrameTask frameTask;

    /**
     * Label table read by index. The stat labels do not follow stat order: 10 is health, 11
     * strength, 14 agility, 12 intuition and 13 endurance, as the stats and inventory screens use
     * them.
     */
    private String screenLabels[] = new String[53];
    public long elapsedTime=0L;
    public long sleepTime=0L;
    private long startTime;

    public RecordStore saveStore;
    public RecordStore backupRecordStore;

    /**
     * Selects the highlighted item. The ranges used here are 5 to 11 on the main menu, 12 and 13
     * in the stats submenu, 14 to 18 for the inventory tabs, 46 and 48 on registration, and 49 to
     * 53 for the allocation cards.
     */
    private int screenId;

    /**
     * Soft-key and menu texts. Indices 1, 4 to 17 and 43 to 47 are read here, so the 48-entry size
     * covers them all.
     */
    private String commandLabels[] = new String[48];
    /**
     * Sideways offset added to the x of the selected item's name. It is updated by scrollTextX
     * before each draw.
     */
    private int textScrollX=0;
    private long lastUpdate=0L;
    private long frameInterval=2000L;
    /**
     * Vertical offset passed to drawWrappedText for the item description, updated by
     * scrollTextVertically.
     */
    private int textScrollY=0;
    private long textScrollYStart=0L;
    private long animTime=0L;
    private Image splashImage;
    private Image backgroundImage=null;
    /**
     * Tab strip images for the inventory, chosen by whether the tab's screenId is the current one.
     */
    private Image panelImages[] = new Image[4];
    private SpriteSet bottomBar=null;
    private SpriteSet arrowSheet=null;
    private SpriteSet cardSet=null;
    private SpriteSet buttonPanel=null;
    private SpriteSet frameSet=null;
    private Image barFillImage=null;
    private Image barImage=null;
    /**
     * Bar metrics: index 1 is the bar height, used for the fill clip and for centring the value
     * text, and index 0 is used to centre the experience label.
     */
    public short[] barSizes=null;
    /**
     * Holds Unit entries. slotIndices and selectedMatchIndex refer to them by 1-based position,
     * where 0 means nothing.
     */
    public Vector inventory=new Vector();
    /**
     * 1-based position in inventory of the selected entry, or 0 for none. When above 0 it must be
     * at most inventory.size(), because paintInventory calls elementAt with it before any range
     * check.
     */
    public int selectedMatchIndex=0;
    /**
     * Total number of items of the current tab's type, shown as the denominator of the "count /
     * matchCount" counter.
     */
    public int matchCount=0;
    /**
     * One inventory position per tab, in the same 1-based form as selectedMatchIndex.
     */
    private int slotIndices[] = new int[5];
    /**
     * Highlight colour passed to drawTextBox for menu rows.
     */
    private int highlightColor=11428709;
    public String playerName;
    /**
     * On the stats screen this switches on the point-allocation overlay. On the main menu it shows
     * a popup, and both screens change their soft-key labels while it is set.
     */
    public boolean inAllocation=false;
    /**
     * On the stats screen this opens the two-item submenu. On the inventory it shows a popup and
     * swaps the soft keys.
     */
    public boolean expanded=false;
    public String profileName="";
    /**
     * Picks the avatar frame drawn by drawIconButton. Through lastTab it also picks screenLabels[2
     * + avatarIndex] on the registration screen.
     */
    public int avatarIndex=0;
    
    public int playerLevel=1;
    public int health=100;
    public int strength=50;
    public int agility=50;
    public int intuition=50;
    public int endurance=30;
    /**
     * Points the player has put into each stat during allocation. Their total, subtracted from
     * freePoints, gives the points still to spend.
     */
    public int addedHealth=0;
    public int addedStrength=0;
    public int addedAgility=0;
    public int addedIntuition=0;
    public int addedEndurance=0;
    public int score=0;
    public int nextLevelExp=0;
    public int levelStartExp=0;
    public int experience=0;
    public int freePoints=0;
    public int currentHp=0;
    public int maxHp=0;
    /**
     * Item bonuses in stat order: health, strength, agility, intuition, endurance. Each is added
     * to the stat total and also shown in brackets.
     */
    public int bonusValues[] = new int[5];
    /**
     * Field initializers run in textual order, so this reads avatarIndex after it was set to 0.
     */
    public int lastTab = avatarIndex;
    /**
     * Only the value 0 draws the bottom soft-key strip on any of these screens.
     */
    private int menuState = 0;
    /**
     * While set, every screen here draws the portrait dialog over its widgets.
     */
    public boolean waitingForServer=false;
    public int money = 0;


    private void paintRegister(Graphics g)
    {
        // Clears, resets the clip, then tiles the background over the full 128 by 160 area before
        // drawing the registration widgets.
        clearScreen(g);
        resetClip(g);
        tileImage(g, backgroundImage, 0, 0, 128, 160);
        // lastTab is reset from avatarIndex on every paint, so the label index 2 + lastTab always
        // follows avatarIndex.
        lastTab = avatarIndex;
        drawTitleBar(g, "Регистрация");

        // The labelled field is highlighted when screenId is 46.
        drawLabeledField(g, screenLabels[2 + lastTab], screenLabels[18] , 100, 12, 15, (screenId == 46), false, true);
        // The button is highlighted when screenId is 48, the other registration id read here.
        drawButton(g, commandLabels[7], 80, 45, 85, (screenId == 48), false, false);
        drawIconButton(g, avatarIndex, 5, 84, 36, 25, 18, 0);
        // Drawn after the widgets so the dialog covers them.
        if(waitingForServer)
            drawPortraitDialog(g);
        if(menuState == 0)
        {
            int stripY = 0;
            resetClip(g);
            // The strip sits at the bottom of the screen, and its y is worked out from bottomBar
            // frame heights. For example, heights of 20 for frame 2, 4 for frame 16 and 10 for
            // frame 18 give 160 - 20 + 4 - 10 = 134.
            stripY = 160 - bottomBar.frameHeight[2] + bottomBar.frameHeight[16] - bottomBar.frameHeight[18];
            drawHorizontalTiles(g, 0, stripY, 128, bottomBar.image,bottomBar.frameX[18], bottomBar.frameY[18], bottomBar.frameWidth[18], bottomBar.frameHeight[18], false);
            drawSoftKeyLabel(g, commandLabels[1], true);
            // The right key shows commandLabels[17] while the button at id 48 is highlighted, and
            // commandLabels[5] otherwise.
            drawSoftKeyLabel(g, commandLabels[screenId != 48 ? 5 : 17], false);
        }
    }

    private void paintMainMenu(Graphics g)
    {
        // Lists seven rows inside the main frame, with commandLabels 8 to 14 matched to screenId 5
        // to 11 for highlighting.
        clearScreen(g);
        resetClip(g);
        tileImage(g, backgroundImage, 0, 0, 128, 160);
        drawTitleBar(g, "Главное меню");

        // Width inside the 87 px frame that starts at x 20, once cardSet frames 2 and 4, the side
        // borders, are taken off.
        int innerWidth = 87 - cardSet.frameWidth[2] - cardSet.frameWidth[4];
        // The first row starts below two heights of cardSet frame 0, moved up 3 px.
        int itemY = 15 + cardSet.frameHeight[0] + cardSet.frameHeight[0] - 3;
        TextRenderer.setFont(1);
        int lineHeight = TextRenderer.getLineHeight();
        int itemX = 20 + cardSet.frameWidth[2];
        drawMainFrame(g);

        // Each row is lineHeight below the last. Adding an item means adding a row here and
        // keeping its screenId next in the sequence.
        drawTextBox(g, innerWidth, lineHeight, itemX,itemY, highlightColor,commandLabels[8],1,screenId==5);
        itemY=itemY+lineHeight;
        drawTextBox(g, innerWidth, lineHeight, itemX,itemY, highlightColor,commandLabels[9],1,screenId==6);
        itemY=itemY+lineHeight;
        drawTextBox(g, innerWidth, lineHeight, itemX,itemY, highlightColor,commandLabels[10],1,screenId==7);
        itemY=itemY+lineHeight;
        drawTextBox(g, innerWidth, lineHeight, itemX,itemY, highlightColor,commandLabels[11],1,screenId==8);
        itemY=itemY+lineHeight;
        drawTextBox(g, innerWidth, lineHeight, itemX,itemY, highlightColor,commandLabels[12],1,screenId==9);
        itemY=itemY+lineHeight;
        drawTextBox(g, innerWidth, lineHeight, itemX,itemY, highlightColor,commandLabels[13],1,screenId==10);
        itemY=itemY+lineHeight;
        drawTextBox(g, innerWidth, lineHeight, itemX,itemY, highlightColor,commandLabels[14],1,screenId==11);

        resetClip(g);

        int moneyX = 126;
        // The money value is placed just below the height of bottomBar frame 19, near the top
        // right at x 126.
        int moneyY = 0 + bottomBar.frameHeight[19] + 2;
        TextRenderer.drawString("" + money, moneyX, moneyY, 24);

        if(inAllocation)
            drawPopupMessage(g,1,0);

        if(waitingForServer)
            drawPortraitDialog(g);

        if(menuState == 0)
        {
            int stripY = 0;
            resetClip(g);
            stripY = 160 - bottomBar.frameHeight[2] + bottomBar.frameHeight[16] - bottomBar.frameHeight[18];
            drawHorizontalTiles(g, 0, stripY, 128, bottomBar.image,bottomBar.frameX[18], bottomBar.frameY[18], bottomBar.frameWidth[18], bottomBar.frameHeight[18], false);
            // During allocation the soft keys change to commandLabels 46 and 45.
            if(inAllocation) {
                drawSoftKeyLabel(g, commandLabels[46], true);
                drawSoftKeyLabel(g, commandLabels[45], false);
            }
            else {
                drawSoftKeyLabel(g, commandLabels[4], true);
                drawSoftKeyLabel(g, commandLabels[17], false);
            }
        }
    }

    /////////////////////////////////
    /// Окно статистики
    /////////////////////////////////
    private void paintStats(Graphics g)
    {
        // Builds the stats sheet: name, level, the five stat rows, the HP bar, score and the
        // experience bar. The allocation overlay, the submenu, the dialog and the soft keys follow
        // in that order.
        clearScreen(g);
        resetClip(g);
        tileImage(g, backgroundImage, 0, 0, 128, 160);
        drawTitleBar(g, "Аймон");
        int barX;
        int lineY;

        // The name and the first two rows start at x 43 to leave room for the avatar at x 5. Rows
        // from agility on start at x 5, below it.
        TextRenderer.drawString(profileName, 43, 13, 20);
        drawIconButton(g,avatarIndex,5,14,36,25,18,0);
        TextRenderer.setFont(1);
        TextRenderer.setStyle(2);
        TextRenderer.setLineSpacing(-2);

        TextRenderer.drawString(this.screenLabels[9], 43, 23, 20);
        // The right-hand values are drawn at x 126, across from the labels.
        TextRenderer.drawString("" + this.playerLevel, 126, 23, 24);

        // Java adds left to right, so the three ints are summed before "[" turns the expression
        // into a string. For example 100 + 0 + 5 gives "105[5]". Putting a string in front of
        // health would instead give "1000[5]".
        String healthText = this.health + this.addedHealth + this.bonusValues[0] + "[" + this.bonusValues[0] + "]";
        String strengthText = this.strength + this.addedStrength + this.bonusValues[1] + "[" + this.bonusValues[1] +"]";
        String agilityText = this.agility + this.addedAgility + this.bonusValues[2] + "[" + this.bonusValues[2] +"]";
        String intuitionText = this.intuition + this.addedIntuition + this.bonusValues[3] + "[" + this.bonusValues[3] +"]";
        String enduranceText = this.endurance + this.addedEndurance + this.bonusValues[4] + "[" + this.bonusValues[4] +"]";

        // Rows go down one line height at a time. Line spacing was set to -2 above, so
        // TextRenderer's line height may already include that spacing.
        int rowY = 23 + TextRenderer.getLineHeight();
        TextRenderer.drawString(this.screenLabels[10], 43, rowY, 20);
        TextRenderer.drawString(healthText, 126, rowY, 24);
        rowY += TextRenderer.getLineHeight();
        TextRenderer.drawString(this.screenLabels[11], 43, rowY, 20);
        TextRenderer.drawString(strengthText, 126, rowY, 24);
        rowY += TextRenderer.getLineHeight();
        TextRenderer.drawString(this.screenLabels[14], 5, rowY, 20);
        TextRenderer.drawString(agilityText, 126, rowY, 24);
        rowY += TextRenderer.getLineHeight();
        TextRenderer.drawString(this.screenLabels[12], 5, rowY, 20);
        TextRenderer.drawString(intuitionText, 126, rowY, 24);
        rowY += TextRenderer.getLineHeight();
        TextRenderer.drawString(this.screenLabels[13], 5, rowY, 20);
        TextRenderer.drawString(enduranceText, 126, rowY, 24);

        resetClip(g);
        rowY += TextRenderer.getLineHeight();
        rowY += 3;

        // The right edge of both bars. A bar's width is 123 minus its start x, which sits 10 px
        // after the label screenLabels[17].
        int barFillLimit = 123;
        // The empty bar is drawn first. The same bar in the fill image is then drawn through a
        // clip as wide as the filled part.
        drawSegmentedBar(g,barImage,5 + TextRenderer.stringWidth(this.screenLabels[17]) + 10,rowY,123);
        barX = 5 + TextRenderer.stringWidth(this.screenLabels[17]) + 10;
        int barCurrent = 0;
        if(this.maxHp>0)
            barCurrent = (barFillLimit - barX) * this.currentHp / this.maxHp;
        g.setClip(barX, rowY, barCurrent , barSizes[1]);
        drawSegmentedBar(g,barFillImage,barX,rowY,123);

        barX = 5 + TextRenderer.stringWidth(this.screenLabels[17]) + 10;
        // The clip goes back to the full bar so the centred "current / max" text is cut to the bar
        // area.
        g.setClip(barX, rowY, barFillLimit - barX, barSizes[1]);

        // Moves the text so its line is centred on the bar height, plus a 2 px upward nudge.
        lineY = rowY + (barSizes[1] / 2 - TextRenderer.getLineHeight() / 2 - 2);
        TextRenderer.drawString("" + this.currentHp + " / " + this.maxHp, barX + (barFillLimit - barX) / 2, lineY, 17);

        resetClip(g);
        // The clip is reset first because this label lies left of the bar, outside the bar clip.
        TextRenderer.drawString(this.screenLabels[45], 5, lineY, 20);

        lineY += TextRenderer.getLineHeight();
        ++lineY;
        // Score row: two labels joined with a space, and the value at x 123.
        TextRenderer.drawString(this.screenLabels[15]+ " " + this.screenLabels[16], 5, lineY, 20);
        TextRenderer.drawString("" + this.score, 123, lineY, 24);
        lineY += TextRenderer.getLineHeight();
        ++lineY;

        TextRenderer.drawString(screenLabels[17], 5, lineY + barSizes[0] / 2 - TextRenderer.getLineHeight() / 2 - 2, 20);
        drawSegmentedBar(g, barImage, 5 + TextRenderer.stringWidth(screenLabels[17]) + 10, lineY, 123);

        barX = 5 + TextRenderer.stringWidth(screenLabels[17]) + 10;
        int expCurrent = 0;
        // The bar shows the progress of experience from levelStartExp toward nextLevelExp. When nextLevelExp equals
        // levelStartExp the divisor would be zero, so the bar stays empty.
        if(this.nextLevelExp - this.levelStartExp != 0)
            expCurrent = (barFillLimit - barX) * (this.experience - this.levelStartExp) / (this.nextLevelExp - this.levelStartExp);
        g.setClip(barX, lineY, expCurrent, barSizes[1]);
        drawSegmentedBar(g, barFillImage, barX, lineY, 123);

        barX = 5 + TextRenderer.stringWidth(screenLabels[17]) + 10;
        g.setClip(barX, lineY, barFillLimit - barX, barSizes[1]);
        TextRenderer.drawString("" + this.experience + " / " + this.nextLevelExp, barX + (barFillLimit - barX) / 2, lineY + barSizes[1] / 2 - TextRenderer.getLineHeight() / 2 - 2, 17);
        resetClip(g);

        if(inAllocation) {
            // Covers the stat area with a framed box. The five cards below sit at y 24, 54, 84,
            // 114 and 144, 30 px apart.
            drawFramedBox(g, 5, 15, 165, 159, 151, 0, 1, false);
            // A card is drawn with style 3 when its screenId is current. Ids 49 to 53 map to
            // health, strength, agility, intuition and endurance in that order.
            drawCardFrame(g, 130, 24,(byte) (screenId == 49 ? 3 : 0), null);
            // Points still free = freePoints minus the five bonuses already given out.
            TextRenderer.drawString("" + (this.freePoints - this.addedHealth - this.addedStrength - this.addedAgility - this.addedIntuition - this.addedEndurance)+" / "+this.freePoints, 64, 20, 17);
            // Vertical centre of the card: half the summed heights of frameSet frames 0, 1, 3 and
            // 5. Row label, added points and total are all drawn at this y.
            int cardMiddleY = 24 + (frameSet.frameHeight[0]+frameSet.frameHeight[1]+frameSet.frameHeight[3]+frameSet.frameHeight[5])/2;
            // The points added to this stat are centred on the card, the label sits to the left at
            // x 10, and the total is drawn ending at x 120.
            TextRenderer.drawString("" + this.addedHealth, 130+frameSet.frameWidth[0]/2, cardMiddleY, 3);
            TextRenderer.drawString(this.screenLabels[10], 10, cardMiddleY, 6);
            TextRenderer.drawString(healthText, 120, cardMiddleY, 10);

            drawCardFrame(g, 130, 54,(byte) (screenId == 50 ? 3 : 0), null);
            cardMiddleY = 54 + (frameSet.frameHeight[0]+frameSet.frameHeight[1]+frameSet.frameHeight[3]+frameSet.frameHeight[5])/2;
            TextRenderer.drawString("" + this.addedStrength, 130+frameSet.frameWidth[0]/2, cardMiddleY, 3);
            TextRenderer.drawString(this.screenLabels[11], 10, cardMiddleY, 6);
            TextRenderer.drawString(strengthText, 120, cardMiddleY, 10);

            drawCardFrame(g, 130, 84,(byte) (screenId == 51 ? 3 : 0), null);
            cardMiddleY = 84 + (frameSet.frameHeight[0]+frameSet.frameHeight[1]+frameSet.frameHeight[3]+frameSet.frameHeight[5])/2;

            TextRenderer.drawString("" + this.addedAgility, 130+frameSet.frameWidth[0]/2, cardMiddleY, 3);
            TextRenderer.drawString(this.screenLabels[14], 10, cardMiddleY, 6);
            TextRenderer.drawString(agilityText, 120, cardMiddleY, 10);

            drawCardFrame(g, 130, 114,(byte) (screenId == 52 ? 3 : 0), null);
            cardMiddleY = 114 + (frameSet.frameHeight[0]+frameSet.frameHeight[1]+frameSet.frameHeight[3]+frameSet.frameHeight[5])/2;

            TextRenderer.drawString("" + this.addedIntuition, 130+frameSet.frameWidth[0]/2, cardMiddleY, 3);
            TextRenderer.drawString(this.screenLabels[12], 10, cardMiddleY, 6);
            TextRenderer.drawString(intuitionText, 120, cardMiddleY, 10);

            drawCardFrame(g, 130, 144,(byte) (screenId == 53 ? 3 : 0), null);
            cardMiddleY = 144 + (frameSet.frameHeight[0]+frameSet.frameHeight[1]+frameSet.frameHeight[3]+frameSet.frameHeight[5])/2;

            TextRenderer.drawString("" + this.addedEndurance, 130+frameSet.frameWidth[0]/2, cardMiddleY, 3);
            TextRenderer.drawString(this.screenLabels[13], 10, cardMiddleY, 6);
            TextRenderer.drawString(enduranceText, 120, cardMiddleY, 10);

        }


        // The two-row submenu, commandLabels 15 and 16, uses screenId 12 and 13. Its layout
        // follows the main menu's, with the top at y 50.
        if(expanded) {
            drawFrameBorder(g, 20, 50, 87, 60);
            int innerWidth = 87 - cardSet.frameWidth[2] - cardSet.frameWidth[4];
            int itemY = 50 + cardSet.frameHeight[0] + buttonPanel.frameHeight[0];
            TextRenderer.setFont(1);
            int lineHeight = TextRenderer.getLineHeight();
            int itemX = 20 + cardSet.frameWidth[2];
            drawTextBox(g, innerWidth, lineHeight, itemX, itemY, highlightColor, commandLabels[15], 1, screenId == 12);
            itemY = itemY + lineHeight;
            drawTextBox(g, innerWidth, lineHeight, itemX, itemY, highlightColor, commandLabels[16], 1, screenId == 13);
        }

         if(waitingForServer)
            drawPortraitDialog(g);

        if(menuState == 0)
        {
            int stripY = 0;
            resetClip(g);
            stripY = 160 - bottomBar.frameHeight[2] + bottomBar.frameHeight[16] - bottomBar.frameHeight[18];
            drawHorizontalTiles(g, 0, stripY, 128, bottomBar.image,bottomBar.frameX[18], bottomBar.frameY[18], bottomBar.frameWidth[18], bottomBar.frameHeight[18], false);
            if(!inAllocation) {
                // Outside allocation, the soft keys depend on whether the submenu is open.
                drawSoftKeyLabel(g, commandLabels[expanded ? 6 : 1], true);
                drawSoftKeyLabel(g, commandLabels[expanded ? 17 : 43], false);
            }
            else {
                // The left key is always shown during allocation. The right key is shown only when
                // the points are fully spent.
                drawSoftKeyLabel(g, commandLabels[6], true);
                int allocatedPoints = this.addedHealth+this.addedStrength+this.addedAgility+this.addedIntuition+this.addedEndurance;
                // The confirm label appears only once every point in freePoints has been given out
                // across the five bonuses.
                if(allocatedPoints == this.freePoints)
                    drawSoftKeyLabel(g, commandLabels[17], false);
            }
        }
    }

    private void paintInventory(Graphics g)
    {
        // Draws five tabs 25 px apart at x 1, 26, 51, 76 and 101, then a detail panel for the
        // selected item of the current tab's type, its counter, scroll arrows, popup and soft
        // keys.
        clearScreen(g);
        resetClip(g);
        tileImage(g, backgroundImage, 0, 0, 128, 160);
        drawTitleBar(g, "Инвентарь");

        // Each tab background is two strips, 11 px on top and 9 px below. The selected tab uses
        // panelImages[0] and [1], the others [2] and [3].
        g.setClip(1+frameSet.frameWidth[4], 13 + frameSet.frameHeight[0], frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 11);
        // The top 11 px strip of the tab. The bottom 9 px strip follows, and each strip is clipped
        // to the inner width between frameSet borders 3 and 4.
        tileImageClipped(g, panelImages[screenId == 14 ? 0 : 2], 1 + frameSet.frameWidth[4], 13 + frameSet.frameHeight[0], frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 11);
        g.setClip(1+frameSet.frameWidth[4],13 + frameSet.frameHeight[0]+11, frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 9);
        tileImageHorizontal(g, panelImages[screenId == 14 ? 1 : 3], 1 + frameSet.frameWidth[4], 13 + frameSet.frameHeight[0]+11, frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 9);
        resetClip(g);

        if(this.slotIndices[0]>0) {
            Unit slotUnit;
            // slotIndices are 1-based indexes into inventory, and 0 means an empty slot. If the
            // slot is set but the entry or its recordStore is null, no frame is drawn at all, not
            // even the empty one.
            if((slotUnit = (Unit) this.inventory.elementAt(this.slotIndices[0]-1)) != null && slotUnit.recordStore != null) {
                drawCardFrame(g, 1, 13, (byte) 0, slotUnit.recordStore);
            }
        }else drawCardFrame(g, 1, 13, (byte) 0, null);

        // Second tab, at x 26. The other tabs repeat this block, moved along 25 px each and using
        // the next screenId.
        g.setClip(26+frameSet.frameWidth[4], 13 + frameSet.frameHeight[0], frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 11);
        tileImageClipped(g, panelImages[screenId == 15 ? 0 : 2], 26+frameSet.frameWidth[4], 13 + frameSet.frameHeight[0], frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 11);
        g.setClip(26+frameSet.frameWidth[4],13 + frameSet.frameHeight[0]+11, frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 9);
        tileImageHorizontal(g, panelImages[screenId == 15 ? 1 : 3], 26+frameSet.frameWidth[4], 13 + frameSet.frameHeight[0]+11, frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 9);
        resetClip(g);

        if(this.slotIndices[1]>0) {
            Unit slotUnit;
            if((slotUnit = (Unit) this.inventory.elementAt(this.slotIndices[1]-1)) != null && slotUnit.recordStore != null) {
                drawCardFrame(g, 26, 13, (byte) 0, slotUnit.recordStore);
            }
        }else drawCardFrame(g, 26, 13, (byte) 0, null);

        g.setClip(51+frameSet.frameWidth[4], 13 + frameSet.frameHeight[0], frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 11);
        tileImageClipped(g, panelImages[screenId == 16 ? 0 : 2], 51+frameSet.frameWidth[4], 13 + frameSet.frameHeight[0], frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 11);
        g.setClip(51+frameSet.frameWidth[4],13 + frameSet.frameHeight[0]+11, frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 9);
        tileImageHorizontal(g, panelImages[screenId == 16 ? 1 : 3], 51+frameSet.frameWidth[4], 13 + frameSet.frameHeight[0]+11, frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 9);
        resetClip(g);

        if(this.slotIndices[2]>0) {
            Unit slotUnit;
            if((slotUnit = (Unit) this.inventory.elementAt(this.slotIndices[2]-1)) != null && slotUnit.recordStore != null) {
                drawCardFrame(g, 51, 13, (byte) 0, slotUnit.recordStore);
            }
        }else drawCardFrame(g, 51, 13, (byte) 0, null);

        g.setClip(76+frameSet.frameWidth[4], 13 + frameSet.frameHeight[0], frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 11);
        tileImageClipped(g, panelImages[screenId == 17 ? 0 : 2], 76+frameSet.frameWidth[4], 13 + frameSet.frameHeight[0], frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 11);
        g.setClip(76+frameSet.frameWidth[4],13 + frameSet.frameHeight[0]+11, frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 9);
        tileImageHorizontal(g, panelImages[screenId == 17 ? 1 : 3], 76+frameSet.frameWidth[4], 13 + frameSet.frameHeight[0]+11, frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 9);
        resetClip(g);

        if(this.slotIndices[3]>0) {
            Unit slotUnit;
            if((slotUnit = (Unit) this.inventory.elementAt(this.slotIndices[3]-1)) != null && slotUnit.recordStore != null) {
                drawCardFrame(g, 76, 13, (byte) 0, slotUnit.recordStore);
            }
        }else drawCardFrame(g, 76, 13, (byte) 0, null);

        g.setClip(101+frameSet.frameWidth[4], 13 + frameSet.frameHeight[0], frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 11);
        tileImageClipped(g, panelImages[screenId == 18 ? 0 : 2], 101+frameSet.frameWidth[4], 13 + frameSet.frameHeight[0], frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 11);
        g.setClip(101+frameSet.frameWidth[4],13 + frameSet.frameHeight[0]+11, frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 9);
        tileImageHorizontal(g, panelImages[screenId == 18 ? 1 : 3], 101+frameSet.frameWidth[4], 13 + frameSet.frameHeight[0]+11, frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 9);
        resetClip(g);
        // The fifth tab's card frame is drawn with a null record store, whatever slotIndices
        // holds.
        drawCardFrame(g, 101, 13, (byte) 0, null);

        int count = 0;
        // Tabs 14 to 17 map to item types 1 to 4. For example screenId 15 gives 15 - 14 + 1 = 2.
        int slotType = screenId - 14 + 1;
        // the last tab lists items of type 10
        if(screenId == 18)
            slotType = 10;

        // number of items of the current type up to the selected one
        if(this.selectedMatchIndex>0) {
            // selectedMatchIndex is the 1-based selected entry. count becomes its position among items of the
            // same type, counting up to and including it. Entries after selectedMatchIndex are never looked at.
            for(int i = 0; i < this.inventory.size(); ++i) {
                if(((Unit) this.inventory.elementAt(i)).itemType == slotType)
                    ++count;
                if(i+1 == this.selectedMatchIndex)
                    break;
            }
        }

        Unit item = null;
        if(this.selectedMatchIndex>0) {
            // Fetched before the range check below, so a positive selectedMatchIndex above
            // inventory.size() makes elementAt throw.
            item = (Unit) this.inventory.elementAt(this.selectedMatchIndex-1);
        }

        // Detail panel. The item card is drawn at its top left, at x 6 and y 59.
        drawFramedBox(g, 2, 50, 124, 65, 32, 27, 0, false);

        // Type 10 items are drawn with their tint value. Other types use the plain card frame, and
        // with no selection both get a null record store.
        if(slotType < 10) {
            drawCardFrame(g, 6, 59, (byte) 0, item != null ? item.recordStore : null);
        } else {
            drawCardFrameTinted(g, 6, 59, (byte) 0, item != null ? item.recordStore : null, item != null ? item.tint : 0);
        }

        // Two arrow frames go above the panel at y 50 and two below it at y 117. The pair is
        // aligned so it ends at x 126.
        int arrowX = 126-this.arrowSheet.frameWidth[8]-this.arrowSheet.frameWidth[9];
        this.arrowSheet.drawFrame(g, 4, arrowX, 50-this.arrowSheet.frameHeight[4]-2);
        this.arrowSheet.drawFrame(g, 5, arrowX + this.arrowSheet.frameWidth[4], 50-this.arrowSheet.frameHeight[5]-2);
        this.arrowSheet.drawFrame(g, 6, arrowX, 117);
        this.arrowSheet.drawFrame(g, 7, arrowX + this.arrowSheet.frameWidth[6], 117);
        TextRenderer.setLineSpacing(-2);
        // For example, a selection that is the third item of its type, out of 7, shows "3 / 7".
        if(this.matchCount>0) {
            // Shows the selection's position within its type over matchCount. The fallback prints
            // "0 / 0" when matchCount is 0 or less.
            TextRenderer.drawString("" + count + " / " + this.matchCount, 64, 50, 33);
        } else
            TextRenderer.drawString("0 / 0", 64, 50, 33);
        if(this.inventory.size()>0) {

            // Details are drawn only for a selection inside 1 to inventory.size(). Otherwise the
            // empty text is shown.
            if(this.selectedMatchIndex>0 && this.selectedMatchIndex<=this.inventory.size()) {

                TextRenderer.setFont(0);
                TextRenderer.setStyle(0);
                TextRenderer.setLineSpacing(2);

                // Detail text starts 2 px right of the card, which begins at x 6.
                int infoX = 6 + frameSet.frameWidth[0] + 2;
                // The clip keeps the name inside a 90 px strip while textScrollX shifts it
                // sideways.
                g.setClip(infoX, 52, 90, TextRenderer.getLineHeight());
                // scrollTextX is given the same 90 px width as the clip so the scroll offset
                // matches the visible strip.
                scrollTextX(item.gameThread, 90);
                TextRenderer.drawString(item.gameThread, infoX + this.textScrollX, 52, 20);
                resetClip(g);
                int lineY = 52 + TextRenderer.getLineHeight();
                // The stat rows start one line below the name, moved up 6 px.
                lineY -= 6;
                TextRenderer.setFont(1);
                TextRenderer.setStyle(2);

                // tighter lines when all five stats are shown
                if(item.running != 0 && item.elapsedTime != 0 && item.thirdBonus != 0 && item.fourthBonus != 0 && item.fifthBonus != 0) {
                    TextRenderer.setLineSpacing(-6);
                } else {
                    TextRenderer.setLineSpacing(-5);
                }

                TextRenderer.drawString(this.screenLabels[9]+":", infoX, lineY, 20);
                TextRenderer.drawString("" + item.level, 124, lineY, 24);
                // Each stat row is drawn only when its value is not zero, so lineY grows by one
                // line per shown row. Types below 10 get a "+" in front of the value.
                if(item.running != 0) {
                    lineY += TextRenderer.getLineHeight();
                    TextRenderer.drawString(this.screenLabels[10]+":", infoX, lineY, 20);
                    TextRenderer.drawString((item.itemType >= 10 ? "" : "+") + item.running, 124, lineY, 24);
                }

                if(item.elapsedTime != 0) {
                    lineY += TextRenderer.getLineHeight();
                    TextRenderer.drawString(this.screenLabels[11]+":", infoX, lineY, 20);
                    TextRenderer.drawString((item.itemType >= 10 ? "" : "+") + item.elapsedTime, 124, lineY, 24);
                }

                if(item.thirdBonus != 0) {
                    lineY += TextRenderer.getLineHeight();
                    TextRenderer.drawString(this.screenLabels[14]+":", infoX, lineY, 20);
                    TextRenderer.drawString((item.itemType >= 10 ? "" : "+") + item.thirdBonus, 124, lineY, 24);
                }

                if(item.fourthBonus != 0) {
                    lineY += TextRenderer.getLineHeight();
                    TextRenderer.drawString(this.screenLabels[12]+":", infoX, lineY, 20);
                    TextRenderer.drawString((item.itemType >= 10 ? "" : "+") + item.fourthBonus, 124, lineY, 24);
                }

                if(item.fifthBonus != 0) {
                    lineY += TextRenderer.getLineHeight();
                    TextRenderer.drawString(this.screenLabels[13]+":", infoX, lineY, 20);
                    TextRenderer.drawString((item.itemType >= 10 ? "" : "+") + item.fifthBonus, 124, lineY, 24);
                }

                // Items of type 10 or higher also show wrapped text from backupRecordStore in the
                // space left below the stat rows.
                if(item.itemType >= 10) {
                    // Starts the text block one line below the last row, leaving out the line
                    // spacing, which is -5 or -6 at this point.
                    int textY = lineY + (TextRenderer.getLineHeight() - TextRenderer.lineSpacing);
                    int textX = 6 + frameSet.frameWidth[0] + 2;
                    // Height up to 4 px above the arrow row at y 115. Many stat rows leave less
                    // room for the text.
                    int textHeight = 115 - textY - 4;
                    g.setClip(textX, textY, 124 - frameSet.frameWidth[0] - 4 - 4, textHeight);
                    TextRenderer.setTextArea(textX, textY, 124 - frameSet.frameWidth[0] - 4, textHeight);
                    // Updates textScrollY for this text and height before drawing, so the offset
                    // matches the area being shown.
                    scrollTextVertically(item.backupRecordStore, textHeight);
                    TextRenderer.drawWrappedText(item.backupRecordStore, textScrollY, 20, false);
                    resetClip(g);
                }

            } else {
                // Shown when the selection is out of range. The next else covers an empty
                // inventory.
                TextRenderer.drawString("- Пусто -", 6 + frameSet.frameWidth[0] + 5, 54, 20);
            }

        } else {
            TextRenderer.drawString("- Пусто -", 6 + frameSet.frameWidth[0] + 5, 54, 20);
        }
        // Drawn after the panel so it covers it.
        if(expanded)
            drawPopupMessage(g, 1, 0);

        if(menuState == 0)
        {
            int stripY = 0;
            resetClip(g);
            stripY = 160 - bottomBar.frameHeight[2] + bottomBar.frameHeight[16] - bottomBar.frameHeight[18];
            drawHorizontalTiles(g, 0, stripY, 128, bottomBar.image,bottomBar.frameX[18], bottomBar.frameY[18], bottomBar.frameWidth[18], bottomBar.frameHeight[18], false);
            // While the popup is open, the soft keys become commandLabels 46 and 45, the same pair
            // the main menu uses during allocation.
            if(!expanded) {
                drawSoftKeyLabel(g, commandLabels[1], true);
                drawSoftKeyLabel(g, commandLabels[47], false);
            }
            else {
                drawSoftKeyLabel(g, commandLabels[46], true);
                drawSoftKeyLabel(g, commandLabels[45], false);
            }
        }
    }

}
