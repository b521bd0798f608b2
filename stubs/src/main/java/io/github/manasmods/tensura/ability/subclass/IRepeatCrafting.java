// Stand-in for Tensura's IRepeatCrafting: a skill that repeats crafting in its own menu.
package io.github.manasmods.tensura.ability.subclass;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.menu.RepeatCraftingMenu;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeHolder;
import io.github.manasmods.tensura.menu.container.TensuraCraftingContainer;
import io.github.manasmods.tensura.recipe.SmithingBenchRecipe;
import io.github.manasmods.tensura.registry.recipe.TensuraRecipes;

public interface IRepeatCrafting<T extends ManasSkill> {
    /** The result slot shows what the grid's crafting recipe makes, or nothing. */
    default boolean onRepeatCrafting(ManasSkillInstance instance, RepeatCraftingMenu<?> menu, Level level, Player player, CraftingContainer container, ResultContainer result) {
        CraftingInput input = container.asCraftInput();
        result.setItem(0, level.getRecipeManager().getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING, input, level)
                .map(holder -> holder.value().assemble(input, level.registryAccess())).orElse(ItemStack.EMPTY));
        return true;
    }
    default void openRepeatCraftingMenu(ServerPlayer player, LivingEntity owner, ManasSkillInstance instance) {}
    /** Opens the menu for the entity itself when it is a server player. */
    default void openRepeatCraftingMenu(LivingEntity entity, ManasSkillInstance instance) {
        if (entity instanceof ServerPlayer player) openRepeatCraftingMenu(player, entity, instance);
    }
    /** Whether a repeat craft ran this tick; the stand-in keeps no crafting timer, so none runs on its own. */
    default boolean onRepeatCraftingTick(ManasSkillInstance instance, Player player) { return false; }
    /** The smithing bench recipe the grid makes when the copy slot holds one of its schematics, or null. */
    default @org.jetbrains.annotations.Nullable RecipeHolder<SmithingBenchRecipe> getCopySmithingRecipe(Level level, ItemStack copy, TensuraCraftingContainer grid) {
        if (copy.isEmpty()) return null;
        CraftingInput input = grid.asCraftInput();
        for (RecipeHolder<SmithingBenchRecipe> holder : level.getRecipeManager().getAllRecipesFor(TensuraRecipes.SMITHING_BENCH_TYPE.get()))
            if (holder.value().getRequiredSchematics().contains(copy.getItem()) && holder.value().matches(input, level)) return holder;
        return null;
    }
    /** Uses up one of each grid ingredient once the result is taken. */
    default void onTakeResultItems(Player player, TensuraCraftingContainer grid, @org.jetbrains.annotations.Nullable RecipeHolder<SmithingBenchRecipe> recipe) {
        for (int i = 0; i < grid.getContainerSize(); i++) if (!grid.getItem(i).isEmpty()) grid.removeItem(i, 1);
    }
}
