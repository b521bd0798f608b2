/*
 * Supplies the Golem Sight glow color when getGlowColor has produced no color, with -1 meaning
 * none. Any color already chosen stands unchanged, so this hook only fills otherwise uncolored
 * entities.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.client.golemancy.GolemSightClient;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.tensura.ability.SkillClientUtils;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Applies the Golem Sight glow color when no other glow color applies.
 */
@Mixin(value = SkillClientUtils.class, remap = false)
public class SkillClientUtilsGolemSightMixin {

    @ModifyReturnValue(
            method = "getGlowColor(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/entity/Entity;)I",
            at = @At("RETURN"), remap = false)
    private static int trnightmare$golemSight(int original, Player player, Entity entity) {
        // A non-negative-one result is treated as a color set elsewhere and passed through.
        if (original != -1) return original;
        // Both the viewing player and the entity go to GolemSightClient, whose answer, -1
        // included, becomes the result.
        return GolemSightClient.color(player, entity);
    }
}
