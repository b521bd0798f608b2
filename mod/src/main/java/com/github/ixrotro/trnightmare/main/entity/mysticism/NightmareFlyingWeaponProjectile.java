/*
 * Extends a Tensura light arrow so that it carries one weapon item. create builds it without
 * gravity, with a 200-tick life, an MP cost of zero and the given damage, and adds a dodge bypass
 * when the damage source allows it. It then stores the weapon through setWeaponStack. A one-item
 * copy of the weapon is synced to clients, while the helper is given the caller's stack.
 */
package com.github.ixrotro.trnightmare.main.entity.mysticism;

import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshGenesisWeaponHelper;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.projectile.LightArrowProjectile;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Tensura projectile carrying a single copy of the fired weapon item. */
public class NightmareFlyingWeaponProjectile extends LightArrowProjectile {
    /**
     * Defaults to ItemStack.EMPTY until setWeaponStack runs.
     */
    private static final EntityDataAccessor<ItemStack> WEAPON_STACK =
            SynchedEntityData.defineId(NightmareFlyingWeaponProjectile.class, EntityDataSerializers.ITEM_STACK);

    public NightmareFlyingWeaponProjectile(EntityType<? extends NightmareFlyingWeaponProjectile> type, Level level) {
        super(type, level);
    }

    public NightmareFlyingWeaponProjectile(Level level, LivingEntity owner) {
        super((EntityType) NightmareEntityTypes.NIGHTMARE_FLYING_WEAPON_PROJECTILE.get(), level);
        this.setOwner(owner);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(WEAPON_STACK, ItemStack.EMPTY);
    }

    public ItemStack getWeaponStack() {
        return this.entityData.get(WEAPON_STACK);
    }

    public void setWeaponStack(ItemStack stack) {
        // copyWithCount(1) syncs a separate single-item copy, so a stack of 16 shows as 1; the
        // helper gets the caller's stack as passed, not this copy.
        this.entityData.set(WEAPON_STACK, stack.copyWithCount(1));
        GilgameshGenesisWeaponHelper.storeProjectileSourceStack(this, stack);
    }

    public static NightmareFlyingWeaponProjectile create(Level level, LivingEntity owner, ItemStack weaponStack, float damage) {
        NightmareFlyingWeaponProjectile projectile = new NightmareFlyingWeaponProjectile(level, owner);
        projectile.setNoGravity(true);
        projectile.setLife(200);
        projectile.setMpCost(0.0D);
        projectile.setDamage(damage);
        // The bypass is set only when the projectile's damage source is a TensuraDamageSource; any
        // other source is left unchanged.
        if (projectile.getDamageSource() instanceof TensuraDamageSource tensura) {
            tensura.tensura$setDodgeBypass();
        }
        // Each new projectile starts this persistent-data age counter at 0.
        projectile.getPersistentData().putInt("trnightmare_treasury_age", 0);
        projectile.setWeaponStack(weaponStack);
        return projectile;
    }
}
