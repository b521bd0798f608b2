/*
 * Provides an extra skill that routes key presses to ego management for server players. Mode 0
 * opens the management menu. Mode 1 drives an awakening session, where a sneaking press cycles the
 * selection and a plain press toggles awakening.
 */
package com.github.ixrotro.trnightmare.main.extras;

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

public class EgoManagementSkill extends Skill {
    private static final ResourceLocation SKILL_ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/extra/extemplate.png");

    public EgoManagementSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int modeCount = getModes(instance);
        // floorMod maps any stored value into range first, so with two modes -1 becomes 1 and 5
        // becomes 1.
        int normalizedMode = Math.floorMod(mode, modeCount);
        int lastMode = modeCount - 1;
        if (reverse) {
            // Stepping backwards wraps from 0 to the last mode, and stepping forwards wraps from
            // the last mode to 0, so with two modes both directions alternate.
            return normalizedMode == 0 ? lastMode : normalizedMode - 1;
        }
        return normalizedMode >= lastMode ? 0 : normalizedMode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Only mode 1 is named awaken; every other value shows the open label.
        return mode == 1
                ? Component.translatable("trnightmare.skill.mode.ego_management.awaken")
                : Component.translatable("trnightmare.skill.mode.ego_management.open");
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Entities that are not server players do nothing.
        if (!(entity instanceof ServerPlayer player)) return;
        if (mode == 1) {
            if (player.isShiftKeyDown()) {
                EgoAwakenSessionHelper.cycleSelection(player, instance);
            } else {
                EgoAwakenSessionHelper.toggleAwaken(player, instance);
            }
            return;
        }
        // Any mode other than 1 falls through to the menu.
        openManagementMenu(player);
    }

    private static void openManagementMenu(ServerPlayer player) {
        EgoDirectiveHelper.openManagementMenu(player);
    }

    @Override
    public @Nullable MutableComponent getName() {
        return Component.translatable("trnightmare.skill.ego_management");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("trnightmare.skill.ego_management.description");
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }
}
