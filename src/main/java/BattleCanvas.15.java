/*
 * Draws the screens of a 128x160 fighting-game canvas and drives its MIDI audio. Three screens are
 * drawn: an item comparison screen with an upper and a lower card box, a profile info screen with
 * stat lines and two progress bars, and an update screen with scrolling text. Each draw method
 * reads shared fields set elsewhere (lists, 1-based selection indices, scroll offsets, profile
 * data, popup flags). Each paints the background, then its content, then overlays, and draws the
 * bottom bar with soft-key labels only when menuState is 0. The static audio helpers work on
 * parallel Player and VolumeControl arrays indexed by slot: loadMidi fills a slot, the start, stop
 * and rewind helpers act on one slot, and releasePlayers frees every slot.
 */
import java.io.ByteArrayInputStream;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Screen state lives in the fields below, and the draw methods only read it, apart from the scroll
 * offsets that the scroll helpers advance. All coordinates are fixed pixel values for a 128x160
 * display.
 */
public final class BattleCanvas extends Canvas implements Runnable {
    public I_Fighters midlet = null;

    public Thread gameThread = null;
    public boolean running = false;

    private Timer timer;
    private FrameTask frameTask;

    private String infoText = "";
    /**
     * Label strings looked up by fixed position. Indices 9 to 17 and 45 are used as stat and bar
     * captions, and getTexts hands the whole array out.
     */
    private String[] screenLabels = new String[53];

    public long elapsedTime = 0L;
    public long sleepTime = 0L;
    public long splashTicks = 0L;
    private long startTime;

    private boolean backHeld = false;
    private boolean rightSoftHeld = false;
    private boolean key2Held = false;

    public RecordStore saveStore = null;
    public RecordStore backupRecordStore = null;
    public int recordCount = 0;
    private int screenId;
    /**
     * Soft-key captions looked up by fixed position. Indices 1, 17, 42, 45, 46 and 47 are chosen
     * depending on the screen state.
     */
    private String[] commandLabels = new String[48];
    /**
     * Horizontal offsets for the upper and lower name lines. They are advanced by scrollTextX and
     * scrollSecondTextX and added to the name's x position inside an 88-pixel clip.
     */
    private int textScrollX = 0;
    private int secondTextScrollX = 0;
    private long lastUpdate = 0L;
    private long frameInterval = 2000L;

    /**
     * Vertical offsets for the upper and lower description blocks, passed to drawTextBlock as the
     * starting scroll position.
     */
    private int textScrollY = 0;
    private int secondTextScrollY = 0;
    private long textScrollYStart = 0L;
    private long animTime = 0L;
    private Image splashImage;

    private Image backgroundImage = null;
    private SpriteSet bottomBar = null;
    private SpriteSet buttonPanel = null;
    private SpriteSet frameSet = null;
    private Image barFillImage = null;
    private Image barImage = null;
    /**
     * Index 0 is used to centre the experience caption and index 1 as the height of every bar
     * clip, so both entries must be set before drawInfoScreen runs.
     */
    public short[] barSizes = null;
    /**
     * scrollOffset is the text start for the update screen, and scrollBarPos is the position
     * passed to drawArrows.
     */
    private int scrollOffset = 0;
    private int scrollBarPos = 0;
    /**
     * Holds Unit objects shown in the lower box and is read through the 1-based
     * selectedMatchIndex.
     */
    public Vector inventory = new Vector<>();

    /**
     * 1-based. A value of 0, or one past the end of inventory, leaves the lower card empty and
     * skips its text.
     */
    public int selectedMatchIndex = 0;
    /**
     * Two currency amounts, drawn next to the matching coinIcons entry.
     */
    public int[] coinAmounts = new int[2];
    private String popupText = null;
    /**
     * Units for the upper box. choiceIndex is 1-based in the same way as selectedMatchIndex.
     */
    public Vector choiceList = new Vector<>();
    public int choiceIndex = 0;
    /**
     * Chooses which box gets the selected frame style and which right soft-key label is shown.
     */
    public boolean upperBoxSelected = true;
    public Image[] coinIcons = new Image[2];
    /**
     * The equipped unit. The upper box matches it by id and the lower box by instanceId.
     */
    public Unit currentUnit = null;
    /**
     * When set, these flags overlay a popup on the comparison screen and switch its soft keys.
     */
    public boolean inAllocation = false;
    public boolean expanded = false;
    public Contestant profile = null;
    /**
     * Experience bounds of the profile's current level, used to scale the experience bar.
     */
    public int profileLevelStartExp = 0;
    public int profileNextLevelExp = 0;
    private boolean confirmed = false;
    /**
     * Five bonuses added to the matching profile stats and also shown in brackets after each
     * total.
     */
    public int[] bonusValues = new int[5];
    /**
     * Only state 0 draws the bottom bar and soft-key labels on these screens.
     */
    private int menuState = 0;
    public boolean waitingForServer = false;

    /**
     * Draws the comparison screen. A centred coin line sits at the top, the upper box shows
     * choiceList[choiceIndex-1] and the lower box shows inventory[selectedMatchIndex-1], each with
     * its name, stat lines and either prices or a description. Popups, the server dialog and the
     * soft keys are drawn last so they sit on top.
     */
    private void drawFightScreen(Graphics graphics) {
        int slot = 0;
        clearScreen(graphics);
        resetClip(graphics);
        tileImage(graphics, backgroundImage, 0, 0, 128, 160);
        // row is screenId minus 33, so screenId 34 gives 1 and screenId 36 gives 3, and both draw
        // untinted card frames. screenId 38 is forced to 10, which selects the tinted frame.
        int row = screenId - 34 + 1;
        if (screenId == 38) {
            row = 10;
        }


        for (int i = 0; i < inventory.size(); i++) {
            inventory.elementAt(i);
            if (i + 1 == selectedMatchIndex) {
                break;
            }
        }
        TextRenderer.setFont(1);
        TextRenderer.setColor(2);
        TextRenderer.setLineSpacing(2);
        int index = 0;
        // Centres the coin line on x 64 by subtracting half the measured line width. For example,
        // a measured width of 60 gives startX 34.
        int startX = (64) - (coinIcons[0].getWidth() + coinIcons[1].getWidth() + TextRenderer.stringWidth("" + coinAmounts[0]) + TextRenderer.stringWidth("" + coinAmounts[0]) + TextRenderer.stringWidth(" ") + 4) / 2;
        // Anchor 20 is TOP|LEFT.
        graphics.drawImage(coinIcons[0], startX, 2, 20);
        int textX = startX + (coinIcons[0].getWidth() + 2);
        TextRenderer.drawString("" + coinAmounts[0], textX + 2, 2 + coinIcons[0].getHeight() / 2 - TextRenderer.lineHeight() / 2, 20);
        // The second icon follows the first amount plus the width of one space.
        int rightCoinX = textX + (TextRenderer.stringWidth(" ") + TextRenderer.stringWidth("" + coinAmounts[0]));
        graphics.drawImage(coinIcons[1], rightCoinX, 2, 20);
        int scoreX = rightCoinX + (coinIcons[1].getWidth() + 2);
        TextRenderer.drawString("" + coinAmounts[1], scoreX, 2 + coinIcons[1].getHeight() / 2 - TextRenderer.lineHeight() / 2, 20);
        Image unitImage = null;
        // tint is taken from the upper unit and drawn with it. It is then overwritten by the lower
        // unit's tint before the lower card is drawn.
        int tint = 0;
        // With choiceIndex 0 or out of range, unitImage stays null and the card frame is drawn
        // with a null image.
        if (choiceIndex > 0 && choiceIndex <= choiceList.size()) {
            Unit unit;
            unitImage = ((unit = (Unit) choiceList.elementAt(choiceIndex - 1)).image);
            tint = unit.tint;
        }
        // upperBoxSelected passes opposite styles to the two boxes (0/1 here, 1/0 below), so exactly one
        // of them is marked.
        drawFramedBox(graphics, 2, 7, 124, 59, 32, 17, (upperBoxSelected ? 0 : 1), false);
        if (row < 10) {
            drawCardFrame(graphics, 8, 16, (byte) 0, unitImage);
        } else {
            drawCardFrameTinted(graphics, 8, 16, (byte) 0, unitImage, tint);
        }
        Image itemImage = null;
        // selectedMatchIndex is 1-based and 0 means no item, so the index check must pass before
        // elementAt(selectedMatchIndex - 1).
        if (inventory.size() > 0 && selectedMatchIndex > 0 && selectedMatchIndex <= inventory.size()) {
            Unit unit;
            itemImage = ((unit = (Unit) inventory.elementAt(selectedMatchIndex - 1)).image);
            tint = unit.tint;
        }
        drawFramedBox(graphics, 2, 66, 124, 59, 32, 17, (upperBoxSelected ? 1 : 0), false);
        if (row < 10) {
            drawCardFrame(graphics, 8, 75, (byte) 0, itemImage);
        } else {
            drawCardFrameTinted(graphics, 8, 75, (byte) 0, itemImage, tint);
        }
        if (choiceIndex > 0 && choiceIndex <= choiceList.size()) {
            TextRenderer.setFont(0);
            TextRenderer.setColor(0);
            TextRenderer.setLineSpacing(2);
            Unit unit = (Unit) choiceList.elementAt(choiceIndex - 1);
            int nameX = (8) + frameSet.frameWidth[0] + 2;
            String unitName = unit.name;
            // The name is clipped to 88 pixels and shifted by textScrollX, so a long name can
            // scroll inside a fixed window.
            graphics.setClip(nameX, 9, 88, TextRenderer.lineHeight());
            if (currentUnit != null && currentUnit.id == unit.id) {
                unitName = (unitName + " (одето)");
            }
            scrollTextX(unitName, 88);
            TextRenderer.drawString(unitName, nameX + textScrollX, 9, 20);
            resetClip(graphics);
            // Stat lines start one line below the name and are pulled up 6 pixels to fit inside
            // the box.
            int lineY = 9 + TextRenderer.lineHeight();
            lineY -= 6;
            TextRenderer.setFont(1);
            TextRenderer.setColor(2);
            // When all five bonuses are nonzero, six stat lines are drawn, so the spacing is
            // tightened to -6 instead of -5.
            if (unit.firstBonus != 0 && unit.secondBonus != 0 && unit.thirdBonus != 0 && unit.fourthBonus != 0 && unit.fifthBonus != 0) {
                TextRenderer.setLineSpacing(-6);
            } else {
                TextRenderer.setLineSpacing(-5);
            }
            TextRenderer.drawString(screenLabels[9] + ":", (((8) + frameSet.frameWidth[0]) + 2), lineY, 20);
            // Anchor 24 is TOP|RIGHT, so every value is right-aligned on x 124.
            TextRenderer.drawString("" + unit.primaryStat, 124, lineY, 24);
            // Items of category 10 and above show plain values and a description
            if (unit.firstBonus != 0) {
                lineY += TextRenderer.lineHeight();
                TextRenderer.drawString(screenLabels[10] + ":", (((8) + frameSet.frameWidth[0]) + 2), lineY, 20);
                TextRenderer.drawString((unit.category >= 10 ? "" : "+") + unit.firstBonus, 124, lineY, 24);
            }
            if (unit.secondBonus != 0) {
                lineY += TextRenderer.lineHeight();
                TextRenderer.drawString(screenLabels[11] + ":", (((8) + frameSet.frameWidth[0]) + 2), lineY, 20);
                TextRenderer.drawString((unit.category >= 10 ? "" : "+") + unit.secondBonus, 124, lineY, 24);
            }
            if (unit.thirdBonus != 0) {
                lineY += TextRenderer.lineHeight();
                TextRenderer.drawString(screenLabels[14] + ":", (((8) + frameSet.frameWidth[0]) + 2), lineY, 20);
                TextRenderer.drawString((unit.category >= 10 ? "" : "+") + unit.thirdBonus, 124, lineY, 24);
            }
            if (unit.fourthBonus != 0) {
                lineY += TextRenderer.lineHeight();
                TextRenderer.drawString(screenLabels[12] + ":", (((8) + frameSet.frameWidth[0]) + 2), lineY, 20);
                TextRenderer.drawString((unit.category >= 10 ? "" : "+") + unit.fourthBonus, 124, lineY, 24);
            }
            if (unit.fifthBonus != 0) {
                lineY += TextRenderer.lineHeight();
                TextRenderer.drawString(screenLabels[13] + ":", (((8) + frameSet.frameWidth[0]) + 2), lineY, 20);
                TextRenderer.drawString((unit.category >= 10 ? "" : "+") + unit.fifthBonus, 124, lineY, 24);
            }
            if (unit.category >= 10) {
                // The description block starts below the last stat line and runs down to y 62. For
                // example, textBottom 40 gives a 22-pixel-high block.
                int textBottom = lineY + (TextRenderer.lineHeight() - TextRenderer.lineSpacing);
                int blockX = (((8) + frameSet.frameWidth[0]) + 2);
                int blockY = textBottom;
                int blockH = 66 - textBottom - 4;
                // The clip and the text area share one width, 124 minus the frame width minus 10,
                // so wrapped text cannot spill past the box edge.
                graphics.setClip(blockX, blockY, (128 - 4) - frameSet.frameWidth[0] - 6 - 4, blockH);
                TextRenderer.setTextArea(blockX, blockY, (128 - 4) - frameSet.frameWidth[0] - 6 - 4, blockH);
                scrollTextVertically(unit.description, blockH);
                TextRenderer.drawTextBlock(unit.description, textScrollY, 20, false);
                resetClip(graphics);
            }
            TextRenderer.setLineSpacing(2);
            int iconX = 0;
            // Price icons are stacked at the left under the card. The second price moves down only
            // if the first was drawn, otherwise it takes the first slot.
            int iconY = (39 + TextRenderer.lineHeight() / 2);
            if (unit.prices[0] != 0) {
                graphics.drawImage(coinIcons[0], (8), iconY, 20);
                int textOffset = 0 + (coinIcons[0].getWidth() + 2);
                TextRenderer.drawString("" + unit.prices[0], (8) + textOffset, iconY + coinIcons[0].getHeight() / 2 - TextRenderer.lineHeight() / 2, 20);
            }
            if (unit.prices[1] != 0) {
                if ((unit.prices[0] != 0)) {
                    iconY += coinIcons[1].getHeight() + 2;
                }
                graphics.drawImage(coinIcons[1], (8), iconY, 20);
                int textOffset = 0 + (coinIcons[1].getWidth() + 2);
                TextRenderer.drawString("" + unit.prices[1], (8) + textOffset, iconY + coinIcons[1].getHeight() / 2 - TextRenderer.lineHeight() / 2, 20);
            }
        }
        if (inventory.size() > 0 && selectedMatchIndex > 0 && selectedMatchIndex <= inventory.size()) {
            TextRenderer.setFont(0);
            TextRenderer.setColor(0);
            TextRenderer.setLineSpacing(2);
            Unit unit = (Unit) inventory.elementAt(selectedMatchIndex - 1);
            int nameX = (8) + frameSet.frameWidth[0] + 2;
            String unitName = unit.name;
            graphics.setClip(nameX, 68, 88, TextRenderer.lineHeight());
            // Matching by instanceId marks only the exact equipped copy, whereas the upper box
            // matches any unit with the same id.
            if (currentUnit != null && currentUnit.instanceId == unit.instanceId) {
                unitName = (unitName + " (одето)");
            }
            scrollSecondTextX(unitName, 88);
            TextRenderer.drawString(unitName, nameX + secondTextScrollX, 68, 20);
            resetClip(graphics);
            int lineY = 68 + TextRenderer.lineHeight();
            lineY -= 6;
            TextRenderer.setFont(1);
            TextRenderer.setColor(2);
            // In the lower box only the first four bonuses decide the tighter spacing.
            if (unit.firstBonus != 0 && unit.secondBonus != 0 && unit.thirdBonus != 0 && unit.fourthBonus != 0) {
                TextRenderer.setLineSpacing(-6);
            } else {
                TextRenderer.setLineSpacing(-5);
            }
            TextRenderer.drawString(screenLabels[9] + ":", (((8) + frameSet.frameWidth[0]) + 2), lineY, 20);
            TextRenderer.drawString("" + unit.primaryStat, 124, lineY, 24);
            if (unit.firstBonus != 0) {
                lineY += TextRenderer.lineHeight();
                TextRenderer.drawString(screenLabels[10] + ":", (((8) + frameSet.frameWidth[0]) + 2), lineY, 20);
                TextRenderer.drawString((unit.category >= 10 ? "" : "+") + unit.firstBonus, 124, lineY, 24);
            }
            if (unit.secondBonus != 0) {
                lineY += TextRenderer.lineHeight();
                TextRenderer.drawString(screenLabels[11] + ":", (((8) + frameSet.frameWidth[0]) + 2), lineY, 20);
                TextRenderer.drawString((unit.category >= 10 ? "" : "+") + unit.secondBonus, 124, lineY, 24);
            }
            if (unit.thirdBonus != 0) {
                lineY += TextRenderer.lineHeight();
                TextRenderer.drawString(screenLabels[14] + ":", (((8) + frameSet.frameWidth[0]) + 2), lineY, 20);
                TextRenderer.drawString((unit.category >= 10 ? "" : "+") + unit.thirdBonus, 124, lineY, 24);
            }
            if (unit.fourthBonus != 0) {
                lineY += TextRenderer.lineHeight();
                TextRenderer.drawString(screenLabels[12] + ":", (((8) + frameSet.frameWidth[0]) + 2), lineY, 20);
                TextRenderer.drawString((unit.category >= 10 ? "" : "+") + unit.fourthBonus, 124, lineY, 24);
            }
            if (unit.fifthBonus != 0) {
                lineY += TextRenderer.lineHeight();
                TextRenderer.drawString(screenLabels[13] + ":", (((8) + frameSet.frameWidth[0]) + 2), lineY, 20);
                TextRenderer.drawString((unit.category >= 10 ? "" : "+") + unit.fifthBonus, 124, lineY, 24);
            }
            if (unit.category >= 10) {
                int textBottom = lineY + (TextRenderer.lineHeight() - TextRenderer.lineSpacing);
                int blockX = (((8) + frameSet.frameWidth[0]) + 2);
                int blockY = textBottom;
                // The lower description ends at y 121, which is 133 minus 8 minus 4. For example,
                // textBottom 100 gives a block 21 pixels high.
                int blockH = 133 - 8 - textBottom - 4;
                graphics.setClip(blockX, blockY, (128 - 4) - frameSet.frameWidth[0] - 6 - 4, blockH);
                TextRenderer.setTextArea(blockX, blockY, (128 - 4) - frameSet.frameWidth[0] - 6 - 4, blockH);
                scrollSecondTextVertically(unit.description, blockH);
                TextRenderer.drawTextBlock(unit.description, secondTextScrollY, 20, false);
                resetClip(graphics);
            }
        }
        // A confirmed allocation uses popup variant 0 and an unconfirmed one uses variant 2. If
        // expanded is also set, a second popup is drawn after it.
        if (inAllocation) {
            if (confirmed) {
                drawPopupMessage(graphics, 1, 0);
            } else {
                drawPopupMessage(graphics, 1, 2);
            }
        }
        if (expanded) {
            drawPopupMessage(graphics, 1, 2);
        }
        if (waitingForServer) {
            drawPortraitDialog(graphics);
        }
        if (menuState == 0) {
            resetClip(graphics);
            // The bar's y is 160 minus frame 2's height, plus frame 16's height, minus frame 18's
            // height. Frame 18 is then tiled across all 128 pixels.
            drawHorizontalTiles(graphics, 0, (160 - bottomBar.frameHeight[2]) + bottomBar.frameHeight[16] - bottomBar.frameHeight[18], 128, bottomBar.sheet, bottomBar.frameX[18], bottomBar.frameY[18], bottomBar.frameWidth[18], bottomBar.frameHeight[18], false);
            // Without popups both soft keys show, and the right one depends on the selected box.
            // An unconfirmed allocation shows only label 17. Every other popup state shows labels
            // 46 and 45. Each return stops the later labels from being drawn over these.
            if (!inAllocation && !expanded) {
                drawSoftKeyLabel(graphics, commandLabels[1], true);
                drawSoftKeyLabel(graphics, commandLabels[(upperBoxSelected ? 42 : 47)], false);
                return;
            }
            if (inAllocation && !confirmed) {
                drawSoftKeyLabel(graphics, commandLabels[17], false);
                return;
            }
            drawSoftKeyLabel(graphics, commandLabels[46], true);
            drawSoftKeyLabel(graphics, commandLabels[45], false);
        }
    }

    /**
     * Draws the profile screen. A name and portrait header is followed by five stat totals with
     * their bonuses, a health bar, the score row and an experience bar whose fill shows progress
     * within the current level.
     */
    private void drawInfoScreen(Graphics graphics) {
        clearScreen(graphics);
        resetClip(graphics);
        tileImage(graphics, backgroundImage, 0, 0, 128, 160);
        drawTitleBar(graphics, "Информация");
        TextRenderer.drawString(profile.name, 41 + 2, 13, 20);
        drawImageRegion(graphics, profile.portrait, 5, 14, 36, 25, 18, 0);
        TextRenderer.setFont(1);
        TextRenderer.setColor(2);
        TextRenderer.setLineSpacing(-2);
        int slot = 0;

        TextRenderer.drawString(screenLabels[9], 45 - 2, 22 + 1, 20);
        TextRenderer.drawString("" + profile.primaryStat, 128 - 2, 22 + 1, 24);
        int firstStatY = 23 + TextRenderer.lineHeight();
        TextRenderer.drawString(screenLabels[10], 45 - 2, firstStatY, 20);
        // Shows total then bonus. For example, firstStat 10 with bonus 3 prints "13[3]".
        TextRenderer.drawString("" + (profile.firstStat + bonusValues[0]) + "[" + bonusValues[0] + "]", 128 - 2, firstStatY, 24);
        int secondStatY = firstStatY + TextRenderer.lineHeight();
        TextRenderer.drawString(screenLabels[11], 45 - 2, secondStatY, 20);
        TextRenderer.drawString("" + (profile.secondStat + bonusValues[1]) + "[" + bonusValues[1] + "]", 128 - 2, secondStatY, 24);
        int thirdStatY = secondStatY + TextRenderer.lineHeight();
        TextRenderer.drawString(screenLabels[14], 7 - 2, thirdStatY, 20);
        TextRenderer.drawString("" + (profile.thirdStat + bonusValues[2]) + "[" + bonusValues[2] + "]", 128 - 2, thirdStatY, 24);
        int fourthStatY = thirdStatY + TextRenderer.lineHeight();
        TextRenderer.drawString(screenLabels[12], 7 - 2, fourthStatY, 20);
        TextRenderer.drawString("" + (profile.fourthStat + bonusValues[3]) + "[" + bonusValues[3] + "]", 128 - 2, fourthStatY, 24);
        int fifthStatY = fourthStatY + TextRenderer.lineHeight();
        TextRenderer.drawString(screenLabels[13], 7 - 2, fifthStatY, 20);
        TextRenderer.drawString("" + (profile.fifthStat + bonusValues[4]) + "[" + bonusValues[4] + "]", 128 - 2, fifthStatY, 24);
        resetClip(graphics);
        int barY = fifthStatY + (TextRenderer.lineHeight() + 3);
        // The empty bar image is drawn first. The clip is then narrowed to the filled width and
        // the fill image drawn over it, so the fill is cropped, not scaled.
        drawSegmentedBar(graphics, barImage, 7 - 2 + TextRenderer.stringWidth(screenLabels[17]) + 10, barY, 123);
        int barX = 7 - 2 + TextRenderer.stringWidth(screenLabels[17]) + 10;
        int fillW = 0;
        if (profile.maxHealth != 0) {
            // Multiplying before dividing keeps integer precision. For example, barX 50 with
            // health 30 of 60 gives 73*30/60, which is 36 pixels. A maxHealth of 0 leaves the fill
            // width at 0.
            fillW = (123 - barX) * profile.health / profile.maxHealth;
        }
        graphics.setClip(barX, barY, fillW, barSizes[1]);
        drawSegmentedBar(graphics, barFillImage, barX, barY, 123);
        int labelRight = 7 - 2 + TextRenderer.stringWidth(screenLabels[17]) + 10;
        graphics.setClip(labelRight, barY, 123 - labelRight, barSizes[1]);
        int valueY = barY + (barSizes[1] / 2 - TextRenderer.lineHeight() / 2 - 2);
        // Anchor 17 is TOP|HCENTER, which centres the health numbers over the bar's span.
        TextRenderer.drawString("" + profile.health + " / " + profile.maxHealth, labelRight + (123 - labelRight) / 2, valueY, 17);
        resetClip(graphics);


        // The caption is drawn at the same y as the numbers inside the health bar, so it lines up
        // with that row.
        TextRenderer.drawString(screenLabels[45], 7 - 2, valueY, 20);
        int rowY = valueY + (TextRenderer.lineHeight() + 1);
        TextRenderer.drawString(screenLabels[15] + " " + screenLabels[16], 7 - 2, rowY, 20);
        TextRenderer.drawString("" + profile.score, 123, rowY, 24);
        int expBarY = rowY + (TextRenderer.lineHeight() + 1);
        // The caption is centred vertically against barSizes[0], while the bar clips use
        // barSizes[1].
        TextRenderer.drawString(screenLabels[17], 7 - 2, expBarY + barSizes[0] / 2 - TextRenderer.lineHeight() / 2 - 2, 20);
        drawSegmentedBar(graphics, barImage, 7 - 2 + TextRenderer.stringWidth(screenLabels[17]) + 10, expBarY, 123);
        int expBarX = 7 - 2 + TextRenderer.stringWidth(screenLabels[17]) + 10;
        int expFillW = 0;
        // Progress is shown within the range from profileLevelStartExp to profileNextLevelExp
        if (profileNextLevelExp - profileLevelStartExp != 0) {
            // Example: profileLevelStartExp 100, profileNextLevelExp 200 and experience 150 fill half of the span.
            expFillW = (123 - expBarX) * (profile.experience - profileLevelStartExp) / (profileNextLevelExp - profileLevelStartExp);
        }
        // The experience bar uses the same draw, clip, fill and centred-text sequence as the
        // health bar, but fills with expFillW.
        graphics.setClip(expBarX, expBarY, expFillW, barSizes[1]);
        drawSegmentedBar(graphics, barFillImage, expBarX, expBarY, 123);
        int expBarLeft = 7 - 2 + TextRenderer.stringWidth(screenLabels[17]) + 10;
        graphics.setClip(expBarLeft, expBarY, 123 - expBarLeft, barSizes[1]);
        TextRenderer.drawString("" + profile.experience + " / " + profileNextLevelExp, expBarLeft + (123 - expBarLeft) / 2, expBarY + barSizes[1] / 2 - TextRenderer.lineHeight() / 2 - 2, 17);
        resetClip(graphics);
        if (waitingForServer) {
            drawPortraitDialog(graphics);
        }
        if (menuState == 0) {
            resetClip(graphics);
            drawHorizontalTiles(graphics, 0, (160 - bottomBar.frameHeight[2]) + bottomBar.frameHeight[16] - bottomBar.frameHeight[18], 128, bottomBar.sheet, bottomBar.frameX[18], bottomBar.frameY[18], bottomBar.frameWidth[18], bottomBar.frameHeight[18], false);
            drawSoftKeyLabel(graphics, commandLabels[1], true);
        }
    }

    /**
     * Draws the update screen: the title, the scroll arrows and infoText wrapped inside a 118x100
     * area starting at y 25, then the same overlay and soft-key steps as the other screens.
     */
    private void drawUpdateScreen(Graphics graphics) {
        clearScreen(graphics);
        resetClip(graphics);
        tileImage(graphics, backgroundImage, 0, 0, 128, 160);
        drawTitleBar(graphics, "Обновление");
        drawArrows(graphics, 128, 25, 100, scrollBarPos);
        TextRenderer.setFont(0);
        TextRenderer.setTextArea(5, 25, 118, 100);
        // The text block starts at scrollOffset inside a fixed 118x100 area, and the arrows drawn
        // above reflect scrollBarPos.
        TextRenderer.drawTextBlock(infoText, scrollOffset, 20, false);
        if (waitingForServer) {
            drawPortraitDialog(graphics);
        }
        if (menuState == 0) {
            resetClip(graphics);
            drawHorizontalTiles(graphics, 0, (160 - bottomBar.frameHeight[2]) + bottomBar.frameHeight[16] - bottomBar.frameHeight[18], 128, bottomBar.sheet, bottomBar.frameX[18], bottomBar.frameY[18], bottomBar.frameWidth[18], bottomBar.frameHeight[18], false);
            drawSoftKeyLabel(graphics, commandLabels[46], true);
            drawSoftKeyLabel(graphics, commandLabels[45], false);
        }
    }

    /**
     * The loop count is set before start(). If the player is already started, setLoopCount throws,
     * and the catch then skips start(). A null slot is ignored.
     */
    private static void startPlayer(int index, int loops, Player[] players) {
        try {
            // A non-positive count means loop forever
            if (loops <= 0) {
                loops = -1;
            }
            if (players[index] != null) {
                players[index].setLoopCount(loops);
                players[index].start();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A null slot or a failed stop is ignored, so a missing sound cannot interrupt drawing or
     * input handling.
     */
    private static void stopPlayer(int index, Player[] players) {
        try {
            if (players[index] != null) {
                players[index].stop();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * State 0 is Player.CLOSED, which is skipped. Otherwise the player is stopped, deallocated to
     * free its resources, and rewound so the next start plays from the beginning.
     */
    private void releasePlayer(int index, Player[] players) {
        try {
            if (players[index] != null && players[index].getState() != 0) {
                players[index].stop();
                players[index].deallocate();
                rewindPlayer(index, players);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A closed player cannot be restarted, and its array entry stays non-null after close.
     */
    private static void closePlayer(int index, Player[] players) {
        try {
            if (players[index] != null) {
                players[index].close();
            }
        } catch (Exception ignored) {
        }
    }

    private static void rewindPlayer(int index, Player[] players) {
        try {
            if (players[index] != null) {
                players[index].setMediaTime(0L);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Muting also forces the level to 0. Unmuting sets the given level on every non-null control.
     * A failure on one control does not stop the loop.
     */
    private static void setVolume(boolean mute, int level, VolumeControl[] controls) {
        for (int index = 0; index < controls.length; index++) {
            if (controls[index] != null) {
                try {
                    controls[index].setMute(mute);
                    if (mute) {
                        controls[index].setLevel(0);
                    } else {
                        controls[index].setLevel(level);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Each occupied slot is released first and then closed, so resources are freed before the
     * player is discarded.
     */
    private void releasePlayers(Player[] players) {
        for (int index = 0; index < players.length; index++) {
            if (players[index] != null) {
                releasePlayer(index, players);
                closePlayer(index, players);
            }
        }
    }

    /**
     * Builds a MIDI player from the bytes and realizes it, which must happen before getControl can
     * return a VolumeControl. The control may be null if volume is unsupported. If createPlayer
     * throws, the slot keeps its old player, and if realize throws, the player is stored without a
     * control.
     */
    private static void loadMidi(byte[] data, int index, Player[] players, VolumeControl[] controls, int volume) {
        try {
            players[index] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            players[index].realize();
            controls[index] = (VolumeControl) players[index]
                    .getControl("javax.microedition.media.control.VolumeControl");
            if (controls[index] != null) {
                controls[index].setLevel(volume);
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Static accessor used to read the private screen id from outside.
     */
    public static int getScreenId(BattleCanvas canvas) {
        return canvas.screenId;
    }

    /**
     * Assigns the popup text and returns the same string, so the call can be used as a value.
     */
    public static String setPopupText(BattleCanvas canvas, String s) {
        return canvas.popupText = s;
    }

    /**
     * Returns the label array itself, so changes made by the caller show up in later draws.
     */
    public static String[] getTexts(BattleCanvas canvas) {
        return canvas.screenLabels;
    }
}
