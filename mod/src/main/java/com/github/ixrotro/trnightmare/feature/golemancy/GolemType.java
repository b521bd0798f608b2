package com.github.ixrotro.trnightmare.feature.golemancy;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;
import com.github.ixrotro.trnightmare.registry.GolemancyRegistry;

import io.github.manasmods.tensura.registry.block.TensuraBlocks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The five golem materials and what is type-specific about them: the construct entity
 * type to spawn, the color palette, which blocks form the body and head, and what
 * repairs it.
 */
public enum GolemType {

    /**
     * Each palette index is the variant number from materials(): ten STONE colors for variants
     * 0-9, two SIEGE colors for 0-1, three for each other kind. Every constant needs at least one
     * color, because color() takes a modulo by the array length.
     */
    STONE(() -> GolemancyRegistry.STONE_GOLEM.get(),
            0x8C8C8C, 0x6F7F5C, 0x55555E, 0x36323C, 0xD6C58E,
            0xB5622C, 0x9A6A58, 0xC4C4C4, 0x888C8C, 0x6E6E66),
    MAGISTEEL(() -> GolemancyRegistry.MAGISTEEL_GOLEM.get(),
            0x707A88, 0x8E9CB4, 0xC9D6EA),
    CRYSTAL(() -> GolemancyRegistry.CRYSTAL_GOLEM.get(),
            0x7FD0FF, 0xB08CFF, 0xFF9AD6),
    SIEGE(() -> GolemancyRegistry.SIEGE_GOLEM.get(),
            0x2E2640, 0x40285E),
    SENTINEL(() -> GolemancyRegistry.SENTINEL_GOLEM.get(),
            0xE6E0D4, 0x63A89A, 0xA77BA7);

    // tensura magisteel ingot ids; any of them repairs a magisteel golem
    private static final Set<ResourceLocation> MAGISTEEL_INGOTS = Set.of(
            ResourceLocation.fromNamespaceAndPath("tensura", "low_magisteel_ingot"),
            ResourceLocation.fromNamespaceAndPath("tensura", "high_magisteel_ingot"),
            ResourceLocation.fromNamespaceAndPath("tensura", "pure_magisteel_ingot"));

    /**
     * This is a supplier, so the registered entity type is resolved when it is used, not when the
     * enum loads.
     */
    private final Supplier<EntityType<? extends AbstractConstructEntity>> entityType;
    private final int[] colors;

    /** Block → material variant, built lazily on first use. */
    private Map<Block, Integer> materials;

    GolemType(Supplier<EntityType<? extends AbstractConstructEntity>> entityType, int... colors) {
        this.entityType = entityType;
        this.colors = colors;
    }

    /** Stable lowercase id, used for lang keys. */
    public String id() {
        // Locale.ROOT keeps the id stable under any default locale. SIEGE gives "siege", so the
        // lang key is "entity.trnightmare.siege_golem".
        return name().toLowerCase(Locale.ROOT);
    }

    public Component displayName() {
        return Component.translatable("entity.trnightmare." + id() + "_golem");
    }

    public EntityType<? extends AbstractConstructEntity> entityType() {
        return entityType.get();
    }

    /** Dominant hull tint for a variant, wrapped into the material's palette. */
    public int color(int variant) {
        // floorMod wraps negative values too. With three colors, variant -1 (from variantOf on a
        // foreign block) gives index 2; STONE variant 10 gives index 0.
        return colors[Math.floorMod(variant, colors.length)];
    }

    /** The body variant a block frames, or {@code -1} when it is not this material's block. */
    public int variantOf(BlockState state) {
        Integer variant = materials().get(state.getBlock());
        return variant == null ? -1 : variant;
    }

    /** Whether {@code state} is a body block of this material ({@link #variantOf} without the number). */
    public boolean isBody(BlockState state) {
        return materials().containsKey(state.getBlock());
    }

    /**
     * Whether {@code state} can serve as the head: an iron block for siege golems, otherwise
     * a body block or a carved pumpkin.
     */
    public boolean isHead(BlockState state) {
        // siege golems take an iron block as their head
        if (this == SIEGE) {
            // For SIEGE only the iron block is a head. Its body blocks and carved pumpkins are
            // not.
            return state.is(Blocks.IRON_BLOCK);
        }
        return isBody(state) || state.is(Blocks.CARVED_PUMPKIN);
    }

    /**
     * Health one use of the item heals on a living golem; {@code 0} when the item is none
     * of this kind's materials. Body blocks heal by the configured block amount, other
     * material items by the configured item amount.
     */
    public double repairValue(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }
        GolemancyConfig cfg = GolemancyConfig.get();
        // the golem's own body blocks heal by the block amount
        if (stack.getItem() instanceof BlockItem block
                && isBody(block.getBlock().defaultBlockState())) {
            return Math.max(0, cfg.rebuildBlockHeal);
        }
        // the siege golem's iron block head counts as a body block too
        if (this == SIEGE && stack.getItem() instanceof BlockItem siegeHelm
                && siegeHelm.getBlock().defaultBlockState().is(Blocks.IRON_BLOCK)) {
            return Math.max(0, cfg.rebuildBlockHeal);
        }
        // A switch expression over the enum must be exhaustive, so a new constant needs a case
        // here before it compiles.
        boolean accepted = switch (this) {
            case STONE -> stack.is(Items.FLINT) || stack.is(Items.CLAY_BALL);
            case MAGISTEEL -> MAGISTEEL_INGOTS.contains(
                    BuiltInRegistries.ITEM.getKey(stack.getItem()));
            // Any stack with a positive crystal charge counts, whatever the item.
            case CRYSTAL -> Golemancy.crystalCharge(stack) > 0;
            case SIEGE -> stack.is(Items.IRON_INGOT);
            case SENTINEL -> stack.is(Items.QUARTZ) || stack.is(Items.PRISMARINE_SHARD)
                    || stack.is(Items.POPPED_CHORUS_FRUIT);
        };
        // Negative configured heal amounts are treated as 0, so repairs never deal damage.
        return accepted ? Math.max(0, cfg.rebuildItemHeal) : 0;
    }

    private Map<Block, Integer> materials() {
        if (materials == null) {
            Map<Block, Integer> map = new HashMap<>();
            // This switch statement need not cover every constant. A kind with no case gets an
            // empty map, so isBody is always false and variantOf always returns -1.
            switch (this) {
                case STONE -> {
                    // ten rock families, one variant each
                    put(map, 0, Blocks.STONE, Blocks.COBBLESTONE, Blocks.STONE_BRICKS,
                            Blocks.CRACKED_STONE_BRICKS, Blocks.CHISELED_STONE_BRICKS,
                            Blocks.SMOOTH_STONE);
                    put(map, 1, Blocks.MOSSY_COBBLESTONE, Blocks.MOSSY_STONE_BRICKS);
                    put(map, 2, Blocks.DEEPSLATE, Blocks.COBBLED_DEEPSLATE,
                            Blocks.POLISHED_DEEPSLATE, Blocks.DEEPSLATE_BRICKS,
                            Blocks.CRACKED_DEEPSLATE_BRICKS, Blocks.DEEPSLATE_TILES,
                            Blocks.CRACKED_DEEPSLATE_TILES, Blocks.CHISELED_DEEPSLATE);
                    put(map, 3, Blocks.BLACKSTONE, Blocks.POLISHED_BLACKSTONE,
                            Blocks.POLISHED_BLACKSTONE_BRICKS, Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS,
                            Blocks.CHISELED_POLISHED_BLACKSTONE, Blocks.GILDED_BLACKSTONE);
                    put(map, 4, Blocks.SANDSTONE, Blocks.CUT_SANDSTONE,
                            Blocks.CHISELED_SANDSTONE, Blocks.SMOOTH_SANDSTONE);
                    put(map, 5, Blocks.RED_SANDSTONE, Blocks.CUT_RED_SANDSTONE,
                            Blocks.CHISELED_RED_SANDSTONE, Blocks.SMOOTH_RED_SANDSTONE);
                    put(map, 6, Blocks.GRANITE, Blocks.POLISHED_GRANITE);
                    put(map, 7, Blocks.DIORITE, Blocks.POLISHED_DIORITE);
                    put(map, 8, Blocks.ANDESITE, Blocks.POLISHED_ANDESITE);
                    put(map, 9, Blocks.TUFF, Blocks.POLISHED_TUFF,
                            Blocks.TUFF_BRICKS, Blocks.CHISELED_TUFF, Blocks.CHISELED_TUFF_BRICKS);
                }
                case MAGISTEEL -> {
                    put(map, 0, TensuraBlocks.LOW_MAGISTEEL_BLOCK.get());
                    put(map, 1, TensuraBlocks.HIGH_MAGISTEEL_BLOCK.get());
                    put(map, 2, TensuraBlocks.PURE_MAGISTEEL_BLOCK.get());
                }
                case CRYSTAL -> {
                    put(map, 0, TensuraBlocks.LOW_QUALITY_MAGIC_CRYSTAL_BLOCK.get(),
                            TensuraBlocks.LOW_QUALITY_MAGIC_CRYSTAL_BRICKS.get(),
                            TensuraBlocks.CHISELED_LOW_QUALITY_MAGIC_CRYSTAL_BRICKS.get());
                    put(map, 1, TensuraBlocks.MEDIUM_QUALITY_MAGIC_CRYSTAL_BLOCK.get(),
                            TensuraBlocks.MEDIUM_QUALITY_MAGIC_CRYSTAL_BRICKS.get(),
                            TensuraBlocks.CHISELED_MEDIUM_QUALITY_MAGIC_CRYSTAL_BRICKS.get());
                    put(map, 2, TensuraBlocks.HIGH_QUALITY_MAGIC_CRYSTAL_BLOCK.get(),
                            TensuraBlocks.HIGH_QUALITY_MAGIC_CRYSTAL_BRICKS.get(),
                            TensuraBlocks.CHISELED_HIGH_QUALITY_MAGIC_CRYSTAL_BRICKS.get());
                }
                case SIEGE -> {
                    // obsidian bodies; the head is an iron block (see isHead)
                    put(map, 0, Blocks.OBSIDIAN);
                    put(map, 1, Blocks.CRYING_OBSIDIAN);
                }
                case SENTINEL -> {
                    // quartz, prismarine and purpur families
                    put(map, 0, Blocks.QUARTZ_BLOCK, Blocks.QUARTZ_BRICKS, Blocks.QUARTZ_PILLAR,
                            Blocks.CHISELED_QUARTZ_BLOCK, Blocks.SMOOTH_QUARTZ);
                    put(map, 1, Blocks.PRISMARINE, Blocks.PRISMARINE_BRICKS,
                            Blocks.DARK_PRISMARINE);
                    put(map, 2, Blocks.PURPUR_BLOCK, Blocks.PURPUR_PILLAR);
                }
            }
            // This is stored immutable, so callers of materials() cannot change the table.
            materials = Map.copyOf(map);
        }
        return materials;
    }

    private static void put(Map<Block, Integer> map, int variant, Block... blocks) {
        for (Block block : blocks) {
            // A later put overwrites an earlier one, so a block listed under two variants keeps
            // the last.
            map.put(block, variant);
        }
    }
}
