package com.github.ixrotro.trnightmare.ability.skill.unique.creation;

import com.github.ixrotro.trnightmare.ability.skill.unique.LevelFiveProgress;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.CreationConfig;
import com.github.ixrotro.trnightmare.network.play2client.CreationFxPacket;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Creation kit's shared combat machinery:
 * <p>
 * <b>Envy</b> — a stack is awarded when an attack {@link #attempted} against a hostile did not land
 * ({@link #onDamage} clears resolved attempts, and anything still pending on a later tick counts as envious).
 * Stacks amplify the next shaped hit through {@link #consumeEnvy} and fade a configured time after they
 * are earned.
 * <p>
 * <b>Pools</b> — Sand Whirl pools register here while open. Hostiles within the radius are pulled toward
 * the centre and hurt every second; when the pool closes every caught hostile takes the swallow burst and
 * gains Burden.
 * <p>
 * <b>Shockwaves</b> — Hammer shocks are scheduled here and go off after their delay; damage is a forward
 * cone, and the wave carries the power of the swing that started it.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class CreationCombat {

    /**
     * These are tag keys on the kit instance. Renaming them orphans stacks already stored under
     * the old names.
     */
    public static final String ENVY = "creationEnvy";
    public static final String ENVY_AT = "creationEnvyAt";

    private CreationCombat() {}

    /** Damage source credited to the owner, with MP drawn through the legacy skill helper. */
    public static DamageSource source(LivingEntity owner, ManasSkillInstance owned) {
        DamageSource base = owner instanceof Player player
                ? owner.damageSources().playerAttack(player)
                : owner.damageSources().mobAttack(owner);
        DamageSource drawn = LegacySkillHelper.sourceWithMP(base, owner, owned);
        if (owned != null && owned.getSkill() == UltimateSkills.GIDEON.get()
                && drawn instanceof TensuraDamageSource magic) {
            // Gideon's copies of the Creation kit deal earth damage.
            magic.tensura$setElement(Element.EARTH);
        }
        return drawn;
    }

    /**
     * The instance whose mastery drives the kit: Gideon when it is learned with non-negative mastery,
     * otherwise the Creation skill itself.
     */
    public static ManasSkillInstance kitInstance(LivingEntity entity) {
        ManasSkillInstance gideon = SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.GIDEON.get()).orElse(null);
        // Negative Gideon mastery falls back to Creation, and gainEnvy also refuses negative
        // mastery.
        if (gideon != null && gideon.getMastery() >= 0) return gideon;
        return SkillAPI.getSkillsFrom(entity).getSkill(UniqueSkills.CREATION.get()).orElse(null);
    }

    /** The hostile question every shaped thing asks (allies, the owner and invulnerable players are spared). */
    public static boolean hostile(LivingEntity owner, LivingEntity target) {
        // Alliance is checked in both directions, so either side's team rules spare the target.
        return target != owner && target.isAlive() && !target.isSpectator()
                && !target.isAlliedTo(owner) && !owner.isAlliedTo(target)
                && !(target instanceof Player player && player.getAbilities().invulnerable);
    }

    // --- envy ---

    private record Attempt(LivingEntity attacker, int targetId, long tick) {}

    /**
     * The attempt, shock and pool lists are unsynchronized. They are used from server events only
     * and emptied on shutdown.
     */
    private static final List<Attempt> ATTEMPTS = new ArrayList<>();

    private record Shock(ServerLevel level, LivingEntity owner, ManasSkillInstance instance,
                         Vec3 origin, Vec3 dir, double power, double area, long at) {}

    private static final List<Shock> SHOCKS = new ArrayList<>();

    /**
     * Record an attack aimed at {@code target}; {@link #onDamage} clears the attempt if it landed.
     */
    public static void attempted(LivingEntity attacker, LivingEntity target) {
        // Client-side calls are ignored, so only the server tracks attempts.
        if (attacker.level().isClientSide()) return;
        ATTEMPTS.add(new Attempt(attacker, target.getId(), attacker.level().getGameTime()));
    }

    /** Current stacks, after fading. */
    public static int envy(ManasSkillInstance instance, long now) {
        CompoundTag data = instance.getOrCreateTag();
        // Stacks read as zero once fadeSeconds (at least 1) have passed since the last gain. With
        // 10 seconds and a gain at tick 1000, stacks read 0 from tick 1201.
        if (now - data.getLong(ENVY_AT) > Math.max(1, CreationConfig.get().envy.fadeSeconds) * 20L) return 0;
        return data.getInt(ENVY);
    }

    /** Spend the stacks on a shaped attack: returns the damage multiplier (1.0 at zero stacks). */
    public static double consumeEnvy(ManasSkillInstance instance, LivingEntity owner, double maxBonus) {
        int stacks = envy(instance, owner.level().getGameTime());
        CompoundTag data = instance.getOrCreateTag();
        // Stored stacks are wiped even when they had already faded. ENVY_AT is left as it was, so
        // the gain gate still runs from the last gain.
        if (data.getInt(ENVY) != 0) {
            data.putInt(ENVY, 0);
            instance.markDirty();
        }
        // Negative config values clamp to 0, so the multiplier is never below 1. For example, 3
        // stacks at perStack 0.1 and maxBonus 1.0 give 1.3.
        return 1.0 + stacks * Math.max(0.0, CreationConfig.get().envy.perStack) * Math.max(0.0, maxBonus);
    }

    private static void gainEnvy(LivingEntity attacker) {
        ManasSkillInstance instance = kitInstance(attacker);
        if (instance == null || instance.getMastery() < 0) return;
        CreationConfig cfg = CreationConfig.get();
        long now = attacker.level().getGameTime();
        CompoundTag data = instance.getOrCreateTag();
        // At most one stack per envyGainTicks.
        if (now - data.getLong(ENVY_AT) < Math.max(0, cfg.envyGainTicks)) return;
        // Faded stacks restart at 1. The count is capped at maxStacks, which is at least 1.
        int stacks = Math.min(Math.max(1, cfg.envy.maxStacks), envy(instance, now) + 1);
        data.putInt(ENVY, stacks);
        data.putLong(ENVY_AT, now);
        instance.markDirty();

        if (attacker.level() instanceof ServerLevel level) {
            // Envy mark FX carrying the stack count.
            com.github.ixrotro.trnightmare.network.play2client.CreationFxPacket.send(level, attacker.getId(),
                    9,
                    20, attacker.position(), attacker.getBbHeight(), attacker.getYRot(), stacks);
        }
        if (attacker instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.creation.envy", stacks,
                    cfg.envy.maxStacks).withStyle(ChatFormatting.DARK_GREEN), true);
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        if (event.getNewDamage() <= 0) return;
        if (ATTEMPTS.isEmpty()) return;
        Entity attacker = event.getSource().getEntity();
        int victim = event.getEntity().getId();
        // Clears every pending attempt for this attacker and victim. A hit that does zero or
        // negative damage returns earlier and so still counts as a miss.
        ATTEMPTS.removeIf(a -> a.attacker() == attacker && a.targetId() == victim);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        sweepAttempts();
        tickShocks();
        tickPools();
    }

    /** Drop all pending state on shutdown, since it holds the server's levels and entities. */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        ATTEMPTS.clear();
        SHOCKS.clear();
        POOLS.clear();
    }

    // --- attempts ---

    private static void sweepAttempts() {
        if (ATTEMPTS.isEmpty()) return;
        Iterator<Attempt> it = ATTEMPTS.iterator();
        List<LivingEntity> envious = new ArrayList<>();
        while (it.hasNext()) {
            Attempt attempt = it.next();
            // Attempts from the current tick are kept, so a damage event later in the same tick
            // can still clear them. Only attempts from earlier ticks are judged unanswered.
            if (attempt.tick() >= attempt.attacker().level().getGameTime()) continue;
            it.remove();
            // Each attacker gains at most once per sweep, however many misses it had. Dead
            // attackers are dropped without gaining.
            if (attempt.attacker().isAlive() && !envious.contains(attempt.attacker())) {
                envious.add(attempt.attacker());
            }
        }
        for (LivingEntity attacker : envious) gainEnvy(attacker);
    }

    // --- shockwaves ---

    public static void scheduleShock(ServerLevel level, LivingEntity owner, ManasSkillInstance instance,
                                     Vec3 origin, Vec3 dir, double power, double area, int travelTicks) {
        // Area is floored at 0.1 and the delay at 1 tick, so a shock always fires on a later tick
        // than the one that scheduled it.
        SHOCKS.add(new Shock(level, owner, instance, origin, dir, power,
                Math.max(0.1, area), level.getGameTime() + Math.max(1, travelTicks)));
    }

    private static void tickShocks() {
        if (SHOCKS.isEmpty()) return;
        Iterator<Shock> it = SHOCKS.iterator();
        List<Shock> due = new ArrayList<>();
        while (it.hasNext()) {
            Shock shock = it.next();
            if (shock.level().getGameTime() < shock.at()) continue;
            it.remove();
            due.add(shock);
        }
        // Due shocks fire after the scan, so a shock scheduled while one fires never alters SHOCKS
        // mid-iteration.
        for (Shock shock : due) shockwave(shock);
    }

    private static void shockwave(Shock shock) {
        LivingEntity owner = shock.owner();
        // A shock is dropped if its owner died or moved to another level before it was due.
        if (!owner.isAlive() || owner.level() != shock.level()) return;
        CreationConfig.HammerSettings cfg = CreationConfig.get().hammer;
        // Reach scales with the configured length, the owner's size and the swing's area.
        double length = Math.max(1.0, cfg.shockLength) * size(owner) * shock.area();
        // This is the cone's half-angle, clamped to 5–90 degrees. At 90 the cosine is 0, so the
        // cone covers the whole front half. The dot test reads as an angle only when dir is
        // horizontal and of unit length.
        double cos = Math.cos(Math.toRadians(Math.max(5.0, Math.min(90.0, cfg.shockAngle))));
        Vec3 origin = shock.origin();
        Vec3 dir = shock.dir();
        DamageSource source = source(owner, shock.instance());

        for (LivingEntity target : shock.level().getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(length + 2), t -> hostile(owner, t))) {
            Vec3 to = target.position().subtract(origin);
            Vec3 flat = new Vec3(to.x, 0, to.z);
            double distance = flat.length();
            if (distance > length || Math.abs(to.y) > 4.0) continue;
            // Targets close to the origin are struck whatever their bearing; farther ones must lie in the
            // forward cone.
            if (distance > 1.5 && flat.normalize().dot(dir) < cos) continue;

            // Recorded before hurting, so a blocked or zero-damage hit earns envy, while a landing
            // one is cleared again by onDamage.
            attempted(owner, target);
            // Resetting invulnerability lets hits repeated within the usual immunity window still
            // apply.
            target.invulnerableTime = 0;
            if (target.hurt(source, (float) (cfg.shockDamage * shock.power()))) {
                LevelFiveProgress.add(owner, "trnightmare_creation_hammer_hits", 1);
            }
            // Knock the target away from the origin.
            Vec3 push = distance > 0.001 ? flat.normalize() : dir;
            target.setDeltaMovement(target.getDeltaMovement().add(push.x * 1.2, 0.35, push.z * 1.2));
            // Marks the target so its changed velocity is sent to clients.
            target.hurtMarked = true;
        }

        // The burst goes up where it landed.
        com.github.ixrotro.trnightmare.network.play2client.CreationFxPacket.send(shock.level(), owner.getId(),
                2,
                24, origin, (float) length, (float) Math.toDegrees(Math.atan2(-dir.x, dir.z)),
                (float) shock.power());
        shock.level().playSound(null, origin.x, origin.y, origin.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.6f, 0.6f);
    }

    // --- sand whirl ---

    private static final class Pool {
        final ServerLevel level;
        final LivingEntity owner;
        final ManasSkillInstance instance;
        final Vec3 center;
        final double radius;
        final double power;
        final long end;
        final Set<UUID> caught = new HashSet<>();

        Pool(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, Vec3 center,
             double radius, double power, long end) {
            this.level = level;
            this.owner = owner;
            this.instance = instance;
            this.center = center;
            this.radius = radius;
            this.power = power;
            this.end = end;
        }
    }

    private static final List<Pool> POOLS = new ArrayList<>();

    public static void openPool(ServerLevel level, LivingEntity owner, ManasSkillInstance instance,
                                Vec3 center, double power, double area) {
        CreationConfig.SandWhirlSettings cfg = CreationConfig.get().sandWhirl;
        // For example, 5 seconds gives 100 ticks. Radius is at least 1 block whatever the area.
        int ticks = Math.max(1, cfg.seconds) * 20;
        double radius = Math.max(1.0, cfg.radius * Math.max(0.1, area));
        POOLS.add(new Pool(level, owner, instance, center, radius, power, level.getGameTime() + ticks));

        // Pool FX lasting the pool's whole duration.
        com.github.ixrotro.trnightmare.network.play2client.CreationFxPacket.send(level, owner.getId(),
                5,
                ticks, center, (float) radius, 0, (float) Math.min(2.0, power));
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.SAND_BREAK, SoundSource.PLAYERS, 2.0f, 0.6f);
    }

    private static void tickPools() {
        if (POOLS.isEmpty()) return;
        CreationConfig.SandWhirlSettings cfg = CreationConfig.get().sandWhirl;
        Iterator<Pool> it = POOLS.iterator();
        while (it.hasNext()) {
            Pool pool = it.next();
            long now = pool.level.getGameTime();
            // The pool also closes early when its owner dies or leaves the level, and the swallow
            // still runs on that tick.
            boolean ending = now >= pool.end || !pool.owner.isAlive() || pool.owner.level() != pool.level;
            DamageSource source = source(pool.owner, pool.instance);

            for (LivingEntity target : pool.level.getEntitiesOfClass(LivingEntity.class,
                    AABB.ofSize(pool.center, pool.radius * 2, 6, pool.radius * 2), t -> hostile(pool.owner, t))) {
                Vec3 to = pool.center.subtract(target.position());
                double flat = Math.sqrt(to.x * to.x + to.z * to.z);
                // Here the offset runs from target to centre. A caught target that has left the
                // radius at close is not swallowed.
                if (flat > pool.radius || Math.abs(to.y) > 2.5) continue;

                if (ending) {
                    if (pool.caught.contains(target.getUUID())) {
                        attempted(pool.owner, target);
                        target.invulnerableTime = 0;
                        target.hurt(source, (float) (cfg.swallowDamage * pool.power));
                        LevelFiveProgress.add(pool.owner, "trnightmare_creation_swallowed", 1);

                        // The collapse swallows every caught target and burdens it.
                        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN),
                                60, 1, false, true, true), pool.owner);
                        com.github.ixrotro.trnightmare.network.play2client.CreationFxPacket.send(pool.level, target.getId(),
                                6,
                                20, target.position(), target.getBbWidth(), 0, (float) pool.power);
                    }
                    continue;
                }

                // Only hostiles caught while the pool is open are swallowed. The set holds UUIDs,
                // so re-adding each tick has no effect.
                pool.caught.add(target.getUUID());
                // Drift toward the eye — the closer to the centre, the stronger the suction.
                double pull = 0.06 + 0.1 * (1.0 - flat / pool.radius);
                Vec3 motion = target.getDeltaMovement();
                // Horizontal motion is halved each tick. Vertical motion is capped at -0.08, so a
                // caught target cannot rise out.
                target.setDeltaMovement(motion.x * 0.5 + to.x * pull, Math.min(motion.y, -0.08),
                        motion.z * 0.5 + to.z * pull);
                target.hurtMarked = true;
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 3, false, false, true),
                        pool.owner);

                // Damage lands only on ticks a whole number of seconds before the pool's end.
                // While the pool is open, now - end is negative, and Java's % keeps the sign, so
                // the test is still exactly 0 on those ticks. With end 1100 that is ticks 1000,
                // 1020, …, 1080.
                if ((now - pool.end) % 20 != 0) continue;
                attempted(pool.owner, target);
                target.invulnerableTime = 0;
                target.hurt(source, (float) (cfg.damagePerSecond * pool.power));
            }

            if (ending) {
                pool.level.playSound(null, pool.center.x, pool.center.y, pool.center.z,
                        SoundEvents.SAND_FALL, SoundSource.PLAYERS, 2.0f, 0.5f);
                // Removed only after the final swallow pass.
                it.remove();
            }
        }
    }

    /** Size multiplier for shockwave reach. */
    public static double size(LivingEntity entity) {
        // Scale is floored at 0.25, so tiny entities keep a quarter of the reach.
        return Math.max(0.25, entity.getScale());
    }
}
