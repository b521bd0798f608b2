/*
 * Draws a Spiritron meter in Tensura's HUD and, for players with Spiritrons, replaces the
 * multilayer barrier decoration with its own icon and count. At the head of init it installs the
 * meter method as the renderer of SpiritronHelper.SPIRIT_BAR. At the head of renderHud, when there
 * is a player and the HUD is enabled, visible and not hidden by the debug screen or hideGui, it
 * passes that element to renderElement. All methods share the static player, font, graphics, scale
 * and hardcore fields shadowed from OverlayHandler.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.capability.NightmarePlayerCapability;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.client.screen.widgets.OverlayElement;
import io.github.manasmods.tensura.config.client.HudConfig;
import io.github.manasmods.tensura.handler.client.OverlayHandler;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.client.RenderHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Custom Spiritron meter overlay on Tensura's {@code OverlayHandler}; also
 * replaces the barrier decoration for players that have Spiritrons.
 */
@SuppressWarnings("ALL")
@Mixin(value = OverlayHandler.class, remap = false, priority = 917)
public class OverlayHandlerMeterMixin {

    @Shadow
    private static float barrierScale;
    @Shadow
    public static final OverlayElement BARRIER_DECORATION = new OverlayElement();
    @Shadow
    private static float[] barrierPositions;
    @Unique
    private static final ResourceLocation BARRIER =
            ResourceLocation.fromNamespaceAndPath("tensura", "textures/player_hud/decorations/barrier.png");

    @Shadow
    private static boolean isHardcore;
    @Unique
    private static final ResourceLocation SURVIVAL_BAR =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/gui/spiritron/main_spiritron_bars.png");
    @Unique
    private static final ResourceLocation CREATIVE_BAR =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/gui/spiritron/creative_spiritron_bars.png");
    @Unique
    private static final ResourceLocation HARDCORE_BAR =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/gui/spiritron/hardcore_spiritron_bars.png");
    @Unique
    private static final ResourceLocation SPIRITRON_METER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/gui/spiritron/spiritron_meter.png");

    @Shadow
    private static Font font;
    @Shadow
    private static LocalPlayer player;
    @Shadow
    private static Minecraft minecraft;
    @Shadow
    private static float barsScale;
    @Shadow
    private static GuiGraphics graphics;
    @Shadow
    public static boolean isLeftSide(int element) {
        return false;
    }
    @Shadow
    private static boolean shouldHudRender = true;

    /**
     * Shadow stub: the handler's renderElement runs instead of this empty body, and likewise for
     * renderWithFlipping below.
     */
    @Shadow
    private static void renderElement(OverlayElement overlayElement, int element, float scale) {
    }
    @Shadow
    private static void renderWithFlipping(ResourceLocation texture, float x, float y, int width, int height, boolean isLeftSide) {
    }

    /**
     * Draws nothing when HudConfig turns status bars off or the player is in spectator mode.
     * Otherwise it hands SPIRIT_BAR to renderElement as element 10 at the current barsScale.
     */
    @Unique
    private static void pre_renderSpiritronBar() {
        if (!(io.github.manasmods.manascore.config.ConfigRegistry.getConfig(HudConfig.class)).statusBars.render || player.isSpectator())
            return;
        renderElement(SpiritronHelper.SPIRIT_BAR, 10, barsScale);
    }

    /**
     * Sets the renderer at the head of init so it is in place before renderHud first passes
     * SPIRIT_BAR to renderElement.
     */
    @Inject(method = "init", at = @At("HEAD"))
    private static void initInject(CallbackInfo ci) {
        SpiritronHelper.SPIRIT_BAR.setRenderer(OverlayHandlerMeterMixin::trnightmare$spiritronMeterRender);
    }

    /**
     * Runs at the head, so the meter is drawn before the rest of Tensura's HUD in the same call.
     */
    @Inject(method = "renderHud", at = @At("HEAD"))
    private static void renderHud(GuiGraphics guiGraphics, CallbackInfo ci) {
        if (player != null
                && (io.github.manasmods.manascore.config.ConfigRegistry.getConfig(HudConfig.class)).tensuraHud
                && shouldHudRender && !minecraft.getDebugOverlay().showDebugScreen() && !minecraft.options.hideGui)
            pre_renderSpiritronBar();
    }

    /**
     * Element bounds scale with barsScale: at 1.5 the element is 121.5×34.5, while the position
     * stays fixed at (81, 43).
     */
    @Unique
    private static void trnightmare$spiritronMeterRender() {
        if (!SpiritronHelper.hasSpiritrons(player)) return;
        SpiritronHelper.SPIRIT_BAR.setScale(barsScale);
        SpiritronHelper.SPIRIT_BAR.setWidth(81 * barsScale);
        SpiritronHelper.SPIRIT_BAR.setHeight(23 * barsScale);
        SpiritronHelper.SPIRIT_BAR.setPosX(81);
        SpiritronHelper.SPIRIT_BAR.setPosY(43);

        // The meter mirrors with whichever side the handler reports for element 1.
        boolean left = isLeftSide(1);
        ResourceLocation bars_texture;

        // Creative is checked first, so a creative player in a hardcore world still gets the
        // creative bar.
        if (player.isCreative()) {
            bars_texture = CREATIVE_BAR;
        } else if (isHardcore) {
            bars_texture = HARDCORE_BAR;
        } else {
            bars_texture = SURVIVAL_BAR;
        }

        renderWithFlipping(bars_texture, 0.0F, 44.0F, 162, 23, left);

        int spiritron = NightmarePlayerCapability.getFrom(player).get().getCurrentSpiritrons();
        // The maximum is rounded to an int before scaling, so 49.6 becomes 50.
        int maxspiritron = (int) Math.round(SpiritronHelper.maxSpiritrons(player));
        // With 30 of 60 Spiritrons the fill is 67·30/60 = 33 px wide. A maximum of 0 gives width
        // 0, and a current value above the maximum is clamped to 67.
        int spiritronWidth = trnightmare$dynamicResizing((67), (double) spiritron, (double) maxspiritron);
        // On the left the fill starts at x=86 and grows rightward. On the right it ends at x=157,
        // so a 33 px fill starts at 124.
        int spiritronPosX = left ? (5 + 81) : (76 + 81) - spiritronWidth;
        String spiritronText = spiritron + "";

        renderWithFlipping(SPIRITRON_METER, spiritronPosX, 46F, spiritronWidth, 9, left);
        // The text is centred over the full 67 px track, spanning 86–153 on the left and 90–157 on
        // the right, whatever the fill width.
        RenderHelper.drawCenteredText(graphics, font, spiritronText, left ? spiritronPosX : (76 + 81) - 67, 47, 67, 0xFFFFFF);
    }

    @Inject(method = "renderBarrierDecoration", at = @At("HEAD"), cancellable = true)
    private static void trnightmare$renderBarrierDecoration(CallbackInfo ci) {
        // Players without Spiritrons fall through to Tensura's own barrier rendering; for everyone
        // else the original is cancelled.
        if (!SpiritronHelper.hasSpiritrons(player)) return;
        ci.cancel();
        BARRIER_DECORATION.setScale(barrierScale);
        BARRIER_DECORATION.setWidth(9 * barrierScale);
        BARRIER_DECORATION.setHeight(9 * barrierScale);
        BARRIER_DECORATION.setPosX(barrierPositions[0]);
        BARRIER_DECORATION.setPosY(barrierPositions[1]);

        boolean isLeftSide = isLeftSide(5);

        int value = (int) player.getAttributeValue(TensuraAttributes.MULTILAYER_BARRIER);
        // While element 5 is being previewed and there is no barrier, a sample value of 10 is
        // shown.
        if (OverlayHandler.shouldPreview(5) && value <= 0) value = 10;
        if (value > 0) {
            String text = String.valueOf(value);
            int width = font.width(text);
            // On the left the text sits 11 px past the icon. On the right it ends 2 px before it,
            // so a 12 px wide string starts at −14, then −95 after the −81 shift.
            int textPosX = isLeftSide ? (11) : (-2 - width);
            renderWithFlipping(BARRIER, -81.0F, 23.0F, 9, 9, isLeftSide);

            // Draws white (0xFFFFFF) text at the same −81 shift as the icon.
            graphics.drawString(font, text, textPosX - 81, 24, 16777215);
        }
    }

    @Unique
    private static int trnightmare$dynamicResizing(int maxSize, double currentValue, double maxValue) {
        // Guards against division by zero.
        if (maxValue <= 0.0) return 0;
        return Mth.clamp((int) (maxSize * currentValue / maxValue), 0, maxSize);
    }


}
