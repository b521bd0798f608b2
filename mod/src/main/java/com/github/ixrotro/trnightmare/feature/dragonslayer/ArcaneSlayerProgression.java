package com.github.ixrotro.trnightmare.feature.dragonslayer;

import com.github.ixrotro.trnightmare.config.mechanic.ArcaneSlayerConfig;
import com.github.ixrotro.trnightmare.race.progression.RacialProgressionService;
import com.github.ixrotro.trnightmare.race.progression.RacialTree;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Growth of an Arcane Slayer element through its tree.
 *
 * Growth is read from tree flags named after the element's category:
 *
 * "<category>_damage"    → spell-damage bonus
 * "<category>_mp_cost"   → Magicule-cost reduction
 * "<category>_appetite"  → appetite-reward bonus
 *
 * Dragon elements with a matching Dragon Slayer element take their damage
 * multiplier from the Dragon Slayer progression instead.
 */
public final class ArcaneSlayerProgression {
  public static final String DAMAGE = "_damage";
  public static final String MP_COST = "_mp_cost";
  public static final String APPETITE = "_appetite";

  private ArcaneSlayerProgression() {}

  public static String flagName(ArcaneSlayerElement element, String suffix) {
    // The flag name comes from the category, not the element, and is read from each element's own
    // tree. For FIRE_GOD the damage flag is "god_damage" in trnightmare:fire_god_slayer.
    return element.category().id() + suffix;
  }

  /** The configured global cost multiplier for Arcane Slayer trees; 1.0 for any other tree. */
  public static double costMultiplier(RacialTree tree) {
    if (ArcaneSlayerElement.ofTree(tree.id()) == null) return 1.0;
    // A negative configured value is clamped to 0, which makes those trees free.
    return Math.max(0.0, ArcaneSlayerConfig.get().Trees.globalCostMultiplier);
  }

  /** The flag's current value, or 0 for anything that is not a player knowing this element. */
  public static double flag(LivingEntity entity, ArcaneSlayerElement element, String suffix) {
    // Non-players, and players without the element, read 0, which leaves every multiplier at 1.0.
    if (!(entity instanceof Player player) || !ArcaneSlayerOrigin.knows(player, element)) return 0;
    return RacialProgressionService.flag(player, element.treeId(), flagName(element, suffix));
  }

  /** Spell-damage multiplier from this tree (1.0 with none of it taken). A dragon
   *  element with a Dragon Slayer counterpart uses that progression instead. */
  public static double damageMultiplier(LivingEntity entity, ArcaneSlayerElement element) {
    DragonElement dragon = element.dragonElement();
    if (dragon != null) return DragonSlayerProgression.damageMultiplier(entity, dragon);
    // A negative flag is ignored; a flag of 0.25 gives 1.25.
    return 1.0 + Math.max(0, flag(entity, element, DAMAGE));
  }

  /** Applies the element's cost reduction to a raw cost; non-positive costs pass through. */
  public static double magiculeCost(LivingEntity entity, ArcaneSlayerElement element, double cost) {
    if (cost <= 0) return cost;
    double trim = flag(entity, element, MP_COST);
    // A trim of 0.3 turns a cost of 100 into 70. A trim of 1 or more gives 0, never a negative
    // cost.
    return trim <= 0 ? cost : cost * Math.max(0.0, 1.0 - trim);
  }

  /** Scales a raw appetite reward by the tree; non-positive amounts pass through. */
  public static double appetite(LivingEntity entity, ArcaneSlayerElement element, double amount) {
    if (amount <= 0) return amount;
    // A flag of 0.5 turns a reward of 10 into 15.
    return amount * (1.0 + Math.max(0, flag(entity, element, APPETITE)));
  }
}
