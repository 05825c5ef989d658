/*
 * Draws the menu and intro screens of a 128x160 MIDP canvas: a splash image and a two-logo screen
 * with an alternating-row wave effect, a centered background, and login and register screens built
 * from tiled sprite frames. drawLoginScreen and drawRegisterScreen compose a tiled background, a
 * title bar, labeled input fields, buttons and a soft-key panel, taking focus from screenId,
 * overlay state from waitingForServer and menuState, and text from commandLabels and screenLabels.
 * drawFramedBox, drawLabeledField and drawTitleBar save the caller's clip and restore it at the
 * end. drawTextBox, drawParagraphs, drawHintText and the fading logo screens leave their own clip
 * set, so resetClip runs before the bottom panel. Chat and hint text come from parallel arrays
 * whose line-break offsets are filled in from outside these methods.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends Canvas implements
        Runnable {

	public I_Fighters midlet = null;

	private long oldTimer = 0L;

	public long sleepTime = 0L;
	private long startTime;
	
	/**
	 * Sets the wave offset in the logo screens to (20 - fadeCountdown) * 10 pixels, so 20 gives no
	 * shift and 19 gives 10 pixels each way.
	 */
	private int fadeCountdown = 20;

	// включает эффект «волны» при показе логотипов
	private boolean fading = false;
	
	/**
	 * Index of the focused control on the login and register screens: 0 and 1 are the two fields,
	 * 2 and 3 the buttons. Each field's highlight and the right soft-key label are chosen from it.
	 */
	private int screenId;

	/**
	 * topBanner and bottomBanner are stacked by drawBanners; splashImage and background are the
	 * single centered images of drawSplash and drawBackground.
	 */
	private Image topBanner;
	private Image bottomBanner;
	private Image splashImage;
	private Image background;

	// спрайтсет панелей
	private SpriteSet bottomBar = null;
	/**
	 * Sprite sheet for the labeled input field. drawLabeledField places frames 0 to 15 relative to
	 * each other and tiles frames 7 and 16 along the top and bottom edges.
	 */
	private SpriteSet iconSet = null;

	/**
	 * Frames 0 to 3 are the side arrows drawn by drawFramedBox and drawLabeledField when sides is
	 * set; frames 4 to 9 are drawn by drawArrows.
	 */
	private SpriteSet arrowSheet = null;
	private SpriteSet buttonPanel = null;
	/**
	 * Frames 7 to 11 are the corner and joint pieces of drawFramedBox, 12 and 15 its top and
	 * bottom edge tiles, and 13 and 14 its left and right edge tiles.
	 */
	private SpriteSet frameSet = null;

	// изображения рамок
	private Image panelImages[] = new Image[4];

	// Массив названий кнопок
	private String[] commandLabels = new String[48];
	/**
	 * drawLabeledField takes entries 0 and 1 as the captions of the first and second fields.
	 * commandLabels supplies button and soft-key text at indices 2 to 6 and 17.
	 */
	private String[] screenLabels = new String[53];

	// фоновый рисунок экранов входа и регистрации
	private Image backgroundImage = null;
	
	/**
	 * Bar image behind the value of the focused field; barImage is used for unfocused fields.
	 */
	private Image barFillImage = null;
	private Image barImage = null;

	// [0] - отступ полосы над нижним краем поля, [1] - высота полосы
	public short[] barSizes = null;

	/**
	 * Used for the field value only when drawLabeledField is called with useSystemFont.
	 */
	public Font largeFont;
	
	// расстояние между строками при многострочном выводе текста
	private int lineSpacing = 2;

	/**
	 * chatNames, chatTexts, chatTypes and chatLineBreaks are parallel arrays. Only the first
	 * chatCount entries are read, and at most 50 fit.
	 */
	private String[] chatNames = new String[50];

	private String[] chatTexts = new String[50];

	private byte[] chatTypes = new byte[50];

	private int[][] chatLineBreaks = new int[50][];

	/**
	 * Number of chat entries drawParagraphs reads. Entries at or past this index are ignored even
	 * if set.
	 */
	private int chatCount = 0;

	/**
	 * Button pieces for drawButtonFrame. A style index is followed by its right cap and then its
	 * middle tile.
	 */
	private SpriteSet buttonSprites = null;

	/**
	 * hintTexts and hintLineBreaks are parallel arrays, read up to hintCount.
	 */
	private String[] hintTexts = null;

	private int[][] hintLineBreaks = null;

	private int hintCount = 0;
	/**
	 * Drawn as the value of the first field on both screens.
	 */
	public String profileName = "";
	/**
	 * Drawn as given as the value of the second field on both screens.
	 */
	public String maskedPassword = "";
	/**
	 * While this is 0, the login and register screens draw the bottom panel and both soft-key
	 * labels. Any other value leaves them out.
	 */
	private int menuState = 0;
	
	/**
	 * When true, drawLoginScreen calls drawPortraitDialog after the fields and buttons, so the
	 * dialog is painted over them. drawRegisterScreen does not read it.
	 */
	public boolean waitingForServer = false;
	
	/**
	 * Draws a framed panel: corners and edge tiles from frameSet, then an upper fill fillHeight high and,
	 * if stripHeight is positive, a lower strip stripHeight high beneath it. type 0 picks panelImages entries 0 and
	 * 1; any other value picks 2 and 3. The caller's clip is restored at the end.
	 */
	private void drawFramedBox(Graphics g, int x, int y, int w, int h, int fillHeight, int stripHeight, int type, boolean sides) {
		
		// The clip is saved here because the fill steps below narrow it to the interior.
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();
		
		int offsetX = x, offsetY = y;
		
		// Frames 7 and 8 stack down the left edge and 9 sits in the bottom-left corner. Frame 10
		// is raised so its top lines up with the top edge tile, frame 12.
		frameSet.drawFrame(g, 7, offsetX, offsetY);
		frameSet.drawFrame(g, 8, offsetX, offsetY + frameSet.frameHeight[7]);
		frameSet.drawFrame(g, 9, offsetX, offsetY + h - frameSet.frameHeight[9]);
		frameSet.drawFrame(g, 10, offsetX + w - frameSet.frameWidth[10],
				offsetY + frameSet.frameHeight[7] - frameSet.frameHeight[12]);
		frameSet.drawFrame(g, 11, offsetX + w - frameSet.frameWidth[11], offsetY + h - frameSet.frameHeight[11]);
		
		if(sides) {
			// The arrow pairs meet at the vertical middle, 2 pixels outside the box: frames 0 and
			// 2 end there and frames 1 and 3 start there.
			int midHeight = y + h / 2;
			
			arrowSheet.drawFrame(g, 1, x - 2 - arrowSheet.frameWidth[1], midHeight);
			arrowSheet.drawFrame(g, 0, x - 2 - arrowSheet.frameWidth[0], midHeight - arrowSheet.frameHeight[0]);
			arrowSheet.drawFrame(g, 3, x + w + 2, midHeight);
			arrowSheet.drawFrame(g, 2, x + w + 2, midHeight - arrowSheet.frameHeight[2]);
		}
		
		// The top edge runs from the right of frame 7 to the left of frame 10, at the same raised
		// y as frame 10. The bottom edge below spans from frame 9 to frame 11.
		drawHorizontalTiles(g, x + frameSet.frameWidth[7],
				y + frameSet.frameHeight[7] - frameSet.frameHeight[12],
				x + w - frameSet.frameWidth[10],
				frameSet.image, frameSet.frameX[12],
				frameSet.frameY[12],
				frameSet.frameWidth[12],
				frameSet.frameHeight[12], false);

		drawHorizontalTiles(g, x + frameSet.frameWidth[9],
				y + h - frameSet.frameHeight[9],
				x + w - frameSet.frameWidth[11],
				frameSet.image, frameSet.frameX[15],
				frameSet.frameY[15],
				frameSet.frameWidth[15],
				frameSet.frameHeight[15], false);

		// The left edge is tiled from below frame 8 down to frame 9. The right edge starts below
		// frame 10 and ends at frame 11.
		drawVerticalTiles(g, x, y + frameSet.frameHeight[7] + frameSet.frameHeight[8],
				y + h - frameSet.frameHeight[9],
				frameSet.image, frameSet.frameX[13],
				frameSet.frameY[13],
				frameSet.frameWidth[13],
				frameSet.frameHeight[13]);

		drawVerticalTiles(g, x + w - frameSet.frameWidth[14],
				y + frameSet.frameHeight[7] + frameSet.frameHeight[10] - frameSet.frameHeight[12],
				y + h - frameSet.frameHeight[11],
				frameSet.image, frameSet.frameX[14],
				frameSet.frameY[14],
				frameSet.frameWidth[14],
				frameSet.frameHeight[14]);
		
		// The interior starts right of frame 8 and below frame 7, and loses the widths of frames 8
		// and 10. For example w = 100 with both frames 6 wide gives cw = 88. Its height is
		// fillHeight, not derived from h.
		int cx = x + frameSet.frameWidth[8], cy = y + frameSet.frameHeight[7],
				cw = w - frameSet.frameWidth[8] - frameSet.frameWidth[10];
		
		// tileImageClipped trims its tiles to this area on its own. The strip below uses
		// tileImageHorizontal, which draws whole tiles and depends on the clip alone.
		g.setClip(cx, cy, cw, fillHeight);

		tileImageClipped(g,
				panelImages[type == 0 ? 0 : 2],
				cx, cy, cw, fillHeight);
		
		if(stripHeight > 0) {
	
			// The strip starts directly under the fill.
			cy = y + frameSet.frameHeight[7] + fillHeight;

			g.setClip(cx, cy, cw, stripHeight);

			tileImageHorizontal(g,
					panelImages[type == 0 ? 1 : 3],
					cx, cy, cw, stripHeight);
		}
		
		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	/**
	 * Отображает поле ввода с подписью
	 */
	private void drawLabeledField(Graphics g,
			String valueText,
			String labelText,
			int w,
			int x, int y,
			boolean focused,
			boolean useSystemFont,
			boolean sides) {

		// Draws an input field from iconSet frames, with a gray label box on the left and the
		// value on a bar. focused selects barFillImage instead of barImage. Needs barSizes to be set.
		// The caller's clip is restored at the end.
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();
		
		// offsetY is the top of frames 1 and 0. It is chosen so that frame 5, drawn at offsetY +
		// h2 - h3 + h4 - h5, lands exactly at y. offsetX lies just right of frames 2 and 3.
		int offsetY = y + iconSet.frameHeight[5] - iconSet.frameHeight[4] + iconSet.frameHeight[3] - iconSet.frameHeight[2];
		int offsetX = x + iconSet.frameWidth[2] + iconSet.frameWidth[3];
		
		iconSet.drawFrame(g, 1, offsetX, offsetY);
		iconSet.drawFrame(g, 0, offsetX, offsetY + iconSet.frameHeight[1]);
		iconSet.drawFrame(g, 2, offsetX - iconSet.frameWidth[2], offsetY);
		iconSet.drawFrame(g, 3, offsetX - iconSet.frameWidth[2] - iconSet.frameWidth[3],
				offsetY + iconSet.frameHeight[2] - iconSet.frameHeight[3]);
		iconSet.drawFrame(g, 4, offsetX - iconSet.frameWidth[2],
				offsetY + iconSet.frameHeight[2] - iconSet.frameHeight[3]);
		iconSet.drawFrame(g, 5, offsetX - iconSet.frameWidth[2] + iconSet.frameWidth[4],
				offsetY + iconSet.frameHeight[2] - iconSet.frameHeight[3] + iconSet.frameHeight[4] - iconSet.frameHeight[5]);
		iconSet.drawFrame(g, 6, offsetX - iconSet.frameWidth[2] + iconSet.frameWidth[4] + iconSet.frameWidth[5],
				offsetY + iconSet.frameHeight[7] - iconSet.frameHeight[6]);
		iconSet.drawFrame(g, 8, offsetX + iconSet.frameWidth[1], offsetY);
		iconSet.drawFrame(g, 7, offsetX + iconSet.frameWidth[1] + iconSet.frameWidth[8], offsetY);
		iconSet.drawFrame(g, 9, offsetX + iconSet.frameWidth[1],
				offsetY + iconSet.frameHeight[0] + iconSet.frameHeight[1] - iconSet.frameHeight[9]);
		iconSet.drawFrame(g, 10, offsetX + iconSet.frameWidth[1],
				offsetY + iconSet.frameHeight[0] + iconSet.frameHeight[1] - iconSet.frameHeight[9] - iconSet.frameHeight[10]);
		// Frames 12, 11, 13 and 15 build the right end against x + w. Frame 14 sits on the bottom
		// row, left of 13.
		iconSet.drawFrame(g, 12, x + w - iconSet.frameWidth[12], offsetY);
		iconSet.drawFrame(g, 11, x + w - iconSet.frameWidth[11], offsetY + iconSet.frameHeight[12]);
		iconSet.drawFrame(g, 13, x + w - iconSet.frameWidth[11] - iconSet.frameWidth[13],
				offsetY + iconSet.frameHeight[11] + iconSet.frameHeight[12] - iconSet.frameHeight[13]);
		iconSet.drawFrame(g, 14, x + w - iconSet.frameWidth[11] - iconSet.frameWidth[13] - iconSet.frameWidth[14],
				offsetY + iconSet.frameHeight[0] + iconSet.frameHeight[1] - iconSet.frameHeight[9]);
		iconSet.drawFrame(g, 15, x + w - iconSet.frameWidth[12] - iconSet.frameWidth[15], offsetY);
                             
        drawHorizontalTiles(g, 
	        		x + iconSet.frameWidth[2] + iconSet.frameWidth[3] + iconSet.frameWidth[1] + iconSet.frameWidth[8]
	        		+ iconSet.frameWidth[7] + iconSet.frameWidth[6], offsetY,
	        		x + w - iconSet.frameWidth[12] - iconSet.frameWidth[15],
	        		iconSet.image,
	        		iconSet.frameX[7],
	        		iconSet.frameY[7],
	        		iconSet.frameWidth[7],
	        		iconSet.frameHeight[7], false);
        
        // bottomY is the row of frames 9 and 14, where frame 16 is tiled. The value bar is placed
        // barSizes[0] pixels above it.
        int bottomY = offsetY + (iconSet.frameHeight[0] + iconSet.frameHeight[1] - iconSet.frameHeight[9]);
        
        drawHorizontalTiles(g, x + iconSet.frameWidth[2] + iconSet.frameWidth[3] + iconSet.frameWidth[0] + iconSet.frameWidth[9],
        		bottomY,
        		x + w - iconSet.frameWidth[11] - iconSet.frameWidth[13] - iconSet.frameWidth[14],
            	iconSet.image,
            	iconSet.frameX[16],
            	iconSet.frameY[16],
            	iconSet.frameWidth[16],
            	iconSet.frameHeight[16], false);
        
        if(sides) {
        	// arrowY equals offsetY + frameHeight[1], the joint between frames 1 and 0, so both
        	// arrow pairs meet there. The left pair sits 2 pixels left of offsetX.
        	int arrowY = y + iconSet.frameHeight[5] - iconSet.frameHeight[4] + iconSet.frameHeight[3]
        			- iconSet.frameHeight[2] + iconSet.frameHeight[1];
        	arrowSheet.drawFrame(g, 1, x + iconSet.frameWidth[2] + iconSet.frameWidth[3] - arrowSheet.frameWidth[1] - 2, arrowY);
        	arrowSheet.drawFrame(g, 0, x + iconSet.frameWidth[2] + iconSet.frameWidth[3] - arrowSheet.frameWidth[0] - 2,
        			arrowY - arrowSheet.frameHeight[0]);
        	arrowSheet.drawFrame(g, 3, x + w + 2, arrowY);
        	arrowSheet.drawFrame(g, 2, x + w + 2, arrowY - arrowSheet.frameHeight[2]);
        }
                     
        int labelX = x + iconSet.frameWidth[3];
        int labelY = y + iconSet.frameHeight[5];
        // The label box takes its width from frames 4 and 5 and its height from the gap left by
        // frames 2, 3 and 4. labelText is clipped to this box.
        int labelW = iconSet.frameWidth[4] + iconSet.frameWidth[5];
        int labelH = iconSet.frameHeight[3] - iconSet.frameHeight[2] - iconSet.frameHeight[4];
        g.setColor(0x6F706F);
        g.fillRect(labelX, labelY, labelW, labelH);
        
        // The bar spans from just right of frame 0 to the left edge of frame 11. Its height is
        // barSizes[1].
        int barY = bottomY - barSizes[0];
        int barX = x + iconSet.frameWidth[2] + iconSet.frameWidth[3] + iconSet.frameWidth[0];
        int barEnd = x + w - iconSet.frameWidth[11];
        int barW = barEnd - barX;
                     
        drawSegmentedBar(g, focused ? barFillImage : barImage, barX, barY, barEnd);
        
        TextRenderer.setFont(1);
	    TextRenderer.setColor(2);
        TextRenderer.setStyle(2);
                     
        // Clipping to the bar cuts long values at its edges.
        g.setClip(barX, barY, barW, barSizes[1]);
        
        // Both branches center valueText in the bar. The renderer call takes anchor 17 and subtracts
        // half the text height. The system font uses anchor 33, which is bottom-centered in
        // Graphics, and adds half its height.
        if(!useSystemFont) {
        	TextRenderer.drawString(valueText,
        	barX + barW / 2,
        	barY + barSizes[1] / 2 - TextRenderer.getHeight() / 2,
        	17);
        } else {
        	g.setColor(0xFFFFFF);
        	g.setFont(largeFont);
        	g.drawString(valueText, barX + barW / 2, barY + barSizes[1] / 2 + largeFont.getHeight() / 2,
        			33);
        }

        // The label keeps the font and color set above for the value. Only the style is set again.
        g.setClip(labelX, labelY, labelW, labelH);
        TextRenderer.setStyle(2);
        TextRenderer.drawString(labelText,
        		labelX + labelW / 2,
        		labelY + labelH / 2 - TextRenderer.getHeight() / 2,
        		17);

		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	/**
	 * Заголовок меню
	 */
	private void drawTitleBar(Graphics g, String text) {

		// Saved because the title text step narrows the clip.
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();

		// Frames 19 and 20 form the left end from x = 0, and frames 21 and 22 the right end
		// against the 128-pixel edge. Frame 23 is tiled between them.
		bottomBar.drawFrame(g, 19, 0, 0);
		bottomBar.drawFrame(g, 20, bottomBar.frameWidth[19], 0);
		bottomBar.drawFrame(g, 21, 128 - bottomBar.frameWidth[21], 0);
		bottomBar.drawFrame(g, 22, 128 - bottomBar.frameWidth[21] - bottomBar.frameWidth[22], 0);

		drawHorizontalTiles(g, 
				bottomBar.frameWidth[19] + bottomBar.frameWidth[20], 0,
				128 - bottomBar.frameWidth[21] - bottomBar.frameWidth[22],
				bottomBar.image,
				bottomBar.frameX[23],
				bottomBar.frameY[23],
				bottomBar.frameWidth[23],
				bottomBar.frameHeight[23], false);
		
		// A null or empty title draws only the bar.
		if (text != null && ! text.equals(""))
		{
            int textClipX = bottomBar.frameWidth[19] + bottomBar.frameWidth[20];
            int textClipW = 128 - bottomBar.frameWidth[21] - bottomBar.frameWidth[22] - textClipX;
            TextRenderer.setFont(0);
            TextRenderer.setColor(0);
            TextRenderer.setStyle(2);
     
            // The text is clipped to the span between the end pieces, starting 1 pixel from the
            // top and 2 pixels taller than the font.
            g.setClip(textClipX, 1, textClipW,
                  TextRenderer.getHeight() + 2);
		
            TextRenderer.drawString(text, textClipX + textClipW / 2,
                            1,
                            17);
		}

		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	/**
	 * Fills the box when fill is set, then centers text in it with TextRenderer color 2. Null or
	 * empty text draws only the fill. The clip stays set to the box afterwards.
	 */
	private static void drawTextBox(
			Graphics g,
			int width,
			int height,
			int x, int y,
			int color,
			String text,
			int font,
			boolean fill) {

		g.setClip(x, y, width, height);

		if (fill) {
			g.setColor(color);
			g.fillRect(x, y, width, height);
		}

		if (text != null && text.length() > 0) {
			TextRenderer.setFont(font);
			TextRenderer.setColor(2);
			
			TextRenderer.drawString(text, x + width / 2, y + height / 2 - TextRenderer.getHeight() / 2, 17);
		}
	}

	//---------------------------------------------------------------------------
	private void drawParagraphs(Graphics g, int x, int y, int w, int h, int scrollY,
			Font titleFont, Font contentFont, int color) {

		// Draws the chat entries top to bottom inside the box and leaves the clip set to it. An
		// entry's name starts its first line, and the first text piece follows it on that line.
		g.setClip(x, y, w, h);

		g.setFont(titleFont);
		g.setColor(color);

		int lineH = titleFont.getHeight();
		// scrollY scrolls the whole list; a negative value moves it up.
		int offsetY = y + scrollY;

		for (int i = 0; i < chatCount; i++) {

			// Type 0 uses color, type 1 red, and any other value green. The color applies to both
			// the name and the text.
			if (chatTypes[i] == 0) {
				g.setColor(color);
			} else if (chatTypes[i] == 1) {
				g.setColor(0xFF0000);
			} else {
				g.setColor(0x00FF00);
			}

			// A line is drawn only if it touches the band from y to y + h. Lines outside the band
			// are skipped but still advance offsetY.
			if (offsetY <= y + h && offsetY + lineH >= y) {
				g.setFont(titleFont);
				g.drawString(chatNames[i], x, offsetY, 20);
			}
			
			g.setFont(contentFont);
			
			// chatLineBreaks[i] holds start offsets into chatTexts[i]. Each piece runs to the next
			// offset, and the last piece runs to the end of the string. An offset of -1 draws
			// nothing but still takes a line.
			for (int j = 0; j < chatLineBreaks[i].length; j++) {
				
				if (chatLineBreaks[i][j] != -1) {
					
					// With text "Hi there" and breaks {0, 3}, piece 0 is substring(0, 3), "Hi ",
					// and the last piece is substring(3), "there".
					if (j < (chatLineBreaks[i].length - 1)) {
						
						if (offsetY <= y + h && offsetY + lineH >= y) {
							g.drawString(
									chatTexts[i].substring(
											chatLineBreaks[i][j],
											chatLineBreaks[i][j + 1]
											),
							// первая строка идёт сразу после заголовка
							x + (j == 0 ? titleFont.stringWidth(chatNames[i]) : 0),
							offsetY,
							20);
						}
						
					} else if (offsetY <= y + h && offsetY + lineH >= y) {
						g.drawString(
								chatTexts[i].substring(
										chatLineBreaks[i][j]),
								x + (j == 0 ? titleFont.stringWidth(chatNames[i]) : 0),
								offsetY,
								20);
					}
				}
				
				// Each piece advances by the title font's height plus lineSpacing, whatever
				// contentFont is. An entry with an empty break array draws its name but advances
				// nothing, so the next entry starts on the same line.
				offsetY += titleFont.getHeight() + lineSpacing;
			}
		}
	}

	private void drawHintText(Graphics g, int x, int y, int w, int h, int scroll, int shift) {

		// Draws the hint lines with TextRenderer font 1 and leaves the clip set to the box.
		g.setClip(x, y, w, h);

		TextRenderer.setFont(1);
		TextRenderer.setColor(2);
		TextRenderer.setStyle(0);

		int lineH = TextRenderer.getFontHeight(1);
		// scroll moves the text up. A positive shift pushes it down, and a zero or negative shift
		// is ignored. For example y = 20, scroll = 5 and shift = 8 start the text at 23.
		int offsetY = y - scroll;
		if (shift > 0) {
			offsetY += shift;
		}

		for (int i = 0; i < hintCount; i++) {
			for (int j = 0; j < hintLineBreaks[i].length; j++) {
				// Same layout as chatLineBreaks: offsets into hintTexts[i], where -1 keeps an empty
				// line.
				if (hintLineBreaks[i][j] != -1) {
					if (j < hintLineBreaks[i].length - 1) {
						if (offsetY <= y + h && offsetY + lineH >= y) {
							TextRenderer.drawString(hintTexts[i].substring(hintLineBreaks[i][j], hintLineBreaks[i][j + 1]),
									x, offsetY, 20);
						}
					} else if (offsetY <= y + h && offsetY + lineH >= y) {
						TextRenderer.drawString(hintTexts[i].substring(hintLineBreaks[i][j]), x, offsetY, 20);
					}
				}
				// Every line advances by font 1's height plus lineSpacing, whether it was drawn or
				// not.
				offsetY += lineH + lineSpacing;
			}
		}
	}

	private static void drawImageRegion(Graphics targetGraphics, Image sourceImage, int targetX, int targetY, int sourceX,
			int sourceY, int regionWidth, int regionHeight) {
		
		// Copies the region with transform 0 (none), placing its top-left corner at the target
		// point (anchor 20).
		targetGraphics.drawRegion(sourceImage, sourceX, sourceY, 
				regionWidth, regionHeight, 0, 
				targetX, targetY, 20);
		
	}

	/**
	 * Tiles source from its top-left corner and cuts the last column and row short. A null source
	 * draws nothing. With x = 0, w = 128 and an image 50 wide, tilesW = 3 and the third column
	 * draws 28 pixels.
	 */
	private static void tileImage(Graphics g, Image source, int x, int y, int w, int h) {
		
		if (source != null) {
			
			int currentW = source.getWidth();
			int currentH = source.getHeight();
			
			// The extra tile covers the remainder. When w is a multiple of the image width, as
			// with x = 0, w = 100 and width 50, that tile gets clipW = 0 and the check below skips
			// it.
			int tilesW = w / currentW + 1;
			int tilesH = h / currentH + 1;
			
			for (int i = 0; i < tilesH; i++) {
				
				for (int j = 0; j < tilesW; j++) {
					
					int clipW;
					if (j * currentW + currentW > x + w) {
						clipW = x + w - j * currentW;
					} else {
						clipW = currentW;
					}
					
					int clipH;
					if (i * currentH + currentH > y + h) {
						clipH = y + h - i * currentH;
					} else {
						clipH = currentH;
					}

					if (clipH > 0 && clipW > 0) {
						g.drawRegion(source,
								0, 0,
								clipW, clipH, 0, 
								x + j * currentW, y + i * currentH, 20);
					}
				}
			}
		}
	}

	/**
	 * Tiles source over the area on a grid anchored at multiples of the image size, so the pattern
	 * stays fixed to screen coordinates wherever the area starts. Each tile is trimmed to the
	 * area. Example: x = 10, w = 100 and an image 32 wide give xMin = 0 and 4 columns. Column 0
	 * skips 10 pixels and draws 22; column 3 draws 110 - 96 = 14.
	 */
	private static void tileImageClipped(Graphics g, Image source, int x, int y, int w, int h) {
		
		if (source != null) {

			int currentW = source.getWidth();
			int currentH = source.getHeight();
            
			int xMin = (x / currentW) * currentW;
			int yMin = (y / currentH) * currentH;

			int tilesCntX = ((x - xMin) + w) / currentW + 1;
			int tilesCntY = ((y - yMin) + h) / currentH + 1;
			
			for (int i = 0; i < tilesCntY; i++) {
				for (int j = 0; j < tilesCntX; j++) {
					
					int skipX = 0;
					int skipY = 0;
					
					// отсекаем часть плитки, вышедшую левее области
					if (xMin + j * currentW < x) {
						skipX = x - xMin - j * currentW;
					}
					
					// и часть, вышедшую выше области
					if (yMin + i * currentH < y) {
						skipY = y - yMin - i * currentH;
					}

					int clipW;
					if (xMin + (j + 1) * currentW > x + w) {
						clipW = (x + w) - (xMin + j * currentW);
					} else {
						clipW = currentW;
					}
					
					int drawW = clipW - skipX;

					int clipH;
					if (yMin + (i + 1) * currentH > y + h)
						clipH = (y + h) - (yMin + i * currentH);
					else
						clipH = currentH;

					g.drawRegion(source,
							skipX, skipY,
							drawW,
							clipH - skipY,
							0, xMin + (j * currentW) + skipX,
							yMin + (i * currentH) + skipY, 20);
				}
			}
		}
	}

	/**
	 * Draws a single row of whole, untrimmed tiles at y, starting from the image-width multiple at
	 * or left of x. Trimming depends entirely on the caller's clip, as set in drawFramedBox.
	 */
	private static void tileImageHorizontal(Graphics g, Image source, int x, int y, int w, int h) {
		
		if (source != null) {
			
			final int IMAGE_WIDTH = source.getWidth(),
					IMAGE_HEIGHT = source.getHeight();
			
			final int minX = x / IMAGE_WIDTH * IMAGE_WIDTH;
			final int minY = y;
			
			final int tilesCntX = ((x - minX) + w) / IMAGE_WIDTH + 1;
			final int tilesCntY = 1;
			
			for (int i = 0; i < tilesCntY; i++) {
				
				for (int j = 0; j < tilesCntX; j++) {
				
					g.drawImage(source,
							(minX + (j * IMAGE_WIDTH)), minY + (i * IMAGE_HEIGHT), 20);
					
				}
			}
		}
	}

	/**  
	 * Рисует рамку из спрайтов 4-9 набора стрелок
	 */
	private void drawArrows(Graphics g, int right, int top, int height,
			int thumbOffset) {
		
		// Frames 4 and 5 form the top and frames 6 and 7 the bottom. Frames 8 and 9 sit side by
		// side ending at right, pushed thumbOffset pixels below frame 4.
		arrowSheet.drawFrame(g, 4, right - arrowSheet.frameWidth[8] - arrowSheet.frameWidth[9], top);
		
		arrowSheet.drawFrame(g, 5, right - arrowSheet.frameWidth[8] - arrowSheet.frameWidth[9]
				+ arrowSheet.frameWidth[4], top);
		
		arrowSheet.drawFrame(g, 6, right - arrowSheet.frameWidth[8] - arrowSheet.frameWidth[9],
				top + height - arrowSheet.frameHeight[6]);
		
		arrowSheet.drawFrame(g, 7, right - arrowSheet.frameWidth[8] - arrowSheet.frameWidth[9]
				+ arrowSheet.frameWidth[6],
				top + height - arrowSheet.frameHeight[7]);
		
		arrowSheet.drawFrame(g, 8, right - arrowSheet.frameWidth[8] - arrowSheet.frameWidth[9],
				top + arrowSheet.frameHeight[4] + thumbOffset);
		arrowSheet.drawFrame(g, 9, right - arrowSheet.frameWidth[9],
				top + arrowSheet.frameHeight[4] + thumbOffset);
	}

	//---------------------------------------------------------------------------
	private void drawButtonFrame(Graphics g, int x, int y, int w, int type) {
		
		// type names the left cap frame, type + 1 the right cap, and type + 2 the middle piece
		// tiled between them. The frames of each button style must therefore be consecutive.
		buttonSprites.drawFrame(g, type, x, y);
		buttonSprites.drawFrame(g, type + 1, x + w - buttonSprites.frameWidth[1], y);
		
		drawHorizontalTiles(g, 
				x + buttonSprites.frameWidth[type],
				y,
				x + w - buttonSprites.frameWidth[type + 1],
				buttonSprites.image, buttonSprites.frameX[type + 2],
				buttonSprites.frameY[type + 2],
				buttonSprites.frameWidth[type + 2],
				buttonSprites.frameHeight[type + 2], false);
		
	}

	//-----------------------------------------------------------------------------
	private static void resetClip(Graphics g) {
		// The full 128x160 screen that every screen here is laid out for.
		g.setClip(0, 0, 128, 160);
	}

	/**
	 * Отображает заставку
	 */
	private void drawSplash(Graphics g) {
		
		// The screen is cleared to white first. Without fading, the image is centered with anchor
		// 3 and the method returns.
		g.setClip(0, 0, 128, 160);
		
		g.setColor(0xFFFFFF);
		
		g.fillRect(0, 0, 128, 160);

		if (!fading) {
			
			g.drawImage(splashImage,
					128 / 2,
					160 / 2, 3);
			
			return;
		}

		// Rows alternate between +offset and -offset. With fadeCountdown 18 the offset is 20, so
		// even rows take rowOffsets[1] = -20 and are drawn 20 pixels right of center, while odd
		// rows are drawn 20 pixels left.
		int rowOffsets[] = new int[2];
		
		rowOffsets[0] = (20 - fadeCountdown) * 10;
		rowOffsets[1] = -rowOffsets[0];

		int texW = splashImage.getWidth();
		int texH = splashImage.getHeight();

		// соседние строки сдвигаются в разные стороны
		for (int y = 0; y < texH; y++) {
			
			int delta = rowOffsets[(y + 1) % 2];
			
			// Each pass clips to one screen row and draws the whole image, so only that row shows
			// at its shifted position. The last row's clip is left set.
			g.setClip(0,
					160 / 2 - texH / 2 + y,
					128,
					1);
			g.drawImage(splashImage,
					128 / 2 - delta,
					160 / 2 - texH / 2,
					17);
		}
	}

	/**
	 * Отображает экран с двумя логотипами
	 */
	private void drawBanners(Graphics g) {
		
		g.setClip(0, 0, 128, 160);
		
		g.setColor(0xFFFFFF);
		
		g.fillRect(0, 0, 128, 160);

		// Centers both images plus a 10-pixel gap vertically. With heights 40 and 30, topY = 80 - 40
		// = 40 and bottomY = 90.
		int topY = 160 / 2
                - (topBanner.getHeight() + bottomBanner
                   .getHeight() + 10) /
                                         2;
		int bottomY = topY + topBanner.getHeight() + 10;

		if (!fading) {
			g.drawImage(topBanner, 128 / 2, topY, 17);
			g.drawImage(bottomBanner, 128 / 2, bottomY, 17);
			
			return;
		}
		
		int rowOffsets[] = new int[2];
		
		rowOffsets[0] = (20 - fadeCountdown) * 10;
		rowOffsets[1] = -rowOffsets[0];

		int texW = topBanner.getWidth();
		int texH = topBanner.getHeight();

		// The top banner's even rows use rowOffsets[0], while the bottom banner's even rows use
		// rowOffsets[1], so the two images shift in opposite directions.
		for (int yi = 0; yi < texH; yi++) {
			
			int delta = rowOffsets[yi % 2];
			
			g.setClip(0, topY + yi,
					128, 1);
			
			g.drawImage(topBanner, 128 / 2 - delta, topY, 17);
		}

		texW = bottomBanner.getWidth();
		texH = bottomBanner.getHeight();
		for (int yi = 0; yi < texH; yi++) {
			
			int delta = rowOffsets[(yi + 1) % 2];
			
			g.setClip(0, bottomY + yi,
					128, 1);
			
			g.drawImage(bottomBanner, 128 / 2 - delta, bottomY, 17);
		}
	}

	/**
	 * Отображает картинку по центру белого экрана
	 */
	private void drawBackground(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setColor(0xFFFFFF);
		
		g.fillRect(0, 0, 128, 160);
		
		// Anchor 3 centers the image on the middle of the screen.
		g.drawImage(background, 128 / 2, 160 / 2, 3);
	}
	
	private void drawLoginScreen(Graphics g) {
		
		// The painting order sets what overlaps: background tiles, title, fields, buttons, then
		// the wait dialog above them, and the bottom panel last.
		clearScreen(g);
		
		resetClip(g);

		// рисуем стандартный фон
		tileImage(g, backgroundImage, 0, 0, 128, 160);

		drawTitleBar(g, "Вход в игру");

		// рисуем поля для ввода l/p
		drawLabeledField(g, profileName, screenLabels[0],
				100, 12, 12, screenId == 0, false, false);
		drawLabeledField(g, maskedPassword, screenLabels[1], 100, 12, 46,
				screenId == 1, false, false);

		drawButton(g, commandLabels[2], 75,
				50, 79, screenId == 2, false, false);
		drawButton(g, commandLabels[3], 75,
				50, 104, screenId == 3, false, false);

		if (waitingForServer) drawPortraitDialog(g);

		if (menuState == 0) {
		
			// нижняя панель
			resetClip(g);
			
			drawHorizontalTiles(g, 0,
					160 - bottomBar.frameHeight[2] + bottomBar.frameHeight[16] -
					bottomBar.frameHeight[18],
					128,
					bottomBar.image, bottomBar.frameX[18],
					bottomBar.frameY[18],
					bottomBar.frameWidth[18],
					bottomBar.frameHeight[18], false);

			drawSoftKeyLabel(g, commandLabels[4], true);
			// The right label reads commandLabels[5] while a field is focused and commandLabels[17] on a
			// button.
			drawSoftKeyLabel(g, commandLabels[screenId != 2 && screenId != 3 ? 5 : 17], false);
		}
	}
	
	/**
	 * Uses the same layout as drawLoginScreen, with the fields a few pixels lower, one wider
	 * button, no wait dialog, and commandLabels[6] on the left soft key.
	 */
	private void drawRegisterScreen(Graphics g) {
		
		clearScreen(g);
		
		resetClip(g);

		// рисуем стандартный фон
		tileImage(g, backgroundImage, 0, 0, 128, 160);

		drawTitleBar(g, "Регистрация");

		// рисуем поля для ввода l/p
		drawLabeledField(g, profileName, screenLabels[0],
				100, 12, 15, screenId == 0, false, false);
		drawLabeledField(g, maskedPassword, screenLabels[1], 100, 12, 50,
				screenId == 1, false, false);

		drawButton(g, commandLabels[2], 80,
				45, 85, screenId == 2, false, false);
		
		if (menuState == 0) {
				
			// нижняя панель
			resetClip(g);
			
			drawHorizontalTiles(g, 0,
					160 - bottomBar.frameHeight[2] + bottomBar.frameHeight[16] -
					bottomBar.frameHeight[18],
					128,
					bottomBar.image, bottomBar.frameX[18],
					bottomBar.frameY[18],
					bottomBar.frameWidth[18],
					bottomBar.frameHeight[18], false);
	
			drawSoftKeyLabel(g, commandLabels[6], true);
			// Only button 2 exists on this screen, so commandLabels[17] shows only when it has focus.
			drawSoftKeyLabel(g, commandLabels[screenId != 2 ? 5 : 17], false);
		}
	}

}
