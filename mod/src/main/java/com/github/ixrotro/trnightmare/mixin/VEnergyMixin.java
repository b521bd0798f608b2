package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.MetatronSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.SuryaSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.TenebrosumSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.CarnationSkill;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Energy-cost hooks for {@code EnergyHelper.isOutOfEnergy}:
 *
 * <ul>
 *   <li>Concentrator: magicule cost scaled by 0.66.</li>
 *   <li>Metatron/Surya: magicule cost scaled by the configured percentage once the spiritron
 *       requirement is met.</li>
 *   <li>Wisdom ego: magicule cost halved.</li>
 *   <li>{@link TenebrosumSkill#shareTenebrosum} while toggled: the cost becomes 0 when it can be
 *       shared.</li>
 *   <li>The checked entity may be replaced by {@link CarnationSkill#shareFamilyCarnation}.</li>
 * </ul>
 */
@Mixin(EnergyHelper.class)
public class VEnergyMixin {

    /**
     * Rewrites the magicule cost argument before the body of isOutOfEnergy reads it.
     */
    @ModifyVariable(
            method = "isOutOfEnergy(Lnet/minecraft/world/entity/LivingEntity;DD)Z",
            at = @At("HEAD"),
            argsOnly = true,
            name = "arg3",
            remap = false
    )
    private static double trnightmare$MagiculeCost(double original, LivingEntity entity, double apCost, double mpCost) {
        double cost = original;
        // Reductions multiply. For example, cost 100 with Concentrator and Wisdom gives 100 × 0.66
        // × 0.5 = 33.
        if (SkillUtils.hasSkill(entity, ExtraSkills.CONCENTRATOR.get())) cost *= 0.66;
        if (SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.METATRON.get()).isPresent()
                && SpiritronHelper.currentSpiritrons(entity) >= MetatronSkill.CONFIG.spReduceRequirement) {
            // The config value is a percentage of the cost kept. 40 leaves 40%, and 100 leaves the
            // cost unchanged. Dividing by 100.0 keeps this in floating point.
            cost *= MetatronSkill.CONFIG.reducedMagiculeCost / 100.0;
        }
        if (SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.SURYA.get()).isPresent()
                && SpiritronHelper.currentSpiritrons(entity) >= SuryaSkill.CONFIG.spReduceRequirement) {
            cost *= SuryaSkill.CONFIG.reducedMagiculeCost / 100.0;
        }
        // Wisdom ego: cast costs halved.
        if (EgoAPI.getFrom(entity).getEgos().stream()
                .anyMatch(inst -> inst.getEgo() == PersonalityRegistry.WISDOM.get())) {
            cost *= 0.5;
        }
        // Tenebrosum: negate the entire cost.
        if (SkillUtils.isSkillToggled(entity, UltimateSkills.TENEBROSUM.get())
                && TenebrosumSkill.shareTenebrosum(entity, mpCost, apCost)) {
            // Zero wins over every reduction applied above.
            return 0;
        }
        return cost;
    }

    /**
     * No name is given, so this targets the only LivingEntity argument.
     */
    @ModifyVariable(
            method = "isOutOfEnergy(Lnet/minecraft/world/entity/LivingEntity;DD)Z",
            at = @At("HEAD"),
            argsOnly = true,
            remap = false
    )
    private static LivingEntity trnightmare$TargetSource(LivingEntity entity) {
        // The returned entity is the one whose energy isOutOfEnergy checks.
        return CarnationSkill.shareFamilyCarnation(entity);
    }
}
