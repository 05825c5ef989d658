import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    public I_Fighters fighters = null;

    public Thread gameThread = null;

    public boolean running = false;

    private String exitUrl = "";
    private String statusText = "";
    private String[] labels = new String[0x35];

    private int countdown = 20;
    private boolean animated = false;

    public long frameTime = 0L;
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

    public int recordCount = 0;
    public byte code = (byte) 0;
    public RecordStore recordStore2 = null;

    private int menuIndex;
    private int menuIndex2;
    private String[] labels2 = new String[0x37];

    private int scrollX = 0;
    private int animStep2 = 1;
    private long frameTime2 = 0L;
    private long scrollDelay = 2000L;
    private long interval = 2000L;
    private int scrollZOffset = 0;

    private int scrollOffset = 0;
    private int animStep = 1;
    private int scrollDir = 1;

    private long elapsed = 0L;
    private long lastUpdate = 0L;

    private Image logoTop;
    private Image logoBottom;
    private Image frameImage;
    private Image background;
    private Image cursorImage = null;

    public Font smallFont;
    public Font font;

    private int pageIndex = 0;
    private int lineSpacing = 2;
    private int panelWidth = 0;
    private int panelHeight = 0;
    private int scrollOffset2 = 0;
    private int contentHeight = 0;
    private int scrollOffset3 = 0;
    private String[] chatLines = new String[50];
    private String[] chatNames = new String[50];
    private int[][] lineBreaks = new int[0x32][];
    public int selectedIndex = 0;
    private int chatCount = 0;
    private int chatLineCount = 0;

    public Vector items = new Vector();
    public int firstIndex = 0;
    public int firstCardIndex = 0;
    public int cardCount = 0;
    /**
     * There are five equip slots. slotIds and equipSlots hold 1-based item indexes with 0 for
     * empty. After refreshSlots, slotKeys holds item keys with -1 for empty.
     */
    private int[] slotIds = new int[5];
    private int[] slotKeys = new int[5];
    private int[] equipSlots = new int[5];
    private short[][] bonusTable = (short[][]) null;
    /**
     * -1 means the equipped items form no set.
     */
    private int bonusKey = -1;
    private int bonus = 0;
    private int expectedGoods = 0;
    private int loadStep = 0;
    private String confirmText = null;
    public Vector menuItems2 = new Vector();
    public Vector archiveItems = new Vector();
    public boolean finished = false;
    public boolean inSubMenu = false;
    public int chatScroll = 0;
    public int cardTotal = 0;
    public int colCount = 0;
    public int mode = 0;
    public int canvasWidth;
    public int canvasHeight;

    private int cursor = 0;

    public String enemyName = "";
    public String extraText = "";

    public String infoTextC = "";
    public int leftTarget = 0;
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
    public int bonusB = 0;
    /**
     * Summed equipment stats in the order strength, agility, stamina, speed, spirit.
     */
    public int[] stats = new int[5];
    private int actionLock = 0;
    private int transition = 0;
    private long currentTime = 0L;
    public Connection connection = null;
    public boolean busy2 = false;
    private Vector draftsList = new Vector(0);
    public int dialogIndex = 0;
    public Vector dialogs = new Vector(0);
    public byte codeByte = (byte) 0;

    // Moves the text offset back and forth when the text is wider than the given width
	private void scrollTextTo(String text, int i)
    {
        int text_len = TextRenderer.charCount(text);
        // Text width in pixels is the character count times the cell width, minus the spacing
        // after the last character. With 10 characters, a 6 px cell and 1 px spacing this gives 59
        // px. Only text wider than i scrolls.
        int text_size = (text_len * TextRenderer.charWidth() - TextRenderer.charSpacing);
        if (text_size > i)
        {
            if (this.scrollDir > 0)
            {
                if (this.lastUpdate + this.scrollDelay < this.currentTime)
                    this.scrollOffset = -((int)(this.currentTime - this.lastUpdate - this.scrollDelay) * 8) / 1000;

                // Once the right edge of the text reaches width i, the offset is clamped there,
                // the direction reverses and the pause timer restarts. For 59 px of text in 40 px
                // this stops at -19.
                if (this.scrollOffset + text_size <= i)
                {
                    this.scrollOffset = i - text_size;
                    this.scrollDir = -1;
                    this.lastUpdate = this.currentTime;
                }
            }
            else
            {
                if (this.lastUpdate + this.interval < this.currentTime)
                    this.scrollOffset = i - text_size + (int) (this.currentTime - this.lastUpdate - this.scrollDelay) * 8 / 1000;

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
        int key = ((Item) this.items.elementAt(this.slotIds[0] - 1)).setId;
        // bonusKey stays -1 unless all four items share one setId.
        this.bonusKey = -1;
        for (int t = 1; t < 4; ++t)
        {
            int other = ((Item) this.items.elementAt(this.slotIds[t] - 1)).setId;
            if (key != other)
                return;
        }

        this.bonusKey = key;
    }

    private int matchKeyOf(Item[] items)
    {
        Item first;
        // This applies the same four-entry rule as updateMatchKey, but to an array. The result is
        // returned, not stored. bonusKey is still set to -1 whenever all four entries are
        // non-null.
        if (items[0] == null || items[1] == null || items[2] == null || items[3] == null)
            return -1;

        int key = (first = items[0]).setId;
        this.bonusKey = -1;
        for (int t = 1; t < 4; ++t)
        {
            Item other;
            if ((key != (other = items[t]).setId))
                return -1;
        }

        return key;
    }

    private void tickCountdownA()
    {
        // The screen ends after 80 frames or on any key. The countdown below then runs for 20 more
        // frames before the switch.
        if (this.frameTime >= 80L || this.anyKeyDown)
            this.animated = true;

        if (this.animated)
        {
            this.actionLock = 1;
            --this.countdown;
        }

        // At the end the counters are reset for the next timed screen, the state moves to 2 and
        // frameImage is dropped so System.gc can reclaim it.
        if (this.countdown <= 0)
        {
            this.actionLock = 1;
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

    private void tickCountdownB()
    {
        if (this.frameTime >= 80L || this.anyKeyDown)
            this.animated = true;

        if (this.animated)
        {
            this.actionLock = 1;
            --this.countdown;
        }

        // At the end the state moves to 3 and both logo images are released for System.gc.
        if (this.countdown <= 0)
        {
            this.actionLock = 1;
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

    private void tickToNextState()
    {
        // This screen stays until 80 frames pass or a key is pressed, without the extra 20-frame
        // countdown used by the earlier screens.
        if (this.frameTime < 80L && !this.anyKeyDown)
        {
            ++this.frameTime;
            return;
        }

        this.actionLock = 1;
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

    private void handleMenuInput()
    {
        this.actionLock = 1;

        // While busy2 is set, input is ignored and only the animation advances.
        if (!this.busy2)
        {
            if (this.keyUp || this.key2)
            {
                this.actionLock = 1;
                --this.menuIndex;
                // Entries wrap around 0 to 3.
                if (this.menuIndex < 0)
                    this.menuIndex = 3;

                this.clearKeys();
            }

            if (this.downKey || this.downAltPressed)
            {
                this.actionLock = 1;
                ++this.menuIndex;
                if (this.menuIndex > 3)
                    this.menuIndex = 0;

                this.clearKeys();
            }

            if (this.fireKeyAlt || this.fireHeld || this.fireKey)
            {
                this.actionLock = 1;
                // Forces the pending repaint to finish, so the screen is updated before the
                // blocking calls below.
                this.repaint();
                this.serviceRepaints();
                switch (this.menuIndex)
                {
                    case 0:
                    {
                        this.fighters.showForm(this.labels[0], this.enemyName, this.menuIndex, this.labels2[0], this.labels2[1]);
                        break;
                    }

                    case 1:
                    {
                        this.fighters.showForm(this.labels[1], this.infoTextC, this.menuIndex, this.labels2[0], this.labels2[1]);
                        break;
                    }

                    case 2:
                    {
                        this.enableOnline();
                        this.repaint();
                        this.serviceRepaints();
                        // A result of 0 means connected. Any other value discards the connection
                        // and switches to transition 12.
                        if (this.connectServer() == 0)
                        {
                            this.transition = 0;
                            this.connection.active = true;
                            this.buildPacket(2);
                        }
                        else
                        {
                            this.connection.active = false;
                            this.connection.connected = false;
                            this.connection.close();
                            // connection is set to null here, so any later use must test for null.
                            this.connection = null;
                            this.transition = 12;
                            this.busy2 = false;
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

    private void handleSimpleMenu()
    {
        if (this.keyUp || this.key2)
        {
            this.actionLock = 1;
            --this.menuIndex;
            // This menu wraps around 0 to 2.
            if (this.menuIndex < 0)
                this.menuIndex = 2;

            this.clearKeys();
        }

        if (this.downKey || this.downAltPressed)
        {
            this.actionLock = 1;
            ++this.menuIndex;
            if (this.menuIndex > 2)
                this.menuIndex = 0;

            this.clearKeys();
        }

        if (this.fireKeyAlt || this.fireHeld || this.fireKey)
        {
            this.actionLock = 1;
            this.clearKeys();
            switch (this.menuIndex)
            {
                case 0:
                {
                    this.fighters.showForm(this.labels[0], this.enemyName, this.menuIndex, this.labels2[0], this.labels2[1]);
                    break;
                }

                case 1:
                {
                    this.fighters.showForm(this.labels[1], this.infoTextC, this.menuIndex, this.labels2[0], this.labels2[1]);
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
            this.actionLock = 1;
            this.repaint();
            this.serviceRepaints();
            this.clearKeys();
            // Back returns to state 4 with the last entry of that menu selected.
            this.menuIndex = 3;
            this.nextState = 4;
        }
    }

    private void handleStatMenu()
    {
        this.actionLock = 1;

        if (!this.busy2)
        {
            if (this.keyUp || this.key2)
            {
                this.actionLock = 1;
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
                this.actionLock = 1;
                ++this.menuIndex;
                if (this.menuIndex == 49)
                    ++this.menuIndex;

                if (this.menuIndex > 50)
                    this.menuIndex = 0x30;

                this.clearKeys();
            }

            // Left and the downHeld keys cycle leftTarget through 0 to 5, but only while entry 48
            // is selected. Fire on 48 steps it forward in the same way.
            if ((this.keyLeft || this.key4) && this.menuIndex == 0x30)
            {
                this.actionLock = 1;
                --this.leftTarget;
                if (this.leftTarget < 0)
                    this.leftTarget = 5;

                this.clearKeys();
            }

            if ((this.downHeld || this.downPressed) && this.menuIndex == 0x30)
            {
                this.actionLock = 1;
                ++this.leftTarget;
                if (this.leftTarget > 5)
                    this.leftTarget = 0;

                this.clearKeys();
            }

            if (this.fireKeyAlt || this.fireHeld || this.fireKey)
            {
                this.actionLock = 1;
                if (this.menuIndex == 50)
                {
                    this.enableOnline();
                    this.repaint();
                    this.serviceRepaints();
                    if (this.connectServer() == 0)
                    {
                        this.transition = 0;
                        this.connection.active = true;
                        this.buildPacket(1);
                    }
                    else
                    {
                        this.transition = 12;
                        this.busy2 = false;
                    }
                }
                else if (this.menuIndex == 0x30)
                {
                    ++this.leftTarget;
                    if (this.leftTarget > 5)
                        this.leftTarget = 0;
                }
                else if (this.menuIndex == 0x31)
                {
                    this.fighters.showForm(this.labels[0x14], this.extraText, this.menuIndex, this.labels2[0], this.labels2[1]);
                }

                this.clearKeys();
            }

            if (this.backHeld)
            {
                this.actionLock = 1;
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

    private void handleShopMenu()
    {
        this.actionLock = 1;

        // finished doubles here as an exit confirmation. Back sets it and uses labels[49] as
        // confirmText; fireKey then quits and back cancels.
        if (!this.busy2 && !this.finished)
        {
            if (this.keyUp || this.key2)
            {
                this.actionLock = 1;
                --this.menuIndex;
                if (this.menuIndex < 5)
                    this.menuIndex = 11;

                this.clearKeys();
            }

            if (this.downKey || this.downAltPressed)
            {
                this.actionLock = 1;
                ++this.menuIndex;
                if (this.menuIndex > 11)
                    this.menuIndex = 5;

                this.clearKeys();
            }

            if (this.fireHeld || this.fireKeyAlt || this.fireKey)
            {
                this.actionLock = 1;
                switch (this.menuIndex)
                {

                    case 5:
                    {
                        // With unspent points (bonusB > 0) the allocation screen opens at row 51
                        // with all allocations zeroed. Otherwise menuIndex becomes 12.
                        if (this.bonusB > 0)
                        {
                            this.finished = true;
                            this.allocatedHealth = 0;
                            this.allocatedStamina = 0;
                            this.allocatedAgility = 0;
                            this.allocatedLuck = 0;
                            this.allocatedWisdom = 0;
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
                        this.scrollOffset2 = 0;
                        this.scrollOffset3 = 0;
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
                        this.scrollOffset2 = 0;
                        this.scrollOffset3 = 0;
                        // Lists, scroll positions and selection are cleared before the request, so
                        // stale entries are not shown alongside the new reply.
                        this.menuItems2.removeAllElements();
                        this.archiveItems.removeAllElements();
                        this.enableOnline();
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
            Item item;
            // Only equipped items with a slot below 10 count. slot is 1-based and must be 1 to 5
            // to fit the five-entry arrays.
            if ((item = (Item) this.items.elementAt(index)).equipped && item.slot < 10)
            {
                this.slotIds[item.slot - 1] = index + 1;
                this.slotKeys[item.slot - 1] = item.key;
                this.equipSlots[item.slot - 1] = index + 1;
                this.stats[0] += item.strength;
                this.stats[1] += item.agility;
                this.stats[2] += item.stamina;
                this.stats[3] += item.speed;
                this.stats[4] += item.spirit;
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
            Item it = (Item) this.items.elementAt(index);
            // menuIndex 20 lists the items with slot 10 or above. Other values map to a single
            // slot: 16 to slot 1, 17 to slot 2, and so on.
            if ((this.menuIndex == 20 && it.slot >= 10) || (this.menuIndex != 20 && it.slot == (byte)(this.menuIndex - 16 + 1)))
            {
                // Indexes stored here are 1-based so that 0 can mean none. firstIndex ends on the
                // last equipped item in the list.
                if (this.firstCardIndex == 0)
                    this.firstCardIndex = index + 1;

                if (it.equipped)
                    this.firstIndex = index + 1;

                ++this.cardCount;
            }

            if (it.equipped && it.slot < 10)
            {
                this.slotIds[it.slot - 1] = index + 1;
                this.slotKeys[it.slot - 1] = it.key;
                this.equipSlots[it.slot - 1] = index + 1;
            }
        }
    }

    private void handleItemMenu()
    {
        this.actionLock = 1;
        if (!this.busy2)
        {
            if (!this.finished)
            {
                if (this.inSubMenu)
                {
                    // Submenu entries wrap around 0 to 4.
                    if (this.keyUp || this.key2)
                    {
                        this.clearKeys();
                        --this.menuIndex2;
                        if (this.menuIndex2 < 0)
                            this.menuIndex2 = 4;
                    }

                    if (this.downKey || this.downAltPressed)
                    {
                        this.clearKeys();
                        ++this.menuIndex2;
                        if (this.menuIndex2 > 4)
                            this.menuIndex2 = 0;
                    }
                }

                // The same five actions also follow on fireKey below, so keep both switches in
                // step.
                if ((this.fireHeld || this.fireKeyAlt) && this.inSubMenu)
                {
                    this.clearKeys();
                    switch (this.menuIndex2)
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
                                    Item item;
                                    if ((item = (Item) this.items.elementAt(q)).image == null)
                                    {
                                        byte[] data;
                                        // A stored record gives the image directly. Every item
                                        // without one is counted and requested below.
                                        if ((data = this.loadRecord(item.id)) != null)
                                        {
                                            item.image = Image.createImage(data, 0, data.length);
                                        }
                                        else
                                        {
                                            ++this.expectedGoods;
                                        }
                                    }
                                }

                                this.frameTime2 = System.currentTimeMillis();
                                this.scrollX = 0;
                                this.animStep2 = 1;
                                this.scrollZOffset = 0;
                                this.animStep = 1;
                                this.elapsed = this.frameTime2;
                                // When images are missing, the next screen is remembered in
                                // lastScreenState and one request goes out per missing item, each
                                // with its id in bonus. State 9 is entered at once only when
                                // nothing is missing.
                                if (this.expectedGoods > 0)
                                {
                                    this.lastScreenState = 9;
                                    this.loadStep = 0;
                                    this.enableOnline();
                                    for (int q = 0; q < size; ++q)
                                    {
                                        Item item;
                                        if ((item = (Item) this.items.elementAt(q)).image == null)
                                        {
                                            this.bonus = item.id;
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
                                this.animStep = 1;
                                this.elapsed = System.currentTimeMillis();
                                this.menuIndex = 56;
                                this.nextState = 10;
                                this.buildPacket(151);
                                break;
                            }

                        case 2:
                            this.menuIndex = 14;
                            this.fighters.showForm(this.labels[0], "", 14, this.labels2[20], this.labels2[6]);
                            break;

                        case 3:
                            this.lastScreenState = this.nextState;
                            this.menuIndex = 60;
                            if (this.draftsList.size() > 0)
                                this.dialogIndex = 1;

                            this.inSubMenu = false;
                            this.nextState = 36;
                            break;

                        case 4:
                            this.codeByte = (byte) 0;
                            this.dialogIndex = 0;
                            this.inSubMenu = false;
                            this.dialogs.removeAllElements();
                            this.nextState = 37;
                            this.enableOnline();
                            this.buildPacket(16);
                            break;

                    }
                }

                // fireKey outside the submenu opens the submenu at its first entry.
                if (this.fireKey)
                {
                    if (!this.inSubMenu)
                    {
                        this.actionLock = 1;
                        this.clearKeys();
                        this.menuIndex2 = 0;
                        this.inSubMenu = true;
                    }
                    else
                    {
                        this.clearKeys();
                        switch (this.menuIndex2)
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
                                        Item item;
                                        if ((item = (Item) this.items.elementAt(q)).image == null)
                                        {
                                            byte[] data;
                                            if ((data = this.loadRecord(item.id)) != null)
                                            {
                                                item.image = Image.createImage(data, 0, data.length);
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
                                        this.enableOnline();
                                        for (int q = 0; q < size; ++q)
                                        {
                                            Item item;
                                            if ((item = (Item) this.items.elementAt(q)).image == null)
                                            {
                                                this.bonus = item.id;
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
                                    this.animStep = 1;
                                    this.elapsed = System.currentTimeMillis();
                                    this.menuIndex = 56;
                                    this.nextState = 10;
                                    this.buildPacket(151);
                                    break;
                                }

                            case 2:
                                this.menuIndex = 14;
                                this.fighters.showForm(this.labels[0], "", 14, this.labels2[20], this.labels2[6]);
                                break;

                            case 3:
                                this.lastScreenState = this.nextState;
                                this.menuIndex = 60;
                                this.dialogIndex = 0;
                                if (this.draftsList.size() > 0)
                                    this.dialogIndex = 1;

                                this.inSubMenu = false;
                                this.nextState = 36;
                                break;

                            case 4:
                                this.codeByte = (byte) 0;
                                this.dialogIndex = 0;
                                this.inSubMenu = false;
                                this.dialogs.removeAllElements();
                                this.nextState = 37;
                                this.enableOnline();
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
                        this.actionLock = 1;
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
                if (this.keyUp || this.key2)
                {
                    this.actionLock = 1;
                    --this.menuIndex;
                    if (this.menuIndex < 51)
                        this.menuIndex = 55;

                    this.clearKeys();
                }

                if (this.downKey || this.downAltPressed)
                {
                    this.actionLock = 1;
                    ++this.menuIndex;
                    if (this.menuIndex > 55)
                        this.menuIndex = 51;

                    this.clearKeys();
                }

                if (this.downHeld || this.downPressed)
                {
                    this.actionLock = 1;
                    // Points can be added only while the total is below bonusB, so at most bonusB
                    // points are handed out.
                    if (this.allocatedHealth + this.allocatedStamina + this.allocatedAgility + this.allocatedLuck + this.allocatedWisdom < this.bonusB)
                    {
                        switch (this.menuIndex)
                        {
                            case 51:
                                ++this.allocatedHealth;
                                break;

                            case 52:
                                ++this.allocatedStamina;
                                break;

                            case 53:
                                ++this.allocatedAgility;
                                break;

                            case 54:
                                ++this.allocatedLuck;
                                break;

                            case 55:
                                ++this.allocatedWisdom;
                                break;

                        }
                    }

                    this.clearKeys();
                }

                if (this.keyLeft || this.key4)
                {
                    this.actionLock = 1;
                    switch (this.menuIndex)
                    {
                        // Each row can be lowered only as far as zero.
                        case 51:
                            if (this.allocatedHealth > 0)
                                --this.allocatedHealth;
                            break;

                        case 52:
                            if (this.allocatedStamina > 0)
                                --this.allocatedStamina;
                            break;

                        case 53:
                            if (this.allocatedAgility > 0)
                                --this.allocatedAgility;
                            break;

                        case 54:
                            if (this.allocatedLuck > 0)
                                --this.allocatedLuck;
                            break;

                        case 55:
                            if (this.allocatedWisdom > 0)
                                --this.allocatedWisdom;

                    }

                    this.clearKeys();
                }

                if (this.backHeld)
                {
                    this.actionLock = 1;
                    this.clearKeys();
                    // Back discards every allocation and leaves the allocation rows.
                    this.allocatedHealth = 0;
                    this.allocatedStamina = 0;
                    this.allocatedAgility = 0;
                    this.allocatedLuck = 0;
                    this.allocatedWisdom = 0;
                    this.finished = false;
                }

                if (this.fireKey)
                {
                    this.actionLock = 1;
                    this.clearKeys();
                    // The allocation is committed only when exactly bonusB points have been
                    // placed. With fewer points placed, fire does nothing.
                    if (this.allocatedHealth + this.allocatedStamina + this.allocatedAgility + this.allocatedLuck + this.allocatedWisdom == this.bonusB)
                    {
                        // This is called while the allocated values are still set. They are zeroed
                        // only after the base values have been raised.
                        this.buildPacket(9);
                        // Row 51 raises baseStrength, 52 raises baseAgility, 53 raises
                        // baseStamina, 54 raises agility and 55 raises baseSpirit.
                        this.baseStrength += this.allocatedHealth;
                        this.baseAgility += this.allocatedStamina;
                        this.baseStamina += this.allocatedAgility;
                        this.agility += this.allocatedLuck;
                        this.baseSpirit += this.allocatedWisdom;
                        this.allocatedHealth = 0;
                        this.allocatedStamina = 0;
                        this.allocatedAgility = 0;
                        this.allocatedLuck = 0;
                        this.allocatedWisdom = 0;
                        this.bonusB = 0;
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

}
