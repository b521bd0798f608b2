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

public interface IRepeatCrafting<T extends ManasSkill> {
    default boolean onRepeatCrafting(ManasSkillInstance instance, RepeatCraftingMenu<?> menu, Level level, Player player, CraftingContainer container, ResultContainer result) { return true; }
    default void openRepeatCraftingMenu(ServerPlayer player, LivingEntity owner, ManasSkillInstance instance) {}
    /** Whether a repeat craft ran this tick; the stand-in keeps no crafting timer, so none runs on its own. */
    default boolean onRepeatCraftingTick(ManasSkillInstance instance, Player player) { return false; }
}
