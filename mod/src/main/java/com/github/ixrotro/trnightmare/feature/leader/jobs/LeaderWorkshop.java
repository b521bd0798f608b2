/*
 * Decides which crafting jobs a leader can run from the items stored in its containers and
 * performs them. Each Order says which Station kinds it can be worked at, checks readiness through
 * a Ctx, and then consumes inputs and returns outputs through that same Ctx. Fixed and Tool orders
 * use hard-coded inputs and outputs. Planks, Bed and Cook ask the level's recipe manager for the
 * real result. Each of those three hands the taken items back when no recipe matches. The order
 * list is built once and shared; byId looks entries up by their string id.
 */
package com.github.ixrotro.trnightmare.feature.leader.jobs;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The leader's crafting orders, checked against the stored items. Simple ones are fixed shapeless
 * recipes, planks and beds are solved as an actual grid through the recipe manager, cooking goes
 * through the world's cooking recipes, and a tool is made of iron or stone depending on what is
 * stored.
 */
public final class LeaderWorkshop {

    /**
     * Station.of compares this against the block's registry key, so no block object from that
     * namespace is needed. If no block with this key is registered, the comparison never matches.
     */
    private static final ResourceLocation TENSURA_SMITHING_BENCH =
            ResourceLocation.fromNamespaceAndPath("tensura", "smithing_bench");
    /** Planks kept in stock before more logs are cut. */
    private static final int KEEP_PLANKS = 64;
    /**
     * The sticks order stops once this many sticks are stored.
     */
    private static final int KEEP_STICKS = 32;
    /** Most beds kept in stock at once. */
    private static final int MAX_SPARE_BEDS = 8;

    /** A kind of work bench, with the sound played while working at it. */
    public enum Station {
        /**
         * Each constant carries the villager work sound played while a leader works at that kind
         * of bench.
         */
        CARPENTRY(SoundEvents.VILLAGER_WORK_FLETCHER),
        SMITHY(SoundEvents.VILLAGER_WORK_TOOLSMITH),
        KITCHEN(SoundEvents.VILLAGER_WORK_BUTCHER),
        TAILOR(SoundEvents.VILLAGER_WORK_SHEPHERD);

        private final SoundEvent sound;

        Station(SoundEvent sound) {
            this.sound = sound;
        }

        public SoundEvent sound() {
            return sound;
        }

        /** Which bench this block is, or null. */
        @Nullable
        public static Station of(BlockState state) {
            // The checks run in order and the first match wins; any other block gives null. A
            // blast furnace counts as SMITHY, while a furnace or smoker counts as KITCHEN.
            if (state.is(Blocks.CRAFTING_TABLE)) {
                return CARPENTRY;
            }
            // The anvil tag also matches chipped and damaged anvils, so a worn anvil still works
            // as a smithy.
            if (state.is(Blocks.SMITHING_TABLE) || state.is(BlockTags.ANVIL)
                    || state.is(Blocks.BLAST_FURNACE)
                    || BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(TENSURA_SMITHING_BENCH)) {
                return SMITHY;
            }
            if (state.is(Blocks.SMOKER) || state.is(Blocks.FURNACE) || state.is(BlockTags.CAMPFIRES)) {
                return KITCHEN;
            }
            if (state.is(Blocks.LOOM)) {
                return TAILOR;
            }
            return null;
        }
    }

    /** What an order may look at while deciding. */
    record Ctx(ServerLevel level, LivingEntity worker, List<Container> sources, int housingDeficit) {
        /**
         * Counts across every source container through LeaderJobWorkHelper.
         */
        int count(java.util.function.Predicate<ItemStack> filter) {
            return LeaderJobWorkHelper.countStored(sources, filter);
        }

        /**
         * Removes up to amount matching items from the sources and returns the stacks removed.
         * Orders either give these back unchanged or check them before using them.
         */
        List<ItemStack> take(java.util.function.Predicate<ItemStack> filter, int amount) {
            return LeaderJobWorkHelper.takeStored(sources, filter, amount);
        }
    }

    /**
     * Each craft implementation re-checks its inputs instead of trusting an earlier ready call, so
     * stock that changed in between makes craft return empty rather than take too little.
     */
    interface Order {
        String id();

        /** Where it is made. */
        java.util.Set<Station> stations();

        /** A rough work count. */
        int effort();

        /**
         * True only when the order's stockpile is still short and its inputs are present now.
         */
        boolean ready(Ctx ctx);

        /** Consume the inputs and return the output, or empty to walk away. */
        List<ItemStack> craft(Ctx ctx);
    }

    /** {@code count} of things matching {@code filter}. */
    private record Input(java.util.function.Predicate<ItemStack> filter, int count) {
    }

    /**
     * A shapeless order: inputs in, fixed output, done.
     *
     * <p>{@code keep} is computed against the context, so a stockpile can depend on it; nothing is
     * made once {@code stock} reaches it.
     */
    private record Fixed(
            String id,
            java.util.Set<Station> stations,
            List<Input> inputs,
            Item output,
            int outputCount,
            java.util.function.Predicate<ItemStack> stock,
            java.util.function.ToIntFunction<Ctx> keep,
            int effort
    ) implements Order {
        @Override
        public boolean ready(Ctx ctx) {
            // The stockpile target is checked before the inputs. For sticks the target is 32, so
            // with 32 sticks stored the order is never ready.
            if (ctx.count(stock) >= keep.applyAsInt(ctx)) {
                return false;
            }
            for (Input input : inputs) {
                if (ctx.count(input.filter()) < input.count()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public List<ItemStack> craft(Ctx ctx) {
            // Every input is checked before any is taken, so a shortage never leaves a partial
            // take. With 3 sticks and 1 string, the fishing rod takes nothing and returns empty.
            for (Input input : inputs) {
                if (ctx.count(input.filter()) < input.count()) {
                    return List.of();
                }
            }
            for (Input input : inputs) {
                ctx.take(input.filter(), input.count());
            }
            return List.of(new ItemStack(output, outputCount));
        }
    }

    /**
     * Iron where there is iron, stone where there is only stone.
     */
    private record Tool(
            String id,
            java.util.function.Predicate<ItemStack> stock,
            Item iron,
            Item stone,
            int material,
            int sticks,
            int keep,
            int effort
    ) implements Order {
        private static final java.util.function.Predicate<ItemStack> IRON =
                stack -> stack.is(Items.IRON_INGOT);
        private static final java.util.function.Predicate<ItemStack> STONE =
                stack -> stack.is(ItemTags.STONE_TOOL_MATERIALS);
        private static final java.util.function.Predicate<ItemStack> STICK =
                stack -> stack.is(Items.STICK);

        @Override
        public java.util.Set<Station> stations() {
            return java.util.Set.of(Station.SMITHY);
        }

        @Override
        public boolean ready(Ctx ctx) {
            // Worked example for the pickaxe (material 3, sticks 2, keep 2): with 2 iron, 4
            // cobblestone and 2 sticks stored, this returns true. Craft then picks stone, because
            // 2 iron is below 3.
            return ctx.count(stock) < keep
                    && ctx.count(STICK) >= sticks
                    && (ctx.count(IRON) >= material || ctx.count(STONE) >= material);
        }

        @Override
        public List<ItemStack> craft(Ctx ctx) {
            if (ctx.count(STICK) < sticks) {
                return List.of();
            }
            // Iron is preferred whenever enough is stored; stone is only the fallback.
            boolean useIron = ctx.count(IRON) >= material;
            if (!useIron && ctx.count(STONE) < material) {
                return List.of();
            }
            // The material is taken before the sticks, and one tool is returned for each craft.
            ctx.take(useIron ? IRON : STONE, material);
            ctx.take(STICK, sticks);
            return List.of(new ItemStack(useIron ? iron : stone));
        }
    }

    /** One log to planks, solved through the recipe manager. */
    private static final class Planks implements Order {
        private static final java.util.function.Predicate<ItemStack> LOG =
                stack -> stack.is(ItemTags.LOGS);

        @Override
        public String id() {
            return "planks";
        }

        @Override
        public java.util.Set<Station> stations() {
            return java.util.Set.of(Station.CARPENTRY);
        }

        @Override
        public int effort() {
            return 2;
        }

        @Override
        public boolean ready(Ctx ctx) {
            // Ready while fewer than 64 planks of any wood are stored and at least one log exists.
            return ctx.count(stack -> stack.is(ItemTags.PLANKS)) < KEEP_PLANKS && ctx.count(LOG) > 0;
        }

        @Override
        public List<ItemStack> craft(Ctx ctx) {
            List<ItemStack> logs = ctx.take(LOG, 1);
            if (logs.isEmpty()) {
                return List.of();
            }
            ItemStack log = logs.get(0);
            // The single log goes into a 1x1 grid, so the recipe manager picks the plank type that
            // matches the log's wood.
            ItemStack result = crafted(ctx.level(), 1, 1, List.of(log.copyWithCount(1)));
            // If no recipe matches, the taken log is returned as the output, so nothing is lost.
            return result.isEmpty() ? List.of(log) : List.of(result);
        }
    }

    /**
     * Three wool over three planks: one bed, made only while homes are short of beds.
     */
    private static final class Bed implements Order {
        private static final java.util.function.Predicate<ItemStack> PLANK =
                stack -> stack.is(ItemTags.PLANKS);

        @Override
        public String id() {
            return "bed";
        }

        @Override
        public java.util.Set<Station> stations() {
            return java.util.Set.of(Station.CARPENTRY, Station.TAILOR);
        }

        @Override
        public int effort() {
            return 6;
        }

        @Override
        public boolean ready(Ctx ctx) {
            // The target is the housing deficit, capped at MAX_SPARE_BEDS. A deficit of 3 allows 3
            // stored beds and a deficit of 20 allows 8. A deficit of zero or less makes this order
            // never ready.
            int keep = Math.min(MAX_SPARE_BEDS, ctx.housingDeficit());
            return keep > 0
                    && ctx.count(stack -> stack.is(ItemTags.BEDS)) < keep
                    && ctx.count(PLANK) >= 3
                    && wool(ctx) != null;
        }

        @Override
        public List<ItemStack> craft(Ctx ctx) {
            Item wool = wool(ctx);
            if (wool == null || ctx.count(PLANK) < 3) {
                return List.of();
            }
            List<ItemStack> planks = ctx.take(PLANK, 3);
            // The first taken stack sets the plank type, and all three plank slots in the grid use
            // it, even if the three planks taken were of mixed woods.
            ItemStack plank = planks.get(0).copyWithCount(1);
            ItemStack woolStack = new ItemStack(wool);
            // The 3x2 grid is filled row by row, so the top row is wool and the bottom row is
            // planks.
            ItemStack result = crafted(ctx.level(), 3, 2,
                    List.of(woolStack, woolStack, woolStack, plank, plank, plank));
            // Without a recipe result the three planks are handed back. The wool is untouched,
            // because it is only taken after a result exists.
            if (result.isEmpty()) {
                return planks;
            }
            // Only the exact wool item that was found is taken, so colours are never mixed in one
            // bed.
            ctx.take(stack -> stack.is(wool), 3);
            return List.of(result);
        }

        /**
         * Returns the first wool item, scanning slot by slot, of which at least three are stored
         * in total across all sources. A slot holding fewer still qualifies when other slots make
         * up the count.
         */
        @Nullable
        private static Item wool(Ctx ctx) {
            for (Container container : ctx.sources()) {
                for (int slot = 0; slot < container.getContainerSize(); slot++) {
                    ItemStack stack = container.getItem(slot);
                    if (stack.is(ItemTags.WOOL) && ctx.count(s -> s.is(stack.getItem())) >= 3) {
                        return stack.getItem();
                    }
                }
            }
            return null;
        }
    }

    /** Cooks up to a batch of eight of one raw food. */
    private static final class Cook implements Order {
        /**
         * The upper limit on raw items taken in one craft.
         */
        private static final int BATCH = 8;

        @Override
        public String id() {
            return "cook";
        }

        @Override
        public java.util.Set<Station> stations() {
            return java.util.Set.of(Station.KITCHEN);
        }

        @Override
        public int effort() {
            return 6;
        }

        @Override
        public boolean ready(Ctx ctx) {
            return findRaw(ctx) != null;
        }

        @Override
        public List<ItemStack> craft(Ctx ctx) {
            ItemStack raw = findRaw(ctx);
            if (raw == null) {
                return List.of();
            }
            ItemStack cooked = cooked(ctx.level(), raw);
            // Takes only stacks with the same item and components as the template, up to BATCH.
            List<ItemStack> taken = ctx.take(stack -> ItemStack.isSameItemSameComponents(stack, raw), BATCH);
            // The amount actually removed can be lower than BATCH when less is stored.
            int amount = taken.stream().mapToInt(ItemStack::getCount).sum();
            // The output scales with the amount taken. Five raw beef with a one-item recipe result
            // give five cooked beef. If nothing was taken or no cooked result exists, the raw
            // stacks go back.
            return amount <= 0 || cooked.isEmpty()
                    ? taken
                    : List.of(cooked.copyWithCount(cooked.getCount() * amount));
        }

        /**
         * Returns a one-count copy of the first non-empty stored stack that has a food result, to
         * serve as the matching template.
         */
        @Nullable
        private static ItemStack findRaw(Ctx ctx) {
            for (Container container : ctx.sources()) {
                for (int slot = 0; slot < container.getContainerSize(); slot++) {
                    ItemStack stack = container.getItem(slot);
                    if (!stack.isEmpty() && !cooked(ctx.level(), stack).isEmpty()) {
                        return stack.copyWithCount(1);
                    }
                }
            }
            return null;
        }

        /** The food the first smoking, campfire or smelting recipe makes of this, or empty. */
        private static ItemStack cooked(ServerLevel level, ItemStack raw) {
            // Cooking recipes take a single item, so the lookup uses a one-count copy of the raw
            // stack.
            SingleRecipeInput input = new SingleRecipeInput(raw.copyWithCount(1));
            // Recipe types are tried in order: smoking, then campfire, then smelting. A result
            // without the food component is skipped, so smelting raw iron into an ingot never
            // counts as cooking.
            for (RecipeType<? extends AbstractCookingRecipe> type : List.of(
                    RecipeType.SMOKING,
                    RecipeType.CAMPFIRE_COOKING,
                    RecipeType.SMELTING)) {
                Optional<ItemStack> result = cookedWith(level, type, input);
                if (result.isPresent() && result.get().has(DataComponents.FOOD)) {
                    return result.get();
                }
            }
            return ItemStack.EMPTY;
        }

        private static <T extends AbstractCookingRecipe> Optional<ItemStack> cookedWith(
                ServerLevel level,
                RecipeType<T> type,
                SingleRecipeInput input
        ) {
            // Looks up the first matching recipe of the given type and assembles it, discarding an
            // empty result.
            return level.getRecipeManager().getRecipeFor(type, input, level)
                    .map(holder -> holder.value().assemble(input, level.registryAccess()))
                    .filter(stack -> !stack.isEmpty());
        }
    }

    /**
     * Built once when the class loads; List.copyOf makes the shared list unmodifiable.
     */
    private static final List<Order> ORDERS = buildOrders();

    private LeaderWorkshop() {
    }

    static List<Order> orders() {
        return ORDERS;
    }

    @Nullable
    static Order byId(String id) {
        // Linear search returning the first order with this id, or null when none matches. Each id
        // built in buildOrders is distinct.
        for (Order order : ORDERS) {
            if (order.id().equals(id)) {
                return order;
            }
        }
        return null;
    }

    private static List<Order> buildOrders() {
        java.util.function.Predicate<ItemStack> planks = stack -> stack.is(ItemTags.PLANKS);
        java.util.function.Predicate<ItemStack> sticks = stack -> stack.is(Items.STICK);
        java.util.function.Predicate<ItemStack> string = stack -> stack.is(Items.STRING);
        List<Order> orders = new ArrayList<>();
        // The Tool arguments after the two items are material count, stick count, stockpile target
        // and effort. The pickaxe needs 3 iron or stone and 2 sticks, and stops at 2 stored
        // pickaxes.
        orders.add(new Tool("pickaxe", stack -> stack.is(ItemTags.PICKAXES),
                Items.IRON_PICKAXE, Items.STONE_PICKAXE, 3, 2, 2, 6));
        orders.add(new Tool("axe", stack -> stack.is(ItemTags.AXES),
                Items.IRON_AXE, Items.STONE_AXE, 3, 2, 2, 6));
        orders.add(new Tool("hoe", stack -> stack.is(ItemTags.HOES),
                Items.IRON_HOE, Items.STONE_HOE, 2, 2, 1, 4));
        orders.add(new Tool("shovel", stack -> stack.is(ItemTags.SHOVELS),
                Items.IRON_SHOVEL, Items.STONE_SHOVEL, 1, 2, 1, 4));
        orders.add(new Tool("sword", stack -> stack.is(ItemTags.SWORDS),
                Items.IRON_SWORD, Items.STONE_SWORD, 2, 1, 2, 5));
        // Shears are made only while none are stored, since the target is 1.
        orders.add(new Fixed("shears", java.util.Set.of(Station.SMITHY),
                List.of(new Input(stack -> stack.is(Items.IRON_INGOT), 2)),
                Items.SHEARS, 1, stack -> stack.is(Items.SHEARS), ctx -> 1, 4));
        orders.add(new Fixed("bucket", java.util.Set.of(Station.SMITHY),
                List.of(new Input(stack -> stack.is(Items.IRON_INGOT), 3)),
                Items.BUCKET, 1, stack -> stack.is(Items.BUCKET), ctx -> 2, 4));
        orders.add(new Cook());
        // The stock predicate never matches, so the count is always 0 and stays below the target
        // of 1; bread is limited only by having 3 wheat.
        orders.add(new Fixed(
                "bread",
                java.util.Set.of(Station.KITCHEN),
                List.of(new Input(stack -> stack.is(Items.WHEAT), 3)),
                Items.BREAD,
                1,
                stack -> false,
                ctx -> 1,
                4
        ));
        orders.add(new Bed());
        orders.add(new Planks());
        // Two planks make four sticks, until KEEP_STICKS are stored.
        orders.add(new Fixed(
                "sticks",
                java.util.Set.of(Station.CARPENTRY),
                List.of(new Input(planks, 2)),
                Items.STICK,
                4,
                sticks,
                ctx -> KEEP_STICKS,
                2
        ));
        orders.add(new Fixed(
                "fishing_rod",
                java.util.Set.of(Station.CARPENTRY),
                List.of(new Input(sticks, 3), new Input(string, 2)),
                Items.FISHING_ROD,
                1,
                stack -> stack.is(Items.FISHING_ROD),
                ctx -> 2,
                4
        ));
        orders.add(new Fixed(
                "scaffolding",
                java.util.Set.of(Station.CARPENTRY),
                List.of(new Input(stack -> stack.is(Items.BAMBOO), 6), new Input(string, 1)),
                Items.SCAFFOLDING,
                6,
                stack -> stack.is(Items.SCAFFOLDING),
                ctx -> 32,
                4
        ));
        orders.add(new Fixed(
                "chest",
                java.util.Set.of(Station.CARPENTRY),
                List.of(new Input(planks, 8)),
                Items.CHEST,
                1,
                stack -> stack.is(Items.CHEST),
                ctx -> 2,
                5
        ));
        // The stockpile counts wool of every colour, though this order only makes white wool.
        orders.add(new Fixed(
                "wool",
                java.util.Set.of(Station.TAILOR),
                List.of(new Input(string, 4)),
                Items.WHITE_WOOL,
                1,
                stack -> stack.is(ItemTags.WOOL),
                ctx -> 32,
                3
        ));
        orders.add(new Fixed(
                "leather",
                java.util.Set.of(Station.TAILOR),
                List.of(new Input(stack -> stack.is(Items.RABBIT_HIDE), 4)),
                Items.LEATHER,
                1,
                stack -> stack.is(Items.LEATHER),
                ctx -> 32,
                3
        ));
        // The returned list cannot be modified, so every caller of orders() sees the same fixed
        // set.
        return List.copyOf(orders);
    }

    /** The recipe-manager answer for a grid, or empty when there is none. */
    private static ItemStack crafted(ServerLevel level, int width, int height, List<ItemStack> grid) {
        // The grid is read row by row, so the list must hold width times height stacks.
        CraftingInput input = CraftingInput.of(width, height, grid);
        // Uses the first matching crafting recipe, or an empty stack when none matches.
        return level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level)
                .map(holder -> holder.value().assemble(input, level.registryAccess()))
                .orElse(ItemStack.EMPTY);
    }
}
