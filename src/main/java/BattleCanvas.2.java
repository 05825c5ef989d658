/*
 * Runs a game on its own thread and draws it on a phone canvas, ticking once every 62 ms. Each
 * tick run() either calls the update method chosen by gameState or, when menuState is nonzero,
 * handlePausedInput, and then repaints if a handler set needsRepaint. keyPressed and keyReleased
 * only set boolean flags that those handlers read on the next tick. loadAssets and loadLevel read
 * fixed-order entries from pak archives into images, sprite sheets and effects, and the release
 * and unload methods null them again. saveGame and loadGame store the settings bits and three
 * strings in record 1 of a record store, and wrapText splits text into line start offsets for a
 * given width.
 */
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The canvas hosting the game's rendering and input handling.
 * Runs the game loop on its own thread.
 */
public final class BattleCanvas extends Canvas implements Runnable {

    /* ---------- Subsystems / engine state ---------- */
    public I_Fighters       midlet    = null;
    /**
     * run() keeps looping only while the running thread is this exact object, so nulling this
     * field stops the loop even while running is still true.
     */
    public Thread           gameThread  = null;
    /**
     * Checked at the top of every loop pass; startGameThread sets it before the thread starts and
     * stopGameThread clears it.
     */
    public boolean          running     = false;
    /**
     * While true, run() skips all updates and repaints and just sleeps 62 ms per pass.
     */
    public boolean          paused      = false;
    private Timer          timer;
    private String          messageTitle  = "";
    private String          messageText    = "";
    private boolean         messageFatal      = false;
    private String[] screenLabels      = new String[53];
    /**
     * Set from the system clock at the start of every unpaused loop pass.
     */
    public long            currentTime = 0L;
    /**
     * Set to currentTime + 62 each time a tick runs, so a tick only runs once this time has
     * passed.
     */
    public long            elapsedTime = 0L;       // next frame deadline
    public long            sleepTime= 0L;       // time-until-next-frame
    private boolean timedOut   = false;
    /**
     * At 10 it is set to -1 and then incremented, so it runs 1..10 and back to 0, an 11-tick
     * cycle; startTime is set on each tick that sees 0.
     */
    private int             frameCount   = 0;        // 0..10 then wraps
    private long            startTime;               // timestamp at frame 0
    /**
     * Chooses which update method run() calls each tick when menuState is 0; values 0 to 35 are
     * handled, and 0 does nothing.
     */
    private int gameState = 0;    // current screen state

    /* key-down flags */
    private boolean leftHeld     = false;
    /**
     * Set and cleared through getGameAction when the action is 5, which is Canvas.RIGHT.
     */
    private boolean rightHeld     = false;
    private boolean upHeld   = false;
    private boolean downHeld         = false;
    private boolean fireHeld     = false;
    private boolean backHeld     = false;
    /**
     * Raised by raw key code -7 or the pound key.
     */
    private boolean rightSoftHeld    = false;
    private boolean key2Held     = false;
    private boolean key4Held     = false;
    /**
     * Raised by the 5 key; handlePausedInput treats it like fire.
     */
    private boolean fireAltKey   = false;
    private boolean key6Held  = false;
    private boolean downAltKey   = false;
    /**
     * Set on every key press and cleared on every release, even if another key is still down.
     */
    private boolean anyKeyHeld   = false;
    /**
     * Record 1 of this store holds the saved settings record written by saveGame.
     */
    public   RecordStore saveStore    = null;
    /**
     * Zero means no record has been written yet, so saveGame must add record 1 rather than
     * overwrite it.
     */
    public   int     recordCount = 0;
    /**
     * Bit 0 music, bit 1 sound effects, bit 2 vibration, bit 3 save password; also byte 0 of the saved
     * record.
     */
    public   byte    saveFlags = 0;
    /**
     * Shared by saveGame, which builds the record here, and loadGame, which reads the record back
     * into it.
     */
    public   byte[]  loadBuffer   = null;
    public   String[] infoLines   = null;
    public   String[] extraLines  = null;
    /**
     * Read by loadAssets for the labels, HUD, button sprites and cursor images.
     */
    private String battleFile     = "battle.pak";
    /**
     * Read by loadLevel for the fighter and effect animations.
     */
    private String imoneBattleFile= "imone_battle.pak";
    /**
     * Used when loadLevel gets map 1; level2File is used for every other value.
     */
    private String level1File     = "level1.pak";
    private String level2File     = "level2.pak";
    private String smsResFile     = "/res/smsres.pak";
    private String helpFile       = "/res/help.pak";
    private int screenId;
    private long            lastUpdate   = 0L;
    private long            frameInterval= 2000L;
    private long            textScrollYStart = 0L;
    private long            animTime= 0L;
    private SpriteSheet     buttonPanel  = null;
    /**
     * Cycles through 0 to 4, one step for every three advanceAnimFrame calls.
     */
    private int             animFrame    = 0;
    public Font    smallFont;

    public String helpPage1    = null;
    public String copyrightText   = null;
    public String helpPage3    = null;
    public String contactInfo     = null;
    public String helpPage5    = null;
    public String noticeText      = null;
    public String helpPage7    = null;

    /**
     * Row stride of both gradient pixel arrays; buildGradient indexes with it whatever width it is
     * passed.
     */
    private int             gradientWidth    = 0;
    /**
     * Set to 41 in loadAssets.
     */
    private int             panelY   = 0;
    /**
     * ARGB pixels, height rows of gradientWidth, with alpha falling from top to bottom;
     * gradientBottom holds the same rows flipped vertically.
     */
    private int[]   gradientTop = null;
    private int[]   gradientBottom = null;

    /* toggles set from flag bits 0..3 */
    private boolean         musicOn      = false;
    private boolean         sfxOn        = false;
    private boolean         vibrateOn    = false;
    private boolean rememberPassword      = false;
    public Vector      actors       = new Vector();

    /**
     * setDrawState stores this and paints at once; loadAssets sets 0 and then 50 between archive
     * reads.
     */
    private int             drawState    = 0;
    public Vector      inventory    = new Vector();

    private boolean resourcesLoaded = false;

    private Image    backImage   = null;

    /**
     * When false, tickCountdown does nothing while gameState is 25.
     */
    public boolean          autoAdvance  = true;
    public Vector      fighters  = new Vector();
    /**
     * Filled by loadAssets with six objects of six int fields each; releaseResources nulls the
     * array.
     */
    public Object[]  slots        = null;

    public    String playerName;  
    public   Image[]   frameImages      = new Image[6];
    public   int    coinBalance     = 0;
    public   int    profileLevelStartExp        = 0;
    public   int    profileNextLevelExp       = 0;
    public   int    pendingItems      = 0;
    public   int    requestedItemId      = 0;
    public   int    missingEquipImages       = 0;
    private boolean pendingFlag     = false;
    private Image battleBackground = null;
    private SpriteSheet hudLayout = null;
    private SpriteSheet buttonSprites = null;
    /**
     * Built by loadLevel with 30 frames; nulled again before each reload and by releaseResources.
     */
    public   Effect fighterAnimation   = null;
    /**
     * Built by loadLevel with a single frame.
     */
    public   Effect effectAnimator = null;
    public Vector      battleList      = new Vector();
    /**
     * Four lines taken from the first entry of the battle archive.
     */
    public String[]  labels         = null;

    /**
     * Both images are loaded by loadAssets from consecutive archive entries.
     */
    private Image[]  cursorImages   = new Image[2];

    /**
     * Allocated with ten slots by loadAssets and nulled together with the two arrays below by
     * releaseResources.
     */
    private String[]  battleLog        = null;
    private int[][]   battleLogLines        = null;
    private int[]     battleLogMarks      = null;
    /**
     * Reset to zero whenever the battle log arrays are allocated or released.
     */
    private int      battleLogCount           = 0;
    private int      battleLogLineCount           = 0;
    public String    profileName = "";
    public String    guildName     = "";        
    /**
     * Restored by loadGame only when the remember-password bit is set; otherwise loadGame clears
     * it.
     */
    public String    password     = "";        
    /**
     * One '*' per password character, rebuilt in loadGame.
     */
    public String    maskedPassword         = "";  
       
    public int       playerLevel       = 1;         
    /**
     * With bonusValues[3] added, the upper limit on an enemy's y in the loadAssets count.
     */
    public int       intuition    = 50;        
    /**
     * With bonusValues[4] added, the upper limit on an enemy's z in the same count.
     */
    public int       endurance    = 30;        
    public int       score    = 0;        
    public int       nextLevelExp        = 0;        
    public int       levelStartExp      = 0;        
    public int       experience = 0;  


    public int       freePoints         = 0;        
    /**
     * Whole part of hpThousandths, raised by tickCountdown until it equals maxHp.
     */
    public int       currentHp = 0;        
    public int       maxHp       = 0;        
    /**
     * Accumulator in thousandths so steps smaller than one still add up across frames.
     */
    public int       hpThousandths   = 0;        
    public int       hpRegenStep     = 0;        

 
    /**
     * Only indexes 3 and 4 are read here, as additions to intuition and endurance.
     */
    public int[]        bonusValues     = new int[5];  
    /**
     * Reset to 0 at the start of every tick; any handler that sets it nonzero causes a repaint at
     * the end of that tick.
     */
    private int          needsRepaint    = 0;         
    /**
     * Zero runs the gameState dispatch and the idle check; any other value sends ticks to
     * handlePausedInput. endSession sets it to 1.
     */
    private int          menuState       = 0;         
    /**
     * This and the next three hold 0 or 1 and become bits 0 to 3 of saveFlags.
     */
    private int         musicSetting           = 0;         
    private int         sfxSetting      = 0;         
    private int         vibrateSetting    = 0;        
    private int        rememberPasswordFlag     = 0;        
    public    Connection     connection      = null;     
    /**
     * While true and the connection is marked connected, run() ends the session after 60 seconds
     * without activity.
     */
    public   boolean       exiting         = false;  
    /**
     * Counts ticks from 0 to 2 before advanceAnimFrame moves animFrame on.
     */
    public    int           animIndex       = 0;         
    public    Player[]      audioPlayers    = new Player[MAX_AUDIO_CHANNELS];
    /**
     * Capped by loadAssets at the number of eligible enemies in inventory.
     */
    public    int           usableItemCount     = 0;  

    /**
     * Load graphic resource
     */
    private void loadAssets() {
        // Every step is inside one try block: any exception stops loading at that point with no
        // report, and fields already assigned keep their new values.
        try {
            slots = new Object[6];
            for (int i = 0; i < slots.length; i++) {
                slots[i] = new Object(){
                    public int field1 = 0,field2 = 0,field3 = 0,field4 = 0,field5 = 0,field6 = 0;
                };
            }
        
            // Entries must be read in this order: label text, HUD image and its data, button image
            // and its data, then two cursor images.
            PakReader.open(battleFile, (byte) 21, getClass()); 
            // Paints synchronously so the screen changes before the slow archive reads that
            // follow.
            setDrawState(0);
            labels = new String[4];
            // Each label is the text up to the next newline, so the entry needs at least four
            // newline-ended lines; "A\nB\nC\nD\n" gives A, B, C and D, while fewer newlines make
            // indexOf return -1 and substring throw, ending the load.
            String tmp = TextRenderer.decode(PakReader.readEntry());
            for (int i = 0; i < labels.length; i++) {
                int index = tmp.indexOf("\n");
                labels[i] = tmp.substring(0, index);
                tmp = tmp.substring(index + 1, tmp.length());
            }

            setDrawState(50);
            // Each sprite sheet is an image entry followed by its data entry.
            byte[] imgBytes = PakReader.readEntry();
            Image img = Image.createImage(imgBytes, 0, imgBytes.length);
            byte[] data = PakReader.readEntry();
            hudLayout = new SpriteSheet(img, data);

            imgBytes = PakReader.readEntry();
            img = Image.createImage(imgBytes, 0, imgBytes.length);
            data = PakReader.readEntry();
            buttonSprites = new SpriteSheet(img, data);

            imgBytes = PakReader.readEntry();
            img = Image.createImage(imgBytes, 0, imgBytes.length);
            cursorImages[0] = img;

            imgBytes = PakReader.readEntry();
            img = Image.createImage(imgBytes, 0, imgBytes.length);
            cursorImages[1] = img;
            
            PakReader.close();

            // Closing the archive first lets the collector reclaim its buffers along with the
            // decoded byte arrays.
            System.gc();

            // Ten empty log slots; both counts start at zero.
            battleLog = new String[10];
            battleLogLines = new int[10][];
            battleLogMarks = new int[10];
            battleLogCount = 0;
            battleLogLineCount = 0;
            gradientWidth = 110;
            panelY = 41;

            // 生成渐变色
            buildGradient(gradientWidth, smallFont.getHeight(), 0x4C4C4C);
            
            // usableItemCount is capped at the number of enemies of level 10 or more whose x, y and z
            // lie within the current limits plus bonusValues[3] and [4]; it is never raised.
            if (usableItemCount > 0) {
                // Example: usableItemCount 3 with two matching enemies becomes 2; with five
                // matching it stays 3.
                int eligibleCount = 0;
                for (int i = 0; i < inventory.size(); i++) {
                    // Every inventory element must be a Unit, or the cast throws and ends loading
                    // through the catch.
                    Unit enemy = (Unit) inventory.elementAt(i);
                    if (enemy.level >= 10 && 
                        enemy.x <= playerLevel && 
                        enemy.z <= endurance + bonusValues[4] &&
                        enemy.y <= intuition + bonusValues[3]) 
                        eligibleCount++;
                }
                if (eligibleCount < usableItemCount) usableItemCount = eligibleCount;
            }
        } catch (Exception e) {}
    }
    /**
     * Load game data resources
     * @param map 地图ID
     */
    private void loadLevel(int map) {
        // Any exception ends the load with no report; fields set before it keep their values.
        try {

            // Map 1 uses level1File; every other value, including 0, uses level2File.
            if (map == 1) {
                PakReader.open(level1File, (byte) 21, getClass());
            } else {
                PakReader.open(level2File, (byte) 21, getClass());
            }          
            // The level archive's first entry is the battle background image, and it is the only
            // entry read.
            byte[] backgroundBytes = PakReader.readEntry();
            Image backgroundImage = Image.createImage(backgroundBytes, 0, backgroundBytes.length);
            
            battleBackground = backgroundImage;
            PakReader.close();
            // The old animations are dropped before gc so their memory can be reclaimed before new
            // ones are built.
            fighterAnimation = null;
            effectAnimator = null;
            System.gc();
            
            // Entry order: image, header bytes, animation data and 30 frame entries for the
            // fighter, then the same layout with one frame for the effect.
            PakReader.open(imoneBattleFile, (byte) 21, getClass());

            byte[] pngBytes = PakReader.readEntry();
            Image png = Image.createImage(pngBytes, 0, pngBytes.length);
            byte[] bytes = PakReader.readEntry();
            fighterAnimation = new Effect(png, bytes, 30);
            byte[] animationBytes = PakReader.readEntry();
            fighterAnimation.loadData(animationBytes);
            // Reads 30 frame entries, matching the frame count passed to the constructor; entry i
            // fills frame i.
            for (int i = 0; i < 30; i++) {
                byte[] frameBytes = PakReader.readEntry();
                fighterAnimation.loadFrame(i, frameBytes);
            }

            pngBytes = PakReader.readEntry();
            png = Image.createImage(pngBytes, 0, pngBytes.length);
            bytes = PakReader.readEntry();
            effectAnimator = new Effect(png, bytes, 1);
            animationBytes = PakReader.readEntry();
            effectAnimator.loadData(animationBytes);
            byte[] frameBytes = PakReader.readEntry();
            effectAnimator.loadFrame(0, frameBytes);
            PakReader.close();

            System.gc();

        } catch (Exception e) {}
    }
 
    /**
     * 设置绘制状态并立即重绘
     * @param i 绘制状态
     */
    private void setDrawState(int i) {
        // serviceRepaints returns only after pending paints are done, so the new state is on
        // screen before the caller goes on.
        drawState = i;
        repaint();
        serviceRepaints();
    }

    /**
     * 保存游戏配置
     */
    private void saveGame() {
        // Called with no arguments; it reads the four setting ints and the three profile strings.
        saveFlags = 0;
        // Bits 0 to 3 hold musicSetting, sfxSetting, vibrateSetting and rememberPasswordFlag; only the low bit of each is
        // kept. Example: 1, 0, 1, 1 gives 1 | 0 | 4 | 8 = 13.
        saveFlags = (byte) ((musicSetting & 1) | ((sfxSetting & 1) << 1)
                | ((vibrateSetting & 1) << 2) | ((rememberPasswordFlag & 1) << 3));
        byte[] nameBytes = toUtfBytes(profileName);
        byte[] passwordBytes = toUtfBytes(password);
        byte[] guildBytes = toUtfBytes(guildName);
        // Record layout: byte 0 flags, bytes 1 to 3 the byte lengths of name, password and guild, then
        // the three UTF byte runs back to back. loadGame reads the same order.
        loadBuffer = new byte[4 + nameBytes.length + passwordBytes.length + guildBytes.length];
        loadBuffer[0] = saveFlags;
        // Each length is stored in one byte, so only lengths up to 255 read back unchanged; 200 is
        // stored as -56, and loadGame's 0xff mask turns it back into 200.
        loadBuffer[1] = (byte) nameBytes.length;
        loadBuffer[2] = (byte) passwordBytes.length;
        loadBuffer[3] = (byte) guildBytes.length;
        System.arraycopy(nameBytes, 0, loadBuffer, 4, nameBytes.length);
        System.arraycopy(passwordBytes, 0, loadBuffer, 4 + nameBytes.length, passwordBytes.length);
        System.arraycopy(guildBytes, 0, loadBuffer, 4 + nameBytes.length + passwordBytes.length, guildBytes.length);
        try {
            // In a new record store the first added record gets ID 1, which is why later saves
            // overwrite record 1; exceptions are dropped and the count rises only after addRecord
            // succeeds.
            if (recordCount == 0) {
                saveStore.addRecord(loadBuffer, 0, loadBuffer.length);
                recordCount++;
            } else {
                saveStore.setRecord(1, loadBuffer, 0, loadBuffer.length);
            }
        } catch (Exception e) {}
    }

    /**
     * 加载游戏配置
     */
    private void loadGame() {
        try {
            // getRecord throws when record 1 does not exist; the catch leaves loadBuffer null, so
            // every setting and string keeps its current value.
            loadBuffer = saveStore.getRecord(1);
        } catch (Exception e) {
            loadBuffer = null;
        }       
        if (loadBuffer != null) {
            saveFlags = loadBuffer[0];
            // Example: flags 13 gives music 1, sfx 0, vibrate 1 and remember password 1.
            musicSetting = saveFlags & 1;
            sfxSetting = (saveFlags & 2) >> 1;
            vibrateSetting = (saveFlags & 4) >> 2;
            rememberPasswordFlag = (saveFlags & 8) >> 3;
            musicOn = (musicSetting != 0);
            sfxOn = (sfxSetting != 0);
            vibrateOn = (vibrateSetting != 0);
            rememberPassword = (rememberPasswordFlag != 0);
            // The 0xff mask turns the signed length bytes back into 0 to 255.
            byte[] nameBytes = new byte[0xff & loadBuffer[1]];
            byte[] passwordBytes = new byte[0xff & loadBuffer[2]];
            byte[] guildBytes = new byte[0xff & loadBuffer[3]];
            System.arraycopy(loadBuffer, 4, nameBytes, 0, nameBytes.length);
            System.arraycopy(loadBuffer, 4 + nameBytes.length, passwordBytes, 0, passwordBytes.length);
            System.arraycopy(loadBuffer, 4 + nameBytes.length + passwordBytes.length, guildBytes, 0, guildBytes.length);
            // The three strings follow the length bytes back to back in the order saveGame wrote
            // them.
            profileName = readUtf(nameBytes);
            // The password is kept only when bit 3 is set; otherwise it and its mask are
            // cleared below.
            if (rememberPassword) {
                password = readUtf(passwordBytes);
            }            
            guildName = readUtf(guildBytes);

            if (rememberPassword) {
                // The mask has one '*' per character, e.g. a 3-character password gives "***".
                StringBuffer strBf = new StringBuffer(password.length());            
                for (int i = 0; i < password.length(); i++) {
                    strBf.append("*");
                }
                maskedPassword = strBf.toString();
            } else {
                password = "";
                maskedPassword = "";
            }
            
        }
    }
    /**
     * 卸载游戏数据
     */
    private void unloadLevelData() {
        // Drops images, text lines and help strings and closes audio player 0; any exception is
        // ignored.
        try {
            backImage = null;
            clearTextLines();
            clearNameStrings();
            for (int i = 0; i < 6; i++) {
                frameImages[i] = null;
            }
            closePlayer(0, audioPlayers);
            System.gc();
        } catch (Exception e) {}
    }
    /**
     * 释放游戏资源
     */
    private void releaseResources() {
        // Afterwards slots, the battle log arrays and labels are null until loadAssets allocates
        // them again, and the three vectors are empty.
        try {
            backImage   = null;
            hudLayout   = null;
            fighterAnimation = null;
            actors.removeAllElements();
            fighters.removeAllElements();
            battleList.removeAllElements();
            slots       = null;
            battleLog   = null;
            battleLogLines    = null;
            battleLogMarks  = null;
            battleLogCount       = 0;
            battleLogLineCount       = 0;
            labels      = null;
            System.gc();
        } catch (Exception e) {}
    }

    /**
     * Nulls both text line arrays and asks for a collection.
     */
    private void clearTextLines() {
        infoLines = null;
        extraLines = null;
        System.gc();
    }

    /**
     * 清空几行文本
     */
    private void clearNameStrings() {
        // Nulls all seven help and notice strings and asks for a collection.
        helpPage1 = null;
        copyrightText = null;
        helpPage3 = null;
        contactInfo = null;
        helpPage5 = null;
        noticeText = null;
        helpPage7 = null;
        System.gc();
    }

    /**
     * 启动
     */
    public final void startGameThread() {
        // gameThread is assigned before start so the loop's identity check passes on its first
        // pass, and running is set before start for the same reason.
        gameThread = new Thread(this);
        running = true;
        gameThread.start();
    }

    /**
     * 停止
     */
    public final void stopGameThread() {
        // Clearing both flags makes run() leave its loop at the next check, after its current
        // sleep.
        running = false;
        gameThread = null;
        timer.cancel();
        timer = null;
        try {
            // Errors while closing the store are ignored so the audio players are still released.
            if (saveStore != null) saveStore.closeRecordStore();
        } catch (Exception e) {}
       
        releasePlayers(audioPlayers);
    }

    /**
     * Ends the session and closes the connection.
     */
    public final void endSession() {
        // Sets menuState to 1 so later ticks go to handlePausedInput, and clears exiting so the
        // idle check stops.
        menuState = 1;
        screenId = 2;
        gameState = 4;
        exiting = false;
        // The connection is closed and dropped; code that reads connection afterwards must test
        // for null.
        connection.keepAlive = false;
        connection.connected = false;
        connection.close();
        connection = null;
    }

    /**
     * Loop of fixed 62 ms ticks; any exception that escapes a handler ends the loop and the thread
     * for good.
     */
    public final void run() {
        try {
            // Captured once so the loop can tell if stopGameThread or a new startGameThread has
            // replaced gameThread.
            Thread currentThread = Thread.currentThread();
            
            // 主循环
            while (currentThread == gameThread
                    && running) {
                if (!paused) {
                    currentTime = System.currentTimeMillis();
                    // The thread wakes at most every 62 ms, but a tick runs only once the deadline
                    // has passed.
                    if (currentTime >= elapsedTime) {
                        needsRepaint = 0;
                        // The next deadline counts from now, not from the old deadline, so a late
                        // tick is not caught up with extra ticks.
                        elapsedTime = currentTime + 62L; // 每帧62毫秒
                        if (frameCount == 0) {
                            startTime = currentTime;
                        } else if (frameCount == 10) {
                            frameCount = -1;
                        }
                        frameCount++;
                        if (menuState == 0) {
                            switch (gameState) {
                                case 0:
                                   
                                    break;
                                case 1:
                                    updateSplashScreen();
                                    break;                              
                                case 2:
                                    updateBannerScreen();
                                    break;
                                case 3:
                                    updateLoadingScreen();
                                    break;                            
                                case 4:
                                    updateMainScreen();
                                    break;                                
                                case 5:
                                    updateTitleMenu();
                                    break;
                                case 6:
                                    updateOptionsScreen();
                                    break;
                                case 7:
                                    updateMenuScreen();
                                    break;
                                case 8:
                                    updateTrainingScreen();
                                    break;
                                case 9:
                                    updateRosterScreen();
                                    break;
                                case 10:
                                    updateSmsScreen();
                                    break;
                                case 11:
                                    handleOptionsNavigation();
                                    break;
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                case 18:
                                    handleScrollMenu();
                                    break;
                                case 19:
                                    handleEntryListA();
                                    break;
                                case 20:
                                    handleEntryListB();
                                    break;
                                case 21:
                                    handleAudioOptions();
                                    break;
                                case 22:
                                    handleProfileMenu();
                                    break;
                                case 23:
                                    handleFormMenu();
                                    break;
                                case 24:
                                    handleStatusMenu();
                                    break;
                                case 25:
                                    handleFormInput();
                                    break;
                                case 26:
                                    handleOptionsInput();
                                    break;
                                case 27:
                                    handleSettingsInput();
                                    break;
                                case 28:
                                    handleHelpInput();
                                    break;
                                case 29:
                                    handleListInput();
                                    break;
                                case 30:
                                    handleConfirmInput();
                                    break;
                                case 31:
                                    handleRosterInput();
                                    break;
                                case 32:
                                    handleBackInput();
                                    break;
                                case 33:
                                    handleResultInput();
                                    break;
                                case 34:
                                    enterScreen();
                                    break;
                                case 35:
                                    updateFinalState();
                            }
                            // The idle check runs only on ticks where menuState is 0.
                            if (connection != null) {
                                // End the session when the connection has been idle for more than 60 seconds
                                synchronized (connection) {
                                    if (exiting && connection.connected) {
                                        // Example: lastActivity 10000 and now 70001 differ by
                                        // 60001, which is over the limit, so the session ends.
                                        long now = System.currentTimeMillis();
                                        if (now - connection.lastActivity > 60000L) // 60 seconds
                                            endSession();
                                    }
                                }
                            }
                        } else {
                            // Any nonzero menuState only watches for the resume keys.
                            handlePausedInput();
                        }
                        // Skipped after stopGameThread so nothing is painted during shutdown.
                        if (running && needsRepaint != 0) {
                            repaint();
                            serviceRepaints();
                        }
                    }
                    
                    // Time left until the next deadline; example: 20 ms after a tick set the
                    // deadline 62 ms ahead, this is 42.
                    this.sleepTime = this.elapsedTime
                            - System.currentTimeMillis();                   
                  
                    // At least 1 ms so the thread still sleeps and yields when a tick ran late.
                    if (this.sleepTime < 1L) {
                        this.sleepTime = 1L; 
                    }

                    else if (this.sleepTime > 62L) {
                        this.sleepTime = 62L; 
                    }
                } else {
                    // While paused nothing runs, so the loop checks again after a full frame.
                    this.sleepTime = 62L;
                }

                try {
                    Thread.sleep(this.sleepTime);
                } catch (Exception ex) {}
            }
        } catch (Exception e) {}
    }

 
    /**
     * 键盘按下
     */    
    public final void keyPressed(int keyCode) {
        // Number keys and the -6, -7, star and pound codes are matched on the raw key code first;
        // all other codes go through getGameAction.
        switch (keyCode) {

            case Canvas.KEY_NUM1:
                break;

            case Canvas.KEY_NUM2:
                key2Held = true;
                break;

            case Canvas.KEY_NUM3:
                break;

            case Canvas.KEY_NUM4:
                key4Held = true;
                break;

            case Canvas.KEY_NUM5:
                fireAltKey = true;
                break;

            case Canvas.KEY_NUM6:
                key6Held = true;
                break;

            case Canvas.KEY_NUM7:
                break;

            case Canvas.KEY_NUM8:
                downAltKey = true;
                break;

            case Canvas.KEY_NUM9:
                break;

            case Canvas.KEY_NUM0:
                break;

            case -6:
            case Canvas.KEY_STAR:
                backHeld = true;
                break;

            case -7:
            case Canvas.KEY_POUND:
                rightSoftHeld = true;
                break;

            case -8:
                break;

            default:
                // Actions 1, 6, 2, 5 and 8 are Canvas.UP, DOWN, LEFT, RIGHT and FIRE;
                // getGameAction throws for codes that are not valid keys, and the catch ignores
                // them.
                try {
                    int action = getGameAction(keyCode);
                    if (action == 1) {
                        upHeld = true;
                    } else if (action == 6) {
                        downHeld = true;
                    } else if (action == 2) {
                        leftHeld = true;
                    } else if (action == 5) {
                        rightHeld = true;
                    } else if (action == 8) {
                        fireHeld = true;
                    }
                } catch (Exception e) {
                }
        }
        // Set for every key, including the ones the switch ignores.
        anyKeyHeld = true;
    }

    /**
     * Clears the same flags that keyPressed sets, using the same key mapping.
     */
    public final void keyReleased(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM1:
                break;
            case Canvas.KEY_NUM2:
                key2Held = false;
                break;
            case Canvas.KEY_NUM3:
                break;
            case Canvas.KEY_NUM4:
                key4Held = false;
                break;
            case Canvas.KEY_NUM5:
                fireAltKey = false;
                break;
            case Canvas.KEY_NUM6:
                key6Held = false;
                break;
            case Canvas.KEY_NUM7:
                break;
            case Canvas.KEY_NUM8:
                downAltKey = false;
                break;
            case Canvas.KEY_NUM9:
                break;
            case Canvas.KEY_NUM0:
                break;
            case -6:
            case Canvas.KEY_STAR:
                backHeld = false;
                break;
            case -7:
            case Canvas.KEY_POUND:
                rightSoftHeld = false;
                break;
            case -8:
                break;
            default:
                try {
                    int action = getGameAction(keyCode);
                    if (action == 1) {
                        upHeld = false;
                    } else if (action == 6) {
                        downHeld = false;
                    } else if (action == 2) {
                        leftHeld = false;
                    } else if (action == 5) {
                        rightHeld = false;
                    } else if (action == 8) {
                        fireHeld = false;
                    }
                } catch (Exception e) {
                }
        }
        // Cleared on any release, even if another key is still held.
        anyKeyHeld = false;
    }

    /**
     * 重置按键的值
     */
    private void clearKeyStates() {
        // Called after a press has been acted on, so the same held flags are not read again on the
        // next tick.
        leftHeld = false;
        rightHeld = false;
        upHeld = false;
        downHeld = false;
        fireHeld = false;
        backHeld = false;
        rightSoftHeld = false;
        key2Held = false;
        key4Held = false;
        fireAltKey = false;
        key6Held = false;
        downAltKey = false;
        anyKeyHeld = false;
    }

    /**
     * Asks for a repaint every tick; fire, the 5 key, the right soft key or pound resumes by
     * setting menuState to 0.
     */
    private void handlePausedInput() {
        needsRepaint = 1;
        if (fireAltKey || fireHeld || rightSoftHeld) {
            needsRepaint = 1;
            menuState = 0;
            clearKeyStates();
        }
    }

    /**
     * Turns on the idle timeout in run() and restarts the frame animation from frame 0.
     */
    private final void enableIdleWatch() {
        exiting = true;
        if (connection != null) {
            connection.connected = true;
        }
        animIndex = 0;
        animFrame = 0;
    }

    /**
     * animFrame moves once every three calls and wraps after 4: calls 1 to 3 take it from 0 to 1,
     * and the fifteenth call brings it back to 0.
     */
    private final void advanceAnimFrame() {
        needsRepaint = 1;
        animIndex++;
        if (animIndex > 2) {
            animFrame++;
            if (animFrame >= 5) {
                animFrame = 0;
            }
            animIndex = 0;
        }
    }

    /**
     * 数值逐帧递增到目标值
     */
    public final void tickCountdown() {
        // Runs in every state except 25, where it also needs autoAdvance, and stops once currentHp
        // reaches maxHp.
        if ((gameState != 25 || autoAdvance)
                && currentHp < maxHp) {
            // Fixed point in thousandths: the step is 1/120 of the target, so the count reaches
            // maxHp in about 120 frames. Example: maxHp 60 gives hpRegenStep 500, so
            // currentHp climbs 0.5 per frame and reaches 60 after 120 frames. maxHp * 1000
            // must stay within int range.
            hpRegenStep = maxHp * 1000 / 120;
            hpThousandths += hpRegenStep;
            currentHp = hpThousandths / 1000;
            // Resetting the accumulator to an exact multiple of 1000 keeps later calls from
            // overshooting again.
            if (currentHp > maxHp) {
                currentHp = maxHp;
                hpThousandths = currentHp * 1000;
            }
            // Only state 8 asks for a repaint when the value changes.
            if (gameState == 8) {
                needsRepaint = 1;
            }
        }
    }

    /**
     * Builds two pixel arrays of the given color with alpha fading row by row: gradientTop fades
     * from top to bottom and gradientBottom from bottom to top.
     */
    private void buildGradient(int width, int height, int color) {
        if (gradientTop != null) {
            gradientTop = null;
            System.gc();
        }
        // The row stride below is gradientWidth, not width, so width must equal gradientWidth or rows
        // overlap or leave gaps; loadAssets sets gradientWidth to 110 first and passes it as width.
        gradientTop = new int[height * width];

        if (gradientBottom != null) {
            gradientBottom = null;
            System.gc();
        }
        gradientBottom = new int[height * width];
        // Integer division; example: height 12 gives step 21, so rows get alpha 255, 234 and so on
        // down to 24 on row 11. A height of 0 throws ArithmeticException.
        int alphaStep = 255 / height;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < gradientWidth; col++) {
                // Keeps only the RGB part of color; the alpha comes from the row.
                gradientTop[row * gradientWidth + col] = 0x00FFFFFF & (color);
                gradientTop[row * gradientWidth + col] |= (255 - row * alphaStep) << 24;
                // Writes the same row values counted from the bottom, so gradientBottom is
                // gradientTop flipped vertically.
                gradientBottom[(height - row - 1) * gradientWidth + col] = 0x00FFFFFF & (color);
                gradientBottom[(height - row - 1) * gradientWidth + col] |= (255 - row * alphaStep) << 24;
            }
        }
    }

    /**
     * Stores in output[index] the start index of each wrapped line of text, with the first line
     * narrowed by offset. Lines break at spaces or newlines, or mid-word when a single word is too
     * wide. A -1 entry means the first line, narrowed by offset, could not hold even the first
     * word, so the text starts again from index 0 on the next line. Example with offset 0 and a
     * width that fits "ab" but not "ab cd": "ab cd" gives {0, 3}.
     */
    private static void wrapText(
        String text, Font font, int offset,
        int[][] output, int index, int maxWidth) 
    {
        // On invalid input the method returns before touching output, so any old entry stays in
        // place.
        if (maxWidth <= 0
                || text == null || text.length() <= 0
                || output == null) {
            return;
        }

        if (output[index] != null) {
            output[index] = null;
            System.gc();
        }
        // Holds line start positions as Integer objects until they are copied into the int array.
        Vector lineStarts = new Vector();
        boolean scanning = true;
        boolean hasSpace = false;
        // Index of the last space seen in the current line, where the next break goes if the line
        // grows too wide.
        int lastSpace = 0;
        int textLen = text.length();
        int lineStart = 0;
        // Scan position; the loop adds 1 to it after every pass, so the code sets it to lineStart
        // - 1 to resume at lineStart.
        int end = 1;
        int spare = 0;
        boolean firstLine = true;

        while (scanning) {
        // At the end of the text the rest of the current line is measured as a whole.
        if (end >= textLen) {
                {
                    scanning = false;
                    int width = 0;

                    int measured = font.stringWidth(
                            text.substring(lineStart, end));
                    width = measured + (firstLine ? offset : 0);

                    // Too wide: break at the last space and scan again from the character after
                    // it.
                    if (width > maxWidth) {
                        scanning = true;
                        if (hasSpace) {
                            lineStarts.addElement(new Integer(lineStart));
                            lineStart = lastSpace + 1;
                            end = lineStart - 1;
                            hasSpace = false;
                            firstLine = false;
                        } else if (!firstLine || offset == 0) {
                            
                            // No space to break at: find the first character that makes the line
                            // too wide and start the next line there; if the first character alone
                            // is too wide, move on by one so the loop always advances.
                            for (int i = lineStart; i < end; i++) {
                                measured = font.stringWidth(
                                        text.substring(lineStart, i + 1));
                                width = measured + (firstLine ? offset : 0);
                                if (width > maxWidth) {
                                    lineStarts.addElement(new Integer(lineStart));
                                    lineStart = i + (lineStart == i ? 1 : 0);
                                    end = lineStart - 1;
                                    hasSpace = false;
                                    firstLine = false;
                                    break;
                                }
                            }
                            
                        } else {
                            // The offset pushed even the first word past maxWidth, so record -1
                            // and restart from index 0 without the offset.
                            lineStarts.addElement(new Integer(-1));
                            lineStart = 0;
                            end = -1;
                            hasSpace = false;
                            firstLine = false;
                        }
                        
                    } else if (text.charAt(end - 1) == '\n') {
                    } else {                        
                        // What remains fits, so it becomes the last line.
                        lineStarts.addElement(new Integer(lineStart));
                        firstLine = false;
                    }
                }
            } else {
                if (scanning) {
                    char ch = text.charAt(end);
                    // Width is measured only at spaces and newlines, so a word is checked when the
                    // scan reaches the break that ends it.
                    if (ch == ' ' || ch == '\n') {
                        // Width of the current line up to, but not including, this space or
                        // newline.
                        int width = font.stringWidth(text.substring(lineStart, end));

                        width += firstLine ? offset : 0;
                        if (width > maxWidth) {
                            if (hasSpace) {
                                lineStarts.addElement(new Integer(lineStart));
                                lineStart = lastSpace + 1;
                                end = lineStart - 1;
                                hasSpace = false;
                                firstLine = false;
                            } else if (!firstLine || offset == 0) {
                                for (int i = lineStart; i < end; i++) {
                                    width = font.stringWidth(
                                            text.substring(lineStart, i + 1))
                                            + (firstLine ? offset : 0);
                                    if (width > maxWidth) {
                                        lineStarts.addElement(new Integer(lineStart));
                                        lineStart = i + (lineStart == i ? 1 : 0);
                                        end = lineStart - 1;
                                        hasSpace = false;
                                        firstLine = false;
                                        break;
                                    }
                                }
                                
                            } else {
                                lineStarts.addElement(new Integer(-1));
                                lineStart = 0;
                                end = -1;
                                hasSpace = false;
                                firstLine = false;
                            }
                        } else {

                            // A newline forces a break even when the line still fits; the next
                            // line starts just after it.
                            if (ch == '\n') {                                
                                lineStarts.addElement(new Integer(lineStart));
                                lineStart = end + 1;
                                lastSpace = lineStart - 1;
                                end = lineStart - 1;
                                hasSpace = false;
                                firstLine = false;
                            } else {
                                // The line still fits, so this space becomes the best break point
                                // so far.
                                hasSpace = true;
                                lastSpace = end;
                            }
                        }
                    }
                }
            }
            // Advances past the character just handled, or to lineStart after a break set end to
            // lineStart - 1.
            end++;
        }

        // Copy the line starts into the output array

        int size = lineStarts.size();
        // Only line starts are stored; each line ends where the next one starts, and the last one
        // ends at the end of the text.
        output[index] = new int[size];
        for (int i = 0; i < size; i++) {
            output[index][i] = ((Integer) lineStarts.elementAt(i)).intValue();
        }
    }
}
