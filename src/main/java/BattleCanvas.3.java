/*
 * A game canvas that keeps view, scroll and fighter state and bundles the helpers the game runs
 * on. wrapText splits a string into line-start offsets for a given width. A backup record store
 * holds payloads tagged with a 4-byte id, using big-endian int and short packing. The same byte
 * helpers handle UTF strings with a length prefix, and crc32 checksums byte ranges. findNextEntry
 * and findPrevEntry step cyclically through the numbered fighters of one team and report the hit
 * through the shared resultId and resultValue fields; saveState snapshots scroll and
 * text-background settings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public final class BattleCanvas extends Canvas implements Runnable {
    /**
     * Used by getClientVersion to read application properties, so it must be set before that call.
     */
    public I_Fighters midlet = null;
    public Thread gameThread = null;
    public boolean running = false;

    private Timer timer;
    private FrameTask task;

    public long currentTime = 0L;
    public long elapsedTime = 0L;
    private long startTime;

    /**
     * The record helpers below only use backupRecordStore; if it is null or closed, the exception
     * is caught, saveRecord writes nothing and loadRecord returns null.
     */
    public RecordStore recordStore = null;
    public RecordStore backupRecordStore = null;

    private String[] commandLabels = new String[48];

    private SpriteSet buttonPanel = null;

    private int viewWidth = 0;
    private int viewHeight = 0;
    private int scrollOffset = 0;
    private int scrollMax = 0;
    private int scrollBarPos = 0;

    // Game-state save variables
    private int savedViewWidth = 0;
    private int savedViewHeight = 0;
    private int savedScrollOffset = 0;
    private int savedScrollMax = 0;
    private int savedScrollBarPos = 0;

    private int bgX = 0;
    private int bgY = 0;
    private int bgWidth = 0;
    private int bgHeight = 0;
    private int bgAlpha = 0;

    /**
     * Holds Entry objects, as the casts in findNextEntry and findPrevEntry show; entries with a
     * negative number are skipped there.
     */
    public Vector fighters = new Vector();

    public int counter = 0;
    /**
     * resultValue and resultId are outputs of findNextEntry and findPrevEntry, and keep their old
     * values when no entry matches.
     */
    public int resultValue;
    public int resultId = 0;

    private int menuState = 0;
    private String host = "192.168.7.10";
    /**
     * host and port are the fixed target that connect passes to Connection.connect.
     */
    private int port = 20002;
    public Connection connection = null;

    // Word-wrap helper
    private static void wrapText(String input, int fontIndex, int startPos, int[][] output, int index, int maxWidth) {
        if (maxWidth <= 0) return;
        if (input == null) return;
        if (input.length() <= 0) return;
        if (output == null) return;

        // The old array is dropped and a collection requested before the new one is built, so both
        // are not held at once.
        if (output[index] != null) {
            output[index] = null;
            System.gc();
        }

        Vector lineStarts = new Vector();
        boolean scanning = true;
        boolean hasBreak = false;
        int lastSpace = 0;
        int length = input.length();
        int lineStart = 0;
        // end starts at 1, so index 0 is never treated as a break point, and a leading space or
        // newline stays on the first line.
        int end = 1;
        boolean firstLine = true;

        while (scanning) {
            // Reached once the scan has passed the last character: the rest of the text either
            // becomes the final line or is split further, with scanning turned back on.
            if (end >= length) {
                scanning = false;

                int width = TextRenderer.stringWidth(fontIndex, input.substring(lineStart, end));
                if (width + (firstLine ? startPos : 0) > maxWidth) {
                    scanning = true;
                    // This breaks at the last space seen (lastSpace), so the next line starts just after
                    // it.
                    if (hasBreak) {
                        lineStarts.addElement(new Integer(lineStart));
                        end = lastSpace + 1;
                        lineStart = end;
                        hasBreak = false;
                        firstLine = false;
                        end--;
                    } else if (firstLine && startPos != 0) {
                        lineStarts.addElement(new Integer(-1));
                        end = 0;
                        lineStart = 0;
                        hasBreak = false;
                        firstLine = false;
                        end--;
                    } else {
                        // Hard cut: finds the first prefix that overflows and starts the next line
                        // at that character. If even one character overflows (cut == lineStart),
                        // it moves on by one so the loop always advances.
                        for (int cut = lineStart; cut < end; cut++) {
                            width = TextRenderer.stringWidth(fontIndex, input.substring(lineStart, cut + 1));
                            if (width + (firstLine ? startPos : 0) > maxWidth) {
                                lineStarts.addElement(new Integer(lineStart));
                                end = cut;
                                lineStart = end + (lineStart == cut ? 1 : 0);
                                end = lineStart - 1;
                                hasBreak = false;
                                firstLine = false;
                                break;
                            }
                        }
                    }
                } else if (input.charAt(end - 1) != '\n') {
                    lineStarts.addElement(new Integer(lineStart));
                    firstLine = false;
                }
            } else if (scanning) {
                char c = input.charAt(end);
                // Width is only checked at spaces and newlines, so a line is measured only when a
                // word ends. Example: for "ab cd" where only "ab" fits, the space at 2 sets
                // lastSpace, the overflow at the end records 0 and restarts at 3, giving [0, 3].
                if (c == ' ' || c == '\n') {
                    int width = TextRenderer.stringWidth(fontIndex, input.substring(lineStart, end));
                    if (width + (firstLine ? startPos : 0) > maxWidth) {
                        if (hasBreak) {
                            lineStarts.addElement(new Integer(lineStart));
                            end = lastSpace + 1;
                            lineStart = end;
                            hasBreak = false;
                            firstLine = false;
                            end--;
                        } else if (firstLine && startPos != 0) {
                            lineStarts.addElement(new Integer(-1));
                            end = 0;
                            lineStart = 0;
                            hasBreak = false;
                            firstLine = false;
                            end--;
                        } else {
                            for (int cut = lineStart; cut < end; cut++) {
                                width = TextRenderer.stringWidth(fontIndex, input.substring(lineStart, cut + 1));
                                if (width + (firstLine ? startPos : 0) > maxWidth) {
                                    lineStarts.addElement(new Integer(lineStart));
                                    end = cut;
                                    lineStart = end + (lineStart == cut ? 1 : 0);
                                    end = lineStart - 1;
                                    hasBreak = false;
                                    firstLine = false;
                                    break;
                                }
                            }
                        }
                    } else if (c == '\n') {
                        lineStarts.addElement(new Integer(lineStart));
                        lineStart = end + 1;
                        end = lineStart;
                        // Treating the newline as the latest break point keeps the next line's
                        // start right after it.
                        lastSpace = lineStart - 1;
                        end--;

                        hasBreak = false;
                        firstLine = false;
                    } else {
                        // Remembers the space so a later overflow can break here; the space itself
                        // ends the line and the next line starts after it.
                        lastSpace = end;
                        hasBreak = true;
                    }
                }
            }
            // The branches above set end one less than the next index to read, counting on this
            // increment.
            end++;
        }

        int count = lineStarts.size();
        output[index] = new int[count];
        for (int i = 0; i < count; i++) {
            output[index][i] = ((Integer) lineStarts.elementAt(i)).intValue();
        }
    }

    /**
     * Each call replaces this.connection with a fresh Connection. It returns that call's result,
     * or 1 if it throws.
     */
    private int connect() {
        int result = 0;
        this.connection = new Connection(this);
        try {
            result = this.connection.connect(host, port);
        } catch (Exception e) {
            result = 1;
        }
        return result;
    }

    /**
     * Adds data to the backup store prefixed by id as 4 big-endian bytes, but only if no record
     * already carries that id. An existing record is never overwritten, so to change a payload the
     * old record must first be removed. Record ids from 1 to below the next id are scanned; ids
     * that fail to read, such as deleted ones, are skipped.
     */
    private void saveRecord(int id, byte[] data) {
        int recordId;
        try {
            recordId = this.backupRecordStore.getNextRecordID();
        } catch (Exception e) {
            recordId = -1;
        }

        boolean found = false;
        if (recordId > -1) {
            for (int i = 1; !found && i < recordId; i++) {
                try {
                    byte[] buffer = this.backupRecordStore.getRecord(i);
                    int storedId = readInt(buffer, 0);
                    if (storedId == id) {
                        found = true;
                        break;
                    }
                } catch (Exception e) {
                }
            }
        }

        if (!found) {
            try {
                byte[] record = new byte[data.length + 4];
                writeInt(record, 0, id);
                System.arraycopy(data, 0, record, 4, data.length);

                this.backupRecordStore.addRecord(record, 0, record.length);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the payload of the first record whose 4-byte prefix equals id, without the prefix,
     * or null if none matches. A record that fails to read resets payload to null and the scan
     * goes on.
     */
    private byte[] loadRecord(int id) {
        int recordId;
        try {
            recordId = this.backupRecordStore.getNextRecordID();
        } catch (Exception e) {
            recordId = -1;
        }

        boolean found = false;
        byte[] payload = null;
        if (recordId > -1) {
            for (int i = 1; !found && i < recordId; i++) {
                try {
                    byte[] buffer = this.backupRecordStore.getRecord(i);
                    int storedId = readInt(buffer, 0);
                    if (storedId == id) {
                        found = true;
                        payload = new byte[buffer.length - 4];
                        System.arraycopy(buffer, 4, payload, 0, payload.length);
                        break;
                    }
                } catch (Exception e) {
                    payload = null;
                }
            }
        }

        return payload;
    }

    /**
     * Big-endian: bytes 01 02 03 04 give 0x01020304. Masking with 0xFF stops sign extension of
     * negative bytes.
     */
    private static int readInt(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xFF) << 24) |
               ((buffer[offset + 1] & 0xFF) << 16) |
               ((buffer[offset + 2] & 0xFF) << 8) |
               (buffer[offset + 3] & 0xFF);
    }

    /**
     * Writes the most significant byte first, the reverse of readInt; the byte casts keep only the
     * low 8 bits, so the sign-extending shift does no harm.
     */
    private static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) ((value & 0xFF000000) >> 24);
        buffer[offset + 1] = (byte) ((value & 0x00FF0000) >> 16);
        buffer[offset + 2] = (byte) ((value & 0x0000FF00) >> 8);
        buffer[offset + 3] = (byte) ((value & 0x000000FF));
    }

    /**
     * The short cast restores the sign: bytes FF FF read as -1.
     */
    private static short readShort(byte[] buffer, int offset) {
        return (short) (((buffer[offset] & 0xFF) << 8) | (buffer[offset + 1] & 0xFF));
    }

    private static void writeShort(byte[] buffer, int offset, short value) {
        buffer[offset] = (byte) ((value & 0x0000FF00) >> 8);
        buffer[offset + 1] = (byte) (value & 0x000000FF);
    }
    // === UTF writer helper ===
    private static byte[] toUtfBytes(String input) {
        byte[] result = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(input);
            baos.size();
            result = baos.toByteArray();
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Returns the count of bytes written, prefix included, so callers can advance offset by it.
     * buffer must have room from offset on.
     */
    private int writeUtf(String input, byte[] buffer, int offset) {
        byte[] bytes = toUtfBytes(input);
        for (int i = 0; i < bytes.length; i++) {
            buffer[offset + i] = bytes[i];
        }
        return bytes.length;
    }

    // === UTF reader helper ===
    private static String readUtf(byte[] data) {
        String result = "";
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            result = dis.readUTF();
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * size must cover the 2-byte prefix plus the encoded text, i.e. the value that writeUtf
     * returned.
     */
    private String readString(byte[] data, int offset, int size) {
        byte[] temp = new byte[size];
        for (int i = 0; i < size; i++) {
            temp[i] = data[offset + i];
        }
        return readUtf(temp);
    }

    /**
     * Bitwise CRC-32 with no lookup table: start at all ones, shift right eight times per byte,
     * and invert at the end. This matches the common CRC-32 used by zip, whose check value for the
     * ASCII bytes "123456789" is 0xCBF43926.
     */
    private static int crc32(byte[] array, int offset, int length) {
        int crc = -1;
        // reflected CRC-32 polynomial 0xEDB88320
        int poly = -306674912;
        for (int n = 0; n < length; n++) {
            // The byte is sign-extended on XOR, but the 0xff mask keeps only the low 8 bits, so
            // negative bytes hash correctly.
            int value = (crc ^ array[offset + n]) & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1) == 1) {
                    value = value >>> 1;
                    value = value ^ poly;
                }
                else {
                    value = value >>> 1;
                }
            }
            crc = crc >>> 8 ^ value;
        }
        return ~crc;
    }

    /**
     * Finds the team's entry with the smallest number above currentNumber. If none exists, it
     * wraps to the smallest number below it. An entry equal to currentNumber is never chosen.
     * Example: with numbers 2, 5 and 7, current 5 gives 7 and current 7 wraps to 2. Returns -1
     * with no side effects when nothing else is on the team.
     */
    private int findNextEntry(int currentNumber, boolean isTeam2) {
        int i = -1, nextUp = -1;
        int j = -1, nextDown = -1;
        int foundNumber = -1;
        for (int k = 0; k < fighters.size(); k++) {
            Entry e = (Entry) fighters.elementAt(k);
            if (e.number < 0) continue;
            if (isTeam2 != e.team2) continue;
            if (e.number > currentNumber) {
                if (i < 0) {
                    i = k;
                    nextUp = e.number;
                } else if (nextUp > e.number) {
                    i = k;
                    nextUp = e.number;
                }
            }
            if (e.number < currentNumber) {
                if (j < 0) {
                    j = k;
                    nextDown = e.number;
                } else if (nextDown > e.number) {
                    j = k;
                    nextDown = e.number;
                }
            }
        }
        if (i >= 0) {
            Entry found = (Entry) fighters.elementAt(i);
            resultId = found.id;
            foundNumber = found.number;
            resultValue = found.value;
        } else if (j >= 0) {
            Entry found = (Entry) fighters.elementAt(j);
            resultId = found.id;
            foundNumber = found.number;
            resultValue = found.value;
        }
        return foundNumber;
    }

    /**
     * Mirror of findNextEntry: picks the largest number below currentNumber, or wraps to the
     * largest above it. Example: with numbers 2, 5 and 7, current 5 gives 2 and current 2 wraps to
     * 7.
     */
    private int findPrevEntry(int currentNumber, boolean isTeam2) {
        int i = -1, nextHigher = -1;
        int j = -1, nextLower = -1;
        int foundNumber = -1;
        for (int k = 0; k < fighters.size(); k++) {
            Entry e = (Entry) fighters.elementAt(k);
            if (e.number < 0) continue;
            if (isTeam2 != e.team2) continue;
            if (e.number < currentNumber) {
                if (j < 0) {
                    j = k;
                    nextHigher = e.number;
                } else if (nextHigher < e.number) {
                    j = k;
                    nextHigher = e.number;
                }
            }
            if (e.number > currentNumber) {
                if (i < 0) {
                    i = k;
                    nextLower = e.number;
                } else if (nextLower < e.number) {
                    i = k;
                    nextLower = e.number;
                }
            }
        }
        if (j >= 0) {
            Entry found = (Entry) fighters.elementAt(j);
            resultId = found.id;
            foundNumber = found.number;
            resultValue = found.value;
        } else if (i >= 0) {
            Entry found = (Entry) fighters.elementAt(i);
            resultId = found.id;
            foundNumber = found.number;
            resultValue = found.value;
        }
        return foundNumber;
    }

    /**
     * Replaces every occurrence left to right. Example: ("aXbX", "X", "YY") becomes "aYYbX" with
     * the next search starting at 3, then "aYYbYY".
     */
    private static String replaceAll(String input, String search, String replacement) {
        String result = input;
        int pos = input.indexOf(search);
        // Each pass rebuilds the string with one occurrence replaced and then searches on from
        // the end of the inserted replacement, so text it brings in is not searched again.
        while (pos >= 0) {
            String head = new StringBuffer()
                    .append(result.substring(0, pos))
                    .append(replacement)
                    .toString();
            String tail = result.substring(pos + search.length(), result.length());
            result = new StringBuffer()
                    .append(head)
                    .append(tail)
                    .toString();
            pos = result.indexOf(search, pos + replacement.length());
        }
        return result;
    }

    /**
     * Copies the view and scroll fields into their saved counterparts and records the current
     * TextRenderer background rectangle and alpha, so both can be put back later.
     */
    private void saveState() {
        savedViewWidth = viewWidth;
        savedViewHeight = viewHeight;
        savedScrollOffset = scrollOffset;
        savedScrollBarPos = scrollBarPos;
        savedScrollMax = scrollMax;

        bgAlpha = TextRenderer.getBgAlpha();
        bgX = TextRenderer.getBgX();
        bgY = TextRenderer.getBgY();
        bgWidth = TextRenderer.getBgWidth();
        bgHeight = TextRenderer.getBgHeight();
    }

    /**
     * getAppProperty reads the named attribute from the application descriptor or manifest; a
     * missing attribute or any exception gives null.
     */
    private String getClientVersion() {
        String version = null;
        try {
            version = midlet.getAppProperty("Client_Version");
        } catch (Exception e) {
            version = null;
        }
        return version;
    }
}
