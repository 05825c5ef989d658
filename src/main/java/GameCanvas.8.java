import java.util.Vector;
import javax.microedition.lcdui.Canvas;

// Поля и обработчики клавиш для меню, списка, настроек, опций и экрана выбора.
public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Size of slots.
	 */
	private static final int MAX_ITEMS = 5;

	public I_Fighters fighters = null;

	public boolean running = false;

	private boolean keyLeft = false; // влево

	private boolean downHeld = false;

	private boolean keyUp = false; // вверх

	private boolean downKey = false; // вниз

	private boolean fireHeld = false;

	private boolean backHeld = false;

	private boolean fireKey = false;

	private boolean key2 = false;

	private boolean key4 = false;

	private boolean fireKeyAlt = false;

	private boolean downPressed = false;

	private boolean downAltPressed = false;

	public byte code = 0;

	public static final int GTYPE_NUM = 60;

	public static final int REQ_RECEIVE = 140;

	public static final int REQ_HEADER = 151;

	public int mode = 0;

	public Vector battles = new Vector();

	private static final int SCR_BATTLE = 8;
	public boolean gameOver = false;

	private String[] labels = new String[53];

	private long startTime;
	private int nextState = 0;
	private int lastScreenState = 0;
	private String helpPakName = "/res/help.pak";
	private int menuIndex;
	private int menuIndex2;
	private String[] labels2 = new String[55];
	private int scrollX = 0;
	private int animStep2 = 1;
	private long startTime2 = 0L;
	private int scrollZOffset = 0;
	private int animStep = 1;
	private long elapsed = 0L;
	private long lastUpdate = 0L;
	private Layout layout = null;
	private int panelHeight = 0;
	private int scrollOffset2 = 0;
	private int contentHeight = 0;
	private int scrollMax = 0;
	public Vector entries = new Vector();
	public int selectedIndex = 0;
	public int selectedId = 0;
	public Fighter selectedEntry = null;
	private int displayStep = 0;
	private int choiceMode = 0;
	private int flagB = 0;
	private int count1 = 1;
	private int count2 = 1;
	private int selectedIndex2 = 0;
	public Vector items = new Vector();
	public int firstIndex = 0;
	public int firstCardIndex = 0;
	public int cardCount = 0;
	private int lives = 0;
	private boolean refreshPending = false;
	private int bonus = 0;
	private int expectedGoods = 0;
	private int loadStep = 0;
	private String confirmText = null;
	public int bonusA2 = 0;
	public int bonusB2 = 0;
	public boolean hasSelection = false;
	public boolean ready = false;
	public boolean awaitingReply = false;
	public boolean canAct = true;
	public Vector choices = new Vector();
	public Vector cards = new Vector();
	public int cardIndex = 0;
	private int cursorRow = 0;
	public boolean leftSideActive = true;
	public Item parentFighter = null;
	public boolean finished = false;
	/**
	 * <p>В подменю.</p>
	 */
	public boolean inSubMenu = false;
	public Fighter activeEntry = null;
	public int cardTotal = 0;
	public int colCount = 0;
	public Item[] slots = new Item[MAX_ITEMS];
	private boolean confirmPending = false;
	/**
	 * Slot 0 is the mode-1 pick, and slots 1 and 2 are the mode-2 picks.
	 */
	public byte[] comboBuffer = new byte[3];
	public byte extraCountA;
	public byte comboCount;
	public byte cursorA2;
	public byte cursorB2;
	public byte cursorMode;
	
	public int gridX;
	public int canvasWidth;
	public int canvasHeight;
	
	public int direction;
	
	public boolean bonusDone = false;
	
	public int choiceValue;
	
	public int choiceId;
	
	public boolean choiceFlag;
	public boolean busy = false;
	public boolean bonusFlag = false;
	public int menuLevel = 0;
	public boolean menuOpen = false;
	public String[] menuItems = null;
	public int menuCursor = 0;
	public long idleSince = 0L;
	/**
	 * Milliseconds.
	 */
	public long idleTimeout = 30000L;
	
	public String alias = "";
	public String greeting = "";
	
	public int maxLevel = 15;
	
	public int level = 1;
	public int agility = 50;
	public int baseSpirit = 30;
	public int allocatedHealth = 0;
	public int allocatedStamina = 0;
	public int allocatedAgility = 0;
	public int allocatedLuck = 0;
	public int allocatedWisdom = 0;
	
	public int coins = 0;
	
	public int maxXp = 0;
	public int energy = 0;
	public int ammo = 0;
	public int bonusB = 0;
	public int currentHp = 0;
	public int cursorA = 0;
	
	public int[] stats = new int[5];
	private int actionLock = 0;
	private int transition = 0;
	
	public int connectResult;
	public boolean busy2 = false;
	
	public boolean fighting;
	
	public int coins2 = 0;
	
	public int experience = 0;
	private void rebuildList() {
		cards.removeAllElements();
		refreshPending = false;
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
			Item entry;
			if ((entry = (Item) items.elementAt(idx)).type == (byte) typeCode) { // если тип совпадает
				// firstIndex is 1-based so that 0 can mean "no item of this type". A match at idx
				// 0 stores 1.
				if (firstIndex == 0)
					firstIndex = idx + 1; // первый индекс
				cardCount++; // общее количество
				// If several items are marked, the last one wins. parentFighter keeps its old
				// value when none is marked.
				if (entry.marked)
					parentFighter = entry;
			}
		}
		firstCardIndex = firstIndex;
		expectedGoods = 0;
		int size = items.size();
		for (int idx = 0; idx < size; idx++) {
			Item entry;
			// This count covers items of every type, not only the type chosen above.
			if ((entry = (Item) items.elementAt(idx)).details == null)
				expectedGoods++;
		}
		if (expectedGoods > 0) { // если есть элементы без данных
			lastScreenState = 33;
			loadStep = 0;
			enableOnline();
			// Sends one GTYPE_NUM request per item without details. bonus must hold that item's id
			// before each buildPacket call.
			for (int idx = 0; idx < size; idx++) {
				Item entry;
				if ((entry = (Item) items.elementAt(idx)).details == null) { // запрашиваем недостающие данные
					bonus = entry.id;
					buildPacket(GTYPE_NUM);
				}
			}
		} else {
			enableOnline();
			cursorRow = 0;
			cardIndex = 0;
			buildPacket(REQ_RECEIVE);
		}
		confirmPending = false;
	}
	private void handleTopMenu() {
		actionLock = 1;
		if (!(busy2)) {
			if (keyUp || key2) {
				actionLock = 1;
				menuIndex--; // уменьшаем индекс
				// Top menu items wrap within 36..40.
				if (menuIndex < 36)
					menuIndex = 40; // задаем последнее положение
				clearKeys(); // сбрасываем кнопки
			}
			if (downKey || downAltPressed) {
				actionLock = 1;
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
	private void handleInput() {
		actionLock = 1;
		if (!(bonusFlag)) {
			// After idleTimeout ms of idle time (30000 by default), one forced end sends packet 36
			// and resets both pick counts. The gameOver and busy checks keep it from being
			// repeated.
			if (System.currentTimeMillis() - idleSince > idleTimeout) { // время ожидания истекло
				if (!gameOver && !busy) {
					gameOver = true;
					menuOpen = false;
					finished = false;
					extraCountA = 0;
					comboCount = 0;
					buildPacket(36);
					enableOnline();
				}
			} else if (!gameOver && !menuOpen && !finished) {
				if (!(busy) && !(fighting)) {
					if (keyUp || key2) {
						if (menuLevel == 1) {
							if (cursorMode == 1) {
								cursorA2--;
								if (cursorA2 < 0)
									cursorA2 = 3; // возвращаемся к последней строке
							} else if (cursorMode == 2) {
								cursorB2--;
								if (cursorB2 < 0)
									cursorB2 = 3; // возвращаемся к последней строке
							}
						} else if (menuLevel == 2) {
							// The cursor moves only between firstCardIndex and firstCardIndex +
							// cardCount - 1. Each move restarts the scroll animation timers.
							if ((firstCardIndex > 0) && (gridX > firstCardIndex)) {
								gridX--;
								startTime2 = System.currentTimeMillis();
								scrollX = 0;
								animStep2 = 1;
								scrollZOffset = 0;
								animStep = 1;
								elapsed = startTime2;
							}
						} else if (menuLevel == 3) {
							int id;
							// findPrevChoice returns -1 when there is nothing to move to. choiceId
							// is a position, and choiceValue takes the id of the fighter at that
							// position.
							if ((id = findPrevChoice(choiceId, choiceFlag)) != -1) {
								if (choiceId != id) { // если новый ID отличен от старого
									for (int idx = 0; idx < choices.size(); idx++) {
										Fighter fighter;
										if ((fighter = (Fighter) choices
											.elementAt(idx)).position == id) {
											choiceValue = fighter.id;
											choiceId = id; // задаем новый ID
											break; // заканчиваем поиск
										}
									}
								}
							}
						}
						clearKeys(); // сбрасываем кнопки
					}
					if (downKey || downAltPressed) {
						if (menuLevel == 1) {
							if (cursorMode == 1) {
								cursorA2++;
								if (cursorA2 > 3)
									cursorA2 = 0;
							} else if (cursorMode == 2) {
								cursorB2++;
								if (cursorB2 > 3)
									cursorB2 = 0;
							}
						} else if (menuLevel == 2) {
							if ((firstCardIndex > 0) && (gridX < firstCardIndex
								+ cardCount - 1)) {
								gridX++;
								startTime2 = System.currentTimeMillis();
								scrollX = 0;
								animStep2 = 1;
								scrollZOffset = 0;
								animStep = 1;
								elapsed = startTime2;
							}
						} else if (menuLevel == 3) {
							int id2;
							if ((id2 = findNextChoice(choiceId, choiceFlag)) != -1) {
								if (choiceId != id2) { // если новый ID отличен от старого
									for (int idx = 0; idx < choices.size(); idx++) {
										Fighter fighter;
										if ((fighter = (Fighter) choices
											.elementAt(idx)).position == id2) {
											choiceValue = fighter.id;
											choiceId = id2; // задаем новый ID
											break; // заканчиваем поиск
										}
									}
								}
							}
						}
						clearKeys(); // сбрасываем кнопки
					}
					if (keyLeft || key4) {
						clearKeys();
					}
					if (downHeld || downPressed) {
						if (menuLevel == 1) {
							if (hasSelection) {
								if (cursorMode == 2) {
									cursorMode = 1;
								} else {
									int id;
									if ((id = findPrevChoice(choiceId, choiceFlag)) != -1) {
										if (choiceId != id) { // если новый ID отличен от старого
											for (int idx = 0; idx < choices.size(); idx++) {
												Fighter fighter;
												if ((fighter = (Fighter) choices
													.elementAt(idx)).position == id) {
													choiceValue = fighter.id;
													choiceId = id; // задаем новый ID
													break; // заканчиваем поиск
												}
											}
										}
									}
								}
							}
						} else if (menuLevel == 2) {
							if (hasSelection) {
								int id;
								if ((id = findPrevChoice(choiceId, choiceFlag)) != -1) {
									if (choiceId != id) { // если новый ID отличен от старого
										for (int idx = 0; idx < choices.size(); idx++) {
											Fighter fighter;
											if ((fighter = (Fighter) choices
												.elementAt(idx)).position == id) {
												choiceValue = fighter.id;
												choiceId = id; // задаем новый ID
												canvasHeight = choiceValue;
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
						if (menuLevel == 1) {
							if (cursorMode == 1) {
								// Mode 1 holds a single pick in slot 0, with extraCountA 0 or 1.
								// Pressing the same row again clears it, and a different row is
								// ignored.
								if (extraCountA < 1) {
									comboBuffer[0] = cursorA2;
									extraCountA++;
								} else if (comboBuffer[0] == cursorA2) {
									extraCountA--;
									comboBuffer[0] = 0;
								}
							} else if (cursorMode == 2) {
								if (comboCount > 0) {
									// Mode 2 keeps up to two distinct rows in slots 1 and 2, with
									// comboCount 0..2. Pressing a row that is already chosen
									// removes it instead of adding a duplicate.
									if (((comboCount == 2) && ((comboBuffer[1] == cursorB2) || (comboBuffer[2] == cursorB2)))
										|| ((comboCount == 1) && (comboBuffer[1] == cursorB2))) {
										if (comboBuffer[1] == cursorB2) { // значение уже выбрано - снимаем его
											comboCount--;
											if (comboCount > 0) {
												// Keeps the remaining pick in slot 1. Example: picks
												// 1 then 3, then pressing 1 again leaves slot 1 = 3
												// and comboCount 1.
												comboBuffer[1] = comboBuffer[2]; // сдвигаем второе значение
											}
										} else if (comboCount > 1) {
											comboCount--;
											comboBuffer[2] = 0; // сбрасываем
										}
									} else if (comboCount < 2) {
										comboBuffer[2] = cursorB2;
										comboCount++;
									}
								} else {
									comboBuffer[1] = cursorB2;
									comboCount++;
								}
							}
						}
						clearKeys(); // сбрасываем кнопки
					}
				}
				if (!(busy)) {
					if (fireKey) {
						if (menuLevel == 1) {
							if (hasSelection) {
								// Confirming needs exactly one pick in mode 1 with a selection, or
								// exactly two picks otherwise.
								if (extraCountA == 1) {
									gameOver = true;
									buildPacket(36);
									enableOnline();
								}
							} else if (comboCount == 2) {
								gameOver = true;
								buildPacket(36);
								enableOnline();
							}
						} else if (menuLevel == 2) {
							Item entry;
							// gridX is 1-based into items, and gridX > 0 keeps elementAt from
							// reading index -1. The card must be type 10 or above and within
							// level. Spirit and agility are checked against the base values plus
							// stats[4] and stats[3].
							if ((gridX > 0) && (((entry = (Item) items.elementAt(gridX - 1)).type >= 10)
								&& (entry.level <= level)
								&& (entry.spirit <= baseSpirit + stats[4])
								&& (entry.agility <= agility + stats[3]))) {
									canvasWidth = entry.value;
									direction = 1;
									canvasHeight = choiceValue;
									// Once bonusDone is set, the cursor skips menu item 1 (see the
									// up and down handling of the open menu).
									bonusDone = true;
									menuLevel = 1;
							}
						} else if (menuLevel == 3) {
							menuLevel = 1;
						}
						clearKeys(); // сбрасываем кнопки
					}
					if (backHeld && (menuLevel == 2)) {
						menuLevel = 1;
						clearKeys(); // сбрасываем кнопки
					}
				}
			} else if (menuOpen) { // если открыто меню
				if (keyUp || key2) {
					menuCursor--; // уменьшаем индекс
					// Going up checks item 2 before item 1, so from item 3 with both disabled the
					// cursor lands on 0. Going down checks them in reverse order.
					if (menuCursor == 2) {
						if (choiceMode == 1) { // пункт недоступен - пропускаем
							menuCursor--;
						}
					}
					if (menuCursor == 1) {
						// Item 1 is unavailable without coins2, below level 3, without lives, or
						// after a card was used.
						if ((coins2 <= 0) || (level < 3)
							|| (lives <= 0) || (bonusDone)) { // пункт недоступен - пропускаем
							menuCursor--;
						}
					}
					if (menuCursor < 0)
						menuCursor = menuItems.length - 1; // задаем последнее положение
					clearKeys();
				}
				if (downKey || downAltPressed) {
					menuCursor++; // увеличиваем индекс
					if (menuCursor == 1) {
						if ((coins2 <= 0) || (level < 3)
							|| (lives <= 0) || (bonusDone)) { // пункт недоступен - пропускаем
							menuCursor++;
						}
					}
					if (menuCursor == 2) {
						if (choiceMode == 1) { // пункт недоступен - пропускаем
							menuCursor++;
						}
					}
					if (menuCursor >= menuItems.length)
						menuCursor = 0; // задаем первое положение
					clearKeys(); // сбрасываем кнопки
				}
				if (fireHeld || fireKeyAlt || fireKey) {
					switch (menuCursor) {
						case 0:
							menuLevel = 1;
							menuOpen = false; // закрываем меню
							break;
						case 1:
							menuLevel = 2;
							gridX = 0;
							firstIndex = 0;
							cardCount = 0;
							firstCardIndex = 0;
							// The first item with type 10 or above is stored 1-based. With no such
							// item the menu returns to level 1.
							for (int idx = 0; idx < items.size(); idx++) {
								Item entry;
								if ((entry = (Item) items.elementAt(idx)).type >= 10) {
									if (firstCardIndex == 0)
										firstCardIndex = idx + 1; // первый индекс
									cardCount++;
								}
							}
							if (firstCardIndex > 0) {
								gridX = firstCardIndex;
							} else
								menuLevel = 1;

							menuOpen = false; // закрываем меню
							startTime2 = System.currentTimeMillis();
							scrollX = 0;
							animStep2 = 1;
							scrollZOffset = 0;
							animStep = 1;
							elapsed = startTime2;
							break;
						case 2:
							menuLevel = 3;
							menuOpen = false; // закрываем меню
							break;
						case 3:
							menuOpen = false; // закрываем меню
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
						menuOpen = !menuOpen; // переключаем флаг меню
						if (menuOpen)
							menuCursor = 0; // сбрасываем курсор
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
						menuOpen = false; // скрываем меню
						buildPacket(32);
						for (int idx = 0; idx < choices.size(); idx++) {
							Fighter fighter;
							if ((fighter = (Fighter) choices.elementAt(idx)).id == connectResult) { // если ID совпал
								currentHp = fighter.hp;
								if (currentHp < 0)
									currentHp = 0;
								// hp is clamped at 0 first. Example: hp 45 gives 45000.
								cursorA = currentHp * 1000;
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
				busy2 = false;
				ready = false;
				awaitingReply = false;
				displayStep = 0;
				// Menu resources are loaded before the battle ones are released.
				loadMenuResources();
				unloadBattle();
				actionLock = 1;
				nextState = lastScreenState;
				// A positive bonusB discards all unspent stat allocations and opens screen 51.
				if (bonusB > 0) {
					finished = true;
					allocatedHealth = 0; // сбрасываем параметры
					allocatedStamina = 0;
					allocatedAgility = 0;
					allocatedLuck = 0;
					allocatedWisdom = 0;
					menuIndex = 51;
				}
				break;
			case 25 :
				busy2 = false;
				canAct = false;
				displayStep = 0;
				// The old level is unloaded before battle resources and level mode + 1 are loaded.
				unloadLevel();
				loadBattleResources();
				loadLevel(mode + 1);
				actionLock = 1;
				nextState = lastScreenState;
				return;
			}
	}
	/**
	 * <p>Корректирует положение курсора в списке.</p>
	 */
	private void handleListKeys() {
		actionLock = 1;
		if (!(busy2)) {
			if (inSubMenu) {
				if (keyUp || key2) {
					actionLock = 1;
					menuIndex2--; // уменьшаем индекс
					// Submenu actions wrap within 0..4.
					if (menuIndex2 < 0)
						menuIndex2 = 4; // задаем последнее положение
					clearKeys(); // сбрасываем кнопки
				}
				if (downKey || downAltPressed) {
					actionLock = 1;
					menuIndex2++; // увеличиваем индекс
					if (menuIndex2 > 4)
						menuIndex2 = 0; // задаем первое положение
					clearKeys(); // сбрасываем кнопки
				}
			} else {
				if (keyUp || key2) {
					// The size check and elementAt run under the same lock as other code that
					// locks entries.
					synchronized (entries) {
						// selectedIndex is 1-based and 0 means no selection. selectedId always
						// follows the entry at selectedIndex - 1.
						if (selectedIndex > 1) {
							selectedIndex--; // уменьшаем индекс
							selectedId = ((Fighter) entries
								.elementAt(selectedIndex - 1)).id; // задаем ID
						}
					}
					clearKeys(); // сбрасываем кнопки
					actionLock = 1;
				}
				if (downKey || downAltPressed) {
					synchronized (entries) {
						if (selectedIndex < entries.size()) {
							selectedIndex++; // увеличиваем индекс
							selectedId = ((Fighter) entries
								.elementAt(selectedIndex - 1)).id; // задаем ID
						}
					}
					clearKeys(); // сбрасываем кнопки
					actionLock = 1;
				}
			}
			if (fireHeld || fireKeyAlt || fireKey) {
				actionLock = 1;
				clearKeys(); // сбрасываем кнопки
				if (inSubMenu) { // если выбрано одно из действий
					inSubMenu = false;
					// The submenu is only entered with selectedIndex > 0 (see below), so this read
					// needs a non-empty list.
					activeEntry = (Fighter) entries.elementAt(selectedIndex
						- 1);
					switch (menuIndex2) {
						case 0 :
							if (selectedIndex > 0) {
								selectedEntry = (Fighter) entries
									.elementAt(selectedIndex - 1);
								menuIndex = 35;
								fighters.showForm("Для: " + selectedEntry.name, "",
									menuIndex, labels2[0], labels2[1]);
								transition = 0;
							}
							break;
						case 1 :
							if (selectedIndex > 0) {
								menuIndex = 35;
								activeEntry = (Fighter) entries
									.elementAt(selectedIndex - 1);
								selectedId = activeEntry.id; // задаем новый ID
								lastScreenState = 27;
								enableOnline();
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
								showListEntry(new ListEntry(this, activeEntry.id,
									activeEntry.name, 1, activeEntry.info,
									connectResult));
							}
							break;
						case 3 :
							if (activeEntry.id != connectResult) // если не текущий
								showListEntry(new ListEntry(this, activeEntry.id,
									activeEntry.name, 2, activeEntry.info,
									connectResult));
							break;
						case 4 :
							if (activeEntry.id != connectResult) { // если не текущий
								// The recipient id is kept in experience until the form is
								// submitted.
								experience = activeEntry.id; // ID получателя
								fighters.showForm("Письмо для " +
									activeEntry.name, "",
									GTYPE_NUM, labels2[0], labels2[1]);
							} else
								inSubMenu = false;
							break;
						default :
							break;
					}
				} else {
					if (selectedIndex > 0) {
						menuIndex = 34;
						menuIndex2 = 0; // сбрасываем выбор в списке
						inSubMenu = true;
					}
				}
			}
			if (backHeld) {
				actionLock = 1;
				clearKeys(); // сбрасываем кнопки
				if (inSubMenu) {
					inSubMenu = false;
					return;
				}
				menuIndex = 35;
				nextState = 23;
				int available = 132 - layout.heights[4] - layout.heights[6] - layout.heights[8]; // доступное место
				// Must not run when contentHeight equals panelHeight, or the integer division
				// throws. Example: available 60, scrollOffset2 -40, contentHeight 200, panelHeight
				// 100 gives scrollMax 24.
				scrollMax = -scrollOffset2 * available / (contentHeight - panelHeight);
				return;
			}
		} else
			tickAnimation(); // анимация
	}
	/**
	 * <p>Корректирует положение курсора в параметрах и меню.</p>
	 */
	private void handleSettingsKeys() {
		actionLock = 1;
		if (!(busy2)) {
			{
				if (keyLeft || key4) {
					switch (menuIndex) {
						case 42 :
							// On this screen choiceMode cycles 1..3 and flagB cycles 0..1.
							choiceMode--; // уменьшаем параметр
							if (choiceMode < 1)
								choiceMode = 3;
							break;
						case 43 :
							flagB--; // уменьшаем параметр
							if (flagB < 0)
								flagB = 1; // задаем максимум
							break;
						case 44 :
							// count1 stays between 1 and level, and count2 between level and
							// maxLevel. Each change keeps count1 <= count2.
							if (count1 > 1)
								count1--; // уменьшаем параметр
							break;
						case 45 :
							if (count2 > level)
								count2--; // уменьшаем параметр
							if (count1 > count2)
								count1 = count2;
							break;
						default :
							break;
					}
					clearKeys(); // сбрасываем кнопки
				}
				if (downHeld || downPressed) {
					switch (menuIndex) {
						case 42 :
							choiceMode++; // увеличиваем параметр
							if (choiceMode > 3)
								choiceMode = 1;
							break;
						case 43 :
							flagB++; // увеличиваем параметр
							if (flagB > 1)
								flagB = 0;
							break;
						case 44 :
							if (count1 < level)
								count1++; // увеличиваем параметр
							if (count1 > count2)
								count2 = count1;
							break;
						case 45 :
							if (count2 < maxLevel)
								count2++; // увеличиваем параметр
							break;
						default :
							break;
					}
					clearKeys(); // сбрасываем кнопки
				}
				if (keyUp || key2) {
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
						fighters.showForm(labels[1], greeting, menuIndex,
							labels2[0], labels2[1]);
					} else if (menuIndex == 46) {
						fighters.showForm("", alias, menuIndex,
							labels2[0], labels2[1]);
					}
					clearKeys(); // сбрасываем кнопки
				}
				if (fireKey) {
					clearKeys(); // сбрасываем кнопки
					enableOnline();
					buildPacket(31);
				}
				if (backHeld) {
					actionLock = 1;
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
	private void handleOptionsKeys() {
		actionLock = 1;
		if (!(busy2)) {
			if (keyLeft || key4) {
				switch (menuIndex) {
					case 41 :
						// The options screen uses wider ranges: selectedIndex2 and choiceMode
						// 0..3, and flagB -1..1. choiceMode is shared with the settings screen.
						selectedIndex2--; // уменьшаем параметр
						if (selectedIndex2 < 0)
							selectedIndex2 = 3; // задаем максимум
						break;
					case 42 :
						choiceMode--; // уменьшаем параметр
						if (choiceMode < 0)
							choiceMode = 3;
						break;
					case 43 :
						flagB--; // уменьшаем параметр
						if (flagB < -1)
							flagB = 1; // задаем максимум
						break;
					case 44 :
						if (count1 > 0)
							count1--; // уменьшаем параметр
						break;
					case 45 :
						// count2 = 0 means no upper limit. Going below count1 resets count2 to 0.
						if (count2 > count1)
							count2--; // уменьшаем параметр
						else
							count2 = 0;
						break;
					default :
						break;
				}
				clearKeys(); // сбрасываем кнопки
			}
			if (downHeld || downPressed) {
				switch (menuIndex) {
					case 41 :
						selectedIndex2++; // увеличиваем параметр
						if (selectedIndex2 > 3)
							selectedIndex2 = 0;
						break;
					case 42 :
						choiceMode++; // увеличиваем параметр
						if (choiceMode > 3)
							choiceMode = 0;
						break;
					case 43 :
						flagB++; // увеличиваем параметр
						if (flagB > 1)
							flagB = -1;
						break;
					case 44 :
						// With no upper limit, count1 may rise up to maxLevel. Otherwise it may
						// not pass count2.
						if ((count2 == 0) && (count1 < maxLevel))
							count1++; // увеличиваем параметр
						else if (count1 < count2)
							count1++; // увеличиваем параметр
						break;
					case 45 :
						// Leaving "no limit" starts count2 at count1.
						if ((count2 == 0) && (count1 != 0))
							count2 = count1;
						else if (count2 < maxLevel)
							count2++; // увеличиваем параметр
						break;
					default :
						break;
				}
				clearKeys(); // сбрасываем кнопки
			}
			if (keyUp || key2) {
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
						labels2[0], labels2[1]);
				}
				clearKeys(); // сбрасываем кнопки
			}
			if (fireKey) {
				enableOnline();
				bonusA2 = 0;
				bonusB2 = 0;
				battles.removeAllElements();
				// The emptied battle list is painted before request 33 goes out.
				repaint(); // перерисовываем окно
				serviceRepaints(); // обработка перерисовок
				buildPacket(33);
				clearKeys(); // сбрасываем кнопки
			}
			if (backHeld) {
				actionLock = 1;
				clearKeys(); // сбрасываем кнопки
				menuIndex = 33;
				nextState = 22;
				return;
			}
		} else
			tickAnimation(); // анимация
	}
}
