/*
 * When the skill key is pressed, the player's magicule rises by a configured amount, capped at the
 * player's max magicule attribute, and the skill is then put on cooldown and the capability is
 * synced. Mastered instances use a separate regeneration amount. Entities that are not players are
 * ignored. Costs and thresholds come from the intrinsic skill config, with a default-constructed
 * section used when it is absent.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class MagicRegeneration extends Skill {
    private static final NightmareIntrinsicSkillConfig.MagicRegeneration FALLBACK = new NightmareIntrinsicSkillConfig.MagicRegeneration();

    /**
     * Read on every call, falling back to the shared default section when the config or its
     * MagicRegeneration entry is missing.
     */
    private static NightmareIntrinsicSkillConfig.MagicRegeneration cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return (root != null && root.MagicRegeneration != null) ? root.MagicRegeneration : FALLBACK;
    }

    public MagicRegeneration() {
        super(SkillType.INTRINSIC);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/magicule_regeneration.png");
    }

    public double learningCost() {
        return cfg().epAcquirement;
    }

    public boolean meetEPRequirement(Player entity, double newEP){
        // The comparison is strict, so EP exactly equal to the threshold is not enough.
        return newEP > cfg().meetEpThreshold;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if(entity instanceof Player player) {
            // If the player has no capability, no magicule is added, but the cooldown and sync
            // below still run because they sit outside this lambda.
            TensuraPlayerCapability.getFrom(player).ifPresent((c) -> {
                double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                // mastery-branched: mastered instances use a separate regen amount.
                double regen = instance.isMastered(entity)
                        ? cfg().regenAmountMastered
                        : cfg().regenAmount;
                // The sum is capped at the max magicule attribute. For example, 80 current
                // magicule plus 50 regen against a max of 100 gives min(130, 100) = 100.
                c.setMagicule(Math.min(c.getMagicule() + regen, maxMP));
            });
            // The cooldown is applied on every press, even when the player was already at full
            // magicule.
            SkillInstanceCompat.setCooldownForInstance(instance, cfg().cooldownTicks);
            TensuraPlayerCapability.sync(player);
        }

    }
}
