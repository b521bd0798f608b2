/*
 * Digs out a flat square of blocks on the face the caster aims at, once a 100-tick hold completes.
 * getMagiculeCost and onRelease each cast a ray up to 64 blocks from the eyes, choose a plane with
 * getPlaneAxes and getCenter, and walk the same grid with setByAxes. The price therefore counts
 * the blocks that a release with the same aim would remove. The mode index picks the grid side
 * from WIDTHS and HEIGHTS, and mastery swaps the virtual pickaxe used for harvest checks and
 * drops.
 */
package com.github.ixrotro.trnightmare.ability.magic.earth;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Earth magic. Aim at a face, hold to cast, then release to dig out a cross-section of blocks on it —
 * a 5x5 .. 30x30 plane chosen by the selected mode. Magicule cost scales with the number of blocks in
 * the chosen cross-section that can be broken.
 */
public class EarthDigMagic extends AspectualMagic {

    private static final int CAST_TIME = 100; // 5s — held to confirm
    /**
     * Charged for each block that passes the breakable test; for example, 25 breakable blocks in
     * mode 0 cost 25 × 350 = 8750, and a full 30x30 plane in mode 4 costs 900 × 350 = 315000.
     */
    private static final double MAGICULE_PER_BLOCK = 350.0;
    private static final int COOLDOWN = 5;
    // Cross-section widths/heights for each mode: 5, 10, 15, 20, 30.
    private static final int[] WIDTHS = {5, 10, 15, 20, 30};
    /**
     * Indexed by mode alongside WIDTHS, so both arrays must keep the same length, since getModes
     * and nextMode read only WIDTHS.length.
     */
    private static final int[] HEIGHTS = {5, 10, 15, 20, 30};

    public EarthDigMagic() {
        super(AspectualMagic.AspectualType.EARTH);
    }

    public int getDefaultCastTime() {
        return CAST_TIME;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return WIDTHS.length;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable("trnightmare.magic.earth_dig.mode." + mode);
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Modes cycle: stepping back from 0 lands on the last mode (4), and stepping forward from
        // 4 wraps to 0.
        if (reverse) {
            return mode == 0 ? WIDTHS.length - 1 : mode - 1;
        }
        return mode >= WIDTHS.length - 1 ? 0 : mode + 1;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The price follows the current aim and world state, and it is 0 when the ray hits no
        // block within 64 blocks.
        int blocks = this.countBreakableBlocks(entity, mode, instance.isMastered(entity));
        return (double) blocks * MAGICULE_PER_BLOCK;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int castingTick, int duration, int mode) {
        // Releasing before the full cast time returns before the energy check and the dig.
        if (castingTick < this.getCastingTime(instance, entity)) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        Level level = entity.level();
        if (!(level instanceof ServerLevel serverLevel)) return;

        // The ray is cast again here, so the plane dug is the one under the aim at release;
        // COLLIDER with Fluid.NONE passes through fluids and stops only on collision shapes.
        BlockHitResult hit = level.clip(new ClipContext(
                entity.getEyePosition(),
                entity.getEyePosition().add(entity.getLookAngle().scale(64.0)),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                entity));
        if (hit.getType() != HitResult.Type.BLOCK) return;

        BlockPos target = hit.getBlockPos();
        Direction.Axis[] axes = getPlaneAxes(entity, hit); // the two axes spanning the cross-section
        BlockPos center = getCenter(entity, hit, target);

        int width = WIDTHS[mode];
        int height = HEIGHTS[mode];
        // Offsets start at minus half the side: width 5 gives -2..2 around the center, while width
        // 10 gives -5..4, one more block on the negative side.
        int widthStart = -(width / 2);
        int heightStart = -(height / 2);

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Blocks are broken as if with this pickaxe; ones it can't harvest are skipped.
        ItemStack tool = new ItemStack(instance.isMastered(entity) ? Items.NETHERITE_PICKAXE : Items.DIAMOND_PICKAXE);
        int broken = 0;

        // Walk the full cross-section, breaking real blocks.
        for (int x = widthStart; x < widthStart + width; x++) {
            for (int y = heightStart; y < heightStart + height; y++) {
                setByAxes(pos, center, axes[0], x, axes[1], y);
                BlockState state = serverLevel.getBlockState(pos);
                // Air and any block holding a fluid, including waterlogged ones, are left in
                // place.
                if (state.isAir() || !state.getFluidState().isEmpty()) continue;
                // Skip unbreakable blocks (hardness < 0) and blocks this tool can't harvest.
                if (state.getDestroySpeed(serverLevel, pos) < 0.0F) continue;
                if (!canHarvest(state, tool)) continue;
                BlockEntity blockEntity = serverLevel.getBlockEntity(pos);
                // Drops come from the state and block entity read before the block is replaced
                // with air, as if mined by the virtual pickaxe.
                Block.dropResources(state, serverLevel, pos, blockEntity, entity, tool);
                serverLevel.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                broken++;
            }
        }

        // Mastery, cooldown and sound are skipped when nothing broke, for example when the plane
        // holds only unbreakable or fluid blocks.
        if (broken > 0) {
            instance.addMasteryPoint(entity);
            SkillInstanceCompat.setCooldownForInstance(instance, COOLDOWN);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.CAST_EARTH.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /**
     * Repeats onRelease's ray cast and grid walk without changing the world, applying the same
     * four tests so that the count matches what a release with identical aim would break.
     */
    private int countBreakableBlocks(LivingEntity entity, int mode, boolean mastered) {
        Level level = entity.level();
        BlockHitResult hit = level.clip(new ClipContext(
                entity.getEyePosition(),
                entity.getEyePosition().add(entity.getLookAngle().scale(64.0)),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                entity));
        if (hit.getType() != HitResult.Type.BLOCK) return 0;

        BlockPos target = hit.getBlockPos();
        Direction.Axis[] axes = getPlaneAxes(entity, hit);
        BlockPos center = getCenter(entity, hit, target);

        int width = WIDTHS[mode];
        int height = HEIGHTS[mode];
        int widthStart = -(width / 2);
        int heightStart = -(height / 2);
        int count = 0;

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Count only what this tool can actually break (+ harvest), matching what onRelease removes.
        ItemStack tool = new ItemStack(mastered ? Items.NETHERITE_PICKAXE : Items.DIAMOND_PICKAXE);
        for (int x = widthStart; x < widthStart + width; x++) {
            for (int y = heightStart; y < heightStart + height; y++) {
                setByAxes(pos, center, axes[0], x, axes[1], y);
                BlockState state = level.getBlockState(pos);
                if (!state.isAir() && state.getFluidState().isEmpty()
                        && state.getDestroySpeed(level, pos) >= 0.0F && canHarvest(state, tool)) count++;
            }
        }
        return count;
    }

    /** {@code true} when {@code tool} may harvest {@code state}. */
    private static boolean canHarvest(BlockState state, ItemStack tool) {
        // Blocks with no tool requirement always pass; the rest pass only if the pickaxe is a
        // correct tool for them.
        return !state.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(state);
    }

    // The two axes spanning the cross-section: those of the struck face, or the horizontal plane when
    // looking steeply downward.
    private static Direction.Axis[] getPlaneAxes(LivingEntity entity, BlockHitResult hit) {
        Direction hitFace = hit.getDirection();
        // A look vector with y at or below -0.65, roughly 40 degrees or more below horizontal,
        // digs a horizontal X/Z layer whatever face was struck.
        if (entity.getLookAngle().y <= -0.65) {
            return new Direction.Axis[]{Direction.Axis.X, Direction.Axis.Z};
        }
        return switch (hitFace.getAxis()) {
            // A face on the X axis spans Z and Y, a face on Y spans X and Z, and a face on Z spans
            // X and Y, so the plane lies flat on the struck face.
            case X -> new Direction.Axis[]{Direction.Axis.Z, Direction.Axis.Y};
            case Y -> new Direction.Axis[]{Direction.Axis.X, Direction.Axis.Z};
            case Z -> new Direction.Axis[]{Direction.Axis.X, Direction.Axis.Y};
        };
    }

    private static BlockPos getCenter(LivingEntity entity, BlockHitResult hit, BlockPos target) {
        // Uses the same threshold as getPlaneAxes: the steep downward layer centers on the
        // caster's own column at the struck block's height, and any other case centers on the
        // struck block.
        if (entity.getLookAngle().y <= -0.65) {
            return BlockPos.containing(entity.getX(), target.getY(), entity.getZ());
        }
        return target;
    }

    private static void setByAxes(BlockPos.MutableBlockPos pos, BlockPos center, Direction.Axis axisA, int offsetA, Direction.Axis axisB, int offsetB) {
        // Adds each offset to the coordinate of its axis; for example, center (10, 64, -3) with
        // axes Z, Y and offsets -2, 1 gives (10, 65, -5).
        int x = center.getX();
        int y = center.getY();
        int z = center.getZ();

        if (axisA == Direction.Axis.X) x += offsetA;
        if (axisA == Direction.Axis.Y) y += offsetA;
        if (axisA == Direction.Axis.Z) z += offsetA;

        if (axisB == Direction.Axis.X) x += offsetB;
        if (axisB == Direction.Axis.Y) y += offsetB;
        if (axisB == Direction.Axis.Z) z += offsetB;

        pos.set(x, y, z);
    }
}
