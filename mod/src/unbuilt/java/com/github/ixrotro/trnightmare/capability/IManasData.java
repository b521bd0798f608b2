/*
 * Callback contract for skill-specific data, where each hook receives the acting player, the
 * ManasSkillInstance and a CompoundTag holding that skill's data. Implementers must supply onTick
 * and the onEntityKill overload that takes an UpdateEPEvent. Block breaking, eating, death,
 * dealing damage and the four-argument onEntityKill default to doing nothing.
 */
package com.github.ixrotro.trnightmare.capability;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.event.UpdateEPEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public interface IManasData {

    void onTick(Player owner, ManasSkillInstance instance, CompoundTag data);


    void onEntityKill(Player player, LivingEntity livingEntity, ManasSkillInstance instance, CompoundTag data, UpdateEPEvent event);

    default void onBlockBreak(Player owner, BlockPos pos, BlockState state, ManasSkillInstance instance, CompoundTag data){

    }

    /**
     * This shares a name with the abstract overload but has no event parameter; the two are
     * separate methods, so implementing one does not route calls to the other.
     */
    default void onEntityKill(Player player, LivingEntity livingEntity, ManasSkillInstance instance, CompoundTag data){

    }

    default void onEat(Player player, ItemStack foodItem, ManasSkillInstance instance, CompoundTag data){

    }

    default void onDeath(Player player, DamageSource source, ManasSkillInstance instance, CompoundTag data){

    }

    default void onDamageEntity(Player player, LivingEntity target, float baseDamage, ManasSkillInstance instance, CompoundTag data){

    }


}
