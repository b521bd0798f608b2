package com.github.ixrotro.trnightmare.feature.nation.siege;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The tower's walkable deck: a thin, collidable {@link PartEntity} that {@link SiegeTowerEntity} keeps
 * positioned on top of its body. Picking and damage are forwarded to the parent tower, and the part is
 * never saved on its own.
 */
public class SiegeTowerDeck extends PartEntity<SiegeTowerEntity> {
    private final EntityDimensions size;

    /**
     * Size is set before refreshDimensions because getDimensions reads it.
     */
    public SiegeTowerDeck(SiegeTowerEntity parent, float width, float height) {
        super(parent);
        this.size = EntityDimensions.scalable(width, height);
        this.refreshDimensions();
    }

    /**
     * The part keeps no synced data and no saved state of its own.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
    }

    @Override
    public boolean canBeCollidedWith() {
        return true;
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public @Nullable ItemStack getPickResult() {
        return getParent().getPickResult();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The part's own invulnerability is checked first. Real damage lands on the tower.
        return !this.isInvulnerableTo(source) && this.getParent().hurt(source, amount);
    }

    @Override
    public boolean is(Entity entity) {
        // Identity checks treat the tower and its deck as one entity.
        return this == entity || this.getParent() == entity;
    }

    @Override
    public boolean shouldBeSaved() {
        // The deck is never written to disk. The tower creates a new one whenever it is built.
        return false;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return this.size;
    }
}
