/*
 * Maps a Deliverer mode index to its label, OP cost and action, and limits which indices are
 * reachable by tier and form. count and next keep cycling inside the current mode count. id, cost
 * and press each switch on the same index and swap in the form variant while the form is on. id
 * reads only the instance's form tag, while cost and press ask formActive with the user as well.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.deliverer;

import com.github.ixrotro.trnightmare.config.ability.skill.DelivererConfig;
import com.github.ixrotro.trnightmare.item.CoreflameItem;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.world.entity.LivingEntity;

/**
 * The mode table for the Deliverer skill. Press routing only - the modes themselves live in
 * {@link DelivererCombat}, {@link DelivererRoad} and {@link DelivererAuthorities}.
 */
public final class DelivererModes {

    /**
     * Indices 5, 6 and 7 all reach the default branch of each switch; with count at MAX, mode
     * minus FLAMES gives authority slots 0 to 2.
     */
    public static final int ONE = 0, TWO = 1, THREE = 2, CHARIOT = 3, GIFT = 4, FLAMES = 5, MAX = 8;

    private DelivererModes() {}

    /** How many modes this player's Deliverer has right now. */
    public static int count(ManasSkillInstance instance) {
        int tier = DelivererCombat.tier(instance);
        // Tier 0 or 1 offers modes 0 to 2, tier 2 adds CHARIOT, and tier 3 or higher adds GIFT and
        // FLAMES (6), or all eight while the form tag is set.
        if (tier <= 1) return 3;
        if (tier == 2) return 4;
        return DelivererCombat.formActiveTag(instance) ? MAX : 6;
    }

    public static int next(ManasSkillInstance instance, int mode, boolean reverse) {
        int count = count(instance);
        // floorMod wraps both ways: with count 3, mode 0 reversed gives -1 and becomes 2, and mode
        // 2 forward gives 3 and becomes 0; a stale mode 7 with count 4 goes forward to 8 mod 4 =
        // 0.
        return Math.floorMod(mode + (reverse ? -1 : 1), count);
    }

    /** The mode label, one per mode, resolved under the active form. */
    public static String id(ManasSkillInstance instance, int mode) {
        boolean form = DelivererCombat.formActiveTag(instance);
        switch (mode) {
            case ONE: return form ? "deliverer.bloodthorn_ferry" : "deliverer.let_there_be_light";
            case TWO: return form ? "deliverer.soulscorch_edict" : "deliverer.beginning_of_the_end";
            case THREE: return form ? "deliverer.stardeath_verdict" : "deliverer.bears_the_world";
            case CHARIOT: return "deliverer.sun_chariot";
            case GIFT: return "deliverer.gift_of_fire";
            default:
                if (!form) return "deliverer.kindle";
                // Outside the form all three indices read as kindle; inside it, modes 5 to 7 each
                // name the titan in their own slot.
                CoreflameItem.Titan on = DelivererAuthorities.slot(instance, mode - FLAMES);
                return on == null ? "deliverer.authority.none" : "deliverer.authority." + on.id;
        }
    }

    /** The OP cost of a mode: the form patterns pay the form price, plain patterns the plain one. */
    public static double cost(LivingEntity user, ManasSkillInstance instance, int mode) {
        DelivererConfig cfg = DelivererConfig.get();
        boolean form = DelivererCombat.formActive(instance, user);
        switch (mode) {
            case ONE: return form ? cfg.ferryCost : cfg.lightCost;
            case TWO: return form ? cfg.edictCost : cfg.beginningCost;
            // The plain third pattern is the transform, and the plain default is kindle; both are
            // free here.
            case THREE: return form ? cfg.verdictCost : 0D;
            case CHARIOT: return cfg.chariotCost;
            case GIFT: return cfg.giftCost;
            default: return form ? cfg.authorityCost : 0D;
        }
    }

    /** Press the selected Deliverer pattern. Server-side only. */
    public static void press(Skill skill, ManasSkillInstance instance, LivingEntity user, int mode) {
        // Only the server runs patterns, and a negative mastery blocks every press.
        if (user.level().isClientSide() || instance.getMastery() < 0) return;
        // A stored mode that is no longer reachable, such as 4 after the count falls to 3, does
        // nothing instead of running a hidden pattern.
        if (mode >= count(instance)) return;
        boolean form = DelivererCombat.formActive(instance, user);
        switch (mode) {
            case ONE:
                if (form) DelivererCombat.ferry(skill, instance, user); else DelivererCombat.light(skill, instance, user);
                return;
            case TWO:
                if (form) DelivererCombat.edict(skill, instance, user); else DelivererCombat.beginning(skill, instance, user);
                return;
            case THREE:
                if (form) DelivererCombat.verdict(skill, instance, user); else DelivererCombat.transform(skill, instance, user);
                return;
            case CHARIOT: DelivererRoad.chariot(skill, instance, user); return;
            case GIFT: DelivererAuthorities.gift(skill, instance, user); return;
            default:
                if (form) DelivererAuthorities.cast(skill, instance, user, mode); else DelivererAuthorities.kindle(instance, user);
        }
    }
}
