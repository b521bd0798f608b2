package com.github.ixrotro.trnightmare.feature.dragon;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.entity.beam.DragonBreakBeamProjectile;
import com.github.ixrotro.trnightmare.registry.magic.HolyMagics;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * "Break" — an elemental beam attack of the True Dragon. Locked until the caster has
 * {@link HolyMagics#MELT_STRIKE}; the selected {@link Variant} decides the element, damage type
 * and effects.
 *
 * <p><b>Hit path.</b> Every living entity whose bounding-box centre lies close enough to the
 * segment from eye to impact point (within {@link NightmareUltSkillConfig.TrueDragon#breakRadius}
 * plus a share of its size) takes an elemental {@link TensuraDamageSource}.
 *
 * <p><b>Visuals.</b> A {@link DragonBreakBeamProjectile} is spawned along the path, and a
 * server-side particle/sound ticker plays the rest of the effect.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class DragonBreakHelper {

    /**
     * Static helper only; never instantiated.
     */
    private DragonBreakHelper() {
    }

    public static NightmareUltSkillConfig.TrueDragon cfg() {
        return TrueDragonHelper.cfg();
    }

    public static boolean hasMeltStrike(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(HolyMagics.MELT_STRIKE.get()).isPresent();
    }

    /** Ability mode index of the Break, tagged on its damage sources. */
    public static final int MODE_BREAK = 1;

    /** Number of modes the cycling hotkey steps through. */
    public static int getModes() {
        // Must match the two values nextMode produces.
        return 2;
    }

    /** Next mode for the cycling hotkey; stays on mode 0 without Melt Strike. */
    public static int nextMode(LivingEntity caster, int current) {
        // Without Melt Strike the hotkey always lands on mode 0, whatever the current mode.
        if (!DragonBreakHelper.hasMeltStrike(caster)) {
            return 0;
        }
        // Toggles 0 ↔ 1; any other value also goes to 1. Must agree with getModes().
        return current == 0 ? 1 : 0;
    }

    /** The five Break modes — the selected element steers damage type, particles, and sounds. */
    public enum Variant {
        STORM("storm_break", TensuraDamageTypes.LIGHTNING_ELEMENTAL, Element.WIND, ChatFormatting.DARK_AQUA),
        SCORCH("scorch_break", TensuraDamageTypes.FIRE_ELEMENTAL, Element.FLAME, ChatFormatting.GOLD),
        FROST("frost_break", TensuraDamageTypes.ICE_ELEMENTAL, Element.WATER, ChatFormatting.AQUA),
        VOID("void_break", TensuraDamageTypes.SPACE_ELEMENTAL, Element.SPACE, ChatFormatting.LIGHT_PURPLE),
        GRAVITY("gravity_break", TensuraDamageTypes.GRAVITY_ELEMENTAL, Element.EARTH, ChatFormatting.GOLD);

        public final String id;
        public final ResourceKey<DamageType> damageType;
        public final Element element;
        public final ChatFormatting color;

        Variant(String id, ResourceKey<DamageType> damageType, Element element, ChatFormatting color) {
            this.id = id;
            this.damageType = damageType;
            this.element = element;
            this.color = color;
        }
    }

    public static Component modeName(Variant variant) {
        return Component.translatable("trnightmare.true_dragon.mode." + variant.id);
    }

    public static double magiculeCost() {
        return cfg().breakMagiculeCost;
    }

    /** Casts the Break in the given mode. Shows a lock message without Melt Strike; does nothing
     *  on cooldown or when out of energy. */
    public static void fire(ManasSkillInstance instance, LivingEntity shooter, Variant variant) {
        // Runs only on the server; a client-side call does nothing.
        if (!(shooter.level() instanceof ServerLevel level)) {
            return;
        }
        // The lock check comes before the cooldown and energy checks, so a caster without Melt
        // Strike gets the message even while on cooldown.
        if (!hasMeltStrike(shooter)) {
            if (shooter instanceof Player player) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.true_dragon.break_locked", modeName(variant)).withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        if (instance.onCoolDown(MODE_BREAK) && !instance.canIgnoreCoolDown(shooter, MODE_BREAK)) {
            return;
        }
        if (EnergyHelper.isOutOfEnergy(shooter, instance, MODE_BREAK)) {
            return;
        }

        var config = cfg();
        Vec3 eye = shooter.getEyePosition();
        Vec3 dir = shooter.getLookAngle().normalize();
        // 1. the impact point — wherever the look ray lands, or full reach if it misses
        Vec3 reach = eye.add(dir.scale(config.breakRange));
        // Stops at block collision shapes and passes through fluids; the caster is the ClipContext
        // entity.
        BlockHitResult hit = level.clip(new ClipContext(eye, reach, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, shooter));
        // On a miss the beam runs the full configured range, so the end point is always at most
        // breakRange from the eye.
        Vec3 end = hit.getType() == HitResult.Type.MISS ? reach : hit.getLocation();

        // 2. damage everything inside the beam capsule
        int hits = damageAlong(level, shooter, instance, variant, eye, end,
                config.breakRadius, config.breakDamage);

        // 3. the beam entity + the particle ticker that renders the attack
        Vec3 muzzle = eye.add(dir.scale(0.8)).add(0, -0.25, 0);
        DragonBreakBeamProjectile projectile = new DragonBreakBeamProjectile(
                level, muzzle, end, variant, (float) (config.breakRadius * 1.1));
        level.addFreshEntity(projectile);
        // Emitter at mid-body height, used for the wings, the cast flash and the cast sounds.
        Vec3 emitter = shooter.position().add(0, shooter.getBbHeight() * 0.5, 0);
        // ACTIVE is also walked by onServerTick; both sides lock on the list itself.
        synchronized (ACTIVE) {
            ACTIVE.add(new BreakFx(level, variant, emitter, eye, end, shooter.getYRot()));
        }

        playCastSounds(level, emitter, end, variant);

        // 4. gating: cooldown + mastery
        instance.setCoolDown(config.breakCooldown, MODE_BREAK);
        instance.addMasteryPoint(shooter);
        instance.markDirty();

        if (shooter instanceof Player player) {
            player.displayClientMessage(modeName(variant).copy()
                    .withStyle(variant.color, ChatFormatting.BOLD)
                    .append(Component.literal(hits > 0 ? "  ×" + hits : "")
                            .withStyle(ChatFormatting.WHITE)), true);
        }
    }

    /** Damages every mob inside the beam capsule. Returns how many were struck. */
    private static int damageAlong(ServerLevel level, LivingEntity shooter, ManasSkillInstance instance,
                                   Variant variant, Vec3 from, Vec3 to, double radius, float damage) {
        // Broad-phase box around the whole segment. The extra 2.0 blocks leave room for the
        // per-target size allowance used by the exact test below.
        AABB box = new AABB(from, to).inflate(radius + 2.0);
        Vec3 axis = to.subtract(from);
        // Floor keeps the division finite when the impact point coincides with the eye. A
        // zero-length axis then gives t = 0, and the test measures from the eye alone.
        double lenSq = Math.max(1.0E-6, axis.lengthSqr());
        int hits = 0;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                entity -> entity != shooter && entity.isAlive() && !entity.isAlliedTo(shooter))) {
            Vec3 centre = target.getBoundingBox().getCenter();
            // Projects the target centre onto the segment as a fraction t, clamped to [0, 1] so
            // the nearest point never leaves the segment. Past either end the distance is taken to
            // that endpoint, which gives a capsule shape. Example: from (0,0,0), to (10,0,0),
            // centre (4,1,0) gives dot 40, lenSq 100, t 0.4, closest point (4,0,0) and distance 1.
            double t = Mth.clamp(centre.subtract(from).dot(axis) / lenSq, 0.0, 1.0);
            Vec3 closest = from.add(axis.scale(t));
            // Hit threshold is radius + half the width + a quarter of the height. Example: radius
            // 1.5 and a 0.6 × 1.95 target give 1.5 + 0.3 + 0.4875 = 2.2875 blocks.
            if (closest.distanceTo(centre) > radius + target.getBbWidth() * 0.5 + target.getBbHeight() * 0.25) {
                continue;
            }
            DamageSource source = TensuraDamageTypes.getEntityDamageSource(level, variant.damageType, shooter);
            // Element, ability instance and mode are tagged only when the source is a
            // TensuraDamageSource; any other source is applied untagged.
            if (source instanceof TensuraDamageSource tensura) {
                tensura.tensura$setElement(variant.element);
                tensura.tensura$setAbilityInstance(instance);
                tensura.tensura$setAbilityMode(MODE_BREAK);
            }
            // Clears the post-hit immunity window first, so an entity hurt moments earlier still
            // takes this hit.
            target.invulnerableTime = 0;
            // Counts only damage that hurt() accepted. The impact burst below plays for every
            // target in range, whether or not damage landed.
            if (target.hurt(source, damage)) {
                hits++;
            }
            impactBurst(level, variant, centre, 0.6);
        }
        return hits;
    }

    // -- Server-driven particle FX ticker --

    private static final int FX_TICKS = 26;
    private static final double FORCE_RANGE = 192.0;

    /**
     * Shared across all casts and levels; only touched while holding its own lock.
     */
    private static final List<BreakFx> ACTIVE = new ArrayList<>();

    private static void send(ServerLevel level, ParticleOptions type, Vec3 pos,
                             int count, double dx, double dy, double dz, double speed) {
        // Squared once so the per-player check avoids a square root. 192 blocks gives 36864.
        double rangeSq = FORCE_RANGE * FORCE_RANGE;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(pos) < rangeSq) {
                // Sent per player with the force flag set, so the particles show beyond the normal
                // particle range, up to FORCE_RANGE.
                level.sendParticles(player, type, true, pos.x, pos.y, pos.z, count, dx, dy, dz, speed);
            }
        }
    }

    /** One impact: a flash plus a per-element particle burst, sized by {@code scale}. */
    private static void impactBurst(ServerLevel level, Variant variant, Vec3 point, double scale) {
        // Particle count scales linearly with scale: 0.6 gives 12, 0.8 gives 16, 1.6 gives 32.
        // Halved counts use integer division.
        int n = (int) (20 * scale);
        send(level, ParticleTypes.FLASH, point, 1, 0, 0, 0, 0);
        switch (variant) {
            case STORM -> {
                send(level, TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), point, n, 0.8 * scale, 0.8 * scale, 0.8 * scale, 0.3);
                send(level, ParticleTypes.ELECTRIC_SPARK, point, n, 0.6 * scale, 0.6 * scale, 0.6 * scale, 0.4);
            }
            case SCORCH -> {
                send(level, ParticleTypes.LAVA, point, n / 2, 0.6 * scale, 0.6 * scale, 0.6 * scale, 0.0);
                send(level, ParticleTypes.FLAME, point, n, 0.5 * scale, 0.5 * scale, 0.5 * scale, 0.15);
                send(level, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.MAGMA_BLOCK.defaultBlockState()), point, n, 0.7 * scale, 0.7 * scale, 0.7 * scale, 0.2);
            }
            case FROST -> {
                send(level, ParticleTypes.SNOWFLAKE, point, n, 0.7 * scale, 0.7 * scale, 0.7 * scale, 0.15);
                send(level, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()), point, n, 0.7 * scale, 0.7 * scale, 0.7 * scale, 0.2);
                send(level, ParticleTypes.END_ROD, point, n / 2, 0.5 * scale, 0.5 * scale, 0.5 * scale, 0.1);
            }
            case VOID -> {
                send(level, ParticleTypes.REVERSE_PORTAL, point, n, 0.8 * scale, 0.8 * scale, 0.8 * scale, 0.3);
                send(level, ParticleTypes.LARGE_SMOKE, point, n / 2, 0.5 * scale, 0.5 * scale, 0.5 * scale, 0.05);
            }
            case GRAVITY -> {
                send(level, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DEEPSLATE.defaultBlockState()), point, n, 0.7 * scale, 0.7 * scale, 0.7 * scale, 0.2);
                send(level, ParticleTypes.EXPLOSION, point, 2, 0.4 * scale, 0.4 * scale, 0.4 * scale, 0);
            }
        }
    }

    private static void playCastSounds(ServerLevel level, Vec3 emitter, Vec3 end, Variant variant) {
        // the beacon chime + sonic boom are universal; each element adds its own cast and impact sound
        level.playSound(null, emitter.x, emitter.y, emitter.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 2.0f, 1.6f);
        level.playSound(null, emitter.x, emitter.y, emitter.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 2.5f, 1.2f);
        SoundEvent mainRumble = switch (variant) {
            case STORM -> SoundEvents.LIGHTNING_BOLT_THUNDER;
            case SCORCH -> SoundEvents.BLAZE_SHOOT;
            case FROST -> SoundEvents.GLASS_BREAK;
            case VOID -> SoundEvents.END_PORTAL_SPAWN;
            case GRAVITY -> SoundEvents.ANVIL_LAND;
        };
        level.playSound(null, emitter.x, emitter.y, emitter.z, mainRumble, SoundSource.PLAYERS, 3.0f, 0.8f);
        SoundEvent impact = switch (variant) {
            case STORM -> SoundEvents.LIGHTNING_BOLT_IMPACT;
            case SCORCH -> SoundEvents.GENERIC_EXPLODE.value();
            case FROST -> SoundEvents.AMETHYST_BLOCK_BREAK;
            case VOID -> SoundEvents.ENDER_EYE_DEATH;
            case GRAVITY -> SoundEvents.GENERIC_EXPLODE.value();
        };
        level.playSound(null, end.x, end.y, end.z, impact, SoundSource.PLAYERS, 3.0f, 0.9f);
    }

    /** One active Break effect. Geometry comes from the spawn data; randomness is seeded from a
     *  fixed per-effect seed plus the age. */
    private static final class BreakFx {
        final ServerLevel level;
        final Variant variant;
        final Vec3 emitter;
        final Vec3 start;
        final Vec3 end;
        final Vec3 dir;
        final Vec3 side;
        final Vec3 up;
        final double length;
        final long seed;
        int age;

        BreakFx(ServerLevel level, Variant variant, Vec3 emitter, Vec3 start, Vec3 end, float yaw) {
            this.level = level;
            this.variant = variant;
            this.emitter = emitter;
            this.start = start;
            this.end = end;
            Vec3 diff = end.subtract(start);
            // Length is floored at 1 so trail positions and counts stay meaningful for very short
            // beams.
            this.length = Math.max(1.0, diff.length());
            this.dir = diff.normalize();
            // Side axis is perpendicular to both the beam and world up. It degenerates when the
            // beam is near vertical.
            Vec3 s = dir.cross(new Vec3(0, 1, 0));
            // looking straight up or down: fall back to the caster's yaw for the side axis
            if (s.lengthSqr() < 1.0E-4) {
                float yr = yaw * Mth.DEG_TO_RAD;
                s = new Vec3(Mth.cos(yr), 0, Mth.sin(yr));
            }
            this.side = s.normalize();
            // Completes a frame around the beam: dir, side and up are mutually perpendicular. All
            // trails and glyphs are laid out in it.
            this.up = side.cross(dir).normalize();
            // Drawn once per effect. Every later random choice derives from it.
            this.seed = level.random.nextLong();
        }

        void tick() {
            // Re-seeded every tick from seed and age, so each tick gets its own random stream and
            // a given effect replays the same way for the same age.
            RandomSource rng = RandomSource.create(seed + age * 31L);
            // Age timeline: cast flash, big burst and bolt at 0; wings 0–8; trail 0–18; small
            // bursts at 8, 12, 16 and 20. Ages 21–26 draw nothing before removal.
            if (age == 0) {
                castFlash();
                impactBurst(level, variant, end, 1.6); // large burst at the impact point
                // storm break stamps a visual-only lightning bolt on the impact point
                if (variant == Variant.STORM) {
                    LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
                    // Skips the bolt if the entity could not be created.
                    if (bolt != null) {
                        bolt.moveTo(end.x, end.y, end.z);
                        // Visual-only bolt: no damage and no fire from it.
                        bolt.setVisualOnly(true);
                        level.addFreshEntity(bolt);
                    }
                }
            }
            if (age <= 8) {
                wings(rng); // wings show for the first ticks only
            }
            if (age <= 18) {
                elementTrail(rng); // element-specific trail along the beam line
            }
            if (age > 4 && age % 4 == 0 && age <= 20) {
                impactBurst(level, variant, end, 0.8); // smaller repeated bursts at the impact point
            }
        }

        /** Cast flash: a sonic boom ahead of the caster and a cross of end rods around the emitter. */
        private void castFlash() {
            send(level, ParticleTypes.SONIC_BOOM, emitter.add(dir.scale(1.5)), 1, 0, 0, 0, 0);
            // 29 points 0.35 apart give a cross spanning ±4.9 blocks. |i| ≤ 7 gives factor > 0.5,
            // so the inner 15 points emit 2 particles each.
            for (int i = -14; i <= 14; i++) {
                double off = i * 0.35;
                double factor = 1.0 - Math.abs(i) / 15.0;
                int count = factor > 0.5 ? 2 : 1;
                send(level, ParticleTypes.END_ROD, emitter.add(0, off, 0), count, 0.02, 0.02, 0.02, 0);
                send(level, ParticleTypes.END_ROD, emitter.add(side.scale(off)), count, 0.02, 0.02, 0.02, 0);
            }
        }

        /**
         * Two wings, each a fan of six jagged spikes spreading sideways and back from the
         * emitter at mixed angles and lengths, growing in over the first ticks.
         */
        private void wings(RandomSource rng) {
            // Wings reach full length at age 5; at age 0 they are 1/6 long.
            double unfold = Math.min(1.0, (age + 1) / 6.0);
            for (int sign : new int[]{-1, 1}) {
                for (int i = 0; i < 6; i++) { // six spikes per wing
                    // per-spike seed keeps each spike's shape stable across ticks
                    RandomSource r = RandomSource.create(seed ^ i * 977L + (sign > 0 ? 13L : 71L));
                    // fan across the back, with angle jitter per spike
                    double spread = Math.toRadians(25 + i * 22 + r.nextDouble() * 10);
                    // Vertical tilt lies in [-0.315, 0.585), biased upward.
                    double swept = (r.nextDouble() - 0.35) * 0.9; // mixed vertical angles
                    Vec3 fan = side.scale(sign * Math.sin(spread)).add(dir.scale(-Math.cos(spread) * 0.8))
                            .add(up.scale(swept)).normalize();
                    // mixed lengths per spike
                    double spikeLen = (5.0 + r.nextDouble() * 6.0) * unfold;
                    // Points are about 0.45 blocks apart. Example: a 10-block spike takes 22
                    // steps.
                    int steps = (int) (spikeLen * 2.2);
                    for (int s = 0; s < steps; s++) {
                        double scale = s / 2.2;
                        // a slight zigzag that fades toward the tip
                        double zig = ((s % 3) - 1) * 0.18 * (1.0 - scale / Math.max(1.0, spikeLen));
                        Vec3 p = emitter.add(fan.scale(scale)).add(up.scale(zig));
                        // Gaps come from the per-tick rng, so they flicker every tick while the
                        // spike shape stays fixed.
                        if (rng.nextFloat() < 0.55f) { // sparse: frequent gaps
                            send(level, wingParticle(rng), p, 1, 0.04, 0.04, 0.04, 0);
                        }
                    }
                }
            }
        }

        /** Per-variant wing particle. */
        private ParticleOptions wingParticle(RandomSource rng) {
            return switch (variant) {
                case STORM -> rng.nextFloat() < 0.6f
                        ? ParticleTypes.END_ROD : ParticleTypes.ELECTRIC_SPARK;
                case SCORCH -> rng.nextFloat() < 0.5f ? ParticleTypes.FLAME
                        : new DustParticleOptions(new Vector3f(1f, 0.55f + rng.nextFloat() * 0.3f, 0.1f), 1.6f);
                case FROST -> rng.nextFloat() < 0.5f ? ParticleTypes.SNOWFLAKE
                        : new DustParticleOptions(new Vector3f(0.75f, 0.95f, 1f), 1.6f);
                case VOID -> rng.nextFloat() < 0.5f ? ParticleTypes.REVERSE_PORTAL
                        : new DustParticleOptions(new Vector3f(0.55f, 0.2f, 0.95f), 1.6f);
                case GRAVITY -> rng.nextFloat() < 0.5f
                        ? new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DEEPSLATE.defaultBlockState())
                        : new DustParticleOptions(new Vector3f(0.95f, 0.65f, 0.2f), 1.6f);
            };
        }

        /** Element-specific trail along the beam line. */
        private void elementTrail(RandomSource rng) {
            switch (variant) {
                case STORM -> blackLightning(rng);
                case SCORCH -> magma(rng);
                case FROST -> snowCrystals(rng);
                case VOID -> voidRifts(rng);
                case GRAVITY -> gravityCrush(rng);
            }
        }

        // -- per-variant trails along the beam line --

        /** Black lightning arcs along the line, with electric sparks between steps and an
         *  occasional lightning effect. */
        private void blackLightning(RandomSource rng) {
            // Three arcs per tick, each 4–12 blocks long in 0.5-block steps. An arc is cut short
            // where it would pass the end of the line.
            int ticksThisBurst = 3; // arcs per tick
            for (int burst = 0; burst < ticksThisBurst; burst++) {
                double along = rng.nextDouble() * length;
                double arc = 4.0 + rng.nextDouble() * 8.0;
                Vec3 prev = null;
                for (double a = 0; a < arc && along + a < length; a += 0.5) {
                    double r = 0.7 + rng.nextDouble() * 0.9;
                    double theta = rng.nextDouble() * Math.PI * 2;
                    Vec3 p = start.add(dir.scale(along + a)).add(side.scale(Math.cos(theta) * r))
                            .add(up.scale(Math.sin(theta) * r));
                    send(level, TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), p, 1, 0, 0, 0, 0);
                    // electric sparks scattered between arc points
                    if (prev != null && rng.nextFloat() < 0.35f) {
                        Vec3 mid = prev.add(p).scale(0.5);
                        send(level, ParticleTypes.ELECTRIC_SPARK, mid, 1, 0.05, 0.05, 0.05, 0.02);
                    }
                    prev = p;
                }
            }
            // a lightning effect at a random point of the line every third tick
            if (age % 3 == 0) {
                Vec3 snap = start.add(dir.scale(rng.nextDouble() * length));
                send(level, TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get(), snap, 1, 0, 0, 0, 0);
            }
        }

        /** Lava, falling lava, magma-block debris, red fire and smoke spiralling along the line. */
        private void magma(RandomSource rng) {
            // About 0.6 particles per block, capped at 40 from roughly 67 blocks on. Example: 30
            // blocks gives 18. Lines under about 1.7 blocks get none.
            int particles = (int) Math.min(40, length * 0.6);
            for (int i = 0; i < particles; i++) {
                double along = rng.nextDouble() * length;
                // Angle depends on both position and age, so the spiral turns as the effect ages.
                double theta = along * 0.9 + age * 0.5;
                double r = 0.8 + rng.nextDouble() * 0.4;
                Vec3 p = start.add(dir.scale(along)).add(side.scale(Math.cos(theta) * r))
                        .add(up.scale(Math.sin(theta) * r));
                switch (rng.nextInt(5)) {
                    case 0 -> send(level, ParticleTypes.LAVA, p, 1, 0.1, 0.1, 0.1, 0);
                    case 1 -> send(level, ParticleTypes.FALLING_LAVA, p, 1, 0.2, 0.1, 0.2, 0);
                    case 2 -> send(level, new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.MAGMA_BLOCK.defaultBlockState()), p, 2, 0.15, 0.15, 0.15, 0.05);
                    case 3 -> send(level, TensuraParticleTypes.RED_FIRE.get(), p, 1, 0.1, 0.1, 0.1, 0.01);
                    default -> send(level, ParticleTypes.LARGE_SMOKE, p, 1, 0.1, 0.1, 0.1, 0.01);
                }
            }
        }

        /** Reverse-portal shimmer, end rods and smoke scattered around the line. */
        private void voidRifts(RandomSource rng) {
            int particles = (int) Math.min(40, length * 0.6);
            for (int i = 0; i < particles; i++) {
                double along = rng.nextDouble() * length;
                double theta = rng.nextDouble() * Math.PI * 2;
                double r = 0.7 + rng.nextDouble() * 1.1;
                Vec3 p = start.add(dir.scale(along)).add(side.scale(Math.cos(theta) * r))
                        .add(up.scale(Math.sin(theta) * r));
                switch (rng.nextInt(3)) {
                    case 0 -> send(level, ParticleTypes.REVERSE_PORTAL, p, 1, 0.05, 0.05, 0.05, 0.02);
                    case 1 -> send(level, ParticleTypes.END_ROD, p, 1, 0.05, 0.05, 0.05, 0);
                    default -> send(level, ParticleTypes.LARGE_SMOKE, p, 1, 0.1, 0.1, 0.1, 0.01);
                }
            }
        }

        /** Crushing weight: deepslate chunks, gold dust and ash around the line. */
        private void gravityCrush(RandomSource rng) {
            int particles = (int) Math.min(40, length * 0.6);
            for (int i = 0; i < particles; i++) {
                double along = rng.nextDouble() * length;
                double theta = rng.nextDouble() * Math.PI * 2;
                double r = 0.6 + rng.nextDouble() * 1.0;
                Vec3 p = start.add(dir.scale(along)).add(side.scale(Math.cos(theta) * r))
                        .add(up.scale(Math.sin(theta) * r));
                switch (rng.nextInt(3)) {
                    case 0 -> send(level, new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.DEEPSLATE.defaultBlockState()), p, 2, 0.1, 0.1, 0.1, 0.05);
                    case 1 -> send(level, new DustParticleOptions(new Vector3f(0.95f, 0.65f, 0.2f), 1.2f),
                            p, 1, 0.05, 0.05, 0.05, 0);
                    default -> send(level, ParticleTypes.ASH, p, 2, 0.15, 0.1, 0.15, 0);
                }
            }
        }

        /** Six-armed frost glyphs every third tick, plus snowflakes, blue-ice debris and end rods
         *  along the line. */
        private void snowCrystals(RandomSource rng) {
            // six dotted arms radiating from the beam axis, turning with age
            if (age % 3 == 0) {
                double along = rng.nextDouble() * length;
                Vec3 anchor = start.add(dir.scale(along));
                for (int arm = 0; arm < 6; arm++) {
                    // Arms sit 60° apart and rotate 0.1 rad per tick. Dots are spaced 0.4 along
                    // each arm.
                    double axis = Math.PI * arm / 3.0 + age * 0.1;
                    for (double d = 0.4; d <= 1.6; d += 0.4) {
                        Vec3 star = anchor.add(side.scale(Math.cos(axis) * d)).add(up.scale(Math.sin(axis) * d));
                        send(level, new DustParticleOptions(new Vector3f(0.82f, 0.97f, 1f), 1.0f),
                                star, 1, 0, 0, 0, 0);
                    }
                }
            }
            // snowflakes + ice flecks around the line
            int particles = (int) Math.min(40, length * 0.6);
            for (int i = 0; i < particles; i++) {
                double along = rng.nextDouble() * length;
                double theta = rng.nextDouble() * Math.PI * 2;
                double r = 0.6 + rng.nextDouble() * 0.8;
                Vec3 p = start.add(dir.scale(along)).add(side.scale(Math.cos(theta) * r))
                        .add(up.scale(Math.sin(theta) * r));
                switch (rng.nextInt(4)) {
                    case 0 -> send(level, ParticleTypes.SNOWFLAKE, p, 1, 0.1, 0.1, 0.1, 0.01);
                    case 1 -> send(level, new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.BLUE_ICE.defaultBlockState()), p, 2, 0.1, 0.1, 0.1, 0.05);
                    case 2 -> send(level, TensuraParticleTypes.SNOWFLAKE.get(), p, 1, 0.1, 0.1, 0.1, 0.01);
                    default -> send(level, ParticleTypes.END_ROD, p, 1, 0.05, 0.05, 0.05, 0);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        synchronized (ACTIVE) {
            // Skips the iterator when no effect is running.
            if (ACTIVE.isEmpty()) {
                return;
            }
            Iterator<BreakFx> it = ACTIVE.iterator();
            while (it.hasNext()) {
                BreakFx fx = it.next();
                // Drops effects whose level has lost its server, and effects past FX_TICKS. Each
                // effect therefore ticks for ages 0 through 26.
                if (fx.level.getServer() == null || fx.age > FX_TICKS) {
                    it.remove();
                    continue;
                }
                // Tick runs before the increment, so the first tick sees age 0.
                fx.tick();
                fx.age++;
            }
        }
    }
}
