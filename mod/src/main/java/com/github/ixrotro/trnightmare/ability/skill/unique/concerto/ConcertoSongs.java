/*
 * Runs the Concerto and Persephone songs on the server, keeping per-singer state in SINGERS and
 * per-ally timed effects in BUFFS, both keyed by entity UUID. Skill code calls heartbeat to keep
 * Resonance's passive window open, and calls aria, hum, startConcerto and sweetDream to cast. Each
 * server tick refreshes ally buffs every REFRESH ticks, drives the concerto flight, expires buffs
 * and syncs the singer's state to clients. Damage handlers apply Hum and Aria, confirm critical
 * hits in the same tick they happen so they can feed the Encore, and break a concerto on a heavy
 * hit. register() must be called to hook the non-player crit roll, and death, logout, dimension
 * change and server stop end concertos and strip modifiers.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.concerto;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.PersephoneSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.LevelFiveProgress;
import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.ConcertoConfig;
import com.github.ixrotro.trnightmare.network.play2client.ConcertoFxPacket;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.attribute.api.AttributeEvents;
import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The songs of Concerto and Persephone:
 *
 * <ul>
 *   <li><b>Resonance</b> (toggle) gives nearby allies a critical damage bonus, and their
 *       critical hits on non-allies fill the Encore meter.
 *   <li><b>Aria</b> raises the damage dealt by nearby allies for a while.
 *   <li><b>Hum</b> reduces the damage taken by nearby allies and grants absorption scaled
 *       on their max health.
 *   <li><b>Concerto</b> spends the Encore, lifts the singer into the air, shares part of his
 *       attack damage with allies and cuts their cooldowns. Sweet Dream ends it with an
 *       area blast that refunds part of the Encore.
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ConcertoSongs {

    /**
     * Only static state and handlers live here, so no instance is ever made.
     */
    private ConcertoSongs() {}

    /**
     * The Encore is stored raw, from 0 to cap(), in the skill instance tag so it persists with the
     * skill; Singer.encore only mirrors it as a 0..1 fraction for syncing.
     */
    public static final String TAG_ENCORE = "concertoEncore";
    /**
     * Set while a concerto holds the holder aloft, so land() knows there is a gravity state to
     * restore.
     */
    private static final String TAG_FLOATING = "concertoFloating";
    /**
     * Holds the no-gravity flag the holder had before floating; startConcerto writes it only when
     * not already floating, so a second start cannot overwrite the original value with true.
     */
    private static final String TAG_WAS_NO_GRAVITY = "concertoWasNoGravity";

    /**
     * One fixed id per attribute means an entity carries at most one such modifier, so overlapping
     * singers replace the amount instead of stacking.
     */
    private static final ResourceLocation CRIT_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "concerto_resonance_crit");
    private static final ResourceLocation ATTACK_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "concerto_attack_share");
    private static final ResourceLocation ABSORB_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "concerto_hum_absorption");

    /** Ticks between ally refreshes; refreshed effects last LINGER ticks. */
    private static final int REFRESH = 10;
    /**
     * Each refresh pushes the expiry LINGER ticks ahead, three refresh periods, so an ally who
     * leaves range keeps the effect for about 30 more ticks before tickBuffs strips it.
     */
    private static final int LINGER = 30;
    /**
     * Lifetime in ticks given to the note visuals sent by ConcertoFxPacket.
     */
    private static final int NOTES_LIFE = 30;

    /**
     * Per-singer state, created on demand by singer() and dropped by tickSingers once nothing is
     * active, or by silence/forget.
     */
    private static final class Singer {
        /**
         * Refreshed by singer() on every lookup, because an entity handle can go stale while the
         * UUID stays the same.
         */
        LivingEntity entity;
        /**
         * Mirrors the skill's toggle at each heartbeat; silenceResonance clears it until the next
         * heartbeat.
         */
        boolean toggled;
        /**
         * Game time up to which Resonance counts as passive; if heartbeat stops coming, the
         * passive lapses on its own.
         */
        long passiveUntil;
        /**
         * Encore as a fraction of cap(), kept in step with the skill tag by heartbeat and
         * setEncore.
         */
        float encore;
        /**
         * Tick of the last Encore gain, used by gainEncore to throttle gains; it only moves when a
         * gain actually happens.
         */
        long lastGain;
        /**
         * End of the Aria song; while in the future it keeps the Singer tracked and tells silence
         * to stop the song visual.
         */
        long singUntil;
        long concertoStart;
        /**
         * Zero means no concerto; endConcerto resets it to zero.
         */
        long concertoUntil;
        /**
         * Attack damage captured at concerto start, the base for the shared attack and for the
         * Sweet Dream scaling.
         */
        double attack;
        /**
         * Allies who already got this concerto's cooldown cut, so repeated joins on each refresh
         * cut only once.
         */
        final Set<UUID> joined = new HashSet<>();
        /**
         * Last flags and Encore sent to the client; starting at -1 forces a send on the first
         * tick.
         */
        int sentFlags = -1;
        float sentEncore = -1f;

        Singer(LivingEntity entity) {
            this.entity = entity;
        }

        /**
         * Keyed on concertoUntil rather than a flag, so endConcerto only has to zero one field.
         */
        boolean concerto() {
            return this.concertoUntil > 0;
        }
    }

    /**
     * Timed effects on one affected entity; every "until" is a game time, and crit, attack and hum
     * use 0 to mean already cleared.
     */
    private static final class Buff {
        LivingEntity entity;
        // Aria
        long ariaUntil;
        /**
         * Fraction added to outgoing damage: 0.25 turns a 10 damage hit into 12.5.
         */
        double ariaBonus;
        // Hum
        long humUntil;
        /**
         * Fraction taken off incoming damage, clamped by hum() to 0..0.95.
         */
        double humReduction;
        // Resonance
        long critUntil;
        // Concerto share
        long attackUntil;
        /**
         * Flat attack damage currently applied through ATTACK_ID; only one singer's share is held
         * at a time.
         */
        double attackAmount;
        /**
         * The singer whose share is applied, so endConcerto strips only his share and leaves
         * another singer's alone.
         */
        @Nullable
        UUID attackFrom;

        Buff(LivingEntity entity) {
            this.entity = entity;
        }
    }

    /**
     * A non-player's critical roll: target entity id, tick and base damage, kept until the
     * incoming damage can show whether the crit really applied.
     */
    private record Roll(int targetId, long tick, float base) {
    }

    /**
     * A confirmed critical hit on a target in a given tick, consumed by onDamaged.
     */
    private record Crit(int targetId, long tick) {
    }

    /**
     * Keyed by UUID so a stale handle can be swapped for a fresh one without losing state.
     */
    private static final Map<UUID, Singer> SINGERS = new HashMap<>();
    private static final Map<UUID, Buff> BUFFS = new HashMap<>();
    // Critical rolls of non-player attackers, checked against the damage that follows.
    private static final Map<UUID, Roll> ROLLS = new HashMap<>();
    /** Critical hits of this tick, to attribute the damage event that follows. */
    private static final Map<UUID, Crit> CRITS = new HashMap<>();

    /**
     * The NeoForge handlers register through the annotation, but the ManasCore crit chance event
     * must be hooked here; without it, non-player crits never reach ROLLS.
     */
    public static void register() {
        AttributeEvents.CRITICAL_ATTACK_CHANCE_EVENT.register(ConcertoSongs::onCritRoll);
    }

    /**
     * Every use reads the config afresh through ConcertoConfig.get().
     */
    private static ConcertoConfig cfg() {
        return ConcertoConfig.get();
    }

    /**
     * Floored at 1, so the fraction and quarter maths in setEncore and gainEncore never divide by
     * zero or a negative.
     */
    public static double cap() {
        return Math.max(1.0, cfg().encore.cap);
    }

    public static double encore(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getDouble(TAG_ENCORE);
    }

    /**
     * Clamps into 0..cap and mirrors the fraction to a tracked Singer, so the tick sync sees the
     * change. For example, with cap 100, a value of 130 stores 100 and a fraction of 1.0, and -5
     * stores 0.
     */
    private static void setEncore(ManasSkillInstance instance, LivingEntity holder, double value) {
        final double cap = cap();
        final double amount = Math.max(0.0, Math.min(cap, value));
        instance.getOrCreateTag().putDouble(TAG_ENCORE, amount);
        instance.markDirty();
        final Singer singer = SINGERS.get(holder.getUUID());
        if (singer != null) singer.encore = (float) (amount / cap);
    }

    /** The Persephone instance if learned, otherwise the Concerto one. */
    @Nullable
    public static ManasSkillInstance instanceOf(LivingEntity entity) {
        // Persephone wins when both are learned, so the Encore and gravity tags live on the
        // Persephone instance in that case.
        final SkillStorage skills = SkillAPI.getSkillsFrom(entity);
        final ManasSkillInstance persephone =
                skills.getSkill(UltimateSkills.PERSEPHONE.get()).orElse(null);
        if (persephone != null) return persephone;
        return skills.getSkill(UniqueSkills.CONCERTO.get()).orElse(null);
    }

    /** Whether the given skill is the one carrying the entity's songs. */
    public static boolean leads(LivingEntity entity, ManasSkill skill) {
        // With Persephone learned, this returns false for Concerto, because the songs run on the
        // Persephone instance.
        final ManasSkillInstance song = instanceOf(entity);
        return song != null && song.getSkill() == skill;
    }

    /**
     * Used by cutCooldowns to leave the song skills' own cooldowns untouched.
     */
    private static boolean singingSkill(ManasSkillInstance instance) {
        return instance.getSkill() instanceof ConcertoSkill
                || instance.getSkill() instanceof PersephoneSkill;
    }

    /**
     * False for an untracked entity, without creating a Singer.
     */
    public static boolean inConcerto(LivingEntity entity) {
        final Singer singer = SINGERS.get(entity.getUUID());
        return singer != null && singer.concerto();
    }

    /**
     * Creates the entry if missing and always refreshes the handle, so the callers act on the
     * current entity.
     */
    private static Singer singer(LivingEntity entity) {
        final Singer singer = SINGERS.computeIfAbsent(entity.getUUID(), id -> new Singer(entity));
        singer.entity = entity;
        return singer;
    }

    /**
     * Same on-demand lookup as singer(), for the BUFFS map.
     */
    private static Buff buff(LivingEntity entity) {
        final Buff buff = BUFFS.computeIfAbsent(entity.getUUID(), id -> new Buff(entity));
        buff.entity = entity;
        return buff;
    }


    /** Keeps the singer's passive window open for the given number of ticks. */
    public static void heartbeat(ManasSkillInstance instance, LivingEntity entity, int window) {
        // Only the server tracks singers. The window is counted from now, so the passive ends
        // window ticks after the last heartbeat.
        if (entity.level().isClientSide()) return;
        final Singer singer = singer(entity);
        singer.toggled = instance.isToggled();
        singer.passiveUntil = entity.level().getGameTime() + window;
        singer.encore = (float) (encore(instance) / cap());
    }


    /**
     * Order matters: self is always an ally; armor stands, spectators and the dead never are; and
     * a mob targeting the holder is excluded before team, ownership and subordinate checks could
     * accept it.
     */
    public static boolean isAlly(LivingEntity holder, LivingEntity other) {
        if (other == holder) return true;
        if (other instanceof ArmorStand || other.isSpectator() || !other.isAlive()) return false;
        if (other instanceof Mob mob && mob.getTarget() == holder) return false;
        if (holder.isAlliedTo(other) || other.isAlliedTo(holder)) return true;
        if (other instanceof OwnableEntity ownable
                && holder.getUUID().equals(ownable.getOwnerUUID())) return true;
        return SubordinateHelper.isSubordinate(holder, other)
                || SubordinateHelper.isAlly(holder, other)
                || OwnershipCompatHelper.isSubordinate(holder, other);
    }

    /** Non-allies that are hostile, vulnerable players, or mobs targeting an ally. */
    public static boolean enemy(LivingEntity holder, LivingEntity other) {
        // Allies are never enemies. Players count only when not invulnerable, Enemy types always
        // count, and any other mob counts only while it targets one of the holder's allies.
        if (other == holder || !other.isAlive() || other.isSpectator()
                || other instanceof ArmorStand || isAlly(holder, other)) return false;
        if (other instanceof Player player) return !player.getAbilities().invulnerable;
        if (other instanceof Enemy) return true;
        return other instanceof Mob mob && mob.getTarget() != null && isAlly(holder, mob.getTarget());
    }

    /** Allies inside the configured radius of the singer right now. */
    public static List<LivingEntity> allies(LivingEntity holder) {
        // The box query is narrowed by squared distance, so the area is a sphere of at least 1
        // block. The holder is included, since isAlly accepts him.
        final double range = Math.max(1.0, cfg().range);
        final double sq = range * range;
        return holder.level().getEntitiesOfClass(LivingEntity.class,
                holder.getBoundingBox().inflate(range),
                entity -> entity.distanceToSqr(holder) <= sq && isAlly(holder, entity));
    }

    /**
     * Checks the level first, because a distance between entities in different dimensions means
     * nothing.
     */
    private static boolean inRange(LivingEntity holder, Entity other) {
        final double range = Math.max(1.0, cfg().range);
        return other.level() == holder.level()
                && other.distanceToSqr(holder) <= range * range;
    }

    /** Add or update one of our modifiers, or remove it when the amount is zero. */
    private static void modifier(LivingEntity entity, Holder<Attribute> attribute,
                                 ResourceLocation id, double amount) {
        // Entities without the attribute are skipped. The modifier is rewritten only when its
        // amount changes, so refreshing every 10 ticks with the same value does nothing, and it is
        // transient.
        final AttributeInstance inst = entity.getAttribute(attribute);
        if (inst == null) return;
        if (amount == 0.0) {
            inst.removeModifier(id);
            return;
        }
        final AttributeModifier current = inst.getModifier(id);
        if (current == null || current.amount() != amount) {
            inst.addOrUpdateTransientModifier(
                    new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void message(LivingEntity entity, Component text) {
        if (entity instanceof Player player) player.displayClientMessage(text, true);
    }

    /** The singer's attack source, carrying MP when he holds the skill. */
    private static DamageSource source(LivingEntity holder) {
        // Attributes the hit to the player or mob; when he has a song instance, the source goes
        // through LegacySkillHelper.sourceWithMP with that instance.
        final DamageSource base = holder instanceof Player player
                ? holder.damageSources().playerAttack(player)
                : holder.damageSources().mobAttack(holder);
        final ManasSkillInstance instance = instanceOf(holder);
        return instance == null ? base : LegacySkillHelper.sourceWithMP(base, holder, instance);
    }

    /**
     * Sends visual kind 2 above the target, at the given power; does nothing off a server level.
     */
    private static void notes(LivingEntity target, float power) {
        if (target.level() instanceof ServerLevel level) {
            ConcertoFxPacket.send(level, target.getId(), 2, NOTES_LIFE, target.position(),
                    target.getBbHeight(), power);
        }
    }

    /**
     * Duration is seconds times 20, at least 20 ticks. The return value counts the holder too,
     * since allies() includes him.
     */
    public static int aria(LivingEntity holder, ServerLevel level) {
        final ConcertoConfig.AriaSettings cfg = cfg().aria;
        final int ticks = Math.max(1, cfg.seconds) * 20;
        final long now = level.getGameTime();
        final List<LivingEntity> allies = allies(holder);
        for (LivingEntity ally : allies) {
            final Buff buff = buff(ally);
            // An expired Aria takes the configured bonus outright; a live one keeps the larger of
            // old and new, so recasting never lowers it.
            buff.ariaBonus = (buff.ariaUntil < now)
                    ? Math.max(0.0, cfg.damageBonus)
                    : Math.max(buff.ariaBonus, cfg.damageBonus);
            // Only extends, never shortens: with until 1000, now 990 and 200 ticks, the expiry
            // becomes 1190.
            buff.ariaUntil = Math.max(buff.ariaUntil, now + ticks);
            notes(ally, 1.0F);
        }

        final Singer singer = singer(holder);
        // Keeps the Singer alive in tickSingers while the song plays, even with Resonance off.
        singer.singUntil = now + ticks;

        // Sends visual kind 7 sized to the range, then kind 1, which lasts as long as the song.
        ConcertoFxPacket.send(level, holder.getId(), 7, NOTES_LIFE, holder.position(),
                (float) Math.max(1.0, cfg().range), 1.0F);
        ConcertoFxPacket.send(level, holder.getId(), 1, ticks, holder.position(),
                holder.getBbHeight(), 1.0F);

        ConcertoMusic.play(holder, level);

        level.playSound(null, holder.getX(), holder.getY(), holder.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.6F, 1.2F);
        level.playSound(null, holder.getX(), holder.getY(), holder.getZ(),
                SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS, 1.2F, 1.4F);
        return allies.size();
    }


    /**
     * Like aria, but the buff cuts incoming damage and also grants absorption.
     */
    public static int hum(LivingEntity holder, ServerLevel level) {
        final ConcertoConfig.HumSettings cfg = cfg().hum;
        final int ticks = Math.max(1, cfg.seconds) * 20;
        final long now = level.getGameTime();
        final List<LivingEntity> allies = allies(holder);
        for (LivingEntity ally : allies) {
            final Buff buff = buff(ally);
            // Hum is capped at 95% reduction, fresh or refreshed.
            final double reduction = Math.max(0.0, Math.min(0.95, cfg.damageReduction));
            // Same fresh-versus-refresh rule as Aria: expired takes the new value, active keeps
            // the larger.
            buff.humReduction = (buff.humUntil < now) ? reduction : Math.max(buff.humReduction, reduction);
            buff.humUntil = Math.max(buff.humUntil, now + ticks);
            // Absorption scales on the ally's own max health: 20 health with 0.5 gives 10.
            final double absorb = ally.getMaxHealth() * Math.max(0.0, cfg.absorption);
            if (absorb > 0.0) {
                // The max-absorption cap is raised first, so setAbsorptionAmount is not clipped.
                // Existing absorption is never lowered, and clearAbsorb undoes this when Hum
                // expires.
                modifier(ally, Attributes.MAX_ABSORPTION, ABSORB_ID, absorb);
                ally.setAbsorptionAmount((float) Math.max(ally.getAbsorptionAmount(), absorb));
            }
            notes(ally, 0.6F);
        }
        ConcertoFxPacket.send(level, holder.getId(), 6, NOTES_LIFE * 2, holder.position(),
                holder.getBbHeight(), 0.6F);

        ConcertoMusic.play(holder, level);

        level.playSound(null, holder.getX(), holder.getY(), holder.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 0.7F);
        return allies.size();
    }

    /**
     * Returns false and changes nothing while a concerto is already running. Otherwise it spends
     * the whole Encore, snapshots attack, saves the gravity state, floats the holder and joins the
     * allies in range; later arrivals join on each refresh in tickSingers.
     */
    public static boolean startConcerto(ManasSkillInstance instance, LivingEntity holder, ServerLevel level) {
        final Singer singer = singer(holder);
        if (singer.concerto()) return false;
        final ConcertoConfig.ConcertoSettings cfg = cfg().concerto;
        final long now = level.getGameTime();
        final int ticks = Math.max(1, cfg.seconds) * 20;
        setEncore(instance, holder, 0.0);

        // Captured before anyone joins; join gives the holder no share, so this is his own attack
        // damage.
        singer.attack = Math.max(0.0, holder.getAttributeValue(Attributes.ATTACK_DAMAGE));
        singer.concertoStart = now;
        singer.concertoUntil = now + ticks;
        singer.joined.clear();

        final CompoundTag tag = instance.getOrCreateTag();
        // The original gravity flag is saved only on the first float, so a float mark left from
        // earlier still restores the true original.
        if (!tag.getBoolean(TAG_FLOATING)) {
            tag.putBoolean(TAG_WAS_NO_GRAVITY, holder.isNoGravity());
        }
        tag.putBoolean(TAG_FLOATING, true);
        instance.markDirty();
        holder.setNoGravity(true);
        // Cleared so the time spent rising and hovering never adds fall damage.
        holder.fallDistance = 0.0F;

        for (LivingEntity ally : allies(holder)) join(singer, ally, now);

        ConcertoFxPacket.send(level, holder.getId(), 3, ticks, holder.position(),
                holder.getBbHeight(), 1.0F);

        ConcertoMusic.play(holder, level);

        level.playSound(null, holder.getX(), holder.getY(), holder.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.6F, 1.5F);
        level.playSound(null, holder.getX(), holder.getY(), holder.getZ(),
                SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS, 1.4F, 1.2F);
        message(holder, Component.translatable("trnightmare.concerto.begin")
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    /**
     * Gives a non-holder ally the attack share and, once per concerto, a cooldown cut; the holder
     * himself gets the cut but no share. For example, attack 20 with attackShare 0.25 gives +5
     * attack damage.
     */
    private static void join(Singer singer, LivingEntity ally, long now) {
        final ConcertoConfig.ConcertoSettings cfg = cfg().concerto;
        final LivingEntity holder = singer.entity;
        if (ally != holder) {
            final Buff buff = buff(ally);
            final double amount = singer.attack * Math.max(0.0, cfg.attackShare);
            // The share is taken over when the old one has expired, has no source, is this
            // singer's own, or is smaller; otherwise a larger share from another singer stays in
            // place.
            if (buff.attackUntil < now || buff.attackFrom == null
                    || buff.attackFrom.equals(holder.getUUID()) || amount > buff.attackAmount) {
                buff.attackAmount = amount;
                buff.attackFrom = holder.getUUID();
                modifier(ally, Attributes.ATTACK_DAMAGE, ATTACK_ID, amount);
            }
            // The expiry is extended in every case, so the share lasts LINGER ticks past the last
            // refresh.
            buff.attackUntil = Math.max(buff.attackUntil, now + LINGER);
        }
        // Set.add is false on a repeat, which limits the cut to one per ally per concerto.
        if (singer.joined.add(ally.getUUID())) {
            cutCooldowns(ally, Math.max(0.0, Math.min(1.0, cfg.cooldownCut)));
            notes(ally, 1.0F);
        }
    }

    /**
     * A full cut: ceil(cooldown * 1) equals the cooldown, so every non-song mode drops to 0.
     */
    public static void clearCooldowns(LivingEntity ally) {
        cutCooldowns(ally, 1.0);
    }

    /**
     * Cuts every mode's cooldown by a fraction, rounding the cut up; a cut of zero or less does
     * nothing.
     */
    private static void cutCooldowns(LivingEntity ally, double cut) {
        if (cut <= 0.0) return;
        final SkillStorage skills = SkillAPI.getSkillsFrom(ally);
        boolean any = false;
        // Iterates over a copy of the learned skills, so changes made during the loop cannot
        // disturb the iteration.
        for (ManasSkillInstance instance : new ArrayList<>(skills.getLearnedSkills())) {
            if (singingSkill(instance)) continue; // the songs themselves are never cut
            boolean changed = false;
            for (int mode = 0; mode < instance.getModes(); mode++) {
                final int cooldown = instance.getCoolDown(mode);
                if (cooldown <= 0) continue;
                // Round the cut up.
                final int cut2 = (int) Math.ceil(cooldown * cut);
                instance.setCoolDown(Math.max(0, cooldown - cut2), mode);
                changed = true;
            }
            if (changed) {
                instance.markDirty();
                any = true;
            }
        }
        // The storage is marked dirty only if at least one instance changed.
        if (any) skills.markDirty();
    }

    /**
     * Works only during a concerto, returning false otherwise. It strikes enemies in the radius,
     * ends the concerto and refunds part of the Encore.
     */
    public static boolean sweetDream(ManasSkillInstance instance, LivingEntity holder, ServerLevel level) {
        final Singer singer = SINGERS.get(holder.getUUID());
        if (singer == null || !singer.concerto()) return false;
        final ConcertoConfig.SweetDreamSettings cfg = cfg().sweetDream;

        final double radius = Math.max(1.0, cfg.radius);
        // Flat damage plus attackScale times the larger of the snapshot and the current attack: 10
        // + 1.5 * 8 gives 22.
        final float damage = (float) (Math.max(0.0, cfg.damage)
                + Math.max(0.0, cfg.attackScale)
                * Math.max(singer.attack, holder.getAttributeValue(Attributes.ATTACK_DAMAGE)));

        final DamageSource source = source(holder);
        int struck = 0;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                holder.getBoundingBox().inflate(radius),
                r -> r.distanceToSqr(holder) <= radius * radius && enemy(holder, r))) {
            struck++;
            Vec3 away = target.position().subtract(holder.position());
            away = new Vec3(away.x, 0.0, away.z);
            // A target almost exactly on the holder has no usable horizontal direction, so it is
            // pushed along the holder's facing instead.
            final Vec3 dir = away.lengthSqr() < 1.0E-4
                    ? Vec3.directionFromRotation(0.0F, holder.getYRot())
                    : away.normalize();
            if (damage > 0.0F) {
                // Resetting the hurt cooldown lets the blast land even right after another hit.
                target.invulnerableTime = 0;
                target.hurt(source, damage);
            }
            // Full knockback resistance only halves the push. Knockback 1.2 with resistance 0.4
            // gives 1.2 * 0.8 = 0.96 horizontally, and 0.35 + 0.144 upward.
            final double knock = Math.max(0.0, cfg.knockback)
                    * (1.0 - Math.min(1.0, target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE)) * 0.5);
            target.setDeltaMovement(target.getDeltaMovement()
                    .add(dir.x * knock, 0.35 + 0.15 * knock, dir.z * knock));
            // Forces the new velocity to reach the client.
            target.hurtMarked = true;
        }

        LevelFiveProgress.add(holder, "trnightmare_concerto_sweet_dream_hits", struck);
        LevelFiveProgress.add(holder, "trnightmare_concerto_concerts_finished", 1);
        final double at = Math.max(0.0, Math.min(1.0, cfg.refund));

        // The concerto ends first; the refund then adds to whatever Encore was earned since it
        // started, which was zeroed at start. With cap 100 and refund 0.3, that adds 30.
        endConcerto(singer, null);
        setEncore(instance, holder, encore(instance) + cap() * at); // partial Encore refund

        ConcertoFxPacket.send(level, holder.getId(), 4, 40,
                holder.position().add(0.0, holder.getBbHeight() * 0.5, 0.0), (float) radius, 1.0F);

        level.playSound(null, holder.getX(), holder.getY(), holder.getZ(),
                SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS, 2.0F, 0.8F);
        level.playSound(null, holder.getX(), holder.getY(), holder.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 2.0F, 0.6F);
        level.playSound(null, holder.getX(), holder.getY(), holder.getZ(),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.8F, 1.6F);
        message(holder, Component.translatable("trnightmare.concerto.finale")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /**
     * Does nothing when no concerto is running, so the many callers can invoke it freely.
     */
    private static void endConcerto(Singer singer, @Nullable Component reason) {
        if (!singer.concerto()) return;
        final LivingEntity holder = singer.entity;
        final UUID id = holder.getUUID();
        // Zeroing concertoUntil first makes later calls no-ops, even though the cleanup below
        // runs.
        singer.concertoUntil = 0L;
        singer.joined.clear();

        // His share leaves with the song, wherever the hearers have wandered.
        for (Buff buff : BUFFS.values()) {
            if (id.equals(buff.attackFrom)) {
                buff.attackUntil = 0L;
                buff.attackFrom = null;
                buff.attackAmount = 0.0;
                modifier(buff.entity, Attributes.ATTACK_DAMAGE, ATTACK_ID, 0.0);
            }
        }

        final ManasSkillInstance instance = instanceOf(holder);
        if (instance != null) {
            land(instance, holder);
            // Starts the cooldown of mode 2 on the song instance.
            instance.setCoolDown(Math.max(0, cfg().concerto.cooldownSeconds), 2);
            instance.markDirty();
        } else if (holder.isNoGravity()) {
            holder.setNoGravity(false);
        }
        // A singer dropped mid-flight gets a moment of grace instead of a crater.
        if (holder.isAlive()) {
            // Sixty ticks of Slow Falling with hidden particles.
            holder.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false, true));
        }
        holder.fallDistance = 0.0F;

        if (holder.level() instanceof ServerLevel level) {
            // Sends visual kind 5 with no lifetime, then a deactivation sound.
            ConcertoFxPacket.send(level, holder.getId(), 5, 0, holder.position(),
                    holder.getBbHeight(), 0.0F);
            level.playSound(null, holder.getX(), holder.getY(), holder.getZ(),
                    SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.0F, 1.4F);
        }
        if (reason != null) message(holder, reason);
    }

    /** Restores the gravity state saved when the concerto began. */
    public static void land(ManasSkillInstance instance, LivingEntity holder) {
        // Does nothing unless the floating mark is set; otherwise it restores the saved flag and
        // removes both tags, so a second call is harmless.
        final CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(TAG_FLOATING)) return;
        holder.setNoGravity(tag.getBoolean(TAG_WAS_NO_GRAVITY));
        tag.remove(TAG_FLOATING);
        tag.remove(TAG_WAS_NO_GRAVITY);
        instance.markDirty();
    }

    /**
     * Stops the music, drops the Singer and ends any concerto, clearing the client's song state.
     * It lands the holder even when no Singer was tracked, since the tag may still mark him as
     * floating.
     */
    public static void forget(ManasSkillInstance instance, LivingEntity holder) {
        ConcertoMusic.stop(holder);

        final Singer singer = SINGERS.remove(holder.getUUID());
        if (singer != null) {
            // The removed Singer may hold an old handle; endConcerto must act on the current
            // entity.
            singer.entity = holder;
            endConcerto(singer, null);
            ConcertoFxPacket.state(holder, 0, 0.0F);// clear his song visuals
        }
        land(instance, holder);
    }

    /**
     * Only clears the flag for now; the next heartbeat sets it again from the instance's toggle.
     */
    public static void silenceResonance(LivingEntity holder) {
        final Singer singer = SINGERS.get(holder.getUUID());
        if (singer != null) singer.toggled = false;
    }

    /**
     * Fully drops a singer: ends the concerto, sends visual kind 5 to stop a still-playing Aria
     * song, and zeroes the client state.
     */
    private static void silence(UUID id, @Nullable Component reason) {
        final Singer singer = SINGERS.remove(id);
        if (singer == null) return;
        endConcerto(singer, reason);
        if (singer.entity.level() instanceof ServerLevel level
                && singer.singUntil > level.getGameTime()) {
            ConcertoFxPacket.send(level, singer.entity.getId(), 5, 1, singer.entity.position(),
                    singer.entity.getBbHeight(), 0.0F);
        }
        ConcertoFxPacket.state(singer.entity, 0, 0.0F);
    }

    /**
     * Adds gainPerCrit to the Encore at most once per gainIntervalTicks. With an interval of 10, a
     * gain at 100 blocks another until tick 110.
     */
    private static void gainEncore(Singer singer, long now) {
        final ConcertoConfig.EncoreSettings cfg = cfg().encore;
        if (now - singer.lastGain < Math.max(0, cfg.gainIntervalTicks)) return;
        final LivingEntity holder = singer.entity;
        final ManasSkillInstance instance = instanceOf(holder);
        if (instance == null) return;
        final double before = encore(instance);
        final double cap = cap();
        // Already full: returns before lastGain moves, so the throttle is untouched.
        if (before >= cap) return;
        singer.lastGain = now;
        final double gained = Math.max(0.0, cfg.gainPerCrit);
        final double after = Math.min(cap, before + gained);
        setEncore(instance, holder, after);
        // Progress counts only the points actually added, rounded; with 98 of 100 and a gain of
        // 10, it counts 2.
        final int generated = (int) Math.round(after - before);
        if (generated > 0) {
            LevelFiveProgress.add(holder, "trnightmare_concerto_encore_earned", generated);
        }
        // Quarters of the bar: 70 to 80 out of 100 goes from floor(2.8) = 2 to floor(3.2) = 3,
        // which prints "80/100".
        final int quarterBefore = (int) Math.floor(before / cap * 4);
        final int quarterAfter = (int) Math.floor(after / cap * 4);
        if (after >= cap) {
            message(holder, Component.translatable("trnightmare.concerto.encore_full")
                    .withStyle(ChatFormatting.GOLD));
            if (holder.level() instanceof ServerLevel level) {
                level.playSound(null, holder.getX(), holder.getY(), holder.getZ(),
                        SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS, 0.8F, 1.6F);
            }
        } else if (quarterAfter > quarterBefore) {
            message(holder, Component.translatable("trnightmare.concerto.encore",
                            (int) after, (int) cap).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }


    /**
     * Non-player attackers only, since players are covered by CriticalHitEvent. A roll is not yet
     * a crit, so it is stored for onIncomingDamageLate to check and the event always passes.
     */
    private static EventResult onCritRoll(LivingEntity attacker, Entity target,
                                          float base, Changeable<Float> damage,
                                          Changeable<Double> chance) {
        if (attacker == null || target == null
                || attacker.level().isClientSide()
                || attacker instanceof Player
                || SINGERS.isEmpty()) return EventResult.pass();
        ROLLS.put(attacker.getUUID(), new Roll(target.getId(), attacker.level().getGameTime(), base));
        return EventResult.pass();
    }

    /**
     * Lowest priority, so changes other handlers made to the crit flag or the multiplier are
     * already in place. A multiplier above 1 counts even without a vanilla crit.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCriticalHit(CriticalHitEvent event) {
        final Player player = event.getEntity();
        if (player.level().isClientSide() || SINGERS.isEmpty()) return;
        if (event.isCriticalHit() || event.getDamageMultiplier() > 1.0F) {
            CRITS.put(player.getUUID(),
                    new Crit(event.getTarget().getId(), player.level().getGameTime()));
        }
    }

    /**
     * High priority, so Hum and Aria change the amount before later handlers read it. Both are
     * multiplicative: 10 damage with Hum 0.3 and Aria 0.25 becomes 10 * 0.7 * 1.25 = 8.75.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        final LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide() || BUFFS.isEmpty()) return;
        final long now = victim.level().getGameTime();


        final Buff guarded = BUFFS.get(victim.getUUID());
        if (guarded != null && guarded.humUntil >= now && guarded.humReduction > 0.0) {
            event.setAmount((float) (event.getAmount() * (1.0 - guarded.humReduction)));
        }


        // getEntity is the responsible entity, so a projectile shot by an ally with Aria is
        // boosted too.
        if (event.getSource().getEntity() instanceof LivingEntity attacker && attacker != victim) {
            final Buff buff = BUFFS.get(attacker.getUUID());
            if (buff != null && buff.ariaUntil >= now && buff.ariaBonus > 0.0) {
                event.setAmount((float) (event.getAmount() * (1.0 + buff.ariaBonus)));
            }
        }
    }
    /**
     * Runs last, to compare the final amount with the roll. It uses the direct entity, so only
     * hits delivered by the attacker itself confirm a roll.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncomingDamageLate(LivingIncomingDamageEvent event) {
        if (ROLLS.isEmpty()) return;
        if (!(event.getSource().getDirectEntity() instanceof LivingEntity attacker)) return;
        // The roll is removed even when it does not match, so one roll can confirm at most one
        // hit.
        final Roll roll = ROLLS.remove(attacker.getUUID());
        final LivingEntity victim = event.getEntity();
        if (roll == null || roll.targetId() != victim.getId()
                || roll.tick() != victim.level().getGameTime()) return;
        // Count it as a crit only when the damage shows the critical multiplier was applied.
        final double multiplier = attacker.getAttributeValue(ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER);
        // At least 90 percent of the multiplier's gain must show: multiplier 1.5 and base 10 need
        // 14.5 or more. A multiplier of 1.05 or less never counts.
        if (multiplier > 1.05 && event.getAmount() >= roll.base() * (1.0 + (multiplier - 1.0) * 0.9)) {
            CRITS.put(attacker.getUUID(), new Crit(victim.getId(), roll.tick()));
        }
    }


    /**
     * Breaks a singer's concerto on a heavy hit, and feeds the Encore of nearby
     * toggled singers when one of their allies lands a critical hit on a non-ally.
     */
    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        final LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide() || SINGERS.isEmpty()) return;
        // Fully absorbed or cancelled damage neither breaks a concerto nor feeds the Encore.
        if (event.getNewDamage() <= 0.0F) return;
        final long now = victim.level().getGameTime();

        final Singer hurt = SINGERS.get(victim.getUUID());
        // The break is measured against max health: with 40 health and breakThreshold 0.25, a
        // single 10 damage hit ends the concerto.
        if (hurt != null && hurt.concerto() && hurt.entity == victim
                && event.getNewDamage() >= victim.getMaxHealth() * Math.max(0.0, cfg().concerto.breakThreshold)) {
            endConcerto(hurt, Component.translatable("trnightmare.concerto.broken")
                    .withStyle(ChatFormatting.RED));
        }

        if (!(event.getSource().getEntity() instanceof LivingEntity attacker) || attacker == victim) return;
        // Arrows carry their own crit flag.
        final boolean arrowCrit = event.getSource().getDirectEntity() instanceof AbstractArrow arrow
                && arrow.isCritArrow();
        final Crit crit = CRITS.get(attacker.getUUID());
        // A crit counts only for the same target in the same tick; arrows need no Crit entry
        // because they carry the flag themselves.
        if (!arrowCrit && (crit == null || crit.targetId() != victim.getId() || now != crit.tick())) return;
        // Consumed so that one crit feeds the Encore once, not once per damage event.
        CRITS.remove(attacker.getUUID());
        for (Singer singer : new ArrayList<>(SINGERS.values())) {
            final LivingEntity holder = singer.entity;
            if (!singer.toggled || singer.passiveUntil < now) continue;
            // The attacker must be in the singer's range and his ally (the singer himself
            // qualifies), and the victim must not be an ally.
            if (!inRange(holder, attacker) || !isAlly(holder, attacker) || isAlly(holder, victim)) continue;
            gainEncore(singer, now);
        }
    }


    /**
     * Runs for every dying entity; silence does nothing unless it was a singer.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        silence(event.getEntity().getUUID(), null);
    }

    /**
     * Besides silencing, the player's own buff modifiers are stripped and any pending crit is
     * dropped, since tickBuffs would never see him again.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        final UUID id = event.getEntity().getUUID();
        silence(id, null);
        final Buff buff = BUFFS.remove(id);
        if (buff != null) clearBuff(buff);
        CRITS.remove(id);
    }

    /**
     * Resolves a floating mark still in the song's tag at login, restoring the saved gravity flag.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        final ManasSkillInstance song = instanceOf(event.getEntity());
        if (song != null) land(song, event.getEntity());
    }

    /**
     * The concerto always ends on a dimension change, with a message to the player.
     */
    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        final Singer singer = SINGERS.get(event.getEntity().getUUID());
        if (singer == null) return;
        singer.entity = event.getEntity(); // the old handle is stale
        endConcerto(singer, Component.translatable("trnightmare.concerto.end")
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Ends every concerto, which lands each holder, strips every buff modifier, and empties all
     * four maps.
     */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        for (Singer singer : new ArrayList<>(SINGERS.values())) endConcerto(singer, null);
        for (Buff buff : BUFFS.values()) clearBuff(buff);
        SINGERS.clear();
        BUFFS.clear();
        ROLLS.clear();
        CRITS.clear();
    }

    /** Strip every modifier a buff may have applied. */
    private static void clearBuff(Buff buff) {
        // Removing a modifier that is not there is a no-op in modifier(), so this is harmless for
        // buffs that never had one.
        modifier(buff.entity, ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER, CRIT_ID, 0.0);
        modifier(buff.entity, Attributes.ATTACK_DAMAGE, ATTACK_ID, 0.0);
        clearAbsorb(buff.entity);
    }

    /**
     * Does nothing unless Hum's modifier is present. After removing it, absorption above the
     * lowered cap is trimmed down to it.
     */
    private static void clearAbsorb(LivingEntity entity) {
        final AttributeInstance inst = entity.getAttribute(Attributes.MAX_ABSORPTION);
        if (inst == null || inst.getModifier(ABSORB_ID) == null) return;
        inst.removeModifier(ABSORB_ID);
        entity.setAbsorptionAmount(Math.min(entity.getAbsorptionAmount(), entity.getMaxAbsorption()));
    }


    /**
     * Rolls and crits from a tick cannot be matched in the next, because both maps are emptied
     * after each tick.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (!SINGERS.isEmpty()) tickSingers();
        if (!BUFFS.isEmpty()) tickBuffs();
        // Rolls and crits only count within the tick they happened in.
        ROLLS.clear();
        CRITS.clear();
    }

    /**
     * Uses an explicit iterator so entries can be removed while walking the map.
     */
    private static void tickSingers() {
        final Iterator<Map.Entry<UUID, Singer>> it = SINGERS.entrySet().iterator();
        final List<Singer> ended = new ArrayList<>();
        while (it.hasNext()) {
            final Singer singer = it.next().getValue();
            final LivingEntity holder = singer.entity;
            // Dead holders, and removed non-players, are dropped and their concertos ended after
            // the loop.
            if (!holder.isAlive() || (holder.isRemoved() && !(holder instanceof Player))) {
                it.remove();
                ended.add(singer);
                continue;
            }
            // Removed players stay tracked but idle until singer() or onDimension supplies a fresh
            // handle.
            if (holder.isRemoved()) continue; // removed players are kept but skipped
            final long now = holder.level().getGameTime();
            final boolean passive = singer.toggled && singer.passiveUntil >= now;

            // Refresh ally buffs every REFRESH ticks.
            if (now % REFRESH == 0 && (passive || singer.concerto())) {
                final double crit = Math.max(0.0, cfg().resonance.critBonus);
                for (LivingEntity ally : allies(holder)) {
                    // The crit bonus only comes from toggled Resonance.
                    if (passive && crit > 0.0) {
                        final Buff buff = buff(ally);
                        buff.critUntil = Math.max(buff.critUntil, now + LINGER);
                        modifier(ally, ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER, CRIT_ID, crit);
                    }
                    // Re-joining each refresh extends the share and lets allies who arrive late
                    // take part.
                    if (singer.concerto()) join(singer, ally, now);
                }
            }
            if (singer.concerto()) tickConcerto(singer, holder, now);

            // Sync state to clients on change, and periodically while active.
            final int flags = (passive ? 1 : 0) | (singer.concerto() ? 2 : 0);
            if (flags != singer.sentFlags
                    || Math.abs(singer.encore - singer.sentEncore) > 0.009f
                    || (flags != 0 && now % REFRESH == 0)) {
                singer.sentFlags = flags;
                singer.sentEncore = singer.encore;
                ConcertoFxPacket.state(holder, flags, singer.encore);
            }

            // Drops the Singer when nothing is active; the Encore survives in the skill tag, so
            // nothing is lost.
            if (!passive && !singer.concerto() && singer.singUntil < now) it.remove();
        }

        // End concertos of singers dropped above, outside the iteration.
        for (Singer singer : ended) endConcerto(singer, null);
    }

    /**
     * Ends the concerto at its expiry, counting it as finished; otherwise it keeps the holder
     * weightless and drives the rise and hover.
     */
    private static void tickConcerto(Singer singer, LivingEntity holder, long now) {
        final ConcertoConfig.ConcertoSettings cfg = cfg().concerto;
        if (now >= singer.concertoUntil) {
            LevelFiveProgress.add(holder, "trnightmare_concerto_concerts_finished", 1);
            endConcerto(singer, Component.translatable("trnightmare.concerto.end")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // Other code may clear no-gravity, so it is restored every tick.
        if (!holder.isNoGravity()) holder.setNoGravity(true); // keep him floating
        holder.fallDistance = 0.0F;
        final long age = now - singer.concertoStart;
        final Vec3 motion = holder.getDeltaMovement();
        final int rise = Math.max(0, cfg.riseTicks);
        // During the first riseTicks ticks the vertical speed is set to riseSpeed each tick, and
        // horizontal drift shrinks by 0.6 per tick; for example, 20 ticks at 0.3.
        if (age < rise) {
            // Rise at a fixed speed, damping horizontal motion.
            holder.setDeltaMovement(motion.x * 0.6, Math.max(0.0, cfg.riseSpeed), motion.z * 0.6);
            holder.hurtMarked = true;
        } else if (age == rise) {
            // Then stop climbing and hover.
            holder.setDeltaMovement(motion.x, 0.0, motion.z);
            holder.hurtMarked = true;
        }
    }

    /**
     * Expires each effect the tick after its expiry, clears its modifier, and drops the Buff once
     * nothing is left.
     */
    private static void tickBuffs() {
        final Iterator<Buff> it = BUFFS.values().iterator();
        while (it.hasNext()) {
            final Buff buff = it.next();
            final LivingEntity entity = buff.entity;
            // Removed entities are dropped without touching their modifiers.
            if (entity.isRemoved()) {
                it.remove();
                continue;
            }
            final long now = entity.level().getGameTime();
            // A value of 0 marks an effect already cleared, so each cleanup runs only once.
            if (buff.critUntil > 0 && buff.critUntil < now) {
                buff.critUntil = 0;
                modifier(entity, ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER, CRIT_ID, 0.0);
            }
            if (buff.attackUntil > 0 && buff.attackUntil < now) {
                buff.attackUntil = 0;
                buff.attackFrom = null;
                buff.attackAmount = 0.0;
                modifier(entity, Attributes.ATTACK_DAMAGE, ATTACK_ID, 0.0);
            }
            if (buff.humUntil > 0 && buff.humUntil < now) {
                buff.humUntil = 0;
                buff.humReduction = 0.0;
                clearAbsorb(entity);
            }
            // Aria needs no cleanup; it is only read in onIncomingDamage, so an expired time is
            // enough.
            if (buff.critUntil == 0 && buff.attackUntil == 0 && buff.humUntil == 0
                    && buff.ariaUntil < now) it.remove();
        }
    }
}
