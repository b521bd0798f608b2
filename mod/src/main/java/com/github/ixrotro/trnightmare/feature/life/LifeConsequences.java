/*
 * Decides and carries out what a subordinate does when its mood, its conditions and its bond with
 * its owner turn bad or good. `refuses` is checked once per order and rolls against
 * `refusalChance`. `tick` runs once per mechanic step. It clears expired timers, may start a sulk,
 * may turn a berserk mob on an ally, and advances the desertion countdown, which ends in `desert`
 * or `betray`. `maybeBerserk`, `breakthrough` and `considerReturn` (after a talk) are separate
 * entry points. All of them share the per-entity `LifeData.Drama` record, which holds game-time
 * deadlines with -1 meaning unset, the countdown ticks and stage, the deserted owner and the
 * betrayal flag. `states` reads that record back for display.
 */
package com.github.ixrotro.trnightmare.feature.life;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraEntityTypeTags;
import com.github.ixrotro.trnightmare.config.mechanic.SubordinateLifeConfig;
import com.github.ixrotro.trnightmare.entity.ogre.AbstractOgreEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.AbstractConstructEntity;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobAssignmentHelper;
import com.github.ixrotro.trnightmare.feature.leader.WorkingConditions;
import com.github.ixrotro.trnightmare.network.play2client.LifeEmoteFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

/**
 * The consequences of a subordinate's mood and its bond with its owner:
 * refusing orders, sulking, berserk rages, a warned desertion countdown that
 * ends in desertion or betrayal, a deserter's possible return, and
 * breakthroughs for inspired, well-bonded subordinates.
 *
 * <p>Boss-tagged mobs ({@link Tags.EntityTypes#BOSSES}) and Tensura's
 * {@code NO_MIND_CONTROL} tag are never eligible for betrayal. Constructs
 * and players never desert.</p>
 */
public final class LifeConsequences {

    /**
     * Distance in blocks by which the mob's bounding box is grown on every side when `strikeAlly`
     * searches for same-owner targets.
     */
    private static final double ALLY_RANGE = 8.0;

    private LifeConsequences() {
    }

    /**
     * Reads the live config on every call, so a changed setting takes effect at the next check
     * without any cached copy.
     */
    private static SubordinateLifeConfig.Consequences cfg() {
        return SubordinateLife.config().consequences;
    }

    /** Sends an emote effect for the entity to clients. */
    static void emote(final LivingEntity entity, final int kind) {
        LifeEmoteFxPacket.send(entity, kind);
    }

    /**
     * Returns 0 for an absent condition, so callers can multiply severities by their weights
     * without null checks.
     */
    private static float severity(final LifeData data, final Condition condition) {
        final LifeData.ActiveCondition active = data.condition(condition);
        return active == null ? 0F : active.severity();
    }

    /** The permanent owner when they are online, else null. */
    @Nullable
    static ServerPlayer onlineOwner(final LivingEntity entity) {
        // Null when the entity has no owner id, when there is no server (for example on the
        // client), or when the owner is not in the player list, meaning offline.
        final UUID id = SubordinateLife.ownerId(entity);
        final MinecraftServer server = entity.getServer();
        return id == null || server == null
                ? null : server.getPlayerList().getPlayer(id);
    }

    /** The permanent owner's bond record, if there is an owner. */
    @Nullable
    private static LifeData.Bond ownerBond(final LivingEntity entity) {
        // Null both when there is no owner and when `SubordinateLife.bond` has no record for that
        // owner.
        final UUID id = SubordinateLife.ownerId(entity);
        return id == null ? null : SubordinateLife.bond(entity, id);
    }

    /**
     * The gate every consequence shares: the mechanic is on and the mob is
     * not a beast ({@link LifeData#beast}).
     */
    private static boolean heavy(final LivingEntity entity, final LifeData data) {
        return SubordinateLife.config().enabled && !data.beast();
    }

    /**
     * Used only by `betrayalEligible`: boss and no-mind-control mobs can still desert but never
     * betray.
     */
    private static boolean shielded(final LivingEntity entity) {
        return entity.getType().is(Tags.EntityTypes.BOSSES)
                || entity.getType().is(TensuraEntityTypeTags.NO_MIND_CONTROL);
    }

    // === Refusal ===========================================================

    /**
     * The chance this subordinate refuses the next order. Zero when the
     * mechanic does not apply; climbs with a bad mood, low respect for the
     * owner, a hostile or wary bond and the Stressed/Broken conditions.
     * PROUD/HOT_HEADED/LAZY scale it by the defiant factor; LOYAL or a
     * DEVOTED bond by the loyal factor.
     */
    public static float refusalChance(final LivingEntity entity, final LifeData data) {
        // Worked example, with a mood weight of 0.4, a respect weight of 0.5 and 0.1 for WARY:
        // mood -50 adds 0.2 and respect -20 adds 0.1. WARY brings the sum to 0.4, and a defiant
        // scale of 1.5 makes it 0.6. A maximum of 0.5 then clamps it to 0.5.
        if (!heavy(entity, data) || !cfg().refusalEnabled) {
            return 0F;
        }
        final SubordinateLifeConfig.Consequences consequences = cfg();
        double chance = 0D;
        // Only a negative mood counts. A good mood never lowers the chance below what the other
        // terms give.
        if (data.mood() < 0F) {
            chance += (-data.mood() / 100.0) * consequences.refusalMoodWeight;
        }
        final LifeData.Bond bond = ownerBond(entity);
        // A missing bond counts as ACQUAINTANCE, which adds no stage term and does not trigger the
        // loyal scale.
        final RelationStage stage = bond == null
                ? RelationStage.ACQUAINTANCE : bond.stage();
        if (bond != null && bond.respect() < 0F) {
            chance += (-bond.respect() / 100.0) * consequences.refusalRespectWeight;
        }
        if (stage == RelationStage.HOSTILE) {
            chance += consequences.refusalHostile;
        } else if (stage == RelationStage.WARY) {
            chance += consequences.refusalWary;
        }
        // Each condition contributes its severity times its weight, so a mild condition adds only
        // part of the configured amount.
        chance += severity(data, Condition.STRESSED) * consequences.refusalStressed;
        chance += severity(data, Condition.BROKEN) * consequences.refusalBroken;
        final Personality personality = data.personality();
        // The two scales are independent: a PROUD subordinate with a DEVOTED bond is multiplied by
        // both factors.
        if (personality == Personality.PROUD || personality == Personality.HOT_HEADED
                || personality == Personality.LAZY) {
            chance *= consequences.refusalDefiantScale;
        }
        if (personality == Personality.LOYAL || stage == RelationStage.DEVOTED) {
            chance *= consequences.refusalLoyalScale;
        }
        // The clamp runs after scaling, so the defiant factor cannot push the result past
        // `refusalMaximum`, and negative sums end at 0.
        return (float) Mth.clamp(chance, 0D, consequences.refusalMaximum);
    }

    /**
     * True while the subordinate is sulking, berserk or resting, i.e. not
     * available for ordinary combat duty.
     */
    public static boolean striking(final LivingEntity entity) {
        // Sulk and berserk timers count only while their features are enabled, so a leftover
        // deadline is ignored when a feature is switched off. Resting counts whatever those
        // toggles say.
        final LifeData data = SubordinateLife.get(entity);
        if (data == null || !heavy(entity, data)) {
            return false;
        }
        final long now = entity.level().getGameTime();
        return (cfg().sulkEnabled && data.drama().sulking(now))
                || (cfg().berserkEnabled && data.drama().berserk(now))
                || LifeRequests.resting(entity);
    }

    /**
     * Should this subordinate refuse the order being offered right now?
     * Rolled per order, so a borderline subordinate says no to some orders
     * and yes to others. A refusal does not change mood or bond.
     *
     * @param commander who gave the order, when known; falls back to the
     *                  permanent owner for the line
     */
    public static boolean refuses(final LivingEntity entity,
            @Nullable final ServerPlayer commander) {
        final LifeData data = SubordinateLife.get(entity);
        // Refusals are decided only on the server, so the random roll and the chat lines happen
        // once.
        if (data == null || !heavy(entity, data) || entity.level().isClientSide()) {
            return false;
        }
        // The line and message go to whoever gave the order. When that is unknown they go to the
        // online owner, or to nobody if both are null.
        final ServerPlayer listener = commander != null
                ? commander : onlineOwner(entity);
        // Rage and sulks refuse without rolling.
        final long now = entity.level().getGameTime();
        final LifeData.Drama drama = data.drama();
        // Berserk is checked before sulking, so a mob in both states gives the berserk line.
        if (cfg().berserkEnabled && drama.berserk(now)) {
            LifeLines.say(entity, data, "berserk_ignore", listener,
                    ChatFormatting.RED, false);
            emote(entity, 2);
            return true;
        }
        if (cfg().sulkEnabled && drama.sulking(now)) {
            LifeLines.say(entity, data, "sulk", listener,
                    ChatFormatting.GRAY, false);
            emote(entity, 3);
            return true;
        }
        final float chance = refusalChance(entity, data);
        // `nextFloat` lies in [0, 1), so a chance of 0.3 refuses about three orders in ten. The
        // chance is recomputed on every call.
        if (chance <= 0F || entity.getRandom().nextFloat() >= chance) {
            return false;
        }
        LifeLines.say(entity, data, "refuse", listener, ChatFormatting.GOLD, false);
        // The `true` flag shows the message on the action bar rather than in chat.
        if (listener != null) {
            listener.displayClientMessage(Component.translatable(
                    "trnightmare.sublife.msg.refused", entity.getDisplayName())
                    .withStyle(ChatFormatting.GOLD), true);
        }
        emote(entity, 2);
        // Returns true so the caller drops the order. No mood or bond value is touched here.
        SubordinateLife.fireConsequence(entity, data, "refuse");
        return true;
    }

    // === The drama tick ====================================================

    /** One mechanic step of every consequence stage. */
    static void tick(final LivingEntity entity, final LifeData data, final int ticks) {
        // `ticks` is how many game ticks this step stands for. The sulk roll and the desertion
        // countdown both scale by it.
        final long now = entity.level().getGameTime();
        final LifeData.Drama drama = data.drama();

        // Expired rages and sulks are cleared.
        if (drama.berserkUntil >= 0 && now >= drama.berserkUntil) {
            drama.berserkUntil = -1L;
        }
        if (drama.sulkUntil >= 0 && now >= drama.sulkUntil) {
            drama.sulkUntil = -1L;
        }

        if (!heavy(entity, data)) {
            return;
        }
        final ServerPlayer owner = onlineOwner(entity);
        sulk(entity, data, owner, now, ticks);
        // While a rage lasts, each step has a 35% chance to pick a new ally target, on top of the
        // strike made when the rage began.
        if (cfg().berserkEnabled && cfg().berserkHitsAllies && drama.berserk(now)
                && entity.getRandom().nextFloat() < 0.35F) {
            // Already berserk: now and then it turns on an ally too.
            strikeAlly(entity);
        }
        desertion(entity, data, owner, ticks);
    }

    /**
     * Starts a sulk by chance, weighted by the Stressed and Broken severities. It returns at once
     * if sulking is off, a sulk is already running, or the cooldown has not passed; a `sulkReady`
     * of -1 means no cooldown.
     */
    private static void sulk(final LivingEntity entity, final LifeData data,
            @Nullable final ServerPlayer owner, final long now, final int ticks) {
        final SubordinateLifeConfig.Consequences consequences = cfg();
        final LifeData.Drama drama = data.drama();
        if (!consequences.sulkEnabled || drama.sulking(now)
                || (drama.sulkReady >= 0 && now < drama.sulkReady)) {
            return;
        }
        // The configured values are daily rates.
        final double rate = severity(data, Condition.STRESSED)
                * consequences.sulkStressedDaily
                + severity(data, Condition.BROKEN) * consequences.sulkBrokenDaily;
        // The daily rate is turned into a per-step chance over a 24000-tick day. A rate of 0.5
        // over a 100-tick step gives 0.5 × 100 / 24000 ≈ 0.0021.
        if (rate <= 0D || entity.getRandom().nextDouble() >= rate * ticks / 24000.0) {
            return;
        }
        // A sulk lasts at least 20 ticks. The cooldown starts counting only from the sulk's end,
        // never from its start.
        drama.sulkUntil = now + Math.max(20, consequences.sulkTicks);
        drama.sulkReady = drama.sulkUntil + Math.max(0, consequences.sulkCooldownTicks);
        // Stopping navigation makes the sulk visible at once instead of finishing the current
        // path.
        if (entity instanceof Mob mob) {
            mob.getNavigation().stop();
        }
        LifeLines.say(entity, data, "sulk", owner, ChatFormatting.GRAY, true);
        if (owner != null) {
            owner.displayClientMessage(Component.translatable(
                    "trnightmare.sublife.msg.sulking", entity.getDisplayName())
                    .withStyle(ChatFormatting.YELLOW), true);
        }
        emote(entity, 3);
        SubordinateLife.fireConsequence(entity, data, "sulk");
    }

    /** Constructs and players never desert. */
    private static boolean canDesert(final LivingEntity entity) {
        return !(entity instanceof AbstractConstructEntity)
                && !(entity instanceof Player);
    }

    // === Desertion =========================================================

    private static void desertion(final LivingEntity entity, final LifeData data,
            @Nullable final ServerPlayer owner, final int ticks) {
        final SubordinateLifeConfig.Consequences consequences = cfg();
        final LifeData.Drama drama = data.drama();
        // When desertion is off or impossible, the countdown is wiped on every step, so turning it
        // back on starts from zero.
        if (!consequences.desertionEnabled || !canDesert(entity)) {
            drama.desertTicks = 0;
            drama.desertStage = 0;
            return;
        }
        // This returns before any field changes, so ticks and stage are kept as they are until the
        // owner logs back in.
        if (owner == null) {
            // The countdown pauses while the owner is offline.
            return;
        }
        final LifeData.Bond bond = SubordinateLife.bond(entity, owner);
        final RelationStage stage = bond == null ? RelationStage.ACQUAINTANCE : bond.stage();
        // All three must hold: a HOSTILE bond with the online owner, mood at or below
        // `desertMood`, and a personality other than LOYAL.
        final boolean stewing = stage == RelationStage.HOSTILE
                && data.mood() <= consequences.desertMood
                // A loyal subordinate never starts the countdown.
                && data.personality() != Personality.LOYAL;
        if (!stewing) {
            // The countdown walks back at twice the rate it builds up.
            drama.desertTicks = Math.max(0, drama.desertTicks - ticks * 2);
            // The calm message fires once, when a warned subordinate falls below half the warn
            // threshold (under 3000 if the warn threshold is 6000). It resets even a final-stage
            // warning straight to 0.
            if (drama.desertStage > 0
                    && drama.desertTicks < consequences.desertWarnTicks / 2) {
                drama.desertStage = 0;
                LifeLines.say(entity, data, "calmed", owner, ChatFormatting.GRAY, true);
                owner.sendSystemMessage(Component.translatable(
                        "trnightmare.sublife.msg.desert_calmed", entity.getDisplayName())
                        .withStyle(ChatFormatting.GREEN));
            }
            return;
        }
        // The count grows only on steps where every stewing condition holds. An offline owner
        // freezes it, and any other step walks it back.
        drama.desertTicks += ticks;
        // Eligibility is rechecked every step, so the wording of each warning follows the current
        // personality and conditions.
        final boolean betrayer = betrayalEligible(entity, data, stage);
        // Each warning step returns early. If one large step passes both thresholds, the final
        // stage still waits for the next step, and leaving waits one more.
        if (drama.desertStage < 1 && drama.desertTicks >= consequences.desertWarnTicks) {
            drama.desertStage = 1;
            LifeLines.say(entity, data, betrayer ? "betray_warn" : "desert_warn",
                    owner, ChatFormatting.GOLD, true);
            owner.sendSystemMessage(Component.translatable(betrayer
                    ? "trnightmare.sublife.msg.betray_warn"
                    : "trnightmare.sublife.msg.desert_warn",
                    entity.getDisplayName()).withStyle(ChatFormatting.YELLOW));
            emote(entity, 2);
            SubordinateLife.fireConsequence(entity, data, "desert_warn");
            return;
        } else if (drama.desertStage < 2 && drama.desertTicks >= consequences.desertFinalTicks) {
            drama.desertStage = 2;
            LifeLines.say(entity, data, betrayer ? "betray_warn" : "desert_final",
                    owner, ChatFormatting.RED, true);
            owner.sendSystemMessage(Component.translatable(betrayer
                    ? "trnightmare.sublife.msg.betray_final"
                    : "trnightmare.sublife.msg.desert_final",
                    entity.getDisplayName()).withStyle(ChatFormatting.GOLD));
            emote(entity, 2);
            SubordinateLife.fireConsequence(entity, data, "desert_final");
            return;
        }

        // Leaving needs stage 2 from an earlier step plus `desertLeaveTicks`. Once reached, the
        // outcome is rolled again on every step until `release` resets the stage.
        if (drama.desertStage >= 2
                && drama.desertTicks >= consequences.desertLeaveTicks) {
            // Distances are compared squared to avoid a square root. A range of 16 blocks is
            // compared against 256.
            final boolean close = owner.level() == entity.level()
                    && owner.distanceToSqr(entity)
                            <= consequences.betrayalRange * consequences.betrayalRange;
            // Creative or spectator owners, a distant owner, or a failed roll turn an eligible
            // betrayer into a plain deserter.
            if (betrayer && close && !owner.isCreative() && !owner.isSpectator()
                    && entity.getRandom().nextFloat() < consequences.betrayalChance) {
                betray(entity, data, owner);
            } else {
                desert(entity, data, owner);
            }
        }
    }

    /** Whether the countdown ends in betrayal rather than quiet desertion. */
    private static boolean betrayalEligible(final LivingEntity entity,
            final LifeData data, final RelationStage stage) {
        // Only HOSTILE mobs that are not shielded qualify. Entities that are not a `Mob` cannot
        // take a target, so they never betray.
        if (!cfg().betrayalEnabled || stage != RelationStage.HOSTILE
                || shielded(entity) || !(entity instanceof Mob)) {
            return false;
        }
        final Personality personality = data.personality();
        if (personality != Personality.SCHEMING && personality != Personality.PROUD) {
            return false;
        }
        // With SCHEMING or PROUD, either Broken or Jealous is enough.
        return data.has(Condition.BROKEN) || data.has(Condition.JEALOUS);
    }

    /** Cut every tie short of the bookkeeping record itself. */
    private static void release(final LivingEntity entity, final LifeData data,
            final UUID owner) {
        // Shared by desertion and betrayal. It leaves the `LifeData` in place, so the mob keeps
        // its history and can still be judged by `considerReturn` and `states`.
        if (LeaderJobAssignmentHelper.hasStoredJob(entity)) {
            LeaderJobAssignmentHelper.clearJob(entity);
        }
        if (entity instanceof Mob mob) {
            SubordinateHelper.setWander(mob);
            SubordinateHelper.removeTarget(mob);
            // An ownerless mob could otherwise despawn, which would lose the deserter record
            // before any return.
            mob.setPersistenceRequired();
        }
        final IExistence existence = TensuraStorages.getExistenceFrom(entity);
        boolean wasTemporary = false;
        if (existence != null) {
            // True only when the mob had a temporary owner and no permanent one. `considerReturn`
            // reads it back from `drama.temporary` to restore the same kind of ownership.
            wasTemporary = existence.getPermanentOwner() == null
                    && existence.getTemporaryOwner() != null;
            existence.setPermanentOwner(null);
            existence.setTemporaryOwner(null);
            existence.markDirty();
        }
        if (entity instanceof TamableAnimal tamable) {
            tamable.setOwnerUUID(null);
            tamable.setTame(false, true);
        }
        // The drama timers are cleared so an old rage or sulk does not carry over into the free
        // mob's life. `deserterOf` and `betrayed` are left for the caller to set.
        final LifeData.Drama drama = data.drama();
        drama.desertTicks = 0;
        drama.desertStage = 0;
        drama.sulkUntil = -1L;
        drama.berserkUntil = -1L;
        drama.temporary = wasTemporary;
        LifeEffects.clearCombat(entity);
        LifeEffects.forget(entity);
        // The owner's cached working conditions are dropped, since one of their subordinates is
        // gone.
        WorkingConditions.invalidate(owner);
    }

    private static void desert(final LivingEntity entity, final LifeData data,
            final ServerPlayer owner) {
        // The line is spoken before `release`, while the owner is still attached.
        LifeLines.say(entity, data, "desert_leave", owner, ChatFormatting.RED, true);
        release(entity, data, owner.getUUID());
        // Set after `release` on purpose: it is what `considerReturn` and the DESERTER state look
        // for.
        data.drama().deserterOf = owner.getUUID();
        // A single push away from the owner rather than a chase.
        if (entity instanceof PathfinderMob mob) {
            // Searches up to 24 blocks horizontally and 8 vertically for a spot away from the
            // owner. A null result means no spot was found, and the mob simply stays where it is.
            final Vec3 away = DefaultRandomPos.getPosAway(mob, 24, 8, owner.position());
            if (away != null) {
                mob.getNavigation().moveTo(away.x, away.y, away.z, 1.1);
            }
        }
        owner.sendSystemMessage(Component.translatable(
                "trnightmare.sublife.msg.deserted", entity.getDisplayName())
                .withStyle(ChatFormatting.RED));
        // Seeded so that other subordinates hear of the desertion.
        LifeGossip.seed(entity, owner.getUUID(), LifeGossip.Kind.DESERT,
                entity.getDisplayName().getString(), entity.getUUID(),
                owner.getName().getString(), false, true);
        emote(entity, 2);
        SubordinateLife.fireConsequence(entity, data, "desert");
    }

    private static void betray(final LivingEntity entity, final LifeData data,
            final ServerPlayer owner) {
        LifeLines.say(entity, data, "betray", owner, ChatFormatting.DARK_RED, true);
        release(entity, data, owner.getUUID());
        // `betrayed` permanently blocks `considerReturn`, and clearing `deserterOf` keeps the mob
        // out of the DESERTER state.
        data.drama().betrayed = true;
        data.drama().deserterOf = null;
        if (entity instanceof Mob mob) {
            // This target is set after `release`, which removes the old target. In the other order
            // it would be wiped at once.
            mob.setTarget(owner);
        }
        owner.sendSystemMessage(Component.translatable(
                "trnightmare.sublife.msg.betrayed", entity.getDisplayName())
                .withStyle(ChatFormatting.DARK_RED));
        // Gossip about a betrayal uses the same DESERT kind as plain desertion.
        LifeGossip.seed(entity, owner.getUUID(), LifeGossip.Kind.DESERT,
                entity.getDisplayName().getString(), entity.getUUID(),
                owner.getName().getString(), false, true);
        emote(entity, 2);
        entity.level().playSound(null, entity.blockPosition(),
                SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE, 0.6F, 1.4F);
        SubordinateLife.fireConsequence(entity, data, "betray");
    }

    /**
     * After a successful conversation, a deserter (never a betrayer) that is
     * still ownerless may rejoin the player it left. The chance grows with a
     * loved gift and a good mood; on rejoining, ownership is restored, the
     * affection is raised to just above "wary" and the mood to the rejoin
     * minimum.
     */
    static void considerReturn(final ServerPlayer player, final LivingEntity entity,
            final LifeData data, final LifeTalk.Outcome outcome) {
        final LifeData.Drama drama = data.drama();
        // Only the player it deserted, and only after a successful conversation. A betrayer never
        // qualifies.
        if (drama.deserterOf == null || !drama.deserterOf.equals(player.getUUID())
                || drama.betrayed || !outcome.success()) {
            return;
        }
        // If anyone has claimed the mob since it left, it stays with them.
        if (SubordinateLife.ownerId(entity) != null) {
            return;
        }
        // The check reads as "no bond, or a HOSTILE bond without a LOVED gift"; `&&` binds tighter
        // than `||`.
        final LifeData.Bond bond = SubordinateLife.bond(entity, player);
        // A hostile deserter only comes back for a loved gift.
        if (bond == null || bond.stage() == RelationStage.HOSTILE
                && outcome.tier() != LifeGifts.Tier.LOVED) {
            return;
        }
        final SubordinateLifeConfig.Consequences consequences = cfg();
        // With a base of 0.2, a loved-gift bonus of 0.3 and mood 50, the chance is 0.2 + 0.3 +
        // 0.25 = 0.75. A negative mood adds nothing.
        double chance = consequences.rejoinChance
                + (outcome.tier() == LifeGifts.Tier.LOVED
                    ? consequences.rejoinLovedGift : 0D)
                + Math.max(0F, data.mood()) / 200.0;
        // A failed roll changes no state, so the player can try again after another successful
        // talk.
        if (entity.getRandom().nextDouble() >= chance) {
            emote(entity, 3);
            return;
        }
        final IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence != null) {
            // Restore the same kind of ownership it had before leaving.
            if (drama.temporary) {
                existence.setTemporaryOwner(player.getUUID());
            } else {
                existence.setPermanentOwner(player.getUUID());
            }
            existence.markDirty();
        }
        // Taming is restored before the owner id, the reverse of the order used in `release`.
        if (entity instanceof TamableAnimal tamable) {
            tamable.setTame(true, false);
            tamable.setOwnerUUID(player.getUUID());
        }
        if (entity instanceof Mob mob) {
            SubordinateHelper.setFollow(mob);
        }
        // The countdown is cleared so the returned mob does not resume a half-finished desertion.
        drama.deserterOf = null;
        drama.desertTicks = 0;
        drama.desertStage = 0;
        // Standing recovers partially - enough to matter, never enough to
        // skip ranks.
        final float floor = (float) SubordinateLife.config().bonds.waryAffection + 5F;
        if (bond.affection() < floor) {
            SubordinateLife.modifyBond(entity, player.getUUID(), floor - bond.affection(), 0F, "return");
        }
        // Mood is only raised to `rejoinMood`, never lowered.
        if (data.mood() < consequences.rejoinMood) {
            SubordinateLife.setMood(entity, (float) consequences.rejoinMood, "return");
        }
        LifeLines.say(entity, data, "return", player, ChatFormatting.GREEN, true);
        player.sendSystemMessage(Component.translatable(
                "trnightmare.sublife.msg.returned", entity.getDisplayName())
                .withStyle(ChatFormatting.GREEN));
        emote(entity, 0);
        WorkingConditions.invalidate(player.getUUID());
        SubordinateLife.fireConsequence(entity, data, "return");
    }

    // === Berserk ===========================================================

    /**
     * Rolls for a berserk rage. Only HOT_HEADED or BATTLE_HUNGRY
     * subordinates under Stressed/Broken pressure can snap, and only once
     * the cooldown has run out.
     */
    static void maybeBerserk(final LivingEntity entity, final LifeData data) {
        final SubordinateLifeConfig.Consequences consequences = cfg();
        // Dead entities are skipped, so a dying mob does not start a rage.
        if (!consequences.berserkEnabled || !heavy(entity, data) || !entity.isAlive()) {
            return;
        }
        if (data.personality() != Personality.HOT_HEADED
                && !data.has(LifeTrait.BATTLE_HUNGRY)) {
            return;
        }
        // The stronger of the two conditions drives the roll. The severities are not added
        // together.
        final float severity = Math.max(severity(data, Condition.STRESSED),
                severity(data, Condition.BROKEN));
        final long now = entity.level().getGameTime();
        final LifeData.Drama drama = data.drama();
        // `berserkReady` of -1 means no cooldown has been set yet.
        if (severity <= 0F || drama.berserk(now)
                || (drama.berserkReady >= 0 && now < drama.berserkReady)) {
            return;
        }
        // With a chance of 0.2 and severity 0.5, a rage starts on about one roll in ten.
        if (entity.getRandom().nextFloat()
                >= consequences.berserkChance * severity) {
            return;
        }
        // As with sulks, a rage lasts at least 20 ticks, and its cooldown starts when it ends.
        drama.berserkUntil = now + Math.max(20, consequences.berserkTicks);
        drama.berserkReady = drama.berserkUntil
                + Math.max(0, consequences.berserkCooldownTicks);
        final ServerPlayer owner = onlineOwner(entity);
        LifeLines.say(entity, data, "berserk", owner, ChatFormatting.RED, true);
        if (owner != null) {
            owner.displayClientMessage(Component.translatable(
                    "trnightmare.sublife.msg.berserk", entity.getDisplayName())
                    .withStyle(ChatFormatting.RED), true);
        }
        emote(entity, 2);
        entity.level().playSound(null, entity.blockPosition(),
                SoundEvents.RAVAGER_ROAR, SoundSource.NEUTRAL,
                0.5F, 1.3F);
        // The combat effects are refreshed straight away, so the rage shows before the next step.
        LifeEffects.refreshCombat(entity, data);
        // The first ally strike happens whenever the option is on. Later strikes come from the 35%
        // roll in `tick`.
        if (consequences.berserkHitsAllies) {
            strikeAlly(entity);
        }
        SubordinateLife.fireConsequence(entity, data, "berserk");
    }

    /**
     * Only a `Mob` has a target to change. A live target outside the owner's group is kept half
     * the time. A missing, dead or same-owner target is always replaced.
     */
    private static void strikeAlly(final LivingEntity entity) {
        if (!(entity instanceof Mob mob)) {
            return;
        }
        final LivingEntity current = mob.getTarget();
        if (current != null && current.isAlive()
                && !SubordinateLife.sameOwner(entity, current)
                && entity.getRandom().nextBoolean()) {
            // Already fighting an outsider: half the time it stays on it.
            return;
        }
        // The candidates are living entities of the same owner inside the grown box, excluding the
        // mob itself and any players.
        final List<LivingEntity> allies = entity.level().getEntitiesOfClass(
                LivingEntity.class, entity.getBoundingBox().inflate(ALLY_RANGE),
                candidate -> candidate != entity && candidate.isAlive()
                        && !(candidate instanceof Player)
                        && SubordinateLife.sameOwner(entity, candidate));
        if (!allies.isEmpty()) {
            // A random ally is picked. When none is near, the current target stays unchanged.
            mob.setTarget(allies.get(entity.getRandom().nextInt(allies.size())));
        }
    }

    // === Breakthrough ======================================================

    /**
     * Rolls for a breakthrough: an ogre close to its evolution threshold may
     * be pushed over it, otherwise a skill mastery boost or a flat EP gain.
     */
    static void breakthrough(final LivingEntity entity, final LifeData data) {
        // Gated by `breakthroughReady` and then a `breakthroughChance` roll. Each success grants
        // exactly one reward: evolution EP for an ogre, then skill mastery, and EP as the
        // fallback.
        final SubordinateLifeConfig.Consequences consequences = cfg();
        if (!consequences.breakthroughEnabled || !breakthroughReady(entity, data)) {
            return;
        }
        if (entity.getRandom().nextDouble() >= consequences.breakthroughChance) {
            return;
        }
        String grant = null;
        // Max EP is read once before any gain, so every branch sizes its reward from the same
        // value.
        final double maxEp = EnergyHelper.getMaxEP(entity);
        if (entity instanceof AbstractOgreEntity ogre) {
            // An ogre close enough to its threshold closes the whole gap.
            final double threshold = ogre.breakthroughThreshold();
            // With a threshold of 1000 and a share of 0.9, an ogre with max EP from 900 up to just
            // under 1000 qualifies. At 950 it gains 51, ending at 1001, just over the threshold.
            if (threshold > 0 && maxEp < threshold
                    && maxEp >= threshold * consequences.breakthroughOgreShare
                    && entity.getRandom().nextDouble() < consequences.breakthroughOgreChance) {
                gainEp(entity, threshold - maxEp + 1.0);
                grant = "evolution";
            }
        }
        // Mastery is tried half the time. If no skill can take it, the code falls through to the
        // EP grant.
        if (grant == null && entity.getRandom().nextBoolean()
                && masteryBoost(entity, consequences.breakthroughMastery)) {
            grant = "mastery";
        }
        if (grant == null) {
            // The gain is capped: min(cap, max(flat, maxEp × share)). With flat 50, share 0.02 and
            // cap 500, a max of 10000 gains 200 and a max of 1000 gains 50.
            final double gain = Math.min(consequences.breakthroughEpCap,
                    Math.max(consequences.breakthroughEpFlat,
                            maxEp * consequences.breakthroughEpShare));
            gainEp(entity, gain);
            grant = "ep";
        }
        final ServerPlayer owner = onlineOwner(entity);
        LifeLines.say(entity, data, "breakthrough", owner, ChatFormatting.AQUA, true);
        if (owner != null) {
            // The grant name becomes the suffix of the translation key, so each of the three
            // outcomes has its own message.
            owner.sendSystemMessage(Component.translatable(
                    "trnightmare.sublife.msg.breakthrough." + grant,
                    entity.getDisplayName()).withStyle(ChatFormatting.AQUA));
        }
        emote(entity, 1);
        entity.level().playSound(null, entity.blockPosition(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL,
                0.8F, 1.2F);
        SubordinateLife.fireConsequence(entity, data, "breakthrough:" + grant);
    }

    /** Is every condition for a breakthrough attempt met, right now? */
    static boolean breakthroughReady(final LivingEntity entity, final LifeData data) {
        // Also used by `states`, so the BREAKTHROUGH_READY flag matches exactly what a roll would
        // require.
        if (!cfg().breakthroughEnabled || !heavy(entity, data)
                || !data.has(Condition.INSPIRED)
                || data.mood() < cfg().breakthroughMood) {
            return false;
        }
        // Also needs at least a close-friend bond with the owner.
        final LifeData.Bond bond = ownerBond(entity);
        return bond != null && bond.stage().atLeast(RelationStage.CLOSE_FRIEND);
    }

    /** Magicule and aura, split evenly. */
    private static void gainEp(final LivingEntity entity, final double amount) {
        // Zero or negative amounts do nothing. This covers an ogre gap or configured gain that
        // works out to no EP.
        if (amount <= 0) {
            return;
        }
        EnergyHelper.gainMagicule(entity, amount / 2.0, EnergyHelper.GainType.MAX);
        EnergyHelper.gainAura(entity, amount / 2.0, EnergyHelper.GainType.MAX);
    }

    /**
     * Adds a share of the maximum mastery to one random learned, permanent,
     * not yet mastered {@link TensuraSkill}. Returns whether it succeeded.
     */
    private static boolean masteryBoost(final LivingEntity entity, final double share) {
        final List<ManasSkillInstance> options = new ArrayList<>();
        // Temporary skills, negative mastery, mastered skills and skills that are not a
        // `TensuraSkill` are all skipped. What remains is a skill that can still grow through
        // `addMasteryPoint`.
        for (final var instance : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (!instance.isTemporarySkill() && instance.getMastery() >= 0
                    && !instance.isMastered(entity)
                    && instance.getSkill() instanceof TensuraSkill) {
                options.add(instance);
            }
        }
        // A zero or negative share counts as failure, so the caller grants EP instead.
        if (options.isEmpty() || share <= 0) {
            return false;
        }
        final var pick = options.get(entity.getRandom().nextInt(options.size()));
        try {
            ((TensuraSkill) pick.getSkill()).addMasteryPoint(
                    pick, entity, Math.max(1, pick.getMaxMastery()) * share);
            SkillAPI.getSkillsFrom(entity).markDirty();
            return true;
        } catch (final RuntimeException exception) {
            // Growth is not worth a crashed tick.
            return false;
        }
    }

    // === Diagnostics =======================================================

    /** The active consequence states of this subordinate. */
    public static List<LifeState> states(final LivingEntity entity, final LifeData data) {
        // A deserter that is still ownerless reports only DESERTER, whether or not the mechanic
        // applies. The other states need the `heavy` gate.
        final List<LifeState> states = new ArrayList<>();
        final long now = entity.level().getGameTime();
        final LifeData.Drama drama = data.drama();
        if (drama.deserterOf != null && SubordinateLife.ownerId(entity) == null) {
            states.add(LifeState.DESERTER);
            return states;
        }
        if (!heavy(entity, data)) {
            return states;
        }
        if (cfg().berserkEnabled && drama.berserk(now)) {
            states.add(LifeState.BERSERK);
        }
        if (cfg().sulkEnabled && drama.sulking(now)) {
            states.add(LifeState.SULKING);
        }
        // Stage 2 shows as LEAVING and stage 1 as DESERTING, so at most one of the two appears.
        if (drama.desertStage >= 2) {
            states.add(LifeState.LEAVING);
        } else if (drama.desertStage == 1) {
            states.add(LifeState.DESERTING);
        }
        // A refusal chance of 10% or more marks the subordinate as REBELLIOUS. The chance is
        // recomputed with the current mood and bond.
        if (refusalChance(entity, data) >= 0.10F) {
            states.add(LifeState.REBELLIOUS);
        }
        if (breakthroughReady(entity, data)) {
            states.add(LifeState.BREAKTHROUGH_READY);
        }
        return states;
    }
}
