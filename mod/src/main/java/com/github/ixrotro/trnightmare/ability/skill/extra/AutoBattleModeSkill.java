/*
 * An extra skill with two modes that forwards key presses to the ego awakening session helper.
 * Mode 0 toggles copilot and mode 1 switches to wise control. Each press first resolves the server
 * player who owns the acting entity. That is either the player itself or a clone that stores the
 * owner's UUID in its persistent data. When no online owner can be found, the press does nothing.
 * Wise control also requires the owner to hold the wisdom ego at stage three or higher; otherwise
 * a red action-bar message is shown.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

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
    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/extemplate.png");

    public AutoBattleModeSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // The mode numbering is shared by getModeName, nextMode and onPressed: 0 is copilot and 1
        // is control.
        return 2;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 1 -> Component.translatable("trnightmare.skill.mode.auto_battle_mode.control");
            // Any mode other than 1, including out-of-range values, gets the copilot label, which
            // matches onPressed toggling copilot for every non-1 mode.
            default -> Component.translatable("trnightmare.skill.mode.auto_battle_mode.copilot");
        };
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // The reverse flag is ignored because with two modes either direction lands on the other
        // one; any value other than 0 maps back to 0.
        return mode == 0 ? 1 : 0;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        ServerPlayer player = resolveOwnerPlayer(entity);
        if (player == null) return;

        if (mode == 1) {
            if (!hasWiseEgoStageThree(player)) {
                player.displayClientMessage(
                        Component.translatable("trnightmare.skill.auto_battle_mode.requires_wise_stage3")
                                .withStyle(ChatFormatting.RED),
                        true
                );
                return;
            }
            EgoAwakenSessionHelper.toggleWiseControl(player, true);
        } else {
            EgoAwakenSessionHelper.toggleCopilot(player);
        }
    }

    @Nullable
    private static ServerPlayer resolveOwnerPlayer(LivingEntity entity) {
        // A clone is accepted only when it carries the owner key and lives in a server level;
        // getPlayer yields null when that owner is not online, so the press is then dropped by
        // onPressed.
        if (entity instanceof ServerPlayer player) return player;
        if (entity instanceof CloneEntity clone
                && clone.getPersistentData().hasUUID("trnightmare_ego_awaken_owner")
                && clone.level() instanceof ServerLevel serverLevel) {
            return serverLevel.getServer().getPlayerList()
                    .getPlayer(clone.getPersistentData().getUUID("trnightmare_ego_awaken_owner"));
        }
        return null;
    }

    private static boolean hasWiseEgoStageThree(ServerPlayer player) {
        // Only the first ego matching WISDOM decides, since the loop returns on it without looking
        // further. For example, stage 2 gives false and stage 3 gives true, and a player with no
        // wisdom ego gets false.
        for (EgoInstance ego : EgoAPI.getFrom(player).getEgos()) {
            if (ego.getEgo() != PersonalityRegistry.WISDOM.get()) continue;
            return ego.getEgo().egoStage(ego) >= 3;
        }
        return false;
    }

    @Override
    @Nullable
    public MutableComponent getName() {
        return Component.translatable("trnightmare.skill.auto_battle_mode");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("trnightmare.skill.auto_battle_mode.description");
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }
}
