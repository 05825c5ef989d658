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
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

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
    private TickTask timerTask;          // Timer task
    private String exitUrl = "";
    private String statusText = "";
    private boolean quitOnBack = false;
    private String[] labels = new String[53];
    public long frameStartTime = 0;
    public long nextTickTime = 0;
    public long sleepTime = 0;
    private int countdown = 20;
    private boolean animated = false;
    public long frameTime = 0;
    private int frameCounter = 0;
    private long cycleStartTime;
    private int nextState = 0;
    private int lastScreenState = 0;
    private boolean keyLeft = false;
    private boolean keyRight = false;
    private boolean keyUp = false;
    private boolean downKey = false;
    private boolean fireHeld = false;
    private boolean backHeld = false;
    private boolean fireKey = false;
    private boolean upAltPressed = false;
    private boolean leftAltPressed = false;
    private boolean fireKeyAlt = false;
    private boolean rightAltPressed = false;
    private boolean downAltPressed = false;
    private boolean anyKeyDown = false;
    // Record stores and their names
    public RecordStore mainStore = null;
    public RecordStore imageStore = null;
    public String mainStoreName = "";
    public String imageStoreName = "";
    public int recordCount = 0;
    public byte settingsByte = 0;
    public byte[] saveData = null;
    public int connectResult;
    public RecordStore clubStore = null;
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
    private String goods1PakFile = "goods1.pak";
    private String goods2PakFile = "goods2.pak";
    private String goods3PakFile = "goods3.pak";
    private String goods4PakFile = "goods4.pak";
    private String goods5PakFile = "goods5.pak";
    private String imoneBattlePakFile = "imone_battle.pak";
    private String level1PakFile = "level1.pak";
    private String level2PakFile = "level2.pak";
    private String smsResFile = "/res/smsres.pak";
    private String helpPakName = "/res/help.pak";
    private int menuIndex;
    private int savedIndex;
    private int subMenuIndex;
    private String[] menuLabels = new String[55];
    private int scrollX = 0;
    private int lowerNameScrollX = 0;
    private int scrollXDir = 1;
    private int lowerNameScrollDir = 1;
    private long scrollXStart = 0;
    private long lowerNameScrollStart = 0;
    private long scrollDelay = 2000;
    private long interval = 2000;
    private int scrollZOffset = 0;
    private int scrollOffset = 0;
    private int scrollZDir = 1;
    private int scrollDir = 1;
    private long scrollZStart = 0;
    private long lastUpdate = 0;
    private int splitX = 80;
    private Image logoTop;
    private Image logoBottom;
    private Image frameImage;
    private Image background;
    private Image backgroundTile = null;
    /**
     * Four bar images.
     */
    private Image[] barImages = new Image[4];//使用4张图片
    private SpriteSheet mainLayout = null;
    private SpriteSheet boxPanel = null;
    private SpriteSheet panelSprites = null;

    private SpriteSheet layout = null;
    private SpriteSheet menuLayout = null;
    private SpriteSheet bottomMenu = null;
    private SpriteSheet buttonPanel = null;

    private Image cursorImage = null;
    private Image barBack = null;
    public short[] srcX = null;
    public short[] srcY = null;
    public short[] srcWidth = null;
    public short[] barSizes = null;
    private Image busyImage = null;
    public byte[] offsetX = new byte[5];
    public byte[] offsetY = new byte[5];
    public byte[] tileW = new byte[5];
    public byte[] heights = new byte[5];
    private int animFrame = 0;
    public Font smallFont;
    public Font font;
    public Font bodyFont;
    public String guidePage1 = null;
    public String guidePage2 = null;
    public String guidePage3 = null;
    public String guidePage4 = null;
    public String guidePage5 = null;
    public String guidePage6 = null;
    public String guidePage7 = null;
    public String bodyText = null;
    private int gradientWidth = 0;
    private int battleLogHeight = 0;
    private int scrollPos = 0;
    private int pageIndex = 0;
    private int lineSpacing = 2;
    private int[] topGradient = null;
    private int[] bottomGradient = null;
    private int panelWidth = 0;
    private int panelHeight = 0;
    private int panelScrollY = 0;
    private int contentHeight = 0;
    private int scrollThumbY = 0;
    private int listThumbY = 0;
    private int savedPanelWidth = 0;
    private int savedPanelHeight = 0;
    private int savedScrollY = 0;
    private int savedContentHeight = 0;
    private int savedThumbY = 0;
    private int savedX = 0;
    private int savedY = 0;
    private int savedW = 0;
    private int savedH = 0;
    private int savedFont = 0;
    private boolean musicOn = false;
    private boolean checked2 = false;
    private boolean vibrationOn = false;
    private boolean rememberPassword = false;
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
    public Unit selectedEntry = null;
    private int chatCount = 0;
    private int chatLineCount = 0;
    private Image loadingBarImage = null;
    private int displayStep = 0;
    private int fightersPerSide = 0;
    private int battleMap = 0;
    private int levelFrom = 1;
    private int levelTo = 1;
    private int priceIndex = 0;
    public String platformName = "";
    public String configurationName = "";
    public String profilesName = "";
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
    private byte equipSlotNumber = 0;
    private int consumableCount = 0;
    private short[][] bonusTable = null;
    private int bonusKey = -1;
    private boolean hasPending = false;
    private int requestItemId = 0;
    private int expectedGoods = 0;
    private int loadStep = 0;
    private int pendingAction = 0;
    public int[] accountValues = new int[2];
    private String confirmText = null;
    private Image[] buttonImages = new Image[3];
    private int highlightColor = 0xae6365;
    private Image battleIconImage = null;
    /**
     * coordX, coordY, coordW and coordH are parallel and describe five rectangles by index.
     */
    public int[] coordX = new int[5];
    public int[] coordY = new int[5];
    public int[] coordW = new int[5];
    public int[] coordH = new int[5];
    public int battleCount = 0;
    public int battleIndex = 0;
    public int battleState = 0;
    public byte firstSideCount = 0;
    public byte secondSideCount = 0;
    public boolean isAttacker = false;
    public boolean canConfirm = false;
    public boolean ready = false;
    public boolean awaitingReply = false;
    public boolean canAct = true;
    public Vector battleFighters = new Vector();
    public Slot[] events = null;
    public int eventCount = 0;
    public int eventIndex = 0;
    public Vector cards = new Vector();
    public int cardIndex = 0;
    private int offerCount = 0;
    public boolean leftSideActive = true;
    public String message;
    public int primaryValue;
    public int secondaryValue;
    public Image[] icons = new Image[2];
    public Image[] digitImages = new Image[6];
    public GameItem wornItem = null;
    public Vector topRatingList = new Vector();
    public Vector recentRatingList = new Vector();
    public short topRatingCount = 0;
    public short recentRatingCount = 0;
    public boolean finished = false;
    public boolean inSubMenu = false;
    public Unit activeEntry = null;
    public int chatScroll = 0;
    public Unit currentCard = null;
    public int profileLevelStartXp = 0;
    public int profileNextLevelXp = 0;
    public int pendingItemInfos = 0;
    public int requestedItemId = 0;
    public int pendingItemImages = 0;
    public GameItem[] slots = new GameItem[5];
    private boolean confirmPending = false;
    private Image bannerImage = null;
    private SpriteSheet barLayout = null;
    private SpriteSheet choiceLayout = null;
    public Animation fighterAnimation = null;
    public Animation effectSheet = null;
    public int mode = 0;
    public Vector battles = new Vector();
    /**
     * Four price steps in ascending order; an index into this table must stay within 0 to 3.
     */
    public byte[] prices = new byte[]
            {
                10, 20, 50, 100
            };
    public boolean turnSent = false;
    public byte[] chosenZones = new byte[3];
    public byte attackZoneCount;
    public byte blockZoneCount;
    public byte attackZoneCursor;
    public byte blockZoneCursor;
    public byte cursorMode;
    public int gridX;
    public int usedItemId;
    public int itemTargetId;
    public int itemUsedFlag;
    public boolean itemPicked = false;
    public int targetPlayerId;
    public int targetPosition;
    public int targetAvatar = 0;
    public int attackerAvatar = 0;
    public int defenderAvatar = 0;
    public boolean fighting;
    public boolean ownFighterDown = false;
    public boolean ownFighterDownPending = false;
    public boolean beforeFirstExchange = false;
    public boolean battleOver = false;
    public boolean battleOverPending = false;
    public boolean battleWon = false;
    private int hitDamage = 0;
    private int hitHeal = 0;
    public int battlePanel = 0;
    public byte roundFighterCount = 0;
    public boolean battleMenuOpen = false;
    public String[] menuItems = null;
    public int battleMenuIndex = 0;
    public long idleSince = 0;
    /**
     * 30000, compared against idleSince.
     */
    public long idleTimeout = 30000;
    private SpriteSheet avatarSprite = null;

    private Image[] arrowImages = new Image[2];
    private String[] battleLogLines = null;
    private int[][] battleLogBreaks = null;
    private int[] dialogIds = null;
    private int battleLogCount = 0;
    private int battleLogRows = 0;

    public String loginName = "";
    public String extraText = "";
    public String password = "";
    public String maskedPassword = "";
    public String formText = "";
    public String alias = "";
    public String battlePassword = "";
    public String maskedBattlePassword = "";
    public int maxLives = 15;
    public int defaultLevel = 0;
    public int startLevel = 1;
    public int baseStrength = 100;
    public int baseAgility = 50;
    public int baseStamina = 50;
    public int baseLuck = 50;
    public int baseWisdom = 30;
    public int addedStrength = 0;
    public int addedAgility = 0;
    public int addedStamina = 0;
    public int addedLuck = 0;
    public int addedWisdom = 0;
    public int coins = 0;
    public int maxXp = 0;
    public int levelStartXp = 0;
    public int currentXp = 0;
    public int freePoints = 0;
    public int currentHp = 0;
    public int maxHitPoints = 0;
    public int hpThousandths = 0;
    public int hpRegenStep = 0;
    public int[] stats = new int[5]; // 5 stats
    /**
     * Copied once at construction, so later changes to defaultLevel do not move menuSlot.
     */
    public int menuSlot = defaultLevel;
    private int repaintRequested = 0;
    private int transition = 0;
    private String[] alertTexts = new String[12];
    private int[][] alertBreaks = new int[12][]; // Match the above alertTexts array
    private long currentTime = 0;
    private long deathTime = 0;
    private int musicFlag = 0;
    private int optionBit1 = 0;
    private int vibrationFlag = 0;
    private int rememberPasswordFlag = 0;
    // Socket host, port
    private String serverHost = "192.168.7.10";
    private int serverPort = 20002;
    public SocketReader connection = null; // the connection object
    // The buffer
    private byte[] buffer = new byte[2048];
    public int currentBattleId = 0;
    public boolean waitingForServer = false;
    public int idleFrames = 0;
    private long leftStartTime = 0;
    private long rightStartTime = 0;
    public boolean strikeStarted = false;
    public boolean exchangePlaying;
    public byte phaseOffset;
    public int attackerId;
    public int defenderId;
    public boolean criticalHit;
    public static int voiceCount = 4;
    public int volumeLevel = 80;
    /**
     * Sized from voiceCount when the canvas is built; changing voiceCount afterwards does not
     * resize these two arrays, which are parallel per voice.
     */
    public VolumeControl[] volumeControls = new VolumeControl[voiceCount];
    public Player[] audioPlayers = new Player[voiceCount];
    public int onlineCount = 0;
    public int usableItemCount = 0;
    private Vector friendList = new Vector(0);
    private Vector enemyList = new Vector(0);
    public int selectedRow = 0;
    public int recipientId = 0;
    public int unreadMailCount = 0;
    public Image unreadMailImage = null;
    public Image readMailImage = null;
    public long blinkStart = 0;
    /**
     * 0x12c is 300.
     */
    public long blinkPeriod = 0x12c;
    public Vector mailList = new Vector(0);
    public byte mailRequestCode = 0;
    public IncomingMail currentMail = null;

    static
    {
        new Random(System.currentTimeMillis());
    }

    public GameCanvas(I_Fighters app)
    {

        fighters = app;

        // Record store names; renaming any of them opens a different, empty store, so earlier
        // saved data is no longer read.
        this.mainStoreName = "I_Fighters_v1.0.0";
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
        this.goods1PakFile = resourcePath + goods1PakFile;
        this.goods2PakFile = resourcePath + goods2PakFile;
        this.goods3PakFile = resourcePath + goods3PakFile;
        this.goods4PakFile = resourcePath + goods4PakFile;
        this.goods5PakFile = resourcePath + goods5PakFile;
        this.imoneBattlePakFile = resourcePath + imoneBattlePakFile;
        this.level1PakFile = resourcePath + level1PakFile;
        this.level2PakFile = resourcePath + level2PakFile;

        // Set the full screen mode
        setFullScreenMode(true);

        // Load recorded data
        try
        {
            // Open (or create) the record store
            mainStore = RecordStore.openRecordStore(this.mainStoreName, true);
            // With create set to true an absent store is created, so a first run sees zero records
            // and skips loading.
            recordCount = mainStore.getNumRecords();

            // If it already exist, then use the data from db
            if (this.recordCount > 0)
            {
                // Runs only when the store already holds records.
                this.loadSettings();
            }
        }

        catch (Exception ex)
        {
            // Any failure opening or loading leaves the game with no primary store and a record
            // count of zero.
            mainStore = null;
            this.recordCount = 0;
        }

        try
        {
            // Opened apart from the primary store, so a failure here does not affect mainStore.
            imageStore = RecordStore.openRecordStore(this.imageStoreName, true);
        }
        catch (Exception ex)
        {
            imageStore = null;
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
            this.platformName = System.getProperty("microedition.platform");
            this.configurationName = System.getProperty("microedition.configuration");
            this.profilesName = System.getProperty("microedition.profiles");
        }
        catch (Exception ex)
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
        this.timerTask = new TickTask(this);
    }

    // Reads an image, a data block, a color table and another data block
    // from the open resource and hands them to the text renderer.
    private void loadFontSlot(int fontIndex)
    {
        // The four reads must follow the order of blocks in the open resource: image, data, color
        // table, data.
        byte imageData[] = ResourceReader.readRecord();
        Image glyphImage = Image.createImage(imageData, 0, imageData.length);

        byte charSet[] = ResourceReader.readRecord();
        byte regionTable[] = ResourceReader.readRecord();
        // Byte 0 is the entry count; each 5-byte entry is an index and four values
        int regionCount = regionTable[0] & 0xFF;
        // Four shorts per entry, indexed by the entry's own id, so every id must be below the
        // entry count or the write goes past the array.
        short regions[] = new short[4 * regionCount];
        // Entries start at byte 1 and are 5 bytes wide. For a count of 2 the table is 11 bytes:
        // entry one uses bytes 1 to 5, entry two bytes 6 to 10, and regions has 8 slots.
        for (int i = 0; i < regionCount * 5; i += 5)
        {
            short regionId = (short) (regionTable[i + 1] & 0xFF);
            regions[regionId * 4] = (short) (regionTable[i + 2] & 0xFF);
            regions[regionId * 4 + 1] = (short) (regionTable[i + 3] & 0xFF);
            regions[regionId * 4 + 2] = (short) (regionTable[i + 4] & 0xFF);
            regions[regionId * 4 + 3] = (short) (regionTable[i + 5] & 0xFF);
        }
        byte metrics[] = ResourceReader.readRecord();

        FontRenderer.loadFont(charSet, regions, metrics, glyphImage, fontIndex);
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
            ResourceReader.open(smsResFile, (byte) 21, getClass());
            String ret = FontRenderer.decodeText(ResourceReader.readRecord());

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
            this.playerName = (String) FontRenderer.decodeText(ResourceReader.readRecord());
            // Unlike the names, the key may lack a newline, and then the whole text is kept.
            endInd = playerName.indexOf("\n");
            if (endInd >= 0)
            {
                this.playerName = (String) playerName.substring(0, endInd);
            }
            // Template: first line only
            ret = (String) FontRenderer.decodeText(ResourceReader.readRecord());
            helpTexts2 = new String[4];

            endInd = ret.indexOf("\n");
            if (endInd >= 0)
            {
                ret = (String) ret.substring(0, endInd);
            }
            // The key is put in once, before the template is copied into all four entries.
            ret = replace(ret, "%KEY%", playerName);
            for (int i = 0; i < 4; i++)
            {
                // All four entries start from the same filled template and differ only by the
                // per-entry tokens below.
                helpTexts2[i] = ret;
            }
            // Two lines per template
            ret = FontRenderer.decodeText(ResourceReader.readRecord());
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
                helpTexts2[i] = replace(helpTexts2[i], "%T%", "" + connectResult);
                helpTexts2[i] = replace(helpTexts2[i], "%N%", helpTexts[i]);
                helpTexts2[i] = replace(helpTexts2[i], "%I%", initText);
                helpTexts2[i] = replace(helpTexts2[i], "%P%", endText);
            }
            // Close the resource
            ResourceReader.close();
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
            ResourceReader.open(this.logoPakFile, (byte) 21, getClass());

            // Block 0 holds the four logo images in this fixed order; a failure part way leaves
            // the later images null.
            ResourceReader.seek(0);
            byte data[] = ResourceReader.readRecord();
            this.logoTop = Image.createImage(data, 0, data.length);
            data = ResourceReader.readRecord();
            this.logoBottom = Image.createImage(data, 0, data.length);
            data = ResourceReader.readRecord();
            this.frameImage = Image.createImage(data, 0, data.length);
            data = ResourceReader.readRecord();
            this.background = Image.createImage(data, 0, data.length);
            // Close the resource stream
            ResourceReader.close();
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
            this.friendList.removeAllElements();
            this.enemyList.removeAllElements();
            // With create set to true a missing store is made empty, and then both lists stay
            // empty.
            this.clubStore = RecordStore.openRecordStore(this.clubStoreName, true);
            if (this.clubStore.getNumRecords() > 0)
            {
                // With a null comparator the order of records, and so of list entries, is not
                // defined.
                RecordEnumeration recordEnum = clubStore.enumerateRecords(null, null, true);
                if (recordEnum != null)
                {
                    byte entryState = 0;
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
                                int ownerId = code;
                                // Category: 1 byte
                                entryState = recordData[8];
                                // Status: 1 byte
                                byte status = recordData[9];
                                // Text: 2-byte length, then the text
                                short len = readShort(recordData, 10);
                                String entryText = readUtfAt(recordData, 12, len);
                                // Records with another code are read but ignored.
                                if (ownerId == this.connectResult)
                                {
                                    switch (entryState)
                                    {
                                        // Only categories 1 and 2 are kept; any other category is
                                        // dropped.
                                        case 0x01:
                                            this.friendList.addElement(new ListEntry(this, id, entryText, entryState, status, ownerId));
                                            break;
                                        case 0x02:
                                            this.enemyList.addElement(new ListEntry(this, id, entryText, entryState, status, ownerId));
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
            // A failure opening or enumerating the store clears clubStore, leaving the lists
            // with whatever was read before the failure.
            this.clubStore = null;
        }
    }

    private void loadResources() {
        try {
            //------------ INIT STRINGS ------------ 初始化文本信息
            ResourceReader.open(mainPakName, (byte) 21, getClass());
            String s = FontRenderer.decodeText(ResourceReader.readRecord());
            // Each label must end in "\n". If the text has fewer lines than the array, indexOf
            // returns -1, substring throws, and the catch at the end skips everything loaded after
            // this point.
            for (int i = 0; i < labels.length; i++) {
                int lineEnd = s.indexOf("\n");
                labels[i] = s.substring(0, lineEnd);
                s = s.substring(lineEnd + 1, s.length());
            }
            s = FontRenderer.decodeText(ResourceReader.readRecord());
            for (int i = 0; i < menuLabels.length; i++) {
                int lineEnd = s.indexOf("\n");
                menuLabels[i] = s.substring(0, lineEnd);
                s = s.substring(lineEnd + 1, s.length());
            }

            s = FontRenderer.decodeText(ResourceReader.readRecord());
            for (int i = 0; i < alertTexts.length; i++) {
                int lineEnd = s.indexOf("\n");
                alertTexts[i] = s.substring(0, lineEnd);
                s = s.substring(lineEnd + 1, s.length());
            }

            byte[] data = ResourceReader.readRecord();
            loadingBarImage = Image.createImage(data, 0, data.length);

            data = ResourceReader.readRecord();
            busyImage = Image.createImage(data, 0, data.length);

            data = ResourceReader.readRecord();
            // Table of 5-byte records: one index byte, then four values. The index selects a slot
            // in the 5-element arrays, so it must be 0 to 4, and the entry length must be a
            // multiple of 5.
            for (int i = 0; i < data.length; i += 5) {
                byte b = data[i];
                offsetX[b] = (byte) (0xff & data[i + 1]);
                offsetY[b] = (byte) (0xff & data[i + 2]);
                tileW[b] = (byte) (0xff & data[i + 3]);
                heights[b] = (byte) (0xff & data[i + 4]);
            }

            // These four calls read from the open pak between the tile table and the icons.
            // Entries are read in sequence, so moving them shifts every later entry.
            loadFontSlot(0);
            loadFontSlot(1);
            loadFontSlot(2);
            loadFontSlot(3);

            data = ResourceReader.readRecord();
            icons[0] = Image.createImage(data, 0, data.length);
            data = ResourceReader.readRecord();
            icons[1] = Image.createImage(data, 0, data.length);

            data = ResourceReader.readRecord();
            buttonImages[0] = Image.createImage(data, 0, data.length);
            data = ResourceReader.readRecord();
            buttonImages[1] = Image.createImage(data, 0, data.length);
            data = ResourceReader.readRecord();
            buttonImages[2] = Image.createImage(data, 0, data.length);

            data = ResourceReader.readRecord();
            unreadMailImage = Image.createImage(data, 0, data.length);

            data = ResourceReader.readRecord();
            readMailImage = Image.createImage(data, 0, data.length);

            ResourceReader.close();
            System.gc();

            //------------ INIT SERVER SETTINGS ------------ 初始化服务器地址
            StringBuffer stringBuffer = new StringBuffer();
            // getResourceAsStream resolves this relative path against the class's package.
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(serverFileName));
            byte value;
            try {
                // reads until the end of the stream throws
                while (true) {
                    value = dataInputStream.readByte();
                    stringBuffer.append(FontRenderer.decodeChar(value));
                }
            } catch (Exception e) {

            }
            dataInputStream.close();
            String serverText = stringBuffer.toString();
            // first line is the host, second line the port
            boolean readingHost = true;
            // The loop bound only caps the number of passes. The first pass takes the host and the
            // second parses the port and breaks. Both lines must end in "\r\n", or the -1 from
            // indexOf makes substring throw and commonres.pak is never read.
            for (int i = 0; i < alertTexts.length; i++) {
                int lineEnd = serverText.indexOf("\r\n");
                if (!readingHost) {
                    serverPort = Integer.parseInt(serverText.substring(0, lineEnd));
                    break;
                }
                serverHost = serverText.substring(0, lineEnd);
                serverText = serverText.substring(lineEnd + 2, serverText.length());
                readingHost = false;
            }

            // From here on, each readEntry call takes the next entry in file order. The numbered
            // comments give each entry's position in commonres.pak and must stay in step with the
            // pak.
            ResourceReader.open(commonPakName, (byte) 21, getClass());

            // 初始化背景
            data = ResourceReader.readRecord(); //commonres.pak  0
            backgroundTile = Image.createImage(data, 0, data.length);

            for (int i = 0; i < 4; i++) {
                data = ResourceReader.readRecord(); //commonres.pak  1,2,3,4
                barImages[i] = Image.createImage(data, 0, data.length);
            }

            // 初始化mainLayout
            data = ResourceReader.readRecord();//commonres.pak  5
            Image image = Image.createImage(data, 0, data.length);
            data = ResourceReader.readRecord();//commonres.pak  6
            mainLayout = new SpriteSheet(image, data);

            // 初始化boxPanel
            data = ResourceReader.readRecord();//commonres.pak  7
            image = Image.createImage(data, 0, data.length);
            data = ResourceReader.readRecord();//commonres.pak  8
            boxPanel = new SpriteSheet(image, data);

            // 初始化panelSprites
            data = ResourceReader.readRecord();//commonres.pak  9
            image = Image.createImage(data, 0, data.length);
            data = ResourceReader.readRecord();//commonres.pak  10
            panelSprites = new SpriteSheet(image, data);

            // 初始化layout
            data = ResourceReader.readRecord();//commonres.pak  11
            image = Image.createImage(data, 0, data.length);
            data = ResourceReader.readRecord();//commonres.pak  12
            layout = new SpriteSheet(image, data);

            // 初始化menuLayout
            data = ResourceReader.readRecord();//commonres.pak  13
            image = Image.createImage(data, 0, data.length);
            data = ResourceReader.readRecord();//commonres.pak  14
            menuLayout = new SpriteSheet(image, data);

            // 初始化 bottomMenu
            data = ResourceReader.readRecord();//commonres.pak  15
            image = Image.createImage(data, 0, data.length);
            data = ResourceReader.readRecord();//commonres.pak  16
            bottomMenu = new SpriteSheet(image, data);

            // 初始化buttonPanel
            data = ResourceReader.readRecord();//commonres.pak  17
            image = Image.createImage(data, 0, data.length);
            data = ResourceReader.readRecord();//commonres.pak  18
            buttonPanel = new SpriteSheet(image, data);

            data = ResourceReader.readRecord(); //commonres.pak  19
            cursorImage = Image.createImage(data, 0, data.length);

            data = ResourceReader.readRecord();//commonres.pak  20
            barBack = Image.createImage(data, 0, data.length);

            // entry count, then 5 bytes per entry: index and four values
            data = ResourceReader.readRecord(); //commonres.pak  21
            // The first byte holds the count n, then n 5-byte records start at offset 1. For
            // example, n=2 puts the records at bytes 1 to 5 and 6 to 10. Each record's first byte
            // is the array index and must be below n. The count is a signed byte, so it can be at
            // most 127.
            srcX = new short[data[0]];
            srcY = new short[data[0]];
            srcWidth = new short[data[0]];
            barSizes = new short[data[0]];
            for (int i = 0; i < data[0] * 5; i += 5) {
                byte index = data[i + 1];
                srcX[index] = (short) (0xff & data[i + 1 + 1]);
                srcY[index] = (short) (0xff & data[i + 2 + 1]);
                srcWidth[index] = (short) (0xff & data[i + 3 + 1]);
                barSizes[index] = (short) (0xff & data[i + 4 + 1]);
            }

            //avatarSprite
            data = ResourceReader.readRecord();//commonres.pak  22
            image = Image.createImage(data, 0, data.length);
            data = ResourceReader.readRecord();//commonres.pak  23
            avatarSprite = new SpriteSheet(image, data);

            ResourceReader.close();

            System.gc();
            // Clears the wrap caches for all 50 slots before the alert texts are wrapped into
            // alertBreaks.
            for (int i = 0; i < 50; i++) {
                lineBreaks[i] = null;
                chatIds[i] = 0;
            }
            for (int i = 0; i < alertTexts.length; i++) {
                // font must already be set, and alertTexts must already be filled from mainres.pak
                // above. Each alert text is wrapped to a width of 156.
                wrapTextLines(alertTexts[i], font, 0, alertBreaks, i, 156);
            }
            return;
        } catch (Exception ex) {
        }
    }
    private void loadHelpText() {
        try {
            ResourceReader.open(helpPakName, (byte) 21, getClass());
            guidePage1 = FontRenderer.decodeText(ResourceReader.readRecord()).trim();
            guidePage2 = FontRenderer.decodeText(ResourceReader.readRecord()).trim();
            guidePage3 = FontRenderer.decodeText(ResourceReader.readRecord()).trim();
            guidePage4 = FontRenderer.decodeText(ResourceReader.readRecord()).trim();
            guidePage5 = FontRenderer.decodeText(ResourceReader.readRecord()).trim();
            guidePage6 = FontRenderer.decodeText(ResourceReader.readRecord()).trim();
            guidePage7 = FontRenderer.decodeText(ResourceReader.readRecord()).trim();
            ResourceReader.close();
            System.gc();
            return;
        } catch (Exception ex) {
        }
    }
    private void loadMenuResources() {
        try {
            ResourceReader.open(menuPakFile, (byte) 21, getClass());
            byte[] data = ResourceReader.readRecord();
            battleIconImage = Image.createImage(data, 0, data.length);
            data = ResourceReader.readRecord();
            for (int i = 0; i < data.length; i += 5) {
                byte b = data[i];
                coordX[b] = (byte) (0xff & data[i + 1]);
                coordY[b] = (byte) (0xff & data[i + 2]);
                coordW[b] = (byte) (0xff & data[i + 3]);
                coordH[b] = (byte) (0xff & data[i + 4]);
            }
            // Progress values shown while loading. setDisplayStep repaints synchronously, so each
            // step appears before the next blocking load starts.
            setDisplayStep(30);
            for (int i = 0; i < 6; i++) {
                data = ResourceReader.readRecord();
                digitImages[i] = Image.createImage(data, 0, data.length);
            }
            data = ResourceReader.readRecord();
            // The music goes into player slot 0, which unloadMenuResources closes again.
            loadSound(data, 0, audioPlayers, volumeControls, volumeLevel);
            ResourceReader.close();
            loadServerConfig();
            setDisplayStep(90);
            loadHelpText();
            setDisplayStep(100);
            System.gc();
            return;
        } catch (Exception ex) {
        }
    }
    private void loadBattleResources() {
        try {
            events = new Slot[6];
            for (int i = 0; i < 6; i++) {
                events[i] = new Slot();
            }
            ResourceReader.open(battlePakFile, (byte) 21, getClass());
            setDisplayStep(0);
            menuItems = new String[4];
            String s = FontRenderer.decodeText(ResourceReader.readRecord());
            for (int i = 0; i < menuItems.length; i++) {
                int lineEnd = s.indexOf("\n");
                menuItems[i] = s.substring(0, lineEnd);
                s = s.substring(lineEnd + 1, s.length());
            }

            setDisplayStep(50);

            byte[] data;
            Image image;

            data = ResourceReader.readRecord();
            image = Image.createImage(data, 0, data.length);
            data = ResourceReader.readRecord();
            barLayout = new SpriteSheet(image, data);

            data = ResourceReader.readRecord();
            image = Image.createImage(data, 0, data.length);
            data = ResourceReader.readRecord();
            choiceLayout = new SpriteSheet(image, data);

            data = ResourceReader.readRecord();
            arrowImages[0] = Image.createImage(data, 0, data.length);
            data = ResourceReader.readRecord();
            arrowImages[1] = Image.createImage(data, 0, data.length);
            ResourceReader.close();
            System.gc();

            battleLogLines = new String[5];
            battleLogBreaks = new int[5][];
            dialogIds = new int[5];
            battleLogCount = 0;
            battleLogRows = 0;
            gradientWidth = 160;
            battleLogHeight = 57;
            // smallFont must be set before battle resources load, because its height sizes the
            // gradient.
            buildGradient(gradientWidth, smallFont.getHeight(), 0x4c4c4c);
            // Caps usableItemCount at the number of items the player can currently use. An item counts if
            // its kind is 10 or more and its level, wisdom and luck requirements are met, with
            // stats[4] adding to wisdom and stats[3] to luck. For example, usableItemCount=3 with two
            // usable items leaves 2. A usableItemCount of 0 or less is left unchanged.
            if (usableItemCount > 0) {
                // count the items the player currently meets the requirements for
                int usableCount = 0;
                for (int j = 0; j < items.size(); j++) {
                    GameItem item = (GameItem) items.elementAt(j);
                    if (item.invSlot >= 10 && item.requiredLevel <= startLevel && item.wisdom <= baseWisdom + stats[4] && item.luck <= baseLuck + stats[3])
                        usableCount++;
                }
                if (usableCount < usableItemCount) {
                    usableItemCount = usableCount;
                }
            }
            return;
        } catch (Exception ex) {
        }
    }
    private void loadLevel(int levelNumber) {
        try {
            // 1 selects level1.pak, and any other value selects level2.pak.
            if (levelNumber == 1) {
                ResourceReader.open(level1PakFile, (byte) 21, getClass());
            } else {
                ResourceReader.open(level2PakFile, (byte) 21, getClass());
            }
            byte[] data = ResourceReader.readRecord();
            bannerImage = Image.createImage(data, 0, data.length);
            ResourceReader.close();
            // The old effect sheets are dropped and collected before the new ones are decoded, so
            // both sets never have to be in memory at once.
            fighterAnimation = null;
            effectSheet = null;
            System.gc();
            ResourceReader.open(imoneBattlePakFile, (byte) 21, getClass());
            data = ResourceReader.readRecord();
            Image image = Image.createImage(data, 0, data.length);
            data = ResourceReader.readRecord();
            fighterAnimation = new Animation(image, data, 30);
            data = ResourceReader.readRecord();
            fighterAnimation.loadFrames(data);
            // Reads one sequence entry per slot. This count must match the 30 passed to the Effect
            // constructor and the number of entries in the pak.
            for (int j = 0; j < 30; j++) {
                data = ResourceReader.readRecord();
                fighterAnimation.loadSequence(j, data);
            }
            data = ResourceReader.readRecord();
            image = Image.createImage(data, 0, data.length);
            data = ResourceReader.readRecord();
            effectSheet = new Animation(image, data, 1);
            data = ResourceReader.readRecord();
            effectSheet.loadFrames(data);
            data = ResourceReader.readRecord();
            effectSheet.loadSequence(0, data);
            ResourceReader.close();
            System.gc();
            return;
        } catch (Exception ex) {
        }
    }
    private void setDisplayStep(int progress) {
        displayStep = progress;
        repaint();
        // serviceRepaints blocks until the pending paint finishes. That makes the step visible
        // even though loading runs on the calling thread.
        serviceRepaints();
    }
    /**
     * Writes the option flags and three strings to record 1.
     */
    private void saveSettings() {
        settingsByte = 0;
        // Packs the four option flags into the low bits, one bit each, from musicFlag up to rememberPasswordFlag.
        // For example, musicFlag=1, optionBit1=0, vibrationFlag=1 and rememberPasswordFlag=0 give 0b0101 = 5. Only
        // bit 0 of each field is kept, so any other value saves as its lowest bit.
        settingsByte = (byte) (1 & musicFlag | (1 & optionBit1) << 1 | (1 & vibrationFlag) << 2 | (1 & rememberPasswordFlag) << 3);
        byte[] loginNameBytes = toUtfBytes(loginName);
        byte[] passwordBytes = toUtfBytes(password);
        byte[] extraTextBytes = toUtfBytes(extraText);
        saveData = new byte[4 + loginNameBytes.length + passwordBytes.length + extraTextBytes.length];
        saveData[0] = settingsByte;
        // The record starts with a 4-byte header: the settingsByte, then one length byte per string.
        // loadSettings reads each length back unsigned, so only lengths 0 to 255 round-trip.
        saveData[1] = (byte) loginNameBytes.length;
        saveData[2] = (byte) passwordBytes.length;
        saveData[3] = (byte) extraTextBytes.length;
        // The strings follow the header back to back, in the same order as the length bytes. For
        // example, lengths 3, 0 and 5 put the strings at offsets 4, 7 and 7, and the record is 12
        // bytes long.
        System.arraycopy(loginNameBytes, 0, saveData, 4, loginNameBytes.length);
        System.arraycopy(passwordBytes, 0, saveData, 4 + loginNameBytes.length, passwordBytes.length);
        System.arraycopy(extraTextBytes, 0, saveData, 4 + loginNameBytes.length + passwordBytes.length, extraTextBytes.length);
        try {
            // The first save adds the record and later saves overwrite record 1. This relies on
            // the store's first added record getting id 1, which is the id loadSettings reads.
            if (recordCount == 0) {
                mainStore.addRecord(saveData, 0, saveData.length);
                recordCount++;
            } else {
                mainStore.setRecord(1, saveData, 0, saveData.length);
            }
        } catch (Exception ex) {
        }
    }
    private void loadSettings() {
        try {
            // If reading fails or no record exists yet, saveData becomes null and every option and
            // string keeps its current value.
            saveData = mainStore.getRecord(1);
        } catch (Exception ex) {
            saveData = null;
        }
        if (saveData != null) {
            // Unpacks the same bit layout that saveSettings writes, then mirrors each bit into its
            // checked field.
            settingsByte = (byte) (0xff & saveData[0]);
            musicFlag = (1 & settingsByte);
            optionBit1 = (2 & settingsByte) >> 1;
            vibrationFlag = (4 & settingsByte) >> 2;
            rememberPasswordFlag = (8 & settingsByte) >> 3;
            musicOn = musicFlag != 0;
            checked2 = optionBit1 != 0;
            vibrationOn = vibrationFlag != 0;
            rememberPassword = rememberPasswordFlag != 0;
            byte[] loginNameBytes = new byte[0xff & saveData[1]];
            byte[] passwordBytes = new byte[0xff & saveData[2]];
            byte[] extraTextBytes = new byte[0xff & saveData[3]];
            System.arraycopy(saveData, 4, loginNameBytes, 0, loginNameBytes.length);
            System.arraycopy(saveData, 4 + loginNameBytes.length, passwordBytes, 0, passwordBytes.length);
            System.arraycopy(saveData, 4 + loginNameBytes.length + passwordBytes.length, extraTextBytes, 0, extraTextBytes.length);
            loginName = readUtf(loginNameBytes);
            // password is stored on every save but restored only when bit 3 is set. Otherwise it
            // and its mask are cleared, so the saved text is discarded.
            if (rememberPassword) {
                password = readUtf(passwordBytes);
            }
            extraText = readUtf(extraTextBytes);
            if (rememberPassword) {
                // The masked copy has one '*' per character of password, so a 6-character text
                // becomes "******".
                StringBuffer stringBuffer = new StringBuffer(password.length());
                for (int i = 0; i < password.length(); i++)
                    stringBuffer.append("*");
                maskedPassword = stringBuffer.toString();
            } else {
                password = "";
                maskedPassword = "";
            }
        }
    }
    private void unloadMenuResources() {
        try {
            battleIconImage = null;
            clearStringCaches();
            clearInfoStrings();
            for (int i = 0; i < 6; i++) {
                digitImages[i] = null;
            }
            closeSound(0, audioPlayers);
            System.gc();
            return;
        } catch (Exception ex) {
        }
    }
    private void unloadBattle() {
        try {
            barLayout = null;
            fighterAnimation = null;
            entries.removeAllElements();
            battleFighters.removeAllElements();
            battles.removeAllElements();
            events = null;
            battleLogLines = null;
            battleLogBreaks = null;
            dialogIds = null;
            battleLogCount = 0;
            battleLogRows = 0;
            menuItems = null;
            System.gc();
            return;
        } catch (Exception ex) {
        }
    }
    private void clearStringCaches() {
        helpTexts = null;
        helpTexts2 = null;
        System.gc();
    }
    private void clearInfoStrings() {
        guidePage1 = null;
        guidePage2 = null;
        guidePage3 = null;
        guidePage4 = null;
        guidePage5 = null;
        guidePage6 = null;
        guidePage7 = null;
        System.gc();
    }
    public final void startGameLoop() {
        gameThread = new Thread(this);
        // running is set before start so the new thread's loop sees it as true from its first
        // check.
        running = true;
        gameThread.start();
    }
    public final void shutdown() {
        running = false;
        gameThread = null;
        // This requires timer to be set. It is nulled afterwards.
        timer.cancel();
        timer = null;
        try {
            if (mainStore != null) {
                mainStore.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        releaseSounds(audioPlayers);
    }
    public final void dropConnection() {
        transition = 1;
        menuIndex = 2;
        nextState = 4;
        waitingForServer = false;
        // The connection's flags are cleared before stop() is called, and the field is then
        // nulled. This requires connection to be non-null.
        connection.receiving = false;
        connection.connected = false;
        connection.close();
        connection = null;
    }
   public final void run() {
      try {
         Thread thread = Thread.currentThread();

         // The loop ends when running is cleared or gameThread is set to another thread.
         while(thread == this.gameThread && this.running) {
            // An exception inside one frame is swallowed, so the loop keeps running.
            try {
               if (!this.paused) {
                  this.frameStartTime = System.currentTimeMillis();
                  // A frame runs at most once per 62 ms; an early wake-up only recomputes the
                  // sleep.
                  if (this.frameStartTime >= this.nextTickTime) {
                     // Handlers set repaintRequested to 1 to ask for a repaint, and it is cleared at the
                     // start of every frame.
                     this.repaintRequested = 0;
                     this.nextTickTime = this.frameStartTime + 62L;
                     if (this.frameCounter == 0) {
                        this.cycleStartTime = this.frameStartTime;
                     } else if (this.frameCounter == 10) {
                        // frameCounter runs 0 to 10, so cycleStartTime is sampled again every 11
                        // frames.
                        this.frameCounter = -1;
                     }

                     ++this.frameCounter;
                     // While transition is non-zero, no state handler and no connection check
                     // runs; handleAlertKeys only waits for a fire key.
                     if (this.transition == 0) {
                        switch(this.nextState) {
                         case 1:
                            tickFirstLogo();
                            break;
                         case 2:
                            tickSecondLogo();
                            break;
                         case 3:
                            tickSplash();
                            break;
                         case 4:
                            this.handleLoginMenu();
                            break;
                         case 5:
                            this.handleRegisterMenu();
                            break;
                         case 6:
                            this.handleCharacterSelect();
                            break;
                         case 7:
                            this.handleMainMenu();
                            break;
                         case 8:
                            this.handleStatsKeys();
                            break;
                         case 9:
                            this.handleEquipKeys();
                            break;
                         case 10:
                            this.handleSmsKeys();
                            break;
                         case 11:
                            this.handleHelpKeys();
                            break;
                         case 12:
                         case 13:
                         case 14:
                         case 15:
                         case 16:
                         case 17:
                         case 18:
                            this.handleTextKeys();
                            break;
                         case 19:
                            this.handleGloryTopKeys();
                            break;
                         case 20:
                            this.handleGloryRecentKeys();
                            break;
                         case 21:
                            this.handleSettings();
                            break;
                         case 22:
                            this.handleBattleHallKeys();
                            break;
                         case 23:
                            this.handleChatKeys();
                            break;
                         case 24:
                            this.handleShopKeys();
                            break;
                         case 25:
                            this.handleBattleKeys();
                            break;
                         case 26:
                            this.enterState();
                            break;
                         case 27:
                            this.handlePlayerListKeys();
                            break;
                         case 28:
                            this.handleCreateBattleKeys();
                            break;
                         case 29:
                            this.handleFindBattleKeys();
                            break;
                         case 30:
                            this.handleCancel();
                            break;
                         case 31:
                            this.handleBattleListKeys();
                            break;
                         case 32:
                            this.handleJoinBattleKeys();
                            break;
                         case 33:
                            this.handleShopGoodsKeys();
                            break;
                         case 34:
                            this.handleProfileKeys();
                            break;
                         case 35:
                            this.handleUpdateKeys();
                            break;
                         case 36:
                            this.handleFriendsKeys();
                            break;
                         case 37:
                            this.handleMailKeys();
                        }

                        // This check runs only while waitingForServer is set and the connection is active.
                        // The connection's monitor is held while its fields are read and the state
                        // is reset.
                        if (this.connection != null) {
                           synchronized(this.connection) {
                              if (this.waitingForServer && this.connection.receiving) {
                                 long now;
                                 // drop the session after a minute without activity
                                 if ((now = System.currentTimeMillis()) - this.connection.lastActivity > 60000L) {
                                    this.dropConnection();
                                 }
                              }
                           }
                        }
                     } else {
                        this.handleAlertKeys();
                     }

                     if (this.running && this.repaintRequested != 0) {
                        this.repaint();
                        this.serviceRepaints();
                     }
                  }

                  // The sleep lasts until the next tick, clamped to 1 to 62 ms. A late frame still
                  // yields, and a clock that moves backwards cannot cause a long sleep.
                  this.sleepTime = this.nextTickTime - System.currentTimeMillis();
                  if (this.sleepTime < 1L) {
                     this.sleepTime = 1L;
                  } else if (this.sleepTime > 62L) {
                     this.sleepTime = 62L;
                  }
               } else {
                  // While paused, the loop only idles at the frame period.
                  this.sleepTime = 62L;
               }
            } catch (Exception e) {
            }

            try {
               Thread.sleep(this.sleepTime);
            } catch (Exception e) {
            }
         }

      } catch (Exception e) {
      }
   }
   /**
    * Digit keys 0, 1, 3, 7 and 9 and code -8 set no flag, but they still mark anyKeyDown.
    */
   public final void keyPressed(int keyCode) {
      switch(keyCode) {
      case -8:
      case KEY_NUM0:
      case KEY_NUM1:
      case KEY_NUM3:
      case KEY_NUM7:
      case KEY_NUM9:
         break;
      // -7 and '#' share fireKey, and -6 and '*' share backHeld.
      case -7:
      case KEY_POUND:
         this.fireKey = true;
         break;
      case -6:
      case KEY_STAR:
         this.backHeld = true;
         break;
      case KEY_NUM2:
         this.upAltPressed = true;
         break;
      case KEY_NUM4:
         this.leftAltPressed = true;
         break;
      case KEY_NUM5:
         this.fireKeyAlt = true;
         break;
      case KEY_NUM6:
         this.rightAltPressed = true;
         break;
      case KEY_NUM8:
         this.downAltPressed = true;
         break;
      default:
         try {
            // Other keys go through game actions: UP sets keyUp, LEFT keyLeft, RIGHT keyRight,
            // DOWN downKey and FIRE fireHeld. getGameAction can throw for an invalid code, and
            // that is ignored.
            switch(this.getGameAction(keyCode)) {
            case UP:
               this.keyUp = true;
               break;
            case LEFT:
               this.keyLeft = true;
               break;
            case 3:
            case 4:
            case 7:
            default:
               break;
            case RIGHT:
               this.keyRight = true;
               break;
            case DOWN:
               this.downKey = true;
               break;
            case FIRE:
               this.fireHeld = true;
            }
         } catch (Exception e) {
         }
      }

      this.anyKeyDown = true;
   }
   /**
    * Any release clears anyKeyDown, even while another key is still held.
    */
   public final void keyReleased(int keyCode) {
      switch(keyCode) {
      case -8:
      case KEY_NUM0:
      case KEY_NUM1:
      case KEY_NUM3:
      case KEY_NUM7:
      case KEY_NUM9:
         break;
      case -7:
      case KEY_POUND:
         this.fireKey = false;
         break;
      case -6:
      case KEY_STAR:
         this.backHeld = false;
         break;
      case KEY_NUM2:
         this.upAltPressed = false;
         break;
      case KEY_NUM4:
         this.leftAltPressed = false;
         break;
      case KEY_NUM5:
         this.fireKeyAlt = false;
         break;
      case KEY_NUM6:
         this.rightAltPressed = false;
         break;
      case KEY_NUM8:
         this.downAltPressed = false;
         break;
      default:
         try {
            switch(this.getGameAction(keyCode)) {
            case UP:
               this.keyUp = false;
               break;
            case LEFT:
               this.keyLeft = false;
               break;
            case 3:
            case 4:
            case 7:
            default:
               break;
            case RIGHT:
               this.keyRight = false;
               break;
            case DOWN:
               this.downKey = false;
               break;
            case FIRE:
               this.fireHeld = false;
            }
         } catch (Exception e) {
         }
      }

      this.anyKeyDown = false;
   }
   private void clearKeys() {
      this.keyLeft = false;
      this.keyRight = false;
      this.keyUp = false;
      this.downKey = false;
      this.fireHeld = false;
      this.backHeld = false;
      this.fireKey = false;
      this.upAltPressed = false;
      this.leftAltPressed = false;
      this.fireKeyAlt = false;
      this.rightAltPressed = false;
      this.downAltPressed = false;
      this.anyKeyDown = false;
   }
   private void handleAlertKeys() {
      this.repaintRequested = 1;
      // Any fire-type key (digit 5, game action FIRE, -7 or '#') ends the transition. Clearing all
      // keys keeps that press from reaching the next state's handler.
      if (this.fireKeyAlt || this.fireHeld || this.fireKey) {
         this.repaintRequested = 1;
         this.transition = 0;
         this.clearKeys();
      }

   }
   /**
    * Marks the session busy and the connection active so the frame loop starts its idle timeout.
    * Also restarts the animation from frame 0.
    */
   private final void awaitReply() {
      this.waitingForServer = true;
      if (this.connection != null) {
         this.connection.receiving = true;
      }

      this.idleFrames = 0;
      this.animFrame = 0;
   }
   /**
    * animFrame advances every third call and cycles 0 to 4, so one loop takes 15 calls, about 0.9
    * s at 62 ms per frame. Every call asks for a repaint.
    */
   private final void tickAnimation() {
      this.repaintRequested = 1;
      ++this.idleFrames;
      if (this.idleFrames > 2) {
         ++this.animFrame;
         if (this.animFrame >= 5) {
            this.animFrame = 0;
         }

         this.idleFrames = 0;
      }

   }
   public final void regenerateHp() {
      // Nothing changes once currentHp reaches maxHitPoints, or in state 25 while canAct is false.
      if ((this.nextState != 25 || this.canAct) && this.currentHp < this.maxHitPoints) {
         // hpThousandths holds currentHp in thousandths and grows by maxHitPoints/120 per call, so a refill
         // from 0 takes about 120 calls. Example with maxHitPoints 50: the step is 416, and after 120
         // calls hpThousandths is 49920 and currentHp is 49. The 121st call clamps currentHp to 50.
         this.hpRegenStep = this.maxHitPoints * 1000 / 120;
         this.hpThousandths += this.hpRegenStep;
         this.currentHp = this.hpThousandths / 1000;
         if (this.currentHp > this.maxHitPoints) {
            this.currentHp = this.maxHitPoints;
            // After clamping, hpThousandths is set to exactly currentHp times 1000.
            this.hpThousandths = this.currentHp * 1000;
         }

         // Only state 8 asks for a repaint when the value grows.
         if (this.nextState == 8) {
            this.repaintRequested = 1;
         }

      }
   }
   // Builds two fading bands of the given colour: opaque at the top edge and at the bottom edge
   private void buildGradient(int width, int height, int color) {
      // The old array is released and collected before the new one is allocated.
      if (this.topGradient != null) {
         this.topGradient = null;
         System.gc();
      }

      this.topGradient = new int[height * width];
      if (this.bottomGradient != null) {
         this.bottomGradient = null;
         System.gc();
      }

      this.bottomGradient = new int[height * width];
      // Alpha falls by 255/height per row, using integer division. Example with height 10: the
      // step is 25, so the alphas are 255, 230, and so on down to 30. A height of 0 throws
      // ArithmeticException here. Above 255 the step is 0 and every row is opaque.
      int step = 255 / height;

      for(int row = 0; row < height; ++row) {
         // Rows use gradientWidth as their stride while the arrays are sized from width, so width
         // must be at least gradientWidth.
         for(int col = 0; col < this.gradientWidth; ++col) {
            this.topGradient[row * this.gradientWidth + col] = 0xffffff & color;
            this.topGradient[row * this.gradientWidth + col] |= 255 - row * step << 24;
            // The bottom band writes its rows in reverse, so its last row is the opaque one.
            this.bottomGradient[(height - row - 1) * this.gradientWidth + col] = 0xffffff & color;
            this.bottomGradient[(height - row - 1) * this.gradientWidth + col] |= 255 - row * step << 24;
         }
      }

   }
   // Stores the start index of each wrapped line in lines[slot]; -1 stands for an empty first line
   private static void wrapTextLines(String text, Font font, int indent, int[][] lines, int slot, int maxWidth) {
      if (lines[slot] != null) {
         lines[slot] = null;
         System.gc();
      }

      // Empty or missing text, or a width of 0 or less, gives one line starting at offset 0.
      if (maxWidth <= 0 || text == null || text.length() <= 0 || lines == null) {
         lines[slot] = new int[1];
         lines[slot][0] = 0;
         return;
      }

      Vector starts = new Vector();
      boolean scanning = true;
      boolean hasSpace = false;
      int lastSpace = 0;
      int length = text.length();
      int lineStart = 0;
      int pos = 1;
      boolean firstLine = true;

      while (scanning) {
         char ch;
         if (pos >= length) {
            scanning = false;
            // At the end of the text the last stretch is measured. If it is too wide, scanning is
            // switched back on so the same break rules run again.
            if (font.stringWidth(text.substring(lineStart, pos)) + (firstLine ? indent : 0) > maxWidth) {
               scanning = true;
               if (hasSpace) {
                  starts.addElement(new Integer(lineStart));
                  lineStart = lastSpace + 1;
                  // pos is set one before the new line start because the loop increments it, so
                  // scanning resumes exactly at lineStart.
                  pos = lineStart - 1;
                  hasSpace = false;
                  firstLine = false;
               } else if (!firstLine || indent == 0) {
                  for (int cut = lineStart; cut < pos; ++cut) {
                     if (font.stringWidth(text.substring(lineStart, cut + 1)) + (firstLine ? indent : 0) > maxWidth) {
                        starts.addElement(new Integer(lineStart));
                        // The character at cut is the first one that overflows, so it opens the
                        // next line. When even that single character is too wide on its own, it
                        // stays on this line so every pass moves forward.
                        lineStart = cut + (lineStart == cut ? 1 : 0);
                        pos = lineStart - 1;
                        hasSpace = false;
                        firstLine = false;
                        break;
                     }
                  }
               } else {
                  // With an indent and no space to break at, the first line is left empty (-1).
                  // The whole text is then wrapped again from offset 0 without the indent.
                  starts.addElement(new Integer(-1));
                  lineStart = 0;
                  pos = -1;
                  hasSpace = false;
                  firstLine = false;
               }
            } else if (text.charAt(pos - 1) != '\n') {
               starts.addElement(new Integer(lineStart));
               firstLine = false;
            }
         } else if (scanning && ((ch = text.charAt(pos)) == ' ' || ch == '\n')) {
            // Width is measured only at a space, a newline or the end, so a line keeps whole words
            // while they fit. Example: if "ab" fits but "ab cd" does not, the result is {0, 3},
            // and the space at 2 stays inside the first line's range.
            if (font.stringWidth(text.substring(lineStart, pos)) + (firstLine ? indent : 0) > maxWidth) {
               if (hasSpace) {
                  starts.addElement(new Integer(lineStart));
                  lineStart = lastSpace + 1;
                  pos = lineStart - 1;
                  hasSpace = false;
                  firstLine = false;
               } else if (!firstLine || indent == 0) {
                  for (int cut = lineStart; cut < pos; ++cut) {
                     if (font.stringWidth(text.substring(lineStart, cut + 1)) + (firstLine ? indent : 0) > maxWidth) {
                        starts.addElement(new Integer(lineStart));
                        lineStart = cut + (lineStart == cut ? 1 : 0);
                        pos = lineStart - 1;
                        hasSpace = false;
                        firstLine = false;
                        break;
                     }
                  }
               } else {
                  starts.addElement(new Integer(-1));
                  lineStart = 0;
                  pos = -1;
                  hasSpace = false;
                  firstLine = false;
               }
            } else if (ch == '\n') {
               starts.addElement(new Integer(lineStart));
               // A newline that fits ends the line, and the next line starts just after it.
               lineStart = pos + 1;
               lastSpace = lineStart - 1;
               pos = lineStart - 1;
               hasSpace = false;
               firstLine = false;
            } else {
               hasSpace = true;
               lastSpace = pos;
            }
         }

         ++pos;
      }

      // Line k covers the text from lines[slot][k] up to the next start, or to the end for the
      // last one.
      int count = starts.size();
      lines[slot] = new int[count];

      for(int k = 0; k < count; ++k) {
         lines[slot][k] = (Integer)starts.elementAt(k);
      }

   }
   // Same wrapping as wrapTextLines, measured with the bitmap font fontId
   private static void wrapTextWithWidth(String text, int fontId, int indent, int[][] lines, int slot, int maxWidth) {
      // Unlike wrapTextLines, empty or missing text or a width of 0 or less leaves lines[slot]
      // untouched instead of setting a single line.
      if (maxWidth > 0 && text != null && text.length() > 0 && lines != null) {
         if (lines[slot] != null) {
            lines[slot] = null;
            System.gc();
         }

         Vector starts = new Vector();
         boolean scanning = true;
         boolean hasSpace = false;
         int lastSpace = 0;
         int length = text.length();
         int lineStart = 0;
         int pos = 1;
         boolean firstLine = true;

         while (scanning) {
            char ch;
            if (pos >= length) {
               scanning = false;
               if (FontRenderer.getStringWidthIn(fontId, text.substring(lineStart, pos)) + (firstLine ? indent : 0) > maxWidth) {
                  scanning = true;
                  if (hasSpace) {
                     starts.addElement(new Integer(lineStart));
                     lineStart = lastSpace + 1;
                     pos = lineStart - 1;
                     hasSpace = false;
                     firstLine = false;
                  } else if (!firstLine || indent == 0) {
                     for (int cut = lineStart; cut < pos; ++cut) {
                        if (FontRenderer.getStringWidthIn(fontId, text.substring(lineStart, cut + 1)) + (firstLine ? indent : 0) > maxWidth) {
                           starts.addElement(new Integer(lineStart));
                           lineStart = cut + (lineStart == cut ? 1 : 0);
                           pos = lineStart - 1;
                           hasSpace = false;
                           firstLine = false;
                           break;
                        }
                     }
                  } else {
                     starts.addElement(new Integer(-1));
                     lineStart = 0;
                     pos = -1;
                     hasSpace = false;
                     firstLine = false;
                  }
               } else if (text.charAt(pos - 1) != '\n') {
                  starts.addElement(new Integer(lineStart));
                  firstLine = false;
               }
            } else if (scanning && ((ch = text.charAt(pos)) == ' ' || ch == '\n')) {
               if (FontRenderer.getStringWidthIn(fontId, text.substring(lineStart, pos)) + (firstLine ? indent : 0) > maxWidth) {
                  if (hasSpace) {
                     starts.addElement(new Integer(lineStart));
                     lineStart = lastSpace + 1;
                     pos = lineStart - 1;
                     hasSpace = false;
                     firstLine = false;
                  } else if (!firstLine || indent == 0) {
                     for (int cut = lineStart; cut < pos; ++cut) {
                        if (FontRenderer.getStringWidthIn(fontId, text.substring(lineStart, cut + 1)) + (firstLine ? indent : 0) > maxWidth) {
                           starts.addElement(new Integer(lineStart));
                           lineStart = cut + (lineStart == cut ? 1 : 0);
                           pos = lineStart - 1;
                           hasSpace = false;
                           firstLine = false;
                           break;
                        }
                     }
                  } else {
                     starts.addElement(new Integer(-1));
                     lineStart = 0;
                     pos = -1;
                     hasSpace = false;
                     firstLine = false;
                  }
               } else if (ch == '\n') {
                  starts.addElement(new Integer(lineStart));
                  lineStart = pos + 1;
                  lastSpace = lineStart - 1;
                  pos = lineStart - 1;
                  hasSpace = false;
                  firstLine = false;
               } else {
                  hasSpace = true;
                  lastSpace = pos;
               }
            }

            ++pos;
         }

         int count = starts.size();
         lines[slot] = new int[count];

         for(int k = 0; k < count; ++k) {
            lines[slot][k] = (Integer)starts.elementAt(k);
         }

      }
   }
   /**
    * Every call replaces connection with a new one. Any exception from connect is reported as 1;
    * otherwise connect's own result is returned.
    */
   private int connectServer() {
      this.connection = new SocketReader(this);
      int result = 0;

      try {
         result = this.connection.connect(this.serverHost, this.serverPort);
      } catch (Exception e) {
         result = 1;
      }

      return result;
   }
   // Each record starts with a 4-byte key; a key that is already stored is not added again
   private void saveRecord(int key, byte[] data) {
      int nextId = 0;
      int storedKey = 0;

      try {
         nextId = this.imageStore.getNextRecordID();
      } catch (Exception e) {
         // If the next ID cannot be read, no scan happens and the record is still added.
         nextId = -1;
      }

      boolean found = false;
      if (nextId > -1) {
         // Record IDs 1 to nextId-1 are scanned, and deleted or unreadable IDs throw and are
         // skipped.
         for(int id = 1; id < nextId; ++id) {
            try {
               byte[] record = this.imageStore.getRecord(id);
               storedKey = readInt(record, 0);
               if (storedKey == key) {
                  found = true;
                  break;
               }
            } catch (Exception e) {
            }
         }
      }

      if (!found) {
         try {
            // Each record is a 4-byte big-endian key followed by the data; a failed add is
            // ignored.
            byte[] record = new byte[data.length + 4];
            writeInt(record, 0, key);
            System.arraycopy(data, 0, record, 4, data.length);
            this.imageStore.addRecord(record, 0, record.length);
         } catch (Exception e) {
         }

      }
   }
   /**
    * Returns the bytes after the key of the first record, in ID order, whose key matches, or null
    * when none does.
    */
   private byte[] loadRecord(int key) {
      byte[] data = null;
      int nextId = 0;

      try {
         nextId = this.imageStore.getNextRecordID();
      } catch (Exception e) {
         nextId = -1;
      }

      if (nextId > -1) {
         for(int id = 1; id < nextId; ++id) {
            try {
               byte[] record = this.imageStore.getRecord(id);
               int storedKey = readInt(record, 0);
               if (storedKey == key) {
                  data = new byte[record.length - 4];
                  System.arraycopy(record, 4, data, 0, data.length);
                  break;
               }
            } catch (Exception e) {
               // A failed read only clears the result, and the scan goes on to later IDs.
               data = null;
            }
         }
      }

      return data;
   }
   /**
    * Big-endian; the buffer needs 4 bytes from offset.
    */
   private static int readInt(byte[] buffer, int offset) {
      return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
   }
   /**
    * Big-endian over 8 bytes from offset.
    */
   private static long readLong(byte[] buffer, int offset) {
      return ((long)buffer[offset] & 255L) << 56 | ((long)buffer[offset + 1] & 255L) << 48 | ((long)buffer[offset + 2] & 255L) << 40 | ((long)buffer[offset + 3] & 255L) << 32 | ((long)buffer[offset + 4] & 255L) << 24 | ((long)buffer[offset + 5] & 255L) << 16 | ((long)buffer[offset + 6] & 255L) << 8 | (long)buffer[offset + 7] & 255L;
   }
   /**
    * Big-endian, the inverse of readInt.
    */
   private static void writeInt(byte[] buffer, int offset, int value) {
      buffer[offset] = (byte)((-16777216 & value) >> 24);
      buffer[offset + 1] = (byte)((16711680 & value) >> 16);
      buffer[offset + 2] = (byte)((65280 & value) >> 8);
      buffer[offset + 3] = (byte)(255 & value);
   }
   /**
    * The result is signed, so the bytes FF FF read as -1.
    */
   private static short readShort(byte[] buffer, int offset) {
      return (short)((buffer[offset] & 255) << 8 | buffer[offset + 1] & 255);
   }
   private static void writeShort(byte[] buffer, int offset, short value) {
      buffer[offset] = (byte)((65280 & value) >> 8);
      buffer[offset + 1] = (byte)(255 & value);
   }
   /**
    * writeUTF output starts with a 2-byte length and uses modified UTF-8. Returns null if encoding
    * fails, for example for text longer than 65535 encoded bytes.
    */
   private static byte[] toUtfBytes(String text) {
      byte[] bytes = null;
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);

      try {
         dataStream.writeUTF(text);
         bytes = byteStream.toByteArray();
      } catch (Exception e) {
         bytes = null;
      }

      return bytes;
   }
   /**
    * Returns the number of bytes written, including the 2-byte length prefix, so a caller can
    * advance its offset by it. The buffer needs room for all of them.
    */
   private int writeUtf(String text, byte[] buffer, int offset) {
      byte[] bytes = toUtfBytes(text);

      for(int k = 0; k < bytes.length; ++k) {
         buffer[offset + k] = bytes[k];
      }

      return bytes.length;
   }
   /**
    * Expects the 2-byte length prefix and gives "" when the bytes cannot be decoded.
    */
   private static String readUtf(byte[] bytes) {
      String text = "";
      ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
      DataInputStream dataStream = new DataInputStream(byteStream);

      try {
         text = dataStream.readUTF();
      } catch (Exception e) {
      }

      return text;
   }
   /**
    * length must cover both the 2-byte prefix and the encoded text.
    */
   private String readUtfAt(byte[] buffer, int offset, int length) {
      byte[] bytes = new byte[length];

      for(int k = 0; k < length; ++k) {
         bytes[k] = buffer[offset + k];
      }

      return readUtf(bytes);
   }
   // CRC-32 with the reflected polynomial 0xEDB88320
   private static int crc32(byte[] buffer, int offset, int length) {
      // The CRC starts from all ones and the result is inverted, so the check value for the ASCII
      // bytes "123456789" is 0xCBF43926.
      int crc = -1;
      int polynomial = -306674912;

      for(int k = 0; k < length; ++k) {
         // Each byte's table entry is computed bit by bit rather than looked up in a 256-entry
         // table. Only the low 8 bits are kept, so sign extension of the byte has no effect.
         int value = (crc ^ buffer[offset + k]) & 255;

         for(int bit = 0; bit < 8; ++bit) {
            if ((value & 1) == 1) {
               value = value >>> 1 ^ polynomial;
            } else {
               value >>>= 1;
            }
         }

         crc = crc >>> 8 ^ value;
      }

      return ~crc;
   }
    // Picks the closest position above the given one; falls back to the smallest position below it.
    private int nearestChoiceAsc(int position, boolean isPlayer)
    {
        // Only fighters with position >= 0 on the isPlayer side count, and an equal position is
        // skipped. The fallback wraps the choice: with positions 2, 5, 9, moving up from 9 returns
        // 2. On ties the earlier index wins.
        int aboveIndex = -1;
        int abovePos = -1;
        int belowIndex = -1;
        int belowPos = -1;
        int result = -1;
        for (int idx = 0; idx < battleFighters.size(); idx++) {
            Unit fighter;
            if ((fighter = (Unit) battleFighters.elementAt(idx)).turnOrder >= 0 && isPlayer == fighter.secondSide) {
                if (fighter.turnOrder > position) {
                    if (aboveIndex < 0) {
                        aboveIndex = idx;
                        abovePos = fighter.turnOrder;
                    } else if (abovePos > fighter.turnOrder) {
                        aboveIndex = idx;
                        abovePos = fighter.turnOrder;
                    }
                }
                if (fighter.turnOrder < position) {
                    if (belowIndex < 0) {
                        belowIndex = idx;
                        belowPos = fighter.turnOrder;
                    } else if (belowPos > fighter.turnOrder) {
                        belowIndex = idx;
                        belowPos = fighter.turnOrder;
                    }
                }
            }
        }
        // On a hit targetAvatar and targetPlayerId are set from the chosen fighter; with no candidate
        // both keep their old values and -1 is returned.
        if (aboveIndex >= 0) {
            Unit fighter = (Unit) battleFighters.elementAt(aboveIndex);
            targetAvatar = fighter.avatar;
            result = fighter.turnOrder;
            targetPlayerId = fighter.id;
        } else if (belowIndex >= 0) {
            Unit fighter = (Unit) battleFighters.elementAt(belowIndex);
            targetAvatar = fighter.avatar;
            result = fighter.turnOrder;
            targetPlayerId = fighter.id;
        }
        return result;
    }
    // Picks the closest position below the given one; falls back to the largest position above it.
    private int nearestChoiceDesc(int position, boolean isPlayer)
    {
        // Mirror of nearestChoiceAsc: with positions 2, 5, 9, moving down from 2 wraps to 9. Same
        // filters, tie and -1 rules.
        int belowIndex = -1;
        int belowPos = -1;
        int aboveIndex = -1;
        int abovePos = -1;
        int result = -1;
        for (int idx = 0; idx < battleFighters.size(); idx++) {
            Unit fighter;
            if ((fighter = (Unit) battleFighters.elementAt(idx)).turnOrder >= 0 && isPlayer == fighter.secondSide) {
                if (fighter.turnOrder < position) {
                    if (belowIndex < 0) {
                        belowIndex = idx;
                        belowPos = fighter.turnOrder;
                    } else if (belowPos < fighter.turnOrder) {
                        belowIndex = idx;
                        belowPos = fighter.turnOrder;
                    }
                }
                if (fighter.turnOrder > position) {
                    if (aboveIndex < 0) {
                        aboveIndex = idx;
                        abovePos = fighter.turnOrder;
                    } else if (abovePos < fighter.turnOrder) {
                        aboveIndex = idx;
                        abovePos = fighter.turnOrder;
                    }
                }
            }
        }
        if (belowIndex >= 0) {
            Unit fighter = (Unit) battleFighters.elementAt(belowIndex);
            targetAvatar = fighter.avatar;
            result = fighter.turnOrder;
            targetPlayerId = fighter.id;
        } else if (aboveIndex >= 0) {
            Unit fighter = (Unit) battleFighters.elementAt(aboveIndex);
            targetAvatar = fighter.avatar;
            result = fighter.turnOrder;
            targetPlayerId = fighter.id;
        }
        return result;
    }
    private static String replace(String source, String target, String replacement)
    {
        String result = source;
        String head;
        String tail;
        // Each pass searches the rebuilt string on from the end of the inserted replacement, so text it
        // brings in is not searched again. Example: replace("a-b-c", "-", "+") gives "a+b+c".
        for (int matchIndex = source.indexOf(target); matchIndex >= 0; matchIndex = (result = new StringBuffer().append(head).append(tail)
                .toString()).indexOf(target, head.length())) {
            head = new StringBuffer().append(result.substring(0, matchIndex)).append(replacement).toString();
            tail = result.substring(matchIndex + target.length(), result.length());
        }
        return result;
    }
    private void saveTextState()
    {
        // Each saved field keeps its namesake: savedThumbY takes scrollThumbY and savedContentHeight
        // takes contentHeight, so a restore must use the same pairing.
        savedPanelWidth = panelWidth;
        savedPanelHeight = panelHeight;
        savedScrollY = panelScrollY;
        savedThumbY = scrollThumbY;
        savedContentHeight = contentHeight;
        savedFont = FontRenderer.getFont();
        savedX = FontRenderer.getRenderBoxX();
        savedY = FontRenderer.getRenderBoxY();
        savedW = FontRenderer.getRenderBoxWidth();
        savedH = FontRenderer.getRenderBoxHeight();
    }
    // Adds the entry to the record store, or updates its state if it is already stored in the other list.
    private int storeEntry(ListEntry listEntry)
    {
        int foundIn = 0;
        int shouldWrite = 1;
        ListEntry existing = null;
        int idx = 0;
        while (idx < friendList.size()) {
            if ((existing = (ListEntry) friendList.elementAt(idx)) == null || existing.ownerId != connectResult || existing.id != listEntry.id) {
                idx++;
                continue;
            }
            foundIn = 1;
            if (listEntry.listType == 2) {
                shouldWrite = 1;
            } else {
                shouldWrite = 0;
            }
            break;
        }
        if (foundIn == 0) {
            for (int i = 0; i < enemyList.size(); i++) {
                if ((existing = (ListEntry) enemyList.elementAt(i)) != null && existing.ownerId == connectResult && existing.id == listEntry.id) {
                    foundIn = 2;
                    if (listEntry.listType == 1) {
                        shouldWrite = 1;
                        break;
                    }
                    shouldWrite = 0;
                    break;
                }
            }
        }
        // A write happens for a new entry, for a friendList entry whose state is now 2, and for an
        // enemyList entry whose state is now 1; any other case returns 0 with nothing changed.
        if (shouldWrite != 0) {
            if (foundIn == 0) {
                try {
                    // Record layout: id (4), owner (4), state (1), category (1), text length (2), text bytes
                    byte[] textBytes;
                    byte[] data;
                    // A 12-byte header precedes the text, so a text encoding to 5 bytes gives a
                    // 17-byte record. The length is cast to short, so only lengths up to 32767
                    // survive.
                    writeInt(data = new byte[(textBytes = toUtfBytes(listEntry.name)).length + 12], 0, listEntry.id);
                    writeInt(data, 4, connectResult);
                    data[8] = (byte) listEntry.listType;
                    data[9] = (byte) listEntry.category;
                    writeShort(data, 10, (short) textBytes.length);
                    System.arraycopy(textBytes, 0, data, 12, textBytes.length);
                    // The record is stored before the entry joins a list, so a failed addRecord
                    // leaves both lists unchanged. State 1 files the entry in friendList, every
                    // other state in enemyList.
                    clubStore.addRecord(data, 0, data.length);
                    if (listEntry.listType == 1) {
                        friendList.addElement(listEntry);
                    } else {
                        enemyList.addElement(listEntry);
                    }
                } catch (Exception e) {
                }
            } else {
                try {
                    RecordEnumeration enumerateRecords;
                    // Records are matched by owner at offset 4 and id at offset 0; only the state
                    // byte at offset 8 is rewritten, so the stored category and text keep their
                    // old values.
                    if ((enumerateRecords = clubStore.enumerateRecords(null, null, true)) != null) {
                        while (enumerateRecords.hasNextElement()) {
                            int nextRecordId = enumerateRecords.nextRecordId();
                            System.out.println(new StringBuffer().append(" + ").append(nextRecordId).toString());
                            byte[] record;
                            if ((record = clubStore.getRecord(nextRecordId)) != null) {
                                try {
                                    int recordId = readInt(record, 0);
                                    if (readInt(record, 4) == connectResult && recordId == listEntry.id) {
                                        record[8] = (byte) listEntry.listType;
                                        clubStore.setRecord(nextRecordId, record, 0, record.length);
                                        // The lists change only after setRecord succeeds, and the
                                        // passed entry replaces the old object. If no record
                                        // matches, nothing moves.
                                        if (listEntry.listType == 1) {
                                            enemyList.removeElement(existing);
                                            friendList.addElement(listEntry);
                                            return 0;
                                        }
                                        friendList.removeElement(existing);
                                        enemyList.addElement(listEntry);
                                        return 0;
                                    }
                                } catch (Exception e) {
                                    System.out.println(new StringBuffer().append("Ex:").append(e).toString());
                                }
                            }
                        }
                        return 0;
                    }
                } catch (Exception e) {
                }
            }
        }
        return 0;
    }
    private void deleteEntry(int id, boolean isDraft)
    {
        // Only the first matching entry in the chosen list is removed, and the list changes even
        // if the record deletion below fails.
        if (isDraft) {
            for (int i = 0; i < friendList.size(); i++) {
                ListEntry listEntry;
                if ((listEntry = (ListEntry) friendList.elementAt(i)) != null && listEntry.ownerId == connectResult && listEntry.id == id) {
                    friendList.removeElementAt(i);
                    break;
                }
            }
        } else {
            for (int i = 0; i < enemyList.size(); i++) {
                ListEntry listEntry;
                if ((listEntry = (ListEntry) enemyList.elementAt(i)) != null && listEntry.ownerId == connectResult && listEntry.id == id) {
                    enemyList.removeElementAt(i);
                    break;
                }
            }
        }
        try {
            RecordEnumeration enumerateRecords;
            if ((enumerateRecords = clubStore.enumerateRecords(null, null, true)) != null) {
                while (enumerateRecords.hasNextElement()) {
                    int nextRecordId = enumerateRecords.nextRecordId();
                    byte[] record;
                    if ((record = clubStore.getRecord(nextRecordId)) != null) {
                        try {
                            int recordId = readInt(record, 0);
                            // The record is matched by owner and id whatever its stored state, and
                            // only the first match is deleted.
                            if (readInt(record, 4) == connectResult && recordId == id) {
                                clubStore.deleteRecord(nextRecordId);
                                return;
                            }
                        } catch (Exception e) {
                            System.out.println(new StringBuffer().append("Ex:").append(e).toString());
                        }
                    }
                }
                return;
            }
            return;
        } catch (Exception e) {
        }
    }
    private String getClientVersion()
    {
        String version;
        try {
            // Any exception during the lookup yields null, so callers must accept null.
            version = fighters.getAppProperty("Client_Version");
        } catch (Exception e) {
            version = null;
        }
        return version;
    }
	/**
	 * Layout: type byte at 0, length at 1..2, body from 3, then four bytes 0,1,2,3 that the
	 * checksum written after the switch partly overwrites. For case 5, length is 9, the checksum
	 * covers buffer[3..7] and lands in buffer[8..11]. Returns the length it sent.
	 */
	public final short buildPacket(int packetType) {
		short length = 0;
		int pos = 0;
		buffer[0] = (byte)packetType;
		switch(packetType)
  		{
  		case 1:
  		{
  			// The two string lengths go in single bytes 3 and 4, so each encoded string must fit
  			// in 255 bytes; they are read back with & 255 so lengths of 128 and up stay positive.
  			buffer[5] = (byte)(defaultLevel & 255);
  			buffer[3] = (byte)(writeUtf(loginName, buffer, 6) & 255);
  			pos = 6 + (buffer[3] & 255);
  			buffer[4] = (byte)(writeUtf(password, buffer, pos) & 255);
  			pos += buffer[4] & 255;
  			// Java evaluates buffer[pos] before ++pos, so the length byte sits just before its
  			// string and pos - 1 points back at it.
  			buffer[pos] = (byte)(writeUtf(platformName, buffer, ++pos) & 255);
  			pos += buffer[pos - 1] & 255;
  			buffer[pos] = (byte)(writeUtf(configurationName, buffer, ++pos) & 255);
  			pos += buffer[pos - 1] & 255;
  			buffer[pos] = (byte)(writeUtf(profilesName, buffer, ++pos) & 255);
  			pos += buffer[pos - 1] & 255;
  			writeInt(buffer, pos, (int)Runtime.getRuntime().totalMemory());
  			pos += 4;
  			writeInt(buffer, pos, getWidth());
  			pos += 4;
  			writeInt(buffer, pos, getHeight());
  			pos += 4;
  			String versionText = getClientVersion();
  			// Expects "major.minor.micro", so "2.1.3" sends 2, 1, 3. A version with no dot sends
  			// zeros. One with a single dot sends only the major part. A part that fails to parse
  			// keeps whatever was already set.
  			int majorVersion = 0; int minorVersion = 0; int microVersion = 0;
  			try {
  				int idx = versionText.indexOf(".");
  				if(idx > 0) {
  					majorVersion = Integer.parseInt(versionText.substring(0, idx));
  					int start = idx + 1;
  					if((idx = versionText.indexOf(".", start)) > 0) {
  						minorVersion = Integer.parseInt(versionText.substring(start, idx));
  						microVersion = Integer.parseInt(versionText.substring(idx + 1, versionText.length()));
  					}
  				}
  			} catch (Exception e) {
  				
  			}
  			writeInt(buffer, pos, majorVersion);
  			pos += 4;
  			writeInt(buffer, pos, minorVersion);
  			pos += 4;
  			writeInt(buffer, pos, microVersion);
  			pos += 4;
  			buffer[pos++] = 0;
  			buffer[pos++] = 1;
  			buffer[pos++] = 2;
  			buffer[pos++] = 3;
  			// length is pos - 2 so that the checksum written at length - 1 onward ends at pos + 1.
  			length = (short)(pos - 2);
  			break;
  		}
  		case 2:
  		{
  			buffer[5] = (byte)(defaultLevel & 255);
  			buffer[3] = (byte)(writeUtf(loginName, buffer, 6) & 255);
  			pos = 6 + (buffer[3] & 255);
  			buffer[4] = (byte)(writeUtf(password, buffer, pos) & 255);
  			pos += buffer[4] & 255;
  			String versionText = getClientVersion();
  			int majorVersion = 0; int minorVersion = 0; int microVersion = 0;
  			try {
  				int idx = versionText.indexOf(".");
  				if(idx > 0) {
  					majorVersion = Integer.parseInt(versionText.substring(0, idx));
  					int start = idx + 1;
  					if((idx = versionText.indexOf(".", start)) > 0) {
  						minorVersion = Integer.parseInt(versionText.substring(start, idx));
  						microVersion = Integer.parseInt(versionText.substring(idx + 1, versionText.length()));
  					}
  				}
  			} catch (Exception e) {
  				
  			}
  			writeInt(buffer, pos, majorVersion);
  			pos += 4;
  			writeInt(buffer, pos, minorVersion);
  			pos += 4;
  			writeInt(buffer, pos, microVersion);
  			pos += 4;
  			buffer[pos++] = 0;
  			buffer[pos++] = 1;
  			buffer[pos++] = 2;
  			buffer[pos++] = 3;
  			length = (short)(pos - 2);
  			break;
  		}
  		
  		case 5:
  		{
  			writeInt(buffer, 3, selectedId);
  			buffer[7] = (byte)(0);
  			buffer[8] = (byte)(1);
  			buffer[9] = (byte)(2);
  			buffer[10] = (byte)(3);
  			length = 9;
  			break;
  		}
  			
  		case 7:
  		{
  			writeInt(buffer, 3, requestedItemId);
  			buffer[7] = (byte)(0);
  			buffer[8] = (byte)(1);
  			buffer[9] = (byte)(2);
  			buffer[10] = (byte)(3);
  			length = 9;
  			break;
  		}
  		
  		case 9:
  		{
  			// Each stat allocation is cut to its low byte.
  			buffer[3] = (byte)addedStrength;
  			buffer[4] = (byte)addedAgility;
  			buffer[5] = (byte)addedStamina;
  			buffer[6] = (byte)addedLuck;
  			buffer[7] = (byte)addedWisdom;
  			buffer[8] = (byte)(0);
  			buffer[9] = (byte)(1);
  			buffer[10] = (byte)(2);
  			buffer[11] = (byte)(3);
  			length = 10;
  			break;
  		}
  		
  		case 10:
  		{
  			// Case 10 puts a two-byte length at 3 and the string from 5.
  			short utfLength = (short)writeUtf(formText, buffer, 5);
  			writeShort(buffer, 3, utfLength);
  			pos = 5 + utfLength;
  			buffer[pos++] = 0;
  			buffer[pos++] = 1;
  			buffer[pos++] = 2;
  			buffer[pos++] = 3;
  			length = (short)(pos - 2);
  			break;
  		}
  		
  		case 11:
  		{
  			short utfLength = (short)writeUtf(message, buffer, 5);
  			writeShort(buffer, 3, utfLength);
  			pos = 5 + utfLength;
  			writeInt(buffer, pos, primaryValue);
  			pos += 4;
  			writeInt(buffer, pos, secondaryValue);
  			pos += 4;
  			buffer[pos++] = 0;
  			buffer[pos++] = 1;
  			buffer[pos++] = 2;
  			buffer[pos++] = 3;
  			length = (short)(pos - 2);
  			break;
  		}
  		
  		case 14:
  		{
  			writeInt(buffer, 3, recipientId);
  			short utfLength = (short)writeUtf(formText, buffer, 9);
  			writeShort(buffer, 7, utfLength);
  			pos = 9 + utfLength;
  			buffer[pos++] = 0;
  			buffer[pos++] = 1;
  			buffer[pos++] = 2;
  			buffer[pos++] = 3;
  			length = (short)(pos - 2);
  			break;
  		}
  		
  		case 16:
  			buffer[3] = mailRequestCode;
  			buffer[4] = 0;
  			buffer[5] = 1;
  			buffer[6] = 2;
  			buffer[7] = 3;
  			length = 6;
  			break;
  		
  		case 18:
  		case 19:
  			writeInt(buffer, 3, currentMail.id);
  			buffer[7] = (byte)(0);
  			buffer[8] = (byte)(1);
  			buffer[9] = (byte)(2);
  			buffer[10] = (byte)(3);
  			length = 9;
  			break;
  		
  		case 31:
  		{
  			// mode is taken from battleMap as the request goes out, not when a reply comes back.
  			mode = battleMap;
  			buffer[3] = (byte)fightersPerSide;
  			buffer[4] = (byte)battleMap;
  			buffer[5] = (byte)levelFrom;
  			buffer[6] = (byte)levelTo;
  			buffer[7] = (byte)writeUtf(alias, buffer, 9);
  			pos = 9 + (buffer[7] & 0xFF);
  			buffer[8] = (byte)writeUtf(battlePassword, buffer, pos);
  			pos += buffer[8] & 0xFF;
  			buffer[pos++] = 0;
  			buffer[pos++] = 1;
  			buffer[pos++] = 2;
  			buffer[pos++] = 3;
  			length = (short)(pos - 2);
  			break;
  		}
  		case 32:
  		{
  			int num;
  			// From state 32 the id comes from the selected battle slot. From any other state it
  			// comes from currentBattleId, with state byte 0.
  			if(nextState == 32) {
  				num = ((TileRecord)battles.elementAt(battleIndex)).battleId;
  				buffer[7] = (byte)battleState;
  			} else {
  				num = currentBattleId;
  				buffer[7] = 0;
  			}
  			writeInt(buffer, 3, num);
  			buffer[8] = 0;
  			buffer[9] = 1;
  			buffer[10] = 2;
  			buffer[11] = 3;
  			length = 10;
  			break;
  		}
  		
  		case 33:
  		{
  			// Clears the battle list before the request, so battleIndex indexes nothing until the list
  			// is filled again.
  			battles.removeAllElements();
  			// priceIndex must be 0..3 to index prices.
  			writeShort(buffer, 3, (short)prices[priceIndex]);
  			buffer[5] = (byte)fightersPerSide;
  			buffer[6] = (byte)battleMap;
  			buffer[7] = (byte)levelFrom;
  			buffer[8] = (byte)levelTo;
  			buffer[9] = (byte)writeUtf(alias, buffer, 10);
  			pos = 10 + (buffer[9] & 0xFF);
  			buffer[pos++] = 0;
  			buffer[pos++] = 1;
  			buffer[pos++] = 2;
  			buffer[pos++] = 3;
  			length = (short)(pos - 2);
  			break;
  		}
  		
  		case 34:
  		{
  			battleFighters.removeAllElements();
  			TileRecord slot = ((TileRecord)battles.elementAt(battleIndex));
  			writeInt(buffer, 3, slot.battleId);
  			buffer[7] = (byte)(0);
  			buffer[8] = (byte)(1);
  			buffer[9] = (byte)(2);
  			buffer[10] = (byte)(3);
  			length = 9;
  			break;
  		}
  		
  		case 35:
  		{
  			TileRecord slot = (TileRecord)battles.elementAt(battleIndex);
  			mode = slot.arena;
  			writeInt(buffer, 3, slot.battleId);
  			// Entered from state 31, the state byte is always 2. From any other state it is
  			// battleState.
  			if(nextState == 31) {
  				buffer[7] = 2;
  			} else {
  				buffer[7] = (byte)battleState;
  			}
  			buffer[8] = (byte)writeUtf(battlePassword, buffer, 9);
  			pos = 9 + (buffer[8] & 0xFF);
  			buffer[pos++] = 0;
  			buffer[pos++] = 1;
  			buffer[pos++] = 2;
  			buffer[pos++] = 3;
  			length = (short)(pos - 2);
  			break;
  		}
  		
  		case 36:
  		{
  			eventCount = 0;
  			eventIndex = 0;
  			writeInt(buffer, 3, currentBattleId);
  			pos = 7;
  			buffer[pos++] = attackZoneCount;
  			buffer[pos++] = blockZoneCount;
  			// The optional bytes follow the two counts, so a reader must check the counts first.
  			// chosenZones[0] is sent only when attackZoneCount > 0, chosenZones[1..2] only when blockZoneCount >
  			// 0.
  			if(attackZoneCount > 0) {
  				buffer[pos++] = chosenZones[0];
  			}
  			if(blockZoneCount > 0) {
  				buffer[pos++] = chosenZones[1];
  				buffer[pos++] = chosenZones[2];
  			}
  			writeInt(buffer, pos, usedItemId);
  			pos += 4;
  			writeInt(buffer, pos, itemTargetId);
  			pos += 4;
  			buffer[pos++] = (byte)(itemUsedFlag);
  			writeInt(buffer, pos, targetPlayerId);
  			pos += 4;
  			buffer[pos++] = 0;
  			buffer[pos++] = 1;
  			buffer[pos++] = 2;
  			buffer[pos++] = 3;
  			length = (short)(pos - 2);
  			break;
  		}
  		
  		case 60:
  		{
  			writeInt(buffer, 3, requestItemId);
  			writeShort(buffer, 7, (short)176);
  			writeShort(buffer, 9, (short)220);
  			buffer[11] = (byte)(0);
  			buffer[12] = (byte)(1);
  			buffer[13] = (byte)(2);
  			buffer[14] = (byte)(3);
  			length = 13;
  			break;
  		}
  		case 62:
  		{
  			writeInt(buffer, 3, requestItemId);
  			writeShort(buffer, 7, (short)176);
  			writeShort(buffer, 9, (short)220);
  			buffer[11] = (byte)(0);
  			buffer[12] = (byte)(1);
  			buffer[13] = (byte)(2);
  			buffer[14] = (byte)(3);
  			length = 13;
  			break;
  		}

  		case 100:
  			length = 4;
  			buffer[3] = (byte)(0);
  			buffer[4] = (byte)(1);
  			buffer[5] = (byte)(2);
  			buffer[6] = (byte)(3);
  			break;
  		case 101:
  		{
  			short utfLength = (short)writeUtf(formText, buffer, 5);
  			writeShort(buffer, 3, utfLength);
  			pos = 3 + (utfLength + 2);
  			buffer[pos++] = 0;
  			buffer[pos++] = 1;
  			buffer[pos++] = 2;
  			buffer[pos++] = 3;
  			length = (short)(pos - 2);
  			break;
  		}
  		case 102:
  		{
  			writeInt(buffer, 3, selectedEntry.id);
  			// Newlines are replaced in formText itself, not only in the packet.
  			formText = replace(formText, "\n", " ");
  			pos = 7;
  			short utfLength = (short)writeUtf(formText, buffer, pos + 2);
  			writeShort(buffer, pos, utfLength);
  			pos += 2 + utfLength;
  			buffer[pos++] = 0;
  			buffer[pos++] = 1;
  			buffer[pos++] = 2;
  			buffer[pos++] = 3;
  			length = (short)(pos - 2);
  			break;
  		}

  		case 120:
  			length = 4;
  			buffer[3] = (byte)(0);
  			buffer[4] = (byte)(1);
  			buffer[5] = (byte)(2);
  			buffer[6] = (byte)(3);
  			// Clears the chat entries and counters as the request is built.
  			entries.removeAllElements();
  			chatCount = 0;
  			chatLineCount = 0;
  			break;
  			
  		case 140:
  		{
  			// Menu index 36..39 maps to 1..4. Index 40 maps to 10 instead of 5.
  			int role = menuIndex - 36 + 1;
  			if(menuIndex == 40) role = 10;
  			buffer[3] = (byte)role;
  			buffer[4] = (byte)(0);
  			buffer[5] = (byte)(1);
  			buffer[6] = (byte)(2);
  			buffer[7] = (byte)(3);
  			length = 6;
  			break;
  		}
  		
  		case 141:
  		{
  			// cardIndex is 1-based, so 0 throws.
  			GameItem card = (GameItem)cards.elementAt(cardIndex - 1);
  			writeInt(buffer, 3, card.id);
  			buffer[7] = (byte)(0);
  			buffer[8] = (byte)(1);
  			buffer[9] = (byte)(2);
  			buffer[10] = (byte)(3);
  			length = 9;
  			break;
  		}
  		
  		case 142:
  		{
  			int itemId = 0;
  			// equipSlotNumber is a 1-based slot number, 1..5. A slot value of 0 means empty and
  			// sends item id 0. Otherwise it is a 1-based index into items.
  			if(equipSlots[equipSlotNumber - 1] > 0) {
  				itemId = ((GameItem)items.elementAt(equipSlots[equipSlotNumber - 1] - 1)).inventoryId;
  			}
  			writeInt(buffer, 3, itemId);
  			buffer[7] = equipSlotNumber;
  			buffer[8] = (byte)(0);
  			buffer[9] = (byte)(1);
  			buffer[10] = (byte)(2);
  			buffer[11] = (byte)(3);
  			length = 10;
  			break;
  		}
  		
  		case 143:
  			writeInt(buffer, 3, requestItemId);
  			buffer[7] = (byte)(0);
  			buffer[8] = (byte)(1);
  			buffer[9] = (byte)(2);
  			buffer[10] = (byte)(3);
  			length = 9;
  			break;

  		case 151:
  			// No body and no placeholder bytes. The checksum covers only buffer[3].
  			length = 5;
  			break;
  		
  		case 160:
  		{
  			buffer[3] = 0;
  			buffer[4] = 1;
  			buffer[5] = 2;
  			buffer[6] = 3;
  			length = 5;
  			break;
  		}
  		default:
  			break;
  		}
  		// header holds the length big-endian, the checksum over the body follows it little-endian
  		buffer[1] = (byte)((length >> 8) & 0xFF);
  		buffer[2] = (byte)(length & 0xFF);
  		// The checksum covers buffer[3] through buffer[length - 2].
  		int crc = crc32(buffer, 3, length - 4);
  		buffer[length - 1] = (byte)(crc & 255);
  		buffer[length] = (byte)((crc >> 8) & 255);
  		buffer[length + 1] = (byte)((crc >> 16) & 255);
  		buffer[length + 2] = (byte)((crc >> 24) & 255);
		connection.send(buffer, length);
		return length;
	}
	/**
	 * On press, sends the request for the current screen state. States 31 and 32 both send 35,
	 * which uses nextState to pick its state byte. On release, only the mail screen acts.
	 */
	public final void handleSelect(boolean pressed) {
		if(pressed) {
			switch(nextState) {
			case 8: {
				inSubMenu = false;
				// Records the screen to return to before going online.
				lastScreenState = nextState;
				awaitReply();
				// The found player's item stats and slots start empty, as on the other profile paths.
				for (int i = 0; i < stats.length; i++) stats[i] = 0;
				for (int i = 0; i < slots.length; i++) slots[i] = null;
				buildPacket(10);
			}
			break;
			case 27: {
				inSubMenu = false;
				// Only the letter form sends a letter; the private-message form (35) has sent 102.
				if(fighters.mode == GTYPE_NUM) buildPacket(14);
			}
			break;
			case 31: {
				ready = false;
				awaitReply();
				buildPacket(35);
			}
			break;
			case 32: {
				ready = false;
				awaitReply();
				buildPacket(35);
			}
			break;
				
			case 36: {
				inSubMenu = false;
				buildPacket(14);
			}
			break;
			case 37:
				inSubMenu = false;
				buildPacket(14);
				break;
			case 34: 
				inSubMenu = false;
				buildPacket(14);
				break;
			}
		} else {
			switch(nextState) {
			case 37: 
				currentMail = (IncomingMail)mailList.elementAt(selectedRow - 1);
				// Sends the read notice and lowers unreadMailCount only the first time a mail is
				// opened, so the count drops once per mail. selectedRow is 1-based.
				if(!currentMail.read) {
					currentMail.read = true;
					buildPacket(18);
					unreadMailCount--;
				}
				break;
			}
		}
	}
	/**
	 * Ping-pong scroll of text wider than maxWidth. It waits scrollDelay ms, then moves 8 px per
	 * second. For example, 3000 ms after scrollXStart with scrollDelay 2000 gives -8. When the text
	 * end meets the right edge it clamps there and reverses. Text that fits leaves scrollX as it
	 * is. currentTime must be updated before the call.
	 */
	private void updateScrollX(String text, int maxWidth) {
		int w = FontRenderer.getStringWidth(text);
		if(w > maxWidth) {
			if(scrollXDir > 0) {
				if(scrollXStart + scrollDelay < currentTime) {
					scrollX = -((int)(currentTime - scrollXStart - scrollDelay) * 8 / 1000);
				}
				if(w + scrollX <= maxWidth) {
					scrollX = maxWidth - w;
					scrollXDir = -1;
					scrollXStart = currentTime;
				}
			} else {
				// The return leg starts after interval ms but measures its distance from
				// scrollDelay. Both are 2000 by default.
				if(scrollXStart + interval < currentTime) {
					scrollX = maxWidth - w + ((int)(currentTime - scrollXStart - scrollDelay) * 8 / 1000);
				}
				if(scrollX >= 0) {
					scrollX = 0;
					scrollXDir = 1;
					scrollXStart = currentTime;
				}
			}
		}
	}
	/**
	 * Same scroll as updateScrollX, with its own offset, direction and timer fields, so two lines
	 * can scroll independently.
	 */
	private void updateLowerNameScroll(String text, int maxWidth) {
		int w = FontRenderer.getStringWidth(text);
		if(w > maxWidth) {
			if(lowerNameScrollDir > 0) {
				if(lowerNameScrollStart + scrollDelay < currentTime) {
					lowerNameScrollX = -((int)(currentTime - lowerNameScrollStart - scrollDelay) * 8 / 1000);
				}
				if(w + lowerNameScrollX <= maxWidth) {
					lowerNameScrollX = maxWidth - w;
					lowerNameScrollDir = -1;
					lowerNameScrollStart = currentTime;
				}
			} else {
				if(lowerNameScrollStart + interval < currentTime) {
					lowerNameScrollX = maxWidth - w + ((int)(currentTime - lowerNameScrollStart - scrollDelay) * 8 / 1000);
				}
				if(lowerNameScrollX >= 0) {
					lowerNameScrollX = 0;
					lowerNameScrollDir = 1;
					lowerNameScrollStart = currentTime;
				}
			}
		}
	}
	private void updateScrollZ(String text, int maxHeight) {
		// Block height counts every line and subtracts one padding, so the gap after the last line
		// is not counted. maxHeight is compared as a height here.
		int h = FontRenderer.getLineCount(text) * FontRenderer.getLineHeight() - FontRenderer.currentLineSpacing;
		if(h > maxHeight) {
			if(scrollZDir > 0) {
				if(scrollZStart + scrollDelay < currentTime) {
					scrollZOffset = -((int)(currentTime - scrollZStart - scrollDelay) * 8 / 1000);
				}
				if(h + scrollZOffset <= maxHeight) {
					scrollZOffset = maxHeight - h;
					scrollZDir = -1;
					scrollZStart = currentTime;
				}
			} else {
				if(scrollZStart + interval < currentTime) {
					scrollZOffset = maxHeight - h + ((int)(currentTime - scrollZStart - scrollDelay) * 8 / 1000);
				}
				if(scrollZOffset >= 0) {
					scrollZOffset = 0;
					scrollZDir = 1;
					scrollZStart = currentTime;
				}
			}
		}
	}
    // Moves the text offset back and forth when the text is wider than the given width
	private void updateLowerTextScroll(String text, int maxHeight)
    {
        int lineCount = FontRenderer.getLineCount(text);
        // Text width in pixels is the character count times the cell width, minus the spacing
        // after the last character. With 10 characters, a 6 px cell and 1 px spacing this gives 59
        // px. Only text wider than maxHeight scrolls.
        int textHeight = (lineCount * FontRenderer.getLineHeight() - FontRenderer.currentLineSpacing);
        if (textHeight > maxHeight)
        {
            if (this.scrollDir > 0)
            {
                if (this.lastUpdate + this.scrollDelay < this.currentTime)
                    this.scrollOffset = -((int)(this.currentTime - this.lastUpdate - this.scrollDelay) * 8) / 1000;

                // Once the right edge of the text reaches width maxHeight, the offset is clamped there,
                // the direction reverses and the pause timer restarts. For 59 px of text in 40 px
                // this stops at -19.
                if (this.scrollOffset + textHeight <= maxHeight)
                {
                    this.scrollOffset = maxHeight - textHeight;
                    this.scrollDir = -1;
                    this.lastUpdate = this.currentTime;
                }
            }
            else
            {
                if (this.lastUpdate + this.interval < this.currentTime)
                    this.scrollOffset = maxHeight - textHeight + (int) (this.currentTime - this.lastUpdate - this.scrollDelay) * 8 / 1000;

                // Reaching offset 0 clamps the text, switches back to leftward scrolling and
                // restarts the pause.
                if (this.scrollOffset >= 0)
                {
                    this.scrollOffset = 0;
                    this.scrollDir = 1;
                    this.lastUpdate = this.currentTime;
                }
            }
        }
    }
    // Sets bonusKey to the common set id when the first four slots hold items of one set
    private void updateMatchKey()
    {
        // slotIds hold 1-based indexes into items, with 0 meaning an empty slot. Only the first
        // four slots take part in the set check; the fifth is ignored.
        if (this.slotIds[0] == 0 || this.slotIds[1] == 0 || this.slotIds[2] == 0 || this.slotIds[3] == 0)
        {
            this.bonusKey = -1;
            return;
        }

        // The 1-based index is shifted down by one for Vector access.
        int key = ((GameItem) this.items.elementAt(this.slotIds[0] - 1)).setId;
        // bonusKey stays -1 unless all four items share one setId.
        this.bonusKey = -1;
        for (int t = 1; t < 4; ++t)
        {
            int other = ((GameItem) this.items.elementAt(this.slotIds[t] - 1)).setId;
            if (key != other)
                return;
        }

        this.bonusKey = key;
    }
    private int matchKeyOf(GameItem[] slotItems)
    {
        GameItem first;
        // This applies the same four-entry rule as updateMatchKey, but to an array. The result is
        // returned, not stored. bonusKey is still set to -1 whenever all four entries are
        // non-null.
        if (slotItems[0] == null || slotItems[1] == null || slotItems[2] == null || slotItems[3] == null)
            return -1;

        int key = (first = slotItems[0]).setId;
        this.bonusKey = -1;
        for (int t = 1; t < 4; ++t)
        {
            GameItem other;
            if ((key != (other = slotItems[t]).setId))
                return -1;
        }

        return key;
    }
    private void tickFirstLogo()
    {
        // The screen ends after 80 frames or on any key. The countdown below then runs for 20 more
        // frames before the switch.
        if (this.frameTime >= 80L || this.anyKeyDown)
            this.animated = true;

        if (this.animated)
        {
            this.repaintRequested = 1;
            --this.countdown;
        }

        // At the end the counters are reset for the next timed screen, the state moves to 2 and
        // frameImage is dropped so System.gc can reclaim it.
        if (this.countdown <= 0)
        {
            this.repaintRequested = 1;
            this.frameTime = 0L;
            this.countdown = 20;
            this.animated = false;
            this.clearKeys();
            this.nextState = 2;
            this.frameImage = null;
            System.gc();
            return;
        }

        ++this.frameTime;
    }
    private void tickSecondLogo()
    {
        if (this.frameTime >= 80L || this.anyKeyDown)
            this.animated = true;

        if (this.animated)
        {
            this.repaintRequested = 1;
            --this.countdown;
        }

        // At the end the state moves to 3 and both logo images are released for System.gc.
        if (this.countdown <= 0)
        {
            this.repaintRequested = 1;
            this.frameTime = 0L;
            this.countdown = 20;
            this.animated = false;
            this.clearKeys();
            this.nextState = 3;
            this.logoTop = null;
            this.logoBottom = null;
            System.gc();
            return;
        }

        ++this.frameTime;
    }
    private void tickSplash()
    {
        // This screen stays until 80 frames pass or a key is pressed, without the extra 20-frame
        // countdown used by the earlier screens.
        if (this.frameTime < 80L && !this.anyKeyDown)
        {
            ++this.frameTime;
            return;
        }

        this.repaintRequested = 1;
        this.frameTime = 0L;
        this.clearKeys();
        this.menuIndex = 0;
        this.loadResources();
        this.loadMenuResources();
        // With saved records the menu starts on entry 2 in state 4; without them it goes to state
        // 5.
        if (this.recordCount > 0)
        {
            this.menuIndex = 2;
            this.nextState = 4;
        }
        else
        {
            this.nextState = 5;
        }

        // background is no longer needed once the menu resources are loaded.
        this.background = null;
        System.gc();
    }
    private void handleLoginMenu()
    {
        this.repaintRequested = 1;

        // While waitingForServer is set, input is ignored and only the animation advances.
        if (!this.waitingForServer)
        {
            if (this.keyUp || this.upAltPressed)
            {
                this.repaintRequested = 1;
                --this.menuIndex;
                // Entries wrap around 0 to 3.
                if (this.menuIndex < 0)
                    this.menuIndex = 3;

                this.clearKeys();
            }

            if (this.downKey || this.downAltPressed)
            {
                this.repaintRequested = 1;
                ++this.menuIndex;
                if (this.menuIndex > 3)
                    this.menuIndex = 0;

                this.clearKeys();
            }

            if (this.fireKeyAlt || this.fireHeld || this.fireKey)
            {
                this.repaintRequested = 1;
                // Forces the pending repaint to finish, so the screen is updated before the
                // blocking calls below.
                this.repaint();
                this.serviceRepaints();
                switch (this.menuIndex)
                {
                    case 0:
                    {
                        this.fighters.showForm(this.labels[0], this.loginName, this.menuIndex, this.menuLabels[0], this.menuLabels[1]);
                        break;
                    }

                    case 1:
                    {
                        this.fighters.showForm(this.labels[1], this.password, this.menuIndex, this.menuLabels[0], this.menuLabels[1]);
                        break;
                    }

                    case 2:
                    {
                        this.awaitReply();
                        this.repaint();
                        this.serviceRepaints();
                        // A result of 0 means connected. Any other value discards the connection
                        // and switches to transition 12.
                        if (this.connectServer() == 0)
                        {
                            this.transition = 0;
                            this.connection.receiving = true;
                            this.buildPacket(2);
                        }
                        else
                        {
                            this.connection.receiving = false;
                            this.connection.connected = false;
                            this.connection.close();
                            // connection is set to null here, so any later use must test for null.
                            this.connection = null;
                            this.transition = 12;
                            this.waitingForServer = false;
                        }
                        break;
                    }

                    case 3:
                    {
                        this.menuIndex = 0;
                        this.nextState = 5;
                        break;
                    }
                }

                this.clearKeys();
            }

            // Back quits the application from this menu.
            if (this.backHeld)
            {
                this.repaint();
                this.serviceRepaints();
                this.fighters.quit();
                return;
            }
        }
        else
        {
            this.tickAnimation();
        }
    }
    private void handleRegisterMenu()
    {
        if (this.keyUp || this.upAltPressed)
        {
            this.repaintRequested = 1;
            --this.menuIndex;
            // This menu wraps around 0 to 2.
            if (this.menuIndex < 0)
                this.menuIndex = 2;

            this.clearKeys();
        }

        if (this.downKey || this.downAltPressed)
        {
            this.repaintRequested = 1;
            ++this.menuIndex;
            if (this.menuIndex > 2)
                this.menuIndex = 0;

            this.clearKeys();
        }

        if (this.fireKeyAlt || this.fireHeld || this.fireKey)
        {
            this.repaintRequested = 1;
            this.clearKeys();
            switch (this.menuIndex)
            {
                case 0:
                {
                    this.fighters.showForm(this.labels[0], this.loginName, this.menuIndex, this.menuLabels[0], this.menuLabels[1]);
                    break;
                }

                case 1:
                {
                    this.fighters.showForm(this.labels[1], this.password, this.menuIndex, this.menuLabels[0], this.menuLabels[1]);
                    break;
                }

                case 2:
                {
                    this.repaint();
                    this.serviceRepaints();
                    // The stat menu uses indexes 48 to 50.
                    this.menuIndex = 48;
                    this.nextState = 6;
                    break;
                }
            }
        }

        if (this.backHeld)
        {
            this.repaintRequested = 1;
            this.repaint();
            this.serviceRepaints();
            this.clearKeys();
            // Back returns to state 4 with the last entry of that menu selected.
            this.menuIndex = 3;
            this.nextState = 4;
        }
    }
    private void handleCharacterSelect()
    {
        this.repaintRequested = 1;

        if (!this.waitingForServer)
        {
            if (this.keyUp || this.upAltPressed)
            {
                this.repaintRequested = 1;
                --this.menuIndex;
                // Up and down step over 49, so the keys move only between 48 and 50.
                if (this.menuIndex == 49)
                    --this.menuIndex;

                if (this.menuIndex < 48)
                    this.menuIndex = 50;

                this.clearKeys();
            }

            if (this.downKey || this.downAltPressed)
            {
                this.repaintRequested = 1;
                ++this.menuIndex;
                if (this.menuIndex == 49)
                    ++this.menuIndex;

                if (this.menuIndex > 50)
                    this.menuIndex = 0x30;

                this.clearKeys();
            }

            // Left and the keyRight keys cycle defaultLevel through 0 to 5, but only while entry 48
            // is selected. Fire on 48 steps it forward in the same way.
            if ((this.keyLeft || this.leftAltPressed) && this.menuIndex == 0x30)
            {
                this.repaintRequested = 1;
                --this.defaultLevel;
                if (this.defaultLevel < 0)
                    this.defaultLevel = 5;

                this.clearKeys();
            }

            if ((this.keyRight || this.rightAltPressed) && this.menuIndex == 0x30)
            {
                this.repaintRequested = 1;
                ++this.defaultLevel;
                if (this.defaultLevel > 5)
                    this.defaultLevel = 0;

                this.clearKeys();
            }

            if (this.fireKeyAlt || this.fireHeld || this.fireKey)
            {
                this.repaintRequested = 1;
                if (this.menuIndex == 50)
                {
                    this.awaitReply();
                    this.repaint();
                    this.serviceRepaints();
                    if (this.connectServer() == 0)
                    {
                        this.transition = 0;
                        this.connection.receiving = true;
                        this.buildPacket(1);
                    }
                    else
                    {
                        this.transition = 12;
                        this.waitingForServer = false;
                    }
                }
                else if (this.menuIndex == 0x30)
                {
                    ++this.defaultLevel;
                    if (this.defaultLevel > 5)
                        this.defaultLevel = 0;
                }
                else if (this.menuIndex == 0x31)
                {
                    this.fighters.showForm(this.labels[0x14], this.extraText, this.menuIndex, this.menuLabels[0], this.menuLabels[1]);
                }

                this.clearKeys();
            }

            if (this.backHeld)
            {
                this.repaintRequested = 1;
                this.clearKeys();
                this.menuIndex = 0;
                this.nextState = 5;
            }
        }
        else
        {
            this.tickAnimation();
        }
    }
    private void handleMainMenu()
    {
        this.repaintRequested = 1;

        // finished doubles here as an exit confirmation. Back sets it and uses labels[49] as
        // confirmText; fireKey then quits and back cancels.
        if (!this.waitingForServer && !this.finished)
        {
            if (this.keyUp || this.upAltPressed)
            {
                this.repaintRequested = 1;
                --this.menuIndex;
                if (this.menuIndex < 5)
                    this.menuIndex = 11;

                this.clearKeys();
            }

            if (this.downKey || this.downAltPressed)
            {
                this.repaintRequested = 1;
                ++this.menuIndex;
                if (this.menuIndex > 11)
                    this.menuIndex = 5;

                this.clearKeys();
            }

            if (this.fireHeld || this.fireKeyAlt || this.fireKey)
            {
                this.repaintRequested = 1;
                switch (this.menuIndex)
                {

                    case 5:
                    {
                        // With unspent points (freePoints > 0) the allocation screen opens at row 51
                        // with all allocations zeroed. Otherwise menuIndex becomes 12.
                        if (this.freePoints > 0)
                        {
                            this.finished = true;
                            this.addedStrength = 0;
                            this.addedAgility = 0;
                            this.addedStamina = 0;
                            this.addedLuck = 0;
                            this.addedWisdom = 0;
                            this.menuIndex = 51;
                        }
                        else
                        {
                            this.menuIndex = 12;
                        }

                        // Stat totals are recomputed from the equipped items on every switch to
                        // state 8.
                        this.computeSlotTotals();
                        this.nextState = 8;
                        break;
                    }

                    case 6:
                    {
                        // The chat text uses a fixed panel of 162 by 132 px.
                        this.panelWidth = 162;
                        this.panelHeight = 132;
                        this.panelScrollY = 0;
                        this.scrollThumbY = 0;
                        this.pageIndex = 0;
                        this.menuIndex = 34;
                        this.chatLineCount = 0;
                        for (int q = 0; q < this.chatCount; ++q)
                        {
                            int labelWidth = this.smallFont.stringWidth(this.chatLines[q]);
                            wrapTextLines(this.chatNames[q], this.font, labelWidth, this.lineBreaks, q, this.panelWidth);
                            // wrapTextLines fills lineBreaks[q], and its length is the number of
                            // wrapped lines for message q.
                            this.chatLineCount += this.lineBreaks[q].length;
                        }

                        // Height is the line count times the font height, plus spacing between
                        // lines only. For example, 5 lines with a 12 px font and 2 px spacing give
                        // 60 + 8 = 68. With no lines the height stays 0 instead of picking up a
                        // negative gap.
                        this.contentHeight = this.chatLineCount * this.smallFont.getHeight();
                        if (this.contentHeight > 0)
                            this.contentHeight += this.lineSpacing * (this.chatLineCount - 1);

                        this.nextState = 23;
                        this.buildPacket(100);
                        break;
                    }

                    case 7:
                    {
                        this.menuIndex = 32;
                        this.nextState = 22;
                        break;
                    }

                    case 8:
                    {
                        this.menuIndex = 36;
                        this.nextState = 24;
                        break;
                    }

                    case 9:
                    {
                        this.menuIndex = 21;
                        this.nextState = 11;
                        break;
                    }

                    case 10:
                    {
                        this.chatScroll = 0;
                        this.panelScrollY = 0;
                        this.scrollThumbY = 0;
                        // Lists, scroll positions and selection are cleared before the request, so
                        // stale entries are not shown alongside the new reply.
                        this.topRatingList.removeAllElements();
                        this.recentRatingList.removeAllElements();
                        this.awaitReply();
                        this.repaint();
                        this.serviceRepaints();
                        this.selectedIndex = 0;
                        this.buildPacket(160);
                        break;
                    }

                    case 11:
                    {
                        this.menuIndex = 28;
                        this.nextState = 21;
                        break;
                    }

                }

                this.clearKeys();
            }

            if (this.backHeld)
            {
                this.clearKeys();
                this.finished = true;
                this.confirmText = this.labels[49];
            }
        }
        else if (this.finished)
        {
            if (this.fireKey)
            {
                this.clearKeys();
                this.fighters.quit();
            }

            if (this.backHeld)
            {
                this.clearKeys();
                this.finished = false;
            }
        }
        else
        {
            this.tickAnimation();
        }
    }
    // Sums the stats of equipped items and adds the set bonus when all slots match
    private void computeSlotTotals()
    {
        int index;
        for (index = 0; index < 5; ++index)
        {
            this.stats[index] = 0;
        }

        for (index = 0; index < this.items.size(); ++index)
        {
            GameItem item;
            // Only equipped items with a slot below 10 count. slot is 1-based and must be 1 to 5
            // to fit the five-entry arrays.
            if ((item = (GameItem) this.items.elementAt(index)).equip && item.invSlot < 10)
            {
                this.slotIds[item.invSlot - 1] = index + 1;
                this.slotKeys[item.invSlot - 1] = item.inventoryId;
                this.equipSlots[item.invSlot - 1] = index + 1;
                this.stats[0] += item.strength;
                this.stats[1] += item.agility;
                this.stats[2] += item.stamina;
                this.stats[3] += item.luck;
                this.stats[4] += item.wisdom;
            }
        }

        // updateMatchKey reads slotIds, so it must run after the loop above has filled them.
        this.updateMatchKey();
        if (this.bonusKey != -1)
        {
            // Each bonusTable row holds the set id followed by five stat bonuses. Only the first
            // matching row is added. bonusTable must be loaded whenever a set can match.
            for (index = 0; index < this.bonusTable.length; ++index)
            {
                if (this.bonusTable[index][0] == this.bonusKey)
                {
                    for (int stat = 0; stat < 5; ++stat)
                    {
                        this.stats[stat] += this.bonusTable[index][1 + stat];
                    }

                    return;
                }
            }
        }
    }
    private void refreshSlots()
    {
        // All slots are cleared first: slotIds and equipSlots to 0, slotKeys to -1.
        this.firstIndex = 0;
        this.cardCount = 0;
        this.firstCardIndex = 0;
        int index;
        for (index = 0; index < this.slotKeys.length; ++index)
        {
            this.slotIds[index] = 0;
            this.slotKeys[index] = -1;
            this.equipSlots[index] = 0;
        }

        for (index = 0; index < this.items.size(); ++index)
        {
            GameItem gameItem = (GameItem) this.items.elementAt(index);
            // menuIndex 20 lists the items with slot 10 or above. Other values map to a single
            // slot: 16 to slot 1, 17 to slot 2, and so on.
            if ((this.menuIndex == 20 && gameItem.invSlot >= 10) || (this.menuIndex != 20 && gameItem.invSlot == (byte)(this.menuIndex - 16 + 1)))
            {
                // Indexes stored here are 1-based so that 0 can mean none. firstIndex ends on the
                // last equipped item in the list.
                if (this.firstCardIndex == 0)
                    this.firstCardIndex = index + 1;

                if (gameItem.equip)
                    this.firstIndex = index + 1;

                ++this.cardCount;
            }

            if (gameItem.equip && gameItem.invSlot < 10)
            {
                this.slotIds[gameItem.invSlot - 1] = index + 1;
                this.slotKeys[gameItem.invSlot - 1] = gameItem.inventoryId;
                this.equipSlots[gameItem.invSlot - 1] = index + 1;
            }
        }
    }
    private void handleStatsKeys()
    {
        this.repaintRequested = 1;
        if (!this.waitingForServer)
        {
            if (!this.finished)
            {
                if (this.inSubMenu)
                {
                    // Submenu entries wrap around 0 to 4.
                    if (this.keyUp || this.upAltPressed)
                    {
                        this.clearKeys();
                        --this.subMenuIndex;
                        if (this.subMenuIndex < 0)
                            this.subMenuIndex = 4;
                    }

                    if (this.downKey || this.downAltPressed)
                    {
                        this.clearKeys();
                        ++this.subMenuIndex;
                        if (this.subMenuIndex > 4)
                            this.subMenuIndex = 0;
                    }
                }

                // The same five actions also follow on fireKey below, so keep both switches in
                // step.
                if ((this.fireHeld || this.fireKeyAlt) && this.inSubMenu)
                {
                    this.clearKeys();
                    switch (this.subMenuIndex)
                    {
                        case 0:
                            {
                                this.inSubMenu = false;
                                this.menuIndex = 16;
                                this.refreshSlots();
                                this.expectedGoods = 0;
                                int size = this.items.size();
                                for (int q = 0; q < size; ++q)
                                {
                                    GameItem item;
                                    if ((item = (GameItem) this.items.elementAt(q)).img == null)
                                    {
                                        byte[] data;
                                        // A stored record gives the image directly. Every item
                                        // without one is counted and requested below.
                                        if ((data = this.loadRecord(item.id)) != null)
                                        {
                                            item.img = Image.createImage(data, 0, data.length);
                                        }
                                        else
                                        {
                                            ++this.expectedGoods;
                                        }
                                    }
                                }

                                this.scrollXStart = System.currentTimeMillis();
                                this.scrollX = 0;
                                this.scrollXDir = 1;
                                this.scrollZOffset = 0;
                                this.scrollZDir = 1;
                                this.scrollZStart = this.scrollXStart;
                                // When images are missing, the next screen is remembered in
                                // lastScreenState and one request goes out per missing item, each
                                // with its id in requestItemId. State 9 is entered at once only when
                                // nothing is missing.
                                if (this.expectedGoods > 0)
                                {
                                    this.lastScreenState = 9;
                                    this.loadStep = 0;
                                    this.awaitReply();
                                    for (int q = 0; q < size; ++q)
                                    {
                                        GameItem item;
                                        if ((item = (GameItem) this.items.elementAt(q)).img == null)
                                        {
                                            this.requestItemId = item.id;
                                            this.buildPacket(60);
                                        }
                                    }
                                }
                                else
                                {
                                    this.nextState = 9;
                                }
                                break;
                            }

                        case 1:
                            {
                                this.inSubMenu = false;
                                this.scrollZOffset = 0;
                                this.scrollZDir = 1;
                                this.scrollZStart = System.currentTimeMillis();
                                this.menuIndex = 56;
                                this.nextState = 10;
                                this.buildPacket(151);
                                break;
                            }

                        case 2:
                            this.menuIndex = 14;
                            this.fighters.showForm(this.labels[0], "", 14, this.menuLabels[20], this.menuLabels[6]);
                            break;

                        case 3:
                            this.lastScreenState = this.nextState;
                            this.menuIndex = 60;
                            if (this.friendList.size() > 0)
                                this.selectedRow = 1;

                            this.inSubMenu = false;
                            this.nextState = 36;
                            break;

                        case 4:
                            this.mailRequestCode = (byte) 0;
                            this.selectedRow = 0;
                            this.inSubMenu = false;
                            this.mailList.removeAllElements();
                            this.nextState = 37;
                            this.awaitReply();
                            this.buildPacket(16);
                            break;

                    }
                }

                // fireKey outside the submenu opens the submenu at its first entry.
                if (this.fireKey)
                {
                    if (!this.inSubMenu)
                    {
                        this.repaintRequested = 1;
                        this.clearKeys();
                        this.subMenuIndex = 0;
                        this.inSubMenu = true;
                    }
                    else
                    {
                        this.clearKeys();
                        switch (this.subMenuIndex)
                        {
                            case 0:
                                {
                                    this.inSubMenu = false;
                                    this.menuIndex = 16;
                                    this.refreshSlots();
                                    this.expectedGoods = 0;
                                    int size = this.items.size();
                                    for (int q = 0; q < size; ++q)
                                    {
                                        GameItem item;
                                        if ((item = (GameItem) this.items.elementAt(q)).img == null)
                                        {
                                            byte[] data;
                                            if ((data = this.loadRecord(item.id)) != null)
                                            {
                                                item.img = Image.createImage(data, 0, data.length);
                                            }
                                            else
                                            {
                                                ++this.expectedGoods;
                                            }
                                        }
                                    }

                                    if (this.expectedGoods > 0)
                                    {
                                        this.lastScreenState = 9;
                                        this.loadStep = 0;
                                        this.awaitReply();
                                        for (int q = 0; q < size; ++q)
                                        {
                                            GameItem item;
                                            if ((item = (GameItem) this.items.elementAt(q)).img == null)
                                            {
                                                this.requestItemId = item.id;
                                                this.buildPacket(60);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        this.nextState = 9;
                                    }
                                    break;
                                }

                            case 1:
                                {
                                    this.inSubMenu = false;
                                    this.scrollZOffset = 0;
                                    this.scrollZDir = 1;
                                    this.scrollZStart = System.currentTimeMillis();
                                    this.menuIndex = 56;
                                    this.nextState = 10;
                                    this.buildPacket(151);
                                    break;
                                }

                            case 2:
                                this.menuIndex = 14;
                                this.fighters.showForm(this.labels[0], "", 14, this.menuLabels[20], this.menuLabels[6]);
                                break;

                            case 3:
                                this.lastScreenState = this.nextState;
                                this.menuIndex = 60;
                                this.selectedRow = 0;
                                if (this.friendList.size() > 0)
                                    this.selectedRow = 1;

                                this.inSubMenu = false;
                                this.nextState = 36;
                                break;

                            case 4:
                                this.mailRequestCode = (byte) 0;
                                this.selectedRow = 0;
                                this.inSubMenu = false;
                                this.mailList.removeAllElements();
                                this.nextState = 37;
                                this.awaitReply();
                                this.buildPacket(16);
                                break;

                        }
                    }
                }

                if (this.backHeld)
                {
                    // Back closes the submenu first; only a second back leaves to state 7.
                    if (!this.inSubMenu)
                    {
                        this.repaintRequested = 1;
                        this.clearKeys();
                        this.menuIndex = 5;
                        this.nextState = 7;
                    }
                    else
                    {
                        this.inSubMenu = false;
                        this.clearKeys();
                    }
                }
            }
            else
            {
                // Here finished selects the point allocation rows 51 to 55.
                if (this.keyUp || this.upAltPressed)
                {
                    this.repaintRequested = 1;
                    --this.menuIndex;
                    if (this.menuIndex < 51)
                        this.menuIndex = 55;

                    this.clearKeys();
                }

                if (this.downKey || this.downAltPressed)
                {
                    this.repaintRequested = 1;
                    ++this.menuIndex;
                    if (this.menuIndex > 55)
                        this.menuIndex = 51;

                    this.clearKeys();
                }

                if (this.keyRight || this.rightAltPressed)
                {
                    this.repaintRequested = 1;
                    // Points can be added only while the total is below freePoints, so at most freePoints
                    // points are handed out.
                    if (this.addedStrength + this.addedAgility + this.addedStamina + this.addedLuck + this.addedWisdom < this.freePoints)
                    {
                        switch (this.menuIndex)
                        {
                            case 51:
                                ++this.addedStrength;
                                break;

                            case 52:
                                ++this.addedAgility;
                                break;

                            case 53:
                                ++this.addedStamina;
                                break;

                            case 54:
                                ++this.addedLuck;
                                break;

                            case 55:
                                ++this.addedWisdom;
                                break;

                        }
                    }

                    this.clearKeys();
                }

                if (this.keyLeft || this.leftAltPressed)
                {
                    this.repaintRequested = 1;
                    switch (this.menuIndex)
                    {
                        // Each row can be lowered only as far as zero.
                        case 51:
                            if (this.addedStrength > 0)
                                --this.addedStrength;
                            break;

                        case 52:
                            if (this.addedAgility > 0)
                                --this.addedAgility;
                            break;

                        case 53:
                            if (this.addedStamina > 0)
                                --this.addedStamina;
                            break;

                        case 54:
                            if (this.addedLuck > 0)
                                --this.addedLuck;
                            break;

                        case 55:
                            if (this.addedWisdom > 0)
                                --this.addedWisdom;

                    }

                    this.clearKeys();
                }

                if (this.backHeld)
                {
                    this.repaintRequested = 1;
                    this.clearKeys();
                    // Back discards every allocation and leaves the allocation rows.
                    this.addedStrength = 0;
                    this.addedAgility = 0;
                    this.addedStamina = 0;
                    this.addedLuck = 0;
                    this.addedWisdom = 0;
                    this.finished = false;
                }

                if (this.fireKey)
                {
                    this.repaintRequested = 1;
                    this.clearKeys();
                    // The allocation is committed only when exactly freePoints points have been
                    // placed. With fewer points placed, fire does nothing.
                    if (this.addedStrength + this.addedAgility + this.addedStamina + this.addedLuck + this.addedWisdom == this.freePoints)
                    {
                        // This is called while the allocated values are still set. They are zeroed
                        // only after the base values have been raised.
                        this.buildPacket(9);
                        // Row 51 raises baseStrength, 52 raises baseAgility, 53 raises
                        // baseStamina, 54 raises baseLuck and 55 raises baseWisdom.
                        this.baseStrength += this.addedStrength;
                        this.baseAgility += this.addedAgility;
                        this.baseStamina += this.addedStamina;
                        this.baseLuck += this.addedLuck;
                        this.baseWisdom += this.addedWisdom;
                        this.addedStrength = 0;
                        this.addedAgility = 0;
                        this.addedStamina = 0;
                        this.addedLuck = 0;
                        this.addedWisdom = 0;
                        this.freePoints = 0;
                        this.finished = false;
                    }
                }
            }

        }
        else
        {
            this.tickAnimation();
        }
    }
	/**
	 * Tabs are menuIndex 16 to 20: tabs 16 to 19 list items of type menuIndex-15 (1 to 4), and tab
	 * 20 lists types 10 and above. Item positions are 1-based and 0 means nothing is selected. For
	 * example, with items of types [1,1,2], tab 16 gives firstCardIndex 1 and cardCount 2.
	 */
	private void handleEquipKeys() {
		// key handling for the equipment screen
		repaintRequested=1;
		if (inSubMenu) {
			if (fireKey) {
				inSubMenu=false;
				repaintRequested=1;
				clearKeys();
				switch (pendingAction) {
				case 1 :
					// Applying the selection first zeroes the stats and unequips every current
					// slot, so computeSlotTotals only counts what is re-equipped.
					for (int i=0;i<stats.length;i++) {
						stats[i]=0;
					}
					for (int j=0;j<slotIds.length;j++) {
						if (slotIds[j]>0&&items.size()>slotIds[j]-1) {
							GameItem gameItem=(GameItem)items.elementAt(slotIds[j]-1);
							gameItem.equip=false;
						}
					}
					// Only the first four slots are applied; the tab for types 10 and above is
					// never equipped here. A packet is sent for every slot, even an empty one, and
					// equipSlotNumber tells it which slot.
					for (int j=0;j<equipSlots.length-1;j++) {
						equipSlotNumber=(byte)(j+1);
						if (equipSlots[j]>0&&items.size()>equipSlots[j]-1) {
							GameItem gameItem=(GameItem)items.elementAt(equipSlots[j]-1);
							if (gameItem.requiredLevel<=startLevel) {
								gameItem.equip=true;
								computeSlotTotals();
							} else {
								// An item above the player's level is dropped from the selection
								// instead of being equipped.
								equipSlots[j]=0;
							}
						}
						slotIds[j]=equipSlots[j];
						buildPacket(142);
					}
					menuIndex=12;
					nextState=8;
					break;
				case 2 :
					if (firstIndex>0) {
						GameItem gameItem=(GameItem)items.elementAt(firstIndex-1);
						// The id is kept before the item is removed from the list.
						requestItemId=gameItem.inventoryId;
						// slotKeys has five entries, so only types 1 to 9 can index it.
						if (gameItem.invSlot<10) {
							if (slotKeys[gameItem.invSlot-1]==gameItem.inventoryId) {
								slotKeys[gameItem.invSlot-1]=-1;
								slotIds[gameItem.invSlot-1]=0;
							}
						}
						items.removeElementAt(firstIndex-1);
						int removed=firstIndex;
						// The removed item was the tab's first, so the next match is searched from
						// the same position, which the removal has just filled. If none is found,
						// both indices stay 0.
						if (firstCardIndex==firstIndex) {
							int i;
							for (i=firstCardIndex-1,firstCardIndex=0,firstIndex=0;i<items.size();i++) {
								gameItem=(GameItem)items.elementAt(i);
								if (menuIndex==20&&gameItem.invSlot>=10||menuIndex!=20&&gameItem.invSlot==(byte)(menuIndex-16+1)) {
									firstCardIndex=i+1;
									firstIndex=firstCardIndex;
									break;
								}
							}
						} else {
							firstIndex--;
						}
						// Removing an entry shifts later positions down by one, so every stored
						// position above the removed one is adjusted to keep pointing at the same
						// item; this tab's selection is set right after.
						for (int i=0;i<5;i++) {
							if (equipSlots[i]>removed) {
								equipSlots[i]--;
							}
							if (slotIds[i]>removed) {
								slotIds[i]--;
							}
						}
						cardCount--;
						equipSlots[menuIndex-16]=firstIndex;
						buildPacket(143);
					}
					break;
				}
			}
			if (backHeld) {
				inSubMenu=false;
				repaintRequested=1;
				clearKeys();
				if (pendingAction==1) {
					menuIndex=12;
					nextState=8;
				}
			}
		} else {
			// Left and right wrap between 16 and 20. They rebuild the tab's first position, count
			// and selection from equipSlots, then restart the preview animation.
			if (keyLeft||leftAltPressed) {
				repaintRequested=1;
				menuIndex--;
				if (menuIndex<16) {
					menuIndex=20;
				}
				firstIndex=0;
				cardCount=0;
				firstCardIndex=0;
				for (int i=0;i<items.size();i++) {
					GameItem gameItem=(GameItem)items.elementAt(i);
					if (menuIndex==20&&gameItem.invSlot>=10||menuIndex!=20&&gameItem.invSlot==(byte)(menuIndex-16+1)) {
						if (firstCardIndex==0) {
							firstCardIndex=i+1;
						}
						if (equipSlots[menuIndex-16]==i+1) {
							firstIndex=i+1;
							scrollXStart=System.currentTimeMillis();
							scrollX=0;
							scrollXDir=1;
							scrollZOffset=0;
							scrollZDir=1;
							scrollZStart=scrollXStart;
						}
						cardCount++;
					}
				}
				clearKeys();
			}
			if (keyRight||rightAltPressed) {
				repaintRequested=1;
				menuIndex++;
				if (menuIndex>20) {
					menuIndex=16;
				}
				firstIndex=0;
				cardCount=0;
				firstCardIndex=0;
				for (int i=0;i<items.size();i++) {
					GameItem gameItem=(GameItem)items.elementAt(i);
					if (menuIndex==20&&gameItem.invSlot>=10||menuIndex!=20&&gameItem.invSlot==(byte)(menuIndex-16+1)) {
						if (firstCardIndex==0) {
							firstCardIndex=i+1;
						}
						if (equipSlots[menuIndex-16]==i+1) {
							firstIndex=i+1;
							scrollX=0;
							scrollXDir=1;
							scrollZOffset=0;
							scrollZDir=1;
							scrollZStart=scrollXStart=System.currentTimeMillis();
						}
						cardCount++;
					}
				}
				clearKeys();
			}
			// Up and down assume the tab's items form one run, firstCardIndex to
			// firstCardIndex+cardCount-1. Up from the first item goes to 0, which clears that
			// slot's selection.
			if (keyUp||upAltPressed) {
				if (firstIndex>firstCardIndex) {
					firstIndex--;
					equipSlots[menuIndex-16]=firstIndex;
					scrollX=0;
					scrollZStart=scrollXStart=System.currentTimeMillis();
					repaintRequested=1;
					scrollXDir=1;
					scrollZOffset=0;
					scrollZDir=1;
				} else {
					firstIndex=0;
					equipSlots[menuIndex-16]=firstIndex;
					scrollX=0;
					scrollXStart=System.currentTimeMillis();
					repaintRequested=1;
					scrollXDir=1;
					scrollZOffset=0;
					scrollZDir=1;
					scrollZStart=scrollXStart;
				}
				clearKeys();
			}
			if (downKey||downAltPressed) {
				if (firstCardIndex>0) {
					if (firstIndex==0) {
						firstIndex=firstCardIndex;
						equipSlots[menuIndex-16]=firstIndex;
						scrollX=0;
						scrollZStart=scrollXStart=System.currentTimeMillis();
						repaintRequested=1;
						scrollXDir=1;
						scrollZOffset=0;
						scrollZDir=1;
					} else if (firstIndex<firstCardIndex+cardCount-1) {
						firstIndex++;
						equipSlots[menuIndex-16]=firstIndex;
						scrollX=0;
						scrollXStart=System.currentTimeMillis();
						repaintRequested=1;
						scrollXDir=1;
						scrollZOffset=0;
						scrollZDir=1;
						scrollZStart=scrollXStart;
					}
				}
				clearKeys();
			}
			// Back asks for confirmation (labels[44]) only when one of the first four slots
			// differs from what is equipped. Otherwise it leaves at once.
			if (backHeld) {
				repaintRequested=1;
				clearKeys();
				for (int j=0;j<4;j++) {
					if (slotIds[j]!=equipSlots[j]) {
						inSubMenu=true;
						pendingAction=1;
						confirmText=labels[44];
						break;
					}
				}
				if (!inSubMenu) {
					menuIndex=12;
					nextState=8;
				}
			}
			if (fireKey) {
				repaintRequested=1;
				clearKeys();
				if (firstIndex>0) {
					inSubMenu=true;
					pendingAction=2;
					confirmText=labels[43];
				}
			}
		}

	}
	/**
	 * menuIndex 56 to 59 picks the number helpTexts[menuIndex-56]. The first fire asks to confirm
	 * (labels[51]), and the second sends the message.
	 */
	private void handleSmsKeys() {
		// key handling for the SMS sending screen
		repaintRequested=1;
		if (keyUp||upAltPressed) {
			repaintRequested=1;
			if (menuIndex>56) {
				menuIndex--;
				scrollZOffset=0;
				scrollZDir=1;
				scrollZStart=System.currentTimeMillis();
			}
			clearKeys();
		}
		if (downKey||downAltPressed) {
			repaintRequested=1;
			if (menuIndex<59) {
				menuIndex++;
				scrollZOffset=0;
				scrollZDir=1;
				scrollZStart=System.currentTimeMillis();
			}
			clearKeys();
		}
		if (fireKey) {
			repaintRequested=1;
			clearKeys();
			if (!inSubMenu&&!finished) {
				inSubMenu=true;
				confirmText=labels[51];
			} else if (inSubMenu) {
				inSubMenu=false;
				// the message is sent in the background; a failure shows labels[52]
				Thread thread=new Thread(new Runnable() {
					public final void run() {
						boolean failed=false;
						MessageConnection connection=null;
						try {
							connection=(MessageConnection)Connector.open("sms://"+helpTexts[menuIndex-56]);
							TextMessage message=(TextMessage)connection.newMessage("text");
							// The payload is the name and score, for example "name 1200".
							message.setPayloadText(playerName+" "+connectResult);
							connection.send(message);
							connection.close();
						} catch (Exception e) {
							failed=true;
						} finally {
							// If open or send throws, the connection still gets closed here.
							// Errors from close are ignored.
							if (connection!=null) {
								try {
									connection.close();
								} catch (Exception e) {
								}
							}
						}
						if (failed) {
							finished=true;
							confirmText=labels[52];
						}
					}
				});
				thread.start();
			} else {
				finished=false;
			}
		}
		if (backHeld) {
			repaintRequested=1;
			clearKeys();
			if (inSubMenu) {
				inSubMenu=false;
				finished=false;
			} else if (finished) {
				
				finished=false;
			} else {
				menuIndex=13;
				nextState=8;
			}
		}
	}
	/**
	 * returnIndex and returnState are the menu index and state to return to, and textState is the state that shows the text.
	 * contentHeight decides scrolling: 10 lines of 16 px give 160, which is more than 135, so the
	 * text can scroll.
	 */
	private void showText(String text,int returnIndex,int returnState,int textState) {
		panelWidth=162;
		panelHeight=135;
		panelScrollY=scrollThumbY=0;
		FontRenderer.setFont(0);
		FontRenderer.setRenderBox(5,40,162,135);
		bodyText=text;
		int lines=FontRenderer.getLineCount(bodyText);
		contentHeight=lines*FontRenderer.getLineHeight();
		
		savedIndex=returnIndex;
		lastScreenState=returnState;
		nextState=textState;
	}
	/**
	 * Entries 21 to 27 wrap around, and each opens guidePage1 to guidePage7, returning here to state
	 * 11.
	 */
	private void handleHelpKeys() {
		// action in extra help menu
		repaintRequested=1;
		if (keyUp||upAltPressed) {
			repaintRequested=1;
			menuIndex--;
			if (menuIndex<21) {
				menuIndex=27;
			}
			clearKeys();
		}
		if (downKey||downAltPressed) {
			repaintRequested=1;
			menuIndex++;
			if (menuIndex>27) {
				menuIndex=21;
			}
			clearKeys();
		}
		if (fireHeld||fireKeyAlt||fireKey) {
			repaintRequested=1;
			clearKeys();
			switch (menuIndex) {
			case 21 :
				showText(guidePage1,21,11,12);
				break;
			case 22 :
				showText(guidePage2,22,11,13);
				break;
			case 23 :
				showText(guidePage3,23,11,14);
				break;
			case 24 :
				showText(guidePage4,24,11,15);
				break;
			case 25 :
				showText(guidePage5,25,11,16);
				break;
			case 26 :
				showText(guidePage6,26,11,17);
				break;
			case 27 :
				showText(guidePage7,27,11,18);
			}
		}
		if (backHeld) {
			repaintRequested=1;
			clearKeys();
			menuIndex=9;
			nextState=7;
		}
	}
	/**
	 * A positive delta scrolls down. The offset is kept between panelHeight-contentHeight and 0.
	 * Callers only call this when contentHeight exceeds panelHeight, so the divisor is never zero.
	 */
	private void scrollText(int trackHeight,int delta) {
		// scrolls the text by delta and moves the scrollbar to match
		panelScrollY-=delta;
		if (panelScrollY>0) {
			panelScrollY=0;
		}
		if (contentHeight+panelScrollY<panelHeight) {
			panelScrollY=panelHeight-contentHeight;
		}
		// The scrollbar track excludes three layout parts. With content 235, panel 135, offset -50
		// and a usable track of 100, the thumb sits at 50.
		trackHeight=trackHeight-layout.regionH[4]-layout.regionH[6]-layout.regionH[8];
		scrollThumbY=-panelScrollY*trackHeight/(contentHeight-panelHeight);
	}
	private void handleTextKeys() {
		// scrolling of the text view
		repaintRequested=1;
		if ((keyUp||upAltPressed)&&contentHeight>panelHeight) {
			repaintRequested=1;
			scrollText(135,-5);
		}
		if ((downKey||downAltPressed)&&contentHeight>panelHeight) {
			repaintRequested=1;
			scrollText(135,5);
		}
		
		if (fireKeyAlt||fireHeld||backHeld||fireKey) {
			repaintRequested=1;
			clearKeys();
			menuIndex=savedIndex;
			nextState=lastScreenState;
		}
	}
	/**
	 * selectedIndex is 1-based into topRatingList, and 0 means nothing is selected. While waitingForServer is
	 * set, keys are ignored and only the animation advances.
	 */
	private void handleGloryTopKeys() {
		// rival list; left/right switches to the other list
		repaintRequested=1;
		if (!waitingForServer) {
			if (keyUp||upAltPressed) {
				if (selectedIndex>1) {
					selectedIndex--;
					selectedId=((Unit)topRatingList.elementAt(selectedIndex-1)).id;
				}
				clearKeys();
				repaintRequested=1;
			}
			if (downKey||downAltPressed) {
				if (selectedIndex<topRatingList.size()) {
					selectedIndex++;
					selectedId=((Unit)topRatingList.elementAt(selectedIndex-1)).id;
				}
				clearKeys();
				repaintRequested=1;
			}
			if (keyLeft||leftAltPressed||keyRight||rightAltPressed) {
				chatScroll=0;
				panelScrollY=scrollThumbY=0;
				repaintRequested=1;
				clearKeys();
				selectedIndex=0;
				if (recentRatingCount>0) {
					selectedIndex=1;
				}
				// Switching lists preselects the first entry only when its count is positive.
				nextState=20;
			}
			if (backHeld) {
				repaintRequested=1;
				clearKeys();
				menuIndex=10;
				nextState=7;
			}
			if (fireKey) {
				repaintRequested=1;
				clearKeys();
				// Stats and slots are cleared before request 5, so nothing from the previous rival
				// remains. lastScreenState keeps this list as the return point.
				if (selectedIndex>0) {
					activeEntry=(Unit)topRatingList.elementAt(selectedIndex-1);
					selectedId=activeEntry.id;
					menuIndex=10;
					lastScreenState=nextState;
					awaitReply();
					for (int d=0;d<stats.length;d++) {
						stats[d]=0;
					}
					for (int d=0;d<slots.length;d++) {
						slots[d]=null;
					}
					buildPacket(5);
				}
			}
		} else {
			tickAnimation();
		}
	}
	/**
	 * The same as the other rival list, but over recentRatingList and returning to state 20.
	 */
	private void handleGloryRecentKeys() {
		// rival list; left/right switches to the other list
		repaintRequested=1;
		if (!waitingForServer) {
			if (keyUp||upAltPressed) {
				if (selectedIndex>1) {
					selectedIndex--;
					selectedId=((Unit)recentRatingList.elementAt(selectedIndex-1)).id;
				}
				clearKeys();
				repaintRequested=1;
			}
			if (downKey||downAltPressed) {
				if (selectedIndex<recentRatingList.size()) {
					selectedIndex++;
					selectedId=((Unit)recentRatingList.elementAt(selectedIndex-1)).id;
				}
				clearKeys();
				repaintRequested=1;
			}
			if (keyLeft||leftAltPressed||keyRight||rightAltPressed) {
				chatScroll=0;
				panelScrollY=scrollThumbY=0;
				repaintRequested=1;
				clearKeys();
				selectedIndex=0;
				if (topRatingCount>0) {
					selectedIndex=1;
				}
				nextState=19;
			}

			if (backHeld) {
				repaintRequested=1;
				clearKeys();
				menuIndex=10;
				nextState=7;
			}
			if (fireKey) {
				repaintRequested=1;
				clearKeys();
				if (selectedIndex>0) {
					activeEntry=(Unit)recentRatingList.elementAt(selectedIndex-1);
					selectedId=activeEntry.id;
					menuIndex=10;
					lastScreenState=nextState;
					awaitReply();
					for (int h=0;h<stats.length;h++) {
						stats[h]=0;
					}
					for (int h=0;h<slots.length;h++) {
						slots[h]=null;
					}
					
					buildPacket(5);
				}
			}
		} else {
			tickAnimation();
		}
	}
	/**
	 * Entries 28 to 31 wrap around. Entry 28 toggles music: turning it on calls setVolume
	 * with false and starts player 0, and turning it off does the reverse.
	 */
	private void handleSettings() {
		// action on setting menu
		if (keyUp||upAltPressed) {
			repaintRequested=1;
			if (--menuIndex<28) {
				menuIndex=31;
			}
			clearKeys();
		}
		if (downKey||downAltPressed) {
			repaintRequested=1;
			if (++menuIndex>31) {
				menuIndex=28;
			}
			clearKeys();
		}
		if (fireHeld||fireKeyAlt||fireKey) {
			repaintRequested=1;
			switch (menuIndex) {
			case 28 :
				musicOn=!musicOn;
				musicFlag=musicOn?1:0;
				if (musicOn) {
					setVolume(false,volumeLevel,volumeControls);
					playSound(0,-1,audioPlayers);
				} else {
					setVolume(true,volumeLevel,volumeControls);
					stopSound(0,audioPlayers);
				}
				break;
			case 29 :
				checked2=!checked2;
				optionBit1=checked2?1:0;
				break;
			case 30 :
				vibrationOn=!vibrationOn;
				vibrationFlag=vibrationOn?1:0;
				break;
			case 31 :
				rememberPassword=!rememberPassword;
				rememberPasswordFlag=rememberPassword?1:0;
			}
			clearKeys();
		}
		if (backHeld) {
			repaintRequested=1;
			// The settings are saved only when leaving the screen, not on each toggle.
			saveSettings();
			clearKeys();
			menuIndex=11;
			nextState=7;
		}
	}
	private void handleBattleHallKeys() {
		// choice between the two input forms
		repaintRequested=1;
		if (keyUp||upAltPressed) {
			repaintRequested=1;
			if (--menuIndex<32) {
				menuIndex=33;
			}
			clearKeys();
		}
		if (downKey||downAltPressed) {
			repaintRequested=1;
			if (++menuIndex>33) {
				menuIndex=32;
			}
			clearKeys();
		}
		// Both forms start with counts equal to the player's level and empty text fields. They
		// differ in fightersPerSide, battleMap, menu entry and state.
		if (fireHeld||fireKeyAlt||fireKey) {
			repaintRequested=1;
			switch (menuIndex) {
			case 32 :
				fightersPerSide=1;
				battleMap=0;
				levelTo=levelFrom=startLevel;
				battlePassword=alias=maskedBattlePassword="";
				menuIndex=42;
				nextState=28;
				break;
			case 33 :
				fightersPerSide=0;
				battleMap=-1;
				levelTo=levelFrom=startLevel;
				battlePassword=alias=maskedBattlePassword="";
				menuIndex=41;
				nextState=29;
			}
			clearKeys();
		}
		if (backHeld) {
			repaintRequested=1;
			clearKeys();
			menuIndex=7;
			nextState=7;
		}
	}
	/**
	 * Fire opens the popup at entry 34. Inside the popup, entries 34 and 35 wrap, and fire or its
	 * alternates choose an entry.
	 */
	private void handleChatKeys() {
		// text view with a two-entry popup menu
		repaintRequested=1;
		if (inSubMenu) {
			if (keyUp||upAltPressed) {
				repaintRequested=1;
				if (--menuIndex<34) {
					menuIndex=35;
				}
				clearKeys();
			}
			if (downKey||downAltPressed) {
				repaintRequested=1;
				if (++menuIndex>35) {
					menuIndex=34;
				}
				clearKeys();
			}
			if (fireHeld||fireKeyAlt) {
				clearKeys();
				inSubMenu=false;
				repaintRequested=1;
				switch (menuIndex) {
				case 34 :
					selectedIndex=0;
					fighters.showForm("","",menuIndex,menuLabels[0],menuLabels[1]);
					transition=0;
					break;
				case 35 :
					clearKeys();
					chatScroll=0;
					if (entries.size()>0) {
						selectedIndex=1;
						selectedId=((Unit)entries.elementAt(0)).id;
					} else {
						selectedIndex=selectedId=0;
					}
					nextState=27;
				}
			}
		} else {
			if ((keyUp||upAltPressed)&&contentHeight>panelHeight) {
				repaintRequested=1;
				// The text scrolls by a quarter of a line of the small font.
				scrollText(132,-smallFont.getHeight()/4);
			}
			if ((downKey||downAltPressed)&&contentHeight>panelHeight) {
				repaintRequested=1;
				scrollText(132,smallFont.getHeight()/4);
			}
		}
		if (fireKey) {
			clearKeys();
			if (inSubMenu) {
				repaintRequested=1;
				inSubMenu=false;
				switch (menuIndex) {
				case 34:
					selectedIndex=0;
					fighters.showForm("","",menuIndex,menuLabels[0],menuLabels[1]);
					transition=0;
					break;
				case 35 :
					clearKeys();
					chatScroll=0;
					if (entries.size()>0)
					{
					selectedIndex=1;
					selectedId=((Unit)entries.elementAt(0)).id;
					} else{
					selectedIndex=selectedId=0;
					}
					nextState=27;
				}
			} else {
				inSubMenu=true;
				menuIndex=34;
			}
		}
		if (backHeld) {
			clearKeys();
			if (inSubMenu) {
				inSubMenu=false;
			} else {
				repaintRequested=1;
				menuIndex=6;
				nextState=7;
				// Leaving clears all 50 chat buffers before request 120.
				for (int i=0;i<50;i++) {
					chatLines[i]=null;
					chatNames[i]=null;
					lineBreaks[i]=null;
					lineBreaks[i]=null;
					chatIds[i]=0;
				}
				buildPacket(120);
			}		
		}
	}
	/**
	 * Size of slots.
	 */
	private static final int MAX_ITEMS = 5;
	public static final int GTYPE_NUM = 60;
	public static final int REQ_RECEIVE = 140;
	public static final int REQ_HEADER = 151;
	private static final int SCR_BATTLE = 8;
	private void rebuildList() {
		cards.removeAllElements();
		hasPending = false;
		finished = false;
		firstIndex = 0;
		cardCount = 0;
		firstCardIndex = 0;
		leftSideActive = true;
		// пункты 36..39 дают типы 1..4, пункт 40 - тип 10
		int typeCode = menuIndex - 36 + 1;
		if (menuIndex == 40)
			typeCode = 10;
		for (int idx = 0; idx < items.size(); idx++) {
			GameItem entry;
			if ((entry = (GameItem) items.elementAt(idx)).invSlot == (byte) typeCode) { // если тип совпадает
				// firstIndex is 1-based so that 0 can mean "no item of this type". A match at idx
				// 0 stores 1.
				if (firstIndex == 0)
					firstIndex = idx + 1; // первый индекс
				cardCount++; // общее количество
				// If several items are marked, the last one wins. wornItem keeps its old
				// value when none is marked.
				if (entry.equip)
					wornItem = entry;
			}
		}
		firstCardIndex = firstIndex;
		expectedGoods = 0;
		int size = items.size();
		for (int idx = 0; idx < size; idx++) {
			GameItem entry;
			// This count covers items of every type, not only the type chosen above.
			if ((entry = (GameItem) items.elementAt(idx)).img == null)
				expectedGoods++;
		}
		if (expectedGoods > 0) { // если есть элементы без данных
			lastScreenState = 33;
			loadStep = 0;
			awaitReply();
			// Sends one GTYPE_NUM request per item without details. requestItemId must hold that item's id
			// before each buildPacket call.
			for (int idx = 0; idx < size; idx++) {
				GameItem entry;
				if ((entry = (GameItem) items.elementAt(idx)).img == null) { // запрашиваем недостающие данные
					requestItemId = entry.id;
					buildPacket(GTYPE_NUM);
				}
			}
		} else {
			awaitReply();
			offerCount = 0;
			cardIndex = 0;
			buildPacket(REQ_RECEIVE);
		}
		confirmPending = false;
	}
	private void handleShopKeys() {
		repaintRequested = 1;
		if (!(waitingForServer)) {
			if (keyUp || upAltPressed) {
				repaintRequested = 1;
				menuIndex--; // уменьшаем индекс
				// Top menu items wrap within 36..40.
				if (menuIndex < 36)
					menuIndex = 40; // задаем последнее положение
				clearKeys(); // сбрасываем кнопки
			}
			if (downKey || downAltPressed) {
				repaintRequested = 1;
				menuIndex++; // увеличиваем индекс
				if (menuIndex > 40)
					menuIndex = 36; // задаем первое положение
				clearKeys(); // сбрасываем кнопки
			}
			if (fireHeld || fireKeyAlt || fireKey) {
				clearKeys(); // сбрасываем кнопки
				// REQ_HEADER is sent before rebuildList, which queues its own requests.
				buildPacket(REQ_HEADER);
				rebuildList();
			}
			if (backHeld) {
				clearKeys(); // сбрасываем кнопки
				menuIndex = 8;
				nextState = 7;
				return;
			}
		} else
			tickAnimation(); // анимация
	}
	private void handleBattleKeys() {
		repaintRequested = 1;
		if (!(battleOver)) {
			// After idleTimeout ms of idle time (30000 by default), one forced end sends packet 36
			// and resets both pick counts. The turnSent and busy checks keep it from being
			// repeated.
			if (System.currentTimeMillis() - idleSince > idleTimeout) { // время ожидания истекло
				if (!turnSent && !ownFighterDown) {
					turnSent = true;
					battleMenuOpen = false;
					finished = false;
					attackZoneCount = 0;
					blockZoneCount = 0;
					buildPacket(36);
					awaitReply();
				}
			} else if (!turnSent && !battleMenuOpen && !finished) {
				if (!(ownFighterDown) && !(exchangePlaying)) {
					if (keyUp || upAltPressed) {
						if (battlePanel == 1) {
							if (cursorMode == 1) {
								attackZoneCursor--;
								if (attackZoneCursor < 0)
									attackZoneCursor = 3; // возвращаемся к последней строке
							} else if (cursorMode == 2) {
								blockZoneCursor--;
								if (blockZoneCursor < 0)
									blockZoneCursor = 3; // возвращаемся к последней строке
							}
						} else if (battlePanel == 2) {
							// The cursor moves only between firstCardIndex and firstCardIndex +
							// cardCount - 1. Each move restarts the scroll animation timers.
							if ((firstCardIndex > 0) && (gridX > firstCardIndex)) {
								gridX--;
								scrollXStart = System.currentTimeMillis();
								scrollX = 0;
								scrollXDir = 1;
								scrollZOffset = 0;
								scrollZDir = 1;
								scrollZStart = scrollXStart;
							}
						} else if (battlePanel == 3) {
							int nextPos;
							// nearestChoiceDesc returns -1 when there is nothing to move to. nextPos
							// is a position, and targetPlayerId takes the id of the fighter at that
							// position.
							if ((nextPos = nearestChoiceDesc(targetPosition, fighting)) != -1) {
								if (targetPosition != nextPos) { // если новый ID отличен от старого
									for (int idx = 0; idx < battleFighters.size(); idx++) {
										Unit fighter;
										if ((fighter = (Unit) battleFighters
											.elementAt(idx)).turnOrder == nextPos) {
											targetPlayerId = fighter.id;
											targetPosition = nextPos; // задаем новый ID
											break; // заканчиваем поиск
										}
									}
								}
							}
						}
						clearKeys(); // сбрасываем кнопки
					}
					if (downKey || downAltPressed) {
						if (battlePanel == 1) {
							if (cursorMode == 1) {
								attackZoneCursor++;
								if (attackZoneCursor > 3)
									attackZoneCursor = 0;
							} else if (cursorMode == 2) {
								blockZoneCursor++;
								if (blockZoneCursor > 3)
									blockZoneCursor = 0;
							}
						} else if (battlePanel == 2) {
							if ((firstCardIndex > 0) && (gridX < firstCardIndex
								+ cardCount - 1)) {
								gridX++;
								scrollXStart = System.currentTimeMillis();
								scrollX = 0;
								scrollXDir = 1;
								scrollZOffset = 0;
								scrollZDir = 1;
								scrollZStart = scrollXStart;
							}
						} else if (battlePanel == 3) {
							int nextPos;
							if ((nextPos = nearestChoiceAsc(targetPosition, fighting)) != -1) {
								if (targetPosition != nextPos) { // если новый ID отличен от старого
									for (int idx = 0; idx < battleFighters.size(); idx++) {
										Unit fighter;
										if ((fighter = (Unit) battleFighters
											.elementAt(idx)).turnOrder == nextPos) {
											targetPlayerId = fighter.id;
											targetPosition = nextPos; // задаем новый ID
											break; // заканчиваем поиск
										}
									}
								}
							}
						}
						clearKeys(); // сбрасываем кнопки
					}
					if (keyLeft || leftAltPressed) {
						clearKeys();
					}
					if (keyRight || rightAltPressed) {
						if (battlePanel == 1) {
							if (isAttacker) {
								if (cursorMode == 2) {
									cursorMode = 1;
								} else {
									int nextPos;
									if ((nextPos = nearestChoiceDesc(targetPosition, fighting)) != -1) {
										if (targetPosition != nextPos) { // если новый ID отличен от старого
											for (int idx = 0; idx < battleFighters.size(); idx++) {
												Unit fighter;
												if ((fighter = (Unit) battleFighters
													.elementAt(idx)).turnOrder == nextPos) {
													targetPlayerId = fighter.id;
													targetPosition = nextPos; // задаем новый ID
													break; // заканчиваем поиск
												}
											}
										}
									}
								}
							}
						} else if (battlePanel == 2) {
							if (isAttacker) {
								int nextPos;
								if ((nextPos = nearestChoiceDesc(targetPosition, fighting)) != -1) {
									if (targetPosition != nextPos) { // если новый ID отличен от старого
										for (int idx = 0; idx < battleFighters.size(); idx++) {
											Unit fighter;
											if ((fighter = (Unit) battleFighters
												.elementAt(idx)).turnOrder == nextPos) {
												targetPlayerId = fighter.id;
												targetPosition = nextPos; // задаем новый ID
												itemTargetId = targetPlayerId;
												break; // заканчиваем поиск
											}
										}
									}
								}
							}
						}
						clearKeys(); // сбрасываем кнопки
					}
					if (fireHeld || fireKeyAlt) {
						if (battlePanel == 1) {
							if (cursorMode == 1) {
								// Mode 1 holds a single pick in slot 0, with attackZoneCount 0 or 1.
								// Pressing the same row again clears it, and a different row is
								// ignored.
								if (attackZoneCount < 1) {
									chosenZones[0] = attackZoneCursor;
									attackZoneCount++;
								} else if (chosenZones[0] == attackZoneCursor) {
									attackZoneCount--;
									chosenZones[0] = 0;
								}
							} else if (cursorMode == 2) {
								if (blockZoneCount > 0) {
									// Mode 2 keeps up to two distinct rows in slots 1 and 2, with
									// blockZoneCount 0..2. Pressing a row that is already chosen
									// removes it instead of adding a duplicate.
									if (((blockZoneCount == 2) && ((chosenZones[1] == blockZoneCursor) || (chosenZones[2] == blockZoneCursor)))
										|| ((blockZoneCount == 1) && (chosenZones[1] == blockZoneCursor))) {
										if (chosenZones[1] == blockZoneCursor) { // значение уже выбрано - снимаем его
											blockZoneCount--;
											if (blockZoneCount > 0) {
												// Keeps the remaining pick in slot 1. Example: picks
												// 1 then 3, then pressing 1 again leaves slot 1 = 3
												// and blockZoneCount 1.
												chosenZones[1] = chosenZones[2]; // сдвигаем второе значение
											}
										} else if (blockZoneCount > 1) {
											blockZoneCount--;
											chosenZones[2] = 0; // сбрасываем
										}
									} else if (blockZoneCount < 2) {
										chosenZones[2] = blockZoneCursor;
										blockZoneCount++;
									}
								} else {
									chosenZones[1] = blockZoneCursor;
									blockZoneCount++;
								}
							}
						}
						clearKeys(); // сбрасываем кнопки
					}
				}
				if (!(ownFighterDown)) {
					if (fireKey) {
						if (battlePanel == 1) {
							if (isAttacker) {
								// Confirming needs exactly one pick in mode 1 with a selection, or
								// exactly two picks otherwise.
								if (attackZoneCount == 1) {
									turnSent = true;
									buildPacket(36);
									awaitReply();
								}
							} else if (blockZoneCount == 2) {
								turnSent = true;
								buildPacket(36);
								awaitReply();
							}
						} else if (battlePanel == 2) {
							GameItem entry;
							// gridX is 1-based into items, and gridX > 0 keeps elementAt from
							// reading index -1. The card must be type 10 or above and within
							// level. Wisdom and luck are checked against the base values plus
							// stats[4] and stats[3].
							if ((gridX > 0) && (((entry = (GameItem) items.elementAt(gridX - 1)).invSlot >= 10)
								&& (entry.requiredLevel <= startLevel)
								&& (entry.wisdom <= baseWisdom + stats[4])
								&& (entry.luck <= baseLuck + stats[3]))) {
									usedItemId = entry.inventoryId;
									itemUsedFlag = 1;
									itemTargetId = targetPlayerId;
									// Once itemPicked is set, the cursor skips menu item 1 (see the
									// up and down handling of the open menu).
									itemPicked = true;
									battlePanel = 1;
							}
						} else if (battlePanel == 3) {
							battlePanel = 1;
						}
						clearKeys(); // сбрасываем кнопки
					}
					if (backHeld && (battlePanel == 2)) {
						battlePanel = 1;
						clearKeys(); // сбрасываем кнопки
					}
				}
			} else if (battleMenuOpen) { // если открыто меню
				if (keyUp || upAltPressed) {
					battleMenuIndex--; // уменьшаем индекс
					// Going up checks item 2 before item 1, so from item 3 with both disabled the
					// cursor lands on 0. Going down checks them in reverse order.
					if (battleMenuIndex == 2) {
						if (fightersPerSide == 1) { // пункт недоступен - пропускаем
							battleMenuIndex--;
						}
					}
					if (battleMenuIndex == 1) {
						// Item 1 is unavailable without usable items, below level 3, without consumables, or
						// after a card was used.
						if ((usableItemCount <= 0) || (startLevel < 3)
							|| (consumableCount <= 0) || (itemPicked)) { // пункт недоступен - пропускаем
							battleMenuIndex--;
						}
					}
					if (battleMenuIndex < 0)
						battleMenuIndex = menuItems.length - 1; // задаем последнее положение
					clearKeys();
				}
				if (downKey || downAltPressed) {
					battleMenuIndex++; // увеличиваем индекс
					if (battleMenuIndex == 1) {
						if ((usableItemCount <= 0) || (startLevel < 3)
							|| (consumableCount <= 0) || (itemPicked)) { // пункт недоступен - пропускаем
							battleMenuIndex++;
						}
					}
					if (battleMenuIndex == 2) {
						if (fightersPerSide == 1) { // пункт недоступен - пропускаем
							battleMenuIndex++;
						}
					}
					if (battleMenuIndex >= menuItems.length)
						battleMenuIndex = 0; // задаем первое положение
					clearKeys(); // сбрасываем кнопки
				}
				if (fireHeld || fireKeyAlt || fireKey) {
					switch (battleMenuIndex) {
						case 0:
							battlePanel = 1;
							battleMenuOpen = false; // закрываем меню
							break;
						case 1:
							battlePanel = 2;
							gridX = 0;
							firstIndex = 0;
							cardCount = 0;
							firstCardIndex = 0;
							// The first item with type 10 or above is stored 1-based. With no such
							// item the menu returns to level 1.
							for (int idx = 0; idx < items.size(); idx++) {
								GameItem entry;
								if ((entry = (GameItem) items.elementAt(idx)).invSlot >= 10) {
									if (firstCardIndex == 0)
										firstCardIndex = idx + 1; // первый индекс
									cardCount++;
								}
							}
							if (firstCardIndex > 0) {
								gridX = firstCardIndex;
							} else
								battlePanel = 1;

							battleMenuOpen = false; // закрываем меню
							scrollXStart = System.currentTimeMillis();
							scrollX = 0;
							scrollXDir = 1;
							scrollZOffset = 0;
							scrollZDir = 1;
							scrollZStart = scrollXStart;
							break;
						case 2:
							battlePanel = 3;
							battleMenuOpen = false; // закрываем меню
							break;
						case 3:
							battleMenuOpen = false; // закрываем меню
							finished = true;
							confirmText = labels[48];
							break;
						default:
							break;
					}
					clearKeys(); // сбрасываем кнопки
				}
			}
			{
				if (!(finished)) {
					if (backHeld) {
						battleMenuOpen = !battleMenuOpen; // переключаем флаг меню
						if (battleMenuOpen)
							battleMenuIndex = 0; // сбрасываем курсор
						clearKeys(); // сбрасываем кнопки
						return;
					}
				} else {
					if (backHeld) {
						finished = false;
						clearKeys(); // сбрасываем кнопки
					}
					if (fireKey) {
						finished = false;
						clearKeys(); // сбрасываем кнопки
						displayStep = 0;
						battleMenuOpen = false; // скрываем меню
						buildPacket(32);
						for (int idx = 0; idx < battleFighters.size(); idx++) {
							Unit fighter;
							if ((fighter = (Unit) battleFighters.elementAt(idx)).id == connectResult) { // если ID совпал
								currentHp = fighter.hp;
								if (currentHp < 0)
									currentHp = 0;
								// hp is clamped at 0 first. Example: hp 45 gives 45000.
								hpThousandths = currentHp * 1000;
								break;
							}
						}
						// Switches to the battle screen through state 26, with SCR_BATTLE recorded
						// as the screen to return to.
						lastScreenState = SCR_BATTLE;
						nextState = 26;
						return;
					}
				}
			}
		} else if (fireKey) {
			displayStep = 0;
			lastScreenState = SCR_BATTLE;
			nextState = 26;
			clearKeys(); // сбрасываем кнопки
		}
	}
	private void enterState() {
		switch (lastScreenState) {
			case SCR_BATTLE :
				waitingForServer = false;
				ready = false;
				awaitingReply = false;
				displayStep = 0;
				// Menu resources are loaded before the battle ones are released.
				loadMenuResources();
				unloadBattle();
				repaintRequested = 1;
				nextState = lastScreenState;
				// A positive freePoints discards all unspent stat allocations and opens screen 51.
				if (freePoints > 0) {
					finished = true;
					addedStrength = 0; // сбрасываем параметры
					addedAgility = 0;
					addedStamina = 0;
					addedLuck = 0;
					addedWisdom = 0;
					menuIndex = 51;
				}
				break;
			case 25 :
				waitingForServer = false;
				canAct = false;
				displayStep = 0;
				// The old level is unloaded before battle resources and level mode + 1 are loaded.
				unloadMenuResources();
				loadBattleResources();
				loadLevel(mode + 1);
				repaintRequested = 1;
				nextState = lastScreenState;
				return;
			}
	}
	/**
	 * <p>Корректирует положение курсора в списке.</p>
	 */
	private void handlePlayerListKeys() {
		repaintRequested = 1;
		if (!(waitingForServer)) {
			if (inSubMenu) {
				if (keyUp || upAltPressed) {
					repaintRequested = 1;
					subMenuIndex--; // уменьшаем индекс
					// Submenu actions wrap within 0..4.
					if (subMenuIndex < 0)
						subMenuIndex = 4; // задаем последнее положение
					clearKeys(); // сбрасываем кнопки
				}
				if (downKey || downAltPressed) {
					repaintRequested = 1;
					subMenuIndex++; // увеличиваем индекс
					if (subMenuIndex > 4)
						subMenuIndex = 0; // задаем первое положение
					clearKeys(); // сбрасываем кнопки
				}
			} else {
				if (keyUp || upAltPressed) {
					// The size check and elementAt run under the same lock as other code that
					// locks entries.
					synchronized (entries) {
						// selectedIndex is 1-based and 0 means no selection. selectedId always
						// follows the entry at selectedIndex - 1.
						if (selectedIndex > 1) {
							selectedIndex--; // уменьшаем индекс
							selectedId = ((Unit) entries
								.elementAt(selectedIndex - 1)).id; // задаем ID
						}
					}
					clearKeys(); // сбрасываем кнопки
					repaintRequested = 1;
				}
				if (downKey || downAltPressed) {
					synchronized (entries) {
						if (selectedIndex < entries.size()) {
							selectedIndex++; // увеличиваем индекс
							selectedId = ((Unit) entries
								.elementAt(selectedIndex - 1)).id; // задаем ID
						}
					}
					clearKeys(); // сбрасываем кнопки
					repaintRequested = 1;
				}
			}
			if (fireHeld || fireKeyAlt || fireKey) {
				repaintRequested = 1;
				clearKeys(); // сбрасываем кнопки
				if (inSubMenu) { // если выбрано одно из действий
					inSubMenu = false;
					// The submenu is only entered with selectedIndex > 0 (see below), so this read
					// needs a non-empty list.
					activeEntry = (Unit) entries.elementAt(selectedIndex
						- 1);
					switch (subMenuIndex) {
						case 0 :
							if (selectedIndex > 0) {
								selectedEntry = (Unit) entries
									.elementAt(selectedIndex - 1);
								menuIndex = 35;
								fighters.showForm("Для: " + selectedEntry.name, "",
									menuIndex, menuLabels[0], menuLabels[1]);
								transition = 0;
							}
							break;
						case 1 :
							if (selectedIndex > 0) {
								menuIndex = 35;
								activeEntry = (Unit) entries
									.elementAt(selectedIndex - 1);
								selectedId = activeEntry.id; // задаем новый ID
								lastScreenState = 27;
								awaitReply();
								// Clears stats and slots before requesting data for the chosen
								// fighter with packet 5.
								for (int idx = 0; idx < stats.length; idx++)
									stats[idx] = 0;
								for (int idx = 0; idx < slots.length; idx++)
									slots[idx] = null;
								buildPacket(5);
							}
							break;
						case 2 :
							// connectResult holds the player's own id, and actions on oneself are
							// skipped.
							if (activeEntry.id != connectResult) { // если не текущий
								storeEntry(new ListEntry(this, activeEntry.id,
									activeEntry.name, 1, activeEntry.level,
									connectResult));
							}
							break;
						case 3 :
							if (activeEntry.id != connectResult) // если не текущий
								storeEntry(new ListEntry(this, activeEntry.id,
									activeEntry.name, 2, activeEntry.level,
									connectResult));
							break;
						case 4 :
							if (activeEntry.id != connectResult) { // если не текущий
								// The recipient id is kept in recipientId until the form is
								// submitted.
								recipientId = activeEntry.id; // ID получателя
								fighters.showForm("Письмо для " +
									activeEntry.name, "",
									GTYPE_NUM, menuLabels[0], menuLabels[1]);
							} else
								inSubMenu = false;
							break;
						default :
							break;
					}
				} else {
					if (selectedIndex > 0) {
						menuIndex = 34;
						subMenuIndex = 0; // сбрасываем выбор в списке
						inSubMenu = true;
					}
				}
			}
			if (backHeld) {
				repaintRequested = 1;
				clearKeys(); // сбрасываем кнопки
				if (inSubMenu) {
					inSubMenu = false;
					return;
				}
				menuIndex = 35;
				nextState = 23;
				int available = 132 - layout.regionH[4] - layout.regionH[6] - layout.regionH[8]; // доступное место
				// Example: available 60, panelScrollY -40, contentHeight 200, panelHeight 100
				// gives listThumbY 24. Text that exactly fills the panel gives 0.
				listThumbY = contentHeight != panelHeight ? -panelScrollY * available / (contentHeight - panelHeight) : 0;
				return;
			}
		} else
			tickAnimation(); // анимация
	}
	/**
	 * <p>Корректирует положение курсора в параметрах и меню.</p>
	 */
	private void handleCreateBattleKeys() {
		repaintRequested = 1;
		if (!(waitingForServer)) {
			{
				if (keyLeft || leftAltPressed) {
					switch (menuIndex) {
						case 42 :
							// On this screen fightersPerSide cycles 1..3 and battleMap cycles 0..1.
							fightersPerSide--; // уменьшаем параметр
							if (fightersPerSide < 1)
								fightersPerSide = 3;
							break;
						case 43 :
							battleMap--; // уменьшаем параметр
							if (battleMap < 0)
								battleMap = 1; // задаем максимум
							break;
						case 44 :
							// levelFrom stays between 1 and level, and levelTo between level and
							// maxLevel. Each change keeps levelFrom <= levelTo.
							if (levelFrom > 1)
								levelFrom--; // уменьшаем параметр
							break;
						case 45 :
							if (levelTo > startLevel)
								levelTo--; // уменьшаем параметр
							if (levelFrom > levelTo)
								levelFrom = levelTo;
							break;
						default :
							break;
					}
					clearKeys(); // сбрасываем кнопки
				}
				if (keyRight || rightAltPressed) {
					switch (menuIndex) {
						case 42 :
							fightersPerSide++; // увеличиваем параметр
							if (fightersPerSide > 3)
								fightersPerSide = 1;
							break;
						case 43 :
							battleMap++; // увеличиваем параметр
							if (battleMap > 1)
								battleMap = 0;
							break;
						case 44 :
							if (levelFrom < startLevel)
								levelFrom++; // увеличиваем параметр
							if (levelFrom > levelTo)
								levelTo = levelFrom;
							break;
						case 45 :
							if (levelTo < maxLives)
								levelTo++; // увеличиваем параметр
							break;
						default :
							break;
					}
					clearKeys(); // сбрасываем кнопки
				}
				if (keyUp || upAltPressed) {
					menuIndex--; // уменьшаем индекс
					// Settings rows wrap within 42..47.
					if (menuIndex < 42)
						menuIndex = 47; // задаем последнее положение
					clearKeys(); // сбрасываем кнопки
				}
				if (downKey || downAltPressed) {
					menuIndex++; // увеличиваем индекс
					if (menuIndex > 47)
						menuIndex = 42; // задаем первое положение
					clearKeys(); // сбрасываем кнопки
				}
				if (fireHeld || fireKeyAlt) {
					if (menuIndex == 47) {
						fighters.showForm(labels[1], battlePassword, menuIndex,
							menuLabels[0], menuLabels[1]);
					} else if (menuIndex == 46) {
						fighters.showForm("", alias, menuIndex,
							menuLabels[0], menuLabels[1]);
					}
					clearKeys(); // сбрасываем кнопки
				}
				if (fireKey) {
					clearKeys(); // сбрасываем кнопки
					awaitReply();
					buildPacket(31);
				}
				if (backHeld) {
					repaintRequested = 1;
					clearKeys(); // сбрасываем кнопки
					menuIndex = 32;
					nextState = 22;
					return;
				}
			}
		} else
			tickAnimation(); // анимация
	}
	/**
	 * <p>Обрабатывает нажатие кнопки клавиатуры.</p>
	 */
	private void handleFindBattleKeys() {
		repaintRequested = 1;
		if (!(waitingForServer)) {
			if (keyLeft || leftAltPressed) {
				switch (menuIndex) {
					case 41 :
						// The options screen uses wider ranges: priceIndex and fightersPerSide
						// 0..3, and battleMap -1..1. fightersPerSide is shared with the settings screen.
						priceIndex--; // уменьшаем параметр
						if (priceIndex < 0)
							priceIndex = 3; // задаем максимум
						break;
					case 42 :
						fightersPerSide--; // уменьшаем параметр
						if (fightersPerSide < 0)
							fightersPerSide = 3;
						break;
					case 43 :
						battleMap--; // уменьшаем параметр
						if (battleMap < -1)
							battleMap = 1; // задаем максимум
						break;
					case 44 :
						if (levelFrom > 0)
							levelFrom--; // уменьшаем параметр
						break;
					case 45 :
						// levelTo = 0 means no upper limit. Going below levelFrom resets levelTo to 0.
						if (levelTo > levelFrom)
							levelTo--; // уменьшаем параметр
						else
							levelTo = 0;
						break;
					default :
						break;
				}
				clearKeys(); // сбрасываем кнопки
			}
			if (keyRight || rightAltPressed) {
				switch (menuIndex) {
					case 41 :
						priceIndex++; // увеличиваем параметр
						if (priceIndex > 3)
							priceIndex = 0;
						break;
					case 42 :
						fightersPerSide++; // увеличиваем параметр
						if (fightersPerSide > 3)
							fightersPerSide = 0;
						break;
					case 43 :
						battleMap++; // увеличиваем параметр
						if (battleMap > 1)
							battleMap = -1;
						break;
					case 44 :
						// With no upper limit, levelFrom may rise up to maxLevel. Otherwise it may
						// not pass levelTo.
						if ((levelTo == 0) && (levelFrom < maxLives))
							levelFrom++; // увеличиваем параметр
						else if (levelFrom < levelTo)
							levelFrom++; // увеличиваем параметр
						break;
					case 45 :
						// Leaving "no limit" starts levelTo at levelFrom.
						if ((levelTo == 0) && (levelFrom != 0))
							levelTo = levelFrom;
						else if (levelTo < maxLives)
							levelTo++; // увеличиваем параметр
						break;
					default :
						break;
				}
				clearKeys(); // сбрасываем кнопки
			}
			if (keyUp || upAltPressed) {
				menuIndex--; // уменьшаем индекс
				// Options rows wrap within 41..46.
				if (menuIndex < 41)
					menuIndex = 46; // задаем последнее положение
				clearKeys(); // сбрасываем кнопки
			}
			if (downKey || downAltPressed) {
				menuIndex++; // увеличиваем индекс
				if (menuIndex > 46)
					menuIndex = 41; // задаем первое положение
				clearKeys(); // сбрасываем кнопки
			}
			if (fireHeld || fireKeyAlt) {
				if (menuIndex == 46) {
					fighters.showForm("", alias, menuIndex,
						menuLabels[0], menuLabels[1]);
				}
				clearKeys(); // сбрасываем кнопки
			}
			if (fireKey) {
				awaitReply();
				battleCount = 0;
				battleIndex = 0;
				battles.removeAllElements();
				// The emptied battle list is painted before request 33 goes out.
				repaint(); // перерисовываем окно
				serviceRepaints(); // обработка перерисовок
				buildPacket(33);
				clearKeys(); // сбрасываем кнопки
			}
			if (backHeld) {
				repaintRequested = 1;
				clearKeys(); // сбрасываем кнопки
				menuIndex = 33;
				nextState = 22;
				return;
			}
		} else
			tickAnimation(); // анимация
	}
    private void handleCancel() {
        repaintRequested = 1;

        if (backHeld) {  // если бэк хелд
            repaintRequested = 1;
            clearKeys();

            buildPacket(32);
            menuIndex = 32;
            // Back sends packet 32 and opens state 22 with menuIndex 32.
            nextState = 22;
        }

    }
    private void handleBattleListKeys()
    {
        repaintRequested = 1;

        if (!waitingForServer) {
            if (keyUp || upAltPressed) {
                clearKeys();

                if (battleIndex > 0) {
                    battleIndex--;
                    
                    // Rows are 20 px high in a 162 px view. Moving up keeps the selected row's top
                    // edge from going above the view. For example, battleIndex = 4 with panelScrollY
                    // = -100 gives -20 < 0, so the offset becomes -80.
                    if (panelScrollY + 20 * battleIndex < 0) {
                        panelScrollY = -20 * battleIndex;
                    }

                    // Track length is 162 px minus the heights of frames 4, 6 and 8.
                    int trackLength = 162 - layout.regionH[4] - layout.regionH[6] - layout.regionH[8];

                    // Places the scroll thumb in proportion to the selected row. With a 100 px
                    // track, battleCount = 6 and battleIndex = 3, the thumb sits at 3 * 100 / 5 = 60 px.
                    // This relies on battleIndex staying below battleCount, which makes battleCount at least 2
                    // here.
                    scrollThumbY = battleIndex * trackLength / (battleCount - 1);

                   
                    // Restarts the per-row timers and steps so the newly selected row animates
                    // from its beginning.
                    scrollXStart = System.currentTimeMillis();
                    scrollX = 0;
                    lowerNameScrollStart = scrollXStart;
                    lowerNameScrollX = 0;
                    scrollXDir = 1;
                    lowerNameScrollDir = 1;


                }
            }

            if (downKey || downAltPressed) {
                clearKeys();

                if (battleIndex < battleCount - 1) {
                    battleIndex++;
                     
                    // Keeps the bottom edge of the selected row inside the 162 px view. For
                    // example, battleIndex = 9 needs 200 px, so an offset of 0 becomes 162 - 200 =
                    // -38.
                    if (panelScrollY + 20 * (battleIndex + 1) > 162) {
                        panelScrollY = 162 - 20 * (battleIndex + 1);
                    }

                    int trackLength = 162 - layout.regionH[4] - layout.regionH[6] - layout.regionH[8];

                    // This path runs only when battleIndex was below battleCount - 1, so battleCount is at
                    // least 2 and the divisor at least 1.
                    scrollThumbY = battleIndex * trackLength / (battleCount - 1);

                     
                    scrollXStart = System.currentTimeMillis();
                    scrollX = 0;
                    lowerNameScrollStart = scrollXStart;
                    lowerNameScrollX = 0;
                    scrollXDir = 1;
                    lowerNameScrollDir = 1;
                }

            }

            if (keyRight || rightAltPressed) {
                repaintRequested = 1;
                clearKeys();

                ready = false;

                battleFighters.removeAllElements();

                awaitReply();
                buildPacket(34);
            }

            if (fireKey) {
                repaintRequested = 1;
                clearKeys();

                battlePassword = "";

                TileRecord slot;
                if (battles.size() > 0) {
                    // battleIndex must be a valid index into battles; the size check only covers an
                    // empty list.
                    slot = (TileRecord) battles.elementAt(battleIndex);

                    if (slot != null) {
                        // Private slots go through the form with code 47; all other slots clear
                        // battleFighters and send packet 35 at once.
                        if (slot.locked) {
                            menuIndex = 47;
                            fighters.showForm(labels[1], battlePassword, menuIndex, menuLabels[0], menuLabels[1]);
                        } else {
                            battleFighters.removeAllElements();

                            ready = false;

                            awaitReply();
                            buildPacket(35);
                        }
                    }
                }
            }

            if (backHeld) {
                repaintRequested = 1;
                clearKeys();

                menuIndex = 33;
                nextState = 22;
                return;
            }

        } else {
            // While waitingForServer is set, input is ignored and only the animation advances.
            tickAnimation();
        }

    }
    private void handleJoinBattleKeys()
    {
        repaintRequested = 1;

        if (canConfirm || waitingForServer) {
            if (canConfirm) {
                if (keyUp || upAltPressed || downKey || downAltPressed) {
                    // Each side holds at most battleType + 1 fighters, so with battleType 2 a side
                    // is full at 3.
                    int sideCapacity = ((TileRecord) battles.elementAt(battleIndex)).battleType + 1;

                    // State 0 is the side counted in firstSideCount and state 1 the secondSide side
                    // counted in secondSideCount. Up or down switches only to a side that still has
                    // room.
                    switch (battleState) {
                        case 0:
                            if (secondSideCount < sideCapacity) {
                                battleState = 1;
                            }
                            break;
                        case 1:
                            if (firstSideCount < sideCapacity) {
                                battleState = 0;
                            }
                            break;
                    }

                    clearKeys();
                }

                if (fireHeld || fireKeyAlt) {
                    clearKeys();
                    inSubMenu = false;

                    canConfirm = false;
                    battlePassword = "";

                    TileRecord slot = (TileRecord) battles.elementAt(battleIndex);
                    if (slot != null && slot.locked) {
                        menuIndex = 47;
                        
                        fighters.showForm(labels[1], battlePassword, menuIndex, menuLabels[0], menuLabels[1]);
                    } else {
                        ready = false;

                        awaitReply();
                        buildPacket(35);
                    }
                }

                if (backHeld) {
                    repaintRequested = 1;
                    clearKeys();

                    canConfirm = false;
                    return;
                }
            } else {
                tickAnimation();
            }
        } else {
            // The side choice is built only while ready is clear.
            if (fireKey && !ready) {
                repaintRequested = 1;
                clearKeys();

                battleState = 0;
                firstSideCount = 0;
                secondSideCount = 0;

                // secondSide fighters are counted in secondSideCount and all others in firstSideCount.
                for (int i = 0; i < battleFighters.size(); i++) {
                    Unit fighter = (Unit) battleFighters.elementAt(i);
                    if (fighter.secondSide) {
                        secondSideCount++;
                        continue;
                    }

                    firstSideCount++;
                }

                int i = ((TileRecord) battles.elementAt(battleIndex)).battleType + 1;

                // A full first side moves the choice to side 1. When both sides are full the
                // state is 2, and confirmation is then not offered.
                if (firstSideCount >= i) {
                    battleState = 1;
                }

                if (firstSideCount >= i && secondSideCount >= i) {
                    battleState = 2;
                }

                if (battleState < 2) {
                    canConfirm = true;
                }
            }

            if (backHeld) {
                repaintRequested = 1;
                clearKeys();

                // Packet 32 goes out on back only while ready is set.
                if (ready) {
                    buildPacket(32);
                }

                nextState = 31;
                return;
            }
        }
    }
    private void handleShopGoodsKeys() {
        repaintRequested = 1;

        if (!waitingForServer) {
            if (inSubMenu) {
                if (fireKey) {
                    clearKeys();
                    inSubMenu = false;

                    awaitReply();
                    buildPacket(141);

                }
                if (backHeld) {
                    repaintRequested = 1;
                    clearKeys();

                    inSubMenu = false;
                    return;
                }
            } else {
                if (!finished) {
                    if (keyLeft || leftAltPressed) {
                        if (leftSideActive) {
                            if (cardIndex > 1) {
                                cardIndex--;
                                
                                scrollXStart = System.currentTimeMillis();
                                scrollX = 0;
                                scrollXDir = 1;

                                scrollZOffset = 0;

                                scrollZDir = 1;
                                scrollZStart = scrollXStart;
                            }
                        } else {
                            if (firstIndex > firstCardIndex) {
                                firstIndex--;
                                lowerNameScrollStart = System.currentTimeMillis();
                                lowerNameScrollX = 0;
                                lowerNameScrollDir = 1;

                                scrollOffset = 0;
                                scrollDir = 1;
                                lastUpdate = lowerNameScrollStart;

                            }
                        }
                        clearKeys();
                    }

                    if (keyRight || rightAltPressed) {
                        if (leftSideActive) {
                            if (cardIndex < offerCount) {
                                cardIndex++;

                                scrollXStart = System.currentTimeMillis();
                                scrollX = 0;
                                scrollXDir = 1;

                                scrollZOffset = 0;
                                scrollZDir = 1;
                                scrollZStart = scrollXStart;
                            }

                            // cardIndex may lie past the end of cards; stepping beyond
                            // cards.size() calls awaitReply.
                            if (cardIndex > cards.size()) {
                                awaitReply();
                            }

                        } else {
                            // firstIndex stays within firstCardIndex .. firstCardIndex + cardCount
                            // - 1.
                            if (firstIndex < firstCardIndex + cardCount - 1) {
                                firstIndex++;
                                lowerNameScrollStart = System.currentTimeMillis();
                                lowerNameScrollX = 0;
                                lowerNameScrollDir = 1;

                                scrollOffset = 0;
                                scrollDir = 1;
                                lastUpdate = lowerNameScrollStart;
                            }
                        }
                        clearKeys();
                    }

                    // Up and down do not move within a list here; they switch the active side.
                    // keyLeft steps back, and keyRight or rightAltPressed step forward.
                    if (keyUp || upAltPressed) {
                        leftSideActive = !leftSideActive;
                        clearKeys();
                    }
                    
                    if (downKey || downAltPressed) {
                        leftSideActive = !leftSideActive;
                        clearKeys();
                    }
                    if (fireKey) {
                        repaintRequested = 1;
                        clearKeys();

                        if (leftSideActive) {
                            // cardIndex is 1-based into cards. A card whose typeId already appears
                            // in items is not sent; the labels[47] notice opens in the sub menu
                            // instead.
                            GameItem item, selectedCard = (GameItem) cards.elementAt(cardIndex - 1);

                            for (int i = 0; i < items.size(); i++) {
                                item = (GameItem) items.elementAt(i);
                                if (selectedCard.id == item.id) {
                                    selectedCard = null;
                                    break;
                                }
                            }

                            if (selectedCard != null) {
                                awaitReply();
                                buildPacket(141);

                            } else {
                                confirmText = labels[47];
                                inSubMenu = true;
                            }

                        } else {
                            // firstIndex is 1-based into items and 0 means the category has no
                            // entries, so removal is offered only for a real item.
                            if (firstIndex > 0) {
                                confirmText = labels[43];
                                confirmPending = true;
                                finished = true;
                            }
                        }

                    }
                    if (backHeld) {
                        repaintRequested = 1;
                        clearKeys();

                        nextState = 24;
                        // cards is emptied when leaving for state 24.
                        cards.removeAllElements();
                        return;
                    }
                } else {
                    if (fireKey) {
                        repaintRequested = 1;
                        clearKeys();

                        finished = false;

                        if (confirmPending && firstIndex > 0) {
                            // requestItemId keeps the uid of the removed item after the element itself is
                            // gone.
                            GameItem removed = (GameItem) items.elementAt(firstIndex - 1);

                            requestItemId = removed.inventoryId;

                            // Slots under 10 are 1-based indexes into the five slot arrays, so
                            // such items must carry slot 1..5. The link is cleared only if that
                            // slot still points at this uid.
                            if (removed.invSlot < 10 && slotKeys[removed.invSlot - 1] == removed.inventoryId) {
                                slotKeys[removed.invSlot - 1] = -1;
                                slotIds[removed.invSlot - 1] = 0;
                            }

                            items.removeElementAt(firstIndex - 1);
                            int removedAt = firstIndex;

                            // When the removed item was the first of its category, the next item
                            // now sits at the old position, so the search starts there. If nothing
                            // matches, both indexes stay 0 and the category counts as empty.
                            if (firstCardIndex == firstIndex) {
                                int start = firstCardIndex - 1;

                                firstCardIndex = 0;
                                firstIndex = 0;

                                for (int i = start, size = items.size(); i < size; i++) {
                                    GameItem item = (GameItem) items.elementAt(i);

                                    // menuIndex 36..39 select items whose slot is menuIndex - 35,
                                    // and 40 selects every item with slot 10 or more. For example,
                                    // menuIndex 38 keeps slot 3 items.
                                    if ((menuIndex == 40 && item.invSlot >= 10) || (menuIndex != 40 && item.invSlot == (byte) (menuIndex - 36 + 1))) {
                                        firstCardIndex = i + 1;
                                        firstIndex = firstCardIndex;
                                        break;
                                    }
                                }

                            } else {
                                // Otherwise the cursor steps back to the item before the removed
                                // one.
                                firstIndex--;
                            }

                            // Removing one element shifts every later item down by one, so the
                            // stored 1-based positions above the removed one drop by one too. The
                            // current category's selection is set right after this loop.
                            for (int i = 0; i < 5; i++) {
                                if (equipSlots[i] > removedAt) {
                                    equipSlots[i]--;
                                }
                                if (slotIds[i] > removedAt) {
                                    slotIds[i]--;
                                }
                            }
                            cardCount--;

                            // Stores the cursor of the current category at index menuIndex - 36,
                            // which is in 0..4.
                            equipSlots[menuIndex - 36] = firstIndex;

                            buildPacket(143);
                        }

                        confirmPending = false;
                    }

                    if (backHeld) {
                        repaintRequested = 1;
                        clearKeys();

                        finished = false;
                        confirmPending = false;
                        return;
                    }
                }
            }

        } else {
            tickAnimation();
        }

    }
    private void handleProfileKeys() {
        repaintRequested = 1;

        if (inSubMenu) {
            if (keyUp || upAltPressed) {
                clearKeys();
                subMenuIndex--;

                // Three entries wrap around: up from 0 goes to 2, and down from 2 goes to 0.
                if (subMenuIndex < 0) {
                    subMenuIndex = 2;
                }
            }

            if (downKey || downAltPressed) {
                clearKeys();
                subMenuIndex++;

                if (subMenuIndex > 2) {
                    subMenuIndex = 0;
                }
            }

            if (fireHeld || fireKeyAlt) {
                clearKeys();
                inSubMenu = false;

                // Entries run only when the card's id differs from connectResult. Entries 0 and 1
                // open a ListEntry of kind 1 or 2.
                if (currentCard.id != connectResult) {
                    switch (subMenuIndex) {
                        case 0:
                            
                            storeEntry(new ListEntry(this, currentCard.id, currentCard.name, 1, currentCard.level, connectResult));
                            break;

                        case 1:
                            storeEntry(new ListEntry(this, currentCard.id, currentCard.name, 2, currentCard.level, connectResult));
                            break;

                        case 2:
                            // recipientId keeps the recipient id while form 60 is open.
                            recipientId = currentCard.id;

                            fighters.showForm("Письмо для " + currentCard.name, "", 60, menuLabels[0], menuLabels[1]);

                            break;
                    }
                }
            }
        }

        if (backHeld) {
            repaintRequested = 1;
            clearKeys();

            if (!inSubMenu) {
                nextState = lastScreenState;
                // The character screen shows the own items' bonuses again.
                if (nextState == 8) computeSlotTotals();
            } else {
                inSubMenu = false;
            }
        }

        if (fireKey) {
            repaintRequested = 1;
            clearKeys();

            // The first fire press only opens the sub menu and returns, so that same press cannot
            // also run an entry.
            if (!inSubMenu) {
                subMenuIndex = 0;
                inSubMenu = true;
                return;
            }

            inSubMenu = false;

            if (currentCard.id != connectResult) {
                switch (subMenuIndex) {
                    case 0:
                        
                        storeEntry(new ListEntry(this, currentCard.id, currentCard.name, 1, currentCard.level, connectResult));
                        return;

                    case 1:
                        storeEntry(new ListEntry(this, currentCard.id, currentCard.name, 2, currentCard.level, connectResult));
                        return;

                    case 2:
                        recipientId = currentCard.id;
                        
                        fighters.showForm("Письмо для " + currentCard.name, "", 60, menuLabels[0], menuLabels[1]);
                            break;
                }

            }
        }
    }
    private void handleUpdateKeys() {
        repaintRequested = 1;

        // Scrolls in 5 px steps, and only when the content is taller than the panel.
        if ((keyUp || upAltPressed) && contentHeight > panelHeight) {
            repaintRequested = 1;
            scrollText(135, -5);
        }

        if ((downKey || downAltPressed) && contentHeight > panelHeight) {
            repaintRequested = 1;
            scrollText(135, 5);
        }

        if (backHeld) // если бэк хелд
        {
            repaintRequested = 1;
            clearKeys();
            
            // With quitOnBack set, back quits. Otherwise the saved panel sizes, scroll
            // offsets, screen mode and clip are restored before returning to the previous screen.
            if (quitOnBack) {
                fighters.quit();
            } else {
                panelWidth = savedPanelWidth;
                panelHeight = savedPanelHeight;
                panelScrollY = savedScrollY;
                scrollThumbY = savedThumbY;
                contentHeight = savedContentHeight;
                
                FontRenderer.setFont(savedFont);
                FontRenderer.setRenderBox(savedX, savedY, savedW, savedH);
                
                nextState = lastScreenState;
            }
        }

        if (fireKey)  {
            repaintRequested = 1;
            clearKeys();

            // A failing platformRequest is ignored, and quit runs in either case.
            try {
                fighters.platformRequest(exitUrl);
            } catch (Exception e) {
            }
            fighters.quit();
        }

    }
    private void handleFriendsKeys() {
        repaintRequested = 1;

        if (!waitingForServer) {
            if (inSubMenu || finished) {
                if (finished) {
                    if (backHeld) {
                        repaintRequested = 1;
                        clearKeys();

                        finished = false;
                    }

                    if (fireKey) {
                        repaintRequested = 1;
                        clearKeys();

                        finished = false;
                    }
                } else {
                    if (backHeld) {
                        repaintRequested = 1;
                        clearKeys();

                        inSubMenu = false;
                    }

                    // The action uses the menuSlot chosen before this tick, because up and down
                    // are handled after it.
                    if (fireHeld || fireKeyAlt || fireKey) {
                        repaintRequested = 1;
                        clearKeys();

                        inSubMenu = false;

                        // menuIndex 60 shows friendList and 61 shows enemyList. selectedRow is
                        // 1-based, and 0 means the list is empty.
                        Vector vector = (menuIndex == 60) ? friendList : enemyList;

                        ListEntry entry = (ListEntry) vector.elementAt(selectedRow - 1);

                        // Four entries: two ListEntry kinds, removal, and a new letter that uses
                        // menuIndex as the form code.
                        switch (subMenuIndex) {
                            case 0:
                                storeEntry(new ListEntry(this, entry.id, entry.name, 1, entry.category, connectResult));
                                break;

                            case 1:
                                storeEntry(new ListEntry(this, entry.id, entry.name, 2, entry.category, connectResult));
                                break;

                            case 2:
                                deleteEntry(entry.id, menuIndex == 60);

                                // The cursor moves back only if the list is now shorter than the
                                // cursor position.
                                if (selectedRow > vector.size()) {
                                    selectedRow--;
                                }
                                break;

                            case 3:
                                recipientId = entry.id;

                                fighters.showForm("Письмо для " + entry.name, "", menuIndex, menuLabels[0], menuLabels[1]);
                                break;
                        }

                    }

                    if (keyUp || upAltPressed) {
                        if (subMenuIndex > 0) {
                            subMenuIndex--;
                        } else {
                            subMenuIndex = 3;
                        }

                        clearKeys();
                        repaintRequested = 1;
                    }

                    if (downKey || downAltPressed) {
                        if (subMenuIndex < 3) {
                            subMenuIndex++;
                        } else {
                            subMenuIndex = 0;
                        }

                        clearKeys();
                        repaintRequested = 1;
                    }

                }
            } else {
                if (keyUp || upAltPressed) {
                    if (selectedRow > 1) {
                        selectedRow--;
                    }

                    clearKeys();
                    repaintRequested = 1;
                }

                if (downKey || downAltPressed) {
                    Vector vector = (menuIndex == 60) ? friendList : enemyList;

                    if (selectedRow < vector.size()) {
                        selectedRow++;
                    }

                    clearKeys();
                    repaintRequested = 1;
                }

                if (keyLeft || leftAltPressed || keyRight || rightAltPressed) {
                    chatScroll = 0;
                    panelScrollY = 0;
                    scrollThumbY = 0;

                    repaintRequested = 1;
                    clearKeys();

                    selectedRow = 0;

                    // список вкладки, на которую переключаемся
                    Vector vector = (menuIndex != 60) ? friendList : enemyList;

                    // The other tab's list is read before menuIndex flips. The cursor lands on
                    // that list's first entry, or stays 0 if it is empty.
                    if (vector.size() > 0) {
                        selectedRow = 1;
                    }

                    // Toggles between tabs 60 and 61.
                    menuIndex = (menuIndex == 60) ? 61 : 60;
                }

                if (backHeld) {
                    repaintRequested = 1;
                    clearKeys();

                    nextState = lastScreenState;
                }

                if (fireKey) {
                    repaintRequested = 1;
                    clearKeys();

                    Vector vector = (menuIndex == 60) ? friendList : enemyList;

                    // The sub menu opens only while the cursor is on an existing entry.
                    if (vector.size() > 0 && selectedRow > 0 && selectedRow <= vector.size()) {
                        subMenuIndex = 0;
                        inSubMenu = true;
                    }
                }
            }
        } else {
            tickAnimation();
        }
    }
    private void handleMailKeys() {
        repaintRequested = 1;

        if (!waitingForServer) {
            if (inSubMenu) {
                if (backHeld) {
                    repaintRequested = 1;
                    clearKeys();

                    inSubMenu = false;
                }

                if (fireHeld || fireKeyAlt || fireKey) {
                    repaintRequested = 1;
                    clearKeys();

                    inSubMenu = false;

                    // selectedRow is 1-based into mailList.
                    currentMail = (IncomingMail) mailList.elementAt(selectedRow - 1);
                    
                    switch (subMenuIndex) {
                        case 0:
                            fighters.showFormRead("Письмо от " + currentMail.senderName, currentMail.text, menuLabels[1]);
                            break;

                        case 1:
                            // Reply is offered only for a positive sender id.
                            if (currentMail.senderId > 0) {
                                recipientId = currentMail.senderId;

                                fighters.showForm("Письмо для " + currentMail.senderName, "", 60, menuLabels[0], menuLabels[1]);
                            }
                            break;

                        case 2:
                            // Packet 19 is built while selectedRow still points at the message
                            // being removed.
                            buildPacket(19);

                            mailList.removeElementAt(selectedRow - 1);

                            // Clamps the cursor to the shorter list; it becomes 0 when the last
                            // message is removed.
                            if (selectedRow > mailList.size()) {
                                selectedRow = mailList.size();
                            }
                            break;
                    }

                }

                if (keyUp || upAltPressed) {
                    if (subMenuIndex > 0) {
                        subMenuIndex--;
                    } else {
                        subMenuIndex = 2;
                    }

                    clearKeys();
                    repaintRequested = 1;
                }

                if (downKey || downAltPressed) {
                    if (subMenuIndex < 2) {
                        subMenuIndex++;
                    } else {
                        subMenuIndex = 0;
                    }

                    clearKeys();
                    repaintRequested = 1;
                }
            } else {
                if (keyUp || upAltPressed) {
                    if (selectedRow > 1) {
                        selectedRow--;
                    }

                    clearKeys();
                    repaintRequested = 1;
                }

                if (downKey || downAltPressed) {
                    if (selectedRow < mailList.size()) {
                        selectedRow++;
                    }

                    clearKeys();
                    repaintRequested = 1;
                }

                if (backHeld) {
                    repaintRequested = 1;
                    clearKeys();

                    // Back from this list always returns to state 8.
                    nextState = 8;
                }

                if (fireKey) {
                    repaintRequested = 1;
                    clearKeys();

                    if (mailList.size() > 0 && selectedRow > 0 && selectedRow <= mailList.size()) {
                        subMenuIndex = 0;
                        inSubMenu = true;
                    }
                }
            }
        } else {
            tickAnimation();
        }
    }
    public final void paint(Graphics g) {
        try {
            FontRenderer.setGraphics(g);

            // The previous frame's time must be copied before currentTime is overwritten, so
            // deathTime always trails currentTime by one paint call.
            deathTime = currentTime;
            currentTime = System.currentTimeMillis();

            // Each nextState value selects one screen. States 12 to 18 share the info page, and
            // any other value draws only the overlays.
            switch (nextState) {
                case 1:
                    drawFirstLogo(g);
                    break;
                case 2:
                    drawLogo(g);
                    break;
                case 3:
                    drawSplash(g);
                    break;
                case 4:
                    drawLoginMenu(g);
                    break;
                case 5:
                    drawRegisterMenu(g);
                    break;
                case 6:
                    drawCharacterSelect(g);
                    break;
                case 7:
                    drawMainMenu(g);
                    break;
                case 8:
                    drawStatsScreen(g);
                    break;
                case 9:
                    drawInventory(g);
                    break;
                case 10:
                    drawAccount(g);
                    break;
                case 11:
                    drawGuide(g);
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                    drawInfoPage(g);
                    break;
                case 19:
                    drawGloryTop(g);
                    break;
                case 20:
                    drawGloryRecent(g);
                    break;
                case 21:
                    drawSettings(g);
                    break;
                case 22:
                    drawBattleHall(g);
                    break;
                case 23:
                    drawChat(g);
                    break;
                case 24:
                    drawShop(g);
                    break;
                case 25:
                    drawBattleScreen(g);
                    break;
                case 26:
                    drawLoadingScreen(g);
                    break;
                case 27:
                    drawPlayersScreen(g);
                    break;
                case 28:
                    drawCreateBattleScreen(g);
                    break;
                case 29:
                    drawFindBattleScreen(g);
                    break;
                case 30:
                    drawBattleSlotsScreen(g);
                    break;
                case 31:
                    drawBattleListScreen(g);
                    break;
                case 32:
                    drawJoinBattleScreen(g);
                    break;
                case 33:
                    drawShopGoodsScreen(g);
                    break;
                case 34:
                    drawInfoScreen(g);
                    break;
                case 35:
                    drawUpdateScreen(g);
                    break;
                case 36:
                    drawFriendsScreen(g);
                    break;
                case 37:
                    drawMailScreen(g);
                    break;
            }

            // Overlay and blink are drawn after the screen so they appear on top. An exception
            // anywhere in this method ends the frame without them.
            if (transition != 0) {
                paintOverlay(g);
            }

            if (unreadMailCount > 0) {
                paintBlink(g);
            }

        }  catch (Exception ex) {
        }
    }
    private void paintOverlay(Graphics g) {

        // transition counts from 1: values 1..12 select alertTexts[0..11], and 0 means no overlay,
        // which paint filters out.
        confirmText = alertTexts[transition - 1];

        drawInfoPanel(g, 0, 1);
        
        // Draws a strip of frame 18 across the full 176 px width, placed from the heights of
        // frames 2, 16 and 18.
        drawTiledX(g, 0, 220 - mainLayout.regionH[2] + mainLayout.regionH[16] - mainLayout.regionH[18], 176, mainLayout.image, mainLayout.srcX[18], mainLayout.srcY[18], mainLayout.regionW[18], mainLayout.regionH[18], false);
        drawMenuWithLabel(g, menuLabels[20], false);

    }
    private void paintBlink(Graphics g) {
        // Shown only in two of every three phases. With blinkPeriod 300 the image is hidden for
        // 0–299 ms after blinkStart, drawn for 300–899 ms, hidden again for 900–1199 ms, and so
        // on. Nothing is drawn while blinkStart is 0 or before the clock has passed it.
        if (unreadMailImage == null || blinkStart == 0L || currentTime <= blinkStart || ((currentTime - blinkStart) / blinkPeriod) % 3L == 0L) {
            return;
        }

        // Anchor 17 is HCENTER | TOP, so the image is centred horizontally on half the width of
        // frame 19.
        g.drawImage(unreadMailImage, 0 + mainLayout.regionW[19] / 2, 0, 17);
    }    
    /**
     * animFrame indexes the five-entry tile arrays, so it must stay in 0..4.
     */
    private void drawWaitAnimation(Graphics g) {
        clipScreen(g);
        g.setColor(0xFFFFFF);
        // The tile is centred on (88,110), the middle of the 176x220 screen, with a 5-pixel
        // margin. For example, a 40x30 tile gives a box at (63,90) sized 50x40. drawRect then
        // outlines it, reaching one pixel further right and down.
        g.fillRect(88 - this.tileW[this.animFrame] / 2 - 5, 110 - this.heights[this.animFrame] / 2 - 5, this.tileW[this.animFrame] + 10, this.heights[this.animFrame] + 10);
        g.setColor(0);
        g.drawRect(88 - this.tileW[this.animFrame] / 2 - 5, 110 - this.heights[this.animFrame] / 2 - 5, this.tileW[this.animFrame] + 10, this.heights[this.animFrame] + 10);
        drawImageRegion(g, this.busyImage, 88 - this.tileW[this.animFrame] / 2, 110 - this.heights[this.animFrame] / 2, this.offsetX[this.animFrame], this.offsetY[this.animFrame], this.tileW[this.animFrame], this.heights[this.animFrame]);
    }
    /**
     * imageIndex picks one of the three buttonImages. The text area starts 5 pixels right of the
     * image and always ends at x=166, whatever the image width. The caller's clip is saved and
     * restored.
     */
    private void drawInfoPanel(Graphics g, int barStyle, int imageIndex) {
        int osx = g.getClipX();
        int osy = g.getClipY();
        int osw = g.getClipWidth();
        int osh = g.getClipHeight();
        FontRenderer.setFont(0x01);
        FontRenderer.setLetterSpacing(2);
        FontRenderer.setLineSpacing(2);
        drawPanel(g, 5, 70, 166, 60, 52, 0, barStyle, false);
        // Anchor 20 is TOP|LEFT, so the image's top-left corner lands at (13,80).
        g.drawImage(this.buttonImages[imageIndex], 13, 80, 20);
        g.setClip(18 + this.buttonImages[imageIndex].getWidth(), 77, 148 - this.buttonImages[imageIndex].getWidth(), 60);
        FontRenderer.setRenderBox(18 + this.buttonImages[imageIndex].getWidth(), 77, 148 - this.buttonImages[imageIndex].getWidth(), 60);
        FontRenderer.drawTextBox(this.confirmText, 0, 17, true);
        g.setClip(osx, osy, osw, osh);
    }
    /**
     * The top band is filled from barImages 0 or 2 and the bottom band from 1 or 3. Style 0 picks
     * the first of each pair and any other value picks the second. Each band is clipped so its
     * tiles cannot spill into the other.
     */
    private void drawPanel(Graphics g, int digitIndex, int x, int y, int width, int topHeight, int bottomHeight, int style) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        g.setClip(x, y, width, topHeight);
        fillTiledImage(g, this.barImages[style == 0 ? 0 : 2], x, y, width, topHeight);
        g.setClip(x, y + topHeight, width, bottomHeight);
        Image current;
        // The third argument is the end x, x + width, not a width.
        drawTiledX(g, x, y + topHeight, x + width, current = this.barImages[style == 0 ? 1 : 3], 0, 0, current.getWidth(), current.getHeight(), true);
        // The clip is widened to the whole panel so the digit, centred with anchor 3
        // (HCENTER|VCENTER), can cross both bands. digitIndex must be 0..5.
        g.setClip(x, y, width, bottomHeight + topHeight);
        g.drawImage(this.digitImages[digitIndex], x + width / 2, y + (bottomHeight + topHeight) / 2, 3);
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }
    /**
     * Draws one row of tiles from x up to, but not including, the end x passed as endX. tileWidth
     * and height give the source tile size. Whole tiles are drawn while one more still ends
     * strictly before the end, then the rest is drawn as a narrower tile. Nothing is drawn when
     * the end is at or left of x.
     */
    private static void drawTiledX(Graphics g, int x, int y, int endX, Image currentImage, int srcX, int srcY, int tileWidth, int height, boolean stretchToWidth) {
        if (!stretchToWidth) {
            while (x + tileWidth < endX) {
                g.drawRegion(currentImage, srcX, srcY, tileWidth, height, 0, x, y, 20);
                x += tileWidth;
            }
            if (endX - x > 0) {
                g.drawRegion(currentImage, srcX, srcY, endX - x, height, 0, x, y, 20);
            }
        } else {
            // start inside the tile so the pattern lines up with the image grid
            int localSrcX = x - (x / currentImage.getWidth() * currentImage.getWidth());
            while (x + tileWidth - localSrcX < endX) {
                g.drawRegion(currentImage, srcX + localSrcX, srcY, tileWidth - localSrcX, height, 0, x, y, 20);
                x += tileWidth - localSrcX;
                // Only the first tile is offset; every later tile is drawn from srcX.
                localSrcX = 0;
            }
            // the rest, read from srcX + localSrcX when no whole tile was drawn
            if (endX - x > 0) {
                g.drawRegion(currentImage, srcX + localSrcX, srcY, endX - x, height, 0, x, y, 20);
            }
        }
    }
    /**
     * This is the vertical form of drawTiledX. The third argument is the end y, not a width; tileWidth
     * is the tile width and height the tile height. The last row is cut to end minus y, and
     * nothing is drawn if the end is at or above y.
     */
    private static void drawTiledY(Graphics g, int x, int y, int endY, Image currentImage, int srcX, int srcY, int tileWidth, int height) {
        while (y + height < endY) {
            g.drawRegion(currentImage, srcX, srcY, tileWidth, height, 0, x, y, 20);
            y += height;
        }
        if (endY - y > 0) {
            g.drawRegion(currentImage, srcX, srcY, tileWidth, endY - y, 0, x, y, 20);
        }
    }
    /**
     * Fills nothing. It only selects black and resets the clip to the full 176x220 screen.
     */
    private static void clearScreen(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 176, 220);
    }
    /**
     * Builds a bar from three source pieces in srcX/srcY/srcWidth/barSizes: index 0 is the left
     * cap at x, index 2 is the right cap ending at endX, and index 1 is tiled between them. For
     * example, x=10 and endX=100 with 8-pixel caps and a 16-pixel middle fill 18..92 with whole
     * tiles at 18, 34, 50 and 66, then a 10-pixel remainder. If endX - x is less than both caps
     * together, the caps overlap and no middle is drawn.
     */
    private void drawBar(Graphics g, Image currentImage, int x, int y, int endX) {
        g.drawRegion(currentImage, this.srcX[0], this.srcY[0], this.srcWidth[0], this.barSizes[0], 0, x, y, 20);
        g.drawRegion(currentImage, this.srcX[2], this.srcY[2], this.srcWidth[2], this.barSizes[2], 0, endX - this.srcWidth[2], y, 20);
        drawTiledX(g, x + this.srcWidth[0], y, endX - this.srcWidth[2], currentImage, this.srcX[1], this.srcY[1], this.srcWidth[1], this.barSizes[1], false);
    }
    /**
     * splitX is the panel width. The left variant covers x 0..splitX with the even mainLayout
     * parts, and the right variant mirrors it over 176-splitX..176 with the odd parts. Parts 16
     * and 17 are tiled along the bottom and just above the bar.
     */
    private void drawMenuWithLabel(Graphics g, String str, boolean isLeftAligned) {
        int sideWidth = this.splitX;
        int osx = g.getClipX();
        int osy = g.getClipY();
        int ow = g.getClipWidth();
        int oh = g.getClipHeight();
        int startX;
        int endX;
        int y;
        if (isLeftAligned) {
            // left side panel
            this.mainLayout.drawPart(g, 0, 0, 220 - this.mainLayout.regionH[0]);
            this.mainLayout.drawPart(g, 2, this.mainLayout.regionW[0], 220 - this.mainLayout.regionH[2]);
            this.mainLayout.drawPart(g, 4, this.mainLayout.regionW[0], 220 - this.mainLayout.regionH[2] - this.mainLayout.regionH[4] - barSizes[0]);
            this.mainLayout.drawPart(g, 6, this.mainLayout.regionW[0], 220 - this.mainLayout.regionH[2] - barSizes[0]);
            this.mainLayout.drawPart(g, 8, this.mainLayout.regionW[0], 220 - this.mainLayout.regionH[2] - this.mainLayout.regionH[8]);
            this.mainLayout.drawPart(g, 10, sideWidth - this.mainLayout.regionW[10], 220 - this.mainLayout.regionH[2] + this.mainLayout.regionH[16] - this.mainLayout.regionH[10]);
            this.mainLayout.drawPart(g, 14, sideWidth - this.mainLayout.regionW[10] - this.mainLayout.regionW[14], 220 - this.mainLayout.regionH[2] + this.mainLayout.regionH[16] - this.mainLayout.regionH[14]);
            this.mainLayout.drawPart(g, 12, sideWidth - this.mainLayout.regionW[10] - this.mainLayout.regionW[12], 220 - this.mainLayout.regionH[2] + this.mainLayout.regionH[16] - this.mainLayout.regionH[10]);
            drawTiledX(g, this.mainLayout.regionW[0] + this.mainLayout.regionW[2], 220 - this.mainLayout.regionH[2], sideWidth - this.mainLayout.regionW[10] - this.mainLayout.regionW[14], this.mainLayout.image, this.mainLayout.srcX[16], this.mainLayout.srcY[16], this.mainLayout.regionW[16], this.mainLayout.regionH[16], false);
            drawTiledX(g, this.mainLayout.regionW[0] + this.mainLayout.regionW[4], 220 - this.mainLayout.regionH[2] - barSizes[0] - this.mainLayout.regionH[17], sideWidth - this.mainLayout.regionW[10] - this.mainLayout.regionW[12], this.mainLayout.image, this.mainLayout.srcX[17], this.mainLayout.srcY[17], this.mainLayout.regionW[17], this.mainLayout.regionH[17], false);
            // The bar sits barSizes[0] above the bottom part, while the label below is clipped to
            // barSizes[1].
            y = 220 - this.mainLayout.regionH[2] - barSizes[0];
            startX = this.mainLayout.regionW[0];
            endX = sideWidth - this.mainLayout.regionW[10];
        } else {
            // right side panel
            this.mainLayout.drawPart(g, 1, 176 - this.mainLayout.regionW[1], 220 - this.mainLayout.regionH[1]);
            this.mainLayout.drawPart(g, 3, 176 - this.mainLayout.regionW[1] - this.mainLayout.regionW[3], 220 - this.mainLayout.regionH[3]);
            this.mainLayout.drawPart(g, 5, 176 - this.mainLayout.regionW[1] - this.mainLayout.regionW[5], 220 - this.mainLayout.regionH[3] - this.mainLayout.regionH[5] - barSizes[0]);
            this.mainLayout.drawPart(g, 7, 176 - this.mainLayout.regionW[1] - this.mainLayout.regionW[7], 220 - this.mainLayout.regionH[3] - barSizes[0]);
            this.mainLayout.drawPart(g, 9, 176 - this.mainLayout.regionW[1] - this.mainLayout.regionW[9], 220 - this.mainLayout.regionH[3] - this.mainLayout.regionH[9]);
            this.mainLayout.drawPart(g, 11, 176 - sideWidth, 220 - this.mainLayout.regionH[3] + this.mainLayout.regionH[16] - this.mainLayout.regionH[11]);
            this.mainLayout.drawPart(g, 15, 176 - sideWidth + this.mainLayout.regionW[11], 220 - this.mainLayout.regionH[3] + this.mainLayout.regionH[16] - this.mainLayout.regionH[15]);
            this.mainLayout.drawPart(g, 13, 176 - sideWidth + this.mainLayout.regionW[11], 220 - this.mainLayout.regionH[3] + this.mainLayout.regionH[16] - this.mainLayout.regionH[11]);
            drawTiledX(g, 176 - sideWidth + this.mainLayout.regionW[11] + this.mainLayout.regionW[15], 220 - this.mainLayout.regionH[3], 176 - this.mainLayout.regionW[1] - this.mainLayout.regionW[3], this.mainLayout.image, this.mainLayout.srcX[16], this.mainLayout.srcY[16], this.mainLayout.regionW[16], this.mainLayout.regionH[16], false);
            drawTiledX(g, 176 - sideWidth + this.mainLayout.regionW[11] + this.mainLayout.regionW[13], 220 - this.mainLayout.regionH[3] - barSizes[0] - this.mainLayout.regionH[17], 176 - this.mainLayout.regionW[1] - this.mainLayout.regionW[5], this.mainLayout.image, this.mainLayout.srcX[17], this.mainLayout.srcY[17], this.mainLayout.regionW[17], this.mainLayout.regionH[17], false);
            y = 220 - this.mainLayout.regionH[3] - barSizes[0];
            startX = 176 - sideWidth + this.mainLayout.regionW[11];
            endX = 176 - this.mainLayout.regionW[1];
        }
        int labelX = startX;
        int labelWidth = endX - startX;
        drawBar(g, this.cursorImage, startX, y, endX);
        FontRenderer.setFont(0x01);
        FontRenderer.setLetterSpacing(2);
        FontRenderer.setLineSpacing(2);
        g.setClip(labelX, y, labelWidth, barSizes[1]);
        FontRenderer.drawString(str, labelX + labelWidth / 2, y + barSizes[1] / 2 - FontRenderer.getLineHeight() / 2, 0x11);
        g.setClip(osx, osy, ow, oh);
    }
    /**
     * x,y is the top-left corner and width,height the full outer size. The frame is built from
     * menuLayout parts 0-15 plus bottomMenu trims. The interior is filled last with a solid colour
     * over a rectangle that leaves out the top and bottom borders and the widths of parts 2 and 4.
     */
    private void drawWindow(Graphics g, int x, int y, int width, int height) {
        this.menuLayout.drawPart(g, 0, x, y);
        this.menuLayout.drawPart(g, 1, x + this.menuLayout.regionW[0], y);
        this.menuLayout.drawPart(g, 2, x, y + this.menuLayout.regionH[0]);
        this.menuLayout.drawPart(g, 9, x + this.menuLayout.regionW[2], y + this.menuLayout.regionH[0]);
        this.menuLayout.drawPart(g, 3, x + width - this.menuLayout.regionW[4] - this.menuLayout.regionW[10], y + this.menuLayout.regionH[0] - this.menuLayout.regionH[3]);
        drawTiledX(g, x + this.menuLayout.regionW[0] + this.menuLayout.regionW[1], y + this.menuLayout.regionH[0] - this.menuLayout.regionH[13], x + width - this.menuLayout.regionW[4] - this.menuLayout.regionW[10], this.menuLayout.image, this.menuLayout.srcX[13], this.menuLayout.srcY[13], this.menuLayout.regionW[13], this.menuLayout.regionH[13], false);
        this.menuLayout.drawPart(g, 4, x + width - this.menuLayout.regionW[4], y + this.menuLayout.regionH[0]);
        this.menuLayout.drawPart(g, 10, x + width - this.menuLayout.regionW[4] - this.menuLayout.regionW[10], y + this.menuLayout.regionH[0]);
        this.menuLayout.drawPart(g, 5, x, y + height - this.menuLayout.regionH[5]);
        this.menuLayout.drawPart(g, 6, x + this.menuLayout.regionW[5], y + height - this.menuLayout.regionH[6]);
        drawTiledX(g, x + this.menuLayout.regionW[5] + this.menuLayout.regionW[6], y + height - this.menuLayout.regionH[6], x + width - this.menuLayout.regionW[8] - this.menuLayout.regionW[7], this.menuLayout.image, this.menuLayout.srcX[16], this.menuLayout.srcY[16], this.menuLayout.regionW[16], this.menuLayout.regionH[16], false);
        this.menuLayout.drawPart(g, 8, x + width - this.menuLayout.regionW[8], y + height - this.menuLayout.regionH[8]);
        this.menuLayout.drawPart(g, 7, x + width - this.menuLayout.regionW[8] - this.menuLayout.regionW[7], y + height - this.menuLayout.regionH[7]);
        this.menuLayout.drawPart(g, 11, x + this.menuLayout.regionW[5], y + height - this.menuLayout.regionH[6] - this.menuLayout.regionH[11]);
        this.menuLayout.drawPart(g, 12, x + width - this.menuLayout.regionW[8] - this.menuLayout.regionW[12], y + height - this.menuLayout.regionH[7] - this.menuLayout.regionH[12]);
        // Both side edges are tiled down to the top of the bottom corners, parts 5 and 8.
        drawTiledY(g, x + this.menuLayout.regionW[2] - this.menuLayout.regionW[14], y + this.menuLayout.regionH[0] + this.menuLayout.regionH[2], y + height - this.menuLayout.regionH[5], this.menuLayout.image, this.menuLayout.srcX[14], this.menuLayout.srcY[14], this.menuLayout.regionW[14], this.menuLayout.regionH[14]);
        drawTiledY(g, x + width - this.menuLayout.regionW[4], y + this.menuLayout.regionH[0] + this.menuLayout.regionH[4], y + height - this.menuLayout.regionH[8], this.menuLayout.image, this.menuLayout.srcX[15], this.menuLayout.srcY[15], this.menuLayout.regionW[15], this.menuLayout.regionH[15]);
        this.bottomMenu.drawPart(g, 0, x + this.menuLayout.regionW[2], y + this.menuLayout.regionH[0]);
        this.bottomMenu.drawPart(g, 1, x + width - this.menuLayout.regionW[4] - this.bottomMenu.regionW[1], y + this.menuLayout.regionH[0]);
        drawTiledX(g, x + this.menuLayout.regionW[2] + this.bottomMenu.regionW[0], y + this.menuLayout.regionH[0], x + width - this.menuLayout.regionW[4] - this.bottomMenu.regionW[1], this.bottomMenu.image, this.bottomMenu.srcX[2], this.bottomMenu.srcY[2], this.bottomMenu.regionW[2], this.bottomMenu.regionH[2], false);
        this.bottomMenu.drawPart(g, 3, x + this.menuLayout.regionW[2], y + height - this.menuLayout.regionH[6] - this.bottomMenu.regionH[3]);
        this.bottomMenu.drawPart(g, 4, x + width - this.menuLayout.regionW[4] - this.bottomMenu.regionW[4], y + height - this.menuLayout.regionH[6] - this.bottomMenu.regionH[4]);
        drawTiledX(g, x + this.menuLayout.regionW[2] + this.bottomMenu.regionW[3], y + height - this.menuLayout.regionH[6] - this.bottomMenu.regionH[5], x + width - this.menuLayout.regionW[4] - this.bottomMenu.regionW[4], this.bottomMenu.image, this.bottomMenu.srcX[5], this.bottomMenu.srcY[5], this.bottomMenu.regionW[5], this.bottomMenu.regionH[5], false);
        this.bottomMenu.drawPart(g, 6, x + this.menuLayout.regionW[2], y + height - this.menuLayout.regionH[6] - this.bottomMenu.regionH[3] - this.bottomMenu.regionH[6]);
        this.bottomMenu.drawPart(g, 7, x + width - this.menuLayout.regionW[4] - this.bottomMenu.regionW[7], y + height - this.menuLayout.regionH[6] - this.bottomMenu.regionH[3] - this.bottomMenu.regionH[7]);
        drawTiledX(g, x + this.menuLayout.regionW[2] + this.bottomMenu.regionW[3], y + height - this.menuLayout.regionH[6] - this.bottomMenu.regionH[5] - this.bottomMenu.regionH[8], x + width - this.menuLayout.regionW[4] - this.bottomMenu.regionW[7], this.bottomMenu.image, this.bottomMenu.srcX[8], this.bottomMenu.srcY[8], this.bottomMenu.regionW[8], this.bottomMenu.regionH[8], false);
        g.setColor(9242119);
        g.fillRect(x + this.menuLayout.regionW[2], y + this.menuLayout.regionH[0] + this.bottomMenu.regionH[0], width - this.menuLayout.regionW[2] - this.menuLayout.regionW[4], height - this.bottomMenu.regionH[0] - this.bottomMenu.regionH[3] - this.bottomMenu.regionH[8] - this.menuLayout.regionH[0] - this.menuLayout.regionH[6]);
    }
    private void drawDialog(Graphics g) {
        // This window is fixed to span x 27..145 and y 25..163.
        drawWindow(g, 27, 25, 118, 138);
    }
    private void drawMessageBox(Graphics g, String str, int width, int x, int y, boolean isLabeled, boolean usePlainLayout, boolean overrideLayout) {
        int osx = g.getClipX();
        int osy = g.getClipY();
        int ow = g.getClipWidth();
        int oh = g.getClipHeight();
        int barX = x;
        int barY = y;
        this.boxPanel.drawPart(g, 1, barX, barY);
        this.boxPanel.drawPart(g, 3, barX + this.boxPanel.regionW[1], barY);
        this.boxPanel.drawPart(g, 4, barX + this.boxPanel.regionW[1], barY + this.boxPanel.regionH[3]);
        // The += inside the argument moves barY down by part 1's height before part 0 is drawn.
        // The calls for parts 2, 5, 7, 6, 10 and 8 are placed from this shifted value, so moving
        // this call moves them too.
        this.boxPanel.drawPart(g, 0, barX, barY += this.boxPanel.regionH[1]);
        this.boxPanel.drawPart(g, 2, barX + this.boxPanel.regionW[0], barY + this.boxPanel.regionH[0] - this.boxPanel.regionH[2]);
        this.boxPanel.drawPart(g, 5, barX + this.boxPanel.regionW[0], barY + this.boxPanel.regionH[0] - this.boxPanel.regionH[2] - this.boxPanel.regionH[5]);
        this.boxPanel.drawPart(g, 7, barX + width - this.boxPanel.regionW[7], barY - this.boxPanel.regionH[7]);
        this.boxPanel.drawPart(g, 6, barX + width - this.boxPanel.regionW[6], barY);
        this.boxPanel.drawPart(g, 10, barX + width - this.boxPanel.regionW[7] - this.boxPanel.regionW[10], barY - this.boxPanel.regionH[7]);
        this.boxPanel.drawPart(g, 8, barX + width - this.boxPanel.regionW[6] - this.boxPanel.regionW[8], barY + this.boxPanel.regionH[6] - this.boxPanel.regionH[8]);
        this.boxPanel.drawPart(g, 9, barX + width - this.boxPanel.regionW[6] - this.boxPanel.regionW[8] - this.boxPanel.regionW[9], y + this.boxPanel.regionH[0] + this.boxPanel.regionH[1] - this.boxPanel.regionH[2]);
        drawTiledX(g, x + this.boxPanel.regionW[0] + this.boxPanel.regionW[2], y + this.boxPanel.regionH[0] + this.boxPanel.regionH[1] - this.boxPanel.regionH[2], x + width - this.boxPanel.regionW[6] - this.boxPanel.regionW[8] - this.boxPanel.regionW[9], this.boxPanel.image, this.boxPanel.srcX[11], this.boxPanel.srcY[11], this.boxPanel.regionW[11], this.boxPanel.regionH[11], false);
        drawTiledX(g, x + this.boxPanel.regionW[1] + this.boxPanel.regionW[3], y + this.boxPanel.regionH[3] - this.boxPanel.regionH[12], x + width - this.boxPanel.regionW[7] - this.boxPanel.regionW[10], this.boxPanel.image, this.boxPanel.srcX[12], this.boxPanel.srcY[12], this.boxPanel.regionW[12], this.boxPanel.regionH[12], false);
        // barX and barY are reused as the bar origin: just below part 3, between parts 1 and 7.
        barY = y + this.boxPanel.regionH[3];
        int barStart = x + this.boxPanel.regionW[1];
        int barEnd = x + width - this.boxPanel.regionW[7];
        barX = barStart;
        int barWidth = barEnd - barStart;
        drawBar(g, isLabeled ? this.cursorImage : this.barBack, barX, barY, barEnd);
        // Layout parts are drawn 2 pixels outside the box on both sides. Parts 1 and 3 start at
        // ty, and parts 0 and 2 end at it.
        if (overrideLayout) {
            int ty = y + this.boxPanel.regionH[1];
            this.layout.drawPart(g, 1, x - 2 - this.layout.regionW[1], ty);
            this.layout.drawPart(g, 0, x - 2 - this.layout.regionW[0], ty - this.layout.regionH[0]);
            this.layout.drawPart(g, 3, x + width + 2, ty);
            this.layout.drawPart(g, 2, x + width + 2, ty - this.layout.regionH[2]);
        }
        FontRenderer.setFont(0x01);
        FontRenderer.setLetterSpacing(2);
        FontRenderer.setLineSpacing(2);
        // The label is clipped to the height of the bar's middle piece. The caller's clip is put
        // back at the end.
        g.setClip(barX, barY, barWidth, barSizes[1]);
        if (!usePlainLayout) {
            FontRenderer.drawString(str, barX + barWidth / 2, barY + barSizes[1] / 2 - FontRenderer.getLineHeight() / 2, 0x11);
        } else {
            g.setColor(0xFFFFFF);
            g.setFont(this.bodyFont);
            // Anchor 0x21 is HCENTER|BOTTOM, so a bottom half a font height below the bar centre
            // centres the line vertically.
            g.drawString(str, barX + barWidth / 2, barY + barSizes[1] / 2 + this.bodyFont.getHeight() / 2, 0x21);
        }
        g.setClip(osx, osy, ow, oh);
    }
    /**
     * portraitImg may be null. When it is given it is drawn first, so the buttonPanel parts paint
     * over its edges. Bit 0 of frameFlags adds layout parts 0 and 1 on the left, and bit 1 adds
     * parts 2 and 3 on the right; both bits may be set.
     */
    private void drawFrame(Graphics g, int x, int y, byte frameFlags, Image portraitImg) {
        int osx = g.getClipX();
        int osy = g.getClipY();
        int ow = g.getClipWidth();
        int oh = g.getClipHeight();
        if (portraitImg != null) {
            g.drawImage(portraitImg, x + this.buttonPanel.regionW[4], y + this.buttonPanel.regionH[0], 20);
        }
        int frameX = x;
        int frameY = y;
        this.buttonPanel.drawPart(g, 0, frameX, frameY);
        this.buttonPanel.drawPart(g, 1, frameX, frameY + this.buttonPanel.regionH[0]);
        this.buttonPanel.drawPart(g, 2, frameX + this.buttonPanel.regionW[0] - this.buttonPanel.regionW[2], frameY + this.buttonPanel.regionH[0]);
        this.buttonPanel.drawPart(g, 4, frameX, frameY + this.buttonPanel.regionH[0] + this.buttonPanel.regionH[1]);
        this.buttonPanel.drawPart(g, 3, frameX + this.buttonPanel.regionW[0] - this.buttonPanel.regionW[3], frameY + this.buttonPanel.regionH[0] + this.buttonPanel.regionH[2]);
        this.buttonPanel.drawPart(g, 6, frameX + this.buttonPanel.regionW[0] - this.buttonPanel.regionW[6], frameY + this.buttonPanel.regionH[0] + this.buttonPanel.regionH[2] + this.buttonPanel.regionH[3]);
        this.buttonPanel.drawPart(g, 5, frameX + this.buttonPanel.regionW[0] - this.buttonPanel.regionW[6] - this.buttonPanel.regionW[5], frameY + this.buttonPanel.regionH[0] + this.buttonPanel.regionH[2] + this.buttonPanel.regionH[3] + this.buttonPanel.regionH[6] - this.buttonPanel.regionH[5]);
        if ((frameFlags & 1) != 0) {
            // frameX is reused here to hold a y coordinate: the bottom of buttonPanel parts 0 and 1.
            frameX = y + this.buttonPanel.regionH[0] + this.buttonPanel.regionH[1];
            this.layout.drawPart(g, 1, x - 2 - this.layout.regionW[1], frameX);
            this.layout.drawPart(g, 0, x - 2 - this.layout.regionW[0], frameX - this.layout.regionH[0]);
        }
        if ((frameFlags & 2) != 0) {
            frameX = y + this.buttonPanel.regionH[0] + this.buttonPanel.regionH[1];
            this.layout.drawPart(g, 3, x + this.buttonPanel.regionW[0] + 2, frameX);
            this.layout.drawPart(g, 2, x + this.buttonPanel.regionW[0] + 2, frameX - this.layout.regionH[2]);
        }
        g.setClip(osx, osy, ow, oh);
    }
    private void drawFramedImage(Graphics g, int x, int y, byte arrowFlags, Image labelImage, int fillColor)
    {
        int tempClip[] = {
            g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()
        };
        // The label is filled and drawn before the frame parts so the frame overlaps its edges.
        // The fill covers only the image's own size.
        if(labelImage != null)
        {
            g.setColor(fillColor);
            g.fillRect(x + buttonPanel.regionW[4], y + buttonPanel.regionH[0], labelImage.getWidth(), labelImage.getHeight());
            g.drawImage(labelImage, x + buttonPanel.regionW[4], y + buttonPanel.regionH[0], 20);
        }
        buttonPanel.drawPart(g, 0, x, y);
        buttonPanel.drawPart(g, 1, x, y + buttonPanel.regionH[0]);
        buttonPanel.drawPart(g, 2, x + buttonPanel.regionW[0] - buttonPanel.regionW[2], y + buttonPanel.regionH[0]);
        buttonPanel.drawPart(g, 4, x, y + buttonPanel.regionH[0] + buttonPanel.regionH[1]);
        buttonPanel.drawPart(g, 3, x + buttonPanel.regionW[0] - buttonPanel.regionW[3], (y + buttonPanel.regionH[0] + buttonPanel.regionH[2]));
        buttonPanel.drawPart(g, 6, x + buttonPanel.regionW[0] - buttonPanel.regionW[6], (y + buttonPanel.regionH[0] + buttonPanel.regionH[2] + buttonPanel.regionH[3]));
        buttonPanel.drawPart(g, 5, x + buttonPanel.regionW[0] - buttonPanel.regionW[6] - buttonPanel.regionW[5], (y + buttonPanel.regionH[0] + buttonPanel.regionH[2] + buttonPanel.regionH[3] + buttonPanel.regionH[6]) - buttonPanel.regionH[5]);
        // Bit 1 of arrowFlags adds the arrow pair left of the frame and bit 2 the pair right of it;
        // both may be set. Each pair sits 2 pixels off the frame, split at arrowY.
        if((arrowFlags & 1) != 0)
        {
            int arrowY = y + buttonPanel.regionH[0] + buttonPanel.regionH[1];
            layout.drawPart(g, 1, (x - 2) - layout.regionW[1], arrowY);
            layout.drawPart(g, 0, (x - 2) - layout.regionW[0], arrowY - layout.regionH[0]);
        }
        if((arrowFlags & 2) != 0)
        {
            int arrowY = y + buttonPanel.regionH[0] + buttonPanel.regionH[1];
            layout.drawPart(g, 3, x + buttonPanel.regionW[0] + 2, arrowY);
            layout.drawPart(g, 2, x + buttonPanel.regionW[0] + 2, arrowY - layout.regionH[2]);
        }
        // Restore the caller's clip, since the parts may change it.
        g.setClip(tempClip[0], tempClip[1], tempClip[2], tempClip[3]);
    }
    private void drawPanel(Graphics g, int x, int y, int w, int h, int topHeight, int bottomHeight, int barStyle, boolean isButtonStyle)
    {
        int tempClip[] = {
            g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()
        };
        buttonPanel.drawPart(g, 7, x, y);
        buttonPanel.drawPart(g, 8, x, y + buttonPanel.regionH[7]);
        buttonPanel.drawPart(g, 9, x, (y + h) - buttonPanel.regionH[9]);
        buttonPanel.drawPart(g, 10, (x + w) - buttonPanel.regionW[10], y + buttonPanel.regionH[7] - buttonPanel.regionH[12]);
        buttonPanel.drawPart(g, 11, (x + w) - buttonPanel.regionW[11], y + h - buttonPanel.regionH[11]);
        if(isButtonStyle)
        {
            int arrowY = 0;
            arrowY = y + h / 2;
            layout.drawPart(g, 1, (x - 2) - layout.regionW[1], arrowY);
            layout.drawPart(g, 0, (x - 2) - layout.regionW[0], arrowY - layout.regionH[0]);
            layout.drawPart(g, 3, x + w + 2, arrowY);
            layout.drawPart(g, 2, x + w + 2, arrowY - layout.regionH[2]);
        }
        drawTiledX(g, x + buttonPanel.regionW[7], y + buttonPanel.regionH[7] - buttonPanel.regionH[12], (x + w) - buttonPanel.regionW[10], buttonPanel.image, buttonPanel.srcX[12], buttonPanel.srcY[12], buttonPanel.regionW[12], buttonPanel.regionH[12], false);
        drawTiledX(g, x + buttonPanel.regionW[9], (y + h) - buttonPanel.regionH[9], (x + w) - buttonPanel.regionW[11], buttonPanel.image, buttonPanel.srcX[15], buttonPanel.srcY[15], buttonPanel.regionW[15], buttonPanel.regionH[15], false);
        drawTiledY(g, x, y + buttonPanel.regionH[7] + buttonPanel.regionH[8], (y + h) - buttonPanel.regionH[9], buttonPanel.image, buttonPanel.srcX[13], buttonPanel.srcY[13], buttonPanel.regionW[13], buttonPanel.regionH[13]);
        drawTiledY(g, (x + w) - buttonPanel.regionW[14], (y + buttonPanel.regionH[7] + buttonPanel.regionH[10]) - buttonPanel.regionH[12], (y + h) - buttonPanel.regionH[11], buttonPanel.image, buttonPanel.srcX[14], buttonPanel.srcY[14], buttonPanel.regionW[14], buttonPanel.regionH[14]);
        int contentX = x + buttonPanel.regionW[8];
        int contentY = y + buttonPanel.regionH[7];
        int contentWidth = (w - buttonPanel.regionW[8]) - buttonPanel.regionW[10];
        g.setClip(contentX, contentY, contentWidth, topHeight);
        // The content is split vertically: topHeight pixels of the first bar image, then bottomHeight pixels
        // of the second just below it. A nonzero barStyle picks images 2 and 3 instead of 0 and 1.
        fillTiledImage(g, barImages[barStyle != 0 ? 2 : 0], contentX, contentY, contentWidth, topHeight);
        // A zero or negative bottomHeight leaves only the first band.
        if(bottomHeight > 0)
        {
            contentY += topHeight;
            g.setClip(contentX, contentY, contentWidth, bottomHeight);
            tileImageRow(g, barImages[barStyle != 0 ? 3 : 1], contentX, contentY, contentWidth, bottomHeight);
        }
        // Restore the clip captured on entry; the content bands changed it.
        g.setClip(tempClip[0], tempClip[1], tempClip[2], tempClip[3]);
    }
    private void drawDialogPanel(Graphics g, String title, String choice, int w, int x, int y, boolean hasRight, boolean hasLeft, boolean hasHighlight)
    {
        int tempClip[] = {
            g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()
        };
        int baseY = (y + panelSprites.regionH[5]) - panelSprites.regionH[4] + panelSprites.regionH[3] - panelSprites.regionH[2];
        int leftEdge = x + panelSprites.regionW[2] + panelSprites.regionW[3];
        panelSprites.drawPart(g, 1, leftEdge, baseY);
        panelSprites.drawPart(g, 0, leftEdge, baseY + panelSprites.regionH[1]);
        panelSprites.drawPart(g, 2, leftEdge - panelSprites.regionW[2], baseY);
        panelSprites.drawPart(g, 3, (leftEdge - panelSprites.regionW[2]) - panelSprites.regionW[3], (baseY + panelSprites.regionH[2]) - panelSprites.regionH[3]);
        panelSprites.drawPart(g, 4, leftEdge - panelSprites.regionW[2], (baseY + panelSprites.regionH[2]) - panelSprites.regionH[3]);
        panelSprites.drawPart(g, 5, (leftEdge - panelSprites.regionW[2]) + panelSprites.regionW[4], (baseY + panelSprites.regionH[2]) - panelSprites.regionH[3] + panelSprites.regionH[4] - panelSprites.regionH[5]);
        panelSprites.drawPart(g, 6, (leftEdge - panelSprites.regionW[2]) + panelSprites.regionW[4] + panelSprites.regionW[5], baseY + panelSprites.regionH[7] - panelSprites.regionH[6]);
        panelSprites.drawPart(g, 8, leftEdge + panelSprites.regionW[1], baseY);
        panelSprites.drawPart(g, 7, (leftEdge + panelSprites.regionW[1]) + panelSprites.regionW[8], baseY);
        panelSprites.drawPart(g, 9, leftEdge + panelSprites.regionW[1], (baseY + panelSprites.regionH[0] + panelSprites.regionH[1]) - panelSprites.regionH[9]);
        panelSprites.drawPart(g, 10, leftEdge + panelSprites.regionW[1], ((baseY + panelSprites.regionH[0] + panelSprites.regionH[1]) - panelSprites.regionH[9]) - panelSprites.regionH[10]);
        panelSprites.drawPart(g, 12, (x + w) - panelSprites.regionW[12], baseY);
        panelSprites.drawPart(g, 11, (x + w) - panelSprites.regionW[11], baseY + panelSprites.regionH[12]);
        panelSprites.drawPart(g, 13, ((x + w) - panelSprites.regionW[11]) - panelSprites.regionW[13], ((baseY + panelSprites.regionH[11]) + panelSprites.regionH[12]) - panelSprites.regionH[13]);
        panelSprites.drawPart(g, 14, (((x + w) - panelSprites.regionW[11]) - panelSprites.regionW[13]) - panelSprites.regionW[14], (baseY + panelSprites.regionH[0] + panelSprites.regionH[1]) - panelSprites.regionH[9]);
        panelSprites.drawPart(g, 15, ((x + w) - panelSprites.regionW[12]) - panelSprites.regionW[15], baseY);
        drawTiledX(g, leftEdge + panelSprites.regionW[1] + panelSprites.regionW[8] + panelSprites.regionW[7] + panelSprites.regionW[6], baseY, ((x + w) - panelSprites.regionW[12]) - panelSprites.regionW[15], panelSprites.image, panelSprites.srcX[7], panelSprites.srcY[7], panelSprites.regionW[7], panelSprites.regionH[7], false);
        int bottomY = baseY + ((panelSprites.regionH[0] + panelSprites.regionH[1]) - panelSprites.regionH[9]);
        drawTiledX(g, leftEdge + panelSprites.regionW[0] + panelSprites.regionW[9], bottomY, (x + w) - panelSprites.regionW[11] - panelSprites.regionW[13] - panelSprites.regionW[14], panelSprites.image, panelSprites.srcX[16], panelSprites.srcY[16], panelSprites.regionW[16], panelSprites.regionH[16], false);
        if(hasHighlight)
        {
            // At this point this equals baseY + heights[1], before baseY is reassigned below.
            int arrowY = (y + panelSprites.regionH[5]) - panelSprites.regionH[4] + panelSprites.regionH[3] - panelSprites.regionH[2] + panelSprites.regionH[1];
            layout.drawPart(g, 1, leftEdge - layout.regionW[1] - 2, arrowY);
            layout.drawPart(g, 0, leftEdge - layout.regionW[0] - 2, arrowY - layout.regionH[0]);
            layout.drawPart(g, 3, x + w + 2, arrowY);
            layout.drawPart(g, 2, x + w + 2, arrowY - layout.regionH[2]);
        }
        // From here baseY means the top of the filled choice box.
        baseY = y + panelSprites.regionH[5];
        int boxHeight = (panelSprites.regionH[3] - panelSprites.regionH[2]) - panelSprites.regionH[4];
        int boxWidth = panelSprites.regionW[4] + panelSprites.regionW[5];
        int boxX = x + panelSprites.regionW[3];
        g.setColor(7303279);
        g.fillRect(boxX, baseY, boxWidth, boxHeight);
        // barSizes[0] is the bar's rise above the bottom edge, and barSizes[1] is the height of
        // its text area.
        int barY = bottomY - barSizes[0];
        int barX = leftEdge + panelSprites.regionW[0];
        int barRight = (x + w) - panelSprites.regionW[11];
        int barWidth = barRight - barX;
        // hasRight picks the cursor image as bar background, otherwise the plain bar back. hasLeft
        // switches the title from FontRenderer to white bodyFont text.
        drawBar(g, hasRight ? cursorImage : barBack, barX, barY, barRight);
        FontRenderer.setFont(1);
        FontRenderer.setLetterSpacing(2);
        FontRenderer.setLineSpacing(2);
        g.setClip(barX, barY, barWidth, barSizes[1]);
        if(!hasLeft)
        {
            FontRenderer.drawString(title, barX + barWidth / 2, barY + barSizes[1] / 2 - FontRenderer.getLineHeight() / 2, 17);
        } else
        {
            g.setColor(0xffffff);
            g.setFont(bodyFont);
            // Anchor 33 is BOTTOM|HCENTER, so the bar centre plus half the font height centres the
            // system-font text vertically.
            g.drawString(title, barX + barWidth / 2, barY + barSizes[1] / 2 + bodyFont.getHeight() / 2, 33);
        }
        g.setClip(boxX, baseY, boxWidth, boxHeight);
        FontRenderer.setLineSpacing(2);
        FontRenderer.drawString(choice, boxX + boxWidth / 2, (baseY + boxHeight / 2) - FontRenderer.getLineHeight() / 2, 17);
        // Restore the clip captured on entry; the title and choice clips changed it.
        g.setClip(tempClip[0], tempClip[1], tempClip[2], tempClip[3]);
    }
    private void drawTitleBar(Graphics g, String title)
    {
        int tempClip[] = {
            g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()
        };
        int barY = 0;
        mainLayout.drawPart(g, 19, 0, 0);
        mainLayout.drawPart(g, 20, 0 + mainLayout.regionW[19], barY);
        // 176 is the screen width used throughout, as in clipScreen.
        mainLayout.drawPart(g, 21, 176 - mainLayout.regionW[21], barY);
        mainLayout.drawPart(g, 22, (176 - mainLayout.regionW[21]) - mainLayout.regionW[22], barY);
        drawTiledX(g, 0 + mainLayout.regionW[19] + mainLayout.regionW[20], barY, (176 - mainLayout.regionW[21]) - mainLayout.regionW[22], mainLayout.image, mainLayout.srcX[23], mainLayout.srcY[23], mainLayout.regionW[23], mainLayout.regionH[23], false);
        // A null or empty title draws only the bar.
        if(title != null && !title.equals(""))
        {
            int xStart = mainLayout.regionW[19] + mainLayout.regionW[20];
            int textWidth = (176 - mainLayout.regionW[21] - mainLayout.regionW[22]) - xStart;
            FontRenderer.setFont(0);
            FontRenderer.setLetterSpacing(0);
            FontRenderer.setLineSpacing(2);
            g.setClip(0 + xStart, 3, textWidth, FontRenderer.getLineHeight() + 2);
            FontRenderer.drawString(title, 0 + xStart + textWidth / 2, 3, 17);
        }
        g.setClip(tempClip[0], tempClip[1], tempClip[2], tempClip[3]);
    }
    private static void drawLabelBox(Graphics g, int width, int height, int x, int y, int color, String text, int textStyle, boolean drawBorder)
    {
        // The clip is left set to the box on return, so callers reset it. drawBorder fills the
        // whole box with color, not only an edge.
        g.setClip(x, y, width, height);
        if(drawBorder)
        {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }
        if(text != null && text.length() > 0)
        {
            FontRenderer.setFont(textStyle);
            FontRenderer.setLetterSpacing(2);
            FontRenderer.drawString(text, x + width / 2, y + height / 2 - FontRenderer.getLineHeight() / 2, 17);
        }
    }
    private void drawColoredLines(Graphics g, int x, int y, int width, int height, int dy, Font font, Font textFont, int color)
    {
        g.setClip(x, y, width, height);
        g.setFont(font);
        g.setColor(color);
        int ht = font.getHeight();
        int lineY = y + dy;
        for(int i = 0; i < chatCount; i++)
        {
            // Kind 0 uses the caller's color, kind 1 red, and any other value green (65280 is
            // 0x00FF00).
            if(chatKinds[i] == 0)
                g.setColor(color);
            else
            if(chatKinds[i] == 1)
                g.setColor(0xff0000);
            else
                g.setColor(65280);
            // Only lines overlapping the clip box are drawn, but hidden lines still advance lineY so
            // the dy scroll offset holds.
            if(lineY <= y + height && lineY + ht >= y)
            {
                g.setFont(font);
                g.drawString(chatLines[i], x, lineY, 4 | 0x10);
            }
            g.setFont(textFont);
            for(int j = 0; j < lineBreaks[i].length; j++)
            {
                if(lineBreaks[i][j] != -1)
                    if(j < lineBreaks[i].length - 1)
                    {
                        if(lineY <= y + height && lineY + ht >= y)
                            try
                            {
                                // The first segment continues the prefix line, so it is shifted
                                // right by the prefix width in the first font; later segments
                                // start at x. A break pair that substring rejects is skipped
                                // silently.
                                g.drawString(chatNames[i].substring(lineBreaks[i][j], lineBreaks[i][j + 1]), x + (j == 0 ? font.stringWidth(chatLines[i]) : 0), lineY, 4 | 0x10);
                            }
                            catch(Exception ex) { }
                    } else
                    if(lineY <= y + height && lineY + ht >= y)
                        try
                        {
                            g.drawString(chatNames[i].substring(lineBreaks[i][j]), x + (j == 0 ? font.stringWidth(chatLines[i]) : 0), lineY, 4 | 0x10);
                        }
                        catch(Exception ex) { }
                // The step uses the first font's height even though segments are drawn in textFont.
                // It also advances for -1 entries, so a -1 break still takes up a line. An entry
                // whose break array is empty draws its prefix without moving down, so the next
                // entry overlaps it.
                lineY += font.getHeight() + lineSpacing;
            }

        }

    }
    private void drawWrappedText(Graphics g, int x, int y, int width, int height, int dy, int downShift)
    {
        g.setClip(x, y, width, height);
        FontRenderer.setFont(1);
        FontRenderer.setLetterSpacing(2);
        FontRenderer.setLineSpacing(0);
        int fh = FontRenderer.getBaseLineHeight(1);
        // dy scrolls the text up. A positive downShift pushes it down; zero or negative downShift is ignored.
        int lineY = y - dy;
        if(downShift > 0)
            lineY += downShift;
        for(int i = 0; i < battleLogCount; i++)
        {
            for(int j = 0; j < battleLogBreaks[i].length; j++)
            {
                if(battleLogBreaks[i][j] != -1)
                    if(j < battleLogBreaks[i].length - 1)
                    {
                        if(lineY <= y + height && lineY + fh >= y)
                            FontRenderer.drawString(battleLogLines[i].substring(battleLogBreaks[i][j], battleLogBreaks[i][j + 1]), x + 0, lineY, 4 | 0x10);
                    } else
                    if(lineY <= y + height && lineY + fh >= y)
                        FontRenderer.drawString(battleLogLines[i].substring(battleLogBreaks[i][j]), x + 0, lineY, 4 | 0x10);
                // This uses the same break layout as the chat lines. Each entry of battleLogBreaks[i]
                // is a start offset into battleLogLines[i], the next entry ends the segment, the last
                // runs to the end, and -1 still takes a line. Unlike the chat drawing, a bad
                // offset here throws.
                lineY += fh + lineSpacing;
            }

        }

    }
    private static void tileImage(Graphics g, Image src, int x, int y, int width, int height)
    {
        if(src != null)
        {
            int sw = src.getWidth();
            int sh = src.getHeight();
            // One extra column and row cover a partial remainder. Cells whose cropped size is zero
            // or less are skipped.
            int mx = width / sw + 1;
            int my = height / sh + 1;
            for(int j = 0; j < my; j++)
            {
                for(int i = 0; i < mx; i++)
                {
                    int w = i * sw + sw > x + width ? (x + width) - i * sw : sw;
                    int h = j * sh + sh > y + height ? (y + height) - j * sh : sh;
                    if(h <= 0 || w <= 0)
                        continue;
                    g.drawRegion(src, 0, 0, w, h, 0, x + i * sw, y + j * sh, 20);
                }

            }

        }
    }
    private static void drawImageRegion(Graphics g, Image src, int x, int y, int sx, int sy, int sw, int sh)
    {
        g.drawRegion(src, sx, sy, sw, sh, 0, x, y, 20);
    }
    private static void fillTiledImage(Graphics g, Image src, int x, int y, int width, int height)
    {
        if(src != null)
        {
            int sw = src.getWidth();
            int sh = src.getHeight();
            // Tiles are aligned to a grid anchored at the screen origin, not at x, so neighbouring
            // fills line up. For x=37, width=40 and 16-pixel tiles, offsetX is 32 and three
            // columns are drawn at 32, 48 and 64. The first is cropped by left=5 and the last to
            // 77-64=13 pixels.
            int offsetX = x / sw * sw;
            int offsetY = y / sh * sh;
            int mx = (x - offsetX + width) / sw + 1;
            int my = (y - offsetY + height) / sh + 1;
            for(int j = 0; j < my; j++)
            {
                for(int i = 0; i < mx; i++)
                {
                    int left = 0;
                    int up = 0;
                    if(offsetX + i * sw < x)
                        left = x - offsetX - i * sw;
                    if(offsetY + j * sh < y)
                        up = y - offsetY - j * sh;
                    int w = offsetX + (i + 1) * sw > x + width ? (x + width) - (offsetX + i * sw) : sw;
                    int h = offsetY + (j + 1) * sh > y + height ? (y + height) - (offsetY + j * sh) : sh;
                    g.drawRegion(src, left, up, w - left, h - up, 0, offsetX + i * sw + left, offsetY + j * sh + up, 20);
                }

            }

        }
    }
    private static void tileImageRow(Graphics g, Image src, int x, int y, int width, int height)
    {
        if(src != null)
        {
            int sw = src.getWidth();
            int sh = src.getHeight();
            int offsetX = x / sw * sw;
            int mx = (x - offsetX + width) / sw + 1;
            // Only one row of whole images is drawn at y and height is not used, so the caller's
            // clip must crop the overhang, as drawPanel sets it before calling.
            for(int j = 0; j < 1; j++)
            {
                for(int i = 0; i < mx; i++)
                    g.drawImage(src, offsetX + i * sw, y + j * sh, 20);

            }

        }
    }
    private void drawFrameCorners(Graphics g, int x, int y, int height, int margin)
    {
        layout.drawPart(g, 4, (x - layout.regionW[8]) - layout.regionW[9], y);
        layout.drawPart(g, 5, ((x - layout.regionW[8]) - layout.regionW[9]) + layout.regionW[4], y);
        layout.drawPart(g, 6, (x - layout.regionW[8]) - layout.regionW[9], (y + height) - layout.regionH[6]);
        layout.drawPart(g, 7, ((x - layout.regionW[8]) - layout.regionW[9]) + layout.regionW[6], (y + height) - layout.regionH[7]);
        // margin moves the two lower parts down below part 4.
        layout.drawPart(g, 8, (x - layout.regionW[8]) - layout.regionW[9], y + layout.regionH[4] + margin);
        layout.drawPart(g, 9, x - layout.regionW[9], y + layout.regionH[4] + margin);
    }
    /**
     * index selects a part triple: index is the left cap, index+1 the right cap, and index+2 the
     * tile repeated between them.
     */
    private void drawRibbon(Graphics g, int x, int y, int width, int index)
    {
        choiceLayout.drawPart(g, index, x, y);
        choiceLayout.drawPart(g, index + 1, (x + width) - choiceLayout.regionW[1], y);
        drawTiledX(g, x + choiceLayout.regionW[index], y, (x + width) - choiceLayout.regionW[index + 1], choiceLayout.image, choiceLayout.srcX[index + 2], choiceLayout.srcY[index + 2], choiceLayout.regionW[index + 2], choiceLayout.regionH[index + 2], false);
    }
    private static void clipScreen(Graphics g)
    {
        g.setClip(0, 0, 176, 220);
    }
    private void drawFirstLogo(Graphics g)
    {
        g.setClip(0, 0, 176, 220);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 220);
        if(!animated)
        {
            // Anchor 3 centres the image on 88,110, the middle of the 176x220 screen.
            g.drawImage(frameImage, 88, 110, 3);
            return;
        }
        // every other row is shifted the opposite way, by an amount taken from the countdown
        int offsets[] = new int[2];
        // A countdown of 20 gives no shift, and each step toward 0 moves rows 10 pixels further;
        // countdown 10 gives ±100.
        offsets[0] = (20 - countdown) * 10;
        offsets[1] = -offsets[0];
        frameImage.getWidth();
        int height = frameImage.getHeight();
        for(int row = 0; row < height; row++)
        {
            int shift = offsets[(row + 1) % 2];
            // Each row is drawn through a one-pixel-high clip so it can carry its own shift.
            g.setClip(0, 110 - height / 2 + row, 176, 1);
            g.drawImage(frameImage, 88 - shift, 110 - height / 2, 17);
        }
    }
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
		tileImage(graphics, backgroundTile, 0, 0, 176, 220);
		
		drawTitleBar(graphics, "Вход в игру");

		drawDialogPanel(graphics, loginName, labels[0], 150, 12, 18, menuIndex == 0, false, false);
		drawDialogPanel(graphics, maskedPassword, labels[1], 150, 12, 62, menuIndex == 1, false, false);

		drawMessageBox(graphics, menuLabels[2], 97, 65, 106, menuIndex == 2, false, false);
		drawMessageBox(graphics, menuLabels[3], 97, 65, 139, menuIndex == 3, false, false);	

		FontRenderer.setFont(1);
        FontRenderer.setLetterSpacing(2);	
		// Anchor 24 aligns the version to its right edge at x = 174, just under the title frame.
		FontRenderer.drawString((new StringBuffer()).append("v").append(getClientVersion()).toString(), 174, 0 + mainLayout.regionH[19] + 5, 24);
		

		// Only drawWaitAnimation depends on waitingForServer. The soft-key block below runs whether or not
		// waitingForServer is set.
		if(waitingForServer)
			drawWaitAnimation(graphics);


			if(this.transition == 0)
			{
				clipScreen(graphics);
				// The soft-key strip sits at 220 - regionH[2] + regionH[16] -
				// regionH[18] and is tiled across the full 176 px width.
				drawTiledX(graphics, 0, 220 - mainLayout.regionH[2] + mainLayout.regionH[16] - mainLayout.regionH[18], 176, mainLayout.image, mainLayout.srcX[18], mainLayout.srcY[18], mainLayout.regionW[18], mainLayout.regionH[18], false);
				drawMenuWithLabel(graphics, menuLabels[4], true);
				// While a button (2 or 3) has focus, the right soft key shows menuLabels[20] instead
				// of menuLabels[5].
				drawMenuWithLabel(graphics, menuLabels[menuIndex==2||menuIndex==3?20:5], false);
			}
	}
	private void drawRegisterMenu(Graphics graphics)
	{
		clearScreen(graphics);
		clipScreen(graphics);
		tileImage(graphics, backgroundTile, 0, 0, 176, 220);
		
		drawTitleBar(graphics, "Регистрация");

		drawDialogPanel(graphics, loginName, labels[0], 150, 12, 25, menuIndex == 0, false, false);
		drawDialogPanel(graphics, maskedPassword, labels[1], 150, 12, 76, menuIndex == 1, false, false);

		drawMessageBox(graphics, menuLabels[2], 97, 65, 128, menuIndex == 2, false, false);
		
		FontRenderer.setFont(1);
        FontRenderer.setLetterSpacing(2);	
		FontRenderer.drawString((new StringBuffer()).append("v").append(getClientVersion()).toString(), 174, 0 + mainLayout.regionH[19] + 5, 24);
		
		if(this.transition == 0)
			{
				clipScreen(graphics);
				drawTiledX(graphics, 0, 220 - mainLayout.regionH[2] + mainLayout.regionH[16] - mainLayout.regionH[18], 176, mainLayout.image, mainLayout.srcX[18], mainLayout.srcY[18], mainLayout.regionW[18], mainLayout.regionH[18], false);
				drawMenuWithLabel(graphics, menuLabels[6], true);
				drawMenuWithLabel(graphics, menuLabels[menuIndex==2?20:5], false);
			}
	}
	private void drawCharacterSelect(Graphics graphics)
	{
		clearScreen(graphics);
		clipScreen(graphics);
		tileImage(graphics, backgroundTile, 0, 0, 176, 220);
		// menuSlot is reset from defaultLevel on every paint, so a value written to menuSlot
		// elsewhere lasts only until the next repaint. 2 + defaultLevel must stay within the 53
		// labels.
		menuSlot = defaultLevel;
		drawTitleBar(graphics, "Регистрация");
		String nameText = labels[2 + menuSlot];
		drawDialogPanel(graphics, nameText, labels[18], 150, 12, 25, menuIndex == 48, false, true);		
		drawMessageBox(graphics, menuLabels[7], 97, 65, 128, menuIndex == 50, false, false);
		
		drawPanel(graphics, defaultLevel, 12, 122, 36, 25, 18, 0);
	
		FontRenderer.setFont(1);
        FontRenderer.setLetterSpacing(2);	
		FontRenderer.drawString((new StringBuffer()).append("v").append(getClientVersion()).toString(), 174, 0 + mainLayout.regionH[19] + 5, 24);
		
		if(waitingForServer)
			drawWaitAnimation(graphics);


			if(this.transition == 0)
			{
				clipScreen(graphics);
				drawTiledX(graphics, 0, 220 - mainLayout.regionH[2] + mainLayout.regionH[16] - mainLayout.regionH[18], 176, mainLayout.image, mainLayout.srcX[18], mainLayout.srcY[18], mainLayout.regionW[18], mainLayout.regionH[18], false);
				drawMenuWithLabel(graphics, menuLabels[1], true);
				drawMenuWithLabel(graphics, menuLabels[menuIndex==50?20:5], false);
			}
	}
	private void drawMainMenu(Graphics graphics)
	{
		clearScreen(graphics);
		clipScreen(graphics);
		tileImage(graphics, backgroundTile, 0, 0, 176, 220);
		drawTitleBar(graphics, "Главное меню");
		
		int itemWidth = 118 - menuLayout.regionW[2] - menuLayout.regionW[4] - 4;
		// regionH[0] is added twice, placing the first item below both top edges of the dialog
		// frame.
		int itemY = 25 + menuLayout.regionH[0] + menuLayout.regionH[0];
		
		FontRenderer.setFont(1);
		int menuItemHeight = FontRenderer.getLineHeight();
		int itemX = 27 + menuLayout.regionW[2] + 2;
		drawDialog(graphics);

		// Main-menu focus values 5-11 map in order to menuLabels[8]-[14], one line height apart.
		drawLabelBox(graphics, itemWidth, menuItemHeight, itemX, itemY, highlightColor, menuLabels[8], 1, menuIndex == 5);

		drawLabelBox(graphics, itemWidth, menuItemHeight, itemX, itemY + menuItemHeight, highlightColor, menuLabels[9], 1, menuIndex == 6);

		drawLabelBox(graphics, itemWidth, menuItemHeight, itemX, itemY + menuItemHeight * 2, highlightColor, menuLabels[10], 1, menuIndex == 7);

		drawLabelBox(graphics, itemWidth, menuItemHeight, itemX, itemY + menuItemHeight * 3, highlightColor, menuLabels[11], 1, menuIndex == 8);

		drawLabelBox(graphics, itemWidth, menuItemHeight, itemX, itemY + menuItemHeight * 4, highlightColor, menuLabels[12], 1, menuIndex == 9);

		drawLabelBox(graphics, itemWidth, menuItemHeight, itemX, itemY + menuItemHeight * 5, highlightColor, menuLabels[13], 1, menuIndex == 10);

		drawLabelBox(graphics, itemWidth, menuItemHeight, itemX, itemY + menuItemHeight * 6, highlightColor, menuLabels[14], 1, menuIndex == 11);
		
		clipScreen(graphics);
		int creditsY = 0 + mainLayout.regionH[19] + 2;
		FontRenderer.drawString("В игре", 2, creditsY, 20);
		FontRenderer.drawString((new StringBuffer()).append("").append(onlineCount).toString(), 174, creditsY, 24);		

			if(finished)
			 drawInfoPanel(graphics, 1, 0);

		if(waitingForServer)
			drawWaitAnimation(graphics);


			if(this.transition == 0)
			{
				clipScreen(graphics);
				drawTiledX(graphics, 0, 220 - mainLayout.regionH[2] + mainLayout.regionH[16] - mainLayout.regionH[18], 176, mainLayout.image, mainLayout.srcX[18], mainLayout.srcY[18], mainLayout.regionW[18], mainLayout.regionH[18], false);
				// Once finished is set, both soft keys switch to menuLabels[53] and menuLabels[52].
				if(finished)
				{
                  drawMenuWithLabel(graphics, menuLabels[53], true);
				  drawMenuWithLabel(graphics, menuLabels[52], false);
				}
				else
				{
				  drawMenuWithLabel(graphics, menuLabels[4], true);
				  drawMenuWithLabel(graphics, menuLabels[20], false);
				}
			}
	}
	private void drawStatsScreen(Graphics graphics)
	{
		clearScreen(graphics);
		clipScreen(graphics);
		tileImage(graphics, backgroundTile, 0, 0, 176, 220);
		drawTitleBar(graphics, "Аймон");
		FontRenderer.drawString(loginName, 43, 18, 20);
		drawPanel(graphics, defaultLevel, 5, 25, 36, 25, 18, 0);

		FontRenderer.setFont(1);
        FontRenderer.setLetterSpacing(2);
		FontRenderer.setLineSpacing(-3);
		int offsetY = 25 + 2 + 1 + 4;
		int rowY = offsetY;
		FontRenderer.drawString(labels[9], 41 + 5, rowY, 20);
		FontRenderer.drawString((new StringBuffer()).append("").append(startLevel).toString(), 166 + 5, rowY, 24);	
		// Each stat shows the total followed by the bonus in brackets. With base 100, 5 added
		// and a bonus of 7, it reads "112[7]". Each total is the stat's base, its added points and
		// its bonus.
		String strength = (new StringBuffer()).append("").append(baseStrength + addedStrength + stats[0]).append("[").append(stats[0]).append("]").toString();
		String agility = (new StringBuffer()).append("").append(baseAgility + addedAgility + stats[1]).append("[").append(stats[1]).append("]").toString();
	    String stamina = (new StringBuffer()).append("").append(baseStamina + addedStamina + stats[2]).append("[").append(stats[2]).append("]").toString();
		String luck = (new StringBuffer()).append("").append(baseLuck + addedLuck + stats[3]).append("[").append(stats[3]).append("]").toString();
		String wisdom = (new StringBuffer()).append("").append(baseWisdom + addedWisdom + stats[4]).append("[").append(stats[4]).append("]").toString();
		
		rowY += FontRenderer.getLineHeight();
		// Rows are drawn in label order 10, 11, 14, 12, 13, matching the strength, agility,
		// stamina, luck, wisdom strings.
		FontRenderer.drawString(labels[10], 41 + 5, rowY, 20);
		FontRenderer.drawString(strength, 166 + 5, rowY, 24);	

		rowY += FontRenderer.getLineHeight();
		FontRenderer.drawString(labels[11], 41 + 5, rowY, 20);
		FontRenderer.drawString(agility, 166 + 5, rowY, 24);

		rowY += FontRenderer.getLineHeight();
		FontRenderer.drawString(labels[14], 41 + 5, rowY, 20);
		FontRenderer.drawString(stamina, 166 + 5, rowY, 24);

		rowY += FontRenderer.getLineHeight();
		FontRenderer.drawString(labels[12], 41 + 5, rowY, 20);
		FontRenderer.drawString(luck, 166 + 5, rowY, 24);

		rowY += FontRenderer.getLineHeight();
		FontRenderer.drawString(labels[13], 41 + 5, rowY, 20);
		FontRenderer.drawString(wisdom, 166 + 5, rowY, 24);

		
		clipScreen(graphics);
		int statsY = rowY + (FontRenderer.getLineHeight() + 3);
		
		
		drawBar(graphics, barBack, 5 + FontRenderer.getStringWidth(labels[17]) + 10, statsY, 0 + 171);
		int textX = 5 + FontRenderer.getStringWidth(labels[17]) + 10;
		// The maxHp <= 0 check avoids dividing by zero and leaves an empty bar. With textX 60 the
		// track is 111 px, so 50/100 HP fills 55 px. The clip then limits the overlay bar to that
		// width.
		int fillWidth = maxHitPoints <= 0 ? 0 : ((0 + 171) - textX) * currentHp / maxHitPoints;
		graphics.setClip(textX, statsY, fillWidth, barSizes[1]);
				drawBar(graphics, cursorImage, textX, statsY, 0 + 171);
		textX = 5 + FontRenderer.getStringWidth(labels[17]) + 10;
		// Reopen the clip to the whole track so the "current / max" text, centred by anchor 17,
		// isn't cut to the filled part.
		graphics.setClip(textX, statsY, 0 + 171 - textX, barSizes[1]);
		
		// Centres the text vertically on the bar: half the bar height minus half the line height,
		// raised 2 px.
		int labelY = statsY + (barSizes[1] / 2 - FontRenderer.getLineHeight() / 2 - 2);
		int statsX = textX + ((0 + 171) - textX) / 2;
		FontRenderer.drawString((new StringBuffer()).append("").append(currentHp).append(" / ").append(maxHitPoints).toString(), statsX, labelY, 17);
		
		clipScreen(graphics);
		FontRenderer.drawString(labels[45], 5, labelY, 20);
		statsY = labelY + (FontRenderer.getLineHeight() + 5);
		FontRenderer.drawString((new StringBuffer()).append(labels[15]).append(" ").append(labels[16]).toString(), 5, statsY, 20);
		FontRenderer.drawString((new StringBuffer()).append("").append(coins).toString(), 0 + 171, statsY, 24);
		statsY += FontRenderer.getLineHeight() + 5;
		int barLabelY = statsY + barSizes[0] / 2 - FontRenderer.getLineHeight() / 2 - 2;
		FontRenderer.drawString(labels[17], 5, barLabelY, 20);
		drawBar(graphics, barBack, 5 + FontRenderer.getStringWidth(labels[17]) + 10, statsY, 0 + 171);
		textX = 5 + FontRenderer.getStringWidth(labels[17]) + 10;
		fillWidth = 0 + 171;
		// The range is levelStartXp..maxXp. With levelStartXp 100, maxXp 200, currentXp 150 and a 111 px track,
		// the fill is 55 px. An empty range gives no fill.
		graphics.setClip(textX, statsY, maxXp != levelStartXp ? (fillWidth - textX) * (currentXp - levelStartXp) / (maxXp - levelStartXp) : 0, barSizes[1]);
				drawBar(graphics, cursorImage, textX, statsY, 0 + 171);
		textX = 5 + FontRenderer.getStringWidth(labels[17]) + 10;
		graphics.setClip(textX, statsY, 0 + 171 - textX, barSizes[1]);
		int barTextY = statsY + (barSizes[1] / 2 - FontRenderer.getLineHeight() / 2 - 2);
		statsX = textX + ((0 + 171) - textX) / 2;
		FontRenderer.drawString((new StringBuffer()).append("").append(currentXp).append(" / ").append(maxXp).toString(), statsX, barTextY, 17);
		
		
		// slotIds hold 1-based indices into items, and 0 means an empty slot drawn with no icon.
		// The four slots sit 38 px apart at x = 20, 58, 96 and 134.
		int slotY = 144;
		GameItem item = null;
		if(slotIds[0] > 0)
			 item =  (GameItem)items.elementAt(slotIds[0] - 1);
		byte slotX = 20;
		short y = (short)slotY;
		Image itemImage = null;
		if(item != null && item.img != null)
		{
			itemImage = item.img;
		}
		
		// Inside the frame borders, an 11 px tiled strip is drawn above a 9 px row strip. The
		// frame goes on last so it covers their edges.
		graphics.setClip(slotX + buttonPanel.regionW[4], y + buttonPanel.regionH[0], buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 11);
		fillTiledImage(graphics, barImages[2], slotX + buttonPanel.regionW[4], y + buttonPanel.regionH[0], buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 11);
		graphics.setClip(slotX + buttonPanel.regionW[4], y + buttonPanel.regionH[0] + 11, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 9);
		tileImageRow(graphics, barImages[3], slotX + buttonPanel.regionW[4], y + buttonPanel.regionH[0] + 11, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 9);
		clipScreen(graphics);
		drawFrame(graphics, slotX, y, (byte)0, itemImage);
		item = null;
		if(slotIds[1] > 0)
			 item =  (GameItem)items.elementAt(slotIds[1] - 1);
		slotX = 58;
		y = (short)slotY;
		itemImage = null;
		if(item != null && item.img != null)
		{
			itemImage = item.img;
		}
		graphics.setClip(slotX + buttonPanel.regionW[4], y + buttonPanel.regionH[0], buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 11);
		fillTiledImage(graphics, barImages[2], slotX + buttonPanel.regionW[4], y + buttonPanel.regionH[0], buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 11);
		graphics.setClip(slotX + buttonPanel.regionW[4], y + buttonPanel.regionH[0] + 11, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 9);
		tileImageRow(graphics, barImages[3], slotX + buttonPanel.regionW[4], y + buttonPanel.regionH[0] + 11, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 9);
		clipScreen(graphics);
		drawFrame(graphics, slotX, y, (byte)0, itemImage);
		item = null;
		if(slotIds[2] > 0)
			 item =  (GameItem)items.elementAt(slotIds[2] - 1);
		slotX = 96;
		y = (short)slotY;
		itemImage = null;
		if(item != null && item.img != null)
		{
			itemImage = item.img;
		}
		graphics.setClip(slotX + buttonPanel.regionW[4], y + buttonPanel.regionH[0], buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 11);
		fillTiledImage(graphics, barImages[2], slotX + buttonPanel.regionW[4], y + buttonPanel.regionH[0], buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 11);
		graphics.setClip(slotX + buttonPanel.regionW[4], y + buttonPanel.regionH[0] + 11, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 9);
		tileImageRow(graphics, barImages[3], slotX + buttonPanel.regionW[4], y + buttonPanel.regionH[0] + 11, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 9);
		clipScreen(graphics);
		drawFrame(graphics, slotX, y, (byte)0, itemImage);
		item = null;
		if(slotIds[3] > 0)
			 item =  (GameItem)items.elementAt(slotIds[3] - 1);
		// A byte cannot hold 134: (byte)134 is -122. That is why the calls below use the literal
		// 134 rather than slotX, so don't swap slotX back in unless its type is widened.
		slotX = (byte)134;
		y = (short)slotY;
		itemImage = null;
		if(item != null && item.img != null)
		{
			itemImage = item.img;
		}
		graphics.setClip(134 + buttonPanel.regionW[4], y + buttonPanel.regionH[0], buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 11);
		fillTiledImage(graphics, barImages[2], 134 + buttonPanel.regionW[4], y + buttonPanel.regionH[0], buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 11);
		graphics.setClip(134 + buttonPanel.regionW[4], y + buttonPanel.regionH[0] + 11, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 9);
		tileImageRow(graphics, barImages[3], 134 + buttonPanel.regionW[4], y + buttonPanel.regionH[0] + 11, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 9);
		clipScreen(graphics);
		drawFrame(graphics, 134, y, (byte)0, itemImage);
		int panelY = 15;
		clipScreen(graphics);
		if(finished)
		{
		 drawPanel(graphics, 5, panelY, 165, 159, 151, 0, 1, false);
		 drawFrame(graphics, 130, panelY + 9, (byte) (menuIndex == 51?3:0), null);
		 // Shows unspent points over the total, e.g. freePoints 10 with 6 allocated reads "4 / 10".
		 FontRenderer.drawString((new StringBuffer()).append("").append(freePoints - addedStrength - addedAgility - addedStamina - addedLuck - addedWisdom).append(" / ").append(freePoints).toString(), 88, panelY + 5, 17);

		 // The first row is centred from panelY + 9 = 24. Later rows start at 54, 84, 114 and 144,
		 // 30 px apart.
		 int statRowY = panelY + 9 + (buttonPanel.regionH[0] + buttonPanel.regionH[1] + buttonPanel.regionH[3] + buttonPanel.regionH[5]) / 2;

		 FontRenderer.drawString((new StringBuffer()).append("").append(addedStrength).toString(), 130 + buttonPanel.regionW[0] / 2, statRowY, 3);
		 FontRenderer.drawString(labels[10], 5 + 5, statRowY, 6);
		 FontRenderer.drawString(strength, 115 + 5, statRowY, 10);
		 statRowY = 54;
		 drawFrame(graphics, 130, statRowY, (byte) (menuIndex == 52?3:0), null);
		 statRowY += (buttonPanel.regionH[0] + buttonPanel.regionH[1] + buttonPanel.regionH[3] + buttonPanel.regionH[5]) / 2;
		 FontRenderer.drawString((new StringBuffer()).append("").append(addedAgility).toString(), 130 + buttonPanel.regionW[0] / 2, statRowY, 3);
		 FontRenderer.drawString(labels[11], 5 + 5, statRowY, 6);
		 FontRenderer.drawString(agility, 115 + 5, statRowY, 10);
		 statRowY = 84;
		 drawFrame(graphics, 130, statRowY, (byte) (menuIndex == 53?3:0), null);
		 statRowY += (buttonPanel.regionH[0] + buttonPanel.regionH[1] + buttonPanel.regionH[3] + buttonPanel.regionH[5]) / 2;
		 FontRenderer.drawString((new StringBuffer()).append("").append(addedStamina).toString(), 130 + buttonPanel.regionW[0] / 2, statRowY, 3);
		 FontRenderer.drawString(labels[14], 5 + 5, statRowY, 6);
		 FontRenderer.drawString(stamina, 115 + 5, statRowY, 10);
		 statRowY = 114;
		 drawFrame(graphics, 130, statRowY, (byte) (menuIndex == 54?3:0), null);
		 statRowY += (buttonPanel.regionH[0] + buttonPanel.regionH[1] + buttonPanel.regionH[3] + buttonPanel.regionH[5]) / 2;
		 FontRenderer.drawString((new StringBuffer()).append("").append(addedLuck).toString(), 130 + buttonPanel.regionW[0] / 2, statRowY, 3);
		 FontRenderer.drawString(labels[12], 5 + 5, statRowY, 6);
		 FontRenderer.drawString(luck, 115 + 5, statRowY, 10);
		 statRowY = 144;
		 drawFrame(graphics, 130, statRowY, (byte) (menuIndex == 55?3:0), null);
		 statRowY += (buttonPanel.regionH[0] + buttonPanel.regionH[1] + buttonPanel.regionH[3] + buttonPanel.regionH[5]) / 2;
		 FontRenderer.drawString((new StringBuffer()).append("").append(addedWisdom).toString(), 130 + buttonPanel.regionW[0] / 2, statRowY, 3);
		 FontRenderer.drawString(labels[13], 5 + 5, statRowY, 6);
		 FontRenderer.drawString(wisdom, 115 + 5, statRowY, 10);
		}			
	
		if(inSubMenu)
		{
			// The submenu window is drawn after the panel so it sits on top of the stat rows.
			drawWindow(graphics, 27, 44, 118, 119);

			int itemWidth = 118 - menuLayout.regionW[2] - menuLayout.regionW[4] - 4;
			int itemY = 44 + menuLayout.regionH[0] + bottomMenu.regionH[0];

			FontRenderer.setFont(1);
			int menuItemHeight = FontRenderer.getLineHeight();
			int itemX = 27 + menuLayout.regionW[2] + 2;

			// Submenu items 0-4 use menuLabels[15], [16], [17], [39] and [40]. Their rows are offset
			// by one text line each.
			drawLabelBox(graphics, itemWidth, menuItemHeight, itemX, itemY, highlightColor, menuLabels[15], 1, subMenuIndex == 0);

			drawLabelBox(graphics, itemWidth, menuItemHeight, itemX, itemY + menuItemHeight, highlightColor, menuLabels[16], 1, subMenuIndex == 1);

			drawLabelBox(graphics, itemWidth, menuItemHeight, itemX, itemY + menuItemHeight * 2, highlightColor, menuLabels[17], 1, subMenuIndex == 2);

			drawLabelBox(graphics, itemWidth, menuItemHeight, itemX, itemY + menuItemHeight * 3, highlightColor, menuLabels[39], 1, subMenuIndex == 3);

			drawLabelBox(graphics, itemWidth, menuItemHeight, itemX, itemY + menuItemHeight * 4, highlightColor, menuLabels[40], 1, subMenuIndex == 4);	
		}
		if(waitingForServer)
			drawWaitAnimation(graphics);


			if(this.transition == 0)
			{	
				clipScreen(graphics);
				drawTiledX(graphics, 0, 220 - mainLayout.regionH[2] + mainLayout.regionH[16] - mainLayout.regionH[18], 176, mainLayout.image, mainLayout.srcX[18], mainLayout.srcY[18], mainLayout.regionW[18], mainLayout.regionH[18], false);
				if(!finished)
				{
					drawMenuWithLabel(graphics, menuLabels[inSubMenu?6:1], true);
					drawMenuWithLabel(graphics, menuLabels[inSubMenu?20:50], false);
				}
				else
				{
					drawMenuWithLabel(graphics, menuLabels[6], true);
					// The right soft key appears only once every bonus point is allocated, i.e.
					// the remaining count is 0.
					if((addedStrength + addedAgility + addedStamina + addedLuck + addedWisdom)==freePoints)
						drawMenuWithLabel(graphics, menuLabels[20], false);
				}
			}
	}
  /**
   * Draws five slot frames, the shown item's card and its stats. menuIndex 16 to 20 highlights
   * slot 0 to 4.
   */
  private void drawInventory(Graphics g) {
    clearScreen(g);

    clipScreen(g);
    tileImage(g, backgroundTile, 0, 0, 176, 220);


    drawTitleBar(g, "\u0418\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u044c");
    
    // The clip keeps the 11-pixel top strip from spilling past the slot width while it is tiled.
    // The highlighted pair barImages[0] and [1] is used only for the current slot; the others get
    // [2] and [3].
    g.setClip(buttonPanel.regionW[4] + 12, buttonPanel.regionH[0] + 18, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 11);
    fillTiledImage(g, barImages[menuIndex == 16 ? 0 : 2], buttonPanel.regionW[4] + 12, buttonPanel.regionH[0] + 18, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 11);






    // The bottom strip starts 11 pixels lower, right under the top strip, and is 9 pixels high.
    g.setClip(buttonPanel.regionW[4] + 12, buttonPanel.regionH[0] + 18 + 11, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 9);
    tileImageRow(g, barImages[menuIndex == 16 ? 1 : 3], buttonPanel.regionW[4] + 12, buttonPanel.regionH[0] + 18 + 11, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 9);






    // Restore the full clip before the frame, or it would be cut to the strip.
    clipScreen(g);

    if (equipSlots[0] > 0) {
      GameItem item;

      // The stored index is one-based, hence the minus one.
      if ((item = (GameItem)items.elementAt(equipSlots[0] - 1)) != null && item.img != null) drawFrame(g, 12, 18, (byte)0, item.img);
    } else {
      drawFrame(g, 12, 18, (byte)0, null);
    } 

    g.setClip(buttonPanel.regionW[4] + 44, buttonPanel.regionH[0] + 18, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 11);
    fillTiledImage(g, barImages[menuIndex == 17 ? 0 : 2], buttonPanel.regionW[4] + 44, buttonPanel.regionH[0] + 18, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 11);




    g.setClip(buttonPanel.regionW[4] + 44, buttonPanel.regionH[0] + 18 + 11, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 9);
    tileImageRow(g, barImages[menuIndex == 17 ? 1 : 3], buttonPanel.regionW[4] + 44, buttonPanel.regionH[0] + 18 + 11, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 9);






    clipScreen(g);
    
    if (equipSlots[1] > 0) {
      GameItem item;
      if ((item = (GameItem)items.elementAt(equipSlots[1] - 1)) != null && item.img != null) drawFrame(g, 44, 18, (byte)0, item.img);
    }
    else {
      
      drawFrame(g, 44, 18, (byte)0, null);
    } 

    g.setClip(buttonPanel.regionW[4] + 76, buttonPanel.regionH[0] + 18, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 11);
    fillTiledImage(g, barImages[menuIndex == 18 ? 0 : 2], buttonPanel.regionW[4] + 76, buttonPanel.regionH[0] + 18, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 11);




    g.setClip(buttonPanel.regionW[4] + 76, buttonPanel.regionH[0] + 18 + 11, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 9);
    tileImageRow(g, barImages[menuIndex == 18 ? 1 : 3], buttonPanel.regionW[4] + 76, buttonPanel.regionH[0] + 18 + 11, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 9);






    clipScreen(g);
    
    if (equipSlots[2] > 0) {
      GameItem item;
      if ((item = (GameItem)items.elementAt(equipSlots[2] - 1)) != null && item.img != null) drawFrame(g, 76, 18, (byte)0, item.img);
    }
    else {
      
      drawFrame(g, 76, 18, (byte)0, null);
    } 

    g.setClip(buttonPanel.regionW[4] + 108, buttonPanel.regionH[0] + 18, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 11);
    fillTiledImage(g, barImages[menuIndex == 19 ? 0 : 2], buttonPanel.regionW[4] + 108, buttonPanel.regionH[0] + 18, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 11);




    g.setClip(buttonPanel.regionW[4] + 108, buttonPanel.regionH[0] + 18 + 11, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 9);
    tileImageRow(g, barImages[menuIndex == 19 ? 1 : 3], buttonPanel.regionW[4] + 108, buttonPanel.regionH[0] + 18 + 11, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 9);






    clipScreen(g);
    
    if (equipSlots[3] > 0) {
      GameItem item;
      if ((item = (GameItem)items.elementAt(equipSlots[3] - 1)) != null && item.img != null) drawFrame(g, 108, 18, (byte)0, item.img);
    }
    else {
      
      drawFrame(g, 108, 18, (byte)0, null);
    } 

    // The fifth slot gets its highlight strips like the others, but its frame is always drawn
    // empty.
    g.setClip(buttonPanel.regionW[4] + 140, buttonPanel.regionH[0] + 18, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 11);
    fillTiledImage(g, barImages[menuIndex == 20 ? 0 : 2], buttonPanel.regionW[4] + 140, buttonPanel.regionH[0] + 18, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 11);




    g.setClip(buttonPanel.regionW[4] + 140, buttonPanel.regionH[0] + 18 + 11, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 9);
    tileImageRow(g, barImages[menuIndex == 20 ? 1 : 3], buttonPanel.regionW[4] + 140, buttonPanel.regionH[0] + 18 + 11, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 9);






    clipScreen(g);
    
    drawFrame(g, 140, 18, (byte)0, null);

    // selection arrows on both sides of the slot row
    int slotBottom = 18 + buttonPanel.regionH[0] + buttonPanel.regionH[1];
    layout.drawPart(g, 1, 12 - layout.regionW[1] - 2, slotBottom);
    layout.drawPart(g, 0, 12 - layout.regionW[0] - 2, slotBottom - layout.regionH[0]);
    layout.drawPart(g, 3, 140 + buttonPanel.regionW[0] + 2, slotBottom);
    layout.drawPart(g, 2, 140 + buttonPanel.regionW[0] + 2, slotBottom - layout.regionH[2]);

    
    int selectedPosition = 0;

    
    GameItem selectedItem;

    // Category level taken from the state: 16 gives 1, 19 gives 4, and 20 is treated as level 10.
    int categoryLevel = menuIndex - 16 + 1;
    if (menuIndex == 20) categoryLevel = 10;
    
    // position of the selected item among the items of the current category
    if (firstIndex > 0) {
      for (int m = 0; m < items.size(); m++) {
        if (((GameItem)items.elementAt(m)).invSlot == categoryLevel) selectedPosition++; 
        if (m + 1 == firstIndex)
          break; 
      } 
    } 

    selectedItem = null;
    if (firstIndex > 0) selectedItem = (GameItem)items.elementAt(firstIndex - 1);


    drawPanel(g, 5, 60, 165, 75, 40, 25, 0, false);

    // Level 10 items are drawn with their own frame number; the other categories use a plain
    // frame.
    if (categoryLevel < 10) {
      drawFrame(g, 9, 69, (byte)0, (selectedItem != null) ? selectedItem.img : null);
    }
    else {
      
      drawFramedImage(g, 9, 69, (byte)0, (selectedItem != null) ? selectedItem.img : null, (selectedItem != null) ? selectedItem.tint : 0);
    } 
    
    layout.drawPart(g, 4, 170 - layout.regionW[8] - layout.regionW[9], 60 - layout.regionH[4] - 2);
    layout.drawPart(g, 5, 170 - layout.regionW[8] - layout.regionW[9] + layout.regionW[4], 60 - layout.regionH[5] - 2);
    layout.drawPart(g, 6, 170 - layout.regionW[8] - layout.regionW[9], 137);
    layout.drawPart(g, 7, 170 - layout.regionW[8] - layout.regionW[9] + layout.regionW[6], 137);







    
    FontRenderer.setLineSpacing(-2);
    // With an empty category the counter reads "0 / 0" rather than showing selectedPosition.
    if (cardCount > 0) {
      FontRenderer.drawString("" + selectedPosition + " / " + cardCount, 88, 60, 33);
    }
    else {
      
      FontRenderer.drawString("0 / 0", 88, 60, 33);
    } 

    
    if (items.size() > 0) {
      if (firstIndex > 0 && firstIndex <= items.size()) {
        FontRenderer.setFont(0);
        FontRenderer.setLetterSpacing(0);
        FontRenderer.setLineSpacing(2);
        int textX = 9 + buttonPanel.regionW[0];
        int textIndent = 5;
        int rowY = 60 + 4;
        
        // The name is clipped to 125 pixels and scrolled sideways by updateScrollX, so long names
        // stay on one line.
        g.setClip(textX + textIndent, rowY, 125, FontRenderer.getLineHeight());
        
        updateScrollX(selectedItem.name, 125);
        FontRenderer.drawString(selectedItem.name, textX + textIndent + scrollX, rowY, 20);
        clipScreen(g);
        
        rowY = rowY + FontRenderer.getLineHeight();
        rowY -= 5;
        
        FontRenderer.setFont(1);
        FontRenderer.setLetterSpacing(2);
        FontRenderer.setLineSpacing(-4);
        
        // The price row is always shown. Each stat row below is added, one line lower, only when
        // that stat is nonzero.
        FontRenderer.drawString(labels[9] + ":", 9 + buttonPanel.regionW[0] + 5, rowY, 20);
        
        FontRenderer.drawString("" + selectedItem.requiredLevel, 165, rowY, 24);
        
        if (selectedItem.strength != 0) {
          rowY += FontRenderer.getLineHeight();
          FontRenderer.drawString(labels[10] + ":", 9 + buttonPanel.regionW[0] + 5, rowY, 20);
          // A plus sign is prefixed only for items below level 10.
          FontRenderer.drawString(((selectedItem.invSlot < 10) ? "+" : "") + selectedItem.strength, 165, rowY, 24);
        } 
        
        if (selectedItem.agility != 0) {
          rowY += FontRenderer.getLineHeight();
          FontRenderer.drawString(labels[11] + ":", 9 + buttonPanel.regionW[0] + 5, rowY, 20);
          FontRenderer.drawString(((selectedItem.invSlot < 10) ? "+" : "") + selectedItem.agility, 165, rowY, 24);
        } 
        
        if (selectedItem.stamina != 0) {
          rowY += FontRenderer.getLineHeight();
          // stamina is labelled by labels[14], while luck and wisdom use 12 and 13.
          FontRenderer.drawString(labels[14] + ":", 9 + buttonPanel.regionW[0] + 5, rowY, 20);
          FontRenderer.drawString(((selectedItem.invSlot < 10) ? "+" : "") + selectedItem.stamina, 165, rowY, 24);
        } 
        
        if (selectedItem.luck != 0) {
          rowY += FontRenderer.getLineHeight();
          FontRenderer.drawString(labels[12] + ":", 9 + buttonPanel.regionW[0] + 5, rowY, 20);
          FontRenderer.drawString(((selectedItem.invSlot < 10) ? "+" : "") + selectedItem.luck, 165, rowY, 24);
        } 
        
        if (selectedItem.wisdom != 0) {
          rowY += FontRenderer.getLineHeight();
          FontRenderer.drawString(labels[13] + ":", 9 + buttonPanel.regionW[0] + 5, rowY, 20);
          FontRenderer.drawString(((selectedItem.invSlot < 10) ? "+" : "") + selectedItem.wisdom, 165, rowY, 24);
        } 




        
        // For level 10 and above, the space left in the panel shows a vertically scrolling
        // description. It ends 10 pixels above the panel bottom at 135; if the text starts at 100,
        // the height is 135 - 100 - 10 = 25.
        if (selectedItem.invSlot >= 10) {
          int descY = rowY + FontRenderer.getLineHeight() - FontRenderer.currentLineSpacing;
          int descX = 9 + buttonPanel.regionW[0] + 5;
          int descHeight = 60 + 75 - descY - 10;
          
          g.setClip(descX, descY, 165 - buttonPanel.regionW[0] - 4 - 10, descHeight);
          FontRenderer.setRenderBox(descX, descY, 165 - buttonPanel.regionW[0] - 10, descHeight);
          updateScrollZ(selectedItem.desc, descHeight);
          FontRenderer.drawTextBox(selectedItem.desc, scrollZOffset, 20, false);
          clipScreen(g);
        }
      
      } else {
        
        FontRenderer.drawString("- \u041f\u0443\u0441\u0442\u043e -", 9 + buttonPanel.regionW[0] + 5, 60 + 4, 20);
      } 
    } else {
      
      FontRenderer.drawString("- \u041f\u0443\u0441\u0442\u043e -", 9 + buttonPanel.regionW[0] + 5, 60 + 4, 20);
    } 
    
    // The info panel is drawn over the card and also changes the two menu labels below.
    if (inSubMenu) {
      drawInfoPanel(g, 1, 0);
    }


    // The bottom bar and its two labels are drawn only when transition is 0.
    if (transition == 0) {

      clipScreen(g);
      // The bar's y offset is built from three bottom layout heights so that part 18 sits inside
      // the bottom frame area.
      drawTiledX(g, 0, 220 - mainLayout.regionH[2] + mainLayout.regionH[16] - mainLayout.regionH[18], 176, mainLayout.image, mainLayout.srcX[18], mainLayout.srcY[18], mainLayout.regionW[18], mainLayout.regionH[18], false);



      if (!inSubMenu) {
        drawMenuWithLabel(g, menuLabels[1], true);
        drawMenuWithLabel(g, menuLabels[54], false);
      } else {
        
        drawMenuWithLabel(g, menuLabels[53], true);
        drawMenuWithLabel(g, menuLabels[52], false);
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
    





    
    k += mainLayout.regionH[19];
    k += 2;
    
    // The first balance is drawn left-aligned after its icon at x = 10, centred on the icon's
    // height.
    int m = 10 + icons[0].getWidth();
    g.drawImage(icons[0], 10, k, 20);
    FontRenderer.drawString(accountValues[0] + "", m + 2, k + icons[0].getHeight() / 2 - FontRenderer.getLineHeight() / 2, 20);
    



    
    // The second balance is right-aligned to x = 166. For example, with text 30 wide and an icon
    // 12 wide, the icon starts at 166 - 30 - 2 - 12 = 122 and the text at 136.
    int n = 176 - 10 - FontRenderer.getStringWidth(accountValues[1] + "") - 2 - icons[1].getWidth();
    g.drawImage(icons[1], n, k, 20);
    m = n + icons[1].getWidth() + 2;
    FontRenderer.drawString(accountValues[1] + "", m, k + icons[1].getHeight() / 2 - FontRenderer.getLineHeight() / 2, 20);


    
    drawPanel(g, 5, 60, 165, 75, 40, 25, 0, false);
    

    layout.drawPart(g, 4, 170 - layout.regionW[8] - layout.regionW[9], 60 - layout.regionH[4] - 2);
    layout.drawPart(g, 5, 170 - layout.regionW[8] - layout.regionW[9] + layout.regionW[4], 60 - layout.regionH[5] - 2);
    layout.drawPart(g, 6, 170 - layout.regionW[8] - layout.regionW[9], 137);
    layout.drawPart(g, 7, 170 - layout.regionW[8] - layout.regionW[9] + layout.regionW[6], 137);







    
    FontRenderer.setLineSpacing(-2);
    // A one-based page counter: state 57 shows "2 / 4".
    FontRenderer.drawString("" + (menuIndex - 56 + 1) + " / " + 4, 88, 60, 33);
    

    int i1 = 60 + 5 - FontRenderer.currentLineSpacing;
    
    FontRenderer.setFont(1);
    FontRenderer.setLetterSpacing(2);
    g.setClip(10, i1, 155, 65);
    FontRenderer.setRenderBox(10, i1, 155, 65);
    // The page text is wrapped into a 155x65 box and scrolled vertically by textScrollY.
    updateScrollZ(helpTexts2[menuIndex - 56], 65);
    FontRenderer.drawTextBox(helpTexts2[menuIndex - 56], scrollZOffset, 20, false);












    
    clipScreen(g);
    
    if (inSubMenu) {
      drawInfoPanel(g, 1, 0);
    }
    
    // Two panels can be drawn at once; the second is drawn on top of the first.
    if (finished) {
      drawInfoPanel(g, 0, 1);
    }

    if (transition == 0) {

      clipScreen(g);
      drawTiledX(g, 0, 220 - mainLayout.regionH[2] + mainLayout.regionH[16] - mainLayout.regionH[18], 176, mainLayout.image, mainLayout.srcX[18], mainLayout.srcY[18], mainLayout.regionW[18], mainLayout.regionH[18], false);



      drawMenuWithLabel(g, menuLabels[6], true);
      drawMenuWithLabel(g, menuLabels[21], false);
    } 
  }
  /**
   * Lists seven guide entries. menuIndex 21 to 27 highlights the matching entry.
   */
  private void drawGuide(Graphics g) {
    clearScreen(g);
    
    clipScreen(g);
    tileImage(g, backgroundTile, 0, 0, 176, 220);
    



    drawTitleBar(g, "\u0420\u0443\u043a\u043e\u0432\u043e\u0434\u0441\u0442\u0432\u043e");
    


















    
    // Box width and the starting row come from the menu layout parts, so the list moves with the
    // skin.
    int labelWidth = 118 - menuLayout.regionW[2] - menuLayout.regionW[4] - 4;
    int firstRowY = 25 + menuLayout.regionH[0] + menuLayout.regionH[0];
    
    FontRenderer.setFont(1);
    int rowHeight = FontRenderer.getLineHeight();
    int labelX = 27 + menuLayout.regionW[2] + 2;
    
    drawDialog(g);
    
    // The rows are one text line apart, so entry i is drawn at firstRowY + rowHeight * i.
    drawLabelBox(g, labelWidth, rowHeight, labelX, firstRowY, highlightColor, menuLabels[22], 1, (menuIndex == 21));
    drawLabelBox(g, labelWidth, rowHeight, labelX, firstRowY + rowHeight, highlightColor, menuLabels[23], 1, (menuIndex == 22));
    drawLabelBox(g, labelWidth, rowHeight, labelX, firstRowY + rowHeight * 2, highlightColor, menuLabels[24], 1, (menuIndex == 23));
    drawLabelBox(g, labelWidth, rowHeight, labelX, firstRowY + rowHeight * 3, highlightColor, menuLabels[25], 1, (menuIndex == 24));
    drawLabelBox(g, labelWidth, rowHeight, labelX, firstRowY + rowHeight * 4, highlightColor, menuLabels[26], 1, (menuIndex == 25));
    drawLabelBox(g, labelWidth, rowHeight, labelX, firstRowY + rowHeight * 5, highlightColor, menuLabels[27], 1, (menuIndex == 26));
    drawLabelBox(g, labelWidth, rowHeight, labelX, firstRowY + rowHeight * 6, highlightColor, menuLabels[28], 1, (menuIndex == 27));


    
    if (transition == 0) {

      clipScreen(g);
      drawTiledX(g, 0, 220 - mainLayout.regionH[2] + mainLayout.regionH[16] - mainLayout.regionH[18], 176, mainLayout.image, mainLayout.srcX[18], mainLayout.srcY[18], mainLayout.regionW[18], mainLayout.regionH[18], false);



      drawMenuWithLabel(g, menuLabels[1], true);
      drawMenuWithLabel(g, menuLabels[20], false);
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
    
    String heading = "";
    switch (menuIndex) {
      case 21:
        heading = "\u0412\u0412\u0415\u0414\u0415\u041d\u0418\u0415";






        break;
      case 22:
        heading = "\u041e\u0411 \u0410\u0419-\u041c\u041e\u041d\u0410\u0425";






        break;
      case 23:
        heading = "\u041e \u0411\u0418\u0422\u0412\u0410\u0425";






        break;
      case 24:
        heading = "\u041e \u0412\u0415\u0429\u0410\u0425";






        break;
      
      case 25:
        heading = "\u041e \u0421\u0412\u0418\u0422\u041a\u0410\u0425";






        break;
      case 26:
        heading = "\u041c\u0418\u0420 \u0410\u0419\u041c\u041e\u041d\u041e\u0412";






        break;
      case 27:
        heading = "\u041e \u0420\u0415\u0419\u0422\u0418\u041d\u0413\u0415";
        break;
    } 






















    
    FontRenderer.drawString(heading, 88, 17 + 2, 17);
    
    int textTop = 40;
    
    // The corner marks use scrollThumbY, while the text below uses its own panelScrollY.
    drawFrameCorners(g, 176, textTop, 135, scrollThumbY);
    
    FontRenderer.setFont(0);
    // The text region starts 5 pixels left of the usual margin and is 162 wide.
    FontRenderer.setRenderBox(10 - 5, textTop, 162, 135);

    FontRenderer.drawTextBox(bodyText, panelScrollY, 20, false);

    if (transition == 0) {

      clipScreen(g);
      drawTiledX(g, 0, 220 - mainLayout.regionH[2] + mainLayout.regionH[16] - mainLayout.regionH[18], 176, mainLayout.image, mainLayout.srcX[18], mainLayout.srcY[18], mainLayout.regionW[18], mainLayout.regionH[18], false);



      drawMenuWithLabel(g, menuLabels[1], true);
      drawMenuWithLabel(g, menuLabels[20], false);
    } 
  }
  /**
   * Shows the topRatingList list; drawGloryRecent below differs only in its header text and list.
   */
  private void drawGloryTop(Graphics g) {
    clearScreen(g);

    clipScreen(g);
    

    tileImage(g, backgroundTile, 0, 0, 176, 220);
    
    drawTitleBar(g, "\u0417\u0430\u043b \u0441\u043b\u0430\u0432\u044b");
    
    drawMessageBox(g, menuLabels[29], 48 + 97, 15, 19, true, false, true);
    
    // The list width leaves 5 pixels on each side and room for the arrow parts 8 and 9.
    int listRight = 176 - 5 - 5;
    listRight -= layout.regionW[8] + layout.regionW[9];
    
    // The list is clipped to y 55 to 170, so rows scrolled out of the box are not drawn; the full
    // clip is restored before the corners.
    g.setClip(0, 60 - 5, 176, 115);
    drawItemList(g, 2, 60 - 5, 10, 115, listRight, topRatingList, selectedIndex);
    clipScreen(g);
    
    drawFrameCorners(g, 176, 60 - 5, 115, scrollThumbY);
    


    // The portrait frame is drawn after the list so it covers it.
    if (waitingForServer) drawWaitAnimation(g); 



    if (transition == 0) {

      clipScreen(g);
      drawTiledX(g, 0, 220 - mainLayout.regionH[2] + mainLayout.regionH[16] - mainLayout.regionH[18], 176, mainLayout.image, mainLayout.srcX[18], mainLayout.srcY[18], mainLayout.regionW[18], mainLayout.regionH[18], false);



      drawMenuWithLabel(g, menuLabels[1], true);
      drawMenuWithLabel(g, menuLabels[20], false);
    } 
  }
  private void drawGloryRecent(Graphics g) {
    clearScreen(g);

    clipScreen(g);
    

    tileImage(g, backgroundTile, 0, 0, 176, 220);
    
    drawTitleBar(g, "\u0417\u0430\u043b \u0441\u043b\u0430\u0432\u044b");
    
    drawMessageBox(g, menuLabels[30], 48 + 97, 15, 19, true, false, true);
    
    int listRight = 176 - 5 - 5;
    listRight -= layout.regionW[8] + layout.regionW[9];
    
    g.setClip(0, 60 - 5, 176, 115);
    drawItemList(g, 2, 60 - 5, 10, 115, listRight, recentRatingList, selectedIndex);
    clipScreen(g);
    
    drawFrameCorners(g, 176, 60 - 5, 115, scrollThumbY);
    


    if (waitingForServer) drawWaitAnimation(g); 



    if (transition == 0) {

      clipScreen(g);
      drawTiledX(g, 0, 220 - mainLayout.regionH[2] + mainLayout.regionH[16] - mainLayout.regionH[18], 176, mainLayout.image, mainLayout.srcX[18], mainLayout.srcY[18], mainLayout.regionW[18], mainLayout.regionH[18], false);



      drawMenuWithLabel(g, menuLabels[1], true);
      drawMenuWithLabel(g, menuLabels[20], false);
    } 
  }
    /**
     * Draws the settings screen on a fixed 176x220 canvas as four checkbox rows at y = 20, 56, 92
     * and 128, each 36 px apart. menuIndex 28..31 selects which row is highlighted.
     */
    private void drawSettings(Graphics g) {
        GameCanvas.clearScreen(g);
        this.clipScreen(g);
        GameCanvas.tileImage(g, this.backgroundTile, 0, 0, 176, 220);
        this.drawTitleBar(g, "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438");
        FontRenderer.setFont(1);
        FontRenderer.setLetterSpacing(2);
        FontRenderer.setLineSpacing(2);
        // A selected row uses barImages 0 and 1, any other row uses 2 and 3. barImages must
        // therefore hold all four images before this runs.
        int topBar = this.menuIndex == 28 ? 0 : 2;
        int bottomBar = this.menuIndex == 28 ? 1 : 3;
        // The bar fill is inset by widths[4] on the left and widths[3] on the right of the
        // buttonPanel box. It is split into an 11 px top strip and a 9 px strip below it. Each
        // strip gets its own clip so the tiling cannot spill past its strip.
        g.setClip(18 + this.buttonPanel.regionW[4], 20 + this.buttonPanel.regionH[0], this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 11);
        GameCanvas.fillTiledImage(g, this.barImages[topBar], 18 + this.buttonPanel.regionW[4], 20 + this.buttonPanel.regionH[0], this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 11);
        g.setClip(18 + this.buttonPanel.regionW[4], 20 + this.buttonPanel.regionH[0] + 11, this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 9);
        GameCanvas.tileImageRow(g, this.barImages[bottomBar], 18 + this.buttonPanel.regionW[4], 20 + this.buttonPanel.regionH[0] + 11, this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 9);
        // The full-screen clip must be restored before the frame is drawn, or the frame would be
        // cut to the last strip's 9 px clip.
        this.clipScreen(g);
        this.drawFrame(g, 18, 20, (byte)0, null);
        // The label sits 10 px right of the box. It is centred vertically on half the sum of
        // heights 0, 1, 3 and 5. The "V" mark below uses the same y but the box's horizontal
        // centre.
        FontRenderer.drawString(this.menuLabels[32], 18 + this.buttonPanel.regionW[0] + 10, 20 + (this.buttonPanel.regionH[0] + this.buttonPanel.regionH[1] + this.buttonPanel.regionH[3] + this.buttonPanel.regionH[5]) / 2, 6);
        if (this.musicOn) {
            FontRenderer.drawString("V", 18 + this.buttonPanel.regionW[0] / 2, 20 + (this.buttonPanel.regionH[0] + this.buttonPanel.regionH[1] + this.buttonPanel.regionH[3] + this.buttonPanel.regionH[5]) / 2, 3);
        }
        // The next rows repeat the first with only the y offset, menuIndex value, label index and
        // checked flag changed. Keep all four in step when editing one.
        topBar = this.menuIndex == 29 ? 0 : 2;
        bottomBar = this.menuIndex == 29 ? 1 : 3;
        g.setClip(18 + this.buttonPanel.regionW[4], 56 + this.buttonPanel.regionH[0], this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 11);
        GameCanvas.fillTiledImage(g, this.barImages[topBar], 18 + this.buttonPanel.regionW[4], 56 + this.buttonPanel.regionH[0], this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 11);
        g.setClip(18 + this.buttonPanel.regionW[4], 56 + this.buttonPanel.regionH[0] + 11, this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 9);
        GameCanvas.tileImageRow(g, this.barImages[bottomBar], 18 + this.buttonPanel.regionW[4], 56 + this.buttonPanel.regionH[0] + 11, this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 9);
        this.clipScreen(g);
        this.drawFrame(g, 18, 56, (byte)0, null);
        FontRenderer.drawString(this.menuLabels[33], 18 + this.buttonPanel.regionW[0] + 10, 56 + (this.buttonPanel.regionH[0] + this.buttonPanel.regionH[1] + this.buttonPanel.regionH[3] + this.buttonPanel.regionH[5]) / 2, 6);
        if (this.checked2) {
            FontRenderer.drawString("V", 18 + this.buttonPanel.regionW[0] / 2, 56 + (this.buttonPanel.regionH[0] + this.buttonPanel.regionH[1] + this.buttonPanel.regionH[3] + this.buttonPanel.regionH[5]) / 2, 3);
        }
        topBar = this.menuIndex == 30 ? 0 : 2;
        bottomBar = this.menuIndex == 30 ? 1 : 3;
        g.setClip(18 + this.buttonPanel.regionW[4], 92 + this.buttonPanel.regionH[0], this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 11);
        GameCanvas.fillTiledImage(g, this.barImages[topBar], 18 + this.buttonPanel.regionW[4], 92 + this.buttonPanel.regionH[0], this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 11);
        g.setClip(18 + this.buttonPanel.regionW[4], 92 + this.buttonPanel.regionH[0] + 11, this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 9);
        GameCanvas.tileImageRow(g, this.barImages[bottomBar], 18 + this.buttonPanel.regionW[4], 92 + this.buttonPanel.regionH[0] + 11, this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 9);
        this.clipScreen(g);
        this.drawFrame(g, 18, 92, (byte)0, null);
        FontRenderer.drawString(this.menuLabels[34], 18 + this.buttonPanel.regionW[0] + 10, 92 + (this.buttonPanel.regionH[0] + this.buttonPanel.regionH[1] + this.buttonPanel.regionH[3] + this.buttonPanel.regionH[5]) / 2, 6);
        if (this.vibrationOn) {
            FontRenderer.drawString("V", 18 + this.buttonPanel.regionW[0] / 2, 92 + (this.buttonPanel.regionH[0] + this.buttonPanel.regionH[1] + this.buttonPanel.regionH[3] + this.buttonPanel.regionH[5]) / 2, 3);
        }
        topBar = this.menuIndex == 31 ? 0 : 2;
        bottomBar = this.menuIndex == 31 ? 1 : 3;
        g.setClip(18 + this.buttonPanel.regionW[4], 128 + this.buttonPanel.regionH[0], this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 11);
        GameCanvas.fillTiledImage(g, this.barImages[topBar], 18 + this.buttonPanel.regionW[4], 128 + this.buttonPanel.regionH[0], this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 11);
        g.setClip(18 + this.buttonPanel.regionW[4], 128 + this.buttonPanel.regionH[0] + 11, this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 9);
        GameCanvas.tileImageRow(g, this.barImages[bottomBar], 18 + this.buttonPanel.regionW[4], 128 + this.buttonPanel.regionH[0] + 11, this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 9);
        this.clipScreen(g);
        this.drawFrame(g, 18, 128, (byte)0, null);
        FontRenderer.drawString(this.menuLabels[35], 18 + this.buttonPanel.regionW[0] + 10, 128 + (this.buttonPanel.regionH[0] + this.buttonPanel.regionH[1] + this.buttonPanel.regionH[3] + this.buttonPanel.regionH[5]) / 2, 6);
        if (this.rememberPassword) {
            FontRenderer.drawString("V", 18 + this.buttonPanel.regionW[0] / 2, 128 + (this.buttonPanel.regionH[0] + this.buttonPanel.regionH[1] + this.buttonPanel.regionH[3] + this.buttonPanel.regionH[5]) / 2, 3);
        }
        // The soft-key bar is drawn only while no transition runs. It tiles layout piece 18 across
        // the full 176 px width. Its top is 220 - heights[2] + heights[16] - heights[18], so the
        // piece's bottom edge lands at 220 - heights[2] + heights[16].
        if (this.transition == 0) {
            this.clipScreen(g);
            GameCanvas.drawTiledX(g, 0, 220 - this.mainLayout.regionH[2] + this.mainLayout.regionH[16] - this.mainLayout.regionH[18], 176, this.mainLayout.image, this.mainLayout.srcX[18], this.mainLayout.srcY[18], this.mainLayout.regionW[18], this.mainLayout.regionH[18], false);
            this.drawMenuWithLabel(g, this.menuLabels[1], true);
            this.drawMenuWithLabel(g, this.menuLabels[20], false);
        }
    }
    /**
     * Battle menu with two entries, selected by menuIndex 32 and 33.
     */
    private void drawBattleHall(Graphics g) {
        GameCanvas.clearScreen(g);
        this.clipScreen(g);
        GameCanvas.tileImage(g, this.backgroundTile, 0, 0, 176, 220);
        this.drawTitleBar(g, "\u0417\u0430\u043b \u0431\u043e\u0435\u0432");
        // Label width is the 118 px window width minus both side borders and a 4 px margin. The x
        // value below is the window's left edge at 27, plus its left border, plus 2.
        int labelWidth = 118 - this.menuLayout.regionW[2] - this.menuLayout.regionW[4] - 4;
        int firstRowY = 25 + this.menuLayout.regionH[0] + this.bottomMenu.regionH[0];
        FontRenderer.setFont(1);
        // setFont(1) must come before getLineHeight, because the row spacing is taken from the
        // active font.
        int rowHeight = FontRenderer.getLineHeight();
        int labelX = 27 + this.menuLayout.regionW[2] + 2;
        this.drawDialog(g);
        // Rows stack at firstRowY + rowHeight * k, so adding an entry means taking the next multiple of the line
        // height.
        this.drawLabelBox(g, labelWidth, rowHeight, labelX, firstRowY, this.highlightColor, this.menuLabels[36], 1, this.menuIndex == 32);
        this.drawLabelBox(g, labelWidth, rowHeight, labelX, firstRowY + rowHeight, this.highlightColor, this.menuLabels[37], 1, this.menuIndex == 33);
        // The portrait frame is drawn after the list so it lies on top of it.
        if (this.waitingForServer) {
            this.drawWaitAnimation(g);
        }
        if (this.transition == 0) {
            this.clipScreen(g);
            GameCanvas.drawTiledX(g, 0, 220 - this.mainLayout.regionH[2] + this.mainLayout.regionH[16] - this.mainLayout.regionH[18], 176, this.mainLayout.image, this.mainLayout.srcX[18], this.mainLayout.srcY[18], this.mainLayout.regionW[18], this.mainLayout.regionH[18], false);
            this.drawMenuWithLabel(g, this.menuLabels[1], true);
            this.drawMenuWithLabel(g, this.menuLabels[20], false);
        }
    }
    /**
     * Chat screen. The header shows the current number of entries. The scroll offsets decide which
     * part of the frame and the text is visible.
     */
    private void drawChat(Graphics g) {
        GameCanvas.clearScreen(g);
        this.clipScreen(g);
        GameCanvas.tileImage(g, this.backgroundTile, 0, 0, 176, 220);
        this.drawTitleBar(g, "\u0427\u0430\u0442");
        FontRenderer.drawString(new StringBuffer().append("\u0410\u0439\u043c\u043e\u043d\u044b: ").append(this.entries.size()).toString(), 88, 18, 17);
        this.drawFrameCorners(g, 176, 36, 132, this.scrollThumbY);
        this.drawColoredLines(g, 5, 36, 162, 132, this.panelScrollY, this.smallFont, this.font, 0xFFFFFF);
        if (this.inSubMenu) {
            // The submenu window is drawn over the chat text at (27, 70), 118x80. Its two entries
            // are selected by menuIndex 34 and 35.
            this.drawWindow(g, 27, 70, 118, 80);
            int labelWidth = 118 - this.menuLayout.regionW[2] - this.menuLayout.regionW[4] - 4;
            int firstRowY = 70 + this.menuLayout.regionH[0] + this.bottomMenu.regionH[0];
            FontRenderer.setFont(1);
            int rowHeight = FontRenderer.getLineHeight();
            int labelX = 27 + this.menuLayout.regionW[2] + 2;
            this.drawLabelBox(g, labelWidth, rowHeight, labelX, firstRowY, this.highlightColor, this.menuLabels[38], 1, this.menuIndex == 34);
            this.drawLabelBox(g, labelWidth, rowHeight, labelX, firstRowY + rowHeight, this.highlightColor, this.menuLabels[39], 1, this.menuIndex == 35);
        }
        if (this.transition == 0) {
            this.clipScreen(g);
            GameCanvas.drawTiledX(g, 0, 220 - this.mainLayout.regionH[2] + this.mainLayout.regionH[16] - this.mainLayout.regionH[18], 176, this.mainLayout.image, this.mainLayout.srcX[18], this.mainLayout.srcY[18], this.mainLayout.regionW[18], this.mainLayout.regionH[18], false);
            // Soft-key labels change with the submenu: 6 and 20 while it is open, 1 and 50
            // otherwise.
            this.drawMenuWithLabel(g, this.menuLabels[this.inSubMenu ? 6 : 1], true);
            this.drawMenuWithLabel(g, this.menuLabels[this.inSubMenu ? 20 : 50], false);
        }
    }
    /**
     * Shop menu with five entries. menuIndex 36..40 map in order to menuLabels 44..48.
     */
    private void drawShop(Graphics g) {
        GameCanvas.clearScreen(g);
        this.clipScreen(g);
        GameCanvas.tileImage(g, this.backgroundTile, 0, 0, 176, 220);
        this.drawTitleBar(g, "\u041c\u0430\u0433\u0430\u0437\u0438\u043d");
        int labelWidth = 118 - this.menuLayout.regionW[2] - this.menuLayout.regionW[4] - 4;
        int firstRowY = 25 + this.menuLayout.regionH[0] + this.bottomMenu.regionH[0];
        FontRenderer.setFont(1);
        int rowHeight = FontRenderer.getLineHeight();
        int labelX = 27 + this.menuLayout.regionW[2] + 2;
        this.drawDialog(g);
        this.drawLabelBox(g, labelWidth, rowHeight, labelX, firstRowY, this.highlightColor, this.menuLabels[44], 1, this.menuIndex == 36);
        this.drawLabelBox(g, labelWidth, rowHeight, labelX, firstRowY + rowHeight, this.highlightColor, this.menuLabels[45], 1, this.menuIndex == 37);
        // Each further row is offset by one more line height from firstRowY.
        this.drawLabelBox(g, labelWidth, rowHeight, labelX, firstRowY + rowHeight * 2, this.highlightColor, this.menuLabels[46], 1, this.menuIndex == 38);
        this.drawLabelBox(g, labelWidth, rowHeight, labelX, firstRowY + rowHeight * 3, this.highlightColor, this.menuLabels[47], 1, this.menuIndex == 39);
        this.drawLabelBox(g, labelWidth, rowHeight, labelX, firstRowY + rowHeight * 4, this.highlightColor, this.menuLabels[48], 1, this.menuIndex == 40);
        if (this.waitingForServer) {
            this.drawWaitAnimation(g);
        }
        if (this.transition == 0) {
            this.clipScreen(g);
            GameCanvas.drawTiledX(g, 0, 220 - this.mainLayout.regionH[2] + this.mainLayout.regionH[16] - this.mainLayout.regionH[18], 176, this.mainLayout.image, this.mainLayout.srcX[18], this.mainLayout.srcY[18], this.mainLayout.regionW[18], this.mainLayout.regionH[18], false);
            this.drawMenuWithLabel(g, this.menuLabels[1], true);
            this.drawMenuWithLabel(g, this.menuLabels[20], false);
        }
    }
    // Экран боя
    private void drawBattleScreen(Graphics g) {
        clearScreen(g);
        clipScreen(g);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);

        g.drawImage(bannerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawTitleBar(g, null);

        if (!battleOver) {
            if (exchangePlaying) {
                // leftStartTime, rightStartTime and deathTime use 0 to mean not started. The first frame that
                // needs one stamps it with currentTime.
                if (leftStartTime == 0L) {
                    leftStartTime = currentTime;
                }
                if (rightStartTime == 0L) {
                    rightStartTime = currentTime;
                }
                if (eventCount > 0) {
                    // Анимация действий из сценария
                    int actorAnim = events[eventIndex].sourceAvatar * 5;
                    int actorFrame = fighterAnimation.frameIndexAt(actorAnim, currentTime - leftStartTime, true);
                    // The fighter whose id equals connectResult always stands on the left at x -7,
                    // untransformed. The other fighter stands at x 183, drawn with transform 2.
                    if (events[eventIndex].targetId != connectResult) {
                        fighterAnimation.drawFrame(g, actorAnim, actorFrame, -7, 0 + bannerImage.getHeight() - 11, 36, 0);
                    } else {
                        fighterAnimation.drawFrame(g, actorAnim, actorFrame, 183, bannerImage.getHeight() - 11, 36, 2);
                    }
                    int targetAnim = events[eventIndex].targetAvatar * 5;
                    int targetFrame = fighterAnimation.frameIndexAt(targetAnim, currentTime - rightStartTime, true);
                    if (events[eventIndex].targetId != connectResult) {
                        fighterAnimation.drawFrame(g, targetAnim, targetFrame, 183, 0 + bannerImage.getHeight() - 11, 36, 2);
                    } else {
                        fighterAnimation.drawFrame(g, targetAnim, targetFrame, -7, 0 + bannerImage.getHeight() - 11, 36, 0);
                    }
                    // Heals from scenario types 17 to 20 are added only while leftStartTime equals
                    // currentTime. That holds on the frame the step's clock was stamped above, so this
                    // relies on currentTime changing between frames.
                    if (leftStartTime == currentTime && events[eventIndex].type >= 17 && events[eventIndex].type <= 20) {
                        for (int i = 0; i < battleFighters.size(); i++) {
                            Unit pick = (Unit)battleFighters.elementAt(i);
                            if (pick.id == events[eventIndex].sourceId) {
                                pick.hp += events[eventIndex].amount;
                                break;
                            }
                        }
                    }
                    // The effect plays once. A negative frame means it has finished, which ends
                    // the current scenario step.
                    int effectFrame = effectSheet.frameIndexAt(0, currentTime - leftStartTime, false);
                    if (effectFrame >= 0) {
                        if (events[eventIndex].targetId != connectResult) {
                            effectSheet.drawFrame(g, 0, effectFrame, 4, 17 + barLayout.regionH[0] + 5, 20, 0);
                        } else {
                            effectSheet.drawFrame(g, 0, effectFrame, 92 + barLayout.regionW[0] + barLayout.regionW[1] + barLayout.regionW[2], 17 + barLayout.regionH[0] + 5, 20, 2);
                        }
                    } else {
                        eventIndex++;
                        leftStartTime = 0L;
                        rightStartTime = 0L;
                        // After the last step eventIndex has run past the used steps, so eventCount is
                        // cleared and later checks skip events[eventIndex].
                        if (eventIndex >= eventCount) {
                            eventCount = 0;
                        }
                    }
                    // eventCount is tested first because eventIndex may have just moved past the last
                    // step. On the frame a step advances, leftStartTime is 0, so the rise below is
                    // measured from 0 rather than from the step's start.
                    if (eventCount > 0 && events[eventIndex].type >= 17 && events[eventIndex].type <= 20) {
                        FontRenderer.setFont(2);
                        clipScreen(g);
                        // Text rises one pixel every 15 ms from y 88, so after 600 ms it is at 48.
                        // It stops being drawn once it reaches 5 px below the health bar frame (17
                        // + barLayout.regionH[0] + 5).
                        int textY = 88 - (int)((currentTime - leftStartTime) / 15L);
                        if (textY > 17 + barLayout.regionH[0] + 5) {
                            if (events[eventIndex].targetId != connectResult) {
                                FontRenderer.drawString("+" + events[eventIndex].amount, 46, textY, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                FontRenderer.drawString("+" + events[eventIndex].amount, 130, textY, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                    }
                } else {
                    int actorAnim;
                    int actorFrame;
                    if (!strikeStarted) {
                        // Outside a scenario, the attacker plays its lead-in once, then switches
                        // to the looping stance with striking set. Until then the target keeps its
                        // stance, timed from rightStartTime.
                        actorAnim = attackerAvatar * 5 + 1;
                        actorFrame = fighterAnimation.frameIndexAt(actorAnim, currentTime - leftStartTime, false);
                        if (actorFrame < 0) {
                            leftStartTime = currentTime;
                            // Restarting both clocks on the same frame that sets striking makes
                            // rightStartTime equal currentTime in the target block below. Damage and heal
                            // therefore land on the very frame the lead-in ends, once per strike.
                            rightStartTime = currentTime;
                            actorAnim = attackerAvatar * 5;
                            actorFrame = fighterAnimation.frameIndexAt(actorAnim, currentTime - leftStartTime, true);
                            strikeStarted = true;
                        }
                    } else {
                        actorAnim = attackerAvatar * 5;
                        actorFrame = fighterAnimation.frameIndexAt(actorAnim, currentTime - leftStartTime, true);
                    }
                    if (defenderId != connectResult) {
                        fighterAnimation.drawFrame(g, actorAnim, actorFrame, -7, 0 + bannerImage.getHeight() - 11, 36, 0);
                    } else {
                        fighterAnimation.drawFrame(g, actorAnim, actorFrame, 183, bannerImage.getHeight() - 11, 36, 2);
                    }
                    int targetAnim;
                    int targetFrame;
                    if (!strikeStarted) {
                        targetAnim = defenderAvatar * 5;
                        targetFrame = fighterAnimation.frameIndexAt(targetAnim, currentTime - rightStartTime, true);
                    } else {
                        // phaseOffset shifts the reaction within the pose's slots: 0 gives slot +2
                        // and 1 gives +3.
                        targetAnim = defenderAvatar * 5 + 2 + phaseOffset;
                        if (rightStartTime == currentTime) {
                            // Damage always goes to the pick whose id is defenderId, and heal to
                            // attackerId. The 200 ms vibration fires only for non-zero damage on a
                            // matching pick.
                            if (hitDamage != 0) {
                                for (int i = 0; i < battleFighters.size(); i++) {
                                    Unit pick = (Unit)battleFighters.elementAt(i);
                                    if (pick.id == defenderId) {
                                        pick.hp -= hitDamage;
                                        if (vibrationOn) {
                                            fighters.display.vibrate(200);
                                        }
                                        break;
                                    }
                                }
                            }
                            if (hitHeal != 0) {
                                for (int i = 0; i < battleFighters.size(); i++) {
                                    Unit pick = (Unit)battleFighters.elementAt(i);
                                    if (pick.id == attackerId) {
                                        pick.hp += hitHeal;
                                        break;
                                    }
                                }
                            }
                        }
                        targetFrame = fighterAnimation.frameIndexAt(targetAnim, currentTime - rightStartTime, false);
                        // The reaction has finished. Only now is the local fighter checked for
                        // defeat, after the damage was already applied at the start of the
                        // reaction.
                        if (targetFrame < 0) {
                            if (hitDamage != 0) {
                                for (int i = 0; i < battleFighters.size(); i++) {
                                    Unit pick = (Unit)battleFighters.elementAt(i);
                                    if (pick.id == defenderId) {
                                        if (defenderId == connectResult && pick.hp <= 0) {
                                            ownFighterDownPending = true;
                                            currentHp = pick.hp;
                                            if (currentHp < 0) {
                                                currentHp = 0;
                                            }
                                            // Health is clamped at 0 before scaling, so 35 health
                                            // gives 35000 and -5 gives 0.
                                            hpThousandths = currentHp * 1000;
                                        }
                                        break;
                                    }
                                }
                            }
                            // These resets end the action. ownFighterDown picks up ownFighterDownPending, so the next
                            // frame plays the +4 animation from a fresh deathTime. over takes
                            // battleOverPending, and idleSince restarts the turn countdown.
                            rightStartTime = currentTime;
                            targetAnim = defenderAvatar * 5;
                            targetFrame = fighterAnimation.frameIndexAt(targetAnim, currentTime - rightStartTime, true);
                            exchangePlaying = false;
                            strikeStarted = false;
                            hitDamage = 0;
                            ownFighterDown = ownFighterDownPending;
                            deathTime = 0L;
                            battleOver = battleOverPending;
                            idleSince = currentTime;
                        }
                    }
                    if (defenderId != connectResult) {
                        fighterAnimation.drawFrame(g, targetAnim, targetFrame, 183, 0 + bannerImage.getHeight() - 11, 36, 2);
                    } else {
                        fighterAnimation.drawFrame(g, targetAnim, targetFrame, -7, 0 + bannerImage.getHeight() - 11, 36, 0);
                    }
                    // Numbers float over their fighters. Damage sits over the target, driven by
                    // rightStartTime, in colour 3 when critical. Heal sits over the attacker, driven by
                    // leftStartTime. x 46 and 130 lie near the centres of the left and right halves.
                    if (strikeStarted) {
                        if (hitDamage != 0) {
                            if (criticalHit) {
                                FontRenderer.setFont(3);
                            } else {
                                FontRenderer.setFont(0);
                            }
                            clipScreen(g);
                            if (defenderId != connectResult) {
                                FontRenderer.drawString("" + -hitDamage, 130,
                                        88 - (int)((currentTime - rightStartTime) / 15L), Graphics.BOTTOM | Graphics.HCENTER);
                            } else {
                                FontRenderer.drawString("" + -hitDamage, 46,
                                        88 - (int)((currentTime - rightStartTime) / 15L), Graphics.BOTTOM | Graphics.HCENTER);
                            }
                        }
                        if (hitHeal != 0) {
                            FontRenderer.setFont(2);
                            clipScreen(g);
                            if (defenderId != connectResult) {
                                FontRenderer.drawString("+" + hitHeal, 46,
                                        88 - (int)((currentTime - leftStartTime) / 15L), Graphics.BOTTOM | Graphics.HCENTER);
                            } else {
                                FontRenderer.drawString("+" + hitHeal, 130,
                                        88 - (int)((currentTime - leftStartTime) / 15L), Graphics.BOTTOM | Graphics.HCENTER);
                            }
                        }
                    }
                }
            } else if (!ownFighterDown) {
                if (leftStartTime == 0L) {
                    leftStartTime = currentTime;
                }
                if (rightStartTime == 0L) {
                    rightStartTime = currentTime;
                }
                int heroAnim = defaultLevel * 5;
                int heroFrame = fighterAnimation.frameIndexAt(heroAnim, currentTime - leftStartTime, true);
                fighterAnimation.drawFrame(g, heroAnim, heroFrame, -7, 0 + bannerImage.getHeight() - 11, 36, 0);
                int enemyAnim = targetAvatar * 5;
                int enemyFrame = fighterAnimation.frameIndexAt(enemyAnim, currentTime - rightStartTime, true);
                fighterAnimation.drawFrame(g, enemyAnim, enemyFrame, 183, 0 + bannerImage.getHeight() - 11, 36, 2);
                // over follows battleOverPending here, so a pending end takes effect while both fighters
                // stand idle.
                if (battleOverPending) {
                    battleOver = battleOverPending;
                }
            } else {
                if (deathTime == 0L) {
                    deathTime = currentTime;
                }
                // The +4 animation runs from deathTime, which is stamped on the first frame of
                // this branch.
                int heroAnim = defaultLevel * 5 + 4;
                int heroFrame = fighterAnimation.frameIndexAt(heroAnim, currentTime - deathTime, true);
                fighterAnimation.drawFrame(g, heroAnim, heroFrame, -7, 0 + bannerImage.getHeight() - 11, 36, 0);
                if (battleOverPending) {
                    battleOver = battleOverPending;
                }
            }

            clipScreen(g);
            drawWindow(g, 0, 0 + bannerImage.getHeight() - 6, 176, 80);
            drawWrappedText(g, 15, 130, 160, 57, scrollPos, pageIndex);
            clipScreen(g);

            // Полоски здоровья
            barLayout.drawPart(g, 0, 4, 17);
            barLayout.drawPart(g, 2, 4 + barLayout.regionW[0], 17);
            barLayout.drawPart(g, 1, 4 + barLayout.regionW[0] + barLayout.regionW[2], 17);
            barLayout.drawPart(g, 3, 4 + barLayout.regionW[0], 17 + barLayout.regionH[0] - barLayout.regionH[3]);
            barLayout.drawPart(g, 4, 4 + barLayout.regionW[0], 17 + barLayout.regionH[2]);

            // The right frame is hidden only while the local fighter is down and no action is
            // running.
            if (!ownFighterDown || exchangePlaying) {
                barLayout.drawPart(g, 0, 92, 17);
                barLayout.drawPart(g, 2, 92 + barLayout.regionW[0], 17);
                barLayout.drawPart(g, 1, 92 + barLayout.regionW[0] + barLayout.regionW[2], 17);
                barLayout.drawPart(g, 3, 92 + barLayout.regionW[0], 17 + barLayout.regionH[0] - barLayout.regionH[3]);
                barLayout.drawPart(g, 4, 92 + barLayout.regionW[0], 17 + barLayout.regionH[2]);
            }

            if (!ownFighterDown) {
                int index = 0;
                int leftUnitId;
                int rightUnitId;

                // leftUnitId is drawn on the left and rightUnitId on the right. Outside an action they are
                // connectResult and targetPlayerId. During one, defenderId goes right unless it equals
                // connectResult.
                if (!exchangePlaying) {
                    leftUnitId = connectResult;
                    rightUnitId = targetPlayerId;
                } else if (defenderId != connectResult) {
                    leftUnitId = attackerId;
                    rightUnitId = defenderId;
                } else {
                    leftUnitId = defenderId;
                    rightUnitId = attackerId;
                }

                if (battleFighters.size() > 0) {

                    for (int i = 0; i < battleFighters.size(); i++) {
                        Unit pick = (Unit)battleFighters.elementAt(i);

                        if (pick.id == rightUnitId) {
                            clipScreen(g);
                            FontRenderer.setFont(1);
                            FontRenderer.setLetterSpacing(2);
                            FontRenderer.drawString(pick.name, 107, 17, Graphics.BOTTOM | Graphics.LEFT);

                            // Fill width scales the bar by health, so 30 of 120 with an 80 px bar
                            // gives 20 px. maxHp > 0 avoids division by zero, and hp >= 0
                            // keeps the clip width non-negative.
                            if (pick.hp >= 0 && pick.maxHp > 0) {
                                int w = pick.hp * barLayout.regionW[4] / pick.maxHp;
                                g.setClip(92 + barLayout.regionW[0], 17 + barLayout.regionH[2], w, barLayout.regionH[4]);
                                barLayout.drawPart(g, 5, 92 + barLayout.regionW[0], 17 + barLayout.regionH[2]);
                                clipScreen(g);

                                FontRenderer.drawString("" + pick.hp + "/" + pick.maxHp, 92 + barLayout.regionW[0] + barLayout.regionW[4] / 2, 17 + barLayout.regionH[4] / 2 + barLayout.regionH[2] + FontRenderer.getLineHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                        } else if (pick.id == leftUnitId) {
                            clipScreen(g);
                            FontRenderer.setFont(1);
                            FontRenderer.setLetterSpacing(2);
                            FontRenderer.drawString(pick.name, 4 + barLayout.regionW[0] + barLayout.regionW[1] + barLayout.regionW[4] - 15, 17, Graphics.BOTTOM | Graphics.RIGHT);

                            if (pick.hp >= 0 && pick.maxHp > 0) {
                                int w = pick.hp * barLayout.regionW[4] / pick.maxHp;
                                // The left fill is anchored at its inner end, so it shrinks toward
                                // the screen centre, as the right bar does.
                                g.setClip(4 + barLayout.regionW[0] + barLayout.regionW[4] - w, 17 + barLayout.regionH[2], w, barLayout.regionH[4]);
                                barLayout.drawPart(g, 5, 4 + barLayout.regionW[0], 17 + barLayout.regionH[2]);
                                clipScreen(g);

                                FontRenderer.drawString("" + pick.hp + "/" + pick.maxHp, 4 + barLayout.regionW[0] + barLayout.regionW[4] / 2, 17 + barLayout.regionH[4] / 2 + barLayout.regionH[2] + FontRenderer.getLineHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                        }
                    }
                }

                if (!turnSent && !exchangePlaying) {
                    clipScreen(g);

                    if (battlePanel == 1) {
                        // Four option rows are spaced choiceLayout.regionH[1] + 1 apart from y 30.
                        // With a 20 px row they sit at 30, 51, 72 and 93. cursorMode 1 works the
                        // right column at x 101, and 2 the left column at x 15.
                        for (int i = 0; i < 4; i++) {
                            if (cursorMode == 1) {
                                // && binds tighter than ||. Every row is drawn when attackZoneCount is 0;
                                // otherwise every row but chosenZones[0] is drawn.
                                if (attackZoneCount == 0 || attackZoneCount == 1 && i != chosenZones[0]) {
                                    drawRibbon(g, 101, 30 + (choiceLayout.regionH[1] + 1) * i, 60, 3);
                                }
                            } else if (cursorMode == 2 && (blockZoneCount == 0 || blockZoneCount == 1 && i != chosenZones[1]
                                    || blockZoneCount == 2 && i != chosenZones[1] && i != chosenZones[2])) {
                                drawRibbon(g, 15, 30 + (choiceLayout.regionH[1] + 1) * i, 60, 3);
                            }
                        }

                        // Chosen rows get style 0. chosenZones[0] holds the right column's choice,
                        // and chosenZones[1] and [2] hold up to two left choices. blockZoneCount above 2
                        // would index past the three-element array.
                        if (attackZoneCount > 0) {
                            drawRibbon(g, 101, 30 + (choiceLayout.regionH[1] + 1) * chosenZones[0], 60, 0);
                        }

                        if (blockZoneCount > 0) {
                            for (int i = 0; i < blockZoneCount; i++) {
                                drawRibbon(g, 15, 30 + (choiceLayout.regionH[1] + 1) * chosenZones[1 + i], 60, 0);
                            }
                        }

                        if (cursorMode == 1) {
                            drawRibbon(g, 101, 30 + (choiceLayout.regionH[1] + 1) * attackZoneCursor, 60, 6);
                            // The cursor image is centred on the 60 px ribbon, at x 131 on the
                            // right and 45 on the left.
                            g.drawImage(arrowImages[0], 131, 30 + (choiceLayout.regionH[1] + 1) * attackZoneCursor + choiceLayout.regionH[1] / 2, Graphics.VCENTER | Graphics.HCENTER);
                        } else if (cursorMode == 2) {
                            drawRibbon(g, 15, 30 + (choiceLayout.regionH[1] + 1) * blockZoneCursor, 60, 6);
                            g.drawImage(arrowImages[1], 45, 30 + (choiceLayout.regionH[1] + 1) * blockZoneCursor + choiceLayout.regionH[1] / 2, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }

                    // Таймер хода
                    StringBuffer timerText = new StringBuffer();

                    // Remaining turn time in ms is idleTimeout minus the time since idleSince.
                    // For example, 30000 - 12500 = 17500 gives mins 0 and secs 17, shown as
                    // "00:17".
                    int remainingMs = (int)(idleTimeout - currentTime + idleSince);
                    int mins = remainingMs / 60000;

                    if (mins < 10) {
                        timerText.append('0');
                    }

                    timerText.append(mins);

                    timerText.append(':');
                    int secs = (remainingMs - mins * 60000) / 1000;
                    if (secs < 10) {
                        timerText.append('0');
                    }

                    timerText.append(secs);

                    FontRenderer.setFont(0);

                    FontRenderer.drawString(timerText.toString(), 88, 17, Graphics.BOTTOM | Graphics.HCENTER);
                }

                if (battlePanel == 2 && gridX > 0) {
                    // position is 1-based, and 0 means no item card.
                    GameItem item = (GameItem)items.elementAt(gridX - 1);

                    clipScreen(g);

                    drawPanel(g, 5, 42, 165, 75, 40, 25, 0, false);
                    drawFramedImage(g, 9, 51, (byte)0, item != null ? item.img : null, item != null ? item.tint : 0);

                    layout.drawPart(g, 4, 170 - layout.regionW[8] - layout.regionW[9], 42 - layout.regionH[4] - 2);
                    layout.drawPart(g, 5, 170 - layout.regionW[8] - layout.regionW[9] + layout.regionW[4], 42 - layout.regionH[5] - 2);
                    layout.drawPart(g, 6, 170 - layout.regionW[8] - layout.regionW[9], 119);
                    layout.drawPart(g, 7, 170 - layout.regionW[8] - layout.regionW[9] + layout.regionW[6], 119);

                    FontRenderer.setFont(0);
                    FontRenderer.setLetterSpacing(0);
                    FontRenderer.setLineSpacing(-2);

                    // The counter is relative to firstCardIndex. Position 7 with firstCardIndex 5 and 5
                    // picks reads "3 / 5".
                    if (cardCount > 0) {
                        FontRenderer.drawString("" + (gridX - firstCardIndex + 1) + " / " + cardCount, 88, 42, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    FontRenderer.setLineSpacing(2);

                    int textX = 9 + buttonPanel.regionW[0] + 5;
                    g.setClip(textX, 46, 125, FontRenderer.getLineHeight());

                    // The name is clipped to a 125 px window and shifted by scrollX, which
                    // updateScrollX sets for this name and width.
                    updateScrollX(item.name, 125);
                    FontRenderer.drawString(item.name, textX + scrollX, 46, Graphics.TOP | Graphics.LEFT);

                    clipScreen(g);
                    int textY = 46 + FontRenderer.getLineHeight();
                    // Stat rows start 5 px higher than a full line below the name.
                    textY -= 5;

                    FontRenderer.setFont(1);
                    FontRenderer.setLetterSpacing(2);
                    FontRenderer.setLineSpacing(-4);

                    FontRenderer.drawString(labels[9] + ":", 9 + buttonPanel.regionW[0] + 5, textY, Graphics.TOP | Graphics.LEFT);
                    FontRenderer.drawString("" + item.requiredLevel, 165, textY, Graphics.TOP | Graphics.RIGHT);

                    // Only non-zero bonuses get a row, so rows close up without gaps. Labels run
                    // 10, 11, 14, 12, 13 for bonuses one to five. Kinds 10 and above print the raw
                    // value without "+", and get a description below.
                    if (item.strength != 0) {
                        textY += FontRenderer.getLineHeight();

                        FontRenderer.drawString(labels[10] + ":", 9 + buttonPanel.regionW[0] + 5, textY, Graphics.TOP | Graphics.LEFT);
                        FontRenderer.drawString((item.invSlot >= 10 ? "" : "+") + item.strength, 165, textY, Graphics.TOP | Graphics.RIGHT);
                    }

                    if (item.agility != 0) {
                        textY += FontRenderer.getLineHeight();

                        FontRenderer.drawString(labels[11] + ":", 9 + buttonPanel.regionW[0] + 5, textY, Graphics.TOP | Graphics.LEFT);
                        FontRenderer.drawString((item.invSlot >= 10 ? "" : "+") + item.agility, 165, textY, Graphics.TOP | Graphics.RIGHT);
                    }

                    if (item.stamina != 0) {
                        textY += FontRenderer.getLineHeight();

                        FontRenderer.drawString(labels[14] + ":", 9 + buttonPanel.regionW[0] + 5, textY, Graphics.TOP | Graphics.LEFT);
                        FontRenderer.drawString((item.invSlot >= 10 ? "" : "+") + item.stamina, 165, textY, Graphics.TOP | Graphics.RIGHT);
                    }

                    if (item.luck != 0) {
                        textY += FontRenderer.getLineHeight();

                        FontRenderer.drawString(labels[12] + ":", 9 + buttonPanel.regionW[0] + 5, textY, Graphics.TOP | Graphics.LEFT);
                        FontRenderer.drawString((item.invSlot >= 10 ? "" : "+") + item.luck, 165, textY, Graphics.TOP | Graphics.RIGHT);
                    }

                    if (item.wisdom != 0) {
                        textY += FontRenderer.getLineHeight();

                        FontRenderer.drawString(labels[13] + ":", 9 + buttonPanel.regionW[0] + 5, textY, Graphics.TOP | Graphics.LEFT);
                        FontRenderer.drawString((item.invSlot >= 10 ? "" : "+") + item.wisdom, 165, textY, Graphics.TOP | Graphics.RIGHT);
                    }

                    // Описание предмета
                    if (item.invSlot >= 10) {
                        int descY = textY + (FontRenderer.getLineHeight() - FontRenderer.currentLineSpacing);
                        int descX = 9 + buttonPanel.regionW[0] + 5;
                        // The description fills down to 10 px above y 117, the card's bottom (42 +
                        // 75). If the stat rows already reach that far, the height is zero or less
                        // and nothing shows.
                        int height = 117 - descY - 10;

                        g.setClip(descX, descY, 165 - buttonPanel.regionW[0] - 4 - 15, height);
                        FontRenderer.setRenderBox(descX, descY, 165 - buttonPanel.regionW[0] - 15, height);

                        updateScrollZ(item.desc, height);

                        FontRenderer.drawTextBox(item.desc, scrollZOffset, 20, false);
                        clipScreen(g);
                    }
                }
            } else {

                if (!exchangePlaying) {
                    clipScreen(g);
                    FontRenderer.setFont(1);
                    FontRenderer.setLetterSpacing(2);
                    FontRenderer.drawString(loginName, 4 + barLayout.regionW[0] + barLayout.regionW[1] + barLayout.regionW[4] - 15, 17, Graphics.BOTTOM | Graphics.RIGHT);

                    if (currentHp >= 0 && maxHitPoints > 0) {
                        int w = currentHp * barLayout.regionW[4] / maxHitPoints;
                        g.setClip(4 + barLayout.regionW[0] + barLayout.regionW[4] - w, 17 + barLayout.regionH[2], w, barLayout.regionH[4]);
                        barLayout.drawPart(g, 5, 4 + barLayout.regionW[0], 17 + barLayout.regionH[2]);
                        clipScreen(g);

                        FontRenderer.drawString("" + currentHp + "/" + maxHitPoints, 4 + barLayout.regionW[0] + barLayout.regionW[4] / 2, 17 + barLayout.regionH[4] / 2 + barLayout.regionH[2] + FontRenderer.getLineHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
                    }

                    if (leftStartTime == 0L) {
                        leftStartTime = currentTime;
                    }
                    if (rightStartTime == 0L) {
                        rightStartTime = currentTime;
                    }

                    int heroAnim = defaultLevel * 5 + 4;
                    int heroFrame = fighterAnimation.frameIndexAt(heroAnim, currentTime - leftStartTime, true);
                    fighterAnimation.drawFrame(g, heroAnim, heroFrame, -7, 0 + bannerImage.getHeight() - 11, 36, 0);
                } else {
                    int attackerId = this.attackerId;
                    int defenderId = this.defenderId;

                    if (battleFighters.size() > 0) {

                        for (int i = 0; i < battleFighters.size(); i++) {
                            Unit pick = (Unit)battleFighters.elementAt(i);

                            if (pick.id == defenderId) {
                                clipScreen(g);
                                FontRenderer.setFont(1);
                                FontRenderer.setLetterSpacing(2);
                                FontRenderer.drawString(pick.name, 107, 17, Graphics.BOTTOM | Graphics.LEFT);

                                // Here the right side needs health above zero. A right fighter at
                                // exactly 0 shows no fill and no numbers, while the left side
                                // still shows "0/max".
                                if (pick.hp > 0 && pick.maxHp > 0) {
                                    int w = pick.hp * barLayout.regionW[4] / pick.maxHp;
                                    g.setClip(92 + barLayout.regionW[0], 17 + barLayout.regionH[2], w, barLayout.regionH[4]);
                                    barLayout.drawPart(g, 5, 92 + barLayout.regionW[0], 17 + barLayout.regionH[2]);
                                    clipScreen(g);

                                    FontRenderer.drawString("" + pick.hp + "/" + pick.maxHp, 92 + barLayout.regionW[0] + barLayout.regionW[4] / 2, 17 + barLayout.regionH[4] / 2 + barLayout.regionH[2] + FontRenderer.getLineHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
                                }
                            } else if (pick.id == attackerId) {
                                clipScreen(g);
                                FontRenderer.setFont(1);
                                FontRenderer.setLetterSpacing(2);
                                FontRenderer.drawString(pick.name, 4 + barLayout.regionW[0] + barLayout.regionW[1] + barLayout.regionW[4] - 15, 17, Graphics.BOTTOM | Graphics.RIGHT);

                                if (pick.hp >= 0 && pick.maxHp > 0) {
                                    int w = pick.hp * barLayout.regionW[4] / pick.maxHp;
                                    g.setClip(4 + barLayout.regionW[0] + barLayout.regionW[4] - w, 17 + barLayout.regionH[2], w, barLayout.regionH[4]);
                                    barLayout.drawPart(g, 5, 4 + barLayout.regionW[0], 17 + barLayout.regionH[2]);
                                    clipScreen(g);

                                    FontRenderer.drawString("" + pick.hp + "/" + pick.maxHp, 4 + barLayout.regionW[0] + barLayout.regionW[4] / 2, 17 + barLayout.regionH[4] / 2 + barLayout.regionH[2] + FontRenderer.getLineHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
                                }
                            }
                        }
                    }
                }
            }

            clipScreen(g);

            // Меню
            if (battleMenuOpen) {
                drawWindow(g, 27, 60, 118, 100);

                int w = 118 - menuLayout.regionW[2] - menuLayout.regionW[4] - 4;
                int menuTop = 60 + menuLayout.regionH[0] + bottomMenu.regionH[0];

                FontRenderer.setFont(1);

                int rowHeight = FontRenderer.getLineHeight();
                int labelX = 27 + menuLayout.regionW[2] + 2;
                int rowY = menuTop;

                // Row 1, with the coin count, appears only with coins, level 3 or more, consumables left
                // and itemPicked unset. Row 2 is hidden when fightersPerSide is 1. Each hidden row moves
                // the list down half a row to keep it centred: with rowHeight = 16 and both rows hidden,
                // it starts 16 px lower.
                if (usableItemCount <= 0 || startLevel < 3 || consumableCount <= 0 || itemPicked) {
                    rowY += rowHeight / 2;
                }

                if (fightersPerSide == 1) {
                    rowY += rowHeight / 2;
                }

                for (int i = 0; i < menuItems.length; i++) {
                    // This reads as i == 2 ? (fightersPerSide != 1) : (i != 1 || the bonus conditions).
                    // These conditions must match the offsets above, or the list is no longer
                    // centred.
                    if (i == 2 ? fightersPerSide != 1 : i != 1 || usableItemCount > 0 && startLevel >= 3 && consumableCount > 0 && !itemPicked) {
                        if (i == 1) {
                            drawLabelBox(g, w, rowHeight, labelX, rowY, highlightColor, menuItems[i] + " (" + usableItemCount + ")", 1, battleMenuIndex == i);
                        } else {
                            drawLabelBox(g, w, rowHeight, labelX, rowY, highlightColor, menuItems[i], 1, battleMenuIndex == i);
                        }

                        rowY += rowHeight;
                    }
                }
            }

            if (finished) {
                drawInfoPanel(g, 1, 0);
            }

            // Нижняя панель
            if (transition == 0) {
                clipScreen(g);

                drawTiledX(g, 0, 220 - mainLayout.regionH[2] + mainLayout.regionH[16] - mainLayout.regionH[18], 176, mainLayout.image, mainLayout.srcX[18],
                        mainLayout.srcY[18], mainLayout.regionW[18], mainLayout.regionH[18], false);

                // dcf == 2 does not return, so later checks may paint over the same soft key
                // slots. The order of these returns decides which labels end up visible.
                if (!finished) {
                    if (battlePanel == 2) {
                        drawMenuWithLabel(g, menuLabels[6], true);
                        drawMenuWithLabel(g, menuLabels[20], false);
                    }
                    if (battlePanel == 3) {
                        drawMenuWithLabel(g, menuLabels[50], true);
                        drawMenuWithLabel(g, menuLabels[20], false);
                        return;
                    }
                    if (battleMenuOpen) {
                        drawMenuWithLabel(g, menuLabels[6], true);
                        drawMenuWithLabel(g, menuLabels[20], false);
                        return;
                    }
                    if (exchangePlaying || turnSent) {
                        drawMenuWithLabel(g, menuLabels[50], true);
                        return;
                    }
                    drawMenuWithLabel(g, menuLabels[50], true);
                    // The second soft key appears only after a full selection: one right choice,
                    // or two left ones.
                    if (!ownFighterDown && (cursorMode == 1 && attackZoneCount > 0 || cursorMode == 2 && blockZoneCount == 2)) {
                        drawMenuWithLabel(g, menuLabels[20], false);
                        return;
                    }
                } else {
                    drawMenuWithLabel(g, menuLabels[53], true);
                    drawMenuWithLabel(g, menuLabels[52], false);
                }
            }
            // This ends the live battle frame, so the result screen below is drawn only once over
            // is set.
            return;
        }

        FontRenderer.setFont(1);
        FontRenderer.setLetterSpacing(2);

        if (battleWon) {
            FontRenderer.drawString("Победа!", 88, 0 + bannerImage.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            FontRenderer.drawString("Поражение", 88, 0 + bannerImage.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
        }

        int windowY = 0 + bannerImage.getHeight() - 6;

        drawWindow(g, 0, windowY, 176, 80);
        drawWrappedText(g, 15, 130, 160, 57, scrollPos, pageIndex);
        clipScreen(g);

        if (transition == 0) {
            clipScreen(g);
            drawTiledX(g, 0, 220 - mainLayout.regionH[2] + mainLayout.regionH[16] - mainLayout.regionH[18], 176, mainLayout.image, mainLayout.srcX[18], mainLayout.srcY[18],
                    mainLayout.regionW[18], mainLayout.regionH[18], false);
            drawMenuWithLabel(g, menuLabels[20], false);
        }
    }
    private void drawLoadingScreen(Graphics graphics) {
        // Draws the loading bar: a frame centred on 88,110 (the middle of the 176x220 screen) and
        // the bar image revealed from the left as displayStep grows.
        GameCanvas.clearScreen(graphics);
        GameCanvas.clipScreen(graphics);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(0);
        // The outline uses width-1 and height-1 so it covers exactly the image's own pixels rather
        // than one pixel beyond them.
        graphics.drawRect(88 - loadingBarImage.getWidth() / 2, 110 - loadingBarImage.getHeight() / 2, loadingBarImage.getWidth() - 1, loadingBarImage.getHeight() - 1);
        // only the loaded percentage of the bar image is shown
        graphics.setClip(88 - loadingBarImage.getWidth() / 2, 110 - loadingBarImage.getHeight() / 2, loadingBarImage.getWidth() * this.displayStep / 100, loadingBarImage.getHeight());
        // The whole image is drawn; the clip above shows only part of it. For example, a
        // 120-pixel-wide image at displayStep 25 shows 30 pixels, so displayStep is expected in
        // 0..100.
        graphics.drawImage(loadingBarImage, 88 - loadingBarImage.getWidth() / 2, 110 - loadingBarImage.getHeight() / 2, 20);
    }
    /**
     * Draws the player list with a highlighted selection, a scroll indicator, an optional
     * five-entry submenu and the soft-key bar.
     */
    private void drawPlayersScreen(Graphics graphics) {
        GameCanvas.clearScreen(graphics);
        GameCanvas.clipScreen(graphics);
        tileImage(graphics, this.backgroundTile, 0, 0, 176, 220);
        drawTitleBar(graphics, "Игроки");
        FontRenderer.drawString(new StringBuffer().append("Аймоны: ").append(this.entries.size()).toString(), 88, 18, 17);
        // The list is clipped to the 132-pixel band below the title and stops short of the right
        // frame column, so rows never draw over the scroll indicator.
        graphics.setClip(0, 36, 176 - this.layout.regionW[9], 132);
        int size = this.entries.size();
        int lineHeight = this.font.getHeight() + 4;
        graphics.setColor(16777215);
        graphics.setFont(this.font);
        int y = 36;
        int listRight = 166 - this.layout.regionW[8] - this.layout.regionW[9];
        // keep the selected row inside the visible list area
        if (((this.selectedIndex * lineHeight) + this.chatScroll) > 132) {
            // Aligns the selected row's bottom edge with the bottom of the list. For example, with
            // lineHeight 16 and selectedIndex 10, 160 > 132, so chatScroll becomes -28.
            this.chatScroll = 132 - (this.selectedIndex * lineHeight);
        } else if (this.selectedIndex > 0 && (((this.selectedIndex - 1) * lineHeight) + this.chatScroll) < 0) {
            // Aligns the selected row's top edge with the top of the list; that row starts at
            // (selectedIndex-1)*lineHeight.
            this.chatScroll = -((this.selectedIndex - 1) * lineHeight);
        }

        for (int row = 0; row < size; row++) {
            // Rows are 0-based and selectedIndex is 1-based, so selectedIndex 0 highlights
            // nothing.
            if ((row + 1) == this.selectedIndex) {
                graphics.setColor(1526346);
                graphics.fillRect(10, y + this.chatScroll, listRight - 10, lineHeight);
                graphics.setColor(16777215);
            }
            Unit fighter = (Unit)this.entries.elementAt(row);
            graphics.drawString(new StringBuffer().append(fighter.name).append(" [").append(fighter.level).append("]").toString(), 10, y + 2 + this.chatScroll, 20);
            y += lineHeight;
        }

        int listHeight = 132 - this.layout.regionH[4] - this.layout.regionH[6] - this.layout.regionH[8];
        // Maps the scroll range 0..-(content-132) onto 0..listHeight. For example, 12 rows of 16
        // px give 192 px of content; at chatScroll -30 with listHeight 100 this gives 30*100/60 =
        // 50. Rows that exactly fill the list give 0.
        this.listThumbY = lineHeight * size != 132 ? -this.chatScroll * listHeight / (lineHeight * size - 132) : 0;
        GameCanvas.clipScreen(graphics);
        drawFrameCorners(graphics, 176, 36, 132, this.listThumbY);
        // The submenu has five entries, and subMenuIndex 0..4 picks the highlighted one.
        if (this.inSubMenu) {
            drawWindow(graphics, 27, 44, 118, 119);
            int boxWidth = 118 - this.menuLayout.regionW[2] - this.menuLayout.regionW[4] - 4;
            int boxTop = 44 + this.menuLayout.regionH[0] + this.bottomMenu.regionH[0];
            FontRenderer.setFont(1);
            int height = FontRenderer.getLineHeight();
            int left = 27 + this.menuLayout.regionW[2] + 2;
            drawLabelBox(graphics, boxWidth, height, left, boxTop, this.highlightColor, this.menuLabels[38], 1, this.subMenuIndex == 0);
            drawLabelBox(graphics, boxWidth, height, left, boxTop + height, this.highlightColor, this.menuLabels[51], 1, this.subMenuIndex == 1);
            drawLabelBox(graphics, boxWidth, height, left, boxTop + (height * 2), this.highlightColor, this.menuLabels[18], 1, this.subMenuIndex == 2);
            drawLabelBox(graphics, boxWidth, height, left, boxTop + (height * 3), this.highlightColor, this.menuLabels[19], 1, this.subMenuIndex == 3);
            drawLabelBox(graphics, boxWidth, height, left, boxTop + (height * 4), this.highlightColor, this.menuLabels[41], 1, this.subMenuIndex == 4);
        }
        if (this.waitingForServer) {
            drawWaitAnimation(graphics);
        }

        // The soft-key bar is drawn only while no transition is running; the same rule holds on
        // every screen below.
        if (this.transition == 0) {
            GameCanvas.clipScreen(graphics);
            drawTiledX(graphics, 0, 220 - this.mainLayout.regionH[2] + this.mainLayout.regionH[16] - this.mainLayout.regionH[18], 176, this.mainLayout.image, this.mainLayout.srcX[18], this.mainLayout.srcY[18], this.mainLayout.regionW[18], this.mainLayout.regionH[18], false);
            // While the submenu is open, both soft keys show different labels.
            drawMenuWithLabel(graphics, this.menuLabels[this.inSubMenu ? 6 : 1], true);
            drawMenuWithLabel(graphics, this.menuLabels[this.inSubMenu ? 20 : 50], false);
        }
    }
    /**
     * Draws the create-battle form. menuIndex 42..47 marks the focused field: 42 and 43 are choice
     * boxes, 44 and 45 the two counters, 46 and 47 the text fields.
     */
    private void drawCreateBattleScreen(Graphics graphics) {
        GameCanvas.clearScreen(graphics);
        GameCanvas.clipScreen(graphics);
        tileImage(graphics, this.backgroundTile, 0, 0, 176, 220);
        drawTitleBar(graphics, "Создать бой");
        FontRenderer.setFont(1);
        FontRenderer.setLetterSpacing(2);
        FontRenderer.setLineSpacing(2);
        FontRenderer.drawString(this.labels[18], 2, 19 + this.boxPanel.regionH[1], 6);
        // fightersPerSide is 1-based here, so mode 2 shows labels[22]. Unlike the find screen, there is
        // no "-" for mode 0, which would read labels[20].
        drawMessageBox(graphics, this.labels[21 + this.fightersPerSide - 1], 110, 56, 19, this.menuIndex == 42, false, true);
        FontRenderer.drawString(this.labels[19], 2, 51 + this.boxPanel.regionH[1], 6);
        // battleMap indexes from labels[24] and is assumed to be 0 or more on this screen.
        drawMessageBox(graphics, this.labels[24 + this.battleMap], 110, 56, 51, this.menuIndex == 43, false, true);
        FontRenderer.drawMultiLine(this.labels[32], 2, 82 + ((this.buttonPanel.regionH[0] + this.buttonPanel.regionH[1] + this.buttonPanel.regionH[3] + this.buttonPanel.regionH[5]) / 2) + 2, 36);
        FontRenderer.drawMultiLine(this.labels[33], 2, 82 + ((this.buttonPanel.regionH[0] + this.buttonPanel.regionH[1] + this.buttonPanel.regionH[3] + this.buttonPanel.regionH[5]) / 2) - 2, 20);
        FontRenderer.drawString(this.labels[41], 77 - this.layout.regionW[1] - 4, 82 + this.layout.regionH[0] + this.layout.regionH[1], 10);
        FontRenderer.drawString(this.labels[42], 142 - this.layout.regionW[1] - 4, 82 + this.layout.regionH[0] + this.layout.regionH[1], 10);
        // The focused counter uses bar images 0 and 1, an unfocused one uses 2 and 3.
        int leftTopBar = this.menuIndex == 44 ? 0 : 2;
        int leftBottomBar = this.menuIndex == 44 ? 1 : 3;
        // Each counter background is two tiled bands, 11 px on top and 9 px below. Both are
        // clipped to the inner width between the frame's left and right borders so the tiles do
        // not spill over the frame drawn afterwards.
        graphics.setClip(77 + this.buttonPanel.regionW[4], 82 + this.buttonPanel.regionH[0], this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 11);
        GameCanvas.fillTiledImage(graphics, this.barImages[leftTopBar], 77 + this.buttonPanel.regionW[4], 82 + this.buttonPanel.regionH[0], this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 11);
        graphics.setClip(77 + this.buttonPanel.regionW[4], 82 + this.buttonPanel.regionH[0] + 11, this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 9);
        GameCanvas.tileImageRow(graphics, this.barImages[leftBottomBar], 77 + this.buttonPanel.regionW[4], 82 + this.buttonPanel.regionH[0] + 11, this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 9);
        GameCanvas.clipScreen(graphics);
        drawFrame(graphics, 77, 82, (byte)3, null);
        FontRenderer.drawString(new StringBuffer().append("").append(this.levelFrom).toString(), 77 + (this.buttonPanel.regionW[0] / 2), 82 + ((this.buttonPanel.regionH[0] + this.buttonPanel.regionH[1] + this.buttonPanel.regionH[3] + this.buttonPanel.regionH[5]) / 2), 3);
        int rightTopBar = this.menuIndex == 45 ? 0 : 2;
        int rightBottomBar = this.menuIndex == 45 ? 1 : 3;
        graphics.setClip(142 + this.buttonPanel.regionW[4], 82 + this.buttonPanel.regionH[0], this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 11);
        GameCanvas.fillTiledImage(graphics, this.barImages[rightTopBar], 142 + this.buttonPanel.regionW[4], 82 + this.buttonPanel.regionH[0], this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 11);
        graphics.setClip(142 + this.buttonPanel.regionW[4], 82 + this.buttonPanel.regionH[0] + 11, this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 9);
        GameCanvas.tileImageRow(graphics, this.barImages[rightBottomBar], 142 + this.buttonPanel.regionW[4], 82 + this.buttonPanel.regionH[0] + 11, this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 9);
        GameCanvas.clipScreen(graphics);
        drawFrame(graphics, 142, 82, (byte)3, null);
        FontRenderer.drawString(new StringBuffer().append("").append(this.levelTo).toString(), 142 + (this.buttonPanel.regionW[0] / 2), 82 + ((this.buttonPanel.regionH[0] + this.buttonPanel.regionH[1] + this.buttonPanel.regionH[3] + this.buttonPanel.regionH[5]) / 2), 3);
        FontRenderer.drawMultiLine(this.labels[34], 2, 109 + this.boxPanel.regionH[1] + 2, 36);
        FontRenderer.drawMultiLine(this.labels[35], 2, 109 + this.boxPanel.regionH[1] - 2, 20);
        drawMessageBox(graphics, this.alias, 110, 56, 109, this.menuIndex == 46, false, false);
        FontRenderer.drawMultiLine(this.labels[36], 2, 141 + this.boxPanel.regionH[1] + 2, 36);
        FontRenderer.drawMultiLine(this.labels[37], 2, 141 + this.boxPanel.regionH[1] - 2, 20);
        drawMessageBox(graphics, this.maskedBattlePassword, 110, 56, 141, this.menuIndex == 47, false, false);
        if (this.waitingForServer) {
            drawWaitAnimation(graphics);
        }

        if (this.transition == 0) {
            GameCanvas.clipScreen(graphics);
            drawTiledX(graphics, 0, 220 - this.mainLayout.regionH[2] + this.mainLayout.regionH[16] - this.mainLayout.regionH[18], 176, this.mainLayout.image, this.mainLayout.srcX[18], this.mainLayout.srcY[18], this.mainLayout.regionW[18], this.mainLayout.regionH[18], false);
            drawMenuWithLabel(graphics, this.menuLabels[1], true);
            drawMenuWithLabel(graphics, this.menuLabels[20], false);
        }
    }
    /**
     * Draws the find-battle form. It has the same counters as the create form, plus a price field
     * (menuIndex 41), and no second text field.
     */
    private void drawFindBattleScreen(Graphics graphics) {
        GameCanvas.clearScreen(graphics);
        GameCanvas.clipScreen(graphics);
        tileImage(graphics, this.backgroundTile, 0, 0, 176, 220);
        drawTitleBar(graphics, "Найти бой");
        FontRenderer.setFont(1);
        FontRenderer.setLetterSpacing(2);
        FontRenderer.setLineSpacing(2);
        FontRenderer.drawMultiLine(this.labels[39], 2, 19 + this.boxPanel.regionH[1] + 2, 36);
        FontRenderer.drawMultiLine(this.labels[40], 2, 19 + this.boxPanel.regionH[1] - 2, 20);
        // The price comes from the prices table, not from a label, so priceIndex must be a
        // valid index there.
        drawMessageBox(graphics, new StringBuffer().append("").append(this.prices[this.priceIndex]).toString(), 110, 56, 19, this.menuIndex == 41, false, true);
        FontRenderer.drawString(this.labels[18], 2, 51 + this.boxPanel.regionH[1], 6);
        // Here fightersPerSide 0 and battleMap -1 mean "any" and show "-" instead of indexing labels.
        drawMessageBox(graphics, this.fightersPerSide > 0 ? this.labels[21 + this.fightersPerSide - 1] : "-", 110, 56, 51, this.menuIndex == 42, false, true);
        FontRenderer.drawString(this.labels[19], 2, 83 + this.boxPanel.regionH[1], 6);
        drawMessageBox(graphics, this.battleMap > -1 ? this.labels[24 + this.battleMap] : "-", 110, 56, 83, this.menuIndex == 43, false, true);
        FontRenderer.drawMultiLine(this.labels[32], 2, 114 + ((this.buttonPanel.regionH[0] + this.buttonPanel.regionH[1] + this.buttonPanel.regionH[3] + this.buttonPanel.regionH[5]) / 2) + 2, 36);
        FontRenderer.drawMultiLine(this.labels[33], 2, 114 + ((this.buttonPanel.regionH[0] + this.buttonPanel.regionH[1] + this.buttonPanel.regionH[3] + this.buttonPanel.regionH[5]) / 2) - 2, 20);
        FontRenderer.drawString(this.labels[41], 77 - this.layout.regionW[1] - 4, 114 + this.layout.regionH[0] + this.layout.regionH[1], 10);
        FontRenderer.drawString(this.labels[42], 142 - this.layout.regionW[1] - 4, 114 + this.layout.regionH[0] + this.layout.regionH[1], 10);
        int leftTopBar = this.menuIndex == 44 ? 0 : 2;
        int leftBottomBar = this.menuIndex == 44 ? 1 : 3;
        graphics.setClip(77 + this.buttonPanel.regionW[4], 114 + this.buttonPanel.regionH[0], this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 11);
        GameCanvas.fillTiledImage(graphics, this.barImages[leftTopBar], 77 + this.buttonPanel.regionW[4], 114 + this.buttonPanel.regionH[0], this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 11);
        graphics.setClip(77 + this.buttonPanel.regionW[4], 114 + this.buttonPanel.regionH[0] + 11, this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 9);
        GameCanvas.tileImageRow(graphics, this.barImages[leftBottomBar], 77 + this.buttonPanel.regionW[4], 114 + this.buttonPanel.regionH[0] + 11, this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 9);
        GameCanvas.clipScreen(graphics);
        drawFrame(graphics, 77, 114, (byte)3, null);
        FontRenderer.drawString(new StringBuffer().append("").append(this.levelFrom).toString(), 77 + (this.buttonPanel.regionW[0] / 2), 114 + ((this.buttonPanel.regionH[0] + this.buttonPanel.regionH[1] + this.buttonPanel.regionH[3] + this.buttonPanel.regionH[5]) / 2), 3);
        int rightTopBar = this.menuIndex == 45 ? 0 : 2;
        int rightBottomBar = this.menuIndex == 45 ? 1 : 3;
        graphics.setClip(142 + this.buttonPanel.regionW[4], 114 + this.buttonPanel.regionH[0], this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 11);
        GameCanvas.fillTiledImage(graphics, this.barImages[rightTopBar], 142 + this.buttonPanel.regionW[4], 114 + this.buttonPanel.regionH[0], this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 11);
        graphics.setClip(142 + this.buttonPanel.regionW[4], 114 + this.buttonPanel.regionH[0] + 11, this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 9);
        GameCanvas.tileImageRow(graphics, this.barImages[rightBottomBar], 142 + this.buttonPanel.regionW[4], 114 + this.buttonPanel.regionH[0] + 11, this.buttonPanel.regionW[0] - this.buttonPanel.regionW[4] - this.buttonPanel.regionW[3], 9);
        GameCanvas.clipScreen(graphics);
        drawFrame(graphics, 142, 114, (byte)3, null);
        FontRenderer.drawString(new StringBuffer().append("").append(this.levelTo).toString(), 142 + (this.buttonPanel.regionW[0] / 2), 114 + ((this.buttonPanel.regionH[0] + this.buttonPanel.regionH[1] + this.buttonPanel.regionH[3] + this.buttonPanel.regionH[5]) / 2), 3);
        FontRenderer.drawMultiLine(this.labels[34], 2, 141 + this.boxPanel.regionH[1] + 2, 36);
        FontRenderer.drawMultiLine(this.labels[35], 2, 141 + this.boxPanel.regionH[1] - 2, 20);
        drawMessageBox(graphics, this.alias, 110, 56, 141, this.menuIndex == 46, false, false);
        if (this.waitingForServer) {
            drawWaitAnimation(graphics);
        }

        if (this.transition == 0) {
            GameCanvas.clipScreen(graphics);
            drawTiledX(graphics, 0, 220 - this.mainLayout.regionH[2] + this.mainLayout.regionH[16] - this.mainLayout.regionH[18], 176, this.mainLayout.image, this.mainLayout.srcX[18], this.mainLayout.srcY[18], this.mainLayout.regionW[18], this.mainLayout.regionH[18], false);
            drawMenuWithLabel(graphics, this.menuLabels[1], true);
            drawMenuWithLabel(graphics, this.menuLabels[20], false);
        }
    }
    /**
     * Draws the battle slots: one team per panel, then "free" rows up to half of the slot total.
     */
    private void drawBattleSlotsScreen(Graphics graphics) {
        GameCanvas.clearScreen(graphics);
        GameCanvas.clipScreen(graphics);
        tileImage(graphics, this.backgroundTile, 0, 0, 176, 220);
        int size = this.battleFighters.size();
        // Each mode unit gives two slots, one per team. For example, fightersPerSide 3 means 6 slots, 3
        // per panel, and the title reads size/6.
        int slotCount = this.fightersPerSide * 2;
        drawTitleBar(graphics, new StringBuffer().append(this.labels[27]).append(": ").append(size).append("/").append(slotCount).toString());
        drawPanel(graphics, 5, 18, 165, 75, 40, 25, 1, false);
        drawPanel(graphics, 5, 96, 165, 75, 40, 25, 1, false);
        FontRenderer.setFont(1);
        FontRenderer.setLetterSpacing(2);
        FontRenderer.setLineSpacing(2);
        int filledLeft = 0;
        int filledRight = 0;

        // one team goes into the upper panel, the other into the lower one
        for (int slot = 0; slot < size; slot++) {
            Unit fighter;
            // Fighters without secondSide fill the upper panel, the others the lower one, each in
            // arrival order.
            if (!(fighter = (Unit)this.battleFighters.elementAt(slot)).secondSide) {
                // Each row is 20 px high, starting at y 23 (upper) or 101 (lower). The sprite is
                // centred at x 20 on the row's middle line.
                this.avatarSprite.drawPart(graphics, fighter.avatar, 20 - this.avatarSprite.regionW[fighter.avatar] / 2, 23 + (20 * filledLeft) + 10 - this.avatarSprite.regionH[fighter.avatar] / 2);
                FontRenderer.drawString(new StringBuffer().append(fighter.name).append("[").append(fighter.level).append("]").toString(), 30, (23 + (20 * filledLeft) + 10) - (FontRenderer.getLineHeight() / 2), 20);
                filledLeft++;
            } else {
                this.avatarSprite.drawPart(graphics, fighter.avatar, 20 - this.avatarSprite.regionW[fighter.avatar] / 2, 101 + (20 * filledRight) + 10 - this.avatarSprite.regionH[fighter.avatar] / 2);
                FontRenderer.drawString(new StringBuffer().append(fighter.name).append("[").append(fighter.level).append("]").toString(), 30, (101 + (20 * filledRight) + 10) - (FontRenderer.getLineHeight() / 2), 20);
                filledRight++;
            }
        }

        // Pads the rest of each half with free rows. If a team already fills its half or more, the
        // loop runs zero times.
        for (int slot = 0; slot < (slotCount / 2) - filledLeft; slot++) {
            FontRenderer.drawString("- свободно -", 30, (23 + (20 * (filledLeft + slot)) + 10) - (FontRenderer.getLineHeight() / 2), 20);
        }

        for (int slot = 0; slot < (slotCount / 2) - filledRight; slot++) {
            FontRenderer.drawString("- свободно -", 30, (101 + (20 * (filledRight + slot)) + 10) - (FontRenderer.getLineHeight() / 2), 20);
        }

        if (this.transition == 0) {
            GameCanvas.clipScreen(graphics);
            drawTiledX(graphics, 0, 220 - this.mainLayout.regionH[2] + this.mainLayout.regionH[16] - this.mainLayout.regionH[18], 176, this.mainLayout.image, this.mainLayout.srcX[18], this.mainLayout.srcY[18], this.mainLayout.regionW[18], this.mainLayout.regionH[18], false);
            drawMenuWithLabel(graphics, this.menuLabels[6], true);
        }
    }
    /**
     * Draws the battle list in 20-pixel rows from y 22, shifted by panelScrollY, and highlights
     * the row at battleIndex.
     */
    private void drawBattleListScreen(Graphics graphics) {
        GameCanvas.clearScreen(graphics);
        GameCanvas.clipScreen(graphics);
        tileImage(graphics, this.backgroundTile, 0, 0, 176, 220);
        drawTitleBar(graphics, "Список боев");
        // Uses font 1's height before setFont(1), so the offset does not depend on the previously
        // selected font.
        int textOffset = 10 + FontRenderer.getBaseLineHeight(1) / 2;
        FontRenderer.setFont(1);
        FontRenderer.setLetterSpacing(2);

        for (int row = 0; row < this.battles.size(); row++) {
            if (this.battleIndex == row) {
                graphics.setColor(1526346);
                // The highlight is painted before the row's clip is set, so it uses whatever clip
                // is active at that moment.
                graphics.fillRect(5, 22 + (20 * row) + this.panelScrollY, 162, 20);
            }
            TileRecord slot = (TileRecord)this.battles.elementAt(row);
            // The 162-pixel clip keeps scrolled rows out of the title and the soft-key bar.
            graphics.setClip(5, 22, 162, 162);
            FontRenderer.drawString(new StringBuffer().append("").append(row + 1).toString(), 5, 22 + (20 * row) + textOffset + this.panelScrollY, 36);
            // The name column is clipped to 50 px from x 25, which cuts off long names. Only the
            // selected row is shifted by scrollX so it can show the rest.
            graphics.setClip(25, 22, 50, 162);
            int nameShift = 0;
            // the selected row scrolls its name when it does not fit
            if (this.battleIndex == row) {
                updateScrollX(slot.title, 50);
                nameShift = this.scrollX;
            }
            FontRenderer.drawString(slot.title, 25 + nameShift, 22 + (20 * row) + textOffset + this.panelScrollY, 36);
            graphics.setClip(5, 22, 162, 162);
            // The team size is stored one lower than shown. For example, battleType 1 prints "2:2".
            FontRenderer.drawString(new StringBuffer().append("").append(slot.battleType + 1).append(":").append(slot.battleType + 1).toString(), 75, 22 + (20 * row) + textOffset + this.panelScrollY, 36);
            // The type icon is centred vertically in the 20-pixel row by (20 - height)/2.
            drawImageRegion(graphics, this.battleIconImage, 95, 22 + (20 * row) + ((20 - this.coordH[slot.arena + 1]) / 2) + this.panelScrollY, this.coordX[slot.arena + 1], this.coordY[slot.arena + 1], this.coordW[slot.arena + 1], this.coordH[slot.arena + 1]);
            FontRenderer.drawString(new StringBuffer().append("").append(slot.minLevel).toString(), 115, 22 + (20 * row) + textOffset + this.panelScrollY, 36);
            FontRenderer.drawString(new StringBuffer().append("").append(slot.maxLevel).toString(), 129, 22 + (20 * row) + textOffset + this.panelScrollY, 36);
            if (slot.locked) {
                drawImageRegion(graphics, this.battleIconImage, 143, 22 + (20 * row) + ((20 - this.coordH[0]) / 2) + this.panelScrollY, this.coordX[0], this.coordY[0], this.coordW[0], this.coordH[0]);
            }
            if (this.battleIndex == row) {
                // Frame 2 ends and frame 3 starts on the selected row's middle line, right-aligned
                // 2 px inside x 167.
                this.layout.drawPart(graphics, 2, 167 - this.layout.regionW[2] - 2, 22 + (20 * row) + 10 - this.layout.regionH[2] + this.panelScrollY);
                this.layout.drawPart(graphics, 3, 167 - this.layout.regionW[3] - 2, (22 + (20 * row) + 10) + this.panelScrollY);
            }
        }

        GameCanvas.clipScreen(graphics);
        drawFrameCorners(graphics, 176, 22, 162, this.scrollThumbY);
        if (this.waitingForServer) {
            drawWaitAnimation(graphics);
        }

        if (this.transition == 0) {
            GameCanvas.clipScreen(graphics);
            drawTiledX(graphics, 0, 220 - this.mainLayout.regionH[2] + this.mainLayout.regionH[16] - this.mainLayout.regionH[18], 176, this.mainLayout.image, this.mainLayout.srcX[18], this.mainLayout.srcY[18], this.mainLayout.regionW[18], this.mainLayout.regionH[18], false);
            drawMenuWithLabel(graphics, this.menuLabels[1], true);
            drawMenuWithLabel(graphics, this.menuLabels[20], false);
        }
    }
   private void drawJoinBattleScreen(Graphics g) {
      clearScreen(g);
      this.clipScreen(g);
      tileImage(g, this.backgroundTile, 0, 0, 176, 220);
      int fighterCount = this.battleFighters.size();
      // Total slots are (slotCount + 1) * 2, split evenly between the two panels. For example,
      // slotCount 2 gives 6 slots, 3 per panel.
      int slotTotal = (((TileRecord)this.battles.elementAt(this.battleIndex)).battleType + 1) * 2;
      this.drawTitleBar(g, this.labels[27] + ": " + fighterCount + "/" + slotTotal);
      this.drawPanel(g, 5, 18, 165, 75, 40, 25, 1, false);
      this.drawPanel(g, 5, 96, 165, 75, 40, 25, 1, false);
      FontRenderer.setFont(1);
      FontRenderer.setLetterSpacing(2);
      FontRenderer.setLineSpacing(2);
      int upperRows = 0;
      int lowerRows = 0;

      // fighters in the reserve go to the lower panel, the rest to the upper one
      for(int i = 0; i < fighterCount; ++i) {
         Unit fighter;
         // The reserve flag alone decides the panel. upperRows and lowerRows count the rows used in each
         // panel, so the fighters keep their list order inside each panel.
         if (!(fighter = (Unit)this.battleFighters.elementAt(i)).secondSide) {
            // Each row is 20 px tall. The sprite is centred at x 20 and on the row's middle line:
            // row 1 of the upper panel is centred at y 23 + 20 + 10 = 53.
            this.avatarSprite.drawPart(g, fighter.avatar, 20 - this.avatarSprite.regionW[fighter.avatar] / 2, 23 + 20 * upperRows + 10 - this.avatarSprite.regionH[fighter.avatar] / 2);
            FontRenderer.drawString(fighter.name + "[" + fighter.level + "]", 30, 23 + 20 * upperRows + 10 - FontRenderer.getLineHeight() / 2, 20);
            ++upperRows;
         } else {
            this.avatarSprite.drawPart(g, fighter.avatar, 20 - this.avatarSprite.regionW[fighter.avatar] / 2, 101 + 20 * lowerRows + 10 - this.avatarSprite.regionH[fighter.avatar] / 2);
            FontRenderer.drawString(fighter.name + "[" + fighter.level + "]", 30, 101 + 20 * lowerRows + 10 - FontRenderer.getLineHeight() / 2, 20);
            ++lowerRows;
         }
      }

      int freeRow;
      // The unused rows of each panel show the free marker. If a panel has more fighters than slotTotal
      // / 2, the bound is zero or negative and nothing is added.
      for(freeRow = 0; freeRow < slotTotal / 2 - upperRows; ++freeRow) {
         FontRenderer.drawString("- свободно -", 30, 23 + 20 * (upperRows + freeRow) + 10 - FontRenderer.getLineHeight() / 2, 20);
      }

      for(freeRow = 0; freeRow < slotTotal / 2 - lowerRows; ++freeRow) {
         FontRenderer.drawString("- свободно -", 30, 101 + 20 * (lowerRows + freeRow) + 10 - FontRenderer.getLineHeight() / 2, 20);
      }

      String entryText;
      // This is the two-choice confirm window. battleState selects the highlighted choice: 0 for
      // the first label, 1 for the second.
      if (this.canConfirm) {
         int labelWidth = 118 - this.menuLayout.regionW[2] - this.menuLayout.regionW[4] - 4;
         int firstRowY = 70 + this.menuLayout.regionH[0] + this.bottomMenu.regionH[0];
         FontRenderer.setFont(1);
         int lineHeight = FontRenderer.getLineHeight();
         int labelX = 27 + this.menuLayout.regionW[2] + 2;
         this.drawWindow(g, 27, 70, 118, 80);
         entryText = this.labels[30];
         this.drawLabelBox(g, labelWidth, lineHeight, labelX, firstRowY, this.highlightColor, entryText, 1, this.battleState == 0);
         entryText = this.labels[31];
         this.drawLabelBox(g, labelWidth, lineHeight, labelX, firstRowY + lineHeight, this.highlightColor, entryText, 1, this.battleState == 1);
      }

      if (this.waitingForServer) {
         this.drawWaitAnimation(g);
      }

      // The soft-key bar is drawn only while no transition is running.
      if (this.transition == 0) {
         this.clipScreen(g);
         this.drawTiledX(g, 0, 220 - this.mainLayout.regionH[2] + this.mainLayout.regionH[16] - this.mainLayout.regionH[18], 176, this.mainLayout.image, this.mainLayout.srcX[18], this.mainLayout.srcY[18], this.mainLayout.regionW[18], this.mainLayout.regionH[18], false);
         if (!this.ready) {
            this.drawMenuWithLabel(g, this.menuLabels[this.canConfirm ? 6 : 1], true);
            this.drawMenuWithLabel(g, this.menuLabels[50], false);
         } else {
            this.drawMenuWithLabel(g, this.menuLabels[6], true);
         }
      }

   }
   private void drawShopGoodsScreen(Graphics g) {
      clearScreen(g);
      this.clipScreen(g);
      tileImage(g, this.backgroundTile, 0, 0, 176, 220);
      // Only menuIndex 36 to 40 get a title, taken from menuLabels[44] to menuLabels[48]. Any other
      // value leaves the title bar empty.
      switch(this.menuIndex) {
      case 36:
         this.drawTitleBar(g, this.menuLabels[44]);
         break;
      case 37:
         this.drawTitleBar(g, this.menuLabels[45]);
         break;
      case 38:
         this.drawTitleBar(g, this.menuLabels[46]);
         break;
      case 39:
         this.drawTitleBar(g, this.menuLabels[47]);
         break;
      case 40:
         this.drawTitleBar(g, this.menuLabels[48]);
      }

      // menuIndex 36 to 39 map to 1 to 4, and 40 is forced to 10 (38 gives 3). Only the value 10
      // matters below: it picks drawFramedImage instead of drawFrame.
      int categoryLevel = this.menuIndex - 36 + 1;
      if (this.menuIndex == 40) {
         categoryLevel = 10;
      }

      // walks the list up to the selected item without using the result
      for(int i = 0; i < this.items.size(); ++i) {
         this.items.elementAt(i);
         if (i + 1 == this.firstIndex) {
            break;
         }
      }

      Image lowerImage = null;
      GameItem panelItem;
      int scratch = 0;
      int textX = 0;
      FontRenderer.setFont(1);
      FontRenderer.setLetterSpacing(2);
      FontRenderer.setLineSpacing(2);
      scratch += this.mainLayout.regionH[19] + 2;
      textX += 10 + this.icons[0].getWidth();
      g.drawImage(this.icons[0], 10, scratch, 20);
      FontRenderer.drawString(this.accountValues[0] + "", textX + 2, scratch + this.icons[0].getHeight() / 2 - FontRenderer.getLineHeight() / 2, 20);
      // The second account value is right-aligned against x 166, with its icon placed just left of
      // the text.
      textX = 166 - FontRenderer.getStringWidth(this.accountValues[1] + "") - 2 - this.icons[1].getWidth();
      g.drawImage(this.icons[1], textX, scratch, 20);
      textX += this.icons[1].getWidth() + 2;
      FontRenderer.drawString(this.accountValues[1] + "", textX, scratch + this.icons[1].getHeight() / 2 - FontRenderer.getLineHeight() / 2, 20);
      // Frame index 0 is used when there is no current card.
      scratch = 0;
      Image upperImage = null;
      // cardIndex is one-based; 0 means no card yet.
      if (this.cardIndex > 0 && this.cardIndex <= this.cards.size()) {
         upperImage = (panelItem = (GameItem)this.cards.elementAt(this.cardIndex - 1)).img;
         scratch = panelItem.tint;
      }

      // Whichever panel belongs to the active side is drawn highlighted: the upper one when
      // leftSideActive is set, the lower one otherwise.
      this.drawPanel(g, 7, 20, 162, 75, 40, 25, this.leftSideActive ? 0 : 1, this.leftSideActive);
      if (categoryLevel < 10) {
         this.drawFrame(g, 13, 29, (byte)0, upperImage);
      } else {
         this.drawFramedImage(g, 13, 29, (byte)0, upperImage, scratch);
      }

      // firstIndex is one-based, and 0 means nothing is selected. In that case lowerImage stays null
      // and scratch keeps the card's frame index.
      if (this.items.size() > 0 && this.firstIndex > 0 && this.firstIndex <= this.items.size()) {
         lowerImage = (panelItem = (GameItem)this.items.elementAt(this.firstIndex - 1)).img;
         scratch = panelItem.tint;
      }

      this.drawPanel(g, 7, 98, 162, 75, 40, 25, this.leftSideActive ? 1 : 0, !this.leftSideActive);
      if (categoryLevel < 10) {
         this.drawFrame(g, 13, 107, (byte)0, lowerImage);
      } else {
         this.drawFramedImage(g, 13, 107, (byte)0, lowerImage, scratch);
      }

      String itemName;
      if (this.cardIndex > 0 && this.cardIndex <= this.cards.size()) {
         FontRenderer.setFont(0);
         FontRenderer.setLetterSpacing(0);
         FontRenderer.setLineSpacing(2);
         panelItem = (GameItem)this.cards.elementAt(this.cardIndex - 1);
         textX = 13 + this.buttonPanel.regionW[0] + 5;
         itemName = panelItem.name;
         g.setClip(textX, 24, 120, FontRenderer.getLineHeight());
         // The upper panel marks the worn item by matching id. The lower panel matches by key.
         if (this.wornItem != null && this.wornItem.id == panelItem.id) {
            itemName = itemName + " (одето)";
         }

         // The name is clipped to 120 px. scrollX is the horizontal offset that updateScrollX
         // keeps for this text and width.
         this.updateScrollX(itemName, 120);
         FontRenderer.drawString(itemName, textX + this.scrollX, 24, 20);
         this.clipScreen(g);
         int statY = 24 + FontRenderer.getLineHeight();
         // The first stat line starts 5 px above the end of the name line.
         statY -= 5;
         FontRenderer.setFont(1);
         FontRenderer.setLetterSpacing(2);
         FontRenderer.setLineSpacing(-4);
         FontRenderer.drawString(this.labels[9] + ":", 13 + this.buttonPanel.regionW[0] + 5, statY, 20);
         // Anchor 24 is Graphics.TOP | RIGHT, so values right-align at x 164. Anchor 20 is TOP |
         // LEFT.
         FontRenderer.drawString(panelItem.requiredLevel + "", 164, statY, 24);
         // A zero stat is skipped and takes no row. Attack is always shown.
         if (panelItem.strength != 0) {
            statY += FontRenderer.getLineHeight();
            FontRenderer.drawString(this.labels[10] + ":", 13 + this.buttonPanel.regionW[0] + 5, statY, 20);
            // Below level 10, values get an explicit plus sign; defense 3 shows as "+3". From
            // level 10 the raw number is printed.
            FontRenderer.drawString((panelItem.invSlot >= 10 ? "" : "+") + panelItem.strength, 164, statY, 24);
         }

         if (panelItem.agility != 0) {
            statY += FontRenderer.getLineHeight();
            FontRenderer.drawString(this.labels[11] + ":", 13 + this.buttonPanel.regionW[0] + 5, statY, 20);
            FontRenderer.drawString((panelItem.invSlot >= 10 ? "" : "+") + panelItem.agility, 164, statY, 24);
         }

         if (panelItem.stamina != 0) {
            statY += FontRenderer.getLineHeight();
            FontRenderer.drawString(this.labels[14] + ":", 13 + this.buttonPanel.regionW[0] + 5, statY, 20);
            FontRenderer.drawString((panelItem.invSlot >= 10 ? "" : "+") + panelItem.stamina, 164, statY, 24);
         }

         if (panelItem.luck != 0) {
            statY += FontRenderer.getLineHeight();
            FontRenderer.drawString(this.labels[12] + ":", 13 + this.buttonPanel.regionW[0] + 5, statY, 20);
            FontRenderer.drawString((panelItem.invSlot >= 10 ? "" : "+") + panelItem.luck, 164, statY, 24);
         }

         if (panelItem.wisdom != 0) {
            statY += FontRenderer.getLineHeight();
            FontRenderer.drawString(this.labels[13] + ":", 13 + this.buttonPanel.regionW[0] + 5, statY, 20);
            FontRenderer.drawString((panelItem.invSlot >= 10 ? "" : "+") + panelItem.wisdom, 164, statY, 24);
         }

         // From level 10 on, the description fills the rest of the panel. The panel ends at y 95
         // (20 + 75) and 10 px are kept free. A top of 60 leaves 25 px of text area.
         if (panelItem.invSlot >= 10) {
            scratch = statY + (FontRenderer.getLineHeight() - FontRenderer.currentLineSpacing);
            textX = 13 + this.buttonPanel.regionW[0] + 5;
            int descHeight = 95 - scratch - 10;
            // The text width is the panel width minus the icon column and 16 px of margins.
            g.setClip(textX, scratch, 162 - this.buttonPanel.regionW[0] - 6 - 10, descHeight);
            FontRenderer.setRenderBox(textX, scratch, 162 - this.buttonPanel.regionW[0] - 6 - 10, descHeight);
            this.updateScrollZ(panelItem.desc, descHeight);
            FontRenderer.drawTextBox(panelItem.desc, this.scrollZOffset, 20, false);
            this.clipScreen(g);
         }

         FontRenderer.setLineSpacing(2);
         scratch = 0;
         // The heal values sit under the item picture, starting at y 60 plus half a font height.
         // The second row moves down only when the first one was drawn.
         int boostY = 60 + FontRenderer.getLineHeight() / 2;
         if (panelItem.prices[0] != 0) {
            g.drawImage(this.icons[0], 13, boostY, 20);
            textX = scratch + (this.icons[0].getWidth() + 2);
            FontRenderer.drawString(panelItem.prices[0] + "", 13 + textX, boostY + this.icons[0].getHeight() / 2 - FontRenderer.getLineHeight() / 2, 20);
         }

         if (panelItem.prices[1] != 0) {
            if (panelItem.prices[0] != 0) {
               boostY += this.icons[1].getHeight() + 2;
            }

            g.drawImage(this.icons[1], 13, boostY, 20);
            textX = scratch + (this.icons[1].getWidth() + 2);
            FontRenderer.drawString(panelItem.prices[1] + "", 13 + textX, boostY + this.icons[1].getHeight() / 2 - FontRenderer.getLineHeight() / 2, 20);
         }
      }

      // This is the same layout as the upper panel. Here the panel ends at y 173 (98 + 75).
      if (this.items.size() > 0 && this.firstIndex > 0 && this.firstIndex <= this.items.size()) {
         FontRenderer.setFont(0);
         FontRenderer.setLetterSpacing(0);
         FontRenderer.setLineSpacing(2);
         panelItem = (GameItem)this.items.elementAt(this.firstIndex - 1);
         textX = 13 + this.buttonPanel.regionW[0] + 5;
         itemName = panelItem.name;
         g.setClip(textX, 102, 120, FontRenderer.getLineHeight());
         if (this.wornItem != null && this.wornItem.inventoryId == panelItem.inventoryId) {
            itemName = itemName + " (одето)";
         }

         this.updateLowerNameScroll(itemName, 120);
         // The lower name keeps its own offset in lowerNameScrollX, so the two names scroll
         // independently.
         FontRenderer.drawString(itemName, textX + this.lowerNameScrollX, 102, 20);
         this.clipScreen(g);
         int statY = 102 + FontRenderer.getLineHeight();
         statY -= 5;
         FontRenderer.setFont(1);
         FontRenderer.setLetterSpacing(2);
         FontRenderer.setLineSpacing(-4);
         FontRenderer.drawString(this.labels[9] + ":", 13 + this.buttonPanel.regionW[0] + 5, statY, 20);
         FontRenderer.drawString(panelItem.requiredLevel + "", 164, statY, 24);
         if (panelItem.strength != 0) {
            statY += FontRenderer.getLineHeight();
            FontRenderer.drawString(this.labels[10] + ":", 13 + this.buttonPanel.regionW[0] + 5, statY, 20);
            FontRenderer.drawString((panelItem.invSlot >= 10 ? "" : "+") + panelItem.strength, 164, statY, 24);
         }

         if (panelItem.agility != 0) {
            statY += FontRenderer.getLineHeight();
            FontRenderer.drawString(this.labels[11] + ":", 13 + this.buttonPanel.regionW[0] + 5, statY, 20);
            FontRenderer.drawString((panelItem.invSlot >= 10 ? "" : "+") + panelItem.agility, 164, statY, 24);
         }

         if (panelItem.stamina != 0) {
            statY += FontRenderer.getLineHeight();
            FontRenderer.drawString(this.labels[14] + ":", 13 + this.buttonPanel.regionW[0] + 5, statY, 20);
            FontRenderer.drawString((panelItem.invSlot >= 10 ? "" : "+") + panelItem.stamina, 164, statY, 24);
         }

         if (panelItem.luck != 0) {
            statY += FontRenderer.getLineHeight();
            FontRenderer.drawString(this.labels[12] + ":", 13 + this.buttonPanel.regionW[0] + 5, statY, 20);
            FontRenderer.drawString((panelItem.invSlot >= 10 ? "" : "+") + panelItem.luck, 164, statY, 24);
         }

         if (panelItem.wisdom != 0) {
            statY += FontRenderer.getLineHeight();
            FontRenderer.drawString(this.labels[13] + ":", 13 + this.buttonPanel.regionW[0] + 5, statY, 20);
            FontRenderer.drawString((panelItem.invSlot >= 10 ? "" : "+") + panelItem.wisdom, 164, statY, 24);
         }

         if (panelItem.invSlot >= 10) {
            scratch = statY + (FontRenderer.getLineHeight() - FontRenderer.currentLineSpacing);
            textX = 13 + this.buttonPanel.regionW[0] + 5;
            int descHeight = 173 - scratch - 10;
            g.setClip(textX, scratch, 162 - this.buttonPanel.regionW[0] - 6 - 10, descHeight);
            FontRenderer.setRenderBox(textX, scratch, 162 - this.buttonPanel.regionW[0] - 6 - 10, descHeight);
            // The lower description scrolls through scrollOffset, separate from the upper panel's
            // scrollZOffset.
            this.updateLowerTextScroll(panelItem.desc, descHeight);
            FontRenderer.drawTextBox(panelItem.desc, this.scrollOffset, 20, false);
            this.clipScreen(g);
         }
      }

      // When finished, a pending confirmation picks info panel variant 0. Otherwise variant 2 is
      // shown, the same one the sub-menu uses.
      if (this.finished) {
         if (this.confirmPending) {
            this.drawInfoPanel(g, 1, 0);
         } else {
            this.drawInfoPanel(g, 1, 2);
         }
      }

      if (this.inSubMenu) {
         this.drawInfoPanel(g, 1, 2);
      }

      if (this.waitingForServer) {
         this.drawWaitAnimation(g);
      }

      if (this.transition == 0) {
         this.clipScreen(g);
         this.drawTiledX(g, 0, 220 - this.mainLayout.regionH[2] + this.mainLayout.regionH[16] - this.mainLayout.regionH[18], 176, this.mainLayout.image, this.mainLayout.srcX[18], this.mainLayout.srcY[18], this.mainLayout.regionW[18], this.mainLayout.regionH[18], false);
         // A finished screen with no pending confirmation offers a single soft key. The confirm
         // and sub-menu states offer two. Otherwise the right label follows the active side.
         if (this.finished || this.inSubMenu) {
            if (this.finished && !this.confirmPending) {
               this.drawMenuWithLabel(g, this.menuLabels[20], false);
            } else {
               this.drawMenuWithLabel(g, this.menuLabels[53], true);
               this.drawMenuWithLabel(g, this.menuLabels[52], false);
            }
         } else {
            this.drawMenuWithLabel(g, this.menuLabels[1], true);
            this.drawMenuWithLabel(g, this.menuLabels[this.leftSideActive ? 49 : 54], false);
         }
      }

   }
    private void drawInfoScreen(Graphics graphics) {
        clearScreen(graphics);
        clipScreen(graphics);
        tileImage(graphics, backgroundTile, 0, 0, 176, 220);
        drawTitleBar(graphics, "\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f");
        FontRenderer.drawString(currentCard.name, 43, 18, 20);
        drawPanel(graphics, currentCard.avatar, 5, 25, 36, 25, 18, 0);
        FontRenderer.setFont(1);
        FontRenderer.setLetterSpacing(2);
        FontRenderer.setLineSpacing(-3);
        FontRenderer.drawString(labels[9], 46, 32, 20);
        FontRenderer.drawString(new StringBuffer().append("").append(currentCard.level).toString(), 171, 32, 24);
        int strengthY = 32 + FontRenderer.getLineHeight();
        FontRenderer.drawString(labels[10], 46, strengthY, 20);
        // Shows the total (base plus bonus) followed by the bonus in brackets; base 10 with
        // stats[0] 3 prints "13[3]".
        FontRenderer.drawString(new StringBuffer().append("").append(currentCard.strength + stats[0]).append("[").append(stats[0]).append("]").toString(), 171, strengthY, 24);
        int agilityY = strengthY + FontRenderer.getLineHeight();
        FontRenderer.drawString(labels[11], 46, agilityY, 20);
        FontRenderer.drawString(new StringBuffer().append("").append(currentCard.agility + stats[1]).append("[").append(stats[1]).append("]").toString(), 171, agilityY, 24);
        int staminaY = agilityY + FontRenderer.getLineHeight();
        FontRenderer.drawString(labels[14], 46, staminaY, 20);
        FontRenderer.drawString(new StringBuffer().append("").append(currentCard.stamina + stats[2]).append("[").append(stats[2]).append("]").toString(), 171, staminaY, 24);
        int luckY = staminaY + FontRenderer.getLineHeight();
        FontRenderer.drawString(labels[12], 46, luckY, 20);
        FontRenderer.drawString(new StringBuffer().append("").append(currentCard.luck + stats[3]).append("[").append(stats[3]).append("]").toString(), 171, luckY, 24);
        int wisdomY = luckY + FontRenderer.getLineHeight();
        FontRenderer.drawString(labels[13], 46, wisdomY, 20);
        FontRenderer.drawString(new StringBuffer().append("").append(currentCard.wisdom + stats[4]).append("[").append(stats[4]).append("]").toString(), 171, wisdomY, 24);
        clipScreen(graphics);
        int barY = wisdomY + FontRenderer.getLineHeight() + 3;
        // Bars start 10 px after the widest-label position (labels[17] width from x 5) and end at
        // x 171. The same start is recomputed before each use.
        drawBar(graphics, barBack, 5 + FontRenderer.getStringWidth(labels[17]) + 10, barY, 171);
        int hpBarX = 5 + FontRenderer.getStringWidth(labels[17]) + 10;
        int hpFill = 0;
        // A maxHp of zero leaves the fill at zero width instead of dividing by zero. A 111 px
        // bar with 30 of 60 points fills 55 px.
        if (currentCard.maxHp != 0) {
            hpFill = ((171 - hpBarX) * currentCard.hp) / currentCard.maxHp;
        }
        // The fill image is drawn at full length, and this clip cuts it to the filled part.
        graphics.setClip(hpBarX, barY, hpFill, barSizes[1]);
        drawBar(graphics, cursorImage, hpBarX, barY, 171);
        int hpTextX = 5 + FontRenderer.getStringWidth(labels[17]) + 10;
        // Clip to the whole bar so the centered "points / max" text stays inside it.
        graphics.setClip(hpTextX, barY, 171 - hpTextX, barSizes[1]);
        // Centers the text line vertically on the bar; the -2 lifts it slightly.
        int hpTextY = barY + (barSizes[1] / 2) - (FontRenderer.getLineHeight() / 2) - 2;
        FontRenderer.drawString(new StringBuffer().append("").append(currentCard.hp).append(" / ").append(currentCard.maxHp).toString(), hpTextX + ((171 - hpTextX) / 2), hpTextY, 17);
        clipScreen(graphics);
        FontRenderer.drawString(labels[45], 5, hpTextY, 20);
        int ratingY = hpTextY + FontRenderer.getLineHeight() + 5;
        FontRenderer.drawString(new StringBuffer().append(labels[15]).append(" ").append(labels[16]).toString(), 5, ratingY, 20);
        FontRenderer.drawString(new StringBuffer().append("").append(currentCard.rating).toString(), 171, ratingY, 24);
        int progressY = ratingY + FontRenderer.getLineHeight() + 5;
        FontRenderer.drawString(labels[17], 5, (progressY + (barSizes[0] / 2)) - (FontRenderer.getLineHeight() / 2) - 2, 20);
        drawBar(graphics, barBack, 5 + FontRenderer.getStringWidth(labels[17]) + 10, progressY, 171);
        int progressBarX = 5 + FontRenderer.getStringWidth(labels[17]) + 10;
        int progressFill = 0;
        // Experience is shown within the current level span profileLevelStartXp..profileNextLevelXp. With profileLevelStartXp 100, profileNextLevelXp
        // 200, experience 150 and a 111 px bar, 55 px are filled. An empty span gives no fill.
        if (profileNextLevelXp - profileLevelStartXp != 0) {
            progressFill = ((171 - progressBarX) * (currentCard.experiencePoints - profileLevelStartXp)) / (profileNextLevelXp - profileLevelStartXp);
        }
        graphics.setClip(progressBarX, progressY, progressFill, barSizes[1]);
        drawBar(graphics, cursorImage, progressBarX, progressY, 171);
        int progressTextX = 5 + FontRenderer.getStringWidth(labels[17]) + 10;
        graphics.setClip(progressTextX, progressY, 171 - progressTextX, barSizes[1]);
        FontRenderer.drawString(new StringBuffer().append("").append(currentCard.experiencePoints).append(" / ").append(profileNextLevelXp).toString(), progressTextX + ((171 - progressTextX) / 2), progressY + (barSizes[1] / 2) - (FontRenderer.getLineHeight() / 2) - 2, 17);
        Image image = null;
        if (slots[0] != null) {
            image = slots[0].img;
        }
        // Four slot frames sit 38 px apart at x 20, 58, 96, 134. The clips confine the tiled
        // backing to the frame's inner width, in an 11 px band and a 9 px band below it.
        graphics.setClip(20 + buttonPanel.regionW[4], 144 + buttonPanel.regionH[0], buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 11);
        fillTiledImage(graphics, barImages[2], 20 + buttonPanel.regionW[4], 144 + buttonPanel.regionH[0], buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 11);
        graphics.setClip(20 + buttonPanel.regionW[4], 144 + buttonPanel.regionH[0] + 11, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 9);
        tileImageRow(graphics, barImages[3], 20 + buttonPanel.regionW[4], 144 + buttonPanel.regionH[0] + 11, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 9);
        clipScreen(graphics);
        // An empty slot passes a null image, so only the frame and backing are drawn.
        drawFrame(graphics, 20, 144, (byte) 0, image);
        Image image2 = null;
        if (slots[1] != null) {
            image2 = slots[1].img;
        }
        graphics.setClip(58 + buttonPanel.regionW[4], 144 + buttonPanel.regionH[0], buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 11);
        fillTiledImage(graphics, barImages[2], 58 + buttonPanel.regionW[4], 144 + buttonPanel.regionH[0], buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 11);
        graphics.setClip(58 + buttonPanel.regionW[4], 144 + buttonPanel.regionH[0] + 11, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 9);
        tileImageRow(graphics, barImages[3], 58 + buttonPanel.regionW[4], 144 + buttonPanel.regionH[0] + 11, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 9);
        clipScreen(graphics);
        drawFrame(graphics, 58, 144, (byte) 0, image2);
        Image image3 = null;
        if (slots[2] != null) {
            image3 = slots[2].img;
        }
        graphics.setClip(96 + buttonPanel.regionW[4], 144 + buttonPanel.regionH[0], buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 11);
        fillTiledImage(graphics, barImages[2], 96 + buttonPanel.regionW[4], 144 + buttonPanel.regionH[0], buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 11);
        graphics.setClip(96 + buttonPanel.regionW[4], 144 + buttonPanel.regionH[0] + 11, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 9);
        tileImageRow(graphics, barImages[3], 96 + buttonPanel.regionW[4], 144 + buttonPanel.regionH[0] + 11, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 9);
        clipScreen(graphics);
        drawFrame(graphics, 96, 144, (byte) 0, image3);
        Image image4 = null;
        if (slots[3] != null) {
            image4 = slots[3].img;
        }
        graphics.setClip(134 + buttonPanel.regionW[4], 144 + buttonPanel.regionH[0], buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 11);
        fillTiledImage(graphics, barImages[2], 134 + buttonPanel.regionW[4], 144 + buttonPanel.regionH[0], buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 11);
        graphics.setClip(134 + buttonPanel.regionW[4], 144 + buttonPanel.regionH[0] + 11, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 9);
        tileImageRow(graphics, barImages[3], 134 + buttonPanel.regionW[4], 144 + buttonPanel.regionH[0] + 11, buttonPanel.regionW[0] - buttonPanel.regionW[4] - buttonPanel.regionW[3], 9);
        clipScreen(graphics);
        drawFrame(graphics, 134, 144, (byte) 0, image4);
        clipScreen(graphics);
        // Overlays are drawn in this order so the submenu, then the busy frame, cover the content
        // beneath.
        if (inSubMenu) {
            drawWindow(graphics, 27, 57, 118, 93);
            int menuWidth = (118 - menuLayout.regionW[2]) - menuLayout.regionW[4] - 4;
            int menuY = 57 + menuLayout.regionH[0] + bottomMenu.regionH[0];
            FontRenderer.setFont(1);
            int lineHeight = FontRenderer.getLineHeight();
            int menuX = 27 + menuLayout.regionW[2] + 2;
            drawLabelBox(graphics, menuWidth, lineHeight, menuX, menuY, highlightColor, menuLabels[18], 1, subMenuIndex == 0);
            drawLabelBox(graphics, menuWidth, lineHeight, menuX, menuY + lineHeight, highlightColor, menuLabels[19], 1, subMenuIndex == 1);
            drawLabelBox(graphics, menuWidth, lineHeight, menuX, menuY + (lineHeight * 2), highlightColor, menuLabels[38], 1, subMenuIndex == 2);
        }        
        if (waitingForServer) {
            drawWaitAnimation(graphics);
        }
        // The bottom bar and soft-key labels appear only when transition is 0.
        if (transition == 0) {
            clipScreen(graphics);
            // The bottom strip is placed from mainLayout heights so that frame 18 ends aligned
            // with the bottom edge of the 220 px screen.
            drawTiledX(graphics, 0, (220 - mainLayout.regionH[2]) + mainLayout.regionH[16] - mainLayout.regionH[18], 176, (this.mainLayout).image, (this.mainLayout).srcX[18], (this.mainLayout).srcY[18], (this.mainLayout).regionW[18], (this.mainLayout).regionH[18], false);
            drawMenuWithLabel(graphics, menuLabels[1], true);
            drawMenuWithLabel(graphics, menuLabels[50], false);
        }
    }
    private void drawUpdateScreen(Graphics graphics) {
        clearScreen(graphics);
        clipScreen(graphics);
        tileImage(graphics, backgroundTile, 0, 0, 176, 220);
        drawTitleBar(graphics, "\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435");        
        // scrollThumbY is used as the scrollbar thumb position.
        drawFrameCorners(graphics, 176, 40, 135, scrollThumbY);
        FontRenderer.setFont(0);
        FontRenderer.setRenderBox(5, 40, 162, 135);
        // panelScrollY is the vertical offset of the wrapped text inside the 5,40,162,135 box.
        FontRenderer.drawTextBox(statusText, panelScrollY, 20, false);
        if (waitingForServer) {
            drawWaitAnimation(graphics);
        }
        if (transition == 0) {
            clipScreen(graphics);
            drawTiledX(graphics, 0, (220 - mainLayout.regionH[2]) + mainLayout.regionH[16] - mainLayout.regionH[18], 176, (this.mainLayout).image, (this.mainLayout).srcX[18], (this.mainLayout).srcY[18], (this.mainLayout).regionW[18], (this.mainLayout).regionH[18], false);
            drawMenuWithLabel(graphics, menuLabels[53], true);
            drawMenuWithLabel(graphics, menuLabels[52], false);
        }
    }
    // Scrolling list: type 2 rows are Fighter, type 1 rows are ListEntry; selected is 1-based
    private void drawItemList(Graphics graphics, int type, int y, int x, int height, int right, Vector vector, int selected) {
        FontRenderer.setFont(1);
        FontRenderer.setLetterSpacing(2);
        int size = vector.size();
        int rowHeight = FontRenderer.getLineHeight() + 4;
        // Keeps the selected row inside the view; chatScroll is zero or negative. With rowHeight
        // 14 and height 115, selecting row 9 gives 126 + chatScroll > 115, so chatScroll becomes
        // -11 and row 9's bottom meets the view's bottom.
        if (selected * rowHeight + chatScroll > height) {
            chatScroll = height - (selected * rowHeight);
        } else if (selected > 0 && (selected - 1) * rowHeight + chatScroll < 0) {
            chatScroll = -((selected - 1) * rowHeight);
        }
        for (int i = 0; i < size; i++) {
            if (i + 1 == selected) {
                graphics.setColor(1526346);
                graphics.fillRect(x, y + chatScroll, right - x, rowHeight);
            }
            if (type == 2) {
                Unit fighter = (Unit) vector.elementAt(i);
                avatarSprite.drawPart(graphics, fighter.avatar, (x + 10) - (avatarSprite.regionW[fighter.avatar] / 2), (y + (rowHeight / 2)) - (avatarSprite.regionH[fighter.avatar] / 2) + chatScroll);
                FontRenderer.drawString(new StringBuffer().append(fighter.name).append("[").append(fighter.level).append("]").toString(), x + 20, y + 2 + chatScroll, 20);
                FontRenderer.drawString(new StringBuffer().append("").append(fighter.rating).toString(), right, y + 2 + chatScroll, 24);
            } else if (type == 1) {
                ListEntry entry;
                // Rows with an icon index outside 0..5 show text only.
                if ((entry = (ListEntry) vector.elementAt(i)).category >= 0 && entry.category < 6) {
                    avatarSprite.drawPart(graphics, entry.category, (x + 10) - (avatarSprite.regionW[entry.category] / 2), (y + (rowHeight / 2)) - (avatarSprite.regionH[entry.category] / 2) + chatScroll);
                }
                FontRenderer.drawString(entry.name, x + 20, y + 2 + chatScroll, 20);
            }
            y += rowHeight;
        }
        // Scrollbar thumb position: the scrolled distance over the total overflow, scaled to the
        // track (height minus layout parts 4, 6 and 8). Ten rows of 14 in a 115 view overflow by
        // 25; at chatScroll -11 with an 85 track the thumb sits at 11*85/25 = 37. Rows that
        // exactly fill the view give 0.
        scrollThumbY = rowHeight * size != height ? ((-chatScroll) * (height - layout.regionH[4] - layout.regionH[6] - layout.regionH[8])) / ((rowHeight * size) - height) : 0;
    }
    // Scrolling list of IncomingMail rows with a two-line layout; selected is 1-based
    private void drawMailList(Graphics graphics, int type, int y, int x, int height, int right, Vector vector, int selected, int itemHeight) {
        IncomingMail mail;
        int size = vector.size();
        int rowHeight = itemHeight;
        // Same keep-selection-visible rule as drawItemList, using the caller's row height.
        if (selected * rowHeight + chatScroll > height) {
            chatScroll = height - (selected * rowHeight);
        } else if (selected > 0 && (selected - 1) * rowHeight + chatScroll < 0) {
            chatScroll = -((selected - 1) * rowHeight);
        }
        graphics.setColor(16777215);
        Font currentFont = graphics.getFont();
        for (int i = 0; i < size; i++) {
            if (i + 1 == selected) {
                graphics.setColor(1526346);
                graphics.fillRect(x, y + chatScroll, right - x, rowHeight);
                graphics.setColor(16777215);
            }
            if (type == 1) {
                // Mail already read gets readMailImage, unread mail unreadMailImage.
                Image image = (mail = (IncomingMail) vector.elementAt(i)).read ? readMailImage : unreadMailImage;
                // The icon is centered on the title line, the part of the row above the caption.
                graphics.drawImage(image, x, y + chatScroll + ((rowHeight - currentFont.getHeight() - 4) / 2) - image.getHeight() / 2, 20);
                FontRenderer.drawString(mail.senderName, x + image.getWidth() + 2, y + 2 + chatScroll, 20);
                // The caption uses the platform font and sits at the bottom of the row, below the
                // TextRenderer title.
                graphics.drawString(mail.dateText, x, (y + 2 + chatScroll + itemHeight) - currentFont.getHeight() - 4, 20);
            }
            y += rowHeight;
        }
        // Same thumb mapping as the plain list, but rows use the caller's itemHeight.
        scrollThumbY = rowHeight * size != height ? ((-chatScroll) * (height - layout.regionH[4] - layout.regionH[6] - layout.regionH[8])) / ((rowHeight * size) - height) : 0;
    }
    private void drawFriendsScreen(Graphics graphics) {
        clearScreen(graphics);
        clipScreen(graphics);
        tileImage(graphics, backgroundTile, 0, 0, 176, 220);
        drawTitleBar(graphics, "\u0414\u0440\u0443\u0437\u044c\u044f-\u0412\u0440\u0430\u0433\u0438");
        // menuIndex 60 selects the friends list; any other value shows the enemy list. The list
        // below uses the same test.
        drawMessageBox(graphics, menuIndex == 60 ? "\u0414\u0440\u0443\u0437\u044c\u044f" : "\u0412\u0440\u0430\u0433\u0438", 145, 15, 19, true, false, true);
        graphics.setClip(0, 55, 176, 115);
        drawItemList(graphics, 1, 55, 10, 115, (166 - (this.layout).regionW[8]) - (this.layout).regionW[9], menuIndex == 60 ? friendList : enemyList, selectedRow);
        clipScreen(graphics);
        drawFrameCorners(graphics, 176, 55, 115, scrollThumbY);
        if (inSubMenu) {
            drawWindow(graphics, 27, 57, 118, 106);
            int menuWidth = (118 - menuLayout.regionW[2]) - menuLayout.regionW[4] - 4;
            int menuY = 57 + menuLayout.regionH[0] + bottomMenu.regionH[0];
            FontRenderer.setFont(1);
            int lineHeight = FontRenderer.getLineHeight();
            int menuX = 27 + menuLayout.regionW[2] + 2;
            drawLabelBox(graphics, menuWidth, lineHeight, menuX, menuY, highlightColor, menuLabels[18], 1, subMenuIndex == 0);
            drawLabelBox(graphics, menuWidth, lineHeight, menuX, menuY + lineHeight, highlightColor, menuLabels[19], 1, subMenuIndex == 1);
            drawLabelBox(graphics, menuWidth, lineHeight, menuX, menuY + (lineHeight * 2), highlightColor, menuLabels[54], 1, subMenuIndex == 2);
            drawLabelBox(graphics, menuWidth, lineHeight, menuX, menuY + (lineHeight * 3), highlightColor, menuLabels[38], 1, subMenuIndex == 3);
        }        
        if (finished) {
            drawInfoPanel(graphics, 1, 2);
        }        
        if (waitingForServer) {
            drawWaitAnimation(graphics);
        }
        if (transition == 0) {
            clipScreen(graphics);
            drawTiledX(graphics, 0, (220 - mainLayout.regionH[2]) + mainLayout.regionH[16] - mainLayout.regionH[18], 176, (this.mainLayout).image, (this.mainLayout).srcX[18], (this.mainLayout).srcY[18], (this.mainLayout).regionW[18], (this.mainLayout).regionH[18], false);
            // While a submenu or info panel is open, the soft keys switch to labels 6 and 20.
            if (inSubMenu || finished) {
                drawMenuWithLabel(graphics, menuLabels[6], true);
                drawMenuWithLabel(graphics, menuLabels[20], false);
                return;
            }
            drawMenuWithLabel(graphics, menuLabels[1], true);
            drawMenuWithLabel(graphics, menuLabels[50], false);
        }
    }
    private void drawMailScreen(Graphics graphics) {
        clearScreen(graphics);
        clipScreen(graphics);
        tileImage(graphics, backgroundTile, 0, 0, 176, 220);
        drawTitleBar(graphics, "\u041f\u0438\u0441\u044c\u043c\u0430");
        FontRenderer.setFont(1);
        FontRenderer.setLetterSpacing(2);
        graphics.setFont(font);
        // Row height = title line + 4 + caption font height + 4, so each mail takes two lines.
        int rowHeight = 0 + FontRenderer.getLineHeight() + 4 + font.getHeight() + 4;
        graphics.setClip(5, 22, 162, 162);
        drawMailList(graphics, 1, 22, 5, 162, 162, mailList, selectedRow, rowHeight);
        clipScreen(graphics);
        drawFrameCorners(graphics, 176, 22, 162, scrollThumbY);
        if (inSubMenu) {
            drawWindow(graphics, 27, 57, 118, 93);
            int menuWidth = (118 - menuLayout.regionW[2]) - menuLayout.regionW[4] - 4;
            int menuY = 57 + menuLayout.regionH[0] + bottomMenu.regionH[0];
            FontRenderer.setFont(1);
            int lineHeight = FontRenderer.getLineHeight();
            int menuX = 27 + menuLayout.regionW[2] + 2;
            drawLabelBox(graphics, menuWidth, lineHeight, menuX, menuY, highlightColor, menuLabels[42], 1, subMenuIndex == 0);
            drawLabelBox(graphics, menuWidth, lineHeight, menuX, menuY + lineHeight, highlightColor, menuLabels[43], 1, subMenuIndex == 1);
            drawLabelBox(graphics, menuWidth, lineHeight, menuX, menuY + (lineHeight * 2), highlightColor, menuLabels[54], 1, subMenuIndex == 2);
        }
        
        if (finished) {
            drawInfoPanel(graphics, 1, 2);
        }
        if (waitingForServer) {
            drawWaitAnimation(graphics);
        }
        if (transition == 0) {
            clipScreen(graphics);
            drawTiledX(graphics, 0, (220 - mainLayout.regionH[2]) + mainLayout.regionH[16] - mainLayout.regionH[18], 176, (this.mainLayout).image, (this.mainLayout).srcX[18], (this.mainLayout).srcY[18], (this.mainLayout).regionW[18], (this.mainLayout).regionH[18], false);
            if (inSubMenu || finished) {
                drawMenuWithLabel(graphics, menuLabels[6], true);
                drawMenuWithLabel(graphics, menuLabels[20], false);
                return;
            }
            drawMenuWithLabel(graphics, menuLabels[1], true);
            drawMenuWithLabel(graphics, menuLabels[50], false);
        }
    }    
    // A loop count of zero or less means endless looping
    private static void playSound(int index, int loops, Player[] players) {
        try {
            // A count of -1 makes the Player loop indefinitely.
            if (loops <= 0) {
                loops = -1;
            }
            if (players[index] != null) {
                players[index].setLoopCount(loops);
                players[index].start();
                return;
            }
        } catch (Exception e) {
        }
    }
    private static void stopSound(int index, Player[] players) {
        try {
            if (players[index] != null) {
                players[index].stop();
            }
        } catch (Exception e) {
        }
    }
    private void resetSound(int index, Player[] players) {
        try {
            // State 0 is Player.CLOSED, so closed players are skipped. The player is stopped
            // before deallocating, then rewound so the next start plays from the beginning.
            if (players[index] != null && players[index].getState() != 0) {
                players[index].stop();
                players[index].deallocate();
                rewindSound(index, players);
            }
        } catch (Exception e) {
        }
    }
    private static void closeSound(int index, Player[] players) {
        try {
            if (players[index] != null) {
                players[index].close();
            }
        } catch (Exception e) {
        }
    }
    private static void rewindSound(int index, Player[] players) {
        try {
            if (players[index] != null) {
                players[index].setMediaTime(0L);
            }
        } catch (Exception e) {
        }
    }
    private static void setVolume(boolean mute, int level, VolumeControl[] controls) {
        for (int i = 0; i < controls.length; i++) {
            if (controls[i] != null) {
                try {
                    controls[i].setMute(mute);
                    // Muting also forces the level to 0. A failing control does not stop the
                    // others from being set.
                    if (mute) {
                        controls[i].setLevel(0);
                    } else {
                        controls[i].setLevel(level);
                    }
                } catch (Exception e) {
                }
            }
        }
    }
    private void releaseSounds(Player[] players) {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                // Each player is stopped and rewound before being closed.
                resetSound(i, players);
                closeSound(i, players);
            }
        }
    }
    private static void loadSound(byte[] data, int index, Player[] players, VolumeControl[] controls, int level) {
        try {
            players[index] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            // The player is realized first because MMAPI controls are only available once a player
            // is realized.
            players[index].realize();
            controls[index] = (VolumeControl) players[index].getControl("javax.microedition.media.control.VolumeControl");
            if (controls[index] != null) {
                controls[index].setLevel(level);
            }
        } catch (Exception e) {
        }
    }
    public static int getTab(GameCanvas instance) {
        return instance.menuIndex;
    }
    public static String setMessage(GameCanvas instance, String string) {
        instance.confirmText = string;
        // Returns its argument so the call can be used inline.
        return string;
    }
    public static String[] getStrings(GameCanvas instance) {
        // Returns the canvas's own array, so a caller's changes affect what is drawn.
        return instance.labels;
    }
	/** A received mail message; the constructor formats its timestamp for display. */
	static final class IncomingMail {
		public int id;
		public long time;
		public int senderId;
		public String senderName;
		public String text;
		public boolean read;
		public String dateText;

		IncomingMail(int id, long time, int senderId, String senderName, String text, boolean read) {
			this.id = id;
			this.time = time;
			this.senderId = senderId;
			this.senderName = senderName;
			this.text = text;
			this.read = read;
			// messages without a sender come from the administration
			if(senderId <= 0 && senderName.equals("")) {
				this.senderName = "Администрация";
			}

			Date date = new Date();
			date.setTime(time);
			Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
			calendar.setTime(date);
			int year = calendar.get(1);
			int month = calendar.get(2) + 1;
			int day = calendar.get(5);
			int hour = calendar.get(11);
			int minute = calendar.get(12);
			StringBuffer buffer = new StringBuffer("[");
			buffer.append(year);
			buffer.append('.');
			if(month < 10) {
				buffer.append('0');
			}

			buffer.append(month);
			buffer.append('.');
			if(day < 10) {
				buffer.append('0');
			}

			buffer.append(day);
			buffer.append(' ');
			if(hour < 10) {
				buffer.append('0');
			}

			buffer.append(hour);
			buffer.append(':');
			if(minute < 10) {
				buffer.append('0');
			}

			buffer.append(minute);
			buffer.append(']');
			this.dateText = buffer.toString();
		}
	}
	/** Handles one server packet of type {@code packetType}; {@code payloadLength} is the payload length. */
	public final void handlePacket(int packetType, int payloadLength, byte[] payload) {
		try {
			packet:
			switch(packetType) {
			case 3:
				if(payloadLength > 0 && payload.length >= 8) {
					this.connectResult = readInt(payload, 0);
					if(this.connectResult > 0) {
						this.defaultLevel = payload[4];
						this.startLevel = payload[5];
						this.baseStrength = readShort(payload, 6);
						this.baseAgility = readShort(payload, 8);
						this.baseStamina = readShort(payload, 10);
						this.baseLuck = readShort(payload, 12);
						this.baseWisdom = readShort(payload, 14);
						this.saveSettings();
						this.goodsTotal = readInt(payload, 16);
						this.accountValues[0] = readInt(payload, 20);
						this.accountValues[1] = readInt(payload, 24);
						this.coins = readInt(payload, 28);
						this.currentXp = readInt(payload, 32);
						this.levelStartXp = readInt(payload, 36);
						this.maxXp = readInt(payload, 40);
						short hp = readShort(payload, 44);
						short maxHp = readShort(payload, 46);
						this.currentHp = hp;
						this.hpThousandths = this.currentHp * 1000;
						this.maxHitPoints = maxHp;
						this.freePoints = payload[48];
						this.items.removeAllElements();
						this.refreshSlots();
						if(this.goodsTotal > 0) {
							this.awaitReply();
						} else {
							this.waitingForServer = false;
						}

						this.loadServerConfig();
						this.loadClubRecords();
						this.menuIndex = 5;
						this.nextState = 7;
						// Each login ends the earlier timer with its task and schedules a new task on a
						// new timer, so one tick runs however many times the player logs in.
						this.timer.cancel();
						(this.timer = new Timer()).scheduleAtFixedRate(this.timerTask = new TickTask(this), 0L, 1000L);
						if((1 & this.musicFlag) == 0) {
							this.setVolume(true, this.volumeLevel, this.volumeControls);
						} else {
							this.setVolume(false, this.volumeLevel, this.volumeControls);
							this.playSound(0, 0, this.audioPlayers);
						}
						break;
					}

					this.waitingForServer = false;
					if(this.nextState == 4) {
						this.transition = 2;
					} else {
						this.transition = 3;
					}

					this.connection.receiving = false;
					this.connection.connected = false;
					this.connection.close();
					this.connection = null;
					break;
				}

				this.transition = 1;
				this.waitingForServer = false;
				this.connection.receiving = false;
				this.connection.connected = false;
				this.connection.close();
				this.connection = null;
				break;
			case 6:
				if(payloadLength > 4) {
					int fighterId = readInt(payload, 0);
					short nameLength = readShort(payload, 4);
					String name = this.readUtfAt(payload, 6, nameLength);
					int pos = 6 + nameLength;
					byte avatar = payload[pos++];
					byte fighterLevel = payload[pos++];
					short strength = readShort(payload, pos++);
					++pos;
					short agility = readShort(payload, pos++);
					++pos;
					short stamina = readShort(payload, pos++);
					++pos;
					short luck = readShort(payload, pos++);
					++pos;
					short wisdom = readShort(payload, pos++);
					++pos;
					int experience = readInt(payload, pos);
					pos += 4;
					int money = readInt(payload, pos);
					pos += 4;
					this.profileLevelStartXp = readInt(payload, pos);
					pos += 4;
					this.profileNextLevelXp = readInt(payload, pos);
					pos += 4;
					short hp = readShort(payload, pos++);
					++pos;
					short maxHp = readShort(payload, pos++);
					++pos;
					this.pendingItemInfos = 0;
					int[] chance = new int[4];

					for(int n = 0; n < 4; ++n) {
						chance[n] = readInt(payload, pos);
						if(chance[n] > 0) {
							++this.pendingItemInfos;
						}

						pos += 4;
					}

					this.currentCard = new Unit(name, fighterLevel, fighterId, avatar, strength, agility, stamina, luck, wisdom, experience, money, hp, maxHp, chance);
					if(this.pendingItemInfos > 0) {
						for(int n = 0; n < 4; ++n) {
							if(chance[n] > 0) {
								this.requestedItemId = chance[n];
								this.buildPacket(7);
							}
						}
					} else {
						this.waitingForServer = false;
						this.nextState = 34;
					}
					break;
				}

				this.waitingForServer = false;
				this.nextState = this.lastScreenState;
				if(this.nextState == 8) this.computeSlotTotals();
				break;
			case 8: {
				int typeId = readInt(payload, 0);
				byte slot = payload[4];
				int requiredLevel = payload[5] & 255;
				short nameLength = readShort(payload, 6);
				String name = this.readUtfAt(payload, 8, nameLength);
				int pos = 8 + nameLength;
				short strength = readShort(payload, pos);
				pos += 2;
				short agility = readShort(payload, pos);
				pos += 2;
				short stamina = readShort(payload, pos);
				pos += 2;
				short luck = readShort(payload, pos);
				pos += 2;
				short wisdom = readShort(payload, pos);
				pos += 2;
				int cost = readInt(payload, pos);
				this.stats[0] += strength;
				this.stats[1] += agility;
				this.stats[2] += stamina;
				this.stats[3] += luck;
				this.stats[4] += wisdom;
				GameItem item = new GameItem(typeId, 0, requiredLevel, name, strength, agility, stamina, luck, wisdom, slot, (short)0, true, "", cost);
				this.slots[slot - 1] = item;
				byte[] imageData = null;
				if(item.id <= 66) {
					if(item.id >= 1 && item.id <= 10) {
						imageData = ResourceReader.readEntry(item.id - 1, this.goods1PakFile, (byte) 21, this.getClass());
					} else if(item.id > 10 && item.id <= 20) {
						imageData = ResourceReader.readEntry(item.id - 10 - 1, this.goods2PakFile, (byte) 21, this.getClass());
					} else if(item.id > 20 && item.id <= 30) {
						imageData = ResourceReader.readEntry(item.id - 10 - 10 - 1, this.goods3PakFile, (byte) 21, this.getClass());
					} else if(item.id > 30 && item.id <= 40) {
						imageData = ResourceReader.readEntry(item.id - 10 - 10 - 10 - 1, this.goods4PakFile, (byte) 21, this.getClass());
					} else if(item.id > 40 && item.id <= 66) {
						// the fifth pack holds seven pictures for ids 41 to 66 in groups of 3, 3, 4,
						// 4, 4, 4 and 4, as the shop and inventory read it
						imageData = ResourceReader.readEntry(item.id <= 46 ? (item.id - 41) / 3 : (item.id - 47) / 4 + 2, this.goods5PakFile, (byte) 21, this.getClass());
					}

					item.img = Image.createImage(imageData, 0, imageData.length);
				}

				--this.pendingItemInfos;
				if(this.pendingItemInfos <= 0) {
					this.pendingItemImages = 0;

					for(int n = 0; n < this.slots.length; ++n) {
						if(this.slots[n] != null && this.slots[n].img == null) {
							++this.pendingItemImages;
						}
					}

					if(this.pendingItemImages <= 0) {
						this.waitingForServer = false;
						this.nextState = 34;
						int setKey;
						if((setKey = this.matchKeyOf(this.slots)) != -1) {
							for(int row = 0; row < this.bonusTable.length; ++row) {
								if(this.bonusTable[row][0] == setKey) {
									for(int stat = 0; stat < 5; ++stat) {
										this.stats[stat] += this.bonusTable[row][1 + stat];
									}
									break packet;
								}
							}

							return;
						}
						return;
					}

					// request the images that are not bundled
					for(int n = 0; n < this.slots.length; ++n) {
						if(this.slots[n] != null && this.slots[n].img == null) {
							this.hasPending = true;
							this.requestItemId = this.slots[n].id;
							this.buildPacket(62);
						}
					}
				}
				break;
			}
			case 12:
				synchronized(this.connection) {
					this.dropConnection();
					return;
				}
			case 13:
				this.onlineCount = readInt(payload, 0);
				break;
			case 15:
				this.unreadMailCount = readInt(payload, 4);
				if(this.unreadMailCount > 0) {
					this.blinkStart = System.currentTimeMillis();
				}

				this.waitingForServer = false;
				if(this.nextState == 37 && this.unreadMailCount > 0) {
					this.awaitReply();
					this.mailRequestCode = 2;
					this.buildPacket(16);
				}
				break;
			case 17: {
				int mailId = readInt(payload, 0);
				int senderId = readInt(payload, 4);
				short senderLength = readShort(payload, 8);
				String sender = this.readUtfAt(payload, 10, senderLength);
				int pos = 10 + senderLength;
				short textLength = readShort(payload, pos++);
				++pos;
				String text = this.readUtfAt(payload, pos, textLength);
				pos += textLength;
				long time = readLong(payload, pos);
				pos += 8;
				boolean read = payload[pos++] != 0;
				int flag = payload[pos] == 0 ? 0 : 1;
				// keep the mail list sorted, newest first
				if(this.mailList.size() != 0) {
					for(int n = 0; n < this.mailList.size(); ++n) {
						IncomingMail mail = (IncomingMail)this.mailList.elementAt(n);
						if(mail.time < time) {
							this.mailList.insertElementAt(new IncomingMail(mailId, time, senderId, sender, text, read), n);
							++this.selectedRow;
							break;
						}

						if(mail.time == time) {
							if(mailId != mail.id) {
								this.mailList.insertElementAt(new IncomingMail(mailId, time, senderId, sender, text, read), n);
								++this.selectedRow;
								break;
							}
						} else if(n == this.mailList.size() - 1) {
							this.mailList.addElement(new IncomingMail(mailId, time, senderId, sender, text, read));
							break;
						}
					}
				} else {
					this.mailList.addElement(new IncomingMail(mailId, time, senderId, sender, text, read));
					if(this.mailList.size() == 1) {
						this.scrollThumbY = 0;
						this.selectedRow = 1;
					}
				}

				if(flag != 0) {
					this.waitingForServer = false;
					break;
				}

				this.awaitReply();
				return;
			}
			case 20:
				if(this.nextState != 25) {
					short urlLength = readShort(payload, 0);
					this.exitUrl = this.readUtfAt(payload, 2, urlLength);
					int pos = 2 + urlLength;
					short textLength = readShort(payload, pos++);
					++pos;
					this.statusText = this.readUtfAt(payload, pos, textLength);
					this.saveTextState();
					this.panelWidth = 162;
					this.panelHeight = 135;
					this.panelScrollY = 0;
					this.scrollThumbY = 0;
					FontRenderer.setFont(0);
					FontRenderer.setRenderBox(5, 40, 162, 135);
					this.contentHeight = FontRenderer.getLineCount(this.statusText) * FontRenderer.getLineHeight();
					this.quitOnBack = false;
					this.lastScreenState = this.nextState;
					this.nextState = 35;
				}
				break;
			case 21:
				if(this.nextState != 25) {
					short urlLength = readShort(payload, 0);
					this.exitUrl = this.readUtfAt(payload, 2, urlLength);
					int pos = 2 + urlLength;
					short textLength = readShort(payload, pos++);
					++pos;
					this.statusText = this.readUtfAt(payload, pos, textLength);
					this.saveTextState();
					this.panelWidth = 162;
					this.panelHeight = 135;
					this.panelScrollY = 0;
					this.scrollThumbY = 0;
					FontRenderer.setFont(0);
					FontRenderer.setRenderBox(5, 40, 162, 135);
					this.contentHeight = FontRenderer.getLineCount(this.statusText) * FontRenderer.getLineHeight();
					this.quitOnBack = true;
					this.lastScreenState = this.nextState;
					this.nextState = 35;
				}
				break;
			case 41:
				if(this.nextState == 28) {
					this.waitingForServer = false;
					this.currentBattleId = readInt(payload, 0);
					if(this.currentBattleId > 0) {
						this.battleFighters.removeAllElements();
						this.awaitingReply = true;
						this.nextState = 30;
					} else {
						this.transition = 4;
					}
				}
				break;
			case 42:
				if(this.nextState == 29) {
					int battleId = readInt(payload, 0);
					byte slotByte = payload[4];
					byte second = payload[5];
					byte third = payload[6];
					byte fourth = payload[7];
					boolean open = payload[8] != 0;
					String title = this.readUtfAt(payload, 11, readShort(payload, 9));
					this.battles.addElement(new TileRecord(battleId, (byte)(slotByte - 1), second, third, fourth, open, title));
					++this.battleCount;
				}
				break;
			case 43:
				if(this.nextState == 29) {
					this.waitingForServer = false;
					this.panelWidth = 162;
					this.panelHeight = 132;
					this.panelScrollY = 0;
					this.scrollThumbY = 0;
					this.scrollXStart = System.currentTimeMillis();
					this.scrollX = 0;
					this.lowerNameScrollStart = this.scrollXStart;
					this.lowerNameScrollX = 0;
					this.scrollXDir = 1;
					this.lowerNameScrollDir = 1;
					this.nextState = 31;
				}
				break;
			case 44: {
				if(this.nextState != 30 && this.nextState != 32 && this.nextState != 31) {
					break;
				}

				int fighterId = readInt(payload, 0);
				boolean found = false;

				for(int n = 0; n < this.battleFighters.size(); ++n) {
					if(((Unit)this.battleFighters.elementAt(n)).id == fighterId) {
						found = true;
						break;
					}
				}

				if(!found) {
					byte avatar = payload[4];
					byte fighterLevel = payload[5];
					boolean team = payload[6] != 0;
					short nameLength = readShort(payload, 7);
					String name = this.readUtfAt(payload, 9, nameLength);
					this.battleFighters.addElement(new Unit(name, fighterLevel, fighterId, avatar, team));
					int pos = 9 + nameLength;
					if(this.connectResult == fighterId && this.nextState == 30) {
						this.usableItemCount = 255 & payload[pos];
					}
				}

				this.waitingForServer = false;
				if(this.nextState == 31) {
					this.nextState = 32;
				}
				break;
			}
			case 45: {
				if(this.nextState != 31 && this.nextState != 32) {
					break;
				}

				this.waitingForServer = false;
				int result = readInt(payload, 0);
				this.usableItemCount = 255 & payload[4];
				if(result != 1 && result != 0) {
					if(result == 2) {
						this.transition = 5;
					} else if(result == 4) {
						this.transition = 7;
					} else if(result == 5) {
						this.transition = 8;
					} else if(result == 6) {
						this.nextState = 31;
						this.transition = 9;
						this.battles.removeElementAt(this.battleIndex);
						this.battleCount = this.battles.size();
						--this.battleIndex;
						if(this.battleIndex < 0) {
							this.battleIndex = 0;
						}
					} else {
						this.nextState = 31;
						this.transition = 6;
						this.battles.removeElementAt(this.battleIndex);
						this.battleCount = this.battles.size();
						--this.battleIndex;
						if(this.battleIndex < 0) {
							this.battleIndex = 0;
						}
					}
				} else {
					this.battleState = result;
					this.ready = true;
					this.awaitingReply = false;
					this.nextState = 32;
				}
				break;
			}
			case 46: {
				if(this.nextState != 30 && this.nextState != 32) {
					break;
				}

				int fighterId = readInt(payload, 0);

				for(int n = 0; n < this.battleFighters.size(); ++n) {
					if(((Unit)this.battleFighters.elementAt(n)).id == fighterId) {
						this.battleFighters.removeElementAt(n);
						break;
					}
				}
				break;
			}
			case 47: {
				if(this.nextState != 30 && this.nextState != 32) {
					break;
				}

				this.battleMenuOpen = false;
				this.exchangePlaying = false;
				this.leftStartTime = 0L;
				this.rightStartTime = 0L;
				this.scrollPos = 0;
				int pos = 4;
				this.currentBattleId = readInt(payload, 0);
				this.battleOver = false;
				this.battleOverPending = false;
				this.battleWon = false;
				this.eventCount = 0;
				this.eventIndex = 0;
				if(this.ready || this.awaitingReply) {
					this.targetPlayerId = -1;
					int ownOrder = -1;
					boolean ownTeam = true;
					++pos;
					this.roundFighterCount = payload[4];
					this.isAttacker = false;
					this.beforeFirstExchange = true;
					this.fightersPerSide = this.roundFighterCount / 2;

					for(int order = 0; order < this.roundFighterCount; ++order) {
						int playerId = readInt(payload, pos);
						pos += 4;
						short hp = readShort(payload, pos);
						pos += 2;
						short maxHp = readShort(payload, pos);
						pos += 2;
						if(order == 0 && playerId == this.connectResult) {
							this.isAttacker = true;
						}

						for(int n = 0; n < this.battleFighters.size(); ++n) {
							Unit fighter;
							if((fighter = (Unit)this.battleFighters.elementAt(n)).id == playerId) {
								fighter.turnOrder = order;
								fighter.hp = hp;
								fighter.maxHp = maxHp;
								if(fighter.id == this.connectResult) {
									ownOrder = order;
									ownTeam = fighter.secondSide;
								}
								break;
							}
						}
					}

					// the first opponent after the own position, else the first one before it
					int targetOrder = -1;

					for(int n = 0; n < this.battleFighters.size(); ++n) {
						Unit fighter = (Unit)this.battleFighters.elementAt(n);
						if(ownTeam != fighter.secondSide && fighter.turnOrder > ownOrder) {
							this.targetAvatar = fighter.avatar;
							targetOrder = fighter.turnOrder;
							this.targetPlayerId = fighter.id;
							break;
						}
					}

					if(targetOrder == -1) {
						for(int n = 0; n < this.battleFighters.size(); ++n) {
							Unit fighter = (Unit)this.battleFighters.elementAt(n);
							if(ownTeam != fighter.secondSide && fighter.turnOrder < ownOrder) {
								if(targetOrder == -1) {
									this.targetAvatar = fighter.avatar;
									targetOrder = fighter.turnOrder;
									this.targetPlayerId = fighter.id;
									break;
								}

								if(targetOrder > fighter.turnOrder) {
									this.targetAvatar = fighter.avatar;
									targetOrder = fighter.turnOrder;
									this.targetPlayerId = fighter.id;
									break;
								}
							}
						}
					}

					this.targetPosition = targetOrder;
					this.fighting = !ownTeam;
					if(this.nextState == 30) {
						this.menuIndex = 32;
					} else {
						this.menuIndex = 33;
					}

					this.lastScreenState = 25;
					this.displayStep = 0;
					this.attackZoneCount = 0;
					this.blockZoneCount = 0;
					this.attackZoneCursor = 0;
					this.blockZoneCursor = 0;
					if(this.isAttacker) {
						this.cursorMode = 1;
					} else {
						this.cursorMode = 2;
					}

					this.turnSent = false;
					this.ownFighterDown = false;
					this.ownFighterDownPending = false;
					this.stopSound(0, this.audioPlayers);
					this.nextState = 26;
					this.battlePanel = 1;
				}

				this.idleSince = System.currentTimeMillis();
				break;
			}
			case 48:
				if(this.nextState == 25) {
					this.waitingForServer = false;
					int pos = 4;
					int ownOrder = -1;
					boolean ownTeam = true;
					int battleId = readInt(payload, 0);
					if(this.currentBattleId == battleId) {
						for(int n = 0; n < this.battleFighters.size(); ++n) {
							((Unit)this.battleFighters.elementAt(n)).turnOrder = -1;
						}

						++pos;
						this.roundFighterCount = payload[4];
						this.isAttacker = false;

						for(int order = 0; order < this.roundFighterCount; ++order) {
							int playerId = readInt(payload, pos);
							pos += 4;
							short hp = readShort(payload, pos);
							pos += 2;
							if(order == 0 && playerId == this.connectResult) {
								this.isAttacker = true;
							}

							for(int n = 0; n < this.battleFighters.size(); ++n) {
								Unit fighter;
								if((fighter = (Unit)this.battleFighters.elementAt(n)).id == playerId) {
									fighter.turnOrder = order;
									if(this.beforeFirstExchange) {
										fighter.hp = hp;
									}

									if(fighter.id == this.connectResult) {
										ownOrder = order;
										ownTeam = fighter.secondSide;
									}
									break;
								}
							}
						}

						int targetOrder = -1;

						for(int n = 0; n < this.battleFighters.size(); ++n) {
							Unit fighter;
							if((fighter = (Unit)this.battleFighters.elementAt(n)).turnOrder >= 0 && ownTeam != fighter.secondSide && fighter.turnOrder > ownOrder) {
								this.targetAvatar = fighter.avatar;
								targetOrder = fighter.turnOrder;
								this.targetPlayerId = fighter.id;
								break;
							}
						}

						if(targetOrder == -1) {
							for(int n = 0; n < this.battleFighters.size(); ++n) {
								Unit fighter;
								if((fighter = (Unit)this.battleFighters.elementAt(n)).turnOrder >= 0 && ownTeam != fighter.secondSide && fighter.turnOrder < ownOrder) {
									this.targetAvatar = fighter.avatar;
									targetOrder = fighter.turnOrder;
									this.targetPlayerId = fighter.id;
									break;
								}
							}
						}

						this.targetPosition = targetOrder;
						this.fighting = !ownTeam;
						this.attackZoneCount = 0;
						this.blockZoneCount = 0;
						this.attackZoneCursor = 0;
						this.blockZoneCursor = 0;
						if(this.isAttacker) {
							this.cursorMode = 1;
						} else {
							this.cursorMode = 2;
						}

						this.turnSent = false;
						this.battlePanel = 1;
						this.usedItemId = 0;
						this.itemTargetId = 0;
						this.itemUsedFlag = 0;
						this.itemPicked = false;
						this.idleSince = System.currentTimeMillis();
					}
				}
				break;
			case 49:
				if(this.nextState == 25) {
					this.awaitReply();
					this.beforeFirstExchange = false;
					this.exchangePlaying = true;
					this.strikeStarted = false;
					this.leftStartTime = 0L;
					this.rightStartTime = 0L;
					int pos = 4;
					int battleId = readInt(payload, 0);
					if(this.currentBattleId == battleId) {
						this.attackerId = readInt(payload, 4);
						pos += 4;
						this.defenderId = readInt(payload, 8);
						pos += 4;
						++pos;
						byte leftCount;
						if((leftCount = payload[12]) < 1) {
							this.exchangePlaying = false;
						}

						++pos;
						byte rightCount = payload[13];

						for(int n = 0; n < leftCount; ++n) {
							++pos;
						}

						for(int n = 0; n < rightCount; ++n) {
							++pos;
						}

						pos += 4;
						++pos;
						short leftHp = readShort(payload, pos);
						pos += 2;
						short leftHit = readShort(payload, pos);
						pos += 2;
						short rightHp = readShort(payload, pos);
						pos += 2;
						short rightHit = readShort(payload, pos);
						pos += 2;
						this.criticalHit = payload[pos] != 0;
						if(leftHit < 0) {
							leftHit = 0;
						}

						if(rightHit < 0) {
							rightHit = 0;
						}

						int leftDelta = leftHp - leftHit;
						int rightDelta = rightHp - rightHit;
						this.hitHeal = -leftDelta;
						this.hitDamage = rightDelta;
						this.phaseOffset = 0;
						if(rightHp > rightHit) {
							this.phaseOffset = 1;
						}

						// events of types 17..20 still to be shown are taken off the displayed values
						for(int n = 0; n < this.eventCount; ++n) {
							if(this.events[n].sourceId == this.attackerId) {
								if(this.events[n].type >= 17 && this.events[n].type <= 20) {
									leftHp -= this.events[n].amount;
								}
							} else if(this.events[n].sourceId == this.defenderId && this.events[n].type >= 17 && this.events[n].type <= 20) {
								rightHp -= this.events[n].amount;
							}
						}

						for(int n = 0; n < this.battleFighters.size(); ++n) {
							Unit fighter;
							if((fighter = (Unit)this.battleFighters.elementAt(n)).id == this.attackerId) {
								this.attackerAvatar = fighter.avatar;
								fighter.hp = leftHp;
							} else if(fighter.id == this.defenderId) {
								this.defenderAvatar = fighter.avatar;
								fighter.hp = rightHp;
							}
						}
					}
					break;
				}
				return;
			case 50:
				if(this.nextState == 25) {
					int battleId = readInt(payload, 0);
					if(this.currentBattleId == battleId) {
						this.battleOverPending = true;
						int expected = !this.fighting ? 1 : 0;
						this.battleWon = (payload[4] != 0 ? 1 : 0) == expected;
						int newCoins = readInt(payload, 5);
						int gained = readInt(payload, 9);
						this.coins = newCoins;
						if(this.currentXp + gained <= this.maxXp) {
							this.currentXp += gained;
						}

						for(int n = 0; n < this.battleFighters.size(); ++n) {
							Unit fighter;
							if((fighter = (Unit)this.battleFighters.elementAt(n)).id == this.connectResult) {
								this.currentHp = fighter.hp;
								if(this.currentHp < 0) {
									this.currentHp = 0;
								}

								this.hpThousandths = this.currentHp * 1000;
								break;
							}
						}

						this.canAct = true;
					}
				}
				break;
			case 51:
				if(this.nextState == 25) {
					if(readInt(payload, 0) == this.currentBattleId) {
						String text = this.readUtfAt(payload, 6, readShort(payload, 4));
						if(this.battleLogCount >= 5) {
							this.battleLogRows -= this.battleLogBreaks[0].length;

							for(int n = 0; n < 4; ++n) {
								this.battleLogLines[n] = this.battleLogLines[n + 1];
								this.battleLogBreaks[n] = this.battleLogBreaks[n + 1];
								this.dialogIds[n] = this.dialogIds[n + 1];
							}

							--this.battleLogCount;
						}

						Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
						int hour = calendar.get(11);
						int minute = calendar.get(12);
						int second = calendar.get(13);
						StringBuffer buffer = new StringBuffer("[");
						if(hour < 10) {
							buffer.append("0");
						}

						buffer.append(hour);
						buffer.append(":");
						if(minute < 10) {
							buffer.append("0");
						}

						buffer.append(minute);
						buffer.append(":");
						if(second < 10) {
							buffer.append("0");
						}

						buffer.append(second);
						buffer.append("]: ");
						String message = buffer.toString() + text;

						try {
							message.length();
							this.battleLogLines[this.battleLogCount] = message;
							wrapTextWithWidth(this.battleLogLines[this.battleLogCount], 1, 0, this.battleLogBreaks, this.battleLogCount, 150);
							this.battleLogRows += this.battleLogBreaks[this.battleLogCount].length;
							++this.battleLogCount;
							int totalHeight;
							if((totalHeight = this.battleLogRows * FontRenderer.getBaseLineHeight(1) + this.lineSpacing * (this.battleLogRows - 1)) - this.scrollPos > this.battleLogHeight) {
								this.scrollPos = totalHeight - this.battleLogHeight;
							} else if(this.battleLogCount >= 5 && this.scrollPos != totalHeight - this.battleLogHeight) {
								this.scrollPos = totalHeight - this.battleLogHeight;
							}
						} catch (Exception e) {
						}
					}
				}
				break;
			case 52:
				this.startLevel = payload[0];
				this.coins = readInt(payload, 1);
				this.currentXp = readInt(payload, 5);
				this.levelStartXp = readInt(payload, 9);
				this.maxXp = readInt(payload, 13);
				this.maxHitPoints = readShort(payload, 17);
				this.freePoints = payload[19];
				if(this.nextState == 8) {
					this.finished = true;
					this.addedStrength = 0;
					this.addedAgility = 0;
					this.addedStamina = 0;
					this.addedLuck = 0;
					this.addedWisdom = 0;
					this.menuIndex = 51;
				}
				break;
			case 53:
				if(this.nextState == 25) {
					int battleId = readInt(payload, 0);
					if(this.currentBattleId == battleId) {
						int sourceId = readInt(payload, 4);
						int targetId = readInt(payload, 8);
						int type = readInt(payload, 12);
						int amount = readInt(payload, 16);

						for(int n = 0; n < this.battleFighters.size(); ++n) {
							Unit source;
							if((source = (Unit)this.battleFighters.elementAt(n)).id == sourceId) {
								this.events[this.eventCount].sourceAvatar = source.avatar;

								for(int m = 0; m < this.battleFighters.size(); ++m) {
									Unit target;
									if((target = (Unit)this.battleFighters.elementAt(m)).id == targetId) {
										this.events[this.eventCount].targetAvatar = target.avatar;
										break;
									}
								}
								break;
							}
						}

						this.events[this.eventCount].type = type;
						this.events[this.eventCount].sourceId = sourceId;
						this.events[this.eventCount].targetId = targetId;
						this.events[this.eventCount].amount = amount;
						++this.eventCount;
					}
				}
				break;
			case 61: {
				int typeId = readInt(payload, 0);
				short imageLength = readShort(payload, 4);
				int size = this.items.size();

				for(int n = 0; n < size; ++n) {
					GameItem item;
					if((item = (GameItem)this.items.elementAt(n)).id == typeId) {
						if(imageLength > 0) {
							item.img = Image.createImage(payload, 6, imageLength);
							byte[] imageData = new byte[imageLength];
							System.arraycopy(payload, 6, imageData, 0, imageLength);
							this.saveRecord(item.id, imageData);
						}

						++this.loadStep;
						break;
					}
				}

				if(this.loadStep >= this.expectedGoods) {
					this.waitingForServer = false;
					if(this.lastScreenState != 33) {
						this.nextState = this.lastScreenState;
					} else {
						this.buildPacket(140);
						this.awaitReply();
						this.offerCount = 0;
						this.cardIndex = 0;
					}
				}
				break;
			}
			case 63: {
				int typeId = readInt(payload, 0);
				short imageLength = readShort(payload, 4);
				if(!this.hasPending) {
					int size = this.cards.size();

					for(int n = 0; n < size; ++n) {
						GameItem card;
						if((card = (GameItem)this.cards.elementAt(n)).id == typeId) {
							if(imageLength > 0) {
								card.img = Image.createImage(payload, 6, imageLength);
								byte[] imageData = new byte[imageLength];
								System.arraycopy(payload, 6, imageData, 0, imageLength);
								this.saveRecord(card.id, imageData);
							}
							break;
						}
					}

					this.waitingForServer = false;
					return;
				}

				for(int n = 0; n < this.slots.length; ++n) {
					if(this.slots[n] != null && this.slots[n].id == typeId) {
						--this.pendingItemImages;
						if(imageLength > 0) {
							this.slots[n].img = Image.createImage(payload, 6, imageLength);
							byte[] imageData = new byte[imageLength];
							System.arraycopy(payload, 6, imageData, 0, imageLength);
							this.saveRecord(this.slots[n].id, imageData);
						}
						break;
					}
				}

				if(this.pendingItemImages <= 0) {
					this.waitingForServer = false;
					this.nextState = 34;
				}
				break;
			}
			case 71: {
				int first = readInt(payload, 0);
				int second = readInt(payload, 4);
				this.accountValues[0] = readInt(payload, 8);
				this.accountValues[1] = readInt(payload, 12);
				if(second > this.accountValues[1]) {
					this.confirmText = this.alertTexts[9];
					this.finished = true;
				} else if(first > this.accountValues[0]) {
					this.confirmText = this.alertTexts[10];
					this.finished = true;
				}

				this.waitingForServer = false;
				break;
			}
			case 72:
				this.accountValues[0] = readInt(payload, 0);
				this.accountValues[1] = readInt(payload, 4);
				this.waitingForServer = false;
				break;
			case 105: {
				int playerId = readInt(payload, 0);
				short nameLength = readShort(payload, 4);
				String name = "";
				byte playerLevel = 0;
				if(nameLength > 0) {
					name = this.readUtfAt(payload, 6, nameLength);
					playerLevel = payload[6 + nameLength];
				}

				// the player list is kept sorted by name
				synchronized(this.entries) {
					if(this.entries.size() > 0) {
						Unit entry;
						for(int n = 0; n < this.entries.size() && (entry = (Unit)this.entries.elementAt(n)).id != playerId; ++n) {
							if(entry.name.toUpperCase().compareTo(name.toUpperCase()) >= 0) {
								this.entries.insertElementAt(new Unit(name, playerLevel, playerId), n);
								if(this.selectedIndex - 1 >= n) {
									++this.selectedIndex;
								}
								return;
							}

							if(n >= this.entries.size() - 1) {
								this.entries.addElement(new Unit(name, playerLevel, playerId));
								return;
							}
						}
						return;
					}

					this.selectedIndex = 1;
					this.entries.addElement(new Unit(name, playerLevel, playerId));
					return;
				}
			}
			case 106: {
				int playerId = readInt(payload, 0);
				synchronized(this.entries) {
					for(int n = 0; n < this.entries.size(); ++n) {
						if(((Unit)this.entries.elementAt(n)).id == playerId) {
							if(this.selectedIndex > n) {
								--this.selectedIndex;
							}

							if(this.selectedIndex < 1) {
								this.selectedIndex = 1;
							}

							this.entries.removeElementAt(n);
							if(this.entries.size() == 0) {
								this.selectedIndex = 0;
							}
							break;
						}
					}

					if(this.nextState == 27) {
						int size = this.entries.size();
						int rowHeight = this.font.getHeight() + 4;
						if(size * rowHeight > 132) {
							if(size * rowHeight + this.chatScroll < 132) {
								this.chatScroll = 132 - size * rowHeight;
							}
						} else {
							this.chatScroll = 0;
						}

						if(this.selectedIndex * rowHeight + this.chatScroll > 132) {
							this.chatScroll = 132 - this.selectedIndex * rowHeight;
						} else if(this.selectedIndex > 0 && (this.selectedIndex - 1) * rowHeight + this.chatScroll < 0) {
							this.chatScroll = -(this.selectedIndex - 1) * rowHeight;
						}

						int trackHeight = 132 - this.layout.regionH[4] - this.layout.regionH[6] - this.layout.regionH[8];
						this.listThumbY = rowHeight * size != 132 ? -this.chatScroll * trackHeight / (rowHeight * size - 132) : 0;
					}
					return;
				}
			}
			case 107:
				break;
			case 109: {
				if(this.nextState != 23 && this.nextState != 27) {
					return;
				}

				int senderId = readInt(payload, 0);
				int receiverId = readInt(payload, 4);
				byte kind = payload[8];
				if(payloadLength > 9 && payload.length >= 9) {
					if(this.chatCount >= 50) {
						this.chatLineCount -= this.lineBreaks[0].length;

						for(int n = 0; n < 49; ++n) {
							this.chatLines[n] = this.chatLines[n + 1];
							this.chatNames[n] = this.chatNames[n + 1];
							this.chatKinds[n] = this.chatKinds[n + 1];
							this.lineBreaks[n] = this.lineBreaks[n + 1];
							this.chatIds[n] = this.chatIds[n + 1];
						}

						--this.chatCount;
					}

					this.chatLines[this.chatCount] = "";

					for(int n = 0; n < this.entries.size(); ++n) {
						if(((Unit)this.entries.elementAt(n)).id == senderId) {
							this.chatLines[this.chatCount] = ((Unit)this.entries.elementAt(n)).name + " [" + ((Unit)this.entries.elementAt(n)).level + "]";
							if(senderId != this.connectResult || kind == 0) {
								this.chatLines[this.chatCount] = this.chatLines[this.chatCount] + ": ";
							}
							break;
						}
					}

					// private message sent by this player: show the receiver
					if(senderId == this.connectResult && kind == 1) {
						for(int n = 0; n < this.entries.size(); ++n) {
							if(((Unit)this.entries.elementAt(n)).id == receiverId) {
								this.chatLines[this.chatCount] = this.chatLines[this.chatCount] + "->" + ((Unit)this.entries.elementAt(n)).name + " [" + ((Unit)this.entries.elementAt(n)).level + "]: ";
								break;
							}
						}
					}

					short textLength = readShort(payload, 9);
					this.chatNames[this.chatCount] = this.readUtfAt(payload, 11, textLength);
					this.chatKinds[this.chatCount] = kind;
					if(kind == 1) {
						if(senderId != this.connectResult) {
							this.chatKinds[this.chatCount] = 1;
						} else {
							this.chatKinds[this.chatCount] = 2;
						}
					}

					wrapTextLines(this.chatNames[this.chatCount], this.font, this.smallFont.stringWidth(this.chatLines[this.chatCount]), this.lineBreaks, this.chatCount, this.panelWidth);
					this.chatLineCount += this.lineBreaks[this.chatCount].length;
					this.contentHeight = this.chatLineCount * this.smallFont.getHeight();
					this.contentHeight += this.lineSpacing * (this.chatLineCount - 1);
					int trackHeight = 132 - this.layout.regionH[4] - this.layout.regionH[6] - this.layout.regionH[8];
					this.scrollThumbY = this.contentHeight != this.panelHeight ? -this.panelScrollY * trackHeight / (this.contentHeight - this.panelHeight) : 0;
					++this.chatCount;
					if(this.chatCount >= 50) {
						this.scrollText(132, 0);
					}
				}
				break;
			}
			case 145:
				if(this.nextState == 24) {
					this.waitingForServer = false;
					this.offerCount = readInt(payload, 0);
					if(this.offerCount > 0) {
						this.nextState = 33;
						this.scrollXStart = System.currentTimeMillis();
						this.scrollX = 0;
						this.lowerNameScrollStart = this.scrollXStart;
						this.lowerNameScrollX = 0;
						this.scrollXDir = 1;
						this.lowerNameScrollDir = 1;
						this.scrollZOffset = 0;
						this.scrollOffset = 0;
						this.scrollZDir = 1;
						this.scrollDir = 1;
						this.scrollZStart = this.scrollXStart;
						this.lastUpdate = this.scrollXStart;
						this.cardIndex = 1;
						this.awaitReply();
						break;
					}
				}
				return;
			case 146:
				if(this.nextState == 33) {
					int typeId = readInt(payload, 0);
					byte slot = payload[4];
					byte tab = slot;
					if(slot >= 10) {
						tab = 5;
					}

					// only cards of the shop tab being shown
					if(this.menuIndex - 36 + 1 == tab) {
						int requiredLevel = payload[5] & 255;
						short nameLength = readShort(payload, 6);
						String name = this.readUtfAt(payload, 8, nameLength);
						int pos = 8 + nameLength;
						short strength = readShort(payload, pos);
						pos += 2;
						short agility = readShort(payload, pos);
						pos += 2;
						short stamina = readShort(payload, pos);
						pos += 2;
						short luck = readShort(payload, pos);
						pos += 2;
						short wisdom = readShort(payload, pos);
						pos += 2;
						short wear = readShort(payload, pos);
						pos += 2;
						short price = readShort(payload, pos);
						pos += 2;
						short creditPrice = readShort(payload, pos);
						pos += 2;
						int cost = readInt(payload, pos);
						pos += 4;
						short descriptionLength = readShort(payload, pos);
						pos += 2;
						String description = this.readUtfAt(payload, pos, descriptionLength);
						GameItem card = new GameItem(typeId, requiredLevel, name, strength, agility, stamina, luck, wisdom, wear, price, creditPrice, slot, description, cost);
						this.cards.addElement(card);
						byte[] imageData = null;
						if(card.id <= 66) {
							if(card.id >= 1 && card.id <= 10) {
								imageData = ResourceReader.readEntry(card.id - 1, this.goods1PakFile, (byte) 21, this.getClass());
							} else if(card.id > 10 && card.id <= 20) {
								imageData = ResourceReader.readEntry(card.id - 10 - 1, this.goods2PakFile, (byte) 21, this.getClass());
							} else if(card.id > 20 && card.id <= 30) {
								imageData = ResourceReader.readEntry(card.id - 10 - 10 - 1, this.goods3PakFile, (byte) 21, this.getClass());
							} else if(card.id > 30 && card.id <= 40) {
								imageData = ResourceReader.readEntry(card.id - 10 - 10 - 10 - 1, this.goods4PakFile, (byte) 21, this.getClass());
							} else if(card.id > 40 && card.id <= 66) {
								int index = card.id - 40 - 1;
								int tint = 0;
								if(index < 3) {
									imageData = ResourceReader.readEntry(0, this.goods5PakFile, (byte) 21, this.getClass());
									tint = index;
								} else if(index < 6) {
									imageData = ResourceReader.readEntry(1, this.goods5PakFile, (byte) 21, this.getClass());
									tint = index - 3;
								} else if(index < 10) {
									imageData = ResourceReader.readEntry(2, this.goods5PakFile, (byte) 21, this.getClass());
									tint = index - 3 - 3;
								} else if(index < 14) {
									imageData = ResourceReader.readEntry(3, this.goods5PakFile, (byte) 21, this.getClass());
									tint = index - 3 - 3 - 4;
								} else if(index < 18) {
									imageData = ResourceReader.readEntry(4, this.goods5PakFile, (byte) 21, this.getClass());
									tint = index - 3 - 3 - 4 - 4;
								} else if(index < 22) {
									imageData = ResourceReader.readEntry(5, this.goods5PakFile, (byte) 21, this.getClass());
									tint = index - 3 - 3 - 4 - 4 - 4;
								} else if(index < 26) {
									imageData = ResourceReader.readEntry(6, this.goods5PakFile, (byte) 21, this.getClass());
									tint = index - 3 - 3 - 4 - 4 - 4 - 4;
								}

								switch(tint) {
								case 0:
									card.tint = 13421772;
									break;
								case 1:
									card.tint = 5609728;
									break;
								case 2:
									card.tint = 5570815;
									break;
								case 3:
									card.tint = 13985280;
									break;
								default:
									break;
								}
							}

							if(imageData != null) {
								card.img = Image.createImage(imageData, 0, imageData.length);
							}

							this.waitingForServer = false;
							return;
						}

						byte[] stored;
						if((stored = this.loadRecord(card.id)) != null) {
							card.img = Image.createImage(stored, 0, stored.length);
							this.waitingForServer = false;
							return;
						}

						this.requestItemId = card.id;
						this.buildPacket(62);
					}
					break;
				}
				return;
			case 147: {
				if(this.nextState != 4 && this.nextState != 7 && this.nextState != 6) {
					return;
				}

				int typeId = readInt(payload, 0);
				int inventoryId = readInt(payload, 4);
				byte slot;
				if((slot = payload[8]) > 10) {
					slot = 10;
					++this.consumableCount;
				}

				int requiredLevel = payload[9] & 255;
				short nameLength = readShort(payload, 10);
				String name = this.readUtfAt(payload, 12, nameLength);
				int pos = 12 + nameLength;
				short strength = readShort(payload, pos);
				pos += 2;
				short agility = readShort(payload, pos);
				pos += 2;
				short stamina = readShort(payload, pos);
				pos += 2;
				short luck = readShort(payload, pos);
				pos += 2;
				short wisdom = readShort(payload, pos);
				pos += 2;
				short wear = readShort(payload, pos);
				pos += 2;
				byte equipped = payload[pos++];
				int cost = readInt(payload, pos);
				pos += 4;
				short descriptionLength = readShort(payload, pos);
				pos += 2;
				String description = this.readUtfAt(payload, pos, descriptionLength);
				GameItem item = new GameItem(typeId, inventoryId, requiredLevel, name, strength, agility, stamina, luck, wisdom, slot, wear, equipped != 0, description, cost);
				this.items.addElement(item);
				if(equipped != 0) {
					this.computeSlotTotals();
				}

				if(this.items.size() < this.goodsTotal) {
					this.awaitReply();
					return;
				}

				this.loadStep = 0;
				this.expectedGoods = 0;

				for(int n = 0; n < this.goodsTotal; ++n) {
					byte[] imageData = null;
					GameItem goods;
					if((goods = (GameItem)this.items.elementAt(n)).id <= 66) {
						if(goods.id >= 1 && goods.id <= 10) {
							imageData = ResourceReader.readEntry(goods.id - 1, this.goods1PakFile, (byte) 21, this.getClass());
						} else if(goods.id > 10 && goods.id <= 20) {
							imageData = ResourceReader.readEntry(goods.id - 10 - 1, this.goods2PakFile, (byte) 21, this.getClass());
						} else if(goods.id > 20 && goods.id <= 30) {
							imageData = ResourceReader.readEntry(goods.id - 10 - 10 - 1, this.goods3PakFile, (byte) 21, this.getClass());
						} else if(goods.id > 30 && goods.id <= 40) {
							imageData = ResourceReader.readEntry(goods.id - 10 - 10 - 10 - 1, this.goods4PakFile, (byte) 21, this.getClass());
						} else if(goods.id > 40 && goods.id <= 66) {
							int index = goods.id - 40 - 1;
							int tint = 0;
							if(index < 3) {
								imageData = ResourceReader.readEntry(0, this.goods5PakFile, (byte) 21, this.getClass());
								tint = index;
							} else if(index < 6) {
								imageData = ResourceReader.readEntry(1, this.goods5PakFile, (byte) 21, this.getClass());
								tint = index - 3;
							} else if(index < 10) {
								imageData = ResourceReader.readEntry(2, this.goods5PakFile, (byte) 21, this.getClass());
								tint = index - 3 - 3;
							} else if(index < 14) {
								imageData = ResourceReader.readEntry(3, this.goods5PakFile, (byte) 21, this.getClass());
								tint = index - 3 - 3 - 4;
							} else if(index < 18) {
								imageData = ResourceReader.readEntry(4, this.goods5PakFile, (byte) 21, this.getClass());
								tint = index - 3 - 3 - 4 - 4;
							} else if(index < 22) {
								imageData = ResourceReader.readEntry(5, this.goods5PakFile, (byte) 21, this.getClass());
								tint = index - 3 - 3 - 4 - 4 - 4;
							} else if(index < 26) {
								imageData = ResourceReader.readEntry(6, this.goods5PakFile, (byte) 21, this.getClass());
								tint = index - 3 - 3 - 4 - 4 - 4 - 4;
							}

							switch(tint) {
							case 0:
								goods.tint = 13421772;
								break;
							case 1:
								goods.tint = 5609728;
								break;
							case 2:
								goods.tint = 5570815;
								break;
							case 3:
								goods.tint = 13985280;
								break;
							default:
								break;
							}
						}

						if(imageData != null) {
							goods.img = Image.createImage(imageData, 0, imageData.length);
						}
					} else {
						byte[] stored;
						if((stored = this.loadRecord(goods.id)) != null) {
							goods.img = Image.createImage(stored, 0, stored.length);
						} else {
							++this.expectedGoods;
						}
					}
				}

				if(this.expectedGoods <= 0) {
					this.waitingForServer = false;
					return;
				}

				this.lastScreenState = this.nextState;

				for(int n = 0; n < this.goodsTotal; ++n) {
					GameItem goods;
					if((goods = (GameItem)this.items.elementAt(n)).img == null) {
						this.requestItemId = goods.id;
						this.buildPacket(60);
					}
				}
				break;
			}
			case 148:
				if(this.nextState == 33) {
					int inventoryId = readInt(payload, 0);
					this.accountValues[0] = readInt(payload, 4);
					this.accountValues[1] = readInt(payload, 8);
					if(inventoryId != 0) {
						int position = -1;
						GameItem card = (GameItem)this.cards.elementAt(this.cardIndex - 1);
						if(this.firstIndex != 0) {
							for(int n = 0; n < this.items.size(); ++n) {
								GameItem owned = (GameItem)this.items.elementAt(n);
								if(card.invSlot == owned.invSlot) {
									position = n;
									break;
								}
							}

							if(position == -1) {
								position = this.items.size();
								GameItem bought = new GameItem(card.id, inventoryId, card.requiredLevel, card.name, card.strength, card.agility, card.stamina, card.luck, card.wisdom, card.invSlot, (short)0, card.invSlot < 10 && card.requiredLevel <= this.startLevel, card.desc, card.img, card.setId);
								bought.tint = card.tint;
								this.items.addElement(bought);
							} else {
								GameItem bought = new GameItem(card.id, inventoryId, card.requiredLevel, card.name, card.strength, card.agility, card.stamina, card.luck, card.wisdom, card.invSlot, (short)0, card.invSlot < 10 && card.requiredLevel <= this.startLevel, card.desc, card.img, card.setId);
								bought.tint = card.tint;
								this.items.insertElementAt(bought, position);
							}

							++this.cardCount;
						} else {
							position = this.items.size();
							GameItem bought = new GameItem(card.id, inventoryId, card.requiredLevel, card.name, card.strength, card.agility, card.stamina, card.luck, card.wisdom, card.invSlot, (short)0, card.invSlot < 10 && card.requiredLevel <= this.startLevel, card.desc, card.img, card.setId);
							bought.tint = card.tint;
							this.items.addElement(bought);
							this.firstIndex = this.items.size();
							this.firstCardIndex = this.firstIndex;
							this.cardCount = 1;
						}

						// a wearable item is put on at once, taking off the one in the same slot
						if(card.invSlot < 10 && card.requiredLevel <= this.startLevel) {
							this.finished = true;
							this.confirmText = this.labels[46];

							for(int n = 0; n < this.items.size(); ++n) {
								GameItem owned;
								if((owned = (GameItem)this.items.elementAt(n)).invSlot == card.invSlot && owned.equip && n != position) {
									owned.equip = false;
								}
							}
						} else {
							++this.consumableCount;
						}

						this.computeSlotTotals();
						if(card.invSlot < 10) {
							this.equipSlotNumber = card.invSlot;
							if(card.requiredLevel <= this.startLevel) {
								this.buildPacket(142);
							}
						}
					} else {
						GameItem card = (GameItem)this.cards.elementAt(this.cardIndex - 1);
						this.finished = true;
						this.confirmText = card.prices[1] > 0 ? this.alertTexts[9] : this.alertTexts[10];
					}

					this.waitingForServer = false;
					break;
				}
				return;
			case 149: {
				int inventoryId = readInt(payload, 0);
				short amount = readShort(payload, 4);
				int size = this.items.size();

				for(int n = 0; n < size; ++n) {
					GameItem item;
					if((item = (GameItem)this.items.elementAt(n)).inventoryId == inventoryId) {
						if(amount <= 0) {
							this.items.removeElementAt(n);
						}

						if(item.invSlot >= 10) {
							--this.consumableCount;
							--this.usableItemCount;
							return;
						}
						break;
					}
				}
				break;
			}
			case 150: {
				int pos = 0;
				byte count = payload[pos++];
				if(count > 0) {
					this.bonusTable = new short[count][6];

					for(int row = 0; row < count; ++row) {
						this.bonusTable[row][0] = (short)payload[pos++];
						this.bonusTable[row][1] = readShort(payload, pos);
						pos += 2;
						this.bonusTable[row][2] = readShort(payload, pos);
						pos += 2;
						this.bonusTable[row][3] = readShort(payload, pos);
						pos += 2;
						this.bonusTable[row][4] = readShort(payload, pos);
						pos += 2;
						this.bonusTable[row][5] = readShort(payload, pos);
						pos += 2;
					}
				}
				break;
			}
			case 152:
				this.accountValues[0] = readInt(payload, 0);
				this.accountValues[1] = readInt(payload, 4);
				break;
			case 162:
				this.topRatingCount = readShort(payload, 0);
				this.recentRatingCount = readShort(payload, 2);
				if(this.topRatingCount + this.recentRatingCount <= 0) {
					this.waitingForServer = false;
					if(this.nextState == 7) {
						this.nextState = 19;
					}
				}

				if(this.topRatingCount > 0) {
					this.selectedIndex = 1;
				}
				break;
			case 163: {
				int playerId = readInt(payload, 0);
				byte listType = payload[4];
				short nameLength = readShort(payload, 5);
				String name = this.readUtfAt(payload, 7, nameLength);
				int pos = 7 + nameLength;
				byte playerLevel = payload[pos++];
				byte avatar = payload[pos++];
				int value = readInt(payload, pos);
				if(listType == 1) {
					this.topRatingList.addElement(new Unit(name, playerLevel, playerId, avatar, value));
				} else if(listType == 2) {
					this.recentRatingList.addElement(new Unit(name, playerLevel, playerId, avatar, value));
				}

				if(this.topRatingList.size() >= this.topRatingCount && this.recentRatingList.size() >= this.recentRatingCount) {
					this.waitingForServer = false;
					if(this.nextState == 7) {
						this.nextState = 19;
					}
				}
				break;
			}
			default:
				return;
			}
		} catch (Exception e) {
		}
	}
}

/**
 * A holder of six ints, all starting at 0. loadBattleResources creates six of these as events.
 */
final class Slot {

    public int sourceId;
    public int targetId;
    public int type;
    public int amount;
    public int sourceAvatar;
    public int targetAvatar;

    public Slot() {
        sourceId = 0;
        targetId = 0;
        type = 0;
        amount = 0;
        sourceAvatar = 0;
        targetAvatar = 0;
    }
}
