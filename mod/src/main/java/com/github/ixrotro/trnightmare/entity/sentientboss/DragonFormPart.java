/*
 * Provides one extra hitbox of the flying boss that stands in for its parent. The hitbox can be
 * clicked only while the parent reports dragonForm(), and it passes damage and pick results on to
 * the parent. The hitbox has no synced data or saved state of its own, and it is never saved with
 * the world.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;

public class DragonFormPart
extends PartEntity<AbstractTrFlyingSentientBossEntity> {
    private EntityDimensions size;

    public DragonFormPart(AbstractTrFlyingSentientBossEntity parent, float width, float height) {
        super(parent);
        this.size = EntityDimensions.scalable(width, height);
        this.refreshDimensions();
    }

    public void resize(float width, float height) {
        // Rebuilds the dimensions only when width or height moves by more than 0.01, so repeated
        // calls with the same size skip refreshDimensions.
        if (Math.abs(this.size.width() - width) > 0.01f || Math.abs(this.size.height() - height) > 0.01f) {
            this.size = EntityDimensions.scalable(width, height);
            this.refreshDimensions();
        }
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    protected void readAdditionalSaveData(CompoundTag compound) {
    }

    protected void addAdditionalSaveData(CompoundTag compound) {
    }

    public boolean isPickable() {
        return this.getParent().dragonForm();
    }

    @Nullable
    public ItemStack getPickResult() {
        return this.getParent().getPickResult();
    }

    public boolean hurt(DamageSource source, float amount) {
        // Damage reaches the parent only if this part is not immune to the source; the result is
        // whether the parent accepted the hit.
        return !this.isInvulnerableTo(source) && this.getParent().hurt(source, amount);
    }

    public boolean is(Entity entity) {
        // Treats the part and its parent as the same entity for identity checks.
        return this == entity || this.getParent() == entity;
    }

    public boolean shouldBeSaved() {
        return false;
    }

    public EntityDimensions getDimensions(Pose pose) {
        return this.size;
    }
}
