/*
 * A full-screen MIDP canvas that keeps most of the game's state in fields and loads its resources
 * from pack files. The constructor puts the resource directory in front of the pack paths and
 * opens two record stores, loading saved data when the first store already has records. It then
 * builds fonts, loads only the logo images and sets gameState to 1. The private loaders read
 * PakReader entries strictly in pack order, decode text with TextRenderer, and build Images and
 * SpriteSets. PakReader is called without a handle, so a loader must close one pack before another
 * is opened. Each loader that opens a pack catches every exception, so a failure leaves unset any
 * field it had not yet reached.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The class is also a Runnable; gameThread, running and paused are the public fields kept for that
 * role.
 */
public final class BattleCanvas extends Canvas
implements Runnable
{

    public I_Fighters midlet = null;
    public Thread gameThread = null;
    public boolean running = false;
    public boolean paused = false;
    private Timer timer;
    private FrameTask frameTask;
    private String messageTitle = "";
    private String messageText = "";
    private boolean messageFatal = false;

    /**
     * Filled by loadGameResources from the first text entry of the main pack, one label per line.
     * The array length sets how many lines are consumed.
     */
    private String screenLabels[] = new String[53];

    public long currentTime = 0L;
    public long elapsedTime = 0L;
    public long sleepTime = 0L;

    private int fadeCountdown = 20;

    private boolean fading = false;

    public long splashTicks = 0L;


    private int frameCount = 0;
    private long startTime;

    /**
     * Starts at 0; the constructor sets it to 1 after the logo images have been tried, whether or
     * not they loaded.
     */
    private int gameState = 0;
    private int returnState = 0;

    private boolean leftHeld = false;
    private boolean rightHeld = false;
    private boolean upHeld = false;
    
    private boolean downHeld = false;

    private boolean fireHeld = false;
    private boolean backHeld = false;
    private boolean rightSoftHeld = false;
    private boolean key2Held = false;
    private boolean key4Held = false;
    private boolean fireAltKey = false;
    private boolean key6Held = false;
    private boolean downAltKey = false;

    private boolean anyKeyHeld = false;

    /**
     * Opened in the constructor with create enabled; null if opening or reading it failed.
     */
    public RecordStore saveStore = null;
    /**
     * Opened independently of saveStore, so a failure on one store does not affect the other; null
     * on failure.
     */
    public RecordStore backupRecordStore = null;

    public String saveStoreName = "";
    public String imageStoreName = "";

    /**
     * Record count seen at construction; forced to 0 when the save store could not be used.
     */
    public int recordCount = 0;
    public byte saveFlags = 0;
    public byte[] loadBuffer = null;

    /**
     * Four lines each, built by loadServerTexts; they stay null until that method reaches their
     * assignment.
     */
    public String infoLines[] = null;
    public String extraLines[] = null;

    /**
     * Put in front of the relative pack names in the constructor; smsResFile and helpFile are
     * already absolute and are not changed.
     */
    private String resourceDir = "";
    /**
     * A relative name, so getResourceAsStream resolves it against the class's package, which is
     * the default one here. Its first line supplies host and its second supplies port.
     */
    private String serverTextPath = "text/server.txt";
    private String logoPath = "logo.pak";
    private String commonResPath = "commonres.pak";
    private String mainResPath = "mainres.pak";
    private String menuPath = "menu.pak";
    private String battleFile = "battle.pak";
    private String goods1Path = "goods1.pak";
    private String goods2Path = "goods2.pak";
    private String goods3Path = "goods3.pak";
    private String goods4Path = "goods4.pak";
    private String goods5Path = "goods5.pak";
    private String imoneBattleFile = "imone_battle.pak";
    private String level1File = "level1.pak";
    private String level2File = "level2.pak";
    private String smsResFile = "/res/smsres.pak";
    private String helpFile = "/res/help.pak";

    private int screenId;
    private int returnScreenId;

    /**
     * Filled from the second text entry of the main pack; 48 lines are consumed.
     */
    private String commandLabels[] = new String[48];
    private int textScrollX = 0;

    private int secondTextScrollX = 0;

    private int textScrollDir = 1;
    private int secondTextScrollDir = 1;
    private long lastUpdate = 0L;
    private long lastFrameTime = 0L;
    private long repeatDelay = 2000L;
    private long frameInterval = 2000L;

    private int textScrollY = 0;
    private int secondTextScrollY = 0;
    private int textScrollYDir = 1;
    private int secondTextScrollYDir = 1;

    private long textScrollYStart = 0L;
    private long animTime = 0L;
    private int fpsLimit = 60;

    private Image topBanner;
    private Image bottomBanner;
    private Image splashImage;
    private Image background;
    private Image backgroundImage = null;
    private Image panelImages[] = new Image[4];
    private SpriteSet bottomBar = null;
    private SpriteSet boxSheet = null;
    private SpriteSet iconSet = null;
    private SpriteSet arrowSheet = null;
    private SpriteSet cardSet = null;
    private SpriteSet buttonPanel = null;
    private SpriteSet frameSet = null;

    private Image barFillImage = null;
    private Image barImage = null;

    /**
     * These four arrays run in parallel, one slot per record of the last table read from the
     * common pack. They are indexed by the record's own index byte, not by its position in the
     * table.
     */
    public short[] paletteIndex = null;
    public short[] paletteR = null;
    public short[] paletteG = null;
    public short[] barSizes = null;

    private Image portraitImage = null;
    /**
     * Five slots each, filled from the frame table in the main pack; a record's id byte picks the
     * slot, so ids must be 0 to 4.
     */
    public byte frameX[] = new byte[5];
    public byte frameY[] = new byte[5];
    public byte frameW[] = new byte[5];
    public byte frameH[] = new byte[5];
    private int animFrame = 0;

    /**
     * Set in the constructor. Font face 32 is monospace: smallFont is bold small, largeFont is
     * bold large, and bigFont is plain small.
     */
    public Font smallFont;
    public Font bigFont;
    public Font largeFont;


    /**
     * The help fields are filled in order by loadHelpText from seven trimmed text entries;
     * extraText is not among them.
     */
    public String helpPage1 = null;

    public String copyrightText = null;


    public String helpPage3 = null;

    public String contactInfo = null;


    public String helpPage5 = null;
    
    public String noticeText = null;


    public String helpPage7 = null;

    public String extraText = null;

    private int gradientWidth = 0;
    private int panelY = 0;
    private int cursorX = 0;
    private int cursorY = 0;

    private int lineSpacing = 2;

    private int[] gradientTop = null;
    private int[] gradientBottom = null;

    private int viewWidth = 0;
    private int viewHeight = 0;
    private int scrollOffset = 0;
    private int scrollMax = 0;
    private int scrollBarPos = 0;

    private int savedViewWidth = 0;
    private int savedViewHeight = 0;

    private int savedScrollOffset = 0;
    private int savedScrollMax = 0;
    private int savedScrollBarPos = 0;

    private int bgX = 0;
    private int bgY = 0;

    private int bgWidth = 0;
    private int bgHeight = 0;

    private int bgAlpha = 0;

    private boolean musicOn = false;
    private boolean sfxOn = false;
    private boolean vibrateOn = false;
    private boolean rememberPassword = false;

    /**
     * The chat arrays share a capacity of 50. loadGameResources clears every break array and
     * offset.
     */
    private String chatNames[] = new String[50];
    private String chatTexts[] = new String[50];
    private byte chatTypes[] = new byte[50];
    private int chatLineBreaks[][] = new int[50][];
    private int chatOffsets[] = new int[50];

    public Vector actors = new Vector();

    public int selectedRow = 0;

    public int messageCount = 0;

    private int chatCount = 0;

    private int chatLineCount = 0;



    private Image iconImage = null;

    private int drawState = 0;
    private int teamSize = 0;
    private int battleType = 0;
    private int levelFrom = 1;
    private int levelTo = 1;

    private int iconFlags = 0;

    public String platformName = "";
    public String configName = "";
    public String profilesName = "";

    public Vector inventory = new Vector();

    public int selectedMatchIndex = 0;
    public int firstMatchIndex = 0;
    public int matchCount = 0;

    private int bossHp = 0;

    private int slotFighterIds[] = new int[5];
    private int slotIds[] = new int[5];
    private int slotPositions[] = new int[5];

    private byte lastGoodType = 0;
    private int extraCount = 0;

    private short bonusTable[][] = null;
    private int bonusId = -1;

    private boolean hasBonus = false;

    private int requestUnitId = 0;
    private int missingRecordCount = 0;
    private int loadedRecordCount = 0;
    private int cameraH = 0;

    public int scores[] = new int[2];


    private String popupText = null;

    /**
     * Three images read from the main pack straight after the two coin icons.
     */
    private Image icons[] = new Image[3];

    private int highlightColor = 11428709;

    private Image backImage = null;

    /**
     * The icon tables are filled from the menu pack's table records, each record's id byte picking
     * one of the five slots.
     */
    public int iconWidths[] = new int[5];
    public int iconHeights[] = new int[5];
    public int iconOffsets[] = new int[5];
    public int iconSizes[] = new int[5];

    public int menuStep = 0;

    public int battleListIndex = 0;

    public int confirmState = 0;

    public byte pageMode = 0;

    public byte countB = 0;

    public boolean isBoss = false;
    public boolean confirmOpen = false;
    public boolean waitingForInput = false;
    public boolean choosing = false;

    public boolean autoAdvance = true;

    public Vector fighters = new Vector();
    public Slot[] slots = null;
    public int queueSize = 0;
    public int activeSlot = 0;

    public Vector enemyList2 = new Vector();
    public int enemyCount = 0;
    private int countdown = 0;

    public boolean autoFire = true;

    public String playerName;
    public int playerHp;
    public int playerMp;

    /**
     * coinIcons come from the main pack; the six frameImages come from the menu pack.
     */
    public Image[] coinIcons = new Image[2];
    public Image[] frameImages = new Image[6];
    public Unit currentUnit = null;

    public Vector firstRatingList = new Vector();
    public Vector secondRatingList = new Vector();
    public short firstRatingCount = 0;
    public short secondRatingCount = 0;

    public boolean inAllocation = false;
    public boolean expanded = false;

    public Contestant selectedContestant = null;

    public int coinBalance = 0;

    public Contestant profile = null;
    public int profileLevelStartExp = 0;

    public int profileNextLevelExp = 0;
    public int pendingItems = 0;




    public int requestedItemId = 0;



    public int missingEquipImages = 0;
    public Unit[] slotArray = new Unit[5];

    private boolean confirmed = false;
    private Image battleBackground = null;
    private SpriteSet hudLayout = null;
    private SpriteSet buttonSprites = null;

    public Effect fighterAnimation = null;
    public Effect effectAnimator = null;
    public int counter = 0;

    public Vector battleList = new Vector();

    public byte difficultyTable[] = {10, 20, 50, 100};
    public boolean choicesHidden = false;
    public byte chosenZones[] = new byte[3];

    public byte attackCount;
    public byte blockCount;
    public byte attackZoneCursor;
    public byte blockZoneCursor;
    public byte choiceMode;
    public int battleItemIndex;

    public int usedItemId;
    public int itemTargetId;
    public int itemUseFlag;
    public boolean itemUsed = false;

    public int resultValue;


    public int recvLength;

    public int fadeAlpha = 0;

    public int attackLeft = 0;
    public int attackRight = 0;

    public boolean roundOver;
    public boolean roundWon = false;
    public boolean roundLost = false;
    public boolean promptShown = false;
    public boolean promptAccepted = false;
    public boolean promptCancelled = false;
    public boolean promptDone = false;
    private int promptTimer = 0;
    private int promptIndex = 0;

    public int gameMode = 0;

    public byte fightCount = 0;
    public boolean exiting = false;

    public String labels[] = null;

    public int labelIndex = 0;

    public long battleStartTime = 0L;
    public long retryInterval = 30000L;

    private SpriteSet fontSet = null;

    private Image cursorImages[] = new Image[2];

    private String battleLog[] = null;
    private int battleLogLines[][] = null;
    private int battleLogMarks[] = null;

    private int battleLogCount = 0;
    private int battleLogLineCount = 0;

    public String profileName = "";
    public String guildName = "";
    public String password = "";
    public String maskedPassword = "";
    public String accountId = "";
    public String battleName = "";
    public String battlePassword = "";
    public String maskedBattlePassword = "";

    public int maxLevel = 15;
    public int avatarIndex = 0;
    public int playerLevel = 1;
    public int health = 100;
    public int strength = 50;
    public int agility = 50;
    public int intuition = 50;
    public int endurance = 30;
    public int addedHealth = 0;
    public int addedStrength = 0;
    public int addedAgility = 0;
    public int addedIntuition = 0;
    public int addedEndurance = 0;
    public int score = 0;
    public int nextLevelExp = 0;
    public int levelStartExp = 0;
    public int experience = 0;
    public int freePoints = 0;
    public int currentHp = 0;
    public int maxHp = 0;
    public int hpThousandths = 0;
    public int hpRegenStep = 0;

    /**
     * Zeroed again by the constructor.
     */
    public int bonusValues[] = new int[5];
    /**
     * Field initializers run in declaration order, so this takes avatarIndex's value at
     * construction, which is 0.
     */
    public int lastTab = avatarIndex;





    private int needsRepaint = 0;


    private int menuState = 0;


    /**
     * Twelve lines from the third text entry of the main pack. Each one is wrapped at width 108
     * with bigFont into the matching alertLineStarts slot.
     */
    private String alertTexts[] = new String[12];
    private int[][] alertLineStarts = new int[12][];


    private long paintTime = 0L;
    private long idleStart = 0L;


    private int musicSetting = 0;

    private int sfxSetting = 0;

    private int vibrateSetting = 0;

    private int rememberPasswordFlag = 0;

    /**
     * host and port are defaults that loadGameResources replaces from serverTextPath. They stay as
     * they are if loading fails before that step.
     */
    private String host = "192.168.7.10";
    private int port = 20002;


    public Connection connection = null;
    private byte netBuffer[] = new byte[2048];

    public int currentLevelId;

    public int pageIndex = 0;
    public boolean waitingForServer = false;
    public int animIndex = 0;

    private long lastPingTime = 0L;
    private long pingInterval = 0L;

    public boolean attackPhase = false;
    public boolean fighting;

    public byte moveDir;

    public int enemyId;

    public int attackerId;

    public boolean hitSound;
    
    /**
     * Static and not final. Its value is read when each instance's volumeControls and audioPlayers
     * arrays are created, so changing it later does not resize existing arrays.
     */
    public static int MAX_AUDIO_CHANNELS = 4;
    public int volume = 80;
    public VolumeControl[] volumeControls = new VolumeControl[MAX_AUDIO_CHANNELS];
    public Player[] audioPlayers = new Player[MAX_AUDIO_CHANNELS];

    public int money = 0;

    public int usableItemCount = 0;

    static
    {
        new Random(System.currentTimeMillis());
    }

    public BattleCanvas(I_Fighters midlet)
    {
        this.midlet = midlet;
        // Both record stores are opened by these names. A different name opens or creates a
        // separate store, and the old saved data would not be read.
        saveStoreName = "I_Fighters_v1.0.0";
        imageStoreName = "I_Fighters_Img_v1.0.0";
        resourceDir = "/res/SE_128_160/";
        // Pack files are looked up under the resource directory
        logoPath = (new StringBuffer()).append(resourceDir).append(logoPath).toString();
        mainResPath = (new StringBuffer()).append(resourceDir).append(mainResPath).toString();
        commonResPath = (new StringBuffer()).append(resourceDir).append(commonResPath).toString();
        menuPath = (new StringBuffer()).append(resourceDir).append(menuPath).toString();
        battleFile = (new StringBuffer()).append(resourceDir).append(battleFile).toString();
        goods1Path = (new StringBuffer()).append(resourceDir).append(goods1Path).toString();
        goods2Path = (new StringBuffer()).append(resourceDir).append(goods2Path).toString();
        goods3Path = (new StringBuffer()).append(resourceDir).append(goods3Path).toString();
        goods4Path = (new StringBuffer()).append(resourceDir).append(goods4Path).toString();
        goods5Path = (new StringBuffer()).append(resourceDir).append(goods5Path).toString();
        imoneBattleFile = (new StringBuffer()).append(resourceDir).append(imoneBattleFile).toString();
        level1File = (new StringBuffer()).append(resourceDir).append(level1File).toString();
        level2File = (new StringBuffer()).append(resourceDir).append(level2File).toString();
        // Set before any loading, so getWidth and getHeight report the full-screen size from here
        // on.
        setFullScreenMode(true);
        try
        {
            // The store is named by saveStoreName and created if absent. Saved data is read only when
            // the store opened and already holds records. On any failure the store is null and
            // recordCount is 0.
            saveStore = RecordStore.openRecordStore(saveStoreName, true);
            recordCount = saveStore.getNumRecords();
            if(recordCount > 0)
                loadSaveData();
        }
        catch(Exception _ex)
        {
            saveStore = null;
            recordCount = 0;
        }
        try
        {
            // A second store opened with create enabled; it does not depend on whether the save
            // store succeeded.
            backupRecordStore = RecordStore.openRecordStore(imageStoreName, true);
        }
        catch(Exception _ex)
        {
            backupRecordStore = null;
        }
        smallFont = Font.getFont(32, 1, 8);
        Font.getFont(32, 1, 0);
        largeFont = Font.getFont(32, 1, 16);
        bigFont = Font.getFont(32, 0, 8);
        Font.getFont(32, 0, 16);
        // Only the logo pack is read during construction; the main, common, menu, server-text and
        // help resources are loaded by the other private loaders.
        loadLogoImages();
        gameState = 1;
        // getProperty returns null for a key the platform does not define, so these fields can end
        // up null instead of empty.
        try
        {
            platformName = System.getProperty("microedition.platform");
            configName = System.getProperty("microedition.configuration");
            profilesName = System.getProperty("microedition.profiles");
        }
        catch(Exception _ex) { }
        for(int k = 0; k < bonusValues.length; k++)
            bonusValues[k] = 0;

        for(int k = 0; k < slotArray.length; k++)
            slotArray[k] = null;

        // The timer and the task, which is given this canvas, are created here but not scheduled.
        timer = new Timer();
        frameTask = new FrameTask(this);
    }
    
    /**
     * Consumes four consecutive entries from the pack that is already open: an image, pixel data,
     * a palette table and mask data. These go to TextRenderer.load under sheetIndex, so it must be
     * called at the right point in the pack's entry order.
     */
    private void loadSpriteSheet(int sheetIndex)
    {
        byte imageBytes[] = PakReader.readEntry();
        Image image = Image.createImage(imageBytes, 0, imageBytes.length);
        byte pixelData[] = PakReader.readEntry();
        byte paletteData[] = PakReader.readEntry();
        // The palette table starts with a record count, followed by 5-byte records: an index, then
        // four values stored at palette[index*4] to palette[index*4+3]. For example, count 2 with
        // records (1,a,b,c,d) and (0,e,f,g,h) gives an array of 8, where slots 4 to 7 hold a to d
        // and slots 0 to 3 hold e to h. Each index must be below the count.
        int entryCount = paletteData[0] & 0xff;
        short palette[] = new short[entryCount * 4];
        for(int k = 0; k < entryCount * 5; k += 5)
        {
            // Masking with 0xff reads every byte as 0 to 255 instead of a signed value.
            short index = (short)(0xff & paletteData[k + 1]);
            palette[index * 4] = (short)(0xff & paletteData[k + 1 + 1]);
            palette[index * 4 + 1] = (short)(0xff & paletteData[k + 2 + 1]);
            palette[index * 4 + 2] = (short)(0xff & paletteData[k + 3 + 1]);
            palette[index * 4 + 3] = (short)(0xff & paletteData[k + 4 + 1]);
        }

        byte maskData[] = PakReader.readEntry();
        TextRenderer.load(pixelData, palette, maskData, image, sheetIndex);
    }

    
    
    /**
     * Reads two text entries from the absolute SMS pack. Each entry must contain at least four
     * newline-terminated lines, or substring throws and the method ends silently with later lines
     * unset.
     */
    private void loadServerTexts()
    {
        try
        {
            int count = 0;
            PakReader.open(smsResFile, (byte)21, getClass());
            byte data[] = PakReader.readEntry();
            String text = TextRenderer.decode(data);
            infoLines = new String[4];
            for(int k = 0; k < 4; k++)
            {
                int lineEnd = text.indexOf("\n");
                infoLines[k] = text.substring(0, lineEnd);
                text = text.substring(lineEnd + 1, text.length());
            }

            byte data1[] = PakReader.readEntry();
            String text1 = TextRenderer.decode(data1);
            extraLines = new String[4];
            for(int k = 0; k < 4; k++)
            {
                int lineEnd = text1.indexOf("\n");
                extraLines[k] = text1.substring(0, lineEnd);
                // currentLevelId is read at the moment of the call, so it must be set before this
                // loader runs. Its decimal text goes with %T%, and the infoLines entry of the same
                // index goes with %N%.
                extraLines[k] = replaceAll(extraLines[k], "%T%", (new StringBuffer()).append("").append(currentLevelId).toString());
                extraLines[k] = replaceAll(extraLines[k], "%N%", infoLines[k]);
                text1 = text1.substring(lineEnd + 1, text1.length());
            }

            PakReader.close();
            System.gc();
        }
        catch(Exception _ex) { }
    }

    
    /**
     * Selects entry 0 and then reads four images in order: top banner, bottom banner, splash and
     * background. If one fails, the images after it stay null.
     */
    private void loadLogoImages()
    {
        try
        {
            PakReader.open(logoPath, (byte)21, getClass());
            PakReader.selectEntry(0);
            byte topBannerBytes[] = PakReader.readEntry();
            topBanner = Image.createImage(topBannerBytes, 0, topBannerBytes.length);
            byte bottomBannerBytes[] = PakReader.readEntry();
            bottomBanner = Image.createImage(bottomBannerBytes, 0, bottomBannerBytes.length);
            byte splashBytes[] = PakReader.readEntry();
            splashImage = Image.createImage(splashBytes, 0, splashBytes.length);
            byte backgroundBytes[] = PakReader.readEntry();
            background = Image.createImage(backgroundBytes, 0, backgroundBytes.length);
            PakReader.close();
            System.gc();
        }
        catch(Exception _ex) { }
    }

    
    /**
     * A single try block covers the main pack, the server text and the common pack. Any exception
     * skips everything after it, including the alert wrapping at the end.
     */
    private void loadGameResources()
    {
        try
        {
            PakReader.open(mainResPath, (byte)21, getClass());
            byte screenData[] = PakReader.readEntry();
            String screenText = TextRenderer.decode(screenData);
            // screenLabels, commandLabels and alertTexts take exactly 53, 48 and 12 lines from three text
            // entries. Every line, including the last, needs a trailing "\n". Entries are read
            // strictly in pack order, so inserting or reordering an entry shifts every later read.
            for(int i = 0; i < screenLabels.length; i++)
            {
                int lineEnd = screenText.indexOf("\n");
                screenLabels[i] = screenText.substring(0, lineEnd);
                screenText = screenText.substring(lineEnd + 1, screenText.length());
            }

            byte commandData[] = PakReader.readEntry();
            String commandText = TextRenderer.decode(commandData);
            for(int i = 0; i < commandLabels.length; i++)
            {
                int lineEnd = commandText.indexOf("\n");
                commandLabels[i] = commandText.substring(0, lineEnd);
                commandText = commandText.substring(lineEnd + 1, commandText.length());
            }

            byte alertData[] = PakReader.readEntry();
            String alertText = TextRenderer.decode(alertData);
            for(int i = 0; i < alertTexts.length; i++)
            {
                int lineEnd = alertText.indexOf("\n");
                alertTexts[i] = alertText.substring(0, lineEnd);
                alertText = alertText.substring(lineEnd + 1, alertText.length());
            }

            // These reads come right after the three text entries; the next entries are the icon
            // and then the portrait image.
            byte iconBytes[] = PakReader.readEntry();
            iconImage = Image.createImage(iconBytes, 0, iconBytes.length);
            byte portraitBytes[] = PakReader.readEntry();
            portraitImage = Image.createImage(portraitBytes, 0, portraitBytes.length);
            // The table is made of 5-byte records: id, x, y, width and height. Its length must be
            // a multiple of 5 and each id must be 0 to 4, or an index exception ends the whole
            // loader.
            byte frameTable[] = PakReader.readEntry();
            for(int i = 0; i < frameTable.length; i += 5)
            {
                byte id = frameTable[i];
                frameX[id] = (byte)(0xff & frameTable[i + 1]);
                frameY[id] = (byte)(0xff & frameTable[i + 2]);
                frameW[id] = (byte)(0xff & frameTable[i + 3]);
                frameH[id] = (byte)(0xff & frameTable[i + 4]);
            }

            // Each call consumes four entries, so these four calls use sixteen entries before the
            // coin images.
            loadSpriteSheet(0);
            loadSpriteSheet(1);
            loadSpriteSheet(2);
            loadSpriteSheet(3);
            byte firstCoinBytes[] = PakReader.readEntry();
            coinIcons[0] = Image.createImage(firstCoinBytes, 0, firstCoinBytes.length);
            byte secondCoinBytes[] = PakReader.readEntry();
            coinIcons[1] = Image.createImage(secondCoinBytes, 0, secondCoinBytes.length);
            byte firstIconBytes[] = PakReader.readEntry();
            icons[0] = Image.createImage(firstIconBytes, 0, firstIconBytes.length);
            byte secondIconBytes[] = PakReader.readEntry();
            icons[1] = Image.createImage(secondIconBytes, 0, secondIconBytes.length);
            byte thirdIconBytes[] = PakReader.readEntry();
            icons[2] = Image.createImage(thirdIconBytes, 0, thirdIconBytes.length);
            PakReader.close();
            System.gc();
            // getResourceAsStream returns null for a missing file; the DataInputStream built on it
            // then fails on the first read, and the catch below runs with the buffer empty.
            StringBuffer buffer = new StringBuffer();
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(serverTextPath));
            // Read the whole file; the loop ends when readByte hits the end of the stream
            try
            {
                do
                {
                    buffer.append(TextRenderer.decode(stream.readByte()));
                } while (true);
            }
            catch(Exception _ex)
            {
                stream.close();
            }
            // First line is the host, second line the port
            String serverText = buffer.toString();
            boolean first = true;
            // alertTexts.length only bounds the loop. The first pass takes the host and the second
            // parses the port and breaks. Both lines must end in CRLF; for example,
            // "h\r\n20002\r\n" gives host "h" and port 20002. A missing CRLF or a non-numeric port
            // throws, and the common pack is never opened.
            for(int k = 0; k < alertTexts.length; k++)
            {
                int lineEnd = serverText.indexOf("\r\n");
                if(first)
                {
                    host = serverText.substring(0, lineEnd);
                    serverText = serverText.substring(lineEnd + 2, serverText.length());
                    first = false;
                }
                else
                {
                    port = Integer.parseInt(serverText.substring(0, lineEnd));
                    break;
                }
            }

            // Entry order is fixed: the background, four panels, then seven image-and-data pairs,
            // each pair building one SpriteSet.
            PakReader.open(commonResPath, (byte)21, getClass());
            byte backgroundBytes[] = PakReader.readEntry();
            backgroundImage = Image.createImage(backgroundBytes, 0, backgroundBytes.length);
            for(int k = 0; k < 4; k++)
            {
                byte panelBytes[] = PakReader.readEntry();
                panelImages[k] = Image.createImage(panelBytes, 0, panelBytes.length);
            }

            byte bottomBarBytes[] = PakReader.readEntry();
            Image bottomBarImage = Image.createImage(bottomBarBytes, 0, bottomBarBytes.length);
            byte bottomBarData[] = PakReader.readEntry();
            bottomBar = new SpriteSet(bottomBarImage, bottomBarData);
            byte boxBytes[] = PakReader.readEntry();
            Image boxImage = Image.createImage(boxBytes, 0, boxBytes.length);
            byte boxData[] = PakReader.readEntry();
            boxSheet = new SpriteSet(boxImage, boxData);
            byte iconSetBytes[] = PakReader.readEntry();
            Image iconSetImage = Image.createImage(iconSetBytes, 0, iconSetBytes.length);
            byte iconSetData[] = PakReader.readEntry();
            iconSet = new SpriteSet(iconSetImage, iconSetData);
            byte arrowBytes[] = PakReader.readEntry();
            Image arrowImage = Image.createImage(arrowBytes, 0, arrowBytes.length);
            byte arrowData[] = PakReader.readEntry();
            arrowSheet = new SpriteSet(arrowImage, arrowData);
            byte cardBytes[] = PakReader.readEntry();
            Image cardImage = Image.createImage(cardBytes, 0, cardBytes.length);
            byte cardData[] = PakReader.readEntry();
            cardSet = new SpriteSet(cardImage, cardData);
            byte buttonPanelBytes[] = PakReader.readEntry();
            Image buttonPanelImage = Image.createImage(buttonPanelBytes, 0, buttonPanelBytes.length);
            byte buttonPanelData[] = PakReader.readEntry();
            buttonPanel = new SpriteSet(buttonPanelImage, buttonPanelData);
            byte frameSetBytes[] = PakReader.readEntry();
            Image frameSetImage = Image.createImage(frameSetBytes, 0, frameSetBytes.length);
            byte frameSetData[] = PakReader.readEntry();
            frameSet = new SpriteSet(frameSetImage, frameSetData);
            byte barFillBytes[] = PakReader.readEntry();
            barFillImage = Image.createImage(barFillBytes, 0, barFillBytes.length);
            byte barBytes[] = PakReader.readEntry();
            barImage = Image.createImage(barBytes, 0, barBytes.length);
            // The first byte is the record count, read as a signed byte. Then come 5-byte records:
            // an index byte and four values masked to 0 to 255. For example, count 1 with the
            // record (0,a,b,c,d) sets slot 0 of paletteIndex, paletteR, paletteG and barSizes to
            // a, b, c and d.
            byte barTable[] = PakReader.readEntry();
            byte count = barTable[0];
            paletteIndex = new short[count];
            paletteR = new short[count];
            paletteG = new short[count];
            barSizes = new short[count];
            for(int k = 0; k < count * 5; k += 5)
            {
                byte index = barTable[k + 1];
                paletteIndex[index] = (short)(0xff & barTable[k + 1 + 1]);
                paletteR[index] = (short)(0xff & barTable[k + 2 + 1]);
                paletteG[index] = (short)(0xff & barTable[k + 3 + 1]);
                barSizes[index] = (short)(0xff & barTable[k + 4 + 1]);
            }

            // The font sprite set is the last entry read from the common pack.
            byte fontBytes[] = PakReader.readEntry();
            Image fontImage = Image.createImage(fontBytes, 0, fontBytes.length);
            byte fontData[] = PakReader.readEntry();
            fontSet = new SpriteSet(fontImage, fontData);
            PakReader.close();
            System.gc();
            // 50 matches the length of chatLineBreaks and chatOffsets.
            for(int k = 0; k < 50; k++)
            {
                chatLineBreaks[k] = null;
                chatOffsets[k] = 0;
            }

            // This relies on bigFont, which the constructor has already set. Each alert's wrap
            // result is stored at the same index in alertLineStarts with width 108.
            for(int k = 0; k < alertTexts.length; k++)
                wrapText(alertTexts[k], bigFont, 0, alertLineStarts, k, 108);

        }
        catch(Exception _ex) { }
    }

    
    /**
     * Reads seven text entries from the absolute help pack, trims them and assigns them strictly
     * in pack order. A failure leaves the remaining fields null.
     */
    private void loadHelpText()
    {
        try
        {
            int count = 0;
            PakReader.open(helpFile, (byte)21, getClass());
            helpPage1 = TextRenderer.decode(PakReader.readEntry()).trim();
            copyrightText = TextRenderer.decode(PakReader.readEntry()).trim();
            helpPage3 = TextRenderer.decode(PakReader.readEntry()).trim();
            contactInfo = TextRenderer.decode(PakReader.readEntry()).trim();
            helpPage5 = TextRenderer.decode(PakReader.readEntry()).trim();
            noticeText = TextRenderer.decode(PakReader.readEntry()).trim();
            helpPage7 = TextRenderer.decode(PakReader.readEntry()).trim();
            PakReader.close();
            System.gc();
        }
        catch(Exception _ex) { }
    }

    
    /**
     * Works like a loading screen: setDrawState is raised to 30, 90 and then 100 as the menu pack,
     * the server texts and the help text are read.
     */
    private void loadMenuResources()
    {
        try
        {
            PakReader.open(menuPath, (byte)21, getClass());
            byte backBytes[] = PakReader.readEntry();
            backImage = Image.createImage(backBytes, 0, backBytes.length);
            byte iconTable[] = PakReader.readEntry();
            // Same 5-byte layout as the main pack's frame table: an id from 0 to 4 followed by
            // four values.
            for(int i = 0; i < iconTable.length; i += 5)
            {
                byte id = iconTable[i];
                iconWidths[id] = (byte)(0xff & iconTable[i + 1]);
                iconHeights[id] = (byte)(0xff & iconTable[i + 2]);
                iconOffsets[id] = (byte)(0xff & iconTable[i + 3]);
                iconSizes[id] = (byte)(0xff & iconTable[i + 4]);
            }

            setDrawState(30);
            for(int i = 0; i < 6; i++)
            {
                byte sprite[] = PakReader.readEntry();
                frameImages[i] = Image.createImage(sprite, 0, sprite.length);
            }

            // The music entry is given to loadMusic with channel 0, the shared player and
            // volume-control arrays, and the current volume.
            byte mid[] = PakReader.readEntry();
            loadMusic(mid, 0, audioPlayers, volumeControls, volume);
            // The menu pack is closed before loadServerTexts because PakReader reads from
            // whichever pack was opened last. loadServerTexts catches its own errors, so the help
            // text still loads even if it fails.
            PakReader.close();
            loadServerTexts();
            setDrawState(90);
            loadHelpText();
            setDrawState(100);
            System.gc();
        }
        catch(Exception _ex) { }
    }

}
