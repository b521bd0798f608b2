/*
 * Renders the Astral Light ability overlay for the local player using positions from
 * AstralHudLayout: renderSlotFrame blits a slot's frame crop from the atlas, and renderOne draws
 * one skill's icon, mastery or learning bar, cooldown overlay and, when asked, its name and mode
 * labels. Both mirror right-side art by passing a negative source width to
 * RenderHelper.preciseBlit. The class keeps only texture locations and no per-frame state, so each
 * call draws from its arguments and the player's current skill data.
 */
package com.github.ixrotro.trnightmare.client;

import com.github.ixrotro.trnightmare.compat.TextAnimatorCompat;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.util.client.RenderHelper;

import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Astral Light ability overlay — slot frame + one ability row. */
public final class AstralLightAbilityHud {
    public static final ResourceLocation SLOT_FRAME = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/gui/astrallight/ability_overlay.png");

    private static final ResourceLocation LEARNING_BAR = ResourceLocation.fromNamespaceAndPath(
            "tensura", "textures/player_hud/abilities/learning_bar.png");
    private static final ResourceLocation MASTERY_BAR = ResourceLocation.fromNamespaceAndPath(
            "tensura", "textures/player_hud/abilities/mastery_bar.png");
    private static final ResourceLocation COOLDOWN_ICON = ResourceLocation.fromNamespaceAndPath(
            "tensura", "textures/player_hud/abilities/cooldown_icon.png");

    private AstralLightAbilityHud() {
    }

    /**
     * Scales currentValue/maxValue onto 0..maxSize, truncating and clamping; e.g. maxSize 22,
     * current 30, max 60 gives 11. A zero maxValue makes the double division infinite, which the
     * clamp bounds, or NaN for 0/0, which the cast turns into 0.
     */
    private static int dynamicResizing(int maxSize, double currentValue, double maxValue) {
        return Mth.clamp((int) ((maxSize * currentValue) / maxValue), 0, maxSize);
    }

    /**
     * Draws one per-slot frame from the atlas. Right slots use a horizontally flipped blit.
     * Coordinates/atlas cropping in {@link AstralHudLayout}; render helper lives here.
     */
    public static void renderSlotFrame(
            GuiGraphics graphics,
            boolean isLeftSide,
            int slotIndex,
            boolean filled) {
        // Source size equals destination size, so the atlas crop is drawn at 1:1 and only the sign
        // of the source width differs between sides.
        AstralHudLayout.SlotFrameBlit blit = AstralHudLayout.frameBlit(slotIndex, filled);
        RenderHelper.preciseBlit(
                graphics,
                SLOT_FRAME,
                blit.destX(),
                blit.destY(),
                blit.destW(),
                blit.destH(),
                1.0F,
                blit.srcU(),
                blit.srcV(),
                isLeftSide ? (float) blit.destW() : -blit.destW(),
                blit.destH(),
                AstralHudLayout.TEX_W,
                AstralHudLayout.TEX_H,
                false);
    }

    /**
     * Draws the whole texture from (0,0) with the texture size set to the draw size, so any image
     * fills the given box; right-side slots get a negative source width to mirror it.
     */
    private static void blitFlipped(
            GuiGraphics graphics, ResourceLocation texture, float x, float y, int width, int height, boolean isLeftSide) {
        RenderHelper.preciseBlit(
                graphics,
                texture,
                x,
                y,
                width,
                height,
                1.0F,
                0.0F,
                0.0F,
                isLeftSide ? (float) width : -width,
                height,
                width,
                height,
                false);
    }

    public static void renderOne(
            GuiGraphics graphics,
            Font font,
            LocalPlayer player,
            ManasSkill ability,
            int mode,
            boolean isLeftSide,
            boolean showFullInfo,
            int slotIndex) {
        // A skill the player does not own draws nothing, not even its bar or labels.
        Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(player).getSkill(ability);
        if (optional.isEmpty()) {
            return;
        }

        ManasSkillInstance instance = optional.get();
        ResourceLocation icon = SkillIconEffective.forSkill(ability);
        int iconPosX = AstralHudLayout.iconDrawX(isLeftSide, slotIndex);
        int iconPosY = AstralHudLayout.iconDrawY(slotIndex);

        int mastery = (int) instance.getMastery();
        int maxMastery = instance.getMaxMastery();
        // Negative mastery marks the learning phase: the bar then shows how much of |mastery| has
        // been paid off toward the requirement, 100 by default or the ResistSkill's own learning
        // point requirement; mastery -25 of 100 gives 22 * 75 / 100 = 16 px.
        boolean isLearning = mastery < 0;
        int masteryBarHeight;
        if (isLearning) {
            int max = 100;
            if (ability instanceof ResistSkill resistSkill) {
                max = resistSkill.getLearningPointRequirement();
            }
            masteryBarHeight = dynamicResizing(AstralHudLayout.MASTERY_MAX_H, (max - Math.abs(mastery)), max);
        } else {
            masteryBarHeight = dynamicResizing(AstralHudLayout.MASTERY_MAX_H, mastery, maxMastery);
        }

        int masteryBarPosX = AstralHudLayout.masteryBarX(isLeftSide, slotIndex);
        // masteryBarY subtracts the height from MASTERY_BASE_Y, so the bar grows upward from a
        // fixed bottom; a 16 px bar starts 12 px below the slot top.
        int masteryBarPosY = AstralHudLayout.masteryBarY(slotIndex, masteryBarHeight);
        int iconDraw = AstralHudLayout.ICON_DRAW_SIZE;

        // The 32 px icon is shifted 2 px up and left of the inset point, and the 5 px bar texture
        // is stretched to the current height.
        blitFlipped(graphics, icon, iconPosX - 2, iconPosY - 2, iconDraw, iconDraw, isLeftSide);
        blitFlipped(
                graphics,
                isLearning ? LEARNING_BAR : MASTERY_BAR,
                masteryBarPosX,
                masteryBarPosY,
                5,
                masteryBarHeight,
                isLeftSide);

        boolean isOnCooldown;
        // Tensura skills decide for themselves whether to show a cooldown; other skills count only
        // when on cooldown for this mode and unable to ignore it.
        if (ability instanceof TensuraSkill skill) {
            isOnCooldown = skill.shouldShowCoolDown(instance, player, mode);
        } else {
            isOnCooldown = instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(player, mode);
        }

        if (isOnCooldown) {
            // Blending is on only for the cooldown icon and is switched off before the countdown
            // text, which is centered in the same 28 px box 10 px below the icon top.
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            int cooldownSize = AstralHudLayout.COOLDOWN_OVERLAY_SIZE;
            blitFlipped(graphics, COOLDOWN_ICON, iconPosX, iconPosY, cooldownSize, cooldownSize, isLeftSide);
            RenderSystem.disableBlend();
            RenderHelper.drawCenteredText(
                    graphics,
                    font,
                    String.valueOf(instance.getCoolDown(mode)),
                    iconPosX,
                    iconPosY + 10,
                    cooldownSize,
                    16_733_525);
        }

        // A Tensura skill with no colored name shows the empty-skill text in 8_750_469; a named
        // one uses 8_750_469 while on cooldown, otherwise its style color or 16_711_680 if unset.
        // A non-Tensura skill shows the empty-skill text for both lines in 16_711_680.
        if (showFullInfo) {
            int color;
            Component coloredName;
            Component modeName;
            if (ability instanceof TensuraSkill tensuraSkill) {
                MutableComponent name = tensuraSkill.getColoredName();
                modeName = tensuraSkill.getModeName(instance, mode);
                if (name == null) {
                    color = 8_750_469;
                    coloredName = Component.translatable("tensura.skill.empty");
                } else {
                    coloredName = name;
                    if (isOnCooldown) {
                        color = 8_750_469;
                    } else {
                        TextColor textColor = name.getStyle().getColor();
                        color = textColor == null ? 16_711_680 : textColor.getValue();
                    }
                }
            } else {
                color = 16_711_680;
                modeName = coloredName = Component.translatable("tensura.skill.empty");
            }

            int namePosX = AstralHudLayout.labelX(isLeftSide, slotIndex);
            int namePosY = AstralHudLayout.labelNameY(slotIndex);
            int modePosY = AstralHudLayout.labelModeY(slotIndex);
            int maxLen = AstralHudLayout.labelWidth();
            if (TextAnimatorCompat.hasEffectTags(coloredName)) {
                TextAnimatorCompatClient.drawTaggedHudText(
                        graphics, font, coloredName, namePosX, namePosY, maxLen, color);
            } else {
                RenderHelper.drawSimpleScrollingText(graphics, font, coloredName, namePosX, namePosY, maxLen, color);
            }
            if (TextAnimatorCompat.hasEffectTags(modeName)) {
                TextAnimatorCompatClient.drawTaggedHudText(
                        graphics, font, modeName, namePosX, modePosY, maxLen - 2, 8_750_469);
            } else {
                RenderHelper.drawSimpleScrollingText(
                        graphics, font, modeName, namePosX, modePosY, maxLen - 2, 8_750_469);
            }
        }
    }
}
