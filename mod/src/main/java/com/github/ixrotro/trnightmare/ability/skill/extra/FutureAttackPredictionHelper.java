package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.RaphaelSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.ego.EgoVoice;
import com.github.ixrotro.trnightmare.mixin.MeleeAttackGoalAccessor;
import com.github.ixrotro.trnightmare.network.play2client.FuturePredictionPacket;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side logic of {@link FutureAttackPredictionSkill}. Two systems:
 *
 * <p><b>Strike foresight</b>: while the skill is slotted and {@code predictionMarkers} is on,
 * mobs targeting the holder are scanned and a {@link FuturePredictionPacket#strike} packet is
 * sent once per attacker whose melee attack is about to land.
 *
 * <p><b>Cast warnings</b>: when a non-ally activates a skill aimed at a foreseeing player,
 * that player gets a {@link FuturePredictionPacket#cast} packet plus a per-caster,
 * cooldown-gated Raphael callout via {@link EgoVoice}.
 */
public final class FutureAttackPredictionHelper {

    /** Tick interval for re-sending the prediction state packet. */
    private static final int STATE_INTERVAL = 40;
    /** Warning duration of a cast notice, in ticks. */
    private static final int CAST_LIFE = 30;

    /** Radius scanned for mobs about to strike the foreseeing player. */
    private static final double MELEE_SCAN = 8.0D;
    /** Warning ticks for a mob with a ready melee attack that is just outside its reach. */
    private static final int APPROACH_TICKS = 4;
    private static final double APPROACH_MARGIN = 2.5D;
    /** Aim cone for cast warnings (~20 degrees). */
    private static final double AIM_DOT = 0.94D;

    /** Per victim: attacker id -> expected impact tick, for strikes already announced. */
    private static final Map<UUID, Map<Integer, Long>> STRIKES = new HashMap<>();
    /** Per foreseeing player: caster id -> callout cooldown expiry. */
    private static final Map<UUID, Map<Integer, Long>> CAST_NOTICES = new HashMap<>();

    private FutureAttackPredictionHelper() {}

    private static NightmareExtraSkillConfig.FutureAttackPrediction cfg() {
        return ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).FutureAttackPrediction;
    }

    /** Whether prediction markers are enabled and this entity has the skill in a slot. */
    public static boolean isForeseeing(LivingEntity player) {
        if (!cfg().predictionMarkers) {
            return false;
        }
        return SkillAPI.getSkillsFrom(player)
                .getSkill(ExtraSkills.FUTURE_ATTACK_PREDICTION.get())
                .map(instance -> {
                    ManasSkill skill = instance.getSkill();
                    return skill instanceof FutureAttackPredictionSkill prediction
                            && prediction.isInSlot(player, instance);
                })
                .orElse(false);
    }

    /** Server tick; clears the player's tracking data while the skill is not slotted. */
    public static void tick(ManasSkillInstance instance, ServerPlayer player) {
        NightmareExtraSkillConfig.FutureAttackPrediction cfg = cfg();
        if (!cfg.predictionMarkers || !(instance.getSkill() instanceof FutureAttackPredictionSkill
                skill && skill.isInSlot(player, instance))) {
            STRIKES.remove(player.getUUID());
            CAST_NOTICES.remove(player.getUUID());
            return;
        }
        long now = player.serverLevel().getGameTime();
        // Adding the entity id staggers the state packet so players don't all get it on the same
        // tick; each player still gets one every 40 ticks.
        if ((now + player.getId()) % STATE_INTERVAL == 0) {
            PacketDistributor.sendToPlayer(player, FuturePredictionPacket.state(
                    cfg.projectileTicks, (float) cfg.predictionRange));
        }
        // Clamped to at least 1. A config value below 1 would otherwise leave no in-reach
        // countdown that passes both the <= warnTicks test and the caller's ticks > 0 test.
        foreseeStrikes(player, now, Math.max(1, cfg.meleeWarnTicks));
    }

    private static void foreseeStrikes(ServerPlayer player, long now, int warnTicks) {
        // Each player's map lives until the skill is unslotted or markers are disabled; tick() is
        // the only place that removes it.
        Map<Integer, Long> announced = STRIKES.computeIfAbsent(player.getUUID(),
                k -> new HashMap<>());
        // An entry is kept through its impact tick, so each swing is announced only once. The
        // attacker can be announced again only after that tick has passed.
        announced.values().removeIf(impact -> impact < now);

        for (Mob attacker : player.serverLevel().getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(MELEE_SCAN),
                m -> m.isAlive() && m.getTarget() == player)) {
            // This attacker's swing was already announced; skip it so the packet isn't resent
            // every tick.
            if (announced.containsKey(attacker.getId())) {
                continue;
            }
            int ticks = ticksUntilStrike(attacker, player, warnTicks);
            // Skips both -1 (nothing imminent) and 0 (a strike landing this tick leaves no warning
            // time).
            if (ticks <= 0) {
                continue;
            }
            // Marker radius is distance plus 0.6, held to 1.5..6.0. For example, 2.0 blocks gives
            // 2.6, 0.5 gives 1.5 and 7.0 gives 6.0.
            float reach = (float) Mth.clamp(attacker.distanceTo(player) + 0.6D, 1.5D, 6.0D);
            // Stores the expected impact tick. For example, now = 1000 and ticks = 3 give 1003,
            // which suppresses re-announcing through tick 1003.
            announced.put(attacker.getId(), now + ticks);
            PacketDistributor.sendToPlayer(player,
                    FuturePredictionPacket.strike(attacker.getId(), ticks, reach));
        }
    }

    /** -1 = no imminent strike; positive = ticks until the strike lands, read from the
     * attacker's running melee goal. */
    private static int ticksUntilStrike(Mob attacker, ServerPlayer player, int warnTicks) {
        // Only the first running MeleeAttackGoal decides the result; every branch below returns.
        for (WrappedGoal wrapped : attacker.goalSelector.getAvailableGoals()) {
            if (!wrapped.isRunning() || !(wrapped.getGoal() instanceof MeleeAttackGoal melee)) {
                continue;
            }
            if (!attacker.getSensing().hasLineOfSight(player)) {
                return -1; // no sight line — no strike to foresee
            }
            // Reads the goal's attack countdown through the accessor mixin.
            int ticks = ((MeleeAttackGoalAccessor) melee).trnightmare$getTicksUntilNextAttack();
            if (attacker.isWithinMeleeAttackRange(player)) {
                // Within reach, warn only once the countdown is inside the warning window. A value
                // of 0 is dropped by the caller.
                return ticks <= warnTicks ? ticks : -1;
            }
            // Outside reach the countdown gives no timing. A ready attack within half the body
            // width plus 2.5 blocks gets a fixed 4-tick warning instead.
            if (ticks == 0 && attacker.distanceTo(player)
                    <= attacker.getBbWidth() * 0.5D + APPROACH_MARGIN) {
                return APPROACH_TICKS; // attack ready, just outside reach
            }
            return -1; // not close enough or attack not ready — stay silent
        }
        return -1;
    }

    /** Called on skill activation; warns foreseeing players in range that the caster aims at. */
    public static void onSkillPressed(ManasSkillInstance instance, LivingEntity caster) {
        // Only server-side presses with a caster are handled.
        if (caster == null || !(caster.level() instanceof ServerLevel level)) {
            return;
        }
        NightmareExtraSkillConfig.FutureAttackPrediction cfg = cfg();
        if (!cfg.predictionMarkers) {
            return;
        }
        // Compares squared distances. For example, a range of 16 gives 256.
        double rangeSqr = cfg.predictionRange * cfg.predictionRange;
        for (ServerPlayer player : level.players()) {
            // Cheap checks run first. The skill lookup in isForeseeing and the aim and sight tests
            // in aimsAt run only for nearby living players.
            if (player == caster || !player.isAlive() || player.distanceToSqr(caster) > rangeSqr
                    || !isForeseeing(player) || !aimsAt(caster, player)) {
                continue;
            }
            // Warn the player of the incoming cast.
            PacketDistributor.sendToPlayer(player,
                    FuturePredictionPacket.cast(caster.getId(), CAST_LIFE));

            // One callout per caster per cooldown, in the player's Raphael voice.
            long now = level.getGameTime();
            // The cast packet above goes out on every qualifying press; only the voice callout
            // below is held back by the cooldown.
            Map<Integer, Long> notices = CAST_NOTICES.computeIfAbsent(player.getUUID(),
                    k -> new HashMap<>());
            // Expired entries are purged at their expiry tick, since the test is <= rather than
            // the < used for strikes.
            notices.values().removeIf(until -> until <= now);
            if (notices.containsKey(caster.getId())) {
                continue;
            }
            // Seconds become ticks, with negatives treated as 0. For example, 5 s gives now + 100.
            // With 0 the entry is purged on the next press, so there is no cooldown.
            notices.put(caster.getId(),
                    now + Math.max(0, cfg.castNoticeCooldownSeconds) * 20L);
            // The voice uses the player's Raphael skill when one is found, otherwise this skill.
            EgoVoice.say(player,
                    RaphaelSkill.getAnyRaphaelInstance(player).map(ManasSkillInstance::getSkill)
                            .orElse(ExtraSkills.FUTURE_ATTACK_PREDICTION.get()),
                    Component.translatable("trnightmare.raphael.prediction.cast",
                            Component.literal(RaphaelSkill.resolveRaphaelSpeakerName(player)),
                            caster.getDisplayName(), instance.getChatDisplayName(true))
                            .withStyle(ChatFormatting.AQUA));
        }
    }

    /** Subordinates and allied players never count; mobs count when targeting the player,
     * others when looking at the player's eyes with line of sight. */
    private static boolean aimsAt(LivingEntity caster, ServerPlayer foreseeing) {
        // Subordinates are excluded before any other check, mobs included.
        if (SubordinateHelper.isSubordinate(foreseeing, caster)) {
            return false;
        }
        // Mobs are judged by their target alone; no view cone or line of sight applies.
        if (caster instanceof Mob mob) {
            return mob.getTarget() == foreseeing;
        }
        if (caster instanceof Player ally && SubordinateHelper.isAlly(foreseeing, ally)) {
            return false;
        }
        Vec3 to = foreseeing.getEyePosition().subtract(caster.getEyePosition());
        double dist = to.length();
        // Eyes at nearly the same point give no usable direction, and scaling by 1 / dist would
        // blow up.
        if (dist < 1.0E-3) {
            return false;
        }
        // Both vectors are unit length, so the dot product is the cosine of the aim error; 0.94
        // allows roughly 20 degrees. Line of sight is tested last.
        return caster.getViewVector(1.0F).dot(to.scale(1 / dist)) >= AIM_DOT
                && caster.hasLineOfSight(foreseeing);
    }
}
