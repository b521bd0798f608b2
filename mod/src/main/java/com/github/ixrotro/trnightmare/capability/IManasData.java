/*
 * Callback contract for per-player skill behaviour, with hooks for ticks, block breaks, kills,
 * eating, death and damage dealt. Each hook receives the acting player, the owning
 * ManasSkillInstance and a CompoundTag passed as ss. Only onTick and the kill overload taking an
 * UpdateEPEvent must be implemented; the other hooks default to doing nothing.
 */
package com.github.ixrotro.trnightmare.capability;

import io.github.ixrotro.legacytensura.event.UpdateEPEvent;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public interface IManasData {

    void onTick(Player player, ManasSkillInstance owner, CompoundTag ss);

    default void onBlockBreak(Player player, BlockPos pos, BlockState state, ManasSkillInstance owner, CompoundTag ss) {}

    default void onEntityKill(Player player, LivingEntity victim, ManasSkillInstance owner, CompoundTag ss) {}

    default void onEat(Player player, ItemStack food, ManasSkillInstance owner, CompoundTag ss) {}

    default void onDeath(Player player, DamageSource source, ManasSkillInstance owner, CompoundTag ss) {}

    default void onDamageEntity(Player player, LivingEntity target, float baseDamage, ManasSkillInstance owner, CompoundTag ss) {}

    /**
     * This overload is separate from the five-argument onEntityKill default and adds the
     * UpdateEPEvent.
     */
    void onEntityKill(Player player, LivingEntity victim, ManasSkillInstance owner, CompoundTag ss, UpdateEPEvent ev);
}
