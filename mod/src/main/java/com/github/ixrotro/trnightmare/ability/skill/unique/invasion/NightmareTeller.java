/*
 * Runs Nightmare Teller's hold-to-charge on the server. The first held tick checks cooldown and
 * target and records a Charge for the player. Later ticks look the target up again and abort if it
 * has died, left invasion range or lost line of sight. Once heldTicks reaches the configured
 * charge length, the effect fires. Charges sit in a map keyed by player UUID that hold, release,
 * forget and fire share. Whether a charge is overwhelming is fixed from full Emotion when it
 * starts and checked again on firing. An overwhelming fire spends all stacks, and then the fire
 * adds nightmare stacks back.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.invasion;

import com.github.ixrotro.trnightmare.ability.skill.unique.LevelFiveProgress;
import com.github.ixrotro.trnightmare.config.ability.skill.InvasionConfig;
import com.github.ixrotro.trnightmare.network.play2client.InvasionFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/** Nightmare Teller's hold-to-charge. Full Emotion makes it overwhelming. */
public final class NightmareTeller {
    private NightmareTeller() {
    }

    // Shown on the action bar.
    private static void tell(Player player, Component message) {
        player.displayClientMessage(message, true);
    }

    /**
     * The target is kept as a UUID and resolved again each tick, not held as an entity reference.
     */
    private record Charge(UUID target, boolean overwhelming) {
    }

    /**
     * Static and keyed by player, so at most one charge exists per player across all skill
     * instances; forget drops a player's entry outright.
     */
    private static final Map<UUID, Charge> CHARGES = new ConcurrentHashMap<>();

    public static void forget(UUID player) {
        CHARGES.remove(player);
    }

    public static boolean hold(ManasSkillInstance instance, Player player, int heldTicks, int mode) {
        InvasionConfig cfg = InvasionConfig.get();
        // A held count of 1 or less starts a fresh hold. Any stale entry is dropped first, so a
        // new hold never resumes an old target.
        if (heldTicks <= 1) {
            CHARGES.remove(player.getUUID());
            // Cooldown is checked only at the start of a hold.
            if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(player, mode)) {
                return false;
            }
            LivingEntity target = InvasionTargets.look(player);
            if (target == null) {
                tell(player, Component.translatable("trnightmare.invasion.no_target")
                        .withStyle(ChatFormatting.GRAY));
                return false;
            }
            if (InvasionTargets.playerBlocked(target)) {
                tell(player, Component.translatable("trnightmare.invasion.players_closed")
                        .withStyle(ChatFormatting.RED));
                return false;
            }
            // Full Emotion skips the EP-ratio check, so it can target creatures that canInvade
            // would refuse.
            boolean overwhelming = InvasionData.full(instance);
            if (!overwhelming && !InvasionTargets.canInvade(player, target)) {
                tell(player, Component.translatable("trnightmare.invasion.too_strong", target.getDisplayName())
                        .withStyle(ChatFormatting.RED));
                return false;
            }
            CHARGES.put(player.getUUID(), new Charge(target.getUUID(), overwhelming));
        }
        Charge charge = CHARGES.get(player.getUUID());
        // With no entry, the hold never started validly or has already ended, and returning false
        // stops it.
        if (charge == null) {
            return false;
        }
        LivingEntity target = target(player, charge);
        double range = cfg.invasion.range;
        // Uses the same invasion range that look uses to pick the target.
        if (target == null || !target.isAlive() || target.distanceToSqr(player) > range * range
                || !player.hasLineOfSight(target)) {
            CHARGES.remove(player.getUUID());
            tell(player, Component.translatable("trnightmare.invasion.nightmare_lost")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        int required = Math.max(1, cfg.nightmare.chargeTicks);
        // Every 5 ticks it sends progress to the client and the action bar. Example: with required
        // 40 and heldTicks 10, progress is 0.25, shown as 25.
        if (heldTicks % 5 == 0) {
            float progress = Math.min(1f, heldTicks / (float) required);
            InvasionFxPacket.send(player, 4, 8, progress);
            tell(player, Component.translatable("trnightmare.invasion.nightmare_charging",
                            target.getDisplayName(), Math.round(progress * 100))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        if (heldTicks >= required) {
            fire(instance, player, target, charge, mode);
            // Returning false after firing ends the hold, so the same charge cannot fire twice.
            return false;
        }
        return true;
    }

    public static void release(Player player) {
        // fire has already removed the entry, so releasing after a completed charge says nothing.
        if (CHARGES.remove(player.getUUID()) != null) {
            tell(player, Component.translatable("trnightmare.invasion.nightmare_collapsed")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    @Nullable
    private static LivingEntity target(Player player, Charge charge) {
        // Resolves only on a server level; anything else yields null, which aborts the charge.
        if (player.level() instanceof ServerLevel level) {
            Entity entity = level.getEntity(charge.target());
            if (entity instanceof LivingEntity living) {
                return living;
            }
        }
        return null;
    }

    private static void fire(ManasSkillInstance instance, Player player, LivingEntity target, Charge charge, int mode) {
        CHARGES.remove(player.getUUID());
        InvasionConfig cfg = InvasionConfig.get();
        // When EnergyHelper reports the player out of energy for the cost, the charge ends with no
        // effect, cooldown or message.
        if (EnergyHelper.isOutOfEnergy(player, 0, Math.max(0, cfg.nightmare.cost))) {
            return;
        }
        // Both the flag from the start and current full Emotion are required, so stacks lost
        // between start and fire make it a normal nightmare.
        boolean overwhelming = charge.overwhelming() && InvasionData.full(instance);
        InvasionEffects.nightmare(instance, player, target, mode, overwhelming);
        LevelFiveProgress.add(player, "trnightmare_invasion_nightmares", 1);
        if (overwhelming) {
            LevelFiveProgress.mark(player, "trnightmare_invasion_overwhelmed");
            // Stacks are zeroed before the gain below, so an overwhelming fire leaves only the
            // nightmare stacks; in the reverse order the reset would erase that gain.
            InvasionData.setStacks(instance, 0);
            instance.markDirty();
        }
        instance.setCoolDown(InvasionData.cooldown(instance, cfg.nightmare.cooldownSeconds), mode);
        instance.addMasteryPoint(player);
        InvasionPassives.gain(instance, player, cfg.passives.nightmareStacks);
        player.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.5f, 0.6f);
        tell(player, Component.translatable(overwhelming ? "trnightmare.invasion.nightmare_overwhelming"
                : "trnightmare.invasion.nightmare", target.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
    }
}
