import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    
    public I_Fighters fighters = null;

    public boolean paused = false;
        
    private String exitUrl = "";
    private String statusText = "";
    
    private boolean captionCentered = false;
    private String[] labels = new String[53];
    
    private long startTime2;
    private int nextState = 0;
    private int lastScreenState = 0;

    // Состояния клавиш: основные и цифровые дубли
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

    public String pendingText = "";
    public byte pendingCode = 0;
    
    private int menuIndex;
    private int menuSlot;
    
    private String[] labels2 = new String[55];

    private int scrollX = 0;

    private int elapsedTicks = 0;

    private int animStep2 = 1;

    private int scrollSpeed = 1;
    
    private long frameTime2 = 0L,  lastMillis = 0L,  interval = 2000L;

    private int scrollZOffset = 0;

    private int scrollOffset = 0;

    private int animStep = 1;
 
    private int scrollDir = 1;
   
    private long elapsed = 0L;
    
    private long lastUpdate = 0L;
    
    private Image background2 = null;
    
    private Layout mainLayout = null;
  
    private Layout layout = null;
    private Image cursorImage = null;
    
    private int panelWidth = 0,  panelHeight = 0;
    private int scrollOffset2 = 0,  contentHeight = 0;
    private int scrollOffset3 = 0,  savedState1 = 0,  savedState2 = 0,  savedScrollY = 0,  savedScroll2 = 0,  savedPixels = 0,  savedX = 0,  savedY = 0, savedW = 0, savedH = 0,  savedMode = 0;
   
    public Vector items = new Vector(); 
    public int firstIndex = 0, firstCardIndex = 0, cardCount = 0;
    /**
     * Five entries each, indexed by category menuIndex - 36.
     */
    private int[] slotIds = new int[5],  slotKeys = new int[5],  equipSlots = new int[5];

    private int bonus = 0;
    
     // РЕЖИМ ПОДТВЕРЖДЕНИЯ
    private String confirmText = null;
    
    public int bonusA2 = 0,  bonusB2 = 0,  battleState = 0;
    public byte enemyCount = 0, playerCount = 0; 
    
    public boolean canConfirm = false,  ready = false; 

    public Vector choices = new Vector();
    
    public Vector cards = new Vector();

    public int cardIndex = 0;

    private int cursorRow = 0;

    public boolean leftSideActive = true;
    
    public String message;

    public boolean finished = false;
    public boolean inSubMenu = false;   
  
    public int chatScroll = 0;
 
    public Fighter currentCard = null;
    public int cardY = 0;
    public int cardTotal = 0;
    public int difficulty = 0;
    public int colCount = 0;
    
    private boolean confirmPending = false;
 
    public int mode = 0; 
    public Vector battles = new Vector(); 
    public int gridX, canvasWidth, canvasHeight;
    public String greeting = "";

    public int bonusB = 0;
    public int currentHp = 0;
    public int bonusA = 0,  cursorA = 0,  cursorB = 0;
    
    public int selection = defaultSelection;
    
    private int actionLock = 0;
    private int transition = 0;
    /**
     * Indexed by transition - 1.
     */
    private String[] alertTexts = new String[12];
    
    private long currentTime = 0L,  deathTime = 0L;
    
    public int connectResult;
    public int cachedValue = 0;
    
    public boolean busy2 = false;
    
    private Vector draftsList = new Vector(0);
    private Vector enemyList = new Vector(0);
    public int dialogIndex = 0;
    
    public int experience = 0;
    
    public int blinkCount = 0;
    public Image blinkImage = null;
    public long blinkStart = 0L;
    /**
     * Length of one blink phase in ms; a full cycle is three phases.
     */
    public long blinkPeriod = 300L;
    public Vector dialogs = new Vector(0);
    public IncomingMail currentDialog = null;
   
    private void handleCancel() {
        actionLock = 1;

        if (backHeld) {  // если бэк хелд
            actionLock = 1;
            clearKeys();

            buildPacket(32);
            menuIndex = 32;
            // Back sends packet 32 and opens state 22 with menuIndex 32.
            nextState = 22;
        }

    }

     
    private void handleLevelSelect()
    {
        actionLock = 1;

        if (!busy2) {
            if (keyUp || key2) {
                clearKeys();

                if (bonusB2 > 0) {
                    bonusB2--;
                    
                    // Rows are 20 px high in a 162 px view. Moving up keeps the selected row's top
                    // edge from going above the view. For example, bonusB2 = 4 with scrollOffset2
                    // = -100 gives -20 < 0, so the offset becomes -80.
                    if (scrollOffset2 + 20 * bonusB2 < 0) {
                        scrollOffset2 = -20 * bonusB2;
                    }

                    // Track length is 162 px minus the heights of frames 4, 6 and 8.
                    int i = 162 - layout.frameHeight[4] - layout.frameHeight[6] - layout.frameHeight[8];

                    // Places the scroll thumb in proportion to the selected row. With a 100 px
                    // track, bonusA2 = 6 and bonusB2 = 3, the thumb sits at 3 * 100 / 5 = 60 px.
                    // This relies on bonusB2 staying below bonusA2, which makes bonusA2 at least 2
                    // here.
                    scrollOffset3 = bonusB2 * i / (bonusA2 - 1);

                   
                    // Restarts the per-row timers and steps so the newly selected row animates
                    // from its beginning.
                    frameTime2 = System.currentTimeMillis();
                    scrollX = 0;
                    lastMillis = frameTime2;
                    elapsedTicks = 0;
                    animStep2 = 1;
                    scrollSpeed = 1;


                }
            }

            if (downKey || downAltPressed) {
                clearKeys();

                if (bonusB2 < bonusA2 - 1) {
                    bonusB2++;
                     
                    // Keeps the bottom edge of the selected row inside the 162 px view. For
                    // example, bonusB2 = 9 needs 200 px, so an offset of 0 becomes 162 - 200 =
                    // -38.
                    if (scrollOffset2 + 20 * (bonusB2 + 1) > 162) {
                        scrollOffset2 = 162 - 20 * (bonusB2 + 1);
                    }

                    int i = 162 - layout.frameHeight[4] - layout.frameHeight[6] - layout.frameHeight[8];

                    // This path runs only when bonusB2 was below bonusA2 - 1, so bonusA2 is at
                    // least 2 and the divisor at least 1.
                    scrollOffset3 = bonusB2 * i / (bonusA2 - 1);

                     
                    frameTime2 = System.currentTimeMillis();
                    scrollX = 0;
                    lastMillis = frameTime2;
                    elapsedTicks = 0;
                    animStep2 = 1;
                    scrollSpeed = 1;
                }

            }

            if (downHeld || downPressed) {
                actionLock = 1;
                clearKeys();

                ready = false;

                choices.removeAllElements();

                enableOnline();
                buildPacket(34);
            }

            if (fireKey) {
                actionLock = 1;
                clearKeys();

                greeting = "";

                BattleSlot slot;
                if (battles.size() > 0) {
                    // bonusB2 must be a valid index into battles; the size check only covers an
                    // empty list.
                    slot = (BattleSlot) battles.elementAt(bonusB2);

                    if (slot != null) {
                        // Private slots go through the form with code 47; all other slots clear
                        // choices and send packet 35 at once.
                        if (slot.isPrivate) {
                            menuIndex = 47;
                            fighters.showForm(labels[1], greeting, menuIndex, labels2[0], labels2[1]);
                        } else {
                            choices.removeAllElements();

                            ready = false;

                            enableOnline();
                            buildPacket(35);
                        }
                    }
                }
            }

            if (backHeld) {
                actionLock = 1;
                clearKeys();

                menuIndex = 33;
                nextState = 22;
                return;
            }

        } else {
            // While busy2 is set, input is ignored and only the animation advances.
            tickAnimation();
        }

    }

     
    private void handleBattleTurn()
    {
        actionLock = 1;

        if (canConfirm || busy2) {
            if (canConfirm) {
                if (keyUp || key2 || downKey || downAltPressed) {
                    // Each side holds at most teamLimit + 1 fighters, so with teamLimit 2 a side
                    // is full at 3.
                    int i = ((BattleSlot) battles.elementAt(bonusB2)).teamLimit + 1;

                    // State 0 is the side counted in enemyCount and state 1 the secondTeam side
                    // counted in playerCount. Up or down switches only to a side that still has
                    // room.
                    switch (battleState) {
                        case 0:
                            if (playerCount < i) {
                                battleState = 1;
                            }
                            break;
                        case 1:
                            if (enemyCount < i) {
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
                    greeting = "";

                    BattleSlot slot = (BattleSlot) battles.elementAt(bonusB2);
                    if (slot != null && slot.isPrivate) {
                        menuIndex = 47;
                        
                        fighters.showForm(labels[1], greeting, menuIndex, labels2[0], labels2[1]);
                    } else {
                        ready = false;

                        enableOnline();
                        buildPacket(35);
                    }
                }

                if (backHeld) {
                    actionLock = 1;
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
                actionLock = 1;
                clearKeys();

                battleState = 0;
                enemyCount = 0;
                playerCount = 0;

                // secondTeam fighters are counted in playerCount and all others in enemyCount.
                for (int i = 0; i < choices.size(); i++) {
                    Fighter fighter = (Fighter) choices.elementAt(i);
                    if (fighter.secondTeam) {
                        playerCount++;
                        continue;
                    }

                    enemyCount++;
                }

                int i = ((BattleSlot) battles.elementAt(bonusB2)).teamLimit + 1;

                // A full first side moves the choice to side 1. A full second side sets state 2
                // whatever the first side holds, and confirmation is then not offered.
                if (enemyCount >= i) {
                    battleState = 1;
                }

                if (playerCount >= i) {
                    battleState = 2;
                }

                if (battleState < 2) {
                    canConfirm = true;
                }
            }

            if (backHeld) {
                actionLock = 1;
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

     
    private void handleMailList() {
        actionLock = 1;

        if (!busy2) {
            if (inSubMenu) {
                if (fireKey) {
                    clearKeys();
                    inSubMenu = false;

                    enableOnline();
                    buildPacket(141);

                }
                if (backHeld) {
                    actionLock = 1;
                    clearKeys();

                    inSubMenu = false;
                    return;
                }
            } else {
                if (!finished) {
                    if (keyLeft || key4) {
                        if (leftSideActive) {
                            if (cardIndex > 1) {
                                cardIndex--;
                                
                                frameTime2 = System.currentTimeMillis();
                                scrollX = 0;
                                animStep2 = 1;

                                scrollZOffset = 0;

                                animStep = 1;
                                elapsed = frameTime2;
                            }
                        } else {
                            if (firstIndex > firstCardIndex) {
                                firstIndex--;
                                lastMillis = System.currentTimeMillis();
                                elapsedTicks = 0;
                                scrollSpeed = 1;

                                scrollOffset = 0;
                                scrollDir = 1;
                                lastUpdate = lastMillis;

                            }
                        }
                        clearKeys();
                    }

                    if (downHeld || downPressed) {
                        if (leftSideActive) {
                            if (cardIndex < cursorRow) {
                                cardIndex++;

                                frameTime2 = System.currentTimeMillis();
                                scrollX = 0;
                                animStep2 = 1;

                                scrollZOffset = 0;
                                animStep = 1;
                                elapsed = frameTime2;
                            }

                            // cursorRow may lie past the end of cards; stepping beyond
                            // cards.size() calls enableOnline.
                            if (cardIndex > cards.size()) {
                                enableOnline();
                            }

                        } else {
                            // firstIndex stays within firstCardIndex .. firstCardIndex + cardCount
                            // - 1.
                            if (firstIndex < firstCardIndex + cardCount - 1) {
                                firstIndex++;
                                lastMillis = System.currentTimeMillis();
                                elapsedTicks = 0;
                                scrollSpeed = 1;

                                scrollOffset = 0;
                                scrollDir = 1;
                                lastUpdate = lastMillis;
                            }
                        }
                        clearKeys();
                    }

                    // Up and down do not move within a list here; they switch the active side.
                    // keyLeft steps back, and downHeld or downPressed step forward.
                    if (keyUp || key2) {
                        leftSideActive = !leftSideActive;
                        clearKeys();
                    }
                    
                    if (downKey || downAltPressed) {
                        leftSideActive = !leftSideActive;
                        clearKeys();
                    }
                    if (fireKey) {
                        actionLock = 1;
                        clearKeys();

                        if (leftSideActive) {
                            // cardIndex is 1-based into cards. A card whose typeId already appears
                            // in items is not sent; the labels[47] notice opens in the sub menu
                            // instead.
                            Item item, item2 = (Item) cards.elementAt(cardIndex - 1);

                            for (int i = 0; i < items.size(); i++) {
                                item = (Item) items.elementAt(i);
                                if (item2.typeId == item.typeId) {
                                    item2 = null;
                                    break;
                                }
                            }

                            if (item2 != null) {
                                enableOnline();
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
                        actionLock = 1;
                        clearKeys();

                        nextState = 24;
                        // cards is emptied when leaving for state 24.
                        cards.removeAllElements();
                        return;
                    }
                } else {
                    if (fireKey) {
                        actionLock = 1;
                        clearKeys();

                        finished = false;

                        if (confirmPending && firstIndex > 0) {
                            // bonus keeps the uid of the removed item after the element itself is
                            // gone.
                            Item removed = (Item) items.elementAt(firstIndex - 1);

                            bonus = removed.uid;

                            // Slots under 10 are 1-based indexes into the five slot arrays, so
                            // such items must carry slot 1..5. The link is cleared only if that
                            // slot still points at this uid.
                            if (removed.slot < 10 && slotKeys[removed.slot - 1] == removed.uid) {
                                slotKeys[removed.slot - 1] = -1;
                                slotIds[removed.slot - 1] = 0;
                            }

                            items.removeElementAt(firstIndex - 1);

                            // When the removed item was the first of its category, the next item
                            // now sits at the old position, so the search starts there. If nothing
                            // matches, both indexes stay 0 and the category counts as empty.
                            if (firstCardIndex == firstIndex) {
                                int start = firstCardIndex - 1;

                                firstCardIndex = 0;
                                firstIndex = 0;

                                for (int i = start, size = items.size(); i < size; i++) {
                                    Item item = (Item) items.elementAt(i);

                                    // menuIndex 36..39 select items whose slot is menuIndex - 35,
                                    // and 40 selects every item with slot 10 or more. For example,
                                    // menuIndex 38 keeps slot 3 items.
                                    if ((menuIndex == 40 && item.slot >= 10) || (menuIndex != 40 && item.slot == (byte) (menuIndex - 36 + 1))) {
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
                            // stored 1-based positions of the other categories above firstIndex
                            // drop by one too. The current category's entry is set right after
                            // this loop.
                            if (firstIndex > 0) {
                                for (int i = 0; i < 5; i++) {
                                    if (i != menuIndex - 36) {
                                        if (equipSlots[i] > firstIndex) {
                                            equipSlots[i]--;
                                        }
                                        if (slotIds[i] > firstIndex) {
                                            slotIds[i]--;
                                        }
                                    }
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
                        actionLock = 1;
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

     
    private void handleMailOptions() {
        actionLock = 1;

        if (inSubMenu) {
            if (keyUp || key2) {
                clearKeys();
                menuSlot--;

                // Three entries wrap around: up from 0 goes to 2, and down from 2 goes to 0.
                if (menuSlot < 0) {
                    menuSlot = 2;
                }
            }

            if (downKey || downAltPressed) {
                clearKeys();
                menuSlot++;

                if (menuSlot > 2) {
                    menuSlot = 0;
                }
            }

            if (fireHeld || fireKeyAlt) {
                clearKeys();
                inSubMenu = false;

                // Entries run only when the card's id differs from connectResult. Entries 0 and 1
                // open a ListEntry of kind 1 or 2.
                if (currentCard.id != connectResult) {
                    switch (menuSlot) {
                        case 0:
                            
                            openEntry(new ListEntry(this, currentCard.id, currentCard.name, 1, currentCard.level, connectResult));
                            break;

                        case 1:
                            openEntry(new ListEntry(this, currentCard.id, currentCard.name, 2, currentCard.level, connectResult));
                            break;

                        case 2:
                            // experience keeps the recipient id while form 60 is open.
                            experience = currentCard.id;

                            fighters.showForm("Письмо для " + currentCard.name, "", 60, labels2[0], labels2[1]);

                            break;
                    }
                }
            }
        }

        if (backHeld) {
            actionLock = 1;
            clearKeys();

            if (!inSubMenu) {
                nextState = lastScreenState;
            } else {
                inSubMenu = false;
            }
        }

        if (fireKey) {
            actionLock = 1;
            clearKeys();

            // The first fire press only opens the sub menu and returns, so that same press cannot
            // also run an entry.
            if (!inSubMenu) {
                menuSlot = 0;
                inSubMenu = true;
                return;
            }

            inSubMenu = false;

            if (currentCard.id != connectResult) {
                switch (menuSlot) {
                    case 0:
                        
                        openEntry(new ListEntry(this, currentCard.id, currentCard.name, 1, currentCard.level, connectResult));
                        return;

                    case 1:
                        openEntry(new ListEntry(this, currentCard.id, currentCard.name, 2, currentCard.level, connectResult));
                        return;

                    case 2:
                        experience = currentCard.id;
                        
                        fighters.showForm("Письмо для " + currentCard.name, "", 60, labels2[0], labels2[1]);
                            break;
                }

            }
        }
    }

     
    private void handleExitMenu() {
        actionLock = 1;

        // Scrolls in 5 px steps, and only when the content is taller than the panel.
        if ((keyUp || key2) && contentHeight > panelHeight) {
            actionLock = 1;
            scrollContent(135, -5);
        }

        if ((downKey || downAltPressed) && contentHeight > panelHeight) {
            actionLock = 1;
            scrollContent(135, 5);
        }

        if (backHeld) // если бэк хелд
        {
            actionLock = 1;
            clearKeys();
            
            // With captionCentered set, back quits. Otherwise the saved panel sizes, scroll
            // offsets, screen mode and clip are restored before returning to the previous screen.
            if (captionCentered) {
                fighters.quit();
            } else {
                panelWidth = savedState1;
                panelHeight = savedState2;
                scrollOffset2 = savedScrollY;
                scrollOffset3 = savedPixels;
                contentHeight = savedScroll2;
                
                Screen.setMode(savedMode);
                Screen.setClip(savedX, savedY, savedW, savedH);
                
                nextState = lastScreenState;
            }
        }

        if (fireKey)  {
            actionLock = 1;
            clearKeys();

            // A failing platformRequest is ignored, and quit runs in either case.
            try {
                fighters.platformRequest(exitUrl);
            } catch (Exception RE) {
            }
            fighters.quit();
        }

    }

     
    private void handleMessageList() {
        actionLock = 1;

        if (!busy2) {
            if (inSubMenu || finished) {
                if (finished) {
                    if (backHeld) {
                        actionLock = 1;
                        clearKeys();

                        finished = false;
                    }

                    if (fireKey) {
                        actionLock = 1;
                        clearKeys();

                        finished = false;
                    }
                } else {
                    if (backHeld) {
                        actionLock = 1;
                        clearKeys();

                        inSubMenu = false;
                    }

                    // The action uses the menuSlot chosen before this tick, because up and down
                    // are handled after it.
                    if (fireHeld || fireKeyAlt || fireKey) {
                        actionLock = 1;
                        clearKeys();

                        inSubMenu = false;

                        // menuIndex 60 shows draftsList and 61 shows enemyList. dialogIndex is
                        // 1-based, and 0 means the list is empty.
                        Vector vector = (menuIndex == 60) ? draftsList : enemyList;

                        ListEntry entry = (ListEntry) vector.elementAt(dialogIndex - 1);

                        // Four entries: two ListEntry kinds, removal, and a new letter that uses
                        // menuIndex as the form code.
                        switch (menuSlot) {
                            case 0:
                                openEntry(new ListEntry(this, entry.id, entry.name, 1, entry.level, connectResult));
                                break;

                            case 1:
                                openEntry(new ListEntry(this, entry.id, entry.name, 2, entry.level, connectResult));
                                break;

                            case 2:
                                removeMail(entry.id, menuIndex == 60);

                                // The cursor moves back only if the list is now shorter than the
                                // cursor position.
                                if (dialogIndex > vector.size()) {
                                    dialogIndex--;
                                }
                                break;

                            case 3:
                                experience = entry.id;

                                fighters.showForm("Письмо для " + entry.name, "", menuIndex, labels2[0], labels2[1]);
                                break;
                        }

                    }

                    if (keyUp || key2) {
                        if (menuSlot > 0) {
                            menuSlot--;
                        } else {
                            menuSlot = 3;
                        }

                        clearKeys();
                        actionLock = 1;
                    }

                    if (downKey || downAltPressed) {
                        if (menuSlot < 3) {
                            menuSlot++;
                        } else {
                            menuSlot = 0;
                        }

                        clearKeys();
                        actionLock = 1;
                    }

                }
            } else {
                if (keyUp || key2) {
                    if (dialogIndex > 1) {
                        dialogIndex--;
                    }

                    clearKeys();
                    actionLock = 1;
                }

                if (downKey || downAltPressed) {
                    Vector vector = (menuIndex == 60) ? draftsList : enemyList;

                    if (dialogIndex < vector.size()) {
                        dialogIndex++;
                    }

                    clearKeys();
                    actionLock = 1;
                }

                if (keyLeft || key4 || downHeld || downPressed) {
                    chatScroll = 0;
                    scrollOffset2 = 0;
                    scrollOffset3 = 0;

                    actionLock = 1;
                    clearKeys();

                    dialogIndex = 0;

                    // список вкладки, на которую переключаемся
                    Vector vector = (menuIndex != 60) ? draftsList : enemyList;

                    // The other tab's list is read before menuIndex flips. The cursor lands on
                    // that list's first entry, or stays 0 if it is empty.
                    if (vector.size() > 0) {
                        dialogIndex = 1;
                    }

                    // Toggles between tabs 60 and 61.
                    menuIndex = (menuIndex == 60) ? 61 : 60;
                }

                if (backHeld) {
                    actionLock = 1;
                    clearKeys();

                    nextState = lastScreenState;
                }

                if (fireKey) {
                    actionLock = 1;
                    clearKeys();

                    Vector vector = (menuIndex == 60) ? draftsList : enemyList;

                    // The sub menu opens only while the cursor is on an existing entry.
                    if (vector.size() > 0 && dialogIndex > 0 && dialogIndex <= vector.size()) {
                        menuSlot = 0;
                        inSubMenu = true;
                    }
                }
            }
        } else {
            tickAnimation();
        }
    }

     
    private void handleIncomingList() {
        actionLock = 1;

        if (!busy2) {
            if (inSubMenu) {
                if (backHeld) {
                    actionLock = 1;
                    clearKeys();

                    inSubMenu = false;
                }

                if (fireHeld || fireKeyAlt || fireKey) {
                    actionLock = 1;
                    clearKeys();

                    inSubMenu = false;

                    // dialogIndex is 1-based into dialogs.
                    currentDialog = (IncomingMail) dialogs.elementAt(dialogIndex - 1);
                    
                    switch (menuSlot) {
                        case 0:
                            fighters.showFormRead("Письмо от " + currentDialog.senderName, currentDialog.text, labels2[1]);
                            break;

                        case 1:
                            // Reply is offered only for a positive sender id.
                            if (currentDialog.senderId > 0) {
                                experience = currentDialog.senderId;

                                fighters.showForm("Письмо для " + currentDialog.senderName, "", 60, labels2[0], labels2[1]);
                            }
                            break;

                        case 2:
                            // Packet 19 is built while dialogIndex still points at the message
                            // being removed.
                            buildPacket(19);

                            dialogs.removeElementAt(dialogIndex - 1);

                            // Clamps the cursor to the shorter list; it becomes 0 when the last
                            // message is removed.
                            if (dialogIndex > dialogs.size()) {
                                dialogIndex = dialogs.size();
                            }
                            break;
                    }

                }

                if (keyUp || key2) {
                    if (menuSlot > 0) {
                        menuSlot--;
                    } else {
                        menuSlot = 2;
                    }

                    clearKeys();
                    actionLock = 1;
                }

                if (downKey || downAltPressed) {
                    if (menuSlot < 2) {
                        menuSlot++;
                    } else {
                        menuSlot = 0;
                    }

                    clearKeys();
                    actionLock = 1;
                }
            } else {
                if (keyUp || key2) {
                    if (dialogIndex > 1) {
                        dialogIndex--;
                    }

                    clearKeys();
                    actionLock = 1;
                }

                if (downKey || downAltPressed) {
                    if (dialogIndex < dialogs.size()) {
                        dialogIndex++;
                    }

                    clearKeys();
                    actionLock = 1;
                }

                if (backHeld) {
                    actionLock = 1;
                    clearKeys();

                    // Back from this list always returns to state 8.
                    nextState = 8;
                }

                if (fireKey) {
                    actionLock = 1;
                    clearKeys();

                    if (dialogs.size() > 0 && dialogIndex > 0 && dialogIndex <= dialogs.size()) {
                        menuSlot = 0;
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
            Screen.setGraphics(g);

            // The previous frame's time must be copied before currentTime is overwritten, so
            // deathTime always trails currentTime by one paint call.
            deathTime = currentTime;
            currentTime = System.currentTimeMillis();

            // Each nextState value selects one screen. States 12 to 18 share the info page, and
            // any other value draws only the overlays.
            switch (nextState) {
                case 1:
                    paintSplash(g);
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
                    drawBattle(g);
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
                    paintSelection(g);
                    break;
                case 33:
                    paintBattleResults(g);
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

            if (blinkCount > 0) {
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
        drawTiledWrap(g, 0, 220 - mainLayout.frameHeight[2] + mainLayout.frameHeight[16] - mainLayout.frameHeight[18], 176, mainLayout.image, mainLayout.frameX[18], mainLayout.frameY[18], mainLayout.frameWidth[18], mainLayout.frameHeight[18], false);
        drawMenuWithLabel(g, labels2[20], false);

    }
    
    private void paintBlink(Graphics g) {
        // Shown only in two of every three phases. With blinkPeriod 300 the image is hidden for
        // 0–299 ms after blinkStart, drawn for 300–899 ms, hidden again for 900–1199 ms, and so
        // on. Nothing is drawn while blinkStart is 0 or before the clock has passed it.
        if (blinkImage == null || blinkStart == 0L || currentTime <= blinkStart || ((currentTime - blinkStart) / blinkPeriod) % 3L == 0L) {
            return;
        }

        // Anchor 17 is HCENTER | TOP, so the image is centred horizontally on half the width of
        // frame 19.
        g.drawImage(blinkImage, 0 + mainLayout.frameWidth[19] / 2, 0, 17);
    }    
}
