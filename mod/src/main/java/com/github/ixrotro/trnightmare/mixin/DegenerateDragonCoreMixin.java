/*
 * Intercepts the Degenerate skill's press handler before its body runs. On the server, in mode 1,
 * for a player, it asks DragonCoreSynthesisHelper to synthesize the held core. Only when that
 * succeeds does it read the Degenerate config, set the synthesize cooldown and cancel the original
 * press, so every other case falls through to the normal behavior.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.feature.dragon.DragonCoreSynthesisHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.unique.DegenerateSkill;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Degenerate — synthesize a held Dragon Core (per {@link DragonCoreSynthesisHelper}) and
 * apply the synthesize cooldown instead of the normal press behavior.
 */
@Mixin(value = DegenerateSkill.class, remap = false)
public class DegenerateDragonCoreMixin {

    @Inject(method = "onPressed", at = @At("HEAD"), cancellable = true, remap = false)
    private void trnightmare$synthesizeHeldDragonCore(ManasSkillInstance instance,
                                                      LivingEntity entity,
                                                      int keyNumber,
                                                      int mode,
                                                      CallbackInfo ci) {
        // The mode, client-side and non-player cases return without touching ci, so the original
        // onPressed runs unchanged.
        if (mode != 1 || entity.level().isClientSide() || !(entity instanceof Player player)) {
            return;
        }
        // A failed synthesis also returns early, so no cooldown is spent and the default press
        // still runs.
        if (!DragonCoreSynthesisHelper.trySynthesizeHeldCore(player)) {
            return;
        }
        UniqueSkillConfig.Degenerate cfg =
                ConfigRegistry.getConfig(UniqueSkillConfig.class)
                        .Degenerate;
        // A mastered instance gets the mastered synthesize cooldown, and any other instance gets
        // the base value.
        int cd = instance.isMastered(entity) ? cfg.synthesizeCooldownMastered : cfg.synthesizeCooldown;
        // The cooldown is written for mode 1, the same mode checked at the top.
        SkillInstanceCompat.setCoolDown(instance, cd, 1);
        // Cancelling only after the cooldown is set stops the original press from also acting on
        // the same key press.
        ci.cancel();
    }
}
