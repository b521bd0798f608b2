/*
 * Static, server-wide service for the Great Tomb spells, timed by a private tick counter that
 * onServerTick advances. Spells add to three shared collections: delayed tasks through schedule,
 * lingering tears through openTear, and armed Goal of All Life seeds, keyed by caster UUID,
 * through armGoal. A later death spell consumes a seed through onDeathSpell, which starts a bell
 * countdown that ends in detonate. Each tick runs due tasks, fades expired seeds and lets tears
 * strike again. canDie, execute and strike give every spell the same kill rule and damage path,
 * and a server stop clears all state and resets the clock.
 */
package com.github.ixrotro.trnightmare.ability.magic.greattomb;

import com.github.ixrotro.trnightmare.ability.magic.dark.DarknessMagic;
import com.github.ixrotro.trnightmare.ability.magic.nuclear.DeathStreakFate;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareGreatTombMagicConfig;
import com.github.ixrotro.trnightmare.feature.combat.DamageCapService;
import com.github.ixrotro.trnightmare.network.play2client.GreatTombFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Shared server-side state of the Great Tomb spells: a tick scheduler, EP-based
 * kill checks, executions and strikes, the lingering Reality Slash tear, and the
 * armed Goal of All Life field. Advanced once per server tick.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class GreatTomb {

    private GreatTomb() {}

    /**
     * due is an absolute clock tick, not a delay.
     */
    private record Scheduled(long due, Runnable run) {}

    /**
     * Keeps the arming magic, instance and mode so detonate can build its damage source as if from
     * the arming cast; expires is an absolute clock tick.
     */
    private record ArmedGoal(GoalOfAllLifeMagic magic, ManasSkillInstance instance,
                             LivingEntity caster, ServerLevel level, long expires, int mode) {}

    /**
     * A lingering line segment that strikes enemies inside it again, at most
     * once per hit delay each, until it expires.
     */
    private static final class Tear {
        final ServerLevel level;
        final LivingEntity caster;
        final Vec3 start;
        final Vec3 end;
        final DamageSource source;
        final float damage;
        final int hitDelay;
        final long expires;
        /**
         * Maps an entity UUID to the earliest clock tick at which this tear may strike that entity
         * again.
         */
        final Map<UUID, Long> hits = new HashMap<>();

        Tear(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end, DamageSource source,
             float damage, int hitDelay, long expires) {
            this.level = level;
            this.caster = caster;
            this.start = start;
            this.end = end;
            this.source = source;
            this.damage = damage;
            this.hitDelay = hitDelay;
            this.expires = expires;
        }
    }

    private static final List<Scheduled> TASKS = new ArrayList<>();
    private static final List<Tear> TEARS = new ArrayList<>();
    private static final Map<UUID, ArmedGoal> GOALS = new HashMap<>();
    /**
     * Counts server ticks since start or the last stop; it is the time base for every due, expires
     * and hit time above.
     */
    private static long clock;

    public static void schedule(int ticksFromNow, Runnable run) {
        // Negative delays clamp to 0. With clock at 100, schedule(0) gives due 100; because
        // onServerTick increments the clock before checking, the task runs on the next tick at
        // 101, never inside the current call.
        TASKS.add(new Scheduled(clock + Math.max(0, ticksFromNow), run));
    }

    public static void fx(ServerLevel level, Vec3 origin, GreatTombFxPacket packet) {
        GreatTombFxPacket.send(level, origin, packet);
    }

    public static double ep(LivingEntity entity) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // An entity without existence storage counts as 0 EP; in canDie that means such a caster
        // never kills outright.
        return existence == null ? 0 : existence.getEP();
    }

    /**
     * Whether the target may be killed outright: never if it endures or is
     * untouchable, not for players or bosses unless allowed, and otherwise only
     * when its EP is below the caster's EP times the ratio.
     */
    public static boolean canDie(LivingEntity caster, LivingEntity target, double epRatio,
                                 boolean killsPlayers, boolean killsBosses) {
        if (DeathStreakFate.endures(target) || DeathStreakFate.isUntouchable(target)) return false;
        if (target instanceof Player && !killsPlayers) return false;
        if (!killsBosses && DamageCapService.isBoss(target)) return false;
        double casterEp = ep(caster);
        // For example, caster EP 10000 and ratio 0.5 give a threshold of 5000: a target at 4999
        // dies, one at 5000 does not. A caster with 0 EP never kills.
        return casterEp > 0 && ep(target) < casterEp * epRatio;
    }

    /** Kills the target with an overwhelming strike. */
    public static void execute(LivingEntity target, DamageSource source) {
        DeathStreakFate.strike(target, source, 1.0E12f, true, 0);
    }

    /** Hurts the target ignoring invulnerability frames; untouchables are spared. */
    public static void strike(LivingEntity target, DamageSource source, float amount) {
        if (DeathStreakFate.isUntouchable(target)) return;
        // Resetting invulnerableTime lets repeated hits, such as tear ticks or a strike right
        // after another spell, land instead of being absorbed by hurt-cooldown frames.
        target.invulnerableTime = 0;
        target.hurt(source, amount);
    }

    public static void openTear(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end,
                               DamageSource source, float damage, int hitDelay, int durationTicks) {
        // A non-positive duration or damage opens no tear at all.
        if (durationTicks <= 0 || damage <= 0) return;
        TEARS.add(new Tear(level, caster, start, end, source, damage, hitDelay, clock + durationTicks));
    }

    public static void armGoal(GoalOfAllLifeMagic magic, ManasSkillInstance instance, LivingEntity caster,
                               ServerLevel level, int delayTicks, int mode) {
        // put replaces any seed this caster already has, so each caster holds at most one, and
        // re-arming restarts its expiry.
        GOALS.put(caster.getUUID(), new ArmedGoal(magic, instance, caster, level, clock + delayTicks, mode));
        Vec3 at = caster.position();
        fx(level, at, new GreatTombFxPacket(3, caster.getId(), -1, at, at,
                delayTicks, 1f, caster.getRandom().nextLong()));
    }

    /**
     * A death spell was cast: if a Goal of All Life is armed on this caster,
     * it is consumed and its field starts at the given point.
     */
    public static void onDeathSpell(ServerLevel level, LivingEntity caster, Vec3 at) {
        // remove both checks for a seed and consumes it, so a second death spell in the same tick
        // finds nothing.
        ArmedGoal armed = GOALS.remove(caster.getUUID());
        if (armed == null) return;
        Vec3 origin = caster.position();
        fx(level, origin, new GreatTombFxPacket(4, caster.getId(), -1, origin, origin, 0, 0f, 0L));
        // The field is centred on the given point, for Grasp Heart the target's centre, not on the
        // caster.
        startField(level, armed, at);
    }

    /**
     * Starts the field: a bell tolls every second of the configured countdown,
     * then the field detonates.
     */
    private static void startField(ServerLevel level, ArmedGoal armed, Vec3 center) {
        NightmareGreatTombMagicConfig.GoalOfAllLife c = NightmareGreatTombMagicConfig.get().GoalOfAllLife;
        // Countdown and radius are each clamped to at least 1.
        int wait = Math.max(1, c.countdownTicks);
        double radius = Math.max(1, c.radius);
        fx(level, center, new GreatTombFxPacket(5, armed.caster().getId(), -1, center, center,
                wait, (float) radius, armed.caster().getRandom().nextLong()));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BELL_RESONATE,
                SoundSource.PLAYERS, 3.0f, 0.5f);
        // For example, a wait of 70 gives bells at 20, 40 and 60 and the detonation at 70; a wait
        // of 20 gives no bells, only the opening resonance and the detonation.
        for (int t = 20; t < wait; t += 20) {
            schedule(t, () -> level.playSound(null, center.x, center.y, center.z, SoundEvents.BELL_BLOCK,
                    SoundSource.PLAYERS, 3.0f, 0.5f));
        }
        // The config snapshot c taken at field start is what detonate uses.
        schedule(wait, () -> detonate(level, armed, center, radius, c));
    }

    private static void detonate(ServerLevel level, ArmedGoal armed, Vec3 center, double radius,
                                 NightmareGreatTombMagicConfig.GoalOfAllLife c) {
        level.playSound(null, center.x, center.y, center.z, SoundEvents.WITHER_DEATH,
                SoundSource.PLAYERS, 2.5f, 0.6f);
        // The source is built at detonation time from the arming instance and mode; dodge bypass
        // is only set when it is a TensuraDamageSource.
        DamageSource source = armed.magic().createSource(armed.instance(), armed.caster(),
                TensuraDamageTypes.DARKNESS_ELEMENTAL, armed.mode());
        if (source instanceof TensuraDamageSource tds) tds.tensura$setDodgeBypass();
        // The query box is a cube around the centre; the distance check below trims it to a
        // sphere.
        List<LivingEntity> hit = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius),
                entity -> DarknessMagic.enemy(armed.caster(), entity));
        for (LivingEntity entity : hit) {
            // An entity counts when its centre lies within the radius plus half its width; with
            // radius 8 and width 0.6 that is 8.3.
            if (entity.getBoundingBox().getCenter().distanceTo(center) > radius + entity.getBbWidth() * 0.5) continue;
            if (canDie(armed.caster(), entity, c.killEpRatio, c.killsPlayers, c.killsBosses)) {
                execute(entity, source);
            } else {
                strike(entity, source, c.damage);
            }
        }
    }

    /** Shared geometry helper: two unit axes perpendicular to the given view direction. */
    public static Vec3[] basis(Vec3 normalizedLook) {
        // Crossing with world up gives a horizontal right axis; for a nearly vertical look the
        // product is almost zero (lengthSqr under 1.0E-4), so the x axis is used instead. For a
        // look of (0,0,1) this gives right (-1,0,0) and up (0,1,0).
        Vec3 right = normalizedLook.cross(new Vec3(0, 1, 0));
        right = right.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : right.normalize();
        Vec3 up = right.cross(normalizedLook).normalize();
        return new Vec3[]{right, up};
    }

    /**
     * Reality Slash damage skips armour and enchantment reductions when the
     * config says it ignores armour.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getSource() instanceof TensuraDamageSource tds)) return;
        ManasSkillInstance ability = tds.tensura$getAbilityInstance();
        // Reality Slash is recognised by the skill on the source's ability instance, so the tear,
        // which reuses the cast's source, is covered as well as the cut.
        if (ability == null || !(ability.getSkill() instanceof RealitySlashMagic)) return;
        if (!NightmareGreatTombMagicConfig.get().RealitySlash.ignoresArmor) return;
        // Returning 0 from each modifier removes the armour and enchantment reductions.
        event.addReductionModifier(DamageContainer.Reduction.ARMOR, (container, current) -> 0f);
        event.addReductionModifier(DamageContainer.Reduction.ENCHANTMENTS, (container, current) -> 0f);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        clock++;
        if (!TASKS.isEmpty()) {
            // Due tasks are collected and removed before any of them runs, so a task that calls
            // schedule does not change TASKS during iteration, and its new task waits at least
            // until the next tick.
            List<Scheduled> due = new ArrayList<>();
            Iterator<Scheduled> it = TASKS.iterator();
            while (it.hasNext()) {
                Scheduled task = it.next();
                if (task.due() <= clock) {
                    due.add(task);
                    it.remove();
                }
            }
            due.forEach(task -> task.run().run());
        }

        // Armed Goal of All Life seeds: they fade if the caster vanishes or the
        // delay passes without the spell; otherwise the seed waits, primed.
        Iterator<ArmedGoal> goalIt = GOALS.values().iterator();
        while (goalIt.hasNext()) {
            ArmedGoal goal = goalIt.next();
            // A seed stays while it has not expired and its caster is alive and not removed;
            // otherwise it fades below.
            if (goal.expires() > clock && goal.caster().isAlive() && !goal.caster().isRemoved()) continue;
            goalIt.remove();
            Vec3 at = goal.caster().position();
            fx(goal.level(), at, new GreatTombFxPacket(4, goal.caster().getId(), -1, at, at, 0, 0f, 0L));
            // The faded message goes only to a living player; a seed dropped because its caster
            // died sends only the effect packet.
            if (goal.caster() instanceof Player player && goal.caster().isAlive()) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.magic.great_tomb.goal_faded").withStyle(ChatFormatting.DARK_PURPLE), true);
            }
        }

        // The slash tears: strike again anyone standing in the line.
        Iterator<Tear> tearIt = TEARS.iterator();
        while (tearIt.hasNext()) {
            Tear tear = tearIt.next();
            // Expired tears are dropped before striking: a tear with duration 5 opened at clock
            // 100 expires at 105 and strikes on ticks 101 to 104.
            if (tear.expires <= clock) {
                tearIt.remove();
                continue;
            }
            // The box is a broad query grown by 2 blocks; the segment-distance test below decides
            // the actual hit.
            AABB box = new AABB(tear.start, tear.end).inflate(2.0);
            List<LivingEntity> hit = tear.level.getEntitiesOfClass(LivingEntity.class, box,
                    entity -> DarknessMagic.enemy(tear.caster, entity));
            for (LivingEntity entity : hit) {
                // For a body 0.6 wide and 1.95 tall this is 0.6 + 0.3 + 0.975 = 1.875 blocks from
                // the segment to its centre.
                double body = 0.6 + entity.getBbWidth() * 0.5 + entity.getBbHeight() * 0.5;
                if (DarknessMagic.segmentDistance(tear.start, tear.end,
                        entity.getBoundingBox().getCenter()) > body) continue;
                // With a hitDelay of 10, an entity struck at tick 101 may be struck again from
                // tick 111.
                Long next = tear.hits.get(entity.getUUID());
                if (next != null && next > clock) continue;
                tear.hits.put(entity.getUUID(), clock + tear.hitDelay);
                strike(entity, tear.source, tear.damage);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Without this, tasks, tears, seeds and the clock from one server session would carry into
        // the next one started in the same JVM.
        TASKS.clear();
        TEARS.clear();
        GOALS.clear();
        clock = 0;
    }
}
