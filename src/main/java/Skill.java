/**
 * Holds a skill's data and level, and works out its damage and cost on demand. calcDamage weights
 * the caster's stats by skill kind, and getCost cuts the base cost by the global difficulty
 * percentage.
 */
public final class Skill {
   public byte kind;
   public String name;
   public String description;
   public byte tier;
   public short cooldown;
   public short baseCost;
   public short castTime;
   public short range;
   public byte level = 1;
   public boolean learned;
   public byte slot;
   public byte element;
   public byte target;
   public byte school;
   public byte rank;
   public byte maxLevel;
   public byte icon;

   public final Skill copy() {
      Skill copy = new Skill();
      copy.kind = this.kind;
      copy.name = this.name;
      copy.description = this.description;
      copy.tier = this.tier;
      copy.cooldown = this.cooldown;
      copy.slot = this.slot;
      copy.baseCost = this.baseCost;
      copy.castTime = this.castTime;
      copy.range = this.range;
      copy.level = this.level;
      copy.learned = this.learned;
      copy.element = this.element;
      copy.target = this.target;
      copy.school = this.school;
      copy.rank = this.rank;
      copy.maxLevel = this.maxLevel;
      copy.icon = this.icon;
      return copy;
   }

   public final boolean levelUp() {
      // Levels run from the default of 1 up to 6; at 6 the call returns false and leaves the level
      // as it is.
      if(this.level < 6) {
         ++this.level;
         return true;
      } else {
         return false;
      }
   }

   public final int calcDamage(Unit caster) {
      // Kinds 1-4 weight stats 6 and 8 per kind. For kind 2 with stat 6 at 100, stat 8 at 40 and
      // level 1: (3500 + 2000) / 100 + 10 = 65. Kind 0 uses a third of stats[0], and any other
      // kind deals 0.
      return this.kind == 2?(35 * caster.getStat(6) + 50 * caster.getStat(8)) / 100 + this.level * 10:(this.kind == 3?(65 * caster.getStat(6) + 50 * caster.getStat(8)) / 100 + this.level * 10:(this.kind == 1?(15 * caster.getStat(6) + 50 * caster.getStat(8)) / 100 + this.level * 10:(this.kind == 4?(15 * caster.getStat(6) + 50 * caster.getStat(8)) / 100 + this.level * 10:(this.kind == 0?caster.stats[0] / 3:0))));
   }

   public final short getCost() {
      short base = this.baseCost;
      int reduction = 0;
      if(GameCanvas.difficulty != 0) {
         // Difficulty acts as a percentage cut: base 40 at difficulty 25 loses 10 and costs 30. A
         // negative result is clamped to 1, while exactly 0 stays 0.
         reduction = base * GameCanvas.difficulty / 100;
      }

      short cost = (short)(base - reduction);
      if(cost < 0) {
         cost = 1;
      }

      return cost;
   }
}
