/**
 * Holds one item or skill record whose fields are filled by load() from raw, an array of short
 * indices, each resolved through Config against the static tables strings, ints and shorts. Raw
 * slots 0 and 1 become text. Slots 2 to 16 become numbers, narrowed by cast to each field's width.
 * load sets raw to null when it finishes, so a second call without a fresh raw array throws
 * NullPointerException. skillLevel and table are not assigned by load.
 */
public class ItemData {
   String name;
   String description;
   byte typeId;
   byte statusChance;
   byte statusRounds;
   byte statusValue;
   short power;
   int flatValue;
   byte level;
   byte restoreKind;
   short cooldown;
   byte targetMode;
   byte statusType;
   short mpCost;
   byte powerPerLevel;
   short mpCostPerLevel;
   byte stackLimit;
   byte skillLevel;
   /**
    * Index array read by load in fixed slot order 0 to 16, then released.
    */
   short[] raw;
   short[][] table;
   public static final byte CLASS_0 = 0;
   public static final byte CLASS_1 = 1;
   public static final byte CLASS_2 = 2;
   public static final byte CLASS_3 = 3;
   public static final byte SUB_0 = 0;
   public static final byte SUB_1 = 1;
   public static final byte ELEM_0 = 0;
   public static final byte ELEM_1 = 1;
   public static final byte ELEM_2 = 2;
   public static final byte ELEM_3 = 3;
   public static final byte RANGE_0 = 0;
   public static final byte RANGE_1 = 1;
   public static final byte RANGE_2 = 2;
   public static final byte RANGE_3 = 3;
   public static final byte RANGE_4 = 4;
   public static final byte RANGE_5 = 5;
   public static final byte RANGE_6 = 6;
   public static final byte RANGE_7 = 7;
   public static final byte RANGE_8 = 8;
   static final short IDX_0 = 0;
   static final short IDX_1 = 1;
   static final short IDX_2 = 2;
   static final short IDX_3 = 3;
   static final short IDX_4 = 4;
   static final short IDX_5 = 5;
   static final short IDX_6 = 6;
   static final short IDX_7 = 7;
   static final short IDX_8 = 8;
   static final short IDX_9 = 9;
   static final short IDX_10 = 10;
   static final short IDX_11 = 11;
   static final short IDX_12 = 12;
   static final short IDX_13 = 13;
   static final short IDX_14 = 14;
   static final short IDX_15 = 15;
   static final short IDX_16 = 16;
   static final short IDX_17 = 17;
   static final short IDX_18 = 18;
   static final short IDX_19 = 19;
   static final short IDX_20 = 20;
   static final short IDX_21 = 21;
   static final short IDX_22 = 22;
   static final short IDX_23 = 23;
   static final short IDX_24 = 24;
   static final short IDX_25 = 25;
   static final short IDX_26 = 26;
   static final short IDX_27 = 27;
   /**
    * Shared lookup tables used by every instance's load; they must be assigned before any load
    * call.
    */
   static String[] strings;
   static int[] ints;
   static short[][] shorts;

   /**
    * Resolves a value with no tables at all, unlike toInt, which passes strings and ints.
    */
   static int decode(short v) {
      return Config.getInt(v, null, null);
   }

   /**
    * Callers narrow the result; for example, a table value of 200 cast to byte becomes -56.
    */
   static int toInt(short index) {
      return Config.getInt(index, strings, ints);
   }

   static boolean isSet(short index) {
      return Config.getBool(index, strings);
   }

   static String toText(short index) {
      return Config.getString(index, strings);
   }

   static short[] toShortArray(short index) {
      return Config.getShorts(index, shorts);
   }

   /**
    * Each field takes the slot whose number matches its position in the order below, so inserting
    * a slot shifts every later field.
    */
   void load() {
      this.name = toText(this.raw[0]);
      this.description = toText(this.raw[1]);
      this.typeId = (byte)toInt(this.raw[2]);
      this.statusChance = (byte)toInt(this.raw[3]);
      this.statusRounds = (byte)toInt(this.raw[4]);
      this.statusValue = (byte)toInt(this.raw[5]);
      this.power = (short)toInt(this.raw[6]);
      this.flatValue = toInt(this.raw[7]);
      this.level = (byte)toInt(this.raw[8]);
      this.restoreKind = (byte)toInt(this.raw[9]);
      this.cooldown = (short)toInt(this.raw[10]);
      this.targetMode = (byte)toInt(this.raw[11]);
      this.statusType = (byte)toInt(this.raw[12]);
      this.mpCost = (short)toInt(this.raw[13]);
      this.powerPerLevel = (byte)toInt(this.raw[14]);
      this.mpCostPerLevel = (short)toInt(this.raw[15]);
      this.stackLimit = (byte)toInt(this.raw[16]);
      // Dropping the index array after use means load cannot run twice on the same data.
      this.raw = null;
   }
}
