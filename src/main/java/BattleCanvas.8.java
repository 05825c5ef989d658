import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Holds the state fields, the per-screen input handlers and the paint dispatch with a few
// drawing helpers.
public final class BattleCanvas extends Canvas implements Runnable {


	// --- fields ---
	public I_Fighters fighters = null;
	private String platformUrl = "";
	private String infoText = "";
	private boolean loaded = false;
	private String[] labels2 = new String[53];
	public long elapsedTime2 = 0;
	private boolean timedOut = false;
	private long startTime;
	private int gameState = 0;
	private int loadIndex = 0;
	private boolean leftHeld = false;
	private boolean downHeld = false;
	private boolean confirming = false;
	private boolean busy = false;
	private boolean fireHeld = false;
	private boolean backHeld = false;
	private boolean fireHeld2 = false;
	private boolean key2Held = false;
	private boolean key4Held = false;
	private boolean fireAltKey = false;
	private boolean downPressed = false;
	private boolean downAltKey = false;
	public String statusText = "";
	private int menuIndex;
	private String[] menuItems = new String[48];
	private int scrollX = 0;
	private int scrollY = 0;
	private int scrollDirX = 1;
	private int scrollDirY = 1;
	private long lastUpdate = 0;
	private long lastFrameTime = 0;
	private long scrollReturnMs = 2000;
	private int blinkFrame = 0;
	private int keyRepeatIndex = 0;
	private int blinkDelay = 1;
	private int scaleY = 1;
	private long accumulatedA = 0;
	private long animTime = 0;
	private SpriteSet bottomBar = null;
	private SpriteSet arrowSheet = null;
	private SpriteSet buttonPanel = null;
	private Image portraitImage = null;
	public byte[] frameX = new byte[5];
	public byte[] frameY = new byte[5];
	public byte[] frameW = new byte[5];
	public byte[] frameH = new byte[5];
	private int animFrame = 0;
	private int savedScore = 0;
	private int scrollMin = 0;
	private int scrollOffset = 0;
	private int scrollMax = 0;
	private int goldCount = 0;
	private int prevScore = 0;
	private int prevLevel = 0;
	private int bestScore = 0;
	private int lives = 0;
	private int combo = 0;
	private int bgX = 0;
	private int bgY = 0;
	private int bgWidth = 0;
	private int bgHeight = 0;
	private int bgAlpha = 0;
	public Vector actors = new Vector();
	public int selectedRow = 0;
	public int messageCount = 0;
	private int drawState = 0;
	private int halfCount = 0;
	private int iconFrame = 0;
	private int count1 = 1;
	private int count2 = 1;
	private int iconFlags = 0;
	public Vector enemyList = new Vector();
	public int coinX = 0;
	public int coinY = 0;
	public int addedCount = 0;
	private int[] slotFighterIds = new int[5];
	private int[] slotIds = new int[5];
	private int[] slotPositions = new int[5];
	private int cameraX = 0;
	private String popupText = null;
	private Image[] icons = new Image[3];
	public int pendingGoods = 0;
	public int playerLevel = 0;
	public int confirmState = 0;
	public byte countA = 0;
	public byte countB = 0;
	public boolean confirmOpen = false;
	public boolean awaitingAnswer = false;
	public boolean choosing = false;
	public boolean autoAdvance = true;
	public Vector entries = new Vector();
	public Vector enemyList2 = new Vector();
	public int enemyCount = 0;
	private int countdown = 0;
	public boolean autoFire = true;
	public String playerName;
	public boolean inAllocation = false;
	public boolean expanded = false;
	public Contestant currentScreen = null;
	public int coinBalance = 0;
	public int cursorY2 = 0;
	public int cursorDir = 0;
	public int dragStartX = 0;
	public int lossCount = 0;
	public int drawCount = 0;
	public Unit[] slotArray = new Unit[5];
	private boolean confirmed = false;
	public int counter = 0;
	public Vector actionList = new Vector();
	public int lastPointerX;
	public String nameA = "";
	public String bodyText = "";
	public int maxLevel = 15;
	public int ammoCount = 1;
	public int bonusA = 0;
	public int bonusB = 0;
	public int bonusC = 0;
	public int bonusD = 0;
	public int bonusE = 0;
	public int energy = 0;
	public int ammo = 0;
	public int health = 0;
	public int blockBonus = 0;
	public int coins = 0;
	public int currentHp = 0;
	public int dropBonus = 0;
	public int defeatDelay = 0;
	public int increment = 0;
	public int[] bonusValues = new int[5];
	private int needsRepaint = 0;
	private int menuState = 0;
	private String[] classNames = new String[12];
	private long lastSendTime = 0;
	private long idleStart = 0;
	public boolean busy2 = false;

	/**
	 * Applies the screen chosen in loadIndex. Only 8 and 25 do anything here. Each case frees the
	 * current resources before loading new ones, and sets gameState last.
	 */
	private void enterScreen() {
		switch (loadIndex) {
			case 8: {
				busy2 = false;
				awaitingAnswer = false;
				choosing = false;
				drawState = 0;
				releaseResources();
				loadMenuResources();
				needsRepaint = 1;
				gameState = loadIndex;
				// When coins are available, the screen opens in allocation mode with every bonus
				// reset to zero and the cursor on item 49.
				if (coins > 0) {
					inAllocation = true;
					bonusA = 0;
					bonusB = 0;
					bonusC = 0;
					bonusD = 0;
					bonusE = 0;
					menuIndex = 49;
				}
				break;
			}
			case 25: {
				busy2 = false;
				autoAdvance = false;
				drawState = 0;
				unloadLevelData();
				loadAssets();
				loadLevel(counter + 1);
				needsRepaint = 1;
				gameState = loadIndex;
				break;
			}
		}
	}

	/**
	 * While busy2 is set, input is ignored and only the animation advances. This is the same in
	 * every handler that checks it.
	 */
	private void handleFormInput() {
		if (busy2) {
			advanceAnimFrame();
			return;
		}
		// When expanded, up and down cycle menuIndex between 32 and 33, wrapping at both ends.
		// Otherwise they move selectedRow through actors.
		if (expanded) {
			if (confirming || key2Held) {
				needsRepaint = 1;
				menuIndex--;
				if (menuIndex < 32) {
					menuIndex = 33;
				}
				clearKeyStates();
			}
			if (busy || downAltKey) {
				needsRepaint = 1;
				menuIndex++;
				if (menuIndex > 33) {
					menuIndex = 32;
				}
				clearKeyStates();
			}
		} else {
			if (confirming || key2Held) {
				// selectedRow is 1-based and 0 means no row is selected. messageCount follows the
				// id of the actor at selectedRow - 1.
				if (selectedRow > 1) {
					selectedRow--;
					messageCount = ((Contestant) actors.elementAt(selectedRow - 1)).id;
				}
				clearKeyStates();
				needsRepaint = 1;
			}
			if (busy || downAltKey) {
				if (selectedRow < actors.size()) {
					selectedRow++;
					messageCount = ((Contestant) actors.elementAt(selectedRow - 1)).id;
				}
				clearKeyStates();
				needsRepaint = 1;
			}
		}
		if (fireHeld || fireAltKey || fireHeld2) {
			needsRepaint = 1;
			clearKeyStates();
			if (expanded) {
				expanded = false;
				switch (menuIndex) {
					case 32: {
						if (selectedRow > 0) {
							menuIndex = 33;
							fighters.showForm("", "", menuIndex, menuItems[0], menuItems[1]);
							menuState = 0;
						}
						break;
					}
					case 33: {
						if (selectedRow > 0) {
							currentScreen = (Contestant) actors.elementAt(selectedRow - 1);
							loadIndex = 27;
							enableIdleWatch();
							// Bonuses and slots are cleared before the switch, so the next screen
							// starts with none of them filled.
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
		if (backHeld) {
			needsRepaint = 1;
			clearKeyStates();
			if (expanded) {
				expanded = false;
				return;
			}
			menuIndex = 33;
			gameState = 23;
			// Scroll thumb position. For example, with the three part heights summing to 28,
			// trackLength is 80. An offset of -40 over a range of 100 then gives 32.
			int trackLength = 108 - arrowSheet.partHeight[4] - arrowSheet.partHeight[6] - arrowSheet.partHeight[8];
			goldCount = scrollMax != scrollMin ? -scrollOffset * trackLength / (scrollMax - scrollMin) : 0;
		}
	}

	private void handleOptionsInput() {
		needsRepaint = 1;
		if (busy2) {
			advanceAnimFrame();
			return;
		}
		// On this screen count1 stays within 1..ammoCount and count2 within ammoCount..maxLevel.
		// Both edits keep count1 <= count2.
		if (leftHeld || key4Held) {
			switch (menuIndex) {
				case 40: {
					halfCount--;
					if (halfCount < 1) {
						halfCount = 3;
					}
					break;
				}
				case 41: {
					iconFrame--;
					if (iconFrame < 0) {
						iconFrame = 1;
					}
					break;
				}
				case 42: {
					if (count1 > 1) {
						count1--;
					}
					break;
				}
				case 43: {
					// Lowering count2 pulls count1 down with it, and raising count1 pushes count2
					// up, so count1 never exceeds count2.
					if (count2 > ammoCount) {
						count2--;
					}
					if (count1 > count2) {
						count1 = count2;
					}
					break;
				}
			}
			clearKeyStates();
		}
		if (downHeld || downPressed) {
			switch (menuIndex) {
				case 40: {
					halfCount++;
					if (halfCount > 3) {
						halfCount = 1;
					}
					break;
				}
				case 41: {
					iconFrame++;
					if (iconFrame > 1) {
						iconFrame = 0;
					}
					break;
				}
				case 42: {
					if (count1 < ammoCount) {
						count1++;
					}
					if (count1 > count2) {
						count2 = count1;
					}
					break;
				}
				case 43: {
					if (count2 < maxLevel) {
						count2++;
					}
					break;
				}
			}
			clearKeyStates();
		}
		if (confirming || key2Held) {
			menuIndex--;
			if (menuIndex < 40) {
				menuIndex = 45;
			}
			clearKeyStates();
		}
		if (busy || downAltKey) {
			menuIndex++;
			if (menuIndex > 45) {
				menuIndex = 40;
			}
			clearKeyStates();
		}
		if (fireHeld || fireAltKey) {
			if (menuIndex == 45) {
				fighters.showForm(labels2[1], bodyText, menuIndex, menuItems[0], menuItems[1]);
			} else if (menuIndex == 44) {
				fighters.showForm("", nameA, menuIndex, menuItems[0], menuItems[1]);
			}
			clearKeyStates();
		}
		if (fireHeld2) {
			clearKeyStates();
			enableIdleWatch();
			setScreen(31);
		}
		if (backHeld) {
			needsRepaint = 1;
			clearKeyStates();
			menuIndex = 30;
			gameState = 22;
		}
	}

	private void handleSettingsInput() {
		needsRepaint = 1;
		if (busy2) {
			advanceAnimFrame();
			return;
		}
		// Here the ranges differ from the options screen: iconFlags and halfCount run 0..3 and
		// iconFrame runs -1..1.
		if (leftHeld || key4Held) {
			switch (menuIndex) {
				case 39: {
					iconFlags--;
					if (iconFlags < 0) {
						iconFlags = 3;
					}
					break;
				}
				case 40: {
					halfCount--;
					if (halfCount < 0) {
						halfCount = 3;
					}
					break;
				}
				case 41: {
					iconFrame--;
					if (iconFrame < -1) {
						iconFrame = 1;
					}
					break;
				}
				case 42: {
					if (count1 > 0) {
						count1--;
					}
					break;
				}
				case 43: {
					if (count2 > count1) {
						count2--;
						break;
					}
					// When count2 cannot drop further, it falls to 0. A count2 of 0 lifts the
					// count1 <= count2 bound, and the next raise starts count2 again at count1.
					count2 = 0;
					break;
				}
			}
			clearKeyStates();
		}
		if (downHeld || downPressed) {
			switch (menuIndex) {
				case 39: {
					iconFlags++;
					if (iconFlags > 3) {
						iconFlags = 0;
					}
					break;
				}
				case 40: {
					halfCount++;
					if (halfCount > 3) {
						halfCount = 0;
					}
					break;
				}
				case 41: {
					iconFrame++;
					if (iconFrame > 1) {
						iconFrame = -1;
					}
					break;
				}
				case 42: {
					// With count2 at 0, count1 is capped by maxLevel. Otherwise it is capped by
					// count2.
					if (count2 == 0 && count1 < maxLevel) {
						count1++;
						break;
					}
					if (count1 < count2) {
						count1++;
					}
					break;
				}
				case 43: {
					if (count2 == 0 && count1 != 0) {
						count2 = count1;
						break;
					}
					if (count2 < maxLevel) {
						count2++;
					}
					break;
				}
			}
			clearKeyStates();
		}
		if (confirming || key2Held) {
			menuIndex--;
			if (menuIndex < 39) {
				menuIndex = 44;
			}
			clearKeyStates();
		}
		if (busy || downAltKey) {
			menuIndex++;
			if (menuIndex > 44) {
				menuIndex = 39;
			}
			clearKeyStates();
		}
		if (fireHeld || fireAltKey) {
			if (menuIndex == 44) {
				fighters.showForm("", nameA, menuIndex, menuItems[0], menuItems[1]);
			}
			clearKeyStates();
		}
		if (fireHeld2) {
			enableIdleWatch();
			pendingGoods = 0;
			playerLevel = 0;
			actionList.removeAllElements();
			// serviceRepaints blocks until the pending paint has finished, so the cleared list is
			// drawn before the screen changes.
			repaint();
			serviceRepaints();
			setScreen(33);
			clearKeyStates();
		}
		if (backHeld) {
			needsRepaint = 1;
			clearKeyStates();
			menuIndex = 31;
			gameState = 22;
		}
	}

	private void handleHelpInput() {
		needsRepaint = 1;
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
		if (busy2) {
			advanceAnimFrame();
			return;
		}
		if (confirming || key2Held) {
			clearKeyStates();
			if (playerLevel > 0) {
				playerLevel--;
				// Rows are 20 pixels tall in a 113-pixel view. When the selected row's top moves
				// above the view, the list scrolls so that row sits at the top.
				if (scrollOffset + 20 * playerLevel < 0) {
					scrollOffset = -20 * playerLevel;
				}
				int trackLength = 113 - arrowSheet.partHeight[4] - arrowSheet.partHeight[6] - arrowSheet.partHeight[8];
				// For example, a track of 85 with 6 items and playerLevel 2 places the thumb at
				// 34.
				goldCount = playerLevel * trackLength / (pendingGoods - 1);
				lastUpdate = System.currentTimeMillis();
				scrollX = 0;
				lastFrameTime = lastUpdate;
				scrollY = 0;
				scrollDirX = 1;
				scrollDirY = 1;
			}
		}
		if (busy || downAltKey) {
			clearKeyStates();
			if (playerLevel < pendingGoods - 1) {
				playerLevel++;
				// This keeps the selected row's bottom edge inside the view. For example, with
				// playerLevel 5 and offset 0 the bottom is at 120, so the offset becomes -7.
				if (scrollOffset + 20 * (playerLevel + 1) > 113) {
					scrollOffset = 113 - 20 * (playerLevel + 1);
				}
				int trackLength = 113 - arrowSheet.partHeight[4] - arrowSheet.partHeight[6] - arrowSheet.partHeight[8];
				goldCount = playerLevel * trackLength / (pendingGoods - 1);
				lastUpdate = System.currentTimeMillis();
				scrollX = 0;
				lastFrameTime = lastUpdate;
				scrollY = 0;
				scrollDirX = 1;
				scrollDirY = 1;
			}
		}
		if (downHeld || downPressed) {
			needsRepaint = 1;
			clearKeyStates();
			awaitingAnswer = false;
			enableIdleWatch();
			setScreen(34);
		}
		if (fireHeld2) {
			needsRepaint = 1;
			clearKeyStates();
			bodyText = "";
			ListItem listItem;
			if (actionList.size() > 0 && (listItem = (ListItem) actionList.elementAt(playerLevel)) != null) {
				if (listItem.locked) {
					menuIndex = 45;
					fighters.showForm(labels2[1], bodyText, menuIndex, menuItems[0], menuItems[1]);
				} else {
					awaitingAnswer = false;
					enableIdleWatch();
					setScreen(35);
				}
			}
		}
		if (backHeld) {
			needsRepaint = 1;
			clearKeyStates();
			menuIndex = 31;
			gameState = 22;
		}
	}

	private void handleConfirmInput() {
		needsRepaint = 1;
		if (confirmOpen || busy2) {
			if (confirmOpen) {
				if (confirming || key2Held || busy || downAltKey) {
					// needed is teamSize + 1. Up and down switch between side 0 and side 1 only
					// when the side being switched to is below needed.
					int needed = ((ListItem) actionList.elementAt(playerLevel)).teamSize + 1;
					switch (confirmState) {
						case 0: {
							if (countB < needed) {
								confirmState = 1;
							}
							break;
						}
						case 1: {
							if (countA < needed) {
								confirmState = 0;
							}
							break;
						}
					}
					clearKeyStates();
				}
				if (fireHeld || fireAltKey) {
					clearKeyStates();
					expanded = false;
					confirmOpen = false;
					bodyText = "";
					ListItem listItem;
					if ((listItem = (ListItem) actionList.elementAt(playerLevel)) != null && listItem.locked) {
						menuIndex = 45;
						fighters.showForm(labels2[1], bodyText, menuIndex, menuItems[0], menuItems[1]);
					} else {
						awaitingAnswer = false;
						enableIdleWatch();
						setScreen(35);
					}
				}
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
			if (fireHeld2 && !awaitingAnswer) {
				needsRepaint = 1;
				clearKeyStates();
				confirmState = 0;
				countA = 0;
				countB = 0;
				// Counts the contestants on each side using the secondTeam flag.
				for (int idx = 0; idx < entries.size(); idx++) {
					Contestant entry;
					if ((entry = (Contestant) entries.elementAt(idx)).secondTeam) {
						countB++;
					} else {
						countA++;
					}
				}
				int needed = ((ListItem) actionList.elementAt(playerLevel)).teamSize + 1;
				// confirmState starts at the first side that is not full. It ends at 2 when both
				// sides have reached needed, and then no dialog opens.
				if (countA >= needed) {
					confirmState = 1;
				}
				if (countA >= needed && countB >= needed) {
					confirmState = 2;
				}
				if (confirmState < 2) {
					confirmOpen = true;
				}
			}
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
		if (busy2) {
			advanceAnimFrame();
			return;
		}
		if (expanded) {
			if (fireHeld2) {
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
			// autoFire selects which list the left and right keys browse. When set, they move
			// enemyCount from 1 to countdown. When clear, they move coinX within coinY..coinY +
			// addedCount - 1. Each move resets the scroll timers so the marquee restarts.
			if (leftHeld || key4Held) {
				if (autoFire) {
					if (enemyCount > 1) {
						enemyCount--;
						lastUpdate = System.currentTimeMillis();
						scrollX = 0;
						scrollDirX = 1;
						blinkFrame = 0;
						blinkDelay = 1;
						accumulatedA = lastUpdate;
					}
				} else if (coinX > coinY) {
					coinX--;
					lastFrameTime = System.currentTimeMillis();
					scrollY = 0;
					scrollDirY = 1;
					keyRepeatIndex = 0;
					scaleY = 1;
					animTime = lastFrameTime;
				}
				clearKeyStates();
			}
			if (downHeld || downPressed) {
				if (autoFire) {
					if (enemyCount < countdown) {
						enemyCount++;
						lastUpdate = System.currentTimeMillis();
						scrollX = 0;
						scrollDirX = 1;
						blinkFrame = 0;
						blinkDelay = 1;
						accumulatedA = lastUpdate;
					}
					if (enemyCount > enemyList2.size()) {
						enableIdleWatch();
					}
				} else if (coinX < coinY + addedCount - 1) {
					coinX++;
					lastFrameTime = System.currentTimeMillis();
					scrollY = 0;
					scrollDirY = 1;
					keyRepeatIndex = 0;
					scaleY = 1;
					animTime = lastFrameTime;
				}
				clearKeyStates();
			}
			if (confirming || key2Held) {
				autoFire = !autoFire;
				clearKeyStates();
			}
			if (busy || downAltKey) {
				autoFire = !autoFire;
				clearKeyStates();
			}
			if (fireHeld2) {
				needsRepaint = 1;
				clearKeyStates();
				if (autoFire) {
					Unit unit = (Unit) enemyList2.elementAt(enemyCount - 1);
					for (int idx = 0; idx < enemyList.size(); idx++) {
						Unit other = (Unit) enemyList.elementAt(idx);
						// A unit whose typeId already appears in enemyList is not added. The popup
						// shows labels2[47] instead.
						if (unit.typeId == other.typeId) {
							unit = null;
							break;
						}
					}
					if (unit != null) {
						enableIdleWatch();
						setScreen(141);
					} else {
						popupText = labels2[47];
						expanded = true;
					}
				} else if (coinX > 0) {
					popupText = labels2[43];
					confirmed = true;
					inAllocation = true;
				}
			}
			if (backHeld) {
				needsRepaint = 1;
				clearKeyStates();
				gameState = 24;
				enemyList2.removeAllElements();
				return;
			}
		} else {
			if (fireHeld2) {
				needsRepaint = 1;
				clearKeyStates();
				inAllocation = false;
				if (confirmed && coinX > 0) {
					// coinX is 1-based. The unit's slot entry is cleared only when that slot still
					// holds this unit's id.
					Unit unit = (Unit) enemyList.elementAt(coinX - 1);
					cameraX = unit.id;
					if (unit.slot < 10 && slotIds[unit.slot - 1] == unit.id) {
						slotIds[unit.slot - 1] = -1;
						slotFighterIds[unit.slot - 1] = 0;
					}
					int removed = coinX;
					enemyList.removeElementAt(coinX - 1);
					// When the first entry of the group was removed, the entry that followed has
					// shifted down to index coinY - 1. The search starts there for the next entry
					// belonging to the same slot.
					if (coinY == coinX) {
						int start = coinY - 1;
						coinY = 0;
						coinX = 0;
						int size = enemyList.size();
						for (; start < size; start++) {
							Unit other = (Unit) enemyList.elementAt(start);
							// menuIndex 38 stands for every slot of 10 or above. The others map to
							// slot menuIndex - 33, so 35 means slot 2.
							if (menuIndex == 38 && other.slot >= 10 || menuIndex != 38 && other.slot == (byte) (menuIndex - 34 + 1)) {
								coinY = start + 1;
								coinX = coinY;
								break;
							}
						}
					} else {
						coinX--;
					}
					// Shift the stored positions of the other slots past the removed entry.
					if (removed > 0) {
						for (int idx = 0; idx < 5; idx++) {
							if (idx != menuIndex - 34) {
								if (slotPositions[idx] > removed) {
									slotPositions[idx]--;
								}
								if (slotFighterIds[idx] > removed) {
									slotFighterIds[idx]--;
								}
							}
						}
					}
					addedCount--;
					// menuIndex 34..38 maps to positions 0..4.
					slotPositions[menuIndex - 34] = coinX;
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
			gameState = loadIndex;
		}
	}

	private void handleResultInput() {
		needsRepaint = 1;
		// Scrolling happens only when the content is taller than the view.
		if ((confirming || key2Held) && scrollMax > scrollMin) {
			needsRepaint = 1;
			scrollBy(100, -5);
		}
		if ((busy || downAltKey) && scrollMax > scrollMin) {
			needsRepaint = 1;
			scrollBy(100, 5);
		}
		if (backHeld) {
			needsRepaint = 1;
			clearKeyStates();
			if (loaded) {
				fighters.quit();
			} else {
				// Restores the scroll and text-area state kept in the prev and bg fields before
				// returning to loadIndex.
				savedScore = prevScore;
				scrollMin = prevLevel;
				scrollOffset = bestScore;
				goldCount = combo;
				scrollMax = lives;
				TextRenderer.setStyle(bgAlpha);
				TextRenderer.setArea(bgX, bgY, bgWidth, bgHeight);
				gameState = loadIndex;
			}
		}
		if (fireHeld2) {
			needsRepaint = 1;
			clearKeyStates();
			// A failed platform request is swallowed, so quit always runs.
			try {
				fighters.platformRequest(platformUrl);
			} catch (Exception ex) {
			}
			fighters.quit();
		}
	}

	public final void paint(Graphics graphics) {
		try {
			TextRenderer.setGraphics(graphics);
			// idleStart takes the previous paint time, so lastSendTime - idleStart is the interval
			// between two paints.
			idleStart = lastSendTime;
			lastSendTime = System.currentTimeMillis();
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
			// The popup is drawn over whichever screen was painted. menuState counts from 1, and 0
			// means no popup.
			if (menuState != 0) {
				drawPopup(graphics);
			}
		} catch (Exception ex) {
		}
	}

	private void drawPopup(Graphics graphics) {
		popupText = classNames[menuState - 1];
		drawFighterPanel(graphics, 0, 1);
		drawHorizontalTiles(graphics, 0, 160 - bottomBar.partHeight[2] + bottomBar.partHeight[16] - bottomBar.partHeight[18], 128, ((SpriteSet) bottomBar).image, ((SpriteSet) bottomBar).partX[18], bottomBar.partY[18],
								bottomBar.partWidth[18], bottomBar.partHeight[18], false);
		drawHeaderPanel(graphics, menuItems[17], false);
	}

	private void drawPortraitDialog(Graphics graphics) {
		resetClip(graphics);
		graphics.setColor(16777215);
		// The frame is centred on (64, 80) with a 5-pixel white margin. For example, a frame 40
		// wide gives a box at x = 39 with width 50.
		graphics.fillRect(64 - frameW[animFrame] / 2 - 5, 80 - frameH[animFrame] / 2 - 5, frameW[animFrame] + 10, frameH[animFrame] + 10);
		graphics.setColor(0);
		graphics.drawRect(64 - frameW[animFrame] / 2 - 5, 80 - frameH[animFrame] / 2 - 5, frameW[animFrame] + 10, frameH[animFrame] + 10);
		drawImageRegion(graphics, portraitImage, 64 - frameW[animFrame] / 2, 80 - frameH[animFrame] / 2, frameX[animFrame], frameY[animFrame],
						frameW[animFrame], frameH[animFrame]);
	}

	private void drawFighterPanel(Graphics graphics, int slot, int iconIndex) {
		// Draws the framed panel with the icon and wraps the popup text beside it, then
		// restores the previous clip.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		TextRenderer.setStyle(1);
		TextRenderer.setPaddingX(2);
		TextRenderer.setPaddingY(2);
		drawFramedBox(graphics, 5, 35, 118, 80, 72, 0, slot, false);
		graphics.drawImage(icons[iconIndex], 8, 40, Graphics.TOP | Graphics.LEFT);
		// Text is clipped to the area right of the icon. Its right edge is at 123, matching the
		// box's right edge at 5 + 118.
		graphics.setClip(8 + icons[iconIndex].getWidth(), 40, 115 - icons[iconIndex].getWidth(), 80);
		TextRenderer.setArea(8 + icons[iconIndex].getWidth(), 40, 115 - icons[iconIndex].getWidth(), 80);
		TextRenderer.drawText(popupText, 0, 17, true);
		// Restoring the caller's clip stops later drawing from being cut to the text area.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
