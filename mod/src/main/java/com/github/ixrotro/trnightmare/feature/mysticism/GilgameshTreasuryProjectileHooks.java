/*
 * Server-side hooks that limit the life of treasury shots, found by resolving each projectile's
 * source stack and checking that it is marked as a treasury shot. The tick hook counts an age kept
 * in persistent data, and the impact hook removes the shot on its first impact event.
 */
package com.github.ixrotro.trnightmare.feature.mysticism;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class GilgameshTreasuryProjectileHooks {
    /**
     * Persistent-data key shared with the projectile helper, which writes 0 here at spawn.
     */
    public static final String TAG_TREASURY_AGE = "trnightmare_treasury_age";

    private GilgameshTreasuryProjectileHooks() {}

    @SubscribeEvent
    public static void onProjectileTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Projectile projectile) || projectile.level().isClientSide()) {
            return;
        }
        ItemStack weapon = GilgameshGenesisWeaponHelper.resolveProjectileSourceStack(projectile);
        if (weapon.isEmpty() || !GilgameshGenesisWeaponHelper.isTreasuryShot(weapon)) {
            return;
        }
        projectile.setNoGravity(true);
        // A missing key reads as 0, so a shot without the tag starts counting at 1 here.
        int age = projectile.getPersistentData().getInt(TAG_TREASURY_AGE) + 1;
        projectile.getPersistentData().putInt(TAG_TREASURY_AGE, age);
        // The shot is removed at 200 ticks, or as soon as it touches a block or the ground, rather
        // than resting there.
        if (age >= MAX_LIFE_TICKS || projectile.horizontalCollision || projectile.verticalCollision || projectile.onGround()) {
            projectile.discard();
        }
    }

    public static final int MAX_LIFE_TICKS = 200;

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        if (projectile.level().isClientSide()) {
            return;
        }
        ItemStack weapon = GilgameshGenesisWeaponHelper.resolveProjectileSourceStack(projectile);
        if (weapon.isEmpty() || !GilgameshGenesisWeaponHelper.isTreasuryShot(weapon)) {
            return;
        }
        // Any impact removes the shot, whether it hit an entity or a block.
        projectile.discard();
    }
}
