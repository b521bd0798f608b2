/*
 * Runs a charged area ability: the caller passes the running hold duration to hold on each tick,
 * and once the configured charge time is reached, fire puts a panic effect on nearby hostile
 * targets. A static set of player UUIDs shared by every player tracks who is mid-charge. hold adds
 * a player only at the start of a hold and only if the readiness check passes; completion, release
 * and forget remove them. fire takes the nearest eligible entities in the radius, checks energy,
 * applies the effects, sets the cooldown and resets stacks when InvasionData.full reports the
 * instance full.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.herritt;

import com.github.ixrotro.trnightmare.ability.skill.unique.LevelFiveProgress;
import com.github.ixrotro.trnightmare.ability.skill.unique.invasion.InvasionActions;
import com.github.ixrotro.trnightmare.ability.skill.unique.invasion.InvasionData;
import com.github.ixrotro.trnightmare.ability.skill.unique.invasion.InvasionEffects;
import com.github.ixrotro.trnightmare.ability.skill.unique.invasion.InvasionPassives;
import com.github.ixrotro.trnightmare.ability.skill.unique.invasion.InvasionTargets;
import com.github.ixrotro.trnightmare.ability.skill.unique.invasion.InvasionTier;
import com.github.ixrotro.trnightmare.config.ability.skill.HerrittLordConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.InvasionConfig;
import com.github.ixrotro.trnightmare.entity.invasion.HerrittIllusionEntity;
import com.github.ixrotro.trnightmare.network.play2client.HerrittLordFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

public final class HerrittNightmare {

    private HerrittNightmare() {}

    /**
     * Membership gates hold, so every tick after a failed start, a release or a completed charge
     * returns false until a new hold begins.
     */
    private static final Set<UUID> CHARGING = ConcurrentHashMap.newKeySet();

    /**
     * Drops a player's charge silently, unlike release, which tells the player the charge
     * collapsed.
     */
    public static void forget(final UUID id) {
        CHARGING.remove(id);
    }

    public static void clear() {
        CHARGING.clear();
    }

    /**
     * Returns true while the hold should go on and false once it ends for any reason. A duration
     * of 1 or less marks a fresh hold: any stale entry is removed first, so a failed readiness
     * check leaves the player out for the whole hold.
     */
    public static boolean hold(final ManasSkillInstance instance, final Player player,
                               final int duration, final int slot) {
        final HerrittLordConfig.NightmareSettings cfg = HerrittLordConfig.get().nightmare;
        if (duration <= 1) {
            CHARGING.remove(player.getUUID());
            if (!InvasionActions.ready(instance, player, slot)) return false;
            CHARGING.add(player.getUUID());
        }
        if (!CHARGING.contains(player.getUUID())) return false;
        // The floor of 1 keeps the division below and the completion check valid when chargeTicks
        // is zero or negative.
        final int required = Math.max(1, cfg.chargeTicks);
        // Progress is reported every fifth tick; with chargeTicks 40 and duration 20, charge is
        // 0.5 and the message shows 50.
        if (duration % 5 == 0) {
            final float charge = Math.min(1F, duration / (float) required);
            // FX id 7: nightmare charge-up
            HerrittLordFxPacket.send(player, 7, 10,
                    (float) Math.max(1, cfg.radius), charge);
            InvasionActions.tell(player, "trnightmare.herritt_lord.nightmare_charging",
                    ChatFormatting.LIGHT_PURPLE, Math.round(charge * 100F));
        }
        // The entry is removed before fire so a late tick cannot fire twice; the hold ends with
        // false even if fire finds no targets.
        if (duration >= required) {
            CHARGING.remove(player.getUUID());
            fire(instance, player, slot);
            return false;
        }
        return true;
    }

    /**
     * The collapse message appears only if the player was still charging, so letting go after a
     * completed or rejected charge is silent.
     */
    public static void release(final Player player) {
        if (CHARGING.remove(player.getUUID())) {
            InvasionActions.tell(player, "trnightmare.invasion.nightmare_collapsed",
                    ChatFormatting.GRAY);
        }
    }

    /**
     * Counts hostile types and any player as enemies; other mobs count only when targeting the
     * caster or someone friendly to them, or when a neutral mob is angry at the caster. Any other
     * living entity is skipped.
     */
    private static boolean enemy(final Player caster, final LivingEntity living) {
        if (living instanceof Enemy || living instanceof Player) return true;
        if (living instanceof Mob mob) {
            final LivingEntity target = mob.getTarget();
            if (target != null && (target == caster || InvasionTargets.friendly(caster, target))) {
                return true;
            }
            return mob instanceof NeutralMob neutral
                    && caster.getUUID().equals(neutral.getPersistentAngerTarget());
        }
        return false;
    }

    private static void fire(final ManasSkillInstance instance, final Player player, final int slot) {
        final HerrittLordConfig.NightmareSettings cfg = HerrittLordConfig.get().nightmare;
        if (!(player.level() instanceof ServerLevel level)) return;
        final InvasionTier tier = HerrittLordPowers.tier();
        final boolean overwhelming = InvasionData.full(instance);
        final double radius = Math.max(1, cfg.radius);
        final UUID owner = player.getUUID();
        // A full instance skips the tier check, so it can reach targets the tier would refuse; the
        // list is ordered nearest first and capped at maxTargets, at least 1.
        final List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
                        player.getBoundingBox().inflate(radius),
                        living -> living != player && living.isAlive()
                                && living.distanceToSqr(player) <= radius * radius
                                && !(living instanceof ArmorStand)
                                && !(living instanceof HerrittIllusionEntity)
                                && !InvasionTargets.friendly(player, living)
                                && !InvasionEffects.puppetOf(living, owner)
                                && !(living instanceof Player other
                                && (other.isCreative() || other.isSpectator()))
                                && !InvasionTargets.playerBlocked(living)
                                && enemy(player, living)
                                && (overwhelming || InvasionTargets.canInvade(player, living, tier))).stream()
                .sorted(Comparator.comparingDouble(living -> living.distanceToSqr(player)))
                .limit(Math.max(1, cfg.maxTargets)).toList();
        if (targets.isEmpty()) {
            InvasionActions.tell(player, "trnightmare.herritt_lord.nightmare_none",
                    ChatFormatting.GRAY);
            return;
        }
        // Energy is checked only after a target is found, so an empty search costs nothing;
        // running out returns before any cooldown is set.
        if (EnergyHelper.isOutOfEnergy(player, 0D, Math.max(0D, cfg.cost))) return;
        // Seconds become ticks, and a full instance gets half again in integer math: 5 seconds
        // gives 100 ticks, then 150.
        int duration = Math.max(1, cfg.seconds) * 20;
        if (overwhelming) duration = duration * 3 / 2;
        final float damage = (float) Math.max(0D, cfg.spiritualDamagePerSecond);
        // A full instance applies force 1 instead of the tier's force.
        for (final LivingEntity target : targets) {
            InvasionEffects.panic(instance, player, target, slot, duration, damage,
                    overwhelming ? 1D : tier.force());
        }
        LevelFiveProgress.add(player, "trnightmare_invasion_nightmares", 1);
        // A full instance spends all its stacks, and markDirty records the change.
        if (overwhelming) {
            InvasionData.setStacks(instance, 0D);
            instance.markDirty();
        }
        // The configured seconds pass through InvasionData.cooldown, which can adjust them per
        // instance.
        instance.setCoolDown(InvasionData.cooldown(instance,
                Math.max(0, cfg.cooldownSeconds)), slot);
        instance.addMasteryPoint(player);
        InvasionPassives.gain(instance, player, InvasionConfig.get().passives.nightmareStacks);
        // FX id 0: nightmare burst
        HerrittLordFxPacket.send(player, 0, 60,
                (float) radius, overwhelming ? 1F : 0F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 2F, 0.5F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ILLUSIONER_PREPARE_BLINDNESS, SoundSource.PLAYERS, 1.2F, 0.6F);
        InvasionActions.tell(player, overwhelming
                        ? "trnightmare.herritt_lord.nightmare_overwhelming"
                        : "trnightmare.herritt_lord.nightmare",
                ChatFormatting.LIGHT_PURPLE, targets.size());
    }
}
