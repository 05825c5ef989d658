/*
 * Draws the menu screens of a fixed 128 by 160 pixel canvas: score pages, the guide menu and its
 * text pages, two hall-of-fame lists, settings, the fight menu, chat and the shop. Each draw
 * routine follows the same order: clear the screen, tile the background, draw the title bar, then
 * draw content keyed by screenId. After that it may draw overlays, and when menuState is 0 it
 * draws the bottom softkey strip and two buttons. screenId picks both the screen and its
 * highlighted row. TextRenderer's font, style, area and line spacing are static and carry over
 * between calls, so each routine sets what it needs before drawing text.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Layout is hard-coded for a 128 by 160 screen: background tiling, clips and right-aligned columns
 * use literal coordinates, not getWidth or getHeight.
 */
public final class BattleCanvas extends Canvas implements Runnable {

    public I_Fighters midlet = null;
    public Thread gameThread = null;

    private String statusText = "";
    /**
     * screenLabels and commandLabels are fixed-size tables. Screens index commandLabels directly, up to index 43.
     */
    private String[] screenLabels = new String[53];

    public long elapsedTime = 0L;
    private long lastTickTime;
    // pages shown on the score screen
    public String[] extraLines = null;

    /**
     * Selects the screen and the highlighted entry: guide rows 19 to 25, settings 26 to 29, fight
     * menu 30 and 31, chat popup 32 and 33, shop 34 to 38, score pages from 54 (page index
     * screenId-54).
     */
    private int screenId;
    private String[] commandLabels = new String[48];
    private long frameTime = 0L;
    /**
     * Text offset passed to drawText for the current score page.
     */
    private int pageScroll = 0;
    private long screenTimer = 0L;
    /**
     * Tiled over the whole 128 by 160 area at the start of every screen.
     */
    private Image backgroundImage = null;
    /**
     * Settings row fills: indexes 0 and 2 tile the 11-pixel upper band, 1 and 3 the 9-pixel band
     * under it.
     */
    private Image[] panelImages = new Image[4];
    /**
     * Frame 18 is the strip tiled behind the softkeys; frames 2, 16 and 18 set that strip's y, and
     * frame 19's height places the score screen header.
     */
    private SpriteSheet bottomBar = null;
    /**
     * Frames 8 and 9 set the width of the right-edge scrollbar column, and frames 4 to 7 are the
     * arrows around the score page box; frame heights 4, 6 and 8 shorten the list scroll track.
     */
    private SpriteSheet arrowSheet = null;
    private SpriteSheet cardSet = null;
    private SpriteSheet buttonPanel = null;
    private SpriteSheet frameSet = null;

    public Font smallFont;
    public Font bigFont;

    public String extraText = null;
    /**
     * Scroll offset for the guide text and the chat paragraphs.
     */
    private int scrollOffset = 0;
    /**
     * Thumb position handed to drawArrows; the two list screens recompute it each frame, while the
     * guide and chat screens draw whatever value it holds.
     */
    private int scrollBarPos = 0;
    /**
     * This flag and the next three each draw a "V" mark in one settings row, in order: labels 29,
     * 30, 31 and 32.
     */
    private boolean musicOn = false;
    private boolean sfxOn = false;
    private boolean vibrateOn = false;
    private boolean rememberPassword = false;
    /**
     * Only its size is shown, in the chat header.
     */
    public Vector actors = new Vector();
    /**
     * One-based index into the visible list; 0 highlights nothing because the loop compares
     * against i+1.
     */
    public int selectedRow = 0;
    /**
     * Two balances: index 0 is drawn at the left of the score header, index 1 right-aligned.
     */
    public int[] coinAmounts = new int[2];
    private int highlightColor = 11428709;
    /**
     * Both must be loaded before drawScoreScreen runs, since their widths and heights are read
     * unconditionally.
     */
    public Image[] coinIcons = new Image[2];
    /**
     * Holds Contestant entries; drawTopPlayers casts each element.
     */
    public Vector topPlayers = new Vector();
    public Vector topFighters = new Vector();
    public boolean inAllocation = false;
    /**
     * On the score screen it shows popup 1; on the chat screen it opens the two-option popup and
     * swaps the softkey labels.
     */
    public boolean expanded = false;
    /**
     * Zero or negative pixel shift of the list rows; drawTopPlayers and drawTopFighters share it
     * along with selectedRow, so values carry over between the two lists unless reset.
     */
    public int listScroll = 0;
    public int auxScroll = 0;
    public int auxRow = 0;
    public int auxCount = 0;
    public int auxIndex = 0;
    public int auxOffset = 0;
    public int auxTimer = 0;
    public int auxState;
    /**
     * Each Contestant's icon value is used directly as a frame index here.
     */
    private SpriteSheet iconSheet = null;
    /**
     * The softkey strip and buttons are drawn only while this is 0.
     */
    private int menuState = 0;
    /**
     * When set, the list, fight and shop screens draw the portrait dialog after their content so
     * it sits on top.
     */
    public boolean waitingForServer = false;

    /**
     * Shows one of four text pages, where screenId 54 to 57 maps to extraLines[0..3], under a
     * header with both coin balances. For example, screenId 55 prints "2 / 4" and draws
     * extraLines[1], so extraLines needs at least screenId-53 entries.
     */
    private void drawScoreScreen(Graphics g)
    {
        clearScreen(g);
        resetClip(g);
        tileImage(g, backgroundImage, 0, 0, 128, 160);
        drawTitleBar(g, "Счет");
        // Content starts 2 pixels below the height of bottomBar frame 19.
        int y=0+bottomBar.frameHeight[19]+2;
        int x=10+coinIcons[0].getWidth();
        g.drawImage(coinIcons[0],10,y,Graphics.TOP|Graphics.LEFT);
        // Vertically centres the number on the icon: with icon height 12 and line height 10 the
        // text top is y+6-5, which is y+1.
        TextRenderer.drawString(""+coinAmounts[0],x+2,y+coinIcons[0].getHeight()/2-TextRenderer.lineHeight()/2,Graphics.TOP|Graphics.LEFT);
        // Right-aligns amount and icon to x 118. With a text width of 20 and an icon width of 12,
        // the icon goes at 118-20-2-12, which is 84, and the text at 84+12+2, which is 98, ending
        // at 118.
        x=118-TextRenderer.stringWidth(""+coinAmounts[1])-2-coinIcons[1].getWidth();
        g.drawImage(coinIcons[1],x,y,Graphics.TOP|Graphics.LEFT);
        x+=coinIcons[1].getWidth()+2;
        TextRenderer.drawString(""+coinAmounts[1],x,y+coinIcons[1].getHeight()/2-TextRenderer.lineHeight()/2,Graphics.TOP|Graphics.LEFT);
        drawFramedBox(g,2,50,124,65,32,27,0,false);
        // The arrow pairs sit left of the scrollbar column. Frames 4 and 5 sit above the box top
        // at 50, and frames 6 and 7 sit at y 117 below it; each second arrow is shifted right by
        // the first one's width.
        arrowSheet.drawFrame(g,4,126-arrowSheet.frameWidth[8]-arrowSheet.frameWidth[9],50-arrowSheet.frameHeight[4]-2);
        arrowSheet.drawFrame(g,5,126-arrowSheet.frameWidth[8]-arrowSheet.frameWidth[9]+arrowSheet.frameWidth[4],50-arrowSheet.frameHeight[5]-2);
        arrowSheet.drawFrame(g,6,126-arrowSheet.frameWidth[8]-arrowSheet.frameWidth[9],117);
        arrowSheet.drawFrame(g,7,126-arrowSheet.frameWidth[8]-arrowSheet.frameWidth[9]+arrowSheet.frameWidth[6],117);
        // The negative spacing stays set in TextRenderer after this screen; drawSettings sets it
        // back to 2, and other screens draw with whatever value remains.
        TextRenderer.setLineSpacing(-2);
        TextRenderer.drawString(""+(screenId-54+1)+" / "+4,64,50,Graphics.BOTTOM|Graphics.HCENTER);
        // Moves the start down by the tightened spacing, to 57 when spacing is -2, so the first
        // line clears the box edge.
        y=55-TextRenderer.lineSpacing;
        TextRenderer.setFont(1);
        TextRenderer.setStyle(2);
        // The clip matches the text area set next, so wrapped lines scrolled by pageScroll cannot
        // spill outside the box.
        g.setClip(7,y,114,55);
        TextRenderer.setArea(7,y,114,55);
        wrapText(extraLines[screenId-54],55);
        TextRenderer.drawText(extraLines[screenId-54],pageScroll,20,false);
        resetClip(g);
        // Popups are drawn after the page text and clip reset so they cover it; the allocation
        // popup comes second and ends up on top.
        if(expanded) drawPopupMessage(g,1,0);
        if(inAllocation) drawPopupMessage(g,0,1);
        // The strip's y is 160 minus frame 2's height, plus frame 16's, minus frame 18's; with
        // heights 20, 4 and 18 that gives 126. This screen uses labels 6 and 18 instead of the
        // usual 1 and 17.
        if(menuState==0)
        {
            resetClip(g);
            drawHorizontalTiles(g,0,160-bottomBar.frameHeight[2]+bottomBar.frameHeight[16]-bottomBar.frameHeight[18]
                    ,128,bottomBar.image,bottomBar.frameX[18],bottomBar.frameY[18],bottomBar.frameWidth[18],
                    bottomBar.frameHeight[18],false);
            drawButton(g, commandLabels[6], true);
            drawButton(g, commandLabels[18], false);
        }
    }

    /**
     * Lists seven guide topics, commandLabels 19 to 25, inside the main frame; a row is
     * highlighted when screenId equals its label index, and drawGuideText later reads the same
     * screenId to pick the heading.
     */
    private void drawGuideMenu(Graphics g)
    {
        clearScreen(g);
        resetClip(g);
        tileImage(g, backgroundImage, 0, 0, 128, 160);
        drawTitleBar(g, "Руководство");
        // The row width is 87 minus the card frame's side borders, frames 2 and 4; the chat popup
        // frame is 87 wide as well.
        int labelWidth = 87-cardSet.frameWidth[2]-cardSet.frameWidth[4];
        int rowY = 15+cardSet.frameHeight[0]+cardSet.frameHeight[0]-3;
        // The font must be set before lineHeight is read, since the row height comes from the
        // current font.
        TextRenderer.setFont(1);
        int rowHeight = TextRenderer.lineHeight();
        int rowX = 20+cardSet.frameWidth[2];
        drawMainFrame(g);
        drawTextBox(g,labelWidth,rowHeight,rowX,rowY,highlightColor,commandLabels[19],1,screenId==19);
        rowY+=rowHeight;
        drawTextBox(g,labelWidth,rowHeight,rowX,rowY,highlightColor,commandLabels[20],1,screenId==20);
        rowY+=rowHeight;
        drawTextBox(g,labelWidth,rowHeight,rowX,rowY,highlightColor,commandLabels[21],1,screenId==21);
        rowY+=rowHeight;
        drawTextBox(g,labelWidth,rowHeight,rowX,rowY,highlightColor,commandLabels[22],1,screenId==22);
        rowY+=rowHeight;
        drawTextBox(g,labelWidth,rowHeight,rowX,rowY,highlightColor,commandLabels[23],1,screenId==23);
        rowY+=rowHeight;
        drawTextBox(g,labelWidth,rowHeight,rowX,rowY,highlightColor,commandLabels[24],1,screenId==24);
        rowY+=rowHeight;
        drawTextBox(g,labelWidth,rowHeight,rowX,rowY,highlightColor,commandLabels[25],1,screenId==25);
            if(menuState==0)
            {
                resetClip(g);
                drawHorizontalTiles(g,0,160-bottomBar.frameHeight[2]+bottomBar.frameHeight[16]-bottomBar.frameHeight[18]
                        ,128,bottomBar.image,bottomBar.frameX[18],bottomBar.frameY[18],bottomBar.frameWidth[18],
                        bottomBar.frameHeight[18],false);
                drawButton(g, commandLabels[1], true);
                drawButton(g, commandLabels[17], false);
            }
    }

    /**
     * Shows the body of the guide topic chosen in drawGuideMenu: screenId 19 to 25 picks the
     * heading, and any other value leaves it empty. The body is extraText, drawn from scrollOffset
     * with font 0 in the area 5,25 sized 118 by 100.
     */
    private void drawGuideText(Graphics g)
    {
        clearScreen(g);
        resetClip(g);
        tileImage(g, backgroundImage, 0, 0, 128, 160);
        drawTitleBar(g, "Руководство");
        String label = "";
        switch (screenId)
        {
            case 19:
                label = "ВВЕДЕНИЕ";
                break;
            case 20:
                label = "ОБ АЙ-МОНАХ";
                break;
            case 21:
                label = "О БИТВАХ";
                break;
            case 22:
                label = "О ВЕЩАХ";
                break;
            case 23:
                label = "О СВИТКАХ";
                break;
            case 24:
                label = "МИР АЙМОНОВ";
                break;
            case 25:
                label = "О РЕЙТИНГЕ";
                break;
            default:
                break;
        }
        TextRenderer.drawString(label, 64, 12,
                Graphics.TOP | Graphics.HCENTER);
        // The arrow column spans the same 25 to 125 range as the text area set below.
        drawArrows(g,128,25,100,scrollBarPos);
        TextRenderer.setFont(0);
        TextRenderer.setArea(5,25,118,100);
        TextRenderer.drawText(extraText,scrollOffset,20,false);
        if(menuState==0)
        {
            resetClip(g);
            drawHorizontalTiles(g,0,160-bottomBar.frameHeight[2]+bottomBar.frameHeight[16]-bottomBar.frameHeight[18]
                    ,128,bottomBar.image,bottomBar.frameX[18],bottomBar.frameY[18],bottomBar.frameWidth[18],
                    bottomBar.frameHeight[18],false);
            drawButton(g, commandLabels[1], true);
            drawButton(g, commandLabels[17], false);
        }
    }

    /**
     * Lists topPlayers with icon, name[level] and a right-aligned rating, in a window from y 39
     * that is 85 pixels tall; each row is the line height plus 4. The selection clamp moves
     * listScroll just enough: with step 14, selectedRow 7 and listScroll 0, the row's bottom at 98
     * exceeds 85, so listScroll becomes -13.
     */
    private void drawTopPlayers(Graphics g)
    {
        clearScreen(g);
        resetClip(g);
        tileImage(g, backgroundImage, 0, 0, 128, 160);
        drawTitleBar(g, "Зал славы");
        drawCaption(g, commandLabels[26], 116,6,12, true, false,true);
        TextRenderer.setFont(1);
        TextRenderer.setStyle(2);
        int n = topPlayers.size();
        int step = TextRenderer.lineHeight()+4;
        int rowY = 39;
        // Right edge for ratings and highlight, left of the scrollbar column.
        int x = 118-arrowSheet.frameWidth[8]-arrowSheet.frameWidth[9];
        // keep the selected row inside the visible area
        if(selectedRow*step+listScroll>85) listScroll = 85-selectedRow*step;
        else
            if(selectedRow>0&&(selectedRow-1)*step+listScroll<0) listScroll = -(selectedRow-1)*step;
        g.setClip(0,39,128,85);
        Contestant c;
        for(int i=0;i<n;i++)
        {
            // The highlight is drawn before the row's icon and text so they stay visible over it.
            if(i+1==selectedRow) {g.setColor(1526346);g.fillRect(5,rowY+listScroll,
                    x-5,step);}
            c = (Contestant) topPlayers.elementAt(i);
            // Centres each icon on x 15 and on the row's middle.
            iconSheet.drawFrame(g, c.icon,
                    15-iconSheet.frameWidth[c.icon]/2,rowY+step/2-iconSheet.frameHeight[c.icon]/2+listScroll);
            TextRenderer.drawString(c.name + "[" + c.level + "]",
                    25, rowY + 2+listScroll,Graphics.TOP|Graphics.LEFT);
            TextRenderer.drawString(""+c.rating, x, rowY + 2+listScroll,Graphics.TOP|Graphics.RIGHT);
            rowY+=step;
        }
        int trackLength = 85-arrowSheet.frameHeight[4]-arrowSheet.frameHeight[6]-arrowSheet.frameHeight[8];
        // The thumb position is the scrolled fraction of the overflow, scaled to the track length
        // trackLength, in integer pixels. With step 14, n 10, listScroll -27 and trackLength 50, the overflow is 140 -
        // 85 = 55, so 27*50/55 = 24.
        scrollBarPos = step*n>85 ? -listScroll*trackLength/(step*n-85) : 0;
        resetClip(g);
        drawArrows(g,128,39,85,scrollBarPos);
        if(waitingForServer) drawPortraitDialog(g);
            if(menuState==0)
            {
                resetClip(g);
                drawHorizontalTiles(g,0,160-bottomBar.frameHeight[2]+bottomBar.frameHeight[16]-bottomBar.frameHeight[18]
                        ,128,bottomBar.image,bottomBar.frameX[18],bottomBar.frameY[18],bottomBar.frameWidth[18],
                        bottomBar.frameHeight[18],false);
                drawButton(g, commandLabels[1], true);
                drawButton(g, commandLabels[17], false);
            }
    }

    /**
     * Same layout and scrolling as drawTopPlayers, but it reads topFighters and shows caption
     * label 27.
     */
    private void drawTopFighters(Graphics g)
    {
        clearScreen(g);
        resetClip(g);
        tileImage(g, backgroundImage, 0, 0, 128, 160);
        drawTitleBar(g, "Зал славы");
        drawCaption(g, commandLabels[27], 116,6,12, true, false,true);
        TextRenderer.setFont(1);
        TextRenderer.setStyle(2);
        int n = topFighters.size();
        int step = TextRenderer.lineHeight()+4;
        int rowY = 39;
        int x = 118-arrowSheet.frameWidth[8]-arrowSheet.frameWidth[9];
        // keep the selected row inside the visible area
        if(selectedRow*step+listScroll>85) listScroll = 85-selectedRow*step;
        else
        if(selectedRow>0&&(selectedRow-1)*step+listScroll<0) listScroll = -(selectedRow-1)*step;
        g.setClip(0,39,128,85);
        Contestant c;
        for(int i=0;i<n;i++)
        {
            if(i+1==selectedRow) {g.setColor(1526346);g.fillRect(5,rowY+listScroll,
                    x-5,step);}
            c = (Contestant) topFighters.elementAt(i);
            iconSheet.drawFrame(g, c.icon,
                    15-iconSheet.frameWidth[c.icon]/2,rowY+step/2-iconSheet.frameHeight[c.icon]/2+listScroll);
            TextRenderer.drawString(c.name + "[" + c.level + "]",
                    25, rowY + 2+listScroll,Graphics.TOP|Graphics.LEFT);
            TextRenderer.drawString(""+c.rating, x, rowY + 2+listScroll,Graphics.TOP|Graphics.RIGHT);
            rowY+=step;
        }
        int trackLength = 85-arrowSheet.frameHeight[4]-arrowSheet.frameHeight[6]-arrowSheet.frameHeight[8];
        // As in drawTopPlayers, this is the scrolled pixels times track length divided by the
        // overflow, and 0 when all rows fit.
        scrollBarPos = step*n>85 ? -listScroll*trackLength/(step*n-85) : 0;
        resetClip(g);
        drawArrows(g,128,39,85,scrollBarPos);
        if(waitingForServer) drawPortraitDialog(g);
            if(menuState==0)
            {
                resetClip(g);
                drawHorizontalTiles(g,0,160-bottomBar.frameHeight[2]+bottomBar.frameHeight[16]-bottomBar.frameHeight[18]
                        ,128,bottomBar.image,bottomBar.frameX[18],bottomBar.frameY[18],bottomBar.frameWidth[18],
                        bottomBar.frameHeight[18],false);
                drawButton(g, commandLabels[1], true);
                drawButton(g, commandLabels[17], false);
            }
    }

    /**
     * Draws four toggle rows 28 pixels apart from y 13, one for each flag from musicOn to
     * rememberPassword. Each row first tiles its two fill bands inside the card frame's interior,
     * then draws the frame on top so the border covers the band edges. Last come the label to the
     * right of the frame and a centred "V" when the flag is on.
     */
    private void drawSettings(Graphics g)
    {
            clearScreen(g);
            resetClip(g);
            tileImage(g, backgroundImage, 0, 0, 128, 160);
            drawTitleBar(g, "Настройки");
            int y = 13;
            int rowSpacing = 28;
            int upperBand;
            int lowerBand;
            TextRenderer.setFont(1);
            TextRenderer.setStyle(2);
            TextRenderer.setLineSpacing(2);
        // Settings rows are screenIds 26 to 29. The selected row fills with panelImages 0 and 1,
        // the others with 2 and 3.
        upperBand = screenId==26?0:2;
        lowerBand = screenId==26?1:3;
        // The interior starts after frame 4's width and is frame 0's width minus frames 4 and 3.
        // Clipping to each band keeps the tiles from running past it.
        g.setClip(2+frameSet.frameWidth[4],y+0*rowSpacing+frameSet.frameHeight[0],frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3],11);
        tileImageClipped(g, panelImages[upperBand], 2+frameSet.frameWidth[4],y+0*rowSpacing+frameSet.frameHeight[0],frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3],11);
        g.setClip(2+frameSet.frameWidth[4],y+0*rowSpacing+frameSet.frameHeight[0]+11,frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3],9);
        tileImageHorizontal(g, panelImages[lowerBand], 2+frameSet.frameWidth[4],y+0*rowSpacing+frameSet.frameHeight[0]+11,frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3],9);
        resetClip(g);
        drawCardFrame(g,2,y+0*rowSpacing,(byte)0,null);
        // The label is vertically centred on half the summed heights of frames 0, 1, 3 and 5, the
        // card's total height.
        TextRenderer.drawString(commandLabels[29], 2+frameSet.frameWidth[0]+5,y+0*rowSpacing+(frameSet.frameHeight[0]+frameSet.frameHeight[1]+frameSet.frameHeight[3]+frameSet.frameHeight[5])/2,Graphics.VCENTER|Graphics.LEFT);
        if(musicOn) TextRenderer.drawString("V", 2+frameSet.frameWidth[0]/2, y + 0*rowSpacing+(frameSet.frameHeight[0]+frameSet.frameHeight[1]+frameSet.frameHeight[3]+frameSet.frameHeight[5])/2,Graphics.VCENTER|Graphics.HCENTER);
        upperBand = screenId==27?0:2;
        lowerBand = screenId==27?1:3;
        g.setClip(2+frameSet.frameWidth[4],y+1*rowSpacing+frameSet.frameHeight[0],frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3],11);
        tileImageClipped(g, panelImages[upperBand], 2+frameSet.frameWidth[4],y+1*rowSpacing+frameSet.frameHeight[0],frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3],11);
        g.setClip(2+frameSet.frameWidth[4],y+1*rowSpacing+frameSet.frameHeight[0]+11,frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3],9);
        tileImageHorizontal(g, panelImages[lowerBand], 2+frameSet.frameWidth[4],y+1*rowSpacing+frameSet.frameHeight[0]+11,frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3],9);
        resetClip(g);
        drawCardFrame(g,2,y+1*rowSpacing,(byte)0,null);
        TextRenderer.drawString(commandLabels[30], 2+frameSet.frameWidth[0]+5,y+1*rowSpacing+(frameSet.frameHeight[0]+frameSet.frameHeight[1]+frameSet.frameHeight[3]+frameSet.frameHeight[5])/2,Graphics.VCENTER|Graphics.LEFT);
        if(sfxOn) TextRenderer.drawString("V", 2+frameSet.frameWidth[0]/2,y+1*rowSpacing+(frameSet.frameHeight[0]+frameSet.frameHeight[1]+frameSet.frameHeight[3]+frameSet.frameHeight[5])/2,Graphics.VCENTER|Graphics.HCENTER);
        upperBand = screenId==28?0:2;
        lowerBand = screenId==28?1:3;
        g.setClip(2+frameSet.frameWidth[4],y+2*rowSpacing+frameSet.frameHeight[0],frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3],11);
        tileImageClipped(g, panelImages[upperBand], 2+frameSet.frameWidth[4],y+2*rowSpacing+frameSet.frameHeight[0],frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3],11);
        g.setClip(2+frameSet.frameWidth[4],y+2*rowSpacing+frameSet.frameHeight[0]+11,frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3],9);
        tileImageHorizontal(g, panelImages[lowerBand], 2+frameSet.frameWidth[4],y+2*rowSpacing+frameSet.frameHeight[0]+11,frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3],9);
        resetClip(g);
        drawCardFrame(g,2,y+2*rowSpacing,(byte)0,null);
        TextRenderer.drawString(commandLabels[31], 2+frameSet.frameWidth[0]+5,y+2*rowSpacing+(frameSet.frameHeight[0]+frameSet.frameHeight[1]+frameSet.frameHeight[3]+frameSet.frameHeight[5])/2,Graphics.VCENTER|Graphics.LEFT);
        if(vibrateOn) TextRenderer.drawString("V", 2+frameSet.frameWidth[0]/2,y+2*rowSpacing+(frameSet.frameHeight[0]+frameSet.frameHeight[1]+frameSet.frameHeight[3]+frameSet.frameHeight[5])/2,Graphics.VCENTER|Graphics.HCENTER);
        upperBand = screenId==29?0:2;
        lowerBand = screenId==29?1:3;
        g.setClip(2+frameSet.frameWidth[4],y+3*rowSpacing+frameSet.frameHeight[0],frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3],11);
        tileImageClipped(g, panelImages[upperBand], 2+frameSet.frameWidth[4],y+3*rowSpacing+frameSet.frameHeight[0],frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3],11);
        g.setClip(2+frameSet.frameWidth[4],y+3*rowSpacing+frameSet.frameHeight[0]+11,frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3],9);
        tileImageHorizontal(g, panelImages[lowerBand], 2+frameSet.frameWidth[4],y+3*rowSpacing+frameSet.frameHeight[0]+11,frameSet.frameWidth[0]-frameSet.frameWidth[4]-frameSet.frameWidth[3],9);
        resetClip(g);
        drawCardFrame(g,2,y+3*rowSpacing,(byte)0,null);
        TextRenderer.drawString(commandLabels[32], 2+frameSet.frameWidth[0]+5,y+3*rowSpacing+(frameSet.frameHeight[0]+frameSet.frameHeight[1]+frameSet.frameHeight[3]+frameSet.frameHeight[5])/2,Graphics.VCENTER|Graphics.LEFT);
        if(rememberPassword) TextRenderer.drawString("V", 2+frameSet.frameWidth[0]/2,y+3*rowSpacing+(frameSet.frameHeight[0]+frameSet.frameHeight[1]+frameSet.frameHeight[3]+frameSet.frameHeight[5])/2,Graphics.VCENTER|Graphics.HCENTER);
            if(menuState==0)
            {
                resetClip(g);
                drawHorizontalTiles(g,0,160-bottomBar.frameHeight[2]+bottomBar.frameHeight[16]-bottomBar.frameHeight[18]
                        ,128,bottomBar.image,bottomBar.frameX[18],bottomBar.frameY[18],bottomBar.frameWidth[18],
                        bottomBar.frameHeight[18],false);
                drawButton(g, commandLabels[1], true);
                drawButton(g, commandLabels[17], false);
            }
    }

    /**
     * Two rows, labels 33 and 34, highlighted for screenId 30 and 31. The first row's y uses
     * buttonPanel's frame 0 height where the guide menu uses a second card frame height.
     */
    private void drawFightMenu(Graphics g)//зал битв
    {
        clearScreen(g);
        resetClip(g);
        tileImage(g, backgroundImage, 0, 0, 128, 160);
        drawTitleBar(g, "Зал боев");
        int labelWidth = 87-cardSet.frameWidth[2]-cardSet.frameWidth[4];
        int rowY = 15+cardSet.frameHeight[0]+buttonPanel.frameHeight[0];
        TextRenderer.setFont(1);
        int rowHeight = TextRenderer.lineHeight();
        int rowX = 20+cardSet.frameWidth[2];
        drawMainFrame(g);
        drawTextBox(g,labelWidth,rowHeight,rowX,rowY,highlightColor,commandLabels[33],1,screenId==30);
        drawTextBox(g,labelWidth,rowHeight,rowX,rowY+rowHeight,highlightColor,commandLabels[34],1,screenId==31);
        if(waitingForServer) drawPortraitDialog(g);
            if(menuState==0)
            {
                resetClip(g);
                drawHorizontalTiles(g,0,160-bottomBar.frameHeight[2]+bottomBar.frameHeight[16]-bottomBar.frameHeight[18]
                        ,128,bottomBar.image,bottomBar.frameX[18],bottomBar.frameY[18],bottomBar.frameWidth[18],
                        bottomBar.frameHeight[18],false);
                drawButton(g, commandLabels[1], true);
                drawButton(g, commandLabels[17], false);
            }
    }

    /**
     * Shows the actor count, then the paragraphs in the area 5,25 sized 118 by 108 with both fonts
     * in white, at scrollOffset. When expanded, a popup offers labels 35 and 36 for screenId 32
     * and 33.
     */
    private void drawChat(Graphics g)
    {
        clearScreen(g);
        resetClip(g);
        tileImage(g, backgroundImage, 0, 0, 128, 160);
        drawTitleBar(g, "Чат");
        TextRenderer.drawString("Аймоны: "+actors.size(), 64, 12,
                Graphics.TOP | Graphics.HCENTER);
        drawArrows(g,128,25,108,scrollBarPos);
        drawParagraphs(g, 5, 25, 118,
                108,scrollOffset,smallFont , bigFont, 0xffffff);
        if(expanded)
        {
            // The popup frame is drawn over the paragraphs, and its rows are placed inside it from
            // y 50.
            drawFrameBorder(g,20,50,87,60);
            int labelWidth = 87-cardSet.frameWidth[2]-cardSet.frameWidth[4];
            int rowY = 50+cardSet.frameHeight[0]+buttonPanel.frameHeight[0];
            TextRenderer.setFont(1);
            int rowHeight = TextRenderer.lineHeight();
            int rowX = 20+cardSet.frameWidth[2];
                drawTextBox(g,labelWidth,rowHeight,rowX,rowY,highlightColor,commandLabels[35],1,screenId==32);
                drawTextBox(g,labelWidth,rowHeight,rowX,rowY+rowHeight,highlightColor,commandLabels[36],1,screenId==33);
        }
        if(menuState==0)
        {
            resetClip(g);
            drawHorizontalTiles(g,0,160-bottomBar.frameHeight[2]+bottomBar.frameHeight[16]-bottomBar.frameHeight[18]
                    ,128,bottomBar.image,bottomBar.frameX[18],bottomBar.frameY[18],bottomBar.frameWidth[18],
                    bottomBar.frameHeight[18],false);
            // The softkeys follow the popup: 6 and 17 while it is open, otherwise 1 and 43.
            drawButton(g, expanded?commandLabels[6]:commandLabels[1], true);
            drawButton(g, expanded?commandLabels[17]:commandLabels[43], false);
        }
    }

    /**
     * Five rows, labels 37 to 41, highlighted for screenId 34 to 38, stepped by the font line
     * height. The waiting dialog is drawn after the rows so it covers them.
     */
    private void drawShop(Graphics g)//магазин
    {
        clearScreen(g);
        resetClip(g);
        tileImage(g, backgroundImage, 0, 0, 128, 160);
        drawTitleBar(g, "Магазин");
        int labelWidth = 87-cardSet.frameWidth[2]-cardSet.frameWidth[4];
        int rowY = 15+cardSet.frameHeight[0]+buttonPanel.frameHeight[0];
        TextRenderer.setFont(1);
        int rowHeight = TextRenderer.lineHeight();
        int rowX = 20+cardSet.frameWidth[2];
        drawMainFrame(g);
        drawTextBox(g,labelWidth,rowHeight,rowX,rowY,highlightColor,commandLabels[37],1,screenId==34);
        rowY+=rowHeight;
        drawTextBox(g,labelWidth,rowHeight,rowX,rowY,highlightColor,commandLabels[38],1,screenId==35);
        rowY+=rowHeight;
        drawTextBox(g,labelWidth,rowHeight,rowX,rowY,highlightColor,commandLabels[39],1,screenId==36);
        rowY+=rowHeight;
        drawTextBox(g,labelWidth,rowHeight,rowX,rowY,highlightColor,commandLabels[40],1,screenId==37);
        rowY+=rowHeight;
        drawTextBox(g,labelWidth,rowHeight,rowX,rowY,highlightColor,commandLabels[41],1,screenId==38);
        if(waitingForServer) drawPortraitDialog(g);
            if(menuState==0)
            {
                resetClip(g);
                drawHorizontalTiles(g,0,160-bottomBar.frameHeight[2]+bottomBar.frameHeight[16]-bottomBar.frameHeight[18]
                        ,128,bottomBar.image,bottomBar.frameX[18],bottomBar.frameY[18],bottomBar.frameWidth[18],
                        bottomBar.frameHeight[18],false);
                drawButton(g, commandLabels[1], true);
                drawButton(g, commandLabels[17], false);
            }
    }

}
