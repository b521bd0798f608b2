/*
 * Turns each subordinate's life data into gameplay numbers: work and learning multipliers, a
 * per-owner morale factor, and transient attack-damage and movement-speed modifiers. The
 * multipliers add mood, trait, personality and condition-severity terms onto 1.0 and clamp the sum
 * to configured bounds. Morale comes from mood samples recorded by sample, pruned whenever they
 * are read, and averaged per owner or pooled across a nation's members, with the resulting factor
 * cached per owner. refreshCombat sets the two attribute modifiers and clearCombat zeroes them.
 * Both static maps are emptied when the server stops.
 */
package com.github.ixrotro.trnightmare.feature.life;

import com.github.ixrotro.trnightmare.config.mechanic.SubordinateLifeConfig;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;

/** The gameplay consequences of how subordinates are doing: the work/learning multipliers,
 * a {@link Nation}'s collective morale averaged from its subjects' mood samples,
 * and combat attribute modifiers. */
@EventBusSubscriber(modid = "trnightmare")
public final class LifeEffects {

    private LifeEffects() {}

    private static SubordinateLifeConfig.Effects cfg() {
        return SubordinateLife.config().effects;
    }

    /**
     * A condition the subject does not have counts as severity 0, so every severity-weighted term
     * drops out instead of needing its own check.
     */
    private static float severity(LifeData d, Condition c) {
        LifeData.ActiveCondition a = d.condition(c);
        return a == null ? 0f : a.severity();
    }

    /** Work multiplier for a subject, clamped to the configured bounds. */
    public static float workMultiplier(LivingEntity entity) {
        LifeData d = SubordinateLife.get(entity);
        // Untracked entities and a disabled feature both get the neutral 1.0.
        if (d == null || !SubordinateLife.config().enabled) return 1f;
        SubordinateLifeConfig.Effects e = cfg();
        // Mood is scaled by 1/100 before weighting: a mood of 50 with a weight of 0.4 starts m at
        // 1.2.
        double m = 1.0 + (d.mood() / 100.0) * e.workMoodWeight;
        // Traits, personality and these conditions only count for non-beasts; STRESSED and CONTENT
        // below apply to beasts as well.
        if (!d.beast()) {
            if (d.has(LifeTrait.HARDWORKING)) m += e.workHardworking;
            if (d.personality() == Personality.LAZY) m += e.workLazy;
            m += severity(d, Condition.INSPIRED) * e.workInspired;
            m += severity(d, Condition.BROKEN) * e.workBroken;
            m += severity(d, Condition.GRIEVING) * e.workGrieving;
            m += severity(d, Condition.HOMESICK) * e.workHomesick;
        }
        m += severity(d, Condition.STRESSED) * e.workStressed;
        if (d.has(Condition.CONTENT)) m += e.workContent;
        return (float) Mth.clamp(m, e.workMinimum, e.workMaximum);
    }

    /** Learning-progress multiplier for a non-beast subject. */
    public static double learningMultiplier(LivingEntity entity) {
        LifeData d = SubordinateLife.get(entity);
        // Beasts are excluded outright and always learn at 1.0.
        if (d == null || d.beast() || !SubordinateLife.config().enabled) return 1.0;
        SubordinateLifeConfig.Effects e = cfg();
        double m = 1.0 + (d.mood() / 100.0) * e.learnMoodWeight;
        if (d.has(LifeTrait.GENIUS)) m += e.learnGenius;
        if (d.has(LifeTrait.BOOKWORM)) {
            m += e.learnBookworm;
            // The OBSESSED bonus is only reachable through BOOKWORM; an obsessed subject without
            // that trait gains nothing here.
            if (d.has(Condition.OBSESSED)) m += e.learnObsessed;
        }
        m += severity(d, Condition.INSPIRED) * e.learnInspired;
        m += severity(d, Condition.STRESSED) * e.learnStressed;
        m += severity(d, Condition.BROKEN) * e.learnBroken;
        // The romance bonus is added before the clamp, so it cannot push the result past
        // learnMaximum.
        m += LifeRomance.learningBonus(entity, d);
        return Mth.clamp(m, e.learnMinimum, e.learnMaximum);
    }

    // --- Collective nation morale ---

    private static final long SAMPLE_TICKS = 2400;   // samples expire after 2 minutes
    /**
     * How long, in game ticks, a computed morale factor is reused before it is recalculated.
     */
    private static final long CACHE_TICKS = 100;
    /**
     * Owner id to subject id to that subject's latest sample, so each subject has at most one
     * sample per owner and each new sample replaces the old one.
     */
    private static final Map<UUID, Map<UUID, Sample>> MOODS = new HashMap<>();
    /**
     * Owner id to the last computed morale factor and the game time it was computed at.
     */
    private static final Map<UUID, Cached> FACTORS = new HashMap<>();

    private record Sample(float mood, long time) {}

    private record Cached(float factor, long time) {}

    static void sample(LivingEntity entity, LifeData d) {
        UUID owner = SubordinateLife.ownerId(entity);
        // Subjects without an owner have nowhere to be pooled, so no sample is kept.
        if (owner == null) return;
        MOODS.computeIfAbsent(owner, o -> new HashMap<>())
                .put(entity.getUUID(), new Sample(d.mood(), entity.level().getGameTime()));
    }

    static void forget(LivingEntity entity) {
        // Every owner's bucket is scanned because the entity's current owner may not be the one it
        // was sampled under.
        for (Map<UUID, Sample> bucket : MOODS.values()) bucket.remove(entity.getUUID());
    }

    /** Mood-derived factor for an owner: the collective mood of the owner's nation (or of the
     *  owner's own subjects when not in a nation), scaled by the configured weight and cached
     *  briefly. 1.0 when neutral. */
    public static float nationMoraleFactor(@Nullable ServerPlayer owner) {
        if (owner == null || !SubordinateLife.config().enabled || cfg().nationMoodWeight == 0) {
            return 1f;
        }
        MinecraftServer server = owner.getServer();
        long now = server.overworld().getGameTime();
        Cached cached = FACTORS.get(owner.getUUID());
        // The cache holds only while now is at or after the stored time and under 100 ticks past
        // it; a stored time in the future forces a recompute.
        if (cached != null && now >= cached.time && now - cached.time < CACHE_TICKS) {
            return cached.factor;
        }
        Nation nation = NationService.data(server).nationOf(owner.getUUID());
        // With a nation, every sample from every member is pooled, so an owner with many subjects
        // weighs more than one with few.
        float mood = nation != null ? averageNation(nation, now) : average(owner.getUUID(), now, null);
        // The average is clamped to [-1, 1] after scaling: mood 50 with weight 0.2 gives 1.1,
        // while any mood at or below -100 bottoms out at 1 - weight.
        float factor = (float) (1.0 + Mth.clamp(mood / 100.0, -1.0, 1.0) * cfg().nationMoodWeight);
        FACTORS.put(owner.getUUID(), new Cached(factor, now));
        return factor;
    }

    /** The collective mood of one owner's subjects. */
    public static float averageMood(UUID owner, long now) {
        return average(owner, now, null);
    }

    private static float averageNation(Nation nation, long now) {
        // Shared accumulator that average adds each member's raw sum and count into.
        float[] acc = new float[2]; // sum, count
        for (UUID owner : nation.members().keySet()) average(owner, now, acc);
        // No live samples anywhere yields mood 0, which makes the factor exactly 1.0.
        return acc[1] <= 0 ? 0f : acc[0] / acc[1];
    }

    private static float average(UUID owner, long now, @Nullable float[] acc) {
        Map<UUID, Sample> bucket = MOODS.get(owner);
        float sum = 0;
        int count = 0;
        if (bucket != null) {
            // Reading prunes in place: samples older than SAMPLE_TICKS or stamped after now are
            // removed from MOODS for good.
            bucket.values().removeIf(s -> now < s.time || now - s.time > SAMPLE_TICKS);
            for (Sample s : bucket.values()) { sum += s.mood; count++; }
        }
        // Raw sum and count rather than the average are passed out so the nation total is a true
        // mean over all samples.
        if (acc != null) { acc[0] += sum; acc[1] += count; }
        return count == 0 ? 0f : sum / count;
    }

    // --- Combat attitude (attack-damage + speed modifiers) ---

    private static final ResourceLocation DAMAGE_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "life_damage");
    private static final ResourceLocation SPEED_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "life_speed");

    static void refreshCombat(LivingEntity entity, LifeData d) {
        SubordinateLifeConfig.Effects e = cfg();
        long now = entity.level().getGameTime();
        double dmg = 0;
        double spd = 0;
        if (d.beast()) {
            // Beasts only shift damage at strong moods: 60 or above adds the bonus, -60 or below
            // subtracts the same amount.
            if (d.mood() >= 60) {
                dmg += e.combatBeastMoodDamage;
            } else if (d.mood() <= -60) {
                dmg -= e.combatBeastMoodDamage;
            }
            if (d.has(Condition.TRAUMATIZED)) spd += e.combatTraumatizedSpeed;
        } else {
            if (d.has(Condition.INSPIRED)) {
                dmg += e.combatInspiredDamage;
                spd += e.combatInspiredSpeed;
            }
            if (d.has(LifeTrait.BATTLE_HUNGRY)) {
                // The battle-hungry damage bonus needs mood 50 or more, while the obsessed bonus
                // ignores mood.
                if (d.mood() >= 50) dmg += e.combatBattleHungryDamage;
                if (d.has(Condition.OBSESSED)) dmg += e.combatObsessedDamage;
            }
            if (d.has(Condition.BROKEN)) {
                dmg += e.combatBrokenDamage;
                spd += e.combatBrokenSpeed;
            }
            if (d.has(Condition.TRAUMATIZED)) spd += e.combatTraumatizedSpeed;
            if (d.drama().berserk(now)) dmg += SubordinateLife.config().consequences.berserkDamage;
        }
        // Totals are clamped before applying; with ADD_MULTIPLIED_BASE an amount of 0.3 adds 30%
        // of the attribute's base value.
        apply(entity, Attributes.ATTACK_DAMAGE, DAMAGE_ID, Mth.clamp(dmg, -0.5, 1.0));
        apply(entity, Attributes.MOVEMENT_SPEED, SPEED_ID, Mth.clamp(spd, -0.4, 0.3));
    }

    static void clearCombat(LivingEntity entity) {
        apply(entity, Attributes.ATTACK_DAMAGE, DAMAGE_ID, 0);
        apply(entity, Attributes.MOVEMENT_SPEED, SPEED_ID, 0);
    }

    private static void apply(LivingEntity entity, Holder<Attribute> attr,
                              ResourceLocation id, double amount) {
        AttributeInstance inst = entity.getAttribute(attr);
        if (inst == null) return;
        // A near-zero amount removes the modifier, which is how clearCombat resets both
        // attributes.
        if (Math.abs(amount) < 0.001) {
            inst.removeModifier(id);
            return;
        }
        AttributeModifier cur = inst.getModifier(id);
        // An unchanged amount returns early so repeated refreshes do not rewrite the modifier.
        if (cur != null && Math.abs(cur.amount() - amount) < 0.001) return;
        // The modifier is transient, so it is not written with the entity and must be rebuilt by
        // refreshCombat.
        inst.addOrUpdateTransientModifier(new AttributeModifier(id, amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    /** A traumatized subject attacked by someone sometimes flees instead of retaliating,
     *  unless it is currently berserk. */
    static void maybeFlee(LivingEntity entity, LifeData d, @Nullable Entity attacker) {
        float trauma = severity(d, Condition.TRAUMATIZED);
        // Fleeing needs a known attacker, some trauma and a mob that can pathfind.
        if (trauma <= 0 || attacker == null || !(entity instanceof PathfinderMob mob)) return;
        if (d.drama().berserk(entity.level().getGameTime())) return;
        // The flee chance scales with severity: combatFleeChance 0.5 and trauma 0.6 flee when the
        // roll is below 0.3.
        if (entity.getRandom().nextFloat() >= cfg().combatFleeChance * trauma) return;
        // Looks for a spot up to 12 blocks horizontally and 6 vertically away from the attacker;
        // if none is found the mob stays and nothing else changes.
        Vec3 away = DefaultRandomPos.getPosAway(mob, 12, 6, attacker.position());
        if (away != null) {
            // The target is cleared first so the mob does not turn back to attack while moving
            // away at speed 1.3.
            mob.setTarget(null);
            mob.getNavigation().moveTo(away.x, away.y, away.z, 1.3);
            LifeConsequences.emote(entity, 3);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The static maps outlive any one server, so clearing them stops samples and cached
        // factors carrying over to the next server started in the same process.
        MOODS.clear();
        FACTORS.clear();
    }
}
