/**
 * One entry of the friends or enemies list: the player's id and name, which list it is in
 * (listType 1 or 2), the player's level, and the id of the account that owns the entry.
 */
public final class ListEntry {
    public int id;
    public String name;
    public int listType;
    public int category;
    public int ownerId;

    public ListEntry(GameCanvas canvas, int id, String name, int listType, int category, int ownerId) {
        this.id = id;
        this.name = name;
        this.listType = listType;
        this.category = category;
        this.ownerId = ownerId;
    }
}
