import java.util.Random;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Screen, input, storage and resource state for the whole game, run as a Runnable on its own
 * thread.
 */
public final class GameCanvas extends Canvas implements Runnable
{

    public I_Fighters fighters = null;
    public Thread gameThread = null;
    public boolean running = false;
    public boolean paused = false;
    private Timer timer;
    private AppHub timerTask;          // Timer task
    private String exitUrl = "";
    private String statusText = "";
    private boolean captionCentered = false;
    private String[] labels = new String[53];
    public long startTime = 0;
    public long lastTick = 0;
    public long elapsedTime = 0;
    private int countdown = 20;
    private boolean animated = false;
    public long frameTime = 0;
    private int frameCounter = 0;
    private long startTime2;
    private int nextState = 0;
    private int lastScreenState = 0;
    private boolean keyLeft = false;
    private boolean downHeld = false;
    private boolean keyUp = false;
    private boolean downKey = false;
    private boolean fireHeld = false;
    private boolean backHeld = false;
    private boolean fireKey = false;
    private boolean key2 = false;
    private boolean key4 = false;
    private boolean fireKeyAlt = false;
    private boolean downPressed = false;
    private boolean downAltPressed = false;
    private boolean anyKeyDown = false;
    // Record stores and their names
    public RecordStore recordStore = null;
    public RecordStore backupStore = null;
    public String pendingText = "";
    public String imageStoreName = "";
    public int recordCount = 0;
    public byte code = 0;
    public byte[] saveData = null;
    public int connectResult;
    public RecordStore recordStore2 = null;
    public String clubStoreName = "";
    public String playerName = null;
    public String[] helpTexts = null;
    public String[] helpTexts2 = null;
    // Resource file names
    private String resourcePath = "";
    private String serverFileName = "text/server.txt";
    private String logoPakFile = "logo.pak";
    private String commonPakName = "commonres.pak";
    private String mainPakName = "mainres.pak";
    private String menuPakFile = "menu.pak";
    private String battlePakFile = "battle.pak";
    private String IA_Commod = "goods1.pak";
    private String IA_IBOperation = "goods2.pak";
    private String IA_InstallationDifferencefiles = "goods3.pak";
    private String IA_CommodSimpleName = "goods4.pak";
    private String IA_Descript = "goods5.pak";
    private String IA_Pce = "imone_battle.pak";
    private String IA_PceImgFilename = "level1.pak";
    private String IA_Address = "level2.pak";
    private String smsResFile = "/res/smsres.pak";
    private String helpPakName = "/res/help.pak";
    private int menuIndex;
    private int savedIndex;
    private int menuIndex2;
    private String[] labels2 = new String[55];
    private int scrollX = 0;
    private int elapsedTicks = 0;
    private int animStep2 = 1;
    private int scrollSpeed = 1;
    private long frameTime2 = 0;
    private long lastMillis = 0;
    private long scrollDelay = 2000;
    private long interval = 2000;
    private int scrollZOffset = 0;
    private int scrollOffset = 0;
    private int animStep = 1;
    private int scrollDir = 1;
    private long elapsed = 0;
    private long lastUpdate = 0;
    private int splitX = 80;
    private Image logoTop;
    private Image logoBottom;
    private Image frameImage;
    private Image background;
    private Image background2 = null;
    /**
     * Four bar images.
     */
    private Image[] barImages = new Image[4];//使用4张图片
    private Layout mainLayout = null;
    private Layout boxPanel = null;
    private Layout panelSprites = null;

    private Layout layout = null;
    private Layout menuLayout = null;
    private Layout bottomMenu = null;
    private Layout buttonPanel = null;

    private Image cursorImage = null;
    private Image barBack = null;
    public short[] srcX = null;
    public short[] srcY = null;
    public short[] srcWidth = null;
    public short[] barSizes = null;
    private Image fontImage = null;
    public byte[] offsetX = new byte[5];
    public byte[] offsetY = new byte[5];
    public byte[] tileW = new byte[5];
    public byte[] heights = new byte[5];
    private int animFrame = 0;
    public Font smallFont;
    public Font font;
    public Font bodyFont;
    public String infoLine1 = null;
    public String infoLine2 = null;
    public String infoLine3 = null;
    public String infoLine4 = null;
    public String infoLine5 = null;
    public String infoLine6 = null;
    public String infoLine7 = null;
    public String bodyText = null;
    private int gradientWidth = 0;
    private int panelY = 0;
    private int scrollPos = 0;
    private int pageIndex = 0;
    private int lineSpacing = 2;
    private int[] topGradient = null;
    private int[] bottomGradient = null;
    private int panelWidth = 0;
    private int panelHeight = 0;
    private int scrollOffset2 = 0;
    private int contentHeight = 0;
    private int scrollOffset3 = 0;
    private int scrollMax = 0;
    private int savedState1 = 0;
    private int savedState2 = 0;
    private int savedScrollY = 0;
    private int savedScroll2 = 0;
    private int savedPixels = 0;
    private int savedX = 0;
    private int savedY = 0;
    private int savedW = 0;
    private int savedH = 0;
    private int savedMode = 0;
    private boolean checked1 = false;
    private boolean checked2 = false;
    private boolean checked3 = false;
    private boolean checked4 = false;
    private String[] chatLines = new String[50];
    private String[] chatNames = new String[50];
    private byte[] chatKinds = new byte[50];
    /**
     * The chat arrays are parallel and share one capacity of 50; an index is valid in all of them
     * or in none.
     */
    private int[][] lineBreaks = new int[50][];
    private int[] chatIds = new int[50];
    public Vector entries = new Vector();
    public int selectedIndex = 0;
    public int selectedId = 0;
    public Fighter selectedEntry = null;
    private int chatCount = 0;
    private int chatLineCount = 0;
    private Image iconImage = null;
    private int displayStep = 0;
    private int choiceMode = 0;
    private int flagB = 0;
    private int count1 = 1;
    private int count2 = 1;
    private int selectedIndex2 = 0;
    public String ownerName = "";
    public String groupName = "";
    public String teamName = "";
    public Vector items = new Vector();
    public int firstIndex = 0;
    public int firstCardIndex = 0;
    public int cardCount = 0;
    private int goodsTotal = 0;
    /**
     * slotIds, slotKeys and equipSlots are parallel per-slot arrays of the same length as slots.
     */
    private int[] slotIds = new int[5];
    private int[] slotKeys = new int[5];
    private int[] equipSlots = new int[5];
    private byte lastGoodsType = 0;
    private int lives = 0;
    private short[][] bonusTable = null;
    private int bonusKey = -1;
    private boolean hasPending = false;
    private int bonus = 0;
    private int expectedGoods = 0;
    private int loadStep = 0;
    private int pendingAction = 0;
    public int[] accountValues = new int[2];
    private String confirmText = null;
    private Image[] buttonImages = new Image[3];
    private int highlightColor = 0xae6365;
    private Image iconImage2 = null;
    /**
     * coordX, coordY, coordW and coordH are parallel and describe five rectangles by index.
     */
    public int[] coordX = new int[5];
    public int[] coordY = new int[5];
    public int[] coordW = new int[5];
    public int[] coordH = new int[5];
    public int bonusA2 = 0;
    public int bonusB2 = 0;
    public int battleState = 0;
    public byte enemyCount = 0;
    public byte playerCount = 0;
    public boolean hasSelection = false;
    public boolean canConfirm = false;
    public boolean ready = false;
    public boolean awaitingReply = false;
    public boolean canAct = true;
    public Vector choices = new Vector();
    public GameEvent[] events = null;
    public int counterA = 0;
    public int counterB = 0;
    public Vector cards = new Vector();
    public int cardIndex = 0;
    private int bonusFlagCount = 0;
    public boolean leftSideActive = true;
    public String message;
    public int primaryValue;
    public int secondaryValue;
    public Image[] icons = new Image[2];
    public Image[] digitImages = new Image[6];
    public Item parentFighter = null;
    public Vector menuItems2 = new Vector();
    public Vector archiveItems = new Vector();
    public short archiveCount = 0;
    public short haveCount = 0;
    public boolean finished = false;
    public boolean inSubMenu = false;
    public Fighter activeEntry = null;
    public int chatScroll = 0;
    public Fighter currentCard = null;
    public int cardX = 0;
    public int cardY = 0;
    public int cardTotal = 0;
    public int difficulty = 0;
    public int colCount = 0;
    public Item[] slots = new Item[5];
    private boolean confirmPending = false;
    private Image bannerImage = null;
    private Layout barLayout = null;
    private Layout choiceLayout = null;
    public Effect leftTrack = null;
    public Effect effectSheet = null;
    public int mode = 0;
    public Vector battles = new Vector();
    /**
     * Four price steps in ascending order; an index into this table must stay within 0 to 3.
     */
    public byte[] prices = new byte[]
            {
                10, 20, 50, 100
            };
    public boolean gameOver = false;
    public byte[] choices2 = new byte[3];
    public byte extraCountA;
    public byte comboCount;
    public byte cursorA2;
    public byte cursorB2;
    public byte cursorMode;
    public int gridX;
    public int canvasWidth;
    public int canvasHeight;
    public int direction;
    public boolean bonusDone = false;
    public int choiceValue;
    public int choiceIndex;
    public int lastBonus = 0;
    public int lastCount = 0;
    public int goodsCount = 0;
    public boolean fighting;
    public boolean showResult = false;
    public boolean showTip = false;
    public boolean needRepaint = false;
    public boolean inputLocked = false;
    public boolean dataLoaded = false;
    public boolean exitPending = false;
    private int tipTimer = 0;
    private int tipStep = 0;
    public int resultValue = 0;
    public byte speedLevel = 0;
    public boolean lastTab = false;
    public String[] menuItems = null;
    public int extraCount = 0;
    public long idleSince = 0;
    /**
     * 30000, compared against idleSince.
     */
    public long idleTimeout = 30000;
    private Layout bossSprite = null;

    private Image[] arrowImages = new Image[2];
    private String[] dialogLines = null;
    private int[][] wrapWidths = null;
    private int[] dialogIds = null;
    private int dialogTimer = 0;
    private int dialogCount = 0;

    public String enemyName = "";
    public String extraText = "";
    public String infoTextC = "";
    public String maskedSecret = "";
    public String message2 = "";
    public String alias = "";
    public String greeting = "";
    public String inputExtra = "";
    public int maxLives = 15;
    public int defaultLevel = 0;
    public int startLevel = 1;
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
    public int bonusA = 0;
    public int cursorA = 0;
    public int cursorB = 0;
    public int[] stats = new int[5]; // 5 stats
    /**
     * Copied once at construction, so later changes to defaultLevel do not move menuSlot.
     */
    public int menuSlot = defaultLevel;
    private int actionLock = 0;
    private int transition = 0;
    private String[] alertTexts = new String[12];
    private int[][] stringData = new int[12][]; // Match the above alertTexts array
    private long currentTime = 0;
    private long deathTime = 0;
    private int flags = 0;
    private int optionBit1 = 0;
    private int hintsFlag = 0;
    private int extraFlag = 0;
    // Socket host, port
    private String serverHost = "192.168.7.10";
    private int serverPort = 20002;
    public Connection connection = null; // the connection object
    // The buffer
    private byte[] buffer = new byte[2048];
    public int cachedValue = 0;
    public boolean volumeLevelSet = false;
    public int idleFrames = 0;
    private long leftStartTime = 0;
    private long rightStartTime = 0;
    public boolean voiceSet = false;
    public boolean fightingSet;
    public byte phaseOffset;
    public int leftId;
    public int rightId;
    public boolean sfxOn;
    public static int voiceCount = 4;
    public int volumeLevel = 80;
    /**
     * Sized from voiceCount when the canvas is built; changing voiceCount afterwards does not
     * resize these two arrays, which are parallel per voice.
     */
    public VolumeControl[] volumeControls = new VolumeControl[voiceCount];
    public Player[] audioPlayers = new Player[voiceCount];
    public int credits = 0;
    public int coins2 = 0;
    private Vector draftsList = new Vector(0);
    private Vector enemyList = new Vector(0);
    public int dialogIndex = 0;
    public int experience = 0;
    public int blinkCount = 0;
    public Image blinkImage = null;
    public Image creditsImage = null;
    public long blinkStart = 0;
    /**
     * 0x12c is 300.
     */
    public long blinkPeriod = 0x12c;
    public Vector dialogs = new Vector(0);
    public byte codeByte = 0;
    public IncomingMail currentDialog = null;

    static
    {
        new Random(System.currentTimeMillis());
    }

    public GameCanvas(I_Fighters app)
    {

        fighters = app;

        // Record store names; renaming any of them opens a different, empty store, so earlier
        // saved data is no longer read.
        this.pendingText = "I_Fighters_v1.0.0";
        this.imageStoreName = "I_Fighters_Img_v1.0.0";
        this.clubStoreName = "I_Club_USLST_v1.0.0";

        // Initialize resource path
        this.resourcePath = "/res/SE_176_220/";
        // Each pak name gets the prefix exactly once, here; smsResFile and helpPakName already
        // hold full paths and are left alone.
        this.logoPakFile = resourcePath + logoPakFile;
        this.mainPakName = resourcePath + mainPakName;
        this.commonPakName = resourcePath + commonPakName;
        this.menuPakFile = resourcePath + menuPakFile;
        this.battlePakFile = resourcePath + battlePakFile;
        this.IA_Commod = resourcePath + IA_Commod;
        this.IA_IBOperation = resourcePath + IA_IBOperation;
        this.IA_InstallationDifferencefiles = resourcePath + IA_InstallationDifferencefiles;
        this.IA_CommodSimpleName = resourcePath + IA_CommodSimpleName;
        this.IA_Descript = resourcePath + IA_Descript;
        this.IA_Pce = resourcePath + IA_Pce;
        this.IA_PceImgFilename = resourcePath + IA_PceImgFilename;
        this.IA_Address = resourcePath + IA_Address;

        // Set the full screen mode
        setFullScreenMode(true);

        // Load recorded data
        try
        {
            // Open (or create) the record store
            recordStore = RecordStore.openRecordStore(this.pendingText, true);
            // With create set to true an absent store is created, so a first run sees zero records
            // and skips loading.
            recordCount = recordStore.getNumRecords();

            // If it already exist, then use the data from db
            if (this.recordCount > 0)
            {
                // Runs only when the store already holds records.
                this.loadGame();
            }
        }

        catch (Exception ex)
        {
            // Any failure opening or loading leaves the game with no primary store and a record
            // count of zero.
            recordStore = null;
            this.recordCount = 0;
        }

        try
        {
            // Opened apart from the primary store, so a failure here does not affect recordStore.
            backupStore = RecordStore.openRecordStore(this.imageStoreName, true);
        }
        catch (Exception ex)
        {
            backupStore = null;
        }

        // Fonts
        this.smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);

        this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);

        // Load the logo images
        this.loadLogoImages();

        // Set only after the logo images are loaded.
        this.nextState = 1;

        // Device info
        try
        {
            // These properties may be absent; a failure leaves the empty defaults in place.
            this.ownerName = System.getProperty("microedition.platform");
            this.groupName = System.getProperty("microedition.configuration");
            this.teamName = System.getProperty("microedition.profiles");
        }
        catch (Exception ex1)
        {
        }

        // Clear the stats
        for (int i = 0; i < this.stats.length; i++)
        {
            this.stats[i] = 0;
        }

        // Make sure all of the slots are null.        
        for (int i = 0; i < this.slots.length; i++)
        {
            this.slots[i] = null;
        }

        // Initialize timer task
        this.timer = new Timer();
        // The task is created here but not scheduled.
        this.timerTask = new AppHub(this);
    }

    // Reads an image, a data block, a color table and another data block
    // from the open resource and hands them to the text renderer.
    private void loadEffects(int cacheKey)
    {
        // The four reads must follow the order of blocks in the open resource: image, data, color
        // table, data.
        byte imageData[] = ResourceLoader.readBytes();
        Image IA_Commodimg = Image.createImage(imageData, 0, imageData.length);

        byte IA_InstallationDifferencedata[] = ResourceLoader.readBytes();
        byte colorIds[] = ResourceLoader.readBytes();
        // Byte 0 is the entry count; each 5-byte entry is an index and four values
        int Alpha = colorIds[0] & 0xFF;
        // Four shorts per entry, indexed by the entry's own id, so every id must be below the
        // entry count or the write goes past the array.
        short clrBytes[] = new short[4 * Alpha];
        // Entries start at byte 1 and are 5 bytes wide. For a count of 2 the table is 11 bytes:
        // entry one uses bytes 1 to 5, entry two bytes 6 to 10, and clrBytes has 8 slots.
        for (int i = 0; i < Alpha * 5; i += 5)
        {
            short colorId = (short) (((int) colorIds[i + 0 + 1]) & 0xFF);
            clrBytes[colorId * 4 + 0] = (short) (((int) colorIds[i + 1 + 1]) & 0xFF);
            clrBytes[colorId * 4 + 1] = (short) (((int) colorIds[i + 2 + 1]) & 0xFF);
            clrBytes[colorId * 4 + 2] = (short) (((int) colorIds[i + 3 + 1]) & 0xFF);
            clrBytes[colorId * 4 + 3] = (short) (((int) colorIds[i + 4 + 1]) & 0xFF);
        }
        byte IA_Scripts[] = ResourceLoader.readBytes();

        TextRenderer.drawTextImage(IA_InstallationDifferencedata, clrBytes, IA_Scripts, IA_Commodimg, cacheKey);
    }

    /**
     * Reads the names, key and message templates from the SMS resource
     * and fills in the placeholders of each template.
     */
    private void loadServerConfig()
    {
        try
        {
            // The reads below must follow the block order of the SMS resource: names, key,
            // template, then the text pairs.
            ResourceLoader.open(smsResFile, (byte) 21, getClass());
            String ret = TextRenderer.decode(ResourceLoader.readBytes());

            int endInd;
            // Four names, one per line
            this.helpTexts = new String[4];
            for (int i = 0; i < 4; i++)
            {
                // Each of the four names must end in a newline; a missing one makes substring
                // throw, and the catch below leaves the remaining names unset.
                endInd = ret.indexOf("\n");
                helpTexts[i] = (String) ret.substring(0, endInd);
                ret = (String) ret.substring(endInd + 1, ret.length());
            }
            // Key: first line only
            this.playerName = (String) TextRenderer.decode(ResourceLoader.readBytes());
            // Unlike the names, the key may lack a newline, and then the whole text is kept.
            endInd = playerName.indexOf("\n");
            if (endInd >= 0)
            {
                this.playerName = (String) playerName.substring(0, endInd);
            }
            // Template: first line only
            ret = (String) TextRenderer.decode(ResourceLoader.readBytes());
            helpTexts2 = new String[4];

            endInd = ret.indexOf("\n");
            if (endInd >= 0)
            {
                ret = (String) ret.substring(0, endInd);
            }
            // The key is put in once, before the template is copied into all four entries.
            ret = replaceToken(ret, "%KEY%", playerName);
            for (int i = 0; i < 4; i++)
            {
                // All four entries start from the same filled template and differ only by the
                // per-entry tokens below.
                helpTexts2[i] = ret;
            }
            // Two lines per template
            ret = TextRenderer.decode(ResourceLoader.readBytes());
            for (int i = 0; i < 4; i++)
            {

                endInd = ret.indexOf("\n");
                // Each entry takes two lines, so this block must hold eight newline-terminated
                // lines.
                String initText = (String) ret.substring(0, endInd);
                ret = (String) ret.substring(endInd + 1, ret.length());

                endInd = ret.indexOf("\n");
                String endText = (String) ret.substring(0, endInd);
                ret = (String) ret.substring(endInd + 1, ret.length());

                // Uses connectResult as it is when this runs, so it must be set before the config
                // is loaded.
                helpTexts2[i] = replaceToken(helpTexts2[i], "%T%", "" + connectResult);
                helpTexts2[i] = replaceToken(helpTexts2[i], "%N%", helpTexts[i]);
                helpTexts2[i] = replaceToken(helpTexts2[i], "%I%", initText);
                helpTexts2[i] = replaceToken(helpTexts2[i], "%P%", endText);
            }
            // Close the resource
            ResourceLoader.close();
            System.gc();
        }
        catch (Exception ex)
        {
        }
    }

    private void loadLogoImages()
    {
        try
        {
            ResourceLoader.open(this.logoPakFile, (byte) 21, getClass());

            // Block 0 holds the four logo images in this fixed order; a failure part way leaves
            // the later images null.
            ResourceLoader.select(0);
            byte data[] = ResourceLoader.readBytes();
            this.logoTop = Image.createImage(data, 0, data.length);
            data = ResourceLoader.readBytes();
            this.logoBottom = Image.createImage(data, 0, data.length);
            data = ResourceLoader.readBytes();
            this.frameImage = Image.createImage(data, 0, data.length);
            data = ResourceLoader.readBytes();
            this.background = Image.createImage(data, 0, data.length);
            // Close the resource stream
            ResourceLoader.close();
            System.gc();
        }
        catch (Exception ex)
        {
        }
    }

    // Loads the club records whose code matches connectResult into two lists by category.
    private void loadClubRecords()
    {
        try
        {
            // Clear the existing entries
            this.draftsList.removeAllElements();
            this.enemyList.removeAllElements();
            // With create set to true a missing store is made empty, and then both lists stay
            // empty.
            this.recordStore2 = RecordStore.openRecordStore(this.clubStoreName, true);
            if (this.recordStore2.getNumRecords() > 0)
            {
                // With a null comparator the order of records, and so of list entries, is not
                // defined.
                RecordEnumeration recordEnum = recordStore2.enumerateRecords(null, null, true);
                if (recordEnum != null)
                {
                    byte bt = 0;
                    int id = 0;
                    while (recordEnum.hasNextElement())
                    {
                        byte recordData[] = recordEnum.nextRecord();
                        if (recordData != null)
                        {
                            try
                            {
                                // Id: 4 bytes
                                id = readInt(recordData, 0);
                                // Code: 4 bytes
                                int code = readInt(recordData, 4);
                                int alias = code;
                                // Category: 1 byte
                                bt = recordData[8];
                                // Status: 1 byte
                                byte status = recordData[9];
                                // Text: 2-byte length, then the text
                                short len = readShort(recordData, 10);
                                String alias2 = readUtfAt(recordData, 12, len);
                                // Records with another code are read but ignored.
                                if (alias == this.connectResult)
                                {
                                    switch (bt)
                                    {
                                        // Only categories 1 and 2 are kept; any other category is
                                        // dropped.
                                        case 0x01:
                                            this.draftsList.addElement(new ListEntry(this, id, alias2, bt, status, alias));
                                            break;
                                        case 0x02:
                                            this.enemyList.addElement(new ListEntry(this, id, alias2, bt, status, alias));
                                            break;
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                            }
                        } // if end for checking null records                
                    } // while end for reading records
                } // if end for checking null enumeration
            } // if end for the non zero records
        }
        catch (Exception ex)
        {
            // A failure opening or enumerating the store clears recordStore2, leaving the lists
            // with whatever was read before the failure.
            this.recordStore2 = null;
        }
    }

}
