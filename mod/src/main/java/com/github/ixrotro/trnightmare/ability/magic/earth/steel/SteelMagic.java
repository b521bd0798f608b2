/*
 * Runs the server-side timing and hit logic for the Steel Magic spells: start methods queue
 * effects into static lists or maps keyed by entity UUID, and tickAll advances every queue once
 * per server tick, dealing damage, applying effects, playing sounds and sending effect packets.
 * Each ticker skips entries whose level belongs to another server, removes entries that have
 * expired or whose caster has died, and evaluates its shape test (cone, arc, wedge or disc)
 * against the entities near the effect. tickTracked runs first and turns sword, scales, heat and
 * charge state into a bitmask that goes to clients when it changes. Config values are read fresh
 * on every tick, so edits take effect on running effects.
 */
package com.github.ixrotro.trnightmare.ability.magic.earth.steel;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.ability.magic.dualdragon.DualDragon;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSteelMagicConfig;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonSlayerOrigin;
import com.github.ixrotro.trnightmare.network.play2client.SteelMagicFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.magic.EarthMagics;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * Shared server-side machinery for the Steel Magic spells: pending and ongoing
 * effects (roar, swing, spikes, thorn field, blade rain, demon logs, iron
 * sword), the heat/charge state, and the state bitmask sent to clients.
 */
public final class SteelMagic {
    /** ADD_VALUE modifier id added to entity interaction range while Iron Dragon's Sword is active. */
    public static final ResourceLocation SWORD_REACH = ResourceLocation.fromNamespaceAndPath("trnightmare", "iron_dragon_sword_reach");

    /**
     * The four armour slots that shredArmor damages, in head-to-feet order; hand slots are left
     * out.
     */
    private static final EquipmentSlot[] ARMOR = { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };

    // ---- Server-side state ----
    private static final Map<UUID, Sword> SWORDS = new HashMap<>();
    /** Entity → game tick until which Heat Aura is active. */
    private static final Map<UUID, Long> HOT = new HashMap<>();
    /** Entity → game tick of the last charge update. */
    private static final Map<UUID, Long> CHARGING = new HashMap<>();
    /**
     * Entities whose state bitmask is being watched, keyed by UUID. An entry is removed as soon as
     * its bits read zero, so any state writer that needs clients updated must call track again.
     */
    private static final Map<UUID, Tracked> TRACKED = new HashMap<>();
    /**
     * Roars in progress; startRoar keeps at most one per caster.
     */
    private static final List<Roar> ROARS = new ArrayList<>();

    /** Let go: stop the caster's roar started by {@code skill}. */
    public static void stopRoar(LivingEntity caster, ManasSkill skill) {
        // A roar here does not record its skill, so every roar of the caster stops.
        ROARS.removeIf(roar -> roar.caster() == caster);
    }
    /**
     * Each list below is appended to by its start method and drained by the matching tick method
     * through its iterator. Entries are never indexed by caster, so finding one means scanning the
     * list.
     */
    private static final List<Swing> SWINGS = new ArrayList<>();
    private static final List<Spike> SPIKES = new ArrayList<>();
    private static final List<Field> FIELDS = new ArrayList<>();
    private static final List<Rain> RAINS = new ArrayList<>();
    private static final List<Logs> LOGS = new ArrayList<>();

    private SteelMagic() {}

    // ---- Effect records ----
    private static final class Logs {
        /**
         * The origin and forward direction are fixed at cast time, so the wedge does not follow
         * the caster afterwards.
         */
        final ServerLevel level; final DragonSlayerKit.Striker striker;
        final Vec3 origin; final Vec3 forward; final long start;
        /**
         * Damage already dealt per entity id across the eruption pulses, used to cap each target
         * at totalDamage.
         */
        final Map<Integer, Float> dealt = new HashMap<>();
        Logs(ServerLevel level, DragonSlayerKit.Striker striker, Vec3 origin, Vec3 forward, long start) {
            this.level = level; this.striker = striker; this.origin = origin; this.forward = forward; this.start = start;
        }
    }

    private static NightmareSteelMagicConfig cfg() { return NightmareSteelMagicConfig.get(); }

    /** Last state bitmask sent to clients for an entity. */
    private static final class Tracked {
        final LivingEntity entity;
        /**
         * Bits last sent to clients; zero for a new entry, so the first non-zero state always
         * differs and is sent.
         */
        int bits;
        Tracked(LivingEntity entity) { this.entity = entity; }
    }

    /** Active Iron Dragon's Sword: the cooldown is applied to the instance when it ends. */
    private record Sword(LivingEntity entity, ManasSkillInstance instance, int mode, long until, double multiplier) {}

    /** Iron Dragon's Roar in progress. */
    private record Roar(ServerLevel level, LivingEntity caster, DamageSource source, long start, float damage) {}

    /** Iron God's Sword swing in progress. */
    private static final class Swing {
        final ServerLevel level; final LivingEntity caster; final DamageSource source; final long start;
        /**
         * Horizontal facing captured at the start, so the arc does not turn with the caster
         * mid-swing.
         */
        final Vec3 forward;
        /**
         * Ids of entities already hit by this swing; each target takes damage at most once per
         * swing.
         */
        final List<Integer> struck = new ArrayList<>();
        Swing(ServerLevel l, LivingEntity c, DamageSource s, long st, Vec3 f) {
            level = l; caster = c; source = s; start = st; forward = f;
        }
    }

    /** Steel spike in flight, landing at the given tick. */
    private record Spike(ServerLevel level, LivingEntity caster, DamageSource source, @Nullable LivingEntity target,
            long lands, float damage, Vec3 end) {}

    /** Steel Thorn Field in place until the given tick. */
    private record Field(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 center, long until) {}

    /** Blade Rain in progress. */
    private static final class Rain {
        final ServerLevel level; final LivingEntity caster; final DamageSource source;
        /**
         * Parallel arrays indexed by sword number: drop tick, ground point, whether the falling
         * effect was sent, and whether it has landed.
         */
        final long[] drops; final Vec3[] points; final boolean[] dropped, landed;
        /**
         * Hit count per entity id across all swords of this rain, checked against
         * maxHitsPerTarget.
         */
        final Map<Integer, Integer> hits = new HashMap<>();
        /**
         * Base seed for the client effects; each sword's packet derives its own seed from it and
         * the sword index.
         */
        final long seed;
        Rain(ServerLevel l, LivingEntity c, DamageSource s, long[] drops, Vec3[] points, long assetSeed) {
            level = l; caster = c; source = s; this.drops = drops; this.points = points;
            this.dropped = new boolean[drops.length]; this.landed = new boolean[drops.length];
            seed = assetSeed;
        }
    }

    // ---- Queries / state writers ----

    /** Every spell in this family. */
    public static List<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        // knowsSteel walks this list, so a spell left out here is not counted as Steel knowledge.
        return List.of(EarthMagics.IRON_DRAGON_ROAR, EarthMagics.IRON_DRAGON_CLUB,
                EarthMagics.IRON_DRAGON_SWORD, EarthMagics.IRON_DRAGON_SCALES,
                EarthMagics.IRON_GOD_SWORD, EarthMagics.STEEL_SPIKE_VOLLEY,
                EarthMagics.STEEL_THORN_FIELD, EarthMagics.BLADE_RAIN,
                EarthMagics.IRON_DRAGON_FORCE, EarthMagics.DEMON_LOGS_STEEL_SHARDS);
    }

    /**
     * True when Iron Dragon Appetite is learned, or, if the config allows it,
     * when an entity without a dragon slayer origin knows any steel spell.
     */
    public static boolean knowsAppetite(LivingEntity entity) {
        if (DragonSlayerKit.learned(entity, EarthMagics.IRON_DRAGON_APPETITE)) {
            return true;
        }
        // The fallback applies only when the config flag is on, the entity has no dragon slayer
        // origin, and it knows at least one spell from spells().
        return cfg().Appetite.legacySteelFallback && !DragonSlayerOrigin.hasOrigin(entity) && knowsSteel(entity);
    }

    /** True while Iron Dragon Force is toggled on. */
    public static boolean forced(LivingEntity entity) {
        return DragonSlayerKit.toggled(entity, EarthMagics.IRON_DRAGON_FORCE);
    }

    /** True when the entity has any Steel Magic spell with non-negative mastery. */
    public static boolean knowsSteel(LivingEntity entity) {
        // Holders that are not yet bound are skipped rather than resolved, so calling this before
        // registration completes returns false instead of failing.
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        for (var holder : spells()) {
            if (!holder.isBound()) continue;
            ManasSkillInstance instance = storage.getSkill(holder.get()).orElse(null);
            if (instance != null && instance.getMastery() >= 0.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same ally/enemy rule as the explosion blasts, so both families pick the same
     * targets.
     */
    public static boolean enemy(LivingEntity caster, LivingEntity target) {
        return ExplosionBlasts.enemy(caster, target);
    }

    /** Split physical/magical damage. */
    public static boolean hurt(LivingEntity target, DamageSource source, float damage) {
        // The trailing true is passed on to SplitMagicDamage.hurt unchanged; every Steel hit in
        // this class goes through here.
        return SplitMagicDamage.hurt(target, source, damage, true);
    }

    /**
     * Horizontal push along {@code dir}, scaled by knockback resistance, with a
     * small upward lift. Targets tagged as not force-movable are left alone.
     */
    public static void pushAlong(LivingEntity target, Vec3 dir, double strength) {
        if (strength <= 0 || !target.isAlive() || target.getType().is(TensuraEntityTags.NO_FORCED_MOVE)) return;
        // The vertical part of dir is ignored; lift comes only from the fixed 0.2 factor below.
        Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
        // With a direction this close to vertical the push would be meaningless, so it falls back
        // to +X.
        if (flat.lengthSqr() < 1.0e-4) flat = new Vec3(1.0, 0.0, 0.0);
        // Example: resistance 0.6 gives a factor of 0.4, so strength 1.5 pushes 0.6 horizontally
        // and lifts 0.2*1.5*0.4 = 0.12; full resistance or more gives zero.
        double resistance = Math.max(0.0, 1.0 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        Vec3 v = flat.normalize().scale(strength * resistance);
        target.push(v.x, 0.2 * strength * resistance, v.z);
        // Flags the entity so the velocity change is sent to clients.
        target.hurtMarked = true;
    }

    /**
     * Damages every damageable worn armour piece by amount durability points; amount zero or less
     * does nothing.
     */
    public static void shredArmor(LivingEntity target, int amount) {
        if (amount <= 0) return;
        for (EquipmentSlot slot : ARMOR) {
            ItemStack armor = target.getItemBySlot(slot);
            if (!armor.isEmpty() && armor.isDamageableItem())
                armor.hurtAndBreak(amount, target, slot);
        }
    }

    /** Sends a one-shot effect packet to nearby clients. */
    public static void fx(ServerLevel level, Vec3 at, SteelMagicFxPacket payload) {
        SteelMagicFxPacket.send(level, at, payload);
    }

    /** Steel impact burst effect (kind 4). */
    public static void impact(ServerLevel level, Vec3 at, float scale, int shape, long seed) {
        // Kind 4 with -1 for both entity ids, meaning the burst is bound to no entity; start and
        // end are the same point.
        fx(level, at, new SteelMagicFxPacket(4, -1, -1,
                at, at, shape, scale, seed));
    }

    /** Loud anvil clang at a point. */
    public static void clang(ServerLevel level, Vec3 at, float volume, float pitch) {
        // A null player makes the sound go to every nearby player, the caster included.
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, volume, pitch);
    }

    /** Clips from {@code up} above to {@code down} below the point; returns the point itself on a miss. */
    public static Vec3 ground(ServerLevel level, Vec3 at, double up, double down) {
        Vec3 high = at.add(0.0, up, 0.0);
        // A collider-only clip that ignores fluids, so water surfaces do not count as ground.
        BlockHitResult hit = level.clip(new ClipContext(high, at.add(0.0, -down, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        return hit.getType() == HitResult.Type.MISS ? at : hit.getLocation();
    }

    /**
     * Aim point: the targeted entity (or a mob's current target in range),
     * otherwise the block hit along the look vector, dropped to the ground.
     */
    public static Vec3 aimPoint(ServerLevel level, LivingEntity caster, double range) {
        // Entity picking comes first; the numeric flags are passed on to ObjectSelectionHelper as
        // they stand.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, caster, range, 1.5, true, true, true);
        // Mobs usually have no look-based target, so their AI target is used instead, but only if
        // it is within range.
        if (target == null && caster instanceof Mob mob && mob.getTarget() != null
                && mob.distanceTo(mob.getTarget()) <= range) {
            target = mob.getTarget();
        }
        Vec3 point;
        if (target != null) {
            point = target.position();
        } else {
            Vec3 eye = caster.getEyePosition();
            Vec3 dest = eye.add(caster.getLookAngle().scale(range));
            // This clip uses the caster as collision context, unlike ground, which uses an empty
            // one.
            var hit = level.clip(new net.minecraft.world.level.ClipContext(eye, dest,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, caster));
            // On a miss the point is the far end of the look ray, which ground then tries to drop
            // to a surface within 24 blocks below.
            point = hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? dest : hit.getLocation();
        }
        return ground(level, point, 1.0, 24.0);
    }

    /**
     * Horizontal facing. A near-vertical look vector has no useful x/z
     * component, so the yaw supplies the fallback.
     */
    public static Vec3 flatForward(LivingEntity caster) {
        Vec3 look = caster.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        if (flat.lengthSqr() < 1.0e-4) {
            // Negative sine and positive cosine of yaw give the standard horizontal facing for a
            // Minecraft entity rotation.
            float yaw = caster.getYRot() * Mth.DEG_TO_RAD;
            flat = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
        }
        return flat.normalize();
    }

    public static void track(LivingEntity entity) {
        // computeIfAbsent keeps the existing entry and its last sent bits, so a repeated call does
        // not cause a resend.
        TRACKED.computeIfAbsent(entity.getUUID(), uuid -> new Tracked(entity));
    }

    public static void charge(LivingEntity entity) {
        // Stores the tick of the latest charge call; bits treats charging as active for 3 ticks
        // after it, so callers must call this every tick or two to keep bit 8 set.
        CHARGING.put(entity.getUUID(), entity.level().getGameTime());
        track(entity);
    }

    /**
     * The entity stays tracked; its bits drop on the next tick unless something else keeps them
     * set.
     */
    public static void stopCharge(LivingEntity entity) {
        CHARGING.remove(entity.getUUID());
    }

    /**
     * Iron Dragon Force counts as scales even when the Scales skill itself is not toggled.
     */
    public static boolean scaled(LivingEntity entity) {
        return scalesToggled(entity) || forced(entity);
    }

    public static boolean scalesToggled(LivingEntity entity) {
        if (!EarthMagics.IRON_DRAGON_SCALES.isBound()) {
            return false;
        }
        return SkillAPI.getSkillsFrom(entity)
                .getSkill(EarthMagics.IRON_DRAGON_SCALES.get())
                .map(ManasSkillInstance::isToggled)
                .orElse(false);
    }

    public static boolean hot(LivingEntity entity) {
        Long until = HOT.get(entity.getUUID());
        // The stored tick is exclusive: heat ends on the tick equal to the stored value.
        return until != null && until > entity.level().getGameTime();
    }

    /** Apply or refresh Heat Aura and report whether it was not already active. */
    public static boolean heat(LivingEntity entity, int ticks) {
        boolean was = hot(entity);
        // Always overwrites, so a shorter refresh can shorten an active aura.
        HOT.put(entity.getUUID(), entity.level().getGameTime() + ticks);
        track(entity);
        return !was;
    }

    public static @Nullable Double swordMultiplier(LivingEntity entity) {
        Sword sword = SWORDS.get(entity.getUUID());
        // Null means no active sword; the expiry tick is checked here too, because the entry
        // itself is only removed later by tickSwords.
        return sword != null && sword.until() > entity.level().getGameTime() ? sword.multiplier() : null;
    }

    private static boolean swinging(LivingEntity entity) {
        // A linear scan of SWINGS, run once per tracked entity per tick.
        for (Swing swing : SWINGS) {
            if (swing.caster == entity) return true;
        }
        return false;
    }

    /** State bits: 1 sword, 2 scales, 4 heat (with scales), 8 charging or swinging. */
    private static int bits(LivingEntity entity) {
        // Example: an active sword plus toggled scales plus heat gives 1|2|4 = 7; heat without
        // scales or Force contributes nothing.
        long now = entity.level().getGameTime();
        int bits = 0;
        if (swordMultiplier(entity) != null) bits |= 1;
        if (scaled(entity)) {
            bits |= 2;
            if (hot(entity)) bits |= 4;
        }
        Long charged = CHARGING.get(entity.getUUID());
        // The 3-tick window bridges gaps between charge calls; a swing sets bit 8 until tickSwings
        // drops it, up to 6 ticks after it ends.
        if ((charged != null && now - charged <= 3) || swinging(entity)) {
            bits |= 8;
        }
        return bits;
    }

    public static void startSword(LivingEntity entity, ManasSkillInstance instance, int mode, int ticks, double multiplier) {
        // Replaces any sword already running for the entity; the replaced instance gets no
        // cooldown from tickSwords.
        SWORDS.put(entity.getUUID(), new Sword(entity, instance, mode, entity.level().getGameTime() + ticks, multiplier));
        track(entity);
    }

    /**
     * Adds or removes the reach modifier only when its presence differs from on, so repeated calls
     * each tick change nothing.
     */
    private static void reach(LivingEntity entity, boolean on) {
        AttributeInstance attribute = entity.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
        if (attribute == null) return;
        boolean has = attribute.getModifier(SWORD_REACH) != null;
        if (on && !has) {
            // Transient, so the modifier is not saved with the entity.
            attribute.addTransientModifier(new AttributeModifier(
                    SWORD_REACH, cfg().IronDragonSword.extraReach, AttributeModifier.Operation.ADD_VALUE));
        } else if (!on && has) {
            attribute.removeModifier(SWORD_REACH);
        }
    }

    public static void startRoar(ServerLevel level, LivingEntity caster, DamageSource source, float damage) {
        // A new roar replaces the caster's running one instead of stacking pulses.
        ROARS.removeIf(roar -> roar.caster() == caster);
        ROARS.add(new Roar(level, caster, source, level.getGameTime(), damage));
    }

    public static void startSwing(ServerLevel level, LivingEntity caster, DamageSource source) {
        // Tracked so bit 8 is raised while the swing is running.
        SWINGS.add(new Swing(level, caster, source, level.getGameTime(), flatForward(caster)));
        track(caster);
    }

    public static void launchSpike(
            ServerLevel level, LivingEntity caster, DamageSource source, @Nullable LivingEntity target,
            int flight, float damage, Vec3 end) {
        // Flight is forced to at least one tick, so the spike never lands on the same tick it is
        // launched.
        SPIKES.add(new Spike(
                level, caster, source, target, level.getGameTime() + Math.max(1, flight), damage, end));
    }

    public static void startField(
            ServerLevel level, LivingEntity caster, DamageSource source, Vec3 center, int ticks) {
        // The field is centred on a fixed point and does not move with the caster.
        FIELDS.add(new Field(level, caster, source, center, level.getGameTime() + ticks));
    }

    public static void startRain(
            ServerLevel level, LivingEntity caster, DamageSource source, Vec3 center, long seed) {
        NightmareSteelMagicConfig.BladeRain cfg = cfg().BladeRain;
        // At least one sword even if the config says zero or less.
        int count = Math.max(1, cfg.swords);
        // The same seed gives the same drop times and points, and is also stored for the client
        // effects.
        RandomSource random = RandomSource.create(seed);
        long now = level.getGameTime();
        long[] drops = new long[count];
        Vec3[] points = new Vec3[count];
        for (int i = 0; i < count; i++) {
            // Drops are spread evenly over the duration plus 0 to 2 ticks of jitter; with 10
            // swords and 40 ticks, sword 3 drops at now + floor(3*40/10) = now + 12, plus jitter.
            drops[i] = now + (long) Math.floor((double) i * Math.max(1, cfg.durationTicks) / count)
                    + random.nextInt(3);
            double angle = random.nextDouble() * 6.2831855F;
            // Taking the square root of the random value spreads points evenly over the disc area
            // instead of bunching them at the centre.
            double distance = Math.sqrt(random.nextDouble()) * cfg.radius;
            Vec3 horizontal = center.add(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance);
            // Each point is dropped to the ground from 4 blocks above to 10 below; on a miss it
            // stays at the centre's height.
            points[i] = ground(level, horizontal, 4.0, 10.0);
        }
        RAINS.add(new Rain(level, caster, source, drops, points, seed));
    }

    /**
     * Cone test against the target's hit box: the allowed distance from the
     * axis grows with the half angle and includes half the target's width.
     */
    public static boolean inCone(LivingEntity target, Vec3 origin, Vec3 forward, double length, double angleDegrees) {
        Vec3 center = target.getBoundingBox().getCenter();
        Vec3 rel = center.subtract(origin);
        // Forward is expected to be a unit vector; along is then the distance along the axis.
        double along = rel.dot(forward);
        // A little room behind the origin, and half the target's width beyond the tip, so hit
        // boxes touching the edge still count.
        if (along < -0.5 || along > length + target.getBbWidth() * 0.5) return false;
        // Example: a 30 degree half angle at along 4 allows 0.6 + 4*tan(30 degrees), about 2.91
        // blocks from the axis, plus half the target's width.
        double allowed = 0.6 + Math.max(0.0, along) * Math.tan(Math.toRadians(angleDegrees));
        double distance = rel.subtract(forward.scale(along)).length();
        return distance <= allowed + target.getBbWidth() * 0.5;
    }

    public static void tickAll(MinecraftServer server) {
        // Tracked state is read before the other tickers remove their entries, so sends for a tick
        // reflect the state left by the previous tick.
        tickTracked(server);
        tickSwords(server);
        tickRoars(server);
        tickSwings(server);
        tickSpikes(server);
        tickFields(server);
        tickRains(server);
        tickLogs(server);
    }

    public static void startLogs(ServerLevel level, DragonSlayerKit.Striker striker, Vec3 origin, Vec3 forward) {
        // Origin and forward are stored as given and never updated from the striker.
        LOGS.add(new Logs(level, striker, origin, forward, level.getGameTime()));
    }

    /** How far the logs reach at the given age; full length after half the eruption time. */
    private static double logsFront(NightmareSteelMagicConfig.DemonLogs cfg, long age) {
        // reach is half the eruption time, at least 1 tick.
        double reach = Math.max(1.0, Math.max(1, cfg.eruptTicks) * 0.5);
        // Adding one pulse to age means even the first pulse shows some length. Example:
        // eruptTicks 20, pulseTicks 4, length 10 gives reach 10 and fronts of 4, 8, 10, 10, 10 at
        // ages 0, 4, 8, 12, 16.
        return cfg.length * Math.min(1.0, (age + Math.max(1, cfg.pulseTicks)) / reach);
    }

    /** Applies bleeding unless an equal or stronger bleed with at least half the duration is already active. */
    private static void bleed(LivingEntity target, LivingEntity caster, NightmareSteelMagicConfig.DemonLogs logs) {
        if (logs.bleedTicks <= 0 || !target.isAlive()) return;
        MobEffectInstance current = target.getEffect(NightmareMobEffects.BLEEDING);
        // Example: with bleedTicks 100 and amplifier 1, an active level 1 bleed with 60 ticks left
        // is kept, while one with 40 ticks left is replaced.
        if (current != null && current.getAmplifier() >= logs.bleedAmplifier
                && current.getDuration() >= logs.bleedTicks / 2) return;
        // A negative configured amplifier is raised to 0 here, but the check above still compares
        // against the raw value.
        target.addEffect(new MobEffectInstance(NightmareMobEffects.BLEEDING,
                logs.bleedTicks, Math.max(0, logs.bleedAmplifier), false, true, true), caster);
    }

    private static void tickLogs(MinecraftServer server) {
        if (LOGS.isEmpty()) return;
        NightmareSteelMagicConfig.DemonLogs cfg = cfg().DemonLogs;
        int erupt = Math.max(1, cfg.eruptTicks);
        int pulse = Math.max(1, cfg.pulseTicks);
        int field = Math.max(0, cfg.fieldSeconds) * 20;
        // Half angle clamped by DragonSlayerKit, turned into a tangent once per tick for inLogs.
        double tan = Math.tan(Math.toRadians(DragonSlayerKit.clampCone(cfg.coneDegrees)));
        // Total damage is split across the pulses that reach full length.
        int full = 0;
        // With the example above, full is 3 (ages 8, 12, 16), so each pulse deals a third of
        // totalDamage.
        for (long a = 0; a < erupt; a += pulse) if (logsFront(cfg, a) >= cfg.length) full++;
        // Earlier, shorter pulses also deal per, but the dealt map caps each target at
        // totalDamage, so a target inside from age 0 reaches the cap after three pulses.
        float per = cfg.totalDamage / Math.max(1, full);
        Iterator<Logs> it = LOGS.iterator();
        while (it.hasNext()) {
            Logs logs = it.next();
            if (logs.level.getServer() != server) continue;
            LivingEntity caster = logs.striker.caster();
            long age = logs.level.getGameTime() - logs.start;
            // Logs are removed when the caster dies or changes level, or once the eruption plus
            // lingering field time has passed.
            if (!caster.isAlive() || caster.level() != logs.level || age >= erupt + field) {
                it.remove();
                continue;
            }
            Vec3 o = logs.origin;
            if (age < erupt) {
                // Pulses land on ages 0, pulse, 2*pulse, and so on; ages in between do nothing
                // during the eruption.
                if (age % pulse == 0) {
                    double front = logsFront(cfg, age);
                    // The box is sized to the current front plus a margin; inLogs then trims it to
                    // the wedge.
                    AABB box = new AABB(o, o).inflate(front + 2, 4.0, front + 2);
                    for (LivingEntity target : logs.level.getEntitiesOfClass(LivingEntity.class, box,
                            e -> DragonSlayerKit.enemy(caster, e))) {
                        if (!inLogs(target, o, logs.forward, front, tan)) continue;
                        float done = logs.dealt.getOrDefault(target.getId(), 0f);
                        // Gives only what is left under the per-target cap, so the final pulse can
                        // deal less than per.
                        float amount = Math.min(per, cfg.totalDamage - done);
                        if (amount > 0) {
                            logs.dealt.put(target.getId(), done + amount);
                            logs.striker.pulse(target, amount);
                        }
                        // Bleed is checked even once damage is capped, so capped targets keep
                        // bleeding.
                        bleed(target, caster, cfg);
                        if (cfg.knockUp > 0.0 && !DragonSlayerKit.immovable(target)) {
                            // Bosses take a third of the knock-up.
                            double up = DragonSlayerKit.boss(target) ? cfg.knockUp / 3.0 : cfg.knockUp;
                            target.push(0.0, up, 0.0);
                            target.hurtMarked = true;
                        }
                        // About one in three hits spawns an impact burst, and the seed is built
                        // from the target id and age to vary the shape.
                        if (logs.level.random.nextInt(3) == 0)
                            impact(logs.level, target.getBoundingBox().getCenter(),
                                    0.9F, 0, target.getId() * 41L + age);
                    }
                    // The sound source moves out with the front, and its pitch rises from 0.5
                    // toward 0.9 as the front reaches full length.
                    Vec3 at = o.add(logs.forward.scale(front * 0.7));
                    logs.level.playSound(null, at.x, at.y, at.z,
                            SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1.3F,
                            0.5F + 0.4F * (float) (front / Math.max(1.0, cfg.length)));
                    logs.level.playSound(null, at.x, at.y, at.z,
                            SoundEvents.CHAIN_BREAK, SoundSource.PLAYERS, 1.2F, 0.6F);
                }
            } else if ((age - erupt) % 10L == 0L) {
                // After the eruption the logs keep bleeding anyone inside every
                // half second until the field expires.
                AABB box = new AABB(o, o).inflate(cfg.length + 2, 4.0, cfg.length + 2);
                // The lingering phase uses the full length and no longer deals damage.
                for (LivingEntity target : logs.level.getEntitiesOfClass(LivingEntity.class, box,
                        e -> DragonSlayerKit.enemy(caster, e)))
                    if (inLogs(target, o, logs.forward, cfg.length, tan))
                        bleed(target, caster, cfg);
                // A chain sound every 30 ticks, one in three bleed checks.
                if ((age - erupt) % 30L == 0L) {
                    Vec3 at = o.add(logs.forward.scale(cfg.length * 0.5));
                    logs.level.playSound(null, at.x, at.y, at.z,
                            SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.0F, 0.5F);
                }
            }
        }
    }

    /**
     * Demon Logs geometry: a horizontal wedge along {@code fwd} that widens with
     * distance, limited in height around the origin.
     */
    private static boolean inLogs(LivingEntity target, Vec3 origin, Vec3 fwd, double front, double tan) {
        // Vertical window from 1 block below to 3 above the origin, compared against the target's
        // feet and top.
        if (target.getY() > origin.y + 3.0 || target.getY() + target.getBbHeight() < origin.y - 1.0)
            return false;
        Vec3 rel = target.position().subtract(origin);
        // Distance ahead of the origin measured only in the horizontal plane; fwd should be unit
        // length in x and z.
        double aheadRear = rel.x * fwd.x + rel.z * fwd.z;
        double half = target.getBbWidth() * 0.5;
        if (aheadRear < -0.8 || aheadRear > front + half) return false;
        // Perpendicular horizontal distance from the wedge's centre line.
        double side = Math.abs(rel.x * (-fwd.z) + rel.z * fwd.x);
        // The wedge starts 1 block wide on each side and widens by tan per block ahead; like
        // inCone, half the target's width is added.
        return side <= 1.0 + Math.max(0.0, aheadRear) * tan + half;
    }

    /** Sends state bits to clients on change (and every 10 ticks while non-zero); drops idle or dead entries. */
    private static void tickTracked(MinecraftServer server) {
        if (TRACKED.isEmpty()) return;
        Iterator<Tracked> iterator = TRACKED.values().iterator();
        while (iterator.hasNext()) {
            Tracked entry = iterator.next();
            LivingEntity entity = entry.entity;
            // Entries of another server instance stay untouched for that server's own tick.
            if (entity.level().getServer() != server) continue;
            if (entity.isRemoved() || !entity.isAlive()) {
                // A zero is sent before dropping a removed or dead entity so clients clear its
                // visuals.
                if (entry.bits != 0) SteelMagicFxPacket.state(entity, 0);
                iterator.remove();
                continue;
            }
            int bits = bits(entity);
            long now = entity.level().getGameTime();
            // Resent every 10 ticks while active, so clients that come into range later still get
            // the state.
            if (bits != entry.bits || (bits != 0 && now % 10L == 0L)) {
                SteelMagicFxPacket.state(entity, bits);
            }
            entry.bits = bits;
            // Dropped at zero after the zero has been sent, because a change to zero differs from
            // the last bits.
            if (bits == 0) iterator.remove();
        }
        // Heat timers are only kept for tracked entities.
        HOT.entrySet().removeIf(entry -> TRACKED.get(entry.getKey()) == null);
    }

    private static void tickSwords(MinecraftServer server) {
        if (SWORDS.isEmpty()) return;
        Iterator<Sword> iterator = SWORDS.values().iterator();
        while (iterator.hasNext()) {
            Sword sword = iterator.next();
            LivingEntity entity = sword.entity();
            if (entity.level().getServer() != server) continue;
            long now = entity.level().getGameTime();
            if (entity.isRemoved() || !entity.isAlive() || now >= sword.until()) {
                // The reach modifier comes off before the entry is removed, so it does not outlive
                // the sword.
                reach(entity, false);
                iterator.remove();
                // The cooldown is set on the stored skill instance when the sword ends, using the
                // mode recorded at start.
                sword.instance().setCoolDown(cfg().IronDragonSword.cooldown, sword.mode());
                sword.instance().markDirty();
                // Dissolving steel.
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.CHAIN_BREAK, SoundSource.PLAYERS,
                        1.0F, 0.7F);
                continue;
            }
            // The extra reach applies only while the main hand is empty, and comes off as soon as
            // an item is held.
            reach(entity, entity.getMainHandItem().isEmpty());
            if (now % 16L == 0L)
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.MINECART_RIDING, SoundSource.PLAYERS,
                        0.25F, 1.8F);
        }
    }

    private static void tickRoars(MinecraftServer server) {
        if (ROARS.isEmpty()) {
            return;
        }
        NightmareSteelMagicConfig.IronDragonRoar cfg = cfg().IronDragonRoar;
        Iterator<Roar> iterator = ROARS.iterator();
        while (iterator.hasNext()) {
            Roar roar = iterator.next();
            if (roar.level().getServer() != server) continue;
            LivingEntity caster = roar.caster();
            long age = roar.level().getGameTime() - roar.start();
            // Duration and pulse interval are at least 1 tick, so a zero config does not break the
            // modulo below.
            if (!caster.isAlive() || caster.level() != roar.level() || age >= Math.max(1, cfg.durationTicks)) {
                iterator.remove();
                continue;
            }
            if (age % 8L == 0L) {
                roar.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                        SoundEvents.GRINDSTONE_USE, SoundSource.PLAYERS, 1.4F, 0.5F);
            }
            if (age % Math.max(1, cfg.pulseTicks) != 0L) continue;
            // Direction and origin are read from the caster at each pulse, so the roar follows
            // where the caster looks.
            Vec3 forward = caster.getLookAngle().normalize();
            Vec3 origin = caster.getEyePosition().add(0.0, -0.15, 0.0);
            AABB sphere = new AABB(origin, origin).inflate(cfg.length + 2.0);
            for (LivingEntity target : roar.level().getEntitiesOfClass(LivingEntity.class, sphere,
                    e -> enemy(caster, e))) {
                if (!inCone(target, origin, forward, cfg.length, cfg.coneAngle)) continue;
                hurt(target, roar.source(), roar.damage());
                shredArmor(target, cfg.armorShred);
                pushAlong(target, forward, cfg.knockback);
            }
        }
    }

    private static void tickSwings(MinecraftServer server) {
        if (SWINGS.isEmpty()) return;
        NightmareSteelMagicConfig.IronGodSword cfg = cfg().IronGodSword;
        Iterator<Swing> iterator = SWINGS.iterator();
        while (iterator.hasNext()) {
            Swing swing = iterator.next();
            if (swing.level.getServer() != server) continue;
            LivingEntity caster = swing.caster;
            // Read each tick, so a config change affects swings already in progress.
            int total = Math.max(1, cfg.swingTicks);
            long age = swing.level.getGameTime() - swing.start;
            // The entry is kept 6 ticks past the swing, only to keep bit 8 set; those ticks deal
            // no damage.
            if (!caster.isAlive() || caster.level() != swing.level || age > total + 6) {
                iterator.remove();
                continue;
            }
            if (age > total) {
                continue;
            }
            double half = Math.toRadians(Mth.clamp(cfg.arcDegrees, 1.0, 360.0)) * 0.5;
            // Example: arc 180 degrees and total 10; at age 0 progress is 0.1 and reachAngle is 90
            // - 180*0.1 = 72 degrees, and at age 9 it reaches -90, the whole arc.
            double progress = Math.min(1.0, (age + 1.0) / total);
            double reachAngle = half - 2.0 * half * progress;
            Vec3 forward = swing.forward;
            // Right-hand side of the swing direction; positive angles below are on this side.
            Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
            Vec3 center = caster.position().add(0.0, caster.getBbHeight() * 0.5, 0.0);
            // DualDragon adds to the base reach.
            double swingReach = cfg.reach + DualDragon.steelReach(caster);
            AABB sphere = new AABB(center, center).inflate(
                    swingReach + 2.0, cfg.height + 2.0, swingReach + 2.0);
            for (LivingEntity target : swing.level.getEntitiesOfClass(LivingEntity.class, sphere,
                    e -> enemy(caster, e))) {
                if (swing.struck.contains(target.getId())) continue;
                Vec3 targetCenter = target.getBoundingBox().getCenter();
                Vec3 rel = targetCenter.subtract(center);
                if (Math.abs(rel.y) > cfg.height + target.getBbHeight() * 0.5) continue;
                Vec3 flat = new Vec3(rel.x, 0.0, rel.z);
                double horizontal = flat.length();
                if (horizontal > swingReach + target.getBbWidth() * 0.5) continue;
                // Targets within half a block of the centre count as dead ahead, since their angle
                // is unreliable.
                double angle = horizontal < 0.5 ? 0.0
                        : Math.atan2(flat.dot(right), flat.dot(forward));
                // The blade sweeps from the right edge to the left: a target counts once the sweep
                // angle has passed its angle and it lies inside the arc.
                if (Math.abs(angle) > half || angle < reachAngle) continue;
                swing.struck.add(target.getId());
                hurt(target, swing.source, cfg.damage);
                // Knockback goes straight out from the caster, or forward for a target almost on
                // the centre.
                Vec3 out = horizontal < 0.5 ? forward : flat.normalize();
                pushAlong(target, out, cfg.knockback);
                impact(swing.level, targetCenter, 1.4F, 2, target.getId() * 31L + swing.start);
                clang(swing.level, targetCenter, 1.2F, 0.6F);
            }
            // Sweep sounds at the start and at the halfway tick.
            if (age == 0L || age == total / 2) {
                swing.level.playSound(null, center.x, center.y, center.z,
                        SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 2.5F, 0.4F);
            }
        }
    }

    private static void tickSpikes(MinecraftServer server) {
        if (SPIKES.isEmpty()) return;
        NightmareSteelMagicConfig.SteelSpikeVolley cfg = cfg().SteelSpikeVolley;
        Iterator<Spike> iterator = SPIKES.iterator();
        while (iterator.hasNext()) {
            Spike spike = iterator.next();
            // Spikes wait until their landing tick; each one resolves exactly once and is then
            // removed.
            if (spike.level().getServer() != server || spike.level().getGameTime() < spike.lands()) continue;
            iterator.remove();
            LivingEntity target = spike.target();
            // A target that died or changed level counts as missing.
            if (target != null && target.isAlive() && target.level() == spike.level()) {
                hurt(target, spike.source(), spike.damage());
                if (cfg.bleedTicks > 0) {
                    // The bleed is always level 0 and is applied over any existing bleed without
                    // the check bleed() makes.
                    target.addEffect(new MobEffectInstance(
                            NightmareMobEffects.BLEEDING, cfg.bleedTicks, 0, false, true, true),
                            spike.caster());
                }
                spike.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                        SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS, 0.8F, 1.3F);
            } else {
                // No live target: the spike strikes its end point.
                impact(spike.level(), spike.end(), 0.5F, 0,
                        (long) (spike.end().x * 977.0 + spike.end().z * 31.0));
                spike.level().playSound(null, spike.end().x, spike.end().y, spike.end().z,
                        SoundEvents.CHAIN_HIT, SoundSource.PLAYERS, 0.7F, 1.4F);
            }
        }
    }

    private static void tickFields(MinecraftServer server) {
        if (FIELDS.isEmpty()) return;
        NightmareSteelMagicConfig.SteelThornField cfg = cfg().SteelThornField;
        Iterator<Field> iterator = FIELDS.iterator();
        while (iterator.hasNext()) {
            Field field = iterator.next();
            if (field.level().getServer() != server) continue;
            long now = field.level().getGameTime();
            // Fields end at their expiry tick or when the caster dies; unlike roars, a caster
            // changing level does not end them.
            if (now >= field.until() || !field.caster().isAlive()) {
                iterator.remove();
                continue;
            }
            // Pulses run on absolute game ticks divisible by 10, so the first hit can come up to 9
            // ticks after placement.
            if (now % 10L != 0L) continue;
            Vec3 center = field.center();
            double margin = cfg.radius + 1.0;
            for (LivingEntity target : field.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(center, center).inflate(margin, 3.0, margin),
                    e -> enemy(field.caster(), e))) {
                double dx = target.getX() - center.x;
                double dz = target.getZ() - center.z;
                // Horizontal disc test including half the target's width, with a vertical band
                // from 1 below to 2.5 above the centre.
                double reach = cfg.radius + target.getBbWidth() * 0.5;
                if (dx * dx + dz * dz > reach * reach || target.getY() > center.y + 2.5
                        || target.getY() + target.getBbHeight() < center.y - 1.0) {
                    continue;
                }
                // Half the per-second damage on each half-second pulse adds up to damagePerSecond
                // each second.
                hurt(target, field.source(), cfg.damagePerSecond * 0.5F);
                if (cfg.slownessAmplifier >= 0) {
                    // 30 ticks of slowness outlasts the 10-tick pulse, so it stays on while the
                    // target remains inside.
                    target.addEffect(new MobEffectInstance(
                            MobEffects.MOVEMENT_SLOWDOWN, 30, cfg.slownessAmplifier,
                            false, true, true), field.caster());
                }
            }
            if (now % 40L == 0L) {
                field.level().playSound(null, center.x, center.y, center.z,
                        SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.0F, 0.6F);
            }
        }
    }

    private static void tickRains(MinecraftServer server) {
        if (RAINS.isEmpty()) return;
        NightmareSteelMagicConfig.BladeRain cfg = cfg().BladeRain;
        int fall = Math.max(1, cfg.fallTicks);
        Iterator<Rain> iterator = RAINS.iterator();
        while (iterator.hasNext()) {
            Rain rain = iterator.next();
            if (rain.level.getServer() != server) continue;
            long now = rain.level.getGameTime();
            boolean done = true;
            // done remains true only if every sword has landed.
            for (int i = 0; i < rain.drops.length; i++) {
                if (rain.landed[i]) continue;
                done = false;
                Vec3 point = rain.points[i];
                if (!rain.dropped[i] && now >= rain.drops[i]) {
                    rain.dropped[i] = true;
                    // Kind 7 with the caster's id tells clients to show a falling sword over fall
                    // ticks.
                    fx(rain.level, point, new SteelMagicFxPacket(
                            7, rain.caster.getId(), -1,
                            point, point, fall, 1.0F, rain.seed * 31L + i));
                }
                // Landing is timed from the scheduled drop tick, not from when the packet was
                // actually sent.
                if (rain.dropped[i] && now >= rain.drops[i] + fall) {
                    rain.landed[i] = true;
                    land(rain, point, cfg);
                }
            }
            // A dead caster cancels the swords that have not landed yet.
            if (done || !rain.caster.isAlive()) iterator.remove();
        }
    }

    private static void land(Rain rain, Vec3 point, NightmareSteelMagicConfig.BladeRain cfg) {
        double radius = cfg.impactRadius;
        for (LivingEntity target : rain.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(point, point).inflate(radius + 1.0, 2.5, radius + 1.0),
                e -> enemy(rain.caster, e))) {
            double dx = target.getX() - point.x;
            double dz = target.getZ() - point.z;
            double reach = radius + target.getBbWidth() * 0.5;
            // Same disc test as the thorn field, with no height limit beyond the 2.5-block box.
            if (dx * dx + dz * dz > reach * reach) continue;
            int taken = rain.hits.getOrDefault(target.getId(), 0);
            // Overlapping impacts on one target stop counting after maxHitsPerTarget hits for the
            // whole rain.
            if (taken >= cfg.maxHitsPerTarget) continue;
            rain.hits.put(target.getId(), taken + 1);
            hurt(target, rain.source, cfg.damage);
        }
        rain.level.playSound(null, point.x, point.y, point.z, SoundEvents.ANVIL_LAND,
                SoundSource.PLAYERS, 0.9F, 0.8F + rain.level.random.nextFloat() * 0.4F);
    }
}
