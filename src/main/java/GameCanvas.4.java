import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    public I_Fighters fighters = null;
    public boolean paused = false;
    public String pendingText = "";
    public int recordCount = 0;
    public RecordStore recordStore2 = null;
    private String[] labels2 = new String[55];
    private long lastUpdate = 0L;
    private int panelWidth = 0;
    private int panelHeight = 0;
    private int scrollOffset2 = 0;
    private int contentHeight = 0;
    private int scrollOffset3 = 0;
    private int savedState1 = 0;
    private int savedState2 = 0;
    private int savedScrollY = 0;
    private int savedScroll2 = 0;
    private int savedPixels = 0;
    private int savedX = 0;
    private int savedY = 0;
    private int savedW = 0;
    private int savedH = 0;
    private int savedMode = 0;
    public Vector choices = new Vector();
    public int gridX;
    public int choiceValue;
    public int leftUnit = 0;
    private int cursor = 0;
    /**
     * Owner id written into each stored record; list lookups and record matches skip entries of
     * any other owner.
     */
    public int connectResult;
    /**
     * storeEntry files entries in state 1 here and all other states in enemyList, and moves them
     * between the two when the state flips.
     */
    private Vector draftsList = new Vector(0);
    private Vector enemyList = new Vector(0);

    // Picks the closest position above the given one; falls back to the smallest position below it.
    private int nearestChoiceAsc(int position, boolean isPlayer)
    {
        // Only fighters with position >= 0 on the isPlayer side count, and an equal position is
        // skipped. The fallback wraps the choice: with positions 2, 5, 9, moving up from 9 returns
        // 2. On ties the earlier index wins.
        int aboveIndex = -1;
        int abovePos = -1;
        int belowIndex = -1;
        int belowPos = -1;
        int result = -1;
        for (int idx = 0; idx < choices.size(); idx++) {
            Fighter fighter;
            if ((fighter = (Fighter) choices.elementAt(idx)).position >= 0 && isPlayer == fighter.isPlayer) {
                if (fighter.position > position) {
                    if (aboveIndex < 0) {
                        aboveIndex = idx;
                        abovePos = fighter.position;
                    } else if (abovePos > fighter.position) {
                        aboveIndex = idx;
                        abovePos = fighter.position;
                    }
                }
                if (fighter.position < position) {
                    if (belowIndex < 0) {
                        belowIndex = idx;
                        belowPos = fighter.position;
                    } else if (belowPos > fighter.position) {
                        belowIndex = idx;
                        belowPos = fighter.position;
                    }
                }
            }
        }
        // On a hit leftUnit and choiceValue are set from the chosen fighter; with no candidate
        // both keep their old values and -1 is returned.
        if (aboveIndex >= 0) {
            Fighter fighter = (Fighter) choices.elementAt(aboveIndex);
            leftUnit = fighter.value;
            result = fighter.position;
            choiceValue = fighter.unit;
        } else if (belowIndex >= 0) {
            Fighter fighter = (Fighter) choices.elementAt(belowIndex);
            leftUnit = fighter.value;
            result = fighter.position;
            choiceValue = fighter.unit;
        }
        return result;
    }

    // Picks the closest position below the given one; falls back to the largest position above it.
    private int nearestChoiceDesc(int position, boolean isPlayer)
    {
        // Mirror of nearestChoiceAsc: with positions 2, 5, 9, moving down from 2 wraps to 9. Same
        // filters, tie and -1 rules.
        int belowIndex = -1;
        int belowPos = -1;
        int aboveIndex = -1;
        int abovePos = -1;
        int result = -1;
        for (int idx = 0; idx < choices.size(); idx++) {
            Fighter fighter;
            if ((fighter = (Fighter) choices.elementAt(idx)).position >= 0 && isPlayer == fighter.isPlayer) {
                if (fighter.position < position) {
                    if (belowIndex < 0) {
                        belowIndex = idx;
                        belowPos = fighter.position;
                    } else if (belowPos < fighter.position) {
                        belowIndex = idx;
                        belowPos = fighter.position;
                    }
                }
                if (fighter.position > position) {
                    if (aboveIndex < 0) {
                        aboveIndex = idx;
                        abovePos = fighter.position;
                    } else if (abovePos < fighter.position) {
                        aboveIndex = idx;
                        abovePos = fighter.position;
                    }
                }
            }
        }
        if (belowIndex >= 0) {
            Fighter fighter = (Fighter) choices.elementAt(belowIndex);
            leftUnit = fighter.value;
            result = fighter.position;
            choiceValue = fighter.unit;
        } else if (aboveIndex >= 0) {
            Fighter fighter = (Fighter) choices.elementAt(aboveIndex);
            leftUnit = fighter.value;
            result = fighter.position;
            choiceValue = fighter.unit;
        }
        return result;
    }

    private static String replace(String str, String str2, String str3)
    {
        String str4 = str;
        String head;
        String tail;
        // Each pass searches the rebuilt string from its start, so text inserted from str3 is
        // searched again; str3 must not contain str2 or the loop never ends. Example:
        // replace("a-b-c", "-", "+") gives "a+b+c".
        for (int indexOf = str.indexOf(str2); indexOf >= 0; indexOf = (str4 = new StringBuffer().append(head).append(tail)
                .toString()).indexOf(str2)) {
            head = new StringBuffer().append(str4.substring(0, indexOf)).append(str3).toString();
            tail = str4.substring(indexOf + str2.length(), str4.length());
        }
        return str4;
    }

    private void saveTextState()
    {
        // The pairs do not follow the names: savedPixels takes scrollOffset3 and savedScroll2
        // takes contentHeight, so a restore must use the same pairing.
        savedState1 = panelWidth;
        savedState2 = panelHeight;
        savedScrollY = scrollOffset2;
        savedPixels = scrollOffset3;
        savedScroll2 = contentHeight;
        savedMode = TextRenderer.getMode();
        savedX = TextRenderer.getX();
        savedY = TextRenderer.getY();
        savedW = TextRenderer.getWidth();
        savedH = TextRenderer.getHeight();
    }

    // Adds the entry to the record store, or updates its state if it is already stored in the other list.
    private int storeEntry(ListEntry listEntry)
    {
        int foundIn = 0;
        int shouldWrite = 1;
        ListEntry existing = null;
        int idx = 0;
        while (idx < draftsList.size()) {
            if ((existing = (ListEntry) draftsList.elementAt(idx)) == null || existing.ownerId != connectResult || existing.id != listEntry.id) {
                idx++;
                continue;
            }
            foundIn = 1;
            if (listEntry.state == 2) {
                shouldWrite = 1;
            } else {
                shouldWrite = 0;
            }
            break;
        }
        if (foundIn == 0) {
            for (int i = 0; i < enemyList.size(); i++) {
                if ((existing = (ListEntry) enemyList.elementAt(i)) != null && existing.ownerId == connectResult && existing.id == listEntry.id) {
                    foundIn = 2;
                    if (listEntry.state == 1) {
                        shouldWrite = 1;
                        break;
                    }
                    shouldWrite = 0;
                    break;
                }
            }
        }
        // A write happens for a new entry, for a draftsList entry whose state is now 2, and for an
        // enemyList entry whose state is now 1; any other case returns 0 with nothing changed.
        if (shouldWrite != 0) {
            if (foundIn == 0) {
                try {
                    // Record layout: id (4), owner (4), state (1), category (1), text length (2), text bytes
                    byte[] textBytes;
                    byte[] data;
                    // A 12-byte header precedes the text, so a text encoding to 5 bytes gives a
                    // 17-byte record. The length is cast to short, so only lengths up to 32767
                    // survive.
                    writeInt(data = new byte[(textBytes = toUtfBytes(listEntry.text)).length + 12], 0, listEntry.id);
                    writeInt(data, 4, connectResult);
                    data[8] = (byte) listEntry.state;
                    data[9] = (byte) listEntry.category;
                    writeShort(data, 10, (short) textBytes.length);
                    System.arraycopy(textBytes, 0, data, 12, textBytes.length);
                    // The record is stored before the entry joins a list, so a failed addRecord
                    // leaves both lists unchanged. State 1 files the entry in draftsList, every
                    // other state in enemyList.
                    recordStore2.addRecord(data, 0, data.length);
                    if (listEntry.state == 1) {
                        draftsList.addElement(listEntry);
                    } else {
                        enemyList.addElement(listEntry);
                    }
                } catch (Exception e) {
                }
            } else {
                try {
                    RecordEnumeration enumerateRecords;
                    // Records are matched by owner at offset 4 and id at offset 0; only the state
                    // byte at offset 8 is rewritten, so the stored category and text keep their
                    // old values.
                    if ((enumerateRecords = recordStore2.enumerateRecords(null, null, true)) != null) {
                        while (enumerateRecords.hasNextElement()) {
                            int nextRecordId = enumerateRecords.nextRecordId();
                            System.out.println(new StringBuffer().append(" + ").append(nextRecordId).toString());
                            byte[] record;
                            if ((record = recordStore2.getRecord(nextRecordId)) != null) {
                                try {
                                    int recordId = readInt(record, 0);
                                    if (readInt(record, 4) == connectResult && recordId == listEntry.id) {
                                        record[8] = (byte) listEntry.state;
                                        recordStore2.setRecord(nextRecordId, record, 0, record.length);
                                        // The lists change only after setRecord succeeds, and the
                                        // passed entry replaces the old object. If no record
                                        // matches, nothing moves.
                                        if (listEntry.state == 1) {
                                            enemyList.removeElement(existing);
                                            draftsList.addElement(listEntry);
                                            return 0;
                                        }
                                        draftsList.removeElement(existing);
                                        enemyList.addElement(listEntry);
                                        return 0;
                                    }
                                } catch (Exception e) {
                                    System.out.println(new StringBuffer().append("Ex:").append(e).toString());
                                }
                            }
                        }
                        return 0;
                    }
                } catch (Exception e) {
                }
            }
        }
        return 0;
    }

    private void deleteEntry(int id, boolean isDraft)
    {
        // Only the first matching entry in the chosen list is removed, and the list changes even
        // if the record deletion below fails.
        if (isDraft) {
            for (int i = 0; i < draftsList.size(); i++) {
                ListEntry listEntry;
                if ((listEntry = (ListEntry) draftsList.elementAt(i)) != null && listEntry.ownerId == connectResult && listEntry.id == id) {
                    draftsList.removeElementAt(i);
                    break;
                }
            }
        } else {
            for (int i = 0; i < enemyList.size(); i++) {
                ListEntry listEntry;
                if ((listEntry = (ListEntry) enemyList.elementAt(i)) != null && listEntry.ownerId == connectResult && listEntry.id == id) {
                    enemyList.removeElementAt(i);
                    break;
                }
            }
        }
        try {
            RecordEnumeration enumerateRecords;
            if ((enumerateRecords = recordStore2.enumerateRecords(null, null, true)) != null) {
                while (enumerateRecords.hasNextElement()) {
                    int nextRecordId = enumerateRecords.nextRecordId();
                    byte[] record;
                    if ((record = recordStore2.getRecord(nextRecordId)) != null) {
                        try {
                            int recordId = readInt(record, 0);
                            // The record is matched by owner and id whatever its stored state, and
                            // only the first match is deleted.
                            if (readInt(record, 4) == connectResult && recordId == id) {
                                recordStore2.deleteRecord(nextRecordId);
                                return;
                            }
                        } catch (Exception e) {
                            System.out.println(new StringBuffer().append("Ex:").append(e).toString());
                        }
                    }
                }
                return;
            }
            return;
        } catch (Exception e) {
        }
    }

    private String getClientVersion()
    {
        String str;
        try {
            // Any exception during the lookup yields null, so callers must accept null.
            str = fighters.getAppProperty("Client_Version");
        } catch (Exception e) {
            str = null;
        }
        return str;
    }
}
