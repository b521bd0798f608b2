/*
 * A placed display entity that keeps a DollType ordinal and a shake countdown in synced data. The
 * server counts the shake down each tick. A main-hand click, or any damage not caused by a player,
 * sets it back to 8. A player's hit removes the frame, dropping its item unless the player is in
 * creative. The frame falls under gravity with drag and stops dead on the ground. Only the doll
 * type is saved.
 */
package com.github.ixrotro.trnightmare.feature.golemancy;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A placed doll frame showing one {@link DollType}. A player's hit breaks it, dropping its
 * {@link DollFrameItem} unless the player is in creative; any other damage only makes it shake.
 */
public class DollFrameEntity extends Entity {
    /**
     * Holds an ordinal rather than the enum, and is read back through DollType.byOrdinal.
     */
    private static final EntityDataAccessor<Integer> TYPE = SynchedEntityData.defineId(
            DollFrameEntity.class, EntityDataSerializers.INT);
    /**
     * Ticks of shaking left, for the client to animate.
     */
    private static final EntityDataAccessor<Integer> SHAKE = SynchedEntityData.defineId(
            DollFrameEntity.class, EntityDataSerializers.INT);

    public DollFrameEntity(EntityType<? extends DollFrameEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(TYPE, DollType.ARCH.ordinal());
        builder.define(SHAKE, 0);
    }

    public DollType dollType() {
        return DollType.byOrdinal(entityData.get(TYPE));
    }

    public void setDollType(DollType type) {
        entityData.set(TYPE, type.ordinal());
    }

    /** Shake ticks remaining after a blow or interaction. */
    public int shake() {
        return entityData.get(SHAKE);
    }

    @Override
    public void tick() {
        super.tick();
        int shake = entityData.get(SHAKE);
        // Only the server counts down. Clients receive the new value through data sync.
        if (shake > 0 && !level().isClientSide()) {
            entityData.set(SHAKE, shake - 1);
        }
        // Adds 0.04 blocks per tick of downward speed unless gravity is disabled.
        if (!isNoGravity()) {
            setDeltaMovement(getDeltaMovement().add(0.0D, -0.04D, 0.0D));
        }
        move(MoverType.SELF, getDeltaMovement());
        // Motion keeps 60% each tick, so -0.4 becomes -0.24. On the ground it is zeroed outright,
        // so the frame never slides.
        Vec3 motion = getDeltaMovement().scale(0.6D);
        setDeltaMovement(onGround() ? new Vec3(0.0D, 0.0D, 0.0D) : motion);
    }

    /**
     * Pickable, so it can be hit and clicked, but it neither blocks movement nor gets pushed.
     */
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean canBeCollidedWith() { return false; }
    @Override public boolean isPushable() { return false; }

    /**
     * Only a player's hit breaks the frame; it drops its item unless the player is in creative.
     * Any other damage just makes it shake.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // On the client this returns false, so breaking and dropping happen only on the server.
        if (isInvulnerableTo(source) || isRemoved() || !(level() instanceof ServerLevel level)) return false;
        if (source.getEntity() instanceof Player player) {
            // instabuild is the creative-mode flag, and it is the only thing that suppresses the
            // drop.
            if (!player.getAbilities().instabuild) {
                spawnAtLocation(new ItemStack(this.dollType().frameItem()));
            }
            level.playSound(null, blockPosition(), SoundEvents.ARMOR_STAND_BREAK, SoundSource.BLOCKS, 1.0F, 0.9F);
            discard();
            return true;
        }
        // Non-player damage reports success but only shakes the frame.
        entityData.set(SHAKE, 8);
        return true;
    }

    /** A main-hand right-click shakes it and shows a hint naming its doll type. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // The off hand passes, so one click does not shake the frame and send the hint twice.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (!level().isClientSide()) {
            entityData.set(SHAKE, 8);
            player.displayClientMessage(Component.translatable(
                    "trnightmare.golemancy.frame.hint", dollType().displayName()).withStyle(ChatFormatting.GRAY), true);
        }
        // Returns SUCCESS on the client, so the hand swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level().isClientSide());
    }

    /** Pick-block gives the frame item of its doll type. */
    @Override
    public ItemStack getPickResult() {
        return new ItemStack(dollType().frameItem());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // The saved ordinal is passed through byOrdinal rather than stored raw. A missing tag
        // reads as 0.
        entityData.set(TYPE, DollType.byOrdinal(tag.getInt("DollType")).ordinal());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("DollType", dollType().ordinal());
    }
}
