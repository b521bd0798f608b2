/*
 * Runs the server-side behaviour of five caster modes. A held grip pulls beings, loose items or a
 * block and then hurls or crushes them. A held barrier swallows projectiles and incoming damage
 * and rebounds it. Ravens fly along the sight line, a delayed shadowstep moves the caster, and a
 * hovering meditation refills composure. Values that last beyond a cast (chant word, composure,
 * the Rage, drained and next-burst deadlines) sit in the skill instance's tag, while modes in
 * progress sit in static maps keyed by entity UUID. tick must run for each user every tick: it
 * runs delayed tasks queued by casts, resolves thrown beings, prunes stale holds, decays the
 * chant, and drives Rage, composure regeneration and the low-composure burst. Held modes expect a
 * first call with heldTicks 0, repeated calls while held, then their release method; incoming and
 * damaged hook into damage handling.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.zinthos;

import com.github.ixrotro.trnightmare.ability.magic.misc.MiscSpellTargets;
import com.github.ixrotro.trnightmare.ability.skill.unique.ChastiefolSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.ZinthosSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.chromas.ChromasCombat;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.ability.skill.unique.reprisal.ReprisalCombat;
import com.github.ixrotro.trnightmare.config.ability.skill.ZinthosConfig;
import com.github.ixrotro.trnightmare.network.play2client.ZinthosFxPacket;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side effects of Zinthos, kept apart from {@code ZinthosSkill}.
 *
 * <p>The grasp/wall/meditation modes are held: they begin on the first pulse, are sustained while
 * held and end on release. Their transient state lives in these static maps; the chant word,
 * composure, Rage and related timers live in the skill tag.
 *
 * <p>Damage goes through {@link ChromasCombat#hit}, valid targets come from
 * {@link ElectromasterWorld}, energy from {@link EnergyHelper}, failures through
 * {@link ChastiefolSkill}, and every visual is one {@link ZinthosFxPacket}.
 */
public final class ZinthosCombat {
    /** Index of the third chant word, Zinthos, which fires the empowered variants. */
    public static final int WORD_ZINTHOS = 2;

    // ----- skill tag keys -----
    private static final String TAG_WORD = "ZinthosWord";
    /**
     * Game time when the chant word last advanced or was set by meditation; tick resets the word
     * to 0 once this is older than chantResetSeconds.
     */
    private static final String TAG_LAST_WORD = "ZinthosLastWord";
    /**
     * Composure is stored clamped to 0..100 by setComposure; composure() reads an absent key as
     * 100.
     */
    private static final String TAG_COMPOSURE = "ZinthosComposure";
    /**
     * Game time of the last hit taken, written by damaged even for light hits; tick waits
     * composureRegenDelaySeconds past it before regenerating composure.
     */
    private static final String TAG_LAST_HIT = "ZinthosLastHit";
    /**
     * Game time before which no low-composure burst fires; an absent key reads as 0, so the first
     * burst fires as soon as composure drops below the threshold.
     */
    private static final String TAG_NEXT_BURST = "ZinthosNextBurst";
    /**
     * Game time when Rage ends; 0 means no Rage is pending, and a nonzero value already in the
     * past makes tick run the end-of-Rage step once and then zero it.
     */
    private static final String TAG_RAGE = "ZinthosRageUntil";
    /**
     * Game time until which blocked refuses every mode; set by tick when Rage ends.
     */
    private static final String TAG_DRAINED = "ZinthosDrainedUntil";

    /** How long a hurled target flies before it strikes regardless. */
    private static final int THROW_TICKS = 20;
    /** Dark violet used for most effects. */
    private static final int ACCENT = 0x7A4AD0;

    // ----- transient mode state -----
    private record Task(long at, LivingEntity owner, Runnable action) {}

    /**
     * State of one active grip. targets maps each held entity to the age in ticks at which it
     * slips free. aim is set only for the empowered grip, and block, blockPos and blockRgb only
     * when a block was lifted. word and power are captured at the start, so the release uses the
     * cast's own values even if the chant has moved on.
     */
    private static final class Held {
        /**
         * Insertion order is kept, so pulls and releases visit targets in the order they were
         * gripped.
         */
        final Map<Entity, Integer> targets = new LinkedHashMap<>();
        final int word;
        final double power;
        final long start;
        final boolean empowered;
        @Nullable Vec3 aim;
        @Nullable BlockState block;
        @Nullable BlockPos blockPos;
        int blockRgb;

        Held(int word, double power, long start, boolean empowered) {
            this.word = word;
            this.power = power;
            this.start = start;
            this.empowered = empowered;
        }
    }

    /**
     * State of one raised barrier. capacity counts down as projectiles and damage are absorbed,
     * and caught counts up by the same amounts. When the wall fires, caught becomes rebound
     * damage, capped by returnCap.
     */
    private static final class Wall {
        final ZinthosSkill skill;
        final ManasSkillInstance instance;
        final LivingEntity owner;
        final int word;
        final boolean dome;
        final long start;
        final double returnCap;
        double capacity;
        double caught;

        Wall(ZinthosSkill skill, ManasSkillInstance instance, LivingEntity owner, int word,
                double power, long start) {
            this.skill = skill;
            this.instance = instance;
            this.owner = owner;
            this.word = word;
            // Only the Zinthos word makes a dome; the other two words make a flat wall in front of
            // the caster.
            this.dome = word == WORD_ZINTHOS;
            this.start = start;
            // Both limits scale with cast power, e.g. a wallBlock of 20 with power 1.5 gives
            // capacity 30, and a wallReturnCap of 30 at the same power gives returnCap 45.
            this.capacity = cfg().wallBlock * power;
            this.returnCap = cfg().wallReturnCap * power;
        }
    }

    /**
     * y is the height the hover is anchored to, and start is the game time the meditation began.
     */
    private record Meditation(double y, long start) {}

    /**
     * A being flung by a plain grasp release, waiting for impact in tickThrown. It carries the
     * cast's skill, instance, word and power so the impact hit and the chant advance use them.
     */
    private record Thrown(ZinthosSkill skill, ManasSkillInstance instance, LivingEntity owner,
            LivingEntity entity, int word, double power, long start) {}

    /**
     * Delayed actions per owner UUID. They run only from runTasks inside that owner's tick, so
     * they fire only while the owner keeps ticking.
     */
    private static final Map<UUID, List<Task>> TASKS = new HashMap<>();
    /**
     * At most one grip per UUID; an entry's presence means the grip is active.
     */
    private static final Map<UUID, Held> HELD = new HashMap<>();
    /**
     * At most one wall per UUID; incoming skips all wall logic while this map is empty.
     */
    private static final Map<UUID, Wall> WALLS = new HashMap<>();
    /**
     * At most one meditation per UUID; damaged removes an entry on a heavy hit.
     */
    private static final Map<UUID, Meditation> MEDITATING = new HashMap<>();
    /**
     * One list shared by all owners; tickThrown processes only entries whose owner is the ticking
     * entity object.
     */
    private static final List<Thrown> THROWN = new ArrayList<>();
    /** Beings currently in Rage; their outgoing damage is multiplied in {@link #incoming}. */
    private static final Set<UUID> RAGING = new HashSet<>();

    /**
     * Set while Rage's tendrils and the composure burst deal damage, so those hits skip the Rage
     * damage multiplier in {@link #incoming}. Cleared in {@code finally}.
     */
    private static boolean noRageBonus;

    /**
     * Static members only; no instances.
     */
    private ZinthosCombat() {
    }

    /**
     * Every config read goes through ZinthosConfig.get instead of a cached copy.
     */
    private static ZinthosConfig cfg() {
        return ZinthosConfig.get();
    }

    /**
     * All deadlines and ages in this class use the game time of the entity's current level.
     */
    private static long now(LivingEntity entity) {
        return entity.level().getGameTime();
    }

    /**
     * The task is due at the current game time plus delay, e.g. delay 4 at time 1000 runs on the
     * first owner tick where now is at least 1004.
     */
    private static void schedule(LivingEntity owner, long delay, Runnable action) {
        TASKS.computeIfAbsent(owner.getUUID(), key -> new ArrayList<>())
                .add(new Task(now(owner) + delay, owner, action));
    }

    /**
     * A null player argument sends the sound to every nearby listener, the user included, in the
     * players' sound category.
     */
    private static void play(Vec3 at, LivingEntity user, SoundEvent sound,
            float volume, float pitch) {
        user.level().playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Shown on the action bar through the overlay flag; non-player users get no message.
     */
    private static void message(LivingEntity user, String key, ChatFormatting colour) {
        if (user instanceof Player player) {
            player.displayClientMessage(Component.translatable(key).withStyle(colour), true);
        }
    }

    /**
     * Returns true when the cast must stop. The ChromasCombat cooldown for the mode is checked
     * first, then the drained deadline from the end of Rage. Only the drained case shows a message
     * and calls ChastiefolSkill.fail here.
     */
    private static boolean blocked(ManasSkillInstance instance, LivingEntity user, int mode) {
        if (ChromasCombat.cooling(instance, user, mode)) {
            return true;
        }
        if (instance.getOrCreateTag().getLong(TAG_DRAINED) > now(user)) {
            message(user, "trnightmare.zinthos.drained", ChatFormatting.DARK_RED);
            ChastiefolSkill.fail(user);
            return true;
        }
        return false;
    }

    // ----- the chant word -----

    /** The current chant word: 0 Azarath, 1 Metrion, 2 Zinthos. */
    public static int word(ManasSkillInstance instance) {
        int raw = instance.getOrCreateTag().getInt(TAG_WORD);
        // floorMod keeps any stored integer in 0..2, e.g. a raw 5 reads as 2 and a raw -1 reads as
        // 2.
        return Math.floorMod(raw, 3);
    }

    /** Power multiplier for a cast: the chant bonus times the mastery multiplier. */
    private static double power(ManasSkillInstance instance, LivingEntity user, int word) {
        ZinthosConfig cfg = cfg();
        // Each word has its own configured bonus; a negative bonus is clamped to 0, so power never
        // drops below the mastery factor.
        double chant = word == 0 ? cfg.chantAzarath : word == 1 ? cfg.chantMetrion : cfg.chantZinthos;
        // Example: a chantZinthos of 0.5 with a masteredMultiplier of 1.2 gives (1 + 0.5) * 1.2 =
        // 1.8 once mastered and 1.5 before.
        return (1.0 + Math.max(0.0, chant)) * mastery(instance, user);
    }

    /** The mastered bonus as a multiplier. */
    private static double mastery(ManasSkillInstance instance, LivingEntity user) {
        // A negative masteredMultiplier is clamped to 0; an unmastered skill always multiplies by
        // 1.
        return instance.isMastered(user) ? Math.max(0.0, cfg().masteredMultiplier) : 1.0;
    }

    /** Advance the chant after a cast lands, if the cast used the current word. */
    private static void advance(ZinthosSkill skill, ManasSkillInstance instance, LivingEntity user, int word) {
        CompoundTag tag = instance.getOrCreateTag();
        // The word is compared with the current chant, so only the first landing of a cast
        // advances it. After one advance the chant no longer matches, and a cast whose word was
        // reset by decay or a heavy hit does nothing here.
        if (word(instance) != word) {
            return;
        }
        // Cycles 0 to 1 to 2 and back to 0; each advance also stamps the time, grants a mastery
        // point and shows the status.
        tag.putInt(TAG_WORD, word == WORD_ZINTHOS ? 0 : word + 1);
        tag.putLong(TAG_LAST_WORD, now(user));
        instance.markDirty();
        skill.addMasteryPoint(instance, user);
        status(instance, user);
        Vec3 at = user.getEyePosition();
        // The pitch rises with the word: 0.9 for Azarath, 1.15 for Metrion, and a lower 0.6 on
        // completing Zinthos.
        play(at, user, SoundEvents.ENCHANTMENT_TABLE_USE, 0.7F, word == WORD_ZINTHOS ? 0.6F : 0.9F + word * 0.25F);
    }

    /**
     * Leaves TAG_LAST_WORD unchanged; with the word at 0, the decay check in tick no longer
     * applies.
     */
    private static void resetChant(ManasSkillInstance instance) {
        instance.getOrCreateTag().putInt(TAG_WORD, 0);
        instance.markDirty();
    }

    /**
     * Shows composure rounded up and the translated word name on the action bar; non-players see
     * nothing.
     */
    private static void status(ManasSkillInstance instance, LivingEntity user) {
        if (user instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.zinthos.status",
                    (int) Math.ceil(composure(instance)),
                    Component.translatable("trnightmare.zinthos.word." + word(instance)))
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    // ----- composure -----

    /** Current composure. A fresh wearer starts calm. */
    public static double composure(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        // A missing key means composure was never written, so a fresh wearer reads as fully calm
        // at 100.
        return tag.contains(TAG_COMPOSURE) ? tag.getDouble(TAG_COMPOSURE) : 100.0;
    }

    private static void setComposure(ManasSkillInstance instance, double value) {
        // Out-of-range values are clamped, e.g. 120 is stored as 100 and -5 as 0; the skill is
        // marked dirty after each write.
        instance.getOrCreateTag().putDouble(TAG_COMPOSURE, Math.max(0.0, Math.min(100.0, value)));
        instance.markDirty();
    }

    // ----- damage helpers -----

    /** Resolve a hit through {@link ChromasCombat#hit}. */
    private static boolean hit(ZinthosSkill skill, ManasSkillInstance instance, LivingEntity user,
            LivingEntity target, ResourceKey<DamageType> type, double amount, double share, int mode) {
        // Passes every argument through unchanged; callers treat a true result as a landed hit
        // that may advance the chant.
        return ChromasCombat.hit(skill, instance, user, target, type, amount, share, mode);
    }

    /**
     * Beings along the segment from {@code from} to {@code to}, nearest the start first. A being
     * counts when centered within {@code width} blocks of the segment; entities are not blocks, so
     * alignment is checked by perpendicular distance rather than a ray.
     */
    private static List<LivingEntity> alongLine(LivingEntity user, Vec3 from, Vec3 to, double width) {
        Vec3 span = to.subtract(from);
        // The floor stops a division by zero when from and to coincide.
        double lenSq = Math.max(1.0E-6, span.lengthSqr());
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity candidate : user.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(width + 1.5), entity -> ElectromasterWorld.valid(user, entity))) {
            Vec3 center = ChromasCombat.center(candidate);
            // k is the projection of the being's center onto the segment, clamped to its ends.
            // Example: from (0,0,0), to (10,0,0) and a center at (4,1,0) give k 0.4, a closest
            // point of (4,0,0) and a distance of 1.
            double k = Math.max(0.0, Math.min(1.0, center.subtract(from).dot(span) / lenSq));
            double seen = candidate.getBbWidth() * 0.5;
            // Half the body width is added, so a being with width 0.6 counts at width 0.8 when its
            // center lies within 1.1 blocks.
            if (center.distanceTo(from.add(span.scale(k))) <= width + seen) {
                out.add(candidate);
            }
        }
        // Nearest first; throwBlock takes element 0 as its impact point.
        out.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(from)));
        return out;
    }

    /** Beings whose body overlaps {@code radius} of {@code center}. */
    private static List<LivingEntity> around(LivingEntity user, Vec3 center, double radius) {
        // The cube of side 2*radius only pre-filters; a being counts when its center is within
        // radius plus half its width.
        return user.level().getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius),
                entity -> ElectromasterWorld.valid(user, entity)
                        && ChromasCombat.center(entity).distanceTo(center) <= radius + entity.getBbWidth() * 0.5);
    }

    /**
     * Everyone nearby, allies included. Still skips the caster, the dead, spectators, marker armor
     * stands and creative players.
     */
    private static List<LivingEntity> anyoneNear(LivingEntity user, double radius) {
        // Unlike around and alongLine, this ignores ElectromasterWorld.valid, so Rage tendrils and
        // the burst also hit allies.
        Vec3 center = ChromasCombat.center(user);
        return user.level().getEntitiesOfClass(LivingEntity.class, user.getBoundingBox().inflate(radius),
                entity -> entity != user && entity.isAlive() && !entity.isSpectator()
                        && !(entity instanceof ArmorStand stand && stand.isMarker())
                        && !(entity instanceof Player player && player.isCreative())
                        && ChromasCombat.center(entity).distanceTo(center) <= radius + entity.getBbWidth() * 0.5);
    }

    /** Ticks {@code target} can be held, shortened when its EP exceeds the caster's. */
    private static int holdLimit(LivingEntity user, LivingEntity target) {
        double mine = TensuraStorages.getExistenceFrom(user).getEP();
        double theirs = TensuraStorages.getExistenceFrom(target).getEP();
        // The hold is scaled down only when the target has more EP than the caster. Example:
        // caster 500 EP, target 2000 EP gives share 0.25, so a graspMaxHoldTicks of 100 becomes 25
        // ticks.
        double share = theirs > mine && theirs > 0.0 ? mine / theirs : 1.0;
        // Never shorter than 10 ticks, however lopsided the EP.
        return Math.max(10, (int) (cfg().graspMaxHoldTicks * share));
    }

    // ----- Grasp of Gravity -----

    /**
     * Hold Grasp of Gravity: begin the grip on the first pulse, then keep pulling everything held
     * toward the hold point.
     */
    public static boolean graspHeld(ZinthosSkill skill, ManasSkillInstance instance, LivingEntity user, int heldTicks) {
        // A grip starts only on the first pulse and only if none exists; a failed start stores
        // nothing and ends the hold.
        if (heldTicks == 0 && !HELD.containsKey(user.getUUID())) {
            if (!graspStart(instance, user)) {
                return false;
            }
        }
        Held held = HELD.get(user.getUUID());
        if (held == null) {
            return false;
        }
        long age = now(user) - held.start;
        // The empowered grip holds everything at its fixed aim. Otherwise the hold point follows
        // the caster's view, graspHoldDistance blocks ahead of the eyes.
        Vec3 point = (held.empowered && held.aim != null)
                ? held.aim
                : user.getEyePosition().add(user.getViewVector(1.0F).scale(cfg().graspHoldDistance));

        Iterator<Map.Entry<Entity, Integer>> it = held.targets.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Entity, Integer> entry = it.next();
            Entity target = entry.getKey();
            // Each target is dropped when it dies, changes level, or its hold limit in ticks has
            // passed; the broke-free message is shown only for beings.
            if (!target.isAlive() || target.level() != user.level() || age > entry.getValue()) {
                it.remove();
                if (target instanceof LivingEntity) {
                    message(user, "trnightmare.zinthos.broke_free", ChatFormatting.RED);
                }
                continue;
            }
            Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            // Each tick the velocity is 35% of the offset to the hold point, capped at 1.2 blocks
            // per tick, e.g. an offset of 2 gives 0.7 and an offset of 5 gives 1.75, capped to
            // 1.2.
            Vec3 pull = point.subtract(center).scale(0.35);
            if (pull.length() > 1.2) {
                pull = pull.normalize().scale(1.2);
            }
            target.setDeltaMovement(pull);
            // hurtMarked makes the server send the new velocity to clients.
            target.hurtMarked = true;
            // Fall distance is cleared every tick, so a body that drops after release does not
            // take damage for the height it was carried through.
            target.fallDistance = 0.0F;
            if (age % 4 == 0) {
                ZinthosFxPacket.send(user, target.getId(), 0,
                        center, center, 0.0F, 8, ACCENT, 0, 0L);
            }
        }

        // A lifted block has no targets to break free, so it ends only when graspMaxHoldTicks
        // passes, with the cooldown set here instead of in graspRelease.
        if (held.block != null) {
            if (age % 4 == 0) {
                ZinthosFxPacket.send(user, -1, 1,
                        point, point, (float) cfg().graspHoldDistance, 8, held.blockRgb, 0, 0L);
            }
            if (age > cfg().graspMaxHoldTicks) {
                HELD.remove(user.getUUID());
                instance.setCoolDown(Math.max(0, cfg().graspCooldownSeconds), ZinthosSkill.MODE_GRASP);
                instance.markDirty();
                return false;
            }
            return true;
        }
        // Reached when every gripped entity has slipped free.
        if (held.targets.isEmpty()) {
            HELD.remove(user.getUUID());
            // Everything broke free: the grip ends on cooldown.
            instance.setCoolDown(Math.max(0, cfg().graspCooldownSeconds), ZinthosSkill.MODE_GRASP);
            instance.markDirty();
            return false;
        }
        return true;
    }

    /**
     * Find the grip: a looked-at being (or every being around the aim when empowered), a loose
     * projectile/item, or a block. Bosses cannot be held.
     */
    private static boolean graspStart(ManasSkillInstance instance, LivingEntity user) {
        // The blocked check runs before any search, so a grip on cooldown or while drained costs
        // nothing.
        if (blocked(instance, user, 0)) {
            return false;
        }
        ZinthosConfig cfg = cfg();
        int word = word(instance);
        boolean empowered = word == WORD_ZINTHOS;
        // The chant word and power are fixed here for the rest of this grip.
        Held held = new Held(word, power(instance, user, word), now(user), empowered);

        LivingEntity looked = ChromasCombat.pick(user, cfg.graspRange);
        if (empowered) {
            // The empowered grip aims at the center of the looked-at being, or at the end of the
            // look ray when nothing is looked at.
            Vec3 aim = looked != null ? ChromasCombat.center(looked)
                    : ChromasCombat.rayEnd(user, cfg.graspRange);
            held.aim = aim;
            // Bosses within graspSlamRadius of the aim are skipped silently; if only bosses were
            // found, the empty check below fails the cast.
            for (LivingEntity around : around(user, aim, cfg.graspSlamRadius)) {
                if (!ReprisalCombat.isBoss(around)) {
                    held.targets.put(around, holdLimit(user, around));
                }
            }
        } else if (looked != null) {
            // Unlike the empowered case, looking straight at a boss fails the cast with a message.
            if (ReprisalCombat.isBoss(looked)) {
                message(user, "trnightmare.zinthos.too_strong", ChatFormatting.RED);
                ChastiefolSkill.fail(user);
                return false;
            }
            held.targets.put(looked, holdLimit(user, looked));
        } else {
            // Falls back to a projectile or dropped item, and only then to a block. Loose entities
            // get the full graspMaxHoldTicks because EP is not compared for them.
            Entity loose = lookedLoose(user, cfg.graspRange);
            if (loose != null) {
                held.targets.put(loose, cfg.graspMaxHoldTicks);
            } else if (!liftBlock(user, held, cfg)) {
                message(user, "trnightmare.zinthos.nothing_to_grasp", ChatFormatting.GRAY);
                ChastiefolSkill.fail(user);
                return false;
            }
        }
        // Only the empowered path can get here with nothing gripped, since the other paths return
        // earlier on failure.
        if (held.targets.isEmpty() && held.block == null) {
            message(user, "trnightmare.zinthos.nothing_to_grasp", ChatFormatting.GRAY);
            ChastiefolSkill.fail(user);
            return false;
        }
        // Energy is checked only after a grip target is found, so a failed search never reaches
        // EnergyHelper.
        if (EnergyHelper.isOutOfEnergy(user, instance, 0)) {
            return false;
        }
        // The lifted block is removed from the world only when the config allows terrain damage,
        // the caster is a server player and no listener cancels the break event. Otherwise the
        // world block stays and the held and hurled block exist only as effects.
        if (held.blockPos != null && cfg.graspBreaksTerrain && user instanceof ServerPlayer player
                && mayBreak(player, held.blockPos, held.block)) {
            user.level().destroyBlock(held.blockPos, false, user);
        }
        // Stored only after every check has passed, so later pulses find the grip.
        HELD.put(user.getUUID(), held);
        play(user.getEyePosition(), user, SoundEvents.BEACON_POWER_SELECT, 0.8F, 0.5F);
        return true;
    }

    /** A projectile or dropped item along the look line, nearest the eye. */
    @Nullable
    private static Entity lookedLoose(LivingEntity user, double range) {
        // Picks the nearest projectile or dropped item within 1.25 blocks of the look segment,
        // measured from its mid-height.
        Vec3 from = user.getEyePosition();
        Vec3 to = ChromasCombat.rayEnd(user, range);
        Vec3 span = to.subtract(from);
        double lenSq = Math.max(1.0E-6, span.lengthSqr());
        Entity best = null;
        double bestDist = Double.MAX_VALUE;
        for (Entity entity : user.level().getEntities(user, new AABB(from, to).inflate(1.5),
                entity -> entity instanceof Projectile
                        || entity instanceof ItemEntity)) {
            Vec3 center = entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
            double k = Math.max(0.0, Math.min(1.0, center.subtract(from).dot(span) / lenSq));
            // k * lenSq is the projection length times the segment length, so a smaller value
            // means nearer the eye along the ray.
            if (center.distanceTo(from.add(span.scale(k))) <= 1.25 && k * lenSq < bestDist) {
                bestDist = k * lenSq;
                best = entity;
            }
        }
        return best;
    }

    /** Hold the targeted block visually; graspStart breaks it only when terrain damage is enabled and allowed. */
    private static boolean liftBlock(LivingEntity user, Held held, ZinthosConfig cfg) {
        Vec3 eye = user.getEyePosition();
        Vec3 end = eye.add(user.getViewVector(1.0F).scale(cfg.graspRange));
        BlockHitResult hit = user.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user));
        // MISS means the ray reached graspRange without touching a block.
        if (hit.getType() == HitResult.Type.MISS) {
            return false;
        }
        BlockPos pos = hit.getBlockPos();
        BlockState state = user.level().getBlockState(pos);
        // Held blocks must be simple blocks: not air, not unbreakable, no block-entity data.
        if (state.isAir() || state.getDestroySpeed(user.level(), pos) < 0.0F
                || user.level().getBlockEntity(pos) != null) {
            return false;
        }
        held.block = state;
        // The block's map colour tints the held, thrown and shatter effects.
        held.blockRgb = state.getMapColor(user.level(), pos).col;
        held.blockPos = pos;
        return true;
    }

    /** Lets protection mods cancel the break. */
    private static boolean mayBreak(ServerPlayer player, BlockPos pos, BlockState state) {
        // A listener that cancels the break event makes this false, and the block is left in
        // place.
        return !NeoForge.EVENT_BUS.post(
                new BlockEvent.BreakEvent(player.level(), pos, state, player)).isCanceled();
    }

    /** Release the hold: loose the grip and fling everything along the look line. */
    public static void graspRelease(ZinthosSkill skill, ManasSkillInstance instance, LivingEntity user) {
        // The grip is removed first, so a second release, or one after the grip broke free or
        // timed out, does nothing.
        Held held = HELD.remove(user.getUUID());
        if (held == null) {
            return;
        }
        ZinthosConfig cfg = cfg();
        // Every release of an existing grip starts the cooldown, whatever happens next.
        instance.setCoolDown(Math.max(0, cfg.graspCooldownSeconds), ZinthosSkill.MODE_GRASP);
        instance.markDirty();
        Vec3 look = user.getViewVector(1.0F);

        // The empowered slam comes first, then a held block; only a plain entity grip reaches the
        // loop.
        if (held.empowered && held.aim != null) {
            slam(skill, instance, user, held);
            return;
        }
        if (held.block != null) {
            throwBlock(skill, instance, user, held);
            return;
        }
        for (Entity target : held.targets.keySet()) {
            if (target instanceof LivingEntity living) {
                // Beings are launched at graspThrowSpeed and queued in THROWN, so the hit and the
                // chant advance wait for impact in tickThrown.
                target.setDeltaMovement(look.scale(cfg.graspThrowSpeed));
                target.hurtMarked = true;
                THROWN.add(new Thrown(skill, instance, user, living, held.word, held.power, now(user)));
            } else if (target instanceof Projectile projectile) {
                projectile.setOwner(user);
                // Projectiles are re-owned by the caster and shot along the look at 0.7 above the
                // throw speed with no inaccuracy.
                projectile.shoot(look.x, look.y, look.z, (float) cfg.graspThrowSpeed + 0.7F, 0.0F);
                projectile.hurtMarked = true;
                // Only the first re-shot projectile advances the chant, since the advance changes
                // the word and later calls no longer match.
                advance(skill, instance, user, held.word);
            } else {
                // Any other entity, such as an item, is pushed at 60% of the throw speed with no
                // hit.
                target.setDeltaMovement(look.scale(cfg.graspThrowSpeed * 0.6));
                target.hurtMarked = true;
            }
        }
        play(user.getEyePosition(), user, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 0.9F, 0.7F);
    }

    /** Empowered release: crush everything held at the aimed point. */
    private static void slam(ZinthosSkill skill, ManasSkillInstance instance, LivingEntity user, Held held) {
        Vec3 aim = held.aim;
        for (Entity target : held.targets.keySet()) {
            Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            // Each target moves at a quarter of its offset to the aim, drawing the group together
            // before the strike.
            target.setDeltaMovement(aim.subtract(center).scale(0.25));
            target.hurtMarked = true;
        }
        // The key set is copied so the delayed strike works on a fixed list of the targets held at
        // release.
        List<Entity> targets = new ArrayList<>(held.targets.keySet());
        // The crush lands 4 ticks later; targets that died or changed level by then are skipped.
        schedule(user, 4L, () -> {
            boolean any = false;
            double damage = cfg().graspDamage * held.power;
            for (Entity target : targets) {
                if (target instanceof LivingEntity living && living.isAlive() && living.level() == user.level()) {
                    // any records whether at least one hit landed; it decides the chant advance
                    // after the loop.
                    any |= hit(skill, instance, user, living, TensuraDamageTypes.MAGIC_GENERIC, damage, 0.0, 0);
                    // After the hit, momentum is cut to 20% so the crushed bodies stay near the
                    // aim.
                    living.setDeltaMovement(living.getDeltaMovement().scale(0.2));
                    living.hurtMarked = true;
                }
            }
            ZinthosFxPacket.send(user, -1, 7,
                    aim, aim, (float) cfg().graspSlamRadius, 14, ACCENT, 1, user.getRandom().nextLong());
            play(aim, user, SoundEvents.GENERIC_EXPLODE.value(), 1.1F, 0.7F);
            if (any) {
                advance(skill, instance, user, held.word);
            }
        });
    }

    /** A held block is hurled along the look line and shatters on the first being in its path or at the line's end. */
    private static void throwBlock(ZinthosSkill skill, ManasSkillInstance instance, LivingEntity user, Held held) {
        ZinthosConfig cfg = cfg();
        // The throw starts at the hold point and reaches graspRange past it.
        Vec3 from = user.getEyePosition().add(user.getViewVector(1.0F).scale(cfg.graspHoldDistance));
        Vec3 end = ChromasCombat.rayEnd(user, cfg.graspRange + cfg.graspHoldDistance);
        List<LivingEntity> line = alongLine(user, from, end, 0.8);
        // The block stops on the first being along a 0.8-wide line, or flies to the line's end.
        Vec3 impact = line.isEmpty() ? end : ChromasCombat.center(line.get(0));
        // Flight time is distance over throw speed rounded up, e.g. 12 blocks at speed 3 takes 4
        // ticks; speed is floored at 0.1 and the time at 1 tick.
        int ticks = Math.max(1, (int) Math.ceil(from.distanceTo(impact) / Math.max(0.1, cfg.graspThrowSpeed)));

        // The first packet is sent at the hold point with duration 0; the second carries the block
        // from the hold point to impact over the computed ticks.
        ZinthosFxPacket.send(user, -1, 1,
                from, from, (float) cfg.graspHoldDistance, 0, held.blockRgb, 0, 0L);
        ZinthosFxPacket.send(user, -1, 2,
                from, impact, 0.5F, ticks, held.blockRgb, 0, user.getRandom().nextLong());
        play(from, user, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 0.9F, 0.7F);

        // The shatter hits beings within 1.5 blocks of the impact point chosen at release, not
        // wherever the first being has moved since.
        schedule(user, ticks, () -> {
            boolean any = false;
            for (LivingEntity target : around(user, impact, 1.5)) {
                any |= hit(skill, instance, user, target, TensuraDamageTypes.MAGIC_GENERIC,
                        cfg().graspBlockDamage * held.power, 0.0, 0);
            }
            ZinthosFxPacket.send(user, -1, 7,
                    impact, impact, 1.6F, 12, held.blockRgb, 0, user.getRandom().nextLong());
            play(impact, user, SoundEvents.STONE_BREAK, 1.2F, 0.7F);
            if (any) {
                advance(skill, instance, user, held.word);
            }
        });
    }

    /**
     * Thrown beings fly freely and strike on hitting a block, on touching another being, or once
     * {@link #THROW_TICKS} have passed. Called from {@link #tick}.
     */
    private static void tickThrown(LivingEntity user) {
        long now = now(user);
        Iterator<Thrown> it = THROWN.iterator();
        while (it.hasNext()) {
            Thrown thrown = it.next();
            // Throws belonging to another owner are skipped, so each throw resolves only on its
            // own owner's tick.
            if (thrown.owner != user) {
                continue; // other owners' throws are handled on their own ticks
            }
            LivingEntity entity = thrown.entity;
            if (!entity.isAlive() || entity.level() != user.level()) {
                it.remove();
                continue;
            }
            long age = now - thrown.start;
            // Let the throw leave the hold first; then impact on a being, a wall or the ground.
            if (age < 2L) {
                continue;
            }
            // Other valid beings within 0.4 blocks of the thrown body count as struck; the caster
            // and the thrown being are excluded.
            List<LivingEntity> struck = entity.level().getEntitiesOfClass(LivingEntity.class,
                    entity.getBoundingBox().inflate(0.4),
                    member -> member != entity && member != user && ElectromasterWorld.valid(user, member));
            // A throw ends on hitting a block on any side, on touching a being, or after
            // THROW_TICKS ticks, whichever comes first.
            if (entity.horizontalCollision || entity.verticalCollision || !struck.isEmpty()
                    || age >= THROW_TICKS) {
                it.remove();
                double damage = cfg().graspDamage * thrown.power;
                // The thrown being takes the same damage as each being it struck, and the chant
                // advances if any of these hits landed.
                boolean any = hit(thrown.skill, thrown.instance, user, entity,
                        TensuraDamageTypes.MAGIC_GENERIC, damage, 0.0, 0);
                for (LivingEntity other : struck) {
                    any |= hit(thrown.skill, thrown.instance, user, other,
                            TensuraDamageTypes.MAGIC_GENERIC, damage, 0.0, 0);
                }
                Vec3 at = ChromasCombat.center(entity);
                ZinthosFxPacket.send(user, -1, 7,
                        at, at, 2.0F, 12, ACCENT, 0, user.getRandom().nextLong());
                play(at, user, SoundEvents.ANVIL_LAND, 0.8F, 0.8F);
                if (any) {
                    advance(thrown.skill, thrown.instance, user, thrown.word);
                }
            } else {
                entity.fallDistance = 0.0F; // flung bodies do not take fall damage
            }
        }
    }

    // ----- Barrier of Binds -----

    /**
     * Hold Barrier of Binds: the first pulse raises the wall, later pulses keep it in front of the
     * caster. On the Zinthos word it is a dome around the caster instead.
     */
    public static boolean wallHeld(ZinthosSkill skill, ManasSkillInstance instance, LivingEntity user, int heldTicks) {
        ZinthosConfig cfg = cfg();
        // The wall is raised only on the first pulse with none present; a cooldown, a drained
        // state or too little energy ends the hold at once.
        if (heldTicks == 0 && !WALLS.containsKey(user.getUUID())) {
            if (blocked(instance, user, 1) || EnergyHelper.isOutOfEnergy(user, instance, 1)) {
                return false;
            }
            int word = word(instance);
            // The word and power are captured now, so the wall's shape and capacity stay fixed for
            // its whole life.
            WALLS.put(user.getUUID(), new Wall(skill, instance, user, word, power(instance, user, word), now(user)));
            play(user.getEyePosition(), user, SoundEvents.BEACON_ACTIVATE, 0.8F, 0.7F);
        }
        Wall wall = WALLS.get(user.getUUID());
        if (wall == null) {
            return false;
        }
        long age = now(user) - wall.start;
        // A hold past wallMaxHoldTicks fires the rebound as if released, and returning false ends
        // the hold.
        if (age > cfg.wallMaxHoldTicks) {
            fireWall(wall);
            return false;
        }

        Vec3 eye = user.getEyePosition();
        // The dome is centred on the caster; the flat wall sits 1.6 blocks in front of the eyes
        // and turns with the view.
        Vec3 point = wall.dome ? ChromasCombat.center(user) : eye.add(user.getViewVector(1.0F).scale(1.6));
        double reach = wall.dome ? cfg.domeRadius : cfg.wallRadius;
        if (age % 4 == 0) {
            ZinthosFxPacket.send(user, -1, 4,
                    point, point, (float) reach, 8, ACCENT, wall.dome ? 1 : 0, 0L);
        }
        // Swallow projectiles inside the wall; each costs capacity and feeds the return.
        for (Projectile projectile : user.level().getEntitiesOfClass(
                Projectile.class,
                new AABB(point, point).inflate(reach + 0.5),
                entity -> entity.getOwner() != user && !entity.isRemoved())) {
            // The dome swallows every projectile in that cube, while the flat wall also requires
            // the projectile to be within reach of its center point.
            if (wall.dome || projectile.position().distanceTo(point) <= reach) {
                projectile.discard();
                wall.caught += cfg.wallProjectileValue;
                // Capacity may go below zero partway through the loop; the check after it fires
                // the wall once.
                wall.capacity -= cfg.wallProjectileValue;
                play(point, user, SoundEvents.SHIELD_BLOCK, 0.8F, 0.8F);
            }
        }
        if (wall.capacity <= 0.0) {
            fireWall(wall); // a shattered wall rebounds what it stopped
            return false;
        }
        return true;
    }

    /** Release the held wall, firing its return. */
    public static void wallRelease(LivingEntity user) {
        // The wall is removed inside fireWall, not here; calling this without a wall does nothing.
        Wall wall = WALLS.get(user.getUUID());
        if (wall != null) {
            fireWall(wall);
        }
    }

    /** Fire the rebound from a live wall (manual release, capacity exhaustion or the hold timeout). */
    private static void fireWall(Wall wall) {
        LivingEntity user = wall.owner;
        // The wall is removed before anything else, so absorb and the projectile loop cannot reach
        // it again and a second fire is impossible.
        WALLS.remove(user.getUUID());
        ZinthosConfig cfg = cfg();
        // The cooldown starts even when nothing was caught and the method returns early.
        wall.instance.setCoolDown(Math.max(0, cfg.wallCooldownSeconds), ZinthosSkill.MODE_WALL);
        wall.instance.markDirty();
        ZinthosFxPacket.send(user, -1, 5,
                user.position(), user.position(), 0.0F, 0, ACCENT, 0, 0L);
        if (wall.caught <= 0.0) {
            return;
        }
        // Each target takes the caught amount capped by returnCap, e.g. 45 caught with a cap of 30
        // deals 30 to every being hit.
        double damage = Math.min(wall.caught, wall.returnCap);
        if (wall.dome) {
            // A pulse on every being around the caster.
            Vec3 center = ChromasCombat.center(user);
            // The dome's pulse reaches 4 blocks beyond the dome itself.
            double radius = cfg.domeRadius + 4.0;
            for (LivingEntity target : around(user, center, radius)) {
                // Rebound hits use the reflected damage type, with mode 1 passed to ChromasCombat.
                hit(wall.skill, wall.instance, user, target, TensuraDamageTypes.REFLECTED, damage, 0.0, 1);
            }
            ZinthosFxPacket.send(user, -1, 7,
                    center, center, (float) radius, 14, ACCENT, 1, user.getRandom().nextLong());
        } else {
            // Rebound along the caster's current sight line.
            Vec3 from = user.getEyePosition();
            Vec3 to = ChromasCombat.rayEnd(user, cfg.wallReturnRange);
            // The flat wall's rebound strikes every valid being within 2 blocks of the sight line
            // up to wallReturnRange.
            for (LivingEntity target : alongLine(user, from, to, 2.0)) {
                hit(wall.skill, wall.instance, user, target, TensuraDamageTypes.REFLECTED, damage, 0.0, 1);
            }
            ZinthosFxPacket.send(user, -1, 6,
                    from.add(user.getViewVector(1.0F).scale(1.6)), to, 2.0F, 10, ACCENT, 0,
                    user.getRandom().nextLong());
        }
        play(user.getEyePosition(), user, SoundEvents.ENDER_DRAGON_FLAP, 1.0F, 1.4F);
        // The chant advances whenever something was caught, whether or not any rebound hit landed.
        advance(wall.skill, wall.instance, user, wall.word);
    }

    /**
     * Adjusts incoming damage. Rage multiplies its wielder's outgoing blows. While any wall is up,
     * a hit with a source position on the side the victim's own wall covers, or on an ally inside
     * someone's dome, is swallowed into that wall's capacity.
     */
    public static float incoming(LivingEntity victim, DamageSource source, float amount) {
        float result = amount;
        // Damage from a raging attacker is multiplied unless noRageBonus is set, e.g. a multiplier
        // of 1.5 turns 10 into 15; a negative multiplier is clamped to 0.
        if (!noRageBonus && source.getEntity() instanceof LivingEntity attacker
                && attacker != victim && RAGING.contains(attacker.getUUID())) {
            result *= (float) Math.max(0.0, cfg().rageDamageMultiplier);
        }
        // The wall checks run only while some wall exists, and never for self-inflicted damage or
        // damage without a source position.
        if (WALLS.isEmpty() || source.getEntity() == victim || source.getSourcePosition() == null) {
            return result;
        }
        Wall own = WALLS.get(victim.getUUID());
        // The victim's own dome absorbs from any side, while a flat wall absorbs only damage whose
        // source is in front.
        if (own != null && (own.dome || frontal(victim, source))) {
            return absorb(own, result);
        }
        // The values are copied because absorb can call fireWall, which removes from WALLS during
        // this loop.
        for (Wall wall : new ArrayList<>(WALLS.values())) {
            // A victim within domeRadius of another being's dome, in the same level, is covered
            // when ElectromasterWorld.valid rejects it as that owner's target. The first matching
            // dome absorbs the hit.
            if (wall.dome && wall.owner != victim && wall.owner.level() == victim.level()
                    && victim.distanceTo(wall.owner) <= cfg().domeRadius
                    && !ElectromasterWorld.valid(wall.owner, victim)) {
                return absorb(wall, result);
            }
        }
        return result;
    }

    /** Whether the damage came from in front of the victim. */
    private static boolean frontal(LivingEntity victim, DamageSource source) {
        Vec3 from = source.getSourcePosition();
        // A positive dot product puts the source in the half-space ahead of the eyes, e.g. looking
        // along +x with the source 3 blocks behind gives -3, so the hit is not frontal.
        return from != null && from.subtract(victim.getEyePosition()).dot(victim.getViewVector(1.0F)) > 0.0;
    }

    /**
     * Take as much of the amount as the wall can still hold, firing it once full; the rest goes
     * through.
     */
    private static float absorb(Wall wall, float amount) {
        // Example: capacity 8 and a hit of 12 takes 8, lets 4 through and leaves capacity 0, which
        // fires the wall at once.
        double taken = Math.min(amount, wall.capacity);
        wall.capacity -= taken;
        wall.caught += taken;
        wall.owner.level().playSound(null, wall.owner.getX(), wall.owner.getY(), wall.owner.getZ(),
                SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1.0F, 0.7F);
        if (wall.capacity <= 0.0) {
            fireWall(wall);
        }
        return (float) (amount - taken);
    }

    // ----- Craven of Dread -----

    /** Craven of Dread: ravens cross to the aimed point and strike those along the way. */
    public static void raven(ZinthosSkill skill, ManasSkillInstance instance, LivingEntity user) {
        // Either the blocked check or the energy check failing ends the cast before any cooldown
        // is set.
        if (blocked(instance, user, 2) || EnergyHelper.isOutOfEnergy(user, instance, 2)) {
            return;
        }
        ZinthosConfig cfg = cfg();
        int word = word(instance);
        double power = power(instance, user, word);
        // The cooldown starts at the cast, whether or not any raven later lands.
        instance.setCoolDown(Math.max(0, cfg.ravenCooldownSeconds), ZinthosSkill.MODE_RAVEN);
        instance.markDirty();

        // Ravens set off 0.8 blocks in front of the eyes.
        Vec3 from = user.getEyePosition().add(user.getViewVector(1.0F).scale(0.8));
        Vec3 end = ChromasCombat.rayEnd(user, cfg.ravenRange);
        double speed = Math.max(0.1, cfg.ravenSpeed);

        play(from, user, SoundEvents.PHANTOM_FLAP, 1.2F, 1.4F);

        if (word == WORD_ZINTHOS) {
            flock(skill, instance, user, from, end, power, word);
            return;
        }
        // The flight time sizes the effect, e.g. 20 blocks at speed 2 lasts 10 ticks; speed is
        // floored at 0.1.
        int life = Math.max(1, (int) Math.ceil(from.distanceTo(end) / speed));
        ZinthosFxPacket.send(user, -1, 3,
                from, end, 1.0F, life, ACCENT, 0, user.getRandom().nextLong());
        // Only the first landed hit advances the chant.
        final boolean[] landed = { false };
        // Each being on a 1-block-wide line is hit after a delay set by its distance, so nearer
        // beings are struck first; a target that died or changed level by then is skipped.
        for (LivingEntity target : alongLine(user, from, end, 1.0)) {
            // The delay is rounded up and never below 1 tick.
            long delay = Math.max(1L, (long) Math.ceil(ChromasCombat.center(target).distanceTo(from) / speed));
            schedule(user, delay, () -> {
                if (!target.isAlive() || target.level() != user.level()) {
                    return;
                }
                if (hit(skill, instance, user, target, TensuraDamageTypes.DARKNESS_ELEMENTAL,
                        cfg().ravenDamage * power, cfg().ravenSpiritualShare, 2) && !landed[0]) {
                    landed[0] = true;
                    advance(skill, instance, user, word);
                }
            });
        }
    }

    /** Empowered Craven: a flock spread over the hostiles around the aimed point. */
    private static void flock(ZinthosSkill skill, ManasSkillInstance instance, LivingEntity user,
            Vec3 from, Vec3 aim, double power, int word) {
        ZinthosConfig cfg = cfg();
        double speed = Math.max(0.1, cfg.ravenSpeed);
        // Prey are the beings ChromasCombat.hostile accepts inside a cube of flockRadius around
        // the aim; the looked-at being is added even if that filter would reject it.
        List<LivingEntity> prey = new ArrayList<>(user.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(aim, aim).inflate(cfg.flockRadius), entity -> ChromasCombat.hostile(user, entity)));
        LivingEntity looked = ChromasCombat.pick(user, cfg.ravenRange);
        if (looked != null && !prey.contains(looked)) {
            prey.add(looked);
        }
        // Sorting by distance to the aim makes the nearest prey take the first birds.
        prey.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(aim)));
        int count = Math.max(1, cfg.flockCount);
        final boolean[] landed = { false };
        for (int i = 0; i < count; i++) {
            // Birds are dealt round-robin, e.g. 5 birds over prey A and B go to A, B, A, B, A.
            LivingEntity target = prey.isEmpty() ? null : prey.get(i % prey.size());
            // With no prey the birds fan out along x around the aim, e.g. 5 birds land at offsets
            // -2.4, -1.2, 0, 1.2 and 2.4.
            Vec3 to = target != null ? ChromasCombat.center(target) : aim.add((i - count / 2) * 1.2, 0.0, 0.0);
            // Four extra ticks are added to each bird's flight before its hit.
            int life = Math.max(1, (int) Math.ceil(from.distanceTo(to) / speed)) + 4;
            final int slot = i;
            // Launches are staggered 2 ticks apart, and each launch schedules its own hit from
            // inside a running task; runTasks supports this because it runs a snapshot of the due
            // tasks.
            schedule(user, i * 2L, () -> {
                ZinthosFxPacket.send(user, target != null ? target.getId() : -1,
                        3, from, to, 0.8F, life, ACCENT, 1 + slot,
                        user.getRandom().nextLong());
                schedule(user, life, () -> {
                    // A bird without a target is only an effect and deals no damage.
                    if (target == null || !target.isAlive() || target.level() != user.level()) {
                        return;
                    }
                    if (hit(skill, instance, user, target, TensuraDamageTypes.DARKNESS_ELEMENTAL,
                            cfg().flockDamage * power, cfg().ravenSpiritualShare, 2) && !landed[0]) {
                        landed[0] = true;
                        advance(skill, instance, user, word);
                    }
                });
            });
        }
    }

    // ----- Engulfing Shadows -----

    /**
     * Engulfing Shadows: a shadowstep to the aimed ground after a short delay, with a burst where
     * the caster surfaces; the Zinthos word leaves darkness pooled there.
     */
    public static void sink(ZinthosSkill skill, ManasSkillInstance instance, LivingEntity user) {
        // Outside a server level the cast ends silently, since sinkTarget below casts the level to
        // ServerLevel.
        if (blocked(instance, user, 3) || !(user.level() instanceof ServerLevel)) {
            return;
        }
        ZinthosConfig cfg = cfg();
        // The landing is checked before any energy is spent.
        Vec3 dest = sinkTarget(user, cfg.sinkRange);
        if (dest == null) {
            message(user, "trnightmare.zinthos.no_ground", ChatFormatting.GRAY);
            ChastiefolSkill.fail(user);
            return;
        }
        // Runs only after a landing has been found, so a cast with no ground spends nothing.
        if (EnergyHelper.isOutOfEnergy(user, instance, 3)) {
            return;
        }
        int word = word(instance);
        double power = power(instance, user, word);
        // The cooldown starts when the caster sinks, before the delayed surfacing.
        instance.setCoolDown(Math.max(0, cfg.sinkCooldownSeconds), ZinthosSkill.MODE_SINK);
        instance.markDirty();

        ZinthosFxPacket.send(user, -1, 8,
                user.position(), user.position(), 1.4F, 14, ACCENT, 0, user.getRandom().nextLong());
        play(user.position(), user, SoundEvents.ENDERMAN_TELEPORT, 0.8F, 0.5F);

        // The caster surfaces 5 ticks later, and only if still alive.
        schedule(user, 5L, () -> {
            if (!user.isAlive()) {
                return;
            }
            user.teleportTo(dest.x, dest.y, dest.z);
            user.fallDistance = 0.0F;
            user.hurtMarked = true;
            ZinthosFxPacket.send(user, -1, 8,
                    dest, dest, 1.4F, 14, ACCENT, 0, user.getRandom().nextLong());
            ZinthosFxPacket.send(user, -1, 7,
                    dest.add(0.0, 0.6, 0.0), dest, (float) cfg().sinkBurstRadius, 12, ACCENT, 0,
                    user.getRandom().nextLong());
            play(dest, user, SoundEvents.ENDERMAN_TELEPORT, 1.0F, 0.7F);
            boolean any = false;
            // The burst is centred 0.8 blocks above the landing and uses the power captured at the
            // cast.
            for (LivingEntity target : around(user, dest.add(0.0, 0.8, 0.0), cfg().sinkBurstRadius)) {
                any |= hit(skill, instance, user, target, TensuraDamageTypes.DARKNESS_ELEMENTAL,
                        cfg().sinkBurstDamage * power, 0.0, 3);
            }
            // The pool is laid on the Zinthos word whether or not the burst hit anything.
            if (word == WORD_ZINTHOS) {
                pool(skill, instance, user, dest);
            }
            if (any) {
                advance(skill, instance, user, word);
            }
        });
    }

    /** The pooled darkness: damage, slowness and a pull each second at the surfacing point. */
    private static void pool(ZinthosSkill skill, ManasSkillInstance instance, LivingEntity user, Vec3 at) {
        ZinthosConfig cfg = cfg();
        // At least one second. Pool damage scales only with mastery, not with the chant bonus.
        int seconds = Math.max(1, cfg.poolSeconds);
        double mastery = mastery(instance, user);
        ZinthosFxPacket.send(user, -1, 8,
                at, at, (float) cfg.poolRadius, seconds * 20, ACCENT, 1, user.getRandom().nextLong());
        // One task per second at i*20 ticks, e.g. 3 seconds schedules hits 20, 40 and 60 ticks
        // after surfacing.
        for (int i = 1; i <= seconds; i++) {
            schedule(user, i * 20L, () -> {
                if (user.level() == null) {
                    return;
                }
                for (LivingEntity target : around(user, at.add(0.0, 0.5, 0.0), cfg().poolRadius)) {
                    hit(skill, instance, user, target, TensuraDamageTypes.DARKNESS_ELEMENTAL,
                            cfg().poolDamage * mastery, 0.0, 3);
                    // Slowness at amplifier 2 for 30 ticks, renewed each second, so a being stays
                    // slowed while it remains in the pool.
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                            30, 2, false, true, true), user);
                    // Draw the target toward the center.
                    Vec3 pull = at.subtract(target.position());
                    // The pull is skipped within about 0.03 blocks of the center, where
                    // normalising the offset would be unstable.
                    if (pull.lengthSqr() > 1.0E-3) {
                        target.setDeltaMovement(target.getDeltaMovement().add(pull.normalize().scale(0.25)));
                        target.hurtMarked = true;
                    }
                }
            });
        }
    }

    /** Where the shadowstep surfaces: the look ray's end pulled back to whatever it strikes, onto ground. */
    @Nullable
    private static Vec3 sinkTarget(LivingEntity user, double range) {
        Vec3 eye = user.getEyePosition();
        Vec3 look = user.getViewVector(1.0F);
        BlockHitResult hit = user.level().clip(new ClipContext(eye, eye.add(look.scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user));
        double distance = range;
        // A MISS keeps the full range as the starting distance.
        if (hit.getType() != HitResult.Type.MISS) {
            distance = hit.getLocation().distanceTo(eye);
            // Unless the ray hit the top of a block, search up to three blocks past the hit.
            if (hit.getDirection() != Direction.UP) {
                // Example: range 24 and a hit on a wall's side at 10 blocks starts the search at
                // 13, so the caster can surface past a thin obstacle.
                distance = Math.min(range, distance + 3.0);
            }
        }
        ServerLevel level = (ServerLevel) user.level();
        // The search steps back toward the caster 0.5 blocks at a time, down to 1 block away, and
        // returns null when no spot qualifies.
        for (double d = distance; d >= 1.0; d -= 0.5) {
            Vec3 point = eye.add(look.scale(d));
            // Step back toward the caster until the ground there has room for the body.
            Vec3 ground = MiscSpellTargets.ground(level, point, 2.0, 8.0);
            // The caster's current box is moved to the candidate ground point to test for room.
            AABB box = user.getBoundingBox().move(ground.subtract(user.position()));
            if (level.noCollision(user, box) && !level.getBlockState(
                    BlockPos.containing(ground.x, ground.y - 0.1, ground.z)).isAir()) {
                return ground;
            }
        }
        return null;
    }

    // ----- Meditation -----

    /**
     * Meditation: hover and accrue composure and magicule each second; after the configured span
     * the chant is set to Zinthos. A heavy hit breaks it (see {@link #damaged}).
     */
    public static boolean meditateHeld(ManasSkillInstance instance, LivingEntity user, int heldTicks) {
        ZinthosConfig cfg = cfg();
        // Meditation starts only on the first pulse, and only when blocked allows; unlike the
        // other modes it checks no energy.
        if (heldTicks == 0 && !MEDITATING.containsKey(user.getUUID())) {
            if (blocked(instance, user, 4)) {
                return false;
            }
            // The start height is fixed here, so the hover stays anchored even if the caster is
            // pushed.
            MEDITATING.put(user.getUUID(), new Meditation(user.getY(), now(user)));
            play(user.position(), user, SoundEvents.BEACON_AMBIENT, 1.0F, 0.8F);
        }
        Meditation meditation = MEDITATING.get(user.getUUID());
        if (meditation == null) {
            return false;
        }
        long age = now(user) - meditation.start;
        // Hover half a block above the start height with a slight sway.
        double lift = (meditation.y + 0.5 + Math.sin(age * 0.1) * 0.05) - user.getY();
        // Horizontal motion is zeroed every tick. Vertical speed is 30% of the gap to the hover
        // height, clamped to 0.1 either way, e.g. a gap of 0.5 gives 0.15, clamped to 0.1.
        user.setDeltaMovement(0.0, Math.max(-0.1, Math.min(0.1, lift * 0.3)), 0.0);
        user.hurtMarked = true;
        user.fallDistance = 0.0F;

        if (age % 4 == 0) {
            Vec3 at = user.position();
            ZinthosFxPacket.send(user, -1, 11,
                    at, at, 1.0F, 8, ACCENT, 0, 0L);
        }
        // Accrue once a second: composure, plus a slice of magicule.
        if (age > 0 && age % 20 == 0) {
            // Each second adds meditateComposurePerSecond and a share of base maximum magicule,
            // capped at that maximum, e.g. a maximum of 1000 with a share of 0.02 adds 20.
            setComposure(instance, composure(instance) + cfg.meditateComposurePerSecond);
            IExistence existence = TensuraStorages.getExistenceFrom(user);
            double max = EnergyHelper.getBaseMaxMagicule(user);
            existence.setMagicule(Math.min(max, existence.getMagicule()
                    + max * Math.max(0.0, cfg.meditateMagiculeShare)));
            existence.markDirty();
            status(instance, user);
        }
        // Completion is checked after the per-second accrual, so the final second's gain is
        // applied before the chant is set.
        if (age >= Math.max(1, cfg.meditateSeconds) * 20L) {
            // Finished: set the chant to Zinthos.
            CompoundTag tag = instance.getOrCreateTag();
            tag.putInt(TAG_WORD, WORD_ZINTHOS);
            tag.putLong(TAG_LAST_WORD, now(user));
            instance.markDirty();
            status(instance, user);
            play(user.getEyePosition(), user, SoundEvents.ENCHANTMENT_TABLE_USE, 1.2F, 0.5F);
            // Release removes the meditation and starts its cooldown; returning false ends the
            // held use.
            meditateRelease(instance, user);
            return false;
        }
        return true;
    }

    /** End meditation and start its cooldown. */
    public static void meditateRelease(ManasSkillInstance instance, LivingEntity user) {
        // Returns early when no meditation is stored, including after damaged removed one on a
        // heavy hit.
        if (MEDITATING.remove(user.getUUID()) == null) {
            return;
        }
        instance.setCoolDown(Math.max(0, cfg().meditateCooldownSeconds), ZinthosSkill.MODE_MEDITATE);
        instance.markDirty();
    }

    // ----- composure, Rage and the periodic burst -----

    /**
     * A hit taken: a chant-breaking heavy hit, the composure price (skipped if too light or during
     * Rage), and entering Rage when composure empties.
     */
    public static void damaged(LivingEntity victim, float amount) {
        if (amount <= 0.0F) {
            return;
        }
        // Beings without the Zinthos skill, with negative mastery or unable to use the skill are
        // ignored.
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(victim).getSkill(UniqueSkills.ZINTHOS.get()).orElse(null);
        if (instance == null || instance.getMastery() < 0.0 || !instance.canInteractSkill(victim)) {
            return;
        }
        ZinthosConfig cfg = cfg();
        // The hit is measured as a share of maximum health floored at 1, e.g. 6 damage on 20
        // maximum health gives 0.3.
        double share = amount / Math.max(1.0F, victim.getMaxHealth());
        CompoundTag tag = instance.getOrCreateTag();
        // Every hit with a positive amount restarts the regeneration delay, even one too light to
        // cost composure.
        tag.putLong(TAG_LAST_HIT, now(victim));

        // A heavy hit resets the chant and drops any meditation, even during Rage, since this runs
        // before the Rage check.
        if (share >= cfg.heavyHitShare) {
            resetChant(instance);
            MEDITATING.remove(victim.getUUID()); // a meditation does not survive a heavy hit
        }
        if (share < cfg.composureMinHitShare || tag.getLong(TAG_RAGE) > now(victim)) {
            return;
        }
        // Loss is the hit's percentage times composureLossPerPercent, e.g. a share of 0.3 at 1.5
        // per percent costs 45 composure.
        double next = composure(instance) - share * 100.0 * Math.max(0.0, cfg.composureLossPerPercent);
        setComposure(instance, next);
        status(instance, victim);
        // The unclamped value is tested, so any hit that drives composure to 0 or below starts
        // Rage.
        if (next <= 0.0) {
            enterRage(instance, victim);
        }
    }

    private static void enterRage(ManasSkillInstance instance, LivingEntity user) {
        CompoundTag tag = instance.getOrCreateTag();
        // Rage lasts at least one second; the deadline goes in the tag and the UUID into RAGING
        // for incoming.
        tag.putLong(TAG_RAGE, now(user) + Math.max(1, cfg().rageSeconds) * 20L);
        instance.markDirty();
        RAGING.add(user.getUUID());
        message(user, "trnightmare.zinthos.rage", ChatFormatting.DARK_RED);
        play(user.getEyePosition(), user, SoundEvents.WITHER_SPAWN, 0.8F, 0.6F);
    }

    /** Upkeep: scheduled tasks, thrown beings, chant decay, Rage, composure regen and the periodic burst. */
    public static void tick(ZinthosSkill skill, ManasSkillInstance instance, LivingEntity user) {
        long now = now(user);
        ZinthosConfig cfg = cfg();
        CompoundTag tag = instance.getOrCreateTag();

        // Tasks, throws and pruning run before the chant and Rage checks, so they keep working
        // during Rage, when this method returns early.
        runTasks(user, now);
        tickThrown(user);
        pruneStale(user, now);
        // A chant above Azarath falls back to 0 once chantResetSeconds, at least 1 second, pass
        // without a change.
        if (word(instance) > 0 && now - tag.getLong(TAG_LAST_WORD) > Math.max(1, cfg.chantResetSeconds) * 20L) {
            resetChant(instance);
            status(instance, user);
        }

        long rage = tag.getLong(TAG_RAGE);
        // RAGING is rebuilt from the tag deadline every tick. The early return skips regeneration
        // and the burst while Rage lasts.
        if (rage > now) {
            RAGING.add(user.getUUID());
            tickRage(skill, instance, user, now);
            return;
        }
        // A nonzero deadline that has passed runs this once, then is zeroed. drainedSeconds of 0
        // sets the drained deadline to now, which blocks nothing.
        if (rage > 0L) { // Rage just ended: drained, composure reset
            tag.putLong(TAG_RAGE, 0L);
            tag.putLong(TAG_DRAINED, now + Math.max(0, cfg.drainedSeconds) * 20L);
            setComposure(instance, cfg.composureAfterRage);
            RAGING.remove(user.getUUID());
            message(user, "trnightmare.zinthos.rage_end", ChatFormatting.GRAY);
            ZinthosFxPacket.send(user, -1, 10,
                    user.position(), user.position(), 0.0F, 0, ACCENT, 0, 0L);
        }

        double composure = composure(instance);
        // Regeneration runs every 20 of the entity's own ticks, and only after
        // composureRegenDelaySeconds without a hit.
        if (user.tickCount % 20 == 0 && composure < 100.0
                && now - tag.getLong(TAG_LAST_HIT) > Math.max(0, cfg.composureRegenDelaySeconds) * 20L) {
            setComposure(instance, composure + cfg.composureRegenPerSecond);
        }
        // The burst test uses composure read before this tick's regeneration.
        if (composure < cfg.burstThreshold && now >= tag.getLong(TAG_NEXT_BURST)) {
            int spread = Math.max(0, cfg.burstMaxSeconds - cfg.burstMinSeconds);
            // The next burst is between burstMinSeconds (at least 1) and burstMaxSeconds away,
            // e.g. 3 and 7 give 3 to 7 seconds, 60 to 140 ticks.
            tag.putLong(TAG_NEXT_BURST, now + (Math.max(1, cfg.burstMinSeconds)
                    + user.getRandom().nextInt(spread + 1)) * 20L);
            burst(skill, instance, user);
        }
    }

    /** Drop a wall or grip that has outlived its maximum hold by two seconds. */
    private static void pruneStale(LivingEntity user, long now) {
        // A wall or grip is removed here only 40 ticks after its maximum hold, with no rebound and
        // no cooldown; normally wallHeld or graspHeld ends them first.
        ZinthosConfig cfg = cfg();
        Wall wall = WALLS.get(user.getUUID());
        if (wall != null && now - wall.start > cfg.wallMaxHoldTicks + 40L) {
            WALLS.remove(user.getUUID());
        }
        Held held = HELD.get(user.getUUID());
        if (held != null && now - held.start > cfg.graspMaxHoldTicks + 40L) {
            HELD.remove(user.getUUID());
        }
    }

    /** Rage: a bloom effect every five ticks and tendrils hitting everyone nearby on their interval. */
    private static void tickRage(ZinthosSkill skill, ManasSkillInstance instance, LivingEntity user, long now) {
        ZinthosConfig cfg = cfg();
        // The effect is sent every 5 game ticks while Rage lasts.
        if (now % 5 == 0) {
            ZinthosFxPacket.send(user, -1, 9,
                    user.position(), user.position(), (float) cfg.rageRadius, 10, 0xE02030, 0, 0L);
        }
        // Tendrils strike every rageTendrilIntervalTicks of game time, at least every tick.
        if (now % Math.max(1, cfg.rageTendrilIntervalTicks) != 0) {
            return;
        }
        // The tendrils themselves skip the Rage damage multiplier.
        noRageBonus = true;
        // finally clears the flag even if a hit throws, so later damage still gets the Rage
        // multiplier.
        try {
            for (LivingEntity target : anyoneNear(user, cfg.rageRadius)) {
                // Tendril damage is the flat configured value, not scaled by chant or mastery.
                hit(skill, instance, user, target, TensuraDamageTypes.DARKNESS_ELEMENTAL, cfg.rageTendrilDamage, 0.0, 0);
            }
        } finally {
            noRageBonus = false;
        }
    }

    /** A periodic darkness burst while composure is low; it hits allies too. */
    private static void burst(ZinthosSkill skill, ManasSkillInstance instance, LivingEntity user) {
        ZinthosConfig cfg = cfg();
        Vec3 center = ChromasCombat.center(user);
        ZinthosFxPacket.send(user, -1, 7,
                center, center, (float) cfg.burstRadius, 12, ACCENT, 0, user.getRandom().nextLong());
        play(center, user, SoundEvents.GLASS_BREAK, 1.0F, 0.6F);
        // Set during the burst's hits, so they are not multiplied when the user is also raging.
        noRageBonus = true;
        try {
            for (LivingEntity target : anyoneNear(user, cfg.burstRadius)) {
                hit(skill, instance, user, target, TensuraDamageTypes.DARKNESS_ELEMENTAL, cfg.burstDamage, 0.0, 0);
            }
        } finally {
            noRageBonus = false;
        }
        // Blocks break only for a player, only with the config flag on and only with the
        // mobGriefing game rule on.
        if (cfg.burstBreaksBlocks && user instanceof ServerPlayer player
                && player.serverLevel().getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            breakFragile(player, cfg);
        }
    }

    /**
     * Break fragile blocks around the player, up to the configured count: impermeable blocks,
     * glass panes, and bright blocks that break almost instantly. {@link #mayBreak} lets
     * protection mods cancel each break.
     */
    private static void breakFragile(ServerPlayer player, ZinthosConfig cfg) {
        ServerLevel level = player.serverLevel();
        // The radius is rounded up, e.g. 3.2 becomes 4.
        int radius = (int) Math.ceil(cfg.burstRadius);
        int broken = 0;
        // withinManhattan visits positions nearest first around the block above the player's feet,
        // so the break limit is spent on the closest blocks; the positions it yields are mutable,
        // hence the immutable copies below.
        for (BlockPos pos : BlockPos.withinManhattan(player.blockPosition().above(), radius, radius, radius)) {
            if (broken >= cfg.burstMaxBlocks) {
                return;
            }
            BlockState state = level.getBlockState(pos);
            float speed = state.getDestroySpeed(level, pos);
            // The light and hardness test applies only to the third alternative, since && binds
            // tighter than ||; impermeable blocks and glass panes qualify regardless of hardness.
            boolean fragile = state.is(BlockTags.IMPERMEABLE) || state.is(Tags.Blocks.GLASS_PANES)
                    || state.getLightEmission(level, pos) >= 10 && speed >= 0.0F && speed <= 0.5F;
            if (fragile && !state.isAir() && mayBreak(player, pos.immutable(), state)) {
                level.destroyBlock(pos.immutable(), false, player);
                broken++;
            }
        }
    }

    // ----- shared machinery -----

    private static void runTasks(LivingEntity user, long now) {
        // Nothing to do when this owner has no task list or it is empty.
        List<Task> list = TASKS.get(user.getUUID());
        if (list == null || list.isEmpty()) {
            return;
        }
        List<Task> due = new ArrayList<>();
        // One pass removes the due tasks into due and keeps the rest in the list.
        list.removeIf(task -> {
            if (task.owner != user) {
                return true; // tasks from another entity object with this id are dropped
            }
            if (task.at <= now) {
                due.add(task);
                return true;
            }
            return false;
        });
        for (Task task : due) { // actions may schedule further tasks; iterate a snapshot
            task.action.run();
        }
    }

    /** Drop all transient state for a being. */
    public static void clear(LivingEntity user) {
        // Clears the transient state of one being; throws are matched by owner object, the maps by
        // UUID.
        UUID id = user.getUUID();
        TASKS.remove(id);
        HELD.remove(id);
        WALLS.remove(id);
        MEDITATING.remove(id);
        RAGING.remove(id);
        // The skill tag is not touched, so composure, the chant and the Rage deadline remain, and
        // tick rebuilds RAGING from them.
        THROWN.removeIf(thrown -> thrown.owner == user);
    }

    /** Drop all transient state. */
    public static void clearAll() {
        // Clears every map and list for all beings at once; tag values stay in each skill
        // instance.
        TASKS.clear();
        HELD.clear();
        WALLS.clear();
        MEDITATING.clear();
        RAGING.clear();
        THROWN.clear();
    }
}
