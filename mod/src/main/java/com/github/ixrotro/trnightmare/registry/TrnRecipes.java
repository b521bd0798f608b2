/*
 * Registers two recipe serializers and a crafting hook. Each serializer returns the map codec and
 * stream codec held as constants on its recipe class. register attaches the serializer register to
 * the mod bus and subscribes onCrafted on the game bus. onCrafted finds the recipe behind each
 * crafting-grid craft.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.gear.recipe.CountedShapelessRecipe;
import com.github.ixrotro.trnightmare.gear.recipe.UniqueSlayerRecipe;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Own recipe serializers, plus the post-craft handling that consumes the
 * extra ingredients of counted shapeless recipes.
 */
public final class TrnRecipes {

    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "trnightmare");

    /** Shapeless recipe whose ingredients carry counts. */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<CountedShapelessRecipe>> COUNTED_SHAPELESS =
            SERIALIZERS.register("counted_shapeless", () -> new RecipeSerializer<CountedShapelessRecipe>() {
                @Override public MapCodec<CountedShapelessRecipe> codec() { return CountedShapelessRecipe.CODEC; }
                @Override public StreamCodec<RegistryFriendlyByteBuf, CountedShapelessRecipe> streamCodec() { return CountedShapelessRecipe.STREAM_CODEC; }
            });

    /** Shaped recipe serializer for unique slayer recipes. */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<UniqueSlayerRecipe>> UNIQUE_SLAYER_SHAPED =
            SERIALIZERS.register("unique_slayer_shaped", () -> new RecipeSerializer<UniqueSlayerRecipe>() {
                @Override public MapCodec<UniqueSlayerRecipe> codec() { return UniqueSlayerRecipe.CODEC; }
                @Override public StreamCodec<RegistryFriendlyByteBuf, UniqueSlayerRecipe> streamCodec() { return UniqueSlayerRecipe.STREAM_CODEC; }
            });

    private TrnRecipes() {}

    public static void register(IEventBus modBus) {
        SERIALIZERS.register(modBus);
        // The crafted-item event is posted on NeoForge's game bus, not on the mod bus passed in,
        // so the listener is added there.
        NeoForge.EVENT_BUS.addListener(TrnRecipes::onCrafted);
    }

    private static void onCrafted(PlayerEvent.ItemCraftedEvent event) {
        // Crafts whose inventory is not a CraftingContainer are ignored, because the lookup below
        // needs a grid to build a craft input.
        if (!(event.getInventory() instanceof CraftingContainer grid)) return;
        Level level = event.getEntity().level();
        // The event carries no recipe, so the recipe is matched again from the grid's contents as
        // they are when the event fires. If nothing matches, the Optional is empty and nothing is
        // consumed.
        level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, grid.asCraftInput(), level)
                .ifPresent(h -> {
                    // Only counted shapeless recipes take extra items. Any other crafting recipe
                    // is left to the normal consumption.
                    if (h.value() instanceof CountedShapelessRecipe r) r.consumeExtra(grid);
                });
    }
}
