/*
 * Moves an imitator's learning progress toward a target entity forward by one pulse. The pulse
 * overloads find a target with ImitatorSnapshotHelper.findTarget and pass it to learnFromTarget.
 * That method rejects clones and blocked targets, snapshots the target into a fresh record and
 * merges it with any catalogued record that has the same key. It then stores the result in the
 * skill instance. Each pulse adds the player's learning-gain attribute, at least 1, capped at
 * learnRequired; completion is announced in chat and partial progress on the action bar.
 */
package com.github.ixrotro.trnightmare.feature.imitator;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class ImitatorLearningHelper {
    private ImitatorLearningHelper() {
    }

    /**
     * Takes the required count from config; the int overload leaves useArtistSnapshot false.
     */
    public static boolean pulse(ServerPlayer player, ManasSkillInstance instance, NightmareUniqueSkillConfig.Imitator config) {
        return pulse(player, instance, config.learnRequired);
    }

    public static boolean pulse(ServerPlayer player, ManasSkillInstance instance, int learnRequired) {
        return pulse(player, instance, learnRequired, false);
    }

    public static boolean pulse(ServerPlayer player, ManasSkillInstance instance, int learnRequired, boolean useArtistSnapshot) {
        LivingEntity target = ImitatorSnapshotHelper.findTarget(player);
        if (target == null) {
            player.displayClientMessage(Component.translatable("trnightmare.imitator.no_target"), true);
            return false;
        }
        return learnFromTarget(player, instance, target, learnRequired, useArtistSnapshot);
    }

    public static boolean learnFromTarget(ServerPlayer player, ManasSkillInstance instance, LivingEntity target, int learnRequired, boolean useArtistSnapshot) {
        // Binds the catalog to this instance and player before any early return, ahead of the
        // ImitatorCatalog.get below.
        ImitatorCatalog.bind(instance, player);
        if (target == null) {
            return false;
        }
        if (ImitatorSnapshotHelper.isCloneLearningTarget(target)) {
            player.displayClientMessage(Component.translatable("trnightmare.imitator.blocked_clone"), true);
            return false;
        }
        if (ImitatorSnapshotHelper.isBlockedLearningTarget(target, player)) {
            player.displayClientMessage(Component.translatable("trnightmare.imitator.blocked_target"), true);
            return false;
        }

        ImitatorRecord fresh = ImitatorSnapshotHelper.snapshotFromTarget(player, target);
        // Artist mode replaces the snapshot's skill list with the target's live skills, but only
        // when at least one was found; an empty result keeps the snapshot's list.
        if (useArtistSnapshot) {
            List<ResourceLocation> artistSkills = new ArrayList<>();
            ArtistSnapshotHelper.collectLiveSkills(target, artistSkills);
            if (!artistSkills.isEmpty()) {
                fresh.skillIds.clear();
                fresh.skillIds.addAll(artistSkills);
            }
        }
        ImitatorRecord existing = ImitatorCatalog.get(player, fresh.key);
        int prior = existing == null ? 0 : existing.learnProgress;
        // An already complete record returns false without writing anything.
        if (prior >= learnRequired) {
            return false;
        }

        // Floors the attribute, e.g. 2.7 gives 2; 0.4 floors to 0 and is raised to 1. With prior
        // 8, required 10 and delta 5: min(10, 13) = 10.
        int delta = (int) Math.floor(player.getAttributeValue(TensuraAttributes.ABILITY_LEARNING_GAIN));
        if (delta <= 0) {
            delta = 1;
        }
        int nextProgress = Math.min(learnRequired, prior + Math.max(1, delta));
        if (nextProgress <= prior) {
            return false;
        }
        fresh.learnProgress = nextProgress;

        ImitatorRecord pushed;
        if (existing != null) {
            pushed = existing.mergedWith(fresh, player.registryAccess());
            // Set again after merging so the stored record carries the newly computed progress
            // whatever mergedWith keeps.
            pushed.learnProgress = nextProgress;
        } else {
            pushed = fresh;
        }

        ImitatorCatalog.stripLegacySnapshots(instance);
        ImitatorCatalog.put(instance, pushed, player.registryAccess(), player);
        instance.markDirty();

        // Overlay flag false sends the completion to chat; progress goes to the action bar as
        // "progress / required".
        if (pushed.isComplete(learnRequired)) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.imitator.learned", pushed.displayName(player.registryAccess())),
                    false
            );
        } else {
            player.displayClientMessage(
                    Component.translatable(
                            "trnightmare.imitator.progress",
                            pushed.displayName(player.registryAccess()),
                            pushed.learnProgress,
                            learnRequired
                    ),
                    true
            );
        }
        // True means progress was actually advanced and saved.
        return true;
    }
}
