/*
 * Fires the two modes of a charged beam skill and schedules their delayed damage. fireNova and
 * fireBuster build beam geometry from the caster's eye and look direction, spawn visual beam
 * entities, play sounds, set cooldown and mastery, and queue a Timeline in the shared ACTIVE list.
 * onServerTick runs after each server tick, advances every queued timeline under a lock on ACTIVE,
 * and drops a timeline once its tick returns true or its level has no server. Nova timelines deal
 * the damage split into pulses along a widening segment. Buster timelines strike each beam's
 * endpoint on the tick its travel time runs out.
 */
package com.github.ixrotro.trnightmare.feature.dragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTrueDragonMagicConfig;
import com.github.ixrotro.trnightmare.entity.beam.DragoNovaBeamEntity;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Drago Nova — Star skill with two modes:
 * <ul>
 *   <li><b>Nova</b> – a long cone-beam that widens on charge tiers and deals its damage
 *       in timed pulses.</li>
 *   <li><b>Buster</b> – a volley of curved, exploding per-foe beams
 *       ({@link DragoNovaBeamEntity#buster}).</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class DragoNovaHelper {

    /**
     * Here the mode chooses the translation key in name and the base pitch of the wind-up hum.
     */
    public enum Kind { NOVA, BUSTER }

    /**
     * Pulses fire when a NovaFx's age is 0, 8, 16 and so on, until the configured count is
     * reached.
     */
    private static final int PULSE_INTERVAL = 8;     // ticks between nova damage pulses (0.4 s)
    /**
     * Shared by the fire methods, which append, and onServerTick, which ticks and removes; every
     * access synchronizes on the list itself.
     */
    private static final List<Timeline> ACTIVE = new ArrayList<>();

    private DragoNovaHelper() {}

    /**
     * Reads through NightmareTrueDragonMagicConfig.get() on every call instead of caching, so each
     * cast sees the current config.
     */
    public static NightmareTrueDragonMagicConfig.DragoNova cfg() {
        return NightmareTrueDragonMagicConfig.get().Star.DragoNova;
    }

    public static NightmareTrueDragonMagicConfig.DragoBuster busterCfg() {
        return NightmareTrueDragonMagicConfig.get().Star.DragoBuster;
    }

    public static Component name(Kind kind) {
        return Component.translatable(kind == Kind.NOVA
                ? "trnightmare.drago_nova.mode.nova" : "trnightmare.drago_nova.mode.buster");
    }

    // === Nova geometry ===

    /** Beam width for the given charge, stepped by the configured tiers. */
    public static float novaWidth(float charge) {
        NightmareTrueDragonMagicConfig.DragoNova c = cfg();
        // Thresholds are checked from tier 3 down, so the highest tier met wins; with thresholds
        // 0.3/0.6/0.9 and charge 0.7, the tier-2 check is the first to match.
        if (charge >= c.tier3Charge) return c.tier3Width;
        if (charge >= c.tier2Charge) return c.tier2Width;
        if (charge >= c.tier1Charge) return c.tier1Width;
        return c.baseWidth;
    }

    // === Casting channel audio (on the caster) ==============================================

    /** One crisp chime at the given pitch. */
    public static void chargeChime(ServerLevel level, LivingEntity entity, float pitch) {
        Vec3 c = center(entity);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.5F, pitch);
    }

    /** Periodic "gathering power" hum while held; the pitch rises with charge. */
    public static void windUp(ServerLevel level, LivingEntity entity, int heldTicks, float charge, Kind kind) {
        // Sounds only on held ticks divisible by 6, such as 0, 6 and 12, so the hum repeats
        // instead of playing every tick.
        if (heldTicks % 6 != 0) return;
        Vec3 c = center(entity);
        // Pitch is the base plus 1.2 times charge; Nova at charge 0.5 gives 0.6 + 0.6 = 1.2.
        float base = kind == Kind.NOVA ? 0.6F : 1.0F;
        level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS,
                1.5F, base + 1.2F * charge);
    }

    // === Nova (anchored cone-beam, timed damage pulses) ======================================

    public static void fireNova(ServerLevel level, ManasSkillInstance instance, LivingEntity entity,
                                int mode, float damage, float charge, int cooldownSeconds) {
        NightmareTrueDragonMagicConfig.DragoNova c = cfg();
        Vec3 eye = entity.getEyePosition();
        Vec3 look = entity.getLookAngle().normalize();
        Vec3 far = eye.add(look.scale(c.range));
        // The same grief flag decides both how far the beam reaches and whether
        // DragoNovaGrief.beam runs.
        boolean grief = DragoNovaGrief.allowed(level);
        // Beam end: full range when grief is allowed, otherwise the first block hit.
        Vec3 end;
        if (grief) {
            end = far;
        } else {
            // Ray-casts against block collision shapes only, ignoring fluids; a MISS keeps the
            // full-range end.
            BlockHitResult clip = level.clip(new ClipContext(eye, far,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            end = clip.getType() == HitResult.Type.MISS ? far : clip.getLocation();
        }

        // The configured width is a diameter, so width 6 gives a radius of 3 for both the rendered
        // beam and the hit test.
        float radius = novaWidth(charge) * 0.5F;                          // bounding / ground radius
        float cone = Math.max(0.0F, c.coneLength);                        // end bloom (0 = straight beam)
        // The rendered beam starts one block ahead of the eye and 0.2 lower. The damage timeline
        // gets eye as its start instead.
        Vec3 beamStart = eye.add(look.scale(1.0)).add(0.0, -0.2, 0.0);    // low, in front, locked to look

        if (grief) DragoNovaGrief.beam(level, entity, instance, beamStart, end, radius, cone);

        // Forcing at least one pulse keeps the division below from running with zero; damage 100
        // over 5 pulses gives 20 per pulse.
        int pulses = Math.max(1, c.pulses);
        float perPulse = damage / pulses;                                 // damage split across the pulses
        level.addFreshEntity(DragoNovaBeamEntity.nova(level, beamStart, end, radius, cone));
        // The pulse segment runs from eye to end, with the same radius and cone as the spawned
        // beam entity.
        synchronized (ACTIVE) { ACTIVE.add(new NovaFx(level, entity, instance, mode, eye, end, radius, cone, perPulse, pulses)); }

        Vec3 o = center(entity);
        // Louder and deeper with charge: at charge 1 the volume is 3.5, and the sonic boom pitch
        // drops from 1.1 to 0.7.
        float volume = 1.5F + 2.0F * charge;
        level.playSound(null, o.x, o.y, o.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, volume, 1.1F - 0.4F * charge);
        level.playSound(null, o.x, o.y, o.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, volume, 1.4F);
        level.playSound(null, o.x, o.y, o.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, volume, 1.3F);
        level.playSound(null, o.x, o.y, o.z, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, volume, 1.2F - 0.3F * charge);

        // Impact slam at the beam's end.
        level.playSound(null, end.x, end.y, end.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, volume + 1.0F, 0.6F);

        // Cooldown and mastery are applied when the skill fires, before any pulse lands; markDirty
        // follows both changes.
        instance.setCoolDown(cooldownSeconds, mode);
        instance.addMasteryPoint(entity);
        instance.markDirty();
    }

    // === Buster (a volley of curved, exploding per-foe beams) ================================

    public static void fireBuster(ServerLevel level, ManasSkillInstance instance, LivingEntity entity,
                                  int mode, float damage, int beamCount, float charge, int cooldownSeconds) {
        NightmareTrueDragonMagicConfig.DragoBuster c = busterCfg();
        Vec3 eye = entity.getEyePosition();
        Vec3 look = entity.getLookAngle().normalize();
        // Muzzle sits 1.2 blocks ahead of the eye and 0.2 lower; every buster beam curves out from
        // here.
        Vec3 origin = eye.add(look.scale(1.2)).add(0.0, -0.2, 0.0);       // the muzzle
        // Targets must be within this distance of the caster. They must also be within about 69.5
        // degrees of the look direction (dot > 0.35), visible, alive, not spectators and not
        // allied.
        double range = c.range;

        // Gather foes inside a forward cone.
        List<LivingEntity> targets = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(range),
                e -> e != entity && e.isAlive() && !e.isAlliedTo(entity) && !e.isSpectator()
                        && e.distanceToSqr(entity) <= range * range
                        && e.getBoundingBox().getCenter().subtract(eye).normalize().dot(look) > 0.35
                        && entity.hasLineOfSight(e)));
        // Nearest first, so beam i goes to targets[i % n]; with 5 beams and 2 foes the beams go to
        // nearest, second, nearest, second, nearest.
        targets.sort(Comparator.comparingDouble(e -> e.distanceToSqr(entity)));

        RandomSource r = entity.getRandom();
        // Always fires at least one beam, even when beamCount is zero or negative.
        int beams = Math.max(1, beamCount);
        // Width and impact radius scale linearly with charge; charge 0.5 gives the midpoint of
        // each configured range.
        float width = Mth.lerp(charge, c.minWidth, c.maxWidth);
        float impactRadius = Mth.lerp(charge, c.minImpactRadius, c.maxImpactRadius);
        BusterFx fx = new BusterFx(level, entity, instance, mode, damage, impactRadius);

        for (int i = 0; i < beams; i++) {
            // A null target means this beam has no foe and flies in a random forward direction.
            LivingEntity target = targets.isEmpty() ? null : targets.get(i % targets.size());
            Vec3 end;
            if (target != null) {
                Vec3 tc = target.getBoundingBox().getCenter();
                // Aims at a random point up to 30% of the foe's width off centre horizontally and
                // 25% of its height vertically, so beams on one foe don't overlap.
                end = tc.add((r.nextDouble() - 0.5) * target.getBbWidth() * 0.6,
                        (r.nextDouble() - 0.5) * target.getBbHeight() * 0.5,
                        (r.nextDouble() - 0.5) * target.getBbWidth() * 0.6);
            } else {
                // Without a foe, the look direction is nudged by a random vector of up to 0.55
                // length, then cut short at the first block hit.
                Vec3 spread = jitter(look, r, 0.55);
                Vec3 far = eye.add(spread.scale(range));
                BlockHitResult clip = level.clip(new ClipContext(eye, far,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
                end = clip.getType() == HitResult.Type.MISS ? far : clip.getLocation();
            }

            Vec3 span = end.subtract(origin);
            // Distance is at least 1, so the sideways offset and travel time stay positive for a
            // point-blank end.
            double dist = Math.max(1.0, span.length());
            Vec3 perp = perpendicular(span.normalize(), r);
            // The control point lies 30–50% of the way along the span, pushed sideways by 35–75%
            // of the distance along a random perpendicular, which bends each beam a different way.
            Vec3 control = origin.add(span.scale(0.30 + r.nextDouble() * 0.20))
                    .add(perp.scale(dist * (0.35 + r.nextDouble() * 0.4)));
            // Beams launch in pairs: indices 0 and 1 leave at delay 0, 2 and 3 at delay 1, and so
            // on.
            int delay = i / 2;
            // Travel time is one tick per 3.5 blocks, kept within 5–18; a 28-block shot takes 8
            // ticks and a 10-block shot is raised to 5.
            int travel = Mth.clamp((int) (dist / 3.5), 5, 18);

            // The final flag is true only for the first beam of the volley.
            level.addFreshEntity(DragoNovaBeamEntity.buster(level, origin, control, end, width, delay, travel, i == 0));
            // The impact is scheduled for delay + travel ticks, the same time the visual beam is
            // given to reach its end.
            fx.add(end, target, delay + travel);
        }
        // Queued only after every beam is added, so last already holds the latest arrival when
        // ticking starts.
        synchronized (ACTIVE) { ACTIVE.add(fx); }

        float volume = 1.2F + 1.3F * charge;
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, volume, 2.0F);
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, volume, 0.8F);
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, volume * 0.5F, 1.8F);

        instance.setCoolDown(cooldownSeconds, mode);
        instance.addMasteryPoint(entity);
        instance.markDirty();
        // The action bar shows the mode name and the number of beams fired.
        if (entity instanceof Player player) {
            player.displayClientMessage(name(Kind.BUSTER).copy()
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD)
                    .append(Component.literal("  ×" + beams).withStyle(ChatFormatting.WHITE)), true);
        }
    }

    // === Server tick: drive the per-cast timelines ===========================================

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Grief work ticks every server tick, even when no timeline is queued.
        DragoNovaGrief.tick();
        synchronized (ACTIVE) {
            if (ACTIVE.isEmpty()) return;
            Iterator<Timeline> it = ACTIVE.iterator();
            while (it.hasNext()) {
                Timeline fx = it.next();
                // Keeps a timeline only when its level has a server and tick returned false. A
                // level without a server drops the timeline without ticking it.
                if (fx.level.getServer() != null && !fx.tick()) continue;
                // Removing through the iterator lets entries leave while the list is being walked.
                it.remove();
            }
        }
    }

    /** A scheduled cast whose damage lands over a few ticks. */
    private abstract static class Timeline {
        final ServerLevel level;
        final LivingEntity owner;
        final ManasSkillInstance instance;
        final int mode;
        /**
         * Ticks since the timeline was queued; each subclass advances it in its own tick.
         */
        int age;
        Timeline(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, int mode) {
            this.level = level; this.owner = owner; this.instance = instance; this.mode = mode;
        }
        /** @return true when the fx is finished and can be dropped. */
        abstract boolean tick();

        DamageSource source() {
            // A fresh source is built for every hit, typed STAR and attributed to the owner.
            DamageSource source = TensuraDamageTypes.getEntityDamageSource(level, NightmareDamageTypes.STAR, owner);
            // Tag the source with the casting ability instance and mode.
            if (source instanceof TensuraDamageSource tensura) {
                tensura.tensura$setAbilityInstance(instance);
                tensura.tensura$setAbilityMode(mode);
            }
            return source;
        }
        /** Clears invulnerability frames first so beam pulses / per-foe hits all land. */
        boolean hurt(LivingEntity e, float dmg) {
            // Zeroing invulnerability frames means a pulse or impact that lands within the
            // target's damage-immunity window still counts.
            e.invulnerableTime = 0;
            return e.hurt(source(), dmg);
        }
        boolean valid(LivingEntity e) {
            // This check, used at impact time, has no spectator or line-of-sight test, unlike the
            // Buster target search.
            return e != owner && e.isAlive() && !e.isAlliedTo(owner);
        }
    }

    /** Nova: the beam persists; damage lands as repeated pulses down its length. */
    private static final class NovaFx extends Timeline {
        final Vec3 start, end;
        final float radius, cone, damage;
        final int pulses;
        /**
         * fired counts the pulses done; hits sums the hits that landed across them.
         */
        int fired;
        int hits;

        NovaFx(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, int mode,
               Vec3 start, Vec3 end, float radius, float cone, float damage, int pulses) {
            super(level, owner, instance, mode);
            this.start = start; this.end = end; this.radius = radius; this.cone = cone;
            this.damage = damage; this.pulses = pulses;
        }

        @Override
        boolean tick() {
            // The first pulse lands on the first tick after queuing, at age 0.
            if (age % DragoNovaHelper.PULSE_INTERVAL == 0 && fired < pulses) {
                hits += pulse();
                fired++;
                // Shown once, after the first pulse, so the ×count reflects that pulse's hits
                // only.
                if (fired == 1 && owner instanceof Player p) {
                    p.displayClientMessage(name(Kind.NOVA).copy()
                            .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD)
                            .append(Component.literal(hits > 0 ? "  ×" + hits : "").withStyle(ChatFormatting.WHITE)), true);
                }
            }
            age++;
            // Ends once every pulse has fired and age is past one interval. Three pulses end after
            // the age-16 pulse, when age becomes 17. A single pulse waits until age reaches 9.
            return fired >= pulses && age > PULSE_INTERVAL;
        }

        private int pulse() {
            Vec3 seg = end.subtract(start);
            // A floor on the squared length keeps the projection finite when start and end
            // coincide.
            double lenSq = Math.max(1.0E-6, seg.lengthSqr());
            // Broad-phase box around the whole segment, padded by the radius plus 2 blocks; the
            // exact test happens per entity below.
            AABB box = new AABB(start, end).inflate(radius + 2.0);
            double length = Math.sqrt(lenSq);
            int count = 0;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, this::valid)) {
                Vec3 c = e.getBoundingBox().getCenter();
                // Example: start (0,0,0), end (10,0,0), centre (4,3,0) gives along 0.4, nearest
                // beam point (4,0,0), distance 3.
                double along = c.subtract(start).dot(seg) / lenSq;        // projection onto the beam, as a fraction of its length
                double k = Mth.clamp(along, 0.0, 1.0);                    // clamp to the endpoint segment
                // Same widening cone the rendered beam uses: radius + smooth growth toward the end.
                double reach = DragoNovaBeamEntity.coneRadius(radius, cone, k * length) + e.getBbWidth() * 0.5 + e.getBbHeight() * 0.25;
                // Reach adds half the entity's width and a quarter of its height to the cone
                // radius, so larger bodies are hit from farther off the axis.
                if (start.add(seg.scale(k)).distanceTo(c) > reach) continue;  // outside the beam
                if (hurt(e, damage)) count++;        // count only hits that landed
            }
            return count;
        }
    }

    /** Buster: timed independent impacts (one per flying beam), each with splash + crater. */
    private static final class BusterFx extends Timeline {
        /**
         * ends, targets and arrivals are parallel lists, one entry per beam, indexed by the beam
         * number given to strike.
         */
        final List<Vec3> ends = new ArrayList<>();
        final List<LivingEntity> targets = new ArrayList<>();
        final List<Integer> arrivals = new ArrayList<>();
        final float damage, radius;
        /**
         * Latest arrival tick; the timeline finishes right after this age is processed.
         */
        int last;

        BusterFx(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, int mode, float damage, float radius) {
            super(level, owner, instance, mode);
            this.damage = damage; this.radius = radius;
        }

        void add(Vec3 end, LivingEntity target, int arrival) {
            ends.add(end); targets.add(target); arrivals.add(arrival); last = Math.max(last, arrival);
        }

        @Override
        boolean tick() {
            for (int i = 0; i < ends.size(); i++) {
                // An impact fires only on the tick when age equals its arrival exactly.
                if (arrivals.get(i) != age) continue;
                strike(ends.get(i), targets.get(i), i);
            }
            // Age is checked before incrementing; with last 9, arrivals at age 9 still strike,
            // then age becomes 10 and the timeline ends.
            return ++age > last;
        }

        private void strike(Vec3 at, LivingEntity assigned, int index) {
            // Hits valid entities whose box, grown by the impact radius on every side, contains
            // the impact point.
            List<LivingEntity> struck = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(radius + 1.0),
                    e -> valid(e) && e.getBoundingBox().inflate(radius).contains(at)));
            // Also hits its assigned foe when it is near the impact point.
            if (assigned != null && valid(assigned) && !struck.contains(assigned)
                    && assigned.getBoundingBox().getCenter().distanceTo(at) < 4.0) {
                // The beam's own foe is also hit if its centre is within 4 blocks of the impact,
                // even outside the splash box.
                struck.add(assigned);
            }
            // Each struck entity takes the full damage once per impact, so several beams landing
            // on one foe each deal full damage.
            for (LivingEntity e : struck) hurt(e, damage);        // pre-cleared invuln; each foe lands
            // Crater radius is 0.8 times the impact radius plus 0.5; radius 5 gives 4.5. It is
            // called on every impact.
            DragoNovaGrief.crater(level, owner, instance, at, radius * 0.8 + 0.5);
            // A pop on every other impact.
            if (index % 2 == 0) {
                // Only even-numbered beams pop, which halves the sound count for large volleys.
                level.playSound(null, at.x, at.y, at.z, SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS,
                        1.2F, 1.4F + level.random.nextFloat() * 0.4F);
            }
        }
    }

    // === Vector helpers ======================================================================

    private static Vec3 center(LivingEntity entity) {
        // Middle of the entity's bounding height, used as the sound origin.
        return entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
    }

    private static Vec3 randomUnit(RandomSource r) {
        // A uniform z in [-1, 1] with a uniform angle gives directions spread evenly over the unit
        // sphere.
        double z = r.nextDouble() * 2.0 - 1.0;
        double a = r.nextDouble() * Math.PI * 2.0;
        double s = Math.sqrt(1.0 - z * z);
        return new Vec3(s * Math.cos(a), z, s * Math.sin(a));
    }

    private static Vec3 perpendicular(Vec3 dir, RandomSource r) {
        // Crossing with a random unit vector gives a random perpendicular; the fallbacks handle a
        // parallel or zero-length direction.
        Vec3 p = dir.cross(randomUnit(r));
        if (p.lengthSqr() < 1.0E-4) p = dir.cross(new Vec3(0.0, 1.0, 0.0));
        if (p.lengthSqr() < 1.0E-4) p = new Vec3(1.0, 0.0, 0.0);
        return p.normalize();
    }

    private static Vec3 jitter(Vec3 dir, RandomSource r, double amount) {
        // Adds a random offset of up to amount in length and renormalises, tilting dir by a random
        // angle that grows with amount.
        return dir.add(randomUnit(r).scale(amount * r.nextDouble())).normalize();
    }
}
