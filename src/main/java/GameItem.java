/*
 * Holds one inventory item's level requirement, five stat values, slot, description, set id, image
 * and tint as public fields that other code reads and changes directly. Each constructor copies
 * its arguments into the matching fields, puts a fresh two-element array in prices, and sets tint
 * to 0. Only the first constructor fills prices from its arguments, and it always leaves
 * inventoryId at 0 and equip false. The other two take inventoryId and equip from the caller, and
 * they differ only in whether an image is stored.
 */
import javax.microedition.lcdui.Image;

/**
 * Inventory item; prices holds its two prices, zero unless the first constructor sets them.
 */
public final class GameItem
{
  public int      id;

  public int      requiredLevel;

  public String   name;

  public short    strength;
  public short    agility;
  public short    luck;
  public short    stamina;
  public short    wisdom;

  /**
   * Index 0 is the price and index 1 the credit price; each constructor replaces this null with
   * its own array.
   */
  public short[]  prices = null;

  public byte     invSlot;

  /**
   * Together with equip, this is given by the caller in the second and third constructors only.
   */
  public int      inventoryId;
  public boolean  equip;

  public String   desc;
  public Image    img;
  public int      setId;
  /**
   * No constructor reads a tint argument, so any non-zero value must be written later.
   */
  public int      tint;

  /**
   * The inventoryId starts at 0. The price and creditPrice arguments fill prices, and wear is
   * ignored.
   */
  public GameItem(final int id, final int requiredLevel, final String name, final short strength,
                  final short agility, final short stamina, final short luck, final short wisdom, final short wear, final short price,
                  final short creditPrice, final byte invSlot, final String desc, final int setId)
  {
    this.id = id;

    this.requiredLevel = requiredLevel;

    this.name = name;

    this.strength = strength;
    this.agility = agility;
    // Parameters come in the order stamina then luck, unlike the field order, so callers must pass
    // them in the parameter order.
    this.stamina = stamina;
    this.luck = luck;
    this.wisdom  = wisdom;

    prices = new short[2];

    prices[0] = price;
    prices [1] = creditPrice;

    this.invSlot = invSlot;

    this.inventoryId = 0;
    equip = false;

    this.desc = desc;
    img = null;
    this.setId = setId;
    tint = 0;
  }

  /**
   * The wear argument is not stored; prices is zeroed and no image is attached.
   */
  public GameItem(final int id, final int inventoryId, final int requiredLevel, final String name, final short strength, final short agility,
                  final short stamina, final short luck, final short wisdom, final byte invSlot, final short wear,
                  final boolean equip, final String desc, final int setId)
  {
    this.id = id;

    this.requiredLevel = requiredLevel;

    this.name = name;

    this.strength = strength;
    this.agility = agility;
    this.stamina = stamina;
    this.luck = luck;
    this.wisdom = wisdom;

    this.invSlot = invSlot;
    prices = new short[2];
    prices[0] = 0;
    prices[1] = 0;
    this.inventoryId = inventoryId;
    this.equip = equip;
    this.desc = desc;
    img = null;
    this.setId = setId;
    tint = 0;
  }
  /**
   * Same as the constructor above, except that img holds the given image instead of null.
   */
  public GameItem(final int id, final int inventoryId, final int requiredLevel, final String name, final short strength, final short agility,
                  final short stamina, final short luck, final short wisdom, final byte invSlot, final short wear,
                  final boolean equip, final String desc, final Image img, final int setId)
  {
    this.id = id;

    this.requiredLevel = requiredLevel;

    this.name = name;

    this.strength = strength;
    this.agility = agility;
    this.stamina = stamina;
    this.luck = luck;
    this.wisdom = wisdom;

    this.invSlot = invSlot;
    prices = new short[2];
    prices[0] = 0;
    prices[1] = 0;
    this.inventoryId = inventoryId;
    this.equip = equip;
    this.desc = desc;
    this.img = img;
    this.setId = setId;
    tint = 0;
  }
}
