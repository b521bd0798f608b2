/*
 * Runs the server-side bookkeeping behind a set of grimoire spells: timed round fields, resonance
 * marks that end in a damage burst, coffin seals that pin an entity in place, thralls raised from
 * recorded corpses, and a soul stack counter. Spell code feeds it through openZone, markResonant,
 * seal, raise and noteHit, and game events drive the rest. Deaths record corpses and claim souls,
 * damage events count resonance hits or block the sealed, and each server tick advances a shared
 * clock and runs the zones, marks and seals until they expire. All static timed state runs on that
 * clock, which counts server ticks from zero and is cleared with everything else when the server
 * stops. Thrall lifetimes and soul stacks instead live in entity persistent data, and thrall
 * lifetimes are checked against level game time.
 */
package com.github.ixrotro.trnightmare.ability.magic.grimoire;

import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.ability.magic.greattomb.GreatTomb;
import com.github.ixrotro.trnightmare.ability.magic.misc.MiscSpellTargets;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareGrimoireMagicConfig;
import com.github.ixrotro.trnightmare.feature.combat.DamageCapService;
import com.github.ixrotro.trnightmare.network.play2client.GrimoireFxPacket;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "trnightmare")
public final class Grimoire {

    /* ------------------------------------------------------------------ */
    /*  Persistent-data keys                                                */
    /* ------------------------------------------------------------------ */

    /** game-time until which this entity is a Grimoire thrall. */
    private static final String TAG_THRALL_UNTIL = "trnightmare_thrall_until";
    /** owner UUID stored on every Grimoire thrall. */
    private static final String TAG_THRALL_OWNER = "trnightmare_thrall_owner";
    /** caster's accumulated Soul Toll stacks. */
    private static final String TAG_SOULS = "trnightmare_soul_toll";

    /** Bound for the corpse ring buffer. */
    private static final int MAX_CORPSES = 512;
    /** How far around itself a thrall looks for a new enemy of its owner. */
    private static final double THRALL_SIGHT = 16.0;

    /* ------------------------------------------------------------------ */
    /*  Server-side state                                                   */
    /* ------------------------------------------------------------------ */

    /** Recorded corpses, oldest first. */
    public record Corpse(ResourceKey<Level> dimension, Vec3 pos, EntityType<?> type, long when) {}
    /**
     * Recent deaths in insertion order. onDeath appends and trims from the head past MAX_CORPSES,
     * raise removes an entry through consume, and corpsesNear filters by age using the clock value
     * stored in when.
     */
    private static final ArrayDeque<Corpse> CORPSES = new ArrayDeque<>();

    /** Active round fields (Danse / Toll / Silence / Absolute Zero). */
    public enum ZoneKind { DANSE, TOLL, SILENCE, ZERO }

    /**
     * One live field. The caster reference lets tickZones close the field when the caster dies.
     * source may be null, in which case pulseDanse deals no damage.
     */
    private static final class Zone {
        final ZoneKind kind;
        final ServerLevel level;
        final LivingEntity caster;
        final Vec3 center;
        final double radius;
        final long until;
        @Nullable final DamageSource source;
        /** Projectiles this zone has frozen in the air — discarded when it ends. */
        final Set<Projectile> frozen = new HashSet<>();

        Zone(ZoneKind kind, ServerLevel level, LivingEntity caster, Vec3 center,
             double radius, long until, @Nullable DamageSource source) {
            this.kind = kind; this.level = level; this.caster = caster;
            this.center = center; this.radius = radius; this.until = until; this.source = source;
        }

        /**
         * Containment is measured from the bounding-box center and padded by half the entity's
         * width, so a wide entity counts once its edge reaches the sphere; with radius 6, a mob 2
         * blocks wide is held while its center is within 7 blocks.
         */
        boolean holds(Entity e) {
            return e.level() == level
                    && e.getBoundingBox().getCenter().distanceTo(center) <= radius + e.getBbWidth() * 0.5;
        }
    }

    /**
     * Open fields in opening order. openZone appends, tickZones removes ended ones while
     * iterating, and onDeath scans it for TOLL fields.
     */
    private static final List<Zone> ZONES = new ArrayList<>();

    /** Resonant mark — at the configured max hits the bell tolls. */
    private static final class Resonant {
        final ServerLevel level;
        final LivingEntity target;
        final LivingEntity caster;
        final DamageSource source;
        final long until;
        /**
         * Raised only by onDamaged; burst multiplies it by the configured per-hit damage, and zero
         * means the mark lapsed unanswered.
         */
        int hits;
        Resonant(ServerLevel level, LivingEntity target, LivingEntity caster, DamageSource source, long until) {
            this.level = level; this.target = target; this.caster = caster; this.source = source; this.until = until;
        }
    }

    /**
     * Keyed by target UUID, so marking an already marked target replaces its mark and drops any
     * hits it had counted.
     */
    private static final Map<UUID, Resonant> RESONANT = new HashMap<>();

    /** Coffin seal — a caged statue: motionless, voiceless. */
    private record Coffin(ServerLevel level, LivingEntity entity, Vec3 pos, long until) {}
    /**
     * Keyed by entity UUID; sealing again replaces the entry, resetting both the anchor position
     * and the end time.
     */
    private static final Map<UUID, Coffin> COFFINS = new HashMap<>();

    /** Hit counters keyed by UUID. */
    private static final Map<UUID, Note> NOTES = new HashMap<>();

    /**
     * count is the current run of hits and until is the clock tick after which that run is treated
     * as stale.
     */
    private static final class Note {
        int count;
        long until;
    }

    /**
     * Server tick counter advanced once per ServerTickEvent.Post and reset to zero on shutdown;
     * every until field and corpse timestamp in this class is measured against it, not against
     * level game time.
     */
    private static long clock;
    /** Re-entrancy latch — burst damage must not count as resonance hits. */
    private static boolean bursting;

    /**
     * Static-only holder; never instantiated.
     */
    private Grimoire() {}

    /** Broadcasts a grimoire effect to clients near {@code at}. */
    public static void fx(ServerLevel level, Vec3 at, int kind, int casterId, int targetId,
                          Vec3 start, Vec3 end, int duration, float value, long seed) {
        // All effect parameters travel in one packet that GrimoireFxPacket.send delivers around
        // at; each caller here passes its own kind number and fills the other fields as that kind
        // needs.
        GrimoireFxPacket.send(level, at, new GrimoireFxPacket(kind, casterId, targetId, start, end, duration, value, seed));
    }

    /* ------------------------------------------------------------------ */
    /*  Zones                                                               */
    /* ------------------------------------------------------------------ */

    /** Opens a ticking field: its effects run from the server tick until it expires. */
    public static void openZone(ZoneKind kind, ServerLevel level, LivingEntity caster,
                                Vec3 center, double radius, int ticks, @Nullable DamageSource source) {
        // End time is clock plus ticks, so a 200-tick field opened at clock 1000 closes on the
        // tick clock reaches 1200; overlapping zones are neither merged nor limited.
        ZONES.add(new Zone(kind, level, caster, center, radius, clock + ticks, source));
    }

    /* ------------------------------------------------------------------ */
    /*  Thrall control API                                                  */
    /* ------------------------------------------------------------------ */

    /** True while {@code entity} is any Grimoire thrall. */
    public static boolean isThrall(Entity entity) {
        // Only the presence of the lifetime tag is checked, so an expired thrall still counts here
        // until onEntityTick discards it.
        return entity.getPersistentData().contains(TAG_THRALL_UNTIL);
    }

    public static boolean isThrallOf(Entity entity, LivingEntity owner) {
        // Needs both the lifetime tag and a stored owner UUID equal to owner's; an entity without
        // an owner tag is nobody's thrall here.
        CompoundTag data = entity.getPersistentData();
        return data.contains(TAG_THRALL_UNTIL)
                && data.hasUUID(TAG_THRALL_OWNER)
                && owner.getUUID().equals(data.getUUID(TAG_THRALL_OWNER));
    }

    /** Corpses within {@code radius} blocks of {@code center}, nearest first. */
    public static List<Corpse> corpsesNear(ServerLevel level, Vec3 center, double radius, int seconds) {
        // Age cutoff in clock ticks; for example, seconds 30 at clock 5000 keeps corpses recorded
        // at tick 4400 or later.
        long cutoff = clock - seconds * 20L;
        List<Corpse> hits = new ArrayList<>();
        for (Corpse corpse : CORPSES) {
            if (corpse.when() >= cutoff
                    && corpse.dimension() == level.dimension()
                    && corpse.pos().distanceTo(center) <= radius) {
                hits.add(corpse);
            }
        }
        // Squared distance gives the same nearest-first order as true distance without square
        // roots.
        hits.sort(Comparator.comparingDouble(corpse -> corpse.pos().distanceToSqr(center)));
        return hits;
    }

    public static void consume(Corpse corpse) {
        // ArrayDeque.remove drops the first element equal to corpse; Corpse is a record, so
        // equality covers all four fields.
        CORPSES.remove(corpse);
    }

    /** All of {@code owner}'s currently active thrall minions on {@code level}. */
    public static List<Mob> thrallsOf(ServerLevel level, LivingEntity owner, double radius) {
        // The search box is the owner's bounding box grown by radius on every side, a cube rather
        // than a sphere, so corners reach past radius; only living Mobs tagged with this owner are
        // returned.
        return level.getEntitiesOfClass(Mob.class,
                owner.getBoundingBox().inflate(radius),
                mob -> mob.isAlive() && isThrallOf(mob, owner));
    }

    /**
     * Raises a thrall from a corpse — a player corpse comes back as a human
     * zombie, anything else as its own type. Holds a Mind Control effect from
     * the caster and is discarded when its lifetime lapses.
     */
    public static boolean raise(ServerLevel level, LivingEntity caster, Corpse corpse,
                                int lifeTicks, ManasSkill skill, int mode) {
        // A player corpse comes back as the human zombie type; every other corpse is recreated as
        // its recorded type.
        EntityType<?> shellType = corpse.type() == EntityType.PLAYER
                ? HumanEntityTypes.ZOMBIE.get() : corpse.type();
        Entity shell = shellType.create(level);
        // If the type does not create a Mob, nothing is spawned, the corpse stays recorded and
        // false is returned.
        if (shell instanceof Mob mob) {
            mob.moveTo(corpse.pos().x, corpse.pos().y, corpse.pos().z,
                    level.random.nextFloat() * 360f, 0f);
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()),
                    MobSpawnType.MOB_SUMMONED, null);
            // Persistence keeps the shell from despawning naturally before its lifetime runs out.
            mob.setPersistenceRequired();

            CompoundTag data = mob.getPersistentData();
            // The deadline is in level game time, which onEntityTick compares on its five-tick
            // check, unlike the class clock used by zones and corpses.
            data.putLong(TAG_THRALL_UNTIL, level.getGameTime() + lifeTicks);
            data.putUUID(TAG_THRALL_OWNER, caster.getUUID());

            // Tamable shells are also tamed to a player caster; non-player casters skip this.
            if (mob instanceof TamableAnimal tamable && caster instanceof Player owner) {
                tamable.tame(owner);
            }

            // Register the thrall as a summon of the caster.
            IExistence existence = TensuraStorages.getExistenceFrom(mob);
            if (existence != null) {
                // Whole seconds with a floor of one, so 30 ticks gives 1 second and 10 ticks gives
                // 1 rather than 0; onDeath refuses to record corpses of entities with a positive
                // value here.
                existence.setSummonedSecond(Math.max(1, lifeTicks / 20));
                existence.setSummoner(caster.getUUID());
                existence.setSummonedAbility(skill, mode);
                existence.setSkippingEPDrop(true);
                existence.markDirty();
            }

            level.addFreshEntityWithPassengers(mob);
            // Mind control from the caster for the thrall's lifetime.
            LegacySkillHelper.checkThenAddEffectSource(mob, caster,
                    TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL), lifeTicks, 0);
            // The corpse is consumed only on this successful path, after the shell is in the world
            // and holds the effect.
            consume(corpse);
            return true;
        }
        return false;
    }

    /* ------------------------------------------------------------------ */
    /*  Soul Toll                                                           */
    /* ------------------------------------------------------------------ */

    public static int souls(LivingEntity entity) {
        // getInt reads 0 when the tag is absent, so an entity that never collected souls has zero
        // stacks.
        return entity.getPersistentData().getInt(TAG_SOULS);
    }

    /** Consumes all stacks; returns the power multiplier they convert to (1.0 when none). */
    public static double spendSouls(LivingEntity entity) {
        int stacks = souls(entity);
        // With no stacks the multiplier is 1.0 and the tag is left untouched.
        if (stacks <= 0) return 1.0;
        entity.getPersistentData().remove(TAG_SOULS);
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.magic.grimoire.souls_spent", stacks)
                    .withStyle(ChatFormatting.GREEN), true);
        }
        NightmareGrimoireMagicConfig.SoulToll c = NightmareGrimoireMagicConfig.get().SoulToll;
        // Example: 5 stacks with powerPerSoul 0.1 returns 1.5; the tag is removed before
        // returning, so an immediate second call returns 1.0.
        return 1.0 + stacks * c.powerPerSoul;
    }

    /* ------------------------------------------------------------------ */
    /*  Hit notes                                                           */
    /* ------------------------------------------------------------------ */

    /** Counts a hit/cast; true once {@code needed} land inside the window (then resets). */
    public static boolean noteHit(UUID key, int needed, int seconds) {
        Note note = NOTES.computeIfAbsent(key, k -> new Note());
        // A run whose window already passed restarts from zero before this hit is counted.
        if (note.until < clock) note.count = 0;
        note.count++;
        // Each hit extends the window from now, so hits must only fall within the window of the
        // previous one; needed 3 and seconds 2 accept hits at ticks 0, 35 and 70.
        note.until = clock + seconds * 20L;
        if (note.count >= needed) {
            // Reaching the goal deletes the note so the next call starts a new run; runs that
            // never reach it are swept by onServerTick.
            NOTES.remove(key);
            return true;
        }
        return false;
    }

    /* ------------------------------------------------------------------ */
    /*  Resonance — mark, resonate, burst                                   */
    /* ------------------------------------------------------------------ */

    public static void markResonant(ServerLevel level, LivingEntity target, LivingEntity caster,
                                    DamageSource source, int ticks) {
        // Expiry is clock plus ticks; tickResonant bursts the mark when that passes or the target
        // dies, with whatever hits it holds.
        RESONANT.put(target.getUUID(), new Resonant(level, target, caster, source, clock + ticks));
    }

    /* ------------------------------------------------------------------ */
    /*  Coffin seal                                                         */
    /* ------------------------------------------------------------------ */

    public static void seal(ServerLevel level, LivingEntity entity, int ticks) {
        // The anchor is the entity's position at sealing; tickCoffins pulls players back to it and
        // zeroes motion each tick until clock reaches the end.
        COFFINS.put(entity.getUUID(), new Coffin(level, entity, entity.position(), clock + ticks));
    }

    /* ------------------------------------------------------------------ */
    /*  Event plumbing                                                      */
    /* ------------------------------------------------------------------ */

    private static boolean sealed(@Nullable Entity entity) {
        // Null-tolerant so onIncoming can pass a damage source with no attacking entity.
        return entity != null && COFFINS.containsKey(entity.getUUID());
    }

    private static Holder<MobEffect> holder(RegistrySupplier<MobEffect> supplier) {
        // Turns a registry supplier into the Holder form that MobEffectInstance and hasEffect
        // take.
        return TensuraMobEffects.getReference(supplier);
    }

    /**
     * Highest priority, so this runs ahead of lower-priority damage listeners.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        // Nothing lands on the sealed, and the sealed lash out at nothing.
        if (sealed(event.getEntity()) || sealed(event.getSource().getEntity())) {
            // Either side being sealed cancels: a sealed target takes nothing and a sealed
            // attacker deals nothing.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        // The bursting latch skips damage dealt by burst itself, and hits that ended at zero
        // damage do not count.
        if (bursting || event.getNewDamage() <= 0) return;
        Resonant resonant = RESONANT.get(event.getEntity().getUUID());
        if (resonant == null) return;
        // Only hits whose attacking entity is the marking caster count; hits from others or from
        // no entity are ignored.
        if (event.getSource().getEntity() != resonant.caster) return;

        resonant.hits++;
        NightmareGrimoireMagicConfig.Resonance c = NightmareGrimoireMagicConfig.get().Resonance;
        Vec3 at = resonant.target.getBoundingBox().getCenter();
        // The remaining mark time and the current hit count ride in the duration and value fields.
        fx(resonant.level, at, 9, resonant.caster.getId(),
                resonant.target.getId(), at, at, (int) (resonant.until - clock), resonant.hits, 0L);
        // Pitch rises 0.12 per hit from 0.6, so the third hit plays at 0.96.
        resonant.level.playSound(null, at.x, at.y, at.z, SoundEvents.NOTE_BLOCK_CHIME.value(),
                SoundSource.PLAYERS, 1.2f, 0.6f + resonant.hits * 0.12f);

        // The mark is removed before bursting, so tickResonant cannot burst it again.
        if (resonant.hits >= c.maxHits) {
            RESONANT.remove(resonant.target.getUUID());
            burst(resonant);
        }
    }

    private static void burst(Resonant resonant) {
        // Only tickResonant reaches this with zero hits, since onDamaged bursts only after
        // incrementing.
        if (resonant.hits <= 0) {
            // The mark lapsed un-struck — the bell goes unanswered.
            fx(resonant.level, resonant.target.position(), 10,
                    resonant.caster.getId(), resonant.target.getId(), resonant.target.position(),
                    resonant.target.position(), 0, 0f, 0L);
            return;
        }
        NightmareGrimoireMagicConfig.Resonance c = NightmareGrimoireMagicConfig.get().Resonance;
        Vec3 at = resonant.target.getBoundingBox().getCenter();
        // Example: 4 hits at damagePerHit 5 deal 20 to the target and 10 to each other enemy
        // within burstRadius.
        float damage = resonant.hits * c.damagePerHit;
        fx(resonant.level, at, 11, resonant.caster.getId(),
                resonant.target.getId(), at, at, 0, (float) c.burstRadius, 0L);
        resonant.level.playSound(null, at.x, at.y, at.z, SoundEvents.BELL_RESONATE,
                SoundSource.PLAYERS, 2.5f, 1.4f);
        // The latch is raised around the strikes so onDamaged ignores them, and finally lowers it
        // even if a strike throws.
        bursting = true;
        try {
            // A dead target is not struck, but the splash still lands around its last position.
            if (resonant.target.isAlive()) {
                GreatTomb.strike(resonant.target, resonant.source, damage);
            }
            for (LivingEntity other : MiscSpellTargets.enemiesNear(resonant.level, resonant.caster,
                    at, c.burstRadius, false)) {
                // The marked target and the caster's own thralls are left out of the half-damage
                // splash.
                if (other != resonant.target && !isThrallOf(other, resonant.caster)) {
                    GreatTomb.strike(other, resonant.source, damage * 0.5f);
                }
            }
        } finally {
            bursting = false;
        }
    }

    /**
     * Low priority, so this runs after normal and higher-priority death listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        Level raw = entity.level();
        // Client-side deaths are ignored; all tracked state is server-side.
        if (!(raw instanceof ServerLevel level)) return;

        // Record the corpse for raising (thralls, bosses, mind-control-immune
        // types and summons excluded).
        if (!isThrall(entity) && !DamageCapService.isBoss(entity)
                && !entity.getType().is(TensuraEntityTags.NO_MIND_CONTROL)) {
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            // Entities with a positive summoned time leave no corpse; entities with no existence
            // data still do.
            if (existence == null || existence.getSummonedSecond() <= 0) {
                // when holds the class clock so corpsesNear ages it on the same scale; the loop
                // below then drops the oldest entries beyond MAX_CORPSES.
                CORPSES.addLast(new Corpse(level.dimension(), entity.position(), entity.getType(), clock));
                while (CORPSES.size() > MAX_CORPSES) CORPSES.removeFirst();
            }
        }

        // An enemy dying inside a toll zone adds a Soul stack for its caster.
        for (Zone zone : ZONES) {
            // Skips fields other than TOLL, the caster's own death and deaths outside the field.
            if (zone.kind != ZoneKind.TOLL || zone.caster == entity || !zone.holds(entity)) continue;
            // Only an enemy of the caster that is not a thrall yields a soul.
            if (!ExplosionBlasts.enemy(zone.caster, entity) || isThrall(entity)) continue;
            addSoul(zone.caster, entity, level);
            // Stops at the first matching field, so overlapping toll fields award one stack per
            // death, to the earliest opened.
            break; // one claim per death
        }
    }

    private static void addSoul(LivingEntity caster, LivingEntity dying, ServerLevel level) {
        int cap = NightmareGrimoireMagicConfig.get().SoulToll.maxSouls;
        // Stacks rise by one and are clamped at maxSouls; at the cap a death still shows the
        // message and effect but adds nothing.
        int stacks = Math.min(cap, souls(caster) + 1);
        caster.getPersistentData().putInt(TAG_SOULS, stacks);
        if (caster instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.magic.grimoire.souls", stacks, cap)
                    .withStyle(ChatFormatting.GREEN), true);
        }
        Vec3 from = dying.getBoundingBox().getCenter();
        // The effect runs from the dying entity's center to the caster's eyes, with the dying
        // entity's id in the seed field.
        fx(level, from, 5, caster.getId(), caster.getId(),
                from, caster.getEyePosition(), 16, 1f, dying.getId());
        level.playSound(null, from.x, from.y, from.z, SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.PLAYERS, 1.6f, 0.8f);
    }

    /** Thralls leave no loot and teach nothing. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        // Applies to every tagged thrall, including expired ones not yet discarded.
        if (isThrall(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onExperience(LivingExperienceDropEvent event) {
        if (isThrall(event.getEntity())) event.setCanceled(true);
    }

    /** Thralls never turn on their summoner or its other thralls. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity newTarget = event.getNewAboutToBeSetTarget();
        // Clearing a target is always allowed, and non-thralls are never touched.
        if (newTarget == null || !isThrall(event.getEntity())) return;
        UUID owner = event.getEntity().getPersistentData().hasUUID(TAG_THRALL_OWNER)
                ? event.getEntity().getPersistentData().getUUID(TAG_THRALL_OWNER) : null;
        if (owner == null) return;
        // Blocked targets are the owner and any entity carrying the same owner UUID, which covers
        // sibling thralls even after their lifetime has lapsed.
        if (owner.equals(newTarget.getUUID())
                || (newTarget.getPersistentData().hasUUID(TAG_THRALL_OWNER)
                && owner.equals(newTarget.getPersistentData().getUUID(TAG_THRALL_OWNER)))) {
            event.setCanceled(true);
        }
    }

    /** Spatial blockade keeps its holder from teleporting, except by command. */
    @SubscribeEvent
    public static void onTeleport(EntityTeleportEvent event) {
        // Teleports by the teleport and spreadplayers commands pass even under the blockade.
        if (event instanceof EntityTeleportEvent.TeleportCommand
                || event instanceof EntityTeleportEvent.SpreadPlayersCommand) return;
        if (event.getEntity() instanceof LivingEntity living
                && living.hasEffect(holder(TensuraMobEffects.SPATIAL_BLOCKADE))) {
            // Every other teleport of a living entity holding Spatial Blockade is cancelled.
            event.setCanceled(true);
        }
    }

    /** Keeps thralls hunting the owner's nearby enemies, and unmakes the expired. */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob)) return;
        // Thralls are checked once every five of their own ticks, on the server only.
        if (!(mob.level() instanceof ServerLevel level) || mob.tickCount % 5 != 0) return;
        if (!isThrall(mob)) return;

        CompoundTag data = mob.getPersistentData();
        // Compares level game time with the deadline raise stored; isThrall above guarantees the
        // tag exists.
        if (level.getGameTime() >= data.getLong(TAG_THRALL_UNTIL)) {
            // Lifetime spent — the shell goes back where it came from.
            Vec3 at = mob.getBoundingBox().getCenter();
            fx(level, at, 6, mob.getId(), mob.getId(),
                    at, at, 0, 2f, mob.getId());
            level.playSound(null, at.x, at.y, at.z, SoundEvents.SKELETON_DEATH,
                    SoundSource.HOSTILE, 0.8f, 0.7f);
            // discard removes the shell without a death, so onDeath neither records a corpse nor
            // awards a soul for it.
            mob.discard();
            return;
        }

        if (!data.hasUUID(TAG_THRALL_OWNER)) return;
        // The owner is looked up by UUID in this level only; if it is absent or elsewhere, the
        // thrall keeps its current target.
        Entity raw = level.getEntity(data.getUUID(TAG_THRALL_OWNER));
        if (!(raw instanceof LivingEntity owner)) return;
        LivingEntity target = mob.getTarget();
        // A target that is the owner or another of its thralls is cleared here as well.
        if (target == owner || (target != null && isThrallOf(target, owner))) {
            target = null;
            mob.setTarget(null);
        }
        // A live target is kept; only a missing or dead target starts a search.
        if (target != null && target.isAlive()) return;
        // The first qualifying entity in the order enemiesNear returns becomes the target; if none
        // qualifies, the thrall is left without one.
        for (LivingEntity enemy : MiscSpellTargets.enemiesNear(level, owner,
                mob.position(), THRALL_SIGHT, false)) {
            if (enemy != mob && !isThrallOf(enemy, owner)) {
                mob.setTarget(enemy);
                return;
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Tick — zones, resonance, coffins                                    */
    /* ------------------------------------------------------------------ */

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // clock advances first, so every tick method below sees the new value.
        clock++;
        tickZones();
        tickResonant();
        tickCoffins();
        // Every 200 ticks, notes whose window has passed are dropped, bounding NOTES for keys that
        // never complete a run.
        if (clock % 200 == 0) {
            NOTES.values().removeIf(note -> note.until < clock);
        }
    }

    private static void tickZones() {
        Iterator<Zone> it = ZONES.iterator();
        while (it.hasNext()) {
            Zone zone = it.next();
            // A field closes at its end time or when its caster dies; SILENCE fields outlive the
            // caster and run to their end time.
            if (zone.until <= clock || (!zone.caster.isAlive() && zone.kind != ZoneKind.SILENCE)) {
                // The field closes — discard anything it froze mid-air.
                zone.frozen.forEach(Entity::discard);
                it.remove();
                continue;
            }
            // DANSE pulses every 20 clock ticks, SILENCE every 10, ZERO every tick; TOLL does no
            // tick work and acts only through onDeath.
            switch (zone.kind) {
                case DANSE -> { if (clock % 20 == 0) pulseDanse(zone); }
                case SILENCE -> { if (clock % 10 == 0) pulseSilence(zone); }
                case ZERO -> tickZero(zone); // every tick
                default -> { }
            }
        }
    }

    private static List<LivingEntity> livingIn(Zone zone) {
        // Broad search with a cube of half-side radius, then holds trims it to the padded sphere;
        // dead entities and spectators are dropped, and the caster is not excluded.
        AABB box = new AABB(zone.center, zone.center).inflate(zone.radius);
        return zone.level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && !e.isSpectator() && zone.holds(e));
    }

    private static void pulseDanse(Zone zone) {
        NightmareGrimoireMagicConfig.DanseMacabre c = NightmareGrimoireMagicConfig.get().DanseMacabre;
        for (LivingEntity entity : livingIn(zone)) {
            // The caster's thralls and allied undead get 30-tick buffs renewed every 20 ticks, so
            // they stay on while inside the field.
            if (isThrallOf(entity, zone.caster)
                    || (ExplosionBlasts.ally(zone.caster, entity) && entity.getType().is(EntityTypeTags.UNDEAD))) {
                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 30,
                        c.undeadSpeedLevel, false, false, true), zone.caster);
                entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 30,
                        c.undeadStrengthLevel, false, false, true), zone.caster);
            } else if (ExplosionBlasts.enemy(zone.caster, entity)
                    && !entity.getType().is(EntityTypeTags.UNDEAD)) {
                // Non-undead enemies take damagePerSecond once per pulse when a source was given,
                // and lose magicules if the drain is positive and they survived the hit.
                if (zone.source != null) {
                    GreatTomb.strike(entity, zone.source, c.damagePerSecond);
                }
                if (c.magiculeDrainPerSecond > 0 && entity.isAlive()) {
                    EnergyHelper.drainEnergy(entity, zone.caster, c.magiculeDrainPerSecond,
                            false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
                }
            }
        }
    }

    private static void pulseSilence(Zone zone) {
        for (LivingEntity entity : livingIn(zone)) {
            // Every living entity inside is silenced, caster and allies included; 20-tick effects
            // renewed every 10 ticks persist while inside and lapse within a second of leaving.
            entity.addEffect(new MobEffectInstance(holder(TensuraMobEffects.SILENCE),
                    20, 0, false, false, true), zone.caster);
        }
    }

    private static void tickZero(Zone zone) {
        NightmareGrimoireMagicConfig.AbsoluteZero c = NightmareGrimoireMagicConfig.get().AbsoluteZero;
        // Clamped to 0..1 so drag can only slow: 0 stops projectiles at once, 1 leaves their speed
        // unchanged.
        double drag = Math.max(0.0, Math.min(1.0, c.projectileDrag));

        // Projectiles crawl; slow ones freeze in place and hang until the field closes.
        List<Projectile> projectiles = zone.level.getEntitiesOfClass(Projectile.class,
                new AABB(zone.center, zone.center).inflate(zone.radius),
                p -> !((Object) p instanceof BarrierEntity) && zone.holds(p));
        for (Projectile projectile : projectiles) {
            // Projectiles whose living owner is not the caster's enemy are left alone; ownerless
            // ones, and those with non-living owners, are slowed.
            if (projectile.getOwner() instanceof LivingEntity owner
                    && !ExplosionBlasts.enemy(zone.caster, owner)) continue;
            Vec3 velocity = projectile.getDeltaMovement().scale(drag);
            // Below 0.05 blocks per tick (0.0025 squared) a projectile stops, loses gravity and
            // hangs until the field ends; at drag 0.5, a speed of 1.0 falls to 0.5, 0.25, 0.125,
            // 0.0625, then 0.03125 and freezes on the fifth tick, ignoring its own motion changes.
            if (velocity.lengthSqr() < 0.0025) {
                velocity = Vec3.ZERO;
                projectile.setNoGravity(true);
                // frozen is a set, so adding the same hanging projectile each tick keeps one
                // entry.
                zone.frozen.add(projectile);
            }
            projectile.setDeltaMovement(velocity);
            // Flags the changed motion so it is sent to clients.
            projectile.hasImpulse = true;
        }

        // Once per second, enemies that are not the caster's thralls get a 40-tick Chill.
        if (clock % 20 == 0) {
            for (LivingEntity entity : livingIn(zone)) {
                if (ExplosionBlasts.enemy(zone.caster, entity) && !isThrallOf(entity, zone.caster)) {
                    entity.addEffect(new MobEffectInstance(holder(TensuraMobEffects.CHILL),
                            40, c.chillLevel, false, false, true), zone.caster);
                }
            }
        }
    }

    private static void tickResonant() {
        // Due marks are removed during the loop but burst only after it, so nothing a burst sets
        // off can change RESONANT while its iterator is open.
        List<Resonant> due = new ArrayList<>();
        Iterator<Resonant> it = RESONANT.values().iterator();
        while (it.hasNext()) {
            Resonant resonant = it.next();
            // Expiry, death or removal from the world all end the mark, and each bursts with the
            // hits counted so far.
            if (resonant.until <= clock || !resonant.target.isAlive() || resonant.target.isRemoved()) {
                it.remove();
                due.add(resonant);
            }
        }
        due.forEach(Grimoire::burst);
    }

    private static void tickCoffins() {
        Iterator<Coffin> it = COFFINS.values().iterator();
        while (it.hasNext()) {
            Coffin coffin = it.next();
            LivingEntity entity = coffin.entity();
            // A seal ends on expiry, death or removal, and shows its break effect at the entity's
            // position.
            if (coffin.until() <= clock || !entity.isAlive() || entity.isRemoved()) {
                it.remove();
                Vec3 at = entity.getBoundingBox().getCenter();
                fx(coffin.level(), at, 13, entity.getId(),
                        entity.getId(), at, at, 0, 2f, entity.getId());
                coffin.level().playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK,
                        SoundSource.PLAYERS, 1.6f, 0.7f);
                continue;
            }
            // Impermeable — nothing moves until the door opens.
            entity.setDeltaMovement(Vec3.ZERO);
            if (entity instanceof ServerPlayer player) {
                // Players are snapped back only once more than 0.2 blocks (0.04 squared) away,
                // through their connection so the client's position is corrected too.
                if (player.position().distanceToSqr(coffin.pos()) > 0.04) {
                    player.connection.teleport(coffin.pos().x, coffin.pos().y, coffin.pos().z,
                            player.getYRot(), player.getXRot());
                }
            } else if (entity instanceof Mob mob) {
                // Mobs lose their path and target every tick.
                mob.getNavigation().stop();
                mob.setTarget(null);
            }
            // Silence and Paralysis are refreshed every 5 ticks at 10-tick duration, so they
            // overlap without gaps and wear off within half a second of release.
            if (clock % 5 == 0) {
                entity.addEffect(new MobEffectInstance(holder(TensuraMobEffects.SILENCE),
                        10, 0, false, false, false));
                entity.addEffect(new MobEffectInstance(holder(TensuraMobEffects.PARALYSIS),
                        10, 0, false, false, false));
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Reset                                                               */
    /* ------------------------------------------------------------------ */

    /** Clears all static state when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clearing the maps and resetting clock to 0 keeps end times from a stopped server from
        // applying to the next one in the same process; thrall and soul tags stay on their
        // entities.
        CORPSES.clear();
        ZONES.clear();
        RESONANT.clear();
        COFFINS.clear();
        NOTES.clear();
        clock = 0;
    }
}
