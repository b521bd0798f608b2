package com.github.ixrotro.trnightmare.ability.magic;

import com.github.ixrotro.trnightmare.ability.magic.dualdragon.DualDragon;
import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.ability.magic.wind.skydragon.SkyDragonMagic;
import com.github.ixrotro.trnightmare.network.play2client.DragonSlayerFxPacket;
import com.github.ixrotro.trnightmare.registry.magic.EarthMagics;
import com.github.ixrotro.trnightmare.registry.magic.FireDragonMagics;
import com.github.ixrotro.trnightmare.registry.magic.LightningDragonMagics;
import com.github.ixrotro.trnightmare.registry.magic.PoisonMagics;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * Shared combat helpers for the Dragon Slayer magics.
 *
 * One piece of state lives here besides helpers: the live-FX **bitmask**
 * (fire 0x01, lightning 0x02, iron 0x04000000, poison 0x08000000, plus the sky state bits
 * and the held charge bit). It is rebuilt from the Force toggles + the charge window and
 * shipped to the tracking clients.
 */
public final class DragonSlayerKit {
    /** Ticks a held channel stays lit after the last charge call. */
    private static final long CHARGE_GRACE = 3L;

    /**
     * Keyed by UUID and holding the live entity. tick() drops an entry once the entity is removed
     * or dead, or once its mask reaches 0.
     */
    private static final Map<UUID, Tracked> TRACKED = new HashMap<>();

    /** entity uuid -> {charge bit, last charge game-time}. */
    private static final Map<UUID, long[]> CHARGING = new HashMap<>();

    /** entity uuid -> no-fall-damage until game time. */
    private static final Map<UUID, Long> NO_FALL = new HashMap<>();

    private DragonSlayerKit() {
    }

    /**
     * bits holds the mask most recently computed for the entity, which tick() compares against to
     * detect changes.
     */
    private static final class Tracked {
        final LivingEntity entity;
        int bits;

        Tracked(LivingEntity entity) {
            this.entity = entity;
        }
    }

    /** A hitbox emitter bound to the cast that spawned it. */
    public record Striker(Magic magic, ManasSkillInstance instance, LivingEntity caster,
                          int mode, ResourceKey<DamageType> element, float scale) {
        /** Hit without resetting invulnerability frames. */
        public boolean hit(LivingEntity target, float baseDamage) {
            // Zero or negative damage, or a dead target, ends the call before any damage or
            // DualDragon hook runs.
            if (baseDamage <= 0F || !target.isAlive()) return false;
            float damage = baseDamage * scale * DualDragon.strikeBonus(this);
            boolean hit = SplitMagicDamage.hurt(magic, instance, caster, mode, target, element, damage);
            // afterStrike only runs when the hit landed, and it receives the scaled damage rather
            // than the base value.
            if (hit) DualDragon.afterStrike(this, target, damage);
            return hit;
        }

        /** Continuous pulse: clear invulnerability frames, then hit. */
        public boolean pulse(LivingEntity target, float baseDamage) {
            if (!target.isAlive()) return false;
            // Clearing invulnerableTime lets a pulse land on every tick instead of being swallowed
            // by the previous hit's invulnerability frames.
            target.invulnerableTime = 0;
            return hit(target, baseDamage);
        }
    }

    // ---------------------------------------------------------------------------------
    // Targeting
    // ---------------------------------------------------------------------------------

    public static boolean enemy(LivingEntity caster, LivingEntity target) {
        return ExplosionBlasts.enemy(caster, target);
    }

    // ---------------------------------------------------------------------------------
    // Movement
    // ---------------------------------------------------------------------------------

    /** Entities tagged {@code NO_FORCED_MOVE} are left untouched by forced-move magic. */
    public static boolean immovable(LivingEntity target) {
        return target.getType().is(TensuraEntityTags.NO_FORCED_MOVE);
    }

    public static boolean boss(LivingEntity target) {
        return WoodMagic.isBoss(target);
    }

    /** May an ability reposition/carry {@code target}? Immovable entities and bosses can't be. */
    public static boolean carriable(LivingEntity target) {
        return !immovable(target) && !boss(target);
    }

    /**
     * Throws {@code target} along the horizontal part of {@code dir} with an upward lift of
     * 0.22 × force. Knockback resistance scales it down and bosses take 30%; immovable
     * entities are untouched.
     */
    public static void push(LivingEntity target, Vec3 dir, double force) {
        if (force <= 0 || !target.isAlive() || immovable(target)) return;
        Vec3 horizontal = new Vec3(dir.x, 0, dir.z);
        // A vertical or zero direction has no usable horizontal part, so a random one is picked.
        // (1,0,0) is the fallback if that is also near zero, which keeps normalize() away from a
        // zero vector.
        if (horizontal.lengthSqr() < 1.0E-4) {
            horizontal = new Vec3(target.getRandom().nextDouble() - 0.5, 0, target.getRandom().nextDouble() - 0.5);
            if (horizontal.lengthSqr() < 1.0E-4) horizontal = new Vec3(1, 0, 0);
        }
        if (boss(target)) force *= 0.3;
        // Knockback resistance of 1 or more gives scale 0, and no push happens. Example:
        // resistance 0.4 and force 1.0 give 0.6 horizontal and a lift of 0.132.
        double scale = Math.max(0.0, 1.0 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        if (scale <= 0) return;
        Vec3 move = horizontal.normalize().scale(force * scale);
        target.push(move.x, 0.22 * force * scale, move.z);
        // hurtMarked makes the server send the changed velocity to clients.
        target.hurtMarked = true;
    }

    /** {@link #push} directly away from {@code from}. */
    public static void pushFrom(LivingEntity target, Vec3 from, double force) {
        push(target, target.position().subtract(from), force);
    }

    // ---------------------------------------------------------------------------------
    // Aiming / geometry
    // ---------------------------------------------------------------------------------

    /** Aimed entity (looked-at, then the mob's own target), enemies only. */
    @Nullable
    public static LivingEntity lookTarget(LivingEntity caster, double range) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, caster, range, 1.2, true, true, true);
        // A looked-at entity that is not an enemy is discarded, so the mob's own target can still
        // be chosen.
        if (target != null && !enemy(caster, target)) target = null;
        // The mob-target fallback needs that target alive and within range plus its own
        // bounding-box width.
        if (target == null && caster instanceof Mob mob && mob.getTarget() != null && mob.getTarget().isAlive()
                && mob.distanceTo(mob.getTarget()) <= range + mob.getTarget().getBbWidth()) {
            target = mob.getTarget();
        }
        return target;
    }

    /** Target centre inside a forward cone. */
    public static boolean inCone(LivingEntity target, Vec3 origin, Vec3 dir, double length, double halfAngleDeg) {
        Vec3 center = target.getBoundingBox().getCenter();
        Vec3 delta = center.subtract(origin);
        double forward = delta.dot(dir);
        // The target centre may sit up to 0.5 behind the origin, and up to half its width beyond
        // the cone's length.
        if (forward < -0.5 || forward > length + target.getBbWidth() * 0.5) return false;
        // The cone starts 0.6 wide at the origin. Example: a 30° half-angle at 4 blocks forward
        // gives 0.6 + 4 × 0.577 ≈ 2.91.
        double radius = 0.6 + Math.max(0.0, forward) * Math.tan(Math.toRadians(halfAngleDeg));
        // The perpendicular distance from the axis. forward and lateral come out in blocks only
        // when dir is unit length.
        double lateral = delta.subtract(dir.scale(forward)).length();
        return lateral <= radius + target.getBbWidth() * 0.5;
    }

    public static boolean inside(LivingEntity target, Vec3 center, double radius) {
        return ExplosionBlasts.inside(target, center, radius);
    }

    /** Living entities whose inflated bounding box crosses the segment, enemies only, nearest first. */
    public static List<LivingEntity> along(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 to, double expansion) {
        // A broad-phase box, padded one block beyond the expansion. The exact segment test
        // follows.
        AABB bounds = new AABB(from, to).inflate(expansion + 1.0);
        List<LivingEntity> found = new ArrayList<>();
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, bounds,
                e -> enemy(caster, e))) {
            AABB box = target.getBoundingBox().inflate(expansion);
            // An entity whose inflated box already contains the start point counts, even when clip
            // finds no crossing.
            if (!box.contains(from) && box.clip(from, to).isEmpty()) continue;
            found.add(target);
        }
        // Sorted by squared distance from the target's box centre to the segment start.
        found.sort(Comparator.comparingDouble(e -> e.getBoundingBox().getCenter().distanceToSqr(from)));
        return found;
    }

    /** Dash landing spot: walk the bounding box forward until the first collision. */
    public static Vec3 dashEnd(ServerLevel level, LivingEntity caster, Vec3 dir, double maxRange) {
        Vec3 start = caster.position();
        if (dir.lengthSqr() < 1.0E-8 || maxRange <= 0) return start;
        Vec3 direction = dir.normalize();
        AABB box = caster.getBoundingBox();
        Vec3 end = start;
        double step = 0.25;
        // The path is walked in 0.25 steps, with epsilon letting an exact multiple of maxRange be
        // reached. With maxRange 1.1, the last candidate tested is 1.0.
        for (double traveled = step; traveled <= maxRange + 1.0E-6; traveled += step) {
            Vec3 candidate = start.add(direction.scale(Math.min(traveled, maxRange)));
            // The first blocked step stops the walk, so a dash never passes through a wall. If the
            // first step is blocked, the result is the start position.
            if (!level.noCollision(caster, box.move(candidate.subtract(start)))) break;
            end = candidate;
        }
        return end;
    }

    // ---------------------------------------------------------------------------------
    // Skill state
    // ---------------------------------------------------------------------------------

    /** Does the entity have the skill with non-negative mastery? */
    public static boolean learned(LivingEntity entity, DeferredHolder<ManasSkill, ? extends ManasSkill> holder) {
        if (!holder.isBound()) return false;
        var instance = SkillAPI.getSkillsFrom(entity).getSkill(holder.get()).orElse(null);
        // A present instance with negative mastery counts as not learned.
        return instance != null && instance.getMastery() >= 0;
    }

    /** Is the skill learned and toggled on? */
    public static boolean toggled(LivingEntity entity, DeferredHolder<ManasSkill, ? extends ManasSkill> holder) {
        if (!holder.isBound()) return false;
        return SkillAPI.getSkillsFrom(entity).getSkill(holder.get())
                .map(ManasSkillInstance::isToggled).orElse(false);
    }

    /** 1.0 until the skill is mastered, then {@code mastered} (never below 0). */
    public static float mastered(ManasSkillInstance instance, LivingEntity caster, float mastered) {
        // The factor applies only after mastery. A negative argument is clamped to 0, so it can
        // never flip the sign.
        return instance.isMastered(caster) ? Math.max(0F, mastered) : 1F;
    }

    /** Restores magicule up to the maximum; false when there was nothing to restore. */
    public static boolean restoreMagicule(LivingEntity target, double missing) {
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        if (existence == null || missing <= 0) return false;
        double max = EnergyHelper.getMaxMagicule(target);
        // Returns false at or above max without writing or marking the storage dirty.
        if (existence.getMagicule() >= max) return false;
        existence.setMagicule(Math.min(max, existence.getMagicule() + missing));
        existence.markDirty();
        return true;
    }

    /** No fall damage for {@code ticks}. */
    public static void noFall(LivingEntity entity, int ticks) {
        long until = entity.level().getGameTime() + Math.max(0, ticks);
        // merge with max keeps the later expiry, so a shorter call never cuts an existing
        // protection short.
        NO_FALL.merge(entity.getUUID(), until, Math::max);
        // Resetting fallDistance discards any fall already accumulated before protection began.
        entity.fallDistance = 0F;
    }

    public static boolean fallProtected(LivingEntity entity) {
        Long until = NO_FALL.get(entity.getUUID());
        // The protection is inclusive: an expiry at game time T still protects during tick T.
        return until != null && until >= entity.level().getGameTime();
    }

    // ---------------------------------------------------------------------------------
    // Client FX
    // ---------------------------------------------------------------------------------

    /** One-shot effect packet to everyone tracking {@code origin}. */
    public static void fx(ServerLevel level, Vec3 origin, DragonSlayerFxPacket packet) {
        DragonSlayerFxPacket.send(level, origin, packet);
    }

    // ---------------------------------------------------------------------------------
    // Overlay state (fed by every dragon magic)
    // ---------------------------------------------------------------------------------

    /** Track an entity for the overlay state; it is dropped once its mask falls to 0. */
    public static void track(LivingEntity entity) {
        // Only the first entity object seen for a UUID is kept. Later calls with the same UUID
        // never replace it.
        TRACKED.computeIfAbsent(entity.getUUID(), id -> new Tracked(entity));
    }

    /** Held charge channel: refreshes the bit's timestamp or replaces a different bit. */
    public static void charge(LivingEntity entity, int bit) {
        long[] current = CHARGING.get(entity.getUUID());
        // Charging the same bit again only refreshes its timestamp. A different bit replaces the
        // entry.
        if (current != null && current[0] == bit) {
            current[1] = entity.level().getGameTime();
        } else {
            CHARGING.put(entity.getUUID(), new long[]{bit, entity.level().getGameTime()});
        }
        track(entity);
    }

    public static void stopCharge(LivingEntity entity) {
        CHARGING.remove(entity.getUUID());
    }

    /** The live bitmask: Force toggles + sky state bits + held charge bit. */
    private static int bits(LivingEntity entity) {
        int bits = 0;
        if (toggled(entity, FireDragonMagics.FIRE_DRAGON_FORCE)) bits |= 0x01;
        if (toggled(entity, LightningDragonMagics.LIGHTNING_DRAGON_FORCE)) bits |= 0x02;
        if (toggled(entity, EarthMagics.IRON_DRAGON_FORCE)) bits |= 0x04000000;
        if (toggled(entity, PoisonMagics.POISON_DRAGON_FORCE)) bits |= 0x08000000;
        bits |= SkyDragonMagic.stateBits(entity);
        long[] charging = CHARGING.get(entity.getUUID());
        if (charging != null) {
            // A 3-tick grace period: a charge at time 100 stays lit through 103. The stale entry
            // is removed on the first check after that.
            if (entity.level().getGameTime() - charging[1] <= CHARGE_GRACE) bits |= (int) charging[0];
            else CHARGING.remove(entity.getUUID());
        }
        return bits;
    }

    /** Server tick: purge stale fall-protection entries and ship changed masks. */
    public static void tick(MinecraftServer server) {
        // Purged every 40 ticks of overworld time. An entry survives up to 200 ticks past its
        // expiry.
        if (!NO_FALL.isEmpty() && (server.overworld().getGameTime() % 40L == 0L)) {
            long now = server.overworld().getGameTime();
            NO_FALL.values().removeIf(until -> until + 200L < now);
        }
        if (TRACKED.isEmpty()) return;
        Iterator<Tracked> iterator = TRACKED.values().iterator();
        while (iterator.hasNext()) {
            Tracked tracked = iterator.next();
            LivingEntity entity = tracked.entity;
            // Entries whose level belongs to another server instance are left untouched.
            if (entity.level().getServer() != server) continue;
            if (entity.isRemoved() || !entity.isAlive()) {
                // A zero mask is sent only when clients last received a non-zero one.
                if (tracked.bits != 0) DragonSlayerFxPacket.state(entity, 0);
                CHARGING.remove(entity.getUUID());
                iterator.remove();
                continue;
            }
            int bits = bits(entity);
            long now = entity.level().getGameTime();
            // Send on change, and resend every 10 ticks while non-zero.
            if (bits != tracked.bits || (bits != 0 && now % 10L == 0L)) {
                DragonSlayerFxPacket.state(entity, bits);
            }
            // When the mask drops to 0, the change check above has already sent the zero. The
            // entry is then dropped, and a new track() or charge() is needed before it is shipped
            // again.
            tracked.bits = bits;
            if (bits == 0) iterator.remove();
        }
    }

    /**
     * Wipes all state without sending any packets, so clients are not told that their masks reset.
     */
    public static void clear() {
        TRACKED.clear();
        CHARGING.clear();
        NO_FALL.clear();
    }

    /** Half-angle of a cone width clamped to 1..170 degrees. */
    public static double clampCone(double degrees) {
        // Example: 120 gives 60, and 200 is clamped to 170, giving 85.
        return Mth.clamp(degrees, 1.0, 170.0) * 0.5;
    }
}
