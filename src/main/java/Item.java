/**
 * Describes an inventory item whose numeric type sets its category: 0-3 gear, 4-8 consumables,
 * 9-18 gems. tryEquip sockets a gem by recording the gem's type in a free slot, and applyBonus
 * adds that gem's fixed stat gains onto this item's bonus fields. copy makes an independent
 * duplicate, and names maps each type number to a display name.
 */
public final class Item {
   public String name;
   public String description;
   public byte type;
   public byte quality;
   public byte level;
   public short attackBonus;
   public short defenseBonus;
   public short hpBonus;
   public short mpBonus;
   public short speedBonus;
   public short critBonus;
   public short dodgeBonus;
   public byte[] extraData;
   public boolean equipped = false;
   /**
    * Three gem sockets, where -1 marks an empty one; tryEquip fills them front to back with gem
    * type numbers.
    */
   public byte[] equipSlots = new byte[]{-1, -1, -1};
   public short[] gemSlots = new short[8];
   public int count;
   public boolean locked;
   public byte grade = 0;
   public static String[] names;

   /**
    * Indexes the array directly, so any index outside 0-18 throws ArrayIndexOutOfBoundsException.
    */
   public static String getName(int index) {
      return names[index];
   }

   /**
    * Takes the first socket holding -1; with all three full it returns false and changes nothing.
    * Only gem.type is read, so the gem object is left as it is, and a type outside 9-18 fills a
    * socket without adding a bonus.
    */
   public final boolean tryEquip(Item gem) {
      for(int i = 0; i < this.equipSlots.length; ++i) {
         if(this.equipSlots[i] == -1) {
            this.equipSlots[i] = gem.type;
            this.applyBonus(gem.type);
            if(!this.equipped) {
               this.equipped = true;
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Bonuses only add up, and nothing here takes them away, so the same gem applied twice doubles
    * its gain. Types outside 9-18 fall through with no change. For example, type 16 adds 20 attack
    * and 10 dodge.
    */
   public final void applyBonus(int gemType) {
      switch(gemType) {
      case 9:
         this.attackBonus += 10;
         break;
      case 10:
         this.attackBonus += 10;
         this.hpBonus += 10;
         break;
      case 11:
         this.hpBonus += 10;
         this.mpBonus += 10;
         break;
      case 12:
         this.attackBonus += 30;
         break;
      case 13:
         this.hpBonus += 20;
         this.defenseBonus += 10;
         break;
      case 14:
         this.attackBonus += 10;
         this.defenseBonus += 10;
         break;
      case 15:
         this.hpBonus += 20;
         this.speedBonus += 5;
         break;
      case 16:
         this.attackBonus += 20;
         this.dodgeBonus += 10;
         break;
      case 17:
         this.defenseBonus += 30;
         break;
      case 18:
         this.speedBonus += 5;
         this.critBonus += 5;
      }

   }

   /**
    * equipSlots, gemSlots and extraData go into new arrays, so editing the copy never touches the
    * original's arrays. extraData must be non-null.
    */
   public final Item copy() {
      Item copy = new Item();
      copy.name = this.name;
      copy.description = this.description;
      copy.type = this.type;
      copy.quality = this.quality;
      copy.level = this.level;
      copy.attackBonus = this.attackBonus;
      copy.defenseBonus = this.defenseBonus;
      copy.hpBonus = this.hpBonus;
      copy.mpBonus = this.mpBonus;
      copy.speedBonus = this.speedBonus;
      copy.critBonus = this.critBonus;
      copy.dodgeBonus = this.dodgeBonus;
      copy.equipped = this.equipped;

      for(int i = 0; i < this.equipSlots.length; ++i) {
         copy.equipSlots[i] = this.equipSlots[i];
      }

      for(int i = 0; i < this.gemSlots.length; ++i) {
         copy.gemSlots[i] = this.gemSlots[i];
      }

      copy.count = this.count;
      copy.locked = this.locked;
      copy.grade = this.grade;
      copy.extraData = new byte[this.extraData.length];

      for(int i = 0; i < this.extraData.length; ++i) {
         copy.extraData[i] = this.extraData[i];
      }

      return copy;
   }

   /**
    * Types 9-18 are gems, matching the gem cases in applyBonus. Types 0-3 are gear (weapon, hat,
    * clothes, shoes) and 4-8 consumables.
    */
   public final boolean isGem() {
      return this.type == 9 || this.type == 10 || this.type == 11 || this.type == 12 || this.type == 13 || this.type == 14 || this.type == 15 || this.type == 16 || this.type == 17 || this.type == 18;
   }

   public final boolean isGear() {
      return this.type == 0 || this.type == 1 || this.type == 2 || this.type == 3;
   }

   public final boolean isConsumable() {
      return this.type == 7 || this.type == 5 || this.type == 6 || this.type == 4 || this.type == 8;
   }

   static {
      // Nineteen names, one for each type number 0-18, in the same order as the category checks
      // above.
      names = new String[]{"vũ khí ", "cái mũ ", "y phục ", "giầy ", "đạo cụ ", "trở về máu vật phẩm ", "trở về lam vật phẩm ", "thuốc men ", "nhiệm vụ vật phẩm ", "xích mỏ thiết ", "hoàng mỏ đồng ", "tử tinh ", "hổ tình thạch ", "vân tinh ", "sương lộ tinh ", "ban mỏ đồng ", "phi vân đá lửa ", "màu đen đá", "tinh kim thạch "};
   }
}
