import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Draws each screen for a fixed 176x220 layout. menuIndex selects the focused control: 0-3 on
 * login/register, 5-11 on the main menu, 48 and 50 on character select, 51-55 on the stat rows.
 */
public final class GameCanvas extends Canvas implements Runnable
{

    public I_Fighters midlet = null;
    public boolean paused = false;
    private String[] labels = new String[53];
    
    private int countdown = 20;
    private boolean animated = false;
    private long startTime2;
    public RecordStore recordStore = null;
    public int recordCount = 0;
    
    private int menuIndex;
    private int menuIndex2;
    
    private String[] labels2 = new String[55];
    private long frameTime2 = 0L;
    private long interval = 2000L;
    private long elapsed = 0L;
		
	private Image logoTop;
    private Image logoBottom;
    private Image background;
    private Image background2 = null;
	private Image[] barImages = new Image[4];
	private Layout mainLayout = null;
	private Layout menuLayout = null;
	private Layout bottomMenu = null;
	private Layout buttonPanel = null;
	private Image cursorImage = null;
	private Image barBack = null;
	public short[] barSizes = null;
	public Vector items = new Vector();
	private int[] slotIds = new int[5];
	private int highlightColor = 11428709;
	
	public boolean finished = false;
	public boolean inSubMenu = false;
	
    public String enemyName = "";
    public String maskedSecret = "";
    public int leftTarget = 0;
	public int level = 1;
    public int baseStrength = 100;
    public int baseAgility = 50;
    public int baseStamina = 50;
    public int agility = 50;
    public int baseSpirit = 30;
	public int allocatedHealth = 0;
    public int allocatedStamina = 0;
    public int allocatedAgility = 0;
    public int allocatedLuck = 0;
    public int allocatedWisdom = 0;
    public int coins = 0;
    public int maxXp = 0;
    public int energy = 0;
    public int ammo = 0;
	public int bonusB = 0;	
	public int currentHp = 0;
	public int maxHp = 0;
	
	public int[] stats = new int[5];

	/**
	 * The initializer copies leftTarget once, while it is still 0. It does not follow later
	 * changes to leftTarget.
	 */
	public int menuSlot = leftTarget;
    private int softKeyMode = 0;
	public boolean busy2 = false;
	public int credits = 0;
	

	private void drawLogo(Graphics graphics)
	{
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 176, 220);
		
        // Both logos plus a 10 px gap are centred on y = 110, half of the 220 px screen. Heights
        // 40 and 30 give topY = 110 - 80/2 = 70 and bottomY = 70 + 40 + 10 = 120.
        int topY = 110 - (logoTop.getHeight() + logoBottom.getHeight() + 10) / 2;
        int bottomY = topY + logoTop.getHeight() + 10;
		
        if(!animated){
            graphics.drawImage(logoTop, 88, topY, 17);
            graphics.drawImage(logoBottom, 88, bottomY, 17);
        } else{
        	// alternate rows are shifted left and right, converging as the countdown runs
        	int jitter = (20 - countdown) * 10;
    		int[] offsets = new int[2];
    		offsets[0] = jitter;
    		offsets[1] = -offsets[0];
			
			int offset = 0;
			
			int w = logoTop.getWidth();
            int h = logoTop.getHeight();
    		// Each row is drawn through a 1 px high clip, with the whole image placed at the row's
    		// shifted x, so only that row shows. Even rows are drawn at 88 - jitter and odd rows
    		// at 88 + jitter.
    		for(int row = 0; row < h; row++)
    		{
    			offset = offsets[row % 2];
    			graphics.setClip(0, topY + row, 176, 1);
    			graphics.drawImage(logoTop, 88 - offset, topY, 17);
    		}

			w = logoBottom.getWidth();
            h = logoBottom.getHeight();
            for(int row = 0; row < h; row++)
            {
                // Using (row + 1) inverts the parity, so row 0 of the bottom logo moves opposite
                // to row 0 of the top logo.
                offset = offsets[(row + 1) % 2];
                graphics.setClip(0, bottomY + row, 176, 1);
                graphics.drawImage(logoBottom, 88 - offset, bottomY, 17);
            }

        }

    }
	
	private void drawSplash(Graphics graphics)
	{
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 176, 220);

		// Anchor 3 centres the image on the screen middle (88, 110).
		graphics.drawImage(background, 88, 110, 3);
	}

	private void drawLoginMenu(Graphics graphics)
	{
		clearScreen(graphics);
		clipScreen(graphics);
		tileImage(graphics, background2, 0, 0, 176, 220);
		
		drawTitleBar(graphics, "Вход в игру");

		drawDialogPanel(graphics, enemyName, labels[0], 150, 12, 18, menuIndex == 0, false, false);
		drawDialogPanel(graphics, maskedSecret, labels[1], 150, 12, 62, menuIndex == 1, false, false);

		drawMessageBox(graphics, labels2[2], 97, 65, 106, menuIndex == 2, false, false);
		drawMessageBox(graphics, labels2[3], 97, 65, 139, menuIndex == 3, false, false);	

		TextRenderer.setFont(1);
        TextRenderer.setPalette(2);	
		// Anchor 24 aligns the version to its right edge at x = 174, just under the title frame.
		TextRenderer.drawString((new StringBuffer()).append("v").append(getVersionText()).toString(), 174, 0 + mainLayout.frameHeight[19] + 5, 24);
		

		// Only drawPortraitFrame depends on busy2. The soft-key block below runs whether or not
		// busy2 is set.
		if(busy2)
			drawPortraitFrame(graphics);


			if(this.softKeyMode == 0)
			{
				clipScreen(graphics);
				// The soft-key strip sits at 220 - frameHeight[2] + frameHeight[16] -
				// frameHeight[18] and is tiled across the full 176 px width.
				drawTiledWrap(graphics, 0, 220 - mainLayout.frameHeight[2] + mainLayout.frameHeight[16] - mainLayout.frameHeight[18], 176, ((Layout) mainLayout).image, ((Layout) mainLayout).frameX[18], mainLayout.frameY[18], mainLayout.frameWidth[18], mainLayout.frameHeight[18], false);
				drawMenuWithLabel(graphics, labels2[4], true);
				// While a button (2 or 3) has focus, the right soft key shows labels2[20] instead
				// of labels2[5].
				drawMenuWithLabel(graphics, labels2[menuIndex==2||menuIndex==3?20:5], false);
			}
	}
	private void drawRegisterMenu(Graphics graphics)
	{
		clearScreen(graphics);
		clipScreen(graphics);
		tileImage(graphics, background2, 0, 0, 176, 220);
		
		drawTitleBar(graphics, "Регистрация");

		drawDialogPanel(graphics, enemyName, labels[0], 150, 12, 25, menuIndex == 0, false, false);
		drawDialogPanel(graphics, maskedSecret, labels[1], 150, 12, 76, menuIndex == 1, false, false);

		drawMessageBox(graphics, labels2[2], 97, 65, 128, menuIndex == 2, false, false);
		
		TextRenderer.setFont(1);
        TextRenderer.setPalette(2);	
		TextRenderer.drawString((new StringBuffer()).append("v").append(getVersionText()).toString(), 174, 0 + mainLayout.frameHeight[19] + 5, 24);
		
		if(this.softKeyMode == 0)
			{
				clipScreen(graphics);
				drawTiledWrap(graphics, 0, 220 - mainLayout.frameHeight[2] + mainLayout.frameHeight[16] - mainLayout.frameHeight[18], 176, ((Layout) mainLayout).image, ((Layout) mainLayout).frameX[18], mainLayout.frameY[18], mainLayout.frameWidth[18], mainLayout.frameHeight[18], false);
				drawMenuWithLabel(graphics, labels2[6], true);
				drawMenuWithLabel(graphics, labels2[menuIndex==2?20:5], false);
			}
	}



	private void drawCharacterSelect(Graphics graphics)
	{
		clearScreen(graphics);
		clipScreen(graphics);
		tileImage(graphics, background2, 0, 0, 176, 220);
		// menuSlot is reset from leftTarget on every paint, so a value written to menuSlot
		// elsewhere lasts only until the next repaint. 2 + leftTarget must stay within the 53
		// labels.
		menuSlot = leftTarget;
		drawTitleBar(graphics, "Регистрация");
		String nameText = labels[2 + menuSlot];
		drawDialogPanel(graphics, nameText, labels[18], 150, 12, 25, menuIndex == 48, false, true);		
		drawMessageBox(graphics, labels2[7], 97, 65, 128, menuIndex == 50, false, false);
		
		drawCharacterPortrait(graphics, leftTarget, 12, 122, 36, 25, 18, 0);
	
		TextRenderer.setFont(1);
        TextRenderer.setPalette(2);	
		TextRenderer.drawString((new StringBuffer()).append("v").append(getVersionText()).toString(), 174, 0 + mainLayout.frameHeight[19] + 5, 24);
		
		if(busy2)
			drawPortraitFrame(graphics);


			if(this.softKeyMode == 0)
			{
				clipScreen(graphics);
				drawTiledWrap(graphics, 0, 220 - mainLayout.frameHeight[2] + mainLayout.frameHeight[16] - mainLayout.frameHeight[18], 176, ((Layout) mainLayout).image, ((Layout) mainLayout).frameX[18], mainLayout.frameY[18], mainLayout.frameWidth[18], mainLayout.frameHeight[18], false);
				drawMenuWithLabel(graphics, labels2[1], true);
				drawMenuWithLabel(graphics, labels2[menuIndex==50?20:5], false);
			}
	}

	private void drawMainMenu(Graphics graphics)
	{
		clearScreen(graphics);
		clipScreen(graphics);
		tileImage(graphics, background2, 0, 0, 176, 220);
		drawTitleBar(graphics, "Главное меню");
		
		int itemWidth = 118 - menuLayout.frameWidth[2] - menuLayout.frameWidth[4] - 4;
		// frameHeight[0] is added twice, placing the first item below both top edges of the dialog
		// frame.
		int itemY = 25 + menuLayout.frameHeight[0] + menuLayout.frameHeight[0];
		
		TextRenderer.setFont(1);
		int menuItemHeight = TextRenderer.getLineHeight();
		int touchX = 27 + menuLayout.frameWidth[2] + 2;
		drawDialog(graphics);

		// Main-menu focus values 5-11 map in order to labels2[8]-[14], one line height apart.
		drawLabelBox(graphics, itemWidth, menuItemHeight, touchX, itemY, highlightColor, labels2[8], 1, menuIndex == 5);

		drawLabelBox(graphics, itemWidth, menuItemHeight, touchX, itemY + menuItemHeight, highlightColor, labels2[9], 1, menuIndex == 6);

		drawLabelBox(graphics, itemWidth, menuItemHeight, touchX, itemY + menuItemHeight * 2, highlightColor, labels2[10], 1, menuIndex == 7);

		drawLabelBox(graphics, itemWidth, menuItemHeight, touchX, itemY + menuItemHeight * 3, highlightColor, labels2[11], 1, menuIndex == 8);

		drawLabelBox(graphics, itemWidth, menuItemHeight, touchX, itemY + menuItemHeight * 4, highlightColor, labels2[12], 1, menuIndex == 9);

		drawLabelBox(graphics, itemWidth, menuItemHeight, touchX, itemY + menuItemHeight * 5, highlightColor, labels2[13], 1, menuIndex == 10);

		drawLabelBox(graphics, itemWidth, menuItemHeight, touchX, itemY + menuItemHeight * 6, highlightColor, labels2[14], 1, menuIndex == 11);
		
		clipScreen(graphics);
		int creditsY = 0 + mainLayout.frameHeight[19] + 2;
		TextRenderer.drawString("В игре", 2, creditsY, 20);
		TextRenderer.drawString((new StringBuffer()).append("").append(credits).toString(), 174, creditsY, 24);		

			if(finished)
			 drawIndicator(graphics, 1, 0);

		if(busy2)
			drawPortraitFrame(graphics);


			if(this.softKeyMode == 0)
			{
				clipScreen(graphics);
				drawTiledWrap(graphics, 0, 220 - mainLayout.frameHeight[2] + mainLayout.frameHeight[16] - mainLayout.frameHeight[18], 176, ((Layout) mainLayout).image, ((Layout) mainLayout).frameX[18], mainLayout.frameY[18], mainLayout.frameWidth[18], mainLayout.frameHeight[18], false);
				// Once finished is set, both soft keys switch to labels2[53] and labels2[52].
				if(finished)
				{
                  drawMenuWithLabel(graphics, labels2[53], true);
				  drawMenuWithLabel(graphics, labels2[52], false);
				}
				else
				{
				  drawMenuWithLabel(graphics, labels2[4], true);
				  drawMenuWithLabel(graphics, labels2[20], false);
				}
			}
	}

	private void drawStatsScreen(Graphics graphics)
	{
		clearScreen(graphics);
		clipScreen(graphics);
		tileImage(graphics, background2, 0, 0, 176, 220);
		drawTitleBar(graphics, "Аймон");
		TextRenderer.drawString(enemyName, 43, 18, 20);
		drawCharacterPortrait(graphics, leftTarget, 5, 25, 36, 25, 18, 0);

		TextRenderer.setFont(1);
        TextRenderer.setPalette(2);
		TextRenderer.setSpacing(-3);
		int offsetY = 25 + 2 + 1 + 4;
		int rowY = offsetY;
		TextRenderer.drawString(labels[9], 41 + 5, rowY, 20);
		TextRenderer.drawString((new StringBuffer()).append("").append(level).toString(), 166 + 5, rowY, 24);	
		// Each stat shows the total followed by the bonus in brackets. With base 100, 5 allocated
		// and a bonus of 7, it reads "112[7]". The pairing is base/allocated Health,
		// Agility/Stamina, Stamina/Agility, agility/Luck, Spirit/Wisdom, so the allocated field
		// names don't match the stat they feed.
		String strength = (new StringBuffer()).append("").append(baseStrength + allocatedHealth + stats[0]).append("[").append(stats[0]).append("]").toString();
		// This local String shadows the int field agility. The luck line below therefore has to
		// read the field as this.agility.
		String agility = (new StringBuffer()).append("").append(baseAgility + allocatedStamina + stats[1]).append("[").append(stats[1]).append("]").toString();
	    String stamina = (new StringBuffer()).append("").append(baseStamina + allocatedAgility + stats[2]).append("[").append(stats[2]).append("]").toString();
		String luck = (new StringBuffer()).append("").append(this.agility + allocatedLuck + stats[3]).append("[").append(stats[3]).append("]").toString();
		String magic = (new StringBuffer()).append("").append(baseSpirit + allocatedWisdom + stats[4]).append("[").append(stats[4]).append("]").toString();
		
		rowY += TextRenderer.getLineHeight();
		// Rows are drawn in label order 10, 11, 14, 12, 13, matching the strength, agility,
		// stamina, luck, magic strings.
		TextRenderer.drawString(labels[10], 41 + 5, rowY, 20);
		TextRenderer.drawString(strength, 166 + 5, rowY, 24);	

		rowY += TextRenderer.getLineHeight();
		TextRenderer.drawString(labels[11], 41 + 5, rowY, 20);
		TextRenderer.drawString(agility, 166 + 5, rowY, 24);

		rowY += TextRenderer.getLineHeight();
		TextRenderer.drawString(labels[14], 41 + 5, rowY, 20);
		TextRenderer.drawString(stamina, 166 + 5, rowY, 24);

		rowY += TextRenderer.getLineHeight();
		TextRenderer.drawString(labels[12], 41 + 5, rowY, 20);
		TextRenderer.drawString(luck, 166 + 5, rowY, 24);

		rowY += TextRenderer.getLineHeight();
		TextRenderer.drawString(labels[13], 41 + 5, rowY, 20);
		TextRenderer.drawString(magic, 166 + 5, rowY, 24);

		
		clipScreen(graphics);
		int statsY = rowY + (TextRenderer.getLineHeight() + 3);
		
		
		drawBar(graphics, barBack, 5 + TextRenderer.stringWidth(labels[17]) + 10, statsY, 0 + 171);
		int textX = 5 + TextRenderer.stringWidth(labels[17]) + 10;
		// The maxHp <= 0 check avoids dividing by zero and leaves an empty bar. With textX 60 the
		// track is 111 px, so 50/100 HP fills 55 px. The clip then limits the overlay bar to that
		// width.
		int fillWidth = maxHp <= 0 ? 0 : ((0 + 171) - textX) * currentHp / maxHp;
		graphics.setClip(textX, statsY, fillWidth, barSizes[1]);
				drawBar(graphics, cursorImage, textX, statsY, 0 + 171);
		textX = 5 + TextRenderer.stringWidth(labels[17]) + 10;
		// Reopen the clip to the whole track so the "current / max" text, centred by anchor 17,
		// isn't cut to the filled part.
		graphics.setClip(textX, statsY, 0 + 171 - textX, barSizes[1]);
		
		// Centres the text vertically on the bar: half the bar height minus half the line height,
		// raised 2 px.
		int labelY = statsY + (barSizes[1] / 2 - TextRenderer.getLineHeight() / 2 - 2);
		int statsX = textX + ((0 + 171) - textX) / 2;
		TextRenderer.drawString((new StringBuffer()).append("").append(currentHp).append(" / ").append(maxHp).toString(), statsX, labelY, 17);
		
		clipScreen(graphics);
		TextRenderer.drawString(labels[45], 5, labelY, 20);
		statsY = labelY + (TextRenderer.getLineHeight() + 5);
		TextRenderer.drawString((new StringBuffer()).append(labels[15]).append(" ").append(labels[16]).toString(), 5, statsY, 20);
		TextRenderer.drawString((new StringBuffer()).append("").append(coins).toString(), 0 + 171, statsY, 24);
		statsY += TextRenderer.getLineHeight() + 5;
		int statsY2 = statsY + barSizes[0] / 2 - TextRenderer.getLineHeight() / 2 - 2;
		TextRenderer.drawString(labels[17], 5, statsY2, 20);
		drawBar(graphics, barBack, 5 + TextRenderer.stringWidth(labels[17]) + 10, statsY, 0 + 171);
		textX = 5 + TextRenderer.stringWidth(labels[17]) + 10;
		fillWidth = 0 + 171;
		// The range is energy..maxXp and nothing guards it: maxXp equal to energy makes this
		// integer division throw ArithmeticException. With energy 100, maxXp 200, ammo 150 and a
		// 111 px track, the fill is 55 px.
		graphics.setClip(textX, statsY, (fillWidth - textX) * (ammo - energy) / (maxXp - energy), barSizes[1]);
				drawBar(graphics, cursorImage, textX, statsY, 0 + 171);
		textX = 5 + TextRenderer.stringWidth(labels[17]) + 10;
		graphics.setClip(textX, statsY, 0 + 171 - textX, barSizes[1]);
		int statsY3 = statsY + (barSizes[1] / 2 - TextRenderer.getLineHeight() / 2 - 2);
		statsX = textX + ((0 + 171) - textX) / 2;
		TextRenderer.drawString((new StringBuffer()).append("").append(ammo).append(" / ").append(maxXp).toString(), statsX, statsY3, 17);
		
		
		// slotIds hold 1-based indices into items, and 0 means an empty slot drawn with no icon.
		// The four slots sit 38 px apart at x = 20, 58, 96 and 134.
		int slotY = 144;
		Item item = null;
		if(slotIds[0] > 0)
			 item =  (Item)items.elementAt(slotIds[0] - 1);
		byte slotX = 20;
		short y = (short)slotY;
		Image itemImage = null;
		if(item != null && item.icon != null)
		{
			itemImage = item.icon;
		}
		
		// Inside the frame borders, an 11 px tiled strip is drawn above a 9 px row strip. The
		// frame goes on last so it covers their edges.
		graphics.setClip(slotX + buttonPanel.frameWidth[4], y + buttonPanel.frameHeight[0], buttonPanel.frameWidth[0] - buttonPanel.frameWidth[4] - buttonPanel.frameWidth[3], 11);
		fillTiledImage(graphics, barImages[2], slotX + buttonPanel.frameWidth[4], y + buttonPanel.frameHeight[0], buttonPanel.frameWidth[0] - buttonPanel.frameWidth[4] - buttonPanel.frameWidth[3], 11);
		graphics.setClip(slotX + buttonPanel.frameWidth[4], y + buttonPanel.frameHeight[0] + 11, buttonPanel.frameWidth[0] - buttonPanel.frameWidth[4] - buttonPanel.frameWidth[3], 9);
		tileImageRow(graphics, barImages[3], slotX + buttonPanel.frameWidth[4], y + buttonPanel.frameHeight[0] + 11, buttonPanel.frameWidth[0] - buttonPanel.frameWidth[4] - buttonPanel.frameWidth[3], 9);
		clipScreen(graphics);
		drawFrame(graphics, slotX, y, (byte)0, itemImage);
		item = null;
		if(slotIds[1] > 0)
			 item =  (Item)items.elementAt(slotIds[1] - 1);
		slotX = 58;
		y = (short)slotY;
		itemImage = null;
		if(item != null && item.icon != null)
		{
			itemImage = item.icon;
		}
		graphics.setClip(slotX + buttonPanel.frameWidth[4], y + buttonPanel.frameHeight[0], buttonPanel.frameWidth[0] - buttonPanel.frameWidth[4] - buttonPanel.frameWidth[3], 11);
		fillTiledImage(graphics, barImages[2], slotX + buttonPanel.frameWidth[4], y + buttonPanel.frameHeight[0], buttonPanel.frameWidth[0] - buttonPanel.frameWidth[4] - buttonPanel.frameWidth[3], 11);
		graphics.setClip(slotX + buttonPanel.frameWidth[4], y + buttonPanel.frameHeight[0] + 11, buttonPanel.frameWidth[0] - buttonPanel.frameWidth[4] - buttonPanel.frameWidth[3], 9);
		tileImageRow(graphics, barImages[3], slotX + buttonPanel.frameWidth[4], y + buttonPanel.frameHeight[0] + 11, buttonPanel.frameWidth[0] - buttonPanel.frameWidth[4] - buttonPanel.frameWidth[3], 9);
		clipScreen(graphics);
		drawFrame(graphics, slotX, y, (byte)0, itemImage);
		item = null;
		if(slotIds[2] > 0)
			 item =  (Item)items.elementAt(slotIds[2] - 1);
		slotX = 96;
		y = (short)slotY;
		itemImage = null;
		if(item != null && item.icon != null)
		{
			itemImage = item.icon;
		}
		graphics.setClip(slotX + buttonPanel.frameWidth[4], y + buttonPanel.frameHeight[0], buttonPanel.frameWidth[0] - buttonPanel.frameWidth[4] - buttonPanel.frameWidth[3], 11);
		fillTiledImage(graphics, barImages[2], slotX + buttonPanel.frameWidth[4], y + buttonPanel.frameHeight[0], buttonPanel.frameWidth[0] - buttonPanel.frameWidth[4] - buttonPanel.frameWidth[3], 11);
		graphics.setClip(slotX + buttonPanel.frameWidth[4], y + buttonPanel.frameHeight[0] + 11, buttonPanel.frameWidth[0] - buttonPanel.frameWidth[4] - buttonPanel.frameWidth[3], 9);
		tileImageRow(graphics, barImages[3], slotX + buttonPanel.frameWidth[4], y + buttonPanel.frameHeight[0] + 11, buttonPanel.frameWidth[0] - buttonPanel.frameWidth[4] - buttonPanel.frameWidth[3], 9);
		clipScreen(graphics);
		drawFrame(graphics, slotX, y, (byte)0, itemImage);
		item = null;
		if(slotIds[3] > 0)
			 item =  (Item)items.elementAt(slotIds[3] - 1);
		// A byte cannot hold 134: (byte)134 is -122. That is why the calls below use the literal
		// 134 rather than slotX, so don't swap slotX back in unless its type is widened.
		slotX = (byte)134;
		y = (short)slotY;
		itemImage = null;
		if(item != null && item.icon != null)
		{
			itemImage = item.icon;
		}
		graphics.setClip(134 + buttonPanel.frameWidth[4], y + buttonPanel.frameHeight[0], buttonPanel.frameWidth[0] - buttonPanel.frameWidth[4] - buttonPanel.frameWidth[3], 11);
		fillTiledImage(graphics, barImages[2], 134 + buttonPanel.frameWidth[4], y + buttonPanel.frameHeight[0], buttonPanel.frameWidth[0] - buttonPanel.frameWidth[4] - buttonPanel.frameWidth[3], 11);
		graphics.setClip(134 + buttonPanel.frameWidth[4], y + buttonPanel.frameHeight[0] + 11, buttonPanel.frameWidth[0] - buttonPanel.frameWidth[4] - buttonPanel.frameWidth[3], 9);
		tileImageRow(graphics, barImages[3], 134 + buttonPanel.frameWidth[4], y + buttonPanel.frameHeight[0] + 11, buttonPanel.frameWidth[0] - buttonPanel.frameWidth[4] - buttonPanel.frameWidth[3], 9);
		clipScreen(graphics);
		drawFrame(graphics, 134, y, (byte)0, itemImage);
		int panelY = 15;
		clipScreen(graphics);
		if(finished)
		{
		 drawPanel(graphics, 5, panelY, 165, 159, 151, 0, 1, false);
		 drawFrame(graphics, 130, panelY + 9, (byte) (menuIndex == 51?3:0), null);
		 // Shows unspent points over the total, e.g. bonusB 10 with 6 allocated reads "4 / 10".
		 TextRenderer.drawString((new StringBuffer()).append("").append(bonusB - allocatedHealth - allocatedStamina - allocatedAgility - allocatedLuck - allocatedWisdom).append(" / ").append(bonusB).toString(), 88, panelY + 5, 17);

		 // The first row is centred from panelY + 9 = 24. Later rows start at 54, 84, 114 and 144,
		 // 30 px apart.
		 int statRowY = panelY + 9 + (buttonPanel.frameHeight[0] + buttonPanel.frameHeight[1] + buttonPanel.frameHeight[3] + buttonPanel.frameHeight[5]) / 2;

		 TextRenderer.drawString((new StringBuffer()).append("").append(allocatedHealth).toString(), 130 + buttonPanel.frameWidth[0] / 2, statRowY, 3);
		 TextRenderer.drawString(labels[10], 5 + 5, statRowY, 6);
		 TextRenderer.drawString(strength, 115 + 5, statRowY, 10);
		 statRowY = 54;
		 drawFrame(graphics, 130, statRowY, (byte) (menuIndex == 52?3:0), null);
		 statRowY += (buttonPanel.frameHeight[0] + buttonPanel.frameHeight[1] + buttonPanel.frameHeight[3] + buttonPanel.frameHeight[5]) / 2;
		 TextRenderer.drawString((new StringBuffer()).append("").append(allocatedStamina).toString(), 130 + buttonPanel.frameWidth[0] / 2, statRowY, 3);
		 TextRenderer.drawString(labels[11], 5 + 5, statRowY, 6);
		 TextRenderer.drawString(agility, 115 + 5, statRowY, 10);
		 statRowY = 84;
		 drawFrame(graphics, 130, statRowY, (byte) (menuIndex == 53?3:0), null);
		 statRowY += (buttonPanel.frameHeight[0] + buttonPanel.frameHeight[1] + buttonPanel.frameHeight[3] + buttonPanel.frameHeight[5]) / 2;
		 TextRenderer.drawString((new StringBuffer()).append("").append(allocatedAgility).toString(), 130 + buttonPanel.frameWidth[0] / 2, statRowY, 3);
		 TextRenderer.drawString(labels[14], 5 + 5, statRowY, 6);
		 TextRenderer.drawString(stamina, 115 + 5, statRowY, 10);
		 statRowY = 114;
		 drawFrame(graphics, 130, statRowY, (byte) (menuIndex == 54?3:0), null);
		 statRowY += (buttonPanel.frameHeight[0] + buttonPanel.frameHeight[1] + buttonPanel.frameHeight[3] + buttonPanel.frameHeight[5]) / 2;
		 TextRenderer.drawString((new StringBuffer()).append("").append(allocatedLuck).toString(), 130 + buttonPanel.frameWidth[0] / 2, statRowY, 3);
		 TextRenderer.drawString(labels[12], 5 + 5, statRowY, 6);
		 TextRenderer.drawString(luck, 115 + 5, statRowY, 10);
		 statRowY = 144;
		 drawFrame(graphics, 130, statRowY, (byte) (menuIndex == 55?3:0), null);
		 statRowY += (buttonPanel.frameHeight[0] + buttonPanel.frameHeight[1] + buttonPanel.frameHeight[3] + buttonPanel.frameHeight[5]) / 2;
		 TextRenderer.drawString((new StringBuffer()).append("").append(allocatedWisdom).toString(), 130 + buttonPanel.frameWidth[0] / 2, statRowY, 3);
		 TextRenderer.drawString(labels[13], 5 + 5, statRowY, 6);
		 TextRenderer.drawString(magic, 115 + 5, statRowY, 10);
		}			
	
		if(inSubMenu)
		{
			// The submenu window is drawn after the panel so it sits on top of the stat rows.
			drawWindow(graphics, 27, 44, 118, 119);

			int itemWidth = 118 - menuLayout.frameWidth[2] - menuLayout.frameWidth[4] - 4;
			int itemY = 44 + menuLayout.frameHeight[0] + bottomMenu.frameHeight[0];

			TextRenderer.setFont(1);
			int menuItemHeight = TextRenderer.getLineHeight();
			int touchX = 27 + menuLayout.frameWidth[2] + 2;

			// Submenu items 0-4 use labels2[15], [16], [17], [39] and [40]. Their rows are offset
			// by one text line each.
			drawLabelBox(graphics, itemWidth, menuItemHeight, touchX, itemY, highlightColor, labels2[15], 1, menuIndex2 == 0);

			drawLabelBox(graphics, itemWidth, menuItemHeight, touchX, itemY + menuItemHeight, highlightColor, labels2[16], 1, menuIndex2 == 1);

			drawLabelBox(graphics, itemWidth, menuItemHeight, touchX, itemY + menuItemHeight * 2, highlightColor, labels2[17], 1, menuIndex2 == 2);

			drawLabelBox(graphics, itemWidth, menuItemHeight, touchX, itemY + menuItemHeight * 3, highlightColor, labels2[39], 1, menuIndex2 == 3);

			drawLabelBox(graphics, itemWidth, menuItemHeight, touchX, itemY + menuItemHeight * 4, highlightColor, labels2[40], 1, menuIndex2 == 4);	
		}
		if(busy2)
			drawPortraitFrame(graphics);


			if(this.softKeyMode == 0)
			{	
				clipScreen(graphics);
				drawTiledWrap(graphics, 0, 220 - mainLayout.frameHeight[2] + mainLayout.frameHeight[16] - mainLayout.frameHeight[18], 176, ((Layout) mainLayout).image, ((Layout) mainLayout).frameX[18], mainLayout.frameY[18], mainLayout.frameWidth[18], mainLayout.frameHeight[18], false);
				if(!finished)
				{
					drawMenuWithLabel(graphics, labels2[inSubMenu?6:1], true);
					drawMenuWithLabel(graphics, labels2[inSubMenu?20:50], false);
				}
				else
				{
					drawMenuWithLabel(graphics, labels2[6], true);
					// The right soft key appears only once every bonus point is allocated, i.e.
					// the remaining count is 0.
					if((allocatedHealth + allocatedStamina + allocatedAgility + allocatedLuck + allocatedWisdom)==bonusB)
						drawMenuWithLabel(graphics, labels2[20], false);
				}
			}
	}

}
