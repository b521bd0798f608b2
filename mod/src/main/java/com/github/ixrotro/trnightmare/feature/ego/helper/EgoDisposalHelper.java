package com.github.ixrotro.trnightmare.feature.ego.helper;

import com.github.ixrotro.trnightmare.config.mechanic.ego.GeneralEgoConfig;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoData;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.registry.CommonSkills;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * EGO trials, run inside the player's own inner world: the player faces a hostile clone of
 * themselves carrying the EGO's skill — with the inner world stripped off the clone so it
 * can't open one of its own — and must kill it. Only a death <em>by the player's own hand</em>
 * settles the trial.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class EgoDisposalHelper {

    /**
     * These tags on the clone's persistent data mark it as a trial clone and record its owner,
     * which EGO it is for by label, and which skill it carries. Every lookup and the death handler
     * key on them.
     */
    private static final String TAG_DISPOSAL_CLONE = "trnightmare_ego_disposal_clone";
    private static final String TAG_DISPOSAL_OWNER = "trnightmare_ego_disposal_owner";
    private static final String TAG_DISPOSAL_LABEL = "trnightmare_ego_disposal_label";
    private static final String TAG_DISPOSAL_SKILL = "trnightmare_ego_disposal_skill";
    private static final String TAG_DISPOSAL_PERMANENT = "trnightmare_ego_disposal_permanent";
    /** What kind of trial this clone spawned for; stamped on the clone so its kill resolves accordingly. */
    private static final String TAG_TRIAL_KIND = "trnightmare_ego_trial_kind";
    /** Per-EGO spar counters, persisted on the EgoInstance tag so they survive save/load. */
    private static final String TAG_SPAR_DAY = "trnightmare_ego_spar_day";
    /**
     * This is the number of rewarded spar wins on the day stored under TAG_SPAR_DAY. It counts
     * only while that day is current.
     */
    private static final String TAG_SPAR_COUNT = "trnightmare_ego_spar_count";
    /** Admiration the EGO gains when its evolution trial is won. */
    private static final int TRIAL_ADMIRATION_GAIN = 10;

    /** Outcome of starting a trial. */
    public enum StartResult {
        STARTED,
        NOT_IN_INNER_WORLD,
        ALREADY_ACTIVE,
        MISSING_SKILL
    }

    /** What a clone trial settles: disposing of the EGO, sparring it, or evolving it. */
    public enum TrialKind { DISPOSAL, SPAR, EVOLUTION }

    private EgoDisposalHelper() {}

    /** Begin a <b>disposal</b> trial: kill the clone and the EGO goes with it, for good. */
    public static StartResult startDisposalTrial(ServerPlayer player, EgoInstance instance) {
        return startTrial(player, instance, TrialKind.DISPOSAL);
    }

    /**
     * Begin a <b>spar</b> trial — same clone, but beating it only lowers the EGO's animosity
     * and raises its social points and admiration. Empty if no EGO has that label.
     */
    public static Optional<StartResult> startSparTrial(ServerPlayer player, String egoLabel) {
        return EgoDirectiveHelper
                .findEgo(player, egoLabel)
                .map(inst -> startTrial(player, inst, TrialKind.SPAR));
    }

    /**
     * Begin an <b>evolution</b> trial. Losing it does not remove the EGO, but it fails the
     * attempt and starts a cooldown. Killing the clone completes the advance.
     */
    public static StartResult startEvolutionTrial(ServerPlayer player, EgoInstance instance) {
        return startTrial(player, instance, TrialKind.EVOLUTION);
    }

    /** Spar wins still rewarded for this EGO today (0 = the next one earns nothing). Display helper. */
    public static int sparRewardsLeft(EgoInstance instance, ServerPlayer player) {
        // One in-game day is 24000 ticks, so game time 50000 is day 2. Total game time does not
        // jump when players sleep through the night, so sleeping never starts a new spar day.
        long today = player.level().getGameTime() / 24000L;
        CompoundTag d = instance.getOrCreateTag();
        // A stored day other than today makes the count stale, and it reads as 0. The stored
        // values are only rewritten when a reward is actually granted.
        int used = d.getLong(TAG_SPAR_DAY) == today ? d.getInt(TAG_SPAR_COUNT) : 0;
        // The floor at 0 covers a count already above a lowered daily limit.
        return Math.max(0, EgoData.CONFIG.sparRewardsPerDay - used);
    }

    private static StartResult startTrial(ServerPlayer player, EgoInstance instance, TrialKind kind) {
        // The location is checked first, then duplicates, then the skill. A player outside their
        // own inner world gets NOT_IN_INNER_WORLD even when a trial is already running.
        if (!isInOwnInnerWorld(player)) return StartResult.NOT_IN_INNER_WORLD;
        // The duplicate check matches owner and label across every level and ignores the trial
        // kind. An EGO can have only one live trial clone, whether it is a disposal, spar or
        // evolution trial.
        if (findActiveTrial(player, instance) != null) return StartResult.ALREADY_ACTIVE;
        // The clone is built around the EGO's skill, so both must be present.
        if (instance.getSkillInstance(player) == null || instance.getSkill() == null)
            return StartResult.MISSING_SKILL;

        ServerLevel level = player.serverLevel();
        CloneEntity clone = new CloneEntity(HumanEntityTypes.CLONE.get(), level);
        clone.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());

        // Give the clone the EGO's skill.
        clone.setSkill(instance.getSkillInstance(player));
        // Then the usual full clone copy for stats and skills.
        clone.copyStatsAndSkills(player, CloneEntity.CopySkill.ALL, true);
        // Clear the copied inner world's state and toggle so the clone can't open an
        // inner world of its own.
        SkillAPI.getSkillsFrom(clone)
                .getSkill((ManasSkill) CommonSkills.INNER_WORLD.get())
                .ifPresent(inner -> {
                    inner.getOrCreateTag().remove("InnerWorldActive");
                    inner.getOrCreateTag().remove("InnerWorldBackup");
                    inner.setToggled(false);
                    inner.markDirty();
                });
        CloneEntity.copyStatusEffect(player, clone, CloneEntity.CopySkill.ALL, false);
        CloneEntity.copyEffects(player, clone);
        clone.copyEquipments(player);
        // This runs after the stat and equipment copies, so the clone starts at the full health of
        // the copied maximum.
        clone.setHealth(clone.getMaxHealth());

        // A clone missing the clone flag or the owner UUID is ignored by the death handler and by
        // the trial lookups.
        clone.getPersistentData().putBoolean(TAG_DISPOSAL_CLONE, true);
        clone.getPersistentData().putUUID(TAG_DISPOSAL_OWNER, player.getUUID());
        clone.getPersistentData().putString(TAG_DISPOSAL_LABEL, instance.getLabel());
        clone.getPersistentData().putString(TAG_DISPOSAL_SKILL,
                instance.getSkill().getRegistryName().toString());
        // This flag duplicates the kind for disposal trials. kindOf falls back to it when the kind
        // tag is missing or unreadable.
        clone.getPersistentData().putBoolean(TAG_DISPOSAL_PERMANENT, kind == TrialKind.DISPOSAL);
        clone.getPersistentData().putString(TAG_TRIAL_KIND, kind.name());
        clone.setProfile(new ResolvableProfile(player.getGameProfile()));

        // Make the clone hostile and aim it at its owner.
        SubordinateHelper.setAggressive(clone);
        clone.setTarget(player);
        level.addFreshEntity(clone);
        // Give the clone this EGO's form.
        EgoForms.apply(clone, instance.getId().toString());
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(),
                SoundSource.PLAYERS, 1f, 1f);
        return StartResult.STARTED;
    }

    /**
     * A missing or unknown kind resolves to DISPOSAL or SPAR and never to EVOLUTION.
     */
    private static TrialKind kindOf(CloneEntity clone) {
        String tag = clone.getPersistentData().getString(TAG_TRIAL_KIND);
        if (!tag.isEmpty()) {
            try { return TrialKind.valueOf(tag); } catch (IllegalArgumentException ignored) { /* unknown kind */ }
        }
        // Without a usable kind tag, the permanent flag decides between Disposal and Spar.
        return clone.getPersistentData().getBoolean(TAG_DISPOSAL_PERMANENT)
                ? TrialKind.DISPOSAL : TrialKind.SPAR;
    }

    /**
     * An owner's death ends their trials; a trial clone's death settles its trial, but only
     * when the owner dealt the killing blow. An evolution clone killed by anything else fails
     * the attempt.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Every server player's death goes here and returns. onOwnerDeath itself ignores deaths
        // outside an inner world.
        if (event.getEntity() instanceof ServerPlayer player) {
            onOwnerDeath(player);
            return;
        }
        if (!(event.getEntity() instanceof CloneEntity clone)) return;
        if (!clone.getPersistentData().getBoolean(TAG_DISPOSAL_CLONE)) return;
        if (!clone.getPersistentData().hasUUID(TAG_DISPOSAL_OWNER)) return;
        if (!(clone.level() instanceof ServerLevel level)) return;

        UUID ownerId = clone.getPersistentData().getUUID(TAG_DISPOSAL_OWNER);
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        // If the owner is offline, the trial is not settled at all, and no evolution cooldown is
        // recorded.
        if (owner == null) return;

        TrialKind kind = kindOf(clone);
        String label = clone.getPersistentData().getString(TAG_DISPOSAL_LABEL);
        Entity sourceEntity = event.getSource().getEntity();
        Entity direct = event.getSource().getDirectEntity();
        // Either the attributed source or the direct entity may be the owner. For the owner's
        // arrow, the direct entity is the arrow and the source is the owner. && binds tighter than
        // ||.
        boolean byOwner = sourceEntity != null && ownerId.equals(sourceEntity.getUUID())
                || direct != null && ownerId.equals(direct.getUUID());
        // A disposal or spar clone killed by anything other than the owner changes nothing.
        if (!byOwner) {
            if (kind == TrialKind.EVOLUTION) {
                EgoDirectiveHelper.findEgo(owner, label).ifPresent(inst -> {
                    EgoEvolutionHelper.failTrial(inst, owner);
                    owner.displayClientMessage(Component.translatable("trnightmare.ego.evolution.trial.void",
                            inst.getDisplayName()).withStyle(ChatFormatting.RED), true);
                });
            }
            return;
        }

        // Spar and evolution look the EGO up by label at kill time. If no EGO holds the label any
        // more, nothing happens.
        switch (kind) {
            case DISPOSAL -> dispose(owner, clone, label);
            case SPAR -> EgoDirectiveHelper.findEgo(owner, label).ifPresent(inst -> rewardSpar(owner, inst));
            case EVOLUTION -> EgoDirectiveHelper.findEgo(owner, label).ifPresent(inst -> {
                // completeAdvance re-checks development and returns false if the EGO no longer
                // qualifies. In that case there is no admiration and no message.
                if (EgoEvolutionHelper.completeAdvance(inst, owner)) {
                    inst.addAdmirationDirect(TRIAL_ADMIRATION_GAIN);
                    owner.displayClientMessage(Component.translatable("trnightmare.ego.evolution.trial.success",
                            inst.getDisplayName()).withStyle(ChatFormatting.GOLD), true);
                }
            });
        }
    }

    /**
     * Reward winning a spar: less animosity, more social points and admiration. Counted per
     * EGO per in-game day so it can't be farmed.
     */
    private static void rewardSpar(ServerPlayer owner, EgoInstance instance) {
        String name = instance.getDisplayName().getString();
        // The limit is checked before the counter is touched, so a win beyond the limit records
        // nothing.
        if (sparRewardsLeft(instance, owner) <= 0) {
            owner.displayClientMessage(Component.translatable("trnightmare.ego.spar.no_reward", name), true);
            return;
        }

        long today = owner.level().getGameTime() / 24000L;
        CompoundTag d = instance.getOrCreateTag();
        // The first rewarded win of a new day restarts the count at 0 before the increment.
        if (d.getLong(TAG_SPAR_DAY) != today) {
            d.putLong(TAG_SPAR_DAY, today);
            d.putInt(TAG_SPAR_COUNT, 0);
        }
        d.putInt(TAG_SPAR_COUNT, d.getInt(TAG_SPAR_COUNT) + 1);

        GeneralEgoConfig.General cfg = EgoData.CONFIG;
        // Animosity is floored at 0. Social points and admiration only grow here.
        instance.setAnimosity(Math.max(0, instance.getAnimosity() - cfg.sparAnimosityReduction));
        instance.setSocialPoints(instance.getSocialPoints() + cfg.sparSocial);

        instance.addAdmirationDirect(cfg.sparAdmiration);

        instance.markDirty();
        owner.displayClientMessage(Component.translatable("trnightmare.ego.spar.reward",
                name,
                cfg.sparAnimosityReduction,
                cfg.sparSocial,
                cfg.sparAdmiration), true);
    }

    private static void dispose(ServerPlayer owner, CloneEntity clone, String label) {
        // The EGO is removed first. If no EGO holds the label, the raw label is shown instead and
        // the skill is still marked.
        String displayName = EgoAPI.getFrom(owner).getEgo(label).map(inst -> {
            String name = inst.getDisplayName().getString();
            EgoAPI.getFrom(owner).removeEgo(inst);
            return name;
        }).orElse(label);

        // Mark the skill's EGO as killed (EgoKilled) and drop its personality.
        ResourceLocation skillId =
                ResourceLocation.tryParse(
                        clone.getPersistentData().getString(TAG_DISPOSAL_SKILL));
        // tryParse gives null for a malformed id, and the skill marking is then skipped.
        if (skillId != null) {
            SkillAPI.getSkillsFrom(owner).getSkill(skillId)
                    .ifPresent(skill -> {
                        skill.getOrCreateTag().putBoolean("EgoKilled", true);
                        skill.getOrCreateTag().remove("Personality");
                        skill.markDirty();
                    });
        }
        owner.displayClientMessage(Component.translatable("trnightmare.ego.disposal.success", displayName), true);
    }

    /** When the owner dies inside an inner world, their trial clones are removed and any
     *  evolution trial among them fails. */
    private static void onOwnerDeath(ServerPlayer player) {
        // Outside an inner world, the player's trial clones are left standing.
        if (!NightmareDimensions.isInnerWorld(player.level())) return;
        // Only clones in the level where the player died are found.
        for (CloneEntity clone : trialClonesOf(player)) {
            if (kindOf(clone) == TrialKind.EVOLUTION) {
                String label = clone.getPersistentData().getString(TAG_DISPOSAL_LABEL);
                EgoDirectiveHelper.findEgo(player, label).ifPresent(inst -> {
                    EgoEvolutionHelper.failTrial(inst, player);
                    player.sendSystemMessage(Component.translatable("trnightmare.ego.evolution.trial.fail",
                            inst.getDisplayName()).withStyle(ChatFormatting.RED));
                });
            }
            // discard removes the clone without a death event, so onLivingDeath never settles it
            // and an evolution trial is failed only once.
            clone.discard();
        }
    }

    private static boolean isInOwnInnerWorld(ServerPlayer player) {
        if (!NightmareDimensions.isInnerWorld(player.level())) return false;
        UUID owner = NightmareDimensions.ownerFromInnerWorld(player.level());
        // An inner world with no resolvable owner counts as not the player's own.
        return owner != null && owner.equals(player.getUUID());
    }

    private static List<CloneEntity> trialClonesOf(ServerPlayer player) {
        List<CloneEntity> out = new ArrayList<>();
        // A client-side level yields an empty list.
        if (!(player.level() instanceof ServerLevel level)) return out;
        UUID ownerId = player.getUUID();
        for (CloneEntity clone : level.getEntities(
                EntityTypeTest.forClass(CloneEntity.class), LivingEntity::isAlive)) {
            if (clone.isAlive()
                    && clone.getPersistentData().getBoolean(TAG_DISPOSAL_CLONE)
                    && clone.getPersistentData().hasUUID(TAG_DISPOSAL_OWNER)
                    && ownerId.equals(clone.getPersistentData().getUUID(TAG_DISPOSAL_OWNER))) {
                out.add(clone);
            }
        }
        return out;
    }

    private static List<ServerLevel> collectLevels(ServerPlayer player) {
        List<ServerLevel> out = new ArrayList<>();
        player.getServer().getAllLevels().forEach(out::add);
        return out;
    }

    private static CloneEntity findActiveTrial(ServerPlayer player, EgoInstance instance) {
        // With no server, the player is treated as having no active trial.
        if (player.getServer() == null) return null;
        UUID ownerId = player.getUUID();
        String label = instance.getLabel();
        for (ServerLevel level : collectLevels(player)) {
            for (CloneEntity clone : level.getEntities(
                    EntityTypeTest.forClass(CloneEntity.class), LivingEntity::isAlive)) {
                if (clone.isAlive()
                        && clone.getPersistentData().getBoolean(TAG_DISPOSAL_CLONE)
                        && clone.getPersistentData().hasUUID(TAG_DISPOSAL_OWNER)
                        && ownerId.equals(clone.getPersistentData().getUUID(TAG_DISPOSAL_OWNER))
                        && label.equals(clone.getPersistentData().getString(TAG_DISPOSAL_LABEL))) {
                    return clone;
                }
            }
        }
        return null;
    }
}
