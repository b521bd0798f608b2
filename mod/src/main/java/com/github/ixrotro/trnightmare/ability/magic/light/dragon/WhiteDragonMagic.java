package com.github.ixrotro.trnightmare.ability.magic.light.dragon;

import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.ability.magic.earth.steel.SteelMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.ability.magic.light.LuminMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWhiteDragonMagicConfig;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonSlayerProgression;
import com.github.ixrotro.trnightmare.network.play2client.WhiteDragonFxPacket;
import com.github.ixrotro.trnightmare.registry.magic.WhiteDragonMagics;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Shared logic of the White Dragon magic line: the Cast record, the {@link SplitMagicDamage} damage
 * bridge, toggle-gated scaling, the aura presence tracker, claw marks, breath pulses, holy-ray lances,
 * the daylight appetite, and the per-tick dispatcher.
 */
public final class WhiteDragonMagic {

    private WhiteDragonMagic() {}
    /** Speed bonus applied while Drive runs. */
    public static final ResourceLocation DRIVE_SPEED = ResourceLocation.fromNamespaceAndPath("trnightmare", "white_drive_speed");

    private static NightmareWhiteDragonMagicConfig cfg() { return NightmareWhiteDragonMagicConfig.get(); }

    /** A cast of a White-line magic: {@code magic, instance, caster, mode}, passed on to {@link SplitMagicDamage#hurt}. */
    public record Cast(Magic magic, ManasSkillInstance instance, LivingEntity caster, int mode) {}

    // =================================================================================================
    //  Shared toggle-gated scaling + damage bridge + targeting
    // =================================================================================================

    /** Send a {@link WhiteDragonFxPacket} to clients tracking {@code at}. */
    public static void fx(ServerLevel level, Vec3 at, WhiteDragonFxPacket payload) {
        WhiteDragonFxPacket.send(level, at, payload);
    }

    private static boolean toggled(LivingEntity caster, DeferredHolder<ManasSkill, ? extends ManasSkill> skill) {
        if (!skill.isBound()) return false;
        return SkillAPI.getSkillsFrom(caster).getSkill(skill.get()).map(ManasSkillInstance::isToggled).orElse(false);
    }

    /** Whether the caster knows the given White skill at all. */
    public static boolean knows(LivingEntity caster, DeferredHolder<ManasSkill, ? extends ManasSkill> skill) {
        if (!skill.isBound()) return false;
        return SkillAPI.getSkillsFrom(caster).getSkill(skill.get()).isPresent();
    }

    /** Whether White Force is toggled on. */
    public static boolean forceOn(LivingEntity caster) { return toggled(caster, WhiteDragonMagics.WHITE_DRAGON_FORCE); }
    /** Whether White Drive is toggled on. */
    public static boolean driveOn(LivingEntity caster) { return toggled(caster, WhiteDragonMagics.WHITE_DRIVE); }

    /**
     * Combined damage multiplier for damage the White-line skills deal: Force ×forceMul and/or
     * Drive ×driveMul when toggled ({@code 1} if neither).
     */
    public static float power(LivingEntity caster) {
        float mult = 1.0F;
        // Negative config values clamp to 0 rather than inverting damage. Force 1.5 with Drive 1.2
        // gives 1.8.
        if (forceOn(caster)) mult *= Math.max(0.0F, cfg().WhiteDragonForce.damageMultiplier);
        if (driveOn(caster)) mult *= Math.max(0.0F, cfg().WhiteDrive.damageMultiplier);
        return mult;
    }

    // --- targeting / damage (delegates to the shared Nightmare helpers) -------------------------------

    /** {@code true} if {@code other} is a legal target for {@code caster} to strike. */
    public static boolean enemy(LivingEntity caster, LivingEntity other) { return ExplosionBlasts.enemy(caster, other); }

    /** {@code true} for boss or immovable bodies that are not displaced. */
    public static boolean pinned(LivingEntity entity) { return WoodMagic.isBoss(entity) || WoodMagic.immovable(entity); }

    /**
     * The one place a White-line technique damages a living target: {@code element} damage scaled by
     * {@link #power}. {@code resetInvulnerability} clears the target's i-frames first (used by the
     * breath pulses / rays).
     *
     * @return the result of {@link SplitMagicDamage#hurt}, {@code false} if nothing was attempted
     */
    public static boolean hurt(Cast cast, LivingEntity target, float base, ResourceKey<DamageType> element,
                               boolean resetInvulnerability) {
        // Non-positive base or a dead target: nothing is attempted and i-frames are left alone. A
        // zero multiplier from power still reaches SplitMagicDamage with 0.
        if (base <= 0.0F || !target.isAlive()) return false;
        if (resetInvulnerability) target.invulnerableTime = 0;
        return SplitMagicDamage.hurt(cast.magic(), cast.instance(), cast.caster(), cast.mode(), target,
                element, base * power(cast.caster()));
    }

    /** The horizontal travel direction of {@code v}, falling back to {@code fallback} when degenerate. */
    private static Vec3 flat(Vec3 v, Vec3 fallback) {
        Vec3 flat = new Vec3(v.x, 0.0, v.z);
        return flat.lengthSqr() < 1.0e-6 ? fallback : flat.normalize();
    }

    // =================================================================================================
    //  Aura presence tracker (drives each holder's render state via WhiteDragonFxPacket)
    // =================================================================================================

    private static final class Tracked {
        final LivingEntity entity;
        /** last broadcast mode-bits: bit0 = Drive, bit1 = Force. */
        int bits;
        Tracked(LivingEntity entity) { this.entity = entity; }
    }

    /**
     * The static maps and lists hold live entity references until reaped or until clear is called.
     */
    private static final Map<UUID, Tracked> TRACKED = new HashMap<>();

    /** Start tracking {@code entity}'s aura state, if not already tracked. */
    public static void track(LivingEntity entity) {
        // An already tracked entity keeps its entry and last broadcast bits.
        TRACKED.computeIfAbsent(entity.getUUID(), k -> new Tracked(entity));
    }

    private static int bits(LivingEntity caster) {
        int bits = 0;
        if (driveOn(caster)) bits |= 1;
        if (forceOn(caster)) bits |= 2;
        return bits;
    }

    // --- Drive: speed bonus -------------------------------------------------------------------------

    /** Add/remove Drive's speed bonus to {@code entity}'s movement speed. No-op without the attribute. */
    public static void speed(LivingEntity entity, boolean on) {
        AttributeInstance attr = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr == null) return;
        // The presence check keeps the same modifier id from being added twice. A changed
        // speedBonus applies only after the modifier has been removed and added again.
        boolean has = attr.getModifier(DRIVE_SPEED) != null;
        double bonus = Math.max(0.0D, cfg().WhiteDrive.speedBonus);
        if (on && !has && bonus > 0.0D) {
            // ADD_MULTIPLIED_TOTAL multiplies the final speed: a bonus of 0.3 gives ×1.3.
            attr.addTransientModifier(new AttributeModifier(DRIVE_SPEED, bonus,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else if (!on && has) {
            attr.removeModifier(DRIVE_SPEED);
        }
    }

    // =================================================================================================
    //  Roar
    // =================================================================================================

    /** Fire a roar beam along the caster's look, hitting every enemy it touches; dark targets take holy damage. */
    public static void roar(ServerLevel level, Cast cast, float damage, long seed) {
        NightmareWhiteDragonMagicConfig.WhiteDragonRoar c = cfg().WhiteDragonRoar;
        LivingEntity caster = cast.caster();
        // The beam runs from the maw: clip to the first wall so it never burns through solid block.
        Vec3 eye = caster.getEyePosition().add(0.0, -0.15, 0.0);
        Vec3 dir = caster.getLookAngle().normalize();
        Vec3 far = eye.add(dir.scale(Math.max(1.0, c.range)));
        BlockHitResult block = level.clip(new ClipContext(eye, far, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        Vec3 end = block.getType() == HitResult.Type.MISS ? far : block.getLocation();
        double radius = Math.max(0.1D, c.beamRadius);
        // The sweep box is padded by the beam radius plus one, so bodies grazing the beam's edge
        // are gathered before the exact clip test.
        AABB sweep = new AABB(eye, end).inflate(radius + 1.0D);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, sweep, e -> enemy(caster, e))) {
            AABB box = target.getBoundingBox().inflate(radius);
            // AABB.clip finds nothing when the start point is already inside the box, so a target
            // overlapping the maw is caught by the contains check.
            if (!box.contains(eye) && box.clip(eye, end).isEmpty()) continue;
            boolean undead = LuminMagic.dark(target);
            float amount = undead ? damage * Math.max(0.0F, c.darkMultiplier) : damage;
            hurt(cast, target, amount, undead ? TensuraDamageTypes.HOLY_DAMAGE : TensuraDamageTypes.LIGHT_ELEMENTAL, false);
            fx(level, target.getBoundingBox().getCenter(), new WhiteDragonFxPacket(8,
                    caster.getId(), target.getId(), target.getBoundingBox().getCenter(), dir, 0, 1.4F, seed + target.getId()));
        }
        fx(level, eye, new WhiteDragonFxPacket(1, caster.getId(), -1, eye, end,
                18, (float) radius, seed));
        level.playSound(null, eye.x, eye.y, eye.z, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.6F, 1.3F);
        level.playSound(null, eye.x, eye.y, eye.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.6F, 1.6F);
        level.playSound(null, end.x, end.y, end.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.4F, 1.4F);
    }

    // =================================================================================================
    //  Claw
    // =================================================================================================

    /** Sweep a cone in front of the caster, damaging and marking every enemy inside it. */
    public static void claw(ServerLevel level, Cast cast, float damage, long seed) {
        NightmareWhiteDragonMagicConfig.WhiteDragonClaw c = cfg().WhiteDragonClaw;
        LivingEntity caster = cast.caster();
        Vec3 eye = caster.getEyePosition();
        Vec3 origin = eye.add(0.0, -0.35, 0.0);
        Vec3 dir = caster.getLookAngle().normalize();
        // A cube around the claw origin only gathers candidates; inCone does the real reach and
        // angle test.
        AABB sweep = new AABB(origin, origin).inflate(c.reach + 2.0D);
        // At least one second. For example, markSeconds 5 gives 100 ticks.
        int markTicks = Math.max(1, c.markSeconds) * 20;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, sweep, e -> enemy(caster, e))) {
            if (!SteelMagic.inCone(target, origin, dir, c.reach, c.sweepAngle)) continue;
            hurt(cast, target, damage, TensuraDamageTypes.LIGHT_ELEMENTAL, false);
            mark(level, caster, target, markTicks);
        }
        fx(level, origin, new WhiteDragonFxPacket(2, caster.getId(), -1, origin, dir,
                10, (float) c.reach, seed));
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.2F, 1.4F);
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.4F, 0.8F);
    }

    // =================================================================================================
    //  Claw marks
    //
    //  Claw lays a mark on every victim it sweeps. While the mark lasts, the victim is leashed —
    //  pulled back toward the caster whenever it strays past a radius — and, while the caster keeps
    //  White Force on, slowed and drained of a share of its magicule each second.
    // =================================================================================================

    private static final class Mark {
        final LivingEntity caster;
        final LivingEntity target;
        /** {@code level().getGameTime()} after which the mark has faded. */
        final long until;

        Mark(LivingEntity caster, LivingEntity target, long until) {
            this.caster = caster;
            this.target = target;
            this.until = until;
        }
    }

    /** Marks keyed by the marked target's UUID. */
    private static final Map<UUID, List<Mark>> MARKS = new HashMap<>();

    /** Brand {@code target} with {@code caster}'s mark for {@code ticks}, replacing any prior mark that same caster left here. */
    public static void mark(ServerLevel level, LivingEntity caster, LivingEntity target, int ticks) {
        List<Mark> marks = MARKS.computeIfAbsent(target.getUUID(), k -> new ArrayList<>());
        // The list is keyed by UUID but matched by object identity. This drops the caster's
        // previous mark, so re-clawing refreshes the timer instead of stacking. It also drops any
        // entry held for a different entity object that shares this UUID.
        marks.removeIf(m -> m.caster == caster || m.target != target);
        marks.add(new Mark(caster, target, level.getGameTime() + ticks));
        Vec3 at = target.getBoundingBox().getCenter();
        fx(level, at, new WhiteDragonFxPacket(3,
                caster.getId(), target.getId(), at, at, ticks, 0.0F, ((long) target.getId() * 31L) + caster.getId()));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_CLUSTER_PLACE, SoundSource.PLAYERS, 1.0F, 1.6F);
    }

    private static void endMark(Mark mark) {
        if (mark.target.level() instanceof ServerLevel level) {
            Vec3 at = mark.target.getBoundingBox().getCenter();
            fx(level, at, new WhiteDragonFxPacket(4, mark.caster.getId(), mark.target.getId(), at, at, 0, 0.0F, 0L));
        }
    }

    /** Whether {@code target} currently carries an unexpired mark from {@code caster}. */
    public static boolean marked(LivingEntity caster, LivingEntity target) {
        if (MARKS.isEmpty()) return false;
        List<Mark> marks = MARKS.get(target.getUUID());
        if (marks == null) return false;
        long now = target.level().getGameTime();
        for (Mark m : marks) {
            // Matches by object identity for both sides, so a different entity object with the
            // same UUID never counts as marked by this caster.
            if (m.caster == caster && m.target == target && m.until > now) return true;
        }
        return false;
    }

    /**
     * The targets Holy Ray lances should seek: living enemies in range (nearest first), {@code caster}'s
     * marked (clawed) victims preferred when any exist, capped at {@code HolyRay.lances}. Empty ⇒ no
     * target in range.
     */
    public static List<LivingEntity> rayTargets(ServerLevel level, LivingEntity caster) {
        NightmareWhiteDragonMagicConfig.HolyRay c = cfg().HolyRay;
        double range = Math.max(1.0D, c.range);
        Vec3 from = caster.position();
        AABB sweep = caster.getBoundingBox().inflate(range);
        List<LivingEntity> v = level.getEntitiesOfClass(LivingEntity.class, sweep,
                e -> enemy(caster, e) && e.distanceToSqr(caster) <= range * range);
        v.sort(Comparator.comparingDouble(e -> e.distanceToSqr(from)));
        List<LivingEntity> marked = new ArrayList<>();
        for (LivingEntity e : v) {
            if (marked(caster, e)) marked.add(e);
        }
        // Marked victims win outright. With three lances and one marked victim in range, only that
        // victim is returned, and startRay then sends all three lances at it.
        List<LivingEntity> chosen = marked.isEmpty() ? v : marked;
        int lances = Math.max(1, c.lances);
        // Copies the sublist so the result does not depend on the working lists. With no enemy in
        // range the result is empty.
        return new ArrayList<>(chosen.subList(0, Math.min(lances, chosen.size())));
    }

    // =================================================================================================
    //  Nova
    // =================================================================================================

    /** Burst on {@code target}: damage, and knock it away from the caster unless it is pinned. */
    public static void nova(ServerLevel level, Cast cast, LivingEntity target, float damage, long seed) {
        NightmareWhiteDragonMagicConfig.HolyNova c = cfg().HolyNova;
        LivingEntity caster = cast.caster();
        Vec3 at = target.getBoundingBox().getCenter();
        Vec3 dir = at.subtract(caster.getEyePosition());
        // A target centred on the caster's eye has no direction, so the push falls back to the
        // look vector.
        dir = dir.lengthSqr() < 1.0e-6 ? caster.getLookAngle() : dir.normalize();
        hurt(cast, target, damage, TensuraDamageTypes.LIGHT_ELEMENTAL, false);
        if (!pinned(target)) SteelMagic.pushAlong(target, dir, c.knockback);
        fx(level, at, new WhiteDragonFxPacket(6, caster.getId(), target.getId(), at, dir, 0,
                Math.max(1.2F, target.getBbHeight()), seed));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.9F, 1.4F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.4F, 1.6F);
    }

    // =================================================================================================
    //  Appetite — magicule restored in open daylight
    // =================================================================================================

    /**
     * Restores {@code entity}'s magicule for {@code seconds} of exposure while it stands under open,
     * dry daytime sky in a skylit dimension.
     */
    public static void appetite(LivingEntity entity, double seconds) {
        NightmareWhiteDragonMagicConfig.Appetite c = cfg().Appetite;
        if (!c.enabled || c.magiculePerSecond <= 0.0D || !(entity.level() instanceof ServerLevel level)
                || !entity.isAlive()) return;
        BlockPos eye = BlockPos.containing(entity.getEyePosition());
        // Any failing condition means no restore and no effect: no skylight, night, covered sky or
        // rain at eye height.
        if (!level.dimensionType().hasSkyLight() || !level.isDay() || !level.canSeeSky(eye) || level.isRainingAt(eye)) return;
        double amount = DragonSlayerProgression.appetite(entity, DragonElement.WHITE, c.magiculePerSecond * seconds);
        // The glow only fires when something was credited, and only in alternating 20-tick
        // windows, to thin the packets.
        if (restore(entity, amount) && level.getGameTime() / 20L % 2L == 0L) {
            Vec3 at = entity.position();
            fx(level, at, new WhiteDragonFxPacket(10, entity.getId(), -1, at, at, 0, entity.getBbHeight(),
                    level.getGameTime() + entity.getId()));
        }
    }

    /**
     * Adds {@code amount} magicule to {@code entity}, bounded by its maximum magicule.
     * Returns {@code true} if anything was credited.
     */
    public static boolean restore(LivingEntity entity, double amount) {
        IExistence ep = TensuraStorages.getExistenceFrom(entity);
        if (ep == null || amount <= 0.0D) return false;
        double cap = EnergyHelper.getMaxMagicule(entity);
        // Already full gives false. Otherwise the sum is clamped: cap 1000, current 990, amount 25
        // ends at 1000.
        if (ep.getMagicule() >= cap) return false;
        ep.setMagicule(Math.min(cap, ep.getMagicule() + amount));
        ep.markDirty();
        return true;
    }

    /** Whether {@code entity} is missing any magicule. */
    public static boolean hungry(LivingEntity entity) {
        IExistence ep = TensuraStorages.getExistenceFrom(entity);
        return ep != null && ep.getMagicule() < EnergyHelper.getMaxMagicule(entity);
    }

    // =================================================================================================
    //  Per-tick dispatcher
    // =================================================================================================

    /** Drive every White-line state machine; called once per server tick. */
    public static void tickAll(MinecraftServer server) {
        tickTracked(server);
        tickMarks(server);
        tickBreaths(server);
        tickRays(server);
    }

    // --- aura presences (Drive / Force), one mode-bits word each --------------------------------------

    private static void tickTracked(MinecraftServer server) {
        if (TRACKED.isEmpty()) return;
        Iterator<Tracked> it = TRACKED.values().iterator();
        while (it.hasNext()) {
            Tracked tr = it.next();
            LivingEntity entity = tr.entity;
            // Entries from another server are left untouched for that server's own tick.
            if (entity.level().getServer() != server) continue;
            // Live holders resend their state on change and every 10 ticks while any aura is on;
            // gone holders clear their state and drop the speed bonus.
            if (!entity.isRemoved() && entity.isAlive()) {
                int bits = bits(entity);
                speed(entity, (bits & 1) != 0);
                long now = entity.level().getGameTime();
                // A state is sent on any change, and every 10 ticks while an aura is on, so late
                // watchers catch up. A new entry starts at 0 and so sends on its first non-zero
                // tick.
                if (bits != tr.bits || (bits != 0 && now % 10L == 0L)) {
                    WhiteDragonFxPacket.state(entity, bits);
                }
                tr.bits = bits;
                // With both auras off the holder is untracked after its 0 state went out; track
                // must be called again before it is followed once more.
                if (bits == 0) it.remove();
            } else {
                // A clear is sent only if a non-zero state was ever broadcast.
                if (tr.bits != 0) WhiteDragonFxPacket.state(entity, 0);
                speed(entity, false);
                it.remove();
            }
        }
    }

    // --- Claw marks: leash + Force slow/drain, self-reaping -------------------------------------------

    private static void tickMarks(MinecraftServer server) {
        if (MARKS.isEmpty()) return;
        NightmareWhiteDragonMagicConfig.WhiteDragonClaw cc = cfg().WhiteDragonClaw;
        NightmareWhiteDragonMagicConfig.WhiteDragonForce fc = cfg().WhiteDragonForce;
        Iterator<List<Mark>> outer = MARKS.values().iterator();
        while (outer.hasNext()) {
            List<Mark> marks = outer.next();
            Iterator<Mark> it = marks.iterator();
            while (it.hasNext()) {
                Mark mark = it.next();
                LivingEntity target = mark.target;
                LivingEntity caster = mark.caster;
                // Marks of another server, or whose target is not in a ServerLevel, are kept and
                // skipped.
                if (!(target.level() instanceof ServerLevel level) || level.getServer() != server) continue;
                long now = level.getGameTime();
                // A mark ends on expiry, on either side dying or being removed, or when the caster
                // is in another level than the target.
                boolean reap = now >= mark.until || !target.isAlive() || target.isRemoved()
                        || !caster.isAlive() || caster.isRemoved() || caster.level() != level;
                if (reap) {
                    it.remove();
                    // The fade effect is sent only for a living target.
                    if (target.isAlive()) endMark(mark);
                    continue;
                }

                // The leash: past the radius, cancel the victim's outward velocity and pull it back
                // toward the caster (at most 1.5 per tick, never downward).
                if (!pinned(target)) {
                    Vec3 delta = target.position().subtract(caster.position());
                    double dist = delta.length();
                    double slack = Math.max(1.0D, cc.leashDistance);
                    double excess = dist - slack;
                    if (excess > 0.0D) {
                        // pullMove is the unit vector from the target toward the caster; the
                        // 0.0001 floor guards the division.
                        Vec3 pullMove = delta.scale(-1.0 / Math.max(0.0001, dist));
                        // For example, leash 8, distance 12 and leashPull 0.2 give 4 × 0.2 + 0.1 =
                        // 0.9 per tick. At distance 20 this would be 2.5, capped to 1.5.
                        double step = Math.min(1.5, excess * Math.max(0.0D, cc.leashPull) + 0.1);
                        Vec3 motion = target.getDeltaMovement();
                        double outward = motion.dot(pullMove.scale(-1.0));
                        // Only the component moving away from the caster is cancelled; sideways
                        // and inward motion is kept.
                        if (outward > 0.0) motion = motion.add(pullMove.scale(outward));
                        // The pull adds no downward motion, though the victim's own falling motion
                        // stays.
                        target.setDeltaMovement(motion.add(pullMove.x * step,
                                Math.max(0.0, pullMove.y * step),
                                pullMove.z * step));
                        // Marks the velocity change for syncing to the client, which players need
                        // to feel the pull.
                        target.hurtMarked = true;
                    }
                }

                // Once per second while White Force runs: slow the victim and move a share of its
                // current magicule to the caster.
                if (now % 20L != 0L || !forceOn(caster)) continue;
                // Bosses get one tier less; at amplifier 0 they get no slowness, since tier -1 is
                // skipped.
                int slowTier = WoodMagic.isBoss(target) ? fc.markSlownessAmplifier - 1 : fc.markSlownessAmplifier;
                if (slowTier >= 0) {
                    target.addEffect(new MobEffectInstance(
                            MobEffects.MOVEMENT_SLOWDOWN, 30, slowTier, false, true, true), caster);
                }
                IExistence tep = TensuraStorages.getExistenceFrom(target);
                if (tep != null && fc.markDrainShare > 0.0D && tep.getMagicule() > 0.0D) {
                    // The share is taken from current magicule and capped at the whole pool. At
                    // 0.05 from 2000 the drain is 100, then 95 the next second. The caster's gain
                    // is bounded by its own cap, and any excess is lost.
                    double drained = tep.getMagicule() * Math.min(1.0D, fc.markDrainShare);
                    tep.setMagicule(tep.getMagicule() - drained);
                    tep.markDirty();
                    restore(caster, drained);
                }
            }
            // Empty per-target lists are removed so MARKS can reach empty and the early return
            // applies.
            if (marks.isEmpty()) outer.remove();
        }
    }

    // --- Holy Breath: a channelled cone — repeated pulses + weakness, self-reaping ---------------------

    private record Breath(ServerLevel level, Cast cast, long start, float perPulse) {}
    private static final List<Breath> BREATHS = new ArrayList<>();

    /** Let go: stop the caster's breath started by {@code skill}. */
    public static void stopRoar(LivingEntity caster, ManasSkill skill) {
        BREATHS.removeIf(b -> b.cast().caster() == caster && b.cast().instance().getSkill() == skill);
    }

    /** Start a Holy Breath channel — replaces any the caster already has. */
    public static void startBreath(ServerLevel level, Cast cast, float perPulse) {
        // Each caster has at most one channel, matched by object identity.
        BREATHS.removeIf(b -> b.cast().caster() == cast.caster());
        BREATHS.add(new Breath(level, cast, level.getGameTime(), perPulse));
    }

    private static void tickBreaths(MinecraftServer server) {
        if (BREATHS.isEmpty()) return;
        NightmareWhiteDragonMagicConfig.HolyBreath cfg = cfg().HolyBreath;
        Iterator<Breath> it = BREATHS.iterator();
        while (it.hasNext()) {
            Breath b = it.next();
            if (b.level().getServer() != server) continue;
            LivingEntity caster = b.cast().caster();
            long elapsed = b.level().getGameTime() - b.start();
            // The duration is at least one tick; death or leaving the level ends the channel at
            // once.
            if (!caster.isAlive() || caster.level() != b.level() || elapsed >= Math.max(1, cfg.durationTicks)) {
                it.remove();
                continue;
            }
            if (elapsed % 10L == 0L) {
                b.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                        SoundEvents.BREEZE_IDLE_GROUND, SoundSource.PLAYERS, 0.8F, 1.6F);
            }
            // Pulses land on elapsed multiples of pulseTicks. With duration 40 and pulseTicks 5
            // that is at most 8 pulses, at 0 through 35.
            if (elapsed % (long) Math.max(1, cfg.pulseTicks) != 0L) continue;
            Vec3 dir = caster.getLookAngle().normalize();
            Vec3 origin = caster.getEyePosition().add(0.0, -0.15, 0.0);
            AABB sweep = new AABB(origin, origin).inflate(cfg.length + 2.0);
            for (LivingEntity target : b.level().getEntitiesOfClass(LivingEntity.class, sweep, e -> enemy(caster, e))) {
                if (!SteelMagic.inCone(target, origin, dir, cfg.length, cfg.coneAngle)) continue;
                // Pulses clear i-frames so each one lands.
                hurt(b.cast(), target, b.perPulse(), TensuraDamageTypes.LIGHT_ELEMENTAL, true);
                // Bosses take weakness one level lower; at amplifier 0 they get none.
                int amp = WoodMagic.isBoss(target) ? cfg.weaknessAmplifier - 1 : cfg.weaknessAmplifier;
                if (amp >= 0 && cfg.weaknessTicks > 0) {
                    target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, cfg.weaknessTicks, amp, false, true, true), caster);
                }
            }
        }
    }

    // --- Holy Ray: seeking lances home on their target until they hit or run the clock ---------------

    /** One Holy Ray lance: the target it seeks and its current position/velocity. */
    private static final class Lance {
        LivingEntity target;
        Vec3 pos;
        Vec3 vel;
        final long born;
        boolean done;
        Lance(LivingEntity target, Vec3 pos, Vec3 vel, long born) {
            this.target = target;
            this.pos = pos;
            this.vel = vel;
            this.born = born;
        }
    }

    /** A Holy Ray salvo: lances plus the bookkeeping that caps total damage per target. */
    private static final class Ray {
        final ServerLevel level;
        final Cast cast;
        final List<LivingEntity> targets;
        final List<Lance> lances = new ArrayList<>();
        /** Per-target total damage dealt by this salvo (the cap accounting). */
        final Map<Integer, Float> dealt = new HashMap<>();
        final float lanceDamage;
        final float cap;
        Ray(ServerLevel level, Cast cast, List<LivingEntity> targets, float lanceDamage, float cap) {
            this.level = level;
            this.cast = cast;
            this.targets = targets;
            this.lanceDamage = lanceDamage;
            this.cap = cap;
        }
    }
    private static final List<Ray> RAYS = new ArrayList<>();

    /** Launch a fan of lances from the caster's eye, assigned round-robin to {@code targets}. */
    public static void startRay(ServerLevel level, Cast cast, List<LivingEntity> targets, float lanceDamage, float cap,
                                long seed) {
        NightmareWhiteDragonMagicConfig.HolyRay cfg = cfg().HolyRay;
        LivingEntity caster = cast.caster();
        Ray ray = new Ray(level, cast, targets, lanceDamage, cap);
        int count = Math.max(1, cfg.lances);
        double speed = Math.max(0.2D, cfg.speed);
        Vec3 eye = caster.getEyePosition();
        long now = level.getGameTime();
        for (int i = 0; i < count; i++) {
            // Spread the lances over a 150° upward arc around the caster's heading.
            float k = count == 1 ? 0.5F : (float) i / (count - 1);
            float yaw = caster.getYRot() + Mth.lerp(k, -75.0F, 75.0F);
            float pitch = caster.getXRot() - 25.0F - 12.0F * Mth.sin(k * 3.1415927F);
            Vec3 dir = Vec3.directionFromRotation(pitch, yaw);
            Vec3 start = eye.add(dir.scale(1.1));
            // Lances launch at 0.6 of cruise speed; tickRays steers them up to full speed.
            Vec3 vel = dir.scale(speed * 0.6);
            // Lances go to targets round-robin: three lances over two targets go to targets 0, 1,
            // 0. The list must not be empty, since i % 0 throws ArithmeticException.
            LivingEntity target = targets.get(i % targets.size());
            ray.lances.add(new Lance(target, start, vel, now));
            fx(level, start, new WhiteDragonFxPacket(7, caster.getId(), target.getId(), start, vel,
                    Math.max(1, cfg.maxFlightTicks), (float) speed, seed * 31L + i));
        }
        RAYS.add(ray);
        fx(level, eye, new WhiteDragonFxPacket(9, caster.getId(), -1, eye, caster.getLookAngle(), 20, 1.0F, seed));
        level.playSound(null, eye.x, eye.y, eye.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.8F, 1.2F);
        level.playSound(null, eye.x, eye.y, eye.z, SoundEvents.TRIDENT_RIPTIDE_3.value(), SoundSource.PLAYERS, 1.2F, 1.4F);
    }

    private static void tickRays(MinecraftServer server) {
        if (RAYS.isEmpty()) return;
        NightmareWhiteDragonMagicConfig.HolyRay cfg = cfg().HolyRay;
        double speed = Math.max(0.2D, cfg.speed);
        int maxTicks = Math.max(1, cfg.maxFlightTicks);
        Iterator<Ray> it = RAYS.iterator();
        while (it.hasNext()) {
            Ray ray = it.next();
            if (ray.level.getServer() != server) continue;
            long now = ray.level.getGameTime();
            boolean any = false;
            for (Lance lance : ray.lances) {
                if (lance.done) continue;
                // Only a dead, removed or cross-dimension target is swapped. A lance whose target
                // has already reached the cap keeps flying at it and strikes for nothing.
                if (!valid(ray, lance.target)) {
                    LivingEntity next = retarget(ray, lance.pos);
                    // No valid, uncapped target is left, so the lance fizzles where it is.
                    if (next == null) {
                        lance.done = true;
                        fx(ray.level, lance.pos, new WhiteDragonFxPacket(8,
                                ray.cast.caster().getId(), -1, lance.pos, lance.vel, 0, 0.6F, now * 7L));
                        continue;
                    }
                    lance.target = next;
                }
                any = true;
                long age = now - lance.born;
                Vec3 aim = lance.target.getBoundingBox().getCenter();
                Vec3 toTarget = aim.subtract(lance.pos);
                double dist = toTarget.length();
                // Homing ramps in over time: the lance launches on its slanted heading, then bends onto the target.
                double turn = Math.min(1.0, 0.1 + age * 0.04);
                Vec3 steer = dist < 1.0e-4 ? lance.vel : toTarget.scale(speed / dist);
                lance.vel = lance.vel.lerp(steer, turn);
                double reach = lance.target.getBbWidth() * 0.5 + 0.6;
                // Adding this tick's step length to the reach keeps a fast lance from stepping
                // past the target between ticks. At maxTicks the lance strikes its target wherever
                // it is.
                if (dist <= reach + lance.vel.length() || age >= maxTicks) {
                    lance.done = true;
                    strike(ray, lance, aim);
                } else {
                    lance.pos = lance.pos.add(lance.vel);
                }
            }
            // A lance that strikes this tick still sets any, so a salvo is dropped on the first
            // tick after all its lances are done.
            if (!any) it.remove();
        }
    }

    private static boolean valid(Ray ray, LivingEntity target) {
        return target.isAlive() && !target.isRemoved() && target.level() == ray.level;
    }

    /** The nearest still-valid, not-yet-capped target of the salvo, or {@code null} if none. */
    private static LivingEntity retarget(Ray ray, Vec3 from) {
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : ray.targets) {
            // The cap bookkeeping is keyed by entity id, not UUID.
            if (!valid(ray, e) || ray.dealt.getOrDefault(e.getId(), 0.0F) >= ray.cap) continue;
            double d = e.distanceToSqr(from);
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    private static void strike(Ray ray, Lance lance, Vec3 at) {
        LivingEntity target = lance.target;
        float dealt = ray.dealt.getOrDefault(target.getId(), 0.0F);
        // Damage per target is capped across the whole salvo. With lanceDamage 6 and cap 15, hits
        // deal 6, 6, 3 and then nothing, though the hit effect and sound still play.
        float amount = Math.min(ray.lanceDamage, ray.cap - dealt);
        if (amount > 0.01F) {
            ray.dealt.put(target.getId(), dealt + amount);
            // Clears i-frames so several lances of one salvo can land on the same target.
            hurt(ray.cast, target, amount, TensuraDamageTypes.LIGHT_ELEMENTAL, true);
        }
        // A stalled lance sends a zero direction rather than normalising a zero vector.
        Vec3 dir = lance.vel.lengthSqr() < 1.0e-6 ? Vec3.ZERO : lance.vel.normalize();
        fx(ray.level, at, new WhiteDragonFxPacket(8,
                ray.cast.caster().getId(), target.getId(), at, dir, 0, 1.0F, ray.level.getGameTime() * 13L + target.getId()));
        ray.level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 0.8F, 1.6F);
    }

    /** Drop all state. */
    public static void clear() {
        TRACKED.clear();
        MARKS.clear();
        BREATHS.clear();
        RAYS.clear();
    }
}
