/**
 * Tracks one timed status effect on a Unit and advances it once per tick call after start has
 * attached and armed it. Player-sourced types 2, 3 and 4 stun, wait out a slow, or deal periodic
 * damage, and each then turns itself off. Types 0 and 1 from other sources heal or restore MP
 * every 50 ticks and are never turned off here. While the owner has flag 4, tick does nothing and
 * the timer stands still.
 */
public final class BuffEffect {
   public Unit owner;
   /**
    * 0 ES_BUFF_RETRIEVE_HP, 1 ES_BUFF_RETRIEVE_MP, 2 ES_DEBUFF_DIZZY, 3 ES_DEBUFF_SLOW,
    * 4 ES_DEBUFF_TOXICOSIS, 5 ES_BUFF_DODGE, 6 ES_BUFF_PHY_CRIT, 7 ES_BUFF_MAG_CRIT.
    */
   public short type;
   public int timer;
   public int duration;
   public boolean fromPlayer;
   public boolean active;

   public BuffEffect(int type) {
      this.type = (short)type;
   }

   public final void start(Unit owner, boolean fromPlayer) {
      this.owner = owner;
      this.fromPlayer = fromPlayer;
      // An effect that is already running keeps its timer, so a repeat start swaps the owner and
      // source but does not extend the effect.
      if(!this.active) {
         this.active = true;
         this.timer = 0;
         this.duration = 30;
      }

   }

   public static boolean isBeneficial(int type) {
      return type == 0 || type == 1 || type == 5 || type == 6 || type == 7;
   }

   public final void tick() {
      if(this.active && !this.owner.hasFlag(4)) {
         if(this.fromPlayer) {
            if(this.type == 2) {
               if(this.timer == 0) {
                  GameCanvas.createSprite(20, 0, true, this.owner, null);
                  this.owner.setMode((byte)0);
                  this.owner.inactive = true;
               }

               if(this.timer++ > 20) {
                  this.owner.inactive = false;
                  this.active = false;
               }
            }

            if(this.type == 3 && this.timer++ > this.duration) {
               this.owner.inactive = false;
               this.active = false;
            }

            if(this.type == 4) {
               if(this.timer % 4 == 0) {
                  this.owner.damage(10);
                  Unit.spawnPart(this.owner, 10, false, false);
               }

               // Damage lands at timer 0, 4, ..., 28, and this check ends the effect at 31, so it
               // deals eight hits of 10 each.
               if(this.timer++ > 30) {
                  this.active = false;
                  return;
               }
            }
         } else {
            if(this.type == 0 && this.timer++ % 50 == 0) {
               this.owner.heal(this.owner.sumEquipStats()[7]);
            }

            if(this.type == 1 && this.timer++ % 50 == 0) {
               this.owner.restoreMp(this.owner.sumEquipStats()[8]);
               return;
            }
         }

      }
   }
}
