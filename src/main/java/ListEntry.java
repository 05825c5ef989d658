/**
 * One entry of the friends or enemies list: the player's id and name, which list it is in
 * (state 1 or 2), the player's level, and the id of the account that owns the entry.
 */
public final class ListEntry {
    public int id;
    public String text;
    public int state;
    public int category;
    public int ownerId;

    public ListEntry(GameCanvas canvas, int id, String text, int state, int category, int ownerId) {
        this.id = id;
        this.text = text;
        this.state = state;
        this.category = category;
        this.ownerId = ownerId;
    }
}
