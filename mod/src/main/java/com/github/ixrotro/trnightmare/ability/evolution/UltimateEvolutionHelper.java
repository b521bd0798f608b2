/*
 * Moves a player from predecessor skills to an ultimate skill and records what was consumed. The
 * two tryEvolveFromUnique overloads first handle any pending-ultimate marker and check the
 * evolution conditions, then call completeEvolution. completeEvolution gates on slot queueing,
 * magicule and imprint flags, then builds the new instance carrying ego data from the predecessors
 * and learns it. Only after a successful learn does it record mastered history, point egos at the
 * ultimate, forget the predecessors and send the client animation. Mastery history lives in the
 * player's persistent data so hasMasteredOrHistorical still answers true once a predecessor has
 * been forgotten.
 */
package com.github.ixrotro.trnightmare.ability.evolution;

import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.UltimateEvolutionAnimationPacket;
import com.github.ixrotro.trnightmare.util.UltimateSlotHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public final class UltimateEvolutionHelper {
    private static final String EGO_KILLED_TAG = "EgoKilled";
    /**
     * Persistent-data compound keyed by skill id string, holding true for each predecessor that
     * was mastered when an evolution consumed it.
     */
    private static final String MASTERED_HISTORY_TAG = "trnightmareMasteredEvolutionHistory";

    private UltimateEvolutionHelper() {
    }

    /**
     * Defers to the skill's own acquiring requirement, evaluated against the player's base max EP;
     * any skill that is not a TensuraSkill is never acquirable here.
     */
    public static boolean tryAcquireUltimate(Player player, ManasSkill ultimate) {
        if (ultimate instanceof TensuraSkill tensuraSkill) {
            return tensuraSkill.checkAcquiringRequirement(player, EnergyHelper.getBaseMaxEP(player));
        }
        return false;
    }

    /**
     * Counts as evolved as soon as the ultimate sits in storage, mastered or not.
     */
    public static boolean hasEvolved(Player player, ManasSkill ultimate) {
        return SkillAPI.getSkillsFrom(player).getSkill(ultimate).isPresent();
    }

    /**
     * A current mastered instance wins; otherwise only players fall back to the history written by
     * recordMasteredHistory, so a predecessor forgotten during evolution still reads as mastered.
     */
    public static boolean hasMasteredOrHistorical(LivingEntity entity, ManasSkill skill) {
        boolean mastered = SkillAPI.getSkillsFrom(entity).getSkill(skill).map(inst -> inst.isMastered(entity)).orElse(false);
        if (mastered) {
            return true;
        }
        if (entity instanceof Player player) {
            ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(skill);
            // An unregistered skill has no id and so can never have a history entry.
            if (skillId == null) {
                return false;
            }
            return player.getPersistentData().getCompound(MASTERED_HISTORY_TAG).getBoolean(skillId.toString());
        }
        return false;
    }

    /**
     * Removes predecessors without granting the ultimate. It does nothing once the ultimate is
     * owned or when no predecessors are given, and null conditions mean no gating at all.
     */
    public static void stripPredecessorsWhenEligible(Player player, ManasSkill ultimate, @Nullable List<EvolutionCondition> conditions, ManasSkill... predecessorsToRemove) {
        if (hasEvolved(player, ultimate) || predecessorsToRemove.length == 0) {
            return;
        }
        if (conditions != null && !EvolutionCondition.EvolutionUtil.checkAll(player, conditions)) {
            return;
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        boolean changed = false;
        for (ManasSkill pred : predecessorsToRemove) {
            if (storage.getSkill(pred).isPresent()) {
                storage.forgetSkill(pred);
                changed = true;
            }
        }
        // Storage is marked dirty only when at least one predecessor was actually held and
        // forgotten.
        if (changed) {
            storage.markDirty();
        }
    }

    /**
     * Null conditions never evolve here: the && short-circuits and the method falls through to
     * false.
     */
    public static boolean tryEvolveFromUnique(Player player,
                                              ManasSkill ultimate,
                                              @Nullable List<EvolutionCondition> conditions,
                                              @Nullable Component evolutionMessage,
                                              ManasSkill... predecessorsToRemove) {
        if (hasEvolved(player, ultimate)) {
            return false;
        }

        ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(ultimate);
        // A pending marker means this ultimate was queued earlier. With no free slot the attempt
        // stops and the marker stays; otherwise the marker is cleared before the retry, and
        // completeEvolution may queue the ultimate again.
        if (skillId != null && UltimateSlotHelper.hasPendingUltimate(player, skillId)) {
            if (!UltimateSlotHelper.hasRoom(player)) {
                return false;
            }
            UltimateSlotHelper.clearPendingUltimate(player, skillId);
        }

        if (conditions != null && EvolutionCondition.EvolutionUtil.checkAll(player, conditions)) {
            return completeEvolution(player, ultimate, evolutionMessage, predecessorsToRemove);
        }
        return false;
    }

    /**
     * Same flow as the varargs overload, but the predecessor list may be null, which is passed
     * through to completeEvolution unchanged.
     */
    public static boolean tryEvolveFromUnique(Player player,
                                              ManasSkill ultimate,
                                              @Nullable List<EvolutionCondition> conditions,
                                              @Nullable Component evolutionMessage,
                                              @Nullable List<ManasSkill> predecessorsToRemove) {
        if (hasEvolved(player, ultimate)) {
            return false;
        }

        ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(ultimate);
        if (skillId != null && UltimateSlotHelper.hasPendingUltimate(player, skillId)) {
            if (!UltimateSlotHelper.hasRoom(player)) {
                return false;
            }
            UltimateSlotHelper.clearPendingUltimate(player, skillId);
        }

        if (conditions == null || !EvolutionCondition.EvolutionUtil.checkAll(player, conditions)) {
            return false;
        }

        return completeEvolution(player, ultimate, evolutionMessage, predecessorsToRemove);
    }

    /**
     * The checks run cheapest first and all of them happen before any state changes. A failure
     * anywhere up to and including learnSkill leaves the predecessors, egos and history untouched.
     */
    public static boolean completeEvolution(Player player,
                                            ManasSkill ultimate,
                                            @Nullable Component evolutionMessage,
                                            @Nullable List<ManasSkill> predecessorsToRemove) {
        if (hasEvolved(player, ultimate)) {
            return false;
        }
        // When queueIfBlocked reports true, the evolution ends here with false and no skill is
        // learned.
        if (UltimateSlotHelper.queueIfBlocked(player, ultimate)) {
            return false;
        }
        if (ultimate instanceof TensuraSkill tensuraSkill) {
            if (!hasMagiculeForUltimate(player, tensuraSkill)) {
                return false;
            }

            // A predecessor carrying either imprint flag blocks the evolution outright.
            if (hasImprintedPredecessor(player, predecessorsToRemove)) {
                return false;
            }

            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            boolean inheritEgoKilled = false;
            Optional<ManasSkillInstance> predecessorInstance = Optional.empty();
            if (predecessorsToRemove != null) {
                // EgoKilled is inherited if any held predecessor has it, while the other ego
                // fields come only from the first held predecessor in list order.
                inheritEgoKilled = predecessorsToRemove.stream()
                    .map(storage::getSkill)
                    .flatMap(Optional::stream)
                    .anyMatch(inst -> inst.getOrCreateTag().getBoolean(EGO_KILLED_TAG));

                predecessorInstance = predecessorsToRemove.stream()
                    .map(storage::getSkill)
                    .flatMap(Optional::stream)
                    .findFirst();
            }

            TensuraSkillInstance inst = tensuraSkill.createLearningInstance(player);
            if (inheritEgoKilled) {
                inst.getOrCreateTag().putBoolean(EGO_KILLED_TAG, true);
            }
            if (predecessorInstance.isPresent()) {
                CompoundTag sourceTag = predecessorInstance.get().getOrCreateTag();
                copyEgoState(sourceTag, inst.getOrCreateTag());
            }

            // If learning fails, nothing has been forgotten yet, so the player keeps every
            // predecessor.
            if (!SkillHelper.learnSkill(player, inst)) {
                return false;
            }

            if (predecessorsToRemove != null) {
                // Must run before forgetSkill, because mastery is read from the predecessor
                // instances still in storage.
                recordMasteredHistory(player, predecessorsToRemove);
                for (ManasSkill skill : predecessorsToRemove) {
                    // Ego records keyed by a predecessor are retargeted to the ultimate so they
                    // survive the predecessor's removal.
                    EgoAPI.getFrom(player).getEgo(skill).ifPresent(ego -> {
                        ego.setSkill(ultimate);
                        ego.markDirty();
                    });
                }

                for (ManasSkill pred : predecessorsToRemove) {
                    storage.forgetSkill(pred);
                }
            }

            playEvolutionAnimation(player, ultimate, predecessorsToRemove);

            if (evolutionMessage != null) {
                player.sendSystemMessage(evolutionMessage);
            }
            return true;
        }
        return false;
    }

    /**
     * Varargs twin of the list version. Unlike it, this version also clears the ultimate's pending
     * marker after a successful learn.
     */
    public static boolean completeEvolution(Player player,
                                            ManasSkill ultimate,
                                            @Nullable Component evolutionMessage,
                                            ManasSkill... predecessorsToRemove) {
        if (hasEvolved(player, ultimate)) {
            return false;
        }
        if (UltimateSlotHelper.queueIfBlocked(player, ultimate)) {
            return false;
        }
        if (ultimate instanceof TensuraSkill tensuraSkill) {
            if (!hasMagiculeForUltimate(player, tensuraSkill)) {
                return false;
            }

            if (hasImprintedPredecessor(player, List.of(predecessorsToRemove))) {
                return false;
            }

            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            boolean inheritEgoKilled = false;
            Optional<ManasSkillInstance> predecessorInstance = Optional.empty();
            // The first held predecessor becomes the ego source, and scanning stops at the first
            // one tagged EgoKilled; the source is always set before that break. Example: A not
            // held, B held and untagged, C held and tagged gives source B with EgoKilled
            // inherited.
            for (ManasSkill pred : predecessorsToRemove) {
                Optional<ManasSkillInstance> predInst = storage.getSkill(pred);
                if (predInst.isPresent()) {
                    if (predecessorInstance.isEmpty()) {
                        predecessorInstance = predInst;
                    }
                    if (predInst.get().getOrCreateTag().getBoolean(EGO_KILLED_TAG)) {
                        inheritEgoKilled = true;
                        break;
                    }
                }
            }

            TensuraSkillInstance inst = tensuraSkill.createLearningInstance(player);
            if (inheritEgoKilled) {
                inst.getOrCreateTag().putBoolean(EGO_KILLED_TAG, true);
            }
            predecessorInstance.ifPresent(source -> copyEgoState(source.getOrCreateTag(), inst.getOrCreateTag()));

            if (!SkillHelper.learnSkill(player, inst)) {
                return false;
            }

            // A successful learn makes any queued entry for this ultimate stale, so it is removed.
            ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(ultimate);
            if (skillId != null) {
                UltimateSlotHelper.clearPendingUltimate(player, skillId);
            }

            recordMasteredHistory(player, List.of(predecessorsToRemove));
            for (ManasSkill skill : predecessorsToRemove) {
                EgoAPI.getFrom(player).getEgo(skill).ifPresent(ego -> {
                    ego.setSkill(ultimate);
                    ego.markDirty();
                });
            }

            for (ManasSkill pred : predecessorsToRemove) {
                storage.forgetSkill(pred);
            }

            playEvolutionAnimation(player, ultimate, List.of(predecessorsToRemove));

            if (evolutionMessage != null) {
                player.sendSystemMessage(evolutionMessage);
            }
            return true;
        }
        return false;
    }

    /**
     * Builds the route label shown in the animation from distinct, non-blank display names in list
     * order. Example: names A, B, A become "A + B". A null or empty list, or one where no name
     * survives, gives "Special route".
     */
    public static String describeEvolutionRoute(@Nullable List<ManasSkill> predecessors) {
        if (predecessors == null || predecessors.isEmpty()) {
            return "Special route";
        }

        List<String> names = predecessors.stream()
            .filter(skill -> skill != null && skill.getName() != null)
            .map(skill -> skill.getName().getString())
            .filter(name -> name != null && !name.isBlank())
            .distinct()
            .toList();

        if (names.isEmpty()) {
            return "Special route";
        }

        return String.join(" + ", names);
    }

    /**
     * Registry ids of the predecessors as strings, deduplicated while keeping first-seen order;
     * null or unregistered skills are skipped.
     */
    public static List<String> evolutionSourceSkillIds(@Nullable List<ManasSkill> predecessors) {
        if (predecessors == null || predecessors.isEmpty()) {
            return List.of();
        }

        List<String> ids = new ArrayList<>();
        for (ManasSkill predecessor : predecessors) {
            if (predecessor == null) {
                continue;
            }
            ResourceLocation predecessorId = SkillAPI.getSkillRegistry().getId(predecessor);
            if (predecessorId != null) {
                String value = predecessorId.toString();
                if (!ids.contains(value)) {
                    ids.add(value);
                }
            }
        }
        return ids;
    }

    /**
     * The first resolved id, or an empty string when none resolve.
     */
    public static String primaryEvolutionSourceSkillId(@Nullable List<ManasSkill> predecessors) {
        List<String> ids = evolutionSourceSkillIds(predecessors);
        return ids.isEmpty() ? "" : ids.getFirst();
    }

    /**
     * The packet goes only to server-side players and only for skills whose type is ULTIMATE with
     * a registry id. A null predecessor list is valid and yields no source ids and the "Special
     * route" label.
     */
    public static void playEvolutionAnimation(Player player,
                                              ManasSkill evolvedSkill,
                                              @Nullable List<ManasSkill> predecessors) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        if (!(evolvedSkill instanceof Skill skillType) || skillType.getType() != Skill.SkillType.ULTIMATE) {
            return;
        }

        ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(evolvedSkill);
        if (skillId == null) {
            return;
        }
        NightmareNetwork.sendTo(new UltimateEvolutionAnimationPacket(
            skillId,
            evolvedSkill.getName().getString(),
            primaryEvolutionSourceSkillId(predecessors),
            evolutionSourceSkillIds(predecessors),
            describeEvolutionRoute(predecessors)
        ), serverPlayer);
    }

    /**
     * A non-positive cost always passes. The 1.0E-6 slack absorbs floating-point error, so a max
     * magicule of 999.9999995 against a cost of 1000 still passes.
     */
    public static boolean hasMagiculeForUltimate(Player player, TensuraSkill skill) {
        double cost = skill.getDefaultAcquiringMagiculeCost();
        if (cost <= 0) {
            return true;
        }
        return EnergyHelper.getMaxMagicule(player) + 1.0E-6 >= cost;
    }

    /**
     * Each held predecessor is checked for two boolean tags in its instance data; predecessors not
     * held and null entries count as not imprinted.
     */
    public static boolean hasImprintedPredecessor(Player player, List<ManasSkill> predecessors) {
        if (predecessors == null || predecessors.isEmpty()) {
            return false;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (ManasSkill predecessor : predecessors) {
            if (predecessor == null) {
                continue;
            }
            if (storage.getSkill(predecessor)
                .map(inst -> inst.getOrCreateTag().getBoolean("trnightmare_directive_ego"))
                .orElse(false)) {
                return true;
            }
            if (storage.getSkill(predecessor)
                .map(inst -> inst.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                .orElse(false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies each listed key only when the source has it, so keys missing from the source leave
     * whatever the new instance already holds.
     */
    private static void copyEgoState(CompoundTag sourceTag, CompoundTag targetTag) {
        if (sourceTag == null || targetTag == null) {
            return;
        }
        for (String key : List.of(
            "Personality",
            "name",
            EGO_KILLED_TAG,
            MASTERED_HISTORY_TAG,
            "trnightmare_manas_skill_name",
            "no_plundering"
        )) {
            if (sourceTag.contains(key)) {
                targetTag.put(key, sourceTag.get(key));
            }
        }
        if (sourceTag.contains("Personality")) {
            targetTag.putString("Personality", sourceTag.getString("Personality"));
        }
    }

    /**
     * getCompound gives a detached empty tag when the key is absent, which is why the compound is
     * written back with put, and only when an entry was added. Entries are only ever added, never
     * cleared, and a predecessor that is not mastered at this moment records nothing.
     */
    private static void recordMasteredHistory(Player player, List<ManasSkill> predecessors) {
        CompoundTag history = player.getPersistentData().getCompound(MASTERED_HISTORY_TAG);
        boolean changed = false;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (ManasSkill predecessor : predecessors) {
            ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(predecessor);
            if (skillId == null) {
                continue;
            }
            boolean mastered = storage.getSkill(predecessor).map(inst -> inst.isMastered(player)).orElse(false);
            if (mastered && !history.getBoolean(skillId.toString())) {
                history.putBoolean(skillId.toString(), true);
                changed = true;
            }
        }
        if (changed) {
            player.getPersistentData().put(MASTERED_HISTORY_TAG, history);
        }
    }

}
