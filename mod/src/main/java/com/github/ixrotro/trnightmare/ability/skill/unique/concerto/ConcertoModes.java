/*
 * Maps each Concerto mode index to its translation id, display name and energy cost, and turns a
 * key press into that mode's effect. press switches on the mode to one private handler per mode.
 * Aria and Hum check per-mode cooldown, then energy, then call into ConcertoSongs, set the
 * cooldown, award mastery and show an action-bar message. Vox Harmonique also checks for a running
 * concerto and a full Encore, and Sweet Dream Encore relies only on ConcertoSongs.sweetDream.
 * Config values are fetched through cfg() on every call.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.concerto;

import com.github.ixrotro.trnightmare.config.ability.skill.ConcertoConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Mode definitions of {@link ConcertoSkill}: the mode order,
 * names, costs, gating and key dispatch.
 */
public final class ConcertoModes {

    /**
     * ConcertoSkill declares the same four values, so the two lists must stay equal; the order is
     * also the index order of MODE_IDS.
     */
    public static final int MODE_ARIA = 0;
    public static final int MODE_HUM = 1;
    public static final int MODE_CONCERTO = 2;
    public static final int MODE_SWEET_DREAM = 3;
    /**
     * Must equal the length of MODE_IDS, because modeId wraps indices by it.
     */
    public static final int COUNT = 4;

    private static final String[] MODE_IDS = {
            "pinions_aria", "overtone_hum", "vox_harmonique", "sweet_dream_encore"
    };

    private ConcertoModes() {
    }

    private static ConcertoConfig cfg() {
        return ConcertoConfig.get();
    }

    public static String modeId(int mode) {
        // floorMod wraps any int into 0..3, so out-of-range modes still get an id: mode -1 gives 3
        // ("concerto.sweet_dream_encore") and mode 5 gives 1 ("concerto.overtone_hum").
        return "concerto." + MODE_IDS[Math.floorMod(mode, COUNT)];
    }

    public static Component modeName(int mode) {
        // The full key becomes "trnightmare.skill.mode.concerto.<id>", for example
        // "trnightmare.skill.mode.concerto.pinions_aria".
        return Component.translatable("trnightmare.skill.mode." + modeId(mode));
    }

    /** Wheel tooltip: the Vox Harmonique label carries the current Encore against its cap. */
    public static Component modeName(ManasSkillInstance instance, int mode) {
        Component name = modeName(mode);
        // This compares the unwrapped index, so only exactly MODE_CONCERTO gets the Encore suffix.
        if (mode != MODE_CONCERTO) return name;
        // Encore and cap are cast to int, so an encore of 99.7 against a cap of 100 is shown as 99
        // and 100.
        return Component.empty().append(name).append(Component.translatable(
                "trnightmare.concerto.mode_encore",
                (int) ConcertoSongs.encore(instance), (int) ConcertoSongs.cap()));
    }

    public static double cost(int mode) {
        ConcertoConfig cfg = cfg();
        // Sweet Dream Encore and any unknown index fall to the default and cost 0.0.
        return switch (mode) {
            case MODE_ARIA -> cfg.aria.cost;
            case MODE_HUM -> cfg.hum.cost;
            case MODE_CONCERTO -> cfg.concerto.cost;
            default -> 0.0;
        };
    }

    public static boolean ready(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Cooldowns are stored per mode index, so one mode's cooldown never blocks another; a
        // holder allowed to ignore cooldowns is always ready.
        return !instance.onCoolDown(mode) || instance.canIgnoreCoolDown(entity, mode);
    }

    public static void message(LivingEntity entity, Component text) {
        // Non-players get nothing; the true flag shows the text on the action bar instead of in
        // chat.
        if (entity instanceof Player player)
            player.displayClientMessage(text, true);
    }

    /** Key-press dispatch for one Concerto mode. */
    public static boolean press(ManasSkillInstance instance, LivingEntity entity, ServerLevel level, int mode) {
        // The result tells whether the mode fired; an unknown index does nothing and gives false.
        return switch (mode) {
            case MODE_ARIA -> aria(instance, entity, level);
            case MODE_HUM -> hum(instance, entity, level);
            case MODE_CONCERTO -> concerto(instance, entity, level);
            case MODE_SWEET_DREAM -> sweetDream(instance, entity, level);
            default -> false;
        };
    }

    /** Pinion's Aria: sings to nearby allies and reports how many were reached. */
    private static boolean aria(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        ConcertoConfig.AriaSettings cfg = cfg().aria;
        // Cooldown first, then energy; either failure returns false silently, with no message,
        // cooldown or mastery point.
        if (!ready(instance, entity, MODE_ARIA)) return false;
        if (EnergyHelper.isOutOfEnergy(entity, 0, cfg.cost)) return false;

        int allies = ConcertoSongs.aria(entity, level);
        entity.swing(InteractionHand.MAIN_HAND, true);
        // A negative configured cooldown is clamped to 0; the cooldown is set only after the song
        // has gone out.
        instance.setCoolDown(Math.max(0, cfg.cooldownSeconds), MODE_ARIA);
        instance.addMasteryPoint(entity);
        message(entity, Component.translatable("trnightmare.concerto.aria", allies)
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    /** Overtone Hum: hums to nearby allies and reports how many were reached. */
    private static boolean hum(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        ConcertoConfig.HumSettings cfg = cfg().hum;
        if (!ready(instance, entity, MODE_HUM)) return false;
        if (EnergyHelper.isOutOfEnergy(entity, 0, cfg.cost)) return false;

        // Same flow as Aria, but without the hand swing.
        int allies = ConcertoSongs.hum(entity, level);
        instance.setCoolDown(Math.max(0, cfg.cooldownSeconds), MODE_HUM);
        instance.addMasteryPoint(entity);
        message(entity, Component.translatable("trnightmare.concerto.hum", allies)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** Vox Harmonique: starts the concerto once the Encore is full. */
    private static boolean concerto(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        // Checked before the cooldown, so a running concerto always reports busy, even while the
        // mode is cooling down.
        if (ConcertoSongs.inConcerto(entity)) {
            message(entity, Component.translatable("trnightmare.concerto.busy").withStyle(ChatFormatting.GRAY));
            return false;
        }
        if (!ready(instance, entity, MODE_CONCERTO)) return false;
        double encore = ConcertoSongs.encore(instance);
        double cap = ConcertoSongs.cap();
        // The 0.001 tolerance absorbs floating-point shortfall: with cap 100, an encore of 99.9995
        // passes, while 99.99 fails and the message shows 99 of 100.
        if (encore < cap - 0.001) {
            message(entity, Component.translatable("trnightmare.concerto.need_encore",
                    (int) encore, (int) cap).withStyle(ChatFormatting.RED));
            return false;
        }
        if (EnergyHelper.isOutOfEnergy(entity, 0, cfg().concerto.cost)) return false;

        // No cooldown is set in this handler; when startConcerto refuses, nothing further happens
        // and no message is shown.
        if (!ConcertoSongs.startConcerto(instance, entity, level)) return false;
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.addMasteryPoint(entity);
        return true;
    }

    /** Sweet Dream Encore: only works while singing. */
    private static boolean sweetDream(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        // There is no cooldown or energy check here; a false result from ConcertoSongs.sweetDream
        // is always reported as not singing.
        if (!ConcertoSongs.sweetDream(instance, entity, level)) {
            message(entity, Component.translatable("trnightmare.concerto.not_singing").withStyle(ChatFormatting.GRAY));
            return false;
        }
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.addMasteryPoint(entity);
        return true;
    }
}
