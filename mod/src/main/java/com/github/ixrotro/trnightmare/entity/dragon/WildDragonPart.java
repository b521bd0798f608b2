/*
 * Gives the wild dragon extra hit volumes: each part is a NeoForge PartEntity that the dragon
 * moves and sizes through place, while hits, interactions and pick results go to the parent. Parts
 * hold no synced or saved data and are never saved, so their state comes only from the dragon's
 * calls to place.
 */
package com.github.ixrotro.trnightmare.entity.dragon;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;

/**
 * One hit volume of the wild dragon. Each is an independent
 * {@link net.neoforged.neoforge.entity.PartEntity hitbox} that passes hits, interactions and
 * pick results on to the owning dragon.
 */
public class WildDragonPart extends PartEntity<WildDragonEntity> {
    /**
     * A tiny 0.1 cube until the first place call gives it a real size.
     */
    private EntityDimensions size = EntityDimensions.scalable(0.1F, 0.1F);

    public WildDragonPart(WildDragonEntity parent) {
        super(parent);
        this.refreshDimensions();
    }

    /**
     * Moves the part to the given position, resizing its hitbox when the size changed; the old
     * position becomes the previous one so movement interpolates.
     */
    void place(double x, double y, double z, float size) {
        // The square hitbox is rebuilt only when the size changes by more than 0.01, sparing a
        // refreshDimensions call on most placements.
        if (Math.abs(this.size.width() - size) > 0.01F) {
            this.size = EntityDimensions.scalable(size, size);
            this.refreshDimensions();
        }
        double ox = this.getX();
        double oy = this.getY();
        double oz = this.getZ();
        this.setPos(x, y, z);
        // Setting both previous-position fields to the spot before the move lets rendering
        // interpolate from where the part was instead of jumping.
        this.xo = ox;
        this.yo = oy;
        this.zo = oz;
        this.xOld = ox;
        this.yOld = oy;
        this.zOld = oz;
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
        // Can be targeted only while the dragon is alive.
        return this.getParent().isAlive();
    }

    @Override
    public @Nullable ItemStack getPickResult() {
        return this.getParent().getPickResult();
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        return this.getParent().interact(player, hand);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        var attacker = source.getEntity();
        // Ignores hits from the dragon or anything sharing its root vehicle, such as riders, and
        // any source the part is invulnerable to (&& binds before ||); everything else goes to the
        // dragon.
        if (attacker != null && attacker.getRootVehicle() == this.getParent().getRootVehicle()
                || this.isInvulnerableTo(source)) {
            return false;
        }
        return this.getParent().hurt(source, amount);
    }

    @Override
    public boolean is(Entity entity) {
        // Counts the dragon as the same entity, so comparisons against the dragon match its parts.
        return this == entity || this.getParent() == entity;
    }

    @Override
    public boolean shouldBeSaved() {
        // Parts are never written out with the chunk.
        return false;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return this.size;
    }
}
