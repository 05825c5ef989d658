import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   public I_Fighters fighters = null;
   public Thread gameThread = null;
   public boolean running = false;
   public boolean paused = false;
   private Timer timer;
   private AppHub timerTask;
   private String[] labels = new String[53];
   public long lastTick = 0L;
   public long frameTime = 0L;
   private boolean backHeld = false;
   private boolean fireKey = false;
   public RecordStore recordStore = null;
   public RecordStore backupStore = null;
   public RecordStore recordStore2 = null;
   private int menuIndex;
   private String[] labels2 = new String[55];
   private int scrollX = 0;
   private int elapsedTicks = 0;
   private long frameTime2 = 0L;
   private int scrollZOffset = 0;
   private int scrollOffset = 0;
   private long elapsed = 0L;
   private Image frameImage;
   private Image background;
   private Image background2 = null;
   private Layout mainLayout = null;
   private Layout menuLayout = null;
   private Layout bottomMenu = null;
   private Layout buttonPanel = null;
   private Image cursorImage = null;
   public Vector items = new Vector();
   public int firstIndex = 0;
   public int[] accountValues = new int[2];
   private int highlightColor = 11428709;
   public int bonusB2 = 0;
   public int battleState = 0;
   public boolean canConfirm = false;
   public boolean ready = false;
   public Vector choices = new Vector();
   public Vector cards = new Vector();
   public int cardIndex = 0;
   public boolean leftSideActive = true;
   public Image[] icons = new Image[2];
   public Item parentFighter = null;
   public boolean finished = false;
   public boolean inSubMenu = false;
   private boolean confirmPending = false;
   public Vector battles = new Vector();
   private Layout bossSprite = null;
   private int transition = 0;
   public boolean busy2 = false;

   private void paintSelection(Graphics var1) {
      clearScreen(var1);
      this.clipScreen(var1);
      tileImage(var1, this.background2, 0, 0, 176, 220);
      int var2 = this.choices.size();
      // Total slots are (slotCount + 1) * 2, split evenly between the two panels. For example,
      // slotCount 2 gives 6 slots, 3 per panel.
      int var3 = (((BattleSlot)this.battles.elementAt(this.bonusB2)).slotCount + 1) * 2;
      this.drawTitleBar(var1, this.labels[27] + ": " + var2 + "/" + var3);
      this.drawPanel(var1, 5, 18, 165, 75, 40, 25, 1, false);
      this.drawPanel(var1, 5, 96, 165, 75, 40, 25, 1, false);
      FontRenderer.setFont(1);
      FontRenderer.setColor(2);
      FontRenderer.setSpacing(2);
      int var4 = 0;
      int var5 = 0;

      // fighters in the reserve go to the lower panel, the rest to the upper one
      for(int var6 = 0; var6 < var2; ++var6) {
         Fighter var7;
         // The reserve flag alone decides the panel. var4 and var5 count the rows used in each
         // panel, so the fighters keep their list order inside each panel.
         if (!(var7 = (Fighter)this.choices.elementAt(var6)).reserve) {
            // Each row is 20 px tall. The sprite is centred at x 20 and on the row's middle line:
            // row 1 of the upper panel is centred at y 23 + 20 + 10 = 53.
            this.bossSprite.paintFrame(var1, var7.frame, 20 - this.bossSprite.widths[var7.frame] / 2, 23 + 20 * var4 + 10 - this.bossSprite.heights[var7.frame] / 2);
            FontRenderer.drawString(var7.name + "[" + var7.level + "]", 30, 23 + 20 * var4 + 10 - FontRenderer.getHeight() / 2, 20);
            ++var4;
         } else {
            this.bossSprite.paintFrame(var1, var7.frame, 20 - this.bossSprite.widths[var7.frame] / 2, 101 + 20 * var5 + 10 - this.bossSprite.heights[var7.frame] / 2);
            FontRenderer.drawString(var7.name + "[" + var7.level + "]", 30, 101 + 20 * var5 + 10 - FontRenderer.getHeight() / 2, 20);
            ++var5;
         }
      }

      int var9;
      // The unused rows of each panel show the free marker. If a panel has more fighters than var3
      // / 2, the bound is zero or negative and nothing is added.
      for(var9 = 0; var9 < var3 / 2 - var4; ++var9) {
         FontRenderer.drawString("- свободно -", 30, 23 + 20 * (var4 + var9) + 10 - FontRenderer.getHeight() / 2, 20);
      }

      for(var9 = 0; var9 < var3 / 2 - var5; ++var9) {
         FontRenderer.drawString("- свободно -", 30, 101 + 20 * (var5 + var9) + 10 - FontRenderer.getHeight() / 2, 20);
      }

      String var10;
      // This is the two-choice confirm window. battleState selects the highlighted choice: 0 for
      // the first label, 1 for the second.
      if (this.canConfirm) {
         var9 = 118 - this.menuLayout.widths[2] - this.menuLayout.widths[4] - 4;
         int var8 = 70 + this.menuLayout.heights[0] + this.bottomMenu.heights[0];
         FontRenderer.setFont(1);
         var4 = FontRenderer.getHeight();
         var5 = 27 + this.menuLayout.widths[2] + 2;
         this.drawWindow(var1, 27, 70, 118, 80);
         var10 = this.labels[30];
         this.drawLabelBox(var1, var9, var4, var5, var8, this.highlightColor, var10, 1, this.battleState == 0);
         var10 = this.labels[31];
         this.drawLabelBox(var1, var9, var4, var5, var8 + var4, this.highlightColor, var10, 1, this.battleState == 1);
      }

      if (this.busy2) {
         this.drawPortraitFrame(var1);
      }

      // The soft-key bar is drawn only while no transition is running.
      if (this.transition == 0) {
         this.clipScreen(var1);
         this.drawImageRegion(var1, 0, 220 - this.mainLayout.heights[2] + this.mainLayout.heights[16] - this.mainLayout.heights[18], 176, this.mainLayout.image, this.mainLayout.offsetX[18], this.mainLayout.offsetY[18], this.mainLayout.widths[18], this.mainLayout.heights[18], false);
         if (!this.ready) {
            this.drawMenuWithLabel(var1, this.labels2[this.canConfirm ? 6 : 1], true);
            this.drawMenuWithLabel(var1, this.labels2[50], false);
         } else {
            this.drawMenuWithLabel(var1, this.labels2[6], true);
         }
      }

   }

   private void paintBattleResults(Graphics var1) {
      clearScreen(var1);
      this.clipScreen(var1);
      tileImage(var1, this.background2, 0, 0, 176, 220);
      // Only menuIndex 36 to 40 get a title, taken from labels2[44] to labels2[48]. Any other
      // value leaves the title bar empty.
      switch(this.menuIndex) {
      case 36:
         this.drawTitleBar(var1, this.labels2[44]);
         break;
      case 37:
         this.drawTitleBar(var1, this.labels2[45]);
         break;
      case 38:
         this.drawTitleBar(var1, this.labels2[46]);
         break;
      case 39:
         this.drawTitleBar(var1, this.labels2[47]);
         break;
      case 40:
         this.drawTitleBar(var1, this.labels2[48]);
      }

      // menuIndex 36 to 39 map to 1 to 4, and 40 is forced to 10 (38 gives 3). Only the value 10
      // matters below: it picks drawFramedImage instead of drawFrame.
      int var2 = this.menuIndex - 36 + 1;
      if (this.menuIndex == 40) {
         var2 = 10;
      }

      // walks the list up to the selected item without using the result
      for(int var3 = 0; var3 < this.items.size(); ++var3) {
         this.items.elementAt(var3);
         if (var3 + 1 == this.firstIndex) {
            break;
         }
      }

      Image var13 = null;
      Item var5;
      int var6 = 0;
      int var7 = 0;
      FontRenderer.setFont(1);
      FontRenderer.setColor(2);
      FontRenderer.setSpacing(2);
      var6 += this.mainLayout.heights[19] + 2;
      var7 += 10 + this.icons[0].getWidth();
      var1.drawImage(this.icons[0], 10, var6, 20);
      FontRenderer.drawString(this.accountValues[0] + "", var7 + 2, var6 + this.icons[0].getHeight() / 2 - FontRenderer.getHeight() / 2, 20);
      // The second account value is right-aligned against x 166, with its icon placed just left of
      // the text.
      var7 = 166 - FontRenderer.stringWidth(this.accountValues[1] + "") - 2 - this.icons[1].getWidth();
      var1.drawImage(this.icons[1], var7, var6, 20);
      var7 += this.icons[1].getWidth() + 2;
      FontRenderer.drawString(this.accountValues[1] + "", var7, var6 + this.icons[1].getHeight() / 2 - FontRenderer.getHeight() / 2, 20);
      // Frame index 0 is used when there is no current card.
      var6 = 0;
      Image var14 = null;
      // cardIndex is one-based, and this check bounds it only from above. It must be at least 1
      // here, or elementAt gets -1.
      if (this.cardIndex <= this.cards.size()) {
         var14 = (var5 = (Item)this.cards.elementAt(this.cardIndex - 1)).image;
         var6 = var5.frameIndex;
      }

      // Whichever panel belongs to the active side is drawn highlighted: the upper one when
      // leftSideActive is set, the lower one otherwise.
      this.drawPanel(var1, 7, 20, 162, 75, 40, 25, this.leftSideActive ? 0 : 1, this.leftSideActive);
      if (var2 < 10) {
         this.drawFrame(var1, 13, 29, (byte)0, var14);
      } else {
         this.drawFramedImage(var1, 13, 29, (byte)0, var14, var6);
      }

      // firstIndex is one-based, and 0 means nothing is selected. In that case var13 stays null
      // and var6 keeps the card's frame index.
      if (this.items.size() > 0 && this.firstIndex > 0 && this.firstIndex <= this.items.size()) {
         var13 = (var5 = (Item)this.items.elementAt(this.firstIndex - 1)).image;
         var6 = var5.frameIndex;
      }

      this.drawPanel(var1, 7, 98, 162, 75, 40, 25, this.leftSideActive ? 1 : 0, !this.leftSideActive);
      if (var2 < 10) {
         this.drawFrame(var1, 13, 107, (byte)0, var13);
      } else {
         this.drawFramedImage(var1, 13, 107, (byte)0, var13, var6);
      }

      String var11;
      if (this.cardIndex <= this.cards.size()) {
         FontRenderer.setFont(0);
         FontRenderer.setColor(0);
         FontRenderer.setSpacing(2);
         var5 = (Item)this.cards.elementAt(this.cardIndex - 1);
         var7 = 13 + this.buttonPanel.widths[0] + 5;
         var11 = var5.name;
         var1.setClip(var7, 24, 120, FontRenderer.getHeight());
         // The upper panel marks the worn item by matching id. The lower panel matches by key.
         if (this.parentFighter != null && this.parentFighter.id == var5.id) {
            var11 = var11 + " (одето)";
         }

         // The name is clipped to 120 px. scrollX is the horizontal offset that updateScrollX
         // keeps for this text and width.
         this.updateScrollX(var11, 120);
         FontRenderer.drawString(var11, var7 + this.scrollX, 24, 20);
         this.clipScreen(var1);
         int var12 = 24 + FontRenderer.getHeight();
         // The first stat line starts 5 px above the end of the name line.
         var12 -= 5;
         FontRenderer.setFont(1);
         FontRenderer.setColor(2);
         FontRenderer.setSpacing(-4);
         FontRenderer.drawString(this.labels[9] + ":", 13 + this.buttonPanel.widths[0] + 5, var12, 20);
         // Anchor 24 is Graphics.TOP | RIGHT, so values right-align at x 164. Anchor 20 is TOP |
         // LEFT.
         FontRenderer.drawString(var5.attack + "", 164, var12, 24);
         // A zero stat is skipped and takes no row. Attack is always shown.
         if (var5.defense != 0) {
            var12 += FontRenderer.getHeight();
            FontRenderer.drawString(this.labels[10] + ":", 13 + this.buttonPanel.widths[0] + 5, var12, 20);
            // Below level 10, values get an explicit plus sign; defense 3 shows as "+3". From
            // level 10 the raw number is printed.
            FontRenderer.drawString((var5.level >= 10 ? "" : "+") + var5.defense, 164, var12, 24);
         }

         if (var5.speed != 0) {
            var12 += FontRenderer.getHeight();
            FontRenderer.drawString(this.labels[11] + ":", 13 + this.buttonPanel.widths[0] + 5, var12, 20);
            FontRenderer.drawString((var5.level >= 10 ? "" : "+") + var5.speed, 164, var12, 24);
         }

         if (var5.luck != 0) {
            var12 += FontRenderer.getHeight();
            FontRenderer.drawString(this.labels[14] + ":", 13 + this.buttonPanel.widths[0] + 5, var12, 20);
            FontRenderer.drawString((var5.level >= 10 ? "" : "+") + var5.luck, 164, var12, 24);
         }

         if (var5.magic != 0) {
            var12 += FontRenderer.getHeight();
            FontRenderer.drawString(this.labels[12] + ":", 13 + this.buttonPanel.widths[0] + 5, var12, 20);
            FontRenderer.drawString((var5.level >= 10 ? "" : "+") + var5.magic, 164, var12, 24);
         }

         if (var5.wisdom != 0) {
            var12 += FontRenderer.getHeight();
            FontRenderer.drawString(this.labels[13] + ":", 13 + this.buttonPanel.widths[0] + 5, var12, 20);
            FontRenderer.drawString((var5.level >= 10 ? "" : "+") + var5.wisdom, 164, var12, 24);
         }

         // From level 10 on, the description fills the rest of the panel. The panel ends at y 95
         // (20 + 75) and 10 px are kept free. A top of 60 leaves 25 px of text area.
         if (var5.level >= 10) {
            var6 = var12 + (FontRenderer.getHeight() - FontRenderer.descent);
            var7 = 13 + this.buttonPanel.widths[0] + 5;
            int var15 = 95 - var6 - 10;
            // The text width is the panel width minus the icon column and 16 px of margins.
            var1.setClip(var7, var6, 162 - this.buttonPanel.widths[0] - 6 - 10, var15);
            FontRenderer.setTextArea(var7, var6, 162 - this.buttonPanel.widths[0] - 6 - 10, var15);
            this.updateScrollZ(var5.description, var15);
            FontRenderer.drawText(var5.description, this.scrollZOffset, 20, false);
            this.clipScreen(var1);
         }

         FontRenderer.setSpacing(2);
         var6 = 0;
         // The heal values sit under the item picture, starting at y 60 plus half a font height.
         // The second row moves down only when the first one was drawn.
         int var10 = 60 + FontRenderer.getHeight() / 2;
         if (var5.healValues[0] != 0) {
            var1.drawImage(this.icons[0], 13, var10, 20);
            var7 = var6 + (this.icons[0].getWidth() + 2);
            FontRenderer.drawString(var5.healValues[0] + "", 13 + var7, var10 + this.icons[0].getHeight() / 2 - FontRenderer.getHeight() / 2, 20);
         }

         if (var5.healValues[1] != 0) {
            if (var5.healValues[0] != 0) {
               var10 += this.icons[1].getHeight() + 2;
            }

            var1.drawImage(this.icons[1], 13, var10, 20);
            var7 = var6 + (this.icons[1].getWidth() + 2);
            FontRenderer.drawString(var5.healValues[1] + "", 13 + var7, var10 + this.icons[1].getHeight() / 2 - FontRenderer.getHeight() / 2, 20);
         }
      }

      // This is the same layout as the upper panel. Here the panel ends at y 173 (98 + 75).
      if (this.items.size() > 0 && this.firstIndex > 0 && this.firstIndex <= this.items.size()) {
         FontRenderer.setFont(0);
         FontRenderer.setColor(0);
         FontRenderer.setSpacing(2);
         var5 = (Item)this.items.elementAt(this.firstIndex - 1);
         var7 = 13 + this.buttonPanel.widths[0] + 5;
         var11 = var5.name;
         var1.setClip(var7, 102, 120, FontRenderer.getHeight());
         if (this.parentFighter != null && this.parentFighter.key == var5.key) {
            var11 = var11 + " (одето)";
         }

         this.updateScrollY(var11, 120);
         // The lower name keeps its own offset in elapsedTicks, so the two names scroll
         // independently.
         FontRenderer.drawString(var11, var7 + this.elapsedTicks, 102, 20);
         this.clipScreen(var1);
         int var9 = 102 + FontRenderer.getHeight();
         var9 -= 5;
         FontRenderer.setFont(1);
         FontRenderer.setColor(2);
         FontRenderer.setSpacing(-4);
         FontRenderer.drawString(this.labels[9] + ":", 13 + this.buttonPanel.widths[0] + 5, var9, 20);
         FontRenderer.drawString(var5.attack + "", 164, var9, 24);
         if (var5.defense != 0) {
            var9 += FontRenderer.getHeight();
            FontRenderer.drawString(this.labels[10] + ":", 13 + this.buttonPanel.widths[0] + 5, var9, 20);
            FontRenderer.drawString((var5.level >= 10 ? "" : "+") + var5.defense, 164, var9, 24);
         }

         if (var5.speed != 0) {
            var9 += FontRenderer.getHeight();
            FontRenderer.drawString(this.labels[11] + ":", 13 + this.buttonPanel.widths[0] + 5, var9, 20);
            FontRenderer.drawString((var5.level >= 10 ? "" : "+") + var5.speed, 164, var9, 24);
         }

         if (var5.luck != 0) {
            var9 += FontRenderer.getHeight();
            FontRenderer.drawString(this.labels[14] + ":", 13 + this.buttonPanel.widths[0] + 5, var9, 20);
            FontRenderer.drawString((var5.level >= 10 ? "" : "+") + var5.luck, 164, var9, 24);
         }

         if (var5.magic != 0) {
            var9 += FontRenderer.getHeight();
            FontRenderer.drawString(this.labels[12] + ":", 13 + this.buttonPanel.widths[0] + 5, var9, 20);
            FontRenderer.drawString((var5.level >= 10 ? "" : "+") + var5.magic, 164, var9, 24);
         }

         if (var5.wisdom != 0) {
            var9 += FontRenderer.getHeight();
            FontRenderer.drawString(this.labels[13] + ":", 13 + this.buttonPanel.widths[0] + 5, var9, 20);
            FontRenderer.drawString((var5.level >= 10 ? "" : "+") + var5.wisdom, 164, var9, 24);
         }

         if (var5.level >= 10) {
            var6 = var9 + (FontRenderer.getHeight() - FontRenderer.descent);
            var7 = 13 + this.buttonPanel.widths[0] + 5;
            int var16 = 173 - var6 - 10;
            var1.setClip(var7, var6, 162 - this.buttonPanel.widths[0] - 6 - 10, var16);
            FontRenderer.setTextArea(var7, var6, 162 - this.buttonPanel.widths[0] - 6 - 10, var16);
            // The lower description scrolls through scrollOffset, separate from the upper panel's
            // scrollZOffset.
            this.scrollTextTo(var5.description, var16);
            FontRenderer.drawText(var5.description, this.scrollOffset, 20, false);
            this.clipScreen(var1);
         }
      }

      // When finished, a pending confirmation picks info panel variant 0. Otherwise variant 2 is
      // shown, the same one the sub-menu uses.
      if (this.finished) {
         if (this.confirmPending) {
            this.drawInfoPanel(var1, 1, 0);
         } else {
            this.drawInfoPanel(var1, 1, 2);
         }
      }

      if (this.inSubMenu) {
         this.drawInfoPanel(var1, 1, 2);
      }

      if (this.busy2) {
         this.drawPortraitFrame(var1);
      }

      if (this.transition == 0) {
         this.clipScreen(var1);
         this.drawImageRegion(var1, 0, 220 - this.mainLayout.heights[2] + this.mainLayout.heights[16] - this.mainLayout.heights[18], 176, this.mainLayout.image, this.mainLayout.offsetX[18], this.mainLayout.offsetY[18], this.mainLayout.widths[18], this.mainLayout.heights[18], false);
         // A finished screen with no pending confirmation offers a single soft key. The confirm
         // and sub-menu states offer two. Otherwise the right label follows the active side.
         if (this.finished || this.inSubMenu) {
            if (this.finished && !this.confirmPending) {
               this.drawMenuWithLabel(var1, this.labels2[20], false);
            } else {
               this.drawMenuWithLabel(var1, this.labels2[53], true);
               this.drawMenuWithLabel(var1, this.labels2[52], false);
            }
         } else {
            this.drawMenuWithLabel(var1, this.labels2[1], true);
            this.drawMenuWithLabel(var1, this.labels2[this.leftSideActive ? 49 : 54], false);
         }
      }

   }

}
