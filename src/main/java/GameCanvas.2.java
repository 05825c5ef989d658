import java.io.DataInputStream;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
extends Canvas
implements Runnable {

    public I_Fighters fighters = null;
    public Thread gameThread = null;
    public boolean running = false;
    public boolean paused2 = false;
    /**
     * 定时器
     */
    private Timer timer;
    private AppHub timerTask;

    private String[] labels = new String[53];

    public long lastTick = 0L;
    private long nextActionTime2;

    private int nextState = 0;

    public RecordStore recordStore = null;
    public int recordCount = 0;

    public byte code = 0;
    public byte[] saveData = null;

    public String[] helpTexts = null;
    public String[] helpTexts2 = null;

    private String serverFileName = "text/server.txt";
    private String commonPakName = "commonres.pak";
    private String mainPakName = "mainres.pak";
    private String menuPakFile = "menu.pak";
    private String battlePakFile = "battle.pak";
    private String imoneBattlePakName = "imone_battle.pak";
    private String level1PakName = "level1.pak";
    private String level2PakName = "level2.pak";
    private String helpPakName = "/res/help.pak";

    private int menuIndex;
    private String[] labels2 = new String[55];
    private long frameTime2 = 0L;
    private long interval = 2000L;
    private long elapsed = 0L;
    private long lastUpdate = 0L;
    private Image background2;

    private Image background = null;
    private Image[] barImages = new Image[4];

    //layouts
    private Layout mainLayout = null;
    private Layout boxPanel = null;
    private Layout panelSprites = null;
    private Layout layout = null;

    private Layout menuLayout = null;
    private Layout bottomMenu = null;
    private Layout buttonPanel = null;
    private Image cursorImage = null;
    private Image barBack = null;


    public short[] srcX = null, srcY = null, srcWidth = null;
    public short[] barSizes = null;
    private Image fontImage = null;

    public byte[] offsetX = new byte[5], offsetY = new byte[5], tileW = new byte[5], heights = new byte[5];
    public Font smallFont;
    public Font font;
    public String infoLine1 = null, infoLine2 = null, infoLine3 = null,
            infoLine4 = null, infoLine5 = null, infoLine6 = null, infoLine7 = null;

    private int gradientWidth = 0;
    private int panelY = 0;

    private boolean checked1 = false;
    private boolean checked2 = false;
    private boolean checked3 = false;
    private boolean checked4 = false;

    private int[][] lineBreaks = new int[50][];
    private int[] chatIds = new int[50];


    public Vector entries = new Vector();

    private Image iconImage = null;

    /**
     * 显示步骤
     */
    private int displayStep = 0;

    public Vector items = new Vector();

    private Image[] buttonImages = new Image[3];

    private Image iconImage2 = null;

    public int[] coordX = new int[5], coordY = new int[5], coordW = new int[5], coordH = new int[5];

    public Vector choices = new Vector();

    public Slot[] events = null;
    public String message;

    public Image[] icons = new Image[2];

    public Image[] digitImages = new Image[6];

    public int cardY = 0;
    public int difficulty = 0;

    private Image bannerImage = null;
    private Layout barLayout = null;

    private Layout choiceLayout = null;

    public Effect leftTrack = null;
    public Effect effectSheet = null;

    public Vector battles = new Vector();

    private int cursor = 0;

    public String[] menuItems = null;

    private Layout bossSprite = null;

    private Image[] arrowImages = new Image[2];

    private String[] dialogLines = null;
    private int[][] dialogData = null;
    private int[] dialogIds = null;
    private int dialogPos = 0;
    private int dialogCount = 0;
    public String enemyName = "";

    public String extraText = "";

    public String infoTextC = "";
    public String maskedSecret = "";

    public int level = 1;

    public int agility = 50;
    public int baseSpirit = 30;
    public int[] stats = new int[5];

    private int transition = 0;

    private String[] alertTexts = new String[12];
    private int[][] stringData = new int[12][];

    private int flags = 0;
    private int optionBit1 = 0;
    private int hintsFlag = 0;
    private int extraFlag = 0;
    private String serverHost = "192.168.7.10";
    private int serverPort = 20002;
    public Connection connection = null;
    public boolean busy2 = false;
    public int volumeLevel = 80;

    public VolumeControl[] volumeControls = new VolumeControl[GameCanvas.soundSlotCount];
    public Player[] audioPlayers = new Player[GameCanvas.soundSlotCount];
    public int coins2 = 0;
    public Image blinkImage = null;
    public Image creditsImage = null;

    private void loadResources() {
        try {
            //------------ INIT STRINGS ------------ 初始化文本信息
            ResourceLoader.open(mainPakName, (byte) 21, ((Object) this).getClass());
            String s = TextRenderer.decodeText(ResourceLoader.readEntry());
            // Each label must end in "\n". If the text has fewer lines than the array, indexOf
            // returns -1, substring throws, and the catch at the end skips everything loaded after
            // this point.
            for (int i = 0; i < labels.length; i++) {
                int i2 = s.indexOf("\n");
                labels[i] = s.substring(0, i2);
                s = s.substring(i2 + 1, s.length());
            }
            s = TextRenderer.decodeText(ResourceLoader.readEntry());
            for (int i = 0; i < labels2.length; i++) {
                int i2 = s.indexOf("\n");
                labels2[i] = s.substring(0, i2);
                s = s.substring(i2 + 1, s.length());
            }

            s = TextRenderer.decodeText(ResourceLoader.readEntry());
            for (int i = 0; i < alertTexts.length; i++) {
                int i2 = s.indexOf("\n");
                alertTexts[i] = s.substring(0, i2);
                s = s.substring(i2 + 1, s.length());
            }

            byte[] data = ResourceLoader.readEntry();
            iconImage = Image.createImage(data, 0, data.length);

            data = ResourceLoader.readEntry();
            fontImage = Image.createImage(data, 0, data.length);

            data = ResourceLoader.readEntry();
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
            loadEffects(0);
            loadEffects(1);
            loadEffects(2);
            loadEffects(3);

            data = ResourceLoader.readEntry();
            icons[0] = Image.createImage(data, 0, data.length);
            data = ResourceLoader.readEntry();
            icons[1] = Image.createImage(data, 0, data.length);

            data = ResourceLoader.readEntry();
            buttonImages[0] = Image.createImage(data, 0, data.length);
            data = ResourceLoader.readEntry();
            buttonImages[1] = Image.createImage(data, 0, data.length);
            data = ResourceLoader.readEntry();
            buttonImages[2] = Image.createImage(data, 0, data.length);

            data = ResourceLoader.readEntry();
            blinkImage = Image.createImage(data, 0, data.length);

            data = ResourceLoader.readEntry();
            creditsImage = Image.createImage(data, 0, data.length);

            ResourceLoader.close();
            System.gc();

            //------------ INIT SERVER SETTINGS ------------ 初始化服务器地址
            StringBuffer stringBuffer = new StringBuffer();
            // getResourceAsStream resolves this relative path against the class's package.
            DataInputStream dataInputStream = new DataInputStream(((Object) this).getClass().getResourceAsStream(serverFileName));
            byte value;
            try {
                // reads until the end of the stream throws
                while (true) {
                    value = dataInputStream.readByte();
                    stringBuffer.append(TextRenderer.decodeByte(value));
                }
            } catch (Exception e) {

            }
            dataInputStream.close();
            String s2 = stringBuffer.toString();
            // first line is the host, second line the port
            boolean readingHost = true;
            // The loop bound only caps the number of passes. The first pass takes the host and the
            // second parses the port and breaks. Both lines must end in "\r\n", or the -1 from
            // indexOf makes substring throw and commonres.pak is never read.
            for (int i = 0; i < alertTexts.length; i++) {
                int i2 = s2.indexOf("\r\n");
                if (!readingHost) {
                    serverPort = Integer.parseInt(s2.substring(0, i2));
                    break;
                }
                serverHost = s2.substring(0, i2);
                s2 = s2.substring(i2 + 2, s2.length());
                readingHost = false;
            }

            // From here on, each readEntry call takes the next entry in file order. The numbered
            // comments give each entry's position in commonres.pak and must stay in step with the
            // pak.
            ResourceLoader.open(commonPakName, (byte) 21, ((Object) this).getClass());

            // 初始化背景
            data = ResourceLoader.readEntry(); //commonres.pak  0
            background = Image.createImage(data, 0, data.length);

            for (int i = 0; i < 4; i++) {
                data = ResourceLoader.readEntry(); //commonres.pak  1,2,3,4
                barImages[i] = Image.createImage(data, 0, data.length);
            }

            // 初始化mainLayout
            data = ResourceLoader.readEntry();//commonres.pak  5
            Image image = Image.createImage(data, 0, data.length);
            data = ResourceLoader.readEntry();//commonres.pak  6
            mainLayout = new Layout(image, data);

            // 初始化boxPanel
            data = ResourceLoader.readEntry();//commonres.pak  7
            image = Image.createImage(data, 0, data.length);
            data = ResourceLoader.readEntry();//commonres.pak  8
            boxPanel = new Layout(image, data);

            // 初始化panelSprites
            data = ResourceLoader.readEntry();//commonres.pak  9
            image = Image.createImage(data, 0, data.length);
            data = ResourceLoader.readEntry();//commonres.pak  10
            panelSprites = new Layout(image, data);

            // 初始化layout
            data = ResourceLoader.readEntry();//commonres.pak  11
            image = Image.createImage(data, 0, data.length);
            data = ResourceLoader.readEntry();//commonres.pak  12
            layout = new Layout(image, data);

            // 初始化menuLayout
            data = ResourceLoader.readEntry();//commonres.pak  13
            image = Image.createImage(data, 0, data.length);
            data = ResourceLoader.readEntry();//commonres.pak  14
            menuLayout = new Layout(image, data);

            // 初始化 bottomMenu
            data = ResourceLoader.readEntry();//commonres.pak  15
            image = Image.createImage(data, 0, data.length);
            data = ResourceLoader.readEntry();//commonres.pak  16
            bottomMenu = new Layout(image, data);

            // 初始化buttonPanel
            data = ResourceLoader.readEntry();//commonres.pak  17
            image = Image.createImage(data, 0, data.length);
            data = ResourceLoader.readEntry();//commonres.pak  18
            buttonPanel = new Layout(image, data);

            data = ResourceLoader.readEntry(); //commonres.pak  19
            cursorImage = Image.createImage(data, 0, data.length);

            data = ResourceLoader.readEntry();//commonres.pak  20
            barBack = Image.createImage(data, 0, data.length);

            // entry count, then 5 bytes per entry: index and four values
            data = ResourceLoader.readEntry(); //commonres.pak  21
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

            //bossSprite
            data = ResourceLoader.readEntry();//commonres.pak  22
            image = Image.createImage(data, 0, data.length);
            data = ResourceLoader.readEntry();//commonres.pak  23
            bossSprite = new Layout(image, data);

            ResourceLoader.close();

            System.gc();
            // Clears the wrap caches for all 50 slots before the alert texts are wrapped into
            // stringData.
            for (int i = 0; i < 50; i++) {
                lineBreaks[i] = null;
                chatIds[i] = 0;
            }
            for (int i = 0; i < alertTexts.length; i++) {
                // font must already be set, and alertTexts must already be filled from mainres.pak
                // above. Each alert text is wrapped to a width of 156.
                wrapTextLines(alertTexts[i], font, 0, stringData, i, 156);
            }
            return;
        } catch (Exception ex) {
        }
    }

    private void loadHelpText() {
        try {
            int i = 0;
            ResourceLoader.open(helpPakName, (byte) 21, ((Object) this).getClass());
            infoLine1 = TextRenderer.decodeText(ResourceLoader.readEntry()).trim();
            infoLine2 = TextRenderer.decodeText(ResourceLoader.readEntry()).trim();
            infoLine3 = TextRenderer.decodeText(ResourceLoader.readEntry()).trim();
            infoLine4 = TextRenderer.decodeText(ResourceLoader.readEntry()).trim();
            infoLine5 = TextRenderer.decodeText(ResourceLoader.readEntry()).trim();
            infoLine6 = TextRenderer.decodeText(ResourceLoader.readEntry()).trim();
            infoLine7 = TextRenderer.decodeText(ResourceLoader.readEntry()).trim();
            ResourceLoader.close();
            System.gc();
            return;
        } catch (Exception ex) {
        }
    }

    private void loadMenuResources() {
        try {
            ResourceLoader.open(menuPakFile, (byte) 21, ((Object) this).getClass());
            byte[] data = ResourceLoader.readEntry();
            iconImage2 = Image.createImage(data, 0, data.length);
            data = ResourceLoader.readEntry();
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
                data = ResourceLoader.readEntry();
                digitImages[i] = Image.createImage(data, 0, data.length);
            }
            data = ResourceLoader.readEntry();
            // The music goes into player slot 0, which unloadLevel closes again.
            loadMidi(data, 0, audioPlayers, volumeControls, volumeLevel);
            ResourceLoader.close();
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
            ResourceLoader.open(battlePakFile, (byte) 21, ((Object) this).getClass());
            setDisplayStep(0);
            menuItems = new String[4];
            String s = TextRenderer.decodeText(ResourceLoader.readEntry());
            for (int i = 0; i < menuItems.length; i++) {
                int i2 = s.indexOf("\n");
                menuItems[i] = s.substring(0, i2);
                s = s.substring(i2 + 1, s.length());
            }

            setDisplayStep(50);

            byte[] data;
            Image image;

            data = ResourceLoader.readEntry();
            image = Image.createImage(data, 0, data.length);
            data = ResourceLoader.readEntry();
            barLayout = new Layout(image, data);

            data = ResourceLoader.readEntry();
            image = Image.createImage(data, 0, data.length);
            data = ResourceLoader.readEntry();
            choiceLayout = new Layout(image, data);

            data = ResourceLoader.readEntry();
            arrowImages[0] = Image.createImage(data, 0, data.length);
            data = ResourceLoader.readEntry();
            arrowImages[1] = Image.createImage(data, 0, data.length);
            ResourceLoader.close();
            System.gc();

            dialogLines = new String[5];
            dialogData = new int[5][];
            dialogIds = new int[5];
            dialogPos = 0;
            dialogCount = 0;
            gradientWidth = 160;
            panelY = 57;
            // smallFont must be set before battle resources load, because its height sizes the
            // gradient.
            buildGradient(gradientWidth, smallFont.getHeight(), 0x4c4c4c);
            // Caps coins2 at the number of items the player can currently use. An item counts if
            // its kind is 10 or more and its level, spirit and agility requirements are met, with
            // stats[4] adding to spirit and stats[3] to agility. For example, coins2=3 with two
            // usable items leaves 2. A coins2 of 0 or less is left unchanged.
            if (coins2 > 0) {
                // count the items the player currently meets the requirements for
                int i = 0;
                for (int i2 = 0; i2 < items.size(); i2++) {
                    Item item = (Item) items.elementAt(i2);
                    if (item.kind >= 10 && item.requiredLevel <= level && item.requiredSpirit <= baseSpirit + stats[4] && item.requiredAgility <= agility + stats[3])
                        i++;
                }
                if (i < coins2) {
                    coins2 = i;
                }
            }
            return;
        } catch (Exception ex) {
        }
    }

    private void loadLevel(int i) {
        try {
            // 1 selects level1.pak, and any other value selects level2.pak.
            if (i == 1) {
                ResourceLoader.open(level1PakName, (byte) 21, ((Object) this).getClass());
            } else {
                ResourceLoader.open(level2PakName, (byte) 21, ((Object) this).getClass());
            }
            byte[] data = ResourceLoader.readEntry();
            bannerImage = Image.createImage(data, 0, data.length);
            ResourceLoader.close();
            // The old effect sheets are dropped and collected before the new ones are decoded, so
            // both sets never have to be in memory at once.
            leftTrack = null;
            effectSheet = null;
            System.gc();
            ResourceLoader.open(imoneBattlePakName, (byte) 21, ((Object) this).getClass());
            data = ResourceLoader.readEntry();
            Image image = Image.createImage(data, 0, data.length);
            data = ResourceLoader.readEntry();
            leftTrack = new Effect(image, data, 30);
            data = ResourceLoader.readEntry();
            leftTrack.setFrames(data);
            // Reads one sequence entry per slot. This count must match the 30 passed to the Effect
            // constructor and the number of entries in the pak.
            for (int j = 0; j < 30; j++) {
                data = ResourceLoader.readEntry();
                leftTrack.setSequence(j, data);
            }
            data = ResourceLoader.readEntry();
            image = Image.createImage(data, 0, data.length);
            data = ResourceLoader.readEntry();
            effectSheet = new Effect(image, data, 1);
            data = ResourceLoader.readEntry();
            effectSheet.setFrames(data);
            data = ResourceLoader.readEntry();
            effectSheet.setSequence(0, data);
            ResourceLoader.close();
            System.gc();
            return;
        } catch (Exception ex) {
        }
    }

    private void setDisplayStep(int i) {
        displayStep = i;
        repaint();
        // serviceRepaints blocks until the pending paint finishes. That makes the step visible
        // even though loading runs on the calling thread.
        serviceRepaints();
    }

    /**
     * Writes the option flags and three strings to record 1.
     */
    private void saveGame() {
        code = 0;
        // Packs the four option flags into the low bits, one bit each, from flags up to extraFlag.
        // For example, flags=1, optionBit1=0, hintsFlag=1 and extraFlag=0 give 0b0101 = 5. Only
        // bit 0 of each field is kept, so any other value saves as its lowest bit.
        code = (byte) (1 & flags | (1 & optionBit1) << 1 | (1 & hintsFlag) << 2 | (1 & extraFlag) << 3);
        byte[] bytes2 = toUtfBytes(enemyName);
        byte[] bytes3 = toUtfBytes(infoTextC);
        byte[] bytes4 = toUtfBytes(extraText);
        saveData = new byte[4 + bytes2.length + bytes3.length + bytes4.length];
        saveData[0] = code;
        // The record starts with a 4-byte header: the code, then one length byte per string.
        // loadGame reads each length back unsigned, so only lengths 0 to 255 round-trip.
        saveData[1] = (byte) bytes2.length;
        saveData[2] = (byte) bytes3.length;
        saveData[3] = (byte) bytes4.length;
        // The strings follow the header back to back, in the same order as the length bytes. For
        // example, lengths 3, 0 and 5 put the strings at offsets 4, 7 and 7, and the record is 12
        // bytes long.
        System.arraycopy(bytes2, 0, saveData, 4, bytes2.length);
        System.arraycopy(bytes3, 0, saveData, 4 + bytes2.length, bytes3.length);
        System.arraycopy(bytes4, 0, saveData, 4 + bytes2.length + bytes3.length, bytes4.length);
        try {
            // The first save adds the record and later saves overwrite record 1. This relies on
            // the store's first added record getting id 1, which is the id loadGame reads.
            if (recordCount == 0) {
                recordStore.addRecord(saveData, 0, saveData.length);
                recordCount++;
            } else {
                recordStore.setRecord(1, saveData, 0, saveData.length);
            }
        } catch (Exception ex) {
        }
    }

    private void loadGame() {
        try {
            // If reading fails or no record exists yet, saveData becomes null and every option and
            // string keeps its current value.
            saveData = recordStore.getRecord(1);
        } catch (Exception ex) {
            saveData = null;
        }
        if (saveData != null) {
            // Unpacks the same bit layout that saveGame writes, then mirrors each bit into its
            // checked field.
            code = (byte) (0xff & saveData[0]);
            flags = (1 & code);
            optionBit1 = (2 & code) >> 1;
            hintsFlag = (4 & code) >> 2;
            extraFlag = (8 & code) >> 3;
            checked1 = flags != 0;
            checked2 = optionBit1 != 0;
            checked3 = hintsFlag != 0;
            checked4 = extraFlag != 0;
            byte[] bytes2 = new byte[0xff & saveData[1]];
            byte[] bytes3 = new byte[0xff & saveData[2]];
            byte[] bytes4 = new byte[0xff & saveData[3]];
            System.arraycopy(saveData, 4, bytes2, 0, bytes2.length);
            System.arraycopy(saveData, 4 + bytes2.length, bytes3, 0, bytes3.length);
            System.arraycopy(saveData, 4 + bytes2.length + bytes3.length, bytes4, 0, bytes4.length);
            enemyName = readUtf(bytes2);
            // infoTextC is stored on every save but restored only when bit 3 is set. Otherwise it
            // and its mask are cleared, so the saved text is discarded.
            if (checked4) {
                infoTextC = readUtf(bytes3);
            }
            extraText = readUtf(bytes4);
            if (checked4) {
                // The masked copy has one '*' per character of infoTextC, so a 6-character text
                // becomes "******".
                StringBuffer stringBuffer = new StringBuffer(infoTextC.length());
                for (int i = 0; i < infoTextC.length(); i++)
                    stringBuffer.append("*");
                maskedSecret = stringBuffer.toString();
            } else {
                infoTextC = "";
                maskedSecret = "";
            }
        }
    }

    private void unloadLevel() {
        try {
            iconImage2 = null;
            clearStringCaches();
            clearInfoStrings();
            for (int i = 0; i < 6; i++) {
                digitImages[i] = null;
            }
            closePlayer(0, audioPlayers);
            System.gc();
            return;
        } catch (Exception ex) {
        }
    }

    private void unloadBattle() {
        try {
            iconImage2 = null;
            barLayout = null;
            leftTrack = null;
            entries.removeAllElements();
            choices.removeAllElements();
            battles.removeAllElements();
            events = null;
            dialogLines = null;
            dialogData = null;
            dialogIds = null;
            dialogPos = 0;
            dialogCount = 0;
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
        infoLine1 = null;
        infoLine2 = null;
        infoLine3 = null;
        infoLine4 = null;
        infoLine5 = null;
        infoLine6 = null;
        infoLine7 = null;
        System.gc();
    }

    public final void start2() {
        gameThread = new Thread(this);
        // running is set before start so the new thread's loop sees it as true from its first
        // check.
        running = true;
        gameThread.start();
    }

    public final void stop2() {
        running = false;
        gameThread = null;
        // This requires timer to be set. It is nulled afterwards.
        timer.cancel();
        timer = null;
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        releasePlayers(audioPlayers);
    }

    public final void resetState() {
        transition = 1;
        menuIndex = 2;
        nextState = 4;
        busy2 = false;
        // The connection's flags are cleared before stop() is called, and the field is then
        // nulled. This requires connection to be non-null.
        connection.active = false;
        connection.running = false;
        connection.stop();
        connection = null;
    }


}

/**
 * A holder of six ints, all starting at 0. loadBattleResources creates six of these as events.
 */
final class Slot {

    public int first;
    public int second;
    public int third;
    public int fourth;
    public int fifth;
    public int sixth;

    public Slot() {
        first = 0;
        second = 0;
        third = 0;
        fourth = 0;
        fifth = 0;
        sixth = 0;
    }
}
