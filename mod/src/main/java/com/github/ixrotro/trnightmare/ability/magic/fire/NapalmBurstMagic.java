package com.github.ixrotro.trnightmare.ability.magic.fire;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareFireMagicConfig;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormCast;
import com.github.ixrotro.trnightmare.network.play2client.NapalmBurstFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageSource;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.race.demon.DaemonLordRace;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Napalm Burst — a stream of flame that flies from the caster's mouth (or
 * hand) along a seeded, winding curve to the locked target, or to the block
 * being looked at when no target is found.
 *
 * <p>On arrival it deals fire element, heat wave and generic magic damage to
 * everything within the impact radius, applies sticky napalm flames and sets
 * them alight, then leaves a cloud of smoke on the ground below that applies
 * the napalm smoke effect to whoever stands in it. All timings are in server
 * ticks.
 */
public class NapalmBurstMagic extends Magic {
    /**
     * Values are read from the config class once, when this class loads.
     */
    public static final NightmareFireMagicConfig.NapalmBurst CONFIG =
            ConfigRegistry.getConfig(NightmareFireMagicConfig.class).NapalmBurst;

    /** Chant amplifier meaning "fully charged". */
    public static final int CHANT_READY = 255;

    /** Lock-on reach for the target. */
    private static final double TARGET_RANGE = 40.0;
    /** Fallback reach for the impact point when nothing is locked. */
    private static final double AIM_RANGE = 48.0;
    /** Broadcast radius for the FX packets. */
    private static final double FX_RANGE = 160.0;

    /**
     * Server-side dragon in flight, detonated once its travel time is up.
     */
    private record Dragon(
            ServerLevel level, LivingEntity owner, @Nullable LivingEntity target,
            Vec3 start, Vec3 aim,
            DamageSource fire, DamageSource heat, DamageSource magic,
            long launched, int travel, long seed) {
    }

    /**
     * Static and shared by every server in the process. tickAll only handles entries whose level
     * belongs to the server it is called for. An entry holds its level and entities until it
     * lands or its server stops.
     */
    private static final List<Dragon> DRAGONS = new ArrayList<>();

    /** Live ground smoke. Entities caught in it get the napalm smoke effect. */
    private record Smoke(ServerLevel level, LivingEntity owner, Vec3 center, long expires) {
    }

    /**
     * Entries leave this list once their level's game time reaches expires, or when their
     * server stops.
     */
    private static final List<Smoke> SMOKES = new ArrayList<>();

    static {
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> {
            MinecraftServer stopped = event.getServer();
            DRAGONS.removeIf(dragon -> dragon.level.getServer() == stopped);
            SMOKES.removeIf(smoke -> smoke.level.getServer() == stopped);
        });
    }

    public NapalmBurstMagic() {
        super(MagicType.MISC);
    }

    public boolean isInstantCast(ManasSkillInstance instance, LivingEntity entity) {
        return false; // always with a visible charge-up
    }

    /** Devil lords channel faster. */
    public static boolean isDevilLord(LivingEntity entity) {
        return RaceAPI.getRaceFrom(entity).getRace()
                .map(race -> race.getRace() instanceof DaemonLordRace).orElse(false);
    }

    public int getDefaultCastTime() {
        // Config cast times are in seconds, so a castTime of 3 gives 60 ticks.
        return CONFIG.castTime * 20;
    }

    @Override
    public int getCastingTime(ManasSkillInstance instance, LivingEntity entity) {
        return (isDevilLord(entity) ? CONFIG.castTimeDevilLord : CONFIG.castTime) * 20;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return CONFIG.magiculeCost;
    }

    /** The dragon-form mouth, or a forward guess in humanoid form. */
    public static Vec3 hand(LivingEntity entity, float partial) {
        Vec3 mouth = DragonFormCast.mouth(entity, partial);
        if (mouth != null) return mouth;
        Vec3 look = entity.getViewVector(partial);
        // Uses body yaw rather than head yaw. At yaw 0 the right vector is (-1, 0, 0), so the
        // point sits 0.5 forward, 0.35 to the body's right and 0.45 below the eye.
        float yaw = Mth.lerp(partial, entity.yBodyRotO, entity.yBodyRot) * Mth.DEG_TO_RAD;
        Vec3 right = new Vec3(-Mth.cos(yaw), 0.0, -Mth.sin(yaw));
        return entity.getEyePosition(partial).add(look.scale(0.5)).add(right.scale(0.35)).add(0.0, -0.45, 0.0);
    }

    /** The flight-time formula, scaled by distance and clamped to 20..44 ticks. */
    public static int travelTicks(Vec3 start, Vec3 end) {
        // The cast truncates toward zero. At 10 blocks this gives 16 + 6 = 22 ticks, and a
        // point-blank cast gives 16, clamped up to 20. From about 46.7 blocks on, every flight
        // takes 44 ticks.
        return Mth.clamp((int) (16.0 + start.distanceTo(end) * 0.6), 20, 44);
    }

    /**
     * Position along the dragon's path at {@code tau} server ticks into a
     * {@code travel}-tick flight. The curve is a cubic spline lifted above the
     * straight line, with progress easing in, plus a seeded sideways wave, so
     * the same seed always gives the same path.
     */
    public static Vec3 pathAt(Vec3 start, Vec3 end, long seed, float tau, float travel) {
        // Clamped so a tau past the end of the flight stays on the target.
        float linear = Mth.clamp(tau / travel, 0.0F, 1.0F);
        // Eases in: halfway through the flight t is about 0.354.
        float t = (float) Math.pow(linear, 1.5);
        Vec3 delta = end.subtract(start);
        double dist = delta.length();
        // A zero-length path falls back to +Z so the side and up axes stay defined.
        Vec3 fwd = dist < 1.0e-3 ? new Vec3(0, 0, 1) : delta.scale(1.0 / dist);
        Vec3 side = fwd.cross(new Vec3(0, 1, 0));
        // A straight-up or straight-down path makes the cross product vanish, so +X stands in as
        // the side axis.
        side = side.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(fwd).normalize();
        // Draws are taken in a fixed order, nextBoolean then nextDouble. Adding or reordering
        // draws changes the path produced from a given seed.
        RandomSource random = RandomSource.create(seed);
        double wave = random.nextBoolean() ? 1.0 : -1.0;
        // A 20-block path lifts its control points by 3 + 5 = 8 blocks.
        double lift = 3.0 + dist * 0.25;
        // c1 rises off the launcher and swings to one side; c2 sits above the
        // target so the stream comes down onto it.
        Vec3 c1 = start.add(fwd.scale(dist * 0.25)).add(0.0, lift, 0.0).add(side.scale(wave * dist * 0.15));
        Vec3 c2 = end.add(0.0, lift * 1.2, 0.0).subtract(fwd.scale(dist * 0.10));
        double mt = 1.0 - t;
        // Cubic Bezier that passes through start at t = 0 and end at t = 1.
        Vec3 base = start.scale(mt * mt * mt).add(c1.scale(3.0 * mt * mt * t))
                .add(c2.scale(3.0 * mt * t * t)).add(end.scale(t * t * t));
        // The wave plays out over the whole flight and fades to zero at both
        // ends, so the stream always converges on the target.
        double env = Math.sin(Math.PI * linear);
        double turns = 1.5 + random.nextDouble();
        // The amplitude grows with distance and caps at 3 blocks. At 20 blocks it is 0.8 + 1.2 =
        // 2.0 at the peak of the envelope.
        double amp = Math.min(3.0, 0.8 + dist * 0.06) * env;
        double w = 2.0 * Math.PI * turns * linear;
        base = base.add(side.scale(Math.cos(w) * amp * wave)).add(up.scale(Math.sin(w) * amp * 0.7));
        return base;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Cleared before any early return, so an early or failed release still drops the chant
        // effect.
        entity.removeEffect(NightmareMobEffects.NAPALM_CHANT);

        if (heldTicks < getCastingTime(instance, entity)) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, entity, TARGET_RANGE, 1.5, true, true, true);
        // A mob with nothing under its crosshair falls back to its own attack target, within the
        // same reach.
        if (target == null && entity instanceof Mob mob && mob.getTarget() != null
                && mob.distanceTo(mob.getTarget()) <= TARGET_RANGE) {
            target = mob.getTarget();
        }

        Vec3 aim;
        if (target != null) {
            // The aim is fixed at launch. impact() re-reads a live target's position when the
            // flight ends.
            aim = target.getBoundingBox().getCenter();
        } else {
            // No lock: fly to the block being looked at, or straight out to full reach.
            Vec3 eye = entity.getEyePosition();
            Vec3 reach = eye.add(entity.getLookAngle().scale(AIM_RANGE));
            BlockHitResult hit = level.clip(new ClipContext(eye, reach, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, entity));
            aim = hit.getType() == HitResult.Type.MISS ? reach : hit.getLocation();
        }

        Vec3 start = hand(entity, 1.0F);
        int travel = travelTicks(start, aim);
        // The same seed goes into the Dragon and the FX packet, together with the same start, aim
        // and travel.
        long seed = entity.getRandom().nextLong();
        // Damage sources are built now, so the ability instance and mode recorded on them are
        // those of the release.
        DRAGONS.add(new Dragon(level, entity, target, start, aim,
                mystic(source(level, entity, TensuraDamageTypes.FIRE_ELEMENTAL, instance, mode)),
                mystic(source(level, entity, TensuraDamageTypes.HEAT_WAVE, instance, mode)),
                createSource(instance, entity, TensuraDamageTypes.MAGIC_GENERIC, mode),
                level.getGameTime(), travel, seed));
        send(level, start, new NapalmBurstFxPacket(
                0, entity.getId(), target != null ? target.getId() : -1, start,
                aim, travel, 0.0F, seed));

        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.5F, 0.6F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 0.8F, 1.6F);

        // Mastery is only granted for a cast that got past the charge and energy checks.
        instance.addMasteryPoint(entity);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!entity.level().isClientSide()) {
            applyCastingVisual(instance, entity, heldTicks, mode);
        }

        if (entity.level().isClientSide()) return true;

        // Blocking is only checked on the first held tick.
        if (heldTicks == 0 && isCastingBlocked(instance, entity)) return false;

        int castTime = getCastingTime(instance, entity);
        // While charging, the amplifier is the cast time in whole seconds, for example 60 ticks
        // gives 3. It switches to CHANT_READY once charged.
        chant(entity, NightmareMobEffects.NAPALM_CHANT, heldTicks >= castTime ? CHANT_READY : castTime / 20);

        // Plays exactly once, on the tick the charge completes.
        if (heldTicks == castTime) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.0F, 1.4F);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 0.4F, 1.8F);
        }
        if (heldTicks % 20 == 0) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, 0.6F, 1.2F);
        }
        return true;
    }

    /** Top up (or switch) a short-lived cosmetic chant effect. */
    public static void chant(LivingEntity entity, Holder<MobEffect> effect, int amplifier) {
        MobEffectInstance chant = entity.getEffect(effect);
        // Each application lasts 6 ticks and is topped up once fewer than 3 remain. The effect
        // therefore lapses within 6 ticks after onHeld stops calling this.
        if (chant == null || chant.getDuration() < 3 || chant.getAmplifier() != amplifier) {
            // Removed first, so a different amplifier replaces the old instance instead of being
            // merged with it by addEffect.
            if (chant != null && chant.getAmplifier() != amplifier) entity.removeEffect(effect);
            entity.addEffect(new MobEffectInstance(effect, 6, amplifier, true, false, false));
        }
    }

    private static DamageSource source(ServerLevel level, LivingEntity owner, ResourceKey<DamageType> type,
                                       ManasSkillInstance instance, int mode) {
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(level, type, owner);
        if (source instanceof TensuraDamageSource tensura) {
            tensura.tensura$setAbilityInstance(instance);
            tensura.tensura$setAbilityMode(mode);
        }
        return source;
    }

    /** Marks the source as mystic when it supports it. */
    private static DamageSource mystic(DamageSource source) {
        // Sources that are not NightmareDamageSource pass through unmarked.
        return source instanceof NightmareDamageSource nightmare ? nightmare.nightmare$setMystic() : source;
    }

    private static void send(ServerLevel level, Vec3 near, NapalmBurstFxPacket packet) {
        // No excluded player, so everyone within 160 blocks receives it, the caster included.
        PacketDistributor.sendToPlayersNear(level, null, near.x, near.y, near.z, FX_RANGE, packet);
    }

    private static boolean valid(LivingEntity owner, LivingEntity target) {
        // Excludes the owner, dead entities, spectators and the owner's allies. Used for both
        // blast victims and smoke.
        return target != owner && target.isAlive() && !target.isSpectator() && !target.isAlliedTo(owner);
    }

    /**
     * Server tick: land any dragon whose flight is up — on the locked target
     * if it's still there, otherwise on the aim point — then keep applying
     * the smoke effect inside each live smoke cloud.
     */
    public static void tickAll(MinecraftServer server) {
        if (!DRAGONS.isEmpty()) {
            Iterator<Dragon> it = DRAGONS.iterator();
            while (it.hasNext()) {
                Dragon dragon = it.next();
                // Entries belonging to another server are left untouched for that server's own
                // tick.
                if (dragon.level.getServer() != server) continue;
                // Game-time based. A dragon launched at tick 1000 with a travel of 22 lands on the
                // first tick at or after 1022.
                if (dragon.level.getGameTime() - dragon.launched < dragon.travel) continue;
                impact(dragon);
                // Removed right after impact, so each dragon lands once.
                it.remove();
            }
        }
        if (!SMOKES.isEmpty()) {
            Iterator<Smoke> it = SMOKES.iterator();
            while (it.hasNext()) {
                Smoke smoke = it.next();
                if (smoke.level.getServer() != server) continue;
                // Expired clouds are dropped before their area is scanned.
                if (smoke.level.getGameTime() >= smoke.expires) {
                    it.remove();
                    continue;
                }
                // Refresh a short smoke effect on everyone inside the cloud.
                double half = CONFIG.smokeSize * 0.5;
                // Box is smokeSize wide on X and Z, and runs from 1 block below to 5 blocks above
                // the ground point.
                AABB box = new AABB(smoke.center.x - half, smoke.center.y - 1.0, smoke.center.z - half,
                        smoke.center.x + half, smoke.center.y + 5.0, smoke.center.z + half);
                for (LivingEntity entity : smoke.level.getEntitiesOfClass(LivingEntity.class, box,
                        e -> valid(smoke.owner, e))) {
                    // Lasts 10 ticks and is reapplied every tick, so it wears off within 10 ticks
                    // of leaving the cloud.
                    entity.addEffect(new MobEffectInstance(NightmareMobEffects.NAPALM_SMOKE, 10, 0, true, false, false));
                }
            }
        }
    }

    /** The payload lands: damage everything in the impact radius, then leave smoke. */
    private static void impact(Dragon dragon) {
        ServerLevel level = dragon.level;
        // Locked on: the server knows exactly where they are now. Otherwise
        // the stream detonates at the aim point.
        Vec3 end = dragon.target != null && dragon.target.isAlive() && dragon.target.level() == level
                ? dragon.target.getBoundingBox().getCenter() : dragon.aim;

        double radius = CONFIG.impactRadius;
        List<LivingEntity> victims = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(end, end).inflate(radius + 1.0), e -> valid(dragon.owner, e));
        for (LivingEntity victim : victims) {
            // Adds half the victim's width, so large mobs whose centre lies just outside the
            // radius still count.
            if (victim.getBoundingBox().getCenter().distanceTo(end) > radius + victim.getBbWidth() * 0.5) continue;
            // Cleared before each hit. Otherwise the invulnerability window from the first hit
            // would reduce or void the next two.
            victim.invulnerableTime = 0;
            victim.hurt(dragon.fire, CONFIG.fireDamage);
            // Later hits and effects are skipped once a victim has died.
            if (victim.isAlive()) {
                victim.invulnerableTime = 0;
                victim.hurt(dragon.heat, CONFIG.heatDamage);
            }
            if (victim.isAlive()) {
                victim.invulnerableTime = 0;
                victim.hurt(dragon.magic, CONFIG.magicDamage);
            }
            if (victim.isAlive()) {
                // Sticky flames for the full duration, and set alight right away.
                victim.addEffect(new MobEffectInstance(NightmareMobEffects.NAPALM_FLAMES,
                        CONFIG.stickyFlameMaxSeconds * 20, 0, false, false, false));
                victim.igniteForSeconds(4.0F);
            }
        }

        // Place the smoke on the ground below the blast.
        BlockHitResult down = level.clip(new ClipContext(end.add(0, 0.5, 0), end.add(0, -12.0, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        // With no ground within reach, the smoke sits at the blast point.
        Vec3 ground = down.getType() == HitResult.Type.MISS ? end : down.getLocation();
        int smokeTicks = CONFIG.smokeDuration * 20;
        // The owner is stored so that the cloud's valid() filter spares the owner and the owner's
        // allies.
        SMOKES.add(new Smoke(level, dragon.owner, ground, level.getGameTime() + smokeTicks));
        send(level, ground, new NapalmBurstFxPacket(
                1, dragon.owner.getId(), -1, ground,
                end, smokeTicks, CONFIG.smokeSize, dragon.seed));

        level.playSound(null, end.x, end.y, end.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 2.0F, 0.8F);
        level.playSound(null, end.x, end.y, end.z, SoundEvents.FIRECHARGE_USE,
                SoundSource.PLAYERS, 2.0F, 0.5F);
    }
}
