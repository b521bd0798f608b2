/*
 * Held skill for praying: while held, movement speed drops to zero, and every 100 held ticks, if
 * energy allows, it adds spiritrons scaled by named subordinates. It can be acquired once, and
 * only by an entity that already has spiritrons. Costs come from the Prayer config section.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.skill.unique.FaithHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.ego.personalities.NunEgo;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class PrayerSkill extends Skill {

    private static final NightmareExtraSkillConfig.Prayer CONFIG = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).Prayer;

    public PrayerSkill() {
        super(SkillType.EXTRA);
        // ADD_MULTIPLIED_TOTAL with -1 multiplies final speed by 1 + (-1) = 0, so the holder
        // cannot walk while it is held.
        addHeldAttributeModifier(Attributes.MOVEMENT_SPEED, ResourceLocation.fromNamespaceAndPath("trnightmare", "praying"), -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Already learned means it is never offered again.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this))
            return false;
        return SpiritronHelper.hasSpiritrons(entity);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return CONFIG.mpCost;
    }

    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return CONFIG.mpAcquirement;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity living, int heldTicks, int mode) {
        // Fires at ticks 100, 200 and so on, 5 seconds apart at 20 ticks per second; tick 0 is
        // excluded so a short tap gives nothing, and energy is checked only on these ticks.
        if (heldTicks % 100 == 0 && heldTicks != 0 && !EnergyHelper.isOutOfEnergy(living, instance, mode)) {
            // Capped before the doublings: 4 named subordinates × spPerSub 5 = 20, limited by
            // spMax; with spMax 50, a stage-2 nun and an owner with grace management reach 50 × 2
            // × 2 = 200.
            int boost = Math.min(EvolutionCondition.getNamedSubordinateCount(living) * CONFIG.spPerSub, CONFIG.spMax);
            if (NunEgo.hasNunStage(living, 2)) boost *= 2;
            net.minecraft.world.entity.LivingEntity owner = SubordinateHelper.getSubordinateOwner(living);
            if (owner != null && FaithHelper.hasGraceManagement(owner)) boost *= 2;
            SpiritronHelper.increaseCurrent(living, boost);
        }
        return true;
    }
}
