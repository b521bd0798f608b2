/*
 * Adjusts a racial mastery tree and combat values for dragon-slayer players. The tree hooks
 * (costMultiplier, lock) derive a DragonElement from the tree id, and autoUnlock reuses lock so
 * that only unlocked nodes are granted. The runtime hooks (damageMultiplier, magiculeCost,
 * appetite) read numeric tree flags through flag, which yields 0.0 unless the player knows that
 * element. All config factors are clamped at zero before use.
 */
package com.github.ixrotro.trnightmare.feature.dragonslayer;

import com.github.ixrotro.trnightmare.config.mechanic.DragonSlayerConfig;
import com.github.ixrotro.trnightmare.race.progression.RacialProgressionManager;
import com.github.ixrotro.trnightmare.race.progression.RacialProgressionService;
import com.github.ixrotro.trnightmare.race.progression.RacialTree;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/** Mastery-tree behavior: node costs, locks, free body unlocks, and dragon modifier flags. */
public final class DragonSlayerProgression {
    public static final String BRANCH_BODY = "body";
    public static final String TAG_BODY_TIER_ONE = "body_t1";
    public static final String TAG_DRAGON_FORCE = "dragon_force";
    public static final String TAG_CAPSTONE = "capstone";
    /**
     * This is a prefix: the remainder of the tag is a partner element id.
     */
    public static final String TAG_DUAL = "dual:";
    public static final String FLAG_DAMAGE = "dragon_damage";
    public static final String FLAG_MP_COST = "dragon_mp_cost";
    public static final String FLAG_APPETITE = "dragon_appetite";

    private DragonSlayerProgression() {
    }

    /**
     * Multiplies config factors in turn. Non-dragon trees defer to ArcaneSlayerProgression. For
     * example, global 1.0, secondary 1.5 and a second-generation capstone factor of 2.0 give 3.0.
     */
    public static double costMultiplier(Player player, RacialTree tree, RacialTree.Node node) {
        DragonElement element = DragonElement.ofTree(tree.id());
        if (element == null) return ArcaneSlayerProgression.costMultiplier(tree);
        DragonSlayerConfig cfg = DragonSlayerConfig.get();
        double m = Math.max(0.0, cfg.Trees.globalCostMultiplier);
        if (DragonSlayerOrigin.isSecondary(player, element))
            m *= Math.max(0.0, cfg.Trees.secondaryCostMultiplier);
        DragonSlayerOrigin.Generation generation = DragonSlayerOrigin.generation(player, element);
        // A node counts as body if it is in the body branch or carries the dragon_force tag in any
        // branch.
        boolean body = BRANCH_BODY.equals(node.branch()) || node.tags().contains(TAG_DRAGON_FORCE);
        if (body && generation.kinship())
            m *= Math.max(0.0, cfg.Generations.firstGenBodyCostMultiplier);
        // Because && binds tighter than ||, SECOND always pays the capstone surcharge, while THIRD
        // pays it only when thirdGenKeepsCapstoneSurcharge is set.
        if (node.tags().contains(TAG_CAPSTONE)
                && (generation == DragonSlayerOrigin.Generation.SECOND
                || generation == DragonSlayerOrigin.Generation.THIRD
                && cfg.Generations.thirdGenKeepsCapstoneSurcharge))
            m *= Math.max(0.0, cfg.Generations.secondGenCapstoneCostMultiplier);
        return m;
    }

    @Nullable
    public static RacialTree.Text lock(Player player, RacialTree tree, RacialTree.Node node) {
        DragonElement element = DragonElement.ofTree(tree.id());
        if (element == null) return null;
        DragonSlayerConfig cfg = DragonSlayerConfig.get();
        boolean secondary = DragonSlayerOrigin.isSecondary(player, element);
        if (secondary && cfg.Trees.lockSecondaryDragonForce && node.tags().contains(TAG_DRAGON_FORCE))
            return new RacialTree.Text("trnightmare.dragon_slayer.lock.secondary_force", true);
        if (secondary && cfg.Trees.lockSecondaryCapstone && node.tags().contains(TAG_CAPSTONE))
            return new RacialTree.Text("trnightmare.dragon_slayer.lock.secondary_capstone", true);
        // A dual tag is passed over only when this element is the player's secondary and the
        // partner is their primary. In every other case the first dual tag locks the node, and an
        // unrecognised partner id uses the "unknown" key.
        for (String tag : node.tags()) {
            if (!tag.startsWith(TAG_DUAL)) continue;
            DragonElement partner = DragonElement.byId(tag.substring(TAG_DUAL.length()));
            if (partner != null && secondary && DragonSlayerOrigin.primary(player) == partner) continue;
            return new RacialTree.Text("trnightmare.dragon_slayer.lock.dual."
                    + (partner == null ? "unknown" : partner.id()), true);
        }
        return null;
    }

    /**
     * Does nothing when the config switch is off or the tree is not loaded. Otherwise it grants
     * every body_t1 node for which lock returns null.
     */
    public static void autoUnlock(ServerPlayer player, DragonElement element) {
        if (!DragonSlayerConfig.get().Generations.secondGenAutoUnlockBody) return;
        RacialTree tree = RacialProgressionManager.INSTANCE.get(element.treeId());
        if (tree == null) return;
        for (RacialTree.Node node : tree.nodes().values()) {
            if (!node.tags().contains(TAG_BODY_TIER_ONE)) continue;
            if (lock(player, tree, node) == null)
                RacialProgressionService.grantFree(player, tree, node.id());
        }
    }

    public static double flag(Player player, DragonElement element, String flag) {
        // Unknown elements contribute nothing, so leftover flags cannot apply.
        if (!DragonSlayerOrigin.knows(player, element)) return 0.0;
        return RacialProgressionService.flag(player, element.treeId(), flag);
    }

    public static double damageMultiplier(LivingEntity entity, DragonElement element) {
        // Non-players, and players who do not know the element, stay at 1.0. For example, a flag
        // of 0.2 plus a third-generation bonus of 0.1 gives 1.3.
        if (!(entity instanceof Player player) || !DragonSlayerOrigin.knows(player, element)) return 1.0;
        double bonus = flag(player, element, FLAG_DAMAGE);
        if (DragonSlayerOrigin.generation(player, element) == DragonSlayerOrigin.Generation.THIRD)
            bonus += Math.max(0.0, DragonSlayerConfig.get().Generations.thirdGenDamageBonus);
        return 1.0 + bonus;
    }

    public static double magiculeCost(LivingEntity entity, @Nullable ManasSkillInstance instance, double cost) {
        // Returns the cost unchanged for a non-positive cost, a null instance, a non-player, or a
        // spell with no dragon element.
        if (cost <= 0 || instance == null || !(entity instanceof Player player)) return cost;
        DragonElement element = DragonElement.ofSpell(instance.getSkillId());
        if (element == null) return cost;
        double cut = flag(player, element, FLAG_MP_COST);
        // The flag is a fractional cut: 0.25 leaves 75% of the cost, and any cut of 1.0 or more
        // gives 0.
        return cut <= 0 ? cost : cost * Math.max(0.0, 1.0 - cut);
    }

    public static double appetite(LivingEntity entity, DragonElement element, double amount) {
        if (amount <= 0 || !(entity instanceof Player player)) return amount;
        // A negative flag is clamped to 0, so the amount is never reduced. A flag of 0.5 turns 10
        // into 15.
        return amount * (1.0 + Math.max(0.0, flag(player, element, FLAG_APPETITE)));
    }
}
