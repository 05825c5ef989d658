import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * A Canvas with its own frame loop: run calls the current state's handler every 62 ms, while the
 * key callbacks only record flags.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public I_Fighters fighters = null;
   public Thread gameThread = null;
   public boolean running = false;
   public boolean paused = false;
   private Timer timer;
   private AppHub timerTask;
   private String pendingText = "";
   private String statusText = "";
   private String[] labels = new String[53];
   public long startTime = 0L;
   public long lastTick = 0L;
   public long elapsedTime = 0L;
   private int frameCounter = 0;
   private long startTime2;
   private int nextState = 0;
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
   public RecordStore recordStore = null;
   public RecordStore backupStore = null;
   private String level1PakName = "level1.pak";
   private String level2PakName = "level2.pak";
   private String smsResFile = "/res/smsres.pak";
   private Image background2 = null;
   private int animFrame = 0;
   private int gradientWidth = 0;
   private int[] topGradient = null;
   private int[] bottomGradient = null;
   private boolean loaded = false;
   public boolean canAct = true;
   public int cardTotal = 0;
   public int difficulty = 0;
   public int colCount = 0;
   private boolean confirmPending = false;
   public int mode = 0;
   public int canvasHeight;
   private int cursor = 0;
   public int coins = 0;
   public int maxXp = 0;
   public int energy = 0;
   public int ammo = 0;
   public int bonusB = 0;
   public int currentHp = 0;
   public int bonusA = 0;
   public int cursorA = 0;
   public int cursorB = 0;
   public int menuSlot = leftTarget;
   private int actionLock = 0;
   private int transition = 0;
   private String serverHost = "192.168.7.10";
   private int serverPort = 20002;
   public Connection connection = null;
   public int connectResult;
   public int cachedValue = 0;
   public boolean busy2 = false;
   public int idleFrames = 0;

   public final void run() {
      try {
         Thread thread = Thread.currentThread();

         // The loop ends when running is cleared or gameThread is set to another thread.
         while(thread == this.gameThread && this.running) {
            // An exception inside one frame is swallowed, so the loop keeps running.
            try {
               if (!this.paused) {
                  this.startTime = System.currentTimeMillis();
                  // A frame runs at most once per 62 ms; an early wake-up only recomputes the
                  // sleep.
                  if (this.startTime >= this.lastTick) {
                     // Handlers set actionLock to 1 to ask for a repaint, and it is cleared at the
                     // start of every frame.
                     this.actionLock = 0;
                     this.lastTick = this.startTime + 62L;
                     if (this.frameCounter == 0) {
                        this.startTime2 = this.startTime;
                     } else if (this.frameCounter == 10) {
                        // frameCounter runs 0 to 10, so startTime2 is sampled again every 11
                        // frames.
                        this.frameCounter = -1;
                     }

                     ++this.frameCounter;
                     // While transition is non-zero, no state handler and no connection check
                     // runs; holdPause only waits for a fire key.
                     if (this.transition == 0) {
                        switch(this.nextState) {
                         case 1:
                            tickCountdownA();
                            break;
                         case 2:
                            tickCountdownB();
                            break;
                         case 3:
                            tickToNextState();
                            break;
                         case 4:
                            this.handleMenuInput();
                            break;
                         case 5:
                            this.handleSimpleMenu();
                            break;
                         case 6:
                            this.handleStatMenu();
                            break;
                         case 7:
                            this.handleShopMenu();
                            break;
                         case 8:
                            this.handleItemMenu();
                            break;
                         case 9:
                            this.handleSlotMenu();
                            break;
                         case 10:
                            this.handleSendSms();
                            break;
                         case 11:
                            this.handleOptionMenu();
                            break;
                         case 12:
                         case 13:
                         case 14:
                         case 15:
                         case 16:
                         case 17:
                         case 18:
                            this.handleScrollBack();
                            break;
                         case 19:
                            this.handleLevelList();
                            break;
                         case 20:
                            this.handleArchiveList();
                            break;
                         case 21:
                            this.handleSettings();
                            break;
                         case 22:
                            this.handleNewGameMenu();
                            break;
                         case 23:
                            this.handleHighScores();
                            break;
                         case 24:
                            this.handleRecords();
                            break;
                         case 25:
                            this.handleInput();
                            break;
                         case 26:
                            this.enterState();
                            break;
                         case 27:
                            this.handleListKeys();
                            break;
                         case 28:
                            this.handleSettingsKeys();
                            break;
                         case 29:
                            this.handleOptionsKeys();
                            break;
                         case 30:
                            this.handleCancel();
                            break;
                         case 31:
                            this.handleLevelSelect();
                            break;
                         case 32:
                            this.handleBattleTurn();
                            break;
                         case 33:
                            this.handleMailList();
                            break;
                         case 34:
                            this.handleMailOptions();
                            break;
                         case 35:
                            this.handleExitMenu();
                            break;
                         case 36:
                            this.handleMessageList();
                            break;
                         case 37:
                            this.handleIncomingList();
                        }

                        // This check runs only while busy2 is set and the connection is active.
                        // The connection's monitor is held while its fields are read and the state
                        // is reset.
                        if (this.connection != null) {
                           synchronized(this.connection) {
                              if (this.busy2 && this.connection.active) {
                                 long now;
                                 // drop the session after a minute without activity
                                 if ((now = System.currentTimeMillis()) - this.connection.lastActivity > 60000L) {
                                    this.resetState();
                                 }
                              }
                           }
                        }
                     } else {
                        this.holdPause();
                     }

                     if (this.running && this.actionLock != 0) {
                        this.repaint();
                        this.serviceRepaints();
                     }
                  }

                  // The sleep lasts until the next tick, clamped to 1 to 62 ms. A late frame still
                  // yields, and a clock that moves backwards cannot cause a long sleep.
                  this.elapsedTime = this.lastTick - System.currentTimeMillis();
                  if (this.elapsedTime < 1L) {
                     this.elapsedTime = 1L;
                  } else if (this.elapsedTime > 62L) {
                     this.elapsedTime = 62L;
                  }
               } else {
                  // While paused, the loop only idles at the frame period.
                  this.elapsedTime = 62L;
               }
            } catch (Exception e) {
            }

            try {
               Thread.sleep(this.elapsedTime);
            } catch (Exception e) {
            }
         }

      } catch (Exception e) {
      }
   }

   /**
    * Digit keys 0, 1, 3, 7 and 9 and code -8 set no flag, but they still mark anyKeyDown.
    */
   public final void keyPressed(int keyCode) {
      switch(keyCode) {
      case -8:
      case 48:
      case 49:
      case 51:
      case 55:
      case 57:
         break;
      // -7 and '#' share fireKey, and -6 and '*' share backHeld.
      case -7:
      case 35:
         this.fireKey = true;
         break;
      case -6:
      case 42:
         this.backHeld = true;
         break;
      case 50:
         this.key2 = true;
         break;
      case 52:
         this.key4 = true;
         break;
      case 53:
         this.fireKeyAlt = true;
         break;
      case 54:
         this.downPressed = true;
         break;
      case 56:
         this.downAltPressed = true;
         break;
      default:
         try {
            // Other keys go through game actions: UP sets keyUp, LEFT keyLeft, RIGHT downHeld,
            // DOWN downKey and FIRE fireHeld. getGameAction can throw for an invalid code, and
            // that is ignored.
            switch(this.getGameAction(keyCode)) {
            case 1:
               this.keyUp = true;
               break;
            case 2:
               this.keyLeft = true;
               break;
            case 3:
            case 4:
            case 7:
            default:
               break;
            case 5:
               this.downHeld = true;
               break;
            case 6:
               this.downKey = true;
               break;
            case 8:
               this.fireHeld = true;
            }
         } catch (Exception e) {
         }
      }

      this.anyKeyDown = true;
   }

   /**
    * Any release clears anyKeyDown, even while another key is still held.
    */
   public final void keyReleased(int keyCode) {
      switch(keyCode) {
      case -8:
      case 48:
      case 49:
      case 51:
      case 55:
      case 57:
         break;
      case -7:
      case 35:
         this.fireKey = false;
         break;
      case -6:
      case 42:
         this.backHeld = false;
         break;
      case 50:
         this.key2 = false;
         break;
      case 52:
         this.key4 = false;
         break;
      case 53:
         this.fireKeyAlt = false;
         break;
      case 54:
         this.downPressed = false;
         break;
      case 56:
         this.downAltPressed = false;
         break;
      default:
         try {
            switch(this.getGameAction(keyCode)) {
            case 1:
               this.keyUp = false;
               break;
            case 2:
               this.keyLeft = false;
               break;
            case 3:
            case 4:
            case 7:
            default:
               break;
            case 5:
               this.downHeld = false;
               break;
            case 6:
               this.downKey = false;
               break;
            case 8:
               this.fireHeld = false;
            }
         } catch (Exception e) {
         }
      }

      this.anyKeyDown = false;
   }

   private void clearKeys() {
      this.keyLeft = false;
      this.downHeld = false;
      this.keyUp = false;
      this.downKey = false;
      this.fireHeld = false;
      this.backHeld = false;
      this.fireKey = false;
      this.key2 = false;
      this.key4 = false;
      this.fireKeyAlt = false;
      this.downPressed = false;
      this.downAltPressed = false;
      this.anyKeyDown = false;
   }

   private void holdPause() {
      this.actionLock = 1;
      // Any fire-type key (digit 5, game action FIRE, -7 or '#') ends the transition. Clearing all
      // keys keeps that press from reaching the next state's handler.
      if (this.fireKeyAlt || this.fireHeld || this.fireKey) {
         this.actionLock = 1;
         this.transition = 0;
         this.clearKeys();
      }

   }

   /**
    * Marks the session busy and the connection active so the frame loop starts its idle timeout.
    * Also restarts the animation from frame 0.
    */
   private final void enableOnline() {
      this.busy2 = true;
      if (this.connection != null) {
         this.connection.active = true;
      }

      this.idleFrames = 0;
      this.animFrame = 0;
   }

   /**
    * animFrame advances every third call and cycles 0 to 4, so one loop takes 15 calls, about 0.9
    * s at 62 ms per frame. Every call asks for a repaint.
    */
   private final void tickAnimation() {
      this.actionLock = 1;
      ++this.idleFrames;
      if (this.idleFrames > 2) {
         ++this.animFrame;
         if (this.animFrame >= 5) {
            this.animFrame = 0;
         }

         this.idleFrames = 0;
      }

   }

   public final void updateTimer() {
      // Nothing changes once currentHp reaches bonusA, or in state 25 while canAct is false.
      if ((this.nextState != 25 || this.canAct) && this.currentHp < this.bonusA) {
         // cursorA holds currentHp in thousandths and grows by bonusA/120 per call, so a refill
         // from 0 takes about 120 calls. Example with bonusA 50: the step is 416, and after 120
         // calls cursorA is 49920 and currentHp is 49. The 121st call clamps currentHp to 50.
         this.cursorB = this.bonusA * 1000 / 120;
         this.cursorA += this.cursorB;
         this.currentHp = this.cursorA / 1000;
         if (this.currentHp > this.bonusA) {
            this.currentHp = this.bonusA;
            // After clamping, cursorA is set to exactly currentHp times 1000.
            this.cursorA = this.currentHp * 1000;
         }

         // Only state 8 asks for a repaint when the value grows.
         if (this.nextState == 8) {
            this.actionLock = 1;
         }

      }
   }

   // Builds two fading bands of the given colour: opaque at the top edge and at the bottom edge
   private void buildGradient(int width, int height, int color) {
      // The old array is released and collected before the new one is allocated.
      if (this.topGradient != null) {
         this.topGradient = null;
         System.gc();
      }

      this.topGradient = new int[height * width];
      if (this.bottomGradient != null) {
         this.bottomGradient = null;
         System.gc();
      }

      this.bottomGradient = new int[height * width];
      // Alpha falls by 255/height per row, using integer division. Example with height 10: the
      // step is 25, so the alphas are 255, 230, and so on down to 30. A height of 0 throws
      // ArithmeticException here. Above 255 the step is 0 and every row is opaque.
      int step = 255 / height;

      for(int row = 0; row < height; ++row) {
         // Rows use gradientWidth as their stride while the arrays are sized from width, so width
         // must be at least gradientWidth.
         for(int col = 0; col < this.gradientWidth; ++col) {
            this.topGradient[row * this.gradientWidth + col] = 0xffffff & color;
            this.topGradient[row * this.gradientWidth + col] |= 255 - row * step << 24;
            // The bottom band writes its rows in reverse, so its last row is the opaque one.
            this.bottomGradient[(height - row - 1) * this.gradientWidth + col] = 0xffffff & color;
            this.bottomGradient[(height - row - 1) * this.gradientWidth + col] |= 255 - row * step << 24;
         }
      }

   }

   // Stores the start index of each wrapped line in lines[slot]; -1 stands for an empty first line
   private static void wrapTextLines(String text, Font font, int indent, int[][] lines, int slot, int maxWidth) {
      if (lines[slot] != null) {
         lines[slot] = null;
         System.gc();
      }

      // Empty or missing text, or a width of 0 or less, gives one line starting at offset 0.
      if (maxWidth <= 0 || text == null || text.length() <= 0 || lines == null) {
         lines[slot] = new int[1];
         lines[slot][0] = 0;
         return;
      }

      Vector starts = new Vector();
      boolean scanning = true;
      boolean hasSpace = false;
      int lastSpace = 0;
      int length = text.length();
      int lineStart = 0;
      int pos = 1;
      boolean firstLine = true;

      while (scanning) {
         char ch;
         if (pos >= length) {
            scanning = false;
            // At the end of the text the last stretch is measured. If it is too wide, scanning is
            // switched back on so the same break rules run again.
            if (font.stringWidth(text.substring(lineStart, pos)) + (firstLine ? indent : 0) > maxWidth) {
               scanning = true;
               if (hasSpace) {
                  starts.addElement(new Integer(lineStart));
                  lineStart = lastSpace + 1;
                  // pos is set one before the new line start because the loop increments it, so
                  // scanning resumes exactly at lineStart.
                  pos = lineStart - 1;
                  hasSpace = false;
                  firstLine = false;
               } else if (!firstLine || indent == 0) {
                  for (int cut = lineStart; cut < pos; ++cut) {
                     if (font.stringWidth(text.substring(lineStart, cut + 1)) + (firstLine ? indent : 0) > maxWidth) {
                        starts.addElement(new Integer(lineStart));
                        // The character at cut is the first one that overflows, so it opens the
                        // next line. When even that single character is too wide on its own, it
                        // stays on this line so every pass moves forward.
                        lineStart = cut + (lineStart == cut ? 1 : 0);
                        pos = lineStart - 1;
                        hasSpace = false;
                        firstLine = false;
                        break;
                     }
                  }
               } else {
                  // With an indent and no space to break at, the first line is left empty (-1).
                  // The whole text is then wrapped again from offset 0 without the indent.
                  starts.addElement(new Integer(-1));
                  lineStart = 0;
                  pos = -1;
                  hasSpace = false;
                  firstLine = false;
               }
            } else if (text.charAt(pos - 1) != '\n') {
               starts.addElement(new Integer(lineStart));
               firstLine = false;
            }
         } else if (scanning && ((ch = text.charAt(pos)) == ' ' || ch == '\n')) {
            // Width is measured only at a space, a newline or the end, so a line keeps whole words
            // while they fit. Example: if "ab" fits but "ab cd" does not, the result is {0, 3},
            // and the space at 2 stays inside the first line's range.
            if (font.stringWidth(text.substring(lineStart, pos)) + (firstLine ? indent : 0) > maxWidth) {
               if (hasSpace) {
                  starts.addElement(new Integer(lineStart));
                  lineStart = lastSpace + 1;
                  pos = lineStart - 1;
                  hasSpace = false;
                  firstLine = false;
               } else if (!firstLine || indent == 0) {
                  for (int cut = lineStart; cut < pos; ++cut) {
                     if (font.stringWidth(text.substring(lineStart, cut + 1)) + (firstLine ? indent : 0) > maxWidth) {
                        starts.addElement(new Integer(lineStart));
                        lineStart = cut + (lineStart == cut ? 1 : 0);
                        pos = lineStart - 1;
                        hasSpace = false;
                        firstLine = false;
                        break;
                     }
                  }
               } else {
                  starts.addElement(new Integer(-1));
                  lineStart = 0;
                  pos = -1;
                  hasSpace = false;
                  firstLine = false;
               }
            } else if (ch == '\n') {
               starts.addElement(new Integer(lineStart));
               // A newline that fits ends the line, and the next line starts just after it.
               lineStart = pos + 1;
               lastSpace = lineStart - 1;
               pos = lineStart - 1;
               hasSpace = false;
               firstLine = false;
            } else {
               hasSpace = true;
               lastSpace = pos;
            }
         }

         ++pos;
      }

      // Line k covers the text from lines[slot][k] up to the next start, or to the end for the
      // last one.
      int count = starts.size();
      lines[slot] = new int[count];

      for(int k = 0; k < count; ++k) {
         lines[slot][k] = (Integer)starts.elementAt(k);
      }

   }

   // Same wrapping as wrapTextLines, measured with the bitmap font fontId
   private static void wrapTextWithWidth(String text, int fontId, int indent, int[][] lines, int slot, int maxWidth) {
      // Unlike wrapTextLines, empty or missing text or a width of 0 or less leaves lines[slot]
      // untouched instead of setting a single line.
      if (maxWidth > 0 && text != null && text.length() > 0 && lines != null) {
         if (lines[slot] != null) {
            lines[slot] = null;
            System.gc();
         }

         Vector starts = new Vector();
         boolean scanning = true;
         boolean hasSpace = false;
         int lastSpace = 0;
         int length = text.length();
         int lineStart = 0;
         int pos = 1;
         boolean firstLine = true;

         while (scanning) {
            char ch;
            if (pos >= length) {
               scanning = false;
               if (TextRenderer.stringWidth(fontId, text.substring(lineStart, pos)) + (firstLine ? indent : 0) > maxWidth) {
                  scanning = true;
                  if (hasSpace) {
                     starts.addElement(new Integer(lineStart));
                     lineStart = lastSpace + 1;
                     pos = lineStart - 1;
                     hasSpace = false;
                     firstLine = false;
                  } else if (!firstLine || indent == 0) {
                     for (int cut = lineStart; cut < pos; ++cut) {
                        if (TextRenderer.stringWidth(fontId, text.substring(lineStart, cut + 1)) + (firstLine ? indent : 0) > maxWidth) {
                           starts.addElement(new Integer(lineStart));
                           lineStart = cut + (lineStart == cut ? 1 : 0);
                           pos = lineStart - 1;
                           hasSpace = false;
                           firstLine = false;
                           break;
                        }
                     }
                  } else {
                     starts.addElement(new Integer(-1));
                     lineStart = 0;
                     pos = -1;
                     hasSpace = false;
                     firstLine = false;
                  }
               } else if (text.charAt(pos - 1) != '\n') {
                  starts.addElement(new Integer(lineStart));
                  firstLine = false;
               }
            } else if (scanning && ((ch = text.charAt(pos)) == ' ' || ch == '\n')) {
               if (TextRenderer.stringWidth(fontId, text.substring(lineStart, pos)) + (firstLine ? indent : 0) > maxWidth) {
                  if (hasSpace) {
                     starts.addElement(new Integer(lineStart));
                     lineStart = lastSpace + 1;
                     pos = lineStart - 1;
                     hasSpace = false;
                     firstLine = false;
                  } else if (!firstLine || indent == 0) {
                     for (int cut = lineStart; cut < pos; ++cut) {
                        if (TextRenderer.stringWidth(fontId, text.substring(lineStart, cut + 1)) + (firstLine ? indent : 0) > maxWidth) {
                           starts.addElement(new Integer(lineStart));
                           lineStart = cut + (lineStart == cut ? 1 : 0);
                           pos = lineStart - 1;
                           hasSpace = false;
                           firstLine = false;
                           break;
                        }
                     }
                  } else {
                     starts.addElement(new Integer(-1));
                     lineStart = 0;
                     pos = -1;
                     hasSpace = false;
                     firstLine = false;
                  }
               } else if (ch == '\n') {
                  starts.addElement(new Integer(lineStart));
                  lineStart = pos + 1;
                  lastSpace = lineStart - 1;
                  pos = lineStart - 1;
                  hasSpace = false;
                  firstLine = false;
               } else {
                  hasSpace = true;
                  lastSpace = pos;
               }
            }

            ++pos;
         }

         int count = starts.size();
         lines[slot] = new int[count];

         for(int k = 0; k < count; ++k) {
            lines[slot][k] = (Integer)starts.elementAt(k);
         }

      }
   }

   /**
    * Every call replaces connection with a new one. Any exception from connect is reported as 1;
    * otherwise connect's own result is returned.
    */
   private int connectServer() {
      this.connection = new Connection(this);
      int result = 0;

      try {
         result = this.connection.connect(this.serverHost, this.serverPort);
      } catch (Exception e) {
         result = 1;
      }

      return result;
   }

   // Each record starts with a 4-byte key; a key that is already stored is not added again
   private void saveRecord(int key, byte[] data) {
      int nextId = 0;
      int storedKey = 0;

      try {
         nextId = this.backupStore.getNextRecordID();
      } catch (Exception e) {
         // If the next ID cannot be read, no scan happens and the record is still added.
         nextId = -1;
      }

      boolean found = false;
      if (nextId > -1) {
         // Record IDs 1 to nextId-1 are scanned, and deleted or unreadable IDs throw and are
         // skipped.
         for(int id = 1; id < nextId; ++id) {
            try {
               byte[] record = this.backupStore.getRecord(id);
               storedKey = readInt(record, 0);
               if (storedKey == key) {
                  found = true;
                  break;
               }
            } catch (Exception e) {
            }
         }
      }

      if (!found) {
         try {
            // Each record is a 4-byte big-endian key followed by the data; a failed add is
            // ignored.
            byte[] record = new byte[data.length + 4];
            writeInt(record, 0, key);
            System.arraycopy(data, 0, record, 4, data.length);
            this.backupStore.addRecord(record, 0, record.length);
         } catch (Exception e) {
         }

      }
   }

   /**
    * Returns the bytes after the key of the first record, in ID order, whose key matches, or null
    * when none does.
    */
   private byte[] loadRecord(int key) {
      byte[] data = null;
      int nextId = 0;

      try {
         nextId = this.backupStore.getNextRecordID();
      } catch (Exception e) {
         nextId = -1;
      }

      if (nextId > -1) {
         for(int id = 1; id < nextId; ++id) {
            try {
               byte[] record = this.backupStore.getRecord(id);
               int storedKey = readInt(record, 0);
               if (storedKey == key) {
                  data = new byte[record.length - 4];
                  System.arraycopy(record, 4, data, 0, data.length);
                  break;
               }
            } catch (Exception e) {
               // A failed read only clears the result, and the scan goes on to later IDs.
               data = null;
            }
         }
      }

      return data;
   }

   /**
    * Big-endian; the buffer needs 4 bytes from offset.
    */
   private static int readInt(byte[] buffer, int offset) {
      return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
   }

   /**
    * Big-endian over 8 bytes from offset.
    */
   private static long readLong(byte[] buffer, int offset) {
      return ((long)buffer[offset] & 255L) << 56 | ((long)buffer[offset + 1] & 255L) << 48 | ((long)buffer[offset + 2] & 255L) << 40 | ((long)buffer[offset + 3] & 255L) << 32 | ((long)buffer[offset + 4] & 255L) << 24 | ((long)buffer[offset + 5] & 255L) << 16 | ((long)buffer[offset + 6] & 255L) << 8 | (long)buffer[offset + 7] & 255L;
   }

   /**
    * Big-endian, the inverse of readInt.
    */
   private static void writeInt(byte[] buffer, int offset, int value) {
      buffer[offset] = (byte)((-16777216 & value) >> 24);
      buffer[offset + 1] = (byte)((16711680 & value) >> 16);
      buffer[offset + 2] = (byte)((65280 & value) >> 8);
      buffer[offset + 3] = (byte)(255 & value);
   }

   /**
    * The result is signed, so the bytes FF FF read as -1.
    */
   private static short readShort(byte[] buffer, int offset) {
      return (short)((buffer[offset] & 255) << 8 | buffer[offset + 1] & 255);
   }

   private static void writeShort(byte[] buffer, int offset, short value) {
      buffer[offset] = (byte)((65280 & value) >> 8);
      buffer[offset + 1] = (byte)(255 & value);
   }

   /**
    * writeUTF output starts with a 2-byte length and uses modified UTF-8. Returns null if encoding
    * fails, for example for text longer than 65535 encoded bytes.
    */
   private static byte[] toUtfBytes(String text) {
      byte[] bytes = null;
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);

      try {
         dataStream.writeUTF(text);
         bytes = byteStream.toByteArray();
      } catch (Exception e) {
         bytes = null;
      }

      return bytes;
   }

   /**
    * Returns the number of bytes written, including the 2-byte length prefix, so a caller can
    * advance its offset by it. The buffer needs room for all of them.
    */
   private int writeUtf(String text, byte[] buffer, int offset) {
      byte[] bytes = toUtfBytes(text);

      for(int k = 0; k < bytes.length; ++k) {
         buffer[offset + k] = bytes[k];
      }

      return bytes.length;
   }

   /**
    * Expects the 2-byte length prefix and gives "" when the bytes cannot be decoded.
    */
   private static String readUtf(byte[] bytes) {
      String text = "";
      ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
      DataInputStream dataStream = new DataInputStream(byteStream);

      try {
         text = dataStream.readUTF();
      } catch (Exception e) {
      }

      return text;
   }

   /**
    * length must cover both the 2-byte prefix and the encoded text.
    */
   private String readUtfAt(byte[] buffer, int offset, int length) {
      byte[] bytes = new byte[length];

      for(int k = 0; k < length; ++k) {
         bytes[k] = buffer[offset + k];
      }

      return readUtf(bytes);
   }

   // CRC-32 with the reflected polynomial 0xEDB88320
   private static int crc32(byte[] buffer, int offset, int length) {
      // The CRC starts from all ones and the result is inverted, so the check value for the ASCII
      // bytes "123456789" is 0xCBF43926.
      int crc = -1;
      int polynomial = -306674912;

      for(int k = 0; k < length; ++k) {
         // Each byte's table entry is computed bit by bit rather than looked up in a 256-entry
         // table. Only the low 8 bits are kept, so sign extension of the byte has no effect.
         int value = (crc ^ buffer[offset + k]) & 255;

         for(int bit = 0; bit < 8; ++bit) {
            if ((value & 1) == 1) {
               value = value >>> 1 ^ polynomial;
            } else {
               value >>>= 1;
            }
         }

         crc = crc >>> 8 ^ value;
      }

      return ~crc;
   }

}
