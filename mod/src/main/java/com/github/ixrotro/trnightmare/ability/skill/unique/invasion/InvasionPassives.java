/*
 * Runs the skill's passive side for a player on the server, driven by tick. Every 10 ticks it
 * strips active effects whose registry ids are in the configured immune list, plus any extra ids
 * the caller passes. Every 20 ticks it runs one Emotion second: each nearby friendly entity
 * carrying a configured ally effect adds stacks, and when none do, stored stacks decay once the
 * configured delay since the last gain has passed. Stacks and last-gain time live in InvasionData
 * on the skill instance. gain is public so other abilities can add stacks, and it reports
 * whole-number changes on the action bar.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.invasion;

import com.github.ixrotro.trnightmare.config.ability.skill.InvasionConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class InvasionPassives {
    private InvasionPassives() {
    }

    /**
     * Matches on the effect's registry key as text; a holder with no key never matches any list.
     */
    private static boolean listed(Holder<MobEffect> effect, List<String> ids) {
        var id = effect.unwrapKey().map(ResourceKey::location).map(Object::toString).orElse("");
        return !id.isEmpty() && ids.contains(id);
    }

    public static boolean immune(Holder<MobEffect> effect) {
        return listed(effect, InvasionConfig.get().passives.immuneEffects);
    }

    /** Same as {@link #immune(Holder)} plus the given extra effect ids. */
    public static boolean immune(Holder<MobEffect> effect, List<String> extra) {
        return immune(effect) || listed(effect, extra);
    }

    public static void tick(ManasSkillInstance instance, Player player) {
        tick(instance, player, List.of());
    }

    public static void tick(ManasSkillInstance instance, Player player, List<String> extra) {
        // Both schedules use the player's own tickCount, so on a tick such as 20 that is a
        // multiple of both, the purge runs before the Emotion second.
        if (player.tickCount % 10 == 0) {
            purge(player, extra);
        }
        if (player.tickCount % 20 == 0) {
            emotionSecond(instance, player);
        }
    }

    private static void purge(LivingEntity entity, List<String> extra) {
        // Effects are gathered first and removed after the loop, so the collection from
        // getActiveEffects is not changed while it is being walked.
        List<Holder<MobEffect>> remove = new ArrayList<>();
        for (MobEffectInstance active : entity.getActiveEffects()) {
            if (immune(active.getEffect(), extra)) {
                remove.add(active.getEffect());
            }
        }
        remove.forEach(entity::removeEffect);
    }

    /** One Emotion second. Allies in distress count up; otherwise the stacks fade after a delay. */
    private static void emotionSecond(ManasSkillInstance instance, Player player) {
        InvasionConfig.PassiveSettings cfg = InvasionConfig.get().passives;
        // A negative range is clamped to 0, which together with the stacks-per-second check skips
        // the entity scan entirely.
        double range = Math.max(0, cfg.allyRange);
        int suffering = 0;
        if (range > 0 && cfg.allyStacksPerSecond > 0) {
            // The inflated box is a cube, so the squared-distance test trims it to a sphere; an
            // entity counts once however many listed effects it carries.
            suffering = player.level().getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(range),
                    other -> other != player && other.isAlive()
                            && other.distanceToSqr(player) <= range * range
                            && InvasionTargets.friendly(player, other)
                            && suffers(other, cfg.allyEffects)).size();
        }
        if (suffering > 0) {
            // Example: 3 suffering allies at 0.5 stacks per second add 1.5 stacks. Gaining also
            // resets the last-gain time, so decay waits the full delay again.
            gain(instance, player, suffering * cfg.allyStacksPerSecond);
            return;
        }
        double stacks = InvasionData.stacks(instance);
        if (stacks <= 0) {
            return;
        }
        // Game ticks since the last gain; a decayDelaySeconds of 5 lets decay begin 100 ticks
        // after it.
        long idle = player.level().getGameTime() - InvasionData.lastGain(instance);
        if (idle < Math.max(0, cfg.decayDelaySeconds) * 20L) {
            return;
        }
        double next = Math.max(0, stacks - Math.max(0, cfg.decayPerSecond));
        InvasionData.setStacks(instance, next);
        // Syncs only when the whole-number part changes or stacks reach zero. Example: 3.2 down to
        // 2.7 marks dirty, but 2.7 down to 2.2 does not.
        if ((int) Math.floor(next) != (int) Math.floor(stacks) || next <= 0) {
            instance.markDirty();
        }
    }

    private static boolean suffers(LivingEntity entity, List<String> ids) {
        for (MobEffectInstance active : entity.getActiveEffects()) {
            if (listed(active.getEffect(), ids)) {
                return true;
            }
        }
        return false;
    }

    public static void gain(ManasSkillInstance instance, LivingEntity entity, double amount) {
        // Non-positive amounts return here, so they never refresh the last-gain time that decay
        // waits on.
        if (amount <= 0) {
            return;
        }
        double before = InvasionData.stacks(instance);
        int max = InvasionData.maxStacks();
        InvasionData.setStacks(instance, before + amount);
        InvasionData.setLastGain(instance, entity.level().getGameTime());
        // Reads the stored value back instead of using before + amount, so any adjustment
        // setStacks makes is what gets compared and shown.
        double after = InvasionData.stacks(instance);
        // Example: 2.4 + 0.5 = 2.9 stays at 2, with no sync or message; 2.9 + 0.5 = 3.4 crosses to
        // 3, marks dirty and shows 3 of max.
        if ((int) Math.floor(after) == (int) Math.floor(before)) {
            return;
        }
        instance.markDirty();
        if (entity instanceof Player player) {
            if (after >= max) {
                player.displayClientMessage(Component.translatable("trnightmare.invasion.emotion_full")
                        .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            } else {
                player.displayClientMessage(Component.translatable("trnightmare.invasion.emotion",
                                (int) Math.floor(after), max)
                        .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            }
        }
    }
}
