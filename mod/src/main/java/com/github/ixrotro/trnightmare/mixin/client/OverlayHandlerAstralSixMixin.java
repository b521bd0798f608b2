/*
 * Replaces the ability HUD with a six-slot strip when UltimateDeepStorageHelper.hasDeepStorage is
 * true for the player and left Alt is not held; otherwise the stock renderAbilities runs
 * unchanged. The injection reads the handler's shadowed static player, graphics, font, scale and
 * position fields. It resizes and repositions ABILITIES_LAYER and then draws one frame per slot
 * through AstralLightAbilityHud. Slots 3-5 come from the preset that
 * AstralLightHelper.linkedPreset returns.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.client.AstralHudLayout;
import com.github.ixrotro.trnightmare.client.AstralLightAbilityHud;
import com.github.ixrotro.trnightmare.main.ultimates.AstralLightHelper;
import com.github.ixrotro.trnightmare.util.UltimateDeepStorageHelper;
import com.mojang.blaze3d.platform.InputConstants;

import io.github.manasmods.tensura.client.TensuraKeybinds;
import io.github.manasmods.tensura.client.screen.widgets.OverlayElement;
import io.github.manasmods.tensura.handler.client.OverlayHandler;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = OverlayHandler.class, remap = false)
public class OverlayHandlerAstralSixMixin {

    @Shadow private static LocalPlayer player;
    @Shadow private static GuiGraphics graphics;
    @Shadow private static Font font;
    @Shadow private static float abilitiesScale;
    @Shadow private static float[] abilitiesPositions;
    @Shadow public static OverlayElement ABILITIES_LAYER;

    @Shadow
    public static boolean isLeftSide(int element) { return false; }

    /**
     * Returns false when the client or its window is not available yet, so the strip is drawn
     * instead of the stock HUD.
     */
    private static boolean leftAltDown() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getWindow() == null) return false;
        return InputConstants.isKeyDown(mc.getWindow().getWindow(), GLFW.GLFW_KEY_LEFT_ALT);
    }

    @Inject(method = "renderAbilities", at = @At("HEAD"), cancellable = true)
    private static void trnightmare$astralSixStrip(CallbackInfo ci) {
        if (!UltimateDeepStorageHelper.hasDeepStorage(player)) {
            return;
        }
        // Holding left Alt shows the stock ability HUD in place of the strip.
        if (leftAltDown()) {
            return;
        }
        // Cancelling at HEAD stops the original renderAbilities body, so only the strip below is
        // drawn.
        ci.cancel();

        boolean left = isLeftSide(2);
        boolean showFullInfo = TensuraKeybinds.NEXT_ABILITY_MODE.isDown()
                || TensuraKeybinds.PREVIOUS_ABILITY_MODE.isDown();
        // Holding either ability-mode key makes the layer taller for the extra info. For example,
        // at abilitiesScale 0.5 the height is 58 rather than 52.
        float layerH = showFullInfo ? 116.0F : 104.0F;

        ABILITIES_LAYER.setScale(abilitiesScale);
        ABILITIES_LAYER.setWidth(AstralHudLayout.OVERLAY_W * abilitiesScale);
        ABILITIES_LAYER.setHeight(layerH * abilitiesScale);
        // On the right side, x is moved left by AstralHudLayout.rightHudOffset(); on the left side
        // the stored position is used as is.
        ABILITIES_LAYER.setPosX(left ? abilitiesPositions[0]
                : abilitiesPositions[0] - AstralHudLayout.rightHudOffset());
        ABILITIES_LAYER.setPosY(abilitiesPositions[1]);

        IAbility abilityData = TensuraStorages.getAbilityFrom(player);
        // The layer geometry is already set, and the original render is already cancelled, so with
        // no ability data nothing at all is drawn.
        if (abilityData == null) return;

        // Slots 0-2 come from the active preset, slots 3-5 from the linked preset.
        int linkedPreset = AstralLightHelper.linkedPreset(abilityData);
        for (int i = 0; i < 6; i++) {
            AbilitySlot slot = (i < 3)
                    ? abilityData.getAbilitySlot(i)
                    : abilityData.getAbilitySlot(linkedPreset, i - 3);
            // A slot with a null skill gets only its empty frame.
            boolean filled = slot.getSkill() != null;
            AstralLightAbilityHud.renderSlotFrame(graphics, left, i, filled);
            if (filled) {
                AstralLightAbilityHud.renderOne(graphics, font, player, slot.getSkill(),
                        slot.getMode(), left, showFullInfo, i);
            }
        }
    }
}
