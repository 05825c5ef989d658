/*
 * Handles per-frame key input for a menu-driven game canvas, one handler per screen family. Each
 * handler reads the key flags, moves screenId through its own range with wrap-around or clamping,
 * acts on the fire and back flags, and calls clearKeyStates so that one press acts only once.
 * screenId picks the highlighted item and currentScreen2 picks the screen that comes next, and
 * both are shared with the rest of the class. The roster handlers keep the 1-based inventory
 * positions in slotFighterIds, slotIds and slotPositions consistent while items are equipped or
 * removed, and computeTeamTotals sums the bonuses of equipped units. showMessage sets up a
 * scrollable text view and records where to return afterwards.
 */
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class BattleCanvas extends Canvas implements Runnable {
	public I_Fighters midlet = null;
	public Thread gameThread = null;
	public boolean running = false;
	/**
	 * Text table read only at fixed indices (0, 1, 20, 43, 44, 49 and 51 here; 52 through
	 * getTexts).
	 */
	private String[] labels2 = new String[53];
	private int currentScreen2 = 0;
	private int returnState = 0;
	private boolean leftHeld = false;
	private boolean rightHeld = false;
	private boolean confirming = false;
	private boolean busy = false;
	private boolean fireHeld = false;
	private boolean backHeld = false;
	private boolean fireHeld2 = false;
	private boolean key2Held = false;
	private boolean key4Held = false;
	private boolean fireAltKey = false;
	private boolean key6Held = false;
	private boolean downAltKey = false;
	public String saveStoreName = "";
	public int recordCount = 0;
	public String[] smsNumbers = null;
	/**
	 * Highlighted item. Each handler owns a range: 0-2 title, 46-48 options, 5-11 main menu, 12-13
	 * training, 14-18 roster pages, 49-53 point allocation, 54-57 SMS.
	 */
	private int screenId;
	private int returnScreenId;
	/**
	 * Entries 0 and 1 are passed to showForm as its two command labels.
	 */
	private String[] commandLabels = new String[48];
	private int textScrollX = 0;
	private int textScrollDir = 1;
	private long lastUpdate = 0L;
	private int blinkFrame = 0;
	private int blinkDelay = 1;
	private long accumulatedA = 0L;
	public Font smallFont;
	public Font bigFont;
	public String extraText = null;
	private int cursorY = 0;
	private int lineSpacing = 2;
	private int viewWidth = 0;
	private int viewHeight = 0;
	private int scrollOffset = 0;
	private int scrollMax = 0;
	private int scrollBarPos = 0;
	/**
	 * chatNames, chatTexts and chatLineBreaks are parallel arrays of 50 entries; only the first
	 * chatCount entries are used.
	 */
	private String[] chatNames = new String[50];
	private String[] chatTexts = new String[50];
	private int[][] chatLineBreaks = new int[50][];
	public int selectedRow = 0;
	private int chatCount = 0;
	private int chatLineCount = 0;
	public Vector inventory = new Vector();
	public int selectedMatchIndex = 0;
	public int firstMatchIndex = 0;
	public int matchCount = 0;
	/**
	 * 1-based positions in inventory of the assignments that have been applied, one per slot type.
	 * 0 means empty.
	 */
	private int[] slotFighterIds = new int[5];
	/**
	 * itemId of the equipped unit for each slot type, or -1 after rebuildSlotIndex when that slot
	 * is empty.
	 */
	private int[] slotIds = new int[5];
	/**
	 * Positions being edited on the roster pages. These use the same 1-based scheme as
	 * slotFighterIds, so a difference between the two arrays means there are unapplied changes.
	 */
	private int[] slotPositions = new int[5];
	private byte lastGoodType = 0;
	/**
	 * Rows of an id followed by five bonuses. The first row whose id equals bonusId is added to
	 * bonusValues; a bonusId of -1 skips the lookup.
	 */
	private short[][] bonusTable = null;
	private int bonusId = -1;
	private int requestUnitId = 0;
	private int missingRecordCount = 0;
	private int loadedRecordCount = 0;
	// 1 = apply the changed slot assignments, 2 = delete the selected item
	private int pendingAction = 0;
	private String popupText = null;
	public Vector firstRatingList = new Vector();
	public Vector secondRatingList = new Vector();
	public boolean inAllocation = false;
	public boolean expanded = false;
	public int coinBalance = 0;
	public int profileNextLevelExp = 0;
	public int requestedItemId = 0;
	public int missingEquipImages = 0;
	public int statValue;
	public String profileName = "";
	public String guildName = "";
	public String password = "";
	public int avatarIndex = 0;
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
	public int freePoints = 0;
	/**
	 * Summed bonuses in the order hp, agility, attack, defense, endurance.
	 */
	public int[] bonusValues = new int[5];
	private int redrawFlag = 0;
	private int phaseCode = 0;
	public Connection connection = null;
	public int paymentCode;
	public boolean exiting = false;

	/**
	 * Items 0 to 2 wrap in both directions. Fire on 0 or 1 opens a form holding profileName or
	 * password, and passes screenId so the form knows which field it edits. Fire on 2 moves to
	 * screen 6 with item 46 highlighted. Back moves to screen 4 with item 3 highlighted.
	 */
	private void updateTitleMenu() {
		if (confirming || key2Held) {
			this.redrawFlag = 1;
			this.screenId--;
			if (this.screenId < 0) {
				this.screenId = 2;
			}
			this.clearKeyStates();
		}

		if (this.busy || this.downAltKey) {
			this.redrawFlag = 1;
			this.screenId++;
			if (this.screenId > 2) {
				this.screenId = 0;
			}
			this.clearKeyStates();
		}

		if (this.fireAltKey || this.fireHeld || this.fireHeld2) {
			this.redrawFlag = 1;
			this.clearKeyStates();
			switch (this.screenId) {
				case 0:
					this.midlet.showForm(this.labels2[0], this.profileName, this.screenId, this.commandLabels[0], this.commandLabels[1]);
					break;
				case 1:
					this.midlet.showForm(this.labels2[1], this.password, this.screenId, this.commandLabels[0], this.commandLabels[1]);
					break;
				case 2:
					// The repaint is forced before the state changes, so the current frame is
					// drawn with the old screen.
					this.repaint();
					this.serviceRepaints();
					this.screenId = 46;
					this.currentScreen2 = 6;
			}
		}

		if (this.backHeld) {
			this.redrawFlag = 1;
			this.repaint();
			this.serviceRepaints();
			this.clearKeyStates();
			this.screenId = 3;
			this.currentScreen2 = 4;
		}

	}

	/**
	 * While exiting is set, only advanceAnimFrame runs. Moving up or down cycles between 46 and 48
	 * and steps over 47: going down from 48 gives 49, which wraps to 46, and going up from 46
	 * gives 45, which wraps to 48. The avatar index cycles from 0 to 5.
	 */
	private void updateOptionsScreen() {
		this.redrawFlag = 1;
		if (!this.exiting) {
			int i;
			if (this.confirming || this.key2Held) {
				this.redrawFlag = 1;
				this.screenId--;
				if (this.screenId == 47) {
					this.screenId--;
				}

				if (this.screenId < 46) {
					this.screenId = 48;
				}

				this.clearKeyStates();
			}

			if (this.busy || this.downAltKey) {
				this.redrawFlag = 1;
				this.screenId++;
				if (this.screenId == 47) {
					this.screenId++;
				}

				if (this.screenId > 48) {
					this.screenId = 46;
				}

				this.clearKeyStates();
			}

			if ((this.leftHeld || this.key4Held) && this.screenId == 46) {
				this.redrawFlag = 1;
				this.avatarIndex--;
				if (this.avatarIndex < 0) {
					this.avatarIndex = 5;
				}

				this.clearKeyStates();
			}

			if ((this.rightHeld || this.key6Held) && this.screenId == 46) {
				this.redrawFlag = 1;
				this.avatarIndex++;
				if (this.avatarIndex > 5) {
					this.avatarIndex = 0;
				}

				this.clearKeyStates();
			}

			if (this.fireAltKey || this.fireHeld || this.fireHeld2) {
				this.redrawFlag = 1;
				if (this.screenId == 48) {
					this.enableIdleWatch();
					this.repaint();
					this.serviceRepaints();
					// A result of 0 resets phaseCode and marks the connection as running. Any
					// other result sets phaseCode to 12 and clears exiting, so the options screen
					// takes input again.
					i = this.connect();
					if (i == 0) {
						this.phaseCode = 0;
						this.connection.running = true;
						this.getSoundId(1);
					} else {
						this.phaseCode = 12;
						this.exiting = false;
					}
				} else if (this.screenId == 46) {
					this.avatarIndex++;
					if (this.avatarIndex > 5) {
						this.avatarIndex = 0;
					}
				} else if (this.screenId == 47) {
					this.midlet.showForm(this.labels2[20], this.guildName, this.screenId, this.commandLabels[0], this.commandLabels[1]);
				}

				this.clearKeyStates();
			}

			if (this.backHeld) {
				this.redrawFlag = 1;
				this.clearKeyStates();
				this.screenId = 0;
				this.currentScreen2 = 5;
			}
		} else {
			this.advanceAnimFrame();
		}

	}

	/**
	 * Runs in three modes. The normal menu cycles items 5 to 11. In the popup mode (inAllocation),
	 * opened by back with labels2[49] as its text, fireHeld2 quits and back closes the popup.
	 * While exiting, only the animation advances.
	 */
	private void updateMenuScreen() {
		this.redrawFlag = 1;
		if (!this.exiting && !this.inAllocation) {
			if (this.confirming || this.key2Held) {
				this.redrawFlag = 1;
				this.screenId--;
				if (this.screenId < 5) {
					this.screenId = 11;
				}

				this.clearKeyStates();
			}

			if (this.busy || this.downAltKey) {
				this.redrawFlag = 1;
				this.screenId++;
				if (this.screenId > 11) {
					this.screenId = 5;
				}

				this.clearKeyStates();
			}

			if (this.fireHeld || this.fireAltKey || this.fireHeld2) {
				this.redrawFlag = 1;
				switch (this.screenId) {
					// With free points, this enters allocation mode with every pending counter
					// reset and item 49 highlighted; without them it highlights 12. Both paths
					// recompute totals and go to screen 8.
					case 5:
						if (this.freePoints > 0) {
							this.inAllocation = true;
							this.addedHealth = 0;
							this.addedStrength = 0;
							this.addedAgility = 0;
							this.addedIntuition = 0;
							this.addedEndurance = 0;
							this.screenId = 49;
						} else {
							this.screenId = 12;
						}

						this.computeTeamTotals();
						this.currentScreen2 = 8;
						break;
					case 6:
						this.viewWidth = 118;
						this.viewHeight = 108;
						this.scrollOffset = 0;
						this.scrollBarPos = 0;
						this.cursorY = 0;
						this.screenId = 32;
						this.chatLineCount = 0;

						for (int i = 0; i < this.chatCount; i++) {
							// Each chat text is wrapped with the width of its name as an offset,
							// and the line breaks are stored in chatLineBreaks[i].
							wrapText(this.chatTexts[i], this.bigFont, this.smallFont.stringWidth(this.chatNames[i]), this.chatLineBreaks, i, this.viewWidth);
							this.chatLineCount += this.chatLineBreaks[i].length;
						}

						// The content height is the line count times the font height, plus the
						// spacing between lines. For example, 3 lines of height 12 with spacing 2
						// give 36 + 4 = 40. With no lines the spacing is skipped, so scrollMax
						// stays 0 rather than becoming -2.
						this.scrollMax = this.chatLineCount * this.smallFont.getHeight();
						if (this.scrollMax > 0) {
							this.scrollMax += this.lineSpacing * (this.chatLineCount - 1);
						}

						this.currentScreen2 = 23;
						this.getSoundId(100);
						break;
					case 7:
						this.screenId = 30;
						this.currentScreen2 = 22;
						break;
					case 8:
						this.screenId = 34;
						this.currentScreen2 = 24;
						break;
					case 9:
						this.screenId = 19;
						this.currentScreen2 = 11;
						break;
					case 10:
						// Clears the balance, the scroll position and both rating lists before
						// calling getSoundId(160). The screen is not changed here.
						this.coinBalance = 0;
						this.scrollOffset = 0;
						this.scrollBarPos = 0;
						this.firstRatingList.removeAllElements();
						this.secondRatingList.removeAllElements();
						this.enableIdleWatch();
						this.repaint();
						this.serviceRepaints();
						this.selectedRow = 0;
						this.getSoundId(160);
						break;
					case 11:
						this.screenId = 26;
						this.currentScreen2 = 21;
				}

				this.clearKeyStates();
			}

			if (this.backHeld) {
				this.clearKeyStates();
				this.inAllocation = true;
				this.popupText = this.labels2[49];
			}
		} else if (this.inAllocation) {
			if (this.fireHeld2) {
				this.clearKeyStates();
				this.midlet.quit();
			}

			if (this.backHeld) {
				this.clearKeyStates();
				this.inAllocation = false;
			}
		} else {
			this.advanceAnimFrame();
		}

	}

	/**
	 * Zeroes the five totals, then adds the bonuses of every equipped unit whose slotType is below
	 * 10 and records that unit's 1-based position and itemId under index slotType - 1. After
	 * updateBonusTotals, the first bonusTable row matching bonusId adds its five columns on top.
	 */
	private void computeTeamTotals() {
		int i;
		for (i = 0; i < 5; i++) {
			this.bonusValues[i] = 0;
		}

		for (i = 0; i < this.inventory.size(); i++) {
			Unit unit;
			if ((unit = (Unit) this.inventory.elementAt(i)).equipped && unit.slotType < 10) {
				this.slotFighterIds[unit.slotType - 1] = i + 1;
				this.slotIds[unit.slotType - 1] = unit.itemId;
				this.slotPositions[unit.slotType - 1] = i + 1;
				this.bonusValues[0] += unit.hpBonus;
				this.bonusValues[1] += unit.agilityBonus;
				this.bonusValues[2] += unit.attackBonus;
				this.bonusValues[3] += unit.defenseBonus;
				this.bonusValues[4] += unit.enduranceBonus;
			}
		}

		this.updateBonusTotals();
		if (this.bonusId != -1) {
			for (i = 0; i < this.bonusTable.length; i++) {
				if (this.bonusTable[i][0] == this.bonusId) {
					for (int j = 0; j < 5; j++) {
						this.bonusValues[j] += this.bonusTable[i][1 + j];
					}
					break;
				}
			}
		}

	}

	/**
	 * Resets every slot to empty (id -1), then rescans the inventory for the page in screenId. For
	 * example, on page 15 (type 2) with types [1,2,2,3,2] and the unit at index 2 equipped, the
	 * scan gives firstMatchIndex 2, selectedMatchIndex 3 and matchCount 3. The roster navigation
	 * treats the matches as the contiguous range that starts at firstMatchIndex.
	 */
	private void rebuildSlotIndex() {
		this.selectedMatchIndex = 0;
		this.matchCount = 0;
		this.firstMatchIndex = 0;

		int i;
		for (i = 0; i < this.slotIds.length; i++) {
			this.slotFighterIds[i] = 0;
			this.slotIds[i] = -1;
			this.slotPositions[i] = 0;
		}

		for (i = 0; i < this.inventory.size(); i++) {
			Unit unit = (Unit) this.inventory.elementAt(i);
			// Screen 18 lists every type of 10 and up. Screens 14 to 17 list types 1 to 4. firstMatchIndex
			// is the 1-based index of the first match, selectedMatchIndex is the equipped match, and matchCount
			// is the number of matches.
			if (this.screenId == 18 && unit.slotType >= 10 || this.screenId != 18 && unit.slotType == (byte) (this.screenId - 14 + 1)) {
				if (this.firstMatchIndex == 0) {
					this.firstMatchIndex = i + 1;
				}

				if (unit.equipped) {
					this.selectedMatchIndex = i + 1;
				}

				++this.matchCount;
			}

			if (unit.equipped && unit.slotType < 10) {
				this.slotFighterIds[unit.slotType - 1] = i + 1;
				this.slotIds[unit.slotType - 1] = unit.itemId;
				this.slotPositions[unit.slotType - 1] = i + 1;
			}
		}

	}

	/**
	 * Runs in two modes. In the normal mode, fireHeld2 opens a two-item submenu (12 and 13,
	 * tracked by expanded) and fire chooses an item from it. In allocation mode (inAllocation),
	 * items 49 to 53 take the free points. While exiting, only the animation advances.
	 */
	private void updateTrainingScreen() {
		this.redrawFlag = 1;
		if (!this.exiting) {
			if (!this.inAllocation) {
				if (this.expanded) {
					if (this.confirming || this.key2Held) {
						this.redrawFlag = 1;
						this.screenId--;
						if (this.screenId < 12) {
							this.screenId = 13;
						}

						this.clearKeyStates();
					}

					if (this.busy || this.downAltKey) {
						this.redrawFlag = 1;
						this.screenId++;
						if (this.screenId > 13) {
							this.screenId = 12;
						}

						this.clearKeyStates();
					}
				}

				int i;
				if ((this.fireHeld || this.fireAltKey) && this.expanded) {
					this.clearKeyStates();
					switch (this.screenId) {
						case 12:
							this.expanded = false;
							// Opening the roster starts on page 14; rebuildSlotIndex must run
							// after screenId is set because it filters by that page.
							this.screenId = 14;
							this.rebuildSlotIndex();
							this.missingRecordCount = 0;
							int size = this.inventory.size();
							for (int index = 0; index < size; index++) {
								Unit unit;
								// Each unit without an image gets one from its stored record. The
								// count of units whose record is missing decides whether the
								// images must be requested.
								if ((unit = (Unit) this.inventory.elementAt(index)).image == null) {
									byte[] data;
									if ((data = this.loadRecord(unit.resourceId)) != null) {
										unit.image = Image.createImage(data, 0, data.length);
									} else {
										++this.missingRecordCount;
									}
								}
							}

							this.lastUpdate = System.currentTimeMillis();
							this.textScrollX = 0;
							this.textScrollDir = 1;
							this.blinkFrame = 0;
							this.blinkDelay = 1;
							this.accumulatedA = this.lastUpdate;
							if (this.missingRecordCount > 0) {
								this.returnState = 9;
								this.loadedRecordCount = 0;
								this.enableIdleWatch();

								// request every image that could not be loaded locally
								for (i = 0; i < size; i++) {
									Unit unit;
									if ((unit = (Unit) this.inventory.elementAt(i)).image == null) {
										this.requestUnitId = unit.resourceId;
										this.getSoundId(60);
									}
								}

								break;
							}

							this.currentScreen2 = 9;
							break;
						// Moves to screen 10 with item 54, the first item of the SMS range.
						case 13:
							this.expanded = false;
							this.blinkFrame = 0;
							this.blinkDelay = 1;
							this.accumulatedA = System.currentTimeMillis();
							this.screenId = 54;
							this.currentScreen2 = 10;
							this.getSoundId(151);
					}
				}

				// The first fireHeld2 press opens the submenu, and later presses act like fire on
				// the highlighted item.
				if (this.fireHeld2) {
					if (!this.expanded) {
						this.redrawFlag = 1;
						this.clearKeyStates();
						this.screenId = 12;
						this.expanded = true;
					} else {
						this.clearKeyStates();
						switch (this.screenId) {
							case 12:
								this.expanded = false;
								this.screenId = 14;
								this.rebuildSlotIndex();
								this.missingRecordCount = 0;
								int size = this.inventory.size();
								for (int index = 0; index < size; index++) {
									Unit unit;
									if ((unit = (Unit) this.inventory.elementAt(index)).image == null) {
										byte[] data;
										if ((data = this.loadRecord(unit.resourceId)) != null) {
											unit.image = Image.createImage(data, 0, data.length);
										} else {
											++this.missingRecordCount;
										}
									}
								}

								if (this.missingRecordCount > 0) {
									this.returnState = 9;
									this.loadedRecordCount = 0;
									this.enableIdleWatch();

									for (i = 0; i < size; i++) {
										Unit unit;
										if ((unit = (Unit) this.inventory.elementAt(i)).image == null) {
											this.requestUnitId = unit.resourceId;
											this.getSoundId(60);
										}
									}

									break;
								}

								this.currentScreen2 = 9;
								break;
							case 13:
								this.expanded = false;
								this.blinkFrame = 0;
								this.blinkDelay = 1;
								this.accumulatedA = System.currentTimeMillis();
								this.screenId = 54;
								this.currentScreen2 = 10;
								this.getSoundId(151);
						}
					}
				}

				// With the submenu closed, back leaves for screen 7 with item 5 highlighted; with
				// it open, back only closes it.
				if (this.backHeld) {
					if (!this.expanded) {
						this.redrawFlag = 1;
						this.clearKeyStates();
						this.screenId = 5;
						this.currentScreen2 = 7;
						return;
					}

					this.expanded = false;
					this.clearKeyStates();
				}
			} else {
				if (this.confirming || this.key2Held) {
					this.redrawFlag = 1;
					this.screenId--;
					if (this.screenId < 49) {
						this.screenId = 53;
					}

					this.clearKeyStates();
				}

				if (this.busy || this.downAltKey) {
					this.redrawFlag = 1;
					this.screenId++;
					if (this.screenId > 53) {
						this.screenId = 49;
					}

					this.clearKeyStates();
				}

				// Screens 49 to 53 select addedHealth to addedEndurance in that order.
				if (this.rightHeld || this.key6Held) {
					this.redrawFlag = 1;
					// A point is added only while the total added is below freePoints, so no more
					// than freePoints can ever be allocated.
					if (this.addedHealth + this.addedStrength + this.addedAgility + this.addedIntuition + this.addedEndurance < this.freePoints) {
						switch (this.screenId) {
							case 49:
								++this.addedHealth;
								break;
							case 50:
								++this.addedStrength;
								break;
							case 51:
								++this.addedAgility;
								break;
							case 52:
								++this.addedIntuition;
								break;
							case 53:
								++this.addedEndurance;
						}
					}

					this.clearKeyStates();
				}

				// Each counter stops at 0, so points can only be taken back from where they were
				// added.
				if (this.leftHeld || this.key4Held) {
					this.redrawFlag = 1;
					switch (this.screenId) {
						case 49:
							if (this.addedHealth > 0) {
								--this.addedHealth;
							}
							break;
						case 50:
							if (this.addedStrength > 0) {
								--this.addedStrength;
							}
							break;
						case 51:
							if (this.addedAgility > 0) {
								--this.addedAgility;
							}
							break;
						case 52:
							if (this.addedIntuition > 0) {
								--this.addedIntuition;
							}
							break;
						case 53:
							if (this.addedEndurance > 0) {
								--this.addedEndurance;
							}
					}

					this.clearKeyStates();
				}

				// Back discards every pending point and leaves the base stats unchanged.
				if (this.backHeld) {
					this.redrawFlag = 1;
					this.clearKeyStates();
					this.addedHealth = 0;
					this.addedStrength = 0;
					this.addedAgility = 0;
					this.addedIntuition = 0;
					this.addedEndurance = 0;
					this.inAllocation = false;
				}

				if (this.fireHeld2) {
					this.redrawFlag = 1;
					this.clearKeyStates();
					// only applied once every free point has been spent
					if (this.addedHealth + this.addedStrength + this.addedAgility + this.addedIntuition + this.addedEndurance == this.freePoints) {
						this.getSoundId(9);
						this.health += this.addedHealth;
						this.strength += this.addedStrength;
						this.agility += this.addedAgility;
						this.intuition += this.addedIntuition;
						this.endurance += this.addedEndurance;
						this.addedHealth = 0;
						this.addedStrength = 0;
						this.addedAgility = 0;
						this.addedIntuition = 0;
						this.addedEndurance = 0;
						this.freePoints = 0;
						this.inAllocation = false;
					}
				}
			}
		} else {
			this.advanceAnimFrame();
		}

	}

	/**
	 * When no popup is open (expanded is false), left and right cycle through pages 14 to 18, and
	 * up and down move within the page's matches. Each move is written to slotPositions[screenId -
	 * 14], so every page keeps its own choice. When a popup is open, fireHeld2 runs pendingAction
	 * and back cancels it.
	 */
	private void updateRosterScreen() {
		this.redrawFlag = 1;
		if (!this.expanded) {
			// The page switches first and the matches are recounted afterwards. The selection is
			// restored from the position stored for the new page, not from the equipped flag.
			if (this.leftHeld || this.key4Held) {
				this.redrawFlag = 1;
				this.screenId--;
				if (this.screenId < 14) {
					this.screenId = 18;
				}

				this.selectedMatchIndex = 0;
				this.firstMatchIndex = 0;
				this.matchCount = 0;

				for (int i = 0; i < this.inventory.size(); i++) {
					Unit unit = (Unit) this.inventory.elementAt(i);
					if (this.screenId == 18 && unit.slotType >= 10 || this.screenId != 18 && unit.slotType == (byte) (this.screenId - 14 + 1)) {
						if (this.firstMatchIndex == 0) {
							this.firstMatchIndex = i + 1;
						}

						if (this.slotPositions[this.screenId - 14] == i + 1) {
							this.selectedMatchIndex = i + 1;
							this.lastUpdate = System.currentTimeMillis();
							this.textScrollX = 0;
							this.textScrollDir = 1;
							this.blinkFrame = 0;
							this.blinkDelay = 1;
							this.accumulatedA = this.lastUpdate;
						}

						++this.matchCount;
					}
				}

				this.clearKeyStates();
			}

			int i;
			if (this.rightHeld || this.key6Held) {
				this.redrawFlag = 1;
				this.screenId++;
				if (this.screenId > 18) {
					this.screenId = 14;
				}

				this.selectedMatchIndex = 0;
				this.firstMatchIndex = 0;
				this.matchCount = 0;

				for (i = 0; i < this.inventory.size(); i++) {
					Unit unit = (Unit) this.inventory.elementAt(i);
					if (this.screenId == 18 && unit.slotType >= 10 || this.screenId != 18 && unit.slotType == (byte) (this.screenId - 14 + 1)) {
						if (this.firstMatchIndex == 0) {
							this.firstMatchIndex = i + 1;
						}

						if (this.slotPositions[this.screenId - 14] == i + 1) {
							this.selectedMatchIndex = i + 1;
							this.lastUpdate = System.currentTimeMillis();
							this.textScrollX = 0;
							this.textScrollDir = 1;
							this.blinkFrame = 0;
							this.blinkDelay = 1;
							this.accumulatedA = this.lastUpdate;
						}

						++this.matchCount;
					}
				}

				this.clearKeyStates();
			}

			if (this.confirming || this.key2Held) {
				// Moving up from the first match, or with nothing selected, sets selectedMatchIndex to 0, which
				// means no entry is chosen.
				if (this.selectedMatchIndex > this.firstMatchIndex) {
					--this.selectedMatchIndex;
					this.slotPositions[this.screenId - 14] = this.selectedMatchIndex;
					this.redrawFlag = 1;
					this.lastUpdate = System.currentTimeMillis();
					this.textScrollX = 0;
					this.textScrollDir = 1;
					this.blinkFrame = 0;
					this.blinkDelay = 1;
					this.accumulatedA = this.lastUpdate;
				} else {
					this.selectedMatchIndex = 0;
					this.slotPositions[this.screenId - 14] = this.selectedMatchIndex;
					this.redrawFlag = 1;
					this.lastUpdate = System.currentTimeMillis();
					this.textScrollX = 0;
					this.textScrollDir = 1;
					this.blinkFrame = 0;
					this.blinkDelay = 1;
					this.accumulatedA = this.lastUpdate;
				}

				this.clearKeyStates();
			}

			// From no selection, down moves to the first match; otherwise it moves forward until
			// it reaches the last match, firstMatchIndex + matchCount - 1. For example, with a
			// first match of 2 and a count of 3, the selection stops at 4.
			if (this.busy || this.downAltKey) {
				if (this.firstMatchIndex > 0) {
					if (this.selectedMatchIndex == 0) {
						this.selectedMatchIndex = this.firstMatchIndex;
						this.slotPositions[this.screenId - 14] = this.selectedMatchIndex;
						this.redrawFlag = 1;
						this.lastUpdate = System.currentTimeMillis();
						this.textScrollX = 0;
						this.textScrollDir = 1;
						this.blinkFrame = 0;
						this.blinkDelay = 1;
						this.accumulatedA = this.lastUpdate;
					} else if (this.selectedMatchIndex < this.firstMatchIndex + this.matchCount - 1) {
						++this.selectedMatchIndex;
						this.slotPositions[this.screenId - 14] = this.selectedMatchIndex;
						this.redrawFlag = 1;
						this.lastUpdate = System.currentTimeMillis();
						this.textScrollX = 0;
						this.textScrollDir = 1;
						this.blinkFrame = 0;
						this.blinkDelay = 1;
						this.accumulatedA = this.lastUpdate;
					}
				}

				this.clearKeyStates();
			}

			if (this.backHeld) {
				this.redrawFlag = 1;
				this.clearKeyStates();

				// Only the first four slots are compared, so a change on page 18 alone does not
				// raise the popup.
				for (i = 0; i < 4; i++) {
					if (this.slotFighterIds[i] != this.slotPositions[i]) {
						this.expanded = true;
						this.pendingAction = 1;
						this.popupText = this.labels2[44];
						break;
					}
				}

				if (!this.expanded) {
					this.screenId = 12;
					this.currentScreen2 = 8;
				}
			}

			if (this.fireHeld2) {
				this.redrawFlag = 1;
				this.clearKeyStates();
				if (this.selectedMatchIndex > 0) {
					this.expanded = true;
					this.pendingAction = 2;
					this.popupText = this.labels2[43];
				}
			}
		} else {
			if (this.fireHeld2) {
				this.expanded = false;
				this.redrawFlag = 1;
				this.clearKeyStates();
				switch (this.pendingAction) {
					// Unequips every unit currently assigned, then equips each new choice for
					// slots 0 to 3 whose requiredLevel does not exceed playerLevel. A choice above
					// that level is cleared to 0, and slotFighterIds is then synced to
					// slotPositions.
					case 1:
						int i;
						for (i = 0; i < this.bonusValues.length; i++) {
							this.bonusValues[i] = 0;
						}

						for (i = 0; i < this.slotFighterIds.length; i++) {
							if (this.slotFighterIds[i] > 0 && this.inventory.size() > this.slotFighterIds[i] - 1) {
								Unit unit;
								(unit = (Unit) this.inventory.elementAt(this.slotFighterIds[i] - 1)).equipped = false;
							}
						}

						for (i = 0; i < this.slotPositions.length - 1; i++) {
							this.lastGoodType = (byte) (i + 1);
							if (this.slotPositions[i] > 0 && this.inventory.size() > this.slotPositions[i] - 1) {
								Unit unit;
								if ((unit = (Unit) this.inventory.elementAt(this.slotPositions[i] - 1)).requiredLevel <= this.playerLevel) {
									unit.equipped = true;
									this.computeTeamTotals();
								} else {
									this.slotPositions[i] = 0;
								}
							}

							this.slotFighterIds[i] = this.slotPositions[i];
							this.getSoundId(142);
						}

						this.screenId = 12;
						this.currentScreen2 = 8;
						break;
					// requestUnitId receives the removed unit's itemId before getSoundId(143). If
					// that unit filled its slot, the slot is cleared first.
					case 2:
						if (this.selectedMatchIndex > 0) {
							Unit unit = (Unit) this.inventory.elementAt(this.selectedMatchIndex - 1);
							this.requestUnitId = unit.itemId;
							if (unit.slotType < 10 && this.slotIds[unit.slotType - 1] == unit.itemId) {
								this.slotIds[unit.slotType - 1] = -1;
								this.slotFighterIds[unit.slotType - 1] = 0;
							}

							int removed = this.selectedMatchIndex;
							this.inventory.removeElementAt(this.selectedMatchIndex - 1);
							// After the removal, the element at the same index is the one that
							// followed. When the first match was removed, the search for the new
							// first match starts there.
							if (this.firstMatchIndex == this.selectedMatchIndex) {
								i = this.firstMatchIndex - 1;
								this.firstMatchIndex = 0;
								this.selectedMatchIndex = 0;

								for (int size = this.inventory.size(); i < size; i++) {
									Unit candidate = (Unit) this.inventory.elementAt(i);
									if (this.screenId == 18 && candidate.slotType >= 10 || this.screenId != 18 && candidate.slotType == (byte) (this.screenId - 14 + 1)) {
										this.firstMatchIndex = i + 1;
										this.selectedMatchIndex = this.firstMatchIndex;
										break;
									}
								}
							} else {
								--this.selectedMatchIndex;
							}

							// shift the stored positions of the other slots past the removed entry
							if (removed > 0) {
								for (i = 0; i < 5; i++) {
									if (i != this.screenId - 14) {
										if (this.slotPositions[i] > removed) {
											--this.slotPositions[i];
										}

										if (this.slotFighterIds[i] > removed) {
											--this.slotFighterIds[i];
										}
									}
								}
							}

							--this.matchCount;
							this.slotPositions[this.screenId - 14] = this.selectedMatchIndex;
							this.getSoundId(143);
						}
				}
			}

			if (this.backHeld) {
				this.expanded = false;
				this.redrawFlag = 1;
				this.clearKeyStates();
				// Cancelling the apply popup still leaves the roster without applying changes; the
				// edited positions are rebuilt by rebuildSlotIndex the next time the roster opens.
				if (this.pendingAction == 1) {
					this.screenId = 12;
					this.currentScreen2 = 8;
				}
			}
		}

	}

	/**
	 * Items 54 to 57 are clamped, not wrapped, and screenId - 54 indexes smsNumbers. The first
	 * fireHeld2 press opens a confirmation popup (expanded), the second sends, and an error popup
	 * (inAllocation) is closed by fireHeld2 or back. Back with no popup open returns to screen 8
	 * with item 13 highlighted.
	 */
	private void updateSmsScreen() {
		this.redrawFlag = 1;
		if (this.confirming || this.key2Held) {
			this.redrawFlag = 1;
			if (this.screenId > 54) {
				--this.screenId;
				blinkFrame = 0;
				blinkDelay = 1;
				accumulatedA = System.currentTimeMillis();
			}

			this.clearKeyStates();
		}

		if (this.busy || this.downAltKey) {
			this.redrawFlag = 1;
			if (this.screenId < 57) {
				++this.screenId;
				blinkFrame = 0;
				blinkDelay = 1;
				accumulatedA = System.currentTimeMillis();
			}

			this.clearKeyStates();
		}

		if (this.fireHeld2) {
			this.redrawFlag = 1;
			this.clearKeyStates();
			if (!this.expanded && !this.inAllocation) {
				this.expanded = true;
				this.popupText = this.labels2[51];
			} else if (this.expanded) {
				this.expanded = false;
				// the SMS is sent on its own thread so the UI does not block
				Thread t;
				(t = new Thread(new Runnable() {
					public final void run() {
						// errored records any exception from opening, building or sending, and is
						// checked only after the connection has been closed.
						boolean errored = false;
						MessageConnection connection = null;

						try {
							TextMessage message;
							(message = (TextMessage) (connection = (MessageConnection) Connector.open(new StringBuffer().append("sms://").append(BattleCanvas.this.smsNumbers[BattleCanvas.this.screenId - 54]).toString())).newMessage("text")).setPayloadText(new StringBuffer().append("imonesmoney ").append(BattleCanvas.this.paymentCode).toString());
							connection.send(message);
							connection.close();
						} catch (Exception e) {
							errored = true;
						} finally {
							if (connection != null) {
								try {
									connection.close();
								} catch (Exception ex) {
								}
							}
						}

						// A failed send opens the error popup with text 52 of the table.
						if (errored) {
							BattleCanvas.this.inAllocation = true;
							BattleCanvas.this.popupText = BattleCanvas.getTexts(BattleCanvas.this)[52];
						}

					}
				})).start();
			} else {
				this.inAllocation = false;
			}
		}

		if (this.backHeld) {
			this.redrawFlag = 1;
			this.clearKeyStates();
			if (!this.expanded && !this.inAllocation) {
				this.screenId = 13;
				this.currentScreen2 = 8;
			} else {
				this.inAllocation = false;
				this.expanded = false;
			}
		}

	}

	/**
	 * Sets up a 118 by 100 text view with the scroll position reset. The scroll height is the line
	 * count times the line height, with no extra spacing, unlike the chat view. The return ids are
	 * stored for later use, and currentScreen2 switches to the given screen at once.
	 */
	private void showMessage(String extraText, int returnScreenId, int returnState, int currentScreen2) {
		this.viewWidth = 118;
		this.viewHeight = 100;
		this.scrollOffset = 0;
		this.scrollBarPos = 0;
		TextRenderer.setFont(0);
		TextRenderer.setBounds(5, 25, 118, 100);
		this.extraText = extraText;
		this.scrollMax = TextRenderer.countLines(this.extraText) * TextRenderer.lineHeight();
		this.returnScreenId = returnScreenId;
		this.returnState = returnState;
		this.currentScreen2 = currentScreen2;
	}

}
