package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.gear.BloodWeaponItem;
import com.github.ixrotro.trnightmare.gear.FrozenWeaponItem;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Server-side, swaps the player's melee damage source for the ice source when wielding a
 * Frozen Weapon, or for the blood source when wielding a Blood Weapon.
 */
@Mixin(Player.class)
public abstract class PlayerFrozenWeaponMixin {

    /**
     * ordinal = 0 targets the first DamageSource local stored in attack.
     */
    @ModifyVariable(method = "attack(Lnet/minecraft/world/entity/Entity;)V",
                    at = @At("STORE"), ordinal = 0, remap = false)
    private DamageSource trnightmare$frozenWeaponIce(DamageSource base) {
        Player player = (Player) (Object) this;
        // Client-side attacks keep the original source; only the server swaps it.
        if (player.level().isClientSide()) return base;
        if (FrozenWeaponItem.isWieldedBy(player.getMainHandItem(), player)) {
            return FrozenWeaponItem.iceSource(player);
        }
        // The frozen check runs first, so an item matching both uses the ice source.
        if (BloodWeaponItem.isWieldedBy(player.getMainHandItem(), player)) {
            return BloodWeaponItem.bloodSource(player);
        }
        return base;
    }
}
