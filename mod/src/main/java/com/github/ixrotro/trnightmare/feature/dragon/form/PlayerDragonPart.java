/*
 * A hitbox entity attached to a player that stands in for one point of the dragon body. `place`
 * moves and resizes it, and clicks, picks and damage on it are passed to the owning player. It
 * carries no synced data and is not written to saves, so it exists only while its owner keeps it.
 */
package com.github.ixrotro.trnightmare.feature.dragon.form;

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
 * One hitbox of a player's Dragon Form body; {@link PlayerDragonParts} places it along the dragon's spine.
 * Hits, clicks and picks go to the player.
 */
public class PlayerDragonPart extends PartEntity<Player> {
    private EntityDimensions size = EntityDimensions.scalable(0.1F, 0.1F);
    private final int joint;

    public PlayerDragonPart(Player parent, int joint) {
        super(parent);
        this.joint = joint;
        this.refreshDimensions();
    }

    /** Spine point this part follows. */
    public int joint() {
        return joint;
    }

    void place(double x, double y, double z, float size) {
        // Resizing only when the width changes by more than 0.01 avoids refreshing dimensions on
        // every placement.
        if (Math.abs(this.size.width() - size) > 0.01F) {
            this.size = EntityDimensions.scalable(size, size);
            this.refreshDimensions();
        }
        double ox = this.getX(), oy = this.getY(), oz = this.getZ();
        this.setPos(x, y, z);
        // Setting the previous-tick coordinates to the position before this move lets
        // interpolation run from the old spot to the new one.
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
        // Parts only block clicks and attacks while the player is drawn as a dragon and alive.
        return DragonFormState.shown(getParent()) && getParent().isAlive();
    }

    @Override
    public @Nullable ItemStack getPickResult() {
        return getParent().getPickResult();
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        return getParent().interact(player, hand);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        Entity attacker = source.getEntity();
        // A hit is refused when the dragon isn't shown, when the attacker shares the player's root
        // vehicle (the player or a rider), or when the source can't hurt this part.
        if (!DragonFormState.shown(getParent()) || attacker != null && attacker.getRootVehicle() == getParent().getRootVehicle()
                || isInvulnerableTo(source)) {
            return false;
        }
        return getParent().hurt(source, amount);
    }

    @Override
    public boolean is(Entity entity) {
        // Treating the parent as the same entity lets checks against the player also match its
        // parts.
        return this == entity || getParent() == entity;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return size;
    }
}
