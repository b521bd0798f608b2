/*
 * Sends one GolemMode command per key press to golems the caster owns, with the skill mode
 * selecting the command. On the press tick onHeld picks the recipients: all owned constructs
 * within commandRadius, or while sneaking a single one. It then checks energy and passes the list
 * to GolemCommands.issue, whose returned count decides between success feedback and a
 * reason-specific failure. Mode cycling wraps around the GolemMode constants, using their ordinals
 * as mode numbers.
 */
package com.github.ixrotro.trnightmare.ability.magic.misc;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.AbstractConstructEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCommands;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemMode;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Command Golem — instant command that issues the selected {@link GolemMode}
 * to owned golems. Normally all owned golems nearby are commanded; while
 * sneaking only a single one (the looked-at golem, or for Attack the golem
 * closest to the looked-at target).
 */
public class CommandGolemMagic extends Magic {

    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/magic/golemancy/command_golem.png");

    public CommandGolemMagic() {
        super(Magic.MagicType.MISC);
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    /**
     * No casting time; onHeld acts only on heldTicks 0 in any case.
     */
    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public int getModes(final ManasSkillInstance instance) {
        // One mode per GolemMode constant; mode numbers are the constants' ordinals.
        return GolemMode.values().length;
    }

    @Override
    public Component getModeName(final ManasSkillInstance instance, final int mode) {
        return GolemMode.byOrdinal(mode).displayName();
    }

    @Override
    public int nextMode(final LivingEntity entity, final ManasSkillInstance instance, final int mode,
                        final boolean reverse) {
        final int count = GolemMode.values().length;
        // floorMod wraps in both directions: with n modes, mode 0 reversed gives n-1 and mode n-1
        // forward gives 0.
        return Math.floorMod(mode + (reverse ? -1 : 1), count);
    }

    @Override
    public double getMagiculeCost(final LivingEntity entity, final ManasSkillInstance instance, final int mode) {
        // A flat config cost, the same for every mode, clamped so it is never negative.
        return Math.max(0D, GolemancyConfig.get().commandCost);
    }

    @Override
    public boolean onHeld(final ManasSkillInstance instance, final LivingEntity entity, final int heldTicks,
                          final int mode) {
        // Every later tick, and the client side, returns false at once, so a hold acts only once.
        if (heldTicks != 0 || !(entity.level() instanceof ServerLevel lvl)) {
            return false; // instant
        }
        // Respect the cooldown.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            return false;
        }
        // Config is read once so all range and radius values in this press are consistent.
        final GolemancyConfig cfg = GolemancyConfig.get();
        final GolemMode command = GolemMode.byOrdinal(mode);

        final List<AbstractConstructEntity> chosen = new ArrayList<>();
        if (entity.isShiftKeyDown()) {
            if (command == GolemMode.ATTACK) {
                // Attack redirect works even without a golem in the crosshair
                final LivingEntity target = GolemCommands.lookedAtTarget(entity, cfg.commandRange);
                // The target comes from a look within commandRange, the candidates from owned
                // constructs within commandRadius. No target means nothing is chosen, which ends
                // in "none".
                final AbstractConstructEntity closest =
                        target == null ? null : GolemCommands.closestTo(
                                GolemCommands.owned(entity, cfg.commandRadius), target);
                if (closest != null) chosen.add(closest);
            } else {
                AbstractConstructEntity single = GolemCommands.lookedAtConstruct(entity, cfg.commandRange);
                if (single != null) chosen.add(single);
            }
        } else {
            chosen.addAll(GolemCommands.owned(entity, cfg.commandRadius));
        }
        // Reaching the energy check requires at least one chosen construct.
        if (chosen.isEmpty()) {
            this.fail(lvl, entity, "none");
            return false;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return false;
        }
        // issue returns how many constructs took the command. Zero or less maps the failure to
        // "no_target" for ATTACK, "no_job" for WORK and "dormant" for any other mode.
        final int count = GolemCommands.issue(entity, chosen, command, cfg.commandRange);
        if (count <= 0) {
            this.fail(lvl, entity, command == GolemMode.ATTACK ? "no_target"
                    : command == GolemMode.WORK ? "no_job" : "dormant");
            return false;
        }
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                            "trnightmare.magic.command_golem.done", command.displayName(), count)
                    .withStyle(ChatFormatting.AQUA), true);
        }
        entity.swing(InteractionHand.MAIN_HAND, true);
        lvl.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.IRON_GOLEM_REPAIR, SoundSource.PLAYERS, 0.6F, 1.4F);
        instance.addMasteryPoint(entity);
        // The cooldown of 1 is set only after a successful issue; failures leave no cooldown.
        instance.setCoolDown(1, mode);
        return false;
    }

    /**
     * Failure messages use the key "trnightmare.magic.command_golem.fail." plus the reason, so
     * "none" gives ...fail.none. They appear in red on a player's action bar, and the fail sound
     * plays for any caster.
     */
    private void fail(final ServerLevel level, final LivingEntity entity, final String reason) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.magic.command_golem.fail." + reason).withStyle(ChatFormatting.RED), true);
        }
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }
}
