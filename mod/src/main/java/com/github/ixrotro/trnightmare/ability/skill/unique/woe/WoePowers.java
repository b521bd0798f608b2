/*
 * Keeps the Woe effects in static maps keyed by entity UUID and in keys of each skill instance's
 * NBT tag, and drives them from tick, which takes the skill, its instance and the holder. Each
 * call of tick rebuilds the tier's settings from the config and then runs the slowing field, the
 * Magicule store, titan upkeep and backlash, this owner's curses and pending Sun damage, and the
 * once-a-second ego and evolution checks. The other public methods are hooks for rest, cast start
 * and end, hits dealt and taken, death prevention, death, logout and removal, and they read or
 * feed the same maps and tags. The maps are plain in-memory HashMaps shared across all levels and
 * are empty after a restart. The store, titan flag, grief, counters and Melancholia times are kept
 * in the instance tag instead.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.woe;

import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.WoeConfig;
import com.github.ixrotro.trnightmare.event.TimestopHandler;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.personalities.sins.MelancholyEgo;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.TRNHelper;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.effect.EffectStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// The mechanics of the Woe skill line; the [AbstractWoeSkill] classes only choose the tier.
///
/// - **The field** slows everything faster than its owner.
/// - **Rest mode** fills a Magicule store and locks everyone in a box around the owner.
/// - **Titanomachia** enlarges the owner, adds shockwaves to their hits, reduces Magicule damage
///   and hits back at nearby casters.
/// - **Heavy Heart**, **Sun Stands Still** and **Melancholia** belong to the higher tiers.
///
/// Everything here is keyed by the effective [WoeTier], and the per-tier values come from
/// [WoeConfig].
public final class WoePowers {
    /**
     * Every owner's field writes this one id, so an entity inside two fields carries a single slow
     * modifier, set by whichever field wrote last and removed by any field that lifts it.
     */
    private static final ResourceLocation SLOW_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "woe_velocity_degradation");
    private static final ResourceLocation TITAN_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "woe_titanomachia");
    /**
     * Kept apart from TITAN_ID so the grief bonus stacks on top of the titan's attack bonus and
     * can be changed or removed on its own.
     */
    private static final ResourceLocation GRIEF_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "woe_grief");
    /**
     * Added to knockback resistance on every QETĒB tick; only clearAll removes it.
     */
    private static final ResourceLocation UNMOVING_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "woe_unmoving");

    /**
     * These keys live in the skill instance's tag, so their values stay with the instance; every
     * write here is followed by markDirty.
     */
    private static final String TAG_STORED = "woe.stored";
    private static final String TAG_FULL_STORES = "woe.full_stores";
    private static final String TAG_TITAN = "woe.titan";
    /**
     * Game time of the next titan upkeep payment; a missing key reads as 0, which makes the
     * payment due at once.
     */
    private static final String TAG_TITAN_NEXT = "woe.titan_next";
    private static final String TAG_GRIEF = "woe.grief";
    private static final String TAG_GREETED = "woe.greeted";
    /**
     * Set once, on the first qualifying kill, and read by tryAscend.
     */
    private static final String TAG_BITTER_KILL = "woe.bitter_kill";
    /**
     * Both hold game times: before READY, Melancholia cannot trigger, and while UNTIL is in the
     * future it is active.
     */
    private static final String TAG_MELANCHOLIA_READY = "woe.melancholia_ready";
    private static final String TAG_MELANCHOLIA_UNTIL = "woe.melancholia_until";

    /// Margin, in blocks per tick, by which an entity must outpace the owner to be slowed.
    private static final double EPSILON = 0.02;

    /// How long a slow is held without being renewed.
    private static final int SLOW_LINGER_TICKS = 10;

    /// A cast older than this stops being tracked.
    private static final int CAST_LIMIT_TICKS = 1200;

    /**
     * Day-clock ticks in the 24000-tick Minecraft day; with the window, tryAscend accepts clock
     * values 6000 to 7199.
     */
    private static final long NOON = 6000L;
    private static final long NOON_WINDOW = 1200L;

    /**
     * Keyed by the owner's UUID. An entry is removed by clearField when the skill is toggled off,
     * when the owner changes dimension, on death and on logout.
     */
    private static final Map<UUID, Field> FIELDS = new HashMap<>();
    /**
     * Replaced on every tick that rest is held, and counted only while its stamp is at most two
     * ticks old.
     */
    private static final Map<UUID, Rest> RESTING = new HashMap<>();
    /**
     * Keyed by caster, so a caster has at most one tracked cast, and a new cast replaces the old
     * one.
     */
    private static final Map<UUID, Cast> CASTING = new HashMap<>();
    /**
     * Owner to tier for each active titan; castStarted skips all tracking while this is empty.
     */
    private static final Map<UUID, WoeTier> TITANS = new HashMap<>();
    /**
     * Keyed by the target's UUID, so a new Heavy Heart on a target replaces the previous curse,
     * even one cast by another owner.
     */
    private static final Map<UUID, Curse> CURSES = new HashMap<>();
    /**
     * Per-owner queue of Sun Stands Still damage, drained only by that owner's tickSuns.
     */
    private static final Map<UUID, List<Pending>> SUNS = new HashMap<>();

    /// Set while Woe deals its own extra damage, so that damage is not answered again.
    private static boolean splashing;

    private WoePowers() {
    }

    /// One tier's worth of configuration, selected once instead of switched on everywhere.
    private record Tier(
            WoeTier tier,
            double fieldSize,
            double masteredFieldSize,
            double slowFactor,
            double burstFactor,
            boolean capToOwner,
            double minFactor,
            int stopTicks,
            boolean dropProjectiles,
            double fillPercent,
            double capShare,
            double restFieldSize,
            double masteredRestFieldSize,
            double regenPercent,
            boolean lockUltimates,
            double titanAttack,
            double titanArmor,
            double shockwaveSize,
            double reduction,
            double masteredReduction,
            double backlashPercent,
            int griefMax
    ) {
        /**
         * The config is read again on every call, so edited values take effect on the next tick.
         * All three tiers are handled, so the switch needs no default.
         */
        static Tier of(WoeTier tier) {
            WoeConfig cfg = WoeConfig.get();
            WoeConfig.MelancholySettings m = cfg.melancholy;
            WoeConfig.QetebSettings q = cfg.qeteb;
            return switch (tier) {
                // Woe has no regeneration, no ultimate lock and griefMax 0, and that zero switches
                // off grief stacks and Bitter Destruction.
                case WOE -> new Tier(tier,
                        cfg.fieldSize, cfg.masteredFieldSize,
                        cfg.slowFactor, cfg.burstFactor, false, 0.0, 0, false,
                        cfg.restFillPercentPerSecond, cfg.restCapShare,
                        cfg.restFieldSize, cfg.masteredRestFieldSize,
                        0.0, false,
                        cfg.titanAttack, cfg.titanArmor, cfg.shockwaveSize,
                        cfg.mpAttackReduction, cfg.masteredMpAttackReduction,
                        cfg.magicBacklashPercent, 0);
                // Melancholy has its own settings but reuses the base backlash percent.
                case MELANCHOLY -> new Tier(tier,
                        m.fieldSize, m.masteredFieldSize,
                        m.slowFactor, m.burstFactor, false, 0.0, 0, false,
                        m.restFillPercentPerSecond, m.restCapShare,
                        m.restFieldSize, m.masteredRestFieldSize,
                        m.restRegenPercentPerSecond, false,
                        m.titanAttack, m.titanArmor, m.shockwaveSize,
                        m.mpAttackReduction, m.masteredMpAttackReduction,
                        cfg.magicBacklashPercent, m.griefMaxStacks);
                // QETĒB's zero slow and burst factors are never read: living entities go through
                // holdLiving, and projectiles are dropped before a factor is chosen.
                case QETEB -> new Tier(tier,
                        q.fieldSize, q.masteredFieldSize,
                        0.0, 0.0, true, q.minSpeedFactor, q.stopTicks, true,
                        q.restFillPercentPerSecond, q.restCapShare,
                        q.restFieldSize, q.masteredRestFieldSize,
                        q.restRegenPercentPerSecond, true,
                        q.titanAttack, q.titanArmor, q.shockwaveSize,
                        q.mpAttackReduction, q.masteredMpAttackReduction,
                        q.backlashPercent, q.griefMaxStacks);
            };
        }
    }

    /// One entity's motion across the field.
    private static final class Track {
        /**
         * Null until the first sighting; speed is a smoothed distance per tick, like the field's
         * own.
         */
        Vec3 last;
        double speed;
        /// The speed multiplier currently applied to this entity.
        double factor = 1.0;
        // Projectiles only: the speed the projectile had when first caught, and the share of it
        // that is allowed from then on.
        double entry = -1.0;
        /**
         * Once set, slowProjectile leaves the projectile alone for as long as it stays tracked.
         */
        boolean dropped;
        /// The slow is kept at least until this tick.
        long slowedUntil;
        /// QETĒB: while before this, the entity is held in place.
        long stoppedUntil;
        /// Earliest tick the next burst cut is allowed.
        long cutReadyAt;
        /// The last tick the entity was found in the field; tracks not seen this tick are dropped.
        long seen;
    }

    /// One owner's slowing field.
    private static final class Field {
        /**
         * Entity ids are only unique within one level, which is why tickField rebuilds the field
         * after a dimension change.
         */
        final Map<Integer, Track> tracks = new HashMap<>();
        /**
         * The owner's last position and smoothed speed in blocks per tick, compared against each
         * tracked entity.
         */
        Vec3 last;
        double speed;
        /// The dimension the field was built in.
        final ResourceKey<Level> level;

        Field(ResourceKey<Level> level) {
            this.level = level;
        }
    }

    /// Who is resting and where. Only counts while `tick` is recent; the owner is held weakly.
    private record Rest(WeakReference<LivingEntity> owner, ResourceKey<Level> level, AABB box, boolean lockUltimates, long tick) {
    }

    /// One in-progress cast, tracked while a titan is active.
    private static final class Cast {
        /**
         * Held weakly so a tracked cast does not keep a removed entity in memory.
         */
        final WeakReference<LivingEntity> caster;
        /**
         * Game time the cast began; casts older than CAST_LIMIT_TICKS are dropped by backlash.
         */
        final long start;
        /// Whether this is a skill use rather than a [Magic] cast.
        final boolean skill;
        /// When the cast ended, or -1 while it is still going.
        long endedAt;

        /// The last tick backlash was charged for this cast.
        long lastCharged = Long.MIN_VALUE;

        /**
         * An instant cast is marked ended at its start, so backlash charges it at most once and
         * then removes it.
         */
        Cast(LivingEntity caster, long start, boolean skill, boolean instant) {
            this.caster = new WeakReference<>(caster);
            this.start = start;
            this.skill = skill;
            this.endedAt = instant ? start : -1;
        }
    }

    /// Heavy Heart's hold on one target.
    private static final class Curse {
        /**
         * Compared with the ticking owner's UUID in tickCurses, so only this owner's tick advances
         * the curse.
         */
        final UUID owner;
        final WeakReference<LivingEntity> target;
        /// When it ends.
        final long until;
        /// Until when the target cannot use unique skills.
        final long lockUntil;
        /// Whether ultimates are switched off as well.
        final boolean switchUltimates;
        /**
         * Starts at the cast tick, so the target's toggled skills are switched off on the owner's
         * first tickCurses after the curse begins.
         */
        long nextToggle;
        /// The lowest Magicule the target has had under the curse; it cannot recover above it.
        double mpCap = -1.0;

        Curse(UUID owner, LivingEntity target, long until, long lockUntil, boolean switchUltimates, long nextToggle) {
            this.owner = owner;
            this.target = new WeakReference<>(target);
            this.until = until;
            this.lockUntil = lockUntil;
            this.switchUltimates = switchUltimates;
            this.nextToggle = nextToggle;
        }
    }

    /// A frozen target waiting for the Sun Stands Still damage.
    private record Pending(WeakReference<LivingEntity> target, long at, float damage) {
    }

    // --- Ticking -------------------------------------------------------

    public static void tick(AbstractWoeSkill skill, ManasSkillInstance instance, LivingEntity entity) {
        // Both values are rebuilt from the config on every call and passed down, so each helper
        // sees one consistent snapshot for this tick.
        WoeConfig cfg = WoeConfig.get();
        Tier tier = Tier.of(skill.woeTier());
        long now = entity.level().getGameTime();

        // The field exists only while the skill is toggled on; the containsKey check makes
        // clearField run once after the toggle goes off, not every tick.
        if (instance.isToggled()) {
            tickField(instance, entity, tier, cfg, now);
        } else if (FIELDS.containsKey(entity.getUUID())) {
            clearField(entity);
        }

        // The store is checked whether or not the field is on, so a release can happen while the
        // skill is untoggled.
        tickStore(instance, entity, tier, cfg, now);
        if (titanActive(instance)) {
            tickTitan(instance, entity, tier, cfg, now);
        }
        // Curses and pending Sun damage advance only from their caster's tick, so they wait while
        // the caster is not ticking.
        tickCurses(entity, now);
        tickSuns(entity, now);

        // setModifier skips the write once the value is already 1.0, so this costs little after
        // the first tick.
        if (tier.tier() == WoeTier.QETEB) {
            setModifier(entity.getAttribute(Attributes.KNOCKBACK_RESISTANCE), UNMOVING_ID, 1.0, AttributeModifier.Operation.ADD_VALUE);
        }

        // The ego is checked once every 20 ticks, and only from Melancholy up.
        if (tier.tier().atLeast(WoeTier.MELANCHOLY) && now % 20L == 0L) {
            bindEgo(skill, instance, entity, cfg);
        }

        // Evolution runs only for server players; each tier checks the conditions of the next step
        // only.
        if (entity instanceof ServerPlayer player) {
            if (tier.tier() == WoeTier.WOE) {
                tryEvolve(instance, player, cfg);
            } else if (tier.tier() == WoeTier.MELANCHOLY) {
                tryAscend(instance, player, cfg);
            }
        }
    }

    /// Teaches Space Transform to a holder of a real (non-temporary, unlocked) instance.
    public static void grantSpaceTransform(ManasSkillInstance instance, LivingEntity entity) {
        // Negative mastery marks a locked instance; temporary instances are also refused.
        if (instance.getMastery() < 0.0 || instance.isTemporarySkill()) {
            return;
        }

        ManasSkill spaceTransform = IntrinsicSkills.SPACE_TRANSFORM.get();
        // Space Transform is learned only when it is missing, so repeated calls do nothing.
        if (SkillAPI.getSkillsFrom(entity).getSkill(spaceTransform).isEmpty()) {
            LegacySkillHelper.learnSkill(entity, spaceTransform);
        }
    }

    // --- Identification -------------------------------------------------------

    /// The Woe skill the entity holds, checked strongest first.
    public static ManasSkillInstance held(LivingEntity entity) {
        // Strongest first, so a holder of several tiers is treated as the highest one; locked
        // instances (negative mastery) are passed over, and null means none is held.
        for (ManasSkill skill : List.of(UltimateSkills.QETEB.get(), UniqueSkills.MELANCHOLY.get(), UniqueSkills.WOE.get())) {
            ManasSkillInstance instance = SkillAPI.getSkillsFrom(entity).getSkill(skill).orElse(null);
            if (instance != null && instance.getMastery() >= 0.0) {
                return instance;
            }
        }

        return null;
    }

    /**
     * Null for a null instance or one whose skill is not a Woe skill, which lets callers compare
     * with a tier without a null check.
     */
    private static WoeTier tierOf(ManasSkillInstance instance) {
        return instance != null && instance.getSkill() instanceof AbstractWoeSkill skill ? skill.woeTier() : null;
    }

    public static boolean hasWoe(LivingEntity entity) {
        return held(entity) != null;
    }

    /// Whether the entity is a server-side QETĒB holder.
    public static boolean isUnmoving(Entity entity) {
        // Always false on the client.
        return entity instanceof LivingEntity living && !living.level().isClientSide() && tierOf(held(living)) == WoeTier.QETEB;
    }

    // --- Melancholia -------------------------------------------------------

    private static boolean melancholiaActive(ManasSkillInstance instance, long now) {
        // A missing key reads as 0, so Melancholia is inactive until tryMelancholia writes an end
        // time.
        return tierOf(instance) == WoeTier.QETEB && instance.getOrCreateTag().getLong(TAG_MELANCHOLIA_UNTIL) > now;
    }

    /// The field size multiplier, enlarged while Melancholia is active.
    private static double fieldMultiplier(ManasSkillInstance instance, long now) {
        // The configured multiplier is floored at 1, so Melancholia never shrinks the field.
        return melancholiaActive(instance, now) ? Math.max(1.0, WoeConfig.get().qeteb.melancholiaFieldMultiplier) : 1.0;
    }

    // --- The field -------------------------------------------------------

    /// Slows every entity and projectile in the field that moves faster than the owner.
    private static void tickField(ManasSkillInstance instance, LivingEntity owner, Tier tier, WoeConfig cfg, long now) {
        // Track keys are entity ids from the old level, so a field left over from another
        // dimension is cleared, with its slows lifted, and built afresh.
        Field field = FIELDS.get(owner.getUUID());
        if (field != null && field.level != owner.level().dimension()) {
            clearField(owner);
            field = null;
        }
        if (field == null) {
            field = new Field(owner.level().dimension());
            FIELDS.put(owner.getUUID(), field);
        }

        Vec3 pos = owner.position();
        // Half the old speed plus half of this tick's distance. An owner who moved 0.4 per tick
        // and then stops reads 0.4, 0.2, 0.1; on the first tick the speed is 0.
        field.speed = field.last == null ? 0 : field.speed * 0.5 + pos.distanceTo(field.last) * 0.5;
        field.last = pos;

        // Configured sizes are full widths, so they are halved into the box's reach each way: a
        // size of 16 gives 8 blocks on each side, scaled further during Melancholia.
        double half = (instance.isMastered(owner) ? tier.masteredFieldSize() : tier.fieldSize()) * 0.5 * fieldMultiplier(instance, now);
        // A per-second threshold turned into blocks per tick, for example 10 becomes 0.5.
        double burstPerTick = cfg.burstSpeed / 20.0;

        // An axis-aligned cube around the owner, not a sphere.
        AABB box = new AABB(pos, pos).inflate(half);
        // getEntities leaves out the owner itself; only living entities and projectiles are
        // collected.
        for (Entity other : owner.level().getEntities(owner, box, e -> e instanceof LivingEntity || e instanceof Projectile)) {
            if (exemptFromField(owner, other, cfg)) {
                continue;
            }

            Track track = field.tracks.computeIfAbsent(other.getId(), id -> new Track());
            // Stamped so the sweep below can tell which tracks were missed this tick.
            track.seen = now;

            if (other instanceof LivingEntity living) {
                Vec3 at = living.position();
                // On the first sighting only the position is recorded. The next tick's speed is
                // half the real movement, because the smoothing starts from 0.
                boolean first = track.last == null;
                double moved = first ? 0 : at.distanceTo(track.last);
                track.speed = first ? 0 : track.speed * 0.5 + moved * 0.5;
                track.last = at;
                if (first) {
                    continue;
                }

                // QETĒB caps speed to the owner's pace instead of applying fixed factors.
                if (tier.capToOwner()) {
                    holdLiving(living, track, field.speed, burstPerTick, tier, cfg, now);
                    continue;
                }

                slowLiving(living, track, field.speed, burstPerTick, tier, cfg, now);
                continue;
            }

            slowProjectile(owner, other, track, field.speed, burstPerTick, tier);
        }

        // Drop tracks for entities no longer in the field, and lift their slow.
        Iterator<Map.Entry<Integer, Track>> it = field.tracks.entrySet().iterator();
        // A track not seen this tick is dropped and its living entity's slow lifted; the lookup
        // uses the owner's level, so only entities still there are found.
        while (it.hasNext()) {
            Map.Entry<Integer, Track> entry = it.next();
            Track track = entry.getValue();
            if (track.seen == now) {
                continue;
            }

            if (track.factor < 1.0 && owner.level().getEntity(entry.getKey()) instanceof LivingEntity living) {
                removeSlow(living);
            }
            it.remove();
        }
    }

    /// The speed the entity would have without the current slow.
    private static double rawSpeed(Track track) {
        // Measured speed already includes the current slow, so dividing by the factor estimates
        // the unslowed pace: 0.1 measured at factor 0.5 gives 0.2. A factor of 0 returns the
        // measured value to avoid dividing by zero.
        return track.factor < 1.0 && track.factor > 0.0 ? track.speed / track.factor : track.speed;
    }

    /// The ordinary slowing used below QETĒB.
    private static void slowLiving(LivingEntity living, Track track, double ownerSpeed, double burstPerTick, Tier tier, WoeConfig cfg, long now) {
        double raw = rawSpeed(track);
        // The entity must outpace the owner by EPSILON: with the owner at 0.10, 0.11 is left alone
        // and 0.15 is slowed.
        if (raw > ownerSpeed + EPSILON) {
            // Above the burst threshold the stronger burst factor applies instead of the normal
            // one.
            boolean burst = raw > burstPerTick;
            double factor = clampFactor(burst ? tier.burstFactor() : tier.slowFactor());
            applySlow(living, factor);
            track.factor = factor;
            // Each tick spent over the limit pushes the release ten ticks further out.
            track.slowedUntil = now + SLOW_LINGER_TICKS;

            // A burst also scales the current velocity at once, because the attribute slow only
            // affects later movement. The cut is limited by a cooldown of at least one tick, and
            // hurtMarked syncs the new velocity to clients.
            if (burst && now >= track.cutReadyAt) {
                living.setDeltaMovement(living.getDeltaMovement().scale(factor));
                living.hurtMarked = true;
                track.cutReadyAt = now + Math.max(1, cfg.burstCutCooldownTicks);
            }
        } else if (track.factor < 1.0 && now > track.slowedUntil) {
            removeSlow(living);
            track.factor = 1.0;
        }
    }

    /// QETĒB: bursts stop the entity for a moment, anything else is capped to the owner's pace.
    private static void holdLiving(LivingEntity living, Track track, double ownerSpeed, double burstPerTick, Tier tier, WoeConfig cfg, long now) {
        // While stopped, horizontal and upward motion are zeroed each tick and any downward y is
        // kept.
        if (now < track.stoppedUntil) {
            // Held in place; only falling is allowed.
            Vec3 motion = living.getDeltaMovement();
            living.setDeltaMovement(0, Math.min(0, motion.y), 0);
            living.hurtMarked = true;
            return;
        }

        double raw = rawSpeed(track);

        // A burst stops the entity outright. The next stop waits out the stop plus the cooldown:
        // with stopTicks 20 and a cooldown of 40, it is held 20 ticks and cannot be stopped again
        // for 60.
        if (raw > burstPerTick && now >= track.cutReadyAt) {
            applySlow(living, 0.0);
            track.factor = 0.0;

            int stop = Math.max(1, tier.stopTicks());
            track.stoppedUntil = now + stop;
            track.slowedUntil = now + stop;
            track.cutReadyAt = now + stop + Math.max(1, cfg.burstCutCooldownTicks);

            living.setDeltaMovement(Vec3.ZERO);
            living.hurtMarked = true;
            return;
        }

        if (raw > ownerSpeed + EPSILON) {
            // The factor that would bring the entity down to the owner's pace, rounded to steps of
            // 0.05 and floored at minFactor. Owner 0.1 and raw 0.3 give 0.333, which rounds to
            // 0.35; with minFactor 0.5 the result is 0.5. The rounding means small speed changes
            // leave the value unchanged, so setModifier skips the rewrite.
            double wanted = raw <= 0 ? 1.0 : ownerSpeed / raw;
            double factor = Math.max(clampFactor(tier.minFactor()), clampFactor(Math.round(wanted * 20.0) / 20.0));
            applySlow(living, factor);
            track.factor = factor;
            track.slowedUntil = now + SLOW_LINGER_TICKS;
        } else if (track.factor < 1.0 && now > track.slowedUntil) {
            removeSlow(living);
            track.factor = 1.0;
        }
    }

    /// Caps a projectile to a share of the speed it entered with, or drops it on tiers that do so.
    private static void slowProjectile(LivingEntity owner, Entity projectile, Track track, double ownerSpeed, double burstPerTick, Tier tier) {
        // Projectiles are governed by their motion vector, not attributes, so they are capped
        // directly.
        if (track.dropped) {
            return;
        }

        Vec3 motion = projectile.getDeltaMovement();
        double speed = motion.length();

        // The first time a projectile is faster than the owner fixes its entry speed and factor; a
        // slower one stays uncaught and is tested again next tick.
        if (track.entry < 0) {
            if (speed <= ownerSpeed + EPSILON) {
                return;
            }

            // On dropping tiers an arrow is set to sink slowly in place, while any other
            // projectile is discarded.
            if (tier.dropProjectiles()) {
                track.dropped = true;
                TensuraParticleHelper.addServerParticlesAroundSelf(projectile, ParticleTypes.SMOKE, 0.5);
                if (projectile instanceof AbstractArrow) {
                    projectile.setDeltaMovement(0, -0.05, 0);
                    projectile.hasImpulse = true;
                    projectile.hurtMarked = true;
                } else {
                    projectile.discard();
                }
                return;
            }

            track.entry = speed;
            track.factor = clampFactor(speed > burstPerTick ? tier.burstFactor() : tier.slowFactor());
        }

        // The cap stays fixed from entry: a projectile caught at 2.0 with factor 0.3 is held to
        // 0.6 per tick, even if something speeds it up later.
        double cap = track.entry * track.factor;
        // The near-zero check keeps the scale division off a zero length.
        if (speed > cap && speed > 1.0E-4) {
            projectile.setDeltaMovement(motion.scale(cap / speed));
            projectile.hasImpulse = true;
            projectile.hurtMarked = true;
        }
    }

    /**
     * Config values outside 0 to 1 are pinned into that range, so a factor can never speed
     * anything up.
     */
    private static double clampFactor(double factor) {
        return Math.max(0.0, Math.min(1.0, factor));
    }

    /**
     * Exempt are the owner, spectators, dead entities, creative players, the owner's mount and
     * passengers, and the owner's own projectiles. Allies are exempt only when affectAllies is
     * off.
     */
    private static boolean exemptFromField(LivingEntity owner, Entity other, WoeConfig cfg) {
        if (other == owner || other.isSpectator() || !other.isAlive()) {
            return true;
        }

        if (other instanceof Player player && player.isCreative()) {
            return true;
        }

        // The owner's mount and passengers are not slowed.
        if (other == owner.getVehicle() || other.hasPassenger(owner) || owner.hasPassenger(other)) {
            return true;
        }

        if (other instanceof Projectile projectile) {
            Entity source = projectile.getOwner();
            if (source == owner) {
                return true;
            }
            // A projectile counts as an ally's only when its shooter is a living ally; shots with
            // no owner, or a non-living one, are always affected.
            return !cfg.affectAllies && source instanceof LivingEntity living && isAlly(owner, living);
        }

        return !cfg.affectAllies && other instanceof LivingEntity living && isAlly(owner, living);
    }

    /// Sets walking and flying speed to `factor` of their total.
    private static void applySlow(LivingEntity living, double factor) {
        // ADD_MULTIPLIED_TOTAL multiplies the final value by one plus the amount, so factor 0.4
        // gives -0.6 and leaves 40 percent of the speed, and factor 0 leaves none.
        double amount = factor - 1.0;
        setModifier(living.getAttribute(Attributes.MOVEMENT_SPEED), SLOW_ID, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        setModifier(living.getAttribute(Attributes.FLYING_SPEED), SLOW_ID, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /// Writes the modifier only when its value changes.
    private static void setModifier(AttributeInstance attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        // Entities that lack the attribute are skipped.
        if (attribute == null) {
            return;
        }

        AttributeModifier current = attribute.getModifier(id);
        // Comparing the amount alone avoids replacing the modifier, and re-syncing it, on every
        // tick.
        if (current != null && current.amount() == amount) {
            return;
        }

        // Transient modifiers are not saved with the entity, so the slow and titan bonuses are not
        // kept in saved entity data.
        attribute.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
    }

    private static void removeModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.removeModifier(id);
        }
    }

    private static void removeSlow(LivingEntity living) {
        removeModifier(living, Attributes.MOVEMENT_SPEED, SLOW_ID);
        removeModifier(living, Attributes.FLYING_SPEED, SLOW_ID);
    }

    /// Ends the field and lifts the slow from everything it was slowing.
    public static void clearField(LivingEntity owner) {
        // The entry is removed first, so the field ends even when no server or level is found to
        // lift slows in.
        Field field = FIELDS.remove(owner.getUUID());
        if (field == null || owner.getServer() == null) {
            return;
        }
        // Slows are lifted only in the level the field was built in, where its entity ids belong.
        ServerLevel level = owner.getServer().getLevel(field.level);
        if (level == null) {
            return;
        }

        for (Map.Entry<Integer, Track> entry : field.tracks.entrySet()) {
            if (entry.getValue().factor < 1.0 && level.getEntity(entry.getKey()) instanceof LivingEntity living) {
                removeSlow(living);
            }
        }
    }

    // --- Rest mode -------------------------------------------------------

    /// The rest box around the owner, sized to this tier.
    private static Rest restBox(ManasSkillInstance instance, LivingEntity owner, Tier tier, long now) {
        // Sized like the field but from the rest settings, and enlarged during Melancholia too.
        double radius = (instance.isMastered(owner) ? tier.masteredRestFieldSize() : tier.restFieldSize())
                * 0.5 * fieldMultiplier(instance, now);
        AABB box = new AABB(owner.position(), owner.position()).inflate(radius);
        // The box is stamped with the current tick; isResting and blocksTransmission ignore it two
        // ticks later, so rest ends soon after restHeld stops being called even without
        // restReleased.
        return new Rest(new WeakReference<>(owner), owner.level().dimension(), box, tier.lockUltimates(), now);
    }

    /// Runs every tick rest is held: refreshes the box, fills the store once a second and locks
    /// everyone in the box.
    public static boolean restHeld(AbstractWoeSkill skill, ManasSkillInstance instance, LivingEntity owner, int heldTicks) {
        WoeConfig cfg = WoeConfig.get();
        Tier tier = Tier.of(skill.woeTier());
        long now = owner.level().getGameTime();

        Rest rest = restBox(instance, owner, tier, now);
        // Replaced every call, so the box follows the owner as they move.
        RESTING.put(owner.getUUID(), rest);

        double max = EnergyHelper.getMaxMagicule(owner);
        // The cap is a share of current maximum Magicule: 10000 maximum with a share of 0.5 allows
        // 5000 stored.
        double cap = max * tier.capShare();
        CompoundTag tag = instance.getOrCreateTag();

        // Once per 20 held ticks, skipping tick 0. Each fill adds fillPercent of maximum: 2
        // percent of 10000 is 200 a second, until the cap.
        if (heldTicks > 0 && heldTicks % 20 == 0) {
            double before = tag.getDouble(TAG_STORED);
            double stored = Math.min(cap, before + max * tier.fillPercent() / 100.0);
            if (stored != before) {
                tag.putDouble(TAG_STORED, stored);
                // Counts each time the store reaches its cap.
                if (before < cap && stored >= cap) {
                    tag.putInt(TAG_FULL_STORES, tag.getInt(TAG_FULL_STORES) + 1);
                    MelancholyEgo.say(owner, "rest");
                    MelancholyEgo.admire(owner);
                }
                instance.markDirty();
            }

            // Healing is a share of maximum health.
            if (tier.regenPercent() > 0 && owner.getHealth() < owner.getMaxHealth()) {
                // For example, 5 percent of 40 maximum health heals 2 each second; Woe's regen of
                // 0 skips this.
                owner.heal((float) (owner.getMaxHealth() * tier.regenPercent() / 100.0));
            }

            TensuraParticleHelper.spawnServerParticles(owner.level(),
                    TensuraParticleUtils.getSlothRestWave(owner.getBbWidth() * 1.5F),
                    owner.getX(), owner.getY() + 0.1, owner.getZ());
        }

        // Every ten ticks, so the 30-tick Spatial Blockade is renewed well before it runs out.
        if (heldTicks % 10 == 0) {
            blockade(owner, rest.box(), rest.lockUltimates(), cfg);

            if (owner instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.woe.stored",
                        amount(tag.getDouble(TAG_STORED)), amount(cap)).withStyle(ChatFormatting.DARK_AQUA), true);
            }
        }
        // Always true; rest stays held for as long as the caller keeps calling.
        return true;
    }

    public static void restReleased(ManasSkillInstance instance, LivingEntity owner, int heldTicks) {
        RESTING.remove(owner.getUUID());

        // Only a long enough hold earns a mastery point: 30 configured seconds means at least 600
        // ticks.
        if (heldTicks >= WoeConfig.get().restMasterySeconds * 20) {
            instance.addMasteryPoint(owner);
        }
    }

    private static boolean isResting(LivingEntity entity, long now) {
        Rest rest = RESTING.get(entity.getUUID());
        // A rest box counts for two ticks after its last refresh, which covers the gap between
        // calls.
        return rest != null && now - rest.tick() <= 2;
    }

    private static boolean exemptFromLock(LivingEntity other, boolean lockUltimates) {
        // Below QETĒB any holder of an unlocked ultimate is spared; QETĒB spares only awakened
        // entities.
        return lockUltimates ? awakened(other) : hasUltimate(other);
    }

    /// Gives everyone in the box Spatial Blockade, re-applied every ten ticks for thirty.
    private static void blockade(LivingEntity owner, AABB box, boolean lockUltimates, WoeConfig cfg) {
        Holder<MobEffect> effect = TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE);
        for (LivingEntity other : owner.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e != owner && e.isAlive() && !e.isSpectator())) {
            if (!cfg.affectAllies && isAlly(owner, other)) {
                continue;
            }
            if (exemptFromLock(other, lockUltimates)) {
                continue;
            }
            // 30 ticks at amplifier 0, not ambient, with particles hidden but the icon shown; the
            // owner is passed as the source.
            other.addEffect(new MobEffectInstance(effect, 30, 0, false, false, true), owner);
        }
    }

    /// Whether the entity stands in someone else's active rest box and may not be transported out.
    public static boolean blocksTransmission(Entity entity) {
        // The owner's own rest never blocks them, and stale, other-dimension or orphaned rests are
        // skipped without being removed.
        if (!(entity instanceof LivingEntity living) || living.level().isClientSide() || RESTING.isEmpty()) {
            return false;
        }

        long now = living.level().getGameTime();
        WoeConfig cfg = WoeConfig.get();
        for (Map.Entry<UUID, Rest> entry : RESTING.entrySet()) {
            Rest rest = entry.getValue();
            if (now - rest.tick() > 2 || rest.level() != living.level().dimension() || entry.getKey().equals(living.getUUID())) {
                continue;
            }
            if (!rest.box().contains(living.position())) {
                continue;
            }
            LivingEntity owner = rest.owner().get();
            if (owner == null) {
                continue;
            }
            if (!cfg.affectAllies && isAlly(owner, living)) {
                continue;
            }
            if (exemptFromLock(living, rest.lockUltimates())) {
                continue;
            }
            return true;
        }
        return false;
    }

    // --- Storing and releasing ------------------------------------------

    /// Keeps the store under its cap, and releases it once the owner's Magicule falls to the
    /// release share while not resting.
    private static void tickStore(ManasSkillInstance instance, LivingEntity owner, Tier tier, WoeConfig cfg, long now) {
        // Runs every tick while anything is stored.
        CompoundTag tag = instance.getOrCreateTag();
        double stored = tag.getDouble(TAG_STORED);
        if (stored <= 0.0) {
            return;
        }

        double max = EnergyHelper.getMaxMagicule(owner);
        double cap = max * tier.capShare();
        // Maximum Magicule or the tier can change, so a store above the current cap is cut down to
        // it.
        if (stored > cap) {
            tag.putDouble(TAG_STORED, cap);
            instance.markDirty();
        }

        // No release while resting, so Magicule spent during rest does not empty the store.
        if (isResting(owner, now)) {
            return;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(owner);
        // Released once Magicule is at or below the release share: with 10000 maximum and a share
        // of 0.2, at 2000 or less. The negated comparison also releases if the value is NaN.
        if (existence != null && !(existence.getMagicule() > max * cfg.restReleaseShare)) {
            releaseStore(instance, owner);
        }
    }

    /// Returns the whole store to the owner, up to their maximum Magicule; the excess is lost.
    private static void releaseStore(ManasSkillInstance instance, LivingEntity owner) {
        // The whole store is cleared even when only part of it fits: 8000 of 10000 with 5000
        // stored ends at 10000, gains 2000 and loses 3000.
        CompoundTag tag = instance.getOrCreateTag();
        double stored = tag.getDouble(TAG_STORED);
        IExistence existence = TensuraStorages.getExistenceFrom(owner);
        if (stored <= 0 || existence == null) {
            return;
        }

        double max = EnergyHelper.getMaxMagicule(owner);
        double before = existence.getMagicule();
        existence.setMagicule(Math.min(max, before + stored));
        existence.markDirty();
        tag.remove(TAG_STORED);
        instance.markDirty();

        // Measured after setMagicule, so the message shows what was actually gained.
        double gained = existence.getMagicule() - before;
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.8F, 0.6F);
        TensuraParticleHelper.spawnServerParticles(owner.level(),
                TensuraParticleUtils.getSlothRestWave(owner.getBbWidth() * 3.0F),
                owner.getX(), owner.getY() + owner.getBbHeight() * 0.5, owner.getZ());

        if (owner instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.woe.released",
                    amount(gained)).withStyle(ChatFormatting.DARK_AQUA), true);
        }

        MelancholyEgo.say(owner, "release");
    }

    /// Adds Magicule to the store, up to the tier's cap.
    private static void addToStore(ManasSkillInstance instance, LivingEntity entity, double amount) {
        // The cap comes from the instance's own tier; amounts of zero or less are ignored.
        WoeTier woeTier = tierOf(instance);
        if (woeTier == null || amount <= 0.0) {
            return;
        }

        double cap = EnergyHelper.getMaxMagicule(entity) * Tier.of(woeTier).capShare();
        CompoundTag tag = instance.getOrCreateTag();
        tag.putDouble(TAG_STORED, Math.min(cap, tag.getDouble(TAG_STORED) + amount));
        instance.markDirty();
    }

    private static String amount(double value) {
        // Locale.ROOT always groups with commas and rounds to whole numbers, so 12345.6 shows as
        // 12,346.
        return String.format(Locale.ROOT, "%,.0f", value);
    }

    // --- Titanomachia -------------------------------------------------------

    public static boolean titanActive(ManasSkillInstance instance) {
        // The flag lives in the tag, so an active titan survives with the instance even though
        // TITANS is in memory only.
        return instance != null && instance.getOrCreateTag().getBoolean(TAG_TITAN);
    }

    /// Starts or ends the titan state. Starting needs one second's upkeep in Magicule and gives a
    /// mastery point; ending is free.
    public static void toggleTitanomachia(AbstractWoeSkill skill, ManasSkillInstance instance, LivingEntity owner) {
        // Turning the titan off costs nothing and always succeeds.
        if (titanActive(instance)) {
            endTitan(instance, owner);
            message(owner, "trnightmare.woe.titan_off", ChatFormatting.GRAY);
            return;
        }

        WoeConfig cfg = WoeConfig.get();
        IExistence existence = TensuraStorages.getExistenceFrom(owner);
        // The start only checks that one second's upkeep is affordable, for example 1 percent of
        // 10000, which is 100. Nothing is charged here; TAG_TITAN_NEXT is set to now, so the next
        // tickTitan charges the first second.
        double cost = EnergyHelper.getMaxMagicule(owner) * cfg.titanUpkeepPercentPerSecond / 100.0;
        if (existence == null || existence.getMagicule() < cost) {
            message(owner, "trnightmare.woe.titan_drained", ChatFormatting.RED);
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(TAG_TITAN, true);
        tag.putLong(TAG_TITAN_NEXT, owner.level().getGameTime());
        // Each titan starts without grief.
        tag.remove(TAG_GRIEF);
        instance.markDirty();

        applyTitan(owner, Tier.of(skill.woeTier()), cfg);
        // Registering the titan makes castStarted begin tracking casts.
        TITANS.put(owner.getUUID(), skill.woeTier());
        instance.addMasteryPoint(owner);

        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                TensuraSoundEvents.TRANSFORM_BERSERKER.get(), SoundSource.PLAYERS, 1.0F, 0.7F);
        EffectStorage.setCameraShake(owner, 5.0, 0.1F, 20);
        TensuraParticleHelper.spawnServerParticles(owner.level(),
                TensuraParticleUtils.getBlackWave(0.9F, owner.getBbWidth() * 6.0F, 0.1F, false),
                owner.getX(), owner.getY() + owner.getBbHeight() * 0.5, owner.getZ());
        message(owner, "trnightmare.woe.titan_on", ChatFormatting.DARK_GRAY);

        MelancholyEgo.say(owner, "titan");
    }

    /**
     * Clears the tag keys, the attribute modifiers and the TITANS entry together, so a later tick
     * does not restart the titan.
     */
    private static void endTitan(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(TAG_TITAN);
        tag.remove(TAG_TITAN_NEXT);
        tag.remove(TAG_GRIEF);
        instance.markDirty();
        removeTitan(owner);
        TITANS.remove(owner.getUUID());
    }

    /**
     * Called on every titan tick; setModifier skips values that have not changed, so config edits
     * apply while the titan is running.
     */
    private static void applyTitan(LivingEntity owner, Tier tier, WoeConfig cfg) {
        setModifier(owner.getAttribute(Attributes.SCALE), TITAN_ID, cfg.titanScale, AttributeModifier.Operation.ADD_VALUE);
        setModifier(owner.getAttribute(Attributes.ATTACK_DAMAGE), TITAN_ID, tier.titanAttack(), AttributeModifier.Operation.ADD_VALUE);
        setModifier(owner.getAttribute(Attributes.ARMOR), TITAN_ID, tier.titanArmor(), AttributeModifier.Operation.ADD_VALUE);
        setModifier(owner.getAttribute(Attributes.STEP_HEIGHT), TITAN_ID, cfg.titanStepHeight, AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * The grief modifier is removed here too, since it exists only with a titan.
     */
    private static void removeTitan(LivingEntity owner) {
        for (Holder<Attribute> attribute :
                List.of(Attributes.SCALE, Attributes.ATTACK_DAMAGE, Attributes.ARMOR, Attributes.STEP_HEIGHT)) {
            removeModifier(owner, attribute, TITAN_ID);
        }
        removeModifier(owner, Attributes.ATTACK_DAMAGE, GRIEF_ID);
    }

    /// Raises the titan's attack by the configured amount per grief stack.
    private static void applyGrief(LivingEntity owner, int stacks) {
        // Each stack adds a fixed amount: 3 stacks at 2.0 each give +6 attack damage; 0 stacks
        // remove the modifier.
        if (stacks <= 0) {
            removeModifier(owner, Attributes.ATTACK_DAMAGE, GRIEF_ID);
            return;
        }
        setModifier(owner.getAttribute(Attributes.ATTACK_DAMAGE), GRIEF_ID,
                stacks * WoeConfig.get().melancholy.griefAttackPerStack, AttributeModifier.Operation.ADD_VALUE);
    }

    private static void tickTitan(ManasSkillInstance instance, LivingEntity owner, Tier tier, WoeConfig cfg, long now) {
        // Refreshed every tick, so a titan that exists only through its saved tag gets back into
        // TITANS on its first tick.
        TITANS.put(owner.getUUID(), tier.tier());
        applyTitan(owner, tier, cfg);
        CompoundTag tag = instance.getOrCreateTag();

        // Grief is applied only on tiers with a grief limit.
        if (tier.griefMax() > 0) {
            applyGrief(owner, tag.getInt(TAG_GRIEF));
        }

        // Upkeep is paid once a second; the titan ends when it cannot be paid.
        if (now >= tag.getLong(TAG_TITAN_NEXT)) {
            IExistence existence = TensuraStorages.getExistenceFrom(owner);
            double cost = EnergyHelper.getMaxMagicule(owner) * cfg.titanUpkeepPercentPerSecond / 100.0;
            if (existence == null || existence.getMagicule() < cost) {
                endTitan(instance, owner);
                message(owner, "trnightmare.woe.titan_drained", ChatFormatting.RED);
                return;
            }
            existence.setMagicule(existence.getMagicule() - cost);
            existence.markDirty();
            tag.putLong(TAG_TITAN_NEXT, now + 20L);
            instance.markDirty();
        }

        // Checked every tick; the one-second pacing is kept per cast inside backlash.
        backlash(owner, tier, cfg, now);
    }

    /// Deals spiritual damage to casters in range: once a second while a cast is held, and once
    /// more when it ends.
    private static void backlash(LivingEntity owner, Tier tier, WoeConfig cfg, long now) {
        // CASTING is shared by every titan, so each titan's tick processes all casts and prunes
        // expired ones.
        if (CASTING.isEmpty()) {
            return;
        }

        // Squared, to match distanceToSqr without a square root.
        double range = cfg.magicBacklashRadius * cfg.magicBacklashRadius;
        Iterator<Map.Entry<UUID, Cast>> it = CASTING.entrySet().iterator();
        while (it.hasNext()) {
            Cast cast = it.next().getValue();
            LivingEntity caster = cast.caster.get();
            // Dead, removed or missing casters and casts older than 1200 ticks are dropped whether
            // or not they are in range.
            if (caster == null || !caster.isAlive() || caster.isRemoved() || now - cast.start > CAST_LIMIT_TICKS) {
                it.remove();
                continue;
            }
            // A finished cast is kept for one more second.
            if (cast.endedAt >= 0 && now - cast.endedAt > 20L) {
                it.remove();
                continue;
            }
            // A titan's own casts never hit it back, and casters out of range or in another level
            // are kept for other titans.
            if (caster == owner || caster.level() != owner.level() || caster.distanceToSqr(owner) > range) {
                continue;
            }
            // Skill uses are only answered from Melancholy up.
            if (cast.skill && !tier.tier().atLeast(WoeTier.MELANCHOLY)) {
                continue;
            }
            if (!cfg.affectAllies && isAlly(owner, caster)) {
                continue;
            }

            // A cast already charged is dropped uncharged once it has ended. Otherwise it is
            // charged again only after 20 ticks. The timing is stored on the cast, so with several
            // titans in range each second's charge goes to whichever ticks first.
            if (cast.lastCharged != Long.MIN_VALUE) {
                if (cast.endedAt >= 0) {
                    it.remove();
                    continue;
                }
                if (now - cast.lastCharged < 20L) {
                    continue;
                }
            }
            cast.lastCharged = now;

            // A share of the caster's own maximum health: 5 percent of 100 is 5 spiritual damage.
            float damage = (float) (caster.getMaxHealth() * tier.backlashPercent() / 100.0);
            if (damage > 0) {
                TensuraDamageHelper.directSpiritualHurt(caster, owner, damage);
                TensuraParticleHelper.addServerParticlesAroundSelf(caster, ParticleTypes.SQUID_INK, 1.0);
            }

            // A cast first charged after it ended, such as an instant one, is charged once and
            // then removed.
            if (cast.endedAt >= 0) {
                it.remove();
            }
        }
    }

    /// Called when a cast starts. Returns false if a Heavy Heart lock forbids it; otherwise tracks
    /// the cast for backlash while a titan is active.
    public static boolean castStarted(ManasSkillInstance instance, LivingEntity caster, int mode) {
        // The Heavy Heart lock is checked before anything else, so it applies even when no titan
        // exists.
        if (uniqueLocked(caster, instance)) {
            message(caster, "trnightmare.woe.heavy_heart.locked", ChatFormatting.DARK_GRAY);
            return false;
        }

        if (TITANS.isEmpty()) {
            return true;
        }

        // Casts that are on cooldown and cannot ignore it are not tracked.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(caster, mode)) {
            return true;
        }

        long now = caster.level().getGameTime();
        if (instance.getSkill() instanceof Magic magic) {
            if (magic.isCastingBlocked(instance, caster)) {
                return true;
            }
            // A cast counts as instant when the magic says so or its casting time is zero or less,
            // so it is marked ended at once.
            boolean instant = magic.isInstantCast(instance, caster) || magic.getCastingTime(instance, caster) <= 0;
            CASTING.put(caster.getUUID(), new Cast(caster, now, false, instant));
            return true;
        }

        // Non-ultimate skills that cost Magicule are tracked only while a Melancholy or stronger
        // titan is active.
        boolean skillBacklash = TITANS.values().stream().anyMatch(tier -> tier.atLeast(WoeTier.MELANCHOLY));
        // Ultimates, the Woe skills themselves, and modes that cost no Magicule are not tracked.
        if (skillBacklash && instance.getSkill() instanceof Skill skill
                && skill.getType() != Skill.SkillType.ULTIMATE && !(skill instanceof AbstractWoeSkill)
                && skill.getMagiculeCost(caster, instance, mode) > 0) {
            CASTING.put(caster.getUUID(), new Cast(caster, now, true, false));
        }

        return true;
    }

    public static void castEnded(ManasSkillInstance instance, LivingEntity caster) {
        Cast cast = CASTING.get(caster.getUUID());
        // Only the first end is recorded; later calls keep the original end tick.
        if (cast != null && cast.endedAt < 0) {
            cast.endedAt = caster.level().getGameTime();
        }
    }

    // --- The attack breaker -------------------------------------------------------

    /// Answers the owner's melee hit: spiritual damage while Melancholia is active, and while the
    /// titan is active a shockwave around the target plus, for QETĒB, Bitter Destruction.
    public static void titanHit(AbstractWoeSkill skill, ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Nested calls from Woe's own damage, hits whose direct entity is not the owner (such as
        // projectiles), non-physical hits and missing amounts are ignored.
        if (splashing || source.getDirectEntity() != owner || !TensuraDamageHelper.isPhysicalAttack(source) || amount.get() == null) {
            return;
        }

        WoeConfig cfg = WoeConfig.get();
        Tier tier = Tier.of(skill.woeTier());
        long now = owner.level().getGameTime();

        if (melancholiaActive(instance, now)) {
            // During Melancholia a share of the hit is added as spiritual damage even without a
            // titan: 20 damage with a share of 0.5 adds 10.
            float spiritual = (float) (amount.get() * cfg.qeteb.melancholiaSpiritualShare);
            if (spiritual > 0) {
                splashing = true;
                try {
                    TensuraDamageHelper.directSpiritualHurt(target, owner, spiritual);
                } finally {
                    splashing = false;
                }
            }
        }

        if (!titanActive(instance)) {
            return;
        }

        // The splash is a share of the incoming hit, dealt to every other entity in a cube centred
        // on the target; the target, the owner and armor stands are left out.
        float splash = (float) (amount.get() * cfg.shockwaveShare);
        double half = tier.shockwaveSize() * 0.5;
        Vec3 center = target.position();
        AABB box = new AABB(center, center).inflate(half);
        // The splash is sourced as the owner's own melee attack, a player attack for players and a
        // mob attack otherwise.
        DamageSource wave = owner instanceof Player player ? owner.damageSources().playerAttack(player)
                : owner.damageSources().mobAttack(owner);

        // The flag covers both the splash and Bitter Destruction, whose hurts could run the hit
        // hooks again.
        splashing = true;
        try {
            if (splash > 0) {
                for (LivingEntity other : owner.level().getEntitiesOfClass(LivingEntity.class, box, e ->
                        e != owner && e != target && e.isAlive() && !e.isSpectator() && !(e instanceof ArmorStand))) {
                    if (!cfg.affectAllies && isAlly(owner, other)) {
                        continue;
                    }
                    other.hurt(wave, splash);
                }
            }

            if (tier.tier() == WoeTier.QETEB) {
                bitterDestruction(instance, owner, target, tier, cfg);
            }
        } finally {
            splashing = false;
        }

        TensuraParticleHelper.spawnServerParticles(owner.level(),
                TensuraParticleUtils.getBlackWave(0.9F, (float) tier.shockwaveSize(), 0.1F, false),
                center.x, center.y + 0.1, center.z);
        owner.level().playSound(null, center.x, center.y, center.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.6F, 0.6F);
        // The target's shake strength is the full shockwave width.
        EffectStorage.setCameraShake(target, half * 2.0, 0.05F, 6);
    }

    /// At full grief: drains a share of the target's Magicule into the store, deals spiritual
    /// damage by their maximum health, and resets grief.
    private static void bitterDestruction(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, Tier tier, WoeConfig cfg) {
        // Fires only with full grief, so tiers with griefMax 0 never trigger it.
        CompoundTag tag = instance.getOrCreateTag();
        if (tier.griefMax() <= 0 || tag.getInt(TAG_GRIEF) < tier.griefMax()) {
            return;
        }

        IExistence victim = TensuraStorages.getExistenceFrom(target);
        if (victim != null) {
            // A share of the target's current Magicule moves into the owner's store: 8000 at a
            // share of 0.25 moves 2000, limited by the store's cap.
            double drained = Math.max(0, victim.getMagicule() * cfg.qeteb.bitterDrainShare);
            if (drained > 0) {
                victim.setMagicule(victim.getMagicule() - drained);
                victim.markDirty();
                addToStore(instance, owner, drained);
            }
        }

        // Spiritual damage scales with the target's maximum health, not with the hit.
        float spiritual = (float) (target.getMaxHealth() * cfg.qeteb.bitterSpiritualShare);
        if (spiritual > 0) {
            TensuraDamageHelper.directSpiritualHurt(target, owner, spiritual);
        }

        // Grief is cleared and its modifier removed at once, so the next Bitter Destruction needs
        // a full set of stacks again.
        tag.remove(TAG_GRIEF);
        instance.markDirty();
        applyGrief(owner, 0);

        TensuraParticleHelper.spawnServerParticles(owner.level(),
                TensuraParticleUtils.getPurpleWave(0.9F, target.getBbWidth() * 4.0F, 0.1F, false),
                target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ());
        owner.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.WITHER_HURT, SoundSource.PLAYERS, 1.0F, 0.5F);

        MelancholyEgo.say(owner, "bitter", target.getDisplayName());
    }

    /// While the titan is active: gains a grief stack when hurt by someone else, and reduces
    /// damage from Magicule sources.
    public static void titanGuard(AbstractWoeSkill skill, ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        // Does nothing unless the titan is active and the damage is positive.
        if (!titanActive(instance) || amount.get() == null || amount.get() <= 0) {
            return;
        }

        Tier tier = Tier.of(skill.woeTier());
        // Any damage not dealt by the owner adds a stack, including damage with no attacking
        // entity, since that null also differs from the owner.
        if (tier.griefMax() > 0 && source.getEntity() != owner) {
            CompoundTag tag = instance.getOrCreateTag();
            int stacks = tag.getInt(TAG_GRIEF);
            if (stacks < tier.griefMax()) {
                tag.putInt(TAG_GRIEF, ++stacks);
                instance.markDirty();
                applyGrief(owner, stacks);
                if (stacks == tier.griefMax()) {
                    // The ego speaks only on the hit that fills grief, not on later hits at the
                    // limit.
                    MelancholyEgo.say(owner, "grief");
                }
            }
        }

        if (!usesMagicule(source)) {
            return;
        }

        // Reduction is clamped to 0 to 1: 0.3 turns 20 magic damage into 14.
        double reduction = clampFactor(instance.isMastered(owner) ? tier.masteredReduction() : tier.reduction());
        amount.set((float) (amount.get() * (1.0 - reduction)));
    }

    private static boolean usesMagicule(DamageSource source) {
        if (TensuraDamageHelper.isTensuraMagic(source)) {
            return true;
        }
        // Tensura sources count when they carry a Magicule cost or a magic type.
        return source instanceof TensuraDamageSource tensura && (tensura.tensura$getMagiculeCost() > 0 || tensura.tensura$getMagicType() != null);
    }

    // --- Heavy Heart -------------------------------------------------------

    /// Curses the targeted entity: its Magicule cannot recover, its toggled skills are switched off
    /// at intervals, and its unique skills may be locked.
    public static void heavyHeart(AbstractWoeSkill skill, ManasSkillInstance instance, LivingEntity owner, int mode) {
        // Does nothing while on cooldown unless the cooldown may be ignored.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(owner, mode)) {
            return;
        }

        WoeConfig cfg = WoeConfig.get();
        WoeConfig.MelancholySettings m = cfg.melancholy;
        // The ally flag tells the targeting helper to skip allies; the check below repeats it for
        // the chosen target.
        LivingEntity target = TRNHelper.getTargetingEntity(owner, m.heavyHeartRange, !cfg.affectAllies);
        if (target == null || target == owner || !cfg.affectAllies && isAlly(owner, target)) {
            message(owner, "trnightmare.woe.heavy_heart.no_target", ChatFormatting.GRAY);
            return;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(owner);
        // A flat cost, not a share of maximum; without enough Magicule nothing is cast and no
        // cooldown is set.
        if (existence == null || existence.getMagicule() < m.heavyHeartCost) {
            message(owner, "trnightmare.woe.titan_drained", ChatFormatting.RED);
            return;
        }
        existence.setMagicule(existence.getMagicule() - m.heavyHeartCost);
        existence.markDirty();

        long now = owner.level().getGameTime();
        boolean mastered = instance.isMastered(owner);
        boolean qeteb = skill.woeTier() == WoeTier.QETEB;
        // The duration is at least one second: 10 seconds gives 200 ticks.
        int seconds = Math.max(1, mastered ? m.masteredHeavyHeartSeconds : m.heavyHeartSeconds);
        long until = now + seconds * 20L;
        // QETĒB locks unique skills for the whole curse, a mastered lesser tier for a set time,
        // otherwise not at all.
        long lockUntil = qeteb ? until : mastered ? now + Math.max(0, m.heavyHeartUniqueLockSeconds) * 20L : now;
        // Ultimates are switched off too only for QETĒB, and only when the target's maximum EP is
        // below the owner's.
        boolean switchUltimates = qeteb && EnergyHelper.getMaxEP(target) < EnergyHelper.getMaxEP(owner);
        // A curse already on the target is replaced, and its lowest Magicule is recorded again
        // from scratch.
        CURSES.put(target.getUUID(), new Curse(owner.getUUID(), target, until, lockUntil, switchUltimates, now));

        instance.setCoolDown(Math.max(0, m.heavyHeartCooldownSeconds), mode);
        instance.addMasteryPoint(owner);

        owner.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.2F, 0.5F);
        TensuraParticleHelper.spawnServerParticles(owner.level(),
                TensuraParticleUtils.getSlothRestWave(target.getBbWidth() * 2.0F),
                target.getX(), target.getY() + 0.1, target.getZ());
        if (owner instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.woe.heavy_heart.cast",
                    target.getDisplayName()).withStyle(ChatFormatting.DARK_AQUA), true);
        }
        message(target, "trnightmare.woe.heavy_heart.target", ChatFormatting.DARK_GRAY);

        MelancholyEgo.say(owner, "heavy_heart", target.getDisplayName());
    }

    /// Runs the curses this owner has cast, dropping those whose target is gone or whose time is up.
    private static void tickCurses(LivingEntity owner, long now) {
        // Runs through every curse but handles only those this owner cast.
        if (CURSES.isEmpty()) {
            return;
        }

        // At least one second: 3 seconds becomes 60 ticks between switch-offs.
        int interval = Math.max(1, WoeConfig.get().melancholy.heavyHeartToggleIntervalSeconds) * 20;
        Iterator<Map.Entry<UUID, Curse>> it = CURSES.entrySet().iterator();
        while (it.hasNext()) {
            Curse curse = it.next().getValue();
            if (!curse.owner.equals(owner.getUUID())) {
                continue;
            }

            LivingEntity target = curse.target.get();
            if (target == null || !target.isAlive() || target.isRemoved() || now >= curse.until) {
                it.remove();
                continue;
            }

            // The target's Magicule may fall but not rise above its lowest value under the curse.
            IExistence existence = TensuraStorages.getExistenceFrom(target);
            if (existence != null) {
                double current = existence.getMagicule();
                // The first tick records the current value. Later, lower values lower the cap and
                // any rise is cut back: 5000, then 4000, then regenerating to 4100 is set back to
                // 4000.
                if (curse.mpCap < 0.0 || current < curse.mpCap) {
                    curse.mpCap = current;
                } else if (current > curse.mpCap) {
                    existence.setMagicule(curse.mpCap);
                    existence.markDirty();
                }
            }

            // The next switch-off is scheduled before switching, so it happens every interval
            // whether or not anything was toggled.
            if (now >= curse.nextToggle) {
                curse.nextToggle = now + interval;
                if (switchOff(target, curse.switchUltimates)) {
                    message(target, "trnightmare.woe.heavy_heart.switched", ChatFormatting.DARK_GRAY);
                }
            }

            // Particles every ten ticks.
            if (now % 10L == 0L) {
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.SQUID_INK, 1.0);
            }
        }
    }

    /// Switches off the target's toggled skills, and says whether there were any.
    private static boolean switchOff(LivingEntity target, boolean includeUltimates) {
        // Collected first, so toggling off does not change the list being iterated.
        List<ManasSkillInstance> toggled = new ArrayList<>();
        // Ultimates are left on unless the curse includes them.
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (!learned.isToggled()) {
                continue;
            }
            if (!includeUltimates && learned.getSkill() instanceof Skill skill && skill.getType() == Skill.SkillType.ULTIMATE) {
                continue;
            }
            toggled.add(learned);
        }

        for (ManasSkillInstance learned : toggled) {
            // Each instance is untoggled, given its toggle-off hook and marked dirty, in that
            // order.
            learned.setToggled(false);
            learned.onToggleOff(target);
            learned.markDirty();
        }

        return !toggled.isEmpty();
    }

    /// Whether a curse currently forbids the caster from using this unique skill.
    private static boolean uniqueLocked(LivingEntity caster, ManasSkillInstance instance) {
        // Only skills of UNIQUE type are locked, and only before the curse's lock end.
        Curse curse = CURSES.get(caster.getUUID());
        return curse != null && caster.level().getGameTime() < curse.lockUntil
                && instance.getSkill() instanceof Skill skill && skill.getType() == Skill.SkillType.UNIQUE;
    }

    // --- Sun Stands Still -------------------------------------------------------

    /// Spends the store to freeze everything in the field for a time scaled by how full the store
    /// was, then deals spiritual damage to each frozen entity when its freeze ends.
    public static void sunStandsStill(AbstractWoeSkill skill, ManasSkillInstance instance, LivingEntity owner, int mode) {
        // Does nothing while on cooldown unless the cooldown may be ignored.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(owner, mode)) {
            return;
        }

        WoeConfig cfg = WoeConfig.get();
        WoeConfig.QetebSettings q = cfg.qeteb;
        Tier tier = Tier.of(skill.woeTier());
        double max = EnergyHelper.getMaxMagicule(owner);
        CompoundTag tag = instance.getOrCreateTag();
        double stored = tag.getDouble(TAG_STORED);
        // A minimum store is needed: with 10000 maximum and a share of 0.1, at least 1000 must be
        // stored.
        if (stored <= 0 || stored < max * q.sunMinStoredShare) {
            message(owner, "trnightmare.woe.sun.need_rest", ChatFormatting.GRAY);
            return;
        }

        // The store is spent before anything is frozen, even when nobody is in range.
        tag.remove(TAG_STORED);
        instance.markDirty();

        long now = owner.level().getGameTime();
        // The divisor is at least 1, so a zero cap cannot divide by zero; the ratio is then
        // clamped to 0 to 1.
        double capStore = Math.max(1.0, max * tier.capShare());
        double ratio = Math.max(0.0, Math.min(1.0, stored / capStore));
        // Linear between the limits: 2500 of a 5000 cap gives 0.5, so 3 to 10 seconds becomes 6.5,
        // which is 130 ticks.
        double seconds = q.sunMinSeconds + (q.sunMaxSeconds - q.sunMinSeconds) * ratio;
        int ticks = Math.max(1, (int) Math.round(seconds * 20.0));

        // Covers the same cube as the field, not the rest box.
        double half = (instance.isMastered(owner) ? tier.masteredFieldSize() : tier.fieldSize()) * 0.5 * fieldMultiplier(instance, now);
        AABB box = new AABB(owner.position(), owner.position()).inflate(half);

        // Every frozen target is queued the same damage: 2500 stored at 0.01 per Magicule is 25.
        float damage = (float) (stored * q.sunDamagePerMagicule);
        List<Pending> pending = SUNS.computeIfAbsent(owner.getUUID(), id -> new ArrayList<>());

        for (LivingEntity other : owner.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e != owner && e.isAlive() && !e.isSpectator() && !(e instanceof ArmorStand))) {
            if (!cfg.affectAllies && isAlly(owner, other)) {
                continue;
            }
            // Holders of an ultimate are frozen for half as long.
            int frozen = hasUltimate(other) ? Math.max(1, ticks / 2) : ticks;
            TimestopHandler.addEntityFreeze(other, owner, frozen, 1.0F, true);

            if (damage > 0) {
                // Damage is queued for the tick the target's freeze ends, with no queued entry
                // when the damage is zero.
                pending.add(new Pending(new WeakReference<>(other), now + frozen, damage));
            }
        }

        // Projectiles are frozen for the full time; the field's exemptions spare the owner's and
        // allies' shots.
        for (Projectile projectile : owner.level().getEntitiesOfClass(Projectile.class, box)) {
            if (!exemptFromField(owner, projectile, cfg)) {
                TimestopHandler.addProjectileFreeze(projectile, owner, ticks);
            }
        }

        instance.setCoolDown(Math.max(0, q.sunCooldownSeconds), mode);
        instance.addMasteryPoint(owner);

        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 2.0F, 0.4F);
        EffectStorage.setCameraShake(owner, half, 0.08F, 20);
        TensuraParticleHelper.spawnServerParticles(owner.level(),
                TensuraParticleUtils.getGoldWave(0.9F, (float) Math.min(half, 32.0), 0.1F, false),
                owner.getX(), owner.getY() + owner.getBbHeight() * 0.5, owner.getZ());
        message(owner, "trnightmare.woe.sun.cast", ChatFormatting.GOLD);

        MelancholyEgo.say(owner, "sun");
    }

    /**
     * Queued hits are dealt when their tick arrives, and only while the owner keeps ticking.
     */
    private static void tickSuns(LivingEntity owner, long now) {
        List<Pending> pending = SUNS.get(owner.getUUID());
        if (pending == null) {
            return;
        }

        Iterator<Pending> it = pending.iterator();
        while (it.hasNext()) {
            Pending hit = it.next();
            if (now < hit.at()) {
                continue;
            }
            it.remove();

            LivingEntity target = hit.target().get();
            // Entries whose target has died or been removed are dropped without damage.
            if (target == null || !target.isAlive() || target.isRemoved()) {
                continue;
            }

            TensuraDamageHelper.directSpiritualHurt(target, owner, hit.damage());
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.SQUID_INK, 1.5);
        }

        // The owner's entry is removed once empty, so the map holds no empty lists.
        if (pending.isEmpty()) {
            SUNS.remove(owner.getUUID());
        }
    }

    // --- Melancholia -------------------------------------------------------

    /// QETĒB's death prevention: leaves the owner at one health, releases the store and starts
    /// Melancholia. Returns whether it triggered.
    public static boolean tryMelancholia(LivingEntity owner) {
        // Only QETĒB has this; any other tier returns false and leaves health alone.
        ManasSkillInstance instance = held(owner);
        if (tierOf(instance) != WoeTier.QETEB) {
            return false;
        }

        WoeConfig.QetebSettings q = WoeConfig.get().qeteb;
        long now = owner.level().getGameTime();
        CompoundTag tag = instance.getOrCreateTag();
        // A missing key reads as 0, so the first trigger is always allowed.
        if (now < tag.getLong(TAG_MELANCHOLIA_READY)) {
            return false;
        }

        // Health is set to one before anything else; the caller acts on the returned true.
        owner.setHealth(1.0F);

        // Both times count from now: a cooldown of 600 seconds is 12000 ticks, and Melancholia
        // lasts at least one second.
        tag.putLong(TAG_MELANCHOLIA_READY, now + Math.max(0, q.melancholiaCooldownSeconds) * 20L);
        tag.putLong(TAG_MELANCHOLIA_UNTIL, now + Math.max(1, q.melancholiaSeconds) * 20L);
        instance.markDirty();
        // Stored Magicule is returned as part of the trigger, with any excess over maximum lost.
        releaseStore(instance, owner);

        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0F, 0.4F);
        EffectStorage.setCameraShake(owner, 8.0, 0.1F, 20);
        TensuraParticleHelper.spawnServerParticles(owner.level(),
                TensuraParticleUtils.getBlackWave(0.9F, owner.getBbWidth() * 8.0F, 0.1F, false),
                owner.getX(), owner.getY() + owner.getBbHeight() * 0.5, owner.getZ());
        message(owner, "trnightmare.woe.melancholia", ChatFormatting.DARK_AQUA);

        MelancholyEgo.say(owner, "melancholia");
        return true;
    }

    /// Records, for the Melancholy holder who cursed `dead` with Heavy Heart, a kill of someone at
    /// least as strong in EP — one of the conditions for ascending to QETĒB.
    public static void noteBitterKill(LivingEntity dead) {
        // Found through the curse on the dead entity, which is why onDeath calls this before
        // removing curses.
        Curse curse = CURSES.get(dead.getUUID());
        if (curse == null) {
            return;
        }
        if (!(dead.level() instanceof ServerLevel level)) {
            return;
        }

        // Only an online player's curse can record the kill.
        Player owner = level.getServer().getPlayerList().getPlayer(curse.owner);
        if (owner == null) {
            return;
        }
        ManasSkillInstance instance = held(owner);
        // The kill counts only for a Melancholy holder, and only the first time.
        if (tierOf(instance) != WoeTier.MELANCHOLY || instance.getOrCreateTag().getBoolean(TAG_BITTER_KILL)) {
            return;
        }
        // The dead entity's maximum EP must be at least the owner's.
        if (EnergyHelper.getMaxEP(dead) < EnergyHelper.getMaxEP(owner)) {
            return;
        }

        instance.getOrCreateTag().putBoolean(TAG_BITTER_KILL, true);
        instance.markDirty();

        MelancholyEgo.say(owner, "noon");
    }

    // --- Ego -------------------------------------------------------

    /// Binds (or rebinds) the Melancholy ego to the held instance, creating it if missing, and
    /// greets once per instance.
    private static void bindEgo(AbstractWoeSkill skill, ManasSkillInstance instance, LivingEntity owner, WoeConfig cfg) {
        // Both config switches must be on.
        if (!cfg.grantEgo || !cfg.ego.enablePersonality) {
            return;
        }

        EgoInstance existing = MelancholyEgo.find(owner);
        if (existing != null) {
            // An ego bound to another skill is rebound only when its skill instance is no longer
            // found on the owner, as after an evolution.
            if (existing.getSkill() != instance.getSkill() && existing.getSkillInstance(owner) == null) {
                existing.setSkill(instance);
                existing.setLabel(existing.getDisplayName().getString());
                existing.markDirty();
                EgoAPI.getFrom(owner).markDirty();
            }
        } else if (EgoAPI.getFrom(owner).getEgo(instance).isEmpty()) {
            EgoAPI.getFrom(owner).acquireEgo(PersonalityRegistry.MELANCHOLY.get().createInstance(instance, owner));
        }

        CompoundTag tag = instance.getOrCreateTag();
        // The greeting flag is kept in the instance tag, so an evolved instance, which starts with
        // a fresh tag, greets again, saying "ascend" for QETĒB.
        if (!tag.getBoolean(TAG_GREETED) && MelancholyEgo.find(owner) != null) {
            tag.putBoolean(TAG_GREETED, true);
            instance.markDirty();
            MelancholyEgo.say(owner, skill.woeTier() == WoeTier.QETEB ? "ascend" : "awaken");
        }
    }

    /// True Demon Lord or True Hero.
    private static boolean awakened(LivingEntity entity) {
        return TensuraPlayerCapability.isTrueDemonLord(entity) || TensuraPlayerCapability.isTrueHero(entity);
    }

    // --- Evolution -------------------------------------------------------

    /// Woe into Melancholy: mastered, enough full stores, health at or below the configured share,
    /// and the skill in a slot.
    private static void tryEvolve(ManasSkillInstance instance, ServerPlayer owner, WoeConfig cfg) {
        // Needs evolution enabled and the instance mastered.
        if (!cfg.enableEvolution || !instance.isMastered(owner)) {
            return;
        }
        // The full-store counter is filled by restHeld each time the store reaches its cap.
        if (instance.getOrCreateTag().getInt(TAG_FULL_STORES) < cfg.evolutionFullStores) {
            return;
        }
        // Health must be at or below the share: 40 maximum at 0.3 means 12 or less.
        if (owner.getHealth() > owner.getMaxHealth() * cfg.evolutionHealthShare) {
            return;
        }
        if (!(instance.getSkill() instanceof Skill skill) || !skill.isInSlot(owner, instance)) {
            return;
        }

        AbstractWoeSkill into = (AbstractWoeSkill) UniqueSkills.MELANCHOLY.get();
        // Skipped when Melancholy is already learned.
        if (SkillAPI.getSkillsFrom(owner).getSkill(into).isPresent()) {
            return;
        }

        evolveInto(owner, instance, into, "trnightmare.woe.evolved");
    }

    /// Melancholy into QETĒB: mastered, and, as configured, awakened, with a bitter kill, at noon.
    private static void tryAscend(ManasSkillInstance instance, ServerPlayer owner, WoeConfig cfg) {
        WoeConfig.QetebSettings q = cfg.qeteb;
        // Each condition below is checked only when its config switch is on.
        if (!q.enableEvolution || !instance.isMastered(owner)) {
            return;
        }
        if (q.evolutionNeedsAwakening && !awakened(owner)) {
            return;
        }
        if (q.evolutionNeedsBitterKill && !instance.getOrCreateTag().getBoolean(TAG_BITTER_KILL)) {
            return;
        }
        // Only checked while the day cycle runs.
        if (q.evolutionAtNoon && owner.level().getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) {
            // floorMod keeps the clock in 0 to 23999 even for large or negative day times.
            long clock = Math.floorMod(owner.level().getDayTime(), 24000L);
            if (clock < NOON || clock >= NOON + NOON_WINDOW) {
                return;
            }
        }

        AbstractWoeSkill into = (AbstractWoeSkill) UltimateSkills.QETEB.get();
        if (SkillAPI.getSkillsFrom(owner).getSkill(into).isPresent()) {
            return;
        }

        evolveInto(owner, instance, into, "trnightmare.woe.evolved.qeteb");
    }

    /// Replaces `from` with `into`, carrying over the store and toggle state and rebinding the ego.
    private static void evolveInto(ServerPlayer owner, ManasSkillInstance from, AbstractWoeSkill into, String messageKey) {
        // A fresh default instance receives the store and toggle state; mastery and the other tag
        // keys stay behind.
        TensuraSkillInstance next = into.createDefaultInstance();

        double stored = from.getOrCreateTag().getDouble(TAG_STORED);
        if (stored > 0) {
            next.getOrCreateTag().putDouble(TAG_STORED, stored);
        }
        next.setToggled(from.isToggled());

        // The titan, field and rest are ended before learning, so no modifiers or map entries stay
        // tied to the old skill. If learning then fails, the old skill remains with those already
        // ended.
        if (titanActive(from)) {
            endTitan(from, owner);
        }
        clearField(owner);
        RESTING.remove(owner.getUUID());

        // Looked up before learning, while it is still bound to the old skill.
        EgoInstance ego = MelancholyEgo.find(owner);

        if (!SkillHelper.learnSkill(owner, next)) {
            return;
        }

        if (ego != null) {
            ego.setSkill(into);
            ego.setLabel(ego.getDisplayName().getString());
            ego.markDirty();
            EgoAPI.getFrom(owner).markDirty();
        }

        // The old skill is forgotten only after the new one has been learned.
        ManasSkill old = from.getSkill();
        SkillAPI.getSkillsFrom(owner).forgetSkill(old);

        UltimateEvolutionHelper.playEvolutionAnimation(owner, into, List.of(old));
        owner.sendSystemMessage(Component.translatable(messageKey).withStyle(ChatFormatting.DARK_AQUA));
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.7F, 0.5F);
    }

    // --- Lifecycle -------------------------------------------------------

    public static void onDeath(LivingEntity entity) {
        // Before the curses are cleared, so the curse on the dead entity is still found.
        noteBitterKill(entity);

        // Removes the entity's own field, rest, cast, pending damage and the curse on it; curses
        // it cast stay until they expire or the owner logs out.
        clearField(entity);
        RESTING.remove(entity.getUUID());
        CASTING.remove(entity.getUUID());
        CURSES.remove(entity.getUUID());
        SUNS.remove(entity.getUUID());
        ManasSkillInstance instance = held(entity);
        // The titan is ended through whatever Woe instance is still held, clearing its tag and
        // modifiers.
        if (instance != null && titanActive(instance)) {
            endTitan(instance, entity);
        }
        TITANS.remove(entity.getUUID());
    }

    public static void onLogout(LivingEntity entity) {
        // The titan's modifiers are removed but its tag flag is kept, so tickTitan restores the
        // titan on the entity's next tick.
        clearField(entity);
        RESTING.remove(entity.getUUID());
        CASTING.remove(entity.getUUID());
        CURSES.remove(entity.getUUID());
        // Curses this entity cast end with it.
        CURSES.values().removeIf(curse -> curse.owner.equals(entity.getUUID()));
        SUNS.remove(entity.getUUID());
        TITANS.remove(entity.getUUID());
        removeTitan(entity);
    }

    /// Clears all state and modifiers this class keeps for the owner and the instance.
    public static void clearAll(ManasSkillInstance instance, LivingEntity owner) {
        // Also removes QETĒB's knockback modifier and discards the store, which none of the other
        // exit paths do.
        clearField(owner);
        RESTING.remove(owner.getUUID());
        CURSES.values().removeIf(curse -> curse.owner.equals(owner.getUUID()));
        SUNS.remove(owner.getUUID());
        if (titanActive(instance)) {
            endTitan(instance, owner);
        }
        TITANS.remove(owner.getUUID());
        removeModifier(owner, Attributes.KNOCKBACK_RESISTANCE, UNMOVING_ID);
        instance.getOrCreateTag().remove(TAG_STORED);
    }

    // --- Shared helpers -------------------------------------------------------

    /// Whether the entity holds an unlocked ultimate skill.
    private static boolean hasUltimate(LivingEntity entity) {
        // Negative mastery marks a locked skill, which does not count.
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (learned.getSkill() instanceof Skill skill
                    && skill.getType() == Skill.SkillType.ULTIMATE && learned.getMastery() >= 0) {
                return true;
            }
        }
        return false;
    }

    /// Whether `other` counts as an ally of `owner`; a mob targeting the owner never does.
    static boolean isAlly(LivingEntity owner, LivingEntity other) {
        // Self counts as an ally, and a mob targeting the owner is an enemy even when the team
        // check would say otherwise, because it is tested first.
        if (other == owner) { return true; }
        if (other instanceof Mob mob && mob.getTarget() == owner) return false; // targeting the owner: an enemy
        if (owner.isAlliedTo(other) || other.isAlliedTo(owner)) { return true; } // same team
        if (other instanceof OwnableEntity ownable && owner.getUUID().equals(ownable.getOwnerUUID())) { return true; } // owned by the owner
        // Otherwise alliance falls to subordinate relations, checked through both helpers.
        return SubordinateHelper.isAlly(owner, other)
                || OwnershipCompatHelper.isSubordinate(owner, other);
    }

    private static void message(LivingEntity entity, String key, ChatFormatting colour) {
        // Shown on the action bar and only to players; other entities get nothing.
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(key).withStyle(colour), true);
        }
    }
}
