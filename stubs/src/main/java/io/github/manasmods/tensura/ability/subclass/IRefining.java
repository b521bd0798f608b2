// Stand-in for Tensura's IRefining: a skill that refines items in a refining menu.
package io.github.manasmods.tensura.ability.subclass;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.menu.RefiningMenu;
import net.minecraft.world.SimpleContainer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import io.github.manasmods.tensura.recipe.RefiningRecipe;
import io.github.manasmods.tensura.recipe.input.RefiningRecipeInput;
import io.github.manasmods.tensura.registry.recipe.TensuraRecipes;

public interface IRefining<T extends ManasSkill> {
    default boolean onRefiningTick(ManasSkillInstance instance, Player player) { return true; }
    default void openRefiningMenu(ServerPlayer player, LivingEntity owner, ManasSkillInstance instance) {}
    /** Opens the menu for the entity itself when it is a server player. */
    default void openRefiningMenu(LivingEntity entity, ManasSkillInstance instance) {
        if (entity instanceof ServerPlayer player) openRefiningMenu(player, entity, instance);
    }
    /** One refining step: the ingredients' refining recipe adds its result to the result slot (empty, or the same item with room for
     *  it) and one ingredient is used up; false when there is no recipe or no room. */
    default boolean onRefining(ManasSkillInstance instance, RefiningMenu<?> menu, Level level, Player player, SimpleContainer container, ResultContainer result) {
        RefiningRecipeInput input = new RefiningRecipeInput(container);
        RefiningRecipe recipe = level.getRecipeManager().getRecipeFor(TensuraRecipes.REFINING_TYPE.get(), input, level).map(RecipeHolder::value).orElse(null);
        if (recipe == null) return false;
        ItemStack stack = recipe.assemble(input, level.registryAccess()), now = result.getItem(0);
        if (stack.isEmpty() || !now.isEmpty() && (!ItemStack.isSameItemSameComponents(now, stack) || now.getCount() + stack.getCount() > now.getMaxStackSize())) return false;
        recipe.takeItemsFrom(container);
        stack.grow(now.getCount());
        result.setItem(0, stack);
        return true;
    }
}
