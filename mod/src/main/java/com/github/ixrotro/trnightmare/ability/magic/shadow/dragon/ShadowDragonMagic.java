package com.github.ixrotro.trnightmare.ability.magic.shadow.dragon;

import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.ability.magic.earth.steel.SteelMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.ability.magic.shadow.ShadowMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareShadowDragonMagicConfig;
import com.github.ixrotro.trnightmare.entity.shadow.ShadowCloneEntity;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonSlayerProgression;
import com.github.ixrotro.trnightmare.network.play2client.ShadowDragonFxPacket;
import com.github.ixrotro.trnightmare.registry.magic.ShadowDragonMagics;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * Logic shared by the Shadow Dragon magics: Dragon Force scaling, the drive/force state bits synced to
 * clients, darkness damage, the timed moves (Roar, Darkness Slash, Wing Attack, Shadow Crash, Sacred
 * Grief), Shadow Drive's speed and dodge, No-Fall windows and Appetite. All tunables live in
 * {@link NightmareShadowDragonMagicConfig}; visuals are sent as {@link ShadowDragonFxPacket}s.
 */
public final class ShadowDragonMagic {
    /** Sends an FX packet from {@code at}. */
    public static void fx(ServerLevel level, Vec3 at, ShadowDragonFxPacket packet) { ShadowDragonFxPacket.send(level, at, packet); }

    /** Shadow Drive's transient speed modifier id (transient, so it is never saved). */
    public static final ResourceLocation DRIVE_SPEED = ResourceLocation.fromNamespaceAndPath("trnightmare", "shadow_drive_speed");

    private static NightmareShadowDragonMagicConfig cfg() { return NightmareShadowDragonMagicConfig.get(); }

    /** One cast of a shadow dragon magic: the magic, its instance, the caster and the cast mode. */
    public record Cast(Magic magic, ManasSkillInstance instance, LivingEntity caster, int mode) {}

    // ==================== Toggles / attacker powers ====================

    /** Whether the skill is learned and toggled on (false while the holder is unbound). */
    private static boolean toggled(LivingEntity entity, DeferredHolder<ManasSkill, ? extends ManasSkill> skill) {
        // An unbound holder is checked first, before get() is called on it.
        if (!skill.isBound()) return false;
        return SkillAPI.getSkillsFrom(entity).getSkill(skill.get()).map(ManasSkillInstance::isToggled).orElse(false);
    }

    /** Whether {@code entity} has the skill learned at all (false while the holder is unbound). */
    public static boolean knows(LivingEntity entity, DeferredHolder<ManasSkill, ? extends ManasSkill> skill) {
        if (!skill.isBound()) return false;
        return SkillAPI.getSkillsFrom(entity).getSkill(skill.get()).isPresent();
    }

    /** Whether Dragon Force is toggled on. */
    public static boolean forceOn(LivingEntity entity) { return toggled(entity, ShadowDragonMagics.SHADOW_DRAGON_FORCE); }

    /** Whether Shadow Drive is toggled on. */
    public static boolean driveOn(LivingEntity entity) { return toggled(entity, ShadowDragonMagics.SHADOW_DRIVE); }

    /** Dragon Force's damage multiplier while it's on - 1.0 otherwise. */
    public static float power(LivingEntity caster) {
        // A negative multiplier in the config is clamped to 0.
        return forceOn(caster) ? Math.max(0.0F, cfg().ShadowDragonForce.damageMultiplier) : 1.0F;
    }

    /** Multiplier for Shadow Drive's magicule drain under Dragon Force (1.0 otherwise). */
    public static double driveCostMultiplier(LivingEntity entity) {
        return forceOn(entity) ? Math.max(0.0, cfg().ShadowDrive.dragonForceCostMultiplier) : 1.0;
    }

    /** Whether {@code target} is hostile to {@code caster}. */
    public static boolean enemy(LivingEntity caster, LivingEntity target) { return ExplosionBlasts.enemy(caster, target); }

    /** Whether {@code target} ignores knockback: bosses and immovable entities. */
    public static boolean pinned(LivingEntity target) { return WoodMagic.isBoss(target) || WoodMagic.immovable(target); }

    /** Knocks {@code target} along {@code dir} unless pinned. */
    public static void push(LivingEntity target, Vec3 dir, double strength) {
        if (!pinned(target)) SteelMagic.pushAlong(target, dir, strength);
    }

    /** Hurts {@code target} for darkness elemental damage scaled by {@link #power} (no-op once dead or
     *  for a non-positive base). When {@code bypassIframes}, invulnerability frames are cleared first so
     *  multi-strike moves register. */
    public static boolean hurt(Cast cast, LivingEntity target, float base, boolean bypassIframes) {
        // Returns false without dealing damage for a non-positive base or a dead target.
        if (base <= 0f || !target.isAlive()) return false;
        if (bypassIframes) target.invulnerableTime = 0;
        return SplitMagicDamage.hurt(cast.magic(), cast.instance(), cast.caster(), cast.mode(), target,
                TensuraDamageTypes.DARKNESS_ELEMENTAL, base * power(cast.caster()));
    }

    // private math helpers
    /** Horizontal unit of {@code v}, falling back to {@code fallback} when it's near-vertical. */
    private static Vec3 flat(Vec3 v, Vec3 fallback) { Vec3 f = new Vec3(v.x, 0, v.z); return f.lengthSqr() < 1.0E-6 ? fallback : f.normalize(); }
    /** Yaw that faces {@code to} from {@code from}. */
    private static float yawToward(Vec3 from, Vec3 to) {
        // 57.2957763671875 converts radians to degrees. Subtracting 90 turns the atan2 angle into
        // Minecraft yaw, where 0 faces +Z. A target straight along +Z gives atan2(1, 0) = 90°, so
        // yaw 0.
        return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * 57.2957763671875) - 90.0F;
    }
    /** A point at 55% of the entity's height. */
    private static Vec3 chest(LivingEntity entity) { return entity.position().add(0, entity.getBbHeight() * 0.55, 0); }
    /** Teleports the entity (players through their connection) and turns head and body to {@code yaw}. */
    private static void teleport(LivingEntity entity, Vec3 to, float yaw, float pitch) {
        // Players are moved through their connection so their client follows the move.
        if (entity instanceof ServerPlayer player) player.connection.teleport(to.x, to.y, to.z, yaw, pitch);
        else { entity.moveTo(to.x, to.y, to.z, yaw, pitch); entity.teleportTo(to.x, to.y, to.z); }
        entity.setYHeadRot(yaw); entity.setYBodyRot(yaw);
    }

    // ==================== Dragon-slayer states / No-Fall ====================

    /** A tracked entity and the bits last sent for it (bit 0 = drive, bit 1 = force). */
    private static final class Tracked {
        final LivingEntity entity;
        int bits;
        Tracked(LivingEntity entity) { this.entity = entity; }
    }

    private static final Map<UUID, Tracked> TRACKED = new HashMap<>();

    /** No-Fall deadlines (level game time) per entity. */
    private static final Map<UUID, Long> NO_FALL = new HashMap<>();

    /** Shadow Drive's last dodge roll per victim, reused for repeated hits from the same attacker in the
     *  same tick. Old entries are pruned in {@link #tickAll}. */
    private record DodgeRoll(long tick, int attacker, boolean dodged) {}
    private static final Map<UUID, DodgeRoll> ROLLS = new HashMap<>();

    /** Starts tracking {@code entity}'s drive/force state; it is dropped once both are off or it dies. */
    public static void track(LivingEntity entity) { TRACKED.computeIfAbsent(entity.getUUID(), id -> new Tracked(entity)); }

    /** Whether {@code entity} is tracked with Shadow Drive on. */
    public static boolean driving(LivingEntity entity) {
        // Cheap exit when nothing is tracked; noFall uses the same pattern.
        if (TRACKED.isEmpty()) return false;
        Tracked tracked = TRACKED.get(entity.getUUID());
        // The identity check ignores an entry whose UUID now belongs to a different entity object.
        // Only bit 0 (drive) matters here.
        return tracked != null && tracked.entity == entity && (tracked.bits & 1) != 0;
    }

    private static int bits(LivingEntity entity) {
        int bits = 0;
        if (driveOn(entity)) bits |= 1;
        if (forceOn(entity)) bits |= 2;
        return bits;
    }

    /** Adds / removes the transient Shadow Drive speed modifier. */
    public static void speed(LivingEntity entity, boolean on) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        // Adding and removing are idempotent. An existing modifier is kept as is, so a changed
        // speedBonus only takes effect once the modifier is removed and added again.
        boolean has = speed.getModifier(DRIVE_SPEED) != null;
        double bonus = Math.max(0.0, cfg().ShadowDrive.speedBonus);
        if (on && !has && bonus > 0) {
            // ADD_MULTIPLIED_TOTAL scales the final speed by (1 + bonus); a bonus of 0.3 means
            // ×1.3.
            speed.addTransientModifier(new AttributeModifier(DRIVE_SPEED, bonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else if (!on && has) {
            speed.removeModifier(DRIVE_SPEED);
        }
    }

    /** Whether {@code entity} is still protected from fall damage this tick. */
    public static boolean noFall(LivingEntity entity) {
        if (NO_FALL.isEmpty()) return false;
        Long until = NO_FALL.get(entity.getUUID());
        // The deadline tick itself is still protected.
        return until != null && until >= entity.level().getGameTime();
    }

    // ==================== Roar ====================
    /** One active roar: its level, cast, start tick and per-pulse damage. */
    private record Roar(ServerLevel level, Cast cast, long start, float damage) {}
    private static final List<Roar> ROARS = new ArrayList<>();

    /** Let go: stop the caster's roar started by {@code skill}. */
    public static void stopRoar(LivingEntity caster, ManasSkill skill) {
        ROARS.removeIf(r -> r.cast().caster() == caster && r.cast().instance().getSkill() == skill);
    }

    /** Starts (or restarts) the caster's roar with the given per-pulse damage; pulses run in the ticker. */
    public static void startRoar(ServerLevel level, Cast cast, float damage) {
        ROARS.removeIf(r -> r.cast().caster() == cast.caster());
        ROARS.add(new Roar(level, cast, level.getGameTime(), damage));
    }

    // ==================== Darkness Slash ====================
    /** Height offsets tried, in order, for the spot on the far side of the target. */
    private static final double[] SPOT_HEIGHTS = {0.0, 0.5, 1.0, -0.5, -1.0, 1.5};

    /** The spot on the far side of the target to blink to: free of collisions, inside the world border,
     *  not on teleport-blocking blocks, with floor below unless the target is airborne, and with a clear
     *  line to the target's centre. Null when no spot qualifies or the caster can't step. */
    @Nullable
    public static Vec3 slashSpot(ServerLevel level, LivingEntity caster, LivingEntity target) {
        if (ShadowMagic.stepBlocked(caster)
                || level.getBlockState(caster.blockPosition()).is(TensuraBlockTags.SKILL_NOT_TELEPORTABLE)) return null;
        // Falls back to the caster's facing when caster and target are stacked vertically, meaning
        // their horizontal distance is under 0.001.
        Vec3 through = flat(target.position().subtract(caster.position()), SteelMagic.flatForward(caster));
        // The distance past the target's position along the through-line. For widths 0.6 and 0.6
        // and gap 1, that is 0.3 + 0.3 + 1 = 1.6 blocks.
        double dist = target.getBbWidth() * 0.5 + caster.getBbWidth() * 0.5 + Math.max(0.0, cfg().ShadowDragonSlash.gap);
        Vec3 base = target.position().add(through.scale(dist));
        Vec3 eye = target.getBoundingBox().getCenter();
        // Tries level first, then higher, then lower, and takes the first spot that passes every
        // check.
        for (double dy : SPOT_HEIGHTS) {
            Vec3 spot = base.add(0, dy, 0);
            AABB box = caster.getDimensions(caster.getPose()).makeBoundingBox(spot);
            if (!level.noCollision(caster, box) || !level.getWorldBorder().isWithinBounds(box)) continue;
            BlockPos feet = BlockPos.containing(spot);
            if (level.getBlockState(feet).is(TensuraBlockTags.SKILL_NOT_TELEPORTABLE)
                    || level.getBlockState(feet.below()).is(TensuraBlockTags.SKILL_NOT_TELEPORTABLE)) continue;
            // A 4-block column under the caster's box. A spot with nothing below is skipped only
            // when the target is on the ground, so airborne targets allow mid-air spots.
            AABB below = new AABB(box.minX, box.minY - 4.0, box.minZ, box.maxX, box.minY, box.maxZ);
            if (level.noCollision(caster, below) && target.onGround()) continue; //no floor for a grounded target
            Vec3 mid = spot.add(0, caster.getBbHeight() * 0.5, 0);
            // Requires a clear line from the target's centre to the caster's mid-height, so the
            // blink never ends behind a wall.
            if (level.clip(new ClipContext(eye, mid, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    CollisionContext.empty())).getType() == HitResult.Type.MISS) return spot;
        }
        return null;
    }

    /** Blinks the caster through the target to {@link #slashSpot}, facing it, and cuts. False when no spot. */
    public static boolean slash(ServerLevel level, Cast cast, LivingEntity target, float damage, long seed) {
        LivingEntity caster = cast.caster();
        Vec3 spot = slashSpot(level, caster, target);
        if (spot == null) return false;
        Vec3 from = caster.position();
        // Leaves any mount before teleporting.
        if (caster.isPassenger()) caster.stopRiding();
        Vec3 look = target.getEyePosition().subtract(spot.add(0, caster.getEyeHeight(), 0));
        float yaw = (float) (Mth.atan2(look.z, look.x) * 57.2957763671875) - 90.0F;
        // Pitch is negated because Minecraft pitch is negative when looking up.
        float pitch = (float) -(Mth.atan2(look.y, Math.sqrt(look.x * look.x + look.z * look.z)) * 57.2957763671875);
        teleport(caster, spot, yaw, pitch);
        caster.resetFallDistance();
        caster.setDeltaMovement(Vec3.ZERO);
        // hurtMarked makes the zeroed velocity reach the client.
        caster.hurtMarked = true;
        hurt(cast, target, damage, false);
        Vec3 at = chest(target);
        fx(level, at, new ShadowDragonFxPacket(2, caster.getId(), target.getId(), from, spot, 0, caster.getBbHeight(), seed));
        level.playSound(null, from.x, from.y, from.z, SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.2F, 0.6F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.2F, 0.6F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.PLAYERS, 0.8F, 1.3F);
        return true;
    }

    // ==================== Wing Attack ====================
    /** Sweeps both sides of the caster within the configured arc, reach and height, hitting enemies and
     *  pushing them outward. */
    public static void wings(ServerLevel level, Cast cast, float damage, long seed) {
        NightmareShadowDragonMagicConfig.ShadowDragonWingAttack c = cfg().ShadowDragonWingAttack;
        LivingEntity caster = cast.caster();
        Vec3 fwd = SteelMagic.flatForward(caster);
        Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
        Vec3 center = caster.position().add(0, caster.getBbHeight() * 0.5, 0);
        // Each wing covers half the arc on either side of the perpendicular. With arcDegrees 90,
        // targets between 45° and 135° from forward are hit, on both sides, because the angle
        // below is taken as an absolute value.
        double half = Math.toRadians(Mth.clamp(c.arcDegrees, 1.0, 180.0)) * 0.5;
        // The search box is padded by 2 blocks; the exact height and reach tests follow.
        AABB box = new AABB(center, center).inflate(c.reach + 2.0, c.height + 2.0, c.reach + 2.0);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, e -> enemy(caster, e))) {
            Vec3 rel = target.getBoundingBox().getCenter().subtract(center);
            if (Math.abs(rel.y) > c.height + target.getBbHeight() * 0.5) continue;
            Vec3 flatRel = new Vec3(rel.x, 0, rel.z);
            double dist = flatRel.length();
            if (dist > c.reach + target.getBbWidth() * 0.5) continue;
            //angle from the forward axis; sideways (90 degrees) is the centre of each wing's arc
            double angle = dist < 0.4 ? Math.PI / 2 : Math.abs(Math.atan2(flatRel.dot(right), flatRel.dot(fwd)));
            if (Math.abs(angle - Math.PI / 2) > half) continue;
            hurt(cast, target, damage, false);
            push(target, dist < 0.4 ? fwd : flatRel.normalize(), c.knockback);
        }
        fx(level, center, new ShadowDragonFxPacket(3, caster.getId(), -1, center, fwd, 14, (float) c.reach, seed));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.ENDER_DRAGON_FLAP, SoundSource.PLAYERS, 1.4F, 0.8F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.2F, 0.5F);
    }

    // ==================== Shadow Crash ====================
    /** One leap in progress: the caster arcs from {@code from} toward the target's latest position. */
    private static final class Crash {
        final ServerLevel level;
        final Cast cast;
        final LivingEntity target;
        final Vec3 from;
        final long start;
        final float damage;
        final float splash;
        Vec3 end;
        Crash(ServerLevel level, Cast cast, LivingEntity target, Vec3 from, long start, float damage, float splash) {
            this.level = level;
            this.cast = cast;
            this.target = target;
            this.from = from;
            this.start = start;
            this.damage = damage;
            this.splash = splash;
            this.end = target.position();
        }
    }
    private static final List<Crash> CRASHES = new ArrayList<>();

    /** Starts (or restarts) the caster's leap at {@code target}, with No-Fall covering the flight. */
    public static void startCrash(ServerLevel level, Cast cast, LivingEntity target, float damage, float splash, long seed) {
        NightmareShadowDragonMagicConfig.ShadowDragonCrash c = cfg().ShadowDragonCrash;
        LivingEntity caster = cast.caster();
        CRASHES.removeIf(crash -> crash.cast.caster() == caster);
        if (caster.isPassenger()) caster.stopRiding();
        int ticks = Math.max(4, c.leapTicks);
        CRASHES.add(new Crash(level, cast, target, caster.position(), level.getGameTime(), damage, splash));
        // No-Fall covers the flight plus 40 ticks. Landing replaces this with 30 ticks from the
        // moment of impact.
        NO_FALL.put(caster.getUUID(), level.getGameTime() + ticks + 40L);
        fx(level, caster.position(), new ShadowDragonFxPacket(4, caster.getId(), target.getId(), caster.position(),
                target.position(), ticks, (float) c.leapHeight, seed));
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.PLAYERS, 1.2F, 0.6F);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.2F, 0.5F);
    }

    /** Ends a leap: hits the target if it is close to the impact point, and splashes enemies around it. */
    private static void land(Crash crash) {
        NightmareShadowDragonMagicConfig.ShadowDragonCrash c = cfg().ShadowDragonCrash;
        ServerLevel level = crash.level;
        LivingEntity caster = crash.cast.caster();
        LivingEntity target = crash.target;
        // Impacts at the tracked point only if the caster got within splashRadius + 1 of it.
        // Otherwise, for example when blocked mid-flight, it impacts where the caster is.
        Vec3 at = caster.position().distanceTo(crash.end) <= c.splashRadius + 1.0 ? crash.end : caster.position();
        caster.setDeltaMovement(Vec3.ZERO);
        caster.hurtMarked = true;
        caster.resetFallDistance();
        NO_FALL.put(caster.getUUID(), level.getGameTime() + 30L);
        boolean struck = false;
        if (target.isAlive() && target.level() == level
                && target.position().distanceTo(at) <= c.splashRadius + target.getBbWidth() * 0.5 + 1.0) {
            hurt(crash.cast, target, crash.damage, false);
            struck = true;
        }
        double radius = Math.max(0.5, c.splashRadius);
        AABB box = new AABB(at, at).inflate(radius + 1.0, 2.5, radius + 1.0);
        // The main target is excluded so it is not hit twice.
        for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class, box, e -> e != target && enemy(caster, e))) {
            Vec3 rel = other.position().subtract(at);
            double reach = radius + other.getBbWidth() * 0.5;
            // The splash is a vertical cylinder: radius plus half the victim's width, and within
            // 2.5 blocks up or down.
            if (rel.x * rel.x + rel.z * rel.z > reach * reach || Math.abs(rel.y) > 2.5) continue;
            hurt(crash.cast, other, crash.splash, false);
            push(other, flat(rel, SteelMagic.flatForward(caster)), c.knockback);
        }
        Vec3 ground = SteelMagic.ground(level, at, 1.0, 4.0);
        fx(level, ground, new ShadowDragonFxPacket(5, caster.getId(), struck ? target.getId() : -1, ground, ground, 0,
                (float) radius, level.getGameTime() * 31L + caster.getId()));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0F, 0.6F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.PLAYERS, 1.4F, 0.6F);
    }

    // ==================== Sacred Grief ====================
    /** One Sacred Grief channel: shadow clones ringed around the target strike it one after another,
     *  each cutting through to the opposite side, then merge back into the caster before the final hit. */
    private static final class Grief {
        final ServerLevel level;
        final Cast cast;
        final LivingEntity target;
        final List<ShadowCloneEntity> clones;
        final long start;
        final float cloneDamage;
        final float finalDamage;
        final long seed;
        int struck; //how many clone hits have landed
        boolean merged;
        Grief(ServerLevel level, Cast cast, LivingEntity target, List<ShadowCloneEntity> clones,
              long start, float cloneDamage, float finalDamage, long seed) {
            this.level = level;
            this.cast = cast;
            this.target = target;
            this.clones = clones;
            this.start = start;
            this.cloneDamage = cloneDamage;
            this.finalDamage = finalDamage;
            this.seed = seed;
        }
    }
    private static final List<Grief> GRIEFS = new ArrayList<>();

    /** Replaces the caster's running channel and summons the clone ring around {@code target}.
     *  False when no clone could be spawned. */
    public static boolean startGrief(ServerLevel level, Cast cast, LivingEntity target, float cloneDamage,
                                     float finalDamage, long seed) {
        NightmareShadowDragonMagicConfig.SacredGrief c = cfg().SacredGrief;
        LivingEntity caster = cast.caster();
        Iterator<Grief> iterator = GRIEFS.iterator();
        // A caster has at most one channel; the old one's clones are dissolved before the new ring
        // is summoned.
        while (iterator.hasNext()) {
            Grief grief = iterator.next();
            if (grief.cast.caster() != caster) continue;
            dissolve(grief);
            iterator.remove();
        }
        // Clone count is clamped to 1–8, the first strike comes no earlier than tick 2, and the
        // interval is at least 1 tick.
        int count = Mth.clamp(c.clones, 1, 8);
        int first = Math.max(2, c.firstStrikeTicks);
        int interval = Math.max(1, c.strikeIntervalTicks);
        // Clone lifetime outlasts the whole channel. For first 10, count 4 and interval 5, life is
        // 70 ticks, against a finale at age 42.
        int life = first + count * interval + 40;
        ShadowMagic.Hit hit = new ShadowMagic.Hit(cast.magic(), cast.instance(), caster, cast.mode(), 1.0F);
        Vec3 center = target.position();
        Vec3 toCaster = flat(caster.position().subtract(center), new Vec3(1, 0, 0));
        // A half-step offset keeps every clone off the line between caster and target. For 4
        // clones that is 45°, so the clones stand diagonally to the caster's side.
        double base = Math.atan2(toCaster.z, toCaster.x) + Math.PI / count; //half a step off the caster's side
        // The ring radius is at least 1 block beyond the target's edge.
        double ring = Math.max(1.0, c.ringRadius) + target.getBbWidth() * 0.5;
        List<ShadowCloneEntity> clones = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // 6.2831855F is 2π as a float, so the clones are spaced evenly around the full circle.
            double angle = base + 6.2831855F * i / count;
            Vec3 spot = SteelMagic.ground(level, center.add(Math.cos(angle) * ring, 0, Math.sin(angle) * ring), 2.0, 4.0);
            ShadowCloneEntity clone = ShadowCloneEntity.puppet(hit, spot, yawToward(spot, center), life);
            // A clone that fails to spawn is skipped; only spawned clones strike.
            if (clone != null) clones.add(clone);
        }
        // Nothing is registered when no clone exists.
        if (clones.isEmpty()) return false;
        GRIEFS.add(new Grief(level, cast, target, clones, level.getGameTime(), cloneDamage, finalDamage, seed));
        fx(level, center, new ShadowDragonFxPacket(6, caster.getId(), target.getId(), center, center,
                first + count * interval + 16, (float) ring, seed));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.PLAYERS, 1.2F, 0.6F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.4F, 0.5F);
        return true;
    }

    /** Dissolves whatever is left of a grief's clones. */
    private static void dissolve(Grief grief) {
        for (ShadowCloneEntity clone : grief.clones) {
            if (!clone.isRemoved()) clone.dissolve();
        }
    }

    /** One clone strike: the clone cuts through the target to the opposite side of it. */
    private static void strike(Grief grief, int index) {
        ServerLevel level = grief.level;
        LivingEntity target = grief.target;
        ShadowCloneEntity clone = grief.clones.get(index);
        Vec3 c = target.position();
        // A clone that is already gone still gets a strike. Its start point becomes a fixed spot
        // 2.5 blocks from the target, at angle index·1.7 radians.
        Vec3 from = clone.isRemoved()
                ? c.add(Math.cos(index * 1.7) * 2.5, 0, Math.sin(index * 1.7) * 2.5)
                : clone.position();
        Vec3 off = from.subtract(c);
        // Mirrors the start point horizontally through the target, so the clone ends up on the
        // opposite side.
        Vec3 to = SteelMagic.ground(level, c.subtract(off.x, 0, off.z), 2.0, 4.0);
        if (!clone.isRemoved()) {
            float yaw = yawToward(to, c);
            clone.teleportTo(to.x, to.y, to.z);
            clone.setYRot(yaw);
            clone.setYHeadRot(yaw);
            clone.setYBodyRot(yaw);
            clone.swing(InteractionHand.MAIN_HAND, true);
        }
        // Invulnerability frames are cleared so that strikes one interval apart all register.
        hurt(grief.cast, target, grief.cloneDamage, true);
        double lift = target.getBbHeight() * 0.5;
        fx(level, c, new ShadowDragonFxPacket(7, grief.cast.caster().getId(), target.getId(), from.add(0, lift, 0),
                to.add(0, lift, 0), 0, Math.max(1.0F, target.getBbHeight()), grief.seed * 31L + index));
        // Pitch rises with each strike: 0.5 for the first, 0.86 for the fourth.
        level.playSound(null, c.x, c.y, c.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.2F, 0.5F + index * 0.12F);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.PLAYERS, 0.7F, 1.2F + index * 0.1F);
    }

    /** Sends the remaining clones back into the caster and dissolves them. */
    private static void merge(Grief grief) {
        LivingEntity caster = grief.cast.caster();
        Vec3 into = chest(caster);
        for (ShadowCloneEntity clone : grief.clones) {
            if (clone.isRemoved()) continue;
            Vec3 p = clone.position().add(0, clone.getBbHeight() * 0.55, 0);
            fx(grief.level, p, new ShadowDragonFxPacket(8, caster.getId(), clone.getId(), p, into, 10, 1.0F,
                    grief.seed + clone.getId()));
            clone.dissolve();
        }
        grief.level.playSound(null, into.x, into.y, into.z, SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.6F, 0.4F);
    }

    /** The empowered final hit from the caster, with knockback. */
    private static void finale(Grief grief) {
        ServerLevel level = grief.level;
        LivingEntity caster = grief.cast.caster();
        LivingEntity target = grief.target;
        Vec3 from = chest(caster);
        Vec3 at = target.getBoundingBox().getCenter();
        hurt(grief.cast, target, grief.finalDamage, true);
        // Pushes along the horizontal line from the caster's chest to the target, or along the
        // caster's facing when they are stacked vertically.
        push(target, flat(at.subtract(from), SteelMagic.flatForward(caster)), cfg().SacredGrief.finalKnockback);
        fx(level, at, new ShadowDragonFxPacket(9, caster.getId(), target.getId(), from, at, 0,
                Math.max(1.5F, target.getBbHeight()), grief.seed * 7L));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.4F, 0.6F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.0F, 0.7F);
    }

    // ==================== Dragon Dodging Nightmare ====================
    /** True when Shadow Drive dodges the incoming damage: magical vs physical chance from config.
     *  Damage that bypasses invulnerability and self-inflicted damage are never dodged. The roll is
     *  made once per attacker per tick. */
    public static boolean dodge(LivingEntity victim, DamageSource source) {
        if (!driving(victim)) return false;
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || source.getEntity() == victim) return false;
        long tick = victim.level().getGameTime();
        // Damage with no source entity is keyed as attacker -1.
        int attacker = source.getEntity() == null ? -1 : source.getEntity().getId();
        DodgeRoll roll = ROLLS.get(victim.getUUID());
        // A repeat hit from the same attacker in the same tick reuses the earlier outcome, so
        // multi-part hits are dodged or taken together. Only the last roll per victim is kept, so
        // a different attacker rolls again and overwrites it.
        if (roll != null && roll.tick() == tick && roll.attacker() == attacker) return roll.dodged();
        NightmareShadowDragonMagicConfig.ShadowDrive c = cfg().ShadowDrive;
        float chance = ShadowMagic.isMagic(source) ? c.magicDodgeChance : c.physicalDodgeChance;
        // A chance of 0 or less never dodges, and a chance of 1 or more always dodges, because
        // nextFloat is in [0, 1).
        boolean dodged = chance > 0f && victim.getRandom().nextFloat() < chance;
        ROLLS.put(victim.getUUID(), new DodgeRoll(tick, attacker, dodged));
        if (dodged && victim.level() instanceof ServerLevel level) {
            Vec3 at = victim.position();
            fx(level, at, new ShadowDragonFxPacket(10, victim.getId(), -1, at,
                    new Vec3(victim.getBbWidth(), victim.getBbHeight(), 0), 0, victim.getYRot(),
                    tick * 13L + victim.getId()));
            level.playSound(null, at.x, at.y, at.z, SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 0.9F, 1.4F);
        }
        return dodged;
    }

    // ==================== Appetite ====================
    /** While in darkness (light at most the configured maximum) and below max magicule, restores
     *  magicule at the configured rate over {@code seconds}. */
    public static void appetite(LivingEntity entity, double seconds) {
        NightmareShadowDragonMagicConfig.Appetite c = cfg().Appetite;
        if (!c.enabled || c.magiculePerSecond <= 0 || !(entity.level() instanceof ServerLevel level) || !entity.isAlive()) return;
        // Light is measured at the eye block; a value above maxLight stops any restore.
        if (level.getMaxLocalRawBrightness(BlockPos.containing(entity.getEyePosition())) > c.maxLight) return;
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence == null) return;
        double max = EnergyHelper.getMaxMagicule(entity);
        if (existence.getMagicule() >= max) return;
        double restore = DragonSlayerProgression.appetite(entity, DragonElement.SHADOW, c.magiculePerSecond * seconds);
        // Never restores past the maximum.
        existence.setMagicule(Math.min(max, existence.getMagicule() + restore));
        existence.markDirty();
        // FX plays only during even 20-tick spans of game time, such as ticks 0–19 and 40–59, and
        // never during 20–39.
        if ((level.getGameTime() / 20L) % 2L == 0L) {
            Vec3 at = entity.position();
            fx(level, at, new ShadowDragonFxPacket(11, entity.getId(), -1, at, at, 0,
                    entity.getBbHeight(), level.getGameTime() + entity.getId()));
        }
    }

    // ==================== Ticking ====================
    /** Runs every timed shadow-dragon effect belonging to {@code server} and periodically prunes stale
     *  No-Fall and dodge entries. */
    public static void tickAll(net.minecraft.server.MinecraftServer server) {
        tickTracked(server);
        tickRoars(server);
        tickCrashes(server);
        tickGriefs(server);
        if (server.getTickCount() % 200 != 0) return;
        long now = server.overworld().getGameTime();
        // Runs every 200 server ticks. It drops No-Fall deadlines and dodge rolls that are more
        // than 400 ticks old by the overworld clock.
        NO_FALL.values().removeIf(until -> until < now - 400L);
        ROLLS.values().removeIf(roll -> roll.tick() < now - 400L);
    }

    private static void tickTracked(net.minecraft.server.MinecraftServer server) {
        if (TRACKED.isEmpty()) return;
        Iterator<Tracked> iterator = TRACKED.values().iterator();
        while (iterator.hasNext()) {
            Tracked tracked = iterator.next();
            LivingEntity entity = tracked.entity;
            if (entity.level().getServer() != server) continue; //not this server's (integrated case)
            if (entity.isRemoved() || !entity.isAlive()) {
                // A clearing state is sent only if a non-zero state had been sent before.
                if (tracked.bits != 0) ShadowDragonFxPacket.state(entity, 0);
                speed(entity, false); //dead or removed entities lose the speed bonus too
                iterator.remove();
                continue;
            }
            int bits = bits(entity);
            speed(entity, (bits & 1) != 0);
            long now = entity.level().getGameTime();
            // Sends on every change, and also every 10 ticks while any bit is set, so clients are
            // corrected within half a second.
            if (bits != tracked.bits || (bits != 0 && now % 10L == 0L)) ShadowDragonFxPacket.state(entity, bits);
            tracked.bits = bits;
            if (bits == 0) iterator.remove(); //both toggles off: stop tracking
        }
    }

    private static void tickRoars(net.minecraft.server.MinecraftServer server) {
        if (ROARS.isEmpty()) return;
        NightmareShadowDragonMagicConfig.ShadowDragonRoar c = cfg().ShadowDragonRoar;
        Iterator<Roar> iterator = ROARS.iterator();
        while (iterator.hasNext()) {
            Roar roar = iterator.next();
            if (roar.level().getServer() != server) continue; //not this server's (integrated case)
            LivingEntity caster = roar.cast().caster();
            long age = roar.level().getGameTime() - roar.start();
            // A roar ends once its age reaches durationTicks, with a minimum of 1, or when the
            // caster dies or changes level.
            if (!caster.isAlive() || caster.level() != roar.level() || age >= Math.max(1, c.durationTicks)) { iterator.remove(); continue; }
            if (age % 8L == 0L) { //roar sound every 8 ticks
                roar.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                        SoundEvents.WARDEN_ROAR, SoundSource.PLAYERS, 0.6F, 1.4F);
            }
            // Pulses fire at age 0 and then every pulseTicks, with a minimum of 1.
            if (age % Math.max(1, c.pulseTicks) != 0L) continue;
            Vec3 dir = caster.getLookAngle().normalize();
            Vec3 origin = caster.getEyePosition().add(0, -0.15, 0);
            AABB box = new AABB(origin, origin).inflate(c.length + 2.0);
            for (LivingEntity target : roar.level().getEntitiesOfClass(LivingEntity.class, box, e -> enemy(caster, e))) {
                if (!SteelMagic.inCone(target, origin, dir, c.length, c.coneAngle)) continue;
                hurt(roar.cast(), target, roar.damage(), true);
                // Bosses get half the blindness, rounded down by integer division: 25 becomes 12.
                int blind = WoodMagic.isBoss(target) ? c.blindnessTicks / 2 : c.blindnessTicks;
                if (blind > 0) target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, blind, 0, false, true, true), caster);
            }
        }
    }

    private static void tickCrashes(net.minecraft.server.MinecraftServer server) {
        if (CRASHES.isEmpty()) return;
        NightmareShadowDragonMagicConfig.ShadowDragonCrash c = cfg().ShadowDragonCrash;
        // This must use the same Math.max(4, leapTicks) floor as startCrash. Otherwise the arc
        // timing and the client FX duration drift apart.
        int total = Math.max(4, c.leapTicks);
        Iterator<Crash> iterator = CRASHES.iterator();
        while (iterator.hasNext()) {
            Crash crash = iterator.next();
            if (crash.level.getServer() != server) continue; //not this server's (integrated case)
            LivingEntity caster = crash.cast.caster();
            if (!caster.isAlive() || caster.level() != crash.level) { iterator.remove(); continue; }
            long age = crash.level.getGameTime() - crash.start;
            // While the target is alive in this level, the impact point follows it every tick.
            // Otherwise the point stays at the target's last seen position.
            if (crash.target.isAlive() && crash.target.level() == crash.level) crash.end = crash.target.position();
            // The leap can only finish early in its second half. With total 10, the caster may
            // land early from age 5 on, and it always lands by age 9, because age + 1 reaches
            // total.
            boolean descending = age >= total / 2;
            boolean close = descending && caster.position().distanceTo(crash.end)
                    < 1.3 + crash.target.getBbWidth() * 0.5;
            if (age + 1 >= total || close) {
                iterator.remove();
                land(crash);
                continue;
            }
            // Flight progress one tick ahead, so the velocity set now lands on the arc point for
            // the next tick. Height is leapHeight·4·t·(1−t), which peaks at leapHeight when t =
            // 0.5; for example, leapHeight 3 at t = 0.25 gives 3·4·0.25·0.75 = 2.25 blocks above
            // the straight line.
            double t = Math.min(1.0, (age + 1) / (double) total); //progress at the next tick
            Vec3 want = crash.from.lerp(crash.end, t)
                    .add(0, Math.max(0.0, c.leapHeight) * 4 * t * (1 - t), 0);
            Vec3 move = want.subtract(caster.position()); //steer toward the arc point, at most 3 blocks per tick
            if (move.length() > 3.0) move = move.normalize().scale(3.0);
            caster.setDeltaMovement(move);
            caster.hurtMarked = true;
            caster.resetFallDistance();
        }
    }

    private static void tickGriefs(net.minecraft.server.MinecraftServer server) {
        if (GRIEFS.isEmpty()) return;
        NightmareShadowDragonMagicConfig.SacredGrief c = cfg().SacredGrief;
        int first = Math.max(2, c.firstStrikeTicks);
        int interval = Math.max(1, c.strikeIntervalTicks);
        Iterator<Grief> iterator = GRIEFS.iterator();
        while (iterator.hasNext()) {
            Grief grief = iterator.next();
            if (grief.level.getServer() != server) continue; //not this server's (integrated case)
            LivingEntity caster = grief.cast.caster();
            LivingEntity target = grief.target;
            if (!caster.isAlive() || caster.level() != grief.level
                    || !target.isAlive() || target.isRemoved() || target.level() != grief.level) {
                dissolve(grief);
                iterator.remove();
                continue;
            }
            long age = grief.level.getGameTime() - grief.start;
            int count = grief.clones.size();
            // Fires every strike whose time has come, so a late tick catches up instead of
            // dropping strikes. Strike k is due at age first + k·interval, and struck only ever
            // grows.
            while (grief.struck < count && age >= first + (long) grief.struck * interval) {
                strike(grief, grief.struck);
                grief.struck++;
                // Any remaining strikes are not lost silently: on the next tick the dead-target
                // check dissolves the clones and drops the channel.
                if (!target.isAlive()) break; //stop striking a dead target
            }
            // Uses the number of clones actually spawned. For first 10, 4 clones and interval 5,
            // the merge happens at age 34 and the finale at age 42.
            long mergeAt = first + (long) count * interval + 4L;
            if (!grief.merged && age >= mergeAt) { merge(grief); grief.merged = true; }
            if (age >= mergeAt + 8L) {
                if (target.isAlive()) finale(grief);
                iterator.remove();
            }
        }
    }

    /** Forgets every tracked state and running effect. */
    public static void clear() {
        TRACKED.clear();
        NO_FALL.clear();
        ROLLS.clear();
        ROARS.clear();
        CRASHES.clear();
        GRIEFS.clear();
    }

    private ShadowDragonMagic() {}
}
