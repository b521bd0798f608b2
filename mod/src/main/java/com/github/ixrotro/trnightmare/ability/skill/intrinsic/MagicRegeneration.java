/*
 * Lets a player spend a key press to restore a configured amount of magicule, capped at their
 * maximum magicule attribute, and then puts the skill on cooldown. Mastered instances restore a
 * larger configured amount. The skill can be learned only once, and only when the new EP exceeds a
 * configured threshold.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class MagicRegeneration extends Skill {
    public MagicRegeneration() {
        super(Skill.SkillType.INTRINSIC);
    }

    /**
     * Returns the MagicRegeneration config section, or the default instance when the config or
     * section is null.
     */
    private static NightmareIntrinsicSkillConfig.MagicRegeneration cfg() {
        NightmareIntrinsicSkillConfig root =
                ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        if (root != null && root.MagicRegeneration != null) {
            return root.MagicRegeneration;
        }
        return FALLBACK;
    }

    private static final NightmareIntrinsicSkillConfig.MagicRegeneration FALLBACK =
            new NightmareIntrinsicSkillConfig.MagicRegeneration();

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/magicule_regeneration.png");
    }

    public double learningCost() {
        return cfg().epAcquirement;    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Compares each learned instance's skill to this one, so a player who already has the
        // skill cannot acquire it again, whatever their EP.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this)) {
            return false;
        } else {
            return newEP > cfg().meetEpThreshold;
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Non-player entities get no effect and no cooldown from pressing.
        if (entity instanceof Player player) {
            TensuraPlayerCapability.getFrom(player).ifPresent((cap) -> {
                double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                double regen = instance.isMastered(entity) ? cfg().regenAmountMastered
                        : cfg().regenAmount;
                // Clamped at the maximum: with a max of 1000, current 950 and regen 100, magicule
                // becomes 1000, not 1050.
                cap.setMagicule(Math.min(cap.getMagicule() + regen, maxMP));
            });

            // The cooldown and sync run outside ifPresent, so they still happen when the player
            // has no capability and nothing was restored.
            SkillInstanceCompat.setCooldownForInstance(instance, cfg().cooldownTicks);
            TensuraPlayerCapability.sync(player);
        }
    }
}
