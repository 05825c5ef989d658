/**
 * Tile record; its fields are stored exactly as given, with no checking of their ranges.
 */
public final class TileRecord {
	
	public int key;
	public byte layer;
	public byte kindByte;
	public byte col;
	public byte row;
	public boolean solid;

	public String label;
	
	public TileRecord(int key, byte kindByte, byte col, byte row, byte layer, boolean solid, String label) {
		this.key = key;
		this.kindByte = kindByte;
		this.col = col;
		this.row = row;
		this.layer = layer;
		this.solid = solid;
		this.label = label;
	}
	
	
}
