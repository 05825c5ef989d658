import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that paints the registration, main menu, stats and inventory screens. Layout coordinates
 * assume a 128 x 160 screen, and screenId picks which element is drawn focused.
 */
public final class BattleCanvas extends Canvas implements Runnable
{

    public I_Fighters fighters = null;

    public Thread gameThread = null;

    public boolean running=false;

    private FrameTask frameTask;

    /**
     * Indexes up to 45 are read here, together with 2 + lastTab.
     */
    private String labels2[] = new String[53];
    public long elapsedTime=0L;
    public long elapsedTime2=0L;
    private long startTime;

    public RecordStore saveStore;
    public RecordStore backupRecordStore;

    private int screenId;

    /**
     * The highest index used in these paint methods is 47, so all 48 entries must be filled.
     */
    private String menuItems[] = new String[48];
    private int scrollOffset2=0;
    private long lastUpdate=0L;
    private long frameInterval=2000L;
    private int blinkFrame=0;
    private long accumulatedA=0L;
    private long animTime=0L;
    private Image cursorImage;
    private Image backgroundImage=null;
    private Image frameImages2[] = new Image[4];
    private SpriteSet bottomBar=null;
    private SpriteSet arrowSheet=null;
    private SpriteSet cardSet=null;
    private SpriteSet buttonPanel=null;
    private SpriteSet frameSet=null;
    private Image barFillImage=null;
    private Image barImage=null;
    public short[] barSizes=null;
    public Vector enemyList=new Vector();
    public int coinX=0;
    public int addedCount=0;
    private int slotIndices[] = new int[5];
    private int highlightColor=11428709;
    public String playerName;
    public boolean inAllocation=false;
    public boolean expanded=false;
    public String profileName="";
    public int defaultLevel=0;
    
    public int ammoCount=1;
    public int maxAmmo=100;
    public int agilityPoints=50;
    public int attackRate=50;
    public int defensePoints=50;
    public int maxEndY=30;
    public int bonusA=0;
    public int bonusB=0;
    public int bonusC=0;
    public int bonusD=0;
    public int bonusE=0;
    public int energy=0;
    public int ammo=0;
    public int health=0;
    public int blockBonus=0;
    public int coins=0;
    public int currentHp=0;
    public int dropBonus=0;
    public int bonusValues[] = new int[5];
    /**
     * Field initializers run in textual order, so this reads defaultLevel after it was set to 0.
     */
    public int lastTab = defaultLevel;
    private int menuState = 0;
    public boolean busy2=false;
    public int money = 0;


    private void paintRegister(Graphics g)
    {
        clearScreen(g);
        resetClip(g);
        tileImage(g, backgroundImage, 0, 0, 128, 160);
        // lastTab is reset from defaultLevel on every paint, so the label index 2 + lastTab always
        // follows defaultLevel.
        lastTab = defaultLevel;
        drawTitleBar(g, "Регистрация");

        // The field is focused at screenId 46 and the button at 48. The right soft label changes
        // when screenId is 48.
        drawLabeledField(g, labels2[2 + lastTab], labels2[18] , 100, 12, 15, (screenId == 46), false, true);
        drawButton(g, menuItems[7], 80, 45, 85, (screenId == 48), false, false);
        drawIconButton(g, defaultLevel, 5, 84, 36, 25, 18, 0);
        // The dialog is painted after the screen content so that it covers it. The bottom bar is
        // painted last and stays on top of both.
        if(busy2)
            drawPortraitDialog(g);
        if(menuState == 0)
        {
            int j = 0;
            resetClip(g);
            // Top of the bottom soft-key strip, measured up from the 160 px screen height using
            // bottomBar frame heights.
            j = 160 - bottomBar.frameHeight[2] + bottomBar.frameHeight[16] - bottomBar.frameHeight[18];
            drawHorizontalTiles(g, 0, j, 128, ((SpriteSet) (bottomBar)).image,((SpriteSet) (bottomBar)).frameX[18], bottomBar.frameY[18], bottomBar.frameWidth[18], bottomBar.frameHeight[18], false);
            drawHeaderPanel(g, menuItems[1], true);
            drawHeaderPanel(g, menuItems[screenId != 48 ? 5 : 17], false);
        }
    }

    private void paintMainMenu(Graphics g)
    {
        clearScreen(g);
        resetClip(g);
        tileImage(g, backgroundImage, 0, 0, 128, 160);
        drawTitleBar(g, "Главное меню");

        // Inner width of the 87 px menu frame, found by subtracting the left and right border
        // widths of cardSet.
        int wd = 87 - cardSet.frameWidth[2] - cardSet.frameWidth[4];
        int st = 15 + cardSet.frameHeight[0] + cardSet.frameHeight[0] - 3;
        TextRenderer.setFont(1);
        int ht = TextRenderer.getLineHeight();
        int mgl = 20 + cardSet.frameWidth[2];
        drawMainFrame(g);

        // Rows are stacked one line height apart. Each row is highlighted when screenId matches, 5
        // for the first row through 11 for the last.
        drawTextBox(g, wd, ht, mgl,st, highlightColor,menuItems[8],1,screenId==5);
        st=st+ht;
        drawTextBox(g, wd, ht, mgl,st, highlightColor,menuItems[9],1,screenId==6);
        st=st+ht;
        drawTextBox(g, wd, ht, mgl,st, highlightColor,menuItems[10],1,screenId==7);
        st=st+ht;
        drawTextBox(g, wd, ht, mgl,st, highlightColor,menuItems[11],1,screenId==8);
        st=st+ht;
        drawTextBox(g, wd, ht, mgl,st, highlightColor,menuItems[12],1,screenId==9);
        st=st+ht;
        drawTextBox(g, wd, ht, mgl,st, highlightColor,menuItems[13],1,screenId==10);
        st=st+ht;
        drawTextBox(g, wd, ht, mgl,st, highlightColor,menuItems[14],1,screenId==11);

        resetClip(g);

        int moneyX = 126;
        int moneyY = 0 + bottomBar.frameHeight[19] + 2;
        TextRenderer.drawString("" + money, moneyX, moneyY, 24);

        if(inAllocation)
            drawFighterPanel(g,1,0);

        if(busy2)
            drawPortraitDialog(g);

        // The soft-key strip and its two labels are drawn only while menuState is 0.
        if(menuState == 0)
        {
            int j = 0;
            resetClip(g);
            j = 160 - bottomBar.frameHeight[2] + bottomBar.frameHeight[16] - bottomBar.frameHeight[18];
            drawHorizontalTiles(g, 0, j, 128, ((SpriteSet) (bottomBar)).image,((SpriteSet) (bottomBar)).frameX[18], bottomBar.frameY[18], bottomBar.frameWidth[18], bottomBar.frameHeight[18], false);
            if(inAllocation) {
                drawHeaderPanel(g, menuItems[46], true);
                drawHeaderPanel(g, menuItems[45], false);
            }
            else {
                drawHeaderPanel(g, menuItems[4], true);
                drawHeaderPanel(g, menuItems[17], false);
            }
        }
    }

    /////////////////////////////////
    /// Окно статистики
    /////////////////////////////////
    private void paintStats(Graphics g)
    {
        clearScreen(g);
        resetClip(g);
        tileImage(g, backgroundImage, 0, 0, 128, 160);
        drawTitleBar(g, "Аймон");
        int x3;
        int y4;

        TextRenderer.drawString(profileName, 43, 13, 20);
        drawIconButton(g,defaultLevel,5,14,36,25,18,0);
        TextRenderer.setFont(1);
        TextRenderer.setStyle(2);
        TextRenderer.setLineSpacing(-2);

        TextRenderer.drawString(this.labels2[9], 43, 23, 20);
        TextRenderer.drawString("" + this.ammoCount, 126, 23, 24);

        // Java adds left to right, so the three ints are summed before "[" turns the expression
        // into a string. For example 100 + 0 + 5 gives "105[5]". Putting a string in front of
        // maxAmmo would instead give "1000[5]".
        String maxAmmoText = this.maxAmmo + this.bonusA + this.bonusValues[0] + "[" + this.bonusValues[0] + "]";
        String agilityText = this.agilityPoints + this.bonusB + this.bonusValues[1] + "[" + this.bonusValues[1] +"]";
        String attackText = this.attackRate + this.bonusC + this.bonusValues[2] + "[" + this.bonusValues[2] +"]";
        String defenseText = this.defensePoints + this.bonusD + this.bonusValues[3] + "[" + this.bonusValues[3] +"]";
        String endText = this.maxEndY + this.bonusE + this.bonusValues[4] + "[" + this.bonusValues[4] +"]";

        int x2 = 23 + TextRenderer.getLineHeight();
        TextRenderer.drawString(this.labels2[10], 43, x2, 20);
        TextRenderer.drawString(maxAmmoText, 126, x2, 24);
        x2 += TextRenderer.getLineHeight();
        TextRenderer.drawString(this.labels2[11], 43, x2, 20);
        TextRenderer.drawString(agilityText, 126, x2, 24);
        x2 += TextRenderer.getLineHeight();
        TextRenderer.drawString(this.labels2[14], 5, x2, 20);
        TextRenderer.drawString(attackText, 126, x2, 24);
        x2 += TextRenderer.getLineHeight();
        TextRenderer.drawString(this.labels2[12], 5, x2, 20);
        TextRenderer.drawString(defenseText, 126, x2, 24);
        x2 += TextRenderer.getLineHeight();
        TextRenderer.drawString(this.labels2[13], 5, x2, 20);
        TextRenderer.drawString(endText, 126, x2, 24);

        resetClip(g);
        x2 += TextRenderer.getLineHeight();
        x2 += 3;

        int barFillLimit = 123;
        drawSegmentedBar(g,barImage,5 + TextRenderer.stringWidth(this.labels2[17]) + 10,x2,123);
        x3 = 5 + TextRenderer.stringWidth(this.labels2[17]) + 10;
        int barCurrent = 0;
        if(this.dropBonus>0)
            barCurrent = (barFillLimit - x3) * this.currentHp / this.dropBonus;
        // The fill image is drawn at full bar length, and this clip to the computed width makes
        // only that share of it show.
        g.setClip(x3, x2, barCurrent , barSizes[1]);
        drawSegmentedBar(g,barFillImage,x3,x2,123);

        x3 = 5 + TextRenderer.stringWidth(this.labels2[17]) + 10;
        // The clip is widened back to the whole bar so the centred value text can use the full bar
        // width.
        g.setClip(x3, x2, barFillLimit - x3, barSizes[1]);

        // Vertical offset that puts the text line in the middle of the bar's height, raised by 2
        // px.
        y4 = x2 + (barSizes[1] / 2 - TextRenderer.getLineHeight() / 2 - 2);
        TextRenderer.drawString("" + this.currentHp + " / " + this.dropBonus, x3 + (barFillLimit - x3) / 2, y4, 17);

        resetClip(g);
        TextRenderer.drawString(this.labels2[45], 5, y4, 20);

        y4 += TextRenderer.getLineHeight();
        ++y4;
        TextRenderer.drawString(this.labels2[15]+ " " + this.labels2[16], 5, y4, 20);
        TextRenderer.drawString("" + this.energy, 123, y4, 24);
        y4 += TextRenderer.getLineHeight();
        ++y4;

        TextRenderer.drawString(labels2[17], 5, y4 + barSizes[0] / 2 - TextRenderer.getLineHeight() / 2 - 2, 20);
        drawSegmentedBar(g, barImage, 5 + TextRenderer.stringWidth(labels2[17]) + 10, y4, 123);

        x3 = 5 + TextRenderer.stringWidth(labels2[17]) + 10;
        int expCurrent = 0;
        // The bar shows the progress of blockBonus from health toward ammo. When ammo equals
        // health the divisor would be zero, so the bar stays empty.
        if(this.ammo - this.health != 0)
            expCurrent = (barFillLimit - x3) * (this.blockBonus - this.health) / (this.ammo - this.health);
        g.setClip(x3, y4, expCurrent, barSizes[1]);
        drawSegmentedBar(g, barFillImage, x3, y4, 123);

        x3 = 5 + TextRenderer.stringWidth(labels2[17]) + 10;
        g.setClip(x3, y4, barFillLimit - x3, barSizes[1]);
        TextRenderer.drawString("" + this.blockBonus + " / " + this.ammo, x3 + (barFillLimit - x3) / 2, y4 + barSizes[1] / 2 - TextRenderer.getLineHeight() / 2 - 2, 17);
        resetClip(g);

        if(inAllocation) {
            drawFramedBox(g, 5, 15, 165, 159, 151, 0, 1, false);
            // The five stat cards are highlighted (frame 3) for screenId 49 to 53, one per stat,
            // from top to bottom.
            drawCardFrame(g, 130, 24,(byte) (screenId == 49 ? 3 : 0), null);
            // Points still free = coins minus the five bonuses already given out.
            TextRenderer.drawString("" + (this.coins - this.bonusA - this.bonusB - this.bonusC - this.bonusD - this.bonusE)+" / "+this.coins, 64, 20, 17);
            // Vertical middle of a card, taken from the summed heights of the card's frame pieces.
            int ys = 24 + (frameSet.frameHeight[0]+frameSet.frameHeight[1]+frameSet.frameHeight[3]+frameSet.frameHeight[5])/2;
            TextRenderer.drawString("" + this.bonusA, 130+frameSet.frameWidth[0]/2, ys, 3);
            TextRenderer.drawString(this.labels2[10], 10, ys, 6);
            TextRenderer.drawString(maxAmmoText, 120, ys, 10);

            drawCardFrame(g, 130, 54,(byte) (screenId == 50 ? 3 : 0), null);
            ys = 54 + (frameSet.frameHeight[0]+frameSet.frameHeight[1]+frameSet.frameHeight[3]+frameSet.frameHeight[5])/2;
            TextRenderer.drawString("" + this.bonusB, 130+frameSet.frameWidth[0]/2, ys, 3);
            TextRenderer.drawString(this.labels2[11], 10, ys, 6);
            TextRenderer.drawString(agilityText, 120, ys, 10);

            drawCardFrame(g, 130, 84,(byte) (screenId == 51 ? 3 : 0), null);
            ys = 84 + (frameSet.frameHeight[0]+frameSet.frameHeight[1]+frameSet.frameHeight[3]+frameSet.frameHeight[5])/2;

            TextRenderer.drawString("" + this.bonusC, 130+frameSet.frameWidth[0]/2, ys, 3);
            TextRenderer.drawString(this.labels2[14], 10, ys, 6);
            TextRenderer.drawString(attackText, 120, ys, 10);

            drawCardFrame(g, 130, 114,(byte) (screenId == 52 ? 3 : 0), null);
            ys = 114 + (frameSet.frameHeight[0]+frameSet.frameHeight[1]+frameSet.frameHeight[3]+frameSet.frameHeight[5])/2;

            TextRenderer.drawString("" + this.bonusD, 130+frameSet.frameWidth[0]/2, ys, 3);
            TextRenderer.drawString(this.labels2[12], 10, ys, 6);
            TextRenderer.drawString(defenseText, 120, ys, 10);

            drawCardFrame(g, 130, 144,(byte) (screenId == 53 ? 3 : 0), null);
            ys = 144 + (frameSet.frameHeight[0]+frameSet.frameHeight[1]+frameSet.frameHeight[3]+frameSet.frameHeight[5])/2;

            TextRenderer.drawString("" + this.bonusE, 130+frameSet.frameWidth[0]/2, ys, 3);
            TextRenderer.drawString(this.labels2[13], 10, ys, 6);
            TextRenderer.drawString(endText, 120, ys, 10);

        }


        if(expanded) {
            drawFrameBorder(g, 20, 50, 87, 60);
            int wd = 87 - cardSet.frameWidth[2] - cardSet.frameWidth[4];
            int st = 50 + cardSet.frameHeight[0] + buttonPanel.frameHeight[0];
            TextRenderer.setFont(1);
            int ht = TextRenderer.getLineHeight();
            int mgl = 20 + cardSet.frameWidth[2];
            // The popup rows are highlighted at screenId 12 and 13.
            drawTextBox(g, wd, ht, mgl, st, highlightColor, menuItems[15], 1, screenId == 12);
            st = st + ht;
            drawTextBox(g, wd, ht, mgl, st, highlightColor, menuItems[16], 1, screenId == 13);
        }

         if(busy2)
            drawPortraitDialog(g);

        if(menuState == 0)
        {
            int j = 0;
            resetClip(g);
            j = 160 - bottomBar.frameHeight[2] + bottomBar.frameHeight[16] - bottomBar.frameHeight[18];
            drawHorizontalTiles(g, 0, j, 128, ((SpriteSet) (bottomBar)).image,((SpriteSet) (bottomBar)).frameX[18], bottomBar.frameY[18], bottomBar.frameWidth[18], bottomBar.frameHeight[18], false);
            if(!inAllocation) {
                drawHeaderPanel(g, menuItems[expanded ? 6 : 1], true);
                drawHeaderPanel(g, menuItems[expanded ? 17 : 43], false);
            }
            else {
                drawHeaderPanel(g, menuItems[6], true);
                int var = this.bonusA+this.bonusB+this.bonusC+this.bonusD+this.bonusE;
                // The confirm label appears only once every point in coins has been given out
                // across the five bonuses.
                if(var == this.coins)
                    drawHeaderPanel(g, menuItems[17], false);
            }
        }
    }

    private void paintInventory(Graphics g)
    {
        clearScreen(g);
        resetClip(g);
        tileImage(g, backgroundImage, 0, 0, 128, 160);
        drawTitleBar(g, "Инвентарь");

        // Each tab background is two strips, 11 px on top and 9 px below. The selected tab uses
        // frameImages2[0] and [1], the others [2] and [3].
        g.setClip(1+frameSet.frameWidth[4], 13 + frameSet.frameHeight[0], frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 11);
        tileImageClipped(g, frameImages2[screenId == 14 ? 0 : 2], 1 + frameSet.frameWidth[4], 13 + frameSet.frameHeight[0], frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 11);
        g.setClip(1+frameSet.frameWidth[4],13 + frameSet.frameHeight[0]+11, frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 9);
        tileImageHorizontal(g, frameImages2[screenId == 14 ? 1 : 3], 1 + frameSet.frameWidth[4], 13 + frameSet.frameHeight[0]+11, frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 9);
        resetClip(g);

        if(this.slotIndices[0]>0) {
            Unit slotUnit;
            // slotIndices are 1-based indexes into enemyList, and 0 means an empty slot. If the
            // slot is set but the entry or its recordStore is null, no frame is drawn at all, not
            // even the empty one.
            if((slotUnit = (Unit) this.enemyList.elementAt(this.slotIndices[0]-1)) != null && slotUnit.recordStore != null) {
                drawCardFrame(g, 1, 13, (byte) 0, slotUnit.recordStore);
            }
        }else drawCardFrame(g, 1, 13, (byte) 0, null);

        g.setClip(26+frameSet.frameWidth[4], 13 + frameSet.frameHeight[0], frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 11);
        tileImageClipped(g, frameImages2[screenId == 15 ? 0 : 2], 26+frameSet.frameWidth[4], 13 + frameSet.frameHeight[0], frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 11);
        g.setClip(26+frameSet.frameWidth[4],13 + frameSet.frameHeight[0]+11, frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 9);
        tileImageHorizontal(g, frameImages2[screenId == 15 ? 1 : 3], 26+frameSet.frameWidth[4], 13 + frameSet.frameHeight[0]+11, frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 9);
        resetClip(g);

        if(this.slotIndices[1]>0) {
            Unit slotUnit;
            if((slotUnit = (Unit) this.enemyList.elementAt(this.slotIndices[1]-1)) != null && slotUnit.recordStore != null) {
                drawCardFrame(g, 26, 13, (byte) 0, slotUnit.recordStore);
            }
        }else drawCardFrame(g, 26, 13, (byte) 0, null);

        g.setClip(51+frameSet.frameWidth[4], 13 + frameSet.frameHeight[0], frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 11);
        tileImageClipped(g, frameImages2[screenId == 16 ? 0 : 2], 51+frameSet.frameWidth[4], 13 + frameSet.frameHeight[0], frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 11);
        g.setClip(51+frameSet.frameWidth[4],13 + frameSet.frameHeight[0]+11, frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 9);
        tileImageHorizontal(g, frameImages2[screenId == 16 ? 1 : 3], 51+frameSet.frameWidth[4], 13 + frameSet.frameHeight[0]+11, frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 9);
        resetClip(g);

        if(this.slotIndices[2]>0) {
            Unit slotUnit;
            if((slotUnit = (Unit) this.enemyList.elementAt(this.slotIndices[2]-1)) != null && slotUnit.recordStore != null) {
                drawCardFrame(g, 51, 13, (byte) 0, slotUnit.recordStore);
            }
        }else drawCardFrame(g, 51, 13, (byte) 0, null);

        g.setClip(76+frameSet.frameWidth[4], 13 + frameSet.frameHeight[0], frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 11);
        tileImageClipped(g, frameImages2[screenId == 17 ? 0 : 2], 76+frameSet.frameWidth[4], 13 + frameSet.frameHeight[0], frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 11);
        g.setClip(76+frameSet.frameWidth[4],13 + frameSet.frameHeight[0]+11, frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 9);
        tileImageHorizontal(g, frameImages2[screenId == 17 ? 1 : 3], 76+frameSet.frameWidth[4], 13 + frameSet.frameHeight[0]+11, frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 9);
        resetClip(g);

        if(this.slotIndices[3]>0) {
            Unit slotUnit;
            if((slotUnit = (Unit) this.enemyList.elementAt(this.slotIndices[3]-1)) != null && slotUnit.recordStore != null) {
                drawCardFrame(g, 76, 13, (byte) 0, slotUnit.recordStore);
            }
        }else drawCardFrame(g, 76, 13, (byte) 0, null);

        g.setClip(101+frameSet.frameWidth[4], 13 + frameSet.frameHeight[0], frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 11);
        tileImageClipped(g, frameImages2[screenId == 18 ? 0 : 2], 101+frameSet.frameWidth[4], 13 + frameSet.frameHeight[0], frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 11);
        g.setClip(101+frameSet.frameWidth[4],13 + frameSet.frameHeight[0]+11, frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 9);
        tileImageHorizontal(g, frameImages2[screenId == 18 ? 1 : 3], 101+frameSet.frameWidth[4], 13 + frameSet.frameHeight[0]+11, frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3], 9);
        resetClip(g);
        // The fifth tab always shows an empty frame. It has no slotIndices entry here.
        drawCardFrame(g, 101, 13, (byte) 0, null);

        int count = 0;
        // Tab screens 14..17 select item types 1..4, for example screenId 16 gives 16 - 14 + 1 =
        // 3.
        int slotType = screenId - 14 + 1;
        // the last tab lists items of type 10
        if(screenId == 18)
            slotType = 10;

        // number of items of the current type up to the selected one
        if(this.coinX>0) {
            // coinX is the 1-based selected entry. count becomes its position among items of the
            // same type, counting up to and including it. Entries after coinX are never looked at.
            for(int i = 0; i < this.enemyList.size(); ++i) {
                if(((Unit) this.enemyList.elementAt(i)).itemType == slotType)
                    ++count;
                if(i+1 == this.coinX)
                    break;
            }
        }

        Unit getUnit = null;
        if(this.coinX>0) {
            getUnit = (Unit) this.enemyList.elementAt(this.coinX-1);
        }

        drawFramedBox(g, 2, 50, 124, 65, 32, 27, 0, false);

        // Types below 10 get a plain frame. Type 10 items use the tinted frame with the unit's
        // tint, or 0 when nothing is selected.
        if(slotType < 10) {
            drawCardFrame(g, 6, 59, (byte) 0, getUnit != null ? getUnit.recordStore : null);
        } else {
            drawCardFrameTinted(g, 6, 59, (byte) 0, getUnit != null ? getUnit.recordStore : null, getUnit != null ? getUnit.tint : 0);
        }

        int arrowX = 126-this.arrowSheet.frameWidth[8]-this.arrowSheet.frameWidth[9];
        this.arrowSheet.drawFrame(g, 4, arrowX, 50-this.arrowSheet.frameHeight[4]-2);
        this.arrowSheet.drawFrame(g, 5, arrowX + this.arrowSheet.frameWidth[4], 50-this.arrowSheet.frameHeight[5]-2);
        this.arrowSheet.drawFrame(g, 6, arrowX, 117);
        this.arrowSheet.drawFrame(g, 7, arrowX + this.arrowSheet.frameWidth[6], 117);
        TextRenderer.setLineSpacing(-2);
        if(this.addedCount>0) {
            // Shows the selection's position within its type over addedCount. The fallback prints
            // "0 / 0" when addedCount is 0 or less.
            TextRenderer.drawString("" + count + " / " + this.addedCount, 64, 50, 33);
        } else
            TextRenderer.drawString("0 / 0", 64, 50, 33);
        if(this.enemyList.size()>0) {

            if(this.coinX>0 && this.coinX<=this.enemyList.size()) {

                TextRenderer.setFont(0);
                TextRenderer.setStyle(0);
                TextRenderer.setLineSpacing(2);

                int position = 6 + frameSet.frameWidth[0] + 2;
                // The clip keeps the name inside a 90 px strip while scrollOffset2 shifts it
                // sideways.
                g.setClip(position, 52, 90, TextRenderer.getLineHeight());
                // updateNameScroll is given the same 90 px width as the clip so the scroll offset
                // matches the visible strip.
                updateNameScroll(getUnit.gameThread, 90);
                TextRenderer.drawString(getUnit.gameThread, position + this.scrollOffset2, 52, 20);
                resetClip(g);
                int lineY = 52 + TextRenderer.getLineHeight();
                lineY -= 6;
                TextRenderer.setFont(1);
                TextRenderer.setStyle(2);

                // tighter lines when all five stats are shown
                if(getUnit.running != 0 && getUnit.elapsedTime != 0 && getUnit.thirdBonus != 0 && getUnit.fourthBonus != 0 && getUnit.fifthBonus != 0) {
                    TextRenderer.setLineSpacing(-6);
                } else {
                    TextRenderer.setLineSpacing(-5);
                }

                TextRenderer.drawString(this.labels2[9]+":", position, lineY, 20);
                TextRenderer.drawString("" + getUnit.level, 124, lineY, 24);
                if(getUnit.running != 0) {
                    lineY += TextRenderer.getLineHeight();
                    TextRenderer.drawString(this.labels2[10]+":", position, lineY, 20);
                    // Items of type 10 and up show their raw values. Lower types get a leading
                    // "+".
                    TextRenderer.drawString((getUnit.itemType >= 10 ? "" : "+") + getUnit.running, 124, lineY, 24);
                }

                if(getUnit.elapsedTime != 0) {
                    lineY += TextRenderer.getLineHeight();
                    TextRenderer.drawString(this.labels2[11]+":", position, lineY, 20);
                    TextRenderer.drawString((getUnit.itemType >= 10 ? "" : "+") + getUnit.elapsedTime, 124, lineY, 24);
                }

                if(getUnit.thirdBonus != 0) {
                    lineY += TextRenderer.getLineHeight();
                    TextRenderer.drawString(this.labels2[14]+":", position, lineY, 20);
                    TextRenderer.drawString((getUnit.itemType >= 10 ? "" : "+") + getUnit.thirdBonus, 124, lineY, 24);
                }

                if(getUnit.fourthBonus != 0) {
                    lineY += TextRenderer.getLineHeight();
                    TextRenderer.drawString(this.labels2[12]+":", position, lineY, 20);
                    TextRenderer.drawString((getUnit.itemType >= 10 ? "" : "+") + getUnit.fourthBonus, 124, lineY, 24);
                }

                if(getUnit.fifthBonus != 0) {
                    lineY += TextRenderer.getLineHeight();
                    TextRenderer.drawString(this.labels2[13]+":", position, lineY, 20);
                    TextRenderer.drawString((getUnit.itemType >= 10 ? "" : "+") + getUnit.fifthBonus, 124, lineY, 24);
                }

                if(getUnit.itemType >= 10) {
                    // The wrapped text starts just below the last stat line and runs down to 4 px
                    // above y = 115.
                    int textY = lineY + (TextRenderer.getLineHeight() - TextRenderer.lineSpacing);
                    int textX = 6 + frameSet.frameWidth[0] + 2;
                    int textHeight = 115 - textY - 4;
                    g.setClip(textX, textY, 124 - frameSet.frameWidth[0] - 4 - 4, textHeight);
                    TextRenderer.setTextArea(textX, textY, 124 - frameSet.frameWidth[0] - 4, textHeight);
                    drawCardFrameTinted2(getUnit.backupRecordStore, textHeight);
                    TextRenderer.drawWrappedText(getUnit.backupRecordStore, blinkFrame, 20, false);
                    resetClip(g);
                }

            } else {
                TextRenderer.drawString("- Пусто -", 6 + frameSet.frameWidth[0] + 5, 54, 20);
            }

        } else {
            TextRenderer.drawString("- Пусто -", 6 + frameSet.frameWidth[0] + 5, 54, 20);
        }
        if(expanded)
            drawFighterPanel(g, 1, 0);

        if(menuState == 0)
        {
            int j = 0;
            resetClip(g);
            j = 160 - bottomBar.frameHeight[2] + bottomBar.frameHeight[16] - bottomBar.frameHeight[18];
            drawHorizontalTiles(g, 0, j, 128, ((SpriteSet) (bottomBar)).image,((SpriteSet) (bottomBar)).frameX[18], bottomBar.frameY[18], bottomBar.frameWidth[18], bottomBar.frameHeight[18], false);
            if(!expanded) {
                drawHeaderPanel(g, menuItems[1], true);
                drawHeaderPanel(g, menuItems[47], false);
            }
            else {
                drawHeaderPanel(g, menuItems[46], true);
                drawHeaderPanel(g, menuItems[45], false);
            }
        }
    }

}
