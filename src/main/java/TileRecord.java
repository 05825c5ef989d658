/**
 * One battle of the battle list; its fields are stored exactly as given, with no checking of their
 * ranges.
 */
public final class TileRecord {
	
	public int battleId;
	public byte maxLevel;
	public byte battleType;
	public byte arena;
	public byte minLevel;
	public boolean locked;

	public String title;
	
	public TileRecord(int battleId, byte battleType, byte arena, byte minLevel, byte maxLevel, boolean locked, String title) {
		this.battleId = battleId;
		this.battleType = battleType;
		this.arena = arena;
		this.minLevel = minLevel;
		this.maxLevel = maxLevel;
		this.locked = locked;
		this.title = title;
	}
	
	
}
