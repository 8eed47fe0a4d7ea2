/**
 * A figure on the stage: its animation set and state, base stats, worn items and script
 * position.
 */
public class Unit {
   public short id;
   public byte kind;
   public int x;
   public int y;
   public SpriteData spriteData;
   public short[] tileIds;
   public byte mode;
   /**
    * Current piece, animation, step and ticks spent in the step, as SpriteData.advance reads
    * them.
    */
   public int[] animState = new int[4];
   public boolean loop;
   public boolean flip;
   public int flags;
   public boolean inactive;
   /**
    * Base values; equipment adds 1 defense, 2 speed, 3 crit, 4 dodge, 6 attack, 7 HP and 8 MP.
    */
   public int[] stats = new int[9];
   public int hp;
   public int mp;
   public Item[] equipment = new Item[4];
   public int commandIndex;

   /**
    * The animation set for kind must be loaded first.
    */
   public final void spawn(short id, byte kind, int x, int y) {
      this.id = id;
      this.kind = kind;
      this.x = x;
      this.y = y;
      this.spriteData = GameCanvas.animations[kind];
      // Each entry of indexTable, narrowed to short, is a slot in GameCanvas.iconImages that
      // loadAnimation filled.
      this.tileIds = new short[this.spriteData.indexTable.length];

      for(int i = 0; i < this.tileIds.length; ++i) {
         this.tileIds[i] = (short)this.spriteData.indexTable[i];
      }

      this.setMode((byte)0);
   }

   public final void setMode(byte mode) {
      this.mode = mode;
      // Takes step 0's piece of animation mode and zeroes the step and tick counters, so advance
      // restarts the animation.
      this.animState[0] = this.spriteData.getPieceId(mode, 0);
      this.animState[1] = mode;
      this.animState[2] = 0;
      this.animState[3] = 0;
   }

   public final int getAnim() {
      return this.animState[1];
   }

   public final boolean hasFlag(int n) {
      // Tests bit n, e.g. flags = 1 << 4 makes hasFlag(4) true.
      return (this.flags >> n & 1) != 0;
   }

   public final int[] sumEquipStats() {
      // A new array on every call; indexes 0 and 5 are never added to and stay 0.
      int[] sum = new int[9];

      for(int i = 0; i < this.equipment.length; ++i) {
         Item item = this.equipment[i];
         if(item != null) {
            sum[1] += item.defenseBonus;
            sum[2] += item.speedBonus;
            sum[3] += item.critBonus;
            sum[4] += item.dodgeBonus;
            sum[6] += item.attackBonus;
            sum[7] += item.hpBonus;
            sum[8] += item.mpBonus;
         }
      }

      return sum;
   }

   public final int getStat(int index) {
      // Sums all four equipment slots again on each call, e.g. base attack 100 plus a weapon with
      // 10 gives 110.
      return this.stats[index] + this.sumEquipStats()[index];
   }

   public final void damage(int amount) {
      // HP never drops below 0; a negative amount raises HP with no cap.
      this.hp = Math.max(this.hp - amount, 0);
   }

   public final void heal(int amount) {
      // The cap is max HP including equipment, e.g. 100 + 30 = 130; if HP is already above the
      // cap, healing brings it down to it.
      this.hp = Math.min(this.hp + amount, this.getStat(7));
   }

   public final void restoreMp(int amount) {
      this.mp = Math.min(this.mp + amount, this.getStat(8));
   }

   public static void spawnPart(Unit unit, int kind, boolean loop, boolean flip) {
      GameCanvas.createSprite(kind, 0, loop, unit, null).flip = flip;
   }

   public final void skipCommand() {
      ++this.commandIndex;
   }

   public static boolean rectOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      // Strict comparisons: rectangles that only touch do not overlap, e.g. x1 = 0, w1 = 10, x2 =
      // 10 gives 10 > 10, false.
      return x1 + w1 > x2 && x1 < x2 + w2 && y1 + h1 > y2 && y1 < y2 + h2;
   }
}
