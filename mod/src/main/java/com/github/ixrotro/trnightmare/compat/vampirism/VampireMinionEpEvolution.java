/*
 * On the server, reads a vampire minion's Tensura EP and the Tensura vampire race config. For
 * every tier threshold the EP reaches, it adds that tier's stat step times a scale factor. It
 * writes each total as one additive permanent modifier under a fixed id. Because apply removes the
 * old modifier first, repeated ticks replace the bonus rather than stack it, and a drop in EP
 * lowers it. A rise in max health also heals half of the increase.
 */
package com.github.ixrotro.trnightmare.compat.vampirism;

import de.teamlapen.vampirism.entity.minion.VampireMinionEntity;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.config.race.VampireConfig;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.jetbrains.annotations.Nullable;

/**
 * Grows vampire minion max HP / attack / etc. with the minion's Tensura EP along the vampire race config tiers.
 */
public final class VampireMinionEpEvolution {

    /**
     * The fixed id lets each tick find and replace its own modifier on every attribute.
     */
    private static final ResourceLocation EP_LINE = ResourceLocation.fromNamespaceAndPath("trnightmare", "vampire_minion_ep_line");

    /** Fractions of each vampire tier's stat gain (Vampire → Overcomer → Lord → Divine) given to minions. */
    private static final double HEALTH_SCALE = 0.055;
    /**
     * Applies to attack damage, attack speed, movement speed and knockback resistance;
     * HEALTH_SCALE covers max health only.
     */
    private static final double COMBAT_SCALE = 0.18;

    private VampireMinionEpEvolution() {
    }

    public static void tick(VampireMinionEntity minion) {
        if (minion.level().isClientSide()) {
            return;
        }
        // Entities without the EP capability return before apply, so any modifier written earlier
        // stays as it was.
        if (TensuraEPCapability.getFrom(minion).isEmpty()) {
            return;
        }
        double ep = TensuraEPCapability.getEP(minion);
        VampireConfig cfg = ConfigRegistry.getConfig(VampireConfig.class);

        // The three threshold checks are separate ifs, so the steps add up. An EP at Lord level
        // but below Divine gets (Overcomer − Vampire) + (Lord − Overcomer) = Lord − Vampire, times
        // the scale. For example, with max health 20 at Vampire and 60 at Overcomer, an
        // Overcomer-level minion gains (60 − 20) × 0.055 = 2.2.
        double epOc = cfg.VampireOvercomer.epRequirement;
        double epLord = cfg.VampireLord.epRequirement;
        double epDiv = cfg.DivineVampire.epRequirement;

        double dMaxHealth = 0;
        double dAttack = 0;
        double dAttackSpeed = 0;
        double dMove = 0;
        double dKb = 0;

        if (ep >= epOc) {
            dMaxHealth += (cfg.VampireOvercomer.maxHealth - cfg.Vampire.maxHealth) * HEALTH_SCALE;
            dAttack += (cfg.VampireOvercomer.attack - cfg.Vampire.attack) * COMBAT_SCALE;
            dAttackSpeed += (cfg.VampireOvercomer.attackSpeed - cfg.Vampire.attackSpeed) * COMBAT_SCALE;
            dMove += (cfg.VampireOvercomer.movementSpeed - cfg.Vampire.movementSpeed) * COMBAT_SCALE;
            dKb += (cfg.VampireOvercomer.knockbackResistance - cfg.Vampire.knockbackResistance) * COMBAT_SCALE;
        }
        if (ep >= epLord) {
            dMaxHealth += (cfg.VampireLord.maxHealth - cfg.VampireOvercomer.maxHealth) * HEALTH_SCALE;
            dAttack += (cfg.VampireLord.attack - cfg.VampireOvercomer.attack) * COMBAT_SCALE;
            dAttackSpeed += (cfg.VampireLord.attackSpeed - cfg.VampireOvercomer.attackSpeed) * COMBAT_SCALE;
            dMove += (cfg.VampireLord.movementSpeed - cfg.VampireOvercomer.movementSpeed) * COMBAT_SCALE;
            dKb += (cfg.VampireLord.knockbackResistance - cfg.VampireOvercomer.knockbackResistance) * COMBAT_SCALE;
        }
        if (ep >= epDiv) {
            dMaxHealth += (cfg.DivineVampire.maxHealth - cfg.VampireLord.maxHealth) * HEALTH_SCALE;
            dAttack += (cfg.DivineVampire.attack - cfg.VampireLord.attack) * COMBAT_SCALE;
            dAttackSpeed += (cfg.DivineVampire.attackSpeed - cfg.VampireLord.attackSpeed) * COMBAT_SCALE;
            dMove += (cfg.DivineVampire.movementSpeed - cfg.VampireLord.movementSpeed) * COMBAT_SCALE;
            dKb += (cfg.DivineVampire.knockbackResistance - cfg.VampireLord.knockbackResistance) * COMBAT_SCALE;
        }

        // Max health is read before the modifiers change, so the gain can be measured afterwards.
        double prevMax = minion.getMaxHealth();
        apply(minion.getAttribute(Attributes.MAX_HEALTH), dMaxHealth);
        apply(minion.getAttribute(Attributes.ATTACK_DAMAGE), dAttack);
        apply(minion.getAttribute(Attributes.ATTACK_SPEED), dAttackSpeed);
        apply(minion.getAttribute(Attributes.MOVEMENT_SPEED), dMove);
        apply(minion.getAttribute(Attributes.KNOCKBACK_RESISTANCE), dKb);
        double newMax = minion.getMaxHealth();
        // Only a rise in max health on a living minion heals it, by half the gain capped at the
        // new maximum. For example, a max of 20 rising to 24 with 10 health gives 12. A drop in
        // max health is not handled here.
        if (newMax > prevMax && minion.isAlive()) {
            minion.setHealth((float) Math.min(newMax, minion.getHealth() + (newMax - prevMax) * 0.5));
        }
    }

    private static void apply(@Nullable AttributeInstance inst, double value) {
        if (inst == null) {
            return;
        }
        // The old modifier is removed first so the recalculated value replaces it. A zero or tiny
        // value leaves the attribute with no modifier at all.
        inst.removeModifier(EP_LINE);
        if (value == 0) {
            return;
        }
        // Magnitudes below 1e-6 are treated as zero, so no modifier is added for them.
        if (Math.abs(value) < 1e-6) {
            return;
        }
        // Permanent modifiers are saved, so the bonus max health is present when health loads.
        inst.addPermanentModifier(new AttributeModifier(EP_LINE, value, AttributeModifier.Operation.ADD_VALUE));
    }
}
