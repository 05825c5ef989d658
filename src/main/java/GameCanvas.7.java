import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Menu screens of the game. Each handler reads the key flags, moves menuIndex (the highlighted
 * entry, numbered across all screens) and sets nextState to switch screens; each handler owns its
 * own range of menuIndex values.
 */
public final class GameCanvas extends Canvas implements Runnable {

	public I_Fighters fighters=null;
	public boolean paused=false;
	private String[] labels=new String[53];

	private long startTime2;
	private int nextState=0;
	private int lastScreenState=0;

	private boolean keyLeft=false;
	private boolean keyRight=false;
	private boolean keyUp=false;
	private boolean keyDown=false;
	private boolean fireHeld=false;
	private boolean backHeld=false;
	private boolean fireKey=false;
	private boolean key2=false;
	private boolean key4=false;
	private boolean fireKeyAlt=false;
	private boolean key6=false;
	private boolean key8=false;
	private boolean anyKeyDown=false;
	
	public byte code=0;
	public byte[] saveData=null;
	public String playerName=null;
	public String[] helpTexts=null;
	
	private String level1PakName="level1.pak";
	private String level2PakName="level2.pak";
	
	private String smsResFile="/res/smsres.pak";
	
	private int menuIndex,savedIndex;
	private String[] labels2=new String[55];
	private int scrollX=0,animStep2=1;
	private long frameTime2=0;
	private int scrollZOffset=0;
	private int animStep=1;
	private long elapsed=0;
	
	private Layout layout=null;
	public Font smallFont=null;
	public String infoLine1=null,infoLine2=null,infoLine3=null,infoLine4=null,infoLine5=null,infoLine6=null,infoLine7=null,bodyText=null;
	private int panelWidth=0,panelHeight=0,scrollOffset2=0,contentHeight=0,scrollOffset3=0;
	private boolean checked1=false,checked2=false,checked3=false,checked4=false;
	
	private String[] chatLines=new String[50],chatNames=new String[50];
	private int[][] lineBreaks=new int[50][];
	private int[] chatIds=new int[50];
	public Vector entries=new Vector();
	public int selectedIndex=0,selectedId=0;
	private int choiceMode=0,flagB=0,count1=1,count2=1;
	public Vector items=new Vector();
	public int firstIndex=0,firstCardIndex=0,cardCount=0;
	private int[] slotIds=new int[5];
	private int[] slotKeys=new int[5],equipSlots=new int[5];
	private byte lastGoodsType=0;
	private int bonus=0;
	private int pendingAction=0;
	private String confirmText=null;
	
	public Vector menuItems2=new Vector(), archiveItems=new Vector();
	public short archiveCount=0,haveCount=0;
	
	public boolean finished=false;
	public boolean inSubMenu=false;
	
	public Fighter activeEntry=null;
	public int chatScroll=0;
	public int colCount=0;
	public int cardTotal=0;
	public Item[] slots=new Item[5];
	public int colCount2=0;
	
	public String greeting="",alias="",inputExtra="";
	public int level=1;
	public int[] stats=new int[5];
	private int actionLock=0;
	private int transition=0;
	private int flags=0;
	private int optionBit1=0;
	private int hintsFlag=0;
	private int extraFlag=0;
	public int score;
	public boolean busy2=false;
	public int volumeLevel=80;
	public VolumeControl[] volumeControls=new VolumeControl[GameCanvas.soundCount];
	public Player[] audioPlayers=new Player[GameCanvas.soundCount];

	/**
	 * Tabs are menuIndex 16 to 20: tabs 16 to 19 list items of type menuIndex-15 (1 to 4), and tab
	 * 20 lists types 10 and above. Item positions are 1-based and 0 means nothing is selected. For
	 * example, with items of types [1,1,2], tab 16 gives firstCardIndex 1 and cardCount 2.
	 */
	private void handleEquipKeys() {
		// key handling for the equipment screen
		actionLock=1;
		if (inSubMenu) {
			if (fireKey) {
				inSubMenu=false;
				actionLock=1;
				clearKeys();
				switch (pendingAction) {
				case 1 :
					// Applying the selection first zeroes the stats and unequips every current
					// slot, so computeSlotTotals only counts what is re-equipped.
					for (int i=0;i<stats.length;i++) {
						stats[i]=0;
					}
					for (int j=0;j<slotIds.length;j++) {
						if (slotIds[j]>0&&items.size()>slotIds[j]-1) {
							Item c=(Item)items.elementAt(slotIds[j]-1);
							c.equipped=false;
						}
					}
					// Only the first four slots are applied; the tab for types 10 and above is
					// never equipped here. A packet is sent for every slot, even an empty one, and
					// lastGoodsType tells it which slot.
					for (int j=0;j<equipSlots.length-1;j++) {
						lastGoodsType=(byte)(j+1);
						if (equipSlots[j]>0&&items.size()>equipSlots[j]-1) {
							Item c=(Item)items.elementAt(equipSlots[j]-1);
							if (c.requiredLevel<=level) {
								c.equipped=true;
								computeSlotTotals();
							} else {
								// An item above the player's level is dropped from the selection
								// instead of being equipped.
								equipSlots[j]=0;
							}
						}
						slotIds[j]=equipSlots[j];
						buildPacket(142);
					}
					menuIndex=12;
					nextState=8;
					break;
				case 2 :
					if (firstIndex>0) {
						Item c=(Item)items.elementAt(firstIndex-1);
						// The id is kept before the item is removed from the list.
						bonus=c.id;
						// slotKeys has five entries, so only types 1 to 9 can index it.
						if (c.type<10) {
							if (slotKeys[c.type-1]==c.id) {
								slotKeys[c.type-1]=-1;
								slotIds[c.type-1]=0;
							}
						}
						items.removeElementAt(firstIndex-1);
						// The removed item was the tab's first, so the next match is searched from
						// the same position, which the removal has just filled. If none is found,
						// both indices stay 0.
						if (firstCardIndex==firstIndex) {
							int i;
							for (i=firstCardIndex-1,firstCardIndex=0,firstIndex=0;i<items.size();i++) {
								c=(Item)items.elementAt(i);
								if (menuIndex==20&&c.type>=10||menuIndex!=20&&c.type==(byte)(menuIndex-16+1)) {
									firstCardIndex=i+1;
									firstIndex=firstCardIndex;
									break;
								}
							}
						} else {
							firstIndex--;
						}
						if (firstIndex>0) {
							// Removing an entry shifts later positions down by one, so the other
							// tabs' stored positions above the selection are adjusted to keep
							// pointing at the same items.
							for (int i=0;i<5;i++) {
								if (i!=menuIndex-16) {
									if (equipSlots[i]>firstIndex) {
										equipSlots[i]--;
									}
									if (slotIds[i]>firstIndex) {
										slotIds[i]--;
									}
								}
							}
						}
						cardCount--;
						equipSlots[menuIndex-16]=firstIndex;
						buildPacket(143);
					}
					break;
				}
			}
			if (backHeld) {
				inSubMenu=false;
				actionLock=1;
				clearKeys();
				if (pendingAction==1) {
					menuIndex=12;
					nextState=8;
				}
			}
		} else {
			// Left and right wrap between 16 and 20. They rebuild the tab's first position, count
			// and selection from equipSlots, then restart the preview animation.
			if (keyLeft||key4) {
				actionLock=1;
				menuIndex--;
				if (menuIndex<16) {
					menuIndex=20;
				}
				firstIndex=0;
				cardCount=0;
				firstCardIndex=0;
				for (int i=0;i<items.size();i++) {
					Item c=(Item)items.elementAt(i);
					if (menuIndex==20&&c.type>=10||menuIndex!=20&&c.type==(byte)(menuIndex-16+1)) {
						if (firstCardIndex==0) {
							firstCardIndex=i+1;
						}
						if (equipSlots[menuIndex-16]==i+1) {
							firstIndex=i+1;
							frameTime2=System.currentTimeMillis();
							scrollX=0;
							animStep2=1;
							scrollZOffset=0;
							animStep=1;
							elapsed=frameTime2;
						}
						cardCount++;
					}
				}
				clearKeys();
			}
			if (keyRight||key6) {
				actionLock=1;
				menuIndex++;
				if (menuIndex>20) {
					menuIndex=16;
				}
				firstIndex=0;
				cardCount=0;
				firstCardIndex=0;
				for (int i=0;i<items.size();i++) {
					Item c=(Item)items.elementAt(i);
					if (menuIndex==20&&c.type>=10||menuIndex!=20&&c.type==(byte)(menuIndex-16+1)) {
						if (firstCardIndex==0) {
							firstCardIndex=i+1;
						}
						if (equipSlots[menuIndex-16]==i+1) {
							firstIndex=i+1;
							scrollX=0;
							animStep2=1;
							scrollZOffset=0;
							animStep=1;
							elapsed=frameTime2=System.currentTimeMillis();
						}
						cardCount++;
					}
				}
				clearKeys();
			}
			// Up and down assume the tab's items form one run, firstCardIndex to
			// firstCardIndex+cardCount-1. Up from the first item goes to 0, which clears that
			// slot's selection.
			if (keyUp||key2) {
				if (firstIndex>firstCardIndex) {
					firstIndex--;
					equipSlots[menuIndex-16]=firstIndex;
					scrollX=0;
					elapsed=frameTime2=System.currentTimeMillis();
					actionLock=1;
					animStep2=1;
					scrollZOffset=0;
					animStep=1;
				} else {
					firstIndex=0;
					equipSlots[menuIndex-16]=firstIndex;
					scrollX=0;
					frameTime2=System.currentTimeMillis();
					actionLock=1;
					animStep2=1;
					scrollZOffset=0;
					animStep=1;
					elapsed=frameTime2;
				}
				clearKeys();
			}
			if (keyDown||key8) {
				if (firstCardIndex>0) {
					if (firstIndex==0) {
						firstIndex=firstCardIndex;
						equipSlots[menuIndex-16]=firstIndex;
						scrollX=0;
						elapsed=frameTime2=System.currentTimeMillis();
						actionLock=1;
						animStep2=1;
						scrollZOffset=0;
						animStep=1;
					} else if (firstIndex<firstCardIndex+cardCount-1) {
						firstIndex++;
						equipSlots[menuIndex-16]=firstIndex;
						scrollX=0;
						frameTime2=System.currentTimeMillis();
						actionLock=1;
						animStep2=1;
						scrollZOffset=0;
						animStep=1;
						elapsed=frameTime2;
					}
				}
				clearKeys();
			}
			// Back asks for confirmation (labels[44]) only when one of the first four slots
			// differs from what is equipped. Otherwise it leaves at once.
			if (backHeld) {
				actionLock=1;
				clearKeys();
				for (int j=0;j<4;j++) {
					if (slotIds[j]!=equipSlots[j]) {
						inSubMenu=true;
						pendingAction=1;
						confirmText=labels[44];
						break;
					}
				}
				if (!inSubMenu) {
					menuIndex=12;
					nextState=8;
				}
			}
			if (fireKey) {
				actionLock=1;
				clearKeys();
				if (firstIndex>0) {
					inSubMenu=true;
					pendingAction=2;
					confirmText=labels[43];
				}
			}
		}

	}
	
	/**
	 * menuIndex 56 to 59 picks the number helpTexts[menuIndex-56]. The first fire asks to confirm
	 * (labels[51]), and the second sends the message.
	 */
	private void handleSmsKeys() {
		// key handling for the SMS sending screen
		actionLock=1;
		if (keyUp||key2) {
			actionLock=1;
			if (menuIndex>56) {
				menuIndex--;
				scrollZOffset=0;
				animStep=1;
				elapsed=System.currentTimeMillis();
			}
			clearKeys();
		}
		if (keyDown||key8) {
			actionLock=1;
			if (menuIndex<59) {
				menuIndex++;
				scrollZOffset=0;
				animStep=1;
				elapsed=System.currentTimeMillis();
			}
			clearKeys();
		}
		if (fireKey) {
			actionLock=1;
			clearKeys();
			if (!inSubMenu&&!finished) {
				inSubMenu=true;
				confirmText=labels[51];
			} else if (inSubMenu) {
				inSubMenu=false;
				// the message is sent in the background; a failure shows labels[52]
				Thread thread=new Thread(new Runnable() {
					public final void run() {
						boolean failed=false;
						MessageConnection connection=null;
						try {
							connection=(MessageConnection)Connector.open("sms://"+helpTexts[menuIndex-56]);
							TextMessage message=(TextMessage)connection.newMessage("text");
							// The payload is the name and score, for example "name 1200".
							message.setPayloadText(playerName+" "+score);
							connection.send(message);
							connection.close();
						} catch (Exception e) {
							failed=true;
						} finally {
							// If open or send throws, the connection still gets closed here.
							// Errors from close are ignored.
							if (connection!=null) {
								try {
									connection.close();
								} catch (Exception e) {
								}
							}
						}
						if (failed) {
							finished=true;
							confirmText=labels[52];
						}
					}
				});
				thread.start();
			} else {
				finished=false;
			}
		}
		if (backHeld) {
			actionLock=1;
			clearKeys();
			if (inSubMenu) {
				inSubMenu=false;
				finished=false;
			} else if (finished) {
				
				finished=false;
			} else {
				menuIndex=13;
				nextState=8;
			}
		}
	}
	
	/**
	 * r and s are the menu index and state to return to, and t is the state that shows the text.
	 * contentHeight decides scrolling: 10 lines of 16 px give 160, which is more than 135, so the
	 * text can scroll.
	 */
	private void showText(String text,int r,int s,int t) {
		panelWidth=162;
		panelHeight=135;
		scrollOffset2=scrollOffset3=0;
		TextBox.reset(0);
		TextBox.setBounds(5,40,162,135);
		bodyText=text;
		int lines=TextBox.lineCount(bodyText);
		contentHeight=lines*TextBox.lineHeight();
		
		savedIndex=r;
		lastScreenState=s;
		nextState=t;
	}
	

	/**
	 * Entries 21 to 27 wrap around, and each opens infoLine1 to infoLine7, returning here to state
	 * 11.
	 */
	private void handleHelpKeys() {
		// action in extra help menu
		actionLock=1;
		if (keyUp||key2) {
			actionLock=1;
			menuIndex--;
			if (menuIndex<21) {
				menuIndex=27;
			}
			clearKeys();
		}
		if (keyDown||key8) {
			actionLock=1;
			menuIndex++;
			if (menuIndex>27) {
				menuIndex=21;
			}
			clearKeys();
		}
		if (fireHeld||fireKeyAlt||fireKey) {
			actionLock=1;
			clearKeys();
			switch (menuIndex) {
			case 21 :
				showText(infoLine1,21,11,12);
				break;
			case 22 :
				showText(infoLine2,22,11,13);
				break;
			case 23 :
				showText(infoLine3,23,11,14);
				break;
			case 24 :
				showText(infoLine4,24,11,15);
				break;
			case 25 :
				showText(infoLine5,25,11,16);
				break;
			case 26 :
				showText(infoLine6,26,11,17);
				break;
			case 27 :
				showText(infoLine7,27,11,18);
			}
		}
		if (backHeld) {
			actionLock=1;
			clearKeys();
			menuIndex=9;
			nextState=7;
		}
	}
	
	/**
	 * A positive delta scrolls down. The offset is kept between panelHeight-contentHeight and 0.
	 * Callers only call this when contentHeight exceeds panelHeight, so the divisor is never zero.
	 */
	private void scrollText(int trackHeight,int delta) {
		// scrolls the text by delta and moves the scrollbar to match
		scrollOffset2-=delta;
		if (scrollOffset2>0) {
			scrollOffset2=0;
		}
		if (contentHeight+scrollOffset2<panelHeight) {
			scrollOffset2=panelHeight-contentHeight;
		}
		// The scrollbar track excludes three layout parts. With content 235, panel 135, offset -50
		// and a usable track of 100, the thumb sits at 50.
		trackHeight=trackHeight-layout.heights[4]-layout.heights[6]-layout.heights[8];
		scrollOffset3=-scrollOffset2*trackHeight/(contentHeight-panelHeight);
	}

	private void handleTextKeys() {
		// scrolling of the text view
		actionLock=1;
		if ((keyUp||key2)&&contentHeight>panelHeight) {
			actionLock=1;
			scrollText(135,-5);
		}
		if ((keyDown||key8)&&contentHeight>panelHeight) {
			actionLock=1;
			scrollText(135,5);
		}
		
		if (fireKeyAlt||fireHeld||backHeld||fireKey) {
			actionLock=1;
			clearKeys();
			menuIndex=savedIndex;
			nextState=lastScreenState;
		}
	}

	/**
	 * selectedIndex is 1-based into menuItems2, and 0 means nothing is selected. While busy2 is
	 * set, keys are ignored and only the animation advances.
	 */
	private void handleLocalRivalKeys() {
		// rival list; left/right switches to the other list
		actionLock=1;
		if (!busy2) {
			if (keyUp||key2) {
				if (selectedIndex>1) {
					selectedIndex--;
					selectedId=((Fighter)menuItems2.elementAt(selectedIndex-1)).id;
				}
				clearKeys();
				actionLock=1;
			}
			if (keyDown||key8) {
				if (selectedIndex<menuItems2.size()) {
					selectedIndex++;
					selectedId=((Fighter)menuItems2.elementAt(selectedIndex-1)).id;
				}
				clearKeys();
				actionLock=1;
			}
			if (keyLeft||key4||keyRight||key6) {
				chatScroll=0;
				scrollOffset2=scrollOffset3=0;
				actionLock=1;
				clearKeys();
				selectedIndex=0;
				if (haveCount>0) {
					selectedIndex=1;
				}
				// Switching lists preselects the first entry only when its count is positive.
				nextState=20;
			}
			if (backHeld) {
				actionLock=1;
				clearKeys();
				menuIndex=10;
				nextState=7;
			}
			if (fireKey) {
				actionLock=1;
				clearKeys();
				// Stats and slots are cleared before request 5, so nothing from the previous rival
				// remains. lastScreenState keeps this list as the return point.
				if (selectedIndex>0) {
					activeEntry=(Fighter)menuItems2.elementAt(selectedIndex-1);
					selectedId=activeEntry.id;
					menuIndex=10;
					lastScreenState=nextState;
					enableOnline();
					for (int d=0;d<stats.length;d++) {
						stats[d]=0;
					}
					for (int d=0;d<slots.length;d++) {
						slots[d]=null;
					}
					buildPacket(5);
				}
			}
		} else {
			tickAnimation();
		}
	}

	/**
	 * The same as the other rival list, but over archiveItems and returning to state 20.
	 */
	private void handleRemoteRivalKeys() {
		// rival list; left/right switches to the other list
		actionLock=1;
		if (!busy2) {
			if (keyUp||key2) {
				if (selectedIndex>1) {
					selectedIndex--;
					selectedId=((Fighter)archiveItems.elementAt(selectedIndex-1)).id;
				}
				clearKeys();
				actionLock=1;
			}
			if (keyDown||key8) {
				if (selectedIndex<archiveItems.size()) {
					selectedIndex++;
					selectedId=((Fighter)archiveItems.elementAt(selectedIndex-1)).id;
				}
				clearKeys();
				actionLock=1;
			}
			if (keyLeft||key4||keyRight||key6) {
				chatScroll=0;
				scrollOffset2=scrollOffset3=0;
				actionLock=1;
				clearKeys();
				selectedIndex=0;
				if (archiveCount>0) {
					selectedIndex=1;
				}
				nextState=19;
			}

			if (backHeld) {
				actionLock=1;
				clearKeys();
				menuIndex=10;
				nextState=7;
			}
			if (fireKey) {
				actionLock=1;
				clearKeys();
				if (selectedIndex>0) {
					activeEntry=(Fighter)archiveItems.elementAt(selectedIndex-1);
					selectedId=activeEntry.id;
					menuIndex=10;
					lastScreenState=nextState;
					enableOnline();
					for (int h=0;h<stats.length;h++) {
						stats[h]=0;
					}
					for (int h=0;h<slots.length;h++) {
						slots[h]=null;
					}
					
					buildPacket(5);
				}
			}
		} else {
			tickAnimation();
		}
	}

	/**
	 * Entries 28 to 31 wrap around. Entry 28 toggles music: turning it on calls setVolumeControls
	 * with false and starts player 0, and turning it off does the reverse.
	 */
	private void handleSettingsKeys() {
		// action on setting menu
		if (keyUp||key2) {
			actionLock=1;
			if (--menuIndex<28) {
				menuIndex=31;
			}
			clearKeys();
		}
		if (keyDown||key8) {
			actionLock=1;
			if (++menuIndex>31) {
				menuIndex=28;
			}
			clearKeys();
		}
		if (fireHeld||fireKeyAlt||fireKey) {
			actionLock=1;
			switch (menuIndex) {
			case 28 :
				checked1=!checked1;
				flags=checked1?1:0;
				if (checked1) {
					setVolumeControls(false,volumeLevel,volumeControls);
					startPlayer(0,-1,audioPlayers);
				} else {
					setVolumeControls(true,volumeLevel,volumeControls);
					stopPlayer(0,audioPlayers);
				}
				break;
			case 29 :
				checked2=!checked2;
				optionBit1=checked2?1:0;
				break;
			case 30 :
				checked3=!checked3;
				hintsFlag=checked3?1:0;
				break;
			case 31 :
				checked4=!checked4;
				extraFlag=checked4?1:0;
			}
			clearKeys();
		}
		if (backHeld) {
			actionLock=1;
			// The settings are saved only when leaving the screen, not on each toggle.
			saveGame();
			clearKeys();
			menuIndex=11;
			nextState=7;
		}
	}

	private void handleHallOfFameKeys() {
		// choice between the two input forms
		actionLock=1;
		if (keyUp||key2) {
			actionLock=1;
			if (--menuIndex<32) {
				menuIndex=33;
			}
			clearKeys();
		}
		if (keyDown||key8) {
			actionLock=1;
			if (++menuIndex>33) {
				menuIndex=32;
			}
			clearKeys();
		}
		// Both forms start with counts equal to the player's level and empty text fields. They
		// differ in choiceMode, flagB, menu entry and state.
		if (fireHeld||fireKeyAlt||fireKey) {
			actionLock=1;
			switch (menuIndex) {
			case 32 :
				choiceMode=1;
				flagB=0;
				count2=count1=level;
				greeting=alias=inputExtra="";
				menuIndex=42;
				nextState=28;
				break;
			case 33 :
				choiceMode=0;
				flagB=-1;
				count2=count1=level;
				greeting=alias=inputExtra="";
				menuIndex=41;
				nextState=29;
			}
			clearKeys();
		}
		if (backHeld) {
			actionLock=1;
			clearKeys();
			menuIndex=7;
			nextState=7;
		}
	}

	/**
	 * Fire opens the popup at entry 34. Inside the popup, entries 34 and 35 wrap, and fire or its
	 * alternates choose an entry.
	 */
	private void handleRecordKeys() {
		// text view with a two-entry popup menu
		actionLock=1;
		if (inSubMenu) {
			if (keyUp||key2) {
				actionLock=1;
				if (--menuIndex<34) {
					menuIndex=35;
				}
				clearKeys();
			}
			if (keyDown||key8) {
				actionLock=1;
				if (++menuIndex>35) {
					menuIndex=34;
				}
				clearKeys();
			}
			if (fireHeld||fireKeyAlt) {
				clearKeys();
				inSubMenu=false;
				actionLock=1;
				switch (menuIndex) {
				case 34 :
					selectedIndex=0;
					fighters.showForm("","",menuIndex,labels2[0],labels2[1]);
					transition=0;
					break;
				case 35 :
					clearKeys();
					chatScroll=0;
					if (entries.size()>0) {
						selectedIndex=1;
						selectedId=((Fighter)entries.elementAt(0)).id;
					} else {
						selectedIndex=selectedId=0;
					}
					nextState=27;
				}
			}
		} else {
			if ((keyUp||key2)&&contentHeight>panelHeight) {
				actionLock=1;
				// The text scrolls by a quarter of a line of the small font.
				scrollText(132,-smallFont.getHeight()/4);
			}
			if ((keyDown||key8)&&contentHeight>panelHeight) {
				actionLock=1;
				scrollText(132,smallFont.getHeight()/4);
			}
		}
		if (fireKey) {
			clearKeys();
			if (inSubMenu) {
				actionLock=1;
				inSubMenu=false;
				switch (menuIndex) {
				case 34:
					selectedIndex=0;
					fighters.showForm("","",menuIndex,labels2[0],labels2[1]);
					transition=0;
					break;
				case 35 :
					clearKeys();
					chatScroll=0;
					if (entries.size()>0)
					{
					selectedIndex=1;
					selectedId=((Fighter)entries.elementAt(0)).id;
					} else{
					selectedIndex=selectedId=0;
					}
					nextState=27;
				}
			} else {
				inSubMenu=true;
				menuIndex=34;
			}
		}
		if (backHeld) {
			clearKeys();
			if (inSubMenu) {
				inSubMenu=false;
			} else {
				actionLock=1;
				menuIndex=6;
				nextState=7;
				// Leaving clears all 50 chat buffers before request 120.
				for (int i=0;i<50;i++) {
					chatLines[i]=null;
					chatNames[i]=null;
					lineBreaks[i]=null;
					lineBreaks[i]=null;
					chatIds[i]=0;
				}
				buildPacket(120);
			}		
		}
	}
}
