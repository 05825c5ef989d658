import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas for the inventory, account, guide and hall screens, drawn for a fixed 176x220 area;
 * screenState picks which slot, page or entry is highlighted.
 */
public final class GameCanvas extends Canvas implements Runnable {
  
  public I_Fighters midlet = null;
  public Thread thread = null;
  
  public boolean running = false;
  
  public boolean paused = false;
  
  private AppHub hub;

  private String[] statLabels = new String[53];



  public long timestamp = 0L;
  
  public RecordStore primaryStore = null;

  public RecordStore secondaryStore = null;
  
  public RecordStore tertiaryStore = null;
  
  public String[] accountPages = null;
  
  private int screenState;
  
  private String[] uiTexts = new String[55];
  private int nameScrollX = 0;
  private long tickTime = 0L;
  private int textScrollY = 0;
  private long frameTime = 0L;
  private long idleTime = 0L;
  private Image splashImage;
  private Image logoImage;
  private Image backgroundTile = null;
  
  private Image[] slotImages = new Image[4];

  private Layout bottomLayout = null;
  private Layout arrowLayout = null;
  private Layout menuLayout = null;
  private Layout slotLayout = null;
  private Image overlayImage = null;

  public String helpText = null;

  private int helpScrollY = 0;
  private int scrollOffset = 0;
  public int selectedIndex = 0;

  public Vector itemList = new Vector();
  
  /**
   * One-based position of the shown item in itemList; 0 means no item is shown.
   */
  public int cardIndex = 0;

  public int categoryTotal = 0;

  /**
   * Each entry is a one-based index into itemList, and 0 marks an empty slot; only the first four
   * entries are read here.
   */
  private int[] equipped = new int[5];

  public int[] balances = new int[2];

  private int labelColor = 11428709;

  public String statusText;

  public Image currencyIcons[] = new Image[2];

  public Vector topRatings = new Vector();
  public Vector recentRatings = new Vector();

  public boolean secondPanelShown = false;

  public boolean infoPanelShown = false;

  public int firstCounter = 0;

  public int secondCounter = 0;

  public int thirdCounter = 0;

  public int fourthCounter = 0;

  private int menuMode = 0;

  public boolean portraitShown = false;
  
  /**
   * Draws five slot frames, the shown item's card and its stats. screenState 16 to 20 highlights
   * slot 0 to 4.
   */
  private void drawInventory(Graphics g) {
    clearScreen(g);

    clipScreen(g);
    tileImage(g, backgroundTile, 0, 0, 176, 220);


    drawTitleBar(g, "\u0418\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u044c");
    
    // The clip keeps the 11-pixel top strip from spilling past the slot width while it is tiled.
    // The highlighted pair slotImages[0] and [1] is used only for the current slot; the others get
    // [2] and [3].
    g.setClip(slotLayout.widths[4] + 12, slotLayout.heights[0] + 18, slotLayout.widths[0] - slotLayout.widths[4] - slotLayout.widths[3], 11);
    fillTiledImage(g, slotImages[screenState == 16 ? 0 : 2], slotLayout.widths[4] + 12, slotLayout.heights[0] + 18, slotLayout.widths[0] - slotLayout.widths[4] - slotLayout.widths[3], 11);






    // The bottom strip starts 11 pixels lower, right under the top strip, and is 9 pixels high.
    g.setClip(slotLayout.widths[4] + 12, slotLayout.heights[0] + 18 + 11, slotLayout.widths[0] - slotLayout.widths[4] - slotLayout.widths[3], 9);
    tileImageRow(g, slotImages[screenState == 16 ? 1 : 3], slotLayout.widths[4] + 12, slotLayout.heights[0] + 18 + 11, slotLayout.widths[0] - slotLayout.widths[4] - slotLayout.widths[3], 9);






    // Restore the full clip before the frame, or it would be cut to the strip.
    clipScreen(g);

    if (equipped[0] > 0) {
      Item item;

      // The stored index is one-based, hence the minus one.
      if ((item = (Item)itemList.elementAt(equipped[0] - 1)) != null && item.image != null) drawFrame(g, 12, 18, (byte)0, item.image);
    } else {
      drawFrame(g, 12, 18, (byte)0, null);
    } 

    g.setClip(slotLayout.widths[4] + 44, slotLayout.heights[0] + 18, slotLayout.widths[0] - slotLayout.widths[4] - slotLayout.widths[3], 11);
    fillTiledImage(g, slotImages[screenState == 17 ? 0 : 2], slotLayout.widths[4] + 44, slotLayout.heights[0] + 18, slotLayout.widths[0] - slotLayout.widths[4] - slotLayout.widths[3], 11);




    g.setClip(slotLayout.widths[4] + 44, slotLayout.heights[0] + 18 + 11, slotLayout.widths[0] - slotLayout.widths[4] - slotLayout.widths[3], 9);
    tileImageRow(g, slotImages[screenState == 17 ? 1 : 3], slotLayout.widths[4] + 44, slotLayout.heights[0] + 18 + 11, slotLayout.widths[0] - slotLayout.widths[4] - slotLayout.widths[3], 9);






    clipScreen(g);
    
    if (equipped[1] > 0) {
      Item item;
      if ((item = (Item)itemList.elementAt(equipped[1] - 1)) != null && item.image != null) drawFrame(g, 44, 18, (byte)0, item.image);
    }
    else {
      
      drawFrame(g, 44, 18, (byte)0, null);
    } 

    g.setClip(slotLayout.widths[4] + 76, slotLayout.heights[0] + 18, slotLayout.widths[0] - slotLayout.widths[4] - slotLayout.widths[3], 11);
    fillTiledImage(g, slotImages[screenState == 18 ? 0 : 2], slotLayout.widths[4] + 76, slotLayout.heights[0] + 18, slotLayout.widths[0] - slotLayout.widths[4] - slotLayout.widths[3], 11);




    g.setClip(slotLayout.widths[4] + 76, slotLayout.heights[0] + 18 + 11, slotLayout.widths[0] - slotLayout.widths[4] - slotLayout.widths[3], 9);
    tileImageRow(g, slotImages[screenState == 18 ? 1 : 3], slotLayout.widths[4] + 76, slotLayout.heights[0] + 18 + 11, slotLayout.widths[0] - slotLayout.widths[4] - slotLayout.widths[3], 9);






    clipScreen(g);
    
    if (equipped[2] > 0) {
      Item item;
      if ((item = (Item)itemList.elementAt(equipped[2] - 1)) != null && item.image != null) drawFrame(g, 76, 18, (byte)0, item.image);
    }
    else {
      
      drawFrame(g, 76, 18, (byte)0, null);
    } 

    g.setClip(slotLayout.widths[4] + 108, slotLayout.heights[0] + 18, slotLayout.widths[0] - slotLayout.widths[4] - slotLayout.widths[3], 11);
    fillTiledImage(g, slotImages[screenState == 19 ? 0 : 2], slotLayout.widths[4] + 108, slotLayout.heights[0] + 18, slotLayout.widths[0] - slotLayout.widths[4] - slotLayout.widths[3], 11);




    g.setClip(slotLayout.widths[4] + 108, slotLayout.heights[0] + 18 + 11, slotLayout.widths[0] - slotLayout.widths[4] - slotLayout.widths[3], 9);
    tileImageRow(g, slotImages[screenState == 19 ? 1 : 3], slotLayout.widths[4] + 108, slotLayout.heights[0] + 18 + 11, slotLayout.widths[0] - slotLayout.widths[4] - slotLayout.widths[3], 9);






    clipScreen(g);
    
    if (equipped[3] > 0) {
      Item item;
      if ((item = (Item)itemList.elementAt(equipped[3] - 1)) != null && item.image != null) drawFrame(g, 108, 18, (byte)0, item.image);
    }
    else {
      
      drawFrame(g, 108, 18, (byte)0, null);
    } 

    // The fifth slot gets its highlight strips like the others, but its frame is always drawn
    // empty.
    g.setClip(slotLayout.widths[4] + 140, slotLayout.heights[0] + 18, slotLayout.widths[0] - slotLayout.widths[4] - slotLayout.widths[3], 11);
    fillTiledImage(g, slotImages[screenState == 20 ? 0 : 2], slotLayout.widths[4] + 140, slotLayout.heights[0] + 18, slotLayout.widths[0] - slotLayout.widths[4] - slotLayout.widths[3], 11);




    g.setClip(slotLayout.widths[4] + 140, slotLayout.heights[0] + 18 + 11, slotLayout.widths[0] - slotLayout.widths[4] - slotLayout.widths[3], 9);
    tileImageRow(g, slotImages[screenState == 20 ? 1 : 3], slotLayout.widths[4] + 140, slotLayout.heights[0] + 18 + 11, slotLayout.widths[0] - slotLayout.widths[4] - slotLayout.widths[3], 9);






    clipScreen(g);
    
    drawFrame(g, 140, 18, (byte)0, null);

    // selection arrows on both sides of the slot row
    int slotBottom = 18 + slotLayout.heights[0] + slotLayout.heights[1];
    arrowLayout.drawPart(g, 1, 12 - arrowLayout.widths[1] - 2, slotBottom);
    arrowLayout.drawPart(g, 0, 12 - arrowLayout.widths[0] - 2, slotBottom - arrowLayout.heights[0]);
    arrowLayout.drawPart(g, 3, 140 + slotLayout.widths[0] + 2, slotBottom);
    arrowLayout.drawPart(g, 2, 140 + slotLayout.widths[0] + 2, slotBottom - arrowLayout.heights[2]);

    
    int k = 0;

    
    Item item3;

    // Category level taken from the state: 16 gives 1, 19 gives 4, and 20 is treated as level 10.
    int i1 = screenState - 16 + 1;
    if (screenState == 20) i1 = 10;
    
    // position of the selected item among the items of the current category
    if (cardIndex > 0) {
      for (int m = 0; m < itemList.size(); m++) {
        if (((Item)itemList.elementAt(m)).level == i1) k++; 
        if (m + 1 == cardIndex)
          break; 
      } 
    } 

    item3 = null;
    if (cardIndex > 0) item3 = (Item)itemList.elementAt(cardIndex - 1);


    drawPanel(g, 5, 60, 165, 75, 40, 25, 0, false);

    // Level 10 items are drawn with their own frame number; the other categories use a plain
    // frame.
    if (i1 < 10) {
      drawFrame(g, 9, 69, (byte)0, (item3 != null) ? item3.image : null);
    }
    else {
      
      drawFramedImage(g, 9, 69, (byte)0, (item3 != null) ? item3.image : null, (item3 != null) ? item3.frame : 0);
    } 
    
    arrowLayout.drawPart(g, 4, 170 - arrowLayout.widths[8] - arrowLayout.widths[9], 60 - arrowLayout.heights[4] - 2);
    arrowLayout.drawPart(g, 5, 170 - arrowLayout.widths[8] - arrowLayout.widths[9] + arrowLayout.widths[4], 60 - arrowLayout.heights[5] - 2);
    arrowLayout.drawPart(g, 6, 170 - arrowLayout.widths[8] - arrowLayout.widths[9], 137);
    arrowLayout.drawPart(g, 7, 170 - arrowLayout.widths[8] - arrowLayout.widths[9] + arrowLayout.widths[6], 137);







    
    TextRenderer.setSpacing(-2);
    // With an empty category the counter reads "0 / 0" rather than showing k.
    if (categoryTotal > 0) {
      TextRenderer.drawText("" + k + " / " + categoryTotal, 88, 60, 33);
    }
    else {
      
      TextRenderer.drawText("0 / 0", 88, 60, 33);
    } 

    
    if (itemList.size() > 0) {
      if (cardIndex > 0 && cardIndex <= itemList.size()) {
        TextRenderer.setAlign(0);
        TextRenderer.setStyle(0);
        TextRenderer.setSpacing(2);
        int m = 9 + slotLayout.widths[0];
        int i2 = 5;
        int n = 60 + 4;
        
        // The name is clipped to 125 pixels and scrolled sideways by updateScrollX, so long names
        // stay on one line.
        g.setClip(m + i2, n, 125, TextRenderer.lineHeight());
        
        updateScrollX(item3.name, 125);
        TextRenderer.drawText(item3.name, m + i2 + nameScrollX, n, 20);
        clipScreen(g);
        
        n = n + TextRenderer.lineHeight();
        n -= 5;
        
        TextRenderer.setAlign(1);
        TextRenderer.setStyle(2);
        TextRenderer.setSpacing(-4);
        
        // The price row is always shown. Each stat row below is added, one line lower, only when
        // that stat is nonzero.
        TextRenderer.drawText(statLabels[9] + ":", 9 + slotLayout.widths[0] + 5, n, 20);
        
        TextRenderer.drawText("" + item3.price, 165, n, 24);
        
        if (item3.statA != 0) {
          n += TextRenderer.lineHeight();
          TextRenderer.drawText(statLabels[10] + ":", 9 + slotLayout.widths[0] + 5, n, 20);
          // A plus sign is prefixed only for items below level 10.
          TextRenderer.drawText(((item3.level < 10) ? "+" : "") + item3.statA, 165, n, 24);
        } 
        
        if (item3.statB != 0) {
          n += TextRenderer.lineHeight();
          TextRenderer.drawText(statLabels[11] + ":", 9 + slotLayout.widths[0] + 5, n, 20);
          TextRenderer.drawText(((item3.level < 10) ? "+" : "") + item3.statB, 165, n, 24);
        } 
        
        if (item3.statC != 0) {
          n += TextRenderer.lineHeight();
          // statC is labelled by statLabels[14], while statD and statE use 12 and 13.
          TextRenderer.drawText(statLabels[14] + ":", 9 + slotLayout.widths[0] + 5, n, 20);
          TextRenderer.drawText(((item3.level < 10) ? "+" : "") + item3.statC, 165, n, 24);
        } 
        
        if (item3.statD != 0) {
          n += TextRenderer.lineHeight();
          TextRenderer.drawText(statLabels[12] + ":", 9 + slotLayout.widths[0] + 5, n, 20);
          TextRenderer.drawText(((item3.level < 10) ? "+" : "") + item3.statD, 165, n, 24);
        } 
        
        if (item3.statE != 0) {
          n += TextRenderer.lineHeight();
          TextRenderer.drawText(statLabels[13] + ":", 9 + slotLayout.widths[0] + 5, n, 20);
          TextRenderer.drawText(((item3.level < 10) ? "+" : "") + item3.statE, 165, n, 24);
        } 




        
        // For level 10 and above, the space left in the panel shows a vertically scrolling
        // description. It ends 10 pixels above the panel bottom at 135; if the text starts at 100,
        // the height is 135 - 100 - 10 = 25.
        if (item3.level >= 10) {
          int i3 = n + TextRenderer.lineHeight() - TextRenderer.baseline;
          int i4 = 9 + slotLayout.widths[0] + 5;
          int i5 = 60 + 75 - i3 - 10;
          
          g.setClip(i4, i3, 165 - slotLayout.widths[0] - 4 - 10, i5);
          TextRenderer.setRegion(i4, i3, 165 - slotLayout.widths[0] - 10, i5);
          updateScrollZ(item3.description, i5);
          TextRenderer.drawWrapped(item3.description, textScrollY, 20, false);
          clipScreen(g);
        }
      
      } else {
        
        TextRenderer.drawText("- \u041f\u0443\u0441\u0442\u043e -", 9 + slotLayout.widths[0] + 5, 60 + 4, 20);
      } 
    } else {
      
      TextRenderer.drawText("- \u041f\u0443\u0441\u0442\u043e -", 9 + slotLayout.widths[0] + 5, 60 + 4, 20);
    } 
    
    // The info panel is drawn over the card and also changes the two menu labels below.
    if (infoPanelShown) {
      drawInfoPanel(g, 1, 0);
    }


    // The bottom bar and its two labels are drawn only when menuMode is 0.
    if (menuMode == 0) {

      clipScreen(g);
      // The bar's y offset is built from three bottom layout heights so that part 18 sits inside
      // the bottom frame area.
      drawTiledWrap(g, 0, 220 - bottomLayout.heights[2] + bottomLayout.heights[16] - bottomLayout.heights[18], 176, bottomLayout.sheet, bottomLayout.srcX[18], bottomLayout.srcY[18], bottomLayout.widths[18], bottomLayout.heights[18], false);



      if (!infoPanelShown) {
        drawMenuWithLabel(g, uiTexts[1], true);
        drawMenuWithLabel(g, uiTexts[54], false);
      } else {
        
        drawMenuWithLabel(g, uiTexts[53], true);
        drawMenuWithLabel(g, uiTexts[52], false);
      } 
    } 
  }







  /**
   * Shows both balances and one of four text pages. screenState 56 to 59 selects accountPages 0 to
   * 3.
   */
  private void drawAccount(Graphics g) {
    clearScreen(g);
    
    clipScreen(g);
    tileImage(g, backgroundTile, 0, 0, 176, 220);


    drawTitleBar(g, "\u0421\u0447\u0435\u0442");
    
    int k = 0;
    





    
    k += bottomLayout.heights[19];
    k += 2;
    
    // The first balance is drawn left-aligned after its icon at x = 10, centred on the icon's
    // height.
    int m = 10 + currencyIcons[0].getWidth();
    g.drawImage(currencyIcons[0], 10, k, 20);
    TextRenderer.drawText(balances[0] + "", m + 2, k + currencyIcons[0].getHeight() / 2 - TextRenderer.lineHeight() / 2, 20);
    



    
    // The second balance is right-aligned to x = 166. For example, with text 30 wide and an icon
    // 12 wide, the icon starts at 166 - 30 - 2 - 12 = 122 and the text at 136.
    int n = 176 - 10 - TextRenderer.measureWidth(balances[1] + "") - 2 - currencyIcons[1].getWidth();
    g.drawImage(currencyIcons[1], n, k, 20);
    m = n + currencyIcons[1].getWidth() + 2;
    TextRenderer.drawText(balances[1] + "", m, k + currencyIcons[1].getHeight() / 2 - TextRenderer.lineHeight() / 2, 20);


    
    drawPanel(g, 5, 60, 165, 75, 40, 25, 0, false);
    

    arrowLayout.drawPart(g, 4, 170 - arrowLayout.widths[8] - arrowLayout.widths[9], 60 - arrowLayout.heights[4] - 2);
    arrowLayout.drawPart(g, 5, 170 - arrowLayout.widths[8] - arrowLayout.widths[9] + arrowLayout.widths[4], 60 - arrowLayout.heights[5] - 2);
    arrowLayout.drawPart(g, 6, 170 - arrowLayout.widths[8] - arrowLayout.widths[9], 137);
    arrowLayout.drawPart(g, 7, 170 - arrowLayout.widths[8] - arrowLayout.widths[9] + arrowLayout.widths[6], 137);







    
    TextRenderer.setSpacing(-2);
    // A one-based page counter: state 57 shows "2 / 4".
    TextRenderer.drawText("" + (screenState - 56 + 1) + " / " + 4, 88, 60, 33);
    

    int i1 = 60 + 5 - TextRenderer.baseline;
    
    TextRenderer.setAlign(1);
    TextRenderer.setStyle(2);
    g.setClip(10, i1, 155, 65);
    TextRenderer.setRegion(10, i1, 155, 65);
    // The page text is wrapped into a 155x65 box and scrolled vertically by textScrollY.
    updateScrollZ(accountPages[screenState - 56], 65);
    TextRenderer.drawWrapped(accountPages[screenState - 56], textScrollY, 20, false);












    
    clipScreen(g);
    
    if (infoPanelShown) {
      drawInfoPanel(g, 1, 0);
    }
    
    // Two panels can be drawn at once; the second is drawn on top of the first.
    if (secondPanelShown) {
      drawInfoPanel(g, 0, 1);
    }

    if (menuMode == 0) {

      clipScreen(g);
      drawTiledWrap(g, 0, 220 - bottomLayout.heights[2] + bottomLayout.heights[16] - bottomLayout.heights[18], 176, bottomLayout.sheet, bottomLayout.srcX[18], bottomLayout.srcY[18], bottomLayout.widths[18], bottomLayout.heights[18], false);



      drawMenuWithLabel(g, uiTexts[6], true);
      drawMenuWithLabel(g, uiTexts[21], false);
    } 
  }





  /**
   * Lists seven guide entries. screenState 21 to 27 highlights the matching entry.
   */
  private void drawGuide(Graphics g) {
    clearScreen(g);
    
    clipScreen(g);
    tileImage(g, backgroundTile, 0, 0, 176, 220);
    



    drawTitleBar(g, "\u0420\u0443\u043a\u043e\u0432\u043e\u0434\u0441\u0442\u0432\u043e");
    


















    
    // Box width and the starting row come from the menu layout parts, so the list moves with the
    // skin.
    int k = 118 - menuLayout.widths[2] - menuLayout.widths[4] - 4;
    int m = 25 + menuLayout.heights[0] + menuLayout.heights[0];
    
    TextRenderer.setAlign(1);
    int n = TextRenderer.lineHeight();
    int i1 = 27 + menuLayout.widths[2] + 2;
    
    drawDialog(g);
    
    // The rows are one text line apart, so entry i is drawn at m + n * i.
    drawLabelBox(g, k, n, i1, m, labelColor, uiTexts[22], 1, (screenState == 21));
    drawLabelBox(g, k, n, i1, m + n, labelColor, uiTexts[23], 1, (screenState == 22));
    drawLabelBox(g, k, n, i1, m + n * 2, labelColor, uiTexts[24], 1, (screenState == 23));
    drawLabelBox(g, k, n, i1, m + n * 3, labelColor, uiTexts[25], 1, (screenState == 24));
    drawLabelBox(g, k, n, i1, m + n * 4, labelColor, uiTexts[26], 1, (screenState == 25));
    drawLabelBox(g, k, n, i1, m + n * 5, labelColor, uiTexts[27], 1, (screenState == 26));
    drawLabelBox(g, k, n, i1, m + n * 6, labelColor, uiTexts[28], 1, (screenState == 27));


    
    if (menuMode == 0) {

      clipScreen(g);
      drawTiledWrap(g, 0, 220 - bottomLayout.heights[2] + bottomLayout.heights[16] - bottomLayout.heights[18], 176, bottomLayout.sheet, bottomLayout.srcX[18], bottomLayout.srcY[18], bottomLayout.widths[18], bottomLayout.heights[18], false);



      drawMenuWithLabel(g, uiTexts[1], true);
      drawMenuWithLabel(g, uiTexts[20], false);
    } 
  }





  /**
   * Shows the help text for the entry chosen in the guide. A state outside 21 to 27 leaves the
   * heading empty.
   */
  private void drawInfoPage(Graphics g) {
    clearScreen(g);
    
    clipScreen(g);
    tileImage(g, backgroundTile, 0, 0, 176, 220);
    



    drawTitleBar(g, "\u0420\u0443\u043a\u043e\u0432\u043e\u0434\u0441\u0442\u0432\u043e");
    
    String str = "";
    switch (screenState) {
      case 21:
        str = "\u0412\u0412\u0415\u0414\u0415\u041d\u0418\u0415";






        break;
      case 22:
        str = "\u041e\u0411 \u0410\u0419-\u041c\u041e\u041d\u0410\u0425";






        break;
      case 23:
        str = "\u041e \u0411\u0418\u0422\u0412\u0410\u0425";






        break;
      case 24:
        str = "\u041e \u0412\u0415\u0429\u0410\u0425";






        break;
      
      case 25:
        str = "\u041e \u0421\u0412\u0418\u0422\u041a\u0410\u0425";






        break;
      case 26:
        str = "\u041c\u0418\u0420 \u0410\u0419\u041c\u041e\u041d\u041e\u0412";






        break;
      case 27:
        str = "\u041e \u0420\u0415\u0419\u0422\u0418\u041d\u0413\u0415";
        break;
    } 






















    
    TextRenderer.drawText(str, 88, 17 + 2, 17);
    
    int k = 40;
    
    // The corner marks use scrollOffset, while the text below uses its own helpScrollY.
    drawFrameCorners(g, 176, k, 135, scrollOffset);
    
    TextRenderer.setAlign(0);
    // The text region starts 5 pixels left of the usual margin and is 162 wide.
    TextRenderer.setRegion(10 - 5, k, 162, 135);

    TextRenderer.drawWrapped(helpText, helpScrollY, 20, false);

    if (menuMode == 0) {

      clipScreen(g);
      drawTiledWrap(g, 0, 220 - bottomLayout.heights[2] + bottomLayout.heights[16] - bottomLayout.heights[18], 176, bottomLayout.sheet, bottomLayout.srcX[18], bottomLayout.srcY[18], bottomLayout.widths[18], bottomLayout.heights[18], false);



      drawMenuWithLabel(g, uiTexts[1], true);
      drawMenuWithLabel(g, uiTexts[20], false);
    } 
  }







  /**
   * Shows the topRatings list; drawGloryRecent below differs only in its header text and list.
   */
  private void drawGloryTop(Graphics g) {
    clearScreen(g);

    clipScreen(g);
    

    tileImage(g, backgroundTile, 0, 0, 176, 220);
    
    drawTitleBar(g, "\u0417\u0430\u043b \u0441\u043b\u0430\u0432\u044b");
    
    drawMessageBox(g, uiTexts[29], 48 + 97, 15, 19, true, false, true);
    
    // The list width leaves 5 pixels on each side and room for the arrow parts 8 and 9.
    int k = 176 - 5 - 5;
    k -= arrowLayout.widths[8] + arrowLayout.widths[9];
    
    // The list is clipped to y 55 to 170, so rows scrolled out of the box are not drawn; the full
    // clip is restored before the corners.
    g.setClip(0, 60 - 5, 176, 115);
    drawItemList(g, 2, 60 - 5, 10, 115, k, topRatings, selectedIndex);
    clipScreen(g);
    
    drawFrameCorners(g, 176, 60 - 5, 115, scrollOffset);
    


    // The portrait frame is drawn after the list so it covers it.
    if (portraitShown) drawPortraitFrame(g); 



    if (menuMode == 0) {

      clipScreen(g);
      drawTiledWrap(g, 0, 220 - bottomLayout.heights[2] + bottomLayout.heights[16] - bottomLayout.heights[18], 176, bottomLayout.sheet, bottomLayout.srcX[18], bottomLayout.srcY[18], bottomLayout.widths[18], bottomLayout.heights[18], false);



      drawMenuWithLabel(g, uiTexts[1], true);
      drawMenuWithLabel(g, uiTexts[20], false);
    } 
  }




  private void drawGloryRecent(Graphics g) {
    clearScreen(g);

    clipScreen(g);
    

    tileImage(g, backgroundTile, 0, 0, 176, 220);
    
    drawTitleBar(g, "\u0417\u0430\u043b \u0441\u043b\u0430\u0432\u044b");
    
    drawMessageBox(g, uiTexts[30], 48 + 97, 15, 19, true, false, true);
    
    int k = 176 - 5 - 5;
    k -= arrowLayout.widths[8] + arrowLayout.widths[9];
    
    g.setClip(0, 60 - 5, 176, 115);
    drawItemList(g, 2, 60 - 5, 10, 115, k, recentRatings, selectedIndex);
    clipScreen(g);
    
    drawFrameCorners(g, 176, 60 - 5, 115, scrollOffset);
    


    if (portraitShown) drawPortraitFrame(g); 



    if (menuMode == 0) {

      clipScreen(g);
      drawTiledWrap(g, 0, 220 - bottomLayout.heights[2] + bottomLayout.heights[16] - bottomLayout.heights[18], 176, bottomLayout.sheet, bottomLayout.srcX[18], bottomLayout.srcY[18], bottomLayout.widths[18], bottomLayout.heights[18], false);



      drawMenuWithLabel(g, uiTexts[1], true);
      drawMenuWithLabel(g, uiTexts[20], false);
    } 
  }
}
