package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.client.SkillIconEffective;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.client.screen.SubAbilityModeSelectionScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Appends trnightmare slot icons to Tensura's {@code SubAbilityModeSelectionScreen}
 * "Presets" tab while the slots dropdown is open.
 *
 * <p>Preset rows on this screen start at {@code 148}, with rows stacked every
 * {@code 16}.
 */
@Mixin(value = SubAbilityModeSelectionScreen.class, remap = false)
public class SubAbilityModeSelectionScreenPresetIconMixin {

    private static final int PRESET_ROW_BASE_Y = 148;

    @Shadow protected static int guiLeft;
    @Shadow protected static int guiTop;
    @Shadow protected boolean slotsDropdown;
    @Shadow protected ManasSkill slot1;
    @Shadow protected ManasSkill slot2;
    @Shadow protected ManasSkill slot3;

    /**
     * Runs at TAIL so the icons land on top of Tensura's preset rendering. With the slots dropdown
     * closed, nothing is added.
     */
    @Inject(method = "renderPreset", at = @At("TAIL"), remap = false)
    private void trnightmare$presetSlotIcons(GuiGraphics graphics, double mX, double mY, CallbackInfo ci) {
        if (!this.slotsDropdown) return;
        // Rows on this screen start 20 px higher than on AbilitySelectionScreen: guiTop + 148, 164
        // and 180.
        drawRow(graphics, guiLeft, guiTop, PRESET_ROW_BASE_Y, slot1);
        drawRow(graphics, guiLeft, guiTop, PRESET_ROW_BASE_Y + 16, slot2);
        drawRow(graphics, guiLeft, guiTop, PRESET_ROW_BASE_Y + 32, slot3);
    }

    /**
     * A null slot leaves its row blank. The texture size is given as 16×16, so the 16×16 region at
     * (0,0) is the whole icon, drawn 4 px in from guiLeft.
     */
    private static void drawRow(GuiGraphics graphics, int guiLeft, int guiTop, int rowY, ManasSkill skill) {
        if (skill == null) return;
        ResourceLocation icon = SkillIconEffective.forSkill(skill);
        graphics.blit(icon, guiLeft + 4, guiTop + rowY, 0, 0, 16, 16, 16, 16);
    }
}
