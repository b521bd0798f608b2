/*
 * Adjusts the boolean results of TensuraSkill's canLearnSkill and canInteractSkill after the
 * original method has returned. Entities with the projection-glass or Enkidu bind effect can never
 * learn a skill, and their interaction falls back to the race-limit check with a limit of 0.
 * Possession skills and possession magic are refused for players whose possession is blocked.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.ability.manas.ManasLineRaceHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.aspectual.illusion.PossessionMagic;
import io.github.manasmods.tensura.ability.skill.intrinsic.PossessionSkill;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = TensuraSkill.class, remap = false)
public abstract class TensuraSkillProjectionGlassMixin {

    /**
     * TensuraSkill implements this; it is called only for bound entities, so they keep just what
     * this check allows with a limit of 0.
     */
    @Shadow protected abstract boolean canActivateInRaceLimit(ManasSkillInstance instance, int limit);

    private static boolean hasBindShell(LivingEntity entity) {
        return entity.hasEffect(NightmareMobEffects.PROJECTION_GLASS)
                || entity.hasEffect(NightmareMobEffects.ENKIDU_BIND);
    }

    @ModifyReturnValue(method = "canLearnSkill", at = @At("RETURN"))
    private boolean trnightmare$projectionGlassLearn(boolean original, ManasSkillInstance instance,
                                                     LivingEntity entity) {
        // A bind effect overrides the original result, even a true one, before the possession
        // check runs.
        if (hasBindShell(entity)) return false;
        // Possession skills can't be learned while possession is blocked for this player.
        if (original && entity instanceof Player p && ManasLineRaceHelper.isPossessionBlocked(p)) {
            // The cast goes through Object because the mixin class is unrelated to the possession
            // classes at compile time; at runtime this is the TensuraSkill instance.
            Object self = this;
            if (self instanceof PossessionSkill || self instanceof PossessionMagic) {
                return false;
            }
        }
        return original;
    }

    @ModifyReturnValue(method = "canInteractSkill", at = @At("RETURN"))
    private boolean trnightmare$projectionGlassInteract(boolean original, ManasSkillInstance instance,
                                                        LivingEntity entity) {
        // The antiskill and void effects deny interaction outright, ahead of the bind fallback.
        if (entity.hasEffect(NightmareMobEffects.ARROGANZ_ANTISKILL)) return false;
        if (entity.hasEffect(NightmareMobEffects.UNLIMITED_VOID)) return false;
        if (hasBindShell(entity)) return canActivateInRaceLimit(instance, 0);
        // Possession skills can't be used while possession is blocked for this player.
        if (original && entity instanceof Player p && ManasLineRaceHelper.isPossessionBlocked(p)) {
            Object self = this;
            if (self instanceof PossessionSkill || self instanceof PossessionMagic) {
                return false;
            }
        }
        return original;
    }
}
