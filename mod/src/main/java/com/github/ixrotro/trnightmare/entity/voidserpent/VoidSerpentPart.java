package com.github.ixrotro.trnightmare.entity.voidserpent;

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
 * Hitbox part of the void serpent. Its size is set by the parent, damage and pick results forward to
 * the parent, {@code Entity#is} resolves it to the parent, and it is never saved.
 */
public class VoidSerpentPart extends PartEntity<VoidSerpentEntity> {
    private EntityDimensions size;

    public VoidSerpentPart(VoidSerpentEntity parent, float width, float height) {
        super(parent);
        this.size = EntityDimensions.scalable(width, height);
        refreshDimensions();
    }

    /** Resizes the hitbox when the requested size differs noticeably from the current one. */
    void resize(float width, float height) {
        // The 0.01 tolerance keeps float noise from refreshing the dimensions each time the parent
        // repositions its parts.
        if (Math.abs(size.width() - width) > 0.01f || Math.abs(size.height() - height) > 0.01f) {
            size = EntityDimensions.scalable(width, height);
            refreshDimensions();
        }
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }

    @Override
    public boolean isPickable() {
        // Pickable only while the serpent is alive and grown.
        return getParent().isAlive() && getParent().grown();
    }

    @Override
    @Nullable
    public ItemStack getPickResult() {
        return getParent().getPickResult();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The part's own invulnerability is checked first. The result is the parent's, so a hit
        // only counts if the serpent takes it.
        return !this.isInvulnerableTo(source) && getParent().hurt(source, amount);
    }

    @Override
    public boolean is(Entity entity) {
        // The parent counts as the same entity, so identity checks against the serpent also match
        // its parts.
        return this == entity || getParent() == entity;
    }

    @Override public boolean shouldBeSaved() { return false; }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return size;
    }
}
