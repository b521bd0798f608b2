/*
 * Keeps each user's burning road in static maps keyed by UUID and keeps Sun Chariot charges in the
 * skill instance's tag. tick must run every server tick: it refills charges, lays a segment every
 * SPACING blocks while the user is in combat and moving, drops expired segments and, on game times
 * divisible by ten, applies road effects. chariot spends a charge and extends the road-until time
 * so the dash counts as moving. It then schedules one push-and-hit step per dash tick. Road state
 * lives only in memory, so clear and clearAll drop it.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.deliverer;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.SoulAllies;
import com.github.ixrotro.trnightmare.ability.skill.unique.chromas.ChromasCombat;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.config.ability.skill.DelivererConfig;
import com.github.ixrotro.trnightmare.network.play2client.DelivererFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Deliverer's Sun Chariot dash and the burning road the user leaves behind while moving in combat.
 */
public final class DelivererRoad {

    private static final String TAG_COMBAT_AT = "DelivererCombatAt";
    private static final String TAG_ROAD_UNTIL = "DelivererRoadUntil";
    private static final String TAG_ROAD_TICKS = "DelivererRoadTicks";
    private static final String TAG_CHARGES = "DelivererChariotCharges";
    private static final String TAG_CHARGE_AT = "DelivererChariotAt";
    private static final int COMBAT_TICKS = 200;          // ten seconds on 20 TPS
    /**
     * When a user's road passes this count, the oldest segment is dropped.
     */
    private static final int MAX_SEGMENTS = 64;
    /**
     * Minimum distance the user must move from the last anchor before a new segment is laid.
     */
    private static final double SPACING = 1.5;
    /**
     * Radius around each segment point that counts as standing on the road.
     */
    private static final double REACH = 1.6;
    private static final int ROAD_COLOR = 0xE8862A;

    /**
     * A road point and the game time at which it expires.
     */
    private record Segment(Vec3 at, long until) {}

    private static final Map<UUID, List<Segment>> ROADS = new HashMap<>();
    /**
     * The position where each user's last segment was laid, used as the start of the next one.
     */
    private static final Map<UUID, Vec3> LAST = new HashMap<>();

    private DelivererRoad() {}

    private static DelivererConfig cfg() {
        return DelivererConfig.get();
    }

    /** Mark combat for the road-builder. */
    public static void markCombat(ManasSkillInstance instance, LivingEntity user) {
        instance.getOrCreateTag().putLong(TAG_COMBAT_AT, DelivererCombat.now(user));
    }

    /**
     * Per-tick upkeep, server side: recharge the chariot, build the road while combat was recent and
     * the user is moving, expire old segments and burn the road every ten ticks.
     */
    public static void tick(ManasSkillInstance instance, LivingEntity user) {
        long now = DelivererCombat.now(user);
        CompoundTag tag = instance.getOrCreateTag();
        recharge(tag, now);

        boolean form = DelivererCombat.formActive(instance, user);
        // An active form always counts as combat; otherwise markCombat must have run within the
        // last 200 ticks.
        boolean inCombat = form || (tag.contains(TAG_COMBAT_AT) && now - tag.getLong(TAG_COMBAT_AT) <= COMBAT_TICKS);
        boolean moving = user.isSprinting() || tag.getLong(TAG_ROAD_UNTIL) > now;   // includes the chariot dash
        UUID id = user.getUUID();

        Vec3 here = user.position();
        Vec3 prev = LAST.get(id);
        // Stopping or leaving combat drops the anchor, so the next road starts at the new position
        // instead of bridging the gap.
        if (!inCombat || !moving) {
            LAST.remove(id);
        } else if (prev == null) {
            LAST.put(id, here);
        } else if (prev.distanceTo(here) >= SPACING) {
            // roadSeconds of 3 gives 60 ticks of life; zero or less clamps to 20 ticks.
            int life = Math.max(1, cfg().roadSeconds) * 20;
            List<Segment> segments = ROADS.computeIfAbsent(id, k -> new ArrayList<>());
            segments.add(new Segment(here, now + life));
            if (segments.size() > MAX_SEGMENTS) segments.remove(0);
            // The effect is drawn from the old anchor to the new point, so the visible trail joins
            // up.
            DelivererFxPacket.send(user, -1, 10, prev, here, 1.0F, life,
                    ROAD_COLOR, 0, user.getRandom().nextLong());
            LAST.put(id, here);
        }

        List<Segment> road = ROADS.get(id);
        if (road == null) return;
        // Expiry runs even while the user stands still, so an idle road fades away.
        road.removeIf(segment -> segment.until() <= now);
        if (road.isEmpty()) {
            ROADS.remove(id);
            return;
        }
        // Burning is keyed to absolute game time, not to ticks since the road began.
        if (now % 10 == 0) burn(instance, user, road, form);
    }

    private static boolean onRoad(List<Segment> road, Vec3 at) {
        for (Segment segment : road) {
            if (segment.at.distanceToSqr(at) <= REACH * REACH) return true;
        }
        return false;
    }

    /** Hit everything on the road: Wind Protection on the user's allies, Black Burn on foes. */
    private static void burn(ManasSkillInstance instance, LivingEntity user, List<Segment> road,
                             boolean form) {
        // One box spanning all segment points, grown by REACH, serves as a coarse entity query;
        // onRoad then tests each entity against every point.
        AABB box = new AABB(road.get(0).at, road.get(0).at);
        for (Segment segment : road) {
            box = box.minmax(new AABB(segment.at, segment.at));
        }
        for (LivingEntity entity : user.level().getEntitiesOfClass(LivingEntity.class, box.inflate(REACH),
                e -> e != user && e.isAlive())) {
            if (!onRoad(road, entity.position())) continue;
            // Allies get 30 ticks of Wind Protection, valid foes 60 ticks of Black Burn, and
            // anyone who is neither is left alone.
            if (SoulAllies.isAlly(user, entity)) {
                entity.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.WIND_PROTECTION), 30, 0), user);
            } else if (ElectromasterWorld.valid(user, entity)) {
                entity.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), 60, 0), user);
            }
        }
        // A user standing on his own road gets wind protection and may gain coreflame from it
        if (!onRoad(road, user.position())) return;
        user.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.WIND_PROTECTION), 30, 0), user);
        // While the form is on, only tier 3 or higher turns road time into coreflame.
        boolean fuels = !form || DelivererCombat.tier(instance) >= 3;
        if (!fuels) return;
        CompoundTag tag = instance.getOrCreateTag();
        // Each burn adds 10: with roadCoreflameTicks 40, every fourth burn spent on the road
        // grants one coreflame. The threshold never drops below 10, and the counter is kept
        // between visits to the road.
        int ticks = tag.getInt(TAG_ROAD_TICKS) + 10;
        if (ticks >= Math.max(10, cfg().roadCoreflameTicks)) {
            ticks = 0;
            DelivererCombat.gainCoreflame(instance, user, 1);
        }
        tag.putInt(TAG_ROAD_TICKS, ticks);
    }

    /** Lazy recharge: a missing charge counts its refill down, then one charge is restored. */
    private static void recharge(CompoundTag tag, long now) {
        // A missing tag starts the user at full charges. With max 2 and 1 held, the first call
        // sets a deadline of rechargeSeconds × 20 ticks ahead, and a later call after that
        // deadline restores one charge and clears it. Several missing charges therefore refill one
        // after another.
        int max = Math.max(1, cfg().chariotCharges);
        if (!tag.contains(TAG_CHARGES)) tag.putInt(TAG_CHARGES, max);
        int have = tag.getInt(TAG_CHARGES);
        if (have >= max) {
            tag.putLong(TAG_CHARGE_AT, 0);
        } else if (tag.getLong(TAG_CHARGE_AT) <= 0) {
            tag.putLong(TAG_CHARGE_AT, now + Math.max(1, cfg().chariotRechargeSeconds) * 20L);
        } else if (tag.getLong(TAG_CHARGE_AT) <= now) {
            tag.putInt(TAG_CHARGES, have + 1);
            tag.putLong(TAG_CHARGE_AT, 0);
        }
    }

    public static void chariot(Skill skill, ManasSkillInstance instance, LivingEntity user) {
        CompoundTag tag = instance.getOrCreateTag();
        recharge(tag, DelivererCombat.now(user));
        // Charges are checked before ready, so an empty press only shows the message, and a failed
        // ready spends nothing.
        if (tag.getInt(TAG_CHARGES) <= 0) {
            DelivererCombat.message(user, "trnightmare.deliverer.no_charges", ChatFormatting.GOLD);
            return;
        }
        if (!DelivererCombat.ready(instance, user, 3)) return;
        DelivererConfig cfg = cfg();
        tag.putInt(TAG_CHARGES, tag.getInt(TAG_CHARGES) - 1);
        instance.markDirty();

        Vec3 dir = user.getLookAngle().normalize();
        Vec3 start = ChromasCombat.center(user);
        int ticks = Math.max(1, cfg.chariotTicks);
        // Damage is fixed at press time and reused by every dash step.
        double damage = DelivererCombat.attack(user) * DelivererCombat.level(instance, user, cfg.chariotMin, cfg.chariotMax);
        // The whole dash counts as moving, so it leaves road
        tag.putLong(TAG_ROAD_UNTIL, DelivererCombat.now(user) + ticks + 4L);
        markCombat(instance, user);
        user.swing(InteractionHand.MAIN_HAND, true);
        DelivererCombat.play(user, SoundEvents.FIRECHARGE_USE, 1.2F, 0.7F);
        DelivererCombat.healForMode(instance, user);

        // Shared by all scheduled steps, so each entity is hit at most once per dash.
        Set<Integer> struck = new HashSet<>();
        for (int i = 0; i < ticks; i++) {
            boolean last = i == ticks - 1;
            DelivererCombat.schedule(user, i, () -> {
                // The direction is taken from the look at press time. hurtMarked makes the new
                // velocity reach the client, and zeroing fallDistance keeps the dash from building
                // fall damage.
                user.setDeltaMovement(dir.scale(cfg.chariotSpeed));
                user.hurtMarked = true;
                user.fallDistance = 0.0F;
                for (LivingEntity entity : user.level().getEntitiesOfClass(LivingEntity.class,
                        user.getBoundingBox().inflate(2.5), e -> ElectromasterWorld.valid(user, e))) {
                    if (struck.add(entity.getId())) DelivererCombat.hit(skill, instance, user, entity, damage, 3);
                }
                // Only the final step sends the trail effect from the dash start to where the user
                // ended.
                if (last) {
                    DelivererFxPacket.send(user, -1, 11, start, ChromasCombat.center(user),
                            1.0F, 14, 0xF2C25A, 0, user.getRandom().nextLong());
                }
            });
        }
        // Mastery is granted on a successful press whether or not any step lands a hit.
        skill.addMasteryPoint(instance, user);
    }

    public static void clear(UUID id) {
        // Dropping the anchor as well means a returning user starts a fresh road.
        ROADS.remove(id);
        LAST.remove(id);
    }

    public static void clearAll() {
        ROADS.clear();
        LAST.clear();
    }
}
