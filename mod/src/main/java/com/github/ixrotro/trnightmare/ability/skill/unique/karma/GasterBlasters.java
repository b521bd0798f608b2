package com.github.ixrotro.trnightmare.ability.skill.unique.karma;

import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.network.play2client.GasterBlasterFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "trnightmare")
public final class GasterBlasters {
    public static final int DEFAULT_BEAM = 0x7FEBFF;       // default beam colour (soft cyan)
    public static final int DEFAULT_EYE = 0xFFFFFF;        // default eye glow (white)
    public static final int DEFAULT_CHARGE_TICKS = 16;     // ~0.8 s warm-up before a beam fires
    public static final int DEFAULT_BEAM_TICKS = 14;       // how long the beam lingers on-screen
    public static final double DEFAULT_RANGE = 40.0;       // max beam reach before walls
    public static final double DEFAULT_RADIUS = 0.9;       // core hit-box radius of a beam

    /** Everything a skill needs to spawn + resolve one beam. Build with {@link #of} then tweak. */
    public record Spec(float damage,
                       float scale,
                       int beamColor,
                       int eyeColor,
                       int chargeTicks,
                       int beamTicks,
                       double range,
                       double radius,
                       ResourceKey<DamageType> damageType) {
        /** A spec wrapping the common knobs, falling back to the shared beam defaults elsewhere. */
        public static Spec of(float damage, float scale, int beamColor, int eyeColor) {
            // The hit radius grows with scale, and scale is floored at 0.1 first. Scale 2 gives
            // 0.9 * 2 = 1.8, and scale 0 gives 0.09.
            return new Spec(damage, scale, beamColor, eyeColor,
                    DEFAULT_CHARGE_TICKS, DEFAULT_BEAM_TICKS, DEFAULT_RANGE,
                    DEFAULT_RADIUS * Math.max(0.1f, scale),
                    TensuraDamageTypes.GRAVITY_ELEMENTAL);
        }

        /**
         * Both durations are floored at 1 tick, so fireAt is always after the spawn tick and the
         * beam packet never carries a zero lifetime.
         */
        public Spec timing(int charge, int beam) {
            return new Spec(damage, scale, beamColor, eyeColor, Math.max(1, charge), Math.max(1, beam),
                    range, radius, damageType);
        }

        /**
         * Reach is floored at 1 block and radius at 0.1, so a beam can never collapse to nothing.
         */
        public Spec reach(double range, double radius) {
            return new Spec(damage, scale, beamColor, eyeColor, chargeTicks, beamTicks,
                    Math.max(1.0, range), Math.max(0.1, radius), damageType);
        }

        public Spec type(ResourceKey<DamageType> type) {
            return new Spec(damage, scale, beamColor, eyeColor, chargeTicks, beamTicks, range, radius, type);
        }
    }

    private record Pending(ServerLevel level,
                           LivingEntity owner,
                           TensuraSkill skill,
                           ManasSkillInstance instance,
                           int mode,
                           Vec3 origin,
                           @Nullable LivingEntity target,
                           Vec3 aim,
                           Spec spec,
                           long seed,
                           long fireAt,
                           @Nullable Consumer<List<LivingEntity>> onFire) {}

    /**
     * These are blasters still charging, across every level and owner. An entry leaves when it
     * fires, when cancel matches its owner, when its owner is gone, or when the server stops.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    private GasterBlasters() {}

    /** Convenience overload for the common case — telegraph directly from the skill without a reveal hook. */
    public static long spawn(LivingEntity owner, TensuraSkill skill, ManasSkillInstance instance, int mode,
                             Vec3 origin, @Nullable LivingEntity target, Vec3 aim,
                             float damage, float scale, int beamColor, int eyeColor) {
        return spawn(owner, skill, instance, mode, origin, target, aim,
                Spec.of(damage, scale, beamColor, eyeColor), null);
    }

    /**
     * Begin a charging gaster blaster and schedule its beam. {@code target} aims it at a living entity
     * (homing — the damage zone is re-aimed at the target's centre by the time the beam fires); pass
     * {@code null} to freeze the point-blank {@code aim} captured now as the beam direction.
     *
     * <p>{@code onFire} (if not {@code null}) is invoked once the beam fires with the entities it
     * struck, so the ability can react to a hit (e.g. proc a debuff). Returns the broadcast seed id.
     */
    public static long spawn(LivingEntity owner,
                             TensuraSkill skill,
                             ManasSkillInstance instance,
                             int mode,
                             Vec3 origin,
                             @Nullable LivingEntity target,
                             Vec3 aim,
                             Spec spec,
                             @Nullable Consumer<List<LivingEntity>> onFire) {
        // On the client nothing is scheduled and 0 is returned instead of a seed.
        if (!(owner.level() instanceof ServerLevel level)) return 0L;

        // The same seed goes into the charge and fire packets so clients can pair both phases of
        // one blaster.
        long seed = level.getRandom().nextLong();
        // The telegraph faces the target as it stands now; fire() resolves the real beam direction
        // again later.
        Vec3 look = target != null ? center(target) : aim;
        // Phase 0 — charge telegraph.
        GasterBlasterFxPacket.send(level, 0, origin, look,
                spec.scale(), spec.chargeTicks(), spec.beamColor(), spec.eyeColor(), seed);

        // Lower pitch for bigger blasters.
        float pitch = (float) Mth.clamp(1.7 / Math.max(0.5, spec.scale()), 0.5, 2.0);
        // Pitch is 1.7 / scale, clamped to 0.5..2.0. Scale 1 gives 1.7, scale 2 gives 0.85, and
        // anything at or below 0.5 caps at 2.0.
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 0.8f + 0.2f * spec.scale(), pitch);
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.SKELETON_AMBIENT,
                SoundSource.PLAYERS, 0.6f, pitch * 0.5f);

        // fireAt is in the owner level's game time. A blaster spawned at tick 1000 with 16 charge
        // ticks fires on the first post-tick where the time is at least 1016.
        PENDING.add(new Pending(level, owner, skill, instance, mode, origin, target, aim, spec, seed,
                level.getGameTime() + spec.chargeTicks(), onFire));
        return seed;
    }

    /** Drop any still-charging blasters for {@code owner} (e.g. on skill disable). */
    public static void cancel(LivingEntity owner) {
        // This matches the same object or the same UUID, so a new entity object for the same
        // caster still cancels its blasters.
        PENDING.removeIf(p -> p.owner == owner || p.owner.getUUID().equals(owner.getUUID()));
    }

    /**
     * Plays the fire phase and deals the beam damage immediately (also the single damage path reused
     * after the scheduled charge). Returns the entities actually struck for {@code onFire}.
     */
    public static List<LivingEntity> fire(LivingEntity owner,
                                          TensuraSkill skill,
                                          ManasSkillInstance instance,
                                          int mode,
                                          Vec3 origin,
                                          @Nullable LivingEntity target,
                                          Vec3 aim,
                                          Spec spec,
                                          long seed) {
        List<LivingEntity> struck = new ArrayList<>();
        // On the client no damage or effects happen and the list stays empty.
        if (!(owner.level() instanceof ServerLevel level)) return struck;

        // Aim: lock on the target's current position when still valid, else fall back to the captured aim,
        // else straight ahead. Re-resolving here is what makes the blaster home during the charge window.
        Vec3 goal = target != null && target.isAlive() && target.level() == level
                ? center(target) : aim;
        // A target that died, was removed, or left this level falls back to the aim captured at
        // spawn.
        Vec3 path = goal.subtract(origin);
        // If the goal sits within 0.001 blocks of the origin, normalizing would give a zero
        // vector, so the owner's view is used instead.
        if (path.lengthSqr() < 1.0e-6) path = owner.getViewVector(1.0f);
        Vec3 dir = path.normalize();
        Vec3 end = origin.add(dir.scale(spec.range()));

        // Clamp the beam's reach to the first solid block along the ray.
        BlockHitResult block = level.clip(new ClipContext(origin, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner));
        // A MISS keeps the full range; any block hit shortens the beam to the impact point.
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
        Vec3 stop = end;

        double radius = spec.radius();
        // The inflated box is only a cheap prefilter. The real test inflates each hitbox by the
        // beam radius and checks that the origin-to-stop segment passes through it.
        List<LivingEntity> victims = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
                new AABB(origin, stop).inflate(radius + 1.0),
                e -> ElectromasterWorld.valid(owner, e) && e.getBoundingBox().inflate(radius)
                        .clip(origin, stop).isPresent()));
        // Nearest first, so struck and onFire receive victims ordered by distance from the origin.
        victims.sort(Comparator.comparingDouble(e -> e.distanceToSqr(origin)));
        for (LivingEntity victim : victims) {
            // Zero or negative damage hits nobody, but the fire effects still play.
            if (spec.damage() <= 0.0f) break;
            // Invulnerability frames are cleared so several blasters resolving in the same tick
            // each land their damage.
            victim.invulnerableTime = 0;
            // Only hits the target actually accepted are reported as struck.
            if (victim.hurt(skill.createSource(instance, owner, spec.damageType(), mode), spec.damage())) {
                struck.add(victim);
            }
        }

        // Phase 1 — fire: beam from origin to the stop point.
        GasterBlasterFxPacket.send(level, 1, origin, stop,
                spec.scale(), spec.beamTicks(), spec.beamColor(), spec.eyeColor(), seed);

        float pitch = (float) Mth.clamp(1.5 / Math.max(0.5, spec.scale()), 0.4, 2.0);
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 1.2f + 0.3f * spec.scale(), pitch);
        level.playSound(null, stop.x, stop.y, stop.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 0.5f + 0.2f * spec.scale(), 1.6f);
        return struck;
    }

    /** World-space centre of an entity — where a beam aims when locking on. */
    private static Vec3 center(LivingEntity target) {
        return target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Skip allocation on the common tick with nothing charging.
        if (PENDING.isEmpty()) return;

        // Collect blasters whose charge has elapsed (and whose owner is still in the world), then
        // resolve them outside the iteration so a fire() that re-enters spawn() can't trip ConcurrentModification.
        List<Pending> due = new ArrayList<>();
        // A blaster whose owner died, was removed or changed level is dropped without firing, and
        // its onFire is never called.
        PENDING.removeIf(p -> {
            if (p.owner.isRemoved() || !p.owner.isAlive() || p.owner.level() != p.level) {
                return true;
            }
            // Each blaster is timed against its own level's clock.
            if (p.level.getGameTime() >= p.fireAt) {
                due.add(p);
                return true;
            }
            return false;
        });

        // These entries are already out of PENDING, so a spawn() from onFire adds only new
        // blasters for later ticks.
        for (Pending p : due) {
            List<LivingEntity> struck = fire(p.owner, p.skill, p.instance, p.mode,
                    p.origin, p.target, p.aim, p.spec, p.seed);
            if (p.onFire != null) p.onFire.accept(struck);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Entries hold level and entity references that must not outlive the server.
        PENDING.clear();
    }
}
