/*
 * Keeps the state of a MIDP game canvas in fields and turns held-key flags into screen changes
 * through one input handler per screen, then draws the screen that gameState names. Each handler
 * checks a primary key flag together with its alternate key flag. After acting on a press it calls
 * clearKeyStates, which stops the same press from acting again on the next call, and it sets
 * needsRepaint. Handlers share menuIndex, the selection indexes, the scroll fields and the marquee
 * timers, and paint reads these same fields. Screen changes are made in one of two ways: a handler
 * sets gameState directly, or it calls setScreen, often after enableIdleWatch. enterScreen later
 * applies returnState with its resource swaps.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Holds the state fields, the per-screen input handlers and the paint dispatch with a few
// drawing helpers.
public final class BattleCanvas extends Canvas implements Runnable {


	// --- fields ---
	public I_Fighters midlet = null;
	/**
	 * Passed to midlet.platformRequest when the right soft key is pressed on the result screen.
	 */
	private String platformUrl = "";
	private String infoText = "";
	/**
	 * On the result screen, back quits the midlet when this is set and otherwise restores the
	 * saved view.
	 */
	private boolean loaded = false;
	/**
	 * This code reads entries 1, 43 and 47: the password form label and two popup texts.
	 */
	private String[] screenLabels = new String[53];
	public long sleepTime = 0;
	private boolean timedOut = false;
	private long startTime;
	/**
	 * paint() picks a draw method by this value, and each of 1 to 35 has a case. Any other value
	 * draws nothing except a possible popup.
	 */
	private int gameState = 0;
	/**
	 * Target screen for enterScreen, handleBackInput and the back key on the result screen.
	 */
	private int returnState = 0;
	/**
	 * Each directional flag is paired in the handlers with an alternate: upHeld with key2Held,
	 * leftHeld with key4Held, rightHeld with key6Held, downHeld with downAltKey and fireHeld with
	 * fireAltKey.
	 */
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
	public String saveStoreName = "";
	/**
	 * Its meaning depends on the screen. It runs 32..33 in the form popup, 40..45 on options,
	 * 39..44 on settings and 45 for the password form. On the roster, menuIndex - 34 gives a slot
	 * index from 0 to 4, and 38 stands for slots 10 and up.
	 */
	private int menuIndex;
	/**
	 * Entries 0 and 1 are passed as the two command labels of each form, and entry 17 is the popup
	 * soft key label.
	 */
	private String[] commandLabels = new String[48];
	/**
	 * Horizontal marquee offsets and directions for two text lines. Each selection change resets
	 * them to 0 and 1.
	 */
	private int textScrollX = 0;
	private int secondTextScrollX = 0;
	private int textScrollDir = 1;
	private int secondTextScrollDir = 1;
	private long lastUpdate = 0;
	private long lastFrameTime = 0;
	private long scrollReturnMs = 2000;
	/**
	 * Vertical marquee state for the same two lines. textScrollYStart and animTime record when
	 * each restarted.
	 */
	private int textScrollY = 0;
	private int secondTextScrollY = 0;
	private int textScrollYDir = 1;
	private int secondTextScrollYDir = 1;
	private long textScrollYStart = 0;
	private long animTime = 0;
	/**
	 * Sprite sheets whose partHeight, partX and partY tables give piece sizes. Heights 4, 6 and 8
	 * of arrowSheet are taken off each scroll track length.
	 */
	private SpriteSet bottomBar = null;
	private SpriteSet arrowSheet = null;
	private SpriteSet buttonPanel = null;
	private Image portraitImage = null;
	/**
	 * Five-entry frame rectangles indexed by animFrame, so animFrame must stay within 0..4 when a
	 * portrait is drawn.
	 */
	public byte[] frameX = new byte[5];
	public byte[] frameY = new byte[5];
	public byte[] frameW = new byte[5];
	public byte[] frameH = new byte[5];
	private int animFrame = 0;
	private int viewWidth = 0;
	private int viewHeight = 0;
	/**
	 * scrollOffset is zero or negative, for example -20 * battleListIndex on the battle list.
	 * scrollBarPos is the thumb offset along the track.
	 */
	private int scrollOffset = 0;
	private int scrollMax = 0;
	private int scrollBarPos = 0;
	/**
	 * Copies of the view, scroll and text-area state. The back key on the result screen writes
	 * them back.
	 */
	private int savedViewWidth = 0;
	private int savedViewHeight = 0;
	private int savedScrollOffset = 0;
	private int savedScrollMax = 0;
	private int savedScrollBarPos = 0;
	private int savedAreaX = 0;
	private int savedAreaY = 0;
	private int savedAreaWidth = 0;
	private int savedAreaHeight = 0;
	private int savedTextStyle = 0;
	/**
	 * Holds Contestant entries, and selectedRow indexes them from 1.
	 */
	public Vector actors = new Vector();
	public int selectedRow = 0;
	public int selectedContestantId = 0;
	private int loadingProgress = 0;
	private int teamSize = 0;
	private int battleType = 0;
	private int levelFrom = 1;
	private int levelTo = 1;
	private int stakeIndex = 0;
	/**
	 * Holds Unit entries. selectedMatchIndex indexes them from 1, and the current slot's group
	 * spans firstMatchIndex to firstMatchIndex + matchCount - 1.
	 */
	public Vector inventory = new Vector();
	public int selectedMatchIndex = 0;
	public int firstMatchIndex = 0;
	public int matchCount = 0;
	/**
	 * Five per-slot entries, indexed by unit.slot - 1 or by menuIndex - 34.
	 */
	private int[] slotFighterIds = new int[5];
	private int[] slotIds = new int[5];
	private int[] slotPositions = new int[5];
	private int requestUnitId = 0;
	private String popupText = null;
	/**
	 * Indexed by iconIndex in drawPopupMessage, so valid indexes are 0 to 2.
	 */
	private Image[] icons = new Image[3];
	public int battleCount = 0;
	public int battleListIndex = 0;
	public int chosenSide = 0;
	/**
	 * Counts of fighters on each side, rebuilt from fighters before the side dialog opens.
	 */
	public byte firstSideCount = 0;
	public byte secondSideCount = 0;
	public boolean confirmOpen = false;
	public boolean awaitingAnswer = false;
	public boolean choosing = false;
	public boolean autoAdvance = true;
	/**
	 * Contestant entries whose secondTeam flag puts them on the second side.
	 */
	public Vector fighters = new Vector();
	/**
	 * Unit entries offered on the roster's upper box, indexed from 1 by choiceIndex.
	 */
	public Vector choiceList = new Vector();
	public int choiceIndex = 0;
	private int choiceCount = 0;
	public boolean upperBoxSelected = true;
	public String playerName;
	public boolean inAllocation = false;
	public boolean expanded = false;
	public Contestant selectedContestant = null;
	public int coinBalance = 0;
	public int profileLevelStartExp = 0;
	public int profileNextLevelExp = 0;
	public int pendingItems = 0;
	public int requestedItemId = 0;
	public int missingEquipImages = 0;
	public Unit[] slotArray = new Unit[5];
	private boolean confirmed = false;
	public int counter = 0;
	/**
	 * ListItem entries indexed by battleListIndex. Their teamSize and locked fields drive the
	 * joining steps.
	 */
	public Vector battleList = new Vector();
	public int battleItemIndex;
	public String battleName = "";
	public String battlePassword = "";
	public int maxLevel = 15;
	public int playerLevel = 1;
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
	public int[] bonusValues = new int[5];
	/**
	 * Handlers set this to 1 whenever an input may have changed what is drawn.
	 */
	private int needsRepaint = 0;
	/**
	 * A nonzero value makes paint overlay a popup with alertTexts[menuState - 1], so it must stay
	 * within 1..12.
	 */
	private int menuState = 0;
	private String[] alertTexts = new String[12];
	private long paintTime = 0;
	private long idleStart = 0;
	/**
	 * While set, most handlers only advance the animation and ignore keys.
	 */
	public boolean waitingForServer = false;

	/**
	 * Applies the screen chosen in returnState. Only 8 and 25 do anything here. Each case frees the
	 * current resources before loading new ones, and sets gameState last.
	 */
	private void enterScreen() {
		switch (returnState) {
			case 8: {
				waitingForServer = false;
				awaitingAnswer = false;
				choosing = false;
				loadingProgress = 0;
				// Menu resources are released and reloaded before the screen becomes active.
				releaseResources();
				loadMenuResources();
				needsRepaint = 1;
				gameState = returnState;
				// When freePoints are available, the screen opens in allocation mode with every bonus
				// reset to zero and the cursor on item 49.
				if (freePoints > 0) {
					inAllocation = true;
					addedHealth = 0;
					addedStrength = 0;
					addedAgility = 0;
					addedIntuition = 0;
					addedEndurance = 0;
					menuIndex = 49;
				}
				break;
			}
			case 25: {
				waitingForServer = false;
				autoAdvance = false;
				loadingProgress = 0;
				// Level data is unloaded and the assets reloaded before the level at counter + 1
				// is loaded. For example, counter 0 loads level 1.
				unloadLevelData();
				loadAssets();
				loadLevel(counter + 1);
				needsRepaint = 1;
				gameState = returnState;
				break;
			}
		}
	}

	/**
	 * While waitingForServer is set, input is ignored and only the animation advances. This is the same in
	 * every handler that checks it.
	 */
	private void handleFormInput() {
		if (waitingForServer) {
			advanceAnimFrame();
			return;
		}
		// In the two-item popup, up and down wrap between 32 and 33. For example, up from 32 goes
		// to 33.
		if (expanded) {
			if (upHeld || key2Held) {
				needsRepaint = 1;
				menuIndex--;
				if (menuIndex < 32) {
					menuIndex = 33;
				}
				clearKeyStates();
			}
			if (downHeld || downAltKey) {
				needsRepaint = 1;
				menuIndex++;
				if (menuIndex > 33) {
					menuIndex = 32;
				}
				clearKeyStates();
			}
		} else {
			if (upHeld || key2Held) {
				// selectedRow is 1-based and 0 means no row is selected. selectedContestantId follows the
				// id of the actor at selectedRow - 1.
				if (selectedRow > 1) {
					selectedRow--;
					selectedContestantId = ((Contestant) actors.elementAt(selectedRow - 1)).id;
				}
				clearKeyStates();
				needsRepaint = 1;
			}
			if (downHeld || downAltKey) {
				// Down stops at the last actor. With 3 actors, selectedRow stays at 3.
				if (selectedRow < actors.size()) {
					selectedRow++;
					selectedContestantId = ((Contestant) actors.elementAt(selectedRow - 1)).id;
				}
				clearKeyStates();
				needsRepaint = 1;
			}
		}
		// Fire, its alternate and the right soft key all confirm. They choose the popup item when
		// the popup is open, or open the popup when a row is selected.
		if (fireHeld || fireAltKey || rightSoftHeld) {
			needsRepaint = 1;
			clearKeyStates();
			if (expanded) {
				expanded = false;
				switch (menuIndex) {
					// Item 32 reopens the form with the cursor on 33 and clears menuState.
					case 32: {
						if (selectedRow > 0) {
							menuIndex = 33;
							midlet.showForm("", "", menuIndex, commandLabels[0], commandLabels[1]);
							menuState = 0;
						}
						break;
					}
					// Item 33 keeps the chosen contestant and clears every bonus value and slot.
					// It sets returnState to 27 before the setScreen(5) call.
					case 33: {
						if (selectedRow > 0) {
							selectedContestant = (Contestant) actors.elementAt(selectedRow - 1);
							returnState = 27;
							enableIdleWatch();
							for (int idx = 0; idx < bonusValues.length; idx++) {
								bonusValues[idx] = 0;
							}
							for (int idx = 0; idx < slotArray.length; idx++) {
								slotArray[idx] = null;
							}
							setScreen(5);
						}
						break;
					}
				}
			} else if (selectedRow > 0) {
				menuIndex = 32;
				expanded = true;
			}
		}
		// Back closes the popup first. A second back returns to screen 23 and recomputes the thumb
		// for its 108-pixel track.
		if (backHeld) {
			needsRepaint = 1;
			clearKeyStates();
			if (expanded) {
				expanded = false;
				return;
			}
			menuIndex = 33;
			gameState = 23;
			int trackLength = 108 - arrowSheet.partHeight[4] - arrowSheet.partHeight[6] - arrowSheet.partHeight[8];
			// The thumb sits at -scrollOffset * trackLength over the scrollable range, and it is 0
			// when scrollMax equals viewHeight. For example, offset -50, scrollMax 200, viewHeight
			// 100 and a track of 80 give 50 * 80 / 100 = 40.
			scrollBarPos = scrollMax != viewHeight ? -scrollOffset * trackLength / (scrollMax - viewHeight) : 0;
		}
	}

	private void handleOptionsInput() {
		// Repaint is requested on every call, even when no key is held.
		needsRepaint = 1;
		if (waitingForServer) {
			advanceAnimFrame();
			return;
		}
		// On this screen levelFrom stays within 1..playerLevel and levelTo within playerLevel..maxLevel.
		// Both edits keep levelFrom <= levelTo.
		if (leftHeld || key4Held) {
			switch (menuIndex) {
				// teamSize wraps within 1..3, so left from 1 gives 3.
				case 40: {
					teamSize--;
					if (teamSize < 1) {
						teamSize = 3;
					}
					break;
				}
				// battleType wraps between 0 and 1.
				case 41: {
					battleType--;
					if (battleType < 0) {
						battleType = 1;
					}
					break;
				}
				case 42: {
					if (levelFrom > 1) {
						levelFrom--;
					}
					break;
				}
				case 43: {
					// Lowering levelTo pulls levelFrom down with it, and raising levelFrom pushes levelTo
					// up, so levelFrom never exceeds levelTo.
					if (levelTo > playerLevel) {
						levelTo--;
					}
					if (levelFrom > levelTo) {
						levelFrom = levelTo;
					}
					break;
				}
			}
			clearKeyStates();
		}
		if (rightHeld || key6Held) {
			switch (menuIndex) {
				case 40: {
					teamSize++;
					if (teamSize > 3) {
						teamSize = 1;
					}
					break;
				}
				case 41: {
					battleType++;
					if (battleType > 1) {
						battleType = 0;
					}
					break;
				}
				case 42: {
					if (levelFrom < playerLevel) {
						levelFrom++;
					}
					if (levelFrom > levelTo) {
						levelTo = levelFrom;
					}
					break;
				}
				case 43: {
					if (levelTo < maxLevel) {
						levelTo++;
					}
					break;
				}
			}
			clearKeyStates();
		}
		// The cursor wraps within 40..45.
		if (upHeld || key2Held) {
			menuIndex--;
			if (menuIndex < 40) {
				menuIndex = 45;
			}
			clearKeyStates();
		}
		if (downHeld || downAltKey) {
			menuIndex++;
			if (menuIndex > 45) {
				menuIndex = 40;
			}
			clearKeyStates();
		}
		// Fire opens the password form on item 45 and the name form on item 44. On other items it
		// only clears the keys.
		if (fireHeld || fireAltKey) {
			if (menuIndex == 45) {
				midlet.showForm(screenLabels[1], battlePassword, menuIndex, commandLabels[0], commandLabels[1]);
			} else if (menuIndex == 44) {
				midlet.showForm("", battleName, menuIndex, commandLabels[0], commandLabels[1]);
			}
			clearKeyStates();
		}
		// The right soft key submits the options through setScreen(31).
		if (rightSoftHeld) {
			clearKeyStates();
			enableIdleWatch();
			setScreen(31);
		}
		// Back returns to screen 22 with the cursor on item 30.
		if (backHeld) {
			needsRepaint = 1;
			clearKeyStates();
			menuIndex = 30;
			gameState = 22;
		}
	}

	private void handleSettingsInput() {
		needsRepaint = 1;
		if (waitingForServer) {
			advanceAnimFrame();
			return;
		}
		// Here the ranges differ from the options screen: stakeIndex and teamSize run 0..3 and
		// battleType runs -1..1.
		if (leftHeld || key4Held) {
			switch (menuIndex) {
				// stakeIndex wraps within 0..3.
				case 39: {
					stakeIndex--;
					if (stakeIndex < 0) {
						stakeIndex = 3;
					}
					break;
				}
				case 40: {
					teamSize--;
					if (teamSize < 0) {
						teamSize = 3;
					}
					break;
				}
				case 41: {
					battleType--;
					if (battleType < -1) {
						battleType = 1;
					}
					break;
				}
				case 42: {
					// On this screen levelFrom can drop to 0.
					if (levelFrom > 0) {
						levelFrom--;
					}
					break;
				}
				case 43: {
					if (levelTo > levelFrom) {
						levelTo--;
						break;
					}
					// When levelTo cannot drop further, it falls to 0. A levelTo of 0 lifts the
					// levelFrom <= levelTo bound, and the next raise starts levelTo again at levelFrom.
					levelTo = 0;
					break;
				}
			}
			clearKeyStates();
		}
		if (rightHeld || key6Held) {
			switch (menuIndex) {
				case 39: {
					stakeIndex++;
					if (stakeIndex > 3) {
						stakeIndex = 0;
					}
					break;
				}
				case 40: {
					teamSize++;
					if (teamSize > 3) {
						teamSize = 0;
					}
					break;
				}
				case 41: {
					battleType++;
					if (battleType > 1) {
						battleType = -1;
					}
					break;
				}
				case 42: {
					// With levelTo at 0, levelFrom is capped by maxLevel. Otherwise it is capped by
					// levelTo.
					if (levelTo == 0 && levelFrom < maxLevel) {
						levelFrom++;
						break;
					}
					if (levelFrom < levelTo) {
						levelFrom++;
					}
					break;
				}
				case 43: {
					// A levelTo of 0 rises straight to levelFrom. For example, with levelFrom 4,
					// right sets levelTo to 4.
					if (levelTo == 0 && levelFrom != 0) {
						levelTo = levelFrom;
						break;
					}
					if (levelTo < maxLevel) {
						levelTo++;
					}
					break;
				}
			}
			clearKeyStates();
		}
		// The cursor wraps within 39..44, one item lower than on the options screen.
		if (upHeld || key2Held) {
			menuIndex--;
			if (menuIndex < 39) {
				menuIndex = 44;
			}
			clearKeyStates();
		}
		if (downHeld || downAltKey) {
			menuIndex++;
			if (menuIndex > 44) {
				menuIndex = 39;
			}
			clearKeyStates();
		}
		if (fireHeld || fireAltKey) {
			if (menuIndex == 44) {
				midlet.showForm("", battleName, menuIndex, commandLabels[0], commandLabels[1]);
			}
			clearKeyStates();
		}
		// The battle list and its count are cleared, and repaint with serviceRepaints paints that
		// empty state before setScreen(33) runs.
		if (rightSoftHeld) {
			enableIdleWatch();
			battleCount = 0;
			battleListIndex = 0;
			battleList.removeAllElements();
			repaint();
			serviceRepaints();
			setScreen(33);
			clearKeyStates();
		}
		// Back returns to screen 22 with the cursor on item 31.
		if (backHeld) {
			needsRepaint = 1;
			clearKeyStates();
			menuIndex = 31;
			gameState = 22;
		}
	}

	private void handleHelpInput() {
		needsRepaint = 1;
		// Back calls setScreen(32) and then also sets gameState to 22 directly.
		if (backHeld) {
			needsRepaint = 1;
			clearKeyStates();
			setScreen(32);
			menuIndex = 30;
			gameState = 22;
		}
	}

	private void handleListInput() {
		needsRepaint = 1;
		if (waitingForServer) {
			advanceAnimFrame();
			return;
		}
		if (upHeld || key2Held) {
			clearKeyStates();
			if (battleListIndex > 0) {
				battleListIndex--;
				// Rows are 20 pixels high, and this keeps the top of the selected row in view. For
				// example, index 1 with offset -40 gives -20, which is below 0, so the offset
				// becomes -20.
				if (scrollOffset + 20 * battleListIndex < 0) {
					scrollOffset = -20 * battleListIndex;
				}
				int trackLength = 113 - arrowSheet.partHeight[4] - arrowSheet.partHeight[6] - arrowSheet.partHeight[8];
				// For example, a track of 85 with 6 items and battleListIndex 2 places the thumb at
				// 34.
				scrollBarPos = battleListIndex * trackLength / (battleCount - 1);
				// Both marquees restart from the left, timed from the moment of the move.
				lastUpdate = System.currentTimeMillis();
				textScrollX = 0;
				lastFrameTime = lastUpdate;
				secondTextScrollX = 0;
				textScrollDir = 1;
				secondTextScrollDir = 1;
			}
		}
		if (downHeld || downAltKey) {
			clearKeyStates();
			// The divisor battleCount - 1 is at least 1 here, because the index can only rise
			// while it is below battleCount - 1.
			if (battleListIndex < battleCount - 1) {
				battleListIndex++;
				// This keeps the selected row's bottom edge inside the view. For example, with
				// battleListIndex 5 and offset 0 the bottom is at 120, so the offset becomes -7.
				if (scrollOffset + 20 * (battleListIndex + 1) > 113) {
					scrollOffset = 113 - 20 * (battleListIndex + 1);
				}
				int trackLength = 113 - arrowSheet.partHeight[4] - arrowSheet.partHeight[6] - arrowSheet.partHeight[8];
				scrollBarPos = battleListIndex * trackLength / (battleCount - 1);
				lastUpdate = System.currentTimeMillis();
				textScrollX = 0;
				lastFrameTime = lastUpdate;
				secondTextScrollX = 0;
				textScrollDir = 1;
				secondTextScrollDir = 1;
			}
		}
		// The right key opens screen 34 and clears awaitingAnswer first.
		if (rightHeld || key6Held) {
			needsRepaint = 1;
			clearKeyStates();
			awaitingAnswer = false;
			enableIdleWatch();
			setScreen(34);
		}
		if (rightSoftHeld) {
			needsRepaint = 1;
			clearKeyStates();
			battlePassword = "";
			ListItem listItem;
			// Joining a locked battle first asks for its password through the form with menuIndex
			// 45. An unlocked battle is joined directly through setScreen(35).
			if (battleList.size() > 0 && (listItem = (ListItem) battleList.elementAt(battleListIndex)) != null) {
				if (listItem.locked) {
					menuIndex = 45;
					midlet.showForm(screenLabels[1], battlePassword, menuIndex, commandLabels[0], commandLabels[1]);
				} else {
					awaitingAnswer = false;
					enableIdleWatch();
					setScreen(35);
				}
			}
		}
		// Back returns to screen 22 with the cursor on item 31.
		if (backHeld) {
			needsRepaint = 1;
			clearKeyStates();
			menuIndex = 31;
			gameState = 22;
		}
	}

	private void handleConfirmInput() {
		needsRepaint = 1;
		// Input goes to the side dialog while it is open. Otherwise, while waiting, only the
		// animation moves.
		if (confirmOpen || waitingForServer) {
			if (confirmOpen) {
				if (upHeld || key2Held || downHeld || downAltKey) {
					// Each side holds teamSize + 1 fighters. For example, teamSize 2 allows 3 per
					// side.
					int needed = ((ListItem) battleList.elementAt(battleListIndex)).teamSize + 1;
					// Up or down switches to the other side only while that side has room.
					switch (chosenSide) {
						case 0: {
							if (secondSideCount < needed) {
								chosenSide = 1;
							}
							break;
						}
						case 1: {
							if (firstSideCount < needed) {
								chosenSide = 0;
							}
							break;
						}
					}
					clearKeyStates();
				}
				// Confirming the side closes the dialog and clears battlePassword. Like the list
				// screen, it asks for a password only when the battle is locked.
				if (fireHeld || fireAltKey) {
					clearKeyStates();
					expanded = false;
					confirmOpen = false;
					battlePassword = "";
					ListItem listItem;
					if ((listItem = (ListItem) battleList.elementAt(battleListIndex)) != null && listItem.locked) {
						menuIndex = 45;
						midlet.showForm(screenLabels[1], battlePassword, menuIndex, commandLabels[0], commandLabels[1]);
					} else {
						awaitingAnswer = false;
						enableIdleWatch();
						setScreen(35);
					}
				}
				// Back only closes the dialog and leaves the screen as it is.
				if (backHeld) {
					needsRepaint = 1;
					clearKeyStates();
					confirmOpen = false;
					return;
				}
			} else {
				advanceAnimFrame();
			}
		} else {
			// The right soft key opens the side dialog only when no answer is pending. The side
			// counts are recomputed from fighters each time.
			if (rightSoftHeld && !awaitingAnswer) {
				needsRepaint = 1;
				clearKeyStates();
				chosenSide = 0;
				firstSideCount = 0;
				secondSideCount = 0;
				for (int idx = 0; idx < fighters.size(); idx++) {
					Contestant entry;
					if ((entry = (Contestant) fighters.elementAt(idx)).secondTeam) {
						secondSideCount++;
					} else {
						firstSideCount++;
					}
				}
				int needed = ((ListItem) battleList.elementAt(battleListIndex)).teamSize + 1;
				// chosenSide starts at the first side that is not full. It ends at 2 when both
				// sides have reached needed, and then no dialog opens.
				if (firstSideCount >= needed) {
					chosenSide = 1;
				}
				if (firstSideCount >= needed && secondSideCount >= needed) {
					chosenSide = 2;
				}
				if (chosenSide < 2) {
					confirmOpen = true;
				}
			}
			// Back returns to screen 31 and calls setScreen(32) first only when an answer is
			// awaited.
			if (backHeld) {
				needsRepaint = 1;
				clearKeyStates();
				if (awaitingAnswer) {
					setScreen(32);
				}
				gameState = 31;
			}
		}
	}

	private void handleRosterInput() {
		needsRepaint = 1;
		if (waitingForServer) {
			advanceAnimFrame();
			return;
		}
		// In the expanded popup, the right soft key proceeds with setScreen(141) and back closes
		// it.
		if (expanded) {
			if (rightSoftHeld) {
				clearKeyStates();
				expanded = false;
				enableIdleWatch();
				setScreen(141);
			}
			if (backHeld) {
				needsRepaint = 1;
				clearKeyStates();
				expanded = false;
				return;
			}
		} else if (!inAllocation) {
			// upperBoxSelected selects which list the left and right keys browse. When set, they move
			// choiceIndex from 1 to choiceCount. When clear, they move selectedMatchIndex within firstMatchIndex..firstMatchIndex +
			// matchCount - 1. Each move resets the scroll timers so the marquee restarts.
			if (leftHeld || key4Held) {
				if (upperBoxSelected) {
					if (choiceIndex > 1) {
						choiceIndex--;
						lastUpdate = System.currentTimeMillis();
						textScrollX = 0;
						textScrollDir = 1;
						textScrollY = 0;
						textScrollYDir = 1;
						textScrollYStart = lastUpdate;
					}
				} else if (selectedMatchIndex > firstMatchIndex) {
					selectedMatchIndex--;
					lastFrameTime = System.currentTimeMillis();
					secondTextScrollX = 0;
					secondTextScrollDir = 1;
					secondTextScrollY = 0;
					secondTextScrollYDir = 1;
					animTime = lastFrameTime;
				}
				clearKeyStates();
			}
			if (rightHeld || key6Held) {
				if (upperBoxSelected) {
					if (choiceIndex < choiceCount) {
						choiceIndex++;
						lastUpdate = System.currentTimeMillis();
						textScrollX = 0;
						textScrollDir = 1;
						textScrollY = 0;
						textScrollYDir = 1;
						textScrollYStart = lastUpdate;
					}
					// choiceIndex can go past the end of choiceList because choiceCount bounds it.
					// On such a move, enableIdleWatch is called.
					if (choiceIndex > choiceList.size()) {
						enableIdleWatch();
					}
				} else if (selectedMatchIndex < firstMatchIndex + matchCount - 1) {
					selectedMatchIndex++;
					lastFrameTime = System.currentTimeMillis();
					secondTextScrollX = 0;
					secondTextScrollDir = 1;
					secondTextScrollY = 0;
					secondTextScrollYDir = 1;
					animTime = lastFrameTime;
				}
				clearKeyStates();
			}
			// Up and down both toggle between the two boxes.
			if (upHeld || key2Held) {
				upperBoxSelected = !upperBoxSelected;
				clearKeyStates();
			}
			if (downHeld || downAltKey) {
				upperBoxSelected = !upperBoxSelected;
				clearKeyStates();
			}
			if (rightSoftHeld) {
				needsRepaint = 1;
				clearKeyStates();
				if (upperBoxSelected) {
					// choiceIndex is 1-based, so entry choiceIndex - 1 is the unit offered.
					Unit unit = (Unit) choiceList.elementAt(choiceIndex - 1);
					for (int idx = 0; idx < inventory.size(); idx++) {
						Unit other = (Unit) inventory.elementAt(idx);
						// A unit whose typeId already appears in inventory is not added. The popup
						// shows screenLabels[47] instead.
						if (unit.typeId == other.typeId) {
							unit = null;
							break;
						}
					}
					if (unit != null) {
						enableIdleWatch();
						setScreen(141);
					} else {
						popupText = screenLabels[47];
						expanded = true;
					}
				} else if (selectedMatchIndex > 0) {
					popupText = screenLabels[43];
					confirmed = true;
					inAllocation = true;
				}
			}
			if (backHeld) {
				needsRepaint = 1;
				clearKeyStates();
				gameState = 24;
				choiceList.removeAllElements();
				return;
			}
		} else {
			// In the confirmation state, the right soft key removes the selected unit and back
			// cancels. Both end the state.
			if (rightSoftHeld) {
				needsRepaint = 1;
				clearKeyStates();
				inAllocation = false;
				if (confirmed && selectedMatchIndex > 0) {
					// selectedMatchIndex is 1-based. The unit's slot entry is cleared only when that slot still
					// holds this unit's id.
					Unit unit = (Unit) inventory.elementAt(selectedMatchIndex - 1);
					requestUnitId = unit.id;
					if (unit.slot < 10 && slotIds[unit.slot - 1] == unit.id) {
						slotIds[unit.slot - 1] = -1;
						slotFighterIds[unit.slot - 1] = 0;
					}
					int removed = selectedMatchIndex;
					inventory.removeElementAt(selectedMatchIndex - 1);
					// When the first entry of the group was removed, the entry that followed has
					// shifted down to index firstMatchIndex - 1. The search starts there for the next entry
					// belonging to the same slot.
					if (firstMatchIndex == selectedMatchIndex) {
						int start = firstMatchIndex - 1;
						firstMatchIndex = 0;
						selectedMatchIndex = 0;
						int size = inventory.size();
						for (; start < size; start++) {
							Unit other = (Unit) inventory.elementAt(start);
							// With menuIndex 38 an entry matches when its slot is 10 or more.
							// Otherwise the slot must equal menuIndex - 33, so menuIndex 34
							// matches slot 1.
							if (menuIndex == 38 && other.slot >= 10 || menuIndex != 38 && other.slot == (byte) (menuIndex - 34 + 1)) {
								firstMatchIndex = start + 1;
								selectedMatchIndex = firstMatchIndex;
								break;
							}
						}
					} else {
						// A removal inside the group moves the selection back by one. For example,
						// with the group at 3..5 and 5 selected, removing entry 5 selects 4.
						selectedMatchIndex--;
					}
					// Shift the stored positions of the other slots past the removed entry.
					if (removed > 0) {
						for (int idx = 0; idx < 5; idx++) {
							if (idx != menuIndex - 34) {
								// For example, with removed 4, a stored position of 6 becomes 5,
								// and a position of 3 is kept.
								if (slotPositions[idx] > removed) {
									slotPositions[idx]--;
								}
								if (slotFighterIds[idx] > removed) {
									slotFighterIds[idx]--;
								}
							}
						}
					}
					// The group shrinks by one, and this slot's position records the new selection
					// before setScreen(143).
					matchCount--;
					slotPositions[menuIndex - 34] = selectedMatchIndex;
					setScreen(143);
				}
				confirmed = false;
			}
			if (backHeld) {
				needsRepaint = 1;
				clearKeyStates();
				inAllocation = false;
				confirmed = false;
			}
		}
	}

	private void handleBackInput() {
		needsRepaint = 1;
		if (backHeld) {
			needsRepaint = 1;
			clearKeyStates();
			// Back returns to the screen kept in returnState.
			gameState = returnState;
		}
	}

	private void handleResultInput() {
		needsRepaint = 1;
		// Scrolling works only when the content is taller than the view, moving 5 pixels per press
		// through scrollBy.
		if ((upHeld || key2Held) && scrollMax > viewHeight) {
			needsRepaint = 1;
			scrollBy(100, -5);
		}
		if ((downHeld || downAltKey) && scrollMax > viewHeight) {
			needsRepaint = 1;
			scrollBy(100, 5);
		}
		if (backHeld) {
			needsRepaint = 1;
			clearKeyStates();
			if (loaded) {
				midlet.quit();
			} else {
				// Restores the scroll and text-area state kept in the saved fields before
				// returning to returnState.
				viewWidth = savedViewWidth;
				viewHeight = savedViewHeight;
				scrollOffset = savedScrollOffset;
				scrollBarPos = savedScrollBarPos;
				scrollMax = savedScrollMax;
				TextRenderer.setStyle(savedTextStyle);
				TextRenderer.setArea(savedAreaX, savedAreaY, savedAreaWidth, savedAreaHeight);
				gameState = returnState;
			}
		}
		// The platform request is attempted with any exception ignored, and the midlet quits
		// either way.
		if (rightSoftHeld) {
			needsRepaint = 1;
			clearKeyStates();
			try {
				midlet.platformRequest(platformUrl);
			} catch (Exception ex) {
			}
			midlet.quit();
		}
	}

	public final void paint(Graphics graphics) {
		try {
			// TextRenderer gets the Graphics first, so every draw method below can use it.
			TextRenderer.setGraphics(graphics);
			// idleStart takes the previous paint time, so paintTime - idleStart is the interval
			// between two paints.
			idleStart = paintTime;
			paintTime = System.currentTimeMillis();
			switch (gameState) {
				case 1: {
					drawSplash(graphics);
					break;
				}
				case 2: {
					drawBanners(graphics);
					break;
				}
				case 3: {
					drawBackground(graphics);
					break;
				}
				case 4: {
					drawLoginScreen(graphics);
					break;
				}
				case 5: {
					drawRegisterScreen(graphics);
					break;
				}
				case 6: {
					paintRegister(graphics);
					break;
				}
				case 7: {
					paintMainMenu(graphics);
					break;
				}
				case 8: {
					paintStats(graphics);
					break;
				}
				case 9: {
					paintInventory(graphics);
					break;
				}
				case 10: {
					drawScoreScreen(graphics);
					break;
				}
				case 11: {
					drawGuideMenu(graphics);
					break;
				}
				// States 12 to 18 all share drawGuideText.
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18: {
					drawGuideText(graphics);
					break;
				}
				case 19: {
					drawTopPlayers(graphics);
					break;
				}
				case 20: {
					drawTopFighters(graphics);
					break;
				}
				case 21: {
					drawSettings(graphics);
					break;
				}
				case 22: {
					drawFightMenu(graphics);
					break;
				}
				case 23: {
					drawChat(graphics);
					break;
				}
				case 24: {
					drawShop(graphics);
					break;
				}
				case 25: {
					drawBattle(graphics);
					break;
				}
				case 26: {
					drawProgressScreen(graphics);
					break;
				}
				case 27: {
					drawChatScreen(graphics);
					break;
				}
				case 28: {
					drawCreateBattleScreen(graphics);
					break;
				}
				case 29: {
					drawFindBattleScreen(graphics);
					break;
				}
				case 30: {
					drawBattleSlotScreen(graphics);
					break;
				}
				case 31: {
					drawBattleListScreen(graphics);
					break;
				}
				case 32: {
					drawBattleRoomScreen(graphics);
					break;
				}
				case 33: {
					drawFightScreen(graphics);
					break;
				}
				case 34: {
					drawInfoScreen(graphics);
					break;
				}
				case 35: {
					drawUpdateScreen(graphics);
					break;
				}
				default: {
					break;
				}
			}
			// The popup is drawn after the screen, so it lies on top.
			if (menuState != 0) {
				drawPopup(graphics);
			}
		} catch (Exception ex) {
		}
	}

	private void drawPopup(Graphics graphics) {
		// The alert text is copied into popupText, which drawPopupMessage then draws with style 0
		// and icon 1.
		popupText = alertTexts[menuState - 1];
		drawPopupMessage(graphics, 0, 1);
		// Tiles piece 18 of bottomBar across the full 128-pixel width above the bottom bar, and
		// puts the soft key label on it.
		drawHorizontalTiles(graphics, 0, 160 - bottomBar.partHeight[2] + bottomBar.partHeight[16] - bottomBar.partHeight[18], 128, bottomBar.image, bottomBar.partX[18], bottomBar.partY[18],
								bottomBar.partWidth[18], bottomBar.partHeight[18], false);
		drawSoftKeyLabel(graphics, commandLabels[17], false);
	}

	private void drawPortraitDialog(Graphics graphics) {
		resetClip(graphics);
		graphics.setColor(16777215);
		// A white box with a black border leaves a 5-pixel margin around the frame, centred on
		// (64, 80). For example, a 40x30 frame gives a box at (39, 60) sized 50x40.
		graphics.fillRect(64 - frameW[animFrame] / 2 - 5, 80 - frameH[animFrame] / 2 - 5, frameW[animFrame] + 10, frameH[animFrame] + 10);
		graphics.setColor(0);
		graphics.drawRect(64 - frameW[animFrame] / 2 - 5, 80 - frameH[animFrame] / 2 - 5, frameW[animFrame] + 10, frameH[animFrame] + 10);
		// Only the animFrame rectangle of portraitImage is drawn, at the same centred position.
		drawImageRegion(graphics, portraitImage, 64 - frameW[animFrame] / 2, 80 - frameH[animFrame] / 2, frameX[animFrame], frameY[animFrame],
						frameW[animFrame], frameH[animFrame]);
	}

	private void drawPopupMessage(Graphics graphics, int style, int iconIndex) {
		// Draws the framed panel with the icon and wraps the popup text beside it, then
		// restores the previous clip.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// The popup uses text style 1 with 2-pixel padding, and these settings stay in place after
		// the call.
		TextRenderer.setStyle(1);
		TextRenderer.setPaddingX(2);
		TextRenderer.setPaddingY(2);
		drawFramedBox(graphics, 5, 35, 118, 80, 72, 0, style, false);
		graphics.drawImage(icons[iconIndex], 8, 40, Graphics.TOP | Graphics.LEFT);
		// The text area starts right of the icon. For example, a 20-pixel icon gives x 28 and
		// width 95.
		graphics.setClip(8 + icons[iconIndex].getWidth(), 40, 115 - icons[iconIndex].getWidth(), 80);
		TextRenderer.setArea(8 + icons[iconIndex].getWidth(), 40, 115 - icons[iconIndex].getWidth(), 80);
		TextRenderer.drawText(popupText, 0, 17, true);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
