/*
 * Hooks the ends of PossessionSkill.summonBody and possess to adjust nuclear state through
 * NuclearDamageHelper. After summonBody, the body that findAbandonedBody locates for the player
 * receives the player's nuclear state via detachPlayerNuclearToBody. After possess,
 * stripNuclearMaxHp is applied to the player.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.util.damage.NuclearDamageHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.intrinsic.PossessionSkill;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PossessionSkill.class)
public class PossessionSkillNuclearBodyMixin {
    @Inject(method = "summonBody", at = @At("RETURN"), remap = false)
    private static void trnightmare$moveNuclearDebuffToSummonedBody(ManasSkillInstance instance, Player player, double ep, int bodyDespawnTick, CallbackInfo ci) {
        LivingEntity body = NuclearDamageHelper.findAbandonedBody(player);
        // When the helper finds no body, nothing is moved and the player's state stays as it was.
        if (body != null) {
            NuclearDamageHelper.detachPlayerNuclearToBody(player, body);
        }
    }

    @Inject(method = "possess", at = @At("RETURN"), remap = false)
    private static void trnightmare$stripNuclearDebuffOnNewBody(ManasSkillInstance instance, Player player, IExistence existence, LivingEntity target, double maxAttack, double maxHealth, CallbackInfo ci) {
        NuclearDamageHelper.stripNuclearMaxHp(player);
    }
}
