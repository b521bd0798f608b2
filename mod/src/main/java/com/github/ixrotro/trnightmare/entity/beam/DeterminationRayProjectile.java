/*
 * A red beam built on the library's BeamProjectile, using two colour layers and the DIMENSION_RAY
 * damage type. On the server, each block-interaction pass scans a sphere around the collision
 * point. It breaks easy or replaceable blocks there, subject to grief rules and an event veto, and
 * sets off an explosion every third tick while solid matter remains in range. Redstone dust
 * particles mark the start, the hit point and random points along the ray.
 */
package com.github.ixrotro.trnightmare.entity.beam;

import com.github.ixrotro.trnightmare.event.TensuraEventCompat;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;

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

public class DeterminationRayProjectile extends BeamProjectile {

    public DeterminationRayProjectile(EntityType<? extends DeterminationRayProjectile> entityType, Level level) {
        super(entityType, level);
        // Each entry maps a layer colour to its size: an opaque inner core at 0.2 and a
        // translucent outer layer at 0.4.
        beamColorAndSize.put(new Color(255, 0, 0, 255), 0.2F);
        beamColorAndSize.put(new Color(255, 0, 0, 150), 0.4F);
    }

    public DeterminationRayProjectile(Level levelIn, LivingEntity shooter) {
        // Built with the type registered as MiscEntityTypes.BLOOD_RAY.
        this((EntityType) MiscEntityTypes.BLOOD_RAY.get(), levelIn);
        this.setOwner(shooter);
    }

    public ResourceKey<DamageType> getDamageType() {
        return TensuraDamageTypes.DIMENSION_RAY;
    }

    protected void handleBlockInteraction() {
        if (!this.level().isClientSide) {
            boolean shouldExplode = false;
            // The radius is six times the size, so size 0.5 clears a sphere of radius 3.
            double radius = (double)this.getSize() * (double)6.0F;
            double cx = this.getCollideX();
            double cy = this.getCollideY();
            double cz = this.getCollideZ();
            AABB bounds = new AABB(cx - radius, cy - radius, cz - radius, cx + radius, cy + radius, cz + radius);
            Vec3 center = bounds.getCenter();
            double centerX = center.x;
            double centerY = center.y;
            double centerZ = center.z;

            // The int cast truncates toward zero, and each loop steps whole block coordinates up
            // to the box maximum.
            for(int x = (int)bounds.minX; (double)x <= bounds.maxX; ++x) {
                for(int y = (int)bounds.minY; (double)y <= bounds.maxY; ++y) {
                    for(int z = (int)bounds.minZ; (double)z <= bounds.maxZ; ++z) {
                        BlockPos pos = new BlockPos(x, y, z);
                        double distance = Math.sqrt(Math.pow((double)x - centerX, (double)2.0F) + Math.pow((double)y - centerY, (double)2.0F) + Math.pow((double)z - centerZ, (double)2.0F));
                        // Only blocks whose corner lies within the radius of the centre are
                        // treated.
                        if (!(distance > radius)) {
                            if (this.shouldGrief()) {
                                this.interactBlocks(pos);
                            }

                            // Checked after any break; destroyed blocks become air and no longer
                            // count toward the explosion.
                            if (!this.level().getBlockState(pos).isAir() && !this.level().getFluidState(pos).isSource()) {
                                shouldExplode = true;
                            }
                        }
                    }
                }
            }

            // Even with solid blocks in range, an explosion happens at most every third tick.
            if (this.tickCount % 3 == 0 && shouldExplode) {
                this.explosion(cx, cy, cz);
            }
        }
    }

    protected void interactBlocks(BlockPos pos) {
        BlockState state = this.level().getBlockState(pos);
        // Parsed as (easy-break tag) or (replaceable and not a source fluid).
        if (state.is(TensuraBlockTags.SKILL_BREAK_EASY) || state.canBeReplaced() && !this.level().getFluidState(pos).isSource()) {
            // the grief event may veto the break; a completed break fires the post event
            if (!TensuraEventCompat.isSkillGriefPreVetoed(
                    getSkill(), this.level(), getOwner(), pos)) {
                this.level().destroyBlock(pos, false);
                TensuraEventCompat.fireSkillGriefPost(
                        getSkill(), this.level(), getOwner(), pos);
            }
        }
    }

    public void startParticles(Vec3 start) {
        if (this.tickCount % 3 == 0) {
            TensuraParticleHelper.addParticlesAroundPos(this.level().random, this.level(), start, DustParticleOptions.REDSTONE, (double)this.getSize(), 2);
        }
    }

    public void hitParticles(double x, double y, double z) {
        if (this.tickCount % 3 == 0) {
            Vec3 end = new Vec3(x, y, z);
            TensuraParticleHelper.addParticlesAroundPos(this.level().random, this.level(), end, DustParticleOptions.REDSTONE, (double)this.getSize(), 3);
        }
    }

    public void rayParticles(Vec3 pos, int i) {
        // The divisor is drawn again on each call from 15 to 19, so these particles appear at
        // irregular intervals.
        if (this.tickCount % this.random.nextInt(15, 20) == 0) {
            TensuraParticleHelper.addParticlesAroundPos(this.random, this.level(), pos, DustParticleOptions.REDSTONE, (double)(this.getVisualSize() / 2.0F), 1);
        }
    }
}
