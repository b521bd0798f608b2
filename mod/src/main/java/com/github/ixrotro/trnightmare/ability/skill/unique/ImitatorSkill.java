/*
 * A two-mode unique skill that routes server players' key presses to imitator helpers and awards
 * one mastery point whenever the chosen helper reports success. A plain press in Actor Mode calls
 * ImitatorLearningHelper.pulse, while in Stage Crew Mode it calls StageCrewHelper.imprint. A
 * sneaking press in Actor Mode first tries ImitatorApplyHelper.revert and otherwise opens a menu
 * of learned records. Those records are built once per open, then both handed to the server-side
 * menu and written to the opening buffer.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorApplyHelper;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorCatalog;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorLearningHelper;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorOfflineHelper;
import com.github.ixrotro.trnightmare.feature.imitator.StageCrewHelper;
import com.github.ixrotro.trnightmare.menu.ImitatorMenu;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** Actor Mode pulses learning; sneak reverts or opens the actor menu. Stage Crew imprints. */
public class ImitatorSkill extends Skill {
    /**
     * Mode numbers; getModes reports two and nextMode cycles only between these values.
     */
    public static final int MODE_ACTOR = 0;
    public static final int MODE_STAGE_CREW = 1;

    /**
     * Read once at class initialization, and every method below reads settings through this one
     * reference.
     */
    public static final NightmareUniqueSkillConfig.Imitator CONFIG =
            ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).imitator;

    private static final ResourceLocation SKILL_ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare",
                    "textures/ability/skill/unique/imitator.png");

    public ImitatorSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return CONFIG.mpAcquirement;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(net.minecraft.world.entity.LivingEntity entity,
                        ManasSkillInstance instance, int currentMode, boolean reverse) {
        if (reverse) {
            // Wraps around, so going backwards from 0 gives 1 and from 1 gives 0; the forward
            // branch below does the mirror, 1 to 0 and 0 to 1.
            return currentMode == MODE_ACTOR ? MODE_STAGE_CREW : currentMode - 1;
        }
        return currentMode == MODE_STAGE_CREW ? MODE_ACTOR : currentMode + 1;
    }

    /** Mode label id. */
    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_ACTOR -> "imitator.actor";
            case MODE_STAGE_CREW -> "imitator.stage_crew";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity,
                          int key, int mode) {
        // Any entity that is not a server-side player returns with no effect.
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        if (player.isShiftKeyDown()) {
            // Sneak shortcuts only apply in Actor Mode.
            if (mode == MODE_ACTOR) {
                // A true result from revert ends the press; only a false one falls through to the
                // menu.
                if (!ImitatorApplyHelper.revert(player)) {
                    openActorMenu(player, instance);
                }
            }
            return;
        }

        if (mode == MODE_STAGE_CREW) {
            // Mastery is granted only when the helper reports a successful action, not on every
            // press.
            if (StageCrewHelper.imprint(player, instance)) {
                instance.addMasteryPoint(player);
            }
            return;
        }

        if (ImitatorLearningHelper.pulse(player, instance, CONFIG)) {
            instance.addMasteryPoint(player);
        }
    }

    private static void openActorMenu(ServerPlayer player, ManasSkillInstance instance) {
        // Legacy snapshots are stripped and offline profiles indexed before listing, so the
        // listing sees the result of both steps.
        ImitatorCatalog.stripLegacySnapshots(instance);
        ImitatorOfflineHelper.indexOfflineProfiles(player, instance);
        // CONFIG.learnRequired is passed as the learning threshold the catalog applies when
        // choosing records.
        var records = ImitatorCatalog.listLearned(instance, CONFIG.learnRequired, player,
                player.registryAccess());
        // With nothing listed, an action-bar message is shown instead of an empty menu.
        if (records.isEmpty()) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.imitator.menu.empty"), true);
            return;
        }
        // The registry id identifies the skill in the buffer sent with the menu.
        ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(instance.getSkill());
        // The same records list feeds both the server menu constructor and writeOpenBuffer, which
        // keeps the two sides' entries in step.
        player.openMenu(new SimpleMenuProvider(
                (syncId, inventory, ignoredPlayer) -> new ImitatorMenu(
                        syncId, instance.getSkill(), records),
                Component.translatable("trnightmare.imitator.menu.title")),
                buffer -> ImitatorMenu.writeOpenBuffer(
                        buffer, skillId, records, player.registryAccess()));
    }

    @Override
    public @Nullable MutableComponent getName() {
        return Component.translatable("trnightmare.skill.imitator");
    }

    @Override
    public net.minecraft.network.chat.MutableComponent getSkillDescription() {
        return Component.translatable("trnightmare.skill.imitator.description");
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

}
