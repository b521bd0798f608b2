/*
 * Runs the Dual Dragon attacks and keeps their delayed parts in static state that must be advanced
 * by calling tickAll once per server tick. The finisher either deals an immediate fire half with a
 * queued lightning half, or registers a Cone that tickCones sweeps every tick. The spike and the
 * Flash Fang blast queue their damage through later. roarHit records roar hits per target in MARKS
 * until a friendly caster lands the opposite roar, then schedules fang; soloFang calls fang with
 * one caster on both sides. PENDING, CONES, MARKS, PAIRS and the unisonRunning latch are shared by
 * all callers, and clear resets them.
 */
package com.github.ixrotro.trnightmare.ability.magic.dualdragon;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.ability.magic.light.LuminMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareDualDragonMagicConfig;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonSlayerAdvancements;
import com.github.ixrotro.trnightmare.network.play2client.DualDragonFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Attacks of the Dual Dragon skills: the finisher roars, Iron-Shadow spikes and dash,
 * and the Flash Fang (solo or as a two-caster Unison Raid).
 *
 * Damage goes through {@link SplitMagicDamage} via {@link Caster}; area hits only
 * select targets that pass {@link DragonSlayerKit}'s enemy checks.
 *
 * Delayed effects are tick-driven and kept in static lists; they do not survive a
 * restart. All lists are processed in {@link #tickAll}.
 */
public final class DualDragonAttacks {

    /**
     * Not instantiable; every member is static.
     */
    private DualDragonAttacks() {}

    /** A caster bundle for split-damage calls. {@code scale} multiplies every hit. */
    public record Caster(LivingEntity entity, Magic magic, ManasSkillInstance instance, int mode, float scale) {
        /**
         * Returns false without calling SplitMagicDamage when the base is zero or negative or the
         * target is dead. Zeroing invulnerableTime lets back-to-back hits in one tick, such as the
         * two halves of a split attack, each land instead of being absorbed by the damage
         * cooldown. Example: base 10 with scale 1.5 passes 15.
         */
        boolean hurt(LivingEntity target, ResourceKey<DamageType> element, float base) {
            if (base <= 0 || !target.isAlive()) return false;
            target.invulnerableTime = 0;
            return SplitMagicDamage.hurt(magic, instance, entity, mode, target, element, base * scale);
        }
    }

    // ---------- tick-driven pending effects ----------

    private record Pending(ServerLevel level, long due, Runnable action) {}

    /**
     * Queue shared by all levels and servers; tickPending runs only entries whose level belongs to
     * the ticking server.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    /**
     * The due time is the level's game time plus the delay, with negative delays clamped to 0.
     * Example: game time 1000 and delay 20 give due 1020, so the action runs on the first
     * tickPending pass where that level's time is at least 1020.
     */
    static void later(ServerLevel level, int delayTicks, Runnable action) {
        PENDING.add(new Pending(level, level.getGameTime() + Math.max(0, delayTicks), action));
    }

    /**
     * The config is fetched on each use rather than held in a field here.
     */
    private static NightmareDualDragonMagicConfig cfg() { return NightmareDualDragonMagicConfig.get(); }

    public static void fx(ServerLevel level, Vec3 near, DualDragonFxPacket p) { DualDragonFxPacket.send(level, near, p); }

    // ---------- Shared: eating effect ----------

    /** Plays the eating effect and sound at the victim's mouth. */
    static void eatFx(ServerLevel level, LivingEntity victim, DualDragon.Mode mode) {
        // The effect seed is game time times 13 plus the entity id, so it differs between victims
        // and between ticks.
        Vec3 mouth = mouth(victim);
        fx(level, mouth, new DualDragonFxPacket(1, victim.getId(), -1, mouth, victim.getLookAngle(),
                mouth, mode.ordinal() + 2, victim.getBbHeight(),
                level.getGameTime() * 13L + victim.getId()));
        level.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                SoundEvents.GENERIC_EAT, SoundSource.PLAYERS, 1.2F, 0.7F);
    }

    private static Vec3 mouth(LivingEntity entity) {
        // Eye position moved 0.35 blocks along the look vector and 0.15 down. Example: eyes at y
        // 65.62 looking level give a point 0.35 ahead at y 65.47.
        return entity.getEyePosition().add(entity.getLookAngle().scale(0.35)).add(0, -0.15, 0);
    }

    // ---------- Shared: finisher ----------

    /**
     * Lightning-Flame fires the flame roar; otherwise the Iron-Shadow roar cone opens.
     * Ends the form.
     */
    public static void finisher(ServerLevel level, DualDragonModeMagic magic, ManasSkillInstance instance,
                                LivingEntity caster, int mode) {
        DualDragon.Active active = DualDragon.active(caster);
        // With no active form nothing happens, and the form is not ended.
        if (active == null) return;
        // The mastery scale is computed once here and carried by the Caster or Cone for every
        // later hit.
        float scale = DragonSlayerKit.mastered(instance, caster, cfg().General.masteredDamageMultiplier);
        Caster c = new Caster(caster, magic, instance, mode, scale);
        if (active.mode == DualDragon.Mode.LIGHTNING_FLAME) {
            flameRoar(level, c);
        } else {
            // Drops any earlier cone of this caster, so each caster has at most one sweeping cone.
            CONES.removeIf(cone -> cone.owner.entity == caster);
            // The cone keeps its own reference to the Active record, so tickCones can keep hitting
            // after DualDragon.end below; it stops only on death, a level change or
            // roarDurationTicks.
            CONES.add(new Cone(level, active, level.getGameTime(), scale));
            var d = cfg().IronShadow;
            Vec3 eyes = caster.getEyePosition();
            fx(level, eyes, new DualDragonFxPacket(5, caster.getId(), -1, eyes, caster.getLookAngle(),
                    new Vec3(d.roarConeAngle, 0, 0), Math.max(1, d.roarDurationTicks), (float) d.roarLength,
                    caster.getRandom().nextLong()));
            level.playSound(null, eyes.x, eyes.y, eyes.z, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.8F, 0.6F);
            level.playSound(null, eyes.x, eyes.y, eyes.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.2F, 0.6F);
            level.playSound(null, eyes.x, eyes.y, eyes.z, SoundEvents.ANVIL_PLACE, SoundSource.PLAYERS, 1.0F, 0.5F);
        }
        // Runs in both branches, after the roar has either hit or been registered.
        DualDragon.end(caster, true);
    }

    /** Lightning-Flame: fire roar with a delayed lightning follow-up hit. */
    private static void flameRoar(ServerLevel level, Caster c) {
        var d = cfg().LightningFlame;
        LivingEntity caster = c.entity();
        // The roar starts slightly below the eyes. A range below 1 is raised to 1, and the clip
        // against block colliders, ignoring fluids, shortens the beam at the first wall.
        Vec3 start = caster.getEyePosition().add(0, -0.15, 0);
        Vec3 dir = caster.getLookAngle().normalize();
        Vec3 reach = start.add(dir.scale(Math.max(1, d.roarRange)));
        BlockHitResult wall = level.clip(new ClipContext(start, reach, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 end = wall.getType() == HitResult.Type.MISS ? reach : wall.getLocation();
        double radius = Math.max(0.2, d.roarRadius);
        // Damage is clamped to at least 0 before halving. Example: roarDamage 30 gives 15 fire now
        // and 15 lightning later, each then multiplied by the Caster scale.
        float half = Math.max(0F, d.roarDamage) * 0.5F;
        // Half the damage lands as fire now, the other half as lightning after the delay.
        List<LivingEntity> hit = DragonSlayerKit.along(level, caster, start, end, radius);
        for (LivingEntity e : hit) {
            c.hurt(e, TensuraDamageTypes.FIRE_ELEMENTAL, half);
            // Burning is applied only to targets still alive after the fire half.
            if (d.roarBurnSeconds > 0 && e.isAlive()) e.igniteForSeconds(d.roarBurnSeconds);
            DragonSlayerKit.push(e, dir, d.roarKnockback);
        }
        // One seed serves the main roar effect and, offset by entity id, each follow-up effect.
        long seed = caster.getRandom().nextLong();
        // The closure captures this hit list, so the lightning half strikes exactly the entities
        // the fire half found, wherever they are by then.
        later(level, Math.max(0, d.roarSecondHitDelay), () -> {
            for (LivingEntity e : hit) {
                // Entities that died or changed level in the meantime are skipped.
                if (!e.isAlive() || e.level() != level) continue;
                c.hurt(e, TensuraDamageTypes.LIGHTNING_ELEMENTAL, half);
                Vec3 at = e.getBoundingBox().getCenter();
                fx(level, at, new DualDragonFxPacket(4, caster.getId(), e.getId(), at, dir, at, 0, 1.4F, seed + e.getId()));
            }
            level.playSound(null, end.x, end.y, end.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1.6F, 1.2F);
        });
        fx(level, start, new DualDragonFxPacket(3, caster.getId(), -1, start, end, dir, 22, (float) radius, seed));
        level.playSound(null, start.x, start.y, start.z, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 2.0F, 1.0F);
        level.playSound(null, start.x, start.y, start.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 2.0F, 0.5F);
        level.playSound(null, start.x, start.y, start.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.6F, 0.8F);
        level.playSound(null, end.x, end.y, end.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.4F, 1.1F);
    }

    // ---------- Iron-Shadow: procs and dash ----------

    private static final class Cone {
        final ServerLevel level;
        final DualDragon.Active owner;
        final long since;
        final float scale;
        /**
         * Ids of entities this cone already damaged. The cone is re-evaluated every tick, and this
         * set limits each enemy to one hit per cone.
         */
        final Set<Integer> struck = new HashSet<>();

        Cone(ServerLevel level, DualDragon.Active owner, long since, float scale) {
            this.level = level;
            this.owner = owner;
            this.since = since;
            this.scale = scale;
        }
    }

    private static final List<Cone> CONES = new ArrayList<>();

    /** Iron-Shadow: a delayed darkness spike under the target. */
    public static void spike(LivingEntity caster, LivingEntity target) {
        // Client-side calls are ignored.
        if (!(caster.level() instanceof ServerLevel level)) return;
        DualDragon.Active active = DualDragon.active(caster);
        if (active == null || active.mode != DualDragon.Mode.IRON_SHADOW) return;
        var d = cfg().IronShadow;
        // Damage and scale are fixed when the spike is scheduled, not when it lands.
        float dmg = d.spikeDamage * active.scale();
        long seed = level.getGameTime() * 41L + target.getId();
        // The effect is placed at the target's position now, but the delayed damage hits the
        // target wherever it has moved.
        Vec3 at = target.position();
        int delay = Math.max(0, d.spikeDelayTicks);
        fx(level, at, new DualDragonFxPacket(6, caster.getId(), target.getId(), at, at, at,
                delay, target.getBbHeight(), seed));
        later(level, delay, () -> {
            // The spike fizzles if the target died or left the level, or if the caster died.
            if (!target.isAlive() || target.level() != level || !caster.isAlive()) return;
            active.hurt(target, TensuraDamageTypes.DARKNESS_ELEMENTAL, dmg);
            if (DragonSlayerKit.carriable(target)) {
                // Only carriable targets get a 0.35 upward push; hurtMarked makes the server send
                // the new velocity to clients.
                target.push(0, 0.35, 0);
                target.hurtMarked = true;
            }
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.POINTED_DRIPSTONE_LAND, SoundSource.PLAYERS, 1.2F, 0.6F);
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.SCULK_BLOCK_BREAK, SoundSource.PLAYERS, 1.0F, 0.6F);
        });
    }

    /** Dash for a sneaking player while Iron-Shadow is active. Returns true if it fired. */
    public static boolean dash(LivingEntity caster) {
        // Requires a server-side Player who is sneaking, in Iron-Shadow form, and whose dash is
        // ready.
        if (!(caster.level() instanceof ServerLevel level)
                || !(caster instanceof Player) || !caster.isShiftKeyDown()
                || !DualDragon.isActive(caster, DualDragon.Mode.IRON_SHADOW)
                || !DualDragon.dashReady(caster)) return false;
        Vec3 look = caster.getLookAngle();
        // Only the horizontal part of the look is used, so the dash stays level.
        Vec3 facing = new Vec3(look.x, 0, look.z);
        // Looking almost straight up or down leaves no horizontal direction; the method returns
        // false without spending the dash.
        if (facing.lengthSqr() < 1.0E-4) return false;
        Vec3 start = caster.position();
        Vec3 end = DragonSlayerKit.dashEnd(level, caster, facing.normalize(), Math.max(0, cfg().IronShadow.dashDistance));
        // A move under 0.5 blocks (0.25 squared) counts as blocked and also leaves the dash
        // unspent.
        if (end.distanceToSqr(start) < 0.25) return false;
        // The dash is marked used only after every check has passed.
        DualDragon.dashUsed(caster);
        if (caster instanceof ServerPlayer sp) {
            // Server players are moved through their connection with their current rotation kept.
            sp.connection.teleport(end.x, end.y, end.z, sp.getYRot(), sp.getXRot());
        } else {
            caster.teleportTo(end.x, end.y, end.z);
        }
        // Leaves a small forward velocity of 0.3 after the teleport; hurtMarked pushes it to
        // clients.
        caster.setDeltaMovement(facing.normalize().scale(0.3));
        caster.hurtMarked = true;
        DragonSlayerKit.noFall(caster, 30);
        fx(level, start, new DualDragonFxPacket(7, caster.getId(), -1, start, end, end, 0,
                caster.getBbHeight(), level.getGameTime() * 7L + caster.getId()));
        level.playSound(null, start.x, start.y, start.z, SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.0F, 0.6F);
        level.playSound(null, end.x, end.y, end.z, SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.0F, 0.6F);
        return true;
    }

    // ---------- Unison Raid ----------

    private record Mark(LivingEntity caster, boolean white, long time, Magic magic,
                        ManasSkillInstance instance, int mode) {}

    /**
     * Roar hits waiting for a partner, keyed by target entity id and pruned on each hit and in
     * tickAll.
     */
    private static final Map<Integer, List<Mark>> MARKS = new HashMap<>();
    /** Per-pairing cooldown, keyed by the sorted caster-uuid pair. */
    private static final Map<String, Long> PAIRS = new HashMap<>();
    /** Reentrancy latch: hits dealt by the fang must not re-trigger the combo. */
    private static boolean unisonRunning;

    /**
     * Called for damage on a target. When a white and a shadow roar from two friendly players meet
     * on the same target within the unison window, and that pair is off cooldown, it triggers the
     * Flash Fang.
     */
    public static void roarHit(LivingEntity target, DamageSource source) {
        // Skips hits dealt while fang is applying damage, so the fang cannot chain into another
        // fang.
        if (unisonRunning) return;
        if (!(target.level() instanceof ServerLevel level)) return;
        // Only player-caused hits count, and hitting oneself is ignored.
        if (!(source.getEntity() instanceof Player caster) || caster == target) return;
        ManasSkillInstance instance = DualDragon.abilityOf(source);
        boolean white = DualDragon.whiteRoar(instance), black = DualDragon.shadowRoar(instance);
        if (!white && !black) return;
        if (!(instance.getSkill() instanceof Magic magic)) return;
        long now = level.getGameTime();
        // The window in ticks is seconds times 20, at least 1. Example: 1.5 seconds gives 30
        // ticks.
        long expire = Math.max(1, (long) (cfg().FlashFang.unisonWindowSeconds * 20));
        List<Mark> marks = MARKS.computeIfAbsent(target.getId(), id -> new ArrayList<>());
        // Removes expired marks, marks of dead casters, and this caster's own earlier mark of the
        // same colour, so a repeat roar replaces its mark instead of stacking.
        marks.removeIf(m -> now - m.time > expire || !m.caster.isAlive()
                || (m.caster == caster && m.white == white));
        Mark partner = null;
        // Takes the first mark that has the opposite colour, comes from another caster in the same
        // level who is friendly, and whose pairing has no active cooldown.
        for (Mark m : marks) {
            if (m.white == white || m.caster == caster || m.caster.level() != level
                    || !DualDragon.friendly(caster, m.caster)) continue;
            String key = pairKey(caster.getUUID(), m.caster.getUUID());
            Long ready = PAIRS.get(key);
            if (ready == null || ready <= now) { partner = m; break; }
        }
        // With no partner, this hit becomes a mark and waits.
        if (partner == null) {
            marks.add(new Mark(caster, white, now, magic, instance, DualDragon.abilityMode(source)));
            return;
        }
        // The cooldown is stored as the game tick when the pair may fire again. Example:
        // unisonCooldown 10 gives now plus 200.
        PAIRS.put(pairKey(caster.getUUID(), partner.caster.getUUID()),
                now + Math.max(0, cfg().FlashFang.unisonCooldown) * 20L);
        if (partner.caster instanceof Player) {
            DragonSlayerAdvancements.award(caster, "unison_raid");
            DragonSlayerAdvancements.award(partner.caster, "unison_raid");
        }
        // All marks on the target are consumed by the combo.
        MARKS.remove(target.getId());
        float ms = cfg().General.masteredDamageMultiplier;
        Caster mine = new Caster(caster, magic, instance, DualDragon.abilityMode(source),
                DragonSlayerKit.mastered(instance, caster, ms));
        Caster theirs = new Caster(partner.caster, partner.magic, partner.instance, partner.mode,
                DragonSlayerKit.mastered(partner.instance, partner.caster, ms));
        // Sides are assigned by roar colour, so fang always receives the white caster first,
        // whichever of the two hit last.
        Caster whiteSide = white ? mine : theirs, shadowSide = white ? theirs : mine;
        // Runs a tick later, outside the current damage call. The fallback point is the target's
        // centre at this moment.
        later(level, 1, () -> fang(level, whiteSide, shadowSide, target,
                target.getBoundingBox().getCenter(), 1.0F));
    }

    private static String pairKey(UUID a, UUID b) {
        // The two UUIDs are ordered before joining, so either caster order gives the same key.
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    // ---------- Solo Flash Fang ----------

    /**
     * Flash Fang without a partner: the caster fills both sides, aimed at the looked-at
     * target or else the block hit (or the end of the range). {@code share} scales the damage.
     */
    public static void soloFang(ServerLevel level, HolyShadowDragonFlashFangMagic magic,
                                ManasSkillInstance instance, LivingEntity caster, int mode) {
        var d = cfg().FlashFang;
        float scale = DragonSlayerKit.mastered(instance, caster, cfg().General.masteredDamageMultiplier);
        Caster c = new Caster(caster, magic, instance, mode, scale);
        double range = Math.max(1, d.soloRange);
        // With no looked-at entity, the point is the first block hit along the look, or the end of
        // the range if nothing is hit.
        LivingEntity target = DragonSlayerKit.lookTarget(caster, range);
        Vec3 point;
        if (target != null) {
            point = target.getBoundingBox().getCenter();
        } else {
            Vec3 start = caster.getEyePosition();
            Vec3 reach = start.add(caster.getLookAngle().scale(range));
            BlockHitResult wall = level.clip(new ClipContext(start, reach, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            point = wall.getType() == HitResult.Type.MISS ? reach : wall.getLocation();
        }
        // Passing the same Caster as both sides makes one caster deal both the light/holy and the
        // darkness halves.
        fang(level, c, c, target, point, Math.max(0F, d.soloDamageShare));
    }

    /**
     * The Flash Fang: beams from both casters converge on the target; once the beam time
     * has passed, the target and every enemy within the blast radius take half light/holy
     * and half darkness damage. The blast follows the target if it is still alive in the
     * same level, otherwise it lands on {@code point}. {@code share} scales the damage.
     */
    private static void fang(ServerLevel level, Caster white, Caster shadow, @Nullable LivingEntity target,
                             Vec3 point, float share) {
        var d = cfg().FlashFang;
        LivingEntity wCaster = white.entity(), sCaster = shadow.entity();
        // The beam lasts at least 1 tick, and the blast is queued to land after it.
        int beam = Math.max(1, d.beamTicks);
        Vec3 wFrom = wCaster.getEyePosition().add(0, -0.15, 0);
        Vec3 sFrom = sCaster.getEyePosition().add(0, -0.15, 0);
        // The seed mixes game time and both caster ids. The blast effect later uses seed plus 1.
        long seed = level.getGameTime() * 977L + wCaster.getId() * 31L + sCaster.getId();
        fx(level, point, new DualDragonFxPacket(8, wCaster.getId(),
                target == null ? -1 : target.getId(), wFrom, sFrom, point, beam, (float) d.blastRadius, seed));
        level.playSound(null, wFrom.x, wFrom.y, wFrom.z, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.8F, 1.3F);
        level.playSound(null, sFrom.x, sFrom.y, sFrom.z, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.8F, 0.7F);
        level.playSound(null, point.x, point.y, point.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.6F, 1.2F);
        later(level, beam, () -> {
            Vec3 impact = target != null && target.isAlive() && target.level() == level
                    ? target.getBoundingBox().getCenter() : point;
            double radius = Math.max(0.5, d.blastRadius);
            // The latch is raised around all fang damage so roarHit ignores these hits; finally
            // lowers it even if a damage call throws.
            unisonRunning = true;
            try {
                if (target != null && target.isAlive() && target.level() == level) {
                    // The direct beam hit also goes only to a living target in this level.
                    // Example: beamDamage 40 and share 0.5 give 10 per side.
                    float beamBase = Math.max(0F, d.beamDamage) * share * 0.5F;
                    white.hurt(target, holy(target), beamBase);
                    shadow.hurt(target, TensuraDamageTypes.DARKNESS_ELEMENTAL, beamBase);
                }
                float blastBase = Math.max(0F, d.blastDamage) * share * 0.5F;
                // Gathers candidates from a box 2 blocks larger than the radius, then inside()
                // does the exact test. Only entities that are enemies of both casters qualify, and
                // a target already hit by the beam can also take the blast.
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(impact, impact).inflate(radius + 2.0),
                        ent -> DragonSlayerKit.enemy(wCaster, ent) && DragonSlayerKit.enemy(sCaster, ent))) {
                    if (!DragonSlayerKit.inside(e, impact, radius)) continue;
                    white.hurt(e, holy(e), blastBase);
                    shadow.hurt(e, TensuraDamageTypes.DARKNESS_ELEMENTAL, blastBase);
                    DragonSlayerKit.pushFrom(e, impact, d.blastKnockback);
                }
            } finally {
                unisonRunning = false;
            }
            fx(level, impact, new DualDragonFxPacket(9, wCaster.getId(), sCaster.getId(),
                    impact, impact, impact, 0, (float) radius, seed + 1));
            level.playSound(null, impact.x, impact.y, impact.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2.2F, 0.8F);
            level.playSound(null, impact.x, impact.y, impact.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.4F, 1.1F);
            level.playSound(null, impact.x, impact.y, impact.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.6F, 0.8F);
        });
    }

    /** Holy damage against dark-aligned targets, light damage against the rest. */
    private static ResourceKey<DamageType> holy(LivingEntity target) {
        // The choice is made per entity, so one blast can deal holy damage to some targets and
        // light damage to others.
        return LuminMagic.dark(target) ? TensuraDamageTypes.HOLY_DAMAGE : TensuraDamageTypes.LIGHT_ELEMENTAL;
    }

    // ---------- tick ----------

    public static void tickAll(MinecraftServer server) {
        // Due actions run before cones are advanced.
        tickPending(server);
        tickCones(server);
        // Every 200 ticks, expired marks, empty mark lists and elapsed pair cooldowns are swept.
        // This covers targets that are never hit again and so never get pruned in roarHit.
        if (server.getTickCount() % 200 == 0) {
            long now = server.overworld().getGameTime();
            long expire = Math.max(1, (long) (cfg().FlashFang.unisonWindowSeconds * 20));
            MARKS.values().forEach(list -> list.removeIf(m -> now - m.time > expire));
            MARKS.values().removeIf(List::isEmpty);
            PAIRS.values().removeIf(ready -> ready <= now);
        }
    }

    private static void tickPending(MinecraftServer server) {
        if (PENDING.isEmpty()) return;
        // Due entries are collected first and run only after iteration. An action that calls later
        // therefore adds to PENDING without disturbing the iterator, and its new entry waits for a
        // following tick.
        List<Pending> due = new ArrayList<>();
        Iterator<Pending> it = PENDING.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            // Entries of another server, or not yet due, stay queued.
            if (p.level().getServer() != server || p.level().getGameTime() < p.due()) continue;
            due.add(p);
            it.remove();
        }
        for (Pending p : due) p.action().run();
    }

    private static void tickCones(MinecraftServer server) {
        if (CONES.isEmpty()) return;
        var d = cfg().IronShadow;
        Iterator<Cone> it = CONES.iterator();
        while (it.hasNext()) {
            Cone cone = it.next();
            if (cone.level.getServer() != server) continue;
            LivingEntity caster = cone.owner.entity;
            long age = cone.level.getGameTime() - cone.since;
            // A cone ends when its caster dies, leaves the cone's level, or its age reaches
            // roarDurationTicks (at least 1).
            if (!caster.isAlive() || caster.level() != cone.level || age >= Math.max(1, d.roarDurationTicks)) {
                it.remove();
                continue;
            }
            // A chain sound plays every 6 ticks of the cone's life, starting at age 0.
            if (age % 6 == 0) {
                cone.level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                        SoundEvents.CHAIN_BREAK, SoundSource.PLAYERS, 1.0F, 0.5F);
            }
            // The cone is rebuilt from the caster's current eyes and look each tick, so it sweeps
            // as the caster turns.
            Vec3 dir = caster.getLookAngle().normalize();
            Vec3 from = caster.getEyePosition().add(0, -0.15, 0);
            double length = Math.max(1, d.roarLength);
            // Each hit is split into equal earth and darkness halves, scaled by the mastery scale
            // captured at cast time.
            float half = Math.max(0F, d.roarDamage) * cone.scale * 0.5F;
            for (LivingEntity e : cone.level.getEntitiesOfClass(LivingEntity.class, new AABB(from, from).inflate(length + 2.0),
                    ent -> DragonSlayerKit.enemy(caster, ent))) {
                // Entities already struck by this cone are skipped, even if they remain inside it.
                if (cone.struck.contains(e.getId())) continue;
                if (!DragonSlayerKit.inCone(e, from, dir, length, d.roarConeAngle)) continue;
                cone.struck.add(e.getId());
                cone.owner.hurt(e, TensuraDamageTypes.EARTH_ELEMENTAL, half);
                cone.owner.hurt(e, TensuraDamageTypes.DARKNESS_ELEMENTAL, half);
                DragonSlayerKit.push(e, dir, d.roarKnockback);
            }
        }
    }

    /**
     * Empties every static collection and lowers the latch. Queued actions are dropped without
     * running, and active cones stop.
     */
    public static void clear() {
        PENDING.clear();
        CONES.clear();
        MARKS.clear();
        PAIRS.clear();
        unisonRunning = false;
    }
}
