package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig;
import com.github.ixrotro.trnightmare.entity.mysticism.GateOfBabylonPortalEntity;
import com.github.ixrotro.trnightmare.network.play2client.SpellcraftFxPayload;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.ability.skill.extra.BodyDoubleSkill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.event.TensuraEntityEvents;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The spellcraft techniques, plus the listeners and lifecycles they need.
 *
 * <p>Every technique builds on the shared {@link SpellExecutor} helpers ({@code send}, {@code affect},
 * {@code strike}, {@code impact}, {@code aim}, {@code seek}, {@code center}, {@code ground},
 * {@code direction}, {@code sound}) so the projectile, strike and hit-FX machinery is reused rather
 * than duplicated.</p>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SpellTechniques {
    /** How far below the eye line the cone's mouth sits. */
    private static final double MOUTH_DROP = 0.2;
    /**
     * The dash probes in steps of this length. A range of 5 takes 12 full steps plus one of 0.2.
     */
    private static final double DASH_STEP = 0.4;
    /**
     * This is how far a blocked dash step is raised to climb a single obstacle. Only one raise is
     * tried per step.
     */
    private static final double STEP_UP = 0.6;
    /**
     * Ticks between a bolt's sky telegraph and its landing.
     */
    private static final int STARFALL_TICKS = 8;
    private static final int IMBUE_PING = 10;
    /**
     * Maps an entity id to the last game tick at which its next fall is still cancelled.
     */
    private static final Map<UUID, Long> SAFE_FALL = new HashMap<>();
    private static final int WARD_PING = 10;
    private static final int DECOY_PING = 10;
    /** Entity tag marking the decoy clones, so the suppressing/bursting hooks act only on ours. */
    public static final String DECOY_TAG = "trnightmare_vanity_decoy";
    /** Imbued charges, keyed by the caster's id. */
    private static final Map<UUID, Imbue> IMBUES = new HashMap<>();
    /** Active orbits: blades circling their caster until their duration ends. */
    private static final List<Orbit> ORBITS = new ArrayList<>();
    /** Open counter stances, keyed by the caster's id. */
    private static final Map<UUID, Ward> WARDS = new HashMap<>();
    /** Living decoys, keyed by the clone's id. */
    private static final Map<UUID, Decoy> DECOYS = new HashMap<>();
    /** True while we ourselves apply imbued damage, so the resulting hit does not re-trigger another discharge. */
    private static boolean discharging;
    /** True while we ourselves answer a countered strike, so the retaliation does not pass through the stance again. */
    private static boolean answering;

    /** An imbued edge: the caster and how many strikes remain until it expires. */
    private static final class Imbue {
        private final SpellContext ctx;
        private final long expires;
        private int charges;

        private Imbue(SpellContext ctx, int charges, long expires) {
            this.ctx = ctx;
            this.charges = charges;
            this.expires = expires;
        }
    }

    /**
     * One orbit circling a caster: {@link #orbitTick} advances its blades around the caster each
     * tick, damages the entities each blade actually touches, and, when exalted, destroys enemy
     * projectiles that drift into the blades.
     */
    private static final class Orbit {
        private final SpellContext ctx;
        private final long start;
        private final long end;
        private final int blades;
        private final double phase;
        /** Per (blade,entity) re‑cut cooldowns so a lingering mob is cut at the configured cadence, not every tick. */
        private final Map<Long, Long> cuts = new HashMap<>();

        private Orbit(SpellContext ctx, long start, long end, int blades, double phase) {
            this.ctx = ctx;
            this.start = start;
            this.end = end;
            this.blades = blades;
            this.phase = phase;
        }
    }

    /** A counter stance: reflects incoming projectiles and answers melee blows until it expires. */
    private static final class Ward {
        private final SpellContext ctx;
        private final long expires;
        /** Per-attacker retaliation cooldowns (attacker id to game tick) so a beating spaces out the answers. */
        private final Map<UUID, Long> answered = new HashMap<>();
        /** Projectile ids we already turned, so a turned bolt is never turned twice. */
        private final Set<Integer> turned = new HashSet<>();

        private Ward(SpellContext ctx, long expires) {
            this.ctx = ctx;
            this.expires = expires;
        }
    }

    /** One living decoy: its caster, and when it bursts if never struck. */
    private static final class Decoy {
        private final SpellContext ctx;
        private final long expires;

        private Decoy(SpellContext ctx, long expires) {
            this.ctx = ctx;
            this.expires = expires;
        }
    }

    /** The open stance as a {@link SpellCounters counter}: it counters strikes at the configured reflect multiplier. */
    private static final class WardCounter implements SpellCounters.Counter {
        @Override
        public boolean countering(LivingEntity entity) {
            return ward(entity) != null;
        }

        @Override
        public float multiplier(LivingEntity entity) {
            return (float) SpellTechniques.cfg().counterReflectMultiplier;
        }

        @Override
        public void onCountered(LivingEntity entity, SpellContext ctx) {
            Ward ward = ward(entity);
            if (ward != null) {
                Vec3 at = entity.getBoundingBox().getCenter();
                SpellExecutor.send(ward.ctx, 2, at, at, 0.9F, 12);
                SpellExecutor.sound(ward.ctx, at, 0.8F);
            }
        }
    }

    static {
        // The counter is registered once, when this class is first initialised.
        SpellCounters.register(new WardCounter());
    }

    private SpellTechniques() {
    }

    private static VanityConfig.FormSettings cfg() {
        return VanityConfig.get().forms;
    }

    /**
     * Fire one technique, now. Every technique builds on the shared {@link SpellExecutor} so it never
     * duplicates the strike / impact / sweep machinery.
     */
    public static void cast(SpellContext ctx, SpellTechnique technique) {
        switch (technique) {
            case DASH -> dash(ctx);
            case RAIN -> rain(ctx);
            case CONE -> cone(ctx);
            case ERUPTION -> eruption(ctx);
            case DOMAIN -> domain(ctx);
            case IMBUE -> imbue(ctx);
            case VORTEX -> vortex(ctx);
            case GATE_BARRAGE -> gates(ctx);
            case ORBIT -> orbit(ctx);
            case WALL -> wall(ctx);
            // The stance's length in ticks comes from the charges, with at least 10 ticks: 4
            // charges give 10 ticks, 30 give 30.
            case COUNTER -> openCounter(ctx, Math.max(10, ctx.spell.charges));
            case DECOY -> decoy(ctx);
            case BLITZ -> blitz(ctx);
            case AURA, CLOAK, BARRIER -> SpellSustain.start(ctx, technique);
            default -> {
            }
        }
    }

    // ------------------------------------------------------------------
    // shared queries
    // ------------------------------------------------------------------

    /** Should this deferred beat still run? The caster must be alive and still in the world. */
    public static boolean alive(SpellContext ctx) {
        // ctx.level is the level captured at cast, so a caster who changes dimension stops all
        // deferred beats.
        return ctx.caster.isAlive() && ctx.caster.level() == ctx.level;
    }

    /** Horizontal (XZ) distance — the technique radii are ground discs, insensitive to object height. */
    public static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Living entities whose centre lies within {@code half} of the segment {@code from}→{@code to}, nearest first. */
    public static Set<LivingEntity> lane(SpellContext ctx, Vec3 from, Vec3 to, double half) {
        // The search box is widened by half plus one block, so wide entities whose centre sits
        // just outside the segment's box are still checked.
        List<LivingEntity> found = ctx.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(half + 1.0),
                e -> e != ctx.caster && e.isAlive() && !e.isSpectator());
        // Candidates are sorted by distance from the start, and the LinkedHashSet keeps that order
        // for the strikes.
        found.sort(Comparator.comparingDouble(e -> e.distanceToSqr(from)));
        Set<LivingEntity> out = new LinkedHashSet<>();
        for (LivingEntity e : found) {
            if (SpellExecutor.distanceToSegment(e.getBoundingBox().getCenter(), from, to)
                    <= half + e.getBbWidth() * 0.5) {
                out.add(e);
            }
        }
        return out;
    }

    /** Affectable living entities within {@code radius} of {@code center} (XZ), nearest first. */
    public static List<LivingEntity> within(SpellContext ctx, Vec3 center, double radius) {
        // The box reaches 4 blocks above and below the centre. Inclusion allows half the entity's
        // width past the radius: with radius 3 and width 0.6, an entity counts out to 3.3.
        List<LivingEntity> out = new ArrayList<>(ctx.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius, 4.0, radius),
                e -> SpellExecutor.affects(ctx, e)
                        && horizontal(e.position(), center) <= radius + e.getBbWidth() * 0.5));
        out.sort(Comparator.comparingDouble(e -> horizontal(e.position(), center)));
        return out;
    }

    /**
     * Move {@code target} by a velocity nudge, subject to the forced-movement tag and event.
     * Returns whether the nudge was applied.
     */
    public static boolean pull(SpellContext ctx, Entity target, Vec3 motion) {
        // The checks run in order: the immovable tag or a spectator, then a creative player, then
        // a veto from the forced-movement event, then a cleared motion.
        if (target.getType().is(TensuraEntityTags.NO_FORCED_MOVE) || target.isSpectator()) {
            return false;
        }
        if (target instanceof Player player && player.isCreative()) {
            return false;
        }
        Changeable<Vec3> change = Changeable.of(motion);
        if (TensuraEntityEvents.FORCE_MOVEMENT_EVENT.invoker()
                .move(target, ctx.caster, ctx.instance, change).isFalse()) {
            return false;
        }
        Vec3 v = change.get();
        // A listener may clear the motion, which counts as a refusal.
        if (v == null) {
            return false;
        }
        // Half of the entity's current velocity is kept and the nudge is added. For example, (0.4,
        // 0, 0) plus a (0, 0.45, 0) toss gives (0.2, 0.45, 0). hurtMarked makes the server push
        // the new velocity to clients.
        target.setDeltaMovement(target.getDeltaMovement().scale(0.5).add(v));
        target.hurtMarked = true;
        return true;
    }

    /** Teleport a living entity, then clear its fall. */
    public static void relocate(LivingEntity entity, Vec3 to) {
        if (entity instanceof ServerPlayer player) {
            // Players are moved through their connection so the client follows.
            player.connection.teleport(to.x, to.y, to.z, player.getYRot(), player.getXRot());
        } else {
            entity.teleportTo(to.x, to.y, to.z);
        }
        // A move does not count toward fall damage.
        entity.resetFallDistance();
    }

    /** Cancel the entity's next fall damage if it lands within {@code seconds}. */
    public static void safeFall(LivingEntity entity, double seconds) {
        // Seconds become game ticks, with a floor of one tick: 0.5 s gives 10 ticks and 0.01 s
        // gives 1. A later call replaces the earlier deadline, even when the new one is sooner.
        SAFE_FALL.put(entity.getUUID(), entity.level().getGameTime()
                + Math.max(1, Math.round(seconds * 20.0)));
    }

    // ------------------------------------------------------------------
    // the spells
    // ------------------------------------------------------------------

    /**
     * Dash: blink forward along the look, stepping up small obstacles, until the range is spent or
     * a wall stands — then strike everything in the swept lane.
     */
    private static void dash(SpellContext ctx) {
        LivingEntity caster = ctx.caster;
        // Dismount first so the caster, not the mount, is moved.
        if (caster.isPassenger()) {
            caster.stopRiding();
        }
        Vec3 look = SpellExecutor.direction(ctx);
        Vec3 start = caster.position();
        double range = Math.max(1.0, ctx.spell.range);
        Vec3 end = sweep(caster, start, look, range);
        Vec3 lift = new Vec3(0.0, caster.getBbHeight() * 0.5, 0.0);
        Vec3 from = start.add(lift);
        Vec3 to = end.add(lift);
        // The cut is felt even when walked against a wall: a dash into a wall is still a cut.
        if (end.distanceToSqr(start) < 0.25) {
            // When the caster barely moved, the cut still reaches up to 2.5 blocks ahead, or less
            // if the range is shorter.
            to = from.add(look.scale(Math.min(range, 2.5)));
        }
        double half = cfg().dashLaneWidth + ctx.spell.width * 0.5;
        // The lane is gathered before the caster moves, so it reflects where entities stood along
        // the path at the moment of the dash.
        Set<LivingEntity> struck = lane(ctx, from, to, half);
        if (end.distanceToSqr(start) >= 0.25) {
            relocate(caster, end);
            caster.setDeltaMovement(look.scale(0.25));
            caster.hurtMarked = true;
        }
        safeFall(caster, cfg().dashFallSeconds);

        // The streak drawn down the cut line.
        SpellExecutor.send(ctx, 7, from, to, (float) half, 14);
        // The loop runs over a copy, so the set handed to each strike can change without
        // disturbing the iteration.
        for (LivingEntity target : List.copyOf(struck)) {
            SpellExecutor.strike(ctx, target, struck);
        }
        SpellExecutor.impact(ctx, to);
    }

    /** Farthest unobstructed point of the dash within {@code range}, sliding along walls and stepping up single obstacles. */
    private static Vec3 sweep(LivingEntity caster, Vec3 start, Vec3 look, double range) {
        AABB box = caster.getBoundingBox();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        // Looking almost straight up or down leaves no horizontal slide, so any obstruction ends
        // the dash at once.
        Vec3 slide = flat.lengthSqr() > 1.0E-3 ? flat.normalize() : null;
        Vec3 pos = start;
        for (double travelled = 0.0; travelled < range; ) {
            double s = Math.min(DASH_STEP, range - travelled);
            Vec3 next = pos.add(look.scale(s));
            // Each step tries the full look vector, then the flat slide, then the flat slide
            // raised by STEP_UP. A step-up is kept, and later steps continue from the raised
            // height.
            if (!free(caster, box, start, next)) {
                if (slide == null) {
                    return pos;
                }
                next = pos.add(slide.scale(s));
                if (!free(caster, box, start, next)) {
                    next = next.add(0.0, STEP_UP, 0.0);
                    if (!free(caster, box, start, next)) {
                        return pos;
                    }
                }
            }
            pos = next;
            travelled += s;
        }
        return pos;
    }

    private static boolean free(LivingEntity caster, AABB box, Vec3 origin, Vec3 at) {
        // The box is moved by the offset from the start and shrunk by 0.001, so faces that merely
        // touch a block do not count as collisions.
        return caster.level().noCollision(caster, box.move(at.subtract(origin)).deflate(1.0E-3));
    }

    /**
     * Rain: bolts crash down on the marked and scattered across the circle. Each bolt is
     * telegraphed from the sky, lands as a burst, and carries an equal share of the total power.
     */
    private static void rain(SpellContext ctx) {
        VanityConfig.FormSettings cfg = cfg();
        Vec3 center = SpellExecutor.center(ctx, true);
        float area = Math.max(1.5F, ctx.spell.radius);
        int bolts = Math.max(1, ctx.spell.charges);
        float boltRadius = Math.max(1.0F, (float) (area * cfg.rainBoltRadius));
        // Each bolt gets an equal share of the total, capped per bolt. A total of 3.0 across 4
        // bolts gives 0.75 each unless the cap is lower.
        float share = (float) Math.min(cfg.rainMaxBoltPower, cfg.rainTotalPower / bolts);
        int warn = Math.max(1, cfg.rainWarnTicks);
        int stagger = Math.max(0, cfg.rainStaggerTicks);

        // The zone held open for the whole rain.
        SpellExecutor.send(ctx, 5, center, center, area, warn + stagger * bolts + 4);
        // The marked are struck first; the remainder of the rain scatters across the circle.
        List<Vec3> marks = new ArrayList<>();
        for (LivingEntity e : within(ctx, center, area)) {
            marks.add(e.position());
        }
        RandomSource random = ctx.level.getRandom();
        SpellContext bolt = ctx.withPower(share);
        for (int i = 0; i < bolts; i++) {
            Vec3 point;
            // Even-numbered bolts go to the marked and odd ones scatter. With 3 marks and 6 bolts,
            // bolts 0, 2 and 4 land on marks 0, 1 and 2, while bolts 1, 3 and 5 fall at random.
            // Mark positions are taken at cast time and do not follow the targets.
            if (!marks.isEmpty() && i % 2 == 0) {
                // Even bolts answer the marked, cycling so every target in the circle gets one.
                Vec3 first = marks.get((i / 2) % marks.size());
                point = first.add(0.0, 1.0, 0.0);
            } else {
                double a = random.nextDouble() * (float) Math.PI * 2.0f;
                // The square root spreads points evenly over the disc's area rather than bunching
                // them at the centre. The 0.9 keeps every scattered bolt inside the rim.
                double r = area * Math.sqrt(random.nextDouble()) * 0.9;
                point = center.add(Math.cos(a) * r, 1.0, Math.sin(a) * r);
            }
            Vec3 at = SpellExecutor.ground(ctx, point);
            // The bolt's line from the sky, telegraphed shortly before it lands.
            Vec3 sky = at.add((random.nextDouble() - 0.5) * 6.0,
                    16.0 + random.nextDouble() * 4.0,
                    (random.nextDouble() - 0.5) * 6.0);
            int delay = warn + stagger * i;
            boolean last = i == bolts - 1;
            // The telegraph goes out STARFALL_TICKS before landing but never before tick 1. Any
            // bolt due within 8 ticks is therefore telegraphed at tick 1.
            SpellcraftTasks.later(ctx.level, Math.max(1, delay - STARFALL_TICKS), () -> {
                if (alive(ctx)) {
                    SpellExecutor.send(bolt, 6, sky, at, boltRadius, 10);
                }
            });
            SpellcraftTasks.later(ctx.level, delay, () -> {
                if (!alive(ctx)) {
                    return;
                }
                SpellExecutor.burst(bolt, (at.add(0.0, 0.5, 0.0)), boltRadius, 1.0F, true);
                if (last) {
                    SpellExecutor.impact(ctx, center);
                } else {
                    SpellExecutor.sound(bolt, at, 0.7F);
                }
            });
        }
    }

    /**
     * Cone: a fan poured from just below the caster's eyes, affecting every entity inside the
     * cone's angle and range that the caster can see.
     */
    private static void cone(SpellContext ctx) {
        LivingEntity caster = ctx.caster;
        Vec3 look = SpellExecutor.direction(ctx);
        // The mouth itself: just below the eye line, half a block ahead.
        Vec3 mouth = caster.getEyePosition().add(look.scale(0.5)).add(0.0, -MOUTH_DROP, 0.0);
        double range = Math.max(2.0, ctx.spell.range);
        // The half-angle grows by 15% per unit of size beyond 1 and is clamped to 5°–75°. With
        // 30°, size 1 gives 30° and size 2 gives 34.5°.
        double angle = Math.toRadians(Mth.clamp(cfg().coneHalfAngle
                * (0.85 + 0.15 * ctx.spell.size), 5.0, 75.0));
        double cos = Math.cos(angle);
        BlockHitResult block = ctx.level.clip(new ClipContext(mouth, mouth.add(look.scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // Reach shortens only the drawn cone, to one block past the first block hit. Which
        // entities are hit depends on range and line of sight.
        double reach = block.getType() == HitResult.Type.MISS ? range
                : Math.min(range, mouth.distanceTo(block.getLocation()) + 1.0);

        // The hit lands at once across the whole cone; the effect only draws it out.
        for (LivingEntity e : ctx.level.getEntitiesOfClass(LivingEntity.class,
                caster.getBoundingBox().inflate(range + 1.0),
                e -> e != caster && e.isAlive() && !e.isSpectator())) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(mouth);
            double dist = to.length();
            // An entity closer to the mouth than its own width is hit whatever its angle. The
            // direction is only normalised once the distance exceeds that width.
            if (dist > range + e.getBbWidth() * 0.5
                    || (dist > e.getBbWidth() && to.scale(1.0 / dist).dot(look) < cos)) {
                continue;
            }
            if (!caster.hasLineOfSight(e)) {
                continue; // nothing is hit through stone
            }
            SpellExecutor.affect(ctx, e, 1.0F);
        }
        // tan of the half-angle is the cone's radius per block of length; 30° gives about 0.577.
        SpellExecutor.send(ctx, 3, mouth, mouth.add(look.scale(reach)), (float) Math.tan(angle),
                Math.max(4, cfg().conePulseTicks) + 6);
        SpellExecutor.sound(ctx, mouth, 0.55F);
    }

    // ------------------------------------------------------------------
    // Eruption
    // ------------------------------------------------------------------

    /**
     * Eruption: a pillar rises under each target in the area (or at the centre if none) after a
     * short delay, affecting everything standing in it and, for offensive spells, tossing it upward.
     */
    private static void eruption(SpellContext ctx) {
        VanityConfig.FormSettings cfg = cfg();
        Vec3 center = SpellExecutor.center(ctx, true);
        float area = Math.max(1.5F, ctx.spell.radius);
        double pillar = cfg.eruptionPillarRadius * Math.max(0.6F, ctx.spell.size);
        // For example, level 3 at size 1 gives a pillar 4.0 blocks tall.
        double height = (2.5 + 0.5 * ctx.design.level) * Math.max(0.7F, ctx.spell.size);
        int delay = Math.max(1, cfg.eruptionDelayTicks);

        List<Vec3> points = new ArrayList<>();
        for (LivingEntity e : within(ctx, center, area)) {
            // Targets come nearest first, so when the cap applies the nearest get the pillars.
            if (points.size() >= Math.max(1, cfg.eruptionMaxTargets)) {
                break;
            }
            points.add(SpellExecutor.ground(ctx, e.position().add(0.0, 0.5, 0.0)));
        }
        if (points.isEmpty()) {
            points.add(center);
        }
        for (Vec3 p : points) {
            // The second vector packs pillar radius, height and delay; it is not a position.
            SpellExecutor.send(ctx, 4, p, new Vec3(pillar, height, delay), (float) pillar, delay + 20);
        }
        SpellcraftTasks.later(ctx.level, delay, () -> {
            if (!alive(ctx)) {
                return;
            }
            // One struck set across all pillars means an entity standing in overlapping pillars is
            // affected once.
            Set<LivingEntity> struck = new HashSet<>();
            for (Vec3 point : points) {
                AABB column = new AABB(point.x - pillar, point.y - 0.5, point.z - pillar,
                        point.x + pillar, point.y + height, point.z + pillar);
                for (LivingEntity e : ctx.level.getEntitiesOfClass(LivingEntity.class, column,
                        e -> e != ctx.caster && e.isAlive() && !e.isSpectator())) {
                    if (horizontal(e.position(), point) > pillar + e.getBbWidth() * 0.5) {
                        continue;
                    }
                    if (struck.add(e)) {
                        float dealt = SpellExecutor.affect(ctx, e, 1.0F);
                        // Only an offensive spell that actually dealt damage tosses its target.
                        if (dealt > 0.0F && ctx.design.type == SpellType.OFFENSIVE) {
                            pull(ctx, e, new Vec3(0.0, 0.45, 0.0));
                        }
                    }
                }
                SpellExecutor.sound(ctx, point, 0.6F);
            }
            SpellExecutor.impact(ctx, center);
        });
    }

    // ------------------------------------------------------------------
    // Domain
    // ------------------------------------------------------------------

    /** Domain: a field around the caster, its radius enlarged by half and capped by the config. */
    private static void domain(SpellContext ctx) {
        VanityConfig.FormSettings cfg = cfg();
        double cap = ctx.spell.exalted ? cfg.domainRadiusCapVainglory : cfg.domainRadiusCap;
        // The radius is enlarged by half and capped, with the cap floored at 1.0. It is written
        // back into ctx.spell, so the field spawned below sees the enlarged value. Radius 10 with
        // cap 12 gives 12.
        ctx.spell.radius = (float) Math.min(ctx.spell.radius * 1.5, Math.max(1.0, cap));
        SpellcraftField.spawnMode(ctx, ctx.caster.position(), 1);
        Vec3 chest = ctx.caster.position().add(0.0, ctx.caster.getBbHeight() * 0.5, 0.0);
        SpellExecutor.send(ctx, 2, chest, chest, ctx.spell.radius * 0.6F, 18);
        SpellExecutor.sound(ctx, chest, 1.0F);
    }

    // ------------------------------------------------------------------
    // Imbue
    // ------------------------------------------------------------------

    /**
     * Imbue: the caster's melee strikes carry a spell discharge for a number of hits or until the
     * imbuement expires. The cast itself hits nothing.
     */
    private static void imbue(SpellContext ctx) {
        VanityConfig.FormSettings cfg = cfg();
        int charges = Math.max(1, ctx.spell.charges);
        long until = ctx.level.getGameTime() + Math.max(1, cfg.imbueSeconds) * 20L;
        // There is one imbuement per caster, so recasting replaces the remaining charges and the
        // expiry.
        IMBUES.put(ctx.caster.getUUID(), new Imbue(ctx.withPower((float) cfg.imbueHitPower), charges, until));
        imbueFx(ctx, charges, 24);
        SpellExecutor.sound(ctx, ctx.caster.position(), 0.8F);
    }

    /** The imbued-edge effect, showing the remaining charges. */
    private static void imbueFx(SpellContext ctx, int charges, int life) {
        Vec3 at = ctx.caster.position();
        SpellExecutor.send(ctx, 8, at, at, charges, life);
    }

    /** How many hits the imbuement still answers for the entity. */
    public static int imbueCharges(LivingEntity entity) {
        Imbue imbue = IMBUES.get(entity.getUUID());
        return imbue == null ? 0 : imbue.charges;
    }

    /**
     * Is this hit a plain melee strike: dealt directly by the attacker, not a projectile, explosion,
     * magic or thorns damage, and not carrying a Tensura ability or magic type?
     */
    private static boolean melee(DamageSource source, LivingEntity attacker) {
        Entity direct = source.getDirectEntity();
        // The direct entity must be the attacker itself. Thrown or shot hits are excluded even
        // before the damage tags are checked.
        if (direct != attacker || direct instanceof Projectile) {
            return false;
        }
        if (source.is(DamageTypeTags.IS_PROJECTILE) || source.is(DamageTypeTags.IS_EXPLOSION)
                || source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC)
                || source.is(DamageTypes.THORNS)) {
            return false;
        }
        // A Tensura source counts as melee only when it carries neither an ability instance nor a
        // magic type.
        return !(source instanceof TensuraDamageSource tensura)
                || (tensura.tensura$getAbilityInstance() == null && tensura.tensura$getMagicType() == null);
    }

    /**
     * The discharge: each melee hit an imbued caster lands on another entity strikes it again with
     * the imbued spell and spends one charge. An expired or stale imbuement is dropped instead.
     */
    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        if (discharging || IMBUES.isEmpty()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) {
            return;
        }
        DamageSource source = event.getSource();
        // Self-inflicted damage never discharges.
        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == victim) {
            return;
        }
        if (!melee(source, attacker)) {
            return;
        }
        Imbue imbue = IMBUES.get(attacker.getUUID());
        if (imbue == null) {
            return;
        }
        // A stale imbuement is dropped. That covers a different entity object under the same id (a
        // respawned player keeps its UUID), a caster now in another level, or an imbuement past
        // its last tick. The expiry tick itself still counts.
        if (imbue.ctx.caster != attacker || attacker.level() != imbue.ctx.level
                || imbue.ctx.level.getGameTime() > imbue.expires) {
            IMBUES.remove(attacker.getUUID());
            return;
        }
        // try/finally clears the guard even if the strike throws, so discharges are never left
        // disabled.
        discharging = true;
        try {
            Set<LivingEntity> struck = new HashSet<>();
            SpellExecutor.strike(imbue.ctx, victim, struck);
            Vec3 at = victim.getBoundingBox().getCenter();
            SpellExecutor.send(imbue.ctx, 2, at, at, 0.6F + 0.1F * imbue.ctx.design.level, 14);
            SpellExecutor.sound(imbue.ctx, at, 0.7F);
        } finally {
            discharging = false;
        }
        // The charge is spent only after the discharge, so the last charge still discharges before
        // the entry is removed.
        imbue.charges--;
        if (imbue.charges <= 0) {
            IMBUES.remove(attacker.getUUID());
        } else {
            imbueFx(imbue.ctx, imbue.charges, 14);
        }
    }

    // ------------------------------------------------------------------
    // Vortex
    // ------------------------------------------------------------------

    /** Vortex: a field at the target point that drags non-friendly entities toward its centre. */
    private static void vortex(SpellContext ctx) {
        Vec3 center = SpellExecutor.center(ctx, true);
        SpellcraftField.spawnMode(ctx, center, 2);
        SpellExecutor.impact(ctx, center);
    }

    /** One pull pulse toward {@code center}. */
    public static void vortexPull(SpellContext ctx, Vec3 center, float radius) {
        VanityConfig.FormSettings cfg = cfg();
        double strength = ctx.spell.exalted ? cfg.vortexPullVainglory : cfg.vortexPull;
        double reach = radius * 1.25;
        for (LivingEntity e : ctx.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(reach),
                e -> e != ctx.caster && e.isAlive() && !e.isSpectator() && !ctx.friendly(e))) {
            Vec3 to = center.subtract(e.position());
            double d = to.length();
            // Entities within 0.6 of the centre are left alone, which avoids dividing by a
            // near-zero distance.
            if (d < 0.6 || d > reach) {
                continue;
            }
            Vec3 dir = to.scale(1.0 / d);
            // The pull eases off within two blocks of the centre.
            double k = strength * Math.min(1.0, d / 2.0);
            // The vertical part is at least 0.04 upward, so entities above the centre are never
            // pulled down.
            pull(ctx, e, new Vec3(dir.x * k, Math.max(0.04, dir.y * k * 0.3), dir.z * k));
        }
    }

    /** Exalted vortex, the field's closing beat: the gathered are crushed where they stand. */
    public static void implode(SpellContext ctx, Vec3 center, float radius) {
        if (!ctx.spell.exalted || !alive(ctx)) {
            return;
        }
        SpellContext crush = ctx.withPower((float) cfg().vortexImplodePower);
        SpellExecutor.burst(crush, center, radius, 1.0F, true);
        SpellExecutor.sound(crush, center, 1.2F);
    }

    // ------------------------------------------------------------------
    // Gate barrage
    // ------------------------------------------------------------------

    /**
     * Gate barrage: one portal per charge, each firing a single projectile at the aim point. Exalted
     * with surround, the portals ring a sought target instead of standing behind the caster.
     */
    private static void gates(SpellContext ctx) {
        VanityConfig.FormSettings cfg = cfg();
        LivingEntity caster = ctx.caster;
        int portals = Math.max(1, ctx.spell.charges);
        // Cast strength is divided among the portals.
        SpellContext shot = ctx.withPower((float) (1.0 / (0.5 + 0.5 * portals)));
        shot.spell.count = 1;
        double range = Math.max(24.0, ctx.spell.range);
        // A surround needs its target: only exalted surround actively seeks a mark to encircle.
        LivingEntity target = ctx.spell.surround && ctx.spell.exalted ? SpellExecutor.seek(ctx, range) : null;
        Vec3 aimPoint = target != null ? target.getBoundingBox().getCenter() : SpellExecutor.aim(ctx, range);
        List<Vec3> spots = target != null
                ? ring(target, portals, cfg.gateSurroundRadius, ctx.level.getRandom())
                : behind(caster, portals);
        // Every gate opens first and only then fires, one staggered beat at a time.
        int open = Math.max(1, cfg.gateOpenTicks);
        int stagger = Math.max(0, cfg.gateStaggerTicks);
        for (int i = 0; i < spots.size(); i++) {
            Vec3 pos = spots.get(i);
            // For example, open 10 and stagger 3 make the fourth gate (i = 3) fire at tick 19.
            int fireAt = open + stagger * i;
            // The portal lives until shortly after its shot.
            GateOfBabylonPortalEntity portal = new GateOfBabylonPortalEntity(ctx.level, caster, pos,
                    aimPoint.subtract(pos), false, fireAt + 14);
            portal.setGateIndex(i);
            ctx.level.addFreshEntity(portal);
            boolean last = i == spots.size() - 1;
            SpellcraftTasks.later(ctx.level, fireAt, () -> {
                if (!alive(ctx)) {
                    return;
                }
                // The goal is read again at firing time, so a living target is tracked. A dead one
                // leaves the original aim point.
                Vec3 goal = target != null && target.isAlive()
                        ? target.getBoundingBox().getCenter() : aimPoint;
                Vec3 dir = goal.subtract(pos);
                // A gate sitting on its own goal fires along the caster's look.
                if (dir.lengthSqr() < 1.0E-4) {
                    dir = caster.getLookAngle();
                }
                dir = dir.normalize();
                SpellcraftProjectile.spawn(shot, pos.add(dir.scale(0.4)), dir);
                SpellExecutor.send(shot, 2, pos, pos, 0.45F + 0.05F * ctx.design.level, 8);
                SpellExecutor.sound(shot, pos, last ? 0.8F : 0.4F);
            });
        }
    }

    /** A crescent arc just behind the caster's shoulders, centre gates highest, wings reaching out. */
    private static List<Vec3> behind(LivingEntity caster, int count) {
        Vec3 look = caster.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        flat = flat.lengthSqr() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
        Vec3 side = new Vec3(-flat.z, 0.0, flat.x);
        Vec3 base = caster.getEyePosition().subtract(flat.scale(1.3)).add(0.0, 0.5, 0.0);
        double width = Math.min(6.0, 1.1 * count);
        List<Vec3> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // k runs from -1 at one wing to 1 at the other, and a single gate sits at 0.
            double k = count == 1 ? 0.0 : ((double) i / (count - 1)) * 2.0 - 1.0;
            // Height follows a parabola, 1.2 at the centre and 0 at the wings, with odd gates
            // lifted a further 0.45. Three gates stand at heights 0, 1.65 and 0.
            out.add(base.add(side.scale(k * width * 0.5)).add(0.0, (1.0 - k * k) * 1.2 + (i % 2) * 0.45, 0.0));
        }
        return out;
    }

    /** Gate positions evenly spaced on a ring around the target, from a random starting angle, at staggered heights. */
    private static List<Vec3> ring(LivingEntity target, int count, double radius, RandomSource random) {
        Vec3 base = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
        double offset = random.nextDouble() * (float) Math.PI * 2.0f;
        // The ring is never tighter than 1.5 blocks, even around a thin target.
        double r = Math.max(1.5, radius + target.getBbWidth() * 0.5);
        List<Vec3> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            double a = offset + i * ((float) Math.PI * 2.0f) / count;
            // Gate heights cycle through 1.2, 1.9 and 2.6 above the target's middle.
            out.add(base.add(Math.cos(a) * r, 1.2 + (i % 3) * 0.7, Math.sin(a) * r));
        }
        return out;
    }

    // ------------------------------------------------------------------
    // Orbit
    // ------------------------------------------------------------------

    /**
     * Orbit: blades circling the caster for the spell's duration. Registers one orbit per caster
     * (replacing any earlier one) plus the client effect; the {@link #ORBITS} tick does the cutting.
     */
    private static void orbit(SpellContext ctx) {
        int blades = Math.max(1, ctx.spell.charges);
        int ticks = Math.max(10, Math.round(ctx.spell.duration * 20.0F));
        long now = ctx.level.getGameTime();
        double phase = ctx.level.getRandom().nextDouble() * (float) Math.PI * 2.0f;
        // Casters are compared by entity identity, so a respawned player does not replace an old
        // orbit.
        ORBITS.removeIf(o -> o.ctx.caster == ctx.caster); // one orbit per caster, refreshed
        ORBITS.add(new Orbit(ctx.withPower((float) cfg().orbitHitPower), now, now + ticks, blades, phase));
        // The client effect gets blade count, speed and phase once and animates the blades itself.
        Vec3 at = ctx.caster.position();
        // This vector packs blade count, degrees per tick and phase. The server's orbitTick uses
        // the same phase and pace, so the drawn blades match the cuts.
        SpellExecutor.send(ctx, 9, at, new Vec3(blades, cfg().orbitDegreesPerTick, phase),
                ctx.spell.radius, ticks);
        SpellExecutor.sound(ctx, at, 0.7F);
    }

    /** The blades' ring axis at body height (shared with the field render). */
    public static Vec3 orbitCenter(LivingEntity caster) {
        return caster.position().add(0.0, caster.getBbHeight() * 0.55, 0.0);
    }

    /**
     * One tick of one orbit: advance every blade around the caster at the configured pace, cut any
     * affectable entity a blade touches (once per cooldown for each blade and entity), and when
     * exalted destroy enemy projectiles the blades meet.
     */
    private static void orbitTick(Orbit orbit, long now) {
        SpellContext ctx = orbit.ctx;
        LivingEntity caster = ctx.caster;
        VanityConfig.FormSettings cfg = cfg();
        // At 12° per tick a blade makes a full turn in 30 ticks.
        double speed = Math.toRadians(cfg.orbitDegreesPerTick);
        double radius = Math.max(1.0, ctx.spell.radius);
        double reach = cfg.orbitBladeReach * Math.max(0.6, ctx.spell.size);
        int cooldown = Math.max(1, cfg.orbitHitCooldownTicks);
        Vec3 center = orbitCenter(caster);
        // The region covers every blade's reach plus an entity's own bulk.
        AABB area = caster.getBoundingBox().inflate(radius + reach + 1.0);
        List<LivingEntity> near = ctx.level.getEntitiesOfClass(LivingEntity.class, area,
                e -> SpellExecutor.affects(ctx, e));
        // Enemy projectiles are scanned only when exalted. Ownerless projectiles are included.
        List<Projectile> shots = ctx.spell.exalted
                ? ctx.level.getEntitiesOfClass(Projectile.class, area,
                p -> p.isAlive()
                        && !(p.getOwner() instanceof LivingEntity owner && ctx.friendly(owner)))
                : List.of();
        // Nothing to cut or destroy means the cooldown map is left untouched this tick.
        if (near.isEmpty() && shots.isEmpty()) {
            return;
        }
        double age = now - orbit.start;
        for (int i = 0; i < orbit.blades; i++) {
            double a = orbit.phase + age * speed + i * ((float) Math.PI * 2.0f) / orbit.blades;
            Vec3 blade = center.add(Math.cos(a) * radius, 0.0, Math.sin(a) * radius);
            AABB edge = new AABB(blade, blade).inflate(reach);
            // Cut only what the blade truly touches: the entity's own hitbox against the blade's box.
            for (LivingEntity e : near) {
                if (!e.isAlive() || !e.getBoundingBox().intersects(edge)) {
                    continue;
                }
                // The key packs the blade index into the high 32 bits and the entity id into the
                // low 32; the mask stops a negative id from sign-extending over the blade bits.
                // For example, blade 2 and entity 57 give 0x0000000200000039.
                long key = ((long) i << 32) | (e.getId() & 0xFFFFFFFFL);
                Long next = orbit.cuts.get(key);
                if (next != null && now < next) {
                    continue;
                }
                // With now 100 and a cooldown of 10, this blade next cuts this entity at tick 110.
                orbit.cuts.put(key, (now + cooldown));
                SpellExecutor.affect(ctx, e, 1.0F);
                SpellExecutor.ricochet(ctx, blade);
            }
            // A projectile meeting a blade is destroyed, not sent back.
            for (Projectile p : shots) {
                if (!p.isAlive() || !p.getBoundingBox().intersects(edge)) {
                    continue;
                }
                SpellExecutor.ricochet(ctx, p.position());
                p.discard();
            }
        }
    }

    // ------------------------------------------------------------------
    // Wall
    // ------------------------------------------------------------------

    /** Wall: a barrier raised at the target point, facing the caster's yaw. */
    private static void wall(SpellContext ctx) {
        LivingEntity caster = ctx.caster;
        VanityConfig.FormSettings cfg = cfg();
        Vec3 at = SpellExecutor.center(ctx, true);
        // A wall raised onto the caster would enclose them, so a close target is moved out in front.
        Vec3 flat = new Vec3(at.x - caster.getX(), 0.0, at.z - caster.getZ());
        // A target point closer than 2.5 blocks horizontally is replaced by a point 2.5 blocks
        // ahead along the caster's flat look.
        if (flat.length() < 2.5) {
            Vec3 look = caster.getLookAngle();
            Vec3 dir = new Vec3(look.x, 0.0, look.z);
            dir = dir.lengthSqr() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : dir.normalize();
            at = SpellExecutor.ground(ctx, caster.position().add(dir.scale(2.5)).add(0.0, 1.0, 0.0));
        }
        float half = Math.max(1.0F, ctx.spell.radius);
        float height = (float) Math.max(1.5, cfg.wallHeight * Math.max(0.6F, ctx.spell.size));
        SpellcraftField.spawnWall(ctx, at, caster.getYRot(), half, height);
        SpellExecutor.impact(ctx, at.add(0.0, height * 0.5, 0.0));
    }

    // ------------------------------------------------------------------
    // Counter
    // ------------------------------------------------------------------

    /** The entity's live counter stance, or {@code null} if it has none or it has expired. */
    @Nullable
    private static Ward ward(LivingEntity entity) {
        Ward ward = WARDS.get(entity.getUUID());
        if (ward == null) {
            return null;
        }
        // The expiry tick itself still counts. A stale entry is not removed here; the server tick
        // drops it.
        return ward.ctx.caster == entity && ward.ctx.level.getGameTime() <= ward.expires
                ? ward : null;
    }

    /**
     * Bring up a counter stance for {@code ticks}: incoming projectiles are turned back and melee
     * blows are reduced and answered. Re-opening the stance refreshes it.
     */
    public static void openCounter(SpellContext ctx, int ticks) {
        // A fresh Ward also resets the per-attacker cooldowns and the set of turned projectiles.
        WARDS.put(ctx.caster.getUUID(), new Ward(ctx, ctx.level.getGameTime() + Math.max(1, ticks)));
        // The first sigil shows at once; later ones follow on the ward ping.
        counterPing(ctx);
    }

    /** The counter sigil around the guarded body, re-sent periodically while the stance holds. */
    public static void counterPing(SpellContext ctx) {
        Vec3 at = ctx.caster.position();
        SpellExecutor.send(ctx, 10, at, at, ctx.caster.getBbHeight(), 14);
    }

    /** Put the stance down now, with a brief sigil where it stood. */
    public static void closeCounter(LivingEntity entity) {
        Ward ward = WARDS.remove(entity.getUUID());
        if (ward != null && alive(ward.ctx)) {
            Vec3 at = entity.position();
            SpellExecutor.send(ward.ctx, 10, at, at, entity.getBbHeight(), 3);
        }
    }

    /**
     * Turn one inbound projectile back toward its owner (or back along its path). Spell projectiles
     * reflect through {@link SpellcraftProjectile#reflect}; any other projectile is re-shot and
     * re-owned by the caster. Each projectile is turned at most once. Returns whether it was turned.
     */
    private static boolean turn(Ward ward, Projectile projectile) {
        LivingEntity caster = ward.ctx.caster;
        // The id is recorded before the turn is attempted, so a projectile whose reflect is
        // refused is never tried again by this stance.
        if (!ward.turned.add(projectile.getId())) {
            return false;
        }
        Entity owner = projectile.getOwner();
        // The projectile is sent toward its living owner's centre; otherwise it is reversed along
        // its own motion.
        Vec3 back = owner != null && owner.isAlive()
                ? owner.getBoundingBox().getCenter().subtract(projectile.position())
                : projectile.getDeltaMovement().scale(-1.0);
        if (back.lengthSqr() < 1.0E-4) {
            back = caster.getLookAngle();
        }
        float mult = (float) cfg().counterReflectMultiplier;
        if (projectile instanceof SpellcraftProjectile spell) {
            if (!spell.reflect(caster, mult, owner instanceof LivingEntity living && living.isAlive() ? living : null, back)) {
                return false;
            }
        } else {
            // A re-shot projectile flies at least 0.8 blocks per tick with no spread.
            float speed = (float) Math.max(0.8, projectile.getDeltaMovement().length());
            projectile.shoot(back.x, back.y, back.z, speed, 0.0F);
            // Re-owned, the projectile counts as the caster's from here on.
            projectile.setOwner(caster);
            projectile.hurtMarked = true;
        }
        SpellExecutor.ricochet(ward.ctx, projectile.position());
        SpellExecutor.sound(ward.ctx, projectile.position(), 0.5F);
        return true;
    }

    /**
     * One tick of a stance: turn any non-friendly projectile inside the guard that is still closing
     * on the caster. Heading away or already passed, it is let go.
     */
    private static void wardTick(Ward ward) {
        LivingEntity caster = ward.ctx.caster;
        double reach = Math.max(1.0, cfg().counterDeflectRadius);
        Vec3 chest = caster.getBoundingBox().getCenter();
        for (Projectile p : ward.ctx.level.getEntitiesOfClass(Projectile.class,
                caster.getBoundingBox().inflate(reach),
                candidate -> candidate.isAlive()
                        && candidate.getOwner() != caster
                        && !(candidate.getOwner() instanceof LivingEntity owner && ward.ctx.friendly(owner)))) {
            // The dot of the motion with the line to the chest is positive only while the shot is inbound.
            if (p.getDeltaMovement().dot(chest.subtract(p.position())) > 0.0) {
                turn(ward, p);
            }
        }
    }

    /**
     * Incoming damage: hits on a decoy are cancelled (a real hit bursts it), and a caster with an
     * open stance turns back projectile hits and has melee blows reduced and answered with a strike,
     * spaced per attacker by the retaliation cooldown.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) {
            return;
        }
        if (!DECOYS.isEmpty() && victim instanceof CloneEntity clone
                && clone.getTags().contains(DECOY_TAG)) {
            event.setCanceled(true);
            // Only a hit with an attacker or direct entity bursts the decoy; sourceless damage is just soaked.
            if (event.getSource().getEntity() != null || event.getSource().getDirectEntity() != null) {
                // DECOYS.remove gives null for an untracked clone; release then discards it
                // without a burst.
                release(clone, DECOYS.remove(clone.getUUID()));
            }
            return;
        }
        if (WARDS.isEmpty() || answering) {
            return;
        }
        Ward ward = ward(victim);
        if (ward == null) {
            return;
        }
        DamageSource source = event.getSource();
        if (source.getDirectEntity() instanceof Projectile projectile) {
            // A non-friendly projectile is caught outright and thrown back.
            if (!(projectile.getOwner() instanceof LivingEntity owner) || !ward.ctx.friendly(owner)) {
                event.setCanceled(true);
                turn(ward, projectile);
            }
            return;
        }
        // Only direct blows from a non-friendly living attacker are reduced and answered.
        if (!(source.getEntity() instanceof LivingEntity attacker) || source.getDirectEntity() != attacker
                || attacker == victim || ward.ctx.friendly(attacker)) {
            return;
        }
        // Reduce the blow first, then answer it.
        VanityConfig.FormSettings cfg = cfg();
        double reduce = ward.ctx.spell.exalted ? cfg.counterReductionVainglory : cfg.counterReduction;
        // A reduction of 0.4 keeps 60% of the blow. The clamp keeps the amount between none and
        // all of it.
        event.setAmount(event.getAmount() * (float) Mth.clamp(1.0 - reduce, 0.0, 1.0));
        long now = ward.ctx.level.getGameTime();
        Long last = ward.answered.get(attacker.getUUID());
        // Every blow is reduced, but one attacker is answered at most once per retaliation window.
        if (last != null && now - last < Math.max(1, cfg.counterRetaliateTicks)) {
            return;
        }
        // The time is recorded before the answer, so a strike that throws still starts the
        // cooldown.
        ward.answered.put(attacker.getUUID(), now);
        answering = true;
        try {
            SpellContext answer = ward.ctx.withPower((float) cfg.counterPower);
            Vec3 from = victim.getBoundingBox().getCenter();
            Vec3 to = attacker.getBoundingBox().getCenter();
            SpellExecutor.send(answer, 1, from, to, Math.max(0.2F, 0.3F * answer.spell.size), 10);
            SpellExecutor.strike(answer, attacker, new HashSet<>());
            SpellExecutor.send(answer, 2, to, to, 0.8F + 0.1F * answer.design.level, 14);
            SpellExecutor.sound(answer, to, 0.9F);
        } finally {
            answering = false;
        }
    }

    // ------------------------------------------------------------------
    // Decoy
    // ------------------------------------------------------------------

    /**
     * Decoy: an illusory clone of the caster raised near the cast point, wearing the caster's gear
     * and drawing nearby hostile mobs. Struck or expired, it bursts.
     */
    private static void decoy(SpellContext ctx) {
        LivingEntity caster = ctx.caster;
        VanityConfig.FormSettings cfg = cfg();
        Vec3 at = SpellExecutor.center(ctx, true);
        // The clone is the decoy, so it should not stand on the caster.
        if (at.distanceTo(caster.position()) < 1.5 || !roomFor(caster, at)) {
            Vec3 look = caster.getLookAngle();
            Vec3 side = new Vec3(-look.z, 0.0, look.x);
            side = side.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
            at = caster.position().add(side.scale(1.6));
            if (!roomFor(caster, at)) {
                at = caster.position().subtract(side.scale(1.6));
            }
            if (!roomFor(caster, at)) {
                at = caster.position();
            }
        }
        // EP 10000 with a share of 0.25 gives the clone 2500. The result is never below 1.
        double ep = Math.max(1.0, TensuraEPCapability.getEP(caster) * Math.max(0.0, cfg.decoyEpShare));
        CloneEntity clone = BodyDoubleSkill.summonClone(ctx.instance, caster, ctx.level, ep, ep,
                CloneEntity.CopySkill.NONE, at);
        if (clone == null) {
            return;
        }
        // A decoy stands for at least 20 ticks.
        int ticks = Math.max(20, Math.round(ctx.spell.duration * 20.0F));
        clone.setIllusion(true);
        clone.setNoAi(true);
        // The clone's own life outlasts the decoy's expiry by 40 ticks, so decoyTick normally
        // reaches the expiry first.
        clone.setLife(ticks + 40);
        clone.addTag(DECOY_TAG);
        // The caster's gear shown on the double.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Each slot shows a copy, so the clone never holds the caster's own stacks.
            clone.addFakeItem(slot, caster.getItemBySlot(slot).copy());
        }
        DECOYS.put(clone.getUUID(), new Decoy(ctx, ctx.level.getGameTime() + ticks));
        lure(ctx, clone);
        decoyFx(ctx, clone, 14);
        SpellExecutor.send(ctx, 2, at.add(0.0, clone.getBbHeight() * 0.5, 0.0), at, 0.7F, 12);
    }

    /** Would the caster's body fit at {@code at} without colliding? */
    private static boolean roomFor(LivingEntity caster, Vec3 at) {
        return caster.level().noCollision(caster, caster.getBoundingBox()
                .move(at.subtract(caster.position())).deflate(1.0E-3));
    }

    /** The decoy's effect around the clone. */
    private static void decoyFx(SpellContext ctx, CloneEntity clone, int life) {
        Vec3 at = clone.position();
        SpellcraftFxPayload.send(ctx.level, at, new SpellcraftFxPayload(
                11, clone.getId(), at, at, clone.getBbHeight(), life, ctx.design.lookTag(),
                clone.getUUID().getLeastSignificantBits()));
    }

    /** The draw: every nearby non-friendly enemy, or mob targeting the caster, turns on the clone. */
    private static void lure(SpellContext ctx, CloneEntity clone) {
        double r = Math.max(1.0, cfg().decoyAggroRadius);
        for (Mob mob : ctx.level.getEntitiesOfClass(Mob.class, clone.getBoundingBox().inflate(r),
                m -> m.isAlive() && m != clone && !ctx.friendly(m)
                        && (m instanceof Enemy || m.getTarget() == ctx.caster))) {
            if (mob.getTarget() != clone) {
                mob.setTarget(clone);
            }
        }
    }

    /** Remove the clone and, if its caster is still present, burst at its position. */
    private static void release(CloneEntity clone, @Nullable Decoy decoy) {
        // An already removed clone must not burst twice.
        if (clone.isRemoved()) {
            return;
        }
        Vec3 at = clone.position().add(0.0, clone.getBbHeight() * 0.5, 0.0);
        // The clone is discarded before the burst, so the removed-check above stops any second
        // release.
        clone.discard();
        if (decoy != null && alive(decoy.ctx)) {
            SpellContext boom = decoy.ctx.withPower((float) cfg().decoyBurstPower);
            SpellExecutor.burst(boom, (at), Math.max(1.5F, decoy.ctx.spell.radius), 1.0F, true);
            SpellExecutor.impact(decoy.ctx, (at));
        }
    }

    /** Each tick: drop vanished decoys, discard those whose caster is gone, burst expired ones, and periodically refresh the draw and effect. */
    private static void decoyTick(long tick) {
        Iterator<Map.Entry<UUID, Decoy>> it = DECOYS.entrySet().iterator();
        // Expired decoys are collected here and burst only after the loop. A burst can kill
        // another tagged clone, and onDeath then removes that clone from DECOYS, which would break
        // this iterator.
        List<Map.Entry<CloneEntity, Decoy>> bursts = new ArrayList<>();
        while (it.hasNext()) {
            Map.Entry<UUID, Decoy> entry = it.next();
            Decoy decoy = entry.getValue();
            ServerLevel level = decoy.ctx.level;
            // A clone that is no longer found in its level, or is dead, is just forgotten, with no
            // burst.
            if (!(level.getEntity(entry.getKey()) instanceof CloneEntity clone) || !clone.isAlive()) {
                it.remove();
                continue;
            }
            if (!alive(decoy.ctx)) {
                it.remove();
                // A decoy whose caster is gone is discarded without bursting.
                clone.discard();
                continue;
            }
            if (level.getGameTime() >= decoy.expires) {
                it.remove();
                bursts.add(Map.entry(clone, decoy));
                continue;
            }
            if (tick % DECOY_PING == 0L) {
                lure(decoy.ctx, clone);
                decoyFx(decoy.ctx, clone, 14);
            }
        }
        for (Map.Entry<CloneEntity, Decoy> entry : bursts) {
            release(entry.getKey(), entry.getValue());
        }
    }

    // ------------------------------------------------------------------
    // Blitz
    // ------------------------------------------------------------------

    /**
     * Blitz: one blink-and-strike per charge, routed nearest foe first, cycling through the visible
     * targets in range. The blinks are staggered and covered by safe-fall; optionally the caster
     * returns to where the blitz began.
     */
    private static void blitz(SpellContext ctx) {
        VanityConfig.FormSettings cfg = cfg();
        LivingEntity caster = ctx.caster;
        int strikes = Math.max(1, ctx.spell.charges);
        double radius = Math.max(2.0, ctx.spell.range);
        List<LivingEntity> found = new ArrayList<>(within(ctx, caster.position(), radius));
        // Targets are chosen once at cast and filtered to those in sight at that moment.
        found.removeIf(e -> !caster.hasLineOfSight(e)); // only targets the caster can see
        if (found.isEmpty()) {
            // With no target, only the zone effect shows, and no blink, safe-fall or return
            // happens.
            SpellExecutor.send(ctx, 5, caster.position(), caster.position(),
                    (float) Math.min(radius, 6.0), 12);
            return;
        }
        // Plan the route: nearest foe first, then each next-nearest from the last one taken.
        List<LivingEntity> order = new ArrayList<>();
        Vec3 from = caster.position();
        List<LivingEntity> pool = new ArrayList<>(found);
        // This greedy route always takes the nearest remaining foe from the last one taken.
        while (!pool.isEmpty()) {
            Vec3 here = from;
            LivingEntity next = pool.stream()
                    .min(Comparator.comparingDouble(e -> e.distanceToSqr(here)))
                    .orElseThrow();
            pool.remove(next);
            order.add(next);
            from = next.position();
        }
        Vec3 origin = caster.position();
        SpellContext hit = ctx.withPower((float) cfg.blitzHitPower);
        int gap = Math.max(1, cfg.blitzGapTicks);
        // Safe-fall covers the whole blitz plus a few seconds.
        safeFall(caster, (double) strikes * gap / 20.0 + 3.0);
        for (int i = 0; i < strikes; i++) {
            // More strikes than targets cycle the route: 5 strikes on A and B go A, B, A, B, A.
            LivingEntity target = order.get(i % order.size());
            boolean last = i == strikes - 1;
            SpellcraftTasks.later(ctx.level, 1 + i * gap, () -> {
                if (!alive(ctx) || !target.isAlive() || target.level() != ctx.level) {
                    return; // the foe died or left the level between the beats
                }
                Vec3 lift = new Vec3(0.0, caster.getBbHeight() * 0.5, 0.0);
                Vec3 start = caster.position();
                // The flank is chosen from where the caster stands now, so each blink arrives on
                // the side it came from.
                Vec3 spot = flank(caster, target, start);
                // With no free flank, the caster stays put and still strikes.
                if (spot != null) {
                    face(caster, target, spot);
                    relocate(caster, spot);
                    caster.setDeltaMovement(Vec3.ZERO);
                    caster.hurtMarked = true;
                }
                // The streak of the blink.
                SpellExecutor.send(hit, 7, start.add(lift), caster.position().add(lift), 0.4F, 12);
                caster.swing(InteractionHand.MAIN_HAND, true);
                SpellExecutor.affect(hit, target, 1.0F);
                Vec3 at = target.getBoundingBox().getCenter();
                SpellExecutor.send(hit, 2, at, at, 0.6F + 0.08F * ctx.design.level, 12);
                // The per-blow cue is quiet; the last strike rings louder.
                SpellExecutor.sound(hit, at, last ? 1.0F : 0.55F);
                if (last) {
                    SpellExecutor.impact(ctx, at);
                }
            });
        }
        if (cfg.blitzReturn) {
            // The return comes gap plus one ticks after the last strike. With 5 strikes and a gap
            // of 6, the last strike lands at tick 25 and the return at 32.
            SpellcraftTasks.later(ctx.level, 2 + strikes * gap, () -> {
                if (!alive(ctx)) {
                    return;
                }
                Vec3 lift = new Vec3(0.0, caster.getBbHeight() * 0.5, 0.0);
                Vec3 start = caster.position();
                // If the starting point is now blocked, the caster stays where the blitz ended.
                if (roomFor(caster, origin)) {
                    relocate(caster, origin);
                    SpellExecutor.send(hit, 7, start.add(lift), origin.add(lift), 0.4F, 12);
                }
            });
        }
    }

    /**
     * A spot beside the target to strike from: the near side, either flank, the far side, then
     * above the near side — the first with room for the caster wins. {@code null} when none fits.
     */
    @Nullable
    private static Vec3 flank(LivingEntity caster, LivingEntity target, Vec3 from) {
        Vec3 dir = new Vec3(target.getX() - from.x, 0.0, target.getZ() - from.z);
        dir = dir.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : dir.normalize();
        Vec3 side = new Vec3(-dir.z, 0.0, dir.x);
        // Widths of 0.6 and 0.6 put the caster 1.1 blocks from the target's centre.
        double gap = target.getBbWidth() * 0.5 + caster.getBbWidth() * 0.5 + 0.5;
        Vec3 base = target.position();
        Vec3[] spots = {
                base.add(dir.scale(gap)),
                base.add(side.scale(gap)),
                base.subtract(side.scale(gap)),
                base.subtract(dir.scale(gap)),
                base.add(dir.scale(gap)).add(0.0, 1.0, 0.0)
        };
        for (Vec3 spot : spots) {
            if (roomFor(caster, spot)) {
                return spot;
            }
        }
        return null;
    }

    /** Turn the caster, standing at {@code from}, to look at the target's eyes. */
    private static void face(LivingEntity caster, LivingEntity target, Vec3 from) {
        Vec3 to = target.getEyePosition().subtract(from.add(0.0, caster.getEyeHeight(), 0.0));
        double flat = Math.sqrt(to.x * to.x + to.z * to.z);
        // Minecraft yaw is 0 facing +Z, hence the 90° offset: a target due +Z gives atan2(1, 0) =
        // 90°, which becomes 0°.
        float yaw = (float) (Mth.atan2(to.z, to.x) * (180.0f / (float) Math.PI)) - 90.0F;
        // Pitch is negative when looking up.
        float pitch = (float) -(Mth.atan2(to.y, flat) * (180.0f / (float) Math.PI));
        caster.setYRot(yaw);
        caster.setXRot(pitch);
        caster.setYHeadRot(yaw);
        caster.setYBodyRot(yaw);
    }

    // ------------------------------------------------------------------
    // tick and lifecycle
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Pings run on the server's tick count, while expiries use each level's game time.
        long tick = event.getServer().getTickCount();
        if (!ORBITS.isEmpty()) {
            Iterator<Orbit> orbits = ORBITS.iterator();
            while (orbits.hasNext()) {
                Orbit orbit = orbits.next();
                long now = orbit.ctx.level.getGameTime();
                if (!alive(orbit.ctx) || now > orbit.end) {
                    orbits.remove();
                } else {
                    orbitTick(orbit, now);
                }
            }
        }
        if (!WARDS.isEmpty()) {
            Iterator<Map.Entry<UUID, Ward>> wards = WARDS.entrySet().iterator();
            while (wards.hasNext()) {
                Ward ward = wards.next().getValue();
                if (!alive(ward.ctx) || ward.ctx.level.getGameTime() > ward.expires) {
                    wards.remove();
                } else {
                    wardTick(ward);
                    // The stance's sigil is re-sent on the ward ping.
                    if (tick % WARD_PING == 0L) {
                        counterPing(ward.ctx);
                    }
                }
            }
        }
        if (!DECOYS.isEmpty()) {
            decoyTick(tick);
        }
        // Expired imbuements are swept only on this ping; between pings, onDamaged drops them when
        // they are next used.
        if (IMBUES.isEmpty() || tick % IMBUE_PING != 0) {
            return;
        }
        Iterator<Map.Entry<UUID, Imbue>> it = IMBUES.entrySet().iterator();
        while (it.hasNext()) {
            Imbue imbue = it.next().getValue();
            if (!alive(imbue.ctx) || imbue.ctx.level.getGameTime() > imbue.expires) {
                it.remove();
            } else {
                imbueFx(imbue.ctx, imbue.charges, 14);
            }
        }
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide() || SAFE_FALL.isEmpty()) {
            return;
        }
        Long until = SAFE_FALL.get(entity.getUUID());
        if (until == null) {
            return;
        }
        // The entry is used up by the first fall even when its window has passed, so one safe-fall
        // covers one landing at most.
        SAFE_FALL.remove(entity.getUUID());
        // The deadline tick itself is still covered.
        if (entity.level().getGameTime() <= until) {
            event.setDistance(0.0F);
            event.setDamageMultiplier(0.0F);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) {
            return;
        }
        IMBUES.remove(entity.getUUID());
        SAFE_FALL.remove(entity.getUUID());
        WARDS.remove(entity.getUUID());
        // A dying decoy bursts.
        if (entity instanceof CloneEntity clone && clone.getTags().contains(DECOY_TAG)) {
            // DECOYS.remove gives null for an untracked clone, which is then removed without a
            // burst.
            release(clone, DECOYS.remove(clone.getUUID()));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        IMBUES.remove(event.getEntity().getUUID());
        SAFE_FALL.remove(event.getEntity().getUUID());
        WARDS.remove(event.getEntity().getUUID());
        // Orbits are matched by entity identity, so only this player's own orbit goes.
        ORBITS.removeIf(o -> o.ctx.caster == event.getEntity());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        IMBUES.clear();
        SAFE_FALL.clear();
        // The registries are static and outlive a single server within one JVM, so they are
        // emptied when the server stops.
        ORBITS.clear();
        WARDS.clear();
        DECOYS.clear();
    }
}
