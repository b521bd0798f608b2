/*
 * Adjusts two static steps of PrayingPathBlockEntity. The random roll in getRandomSpiritLevel is
 * divided down for holders of SLEIGH_BEGGY. grantSpiritMagic additionally teaches the FUSION extra
 * skill when a Lord-level spirit is granted on the server.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.config.ability.skill.SleighBeggyConfig;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.block.entity.PrayingPathBlockEntity;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PrayingPathBlockEntity.class, remap = false)
public abstract class PrayingPathFusionMixin {
    /**
     * Rewrites the first float stored in getRandomSpiritLevel. With a multiplier of 2, a roll of
     * 0.8 becomes 0.4. Any configured multiplier below 1 is clamped to 1, so the roll is never
     * divided by less than 1.
     */
    @ModifyVariable(method = "getRandomSpiritLevel", at = @At("STORE"), ordinal = 0)
    private static float trnightmare$belovedChild(float roll, Player player) {
        if (SkillUtils.hasSkill(player, (ManasSkill) UniqueSkills.SLEIGH_BEGGY.get())) {
            return roll / (float) Math.max(1.0D, SleighBeggyConfig.get().spiritChanceMultiplier);
        }
        return roll;
    }

    @Inject(method = "grantSpiritMagic", at = @At("TAIL"))
    private static void trnightmare$grantFusion(Player player, Element elemental, SpiritualMagic.SpiritLevel level, CallbackInfo ci) {
        // Only the server teaches the skill, and the hasSkill check avoids learning FUSION again
        // for a player who already has it.
        if (level == SpiritualMagic.SpiritLevel.LORD && !player.level().isClientSide()) {
            if (!SkillUtils.hasSkill(player, (ManasSkill) ExtraSkills.FUSION.get())) {
                SkillHelper.learnSkill(player, (ManasSkill) ExtraSkills.FUSION.get());
            }

            return;
        }
    }
}
