import javax.microedition.lcdui.Image;

/**
 * Game entity with position, stats and animation state; constructors not taking a value leave it
 * at the field default.
 */
public final class Unit {
	
    public int x;
    public int y;
    
    public int target;
    public int cooldown;
    public int damage = 0;
    public int armor = 0;
    public int health = 0;
    public int mana = 0;
    public int timer = 0;
   
    
    
    public boolean active;
    
    
    public int frameCount;
    public int frameIndex;
	public int range;
	
    public int[] frameList = null;
    
       
    public String name;
    public int level;
    public int kind = 0;
    
    public Image image = null;
    public int scale;
    
    /**
     * Only this constructor sets kind, image and scale; the others leave image null and scale 0.
     */
    public Unit(String name, int level, int x, int y, byte kind, Image image, int scale) {
        this.name = name;
        this.level = level;
        this.x = x;
        this.active = false;
        this.y = y;
        // Target -1 means no target.
        this.target = -1;
        
        this.cooldown = 0;
        
        this.frameCount = 0;
        this.frameIndex = 0;
        
        this.damage = 0;
        this.armor = 0;
        this.health = 0;
        this.mana = 0;
        this.timer = 0;
        
        this.kind = kind;

		this.image = image;
		this.scale = scale;
    }
	
	/**
	 * This constructor leaves target at 0 rather than -1.
	 */
	public Unit(String name, int level, int x, int y, boolean active) {
        this.name = name;
        this.level = level;
        this.x = x;
        this.y = y;
        this.active = active;
        
        this.frameCount = 0;
        this.frameIndex = 0;
        
        this.damage = 0;
        this.armor = 0;
        this.health = 0;
        this.mana = 0;
        this.timer = 0;
    }
	
	public Unit(String name, int level, int x) {
        this(name, level, x, 0, false);
    }

	public Unit(String name, int level, int x, int y, int frameCount) {
        this.name = name;
        this.level = level;
        this.x = x;
        this.y = y;
        this.active = false;
        
        this.frameCount = frameCount;
        this.frameIndex = 0;
        
        this.damage = 0;
        this.armor = 0;
        this.health = 0;
        this.mana = 0;
        this.timer = 0;
    }
    
    public Unit(String name, int level, int x, int y, int damage, int armor, int health, int mana, int timer, int frameCount, int frameIndex, int cooldown, int range, int[] frameList) {
        this.name = name;
        this.level = level;
        this.x = x;
        this.y = y;
        this.active = false;

        this.damage = damage;
        this.armor = armor;
        this.health = health;
        this.mana = mana;
        this.timer = timer;
        
        this.frameCount = frameCount;
        this.frameIndex = frameIndex;
        
        this.cooldown = cooldown;
        
        this.range = range;
        
        // Copies the frame list so later changes to the caller's array do not affect the unit; a
        // null or empty list leaves frameList null.
        if (frameList != null && frameList.length > 0) {
            this.frameList = new int[frameList.length];
            System.arraycopy(frameList, 0, this.frameList, 0, frameList.length);
        }
        
    }

}
