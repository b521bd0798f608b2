package com.github.ixrotro.trnightmare.ability.magic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * Slayer appetite: a toggleable skill that is switched on the first time it is armed; toggling it
 * off is the player's switch.
 */
public interface SlayerAppetite {

    /**
     * This key is kept in the instance tag. Renaming it would make every existing instance arm,
     * and switch on, again.
     */
    String ARMED_TAG = "trnightmare_appetite_armed";

    /**
     * A held appetite is active for non-players always, and for players only while toggled on. A skill
     * the entity doesn't hold is inactive.
     */
    static boolean active(LivingEntity entity, @Nullable ManasSkillInstance instance) {
        // A null instance means the skill isn't held, so it's inactive. Non-players ignore the
        // toggle.
        return instance != null && (!(entity instanceof Player) || instance.isToggled());
    }

    /** Whether {@code entity} holds {@code holder}'s skill and it's {@link #active}. */
    static boolean active(LivingEntity entity, DeferredHolder<ManasSkill, ? extends ManasSkill> holder) {
        // An unbound holder counts as not held and is checked before any skill lookup.
        return holder.isBound() && active(entity, SkillAPI.getSkillsFrom(entity).getSkill(holder.get()).orElse(null));
    }

    /** Switches {@code instance} on once, marking it with {@link #ARMED_TAG} so later calls do nothing. */
    static void arm(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        // Once armed, this returns without touching the toggle, so a player's later switch-off
        // stays off.
        if (tag.getBoolean(ARMED_TAG)) return;
        tag.putBoolean(ARMED_TAG, true);
        instance.setToggled(true);
        // The instance is marked changed only after both the tag and the toggle are set.
        instance.markDirty();
    }

    /** Server side, for players: action-bar message for either toggle direction, plus a sound. */
    static void announce(ManasSkillInstance instance, LivingEntity entity, boolean on) {
        // The client side and non-players get neither message nor sound.
        if (entity.level().isClientSide() || !(entity instanceof Player player)) return;
        MutableComponent name = instance.getSkill().getName();
        // With no skill name, the message is skipped but the sound still plays.
        if (name != null) {
            player.displayClientMessage(Component.translatable(
                    on ? "trnightmare.appetite.on" : "trnightmare.appetite.off", name), true);
        }
        // A null player here sends the sound to everyone nearby, the toggling player included.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                on ? SoundEvents.GENERIC_EAT : SoundEvents.PLAYER_BURP, SoundSource.PLAYERS, 0.6F, 1.0F);
    }
}
