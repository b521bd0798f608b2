/*
 * A red beam on the same pattern as DarkRayProjectile, built on the BLOOD_RAY type. Its hits use
 * the dimensionRay source, and its block sphere has a radius of six times getSize() instead of
 * half. With f_46443_ false, handleBlockInteraction tests each block in that sphere around
 * collidePos. It passes each one to interactBlocks when shouldGrief() allows, and every third tick
 * calls explosion if any block passed the m_60795_ and m_6425_ check.
 */
package com.github.ixrotro.trnightmare.main.entity.beam;

import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.data.TensuraTags;
import com.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import com.github.manasmods.tensura.event.SkillGriefEvent;
import com.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import java.awt.Color;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

public class DeterminationRayProjectile extends BeamProjectile {
    public DeterminationRayProjectile(EntityType<? extends DeterminationRayProjectile> entityType, Level level) {
        super(entityType, level);
        // Both layers are pure red: opaque at size 0.2 and alpha 150 at size 0.4.
        this.beamColorAndSize.put(new Color(255, 0, 0, 255), 0.2F);
        this.beamColorAndSize.put(new Color(255, 0, 0, 150), 0.4F);
    }

    public DeterminationRayProjectile(Level levelIn, LivingEntity shooter) {
        // Sets the owner; without one, dealDamage falls back to f_19319_ with no skill or cost.
        this(TensuraEntityTypes.BLOOD_RAY.get(), levelIn);
        this.m_5602_(shooter);
    }

    protected void dealDamage(Entity hitEntity) {
        // Zero or negative damage does nothing, and item entities are never hit.
        if (!(this.damage <= 0.0F) && !(hitEntity instanceof ItemEntity)) {
            DamageSource source = DamageSource.f_19319_;
            if (this.m_37282_() != null) {
                source = DamageSourceHelper.addSkillAndCost(TensuraDamageSources.dimensionRay(this.m_37282_()), this.getMpCost(), this.getSkill());
            }

            hitEntity.m_6469_(source, (float)this.getDamage());
        }
    }

    protected void handleBlockInteraction() {
        if (!this.f_19853_.f_46443_) {
            boolean succeed = false;

            // With getSize() of 1 the radius is 6, so each axis spans up to 13 blocks. One call
            // visits 13 × 13 × 13 = 2,197 positions and reads the level for each one inside the
            // sphere.
            double radius = (double)(getSize() * 6);
            AABB blockAABB = new AABB(this.collidePosX - radius, this.collidePosY - radius, this.collidePosZ - radius, this.collidePosX + radius, this.collidePosY + radius, this.collidePosZ + radius);
            double centerX = blockAABB.m_82399_().f_82479_;
            double centerY = blockAABB.m_82399_().f_82480_;
            double centerZ = blockAABB.m_82399_().f_82481_;

            for(int x = (int)blockAABB.f_82288_; (double)x <= blockAABB.f_82291_; ++x) {
                for(int y = (int)blockAABB.f_82289_; (double)y <= blockAABB.f_82292_; ++y) {
                    for(int z = (int)blockAABB.f_82290_; (double)z <= blockAABB.f_82293_; ++z) {
                        BlockPos currentPos = new BlockPos(x, y, z);
                        // Measured from each block's integer corner to collidePos, so the cube's
                        // outer corners fall outside the sphere and are skipped.
                        double distanceFromCenter = Math.sqrt(Math.pow((double)x - centerX, 2.0) + Math.pow((double)y - centerY, 2.0) + Math.pow((double)z - centerZ, 2.0));
                        if (!(distanceFromCenter > radius)) {
                            if (this.shouldGrief()) {
                                this.interactBlocks(currentPos);
                            }

                            // Read after interactBlocks may have changed the block, so succeed
                            // reflects the block as it was left this pass.
                            if (!this.f_19853_.m_8055_(currentPos).m_60795_() && !this.f_19853_.m_6425_(currentPos).m_76170_()) {
                                succeed = true;
                            }
                        }
                    }
                }
            }

            // The explosion fires at most every third tick, and only when some block in the sphere
            // passed the check.
            if (this.f_19797_ % 3 == 0 && succeed) {
                this.explosion(this.collidePosX, this.collidePosY, this.collidePosZ);
            }

        }
    }

    protected void interactBlocks(BlockPos pos) {
        BlockState blockState = this.f_19853_.m_8055_(pos);
        // Since && binds tighter than ||, a SKILL_BREAK_EASY block passes whatever fluid is at
        // pos.
        if (blockState.m_204336_(TensuraTags.Blocks.SKILL_BREAK_EASY) || blockState.m_60767_().m_76336_() && !this.f_19853_.m_6425_(pos).m_76170_()) {
            SkillGriefEvent.Pre event = new SkillGriefEvent.Pre(this.m_37282_(), this.getSkill(), pos);
            // A cancelled Pre event makes post return true, so the block stays and no Post event
            // follows.
            if (!MinecraftForge.EVENT_BUS.post(event)) {
                this.f_19853_.m_46961_(pos, false);
                MinecraftForge.EVENT_BUS.post(new SkillGriefEvent.Post(this.m_37282_(), this.getSkill(), pos));
            }
        }
    }

    public void startParticles(Vec3 start) {
        // Throttled to every third tick with 2 as the last argument; the hit version below uses 3.
        if (this.f_19797_ % 3 == 0) {
            TensuraParticleHelper.addParticlesAroundPos(this.m_9236_().f_46441_, this.f_19853_, start, DustParticleOptions.f_123656_, this.getSize(), 2);
        }

    }

    public void hitParticles(double hitPosX, double hitPosY, double hitPosZ) {
        if (this.f_19797_ % 3 == 0) {
            Vec3 start = new Vec3(hitPosX, hitPosY, hitPosZ);
            TensuraParticleHelper.addParticlesAroundPos(this.m_9236_().f_46441_, this.f_19853_, start, DustParticleOptions.f_123656_, this.getSize(), 3);
        }

    }

    public void rayParticles(Vec3 start, int length) {
        // The divisor is redrawn from f_19796_ with bounds 15 and 20 on every call, which gives
        // irregular spacing.
        if (this.f_19797_ % this.f_19796_.m_216339_(15, 20) == 0) {
            TensuraParticleHelper.addParticlesAroundPos(this.f_19796_, this.f_19853_, start, DustParticleOptions.f_123656_, this.getVisualSize() / 2.0F, 1);
        }

    }
}
