package com.github.ixrotro.trnightmare.feature.materialcreation;

import com.github.ixrotro.trnightmare.TRNightmare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Derives magicule costs for ANY item from the recipe graph. The configured tier costs are
 * the floor: an item made from expensive inputs costs what its cheapest recipe pulls in,
 * but never less than its tier's cost.
 *
 * <p>{@code cost(out) = max(tier floor, min over recipes(sum over inputs(min over options(cost)) / output count))}
 * computed as a fixpoint over the whole recipe set of the server, capped at {@link #MAX_COST}.
 *
 * <p>The table is rebuilt on server start and datapack reload. A failed build never breaks
 * the server start: the listeners catch runtime errors, and cost lookups fall back to the tier costs.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class MaterialCostCalculator {
    /** Pass cap for the cost fixpoint. */
    private static final int MAX_PASSES = 32;

    /** Upper bound for recipe-derived costs. */
    private static final double MAX_COST = 1.0E15;

    /** A single-ingredient recipe with at least this many outputs is a split (regrouping). */
    private static final int MIN_SPLIT_OUTPUT = 4;

    /**
     * Recipe-inherited tiers only apply from this tier upward. Items whose computed cost
     * reaches this tier's cost are raised to it as well; tiers are never lowered.
     */
    private static final MaterialTier INHERITED_FROM = MaterialTier.MAGIC;

    /** A recipe reduced to what the calculator uses: output and NON-EMPTY inputs. */
    private record CostRecipe(Item output, int outputCount, List<Ingredient> ingredients) {
    }

    // Volatile so readers always see a complete table while a rebuild runs.
    private static volatile Map<Item, Double> costs = Map.of();
    // Tiers raised by recipes or by computed prices, per item.
    private static volatile Map<Item, MaterialTier> raisedTiers = Map.of();

    private MaterialCostCalculator() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        safeRebuild(event.getServer());
    }

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // A null player means a datapack reload synced to everyone. A single player joining does
        // not trigger a rebuild.
        if (event.getPlayer() == null) {
            safeRebuild(event.getPlayerList().getServer());
        }
    }

    /**
     * Rebuilds the table, logging a failure instead of propagating it: Material Creation
     * must never keep the world from starting.
     */
    private static void safeRebuild(net.minecraft.server.MinecraftServer server) {
        try {
            rebuild(server);
        } catch (RuntimeException e) {
            TRNightmare.LOGGER.error("Material Creation cost table failed to build; falling back to tier costs", e);
        }
    }

    /**
     * The raised tier of {@code item}, or {@code baseTier} when none is known or it is not
     * higher. Never downward.
     */
    public static MaterialTier raisedTier(Item item, MaterialTier baseTier) {
        MaterialTier raised = raisedTiers.get(item);
        // Compares ordinals, so "higher" follows the declaration order of MaterialTier.
        return raised != null && raised.ordinal() > baseTier.ordinal() ? raised : baseTier;
    }

    /** The calculated cost of one unit, rebuilding the table first if it was never built. */
    public static double costOf(net.minecraft.server.MinecraftServer server, Item item) {
        Map<Item, Double> current = costs;
        // This rebuild is not wrapped in safeRebuild, so a failure here propagates to the caller.
        // A null server skips it and falls through to the tier cost.
        if (current.isEmpty() && server != null) {
            rebuild(server);
            current = costs;
        }
        Double cost = current.get(item);
        if (cost != null) {
            return cost;
        }
        // Not in the table: the plain tier cost applies.
        MaterialTier tier = MaterialTier.of(item);
        return tier.creatable() ? tier.settings().magiculeCost : Double.POSITIVE_INFINITY;
    }

    public static void rebuild(net.minecraft.server.MinecraftServer server) {
        if (server == null) {
            return;
        }
        // The same rebuild trigger also refreshes the item-EP limit table.
        MaterialEpLimit.rebuild(server);
        Map<Item, List<CostRecipe>> recipesByOutput = collectRecipes(
                server.getRecipeManager(), server.registryAccess());

        // Recipe-inherited tiers are computed before the cost floors below.
        raisedTiers = inheritTiers(recipesByOutput);

        Map<Item, Double> base = new IdentityHashMap<>();
        for (Item item : BuiltInRegistries.ITEM) {
            try {
                MaterialTier tier = MaterialTier.of(item);
                base.put(item, tier.creatable()
                        ? Math.max(0.0, tier.settings().magiculeCost) : Double.POSITIVE_INFINITY);
            } catch (RuntimeException e) {
                // An item whose tier lookup throws stays outside the fixpoint with infinite cost.
                base.put(item, Double.POSITIVE_INFINITY);
            }
        }

        // Costs updated during a pass are already visible to later outputs in the same pass.
        Map<Item, Double> current = new IdentityHashMap<>(base);
        // With cycles that keep shifting prices, the loop stops after MAX_PASSES and keeps the
        // last pass's values.
        for (int pass = 0; pass < MAX_PASSES; pass++) {
            boolean changed = false;
            for (Map.Entry<Item, List<CostRecipe>> entry : recipesByOutput.entrySet()) {
                Item output = entry.getKey();
                double floor = base.getOrDefault(output, Double.POSITIVE_INFINITY);
                // An infinite floor output stays infinite, so any ingredient whose only options
                // are such items makes that recipe unpriced.
                if (Double.isInfinite(floor)) {
                    continue; // uncreatable output keeps its infinite cost
                }
                double derived = Double.POSITIVE_INFINITY;
                for (CostRecipe recipe : entry.getValue()) {
                    derived = Math.min(derived, recipeCost(recipe, current));
                }
                // A recipe can never make an item cheaper than its tier says, nor dearer than the cap.
                double next = Double.isInfinite(derived)
                        ? floor : Math.min(MAX_COST, Math.max(floor, derived));
                // The 1e-6 tolerance keeps floating-point jitter from counting as a change.
                if (Math.abs(next - current.getOrDefault(output, floor)) > 1.0E-6) {
                    current.put(output, next);
                    changed = true;
                }
            }
            if (!changed) {
                break;
            }
        }
        // The immutable copy is published in a single volatile write.
        costs = Map.copyOf(current);
        // Items whose computed cost reaches INHERITED_FROM's cost are raised to that tier.
        raisedTiers = withPricedTiers(raisedTiers, current);
    }

    /**
     * Raises items to the tier of their easiest recipe, when that tier is at least
     * {@link #INHERITED_FROM} and above the item's base tier. Forbidden items are never raised.
     */
    private static Map<Item, MaterialTier> inheritTiers(Map<Item, List<CostRecipe>> recipesByOutput) {
        Map<Item, MaterialTier> base = new IdentityHashMap<>();
        for (Item item : BuiltInRegistries.ITEM) {
            base.put(item, MaterialTier.baseOf(item));
        }
        Map<Item, MaterialTier> raised = new HashMap<>();
        for (Map.Entry<Item, List<CostRecipe>> entry : recipesByOutput.entrySet()) {
            MaterialTier tier = base.get(entry.getKey());
            // A null tier means the output is missing from the item registry.
            if (tier == null || tier == MaterialTier.FORBIDDEN) {
                continue;
            }
            MaterialTier needed = null;
            for (CostRecipe recipe : entry.getValue()) {
                MaterialTier recipeTier = recipeTier(recipe, base);
                // The easiest recipe is the one with the lowest tier. Recipes that do not count
                // are ignored, and if none count, nothing is raised.
                if (recipeTier != null && (needed == null || recipeTier.ordinal() < needed.ordinal())) {
                    needed = recipeTier;
                }
            }
            // For example, a COMMON item whose easiest recipe is MAGIC is raised to MAGIC. If its
            // easiest recipe is below INHERITED_FROM, it is not raised.
            if (needed != null && needed.ordinal() >= INHERITED_FROM.ordinal()
                    && needed.ordinal() > tier.ordinal()) {
                raised.put(entry.getKey(), needed);
            }
        }
        return raised;
    }

    /**
     * Adds {@link #INHERITED_FROM} for every item whose computed cost is finite and at least
     * that tier's cost while its own tier is lower.
     *
     * <p>Never downward: the tier already decided by the recipe remains the floor.
     */
    private static Map<Item, MaterialTier> withPricedTiers(
            Map<Item, MaterialTier> base, Map<Item, Double> current) {
        double floor = INHERITED_FROM.settings().magiculeCost;
        // A threshold of zero or less returns the recipe-raised tiers unchanged.
        if (floor <= 0.0) {
            return base; // no positive price threshold
        }
        Map<Item, MaterialTier> raised = new HashMap<>(base);
        for (Map.Entry<Item, Double> entry : current.entrySet()) {
            double cost = entry.getValue();
            // Infinite costs never raise a tier.
            if (Double.isFinite(cost) && cost >= floor
                    && MaterialTier.of(entry.getKey()).ordinal() < INHERITED_FROM.ordinal()) {
                raised.put(entry.getKey(), INHERITED_FROM);
            }
        }
        return raised;
    }

    /**
     * Tier of one recipe step: the highest tier over its inputs, taking each input's easiest
     * option. {@code null} when the step does not count (an input that is the output itself,
     * or an ingredient without options). Splits count as COMMON.
     */
    private static MaterialTier recipeTier(CostRecipe recipe, Map<Item, MaterialTier> base) {
        // For example, one block giving nine ingots counts as COMMON whatever the block's tier, so
        // splitting never raises the output.
        if (recipe.ingredients().size() == 1 && recipe.outputCount() >= MIN_SPLIT_OUTPUT) {
            return MaterialTier.COMMON; // regrouping, e.g. a block back into ingots
        }
        MaterialTier highest = MaterialTier.COMMON;
        for (Ingredient ingredient : recipe.ingredients()) {
            MaterialTier lowest = null;
            for (ItemStack option : ingredient.getItems()) {
                if (option.isEmpty()) {
                    continue;
                }
                // Any self-referencing option voids the whole step for tier purposes, whereas
                // recipeCost merely skips such an option.
                if (option.getItem() == recipe.output()) {
                    return null; // the output is one of its own inputs
                }
                // Options not in the base map count as FORBIDDEN.
                MaterialTier tier = base.getOrDefault(option.getItem(), MaterialTier.FORBIDDEN);
                if (lowest == null || tier.ordinal() < lowest.ordinal()) {
                    lowest = tier;
                }
            }
            if (lowest == null) {
                return null; // empty ingredient.
            }
            if (lowest.ordinal() > highest.ordinal()) {
                highest = lowest;
            }
        }
        return highest;
    }

    /** Cost of one unit via this recipe: cheapest option per ingredient, spread over the output. */
    private static double recipeCost(CostRecipe recipe, Map<Item, Double> current) {
        double total = 0.0;
        for (Ingredient ingredient : recipe.ingredients()) {
            double cheapest = Double.POSITIVE_INFINITY;
            for (ItemStack option : ingredient.getItems()) {
                if (option.isEmpty() || option.getItem() == recipe.output()) {
                    continue;
                }
                double cost = current.getOrDefault(option.getItem(), Double.POSITIVE_INFINITY)
                        * Math.max(1, option.getCount());
                cheapest = Math.min(cheapest, cost);
            }
            if (Double.isInfinite(cheapest)) {
                return Double.POSITIVE_INFINITY; // an ingredient has no priced option
            }
            total += cheapest;
        }
        // For example, ingredients costing 10 and 30 with an output count of 4 give 10 per unit.
        return total / Math.max(1, recipe.outputCount());
    }

    /**
     * Groups the recipes by output item, keeping only non-empty ingredients; recipes without
     * a result or without any ingredient are dropped.
     */
    private static Map<Item, List<CostRecipe>> collectRecipes(RecipeManager manager,
                                                              HolderLookup.Provider registries) {
        Map<Item, List<CostRecipe>> byOutput = new HashMap<>();
        for (RecipeHolder<?> holder : manager.getRecipes()) {
            Recipe<?> recipe = holder.value();
            ItemStack result;
            NonNullList<Ingredient> ingredients;
            try {
                // A recipe that throws is skipped alone; the others are still collected.
                result = recipe.getResultItem(registries);
                ingredients = recipe.getIngredients();
            } catch (RuntimeException invalidRecipe) {
                // Recipes that fail to report their result or ingredients are skipped.
                continue;
            }
            if (result == null || result.isEmpty() || ingredients == null) {
                continue;
            }
            List<Ingredient> used = new ArrayList<>();
            for (Ingredient ingredient : ingredients) {
                // Empty ingredients are dropped here, so CostRecipe only ever holds non-empty
                // ones.
                if (ingredient != null && !ingredient.isEmpty()) {
                    used.add(ingredient);
                }
            }
            if (used.isEmpty()) {
                continue;
            }
            // Several recipes for the same item collect under one key.
            byOutput.computeIfAbsent(result.getItem(), item -> new ArrayList<>())
                    .add(new CostRecipe(result.getItem(), result.getCount(), used));
        }
        return byOutput;
    }
}
