/*
 * A unique skill with two modes, actor and stage crew, that hands its work to the imitator helper
 * classes. A plain press in stage-crew mode calls StageCrewHelper.imprint; any other plain press
 * calls ImitatorLearningHelper.pulse. Each grants a mastery point when the helper returns true. A
 * sneaking press in actor mode first tries ImitatorApplyHelper.revert and opens the actor menu of
 * learned records only if that returns false. Only server players are handled.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorLearningHelper;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorOfflineHelper;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorRecord;
import com.github.ixrotro.trnightmare.feature.imitator.StageCrewHelper;
import com.github.ixrotro.trnightmare.imitator.ImitatorApplyHelper;
import com.github.ixrotro.trnightmare.imitator.ImitatorCatalog;
import com.github.ixrotro.trnightmare.menu.ImitatorMenu;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class ImitatorSkill extends Skill {

    public static final int MODE_ACTOR = 0;
    public static final int MODE_STAGE_CREW = 1;

    public static final NightmareUniqueSkillConfig.Imitator CONFIG =
            ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).imitator;

    private static final ResourceLocation SKILL_ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare",
                    "textures/skill/imitator.png");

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
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // With two modes both directions alternate: forward 0 goes to 1 and 1 wraps to 0; reverse
        // 0 wraps to 1 and 1 goes to 0.
        if (reverse) return currentMode == MODE_ACTOR ? MODE_STAGE_CREW : currentMode - 1;
        return currentMode == MODE_STAGE_CREW ? MODE_ACTOR : currentMode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_ACTOR -> "imitator.actor";
            case MODE_STAGE_CREW -> "imitator.stage_crew";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player)) return;
        // The sneaking branch always returns. In stage-crew mode it does nothing.
        if (player.isShiftKeyDown()) {
            if (mode == MODE_ACTOR) {
                // A successful revert ends the press, so the menu opens only when there was
                // nothing to revert.
                if (ImitatorApplyHelper.revert(player)) return;
                openActorMenu(player, instance);
            }
            return;
        }
        if (mode == MODE_STAGE_CREW) {
            if (StageCrewHelper.imprint(player, instance)) {
                instance.addMasteryPoint(player);
            }
            return;
        }
        // Reached for any mode other than stage crew when the player is not sneaking.
        if (ImitatorLearningHelper.pulse(player, instance, CONFIG)) {
            // Logs to standard output and sends the same text as a chat message, since false means
            // not the action bar.
            System.out.println("Imitator Pulsed");
            if(entity instanceof ServerPlayer)
                ((ServerPlayer) entity).displayClientMessage(Component.literal("Imitator Pulsed"), false);
            instance.addMasteryPoint(player);
        }
    }

    private static void openActorMenu(ServerPlayer player, ManasSkillInstance instance) {
        // Legacy snapshots are stripped and offline profiles indexed before listing, so the list
        // is built from the updated instance data.
        ImitatorCatalog.stripLegacySnapshots(instance);
        ImitatorOfflineHelper.indexOfflineProfiles(player, instance);
        List<ImitatorRecord> entries = ImitatorCatalog.listLearned(instance, CONFIG.learnRequired, player, player.registryAccess());
        // With nothing learned, an action-bar message is shown and no menu opens.
        if (entries.isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.imitator.menu.empty"), true);
            return;
        }
        ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(instance.getSkill());
        // The one entries list feeds both the server-side ImitatorMenu and the open buffer, so
        // both sides get the same records in the same order along with the skill id.
        player.openMenu(
                new SimpleMenuProvider(
                        (syncId, inv, p) -> new ImitatorMenu(syncId, instance.getSkill(), entries),
                        Component.translatable("trnightmare.imitator.menu.title")),
                (Consumer<RegistryFriendlyByteBuf>) buf -> ImitatorMenu.writeOpenBuffer(buf, skillId, entries, player.registryAccess()));
    }

    @Override
    public @Nullable MutableComponent getName() {
        return Component.translatable("trnightmare.skill.imitator");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("trnightmare.skill.imitator.description");
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }
}
