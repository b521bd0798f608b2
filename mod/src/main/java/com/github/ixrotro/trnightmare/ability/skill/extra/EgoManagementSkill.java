/*
 * Routes key presses from server players to the ego helper classes and ignores all other entities.
 * The same mode numbering is used by getModeName, nextMode and onPressed. The awakening actions
 * receive the skill instance, while the management menu receives only the player.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.feature.ego.helper.EgoAwakenSessionHelper;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDirectiveHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

// Mode 0 opens the management menu; mode 1 toggles awakening on a tap and
// cycles the selection while sneaking.
public class EgoManagementSkill extends Skill {
    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare",
            "textures/ability/skill/extra/extemplate.png"
    );

    public EgoManagementSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Works for any count returned by getModes. floorMod normalizes negative or out-of-range
        // modes first; for example, -1 becomes 1. Going forward, 1 is the last mode and wraps to
        // 0; going in reverse, 0 wraps to 1.
        int modeCount = getModes(instance);
        int normalizedMode = Math.floorMod(mode, modeCount);
        int lastMode = modeCount - 1;
        if (reverse) {
            return normalizedMode == 0 ? lastMode : normalizedMode - 1;
        }
        return normalizedMode >= lastMode ? 0 : normalizedMode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Any mode other than 1 gets the open label, which matches onPressed opening the menu for
        // every non-1 mode.
        return mode == 1
                ? Component.translatable("trnightmare.skill.mode.ego_management.awaken")
                : Component.translatable("trnightmare.skill.mode.ego_management.open");
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player)) return;
        // The early return means a mode 1 press never also opens the management menu.
        if (mode == 1) {
            if (player.isShiftKeyDown()) {
                EgoAwakenSessionHelper.cycleSelection(player, instance);
            } else {
                EgoAwakenSessionHelper.toggleAwaken(player, instance);
            }
            return;
        }
        openManagementMenu(player);
    }

    private static void openManagementMenu(ServerPlayer player) {
        EgoDirectiveHelper.openManagementMenu(player);
    }

    @Override
    @Nullable
    public MutableComponent getName() {
        return Component.translatable("trnightmare.skill.ego_management");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("trnightmare.skill.ego_management.description");
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }
}
