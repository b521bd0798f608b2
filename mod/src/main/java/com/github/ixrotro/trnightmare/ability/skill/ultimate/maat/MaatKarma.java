/*
 * Tracks stacks of karmic retribution per target UUID in a static map. When an owner with the
 * upgrade hits a target, apply adds stacks up to a cap and refreshes the last-hit time. tick, run
 * every server tick, drops states whose target or owner is gone or whose last hit is older than
 * krSeconds. For the rest it fires curse damage every krPulseTicks, scaled by stacks and by the
 * target's level, which comes from sin. judge sends a picked target's level and stacks to a
 * player.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.maat;

import com.github.ixrotro.trnightmare.ability.skill.unique.KarmaSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.karma.KarmaCombat;
import com.github.ixrotro.trnightmare.config.ability.skill.MaatConfig;
import com.github.ixrotro.trnightmare.network.play2client.KarmaFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;

public final class MaatKarma {
    /**
     * Keyed by target UUID; owner, kit and instance are overwritten by whoever hit last.
     */
    private static final Map<UUID, Kr> STATES = new HashMap<>();

    private static final class Kr {
        final LivingEntity target;
        LivingEntity owner;
        KarmaCombat.Kit kit;
        ManasSkillInstance instance;
        int stacks;
        long lastHit;
        long nextPulse;
        boolean overdose;

        Kr(LivingEntity target) { this.target = target; }
    }

    private MaatKarma() {}

    /** Sin from human kills, plus mob kills for players or a flat amount for hostile mobs. */
    public static double sin(LivingEntity entity) {
        MaatConfig cfg = MaatConfig.get();
        double sin = 0.0;
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            if (existence != null) {
                sin += Math.max(0, existence.getHumanKill()) * Math.max(0.0, cfg.sinPerHumanKill);
            }
        } catch (RuntimeException ignored) {
        }
        if (entity instanceof ServerPlayer player) {
            sin += player.getStats().getValue(Stats.CUSTOM.get(Stats.MOB_KILLS)) * Math.max(0.0, cfg.sinPerMobKill);
        } else if (entity instanceof Enemy) {
            sin += Math.max(0.0, cfg.sinHostileMob);
        }
        return sin;
    }

    /** Level grows with the square root of sin, clamped to the configured maximum. */
    public static int lv(LivingEntity entity) {
        MaatConfig cfg = MaatConfig.get();
        double s = sin(entity);
        int lv = 1 + (int) Math.floor(Math.sqrt(s / Math.max(0.01, cfg.sinPerLvStep)));
        return Mth.clamp(lv, 1, Math.max(1, cfg.maxLv));
    }

    public static int stacks(LivingEntity entity) {
        Kr kr = STATES.get(entity.getUUID());
        return kr == null ? 0 : kr.stacks;
    }

    public static void apply(KarmaCombat.Kit kit, ManasSkillInstance instance, LivingEntity owner, LivingEntity target) {
        if (owner == target || !target.isAlive() || owner.level().isClientSide()) return;
        if (!KarmaSkill.has(owner, instance, KarmaSkill.Upgrade.KARMIC_RETRIBUTION)) return;

        MaatConfig cfg = MaatConfig.get();
        boolean overdose = KarmaSkill.has(owner, instance, KarmaSkill.Upgrade.KR_OVERDOSE);
        int max = Math.max(1, overdose ? cfg.krOverdoseMaxStacks : cfg.krMaxStacks);
        long now = owner.level().getGameTime();
        // A stored state holding a different object with the same UUID is replaced by a fresh one.
        Kr kr = STATES.computeIfAbsent(target.getUUID(), k -> new Kr(target));
        if (kr.target != target) {
            kr = new Kr(target);
            STATES.put(target.getUUID(), kr);
        }
        // The first pulse comes one interval after stacks rise from zero, not at once.
        if (kr.stacks == 0) kr.nextPulse = now + Math.max(1, cfg.krPulseTicks);
        kr.owner = owner;
        kr.kit = kit;
        kr.instance = instance;
        kr.overdose = overdose;
        // With cap 5, 4 stacks and 2 per hit the result is 5. Stacks never fall; only removal of
        // the state resets them.
        kr.stacks = Math.min(max, kr.stacks + Math.max(1, cfg.krStacksPerHit));
        kr.lastHit = now;
        KarmaFxPacket.send(target, 13, target.position(), target.position(), kr.stacks, life());
    }

    /**
     * Ticks a state survives after its last hit, at least 1.
     */
    private static int life() {
        return Math.max(1, Mth.ceil(MaatConfig.get().krSeconds * 20.0));
    }

    public static void tick() {
        if (STATES.isEmpty()) return;
        MaatConfig cfg = MaatConfig.get();
        // Due states are gathered first so hurt runs after the removeIf pass over STATES has
        // finished.
        List<Kr> due = new ArrayList<>();
        STATES.values().removeIf(state -> {
            LivingEntity target = state.target;
            if (!target.isAlive() || target.isRemoved() || state.owner == null || state.owner.isRemoved()
                    || state.owner.level() != target.level()) return true;
            long now = target.level().getGameTime();
            // Expired stacks send effect 14 with zero values to clear the display.
            if (now - state.lastHit > life()) {
                KarmaFxPacket.send(target, 14, target.position(), target.position(), 0.0f, 0);
                return true;
            }
            if (now >= state.nextPulse) {
                state.nextPulse = now + Math.max(1, cfg.krPulseTicks);
                due.add(state);
            }
            return false;
        });
        for (Kr kr : due) {
            LivingEntity t = kr.target;
            double scaling = kr.overdose ? cfg.krOverdoseLvScaling : cfg.krLvScaling;
            // 5 stacks, 1.0 per stack, level 3 and scaling 0.25 give 5 × 1 × 1.5 = 7.5.
            double damage = kr.stacks * Math.max(0.0, cfg.krDamagePerStack)
                    * (1.0 + (lv(t) - 1) * Math.max(0.0, scaling));
            if (damage <= 0.0) continue;
            int before = t.invulnerableTime;
            // Zeroing invulnerability lets the pulse land despite a recent hit; afterwards it is
            // capped at the old value, so the pulse grants no fresh immunity.
            t.invulnerableTime = 0;
            t.hurt(kr.kit.skill().createSource(kr.instance, kr.owner, TensuraDamageTypes.CURSE, kr.kit.soul()), (float) damage);
            if (t.isAlive()) t.invulnerableTime = Math.min(t.invulnerableTime, before);
        }
    }

    /** Sends the picked target's level and stacks to the player. */
    public static void judge(ServerPlayer player) {
        // Pick range is at least 4 blocks.
        LivingEntity target = KarmaCombat.pick(player, Math.max(4.0, MaatConfig.get().judgeRange));
        if (target == null) return;
        KarmaFxPacket.sendTo(player, target.getId(), 25, target.position(), target.position(),
                lv(target), stacks(target));
    }

    public static void clear() {
        STATES.clear();
    }
}
