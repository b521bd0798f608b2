/*
 * Moves skills between an owner player and one subordinate: in teach mode the subordinate gets the
 * owner's skills, otherwise the owner learns the subordinate's. Michael grant and Ultimate
 * Dominion modes go to MichaelGrantHelper first. Other requests pass config switches, a handler
 * skill whose cooldown and energy gate the action, and target checks. Each requested id is then
 * filtered against a snapshot of allowed skills before it is learned. Only when at least one skill
 * is learned does it set the cooldown, mark dirty, sync, play a sound and close the menu; failures
 * send a red message or only log.
 */
package com.github.ixrotro.trnightmare.menu.logic;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.skill.extra.FoodChainHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.MichaelGrantHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

public final class FoodChainServerLogic {
    /**
     * Mode used when Beelzebuth is the handler; it is the mode passed to the cooldown check, the
     * energy check and the cooldown set.
     */
    public static final int FOOD_CHAIN_MODE = 7;

    private FoodChainServerLogic() {
    }

    /**
     * Reads the owner's UUID null-safely, so the debug log itself cannot throw for a missing
     * owner.
     */
    private static void debugContext(ServerPlayer owner, UUID subordinateUuid, boolean teachMode, ResourceLocation skillId, String reason) {
        TRNightmare.LOGGER.debug(
                "FoodChain: owner={} subordinate={} teach={} skill={} reason={}",
                owner != null ? owner.getUUID() : null,
                subordinateUuid,
                teachMode,
                skillId,
                reason);
    }

    /**
     * Passes menu mode -1 and wraps the id with List.of, which throws on a null id, so callers
     * must pass a non-null id.
     */
    public static void executeTransfer(ServerPlayer owner, UUID subordinateUuid, boolean teachMode, ResourceLocation skillId) {
        executeTransfer(owner, subordinateUuid, teachMode, List.of(skillId), -1);
    }

    public static void executeTransfer(ServerPlayer owner, UUID subordinateUuid, boolean teachMode, List<ResourceLocation> skillIds, int menuMode) {
        if (skillIds == null || skillIds.isEmpty()) {
            TRNightmare.LOGGER.debug("FoodChain: empty skillIds for owner={}", owner != null ? owner.getUUID() : null);
            return;
        }
        // Drops null ids and repeats while keeping first-seen order, e.g. [a, null, b, a] becomes
        // [a, b].
        List<ResourceLocation> requested = new ArrayList<>();
        for (ResourceLocation id : skillIds) {
            if (id != null && !requested.contains(id)) {
                requested.add(id);
            }
        }
        if (requested.isEmpty()) {
            return;
        }
        debugContext(owner, subordinateUuid, teachMode, requested.get(0), "received");
        // These two modes are checked before the client-side, config and handler checks below, so
        // the Food Chain settings do not apply to them.
        if (MichaelGrantHelper.isUltimateDominionMode(menuMode)) {
            MichaelGrantHelper.executeUltimateDominion(owner, subordinateUuid);
            return;
        }
        // Each requested skill is granted in a separate call; results are not collected, and no
        // cooldown, sound or menu close happens here.
        if (MichaelGrantHelper.isMichaelGrantMode(menuMode)) {
            for (ResourceLocation skillId : requested) {
                MichaelGrantHelper.executeGrant(owner, subordinateUuid, skillId, menuMode);
            }
            return;
        }
        NightmareUltSkillConfig.Beelzebuth cfg = FoodChainHelper.beeCfg();
        if (owner.level().isClientSide()) {
            TRNightmare.LOGGER.debug("FoodChain: ignored client-side call for owner={}", owner != null ? owner.getUUID() : null);
            return;
        }
        if (!cfg.foodChainEnabled) {
            msg(owner, "trnightmare.beelzebuth.food_chain.disabled");
            return;
        }
        Skill beelSkill = UltimateSkills.BEELZEBUTH.get();
        Skill beelzebubSkill = UltimateSkills.BEELZEBUB.get();
        // The owner cannot target themself in either direction.
        if (owner.getUUID().equals(subordinateUuid)) {
            TRNightmare.LOGGER.debug("FoodChain: self-target for owner={} subordinate={}", owner.getUUID(), subordinateUuid);
            return;
        }
        // Teaching and learning each have their own config switch, and each refusal has its own
        // message key.
        if (teachMode) {
            if (!cfg.foodChainAllowTeach) {
                msg(owner, "trnightmare.beelzebuth.food_chain.teach_disabled");
                return;
            }
        } else if (!cfg.foodChainAllowLearnFromSubordinate) {
            msg(owner, "trnightmare.beelzebuth.food_chain.learn_disabled");
            return;
        }
        // Handler priority is Beelzebuth, then Beelzebub, then the extra Food Chain skill; the
        // first one the owner holds is the skill whose cooldown and energy are checked and whose
        // cooldown is set.
        Optional<ManasSkillInstance> handlerOpt = SkillAPI.getSkillsFrom(owner).getSkill(beelSkill);
        ManasSkillInstance handler = null;
        if (handlerOpt.isPresent()) {
            handler = handlerOpt.get();
        } else {
            handlerOpt = SkillAPI.getSkillsFrom(owner).getSkill(beelzebubSkill);
            if (handlerOpt.isPresent()) {
                handler = handlerOpt.get();
            } else {
                handlerOpt = SkillAPI.getSkillsFrom(owner).getSkill(ExtraSkills.FOOD_CHAIN.get());
                if (handlerOpt.isPresent()) {
                    handler = handlerOpt.get();
                }
            }
        }
        if (handler == null) {
            TRNightmare.LOGGER.debug("FoodChain: no handler found (Beelzebuth/Beelzebub/Extra) for owner={}", owner.getUUID());
            return;
        }
        // Beelzebuth maps to FOOD_CHAIN_MODE (7), the extra Food Chain skill to 0, and Beelzebub
        // to 2.
        int handlerMode;
        if (handler.getSkill() == beelSkill) {
            handlerMode = FOOD_CHAIN_MODE;
        } else if (handler.getSkill() == ExtraSkills.FOOD_CHAIN.get()) {
            handlerMode = 0;
        } else {
            handlerMode = 2; // Beelzebub usage mode
        }
        if (handler.onCoolDown(handlerMode)) {
            TRNightmare.LOGGER.debug("FoodChain: handler on cooldown owner={} handlerMode={}", owner.getUUID(), handlerMode);
            return;
        }
        if (EnergyHelper.isOutOfEnergy(owner, handler, handlerMode)) {
            TRNightmare.LOGGER.debug("FoodChain: owner out of energy for owner={} handlerMode={}", owner.getUUID(), handlerMode);
            return;
        }
        // The subordinate must resolve to a living entity, match the configured binding to the
        // owner, and pass foodChainStillValid for the chosen direction; each failure shows its own
        // message.
        LivingEntity sub = FoodChainHelper.resolveFoodChainTarget(owner, subordinateUuid);
        if (sub == null) {
            msg(owner, "trnightmare.beelzebuth.food_chain.no_target");
            return;
        }
        if (!FoodChainHelper.subordinateMatchesFoodChainBinding(owner, sub, cfg)) {
            msg(owner, "trnightmare.beelzebuth.food_chain.not_subordinate");
            return;
        }
        if (!FoodChainHelper.foodChainStillValid(owner, subordinateUuid, teachMode, cfg)) {
            msg(owner, "trnightmare.beelzebuth.food_chain.rejected");
            return;
        }
        // In teach mode the owner is both holder and source and the subordinate learns; otherwise
        // the roles swap, e.g. the subordinate's skills are listed and the owner learns them.
        LivingEntity skillHolder = teachMode ? owner : sub;
        LivingEntity counterpart = teachMode ? sub : owner;
        // Built once before the loop, so ids the listing did not offer are skipped even if the
        // client sent them.
        List<ResourceLocation> allowedSnapshot = FoodChainHelper.listSkillsForFoodChain(owner, skillHolder, counterpart, cfg);
        LivingEntity skillSource = teachMode ? owner : sub;
        LivingEntity learner = teachMode ? sub : owner;
        int applied = 0;
        for (ResourceLocation skillId : requested) {
            if (skillId == null || FoodChainHelper.isBlockedTransferSkill(skillId)) {
                continue;
            }
            ManasSkill resolved = SkillAPI.getSkillRegistry().get(skillId);
            // Only registered Tensura skills pass, and Beelzebuth and Beelzebub themselves are
            // never transferred.
            if (!(resolved instanceof Skill sk) || !(resolved instanceof TensuraSkill) || resolved == beelSkill || resolved == beelzebubSkill) {
                continue;
            }
            if (!FoodChainHelper.allowsFoodChainSkillType(owner, sk.getType(), cfg)) {
                continue;
            }
            if (!allowedSnapshot.contains(skillId)) {
                continue;
            }
            Optional<ManasSkillInstance> sourceInstOpt = SkillAPI.getSkillsFrom(skillSource).getSkill(resolved);
            if (sourceInstOpt.isEmpty()) {
                continue;
            }
            ManasSkillInstance sourceInst = sourceInstOpt.get();
            // Temporary skills and skills with any removal time other than -1 are skipped.
            if (sourceInst.isTemporarySkill() || sourceInst.getRemoveTime() != -1) {
                continue;
            }
            // A negative-mastery source skill blocks teaching only; learning from a subordinate
            // has no such check.
            if (teachMode && sourceInst.getMastery() < 0.0) {
                continue;
            }
            // Skills the learner already has are skipped before the plunder event fires.
            if (SkillAPI.getSkillsFrom(learner).getSkill(resolved).isPresent()) {
                continue;
            }
            // The plunder event can veto the transfer or swap the skill through the Changeable, so
            // the type, source-holding and learner-holding checks are repeated on the final skill.
            Changeable<ManasSkill> ch = Changeable.of(resolved);
            if (TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(skillSource, learner, false, ch).isFalse()) {
                continue;
            }
            ManasSkill finalized = ch.get();
            if (!(finalized instanceof TensuraSkill) || !(finalized instanceof Skill finalChosen)) {
                continue;
            }
            if (!FoodChainHelper.allowsFoodChainSkillType(owner, finalChosen.getType(), cfg)) {
                continue;
            }
            if (SkillAPI.getSkillsFrom(skillSource).getSkill(finalized).isEmpty()) {
                continue;
            }
            if (SkillAPI.getSkillsFrom(learner).getSkill(finalized).isPresent()) {
                continue;
            }
            // The learner gets a fresh default instance, not the source's instance, with mastery
            // raised to at least 0 and tagged NoMagiculeCost.
            ManasSkillInstance acquiring = finalized.createDefaultInstance();
            if (acquiring.getMastery() < 0.0) {
                acquiring.setMastery(0.0);
            }
            acquiring.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            // Only skills that learnSkill reports as learned count toward applied.
            if (SkillHelper.learnSkill(learner, acquiring, -1)) {
                applied++;
            }
        }
        // When nothing was learned, the owner sees the rejected message and no cooldown is set.
        if (applied <= 0) {
            msg(owner, "trnightmare.beelzebuth.food_chain.rejected");
            return;
        }
        // The cooldown is set in seconds from config on the handler's mode; the learner is synced
        // separately only when it is a player other than the owner.
        handler.setCoolDown(cfg.foodChainCooldownSeconds, handlerMode);
        SkillAPI.getSkillsFrom(owner).markDirty();
        SkillAPI.getSkillsFrom(learner).markDirty();
        if (owner instanceof StorageHolder sho) {
            sho.manasCore$sync(owner);
        }
        if (learner instanceof ServerPlayer lsp && lsp != owner) {
            ((StorageHolder) lsp).manasCore$sync(lsp);
        }
        // Passing null as the player makes the sound play in the world at the learner's block
        // position for nearby players, not only the owner.
        learner.level().playSound(
                null,
                learner.getBlockX(),
                learner.getBlockY(),
                learner.getBlockZ(),
                TensuraSoundEvents.GENERIC_CAST.get(),
                SoundSource.PLAYERS,
                1.0f,
                1.0f);
        owner.closeContainer();
    }

    /**
     * Shows the key as a red translated chat message; the false flag keeps it off the action bar.
     */
    private static void msg(ServerPlayer owner, String key) {
        TRNightmare.LOGGER.debug("FoodChain: owner={} message={}", owner != null ? owner.getUUID() : null, key);
        owner.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), false);
    }
}
