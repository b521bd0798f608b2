package com.github.ixrotro.trnightmare.feature.life;

import com.github.ixrotro.trnightmare.config.mechanic.SubordinateLifeConfig;
import com.github.ixrotro.trnightmare.feature.leader.JobState;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobAssignmentHelper;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationHousing;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.registry.NightmareAttachments;

import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Everything that reacts to the world: the periodic tick, deaths of kin,
 * comrades and owners, kills, near-death damage, and jealousy over the
 * attention an owner pays to other subordinates.
 *
 * <p>Each rule reads state the simulation already produced and answers with a
 * mood change or a condition through {@link SubordinateLife#addCondition}.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LifeEvents {
    /**
     * Attention paid to one subordinate by one owner. Decays over time with a
     * configurable half-life.
     */
    private static final class Attention {
        /**
         * This is a decayed running total, not a fraction of the owner's attention.
         */
        double score;
        /**
         * The game time of the last update. A value of 0 means the pair has not been seen yet.
         */
        long time;
    }

    /**
     * Running attention scores, keyed by owner and then by subordinate. They live only in memory,
     * are never saved, and are emptied when the server stops.
     */
    private static final Map<UUID, Map<UUID, Attention>> ATTENTION = new HashMap<>();

    private LifeEvents() {
    }

    // MARK: config

    private static SubordinateLifeConfig.Triggers cfg() {
        return SubordinateLife.config().triggers;
    }

    private static float severity(final LifeData life, final Condition c) {
        final LifeData.ActiveCondition a = life.condition(c);
        return a == null ? 0F : a.severity();
    }

    // MARK: ===== per-mob cadence (called from the ticker) =====

    /**
     * Called periodically from the ticker. Owns the slow conditions:
     * homesickness, overwork, breaking down, and lovesickness left unanswered.
     */
    static void tick(final LivingEntity entity, final LifeData life, final int tickDelay) {
        final SubordinateLifeConfig.Triggers t = cfg();
        final long now = entity.level().getGameTime();
        final LifeData.Drama per = life.drama();
        final MinecraftServer server = entity.getServer();
        final UUID owner = SubordinateLife.ownerId(entity);
        final Nation nation = server == null || owner == null ? null
                : NationService.data(server).nationOf(owner);

        // --- Homesickness: only people who live somewhere have a home to miss.
        if (nation != null) {
            final boolean housed = NationHousing.isHoused(entity);
            if (housed) {
                // Once set here, this method never clears resident, even after the nation is lost.
                per.resident = true;
            } else if (per.wasHoused && LeaderJobAssignmentHelper.hasStoredJob(entity)) {
                SubordinateLife.addCondition(entity, Condition.HOMESICK, (float) t.homesickBedSeverity);
            }
            per.wasHoused = housed;

            if (per.resident && !life.beast()) {
                final boolean inside = nation.owns(entity.level().dimension(),
                        ChunkPos.asLong(entity.blockPosition()));
                if (inside) per.awayTicks = 0;
                else {
                    per.awayTicks += tickDelay;
                    if (per.awayTicks >= t.homesickAwayTicks) {
                        // The counter restarts, so homesickness is reapplied every
                        // homesickAwayTicks for as long as they stay away.
                        per.awayTicks = 0;
                        SubordinateLife.addCondition(entity, Condition.HOMESICK, (float) t.homesickAwaySeverity);
                    }
                }
            }
        } else {
            // Clearing this means that rejoining a nation does not immediately trigger
            // homesickness over a bed that was lost earlier.
            per.wasHoused = false;
            per.awayTicks = 0;
        }

        // --- Overwork.
        final boolean working = LeaderJobAssignmentHelper.hasStoredJob(entity)
                && LeaderJobAssignmentHelper.getJobState(entity) == JobState.WORKING
                && !per.sulking(now);
        if (working) {
            per.workTicks += tickDelay;
            // Beasts skip the trait and personality scaling.
            double threshold = t.overworkTicks;
            if (!life.beast()) {
                if (life.has(LifeTrait.HARDWORKING)) threshold *= 2;
                if (life.personality() == Personality.LAZY) threshold *= 0.5;
            }
            if (per.workTicks >= threshold) {
                per.workTicks = 0;
                SubordinateLife.addCondition(entity, Condition.STRESSED, (float) t.overworkSeverity);
            }
        } else {
            // Recovery runs four times as fast as buildup. For example, at a tickDelay of 20, 80
            // work ticks are removed per call.
            per.workTicks = Math.max(0, per.workTicks - tickDelay * 4);
        }

        // --- Breaking: *staying* at the bottom, not visiting it.
        if (!life.beast()) {
            if (life.mood() <= t.brokenMood) {
                per.bottomTicks += tickDelay;
                if (per.bottomTicks >= t.brokenDelayTicks) {
                    // The counter restarts, so staying at the bottom breaks them again every
                    // brokenDelayTicks. Repeat breaks only deepen at half severity.
                    per.bottomTicks = 0;
                    breakDown(entity, life);
                }
            } else {
                per.bottomTicks = 0;
            }

            // --- Lovesickness: a crush ignored for too long turns into jealousy.
            if (life.has(Condition.LOVESICK)) {
                final LifeData.Bond crush = crush(life);
                // A lastTalk ahead of the clock never counts as ignored here, but lovesickFaded
                // treats the same case as unanswered.
                if (crush != null && now >= crush.lastTalk()
                        && now - crush.lastTalk() > t.lovesickIgnoredTicks) {
                    SubordinateLife.removeCondition(entity, Condition.LOVESICK);
                    turnJealous(entity, life, (float) t.lovesickJealousSeverity);
                }
            }
        }
    }

    /** The romantic bond most recently talked to, if any. */
    @Nullable
    private static LifeData.Bond crush(final LifeData life) {
        LifeData.Bond best = null;
        for (final LifeData.Bond b : life.bonds().values()) {
            // Ties keep the first bond found, so which bond wins depends on the map's iteration
            // order.
            if (b.romance() != RomanceStage.NONE && (best == null || b.lastTalk() > best.lastTalk())) best = b;
        }
        return best;
    }

    private static void turnJealous(final LivingEntity entity, final LifeData life, final float severity) {
        // Clingy and romantic people do not let a broken heart stay quiet.
        final float boost = life.has(LifeTrait.CLINGY) || life.has(LifeTrait.ROMANTIC) ? 0.15F : 0F;
        if (SubordinateLife.addCondition(entity, Condition.JEALOUS, severity + boost)) {
            LifeConsequences.emote(entity, 2);
        }
    }

    /**
     * Lovesickness has run its course. What replaces it depends on whether the
     * feeling was answered: the subordinate either settles or turns jealous.
     */
    static void lovesickFaded(final LivingEntity entity, final LifeData life) {
        final LifeData.Bond crush = crush(life);
        // Beasts and subordinates with no romantic bond get no replacement condition.
        if (crush == null || life.beast()) return;
        final long now = entity.level().getGameTime();
        final boolean answered = now >= crush.lastTalk()
                && now - crush.lastTalk() <= cfg().lovesickIgnoredTicks;
        if (answered) {
            SubordinateLife.addCondition(entity, Condition.CONTENT, (float) cfg().lovesickContentSeverity);
            LifeConsequences.emote(entity, 0);
        } else {
            turnJealous(entity, life, (float) cfg().lovesickJealousSeverity);
        }
    }

    /**
     * Snaps them: applies {@link Condition#BROKEN} and tells the owner if online.
     */
    private static void breakDown(final LivingEntity entity, final LifeData life) {
        if (life.has(Condition.BROKEN)) {
            // Already broken; deepen it at half severity.
            SubordinateLife.addCondition(entity, Condition.BROKEN, (float) cfg().brokenSeverity * 0.5F);
            return;
        }
        // The owner is told only when the first break actually took hold.
        if (!SubordinateLife.addCondition(entity, Condition.BROKEN, (float) cfg().brokenSeverity)) return;

        final ServerPlayer owner = LifeConsequences.onlineOwner(entity);
        if (owner != null) {
            owner.sendSystemMessage(Component.translatable("trnightmare.sublife.msg.broken",
                    entity.getDisplayName()).withStyle(ChatFormatting.DARK_PURPLE));
        }
        LifeConsequences.emote(entity, 3);
    }

    /** Trauma heaped on grief is its own collapse. */
    private static void checkBroken(final LivingEntity entity, final LifeData life) {
        if (life.beast()) return;
        // A missing condition counts as 0 severity.
        if (severity(life, Condition.TRAUMATIZED) + severity(life, Condition.GRIEVING)
                >= cfg().brokenStackSeverity) breakDown(entity, life);
    }

    // MARK: ===== deaths =====

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(final LivingDeathEvent event) {
        final LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide() || !SubordinateLife.config().enabled) return;

        // A player's death is mourned by their own subordinates.
        if (dead instanceof ServerPlayer deadOwner) {
            ownerDied(deadOwner);
        } else {
            // A subordinate died: let the survivors react and drop its effect state.
            final LifeData deadLife = SubordinateLife.get(dead);
            final UUID dom = SubordinateLife.ownerId(dead);
            if (deadLife != null && dom != null) {
                fellowDied(dead, deadLife, dom);
            }
            // Effect state is dropped for every non-player death, even one without life data or an
            // owner.
            LifeEffects.forget(dead);
        }

        final Entity killer = event.getSource().getEntity();
        // Self-kills, kills by players and kills with no living source give no kill reaction.
        if (!(killer instanceof LivingEntity survivor) || killer == dead || killer instanceof Player) return;
        final LifeData life = SubordinateLife.get(survivor);
        // Killing a subordinate of the same owner is never rewarded.
        if (life == null || !SubordinateLife.qualifies(survivor) || SubordinateLife.sameOwner(survivor, dead)) return;
        killed(survivor, life, dead);
    }

    /**
     * A companion died. Those nearby, kin and close friends mourn; kinship and
     * friendship count regardless of distance.
     */
    private static void fellowDied(final LivingEntity dead, final LifeData deadLife, final UUID owner) {
        final MinecraftServer server = dead.getServer();
        if (server == null) return;
        final SubordinateLifeConfig.Triggers t = cfg();
        // The range is squared so it can be compared with distanceToSqr without a square root. For
        // example, a grief range of 16 becomes 256.
        final double range2 = t.griefRange * t.griefRange;
        final UUID deadId = dead.getUUID();

        for (final LivingEntity other : survivors(server, owner, dead)) {
            final LifeData life = SubordinateLife.get(other);
            if (life == null) continue;

            // Kinship is checked from both sides, so a link recorded on only one of the two still
            // counts.
            final boolean kin = deadId.equals(life.partner())
                    || life.parents().contains(deadId) || life.children().contains(deadId)
                    || other.getUUID().equals(deadLife.partner())
                    || deadLife.parents().contains(other.getUUID())
                    || deadLife.children().contains(other.getUUID());
            // Having *chosen* them counts the same as blood.
            final LifeData.Bond bond = life.bondIfPresent(deadId);
            final boolean friend = bond != null && bond.affection() >= t.griefBondAffection;
            // Distance is compared only within the same level, because positions in different
            // dimensions are not comparable.
            final boolean near = other.level() == dead.level() && other.distanceToSqr(dead) <= range2;
            if (!near && !kin && !friend) continue;

            if (life.beast()) {
                // Beasts do not bond; they merely notice.
                if (near) SubordinateLife.modifyMood(other, (float) t.beastGriefMood, "grief");
                continue;
            }

            // A subordinate who is only nearby gets the lighter comrade severity.
            final float severity = kin || friend ? (float) t.griefFamilySeverity
                    : (float) t.griefComradeSeverity;
            if (SubordinateLife.addCondition(other, Condition.GRIEVING, severity)) {
                LifeConsequences.emote(other, 3);
                checkBroken(other, life);
            }

            // Memory uses the friend threshold from the bond config, which is separate from
            // griefBondAffection.
            if (kin || bond != null && bond.affection() >= SubordinateLife.config().bonds.friendAffection) {
                LifeMemories.add(other, life, LifeMemories.Kind.FRIEND_DIED, dead.getDisplayName().getString(), false);
            }
        }

        // Word travels.
        LifeGossip.seed(dead, owner, LifeGossip.Kind.DEATH, dead.getDisplayName().getString(),
                deadId, "", false, false);
    }

    /**
     * The owner died. Devoted subordinates grieve; the rest nearby are shaken.
     */
    private static void ownerDied(final ServerPlayer owner) {
        final MinecraftServer server = owner.getServer();
        if (server == null) return;
        final SubordinateLifeConfig.Triggers t = cfg();
        final double range2 = t.griefRange * t.griefRange;
        // No exclusion is needed, because players are never returned as survivors.
        for (final LivingEntity other : survivors(server, owner.getUUID(), null)) {
            final LifeData life = SubordinateLife.get(other);
            if (life == null) continue;
            final LifeData.Bond bond = life.bondIfPresent(owner.getUUID());
            if (!life.beast() && bond != null && bond.stage() == RelationStage.DEVOTED) {
                if (SubordinateLife.addCondition(other, Condition.GRIEVING, (float) t.griefOwnerSeverity)) {
                    LifeConsequences.emote(other, 3);
                    checkBroken(other, life);
                }
            } else if (other.level() == owner.level() && other.distanceToSqr(owner) <= range2) {
                // Anyone nearby is unsettled by seeing the owner go down.
                SubordinateLife.modifyMood(other, life.beast() ? (float) t.beastGriefMood : -8F, "owner_down");
            }
        }
    }

    /** Every living subordinate of {@code owner}, in one pass of the world. */
    private static List<LivingEntity> survivors(final MinecraftServer server, final UUID owner,
                                                @Nullable final LivingEntity except) {
        final List<LivingEntity> out = new ArrayList<>();
        for (final ServerLevel level : server.getAllLevels()) {
            for (final Entity e : level.getAllEntities()) {
                // This scans every entity in every loaded level, once per death.
                if (!(e instanceof LivingEntity le) || le == except || !le.isAlive() || le instanceof Player) continue;
                if (!le.hasData(NightmareAttachments.SUBORDINATE_LIFE)) continue;
                if (owner.equals(SubordinateLife.ownerId(le))) out.add(le);
            }
        }
        return out;
    }

    /**
     * They killed something. Beating a stronger foe lifts beasts' mood and
     * inspires everyone else; battle-hungry subordinates count their kills.
     */
    private static void killed(final LivingEntity killer, final LifeData life, final LivingEntity dead) {
        final SubordinateLifeConfig.Triggers t = cfg();
        final double ep = EnergyHelper.getMaxEP(killer);
        final double otherEp = EnergyHelper.getMaxEP(dead);
        // A killer with zero EP would otherwise treat every foe as stronger. For example, EP 100
        // against 250 counts as superior, and because 250 is at least 200 it adds 0.2 severity.
        final boolean superior = otherEp > ep && ep > 0.0;
        if (superior) {
            if (life.beast()) {
                SubordinateLife.modifyMood(killer, 6F, "victory");
            } else {
                final float sev = (float) t.inspireVictorySeverity + (otherEp >= ep * 2.0 ? 0.2F : 0F);
                if (SubordinateLife.addCondition(killer, Condition.INSPIRED, sev)) {
                    LifeConsequences.emote(killer, 1);
                }
            }
        }

        // Kill enough, fast enough, and it stops being a taste.
        if (life.beast() || !life.has(LifeTrait.BATTLE_HUNGRY)) return;
        SubordinateLife.modifyMood(killer, 3F, "kill");
        final long now = killer.level().getGameTime();
        final LifeData.Drama per = life.drama();
        // A new window opens when there was none (-1), when the clock is behind the window start,
        // or when the window has expired. The window is measured from its first kill; it does not
        // slide.
        if (per.killWindow < 0L || now < per.killWindow || now - per.killWindow > t.killWindowTicks) {
            per.killWindow = now;
            per.kills = 0;
        }
        per.kills++;
        if (per.kills >= t.obsessionKills) {
            per.kills = 0;
            // Resetting to -1 makes the next kill open a fresh window.
            per.killWindow = -1L;
            SubordinateLife.addCondition(killer, Condition.OBSESSED, (float) t.obsessionKillSeverity);
        }
    }

    // MARK: ===== the near-death they lived through =====

    @SubscribeEvent
    public static void onDamage(final LivingDamageEvent.Post event) {
        final LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) return;
        // Hits that were fully absorbed or reduced to nothing cause no trauma, flight or berserk.
        if (event.getNewDamage() <= 0F) return;
        final LifeData life = SubordinateLife.get(entity);
        if (life == null || !SubordinateLife.qualifies(entity)) return;

        final DamageSource source = event.getSource();
        trauma(entity, life, source, event.getNewDamage());
        LifeEffects.maybeFlee(entity, life, source.getEntity());
        LifeConsequences.maybeBerserk(entity, life);
    }

    /**
     * Trauma is rolled for rather than guaranteed: a cornered brave man and a
     * cornered coward do not come out of the same fight.
     */
    private static void trauma(final LivingEntity entity, final LifeData life,
                               final DamageSource source, final float dealt) {
        final SubordinateLifeConfig.Triggers t = cfg();
        final long now = entity.level().getGameTime();
        final LifeData.Drama per = life.drama();
        // A lastTrauma of -1 means no roll has been made yet. If the clock is behind lastTrauma,
        // the cooldown is ignored rather than blocking rolls indefinitely.
        if (per.lastTrauma >= 0L && now >= per.lastTrauma && now - per.lastTrauma < t.traumaCooldownTicks) return;

        // This floor keeps a zero max health from making every share threshold zero.
        final float max = Math.max(1F, entity.getMaxHealth());
        // A killing blow is not near-death, because they must survive it. For example, with 40 max
        // health and a share of 0.25, health must end between 0 and 10.
        final boolean nearDeath = entity.isAlive() && entity.getHealth() > 0F
                && entity.getHealth() < max * t.traumaHealthShare;

        final Entity attacker = source.getEntity();
        final boolean leveled = attacker != null && attacker.getType().is(Tags.EntityTypes.BOSSES);
        // A big hit only counts when it comes from an explosion or a boss.
        final boolean bigHit = dealt >= max * t.traumaHugeHitShare
                && (source.is(DamageTypeTags.IS_EXPLOSION) || leveled);
        if (!nearDeath && !bigHit) return;

        // Whichever route gave the bigger roll wins.
        double chance = Math.max(bigHit ? t.traumaHugeHitChance : 0.0,
                nearDeath ? t.traumaNearDeathChance : 0.0);
        if (!life.beast()) {
            if (life.personality() == Personality.COWARDLY) chance *= t.traumaCowardlyScale;
            if (life.personality() == Personality.STOIC) chance *= t.traumaStoicScale;
            if (life.has(LifeTrait.COWARD)) chance *= t.traumaCowardScale;
            if (life.has(LifeTrait.BRAVE)) chance *= t.traumaBraveScale;
            if (life.has(LifeTrait.BATTLE_HUNGRY)) chance *= t.traumaBattleHungryScale;
        }

        // One roll per cooldown: a miss does not come up again two ticks later.
        per.lastTrauma = now;
        // nextDouble is in [0, 1), so a chance of 1 or more always hits and a chance of 0 or less
        // never does.
        if (entity.getRandom().nextDouble() >= chance) return;

        // Surviving both routes at once adds 0.2 to the base severity.
        final float sev = (float) t.traumaSeverity + (bigHit && nearDeath ? 0.2F : 0F);
        if (SubordinateLife.addCondition(entity, Condition.TRAUMATIZED, sev)) {
            LifeConsequences.emote(entity, 3);
            checkBroken(entity, life);
        }
    }

    // MARK: ===== attention — this mod's own jealousy =====

    /**
     * A talk just happened. Award inspiration for praise, and tally the attention
     * the owner paid, making attached subordinates nearby jealous when one of
     * them gets far more than they do.
     */
    static void afterTalk(final ServerPlayer owner, final LivingEntity target, final LifeData life,
                          final LifeTalk.Outcome outcome) {
        final SubordinateLifeConfig.Triggers t = cfg();
        // Praise can inspire even a subordinate the talking player does not own. The ownership
        // check comes only afterwards.
        if (outcome.action() == TalkAction.PRAISE && outcome.success() && !life.beast()
                && life.mood() >= t.inspirePraiseMood
                && target.getRandom().nextDouble() < t.inspirePraiseChance) {
            SubordinateLife.addCondition(target, Condition.INSPIRED, (float) t.inspirePraiseSeverity);
        }

        // Jealousy only ever burns people who also belong to this player.
        if (!owner.getUUID().equals(SubordinateLife.ownerId(target))) return;

        // Actions not listed here weigh 1.0.
        final double weight = switch (outcome.action()) {
            case GIFT -> 1.5;
            case PRAISE -> 1.5;
            case HUG -> 1.2;
            case FLIRT -> 1.2;
            case ASK -> 0.5;
            case DISMISS -> 0.5;
            default -> 1.0;
        };
        final long now = target.level().getGameTime();
        // This is the target's decayed running total after this talk's weight is added, not a
        // fraction.
        final double share = attend(owner.getUUID(), target.getUUID(), weight, now);
        // Below this floor, there is no favourite gossip and no jealousy check.
        if (share < t.jealousMinAttention) return;

        // Word gets around about who the owner favours.
        if (!life.beast()) {
            LifeGossip.seed(target, owner.getUUID(), LifeGossip.Kind.FAVOURITE,
                    target.getDisplayName().getString(), target.getUUID(), owner.getName().getString(),
                    false, true);
        }

        // Who was *not* given the attention this action went to. Range-bounded:
        // a subordinate on the other side of the world is not currently being ignored.
        final List<LivingEntity> others = target.level().getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(t.jealousWitnessRange),
                o -> o != target && o.isAlive() && !(o instanceof Player)
                        && SubordinateLife.sameOwner(target, o));
        for (final LivingEntity other : others) {
            final LifeData their = SubordinateLife.get(other);
            if (their == null || their.beast()) continue;
            final LifeData.Bond theirs = their.bondIfPresent(owner.getUUID());
            // Only the attached burn for attention.
            final boolean attached = their.has(LifeTrait.CLINGY) || their.has(LifeTrait.ROMANTIC)
                    || (theirs != null && theirs.romance() != RomanceStage.NONE);
            if (!attached) continue;
            // Adding 0 reads their decayed score. It also stamps the current time, so later decay
            // counts only from this point.
            final double theirShare = attend(owner.getUUID(), other.getUUID(), 0D, now);
            // Their score is floored at 1, so someone with almost no attention is not compared
            // against a near-zero divisor. For example, a share of 6 against a rival score of 0.3
            // gives a ratio of 6 / 1 = 6, not 20.
            if (share / Math.max(1D, theirShare) >= t.jealousRatio
                    && other.getRandom().nextDouble() < t.jealousChance) {
                turnJealous(other, their, (float) t.jealousSeverity);
            }
        }
    }

    /** Add to the running score, half-life-decayed since last seen. Returns the new total. */
    private static double attend(final UUID owner, final UUID target, final double add, final long now) {
        final Attention a = ATTENTION.computeIfAbsent(owner, x -> new HashMap<>())
                .computeIfAbsent(target, x -> new Attention());
        // The first call for a pair leaves time at 0, so there is nothing to decay yet. If the
        // game clock is behind the stored time, decay is skipped and the score is kept as it was.
        if (a.time > 0L && now >= a.time) {
            // This floor keeps a zero or negative half-life from dividing by zero or turning decay
            // into growth.
            final double half = Math.max(1, cfg().attentionHalfLifeTicks);
            // Exponential decay by elapsed half-lives. For example, with a half-life of 1200
            // ticks, a score of 4 last touched 2400 ticks ago falls to 4 × 0.25 = 1 before the new
            // weight is added.
            a.score *= Math.pow(0.5D, (now - a.time) / half);
        }
        a.time = now;
        a.score += add;
        return a.score;
    }

    // MARK: ===== other triggers, called from where the event already happened =====

    /**
     * The nation is celebrating something: lifts mood and inspires.
     */
    public static void festival(final LivingEntity entity) {
        // Beasts are not excluded, so they also get the mood lift and the inspiration.
        final LifeData life = SubordinateLife.get(entity);
        if (life == null || !SubordinateLife.qualifies(entity)) return;
        SubordinateLife.modifyMood(entity, (float) cfg().festivalMood, "festival");
        if (SubordinateLife.addCondition(entity, Condition.INSPIRED, (float) cfg().inspireFestivalSeverity)) {
            LifeConsequences.emote(entity, 1);
        }
    }

    /** The subordinate studied something; an academy inspires. */
    public static void studied(final LivingEntity entity, final boolean academy) {
        final LifeData life = SubordinateLife.get(entity);
        if (life == null || life.beast() || !SubordinateLife.qualifies(entity)) return;
        if (academy) {
            SubordinateLife.addCondition(entity, Condition.INSPIRED, (float) cfg().inspireAcademySeverity);
        }
        // A bookworm occasionally becomes obsessed with the work.
        if (life.has(LifeTrait.BOOKWORM) && entity.getRandom().nextDouble() < cfg().obsessionStudyChance) {
            SubordinateLife.addCondition(entity, Condition.OBSESSED, (float) cfg().obsessionStudySeverity);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent event) {
        ATTENTION.clear();
    }
}
