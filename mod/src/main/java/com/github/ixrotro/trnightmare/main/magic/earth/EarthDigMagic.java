/*
 * An earth spell that mines a flat rectangle of blocks around the block the caster looks at,
 * within 64 blocks. The rectangle's size is picked by mode, and its plane follows the struck face
 * or lies flat when the caster looks steeply down. getMagiculeCost and onRelease run the same
 * raycast, plane and center logic. The cost is 350 per block that countBreakableBlocks finds
 * harvestable. The release then breaks those blocks with drops from a virtual pickaxe. That
 * pickaxe is netherite once the spell is mastered and diamond before.
 */
package com.github.ixrotro.trnightmare.main.magic.earth;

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
 * Digs out a rectangular patch around the block the caster looks at.
 * <p>
 * Mode → [width, height] table lives in {@link #WIDTHS} / {@link #HEIGHTS}.
 */
public class EarthDigMagic extends AspectualMagic {

    private static final int CAST_TIME = 100;
    private static final double MAGICULE_PER_BLOCK = 350.0;
    private static final int COOLDOWN = 5;

    /**
     * The mode number is the index into both arrays, so both must keep the same length as getModes
     * and nextMode expect.
     */
    private static final int[] WIDTHS  = {5, 10, 15, 20, 30};
    private static final int[] HEIGHTS = {5, 10, 15, 20, 30};

    public EarthDigMagic() {
        super(AspectualType.EARTH);
    }

    @Override
    public int getDefaultCastTime() {
        return CAST_TIME;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return WIDTHS.length;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int modeInt) {
        return Component.translatable("trnightmare.magic.earth_dig.mode." + modeInt);
    }

    @Override
    public int nextMode(LivingEntity livingEntity, ManasSkillInstance instance, int modeInt, boolean shiftDown) {
        // Shift steps backwards with wraparound: from mode 0 it goes to 4. Without shift it goes
        // forwards, so mode 4 goes to 0.
        if (shiftDown) return (modeInt == 0) ? WIDTHS.length - 1 : modeInt - 1;
        return (modeInt >= WIDTHS.length - 1) ? 0 : modeInt + 1;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int modeInt) {
        boolean mastered = instance.isMastered(entity);
        int blocks = countBreakableBlocks(entity, modeInt, mastered);
        // Cost scales with the blocks in view now. A 5x5 patch with 20 harvestable blocks costs 20
        // * 350 = 7,000, and looking at nothing costs 0.
        return blocks * MAGICULE_PER_BLOCK;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity,
                          int ticksHeld, int castingSlot, int modeInt) {
        if (ticksHeld < getCastingTime(instance, entity)) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, modeInt)) return;

        Level level = entity.level();
        // Blocks are only broken on the server. Client-side calls stop here after the energy
        // check.
        if (!(level instanceof ServerLevel serverLevel)) return;

        BlockHitResult hit = level.clip(new ClipContext(
                entity.getEyePosition(),
                entity.getEyePosition().add(entity.getLookAngle().scale(64.0)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        // A miss within 64 blocks ends the cast without mastery or cooldown.
        if (hit.getType() != HitResult.Type.BLOCK) return;

        BlockPos target = hit.getBlockPos();
        Direction.Axis[] axes = getPlaneAxes(entity, hit);
        BlockPos center = getCenter(entity, hit, target);
        int w = WIDTHS[modeInt];
        int h = HEIGHTS[modeInt];
        // The offsets run from -(w/2) for w steps. For w=5 that is -2..2, centred. For an even
        // w=10 it is -5..4, one block more on the negative side.
        int wStart = -(w / 2);
        int hStart = -(h / 2);

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The pickaxe tier decides which blocks count as harvestable and what they drop. It must
        // match the tier countBreakableBlocks uses, or the cost and the blocks broken will differ.
        ItemStack tool = new ItemStack(instance.isMastered(entity)
                ? Items.NETHERITE_PICKAXE
                : Items.DIAMOND_PICKAXE);

        int broken = 0;
        for (int x = wStart; x < wStart + w; x++) {
            for (int y = hStart; y < hStart + h; y++) {
                setByAxes(pos, center, axes[0], x, axes[1], y);
                BlockState state = serverLevel.getBlockState(pos);
                // Air, any block holding fluid, and blocks with negative destroy speed such as
                // bedrock are never touched.
                if (state.isAir() || !state.getFluidState().isEmpty()) continue;
                if (state.getDestroySpeed(serverLevel, pos) < 0.0F) continue;   // skip indestructible
                if (!canHarvest(state, tool)) continue;
                BlockEntity be = serverLevel.getBlockEntity(pos);
                // Drops are spawned before the block is replaced with air, while its state and
                // block entity still exist.
                Block.dropResources(state, serverLevel, pos, be, entity, tool);
                serverLevel.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                broken++;
            }
        }
        // Mastery, cooldown and sound only happen when at least one block was broken.
        if (broken > 0) {
            instance.addMasteryPoint(entity);
            SkillInstanceCompat.setCooldownForInstance(instance, COOLDOWN);
            entity.level().playSound(null,
                    entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.CAST_EARTH.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /**
     * This must repeat onRelease's filters exactly so that the charged cost equals 350 times the
     * blocks that would break. It reads the level on whichever side calls it.
     */
    private int countBreakableBlocks(LivingEntity entity, int modeInt, boolean mastered) {
        Level level = entity.level();
        BlockHitResult hit = level.clip(new ClipContext(
                entity.getEyePosition(),
                entity.getEyePosition().add(entity.getLookAngle().scale(64.0)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        if (hit.getType() != HitResult.Type.BLOCK) return 0;

        BlockPos target = hit.getBlockPos();
        Direction.Axis[] axes = getPlaneAxes(entity, hit);
        BlockPos center = getCenter(entity, hit, target);
        int w = WIDTHS[modeInt];
        int h = HEIGHTS[modeInt];
        int wStart = -(w / 2);
        int hStart = -(h / 2);

        int count = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        ItemStack tool = new ItemStack(mastered ? Items.NETHERITE_PICKAXE : Items.DIAMOND_PICKAXE);
        for (int x = wStart; x < wStart + w; x++) {
            for (int y = hStart; y < hStart + h; y++) {
                setByAxes(pos, center, axes[0], x, axes[1], y);
                BlockState state = level.getBlockState(pos);
                if (state.isAir() || !state.getFluidState().isEmpty()) continue;
                if (state.getDestroySpeed(level, pos) < 0.0F) continue;
                if (!canHarvest(state, tool)) continue;
                count++;
            }
        }
        return count;
    }

    /**
     * True if the block needs no specific tool for drops, or the given tool can harvest it.
     */
    private static boolean canHarvest(BlockState state, ItemStack tool) {
        if (!state.requiresCorrectToolForDrops()) return true;
        return tool.isCorrectToolForDrops(state);
    }

    /**
     * Decides which two plane axes the dig spans, based on the face the player hit.
     * Looking down (look.y <= -0.65) overrides to a horizontal XZ plane.
     */
    private static Direction.Axis[] getPlaneAxes(LivingEntity entity, BlockHitResult hit) {
        // A look vector y of -0.65 or lower is a steep downward gaze, roughly 40 degrees below
        // horizontal. It forces a floor-level XZ dig whatever face was hit.
        if (entity.getLookAngle().y <= -0.65) {
            return new Direction.Axis[]{Direction.Axis.X, Direction.Axis.Z};
        }
        Direction face = hit.getDirection();
        return switch (face.getAxis()) {
            // Hitting an X-facing side digs a wall in the Z/Y plane. Y faces give a floor or
            // ceiling, and Z faces give an X/Y wall.
            case X -> new Direction.Axis[]{Direction.Axis.Z, Direction.Axis.Y};
            case Y -> new Direction.Axis[]{Direction.Axis.X, Direction.Axis.Z};
            case Z -> new Direction.Axis[]{Direction.Axis.X, Direction.Axis.Y};
        };
    }

    /**
     * When looking down, the dig center is the player's horizontal block position at the
     * hit block's Y; otherwise it is the hit block itself.
     */
    private static BlockPos getCenter(LivingEntity entity, BlockHitResult hit, BlockPos target) {
        if (entity.getLookAngle().y <= -0.65) {
            // When looking down, the patch centres under the caster's own column at the struck
            // block's height, not on the hit block.
            return BlockPos.containing(entity.getX(), target.getY(), entity.getZ());
        }
        return target;
    }

    /** Sets the two plane coordinates on {@code pos}, leaving the remaining axis from {@code center}. */
    private static void setByAxes(BlockPos.MutableBlockPos pos, BlockPos center,
                                  Direction.Axis a, int valA, Direction.Axis b, int valB) {
        // The axis not named in a or b keeps the center's coordinate, which gives a
        // one-block-thick slice.
        int x = center.getX(), y = center.getY(), z = center.getZ();
        if (a == Direction.Axis.X) x += valA;
        if (a == Direction.Axis.Y) y += valA;
        if (a == Direction.Axis.Z) z += valA;
        if (b == Direction.Axis.X) x += valB;
        if (b == Direction.Axis.Y) y += valB;
        if (b == Direction.Axis.Z) z += valB;
        pos.set(x, y, z);
    }
}
