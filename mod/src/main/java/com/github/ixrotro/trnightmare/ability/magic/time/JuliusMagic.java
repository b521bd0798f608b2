/*
 * Holds all time-magic state in static maps keyed by entity UUID and advances it from tickAll,
 * which runs the Grigora, Glimpse and Over Time timers and then the reserve pass (every 10 ticks)
 * and the ally-watch pass (every 20 ticks). The damage and effect hooks feed the wound deques that
 * planMend reads, and mend takes a plan built by planMend for the same target, so its cutoff
 * matches the wounds it clears. The cast entry points create timers or spend and grant reserve.
 * onGone and clear tear the state down, and clear also discards every held projectile.
 */
package com.github.ixrotro.trnightmare.ability.magic.time;

import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTimeMagicConfig;
import com.github.ixrotro.trnightmare.event.TimestopHandler;
import com.github.ixrotro.trnightmare.network.play2client.JuliusMagicFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.TimeReserveSyncPacket;
import com.github.ixrotro.trnightmare.registry.NightmareAttachments;
import com.github.ixrotro.trnightmare.registry.magic.TimeMagics;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.entity.magic.shield.ShieldEntity;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * Server side of the time magic family: the Time Reserve and its HUD sync, Time Steal,
 * Chronoanastasis, Grigora, Future Glimpse and Over Time, with the timers each of them owns.
 * <p>
 * Grigora and Over Time run on the shared {@link TimestopHandler} freezes: Grigora holds
 * projectiles through {@link TimestopHandler#addProjectileFreeze}, Over Time starts a timed
 * area pulse.
 * <p>
 * Chronoanastasis reads {@link #WOUNDS}, a per-entity deque of damage taken and debuffs
 * applied (debuffs recorded at 0 damage), bounded by size and time window. {@link #planMend}
 * finds the oldest wound in the window and, when the caster's reserve cannot pay for the whole
 * span, moves the cutoff closer to "now"; {@link #mend} heals the summed damage and strips the
 * matching debuffs.
 * <p>
 * The reserve (seconds) lives in the persistent data attachment and is synced through
 * {@link TimeReserveSyncPacket}.
 */
public final class JuliusMagic {

    /**
     * Key of the reserve float inside the persistent-data compound. setReserve removes the key
     * instead of writing zero, so an absent key and a zero reserve read the same.
     */
    private static final String RESERVE_KEY = "trnightmare_time_reserve";
    /** Hard cap of wounds kept in a victim's history ring. */
    private static final int WOUND_CAP = 256;
    /** Interval, in server ticks, of the reserve decay and HUD sync pass. */
    private static final int MARK_TICKS = 10;

    /**
     * Game time of each player's last combat event. markCombat writes only for ServerPlayers, and
     * tickReserves compares this time with outOfCombatSeconds to decide whether the reserve
     * decays.
     */
    private static final Map<UUID, Long> LAST_COMBAT = new HashMap<>();
    /**
     * Game time of the last melee hit that paid Time Steal reserve, per attacker. onDamageDealt
     * uses it as a throttle, and tickWatch prunes entries older than 200 ticks.
     */
    private static final Map<UUID, Long> LAST_MELEE = new HashMap<>();
    /**
     * Last HUD state sent to each player, so tickReserves sends a TimeReserveSyncPacket only on
     * change. Removing an entry forces a resend on the next pass unless the reserve rounds to zero
     * and the bar is hidden.
     */
    private static final Map<UUID, Synced> SYNCED = new HashMap<>();

    private JuliusMagic() {}

    private static NightmareTimeMagicConfig cfg() {
        return NightmareTimeMagicConfig.get();
    }

    /**
     * Reserve and cap are kept in tenths of a second, so changes that round to the same tenth do
     * not count as a change and trigger no resend.
     */
    private record Synced(int tenths, int maxTenths, boolean show) {}

    private static void fx(ServerLevel level, Vec3 at, JuliusMagicFxPacket packet) {
        JuliusMagicFxPacket.send(level, at, packet);
    }

    /**
     * Point at 55% of the bounding-box height. It is used as both ends of the Time Steal effect.
     */
    private static Vec3 chest(LivingEntity entity) {
        return entity.position().add(0, entity.getBbHeight() * 0.55, 0);
    }

    /**
     * Vertical middle of the bounding box. The Grigora catch sphere, the Over Time centre and its
     * release check all measure from here.
     */
    private static Vec3 middle(LivingEntity entity) {
        return entity.position().add(0, entity.getBbHeight() * 0.5, 0);
    }

    /**
     * True when the entity died, was removed, or is no longer in the level its timer was started
     * in. Grigora and Glimpse timers end on any of these.
     */
    private static boolean gone(LivingEntity entity, ServerLevel level) {
        return !entity.isAlive() || entity.isRemoved() || entity.level() != level;
    }

    // =====================================================================
    // SKILL STATE
    // =====================================================================

    public static boolean learned(LivingEntity entity, DeferredHolder<ManasSkill, ? extends ManasSkill> skill) {
        // An unbound holder means the skill is not registered, so it counts as not learned instead
        // of failing in get(). A learned skill needs an instance with mastery of zero or more.
        if (!skill.isBound()) {
            return false;
        }
        var instance = SkillAPI.getSkillsFrom(entity).getSkill(skill.get()).orElse(null);
        return instance != null && instance.getMastery() >= 0;
    }

    @Nullable
    private static CompoundTag data(LivingEntity entity, boolean create) {
        // With create false, an entity without the attachment yields null instead of receiving an
        // empty one, so read-only paths add no data to the entities they inspect.
        if (!create && !entity.hasData(NightmareAttachments.PERSISTENT_DATA)) {
            return null;
        }
        return entity.getData(NightmareAttachments.PERSISTENT_DATA);
    }

    // =====================================================================
    // TIME RESERVE
    // =====================================================================

    public static float reserve(LivingEntity entity) {
        CompoundTag tag = data(entity, false);
        // A missing attachment and a missing key both read as 0, and a negative stored value is
        // raised to 0.
        return tag == null ? 0 : Math.max(0, tag.getFloat(RESERVE_KEY));
    }

    public static float maxReserve(LivingEntity entity) {
        NightmareTimeMagicConfig.TimeReserve cfg = cfg().TimeReserve;
        // The cap depends on whether Time Reserve itself is learned. A lower cap does not touch
        // the stored value here; tickReserves clamps it down on its next pass.
        return Math.max(0, learned(entity, TimeMagics.TIME_RESERVE) ? cfg.maxSeconds : cfg.maxSecondsUnlearned);
    }

    public static void setReserve(LivingEntity entity, float seconds) {
        // Clamped into [0, maxReserve]. A result of zero removes the key without creating the
        // attachment, while a positive value creates the attachment if needed. Example: with cap
        // 30, setReserve(40) stores 30 and setReserve(-2) removes the key.
        float clamped = Mth.clamp(seconds, 0, maxReserve(entity));
        if (clamped <= 0) {
            CompoundTag tag = data(entity, false);
            if (tag != null) {
                tag.remove(RESERVE_KEY);
            }
            return;
        }
        CompoundTag tag = data(entity, true);
        if (tag != null) {
            tag.putFloat(RESERVE_KEY, clamped);
        }
    }

    /** @return the seconds actually gained (capped). */
    public static float addReserve(LivingEntity entity, float seconds) {
        if (seconds <= 0) {
            return 0;
        }
        // The gain is read back after clamping. With cap 30 and 28 stored, adding 5 returns 2.
        float before = reserve(entity);
        setReserve(entity, before + seconds);
        return reserve(entity) - before;
    }

    // =====================================================================
    // COMBAT MARKS + THE WOUND RING-BUFFER
    // =====================================================================

    private record Wound(long time, float amount, @Nullable Holder<MobEffect> effect) {}

    /**
     * Per-entity wound history in arrival order, oldest at the front. push trims it from the
     * front, and mend removes entries from the cutoff onward.
     */
    private static final Map<UUID, ArrayDeque<Wound>> WOUNDS = new HashMap<>();
    /** Non-player allies near a Chronoanastasis user, with the game time their tracking expires. */
    private static final Map<UUID, Long> WATCHED = new HashMap<>();

    /**
     * Only players are marked, and only player reserves are decayed in tickReserves.
     */
    public static void markCombat(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            LAST_COMBAT.put(player.getUUID(), player.level().getGameTime());
        }
    }

    /** Time Steal touch: damages and slows the target, then grants reserve to the caster. */
    public static void stealTouch(ServerLevel level, LivingEntity caster, LivingEntity target, DamageSource source,
                                  float damage, long seed) {
        NightmareTimeMagicConfig.TimeSteal cfg = cfg().TimeSteal;
        boolean boss = WoodMagic.isBoss(target);
        SplitMagicDamage.hurt(target, source, damage, true);
        // Slowness is applied only when the duration is positive and the amplifier is
        // non-negative, so a negative config value turns it off.
        if (cfg.slownessTicks > 0 && cfg.slownessAmplifier >= 0) {
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, cfg.slownessTicks,
                    cfg.slownessAmplifier, false, true, true), caster);
        }
        // A boss pays reserveSeconds times bossMultiplier, and a negative multiplier counts as 0.
        // Example: reserveSeconds 2 and multiplier 3 give 6 seconds, which addReserve still caps.
        float mult = boss ? Math.max(0, cfg.bossMultiplier) : 1f;
        addReserve(caster, cfg.reserveSeconds * mult);
        markCombat(caster);
        Vec3 from = chest(target);
        Vec3 to = chest(caster);
        // FX kind 0 runs from the target's chest to the caster's chest and carries the boss flag
        // as 1 or 0.
        fx(level, from, new JuliusMagicFxPacket(
                0, caster.getId(), target.getId(), from, to, 0, boss ? 1 : 0, 0, seed));
        level.playSound(null, from.x, from.y, from.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.2f, 0.6f);
        level.playSound(null, to.x, to.y, to.z, SoundEvents.COMPARATOR_CLICK, SoundSource.PLAYERS, 1.2f, 1.8f);
    }

    /** Records the hit for Chronoanastasis and grants melee Time Steal reserve to the attacker. */
    public static void onDamageDealt(LivingEntity victim, DamageSource source, float amount) {
        // Zero or negative damage is neither recorded nor rewarded.
        if (amount <= 0) {
            return;
        }
        // The victim is marked before any early return, so a player taking damage from any source,
        // including one with no attacker, restarts the out-of-combat timer.
        markCombat(victim);
        if (tracked(victim)) {
            // Each wound is capped at the victim's max health, so a 500-damage hit on a 20-health
            // victim records 20.
            push(victim, new Wound(victim.level().getGameTime(), Math.min(amount, victim.getMaxHealth()), null));
        }
        // Self-inflicted damage and sources without a living causing entity stop here, after the
        // wound is recorded.
        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == victim) {
            return;
        }
        markCombat(attacker);
        NightmareTimeMagicConfig.TimeSteal cfg = cfg().TimeSteal;
        // Melee reserve needs the attacker to be the direct entity as well as the cause, so
        // projectile hits, whose direct entity is the projectile, do not pay it.
        if (cfg.meleeReserveSeconds <= 0 || source.getDirectEntity() != attacker
                || !learned(attacker, TimeMagics.TIME_STEAL)) {
            return;
        }
        long now = attacker.level().getGameTime();
        Long last = LAST_MELEE.get(attacker.getUUID());
        // Throttle: a payment within meleeIntervalTicks of the last one is refused, and a stored
        // time later than now is ignored. Example with an interval of 10: a hit at 100 pays, a hit
        // at 105 is refused, and a hit at 110 pays.
        if (last != null && now - last < Math.max(0, cfg.meleeIntervalTicks) && now >= last) {
            return;
        }
        LAST_MELEE.put(attacker.getUUID(), now);
        // Same boss scaling as stealTouch, applied to meleeReserveSeconds before addReserve caps
        // it.
        float mult = WoodMagic.isBoss(victim) ? Math.max(0, cfg.bossMultiplier) : 1f;
        addReserve(attacker, cfg.meleeReserveSeconds * mult);
    }

    /** New debuffs arrive as 0-amount "wounds" so status-only hits are undoable too. */
    public static void onEffectAdded(LivingEntity entity, MobEffectInstance added, @Nullable MobEffectInstance old) {
        // Only a freshly added harmful effect is recorded. When an effect already present is
        // refreshed or upgraded, old is non-null and no new wound is pushed.
        if (old != null || added.getEffect().value().getCategory() != MobEffectCategory.HARMFUL) {
            return;
        }
        if (tracked(entity)) {
            push(entity, new Wound(entity.level().getGameTime(), 0, added.getEffect()));
        }
    }

    /**
     * Decides who keeps wound history: every player, any OwnableEntity that has an owner, and
     * other entities whose WATCHED expiry has not passed. tickWatch refreshes watched allies once
     * a second.
     */
    private static boolean tracked(LivingEntity entity) {
        if (entity instanceof Player) {
            return true;
        }
        if (entity instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null) {
            return true; // owned entities
        }
        // Fast path that skips the map lookup when nothing is watched.
        if (WATCHED.isEmpty()) {
            return false;
        }
        Long until = WATCHED.get(entity.getUUID());
        return until != null && until >= entity.level().getGameTime();
    }

    /**
     * Appends, then trims from the front any entries older than windowTicks before the new wound's
     * time, plus any beyond WOUND_CAP. Example: with windowTicks 200 and a new wound at 1000,
     * wounds before 800 are dropped.
     */
    private static void push(LivingEntity entity, Wound wound) {
        ArrayDeque<Wound> deque = WOUNDS.computeIfAbsent(entity.getUUID(), k -> new ArrayDeque<>());
        deque.addLast(wound);
        long floor = wound.time() - Math.max(1, cfg().Chronoanastasis.windowTicks);
        // Trimming stops at the first front entry that is inside the window while the size is
        // within the cap. Later entries are not checked.
        while (!deque.isEmpty() && (deque.peekFirst().time() < floor || deque.size() > WOUND_CAP)) {
            deque.removeFirst();
        }
    }

    // =====================================================================
    // CHRONOANASTASIS — retargeting + depth math
    // =====================================================================

    /** Sight-based retarget: an aimed player or ally ({@link ExplosionBlasts#ally}), else self. */
    public static LivingEntity mendTarget(LivingEntity caster) {
        // Searches along the caster's sight up to range blocks (at least 1). Any aimed player
        // qualifies, ally or not; a non-player must be an ally. A miss, a dead entity or a
        // non-ally falls back to the caster.
        LivingEntity aimed = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, caster,
                Math.max(1, cfg().Chronoanastasis.range), 1, true, true, true);
        if (aimed != null && aimed != caster && aimed.isAlive()
                && (aimed instanceof Player || ExplosionBlasts.ally(caster, aimed))) {
            return aimed;
        }
        return caster;
    }

    /**
     * cutoff is the earliest wound time included and the point from which mend clears wounds; cost
     * is the whole reserve seconds to drain; heal is the summed wound damage; effects are the
     * recorded debuffs still on the target.
     */
    public record MendPlan(long cutoff, int cost, float heal, List<Holder<MobEffect>> effects) {}

    /**
     * Walks the target's wound ring buffer: the span from the oldest wound in the window to
     * "now" costs one reserve step per {@code secondsPerReserve} seconds. When the caster's
     * reserve has less than that, the cutoff moves closer to "now" and the heal clips to the
     * wounds after it.
     *
     * @return the plan (with zero cost when the caster has no whole reserve second), or
     *         {@code null} when there is nothing to mend.
     */
    @Nullable
    public static MendPlan planMend(LivingEntity caster, LivingEntity target) {
        ArrayDeque<Wound> deque = WOUNDS.get(target.getUUID());
        if (deque == null || deque.isEmpty()) {
            return null;
        }
        NightmareTimeMagicConfig.Chronoanastasis cfg = cfg().Chronoanastasis;
        long now = target.level().getGameTime();
        // Window floor. Wounds outside [floor, now] are ignored, including any stamped later than
        // now.
        long floor = now - Math.max(1, cfg.windowTicks);
        long oldest = Long.MAX_VALUE;
        for (Wound wound : deque) {
            if (wound.time() >= floor && wound.time() <= now) {
                oldest = Math.min(oldest, wound.time());
            }
        }
        // No wound inside the window means there is nothing to mend, even if older entries remain
        // in the deque.
        if (oldest == Long.MAX_VALUE) {
            return null;
        }
        // The span in seconds (at least 1) is divided by secondsPerReserve and rounded up, with a
        // minimum cost of 1. Example: the oldest wound is 130 ticks old and per is 2, so the span
        // is 6.5 s and the cost is ceil(3.25) = 4.
        float per = Math.max(0.1f, cfg.secondsPerReserve);
        double span = Math.max(1, (now - oldest) / 20.0);
        int cost = Math.max(1, Mth.ceil(span / per));
        int have = Mth.floor(reserve(caster));
        // Under one whole reserve second, the plan has zero cost and zero heal with cutoff now.
        // This is distinct from the null returned when the window holds no wounds.
        if (have <= 0) {
            return new MendPlan(now, 0, 0, List.of());
        }
        long cutoff = oldest;
        // Partial pay: each reserve second buys per seconds of history back from now. Example:
        // with have 3 and per 2, cutoff = now - floor(3*2*20) = now - 120 ticks, so only wounds
        // from the last 6 s count.
        if (have < cost) {
            cost = have;
            cutoff = now - (long) Math.floor(have * per * 20.0);
        }
        float heal = 0;
        List<Holder<MobEffect>> effects = new ArrayList<>();
        boolean any = false;
        // Sums every wound from the cutoff to now, including the zero-damage debuff entries. An
        // effect is listed once, and only if the target still has it.
        for (Wound wound : deque) {
            if (wound.time() < cutoff || wound.time() > now) {
                continue;
            }
            any = true;
            heal += wound.amount();
            if (wound.effect() != null && target.hasEffect(wound.effect()) && !effects.contains(wound.effect())) {
                effects.add(wound.effect());
            }
        }
        // A partial cutoff can exclude every wound. In that case no plan is returned and no
        // reserve is spent.
        if (!any) {
            return null;
        }
        return new MendPlan(cutoff, cost, heal, effects);
    }

    /** Executes a plan: heal (never above max), strip the windowed debuffs, clear the consumed
     * wounds, drain the caster's reserve, play. */
    public static void mend(ServerLevel level, LivingEntity caster, LivingEntity target, MendPlan plan, long seed) {
        // Health before healing is kept so the FX reports the health actually restored, which is
        // less than plan.heal when the target was near max.
        float before = target.getHealth();
        if (plan.heal() > 0) {
            target.setHealth(Math.min(target.getMaxHealth(), before + plan.heal()));
        }
        for (Holder<MobEffect> effect : plan.effects()) {
            target.removeEffect(effect);
        }
        ArrayDeque<Wound> deque = WOUNDS.get(target.getUUID());
        if (deque != null) {
            // Clears every wound at or after the cutoff, matching what planMend summed. Older
            // wounds stay and can be mended by a later cast with more reserve.
            deque.removeIf(w -> w.time() >= plan.cutoff());
            if (deque.isEmpty()) {
                WOUNDS.remove(target.getUUID());
            }
        }
        // Drains plan.cost seconds. For a zero-cost plan the reserve is written back unchanged
        // apart from clamping to the cap.
        setReserve(caster, reserve(caster) - plan.cost());
        Vec3 at = target.position();
        // FX kind 4 carries the target's width and height in the second vector, the cost, and the
        // health actually restored.
        fx(level, at, new JuliusMagicFxPacket(
                4, caster.getId(), target.getId(), at,
                new Vec3(target.getBbWidth(), target.getBbHeight(), 0), 0,
                plan.cost(), target.getHealth() - before, seed));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 1f, 1.6f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.2f, 1.4f);
    }

    // =====================================================================
    // GRIGORA — re-entrant hold of inbound projectiles (shared freeze engine)
    // =====================================================================

    private static final class Grigora {
        /**
         * One hold per caster. instance and mode receive the cooldown when endGrigora runs.
         */
        final ServerLevel level;
        final LivingEntity caster;
        final ManasSkillInstance instance;
        final int mode;
        final long seed;
        /**
         * Caught projectiles by UUID in catch order. maxHeld limits this map, and tickGrigoras
         * prunes removed projectiles from it.
         */
        final Map<UUID, Projectile> held = new LinkedHashMap<>();
        /**
         * Remaining ticks. tickGrigoras decrements it only while the caster is present, and it
         * sets the freeze length of each new catch.
         */
        int left;

        Grigora(ServerLevel level, LivingEntity caster, ManasSkillInstance instance, int mode, int left, long seed) {
            this.level = level;
            this.caster = caster;
            this.instance = instance;
            this.mode = mode;
            this.left = left;
            this.seed = seed;
        }
    }

    /**
     * Active holds by caster UUID. Each path removes the entry before calling endGrigora, so a
     * hold is ended at most once.
     */
    private static final Map<UUID, Grigora> GRIGORAS = new HashMap<>();

    public static boolean grigoraActive(LivingEntity caster) {
        Grigora g = GRIGORAS.get(caster.getUUID());
        // The identity check ignores an entry whose caster is a different entity object with the
        // same UUID, such as a player's body from before a respawn.
        return g != null && g.caster == caster;
    }

    public static void startGrigora(ServerLevel level, ManasSkillInstance instance, LivingEntity caster,
                                     int mode, long seed) {
        NightmareTimeMagicConfig.Grigora cfg = cfg().Grigora;
        int ticks = Math.max(1, cfg.durationTicks);
        // A new cast replaces the old hold. The old hold ends without a fling, which discards its
        // projectiles and sets the old instance's cooldown.
        Grigora old = GRIGORAS.remove(caster.getUUID());
        if (old != null) {
            endGrigora(old, false);
        }
        GRIGORAS.put(caster.getUUID(), new Grigora(level, caster, instance, mode, ticks, seed));
        Vec3 at = middle(caster);
        // FX kind 1 carries the duration in ticks and the catch radius.
        fx(level, at, new JuliusMagicFxPacket(
                1, caster.getId(), -1, at, at, ticks,
                (float) Math.max(1, cfg.radius), 0, seed));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.2f, 1.5f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 0.8f, 1.2f);
    }

    /** Second cast press: ends the hold; sneaking hurls the held shots along the caster's look. */
    public static boolean pressGrigora(LivingEntity caster) {
        Grigora g = GRIGORAS.get(caster.getUUID());
        if (g == null || g.caster != caster) {
            return false;
        }
        // Removed first so tickGrigoras cannot end the same hold again.
        GRIGORAS.remove(caster.getUUID());
        endGrigora(g, caster.isShiftKeyDown());
        return true;
    }

    /** Inbound means: not ours, not allied, alive, actually moving, not a shield/bobber/beam. */
    private static boolean catchable(LivingEntity caster, Projectile projectile) {
        // Dead projectiles, shields, fishing bobbers and beams are never caught, and neither are
        // projectiles that ride or carry another entity.
        if (!projectile.isAlive() || projectile instanceof ShieldEntity || projectile instanceof FishingHook
                || projectile instanceof BeamProjectile || projectile.isPassenger() || projectile.isVehicle()) {
            return false;
        }
        // A projectile moving under 0.01 blocks per tick (squared speed under 1.0E-4) counts as
        // resting and is skipped.
        if (projectile.getDeltaMovement().lengthSqr() < 1.0E-4) {
            return false;
        }
        Entity owner = projectile.getOwner();
        // Ownerless projectiles are caught and the caster's own are not. For other owners, a
        // non-living owner's projectile is caught, and a living owner's only when that owner is
        // not an ally.
        if (owner == null || owner == caster) {
            return owner == null;
        }
        return !(owner instanceof LivingEntity living) || !ExplosionBlasts.ally(caster, living);
    }

    /**
     * Each tick, per hold on this server: count down, end the hold if the caster is gone or time
     * is up, prune removed projectiles, then freeze new inbound projectiles inside the radius
     * until maxHeld is reached. Ended holds are finished after the loop.
     */
    private static void tickGrigoras(MinecraftServer server) {
        if (GRIGORAS.isEmpty()) {
            return;
        }
        NightmareTimeMagicConfig.Grigora cfg = cfg().Grigora;
        double radius = Math.max(1, cfg.radius);
        int cap = Math.max(0, cfg.maxHeld);
        Iterator<Grigora> it = GRIGORAS.values().iterator();
        List<Grigora> ended = new ArrayList<>();
        while (it.hasNext()) {
            Grigora g = it.next();
            // Holds that belong to another server instance are skipped.
            if (g.level.getServer() != server) {
                continue;
            }
            // A hold of N ticks gets N-1 catch passes, with left running from N-1 down to 1.
            if (gone(g.caster, g.level) || --g.left <= 0) {
                it.remove();
                ended.add(g);
                continue;
            }
            g.held.values().removeIf(Entity::isRemoved);
            // A cap of 0, including a negative config value, catches nothing.
            if (g.held.size() >= cap) {
                continue;
            }
            Vec3 c = middle(g.caster);
            // The query box reaches radius+1 from the middle, and the exact sphere test below uses
            // each projectile's box centre.
            AABB box = new AABB(c, c).inflate(radius + 1);
            for (Projectile projectile : g.level.getEntitiesOfClass(Projectile.class, box,
                    p -> !g.held.containsKey(p.getUUID()) && catchable(g.caster, p))) {
                if (g.held.size() >= cap) {
                    break;
                }
                if (projectile.getBoundingBox().getCenter().distanceToSqr(c) > radius * radius) {
                    continue;
                }
                // Projectiles already frozen by another freeze are left alone.
                if (TimestopHandler.isFrozen(projectile)) {
                    continue;
                }
                // The freeze lasts the hold's remaining ticks plus 40, so it still covers the
                // projectile when the hold ends on its own timer.
                TimestopHandler.addProjectileFreeze(projectile, g.caster, g.left + 40);
                projectile.hurtMarked = true;
                g.held.put(projectile.getUUID(), projectile);
                Vec3 at = projectile.position();
                fx(g.level, at, new JuliusMagicFxPacket(
                        2, g.caster.getId(), projectile.getId(), at, at,
                        g.left, Math.max(0.3f, projectile.getBbWidth()), 0, g.seed * 31L + projectile.getId()));
                g.level.playSound(null, at.x, at.y, at.z, SoundEvents.COMPARATOR_CLICK, SoundSource.PLAYERS, 0.9f, 0.6f);
            }
        }
        for (Grigora g : ended) {
            endGrigora(g, false);
        }
    }

    /**
     * Releases each held projectile that still exists. With a fling, the freeze ends, the caster
     * becomes owner and the projectile is shot along the look; otherwise it is unfrozen and
     * discarded. Afterwards it plays FX and sets the skill cooldown on the hold's mode.
     */
    private static void endGrigora(Grigora g, boolean redirect) {
        NightmareTimeMagicConfig.Grigora cfg = cfg().Grigora;
        LivingEntity caster = g.caster;
        // A fling needs both the request and a caster still present in the level; otherwise every
        // projectile is discarded.
        boolean fling = redirect && !gone(caster, g.level);
        Vec3 look = caster.getLookAngle().normalize();
        double min = Math.max(0.1, cfg.minRedirectSpeed);
        // max is raised to min when configured lower, so the clamp bounds stay ordered. Example
        // with min 0.5 and max 3: a shot moving 0.2 leaves at 0.5, and one moving 4 leaves at 3.
        double max = Math.max(min, cfg.maxRedirectSpeed);
        int count = 0;
        for (Projectile projectile : g.held.values()) {
            if (projectile.isRemoved()) {
                continue;
            }
            count++;
            if (fling) {
                TimestopHandler.endProjectileFreeze(projectile, true);
                // New owner, re-aimed along the look, speed clamped, Tensura projectile age reset.
                double speed = Mth.clamp(projectile.getDeltaMovement().length(), min, max);
                projectile.setOwner(caster);
                // shoot with zero inaccuracy sets the velocity exactly along the look, scaled by
                // the speed.
                projectile.shoot(look.x, look.y, look.z, (float) speed, 0);
                if (projectile instanceof TensuraProjectile tensura) {
                    tensura.setAge(0);
                }
                projectile.hasImpulse = true;
                projectile.hurtMarked = true;
            } else {
                TimestopHandler.endProjectileFreeze(projectile, false);
                projectile.discard();
            }
        }
        g.held.clear();
        Vec3 at = middle(caster);
        // FX kind 3 carries the look vector, the number of projectiles released, and 1 or 0 for a
        // fling.
        fx(g.level, at, new JuliusMagicFxPacket(
                3, caster.getId(), -1, at, look, count,
                0, fling ? 1 : 0, g.seed));
        if (fling) {
            g.level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.5f, 1.8f);
        } else {
            g.level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 1f, 1.4f);
        }
        g.level.playSound(null, at.x, at.y, at.z, SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 0.8f, 0.8f);
        // The cooldown is set on each path that calls this method: a second press, a timeout, a
        // replacement, or the caster being gone.
        g.instance.setCoolDown(Math.max(0, cfg.cooldown), g.mode);
        g.instance.markDirty();
    }

    // =====================================================================
    // FUTURE GLIMPSE — danger scan + dodge teleport
    // =====================================================================

    private static final class Glimpse {
        /**
         * Glimpse state: left counts ticks down in tickGlimpses, and seed is reused for the end
         * and dodge FX.
         */
        final ServerLevel level;
        final LivingEntity caster;
        final long seed;
        int left;

        Glimpse(ServerLevel level, LivingEntity caster, int left, long seed) {
            this.level = level;
            this.caster = caster;
            this.left = left;
            this.seed = seed;
        }
    }

    /**
     * One glimpse per caster. A new cast overwrites the entry without sending the end FX for the
     * previous one.
     */
    private static final Map<UUID, Glimpse> GLIMPSES = new HashMap<>();

    public static void startGlimpse(ServerLevel level, LivingEntity caster, long seed) {
        NightmareTimeMagicConfig.FutureGlimpse cfg = cfg().FutureGlimpse;
        int ticks = Math.max(1, cfg.durationTicks);
        GLIMPSES.put(caster.getUUID(), new Glimpse(level, caster, ticks, seed));
        Vec3 at = caster.position();
        fx(level, at, new JuliusMagicFxPacket(
                5, caster.getId(), -1, at, at, ticks, 0, 0, seed));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.2f, 1.6f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.COMPARATOR_CLICK, SoundSource.PLAYERS, 1f, 2f);
    }

    /**
     * FX kind 8 marks the end at the caster's current position.
     */
    private static void endGlimpse(Glimpse g) {
        Vec3 at = g.caster.position();
        fx(g.level, at, new JuliusMagicFxPacket(
                8, g.caster.getId(), -1, at, at, 0, 0, 0, g.seed));
    }

    /** True when the mob looks about to strike the caster. */
    private static boolean windingUp(Mob mob, LivingEntity caster, double reach) {
        // Any one condition is enough: within melee range or using an item, a creeper swelling, or
        // an aggressive mob within reach plus half its own width.
        if (mob.isWithinMeleeAttackRange(caster) || mob.isUsingItem()) {
            return true;
        }
        if (mob instanceof Creeper creeper && creeper.getSwellDir() > 0) {
            return true;
        }
        return mob.isAggressive() && mob.distanceTo(caster) <= reach + mob.getBbWidth() * 0.5;
    }

    /**
     * Counts each glimpse down and ends it when its caster is gone or time is up. On every fourth
     * remaining tick, for player casters only, mobs targeting the player within radius that look
     * about to strike are flagged.
     */
    private static void tickGlimpses(MinecraftServer server) {
        if (GLIMPSES.isEmpty()) {
            return;
        }
        NightmareTimeMagicConfig.FutureGlimpse cfg = cfg().FutureGlimpse;
        double radius = Math.max(1, cfg.radius);
        Iterator<Glimpse> it = GLIMPSES.values().iterator();
        while (it.hasNext()) {
            Glimpse g = it.next();
            if (g.level.getServer() != server) {
                continue;
            }
            if (gone(g.caster, g.level) || --g.left <= 0) {
                it.remove();
                endGlimpse(g);
                continue;
            }
            // Non-player casters still get the dodge in tryGlimpseDodge; only the warnings need a
            // player.
            if (!(g.caster instanceof ServerPlayer player) || g.left % 4 != 0) {
                continue;
            }
            AABB box = player.getBoundingBox().inflate(radius);
            for (Mob mob : g.level.getEntitiesOfClass(Mob.class, box,
                    m -> m.isAlive() && m.getTarget() == player)) {
                if (mob.distanceToSqr(player) > radius * radius) {
                    continue;
                }
                if (!windingUp(mob, player, cfg.windupRange)) {
                    continue;
                }
                // Sent to the caster alone as kind 6 for 10 ticks, seeded by the mob id.
                JuliusMagicFxPacket.sendTo(player, new JuliusMagicFxPacket(
                        6, player.getId(), mob.getId(),
                        Vec3.ZERO, Vec3.ZERO, 10, 0, 0, mob.getId()));
            }
        }
    }

    /**
     * Damage-pipeline hook: while a Glimpse is up, a heavy or lethal hit is negated and the
     * target relocates.
     *
     * @return true when the hit was negated (caller cancels it).
     */
    public static boolean tryGlimpseDodge(LivingEntity victim, DamageSource source, float amount) {
        if (GLIMPSES.isEmpty() || amount <= 0) {
            return false;
        }
        Glimpse g = GLIMPSES.get(victim.getUUID());
        if (g == null || g.caster != victim || !(victim.level() instanceof ServerLevel level)) {
            return false;
        }
        NightmareTimeMagicConfig.FutureGlimpse cfg = cfg().FutureGlimpse;
        // Heavy means at least negateHealthFraction of max health; lethal means at least current
        // health plus absorption. Example with max 20, fraction 0.4 and health 5: a 6 hit is
        // lethal, an 8 hit is heavy, and a 4 hit passes through.
        boolean heavy = amount >= victim.getMaxHealth() * Math.max(0, cfg.negateHealthFraction);
        boolean lethal = amount >= victim.getHealth() + victim.getAbsorptionAmount();
        if (!heavy && !lethal) {
            return false;
        }
        // The glimpse is consumed by the first hit it negates.
        GLIMPSES.remove(victim.getUUID());
        // The causing entity is preferred over the direct one, so the dodge moves away from a
        // shooter rather than from its arrow.
        Entity attacker = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        timeSkip(level, victim, attacker, cfg.blinkDistance, g.seed);
        endGlimpse(g);
        return true;
    }

    /** Direction-aware dodge teleport: sideways or away from the attacker, trying Y offsets,
     * to a collision-free destination, brief recovery invulnerability, sounds on both ends. */
    private static void timeSkip(ServerLevel level, LivingEntity victim, @Nullable Entity attacker,
                                  double distance, long seed) {
        Vec3 from = victim.position();
        Vec3 away = attacker != null && attacker != victim
                ? from.subtract(attacker.position())
                : victim.getLookAngle().scale(-1);
        // Flattened to the horizontal plane. If that leaves no direction, for example with the
        // attacker straight above, the direction falls back to backwards from the yaw.
        away = new Vec3(away.x, 0, away.z);
        if (away.lengthSqr() < 1.0E-6) {
            away = new Vec3(-Mth.sin(victim.getYRot() * Mth.DEG_TO_RAD), 0,
                    Mth.cos(victim.getYRot() * Mth.DEG_TO_RAD)).scale(-1);
        }
        away = away.normalize();
        // side is away rotated 90 degrees in the horizontal plane, and a coin flip decides which
        // side is tried first.
        Vec3 side = new Vec3(-away.z, 0, away.x);
        if (victim.getRandom().nextBoolean()) {
            side = side.scale(-1);
        }
        // Candidates in order: both sides, the two diagonals between side and away, then straight
        // away. Each sits at distance d, which is at least 0.5.
        double d = Math.max(0.5, distance);
        Vec3[] options = {
                side.scale(d), side.scale(-d),
                side.add(away).normalize().scale(d), side.scale(-1).add(away).normalize().scale(d),
                away.scale(d)
        };
        Vec3 dest = null;
        search:
        for (Vec3 option : options) {
            // Each candidate is tried at the same height, one block up, then one block down. The
            // first loaded, in-border spot whose moved bounding box has no collision wins.
            for (double dy : new double[]{0, 1, -1}) {
                Vec3 to = from.add(option).add(0, dy, 0);
                BlockPos pos = BlockPos.containing(to);
                if (!level.isLoaded(pos) || !level.getWorldBorder().isWithinBounds(pos)) {
                    continue;
                }
                if (!level.noCollision(victim, victim.getBoundingBox().move(to.subtract(from)))) {
                    continue;
                }
                dest = to;
                break search;
            }
        }
        if (dest != null) {
            // A riding victim is dismounted before the teleport.
            if (victim.isPassenger()) {
                victim.stopRiding();
            }
            if (victim instanceof ServerPlayer player) {
                // Players are moved through their connection; other entities use teleportTo.
                player.connection.teleport(dest.x, dest.y, dest.z, player.getYRot(), player.getXRot());
            } else {
                victim.teleportTo(dest.x, dest.y, dest.z);
            }
            victim.setDeltaMovement(Vec3.ZERO);
            victim.hurtMarked = true;
        } else {
            // With no free spot the victim stays put, but still gets the fall-distance reset, the
            // invulnerability and the FX.
            dest = from;
        }
        victim.fallDistance = 0;
        // Math.max keeps any longer invulnerability already running.
        victim.invulnerableTime = Math.max(victim.invulnerableTime, 10);
        fx(level, from, new JuliusMagicFxPacket(
                7, victim.getId(), -1, from, dest, 0, victim.getBbHeight(), 0, seed));
        level.playSound(null, from.x, from.y, from.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.7f, 1.6f);
        level.playSound(null, dest.x, dest.y, dest.z, SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 0.9f, 2f);
    }

    // =====================================================================
    // OVER TIME — timed area stop (shared timed-pulse engine)
    // =====================================================================

    private static final class Over {
        /**
         * Over Time state: pulseId names the TimestopHandler pulse to check or stop, and center is
         * the fixed cast point used when the caster is elsewhere.
         */
        final ServerLevel level;
        final LivingEntity caster;
        final UUID pulseId;
        final Vec3 center;
        final long seed;
        int left;

        Over(ServerLevel level, LivingEntity caster, UUID pulseId, Vec3 center, int left, long seed) {
            this.level = level;
            this.caster = caster;
            this.pulseId = pulseId;
            this.center = center;
            this.left = left;
            this.seed = seed;
        }
    }

    /**
     * Active Over Time casts by caster UUID, at most one per caster.
     */
    private static final Map<UUID, Over> OVERS = new HashMap<>();

    @Nullable
    public static String overTimeBlocker(LivingEntity caster) {
        // Returns a translation key for the refusal, or null when the reserve meets
        // minReserveSeconds.
        if (reserve(caster) < Math.max(0, cfg().OverTime.minReserveSeconds)) {
            return "trnightmare.magic.over_time.no_reserve";
        }
        return null;
    }

    public static void overTime(ServerLevel level, LivingEntity caster, long seed) {
        NightmareTimeMagicConfig.OverTime cfg = cfg().OverTime;
        float stored = reserve(caster);
        // The whole reserve is spent at cast time, including any part beyond what maxSeconds can
        // use.
        setReserve(caster, 0);
        // The duration is stored divided by reservePerSecond, capped at maxSeconds. Example:
        // stored 12, reservePerSecond 2 and max 5 give 6 s, capped to 5 s, which is 100 ticks.
        float seconds = Math.min(Math.max(0.05f, cfg.maxSeconds), stored / Math.max(0.1f, cfg.reservePerSecond));
        int ticks = Math.max(1, Math.round(seconds * 20));
        double radius = Math.max(1, cfg.radius);
        Vec3 center = middle(caster);
        // Release on leaving the circle, measured from the live caster center when possible.
        Predicate<LivingEntity> release = entity -> {
            Vec3 c = caster.isAlive() && !caster.isRemoved() && caster.level() == level
                    ? middle(caster) : center;
            // An entity is released once its box centre lies farther than the radius plus half its
            // width from that point.
            double reach = radius + entity.getBbWidth() * 0.5;
            return entity.getBoundingBox().getCenter().distanceToSqr(c) > reach * reach;
        };
        // A recast stops the caster's previous pulse before starting the new one.
        Over old = OVERS.remove(caster.getUUID());
        if (old != null) {
            TimestopHandler.endPulse(level.getServer(), old.pulseId);
        }
        // The pulse id is kept so tickOvers can notice an early end and endOver can stop the
        // pulse.
        UUID pulse = TimestopHandler.pulse(level, caster, new AABB(center, center).inflate(radius), ticks)
                .release(release)
                .followCaster(true)
                .damageMultiplier(cfg.storedDamageMultiplier)
                .start();
        OVERS.put(caster.getUUID(), new Over(level, caster, pulse, center, ticks, seed));
        // FX kind 9 carries the duration, the radius and the reserve that was spent.
        fx(level, center, new JuliusMagicFxPacket(
                9, caster.getId(), -1, center, center, ticks,
                (float) radius, stored, seed));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BELL_BLOCK, SoundSource.PLAYERS, 2f, 0.6f);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.6f, 0.6f);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.5f, 0.6f);
    }

    private static void endOver(Over over, boolean early) {
        // early stops the pulse itself; otherwise the pulse has already timed out or stopped on
        // its own.
        if (early) {
            TimestopHandler.endPulse(over.level.getServer(), over.pulseId);
        }
        // The FX plays at the caster while it is in the cast level, otherwise at the original
        // centre.
        Vec3 at = over.caster.level() == over.level ? middle(over.caster) : over.center;
        fx(over.level, at, new JuliusMagicFxPacket(
                10, over.caster.getId(), -1, at, at, 0, 0, 0, over.seed));
        over.level.playSound(null, at.x, at.y, at.z, SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 1.6f, 0.7f);
    }

    private static void tickOvers(MinecraftServer server) {
        if (OVERS.isEmpty()) {
            return;
        }
        boolean endOnLoss = cfg().OverTime.endOnCasterLoss;
        Iterator<Over> it = OVERS.values().iterator();
        while (it.hasNext()) {
            Over over = it.next();
            if (over.level.getServer() != server) {
                continue;
            }
            // With endOnCasterLoss, a dead or removed caster stops the pulse at once; otherwise
            // only the timer and the pulse's own state end it.
            if (endOnLoss && (!over.caster.isAlive() || over.caster.isRemoved())) {
                it.remove();
                endOver(over, true);
                continue;
            }
            // Ends when the local count reaches zero or TimestopHandler reports the pulse
            // inactive, whichever comes first.
            if (--over.left <= 0 || !TimestopHandler.isPulseActive(over.pulseId)) {
                it.remove();
                endOver(over, false);
            }
        }
    }

    // =====================================================================
    // RESERVE HUD SYNC (cab bar) + periodic timers
    // =====================================================================

    private static boolean juliusInBar(ServerPlayer player) {
        // True if any of the six time skills is registered and in the player's active preset. The
        // HUD bar is shown only then.
        IAbility ability = TensuraStorages.getAbilityFrom(player);
        for (DeferredHolder<ManasSkill, ? extends ManasSkill> skill : List.of(
                TimeMagics.TIME_STEAL, TimeMagics.TIME_RESERVE, TimeMagics.GRIGORA,
                TimeMagics.CHRONOANASTASIS, TimeMagics.FUTURE_GLIMPSE, TimeMagics.OVER_TIME)) {
            if (skill.isBound() && ability.isAbilityInActivePreset(skill.get())) {
                return true;
            }
        }
        return false;
    }

    /** Reserve decay when out of combat, clamping to the current cap, and HUD sync on change. */
    private static void tickReserves(MinecraftServer server) {
        int tick = server.getTickCount();
        if (tick % MARK_TICKS != 0) {
            return;
        }
        NightmareTimeMagicConfig.TimeReserve cfg = cfg().TimeReserve;
        // Decay runs only on ticks divisible by the interval in ticks. That interval is a multiple
        // of 20, so those ticks also pass the MARK_TICKS gate. Example: decayIntervalSeconds 3
        // decays every 60 ticks.
        int interval = Math.max(1, cfg.decayIntervalSeconds) * 20;
        boolean decay = cfg.decaySeconds > 0 && cfg.decayIntervalSeconds > 0 && tick % interval == 0;
        long calm = Math.max(0, cfg.outOfCombatSeconds) * 20L;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            float r = reserve(player);
            float max = 0;
            // Players with no reserve skip decay and clamping, and their synced cap stays 0.
            if (r > 0) {
                max = maxReserve(player);
                Long last = LAST_COMBAT.get(player.getUUID());
                long now = player.level().getGameTime();
                // Decays when the player has no combat mark, has been calm for at least
                // outOfCombatSeconds, or the mark lies in the future.
                if (decay && (last == null || now - last >= calm || now < last)) {
                    r = Math.max(0, r - cfg.decaySeconds);
                }
                if (r > max) {
                    r = max; // clamp to the current cap
                }
                // Written back only on change, then read back so the synced value is the one
                // stored.
                if (r != reserve(player)) {
                    setReserve(player, r);
                    r = reserve(player);
                }
            }
            boolean show = cfg.showHud && r > 0 && juliusInBar(player);
            Synced next = new Synced(Math.round(r * 10), Math.round(max * 10), show);
            Synced prev = SYNCED.get(player.getUUID());
            // A packet goes out only when the state differs from the last one sent. A player with
            // nothing stored, nothing shown and no earlier send gets none.
            if ((prev != null || show || next.tenths() != 0) && !next.equals(prev)) {
                SYNCED.put(player.getUUID(), next);
                PacketDistributor.sendToPlayer(player, new TimeReserveSyncPacket(r, max, show));
            }
        }
    }

    private static void tickWatch(MinecraftServer server) {
        int tick = server.getTickCount();
        if (tick % 20 != 0) {
            return;
        }
        NightmareTimeMagicConfig.Chronoanastasis cfg = cfg().Chronoanastasis;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Once a second, each living, non-spectating player who knows Chronoanastasis marks
            // nearby non-player allies as tracked for at least watchTicks (minimum 20), so hits on
            // those allies enter WOUNDS.
            if (!player.isAlive() || player.isSpectator() || !learned(player, TimeMagics.CHRONOANASTASIS)) {
                continue;
            }
            long until = player.level().getGameTime() + Math.max(20, cfg.watchTicks);
            double range = Math.max(1, cfg.range);
            for (LivingEntity ally : player.level().getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(range),
                    e -> e != player && e.isAlive() && !(e instanceof Player)
                            && ExplosionBlasts.ally(player, e))) {
                WATCHED.put(ally.getUUID(), until);
            }
        }
        // Every 100 ticks, using overworld time: drop expired watches, wound deques that are empty
        // or whose newest wound predates the window, and melee throttle marks older than 200
        // ticks.
        if (tick % 100 == 0) {
            long now = server.overworld().getGameTime();
            WATCHED.values().removeIf(expiry -> expiry < now);
            long floor = now - Math.max(1, cfg.windowTicks);
            WOUNDS.values().removeIf(deque -> deque.isEmpty() || deque.peekLast().time() < floor);
            LAST_MELEE.values().removeIf(t -> t < now - 200);
        }
    }

    // =====================================================================
    // WORLD EVENTS
    // =====================================================================

    /** Drops the entity's state: its Grigora ends without a fling, its Glimpse ends, its Over Time
     * ends when configured, wounds and watch clear; on logout the combat and sync marks clear too. */
    public static void onGone(LivingEntity entity, boolean logout) {
        UUID id = entity.getUUID();
        Grigora g = GRIGORAS.get(id);
        if (g != null && g.caster == entity) {
            GRIGORAS.remove(id);
            endGrigora(g, false);
        }
        Glimpse glimpse = GLIMPSES.get(id);
        if (glimpse != null && glimpse.caster == entity) {
            GLIMPSES.remove(id);
            endGlimpse(glimpse);
        }
        Over over = OVERS.get(id);
        // Over Time keeps running after its caster leaves unless endOnCasterLoss is set.
        if (over != null && over.caster == entity && cfg().OverTime.endOnCasterLoss) {
            OVERS.remove(id);
            endOver(over, true);
        }
        WOUNDS.remove(id);
        WATCHED.remove(id);
        // On death the combat, melee and sync marks are kept, so decay timing carries across a
        // respawn; onRespawn clears only the sync mark.
        if (logout) {
            LAST_COMBAT.remove(id);
            LAST_MELEE.remove(id);
            SYNCED.remove(id);
        }
    }

    public static void onRespawn(ServerPlayer player) {
        // Forgetting the last sent HUD state makes the next tickReserves pass resend it whenever
        // there is anything to show.
        SYNCED.remove(player.getUUID());
    }

    public static void tickAll(MinecraftServer server) {
        // Timers tick before the reserve and watch passes. Call this once per server tick, since
        // each timer counts down one tick per call.
        tickGrigoras(server);
        tickGlimpses(server);
        tickOvers(server);
        tickReserves(server);
        tickWatch(server);
    }

    public static void clear() {
        // Unfreezes and discards every held projectile, then empties every map without playing
        // effects or setting cooldowns.
        for (Grigora g : new ArrayList<>(GRIGORAS.values())) {
            for (Projectile projectile : g.held.values()) {
                if (!projectile.isRemoved()) {
                    TimestopHandler.endProjectileFreeze(projectile, false);
                    projectile.discard();
                }
            }
        }
        GRIGORAS.clear();
        GLIMPSES.clear();
        OVERS.clear();
        WOUNDS.clear();
        WATCHED.clear();
        LAST_COMBAT.clear();
        LAST_MELEE.clear();
        SYNCED.clear();
    }
}
