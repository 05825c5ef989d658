/*
 * Holds one fighter's data in public fields that callers read and change directly, with no
 * validation. Each of the five constructors sets a different subset: name, level and id always,
 * plus some of avatar, side, stats, rating, experience, hit points, items, kind and image. Fields
 * a constructor skips keep Java defaults of 0, false or null.
 */
import javax.microedition.lcdui.Image;

/**
 * Fighter with player id, avatar, stats, rating and battle state; constructors not taking a value
 * leave it at the field default.
 */
public final class Unit {
	
    public int id;
    public int avatar;
    
    public int turnOrder;
    public int hp;
    public int strength = 0;
    public int agility = 0;
    public int stamina = 0;
    public int luck = 0;
    public int wisdom = 0;
   
    
    
    public boolean secondSide;
    
    
    public int rating;
    public int experiencePoints;
	public int maxHp;
	
    public int[] itemIds = null;
    
       
    public String name;
    public int level;
    public int kind = 0;
    
    public Image image = null;
    public int scale;
    
    /**
     * The only constructor that sets kind, image and scale, and the only one that sets turnOrder
     * to -1. The byte kind is widened with its sign, so -1 stays -1.
     */
    public Unit(String name, int level, int id, int avatar, byte kind, Image image, int scale) {
        this.name = name;
        this.level = level;
        this.id = id;
        this.secondSide = false;
        this.avatar = avatar;
        // Turn order -1 means none.
        this.turnOrder = -1;
        
        this.hp = 0;
        
        this.rating = 0;
        this.experiencePoints = 0;
        
        this.strength = 0;
        this.agility = 0;
        this.stamina = 0;
        this.luck = 0;
        this.wisdom = 0;
        
        this.kind = kind;

		this.image = image;
		this.scale = scale;
    }
	
	/**
	 * This constructor leaves turnOrder at 0 rather than -1.
	 */
	public Unit(String name, int level, int id, int avatar, boolean secondSide) {
        this.name = name;
        this.level = level;
        this.id = id;
        this.avatar = avatar;
        this.secondSide = secondSide;
        
        this.rating = 0;
        this.experiencePoints = 0;
        
        this.strength = 0;
        this.agility = 0;
        this.stamina = 0;
        this.luck = 0;
        this.wisdom = 0;
    }
	
	/**
	 * Delegates with avatar 0 and secondSide false.
	 */
	public Unit(String name, int level, int id) {
        this(name, level, id, 0, false);
    }

	/**
	 * Like the side constructor but with secondSide false and a given rating; turnOrder, hp and
	 * maxHp stay 0.
	 */
	public Unit(String name, int level, int id, int avatar, int rating) {
        this.name = name;
        this.level = level;
        this.id = id;
        this.avatar = avatar;
        this.secondSide = false;
        
        this.rating = rating;
        this.experiencePoints = 0;
        
        this.strength = 0;
        this.agility = 0;
        this.stamina = 0;
        this.luck = 0;
        this.wisdom = 0;
    }
    
    /**
     * Takes hp and maxHp as given, with no check that hp is at most maxHp; turnOrder and kind stay
     * 0 and image stays null.
     */
    public Unit(String name, int level, int id, int avatar, int strength, int agility, int stamina, int luck, int wisdom, int rating, int experiencePoints, int hp, int maxHp, int[] itemIds) {
        this.name = name;
        this.level = level;
        this.id = id;
        this.avatar = avatar;
        this.secondSide = false;

        this.strength = strength;
        this.agility = agility;
        this.stamina = stamina;
        this.luck = luck;
        this.wisdom = wisdom;
        
        this.rating = rating;
        this.experiencePoints = experiencePoints;
        
        this.hp = hp;
        
        this.maxHp = maxHp;
        
        // Copies the item id list so later changes to the caller's array do not affect the unit; a
        // null or empty list leaves itemIds null.
        if (itemIds != null && itemIds.length > 0) {
            this.itemIds = new int[itemIds.length];
            System.arraycopy(itemIds, 0, this.itemIds, 0, itemIds.length);
        }
        
    }

}
