/*
 * A lightning beam on BeamProjectile with its own registered entity type, drawn as an opaque blue
 * core at 0.2 and a translucent green-blue layer at 0.4. On the server, handleBlockInteraction
 * scans a sphere whose radius is six times the size around the collision point. It hands blocks to
 * interactBlocks when griefing is allowed and explodes at most once every three ticks while solid
 * blocks remain. The particle hooks spawn dust only on throttled ticks.
 */
package com.github.ixrotro.trnightmare.main.entity.beam;

import com.github.ixrotro.trnightmare.event.TensuraEventCompat;
import com.github.ixrotro.trnightmare.registry.main.NightmareEntity;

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
        this.beamColorAndSize.put(new Color(24,122,246,255), 0.2F);
        this.beamColorAndSize.put(new Color(8,220,180, 150), 0.4F);
    }

    public GasterRayProjectile(Level levelIn, LivingEntity shooter) {
        // Uses the mod's own GASTER_RAY type, so no cast is needed here.
        this(NightmareEntity.GASTER_RAY.get(), levelIn);
        this.setOwner(shooter);

    }

    @Override
    public ResourceKey<DamageType> getDamageType(){
        return TensuraDamageTypes.LIGHTNING_ELEMENTAL;
    }

    @Override
    protected void handleBlockInteraction() {
        if (!this.level().isClientSide) {
            boolean shouldExplode = false;
            // Radius is six times the size: size 0.5 gives a radius of 3, so each axis covers up
            // to 7 integer coordinates.
            double radius = this.getSize() * 6.0F;
            double cx = this.getCollideX();
            double cy = this.getCollideY();
            double cz = this.getCollideZ();
            AABB bounds = new AABB(cx - radius, cy - radius, cz - radius, cx + radius, cy + radius, cz + radius);
            double centerX = bounds.getCenter().x;
            double centerY = bounds.getCenter().y;
            double centerZ = bounds.getCenter().z;

            for(int x = (int)bounds.minX; (double)x <= bounds.maxX; ++x) {
                for(int y = (int)bounds.minY; (double)y <= bounds.maxY; ++y) {
                    for(int z = (int)bounds.minZ; (double)z <= bounds.maxZ; ++z) {
                        BlockPos pos = new BlockPos(x, y, z);
                        // Distance is taken from the integer block corner to the box centre, which
                        // is the collision point.
                        double distance = Math.sqrt(Math.pow((double)x - centerX, 2.0) + Math.pow((double)y - centerY, 2.0) + Math.pow((double)z - centerZ, 2.0));
                        if (!(distance > radius)) {
                            if (this.shouldGrief()) {
                                this.interactBlocks(pos);
                            }

                            // Evaluated after interactBlocks, so a block broken in this pass is
                            // air by now and does not set the explosion flag.
                            if (!this.level().getBlockState(pos).isAir() && !this.level().getFluidState(pos).isSource()) {
                                shouldExplode = true;
                            }
                        }
                    }
                }
            }

            // tickCount % 3 limits explosions to one tick in three, and then only when solid
            // blocks remain.
            if (this.tickCount % 3 == 0 && shouldExplode) {
                this.explosion(cx, cy, cz);
            }

        }
    }

    @Override
    protected void interactBlocks(BlockPos pos) {
        BlockState state = this.level().getBlockState(pos);
        // Because && binds first, tagged easy-break blocks qualify on the tag alone, while other
        // blocks need to be replaceable and not a fluid source.
        if (state.is(TensuraBlockTags.SKILL_BREAK_EASY) || state.canBeReplaced() && !this.level().getFluidState(pos).isSource()) {
            // A vetoed pre-event leaves the block standing; otherwise it is destroyed without
            // drops and the post-event is fired.
            if (TensuraEventCompat.isSkillGriefPreVetoed(getSkill(), this.level(), getOwner(), pos)) return;
            this.level().destroyBlock(pos, false);
            TensuraEventCompat.fireSkillGriefPost(getSkill(), this.level(), getOwner(), pos);
        }
    }

    @Override
    public void startParticles(Vec3 start) {
        if(tickCount % 3 == 0) TensuraParticleHelper.addParticlesAroundPos(this.level().random, this.level(), start, DustParticleOptions.REDSTONE, this.getSize(), 2);
    }

    @Override
    public void hitParticles(double x, double y, double z) {
        if(tickCount % 3 == 0){
            Vec3 end = new Vec3(x, y, z);
            TensuraParticleHelper.addParticlesAroundPos(this.level().random, this.level(), end, DustParticleOptions.REDSTONE, this.getSize(), 3);
        }
    }

    @Override
    public void rayParticles(Vec3 pos, int index) {
        // nextInt(15, 20) picks 15 to 19 on each call, so ray particles land on irregular ticks.
        if(tickCount % random.nextInt(15,20) == 0) TensuraParticleHelper.addParticlesAroundPos(this.random, this.level(), pos, DustParticleOptions.REDSTONE, this.getVisualSize()/2, 1);
    }

}
