package com.github.ixrotro.trnightmare.feature.life;

import com.github.ixrotro.trnightmare.config.mechanic.SubordinateLifeConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.AbstractConstructEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.AbstractDollEntity;
import com.github.ixrotro.trnightmare.feature.leader.SubordinateRoles;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationEconomy;
import com.github.ixrotro.trnightmare.feature.nation.NationHousing;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.menu.LeaderCommandMenu;
import com.github.ixrotro.trnightmare.registry.NightmareAttachments;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.entity.template.TensuraHumanoidEntity;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The heart of the *Subordinate Life* system — the <b>public API</b> other features code against.
 *
 * <p>It owns the lifecycle of {@link LifeData} on <em>any</em> {@link LivingEntity}: kind
 * classification, lazy roll-up ({@link #ensure}), mood drift, condition ticking, the break-down
 * threshold, and the per-player <b>bonds / relationship stages</b>. It exposes the multipliers
 * other systems multiply in.
 *
 * <p>Everything here is driven by the entity being on the world, so it works for any owned
 * living entity, with no per-type wiring.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SubordinateLife {

    /** Listeners fired whenever a mood changes. */
    private static final List<MoodListener> MOOD_LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists let listeners register or fire from any thread, and adding a listener
     * while one is being notified does not disturb the iteration.
     */
    private static final List<ConditionListener> CONDITION_LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<BondListener> BOND_LISTENERS = new CopyOnWriteArrayList<>();
    /** Listeners fired after a command-menu dialogue is resolved. */
    private static final List<TalkListener> TALK_LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<RollListener> ROLL_LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<ConsequenceListener> CONSEQUENCE_LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * An external contribution to a living soul's <b>mood baseline</b>. The built-ins (needs,
     * company, romance, personality, traits, conditions) are folded in by {@link #baseline};
     * other systems register a {@code MoodSource} to colour the baseline with their own signal,
     * keeping Subordinate Life free of their dependencies.
     */
    @FunctionalInterface
    public interface MoodSource {
        /** The mood pull (can be + or −) this source exerts on {@code entity};
         *  {@code owner} is its online owner, or {@code null}. */
        float pull(LivingEntity entity, LifeData data, @Nullable ServerPlayer owner);
    }

    private static final List<MoodSource> MOOD_SOURCES = new CopyOnWriteArrayList<>();

    /**
     * This class holds only static members and is never instantiated.
     */
    private SubordinateLife() {
    }

    public static SubordinateLifeConfig config() {
        return SubordinateLifeConfig.get();
    }

    // ------------------------------------------------------------------
    // Event subscription
    // ------------------------------------------------------------------

    /** Fired when a subordinate's mood changes. {@code reason} is a short tag (e.g. {@code "drift"},
     *  {@code "damage"}, or another feature's own tag) so listeners can ignore the noise they don't
     *  care about. */
    @FunctionalInterface
    public interface MoodListener {
        void onMoodChanged(LivingEntity entity, LifeData data, float before, float after, String reason);
    }

    /** Fired when a condition is applied or lifted. */
    @FunctionalInterface
    public interface ConditionListener {
        void onCondition(LivingEntity entity, LifeData data, LifeData.ActiveCondition condition, boolean applied);
    }

    /** Fired when a bond's affection/respect/romance changes ({@code reason} like
     *  {@link MoodListener}). */
    @FunctionalInterface
    public interface BondListener {
        void onBondChanged(LivingEntity entity, UUID player, LifeData.Bond bond, RelationStage before, RelationStage after, String reason);
    }

    /** Fired after a command-menu dialogue is resolved — once per talked-to entity. */
    @FunctionalInterface
    public interface TalkListener {
        void onTalk(ServerPlayer player, LivingEntity entity, LifeData data, LifeTalk.Outcome outcome);
    }

    /** Fired when a soul's life data is rolled, or re-rolled on becoming a full character. */
    @FunctionalInterface
    public interface RollListener {
        void onRolled(LivingEntity entity, LifeData data);
    }

    /** Fired when a consequence state <em>arrives</em> — {@code kind} names the consequence.
     *  Lets a feature react to one consequence without polling. */
    @FunctionalInterface
    public interface ConsequenceListener {
        void onConsequence(LivingEntity entity, LifeData data, String kind);
    }

    public static void onMoodChanged(MoodListener listener) {
        MOOD_LISTENERS.add(listener);
    }

    public static void onConditionChanged(ConditionListener listener) {
        CONDITION_LISTENERS.add(listener);
    }

    public static void onBondChanged(BondListener listener) {
        BOND_LISTENERS.add(listener);
    }

    /** Subscribe to resolved dialogues. See {@link TalkListener}. */
    public static void onTalk(TalkListener listener) {
        TALK_LISTENERS.add(listener);
    }

    /** Subscribe to rolls. See {@link RollListener}. */
    public static void onRolled(RollListener listener) {
        ROLL_LISTENERS.add(listener);
    }

    /** Subscribe to a consequence — see {@link ConsequenceListener}. */
    public static void onConsequence(ConsequenceListener listener) {
        CONSEQUENCE_LISTENERS.add(listener);
    }

    /** {@link LifeConsequences} fires through here so every state-entry reaches subscribers. */
    static void fireConsequence(LivingEntity entity, LifeData data, String kind) {
        // Listeners run in registration order, and an exception from one stops the rest.
        for (ConsequenceListener listener : CONSEQUENCE_LISTENERS) {
            listener.onConsequence(entity, data, kind);
        }
    }

    // ------------------------------------------------------------------
    // Consequence predicates — other systems gate on the social outcome,
    // not on the raw numbers.
    // ------------------------------------------------------------------

    /** {@code true} when {@code entity} refuses work from {@code issuer}. */
    public static boolean refuses(LivingEntity entity, @Nullable ServerPlayer issuer) {
        return LifeConsequences.refuses(entity, issuer);
    }

    /** {@code true} while {@code entity} is on strike. */
    public static boolean striking(LivingEntity entity) {
        return LifeConsequences.striking(entity);
    }

    /** {@code true} while {@code entity} is sulking ({@link LifeState#SULKING}). */
    public static boolean isSulking(LivingEntity entity) {
        LifeData data = get(entity);
        // The sulking state is time-bounded and is tested against the current game time.
        return data != null && data.drama().sulking(entity.level().getGameTime());
    }

    /** {@code true} while {@code entity} is berserk ({@link LifeState#BERSERK}). */
    public static boolean isBerserk(LivingEntity entity) {
        LifeData data = get(entity);
        return data != null && data.drama().berserk(entity.level().getGameTime());
    }

    /** {@code true} while {@code entity} is taking a self-initiated break — see {@link LifeRequests}. */
    public static boolean isResting(LivingEntity entity) {
        return LifeRequests.resting(entity);
    }

    /** The owner this now-ownerless subordinate deserted, or {@code null}. */
    @Nullable
    public static UUID formerOwner(LivingEntity entity) {
        LifeData data = get(entity);
        // A former owner is reported only while the entity has no current owner. Once it is owned
        // again, this returns null.
        return data == null || ownerId(entity) != null ? null : data.drama().deserterOf();
    }

    /** Work-performance multiplier for {@code worker}. See {@link LifeEffects}. */
    public static float workMultiplier(LivingEntity worker) {
        return LifeEffects.workMultiplier(worker);
    }

    /** Learning-speed multiplier for {@code student}. */
    public static double learningMultiplier(LivingEntity student) {
        return LifeEffects.learningMultiplier(student);
    }

    /** A mood-driven morale multiplier for {@code owner}'s nation. See {@link LifeEffects}. */
    public static float nationMoraleFactor(@Nullable ServerPlayer owner) {
        return LifeEffects.nationMoraleFactor(owner);
    }

    /**
     * Register a {@link MoodSource} (see its doc); sources fold into every soul's {@link #baseline}
     * thereafter.
     */
    public static void registerMoodSource(MoodSource source) {
        MOOD_SOURCES.add(source);
    }

    /** A fold applied to a talk action's chance ({@link #modifyChance}).
     *  {@code action} is the action being tried and {@code chance} the running value; return the
     *  adjusted chance. */
    @FunctionalInterface
    public interface ChanceModifier {
        float modify(ServerPlayer player, LivingEntity entity, LifeData data, TalkAction action, float chance);
    }

    private static final List<ChanceModifier> CHANCE_MODIFIERS = new CopyOnWriteArrayList<>();

    /** Register a {@link ChanceModifier}. */
    public static void registerChanceModifier(ChanceModifier modifier) {
        CHANCE_MODIFIERS.add(modifier);
    }

    // ------------------------------------------------------------------
    // Classification & access
    // ------------------------------------------------------------------

    /** Classifies {@code entity}: which rule set applies (players {@link LifeData.Kind#NONE none}). */
    public static LifeData.Kind kindOf(LivingEntity entity) {
        if (entity instanceof Player) return LifeData.Kind.NONE;
        // Dolls must be tested before the construct rule so that they come out FULL rather than
        // BEAST.
        if (entity instanceof AbstractDollEntity) return LifeData.Kind.FULL; // before the construct check
        if (entity instanceof AbstractConstructEntity) return LifeData.Kind.BEAST;
        if (entity instanceof PlayerLikeEntity || entity instanceof TensuraHumanoidEntity) return LifeData.Kind.FULL;
        SubordinateRoles.Role role = SubordinateRoles.of(entity);
        // Any role with traits makes the entity a full character. Otherwise only the HANDLER
        // category does, and everything else is a beast.
        if (!role.traits().isEmpty()) return LifeData.Kind.FULL;
        return role.category() == SubordinateRoles.Category.HANDLER ? LifeData.Kind.FULL : LifeData.Kind.BEAST;
    }

    /** {@code true} for personality/trait-bearing characters. */
    public static boolean isHumanoid(LivingEntity entity) {
        return kindOf(entity) == LifeData.Kind.FULL;
    }

    /** The owner's UUID from Tensura's existence data or a vanilla {@link OwnableEntity};
     *  {@code null} when <b>summoned</b> or unowned. */
    @Nullable
    public static UUID ownerId(LivingEntity entity) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence != null) {
            // A summoned entity counts as unowned even if an owner is recorded. Because of this it
            // never qualifies and never gains a former owner.
            if (existence.getSummonedSecond() > 0) return null; // summoned, not owned
            // The permanent owner takes precedence over the temporary one. The vanilla
            // OwnableEntity owner is used only when neither is set.
            if (existence.getPermanentOwner() != null) return existence.getPermanentOwner();
            if (existence.getTemporaryOwner() != null) return existence.getTemporaryOwner();
        }
        return entity instanceof OwnableEntity ownable ? ownable.getOwnerUUID() : null;
    }

    /** {@code true} if the system is enabled and {@code entity} is a live (non-player) soul with a
     *  real owner. */
    public static boolean qualifies(LivingEntity entity) {
        return config().enabled && entity.isAlive() && !(entity instanceof Player)
                && ownerId(entity) != null && kindOf(entity) != LifeData.Kind.NONE;
    }

    /** {@code true} if {@code entity} should <em>defer</em> to {@code player} — {@code player} is its
     *  actual owner, its master per Tensura's subordinate check, or the <b>former</b> owner it
     *  deserted. Not gated on {@link #qualifies}. */
    public static boolean ownedBy(LivingEntity entity, Player player) {
        // The former-owner clause keeps a deserter deferring to its old master. formerOwner is
        // non-null only while the entity has no owner.
        return player.getUUID().equals(ownerId(entity))
                || SubordinateHelper.isSubordinate(player, entity)
                || player.getUUID().equals(formerOwner(entity)); // its former master, even once "free"
    }

    /** Reads the persisted data, or {@code null} when it hasn't been rolled. Prefer {@link #ensure}
     *  for gameplay. */
    @Nullable
    public static LifeData get(LivingEntity entity) {
        // hasData is checked first so that a read never attaches fresh data to an entity that has
        // none.
        if (!entity.hasData(NightmareAttachments.SUBORDINATE_LIFE)) return null;
        LifeData data = entity.getData(NightmareAttachments.SUBORDINATE_LIFE);
        // Data that is attached but not yet rolled is treated the same as absent.
        return data.rolled() ? data : null;
    }

    /**
     * For a qualifying entity, rolls its life data when it isn't rolled yet (or when a beast has
     * become a full character) and returns it; otherwise just reads it via {@link #get}.
     */
    @Nullable
    public static LifeData ensure(LivingEntity entity) {
        // Entities that do not qualify are never rolled here. They only get whatever was rolled
        // earlier, or null.
        if (!qualifies(entity)) return get(entity);
        LifeData.Kind kind = kindOf(entity);
        LifeData data = entity.getData(NightmareAttachments.SUBORDINATE_LIFE);
        // A missing roll triggers a roll. So does a BEAST that now classifies as FULL, which is
        // re-rolled as a full character. A FULL soul is never re-rolled down to BEAST.
        if (!data.rolled() || (data.kind() == LifeData.Kind.BEAST && kind == LifeData.Kind.FULL)) {
            LifeRoller.roll(entity, data, kind, entity.getRandom());
            for (RollListener listener : ROLL_LISTENERS) {
                listener.onRolled(entity, data);
            }
        }
        return data;
    }

    // ------------------------------------------------------------------
    // Mood / needs
    // ------------------------------------------------------------------

    /** Current mood; {@code 0} if inactive. */
    public static float mood(LivingEntity entity) {
        LifeData data = get(entity);
        return data == null ? 0 : data.mood();
    }

    /** Nudge mood by {@code delta} for {@code reason}, notifying listeners of the change. */
    public static void modifyMood(LivingEntity entity, float delta, String reason) {
        LifeData data = get(entity);
        // A zero delta returns early, before any listener could run.
        if (data == null || delta == 0) return;
        setMood(entity, data, data.mood() + delta, reason);
    }

    /** Set mood to {@code value} for {@code reason}, notifying listeners of the change. */
    public static void setMood(LivingEntity entity, float value, String reason) {
        LifeData data = get(entity);
        if (data != null) setMood(entity, data, value, reason);
    }

    private static void setMood(LivingEntity entity, LifeData data, float value, String reason) {
        float before = data.mood();
        // after is read back from the data rather than taken from value, so listeners see whatever
        // setMoodRaw actually stored. No event fires when the stored mood is unchanged.
        data.setMoodRaw(value);
        float after = data.mood();
        if (before != after) {
            for (MoodListener listener : MOOD_LISTENERS) {
                listener.onMoodChanged(entity, data, before, after, reason);
            }
        }
    }

    // ------------------------------------------------------------------
    // Bonds & relationship stages
    // ------------------------------------------------------------------

    /** The bond to {@code player}, lazily created with owner/personality seeds, or {@code null} when
     *  {@code entity} is inert. */
    @Nullable
    public static LifeData.Bond bond(LivingEntity entity, Player player) {
        return bond(entity, player.getUUID());
    }

    @Nullable
    public static LifeData.Bond bond(LivingEntity entity, UUID player) {
        LifeData data = get(entity);
        if (data == null) return null;
        LifeData.Bond existing = data.bondIfPresent(player);
        if (existing != null) return existing;
        SubordinateLifeConfig.Bonds cfg = config().bonds;
        // Only the current owner gets the config seeds. For example, a LOYAL soul starts its owner
        // bond at ownerRespect + 10 respect, while a stranger starts at 10.
        boolean owner = player.equals(ownerId(entity));
        float affection = owner ? (float) cfg.ownerAffection : 0f;
        float respect = owner ? (float) cfg.ownerRespect : 0f;
        // Personality seeds the starting attitude (humanoids only).
        if (!data.beast()) {
            switch (data.personality()) {
                case LOYAL -> respect += 10;
                case PROUD -> respect -= 5;
                case CHEERFUL, KIND -> affection += 5;
                case GRUMPY, SHY -> affection -= 5;
                default -> { }
            }
        }
        // A bond is created on first lookup, so even read-only calls such as stage() persist a new
        // bond.
        return data.bondOrCreate(player, affection, respect);
    }

    /** The relationship stage to {@code player} ({@link RelationStage#ACQUAINTANCE} when no bond). */
    public static RelationStage stage(LivingEntity entity, Player player) {
        LifeData.Bond bond = bond(entity, player);
        return bond == null ? RelationStage.ACQUAINTANCE : bond.stage();
    }

    /** Nudge {@code player}'s bond by the given deltas, notifying listeners. */
    public static void modifyBond(LivingEntity entity, UUID player, float affection, float respect, String reason) {
        LifeData.Bond bond = bond(entity, player);
        // A call with both deltas zero is a no-op and fires nothing.
        if (bond == null || (affection == 0 && respect == 0)) return;
        RelationStage before = bond.stage();
        bond.setAffection(bond.affection() + affection);
        bond.setRespect(bond.respect() + respect);
        // Bond listeners fire on every applied change, even when the stage is the same before and
        // after.
        fireBond(entity, player, bond, before, reason);
    }

    /** Set the romantic stage toward {@code player}, notifying on change. */
    public static void setRomance(LivingEntity entity, UUID player, RomanceStage romance, String reason) {
        LifeData.Bond bond = bond(entity, player);
        if (bond == null || bond.romance() == romance) return;
        RelationStage before = bond.stage();
        bond.setRomance(romance);
        fireBond(entity, player, bond, before, reason);
    }

    private static void fireBond(LivingEntity entity, UUID player, LifeData.Bond bond, RelationStage before, String reason) {
        RelationStage after = bond.stage();
        for (BondListener listener : BOND_LISTENERS) {
            listener.onBondChanged(entity, player, bond, before, after, reason);
        }
    }

    // ------------------------------------------------------------------
    // Conditions
    // ------------------------------------------------------------------

    /** Apply {@code condition} at {@code severity} for its default duration. */
    public static boolean addCondition(LivingEntity entity, Condition condition, float severity) {
        return addCondition(entity, condition, severity, condition.defaultTicks());
    }

    /**
     * Apply {@code condition}, or re-apply / stack it if already present — stacking deepens severity
     * via {@code max + 0.25·min} and refreshes the remaining duration. Applying a condition clears
     * any it {@link Condition#opposes}.
     * Returns {@code false} if inactive or refused (beasts only take emotional conditions).
     */
    public static boolean addCondition(LivingEntity entity, Condition condition, float severity, int ticks) {
        LifeData data = get(entity);
        // A non-positive severity or duration is refused outright.
        if (data == null || severity <= 0 || ticks <= 0) return false;
        // Beasts only 'catch' emotional states — they have no minds to break.
        if (data.beast() && condition != Condition.CONTENT && condition != Condition.STRESSED
                && condition != Condition.TRAUMATIZED) {
            return false;
        }
        // A condition clears the ones it opposes, so opposing states swap rather than stack.
        for (Condition other : Condition.values()) {
            if (other != condition && condition.opposes(other)) {
                removeCondition(entity, data, other);
            }
        }
        LifeData.ActiveCondition existing = data.condition(condition);
        if (existing != null) {
            // When a condition stacks, the stronger severity is kept and a quarter of the weaker
            // one is added. For example, an existing 0.6 hit again at 0.4 becomes 0.6 + 0.1 = 0.7.
            float merged = Math.max(existing.severity(), severity)
                    + 0.25f * Math.min(existing.severity(), severity);
            existing.setSeverity(merged);
            // Re-applying a condition can extend its remaining time but never shortens it.
            existing.setRemaining(Math.max(existing.remaining(), ticks));
            // Listeners also get applied = true on a re-apply or stack, not just on the first
            // application.
            for (ConditionListener listener : CONDITION_LISTENERS) {
                listener.onCondition(entity, data, existing, true);
            }
            return true;
        }
        LifeData.ActiveCondition fresh = new LifeData.ActiveCondition(condition, severity, ticks);
        data.putCondition(fresh);
        for (ConditionListener listener : CONDITION_LISTENERS) {
            listener.onCondition(entity, data, fresh, true);
        }
        return true;
    }

    /** Lift {@code condition} immediately. */
    public static boolean removeCondition(LivingEntity entity, Condition condition) {
        LifeData data = get(entity);
        return data != null && removeCondition(entity, data, condition);
    }

    private static boolean removeCondition(LivingEntity entity, LifeData data, Condition condition) {
        LifeData.ActiveCondition existing = data.condition(condition);
        if (existing == null) return false;
        data.dropCondition(condition);
        for (ConditionListener listener : CONDITION_LISTENERS) {
            listener.onCondition(entity, data, existing, false);
        }
        return true;
    }

    public static boolean hasCondition(LivingEntity entity, Condition condition) {
        LifeData data = get(entity);
        return data != null && data.has(condition);
    }

    /** Active severity of {@code condition}, or {@code 0} if not active. */
    public static float conditionSeverity(LivingEntity entity, Condition condition) {
        LifeData data = get(entity);
        LifeData.ActiveCondition active = data == null ? null : data.condition(condition);
        return active == null ? 0 : active.severity();
    }

    // ------------------------------------------------------------------
    // Talking
    // ------------------------------------------------------------------

    /**
     * Fire the {@link TalkListener} for a resolved dialogue ({@code outcome} is the verdict for
     * {@code entity}).
     */
    static void fireTalk(ServerPlayer player, LivingEntity entity, LifeData data, LifeTalk.Outcome outcome) {
        for (TalkListener listener : TALK_LISTENERS) {
            listener.onTalk(player, entity, data, outcome);
        }
    }

    /** Fold every {@link ChanceModifier} into {@code chance} for {@code action}. See {@link ChanceModifier}. */
    static float modifyChance(ServerPlayer player, LivingEntity entity, LifeData data,
                              TalkAction action, float chance) {
        float value = chance;
        for (ChanceModifier modifier : CHANCE_MODIFIERS) {
            // Modifiers run in registration order, and each sees the previous result. No clamp is
            // applied here.
            value = modifier.modify(player, entity, data, action, value);
        }
        return value;
    }

    // ------------------------------------------------------------------
    // Ticking & helpers
    // ------------------------------------------------------------------

    /** Radius within which fellow subordinates count as company. */
    private static final double SOCIAL_RADIUS = 12.0;

    /**
     * The mood a soul relaxes toward over time — the centre of the daily drift. Folds in the soul's
     * day offset, personality, traits, needs (fed / housed), the owner's presence, romance, any
     * recent hurt or condition, its companions and registered {@link MoodSource}s. The numbers are
     * config-tunable (see {@link com.github.ixrotro.trnightmare.config.mechanic.SubordinateLifeConfig.Moods}).
     */
    public static float baseline(LivingEntity entity, LifeData data) {
        SubordinateLifeConfig.Moods cfg = config().moods;
        float target = data.dayOffset();
        if (!data.beast()) {
            target += (float) data.personality().baseline();
        } else {
            // Beasts get a flat +10 in place of a personality term.
            target += 10; // beasts have no mind to sulk — small steady contentment
        }
        MinecraftServer server = entity.getServer();
        UUID ownerId = ownerId(entity);
        ServerPlayer owner = server == null || ownerId == null
                ? null : server.getPlayerList().getPlayer(ownerId);
        // Needs — the nation's fed state (scaled by the mood traits) and housing.
        if (server != null && ownerId != null) {
            Nation nation = NationService.data(server).nationOf(ownerId);
            if (nation != null) {
                // When nation upkeep is disabled, every nation counts as fed.
                boolean fed = nation.fed() || !NationEconomy.upkeepEnabled(server);
                target += (float) ((fed ? cfg.fedMood : cfg.starvingMood) * scale(data, Scale.FED));
                target += (float) (NationHousing.isHoused(entity) ? cfg.housedMood : cfg.homelessMood);
            }
        }
        // Company — the owner's presence, scaled by traits; clingy souls miss an absent owner.
        boolean near = owner != null && owner.level() == entity.level()
                && owner.distanceToSqr(entity) <= cfg.ownerNearbyRange * cfg.ownerNearbyRange;
        if (near) {
            target += (float) (cfg.ownerNearbyMood * scale(data, Scale.OWNER));
        } else if (data.has(LifeTrait.CLINGY)) {
            // The penalty for an absent owner is not scaled by traits, unlike the bonus for a
            // present one.
            target -= (float) cfg.ownerNearbyMood;
        }
        // The romance's pull.
        target += LifeRomance.moodPull(entity, data, owner, near);
        // A recent hurt weighs on mood; lastHurt is negative until a hurt has happened.
        long now = entity.level().getGameTime();
        // A negative lastHurt means the soul has never been hurt. The now ≥ lastHurt test ignores
        // a recorded hurt that lies in the future.
        if (data.lastHurt() >= 0 && now >= data.lastHurt() && now - data.lastHurt() <= cfg.damageMemoryTicks) {
            target += (float) (cfg.damageMood * scale(data, Scale.DAMAGE));
        }
        // A night owl is radiant after dark and drowsy in the light.
        if (data.has(LifeTrait.NIGHT_OWL)) {
            target += entity.level().isNight() ? 6.0F : -3.0F;
        }
        // Companions — fellows of the same master.
        if ((data.has(LifeTrait.SOCIAL) || data.has(LifeTrait.LONER)) && ownerId != null) {
            // Only living non-player entities with the same owner count as allies. The entity
            // itself is excluded.
            int allies = entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(SOCIAL_RADIUS),
                    other -> other != entity && other.isAlive() && !(other instanceof Player)
                            && ownerId.equals(ownerId(other))).size();
            // The SOCIAL bonus stops growing after 5 allies.
            if (data.has(LifeTrait.SOCIAL)) target += (float) (Math.min(allies, 5) * cfg.socialMood);
            if (data.has(LifeTrait.LONER) && allies == 0) target += (float) cfg.lonerMood;
        }
        // Circumstance — each standing condition's pull.
        double pull = config().conditions.moodPullScale;
        for (LifeData.ActiveCondition condition : data.conditions()) {
            // Each condition contributes moodPull × severity × moodPullScale. For example, a pull
            // of -20 at severity 0.5 with a scale of 1 gives -10.
            target += (float) (condition.type().moodPull() * condition.severity() * pull);
        }
        // External terms — registered MoodSources from other systems.
        for (MoodSource source : MOOD_SOURCES) {
            target += source.pull(entity, data, owner);
        }
        // The baseline is always clamped to [-100, 100], whatever the sources add.
        return Mth.clamp(target, -100.0F, 100.0F);
    }

    /** Which mood magnitude a trait multiplies. */
    enum Scale { DAMAGE, OWNER, FED }

    /** Product of every humanoid's trait multipliers ({@code 1} for beasts). */
    static float scale(LifeData data, Scale kind) {
        float value = 1f;
        if (data.beast()) return value;
        for (LifeTrait trait : data.traits()) {
            // Trait multipliers compound. For example, traits of 1.5 and 0.8 give 1.2 in total.
            value *= switch (kind) {
                case DAMAGE -> trait.damageScale();
                case OWNER -> trait.ownerScale();
                case FED -> trait.fedScale();
            };
        }
        // A coward feels a hurt more keenly.
        if (kind == Scale.DAMAGE && data.personality() == Personality.COWARDLY) value *= 1.5f;
        return value;
    }

    /**
     * ticks is the number of ticks this update stands for, which is the stagger interval. All
     * per-tick rates below scale by it.
     */
    private static void update(LivingEntity entity, LifeData data, int ticks) {
        SubordinateLifeConfig cfg = config();
        // The day index is the day time divided by 24000. The block below runs once each time that
        // index changes.
        long day = entity.level().getDayTime() / 24000L;
        if (data.day() != day) {
            // Once per in-game day, roll the fresh mood offset and give a breakthrough its chance.
            float temper = data.beast() ? 0.6f : data.personality().temper();
            // The offset is uniform in [-dailyVariance·temper, +dailyVariance·temper). Beasts use
            // a fixed temper of 0.6, so a variance of 10 gives them a range of ±6.
            float offset = (entity.getRandom().nextFloat() * 2f - 1f) * (float) cfg.moods.dailyVariance * temper;
            data.setDay(day, offset);
            // breakthroughDay is tracked separately from data.day(), so the breakthrough roll
            // happens at most once per day index.
            if (data.drama().breakthroughDay != day) {
                data.drama().breakthroughDay = day;
                LifeConsequences.breakthrough(entity, data);
            }
        }
        float target = baseline(entity, data);
        // The drift per update is dailyDrift spread over a 24000-tick day. For example, a
        // dailyDrift of 24 with an interval of 100 ticks gives a step of 0.1.
        float step = (float) (cfg.moods.dailyDrift * ticks / 24000.0);
        float mood = data.mood();
        if (mood != target) {
            // The step is capped at the target, so mood settles on the baseline instead of
            // overshooting and oscillating around it.
            float next = mood < target ? Math.min(target, mood + step) : Math.max(target, mood - step);
            setMood(entity, data, next, "drift");
        }
        // Tick active conditions a slice at a time (duration is absolute ticks).
        for (LifeData.ActiveCondition condition : List.copyOf(data.conditions())) {
            condition.tick(ticks);
            if (condition.expired()) {
                removeCondition(entity, data, condition.type());
                if (condition.type() == Condition.LOVESICK) LifeEvents.lovesickFaded(entity, data);
            }
        }
        // The break-down threshold — or, for a soul happy enough, a spell of contentment.
        SubordinateLifeConfig.Conditions conditions = cfg.conditions;
        // A condition triggers only after the mood stays at or below stressMood for
        // stressDelayTicks in total. The counter then restarts, so a long low spell re-applies
        // STRESSED once per delay.
        if (data.mood() <= conditions.stressMood) {
            data.setLowMoodTicks(data.lowMoodTicks() + ticks);
            if (data.lowMoodTicks() >= conditions.stressDelayTicks) {
                data.setLowMoodTicks(0);
                addCondition(entity, Condition.STRESSED, 0.5f);
            }
        } else {
            // Any update above the threshold resets the low-mood streak.
            data.setLowMoodTicks(0);
        }
        // CONTENT mirrors STRESSED. Both are applied at a fixed severity of 0.5 for their default
        // duration.
        if (data.mood() >= conditions.contentMood) {
            data.setHighMoodTicks(data.highMoodTicks() + ticks);
            if (data.highMoodTicks() >= conditions.contentDelayTicks) {
                data.setHighMoodTicks(0);
                addCondition(entity, Condition.CONTENT, 0.5f);
            }
        } else {
            data.setHighMoodTicks(0);
        }
        // Bond fatigue eases off over time.
        float fade = (float) ticks / Math.max(1, cfg.bonds.fatigueDecayTicks);
        for (LifeData.Bond bond : data.bonds().values()) {
            if (bond.fatigue() > 0) bond.setFatigue(bond.fatigue() - fade);
        }
        // Events and consequences.
        LifeEvents.tick(entity, data, ticks);
        LifeConsequences.tick(entity, data, ticks);
        // Social life.
        LifeSocial.tick(entity, data, ticks);
        // Romance.
        LifeRomance.tick(entity, data);
        // Requests to the keeper.
        LifeRequests.tick(entity, data, ticks);
        // Game-facing effects, while the soul still qualifies.
        if (qualifies(entity)) {
            LifeEffects.sample(entity, data);
            LifeEffects.refreshCombat(entity, data);
        }
    }

    // ------------------------------------------------------------------
    // Notes for the readout menu
    // ------------------------------------------------------------------

    /**
     * Append everything a player should read about {@code worker} — personality, traits, mood band,
     * conditions, consequence states, the stage toward its owner (when known), partner, parents
     * and children.
     */
    public static void describe(LivingEntity worker, List<LeaderCommandMenu.Note> notes) {
        LifeData data = get(worker);
        if (data == null) return;
        if (!data.beast()) {
            notes.add(new LeaderCommandMenu.Note("trnightmare.sublife.note.personality." + data.personality().key(),
                    List.of(), false));
            for (LifeTrait trait : data.traits()) {
                notes.add(new LeaderCommandMenu.Note("trnightmare.sublife.note.trait." + trait.key(), List.of(), false));
            }
        }
        notes.add(new LeaderCommandMenu.Note("trnightmare.sublife.note.mood." + data.band().key(),
                List.of(Integer.toString(Math.round(data.mood()))), false));
        // Active conditions — each with how long it has left.
        for (LifeData.ActiveCondition condition : data.conditions()) {
            // Severity is shown as a percentage, so 0.7 appears as "70%".
            notes.add(new LeaderCommandMenu.Note("trnightmare.sublife.note.condition." + condition.type().key(),
                    List.of(Math.round(condition.severity() * 100f) + "%", time(condition.remaining())), false));
        }
        // Consequence states — with the time left or the refusal chance.
        long now = worker.level().getGameTime();
        for (LifeState state : LifeConsequences.states(worker, data)) {
            String arg = switch (state) {
                // A deadline already in the past yields a negative span, which time() shows as
                // "0:00".
                case SULKING -> time(data.drama().sulkUntil - now);
                case BERSERK -> time(data.drama().berserkUntil - now);
                case REBELLIOUS -> Math.round(LifeConsequences.refusalChance(worker, data) * 100f) + "%";
                default -> "";
            };
            notes.add(new LeaderCommandMenu.Note("trnightmare.sublife.note.state." + state.key(), List.of(arg), false));
        }
        UUID ownerId = ownerId(worker);
        // Only an existing bond is read here, so describing a soul never creates a bond.
        LifeData.Bond bond = ownerId == null ? null : data.bondIfPresent(ownerId);
        if (bond != null) {
            notes.add(new LeaderCommandMenu.Note("trnightmare.sublife.note.stage." + bond.stage().key(),
                    List.of(Integer.toString(Math.round(bond.affection())),
                            Integer.toString(Math.round(bond.respect()))), false));
        }
        // Household — partner, and the lineage both ways.
        MinecraftServer server = worker.getServer();
        if (data.partner() != null) {
            notes.add(new LeaderCommandMenu.Note("trnightmare.sublife.note.partner." + data.partnerStage().key(),
                    List.of(LifeFamily.nameOf(server, data, data.partner())), false));
        }
        if (!data.parents().isEmpty()) {
            List<String> names = new ArrayList<>();
            for (UUID parent : data.parents()) names.add(LifeFamily.nameOf(server, data, parent));
            notes.add(new LeaderCommandMenu.Note("trnightmare.sublife.note.parents", List.of(String.join(" & ", names)), false));
        }
        if (!data.children().isEmpty()) {
            List<String> names = new ArrayList<>();
            for (UUID child : data.children()) names.add(LifeFamily.nameOf(server, data, child));
            notes.add(new LeaderCommandMenu.Note("trnightmare.sublife.note.children",
                    List.of(Integer.toString(names.size()), String.join(", ", names)), false));
        }
    }

    /** Ticks as {@code m:ss}, or {@code h:mm:ss} past an hour. */
    public static String time(long ticks) {
        // Negative tick counts show as zero. For example, 75000 ticks is 3750 s, shown as
        // "1:02:30", and 1300 ticks is 65 s, shown as "1:05".
        long seconds = Math.max(0, ticks) / 20;
        if (seconds >= 3600) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    // ------------------------------------------------------------------
    // Events: join, tick, damage
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (event.getEntity() instanceof LivingEntity living && !(living instanceof Player) && config().enabled) {
            // ensure rolls only entities that qualify. Others are just read, and get rolled later
            // by the tick handler once they qualify.
            ensure(living); // roll a personality up front
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof LivingEntity living) || living instanceof Player
                || !(living.level() instanceof ServerLevel)) {
            return;
        }
        int interval = Math.max(20, config().updateTicks);
        // Updates are staggered by adding the entity id to its tick count, so subordinates spread
        // across different ticks instead of all updating together. floorMod keeps the result
        // non-negative even if the sum is negative. The interval never drops below 20 ticks,
        // whatever the config says.
        if (Math.floorMod(living.tickCount + living.getId(), interval) != 0) return;
        // The enabled flag is read only after the stagger test, so most ticks return early on the
        // arithmetic alone.
        if (!config().enabled) return;
        LifeData data = ensure(living);
        // This re-check is needed because ensure still returns existing data for an entity that no
        // longer qualifies, and such an entity must not be updated.
        if (data != null && qualifies(living)) {
            update(living, data, interval);
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        LivingEntity entity = event.getEntity();
        // Client-side events and non-positive damage are ignored.
        if (entity.level().isClientSide() || event.getNewDamage() <= 0) return;
        LifeData data = get(entity);
        if (data == null) return;
        SubordinateLifeConfig.Moods cfg = config().moods;
        // The hurt time is recorded for any positive damage, even when the resulting shock is
        // zero. baseline then applies damageMood for damageMemoryTicks after it.
        data.setLastHurt(entity.level().getGameTime());
        // The shock is capped before the trait scale is applied. For example, damage 8 ×
        // damageShock 2 = 16 is capped to 10, and a COWARDLY soul with neutral traits then loses
        // 15.
        float shock = (float) Math.min(cfg.damageShockCap, event.getNewDamage() * cfg.damageShock)
                * scale(data, Scale.DAMAGE);
        if (shock != 0) {
            modifyMood(entity, -shock, "damage");
        }
    }

    /** {@code true} if both entities have the same (non-null) owner — convenience for allies-only checks. */
    public static boolean sameOwner(LivingEntity a, LivingEntity b) {
        UUID owner = ownerId(a);
        // An entity without an owner is never the same owner as anything, including another
        // ownerless entity.
        return owner != null && Objects.equals(owner, ownerId(b));
    }
}
