/*
 * A fire orb variant with its own texture, a burn hit sound and a white ash trail. On a
 * server-side block hit with griefing enabled, it first scatters fire around its own position
 * through placeFire, then sets fire beside the struck face. Each block is gated by the skill grief
 * pre-event and followed by a post-event. super.onHitBlock runs afterwards in every case. The
 * registry constructor gives size 2.5, the shooter constructor size 8.
 */
package com.github.ixrotro.trnightmare.entity.projectile;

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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public class WhiteFireBallProjectile extends FlameOrbProjectile {

    public WhiteFireBallProjectile(EntityType<? extends WhiteFireBallProjectile> entityType, Level level) {
        super(entityType, level);
        this.setSize(2.5F);
    }

    public WhiteFireBallProjectile(Level levelIn, LivingEntity shooter) {
        super(NightmareEntityTypes.WHITE_FIREBALL.get(), levelIn);
        this.setOwner(shooter);
        this.setSize(8);
    }

    @Override
    public ResourceLocation[] getTextureLocation() {
        return new ResourceLocation[]{ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/projectiles/wfire_orb.png")};
    }

    @Override
    protected void onHitBlock(@NotNull BlockHitResult result) {
        if (!this.level().isClientSide) {
            boolean skillGrief = this.shouldGrief();
            if (skillGrief) {
                this.placeFire(this);
                // Fire goes into the neighbour on the side of the hit face, not into the struck
                // block.
                BlockPos blockPos = result.getBlockPos().relative(result.getDirection());
                if (this.level().isInWorldBounds(blockPos)) {
                    // A vetoed grief event skips the fire placement; the base hit handling still runs.
                    if (!TensuraEventCompat.isSkillGriefPreVetoed(this.getSkill(), this.level(), this.getOwner(),
                            blockPos)) {
                        // Flag 11 is 1|2|8: notify neighbours, send to clients and re-render on
                        // the main thread.
                        this.level().setBlock(blockPos, BaseFireBlock.getState(this.level(), blockPos), 11);
                        TensuraEventCompat.fireSkillGriefPost(this.getSkill(), this.level(), this.getOwner(), blockPos);
                    }
                }
            }
        }
        super.onHitBlock(result);
    }

    /**
     * Scatters fire around the projectile's position, gated per block by the skill grief events.
     */
    protected void placeFire(WhiteFireBallProjectile entity) {
        // 5x5 columns by 5 layers around the impact, each position tried with about 70% chance.
        int y = Mth.floor(entity.getY()) - 1;
        // y sits one below the projectile, and i runs from -1 to 3, so the layers span from two
        // blocks below to two above the projectile's floored height.
        int x = Mth.floor(entity.getX());
        int z = Mth.floor(entity.getZ());
        boolean placedFire = false;
        boolean removedBlock = false;
        for (int j = -2; j <= 2; ++j) {
            for (int k = -2; k <= 2; ++k) {
                for (int i = -1; i <= 3; ++i) {
                    if (!(level().random.nextFloat() > 0.3f)) continue;
                    BlockPos blockPos = new BlockPos(x + j, y + i, z + k);
                    BlockState blockState = level().getBlockState(blockPos);
                    // A vetoed pre-event skips the position entirely, including its post-event.
                    if (TensuraEventCompat.isSkillGriefPreVetoed(this.getSkill(), this.level(), this.getOwner(),
                            blockPos)) {
                        continue;
                    }

                    // Destroys a replaceable, fluid-free block resting on sturdy ground, dropping its items.
                    if (blockState.canBeReplaced() && blockState.getFluidState().isEmpty()) {
                        BlockPos belowPos = blockPos.below();
                        BlockState belowState = level().getBlockState(belowPos);
                        if (belowState.isFaceSturdy(level(), belowPos, Direction.UP)) {
                            // The destroy call comes before the ||, so it always runs;
                            // removedBlock stays true once any destroy succeeds. true means the
                            // block's drops are spawned.
                            removedBlock = level().destroyBlock(blockPos, true) || removedBlock;
                        }
                    }

                    // Fire is set only when the computed state isn't air. Its block gets a
                    // scheduled tick 30 to 39 ticks later.
                    BlockState fireState = BaseFireBlock.getState(level(), blockPos);
                    if (!fireState.isAir()) {
                        placedFire = level().setBlock(blockPos, fireState, 11)
                                || placedFire;
                        level().scheduleTick(blockPos, fireState.getBlock(), 30 + level().random.nextInt(10));
                    }

                    // Sent for every position that passed the pre-event, whether or not anything
                    // changed there.
                    TensuraEventCompat.fireSkillGriefPost(this.getSkill(), this.level(), this.getOwner(), blockPos);
                }
            }
        }
        // One BLOCK_PLACE game event at the projectile's position, and only when something changed
        // and an owner exists.
        if ((removedBlock || placedFire) && this.getOwner() != null) {
            level().gameEvent(this.getOwner(), GameEvent.BLOCK_PLACE, this.position());
        }
    }

    @Override
    public Optional<SoundEvent> hitSound() {
        return Optional.of(SoundEvents.GENERIC_BURN);
    }

    @Override
    public void flyingParticles() {
        // Eight ash particles per call, each placed 0.3 blocks from a point half a block above the
        // projectile. Each velocity is a random unit direction times 0.1 plus a tenth of the last
        // tick's displacement, so the ash drifts along with the orb.
        Vec3 oldPos = new Vec3(this.xo, this.yo, this.zo);
        double oldX = this.getX() - oldPos.x;
        double oldY = this.getY() - oldPos.y;
        double oldZ = this.getZ() - oldPos.z;

        for (int i = 0; i < 8; ++i) {
            Vec3 direction = new Vec3(this.random.nextDouble() - 0.5, this.random.nextDouble() - 0.5, this.random.nextDouble() - 0.5)
                    .normalize();
            Vec3 movement = direction.scale(0.1).add(new Vec3(oldX, oldY, oldZ).scale(0.1));
            Vec3 offset = new Vec3(this.random.nextDouble() - 0.5, this.random.nextDouble() - 0.5, this.random.nextDouble() - 0.5).normalize().scale(0.3);
            this.level().addParticle(ParticleTypes.WHITE_ASH, this.getX() + offset.x, this.getY() + 0.5 + offset.y, this.getZ() + offset.z, movement.x, movement.y, movement.z);
        }
    }

}
