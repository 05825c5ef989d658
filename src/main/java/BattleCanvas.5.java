/*
 * Builds and sends the client's binary request packets and drives the intro, menu and
 * scrolling-text logic of the game canvas. sendPacket fills the shared packetBuffer from whichever
 * fields the chosen packet type needs, adds a big-endian length and a checksum, and passes the
 * bytes to the connection. The three intro updaters run one after another through gameState 1, 2
 * and 3 and land on the menu, whose handler can start a connection and send the login packet. The
 * four scroll helpers move an over-long line of text back and forth over paintTime, each with its
 * own offset, direction and timestamp. The bonus helpers check whether the first four fighter
 * slots share one group.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Most state lives in fields shared by the packet builder, the scroll helpers and the screen
 * updaters. sendPacket reads whichever fields the packet type needs, so callers set those fields
 * before they send.
 */
public final class BattleCanvas extends Canvas implements Runnable {
   public I_Fighters midlet = null;
   public Thread gameThread = null;
   private String alertText = "";
   private String alertDetail = "";
   private boolean alertPending = false;
   /**
    * handleMenuInput passes entries 0 and 1 to showForm as the titles of the profile name and
    * password forms.
    */
   private String[] screenLabels = new String[53];
   public long sleepTime = 0L;
   /**
    * Counts down the ticks of the fade on the splash and banner screens once fading is set, and
    * goes back to 20 at each transition.
    */
   private int fadeCountdown = 20;
   private boolean fading = false;
   /**
    * Tick counter shared by the three intro screens. Each screen ends once it reaches 80 or a key
    * is pressed, and it is reset to 0 on every transition.
    */
   public long splashTicks = 0L;
   private long startTime;
   /**
    * Selects the current screen. The code here moves it from the splash screen to 2, from 2 to 3,
    * and from 3 to 4 or 5; packet building also checks for 31 and 32.
    */
   private int gameState = 0;
   private boolean upPressed = false;
   private boolean downPressed = false;
   private boolean firePressed = false;
   private boolean exitPressed = false;
   private boolean rightSoftPressed = false;
   private boolean num2Pressed = false;
   private boolean num5Pressed = false;
   private boolean num8Pressed = false;
   /**
    * Ends any intro screen early. clearKeyStates resets it at each transition.
    */
   private boolean anyKeyPressed = false;
   public RecordStore saveStore = null;
   public String saveStoreName = "";
   public int recordCount = 0;
   /**
    * Selected menu entry, wrapped to 0..3 by handleMenuInput. packet 140 also reads it as 34..38.
    */
   private int screenId;
   /**
    * handleMenuInput passes entries 0 and 1 to showForm as the two command labels.
    */
   private String[] commandLabels = new String[48];
   /**
    * Horizontal offset of the first scrolling line. It is 0 or negative and reaches maxWidth minus
    * the text width at the far end.
    */
   private int textScrollX = 0;
   private int secondTextScrollX = 0;
   /**
    * Direction of textScrollX: 1 while scrolling out, -1 while scrolling back.
    */
   private int textScrollDir = 1;
   private int secondTextScrollDir = 1;
   /**
    * paintTime at which the first horizontal scroller last reached an end. Its pause and movement
    * are measured from here.
    */
   private long lastUpdate = 0L;
   private long lastFrameTime = 0L;
   /**
    * Pause after each end before the outward scroll starts again. The four scroll helpers share
    * it.
    */
   private long repeatDelay = 2000L;
   /**
    * Pause before the backward scroll starts. The backward offset formula still subtracts
    * repeatDelay, and both default to 2000.
    */
   private long frameInterval = 2000L;
   private int textScrollY = 0;
   private int secondTextScrollY = 0;
   private int textScrollYDir = 1;
   private int secondTextScrollYDir = 1;
   private long textScrollYStart = 0L;
   private long animTime = 0L;
   private Image topBanner;
   private Image bottomBanner;
   private Image splashImage;
   private Image background;
   /**
    * Emptied by packet 120, together with chatCount and chatLineCount.
    */
   public Vector actors = new Vector();
   /**
    * Sent as a 32-bit value in packets 5 and 102.
    */
   public int messageCount = 0;
   private int chatCount = 0;
   private int chatLineCount = 0;
   /**
    * teamSize, battleType, levelFrom and levelTo go out in packets 31 and 33 as single bytes.
    */
   private int teamSize = 0;
   private int battleType = 0;
   private int levelFrom = 1;
   private int levelTo = 1;
   /**
    * Index into damageLevels for packet 33; it must stay within 0..3.
    */
   private int difficultyIndex = 0;
   public String platformName = "";
   public String configName = "";
   public String profilesName = "";
   public Vector inventory = new Vector();
   /**
    * Entries are 1-based indexes into inventory; 0 marks an empty slot.
    */
   private int[] slotFighterIds = new int[5];
   /**
    * Entries are 1-based indexes into inventory; 0 marks an empty slot.
    */
   private int[] slotPositions = new int[5];
   /**
    * 1-based slot number for packet 142, which reads slotPositions[lastGoodType - 1]. A value of 0
    * would index -1 and throw.
    */
   private byte lastGoodType = 0;
   /**
    * Group shared by the first four slotted fighters, or -1 when they differ or a slot is empty.
    * updateSharedBonus sets it.
    */
   private int bonusId = -1;
   /**
    * Unit id sent by packets 60, 62 and 143.
    */
   private int requestUnitId = 0;
   /**
    * Selected entry of battleList. Packets 32, 34 and 35 read it without a bounds check.
    */
   public int battleListIndex = 0;
   /**
    * Sent as one byte by packet 32 on screen 32, and by packet 35 outside screen 31.
    */
   public int confirmState = 0;
   public boolean awaitingAnswer = false;
   public Vector fighters = new Vector();
   public int queueSize = 0;
   /**
    * Packet 36 resets queueSize and activeSlot to 0 when a turn is sent.
    */
   public int activeSlot = 0;
   public Vector enemyList2 = new Vector();
   /**
    * Number of entries in enemyList2 that count. Packet 141 sends the id of element enemyCount -
    * 1, so it must be at least 1.
    */
   public int enemyCount = 0;
   public String playerName;
   public int playerHp;
   public int playerMp;
   public int profileNextLevelExp = 0;
   public int requestedItemId = 0;
   public int missingEquipImages = 0;
   /**
    * Set to battleType by packet 31 and to the selected entry's value by packet 35.
    */
   public int counter = 0;
   public Vector battleList = new Vector();
   /**
    * Packet 33 sends damageLevels[difficultyIndex] as a 16-bit value.
    */
   public byte[] damageLevels = new byte[]{10, 20, 50, 100};
   /**
    * Packet 36 sends entry 0 when attackCount is positive, and entries 1 and 2 when blockCount is
    * positive.
    */
   public byte[] chosenZones = new byte[3];
   public byte attackCount;
   public byte blockCount;
   public int battleItemIndex;
   public int usedItemId;
   public int itemTargetId;
   public int itemUseFlag;
   public int resultValue;
   public String profileName = "";
   public String password = "";
   public String messageText = "";
   public String battleName = "";
   public String battlePassword = "";
   public int avatarIndex = 0;
   public int addedHealth = 0;
   public int addedStrength = 0;
   public int addedAgility = 0;
   public int addedIntuition = 0;
   public int addedEndurance = 0;
   /**
    * Set to 1 by every updater that changes what is drawn.
    */
   private int needsRepaint = 0;
   /**
    * Set to 0 when connect succeeds and to 12 when it fails.
    */
   private int menuState = 0;
   /**
    * Time base for all four scroll helpers; offsets change only as it advances.
    */
   private long paintTime = 0L;
   public Connection connection = null;
   /**
    * Every sendPacket call builds its packet here, so sends must not overlap or one packet's bytes
    * would overwrite another's. Packets longer than 2048 bytes do not fit.
    */
   private byte[] packetBuffer = new byte[2048];
   /**
    * Game id sent by packet 36, and by packet 32 when gameState is not 32.
    */
   public int battleId = 0;
   /**
    * While this is true, handleMenuInput only advances the animation frame and ignores keys.
    */
   public boolean exiting = false;

   // Packet layout: type byte, 16-bit length, payload, then the 0..3 marker that the checksum overwrites.
   public final short sendPacket(int type) {
      // Each case leaves length as its end offset minus 2. The code after the switch uses it to
      // place the length field and the checksum, and passes it to connection.send.
      short length = 0;
      int offset = 0;
      // Byte 0 is the type. Bytes 1 and 2 receive the big-endian length after the switch.
      this.packetBuffer[0] = (byte)type;
      switch (type) {
         case 1: {
            // Byte 3 holds the profileName length, byte 4 the password length and byte 5
            // avatarIndex; the strings start at byte 6. Each string must encode to at most 255
            // bytes, since the next offset is read back from its one-byte length.
            this.packetBuffer[5] = (byte)(this.avatarIndex & 255);
            this.packetBuffer[3] = (byte)(writeUtf(this.profileName, this.packetBuffer, 6) & 255);
            offset = 6 + (this.packetBuffer[3] & 255);
            this.packetBuffer[4] = (byte)(writeUtf(this.password, this.packetBuffer, offset) & 255);
            offset += this.packetBuffer[4] & 255;
            this.packetBuffer[offset] = (byte)(writeUtf(this.platformName, this.packetBuffer, offset + 1) & 255);
            offset += (this.packetBuffer[offset] & 255) + 1;
            this.packetBuffer[offset] = (byte)(writeUtf(this.configName, this.packetBuffer, offset + 1) & 255);
            offset += (this.packetBuffer[offset] & 255) + 1;
            this.packetBuffer[offset] = (byte)(writeUtf(this.profilesName, this.packetBuffer, offset + 1) & 255);
            offset += (this.packetBuffer[offset] & 255) + 1;
            // totalMemory is a long, and only its low 32 bits are sent.
            writeInt(this.packetBuffer, offset, (int)Runtime.getRuntime().totalMemory());
            offset += 4;
            writeInt(this.packetBuffer, offset, getWidth());
            offset += 4;
            writeInt(this.packetBuffer, offset, getHeight());
            offset += 4;
            String version = this.getClientVersion();
            int major = 0;
            int minor = 0;
            int patch = 0;

            // version string is "major.minor.patch"
            try {
               // For "2.10.3" the first dot is at 1, so major is 2. The search restarts at 2 and
               // finds a dot at 4, so minor is 10 and patch is 3. With a single dot, as in "2.1",
               // only major is set and minor and patch stay 0.
               int dot = version.indexOf(".");
               if(dot > 0) {
                  major = Integer.parseInt(version.substring(0, dot));
                  int start = dot + 1;
                  dot = version.indexOf(".", start);
                  if(dot > 0) {
                     minor = Integer.parseInt(version.substring(start, dot));
                     patch = Integer.parseInt(version.substring(dot + 1, version.length()));
                  }
               }
            } catch (Exception e) {
            }

            // If any part fails to parse, the exception is swallowed and the parts already parsed
            // are sent, with the rest left at 0.
            writeInt(this.packetBuffer, offset, major);
            offset += 4;
            writeInt(this.packetBuffer, offset, minor);
            offset += 4;
            writeInt(this.packetBuffer, offset, patch);
            offset += 4;
            this.packetBuffer[offset++] = 0;
            this.packetBuffer[offset++] = 1;
            this.packetBuffer[offset++] = 2;
            this.packetBuffer[offset++] = 3;
            length = (short)(offset - 2);
            break;
         }
         // Same header, credentials and version as packet 1, but without the platform, config and
         // profiles strings or the memory and screen sizes.
         case 2: {
            this.packetBuffer[5] = (byte)(this.avatarIndex & 255);
            this.packetBuffer[3] = (byte)(writeUtf(this.profileName, this.packetBuffer, 6) & 255);
            offset = 6 + (this.packetBuffer[3] & 255);
            this.packetBuffer[4] = (byte)(writeUtf(this.password, this.packetBuffer, offset) & 255);
            offset += this.packetBuffer[4] & 255;
            String version = this.getClientVersion();
            int major = 0;
            int minor = 0;
            int patch = 0;

            try {
               int dot = version.indexOf(".");
               if(dot > 0) {
                  major = Integer.parseInt(version.substring(0, dot));
                  int start = dot + 1;
                  dot = version.indexOf(".", start);
                  if(dot > 0) {
                     minor = Integer.parseInt(version.substring(start, dot));
                     patch = Integer.parseInt(version.substring(dot + 1, version.length()));
                  }
               }
            } catch (Exception e) {
            }

            writeInt(this.packetBuffer, offset, major);
            offset += 4;
            writeInt(this.packetBuffer, offset, minor);
            offset += 4;
            writeInt(this.packetBuffer, offset, patch);
            offset += 4;
            this.packetBuffer[offset++] = 0;
            this.packetBuffer[offset++] = 1;
            this.packetBuffer[offset++] = 2;
            this.packetBuffer[offset++] = 3;
            length = (short)(offset - 2);
            break;
         }
         // Example: messageCount fills bytes 3..6 and the marker fills 7..10, so offset ends at 11
         // and length is 9. The checksum then covers 5 bytes from index 3 and is stored at 8..11.
         case 5:
            writeInt(this.packetBuffer, 3, this.messageCount);

            offset = 7;
            this.packetBuffer[offset++] = 0;
            this.packetBuffer[offset++] = 1;
            this.packetBuffer[offset++] = 2;
            this.packetBuffer[offset++] = 3;
            length = (short)(offset - 2);
            break;
         case 7:
            writeInt(this.packetBuffer, 3, this.requestedItemId);
            offset = 7;
            this.packetBuffer[offset++] = 0;
            this.packetBuffer[offset++] = 1;
            this.packetBuffer[offset++] = 2;
            this.packetBuffer[offset++] = 3;
            length = (short)(offset - 2);
            break;
         // Each added stat is narrowed to one byte, so values above 127 arrive as negatives and
         // only the low 8 bits are kept.
         case 9:
            offset = 3;
            this.packetBuffer[offset++] = (byte)this.addedHealth;
            this.packetBuffer[offset++] = (byte)this.addedStrength;
            this.packetBuffer[offset++] = (byte)this.addedAgility;
            this.packetBuffer[offset++] = (byte)this.addedIntuition;
            this.packetBuffer[offset++] = (byte)this.addedEndurance;
            this.packetBuffer[offset++] = 0;
            this.packetBuffer[offset++] = 1;
            this.packetBuffer[offset++] = 2;
            this.packetBuffer[offset++] = 3;
            length = (short)(offset - 2);
            break;
         // The player name gets a 16-bit length at bytes 3..4 and starts at byte 5. hp and mp
         // follow as 32-bit values.
         case 11: {
            offset = 3;
            short nameLength = (short)writeUtf(this.playerName, this.packetBuffer, offset + 2);
            writeShort(this.packetBuffer, 3, nameLength);
            offset += 2 + nameLength;
            writeInt(this.packetBuffer, offset, this.playerHp);
            offset += 4;
            writeInt(this.packetBuffer, offset, this.playerMp);
            offset += 4;
            this.packetBuffer[offset++] = 0;
            this.packetBuffer[offset++] = 1;
            this.packetBuffer[offset++] = 2;
            this.packetBuffer[offset++] = 3;
            length = (short)(offset - 2);
            break;
         }
         case 31:
            // counter takes battleType as a side effect of sending.
            this.counter = this.battleType;
            // teamSize, battleType, levelFrom and levelTo go out as single bytes and keep only their
            // low 8 bits. The battleName and battlePassword lengths sit at bytes 7 and 8, with the text from
            // byte 9.
            this.packetBuffer[3] = (byte)this.teamSize;
            this.packetBuffer[4] = (byte)this.battleType;
            this.packetBuffer[5] = (byte)this.levelFrom;
            this.packetBuffer[6] = (byte)this.levelTo;
            this.packetBuffer[7] = (byte)(writeUtf(this.battleName, this.packetBuffer, 9) & 255);
            offset = 9 + (this.packetBuffer[7] & 255);
            this.packetBuffer[8] = (byte)(writeUtf(this.battlePassword, this.packetBuffer, offset) & 255);
            offset += this.packetBuffer[8] & 255;
            this.packetBuffer[offset++] = 0;
            this.packetBuffer[offset++] = 1;
            this.packetBuffer[offset++] = 2;
            this.packetBuffer[offset++] = 3;
            length = (short)(offset - 2);
            break;
         case 32: {
            int gameId;
            // Only on screen 32 does the id come from the selected battleList entry; battleListIndex
            // must then index an existing entry or elementAt throws.
            if(this.gameState == 32) {
               ListItem item = (ListItem)this.battleList.elementAt(this.battleListIndex);
               gameId = item.id;
               this.packetBuffer[7] = (byte)this.confirmState;
            } else {
               gameId = this.battleId;
               this.packetBuffer[7] = 0;
            }

            // Layout: game id at bytes 3..6, the confirm byte at 7 (set above), and the marker
            // from 8.
            writeInt(this.packetBuffer, 3, gameId);
            offset = 8;
            this.packetBuffer[offset++] = 0;
            this.packetBuffer[offset++] = 1;
            this.packetBuffer[offset++] = 2;
            this.packetBuffer[offset++] = 3;
            length = (short)(offset - 2);
            break;
         }
         case 33:
            // battleList is emptied before the request is built, so battleListIndex indexes nothing
            // until the list is filled again.
            this.battleList.removeAllElements();
            offset = 3;
            // Example: difficultyIndex 2 sends 50 in bytes 3..4. Bytes 5..8 hold teamSize,
            // battleType, levelFrom and levelTo, then a length byte and battleName.
            writeShort(this.packetBuffer, offset, (short)this.damageLevels[this.difficultyIndex]);
            offset += 2;
            this.packetBuffer[offset++] = (byte)this.teamSize;
            this.packetBuffer[offset++] = (byte)this.battleType;
            this.packetBuffer[offset++] = (byte)this.levelFrom;
            this.packetBuffer[offset++] = (byte)this.levelTo;
            // Unlike packet 31, the length byte sits directly before the name, and no password is
            // sent.
            this.packetBuffer[offset] = (byte)(writeUtf(this.battleName, this.packetBuffer, offset + 1) & 255);
            offset += 1 + (this.packetBuffer[offset] & 255);
            this.packetBuffer[offset++] = 0;
            this.packetBuffer[offset++] = 1;
            this.packetBuffer[offset++] = 2;
            this.packetBuffer[offset++] = 3;
            length = (short)(offset - 2);
            break;
         case 34: {
            // fighters is emptied, but the id still comes from battleList, which is kept.
            this.fighters.removeAllElements();
            ListItem item = (ListItem)this.battleList.elementAt(this.battleListIndex);
            offset = 3;
            writeInt(this.packetBuffer, offset, item.id);
            offset += 4;
            this.packetBuffer[offset++] = 0;
            this.packetBuffer[offset++] = 1;
            this.packetBuffer[offset++] = 2;
            this.packetBuffer[offset++] = 3;
            length = (short)(offset - 2);
            break;
         }
         case 35: {
            ListItem item = (ListItem)this.battleList.elementAt(this.battleListIndex);
            // counter takes the selected entry's value as a side effect. The id goes in bytes
            // 3..6, then a mode byte, then the password with its length byte.
            this.counter = item.value;
            offset = 3;
            writeInt(this.packetBuffer, offset, item.id);
            offset += 4;
            // When the request comes from screen 31, the mode byte is always 2. Otherwise it is
            // confirmState.
            if(this.gameState == 31) {
               this.packetBuffer[offset++] = 2;
            } else {
               this.packetBuffer[offset++] = (byte)this.confirmState;
            }

            this.packetBuffer[offset] = (byte)(writeUtf(this.battlePassword, this.packetBuffer, offset + 1) & 255);
            offset += 1 + (this.packetBuffer[offset] & 255);
            this.packetBuffer[offset++] = 0;
            this.packetBuffer[offset++] = 1;
            this.packetBuffer[offset++] = 2;
            this.packetBuffer[offset++] = 3;
            length = (short)(offset - 2);
            break;
         }
         // Example with attackCount 1 and blockCount 1: battleId fills 3..6, the counts 7..8, zone
         // 0 byte 9 and zones 1 and 2 bytes 10..11. The three item values and the result take
         // 12..24, and the marker 25..28, so length is 27.
         case 36:
            this.queueSize = 0;
            this.activeSlot = 0;
            offset = 3;
            writeInt(this.packetBuffer, offset, this.battleId);
            offset += 4;
            this.packetBuffer[offset++] = this.attackCount;
            this.packetBuffer[offset++] = this.blockCount;
            // The zone bytes are optional, so the offsets of every later field depend on these two
            // counts.
            if(this.attackCount > 0) {
               this.packetBuffer[offset++] = this.chosenZones[0];
            }

            if(this.blockCount > 0) {
               this.packetBuffer[offset++] = this.chosenZones[1];
               this.packetBuffer[offset++] = this.chosenZones[2];
            }

            writeInt(this.packetBuffer, offset, this.usedItemId);
            offset += 4;
            writeInt(this.packetBuffer, offset, this.itemTargetId);
            offset += 4;
            this.packetBuffer[offset++] = (byte)this.itemUseFlag;
            writeInt(this.packetBuffer, offset, this.resultValue);
            offset += 4;
            this.packetBuffer[offset++] = 0;
            this.packetBuffer[offset++] = 1;
            this.packetBuffer[offset++] = 2;
            this.packetBuffer[offset++] = 3;
            length = (short)(offset - 2);
            break;
         case 60:
            writeInt(this.packetBuffer, 3, this.requestUnitId);
            // The payload is fixed: requestUnitId at 3..6 and two 16-bit values at 7..10. The marker
            // therefore sits at 11..14 and length is 13.
            writeShort(this.packetBuffer, 7, (short)128);
            writeShort(this.packetBuffer, 9, (short)160);
            this.packetBuffer[11] = 0;
            this.packetBuffer[12] = 1;
            this.packetBuffer[13] = 2;
            this.packetBuffer[14] = 3;
            length = 13;
            break;
         // Same fixed 13-byte layout as packet 60.
         case 62:
            writeInt(this.packetBuffer, 3, this.requestUnitId);
            writeShort(this.packetBuffer, 7, (short)128);
            writeShort(this.packetBuffer, 9, (short)160);
            this.packetBuffer[11] = 0;
            this.packetBuffer[12] = 1;
            this.packetBuffer[13] = 2;
            this.packetBuffer[14] = 3;
            length = 13;
            break;
         // No payload. length 4 makes the checksum cover 0 bytes and be stored at 3..6, in place
         // of the marker.
         case 100:
            length = 4;
            this.packetBuffer[3] = 0;
            this.packetBuffer[4] = 1;
            this.packetBuffer[5] = 2;
            this.packetBuffer[6] = 3;
            break;
         // Text length as 16 bits at bytes 3..4 and text from 5. Example: 10 text bytes put the
         // marker at 15..18 and give length 17.
         case 101: {
            short textLength = (short)writeUtf(this.messageText, this.packetBuffer, 5);
            writeShort(this.packetBuffer, 3, textLength);
            this.packetBuffer[3 + (2 + textLength)] = 0;
            this.packetBuffer[3 + (2 + textLength) + 1] = 1;
            this.packetBuffer[3 + (2 + textLength) + 2] = 2;
            this.packetBuffer[3 + (2 + textLength) + 3] = 3;
            length = (short)(3 + (2 + textLength) + 4 - 2);
            break;
         }
         // messageCount fills bytes 3..6, the text length 7..8 and the text starts at 9. With 10
         // text bytes the marker sits at 19..22 and length is 21.
         case 102: {
            writeInt(this.packetBuffer, 3, this.messageCount);
            short textLength = (short)writeUtf(this.messageText, this.packetBuffer, 9);
            writeShort(this.packetBuffer, 7, textLength);
            this.packetBuffer[7 + (2 + textLength)] = 0;
            this.packetBuffer[7 + (2 + textLength) + 1] = 1;
            this.packetBuffer[7 + (2 + textLength) + 2] = 2;
            this.packetBuffer[7 + (2 + textLength) + 3] = 3;
            length = (short)(7 + (2 + textLength) + 4 - 2);
            break;
         }
         // Clears the local actor list and chat counters when the request is built, before any
         // reply arrives.
         case 120:
            length = 4;
            this.packetBuffer[3] = 0;
            this.packetBuffer[4] = 1;
            this.packetBuffer[5] = 2;
            this.packetBuffer[6] = 3;
            this.actors.removeAllElements();
            this.chatCount = 0;
            this.chatLineCount = 0;
            break;
         // Maps screens 34..37 to choices 1..4; for example, screen 36 gives 36 - 34 + 1 = 3.
         // Screen 38 sends 10 instead of 5.
         case 140: {
            int choice = this.screenId - 34 + 1;
            if(this.screenId == 38) {
               choice = 10;
            }

            this.packetBuffer[3] = (byte)choice;
            offset = 4;
            this.packetBuffer[offset++] = 0;
            this.packetBuffer[offset++] = 1;
            this.packetBuffer[offset++] = 2;
            this.packetBuffer[offset++] = 3;
            length = (short)(offset - 2);
            break;
         }
         // Sends the id of the last counted enemy. enemyCount must be between 1 and the size of
         // enemyList2, or elementAt throws.
         case 141: {
            Unit unit = (Unit)this.enemyList2.elementAt(this.enemyCount - 1);
            offset = 3;
            writeInt(this.packetBuffer, offset, unit.id);
            offset += 4;
            this.packetBuffer[offset++] = 0;
            this.packetBuffer[offset++] = 1;
            this.packetBuffer[offset++] = 2;
            this.packetBuffer[offset++] = 3;
            length = (short)(offset - 2);
            break;
         }
         case 142: {
            int number = 0;
            // An empty slot (0) sends number 0. Otherwise the slot value is a 1-based inventory
            // index, so the unit is read at value - 1.
            if(this.slotPositions[this.lastGoodType - 1] > 0) {
               Unit unit = (Unit)this.inventory.elementAt(this.slotPositions[this.lastGoodType - 1] - 1);
               number = unit.number;
            }

            offset = 3;
            writeInt(this.packetBuffer, offset, number);
            offset += 4;
            this.packetBuffer[offset++] = this.lastGoodType;
            this.packetBuffer[offset++] = 0;
            this.packetBuffer[offset++] = 1;
            this.packetBuffer[offset++] = 2;
            this.packetBuffer[offset++] = 3;
            length = (short)(offset - 2);
            break;
         }
         case 143:
            offset = 3;
            writeInt(this.packetBuffer, offset, this.requestUnitId);
            offset += 4;
            this.packetBuffer[offset++] = 0;
            this.packetBuffer[offset++] = 1;
            this.packetBuffer[offset++] = 2;
            this.packetBuffer[offset++] = 3;
            length = (short)(offset - 2);
            break;
         // Only the type byte is written here. length 5 makes the checksum cover whatever byte 3
         // currently holds, stored at 4..7.
         case 151:
            length = 5;
            break;
         // The marker fills 3..6, but length 5 puts the checksum at 4..7 over byte 3.
         case 160:
            this.packetBuffer[3] = 0;
            this.packetBuffer[4] = 1;
            this.packetBuffer[5] = 2;
            this.packetBuffer[6] = 3;
            length = 5;
      }

      // The length field is big-endian, while the checksum below is stored least-significant byte
      // first.
      this.packetBuffer[1] = (byte)(length >> 8 & 255);
      this.packetBuffer[2] = (byte)(length & 255);
      // The checksum covers length - 4 bytes from index 3. For length 13 that is bytes 3..11,
      // stored at 12..15.
      int checksum = crc32(this.packetBuffer, 3, length - 4);
      this.packetBuffer[length - 1] = (byte)(checksum & 255);
      this.packetBuffer[length] = (byte)(checksum >> 8 & 255);
      this.packetBuffer[length + 1] = (byte)(checksum >> 16 & 255);
      this.packetBuffer[length + 2] = (byte)(checksum >> 24 & 255);
      this.connection.send(this.packetBuffer, length);
      // Callers get the value written in the length field, not the count of bytes filled.
      return length;
   }

   /**
    * Acts only when confirmed is true and gameState is 31 or 32. In both cases it clears
    * awaitingAnswer, calls enableIdleWatch and sends packet 35 for the selected battleList entry.
    * Any other state, or false, does nothing.
    */
   public final void cancelAnswer(boolean confirmed) {
      if(confirmed) {
         switch (this.gameState) {
            case 31:
               this.awaitingAnswer = false;
               this.enableIdleWatch();
               this.sendPacket(35);
               return;
            case 32:
               this.awaitingAnswer = false;
               this.enableIdleWatch();
               this.sendPacket(35);
               break;
            default:
               break;
         }
      }

   }

   /**
    * Scrolls text wider than maxWidth back and forth; textScrollDir holds the direction (1 outward, -1
    * back). Text that fits leaves textScrollX unchanged. After a pause of repeatDelay, the
    * offset moves 8 units per 1000 of paintTime.
    */
   private void scrollTextX(String text, int maxWidth) {
      int width;
      if((width = TextRenderer.stringWidth(text)) > maxWidth) {
         if(this.textScrollDir > 0) {
            if(this.lastUpdate + this.repeatDelay < this.paintTime) {
               // Example: width 150, maxWidth 100, repeatDelay 2000. At 3000 past lastUpdate the
               // offset is -1000 * 8 / 1000 = -8; at 8250 it reaches -50 and the check below
               // reverses direction. Until the pause ends, the offset keeps its previous value.
               this.textScrollX = -(int)(this.paintTime - this.lastUpdate - this.repeatDelay) * 8 / 1000;
            }

            if(width + this.textScrollX <= maxWidth) {
               this.textScrollX = maxWidth - width;
               this.textScrollDir = -1;
               this.lastUpdate = this.paintTime;
               return;
            }
         } else {
            if(this.lastUpdate + this.frameInterval < this.paintTime) {
               // Moving back starts from maxWidth - width, for example -50, and rises 8 units per
               // second. After about 6250 of movement it reaches 0 and turns outward again.
               this.textScrollX = maxWidth - width + (int)(this.paintTime - this.lastUpdate - this.repeatDelay) * 8 / 1000;
            }

            if(this.textScrollX >= 0) {
               this.textScrollX = 0;
               this.textScrollDir = 1;
               this.lastUpdate = this.paintTime;
               return;
            }
         }
      }

   }

   /**
    * Same scroll as scrollTextX, but with its own state (secondTextScrollX, secondTextScrollDir, lastFrameTime), so
    * a second line can scroll independently.
    */
   private void scrollSecondTextX(String text, int maxWidth) {
      int width;
      if((width = TextRenderer.stringWidth(text)) > maxWidth) {
         if(this.secondTextScrollDir > 0) {
            // The formula matches scrollTextX, measured from lastFrameTime instead of lastUpdate.
            if(this.lastFrameTime + this.repeatDelay < this.paintTime) {
               this.secondTextScrollX = -(int)(this.paintTime - this.lastFrameTime - this.repeatDelay) * 8 / 1000;
            }

            if(width + this.secondTextScrollX <= maxWidth) {
               this.secondTextScrollX = maxWidth - width;
               this.secondTextScrollDir = -1;
               this.lastFrameTime = this.paintTime;
               return;
            }
         } else {
            if(this.lastFrameTime + this.frameInterval < this.paintTime) {
               this.secondTextScrollX = maxWidth - width + (int)(this.paintTime - this.lastFrameTime - this.repeatDelay) * 8 / 1000;
            }

            if(this.secondTextScrollX >= 0) {
               this.secondTextScrollX = 0;
               this.secondTextScrollDir = 1;
               this.lastFrameTime = this.paintTime;
               return;
            }
         }
      }

   }

   /**
    * Vertical version: height is lines times lineHeight minus one lineGap, so the trailing gap is
    * not counted. Its state is textScrollY, textScrollYDir and textScrollYStart.
    */
   private void scrollTextVertically(String text, int maxHeight) {
      int lines;
      int height;
      // Example: if lineHeight returns 12, lineGap is 2 and the text has 5 lines, height is 58.
      // Against maxHeight 40 it scrolls to -18 and back.
      if((height = (lines = TextRenderer.lineCount(text)) * TextRenderer.lineHeight() - TextRenderer.lineGap) > maxHeight) {
         if(this.textScrollYDir > 0) {
            if(this.textScrollYStart + this.repeatDelay < this.paintTime) {
               this.textScrollY = -(int)(this.paintTime - this.textScrollYStart - this.repeatDelay) * 8 / 1000;
            }

            if(height + this.textScrollY <= maxHeight) {
               this.textScrollY = maxHeight - height;
               this.textScrollYDir = -1;
               this.textScrollYStart = this.paintTime;
               return;
            }
         } else {
            if(this.textScrollYStart + this.frameInterval < this.paintTime) {
               this.textScrollY = maxHeight - height + (int)(this.paintTime - this.textScrollYStart - this.repeatDelay) * 8 / 1000;
            }

            if(this.textScrollY >= 0) {
               this.textScrollY = 0;
               this.textScrollYDir = 1;
               this.textScrollYStart = this.paintTime;
               return;
            }
         }
      }

   }

   /**
    * A second vertical scroller, using secondTextScrollY, secondTextScrollYDir and animTime as its own state.
    */
   private void scrollSecondTextVertically(String text, int maxHeight) {
      int lines;
      int height;
      // Same height and timing as scrollTextVertically, measured from animTime.
      if((height = (lines = TextRenderer.lineCount(text)) * TextRenderer.lineHeight() - TextRenderer.lineGap) > maxHeight) {
         if(this.secondTextScrollYDir > 0) {
            if(this.animTime + this.repeatDelay < this.paintTime) {
               this.secondTextScrollY = -(int)(this.paintTime - this.animTime - this.repeatDelay) * 8 / 1000;
            }

            if(height + this.secondTextScrollY <= maxHeight) {
               this.secondTextScrollY = maxHeight - height;
               this.secondTextScrollYDir = -1;
               this.animTime = this.paintTime;
               return;
            }
         } else {
            if(this.animTime + this.frameInterval < this.paintTime) {
               this.secondTextScrollY = maxHeight - height + (int)(this.paintTime - this.animTime - this.repeatDelay) * 8 / 1000;
            }

            if(this.secondTextScrollY >= 0) {
               this.secondTextScrollY = 0;
               this.secondTextScrollYDir = 1;
               this.animTime = this.paintTime;
               return;
            }
         }
      }

   }

   // The bonus applies only when the first four slots hold units of one group.
   private void updateSharedBonus() {
      // Example: groups 3, 3, 3, 5 return at slot 3 with bonusId left at -1. The fifth slot never
      // affects the bonus.
      if(this.slotFighterIds[0] != 0 && this.slotFighterIds[1] != 0 && this.slotFighterIds[2] != 0 && this.slotFighterIds[3] != 0) {
         Unit first = (Unit)this.inventory.elementAt(this.slotFighterIds[0] - 1);
         int group = first.group;
         this.bonusId = -1;

         for(int slot = 1; slot < 4; ++slot) {
            if(group != ((Unit)this.inventory.elementAt(this.slotFighterIds[slot] - 1)).group) {
               return;
            }
         }

         this.bonusId = group;
      } else {
         this.bonusId = -1;
      }

   }

   /**
    * Applies the same four-slot check to an array of units and returns the group or -1. Whenever
    * all four entries are non-null it also resets bonusId to -1 as a side effect.
    */
   private int getSharedBonus(Unit[] units) {
      if(units[0] != null && units[1] != null && units[2] != null && units[3] != null) {
         Unit first = units[0];
         int group = first.group;
         this.bonusId = -1;

         for(int slot = 1; slot < 4; ++slot) {
            if(group != units[slot].group) {
               return -1;
            }
         }

         return group;
      } else {
         return -1;
      }
   }

   /**
    * Called once per tick on the splash screen. Without a key press the change comes at tick 100:
    * 80 ticks of display, then 20 of fading.
    */
   private void updateSplashScreen() {
      // After 80 ticks, or at once on any key, a 20-tick countdown in fadeCountdown starts;
      // splashTicks keeps counting during it.
      if(this.splashTicks >= 80L || this.anyKeyPressed) {
         this.fading = true;
      }

      if(this.fading) {
         this.needsRepaint = 1;
         --this.fadeCountdown;
      }

      if(this.fadeCountdown <= 0) {
         this.needsRepaint = 1;
         this.splashTicks = 0L;
         this.fadeCountdown = 20;
         this.fading = false;
         this.clearKeyStates();
         // Moves on to the banner screen and drops the splash image so its memory can be
         // reclaimed.
         this.gameState = 2;
         this.splashImage = null;
         System.gc();
      } else {
         ++this.splashTicks;
      }
   }

   /**
    * Same timing as updateSplashScreen. It ends in gameState 3 and releases both banner images.
    */
   private void updateBannerScreen() {
      if(this.splashTicks >= 80L || this.anyKeyPressed) {
         this.fading = true;
      }

      if(this.fading) {
         this.needsRepaint = 1;
         --this.fadeCountdown;
      }

      if(this.fadeCountdown <= 0) {
         this.needsRepaint = 1;
         this.splashTicks = 0L;
         this.fadeCountdown = 20;
         this.fading = false;
         this.clearKeyStates();
         this.gameState = 3;
         this.topBanner = null;
         this.bottomBanner = null;
         System.gc();
      } else {
         ++this.splashTicks;
      }
   }

   /**
    * Has no fade. After 80 ticks, or at once on a key press, it loads the game and menu resources
    * before the menu is shown.
    */
   private void finishLoading() {
      if(this.splashTicks >= 80L || this.anyKeyPressed) {
         this.needsRepaint = 1;
         this.splashTicks = 0L;
         this.clearKeyStates();
         this.screenId = 0;
         this.loadGameResources();
         this.loadMenuResources();
         // With saved records the menu opens in gameState 4 with the connect entry (2) selected.
         // Otherwise it goes to gameState 5.
         if(this.recordCount > 0) {
            this.screenId = 2;
            this.gameState = 4;
         } else {
            this.gameState = 5;
         }

         this.background = null;
         System.gc();
      } else {
         ++this.splashTicks;
      }
   }

   /**
    * Processes at most one of each key group per call. Each handled group calls clearKeyStates, so
    * later checks in the same call see the flags cleared.
    */
   private void handleMenuInput() {
      this.needsRepaint = 1;
      if(!this.exiting) {
         if(this.upPressed || this.num2Pressed) {
            this.needsRepaint = 1;
            // The selection wraps: up from 0 goes to 3 and down from 3 goes to 0.
            --this.screenId;
            if(this.screenId < 0) {
               this.screenId = 3;
            }

            this.clearKeyStates();
         }

         if(this.downPressed || this.num8Pressed) {
            this.needsRepaint = 1;
            ++this.screenId;
            if(this.screenId > 3) {
               this.screenId = 0;
            }

            this.clearKeyStates();
         }

         if(this.num5Pressed || this.firePressed || this.rightSoftPressed) {
            this.needsRepaint = 1;
            // serviceRepaints blocks until pending paints finish, so the current screen is drawn
            // before a form opens or a connection is made.
            this.repaint();
            this.serviceRepaints();
            switch (this.screenId) {
               case 0:
                  this.midlet.showForm(this.screenLabels[0], this.profileName, this.screenId, this.commandLabels[0], this.commandLabels[1]);
                  break;
               case 1:
                  this.midlet.showForm(this.screenLabels[1], this.password, this.screenId, this.commandLabels[0], this.commandLabels[1]);
                  break;
               case 2:
                  this.enableIdleWatch();
                  this.repaint();
                  this.serviceRepaints();
                  // A non-zero result from connect means failure. The connection is stopped,
                  // closed and dropped, menuState becomes 12 and exiting is cleared.
                  if(this.connect() != 0) {
                     this.connection.running = false;
                     this.connection.busy = false;
                     this.connection.close();
                     this.connection = null;
                     this.menuState = 12;
                     this.exiting = false;
                  } else {
                     this.menuState = 0;
                     this.connection.running = true;
                     // On success the connection is marked running and the login packet 2 is sent
                     // with the current profile name, password and avatar.
                     this.sendPacket(2);
                  }
                  break;
               case 3:
                  // Entry 3 resets the selection and switches to gameState 5, the screen
                  // finishLoading uses when there are no saved records.
                  this.screenId = 0;
                  this.gameState = 5;
                  break;
               default:
                  break;
            }

            this.clearKeyStates();
         }

         // The exit key is checked after the others, so an exit pressed together with fire still
         // quits after the menu action.
         if(this.exitPressed) {
            this.repaint();
            this.serviceRepaints();
            this.midlet.quit();
         }
      } else {
         // While exiting, keys are left alone and only the animation frame advances.
         this.advanceAnimFrame();
      }

   }

}
