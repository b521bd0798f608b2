/*
 * Shows a breath beam as a ray from the entity position to a synced end point, along with a synced
 * element variant and width. On the client, `tick` scatters variant-specific particles along the
 * ray for the first 24 ticks. On the server, `tick` discards the entity after `LIFE` ticks. The
 * beam has no physics, cannot be picked and is never saved.
 */
package com.github.ixrotro.trnightmare.entity.beam;

import com.github.ixrotro.trnightmare.feature.dragon.DragonBreakHelper;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A Dragon Break breath beam: a ray from {@code position()} to {@code END}, with a variant and
 * width synced to the client, which spawns element particles along it.
 */
public class DragonBreakBeamProjectile extends Entity {
    /** Life in ticks before the server discards the beam. */
    public static final int LIFE = 32;

    /**
     * `VARIANT` holds the ordinal of a `DragonBreakHelper.Variant`. `getVariant` maps it back with
     * `floorMod`, so any stored integer resolves to some variant.
     */
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.defineId(DragonBreakBeamProjectile.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3f> END =
            SynchedEntityData.defineId(DragonBreakBeamProjectile.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float> WIDTH =
            SynchedEntityData.defineId(DragonBreakBeamProjectile.class, EntityDataSerializers.FLOAT);

    /**
     * Physics, gravity and culling are switched off so the entity stays at its start point and is
     * not hidden by its own bounding box.
     */
    public DragonBreakBeamProjectile(EntityType<? extends DragonBreakBeamProjectile> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
    }

    /**
     * The start becomes the entity position, and only the end point is stored separately, as a
     * float vector.
     */
    public DragonBreakBeamProjectile(Level level, Vec3 start, Vec3 end, DragonBreakHelper.Variant variant, float width) {
        this(NightmareEntityTypes.DRAGON_BREAK_BEAM.get(), level);
        this.setPos(start.x, start.y, start.z);
        this.entityData.set(END, new Vector3f((float) end.x, (float) end.y, (float) end.z));
        this.entityData.set(VARIANT, variant.ordinal());
        this.entityData.set(WIDTH, width);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(VARIANT, 0);
        builder.define(END, new Vector3f());
        builder.define(WIDTH, 1.0F);
    }

    public DragonBreakHelper.Variant getVariant() {
        DragonBreakHelper.Variant[] values = DragonBreakHelper.Variant.values();
        // `floorMod` wraps indexes instead of throwing: -1 maps to the last variant, and an index
        // equal to the count maps to the first.
        return values[Math.floorMod(this.entityData.get(VARIANT), values.length)];
    }

    public Vec3 getEnd() {
        Vector3f v = this.entityData.get(END);
        return new Vec3(v.x, v.y, v.z);
    }

    public float getWidth() {
        return this.entityData.get(WIDTH);
    }

    @Override
    public void tick() {
        super.tick();
        // The client branch returns early, so only the server ever discards the beam.
        if (this.level().isClientSide()) {
            // Client-side trail particles during the first 24 ticks only.
            if (this.tickCount <= 24) {
                this.trailParticles();
            }
            return;
        }
        // `LIFE` of 32 outlasts the 24-tick particle window by 8 ticks before removal.
        if (this.tickCount > LIFE) {
            this.discard();
        }
    }

    // Element particles scattered along the beam axis.
    private void trailParticles() {
        RandomSource r = this.level().random;
        Vec3 start = this.position();
        Vec3 delta = this.getEnd().subtract(start);
        // The sample count is 0.4 per block of beam length, capped at 24 and truncated. A 40-block
        // beam gets 16 particles per tick, a 100-block beam gets 24, and a beam shorter than 2.5
        // blocks gets none.
        int samples = (int) Math.min(24, delta.length() * 0.4);
        for (int i = 0; i < samples; i++) {
            // Each particle is placed at a uniformly random point on the segment, then offset by
            // up to 0.9 on each axis.
            Vec3 pos = start.add(delta.scale(r.nextDouble()));
            double ox = (r.nextDouble() - 0.5) * 1.8;
            double oy = (r.nextDouble() - 0.5) * 1.8;
            double oz = (r.nextDouble() - 0.5) * 1.8;
            // The variant is read again for every sample, and the mixed variants choose a particle
            // type at random for each particle: STORM is an even split of two sparks, while SCORCH
            // and FROST use a 1-in-4 choice.
            ParticleOptions particle = switch (this.getVariant()) {
                case STORM -> r.nextBoolean()
                        ? (ParticleOptions) TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get()
                        : ParticleTypes.ELECTRIC_SPARK;
                case SCORCH -> switch (r.nextInt(4)) {
                    case 0 -> ParticleTypes.LAVA;
                    case 1 -> ParticleTypes.FALLING_LAVA;
                    case 2 -> new BlockParticleOption(ParticleTypes.BLOCK, Blocks.MAGMA_BLOCK.defaultBlockState());
                    default -> ParticleTypes.FLAME;
                };
                case FROST -> switch (r.nextInt(4)) {
                    case 0 -> ParticleTypes.SNOWFLAKE;
                    case 1 -> new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BLUE_ICE.defaultBlockState());
                    case 2 -> (ParticleOptions) TensuraParticleTypes.SNOWFLAKE.get();
                    default -> ParticleTypes.END_ROD;
                };
                case VOID -> ParticleTypes.REVERSE_PORTAL;
                case GRAVITY -> ParticleTypes.PORTAL;
            };
            // Each particle gets a small random velocity of up to 0.04 per axis in either
            // direction.
            this.level().addParticle(particle,
                    pos.x + ox, pos.y + oy, pos.z + oz,
                    (r.nextDouble() - 0.5) * 0.08,
                    (r.nextDouble() - 0.5) * 0.08,
                    (r.nextDouble() - 0.5) * 0.08);
        }
    }

    /**
     * No state is persisted; with `shouldBeSaved` false, a beam never survives a save.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 65536 is 256 squared, so the beam renders within 256 blocks.
        return distance < 65536.0;
    }
}
