/*
 * Implements a toggleable extra skill that regenerates magicules at config-driven percentages.
 * Each tick while toggled, it raises magicules by a share of the full maximum. The cap is the base
 * maximum normally, or the full maximum when the skill tag's Handled flag is set. Holding the key
 * while handled adds a further burst every 100 held ticks through the normal gain path. Acquiring
 * it costs a configured magicule amount and needs a base maximum above a configured threshold, and
 * a player who already has it cannot acquire it again.
 */
package com.github.ixrotro.trnightmare.main.extras;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.util.TRNHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class ConcentratorSkill extends Skill {
    /**
     * Read once when the class initialises, so every instance shares these values.
     */
    public static final NightmareExtraSkillConfig.Concentrator CONFIG = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).Concentrator;
    public ConcentratorSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/extra/concentrator.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity living) {
        // The Handled flag doubles the rate. A config percent of 1 gives 1% of the maximum per
        // tick, or 2% when handled.
        boolean isHandled = instance.getOrCreateTag().getBoolean("Handled");
        double mpRegen = isHandled? CONFIG.magiculeRegenPercent / 50.0 : CONFIG.magiculeRegenPercent / 100.0;
        // The rate is worked out first, but nothing is applied unless the skill is toggled on.
        if(!instance.isToggled()) return;
        IExistence existence = TensuraStorages.getExistenceFrom(living);
// Slowly regenerate magicules up to the base maximum, or the full maximum when handled.
        double cap = isHandled ? EnergyHelper.getMaxMagicule(living) : TRNHelper.getBaseMaxMagicule(living);
        if(existence.getMagicule() < cap) {
            // The step is a share of the full maximum: 100 a tick at 1% of 10000, clamped to the
            // cap, so an empty pool fills too.
            existence.setMagicule(Math.min(cap, existence.getMagicule() + EnergyHelper.getMaxMagicule(living) * mpRegen));
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Acts only on multiples of 100 held ticks (100, 200, ...) and skips tick 0 at the start
        // of a hold; every path returns true.
        if(heldTicks % 100 !=0 || heldTicks == 0) return true;
        boolean isHandled = instance.getOrCreateTag().getBoolean("Handled");
        // This always uses the doubled rate: at a percent of 1 and a maximum of 10000, each burst
        // is 200 magicules.
        double mpRegen = CONFIG.magiculeRegenPercent / 50.0;
        if(!instance.isToggled()) return true;
// Regenerate handled magicules every five seconds while held.
        if(isHandled) {
            EnergyHelper.gainMagicule(entity, EnergyHelper.getMaxMagicule(entity) * mpRegen, EnergyHelper.GainType.NORMAL);
        }
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Any non-negative mastery lets the skill tick.
        return instance.getMastery() >= 0;
    }

    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return CONFIG.mpAcquirement;
    }

    @Override
    public boolean checkAcquiringRequirement(Player player, double ep) {
        List<ManasSkill> manasSkillList = SkillAPI.getSkillsFrom(player).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList();
        // A player who has already learned the skill cannot acquire it again.
        if(manasSkillList.contains(this)) return false;
        double max = EnergyHelper.getBaseMaxMagicule(player);
        // The comparison is strictly greater, so a base maximum equal to the threshold fails.
        return max > CONFIG.epRequirement;
    }
}
