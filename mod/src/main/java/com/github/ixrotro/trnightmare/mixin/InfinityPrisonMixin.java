/*
 * Lets player attackers cut short two damage hooks of Tensura's Infinity Prison skill. Both
 * injections run at the head of the hooked method. When the attacker qualifies, they set the
 * return value to true, which cancels the rest of the skill's own handling. A player qualifies by
 * having the Magical Eye intrinsic skill in a skill slot or by holding the World Sword in either
 * hand. Both hooks share the two private checks.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.NightmareTools;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.unique.InfinityPrisonSkill;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = InfinityPrisonSkill.class, priority = 11)
public class InfinityPrisonMixin {

    @Inject(method = "onBeingDamaged", at = @At("HEAD"), cancellable = true, remap = false)
    private void trnightmare$onBeingDamagedHead(ManasSkillInstance instance, LivingEntity entity, DamageSource damageSource, float amount, CallbackInfoReturnable<Boolean> cir) {
        final Entity attacker = damageSource.getEntity();
        // Damage with no source entity or a non-player source falls through to the skill's normal
        // logic.
        if(!(attacker instanceof Player player)) return;
        if(isBypassSkill(player) || isHoldingAsuraSword(player))
            cir.setReturnValue(true);
        
    }

    @Inject(method = "onTakenDamage", at = @At("HEAD"), cancellable = true, remap = false)
    private void trnightmare$onTakenDamageHead(ManasSkillInstance instance, LivingEntity owner, DamageSource damageSource, Changeable<Float> amount, CallbackInfoReturnable<Boolean> cir) {
        final Entity attacker = damageSource.getEntity();
        // This applies the same attacker test as onBeingDamaged, so the two hooks always agree on
        // who gets past the skill.
        if(!(attacker instanceof Player player)) return;
        if(isBypassSkill(player) || isHoldingAsuraSword(player))
            cir.setReturnValue(true);
    }

    /**
     * This compares item identity against the registered item, so any stack of that item counts,
     * whatever its size or data.
     */
    private static boolean isHoldingAsuraSword(Player player) {
        return player.getMainHandItem().getItem() == NightmareTools.THE_WORLD_SWORD.get()
                || player.getOffhandItem().getItem() == NightmareTools.THE_WORLD_SWORD.get();
    }

    private static boolean isBypassSkill(Player player) {
        return TensuraSkillCompat.isSkillInSlot(player, IntrinsicSkills.MAGICAL_EYE.get());
    }
}
