import javax.microedition.lcdui.Image;

/**
 * Inventory item; boost holds two extra stats, zero unless the first constructor sets them.
 */
public final class GameItem
{
  public int      id;

  public int      type;

  public String   name;

  public short    damage;
  public short    defense;
  public short    runSpeed;
  public short    attackSpeed;
  public short    recovery;

  public short[]  boost = null;

  public byte     invSlot;

  public int      quant;
  public boolean  equip;

  public String   desc;
  public Image    img;
  public int      cost;
  public int      cooldown;

  /**
   * The quant argument is stored as cost, while the quantity starts at 0. The last two short
   * arguments fill boost, and dungeonMob is ignored.
   */
  public GameItem(final int id, final int type, final String n, final short power,
                  final short defense, final short arSpeed, final short runSpeed, final short recover, final short dungeonMob, final short stageFull,
                  final short isQuestItem, final byte invSlot, final String desc, final int quant)
  {
    this.id = id;

    this.type = type;

    name = n;

    damage = power;
    this.defense = defense;
    attackSpeed = arSpeed;
    this.runSpeed = runSpeed;
    recovery  = recover;

    boost = new short[2];

    boost[0] = stageFull;
    boost [1] = isQuestItem;

    this.invSlot = invSlot;

    this.quant = 0;
    equip = false;

    this.desc = desc;
    img = null;
    cost = quant;
    cooldown = 0;
  }

  /**
   * The questItem argument is not stored; boost is zeroed and no image is attached.
   */
  public GameItem(final int newID, final int invQuant, final int type, final String n, final short power, final short defense,
                  final short arSpeed, final short runSpeed, final short recover, final byte invSlot, final short questItem,
                  final boolean equip, final String desc, final int cost)
  {
    this.id = newID;

    this.type = type;

    name = n;

    damage = power;
    this.defense = defense;
    attackSpeed = arSpeed;
    this.runSpeed = runSpeed;
    recovery = recover;

    this.invSlot = invSlot;
    boost = new short[2];
    boost[0] = 0;
    boost[1] = 0;
    quant = invQuant;
    this.equip = equip;
    this.desc = desc;
    img = null;
    this.cost = cost;
    cooldown = 0;
  }
  /**
   * Same as the previous constructor, but it also attaches an image.
   */
  public GameItem(final int newID, final int invQuant, final int type, final String n, final short power, final short defense,
                  final short arSpeed, final short runSpeed, final short recover, final byte invSlot, final short questItem,
                  final boolean equip, final String desc, final Image img, final int cost)
  {
    this.id = newID;

    this.type = type;

    name = n;

    damage = power;
    this.defense = defense;
    attackSpeed = arSpeed;
    this.runSpeed = runSpeed;
    recovery = recover;

    this.invSlot = invSlot;
    boost = new short[2];
    boost[0] = 0;
    boost[1] = 0;
    quant = invQuant;
    this.equip = equip;
    this.desc = desc;
    this.img = img;
    this.cost = cost;
    cooldown = 0;
  }
}
