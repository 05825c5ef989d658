import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that builds the outgoing request packets and runs the marquee-style scrolling of text too
 * long for its box.
 */
public final class GameCanvas extends Canvas implements Runnable{
	public I_Fighters fighters = null;
	public boolean paused = false;
	private String[] labels = new String[53];
	private int nextState = 0;
	private int lastScreenState = 0;
	public int recordCount = 0;
	public byte code = 0;
	public RecordStore recordStore = null;
	private int menuIndex;
	private int scrollX = 0;
	private int elapsedTicks = 0;
	private int animStep3 = 1;
	private int animStep4 = 1;
	private long frameTime = 0L;
	private long frameTime2 = 0L;
	private long scrollDelay = 2000L;
	private long interval = 2000L;
	private int scrollZOffset = 0;
	private int animStep = 1;
	private long elapsed = 0L;
	public Vector entries = new Vector();
	public int selectedId = 0;
	public Fighter selectedEntry = null;
	private int chatCount = 0;
	private int chatLineCount = 0;
	private int choiceMode = 0;
	private int flagB = 0;
	private int count1 = 1;
	private int count2 = 1;
	private int selectedIndex2 = 0;
	public String ownerName = "";
	public String groupName = "";
	public String teamName = "";
	public Vector items = new Vector();
	private int[] equipSlots = new int[5];
	private byte lastGoodsType = 0;
	private int bonus = 0;
	public int bonusB2 = 0;
	public int battleState = 0;
	public boolean ready = false;
	public Vector choices = new Vector();
	public int counterA = 0;
	public int counterB = 0;
	public Vector cards = new Vector();
	public int cardIndex = 0;
	public String message;
	public int primaryValue;
	public int secondaryValue;
	public boolean inSubMenu = false;
	public int difficulty = 0;
	public int colCount = 0;
	public int mode = 0;
	public Vector battles = new Vector();
	public byte[] prices = { 10, 20, 50, 100 };
	public byte choices2[] = new byte[3];
	public byte extraCountA;
	public byte comboCount;
	public int canvasWidth;
	public int canvasHeight;
	public int direction;
	public int choiceValue;
	public String enemyName = "";
	public String infoTextC = "";
	public String message2 = "";
	public String alias = "";
	public String greeting = "";
	public int leftTarget = 0;
	public int allocatedHealth = 0;
	public int allocatedStamina = 0;
	public int allocatedAgility = 0;
	public int allocatedLuck = 0;
	public int allocatedWisdom = 0;
	private long currentTime = 0L;
	public Connection connection = null;
	/**
	 * Every packet is built in this one array, so each buildPacket call overwrites the previous
	 * packet.
	 */
	private byte[] buffer = new byte[2048];
	public int cachedValue = 0;
	public int dialogIndex = 0;
	public int experience = 0;
	public int blinkCount = 0;
	public Vector dialogs = new Vector(0);
	public byte codeByte = 0;
	public IncomingMail currentDialog = null;
	
	/**
	 * Layout: type byte at 0, length at 1..2, body from 3, then four bytes 0,1,2,3 that the
	 * checksum written after the switch partly overwrites. For case 5, length is 9, the checksum
	 * covers buffer[3..7] and lands in buffer[8..11]. Returns the length it sent.
	 */
	public final short buildPacket(int packetType) {
		short length = 0;
		int pad = 0;
		buffer[0] = (byte)packetType;
		switch(packetType)
  		{
  		case 1:
  		{
  			// The two string lengths go in single bytes 3 and 4, so each encoded string must fit
  			// in 255 bytes; they are read back with & 255 so lengths of 128 and up stay positive.
  			buffer[5] = (byte)(leftTarget & 255);
  			buffer[3] = (byte)(writeUtf(enemyName, buffer, 6) & 255);
  			pad = 6 + (buffer[3] & 255);
  			buffer[4] = (byte)(writeUtf(infoTextC, buffer, pad) & 255);
  			pad += buffer[4] & 255;
  			// Java evaluates buffer[pad] before ++pad, so the length byte sits just before its
  			// string and pad - 1 points back at it.
  			buffer[pad] = (byte)(writeUtf(ownerName, buffer, ++pad) & 255);
  			pad += buffer[pad - 1] & 255;
  			buffer[pad] = (byte)(writeUtf(groupName, buffer, ++pad) & 255);
  			pad += buffer[pad - 1] & 255;
  			buffer[pad] = (byte)(writeUtf(teamName, buffer, ++pad) & 255);
  			pad += buffer[pad - 1] & 255;
  			writeInt(buffer, pad, (int)Runtime.getRuntime().totalMemory());
  			pad += 4;
  			writeInt(buffer, pad, getWidth());
  			pad += 4;
  			writeInt(buffer, pad, getHeight());
  			pad += 4;
  			String mver = readPlatformVersion();
  			// Expects "major.minor.micro", so "2.1.3" sends 2, 1, 3. A version with no dot sends
  			// zeros. One with a single dot sends only the major part. A part that fails to parse
  			// keeps whatever was already set.
  			int v1 = 0; int v2 = 0; int v = 0;
  			try {
  				int idx = mver.indexOf(".");
  				if(idx > 0) {
  					v1 = Integer.parseInt(mver.substring(0, idx));
  					int start = idx + 1;
  					if((idx = mver.indexOf(".", start)) > 0) {
  						v2 = Integer.parseInt(mver.substring(start, idx));
  						v = Integer.parseInt(mver.substring(idx + 1, mver.length()));
  					}
  				}
  			} catch (Exception e) {
  				
  			}
  			writeInt(buffer, pad, v1);
  			pad += 4;
  			writeInt(buffer, pad, v2);
  			pad += 4;
  			writeInt(buffer, pad, v);
  			pad += 4;
  			buffer[pad++] = 0;
  			buffer[pad++] = 1;
  			buffer[pad++] = 2;
  			buffer[pad++] = 3;
  			// length is pad - 2 so that the checksum written at length - 1 onward ends at pad + 1.
  			length = (short)(pad - 2);
  			break;
  		}
  		case 2:
  		{
  			buffer[5] = (byte)(leftTarget & 255);
  			buffer[3] = (byte)(writeUtf(enemyName, buffer, 6) & 255);
  			pad = 6 + (buffer[3] & 255);
  			buffer[4] = (byte)(writeUtf(infoTextC, buffer, 6 + buffer[3]) & 255);
  			pad += buffer[4] & 255;
  			String mver = readPlatformVersion();
  			int v1 = 0; int v2 = 0; int v = 0;
  			try {
  				int idx = mver.indexOf(".");
  				if(idx > 0) {
  					v1 = Integer.parseInt(mver.substring(0, idx));
  					int start = idx + 1;
  					if((idx = mver.indexOf(".", start)) > 0) {
  						v2 = Integer.parseInt(mver.substring(start, idx));
  						v = Integer.parseInt(mver.substring(idx + 1, mver.length()));
  					}
  				}
  			} catch (Exception e) {
  				
  			}
  			writeInt(buffer, pad, v1);
  			pad += 4;
  			writeInt(buffer, pad, v2);
  			pad += 4;
  			writeInt(buffer, pad, v);
  			pad += 4;
  			buffer[pad++] = 0;
  			buffer[pad++] = 1;
  			buffer[pad++] = 2;
  			buffer[pad++] = 3;
  			length = (short)(pad - 2);
  			break;
  		}
  		
  		case 5:
  		{
  			writeInt(buffer, 3, selectedId);
  			buffer[7] = (byte)(0);
  			buffer[8] = (byte)(1);
  			buffer[9] = (byte)(2);
  			buffer[10] = (byte)(3);
  			length = 9;
  			break;
  		}
  			
  		case 7:
  		{
  			writeInt(buffer, 3, difficulty);
  			buffer[7] = (byte)(0);
  			buffer[8] = (byte)(1);
  			buffer[9] = (byte)(2);
  			buffer[10] = (byte)(3);
  			length = 9;
  			break;
  		}
  		
  		case 9:
  		{
  			// Each stat allocation is cut to its low byte.
  			buffer[3] = (byte)allocatedHealth;
  			buffer[4] = (byte)allocatedStamina;
  			buffer[5] = (byte)allocatedAgility;
  			buffer[6] = (byte)allocatedLuck;
  			buffer[7] = (byte)allocatedWisdom;
  			buffer[8] = (byte)(0);
  			buffer[9] = (byte)(1);
  			buffer[10] = (byte)(2);
  			buffer[11] = (byte)(3);
  			length = 10;
  			break;
  		}
  		
  		case 10:
  		{
  			// Case 10 puts a two-byte length at 3 and the string from 5.
  			short num = (short)writeUtf(message2, buffer, 5);
  			writeShort(buffer, 3, num);
  			pad = 5 + num;
  			buffer[pad++] = 0;
  			buffer[pad++] = 1;
  			buffer[pad++] = 2;
  			buffer[pad++] = 3;
  			length = (short)(pad - 2);
  			break;
  		}
  		
  		case 11:
  		{
  			short num = (short)writeUtf(message, buffer, 5);
  			writeShort(buffer, 3, num);
  			pad = 5 + num;
  			writeInt(buffer, pad, primaryValue);
  			pad += 4;
  			writeInt(buffer, pad, secondaryValue);
  			pad += 4;
  			buffer[pad++] = 0;
  			buffer[pad++] = 1;
  			buffer[pad++] = 2;
  			buffer[pad++] = 3;
  			length = (short)(pad - 2);
  			break;
  		}
  		
  		case 14:
  		{
  			writeInt(buffer, 3, experience);
  			short num = (short)writeUtf(message2, buffer, 9);
  			writeShort(buffer, 7, num);
  			pad = 9 + num;
  			buffer[pad++] = 0;
  			buffer[pad++] = 1;
  			buffer[pad++] = 2;
  			buffer[pad++] = 3;
  			length = (short)(pad - 2);
  			break;
  		}
  		
  		case 16:
  			buffer[3] = codeByte;
  			buffer[4] = 0;
  			buffer[5] = 1;
  			buffer[6] = 2;
  			buffer[7] = 3;
  			length = 6;
  			break;
  		
  		case 18:
  		case 19:
  			writeInt(buffer, 3, currentDialog.mailId);
  			buffer[7] = (byte)(0);
  			buffer[8] = (byte)(1);
  			buffer[9] = (byte)(2);
  			buffer[10] = (byte)(3);
  			length = 9;
  			break;
  		
  		case 31:
  		{
  			// mode is taken from flagB as the request goes out, not when a reply comes back.
  			mode = flagB;
  			buffer[3] = (byte)choiceMode;
  			buffer[4] = (byte)flagB;
  			buffer[5] = (byte)count1;
  			buffer[6] = (byte)count2;
  			buffer[7] = (byte)writeUtf(alias, buffer, 9);
  			pad = 9 + (buffer[7] & 0xFF);
  			buffer[8] = (byte)writeUtf(greeting, buffer, pad);
  			pad += buffer[8] & 0xFF;
  			buffer[pad++] = 0;
  			buffer[pad++] = 1;
  			buffer[pad++] = 2;
  			buffer[pad++] = 3;
  			length = (short)(pad - 2);
  			break;
  		}
  		case 32:
  		{
  			int num;
  			// From state 32 the id comes from the selected battle slot. From any other state it
  			// comes from cachedValue, with state byte 0.
  			if(nextState == 32) {
  				num = ((BattleSlot)battles.elementAt(bonusB2)).slotId;
  				buffer[7] = (byte)battleState;
  			} else {
  				num = cachedValue;
  				buffer[7] = 0;
  			}
  			writeInt(buffer, 3, num);
  			buffer[8] = 0;
  			buffer[9] = 1;
  			buffer[10] = 2;
  			buffer[11] = 3;
  			length = 10;
  			break;
  		}
  		
  		case 33:
  		{
  			// Clears the battle list before the request, so bonusB2 indexes nothing until the list
  			// is filled again.
  			battles.removeAllElements();
  			// selectedIndex2 must be 0..3 to index prices.
  			writeShort(buffer, 3, (short)prices[selectedIndex2]);
  			buffer[5] = (byte)choiceMode;
  			buffer[6] = (byte)flagB;
  			buffer[7] = (byte)count1;
  			buffer[8] = (byte)count2;
  			buffer[9] = (byte)writeUtf(alias, buffer, 10);
  			pad = 10 + (buffer[9] & 0xFF);
  			buffer[pad++] = 0;
  			buffer[pad++] = 1;
  			buffer[pad++] = 2;
  			buffer[pad++] = 3;
  			length = (short)(pad - 2);
  			break;
  		}
  		
  		case 34:
  		{
  			choices.removeAllElements();
  			BattleSlot slot = ((BattleSlot)battles.elementAt(bonusB2));
  			writeInt(buffer, 3, slot.slotId);
  			buffer[7] = (byte)(0);
  			buffer[8] = (byte)(1);
  			buffer[9] = (byte)(2);
  			buffer[10] = (byte)(3);
  			length = 9;
  			break;
  		}
  		
  		case 35:
  		{
  			BattleSlot slot = (BattleSlot)battles.elementAt(bonusB2);
  			mode = slot.slotMode;
  			writeInt(buffer, 3, slot.slotId);
  			// Entered from state 31, the state byte is always 2. From any other state it is
  			// battleState.
  			if(nextState == 31) {
  				buffer[7] = 2;
  			} else {
  				buffer[7] = (byte)battleState;
  			}
  			buffer[8] = (byte)writeUtf(greeting, buffer, 9);
  			pad = 9 + (buffer[8] & 0xFF);
  			buffer[pad++] = 0;
  			buffer[pad++] = 1;
  			buffer[pad++] = 2;
  			buffer[pad++] = 3;
  			length = (short)(pad - 2);
  			break;
  		}
  		
  		case 36:
  		{
  			counterA = 0;
  			counterB = 0;
  			writeInt(buffer, 3, cachedValue);
  			pad = 7;
  			buffer[pad++] = extraCountA;
  			buffer[pad++] = comboCount;
  			// The optional bytes follow the two counts, so a reader must check the counts first.
  			// choices2[0] is sent only when extraCountA > 0, choices2[1..2] only when comboCount >
  			// 0.
  			if(extraCountA > 0) {
  				buffer[pad++] = choices2[0];
  			}
  			if(comboCount > 0) {
  				buffer[pad++] = choices2[1];
  				buffer[pad++] = choices2[2];
  			}
  			writeInt(buffer, pad, canvasWidth);
  			pad += 4;
  			writeInt(buffer, pad, canvasHeight);
  			pad += 4;
  			buffer[pad++] = (byte)(direction);
  			writeInt(buffer, pad, choiceValue);
  			pad += 4;
  			buffer[pad++] = 0;
  			buffer[pad++] = 1;
  			buffer[pad++] = 2;
  			buffer[pad++] = 3;
  			length = (short)(pad - 2);
  			break;
  		}
  		
  		case 60:
  		{
  			writeInt(buffer, 3, bonus);
  			writeShort(buffer, 7, (short)176);
  			writeShort(buffer, 9, (short)220);
  			buffer[11] = (byte)(0);
  			buffer[12] = (byte)(1);
  			buffer[13] = (byte)(2);
  			buffer[14] = (byte)(3);
  			length = 13;
  			break;
  		}
  		case 62:
  		{
  			writeInt(buffer, 3, bonus);
  			writeShort(buffer, 7, (short)176);
  			writeShort(buffer, 8, (short)220);
  			buffer[9] = (byte)(0);
  			buffer[10] = (byte)(1);
  			buffer[11] = (byte)(2);
  			buffer[12] = (byte)(3);
  			length = 11;
  			break;
  		}

  		case 100:
  			length = 4;
  			buffer[3] = (byte)(0);
  			buffer[4] = (byte)(1);
  			buffer[5] = (byte)(2);
  			buffer[6] = (byte)(3);
  			break;
  		case 101:
  		{
  			short num = (short)writeUtf(message2, buffer, 5);
  			writeShort(buffer, 3, num);
  			pad = 3 + (num + 2);
  			buffer[pad++] = 0;
  			buffer[pad++] = 1;
  			buffer[pad++] = 2;
  			buffer[pad++] = 3;
  			length = (short)(pad - 2);
  			break;
  		}
  		case 102:
  		{
  			writeInt(buffer, 3, selectedEntry.fighterId);
  			// Newlines are replaced in message2 itself, not only in the packet.
  			message2 = replaceText(message2, "\n", " ");
  			pad = 7;
  			short num = (short)writeUtf(message2, buffer, pad + 2);
  			writeShort(buffer, pad, num);
  			pad += 2 + num;
  			buffer[pad++] = 0;
  			buffer[pad++] = 1;
  			buffer[pad++] = 2;
  			buffer[pad++] = 3;
  			length = (short)(pad - 2);
  			break;
  		}

  		case 120:
  			length = 4;
  			buffer[3] = (byte)(0);
  			buffer[4] = (byte)(1);
  			buffer[5] = (byte)(2);
  			buffer[6] = (byte)(3);
  			// Clears the chat entries and counters as the request is built.
  			entries.removeAllElements();
  			chatCount = 0;
  			chatLineCount = 0;
  			break;
  			
  		case 140:
  		{
  			// Menu index 36..39 maps to 1..4. Index 40 maps to 10 instead of 5.
  			int role = menuIndex - 36 + 1;
  			if(menuIndex == 40) role = 10;
  			buffer[3] = (byte)role;
  			buffer[4] = (byte)(0);
  			buffer[5] = (byte)(1);
  			buffer[6] = (byte)(2);
  			buffer[7] = (byte)(3);
  			length = 6;
  			break;
  		}
  		
  		case 141:
  		{
  			// cardIndex is 1-based, so 0 throws.
  			Item card = (Item)cards.elementAt(cardIndex - 1);
  			writeInt(buffer, 3, card.itemId);
  			buffer[7] = (byte)(0);
  			buffer[8] = (byte)(1);
  			buffer[9] = (byte)(2);
  			buffer[10] = (byte)(3);
  			length = 9;
  			break;
  		}
  		
  		case 142:
  		{
  			int itemId = 0;
  			// lastGoodsType is a 1-based slot number, 1..5. A slot value of 0 means empty and
  			// sends item id 0. Otherwise it is a 1-based index into items.
  			if(equipSlots[lastGoodsType - 1] > 0) {
  				itemId = ((Item)items.elementAt(equipSlots[lastGoodsType - 1] - 1)).goodsId;
  			}
  			writeInt(buffer, 3, itemId);
  			buffer[7] = lastGoodsType;
  			buffer[8] = (byte)(0);
  			buffer[9] = (byte)(1);
  			buffer[10] = (byte)(2);
  			buffer[11] = (byte)(3);
  			length = 10;
  			break;
  		}
  		
  		case 143:
  			writeInt(buffer, 3, bonus);
  			buffer[7] = (byte)(0);
  			buffer[8] = (byte)(1);
  			buffer[9] = (byte)(2);
  			buffer[10] = (byte)(3);
  			length = 9;
  			break;

  		case 151:
  			// No body and no placeholder bytes. The checksum covers only buffer[3].
  			length = 5;
  			break;
  		
  		case 160:
  		{
  			buffer[3] = 0;
  			buffer[4] = 1;
  			buffer[5] = 2;
  			buffer[6] = 3;
  			length = 5;
  			break;
  		}
  		default:
  			break;
  		}
  		// header holds the length big-endian, the checksum over the body follows it little-endian
  		buffer[1] = (byte)((length >> 8) & 0xFF);
  		buffer[2] = (byte)(length & 0xFF);
  		// The checksum covers buffer[3] through buffer[length - 2].
  		int code = crc32(buffer, 3, length - 4);
  		buffer[length - 1] = (byte)(code & 255);
  		buffer[length] = (byte)((code >> 8) & 255);
  		buffer[length + 1] = (byte)((code >> 16) & 255);
  		buffer[length + 2] = (byte)((code >> 24) & 255);
		connection.send(buffer, length);
		return length;
	}
	
	/**
	 * On press, sends the request for the current screen state. States 31 and 32 both send 35,
	 * which uses nextState to pick its state byte. On release, only the mail screen acts.
	 */
	public final void handleSelect(boolean pressed) {
		if(pressed) {
			switch(nextState) {
			case 8: {
				inSubMenu = false;
				// Records the screen to return to before going online.
				lastScreenState = nextState;
				enableOnline();
				buildPacket(10);
			}
			break;
			case 27: {
				inSubMenu = false;
				buildPacket(14);
			}
			break;
			case 31: {
				ready = false;
				enableOnline();
				buildPacket(35);
			}
			break;
			case 32: {
				ready = false;
				enableOnline();
				buildPacket(35);
			}
			break;
				
			case 36: {
				inSubMenu = false;
				buildPacket(14);
			}
			break;
			case 37:
				inSubMenu = false;
				buildPacket(14);
				break;
			case 34: 
				inSubMenu = false;
				buildPacket(14);
				break;
			}
		} else {
			switch(nextState) {
			case 37: 
				currentDialog = (IncomingMail)dialogs.elementAt(dialogIndex - 1);
				// Sends the read notice and lowers blinkCount only the first time a mail is
				// opened, so the count drops once per mail. dialogIndex is 1-based.
				if(!currentDialog.read) {
					currentDialog.read = true;
					buildPacket(18);
					blinkCount--;
				}
				break;
			}
		}
	}
	
	/**
	 * Ping-pong scroll of text wider than maxWidth. It waits scrollDelay ms, then moves 8 px per
	 * second. For example, 3000 ms after frameTime with scrollDelay 2000 gives -8. When the text
	 * end meets the right edge it clamps there and reverses. Text that fits leaves scrollX as it
	 * is. currentTime must be updated before the call.
	 */
	private void updateScrollX(String text, int maxWidth) {
		int w = TextRenderer.measureWidth(text);
		if(w > maxWidth) {
			if(animStep3 > 0) {
				if(frameTime + scrollDelay < currentTime) {
					scrollX = -((int)(currentTime - frameTime - scrollDelay) * 8 / 1000);
				}
				if(w + scrollX <= maxWidth) {
					scrollX = maxWidth - w;
					animStep3 = -1;
					frameTime = currentTime;
				}
			} else {
				// The return leg starts after interval ms but measures its distance from
				// scrollDelay. Both are 2000 by default.
				if(frameTime + interval < currentTime) {
					scrollX = maxWidth - w + ((int)(currentTime - frameTime - scrollDelay) * 8 / 1000);
				}
				if(scrollX >= 0) {
					scrollX = 0;
					animStep3 = 1;
					frameTime = currentTime;
				}
			}
		}
	}
	
	/**
	 * Same scroll as updateScrollX, with its own offset, direction and timer fields, so two lines
	 * can scroll independently.
	 */
	private void updateScrollY(String text, int maxWidth) {
		int w = TextRenderer.measureWidth(text);
		if(w > maxWidth) {
			if(animStep4 > 0) {
				if(frameTime2 + scrollDelay < currentTime) {
					elapsedTicks = -((int)(currentTime - frameTime2 - scrollDelay) * 8 / 1000);
				}
				if(w + elapsedTicks <= maxWidth) {
					elapsedTicks = maxWidth - w;
					animStep4 = -1;
					frameTime2 = currentTime;
				}
			} else {
				if(frameTime2 + interval < currentTime) {
					elapsedTicks = maxWidth - w + ((int)(currentTime - frameTime2 - scrollDelay) * 8 / 1000);
				}
				if(elapsedTicks >= 0) {
					elapsedTicks = 0;
					animStep4 = 1;
					frameTime2 = currentTime;
				}
			}
		}
	}
	
	private void updateScrollZ(String text, int maxWidth) {
		// Block height counts every line and subtracts one padding, so the gap after the last line
		// is not counted. maxWidth is compared as a height here.
		int h = TextRenderer.countLines(text) * TextRenderer.lineHeight() - TextRenderer.padding;
		if(h > maxWidth) {
			if(animStep > 0) {
				if(elapsed + scrollDelay < currentTime) {
					scrollZOffset = -((int)(currentTime - elapsed - scrollDelay) * 8 / 1000);
				}
				if(h + scrollZOffset <= maxWidth) {
					scrollZOffset = maxWidth - h;
					animStep = -1;
					elapsed = currentTime;
				}
			} else {
				if(elapsed + interval < currentTime) {
					scrollZOffset = maxWidth - h + ((int)(currentTime - elapsed - scrollDelay) * 8 / 1000);
				}
				if(scrollZOffset >= 0) {
					scrollZOffset = 0;
					animStep = 1;
					elapsed = currentTime;
				}
			}
		}
	}
}
