// Stand-in for Tensura's TensuraRecipes: the recipe types, registered with the mod bus.
package io.github.manasmods.tensura.registry.recipe;

import io.github.manasmods.tensura.recipe.KilnMeltingRecipe;
import io.github.manasmods.tensura.recipe.KilnMixingRecipe;
import io.github.manasmods.tensura.recipe.RefiningRecipe;
import io.github.manasmods.tensura.recipe.SmithingBenchRecipe;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeType;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.architectury.registry.registries.DeferredRegister;

public final class TensuraRecipes {
    public static final DeferredRegister<RecipeType<?>> REGISTRY = DeferredRegister.create("tensura", Registries.RECIPE_TYPE);
    public static final RegistrySupplier<RecipeType<KilnMeltingRecipe>> KILN_MELTING_TYPE = register("kiln_melting");
    public static final RegistrySupplier<RecipeType<KilnMixingRecipe>> KILN_MIXING_TYPE = register("kiln_mixing");
    public static final RegistrySupplier<RecipeType<RefiningRecipe>> REFINING_TYPE = register("refining");
    public static final RegistrySupplier<RecipeType<SmithingBenchRecipe>> SMITHING_BENCH_TYPE = register("smithing_bench");

    private static <T extends net.minecraft.world.item.crafting.Recipe<?>> RegistrySupplier<RecipeType<T>> register(String name) {
        return REGISTRY.register(name, () -> RecipeType.simple(ResourceLocation.fromNamespaceAndPath("tensura", name)));
    }

    private TensuraRecipes() {}
}
