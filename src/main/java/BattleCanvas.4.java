/*
 * Turns each server packet into changes of the client state for a turn-based online fighting game
 * drawn on a MIDP canvas. handlePacket switches on the packet id and reads fields from the byte
 * array with readInt, readShort and readString, at fixed or running offsets. Most cases act only
 * when gameState shows the matching screen, and many replies clear waiting and move gameState.
 * Several cases chain requests through sendPacket: profile items by id, missing item images by
 * goods id. Their replies count down pendingItems, missingImages or missingEquipImages before the
 * screen moves on. Item images come from bundled packs for goods ids up to 66, otherwise from a
 * record store cache, otherwise from the server.
 */
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in fields of this canvas, and handlePacket updates them in place as each
 * packet arrives.
 */
public final class BattleCanvas
        extends Canvas
        implements Runnable {

    public I_Fighters midlet = null;
    public Thread gameThread = null;
    public boolean running = false;
    /**
     * Runs frameTask at a fixed rate of once every 1000 ms, starting when the login reply in
     * packet 3 is accepted.
     */
    private Timer timer;
    private FrameTask frameTask;
    /**
     * Title and body of the message box that screen 35 shows. Packet 20 fills them from the
     * server, and packet 21 replaces them with an empty title and a fixed text.
     */
    private String messageTitle = "";
    private String messageText = "";
    /**
     * False for a message from packet 20 and true for the replaced message of packet 21.
     */
    private boolean messageFatal = false;
    /**
     * Index 46 is the popup text used when a bought item is put on at once.
     */
    private String[] screenLabels = new String[53];
    public long currentTime = 0L;
    public long elapsedTime = 0L;
    public long sleepTime = 0L;
    private boolean paused = false;
    public long splashTicks = 0L;
    /**
     * Screen number that gates most packets. For example, 28 waits for create reply 41, 29
     * collects list entries 42 until 43 moves to 31, 33 accepts shop packets 146 and 148, 25
     * accepts battle packets 48 to 53, and 7 moves to 19 once the friend and foe lists are
     * complete.
     */
    private int gameState = 0;
    /**
     * Screen to come back to. It is saved before the message box 35 opens and before missing
     * inventory images are fetched, and it becomes 25 when a battle starts.
     */
    private int returnState = 0;
    private boolean initialized = false;
    public RecordStore saveStore = null;
    public RecordStore backupRecordStore = null;
    public String saveStoreName = "";
    /**
     * Five bundled image packs for goods ids 1 to 66. Ids 1 to 40 go ten to a pack into packs one
     * to four, and ids 41 to 66 share the seven entries of the fifth pack.
     */
    private String goodsPak1 = "goods1.pak";
    private String goodsPak2 = "goods2.pak";
    private String goodsPak3 = "goods3.pak";
    private String goodsPak4 = "goods4.pak";
    private String goodsPak5 = "goods5.pak";
    /**
     * Sub-state set by packets: 5 after login, 30 or 31 at battle start, and 49 for a level-up
     * seen on screen 8. On the shop screen, menuState minus 33 is the item category that packet
     * 146 accepts.
     */
    private int menuState;
    private String[] commandLabels = new String[48];
    /**
     * Animation counters that are reset together when the battle list (43) or the shop (145)
     * opens. The start time and last time come from one clock reading, so timing starts fresh.
     */
    private int animStep = 0;
    private int animStepY = 0;
    private int animDirection = 1;
    private int animDirectionY = 1;
    private long animStartTime = 0L;
    private long animLastTime = 0L;
    private long animInterval = 2000L;
    /**
     * Second set of animation counters, which only the shop opening in packet 145 resets.
     */
    private int arrowStep = 0;
    private int arrowStepY = 0;
    private int arrowDirection = 1;
    private int arrowDirectionY = 1;
    private long arrowStartTime = 0L;
    private long arrowLastTime = 0L;
    private Image backgroundImage;
    private Image frameImage = null;
    /**
     * Its heights at indices 4, 6 and 8 are subtracted from the 108-pixel view to give the track
     * of the chat scroll bar.
     */
    private SpriteSet panelSprites = null;
    private SpriteSet menuSprites = null;
    public Font boldFont;
    public Font plainFont;
    /**
     * logScroll is the battle log scroll in pixels. Packet 51 moves it so the newest line stays
     * inside logViewHeight, and packet 47 resets it to 0.
     */
    private int logViewHeight = 0;
    private int logScroll = 0;
    /**
     * Gap in pixels between lines, counted once per gap. So n lines take n times the font height
     * plus lineSpacing times n minus 1.
     */
    private int lineSpacing = 2;
    /**
     * Viewport and scroll state shared by the message box, the battle list and the chat. scrollMax
     * is the full text height in pixels, and scrollBarPos is derived from the negated
     * scrollOffset.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int scrollOffset = 0;
    private int scrollMax = 0;
    private int scrollBarPos = 0;
    /**
     * Parallel arrays for up to 50 chat messages, with index 0 the oldest: the sender prefix, the
     * text, the type, the wrapped line breaks and a flag. All five shift together when a message
     * drops out.
     */
    private String[] chatNames = new String[50];
    private String[] chatTexts = new String[50];
    private byte[] chatTypes = new byte[50];
    private int[][] chatLineBreaks = new int[50][];
    private int[] chatFlags = new int[50];
    /**
     * Users present in chat, one Contestant per id. Packet 105 adds them and packet 106 removes
     * them, and packet 109 looks up sender and receiver names here.
     */
    public Vector chatUsers = new Vector();
    /**
     * Index that packet 106 shifts down when an earlier chat user leaves, and that packet 162 sets
     * to 1 when the friend list is not empty.
     */
    public int listTab = 0;
    private int chatCount = 0;
    /**
     * Sum of the wrapped line counts of all kept messages. It is kept in step as the oldest
     * message drops out.
     */
    private int chatLineCount = 0;
    private int battleTick = 0;
    /**
     * Half the fighter count of packet 47, so 6 fighters give 3.
     */
    private int teamSize = 0;
    /**
     * Owned items. inventoryTotal is the count the login reply announced, and packet 147 adds
     * items until the vector reaches it.
     */
    public Vector inventory = new Vector();
    /**
     * Packet 148 resets inventorySize and inventorySizeShown only when inventorySize was 0; it
     * then sets newItemCount to 1, and otherwise adds one per purchase.
     */
    public int inventorySize = 0;
    public int inventorySizeShown = 0;
    public int newItemCount = 0;
    private int inventoryTotal = 0;
    private byte lastBoughtSlot = 0;
    /**
     * Counts bag items: slots above 10 at load, plus bought items that could not be put on, minus
     * items used up in packet 149.
     */
    private int bagItemCount = 0;
    /**
     * One row per item set from packet 150: the set id, then five stat bonuses. In packet 8 the
     * rows are matched against the set id returned by findSlot.
     */
    private short[][] setBonuses = null;
    /**
     * While true, image replies in packet 63 go to the profile equipment instead of the shop
     * items. It is set when equipment images are requested.
     */
    private boolean loadingEquipment = false;
    /**
     * requestedImageId is set just before each image request. missingImages and receivedImages
     * count the inventory images still to fetch and those that have arrived.
     */
    private int requestedImageId = 0;
    private int missingImages = 0;
    private int receivedImages = 0;
    /**
     * Two currency balances, updated at login (bytes 20 and 24), after a purchase (148) and by
     * packet 152.
     */
    public int[] balances = new int[2];
    private String popupText = null;
    public int battleListCount = 0;
    /**
     * Selected battle list entry. After that entry is removed, the index steps back one and stays
     * at least 0.
     */
    public int battleListIndex = 0;
    public int joinResult = 0;
    /**
     * True when the first fighter in the turn order list is the player.
     */
    public boolean leadsOrder = false;
    public boolean joinedBattle = false;
    public boolean createdBattle = false;
    public boolean resultReady = true;
    /**
     * Contestants in the current lobby or battle, unique by id. Their order and hit points come
     * from packets 47 and 48.
     */
    public Vector fighters = new Vector();
    /**
     * Fixed-capacity slots for effects in the current battle. effectCount is the number filled;
     * packet 47 resets it to 0, and packet 53 drops effects when the array is null or full.
     */
    public BattleEffect[] effects = null;
    public int effectCount = 0;
    public int effectIndex = 0;
    public Vector shopItems = new Vector();
    /**
     * One-based: packet 145 sets it to 1 and packet 148 reads shopItems at shopIndex minus 1.
     * shopItemTotal is the count packet 145 announced.
     */
    public int shopIndex = 0;
    private int shopItemTotal = 0;
    public Vector friendList = new Vector();
    public Vector foeList = new Vector();
    /**
     * Announced sizes of the two lists. Packet 163 adds entries until friendList and foeList reach
     * these sizes.
     */
    public short friendCount = 0;
    public short foeCount = 0;
    public boolean showPopup = false;
    /**
     * Another player's profile from packet 6, with that player's level start and next-level
     * experience kept alongside.
     */
    public Contestant profile = null;
    public int profileLevelStartExp = 0;
    public int profileNextLevelExp = 0;
    /**
     * Profile items still to arrive as packet 8. Each equipment id above 0 in packet 6 adds one.
     */
    public int pendingItems = 0;
    public int requestedItemId = 0;
    public int missingEquipImages = 0;
    /**
     * Profile equipment, indexed by the item slot minus one.
     */
    public Unit[] equipment = new Unit[5];
    public int selectedSlot = 0;
    public Vector battleList = new Vector();
    public boolean turnDone = false;
    /**
     * Attack and block choices, cleared at the start of each battle and at each new round order.
     */
    public byte selectedAttack;
    public byte selectedBlock;
    public byte selectedAttack2;
    public byte selectedBlock2;
    /**
     * 1 when the player leads the turn order and 2 otherwise.
     */
    public byte turnPhase;
    public int hitAnimX;
    public int hitAnimY;
    public int hitAnimFrame;
    public boolean hitAnimActive = false;
    public int opponentId;
    /**
     * Order of the chosen opponent, or -1 when no fighter on the other side qualifies.
     */
    public int opponentOrder;
    public int opponentIcon = 0;
    public int attackerIcon = 0;
    public int defenderIcon = 0;
    public boolean opponentSide;
    public boolean exitRequested = false;
    public boolean exitConfirmed = false;
    public boolean firstRound = false;
    public boolean resultShown = false;
    public boolean battleOver = false;
    public boolean won = false;
    /**
     * Set by packet 49 from the hit point values before effects are applied.
     */
    private int defenderDamage = 0;
    private int attackerDamage = 0;
    public int turnNumber = 0;
    public byte fighterCount = 0;
    public boolean turnTimeout = false;
    public long turnStartTime = 0L;
    /**
     * Parallel arrays for up to ten battle log entries, their wrapped line breaks and marks.
     * battleLogLineCount is the total of wrapped lines.
     */
    private String[] battleLog = null;
    private int[][] battleLogLines = null;
    private int[] battleLogMarks = null;
    private int battleLogCount = 0;
    private int battleLogLineCount = 0;
    public int avatarIndex = 0;
    /**
     * Base stats from the login reply. The added values go back to 0 on a level-up seen on screen
     * 8.
     */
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
    /**
     * Five stat totals built from a viewed profile's items, plus a set bonus when the worn items
     * match a set.
     */
    public int[] bonusValues = new int[5];
    /**
     * Code of the last failure: 1 for a malformed login reply, 2 or 3 for a refused login (2 from
     * screen 4), 4 when creating a battle fails, and 5 to 9 for join failures.
     */
    private int errorCode = 0;
    /**
     * Indices 9 and 10 hold the popup texts for a failed purchase.
     */
    private String[] alertTexts = new String[12];
    private int musicSetting = 0;
    public Connection connection = null;
    public int playerId;
    /**
     * Holds the created battle id from packet 41 and the battle id from packet 47. Packets 48 to
     * 53 skip any battle id that does not match it.
     */
    public int pageIndex = 0;
    public boolean waiting = false;
    /**
     * Both are reset to 0 at battle start and at each hit result.
     */
    private long idleStartTime = 0L;
    private long idleCheckTime = 0L;

    // Receives a network packet and applies its effects to the game state
    public final void handlePacket(int packetId, int length, byte[] data) {
        // A read past the end of data throws. The empty catch at the end then drops the rest of
        // that packet and keeps whatever fields were already written.
        try {
            // The label lets a nested loop leave the whole switch at once, as the set bonus loop
            // in case 8 does.
            packet: switch (packetId) {
                // Login reply layout: player id at 0, avatar and level bytes, five base stat
                // shorts from 6, then ints for inventory count, two balances, score, experience,
                // level start and next level from 16 to 43. Current and max hit points follow at
                // 44 and 46, and free points at 48.
                case 3:
                    // A reply with no payload or with fewer than 8 bytes is treated as malformed
                    // and gives errorCode 1.
                    if (length > 0 && data.length >= 8) {
                        playerId = readInt(data, 0);
                        // An id of 0 or below means the server refused the login.
                        if (playerId > 0) {
                            avatarIndex = data[4];
                            playerLevel = data[5];
                            health = readShort(data, 6);
                            strength = readShort(data, 8);
                            agility = readShort(data, 10);
                            intuition = readShort(data, 12);
                            endurance = readShort(data, 14);
                            // updateStats runs after all five base stats are set and before the
                            // rest of the reply is read.
                            updateStats();
                            inventoryTotal = readInt(data, 16);
                            balances[0] = readInt(data, 20);
                            balances[1] = readInt(data, 24);
                            score = readInt(data, 28);
                            experience = readInt(data, 32);
                            levelStartExp = readInt(data, 36);
                            nextLevelExp = readInt(data, 40);
                            short hp = readShort(data, 44);
                            short maxHpValue = readShort(data, 46);
                            currentHp = hp;
                            // hpThousandths is a thousand times the current hit points, so 30 hit
                            // points give 30000.
                            hpThousandths = currentHp * 1000;
                            maxHp = maxHpValue;
                            freePoints = data[48];
                            // Old items are cleared so the packet 147 items that inventoryTotal
                            // announced fill the inventory fresh.
                            inventory.removeAllElements();
                            // When items are still to come, the idle watch is enabled and waiting
                            // stays on until the last packet 147. When there are none, waiting
                            // ends now.
                            if (inventoryTotal > 0) {
                                enableIdleWatch();
                            } else {
                                waiting = false;
                            }
                            insertSlot();
                            menuState = 5;
                            gameState = 7;
                            // frameTask runs at once and then every 1000 ms.
                            this.timer.scheduleAtFixedRate(frameTask, 0L, 1000L);
                            // The lowest bit of musicSetting selects the sound setup. With the bit clear,
                            // only setVolume(true) is called and no player is started.
                            if ((1 & musicSetting) == 0) {
                                setVolume(true, volume, volumeControls);
                                return;
                            }
                            setVolume(false, volume, volumeControls);
                            startPlayer(0, 0, audioPlayers);
                            break;
                        }
                        // Refused login: errorCode is 2 when screen 4 was showing and 3 otherwise.
                        // The connection is marked inactive, closed and dropped.
                        waiting = false;
                        if (gameState == 4) {
                            this.errorCode = 2;
                        } else {
                            this.errorCode = 3;
                        }
                        connection.active = false;
                        connection.receiving = false;
                        connection.close();
                        connection = null;
                        break;
                    }
                    this.errorCode = 1;
                    waiting = false;
                    connection.active = false;
                    connection.receiving = false;
                    connection.close();
                    connection = null;
                    break;
                // Profile of a player: id, name with a short length prefix, icon and level bytes,
                // and five stat shorts. Then come ints for rating, experience, level start and
                // next level, two hit point shorts and four equipment ids. Each readShort with
                // offset++ plus the extra offset++ moves past two bytes.
                case 6:
                    {
                        int id = readInt(data, 0);
                        short nameLength = readShort(data, 4);
                        String name = readString(data, 6, nameLength);
                        // For example, a 5-byte name puts the icon at 11, the level at 12 and the
                        // first stat at 13.
                        int offset = 6 + nameLength;
                        byte icon = data[offset++];
                        byte level = data[offset++];
                        short firstStat = readShort(data, offset++);
                        offset++;
                        short secondStat = readShort(data, offset++);
                        offset++;
                        short thirdStat = readShort(data, offset++);
                        offset++;
                        short fourthStat = readShort(data, offset++);
                        offset++;
                        short fifthStat = readShort(data, offset++);
                        offset++;
                        int rating = readInt(data, offset);
                        offset += 4;
                        int profileExperience = readInt(data, offset);
                        offset += 4;
                        profileLevelStartExp = readInt(data, offset);
                        offset += 4;
                        profileNextLevelExp = readInt(data, offset);
                        offset += 4;
                        short hp = readShort(data, offset++);
                        offset++;
                        short maxHpValue = readShort(data, offset++);
                        offset++;
                        // pendingItems counts the nonzero equipment ids, and each of them is
                        // expected back as a packet 8.
                        pendingItems = 0;
                        int[] equipIds = new int[4];
                        for (int k = 0; k < 4; k++) {
                            equipIds[k] = readInt(data, offset);
                            if (equipIds[k] > 0) {
                                pendingItems++;
                            }
                            offset += 4;
                        }
                        profile = new Contestant(name, level, id, icon, firstStat, secondStat, thirdStat, fourthStat,
                                fifthStat, rating, profileExperience, hp, maxHpValue, equipIds);
                        // While items are pending, waiting stays set and the screen does not
                        // change until packet 8 has handled each of them.
                        if (pendingItems > 0) {
                            for (int k = 0; k < 4; k++) {
                                if (equipIds[k] > 0) {
                                    this.requestedItemId = equipIds[k];
                                    // requestedItemId is overwritten on every pass, so
                                    // sendPacket(7) has to use it before the next iteration sets
                                    // another id.
                                    sendPacket(7);
                                }
                            }
                            break;
                        }
                        waiting = false;
                        gameState = 34;
                        break;
                    }
                // Details of one profile item: id, slot byte, unsigned level, name, five stat
                // shorts and a price int. An item whose slot lies outside 1 to 5 is skipped
                // without counting down pendingItems.
                case 8:
                    {
                        int id = readInt(data, 0);
                        byte slot = data[4];
                        // The & 0xff reads the level byte as 0 to 255 instead of as a signed
                        // value.
                        int level = data[5] & 0xff;
                        short nameLength = readShort(data, 6);
                        String name = readString(data, 8, nameLength);
                        int offset = 8 + nameLength;
                        short firstStat = readShort(data, offset);
                        offset += 2;
                        short secondStat = readShort(data, offset);
                        offset += 2;
                        short thirdStat = readShort(data, offset);
                        offset += 2;
                        short fourthStat = readShort(data, offset);
                        offset += 2;
                        short fifthStat = readShort(data, offset);
                        offset += 2;
                        int price = readInt(data, offset);
                        if (slot < 1 || slot > equipment.length) {
                            break;
                        }
                        // These sums only ever grow in this method, so each item's stats add onto
                        // whatever bonusValues already held.
                        bonusValues[0] += firstStat;
                        bonusValues[1] += secondStat;
                        bonusValues[2] += thirdStat;
                        bonusValues[3] += fourthStat;
                        bonusValues[4] += fifthStat;
                        // The item is built with instance id 0, 0 charges, the worn flag on and an
                        // empty description.
                        Unit unit = new Unit(id, 0, level, name, firstStat, secondStat, thirdStat, fourthStat,
                                fifthStat, slot, (short) 0, true, "", price);
                        equipment[slot - 1] = unit;
                        byte[] imageData = null;
                        // Goods ids 1 to 66 have bundled images, ten per pack for the first four
                        // packs and ids 41 to 66 in the fifth. Here the entry is the id minus the
                        // pack's base minus one, so id 23 reads entry 2 of goodsPak3; the fifth
                        // pack holds seven entries for ids 41 to 66 in groups of 3, 3, 4, 4, 4, 4
                        // and 4, as the shop and inventory read it. Ids above 66 keep a null image.
                        if (unit.goodsId <= 66) {
                            if (unit.goodsId >= 1 && unit.goodsId <= 10) {
                                imageData = PakReader.readEntry(unit.goodsId - 1, goodsPak1, (byte) 21, getClass());
                            } else if (unit.goodsId > 10 && unit.goodsId <= 20) {
                                imageData = PakReader.readEntry(unit.goodsId - 10 - 1, goodsPak2, (byte) 21, getClass());
                            } else if (unit.goodsId > 20 && unit.goodsId <= 30) {
                                imageData = PakReader.readEntry(unit.goodsId - 10 - 10 - 1, goodsPak3, (byte) 21, getClass());
                            } else if (unit.goodsId > 30 && unit.goodsId <= 40) {
                                imageData = PakReader.readEntry(unit.goodsId - 10 - 10 - 10 - 1, goodsPak4, (byte) 21, getClass());
                            } else if (unit.goodsId > 40 && unit.goodsId <= 66) {
                                imageData = PakReader.readEntry(unit.goodsId <= 46 ? (unit.goodsId - 41) / 3 : (unit.goodsId - 47) / 4 + 2, goodsPak5, (byte) 21, getClass());
                            }
                            unit.image = Image.createImage(imageData, 0, imageData.length);
                        }
                        // When the last pending item has arrived, the equipment is checked for
                        // images still missing.
                        pendingItems--;
                        if (pendingItems <= 0) {
                            missingEquipImages = 0;
                            for (int k = 0; k < equipment.length; k++) {
                                if (equipment[k] != null && equipment[k].image == null) {
                                    missingEquipImages++;
                                }
                            }
                            // With every image present, profile screen 34 opens.
                            // findSlot(equipment) returns a set id or -1, and a matching row in
                            // setBonuses adds its five bonuses.
                            if (missingEquipImages <= 0) {
                                waiting = false;
                                gameState = 34;
                                int setId;
                                if ((setId = findSlot(equipment)) != -1) {
                                    // a complete item set adds its own bonuses
                                    for (int k = 0; k < setBonuses.length; k++) {
                                        if (setBonuses[k][0] == setId) {
                                            for (int m = 0; m < 5; m++) {
                                                bonusValues[m] += setBonuses[k][1 + m];
                                            }
                                            // break packet leaves the switch after the first
                                            // matching row, so a set's bonus is added once per
                                            // packet.
                                            break packet;
                                        }
                                    }
                                    return;
                                }
                                return;
                            }
                            // Otherwise each item without an image is requested with
                            // sendPacket(62). loadingEquipment sends the replies in packet 63 to
                            // equipment, and waiting stays set until they arrive.
                            for (int k = 0; k < equipment.length; k++) {
                                if (equipment[k] != null && equipment[k].image == null) {
                                    loadingEquipment = true;
                                    requestedImageId = equipment[k].goodsId;
                                    sendPacket(62);
                                }
                            }
                        }
                        break;
                    }
                // Reinitializes the client while holding the connection's lock, so it cannot
                // overlap other code synchronized on that connection.
                case 12:
                    {
                        synchronized (connection) {
                            reinit();
                            return;
                        }
                    }
                case 13:
                    money = readInt(data, 0);
                    break;
                // Server message: a title length short and the title from byte 2, then a text
                // length short and the text. saveState runs before the screen changes.
                case 20:
                    // Messages are ignored on the battle screen 25. Otherwise the current screen
                    // is kept in returnState so the message box can return to it.
                    if (gameState != 25) {
                        short titleLength = readShort(data, 0);
                        messageTitle = readString(data, 2, titleLength);
                        // With a 4-byte title, the text length sits at 6 and the text starts at 8.
                        int offset = 2 + titleLength;
                        short textLength = readShort(data, offset++);
                        offset++;
                        messageText = readString(data, offset, textLength);
                        saveState();
                        viewWidth = 118;
                        viewHeight = 100;
                        scrollOffset = 0;
                        scrollBarPos = 0;
                        TextRenderer.selectFont(0);
                        // The text is measured in font 0 in a box at (5, 25) sized 118 by 100, the
                        // same size set in viewWidth and viewHeight. For example, 7 lines of
                        // height 12 give scrollMax 84.
                        TextRenderer.setArea(5, 25, 118, 100);
                        scrollMax = TextRenderer.countLines(messageText) * TextRenderer.getLineHeight();
                        messageFatal = false;
                        returnState = gameState;
                        gameState = 35;
                        break;
                    }
                    return;
                // Same layout as packet 20, but the server's title and text are read and then
                // replaced by an empty title and a fixed text, and the box is marked fatal.
                case 21:
                    if (gameState != 25) {
                        short titleLength = readShort(data, 0);
                        messageTitle = readString(data, 2, titleLength);
                        int offset = 2 + titleLength;
                        short textLength = readShort(data, offset++);
                        offset++;
                        messageText = readString(data, offset, textLength);
                        messageTitle = "";
                        messageText = "\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u043f\u0440\u043e\u0442\u043e\u043a\u043e\u043b";
                        saveState();
                        viewWidth = 118;
                        viewHeight = 100;
                        scrollOffset = 0;
                        scrollBarPos = 0;
                        TextRenderer.selectFont(0);
                        TextRenderer.setArea(5, 25, 118, 100);
                        scrollMax = TextRenderer.countLines(messageText) * TextRenderer.getLineHeight();
                        messageFatal = true;
                        returnState = gameState;
                        gameState = 35;
                        break;
                    }
                    return;
                // Reply to creating a battle, handled only on screen 28. A positive battle id
                // opens that battle's lobby 30 with an empty fighter list. Any other value sets
                // errorCode 4 and keeps screen 28.
                case 41:
                    if (gameState == 28) {
                        waiting = false;
                        pageIndex = readInt(data, 0);
                        if (pageIndex > 0) {
                            fighters.removeAllElements();
                            createdBattle = true;
                            gameState = 30;
                            break;
                        }
                        this.errorCode = 4;
                        break;
                    }
                    return;
                // One battle list entry while screen 29 loads the list: id, type, level range,
                // slot count, a closed flag and the creator's name, whose length sits at byte 9.
                case 42:
                    if (gameState == 29) {
                        int id = readInt(data, 0);
                        // The wire type is one-based, so a wire value of 1 is stored as 0.
                        byte battleType = (byte) (data[4] - 1);
                        byte levelFrom = data[5];
                        byte levelTo = data[6];
                        byte slots = data[7];
                        boolean closed = data[8] != 0;
                        String creator = readString(data, 11, readShort(data, 9));
                        battleList.addElement(new ListItem(id, battleType, levelFrom, levelTo, slots, closed, creator));
                        battleListCount++;
                        break;
                    }
                    return;
                // End of the battle list: screen 31 shows it with a 118 by 108 view scrolled to
                // the top and the animations restarted.
                case 43:
                    if (gameState == 29) {
                        waiting = false;
                        viewWidth = 118;
                        viewHeight = 108;
                        scrollOffset = 0;
                        scrollBarPos = 0;
                        animStartTime = System.currentTimeMillis();
                        animStep = 0;
                        animLastTime = animStartTime;
                        animStepY = 0;
                        animDirection = 1;
                        animDirectionY = 1;
                        gameState = 31;
                        break;
                    }
                    return;
                // A fighter joined a lobby on screen 30, 31 or 32. An id already in fighters is
                // not added twice.
                case 44:
                    {
                        if (gameState != 30 && gameState != 32 && gameState != 31) {
                            return;
                        }
                        int id = readInt(data, 0);
                        int found = 0;
                        for (int k = 0; k < fighters.size(); k++) {
                            if (((Contestant) fighters.elementAt(k)).id == id) {
                                found = 1;
                                break;
                            }
                        }
                        if (found == 0) {
                            byte icon = data[4];
                            byte level = data[5];
                            boolean side = data[6] != 0;
                            short nameLength = readShort(data, 7);
                            String name = readString(data, 9, nameLength);
                            fighters.addElement(new Contestant(name, level, id, icon, side));
                            int offset = 9 + nameLength;
                            // Only for the player's own entry on the creator's screen 30 does the
                            // byte after the name give usableItemCount, read unsigned.
                            if (playerId == id && gameState == 30) {
                                usableItemCount = 0xff & data[offset];
                            }
                        }
                        waiting = false;
                        // Any packet 44 on list screen 31 moves to lobby screen 32, including a
                        // duplicate.
                        if (gameState == 31) {
                            gameState = 32;
                        }
                        break;
                    }
                // Join result on screen 31 or 32, with usableItemCount taken from byte 4 before
                // the result is checked. Results 0 and 1 join the battle. Results 2, 4 and 5 set
                // errorCode 5, 7 and 8 and keep the screen. Result 6 and any other value set
                // errorCode 9 or 6, return to list 31 and remove the selected entry.
                case 45:
                    {
                        if (gameState != 31 && gameState != 32) {
                            return;
                        }
                        waiting = false;
                        int result = readInt(data, 0);
                        usableItemCount = 0xff & data[4];
                        if (result != 1 && result != 0) {
                            if (result == 2) {
                                this.errorCode = 5;
                                return;
                            }
                            if (result == 4) {
                                this.errorCode = 7;
                                return;
                            }
                            if (result == 5) {
                                this.errorCode = 8;
                                return;
                            }
                            if (result == 6) {
                                gameState = 31;
                                this.errorCode = 9;
                                battleList.removeElementAt(battleListIndex);
                                battleListCount = battleList.size();
                                // The selection steps back one after the removal. Removing entry 0
                                // gives -1, which is raised to 0.
                                battleListIndex--;
                                if (battleListIndex < 0) {
                                    battleListIndex = 0;
                                    return;
                                }
                                break;
                            }
                            gameState = 31;
                            this.errorCode = 6;
                            battleList.removeElementAt(battleListIndex);
                            battleListCount = battleList.size();
                            battleListIndex--;
                            if (battleListIndex < 0) {
                                battleListIndex = 0;
                            }
                            break;
                        }
                        joinResult = result;
                        joinedBattle = true;
                        createdBattle = false;
                        gameState = 32;
                        return;
                    }
                // A fighter left a lobby on screen 30 or 32. The first entry with that id is
                // removed, and an unknown id changes nothing.
                case 46:
                    {
                        if (gameState != 30 && gameState != 32) {
                            return;
                        }
                        int id = readInt(data, 0);
                        int k = 0;
                        while (true) {
                            if (k >= fighters.size()) {
                                break;
                            }
                            if (((Contestant) fighters.elementAt(k)).id == id) {
                                fighters.removeElementAt(k);
                                return;
                            }
                            k++;
                        }
                        break;
                    }
                // Battle start on lobby screen 30 or 32. Timeout, hit and idle state, log scroll
                // and effects are reset for every such packet. The fighter table is read only when
                // the player created or joined this battle.
                case 47:
                    {
                        if (gameState != 30 && gameState != 32) {
                            return;
                        }
                        turnTimeout = false;
                        hitAvailable = false;
                        idleStartTime = 0L;
                        idleCheckTime = 0L;
                        logScroll = 0;
                        int offset = 4;
                        pageIndex = readInt(data, 0);
                        resultShown = false;
                        battleOver = false;
                        won = false;
                        effectCount = 0;
                        effectIndex = 0;
                        if (joinedBattle || createdBattle) {
                            opponentId = -1;
                            int myOrder = -1;
                            boolean mySide = true;
                            offset++;
                            // Byte 4 is the fighter count. From byte 5, each fighter takes 8
                            // bytes: an id int, then hit points and max hit points as shorts. With
                            // 4 fighters the list ends at byte 37.
                            fighterCount = data[4];
                            leadsOrder = false;
                            firstRound = true;
                            teamSize = fighterCount / 2;
                            for (int k = 0; k < fighterCount; k++) {
                                int id = readInt(data, offset);
                                offset += 4;
                                short hp = readShort(data, offset);
                                offset += 2;
                                short maxHpValue = readShort(data, offset);
                                offset += 2;
                                // leadsOrder is set only when the first listed fighter is the
                                // player.
                                if (k == 0 && id == playerId) {
                                    leadsOrder = true;
                                }
                                // Listed ids with no matching fighter are skipped, and fighters
                                // missing from the list keep their old order.
                                int m = 0;
                                while (m < fighters.size()) {
                                    Contestant fighter;
                                    if ((fighter = (Contestant) fighters.elementAt(m)).id != id) {
                                        m++;
                                        continue;
                                    }
                                    fighter.order = k;
                                    fighter.hp = hp;
                                    fighter.maxHp = maxHpValue;
                                    if (fighter.id == playerId) {
                                        myOrder = k;
                                        mySide = fighter.side;
                                    }
                                    break;
                                }
                            }
                            // first opponent after the player in turn order, else the earliest one before
                            int found = -1;
                            for (int k = 0; k < fighters.size(); k++) {
                                Contestant fighter = (Contestant) fighters.elementAt(k);
                                if (mySide != fighter.side && fighter.order > myOrder) {
                                    opponentIcon = fighter.icon;
                                    found = fighter.order;
                                    opponentId = fighter.id;
                                    break;
                                }
                            }
                            if (found == -1) {
                                for (int k = 0; k < fighters.size(); k++) {
                                    Contestant fighter = (Contestant) fighters.elementAt(k);
                                    if (mySide != fighter.side && fighter.order < myOrder) {
                                        if (found == -1) {
                                            opponentIcon = fighter.icon;
                                            found = fighter.order;
                                            opponentId = fighter.id;
                                            break;
                                        }
                                        if (found > fighter.order) {
                                            opponentIcon = fighter.icon;
                                            found = fighter.order;
                                            opponentId = fighter.id;
                                            break;
                                        }
                                    }
                                }
                            }
                            opponentOrder = found;
                            opponentSide = !mySide;
                            // The creator's screen 30 leads to menu state 30 and the joiner's
                            // screen 32 to 31. Either way the battle screen is 26 and returnState
                            // becomes 25.
                            if (gameState == 30) {
                                menuState = 30;
                            } else {
                                menuState = 31;
                            }
                            returnState = 25;
                            battleTick = 0;
                            selectedAttack = 0;
                            selectedBlock = 0;
                            selectedAttack2 = 0;
                            selectedBlock2 = 0;
                            // The leader starts in turn phase 1 and everyone else in phase 2.
                            if (leadsOrder) {
                                turnPhase = 1;
                            } else {
                                turnPhase = 2;
                            }
                            turnDone = false;
                            exitRequested = false;
                            exitConfirmed = false;
                            // Audio player 0 is stopped before the battle screen opens.
                            stopPlayer(0, audioPlayers);
                            gameState = 26;
                            turnNumber = 1;
                        }
                        // turnStartTime is reset even when the player neither created nor joined
                        // the battle.
                        turnStartTime = System.currentTimeMillis();
                        break;
                    }
                // New round order on screen 25 for the battle id in pageIndex. Every fighter's
                // order first becomes -1, so the order >= 0 tests keep fighters missing from the
                // list out of the opponent search.
                case 48:
                    if (gameState == 25) {
                        waiting = false;
                        int offset = 4;
                        int myOrder = -1;
                        boolean mySide = true;
                        int battleId = readInt(data, 0);
                        if (pageIndex == battleId) {
                            for (int k = 0; k < fighters.size(); k++) {
                                ((Contestant) fighters.elementAt(k)).order = -1;
                            }
                            offset++;
                            // Byte 4 is the count. From byte 5, each entry is 6 bytes: an id int
                            // and a hit point short.
                            fighterCount = data[4];
                            leadsOrder = false;
                            for (int k = 0; k < fighterCount; k++) {
                                int id = readInt(data, offset);
                                offset += 4;
                                short hp = readShort(data, offset);
                                offset += 2;
                                if (k == 0 && id == playerId) {
                                    leadsOrder = true;
                                }
                                int m = 0;
                                while (m < fighters.size()) {
                                    Contestant fighter;
                                    if ((fighter = (Contestant) fighters.elementAt(m)).id != id) {
                                        m++;
                                        continue;
                                    }
                                    fighter.order = k;
                                    // Hit points are taken only in the first round. Packet 49
                                    // clears firstRound, and after that its hit results set the
                                    // hit points.
                                    if (firstRound) {
                                        fighter.hp = hp;
                                    }
                                    if (fighter.id == playerId) {
                                        myOrder = k;
                                        mySide = fighter.side;
                                    }
                                    break;
                                }
                            }
                            int found = -1;
                            for (int k = 0; k < fighters.size(); k++) {
                                Contestant fighter;
                                if ((fighter = (Contestant) fighters.elementAt(k)).order >= 0 && mySide != fighter.side
                                        && fighter.order > myOrder) {
                                    opponentIcon = fighter.icon;
                                    found = fighter.order;
                                    opponentId = fighter.id;
                                    break;
                                }
                            }
                            if (found == -1) {
                                for (int k = 0; k < fighters.size(); k++) {
                                    Contestant fighter;
                                    if ((fighter = (Contestant) fighters.elementAt(k)).order >= 0 && mySide != fighter.side
                                            && fighter.order < myOrder) {
                                        opponentIcon = fighter.icon;
                                        found = fighter.order;
                                        opponentId = fighter.id;
                                        break;
                                    }
                                }
                            }
                            opponentOrder = found;
                            opponentSide = !mySide;
                            selectedAttack = 0;
                            selectedBlock = 0;
                            selectedAttack2 = 0;
                            selectedBlock2 = 0;
                            if (leadsOrder) {
                                turnPhase = 1;
                            } else {
                                turnPhase = 2;
                            }
                            turnDone = false;
                            turnNumber = 1;
                            hitAnimX = 0;
                            hitAnimY = 0;
                            hitAnimFrame = 0;
                            hitAnimActive = false;
                            turnStartTime = System.currentTimeMillis();
                        }
                        break;
                    }
                    return;
                // Hit result on screen 25. Layout: battle id, attacker id at 4, defender id at 8,
                // attack count at 12 and block count at 13. Then come one byte per attack and per
                // block, five skipped bytes, four hit point shorts and a critical flag. With 2
                // attacks and 1 block, the attacker's hit points sit at byte 22.
                case 49:
                    if (gameState == 25) {
                        enableIdleWatch();
                        firstRound = false;
                        hitAvailable = true;
                        hitShown = false;
                        idleStartTime = 0L;
                        idleCheckTime = 0L;
                        int offset = 4;
                        int battleId = readInt(data, 0);
                        if (pageIndex == battleId) {
                            attackerId = readInt(data, 4);
                            offset += 4;
                            defenderId = readInt(data, 8);
                            offset += 4;
                            offset++;
                            byte attackCount;
                            if ((attackCount = data[12]) < 1) {
                                hitAvailable = false;
                            }
                            offset++;
                            byte blockCount = data[13];
                            for (int k = 0; k < attackCount; k++) {
                                offset++;
                            }
                            for (int k = 0; k < blockCount; k++) {
                                offset++;
                            }
                            offset += 4;
                            offset++;
                            short attackerHp = readShort(data, offset);
                            offset += 2;
                            short attackerBase = readShort(data, offset);
                            offset += 2;
                            short defenderHp = readShort(data, offset);
                            offset += 2;
                            short defenderBase = readShort(data, offset);
                            offset += 2;
                            criticalHit = data[offset] != 0;
                            // Negative base values count as 0 before the damage is worked out.
                            if (attackerBase < 0) {
                                attackerBase = 0;
                            }
                            if (defenderBase < 0) {
                                defenderBase = 0;
                            }
                            // attackerDamage is base minus current hit points, so 55 and 40 give
                            // 15. defenderDamage is current minus base, and hitSide is 1 only when
                            // that difference is positive.
                            int attackerDelta = attackerHp - attackerBase;
                            int defenderDelta = defenderHp - defenderBase;
                            attackerDamage = -attackerDelta;
                            defenderDamage = defenderDelta;
                            hitSide = 0;
                            if (defenderHp > defenderBase) {
                                hitSide = 1;
                            }
                            // effects of type 17..20 are taken off the shown hit points
                            for (int k = 0; k < effectCount; k++) {
                                if (effects[k].sourceId == attackerId) {
                                    if (effects[k].type >= 17 && effects[k].type <= 20) {
                                        attackerHp -= effects[k].amount;
                                    }
                                } else if (effects[k].sourceId == defenderId && effects[k].type >= 17
                                        && effects[k].type <= 20) {
                                    defenderHp -= effects[k].amount;
                                }
                            }
                            // The stored hit points include the effect adjustments, while the two
                            // damage values above were taken before them.
                            for (int k = 0; k < fighters.size(); k++) {
                                Contestant fighter;
                                if ((fighter = (Contestant) fighters.elementAt(k)).id == attackerId) {
                                    attackerIcon = fighter.icon;
                                    fighter.hp = attackerHp;
                                } else if (fighter.id == defenderId) {
                                    defenderIcon = fighter.icon;
                                    fighter.hp = defenderHp;
                                }
                            }
                        }
                        break;
                    }
                    return;
                // Battle end for the current battle id: byte 4 names the winning side, the new
                // score is at 5 and the gained points are at 9.
                case 50:
                    if (gameState == 25) {
                        int battleId = readInt(data, 0);
                        if (pageIndex == battleId) {
                            battleOver = true;
                            // mySide is 1 when the player's side flag is true. A player on side
                            // true wins when byte 4 is nonzero, and a player on side false wins
                            // when byte 4 is 0.
                            int mySide = !opponentSide ? 1 : 0;
                            won = (data[4] != 0 ? 1 : 0) == mySide;
                            int newScore = readInt(data, 5);
                            int gainedPoints = readInt(data, 9);
                            score = newScore;
                            // The gain is all or nothing. With experience 95, a gain of 10 and a limit
                            // of 100, the experience stays 95 rather than being capped at 100.
                            if (experience + gainedPoints <= nextLevelExp) {
                                experience += gainedPoints;
                            }
                            int k = 0;
                            while (k < fighters.size()) {
                                Contestant fighter;
                                if ((fighter = (Contestant) fighters.elementAt(k)).id != playerId) {
                                    k++;
                                    continue;
                                }
                                // The player's hit points are clamped at 0 before hpThousandths is
                                // derived from them.
                                currentHp = fighter.hp;
                                if (currentHp < 0) {
                                    currentHp = 0;
                                }
                                hpThousandths = currentHp * 1000;
                                break;
                            }
                            // resultReady is set only when the battle id matched.
                            resultReady = true;
                        }
                        break;
                    }
                    return;
                // Battle log line for the current battle: a text length short at 4 and the text
                // from 6, stored with a local time stamp in front.
                case 51:
                    if (gameState == 25) {
                        int battleId;
                        if ((battleId = readInt(data, 0)) == pageIndex) {
                            String text = readString(data, 6, readShort(data, 4));
                            // the log keeps the last ten entries
                            if (battleLogCount >= 10) {
                                // The oldest entry's wrapped lines leave the total before the
                                // three arrays shift down by one.
                                battleLogLineCount -= battleLogLines[0].length;
                                for (int k = 0; k < 9; k++) {
                                    battleLog[k] = battleLog[k + 1];
                                    battleLogLines[k] = battleLogLines[k + 1];
                                    battleLogMarks[k] = battleLogMarks[k + 1];
                                }
                                battleLogCount--;
                            }
                            // Each time field is padded to two digits, so 9:05:03 becomes
                            // "[09:05:03]: " in front of the text.
                            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                            int hour = calendar.get(Calendar.HOUR_OF_DAY);
                            int minute = calendar.get(Calendar.MINUTE);
                            int second = calendar.get(Calendar.SECOND);
                            StringBuffer buffer = new StringBuffer("[");
                            if (hour < 10) {
                                buffer.append("0");
                            }
                            buffer.append(hour);
                            buffer.append(":");
                            if (minute < 10) {
                                buffer.append("0");
                            }
                            buffer.append(minute);
                            buffer.append(":");
                            if (second < 10) {
                                buffer.append("0");
                            }
                            buffer.append(second);
                            buffer.append("]: ");
                            String entry = new StringBuffer().append(buffer.toString()).append(text).toString();
                            // If storing or wrapping this entry fails, the exception is caught
                            // here and the case ends without counting the entry.
                            try {
                                entry.length();
                                battleLog[battleLogCount] = entry;
                                // wrapLogText fills battleLogLines at the new index with line
                                // breaks for font 1 and width 100, and the number of lines is
                                // added to the total.
                                wrapLogText(battleLog[battleLogCount], 1, 0, battleLogLines, battleLogCount, 100);
                                battleLogLineCount += battleLogLines[battleLogCount].length;
                                battleLogCount++;
                                int totalHeight;
                                // The view scrolls only when the text runs below it. For example,
                                // 12 lines of height 10 with spacing 2 are 142 pixels, so with
                                // logScroll 0 and a 100-pixel view logScroll becomes 42.
                                if ((totalHeight = battleLogLineCount * TextRenderer.getFontHeight(1)
                                        + lineSpacing * (battleLogLineCount - 1)) - logScroll > logViewHeight) {
                                    logScroll = totalHeight - logViewHeight;
                                }
                                return;
                            } catch (Exception e) {}
                        }
                        break;
                    }
                    return;
                // Level and experience update, taken on any screen: level, score, experience,
                // level bounds, max hit points at 17 and free points at 19. Only on screen 8 does
                // it raise the popup, clear the points being added and set menuState 49.
                case 52:
                    {
                        playerLevel = data[0];
                        score = readInt(data, 1);
                        experience = readInt(data, 5);
                        levelStartExp = readInt(data, 9);
                        nextLevelExp = readInt(data, 13);
                        maxHp = readShort(data, 17);
                        freePoints = data[19];
                        if (gameState == 8) {
                            showPopup = true;
                            addedHealth = 0;
                            addedStrength = 0;
                            addedAgility = 0;
                            addedIntuition = 0;
                            addedEndurance = 0;
                            menuState = 49;
                        }
                        break;
                    }
                // Effect record for the current battle: source id, target id, type and amount,
                // each an int.
                case 53:
                    if (gameState == 25) {
                        int battleId = readInt(data, 0);
                        if (pageIndex == battleId) {
                            int sourceId = readInt(data, 4);
                            int targetId = readInt(data, 8);
                            int type = readInt(data, 12);
                            int amount = readInt(data, 16);
                            // With no array, or with every slot already filled, the effect is
                            // dropped.
                            if (effects == null || effectCount < 0 || effectCount >= effects.length) {
                                break;
                            }
                            // Icons are copied only when the source is among the fighters, and the
                            // target icon only when the target is found there as well.
                            for (int k = 0; k < fighters.size(); k++) {
                                Contestant source;
                                if ((source = (Contestant) fighters.elementAt(k)).id == sourceId) {
                                    effects[effectCount].sourceIcon = source.icon;
                                    int m = 0;
                                    while (true) {
                                        if (m >= fighters.size()) {
                                            break;
                                        }
                                        Contestant target;
                                        if ((target = (Contestant) fighters.elementAt(m)).id == targetId) {
                                            effects[effectCount].targetIcon = target.icon;
                                            break;
                                        }
                                        m++;
                                    }
                                    break;
                                }
                            }
                            effects[effectCount].type = type;
                            effects[effectCount].sourceId = sourceId;
                            effects[effectCount].targetId = targetId;
                            effects[effectCount].amount = amount;
                            effectCount++;
                        }
                        break;
                    }
                    return;
                // Inventory image reply: goods id, image length at 4 and image bytes from 6. The
                // first item with that goods id gets the image, and the bytes are saved under the
                // goods id. A length of 0 leaves the item without an image.
                case 61:
                    {
                        int goodsId = readInt(data, 0);
                        short imageLength = readShort(data, 4);
                        int size = inventory.size();
                        int k = 0;
                        while (k < size) {
                            Unit item;
                            if ((item = (Unit) inventory.elementAt(k)).goodsId != goodsId) {
                                k++;
                                continue;
                            }
                            if (imageLength > 0) {
                                item.image = Image.createImage(data, 6, imageLength);
                                byte[] imageData = new byte[imageLength];
                                System.arraycopy(data, 6, imageData, 0, imageLength);
                                saveRecord(item.goodsId, imageData);
                            }
                            // receivedImages rises only when an item matches the goods id.
                            receivedImages++;
                            break;
                        }
                        // When this count condition holds, waiting clears and the screen saved in
                        // returnState comes back. The one exception is the shop (33), which instead
                        // calls sendPacket(140) and resets the shop counters.
                        if (receivedImages >= missingImages) {
                            waiting = false;
                            if (returnState != 33) {
                                gameState = returnState;
                                return;
                            }
                            sendPacket(140);
                            enableIdleWatch();
                            shopItemTotal = 0;
                            shopIndex = 0;
                        }
                        break;
                    }
                // Image reply for a shop item, or for profile equipment while loadingEquipment is
                // set. It has the same layout as packet 61.
                case 63:
                    {
                        int goodsId = readInt(data, 0);
                        short imageLength = readShort(data, 4);
                        if (!loadingEquipment) {
                            int size = shopItems.size();
                            int k = 0;
                            while (k < size) {
                                Unit item;
                                if ((item = (Unit) shopItems.elementAt(k)).goodsId != goodsId) {
                                    k++;
                                    continue;
                                }
                                if (imageLength > 0) {
                                    item.image = Image.createImage(data, 6, imageLength);
                                    byte[] imageData = new byte[imageLength];
                                    System.arraycopy(data, 6, imageData, 0, imageLength);
                                    saveRecord(item.goodsId, imageData);
                                }
                                break;
                            }
                            // A shop image reply ends waiting whether or not an item matched.
                            waiting = false;
                            return;
                        }
                        int k = 0;
                        while (k < equipment.length) {
                            if (equipment[k] == null || equipment[k].goodsId != goodsId) {
                                k++;
                                continue;
                            }
                            // missingEquipImages counts down once for each reply that matches an
                            // equipped item, and profile screen 34 opens when it reaches 0.
                            missingEquipImages--;
                            if (imageLength > 0) {
                                equipment[k].image = Image.createImage(data, 6, imageLength);
                                byte[] imageData = new byte[imageLength];
                                System.arraycopy(data, 6, imageData, 0, imageLength);
                                saveRecord(equipment[k].goodsId, imageData);
                            }
                            break;
                        }
                        if (missingEquipImages <= 0) {
                            waiting = false;
                            gameState = 34;
                        }
                        break;
                    }
                // A user entered the chat: id, name length and name, then a level byte. A name
                // length of 0 keeps an empty name and level 0. Users already listed by id are not
                // added again.
                case 105:
                    {
                        int id = readInt(data, 0);
                        short nameLength = readShort(data, 4);
                        String name = "";
                        byte level = 0;
                        if (nameLength > 0) {
                            name = readString(data, 6, nameLength);
                            level = data[6 + nameLength];
                            byte[] extra = new byte[4];
                            for (int k = 0; k < 4; k++) {
                                extra[k] = data[7 + nameLength + k];
                            }
                        }
                        int found = 0;
                        for (int k = 0; k < chatUsers.size(); k++) {
                            if (((Contestant) chatUsers.elementAt(k)).id == id) {
                                found = 1;
                                break;
                            }
                        }
                        if (found == 0) {
                            chatUsers.addElement(new Contestant(name, level, id));
                        }
                        break;
                    }
                // A user left the chat. The first entry with that id is removed, and an unknown id
                // changes nothing.
                case 106:
                    {
                        int id = readInt(data, 0);
                        int k = 0;
                        while (true) {
                            if (k >= chatUsers.size()) {
                                break;
                            }
                            if (((Contestant) chatUsers.elementAt(k)).id == id) {
                                // listTab follows the users after the removed one. With listTab 3
                                // and index 1 removed, it becomes 2 and still points at the same
                                // user.
                                if (listTab > k) {
                                    listTab--;
                                }
                                chatUsers.removeElementAt(k);
                                return;
                            }
                            k++;
                        }
                        break;
                    }
                // Accepted and ignored.
                case 107:
                    break;
                // Chat message: sender id, receiver id, a type byte at 8, a text length short at 9
                // and the text from 11. It is stored only when the packet length is over 9.
                case 109:
                    {
                        int senderId = readInt(data, 0);
                        int receiverId = readInt(data, 4);
                        byte messageType = data[8];
                        if (length > 9 && data.length >= 9) {
                            // the chat keeps the last fifty messages
                            if (this.chatCount >= 50) {
                                // The oldest message's wrapped lines leave the total before all
                                // five arrays shift down by one.
                                chatLineCount -= chatLineBreaks[0].length;
                                for (int k = 0; k < 49; k++) {
                                    this.chatNames[k] = this.chatNames[k + 1];
                                    chatTexts[k] = chatTexts[k + 1];
                                    chatTypes[k] = chatTypes[k + 1];
                                    chatLineBreaks[k] = chatLineBreaks[k + 1];
                                    chatFlags[k] = chatFlags[k + 1];
                                }
                                this.chatCount--;
                            }
                            // The prefix stays empty when the sender is not in chatUsers.
                            this.chatNames[this.chatCount] = "";
                            int k = 0;
                            while (k < chatUsers.size()) {
                                if (((Contestant) chatUsers.elementAt(k)).id != senderId) {
                                    k++;
                                    continue;
                                }
                                // The prefix is the name with the level in brackets. It gets ": "
                                // unless the player sent a private message; that case gets "-> "
                                // and the receiver's name and level instead, as in "name [5]->
                                // other [7]: ".
                                this.chatNames[this.chatCount] = new StringBuffer()
                                        .append(((Contestant) chatUsers.elementAt(k)).name).append(" [")
                                        .append(((Contestant) chatUsers.elementAt(k)).level).append("]").toString();
                                if (senderId != playerId || messageType == 0) {
                                    this.chatNames[this.chatCount] = new StringBuffer()
                                            .append(this.chatNames[this.chatCount]).append(": ").toString();
                                }
                                break;
                            }
                            if (senderId == playerId && messageType == 1) {
                                for (int m = 0; m < chatUsers.size(); m++) {
                                    if (((Contestant) chatUsers.elementAt(m)).id == receiverId) {
                                        this.chatNames[this.chatCount] = new StringBuffer()
                                                .append(this.chatNames[this.chatCount]).append("-> ")
                                                .append(((Contestant) chatUsers.elementAt(m)).name).append(" [")
                                                .append(((Contestant) chatUsers.elementAt(m)).level).append("]: ")
                                                .toString();
                                        break;
                                    }
                                }
                            }
                            short messageLength = readShort(data, 9);
                            chatTexts[this.chatCount] = readString(data, 11, messageLength);
                            chatTypes[this.chatCount] = messageType;
                            // private messages: 1 when received, 2 when sent by the player
                            if (messageType == 1) {
                                if (senderId != playerId) {
                                    chatTypes[this.chatCount] = 1;
                                } else {
                                    chatTypes[this.chatCount] = 2;
                                }
                            }
                            // The text wraps to viewWidth, with the width of the bold prefix as
                            // the first-line indent.
                            wrapText(chatTexts[this.chatCount], plainFont,
                                    boldFont.stringWidth(this.chatNames[this.chatCount]), chatLineBreaks, this.chatCount,
                                    viewWidth);
                            // The full height is the line total times the bold font height plus
                            // the gaps. For example, 20 lines of height 12 with spacing 2 give 240
                            // + 38 = 278.
                            chatLineCount += chatLineBreaks[this.chatCount].length;
                            scrollMax = chatLineCount * boldFont.getHeight();
                            scrollMax += lineSpacing * (chatLineCount - 1);
                            // The track is the 108-pixel view minus three panel sprite heights.
                            int trackHeight = 108 - panelSprites.heights[4] - panelSprites.heights[6]
                                    - panelSprites.heights[8];
                            // The bar position scales the scroll offset onto the track. For
                            // example, scrollOffset -20, track 80, scrollMax 200 and viewHeight
                            // 108 give 20 * 80 / 92 = 17 after integer division.
                            scrollBarPos = scrollMax != viewHeight ? -scrollOffset * trackHeight / (scrollMax - viewHeight) : 0;
                            this.chatCount++;
                        }
                        break;
                    }
                // Shop item count while screen 24 waits. waiting ends either way. A positive count
                // opens shop 33 with both animation sets restarted and the first item selected; a
                // count of 0 stays on screen 24.
                case 145:
                    if (gameState == 24) {
                        waiting = false;
                        shopItemTotal = readInt(data, 0);
                        if (shopItemTotal > 0) {
                            gameState = 33;
                            animStartTime = System.currentTimeMillis();
                            animStep = 0;
                            animLastTime = animStartTime;
                            animStepY = 0;
                            animDirection = 1;
                            animDirectionY = 1;
                            arrowStep = 0;
                            arrowStepY = 0;
                            arrowDirection = 1;
                            arrowDirectionY = 1;
                            arrowStartTime = animStartTime;
                            arrowLastTime = animStartTime;
                            shopIndex = 1;
                            enableIdleWatch();
                            break;
                        }
                    }
                    return;
                // One shop item on screen 33: id, slot, unsigned level, name, eight stat shorts, a
                // price int and a description with its length.
                case 146:
                    if (gameState == 33) {
                        int id = readInt(data, 0);
                        byte slot = data[4];
                        byte itemSlot = slot;
                        byte category = slot;
                        // every slot from 10 up falls into category 5
                        if (slot >= 10) {
                            category = 5;
                        }
                        // The item is kept only when its category fits the shop page, which is
                        // menuState minus 33. So menuState 35 takes slot 2, and menuState 38 takes
                        // every slot of 10 and above.
                        if (menuState - 34 + 1 == category) {
                            int level = data[5] & 0xff;
                            short nameLength = readShort(data, 6);
                            String name = readString(data, 8, nameLength);
                            int offset = 8 + nameLength;
                            short firstStat = readShort(data, offset);
                            offset += 2;
                            short secondStat = readShort(data, offset);
                            offset += 2;
                            short thirdStat = readShort(data, offset);
                            offset += 2;
                            short fourthStat = readShort(data, offset);
                            offset += 2;
                            short fifthStat = readShort(data, offset);
                            offset += 2;
                            short sixthStat = readShort(data, offset);
                            offset += 2;
                            short seventhStat = readShort(data, offset);
                            offset += 2;
                            short eighthStat = readShort(data, offset);
                            offset += 2;
                            int price = readInt(data, offset);
                            offset += 4;
                            short descriptionLength = readShort(data, offset);
                            offset += 2;
                            String description = readString(data, offset, descriptionLength);
                            Unit unit = new Unit(id, level, name, firstStat, secondStat, thirdStat, fourthStat,
                                    fifthStat, sixthStat, seventhStat, eighthStat, itemSlot, description, price);
                            // The item joins shopItems before its image is found, so it stays
                            // listed even while its image is requested.
                            shopItems.addElement(unit);
                            byte[] imageData = null;
                            if (unit.goodsId <= 66) {
                                if (unit.goodsId >= 1 && unit.goodsId <= 10) {
                                    imageData = PakReader.readEntry(unit.goodsId - 1, goodsPak1, (byte) 21, getClass());
                                } else if (unit.goodsId > 10 && unit.goodsId <= 20) {
                                    imageData = PakReader.readEntry(unit.goodsId - 10 - 1, goodsPak2, (byte) 21, getClass());
                                } else if (unit.goodsId > 20 && unit.goodsId <= 30) {
                                    imageData = PakReader.readEntry(unit.goodsId - 10 - 10 - 1, goodsPak3, (byte) 21, getClass());
                                } else if (unit.goodsId > 30 && unit.goodsId <= 40) {
                                    imageData = PakReader.readEntry(unit.goodsId - 10 - 10 - 10 - 1, goodsPak4, (byte) 21, getClass());
                                } else if (unit.goodsId > 40 && unit.goodsId <= 66) {
                                    // the fifth pack shares one image between variants that differ by color
                                    int index = unit.goodsId - 40 - 1;
                                    int variant = 0;
                                    if (index < 3) {
                                        imageData = PakReader.readEntry(0, goodsPak5, (byte) 21, getClass());
                                        variant = index;
                                    } else if (index < 6) {
                                        imageData = PakReader.readEntry(1, goodsPak5, (byte) 21, getClass());
                                        variant = index - 3;
                                    } else if (index < 10) {
                                        imageData = PakReader.readEntry(2, goodsPak5, (byte) 21, getClass());
                                        variant = index - 3 - 3;
                                    } else if (index < 14) {
                                        imageData = PakReader.readEntry(3, goodsPak5, (byte) 21, getClass());
                                        variant = index - 3 - 3 - 4;
                                    } else if (index < 18) {
                                        imageData = PakReader.readEntry(4, goodsPak5, (byte) 21, getClass());
                                        variant = index - 3 - 3 - 4 - 4;
                                    } else if (index < 22) {
                                        imageData = PakReader.readEntry(5, goodsPak5, (byte) 21, getClass());
                                        variant = index - 3 - 3 - 4 - 4 - 4;
                                    } else if (index < 26) {
                                        imageData = PakReader.readEntry(6, goodsPak5, (byte) 21, getClass());
                                        variant = index - 3 - 3 - 4 - 4 - 4 - 4;
                                    }
                                    // The variant picks one of four fixed colors for the item.
                                    switch (variant) {
                                        case 0:
                                            unit.color = 13421772;
                                            break;
                                        case 1:
                                            unit.color = 5609728;
                                            break;
                                        case 2:
                                            unit.color = 5570815;
                                            break;
                                        case 3:
                                            unit.color = 13985280;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if (imageData != null) {
                                    unit.image = Image.createImage(imageData, 0, imageData.length);
                                }
                                // Bundled images end the wait at once. Ids of 0 or below fall into
                                // no range and keep a null image.
                                waiting = false;
                                return;
                            }
                            // Ids above 66 try the record store cache first. Otherwise they ask
                            // the server with sendPacket(62) and keep waiting for packet 63.
                            byte[] storedImage;
                            if ((storedImage = loadRecord(unit.goodsId)) != null) {
                                unit.image = Image.createImage(storedImage, 0, storedImage.length);
                                waiting = false;
                                return;
                            }
                            requestedImageId = unit.goodsId;
                            sendPacket(62);
                        }
                        break;
                    }
                    return;
                // One inventory item, accepted on screens 4, 6 and 7: id, instance id, slot,
                // unsigned level, name, five stats, a charge count, a worn flag, price and
                // description.
                case 147:
                    {
                        if (gameState != 4 && gameState != 7 && gameState != 6) {
                            return;
                        }
                        int id = readInt(data, 0);
                        int instanceId = readInt(data, 4);
                        byte slot;
                        // Slots above 10 are folded to 10, and each of them adds to bagItemCount.
                        if ((slot = data[8]) > 10) {
                            slot = 10;
                            bagItemCount++;
                        }
                        int level = data[9] & 0xff;
                        short nameLength = readShort(data, 10);
                        String name = readString(data, 12, nameLength);
                        int offset = 12 + nameLength;
                        short firstStat = readShort(data, offset);
                        offset += 2;
                        short secondStat = readShort(data, offset);
                        offset += 2;
                        short thirdStat = readShort(data, offset);
                        offset += 2;
                        short fourthStat = readShort(data, offset);
                        offset += 2;
                        short fifthStat = readShort(data, offset);
                        offset += 2;
                        short charges = readShort(data, offset);
                        offset += 2;
                        byte equippedFlag = data[offset++];
                        int price = readInt(data, offset);
                        offset += 4;
                        short descriptionLength = readShort(data, offset);
                        offset += 2;
                        String description = readString(data, offset, descriptionLength);
                        Unit unit = new Unit(id, instanceId, level, name, firstStat, secondStat, thirdStat, fourthStat,
                                fifthStat, slot, charges, equippedFlag != 0, description, price);
                        inventory.addElement(unit);
                        // Team totals are recomputed each time a worn item arrives.
                        if (equippedFlag != 0) {
                            computeTeamTotals();
                        }
                        // Until the announced count has arrived, only the idle watch is renewed.
                        if (inventory.size() < inventoryTotal) {
                            enableIdleWatch();
                            return;
                        }
                        // Once the last item is in, images are resolved for the first
                        // inventoryTotal items. Ids up to 66 use the bundled packs, other ids use
                        // the record store, and the rest are counted in missingImages.
                        receivedImages = 0;
                        missingImages = 0;
                        for (int k = 0; k < inventoryTotal; k++) {
                            byte[] imageData = null;
                            Unit item;
                            if ((item = (Unit) inventory.elementAt(k)).goodsId <= 66) {
                                if (item.goodsId >= 1 && item.goodsId <= 10) {
                                    imageData = PakReader.readEntry(item.goodsId - 1, goodsPak1, (byte) 21, getClass());
                                } else if (item.goodsId > 10 && item.goodsId <= 20) {
                                    imageData = PakReader.readEntry(item.goodsId - 10 - 1, goodsPak2, (byte) 21, getClass());
                                } else if (item.goodsId > 20 && item.goodsId <= 30) {
                                    imageData = PakReader.readEntry(item.goodsId - 10 - 10 - 1, goodsPak3, (byte) 21, getClass());
                                } else if (item.goodsId > 30 && item.goodsId <= 40) {
                                    imageData = PakReader.readEntry(item.goodsId - 10 - 10 - 10 - 1, goodsPak4, (byte) 21, getClass());
                                } else if (item.goodsId > 40 && item.goodsId <= 66) {
                                    int index = item.goodsId - 40 - 1;
                                    int variant = 0;
                                    if (index < 3) {
                                        imageData = PakReader.readEntry(0, goodsPak5, (byte) 21, getClass());
                                        variant = index;
                                    } else if (index < 6) {
                                        imageData = PakReader.readEntry(1, goodsPak5, (byte) 21, getClass());
                                        variant = index - 3;
                                    } else if (index < 10) {
                                        imageData = PakReader.readEntry(2, goodsPak5, (byte) 21, getClass());
                                        variant = index - 3 - 3;
                                    } else if (index < 14) {
                                        imageData = PakReader.readEntry(3, goodsPak5, (byte) 21, getClass());
                                        variant = index - 3 - 3 - 4;
                                    } else if (index < 18) {
                                        imageData = PakReader.readEntry(4, goodsPak5, (byte) 21, getClass());
                                        variant = index - 3 - 3 - 4 - 4;
                                    } else if (index < 22) {
                                        imageData = PakReader.readEntry(5, goodsPak5, (byte) 21, getClass());
                                        variant = index - 3 - 3 - 4 - 4 - 4;
                                    } else if (index < 26) {
                                        imageData = PakReader.readEntry(6, goodsPak5, (byte) 21, getClass());
                                        variant = index - 3 - 3 - 4 - 4 - 4 - 4;
                                    }
                                    switch (variant) {
                                        case 0:
                                            item.color = 13421772;
                                            break;
                                        case 1:
                                            item.color = 5609728;
                                            break;
                                        case 2:
                                            item.color = 5570815;
                                            break;
                                        case 3:
                                            item.color = 13985280;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if (imageData != null) {
                                    item.image = Image.createImage(imageData, 0, imageData.length);
                                }
                            } else {
                                byte[] storedImage;
                                if ((storedImage = loadRecord(item.goodsId)) != null) {
                                    item.image = Image.createImage(storedImage, 0, storedImage.length);
                                } else {
                                    missingImages++;
                                }
                            }
                        }
                        if (missingImages <= 0) {
                            waiting = false;
                            return;
                        }
                        // The current screen is kept so packet 61 can return to it after the
                        // missing images arrive. sendPacket(60) is called once per item still
                        // without an image.
                        returnState = gameState;
                        for (int k = 0; k < inventoryTotal; k++) {
                            Unit item;
                            if ((item = (Unit) inventory.elementAt(k)).image == null) {
                                requestedImageId = item.goodsId;
                                sendPacket(60);
                            }
                        }
                        break;
                    }
                // Purchase result on screen 33: the new item's instance id, then both balances at
                // 4 and 8. An instance id of 0 means the purchase failed.
                case 148:
                    if (gameState == 33) {
                        int instanceId = readInt(data, 0);
                        balances[0] = readInt(data, 4);
                        balances[1] = readInt(data, 8);
                        if (instanceId != 0) {
                            int position = -1;
                            // The bought item is the shop entry under the one-based shopIndex.
                            Unit bought = (Unit) shopItems.elementAt(shopIndex - 1);
                            if (inventorySize != 0) {
                                // The copy goes in front of the first owned item with the same
                                // slot, so items of one slot stay together. If no slot matches, it
                                // goes at the end.
                                for (int k = 0; k < inventory.size(); k++) {
                                    Unit owned = (Unit) inventory.elementAt(k);
                                    if (bought.slot == owned.slot) {
                                        position = k;
                                        break;
                                    }
                                }
                                if (position == -1) {
                                    position = inventory.size();
                                    // The copy counts as worn when its slot is below 10 and its
                                    // level is at most the player's.
                                    Unit copy = new Unit(bought.goodsId, instanceId, bought.level, bought.name,
                                            bought.firstStat, bought.secondStat, bought.thirdStat, bought.fourthStat,
                                            bought.fifthStat, bought.slot, (short) 0,
                                            bought.slot < 10 && bought.level <= playerLevel, bought.description,
                                            bought.image, bought.price);
                                    copy.color = bought.color;
                                    inventory.addElement(copy);
                                } else {
                                    Unit copy = new Unit(bought.goodsId, instanceId, bought.level, bought.name,
                                            bought.firstStat, bought.secondStat, bought.thirdStat, bought.fourthStat,
                                            bought.fifthStat, bought.slot, (short) 0,
                                            bought.slot < 10 && bought.level <= playerLevel, bought.description,
                                            bought.image, bought.price);
                                    copy.color = bought.color;
                                    inventory.insertElementAt(copy, position);
                                }
                                newItemCount++;
                            } else {
                                // When the inventory size was 0, the copy is appended and the
                                // shown size and new item count start over.
                                position = inventory.size();
                                Unit copy = new Unit(bought.goodsId, instanceId, bought.level, bought.name,
                                        bought.firstStat, bought.secondStat, bought.thirdStat, bought.fourthStat,
                                        bought.fifthStat, bought.slot, (short) 0,
                                        bought.slot < 10 && bought.level <= playerLevel, bought.description,
                                        bought.image, bought.price);
                                copy.color = bought.color;
                                inventory.addElement(copy);
                                inventorySize = inventory.size();
                                inventorySizeShown = inventorySize;
                                newItemCount = 1;
                            }
                            // a wearable item is put on at once and takes the place of the old one
                            if (bought.slot < 10 && bought.level <= playerLevel) {
                                showPopup = true;
                                popupText = screenLabels[46];
                                // The skipped position holds the new copy. Any older worn item of
                                // that slot now sits at another index and is taken off.
                                for (int k = 0; k < inventory.size(); k++) {
                                    Unit owned;
                                    if ((owned = (Unit) inventory.elementAt(k)).slot == bought.slot && owned.equipped
                                            && k != position) {
                                        owned.equipped = false;
                                    }
                                }
                            } else {
                                bagItemCount++;
                            }
                            computeTeamTotals();
                            // lastBoughtSlot records any wearable slot, even when the level is too
                            // high to put the item on. sendPacket(142) is only called for items
                            // that were put on.
                            if (bought.slot < 10) {
                                lastBoughtSlot = bought.slot;
                                if (bought.level <= playerLevel) {
                                    sendPacket(142);
                                }
                            }
                        } else {
                            Unit bought = (Unit) shopItems.elementAt(shopIndex - 1);
                            showPopup = true;
                            // A failed purchase shows alertTexts[9] when the item's second cost is
                            // above 0, and alertTexts[10] otherwise.
                            popupText = bought.costs[1] > 0 ? alertTexts[9] : alertTexts[10];
                        }
                        waiting = false;
                        break;
                    }
                    return;
                // An item's remaining charges after use. The first item with that instance id is
                // removed when it has 0 or fewer left. A bag item (slot 10 or more) lowers
                // bagItemCount and usableItemCount whether or not it was removed.
                case 149:
                    {
                        int instanceId = readInt(data, 0);
                        short remaining = readShort(data, 4);
                        int size = inventory.size();
                        int k = 0;
                        while (true) {
                            if (k >= size) {
                                break;
                            }
                            Unit item;
                            if ((item = (Unit) inventory.elementAt(k)).instanceId == instanceId) {
                                if (remaining <= 0) {
                                    inventory.removeElementAt(k);
                                }
                                if (item.slot >= 10) {
                                    bagItemCount--;
                                    usableItemCount--;
                                    return;
                                }
                                break;
                            }
                            k++;
                        }
                        break;
                    }
                case 150:
                    {
                        // each set: its id followed by five stat bonuses
                        int offset = 0;
                        offset++;
                        byte setCount;
                        // Each set takes 11 bytes after the count byte, so 2 sets fill bytes 1 to
                        // 22. A count of 0 keeps the previous table.
                        if ((setCount = data[0]) > 0) {
                            setBonuses = new short[setCount][6];
                            for (int k = 0; k < setCount; k++) {
                                setBonuses[k][0] = data[offset++];
                                setBonuses[k][1] = readShort(data, offset);
                                offset += 2;
                                setBonuses[k][2] = readShort(data, offset);
                                offset += 2;
                                setBonuses[k][3] = readShort(data, offset);
                                offset += 2;
                                setBonuses[k][4] = readShort(data, offset);
                                offset += 2;
                                setBonuses[k][5] = readShort(data, offset);
                                offset += 2;
                            }
                        }
                        break;
                    }
                // Balance update, taken on any screen.
                case 152:
                    {
                        balances[0] = readInt(data, 0);
                        balances[1] = readInt(data, 4);
                        return;
                    }
                // Friend and foe list sizes. With both lists empty, the wait ends at once and
                // screen 7 moves to 19; otherwise packets 163 fill the lists.
                case 162:
                    {
                        friendCount = readShort(data, 0);
                        foeCount = readShort(data, 2);
                        if (friendCount + foeCount <= 0) {
                            waiting = false;
                            if (gameState == 7) {
                                gameState = 19;
                            }
                        }
                        if (friendCount > 0) {
                            listTab = 1;
                        }
                        break;
                    }
                case 163:
                    {
                        int id = readInt(data, 0);
                        byte listType = data[4];
                        short nameLength = readShort(data, 5);
                        String name = readString(data, 7, nameLength);
                        int offset = 7 + nameLength;
                        byte level = data[offset++];
                        byte icon = data[offset++];
                        int value = readInt(data, offset);
                        // List type 1 adds a friend and type 2 a foe. Any other type adds nothing
                        // but still goes through the completion check.
                        if (listType == 1) {
                            friendList.addElement(new Contestant(name, level, id, icon, value));
                        } else if (listType == 2) {
                            foeList.addElement(new Contestant(name, level, id, icon, value));
                        }
                        // When both lists reach their announced sizes, the wait ends and screen 7
                        // moves to 19.
                        if (friendList.size() >= friendCount && foeList.size() >= foeCount) {
                            waiting = false;
                            if (gameState == 7) {
                                gameState = 19;
                            }
                        }
                        break;
                    }
                // Unknown packet ids are ignored.
                default:
                    return;
            }
        } catch (Exception e) {}
    }
}
