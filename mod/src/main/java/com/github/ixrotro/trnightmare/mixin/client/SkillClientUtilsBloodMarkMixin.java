/*
 * Falls back to the blood-mark color when getGlowColor has produced no color, with -1 meaning
 * none. Any color already chosen is returned unchanged, so the mark only fills the gap.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.client.event.BloodRiteClient;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.tensura.ability.SkillClientUtils;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Colors blood-marked entities when no other glow color applies.
 */
@Mixin(value = SkillClientUtils.class, remap = false)
public class SkillClientUtilsBloodMarkMixin {

    @ModifyReturnValue(
            method = "getGlowColor(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/entity/Entity;)I",
            at = @At("RETURN"), remap = false)
    private static int trnightmare$bloodMark(int original, Player player, Entity entity) {
        // -1 is the no-color value; anything else is kept.
        if (original != -1) return original;
        // The result of markColor is returned as is, so a -1 from it leaves the entity with no
        // glow color.
        return BloodRiteClient.markColor(entity);
    }
}
