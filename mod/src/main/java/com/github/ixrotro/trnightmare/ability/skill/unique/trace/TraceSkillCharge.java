package com.github.ixrotro.trnightmare.ability.skill.unique.trace;

import com.github.ixrotro.trnightmare.config.ability.skill.TraceConfig;
import com.github.ixrotro.trnightmare.network.play2client.TraceFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The two hold flows of Trace (tracing and projection) and their server state;
 * the client only renders what {@link TraceFxPacket} tells it.
 *
 * <p><b>Tracing</b> ({@link #holdTrace} / {@link #releaseTrace}): charging pushes the
 * level up over time, {@code TracingSettings.ticksPerLevel} per level, with a flat
 * {@code memoryBonus} head start once the weapon is already remembered.</p>
 *
 * <p><b>Projection</b> ({@link #holdProjection} / {@link #releaseProjection}): charging
 * fills a gauge; releasing at full charge pays the projection cost and materialises the copy.</p>
 */
public final class TraceSkillCharge {

    /** Per-player charging state; mode 0 = tracing, 2 = projecting. */
    private record Charge(int mode, String key) {}

    /**
     * One pending charge per player, keyed by UUID. A new hold start overwrites it, and every
     * finish, cancel or release removes it.
     */
    private static final Map<UUID, Charge> CHARGES = new ConcurrentHashMap<>();

    private TraceSkillCharge() {}

    /**
     * After this, a hold or release still in progress finds no charge and returns early.
     */
    public static void forget(UUID player) { CHARGES.remove(player); }

    // =========================================================================
    // SPEED MULTIPLIERS (stack; each factor never below 0.05)
    // =========================================================================

    /**
     * Combined time multiplier on Trace's holds (tracing fill rate, projection charge):
     * having {@code Thought Acceleration} × the heroic arm flag of the trace data.
     */
    public static double speed(Player player, TraceData data) {
        TraceConfig.TracingSettings cfg = TraceConfig.get().tracing;
        double scale = 1.0;
        if (SkillAPI.getSkillsFrom(player).getSkill(ExtraSkills.THOUGHT_ACCELERATION.get()).isPresent()) {
            // The 0.05 floor keeps a zero or negative config value from zeroing the multiplier.
            // For example, 40 ticks per level at scale 0.5 needs 20 ticks per level.
            scale *= Math.max(0.05, cfg.thoughtAccelerationScale);
        }
        if (data.heroicArm()) scale *= Math.max(0.05, cfg.heroicArmScale);
        return scale;
    }

    // =========================================================================
    // TRACING
    // =========================================================================

    private static void tell(Player player, Component message) {
        player.displayClientMessage(message, true);
    }

    /**
     * Level after {@code heldTicks} of charging: one level per scaled {@code ticksPerLevel},
     * plus the flat {@code memoryBonus} once the weapon is already remembered, capped at
     * the configured maximum level.
     */
    private static int traceLevel(TraceData data, Player player, int heldTicks, String key) {
        TraceConfig cfg = TraceConfig.get();
        // The floor of 1 keeps the division below from dividing by zero. For example, 40 ticks per
        // level at speed 0.5 with 60 ticks held gives 3 levels.
        int per = Math.max(1, (int) Math.round(cfg.tracing.ticksPerLevel * speed(player, data)));
        // The bonus applies only when this key already has a stored level, and a negative bonus
        // counts as 0.
        int base = data.level(key) > 0 ? Math.max(0, cfg.passives.memoryBonus) : 0;
        // With no memory, holding for less than one period yields level 0.
        return Math.min(Math.max(1, cfg.tracing.maxLevel), base + heldTicks / per);
    }

    /**
     * Tracing hold ticker (server): re-validates that the SAME weapon is still in the main
     * hand (swapping it cancels), shows progress on the action bar and to the client effect,
     * and completes the moment the level caps. Returns {@code false} when it finishes or
     * cancels.
     */
    public static boolean holdTrace(ManasSkillInstance instance, Player player, int heldTicks) {
        ItemStack held = player.getMainHandItem();
        TraceData data = TraceData.of(instance);
        // The first tick validates the weapon and pins its key, so later ticks can detect a swap.
        if (heldTicks <= 1) {
            if (held.isEmpty()) {
                tell(player, Component.translatable("trnightmare.trace.need_weapon").withStyle(ChatFormatting.RED));
                return false;
            }
            if (!TraceProjection.traceable(held)) {
                tell(player, Component.translatable("trnightmare.trace.untraceable", held.getHoverName())
                        .withStyle(ChatFormatting.RED));
                return false;
            }
            CHARGES.put(player.getUUID(), new Charge(0, TraceData.key(held)));
        }
        Charge charge = CHARGES.get(player.getUUID());
        // This also stops when the pending charge belongs to a projection.
        if (charge == null || charge.mode() != 0) return false;
        // Any item with the same key counts as the same weapon.
        if (held.isEmpty() || !TraceData.key(held).equals(charge.key())) {
            CHARGES.remove(player.getUUID());
            tell(player, Component.translatable("trnightmare.trace.interrupted").withStyle(ChatFormatting.RED));
            return false;
        }
        int max = Math.max(1, TraceConfig.get().tracing.maxLevel);
        int level = traceLevel(data, player, heldTicks, charge.key());
        // Progress messages and packets go out only every 10 ticks.
        if (heldTicks % 10 == 0) {
            tell(player, Component.translatable("trnightmare.trace.tracing",
                    held.getHoverName(), level, max).withStyle(ChatFormatting.AQUA));
            TraceFxPacket.send(player, 0, 12, level / (float) max);
        }
        // Reaching the cap finishes immediately, and the false return ends the hold.
        if (level >= max) {
            finishTrace(instance, player, held, level);
            return false;
        }
        return true;
    }

    /** Tracing released early: record whatever level was reached (if any). */
    public static void releaseTrace(ManasSkillInstance instance, Player player, int heldTicks) {
        Charge charge = CHARGES.get(player.getUUID());
        // A release after an automatic finish lands here, because finishTrace already removed the
        // charge.
        if (charge == null || charge.mode() != 0) return;
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty() || !TraceData.key(held).equals(charge.key())) {
            CHARGES.remove(player.getUUID());
            return;
        }
        int level = traceLevel(TraceData.of(instance), player, heldTicks, charge.key());
        // Reachable only without a memory bonus and with a hold shorter than one period.
        if (level <= 0) {
            CHARGES.remove(player.getUUID());
            tell(player, Component.translatable("trnightmare.trace.too_brief").withStyle(ChatFormatting.GRAY));
            return;
        }
        finishTrace(instance, player, held, level);
    }

    /** Records the memory for real (energy gate, storage, mastery, feedback). */
    private static void finishTrace(ManasSkillInstance instance, Player player, ItemStack held, int level) {
        // The charge is cleared before the energy gate, so running out of energy still ends the
        // charge, with nothing recorded.
        CHARGES.remove(player.getUUID());
        if (EnergyHelper.isOutOfEnergy(player, 0.0, Math.max(0.0, TraceConfig.get().tracing.cost))) return;
        TraceData data = TraceData.of(instance);
        // The old level is read before recording so the message can compare against it.
        int before = data.level(TraceData.key(held));
        data.record(held, level, player.level().getGameTime(), player.registryAccess());
        instance.addMasteryPoint(player);
        instance.markDirty();
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.8F, 1.5F);
        TraceFxPacket.send(player, 0, 20, 1.0F);
        // The reported level never drops below the one remembered before.
        int stored = Math.max(before, level);
        tell(player, Component.translatable(level > before ? "trnightmare.trace.recorded"
                        : "trnightmare.trace.recorded_same", held.getHoverName(), stored)
                .withStyle(ChatFormatting.GOLD));
    }

    // =========================================================================
    // PROJECTION
    // =========================================================================

    /** Charge ticks for a projection: the base, scaled by the player's multipliers. */
    public static int projectionTicks(Player player, TraceData data) {
        // For example, 60 charge ticks at speed 0.5 gives 30. The result is never below 1.
        return Math.max(1, (int) Math.round(TraceConfig.get().projection.chargeTicks * speed(player, data)));
    }

    /**
     * Projecting hold ticker (server): checks at the start that the selected memory exists,
     * shows the gauge to the client effect and on the action bar, and reports "ready" once
     * the gauge is full. Returns {@code false} when it can't start or isn't projecting.
     */
    public static boolean holdProjection(ManasSkillInstance instance, Player player, int heldTicks) {
        TraceData data = TraceData.of(instance);
        if (heldTicks <= 1) {
            String selected = data.selected();
            // The selection must still resolve to a stored entry in the current registries.
            if (selected.isEmpty() || data.entry(selected, player.registryAccess()) == null) {
                tell(player, Component.translatable("trnightmare.trace.nothing_selected")
                        .withStyle(ChatFormatting.RED));
                return false;
            }
            CHARGES.put(player.getUUID(), new Charge(2, selected));
        }
        Charge charge = CHARGES.get(player.getUUID());
        if (charge == null || charge.mode() != 2) return false;
        int required = projectionTicks(player, data);
        if (heldTicks % 10 == 0) {
            // The progress value is clamped so that holding past full charge never shows over
            // 100%.
            float progress = Math.min(1.0F, heldTicks / (float) required);
            TraceFxPacket.send(player, 1, 12, progress);
            TraceData.Entry entry = data.entry(charge.key(), player.registryAccess());
            // If the entry vanished mid-charge, the raw key is shown instead.
            Component name = entry == null ? Component.literal(charge.key()) : entry.stack().getHoverName();
            if (heldTicks >= required) {
                tell(player, Component.translatable("trnightmare.trace.projection_ready", name)
                        .withStyle(ChatFormatting.GOLD));
            } else {
                tell(player, Component.translatable("trnightmare.trace.projecting", name,
                        Math.round(progress * 100)).withStyle(ChatFormatting.AQUA));
            }
        }
        // The hold continues past full charge, and the release decides the outcome.
        return true;
    }

    /** Projection released: only a FULL charge pays the projection cost and materialises the copy. */
    public static void releaseProjection(ManasSkillInstance instance, Player player, int heldTicks) {
        // The charge is removed up front, so every release ends it whatever happens next.
        Charge charge = CHARGES.remove(player.getUUID());
        if (charge == null || charge.mode() != 2) return;
        TraceData data = TraceData.of(instance);
        // The requirement is recomputed at release, so a multiplier that changed during the hold
        // changes the threshold.
        if (heldTicks < projectionTicks(player, data)) {
            tell(player, Component.translatable("trnightmare.trace.projection_collapsed")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        TraceData.Entry entry = data.entry(charge.key(), player.registryAccess());
        // The memory may have been forgotten while charging. In that case nothing is produced and
        // no message is shown.
        if (entry == null) return;
        // Without enough energy for the level-dependent cost, nothing is projected.
        if (EnergyHelper.isOutOfEnergy(player, 0.0, TraceProjection.cost(entry.stack(), entry.level()))) return;
        ItemStack projected = TraceProjection.project(entry.stack(), entry.level(), player.getUUID(),
                player.level().getGameTime());
        give(player, projected);
        instance.addMasteryPoint(player);
        instance.markDirty();
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0F, 0.8F);
        TraceFxPacket.send(player, 8, 24, 1.0F);
        tell(player, Component.translatable("trnightmare.trace.projected", projected.getHoverName(), entry.level())
                .withStyle(ChatFormatting.GOLD));
    }

    /** Hands a projected copy over: into the empty main hand when possible, else the inventory (or out at the feet). */
    public static void give(Player player, ItemStack stack) {
        // An empty main hand receives the copy directly. Otherwise the copy goes to the inventory,
        // and if the inventory refuses it, it is dropped at the player.
        if (player.getMainHandItem().isEmpty()) {
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        } else if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

}
