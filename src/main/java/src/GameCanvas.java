import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	public I_Fighters fighters = null;
	public Thread gameThread = null;
	public boolean running = false;
	public boolean paused = false;
	private Timer timer;
	private AppHub timerTask;
	private String exitUrl = "";
	private String statusText = "";
	private boolean captionCentered = false;
	private String[] labels = new String[53];
	public long startTime = 0L;
	public long lastTick = 0L;
	public long frameTime = 0L;
	private int nextState = 0;
	private int lastScreenState = 0;
	private boolean fireHeld = false;
	public RecordStore recordStore = null;
	public RecordStore backupStore = null;
	public byte code = 0;
	public RecordStore recordStore2 = null;
	private String goodsFile1 = "goods1.pak";
	private String goodsFile2 = "goods2.pak";
	private String goodsFile3 = "goods3.pak";
	private String goodsFile4 = "goods4.pak";
	private String goodsFile5 = "goods5.pak";
	private int menuIndex;
	private String[] labels2 = new String[55];
	private int scrollX = 0;
	private int elapsedTicks = 0;
	private int animStep2 = 1;
	private int scrollSpeed = 1;
	private long frameTime2 = 0L;
	private long lastMillis = 0L;
	private int scrollZOffset = 0;
	private int scrollOffset = 0;
	private int animStep = 1;
	private int scrollDir = 1;
	private long elapsed = 0L;
	private long lastUpdate = 0L;
	private Image frameImage;
	private Image background;
	private Image background2 = null;
	private Layout layout = null;
	private Image cursorImage = null;
	public Font smallFont;
	public Font font;
	private int panelY = 0;
	private int scrollPos = 0;
	private int lineSpacing = 2;
	private int panelWidth = 0;
	private int panelHeight = 0;
	private int scrollOffset2 = 0;
	private int contentHeight = 0;
	private int scrollOffset3 = 0;
	private int scrollMax = 0;
	private String[] chatLines = new String[50];
	private String[] chatNames = new String[50];
	private byte[] chatKinds = new byte[50];
	private int[][] lineBreaks = new int[50][];
	private int[] chatIds = new int[50];
	public Vector entries = new Vector();
	public int selectedIndex = 0;
	private int chatCount = 0;
	private int chatLineCount = 0;
	private int displayStep = 0;
	private int choiceMode = 0;
	public Vector items = new Vector();
	public int firstIndex = 0;
	public int firstCardIndex = 0;
	public int cardCount = 0;
	private int goodsTotal = 0;
	private byte lastGoodsType = 0;
	private int lives = 0;
	private short[][] bonusTable = null;
	private boolean battleLoading = false;
	private int bonus = 0;
	private int expectedGoods = 0;
	private int loadStep = 0;
	public int[] accountValues = new int[2];
	private String confirmText = null;
	public int bonusA2 = 0;
	public int bonusB2 = 0;
	public int battleState = 0;
	public boolean hasSelection = false;
	public boolean ready = false;
	public boolean awaitingReply = false;
	public boolean canAct = true;
	public Vector choices = new Vector();
	public Event[] events = null;
	public int counterA = 0;
	public int counterB = 0;
	public Vector cards = new Vector();
	public int cardIndex2 = 0;
	private int cursorRow = 0;
	public Vector menuItems2 = new Vector();
	public Vector archiveItems = new Vector();
	public short archiveCount = 0;
	public short haveCount = 0;
	public boolean finished = false;
	public int chatScroll = 0;
	public Fighter currentCard = null;
	public int cardX = 0;
	public int cardY = 0;
	public int cardTotal = 0;
	public int difficulty = 0;
	public int colCount = 0;
	public Item[] slots = new Item[5];
	public Vector battles = new Vector();
	public boolean gameOver = false;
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
	public int targetIndex;
	public int leftUnit = 0;
	public int leftCost = 0;
	public int rightCost = 0;
	public boolean choiceFlag;
	public boolean busy = false;
	public boolean frozen = false;
	public boolean waitingRoll = false;
	public boolean bonusFlag = false;
	public boolean answered = false;
	public boolean correct = false;
	private int trackLength = 0;
	private int damageToRight = 0;
	public int menuLevel = 0;
	public byte playerCount2 = 0;
	public boolean battleFlagUnused = false;
	public long idleSince = 0L;
	private String[] dialogLines = null;
	private int[][] dialogData = null;
	private int[] dialogIds = null;
	private int dialogPos = 0;
	private int dialogCount = 0;
	public int level = 0;
	public int leftTarget = 1;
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
	public int coins = 0;
	public int maxXp = 0;
	public int energy = 0;
	public int ammo = 0;
	public int bonusB = 0;
	public int currentHp = 0;
	public int bonusA = 0;
	public int cursorA = 0;
	public int[] stats = new int[5];
	private int transition = 0;
	private String[] alertTexts = new String[12];
	private int flags = 0;
	public Connection connection = null;
	public int connectResult;
	public int cachedValue = 0;
	public boolean busy2 = false;

	/** A received mail message; the constructor formats its timestamp for display. */
	static final class IncomingMail {
		public int id;
		public long time;
		public int senderId;
		public String senderName;
		public String text;
		public boolean unread;
		public String dateText;

		IncomingMail(int id, long time, int senderId, String senderName, String text, boolean unread) {
			this.id = id;
			this.time = time;
			this.senderId = senderId;
			this.senderName = senderName;
			this.text = text;
			this.unread = unread;
			// messages without a sender come from the administration
			if(senderId <= 0 && senderName.equals("")) {
				this.senderName = "Администрация";
			}

			Date date = new Date();
			date.setTime(time);
			Calendar ca = Calendar.getInstance(TimeZone.getDefault());
			ca.setTime(date);
			int year = ca.get(1);
			int month = ca.get(2) + 1;
			int day = ca.get(5);
			int hour = ca.get(11);
			int minute = ca.get(12);
			StringBuffer buffer = new StringBuffer("[");
			buffer.append(year);
			buffer.append('.');
			if(month < 10) {
				buffer.append('0');
			}

			buffer.append(month);
			buffer.append('.');
			if(day < 10) {
				buffer.append('0');
			}

			buffer.append(day);
			buffer.append(' ');
			if(hour < 10) {
				buffer.append('0');
			}

			buffer.append(hour);
			buffer.append(':');
			if(minute < 10) {
				buffer.append('0');
			}

			buffer.append(minute);
			buffer.append(']');
			this.dateText = buffer.toString();
		}
	}

	/** Handles one server packet of type {@code i}; {@code id} is the payload length. */
	public final void handlePacket(int i, int id, byte[] ab) {
		try {
			packet:
			switch(i) {
			case 3:
				if(id > 0 && ab.length >= 8) {
					this.connectResult = readInt(ab, 0);
					if(this.connectResult > 0) {
						this.level = ab[4];
						this.leftTarget = ab[5];
						this.baseStrength = readShort(ab, 6);
						this.baseAgility = readShort(ab, 8);
						this.baseStamina = readShort(ab, 10);
						this.agility = readShort(ab, 12);
						this.baseSpirit = readShort(ab, 14);
						this.saveGame();
						this.goodsTotal = readInt(ab, 16);
						this.accountValues[0] = readInt(ab, 20);
						this.accountValues[1] = readInt(ab, 24);
						this.coins = readInt(ab, 28);
						this.ammo = readInt(ab, 32);
						this.energy = readInt(ab, 36);
						this.maxXp = readInt(ab, 40);
						short hp = readShort(ab, 44);
						short bonusValue = readShort(ab, 46);
						this.currentHp = hp;
						this.cursorA = this.currentHp * 1000;
						this.bonusA = bonusValue;
						this.bonusB = ab[48];
						this.items.removeAllElements();
						if(this.goodsTotal > 0) {
							this.requestNext();
						} else {
							this.busy2 = false;
						}

						this.initializeResources();
						this.cursorB();
						this.menuIndex = 5;
						this.nextState = 7;
						this.timer.scheduleAtFixedRate(this.timerTask, 0L, 1000L);
						if((1 & this.flags) == 0) {
							this.setVolumeControls(true, this.volumeLevel, this.volumeControls);
						} else {
							this.setVolumeControls(false, this.volumeLevel, this.volumeControls);
							this.startPlayer(0, 0, this.audioPlayers);
						}
						break;
					}

					this.busy2 = false;
					if(this.nextState == 4) {
						this.transition = 2;
					} else {
						this.transition = 3;
					}

					this.connection.running = false;
					this.connection.stopRequested = false;
					this.connection.close();
					this.connection = null;
					break;
				}

				this.transition = 1;
				this.busy2 = false;
				this.connection.running = false;
				this.connection.stopRequested = false;
				this.connection.close();
				this.connection = null;
				break;
			case 6:
				if(id > 4) {
					int fighterId = readInt(ab, 0);
					short nameLength = readShort(ab, 4);
					String name = this.readUtfAt(ab, 6, nameLength);
					int pos = 6 + nameLength;
					byte avatar = ab[pos++];
					byte fighterLevel = ab[pos++];
					short strength = readShort(ab, pos++);
					++pos;
					short dexterity = readShort(ab, pos++);
					++pos;
					short stamina = readShort(ab, pos++);
					++pos;
					short intellect = readShort(ab, pos++);
					++pos;
					short spirit = readShort(ab, pos++);
					++pos;
					int experience = readInt(ab, pos);
					pos += 4;
					int money = readInt(ab, pos);
					pos += 4;
					this.cardX = readInt(ab, pos);
					pos += 4;
					this.cardY = readInt(ab, pos);
					pos += 4;
					short back = readShort(ab, pos++);
					++pos;
					short still = readShort(ab, pos++);
					++pos;
					this.cardTotal = 0;
					int[] chance = new int[4];

					for(int n = 0; n < 4; ++n) {
						chance[n] = readInt(ab, pos);
						if(chance[n] > 0) {
							++this.cardTotal;
						}

						pos += 4;
					}

					this.currentCard = new Fighter(name, fighterLevel, fighterId, avatar, strength, dexterity, stamina, intellect, spirit, experience, money, back, still, chance);
					if(this.cardTotal > 0) {
						for(int n = 0; n < 4; ++n) {
							if(chance[n] > 0) {
								this.difficulty = chance[n];
								this.buildPacket(7);
							}
						}
					} else {
						this.busy2 = false;
						this.nextState = 34;
					}
					break;
				}

				this.busy2 = false;
				this.nextState = this.lastScreenState;
				break;
			case 8: {
				int typeId = readInt(ab, 0);
				byte slot = ab[4];
				int requiredLevel = ab[5] & 255;
				short nameLength = readShort(ab, 6);
				String name = this.readUtfAt(ab, 8, nameLength);
				int pos = 8 + nameLength;
				short strength = readShort(ab, pos);
				pos += 2;
				short dexterity = readShort(ab, pos);
				pos += 2;
				short stamina = readShort(ab, pos);
				pos += 2;
				short intellect = readShort(ab, pos);
				pos += 2;
				short spirit = readShort(ab, pos);
				pos += 2;
				int cost = readInt(ab, pos);
				this.stats[0] += strength;
				this.stats[1] += dexterity;
				this.stats[2] += stamina;
				this.stats[3] += intellect;
				this.stats[4] += spirit;
				Item item = new Item(typeId, 0, requiredLevel, name, strength, dexterity, stamina, intellect, spirit, slot, (short)0, true, "", cost);
				this.slots[slot - 1] = item;
				byte[] imageData = null;
				if(item.typeId <= 66) {
					if(item.typeId >= 1 && item.typeId <= 10) {
						imageData = ResourceLoader.readEntry(item.typeId - 1, this.goodsFile1, (byte) 21, this.getClass());
					} else if(item.typeId > 10 && item.typeId <= 20) {
						imageData = ResourceLoader.readEntry(item.typeId - 10 - 1, this.goodsFile2, (byte) 21, this.getClass());
					} else if(item.typeId > 20 && item.typeId <= 30) {
						imageData = ResourceLoader.readEntry(item.typeId - 10 - 10 - 1, this.goodsFile3, (byte) 21, this.getClass());
					} else if(item.typeId > 30 && item.typeId <= 40) {
						imageData = ResourceLoader.readEntry(item.typeId - 10 - 10 - 10 - 1, this.goodsFile4, (byte) 21, this.getClass());
					} else if(item.typeId > 40 && item.typeId <= 66) {
						imageData = ResourceLoader.readEntry(item.typeId - 10 - 10 - 10 - 10 - 1, this.goodsFile5, (byte) 21, this.getClass());
					}

					item.image = Image.createImage(imageData, 0, imageData.length);
				}

				--this.cardTotal;
				if(this.cardTotal <= 0) {
					this.colCount = 0;

					for(int n = 0; n < this.slots.length; ++n) {
						if(this.slots[n] != null && this.slots[n].image == null) {
							++this.colCount;
						}
					}

					if(this.colCount <= 0) {
						this.busy2 = false;
						this.nextState = 34;
						int setKey;
						if((setKey = this.matchKeyOf(this.slots)) != -1) {
							for(int row = 0; row < this.bonusTable.length; ++row) {
								if(this.bonusTable[row][0] == setKey) {
									for(int stat = 0; stat < 5; ++stat) {
										this.stats[stat] += this.bonusTable[row][1 + stat];
									}
									break packet;
								}
							}

							return;
						}
						return;
					}

					// request the images that are not bundled
					for(int n = 0; n < this.slots.length; ++n) {
						if(this.slots[n] != null && this.slots[n].image == null) {
							this.battleLoading = true;
							this.bonus = this.slots[n].typeId;
							this.buildPacket(62);
						}
					}
				}
				break;
			}
			case 12:
				synchronized(this.connection) {
					this.resetState();
					return;
				}
			case 13:
				this.credits = readInt(ab, 0);
				break;
			case 15:
				this.blinkCount = readInt(ab, 4);
				if(this.blinkCount > 0) {
					this.blinkStart = System.currentTimeMillis();
				}

				this.busy2 = false;
				if(this.nextState == 37 && this.blinkCount > 0) {
					this.requestNext();
					this.codeByte = 2;
					this.buildPacket(16);
				}
				break;
			case 17: {
				int mailId = readInt(ab, 0);
				int senderId = readInt(ab, 4);
				short senderLength = readShort(ab, 8);
				String sender = this.readUtfAt(ab, 10, senderLength);
				int pos = 10 + senderLength;
				short textLength = readShort(ab, pos++);
				++pos;
				String text = this.readUtfAt(ab, pos, textLength);
				pos += textLength;
				long time = readLong(ab, pos);
				pos += 8;
				boolean unread = ab[pos++] != 0;
				int flag = ab[pos] == 0 ? 0 : 1;
				// keep the mail list sorted, newest first
				if(this.dialogs.size() != 0) {
					for(int n = 0; n < this.dialogs.size(); ++n) {
						IncomingMail mail = (IncomingMail)this.dialogs.elementAt(n);
						if(mail.time < time) {
							this.dialogs.insertElementAt(new IncomingMail(mailId, time, senderId, sender, text, unread), n);
							++this.dialogIndex;
							break;
						}

						if(mail.time == time) {
							if(mailId != mail.id) {
								this.dialogs.insertElementAt(new IncomingMail(mailId, time, senderId, sender, text, unread), n);
								++this.dialogIndex;
								break;
							}
						} else if(n == this.dialogs.size() - 1) {
							this.dialogs.addElement(new IncomingMail(mailId, time, senderId, sender, text, unread));
							break;
						}
					}
				} else {
					this.dialogs.addElement(new IncomingMail(mailId, time, senderId, sender, text, unread));
					if(this.dialogs.size() == 1) {
						this.scrollOffset3 = 0;
						this.dialogIndex = 1;
					}
				}

				if(flag != 0) {
					this.busy2 = false;
					break;
				}

				this.requestNext();
				return;
			}
			case 20:
				if(this.nextState != 25) {
					short urlLength = readShort(ab, 0);
					this.exitUrl = this.readUtfAt(ab, 2, urlLength);
					int pos = 2 + urlLength;
					short textLength = readShort(ab, pos++);
					++pos;
					this.statusText = this.readUtfAt(ab, pos, textLength);
					this.clearBattleState();
					this.panelWidth = 162;
					this.panelHeight = 135;
					this.scrollOffset2 = 0;
					this.scrollOffset3 = 0;
					TextRenderer.selectFont(0);
					TextRenderer.setBounds(5, 40, 162, 135);
					this.contentHeight = TextRenderer.countLines(this.statusText) * TextRenderer.lineHeight();
					this.captionCentered = false;
					this.lastScreenState = this.nextState;
					this.nextState = 35;
				}
				break;
			case 21:
				if(this.nextState != 25) {
					short urlLength = readShort(ab, 0);
					this.exitUrl = this.readUtfAt(ab, 2, urlLength);
					int pos = 2 + urlLength;
					short textLength = readShort(ab, pos++);
					++pos;
					this.statusText = this.readUtfAt(ab, pos, textLength);
					this.clearBattleState();
					this.panelWidth = 162;
					this.panelHeight = 135;
					this.scrollOffset2 = 0;
					this.scrollOffset3 = 0;
					TextRenderer.selectFont(0);
					TextRenderer.setBounds(5, 40, 162, 135);
					this.contentHeight = TextRenderer.countLines(this.statusText) * TextRenderer.lineHeight();
					this.captionCentered = true;
					this.lastScreenState = this.nextState;
					this.nextState = 35;
				}
				break;
			case 41:
				if(this.nextState == 28) {
					this.busy2 = false;
					this.cachedValue = readInt(ab, 0);
					if(this.cachedValue > 0) {
						this.choices.removeAllElements();
						this.awaitingReply = true;
						this.nextState = 30;
					} else {
						this.transition = 4;
					}
				}
				break;
			case 42:
				if(this.nextState == 29) {
					int battleId = readInt(ab, 0);
					byte slotByte = ab[4];
					byte second = ab[5];
					byte third = ab[6];
					byte fourth = ab[7];
					boolean open = ab[8] != 0;
					String title = this.readUtfAt(ab, 11, readShort(ab, 9));
					this.battles.addElement(new BattleSlot(battleId, (byte)(slotByte - 1), second, third, fourth, open, title));
					++this.bonusA2;
				}
				break;
			case 43:
				if(this.nextState == 29) {
					this.busy2 = false;
					this.panelWidth = 162;
					this.panelHeight = 132;
					this.scrollOffset2 = 0;
					this.scrollOffset3 = 0;
					this.frameTime2 = System.currentTimeMillis();
					this.scrollX = 0;
					this.lastMillis = this.frameTime2;
					this.elapsedTicks = 0;
					this.animStep2 = 1;
					this.scrollSpeed = 1;
					this.nextState = 31;
				}
				break;
			case 44: {
				if(this.nextState != 30 && this.nextState != 32 && this.nextState != 31) {
					break;
				}

				int fighterId = readInt(ab, 0);
				boolean found = false;

				for(int n = 0; n < this.choices.size(); ++n) {
					if(((Fighter)this.choices.elementAt(n)).id == fighterId) {
						found = true;
						break;
					}
				}

				if(!found) {
					byte avatar = ab[4];
					byte fighterLevel = ab[5];
					boolean team = ab[6] != 0;
					short nameLength = readShort(ab, 7);
					String name = this.readUtfAt(ab, 9, nameLength);
					this.choices.addElement(new Fighter(name, fighterLevel, fighterId, avatar, team));
					int pos = 9 + nameLength;
					if(this.connectResult == fighterId && this.nextState == 30) {
						this.inventoryCount = 255 & ab[pos];
					}
				}

				this.busy2 = false;
				if(this.nextState == 31) {
					this.nextState = 32;
				}
				break;
			}
			case 45: {
				if(this.nextState != 31 && this.nextState != 32) {
					break;
				}

				this.busy2 = false;
				int result = readInt(ab, 0);
				this.inventoryCount = 255 & ab[4];
				if(result != 1 && result != 0) {
					if(result == 2) {
						this.transition = 5;
					} else if(result == 4) {
						this.transition = 7;
					} else if(result == 5) {
						this.transition = 8;
					} else if(result == 6) {
						this.nextState = 31;
						this.transition = 9;
						this.battles.removeElementAt(this.bonusB2);
						this.bonusA2 = this.battles.size();
						--this.bonusB2;
						if(this.bonusB2 < 0) {
							this.bonusB2 = 0;
						}
					} else {
						this.nextState = 31;
						this.transition = 6;
						this.battles.removeElementAt(this.bonusB2);
						this.bonusA2 = this.battles.size();
						--this.bonusB2;
						if(this.bonusB2 < 0) {
							this.bonusB2 = 0;
						}
					}
				} else {
					this.battleState = result;
					this.ready = true;
					this.awaitingReply = false;
					this.nextState = 32;
				}
				break;
			}
			case 46: {
				if(this.nextState != 30 && this.nextState != 32) {
					break;
				}

				int fighterId = readInt(ab, 0);

				for(int n = 0; n < this.choices.size(); ++n) {
					if(((Fighter)this.choices.elementAt(n)).id == fighterId) {
						this.choices.removeElementAt(n);
						break;
					}
				}
				break;
			}
			case 47: {
				if(this.nextState != 30 && this.nextState != 32) {
					break;
				}

				this.battleFlagUnused = false;
				this.fighting = false;
				this.leftStartTime = 0L;
				this.rightStartTime = 0L;
				this.scrollPos = 0;
				int pos = 4;
				this.cachedValue = readInt(ab, 0);
				this.bonusFlag = false;
				this.answered = false;
				this.correct = false;
				this.counterA = 0;
				this.counterB = 0;
				if(this.ready || this.awaitingReply) {
					this.choiceValue = -1;
					int ownOrder = -1;
					boolean ownTeam = true;
					++pos;
					this.playerCount2 = ab[4];
					this.hasSelection = false;
					this.waitingRoll = true;
					this.choiceMode = this.playerCount2 / 2;

					for(int order = 0; order < this.playerCount2; ++order) {
						int playerId = readInt(ab, pos);
						pos += 4;
						short hp = readShort(ab, pos);
						pos += 2;
						short maxHp = readShort(ab, pos);
						pos += 2;
						if(order == 0 && playerId == this.connectResult) {
							this.hasSelection = true;
						}

						for(int n = 0; n < this.choices.size(); ++n) {
							Fighter fighter;
							if((fighter = (Fighter)this.choices.elementAt(n)).id == playerId) {
								fighter.turnOrder = order;
								fighter.hp = hp;
								fighter.maxHp = maxHp;
								if(fighter.id == this.connectResult) {
									ownOrder = order;
									ownTeam = fighter.team;
								}
								break;
							}
						}
					}

					// the first opponent after the own position, else the first one before it
					int targetOrder = -1;

					for(int n = 0; n < this.choices.size(); ++n) {
						Fighter fighter = (Fighter)this.choices.elementAt(n);
						if(ownTeam != fighter.team && fighter.turnOrder > ownOrder) {
							this.leftUnit = fighter.avatarId;
							targetOrder = fighter.turnOrder;
							this.choiceValue = fighter.id;
							break;
						}
					}

					if(targetOrder == -1) {
						for(int n = 0; n < this.choices.size(); ++n) {
							Fighter fighter = (Fighter)this.choices.elementAt(n);
							if(ownTeam != fighter.team && fighter.turnOrder < ownOrder) {
								if(targetOrder == -1) {
									this.leftUnit = fighter.avatarId;
									targetOrder = fighter.turnOrder;
									this.choiceValue = fighter.id;
									break;
								}

								if(targetOrder > fighter.turnOrder) {
									this.leftUnit = fighter.avatarId;
									targetOrder = fighter.turnOrder;
									this.choiceValue = fighter.id;
									break;
								}
							}
						}
					}

					this.targetIndex = targetOrder;
					this.choiceFlag = !ownTeam;
					if(this.nextState == 30) {
						this.menuIndex = 32;
					} else {
						this.menuIndex = 33;
					}

					this.lastScreenState = 25;
					this.displayStep = 0;
					this.extraCountA = 0;
					this.comboCount = 0;
					this.cursorA2 = 0;
					this.cursorB2 = 0;
					if(this.hasSelection) {
						this.cursorMode = 1;
					} else {
						this.cursorMode = 2;
					}

					this.gameOver = false;
					this.busy = false;
					this.frozen = false;
					this.loadLevel(0, this.audioPlayers);
					this.nextState = 26;
					this.menuLevel = 1;
				}

				this.idleSince = System.currentTimeMillis();
				break;
			}
			case 48:
				if(this.nextState == 25) {
					this.busy2 = false;
					int pos = 4;
					int ownOrder = -1;
					boolean ownTeam = true;
					int battleId = readInt(ab, 0);
					if(this.cachedValue == battleId) {
						for(int n = 0; n < this.choices.size(); ++n) {
							((Fighter)this.choices.elementAt(n)).turnOrder = -1;
						}

						++pos;
						this.playerCount2 = ab[4];
						this.hasSelection = false;

						for(int order = 0; order < this.playerCount2; ++order) {
							int playerId = readInt(ab, pos);
							pos += 4;
							short hp = readShort(ab, pos);
							pos += 2;
							if(order == 0 && playerId == this.connectResult) {
								this.hasSelection = true;
							}

							for(int n = 0; n < this.choices.size(); ++n) {
								Fighter fighter;
								if((fighter = (Fighter)this.choices.elementAt(n)).id == playerId) {
									fighter.turnOrder = order;
									if(this.waitingRoll) {
										fighter.hp = hp;
									}

									if(fighter.id == this.connectResult) {
										ownOrder = order;
										ownTeam = fighter.team;
									}
									break;
								}
							}
						}

						int targetOrder = -1;

						for(int n = 0; n < this.choices.size(); ++n) {
							Fighter fighter;
							if((fighter = (Fighter)this.choices.elementAt(n)).turnOrder >= 0 && ownTeam != fighter.team && fighter.turnOrder > ownOrder) {
								this.leftUnit = fighter.avatarId;
								targetOrder = fighter.turnOrder;
								this.choiceValue = fighter.id;
								break;
							}
						}

						if(targetOrder == -1) {
							for(int n = 0; n < this.choices.size(); ++n) {
								Fighter fighter;
								if((fighter = (Fighter)this.choices.elementAt(n)).turnOrder >= 0 && ownTeam != fighter.team && fighter.turnOrder < ownOrder) {
									this.leftUnit = fighter.avatarId;
									targetOrder = fighter.turnOrder;
									this.choiceValue = fighter.id;
									break;
								}
							}
						}

						this.targetIndex = targetOrder;
						this.choiceFlag = !ownTeam;
						this.extraCountA = 0;
						this.comboCount = 0;
						this.cursorA2 = 0;
						this.cursorB2 = 0;
						if(this.hasSelection) {
							this.cursorMode = 1;
						} else {
							this.cursorMode = 2;
						}

						this.gameOver = false;
						this.menuLevel = 1;
						this.canvasWidth = 0;
						this.canvasHeight = 0;
						this.direction = 0;
						this.bonusDone = false;
						this.idleSince = System.currentTimeMillis();
					}
				}
				break;
			case 49:
				if(this.nextState == 25) {
					this.requestNext();
					this.waitingRoll = false;
					this.fighting = true;
					this.leftDone = false;
					this.leftStartTime = 0L;
					this.rightStartTime = 0L;
					int pos = 4;
					int battleId = readInt(ab, 0);
					if(this.cachedValue == battleId) {
						this.leftId = readInt(ab, 4);
						pos += 4;
						this.rightId = readInt(ab, 8);
						pos += 4;
						++pos;
						byte leftCount;
						if((leftCount = ab[12]) < 1) {
							this.fighting = false;
						}

						++pos;
						byte rightCount = ab[13];

						for(int n = 0; n < leftCount; ++n) {
							++pos;
						}

						for(int n = 0; n < rightCount; ++n) {
							++pos;
						}

						pos += 4;
						++pos;
						short leftHp = readShort(ab, pos);
						pos += 2;
						short leftHit = readShort(ab, pos);
						pos += 2;
						short rightHp = readShort(ab, pos);
						pos += 2;
						short rightHit = readShort(ab, pos);
						pos += 2;
						this.sfxOn = ab[pos] != 0;
						if(leftHit < 0) {
							leftHit = 0;
						}

						if(rightHit < 0) {
							rightHit = 0;
						}

						int leftDelta = leftHp - leftHit;
						int rightDelta = rightHp - rightHit;
						this.damageToRight = -leftDelta;
						this.trackLength = rightDelta;
						this.phaseOffset = 0;
						if(rightHp > rightHit) {
							this.phaseOffset = 1;
						}

						// events of types 17..20 still to be shown are taken off the displayed values
						for(int n = 0; n < this.counterA; ++n) {
							if(this.events[n].sourceId == this.leftId) {
								if(this.events[n].type >= 17 && this.events[n].type <= 20) {
									leftHp -= this.events[n].amount;
								}
							} else if(this.events[n].sourceId == this.rightId && this.events[n].type >= 17 && this.events[n].type <= 20) {
								rightHp -= this.events[n].amount;
							}
						}

						for(int n = 0; n < this.choices.size(); ++n) {
							Fighter fighter;
							if((fighter = (Fighter)this.choices.elementAt(n)).id == this.leftId) {
								this.leftCost = fighter.avatarId;
								fighter.hp = leftHp;
							} else if(fighter.id == this.rightId) {
								this.rightCost = fighter.avatarId;
								fighter.hp = rightHp;
							}
						}
					}
					break;
				}
				return;
			case 50:
				if(this.nextState == 25) {
					int battleId = readInt(ab, 0);
					if(this.cachedValue == battleId) {
						this.answered = true;
						int expected = !this.choiceFlag ? 1 : 0;
						this.correct = (ab[4] != 0 ? 1 : 0) == expected;
						int newCoins = readInt(ab, 5);
						int gained = readInt(ab, 9);
						this.coins = newCoins;
						if(this.ammo + gained <= this.maxXp) {
							this.ammo += gained;
						}

						for(int n = 0; n < this.choices.size(); ++n) {
							Fighter fighter;
							if((fighter = (Fighter)this.choices.elementAt(n)).id == this.connectResult) {
								this.currentHp = fighter.hp;
								if(this.currentHp < 0) {
									this.currentHp = 0;
								}

								this.cursorA = this.currentHp * 1000;
								break;
							}
						}

						this.canAct = true;
					}
				}
				break;
			case 51:
				if(this.nextState == 25) {
					if(readInt(ab, 0) == this.cachedValue) {
						String text = this.readUtfAt(ab, 6, readShort(ab, 4));
						if(this.dialogPos >= 5) {
							this.dialogCount -= this.dialogData[0].length;

							for(int n = 0; n < 4; ++n) {
								this.dialogLines[n] = this.dialogLines[n + 1];
								this.dialogData[n] = this.dialogData[n + 1];
								this.dialogIds[n] = this.dialogIds[n + 1];
							}

							--this.dialogPos;
						}

						Calendar ca = Calendar.getInstance(TimeZone.getDefault());
						int hour = ca.get(11);
						int minute = ca.get(12);
						int second = ca.get(13);
						StringBuffer buffer = new StringBuffer("[");
						if(hour < 10) {
							buffer.append("0");
						}

						buffer.append(hour);
						buffer.append(":");
						if(minute < 10) {
							buffer.append("0");
						}

						buffer.append(minute);
						buffer.append(":");
						if(second < 10) {
							buffer.append("0");
						}

						buffer.append(second);
						buffer.append("]: ");
						String message = buffer.toString() + text;

						try {
							message.length();
							this.dialogLines[this.dialogPos] = message;
							wrapTextWithWidth(this.dialogLines[this.dialogPos], 1, 0, this.dialogData, this.dialogPos, 150);
							this.dialogCount += this.dialogData[this.dialogPos].length;
							++this.dialogPos;
							int totalHeight;
							if((totalHeight = this.dialogCount * TextRenderer.fontHeight(1) + this.lineSpacing * (this.dialogCount - 1)) - this.scrollPos > this.panelY) {
								this.scrollPos = totalHeight - this.panelY;
							} else if(this.dialogPos >= 5 && this.scrollPos != totalHeight - this.panelY) {
								this.scrollPos = totalHeight - this.panelY;
							}
						} catch (Exception e) {
						}
					}
				}
				break;
			case 52:
				this.leftTarget = ab[0];
				this.coins = readInt(ab, 1);
				this.ammo = readInt(ab, 5);
				this.energy = readInt(ab, 9);
				this.maxXp = readInt(ab, 13);
				this.bonusA = readShort(ab, 17);
				this.bonusB = ab[19];
				if(this.nextState == 8) {
					this.finished = true;
					this.allocatedHealth = 0;
					this.allocatedStamina = 0;
					this.allocatedAgility = 0;
					this.allocatedLuck = 0;
					this.allocatedWisdom = 0;
					this.menuIndex = 51;
				}
				break;
			case 53:
				if(this.nextState == 25) {
					int battleId = readInt(ab, 0);
					if(this.cachedValue == battleId) {
						int sourceId = readInt(ab, 4);
						int targetId = readInt(ab, 8);
						int type = readInt(ab, 12);
						int amount = readInt(ab, 16);

						for(int n = 0; n < this.choices.size(); ++n) {
							Fighter source;
							if((source = (Fighter)this.choices.elementAt(n)).id == sourceId) {
								this.events[this.counterA].sourceAvatar = source.avatarId;

								for(int m = 0; m < this.choices.size(); ++m) {
									Fighter target;
									if((target = (Fighter)this.choices.elementAt(m)).id == targetId) {
										this.events[this.counterA].targetAvatar = target.avatarId;
										break;
									}
								}
								break;
							}
						}

						this.events[this.counterA].type = type;
						this.events[this.counterA].sourceId = sourceId;
						this.events[this.counterA].targetId = targetId;
						this.events[this.counterA].amount = amount;
						++this.counterA;
					}
				}
				break;
			case 61: {
				int typeId = readInt(ab, 0);
				short imageLength = readShort(ab, 4);
				int size = this.items.size();

				for(int n = 0; n < size; ++n) {
					Item item;
					if((item = (Item)this.items.elementAt(n)).typeId == typeId) {
						if(imageLength > 0) {
							item.image = Image.createImage(ab, 6, imageLength);
							byte[] imageData = new byte[imageLength];
							System.arraycopy(ab, 6, imageData, 0, imageLength);
							this.saveRecord(item.typeId, imageData);
						}

						++this.loadStep;
						break;
					}
				}

				if(this.expectedGoods >= this.loadStep) {
					this.busy2 = false;
					if(this.lastScreenState != 33) {
						this.nextState = this.lastScreenState;
					} else {
						this.buildPacket(140);
						this.requestNext();
						this.cursorRow = 0;
						this.cardIndex2 = 0;
					}
				}
				break;
			}
			case 63: {
				int typeId = readInt(ab, 0);
				short imageLength = readShort(ab, 4);
				if(!this.battleLoading) {
					int size = this.cards.size();

					for(int n = 0; n < size; ++n) {
						Item card;
						if((card = (Item)this.cards.elementAt(n)).typeId == typeId) {
							if(imageLength > 0) {
								card.image = Image.createImage(ab, 6, imageLength);
								byte[] imageData = new byte[imageLength];
								System.arraycopy(ab, 6, imageData, 0, imageLength);
								this.saveRecord(card.typeId, imageData);
							}
							break;
						}
					}

					this.busy2 = false;
					return;
				}

				for(int n = 0; n < this.slots.length; ++n) {
					if(this.slots[n].typeId == typeId) {
						--this.colCount;
						if(imageLength > 0) {
							this.slots[n].image = Image.createImage(ab, 6, imageLength);
							byte[] imageData = new byte[imageLength];
							System.arraycopy(ab, 6, imageData, 0, imageLength);
							this.saveRecord(this.slots[n].typeId, imageData);
						}
						break;
					}
				}

				if(this.colCount <= 0) {
					this.busy2 = false;
					this.nextState = 34;
				}
				break;
			}
			case 71: {
				int first = readInt(ab, 0);
				int second = readInt(ab, 4);
				this.accountValues[0] = readInt(ab, 8);
				this.accountValues[1] = readInt(ab, 12);
				if(second > this.accountValues[1]) {
					this.confirmText = this.alertTexts[9];
					this.finished = true;
				} else if(first > this.accountValues[0]) {
					this.confirmText = this.alertTexts[10];
					this.finished = true;
				}

				this.busy2 = false;
				break;
			}
			case 72:
				this.accountValues[0] = readInt(ab, 0);
				this.accountValues[1] = readInt(ab, 4);
				this.busy2 = false;
				break;
			case 105: {
				int playerId = readInt(ab, 0);
				short nameLength = readShort(ab, 4);
				String name = "";
				byte playerLevel = 0;
				if(nameLength > 0) {
					name = this.readUtfAt(ab, 6, nameLength);
					playerLevel = ab[6 + nameLength];
				}

				// the player list is kept sorted by name
				synchronized(this.entries) {
					if(this.entries.size() > 0) {
						Fighter entry;
						for(int n = 0; n < this.entries.size() && (entry = (Fighter)this.entries.elementAt(n)).id != playerId; ++n) {
							if(entry.name.toUpperCase().compareTo(name.toUpperCase()) >= 0) {
								this.entries.insertElementAt(new Fighter(name, playerLevel, playerId), n);
								if(this.selectedIndex - 1 >= n) {
									++this.selectedIndex;
								}
								return;
							}

							if(n >= this.entries.size() - 1) {
								this.entries.addElement(new Fighter(name, playerLevel, playerId));
								return;
							}
						}
						return;
					}

					this.selectedIndex = 1;
					this.entries.addElement(new Fighter(name, playerLevel, playerId));
					return;
				}
			}
			case 106: {
				int playerId = readInt(ab, 0);
				synchronized(this.entries) {
					for(int n = 0; n < this.entries.size(); ++n) {
						if(((Fighter)this.entries.elementAt(n)).id == playerId) {
							if(this.selectedIndex > n) {
								--this.selectedIndex;
							}

							if(this.selectedIndex < 1) {
								this.selectedIndex = 1;
							}

							this.entries.removeElementAt(n);
							if(this.entries.size() == 0) {
								this.selectedIndex = 0;
							}
							break;
						}
					}

					if(this.nextState == 27) {
						int size = this.entries.size();
						int rowHeight = this.font.getHeight() + 4;
						if(size * rowHeight > 132) {
							if(size * rowHeight + this.chatScroll < 132) {
								this.chatScroll = 132 - size * rowHeight;
							}
						} else {
							this.chatScroll = 0;
						}

						if(this.selectedIndex * rowHeight + this.chatScroll > 132) {
							this.chatScroll = 132 - this.selectedIndex * rowHeight;
						} else if((this.selectedIndex - 1) * rowHeight + this.chatScroll < 0) {
							this.chatScroll = -(this.selectedIndex - 1) * rowHeight;
						}

						int trackHeight = 132 - this.layout.heights[4] - this.layout.heights[6] - this.layout.heights[8];
						this.scrollMax = -this.chatScroll * trackHeight / (rowHeight * size - 132);
					}
					return;
				}
			}
			case 107:
				break;
			case 109: {
				if(this.nextState != 23 && this.nextState != 27) {
					return;
				}

				int senderId = readInt(ab, 0);
				int receiverId = readInt(ab, 4);
				byte kind = ab[8];
				if(id > 9 && ab.length >= 9) {
					if(this.chatCount >= 50) {
						this.chatLineCount -= this.lineBreaks[0].length;

						for(int n = 0; n < 49; ++n) {
							this.chatLines[n] = this.chatLines[n + 1];
							this.chatNames[n] = this.chatNames[n + 1];
							this.chatKinds[n] = this.chatKinds[n + 1];
							this.lineBreaks[n] = this.lineBreaks[n + 1];
							this.chatIds[n] = this.chatIds[n + 1];
						}

						--this.chatCount;
					}

					this.chatLines[this.chatCount] = "";

					for(int n = 0; n < this.entries.size(); ++n) {
						if(((Fighter)this.entries.elementAt(n)).id == senderId) {
							this.chatLines[this.chatCount] = ((Fighter)this.entries.elementAt(n)).name + " [" + ((Fighter)this.entries.elementAt(n)).level + "]";
							if(senderId != this.connectResult || kind == 0) {
								this.chatLines[this.chatCount] = this.chatLines[this.chatCount] + ": ";
							}
							break;
						}
					}

					// private message sent by this player: show the receiver
					if(senderId == this.connectResult && kind == 1) {
						for(int n = 0; n < this.entries.size(); ++n) {
							if(((Fighter)this.entries.elementAt(n)).id == receiverId) {
								this.chatLines[this.chatCount] = this.chatLines[this.chatCount] + "->" + ((Fighter)this.entries.elementAt(n)).name + " [" + ((Fighter)this.entries.elementAt(n)).level + "]: ";
								break;
							}
						}
					}

					short textLength = readShort(ab, 9);
					this.chatNames[this.chatCount] = this.readUtfAt(ab, 11, textLength);
					this.chatKinds[this.chatCount] = kind;
					if(kind == 1) {
						if(senderId != this.connectResult) {
							this.chatKinds[this.chatCount] = 1;
						} else {
							this.chatKinds[this.chatCount] = 2;
						}
					}

					wrapTextLines(this.chatNames[this.chatCount], this.font, this.smallFont.stringWidth(this.chatLines[this.chatCount]), this.lineBreaks, this.chatCount, this.panelWidth);
					this.chatLineCount += this.lineBreaks[this.chatCount].length;
					this.contentHeight = this.chatLineCount * this.smallFont.getHeight();
					this.contentHeight += this.lineSpacing * (this.chatLineCount - 1);
					int trackHeight = 132 - this.layout.heights[4] - this.layout.heights[6] - this.layout.heights[8];
					this.scrollOffset3 = -this.scrollOffset2 * trackHeight / (this.contentHeight - this.panelHeight);
					++this.chatCount;
					if(this.chatCount >= 50) {
						this.scrollContent(132, 0);
					}
				}
				break;
			}
			case 145:
				if(this.nextState == 24) {
					this.busy2 = false;
					this.cursorRow = readInt(ab, 0);
					if(this.cursorRow > 0) {
						this.nextState = 33;
						this.frameTime2 = System.currentTimeMillis();
						this.scrollX = 0;
						this.lastMillis = this.frameTime2;
						this.elapsedTicks = 0;
						this.animStep2 = 1;
						this.scrollSpeed = 1;
						this.scrollZOffset = 0;
						this.scrollOffset = 0;
						this.animStep = 1;
						this.scrollDir = 1;
						this.elapsed = this.frameTime2;
						this.lastUpdate = this.frameTime2;
						this.cardIndex2 = 1;
						this.requestNext();
						break;
					}
				}
				return;
			case 146:
				if(this.nextState == 33) {
					int typeId = readInt(ab, 0);
					byte slot = ab[4];
					byte tab = slot;
					if(slot >= 10) {
						tab = 5;
					}

					// only cards of the shop tab being shown
					if(this.menuIndex - 36 + 1 == tab) {
						int requiredLevel = ab[5] & 255;
						short nameLength = readShort(ab, 6);
						String name = this.readUtfAt(ab, 8, nameLength);
						int pos = 8 + nameLength;
						short strength = readShort(ab, pos);
						pos += 2;
						short dexterity = readShort(ab, pos);
						pos += 2;
						short stamina = readShort(ab, pos);
						pos += 2;
						short intellect = readShort(ab, pos);
						pos += 2;
						short spirit = readShort(ab, pos);
						pos += 2;
						short wear = readShort(ab, pos);
						pos += 2;
						short price = readShort(ab, pos);
						pos += 2;
						short creditPrice = readShort(ab, pos);
						pos += 2;
						int cost = readInt(ab, pos);
						pos += 4;
						short descriptionLength = readShort(ab, pos);
						pos += 2;
						String description = this.readUtfAt(ab, pos, descriptionLength);
						Item card = new Item(typeId, requiredLevel, name, strength, dexterity, stamina, intellect, spirit, wear, price, creditPrice, slot, description, cost);
						this.cards.addElement(card);
						byte[] imageData = null;
						if(card.typeId <= 66) {
							if(card.typeId >= 1 && card.typeId <= 10) {
								imageData = ResourceLoader.readEntry(card.typeId - 1, this.goodsFile1, (byte) 21, this.getClass());
							} else if(card.typeId > 10 && card.typeId <= 20) {
								imageData = ResourceLoader.readEntry(card.typeId - 10 - 1, this.goodsFile2, (byte) 21, this.getClass());
							} else if(card.typeId > 20 && card.typeId <= 30) {
								imageData = ResourceLoader.readEntry(card.typeId - 10 - 10 - 1, this.goodsFile3, (byte) 21, this.getClass());
							} else if(card.typeId > 30 && card.typeId <= 40) {
								imageData = ResourceLoader.readEntry(card.typeId - 10 - 10 - 10 - 1, this.goodsFile4, (byte) 21, this.getClass());
							} else if(card.typeId > 40 && card.typeId <= 66) {
								int index = card.typeId - 40 - 1;
								int tint = 0;
								if(index < 3) {
									imageData = ResourceLoader.readEntry(0, this.goodsFile5, (byte) 21, this.getClass());
									tint = index;
								} else if(index < 6) {
									imageData = ResourceLoader.readEntry(1, this.goodsFile5, (byte) 21, this.getClass());
									tint = index - 3;
								} else if(index < 10) {
									imageData = ResourceLoader.readEntry(2, this.goodsFile5, (byte) 21, this.getClass());
									tint = index - 3 - 3;
								} else if(index < 14) {
									imageData = ResourceLoader.readEntry(3, this.goodsFile5, (byte) 21, this.getClass());
									tint = index - 3 - 3 - 4;
								} else if(index < 18) {
									imageData = ResourceLoader.readEntry(4, this.goodsFile5, (byte) 21, this.getClass());
									tint = index - 3 - 3 - 4 - 4;
								} else if(index < 22) {
									imageData = ResourceLoader.readEntry(5, this.goodsFile5, (byte) 21, this.getClass());
									tint = index - 3 - 3 - 4 - 4 - 4;
								} else if(index < 26) {
									imageData = ResourceLoader.readEntry(6, this.goodsFile5, (byte) 21, this.getClass());
									tint = index - 3 - 3 - 4 - 4 - 4 - 4;
								}

								switch(tint) {
								case 0:
									card.color = 13421772;
									break;
								case 1:
									card.color = 5609728;
									break;
								case 2:
									card.color = 5570815;
									break;
								case 3:
									card.color = 13985280;
									break;
								default:
									break;
								}
							}

							if(imageData != null) {
								card.image = Image.createImage(imageData, 0, imageData.length);
							}

							this.busy2 = false;
							return;
						}

						byte[] stored;
						if((stored = this.loadRecord(card.typeId)) != null) {
							card.image = Image.createImage(stored, 0, stored.length);
							this.busy2 = false;
							return;
						}

						this.bonus = card.typeId;
						this.buildPacket(62);
					}
					break;
				}
				return;
			case 147: {
				if(this.nextState != 4 && this.nextState != 7 && this.nextState != 6) {
					return;
				}

				int typeId = readInt(ab, 0);
				int inventoryId = readInt(ab, 4);
				byte slot;
				if((slot = ab[8]) > 10) {
					slot = 10;
					++this.lives;
				}

				int requiredLevel = ab[9] & 255;
				short nameLength = readShort(ab, 10);
				String name = this.readUtfAt(ab, 12, nameLength);
				int pos = 12 + nameLength;
				short strength = readShort(ab, pos);
				pos += 2;
				short dexterity = readShort(ab, pos);
				pos += 2;
				short stamina = readShort(ab, pos);
				pos += 2;
				short intellect = readShort(ab, pos);
				pos += 2;
				short spirit = readShort(ab, pos);
				pos += 2;
				short wear = readShort(ab, pos);
				pos += 2;
				byte equipped = ab[pos++];
				int cost = readInt(ab, pos);
				pos += 4;
				short descriptionLength = readShort(ab, pos);
				pos += 2;
				String description = this.readUtfAt(ab, pos, descriptionLength);
				Item item = new Item(typeId, inventoryId, requiredLevel, name, strength, dexterity, stamina, intellect, spirit, slot, wear, equipped != 0, description, cost);
				this.items.addElement(item);
				if(equipped != 0) {
					this.computeSlotTotals();
				}

				if(this.items.size() < this.goodsTotal) {
					this.requestNext();
					return;
				}

				this.loadStep = 0;
				this.expectedGoods = 0;

				for(int n = 0; n < this.goodsTotal; ++n) {
					byte[] imageData = null;
					Item goods;
					if((goods = (Item)this.items.elementAt(n)).typeId <= 66) {
						if(goods.typeId >= 1 && goods.typeId <= 10) {
							imageData = ResourceLoader.readEntry(goods.typeId - 1, this.goodsFile1, (byte) 21, this.getClass());
						} else if(goods.typeId > 10 && goods.typeId <= 20) {
							imageData = ResourceLoader.readEntry(goods.typeId - 10 - 1, this.goodsFile2, (byte) 21, this.getClass());
						} else if(goods.typeId > 20 && goods.typeId <= 30) {
							imageData = ResourceLoader.readEntry(goods.typeId - 10 - 10 - 1, this.goodsFile3, (byte) 21, this.getClass());
						} else if(goods.typeId > 30 && goods.typeId <= 40) {
							imageData = ResourceLoader.readEntry(goods.typeId - 10 - 10 - 10 - 1, this.goodsFile4, (byte) 21, this.getClass());
						} else if(goods.typeId > 40 && goods.typeId <= 66) {
							int index = goods.typeId - 40 - 1;
							int tint = 0;
							if(index < 3) {
								imageData = ResourceLoader.readEntry(0, this.goodsFile5, (byte) 21, this.getClass());
								tint = index;
							} else if(index < 6) {
								imageData = ResourceLoader.readEntry(1, this.goodsFile5, (byte) 21, this.getClass());
								tint = index - 3;
							} else if(index < 10) {
								imageData = ResourceLoader.readEntry(2, this.goodsFile5, (byte) 21, this.getClass());
								tint = index - 3 - 3;
							} else if(index < 14) {
								imageData = ResourceLoader.readEntry(3, this.goodsFile5, (byte) 21, this.getClass());
								tint = index - 3 - 3 - 4;
							} else if(index < 18) {
								imageData = ResourceLoader.readEntry(4, this.goodsFile5, (byte) 21, this.getClass());
								tint = index - 3 - 3 - 4 - 4;
							} else if(index < 22) {
								imageData = ResourceLoader.readEntry(5, this.goodsFile5, (byte) 21, this.getClass());
								tint = index - 3 - 3 - 4 - 4 - 4;
							} else if(index < 26) {
								imageData = ResourceLoader.readEntry(6, this.goodsFile5, (byte) 21, this.getClass());
								tint = index - 3 - 3 - 4 - 4 - 4 - 4;
							}

							switch(tint) {
							case 0:
								goods.color = 13421772;
								break;
							case 1:
								goods.color = 5609728;
								break;
							case 2:
								goods.color = 5570815;
								break;
							case 3:
								goods.color = 13985280;
								break;
							default:
								break;
							}
						}

						if(imageData != null) {
							goods.image = Image.createImage(imageData, 0, imageData.length);
						}
					} else {
						byte[] stored;
						if((stored = this.loadRecord(goods.typeId)) != null) {
							goods.image = Image.createImage(stored, 0, stored.length);
						} else {
							++this.expectedGoods;
						}
					}
				}

				if(this.expectedGoods <= 0) {
					this.busy2 = false;
					return;
				}

				this.lastScreenState = this.nextState;

				for(int n = 0; n < this.goodsTotal; ++n) {
					Item goods;
					if((goods = (Item)this.items.elementAt(n)).image == null) {
						this.bonus = goods.typeId;
						this.buildPacket(60);
					}
				}
				break;
			}
			case 148:
				if(this.nextState == 33) {
					int inventoryId = readInt(ab, 0);
					this.accountValues[0] = readInt(ab, 4);
					this.accountValues[1] = readInt(ab, 8);
					if(inventoryId != 0) {
						int position = -1;
						Item card = (Item)this.cards.elementAt(this.cardIndex2 - 1);
						if(this.firstIndex != 0) {
							for(int n = 0; n < this.items.size(); ++n) {
								Item owned = (Item)this.items.elementAt(n);
								if(card.slot == owned.slot) {
									position = n;
									break;
								}
							}

							if(position == -1) {
								position = this.items.size();
								Item bought = new Item(card.typeId, inventoryId, card.requiredLevel, card.name, card.strength, card.dexterity, card.stamina, card.intellect, card.spirit, card.slot, (short)0, card.slot < 10 && card.requiredLevel <= this.leftTarget, card.description, card.image, card.cost);
								bought.color = card.color;
								this.items.addElement(bought);
							} else {
								Item bought = new Item(card.typeId, inventoryId, card.requiredLevel, card.name, card.strength, card.dexterity, card.stamina, card.intellect, card.spirit, card.slot, (short)0, card.slot < 10 && card.requiredLevel <= this.leftTarget, card.description, card.image, card.cost);
								bought.color = card.color;
								this.items.insertElementAt(bought, position);
							}

							++this.cardCount;
						} else {
							position = this.items.size();
							Item bought = new Item(card.typeId, inventoryId, card.requiredLevel, card.name, card.strength, card.dexterity, card.stamina, card.intellect, card.spirit, card.slot, (short)0, card.slot < 10 && card.requiredLevel <= this.leftTarget, card.description, card.image, card.cost);
							bought.color = card.color;
							this.items.addElement(bought);
							this.firstIndex = this.items.size();
							this.firstCardIndex = this.firstIndex;
							this.cardCount = 1;
						}

						// a wearable item is put on at once, taking off the one in the same slot
						if(card.slot < 10 && card.requiredLevel <= this.leftTarget) {
							this.finished = true;
							this.confirmText = this.labels[46];

							for(int n = 0; n < this.items.size(); ++n) {
								Item owned;
								if((owned = (Item)this.items.elementAt(n)).slot == card.slot && owned.equipped && n != position) {
									owned.equipped = false;
								}
							}
						} else {
							++this.lives;
						}

						this.computeSlotTotals();
						if(card.slot < 10) {
							this.lastGoodsType = card.slot;
							if(card.requiredLevel <= this.leftTarget) {
								this.buildPacket(142);
							}
						}
					} else {
						Item card = (Item)this.cards.elementAt(this.cardIndex2 - 1);
						this.finished = true;
						this.confirmText = card.prices[1] > 0 ? this.alertTexts[9] : this.alertTexts[10];
					}

					this.busy2 = false;
					break;
				}
				return;
			case 149: {
				int inventoryId = readInt(ab, 0);
				short amount = readShort(ab, 4);
				int size = this.items.size();

				for(int n = 0; n < size; ++n) {
					Item item;
					if((item = (Item)this.items.elementAt(n)).inventoryId == inventoryId) {
						if(amount <= 0) {
							this.items.removeElementAt(n);
						}

						if(item.slot >= 10) {
							--this.lives;
							--this.inventoryCount;
							return;
						}
						break;
					}
				}
				break;
			}
			case 150: {
				int pos = 0;
				byte count = ab[pos++];
				if(count > 0) {
					this.bonusTable = new short[count][6];

					for(int row = 0; row < count; ++row) {
						this.bonusTable[row][0] = (short)ab[pos++];
						this.bonusTable[row][1] = readShort(ab, pos);
						pos += 2;
						this.bonusTable[row][2] = readShort(ab, pos);
						pos += 2;
						this.bonusTable[row][3] = readShort(ab, pos);
						pos += 2;
						this.bonusTable[row][4] = readShort(ab, pos);
						pos += 2;
						this.bonusTable[row][5] = readShort(ab, pos);
						pos += 2;
					}
				}
				break;
			}
			case 152:
				this.accountValues[0] = readInt(ab, 0);
				this.accountValues[1] = readInt(ab, 4);
				break;
			case 162:
				this.archiveCount = readShort(ab, 0);
				this.haveCount = readShort(ab, 2);
				if(this.archiveCount + this.haveCount <= 0) {
					this.busy2 = false;
					if(this.nextState == 7) {
						this.nextState = 19;
					}
				}

				if(this.archiveCount > 0) {
					this.selectedIndex = 1;
				}
				break;
			case 163: {
				int playerId = readInt(ab, 0);
				byte listType = ab[4];
				short nameLength = readShort(ab, 5);
				String name = this.readUtfAt(ab, 7, nameLength);
				int pos = 7 + nameLength;
				byte playerLevel = ab[pos++];
				byte avatar = ab[pos++];
				int value = readInt(ab, pos);
				if(listType == 1) {
					this.menuItems2.addElement(new Fighter(name, playerLevel, playerId, avatar, value));
				} else if(listType == 2) {
					this.archiveItems.addElement(new Fighter(name, playerLevel, playerId, avatar, value));
				}

				if(this.menuItems2.size() >= this.archiveCount && this.archiveItems.size() >= this.haveCount) {
					this.busy2 = false;
					if(this.nextState == 7) {
						this.nextState = 19;
					}
				}
				break;
			}
			default:
				return;
			}
		} catch (Exception e) {
		}
	}
}
