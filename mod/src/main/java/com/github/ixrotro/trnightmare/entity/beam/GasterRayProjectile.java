/*
 * Defines a thin blue and teal beam projectile that deals lightning-elemental damage and clears
 * soft blocks around its impact point. On the server, handleBlockInteraction scans a sphere around
 * the collision point and calls interactBlocks on each position when griefing is allowed. It
 * explodes every third tick if any block that is neither air nor a fluid source is left inside.
 * interactBlocks consults TensuraEventCompat before and after each destruction, so other code can
 * veto or observe it. The particle hooks emit redstone dust at the start, at the end and along the
 * ray, throttled by tickCount.
 */
package com.github.ixrotro.trnightmare.entity.beam;

import com.github.ixrotro.trnightmare.event.TensuraEventCompat;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;

import java.awt.Color;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class GasterRayProjectile extends BeamProjectile {
    public GasterRayProjectile(EntityType<? extends GasterRayProjectile> entityType, Level level) {
        super(entityType, level);
        this.beamColorAndSize.put(new Color(24, 122, 246, 255), 0.2F);
        this.beamColorAndSize.put(new Color(8, 220, 180, 150), 0.4F);
    }

    public GasterRayProjectile(Level levelIn, LivingEntity shooter) {
        this(NightmareEntityTypes.GASTER_RAY.get(), levelIn);
        this.setOwner(shooter);
    }

    @Override
    public ResourceKey<DamageType> getDamageType() {
        return TensuraDamageTypes.LIGHTNING_ELEMENTAL;
    }

    @Override
    protected void handleBlockInteraction() {
        if (!level().isClientSide) {
            boolean deadly = false;
            // The radius scales with beam size: a size of 0.5 gives a 3-block radius and a 6-block
            // box centred on the collision point.
            double radius = this.getSize() * 6.0F;
            double collideX = this.getCollideX();
            double collideY = this.getCollideY();
            double collideZ = this.getCollideZ();
            AABB area = new AABB(collideX - radius, collideY - radius, collideZ - radius, collideX + radius, collideY + radius, collideZ + radius);
            // The box is symmetric around the collision point, so its centre equals collideX/Y/Z,
            // and distances below are measured from there.
            double farX = area.getCenter().x;
            double farY = area.getCenter().y;
            double farZ = area.getCenter().z;

            // Casting the minimum to int truncates toward zero, then every integer up to the
            // maximum is visited; corners farther than the radius are filtered out below.
            for(int x = (int)area.minX; (double)x <= area.maxX; ++x) {
                for(int y = (int)area.minY; (double)y <= area.maxY; ++y) {
                    for(int z = (int)area.minZ; (double)z <= area.maxZ; ++z) {
                        BlockPos pos = new BlockPos(x, y, z);
                        double distance = Math.sqrt(Math.pow((double)x - farX, 2.0) + Math.pow((double)y - farY, 2.0) + Math.pow((double)z - farZ, 2.0));
                        // Only positions within the radius count, which turns the box scan into a
                        // sphere.
                        if (!(distance > radius)) {
                            if (this.shouldGrief()) {
                                this.interactBlocks(pos);
                            }

                            // This check runs after interactBlocks, so it sees what was left
                            // behind. Any block that survived and is neither air nor a fluid
                            // source makes the impact deadly.
                            if (!this.level().getBlockState(pos).isAir() && !this.level().getFluidState(pos).isSource()) {
                                deadly = true;
                            }
                        }
                    }
                }
            }

            // Explosions are limited to every third tick, and happen only when the sphere still
            // held such a block.
            if (this.tickCount % 3 == 0 && deadly) {
                this.explosion(collideX, collideY, collideZ);
            }
        }
    }

    @Override
    protected void interactBlocks(BlockPos pos) {
        BlockState state = this.level().getBlockState(pos);
        // Because && binds tighter than ||, this reads as: tagged easy-to-break, or (replaceable
        // and not a fluid source).
        if (state.is(TensuraBlockTags.SKILL_BREAK_EASY) || state.canBeReplaced() && !this.level().getFluidState(pos).isSource()) {
            // A veto skips only this block; the caller's scan carries on with the rest.
            if (TensuraEventCompat.isSkillGriefPreVetoed(this.getSkill(), this.level(), this.getOwner(), pos)) {
                return;
            }
            // Passing false destroys the block without drops, and the post event fires only after
            // a destruction has actually happened.
            this.level().destroyBlock(pos, false);
            TensuraEventCompat.fireSkillGriefPost(this.getSkill(), this.level(), this.getOwner(), pos);
        }

    }

    public void startParticles(Vec3 start) {
        // Start and hit particles both appear only on every third tick, so they stay in step with
        // the explosion cadence in handleBlockInteraction.
        if (this.tickCount % 3 == 0) {
            TensuraParticleHelper.addParticlesAroundPos(this.level().random, this.level(), start, DustParticleOptions.REDSTONE, this.getSize(), 2);
        }

    }

    public void hitParticles(double x, double y, double z) {
        if (this.tickCount % 3 == 0) {
            Vec3 end = new Vec3(x, y, z);
            TensuraParticleHelper.addParticlesAroundPos(this.level().random, this.level(), end, DustParticleOptions.REDSTONE, this.getSize(), 3);
        }

    }

    public void rayParticles(Vec3 pos, int i) {
        // The modulus is drawn again on every call, from 15 to 19 because the upper bound is
        // exclusive, so ray particles appear at irregular intervals.
        if (this.tickCount % this.random.nextInt(15, 20) == 0) {
            TensuraParticleHelper.addParticlesAroundPos(this.random, this.level(), pos, DustParticleOptions.REDSTONE, this.getVisualSize() / 2.0F, 1);
        }

    }
}
