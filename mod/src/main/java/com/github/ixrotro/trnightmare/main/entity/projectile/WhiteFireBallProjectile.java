/*
 * Defines a large white fire orb that sets fire around the spot where it strikes a block and
 * trails white ash while flying. On a server-side block hit with griefing allowed, placeFire
 * scatters fire through a box around the projectile. The cell on the struck face then gets a fire
 * block, and the base class hit handling runs afterwards in every case. Each cell is first offered
 * to the skill-grief pre-event, which can veto it, and each non-vetoed cell that is worked on is
 * reported to the post-event.
 */
package com.github.ixrotro.trnightmare.main.entity.projectile;

import com.github.ixrotro.trnightmare.event.TensuraEventCompat;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.tensura.entity.projectile.magic.FlameOrbProjectile;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public class WhiteFireBallProjectile extends FlameOrbProjectile {
    public WhiteFireBallProjectile(EntityType<? extends WhiteFireBallProjectile> entityType, Level level) {
        super(entityType,level);
        this.setSize(2.5f);
    }
    /**
     * Shots fired by an owner are size 8, while the type-only constructor gives size 2.5.
     */
    public WhiteFireBallProjectile(Level levelIn, LivingEntity shooter) {
        super(NightmareEntityTypes.WHITE_FIREBALL.get(), levelIn);
        this.setOwner(shooter);
        this.setSize(8.0f);
    }
    @Override
    public ResourceLocation[] getTextureLocation() {
        return new ResourceLocation[]{ResourceLocation.fromNamespaceAndPath("trnightmare","textures/projectiles/wfire_orb.png")};
    }

    @Override
    protected void onHitBlock(@NotNull BlockHitResult result) {
        if (!this.level().isClientSide) {
            boolean skillGrief = this.shouldGrief();
            if (skillGrief) {
                this.placeFire(this);

                // Targets the air-side cell next to the hit face; for example, hitting the top of
                // a block at y 64 places fire at y 65.
                BlockPos pos = result.getBlockPos().relative(result.getDirection());
                if (this.level().isInWorldBounds(pos)) {
                    // A veto on this cell skips the fire placement, but super.onHitBlock below
                    // still runs.
                    if (!TensuraEventCompat.isSkillGriefPreVetoed(this.getSkill(), this.level(), this.getOwner(), pos)) {
                        // BaseFireBlock.getState picks the fire variant suited to the cell, and
                        // flags 11 include neighbour updates and client sync.
                        this.level().setBlock(pos, BaseFireBlock.getState(this.level(), pos), 11);
                        TensuraEventCompat.fireSkillGriefPost(this.getSkill(), this.level(), this.getOwner(), pos);
                    }
                }
            }
        }
        super.onHitBlock(result);
    }

    protected void placeFire(WhiteFireBallProjectile entity){
        // The scan box is 5 by 5 around the floored position and runs from two blocks below it to
        // two above, because y already starts one lower and i spans -1 to 3, giving 125 cells.
        int y = Mth.floor(entity.getY()) - 1;
        int x = Mth.floor(entity.getX());
        int z = Mth.floor(entity.getZ());
        BlockState fire = Blocks.FIRE.defaultBlockState().setValue(FireBlock.AGE, 0);
        boolean placedFire = false;
        boolean removedBlock = false;
        for(int j = -2; j <= 2; ++j) {
            for(int k = -2; k <= 2; ++k) {
                for(int i = -1; i <= 3; ++i) {
                    // Each cell is tried with roughly a 70% chance, so about 87 of the 125 cells
                    // are visited per call.
                    if (this.level().random.nextFloat() > 0.3F) {
                        BlockPos pos = new BlockPos(x + j, y + i, z + k);
                        BlockState state = this.level().getBlockState(pos);

                        if (TensuraEventCompat.isSkillGriefPreVetoed(this.getSkill(), this.level(), this.getOwner(), pos)) continue;

                        // A replaceable, fluid-free cell resting on a sturdy top face is broken
                        // with drops so fire can take its place; the call sits before the || so it
                        // is not skipped once removedBlock is already true.
                        if (state.canBeReplaced() && state.getFluidState().isEmpty()) {
                            BlockPos below = pos.below();
                            BlockState belowState = this.level().getBlockState(below);
                            if (belowState.isFaceSturdy(this.level(), below, Direction.UP)) {
                                removedBlock = this.level().destroyBlock(pos, true) || removedBlock;
                            }
                        }
                        if (FireBlock.canBePlacedAt(level(), pos, Direction.UP)) {
                            // The same ordering keeps setBlock running for every cell; new fire
                            // starts at age 0 and gets its first tick scheduled 30 to 39 ticks
                            // later.
                            placedFire = this.level().setBlock(pos, fire, 11) || placedFire;
                            this.level().scheduleTick(pos, fire.getBlock(), 30 + this.level().random.nextInt(10));
                        }

                        // The post-event is sent for every sampled, non-vetoed cell, even when no
                        // block was removed and no fire was placed.
                        TensuraEventCompat.fireSkillGriefPost(this.getSkill(), this.level(), this.getOwner(), pos);
                    }
                }
            }
        }
        // One block-place game event at the projectile position covers the whole batch, and only
        // when something changed and an owner exists.
        if ((removedBlock || placedFire) && this.getOwner() != null) this.level().gameEvent(this.getOwner(), GameEvent.BLOCK_PLACE, this.position());
    }

    @Override
    public Optional<SoundEvent> hitSound() {
        return Optional.of(SoundEvents.GENERIC_BURN);
    }

    @Override
    public void flyingParticles() {
        // Velocity is taken as the displacement since the previous tick rather than the stored
        // movement vector.
        Vec3 prevPos = new Vec3(this.xo, this.yo, this.zo);
        double dx = this.getX() - prevPos.x;
        double dy = this.getY() - prevPos.y;
        double dz = this.getZ() - prevPos.z;
        for (int i = 0; i < 8; ++i) {
            Vec3 randUnit = new Vec3(this.random.nextDouble() - 0.5, this.random.nextDouble() - 0.5, this.random.nextDouble() - 0.5).normalize();
            // Each of the 8 ash particles gets a random unit direction at speed 0.1 plus a tenth
            // of that displacement, and starts within 0.3 of a point half a block above the
            // projectile.
            Vec3 motion = randUnit.scale(0.1).add(new Vec3(dx, dy, dz).scale(0.1));
            Vec3 offset = new Vec3(this.random.nextDouble() - 0.5, this.random.nextDouble() - 0.5, this.random.nextDouble() - 0.5).normalize().scale(0.3);
            this.level().addParticle(ParticleTypes.WHITE_ASH, this.getX() + offset.x, this.getY() + 0.5 + offset.y, this.getZ() + offset.z, motion.x, motion.y, motion.z);
        }
    }
}
