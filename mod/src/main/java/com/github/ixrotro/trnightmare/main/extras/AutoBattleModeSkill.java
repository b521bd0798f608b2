/*
 * Provides an extra skill with two modes that toggle ego-driven combat assistance for a player. A
 * key press first resolves the acting player. That is either the server player itself or, for a
 * clone, the online player whose UUID is stored in the clone's persistent data; with no such
 * player the press does nothing. Mode 0 toggles copilot. Mode 1 toggles wise control only after
 * checking that the player's Wisdom ego has reached stage 3, and otherwise shows a red action-bar
 * message.
 */
package com.github.ixrotro.trnightmare.main.extras;

import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoAwakenSessionHelper;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.entity.human.CloneEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class AutoBattleModeSkill extends Skill {
    private static final ResourceLocation SKILL_ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/extra/extemplate.png");

    public AutoBattleModeSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Only mode 1 has its own name; every other value, including out-of-range ones, is
        // labelled copilot.
        return switch (mode) {
            case 1 -> Component.translatable("trnightmare.skill.mode.auto_battle_mode.control");
            default -> Component.translatable("trnightmare.skill.mode.auto_battle_mode.copilot");
        };
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Flips between the two modes whatever the direction; any mode other than 0 goes to 0.
        return mode == 0 ? 1 : 0;
    }

    /**
     * Mode 0: Copilot toggle. Mode 1: Wise control toggle (requires the Wisdom ego at stage 3 minimum).
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        ServerPlayer player = resolveOwnerPlayer(entity);
        // Covers non-player entities, clones without a stored owner, and owners who are not
        // online.
        if (player == null) return;

        if (mode == 1) {
            if (!hasWiseEgoStageThree(player)) {
                player.displayClientMessage(
                        Component.translatable("trnightmare.skill.auto_battle_mode.requires_wise_stage3").withStyle(ChatFormatting.RED),
                        true);
                return;
            }
            EgoAwakenSessionHelper.toggleWiseControl(player, true);
        } else {
            EgoAwakenSessionHelper.toggleCopilot(player);
        }
    }

    @Nullable
    private static ServerPlayer resolveOwnerPlayer(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        // A clone counts only when it carries the owner UUID and sits in a server level, since the
        // player lookup goes through the server's player list.
        if (entity instanceof CloneEntity clone && clone.getPersistentData().hasUUID("trnightmare_ego_awaken_owner")
                && clone.level() instanceof ServerLevel serverLevel) {
            // The player list returns null when no online player has that UUID.
            return serverLevel.getServer().getPlayerList().getPlayer(
                    clone.getPersistentData().getUUID("trnightmare_ego_awaken_owner"));
        }
        return null;
    }

    private static boolean hasWiseEgoStageThree(ServerPlayer player) {
        for (EgoInstance instance : EgoAPI.getFrom(player).getEgos()) {
            // Skips every ego that is not Wisdom; the stage of the first Wisdom ego found decides
            // the result, so stage 3 or 4 passes and stage 2 fails.
            if (instance.getEgo() != PersonalityRegistry.WISDOM.get()) continue;
            return instance.getEgo().egoStage(instance) >= 3;
        }
        // With no Wisdom ego at all, wise control stays locked.
        return false;
    }

    @Override
    public @Nullable MutableComponent getName() {
        return Component.translatable("trnightmare.skill.auto_battle_mode");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("trnightmare.skill.auto_battle_mode.description");
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }
}
