/*
 * Lets the user command dolls through VentriloquistHelper in three modes, acting only on the
 * server. Strings takes or releases control on a key press, and Theater runs
 * VentriloquistHelper.theater on a looked-at target and then starts a configured cooldown.
 * Marionette runs while the key is held: onHeld starts it on tick 0, tickMarionette advances it,
 * and endMarionette closes it on failure or in onRelease. Pressing with shift held recalls dolls
 * instead of running Strings or Theater. Forgetting the skill calls VentriloquistHelper.forget for
 * the entity, and no mode costs magicules.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.VentriloquistConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCommands;
import com.github.ixrotro.trnightmare.feature.golemancy.VentriloquistHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class VentriloquistSkill extends Skill {
    /**
     * These mode numbers are shared by getModeId, onPressed, onHeld and onRelease, and nextMode's
     * modulus 3 matches their count.
     */
    public static final int MODE_STRINGS = 0;
    public static final int MODE_MARIONETTE = 1;
    public static final int MODE_THEATER = 2;

    public VentriloquistSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/ventriloquist.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // floorMod keeps the result in 0 to 2: reverse from 0 gives floorMod(-1, 3) = 2, and
        // forward from 2 gives 0.
        return Math.floorMod(mode + (reverse ? -1 : 1), 3);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_STRINGS -> "ventriloquist.take_the_strings";
            case MODE_MARIONETTE -> "ventriloquist.marionette_strings";
            case MODE_THEATER -> "ventriloquist.doll_theater";
            // Unknown modes fall back to the parent's id.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(net.minecraft.world.entity.LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Costless in every mode.
        return 0;
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Helper cleanup runs on the server only, after the parent's own forget handling.
        if (!entity.level().isClientSide()) VentriloquistHelper.forget(entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;

        // The marionette is hold-activated; pressing its key does nothing.
        if (mode == MODE_MARIONETTE) return;

        // Shift: recall every doll.
        if (entity.isShiftKeyDown()) {
            // recall reports how many dolls came back; zero selects the "none" message and skips
            // the sound and mastery.
            int recalled = VentriloquistHelper.recall(entity);
            message(entity, recalled > 0
                    ? Component.translatable("trnightmare.ventriloquist.recall", recalled).withStyle(ChatFormatting.LIGHT_PURPLE)
                    : Component.translatable("trnightmare.ventriloquist.recall.none").withStyle(ChatFormatting.GRAY));
            if (recalled > 0) {
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.CROSSBOW_LOADING_END.value(), SoundSource.PLAYERS, 1.0F, 0.9F);
                instance.addMasteryPoint(entity);
            }
            return;
        }

        if (mode == MODE_STRINGS) {
            if (entity instanceof ServerPlayer player) {
                // Strings toggles: an active control is released, otherwise a take is tried, and
                // mastery comes only from a successful take.
                if (VentriloquistHelper.controlling(player)) {
                    VentriloquistHelper.release(player, "released");
                } else if (VentriloquistHelper.take(player)) {
                    instance.addMasteryPoint(entity);
                }
            }
            return;
        }

        if (mode == MODE_THEATER) {
            // A mode on cooldown blocks the press unless the instance may ignore the cooldown.
            if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return;

            VentriloquistConfig cfg = VentriloquistConfig.get();
            // The search range is at least 1, even if theaterRadius is configured lower.
            LivingEntity target = GolemCommands.lookedAtTarget(entity, Math.max(1.0, cfg.theaterRadius));

            if (target == null) {
                message(entity, Component.translatable("trnightmare.ventriloquist.theater.fail.no_target").withStyle(ChatFormatting.RED));
                return;
            }

            int cast = VentriloquistHelper.theater(entity, target);
            // A count of zero or less means no doll took part, so the cast fails without cooldown
            // or mastery.
            if (cast <= 0) {
                message(entity, Component.translatable("trnightmare.ventriloquist.theater.fail.no_dolls").withStyle(ChatFormatting.RED));
                return;
            }

            message(entity, Component.translatable("trnightmare.ventriloquist.theater.start", cast, target.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
            entity.swing(InteractionHand.MAIN_HAND, true);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS, 1.0F, 1.2F);
            // The cooldown starts only after a successful cast, and a negative configured value is
            // clamped to 0.
            instance.setCoolDown(Math.max(0, cfg.theaterCooldownSeconds), mode);
            instance.addMasteryPoint(entity);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticks, int mode) {
        // Returning false in other modes ends the hold at once.
        if (mode != MODE_MARIONETTE) return false;
        // The client keeps holding while the server runs the marionette.
        if (entity.level().isClientSide()) return true;

        // The first held tick starts the marionette; a non-null reason becomes the suffix of the
        // failure message key, and the hold ends.
        if (ticks == 0) {
            String whyNot = VentriloquistHelper.marionette(entity);
            if (whyNot != null) {
                message(entity, Component.translatable("trnightmare.ventriloquist.marionette.fail." + whyNot).withStyle(ChatFormatting.RED));
                return false;
            }
            entity.swing(InteractionHand.MAIN_HAND, true);
        }

        // Every held tick, the first included, advances the marionette; when that fails, it is
        // ended and the hold stops.
        if (!VentriloquistHelper.tickMarionette(entity, ticks)) {
            VentriloquistHelper.endMarionette(entity);
            return false;
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int ticks, int keyNumber, int mode) {
        // Releasing the key ends the marionette on the server.
        if (mode == MODE_MARIONETTE && !entity.level().isClientSide()) {
            VentriloquistHelper.endMarionette(entity);
        }
    }

    private static void message(LivingEntity entity, Component text) {
        // Non-player entities receive no message.
        if (entity instanceof Player player) player.displayClientMessage(text, true);
    }
}
