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

public interface IRefining<T extends ManasSkill> {
    default boolean onRefiningTick(ManasSkillInstance instance, Player player) { return true; }
    default void openRefiningMenu(ServerPlayer player, LivingEntity owner, ManasSkillInstance instance) {}
    /** Opens the menu for the entity itself when it is a server player. */
    default void openRefiningMenu(LivingEntity entity, ManasSkillInstance instance) {
        if (entity instanceof ServerPlayer player) openRefiningMenu(player, entity, instance);
    }
    default boolean onRefining(ManasSkillInstance instance, RefiningMenu<?> menu, Level level, Player player, SimpleContainer container, ResultContainer result) { return true; }
}
