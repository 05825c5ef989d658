/*
 * Handles per-frame key input for a canvas's menu screens and for battle turns. Each handler reads
 * the held-key flags, where a direction key and its numeric-key twin count as the same input. It
 * moves screenId or a list index within a fixed range, and on confirm or back it writes new
 * screenId, gameState and returnState values. Most actions call clearKeyStates right after reading
 * a flag, so one press acts once. A few scroll branches leave the flags set, so a held key keeps
 * acting every frame. List selections share 1-based indexes into Vectors, with 0 meaning nothing
 * selected, and the battle handler is gated by a turn timer.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Game canvas whose per-screen input handlers read the held-key flags, move screenId within each
 * menu's fixed range and switch screens through gameState.
 */
public final class BattleCanvas extends Canvas implements Runnable
{
    /**
     * Midlet owner; handleFormMenu calls its showForm with the current screenId and two command
     * labels.
     */
    public I_Fighters midlet = null;

    private FrameTask frameTask;

    /**
     * Label table indexed by fixed positions; index 48 becomes the exit-confirm popup text in
     * battle.
     */
    private String[] screenLabels = new String[53];

    public long sleepTime = 0L;
    public long splashTicks = 0L;

    /**
     * Current screen selector. The handlers here write 7, 19, 20, 26, 27, 28 and 29 into it, and
     * read it only to copy into returnState.
     */
    private int gameState = 0;

    /**
     * Screen state to come back to. handleScrollMenu restores it, and the list and battle handlers
     * store 8, 33 or their own state in it.
     */
    private int returnState = 0;

    /**
     * Held-key flags. Each handler treats upHeld/key2Held, downHeld/downAltKey, leftHeld/key4Held,
     * rightHeld/key6Held and fireHeld/fireAltKey as pairs, so a new key binding must set one of a
     * pair to take effect.
     */
    private boolean leftHeld = false;
    private boolean rightHeld = false;
    private boolean upHeld = false;
    private boolean downHeld = false;
    private boolean fireHeld = false;
    private boolean backHeld = false;
    /**
     * Right soft key; in most menus it confirms like fire, and in battle it submits the turn or
     * confirms the exit prompt.
     */
    private boolean rightSoftHeld = false;
    private boolean key2Held = false;
    private boolean key4Held = false;
    private boolean fireAltKey = false;
    private boolean key6Held = false;
    private boolean downAltKey = false;
    private boolean anyKeyHeld = false;

    public String saveStoreName = "";

    private String smsResFile = "/res/smsres.pak";
    private String helpFile = "/res/help.pak";

    /**
     * Doubles as the cursor inside each menu: 19..25 options, 26..29 audio, 30..31 profile, 32..33
     * form choices, 34..38 status. Up and down wrap at the ends of each range.
     */
    private int screenId;
    /**
     * Screen restored by handleScrollMenu together with returnState when the scrolling text is
     * closed.
     */
    private int returnScreenId;

    /**
     * Entries 0 and 1 are passed to midlet.showForm from the form menu.
     */
    private String[] commandLabels = new String[48];

    /**
     * Horizontal and vertical text scroll state. Each time battleItemIndex changes, X and Y go
     * back to 0, both directions to 1, and lastUpdate and textScrollYStart get the same timestamp.
     */
    private int textScrollX = 0;

    private int textScrollDir = 1;
    private long lastUpdate = 0L;
    private long frameInterval = 2000L;
    private int textScrollY = 0;
    private int textScrollYDir = 1;
    private long textScrollYStart = 0L;

    /**
     * Sprite sheet whose frame heights 4, 6 and 8 are subtracted from the track size in scrollBy.
     */
    private SpriteSet arrowSheet = null;

    /**
     * Its height divided by 4 is the scroll step in the form menu, for example 16 pixels high
     * gives 4 pixels per frame.
     */
    public Font smallFont;

    /**
     * Texts shown by handleOptionsNavigation, one per entry 19..25 in this field order.
     */
    public String helpPage1 = null;
    public String copyrightText = null;
    public String helpPage3 = null;
    public String contactInfo = null;
    public String helpPage5 = null;
    public String noticeText = null;
    public String helpPage7 = null;

    /**
     * Scroll state shared by scrollBy and its callers: scrollOffset runs from viewHeight -
     * scrollMax up to 0, and scrollBarPos is derived from it.
     */
    private int viewHeight = 0;
    private int scrollOffset = 0;
    private int scrollMax = 0;
    private int scrollBarPos = 0;

    /**
     * Audio menu toggles; each has an int twin (musicSetting, sfxSetting, vibrateSetting,
     * rememberPasswordFlag) set to 1 or 0 in the same step.
     */
    private boolean musicOn = false;
    private boolean sfxOn = false;
    private boolean vibrateOn = false;
    private boolean rememberPassword = false;

    /**
     * Three parallel 50-entry arrays cleared together when the form menu is left with back.
     */
    private String[] chatNames = new String[50];
    private String[] chatTexts = new String[50];
    private int[][] chatLineBreaks = new int[50][];

    /**
     * Vector of Contestant; when it is not empty, form choice 33 preselects its first element.
     */
    public Vector actors = new Vector();

    /**
     * 1-based row in the current rating list, 0 when the list is empty or nothing is chosen.
     */
    public int selectedRow = 0;
    public int selectedContestantId = 0;

    private int drawState = 0;
    /**
     * Set to 1 or 0 by the profile menu; a value of 1 hides item 2 of the battle exit menu.
     */
    private int teamSize = 0;
    /**
     * Set by the profile menu: choice 30 uses type 0, choice 31 uses -1, and both start the level
     * range at playerLevel.
     */
    private int battleType = 0;
    private int levelFrom = 1;
    private int levelTo = 1;

    /**
     * Vector of Unit read by buildTargetList and the item mode in battle, always through 1-based
     * indexes minus one.
     */
    public Vector inventory = new Vector();

    /**
     * selectedMatchIndex and firstMatchIndex are 1-based list indexes, with 0 meaning none, and matchCount is the number
     * of matching units.
     */
    public int selectedMatchIndex = 0;
    public int firstMatchIndex = 0;
    public int matchCount = 0;

    /**
     * Must be positive for item 1 of the battle exit menu to be reachable.
     */
    private int extraCount = 0;

    private boolean choiceDirty = false;

    /**
     * Carries one unit id into each sendPacket(60) call made by buildTargetList.
     */
    private int requestUnitId = 0;
    /**
     * missingRecordCount counts units with no recordStore; loadedRecordCount is reset to 0 before
     * their requests go out.
     */
    private int missingRecordCount = 0;
    private int loadedRecordCount = 0;

    /**
     * Text for the exit prompt, set from screenLabels[48] when exit item 3 is chosen.
     */
    private String popupText = null;

    /**
     * Changes battle rules: right moves the target and submit needs one attack instead of two
     * blocks.
     */
    public boolean isBoss = false;

    /**
     * Vector of Contestant searched by slot when retargeting and by contestantId when the battle
     * is left.
     */
    public Vector contestantList = new Vector();
    public Vector choiceList = new Vector();

    /**
     * enemyCount and countdown are zeroed before sendPacket(140) when every unit record is loaded.
     */
    public int enemyCount = 0;

    private int countdown = 0;

    public boolean autoFire = true;

    /**
     * Last unit of the chosen kind whose selected flag is set; it keeps its old value when none is
     * selected.
     */
    public Unit currentUnit = null;

    /**
     * Vectors of Contestant for the two rating screens (states 19 and 20), each browsed with a
     * 1-based selectedRow.
     */
    public Vector firstRatingList = new Vector();
    public Vector secondRatingList = new Vector();

    /**
     * Used when switching lists to decide whether the other list starts at row 1 or row 0.
     */
    public short firstRatingCount = 0;
    public short secondRatingCount = 0;

    public boolean exitPromptShown = false;
    /**
     * Whether the form menu shows its two-entry option list instead of scrolling text.
     */
    public boolean expanded = false;

    public Contestant selectedContestant = null;

    public int coinBalance = 0;
    public int profileNextLevelExp = 0;
    public int requestedItemId = 0;
    public int missingEquipImages = 0;

    /**
     * Five slots cleared to null before a contestant is requested from a rating list.
     */
    public Unit[] slotArray = new Unit[5];

    private boolean rebuildNeeded = false;

    /**
     * Once true, zone and item selection is ignored until something else clears it.
     */
    public boolean choicesHidden = false;
    /**
     * Index 0 holds the attack zone; indexes 1 and 2 hold up to two block zones, read only as far
     * as the counts allow.
     */
    public byte[] chosenZones = new byte[3];
    /**
     * attackCount runs 0..1 and blockCount 0..2; zero values are what the timeout sends.
     */
    public byte attackCount;
    public byte blockCount;

    /**
     * Zone cursors, each kept in 0..3 with wrap-around.
     */
    public byte attackZoneCursor;
    public byte blockZoneCursor;

    /**
     * 1 moves the attack cursor, 2 the block cursor; a boss fight switches 2 to 1 with right.
     */
    public byte choiceMode;

    /**
     * 1-based inventory index highlighted in item mode, 0 when none; up and down keep it inside
     * the kind 10+ run.
     */
    public int battleItemIndex;

    /**
     * Filled when an item is used: usedItemId from the unit's frameTicks, itemTargetId from the
     * current target, and itemUseFlag = 1.
     */
    public int usedItemId;
    public int itemTargetId;
    public int itemUseFlag;
    public boolean itemUsed = false;

    /**
     * targetId and targetSlot always change together, from the same Contestant found by slot.
     */
    public int targetId;
    public int targetSlot;

    /**
     * Passed to findNextEntry and findPrevEntry along with the current slot.
     */
    public boolean isHost;

    public boolean battleEnded = false;
    public boolean inBattle = false;

    /**
     * Battle input mode: 1 picks zones, 2 picks an item, 3 picks a target; confirming in 2 or 3
     * returns to 1.
     */
    public int gameMode = 0;

    /**
     * True while the battle exit menu is open; back toggles it when no prompt is shown.
     */
    public boolean exiting = false;

    /**
     * Exit menu entries; labelIndex wraps over labels.length and skips hidden entries 1 and 2.
     */
    public String[] labels = null;
    public int labelIndex = 0;

    /**
     * The turn times out once more than retryInterval milliseconds (30000 here) have passed since
     * battleStartTime.
     */
    public long battleStartTime = 0L;
    public long retryInterval = 30000L;

    public String battleName = "";
    public String battlePassword = "";
    public String maskedBattlePassword = "";

    /**
     * Must be at least 3 for the item entry of the exit menu; also the highest level of usable
     * item.
     */
    public int playerLevel = 1;

    /**
     * Base limits for an item's rangeX and rangeY, raised by bonusValues[3] and bonusValues[4].
     */
    public int intuition = 50;
    public int endurance = 30;

    /**
     * Set from the matching contestant's level when the battle is left, never below 0;
     * hpThousandths is 1000 times it.
     */
    public int currentHp = 0;

    public int hpThousandths = 0;

    /**
     * Five bonus values zeroed before a new contestant is requested; indexes 3 and 4 raise the
     * item range limits.
     */
    public int[] bonusValues = new int[5];

    /**
     * Set to 1 at the start of most handlers and again in each branch.
     */
    private int needsRepaint = 0;
    private int phaseCode = 0;
    private int musicSetting = 0;
    private int sfxSetting = 0;
    private int vibrateSetting = 0;
    private int rememberPasswordFlag = 0;

    /**
     * Matched against contestantId to find the contestant whose level becomes currentHp.
     */
    public int currentLevelId;

    /**
     * While true, the rating and status handlers only advance the animation and ignore keys.
     */
    public boolean waitingForServer = false;
    public boolean busy;

    /**
     * Audio arrays sized by MAX_AUDIO_CHANNELS; the music toggle works on channel 0.
     */
    public int volume = 80;
    public VolumeControl[] volumeControls = new VolumeControl[BattleCanvas.MAX_AUDIO_CHANNELS];
    public Player[] audioPlayers = new Player[BattleCanvas.MAX_AUDIO_CHANNELS];

    /**
     * Must be positive for the item entry of the exit menu to be reachable.
     */
    public int usableItemCount = 0;

    /**
     * Options menu on screens 19..25: up and down wrap the cursor, confirm shows the text for that
     * entry, back returns to screen 9 in state 7.
     */
    private void handleOptionsNavigation() {
        needsRepaint = 1;
        if(this.upHeld || this.key2Held) {
            needsRepaint = 1;
            // Example: up on 19 gives 18, which is below the range, so it becomes 25.
            --this.screenId;
            if(this.screenId < 19) {
                this.screenId = 25;
            }
            this.clearKeyStates();
        }
        if(this.downHeld || this.downAltKey) {
            needsRepaint = 1;
            ++this.screenId;
            if(this.screenId > 25) {
                this.screenId = 19;
            }
            this.clearKeyStates();
        }
        if(this.fireHeld || this.fireAltKey || this.rightSoftHeld) {
            needsRepaint = 1;
            // Keys are cleared before showMessage, so the confirm flag is already down when the
            // message screen takes over.
            this.clearKeyStates();
            switch( this.screenId ) {
            case 19:
                // Each entry passes its own text and id, the value 11, and its own number from 12
                // to 18.
                this.showMessage( this.helpPage1, 19, 11, 12 );
                break;
            case 20:
                this.showMessage( this.copyrightText, 20, 11, 13 );
                break;
            case 21:
                this.showMessage( this.helpPage3, 21, 11, 14 );
                break;
            case 22:
                this.showMessage( this.contactInfo, 22, 11, 15 );
                break;
            case 23:
                this.showMessage( this.helpPage5, 23, 11, 16 );
                break;
            case 24:
                this.showMessage( this.noticeText, 24, 11, 17 );
                break;
            case 25:
                this.showMessage( this.helpPage7, 25, 11, 18 );
                break;
            default:
                break;
            }
        }
        if(this.backHeld) {
            needsRepaint = 1;
            this.clearKeyStates();
            this.screenId = 9;
            this.gameState = 7;
        }
    }

    // Clamps the scroll offset and derives the scroll bar position from it.
    private void scrollBy(int size, int amount) {
        // A negative amount scrolls up, moving the offset toward 0. The offset is kept within
        // [viewHeight - scrollMax, 0]. Callers only get here when scrollMax > viewHeight, so the
        // division below never sees zero.
        this.scrollOffset -= amount;
        // Top clamp: scrolling up past the start stops at offset 0.
        if(this.scrollOffset > 0) {
            this.scrollOffset = 0;
        }
        // Bottom clamp: with scrollMax 200 and viewHeight 100 the offset cannot go below -100.
        if(this.scrollMax + this.scrollOffset < this.viewHeight) {
            this.scrollOffset = this.viewHeight - this.scrollMax;
        }
        // Track length left after three arrow frames, for example 100 - 8 - 8 - 8 = 76 if each
        // frame were 8 high.
        int step = size - this.arrowSheet.frameHeights[4] - this.arrowSheet.frameHeights[6] - this.arrowSheet.frameHeights[8];
        // Maps the offset onto the track: with step 76, offset -50, scrollMax 200 and viewHeight
        // 100, the bar sits at 76 * 50 / 100 = 38.
        this.scrollBarPos = step * (-this.scrollOffset) / (this.scrollMax - this.viewHeight);
    }

    /**
     * Scrolling text screen: up and down move 5 pixels, and any confirm or back key returns to the
     * saved screen.
     */
    private void handleScrollMenu() {
        needsRepaint = 1;
        // Up and down do not clear the key flags, so a held key scrolls 5 pixels on every frame.
        if((this.upHeld || this.key2Held) && this.scrollMax > this.viewHeight) {
            needsRepaint = 1;
            this.scrollBy(100, -5);
        }
        if((this.downHeld || this.downAltKey) && this.scrollMax > this.viewHeight) {
            needsRepaint = 1;
            this.scrollBy(100, 5);
        }
        if(this.fireAltKey || this.fireHeld || this.backHeld || this.rightSoftHeld) {
            needsRepaint = 1;
            this.clearKeyStates();
            // Returns to the screen saved in returnScreenId and returnState.
            this.screenId = this.returnScreenId;
            this.gameState = this.returnState;
        }
    }

    /**
     * First rating list (state 19): moves the row, switches to the second list with left or right,
     * leaves with back, and requests the chosen contestant with the right soft key.
     */
    private void handleEntryListA() {
        needsRepaint = 1;
        if(!this.waitingForServer) {
            if(this.upHeld || this.key2Held) {
                // The check stops at row 1, and with an empty list (row 0) up changes nothing.
                if(this.selectedRow > 1) {
                    this.selectedRow--;
                    // selectedRow is 1-based, and row k is firstRatingList element k - 1. Up stops at row
                    // 1 and down stops at the list size.
                    this.selectedContestantId = ((Contestant)this.firstRatingList.elementAt(this.selectedRow - 1)).contestantId;
                }
                this.clearKeyStates();
                needsRepaint = 1;
            }
            if(this.downHeld || this.downAltKey) {
                // With an empty list size is 0, so down never leaves row 0.
                if(this.selectedRow < this.firstRatingList.size()) {
                    this.selectedRow++;
                    this.selectedContestantId = ((Contestant)this.firstRatingList.elementAt(this.selectedRow - 1)).contestantId;
                }
                this.clearKeyStates();
                needsRepaint = 1;
            }
            if(this.leftHeld || this.key4Held || this.rightHeld || this.key6Held) {
                // Switch to the other list.
                this.coinBalance = 0;
                this.scrollOffset = 0;
                this.scrollBarPos = 0;
                needsRepaint = 1;
                this.clearKeyStates();
                this.selectedRow = 0;
                // The other list starts at row 1 only when its count is positive, otherwise at 0
                // meaning no selection.
                if(this.secondRatingCount > 0) {
                    this.selectedRow = 1;
                }
                this.gameState = 20;
            }
            if(this.backHeld) {
                needsRepaint = 1;
                this.clearKeyStates();
                // Back returns to screen 10 in state 7.
                this.screenId = 10;
                this.gameState = 7;
            }
            if(this.rightSoftHeld) {
                needsRepaint = 1;
                this.clearKeyStates();
                // Row 0 means nothing is selected, so the right soft key only clears the flags.
                if( this.selectedRow > 0 ) {
                    this.selectedContestant = (Contestant) this.firstRatingList.elementAt(this.selectedRow - 1);
                    this.selectedContestantId = this.selectedContestant.contestantId;
                    this.screenId = 10;
                    // Records this screen in returnState so the later return comes back to this
                    // list. Bonuses and slots are reset before the new contestant is loaded.
                    this.returnState = this.gameState;
                    // enableIdleWatch, the resets and sendPacket(5) run in this order, with
                    // selectedContestantId already set to the chosen contestant.
                    this.enableIdleWatch();
                    for( int i = 0; i < this.bonusValues.length; i++ ) {
                        this.bonusValues[i] = 0;
                    }
                    for( int i = 0; i < this.slotArray.length; i++ ) {
                        this.slotArray[i] = null;
                    }
                    this.sendPacket( 5 );
                    return;
                }
            }
        } else {
            // While waitingForServer is set, only the animation advances, and the key flags are not cleared.
            this.advanceAnimFrame();
        }
    }

    /**
     * Mirror of handleEntryListA for the second rating list (state 20), switching back to state 19
     * and reading firstRatingCount.
     */
    private void handleEntryListB() {
        needsRepaint = 1;
        if( !this.waitingForServer ) {
            if( this.upHeld || this.key2Held ) {
                if( this.selectedRow > 1 ) {
                    this.selectedRow--;
                    this.selectedContestantId = ((Contestant)this.secondRatingList.elementAt(this.selectedRow - 1)).contestantId;
                }
                this.clearKeyStates();
                needsRepaint = 1;
            }
            if( this.downHeld || this.downAltKey ) {
                if( this.selectedRow < this.secondRatingList.size() ) {
                    this.selectedRow++;
                    this.selectedContestantId = ((Contestant)this.secondRatingList.elementAt(this.selectedRow - 1)).contestantId;
                }
                this.clearKeyStates();
                needsRepaint = 1;
            }
            if( this.leftHeld || this.key4Held || this.rightHeld || this.key6Held ) {
                // Switch to the other list.
                this.coinBalance = 0;
                this.scrollOffset = 0;
                this.scrollBarPos = 0;
                needsRepaint = 1;
                this.clearKeyStates();
                this.selectedRow = 0;
                if( this.firstRatingCount > 0 ) {
                    this.selectedRow = 1;
                }
                this.gameState = 19;
            }
            if( this.backHeld ) {
                needsRepaint = 1;
                this.clearKeyStates();
                this.screenId = 10;
                this.gameState = 7;
            }
            if( this.rightSoftHeld ) {
                needsRepaint = 1;
                this.clearKeyStates();
                if( this.selectedRow > 0 ) {
                    this.selectedContestant = (Contestant) this.secondRatingList.elementAt(this.selectedRow - 1);
                    this.selectedContestantId = this.selectedContestant.contestantId;
                    this.screenId = 10;
                    // As in the first list, the current state is saved so the return lands on this
                    // list.
                    this.returnState = this.gameState;
                    this.enableIdleWatch();
                    for( int i = 0; i < this.bonusValues.length; i++ ) {
                        this.bonusValues[i] = 0;
                    }
                    for( int i = 0; i < this.slotArray.length; i++ ) {
                        this.slotArray[i] = null;
                    }
                    this.sendPacket( 5 );
                    return;
                }
            }
        } else {
            this.advanceAnimFrame();
        }
    }

    /**
     * Audio options on screens 26..29: up and down wrap the cursor, confirm flips one toggle, back
     * saves and returns to screen 11.
     */
    private void handleAudioOptions() {
        if(this.upHeld || this.key2Held) {
            needsRepaint = 1;
            --this.screenId;
            if(this.screenId < 26) {
                this.screenId = 29;
            }
            this.clearKeyStates();
        }
        if(this.downHeld || this.downAltKey) {
            needsRepaint = 1;
            ++this.screenId;
            if(this.screenId > 29) {
                this.screenId = 26;
            }
            this.clearKeyStates();
        }
        if((this.fireHeld || this.fireAltKey || this.rightSoftHeld)) {
            needsRepaint = 1;
            switch( this.screenId ) {
            case 26:
                // Music is the only toggle with an immediate effect: turning it on sets volume and
                // starts player 0, turning it off sets volume and stops player 0.
                this.musicOn = !this.musicOn;
                this.musicSetting = this.musicOn ? 1 : 0;
                if(this.musicOn) {
                    this.setVolume( false, this.volume, this.volumeControls );
                    // Starts player 0 with the argument -1.
                    this.startPlayer( 0, -1, this.audioPlayers );
                    break;
                }
                this.setVolume(true, this.volume, this.volumeControls);
                this.stopPlayer(0, this.audioPlayers);
                break;
            case 27:
                // These three toggles only flip the boolean and its int twin.
                this.sfxOn = !this.sfxOn;
                this.sfxSetting = this.sfxOn ? 1 : 0;
                break;
            case 28:
                this.vibrateOn = !this.vibrateOn;
                this.vibrateSetting = this.vibrateOn ? 1 : 0;
                break;
            case 29:
                this.rememberPassword = !this.rememberPassword;
                this.rememberPasswordFlag = this.rememberPassword ? 1 : 0;
                break;
            default:
                break;
            }
            this.clearKeyStates();
        }
        if(this.backHeld) {
            needsRepaint = 1;
            // saveGame runs on every back press from this menu, before the screen changes.
            this.saveGame();
            this.clearKeyStates();
            this.screenId = 11;
            this.gameState = 7;
        }
    }

    /**
     * Profile menu on screens 30..31: confirm sets up one of two entry paths and moves to screen
     * 40 (state 28) or 39 (state 29).
     */
    private void handleProfileMenu() {
        needsRepaint = 1;
        if(this.upHeld || this.key2Held) {
            needsRepaint = 1;
            --this.screenId;
            if(this.screenId < 30) {
                this.screenId = 31;
            }
            this.clearKeyStates();
        }
        if(this.downHeld || this.downAltKey) {
            needsRepaint = 1;
            ++this.screenId;
            if(this.screenId > 31) {
                this.screenId = 30;
            }
            this.clearKeyStates();
        }
        if(this.fireHeld || this.fireAltKey || this.rightSoftHeld) {
            needsRepaint = 1;
            switch( this.screenId ) {
            case 30:
                // The two entries differ only in teamSize, battleType and the target screens. Both
                // reset the counters to playerLevel and clear the three text fields.
                this.teamSize = 1;
                this.battleType = 0;
                this.levelFrom = this.playerLevel;
                this.levelTo = this.playerLevel;
                this.battleName = "";
                this.battlePassword = "";
                this.maskedBattlePassword = "";
                this.screenId = 40;
                this.gameState = 28;
                break;
            case 31:
                // teamSize 0 here keeps exit menu item 2 available; the choice above sets 1 and
                // hides it.
                this.teamSize = 0;
                this.battleType = -1;
                this.levelFrom = this.playerLevel;
                this.levelTo = this.playerLevel;
                this.battleName = "";
                this.battlePassword = "";
                this.maskedBattlePassword = "";
                this.screenId = 39;
                this.gameState = 29;
                break;
            default:
                break;
            }
            this.clearKeyStates();
        }
        if(this.backHeld) {
            needsRepaint = 1;
            this.clearKeyStates();
            // Back returns to screen 7 in state 7.
            this.screenId = 7;
            this.gameState = 7;
        }
    }

    /**
     * Form menu with two modes: collapsed, up and down scroll text; expanded, they move between
     * choices 32 and 33. The right soft key opens the list or confirms, and back collapses it or
     * leaves.
     */
    private void handleFormMenu() {
        needsRepaint = 1;
        if(this.expanded) {
            if(this.upHeld || this.key2Held) {
                needsRepaint = 1;
                --this.screenId;
                if(this.screenId < 32) {
                    this.screenId = 33;
                }
                this.clearKeyStates();
            }
            if(this.downHeld || this.downAltKey) {
                needsRepaint = 1;
                ++this.screenId;
                if(this.screenId > 33) {
                    this.screenId = 32;
                }
                this.clearKeyStates();
            }
            // When expanded, fire and the right soft key do the same thing; when collapsed, fire
            // is ignored.
            if(this.fireHeld || this.fireAltKey) {
                this.clearKeyStates();
                this.expanded = false;
                needsRepaint = 1;
                switch( this.screenId ) {
                    case 32:
                        this.selectedRow = 0;
                        // Choice 32 resets the row and hands screen 32 and the first two command
                        // labels to midlet.showForm.
                        this.midlet.showForm( "", "", this.screenId, this.commandLabels[0], this.commandLabels[1] );
                        this.phaseCode = 0;
                    break;
                    case 33:
                        this.clearKeyStates();
                        this.coinBalance = 0;
                        // Choice 33 enters state 27 with row 1 and the first actor preselected, or
                        // row 0 and id 0 when there are no actors.
                        if(this.actors.size() > 0) {
                            this.selectedRow = 1;
                            this.selectedContestantId = ((Contestant)this.actors.elementAt(0)).contestantId;
                            this.gameState = 27;
                        }
                        else {
                            this.selectedRow = 0;
                            this.selectedContestantId = 0;
                            this.gameState = 27;
                        }
                    break;
                    default:
                    break;
                }
            }
        }
        else {
            if((this.upHeld || this.key2Held) && this.scrollMax > this.viewHeight) {
                needsRepaint = 1;
                // The form uses a track size of 108 and a step of a quarter of the font height;
                // the flags stay set, so a held key keeps scrolling.
                this.scrollBy(108, -(this.smallFont.getHeight() / 4));
            }
            if((this.downHeld || this.downAltKey) && this.scrollMax > this.viewHeight) {
                needsRepaint = 1;
                this.scrollBy(108, this.smallFont.getHeight() / 4);
            }
        }
        if(this.rightSoftHeld) {
            this.clearKeyStates();
            if(this.expanded) {
                this.expanded = false;
                needsRepaint = 1;
                switch( this.screenId ) {
                    case 32:
                        this.selectedRow = 0;
                        this.midlet.showForm( "", "", this.screenId, this.commandLabels[0], this.commandLabels[1] );
                        this.phaseCode = 0;
                    break;
                    case 33:
                        this.clearKeyStates();
                        this.coinBalance = 0;
                        if(this.actors.size() > 0) {
                            this.selectedRow = 1;
                            this.selectedContestantId = ((Contestant)this.actors.elementAt(0)).contestantId;
                            this.gameState = 27;
                        }
                        else {
                            this.selectedRow = 0;
                            this.selectedContestantId = 0;
                            this.gameState = 27;
                        }
                    break;
                    default:
                    break;
                }
            }
            else {
                // Open the option list.
                this.screenId = 32;
                this.expanded = true;
            }
        }
        if(this.backHeld) {
            this.clearKeyStates();
            // Back while expanded only collapses the list and keeps the screen.
            if(this.expanded) {
                this.expanded = false;
                return;
            }
            needsRepaint = 1;
            this.screenId = 6;
            this.gameState = 7;
            // The fixed count 50 matches the length of all three chat arrays.
            for(int i = 0; i < 50; ++i) {
                this.chatNames[i] = null;
                this.chatTexts[i] = null;
                this.chatLineBreaks[i] = null;
            }

            this.sendPacket(120);
        }
    }

    /**
     * Builds the list for status screens 34..38. It finds the 1-based start and size of the
     * inventory run for one unit kind, then asks for missing unit records or, when all are loaded,
     * sends packet 140.
     */
    private void buildTargetList() {
        this.choiceList.removeAllElements();
        this.choiceDirty = false;
        this.exitPromptShown = false;
        this.selectedMatchIndex = 0;
        this.matchCount = 0;
        this.firstMatchIndex = 0;
        this.autoFire = true;
        // Kind is screenId - 33, so 34..37 give 1..4; for example 36 gives 3, and screen 38 uses
        // kind 10 instead of 5.
        byte category = (byte) (this.screenId - 34 + 1);
        if(this.screenId == 38) {
            category = 10;
        }

        // Example: kinds [2, 1, 1] with kind 1 give selectedMatchIndex 2 and matchCount 2.
        for(int i = 0; i < this.inventory.size(); ++i) {
            Unit unit;
            if((unit = (Unit) this.inventory.elementAt(i)).kind == category) {
                // selectedMatchIndex is the 1-based index of the first matching unit, or 0 when none match.
                if(this.selectedMatchIndex == 0) {
                    this.selectedMatchIndex = i + 1;
                }

                ++this.matchCount;
                // If several matching units are selected, the last one wins.
                if(unit.selected) {
                    this.currentUnit = unit;
                }
            }
        }

        // The first match is copied so firstMatchIndex keeps the start even if selectedMatchIndex
        // later moves.
        this.firstMatchIndex = this.selectedMatchIndex;
        this.missingRecordCount = 0;

        // Missing records are counted over the whole inventory, not just the chosen kind.
        int count = this.inventory.size();
        for(int i = 0; i < count; ++i) {
            Unit unit;
            if((unit = (Unit) this.inventory.elementAt(i)).recordStore == null) {
                ++this.missingRecordCount;
            }
        }

        if(this.missingRecordCount > 0) {
            // Request every unit whose record is not loaded yet.
            this.returnState = 33;
            // State 33 is saved as the return point before the record requests go out.
            this.loadedRecordCount = 0;
            this.enableIdleWatch();
            for(int i = 0; i < count; ++i) {
                Unit unit;
                if((unit = (Unit) this.inventory.elementAt(i)).recordStore == null) {
                    // The unit id is handed over through requestUnitId, which is overwritten for
                    // the next unit after each sendPacket(60) call returns.
                    this.requestUnitId = unit.unitId;
                    // One request per missing unit, so three missing units produce three
                    // sendPacket(60) calls in inventory order.
                    this.sendPacket(60);
                }
            }
        }
        else {
            // Every record is present: the counters are zeroed and the list request goes out at
            // once.
            this.enableIdleWatch();
            this.countdown = 0;
            this.enemyCount = 0;
            this.sendPacket(140);
        }

        this.rebuildNeeded = false;
    }

    /**
     * Status menu on screens 34..38: up and down wrap, confirm sends packet 151 and builds the
     * list for that screen, back returns to screen 8 in state 7.
     */
    private void handleStatusMenu() {
        needsRepaint = 1;
        if(!this.waitingForServer) {
            if(this.upHeld || this.key2Held) {
                needsRepaint = 1;
                --this.screenId;
                if(this.screenId < 34) {
                    this.screenId = 38;
                }
                this.clearKeyStates();
            }
            if(this.downHeld || this.downAltKey) {
                needsRepaint = 1;
                ++this.screenId;
                if(this.screenId > 38) {
                    this.screenId = 34;
                }
                this.clearKeyStates();
            }
            if(this.fireHeld || this.fireAltKey || this.rightSoftHeld) {
                this.clearKeyStates();
                // sendPacket(151) is issued before buildTargetList, which may issue further sendPacket
                // calls.
                this.sendPacket(151);
                this.buildTargetList();
            }
            if(this.backHeld) {
                this.clearKeyStates();
                this.screenId = 8;
                this.gameState = 7;
                return;
            }
        }
        else {
            this.advanceAnimFrame();
        }
    }

    /**
     * Battle input for one frame. The turn timer takes priority; then, outside inBattle, it
     * handles zone, item and target selection, submit, the exit menu and the exit prompt; in
     * inBattle, only the right soft key, which leaves.
     */
    private void handleBattleInput() {
        needsRepaint = 1;
        // After the turn time runs out, this branch takes every later frame. No other input is
        // handled and no key state is cleared, not even the exit prompt or rightSoftHeld in battle.
        if((System.currentTimeMillis() - this.battleStartTime) > this.retryInterval) {
            // Turn time is up.
            if(!this.choicesHidden && !this.battleEnded) {
                // Auto-submits with both counts zeroed, so the turn is sent with no choices at
                // all, through the same sendPacket(36) path as a manual submit.
                this.choicesHidden = true;
                // Clears the exit menu and prompt so none stays open after the automatic submit.
                this.exiting = false;
                this.exitPromptShown = false;
                this.attackCount = 0;
                this.blockCount = 0;
                this.sendPacket(36);
                this.enableIdleWatch();
                return;
            }
        } else if(!this.inBattle) {
            // Selection keys work only with no submitted choices, no exit menu and no prompt, and
            // not while battleEnded or busy.
            if(!this.choicesHidden && !this.exiting && !this.exitPromptShown) {
                if(!this.battleEnded && !this.busy) {
                    if(this.upHeld || this.key2Held) {
                        if(this.gameMode == 1) {
                            if(this.choiceMode == 1) {
                                // Example: cursor 0 moved up becomes -1 and wraps to 3; down from
                                // 3 wraps to 0.
                                --this.attackZoneCursor;
                                if(this.attackZoneCursor < 0) {
                                    this.attackZoneCursor = 3;
                                }
                            }
                            else if(this.choiceMode == 2) {
                                --this.blockZoneCursor;
                                if(this.blockZoneCursor < 0) {
                                    this.blockZoneCursor = 3;
                                }
                            }
                        }
                        else if(this.gameMode == 2) {
                            // Up stops at the first usable item; firstMatchIndex 0 means there are
                            // none, and nothing moves.
                            if(this.firstMatchIndex > 0 && this.battleItemIndex > this.firstMatchIndex) {
                                --this.battleItemIndex;
                                this.lastUpdate = System.currentTimeMillis();
                                this.textScrollX = 0;
                                this.textScrollDir = 1;
                                this.textScrollY = 0;
                                this.textScrollYDir = 1;
                                this.textScrollYStart = this.lastUpdate;
                            }
                        }
                        else {
                            int nextSlot;
                            // In target mode, up moves to the slot from findNextEntry and down to
                            // the one from findPrevEntry; -1 or the same slot leaves the target as
                            // it is.
                            if(this.gameMode == 3 && (nextSlot = this.findNextEntry(this.targetSlot, this.isHost)) != -1 && this.targetSlot != nextSlot) {
                                for(int i = 0; i < this.contestantList.size(); ++i) {
                                    Contestant contestant;
                                    // If no contestant has that slot, targetId and targetSlot stay
                                    // unchanged.
                                    if((contestant = (Contestant) this.contestantList.elementAt(i)).slot == nextSlot) {
                                        this.targetId = contestant.contestantId;
                                        this.targetSlot = nextSlot;
                                        break;
                                    }
                                }
                            }
                        }

                        this.clearKeyStates();
                    }

                    if(this.downHeld || this.downAltKey) {
                        if(this.gameMode == 1) {
                            if(this.choiceMode == 1) {
                                ++this.attackZoneCursor;
                                if(this.attackZoneCursor > 3) {
                                    this.attackZoneCursor = 0;
                                }
                            }
                            else if(this.choiceMode == 2) {
                                ++this.blockZoneCursor;
                                if(this.blockZoneCursor > 3) {
                                    this.blockZoneCursor = 0;
                                }
                            }
                        }
                        else if(this.gameMode == 2) {
                            // Keeps battleItemIndex within the 1-based range [firstMatchIndex, firstMatchIndex + matchCount
                            // - 1]. For example, firstMatchIndex 3 and matchCount 2 allow 3 and 4.
                            if(this.firstMatchIndex > 0 && this.battleItemIndex < this.firstMatchIndex + this.matchCount - 1) {
                                ++this.battleItemIndex;
                                this.lastUpdate = System.currentTimeMillis();
                                this.textScrollX = 0;
                                this.textScrollDir = 1;
                                this.textScrollY = 0;
                                this.textScrollYDir = 1;
                                this.textScrollYStart = this.lastUpdate;
                            }
                        }
                        else {
                            int prevSlot;
                            if(this.gameMode == 3 && (prevSlot = this.findPrevEntry(this.targetSlot, this.isHost)) != -1 && this.targetSlot != prevSlot) {
                                for(int i = 0; i < this.contestantList.size(); ++i) {
                                    Contestant contestant;
                                    if((contestant = (Contestant) this.contestantList.elementAt(i)).slot == prevSlot) {
                                        this.targetId = contestant.contestantId;
                                        this.targetSlot = prevSlot;
                                        break;
                                    }
                                }
                            }
                        }

                        this.clearKeyStates();
                    }

                    // Left has no action in battle; it only clears the flags.
                    if(this.leftHeld || this.key4Held) {
                        this.clearKeyStates();
                    }

                    if(this.rightHeld || this.key6Held) {
                        if(this.gameMode == 1) {
                            // In mode 1, right acts only against a boss: it switches block mode to
                            // attack mode, or in attack mode moves to the next target.
                            if(this.isBoss) {
                                if(this.choiceMode == 2) {
                                    this.choiceMode = 1;
                                }
                                else {
                                    int nextSlot;
                                    if((nextSlot = this.findNextEntry(this.targetSlot, this.isHost)) != -1 && this.targetSlot != nextSlot) {
                                        for(int i = 0; i < this.contestantList.size(); ++i) {
                                            Contestant contestant;
                                            if((contestant = (Contestant) this.contestantList.elementAt(i)).slot == nextSlot) {
                                                this.targetId = contestant.contestantId;
                                                this.targetSlot = nextSlot;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            int nextSlot;
                            // Outside mode 1, right only retargets in mode 2 against a boss, and
                            // it also copies the new target into itemTargetId.
                            if(this.gameMode == 2 && this.isBoss && (nextSlot = this.findNextEntry(this.targetSlot, this.isHost)) != -1 && this.targetSlot != nextSlot) {
                                for(int i = 0; i < this.contestantList.size(); ++i) {
                                    Contestant contestant;
                                    if((contestant = (Contestant) this.contestantList.elementAt(i)).slot == nextSlot) {
                                        this.targetId = contestant.contestantId;
                                        this.targetSlot = nextSlot;
                                        this.itemTargetId = this.targetId;
                                        break;
                                    }
                                }
                            }
                        }

                        this.clearKeyStates();
                    }

                    if(this.fireHeld || this.fireAltKey) {
                        if(this.gameMode == 1) {
                            if(this.choiceMode == 1) {
                                // One primary choice: select it, or deselect it when picked again.
                                if(this.attackCount < 1) {
                                    // Example: with count 1 and zone 2 chosen, picking 2 again
                                    // resets the count to 0; picking 3 changes nothing.
                                    this.chosenZones[0] = this.attackZoneCursor;
                                    ++this.attackCount;
                                }
                                else if(this.chosenZones[0] == this.attackZoneCursor) {
                                    --this.attackCount;
                                    this.chosenZones[0] = 0;
                                }
                            }
                            else if(this.choiceMode == 2) {
                                // Up to two secondary choices, toggled the same way.
                                if(this.blockCount > 0) {
                                    // Traced cases: count 0 stores the cursor in slot 1; count 1
                                    // with a new zone stores it in slot 2; picking a chosen zone
                                    // removes it; count 2 with a third zone changes nothing.
                                    if(this.blockCount == 2 && (this.chosenZones[1] == this.blockZoneCursor || this.chosenZones[2] == this.blockZoneCursor)
                                            || this.blockCount == 1 && this.chosenZones[1] == this.blockZoneCursor) {
                                        if(this.chosenZones[1] == this.blockZoneCursor) {
                                            --this.blockCount;
                                            if(this.blockCount > 0) {
                                                // Shifts the second choice down so that a count of 1
                                                // always refers to chosenZones[1]. Slot 2 is not
                                                // cleared here, but the count keeps it from being
                                                // read.
                                                this.chosenZones[1] = this.chosenZones[2];
                                            }
                                        } else if(this.blockCount > 1) {
                                            --this.blockCount;
                                            this.chosenZones[2] = 0;
                                        }
                                    } else if(this.blockCount < 2) {
                                        // Example: choosing zone 1 then zone 3 gives slot 1 = 1
                                        // and slot 2 = 3; picking 1 again leaves count 1 with slot
                                        // 1 = 3.
                                        this.chosenZones[2] = this.blockZoneCursor;
                                        ++this.blockCount;
                                    }
                                } else {
                                    this.chosenZones[1] = this.blockZoneCursor;
                                    ++this.blockCount;
                                }
                            }
                        }

                        this.clearKeyStates();
                    }
                }

                if(!this.battleEnded) {
                    // The right soft key works even while busy, but not after battleEnded.
                    if(this.rightSoftHeld) {
                        if(this.gameMode == 1) {
                            if(this.isBoss) {
                                // Against a boss, submit needs exactly one attack; otherwise it
                                // needs two blocks. An incomplete choice only clears the flags.
                                if(this.attackCount == 1) {
                                    this.choicesHidden = true;
                                    this.sendPacket(36);
                                    this.enableIdleWatch();
                                }
                            } else if(this.blockCount == 2) {
                                this.choicesHidden = true;
                                this.sendPacket(36);
                                this.enableIdleWatch();
                            }
                        } else if(this.gameMode == 2) {
                            Unit unit;
                            // Only kind 10 and above can be used, and only within level and both
                            // range limits. Example: with the default endurance 30 and
                            // bonusValues[4] = 5, rangeY may be up to 35. battleItemIndex is 1-based,
                            // and 0 means nothing is highlighted.
                            if(this.battleItemIndex > 0 && ((unit = (Unit) this.inventory.elementAt(this.battleItemIndex - 1)).kind >= 10 && unit.level <= this.playerLevel
                                    && unit.rangeY <= this.endurance + this.bonusValues[4] && unit.rangeX <= this.intuition + this.bonusValues[3])) {
                                // If the highlighted item fails any check, the mode stays 2 and
                                // nothing is recorded.
                                this.usedItemId = unit.frameTicks;
                                this.itemUseFlag = 1;
                                this.itemTargetId = this.targetId;
                                // itemUsed also makes the back menu skip item 1 from now on.
                                this.itemUsed = true;
                                this.gameMode = 1;
                            }
                        } else if(this.gameMode == 3) {
                            // In target mode the right soft key keeps the chosen target and
                            // returns to zone picking.
                            this.gameMode = 1;
                        }

                        this.clearKeyStates();
                    }

                    // Back in item mode returns to zone picking without using an item.
                    if(this.backHeld && this.gameMode == 2) {
                        this.gameMode = 1;
                        this.clearKeyStates();
                    }
                }
            } else if(this.exiting) {
                // Up skips hidden entries in the order 2 then 1, so from 3 with both hidden it
                // lands on 0.
                if(this.upHeld || this.key2Held) {
                    --this.labelIndex;
                    // teamSize is 1 only after the first profile choice, so item 2 is hidden for
                    // that entry path.
                    if(this.labelIndex == 2 && this.teamSize == 1) {
                        --this.labelIndex;
                    }

                    // Item entry 1 is hidden when there are no usable items, the level is below 3,
                    // extraCount is not positive, or an item was already used.
                    if(this.labelIndex == 1 && (this.usableItemCount <= 0 || this.playerLevel < 3 || this.extraCount <= 0 || this.itemUsed)) {
                        --this.labelIndex;
                    }

                    // Wraps to the last label, so the skips above do not apply to the wrapped
                    // value.
                    if(this.labelIndex < 0) {
                        this.labelIndex = this.labels.length - 1;
                    }

                    this.clearKeyStates();
                }

                if(this.downHeld || this.downAltKey) {
                    ++this.labelIndex;
                    // Down skips in the order 1 then 2, so from 0 with both hidden it lands on 3.
                    if(this.labelIndex == 1 && (this.usableItemCount <= 0 || this.playerLevel < 3 || this.extraCount <= 0 || this.itemUsed)) {
                        ++this.labelIndex;
                    }

                    if(this.labelIndex == 2 && this.teamSize == 1) {
                        ++this.labelIndex;
                    }

                    // Wrapping to 0 is safe because entry 0 is never hidden.
                    if(this.labelIndex >= this.labels.length) {
                        this.labelIndex = 0;
                    }

                    this.clearKeyStates();
                }

                // Confirm acts on the highlighted entry: 0 resumes zone picking, 1 opens item
                // mode, 2 opens target mode, 3 asks for exit confirmation.
                if(this.fireHeld || this.fireAltKey || this.rightSoftHeld) {
                    switch( this.labelIndex ) {
                    case 0:
                        this.gameMode = 1;
                        this.exiting = false;
                        break;

                    case 1:
                        this.gameMode = 2;
                        this.battleItemIndex = 0;
                        this.selectedMatchIndex = 0;
                        this.matchCount = 0;
                        this.firstMatchIndex = 0;
                        // Unlike buildTargetList, this counts every kind of 10 or more, matching
                        // the rule checked when the item is used.
                        for(int i = 0; i < this.inventory.size(); ++i) {
                            Unit unit;
                            if((unit = (Unit) this.inventory.elementAt(i)).kind >= 10) {
                                // firstMatchIndex becomes the 1-based index of the first kind 10+ unit, and
                                // matchCount the number of such units. Together they bound
                                // battleItemIndex for up and down.
                                if(this.firstMatchIndex == 0) {
                                    this.firstMatchIndex = i + 1;
                                }
                                ++this.matchCount;
                            }
                        }
                        // With no kind 10+ unit, the mode falls back to 1 and battleItemIndex
                        // stays 0.
                        if(this.firstMatchIndex > 0) {
                            this.battleItemIndex = this.firstMatchIndex;
                        } else {
                            this.gameMode = 1;
                        }
                        this.exiting = false;
                        this.lastUpdate = System.currentTimeMillis();
                        this.textScrollX = 0;
                        this.textScrollDir = 1;
                        this.textScrollY = 0;
                        this.textScrollYDir = 1;
                        this.textScrollYStart = this.lastUpdate;
                        break;

                    case 2:
                        this.gameMode = 3;
                        this.exiting = false;
                        break;

                    case 3:
                        this.exiting = false;
                        this.exitPromptShown = true;
                        // The prompt text comes from the fixed label slot 48.
                        this.popupText = this.screenLabels[48];
                        break;

                    default:
                        break;
                    }

                    this.clearKeyStates();
                }
            }

            // With no prompt, back toggles the exit menu and returns at once; opening it always
            // highlights entry 0.
            if(!this.exitPromptShown) {
                if(this.backHeld) {
                    this.exiting = !this.exiting;
                    if(this.exiting) {
                        this.labelIndex = 0;
                    }

                    this.clearKeyStates();
                    return;
                }
            } else {
                // With the prompt open, back just closes it and the right soft key confirms
                // leaving.
                if(this.backHeld) {
                    this.exitPromptShown = false;
                    this.clearKeyStates();
                }

                if(this.rightSoftHeld) {
                    this.exitPromptShown = false;
                    this.clearKeyStates();
                    this.drawState = 0;
                    this.exiting = false;
                    // sendPacket(32) goes out before currentHp is updated and before the state
                    // change to 26 with return state 8.
                    this.sendPacket(32);

                    int i = 0;
                    while( i < this.contestantList.size() ) {
                        Contestant contestant;
                        // If no contestant matches currentLevelId, currentHp and hpThousandths keep
                        // their earlier values.
                        if( (contestant = (Contestant)this.contestantList.elementAt(i)).contestantId != this.currentLevelId ) {
                            i++;
                            continue;
                        }
                        // Example: a matching contestant with level 7 gives currentHp 7 and
                        // hpThousandths 7000; a negative level gives 0 and 0.
                        this.currentHp = contestant.level;
                        if(this.currentHp < 0) {
                            this.currentHp = 0;
                        }
                        this.hpThousandths = this.currentHp * 1000;
                        break;
                    }
                    this.returnState = 8;
                    this.gameState = 26;
                    return;
                }
            }
        } else if(this.rightSoftHeld) {
            this.drawState = 0;
            this.returnState = 8;
            this.gameState = 26;
            this.clearKeyStates();
        }
    }
}
