/*
 * Overrides getGlowColor's result with the Punitive Domination color whenever
 * PunitiveDominationGlow returns one for this player and entity. Otherwise the incoming value is
 * passed through unchanged.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.client.PunitiveDominationGlow;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.tensura.ability.SkillClientUtils;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Punitive Domination's glow color; it takes precedence over any other
 * glow color when present.
 */
@Mixin(value = SkillClientUtils.class, remap = false)
public class SkillClientUtilsPunitiveMixin {

    @ModifyReturnValue(
            method = "getGlowColor(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/entity/Entity;)I",
            at = @At("RETURN"), remap = false)
    private static int trnightmare$punitiveGlow(int original, Player player, Entity entity) {
        // The lookup runs on every call, even when a color has already been chosen, because a
        // punitive color replaces it.
        int punitive = PunitiveDominationGlow.getColor(player, entity);
        // -1 from the lookup means no punitive color, in which case the incoming value, -1
        // included, is returned.
        return punitive != -1 ? punitive : original;
    }
}
