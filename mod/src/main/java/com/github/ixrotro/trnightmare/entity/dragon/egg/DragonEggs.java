/*
 * Shared helpers for dragon eggs. stack and traits write and read a trait tag nested under the
 * TRAITS key inside an item's custom data. The block entity uses that same key and HATCH_TICKS
 * when it saves, loads and converts between block and item. On each once-a-second check, the block
 * entity calls warm to decide whether the egg gains progress at all, speed to scale the gain, and
 * particle for the effect it shows. Each look has its own warmth rule, built from the private
 * neighbour tests below.
 */
package com.github.ixrotro.trnightmare.entity.dragon.egg;

import com.github.ixrotro.trnightmare.registry.entity.WildDragonRegistration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Dragon egg helpers: egg item stacks and their trait data, the surroundings each type needs to
 * stay warm, and the particles a warming egg gives off.
 */
public final class DragonEggs {
    private DragonEggs() {
    }

    /** Warmth needed to hatch an egg, in ticks. */
    public static final int HATCH_TICKS = 12000;

    /** A dragon egg item stack for {@code look}, carrying {@code traits} (or none) in its data. */
    public static ItemStack stack(int look, @Nullable CompoundTag traits) {
        // Without traits the stack gets no custom data at all, so traits(stack) returns null for
        // it.
        ItemStack stack = new ItemStack(WildDragonRegistration.dragonEgg(look).get());
        if (traits != null) {
            CompoundTag data = new CompoundTag();
            // The trait tag is nested under TRAITS rather than becoming the whole custom data,
            // which is the shape applyImplicitComponents in the block entity reads when the egg is
            // placed.
            data.put(TRAITS, traits);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        }
        return stack;
    }

    /** The trait tag an egg item carries, or {@code null} if it has none. */
    @Nullable
    public static CompoundTag traits(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        CompoundTag tag = data.copyTag();
        // Also null when the custom data holds other keys but no trait tag.
        return tag.contains(TRAITS) ? tag.getCompound(TRAITS) : null;
    }

    /** The {@link #traits(ItemStack)} tag key - shared by the block entity. */
    public static final String TRAITS = "DragonTraits";

    /** Whether an egg's surroundings suit its type. */
    public static boolean warm(Level level, BlockPos pos, BlockState state, int look) {
        // Looks outside 0 to 12 fall to the default and are never warm, so such an egg never gains
        // progress.
        return switch (look) {
            case 0 -> level.canSeeSky(pos.above()) && level.isRaining();
            case 1 -> cold(level, pos);
            case 2 -> heat(level, pos);
            case 3 -> buried(level, pos);
            // Look 4 needs open sky above it, daytime and no rain.
            case 4 ->
                    level.canSeeSky(pos.above()) && level.isDay() && !level.isRaining();
            case 5, 6 ->
                    level.dimension() == Level.NETHER || heat(level, pos);
            case 7, 8 ->
                    level.dimension() == Level.END || near(level, pos,
                            s -> s.is(Blocks.OBSIDIAN) || s.is(Blocks.CRYING_OBSIDIAN) || s.is(Blocks.END_STONE));
            // Look 9 needs darkness plus a soul-fire base block or bone block among the 26
            // surrounding blocks.
            case 9 ->
                    lonely(level, pos) && near(level, pos,
                            s -> s.is(BlockTags.SOUL_FIRE_BASE_BLOCKS) || s.is(Blocks.BONE_BLOCK));
            // Look 10 needs only darkness, and either no view of the sky or night.
            case 10 ->
                    lonely(level, pos) && (!level.canSeeSky(pos.above()) || !level.isDay());
            // Looks 11 and 12 need water either in the egg's own block state or in the block
            // directly above.
            case 11, 12 ->
                    submerged(level, pos, state);
            default -> false;
        };
    }

    /** How fast warmth accrues: a look-0 egg warms twice as fast in a thunderstorm. */
    public static int speed(Level level, BlockPos pos, int look) {
        // Example: a look-0 egg in a thunderstorm gains 40 per check instead of 20, so reaching
        // 12000 takes 300 warm checks instead of 600.
        if (look == 0 && level.isThundering()) return 2;
        return 1;
    }

    private interface Check {
        boolean test(BlockState state);
    }

    /**
     * Scans the 3×3×3 cube around pos, skipping the egg's own block, and stops at the first match.
     */
    private static boolean near(Level level, BlockPos pos, Check check) {
        for (BlockPos at : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 1, 1))) {
            if (!at.equals(pos) && check.test(level.getBlockState(at))) return true;
        }
        return false;
    }

    private static boolean heat(Level level, BlockPos pos) {
        // && binds tighter than ||, so the LIT property is read only for campfire blocks.
        return near(level, pos, s -> s.is(BlockTags.FIRE) || s.is(Blocks.MAGMA_BLOCK)
                || s.getFluidState().is(FluidTags.LAVA)
                || s.getBlock() instanceof net.minecraft.world.level.block.CampfireBlock
                && s.getValue(net.minecraft.world.level.block.CampfireBlock.LIT));
    }

    private static boolean cold(Level level, BlockPos pos) {
        // The biome test alone is enough: in a biome cold enough to snow at pos, the egg is warm
        // with no ice or snow nearby.
        return level.getBiome(pos).value().coldEnoughToSnow(pos)
                || near(level, pos, s -> s.is(BlockTags.ICE) || s.is(BlockTags.SNOW) || s.is(Blocks.POWDER_SNOW));
    }

    private static boolean submerged(Level level, BlockPos pos, BlockState state) {
        return state.getFluidState().is(FluidTags.WATER)
                || level.getFluidState(pos.above()).is(FluidTags.WATER);
    }

    /**
     * Counts the six face neighbours that are dirt, overworld stone, sand, gravel or clay. For
     * example, stone below and on three sides gives 4, so the egg counts as buried even with air
     * above and on one side.
     */
    private static boolean buried(Level level, BlockPos pos) {
        int solid = 0;
        for (Direction dir : Direction.values()) {
            BlockState s = level.getBlockState(pos.relative(dir));
            if (s.is(BlockTags.DIRT) || s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.SAND)
                    || s.is(Blocks.GRAVEL) || s.is(Blocks.CLAY)) solid++;
        }
        return solid >= 4;
    }

    private static boolean lonely(Level level, BlockPos pos) {
        // Block light must be 4 or less. Sky light must also be 4 or less unless it is night, so
        // an egg under open sky qualifies only at night.
        return level.getBrightness(LightLayer.BLOCK, pos) <= 4
                && (level.getBrightness(LightLayer.SKY, pos) <= 4 || !level.isDay());
    }

    /** A faint breath of the type, so a warm-enough egg can be seen to be doing something. */
    public static ParticleOptions particle(int look) {
        // Looks that share a warmth rule here (7 and 8, 11 and 12) share a particle, looks 2 and 6
        // both give flames, and any other look falls back to happy-villager particles.
        return switch (look) {
            case 0 -> ParticleTypes.ELECTRIC_SPARK;
            case 1 -> ParticleTypes.SNOWFLAKE;
            case 2, 6 -> ParticleTypes.FLAME;
            case 3 -> ParticleTypes.COMPOSTER;
            case 4 -> ParticleTypes.END_ROD;
            case 5 -> ParticleTypes.SMALL_FLAME;
            case 7, 8 ->
                    ParticleTypes.PORTAL;
            case 9 -> ParticleTypes.SOUL;
            case 10 -> ParticleTypes.DAMAGE_INDICATOR;
            case 11, 12 ->
                    ParticleTypes.BUBBLE;
            default -> ParticleTypes.HAPPY_VILLAGER;
        };
    }
}
