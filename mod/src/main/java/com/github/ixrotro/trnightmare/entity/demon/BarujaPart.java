/*
 * A child hitbox of a BarujaEntity that has a resizable size of its own. Hits, pick-block results
 * and identity checks all pass through to the parent. The part holds no synced data and stores
 * nothing, and it is excluded from saving.
 */
package com.github.ixrotro.trnightmare.entity.demon;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;

public class BarujaPart extends PartEntity<BarujaEntity> {

    private EntityDimensions size;

    public BarujaPart(BarujaEntity parent, float width, float height) {
        super(parent);
        this.size = EntityDimensions.scalable(width, height);
        this.refreshDimensions();
    }

    void resize(float width, float height) {
        // Changes under 0.01 in both width and height are ignored, so repeated calls with nearly
        // equal sizes do not rebuild the bounding box each time.
        if (Math.abs(size.width() - width) > 0.01F || Math.abs(size.height() - height) > 0.01F) {
            this.size = EntityDimensions.scalable(width, height);
            this.refreshDimensions();
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Nullable
    @Override
    public ItemStack getPickResult() {
        return this.getParent().getPickResult();
    }

    @Override
    public boolean hurt(DamageSource source, float damage) {
        // The part's own invulnerability check runs first, then damage goes to the parent. The
        // part keeps no health, and the result reports whether the parent was hurt.
        return !this.isInvulnerableTo(source) && this.getParent().hurt(source, damage);
    }

    @Override
    public boolean is(Entity entity) {
        // Counts the parent as the same entity, so comparisons against either the part or the
        // parent match.
        return this == entity || this.getParent() == entity;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return this.size;
    }
}
