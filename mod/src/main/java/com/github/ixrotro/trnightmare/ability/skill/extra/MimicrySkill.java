/*
 * An extra skill with two modes that the holder flips between: the first mode runs a learning
 * pulse, or while sneaking opens a menu of learned imitation records, and the second mode reverts
 * an active imitation. Whether the skill can be learned depends on config: if a list of skill ids
 * is configured, mastering any one of them unlocks it; otherwise holding Predator, Gluttony or
 * Beelzebuth does. Presses do work only for server players, and the Mimicry config section is read
 * again on each press.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorApplyHelper;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorCatalog;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorLearningHelper;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorOfflineHelper;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorRecord;
import com.github.ixrotro.trnightmare.menu.ImitatorMenu;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class MimicrySkill extends Skill {
    public MimicrySkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    /**
     * Mode ids used by getModeId and getModeName; any other mode value falls through to the
     * superclass in both.
     */
    public static final int MODE_MIMICRY = 0;
    public static final int MODE_END_MIMICRY = 1;

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_MIMICRY -> "mimicry.mimicry";
            case MODE_END_MIMICRY -> "mimicry.end_mimicry";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_MIMICRY -> Component.translatable("trnightmare.skill.mode.mimicry.mimicry");
            case MODE_END_MIMICRY -> Component.translatable("trnightmare.skill.mode.mimicry.end_mimicry");
            default -> super.getModeName(instance, mode);
        };
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Toggles and ignores reverse: 0 becomes 1, and 1 or any other value becomes 0.
        return currentMode == MODE_MIMICRY ? MODE_END_MIMICRY : MODE_MIMICRY;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance mimicry, LivingEntity entity) {
        NightmareExtraSkillConfig.Mimicry cfg = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).Mimicry;
        // A non-empty allow list replaces the default Predator/Gluttony/Beelzebuth rule entirely;
        // a null or empty list falls through to that rule.
        if (cfg.allowedSkillIds != null && !cfg.allowedSkillIds.isEmpty()) {
            for (String sid : cfg.allowedSkillIds) {
                ResourceLocation rid = ResourceLocation.tryParse(sid);
                // Ids that fail to parse are skipped, as are ids with no registered skill, so a
                // list made only of bad ids returns false.
                if (rid == null) {
                    continue;
                }

                ManasSkill ms = SkillAPI.getSkillRegistry().get(rid);
                if (ms != null) {
                    // A skill the entity does not have counts as not mastered.
                    boolean hasMastered = SkillAPI.getSkillsFrom(entity)
                            .getSkill(ms)
                            .map((inst) -> inst.isMastered(entity))
                            .orElse(false);
                    if (hasMastered) {
                        return true;
                    }
                }
            }

            // No listed skill is mastered, so the default rule is not consulted even if the entity
            // holds Predator.
            return false;
        }
        // Predator and Gluttony must pass SkillUtils.hasSkillFully, while Beelzebuth only needs to
        // be present in any form.
        boolean hasPredator = UniqueSkills.PREDATOR.get() != null
                && SkillUtils.hasSkillFully(entity, UniqueSkills.PREDATOR.get());

        boolean hasGluttony = SkillUtils.hasSkillFully(entity, UniqueSkills.GLUTTONY.get());

        boolean hasBeelzebuth = SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.BEELZEBUTH.get()).isPresent();

        return hasPredator || hasGluttony || hasBeelzebuth;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double epToAdd) {
        // Refuses when this skill is already among the learned skills, compared by skill object.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList()
                .contains(this))
            return false;

        // Passing a null instance is fine here because canLearnSkill in this class never reads its
        // instance argument.
        return canLearnSkill(null, entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Non-player entities and client-side calls do nothing.
        if (entity instanceof ServerPlayer player) {
            if (mode == MODE_END_MIMICRY) {
                ImitatorApplyHelper.revert(player);
                return;
            }
            if (mode != MODE_MIMICRY)
                return;

            var cfg = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).Mimicry;
            if (player.isShiftKeyDown()) {
                // Legacy snapshots are stripped and offline profiles indexed before listing, so
                // the list is built from the cleaned and indexed data.
                ImitatorCatalog.stripLegacySnapshots(instance);
                ImitatorOfflineHelper.indexOfflineProfiles(player, instance);
                List<ImitatorRecord> all = ImitatorCatalog.listLearned(instance, cfg.learnRequired, player,
                        player.registryAccess());
                if (all.isEmpty()) {
                    // The true flag shows the message on the action bar instead of in chat.
                    player.displayClientMessage(Component.translatable("trnightmare.imitator.menu.empty"), true);
                } else {
                    ResourceLocation sid = SkillAPI.getSkillRegistry().getId(instance.getSkill());
                    // The same record list is given to the server-side menu and written into the
                    // open buffer, so the client builds its menu from identical records.
                    player.openMenu(
                            new SimpleMenuProvider(
                                    (syncId, inv, p) -> new ImitatorMenu(syncId, instance.getSkill(), all),
                                    Component.translatable("trnightmare.imitator.menu.title")),
                            buf -> ImitatorMenu.writeOpenBuffer(buf, sid, all, player.registryAccess()));
                }
            } else {
                // Without sneaking, presses feed learning, with the config deciding whether
                // learning is required and whether unique and ultimate skills may be mimicked.
                ImitatorLearningHelper.pulse(player, instance, cfg.learnRequired, cfg.mimicryAllowUniqueAndUltimate);
            }
        }
    }

    @Nullable
    @Override
    public MutableComponent getName() {
        return Component.translatable("trnightmare.skill.mimicry");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("trnightmare.skill.mimicry.description");
    }
}
