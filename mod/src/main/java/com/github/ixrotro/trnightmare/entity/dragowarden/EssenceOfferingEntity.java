/*
 * Places essences as floating, non-colliding entities bound to a shrieker position and gathers
 * them into the ritual. place records each offering's kind, birth game time and shrieker in synced
 * data. tryRitual counts the live offerings bound to that same shrieker and either reports
 * progress to the player or hands the whole list to DragoWardenRitualEntity.begin. Each offering
 * checks its shrieker once a second, and it turns back into its essence item when the shrieker is
 * gone or when it is hit.
 */
package com.github.ixrotro.trnightmare.entity.dragowarden;

import com.github.ixrotro.trnightmare.config.mob.DragoWardenConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.entity.DragoWardenRegistration;

import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * One essence laid next to a sculk shrieker for the Drago Warden ritual. Kind 0 is a dragon
 * essence, kind 1 an elder essence. Once enough of both lie around the same shrieker
 * ({@link DragoWardenConfig#dragonEssenceRequired} / {@link DragoWardenConfig#elderEssenceRequired}),
 * {@link #tryRitual} consumes them into a {@link DragoWardenRitualEntity}.
 */
public class EssenceOfferingEntity extends Entity {

    /**
     * Synced so the renderer knows the kind and age. BORN stays -1 until place or a load sets it.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(EssenceOfferingEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BORN = SynchedEntityData.defineId(EssenceOfferingEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<BlockPos> SHRIEKER = SynchedEntityData.defineId(EssenceOfferingEntity.class, EntityDataSerializers.BLOCK_POS);

    public EssenceOfferingEntity(EntityType<? extends EssenceOfferingEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** The nearest sculk shrieker within 3 blocks of the clicked block, or null. */
    @Nullable
    public static BlockPos findShrieker(Level level, BlockPos clicked) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // Scans a 7x7x7 cube, 343 positions. The strict comparison keeps the first of equally near
        // shriekers.
        for (BlockPos pos : BlockPos.betweenClosed(clicked.offset(-3, -3, -3), clicked.offset(3, 3, 3))) {
            if (!level.getBlockState(pos).is(Blocks.SCULK_SHRIEKER)) continue;
            double d = pos.distSqr(clicked);
            if (d < bestDist) {
                bestDist = d;
                // betweenClosed yields one reused mutable position, so the winner must be copied.
                best = pos.immutable();
            }
        }
        return best;
    }

    public static EssenceOfferingEntity place(ServerLevel level, Vec3 at, float yaw, int kind, BlockPos shrieker) {
        EssenceOfferingEntity offering = new EssenceOfferingEntity(DragoWardenRegistration.ESSENCE_OFFERING.get(), level);
        offering.moveTo(at.x, at.y, at.z, yaw, 0.0F);
        offering.entityData.set(KIND, kind);
        offering.entityData.set(BORN, (int) level.getGameTime());
        offering.entityData.set(SHRIEKER, shrieker);
        level.addFreshEntity(offering);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.BLOCKS, 1.0F, 1.0F);
        return offering;
    }

    /** Starts the ritual when the shrieker of {@code offering} has received enough essences. */
    public static void tryRitual(ServerLevel level, EssenceOfferingEntity offering, @Nullable Player player) {
        DragoWardenConfig cfg = DragoWardenConfig.get();
        BlockPos shrieker = offering.shrieker();
        // The radius has a floor of 1, so a configured 0.5 searches 1 block around the shrieker.
        double r = Math.max(1.0, cfg.ritualRadius);
        // The shrieker check excludes offerings of a neighbouring shrieker whose box overlaps this
        // one.
        List<EssenceOfferingEntity> around = level.getEntitiesOfClass(EssenceOfferingEntity.class,
                new AABB(shrieker).inflate(r), o -> o.isAlive() && shrieker.equals(o.shrieker()));
        // Kinds other than 0 and 1 count toward neither total.
        long dragon = around.stream().filter(o -> o.kind() == 0).count();
        long elder = around.stream().filter(o -> o.kind() == 1).count();
        // For example, with 3 dragon and 2 elder required, and 3 and 1 present, the player sees
        // 3/3 and 1/2 and nothing starts.
        if (dragon < cfg.dragonEssenceRequired || elder < cfg.elderEssenceRequired) {
            if (player != null) {
                player.displayClientMessage(Component.translatable("trnightmare.drago_warden.offering",
                        dragon, cfg.dragonEssenceRequired, elder, cfg.elderEssenceRequired), true);
            }
            return;
        }
        // Every matching offering is passed on, including any beyond the required counts.
        DragoWardenRitualEntity.begin(level, shrieker, around);
    }

    public int kind() {
        return entityData.get(KIND);
    }

    public BlockPos shrieker() {
        return entityData.get(SHRIEKER);
    }

    /** The essence item shown by the renderer. */
    public ItemStack stack() {
        // Any kind other than 1 shows, and drops, a dragon essence.
        return kind() == 1 ? new ItemStack(NightmareMobDrops.ELDER_ESSENCE.get()) : new ItemStack(TensuraMobDropItems.DRAGON_ESSENCE.get());
    }

    public float age(float partial) {
        int born = entityData.get(BORN);
        // For example, born 1000 at game time 1050 with partial 0.5 gives 50.5. Before BORN is
        // set, the entity's own tick count is used instead.
        return born < 0 ? this.tickCount + partial : level().getGameTime() - born + partial;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, 0);
        builder.define(BORN, -1);
        builder.define(SHRIEKER, BlockPos.ZERO);
    }

    @Override
    public void tick() {
        // The shrieker is checked only on every 20th tick, once a second.
        super.tick();
        // An offering whose shrieker is gone crumbles and drops its essence.
        if (level() instanceof ServerLevel level && this.tickCount % 20 == 0
                && !level.getBlockState(shrieker()).is(Blocks.SCULK_SHRIEKER)) {
            this.spawnAtLocation(stack());
            this.discard();
        }
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Hitting an offering takes it back.
        if (!level().isClientSide() && !isRemoved()) {
            this.spawnAtLocation(stack());
            this.discard();
        }
        // Reports the hit as handled on both sides; only the server drops the item and removes the
        // offering.
        return true;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        entityData.set(KIND, tag.getInt("Kind"));
        entityData.set(SHRIEKER, BlockPos.of(tag.getLong("Shrieker")));
        // BORN is rebuilt from the saved age, so a saved age of 200 loaded at game time 5000 gives
        // BORN 4800 and the age carries on from 200.
        entityData.set(BORN, (int) level().getGameTime() - tag.getInt("Age"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Kind", kind());
        tag.putLong("Shrieker", shrieker().asLong());
        // The age is stored as whole ticks; the int cast drops the fraction.
        tag.putInt("Age", (int) age(0.0F));
    }
}
