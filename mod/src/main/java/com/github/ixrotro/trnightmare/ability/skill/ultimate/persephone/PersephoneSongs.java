/*
 * Runs a server-side skill state for each holder: every server tick, each holder's Stage lets the
 * stored vibes decay when idle and spawns or dismisses up to three songbirds as vibes cross
 * per-kind thresholds. With all three birds out, fever cleanses listed effects from allies and
 * applies a transient armor multiplier to nearby enemies, tracked in SAPPED until it lapses. Event
 * handlers feed vibes from allies' hits, heals and absorption gains, and apply melody and guest
 * bonuses. The public ability methods change this state; soundwave queues a Shot that tickShots
 * resolves later. A stage lives only while heartbeat keeps pushing its deadline forward; forget,
 * end and onStopping tear it down.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.persephone;

import com.github.ixrotro.trnightmare.ability.skill.unique.concerto.ConcertoSongs;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.ConcertoConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.PersephoneConfig;
import com.github.ixrotro.trnightmare.entity.persephone.SongbirdEntity;
import com.github.ixrotro.trnightmare.network.play2client.PersephoneFxPacket;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.entity.PersephoneRegistration;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/** Persephone. Keeps a "vibes" meter fed by allies' hits, heals and shields; at set thresholds up to three Songbirds are summoned, and with all three out Fever cleanses allies and saps the armor of nearby foes. */
@EventBusSubscriber(modid = "trnightmare")
public final class PersephoneSongs {
    /**
     * Holds only static state and event handlers, so it is never instantiated.
     */
    private PersephoneSongs() {}

    /** Persisted vibes total. */
    public static final String TAG_VIBES = "persephoneVibes";

    // Fever armor-sap — transient, keyed by a fixed id.
    private static final ResourceLocation FEVER_ARMOR_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "persephone_fever_armor");

    /**
     * Area work runs on game ticks divisible by this, every 10 ticks; the fever effect refresh
     * runs every 40 ticks and gate pruning every 200.
     */
    private static final int PULSE = 10;
    private static final int FEVER_REFRESH = PULSE * 4;
    /**
     * Marks an event that has not happened yet. A quarter of Long.MIN_VALUE lies far in the past,
     * yet now - NEVER cannot overflow, so idle and calm checks treat it as long ago.
     */
    private static final long NEVER = Long.MIN_VALUE / 4;
    /**
     * Bird kinds are the indices 0 to 2 of the birds and birdBack arrays; threshold and
     * healthShare map 1 and 2 explicitly, and any other kind to the kind-0 values.
     */
    private static final int BIRDS = 3;

    /**
     * Runtime state for one holder, kept only in memory; vibes themselves live in the skill
     * instance tag. until is the heartbeat deadline, and lastCombat, lastGain and melodyAt drive
     * decay and calm.
     */
    private static final class Stage {
        LivingEntity entity;
        long until;
        long lastCombat = NEVER;
        long lastGain = NEVER;
        long melodyAt = NEVER;
        /**
         * Bird UUIDs by kind; a slot is cleared when its bird is found dead or missing, falls, or
         * is dismissed.
         */
        final java.util.UUID[] birds = new java.util.UUID[BIRDS];
        /**
         * Game tick before which tickStage will not respawn a fallen bird of that kind; the
         * default of zero lets it come back at once.
         */
        final long[] birdBack = new long[BIRDS];
        boolean fever;
        /**
         * The vibes step last seen by show; -1 means no step yet, so the first call never posts a
         * message.
         */
        int shownStep = -1;
        /**
         * Last tick at which each source entity gave vibes, one map per gain type, so the ally
         * cooldown in gain is kept separately for hits, heals and shields.
         */
        final Map<java.util.UUID, Long> hitGains = new HashMap<>();
        final Map<java.util.UUID, Long> healGains = new HashMap<>();
        final Map<java.util.UUID, Long> shieldGains = new HashMap<>();
        /**
         * Absorption of each ally at the last shield poll, used as the baseline for the next rise.
         */
        final Map<java.util.UUID, Float> absorption = new HashMap<>();
        Stage(LivingEntity e) { this.entity = e; }
    }

    /**
     * An ally marked by leap: host is the holder's UUID, and until is the last tick on which the
     * ally's hits earn bonus vibes.
     */
    private static final class Guest {
        LivingEntity entity;
        java.util.UUID host;
        long until;
    }

    /**
     * An ally whose outgoing damage onIncomingDamage multiplies by 1 + bonus until the given tick.
     */
    private static final class Melody {
        LivingEntity entity;
        long until;
        double bonus;
    }

    /**
     * An enemy carrying the fever armor modifier; onServerTick removes the modifier once the tick
     * passes until.
     */
    private static final class Sap {
        LivingEntity entity;
        long until;
    }

    /**
     * A pending soundwave hit, resolved once the level reaches hitTick; a targetId of -1 means the
     * ray hit no entity.
     */
    private record Shot(java.util.UUID holder, ServerLevel level, int targetId, Vec3 impact, long hitTick, float damage) {}

    /**
     * All four maps are keyed by entity UUID, are shared server-wide, and are cleared when the
     * server stops.
     */
    private static final Map<java.util.UUID, Stage> STAGES = new HashMap<>();
    private static final Map<java.util.UUID, Guest> GUESTS = new HashMap<>();
    private static final Map<java.util.UUID, Melody> MELODIES = new HashMap<>();
    private static final Map<java.util.UUID, Sap> SAPPED = new HashMap<>();
    private static final List<Shot> SHOTS = new ArrayList<>();

    /**
     * The config list that was last parsed; cleansed compares against it by identity and reparses
     * only when the config holds a different list object.
     */
    private static List<String> cleanseSource;
    private static Set<ResourceLocation> cleanseIds = Set.of();

    private static PersephoneConfig cfg() { return PersephoneConfig.get(); }

    /**
     * Returns null when the entity lacks the skill; tick and gain code treat that as the end of
     * the stage or as no gain.
     */
    public static @Nullable ManasSkillInstance instanceOf(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.PERSEPHONE.get()).orElse(null);
    }

    /**
     * Floored at 1 so the clamp in setVibes and the step math in show always have a positive
     * ceiling.
     */
    public static double cap() { return Math.max(1.0, cfg().vibes.cap); }

    public static double vibes(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getDouble(TAG_VIBES);
    }

    /**
     * Clamps to the range [0, cap] and writes only when the stored value moves by more than 1e-6,
     * so an unchanged value never marks the instance dirty. The clamped value is returned either
     * way; with cap 100, stored 98 and value 105, it stores and returns 100.
     */
    private static double setVibes(ManasSkillInstance instance, double value) {
        double clamped = Math.max(0.0, Math.min(cap(), value));
        if (Math.abs(clamped - vibes(instance)) > 1.0e-6) {
            instance.getOrCreateTag().putDouble(TAG_VIBES, clamped);
            instance.markDirty();
        }
        return clamped;
    }

    /**
     * Vibes needed for each bird kind; midsummer also uses the kind-0 value as its floor.
     */
    private static double threshold(int kind) {
        return switch (kind) {
            case 1 -> cfg().songbirds.drummieAt;
            case 2 -> cfg().songbirds.paddieAt;
            default -> cfg().songbirds.bessieAt;
        };
    }

    /**
     * Share of the holder's max health given to a bird of that kind; spawn floors it at 0.05.
     */
    private static double healthShare(int kind) {
        return switch (kind) {
            case 1 -> cfg().songbirds.drummieHealth;
            case 2 -> cfg().songbirds.paddieHealth;
            default -> cfg().songbirds.bessieHealth;
        };
    }

    /**
     * The floors of 4 blocks and 5 ticks keep a config of zero from giving a zero leash or a call
     * on every tick.
     */
    public static double leash() { return Math.max(4.0, cfg().songbirds.leashRange); }
    public static int callInterval() { return Math.max(5, cfg().songbirds.attackIntervalTicks); }

    /**
     * Gets or creates the holder's stage and resets its entity to the object passed in, so the
     * stage follows the latest object with that UUID.
     */
    private static Stage stage(LivingEntity entity) {
        Stage stage = STAGES.computeIfAbsent(entity.getUUID(), id -> new Stage(entity));
        stage.entity = entity;
        return stage;
    }

    /**
     * Shown on the action bar for players; for other entities the message is dropped.
     */
    private static void message(LivingEntity entity, Component text) {
        if (entity instanceof Player player) player.displayClientMessage(text, true);
    }

    /**
     * Uses the Concerto range, floored at 1, and needs both entities in the same level object.
     */
    private static boolean inRange(LivingEntity holder, Entity other) {
        double range = Math.max(1.0, ConcertoConfig.get().range);
        return other.level() == holder.level() && other.distanceToSqr(holder) <= range * range;
    }

    /**
     * Only ever pushes the deadline later, to now + window. onServerTick ends the stage once game
     * time passes until, so callers must keep calling this while the skill is meant to stay
     * active.
     */
    public static void heartbeat(ManasSkillInstance instance, LivingEntity entity, int window) {
        if (entity.level().isClientSide()) return;
        Stage stage = stage(entity);
        stage.until = Math.max(stage.until, entity.level().getGameTime() + window);
    }

    /**
     * Only looks the stage up; an entity without a stage is never in fever.
     */
    public static boolean inFever(LivingEntity entity) {
        Stage stage = STAGES.get(entity.getUUID());
        return stage != null && stage.fever;
    }

    /** Whether the bird is the holder's current bird of its kind. */
    public static boolean owns(LivingEntity holder, SongbirdEntity bird) {
        Stage stage = STAGES.get(holder.getUUID());
        return stage != null && bird.getUUID().equals(stage.birds[bird.kind()]);
    }

    /**
     * Turns a slot's UUID into a live bird in the holder's server level. A missing or dead bird
     * clears the slot without setting birdBack, so tickStage may respawn it at once.
     */
    private static @Nullable SongbirdEntity bird(Stage stage, int kind) {
        java.util.UUID id = stage.birds[kind];
        if (id == null || !(stage.entity.level() instanceof ServerLevel level)) return null;
        if (level.getEntity(id) instanceof SongbirdEntity bird && bird.isAlive()) return bird;
        stage.birds[kind] = null;
        return null;
    }

    /** Where a bird floats: a slot around the holder that turns with its yaw and bobs over time. */
    public static Vec3 perch(LivingEntity holder, int kind, int time) {
        Vec3 fwd = Vec3.directionFromRotation(0.0F, holder.getYRot());
        // fwd turned 90 degrees in the horizontal plane, giving the holder's sideways axis.
        Vec3 side = new Vec3(-fwd.z, 0.0, fwd.x);
        // The phase offsets differ per kind, so the three birds bob and sway out of step, by up to
        // 0.15 and 0.25 blocks.
        double bob = Math.sin(time * 0.10 + kind * 2.1) * 0.15;
        double sway = Math.sin(time * 0.045 + kind * 1.3) * 0.25;
        double h = holder.getBbHeight();
        // Kind 1 sits on the negative side, kind 2 centered behind and highest, kind 0 on the
        // positive side, at 1.05, 1.40 and 1.15 times the holder's height.
        Vec3 offset = switch (kind) {
            case 1 -> side.scale(-1.15 - sway).add(fwd.scale(-0.6)).add(0.0, h * 1.05 + bob, 0.0);
            case 2 -> side.scale(sway).add(fwd.scale(-1.25)).add(0.0, h * 1.40 + bob, 0.0);
            default -> side.scale(1.15 + sway).add(fwd.scale(-0.5)).add(0.0, h * 1.15 + bob, 0.0);
        };
        return holder.position().add(offset);
    }

    /** The enemy the holder is fighting: its mob target, or whom it recently hit or was hit by. */
    public static @Nullable LivingEntity target(LivingEntity holder) {
        // Search range is attackRange floored at 4, plus an 8-block margin; an attackRange of 6
        // gives 14 blocks.
        double range = Math.max(4.0, cfg().songbirds.attackRange) + 8.0;
        if (holder instanceof Mob mob && valid(holder, mob.getTarget(), range)) return mob.getTarget();
        LivingEntity hit = holder.getLastHurtMob();
        // 200 ticks: a hit dealt or taken within the last 10 seconds of the holder's tickCount
        // still counts.
        if (holder.tickCount - holder.getLastHurtMobTimestamp() < 200 && valid(holder, hit, range)) return hit;
        LivingEntity by = holder.getLastHurtByMob();
        if (holder.tickCount - holder.getLastHurtByMobTimestamp() < 200 && valid(holder, by, range)) return by;
        return null;
    }

    /**
     * Rejects null, self, dead or spectating entities, other levels, anything out of range,
     * songbirds and anyone ConcertoSongs counts as the holder's ally.
     */
    private static boolean valid(LivingEntity holder, @Nullable LivingEntity target, double range) {
        return target != null && target != holder && target.isAlive() && !target.isSpectator()
                && target.level() == holder.level() && target.distanceToSqr(holder) <= range * range
                && !(target instanceof SongbirdEntity) && !ConcertoSongs.isAlly(holder, target);
    }

    /**
     * When the holder deals the hit itself it is the direct source; otherwise the bird is direct
     * and the holder indirect. If the holder has the skill and the source is a Tensura one, the
     * source is tagged with the instance and the given mode.
     */
    private static DamageSource wind(Entity direct, LivingEntity holder, int mode) {
        DamageSource source = direct == holder
                ? TensuraDamageTypes.getEntityDamageSource(holder.level(), TensuraDamageTypes.WIND_ELEMENTAL, holder)
                : TensuraDamageTypes.getIndirectEntityDamageSource(holder.level(), TensuraDamageTypes.WIND_ELEMENTAL, direct, holder);
        ManasSkillInstance instance = instanceOf(holder);
        if (instance != null && source instanceof TensuraDamageSource tensura) {
            tensura.tensura$setAbilityInstance(instance);
            tensura.tensura$setAbilityMode(mode);
        }
        return source;
    }

    /**
     * Zero or negative damage is skipped. Clearing invulnerableTime lets several strikes in one
     * tick, such as a primary hit and its splash, all land.
     */
    private static void strike(LivingEntity target, DamageSource source, float damage) {
        if (damage <= 0.0F) return;
        target.invulnerableTime = 0;
        target.hurt(source, damage);
    }

    /** One songbird attacking a target. Returns whether it struck. */
    public static boolean call(SongbirdEntity bird, LivingEntity holder, @Nullable LivingEntity target) {
        var cfg = cfg().songbirds;
        // This check uses the raw attackRange, not the floored value that target uses.
        if (target == null || !(bird.level() instanceof ServerLevel level)) return false;
        if (bird.distanceToSqr(target) > cfg.attackRange * cfg.attackRange) return false;
        Stage stage = STAGES.get(holder.getUUID());
        double bonus = stage != null && stage.fever ? Math.max(0.0, cfg().fever.songbirdDamageBonus) : 0.0;
        // Damage = bird max health × damageScale × (1 + fever bonus); a bird with 20 max health,
        // scale 0.5 and bonus 0.25 deals 12.5.
        float damage = (float) (bird.getMaxHealth() * Math.max(0.0, cfg.damageScale) * (1.0 + bonus));
        DamageSource source = wind(bird, holder, 6);
        Vec3 from = bird.position().add(0.0, bird.getBbHeight() * 0.6, 0.0);
        Vec3 to = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
        // The primary hit lands first, so the kind effects below use the same damage value.
        strike(target, source, damage);
        switch (bird.kind()) {
            case 1 -> {
                // Kind 1 splash: the box is inflated by the radius (floored at 0.5), then filtered
                // to a true sphere around the target, leaving out the target and anything
                // ConcertoSongs does not count as an enemy. With 12.5 damage and share 0.4, each
                // other enemy takes 5.
                double r = Math.max(0.5, cfg.drummieSplashRadius);
                float splash = (float) (damage * Math.max(0.0, cfg.drummieSplashShare));
                for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(r),
                        e -> e != target && e.distanceToSqr(target) <= r * r && ConcertoSongs.enemy(holder, e))) {
                    strike(other, source, splash);
                }
                level.playSound(null, to.x, to.y, to.z, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), SoundSource.PLAYERS, 1.2F, 1.1F);
            }
            case 2 -> {
                // Kind 2 pushes horizontally away from the bird, scaled by 1 minus knockback
                // resistance capped at 1, plus lift of 0.15 × force. When the bird is almost
                // straight above or below the target, the flat vector is too short and no push is
                // applied.
                Vec3 push = to.subtract(from);
                Vec3 flat = new Vec3(push.x, 0.0, push.z);
                if (flat.lengthSqr() > 1.0E-4) {
                    double force = Math.max(0.0, cfg.paddieKnockback)
                            * (1.0 - Math.min(1.0, target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE)));
                    target.setDeltaMovement(target.getDeltaMovement().add(flat.normalize().scale(force)).add(0.0, 0.15 * force, 0.0));
                    // Flags the changed motion so it is synced to clients.
                    target.hurtMarked = true;
                }
                level.playSound(null, to.x, to.y, to.z, SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS, 0.7F, 1.4F);
            }
            default -> level.playSound(null, from.x, from.y, from.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.6F);
        }
        bird.markCall(target.getId());
        PersephoneFxPacket.send(level, bird.getId(), 8, 14, from, to, 1.0F, bird.kind());
        return true;
    }

    /** A bird brought down leaves its master a cooldown before it returns. */
    public static void fallen(SongbirdEntity bird) {
        // Only the current bird of its slot counts; a stale or unowned bird is ignored.
        java.util.UUID owner = bird.getOwnerUUID();
        Stage stage = owner == null ? null : STAGES.get(owner);
        if (stage == null || !bird.getUUID().equals(stage.birds[bird.kind()])) return;
        stage.birds[bird.kind()] = null;
        // resummonSeconds floored at 0 and converted to ticks; 30 seconds at game time 1000 gives
        // 1600.
        stage.birdBack[bird.kind()] = bird.level().getGameTime() + Math.max(0, cfg().songbirds.resummonSeconds) * 20L;
        message(stage.entity, Component.translatable("trnightmare.persephone.songbird_down",
                bird.getName()).withStyle(ChatFormatting.GRAY));
    }

    /**
     * Needs a server level, and entity creation may fail, returning null. The bird gets the
     * holder's max health × max(0.05, share); a 40-health holder with share 0.25 gives a 10-health
     * bird, placed at its perch for the holder's current tickCount.
     */
    private static @Nullable SongbirdEntity spawn(Stage stage, int kind) {
        LivingEntity holder = stage.entity;
        if (!(holder.level() instanceof ServerLevel level)) return null;
        var type = PersephoneRegistration.type(kind);
        SongbirdEntity bird = type.create(level);
        if (bird == null) return null;
        bird.setup(holder, holder.getMaxHealth() * Math.max(0.05, healthShare(kind)));
        Vec3 at = perch(holder, kind, holder.tickCount);
        bird.moveTo(at.x, at.y, at.z, holder.getYRot(), 0.0F);
        stage.birds[kind] = bird.getUUID();
        level.addFreshEntity(bird);
        PersephoneFxPacket.send(level, bird.getId(), 1, 24, at.add(0.0, 0.25, 0.0), 1.0F, kind);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.PARROT_AMBIENT, SoundSource.PLAYERS, 1.0F, 1.5F + 0.1F * kind);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.8F, 1.6F);
        message(holder, Component.translatable("trnightmare.persephone.songbird_arrive",
                bird.getName()).withStyle(ChatFormatting.AQUA));
        return bird;
    }

    /**
     * Always clears the slot, even for a null bird, and sets no birdBack, so unlike fallen it
     * leaves no respawn cooldown.
     */
    private static void dismiss(Stage stage, int kind, @Nullable SongbirdEntity bird) {
        stage.birds[kind] = null;
        if (bird == null) return;
        if (bird.level() instanceof ServerLevel level) {
            PersephoneFxPacket.send(level, bird.getId(), 2, 20, bird.position().add(0.0, 0.25, 0.0), 1.0F, kind);
        }
        bird.discard();
    }

    /**
     * Adds vibes once per source per cooldown window. With a 40-tick cooldown and a last gain at
     * tick 100, a gain at 130 is dropped and one at 140 goes through. Non-positive amounts are
     * ignored, and the gate is stamped only when the holder still has the skill. Updating lastGain
     * resets the idle timer for decay.
     */
    private static void gain(Stage stage, java.util.UUID source, Map<java.util.UUID, Long> gate, double amount) {
        LivingEntity holder = stage.entity;
        long now = holder.level().getGameTime();
        Long last = gate.get(source);
        if (amount <= 0.0 || (last != null && now - last < Math.max(0, cfg().vibes.allyCooldownTicks))) return;
        ManasSkillInstance instance = instanceOf(holder);
        if (instance == null) return;
        gate.put(source, now);
        setVibes(instance, vibes(instance) + amount);
        stage.lastGain = now;
    }

    /**
     * Adds vibes with no per-source gate, creating the stage when needed.
     */
    private static void addVibes(LivingEntity holder, ManasSkillInstance instance, double amount) {
        Stage stage = stage(holder);
        setVibes(instance, vibes(instance) + amount);
        stage.lastGain = holder.level().getGameTime();
    }

    /**
     * The guest must belong to this holder, and the check includes the until tick itself.
     */
    public static boolean isGuestOf(LivingEntity entity, LivingEntity holder) {
        Guest guest = GUESTS.get(entity.getUUID());
        return guest != null && holder.getUUID().equals(guest.host) && guest.until >= entity.level().getGameTime();
    }

    /**
     * Calm once calmSeconds have passed since the last combat and no melody has been played since
     * then. With calmSeconds 5, lastCombat 1000 and now 1100, it is calm if melodyAt is at most
     * 1000. A fresh stage is calm, since both ticks start at NEVER. Calling this creates the
     * stage.
     */
    public static boolean calm(LivingEntity holder) {
        Stage stage = stage(holder);
        long now = holder.level().getGameTime();
        return now - stage.lastCombat >= Math.max(0, cfg().melody.calmSeconds) * 20L && stage.melodyAt <= stage.lastCombat;
    }

    public static void melody(LivingEntity holder, ServerLevel level) {
        var cfg = cfg().melody;
        Stage stage = stage(holder);
        long now = level.getGameTime();
        // Setting melodyAt to now makes calm false until the next combat moves lastCombat past it.
        stage.melodyAt = now;
        long until = now + Math.max(1, cfg.seconds) * 20L;
        // Songbirds are skipped. An existing melody's expiry is only extended, while its bonus
        // takes the current config value.
        for (LivingEntity ally : ConcertoSongs.allies(holder)) {
            if (ally instanceof SongbirdEntity) continue;
            Melody melody = MELODIES.computeIfAbsent(ally.getUUID(), id -> new Melody());
            melody.entity = ally;
            melody.until = Math.max(melody.until, until);
            melody.bonus = Math.max(0.0, cfg.damageBonus);
            PersephoneFxPacket.send(level, ally.getId(), 10, 30, ally.position(), ally.getBbHeight(), 1.0F);
        }
        level.playSound(null, holder.getX(), holder.getY(), holder.getZ(), SoundEvents.NOTE_BLOCK_FLUTE.value(), SoundSource.PLAYERS, 1.2F, 1.2F);
        message(holder, Component.translatable("trnightmare.persephone.melody").withStyle(ChatFormatting.GOLD));
    }

    public static boolean midsummer(ManasSkillInstance instance, LivingEntity holder, ServerLevel level) {
        var cfg = cfg().midsummer;
        Stage stage = stage(holder);
        // The 2-tick heartbeat makes sure the stage exists and is not ended on the next server
        // tick.
        heartbeat(instance, holder, 2);
        double before = vibes(instance);
        // Raises vibes by cfg.vibes, but at least up to the kind-0 threshold: with 10 stored, a
        // gain of 15 and a threshold of 40, vibes go to 40. setVibes still caps the result.
        double after = Math.max(before + Math.max(0.0, cfg.vibes), threshold(0));
        addVibes(holder, instance, after - before);
        SongbirdEntity bessie = bird(stage, 0);
        boolean healed = false;
        if (bessie != null) {
            bessie.heal((float) (bessie.getMaxHealth() * Math.max(0.0, cfg.bessieHeal)));
            healed = true;
        } else {
            stage.birdBack[0] = 0L;
            spawn(stage, 0);
        }
        message(holder, Component.translatable(healed ? "trnightmare.persephone.midsummer_heal" : "trnightmare.persephone.midsummer",
                (int) Math.round(vibes(instance) - before)).withStyle(ChatFormatting.AQUA));
        PersephoneFxPacket.send(level, holder.getId(), 3, 36, holder.position(), holder.getBbHeight(), 1.0F);
        level.playSound(null, holder.getX(), holder.getY(), holder.getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.4F, 1.3F);
        level.playSound(null, holder.getX(), holder.getY(), holder.getZ(), SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS, 1.2F, 1.6F);
        return true;
    }

    /**
     * The targeted entity within leap range (floored at 1) counts only when it is a live ally that
     * is neither the holder nor a songbird.
     */
    private static @Nullable LivingEntity leapTarget(LivingEntity holder) {
        LivingEntity ally = LegacySkillHelper.getTargetingEntity(holder, Math.max(1.0, cfg().leap.range), false);
        return ally != null && ally != holder && !(ally instanceof SongbirdEntity) && ally.isAlive()
                && ConcertoSongs.isAlly(holder, ally) ? ally : null;
    }

    /**
     * Posts a notice to the holder when no valid ally is targeted.
     */
    public static boolean hasLeapTarget(LivingEntity holder) {
        if (leapTarget(holder) != null) return true;
        message(holder, Component.translatable("trnightmare.persephone.leap_none").withStyle(ChatFormatting.GRAY));
        return false;
    }

    /**
     * Clears the ally's Concerto cooldowns and restores energyRestore of its max magicule and
     * aura; with a share of 0.2 and a max of 1000, it restores 200 of each. The guest record's
     * host and until are overwritten, not extended, so the latest leap decides the guest's expiry.
     * guestSeconds is floored at 1.
     */
    public static boolean leap(ManasSkillInstance instance, LivingEntity holder, ServerLevel level) {
        var cfg = cfg().leap;
        LivingEntity ally = leapTarget(holder);
        if (ally == null) return false;
        ConcertoSongs.clearCooldowns(ally);
        double share = Math.max(0.0, cfg.energyRestore);
        EnergyHelper.gainMagicule(ally, EnergyHelper.getMaxMagicule(ally) * share, EnergyHelper.GainType.NORMAL);
        EnergyHelper.gainAura(ally, EnergyHelper.getMaxAura(ally) * share, EnergyHelper.GainType.NORMAL);
        int ticks = Math.max(1, cfg.guestSeconds) * 20;
        Guest guest = GUESTS.computeIfAbsent(ally.getUUID(), id -> new Guest());
        guest.entity = ally;
        guest.host = holder.getUUID();
        guest.until = level.getGameTime() + ticks;
        Vec3 from = holder.position().add(0.0, holder.getBbHeight() * 0.6, 0.0);
        PersephoneFxPacket.send(level, ally.getId(), 4, 30, from, ally.position(), ally.getBbHeight(), 1.0F);
        PersephoneFxPacket.send(level, ally.getId(), 5, ticks, ally.position(), ally.getBbHeight(), 1.0F);
        level.playSound(null, ally.getX(), ally.getY(), ally.getZ(), SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.PLAYERS, 0.9F, 1.3F);
        level.playSound(null, ally.getX(), ally.getY(), ally.getZ(), SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS, 1.2F, 1.5F);
        message(holder, Component.translatable("trnightmare.persephone.leap", ally.getDisplayName()).withStyle(ChatFormatting.AQUA));
        if (ally instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.persephone.guest").withStyle(ChatFormatting.GOLD), true);
        }
        return true;
    }

    /**
     * The ray runs from the eye along the look vector, stopped by block colliders. Entities are
     * searched in the holder's box swept along the look vector and inflated by 1, with a 0.6 hit
     * margin, so only live, non-allied, non-songbird entities count. The impact is the entity hit,
     * or else the block stop point.
     */
    public static boolean soundwave(ManasSkillInstance instance, LivingEntity holder, ServerLevel level) {
        var cfg = cfg().soundwave;
        double range = Math.max(2.0, cfg.range);
        double speed = Math.max(0.2, cfg.speed);
        Vec3 eye = holder.getEyePosition();
        Vec3 look = holder.getLookAngle();
        Vec3 end = eye.add(look.scale(range));
        Vec3 blockEnd = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, holder)).getLocation();
        AABB box = holder.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, holder, eye, blockEnd, box,
                e -> e instanceof LivingEntity living && living.isAlive() && !(e instanceof SongbirdEntity)
                        && !ConcertoSongs.isAlly(holder, living), 0.6F);
        Vec3 impact = hit != null ? hit.getLocation() : blockEnd;
        double dist = Math.max(0.5, impact.distanceTo(eye));
        // Travel ticks = ceil(distance / speed), with distance floored at 0.5 and speed at 0.2; 12
        // blocks at speed 0.8 takes 15 ticks.
        int travel = Math.max(1, (int) Math.ceil(dist / speed));
        // Damage is fixed when the wave is cast, from the holder's max health at that moment.
        float damage = (float) (holder.getMaxHealth() * Math.max(0.0, cfg.healthScale));
        int targetId = hit != null ? hit.getEntity().getId() : -1;
        SHOTS.add(new Shot(holder.getUUID(), level, targetId, impact, level.getGameTime() + travel, damage));
        Vec3 from = eye.add(look.scale(0.6)).subtract(0.0, 0.2, 0.0);
        PersephoneFxPacket.send(level, holder.getId(), 6, travel + 2, from, impact, (float) dist, (float) speed);
        level.playSound(null, holder.getX(), holder.getY(), holder.getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.2F, 1.8F);
        level.playSound(null, holder.getX(), holder.getY(), holder.getZ(), SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS, 0.9F, 1.3F);
        return true;
    }

    /**
     * Refreshes the stage's entity before ending it, so end uses the object passed in; an entity
     * with no stage is left alone.
     */
    public static void forget(LivingEntity holder) {
        Stage stage = STAGES.remove(holder.getUUID());
        if (stage == null) return;
        stage.entity = holder;
        end(stage);
    }

    /**
     * Every slot is passed to dismiss, which clears it whether or not a bird is alive. The
     * fever-end packet goes out only when fever was on. Vibes and SAPPED entries stay as they are.
     */
    private static void end(Stage stage) {
        for (int k = 0; k < BIRDS; k++) dismiss(stage, k, bird(stage, k));
        if (stage.fever) {
            stage.fever = false;
            if (stage.entity.level() instanceof ServerLevel level) {
                PersephoneFxPacket.send(level, stage.entity.getId(), 0, 0, stage.entity.position(), 1.0F, 9.0F);
            }
        }
    }

    /**
     * Builds the cleanse set lazily from the config strings, trimming each and skipping any that
     * ResourceLocation.tryParse rejects. A null list gives an empty set.
     */
    private static Set<ResourceLocation> cleansed() {
        List<String> source = cfg().fever.cleansedEffects;
        if (source != cleanseSource) {
            Set<ResourceLocation> ids = new HashSet<>();
            if (source != null) {
                for (String raw : source) {
                    ResourceLocation id = ResourceLocation.tryParse(raw.trim());
                    if (id != null) ids.add(id);
                }
            }
            cleanseIds = ids;
            cleanseSource = source;
        }
        return cleanseIds;
    }

    /**
     * An effect counts only when it has a registry key that is in the configured set; an unkeyed
     * holder gives false.
     */
    private static boolean crowdControl(Holder<MobEffect> effect) {
        return effect.unwrapKey().map(key -> cleansed().contains(key.location())).orElse(false);
    }

    /**
     * Collects matches first and removes them afterwards, so the active-effect collection is not
     * changed while it is being iterated.
     */
    private static void cleanse(LivingEntity entity) {
        List<Holder<MobEffect>> remove = new ArrayList<>();
        for (var effect : entity.getActiveEffects()) {
            if (crowdControl(effect.getEffect())) remove.add(effect.getEffect());
        }
        for (Holder<MobEffect> effect : remove) entity.removeEffect(effect);
    }

    /**
     * Entities without an armor attribute are skipped. The ADD_MULTIPLIED_TOTAL modifier of
     * -amount multiplies final armor by (1 - amount), so an amount of 0.3 turns 20 armor into 14.
     * It is rewritten only when missing or when its amount has changed. Because one fixed id is
     * shared, each enemy carries at most one such modifier, and the latest call sets both its
     * amount and its expiry.
     */
    private static void sap(LivingEntity enemy, double amount, long until) {
        var armor = enemy.getAttribute(Attributes.ARMOR);
        if (armor == null) return;
        AttributeModifier current = armor.getModifier(FEVER_ARMOR_ID);
        if (current == null || Math.abs(current.amount() + amount) > 1.0e-6) {
            armor.addOrUpdateTransientModifier(new AttributeModifier(FEVER_ARMOR_ID, -amount,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        Sap sap = SAPPED.computeIfAbsent(enemy.getUUID(), id -> new Sap());
        sap.entity = enemy;
        sap.until = until;
    }

    /**
     * Removes the modifier only when present.
     */
    private static void unsap(LivingEntity entity) {
        var armor = entity.getAttribute(Attributes.ARMOR);
        if (armor != null && armor.getModifier(FEVER_ARMOR_ID) != null) armor.removeModifier(FEVER_ARMOR_ID);
    }

    private static void feverPulse(Stage stage, double vibes, long now) {
        LivingEntity holder = stage.entity;
        var cfg = cfg().fever;
        double radius = Math.max(1.0, cfg.radius);
        double sq = radius * radius;
        // amount = min(cap, base + perVibe × vibes), with the cap clamped to the range [0, 0.95].
        // Base 0.1, perVibe 0.002 and 100 vibes against a cap of 0.5 give 0.3.
        double amount = Math.min(Math.max(0.0, Math.min(0.95, cfg.armorCap)),
                Math.max(0.0, cfg.armorBase) + Math.max(0.0, cfg.armorPerVibe) * vibes);
        // The box is filtered to a true sphere; songbirds and entities that are neither ally nor
        // enemy are left untouched.
        for (LivingEntity e : holder.level().getEntitiesOfClass(LivingEntity.class, holder.getBoundingBox().inflate(radius),
                e -> e.distanceToSqr(holder) <= sq)) {
            if (e instanceof SongbirdEntity) continue;
            if (ConcertoSongs.isAlly(holder, e)) cleanse(e);
            else if (amount > 0.0 && ConcertoSongs.enemy(holder, e)) sap(e, amount, now + PULSE + 5L);
        }
    }

    /**
     * Compares each ally's absorption with the previous poll and gains vibes when it rose by at
     * least shieldThreshold (floored at 0.01); a rise from 0 to 4 with a threshold of 2 counts. An
     * ally seen for the first time only sets its baseline. The map is rebuilt each poll, so allies
     * who left the list lose their baseline.
     */
    private static void pollShields(Stage stage) {
        LivingEntity holder = stage.entity;
        var cfg = cfg().vibes;
        Map<java.util.UUID, Float> seen = new HashMap<>();
        for (LivingEntity ally : ConcertoSongs.allies(holder)) {
            if (ally instanceof SongbirdEntity) continue;
            if (ally == holder && !cfg.holderCounts) continue;
            float now = ally.getAbsorptionAmount();
            Float before = stage.absorption.get(ally.getUUID());
            seen.put(ally.getUUID(), now);
            if (before != null && now - before >= Math.max(0.01, cfg.shieldThreshold)) {
                gain(stage, ally.getUUID(), stage.shieldGains, cfg.perShield);
            }
        }
        stage.absorption.clear();
        stage.absorption.putAll(seen);
    }

    private static void show(Stage stage, ManasSkillInstance instance, double vibes) {
        double cap = cap();
        // Steps are whole multiples of 6 vibes, with a separate step of 1000 at the cap. Going
        // from 11.9 to 12.0 moves the step from 1 to 2.
        int step = vibes >= cap - 1.0e-3 ? 1000 : (int) Math.floor(vibes / 6.0);
        if (step == stage.shownStep) return;
        // Only a rise from a known step posts a message; the first step and any drop just update
        // shownStep. Reaching the cap always counts as a rise.
        boolean up = step > stage.shownStep && stage.shownStep >= 0;
        stage.shownStep = step;
        if (!up) return;
        message(stage.entity, Component.translatable("trnightmare.persephone.vibes",
                (int) Math.floor(vibes), (int) cap, (int) ConcertoSongs.encore(instance), (int) ConcertoSongs.cap())
                .withStyle(ChatFormatting.AQUA));
    }

    private static void tickStage(Stage stage, ManasSkillInstance instance, long now) {
        LivingEntity holder = stage.entity;
        PersephoneConfig cfg = cfg();
        double vibes = vibes(instance);
        // Idle time runs from the later of the last combat and the last gain. Past the delay,
        // vibes drop by decayPerSecond / 20 each tick, so 2 per second removes 0.1 per tick.
        long idle = now - Math.max(stage.lastCombat, stage.lastGain);
        if (vibes > 0.0 && idle > Math.max(0, cfg.vibes.decayDelaySeconds) * 20L) {
            vibes = setVibes(instance, vibes - Math.max(0.0, cfg.vibes.decayPerSecond) / 20.0);
        }
        int out = 0;
        for (int k = 0; k < BIRDS; k++) {
            SongbirdEntity bird = bird(stage, k);
            // A bird is wanted while vibes meet its threshold, within 1e-6. A wanted but missing
            // bird respawns only after its birdBack tick, and an unwanted live bird is dismissed
            // without a cooldown.
            boolean want = vibes >= threshold(k) - 1.0e-6;
            if (want && bird == null && now >= stage.birdBack[k]) bird = spawn(stage, k);
            else if (!want && bird != null) {
                dismiss(stage, k, bird);
                bird = null;
            }
            if (bird != null) out++;
        }
        // Fever holds exactly while all three birds are alive this tick.
        boolean fever = out == BIRDS;
        // onServerTick calls this only after checking that the holder's level is a ServerLevel.
        ServerLevel level = (ServerLevel) holder.level();
        if (fever != stage.fever) {
            stage.fever = fever;
            if (fever) {
                message(holder, Component.translatable("trnightmare.persephone.fever_start").withStyle(ChatFormatting.GOLD));
                level.playSound(null, holder.getX(), holder.getY(), holder.getZ(), SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.PLAYERS, 1.0F, 1.1F);
                level.playSound(null, holder.getX(), holder.getY(), holder.getZ(), SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS, 1.4F, 1.2F);
                PersephoneFxPacket.send(level, holder.getId(), 9, 50, holder.position(),
                        (float) Math.max(1.0, cfg.fever.radius), 1.0F);
            } else {
                message(holder, Component.translatable("trnightmare.persephone.fever_end").withStyle(ChatFormatting.GRAY));
                PersephoneFxPacket.send(level, holder.getId(), 0, 0, holder.position(), 1.0F, 9.0F);
            }
        } else if (fever && now % FEVER_REFRESH == 0L) {
            PersephoneFxPacket.send(level, holder.getId(), 9, 50, holder.position(),
                    (float) Math.max(1.0, cfg.fever.radius), 1.0F);
        }
        // The holder is cleansed every tick of fever; allies are cleansed only on pulses.
        if (fever) cleanse(holder);
        if (now % PULSE == 0L) {
            // The pulse uses the vibes value after this tick's decay.
            if (fever) feverPulse(stage, vibes, now);
            pollShields(stage);
            // Every 200 ticks, gate entries older than 200 ticks are dropped, so the gate maps do
            // not keep every source ever seen.
            if (now % (PULSE * 20L) == 0L) {
                long stale = now - PULSE * 20L;
                stage.hitGains.values().removeIf(t -> t < stale);
                stage.healGains.values().removeIf(t -> t < stale);
                stage.shieldGains.values().removeIf(t -> t < stale);
            }
        }
        show(stage, instance, vibes);
    }

    /**
     * Drives all timed state. A dead holder, or a removed holder that is not a player, ends its
     * stage. A removed player keeps its stage but is not ticked. Losing the skill or passing the
     * heartbeat deadline also ends the stage. end runs on the collected stages after the loop over
     * STAGES.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (!STAGES.isEmpty()) {
            Iterator<Stage> it = STAGES.values().iterator();
            List<Stage> ended = new ArrayList<>();
            while (it.hasNext()) {
                Stage stage = it.next();
                LivingEntity holder = stage.entity;
                if (!holder.isAlive() || (holder.isRemoved() && !(holder instanceof Player))) {
                    it.remove();
                    ended.add(stage);
                    continue;
                }
                if (holder.isRemoved() || !(holder.level() instanceof ServerLevel)) continue;
                long now = holder.level().getGameTime();
                ManasSkillInstance instance = instanceOf(holder);
                if (instance == null || now > stage.until) {
                    it.remove();
                    ended.add(stage);
                    continue;
                }
                tickStage(stage, instance, now);
            }
            for (Stage stage : ended) end(stage);
        }
        if (!SHOTS.isEmpty()) tickShots();
        // Guests and melodies are dropped once their entity is removed or their expiry tick has
        // passed.
        if (!GUESTS.isEmpty()) GUESTS.values().removeIf(g -> g.entity.isRemoved() || g.until < g.entity.level().getGameTime());
        if (!MELODIES.isEmpty()) MELODIES.values().removeIf(m -> m.entity.isRemoved() || m.until < m.entity.level().getGameTime());
        if (!SAPPED.isEmpty()) {
            Iterator<Sap> it = SAPPED.values().iterator();
            while (it.hasNext()) {
                Sap sap = it.next();
                // The modifier is removed before the entry is dropped, so no armor change is left
                // without a record to clear it.
                if (sap.entity.isRemoved() || sap.until < sap.entity.level().getGameTime()) {
                    unsap(sap.entity);
                    it.remove();
                }
            }
        }
    }

    /**
     * Collects due shots first, then resolves them. A shot deals damage only when it had a target,
     * the holder and the target are both still found in the shot's level, and the target is alive
     * and within 6 blocks (36 squared) of the stored impact. Otherwise only the impact effect
     * plays at the stored point.
     */
    private static void tickShots() {
        Iterator<Shot> it = SHOTS.iterator();
        List<Shot> landed = new ArrayList<>();
        while (it.hasNext()) {
            Shot shot = it.next();
            if (shot.level().getGameTime() >= shot.hitTick()) {
                it.remove();
                landed.add(shot);
            }
        }
        for (Shot shot : landed) {
            ServerLevel level = shot.level();
            Vec3 at = shot.impact();
            if (shot.targetId() >= 0
                    && level.getEntity(shot.holder()) instanceof LivingEntity holder
                    && level.getEntity(shot.targetId()) instanceof LivingEntity target
                    && target.isAlive() && target.distanceToSqr(at) <= 36.0) {
                strike(target, wind(holder, holder, 6), shot.damage());
                // On a hit, the effect moves to the target's current body center.
                at = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            }
            PersephoneFxPacket.send(level, -1, 7, 24, at, 1.6F, 1.0F);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS, 0.9F, 1.5F);
        }
    }

    /**
     * First marks combat for a holder that hits a non-ally or is hit by one. Then it gives vibes
     * for an ally's hit on a non-ally when the attacker is living, not the victim, not a songbird
     * by source or direct entity, and within Concerto range of the holder. The holder's own hits
     * count only with holderCounts. A guest of this holder adds guestBonusVibes, so perHit 2 and a
     * bonus of 3 give 5. Each attacker's hits are gated by its own cooldown.
     */
    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide() || STAGES.isEmpty() || event.getNewDamage() <= 0.0F) return;
        long now = victim.level().getGameTime();
        Entity direct = event.getSource().getDirectEntity();
        LivingEntity attacker = null;
        if (event.getSource().getEntity() instanceof LivingEntity living) attacker = living;
        PersephoneConfig.VibesSettings cfg = cfg().vibes;
        for (Stage stage : STAGES.values()) {
            LivingEntity holder = stage.entity;
            if (holder.level() != victim.level()) continue;
            if ((attacker == holder && victim != holder && !ConcertoSongs.isAlly(holder, victim))
                    || (victim == holder && attacker != null && attacker != holder && !ConcertoSongs.isAlly(holder, attacker))) {
                stage.lastCombat = now;
            }
            if (attacker == null || attacker == victim || attacker instanceof SongbirdEntity
                    || direct instanceof SongbirdEntity) continue;
            if (attacker == holder && !cfg.holderCounts) continue;
            if (!inRange(holder, attacker)) continue;
            if (!ConcertoSongs.isAlly(holder, attacker) || ConcertoSongs.isAlly(holder, victim)) continue;
            double amount = cfg.perHit + (isGuestOf(attacker, holder) ? Math.max(0.0, cfg().leap.guestBonusVibes) : 0.0);
            gain(stage, attacker.getUUID(), stage.hitGains, amount);
        }
    }

    /**
     * Counts heals of at least healThreshold on an ally in range that is not already at full
     * health. The gate is keyed by the healed entity, and songbirds never count.
     */
    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        LivingEntity healed = event.getEntity();
        if (healed.level().isClientSide() || STAGES.isEmpty() || healed instanceof SongbirdEntity) return;
        PersephoneConfig.VibesSettings cfg = cfg().vibes;
        if (event.getAmount() < cfg.healThreshold || healed.getHealth() >= healed.getMaxHealth()) return;
        for (Stage stage : STAGES.values()) {
            LivingEntity holder = stage.entity;
            if ((healed == holder && !cfg.holderCounts) || !inRange(holder, healed)
                    || !ConcertoSongs.isAlly(holder, healed)) continue;
            gain(stage, healed.getUUID(), stage.healGains, cfg.perHeal);
        }
    }

    /**
     * HIGH priority applies the melody multiplier before normal-priority listeners see the amount.
     * Self-damage and expired melodies are ignored, since expiry is pruned only on ticks. A bonus
     * of 0.2 turns 10 damage into 12.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (MELODIES.isEmpty() || event.getEntity().level().isClientSide()) return;
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        Melody melody = MELODIES.get(attacker.getUUID());
        if (melody == null || attacker == event.getEntity() || melody.until < attacker.level().getGameTime() || melody.bonus <= 0.0) return;
        event.setAmount((float) (event.getAmount() * (1.0 + melody.bonus)));
    }

    /**
     * Blocks listed effects only on a holder whose own stage is in fever; allies are covered by
     * the pulse cleanse instead.
     */
    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide() || STAGES.isEmpty() || !inFever(entity)) return;
        if (crowdControl(event.getEffectInstance().getEffect())) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /**
     * Runs for any entity on the server side; forget does nothing for entities without a stage.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (!entity.level().isClientSide()) forget(entity);
    }

    /**
     * Drops every per-entity record for the leaving player and strips its fever armor modifier.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        java.util.UUID id = event.getEntity().getUUID();
        forget(event.getEntity());
        GUESTS.remove(id);
        MELODIES.remove(id);
        Sap sap = SAPPED.remove(id);
        if (sap != null) unsap(event.getEntity());
    }

    /**
     * Ends every stage and strips every armor modifier before clearing the maps; pending shots are
     * dropped without resolving.
     */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        for (Stage stage : new ArrayList<>(STAGES.values())) end(stage);
        for (Sap sap : SAPPED.values()) unsap(sap.entity);
        STAGES.clear();
        GUESTS.clear();
        MELODIES.clear();
        SAPPED.clear();
        SHOTS.clear();
    }
}
