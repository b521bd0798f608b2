/*
 * Runs a leveled combat and command AI for sentient mobs on the server. A level from 1 to 6
 * selects an AiProfile of ranges, thresholds and feature switches. tickSentientAi is the per-tick
 * entry: it works out a role and a health-based combat phase, then layers subordinate behaviour, a
 * timed skill cadence, an auto-battle mode, threat pickup and reactive strikes as the level
 * allows. Each skill path ends in executeDirectedCombatSkill, which scores every learned skill and
 * mode against a CombatIntent and fires the top positive one. Timers, counters and the last used
 * skill are shared between ticks through tags in the mob's persistent data, and owners change
 * behaviour and commands through the cycle methods after an ownership check.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.feature.friendship.ai.FriendshipAskState;

import dev.shadowako.nightmareutils.service.SentientSkillService;
import dev.shadowako.nightmareutils.service.ownership.OwnershipTreeService;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Holds no per-mob fields of its own; every bit of per-mob state sits in the mob's persistent data
 * under the tag keys below, so all methods are static and the state travels with the entity.
 */
public final class SentientAiBehaviorHelper {
    /**
     * Behaviour codes compared in behaviourOf and stepped through in the order 0, 1, 2, 3 by
     * cycleBehaviour; NEUTRAL is also the answer for mobs that are not subordinates.
     */
    public static final int BEHAVIOUR_NEUTRAL = 0;
    public static final int BEHAVIOUR_PASSIVE = 1;
    public static final int BEHAVIOUR_AGGRESSIVE = 2;
    public static final int BEHAVIOUR_PROTECT = 3;
    /**
     * Command codes; COMMAND_NONE comes only from mobs that are not ISubordinate, and
     * cycleCommands treats it like WANDER, moving on to STAY.
     */
    public static final int COMMAND_NONE = 0;
    public static final int COMMAND_STAY = 1;
    public static final int COMMAND_FOLLOW = 2;
    public static final int COMMAND_WANDER = 3;
    /**
     * Persistent-data key for the clamped level; once resolveLevel writes it, it wins over any
     * fallback passed in later.
     */
    private static final String TAG_AI_LEVEL = "trnightmare_ai_level";
    /**
     * Set by cycleBehaviour once an owner picks a behaviour by hand; while true,
     * tickSubordinateCommands no longer overrides it.
     */
    private static final String TAG_BEHAVIOUR_ASSIGNED = "trnightmare_sentient_behaviour_assigned";
    /**
     * Game tick at which the next skill-cadence wave is due; 0 or a missing tag means not yet
     * scheduled.
     */
    private static final String TAG_NEXT_SKILL_TICK = "nightmareutils_sentient_next_sk";
    /**
     * Waves fired in the current cadence cycle, counting from 0 up to TOGGLE_WAVES_PER_CYCLE.
     */
    private static final String TAG_BURSTS = "nightmareutils_sentient_bursts";
    /**
     * Game tick before which tickAutoBattleMode does nothing.
     */
    private static final String TAG_AUTO_BATTLE_COOLDOWN = "trnightmare_sentient_auto_battle_cd";
    private static final String TAG_AUTO_BATTLE_STATE = "trnightmare_sentient_auto_battle_state";
    /**
     * Game tick until which a new reactive response is held back.
     */
    private static final String TAG_REACTIVE_WINDOW_UNTIL = "trnightmare_sentient_reactive_until";
    /**
     * Id and mode of the last skill fired; scoreSkillChoice subtracts points for repeating them.
     */
    private static final String TAG_LAST_SKILL = "trnightmare_sentient_last_skill";
    private static final String TAG_LAST_MODE = "trnightmare_sentient_last_mode";
    /**
     * Cadence timing in seconds, multiplied by 20 ticks where used: waves 100 ticks apart, three
     * waves per cycle, then a 1200-tick rest.
     */
    private static final int SKILL_TICKS_BETWEEN_TOGGLE_WAVES = 5;
    private static final int TOGGLE_WAVES_PER_CYCLE = 3;
    private static final int SKILL_TICKS_REST_AFTER_CYCLE = 60;

    private SentientAiBehaviorHelper() {
    }

    public static AiProfile profileFor(@Nullable LivingEntity entity, int requestedLevel) {
        // The clamped level 1 to 6 maps onto enum ordinals 0 to 5. Example: a fallback of 9 on a
        // mob with no stored level becomes 6, gets stored, and yields LEVEL_6: range 64, retreat
        // at 75% health, commands every 45 ticks, all switches on.
        AiLevel level = AiLevel.values()[resolveLevel(entity, requestedLevel) - 1];
        // Per level the columns are target range in blocks, retreat health ratio and command
        // interval in ticks, then the subordinate-command, skill-cadence and burst switches; range
        // and retreat ratio rise while the interval shrinks.
        return switch (level) {
            case LEVEL_1 -> new AiProfile(level, 20, 0.25D, 240, false, false, false);
            case LEVEL_2 -> new AiProfile(level, 28, 0.35D, 180, true, false, false);
            case LEVEL_3 -> new AiProfile(level, 36, 0.45D, 120, true, true, false);
            case LEVEL_4 -> new AiProfile(level, 44, 0.55D, 90, true, true, true);
            case LEVEL_5 -> new AiProfile(level, 56, 0.65D, 60, true, true, true);
            case LEVEL_6 -> new AiProfile(level, 64, 0.75D, 45, true, true, true);
        };
    }

    /**
     * A stored level always wins over fallbackLevel. The first call on a mob without one persists
     * the clamped fallback, so later calls with a different fallback keep the first value. Without
     * an entity nothing is stored and the clamped fallback is returned.
     */
    public static int resolveLevel(@Nullable LivingEntity entity, int fallbackLevel) {
        if (entity == null) {
            return clampLevel(fallbackLevel);
        }

        CompoundTag data = entity.getPersistentData();
        // The stored value is clamped again on read, so a tag edited to 0 or 50 still yields 1 or
        // 6.
        if (data.contains("trnightmare_ai_level")) {
            return clampLevel(data.getInt("trnightmare_ai_level"));
        }

        int level = clampLevel(fallbackLevel);
        data.putInt("trnightmare_ai_level", level);
        return level;
    }

    /**
     * Overwrites the stored level directly; the next profileFor call picks it up because stored
     * values take priority over fallbacks.
     */
    public static void setLevel(@Nullable LivingEntity entity, int requestedLevel) {
        if (entity == null) {
            return;
        }
        entity.getPersistentData().putInt("trnightmare_ai_level", clampLevel(requestedLevel));
    }

    public static int clampLevel(int requestedLevel) {
        // Example: 0 becomes 1, 4 stays 4, 7 becomes 6.
        return Math.max(1, Math.min(6, requestedLevel));
    }

    /** Combat of a guard at {@code level}: the sentient AI of a defender holding its post (no threat pickup). */
    public static void guardCombat(Mob guard, LivingEntity target, int level) {
        // The "guard" group means the hostile-only threat pickup is never reached, and the "tank"
        // role narrows the target range to 90% (82% in crisis) and biases skill scores toward
        // defence and control.
        tickSentientAi(guard, target, level, "guard", "tank");
    }

    /**
     * Overload with no role, which normalizeRole turns into "default".
     */
    public static void tickSentientAi(Mob mob, @Nullable LivingEntity target, int fallbackLevel, String groupId) {
        tickSentientAi(mob, target, fallbackLevel, groupId, null);
    }

    public static void tickSentientAi(
            Mob mob,
            @Nullable LivingEntity target,
            int fallbackLevel,
            String groupId,
            @Nullable String role
    ) {
        // Client-side calls and dead mobs return at once; all writes below go to server-side
        // persistent data.
        if (mob == null || mob.level().isClientSide() || !mob.isAlive()) {
            return;
        }

        // Profile, role and phase are computed once and shared by every step of this tick.
        AiProfile profile = profileFor(mob, fallbackLevel);
        String resolvedRole = normalizeRole(role);
        String combatPhase = resolveCombatPhase(mob);
        // Steps run in a fixed order, and each skill-firing step writes the last-skill tags, so a
        // skill fired by the cadence lowers that same skill's score for auto-battle or reactive
        // picks later in the same tick.
        if (profile.useSubordinateCommands()) {
            tickSubordinateCommands(mob, target, profile, resolvedRole, combatPhase);
        }
        if (profile.useSkillCadence()) {
            tickSkillCadence(mob, target, profile, resolvedRole, combatPhase);
        }
        if (profile.level().atLeast(5)) {
            tickAutoBattleMode(mob, target, profile, resolvedRole, combatPhase);
        }
        // Threat pickup runs only for the "hostile" group (any case), at level 3 and up, and only
        // while the mob has no target, so it never replaces an existing target.
        if (groupId != null && groupId.equalsIgnoreCase("hostile") && profile.level().atLeast(3) && mob.getTarget() == null) {
            maybeAcquireThreat(mob, target, profile, resolvedRole, combatPhase);
        }
        if (profile.level().atLeast(4)) {
            tickReactiveCombat(mob, target, profile, resolvedRole, combatPhase);
        }
    }

    private static void maybeAcquireThreat(Mob mob, @Nullable LivingEntity target, AiProfile profile, String role, String combatPhase) {
        // Dead or allied targets are ignored. Distances are compared squared, so a range of 35
        // blocks accepts a squared distance up to 1225.
        if (target == null || !target.isAlive() || mob.isAlliedTo(target)) {
            return;
        }
        int effectiveTargetRange = resolveTargetRange(profile, role, combatPhase);
        if (mob.distanceToSqr(target) <= effectiveTargetRange * effectiveTargetRange) {
            mob.setTarget(target);
        }
    }

    private static void tickReactiveCombat(Mob mob, @Nullable LivingEntity target, AiProfile profile, String role, String combatPhase) {
        if (mob.level().isClientSide() || !mob.isAlive()) {
            return;
        }

        CompoundTag data = mob.getPersistentData();
        long gameTime = mob.level().getGameTime();
        long reactiveUntil = data.getLong("trnightmare_sentient_reactive_until");
        // Any remembered attacker or damage source counts as having been attacked; the response
        // then waits on the 40-tick window below.
        boolean recentlyAttacked = mob.getLastHurtByMob() != null || mob.getLastDamageSource() != null;
        if (!recentlyAttacked) {
            return;
        }
        // Inside the window nothing happens; outside it the window is renewed before the target is
        // checked, so even a missing or invalid target uses up the 40 ticks.
        if (gameTime < reactiveUntil) {
            return;
        }

        data.putLong("trnightmare_sentient_reactive_until", gameTime + 40L);
        if (target == null || !target.isAlive() || mob.isAlliedTo(target)) {
            return;
        }

        int effectiveTargetRange = resolveTargetRange(profile, role, combatPhase);
        // Unlike threat pickup, this may replace the mob's current target, as long as the given
        // one is within the effective range.
        if (mob.distanceToSqr(target) <= effectiveTargetRange * effectiveTargetRange) {
            mob.setTarget(target);
        }

        // The reactive skill fires even when the target is out of targeting range; the intent and
        // keyword list come from role and phase.
        executeDirectedCombatSkill(
                mob,
                target,
                profile,
                role,
                combatPhase,
                resolveReactiveIntent(mob, target, profile, role, combatPhase),
                resolveReactiveKeywords(role, combatPhase)
        );
    }

    private static void tickSubordinateCommands(Mob mob, @Nullable LivingEntity target, AiProfile profile, String role, String combatPhase) {
        // Runs only on ticks divisible by the profile's interval, e.g. every 180 ticks at level 2.
        if ((mob.level().getGameTime() % profile.commandInterval()) != 0L) {
            return;
        }
        if (mob.getPersistentData().getBoolean(TAG_BEHAVIOUR_ASSIGNED)) {
            return;
        }

        // Only mobs with an effective owner get automatic behaviour; mobs without one are left as
        // they are.
        LivingEntity owner = OwnershipCompatHelper.resolveStrongestEffectiveOwner(mob);
        if (owner == null) {
            return;
        }

        applyAutomaticSubordinateBehavior(mob, target, role, combatPhase);
    }

    /**
     * Returns {@code true} only when {@code mob} answers to {@code commander} through Tensura
     * subordination, the ownership tree, or a temporary/permanent owner.  Prevents any player from
     * overwriting behaviour/commands on mobs they have no ownership claim over.
     */
    private static boolean isSubordinateToCommander(@Nullable LivingEntity commander, Mob mob) {
        if (commander == null || mob == null) {
            return false;
        }
        // Fast path: Tensura's built-in subordinate check.
        if (SubordinateHelper.isSubordinate(commander, mob)) {
            return true;
        }
        // Second check: the commander's UUID is among the owners collected from the ownership
        // tree.
        if (OwnershipTreeService.collectEffectiveOwners(mob).contains(commander.getUUID())) {
            return true;
        }
        // Fallback: permanent/temporary owner from the EP capability.
        return TensuraEPCapability.getFrom(mob)
                .map(cap -> Objects.equals(cap.getTemporaryOwner(), commander.getUUID())
                        || Objects.equals(cap.getPermanentOwner(), commander.getUUID()))
                .orElse(false);
    }

    /**
     * Reads the command back from the subordinate flags: sitting wins over wandering, and a
     * subordinate with neither flag counts as following. Mobs that are not ISubordinate report
     * COMMAND_NONE.
     */
    public static int assignedCommand(Mob mob) {
        if (mob instanceof ISubordinate subordinate) {
            if (subordinate.isOrderedToSit()) {
                return COMMAND_STAY;
            }
            if (subordinate.isWandering()) {
                return COMMAND_WANDER;
            }
            return COMMAND_FOLLOW;
        }
        return COMMAND_NONE;
    }

    public static int behaviourOf(Mob mob) {
        // Non-subordinates always read as neutral.
        return mob instanceof ISubordinate subordinate ? subordinate.getBehaviour() : BEHAVIOUR_NEUTRAL;
    }

    public static boolean isCommandedToStay(Mob mob) {
        // Stay also holds when the friendship state says the mob is staying, even if its
        // subordinate flags say otherwise.
        return assignedCommand(mob) == COMMAND_STAY || FriendshipAskState.isStaying(mob);
    }

    public static boolean isCommandedToFollow(Mob mob) {
        return assignedCommand(mob) == COMMAND_FOLLOW;
    }

    public static boolean blocksOwnerFollow(Mob mob) {
        // True for stay from either source and for wander, the two states in which the mob should
        // not trail its owner.
        return isCommandedToStay(mob) || assignedCommand(mob) == COMMAND_WANDER;
    }

    /**
     * Checks run in order: tank and support roles always protect; any role protects when fighting
     * a live non-allied target in the pressured or desperate phase; bruiser and flyer roles, or
     * the crisis phase, go aggressive; everything else protects. Example: a flyer at 50% health
     * fighting an enemy protects, because the second check comes first.
     */
    private static void applyAutomaticSubordinateBehavior(Mob mob, @Nullable LivingEntity target, String role, String combatPhase) {
        boolean inCombat = target != null && target.isAlive() && !mob.isAlliedTo(target);
        boolean supportLike = "tank".equals(role) || "support".equals(role);
        boolean pressureLike = "bruiser".equals(role) || "flyer".equals(role);
        boolean unstable = "pressured".equals(combatPhase) || "desperate".equals(combatPhase);
        if (supportLike || (inCombat && unstable)) {
            SubordinateHelper.setProtect(mob);
            return;
        }
        if (pressureLike || "crisis".equals(combatPhase)) {
            SubordinateHelper.setAggressive(mob);
            return;
        }
        SubordinateHelper.setProtect(mob);
    }

    /**
     * Aliases collapse to five canonical roles; any other name is trimmed and lower-cased, then
     * falls into the default branch of each role switch. Example: " Mage " becomes "caster" and
     * "Scout" stays "scout".
     */
    private static String normalizeRole(@Nullable String role) {
        if (role == null || role.isBlank()) {
            return "default";
        }
        String normalized = role.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "melee", "bruiser" -> "bruiser";
            case "tank" -> "tank";
            case "flyer", "kite" -> "flyer";
            case "caster", "mage", "magic" -> "caster";
            case "support", "buffer", "healer" -> "support";
            default -> normalized;
        };
    }

    /**
     * Health is divided by at least 1, so a max health of 0 cannot divide by zero. Bands: above
     * 70% stable, above 40% pressured, above 20% desperate. At 20% or below the phase is crisis
     * only when no attacker is remembered; with one it stays desperate. Example: 15 of 100 health
     * after being hit gives desperate.
     */
    private static String resolveCombatPhase(Mob mob) {
        if (mob == null || !mob.isAlive()) {
            return "stable";
        }
        float healthRatio = mob.getHealth() / Math.max(1.0F, mob.getMaxHealth());
        if (healthRatio > 0.70F) {
            return "stable";
        }
        if (healthRatio > 0.40F) {
            return "pressured";
        }
        if (healthRatio > 0.20F || mob.getLastHurtByMob() != null) {
            return "desperate";
        }
        return "crisis";
    }

    /**
     * Scales the profile range by a role and phase multiplier, adds 0.03 outside the stable phase
     * except for tanks, rounds, and never returns less than 12. Example: a level 3 caster when
     * pressured gets 0.95 + 0.03 = 0.98, and 36 × 0.98 = 35.28 rounds to 35 blocks; a level 1 tank
     * in crisis gets 20 × 0.82 = 16.4, so 16.
     */
    private static int resolveTargetRange(AiProfile profile, String role, String combatPhase) {
        double multiplier = switch (role) {
            case "tank" -> "crisis".equals(combatPhase) ? 0.82D : 0.90D;
            case "flyer" -> "crisis".equals(combatPhase) ? 1.20D : 1.10D;
            case "caster" -> "stable".equals(combatPhase) ? 1.10D : 0.95D;
            case "support" -> 0.95D;
            case "bruiser" -> "stable".equals(combatPhase) ? 0.95D : 0.90D;
            default -> 1.00D;
        };
        if (!"stable".equals(combatPhase) && !"tank".equals(role)) {
            multiplier += 0.03D;
        }
        return Math.max(12, (int) Math.round(profile.targetRange() * multiplier));
    }

    /**
     * Raises the profile's retreat ratio by a role bias, halved when stable and increased by 0.08
     * or 0.12 in the desperate and crisis phases. Example: a level 4 support when desperate gets
     * 0.55 + 0.10 + 0.08 = 0.73, so it retreats at 73% health; a default-role mob when stable
     * keeps the bare profile value.
     */
    private static double resolveRetreatThreshold(AiProfile profile, String role, String combatPhase) {
        double threshold = profile.retreatThreshold();
        double roleBias = switch (role) {
            case "tank" -> 0.08D;
            case "support" -> 0.10D;
            case "caster" -> 0.06D;
            case "flyer" -> 0.04D;
            case "bruiser" -> 0.02D;
            default -> 0.00D;
        };
        double phaseBias = switch (combatPhase) {
            case "stable" -> roleBias * 0.50D;
            case "pressured" -> roleBias;
            case "desperate" -> roleBias + 0.08D;
            case "crisis" -> roleBias + 0.12D;
            default -> 0.00D;
        };
        return threshold + phaseBias;
    }

    /**
     * The keywords are matched as substrings of the skill id and mode id in keywordBonus. In the
     * desperate and crisis phases support borrows the tank list; otherwise the two branches differ
     * only in support using the default list.
     */
    private static String[] resolveAutoBattleKeywords(String role, String combatPhase) {
        if ("crisis".equals(combatPhase) || "desperate".equals(combatPhase)) {
            return switch (role) {
                case "tank", "support" -> new String[]{"barrier", "protect", "shield", "resistance", "haki"};
                case "flyer" -> new String[]{"dodge", "burst", "spatial", "gravity", "telepathy"};
                case "caster" -> new String[]{"burst", "nullification", "resistance", "barrier"};
                case "bruiser" -> new String[]{"burst", "domination", "spatial", "gravity", "telepathy", "dodge"};
                default -> new String[]{"haki", "barrier", "protect", "resistance"};
            };
        }
        return switch (role) {
            case "tank" -> new String[]{"barrier", "protect", "shield", "resistance", "haki"};
            case "flyer" -> new String[]{"dodge", "burst", "spatial", "gravity", "telepathy"};
            case "caster" -> new String[]{"burst", "nullification", "resistance", "barrier"};
            case "support" -> new String[]{"haki", "barrier", "protect", "resistance"};
            case "bruiser" -> new String[]{"burst", "domination", "spatial", "gravity", "telepathy", "dodge"};
            default -> new String[]{"haki", "barrier", "protect", "resistance"};
        };
    }

    /**
     * The default role is the only one whose list depends on phase, adding "dodge" when desperate
     * or in crisis.
     */
    private static String[] resolveReactiveKeywords(String role, String combatPhase) {
        return switch (role) {
            case "tank", "support" -> new String[]{"barrier", "protect", "shield", "resistance"};
            case "flyer" -> new String[]{"dodge", "burst", "spatial", "gravity"};
            case "caster" -> new String[]{"burst", "nullification", "resistance", "barrier"};
            case "bruiser" -> new String[]{"burst", "domination", "spatial", "gravity", "telepathy"};
            default -> "crisis".equals(combatPhase) || "desperate".equals(combatPhase)
                    ? new String[]{"burst", "barrier", "protect", "dodge"}
                    : new String[]{"burst", "barrier", "protect"};
        };
    }

    /**
     * Steps neutral → passive → aggressive → protect → neutral, and any unknown code restarts at
     * neutral. The assigned flag stops the automatic behaviour pass from overwriting the owner's
     * choice on later ticks. Owners that are not players still change the behaviour but get no
     * message.
     */
    public static void cycleBehaviour(Mob mob, LivingEntity owner) {
        if (mob == null || mob.level().isClientSide()) {
            return;
        }
        // Guard: only an owner of this mob may change its behaviour.
        if (!isSubordinateToCommander(owner, mob)) {
            return;
        }
        int next = switch (behaviourOf(mob)) {
            case BEHAVIOUR_NEUTRAL -> BEHAVIOUR_PASSIVE;
            case BEHAVIOUR_PASSIVE -> BEHAVIOUR_AGGRESSIVE;
            case BEHAVIOUR_AGGRESSIVE -> BEHAVIOUR_PROTECT;
            default -> BEHAVIOUR_NEUTRAL;
        };
        mob.getPersistentData().putBoolean(TAG_BEHAVIOUR_ASSIGNED, true);
        applyBehaviour(mob, next);
        if (owner instanceof Player player) {
            notifyOwner(player, switch (next) {
                case BEHAVIOUR_PASSIVE -> "tensura.message.pet.passive";
                case BEHAVIOUR_AGGRESSIVE -> "tensura.message.pet.aggressive";
                case BEHAVIOUR_PROTECT -> "tensura.message.pet.protect";
                default -> "tensura.message.pet.neutral";
            }, mob);
        }
    }

    /**
     * Steps stay → follow → wander → stay, and a mob with no command starts at stay. The player
     * sees the new command on the action bar.
     */
    public static void cycleCommands(Mob mob, Player player) {
        if (mob == null || mob.level().isClientSide()) {
            return;
        }
        // Guard: only subordinates of this specific player may have their commands changed.
        if (!isSubordinateToCommander(player, mob)) {
            return;
        }
        int next = switch (assignedCommand(mob)) {
            case COMMAND_NONE, COMMAND_WANDER -> COMMAND_STAY;
            case COMMAND_STAY -> COMMAND_FOLLOW;
            default -> COMMAND_WANDER;
        };
        applyCommand(mob, next);
        notifyOwner(player, switch (next) {
            case COMMAND_FOLLOW -> "tensura.message.pet.follow";
            case COMMAND_WANDER -> "tensura.message.pet.wander";
            default -> "tensura.message.pet.stay";
        }, mob);
    }

    private static void notifyOwner(Player player, String translationKey, Mob mob) {
        // The true flag sends the message to the action bar rather than chat; the mob's display
        // name fills the translation's argument.
        player.displayClientMessage(
                Component.translatable(translationKey, mob.getDisplayName()).setStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)),
                true
        );
    }

    public static void applyBehaviour(Mob mob, int behaviour) {
        // Unknown codes fall back to neutral.
        switch (behaviour) {
            case BEHAVIOUR_PASSIVE -> SubordinateHelper.setPassive(mob);
            case BEHAVIOUR_AGGRESSIVE -> SubordinateHelper.setAggressive(mob);
            case BEHAVIOUR_PROTECT -> SubordinateHelper.setProtect(mob);
            default -> SubordinateHelper.setNeutral(mob);
        }
    }

    public static void applyCommand(Mob mob, int command) {
        // Any code other than stay and wander, COMMAND_NONE included, sets follow.
        switch (command) {
            case COMMAND_STAY -> SubordinateHelper.setStay(mob);
            case COMMAND_WANDER -> SubordinateHelper.setWander(mob);
            default -> SubordinateHelper.setFollow(mob);
        }
        // Mirror the command into the friendship follow/stay state for named primordials.
        if (mob instanceof TrSentientBossPrimordialDaemonEntity primordial && primordial.isPrimordialNamed()) {
            // Follow is mirrored only when the permanent owner is a player present in the mob's
            // level; otherwise the friendship state is left as it was.
            if (command == COMMAND_FOLLOW) {
                UUID ownerId = TensuraStorages.getExistenceFrom(primordial).getPermanentOwner();
                Player owner = ownerId == null ? null : primordial.level().getPlayerByUUID(ownerId);
                if (owner != null) {
                    FriendshipAskState.setFollow(primordial, owner);
                }
            } else if (command == COMMAND_WANDER) {
                FriendshipAskState.clear(primordial);
            } else {
                FriendshipAskState.setStay(primordial);
            }
        }
    }

    /**
     * The first call only schedules: the first wave is 60 ticks away at level 4 and up, 120 ticks
     * below. After that a wave fires every 100 ticks until three have run, then the next due tick
     * resets the counter and rests 1200 ticks. Example from tick 1000: waves at 1000, 1100 and
     * 1200, a reset at 1300, next wave at 2500.
     */
    private static void tickSkillCadence(Mob mob, @Nullable LivingEntity target, AiProfile profile, String role, String combatPhase) {
        if (mob.level().isClientSide() || !mob.isAlive()) {
            return;
        }

        CompoundTag data = mob.getPersistentData();
        long gameTime = mob.level().getGameTime();
        long nextTick = data.getLong(TAG_NEXT_SKILL_TICK);
        // A missing tag reads as 0, which starts the schedule.
        if (nextTick <= 0) {
            nextTick = gameTime + 20L * (profile.level().atLeast(4) ? 3L : 6L);
            data.putLong(TAG_NEXT_SKILL_TICK, nextTick);
            return;
        }

        if (gameTime < nextTick) {
            return;
        }

        int bursts = data.getInt(TAG_BURSTS);
        if (bursts >= TOGGLE_WAVES_PER_CYCLE) {
            data.putInt(TAG_BURSTS, 0);
            // Rest of 60 × 20 = 1200 ticks, with the wave counter back at zero.
            data.putLong(TAG_NEXT_SKILL_TICK, gameTime + SKILL_TICKS_REST_AFTER_CYCLE * 20L);
            return;
        }

        // The counter and due tick advance before the pulse check, so a wave counts even when
        // shouldPulseSkills says no.
        data.putInt(TAG_BURSTS, bursts + 1);
        data.putLong(TAG_NEXT_SKILL_TICK, gameTime + SKILL_TICKS_BETWEEN_TOGGLE_WAVES * 20L);

        if (shouldPulseSkills(mob, target, profile)) {
            executeDirectedCombatSkill(
                    mob,
                    target,
                    profile,
                    role,
                    combatPhase,
                    resolvePulseIntent(mob, target, profile, role, combatPhase),
                    null
            );
        }
    }

    /**
     * Level 4 and up pulses with a target, a remembered attacker, or health at 75% or less; level
     * 3 needs a target or an attacker; lower levels need a target within 24 blocks.
     */
    private static boolean shouldPulseSkills(Mob mob, @Nullable LivingEntity target, AiProfile profile) {
        if (!mob.isAlive()) {
            return false;
        }
        if (profile.level().atLeast(4)) {
            return target != null || mob.getLastHurtByMob() != null || mob.getHealth() / Math.max(1.0F, mob.getMaxHealth()) <= 0.75F;
        }
        if (profile.level().atLeast(3)) {
            return target != null || mob.getLastHurtByMob() != null;
        }
        return target != null && mob.distanceToSqr(target) <= 24.0D * 24.0D;
    }

    /**
     * Runs at most once per 80 ticks. The cooldown is renewed before anything else, so a round
     * that fires nothing still waits the full 80. A missing or dead target gives an infinite
     * distance and the "support" state.
     */
    private static void tickAutoBattleMode(Mob mob, @Nullable LivingEntity target, AiProfile profile, String role, String combatPhase) {
        if (mob.level().isClientSide() || !mob.isAlive()) {
            return;
        }

        CompoundTag data = mob.getPersistentData();
        long gameTime = mob.level().getGameTime();
        long nextCooldown = data.getLong(TAG_AUTO_BATTLE_COOLDOWN);
        if (gameTime < nextCooldown) {
            return;
        }
        data.putLong(TAG_AUTO_BATTLE_COOLDOWN, gameTime + 80L);

        // A max health of 0 counts as full health.
        double healthRatio = mob.getMaxHealth() > 0.0F ? mob.getHealth() / mob.getMaxHealth() : 1.0D;
        double distanceSq = target != null && target.isAlive() ? mob.distanceToSqr(target) : Double.MAX_VALUE;
        String state = resolveAutoBattleState(healthRatio, distanceSq, target != null && target.isAlive(), profile, role, combatPhase);
        // The chosen state is saved and also sets the intent below.
        data.putString(TAG_AUTO_BATTLE_STATE, state);

        executeDirectedCombatSkill(
                mob,
                target,
                profile,
                role,
                combatPhase,
                autoStateIntent(state),
                resolveAutoBattleKeywords(role, combatPhase)
        );
    }

    /**
     * Checked in order: no live target gives support, health at or below the retreat threshold
     * gives retreat, beyond the effective range gives approach, within 35% of the range with
     * health at most 60% gives pressure, otherwise support. Example: a range of 56 makes approach
     * start past 56 blocks, a squared distance of 3136.
     */
    private static String resolveAutoBattleState(double healthRatio, double distanceSq, boolean hasTarget, AiProfile profile, String role, String combatPhase) {
        if (!hasTarget) {
            return "support";
        }
        double retreatThreshold = resolveRetreatThreshold(profile, role, combatPhase);
        if (healthRatio <= retreatThreshold) {
            return "retreat";
        }
        int effectiveTargetRange = resolveTargetRange(profile, role, combatPhase);
        if (distanceSq > effectiveTargetRange * effectiveTargetRange) {
            return "approach";
        }
        if (distanceSq <= (effectiveTargetRange * 0.35D) * (effectiveTargetRange * 0.35D) && healthRatio <= 0.60D) {
            return "pressure";
        }
        return "support";
    }

    /**
     * Checks run from most to least cautious: retreat at or below the threshold; defensive up to
     * 0.12 above it (capped at 90%); execute against a target at 35% health or less or with ep at
     * most 2500; approach beyond 72% of the effective range; else pressure. Example at level 3,
     * default role, stable: retreat at 45%, defensive up to 57%, approach past 25.92 of 36 blocks.
     */
    private static CombatIntent resolvePulseIntent(Mob mob, @Nullable LivingEntity target, AiProfile profile, String role, String combatPhase) {
        if (target == null || !target.isAlive() || mob.isAlliedTo(target)) {
            return CombatIntent.SUPPORT;
        }
        double healthRatio = mob.getMaxHealth() > 0.0F ? mob.getHealth() / mob.getMaxHealth() : 1.0D;
        double targetHealthRatio = target.getMaxHealth() > 0.0F ? target.getHealth() / target.getMaxHealth() : 1.0D;
        double ep = TensuraStorages.getExistenceFrom(target).getEP();
        double distanceSq = mob.distanceToSqr(target);
        double retreatThreshold = resolveRetreatThreshold(profile, role, combatPhase);
        int effectiveTargetRange = resolveTargetRange(profile, role, combatPhase);

        if (healthRatio <= retreatThreshold) {
            return CombatIntent.RETREAT;
        }
        // Also defensive whenever the target is the mob's last attacker, whatever the health.
        if (healthRatio <= Math.min(0.90D, retreatThreshold + 0.12D) || mob.getLastHurtByMob() == target) {
            return CombatIntent.DEFENSIVE;
        }
        if (targetHealthRatio <= 0.35D || ep <= 2500.0D) {
            return CombatIntent.EXECUTE;
        }
        if (distanceSq > (effectiveTargetRange * 0.72D) * (effectiveTargetRange * 0.72D)) {
            return CombatIntent.APPROACH;
        }
        return CombatIntent.PRESSURE;
    }

    /**
     * After the retreat check, tanks, supports and any phase other than stable answer defensively;
     * otherwise the mob approaches targets beyond 14 blocks and presses closer ones.
     */
    private static CombatIntent resolveReactiveIntent(Mob mob, @Nullable LivingEntity target, AiProfile profile, String role, String combatPhase) {
        if (target == null || !target.isAlive() || mob.isAlliedTo(target)) {
            return CombatIntent.SUPPORT;
        }
        double healthRatio = mob.getMaxHealth() > 0.0F ? mob.getHealth() / mob.getMaxHealth() : 1.0D;
        if (healthRatio <= resolveRetreatThreshold(profile, role, combatPhase)) {
            return CombatIntent.RETREAT;
        }
        if ("tank".equals(role) || "support".equals(role) || !"stable".equals(combatPhase)) {
            return CombatIntent.DEFENSIVE;
        }
        return mob.distanceToSqr(target) > 14.0D * 14.0D ? CombatIntent.APPROACH : CombatIntent.PRESSURE;
    }

    private static CombatIntent autoStateIntent(String state) {
        // Unknown states, "support" among them, map to SUPPORT.
        return switch (state) {
            case "retreat" -> CombatIntent.RETREAT;
            case "pressure" -> CombatIntent.PRESSURE;
            case "approach" -> CombatIntent.APPROACH;
            default -> CombatIntent.SUPPORT;
        };
    }

    /**
     * Returns false without firing while a sentient boss is casting its signature spell, when no
     * candidate scores above zero, or when firing fails. The last skill and mode are recorded only
     * after a successful fire, which feeds the repeat penalty in scoreSkillChoice.
     */
    private static boolean executeDirectedCombatSkill(
            Mob mob,
            @Nullable LivingEntity target,
            AiProfile profile,
            String role,
            String combatPhase,
            CombatIntent intent,
            @Nullable String[] preferredKeywords
    ) {
        // Signature spells are left to the boss itself, so no directed skill starts while one is
        // being cast.
        if (mob instanceof AbstractTrNightmareSentientBossEntity bossMob && bossMob.isCastingSignatureSpell()) {
            return false;
        }
        SkillChoice choice = chooseSkillChoice(mob, target, profile, role, combatPhase, intent, preferredKeywords);
        if (choice == null) {
            return false;
        }
        if (!performSkillChoice(mob, choice)) {
            return false;
        }
        CompoundTag data = mob.getPersistentData();
        data.putString(TAG_LAST_SKILL, choice.id().toString());
        data.putInt(TAG_LAST_MODE, choice.mode());
        return true;
    }

    /**
     * Gathers at most one toggle candidate and one best-mode candidate per learned skill, skipping
     * unregistered skills, the sentient skills and any spell the boss manages itself. Only
     * positive scores survive; Stream.max keeps the earlier candidate on ties, so learned-skill
     * order breaks them. Returns null when nothing scores above zero.
     */
    @Nullable
    private static SkillChoice chooseSkillChoice(
            Mob mob,
            @Nullable LivingEntity target,
            AiProfile profile,
            String role,
            String combatPhase,
            CombatIntent intent,
            @Nullable String[] preferredKeywords
    ) {
        List<SkillChoice> choices = new ArrayList<>();
        Collection<ManasSkillInstance> learnedSkills = SkillAPI.getSkillsFrom(mob).getLearnedSkills();
        for (ManasSkillInstance instance : learnedSkills) {
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(instance.getSkill());
            if (id == null || isSentientSkill(id)) {
                continue;
            }
            if (mob instanceof AbstractTrNightmareSentientBossEntity bossMob && bossMob.managesSignatureSpell(id)) {
                continue;
            }

            SkillChoice toggleChoice = evaluateToggleChoice(mob, target, profile, role, combatPhase, intent, preferredKeywords, instance, id);
            if (toggleChoice != null) {
                choices.add(toggleChoice);
                // A support-type skill, judged by its id alone, that offered a toggle is not also
                // offered as a mode press; other toggleable skills compete in both forms.
                if (isSupportSkillKey(id.toString().toLowerCase(Locale.ROOT), "")) {
                    continue;
                }
            }

            SkillChoice modeChoice = evaluateModeChoice(mob, target, profile, role, combatPhase, intent, preferredKeywords, instance, id);
            if (modeChoice != null) {
                choices.add(modeChoice);
            }
        }

        return choices.stream()
                .filter(choice -> choice.score() > 0)
                .max(Comparator.comparingInt(SkillChoice::score))
                .orElse(null);
    }

    /**
     * Only skills that can be toggled and used and are currently off qualify. They are scored with
     * mode 0 and an empty mode id, and receive the flat toggle bonus inside scoreSkillChoice.
     */
    @Nullable
    private static SkillChoice evaluateToggleChoice(
            Mob mob,
            @Nullable LivingEntity target,
            AiProfile profile,
            String role,
            String combatPhase,
            CombatIntent intent,
            @Nullable String[] preferredKeywords,
            ManasSkillInstance instance,
            ResourceLocation id
    ) {
        ManasSkill skill = instance.getSkill();
        if (!skill.canBeToggled(instance, mob) || !skill.canInteractSkill(instance, mob) || instance.isToggled()) {
            return null;
        }
        String key = id.toString().toLowerCase(Locale.ROOT);
        int score = scoreSkillChoice(mob, target, profile, role, combatPhase, intent, preferredKeywords, instance, id, 0, "", true);
        return score > 0 ? new SkillChoice(instance, id, 0, 0, true, score) : null;
    }

    /**
     * Tries each mode, treating a skill that reports 0 modes as having one, and skips modes on
     * cooldown. Only a strictly higher score replaces the best, so the lowest-numbered mode keeps
     * a tie; a negative best is still returned and later dropped by the positive-score filter. If
     * every mode is on cooldown the result is null.
     */
    @Nullable
    private static SkillChoice evaluateModeChoice(
            Mob mob,
            @Nullable LivingEntity target,
            AiProfile profile,
            String role,
            String combatPhase,
            CombatIntent intent,
            @Nullable String[] preferredKeywords,
            ManasSkillInstance instance,
            ResourceLocation id
    ) {
        if (!instance.getSkill().canInteractSkill(instance, mob)) {
            return null;
        }
        int modes = Math.max(1, instance.getModes());
        SkillChoice best = null;
        for (int mode = 0; mode < modes; mode++) {
            if (instance.onCoolDown(mode)) {
                continue;
            }
            String modeKey = modeKey(instance, mode);
            int score = scoreSkillChoice(mob, target, profile, role, combatPhase, intent, preferredKeywords, instance, id, mode, modeKey, false);
            if (best == null || score > best.score()) {
                best = new SkillChoice(
                        instance,
                        id,
                        mode,
                        heldTicksForSkill(id.toString().toLowerCase(Locale.ROOT), modeKey, intent),
                        false,
                        score
                );
            }
        }
        return best;
    }

    /**
     * Classifies the skill by substring checks on its id and mode id, then sums the rarity,
     * keyword, intent, role, phase, mode-heuristic and preferred-mode bonuses, plus 18 for
     * toggles. With a live hostile target it adds distance and health terms and adjusts for a
     * blocked line of sight; without one it favours support and defensive skills and penalises
     * predation and melee.
     */
    private static int scoreSkillChoice(
            Mob mob,
            @Nullable LivingEntity target,
            AiProfile profile,
            String role,
            String combatPhase,
            CombatIntent intent,
            @Nullable String[] preferredKeywords,
            ManasSkillInstance instance,
            ResourceLocation id,
            int mode,
            String modeKey,
            boolean toggle
    ) {
        String key = id.toString().toLowerCase(Locale.ROOT);
        boolean mobility = isMobilitySkillKey(key, modeKey);
        boolean defensive = isDefensiveSkillKey(key, modeKey);
        boolean support = isSupportSkillKey(key, modeKey);
        boolean predation = isPredationSkillKey(key, modeKey);
        boolean ranged = isRangedSkillKey(key, modeKey);
        boolean aoe = isAoeSkillKey(key, modeKey);
        boolean melee = isMeleeSkillKey(key, modeKey);
        boolean control = isControlSkillKey(key, modeKey);

        int score = rarityBonus(instance);
        score += keywordBonus(key, modeKey, preferredKeywords);
        score += intentBonus(intent, mobility, defensive, support, predation, ranged, aoe, melee, control);
        score += roleBonus(role, mobility, defensive, support, predation, ranged, aoe, melee, control);
        score += phaseBonus(combatPhase, mobility, defensive, support, predation, ranged, aoe);
        score += modeHeuristicBonus(key, modeKey, intent);
        // No target gives an infinite distance, which preferredModeBonus treats as the farthest
        // band.
        score += preferredModeBonus(id, mode, target != null ? mob.distanceToSqr(target) : Double.MAX_VALUE);
        if (toggle) {
            score += 18;
        }

        double healthRatio = mob.getMaxHealth() > 0.0F ? mob.getHealth() / mob.getMaxHealth() : 1.0D;
        if (target != null && target.isAlive() && !mob.isAlliedTo(target)) {
            double distanceSq = mob.distanceToSqr(target);
            double targetHealthRatio = target.getMaxHealth() > 0.0F ? target.getHealth() / target.getMaxHealth() : 1.0D;
            double ep = TensuraStorages.getExistenceFrom(target).getEP();
            score += distanceBonus(distanceSq, mobility, defensive, predation, ranged, aoe, melee, control, intent);
            score += healthBonus(healthRatio, targetHealthRatio, ep, defensive, support, predation, ranged, aoe, mobility, target);
            // Without line of sight, movement skills gain most and melee loses most. Example: a
            // ranged melee-free skill behind a wall loses 8.
            if (!mob.hasLineOfSight(target)) {
                if (mobility) {
                    score += 20;
                }
                if (aoe) {
                    score += 6;
                }
                if (ranged) {
                    score -= 8;
                }
                if (melee) {
                    score -= 10;
                }
            }
        } else {
            if (support || defensive) {
                score += 16;
            }
            if (predation || melee) {
                score -= 18;
            }
        }

        CompoundTag data = mob.getPersistentData();
        String lastSkill = data.getString(TAG_LAST_SKILL);
        int lastMode = data.getInt(TAG_LAST_MODE);
        // Example: if the last fire was mode 2 of this skill, mode 2 now takes −26 and mode 0
        // takes −18, which nudges the pick toward another mode or skill.
        if (id.toString().equals(lastSkill)) {
            score -= 18;
            if (lastMode == mode) {
                score -= 8;
            }
        }

        // Level 5 and up adds 4 to any area, ranged or predation skill.
        if (profile.level().atLeast(5) && (aoe || ranged || predation)) {
            score += 4;
        }
        return score;
    }

    private static int rarityBonus(ManasSkillInstance instance) {
        // Abilities that are not Skill instances get no rarity bonus.
        if (!(instance.getSkill() instanceof Skill skill)) {
            return 0;
        }
        return switch (skill.getType()) {
            case ULTIMATE -> 30;
            case UNIQUE -> 18;
            case EXTRA -> 8;
            case RESISTANCE -> 4;
            default -> 0;
        };
    }

    /**
     * Each keyword adds 14 if the skill id contains it and another 10 if the mode id does. Example
     * with the tank list: an id containing "barrier" and "resistance" with a mode id containing
     * "barrier" earns 14 + 14 + 10 = 38. No list gives 0.
     */
    private static int keywordBonus(String key, String modeKey, @Nullable String[] preferredKeywords) {
        if (preferredKeywords == null || preferredKeywords.length == 0) {
            return 0;
        }
        int score = 0;
        for (String keyword : preferredKeywords) {
            if (key.contains(keyword)) {
                score += 14;
            }
            if (!modeKey.isBlank() && modeKey.contains(keyword)) {
                score += 10;
            }
        }
        return score;
    }

    /**
     * Adds a fixed weight for each category flag that is set, from a per-intent table. Example
     * under APPROACH: a skill that is both mobility and ranged earns 38 + 18 = 56. Under SUPPORT,
     * DEFENSIVE and RETREAT, predation and melee share one penalty, taken once even if both flags
     * are set.
     */
    private static int intentBonus(
            CombatIntent intent,
            boolean mobility,
            boolean defensive,
            boolean support,
            boolean predation,
            boolean ranged,
            boolean aoe,
            boolean melee,
            boolean control
    ) {
        return switch (intent) {
            case SUPPORT -> scoreFlags(mobility, 6) + scoreFlags(defensive, 22) + scoreFlags(support, 18)
                    + scoreFlags(ranged, 6) + scoreFlags(predation || melee, -16) + scoreFlags(aoe, -6);
            case APPROACH -> scoreFlags(mobility, 38) + scoreFlags(ranged, 18) + scoreFlags(control, 12)
                    + scoreFlags(defensive, 6) + scoreFlags(predation, -6);
            case PRESSURE -> scoreFlags(ranged, 22) + scoreFlags(aoe, 18) + scoreFlags(predation, 24)
                    + scoreFlags(melee, 12) + scoreFlags(control, 10) + scoreFlags(defensive, -8);
            case DEFENSIVE -> scoreFlags(defensive, 34) + scoreFlags(support, 20) + scoreFlags(mobility, 20)
                    + scoreFlags(ranged, 8) + scoreFlags(predation || melee, -12);
            case RETREAT -> scoreFlags(mobility, 42) + scoreFlags(defensive, 28) + scoreFlags(support, 16)
                    + scoreFlags(ranged, 10) + scoreFlags(predation || melee, -18);
            case EXECUTE -> scoreFlags(predation, 48) + scoreFlags(aoe, 18) + scoreFlags(ranged, 16)
                    + scoreFlags(melee, 12) + scoreFlags(control, 10) + scoreFlags(defensive, -14);
        };
    }

    /**
     * Unknown roles get only a small ranged and area bonus.
     */
    private static int roleBonus(
            String role,
            boolean mobility,
            boolean defensive,
            boolean support,
            boolean predation,
            boolean ranged,
            boolean aoe,
            boolean melee,
            boolean control
    ) {
        return switch (role) {
            case "tank" -> scoreFlags(defensive, 18) + scoreFlags(support, 8) + scoreFlags(aoe, 8) + scoreFlags(control, 10) + scoreFlags(mobility, -4);
            case "flyer" -> scoreFlags(mobility, 18) + scoreFlags(ranged, 14) + scoreFlags(aoe, 8) + scoreFlags(melee, -4);
            case "caster" -> scoreFlags(ranged, 18) + scoreFlags(aoe, 14) + scoreFlags(support, 6) + scoreFlags(melee, -10);
            case "support" -> scoreFlags(defensive, 18) + scoreFlags(support, 16) + scoreFlags(predation, -12);
            case "bruiser" -> scoreFlags(predation, 16) + scoreFlags(melee, 14) + scoreFlags(control, 6) + scoreFlags(mobility, 6);
            default -> scoreFlags(ranged, 4) + scoreFlags(aoe, 4);
        };
    }

    /**
     * The stable phase and unknown phases add nothing; each worse phase weighs defence, support
     * and mobility more heavily.
     */
    private static int phaseBonus(
            String combatPhase,
            boolean mobility,
            boolean defensive,
            boolean support,
            boolean predation,
            boolean ranged,
            boolean aoe
    ) {
        return switch (combatPhase) {
            case "pressured" -> scoreFlags(defensive, 8) + scoreFlags(support, 6) + scoreFlags(mobility, 4);
            case "desperate" -> scoreFlags(defensive, 14) + scoreFlags(support, 10) + scoreFlags(mobility, 8) + scoreFlags(predation, 6);
            case "crisis" -> scoreFlags(defensive, 18) + scoreFlags(support, 12) + scoreFlags(mobility, 10) + scoreFlags(aoe || ranged, 4);
            default -> 0;
        };
    }

    /**
     * Three bands on squared distance: beyond 20 blocks favours mobility and ranged and penalises
     * melee; 8 to 20 blocks favours area, ranged and control; within 8 favours predation and
     * melee, and gives movement 18 more when retreating. Example: 15 blocks is 225 squared, the
     * middle band, so a ranged area skill gets 10 + 12 = 22.
     */
    private static int distanceBonus(
            double distanceSq,
            boolean mobility,
            boolean defensive,
            boolean predation,
            boolean ranged,
            boolean aoe,
            boolean melee,
            boolean control,
            CombatIntent intent
    ) {
        if (distanceSq > 20.0D * 20.0D) {
            return scoreFlags(mobility, 18) + scoreFlags(ranged, 18) + scoreFlags(aoe, 10) + scoreFlags(melee, -20) + scoreFlags(predation, -12);
        }
        if (distanceSq > 8.0D * 8.0D) {
            return scoreFlags(ranged, 10) + scoreFlags(aoe, 12) + scoreFlags(control, 8) + scoreFlags(predation, 6);
        }
        return scoreFlags(predation, 18) + scoreFlags(melee, 14) + scoreFlags(defensive, 6) + scoreFlags(ranged, -6) + scoreFlags(intent == CombatIntent.RETREAT && mobility, 18);
    }

    /**
     * The three conditions stack. Example: a mob at 60% health facing a 300-max-health target at
     * 30% health gives a ranged skill 8 + 6 = 14 and a defensive one 12 + 4 = 16.
     */
    private static int healthBonus(
            double healthRatio,
            double targetHealthRatio,
            double ep,
            boolean defensive,
            boolean support,
            boolean predation,
            boolean ranged,
            boolean aoe,
            boolean mobility,
            LivingEntity target
    ) {
        int score = 0;
        if (healthRatio <= 0.65D) {
            score += scoreFlags(defensive, 12) + scoreFlags(support, 8) + scoreFlags(mobility, 10);
        }
        if (targetHealthRatio <= 0.35D || ep <= 2500.0D) {
            score += scoreFlags(predation, 22) + scoreFlags(ranged, 8) + scoreFlags(aoe, 8);
        }
        // Large targets, 200 or more max health or ep of at least 20000, favour area and ranged
        // skills.
        if (target.getMaxHealth() >= 200.0F || ep >= 20000.0D) {
            score += scoreFlags(aoe, 10) + scoreFlags(ranged, 6) + scoreFlags(defensive, 4);
        }
        return score;
    }

    /**
     * Looks mainly at the mode id, so toggles, scored with an empty mode id, meet only the final
     * id-based check. A predation-style mode gets 80 regardless of intent. Each word group counts
     * once, however many of its words match.
     */
    private static int modeHeuristicBonus(String key, String modeKey, CombatIntent intent) {
        int score = 0;
        if (modeKey.contains("predation") || modeKey.contains("stomach") || modeKey.contains("gourmet")) {
            score += 80;
        }
        if (modeKey.contains("barrier") || modeKey.contains("field") || modeKey.contains("wall") || modeKey.contains("resistance")
                || modeKey.contains("nullification") || modeKey.contains("shield")) {
            score += intent == CombatIntent.DEFENSIVE || intent == CombatIntent.RETREAT || intent == CombatIntent.SUPPORT ? 28 : -10;
        }
        if (modeKey.contains("storm") || modeKey.contains("circle") || modeKey.contains("rain")
                || modeKey.contains("burst") || modeKey.contains("explosion") || modeKey.contains("domain") || modeKey.contains("blizzard")) {
            score += intent == CombatIntent.PRESSURE || intent == CombatIntent.EXECUTE ? 22 : 10;
        }
        if (modeKey.contains("ray") || modeKey.contains("beam") || modeKey.contains("bullet")
                || modeKey.contains("lance") || modeKey.contains("slash") || modeKey.contains("shot") || modeKey.contains("orb")) {
            score += 18;
        }
        if (modeKey.contains("move") || modeKey.contains("motion") || modeKey.contains("warp") || modeKey.contains("teleport")) {
            score += intent == CombatIntent.APPROACH || intent == CombatIntent.RETREAT || intent == CombatIntent.DEFENSIVE ? 30 : -8;
        }
        if (modeKey.contains("heal") || modeKey.contains("regeneration")) {
            score += intent == CombatIntent.DEFENSIVE || intent == CombatIntent.RETREAT || intent == CombatIntent.SUPPORT ? 18 : -10;
        }
        if (key.contains("anti_magic") || key.contains("anti_shock")) {
            score += intent == CombatIntent.DEFENSIVE || intent == CombatIntent.RETREAT ? 0 : -8;
        }
        return score;
    }

    /**
     * Fixed mode preferences for a few known skill ids. For black lightning the distance picks the
     * mode: beyond 24 blocks mode 4 gets 26, from 12 to 24 blocks mode 3 gets 24, closer mode 2
     * gets 20, and other modes lose points. Example: 30 blocks is 900 squared, over 576, so mode 4
     * gets +26 and mode 3 +12.
     */
    private static int preferredModeBonus(ResourceLocation id, int mode, double distanceSq) {
        String key = id.toString();
        if ("tensura:black_lightning".equals(key)) {
            if (distanceSq > 24.0D * 24.0D) {
                return mode == 4 ? 26 : (mode == 3 ? 12 : -10);
            }
            if (distanceSq > 12.0D * 12.0D) {
                return mode == 3 ? 24 : (mode == 2 ? 10 : -8);
            }
            return mode == 2 ? 20 : -6;
        }
        if ("tensura:shadow_motion".equals(key)) {
            return mode == 1 ? 24 : -12;
        }
        if ("tensura:spatial_motion".equals(key)) {
            return mode == 0 ? 24 : -12;
        }
        if ("tensura:fire_storm".equals(key)) {
            // Fire storm prefers mode 1 beyond 10 blocks and mode 0 closer.
            return distanceSq > 10.0D * 10.0D ? (mode == 1 ? 18 : 4) : (mode == 0 ? 12 : 0);
        }
        if ("tensura:spatial_domination".equals(key)) {
            return mode == 0 ? 12 : 0;
        }
        return 0;
    }

    /**
     * Checks run in order, so an id containing "magic_bullet" gets 20 before the generic "bullet"
     * rule can give 16 or 24. Projectile and area ids are held 24 ticks when executing or
     * pressing, else 16. The result is how many ticks performSkillChoice holds the skill, or the
     * length handed to the boss spell caster.
     */
    private static int heldTicksForSkill(String key, String modeKey, CombatIntent intent) {
        if (containsAnyKeyword(key, "magic_bullet")) {
            return 20;
        }
        if (containsAnyKeyword(key, "flare_circle", "ice_blizzard", "storm", "rain", "circle", "shell", "ball", "lance", "bullet", "lightning", "wave", "burst", "explosion", "blizzard")) {
            return intent == CombatIntent.EXECUTE || intent == CombatIntent.PRESSURE ? 24 : 16;
        }
        if (containsAnyKeyword(key, "domination", "haki", "portal") || modeKey.contains("predation") || modeKey.contains("stomach")) {
            return 12;
        }
        return 0;
    }

    /**
     * Rechecks toggle eligibility at fire time, then switches the skill on. Boss mobs hand magic
     * with a casting time to their spell caster as a chant, and other held skills as a hold, both
     * with the chosen tick count. Everything else is pressed, held and released within this one
     * call.
     */
    private static boolean performSkillChoice(Mob mob, SkillChoice choice) {
        ManasSkillInstance instance = choice.instance();
        if (choice.toggle()) {
            ManasSkill skill = instance.getSkill();
            if (!skill.canBeToggled(instance, mob) || !skill.canInteractSkill(instance, mob) || instance.isToggled()) {
                return false;
            }
            instance.setToggled(true);
            instance.onToggleOn(mob);
            return true;
        }

        if (mob instanceof AbstractTrNightmareSentientBossEntity bossMob) {
            // Only Magic with a positive casting time is chanted; instant magic falls through to
            // the hold or press path.
            boolean castingSkill = instance.getSkill() instanceof Magic magic && magic.getCastingTime(instance, mob) > 0;
            if (castingSkill) {
                return bossMob.spellCaster().castNow(instance, choice.mode(), SentientBossSpellCaster.Kind.CHANT, choice.heldTicks());
            }
            if (choice.heldTicks() > 0) {
                return bossMob.spellCaster().castNow(instance, choice.mode(), SentientBossSpellCaster.Kind.HOLD, choice.heldTicks());
            }
        }

        instance.onPressed(mob, 0, choice.mode());
        int actualTicks = 0;
        // Held ticks count from 1; if onHeld returns false at tick 5 of 16, the release reports 4
        // completed ticks. With 0 held ticks the skill is pressed and released at once.
        for (int tick = 1; tick <= choice.heldTicks(); tick++) {
            actualTicks = tick;
            if (!instance.onHeld(mob, tick, choice.mode())) {
                actualTicks = tick - 1;
                break;
            }
        }
        // Success is reported once the skill is released, whatever the skill did with the press.
        instance.onRelease(mob, actualTicks, 0, choice.mode());
        return true;
    }

    private static boolean isSentientSkill(ResourceLocation id) {
        return SentientSkillService.SENTIENT_ID.equals(id) || SentientSkillService.SENTIENT_DISINTEGRATE_ID.equals(id);
    }

    private static String modeKey(ManasSkillInstance instance, int mode) {
        // Abilities that are not Skill instances have no mode ids, so only their skill id is
        // matched.
        if (!(instance.getSkill() instanceof Skill skill)) {
            return "";
        }
        return skill.getModeId(instance, mode).toLowerCase(Locale.ROOT);
    }

    /**
     * The classifiers are substring tests, so one skill can fall into several categories at once,
     * and each category scores separately.
     */
    private static boolean isPredationSkillKey(String key, String modeKey) {
        return containsAnyKeyword(key, "predat", "glutton", "beelz", "azathoth", "gourmet")
                || containsAnyKeyword(modeKey, "predation", "stomach", "gourmet");
    }

    private static boolean isMobilitySkillKey(String key, String modeKey) {
        return containsAnyKeyword(key, "spatial_motion", "instant_move", "shadow_motion", "warp_portal", "teleport")
                || containsAnyKeyword(modeKey, "motion", "move", "warp", "teleport");
    }

    private static boolean isDefensiveSkillKey(String key, String modeKey) {
        return containsAnyKeyword(key, "barrier", "shield", "protect", "resistance", "nullification", "mirage", "wall", "anti_magic", "anti_shock")
                || containsAnyKeyword(modeKey, "barrier", "shield", "protect", "resistance", "nullification", "wall");
    }

    private static boolean isSupportSkillKey(String key, String modeKey) {
        // Every defensive skill also counts as support.
        return isDefensiveSkillKey(key, modeKey)
                || containsAnyKeyword(key, "haki", "domination", "gravity", "telepathy", "healing", "regeneration")
                || containsAnyKeyword(modeKey, "heal", "regeneration", "domination");
    }

    private static boolean isRangedSkillKey(String key, String modeKey) {
        return containsAnyKeyword(key, "ray", "beam", "bullet", "lance", "orb", "ball", "shot", "thunder", "lightning", "wind_cutter", "water_cutter", "fire_lance")
                || containsAnyKeyword(modeKey, "ray", "beam", "bullet", "lance", "orb", "shot");
    }

    private static boolean isAoeSkillKey(String key, String modeKey) {
        return containsAnyKeyword(key, "storm", "blizzard", "rain", "circle", "field", "domain", "explosion", "burst", "wave", "mist", "megid")
                || containsAnyKeyword(modeKey, "storm", "blizzard", "rain", "circle", "field", "domain", "explosion", "burst", "wave");
    }

    private static boolean isMeleeSkillKey(String key, String modeKey) {
        return containsAnyKeyword(key, "slash", "blade", "sword", "strike", "claw", "kick", "fist")
                || containsAnyKeyword(modeKey, "slash", "blade", "strike");
    }

    private static boolean isControlSkillKey(String key, String modeKey) {
        return containsAnyKeyword(key, "prison", "jail", "burden", "crush", "bind", "thread", "domination", "seal")
                || containsAnyKeyword(modeKey, "prison", "jail", "burden", "crush", "bind", "thread", "domination");
    }

    private static boolean matchesAnyKey(String key, @Nullable String[] keywords) {
        if (keywords == null) {
            return false;
        }
        for (String keyword : keywords) {
            if (key.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private static int scoreFlags(boolean condition, int score) {
        return condition ? score : 0;
    }

    private static boolean containsAnyKeyword(String key, String... keywords) {
        for (String keyword : keywords) {
            if (key.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the mob's current live non-allied target first. Below level 4 nothing else is tried;
     * from level 4 it searches a box grown by the profile range and returns whichever match the
     * query lists first, with no sorting by distance.
     */
    public static Optional<LivingEntity> findSupportTarget(LivingEntity entity, int requestedLevel) {
        if (entity == null || entity.level().isClientSide()) {
            return Optional.empty();
        }

        AiProfile profile = profileFor(entity, requestedLevel);
        LivingEntity target = entity instanceof Mob mob ? mob.getTarget() : null;
        if (target != null && target.isAlive() && !entity.isAlliedTo(target)) {
            return Optional.of(target);
        }

        if (!profile.level().atLeast(4)) {
            return Optional.empty();
        }

        // The box is grown by the range on every side, so its corners reach farther than the range
        // itself.
        return entity.level().getEntitiesOfClass(
                LivingEntity.class,
                entity.getBoundingBox().inflate(profile.targetRange()),
                candidate -> candidate != entity && candidate.isAlive() && !entity.isAlliedTo(candidate)
        ).stream().findFirst();
    }

    /**
     * Levels 1 to 6 in ordinal order; profileFor indexes values() by level minus 1, so the
     * constants must stay in this order.
     */
    public enum AiLevel {
        LEVEL_1,
        LEVEL_2,
        LEVEL_3,
        LEVEL_4,
        LEVEL_5,
        LEVEL_6;

        public int asInt() {
            return this.ordinal() + 1;
        }

        public boolean atLeast(int level) {
            // Example: LEVEL_4.atLeast(3) is true and atLeast(5) is false.
            return this.asInt() >= level;
        }
    }

    /**
     * Tuning for one level, built only in profileFor; targetRange is in blocks and commandInterval
     * in game ticks.
     */
    public record AiProfile(
            AiLevel level,
            int targetRange,
            double retreatThreshold,
            int commandInterval,
            boolean useSubordinateCommands,
            boolean useSkillCadence,
            boolean useBurstSkills
    ) {
    }

    /**
     * The goal a skill pick should serve; intentBonus, modeHeuristicBonus and distanceBonus weight
     * skill categories by it.
     */
    private enum CombatIntent {
        SUPPORT,
        APPROACH,
        PRESSURE,
        DEFENSIVE,
        RETREAT,
        EXECUTE
    }

    /**
     * One scored candidate, either a toggle with mode 0 and no held ticks or a specific mode with
     * its held ticks; the score decides the pick.
     */
    private record SkillChoice(
            ManasSkillInstance instance,
            ResourceLocation id,
            int mode,
            int heldTicks,
            boolean toggle,
            int score
    ) {
    }
}
