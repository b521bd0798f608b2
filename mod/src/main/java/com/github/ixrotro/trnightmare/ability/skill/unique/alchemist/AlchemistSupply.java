package com.github.ixrotro.trnightmare.ability.skill.unique.alchemist;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Where Alchemy's blocks come from. Three modes:
 * <ul>
 *   <li><b>Ground</b> (default): no supply is resolved.</li>
 *   <li><b>Inventory</b>: place a block <i>item</i> from the inventory. The held
 *       block is used if placeable, otherwise the most plentiful placeable item.</li>
 *   <li><b>Auto</b>: like Inventory, with the ground used afterwards.</li>
 * </ul>
 */
public final class AlchemistSupply {

    public static final String TAG_SOURCE = "AlchemySource";
    public static final String TAG_SIZE  = "AlchemySize";

    /** The selectable column sizes, all odd so each column has a centre. */
    public static final int[] SIZES = {3, 5, 7};

    public enum Mode {
        GROUND("ground", "minecraft:grass_block"),
        INVENTORY("inventory", "minecraft:chest"),
        AUTO("auto", "minecraft:hopper");

        private final String id;
        private final String icon;

        Mode(String id, String icon) {
            this.id = id;
            this.icon = icon;
        }

        public String id() { return id; }

        /** Item id used as this mode's icon. */
        public String icon() { return icon; }

        public String langKey() { return "trnightmare.alchemist.source." + id; }

        public static @Nullable Mode byId(String id) {
            for (Mode mode : values()) {
                if (mode.id.equals(id)) return mode;
            }
            return null;
        }
    }

    private AlchemistSupply() {}

    public static Mode mode(ManasSkillInstance instance) {
        // The mode is stored as its enum ordinal, so reordering Mode changes what saved tags mean.
        // A missing tag reads as 0, which is GROUND, and any index out of range also falls back to
        // GROUND.
        int raw = instance.getOrCreateTag().getInt(TAG_SOURCE);
        Mode[] values = Mode.values();
        return raw >= 0 && raw < values.length ? values[raw] : Mode.GROUND;
    }

    /** Side length of the column Alchemy releases. */
    public static int size(ManasSkillInstance instance) {
        // A missing tag reads as 0, which is not in SIZES, so it falls back to SIZES[1], a size of
        // 5.
        int raw = instance.getOrCreateTag().getInt(TAG_SIZE);
        for (int size : SIZES) {
            if (size == raw) return size;
        }
        return SIZES[1];
    }

    /** A plain, full cube that can be placed: no fluids, no block entities, no falling blocks. */
    public static boolean placeable(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem item)) return false;
        // Only stacks without any component changes.
        if (!stack.getComponentsPatch().isEmpty()) return false;

        Block block = item.getBlock();
        // A block entity would lose its data, and a falling block would drop out of the column.
        if (block instanceof EntityBlock || block instanceof FallingBlock) return false;

        BlockState state = block.defaultBlockState();
        if (state.isAir() || state.canBeReplaced() || !state.getFluidState().isEmpty()) return false;
        // Negative destroy time means unbreakable.
        if (block.defaultDestroyTime() < 0f) return false;
        // Rejects doors, fences and other shapes that leave a hole.
        return state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    /** The held block if usable, otherwise the most plentiful placeable stack in the inventory. */
    public static ItemStack pick(Player player) {
        ItemStack held = player.getMainHandItem();
        // The template is a one-item copy, so shrinking inventory stacks later never changes it.
        if (placeable(held)) return held.copyWithCount(1);

        Map<Item, Integer> totals = new LinkedHashMap<>();
        Map<Item, ItemStack> first = new LinkedHashMap<>();
        Inventory inventory = player.getInventory();
        // Only the main inventory list is scanned. Armor and offhand slots are not included.
        for (int i = 0; i < inventory.items.size(); i++) {
            ItemStack stack = inventory.items.get(i);
            if (!placeable(stack)) continue;
            totals.merge(stack.getItem(), stack.getCount(), Integer::sum);
            // The template comes from the first matching slot. Placeable stacks carry no component
            // changes, so any slot would give the same template.
            first.putIfAbsent(stack.getItem(), stack);
        }

        Item best = null;
        int most = 0;
        for (Map.Entry<Item, Integer> e : totals.entrySet()) {
            // The strict > means a tie goes to the item found first in slot order, because
            // LinkedHashMap keeps insertion order.
            if (e.getValue() > most) {
                most = e.getValue();
                best = e.getKey();
            }
        }
        return best == null ? ItemStack.EMPTY : first.get(best).copyWithCount(1);
    }

    /** Block state a template places — air when there is no template. */
    public static BlockState stateOf(ItemStack template) {
        return template.getItem() instanceof BlockItem item
                ? item.getBlock().defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    /** Items matching {@code template} in the inventory. */
    public static int count(Player player, ItemStack template) {
        if (template.isEmpty()) return 0;
        int total = 0;
        for (ItemStack stack : player.getInventory().items) {
            if (ItemStack.isSameItemSameComponents(stack, template)) total += stack.getCount();
        }
        return total;
    }

    /** Removes up to {@code wanted} matching items, returns how many were taken. */
    public static int take(Player player, ItemStack template, int wanted) {
        // Nothing is removed for an empty template or a request of zero or less.
        if (template.isEmpty() || wanted <= 0) return 0;
        Inventory inventory = player.getInventory();
        int left = wanted;
        // Selected hotbar slot first, then the rest of the main inventory.
        if (inventory.selected >= 0 && inventory.selected < inventory.items.size()) {
            // The loop below visits the selected slot again. By then that slot is either empty,
            // which never matches, or left is already 0, so nothing is taken twice.
            left -= shrink(inventory.items.get(inventory.selected), template, left);
        }
        for (int i = 0; i < inventory.items.size() && left > 0; i++) {
            left -= shrink(inventory.items.get(i), template, left);
        }
        inventory.setChanged();
        return wanted - left;
    }

    private static int shrink(ItemStack stack, ItemStack template, int left) {
        if (left <= 0 || !ItemStack.isSameItemSameComponents(stack, template)) return 0;
        // For example, with left 10 and a stack of 4, this moves 4 and leaves 6 for later slots.
        int moved = Math.min(left, stack.getCount());
        stack.shrink(moved);
        return moved;
    }

    /**
     * What one release may conjure from. Conjured blocks are reserved against the
     * available count instead of re-counting the inventory per block.
     */
    public static final class Supply {
        private final ItemStack template;
        private final BlockState state;
        private final int available;
        private final boolean groundAfter;
        private final boolean free;
        private int reserved;

        private Supply(ItemStack template, BlockState state, int available,
                       boolean groundAfter, boolean free) {
            this.template = template;
            this.state = state;
            this.available = available;
            this.groundAfter = groundAfter;
            this.free = free;
        }

        public ItemStack template() { return template; }

        /** Null when there is no template. */
        public @Nullable BlockState state() { return template.isEmpty() ? null : state; }

        public boolean groundAfter() { return groundAfter; }

        public boolean free() { return free; }

        /** Blocks still conjurable during this cast. */
        public int left() { return template.isEmpty() ? 0 : Math.max(0, available - reserved); }

        /** Reserves up to {@code wanted}, returns how much is granted. */
        public int reserve(int wanted) {
            // A negative request is treated as 0. For example, with available 64 and reserved 60,
            // asking for 10 grants 4. This only books the blocks; take() removes the items.
            int got = Math.min(Math.max(0, wanted), left());
            reserved += got;
            return got;
        }
    }

    /**
     * Snapshot of the supply for one release, or null in Ground mode and in Auto mode
     * when nothing usable was found. {@link Mode#INVENTORY} then gets a supply with an
     * empty template that conjures nothing.
     */
    public static @Nullable Supply resolve(Player player, ManasSkillInstance instance) {
        Mode mode = mode(instance);
        if (mode == Mode.GROUND) return null;

        ItemStack template = pick(player);
        boolean free = EquivalentExchange.free(player);
        if (template.isEmpty()) {
            // Inventory mode gets an empty supply rather than null, so the release conjures
            // nothing instead of using the ground. Auto mode returns null and falls back to the
            // ground.
            return mode == Mode.AUTO
                    ? null : new Supply(ItemStack.EMPTY, Blocks.AIR.defaultBlockState(), 0, false, free);
        }
        // Free casts are effectively unlimited.
        int available = free ? 1073741823 : count(player, template);
        // Ground use after the items run out is enabled only in Auto mode.
        return new Supply(template, stateOf(template), available, mode == Mode.AUTO, free);
    }
}
