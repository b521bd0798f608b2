/*
 * Looks up each art's cast time, magicule cost and cooldown from the config, starts the art when
 * cast is called, and advances the lasting arts once per server tick. An art either acts at once
 * (dash, shadow step, chains) or adds a record to one of nine static collections. tickAll then
 * walks each collection, damaging enemies found near the record and removing records whose time
 * has run out or whose caster or target has left the level. Every record carries its own
 * ServerLevel, and the tick methods skip records that belong to another server. Visuals go out as
 * ArcaneSlayerFxPacket through SlayerArts.fx, and damage goes through the Striker's pulse or hit.
 */
package com.github.ixrotro.trnightmare.ability.magic.slayer;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.ability.magic.fire.firedragon.FireDragonMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSlayerArtsMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.ArcaneSlayerFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The light, shadow, holy and crystal slayer arts. Spells this class does not
 * handle are passed on to {@link SlayerForms}.
 *
 * <p>Persistent arts are kept in plain static lists and swept once per server
 * tick by {@link #tickAll(MinecraftServer)}.
 */
public final class SchoolSlayerArts {

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private SchoolSlayerArts() {
    }

    // ==== per-art working =================================================

    /** A cone breath, biting several times a little apart. */
    private record Cone(ServerLevel level, SlayerArts.Striker striker, long start, int pulses, int pulseTicks,
            double length, double half, float perPulse, Map<Integer, Integer> hits) {
    }

    /** Standing light, burning in a line. */
    private record Beam(ServerLevel level, SlayerArts.Striker striker, long start, int duration, Set<Integer> struck) {
    }

    /** A bolt in flight. */
    private static final class Shot {
        final ServerLevel level;
        final SlayerArts.Striker striker;
        /**
         * Unit direction fixed at launch; the bolt flies straight and does not follow later
         * changes in the caster's look.
         */
        final Vec3 dir;
        /**
         * Taken from the caster's random at launch and sent in both the launch packet and the
         * impact packet, so both carry the same seed.
         */
        final long seed;
        /**
         * Blocks moved per tick, already raised to at least 0.1 by launch.
         */
        final double speed;
        /**
         * Flight distance after which the bolt ends; it is compared with traveled.
         */
        final double range;
        /**
         * Sweep radius passed to DragonSlayerKit.along for each tick's path segment.
         */
        final double hitRadius;
        final float damage;
        /**
         * Ids of targets this bolt has already struck, so a target that overlaps the sweep on
         * several ticks is struck only once by this bolt.
         */
        final Set<Integer> pierced = new HashSet<>();
        /**
         * Hit counter keyed by entity id and shared by every shard of one prism volley; null for
         * single bolts.
         */
        final Map<Integer, Integer> landed;
        /**
         * Current position, moved by dir times speed each tick until the bolt ends.
         */
        Vec3 pos;
        /**
         * Running sum of speed per tick, checked against range.
         */
        double traveled;

        /**
         * Stores the given values; pierced starts empty and traveled starts at zero.
         */
        Shot(ServerLevel level, SlayerArts.Striker striker, Vec3 pos, Vec3 dir, long seed, double speed,
                double range, double hitRadius, float damage, Map<Integer, Integer> landed) {
            this.level = level;
            this.striker = striker;
            this.pos = pos;
            this.dir = dir;
            this.seed = seed;
            this.speed = speed;
            this.range = range;
            this.hitRadius = hitRadius;
            this.damage = damage;
            this.landed = landed;
        }
    }

    /** A mark counting down to its judgement. */
    private record Mark(ServerLevel level, SlayerArts.Striker striker, LivingEntity target, long strikeAt) {
    }

    /** A blast landing on a spot after a delay. */
    private record Burst(ServerLevel level, SlayerArts.Striker striker, Vec3 center, long at) {
    }

    /** A field held over ground, pulsing at whatever stands in it. */
    private record Zone(ServerLevel level, SlayerArts.Striker striker, Vec3 center, long start, int duration,
            int pulses, double radius, float damage) {
    }

    /** A target held and hurt in pulses. */
    private record Hold(ServerLevel level, SlayerArts.Striker striker, LivingEntity target, long start,
            int duration, int pulses, float damage) {
    }

    /** Crystal growing along the ground toward something. */
    private record Spine(ServerLevel level, SlayerArts.Striker striker, Vec3 start, Vec3 end, long born,
            int travel, Set<Integer> struck) {
    }

    /** Crystal armour over the caster, lasting until {@code until}. */
    private record Carapace(LivingEntity owner, SlayerArts.Striker striker, long until) {
    }

    /**
     * At most one cone per caster, because startCone removes the caster's earlier cone before
     * adding the new one.
     */
    private static final List<Cone> CONES = new ArrayList<>();
    /**
     * At most one beam per caster, for the same reason in startBeam.
     */
    private static final List<Beam> BEAMS = new ArrayList<>();
    /**
     * Bolts in flight; each prism shard is a separate entry.
     */
    private static final List<Shot> SHOTS = new ArrayList<>();
    /**
     * Pending judgements; each is removed on the first tick at or after its strikeAt.
     */
    private static final List<Mark> MARKS = new ArrayList<>();
    /**
     * Delayed blasts; each fires once and is then removed.
     */
    private static final List<Burst> BURSTS = new ArrayList<>();
    /**
     * Fields that stay where they were placed; they do not follow the caster.
     */
    private static final List<Zone> ZONES = new ArrayList<>();
    private static final List<Hold> HOLDS = new ArrayList<>();
    /**
     * Crystal lines; each spine keeps its own struck set, so a target is hit once per spine.
     */
    private static final List<Spine> SPINES = new ArrayList<>();
    /**
     * Keyed by caster UUID, so a new carapace replaces the caster's earlier one and its expiry.
     */
    private static final Map<UUID, Carapace> CARAPACES = new HashMap<>();

    /**
     * Delegates to SlayerArts, so every call reads whatever config SlayerArts currently returns.
     */
    private static NightmareSlayerArtsMagicConfig cfg() {
        return SlayerArts.cfg();
    }

    /**
     * The null player means no one is left out; every nearby client hears the sound in the PLAYERS
     * category.
     */
    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Skips durations of zero or less and targets that are already dead, and raises negative
     * amplifiers to 0. The flags make the effect non-ambient, with visible particles and a visible
     * icon.
     */
    private static void effect(LivingEntity target, Holder<MobEffect> effect, int ticks, int amplifier) {
        if (ticks <= 0 || !target.isAlive()) {
            return;
        }
        target.addEffect(new MobEffectInstance(effect, ticks, Math.max(0, amplifier), false, true, true));
    }

    /**
     * Seconds become ticks by rounding; for example 1.5 seconds gives 30 ticks, and 0 seconds
     * gives 0, which effect then skips.
     */
    private static void flash(LivingEntity target, float seconds) {
        effect(target, TensuraMobEffects.getReference(TensuraMobEffects.FLASHED_BLINDNESS),
                Math.round(seconds * 20F), 0);
    }

    /**
     * Same seconds-to-ticks rounding as flash, with the Tensura true blindness effect.
     */
    private static void darken(LivingEntity target, float seconds) {
        effect(target, TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS),
                Math.round(seconds * 20F), 0);
    }

    /**
     * Same seconds-to-ticks rounding, with the Tensura holy damage effect.
     */
    private static void sanctify(LivingEntity target, float seconds) {
        effect(target, TensuraMobEffects.getReference(TensuraMobEffects.HOLY_DAMAGE), Math.round(seconds * 20F), 0);
    }

    /**
     * Unlike the three helpers above, this takes ticks directly and uses level as the amplifier.
     */
    private static void bind(LivingEntity target, int ticks, int level) {
        effect(target, TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), ticks, level);
    }

    // ==== metadata ========================================================

    public static int castTicks(ArcaneSpell spell) {
        // Fifteen arts are mapped here. Flash, step, chains, spine and carapace have no entry, so
        // they fall to the default and get SlayerForms.castTicks.
        NightmareSlayerArtsMagicConfig c = cfg();
        return switch (spell) {
            case LIGHT_GOD_BELLOW -> c.LightBellow.castTicks;
            case LIGHT_GOD_SPEAR -> c.LightSpear.castTicks;
            case LIGHT_GOD_JUDGEMENT -> c.LightJudgement.castTicks;
            case CROWN_OF_THE_FALLEN_SUN -> c.FallenSun.castTicks;
            case DARK_GOD_BELLOW -> c.DarkBellow.castTicks;
            case DARK_GOD_GRASP -> c.DarkGrasp.castTicks;
            case DARK_GOD_MAW -> c.DarkMaw.castTicks;
            case NIGHT_WITHOUT_STARS -> c.NightWithoutStars.castTicks;
            case HOLY_DEVIL_RAGE -> c.HolyRage.castTicks;
            case HOLY_DEVIL_SANCTUARY -> c.HolySanctuary.castTicks;
            case HOLY_DEVIL_LANCE -> c.HolyLance.castTicks;
            case HOLY_DEVIL_LAST_RITE -> c.LastRite.castTicks;
            case CRYSTAL_DEVIL_RAGE -> c.CrystalRage.castTicks;
            case CRYSTAL_DEVIL_PRISM -> c.CrystalPrism.castTicks;
            case CRYSTAL_DEVIL_CATHEDRAL -> c.CrystalCathedral.castTicks;
            default -> SlayerForms.castTicks(spell);
        };
    }

    public static double magiculeCost(ArcaneSpell spell) {
        // All twenty arts of this class have a cost entry; anything else is priced by SlayerForms.
        NightmareSlayerArtsMagicConfig c = cfg();
        return switch (spell) {
            case LIGHT_GOD_BELLOW -> c.LightBellow.magiculeCost;
            case LIGHT_GOD_SPEAR -> c.LightSpear.magiculeCost;
            case LIGHT_GOD_JUDGEMENT -> c.LightJudgement.magiculeCost;
            case CROWN_OF_THE_FALLEN_SUN -> c.FallenSun.magiculeCost;
            case DARK_GOD_BELLOW -> c.DarkBellow.magiculeCost;
            case DARK_GOD_GRASP -> c.DarkGrasp.magiculeCost;
            case DARK_GOD_MAW -> c.DarkMaw.magiculeCost;
            case NIGHT_WITHOUT_STARS -> c.NightWithoutStars.magiculeCost;
            case HOLY_DEVIL_RAGE -> c.HolyRage.magiculeCost;
            case HOLY_DEVIL_SANCTUARY -> c.HolySanctuary.magiculeCost;
            case HOLY_DEVIL_LANCE -> c.HolyLance.magiculeCost;
            case HOLY_DEVIL_LAST_RITE -> c.LastRite.magiculeCost;
            case CRYSTAL_DEVIL_RAGE -> c.CrystalRage.magiculeCost;
            case CRYSTAL_DEVIL_PRISM -> c.CrystalPrism.magiculeCost;
            case CRYSTAL_DEVIL_CATHEDRAL -> c.CrystalCathedral.magiculeCost;
            case LIGHT_GOD_FLASH -> c.LightFlash.magiculeCost;
            case DARK_GOD_STEP -> c.DarkStep.magiculeCost;
            case HOLY_DEVIL_CHAINS -> c.HolyChains.magiculeCost;
            case CRYSTAL_DEVIL_SPINE -> c.CrystalSpine.magiculeCost;
            case CRYSTAL_DEVIL_CARAPACE -> c.CrystalCarapace.magiculeCost;
            default -> SlayerForms.magiculeCost(spell);
        };
    }

    public static int cooldown(ArcaneSpell spell) {
        // All twenty arts of this class have a cooldown entry; anything else is looked up in
        // SlayerForms.
        NightmareSlayerArtsMagicConfig c = cfg();
        return switch (spell) {
            case LIGHT_GOD_BELLOW -> c.LightBellow.cooldown;
            case LIGHT_GOD_SPEAR -> c.LightSpear.cooldown;
            case LIGHT_GOD_JUDGEMENT -> c.LightJudgement.cooldown;
            case CROWN_OF_THE_FALLEN_SUN -> c.FallenSun.cooldown;
            case DARK_GOD_BELLOW -> c.DarkBellow.cooldown;
            case DARK_GOD_GRASP -> c.DarkGrasp.cooldown;
            case DARK_GOD_MAW -> c.DarkMaw.cooldown;
            case NIGHT_WITHOUT_STARS -> c.NightWithoutStars.cooldown;
            case HOLY_DEVIL_RAGE -> c.HolyRage.cooldown;
            case HOLY_DEVIL_SANCTUARY -> c.HolySanctuary.cooldown;
            case HOLY_DEVIL_LANCE -> c.HolyLance.cooldown;
            case HOLY_DEVIL_LAST_RITE -> c.LastRite.cooldown;
            case CRYSTAL_DEVIL_RAGE -> c.CrystalRage.cooldown;
            case CRYSTAL_DEVIL_PRISM -> c.CrystalPrism.cooldown;
            case CRYSTAL_DEVIL_CATHEDRAL -> c.CrystalCathedral.cooldown;
            case LIGHT_GOD_FLASH -> c.LightFlash.cooldown;
            case DARK_GOD_STEP -> c.DarkStep.cooldown;
            case HOLY_DEVIL_CHAINS -> c.HolyChains.cooldown;
            case CRYSTAL_DEVIL_SPINE -> c.CrystalSpine.cooldown;
            case CRYSTAL_DEVIL_CARAPACE -> c.CrystalCarapace.cooldown;
            default -> SlayerForms.cooldown(spell);
        };
    }

    /**
     * Arts aimed at a target need one in sight within their range before they
     * may start.
     */
    public static boolean canStart(LivingEntity entity, ArcaneSpell spell) {
        // Only the four arts that need a target get a positive range; every other spell gets 0 and
        // skips the sight check.
        NightmareSlayerArtsMagicConfig c = cfg();
        double need = switch (spell) {
            case LIGHT_GOD_JUDGEMENT -> c.LightJudgement.range;
            case DARK_GOD_GRASP -> c.DarkGrasp.range;
            case DARK_GOD_STEP -> c.DarkStep.range;
            case HOLY_DEVIL_CHAINS -> c.HolyChains.range;
            default -> 0;
        };
        // A configured range of zero or less also skips the check, so such an art can start with
        // nothing in sight.
        if (need > 0 && DragonSlayerKit.lookTarget(entity, need) == null) {
            return false;
        }
        // Even when the sight check passes, the spell still has to pass SlayerForms.canStart.
        return SlayerForms.canStart(entity, spell);
    }

    // ==== the arts ========================================================

    /** Fires one of the arts, handing spells this class does not know to {@link SlayerForms}. */
    public static boolean cast(ServerLevel level, SlayerArts.Striker striker) {
        // The integer after striker in each call is the fx kind code that goes into the packet.
        // Only judgement, grasp, step and chains can return false here, when no target is in sight
        // at cast time. Other arts of this class return true once started, and unknown spells
        // return whatever SlayerForms.cast returns.
        NightmareSlayerArtsMagicConfig c = cfg();
        switch (striker.spell()) {
            case LIGHT_GOD_BELLOW -> startBeam(level, striker);
            case LIGHT_GOD_SPEAR ->
                fire(level, striker, 102, c.LightSpear.speed, c.LightSpear.range, c.LightSpear.hitRadius,
                        c.LightSpear.damage);
            case LIGHT_GOD_JUDGEMENT -> {
                return markJudgement(level, striker);
            }
            case CROWN_OF_THE_FALLEN_SUN ->
                startBurst(level, striker, 106, c.FallenSun.range, c.FallenSun.delayTicks, c.FallenSun.radius);
            case DARK_GOD_BELLOW ->
                startCone(level, striker, 110, c.DarkBellow.pulses, c.DarkBellow.pulseTicks, c.DarkBellow.length,
                        c.DarkBellow.coneDegrees, c.DarkBellow.pulseDamage);
            case DARK_GOD_GRASP -> {
                return grasp(level, striker);
            }
            case DARK_GOD_MAW ->
                fire(level, striker, 113, c.DarkMaw.speed, c.DarkMaw.range, c.DarkMaw.hitRadius, c.DarkMaw.damage);
            // The field is centred where the caster aims, up to its range.
            case NIGHT_WITHOUT_STARS ->
                startZone(level, striker, 115,
                        SlayerArts.aimPoint(level, striker.caster(), c.NightWithoutStars.range),
                        c.NightWithoutStars.durationTicks, c.NightWithoutStars.pulses, c.NightWithoutStars.radius,
                        c.NightWithoutStars.damage);
            case HOLY_DEVIL_RAGE ->
                startCone(level, striker, 120, c.HolyRage.pulses, c.HolyRage.pulseTicks, c.HolyRage.length,
                        c.HolyRage.coneDegrees, c.HolyRage.pulseDamage);
            // The sanctuary is centred on the caster's position when cast and stays there if the
            // caster moves.
            case HOLY_DEVIL_SANCTUARY ->
                startZone(level, striker, 122, striker.caster().position(), c.HolySanctuary.durationTicks,
                        c.HolySanctuary.pulses, c.HolySanctuary.radius, c.HolySanctuary.damage);
            case HOLY_DEVIL_LANCE ->
                fire(level, striker, 123, c.HolyLance.speed, c.HolyLance.range, c.HolyLance.hitRadius,
                        c.HolyLance.damage);
            case HOLY_DEVIL_LAST_RITE ->
                startBurst(level, striker, 125, c.LastRite.range, c.LastRite.delayTicks, c.LastRite.radius);
            case CRYSTAL_DEVIL_RAGE ->
                startCone(level, striker, 130, c.CrystalRage.pulses, c.CrystalRage.pulseTicks, c.CrystalRage.length,
                        c.CrystalRage.coneDegrees, c.CrystalRage.pulseDamage);
            case CRYSTAL_DEVIL_PRISM -> firePrism(level, striker);
            case CRYSTAL_DEVIL_CATHEDRAL ->
                startBurst(level, striker, 134, c.CrystalCathedral.range, c.CrystalCathedral.delayTicks,
                        c.CrystalCathedral.radius);
            case LIGHT_GOD_FLASH -> flashStep(level, striker);
            case DARK_GOD_STEP -> {
                return shadeStep(level, striker);
            }
            case HOLY_DEVIL_CHAINS -> {
                return chain(level, striker);
            }
            case CRYSTAL_DEVIL_SPINE -> startSpine(level, striker);
            case CRYSTAL_DEVIL_CARAPACE -> raiseCarapace(level, striker);
            default -> {
                return SlayerForms.cast(level, striker);
            }
        }
        return true;
    }

    /** A pulsing cone breath that follows the caster's look. */
    private static void startCone(ServerLevel level, SlayerArts.Striker striker, int kind, int pulses,
            int pulseTicks, double length, double degrees, float damage) {
        LivingEntity caster = striker.caster();
        // Pulse count and pulse interval are clamped to at least 1, so the lifetime count*step is
        // positive and the modulo in tickCones never divides by zero.
        int count = Math.max(1, pulses);
        int step = Math.max(1, pulseTicks);
        // The configured angle goes through DragonSlayerKit.clampCone; the same half value is sent
        // in the packet and later given to inCone.
        double half = DragonSlayerKit.clampCone(degrees);
        // Recasting replaces the caster's running cone and starts a fresh per-target hit count.
        CONES.removeIf(c -> c.striker().caster() == caster);
        CONES.add(new Cone(level, striker, level.getGameTime(), count, step, length, half, damage, new HashMap<>()));
        Vec3 eye = caster.getEyePosition();
        // The packet carries the full lifetime; for example 4 pulses every 5 ticks gives 20.
        SlayerArts.fx(level, eye, new ArcaneSlayerFxPacket(kind, caster.getId(), -1, eye, eye,
                count * step, (float) length, (float) half, caster.getRandom().nextLong()));
        // Only three arts call this method; the default branch is the crystal rage.
        switch (striker.spell()) {
            case DARK_GOD_BELLOW -> sound(level, eye, SoundEvents.SCULK_SHRIEKER_SHRIEK, 1.4F, 0.5F);
            case HOLY_DEVIL_RAGE -> sound(level, eye, SoundEvents.BELL_BLOCK, 1.6F, 0.6F);
            default -> sound(level, eye, SoundEvents.AMETHYST_BLOCK_BREAK, 1.8F, 0.5F);
        }
        sound(level, eye, SoundEvents.WITHER_SHOOT, 0.8F, 0.6F);
    }

    /** The far end of the beam, stopped by a wall before {@code length}. */
    private static Vec3 beamEnd(ServerLevel level, LivingEntity caster, double length) {
        // Traces from the eyes along the look for length blocks against block colliders, ignoring
        // fluids, and returns the first block hit or the full end point.
        Vec3 eye = caster.getEyePosition();
        Vec3 end = eye.add(caster.getLookAngle().normalize().scale(length));
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
    }

    private static void startBeam(ServerLevel level, SlayerArts.Striker striker) {
        NightmareSlayerArtsMagicConfig.LightBellow c = cfg().LightBellow;
        LivingEntity caster = striker.caster();
        // Duration is at least one tick, so tickBeams processes the beam on at least one tick
        // before removing it.
        int duration = Math.max(1, c.durationTicks);
        // A caster keeps only one beam; recasting also clears the set of targets already struck.
        BEAMS.removeIf(b -> b.striker().caster() == caster);
        BEAMS.add(new Beam(level, striker, level.getGameTime(), duration, new HashSet<>()));
        Vec3 eye = caster.getEyePosition();
        // The end point sent here is computed at cast time; tickBeams recomputes it every tick
        // from the caster's current look.
        SlayerArts.fx(level, eye, new ArcaneSlayerFxPacket(100, caster.getId(), -1, eye,
                beamEnd(level, caster, c.length), duration, (float) c.radius, (float) c.length,
                caster.getRandom().nextLong()));
        sound(level, eye, SoundEvents.BEACON_ACTIVATE, 1.8F, 1.6F);
        sound(level, eye, SoundEvents.WITHER_SHOOT, 0.9F, 0.8F);
    }

    /** Dashes forward, hitting everything along the path. */
    private static void flashStep(ServerLevel level, SlayerArts.Striker striker) {
        NightmareSlayerArtsMagicConfig.LightFlash c = cfg().LightFlash;
        LivingEntity caster = striker.caster();
        Vec3 from = caster.position();
        // The landing spot comes from DragonSlayerKit.dashEnd along the look, up to the configured
        // distance.
        Vec3 to = DragonSlayerKit.dashEnd(level, caster, caster.getLookAngle(), c.distance);
        // Half the caster's height, so the sweep and the effect run through the middle of the body
        // rather than along the feet.
        double mid = caster.getBbHeight() * 0.5;
        // Everything along the path is damaged before the caster moves, using start and end points
        // raised to mid height.
        for (LivingEntity target : DragonSlayerKit.along(level, caster, from.add(0, mid, 0), to.add(0, mid, 0),
                c.radius)) {
            striker.pulse(target, c.damage);
        }
        caster.teleportTo(to.x, to.y, to.z);
        // Zeroing fallDistance keeps any fall built up before the dash from counting on landing;
        // noFall is then called with 40 ticks.
        caster.fallDistance = 0;
        DragonSlayerKit.noFall(caster, 40);
        SlayerArts.fx(level, from, new ArcaneSlayerFxPacket(101, caster.getId(), -1,
                from.add(0, mid, 0), to.add(0, mid, 0), 0, caster.getBbHeight(), 0, caster.getRandom().nextLong()));
        sound(level, from, SoundEvents.ILLUSIONER_MIRROR_MOVE, 1.4F, 1.6F);
        sound(level, to, SoundEvents.BEACON_POWER_SELECT, 1.0F, 1.8F);
    }

    /** Launches one bolt along the caster's look. */
    private static void fire(ServerLevel level, SlayerArts.Striker striker, int kind, double speed, double range,
            double hitRadius, float damage) {
        LivingEntity caster = striker.caster();
        // Direction is normalized once here; the bolt keeps it for its whole flight.
        Vec3 dir = caster.getLookAngle().normalize();
        // Passes null for landed, so these bolts do no shared counting.
        launch(level, striker, kind, dir, speed, range, hitRadius, damage, null);
        Vec3 at = caster.getEyePosition();
        switch (striker.spell()) {
            // These sound events are Holder-wrapped, so the underlying event is read with value().
            case LIGHT_GOD_SPEAR -> sound(level, at, SoundEvents.TRIDENT_THROW.value(), 1.6F, 1.4F);
            case DARK_GOD_MAW -> sound(level, at, SoundEvents.WARDEN_SONIC_CHARGE, 1.2F, 0.6F);
            default -> sound(level, at, SoundEvents.TRIDENT_RIPTIDE_1.value(), 1.4F, 1.5F);
        }
        sound(level, at, SoundEvents.BEACON_POWER_SELECT, 0.7F, 1.6F);
    }

    private static void launch(ServerLevel level, SlayerArts.Striker striker, int kind, Vec3 dir, double speed,
            double range, double hitRadius, float damage, Map<Integer, Integer> landed) {
        LivingEntity caster = striker.caster();
        // The bolt starts one block ahead of the eyes and 0.1 lower.
        Vec3 pos = caster.getEyePosition().add(dir.scale(1.0)).add(0, -0.1, 0);
        // The same seed goes to the Shot and the packet, so finish can reuse it for the impact
        // effect.
        long seed = caster.getRandom().nextLong();
        // A configured speed of 0 or less becomes 0.1 blocks per tick. The clamped pace is what
        // gets stored and sent, so the server and the effect agree.
        double pace = Math.max(0.1, speed);
        SHOTS.add(new Shot(level, striker, pos, dir, seed, pace, range, hitRadius, damage, landed));
        SlayerArts.fx(level, pos, new ArcaneSlayerFxPacket(kind, caster.getId(), -1, pos, dir,
                0, (float) pace, (float) range, seed));
    }

    /** A fan of shards, each its own bolt, sharing one hit count per target. */
    private static void firePrism(ServerLevel level, SlayerArts.Striker striker) {
        NightmareSlayerArtsMagicConfig.CrystalPrism c = cfg().CrystalPrism;
        LivingEntity caster = striker.caster();
        Vec3 look = caster.getLookAngle().normalize();
        // At least one shard, so a misconfigured count of 0 still fires one bolt.
        int count = Math.max(1, c.shards);
        // The fan is clamped to 0..180 degrees and then turned into radians.
        double fan = Math.toRadians(Mth.clamp(c.fanDegrees, 0.0, 180.0));
        // One map for the whole volley, handed to every shard so their hits on a target add up.
        Map<Integer, Integer> landed = new HashMap<>();
        for (int i = 0; i < count; i++) {
            // k spreads evenly from -0.5 to 0.5; for example 5 shards give -0.5, -0.25, 0, 0.25,
            // 0.5, and with a 60 degree fan the shards point from -30 to +30 degrees. A single
            // shard uses k 0, which avoids dividing by zero.
            double k = count == 1 ? 0 : (double) i / (count - 1) - 0.5;
            // yRot turns about the vertical axis, so the shards fan out sideways while keeping the
            // look's pitch.
            Vec3 dir = look.yRot((float) (k * fan)).normalize();
            launch(level, striker, 132, dir, c.speed, c.range, c.hitRadius, c.damage, landed);
        }
        Vec3 at = caster.getEyePosition();
        sound(level, at, SoundEvents.AMETHYST_CLUSTER_BREAK, 1.8F, 0.7F);
        sound(level, at, SoundEvents.CROSSBOW_SHOOT, 1.2F, 0.7F);
    }

    private static boolean markJudgement(ServerLevel level, SlayerArts.Striker striker) {
        NightmareSlayerArtsMagicConfig.LightJudgement c = cfg().LightJudgement;
        LivingEntity caster = striker.caster();
        // The target is looked up again at cast time; if nothing is in sight now, the cast returns
        // false.
        LivingEntity target = DragonSlayerKit.lookTarget(caster, c.range);
        if (target == null) {
            return false;
        }
        // The delay is at least one tick, so the judgement always lands on a later tick than the
        // mark.
        int delay = Math.max(1, c.delayTicks);
        MARKS.add(new Mark(level, striker, target, level.getGameTime() + delay));
        SlayerArts.fx(level, target.position(), new ArcaneSlayerFxPacket(104, caster.getId(), target.getId(),
                target.position(), target.position(), delay, target.getBbHeight(), target.getBbWidth(),
                caster.getRandom().nextLong()));
        sound(level, target.position(), SoundEvents.BEACON_ACTIVATE, 1.4F, 1.2F);
        return true;
    }

    private static void startBurst(ServerLevel level, SlayerArts.Striker striker, int kind, double range,
            int delayTicks, double radius) {
        LivingEntity caster = striker.caster();
        // The blast point is where the caster aims, up to range, fixed now.
        Vec3 center = SlayerArts.aimPoint(level, caster, range);
        // A delay of zero is allowed, so the burst fires on the next tickBursts pass.
        int delay = Math.max(0, delayTicks);
        BURSTS.add(new Burst(level, striker, center, level.getGameTime() + delay));
        // The radius here only sizes the effect; when the burst lands, tickBursts reads the damage
        // radius again from config by spell.
        SlayerArts.fx(level, center, new ArcaneSlayerFxPacket(kind, caster.getId(), -1, center, center,
                delay, (float) radius, 0, caster.getRandom().nextLong()));
        switch (striker.spell()) {
            case CROWN_OF_THE_FALLEN_SUN ->
                sound(level, center, SoundEvents.BEACON_ACTIVATE, 2.4F, 0.5F);
            case HOLY_DEVIL_LAST_RITE ->
                sound(level, center, SoundEvents.BELL_RESONATE, 2.4F, 0.7F);
            default ->
                sound(level, center, SoundEvents.AMETHYST_BLOCK_RESONATE, 2.4F, 0.5F);
        }
    }

    private static void startZone(ServerLevel level, SlayerArts.Striker striker, int kind, Vec3 center,
            int durationTicks, int pulses, double radius, float damage) {
        LivingEntity caster = striker.caster();
        // Duration and pulse count are at least 1, so tickZones never divides by zero in its step
        // or per-pulse damage.
        int duration = Math.max(1, durationTicks);
        ZONES.add(new Zone(level, striker, center, level.getGameTime(), duration, Math.max(1, pulses), radius,
                damage));
        SlayerArts.fx(level, center, new ArcaneSlayerFxPacket(kind, caster.getId(), -1, center, center,
                duration, (float) radius, 0, caster.getRandom().nextLong()));
        // cast passes kind 115 only for Night Without Stars; any other kind here is the sanctuary.
        if (kind == 115) {
            sound(level, center, SoundEvents.WARDEN_EMERGE, 2.0F, 0.6F);
        } else {
            sound(level, center, SoundEvents.BELL_RESONATE, 1.8F, 1.3F);
        }
    }

    /** Steps into the shadow behind a foe and strikes. */
    private static boolean shadeStep(ServerLevel level, SlayerArts.Striker striker) {
        NightmareSlayerArtsMagicConfig.DarkStep c = cfg().DarkStep;
        LivingEntity caster = striker.caster();
        // If no target is in sight at cast time, the step does not happen and cast returns false.
        LivingEntity target = DragonSlayerKit.lookTarget(caster, c.range);
        if (target == null) {
            return false;
        }
        Vec3 from = caster.position();
        // The target's facing is flattened to the ground plane, and the landing spot lies opposite
        // it, behind the target.
        Vec3 back = target.getLookAngle();
        back = new Vec3(back.x, 0, back.z);
        // When the target looks almost straight up or down, the flattened facing is near zero, so
        // the direction from caster to target is used instead. This puts the spot on the caster's
        // side of the target.
        if (back.lengthSqr() < 1.0e-4) {
            back = target.position().subtract(from);
            back = new Vec3(back.x, 0, back.z);
        }
        // If that is still near zero, with the caster right above or below the target, a fixed +x
        // direction is used so normalize never sees a zero vector.
        back = back.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : back.normalize();
        // The distance from the target is half of each width plus 0.6; for example two 0.6-wide
        // bodies give 0.3 + 0.3 + 0.6 = 1.2 blocks.
        Vec3 to = target.position().subtract(back.scale(target.getBbWidth() * 0.5 + caster.getBbWidth() * 0.5 + 0.6));
        // If the caster's box would collide at that spot, the caster instead dashes straight
        // toward the target. The dash stops short by the target's width plus 0.6, and is never
        // negative.
        if (!level.noCollision(caster, caster.getBoundingBox().move(to.subtract(from)))) {
            to = DragonSlayerKit.dashEnd(level, caster, target.position().subtract(from),
                    Math.max(0, from.distanceTo(target.position()) - target.getBbWidth() - 0.6));
        }
        // Yaw and pitch aim from the caster's future eye position at the target's eyes. 57.2957...
        // converts radians to degrees, and the -90 turns the atan2 angle into Minecraft's yaw
        // convention.
        Vec3 face = target.getEyePosition().subtract(to.add(0, caster.getEyeHeight(), 0));
        float yaw = (float) (Mth.atan2(face.z, face.x) * 57.2957763671875) - 90.0F;
        float pitch = (float) -(Mth.atan2(face.y, Math.sqrt(face.x * face.x + face.z * face.z)) * 57.2957763671875);
        // Players are moved through their connection so their client takes the new position and
        // rotation; other entities use moveTo.
        if (caster instanceof ServerPlayer player) {
            player.connection.teleport(to.x, to.y, to.z, yaw, pitch);
        } else {
            caster.moveTo(to.x, to.y, to.z, yaw, pitch);
        }
        caster.fallDistance = 0;
        DragonSlayerKit.noFall(caster, 40);
        // Damage lands after the move, from the new position.
        striker.pulse(target, c.damage);
        SlayerArts.fx(level, from, new ArcaneSlayerFxPacket(111, caster.getId(), target.getId(), from, to,
                0, caster.getBbHeight(), 0, caster.getRandom().nextLong()));
        sound(level, from, SoundEvents.ENDERMAN_TELEPORT, 1.2F, 0.5F);
        sound(level, to, SoundEvents.PLAYER_ATTACK_CRIT, 1.2F, 0.6F);
        return true;
    }

    private static boolean grasp(ServerLevel level, SlayerArts.Striker striker) {
        NightmareSlayerArtsMagicConfig.DarkGrasp c = cfg().DarkGrasp;
        LivingEntity caster = striker.caster();
        LivingEntity target = DragonSlayerKit.lookTarget(caster, c.range);
        if (target == null) {
            return false;
        }
        // The full damage is spread over pulses in tickHolds; the slow lasts the same duration as
        // the hold.
        int duration = Math.max(1, c.durationTicks);
        HOLDS.add(new Hold(level, striker, target, level.getGameTime(), duration, Math.max(1, c.pulses),
                c.damage));
        // The duration is at least 1 here, so the bind always applies to a living target.
        bind(target, duration, c.slowLevel);
        SlayerArts.fx(level, target.position(), new ArcaneSlayerFxPacket(112, caster.getId(), target.getId(),
                target.position(), target.position(), duration, target.getBbHeight(), target.getBbWidth(),
                caster.getRandom().nextLong()));
        sound(level, target.position(), SoundEvents.SCULK_BLOCK_SPREAD, 2.0F, 0.5F);
        return true;
    }

    /** Chains the looked-at target, binding it and pulling it toward the caster. */
    private static boolean chain(ServerLevel level, SlayerArts.Striker striker) {
        NightmareSlayerArtsMagicConfig.HolyChains c = cfg().HolyChains;
        LivingEntity caster = striker.caster();
        LivingEntity target = DragonSlayerKit.lookTarget(caster, c.range);
        if (target == null) {
            return false;
        }
        // The chain damages once on cast, then binds for bindTicks; a bindTicks of zero or less
        // applies no bind.
        striker.hit(target, c.damage);
        bind(target, c.bindTicks, c.slowLevel);
        // Only carriable targets are pulled, along the line from the target toward the caster.
        if (DragonSlayerKit.carriable(target)) {
            DragonSlayerKit.push(target, caster.position().subtract(target.position()), c.pull);
        }
        // The effect lasts at least one tick even when bindTicks is zero or less.
        SlayerArts.fx(level, target.position(), new ArcaneSlayerFxPacket(121, caster.getId(), target.getId(),
                caster.getEyePosition(), target.getBoundingBox().getCenter(), Math.max(1, c.bindTicks),
                target.getBbHeight(), target.getBbWidth(), caster.getRandom().nextLong()));
        sound(level, target.position(), SoundEvents.CHAIN_PLACE, 1.8F, 0.8F);
        sound(level, target.position(), SoundEvents.BELL_BLOCK, 0.9F, 1.5F);
        return true;
    }

    // ---- crystal ---------------------------------------------------------

    private static void startSpine(ServerLevel level, SlayerArts.Striker striker) {
        NightmareSlayerArtsMagicConfig.CrystalSpine c = cfg().CrystalSpine;
        LivingEntity caster = striker.caster();
        // FireDragonMagic.flatForward gives the forward direction used for the spine's path.
        Vec3 fwd = FireDragonMagic.flatForward(caster);
        // The spine starts 0.8 blocks ahead and 0.3 up, so the ground trace does not start inside
        // the floor.
        Vec3 start = caster.position().add(fwd.scale(0.8)).add(0, 0.3, 0);
        Vec3 far = start.add(fwd.scale(c.length));
        // A wall cuts the spine short at the block hit.
        BlockHitResult hit = level.clip(new ClipContext(start, far, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        Vec3 end = hit.getType() == HitResult.Type.MISS ? far : hit.getLocation();
        // Growth time is scaled to the length actually reached; for example 20 travel ticks, a
        // 16-block length and a wall at 8 blocks give ceil(20*8/16) = 10 ticks. The 0.1 floor
        // keeps a zero length from dividing by zero.
        int travel = Math.max(1, (int) Math.ceil(c.travelTicks * start.distanceTo(end)
                / Math.max(0.1, c.length)));
        SPINES.add(new Spine(level, striker, start, end, level.getGameTime(), travel, new HashSet<>()));
        // The effect points are lowered by the same 0.3 back to ground level.
        SlayerArts.fx(level, start, new ArcaneSlayerFxPacket(131, caster.getId(), -1, start.subtract(0, 0.3, 0),
                end.subtract(0, 0.3, 0), travel, (float) c.radius, 0, caster.getRandom().nextLong()));
        sound(level, start, SoundEvents.AMETHYST_BLOCK_BREAK, 2.0F, 0.6F);
        sound(level, start, SoundEvents.DRIPSTONE_BLOCK_BREAK, 1.6F, 0.6F);
    }

    /** Raises the crystal carapace over the caster for the configured time. */
    private static void raiseCarapace(ServerLevel level, SlayerArts.Striker striker) {
        NightmareSlayerArtsMagicConfig.CrystalCarapace c = cfg().CrystalCarapace;
        LivingEntity caster = striker.caster();
        // Expiry is game time plus seconds times 20, with at least one second; for example 10
        // seconds gives now + 200.
        CARAPACES.put(caster.getUUID(), new Carapace(caster, striker,
                level.getGameTime() + Math.max(1, c.durationSeconds) * 20L));
        // SlayerArts.track is also called every tick by tickCarapaces while the carapace lasts.
        SlayerArts.track(caster);
        Vec3 at = caster.position().add(0, caster.getBbHeight() * 0.5, 0);
        SlayerArts.fx(level, at, new ArcaneSlayerFxPacket(133, caster.getId(), -1, at,
                caster.getLookAngle(), 0, 1.6F, 0, caster.getRandom().nextLong()));
        sound(level, at, SoundEvents.AMETHYST_BLOCK_PLACE, 2.0F, 0.6F);
        sound(level, at, SoundEvents.ARMOR_EQUIP_DIAMOND.value(), 1.2F, 0.7F);
    }

    public static boolean carapaced(LivingEntity entity) {
        Carapace carapace = CARAPACES.get(entity.getUUID());
        // The stored owner must be this same entity object, not only one with the same UUID. The
        // armour still counts on the tick equal to until.
        return carapace != null && carapace.owner() == entity
                && carapace.until() >= entity.level().getGameTime();
    }

    /**
     * Reduces a blow while the carapace is up and returns the reduced amount.
     * Direct, non-ability hits from another living attacker send a share back
     * to that attacker.
     */
    public static float absorb(LivingEntity victim, DamageSource source, float amount) {
        // Without an active carapace the amount passes through unchanged.
        if (!carapaced(victim)) {
            return amount;
        }
        NightmareSlayerArtsMagicConfig.CrystalCarapace c = cfg().CrystalCarapace;
        // Thorns apply only to a living attacker that is not the victim, struck directly rather
        // than through another entity, and whose damage carries no ability instance.
        if (source.getEntity() instanceof LivingEntity attacker && attacker != victim
                && source.getDirectEntity() == attacker
                && ((TensuraDamageSource) source).tensura$getAbilityInstance() == null) {
            // The share is taken from the full amount before reduction, with a negative share
            // treated as 0; for example 10 damage and a share of 0.25 queues 2.5 back.
            SlayerArts.queueHit(CARAPACES.get(victim.getUUID()).striker(), attacker,
                    (float) (amount * Math.max(0.0, c.thornShare)));
        }
        // The remaining fraction is 1 - damageReduction clamped to 0..1; for example a reduction
        // of 0.4 turns 10 into 6, and a reduction above 1 cancels the blow.
        return amount * (float) Mth.clamp(1.0 - c.damageReduction, 0.0, 1.0);
    }

    // ==== ticking =========================================================

    public static void tickAll(MinecraftServer server) {
        // Each kind is advanced once per call, in this fixed order. Records from every server
        // share these lists, and each tick method acts only on records whose level belongs to this
        // server.
        tickCones(server);
        tickBeams(server);
        tickShots(server);
        tickMarks(server);
        tickBursts(server);
        tickZones(server);
        tickHolds(server);
        tickSpines(server);
        tickCarapaces(server);
    }

    /** Stops the caster's cones and beams that were started through the given skill. */
    public static void stopRoar(LivingEntity caster, ManasSkill skill) {
        // Only cones and beams are stopped, and only those started by this caster through this
        // skill; bolts, marks, zones and the rest keep running.
        CONES.removeIf(c -> c.striker().caster() == caster && c.striker().instance().getSkill() == skill);
        BEAMS.removeIf(b -> b.striker().caster() == caster && b.striker().instance().getSkill() == skill);
    }

    /**
     * Drops every pending record at once; nothing still waiting fires.
     */
    public static void clear() {
        CONES.clear();
        BEAMS.clear();
        SHOTS.clear();
        MARKS.clear();
        BURSTS.clear();
        ZONES.clear();
        HOLDS.clear();
        SPINES.clear();
        CARAPACES.clear();
    }

    /**
     * True when the caster has died or is in a different level from the record.
     */
    private static boolean gone(LivingEntity caster, ServerLevel level) {
        return !caster.isAlive() || caster.level() != level;
    }

    private static void tickCones(MinecraftServer server) {
        NightmareSlayerArtsMagicConfig c = cfg();
        Iterator<Cone> it = CONES.iterator();
        while (it.hasNext()) {
            Cone cone = it.next();
            // Records of another server are left for that server's own tick.
            if (cone.level().getServer() != server) {
                continue;
            }
            LivingEntity caster = cone.striker().caster();
            long age = cone.level().getGameTime() - cone.start();
            // The lifetime is pulses times pulseTicks; for example 4 pulses every 5 ticks pulse at
            // ages 0, 5, 10 and 15, and the cone is removed at age 20.
            if (gone(caster, cone.level()) || age >= (long) cone.pulses() * cone.pulseTicks()) {
                it.remove();
                continue;
            }
            if (age % cone.pulseTicks() != 0) {
                continue;
            }
            // Direction and origin are read again on each pulse, so the cone follows the caster's
            // turning.
            Vec3 dir = caster.getLookAngle().normalize();
            Vec3 origin = caster.getEyePosition().add(0, -0.15, 0);
            // The box, length + 2 out in every direction, only narrows the search; inCone decides
            // the actual hit.
            AABB box = new AABB(origin, origin).inflate(cone.length() + 2.0);
            for (LivingEntity target : cone.level().getEntitiesOfClass(LivingEntity.class, box,
                    e -> DragonSlayerKit.enemy(caster, e))) {
                if (!DragonSlayerKit.inCone(target, origin, dir, cone.length(), cone.half())) {
                    continue;
                }
                // merge returns the new count of pulses this cone has landed on the target.
                int hits = cone.hits().merge(target.getId(), 1, Integer::sum);
                cone.striker().pulse(target, cone.perPulse());
                switch (cone.striker().spell()) {
                    case DARK_GOD_BELLOW -> {
                        // Carriable targets are pulled toward the breath's origin.
                        if (DragonSlayerKit.carriable(target)) {
                            DragonSlayerKit.push(target, origin.subtract(target.position()), c.DarkBellow.pull);
                        }
                        darken(target, c.DarkBellow.blindSeconds);
                    }
                    case HOLY_DEVIL_RAGE -> sanctify(target, c.HolyRage.holySeconds);
                    case CRYSTAL_DEVIL_RAGE -> {
                        // The encase happens only when the count equals encasePulses, at least 1;
                        // with encasePulses 3, the third pulse that hits encases the target and
                        // later pulses do not.
                        if (hits == Math.max(1, c.CrystalRage.encasePulses)) {
                            SlayerArts.encase(target, c.CrystalRage.encaseTicks);
                        }
                    }
                    default -> {
                    }
                }
            }
        }
    }

    private static void tickBeams(MinecraftServer server) {
        NightmareSlayerArtsMagicConfig.LightBellow c = cfg().LightBellow;
        Iterator<Beam> it = BEAMS.iterator();
        while (it.hasNext()) {
            Beam beam = it.next();
            if (beam.level().getServer() != server) {
                continue;
            }
            LivingEntity caster = beam.striker().caster();
            long age = beam.level().getGameTime() - beam.start();
            if (gone(caster, beam.level()) || age >= beam.duration()) {
                it.remove();
                continue;
            }
            Vec3 eye = caster.getEyePosition();
            // The end is recomputed every tick from the current look, so the beam sweeps with the
            // caster.
            Vec3 end = beamEnd(beam.level(), caster, c.length);
            for (LivingEntity target : DragonSlayerKit.along(beam.level(), caster, eye, end, c.radius)) {
                // add returns false for an id already in the set, so each target is hit and
                // flashed once per beam, even though the line is swept every tick.
                if (beam.struck().add(target.getId())) {
                    beam.striker().hit(target, c.damage);
                    flash(target, c.blindSeconds);
                }
            }
            // The chime plays every fourth tick of the beam's age.
            if (age % 4 == 0) {
                sound(beam.level(), end, SoundEvents.AMETHYST_BLOCK_CHIME, 1.0F, 1.4F);
            }
        }
    }

    private static void tickShots(MinecraftServer server) {
        NightmareSlayerArtsMagicConfig c = cfg();
        Iterator<Shot> it = SHOTS.iterator();
        while (it.hasNext()) {
            Shot shot = it.next();
            if (shot.level.getServer() != server) {
                continue;
            }
            LivingEntity caster = shot.striker.caster();
            // A bolt is removed here only when its caster is in another level.
            if (caster.level() != shot.level) {
                it.remove();
                continue;
            }
            ArcaneSpell spell = shot.striker.spell();
            // The maw pulls enemies toward its current position every tick before it moves.
            if (spell == ArcaneSpell.DARK_GOD_MAW) {
                pullToward(shot.level, caster, shot.pos, c.DarkMaw.pullRadius, c.DarkMaw.pull);
            }
            Vec3 next = shot.pos.add(shot.dir.scale(shot.speed));
            // Only this tick's segment is traced, and a block hit cuts the sweep short at the
            // wall.
            BlockHitResult block = shot.level.clip(new ClipContext(shot.pos, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            Vec3 end = block.getType() == HitResult.Type.MISS ? next : block.getLocation();

            boolean spent = false;
            // Spear and lance pass through targets; maw and prism shards stop at the first new
            // target.
            boolean pierces = spell == ArcaneSpell.LIGHT_GOD_SPEAR || spell == ArcaneSpell.HOLY_DEVIL_LANCE;
            for (LivingEntity target : DragonSlayerKit.along(shot.level, caster, shot.pos, end, shot.hitRadius)) {
                // Targets this bolt already struck are skipped, so a piercing bolt does not hit
                // the same body twice.
                if (!shot.pierced.add(target.getId())) {
                    continue;
                }
                strike(shot, target);
                if (!pierces) {
                    // The impact is placed at the target's centre, and that target is passed in so
                    // the maw blast leaves it out.
                    finish(shot, target.getBoundingBox().getCenter(), target);
                    spent = true;
                    break;
                }
            }
            if (spent) {
                it.remove();
                continue;
            }
            // On a wall hit, the impact is placed 0.3 back along the flight so the effect sits in
            // front of the block.
            if (block.getType() != HitResult.Type.MISS) {
                finish(shot, end.subtract(shot.dir.scale(0.3)), null);
                it.remove();
                continue;
            }
            shot.pos = next;
            shot.traveled += shot.speed;
            // Range runs out by steps of speed; for example speed 2 and range 30 end the bolt
            // after 15 ticks.
            if (shot.traveled >= shot.range) {
                finish(shot, shot.pos, null);
                it.remove();
            }
        }
    }

    /**
     * Runs once per target per bolt, as tickShots checks pierced before calling it.
     */
    private static void strike(Shot shot, LivingEntity target) {
        NightmareSlayerArtsMagicConfig c = cfg();
        shot.striker.pulse(target, shot.damage);
        switch (shot.striker.spell()) {
            case LIGHT_GOD_SPEAR -> flash(target, c.LightSpear.blindSeconds);
            case HOLY_DEVIL_LANCE -> sanctify(target, c.HolyLance.holySeconds);
            case CRYSTAL_DEVIL_PRISM -> {
                // All shards of one volley share a count per target; the cage
                // comes once enough of them have landed on it.
                if (shot.landed != null && shot.landed.merge(target.getId(), 1, Integer::sum)
                        == Math.max(1, c.CrystalPrism.encaseShards)) {
                    SlayerArts.encase(target, c.CrystalPrism.encaseTicks);
                }
            }
            default -> {
            }
        }
        // Every struck target is nudged 0.3 along the bolt's flight.
        DragonSlayerKit.push(target, shot.dir, 0.3);
    }

    private static void finish(Shot shot, Vec3 at, LivingEntity direct) {
        LivingEntity caster = shot.striker.caster();
        int hit;
        // The size sent in the impact packet: 1.6 by default, the blast radius for the maw, and
        // 1.0 for the default branch, used by prism shards.
        float size = 1.6F;
        switch (shot.striker.spell()) {
            case LIGHT_GOD_SPEAR -> {
                hit = 103;
                sound(shot.level, at, SoundEvents.AMETHYST_BLOCK_BREAK, 1.2F, 1.6F);
            }
            case DARK_GOD_MAW -> {
                hit = 114;
                NightmareSlayerArtsMagicConfig.DarkMaw c = cfg().DarkMaw;
                size = (float) c.blastRadius;
                // The blast leaves out the target struck directly, so that target is not damaged a
                // second time by the maw. The box is wider than the blast radius, and inside
                // decides the actual hit.
                for (LivingEntity target : shot.level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(at, at).inflate(c.blastRadius + 2.0),
                        e -> DragonSlayerKit.enemy(caster, e) && e != direct)) {
                    if (DragonSlayerKit.inside(target, at, c.blastRadius)) {
                        shot.striker.pulse(target, c.blastDamage);
                    }
                }
                sound(shot.level, at, SoundEvents.WARDEN_SONIC_BOOM, 1.6F, 0.7F);
            }
            case HOLY_DEVIL_LANCE -> {
                hit = 124;
                sound(shot.level, at, SoundEvents.BELL_BLOCK, 1.4F, 1.2F);
            }
            default -> {
                hit = 133;
                size = 1.0F;
                sound(shot.level, at, SoundEvents.AMETHYST_CLUSTER_BREAK, 1.2F, 1.1F);
            }
        }
        // The impact packet reuses the launch seed.
        SlayerArts.fx(shot.level, at, new ArcaneSlayerFxPacket(hit, caster.getId(), -1, at, shot.dir,
                0, size, 0, shot.seed));
    }

    private static void pullToward(ServerLevel level, LivingEntity caster, Vec3 center, double radius, double pull) {
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center)
                .inflate(radius), e -> DragonSlayerKit.enemy(caster, e))) {
            // Only carriable enemies inside the radius are moved.
            if (!DragonSlayerKit.carriable(target) || !DragonSlayerKit.inside(target, center, radius)) {
                continue;
            }
            Vec3 in = center.subtract(target.getBoundingBox().getCenter());
            // Targets within half a block of the centre are left alone, so they do not jitter
            // around it and normalize never sees a near-zero vector.
            if (in.lengthSqr() <= 0.25) {
                continue;
            }
            Vec3 step = in.normalize().scale(pull);
            // push adds to the velocity; setting hurtMarked makes the server send the new velocity
            // to clients.
            target.push(step.x, step.y, step.z);
            target.hurtMarked = true;
        }
    }

    private static void tickMarks(MinecraftServer server) {
        NightmareSlayerArtsMagicConfig.LightJudgement c = cfg().LightJudgement;
        Iterator<Mark> it = MARKS.iterator();
        while (it.hasNext()) {
            Mark mark = it.next();
            // Marks wait until their strike time; a mark for another server is skipped.
            if (mark.level().getServer() != server || mark.level().getGameTime() < mark.strikeAt()) {
                continue;
            }
            // The mark is removed before the target checks, so a dead target, or one in another
            // level, simply drops the mark.
            it.remove();
            LivingEntity target = mark.target();
            LivingEntity caster = mark.striker().caster();
            if (!target.isAlive() || target.level() != mark.level()) {
                continue;
            }
            Vec3 at = target.position();
            // The marked target takes full damage, and every other enemy in its box grown by
            // radius takes half; for example 20 becomes 10.
            mark.striker().pulse(target, c.damage);
            for (LivingEntity other : mark.level().getEntitiesOfClass(LivingEntity.class,
                    target.getBoundingBox().inflate(c.radius),
                    e -> e != target && DragonSlayerKit.enemy(caster, e))) {
                mark.striker().pulse(other, c.damage * 0.5F);
            }
            // The effect's seed is taken from the strike position's hash.
            SlayerArts.fx(mark.level(), at, new ArcaneSlayerFxPacket(105, caster.getId(), target.getId(), at, at,
                    0, (float) Math.max(1.5, c.radius), 0, at.hashCode()));
            sound(mark.level(), at, SoundEvents.GENERIC_EXPLODE.value(), 1.6F, 1.5F);
            sound(mark.level(), at, SoundEvents.BEACON_DEACTIVATE, 1.6F, 1.4F);
        }
    }

    private static void tickBursts(MinecraftServer server) {
        NightmareSlayerArtsMagicConfig c = cfg();
        Iterator<Burst> it = BURSTS.iterator();
        while (it.hasNext()) {
            Burst burst = it.next();
            if (burst.level().getServer() != server || burst.level().getGameTime() < burst.at()) {
                continue;
            }
            it.remove();
            LivingEntity caster = burst.striker().caster();
            // The blast fires unless the caster has changed level; the record is already removed
            // either way.
            if (caster.level() != burst.level()) {
                continue;
            }
            ArcaneSpell spell = burst.striker().spell();
            // Radius and damage are read again from config by spell; the default branch is the
            // crystal cathedral.
            double radius = switch (spell) {
                case CROWN_OF_THE_FALLEN_SUN -> c.FallenSun.radius;
                case HOLY_DEVIL_LAST_RITE -> c.LastRite.radius;
                default -> c.CrystalCathedral.radius;
            };
            float damage = switch (spell) {
                case CROWN_OF_THE_FALLEN_SUN -> c.FallenSun.damage;
                case HOLY_DEVIL_LAST_RITE -> c.LastRite.damage;
                default -> c.CrystalCathedral.damage;
            };
            // The blast centre is raised one block above the stored point.
            Vec3 center = burst.center().add(0, 1.0, 0);
            for (LivingEntity target : burst.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(center, center).inflate(radius + 2.0), e -> DragonSlayerKit.enemy(caster, e))) {
                if (!DragonSlayerKit.inside(target, center, radius)) {
                    continue;
                }
                burst.striker().pulse(target, damage);
                // Every enemy caught is knocked outward from the centre with strength 0.6.
                DragonSlayerKit.pushFrom(target, center, 0.6);
                switch (spell) {
                    case CROWN_OF_THE_FALLEN_SUN -> flash(target, c.FallenSun.blindSeconds);
                    case HOLY_DEVIL_LAST_RITE -> {
                        sanctify(target, c.LastRite.holySeconds);
                        SlayerArts.sealHealing(target, c.LastRite.sealTicks);
                    }
                    // The cathedral encases every enemy caught in its blast.
                    default -> SlayerArts.encase(target, c.CrystalCathedral.encaseTicks);
                }
            }
            sound(burst.level(), center, SoundEvents.GENERIC_EXPLODE.value(), 3.0F, 0.7F);
            switch (spell) {
                case CROWN_OF_THE_FALLEN_SUN -> sound(burst.level(), center, SoundEvents.BEACON_DEACTIVATE, 2.4F, 0.5F);
                case HOLY_DEVIL_LAST_RITE -> sound(burst.level(), center, SoundEvents.BELL_BLOCK, 3.0F, 0.5F);
                default -> sound(burst.level(), center, SoundEvents.AMETHYST_CLUSTER_BREAK, 3.0F, 0.5F);
            }
        }
    }

    private static void tickZones(MinecraftServer server) {
        NightmareSlayerArtsMagicConfig c = cfg();
        Iterator<Zone> it = ZONES.iterator();
        while (it.hasNext()) {
            Zone zone = it.next();
            if (zone.level().getServer() != server) {
                continue;
            }
            LivingEntity caster = zone.striker().caster();
            long age = zone.level().getGameTime() - zone.start();
            // A zone ends when its caster changes level or its duration runs out.
            if (caster.level() != zone.level() || age >= zone.duration()) {
                it.remove();
                continue;
            }
            boolean dome = zone.striker().spell() == ArcaneSpell.NIGHT_WITHOUT_STARS;
            if (dome) {
                // The dome pulls enemies toward its centre every tick, not only on pulses.
                pullToward(zone.level(), caster, zone.center(), zone.radius(), c.NightWithoutStars.pull);
            }
            // Pulses are spaced duration/pulses ticks apart; for example 100 ticks and 5 pulses
            // pulse at ages 0, 20, 40, 60 and 80.
            int step = Math.max(1, zone.duration() / zone.pulses());
            // The second test stops extra pulses when the division rounds down; for example
            // duration 10 and 3 pulses give step 3, so ages 0, 3 and 6 pulse but age 9 (9/3 = 3)
            // does not.
            if (age % step != 0 || age / step >= zone.pulses()) {
                continue;
            }
            Vec3 center = zone.center();
            AABB box = new AABB(center, center).inflate(zone.radius() + 1.0);
            for (LivingEntity target : zone.level().getEntitiesOfClass(LivingEntity.class, box,
                    e -> DragonSlayerKit.enemy(caster, e))) {
                if (DragonSlayerKit.inside(target, center, zone.radius())) {
                    // Each pulse deals the total damage divided by the pulse count; for example 30
                    // over 3 pulses is 10 each.
                    zone.striker().pulse(target, zone.damage() / zone.pulses());
                    if (dome) {
                        darken(target, c.NightWithoutStars.blindSeconds);
                    } else {
                        sanctify(target, 2.0F);
                    }
                }
            }
            // The dome has no healing, so its pulse ends with the sound.
            if (dome) {
                sound(zone.level(), center, SoundEvents.SCULK_CLICKING, 1.8F, 0.5F);
                continue;
            }
            // The sanctuary heals the caster and allies standing inside it.
            double share = Math.max(0.0, c.HolySanctuary.healShare);
            for (LivingEntity friend : zone.level().getEntitiesOfClass(LivingEntity.class, box,
                    e -> e == caster || ExplosionBlasts.ally(caster, e))) {
                if (DragonSlayerKit.inside(friend, center, zone.radius())) {
                    friend.heal((float) (friend.getMaxHealth() * share));
                }
            }
            sound(zone.level(), center, SoundEvents.AMETHYST_BLOCK_CHIME, 1.2F, 1.4F);
        }
    }

    private static void tickHolds(MinecraftServer server) {
        Iterator<Hold> it = HOLDS.iterator();
        while (it.hasNext()) {
            Hold hold = it.next();
            if (hold.level().getServer() != server) {
                continue;
            }
            LivingEntity target = hold.target();
            long age = hold.level().getGameTime() - hold.start();
            // A hold ends on the target's death, the target's change of level, or the end of its
            // duration; the caster's state is not checked.
            if (!target.isAlive() || target.level() != hold.level() || age >= hold.duration()) {
                it.remove();
                continue;
            }
            // Same pulse spacing as zones: step is duration/pulses, at least 1, with extra pulses
            // cut off by age/step.
            int step = Math.max(1, hold.duration() / hold.pulses());
            if (age % step == 0 && age / step < hold.pulses()) {
                hold.striker().pulse(target, hold.damage() / hold.pulses());
                sound(hold.level(), target.position(), SoundEvents.SCULK_CLICKING, 1.0F, 0.6F);
            }
        }
    }

    private static void tickSpines(MinecraftServer server) {
        NightmareSlayerArtsMagicConfig.CrystalSpine c = cfg().CrystalSpine;
        Iterator<Spine> it = SPINES.iterator();
        while (it.hasNext()) {
            Spine spine = it.next();
            if (spine.level().getServer() != server) {
                continue;
            }
            LivingEntity caster = spine.striker().caster();
            long age = spine.level().getGameTime() - spine.born();
            // age > travel, so the tick with age equal to travel still runs, with the head at the
            // far end.
            if (caster.level() != spine.level() || age > spine.travel()) {
                it.remove();
                continue;
            }
            // k runs one step ahead of age; for example with travel 10, age 0 gives 0.1 and age 9
            // gives 1.0, and k is capped at 1.
            float k = Math.min(1F, (age + 1F) / spine.travel());
            Vec3 head = spine.start().add(spine.end().subtract(spine.start()).scale(k));
            // The whole grown length from start to head is swept each tick; the struck set keeps
            // each target to one hit.
            for (LivingEntity target : DragonSlayerKit.along(spine.level(), caster, spine.start(), head, c.radius)) {
                if (spine.struck().add(target.getId())) {
                    spine.striker().hit(target, c.damage);
                    if (DragonSlayerKit.carriable(target)) {
                        // Carriable targets struck are thrown straight up by launch, and a
                        // negative value becomes 0.
                        target.push(0.0, Math.max(0.0, c.launch), 0.0);
                        target.hurtMarked = true;
                    }
                }
            }
            if (age % 2 == 0) {
                // Every other tick the growth sound plays at the head, its pitch rising from 0.7
                // toward 1.2 as the spine grows.
                sound(spine.level(), head, SoundEvents.AMETHYST_CLUSTER_PLACE, 1.0F, 0.7F + 0.5F * k);
            }
        }
    }

    private static void tickCarapaces(MinecraftServer server) {
        // With no carapaces the iterator is never created.
        if (CARAPACES.isEmpty()) {
            return;
        }
        Iterator<Carapace> it = CARAPACES.values().iterator();
        while (it.hasNext()) {
            Carapace carapace = it.next();
            LivingEntity owner = carapace.owner();
            if (owner.level().getServer() != server) {
                continue;
            }
            // Expiry is checked with >, so the carapace lasts through the tick equal to until,
            // matching carapaced.
            if (owner.isRemoved() || !owner.isAlive() || owner.level().getGameTime() > carapace.until()) {
                // The shatter sound plays only for a carapace that ran out on a living owner, not
                // for a dead or removed one.
                if (owner.level() instanceof ServerLevel level && owner.isAlive()) {
                    sound(level, owner.position(), SoundEvents.AMETHYST_BLOCK_BREAK, 1.4F, 0.8F);
                }
                it.remove();
                continue;
            }
            // Called again each tick while the carapace lasts, as it was when the carapace was
            // raised.
            SlayerArts.track(owner);
        }
    }
}
