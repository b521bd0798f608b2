/*
 * Lets a held rebirth essence take over the Lust skill's key press: on a mode 2 press by a player
 * whose ego data has an entry for this skill instance, the skill's own handling is cancelled and
 * the item is triggered instead.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.item.RebirthEssenceItem;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.unique.LustSkill;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LustSkill.class, priority = 917, remap = false)
public class LustSkillMixin {
    @Inject(method = "onPressed", at = @At(value = "HEAD"), cancellable = true)
    private static void trnightmare$onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode, CallbackInfo ci) {
        // Any other mode returns without cancelling, so the unmodified skill runs.
        if (mode != 2) return;
        if (!(entity instanceof Player player)) return;
        if (EgoAPI.getFrom(entity).getEgo(instance).isPresent() && entity.getMainHandItem().getItem() == NightmareMobDrops.REBIRTH_ESSENCE.get()) {
            // Cancelling at the head stops the skill's original onPressed body from running.
            ci.cancel();
            RebirthEssenceItem item = (RebirthEssenceItem) entity.getMainHandItem().getItem();
            item.trigger(entity.level(), player,  entity.getUsedItemHand());
        }
    }
}
