package com.github.ixrotro.trnightmare.entity.mysticism;

import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshGenesisWeaponHelper;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.enchantment.TensuraEnchantmentHelper;
import io.github.manasmods.tensura.entity.projectile.LightArrowProjectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Flying weapon projectile built on TenSura's {@link LightArrowProjectile}. It carries a single weapon itemstack for
 * rendering and, when explicitly opted in, runs that weapon's hit callbacks and TenSura enchantment hooks on entity hits.
 */
public class NightmareFlyingWeaponProjectile extends LightArrowProjectile {
    /**
     * Synced so clients can render the carried weapon. It stays the empty stack until
     * setWeaponStack runs, so it is not null.
     */
    private static final EntityDataAccessor<ItemStack> WEAPON_STACK = SynchedEntityData.defineId(NightmareFlyingWeaponProjectile.class, EntityDataSerializers.ITEM_STACK);

    /** Save key for the weapon-effects opt-in flag. */
    private static final String TAG_WEAPON_EFFECTS = "TrnightmareWeaponEffectsOnHit";

    /**
     * Opt-in switch; only projectiles created with this enabled run equipment callbacks or enchantment hooks.
     */
    private boolean weaponEffectsOnHit;
    /** Guards against re-entry while weapon callbacks are running. */
    private boolean applyingWeaponEffects;

    public NightmareFlyingWeaponProjectile(EntityType<? extends NightmareFlyingWeaponProjectile> type, Level level) {
        super(type, level);
    }

    public NightmareFlyingWeaponProjectile(Level level, LivingEntity owner) {
        super(NightmareEntityTypes.NIGHTMARE_FLYING_WEAPON_PROJECTILE.get(), level);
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

    /**
     * Stores exactly one copy of the weapon in the synced data and records the original stack as the projectile's
     * source stack.
     */
    public void setWeaponStack(ItemStack stack) {
        // This is a one-item copy, so later changes to the caller's stack never reach the rendered
        // or hit-applied weapon, and a stack of 16 still shows as one.
        this.entityData.set(WEAPON_STACK, stack.copyWithCount(1));
        // The original stack is recorded as the source, not the synced copy.
        GilgameshGenesisWeaponHelper.storeProjectileSourceStack(this, stack);
    }

    public boolean isWeaponEffectsOnHit() {
        return this.weaponEffectsOnHit;
    }

    public void setWeaponEffectsOnHit(boolean weaponEffectsOnHit) {
        this.weaponEffectsOnHit = weaponEffectsOnHit;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putBoolean(TAG_WEAPON_EFFECTS, this.weaponEffectsOnHit);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // A missing key reads as false, so a projectile saved without the flag loads with weapon
        // effects off.
        this.weaponEffectsOnHit = compound.getBoolean(TAG_WEAPON_EFFECTS);
    }

    @Override
    public ItemStack getWeaponItem() {
        // Only opted-in projectiles expose their carried weapon; all others keep the default.
        if (this.weaponEffectsOnHit) {
            ItemStack weaponStack = this.getWeaponStack();
            // An empty carried stack falls back to the default weapon item even when opted in.
            if (!weaponStack.isEmpty()) return weaponStack;
        }
        return super.getWeaponItem();
    }

    @Override
    protected boolean dealDamage(Entity target) {
        // Base damage is applied first and the weapon hooks run after it. Its result is returned
        // unchanged.
        boolean hurt = super.dealDamage(target);
        // Server side only, no re-entry; runs whether or not the hit actually dealt damage.
        if (!this.weaponEffectsOnHit || this.applyingWeaponEffects || !(this.level() instanceof ServerLevel serverLevel)) return hurt;
        this.applyingWeaponEffects = true;
        try {
            this.applyWeaponEffects(serverLevel, target, hurt);
        } finally {
            this.applyingWeaponEffects = false;
        }
        return hurt;
    }

    /**
     * Runs the carried weapon's hit callbacks and TenSura enchantment hooks using the projectile's own damage source
     * and damage amount.
     */
    private void applyWeaponEffects(ServerLevel serverLevel, Entity target, boolean landedDamage) {
        ItemStack weaponStack = this.getWeaponStack();
        if (weaponStack.isEmpty()) return;
        // Nothing runs unless getOwner is a LivingEntity and the target is living.
        if (!(this.getOwner() instanceof LivingEntity owner) || !(target instanceof LivingEntity livingTarget) || target.getType() == EntityType.ENDERMAN) return;

        DamageSource damageSource = this.getDamageSource();
        float damage = this.getDamage();
        // Damage callbacks only when the hit landed; after-attack hooks always fire.
        if (landedDamage) {
            weaponStack.getItem().hurtEnemy(weaponStack, livingTarget, owner);
            // interactLivingEntity needs a Player, so only player owners trigger it, and only
            // while the target is still alive after the hit.
            if (owner instanceof Player opponentPlayer && livingTarget.isAlive()) {
                weaponStack.getItem().interactLivingEntity(weaponStack, opponentPlayer, livingTarget, InteractionHand.MAIN_HAND);
            }
            TensuraEnchantmentHelper.doAdditionalAfterDamage(serverLevel, livingTarget, owner, damageSource, weaponStack, damage);
        }
        TensuraEnchantmentHelper.doAdditionalAfterAttack(serverLevel, livingTarget, owner, damageSource, weaponStack, damage);
    }

    /**
     * Builds and configures a weapon projectile for {@code level} with the given launch {@code damage}.
     */
    public static NightmareFlyingWeaponProjectile create(Level level, LivingEntity owner, ItemStack weaponStack, float damage) {
        NightmareFlyingWeaponProjectile projectile = new NightmareFlyingWeaponProjectile(level, owner);
        projectile.setNoGravity(true);
        projectile.setLife(200);
        // No MP cost for this projectile.
        projectile.setMpCost(0.0d);
        projectile.setDamage(damage);
        // The weapon's hits cannot be dodged.
        if (projectile.getDamageSource() instanceof TensuraDamageSource tensuraDamageSource) {
            tensuraDamageSource.tensura$setDodgeBypass();
        }
        // Treasury age starts at zero on creation.
        projectile.getPersistentData().putInt("trnightmare_treasury_age", 0);
        // Weapon effects stay off here. Callers must call setWeaponEffectsOnHit(true) to enable
        // them.
        projectile.setWeaponStack(weaponStack);
        return projectile;
    }
}
