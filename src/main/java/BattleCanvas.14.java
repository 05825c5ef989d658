/*
 * Draws the menu and lobby screens of a battle client on a fixed 128×160 canvas: a loading bar,
 * the chat user list, the create-battle and find-battle forms, the list of open battles, and two
 * team lobby views. Each screen method clears the display, tiles the background, draws a title bar
 * and its own content, then any overlays, and finally the soft-key bar, so later layers always
 * cover earlier ones. The methods share state kept in fields: screenId picks the focused form
 * field or popup entry, the selection and scroll fields place the lists, and label tables supply
 * most of the text. Drawing the chat list also writes chatScrollOffset and scrollBarPosition, so
 * the scroll state stays in step with the selection on every repaint.
 */
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends Canvas implements Runnable {
    public I_Fighters midlet = null;
    public Thread gameThread = null;
    public boolean running = false;
    private Timer timer;
    private boolean initialized = false;
    /**
     * Text table read by fixed index; for example 18 and 19 caption the team-size and battle-type
     * rows, 21 onward name team sizes, and 24 onward name battle types.
     */
    private String[] screenLabels = new String[53];
    public long startTime = 0L;
    private boolean movedLeft = false;
    private long lastActivityTime;
    private boolean leftWasHeld = false;
    private boolean downWasPressed = false;
    private boolean confirmDelete = false;
    private boolean buttonLocked = false;
    private boolean selectButtonPressed = false;
    /**
     * Id of the focused form field or popup entry; each draw method compares it with its own ids
     * (32–33 chat popup, 39–45 form fields) to choose the highlighted look.
     */
    private int screenId;
    /**
     * Soft-key and popup label table; indexes 1, 6, 17 and 43 feed the two soft keys, and 35 and
     * 44 feed the chat popup.
     */
    private String[] commandLabels = new String[48];
    /**
     * Horizontal shift written by scrollTextX and applied only to the selected battle's name.
     */
    private int textScrollX = 0;
    private long lastTickTime = 0L;
    private Image backgroundImage = null;
    private Image[] buttonImages = new Image[4];
    private SpriteSheet bottomBarSheet = null;
    private SpriteSheet fieldSheet = null;
    private SpriteSheet arrowSheet = null;
    private SpriteSheet popupSheet = null;
    private SpriteSheet popupItemSheet = null;
    private SpriteSheet buttonSheet = null;
    public Font bigFont;
    /**
     * Vertical shift added to every battle-list row before drawing, so rows move inside the fixed
     * 113 px window.
     */
    private int battleListOffset = 0;
    /**
     * Thumb position passed to drawArrows; the chat list recomputes it, while the battle list
     * draws whatever value is stored here.
     */
    private int scrollBarPosition = 0;
    /**
     * Holds UserEntry objects whose name and level make up the chat rows.
     */
    public Vector chatUsers = new Vector();
    /**
     * One-based chat row selection: value 1 highlights the first user and 0 highlights no row.
     */
    public int currentSelected = 0;
    private Image loadingBarImage = null;
    /**
     * Percentage from 0 to 100 that sets how much of the loading bar is shown.
     */
    private int loadingProgress = 0;
    /**
     * Players per team; the forms map it to label 21 + teamSize − 1, and the find form shows "-"
     * when it is 0.
     */
    private int teamSize = 0;
    /**
     * Battle-type choice used as an offset from label 24; the find form shows "-" when it is -1.
     */
    private int battleType = 0;
    private int minLevel = 1;
    private int maxLevel = 1;
    /**
     * Index into stakeValues, so it must stay between 0 and 3.
     */
    private int stakeIndex = 0;
    private int menuTextColor = 11428709;
    private Image iconsImage = null;
    /**
     * Parallel source rectangles in iconsImage: slot 0 is the lock icon and slots 1–4 are
     * battle-type icons reached as battleType + 1.
     */
    public int[] iconSrcX = new int[5];
    public int[] iconSrcY = new int[5];
    public int[] iconWidth = new int[5];
    public int[] iconHeight = new int[5];
    /**
     * Index into battles of the highlighted row; the joined lobby also reads its team size from
     * this entry.
     */
    public int selectedBattle = 0;
    /**
     * Highlighted entry of the joined-lobby options popup, 0 or 1.
     */
    public int selectedOption = 0;
    public boolean optionsMenuOpen = false;
    public boolean lobbyLocked = false;
    /**
     * UserEntry objects in the current lobby; each secondTeam flag sends that user to the lower
     * panel.
     */
    public Vector battleParticipants = new Vector();
    public boolean chatMenuOpen = false;
    /**
     * Vertical shift of the chat rows, recomputed on each repaint so the selected row stays inside
     * the 108 px window.
     */
    public int chatScrollOffset = 0;
    public Vector battles = new Vector();
    /**
     * Stake amounts the find form can show; stakeIndex chooses one.
     */
    public byte[] stakeValues = {10, 20, 50, 100};
    private SpriteSheet avatarSheet = null;
    public String inputText = "";
    public String extraInputText = "";
    /**
     * Soft-key bar and labels are drawn only while this is 0.
     */
    private int menuState = 0;
    /**
     * While true, each screen except the loading bar and the creator's lobby draws
     * drawPortraitDialog over its content.
     */
    public boolean waitingForServer = false;

    /**
     * Draws a white screen with a centred outlined bar and reveals the bar image from the left in
     * proportion to loadingProgress.
     */
    private void drawLoadingScreen(Graphics graphics) {
        clearScreen(graphics);
        resetClip(graphics);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(0);
        // Centring on (64, 80) uses half the image size; the outline is one pixel smaller so it
        // sits on the image edge.
        graphics.drawRect(64 - loadingBarImage.getWidth() / 2, 80 - loadingBarImage.getHeight() / 2,
                loadingBarImage.getWidth() - 1, loadingBarImage.getHeight() - 1);
        // only the loaded percentage of the bar is visible
        graphics.setClip(64 - loadingBarImage.getWidth() / 2, 80 - loadingBarImage.getHeight() / 2,
                loadingBarImage.getWidth() * loadingProgress / 100, loadingBarImage.getHeight());
        // Anchor 20 is TOP|LEFT. With a 100 px bar and progress 50 the clip set above is 50 px
        // wide, so only the left half shows. The clip is left in place for whoever draws next.
        graphics.drawImage(loadingBarImage, 64 - loadingBarImage.getWidth() / 2, 80 - loadingBarImage.getHeight() / 2, 20);
    }

    /**
     * Draws the scrollable chat user list, the scroll arrows, an optional two-entry popup, the
     * waiting dialog and the soft keys, in that order so each layer covers the one before.
     */
    private void drawChatUserList(Graphics graphics) {
        int counter = 0;
        clearScreen(graphics);
        resetClip(graphics);
        tileImage(graphics, backgroundImage, 0, 0, 128, 160);
        drawTitleBar(graphics, "\u0427\u0430\u0442");
        TextRenderer.drawString("\u0421\u043f\u0438\u0441\u043e\u043a \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u0435\u0439",
                64, 12, 17);
        // Clip leaves room at the right edge for the scroll arrows and confines rows to the band
        // from y 25 to 133.
        graphics.setClip(0, 25, 128 - arrowSheet.frameWidth[9], 108);
        int userCount = chatUsers.size();
        // Each row is the font height plus 4 px, and the text sits 2 px below the row top.
        int rowHeight = bigFont.getHeight() + 4;
        graphics.setColor(16777215);
        graphics.setFont(bigFont);
        int rowY = 25;
        int offset = 0;
        // Highlight width shrinks by the two arrow frame widths so the bar does not run under the
        // arrows.
        int highlightWidth = 118 - arrowSheet.frameWidth[8] - arrowSheet.frameWidth[9];
        // keep the selected row inside the visible area
        if (currentSelected * rowHeight + chatScrollOffset > 108) {
            // Aligns the selected row's bottom with the window bottom. With rowHeight 16 and
            // currentSelected 8, the row bottom is 128 > 108, so the offset becomes -20 and the
            // row spans 92 to 108.
            chatScrollOffset = 108 - currentSelected * rowHeight;
        } else if (currentSelected > 0 && (currentSelected - 1) * rowHeight + chatScrollOffset < 0) {
            // Aligns the selected row's top with the window top when it has scrolled above it; the
            // currentSelected > 0 guard stops a negative row index when nothing is selected.
            chatScrollOffset = -(currentSelected - 1) * rowHeight;
        }
        for (int userIndex = 0; userIndex < userCount; userIndex++) {
            // currentSelected is one-based, so list index 0 matches selection 1.
            if (userIndex + 1 == currentSelected) {
                graphics.setColor(1526346);
                graphics.fillRect(10, rowY + chatScrollOffset, highlightWidth - 10, rowHeight);
                graphics.setColor(16777215);
            }
            UserEntry user = (UserEntry) chatUsers.elementAt(userIndex);
            // Anchor 20 is TOP|LEFT; the offset moves the row up or down with the scroll.
            graphics.drawString(new StringBuffer().append(user.name).append(" [").append(user.level).append("]").toString(), 10,
                    rowY + 2 + chatScrollOffset, 20);
            rowY += rowHeight;
        }
        // Length of the track the thumb can travel: the window height minus the arrow and thumb
        // frames.
        int trackLength = 108 - arrowSheet.frameHeight[4] - arrowSheet.frameHeight[6] - arrowSheet.frameHeight[8];
        // Maps scroll distance to thumb travel. With 10 rows of 16 px the content is 160 px, 52 px
        // taller than the window; at offset -20 and a track of 80 the thumb sits at 20 × 80 / 52 =
        // 30. When everything fits, the thumb stays at 0.
        scrollBarPosition = rowHeight * userCount > 108 ? -chatScrollOffset * trackLength / (rowHeight * userCount - 108) : 0;
        // Clip is reset first because the arrows lie outside the list clip set above.
        resetClip(graphics);
        drawArrows(graphics, 128, 25, 108, scrollBarPosition);
        // Popup is drawn after the list so it covers the rows; its two entries are laid out one
        // line height apart inside the frame's border.
        if (chatMenuOpen) {
            drawFrameBorder(graphics, 20, 50, 87, 60);
            int itemWidth = 87 - popupSheet.frameWidth[2] - popupSheet.frameWidth[4];
            int itemY = 50 + popupSheet.frameHeight[0] + popupItemSheet.frameHeight[0];
            TextRenderer.setFont(1);
            int lineHeight = TextRenderer.getLineHeight();
            int itemX = 20 + popupSheet.frameWidth[2];
            // screenId values 32 and 33 mark the two chat popup entries. Other screens use
            // other values, such as 39–45, for their fields.
            drawTextBox(graphics, itemWidth, lineHeight, itemX, itemY, menuTextColor, commandLabels[35], 1, screenId == 32);
            drawTextBox(graphics, itemWidth, lineHeight, itemX, itemY + lineHeight, menuTextColor, commandLabels[44], 1, screenId == 33);
        }
        // Waiting dialog comes after the popup so it sits on top of everything except the soft
        // keys.
        if (waitingForServer) {
            drawPortraitDialog(graphics);
        }
        // Bottom strip is tiled across the full width before the soft-key labels are written on
        // it.
        if (menuState == 0) {
            resetClip(graphics);
            drawHorizontalTiles(graphics, 0, 160 - bottomBarSheet.frameHeight[2] + bottomBarSheet.frameHeight[16] - bottomBarSheet.frameHeight[18], 128,
                    bottomBarSheet.image, bottomBarSheet.frameX[18], bottomBarSheet.frameY[18],
                    bottomBarSheet.frameWidth[18], bottomBarSheet.frameHeight[18], false);
            // With the popup open the keys switch to labels 6 and 17; otherwise they show 1 and
            // 43.
            drawSoftKeyLabel(graphics, commandLabels[chatMenuOpen ? 6 : 1], true);
            drawSoftKeyLabel(graphics, commandLabels[chatMenuOpen ? 17 : 43], false);
        }
    }

    /**
     * Draws the create-battle form: team size, battle type, minimum and maximum level boxes, and
     * two text fields, each focused when screenId equals its id from 40 to 45.
     */
    private void drawCreateBattle(Graphics graphics) {
        clearScreen(graphics);
        resetClip(graphics);
        tileImage(graphics, backgroundImage, 0, 0, 128, 160);
        drawTitleBar(graphics, "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u0431\u043e\u0439");
        TextRenderer.setFont(1);
        TextRenderer.setColor(2);
        TextRenderer.setStyle(2);
        TextRenderer.drawString(screenLabels[18], 2, 13 + fieldSheet.frameHeight[1], 6);
        // teamSize is one-based here, so 1 selects label 21 and 3 selects label 23; it must be at
        // least 1 on this screen.
        drawLabeledField(graphics, screenLabels[21 + teamSize - 1], 80, 41, 13, screenId == 40, false, true);
        TextRenderer.drawString(screenLabels[19], 2, 37 + fieldSheet.frameHeight[1], 6);
        // battleType is added straight to label 24, so 0 selects label 24.
        drawLabeledField(graphics, screenLabels[24 + battleType], 80, 41, 37, screenId == 41, false, true);
        TextRenderer.drawString(screenLabels[41], 22 - arrowSheet.frameWidth[1] - 4, 58 + arrowSheet.frameHeight[0] + arrowSheet.frameHeight[1], 10);
        TextRenderer.drawString(screenLabels[42], 80 - arrowSheet.frameWidth[1] - 4, 58 + arrowSheet.frameHeight[0] + arrowSheet.frameHeight[1], 10);
        // Focused level boxes use images 0 and 1, unfocused ones 2 and 3, for the upper and lower
        // bands.
        int minTopImage = screenId == 42 ? 0 : 2;
        int minBottomImage = screenId == 42 ? 1 : 3;
        // Upper 11 px band clipped to the inner width, which is the frame width minus its left and
        // right edge widths, so the fill does not spill under the frame.
        graphics.setClip(22 + buttonSheet.frameWidth[4], 58 + buttonSheet.frameHeight[0],
                buttonSheet.frameWidth[0] - buttonSheet.frameWidth[4] - buttonSheet.frameWidth[3], 11);
        tileImageClipped(graphics, buttonImages[minTopImage], 22 + buttonSheet.frameWidth[4], 58 + buttonSheet.frameHeight[0],
                buttonSheet.frameWidth[0] - buttonSheet.frameWidth[4] - buttonSheet.frameWidth[3], 11);
        // Lower 9 px band sits directly under the upper one and is filled with the second image.
        graphics.setClip(22 + buttonSheet.frameWidth[4], 58 + buttonSheet.frameHeight[0] + 11,
                buttonSheet.frameWidth[0] - buttonSheet.frameWidth[4] - buttonSheet.frameWidth[3], 9);
        tileImageHorizontal(graphics, buttonImages[minBottomImage], 22 + buttonSheet.frameWidth[4], 58 + buttonSheet.frameHeight[0] + 11,
                buttonSheet.frameWidth[0] - buttonSheet.frameWidth[4] - buttonSheet.frameWidth[3], 9);
        resetClip(graphics);
        // Frame is drawn after both fills so its edges cover the fill borders.
        drawCardFrame(graphics, 22, 58, (byte) 3, null);
        // Value is centred on the box: half the frame width across, and half the summed frame
        // heights down.
        TextRenderer.drawString(new StringBuffer().append("").append(minLevel).toString(), 22 + buttonSheet.frameWidth[0] / 2,
                58 + (buttonSheet.frameHeight[0] + buttonSheet.frameHeight[1] + buttonSheet.frameHeight[3] + buttonSheet.frameHeight[5]) / 2, 3);
        // Maximum-level box repeats the same layout 58 px to the right, focused under id 43.
        int maxTopImage = screenId == 43 ? 0 : 2;
        int maxBottomImage = screenId == 43 ? 1 : 3;
        graphics.setClip(80 + buttonSheet.frameWidth[4], 58 + buttonSheet.frameHeight[0],
                buttonSheet.frameWidth[0] - buttonSheet.frameWidth[4] - buttonSheet.frameWidth[3], 11);
        tileImageClipped(graphics, buttonImages[maxTopImage], 80 + buttonSheet.frameWidth[4], 58 + buttonSheet.frameHeight[0],
                buttonSheet.frameWidth[0] - buttonSheet.frameWidth[4] - buttonSheet.frameWidth[3], 11);
        graphics.setClip(80 + buttonSheet.frameWidth[4], 58 + buttonSheet.frameHeight[0] + 11,
                buttonSheet.frameWidth[0] - buttonSheet.frameWidth[4] - buttonSheet.frameWidth[3], 9);
        tileImageHorizontal(graphics, buttonImages[maxBottomImage], 80 + buttonSheet.frameWidth[4], 58 + buttonSheet.frameHeight[0] + 11,
                buttonSheet.frameWidth[0] - buttonSheet.frameWidth[4] - buttonSheet.frameWidth[3], 9);
        resetClip(graphics);
        drawCardFrame(graphics, 80, 58, (byte) 3, null);
        TextRenderer.drawString(new StringBuffer().append("").append(maxLevel).toString(), 80 + buttonSheet.frameWidth[0] / 2,
                58 + (buttonSheet.frameHeight[0] + buttonSheet.frameHeight[1] + buttonSheet.frameHeight[3] + buttonSheet.frameHeight[5]) / 2, 3);
        // Two small-text label lines are written on either side of the field's middle row, one
        // above and one below.
        TextRenderer.drawSmallString(screenLabels[34], 2, 80 + fieldSheet.frameHeight[1] + 2, 36);
        TextRenderer.drawSmallString(screenLabels[35], 2, 80 + fieldSheet.frameHeight[1] - 2, 20);
        // Text field focused under id 44; false in the last argument marks it as plain text,
        // unlike the three choice fields above.
        drawLabeledField(graphics, inputText, 80, 41, 80, screenId == 44, false, false);
        TextRenderer.drawSmallString(screenLabels[36], 2, 104 + fieldSheet.frameHeight[1] + 2, 36);
        TextRenderer.drawSmallString(screenLabels[37], 2, 104 + fieldSheet.frameHeight[1] - 2, 20);
        // Second text field with id 45 appears only on this form.
        drawLabeledField(graphics, extraInputText, 80, 41, 104, screenId == 45, false, false);
        // Waiting dialog covers the form while a request is pending.
        if (waitingForServer) {
            drawPortraitDialog(graphics);
        }
        if (menuState == 0) {
            resetClip(graphics);
            drawHorizontalTiles(graphics, 0, 160 - bottomBarSheet.frameHeight[2] + bottomBarSheet.frameHeight[16] - bottomBarSheet.frameHeight[18], 128,
                    bottomBarSheet.image, bottomBarSheet.frameX[18], bottomBarSheet.frameY[18],
                    bottomBarSheet.frameWidth[18], bottomBarSheet.frameHeight[18], false);
            drawSoftKeyLabel(graphics, commandLabels[1], true);
            drawSoftKeyLabel(graphics, commandLabels[17], false);
        }
    }

    /**
     * Draws the find-battle form: stake, team size, battle type, level range and one text field,
     * with focus ids 39 to 44.
     */
    private void drawFindBattle(Graphics graphics) {
        clearScreen(graphics);
        resetClip(graphics);
        tileImage(graphics, backgroundImage, 0, 0, 128, 160);
        drawTitleBar(graphics, "\u041d\u0430\u0439\u0442\u0438 \u0431\u043e\u0439");
        TextRenderer.setFont(1);
        TextRenderer.setColor(2);
        TextRenderer.setStyle(2);
        TextRenderer.drawSmallString(screenLabels[39], 2, 13 + fieldSheet.frameHeight[1] + 2, 36);
        TextRenderer.drawSmallString(screenLabels[40], 2, 13 + fieldSheet.frameHeight[1] - 2, 20);
        // Shows the stake amount itself, not a label, so stakeIndex must be between 0 and 3.
        drawLabeledField(graphics, new StringBuffer().append("").append(stakeValues[stakeIndex]).toString(), 80, 41, 13, screenId == 39, false, true);
        TextRenderer.drawString(screenLabels[18], 2, 37 + fieldSheet.frameHeight[1], 6);
        // Team size 0 shows "-"; any other value picks label 21 + teamSize − 1 as on the create
        // form.
        drawLabeledField(graphics, teamSize > 0 ? screenLabels[21 + teamSize - 1] : "-", 80, 41, 37, screenId == 40, false, true);
        TextRenderer.drawString(screenLabels[19], 2, 61 + fieldSheet.frameHeight[1], 6);
        // Battle type -1 shows "-"; 0 and above index from label 24.
        drawLabeledField(graphics, battleType > -1 ? screenLabels[24 + battleType] : "-", 80, 41, 61, screenId == 41, false, true);
        // Rows here sit lower than on the create form (level boxes at 83 instead of 58) because
        // the stake row is added on top.
        TextRenderer.drawString(screenLabels[41], 22 - arrowSheet.frameWidth[1] - 4, 83 + arrowSheet.frameHeight[0] + arrowSheet.frameHeight[1], 10);
        TextRenderer.drawString(screenLabels[42], 80 - arrowSheet.frameWidth[1] - 4, 83 + arrowSheet.frameHeight[0] + arrowSheet.frameHeight[1], 10);
        int minTopImage = screenId == 42 ? 0 : 2;
        int minBottomImage = screenId == 42 ? 1 : 3;
        graphics.setClip(22 + buttonSheet.frameWidth[4], 83 + buttonSheet.frameHeight[0],
                buttonSheet.frameWidth[0] - buttonSheet.frameWidth[4] - buttonSheet.frameWidth[3], 11);
        tileImageClipped(graphics, buttonImages[minTopImage], 22 + buttonSheet.frameWidth[4], 83 + buttonSheet.frameHeight[0],
                buttonSheet.frameWidth[0] - buttonSheet.frameWidth[4] - buttonSheet.frameWidth[3], 11);
        graphics.setClip(22 + buttonSheet.frameWidth[4], 83 + buttonSheet.frameHeight[0] + 11,
                buttonSheet.frameWidth[0] - buttonSheet.frameWidth[4] - buttonSheet.frameWidth[3], 9);
        tileImageHorizontal(graphics, buttonImages[minBottomImage], 22 + buttonSheet.frameWidth[4], 83 + buttonSheet.frameHeight[0] + 11,
                buttonSheet.frameWidth[0] - buttonSheet.frameWidth[4] - buttonSheet.frameWidth[3], 9);
        resetClip(graphics);
        drawCardFrame(graphics, 22, 83, (byte) 3, null);
        TextRenderer.drawString(new StringBuffer().append("").append(minLevel).toString(), 22 + buttonSheet.frameWidth[0] / 2,
                83 + (buttonSheet.frameHeight[0] + buttonSheet.frameHeight[1] + buttonSheet.frameHeight[3] + buttonSheet.frameHeight[5]) / 2, 3);
        int maxTopImage = screenId == 43 ? 0 : 2;
        int maxBottomImage = screenId == 43 ? 1 : 3;
        graphics.setClip(80 + buttonSheet.frameWidth[4], 83 + buttonSheet.frameHeight[0],
                buttonSheet.frameWidth[0] - buttonSheet.frameWidth[4] - buttonSheet.frameWidth[3], 11);
        tileImageClipped(graphics, buttonImages[maxTopImage], 80 + buttonSheet.frameWidth[4], 83 + buttonSheet.frameHeight[0],
                buttonSheet.frameWidth[0] - buttonSheet.frameWidth[4] - buttonSheet.frameWidth[3], 11);
        graphics.setClip(80 + buttonSheet.frameWidth[4], 83 + buttonSheet.frameHeight[0] + 11,
                buttonSheet.frameWidth[0] - buttonSheet.frameWidth[4] - buttonSheet.frameWidth[3], 9);
        tileImageHorizontal(graphics, buttonImages[maxBottomImage], 80 + buttonSheet.frameWidth[4], 83 + buttonSheet.frameHeight[0] + 11,
                buttonSheet.frameWidth[0] - buttonSheet.frameWidth[4] - buttonSheet.frameWidth[3], 9);
        resetClip(graphics);
        drawCardFrame(graphics, 80, 83, (byte) 3, null);
        TextRenderer.drawString(new StringBuffer().append("").append(maxLevel).toString(), 80 + buttonSheet.frameWidth[0] / 2,
                83 + (buttonSheet.frameHeight[0] + buttonSheet.frameHeight[1] + buttonSheet.frameHeight[3] + buttonSheet.frameHeight[5]) / 2, 3);
        TextRenderer.drawSmallString(screenLabels[34], 2, 105 + fieldSheet.frameHeight[1] + 2, 36);
        TextRenderer.drawSmallString(screenLabels[35], 2, 105 + fieldSheet.frameHeight[1] - 2, 20);
        // Only one text field with id 44 exists on this form.
        drawLabeledField(graphics, inputText, 80, 41, 105, screenId == 44, false, false);
        if (waitingForServer) {
            drawPortraitDialog(graphics);
        }
        if (menuState == 0) {
            resetClip(graphics);
            drawHorizontalTiles(graphics, 0, 160 - bottomBarSheet.frameHeight[2] + bottomBarSheet.frameHeight[16] - bottomBarSheet.frameHeight[18], 128,
                    bottomBarSheet.image, bottomBarSheet.frameX[18], bottomBarSheet.frameY[18],
                    bottomBarSheet.frameWidth[18], bottomBarSheet.frameHeight[18], false);
            drawSoftKeyLabel(graphics, commandLabels[1], true);
            drawSoftKeyLabel(graphics, commandLabels[17], false);
        }
    }

    /**
     * Draws the lobby of a battle this client set up: participants split into two framed panels
     * with avatars and names, and free-slot markers filling each team up to teamSize.
     */
    private void drawBattleLobby(Graphics graphics) {
        int counter = 0;
        clearScreen(graphics);
        resetClip(graphics);
        tileImage(graphics, backgroundImage, 0, 0, 128, 160);
        int participantCount = battleParticipants.size();
        // Each team has teamSize slots, so the title shows, for example, 3/4 when three players
        // are in a 2-per-team battle.
        int maxPlayers = teamSize * 2;
        drawTitleBar(graphics, new StringBuffer().append(screenLabels[27]).append(": ").append(participantCount).append("/").append(maxPlayers).toString());
        // Upper panel from y 10 and lower panel from y 69, each 59 px tall and 124 px wide.
        drawFramedBox(graphics, 2, 10, 124, 59, 32, 17, 1, false);
        drawFramedBox(graphics, 2, 69, 124, 59, 32, 17, 1, false);
        TextRenderer.setFont(1);
        TextRenderer.setColor(2);
        TextRenderer.setStyle(2);
        int firstTeamCount = 0;
        int secondTeamCount = 0;
        // first team goes in the upper panel, second team in the lower one
        for (int index = 0; index < participantCount; index++) {
            UserEntry user;
            if (!(user = (UserEntry) battleParticipants.elementAt(index)).secondTeam) {
                // Rows are 17 px apart from y 15, centred at +8; the third first-team member is
                // centred at 15 + 34 + 8 = 57, and the avatar and name are both centred on that
                // line.
                avatarSheet.drawFrame(graphics, user.avatar, 17 - avatarSheet.frameWidth[user.avatar] / 2,
                        15 + 17 * firstTeamCount + 8 - avatarSheet.frameHeight[user.avatar] / 2);
                TextRenderer.drawString(new StringBuffer().append(user.name).append("[").append(user.level).append("]").toString(), 27,
                        15 + 17 * firstTeamCount + 8 - TextRenderer.getLineHeight() / 2, 20);
                firstTeamCount++;
            } else {
                avatarSheet.drawFrame(graphics, user.avatar, 17 - avatarSheet.frameWidth[user.avatar] / 2,
                        74 + 17 * secondTeamCount + 8 - avatarSheet.frameHeight[user.avatar] / 2);
                TextRenderer.drawString(new StringBuffer().append(user.name).append("[").append(user.level).append("]").toString(), 27,
                        74 + 17 * secondTeamCount + 8 - TextRenderer.getLineHeight() / 2, 20);
                secondTeamCount++;
            }
        }
        // Fills the rest of the upper panel with placeholder text. With teamSize 3 and two
        // members, one marker is drawn at row 2; if a team has more members than teamSize the
        // count is negative and nothing is drawn.
        for (int slot = 0; slot < maxPlayers / 2 - firstTeamCount; slot++) {
            TextRenderer.drawString("- \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e -", 27, 15 + 17 * (firstTeamCount + slot) + 8 - TextRenderer.getLineHeight() / 2, 20);
        }
        for (int slot = 0; slot < maxPlayers / 2 - secondTeamCount; slot++) {
            TextRenderer.drawString("- \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e -", 27, 74 + 17 * (secondTeamCount + slot) + 8 - TextRenderer.getLineHeight() / 2, 20);
        }
        if (menuState == 0) {
            resetClip(graphics);
            drawHorizontalTiles(graphics, 0, 160 - bottomBarSheet.frameHeight[2] + bottomBarSheet.frameHeight[16] - bottomBarSheet.frameHeight[18], 128,
                    bottomBarSheet.image, bottomBarSheet.frameX[18], bottomBarSheet.frameY[18],
                    bottomBarSheet.frameWidth[18], bottomBarSheet.frameHeight[18], false);
            // Only the left soft key is labelled on this screen.
            drawSoftKeyLabel(graphics, commandLabels[6], true);
        }
    }

    /**
     * Draws the open battles as 20 px rows in a window from y 22 to 135, with number, creator
     * name, team size, type icon, level range and lock icon, plus scroll arrows.
     */
    private void drawBattleList(Graphics graphics) {
        int counter = 0;
        clearScreen(graphics);
        resetClip(graphics);
        tileImage(graphics, backgroundImage, 0, 0, 128, 160);
        drawTitleBar(graphics, "\u0421\u043f\u0438\u0441\u043e\u043a \u0431\u043e\u0435\u0432");
        // Text baseline offset is half a row plus half the font height, so the row text is centred
        // vertically in its 20 px row.
        int textOffset = 10 + TextRenderer.getFontHeight(1) / 2;
        TextRenderer.setFont(1);
        TextRenderer.setColor(2);
        for (int battleIndex = 0; battleIndex < battles.size(); battleIndex++) {
            if (selectedBattle == battleIndex) {
                graphics.setColor(1526346);
                // Highlight is drawn before the row text so the text stays readable on top of it.
                graphics.fillRect(5, 22 + 20 * battleIndex + battleListOffset, 114, 20);
            }
            BattleEntry battle = (BattleEntry) battles.elementAt(battleIndex);
            graphics.setClip(5, 22, 114, 113);
            // Shown number is one-based, so the first battle reads 1.
            TextRenderer.drawString(new StringBuffer().append("").append(battleIndex + 1).toString(), 5,
                    22 + 20 * battleIndex + textOffset + battleListOffset, 36);
            // The name column is 35 px wide, from x = 23 to 58. This must match the width passed
            // to scrollTextX.
            graphics.setClip(23, 22, 35, 113);
            int scrollX = 0;
            // the selected battle's name scrolls when it does not fit
            if (selectedBattle == battleIndex) {
                // scrollTextX updates textScrollX from the name and column width; other rows are
                // drawn unshifted.
                scrollTextX(battle.creatorName, 35);
                scrollX = textScrollX;
            }
            TextRenderer.drawString(battle.creatorName, 23 + scrollX, 22 + 20 * battleIndex + textOffset + battleListOffset, 36);
            graphics.setClip(5, 22, 114, 113);
            // Team size appears as "n:n" from the zero-based index, so teamSizeIndex 2 shows
            // "3:3".
            TextRenderer.drawString(new StringBuffer().append("").append(battle.teamSizeIndex + 1).append(":").append(battle.teamSizeIndex + 1).toString(), 58,
                    22 + 20 * battleIndex + textOffset + battleListOffset, 36);
            // Icon slot is battleType + 1 because slot 0 holds the lock icon; the icon is centred
            // as (20 − height) / 2 in the row.
            drawImageRegion(graphics, iconsImage, 73, 22 + 20 * battleIndex + (20 - iconHeight[battle.battleType + 1]) / 2 + battleListOffset,
                    iconSrcX[battle.battleType + 1], iconSrcY[battle.battleType + 1],
                    iconWidth[battle.battleType + 1], iconHeight[battle.battleType + 1]);
            TextRenderer.drawString(new StringBuffer().append("").append(battle.minLevel).toString(), 91,
                    22 + 20 * battleIndex + textOffset + battleListOffset, 36);
            TextRenderer.drawString(new StringBuffer().append("").append(battle.maxLevel).toString(), 103,
                    22 + 20 * battleIndex + textOffset + battleListOffset, 36);
            // Locked battles get the slot 0 icon in the far right column at x 115.
            if (battle.locked) {
                drawImageRegion(graphics, iconsImage, 115, 22 + 20 * battleIndex + (20 - iconHeight[0]) / 2 + battleListOffset,
                        iconSrcX[0], iconSrcY[0], iconWidth[0], iconHeight[0]);
            }
            if (selectedBattle == battleIndex) {
                // Two arrow frames mark the selected row at its right end, frame 2 ending at the
                // row centre and frame 3 starting there.
                arrowSheet.drawFrame(graphics, 2, 119 - arrowSheet.frameWidth[2] - 2,
                        22 + 20 * battleIndex + 10 - arrowSheet.frameHeight[2] + battleListOffset);
                arrowSheet.drawFrame(graphics, 3, 119 - arrowSheet.frameWidth[3] - 2, 22 + 20 * battleIndex + 10 + battleListOffset);
            }
        }
        resetClip(graphics);
        // Uses the stored scrollBarPosition, which this method does not recompute.
        drawArrows(graphics, 128, 22, 113, scrollBarPosition);
        if (waitingForServer) {
            drawPortraitDialog(graphics);
        }
        if (menuState == 0) {
            resetClip(graphics);
            drawHorizontalTiles(graphics, 0, 160 - bottomBarSheet.frameHeight[2] + bottomBarSheet.frameHeight[16] - bottomBarSheet.frameHeight[18], 128,
                    bottomBarSheet.image, bottomBarSheet.frameX[18], bottomBarSheet.frameY[18],
                    bottomBarSheet.frameWidth[18], bottomBarSheet.frameHeight[18], false);
            drawSoftKeyLabel(graphics, commandLabels[1], true);
            drawSoftKeyLabel(graphics, commandLabels[17], false);
        }
    }

    /**
     * Draws the lobby of a battle joined from the list, taking its size from the selected battle,
     * with an optional two-entry options popup and soft keys that depend on lobbyLocked.
     */
    private void drawJoinedBattleLobby(Graphics graphics) {
        int counter = 0;
        clearScreen(graphics);
        resetClip(graphics);
        tileImage(graphics, backgroundImage, 0, 0, 128, 160);
        int participantCount = battleParticipants.size();
        // selectedBattle must be a valid index in battles; with teamSizeIndex 1 the lobby holds 4
        // players, 2 per team.
        int maxPlayers = (((BattleEntry) battles.elementAt(selectedBattle)).teamSizeIndex + 1) * 2;
        drawTitleBar(graphics, new StringBuffer().append(screenLabels[27]).append(": ").append(participantCount).append("/").append(maxPlayers).toString());
        drawFramedBox(graphics, 2, 10, 124, 59, 32, 17, 1, false);
        drawFramedBox(graphics, 2, 69, 124, 59, 32, 17, 1, false);
        TextRenderer.setFont(1);
        TextRenderer.setColor(2);
        TextRenderer.setStyle(2);
        int firstTeamCount = 0;
        int secondTeamCount = 0;
        for (int index = 0; index < participantCount; index++) {
            UserEntry user;
            if (!(user = (UserEntry) battleParticipants.elementAt(index)).secondTeam) {
                avatarSheet.drawFrame(graphics, user.avatar, 17 - avatarSheet.frameWidth[user.avatar] / 2,
                        15 + 17 * firstTeamCount + 8 - avatarSheet.frameHeight[user.avatar] / 2);
                TextRenderer.drawString(new StringBuffer().append(user.name).append("[").append(user.level).append("]").toString(), 27,
                        15 + 17 * firstTeamCount + 8 - TextRenderer.getLineHeight() / 2, 20);
                firstTeamCount++;
            } else {
                avatarSheet.drawFrame(graphics, user.avatar, 17 - avatarSheet.frameWidth[user.avatar] / 2,
                        74 + 17 * secondTeamCount + 8 - avatarSheet.frameHeight[user.avatar] / 2);
                TextRenderer.drawString(new StringBuffer().append(user.name).append("[").append(user.level).append("]").toString(), 27,
                        74 + 17 * secondTeamCount + 8 - TextRenderer.getLineHeight() / 2, 20);
                secondTeamCount++;
            }
        }
        for (int slot = 0; slot < maxPlayers / 2 - firstTeamCount; slot++) {
            TextRenderer.drawString("- \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e -", 27, 15 + 17 * (firstTeamCount + slot) + 8 - TextRenderer.getLineHeight() / 2, 20);
        }
        for (int slot = 0; slot < maxPlayers / 2 - secondTeamCount; slot++) {
            TextRenderer.drawString("- \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e -", 27, 74 + 17 * (secondTeamCount + slot) + 8 - TextRenderer.getLineHeight() / 2, 20);
        }
        // Popup entries are highlighted by selectedOption rather than screenId, unlike the chat
        // popup.
        if (optionsMenuOpen) {
            int itemWidth = 87 - popupSheet.frameWidth[2] - popupSheet.frameWidth[4];
            int itemY = 50 + popupSheet.frameHeight[0] + popupItemSheet.frameHeight[0];
            TextRenderer.setFont(1);
            int lineHeight = TextRenderer.getLineHeight();
            int itemX = 20 + popupSheet.frameWidth[2];
            drawFrameBorder(graphics, 20, 50, 87, 60);
            drawTextBox(graphics, itemWidth, lineHeight, itemX, itemY, menuTextColor, screenLabels[30], 1, selectedOption == 0);
            drawTextBox(graphics, itemWidth, lineHeight, itemX, itemY + lineHeight, menuTextColor, screenLabels[31], 1, selectedOption == 1);
        }
        if (waitingForServer) {
            drawPortraitDialog(graphics);
        }
        if (menuState == 0) {
            resetClip(graphics);
            drawHorizontalTiles(graphics, 0, 160 - bottomBarSheet.frameHeight[2] + bottomBarSheet.frameHeight[16] - bottomBarSheet.frameHeight[18], 128,
                    bottomBarSheet.image, bottomBarSheet.frameX[18], bottomBarSheet.frameY[18],
                    bottomBarSheet.frameWidth[18], bottomBarSheet.frameHeight[18], false);
            // While the lobby is locked only the left key, label 6, is drawn, and the early return
            // skips the right key.
            if (lobbyLocked) {
                drawSoftKeyLabel(graphics, commandLabels[6], true);
                return;
            }
            // Open popup switches the left key from label 1 to label 6; the right key always shows
            // label 43.
            drawSoftKeyLabel(graphics, commandLabels[optionsMenuOpen ? 6 : 1], true);
            drawSoftKeyLabel(graphics, commandLabels[43], false);
        }
    }
}
