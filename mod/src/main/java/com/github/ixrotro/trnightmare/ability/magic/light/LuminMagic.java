package com.github.ixrotro.trnightmare.ability.magic.light;

import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLuminMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.LuminMagicFxPacket;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Shared engine for luminmagic. Server-side behaviour of each effect lives here; {@link #fx}
 * broadcasts a packet to nearby players so everything renders.
 * Shared state (veil / sword / locks) is keyed per entity.
 */
public final class LuminMagic {
    /** Extra entity reach granted by the Light Sword, as a transient modifier. */
    public static final ResourceLocation SWORD_REACH =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "light_sword_reach");

    /**
     * Every map is keyed by UUID. Veil and sword entries also hold the entity, and lookups require
     * that exact object.
     */
    private static final Map<UUID, Long> NO_FALL = new HashMap<>();
    private static final Map<UUID, Lock> LOCKS = new HashMap<>();
    private static final Map<UUID, Veil> VEILS = new HashMap<>();
    private static final Map<UUID, Sword> SWORDS = new HashMap<>();

    /** Light Sword strikes to resolve on the next tick. */
    private static final List<Strike> STRIKES = new ArrayList<>();

    /** Active Jewel Rain effects, ticked for the delayed waves. */
    private static final List<Rain> RAINS = new ArrayList<>();

    /** Active Daybreak rites, ticked for the once-a-second light. */
    private static final List<Dawn> DAWNS = new ArrayList<>();

    private LuminMagic() {
    }

    /**
     * Fetched on every call rather than kept in a field.
     */
    private static NightmareLuminMagicConfig cfg() {
        return NightmareLuminMagicConfig.get();
    }

    /**
     * Keyed in LOCKS by the mob's UUID. caster is the one entity this mob must not target until
     * `until`.
     */
    private record Lock(Mob mob, UUID caster, long until) {
    }

    /** A veiled caster: when the veil ends, its ambush multiplier, and the tick it broke (-1 while unbroken). */
    private static final class Veil {
        final LivingEntity entity;
        final long until;
        final float ambush;
        long brokeAt = -1;

        Veil(LivingEntity entity, long until, float ambush) {
            this.entity = entity;
            this.until = until;
            this.ambush = ambush;
        }
    }

    /** A held Light Sword blade. */
    private record Sword(LivingEntity entity, ManasSkillInstance instance, int mode, long until) {
    }

    /** A Light Sword strike waiting to resolve. */
    private record Strike(ServerLevel level, Sword sword, LivingEntity target, float amount) {
    }

    /** A Jewel Rain in progress. Each target can be struck a limited number of times. */
    private static final class Rain {
        final ServerLevel level;
        final LivingEntity caster;
        final DamageSource source;
        final Vec3 center;
        final float damage;
        final long until;
        final Map<Integer, Integer> hits = new HashMap<>();
        long nextWave;

        Rain(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 center, float damage, long until, long nextWave) {
            this.level = level;
            this.caster = caster;
            this.source = source;
            this.center = center;
            this.damage = damage;
            this.until = until;
            this.nextWave = nextWave;
        }
    }

    /** A Daybreak rite in progress; it pulses an area of light each second. */
    private static final class Dawn {
        final ServerLevel level;
        final LivingEntity caster;
        final DamageSource source;
        final Vec3 center;
        final float damage;
        final long until;
        long nextPulse;

        Dawn(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 center, float damage, long until, long nextPulse) {
            this.level = level;
            this.caster = caster;
            this.source = source;
            this.center = center;
            this.damage = damage;
            this.until = until;
            this.nextPulse = nextPulse;
        }
    }

    // --- VFX ---

    /** Broadcast an effect packet to players near {@code at}, so it renders for everyone who can see it. */
    public static void fx(ServerLevel level, Vec3 at, LuminMagicFxPacket packet) {
        LuminMagicFxPacket.send(level, at, packet);
    }

    /** A point a little above the feet, used as the centre of most effects. */
    public static Vec3 chest(Entity entity) {
        // 60% of the bounding box height. For a 1.8-block-tall body that is 1.08 above the feet.
        return entity.position().add(0, entity.getBbHeight() * 0.6, 0);
    }

    /** Drop a point to the ground beneath it, so area effects settle on the floor instead of hovering. */
    public static Vec3 ground(ServerLevel level, Vec3 at, double up, double down) {
        // Start the ray one block up, so a point slightly sunk into the floor still lands on its
        // surface.
        Vec3 from = at.add(0, up, 0);
        BlockHitResult hit = level.clip(new ClipContext(from, at.add(0, -down, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        // Ground more than `down` blocks below, or none at all, leaves the point where it was.
        return hit.getType() == HitResult.Type.MISS ? at : hit.getLocation();
    }

    /** Where a cast lands: the entity the caster is fighting, else where they look. */
    public static Vec3 aimPoint(ServerLevel level, LivingEntity entity, double range) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, entity, range, 1.5, true, true, true);
        // Fall back to a mob's own combat target within range.
        if (target == null && entity instanceof Mob mob && mob.getTarget() != null && mob.distanceTo(mob.getTarget()) <= range) {
            target = mob.getTarget();
        }
        Vec3 point;
        if (target != null) {
            point = target.position();
        } else {
            Vec3 eye = entity.getEyePosition();
            Vec3 reach = eye.add(entity.getLookAngle().scale(range));
            BlockHitResult hit = level.clip(new ClipContext(eye, reach, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            point = hit.getType() == HitResult.Type.MISS ? reach : hit.getLocation();
        }
        return ground(level, point, 1, 32);   // so it never floats over empty air
    }

    /** Which way the caster aims: at the target for mobs, along the look vector otherwise. */
    public static Vec3 aimDirection(LivingEntity entity, Vec3 from, double range) {
        if (entity instanceof Mob mob && mob.getTarget() != null && mob.distanceTo(mob.getTarget()) <= range) {
            Vec3 to = chest(mob.getTarget()).subtract(from);
            // Avoid normalizing a near-zero vector when the start point sits on the target's
            // chest.
            if (to.lengthSqr() > 0.0001) {
                return to.normalize();
            }
        }
        return entity.getLookAngle().normalize();
    }

    /** Whether Daybreak treats {@code entity} as dark: undead, daemons and majin. */
    public static boolean dark(LivingEntity entity) {
        return entity.getType().is(EntityTypeTags.UNDEAD) || entity.getType().is(TensuraEntityTags.DAEMONS)
                || TensuraEPCapability.isMajin(entity);
    }

    /** Living, attackable targets along the segment {@code from}->{@code to}, widened by {@code radius}. Skips {@code skip}. */
    private static List<LivingEntity> along(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 to,
                                            double radius, @Nullable LivingEntity skip) {
        List<LivingEntity> found = new ArrayList<>();
        // A coarse box around the whole segment, one block wider than the hit radius, that only
        // narrows the entity search. The exact test is the per-target clip.
        AABB sweep = new AABB(from, to).inflate(radius + 1);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, sweep,
                e -> e != skip && ExplosionBlasts.enemy(caster, e))) {
            AABB body = target.getBoundingBox().inflate(radius);
            // contains() also catches a target whose widened box already holds the starting point.
            if (body.contains(from) || body.clip(from, to).isPresent()) {
                found.add(target);
            }
        }
        return found;
    }

    // --- Aggro drop ---

    /** Make {@code mob} forget {@code target}: vanilla memory, the Brain's attack memory, and any persistent anger. */
    private static void drop(Mob mob, LivingEntity target) {
        // Clear the target and also stop the path the mob was following toward it.
        if (mob.getTarget() == target) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
        Brain<?> brain = mob.getBrain();
        if (brain.hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                && brain.getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null) == target) {
            brain.eraseMemory(MemoryModuleType.ATTACK_TARGET);
        }
        if (mob instanceof NeutralMob neutral && target.getUUID().equals(neutral.getPersistentAngerTarget())) {
            neutral.stopBeingAngry();
        }
    }

    /** Make every Mob within {@code radius} of {@code target} forget it. */
    private static void dropAround(ServerLevel level, LivingEntity target, double radius) {
        // The target itself is excluded, and only Mob instances are affected. Players keep their
        // aim.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, target.getBoundingBox().inflate(radius), m -> m != target)) {
            drop(mob, target);
        }
    }

    // --- Target lock ---

    /** Called when a mob's target is about to be (re)set so a locked mob ignores its caster. */
    public static boolean blockTarget(LivingEntity seeker, @Nullable LivingEntity target) {
        if (target == null || !(seeker instanceof Mob mob)) {
            return false;
        }
        // An unbroken veil hides its caster from every mob.
        if (!VEILS.isEmpty()) {
            Veil veil = VEILS.get(target.getUUID());
            // The map is keyed by UUID, but the entry must hold this exact entity object. A new
            // entity object carrying the same UUID does not inherit the veil.
            if (veil != null && veil.entity == target && veil.brokeAt < 0) {
                return true;
            }
        }
        if (LOCKS.isEmpty()) {
            return false;
        }
        // A lock applies only to this mob object, only against its caster's UUID, and only until
        // its end tick.
        Lock lock = LOCKS.get(mob.getUUID());
        return lock != null && lock.mob == mob && lock.caster.equals(target.getUUID())
                && lock.until > mob.level().getGameTime();
    }

    // --- No fall ---

    /** Whether {@code entity} is still shielded from fall damage by Lightspeed Step. */
    public static boolean noFall(LivingEntity entity) {
        if (NO_FALL.isEmpty()) {
            return false;
        }
        Long until = NO_FALL.get(entity.getUUID());
        return until != null && until > entity.level().getGameTime();
    }

    // --- Techniques ---

    /** A burst of light that blinds nearby enemies and makes mobs forget the caster. */
    public static void flash(ServerLevel level, LivingEntity caster, long seed) {
        NightmareLuminMagicConfig.Flash cfg = cfg().Flash;
        Vec3 c = chest(caster);
        double radius = Math.max(1, cfg.radius);
        long now = level.getGameTime();

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                caster.getBoundingBox().inflate(radius + 1), e -> ExplosionBlasts.enemy(caster, e))) {
            if (!ExplosionBlasts.inside(target, c, radius)) {
                continue;
            }
            if (cfg.blindTicks > 0) {
                target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, cfg.blindTicks, 0, false, true, true), caster);
            }
            if (target instanceof Mob mob) {
                drop(mob, caster);
                if (cfg.targetLockTicks > 0) {
                    // One lock per mob. A later flash replaces an earlier lock, including one from
                    // another caster.
                    LOCKS.put(mob.getUUID(), new Lock(mob, caster.getUUID(), now + cfg.targetLockTicks));
                }
            }
            if (target instanceof ServerPlayer player && cfg.screenFlashTicks > 0) {
                // Only players caught in the flash get the screen effect.
                LuminMagicFxPacket.sendTo(player, new LuminMagicFxPacket(1,
                        caster.getId(), player.getId(), c, c, cfg.screenFlashTicks, 1f, 0, seed));
            }
        }

        fx(level, c, new LuminMagicFxPacket(0, caster.getId(), -1, c, c, 0, (float) radius, 0, seed));
        level.playSound(null, c.x, c.y, c.z, SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 1.6f, 1.6f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.2f, 2.0f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.4f, 2.0f);
    }

    /** A directional hit effect of light at {@code at}. */
    public static void hit(ServerLevel level, Vec3 at, Vec3 dir, float scale, long seed) {
        fx(level, at, new LuminMagicFxPacket(2, -1, -1, at, dir, 0, scale, 0, seed));
    }

    // --- Lightspeed Step ---

    /**
     * How far Lightspeed Step can carry {@code caster} from where they stand: up to the configured
     * distance, stopping short of a wall, off a world-border edge, or into a skill-restricted block.
     * {@code null} when there is no room to move.
     */
    @Nullable
    public static Vec3 stepTarget(ServerLevel level, LivingEntity caster) {
        Vec3 dir = caster.getLookAngle().normalize();
        Vec3 start = caster.position();
        AABB box = caster.getBoundingBox();
        double max = Math.max(1, cfg().LightspeedStep.distance);
        Vec3 best = start;
        // Samples every quarter block. The 1e-6 allows for rounding in the running sum so the last
        // sample at max is still tried. With max 8 that is 32 samples. The walk stops at the first
        // blocked sample, so it never hops through a wall.
        for (double d = 0.25; d <= max + 1e-6; d += 0.25) {
            Vec3 p = start.add(dir.scale(d));
            AABB moved = box.move(p.subtract(start));
            if (!level.noCollision(caster, moved) || !level.getWorldBorder().isWithinBounds(moved)
                    || level.getBlockState(BlockPos.containing(p)).is(TensuraBlockTags.SKILL_NOT_TELEPORTABLE)) {
                break;
            }
            best = p;
        }
        // Under one block of travel counts as no room. The check is on squared distance, so 1.0
        // means one block.
        return best.distanceToSqr(start) < 1.0 ? null : best;
    }

    public static boolean step(ServerLevel level, LivingEntity caster, DamageSource source, float damage, long seed) {
        NightmareLuminMagicConfig.LightspeedStep cfg = cfg().LightspeedStep;
        Vec3 best = stepTarget(level, caster);
        if (best == null) {
            return false;   // no room to move
        }

        Vec3 dir = caster.getLookAngle().normalize();
        Vec3 start = caster.position();
        double half = caster.getBbHeight() * 0.5;
        Vec3 from = start.add(0, half, 0);
        Vec3 to = best.add(0, half, 0);

        // Dismount before moving, or the teleport would act on a rider still attached to its
        // vehicle.
        if (caster.isPassenger()) {
            caster.stopRiding();
        }
        // Damage is swept along the path from the old position before the caster moves. Targets
        // are found between from and to, both at half the caster's height.
        for (LivingEntity target : along(level, caster, from, to, Math.max(0, cfg.pathRadius), null)) {
            SplitMagicDamage.hurt(target, source, damage, true);
            hit(level, chest(target), dir, 1.0f, seed + target.getId());
        }

        // Players are moved through their connection so the client's position follows. Other
        // entities move directly.
        if (caster instanceof ServerPlayer player) {
            player.connection.teleport(best.x, best.y, best.z, player.getYRot(), player.getXRot());
        } else {
            caster.teleportTo(best.x, best.y, best.z);
        }
        caster.resetFallDistance();
        Vec3 v = caster.getDeltaMovement();
        // Keep horizontal speed but drop any downward speed, so the caster does not arrive already
        // falling.
        caster.setDeltaMovement(v.x, Math.max(0, v.y), v.z);
        // Flags the velocity change so it is sent to the client.
        caster.hurtMarked = true;
        if (cfg.noFallTicks > 0) {
            NO_FALL.put(caster.getUUID(), level.getGameTime() + cfg.noFallTicks);
        }

        fx(level, from, new LuminMagicFxPacket(3, caster.getId(), -1, from, to, 0, caster.getBbHeight(), 0, seed));
        level.playSound(null, from.x, from.y, from.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0f, 2.0f);
        level.playSound(null, to.x, to.y, to.z, SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.PLAYERS, 1.2f, 1.8f);
        level.playSound(null, to.x, to.y, to.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0f, 2.0f);
        return true;
    }

    // --- Refraction Veil ---

    /** Whether {@code entity} is currently veiled. */
    public static boolean veiled(LivingEntity entity) {
        if (VEILS.isEmpty()) {
            return false;
        }
        Veil veil = VEILS.get(entity.getUUID());
        // Same identity rule as blockTarget: the UUID alone is not enough.
        return veil != null && veil.entity == entity;
    }

    public static void veil(ServerLevel level, LivingEntity caster, long seed) {
        NightmareLuminMagicConfig.RefractionVeil cfg = cfg().RefractionVeil;
        int ticks = Math.max(1, cfg.durationTicks);
        // Recasting replaces the old veil and resets brokeAt. The ambush is clamped to at least 1
        // so a veil never weakens a hit.
        VEILS.put(caster.getUUID(), new Veil(caster, level.getGameTime() + ticks, Math.max(1, cfg.ambushMultiplier)));

        caster.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, ticks, 0, false, false, true));
        dropAround(level, caster, Math.max(1, cfg.dropTargetRadius));

        Vec3 at = caster.position();
        fx(level, at, new LuminMagicFxPacket(4, caster.getId(), -1, at,
                new Vec3(caster.getBbWidth(), caster.getBbHeight(), 0), ticks, cfg.hideEquipment ? 1f : 0f, 0, seed));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.2f, 1.4f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.8f, 1.8f);
    }

    /** End a veil: strip its invisibility and play the reveal. {@code broken} says whether an attack took it. */
    private static void unveil(Veil veil, boolean broken) {
        LivingEntity entity = veil.entity;
        MobEffectInstance invis = entity.getEffect(MobEffects.INVISIBILITY);
        // Strip only an invisibility shaped like the veil's own: not ambient and with hidden
        // particles. Potion or beacon invisibility is left in place.
        if (invis != null && !invis.isVisible() && !invis.isAmbient()) {
            entity.removeEffect(MobEffects.INVISIBILITY);
        }
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 at = entity.position();
        fx(level, at, new LuminMagicFxPacket(5, entity.getId(), -1, at,
                new Vec3(entity.getBbWidth(), entity.getBbHeight(), 0), 0, broken ? 1f : 0f, 0,
                entity.getId() * 31L + level.getGameTime()));
        level.playSound(null, at.x, at.y, at.z, broken ? SoundEvents.AMETHYST_CLUSTER_BREAK : SoundEvents.ILLUSIONER_MIRROR_MOVE,
                SoundSource.PLAYERS, 1.0f, broken ? 1.6f : 0.8f);
    }

    /** Multiply {@code amount} if the attacker strikes out of a veil; the veil breaks on first blood. */
    public static float ambush(LivingEntity victim, DamageSource source, float amount) {
        if (VEILS.isEmpty() || !(source.getEntity() instanceof LivingEntity attacker) || attacker == victim) {
            return amount;
        }
        Veil veil = VEILS.get(attacker.getUUID());
        // A veil left by an earlier entity object with this UUID gives no ambush.
        if (veil == null || veil.entity != attacker) {
            return amount;
        }
        // Every hit landed in the tick the veil broke is ambushed, so a multi-hit attack gets it on each.
        long now = attacker.level().getGameTime();
        // Once brokeAt is set, only hits in that same game tick are multiplied. Every later hit
        // passes through unchanged until tickVeils drops the veil.
        if (veil.brokeAt >= 0 && veil.brokeAt != now) {
            return amount;
        }
        // Recording the tick also ends the mob blindness in blockTarget, which only hides veils
        // with brokeAt below zero.
        veil.brokeAt = now;
        return amount * veil.ambush;
    }

    /** Tick veils: hold the empty-aggro, honour durations, and drop every veil for a caster who is gone. */
    private static void tickVeils(MinecraftServer server) {
        if (VEILS.isEmpty()) {
            return;
        }
        double radius = Math.max(1, cfg().RefractionVeil.dropTargetRadius);
        Iterator<Veil> it = VEILS.values().iterator();
        while (it.hasNext()) {
            Veil veil = it.next();
            LivingEntity entity = veil.entity;
            // Entries belonging to another server's levels are skipped and left for that server's
            // own tick.
            if (!(entity.level() instanceof ServerLevel level) || level.getServer() != server) {
                continue;
            }
            long now = level.getGameTime();
            boolean gone = entity.isRemoved() || !entity.isAlive();
            // Nothing to unveil without a caster; otherwise the veil ends when its time runs out or it broke.
            if (gone || now >= veil.until || (veil.brokeAt >= 0 && now >= veil.brokeAt)) {
                // A broken veil is removed on the first veil tick at or after the break. Multi-hit
                // attacks in that tick are still ambushed because ambush() keeps its own tick
                // check.
                it.remove();
                if (!gone) {
                    unveil(veil, veil.brokeAt >= 0);
                }
                continue;
            }
            if (now % 5 == 0) {
                dropAround(level, entity, radius);
            }
        }
    }

    // --- Light Sword ---

    /** Whether {@code entity} is wielding a light blade that is still burning. */
    public static boolean hasSword(LivingEntity entity) {
        if (SWORDS.isEmpty()) {
            return false;
        }
        Sword sword = SWORDS.get(entity.getUUID());
        // Needs the same entity object and an unexpired time. An expired blade still in the map
        // counts as gone before tickSwords removes it.
        return sword != null && sword.entity == entity && sword.until > entity.level().getGameTime();
    }

    /** Grant or withdraw the blade's extra reach. The modifier never outlives the sword. */
    private static void reach(LivingEntity entity, boolean on) {
        AttributeInstance attribute = entity.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
        if (attribute == null) {
            return;
        }
        boolean has = attribute.getModifier(SWORD_REACH) != null;
        // Only add when absent, so the per-tick re-apply in tickSwords never stacks copies of the
        // modifier.
        if (on && !has) {
            attribute.addTransientModifier(new AttributeModifier(SWORD_REACH, cfg().LightSword.extraReach,
                    AttributeModifier.Operation.ADD_VALUE));
        } else if (!on && has) {
            attribute.removeModifier(SWORD_REACH);
        }
    }

    /** Forge the blade: cooldown starts only when it gives out. */
    public static void startSword(ServerLevel level, LivingEntity entity, ManasSkillInstance instance, int mode, long seed) {
        int ticks = Math.max(1, cfg().LightSword.durationTicks);
        SWORDS.put(entity.getUUID(), new Sword(entity, instance, mode, level.getGameTime() + ticks));
        reach(entity, true);

        Vec3 at = chest(entity);
        fx(level, at, new LuminMagicFxPacket(7, entity.getId(), -1, at, at, ticks, 1f, 0, seed));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0f, 1.8f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.2f, 1.4f);
    }

    /** End the sword for any reason — time ran out, death, unload. Releases the range and starts the cooldown. */
    private static void endSword(Sword sword) {
        LivingEntity entity = sword.entity;
        reach(entity, false);
        sword.instance.setCoolDown(cfg().LightSword.cooldown, sword.mode);
        sword.instance.markDirty();
        if (entity.level() instanceof ServerLevel level) {
            Vec3 at = chest(entity);
            fx(level, at, new LuminMagicFxPacket(8, entity.getId(), -1, at, at, 0, 0, 0, entity.getId()));
            level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.8f, 1.8f);
        }
    }

    /** Only the caster's own melee counts — never the magic the sword itself deals back. */
    private static boolean melee(DamageSource source) {
        return source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO);
    }

    public static void struck(LivingEntity target, DamageSource source, float amount) {
        // Only a direct melee blow counts: the attacker must be the direct entity, so projectiles
        // are excluded, and zero or negative hits are ignored.
        if (SWORDS.isEmpty() || amount <= 0 || !(source.getEntity() instanceof LivingEntity attacker)
                || source.getDirectEntity() != attacker || !melee(source)
                || !(attacker.level() instanceof ServerLevel level)) {
            return;
        }
        Sword sword = SWORDS.get(attacker.getUUID());
        if (sword == null || sword.entity != attacker || sword.until <= level.getGameTime()) {
            return;
        }
        // The extra light is dealt later from tickAll, not inside the hit that reported the melee.
        // A target killed by the melee itself gets no light damage but still anchors the sweep.
        STRIKES.add(new Strike(level, sword, target, amount));
    }

    /** The sword's own light damage source, taken from the skill when it is a luminmagic. */
    private static DamageSource swordSource(Sword sword) {
        if (sword.instance.getSkill() instanceof AbstractLuminMagic magic) {
            return magic.lightSource(sword.instance, sword.entity, sword.mode);
        }
        return sword.entity.damageSources().magic();
    }

    private static void tickStrikes() {
        if (STRIKES.isEmpty()) {
            return;
        }
        // Work on a copy and empty the queue first. Strikes queued while this loop runs are kept
        // for the next tick instead of changing the list being walked. Sword damage is magic, so
        // melee() keeps it from queueing a new strike.
        List<Strike> batch = new ArrayList<>(STRIKES);
        STRIKES.clear();
        NightmareLuminMagicConfig.LightSword cfg = cfg().LightSword;

        for (Strike strike : batch) {
            LivingEntity attacker = strike.sword.entity;
            if (!attacker.isAlive()) {
                continue;
            }
            DamageSource source = swordSource(strike.sword);

            // Extra light damage on the struck target, a fraction of the melee hit.
            if (cfg.lightFraction > 0 && strike.target.isAlive()) {
                SplitMagicDamage.hurt(strike.target, source, strike.amount * cfg.lightFraction, true);
            }

            // The swing's plane is the horizontal component of the look vector, so looking down
            // does not fold it into the ground.
            Vec3 look = attacker.getLookAngle();
            Vec3 flat = new Vec3(look.x, 0, look.z);
            // Looking almost straight up or down leaves almost no horizontal part, so the raw look
            // vector is used instead.
            Vec3 dir = flat.lengthSqr() < 1.0e-4 ? look.normalize() : flat.normalize();

            Vec3 from = chest(strike.target);
            Vec3 to = from.add(dir.scale(Math.max(0.5, cfg.sweepLength)));

            // A swing does not continue through a wall.
            BlockHitResult wall = strike.level.clip(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, attacker));
            if (wall.getType() != HitResult.Type.MISS) {
                to = wall.getLocation();
            }

            if (cfg.sweepFraction > 0) {
                for (LivingEntity other : along(strike.level, attacker, from, to,
                        Math.max(0.1, cfg.sweepWidth), strike.target)) {
                    SplitMagicDamage.hurt(other, source, strike.amount * cfg.sweepFraction, true);
                    hit(strike.level, chest(other), dir, 0.8f, other.getId() * 13L + strike.level.getGameTime());
                }
            }

            fx(strike.level, from, new LuminMagicFxPacket(9, attacker.getId(),
                    strike.target.getId(), from, to, 0, (float) Math.max(0.1, cfg.sweepWidth), 0,
                    strike.target.getId() * 7L + strike.level.getGameTime()));
            strike.level.playSound(null, from.x, from.y, from.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.9f, 1.6f);
            strike.level.playSound(null, from.x, from.y, from.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0f, 1.8f);
        }
    }

    private static void tickSwords(MinecraftServer server) {
        if (SWORDS.isEmpty()) {
            return;
        }
        Iterator<Sword> it = SWORDS.values().iterator();
        while (it.hasNext()) {
            Sword sword = it.next();
            LivingEntity entity = sword.entity;
            if (entity.level().getServer() != server) {
                continue;
            }
            long now = entity.level().getGameTime();
            // Dying or leaving the world ends the sword too.
            if (entity.isRemoved() || !entity.isAlive() || now >= sword.until) {
                it.remove();
                // Removed from the map before ending, so the cooldown and reach removal happen
                // once per sword.
                endSword(sword);
                continue;
            }
            // Re-apply the reach in case the modifier was lost.
            reach(entity, true);
            if (now % 20 == 0) {
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 0.35f, 1.9f);
            }
        }
    }

    // --- Spearhead ---

    /** Detonate light at {@code at}: damage and a flash, sparing {@code impaled}. */
    public static void spearBurst(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 at,
                                  @Nullable LivingEntity impaled, float damage, double radius, double knockback, long seed) {
        double r = Math.max(0.5, radius);
        // The impaled entity is excluded from the blast. The radius never falls below half a
        // block.
        SplitMagicDamage.blast(level, caster, at, r, damage, source, knockback, e -> e != impaled);
        fx(level, at, new LuminMagicFxPacket(6, caster.getId(),
                impaled == null ? -1 : impaled.getId(), at, at, 0, (float) r, 0, seed));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.2f, 1.7f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 1.6f, 1.2f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.0f, 2.0f);
    }

    // --- Jewel Rain ---

    public static void startRain(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 center, float damage, long seed) {
        NightmareLuminMagicConfig.JewelRain cfg = cfg().JewelRain;
        long now = level.getGameTime();
        int ticks = Math.max(1, cfg.durationTicks);
        RAINS.add(new Rain(level, caster, source, center, damage, now + ticks, now + Math.max(1, cfg.hitInterval)));

        fx(level, center, new LuminMagicFxPacket(10, caster.getId(), -1, center, center,
                ticks, (float) Math.max(1, cfg.radius), 0, seed));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 2.5f, 1.6f);
        level.playSound(null, center.x, center.y, center.z, TensuraSoundEvents.CAST_LIGHT.get(), TensuraSkill.ABILITY_SOUND, 2.0f, 1.0f);
    }

    /** A target is struck only while it is actually under a stone: column-bounded, not sphere-bounded. */
    private static boolean inColumn(LivingEntity target, Vec3 c, double radius, double below, double above) {
        double dx = target.getX() - c.x;
        double dz = target.getZ() - c.z;
        // The radius is widened by half the body width. For example, radius 3 and width 0.6 give a
        // reach of 3.3, so a target at dx 3, dz 1 (10 ≤ 10.89) is struck.
        double reach = radius + target.getBbWidth() * 0.5;
        return dx * dx + dz * dz <= reach * reach
                && target.getY() + target.getBbHeight() >= c.y - below
                && target.getY() <= c.y + above;
    }

    private static void tickRains(MinecraftServer server) {
        if (RAINS.isEmpty()) {
            return;
        }
        NightmareLuminMagicConfig.JewelRain cfg = cfg().JewelRain;
        double radius = Math.max(1, cfg.radius);
        int max = Math.max(0, cfg.maxHitsPerTarget);

        Iterator<Rain> it = RAINS.iterator();
        while (it.hasNext()) {
            Rain rain = it.next();
            ServerLevel level = rain.level;
            if (level.getServer() != server) {
                continue;
            }
            long now = level.getGameTime();
            // The rain ends once its time is up, or once its caster is dead and removed.
            if (now > rain.until || (!rain.caster.isAlive() && rain.caster.isRemoved())) {
                // The end check uses strictly greater, so the tick equal to until still runs. A
                // caster who is dead but not yet removed keeps the rain going.
                it.remove();
                continue;
            }
            Vec3 c = rain.center;

            if (now >= rain.nextWave) {
                // Advance from the scheduled wave, not from now, so waves keep their rhythm. After
                // a lag, at most one wave fires per tick until the schedule catches up.
                rain.nextWave += Math.max(1, cfg.hitInterval);
                // The broad-phase box matches inColumn's limits, 4 below and 14 above, with one
                // extra block sideways for body width.
                AABB box = new AABB(c.x - radius - 1, c.y - 4, c.z - radius - 1, c.x + radius + 1, c.y + 14, c.z + radius + 1);
                for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                        e -> ExplosionBlasts.enemy(rain.caster, e))) {
                    if (!inColumn(target, c, radius, 4, 14)) {
                        continue;
                    }
                    // Hits are counted per rain by entity id. A maxHitsPerTarget of 0 means no one
                    // is ever struck.
                    int count = rain.hits.getOrDefault(target.getId(), 0);
                    if (count >= max) {
                        continue;
                    }
                    rain.hits.put(target.getId(), count + 1);
                    SplitMagicDamage.hurt(target, rain.source, rain.damage, true);
                }
            }

            // Scattered chimes around the centre every few ticks.
            if (now % 3 == 0) {
                double ang = level.getRandom().nextDouble() * Math.PI * 2;
                double dist = level.getRandom().nextDouble() * radius;
                level.playSound(null, c.x + Math.cos(ang) * dist, c.y, c.z + Math.sin(ang) * dist,
                        SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 0.9f, 1.4f + level.getRandom().nextFloat() * 0.6f);
            }
        }
    }

    // --- Daybreak ---

    public static void startDawn(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 center, float damage, long seed) {
        NightmareLuminMagicConfig.Daybreak cfg = cfg().Daybreak;
        long now = level.getGameTime();
        int ticks = Math.max(1, cfg.durationTicks);
        // The first pulse is due on the creation tick, so the first area of light comes on the
        // first dawn tick.
        DAWNS.add(new Dawn(level, caster, source, center, damage, now + ticks, now));

        fx(level, center, new LuminMagicFxPacket(11, caster.getId(), -1, center, center,
                ticks, (float) Math.max(1, cfg.radius), 0, seed));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 3.0f, 0.8f);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 2.0f, 0.6f);
        level.playSound(null, center.x, center.y, center.z, TensuraSoundEvents.CAST_LIGHT.get(), TensuraSkill.ABILITY_SOUND, 2.5f, 0.8f);
    }

    /** One pulse of the rite: burn the enemy, restore the ally. No knockback. */
    private static void pulse(Dawn dawn, NightmareLuminMagicConfig.Daybreak cfg) {
        double radius = Math.max(1, cfg.radius);
        Vec3 c = dawn.center;
        // The column reaches 4 blocks below the centre and radius blocks above, the same limits
        // given to inColumn below.
        AABB box = new AABB(c.x - radius - 1, c.y - 4, c.z - radius - 1, c.x + radius + 1, c.y + radius + 1, c.z + radius + 1);
        // Seconds converted to ticks. Negative values become 0, which disables the burn.
        int burn = Math.max(0, cfg.burnSeconds) * 20;
        for (LivingEntity target : dawn.level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && !e.isSpectator())) {
            if (!inColumn(target, c, radius, 4, radius)) {
                continue;
            }
            // Allies are tested first and never damaged. Any other living, non-spectator entity in
            // the column is hurt, not only those ExplosionBlasts calls enemies.
            if (ExplosionBlasts.ally(dawn.caster, target)) {
                // Fifty ticks outlasts the twenty-tick pulse gap, so regeneration stays unbroken
                // while an ally remains inside.
                target.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 50,
                        Math.max(0, cfg.regenerationAmplifier), true, true, true), dawn.caster);
                continue;
            }

            boolean dark = dark(target);
            // The dark multiplier is clamped to at least 1, so dark targets never take less than
            // others.
            float damage = dawn.damage * (dark ? Math.max(1, cfg.darkMultiplier) : 1);
            SplitMagicDamage.hurt(target, dawn.source, damage, true);
            if (dark && burn > 0 && !target.fireImmune()) {
                // Keep whichever burn is longer, so a pulse never shortens an existing fire.
                target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), burn));
            }
            if (dark) {
                hit(dawn.level, chest(target), new Vec3(0, 1, 0), 1.2f, target.getId() * 17L + dawn.level.getGameTime());
            }
        }
    }

    private static void tickDawns(MinecraftServer server) {
        if (DAWNS.isEmpty()) {
            return;
        }
        NightmareLuminMagicConfig.Daybreak cfg = cfg().Daybreak;
        Iterator<Dawn> it = DAWNS.iterator();
        while (it.hasNext()) {
            Dawn dawn = it.next();
            ServerLevel level = dawn.level;
            if (level.getServer() != server) {
                continue;
            }
            long now = level.getGameTime();
            if (now >= dawn.until) {
                it.remove();
                Vec3 c = dawn.center;
                level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 2.0f, 0.7f);
                continue;
            }
            if (now >= dawn.nextPulse) {
                // Once a second at 20 ticks per second, scheduled from the last pulse rather than
                // from now.
                dawn.nextPulse += 20;
                pulse(dawn, cfg);
            }
            if (now % 40 == 0) {
                Vec3 c = dawn.center;
                level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 2.0f, 1.2f);
            }
        }
    }

    private static void tickLocks(MinecraftServer server) {
        if (!LOCKS.isEmpty()) {
            Iterator<Lock> it = LOCKS.values().iterator();
            while (it.hasNext()) {
                Lock lock = it.next();
                Mob mob = lock.mob;
                if (!(mob.level().getServer() == server)) {
                    continue;
                }
                if (mob.isRemoved() || !mob.isAlive() || mob.level().getGameTime() >= lock.until) {
                    it.remove();
                    continue;
                }
                // Re-assert the indifference: the AI will try to pick the caster back up otherwise.
                LivingEntity target = mob.getTarget();
                // Only a target that is the locked caster is dropped. The mob may still fight
                // anything else.
                if (target != null && target.getUUID().equals(lock.caster)) {
                    drop(mob, target);
                }
            }
        }
        if (!NO_FALL.isEmpty()) {
            long now = server.overworld().getGameTime();
            // Expired entries are pruned against the overworld's clock. noFall() reads the
            // entity's own level.
            NO_FALL.values().removeIf(until -> until <= now);
        }
    }

    public static void tickAll(MinecraftServer server) {
        // Strikes queued during the previous tick resolve first, before veils, swords and the
        // other effects are updated.
        tickStrikes();
        tickVeils(server);
        tickSwords(server);
        tickRains(server);
        tickDawns(server);
        tickLocks(server);
    }

    // --- Cleanup ---
    public static void clear() {
        // Only the reach modifier lives on the entity, so it is the one thing undone here. No
        // cooldown is set and no reveal plays.
        for (Sword sword : SWORDS.values()) {
            reach(sword.entity, false);
        }
        SWORDS.clear();
        STRIKES.clear();
        VEILS.clear();
        LOCKS.clear();
        NO_FALL.clear();
        RAINS.clear();
        DAWNS.clear();
    }
}
